package com.ralvalix;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarUtil {

	/**
	 * Makes the activity's status bar translucent, so its content draws beneath it.
	 */
	public static void setTranslucent(Activity activity) {
		// This only adds the flag. Nothing here clears it again.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
}
