/*
 * Drives the TencentLocation feature's getCurrentPosition through Robolectric's LocationManager
 * shadow. Each test has fine location granted, switches the GPS provider on or off and feeds
 * simulated fixes, then reads the callback status and the JSON state and data. The tests check the
 * WGS-84 answer, the GCJ-02 shift, and the -1 and -2 error states. They also check that one
 * request yields one callback even when more fixes or provider changes follow.
 */
package com.ralvalix.tencentlocation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ralvalix.FeatureTestBase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TencentLocationTest extends FeatureTestBase {
	private LocationManager lm;
	/**
	 * Fake elapsed-realtime clock for simulated fixes; it starts at 0 in each test and grows by
	 * one second per fix.
	 */
	private long nanos;

	@Before
	public void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	private void gps(boolean on) {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		idle();
	}

	private void fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(52.5);
		l.setAccuracy(8f);
		l.setSpeed(1.5f);
		// A second apart: the shadow drops fixes closer than the request's interval.
		l.setElapsedRealtimeNanos(nanos += 1_000_000_000L);
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	@Test
	public void wgs84AnswersTheFixOnceAndStopsUpdates() throws Exception {
		gps(true);
		call("TencentLocation", "getCurrentPosition", "l1", "wgs84");
		fix(39.9087, 116.3975);
		assertEquals(200, lastCallback().status);
		assertEquals(0, last().getInt("state"));
		JSONObject d = last().getJSONObject("data");
		assertEquals("39.9087 116.3975 52.5 8.0 1.5", d.getDouble("latitude") + " " + d.getDouble("longitude") + " "
				+ d.getDouble("altitude") + " " + d.getDouble("accuracy") + " " + d.getDouble("speed"));
		// A second fix after the answer must add no callback, so the request answers once and
		// stops listening.
		fix(31.2304, 121.4737);
		assertEquals(1, main.callbacks.size());
	}

	@Test
	public void gcj02ShiftsAPointInChina() throws Exception {
		gps(true);
		call("TencentLocation", "getCurrentPosition", "l2", "gcj02");
		fix(39.9087, 116.3975);
		JSONObject d = last().getJSONObject("data");
		// For a point in Beijing the shift is about +0.0014 in latitude (39.9087 to 39.91010) and
		// about +0.0062 in longitude (116.3975 to 116.40374), each checked to 1e-5.
		assertEquals(39.91010, d.getDouble("latitude"), 1e-5);
		assertEquals(116.40374, d.getDouble("longitude"), 1e-5);
	}

	@Test
	public void providerOffAnswersMinusOneAndTurnedOffWhileWaitingMinusTwo() throws Exception {
		gps(false);
		call("TencentLocation", "getCurrentPosition", "e1", "wgs84");
		// With GPS off when the request is made, the answer comes at once as status 404 and state
		// -1, without any fix.
		assertEquals("e1 404 -1", lastCallback().id + " " + lastCallback().status + " " + last().getInt("state"));
		gps(true);
		call("TencentLocation", "getCurrentPosition", "e2", "wgs84");
		gps(false);
		// Switching GPS off while e2 waits answers that request with state -2 instead of leaving
		// it pending.
		assertEquals("e2 404 -2", lastCallback().id + " " + lastCallback().status + " " + last().getInt("state"));
		// One callback per request: e1 and e2, with nothing more after the provider change.
		assertEquals(2, main.callbacks.size());
	}
}
