/*
 * Runs a JavaScript snippet in another webview of the running app and hands its result back
 * synchronously. The caller blocks for up to two seconds while a worker thread calls evalJS and a
 * latch waits for the reply.
 */
package com.ralvalix;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.ui.ReceiveJSValue;
import io.dcloud.common.util.JSUtil;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class CurrentWebview extends StandardFeature {
	
	public void resetContent(IWebview pWebview, JSONArray array) {
	}
	
	public void scrollTo(IWebview pWebview, JSONArray array) {
	}
	
	public void onScroll(IWebview pWebview, JSONArray array) {
	}
	
	
	//获取指定窗口中执行JS的结果
	public String getJsResult(IWebview pWebview, JSONArray array){
		
		// A one-element array lets the anonymous callback write the result back into this method.
		final String[] result = {null};
		final String udid = array.optString(0);
		final String js = array.optString(1);
		
		final String appId = SDK.obtainCurrentRunnbingAppId();
		// udid, argument 0, is a webview id within the current app. Argument 1 is the script.
		final IWebview iWebview = SDK.obtainWebview(appId, udid);
		
		if(iWebview == null){
			return JSUtil.wrapJsVar(result[0]);
		}
		
		
		// 设置超时2秒
		final long waitTimeoutMilliseconds = 2000L;
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		
		//另启一个线程执行 evalJS，再用 await 等待回调的结果
		new Thread(new Runnable() {
		    @Override
		    public void run() {
				
				iWebview.evalJS(js, new ReceiveJSValue.ReceiveJSValueCallback() {
					
					@Override
					public String callback(JSONArray rtnValue) {
						try {
							// Element 1 of the returned array holds the script's value, and it is
							// stored as text.
							result[0] = rtnValue.get(1).toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						countDownLatch.countDown();
						return null;
					}
				});
		    }
		}).start();
		
		try {
			// On timeout or interrupt the wait ends, and whatever result[0] holds is returned,
			// which is null if the callback has not yet run.
			countDownLatch.await(waitTimeoutMilliseconds, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {}
		
		//包装为 JS 变量后返回
		return JSUtil.wrapJsVar(result[0]);
		 
	}
	
}
