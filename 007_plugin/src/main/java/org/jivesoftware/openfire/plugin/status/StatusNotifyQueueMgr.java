/*
 * Collects status changes keyed by a string and hands them out in batches. Producers call Push;
 * the consumer calls GetStatusNotifications, which waits out the configured delay on the waiting
 * map's lock and then moves its entries into the send map. A later Push for the same key replaces
 * the earlier value, so each batch holds the latest status per key.
 */
package org.jivesoftware.openfire.plugin.status;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.openfire.plugin.util.StatusConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusNotifyQueueMgr {
	private static final Logger Log = LoggerFactory.getLogger(StatusNotifyQueueMgr.class);
	// 存储用户状态变化的队列
	private Map<String, String> waitStatusChangeQueue = null;
	/**
	 * Returned to the caller on every call; it is always the same map instance, refilled each
	 * time.
	 */
	private Map<String, String> sendStatusChangeQueue = null;
	
	private static StatusNotifyQueueMgr inst = null;

	public static synchronized StatusNotifyQueueMgr Instance() {
		if (null == inst) {
			inst = new StatusNotifyQueueMgr();
			Log.info("init status modify queue manager, queue cap:{}", StatusConfig.getRedisRequestQueueCap());
		}
		return inst;
	}

	private StatusNotifyQueueMgr() {
		
		waitStatusChangeQueue = new HashMap<String, String>();
		sendStatusChangeQueue = new HashMap<String, String>();
	}

	public void Push(String key, String value) {
		synchronized (waitStatusChangeQueue) {
			waitStatusChangeQueue.put(key, value);
		}
	}
	
	public Map<String, String> GetStatusNotifications() {
		synchronized (waitStatusChangeQueue) {
			try {
				// wait releases the lock, so Push can keep adding during the delay; a delay of 5
				// seconds gives wait(5000).
				waitStatusChangeQueue.wait(StatusConfig.getStatusDelaySecond() * 1000);
			} catch (InterruptedException e) {
				Log.warn("GetStatusNotifications InterruptedException");
			}			
			
			
			if (!sendStatusChangeQueue.isEmpty()) {
				Log.warn("the send queue is not empty, clear it before drainTo send queue, but maybe lost status notice, left size:{}",
								sendStatusChangeQueue.size());
				sendStatusChangeQueue.clear();
			}
			sendStatusChangeQueue.putAll(waitStatusChangeQueue);
			waitStatusChangeQueue.clear();
		}
		
		return sendStatusChangeQueue;
	}
}
