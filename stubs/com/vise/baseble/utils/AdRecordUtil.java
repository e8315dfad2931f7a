// Stand-in for the BLE library that Bluetooth.java is written against: not served by any registry; hands on to android.bluetooth.
package com.vise.baseble.utils;

import com.vise.baseble.model.adrecord.AdRecord;

public class AdRecordUtil {

	/**
	 * For a 16-bit-UUID Service Data record (AD type 0x16) that UUID, little-endian: data 0D 18
	 * gives 0x180D. -1 for any other record.
	 */
	public static int getServiceDataUuid(AdRecord adRecord) {
		byte[] data = adRecord.getData();
		if (adRecord.getType() != 0x16 || data.length < 2) {
			return -1;
		}
		return (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
	}
}
