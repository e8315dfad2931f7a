// Stand-in for the BLE library that Bluetooth.java is written against: not served by any registry; hands on to android.bluetooth.
package com.vise.baseble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.vise.baseble.callback.IConnectCallback;
import com.vise.baseble.callback.data.ICharacteristicCallback;
import com.vise.baseble.callback.scan.PeriodScanCallback;
import com.vise.baseble.exception.BleException;
import com.vise.baseble.model.BluetoothLeDevice;

import java.util.HashMap;
import java.util.Map;

/**
 * One per process: holds the adapter, the scan in progress and the GATT of the last successful
 * connection.
 */
public class ViseBluetooth {

	private static final ViseBluetooth instance = new ViseBluetooth();

	private Context context;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	private PeriodScanCallback periodScanCallback;
	private int scanTimeout = -1;

	// Per-operation callbacks, found again by the characteristic the GATT reports back.
	private final Map<BluetoothGattCharacteristic, ICharacteristicCallback> readCallbacks = new HashMap<BluetoothGattCharacteristic, ICharacteristicCallback>();
	private final Map<BluetoothGattCharacteristic, ICharacteristicCallback> writeCallbacks = new HashMap<BluetoothGattCharacteristic, ICharacteristicCallback>();
	private final Map<BluetoothGattCharacteristic, ICharacteristicCallback> notifyCallbacks = new HashMap<BluetoothGattCharacteristic, ICharacteristicCallback>();

	public static ViseBluetooth getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return bluetoothAdapter;
	}

	public BluetoothGatt getBluetoothGatt() {
		return bluetoothGatt;
	}

	/**
	 * -1 scans until stopped; a positive value (ms) ends the scan and calls scanTimeout().
	 */
	public ViseBluetooth setScanTimeout(int scanTimeout) {
		this.scanTimeout = scanTimeout;
		return this;
	}

	public int getScanTimeout() {
		return scanTimeout;
	}

	public void startScan(PeriodScanCallback periodScanCallback) {
		this.periodScanCallback = periodScanCallback;
		periodScanCallback.setViseBluetooth(this).setScan(true).scan();
	}

	/**
	 * Once connected the services are discovered, and only then is the connection a success. A
	 * failed attempt closes its GATT and keeps the one of the last success.
	 */
	public void connect(BluetoothLeDevice bluetoothLeDevice, boolean autoConnect, final IConnectCallback connectCallback) {
		if (bluetoothLeDevice == null) {
			connectCallback.onConnectFailure(new BleException("connect: no device"));
			return;
		}
		bluetoothLeDevice.getDevice().connectGatt(context, autoConnect, new BluetoothGattCallback() {

			boolean connected = false;

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					if (!gatt.discoverServices()) {
						fail(gatt, "connect: service discovery did not start");
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					if (connected) {
						connectCallback.onDisconnect();
					} else {
						fail(gatt, "connect: connection failed, status " + status);
					}
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					fail(gatt, "connect: service discovery failed, status " + status);
					return;
				}
				connected = true;
				bluetoothGatt = gatt;
				connectCallback.onConnectSuccess(gatt, status);
			}

			// The API-33 overloads of read and changed land here too: the platform sets the
			// characteristic's value first and their defaults call these.
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				answer(readCallbacks.remove(characteristic), characteristic, status, "read");
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				answer(writeCallbacks.remove(characteristic), characteristic, status, "write");
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				ICharacteristicCallback callback = notifyCallbacks.get(characteristic);
				if (callback != null) {
					callback.onSuccess(characteristic);
				}
			}

			private void fail(BluetoothGatt gatt, String message) {
				gatt.close();
				connectCallback.onConnectFailure(new BleException(message));
			}
		});
	}

	private void answer(ICharacteristicCallback callback, BluetoothGattCharacteristic characteristic, int status, String what) {
		if (callback == null) {
			return;
		}
		if (status == BluetoothGatt.GATT_SUCCESS) {
			callback.onSuccess(characteristic);
		} else {
			callback.onFailure(new BleException(what + " characteristic " + characteristic.getUuid() + " failed, status " + status));
		}
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic, ICharacteristicCallback callback) {
		readCallbacks.put(characteristic, callback);
		if (!bluetoothGatt.readCharacteristic(characteristic)) {
			readCallbacks.remove(characteristic);
			callback.onFailure(new BleException("read characteristic " + characteristic.getUuid() + " could not start"));
		}
	}

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data, ICharacteristicCallback callback) {
		writeCallbacks.put(characteristic, callback);
		characteristic.setValue(data);
		if (!bluetoothGatt.writeCharacteristic(characteristic)) {
			writeCallbacks.remove(characteristic);
			callback.onFailure(new BleException("write characteristic " + characteristic.getUuid() + " could not start"));
		}
	}

	/**
	 * Turns notification on in the GATT; every changed value then answers onSuccess. The caller
	 * writes the descriptors itself, so isIndication changes nothing here.
	 */
	public void enableCharacteristicNotification(BluetoothGattCharacteristic characteristic, ICharacteristicCallback callback, boolean isIndication) {
		if (bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
			notifyCallbacks.put(characteristic, callback);
		} else {
			callback.onFailure(new BleException("enable notification on " + characteristic.getUuid() + " failed"));
		}
	}

	/**
	 * Stops the scan, then closes and forgets the GATT.
	 */
	public void clear() {
		if (periodScanCallback != null) {
			periodScanCallback.setScan(false).removeHandlerMsg().scan();
		}
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
	}
}
