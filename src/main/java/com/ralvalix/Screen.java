/*
 * Exposes window brightness control and a screenshot watcher to JS. setBrightness and
 * getBrightness act on the calling page's activity window and answer once. onShot starts a single
 * shared ScreenShotListenManager on first use and keeps its callback alive for every later
 * screenshot. The three callback overloads differ only in whether a float data value is sent and
 * whether the JS callback is kept, and each maps state 0 to OK and any other state to status 404.
 */
package com.ralvalix;

import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Screen extends StandardFeature {
	
	private void callback(IWebview pWebview, String CallBackID, int state, String message)  {
		JSONObject retJSONObj = new JSONObject();
		try {
			retJSONObj.putOpt("state", state);
			retJSONObj.putOpt("message", message);
		} catch (JSONException e1) {
			e1.printStackTrace();			
		}
		JSUtil.execCallback(pWebview, CallBackID, retJSONObj, state==0 ? JSUtil.OK : 404, false);
	}
	
	private void callback(IWebview pWebview, String CallBackID, int state, String message, float data)  {
		JSONObject retJSONObj = new JSONObject();
		try {
			retJSONObj.putOpt("state", state);
			retJSONObj.putOpt("message", message);
			retJSONObj.putOpt("data", data);
		} catch (JSONException e1) {
			e1.printStackTrace();			
		}
		JSUtil.execCallback(pWebview, CallBackID, retJSONObj, state==0 ? JSUtil.OK : 404, false);
	}
	
	/**
	 * keep set to true leaves the JS callback registered so it can fire again. This overload sends
	 * no data.
	 */
	private void callback(IWebview pWebview, String CallBackID, int state, String message, boolean keep)  {
		JSONObject retJSONObj = new JSONObject();
		try {
			retJSONObj.putOpt("state", state);
			retJSONObj.putOpt("message", message);
		} catch (JSONException e1) {
			e1.printStackTrace();			
		}
		JSUtil.execCallback(pWebview, CallBackID, retJSONObj, state==0 ? JSUtil.OK : 404, keep);
	}
	
	/**
	 * Created and started on the first onShot call and reused by later calls.
	 */
	private ScreenShotListenManager manager;

	/**
	 * Argument 0 is the callback id. Every screenshot fires the same kept callback with state 0.
	 * The image path is not passed to JS. One watch serves every call; the newest callback id
	 * replaces the earlier one.
	 */
	public void onShot(final IWebview pWebview, JSONArray array) {
		
		final String cid = array.optString(0);

		if (manager == null) {
			manager = ScreenShotListenManager.newInstance(mApplicationContext);
			manager.startListen();
		}
        manager.setListener(
                new ScreenShotListenManager.OnScreenShotListener() {
                    @Override
                    public void onShot(String imagePath) {
                    	callback(pWebview, cid, 0, "success", true);
                    }
                }
        );
    }
	
	public void shot(final IWebview pWebview, JSONArray array) {
	}
	
	public void setBrightness(final IWebview pWebview, JSONArray array) {
		String cid = array.optString(0);
		float brightness = (float)array.optDouble(1);
		
		Window window = pWebview.getActivity().getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		
		// A negative value makes the window follow the system brightness. Values above 1 are
		// clamped, so 1.5 becomes 1.
		if(brightness < 0){
			lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		}else if(brightness > 1){
			lp.screenBrightness = 1f;
		}else{
			lp.screenBrightness = brightness;
		}
		// setAttributes is what applies the changed parameters to the window.
		window.setAttributes(lp);
		
		callback(pWebview, cid, 0, "success");
	}
	
	public void getBrightness(final IWebview pWebview, JSONArray array) {
		String cid = array.optString(0);
		
		float brightness = 0;
		
		Window window = pWebview.getActivity().getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		
		// BRIGHTNESS_OVERRIDE_NONE means the window follows the system setting, a 0 to 255 integer
		// scaled to 0 to 1. For example, 128 gives about 0.502.
		if (lp.screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) { 
            try { 
                // A missing SCREEN_BRIGHTNESS setting throws SettingNotFoundException, which is
                // reported as state -1 with the exception text.
                int systemBrightness = Settings.System.getInt(mApplicationContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                brightness = systemBrightness / 255f;
            } catch (Settings.SettingNotFoundException e) {    
                e.printStackTrace(); 
                callback(pWebview, cid, -1, e.toString());
                return;
            } 
        } else { 
        	// An override set on this window, such as one set by setBrightness, is returned as it
        	// is, already in the 0 to 1 range.
        	brightness = lp.screenBrightness;
        } 
		
		// Sent through the float overload, so data holds the brightness.
		callback(pWebview, cid, 0, "success", brightness);
	}
}
