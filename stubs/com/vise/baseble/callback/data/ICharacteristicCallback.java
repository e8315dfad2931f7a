// Stand-in for the BLE library that Bluetooth.java is written against: not served by any registry; hands on to android.bluetooth.
package com.vise.baseble.callback.data;

import android.bluetooth.BluetoothGattCharacteristic;

import com.vise.baseble.exception.BleException;

public interface ICharacteristicCallback {

	void onSuccess(BluetoothGattCharacteristic characteristic);

	void onFailure(BleException exception);
}
