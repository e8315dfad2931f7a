// Stand-in for the location SDK that TencentLocation.java is written against: its only release is native code that locates through its maker's servers; hands on to LocationManager.
package com.tencent.map.geolocation;

public interface TencentLocationListener {

	/** error is 0 for a fix; otherwise location is null. */
	void onLocationChanged(TencentLocation location, int error, String reason);

	void onStatusUpdate(String name, int status, String desc);
}
