// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

import io.dcloud.common.adapter.ui.ReceiveJSValue;

public interface IWebview {
	Activity getActivity();

	Context getContext();

	IFrameView obtainFrameView();

	String obtainFullUrl();

	void evalJS(String js, ReceiveJSValue.ReceiveJSValueCallback callback);
}
