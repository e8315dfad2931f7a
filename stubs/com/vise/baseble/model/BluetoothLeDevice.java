// Stand-in for the BLE library that Bluetooth.java is written against: not served by any registry; hands on to android.bluetooth.
package com.vise.baseble.model;

import android.bluetooth.BluetoothDevice;

import com.vise.baseble.model.adrecord.AdRecordStore;

/**
 * One scan result: the device, its RSSI, the raw scan record and when it was seen.
 */
public class BluetoothLeDevice {

	private final BluetoothDevice device;
	private final int rssi;
	private final byte[] scanRecord;
	private final long timestamp;
	private final AdRecordStore adRecordStore;

	public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
		this.device = device;
		this.rssi = rssi;
		this.scanRecord = scanRecord;
		this.timestamp = timestamp;
		this.adRecordStore = new AdRecordStore(scanRecord);
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getName() {
		return device.getName();
	}

	public String getAddress() {
		return device.getAddress();
	}

	public int getRssi() {
		return rssi;
	}

	public byte[] getScanRecord() {
		return scanRecord;
	}

	public AdRecordStore getAdRecordStore() {
		return adRecordStore;
	}
}
