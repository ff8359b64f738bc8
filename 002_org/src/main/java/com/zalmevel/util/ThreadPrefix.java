package com.zalmevel.util;

/**
 * Name prefixes of the server's long-running worker threads; a thread is found again by its prefix
 * (ThreadUtil.checkThreadByName).
 */
public enum ThreadPrefix {
	/**
	 * Matched with startsWith, so no prefix may begin another one.
	 */
	PUSH_THREAD
}
