/*
 * Keeps each user's push-notification device registration in the OFPUSHDEVICE table and mirrors it
 * in PushDeviceCacheUtil, and keeps a per-user badge counter in Redis. registerPush reads the
 * current registration through getRegisterPush (cache first, then database) and compares it with
 * checkPushDevice. Only when something differs does it write through recordPushDevice, which
 * inserts or updates the row and refreshes the cache. The boolean property padlogin switches every
 * path to rows and cache entries keyed by user and user type instead of by user alone, so readers
 * and writers must see the same setting. unregisterPush and setPushStatus change the row and then
 * evict the cache entry so the next read reloads it.
 */
package org.jivesoftware.openfire.plugin.push;

import com.alibaba.fastjson.JSON;
import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.plugin.bean.PushDevice;
import org.jivesoftware.openfire.plugin.cache.PushDeviceCacheUtil;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

public class PushDbUtil {
	private static final Logger Log = LoggerFactory.getLogger(PushDbUtil.class);
	private static String INSERT_OFPUSHDEVICE = "INSERT INTO OFPUSHDEVICE (userid,devicetype,token,pushStatus,language,pushKitDeviceToken,mobileVersion,packageName) VALUES (?,?,?,?,?,?,?,?)";
	/**
	 * Used for the oracle, dm, st, jc, ob and gs database types, where pushid is filled from the
	 * OFPUSHDEVICE_id sequence instead of being left to the database.
	 */
	private static String INSERT_OFPUSHDEVICE_oracle = "INSERT INTO OFPUSHDEVICE (pushid,userid,devicetype,token,pushStatus,language,pushKitDeviceToken,mobileVersion,packageName) VALUES (OFPUSHDEVICE_id.nextval,?,?,?,?,?,?,?,?)";
	private static String INSERT_OFPUSHDEVIECE_mysql = "INSERT INTO OFPUSHDEVICE (userid,devicetype,token,pushStatus,language,pushKitDeviceToken,mobileVersion,packageName) VALUES (?,?,?,?,?,?,?,?)";
	private static String SELECT_OFPUSHDEVICE = "SELECT userid,devicetype,token,pushStatus,language,pushKitDeviceToken,mobileVersion,packageName from OFPUSHDEVICE where userid = ?";
	private static String UPDATE_OFPUSHDEVICESTATUS = "UPDATE OFPUSHDEVICE SET  pushStatus = ? where userid = ?";
	/**
	 * Matches a row either by user or by the same token on the same device type, so one token
	 * registered under another user is also found.
	 */
	private static String Select_OFPUSHDEVICE = "select * from OFPUSHDEVICE where userid = ? or (token = ? and devicetype = ?) ";
	private static String Delete_OFPUSHDEVICE = "delete from OFPUSHDEVICE where userid = ? or (token = ? and devicetype = ?)";
	/**
	 * Clears a registration by writing the token '-1' instead of deleting the row, which keeps the
	 * row's pushStatus.
	 */
	private static String Delete_OFPUSHDEVICEBYUSER = "UPDATE OFPUSHDEVICE set token = '-1' where userid = ?";

	/**
	 * Returns true only when the new and stored registrations agree on token, language, device
	 * type and package name, and in pad-login mode also on user type. A null argument or any
	 * exception, such as a null field in either object, yields false, so registerPush writes the
	 * device again. The empty placeholder from getRegisterPush has "" in every field, so any real
	 * token differs from it and is recorded.
	 */
	private boolean checkPushDevice(PushDevice pd,PushDevice beforepd) {
		if(pd==null || beforepd ==null){
			return false;
		}
		try {
				if( !pd.getToken().equals(beforepd.getToken())
						|| !pd.getLanguage().equals(beforepd.getLanguage())
						|| !pd.getType().equals(beforepd.getType())
						|| !pd.getPackageName().equals(beforepd.getPackageName()) ){
					return false;
				}

				// With padlogin off, user type plays no part in matching, because rows and cache
				// entries are keyed by user only.
				if(!JiveGlobals.getBooleanProperty("padlogin", false)){
					return true;
				}

				if(!pd.getUserType().equals(beforepd.getUserType())){
					return false;
				}
				return true;
		}catch(Exception e) {
			return false;
		}
	}

