/*
 * Exercises the background audio feature through its bridge calls, Robolectric's ShadowMediaPlayer
 * and the music notification. Tests begin with start(), then move the main-looper clock with
 * advance(), press notification actions as broadcasts, and read events back from main.callbacks by
 * subscription id; each subscription's id is its own event name. Control calls answer with a
 * state: 0 when accepted, and codes such as 10003 or 10004 when refused.
 */
package com.ralvalix.backgroundaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ralvalix.FeatureTestBase;

import io.dcloud.common.DHInterface.HostWebview;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class BackgroundAudioTest extends FeatureTestBase {
	private static final String SONG = "/sdcard/Music/song.mp3";

	/** Subscribes to all four events, sets SONG (3 s, prepared after 500 ms) and waits for its notification. */
	private BackgroundAudio start() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(3000, 500));
		for (String on : new String[]{"onState", "onStop", "onTimeUpdate", "onRemote"}) {
			call("BackgroundAudio", on, on);
		}
		// State 0 means the source was accepted.
		assertEquals(0, set(new JSONObject().put("src", SONG).put("title", "Song").put("epname", "Album")));
		posted(null);
		return (BackgroundAudio) app.feature("BackgroundAudio");
	}

	private int set(JSONObject fields) throws Exception {
		return new JSONObject(call("BackgroundAudio", "setBackgroundAudioManager", fields)).getInt("state");
	}

	/** Waits briefly for setMusicNotification's thread to post notification 100 with new content. */
	private Notification posted(RemoteViews old) throws InterruptedException {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Up to 300 polls 10 ms apart, about 3 s in all. With old null, any posted notification
		// counts. Returns null if nothing new arrives in time.
		for (int i = 0; i < 300; i++) {
			Notification notice = shadowOf(manager).getNotification(100);
			if (notice != null && notice.contentView != old) {
				return notice;
			}
			Thread.sleep(10);
		}
		return null;
	}

	/** The answer to a control call (its first argument is the callback id): its state, after checking the status. */
	private int control(int status, String action, Object... args) throws Exception {
		// Only callbacks that arrived during this call are searched, so earlier answers with the
		// same id are ignored.
		int before = main.callbacks.size();
		call("BackgroundAudio", action, args);
		for (HostWebview.Callback callback : main.callbacks.subList(before, main.callbacks.size())) {
			if (callback.id.equals(args[0])) {
				assertEquals(status, callback.status);
				return ((JSONObject) callback.payload).getInt("state");
			}
		}
		throw new AssertionError(action + " did not answer");
	}

	private List<Object> events(String subscription, String key) {
		List<Object> values = new ArrayList<Object>();
		for (HostWebview.Callback callback : main.callbacks) {
			if (callback.id.equals(subscription)) {
				// opt gives null for an event that lacks the key.
				values.add(((JSONObject) callback.payload).opt(key));
			}
		}
		return values;
	}

	private Object lastEvent(String subscription, String key) {
		List<Object> values = events(subscription, key);
		// Null when the subscription has received nothing.
		return values.isEmpty() ? null : values.get(values.size() - 1);
	}

	private static void advance(long ms) {
		// Runs the main-looper tasks that fall due within ms of fake time. This is how the 500 ms
		// preparation and the playback time pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void press(String action) {
		// The broadcast is limited to this app's package.
		activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName()));
		idle();
	}

	@Test
	public void playsASongWithItsNotificationAndAnswersEveryControl() throws Exception {
		BackgroundAudio audio = start();
		// The RemoteViews are inflated into a real view, so the title text and every control id
		// can be checked.
		View notice = posted(null).contentView.apply(activity, new FrameLayout(activity));
		assertEquals("Song", ((TextView) notice.findViewById(R.id.widget_title)).getText().toString());
		for (int id : new int[]{R.id.notice, R.id.widget_album, R.id.widget_title, R.id.widget_artist,
				R.id.widget_play, R.id.widget_prev, R.id.widget_next, R.id.widget_close}) {
			assertNotNull(notice.findViewById(id));
		}
		advance(500);
		// onState has reported 5, then 3 once preparation ends at 500 ms.
		assertEquals(Arrays.asList(5, 3), events("onState", "stateChanged"));
		assertTrue(audio.audioPlayer.isPlaying());
		JSONObject got = new JSONObject(call("BackgroundAudio", "getBackgroundAudioManager"));
		// Duration is reported in seconds: 3000 ms gives 3.0.
		assertEquals(3.0, got.getJSONObject("data").getDouble("duration"), 0.001);

		// On onState, pause reports 9 and play reports 3, along with isPlaying false and true.
		assertEquals(0, control(200, "pause", "p"));
		assertEquals(9, lastEvent("onState", "stateChanged"));
		assertFalse(audio.audioPlayer.isPlaying());
		assertEquals(0, control(200, "play", "g"));
		assertEquals(3, lastEvent("onState", "stateChanged"));
		assertTrue(audio.audioPlayer.isPlaying());
		assertEquals(0, control(200, "seek", "s", 2));
		// seek takes seconds and echoes the position on onTimeUpdate. 0.05 allows for rounding.
		assertEquals(2.0, (Double) lastEvent("onTimeUpdate", "seek"), 0.05);

		press(BackgroundAudio.ACTION_NEXT);
		// The next button reaches onRemote as type 104. A stop call then reports state 16 and stop
		// reason 2, and leaves audioPlayer null.
		assertEquals(104, lastEvent("onRemote", "type"));
		assertEquals(0, control(200, "stop", "x"));
		assertEquals(16, lastEvent("onState", "stateChanged"));
		assertEquals(2, lastEvent("onStop", "stopReason"));
		assertNull(audio.audioPlayer);
	}

	@Test
	public void withoutASourceEveryControlAnswers10003() throws Exception {
		for (String action : new String[]{"play", "pause", "seek", "stop"}) {
			// Before any source is set, each control answers status 500 with state 10003. The
			// action name also serves as the callback id.
			assertEquals(10003, control(500, action, action, 1));
		}
	}

	@Test
	public void whilePreparingANewSourceOrPlayIsRefusedAndPauseOrSeekWaitForPrepared() throws Exception {
		BackgroundAudio audio = start();
		// While the first source is still preparing, a new source and play are both refused with
		// 10004. Pause is accepted and takes effect once preparation ends.
		assertEquals(10004, set(new JSONObject().put("src", "/sdcard/Music/other.mp3")));
		assertEquals(10004, control(500, "play", "g"));
		assertEquals(0, control(200, "pause", "p"));
		advance(500);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(audio.audioPlayer).getState());

		RemoteViews old = posted(null).contentView;
		// Once prepared, the same source can be set again; posted(old) waits for the fresh
		// notification that follows.
		assertEquals(0, set(new JSONObject().put("src", SONG)));
		posted(old);
		assertEquals(0, control(200, "seek", "s", 2));
		// A seek made during preparation is held: no seek event appears until the 500 ms pass.
		// Then the event appears and the song is playing.
		assertNull(lastEvent("onTimeUpdate", "seek"));
		advance(500);
		assertEquals(2.0, (Double) lastEvent("onTimeUpdate", "seek"), 0.05);
		assertTrue(audio.audioPlayer.isPlaying());
	}

	@Test
	public void onceTheSongPlaysTheNotificationButtonPausesIt() throws Exception {
		BackgroundAudio audio = start();
		advance(500);
		// Clicking the play control of the inflated notification is expected to reach onRemote as
		// 101 and to pause playback.
		posted(null).contentView.apply(activity, new FrameLayout(activity)).findViewById(R.id.widget_play).performClick();
		idle();
		assertEquals(101, lastEvent("onRemote", "type"));
		assertFalse(audio.audioPlayer.isPlaying());
	}

	@Test
	public void aSourceThatFailsWhilePreparingCanBeReplaced() throws Exception {
		BackgroundAudio audio = start();
		// Error (1, -1004) during preparation reports stop reason -1. Setting the source again
		// then prepares and plays as usual.
		shadowOf(audio.audioPlayer).invokeErrorListener(1, -1004);
		assertEquals(-1, lastEvent("onStop", "stopReason"));
		assertEquals(0, set(new JSONObject().put("src", SONG)));
		advance(500);
		assertTrue(audio.audioPlayer.isPlaying());
	}

	@Test
	public void completionAndErrorStopAndReleaseThePlayerThatPlayRebuilds() throws Exception {
		BackgroundAudio audio = start();
		// 500 ms to prepare plus the full 3000 ms song reach completion: stop reason 1, state 16,
		// and audioPlayer null.
		advance(500 + 3000);
		assertEquals(1, lastEvent("onStop", "stopReason"));
		assertEquals(16, lastEvent("onState", "stateChanged"));
		assertNull(audio.audioPlayer);

		RemoteViews old = posted(null).contentView;
		// play after the release builds a new player and posts a new notification.
		assertEquals(0, control(200, "play", "g"));
		posted(old);
		advance(500);
		assertTrue(audio.audioPlayer.isPlaying());
		shadowOf(audio.audioPlayer).invokeErrorListener(1, -1004);
		assertEquals(-1, lastEvent("onStop", "stopReason"));
		assertNull(audio.audioPlayer);
	}

	@Test
	public void closingTheWindowReleasesThePlayerAndDisposeCancelsTheNotification() throws Exception {
		BackgroundAudio audio = start();
		advance(500);
		// Closing the window is expected to stop the song and release the player.
		app.closeWindow("main");
		assertEquals(16, lastEvent("onState", "stateChanged"));
		assertNull(audio.audioPlayer);

		app.dispose();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification(100));
		// After dispose, the notification is gone and a previous-button broadcast produces no
		// onRemote event.
		press(BackgroundAudio.ACTION_PRV);
		assertNull(lastEvent("onRemote", "type"));
	}
}
