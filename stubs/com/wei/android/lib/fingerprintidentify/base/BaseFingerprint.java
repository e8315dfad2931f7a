// Stand-in for the fingerprint library that TouchID.java is written against: not served by any registry; hands on to FingerprintManager.
package com.wei.android.lib.fingerprintidentify.base;

public class BaseFingerprint {

	public interface FingerprintIdentifyListener {

		void onSucceed();

		void onNotMatch(int availableTimes);

		void onFailed(boolean isDeviceLocked);
	}
}
