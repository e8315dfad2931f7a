// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.HostWebview;
import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

/** Hands callbacks to the window they belong to and wraps values as page script values. */
public class JSUtil {
	public static final int OK = 200;
	public static final int ERROR = 500;

	public static void execCallback(IWebview webview, String callbackId, JSONObject payload, int status, boolean keep) {
		((HostWebview) webview).receive(callbackId, status, payload, keep);
	}

	public static void execCallback(IWebview webview, String callbackId, String payload, int status, boolean keep) {
		((HostWebview) webview).receive(callbackId, status, payload, keep);
	}

	public static void execCallback(IWebview webview, String callbackId, JSONArray payload, int status, boolean keep) {
		((HostWebview) webview).receive(callbackId, status, payload, keep);
	}

	public static String wrapJsVar(String value) {
		return value == null ? "null" : JSONObject.quote(value);
	}

	public static String wrapJsVar(boolean value) {
		return String.valueOf(value);
	}

	public static String wrapJsVar(JSONObject value) {
		return value.toString();
	}

	public static String wrapJsVar(JSONArray value) {
		return value.toString();
	}
}
