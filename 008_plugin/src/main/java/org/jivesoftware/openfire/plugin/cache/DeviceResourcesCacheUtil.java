/*
 * A single shared instance over the cluster cache named Device Resources Cache, looked up by full
 * JID string; a key that is not present gives null.
 */
package org.jivesoftware.openfire.plugin.cache;

import org.jivesoftware.util.cache.Cache;
import org.jivesoftware.util.cache.CacheFactory;

/**
 * 登录设备缓存：完整JID -> 设备名
 */
public class DeviceResourcesCacheUtil {

	private static final DeviceResourcesCacheUtil instance = new DeviceResourcesCacheUtil();

	private final Cache<String, String> cache = CacheFactory.createCache("Device Resources Cache");

	public static DeviceResourcesCacheUtil getInstance() {
		return instance;
	}

	public String get(String fullJid) {
		return cache.get(fullJid);
	}
}
