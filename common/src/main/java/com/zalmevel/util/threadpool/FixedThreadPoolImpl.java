package com.zalmevel.util.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.util.JiveGlobals;

/**
 * The shared pool of a fixed number of threads (xmpp.threadpool.size, 200) that the plugins run their
 * work and their long-running loops on.
 */
public class FixedThreadPoolImpl {

	/**
	 * The size is read once. Each long-running loop holds a thread for good, leaving fewer threads
	 * for other work.
	 */
	private final ExecutorService fixedThreadPool =
			Executors.newFixedThreadPool(JiveGlobals.getIntProperty("xmpp.threadpool.size", 200));

	public ExecutorService getFixedThreadPool() {
		return fixedThreadPool;
	}
}
