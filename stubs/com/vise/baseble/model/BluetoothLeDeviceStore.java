// Stand-in for the BLE library that Bluetooth.java is written against: not served by any registry; hands on to android.bluetooth.
package com.vise.baseble.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Scanned devices keyed by address; a later result for the same address replaces the earlier.
 */
public class BluetoothLeDeviceStore {

	private final Map<String, BluetoothLeDevice> deviceMap = new HashMap<String, BluetoothLeDevice>();

	public void addDevice(BluetoothLeDevice bluetoothLeDevice) {
		deviceMap.put(bluetoothLeDevice.getAddress(), bluetoothLeDevice);
	}

	public Map<String, BluetoothLeDevice> getDeviceMap() {
		return deviceMap;
	}
}
