/*
 * Entry activity that, once the app's stream splash screen closes, has StatusBarUtil make the
 * status bar translucent on some older devices.
 */
package com.ralvalix;

import android.os.Build;
import android.os.Bundle;

import io.dcloud.common.adapter.util.MobilePhoneModel;

public class PandoraEntryActivity extends io.dcloud.PandoraEntryActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void closeAppStreamSplash(String appid) {		
		super.closeAppStreamSplash(appid);
		clearTranslucentStatus();
	}
	
	private void clearTranslucentStatus(){
		// Applies only below Android M and on neither Flyme nor MIUI. On ColorOS 3 or later it
		// also requires a version below Android 5.1.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M 
			&& !MobilePhoneModel.isFlyme() 
			&& MobilePhoneModel.miuiVer() <= 0 
			&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 || !(MobilePhoneModel.colorosVer() >= 3.0F))){
			StatusBarUtil.setTranslucent(PandoraEntryActivity.this);
		}
	}
	
}
