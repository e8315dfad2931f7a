// Stand-in for the label printer SDK (a printer device): it prints nothing, it logs what a job would send.
package com.dothantech.lpapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LPAPI {
	public static class Factory {
		public static LPAPI createInstance() {
			return new LPAPI();
		}
	}

	BluetoothDevice printer;
	List<String> job;
	int orientation, hAlign, vAlign;

	// The last job sent by commitJob: the label line first, then each item in order.
	public List<String> sentJob;

	Set<BluetoothDevice> paired() {
		Set<BluetoothDevice> set = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		return set == null ? new HashSet<BluetoothDevice>() : set;
	}

	public String getAllPrinters(String filter) {
		List<String> names = new ArrayList<String>();
		for (BluetoothDevice d : paired()) {
			if (filter == null || d.getName().startsWith(filter)) {
				names.add(d.getName());
			}
		}
		return String.join(",", names);
	}

	public boolean openPrinter(String name) {
		for (BluetoothDevice d : paired()) {
			if (name.isEmpty() || name.equals(d.getName())) {
				printer = d;
				return true;
			}
		}
		return false;
	}

	public void closePrinter() {
		printer = null;
	}

	public boolean startJob(double width, double height, int count) {
		if (printer == null) {
			return false;
		}
		job = new ArrayList<String>();
		job.add("label " + width + "x" + height + " count=" + count);
		return true;
	}

	public void setItemOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setItemHorizontalAlignment(int alignment) {
		hAlign = alignment;
	}

	public void setItemVerticalAlignment(int alignment) {
		vAlign = alignment;
	}

	boolean add(String item) {
		if (job == null) {
			return false;
		}
		job.add(item + " orientation=" + orientation + " halign=" + hAlign + " valign=" + vAlign);
		return true;
	}

	public boolean drawText(String text, double x, double y, double width, double height, double fontHeight) {
		return add("text \"" + text + "\" x=" + x + " y=" + y + " w=" + width + " h=" + height + " font=" + fontHeight);
	}

	public boolean draw1DBarcode(String text, int type, double x, double y, double width, double height, double textHeight) {
		return add("barcode \"" + text + "\" type=" + type + " x=" + x + " y=" + y + " w=" + width + " h=" + height + " text=" + textHeight);
	}

	public boolean draw2DQRCode(String text, double x, double y, double width) {
		return add("qrcode \"" + text + "\" x=" + x + " y=" + y + " w=" + width);
	}

	public boolean drawImageWithThreshold(String path, double x, double y, double width, double height, int threshold) {
		if (BitmapFactory.decodeFile(path) == null) {
			return false;
		}
		return add("image " + path + " x=" + x + " y=" + y + " w=" + width + " h=" + height + " threshold=" + threshold);
	}

	public boolean drawLine(double x1, double y1, double x2, double y2, double lineWidth) {
		return add("line " + x1 + "," + y1 + " to " + x2 + "," + y2 + " width=" + lineWidth);
	}

	public boolean drawRoundRectangle(double x, double y, double width, double height, double rx, double ry, double lineWidth) {
		return add("roundrect x=" + x + " y=" + y + " w=" + width + " h=" + height + " rx=" + rx + " ry=" + ry + " width=" + lineWidth);
	}

	public boolean fillRoundRectangle(double x, double y, double width, double height, double rx, double ry) {
		return add("fillroundrect x=" + x + " y=" + y + " w=" + width + " h=" + height + " rx=" + rx + " ry=" + ry);
	}

	public boolean commitJob() {
		if (job == null || printer == null) {
			return false;
		}
		Log.i("LPAPI", "send to " + printer.getName());
		for (String line : job) {
			Log.i("LPAPI", line);
		}
		sentJob = job;
		job = null;
		return true;
	}
}
