/*
 * Opens a settings screen for the host app from a JavaScript call. open picks a vendor-specific
 * permission or manager activity from ROM version checks and the manufacturer string, or the
 * standard app details screen. It launches that screen from the application context and retries
 * with system() if the launch throws, then reports through callback. Each builder targets a fixed
 * package and activity and passes the app's package name as an extra.
 */
package com.ralvalix;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.util.MobilePhoneModel;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends StandardFeature {
	/**
	 * Wraps state, message and data in a JSON object and sends it as a one-shot callback
	 * (keep-alive false); state 0 maps to JSUtil.OK and any other state to status 404.
	 */
	private void callback(IWebview pWebview, String CallBackID, int state, String message, String data){
		JSONObject retJSONObj = new JSONObject();
		try {
			retJSONObj.putOpt("state", state);
			retJSONObj.putOpt("message", message);
			retJSONObj.putOpt("data", data);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSUtil.execCallback(pWebview, CallBackID, retJSONObj, state == 0 ? JSUtil.OK : 404, false);
	}
	
	public void open(IWebview pWebview, JSONArray array) {
		// The first array item is the callback ID; no other arguments are read.
		String callBackID = array.optString(0);
		boolean useSystem = false;
		Intent intent = null;
		String vendor = Build.MANUFACTURER.toUpperCase();

		int miuiVer = MobilePhoneModel.miuiVer();
		float colorosVer = MobilePhoneModel.colorosVer();
		// Branch order matters: the version checks run before the manufacturer checks, so a
		// detected version wins. A colorosVer of 2.5 fails 3.0, passes 2.1 and gives oppo(2). A
		// miuiVer of 9 matches neither 8 nor 7 and falls through, so a XIAOMI device then gets
		// miui(7).
		if(miuiVer == 8){
			intent = miui(8);
		} else if(miuiVer == 7){
			intent = miui(7);
		} else if(colorosVer >= 3.0){
			intent = oppo(3);
		} else if(colorosVer > 2.1){
			intent = oppo(2);
		} else if(colorosVer > 0){
			intent = oppo(1);
		} else if (MobilePhoneModel.isFlyme() || vendor.equals("MEIZU")) {
			intent = flyme();
		} else if (MobilePhoneModel.isEmui() || vendor.equals("HUAWEI")) {
			intent = emui();
		} else if (vendor.equals("XIAOMI")){
			intent = miui(7);
		} else if (vendor.equals("SONY")){
			intent = sony();
		} else if (vendor.equals("OPPO")) {
			intent = oppo(1);
		} else if (vendor.equals("LG")) {
			intent = lg();
		} else if (vendor.equals("VIVO")) {
			intent = vivo();
		} else if (vendor.equals("SAMSUNG")) {
			intent = samsung();
		} else if (vendor.equals("LETV")) {
			intent = letv();
		} else if (vendor.equals("QIKU") || vendor.equals("360")) {
			intent = qihoo360();
		} else {
			// useSystem marks that the chosen intent is already the fallback, so a failure is not
			// retried with the same screen.
			useSystem = true;
			intent = system();
		}

		// NEW_TASK is required because the activity is started from the application context rather
		// than from an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mApplicationContext.startActivity(intent);
		} catch (Exception e) {
			// vendor screen not available, fall back to the system app details screen
			if(!useSystem){
				intent = system();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mApplicationContext.startActivity(intent);
			}
		}
		// State 0 is reported whichever launch path ran, including a swallowed failure of the
		// system screen.
		callback(pWebview, callBackID, 0, "success", "");
	}

	private Intent system(){
		Intent intent = new Intent();
		// The package URI has the form package:<this app's package name>, so the details screen
		// opens for this app.
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", mApplicationContext.getPackageName(), null);
		intent.setData(uri);
		return intent;
	}

	private Intent miui(int type){
		Intent intent = new Intent();
		intent.setAction("miui.intent.action.APP_PERM_EDITOR");
		// Type 8 selects one editor activity and any other value selects the other; both share the
		// action and the extra_pkgname extra.
		if(type == 8){
			intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
		} else {
			intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
		}
		intent.putExtra("extra_pkgname", mApplicationContext.getPackageName());
		return intent;
	}

	private Intent emui(){
		Intent intent = new Intent();
		intent.putExtra("packageName", mApplicationContext.getPackageName());
		ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
		intent.setComponent(comp);
		return intent;
	}

	private Intent flyme(){
		Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("packageName", mApplicationContext.getPackageName());
		return intent;
	}

	private Intent oppo(int type){
		Intent intent = new Intent();
		ComponentName comp;
		// The package name goes under both packageName and pkg_name, and type 3, type 2 and any
		// other value each map to their own component.
		intent.putExtra("packageName", mApplicationContext.getPackageName());
		intent.putExtra("pkg_name", mApplicationContext.getPackageName());
		if(type == 3){
			comp =			new ComponentName("com.coloros.safecenter",
					"com.coloros.safecenter.permission.PermissionAppAllPermissionActivity"
			);
		} else if(type == 2){
			comp =			new ComponentName("com.color.safecenter",
					"com.color.safecenter.permission.PermissionManagerActivity"
			);
		} else {
			comp =			new ComponentName("com.oppo.safe",
					"com.oppo.safe.permission.startup.StartupAppListActivity"
			);
		}
		intent.setComponent(comp);
		return intent;
	}

	private Intent vivo(){
		Intent intent = new Intent();
		intent.putExtra("packageName", mApplicationContext.getPackageName());
		ComponentName comp = new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
		intent.setComponent(comp);
		return intent;
	}

	private Intent lg(){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("packageName", mApplicationContext.getPackageName());
		// The nested activity class is named in its binary form with $.
		ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings$AccessLockSummaryActivity");
		intent.setComponent(comp);
		return intent;
	}

	private Intent letv(){
		Intent intent = new Intent();
		intent.putExtra("packageName", mApplicationContext.getPackageName());
		ComponentName comp = new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.PermissionAndApps");
		intent.setComponent(comp);
		return intent;
	}

	private Intent qihoo360() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("packageName", mApplicationContext.getPackageName());
		ComponentName comp = new ComponentName("com.qihoo360.mobilesafe", "com.qihoo360.mobilesafe.ui.index.AppEnterActivity");
		intent.setComponent(comp);
		return intent;
	}

	private Intent sony() {
		Intent intent = new Intent();
		intent.putExtra("packageName", mApplicationContext.getPackageName());
		ComponentName comp = new ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity");
		intent.setComponent(comp);
		return intent;
	}

	private Intent samsung() {
		Intent intent = new Intent();
		intent.putExtra("packageName", mApplicationContext.getPackageName());
		ComponentName comp = new ComponentName("com.samsung.android.sm", "com.samsung.android.sm.app.dashboard.SmartManagerDashBoardActivity");
		intent.setComponent(comp);
		return intent;
	}
}
