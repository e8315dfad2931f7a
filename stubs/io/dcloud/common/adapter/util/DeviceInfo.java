// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.adapter.util;

import android.os.Build;

public class DeviceInfo {
	public static int sDeviceSdkVer = Build.VERSION.SDK_INT;
}
