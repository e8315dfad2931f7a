/*
 * Gives a web page a one-shot location lookup. getCurrentPosition stores the webview and callback
 * ID in fields, sets the coordinate type from the second argument, and registers this object as
 * the listener for geo-level updates. The first onLocationChanged event is turned into a JSON
 * reply, and then updates are removed. Both callback overloads read the stored webview and
 * callback ID, so they only work after getCurrentPosition has run. A new call overwrites those
 * fields, so the next reply goes to the newest callback ID.
 */
package com.ralvalix.tencentlocation;

import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TencentLocation extends StandardFeature implements TencentLocationListener {

    private String callBackID;
    private IWebview iWebview;
    private TencentLocationManager mLocationManager;

    /**
     * Sends {state, message, data} to the stored webview, with the map nested as a JSON object
     * under data. State 0 goes out with JSUtil.OK and any other state with 404.
     */
    private void callback(int errorCode, String msg, Map<String, Object> map) {
        JSONObject retJSONObj = new JSONObject();
        try {
            retJSONObj.putOpt("state", errorCode);
            retJSONObj.putOpt("message", msg);
            retJSONObj.putOpt("data", new JSONObject(map));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSUtil.execCallback(iWebview, callBackID, retJSONObj, errorCode == 0 ? JSUtil.OK : 404, false);
    }

    /**
     * Sends the same reply without a data key; it is used for the failure states -1 and -2.
     */
    private void callback(int errorCode, String msg) {
        JSONObject retJSONObj = new JSONObject();
        try {
            retJSONObj.putOpt("state", errorCode);
            retJSONObj.putOpt("message", msg);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSUtil.execCallback(iWebview, callBackID, retJSONObj, errorCode == 0 ? JSUtil.OK : 404, false);
    }

    @Override
    public void onLocationChanged(com.tencent.map.geolocation.TencentLocation tencentLocation, int error, String reason) {
        // A nonzero SDK error reports -2. The callback is not kept, so updates stop then too.
        if (error == 0) {
            // accuracy, verticalAccuracy and horizontalAccuracy all take getAccuracy(), so the
            // page sees one value under three keys.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("latitude", tencentLocation.getLatitude());
            map.put("longitude", tencentLocation.getLongitude());
            map.put("altitude", tencentLocation.getAltitude());
            map.put("accuracy", tencentLocation.getAccuracy());
            map.put("speed", tencentLocation.getSpeed());
            map.put("verticalAccuracy", tencentLocation.getAccuracy());
            map.put("horizontalAccuracy", tencentLocation.getAccuracy());
            callback(0, "success", map);
            // Removing this listener after the first fix makes the lookup one-shot, even though
            // the request sets an interval of 2.
            mLocationManager.removeUpdates(this);
        } else {
            callback(-2, "error");
            mLocationManager.removeUpdates(this);
        }
    }


    // GPS状态的回调
    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }


    /**
     * Argument 0 is the callback ID and argument 1 is the coordinate type; optString gives "" for
     * a missing entry.
     */
    public void getCurrentPosition(IWebview pWebview, JSONArray array) {
        this.iWebview = pWebview;
        callBackID = array.optString(0);
        String type = array.optString(1);
        mLocationManager = TencentLocationManager.getInstance(mApplicationContext);
        TencentLocationRequest request;
        mLocationManager.removeUpdates(null);
        // Any other type, including an empty one, leaves the manager's coordinate type as it was
        // set before.
        switch (type) {
            case "wgs84":
                mLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_WGS84);
                break;
            case "gcj02":
                mLocationManager.setCoordinateType(TencentLocationManager.COORDINATE_TYPE_GCJ02);
                break;
        }
        request = TencentLocationRequest.create().setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_GEO).setInterval(2);
        // Only a nonzero registration result is answered here, with -1; when it returns 0, the
        // reply comes later from onLocationChanged.
        int error = mLocationManager.requestLocationUpdates(request, this);
        if (error != 0) {
            callback(-1, "error");
        }
    }

    public void watchPosition(IWebview pWebview, JSONArray array) {

    }

}
