// Stand-in for the BLE library that Bluetooth.java is written against: not served by any registry; hands on to android.bluetooth.
package com.vise.baseble.model.adrecord;

/**
 * One advertising data structure of a scan record: its AD type and the bytes after it.
 */
public class AdRecord {

	private final int type;
	private final byte[] data;

	public AdRecord(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}
}
