/*
 * Forwards each page call to the single LPAPI instance created with the feature object.
 * scanPrinters and connectPrinter list and open printers. startPrint passes size and count to
 * startJob, the alignment and draw methods pass page values through, and commitPrint calls
 * commitJob. Methods with a callback read its ID from item 0 and answer through
 * JSUtil.execCallback; the rest return a wrapped value directly.
 */
package com.ralvalix.gengcon;

import com.dothantech.lpapi.LPAPI;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class Gengcon extends StandardFeature {
	LPAPI api = LPAPI.Factory.createInstance();
	
	public void scanPrinters(IWebview pWebview, JSONArray array) {
		String callBackID = array.optString(0);
		// Names arrive as one comma-separated string; an empty string splits into one empty name,
		// so the list then holds a single empty entry.
		String[] listtmp = api.getAllPrinters(null).split(",");
		JSONArray list;
		try {
			list = new JSONArray(listtmp);
		} catch (Exception e) {
			list = new JSONArray();
		}
		JSUtil.execCallback(pWebview, callBackID, list, JSUtil.OK, false);
	}

	public void connectPrinter(IWebview pWebview, JSONArray array) {
		String callBackID = array.optString(0);
		String printerName = array.optString(1);
		// openPrinter's result picks the reply: OK with JSUtil.OK or Error with JSUtil.ERROR, both
		// one-shot.
		if(api.openPrinter(printerName)){
			JSUtil.execCallback(pWebview, callBackID, "OK", JSUtil.OK, false);
		}else{
			JSUtil.execCallback(pWebview, callBackID, "Error", JSUtil.ERROR, false);
		}
	}
	
	public String startPrint(IWebview pWebview, JSONArray array) {
		// Missing items become NaN (optDouble) or 0 (optInt) and reach startJob unchanged.
		double w = array.optDouble(0);
		double h = array.optDouble(1);
		int count = array.optInt(2);
		
		boolean ret = api.startJob(w, h, count);
		return JSUtil.wrapJsVar(ret);
	}
	public String setItemOrientation(IWebview pWebview, JSONArray array) {
		int t = array.optInt(0);
		
		api.setItemOrientation(t);
		// The reply is true regardless of the call.
		return JSUtil.wrapJsVar(true);
	}
	public String setItemHorizontalAlignment(IWebview pWebview, JSONArray array) {
		int t = array.optInt(0);
		
		api.setItemHorizontalAlignment(t);
		return JSUtil.wrapJsVar(true);
	}
	public String setItemVerticalAlignment(IWebview pWebview, JSONArray array) {
		int t = array.optInt(0);
		
		api.setItemVerticalAlignment(t);
		return JSUtil.wrapJsVar(true);
	}
	
	public String drawText(IWebview pWebview, JSONArray array) {
		String t = array.optString(0);
		double x = array.optDouble(1);
		double y = array.optDouble(2);
		double w = array.optDouble(3);
		double h = array.optDouble(4);
		double f = array.optDouble(6);
		
		boolean ret = api.drawText(t, x, y, w, h, f);
		return JSUtil.wrapJsVar(ret);
	}
	public String drawBarcode(IWebview pWebview, JSONArray array) {
		String t = array.optString(0);
		double x = array.optDouble(1);
		double y = array.optDouble(2);
		double w = array.optDouble(3);
		double h = array.optDouble(4);
		
		// The 60 and 3 are fixed arguments; only text, position and size come from the page.
		boolean ret = api.draw1DBarcode(t, 60, x, y, w, h, 3);
		return JSUtil.wrapJsVar(ret);
	}
	public String drawQRCode(IWebview pWebview, JSONArray array) {
		String t = array.optString(0);
		double x = array.optDouble(1);
		double y = array.optDouble(2);
		double w = array.optDouble(3);
		
		boolean ret = api.draw2DQRCode(t, x, y, w);
		return JSUtil.wrapJsVar(ret);
	}
	public String drawImage(IWebview pWebview, JSONArray array) {
		String p = array.optString(0);
		double x = array.optDouble(1);
		double y = array.optDouble(2);
		double w = array.optDouble(3);
		double h = array.optDouble(4);
		int t = array.optInt(5);
		
		boolean ret = api.drawImageWithThreshold(p, x, y, w, h, t);
		return JSUtil.wrapJsVar(ret);
	}
	public String drawLine(IWebview pWebview, JSONArray array) {
		double x = array.optDouble(0);
		double y = array.optDouble(1);
		double w = array.optDouble(2);
		double t = array.optDouble(3);
		
		// Draws a horizontal line ending at (x + w, y), so x = 10 and w = 30 end at 40, with t
		// passed last.
		boolean ret = api.drawLine(x, y, x + w, y, t);
		return JSUtil.wrapJsVar(ret);
	}
	public String drawRoundRectangle(IWebview pWebview, JSONArray array) {
		double x = array.optDouble(0);
		double y = array.optDouble(1);
		double w = array.optDouble(2);
		double h = array.optDouble(3);
		double t = array.optDouble(4);
		double r = array.optDouble(5);
		boolean f = array.optBoolean(6);
		
		// f chooses the filled call, which takes no t, or the outline drawn with t; r serves as
		// both corner radii.
		boolean ret = f ? api.fillRoundRectangle(x, y, w, h, r, r) : api.drawRoundRectangle(x, y, w, h, r, r, t);
		return JSUtil.wrapJsVar(ret);
	}
	
	public void commitPrint(IWebview pWebview, JSONArray array) {
		String callBackID = array.optString(0);
		
		boolean ret = api.commitJob();
		// Reports commitJob's result the same way connectPrinter reports openPrinter's.
		if(ret){
			JSUtil.execCallback(pWebview, callBackID, "OK", JSUtil.OK, false);
		}else{
			JSUtil.execCallback(pWebview, callBackID, "Error", JSUtil.ERROR, false);
		}
	}
	
	public String closePrinter(IWebview pWebview, JSONArray array) {
		api.closePrinter();
		return JSUtil.wrapJsVar(true);
	}
}
