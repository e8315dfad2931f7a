// The start: does the host's part under Robolectric. It starts the launcher activity, so that the
// host stand-in brings up the running app and its main window, then carries out the bridge calls
// of the file named by -Dcalls, one a line: `Service action ["arg", ...]`. A line that starts with
// "snc:" goes to the host core ("\n" in it stands for a line break).
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvalix.PandoraEntryActivity;

import io.dcloud.common.DHInterface.HostApp;
import io.dcloud.common.DHInterface.HostWebview;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(PandoraEntryActivity.class).setup();
		HostApp app = HostApp.current;
		HostWebview main = app.obtainWindow("main");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			// The count is taken before the call so that only the callbacks this line produced get
			// printed below.
			int before = main.callbacks.size();
			if (line.startsWith("snc:")) {
				// A line read from the file cannot hold a real line break, so the two characters
				// backslash and n are turned into one here.
				app.core.processSnc(line.replace("\\n", "\n"));
			} else {
				// The limit of 3 keeps the JSON argument list whole even when it contains spaces.
				// A line with only one word fails on parts[1].
				String[] parts = line.split("\\s+", 3);
				String result = app.exec(main, parts[0], parts[1], new JSONArray(parts.length > 2 ? parts[2] : "[]"));
				System.out.println("  returned " + result);
			}
			// Runs the work posted to the main looper, so asynchronous callbacks are in
			// main.callbacks before they are printed.
			shadowOf(Looper.getMainLooper()).idle();
			if (line.startsWith("snc:")) {
				System.out.println("  window manager updates so far " + app.core.windowMgr.updates);
			}
			for (HostWebview.Callback callback : main.callbacks.subList(before, main.callbacks.size())) {
				System.out.println("  " + callback);
			}
		}
	}
}
