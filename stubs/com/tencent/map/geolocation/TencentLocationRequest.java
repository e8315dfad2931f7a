// Stand-in for the location SDK that TencentLocation.java is written against: its only release is native code that locates through its maker's servers; hands on to LocationManager.
package com.tencent.map.geolocation;

public class TencentLocationRequest {

	public static final int REQUEST_LEVEL_GEO = 0;

	int level;
	long interval;

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	public TencentLocationRequest setRequestLevel(int level) {
		this.level = level;
		return this;
	}

	/** Milliseconds between fixes. */
	public TencentLocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}
}
