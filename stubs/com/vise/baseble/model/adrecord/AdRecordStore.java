// Stand-in for the BLE library that Bluetooth.java is written against: not served by any registry; hands on to android.bluetooth.
package com.vise.baseble.model.adrecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The AdRecords of a scan record, in order.
 */
public class AdRecordStore {

	private final List<AdRecord> records = new ArrayList<AdRecord>();

	/**
	 * Each structure is a length byte, then that many bytes: the AD type and its data. A zero
	 * length (the padding after the last one) or a structure running past the end stops the
	 * parse. "03 16 0D 18" gives one record of type 0x16 with data 0D 18.
	 */
	public AdRecordStore(byte[] scanRecord) {
		int i = 0;
		while (i < scanRecord.length) {
			int length = scanRecord[i] & 0xFF;
			if (length == 0 || i + 1 + length > scanRecord.length) {
				break;
			}
			records.add(new AdRecord(scanRecord[i + 1] & 0xFF, Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length)));
			i += 1 + length;
		}
	}

	public Collection<AdRecord> getRecordsAsCollection() {
		return records;
	}

	/**
	 * The Complete Local Name (AD type 0x09) as UTF-8 text, or null when absent.
	 */
	public String getLocalNameComplete() {
		for (AdRecord record : records) {
			if (record.getType() == 0x09) {
				return new String(record.getData(), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
}
