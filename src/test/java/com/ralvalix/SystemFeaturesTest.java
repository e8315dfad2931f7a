/*
 * Checks bridge features that read or change system state: URL handlers, the Wi-Fi MAC address,
 * the clipboard, screen brightness, screenshot notices and the app-settings screen. Robolectric
 * shadows supply each system answer: package resolutions, Wi-Fi info, settings and build
 * properties. The tests then read either the main window's callbacks or the intent the app
 * started.
 */
package com.ralvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.Settings;

import io.dcloud.common.DHInterface.HostWebview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

public class SystemFeaturesTest extends FeatureTestBase {

	@Test
	public void canOpenListsThePackagesThatHandleTheUrl() throws Exception {
		// With no activity registered for the scheme, the synchronous answer is null rather than
		// an empty list.
		assertNull(call("App", "canOpen", "demo://open"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.example.viewer";
		// Registers one resolver for exactly this view intent; the answer then lists its package
		// in a JSON array.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://open")), info);
		assertEquals("[\"com.example.viewer\"]", call("App", "canOpen", "demo://open"));
	}

	@Test
	public void getMacAddressReadsTheWifiInfo() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("3c:5a:b4:01:02:03");
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		// The synchronous result is the address as a quoted JSON string.
		assertEquals("\"3c:5a:b4:01:02:03\"", call("DeviceInfo", "getMacAddress"));
	}

	@Test
	public void clipboardWritesAndReadsTextAndReportsAnEmptyOne() throws Exception {
		call("Clipboard", "getData", "c0");
		// Reading an empty clipboard answers state -1 with status 404.
		assertEquals(-1, last().getInt("state"));
		assertEquals(404, lastCallback().status);
		call("Clipboard", "setData", "c1", "复制的文字");
		call("Clipboard", "getData", "c2");
		// The answer carries the id of the call that asked, c2, not that of the earlier setData.
		assertEquals("c2", lastCallback().id);
		assertEquals("复制的文字", last().getString("data"));
	}

	@Test
	public void brightnessIsClampedAndFollowsTheSystemBelowZero() throws Exception {
		// 1.5 lies above the range and reads back as 1.0.
		call("Screen", "setBrightness", "b1", 1.5);
		call("Screen", "getBrightness", "b2");
		assertEquals(1.0, last().getDouble("data"), 0.001);
		call("Screen", "setBrightness", "b3", -0.3);
		// A negative value hands brightness back to the system setting, which is then set to 51.
		// The expected 0.2 is 51 / 255.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
		call("Screen", "getBrightness", "b4");
		assertEquals(0.2, last().getDouble("data"), 0.001);
	}

	private void newImage(String path, long taken) {
		// The shared cursor gets one row with the image path and the time it was taken. The
		// external image table is then marked changed so observers query it, and idle() runs any
		// observer dispatched on the main looper.
		RowsProvider.rows = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_TAKEN});
		RowsProvider.rows.addRow(new Object[]{path, taken});
		activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		idle();
	}

	@Test
	public void onShotAnswersOncePerNewScreenshot() throws Exception {
		// Registers RowsProvider as the media authority, so every image-table query returns the
		// row from the latest newImage.
		Robolectric.setupContentProvider(RowsProvider.class, "media");
		call("Screen", "onShot", "shot");
		long now = System.currentTimeMillis();
		newImage("/sdcard/Pictures/Screenshots/Screenshot_1.png", now);
		newImage("/sdcard/Pictures/Screenshots/Screenshot_1.png", now);
		newImage("/sdcard/DCIM/Camera/IMG_2.jpg", now);
		newImage("/sdcard/Pictures/Screenshots/Screenshot_0.png", now - 60000);
		newImage("/sdcard/Pictures/截屏/3.png", now);
		// Five changes give two callbacks. The repeated path, the camera photo and the shot from a
		// minute ago are skipped. The first Screenshots path and the 截屏 path count.
		assertEquals(2, main.callbacks.size());
		for (HostWebview.Callback callback : main.callbacks) {
			assertEquals("shot", callback.id);
			// Each callback belongs to the shot subscription and has keep set.
			assertEquals(true, callback.keep);
		}
	}

	private Intent openSettings() throws Exception {
		call("Setting", "open", "s");
		// Each open answers state 0 at once; the intent it started is then read from the
		// application's shadow.
		assertEquals(0, last().getInt("state"));
		Application application = RuntimeEnvironment.getApplication();
		return shadowOf(application).getNextStartedActivity();
	}

	@Test
	public void settingOpensTheRomOrMakerScreenElseTheSystemOne() throws Exception {
		Intent system = openSettings();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
		// With no vendor or ROM marker, the intent is the system app-details screen for this
		// package.
		assertEquals("package:com.prinora.yilinna", system.getDataString());

		// The markers stack up across the calls. Huawei alone gives its system manager; adding an
		// OPPO ROM property gives the ColorOS screen; adding a MIUI property gives the MIUI
		// permissions editor with the package name as an extra.
		ShadowBuild.setManufacturer("Huawei");
		assertEquals("com.huawei.systemmanager", openSettings().getComponent().getPackageName());
		ShadowSystemProperties.override("ro.build.version.opporom", "V3.0");
		assertEquals("com.coloros.safecenter", openSettings().getComponent().getPackageName());
		ShadowSystemProperties.override("ro.miui.ui.version.name", "V8");
		Intent miui = openSettings();
		assertEquals("com.miui.permcenter.permissions.PermissionsEditorActivity", miui.getComponent().getClassName());
		assertEquals("com.prinora.yilinna", miui.getStringExtra("extra_pkgname"));
	}

	@Test
	public void settingFallsBackWhenTheVendorScreenIsMissing() throws Exception {
		ShadowBuild.setManufacturer("samsung");
		// checkActivities(true) makes starting an intent that cannot be resolved fail. The only
		// resolvable screen is the system one registered below.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent system = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.prinora.yilinna"));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		info.activityInfo.name = "AppDetails";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(system, info);
		Intent started = openSettings();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertNull(started.getComponent());
		// The fallback is the plain system intent, with no component and no packageName extra.
		assertFalse(started.hasExtra("packageName"));
	}
}
