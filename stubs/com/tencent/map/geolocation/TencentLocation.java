// Stand-in for the location SDK that TencentLocation.java is written against: its only release is native code that locates through its maker's servers; hands on to LocationManager.
package com.tencent.map.geolocation;

public interface TencentLocation {

	double getLatitude();

	double getLongitude();

	double getAltitude();

	float getAccuracy();

	float getSpeed();
}
