// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.adapter.util;

import android.util.Log;

public class Logger {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
