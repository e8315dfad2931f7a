/*
 * Before each test, launches PandoraEntryActivity under Robolectric, takes the HostApp that is
 * then current, and gets its main window. Helpers issue bridge calls from that window and read the
 * callbacks it collected in arrival order. Main-looper work is run after each call, so callbacks
 * posted there are present when a test looks.
 */
package com.ralvalix;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import io.dcloud.common.DHInterface.HostApp;
import io.dcloud.common.DHInterface.HostWebview;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the launcher activity and makes bridge calls from its main window, as the host does. */
@RunWith(RobolectricTestRunner.class)
public abstract class FeatureTestBase {
	protected PandoraEntryActivity activity;
	protected HostApp app;
	protected HostWebview main;

	@Before
	public void startApp() {
		// HostApp.current is read only after setup() has taken the activity through create, start
		// and resume.
		activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
		app = HostApp.current;
		main = app.obtainWindow("main");
	}

	protected String call(String service, String action, Object... args) throws Exception {
		// Each extra argument becomes one element of the JSON array, in order. The returned string
		// is the synchronous answer; asynchronous answers land in main.callbacks.
		String result = app.exec(main, service, action, new JSONArray(Arrays.asList(args)));
		idle();
		return result;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected HostWebview.Callback lastCallback() {
		// Throws IndexOutOfBoundsException when the window has had no callback yet.
		return main.callbacks.get(main.callbacks.size() - 1);
	}

	protected JSONObject last() {
		return (JSONObject) lastCallback().payload;
	}

	/** A content provider (media store, contacts) that answers every query with the rows set. */
	public static class RowsProvider extends ContentProvider {
		/**
		 * Static, so one cursor serves every provider registered with this class and lasts between
		 * tests until it is replaced. While it is null, query returns null.
		 */
		static MatrixCursor rows;

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return rows; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
