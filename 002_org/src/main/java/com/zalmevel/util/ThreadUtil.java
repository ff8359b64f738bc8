package com.zalmevel.util;

/**
 * Looks up the server's worker threads by name.
 */
public class ThreadUtil {

	/** True when a live thread's name starts with the prefix. */
	public static boolean checkThreadByName(String prefix) {
		// A snapshot of all threads; one may end before it is checked.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.isAlive() && thread.getName().startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
