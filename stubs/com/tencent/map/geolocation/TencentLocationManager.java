// Stand-in for the location SDK that TencentLocation.java is written against: its only release is native code that locates through its maker's servers; hands on to LocationManager.
package com.tencent.map.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the GPS provider for fixes and reports them in the coordinate type set, WGS-84 unless
 * changed.
 */
public class TencentLocationManager {

	public static final int COORDINATE_TYPE_WGS84 = 0;
	public static final int COORDINATE_TYPE_GCJ02 = 1;

	/** Returned by requestLocationUpdates, and reported when the provider goes off while waiting. */
	static final int ERROR_NO_PERMISSION = 1;
	static final int ERROR_PROVIDER_OFF = 2;

	// Krasovsky 1940 ellipsoid, as used by the public WGS-84 to GCJ-02 transform.
	static final double A = 6378245.0;
	static final double EE = 0.00669342162296594323;

	private static TencentLocationManager instance;

	private final Context context;
	private final LocationManager lm;
	private int coordinateType = COORDINATE_TYPE_WGS84;
	private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<TencentLocationListener, LocationListener>();

	private TencentLocationManager(Context context) {
		this.context = context;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** One manager per application context; a new context (as in a new test) gets a new one. */
	public static synchronized TencentLocationManager getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new TencentLocationManager(app);
		}
		return instance;
	}

	public void setCoordinateType(int type) {
		coordinateType = type;
	}

	/** Returns 0, or an error when the location permission is missing or the GPS provider is off. */
	public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
		if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
			return ERROR_NO_PERMISSION;
		}
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return ERROR_PROVIDER_OFF;
		}
		// A listener registered again replaces its earlier registration.
		removeUpdates(listener);
		LocationListener l = new LocationListener() {
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(new Fix(location, coordinateType), 0, "OK");
			}

			public void onProviderDisabled(String provider) {
				listener.onLocationChanged(null, ERROR_PROVIDER_OFF, "gps provider disabled");
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		listeners.put(listener, l);
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, l, Looper.getMainLooper());
		return 0;
	}

	/** Stops that listener's updates, or every listener's when null. */
	public void removeUpdates(TencentLocationListener listener) {
		if (listener == null) {
			for (LocationListener l : listeners.values()) {
				lm.removeUpdates(l);
			}
			listeners.clear();
			return;
		}
		LocationListener l = listeners.remove(listener);
		if (l != null) {
			lm.removeUpdates(l);
		}
	}

	static boolean outOfChina(double lat, double lon) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	/** The public WGS-84 to GCJ-02 transform; points outside China come back unchanged. */
	static double[] wgs84ToGcj02(double lat, double lon) {
		if (outOfChina(lat, lon)) {
			return new double[] {lat, lon};
		}
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] {lat + dLat, lon + dLon};
	}

	static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}

	/** A provider fix, with latitude and longitude in the coordinate type asked for. */
	private static class Fix implements TencentLocation {

		private final Location location;
		private final double lat;
		private final double lon;

		Fix(Location location, int coordinateType) {
			this.location = location;
			double[] p = coordinateType == COORDINATE_TYPE_GCJ02
					? wgs84ToGcj02(location.getLatitude(), location.getLongitude())
					: new double[] {location.getLatitude(), location.getLongitude()};
			lat = p[0];
			lon = p[1];
		}

		public double getLatitude() {
			return lat;
		}

		public double getLongitude() {
			return lon;
		}

		public double getAltitude() {
			return location.getAltitude();
		}

		public float getAccuracy() {
			return location.getAccuracy();
		}

		public float getSpeed() {
			return location.getSpeed();
		}
	}
}
