/*
 * Resolves a user's display name from a JSON object whose keys are language codes. getUserName
 * first finds the user's language and then passes it to formatMultiLang. The language comes from
 * the Redis value under the "push_device_" prefix; when that lookup fails or finds nothing, it
 * comes from the OFPUSHDEVICE table instead. formatMultiLang then picks a name in this order: the
 * requested language, "en", "zh", and finally the first key the object yields.
 */
package com.zalmevel.emessage.multirouter.messagemanager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName UsernameUtil.java
 * @Description
 *  获取多语言的姓名
 */
public class UsernameUtil {
	
	private static final Logger Log = LoggerFactory.getLogger(UsernameUtil.class);

	
	public static String getUserName(String user, String username) {
			String language = getLanguage(user);
			return formatMultiLang(username, language);
	}
	
	/**
	 * Matches an optional sign followed by zero or more digits, so an empty string or a lone "+"
	 * also counts as an integer.
	 */
	private static boolean isInteger(String str) {
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
		return pattern.matcher(str).matches();
	}
	
	private static String formatMultiLang(String s, String lang) {
		// A missing, empty or purely numeric language is replaced by "zh"; for example, a stored
		// value of "1" selects the "zh" entry.
		if (lang == null || lang.isEmpty() || isInteger(lang)) {
	    	lang = "zh";
		}
		String langName = null;
		try {
			JSONObject json = JSON.parseObject(s);
			// When the parser yields no object, the result is null rather than the input text.
			if (json == null) {
				return langName;
			}
			if (json.containsKey(lang)) {
				langName = json.getString(lang);
			}
			if (langName == null || langName.isEmpty()) {
				if (json.containsKey("en")) {
					langName = json.getString("en");
				}
			}
			if (langName == null || langName.isEmpty()) {
				if (json.containsKey("zh")) {
					langName = json.getString("zh");
				}
			}
			// Last resort is the first key in the object's key-set iteration order; an empty
			// object leaves the result null.
			if (langName == null || langName.isEmpty()) {
				Iterator iterator = json.keySet().iterator();
				if (iterator.hasNext()) {
					String key = (String)iterator.next();
					langName = json.getString(key);
				}
			}
		} catch (Exception e) {
			// Text that is not a JSON object, such as a plain name, is returned unchanged.
			langName = s;
		} 
		return langName;
	}
	
	private static String getLanguage(String user) {
		// The cache is checked first and the database second. A cached device whose language is
		// null returns null without a database lookup.
		PushDevice pd = get(user);
		if (pd == null) {
			return getFDB(user);
		}
		return pd.getLanguage();
	}
	
	private static String getFDB(String userid) {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String language = null;
		String SELECT_OFPUSHDEVICE = "SELECT userid,"
				+ "devicetype," 
				+ "token," 
				+ "pushStatus," 
				+ "language,"
				+ "pushKitDeviceToken," 
				+ "mobileVersion," 
				+ "packageName from " 
				+ "OFPUSHDEVICE where userid = ?";
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(SELECT_OFPUSHDEVICE);
			pstmt.setString(1, userid);
			rs = pstmt.executeQuery();
			// Only the first matching row is read; no row or a logged SQL failure leaves null,
			// which formatMultiLang turns into "zh".
			if (rs.next()) {
				language = rs.getString("language");
			}
		} catch (Exception e) {
			Log.error("getFDB,userId={},{},err={}", userid, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return language;
	}
	
	private static PushDevice get(String key) {
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		String value = null;
		try {
			key = Weaver_PUSH_USER_CACHE + key;
			value = redisPoolMgr.get(key);
		} catch (Exception e) {
			Log.error("get PushCacheUtil key : {} , error : {} " , key , e.getMessage());
			// A Redis failure is handled like a cache miss, so getLanguage falls through to the
			// database.
			return null;
		}
		return getPushDevice(value);
		
	}
	private static PushDevice getPushDevice(String json) {
		// A missing or empty cached value yields null, which also leads getLanguage to the
		// database.
		if (json != null && !json.isEmpty()) {
			return JSON.parseObject(json, PushDevice.class);
		}else {
			return null;
		}
	}
	
	private static final String Weaver_PUSH_USER_CACHE = "push_device_";
}
