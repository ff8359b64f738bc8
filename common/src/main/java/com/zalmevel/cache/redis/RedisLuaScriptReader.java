package com.zalmevel.cache.redis;

/**
 * Reads a Lua script that is run on Redis.
 */
public interface RedisLuaScriptReader {

	/**
	 * Gives the text of the script in the named file.
	 */
	String readLuaFromFile(String fileName);
}
