package com.zalmevel.util;

import com.zalmevel.util.threadpool.FixedThreadPoolImpl;

/**
 * Hands out the server's shared thread pools.
 */
public class ThreadPoolFactory {

	/**
	 * One pool per process, made when this class first loads.
	 */
	private static final FixedThreadPoolImpl fixedThreadPoolImpl = new FixedThreadPoolImpl();

	public static FixedThreadPoolImpl getFixedThreadPoolImpl() {
		return fixedThreadPoolImpl;
	}
}
