// Stand-in for the BLE library that Bluetooth.java is written against: not served by any registry; hands on to android.bluetooth.
package com.vise.baseble.callback;

import android.bluetooth.BluetoothGatt;

import com.vise.baseble.exception.BleException;

public interface IConnectCallback {

	void onConnectSuccess(BluetoothGatt gatt, int status);

	void onConnectFailure(BleException exception);

	void onDisconnect();
}
