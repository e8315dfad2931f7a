// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.adapter.ui;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IEventCallback;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;

/** A window's frame: its app, and the listeners told when it closes. */
public class AdaFrameView implements IFrameView {
	private final IApp app;
	private final IWebview webview;
	private final List<IEventCallback> listeners = new ArrayList<IEventCallback>();

	public AdaFrameView(IApp app, IWebview webview) {
		this.app = app;
		this.webview = webview;
	}

	public IApp obtainApp() {
		return app;
	}

	public synchronized void addFrameViewListener(IEventCallback listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public synchronized void removeFrameViewListener(IEventCallback listener) {
		listeners.remove(listener);
	}

	public void close() {
		List<IEventCallback> copy;
		synchronized (this) {
			copy = new ArrayList<IEventCallback>(listeners);
		}
		for (IEventCallback listener : copy) {
			listener.onCallBack("close", webview);
		}
	}
}
