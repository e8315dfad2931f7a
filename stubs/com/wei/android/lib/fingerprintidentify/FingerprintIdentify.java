// Stand-in for the fingerprint library that TouchID.java is written against: not served by any registry; hands on to FingerprintManager.
package com.wei.android.lib.fingerprintidentify;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.wei.android.lib.fingerprintidentify.base.BaseFingerprint;

public class FingerprintIdentify {

	private FingerprintManager mManager;
	private CancellationSignal mCancel;

	public FingerprintIdentify(Context context) {
		mManager = context.getSystemService(FingerprintManager.class);
	}

	/** False also when the device serves no fingerprint manager at all. */
	public boolean isHardwareEnable() {
		return mManager != null && mManager.isHardwareDetected();
	}

	public boolean isRegisteredFingerprint() {
		return mManager.hasEnrolledFingerprints();
	}

	public boolean isFingerprintEnable() {
		return isHardwareEnable() && isRegisteredFingerprint();
	}

	/**
	 * Each mismatch answers onNotMatch with the tries left; the last allowed one, or an error,
	 * cancels and answers onFailed. Errors after a cancel (ours or cancelIdentify) are ignored,
	 * so onFailed comes at most once.
	 */
	public void startIdentify(int maxTimes, BaseFingerprint.FingerprintIdentifyListener listener) {
		CancellationSignal cancel = new CancellationSignal();
		mCancel = cancel;
		mManager.authenticate(null, cancel, 0, new FingerprintManager.AuthenticationCallback() {

			int times = 0;

			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				listener.onSucceed();
			}

			@Override
			public void onAuthenticationFailed() {
				times++;
				if (times < maxTimes) {
					listener.onNotMatch(maxTimes - times);
					return;
				}
				cancel.cancel();
				listener.onFailed(false);
			}

			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				if (cancel.isCanceled()) {
					return;
				}
				cancel.cancel();
				listener.onFailed(errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
						|| errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT);
			}
		}, null);
	}

	public void cancelIdentify() {
		mCancel.cancel();
	}
}
