// Stand-in for the host runtime: not the real host, just what this project's features call.
package io.dcloud.common.util;

public class PdrUtil {
	public static boolean isEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isNetPath(String path) {
		return path != null && (path.startsWith("http://") || path.startsWith("https://"));
	}
}
