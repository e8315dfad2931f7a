// Stand-in for the BLE library that Bluetooth.java is written against: not served by any registry; hands on to android.bluetooth.
package com.vise.baseble.callback.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.vise.baseble.ViseBluetooth;
import com.vise.baseble.model.BluetoothLeDevice;

/**
 * An LE scan callback that turns each result into a BluetoothLeDevice, and ends the scan after
 * the ViseBluetooth scan timeout when that is positive.
 */
public abstract class PeriodScanCallback implements BluetoothAdapter.LeScanCallback {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ViseBluetooth viseBluetooth;
	private boolean isScan;
	private boolean isScanning;

	public abstract void onDeviceFound(BluetoothLeDevice bluetoothLeDevice);

	public abstract void scanTimeout();

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		onDeviceFound(new BluetoothLeDevice(device, rssi, scanRecord, System.currentTimeMillis()));
	}

	public boolean isScanning() {
		return isScanning;
	}

	public PeriodScanCallback setViseBluetooth(ViseBluetooth viseBluetooth) {
		this.viseBluetooth = viseBluetooth;
		return this;
	}

	public PeriodScanCallback setScan(boolean isScan) {
		this.isScan = isScan;
		return this;
	}

	public PeriodScanCallback removeHandlerMsg() {
		handler.removeCallbacksAndMessages(null);
		return this;
	}

	/**
	 * Starts the LE scan when scan is true, stops it when false.
	 */
	public void scan() {
		BluetoothAdapter adapter = viseBluetooth.getBluetoothAdapter();
		if (!isScan) {
			isScanning = false;
			adapter.stopLeScan(this);
			return;
		}
		isScanning = adapter.startLeScan(this);
		if (isScanning && viseBluetooth.getScanTimeout() > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setScan(false).scan();
					scanTimeout();
				}
			}, viseBluetooth.getScanTimeout());
		}
	}
}
