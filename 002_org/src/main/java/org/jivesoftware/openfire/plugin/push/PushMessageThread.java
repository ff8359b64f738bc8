package org.jivesoftware.openfire.plugin.push;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.openfire.plugin.MultiRouterPlugin;
import org.jivesoftware.openfire.plugin.util.PushMessageInitUtil;
import org.jivesoftware.openfire.plugin.util.PushMessageUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.Message;

/**
 * A push worker of the shared pool. While it runs, its thread carries the given name, so that
 * ThreadUtil.checkThreadByName(ThreadPrefix.PUSH_THREAD) finds it; while
 * PushMessageInitUtil.isPushMessageThreadRunning holds (pushSet=true clears it) it takes the messages of
 * MultiRouterPlugin.pushMessage and pushes each (PushMessageUtil.pushMessage).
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
		// Renamed so that checkThreadByName finds it. The pool's name is restored in finally, so a
		// reused pool thread does not keep it.
		thread.setName(name);
		Log.info("{} started.", name);
		PushMessageUtil pushMessageUtil = new PushMessageUtil();
		try {
			while (PushMessageInitUtil.isPushMessageThreadRunning) {
				// The one-second poll lets the loop see the flag turn false within about a second,
				// even when no message arrives.
				Message message = MultiRouterPlugin.pushMessage.poll(1, TimeUnit.SECONDS);
				if (message == null) {
					continue;
				}
				try {
					pushMessageUtil.pushMessage(message);
				} catch (Exception e) {
					Log.error("{} push failed, msgId:{}, error:{}", name, message.getID(), e.getMessage());
				}
			}
		} catch (InterruptedException e) {
			Log.info("{} interrupted.", name);
		} finally {
			thread.setName(poolName);
		}
		Log.info("{} stopped.", name);
	}
}
