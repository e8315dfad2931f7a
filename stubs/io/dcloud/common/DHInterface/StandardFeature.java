// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.DHInterface;

import android.content.Context;

public class StandardFeature {
	protected Context mApplicationContext;

	public void dispose(String appid) {
	}

	public boolean onExecute(ISysEventListener.SysEventType pEventType, Object pArgs) {
		return false;
	}
}
