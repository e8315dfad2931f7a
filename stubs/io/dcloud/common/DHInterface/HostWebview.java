// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

import io.dcloud.common.adapter.ui.AdaFrameView;
import io.dcloud.common.adapter.ui.ReceiveJSValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/** A window: keeps the callbacks sent to its page in order, and runs scripts in its own scope. */
public class HostWebview implements IWebview {
	public static class Callback {
		public final String id;
		public final int status;
		public final Object payload;
		public final boolean keep;

		Callback(String id, int status, Object payload, boolean keep) {
			this.id = id;
			this.status = status;
			this.payload = payload;
			this.keep = keep;
		}

		public String toString() {
			return "callback " + id + " status=" + status + " keep=" + keep + " " + payload;
		}
	}

	public final String id;
	public final List<Callback> callbacks = Collections.synchronizedList(new ArrayList<Callback>());
	final AdaFrameView frame;
	private final Activity activity;
	private final String url;
	private Scriptable scope;

	HostWebview(String id, IApp app, Activity activity, String url) {
		this.id = id;
		this.activity = activity;
		this.url = url;
		this.frame = new AdaFrameView(app, this);
	}

	public void receive(String callbackId, int status, Object payload, boolean keep) {
		callbacks.add(new Callback(callbackId, status, payload, keep));
	}

	public Activity getActivity() {
		return activity;
	}

	public Context getContext() {
		return activity;
	}

	public IFrameView obtainFrameView() {
		return frame;
	}

	public String obtainFullUrl() {
		return url;
	}

	/** Answers [window id, value]; an object value comes as its JSON text. */
	public synchronized void evalJS(String js, ReceiveJSValue.ReceiveJSValueCallback callback) {
		org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
		Object value;
		try {
			cx.setOptimizationLevel(-1);
			// Scripts run in a Rhino scope that holds only the standard objects and is kept for
			// this window's later calls, so there is no page or DOM; the host's evalJS runs them
			// in the window's webview instead.
			if (scope == null) {
				scope = cx.initStandardObjects();
			}
			Object result = cx.evaluateString(scope, js, id, 1, null);
			if (result == null || result instanceof Undefined) {
				value = JSONObject.NULL;
			} else if (result instanceof Scriptable) {
				value = NativeJSON.stringify(cx, scope, result, null, null);
			} else {
				value = org.mozilla.javascript.Context.toString(result);
			}
		} finally {
			org.mozilla.javascript.Context.exit();
		}
		callback.callback(new JSONArray().put(id).put(value));
	}
}
