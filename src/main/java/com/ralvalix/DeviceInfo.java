/*
 * Returns to JS the MAC address reported by the Wi-Fi manager's current connection info, or null
 * when there is no Wi-Fi service or no connection info.
 */
package com.ralvalix;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class DeviceInfo extends StandardFeature {
	
	public String getMacAddress(IWebview pWebview, JSONArray array) {
		WifiManager wifi;
		String mac = null;
		wifi = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		
		// When Wi-Fi is disabled, it is switched on and then off again, which leaves it disabled.
		if (wifi != null && !wifi.isWifiEnabled()) {
			wifi.setWifiEnabled(true);
			wifi.setWifiEnabled(false);
		}
		if (info != null) {
			mac = info.getMacAddress();
		}
		return JSUtil.wrapJsVar(mac);
	}
	
}
