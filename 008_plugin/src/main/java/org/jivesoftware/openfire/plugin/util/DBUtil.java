/*
 * Static JDBC helpers over Openfire's DbConnectionManager for push app configuration (ofpushinfo),
 * push device tokens (OFPUSHDEVICE), turnover records (ofturnover) and the IsNewMobile row in
 * ofuserprop. Each method opens its own connection and closes it in finally. Database errors are
 * caught and logged instead of being rethrown to callers. Push configuration and device state are
 * also kept in Redis when RedisPoolMgr.getInstance() returns an instance. The save methods select
 * first, then update or insert on the same connection.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;
import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.push.androidconfig.PushInfoBean;
import org.jivesoftware.openfire.plugin.bean.PushInfoFullBean;
import org.jivesoftware.util.cache.Cache;
import org.jivesoftware.util.cache.CacheFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * 处理初始化、服务器端主动推送发起的相关数据库操作。
 * 
 * 
 */
public class DBUtil {

	private static final Logger Log = LoggerFactory.getLogger(DBUtil.class);

	private static final String SELECT_ISNEWMOBILE = " SELECT * FROM OFUSERPROP where username = ? and name = 'IsNewMobile' ";
	private static final String UPDATE_ISNEWMOBILE = " update ofuserprop set propvalue = ? where username = ? and name = 'IsNewMobile' ";
	private static final String INSERT_ISNEWMOBILE = " insert into ofuserprop (username,name,propvalue) values (?,'IsNewMobile',?) ";
	/**
	 * This is an update, not a delete: the device row stays and its token becomes '-1'.
	 */
	private static String Delete_OFPUSHDEVICEBYUSER = " update OFPUSHDEVICE set token = '-1' where userid = ?";
	private static final String SELECT_PUSHINFO = " select * from ofpushinfo where devicetype = ? and packagename = ? ";
	private static final String UPDATE_PUSHINFO = " update ofpushinfo set appKey = ? , secret = ?,appName=?,appId=? where devicetype = ? and packagename = ? ";
	private static final String INSERT_PUSHINFO = " insert into ofpushinfo (devicetype,packagename,appKey,secret,appName,appId) values(?,?,?,?,?,?) ";
	private static final String SELECT_PUSHINFO_all = " select devicetype,packagename,appKey,secret,appName,appId from ofpushinfo ";

	private static final String DELETE_PUSHINFO = "delete from ofpushinfo where devicetype = ? and packagename = ? ";
	/**
	 * Column order matches the parameter indexes set in recordTurnover.
	 */
	private static final String INSERT_OFTURNOVER = "insert into ofturnover (userid,groupid,isUserAdmn,isUserMngr,requestIp,opTime) values (?,?,?,?,?,?)";
	
	/**
	 * Redis keys are this prefix plus deviceType plus packageName with no separator, so "1" and
	 * "com.x" give "pushInfoKey:1com.x".
	 */
	private static String pushInfoKey = "pushInfoKey:";
	
	/**
	 * Always returns true. A failed delete is only logged, and the Redis key is removed even when
	 * the row remains.
	 */
	public static boolean deletePushInfo(String deviceType, String packageName) {
		Log.info("deletePushInfo,deviceType:{},packageName:{}",deviceType,packageName);
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(DELETE_PUSHINFO);
			pstmt.setString(1, deviceType);
			pstmt.setString(2, packageName);
			pstmt.executeUpdate();
		}
		catch (SQLException e) {
			Log.error("deletePushInfo error:{},deviceType:{},packageName:{}",e.getMessage(),deviceType,packageName);
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		if(redisPoolMgr != null) {
			redisPoolMgr.del(pushInfoKey + deviceType + packageName);
		}
		return true;
	}
	
