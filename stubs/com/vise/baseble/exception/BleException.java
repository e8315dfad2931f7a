// Stand-in for the BLE library that Bluetooth.java is written against: not served by any registry; hands on to android.bluetooth.
package com.vise.baseble.exception;

/**
 * Says which BLE operation failed.
 */
public class BleException extends Exception {

	public BleException(String message) {
		super(message);
	}
}
