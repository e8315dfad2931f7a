// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.adapter.util;

import android.os.Build;
import android.os.SystemProperties;

/** Tells the ROM from its system properties and Build fields; nothing found gives 0 or false. */
public class MobilePhoneModel {
	public static boolean isFlyme() {
		return Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme");
	}

	public static boolean isEmui() {
		return !SystemProperties.get("ro.build.version.emui").isEmpty();
	}

	/** "V8" gives 8. */
	public static int miuiVer() {
		return (int) version("ro.miui.ui.version.name");
	}

	/** "V3.0" gives 3.0. */
	public static float colorosVer() {
		return version("ro.build.version.opporom");
	}

	private static float version(String key) {
		String v = SystemProperties.get(key).replaceAll("[^0-9.]", "");
		try {
			return v.isEmpty() ? 0 : Float.parseFloat(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
