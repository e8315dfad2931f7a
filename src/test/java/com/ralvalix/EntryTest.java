/*
 * Checks four behaviours of the launcher activity: the translucent status bar that closing the
 * splash may add, the WeChat entry activity finishing at once, snc messages driving window
 * updates, and script evaluation in a named window.
 */
package com.ralvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.WindowManager;

import com.prinora.yilinna.wxapi.WXEntryActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

public class EntryTest extends FeatureTestBase {

	private boolean translucentAfterSplashOn(int sdk) {
		// SDK_INT is a static final field, so it is faked by reflection. The flag is cleared first
		// so the result shows only what closeAppStreamSplash adds.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		try {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			activity.closeAppStreamSplash(app.id);
			return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
		} finally {
			// Runs even when the splash call throws, so later calls and tests see level 35 again.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
	}

	@Test
	public void splashCloseAppliesTranslucentStatusOnlyBelowMOnPlainRoms() {
		assertEquals(false, translucentAfterSplashOn(35));
		assertEquals(true, translucentAfterSplashOn(22));
		// Once a MIUI version property is present, level 22 no longer gets the flag.
		ShadowSystemProperties.override("ro.miui.ui.version.name", "V8");
		assertEquals(false, translucentAfterSplashOn(22));
	}

	@Test
	public void weChatEntryHandsOffToItsBase() {
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}

	@Test
	public void sncMessagesUpdateWindowsInOrder() {
		app.core.processSnc("snc:update all\nupdate w2");
		app.core.processSnc("update current\r\nrefresh all\nupdate my window\nupdate");
		idle();
		// The snc: prefix is dropped and \r\n splits lines like \n. Lines not of the form update
		// <name>, such as refresh all or a bare update, add nothing.
		assertEquals(Arrays.asList("all", "w2", "current", "my window"), app.core.windowMgr.updates);
	}

	@Test
	public void getJsResultRunsInTheNamedWindow() throws Exception {
		app.openWindow("w2");
		assertEquals("\"42\"", call("CurrentWebview", "getJsResult", "w2", "var n = 6; n * 7"));
		assertEquals("null", call("CurrentWebview", "getJsResult", "nowhere", "1"));
	}
}
