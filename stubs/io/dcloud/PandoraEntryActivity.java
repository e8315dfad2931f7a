// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.DHInterface.HostApp;
import io.dcloud.common.DHInterface.ISysEventListener;

/** The entry: brings up the running app and its main window, then closes the splash. */
public class PandoraEntryActivity extends Activity {
	protected HostApp app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = new HostApp(getPackageName(), this);
		app.openWindow("main");
		closeAppStreamSplash(app.id);
	}

	public void closeAppStreamSplash(String appid) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		app.dispatch(ISysEventListener.SysEventType.onActivityResult, new Object[]{requestCode, resultCode, data});
	}

	@Override
	protected void onStop() {
		super.onStop();
		app.dispatch(ISysEventListener.SysEventType.onStop, null);
	}

	@Override
	protected void onDestroy() {
		app.dispose();
		super.onDestroy();
	}
}
