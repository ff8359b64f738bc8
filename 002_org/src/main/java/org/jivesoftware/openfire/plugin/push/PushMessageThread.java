package org.jivesoftware.openfire.plugin.push;

import org.jivesoftware.openfire.plugin.util.PushMessageInitUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A push worker of the shared pool. While it runs, its thread carries the given name, so that
 * ThreadUtil.checkThreadByName(ThreadPrefix.PUSH_THREAD) finds it; it stays while
 * PushMessageInitUtil.isPushMessageThreadRunning holds (pushSet=true clears it). Taking the messages
 * of MultiRouterPlugin.pushMessage into the push channels comes with those channels (message
 * routing and push); until then the queue keeps them, up to pushMessageQueueLength.
 */
public class PushMessageThread implements Runnable {

	private static final Logger Log = LoggerFactory.getLogger(PushMessageThread.class);

	private final String name;

	public PushMessageThread(String name) {
		this.name = name;
	}

	@Override
	public void run() {
		Thread thread = Thread.currentThread();
		String poolName = thread.getName();
		thread.setName(name);
		Log.info("{} started.", name);
		try {
			while (PushMessageInitUtil.isPushMessageThreadRunning) {
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			Log.info("{} interrupted.", name);
		} finally {
			thread.setName(poolName);
		}
		Log.info("{} stopped.", name);
	}
}