	/**
	 * 存储 平板移动端 token
	 */
	private void recodePushDeviceResource(JID jid, PushDevice pd, String resource) {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean insertSQL;
		try {
			con = DbConnectionManager.getConnection();
			// 平板设计有移动端和pc端，分别获取对应的userType记录
			pstmt = con.prepareStatement("SELECT userid,devicetype,token,pushStatus,language,pushKitDeviceToken,mobileVersion,packageName from OFPUSHDEVICE where userid = ? and (userType = ? or userType is null) ");
			pstmt.setString(1, jid.getNode());
			pstmt.setString(2, resource);
			rs = pstmt.executeQuery();
			insertSQL = false;
			String pushStatus = null; // 获取之前的状态
			// If several rows match, the pushStatus of the last one read wins. insertSQL becomes
			// true when at least one row exists, so the false branch below inserts a new row.
			while (rs.next()) {
				pushStatus = rs.getString("pushStatus");
				insertSQL = true;
			}

			// 存储 push 信息
			if (!insertSQL) {
				// Each re-prepare first closes the previous statement so that only one statement
				// stays open for the finally block to close. Database types outside both lists
				// keep the statement prepared here.
				DbConnectionManager.closeStatement(pstmt);
				pstmt = con.prepareStatement("INSERT INTO OFPUSHDEVICE (userid,devicetype,token,pushStatus,language,pushKitDeviceToken,mobileVersion,packageName,userType) VALUES (?,?,?,?,?,?,?,?,?)");
				if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
					DbConnectionManager.closeStatement(pstmt);
					pstmt = con.prepareStatement("INSERT INTO OFPUSHDEVICE (pushid,userid,devicetype,token,pushStatus,language,pushKitDeviceToken,mobileVersion,packageName,userType) VALUES (OFPUSHDEVICE_id.nextval,?,?,?,?,?,?,?,?,?)");
				} else {
					if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
							|| DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
						DbConnectionManager.closeStatement(pstmt);
						pstmt = con.prepareStatement("INSERT INTO OFPUSHDEVICE (userid,devicetype,token,pushStatus,language,pushKitDeviceToken,mobileVersion,packageName,userType) VALUES (?,?,?,?,?,?,?,?,?)");
					}
				}

				pstmt.setString(1, jid.getNode());
				pstmt.setString(2, pd.getType());
				pstmt.setString(3, pd.getToken());
				// On this branch no row was read, so pushStatus is null here.
				pstmt.setString(4, pushStatus);
				pstmt.setString(5, pd.getLanguage());
				pstmt.setString(6, pd.getPushKitDeviceToken());
				String mobilersion =pd.getMobileVersion();
				// A version string longer than two characters is stored as "7", for example "12"
				// stays "12" while "123" becomes "7". A null version is stored as null.
				if(mobilersion != null && mobilersion.length()>2) {
					mobilersion = "7";
				}
				pstmt.setString(7, mobilersion);
				pstmt.setString(8, pd.getPackageName());
				pstmt.setString(9, pd.getUserType());
				pstmt.execute();

			} else {
				// 更新 push信息
				DbConnectionManager.closeStatement(pstmt);
				// Setting userType to the same value it is matched on claims any null-userType row
				// for this user type. Parameter 9 comes from pd rather than the resource argument;
				// recordPushDevice passes pd.getUserType() as the resource, so the two agree on
				// that path.
				pstmt = con.prepareStatement("update OFPUSHDEVICE set devicetype = ?,token=?,language=?,pushKitDeviceToken=?,mobileVersion=?,packageName=?,userType=? where userid = ? and (userType = ? or userType is null)");
				pstmt.setString(1, pd.getType());
				pstmt.setString(2, pd.getToken());
				pstmt.setString(3, pd.getLanguage());
				pstmt.setString(4, pd.getPushKitDeviceToken());
				String mobilersion =pd.getMobileVersion();
				if(mobilersion != null && mobilersion.length()>2) {
					mobilersion = "7";
				}
				pstmt.setString(5, mobilersion);
				pstmt.setString(6, pd.getPackageName());
				pstmt.setString(7, pd.getUserType());
				pstmt.setString(8, jid.getNode());
				pstmt.setString(9, pd.getUserType());
				pstmt.execute();
			}
			// Copies the stored status back into pd, so the cache holds the status already in the
			// database rather than the one the client sent.
			if (pushStatus != null && !pushStatus.isEmpty()) {// 重置pd的状态
				pd.setPushStatus(pushStatus);
			}
			Log.info("pushdevice :{} ", JSON.toJSONString(pd));
			// 存储 Push 信息到缓存
			PushDeviceCacheUtil pushCache = PushDeviceCacheUtil.getInstance();
			// This key includes the resource, matching the lookup in getRegisterPush(jid,
			// resource).
			pushCache.put(jid.getNode(),resource,pd);
		} catch (SQLException e) {
			// On an SQL error the cache is left untouched, so the next registerPush compares
			// against the old data and tries again.
			Log.error("recodePushDeviceResource,error:{},e:{},pd:{},jid:{}", e, e.getMessage(), JSON.toJSONString(pd), jid.toString());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
	}

	/**
	 * 存储PushDevice
	 */
	private void recordPushDevice(JID jid, PushDevice pd,String resource) {
		// 每次登录时,判断是否存在,存在就更新,不存在就插入
		if(JiveGlobals.getBooleanProperty("padlogin", false)){
			// Pad-login mode keeps separate rows per user type, so the whole write is delegated
			// and the user-only path below is skipped.
			recodePushDeviceResource(jid, pd, resource);
			return;
		}

		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean insertSQL;
		try {
			con = DbConnectionManager.getConnection();
			// The user-only path reads every row of the user regardless of userType; the update
			// below then rewrites all of them.
			pstmt = con.prepareStatement("SELECT userid,devicetype,token,pushStatus,language,pushKitDeviceToken,mobileVersion,packageName from OFPUSHDEVICE where userid = ? ");
			pstmt.setString(1, jid.getNode());
			rs = pstmt.executeQuery();
			insertSQL = false;
			String pushStatus = null; // 获取之前的状态
			while (rs.next()) {
				pushStatus = rs.getString("pushStatus");
				insertSQL = true;
			}

			// 存储 push 信息
			if (!insertSQL) {
				DbConnectionManager.closeStatement(pstmt);
				pstmt = con.prepareStatement(INSERT_OFPUSHDEVICE);
				if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)
						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)
						|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
					DbConnectionManager.closeStatement(pstmt);
					pstmt = con.prepareStatement(INSERT_OFPUSHDEVICE_oracle);
				} else {
					if(DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())
							|| DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
						DbConnectionManager.closeStatement(pstmt);
						pstmt = con.prepareStatement(INSERT_OFPUSHDEVIECE_mysql);
					}
				}

				pstmt.setString(1, jid.getNode());
				pstmt.setString(2, pd.getType());
				pstmt.setString(3, pd.getToken());
				pstmt.setString(4, pushStatus);
				pstmt.setString(5, pd.getLanguage());
				pstmt.setString(6, pd.getPushKitDeviceToken());
				String mobilersion =pd.getMobileVersion();
				if(mobilersion != null && mobilersion.length()>2) {
					mobilersion = "7";
				}
				pstmt.setString(7, mobilersion);
				pstmt.setString(8, pd.getPackageName());
				pstmt.execute();

			} else {
				// 更新 push信息
				DbConnectionManager.closeStatement(pstmt);
				pstmt = con.prepareStatement("update OFPUSHDEVICE set devicetype = ?,token=?,language=?,pushKitDeviceToken=?,mobileVersion=?,packageName=? where userid = ? ");
				pstmt.setString(1, pd.getType());
				pstmt.setString(2, pd.getToken());
				pstmt.setString(3, pd.getLanguage());
				pstmt.setString(4, pd.getPushKitDeviceToken());
				String mobilersion =pd.getMobileVersion();
				if(mobilersion != null && mobilersion.length()>2) {
					mobilersion = "7";
				}
				pstmt.setString(5, mobilersion);
				pstmt.setString(6, pd.getPackageName());
				pstmt.setString(7, jid.getNode());
				pstmt.execute();
			}
			if (pushStatus != null && !pushStatus.isEmpty()) {// 重置pd的状态
				pd.setPushStatus(pushStatus);
			}
			Log.info("pushdevice :{} ", JSON.toJSONString(pd));
			// 存储 Push 信息到缓存
			PushDeviceCacheUtil pushCache = PushDeviceCacheUtil.getInstance();
			// This key has no resource, matching getRegisterPush(jid).
			pushCache.put(jid.getNode(), pd);
		} catch (SQLException e) {
			Log.error("recordPushDevice,error:{},e:{},pd:{},jid:{}", e, e.getMessage(), JSON.toJSONString(pd), jid.toString());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}

	}

	/** 检查用户是否已注册相同的token, 未注册或有变化时记录设备信息*/
	public void registerPush(JID jid, PushDevice pd) {
		// A null device is ignored without touching the database or the cache.
		if(null == pd) {
			return;
		}

		PushDevice pdBefore = null;
		if(JiveGlobals.getBooleanProperty("padlogin", false)){
			pdBefore = getRegisterPush(jid,pd.getUserType());
		}else {
			pdBefore = getRegisterPush(jid);
		}

		// Skipping the write when nothing changed keeps repeated logins with the same token from
		// hitting the database.
		if(checkPushDevice(pd,pdBefore)) {
			Log.info("registerPush token has exist.jid={},token={},type={},packageName:{},mobileVersion:{}",jid.toString(),pd.getToken(),pd.getType(),pd.getPackageName(),pd.getMobileVersion());
			return ;
		}

		// 将设备信息更新到数据库及缓存中
		recordPushDevice(jid, pd,pd.getUserType());
		Log.info("registerPush ok, del and register, jid={},token={},type={},mobileVersion:{},packageName:{}",jid.toString(),pd.getToken(),pd.getType(),pd.getMobileVersion(),pd.getPackageName());
	}

	/**
	 * Returns the registration of one user type, from cache or else from the first matching row.
	 * When no row exists it caches and returns an all-empty PushDevice, so later calls skip the
	 * database. It returns null only after a database error, and nothing is cached then.
	 */
	public PushDevice getRegisterPush(JID jid,String resource) {
		PushDevice pd = null;
		PushDeviceCacheUtil pushCache = PushDeviceCacheUtil.getInstance();
		pd = pushCache.get(jid.getNode(),resource);
		if (pd != null) {
			return pd;
		}
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			String SQL = "SELECT" +
					" userid,devicetype,token,pushStatus,language," +
					"pushKitDeviceToken,mobileVersion,packageName,userType " +
					"from OFPUSHDEVICE where userid = ? and userType= ? ";
			// Only "mobile" also matches rows with a null userType; any other resource needs an
			// exact userType match.
			if("mobile".equals(resource)) {
				SQL = "SELECT" +
						" userid,devicetype,token,pushStatus,language," +
						"pushKitDeviceToken,mobileVersion,packageName,userType " +
						"from OFPUSHDEVICE where userid = ? and (userType= ?  or userType is null )";
			}
			pstmt = con.prepareStatement(SQL);
			pstmt.setString(1, jid.getNode());
			pstmt.setString(2, resource);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				String type = rs.getString("devicetype");
				String token = rs.getString("token");
				String pushStatus = rs.getString("pushStatus");
				String language = rs.getString("language");
				String pushKitDeviceToken = rs.getString("pushKitDeviceToken");
				String mobileVersion = rs.getString("mobileVersion");
				String packageName = rs.getString("packageName");
				String userType = rs.getString("userType");
				pd  = new PushDevice(type,token,pushStatus, language, pushKitDeviceToken,mobileVersion,packageName,userType);
				// A row that is found is cached under the node alone, while the empty placeholder
				// below is cached under node and resource.
				pushCache.put(jid.getNode(), pd);
				return pd;
			} else { // 用户没有注册过
			  pd  = new PushDevice("","","", "", "","","","");
				pushCache.put(jid.getNode(), resource,pd);
			  return pd;
			}
		}catch(Exception e) {
			Log.error("getRegisterPush,jid={},{},err={}",jid.getNode(),jid.getResource(),e.getMessage());
		}finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return null;
	}

	/**
	 * Returns the user's registration from cache or else from the first row for the user. When no
	 * row exists an all-empty PushDevice is cached and returned, so a user who never registered
	 * costs one query. It returns null only after a database error, and nothing is cached then.
	 */
	public PushDevice getRegisterPush(JID jid) {
		PushDevice pd = null;
		PushDeviceCacheUtil pushCache = PushDeviceCacheUtil.getInstance();
		pd = pushCache.get(jid.getNode());
		if (pd != null) {
			return pd;
		}
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(SELECT_OFPUSHDEVICE);
			pstmt.setString(1, jid.getNode());
			rs = pstmt.executeQuery();

			if (rs.next()) {
				String type = rs.getString("devicetype");
				String token = rs.getString("token");
				String pushStatus = rs.getString("pushStatus");
				String language = rs.getString("language");
				String pushKitDeviceToken = rs.getString("pushKitDeviceToken");
				String mobileVersion = rs.getString("mobileVersion");
				String packageName = rs.getString("packageName");
				pd  = new PushDevice(type,token, pushStatus, language, pushKitDeviceToken,mobileVersion,packageName);
				pushCache.put(jid.getNode(), pd);
				return pd;
			} else { // 用户没有注册过
				pd  = new PushDevice("","", "", "", "","","");
				pushCache.put(jid.getNode(), pd);
				return pd;
			}
		}catch(Exception e) {
			Log.error("getRegisterPush,jid={},{},err={}",jid.getNode(),jid.getResource(),e.getMessage());
		}finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return null;
	}

	/* 删除用户的Token, 设置为默认数据 */
	public void unregisterPush(JID jid) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			String sql = " UPDATE OFPUSHDEVICE set token = '-1' where userid = ? ";
			// In pad-login mode only the row whose userType equals the JID resource is cleared, so
			// other user types of the same user keep their token.
			if(JiveGlobals.getBooleanProperty("padlogin", false)) {
				sql = " UPDATE OFPUSHDEVICE set token = '-1' where userid = ?  and userType = ? ";
			}
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, jid.getNode());

			if(JiveGlobals.getBooleanProperty("padlogin", false)) {
				pstmt.setString(2, jid.getResource());
			}
			pstmt.execute();

			// The cache entry is evicted instead of updated, so the next getRegisterPush reloads
			// the '-1' token from the row.
			PushDeviceCacheUtil pushCache = PushDeviceCacheUtil.getInstance();
			if(JiveGlobals.getBooleanProperty("padlogin", false)) {
				pushCache.remove(jid.getNode(),jid.getResource());
			}else {
				pushCache.remove(jid.getNode());
			}
			Log.info("unregisterPush ok,jid={},{}",jid.getNode(),jid.getResource());
		}catch(Exception e) {
			Log.info("unregisterPush,jid={},err={}",jid.toString(),e.getMessage());
		}finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}

	}

	/**
	 * Returns false on any exception and true otherwise; the update count is not checked. The
	 * resource argument selects the userType row only in pad-login mode and is ignored otherwise.
	 */
	public boolean setPushStatus(JID jid,String pushStatus,String resource) {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			if(JiveGlobals.getBooleanProperty("padlogin", false)) {
				pstmt = con.prepareStatement("UPDATE OFPUSHDEVICE SET  pushStatus = ? where userid = ? and userType =? ");
				pstmt.setString(1, pushStatus);
				pstmt.setString(2, jid.getNode());
				pstmt.setString(3, resource);
			}else {
				pstmt = con.prepareStatement(UPDATE_OFPUSHDEVICESTATUS);
				pstmt.setString(1, pushStatus);
				pstmt.setString(2, jid.getNode());
			}
			pstmt.execute();


			// Evicting after the update makes the next read pick up the new status from the
			// database.
			PushDeviceCacheUtil pushCache = PushDeviceCacheUtil.getInstance();
			if(JiveGlobals.getBooleanProperty("padlogin", false)) {
				pushCache.remove(jid.getNode(),resource);
			}else {
				pushCache.remove(jid.getNode());
			}
			Log.info("setPushStatus,jid={},{},pushStatus={}",jid.getNode(),jid.getResource(),pushStatus);
		}catch(Exception e) {
			Log.error("setPushStatus,jid={},pushStatus={},{},err={}",jid.getNode(),jid.getResource(),pushStatus,e.getMessage());
			return false;
		}finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return true;
	}

	/**
	 * Increments and returns the badge counter stored under "apns:badge:" plus the user id. For
	 * example, a stored "4" returns 5 and writes "5"; a missing or empty value starts at 1. If
	 * RedisPoolMgr has no instance it returns 0 and writes nothing, and any exception, such as a
	 * non-numeric stored value, returns 1.
	 */
	public int getBadgeByUserId(String userId) {
		int value = 0;
		try {
			RedisPoolMgr  redisPoolMsg  = RedisPoolMgr.getInstance();
			if(redisPoolMsg != null) {
				String s = redisPoolMsg.get("apns:badge:" + userId);
				if(s!=null && !s.isEmpty()){
					value = Integer.parseInt(s);
					value= value+1;
				}else {
					//防止发生异常,一直为0
					value=1;
				}
				redisPoolMsg.set("apns:badge:" + userId, String.valueOf(value),-1);
			}
		} catch (Exception e) {
			Log.error("getBadgeByUserId ,error :{} ,e :{} .userId :{} ",e.getMessage(),e,userId);
			value = 1;
		}
		return value;
	}

}
