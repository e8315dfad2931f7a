/*
 * Exercises the Gengcon label-printer feature through the bridge call() helper, with two bonded
 * Bluetooth printers faked in Robolectric before each test. The print-flow test scans and
 * connects, then runs one job and compares the job the printer API records against the exact
 * expected lines. The refusal test checks three cases: drawing or committing with no job,
 * connecting to an unknown name, and starting a job after the printer is closed. Asynchronous
 * answers are read from the last callback; synchronous ones come back as the string "true" or
 * "false".
 */
package com.ralvalix.gengcon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.ralvalix.FeatureTestBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;

public class GengconTest extends FeatureTestBase {
	/**
	 * Gives each test a fresh folder that JUnit deletes afterwards, so the PNG written below never
	 * leaks between runs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void pairPrinters() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> set = new HashSet<BluetoothDevice>();
		String[] names = {"B3S-001", "B3S-002"};
		for (int i = 0; i < names.length; i++) {
			BluetoothDevice dev = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
			shadowOf(dev).setName(names[i]);
			set.add(dev);
		}
		// Replaces the adapter's bonded set, so scans and connects in every test see exactly these
		// two printers, with addresses ending 50 and 51.
		shadowOf(adapter).setBondedDevices(set);
	}

	/** The callback's status and payload, e.g. "200 OK". */
	private String answer() {
		return lastCallback().status + " " + lastCallback().payload;
	}

	/**
	 * Native graphics lets Robolectric decode the PNG written below as a real bitmap, so the image
	 * step gets an actual file to load.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void printFlowSendsEveryItemInOrder() throws Exception {
		call("Gengcon", "scanPrinters", "s1");
		// Stripping brackets and double quotes, then splitting on commas, leaves the bare names.
		// Sorting is needed because the bonded devices come from a HashSet with no fixed order.
		String[] found = lastCallback().payload.toString().replaceAll("[\\[\\]\"]", "").split(",");
		Arrays.sort(found);
		assertEquals("[B3S-001, B3S-002]", Arrays.toString(found));
		call("Gengcon", "connectPrinter", "c1", "B3S-002");
		assertEquals("200 OK", answer());
		File png = tmp.newFile("logo.png");
		// Writes a real 8x8 image so the drawImage step has a decodable file.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		Object[][] calls = {
				{"startPrint", 50, 30, 2},
				{"setItemOrientation", 90}, {"setItemHorizontalAlignment", 1}, {"setItemVerticalAlignment", 2},
				{"drawText", "Tea", 1, 2, 40, 6, 99, 4.5},
				{"drawBarcode", "6901234", 1, 10, 40, 8},
				{"drawQRCode", "https://a.b/c", 2, 3, 20},
				{"drawImage", png.getPath(), 3, 4, 10, 10, 128},
				{"drawLine", 1, 2, 10, 0.5},
				{"drawRoundRectangle", 0, 0, 50, 30, 0.4, 2, true},
				{"drawRoundRectangle", 1, 1, 48, 28, 0.4, 2, false}};
		for (Object[] c : calls) {
			// The method name is the assertion message, so a failure names the step; copyOfRange
			// drops the name to leave only the arguments.
			assertEquals(c[0] + "", "true", call("Gengcon", (String) c[0], Arrays.copyOfRange(c, 1, c.length)));
		}
		call("Gengcon", "commitPrint", "p1");
		assertEquals("200 OK", answer());
		// The three alignment calls come before any drawing, so every item line is expected to
		// carry this same suffix.
		String a = " orientation=90 halign=1 valign=2";
		// The whole list is compared, so item count and order both matter. Expected values include
		// the line ending at 11.0,2.0: its start x of 1 plus the third argument, 10, with y
		// unchanged. The rectangle with true is expected as a fill; the one with false is expected
		// as an outline of width 0.4.
		assertEquals(Arrays.asList("label 50.0x30.0 count=2",
				"text \"Tea\" x=1.0 y=2.0 w=40.0 h=6.0 font=4.5" + a,
				"barcode \"6901234\" type=60 x=1.0 y=10.0 w=40.0 h=8.0 text=3.0" + a,
				"qrcode \"https://a.b/c\" x=2.0 y=3.0 w=20.0" + a,
				"image " + png.getPath() + " x=3.0 y=4.0 w=10.0 h=10.0 threshold=128" + a,
				"line 1.0,2.0 to 11.0,2.0 width=0.5" + a,
				"fillroundrect x=0.0 y=0.0 w=50.0 h=30.0 rx=2.0 ry=2.0" + a,
				"roundrect x=1.0 y=1.0 w=48.0 h=28.0 rx=2.0 ry=2.0 width=0.4" + a),
				((Gengcon) app.feature("Gengcon")).api.sentJob);
	}

	@Test
	public void noJobUnknownPrinterAndClosedPrinterAreRefused() throws Exception {
		call("Gengcon", "connectPrinter", "c1", "B3S-001");
		assertEquals("false", call("Gengcon", "drawText", "Tea", 1, 2, 40, 6, 0, 4.5));
		call("Gengcon", "commitPrint", "p1");
		assertEquals("500 Error", answer());
		call("Gengcon", "connectPrinter", "c2", "Q-999");
		assertEquals("500 Error", answer());
		// Succeeds because the failed connect to Q-999 did not drop the earlier B3S-001
		// connection.
		assertEquals("true", call("Gengcon", "startPrint", 50, 30, 1));
		assertEquals("true", call("Gengcon", "closePrinter"));
		// After closePrinter no job can start, even though the same printer name is still paired.
		assertEquals("false", call("Gengcon", "startPrint", 50, 30, 1));
	}
}
