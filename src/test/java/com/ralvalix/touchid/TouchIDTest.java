/*
 * Tests the TouchID feature against Robolectric's fingerprint manager shadow. The test call is
 * expected to report state -1 with no hardware, -3 with no fingerprint enrolled, and 0 when one is
 * enrolled. Login shows a dialog whose tip text counts down mismatches. Its callback state is 0 on
 * a match, -2 after the third mismatch, -1 when the back key is released, and -11 when the sensor
 * is not ready.
 */
package com.ralvalix.touchid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.hardware.fingerprint.FingerprintManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.ralvalix.FeatureTestBase;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

public class TouchIDTest extends FeatureTestBase {

	private ShadowFingerprintManager sensor() {
		// Shadow of the activity's FingerprintManager, used both to set hardware and enrolment and
		// to fire match or mismatch results.
		return Shadow.extract(activity.getSystemService(FingerprintManager.class));
	}

	/** Makes the sensor ready, starts login and returns its dialog, checking the first tip. */
	private Dialog login() throws Exception {
		sensor().setIsHardwareDetected(true);
		sensor().setDefaultFingerprints(1);
		call("TouchID", "login", "l");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("验证指纹", tip(dialog));
		return dialog;
	}

	private static String tip(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString();
	}

	private int state() throws Exception {
		return last().getInt("state");
	}

	@Test
	public void testTellsNoHardwareFromNoFingerFromReady() throws Exception {
		call("TouchID", "test", "t1");
		assertEquals(-1, state());
		// Each failing test state comes back with status 404; only the ready case gives 200.
		assertEquals(404, lastCallback().status);
		sensor().setIsHardwareDetected(true);
		call("TouchID", "test", "t2");
		assertEquals(-3, state());
		sensor().setDefaultFingerprints(1);
		call("TouchID", "test", "t3");
		assertEquals(0, state());
		assertEquals(200, lastCallback().status);
		assertEquals("指纹可用", last().getString("message"));
	}

	@Test
	public void loginAnswersZeroOnAMatchAndClosesTheDialog() throws Exception {
		Dialog dialog = login();
		sensor().authenticationSucceeds();
		idle();
		assertEquals("l", lastCallback().id);
		assertEquals(0, state());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void loginCountsDownMismatchesAndFailsOnTheThird() throws Exception {
		Dialog dialog = login();
		sensor().authenticationFails();
		// Three tries in all: the first mismatch leaves 2 and the second leaves 1, and the tip
		// updates without any callback yet.
		assertEquals("错误，剩余2次", tip(dialog));
		sensor().authenticationFails();
		assertEquals("错误，剩余1次", tip(dialog));
		assertTrue(main.callbacks.isEmpty());
		// The third mismatch ends the login. Its answer is checked only after idle(), unlike the
		// tip text above.
		sensor().authenticationFails();
		idle();
		assertEquals(-2, state());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void loginIsCancelledByBackReleaseAndRefusedWhenUnusable() throws Exception {
		// With no hardware set up, login answers -11 and never shows a dialog.
		call("TouchID", "login", "l0");
		assertEquals(-11, state());
		assertNull(ShadowDialog.getLatestDialog());
		Dialog dialog = login();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Pressing back down alone does not cancel; only the key release does.
		assertTrue(dialog.isShowing());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(-1, state());
		// Two callbacks: the refused l0 and the cancelled login.
		assertEquals(2, main.callbacks.size());
		assertFalse(dialog.isShowing());
	}
}
