/*
 * Runs the Bluetooth feature against Robolectric's adapter, device and GATT shadows and the
 * ViseBluetooth singleton. A test opens the adapter, starts discovery and feeds advertisements to
 * the registered LE scan callback. It then connects by having the shadow GATT report a connection
 * that offers a heart-rate service. Answers are read from main.callbacks by id. Failures come with
 * status JSUtil.ERROR and a state: 10000 until the adapter is fully on, 10001 without a
 * connection, and 10002 for an address other than the connected one.
 */
package com.ralvalix.bluetooth;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.ralvalix.FeatureTestBase;
import com.vise.baseble.ViseBluetooth;

import io.dcloud.common.DHInterface.HostWebview;
import io.dcloud.common.util.JSUtil;

import java.time.Duration;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BluetoothTest extends FeatureTestBase {
	/**
	 * HRM is the sensor the tests connect to. OTHER is only advertised or named in calls.
	 */
	static final String HRM = "AA:BB:CC:DD:EE:01", OTHER = "AA:BB:CC:DD:EE:02";
	/** Service Data for 16-bit UUID 0x180D (03 16 0D 18), then Complete Local Name "HRM". */
	static final byte[] HR_RECORD = {3, 0x16, 0x0D, 0x18, 4, 0x09, 'H', 'R', 'M', 0};

	@Before
	@After
	public void clearLibrary() {
		ViseBluetooth.getInstance().clear();
	}

	static UUID uuid(String id) {
		// Expands a 16-bit id into the Bluetooth base UUID: 2A37 becomes
		// 00002A37-0000-1000-8000-00805f9b34fb.
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
	}

	private BluetoothAdapter open() throws Exception {
		call("Bluetooth", "openBluetooth", "open");
		// Returns the adapter the library holds once openBluetooth has run.
		return ViseBluetooth.getInstance().getBluetoothAdapter();
	}

	/** Starts a discovery and lets a device with the given address and name advertise the 180D record. */
	private BluetoothDevice scan(JSONArray services, int interval, String address, String name) throws Exception {
		// Interval 0 reports each device at once. A positive interval, in seconds, batches devices
		// (2 gives 2000 ms in the interval test).
		call("Bluetooth", "startBluetoothDevicesDiscovery", "scan", services, false, interval);
		return advertise(address, name);
	}

	private BluetoothDevice advertise(String address, String name) {
		BluetoothAdapter adapter = ViseBluetooth.getInstance().getBluetoothAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// Delivers one advertisement, RSSI -60 with HR_RECORD, straight to the single scan
		// callback currently registered on the adapter shadow.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, HR_RECORD);
		idle();
		return device;
	}

	/** Asks for a connection and returns the GATT it opened, not yet connected. */
	private BluetoothGatt connecting(BluetoothDevice device) throws Exception {
		call("Bluetooth", "createBLEConnection", "connect", device.getAddress(), false);
		// The first GATT opened on the device. No connection has been reported yet, so the caller
		// decides between success and failure.
		return shadowOf(device).getBluetoothGatts().get(0);
	}

	/** The heart-rate service: measurement (read, notify, value 06 48) and control point (write, indicate). */
	private BluetoothGatt connected(BluetoothDevice device) throws Exception {
		BluetoothGattService service = new BluetoothGattService(uuid("180D"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// The measurement can be read and notified; the second characteristic can be written and
		// indicated. Permissions are 0 for both.
		BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(uuid("2A37"), PROPERTY_READ | PROPERTY_NOTIFY, 0);
		measurement.setValue(new byte[]{6, 72});
		service.addCharacteristic(measurement);
		service.addCharacteristic(new BluetoothGattCharacteristic(uuid("2A39"), PROPERTY_WRITE | PROPERTY_INDICATE, 0));
		BluetoothGatt gatt = connecting(device);
		shadowOf(gatt).addDiscoverableService(service);
		// The service is made discoverable before the connection is reported, so service discovery
		// after connecting finds it.
		shadowOf(gatt).notifyConnection(device.getAddress());
		idle();
		return gatt;
	}

	/** The last callback the given id received. */
	private HostWebview.Callback to(String id) {
		// Searches from the newest callback, so the latest answer for an id wins. An id with no
		// callback fails the test.
		for (int i = main.callbacks.size() - 1; i >= 0; i--) {
			if (main.callbacks.get(i).id.equals(id)) {
				return main.callbacks.get(i);
			}
		}
		throw new AssertionError("no callback for " + id);
	}

	private JSONObject payload(String id) {
		return (JSONObject) to(id).payload;
	}

	private static TreeSet<String> flags(JSONObject properties) {
		// A sorted set, so the expected strings do not depend on the order of keys in the JSON.
		TreeSet<String> set = new TreeSet<String>();
		for (String key : new String[]{"read", "write", "notify", "indicate"}) {
			if (properties.optBoolean(key)) {
				set.add(key);
			}
		}
		return set;
	}

	private void assertErrorState(int state) throws Exception {
		assertEquals(JSUtil.ERROR, lastCallback().status);
		assertEquals(state, last().getInt("state"));
	}

	@Test
	public void heartRateSensorIsFoundConnectedReadWrittenNotifiedAndClosed() throws Exception {
		BluetoothAdapter adapter = open();
		call("Bluetooth", "getBluetoothState", "state");
		// Once opened and on, the adapter reports available.
		assertTrue(last().getBoolean("available"));
		call("Bluetooth", "onBluetoothDeviceFound", "found");
		call("Bluetooth", "onBLEConnectionStateChange", "link");
		BluetoothDevice device = scan(new JSONArray(), 0, HRM, "HRM");
		// name and localName are both HRM here, because the device name and the record's local
		// name agree. services holds the record's 180D.
		JSONObject found = payload("found").getJSONArray("devices").getJSONObject(0);
		assertEquals("HRM HRM " + HRM + " [\"180D\"]", found.getString("name") + " " + found.getString("localName")
				+ " " + found.getString("deviceId") + " " + found.getJSONArray("services"));
		call("Bluetooth", "getBluetoothDevices", "devices");
		assertEquals(HRM, last().getJSONArray("devices").getJSONObject(0).getString("deviceId"));
		call("Bluetooth", "stopBluetoothDevicesDiscovery", "stop");
		// Stopping discovery leaves no scan callback registered.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		BluetoothGatt gatt = connected(device);
		assertEquals(JSUtil.OK, to("connect").status);
		assertEquals(HRM, payload("connect").getString("deviceId"));
		// The lower-case filter 180d still matches the connected device's service.
		call("Bluetooth", "getConnectedBluetoothDevices", "connected", new JSONArray().put("180d"));
		assertEquals(HRM, last().getJSONArray("devices").getJSONObject(0).getString("deviceId"));
		call("Bluetooth", "getBLEDeviceServices", "services", HRM);
		JSONObject service = last().getJSONArray("services").getJSONObject(0);
		// Service UUIDs come back in full, upper-case form.
		assertEquals("0000180D-0000-1000-8000-00805F9B34FB true", service.getString("uuid") + " " + service.getBoolean("isPrimary"));
		call("Bluetooth", "getBLEDeviceCharacteristics", "characteristics", HRM, "180D");
		JSONArray characteristics = last().getJSONArray("characteristics");
		assertEquals("00002A37-0000-1000-8000-00805F9B34FB", characteristics.getJSONObject(0).getString("uuid"));
		assertEquals("[notify, read]", flags(characteristics.getJSONObject(0).getJSONObject("properties")).toString());
		assertEquals("[indicate, write]", flags(characteristics.getJSONObject(1).getJSONObject("properties")).toString());

		call("Bluetooth", "readBLECharacteristicValue", "read", HRM, "180D", "2A37");
		// The value is the encoded text of the measurement's bytes set in connected(), ending in a
		// newline.
		assertEquals("Bkg=\n", payload("read").getJSONObject("characteristic").getString("value"));
		call("Bluetooth", "writeBLECharacteristicValue", "write", HRM, "180D", "2A39", "AQI=");
		assertEquals(JSUtil.OK, to("write").status);
		// The written text reaches the GATT as bytes 1, 2.
		assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());
		BluetoothGattCharacteristic measurement = gatt.getService(uuid("180D")).getCharacteristic(uuid("2A37"));
		// Lets the shadow accept enabling notification on the measurement, so the notify call that
		// follows can succeed.
		shadowOf(gatt).allowCharacteristicNotification(measurement);
		call("Bluetooth", "onBLECharacteristicValueChange", "values");
		call("Bluetooth", "notifyBLECharacteristicValueChange", "notify", HRM, "180D", "2A37", true);
		assertEquals(JSUtil.OK, to("notify").status);
		measurement.setValue(new byte[]{6, 80});
		// The new value is pushed through the GATT callback the library registered. It reaches the
		// values subscription in the same encoded form as a read.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, measurement.getValue());
		idle();
		assertEquals("BlA=\n", payload("values").getString("value"));

		call("Bluetooth", "closeBLEConnection", "close", HRM);
		// Closing the connection reports disconnect, with connected false, on the state listener.
		assertEquals("disconnect", payload("link").getString("message"));
		assertFalse(payload("link").getBoolean("connected"));
		call("Bluetooth", "getBluetoothStateChange", "change");
		shadowOf(adapter).setEnabled(false);
		// The adapter is disabled and the state-change broadcast is sent by hand. The change
		// subscription then reports the adapter unavailable.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle();
		assertFalse(payload("change").getBoolean("available"));
		call("Bluetooth", "closeBluetooth", "off");
		assertEquals(JSUtil.OK, lastCallback().status);
		// After closeBluetooth the library holds no GATT.
		assertNull(ViseBluetooth.getInstance().getBluetoothGatt());
	}

	@Test
	public void callsAnswer10000UntilTheAdapterIsOpenedAndFullyOn() throws Exception {
		call("Bluetooth", "startBluetoothDevicesDiscovery", "scan", new JSONArray(), false, 0);
		assertErrorState(10000);
		BluetoothAdapter adapter = open();
		// An adapter that is opened but still turning on gets 10000, the same as one never opened,
		// and reports unavailable.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_TURNING_ON);
		call("Bluetooth", "createBLEConnection", "connect", HRM, false);
		assertErrorState(10000);
		call("Bluetooth", "getBluetoothState", "state");
		assertFalse(last().getBoolean("available"));
	}

	@Test
	public void gattCallsAnswer10001WithoutAConnectionAnd10002ForAnotherDevice() throws Exception {
		open();
		call("Bluetooth", "getBLEDeviceServices", "services", HRM);
		assertErrorState(10001);
		// Subscribing to value changes also needs a connection.
		call("Bluetooth", "onBLECharacteristicValueChange", "values");
		assertErrorState(10001);
		connected(scan(new JSONArray(), 0, HRM, "HRM"));
		call("Bluetooth", "getBLEDeviceCharacteristics", "characteristics", OTHER, "180D");
		assertErrorState(10002);
		call("Bluetooth", "writeBLECharacteristicValue", "write", OTHER, "180D", "2A39", "AQI=");
		assertErrorState(10002);
		call("Bluetooth", "closeBLEConnection", "close", OTHER);
		assertErrorState(10002);
	}

	@Test
	public void servicesFilterDropsOtherDevicesAndAnIntervalBatchesTheNamedNewOnes() throws Exception {
		open();
		call("Bluetooth", "onBluetoothDeviceFound", "found");
		// A FEE7 filter excludes the 180D advertiser, so no device is kept.
		scan(new JSONArray().put("FEE7"), 0, HRM, "HRM");
		call("Bluetooth", "getBluetoothDevices", "devices");
		assertEquals(0, last().getJSONArray("devices").length());
		call("Bluetooth", "stopBluetoothDevicesDiscovery", "stop");

		int before = main.callbacks.size();
		// Interval 2 with a 180D filter. Adverts gather for 2000 ms: the repeated HRM advert and
		// the nameless third address add nothing, so the batch holds HRM and then OTHER.
		scan(new JSONArray().put("180D"), 2, HRM, "HRM");
		advertise(HRM, "HRM");
		advertise(OTHER, "HRM 2");
		advertise("AA:BB:CC:DD:EE:03", null);
		// At 1999 ms only the scan answer has arrived. One more millisecond delivers a single
		// found batch, making two new callbacks since before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
		assertEquals("scan", lastCallback().id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(before + 2, main.callbacks.size());
		JSONArray batch = payload("found").getJSONArray("devices");
		assertEquals(2, batch.length());
		assertEquals(OTHER, batch.getJSONObject(1).getString("deviceId"));
	}

	@Test
	public void failedConnectionTellsTheStateListenerThenTheCallerThenTimesOut() throws Exception {
		open();
		call("Bluetooth", "onBLEConnectionStateChange", "link");
		BluetoothGatt gatt = connecting(scan(new JSONArray(), 0, HRM, "HRM"));
		// Status 133 with DISCONNECTED sends failure to the state listener first (second to last)
		// and then an error to connect. After 15 s of looper time, the newest connect answer is
		// timeout.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		HostWebview.Callback link = main.callbacks.get(main.callbacks.size() - 2);
		assertEquals("link failure " + HRM + " false", link.id + " " + ((JSONObject) link.payload).getString("message") + " "
				+ ((JSONObject) link.payload).getString("deviceId") + " " + ((JSONObject) link.payload).getBoolean("connected"));
		assertEquals(JSUtil.ERROR, to("connect").status);
		assertEquals("failure", payload("connect").getString("message"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("timeout", payload("connect").getString("message"));
	}

	@Test
	public void stopWithoutAScanSucceedsAndARepeatedAdvertisementIsOneDevice() throws Exception {
		open();
		// Stopping discovery when none is running still answers OK.
		call("Bluetooth", "stopBluetoothDevicesDiscovery", "stop");
		assertEquals(JSUtil.OK, lastCallback().status);
		call("Bluetooth", "onBluetoothDeviceFound", "found");
		// With the third argument true and the same address advertised twice, the device list
		// still holds one device.
		call("Bluetooth", "startBluetoothDevicesDiscovery", "scan", new JSONArray(), true, 0);
		advertise(HRM, "HRM");
		advertise(HRM, "HRM");
		assertEquals("found", main.callbacks.get(main.callbacks.size() - 2).id);
		call("Bluetooth", "getBluetoothDevices", "devices");
		assertEquals(1, last().getJSONArray("devices").length());
	}

	@Test
	public void connectingAnIdNoScanFoundFailsAndTimesOutWithThatId() throws Exception {
		open();
		call("Bluetooth", "onBLEConnectionStateChange", "link");
		// OTHER was never found by a scan. The state listener still reports that id, the caller
		// gets an error, and 15 s later a timeout carries the same deviceId.
		call("Bluetooth", "createBLEConnection", "connect", OTHER, false);
		assertEquals(OTHER, payload("link").getString("deviceId"));
		assertEquals(JSUtil.ERROR, to("connect").status);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("timeout " + OTHER, payload("connect").getString("message") + " " + payload("connect").getString("deviceId"));
	}
}