	/**
	 * 查询所有数据库里的数据。
	 * */
	public static List<PushInfoFullBean> getPushInfoFullBean(){
		// On a query failure the list is returned rather than null, holding whatever rows were
		// read before the error.
		List<PushInfoFullBean> pushInfoFullBeanList = new ArrayList<PushInfoFullBean>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(SELECT_PUSHINFO_all);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				PushInfoFullBean pushIfb = new PushInfoFullBean();
				pushIfb.setDeviceType(rs.getString("devicetype"));
				pushIfb.setPackageName(rs.getString("packagename"));
				pushIfb.setAppKey(rs.getString("appKey"));
				pushIfb.setSecret(rs.getString("secret"));
				String appName = rs.getString("appName");
				pushIfb.setAppId(rs.getString("appId"));
				// A null or empty appName is replaced by a fixed default name, so callers never
				// see an empty one.
				if(appName == null || appName.isEmpty()){
					pushIfb.setAppName("E-Mobile");
				}else{
					pushIfb.setAppName(appName);
				}
				pushInfoFullBeanList.add(pushIfb);
			}
		}
		catch (SQLException e) {
			Log.error("getPushInfoFullBean error : {}",e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs,pstmt, con);
		}
		return pushInfoFullBeanList;
	}

	/**
	 * Upsert keyed by devicetype and packagename: the select decides between UPDATE and INSERT.
	 * The select statement is closed before pstmt is reassigned, because finally closes only the
	 * last statement.
	 */
	public static void savaPushInfo(String phonetype, String packagename,String appKey,String secret,String appName,String appId) {
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(SELECT_PUSHINFO);
			pstmt.setString(1, phonetype);
			pstmt.setString(2, packagename);
			rs = pstmt.executeQuery();
			if(rs.next()){
				DbConnectionManager.closeStatement(pstmt);
				pstmt = con.prepareStatement(UPDATE_PUSHINFO);
				pstmt.setString(1, appKey);
				pstmt.setString(2, secret);
				pstmt.setString(3, appName);
				pstmt.setString(4, appId);
				pstmt.setString(5, phonetype);
				pstmt.setString(6, packagename);
				pstmt.executeUpdate();
			}else{
				DbConnectionManager.closeStatement(pstmt);
				pstmt = con.prepareStatement(INSERT_PUSHINFO);
				pstmt.setString(1, phonetype);
				pstmt.setString(2, packagename);
				pstmt.setString(3, appKey);
				pstmt.setString(4, secret);
				pstmt.setString(5, appName);
				pstmt.setString(6, appId);
				pstmt.executeUpdate();
			}
		} catch (Exception e) {
			Log.error("savePushInfo.error:{},phonetype:{},packagename:{},appKey:{}",e.getMessage(),phonetype,packagename,appKey);
		} finally {
			DbConnectionManager.closeConnection(rs,pstmt, con);
		}
		
		//不管成功失败都缓存
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		if(redisPoolMgr != null){
			// The cached bean holds appKey, secret and appName, and appId is not cached.
			PushInfoBean pushInfoBean = new PushInfoBean(appKey,secret,appName);
			// The TTL argument works out to 2,592,000.
			redisPoolMgr.set(pushInfoKey + phonetype + packagename,JSON.toJSONString(pushInfoBean),30*24*60*60); //缓存30天
		}
		
	}

	/**
	 * 注销
	 * 
	 * @param userid
	 */
	public static void unregister(String userid) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(Delete_OFPUSHDEVICEBYUSER);
			// The database match uses the lowercased userid, while the Redis keys below use userid
			// as passed in.
			pstmt.setString(1, userid.toLowerCase());
			// Cache cleanup sits in the same try, so it runs only when the update did not throw.
			pstmt.execute();

			RedisPoolMgr redis = RedisPoolMgr.getInstance();
			// With Redis, the push_device key and the mobile presence key for the user's JID with
			// resource "mobile" are removed. Without Redis, the local "Push Device Cache" entry is
			// removed instead.
			if (redis != null) {
				redis.del("push_device:" + userid);
				JID jid = new JID(userid, XMPPServer.getInstance()
						.getServerInfo().getXMPPDomain(), "mobile", true);
				redis.del("mobile_presence_" +jid.toString());
			} else {
				Cache<String, String> pushCache = CacheFactory
						.createCache("Push Device Cache");
				pushCache.remove(userid.toLowerCase());
			}
			Log.info("unregisterPush ok,userid :{}", userid);
		} catch (Exception e) {
			Log.info("unregisterPush,userid={},err={}", userid, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}

	}
	
	/**
	 * 记录用户离职情况
	 */
	public static void recordTurnover(String userid,String groupId,int isUserAdmn,int isUserMngr,String requestIp,long opTime) {
		// Inserts one row per call. A failed insert is only logged, so ProcessTurnover still
		// reports the user as "true".
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(INSERT_OFTURNOVER);
			pstmt.setString(1, userid);
			pstmt.setString(2, groupId);
			pstmt.setInt(3, isUserAdmn);
			pstmt.setInt(4, isUserMngr);
			pstmt.setString(5, requestIp);
			pstmt.setLong(6, opTime);
			pstmt.executeUpdate();
		} catch (Exception e) {
			Log.error("http turnover record err ,userid={}, description={}, isUserAdmn={}, isUserMngr={}, requestIp={}, err={}",
					userid,groupId, isUserAdmn,isUserMngr, requestIp,e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}

	}
	
	/**
	 * 记录用户的IsNewMobile属性，已存在则更新。
	 * */
	public static void recordIsNewMobile(String IsNewMobile,String username) {
		// username is lowercased once up front, so the later toLowerCase on the select parameter
		// yields the same value.
		username = username.toLowerCase();
		Log.info("recordIsNewMobile.IsNewMobile:{},username:{}",IsNewMobile,username);
		Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(DBUtil.SELECT_ISNEWMOBILE);
			pstmt.setString(1, username.toLowerCase());
			rs = pstmt.executeQuery();
			// The chosen UPDATE or INSERT is prepared on the same connection and run by the single
			// executeUpdate below.
			if(rs.next()){
				DbConnectionManager.closeStatement(pstmt);
				pstmt = con.prepareStatement(DBUtil.UPDATE_ISNEWMOBILE);
				pstmt.setString(1, IsNewMobile);
				pstmt.setString(2, username);
			}else{
				DbConnectionManager.closeStatement(pstmt);
				pstmt = con.prepareStatement(DBUtil.INSERT_ISNEWMOBILE);
				pstmt.setString(1, username);
				pstmt.setString(2, IsNewMobile);
			}
			pstmt.executeUpdate();
		} catch (SQLException e) {
			Log.error("recordIsNewMobile.error.IsNewMobile:{},username:{},error:{}",IsNewMobile,username,e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs,pstmt, con);
		}
	}
	
}
