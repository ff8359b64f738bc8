/*
 * Turns a group name into a numeric E10 group id. Names that parse as hex UUIDs keep a remainder
 * of their value under a fixed base second. Other names are hashed and joined with their creation
 * second and a server slot. That slot is the team id, which is read from a properties file and
 * cached in a static field.
 */
package com.zalmevel.em.group.e10groupid;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jivesoftware.util.JiveGlobals;

/**
 * e9群迁移到E10的 群id计算
 */
public class E10GroupIdUtil {

	private static final String E10_PROP = JiveGlobals.getHomeDirectory() + File.separator + "conf" + File.separator
			+ "E10update.properties";

	// 默认为0，代表 不是e9小助手更新来的
	private static int E10TeamId = 0;

	/**
	 * Per-second counters for MakeIdSec. A second is stored only once its reduced counter reaches
	 * 9999, and later calls for that second count upward from the stored value.
	 */
	private static Map<Long, Long> idMap = new HashMap<Long, Long>();

	/**
	 * 时间戳
	 * 
	 */
	private static String getStamp(String createTime) {
		// Falls back to the current epoch second; "1700000000123" keeps its first ten digits,
		// "1700000000".
		String value = String.valueOf(((long) (System.currentTimeMillis() / 1000)));
		if (createTime != null) {
			if (!createTime.isEmpty()) {
				if (createTime.length() >= 10) {
					value = createTime.substring(0, 10);
				}
			}
		}
		return value;
	}

	/**
	 * 获取e10groupId
	 * 
	 * @param createTime
	 *            为时间戳(毫秒) ，如果传空 则使用默认时间戳
	 * @param groupName
	 *            群名称，可能是e9的群uuid
	 * @return
	 */
	public static String getE10GroupId(String createTime, String groupName) {

		// e9中群id
		String e9gid = groupName;

		long id = 0;

		// 时间戳 (2023,1,1 00:00:00)
		String dateTime = "1672502400000";

		// 先判断是不是从9的版本里面群name是e9的群uuid
		try {
			// Dashes are stripped and the rest is parsed in base 16. A non-hex or null name throws
			// and leaves id at 0, as does a value exactly divisible by 10^16, so each of these
			// takes the hashed path.
			BigInteger e9GidBigInt = new BigInteger(e9gid.replaceAll("-", ""), 16);
			BigInteger e9gidD = new BigInteger("10000000000000000");
			BigInteger[] e9GidDr = e9GidBigInt.divideAndRemainder(e9gidD);

			// id 取uuid数值对10^16的余数
			id = e9GidDr[1].longValue();
		} catch (Exception e) {
			// 原先e10的群id
		}

		// 群号;
		long e10groupId = 0;

		try {
			// id=0: 判断是一个原生群id
			if (id == 0) {
				id = getId(e9gid);
				if (createTime != null && !createTime.isEmpty()) {
					dateTime = createTime;
				}
				// The creation time is read as milliseconds and cut to seconds; an unparsable
				// value makes the method return null.
				e10groupId = MakeIdSec(E10TeamId, (Long.parseLong(dateTime)) / 1000, id);
				// id不为0: 判断是一个来自e9的群id -- 使用默认时间戳
			} else {
				e10groupId = makeGroupid(E10TeamId, (Long.parseLong(dateTime)) / 1000, id);
			}
		} catch (Exception e) {
			return null;
		}
		return String.valueOf(e10groupId);
	}

	/**
	 * IdSec
	 */
	public static long MakeIdSec(int serverId, long tm, long inc) {
		// Clamps the slot into 1..9999, so 0 becomes 1 and 10000 becomes 2.
		if (serverId < 1) {
			serverId = 1;
		}
		if (serverId > 9999) {
			serverId = (serverId % 9999) + 1;
		}
		if (tm < 1) {
			tm = System.currentTimeMillis() / 1000;
		}
		if (null != idMap.get(tm)) {
			inc = idMap.get(tm).longValue() + 1;
			idMap.put(tm, inc);
		} else {
			inc %= 10000;
			if (9999 == inc) {
				idMap.put(tm, inc);
			}
		}

		// Packs the fields in decimal: tm=1672502400, slot 1 and inc 42 give 1672502400000100042.
		return tm * 1000000000L + serverId * 100000 + inc;
	}

	/**
	 * 群号生成
	 */
	public static long makeGroupid(int serverId, long tm, long inc) {

		if (serverId < 1) {
			serverId = 1;
		}
		if (serverId > 9999) {
			serverId = (serverId % 9999) + 1;
		}
		if (tm < 1) {
			tm = System.currentTimeMillis() / 1000;
		}
		// Unlike MakeIdSec, the result is tm * 10^9 + inc, with no slot field.
		return tm * 1000000000L + inc;
	}

	/**
	 * 入口
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println(getE10GroupId(null, "75225dea-bf74-452f-91e5-76a88957cdae"));
	}

	/**
	 * 取字符串hashCode的绝对值
	 *
	 */
	private static long getId(String uuid) {
		Integer userId = uuid.toString().hashCode();
		userId = userId < 0 ? -userId : userId;
		return userId;
	}

	public static boolean needUpdateE10GroupId() {

		// 从e9小助手来的群迁移才进行 需要转换e10群号
		if (!JiveGlobals.getBooleanProperty("updatee10groupIdPageEnd", false)) {
			int teamId = getTeamId();
			if (teamId != 0) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 获取TeamId
	 * 
	 */
	public static int getTeamId() {
		// A nonzero id stays cached; a missing file or key, or a non-numeric value, yields 0 and
		// is retried next call.
		if (E10TeamId != 0) {
			return E10TeamId;
		}
		Properties properties = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(E10_PROP);
			properties.load(is);
			String etidStr = properties.getProperty("E10TeamId");
			if (null != etidStr && !etidStr.isEmpty()) {
				// 放置单例缓存中，此缓存只从e9小助手更新保存起来
				E10TeamId = Integer.parseInt(etidStr);
			}
		} catch (Exception e) {
			return 0;
		}
		return E10TeamId;
	}

}
