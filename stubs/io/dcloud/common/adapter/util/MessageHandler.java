// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.adapter.util;

import android.os.Handler;
import android.os.Looper;

/** Runs a message on the main thread. */
public class MessageHandler {
	public interface IMessages {
		void execute(Object args);
	}

	public static void sendMessage(final IMessages message, final Object args) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				message.execute(args);
			}
		});
	}
}
