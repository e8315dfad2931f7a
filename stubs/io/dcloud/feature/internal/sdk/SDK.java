// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.feature.internal.sdk;

import io.dcloud.common.DHInterface.HostApp;
import io.dcloud.common.DHInterface.IWebview;

public class SDK {
	public static String obtainCurrentRunnbingAppId() {
		return HostApp.current == null ? null : HostApp.current.id;
	}

	public static IWebview obtainWebview(String appId, String webviewId) {
		HostApp app = HostApp.current;
		return app != null && app.id.equals(appId) ? app.obtainWindow(webviewId) : null;
	}
}
