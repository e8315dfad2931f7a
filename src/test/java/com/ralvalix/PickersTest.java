/*
 * Drives the features that start other activities for a result (image choose-and-crop, contact
 * pick and contact save) and also image info. Each started intent is answered through the
 * activity's shadow, and then the last callback on the main window is checked. Files go under a
 * temporary folder, and contact rows come from RowsProvider registered under the contacts
 * authority.
 */
package com.ralvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

public class PickersTest extends FeatureTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Answers the activity that the feature started for a result, and returns the next one started. */
	private ShadowActivity.IntentForResult answer(int requestCode, int resultCode, Intent data) {
		ShadowActivity shadow = shadowOf(activity);
		// Takes the oldest pending start-for-result and checks its request code. It then feeds the
		// result to the activity and idles, so any follow-up start or callback happens before the
		// next intent is peeked without being removed.
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadow.receiveResult(started.intent, resultCode, data);
		idle();
		return shadow.peekNextStartedActivityForResult();
	}

	private Intent cropped() {
		// The crop answer carries its image as a 150x150 Bitmap in the data extra.
		return new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void chooseImageCropsAGalleryPickIntoAPngFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = tmp.getRoot() + "/avatars/me.png";
		call("ChooseImage", "start", "img", "album", path, "png");
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The album pick answers request 1001. The crop that follows is expected to use the picked
		// URI as its data.
		ShadowActivity.IntentForResult crop = answer(1001, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, crop.intent.getData());
		// The crop answers 1003. The file then exists at the given path, and its second byte is
		// 'P', as in every PNG header.
		answer(1003, Activity.RESULT_OK, cropped());
		assertEquals(path, last().getString("filePath"));
		byte[] png = Files.readAllBytes(new File(path).toPath());
		assertEquals('P', png[1]);
	}

	@Test
	public void chooseImageSavesACameraShotAsJpegUnderAGeneratedName() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The path ends in a slash, so the feature picks the file name itself; only the folder and
		// the .jpeg ending are checked.
		call("ChooseImage", "start", "img", "camera", tmp.getRoot() + "/shots/", "jpeg");
		ShadowActivity.IntentForResult crop = answer(1002, Activity.RESULT_OK, null);
		// The camera flow answers request 1002 with no data, and the crop is expected to read
		// head.jpg in external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "head.jpg").getPath(), crop.intent.getData().getPath());
		answer(1003, Activity.RESULT_OK, cropped());
		String saved = last().getString("filePath");
		assertTrue(saved, saved.startsWith(tmp.getRoot() + "/shots/") && saved.endsWith(".jpeg"));
		// Every JPEG file starts with byte 0xFF.
		assertEquals((byte) 0xFF, Files.readAllBytes(new File(saved).toPath())[0]);
	}

	@Test
	public void aCropWithoutExtrasEndsTheFlowWithNoAnswer() throws Exception {
		call("ChooseImage", "start", "img", "album", tmp.getRoot() + "/me.png", "png");
		answer(1001, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// A canceled crop with an empty intent sends no callback at all to the window.
		answer(1003, Activity.RESULT_CANCELED, new Intent());
		assertEquals(0, main.callbacks.size());
	}

	private static void rows(String column, String... values) {
		// Replaces the shared cursor with a one-column table holding one row per value. With no
		// values the cursor is empty.
		RowsProvider.rows = new MatrixCursor(new String[]{column});
		for (String value : values) {
			RowsProvider.rows.addRow(new Object[]{value});
		}
	}

	private Intent contact() {
		// Registers RowsProvider for the contacts authority, so the query made after a pick is
		// answered with the rows set by rows().
		Robolectric.setupContentProvider(RowsProvider.class, "com.android.contacts");
		return new Intent().setData(Uri.parse("content://com.android.contacts/data/5"));
	}

	@Test
	public void pickReportsThePhoneNumberOrCancelOrNothingFound() throws Exception {
		Intent picked = contact();
		rows("data1", "13800000000", "13900000000");
		call("Contacts", "pick", "p1");
		answer(1, Activity.RESULT_OK, picked);
		// Of the two rows, the second number is expected, so the last row wins.
		assertEquals("13900000000", last().getString("data"));
		rows("data1");
		call("Contacts", "pick", "p2");
		answer(1, Activity.RESULT_OK, picked);
		// An empty result still answers state 0, but with no data key.
		assertEquals(0, last().getInt("state"));
		assertFalse(last().has("data"));
		call("Contacts", "pick", "p3");
		answer(1, Activity.RESULT_CANCELED, null);
		assertEquals("cancel", last().getString("message"));
		// Each of the three picks was answered exactly once.
		assertEquals(3, main.callbacks.size());
	}

	@Test
	public void saveFillsTheEditorAndReportsTheSavedContact() throws Exception {
		Intent saved = contact();
		rows("_id", "42");
		JSONObject info = new JSONObject().put("firstName", "Li").put("lastName", "Wang")
				.put("mobilePhoneNumber", "13800000000").put("weChatNumber", "liwang").put("homePhoneNumber", "01012345678");
		call("Contacts", "save", "s1", true, info);
		Intent editor = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_INSERT, editor.getAction());
		assertEquals("vnd.android.cursor.dir/raw_contact", editor.getType());
		// The expected name has two spaces between "Li" and "Wang".
		assertEquals("Li  Wang", editor.getStringExtra("name"));
		assertEquals("13800000000", editor.getStringExtra("phone"));
		// Fields without their own editor extra go in as ContentValues rows in data1: the WeChat
		// number first, then the home phone.
		ArrayList<ContentValues> data = editor.getParcelableArrayListExtra("data");
		assertEquals("liwang", data.get(0).getAsString("data1"));
		assertEquals("01012345678", data.get(1).getAsString("data1"));
		answer(2, Activity.RESULT_OK, saved);
		assertEquals("42", last().getString("data"));

		rows("_id");
		// With false as the second argument, the editor action becomes INSERT_OR_EDIT. With the id
		// table empty, the answer after the edit is state -2.
		call("Contacts", "save", "s2", false, new JSONObject());
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
		answer(2, Activity.RESULT_OK, saved);
		assertEquals(-2, last().getInt("state"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageInfoGivesSizeTypeAndOrientation() throws Exception {
		File jpeg = tmp.newFile("photo.jpg");
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ExifInterface exif = new ExifInterface(jpeg.getPath());
		// Orientation 6 is expected back both as the number 6 and as "right", next to width 4,
		// height 3 and type jpeg.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		call("Media", "getImageInfo", "m1", jpeg.getPath());
		JSONObject data = last().getJSONObject("data");
		assertEquals("4x3 jpeg right 6", data.getInt("width") + "x" + data.getInt("height") + " " + data.getString("type")
				+ " " + data.getString("orientation") + " " + data.getInt("orientationNumber"));
		call("Media", "getImageInfo", "m2", tmp.newFile("notes.txt").getPath());
		// A text file is not an image, so the answer is the message "image error".
		assertEquals("image error", last().getString("message"));
	}
}
