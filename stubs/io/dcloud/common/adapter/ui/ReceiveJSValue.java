// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.adapter.ui;

import org.json.JSONArray;

public class ReceiveJSValue {
	public interface ReceiveJSValueCallback {
		String callback(JSONArray value);
	}
}
