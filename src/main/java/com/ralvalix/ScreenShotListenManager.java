package com.ralvalix;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the media store's image tables and reports each new image that looks like a screenshot:
 * its path names a screenshot and it was taken since listening started, within the last few seconds.
 */
public class ScreenShotListenManager {

	public interface OnScreenShotListener {
		void onShot(String imagePath);
	}

	/**
	 * These are matched as substrings of the lower-cased path, so every entry must be lower case.
	 */
	private static final String[] KEYWORDS = {
			"screenshot", "screen_shot", "screen-shot", "screen shot",
			"screencapture", "screen_capture", "screen-capture", "screen capture",
			"screencap", "screen_cap", "screen-cap", "screen cap", "截屏"
	};

	private static final String[] PROJECTION = {
			MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.DATE_TAKEN
	};

	/** How old, in ms, an image may be and still count as just taken. */
	private static final long MAX_AGE = 10000;

	private final Context mContext;
	/**
	 * Observers call back on the main looper, so mReportedPaths is only touched from that thread.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Paths are only ever added. The list keeps one image from being reported twice when the store
	 * sends several change notices for it.
	 */
	private final List<String> mReportedPaths = new ArrayList<String>();
	private OnScreenShotListener mListener;
	private long mStartListenTime;

	private ScreenShotListenManager(Context context) {
		mContext = context;
	}

	public static ScreenShotListenManager newInstance(Context context) {
		return new ScreenShotListenManager(context);
	}

	public void setListener(OnScreenShotListener listener) {
		mListener = listener;
	}

	public void startListen() {
		// Images taken before this moment are never reported, even when they show up in a later
		// change notice.
		mStartListenTime = System.currentTimeMillis();
		watch(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		watch(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	private void watch(final Uri contentUri) {
		// Descendants are included, so a change notice for a single row URI under the table also
		// triggers a query.
		mContext.getContentResolver().registerContentObserver(contentUri, true, new ContentObserver(mUiHandler) {
			@Override
			public void onChange(boolean selfChange) {
				handleMediaContentChange(contentUri);
			}
		});
	}

	/** Reads the newest row of the table and reports it when it is a new screenshot. */
	private void handleMediaContentChange(Uri contentUri) {
		Cursor cursor = null;
		try {
			// Sorting by DATE_ADDED descending makes the first row the newest one added, and only
			// that row is checked.
			cursor = mContext.getContentResolver().query(contentUri, PROJECTION, null, null,
					MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
			long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
			if (isScreenShot(path, dateTaken) && !mReportedPaths.contains(path)) {
				mReportedPaths.add(path);
				if (mListener != null) {
					mListener.onShot(path);
				}
			}
		} catch (Exception e) {
			// A failed query or column lookup is printed and dropped. The observer stays
			// registered for the next change.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private boolean isScreenShot(String path, long dateTaken) {
		// DATE_TAKEN is compared in ms with the wall clock. For example, an image taken 60000 ms
		// ago exceeds MAX_AGE (10000) and is rejected.
		if (path == null || dateTaken < mStartListenTime || System.currentTimeMillis() - dateTaken > MAX_AGE) {
			return false;
		}
		String lower = path.toLowerCase();
		for (String keyword : KEYWORDS) {
			if (lower.contains(keyword)) {
				return true;
			}
		}
		return false;
	}
}
