package com.ralvalix;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Clipboard extends StandardFeature {
    /**
     * State 0 is sent with JSUtil.OK and any other state with 404, so an empty clipboard reaches
     * the script as a failure.
     */
    private void callback(IWebview pWebview, String CallBackID, int state, String message, String data) {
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

    //获取粘贴板数据
    public void getData(IWebview pWebview, JSONArray array) {
        String callBackID = array.optString(0);
        ClipboardManager cmb = (ClipboardManager) mApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = cmb.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            // Only the first item is read; if that item holds no text, String.valueOf turns the
            // null into the string "null".
            CharSequence text = clipData.getItemAt(0).getText();
            String resultData = String.valueOf(text);
            // Clipboard: text reads the first clip item and writes plain text, each time answering
            // through callback with state 0 for success or -1 otherwise.
            callback(pWebview, callBackID, 0, "success", resultData);
        } else {
            callback(pWebview, callBackID, -1, "none", "");
        }
    }

    //设置粘贴板数据
    public void setData(IWebview pWebview, JSONArray array) {
        String callBackID = array.optString(0);
        // A missing second argument reads as "", so the clipboard is set to an empty string rather
        // than left unchanged.
        String data = array.optString(1);
        ClipboardManager cmb = (ClipboardManager) mApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets a null label, and its content is the given text as plain text.
        ClipData clipData = ClipData.newPlainText(null, data);
        cmb.setPrimaryClip(clipData);
        callback(pWebview, callBackID, 0, "success", "");
    }
}
