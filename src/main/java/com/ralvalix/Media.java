/*
 * Reads an image file's size, MIME subtype and EXIF orientation without decoding its pixels, and
 * returns them through a JS callback. getImageInfo gathers the values, and callback wraps them in
 * a state/message/data object, mapping state 0 to OK and any other state to status 404.
 */
package com.ralvalix;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Media extends StandardFeature {
	
	private void callback(IWebview pWebview, String callBackID, int state, String message, Map<String, Object> data)  {
		JSONObject retJSONObj = new JSONObject();
		try {
			retJSONObj.putOpt("state", state);
			retJSONObj.putOpt("message", message);
			// The data key is left out entirely when data is null, as happens on an image error.
			if(data != null){
				retJSONObj.putOpt("data", new JSONObject(data));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();			
		}
		JSUtil.execCallback(pWebview, callBackID, retJSONObj, state==0 ? JSUtil.OK : 404, false);
	}
	
	public void getImageInfo(final IWebview pWebview, JSONArray array) {
		
		final String callBackID = array.optString(0);
		String filePath = array.optString(1);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are decoded, so no bitmap is allocated, yet outWidth, outHeight and
		// outMimeType are filled in.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int height = options.outHeight;
		int width = options.outWidth;
		String type = options.outMimeType;
		
		// 解码失败时宽高为 -1
		if(height <= 0 || width <= 0){
			callback(pWebview, callBackID, -1, "image error", null);
		}else{
			
			// Indexed by the EXIF orientation value 1 to 8, with slot 0 unused. For example, 6
			// gives "right".
			String[] orientationNames = {"", "up", "up-mirrored", "down", "down-mirrored", "left-mirrored", "right", "right-mirrored", "left"};
			// Defaults to 1, "up", when the tag is absent or the EXIF data cannot be read.
			int orientationNumber = 1;
			try {
				  ExifInterface exif = new ExifInterface(filePath);
				  String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				  if(orientation != null){
					  orientationNumber = Integer.valueOf(orientation);
				  }				  
			} catch (IOException e) {
				e.printStackTrace();
			}
			String orientationName = orientationNames[orientationNumber];
			
			// Strips the prefix, so "image/jpeg" becomes "jpeg".
			type = type.replace("image/", "");
		
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("orientationNumber", orientationNumber);
			data.put("orientation", orientationName);
			data.put("width", width);
			data.put("height", height);
			data.put("type", type);
			callback(pWebview, callBackID, 0, "ok", data);
		}
	
    }
}
