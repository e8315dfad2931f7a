// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.a;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The host core: hands each "snc:" message to SncProcessor with the window manager. */
public class HostCore {
	/** Records which windows it was asked to update: "all", "current" or a window id. */
	public static class WindowMgr extends AbsMgr {
		public final List<String> updates = Collections.synchronizedList(new ArrayList<String>());

		public Object processEvent(IMgr.MgrType type, int event, Object args) {
			if (event == 13) {
				updates.add("all");
			} else if (event == 12) {
				updates.add("current");
			} else if (event == 14) {
				updates.add((String) args);
			}
			return null;
		}
	}

	public final WindowMgr windowMgr = new WindowMgr();
	private final SncProcessor sncProcessor = new SncProcessor(windowMgr);

	public void processSnc(String message) {
		sncProcessor.processUpdate(message);
	}
}
