/*
 * Static helpers for a presence-status plugin. Presence packets are turned into stored status
 * messages and into compact JSON, and that JSON is decoded back into presences. Status is resolved
 * in one of two ways: mobile resources are checked against a Redis key, the local routing table
 * and the cluster node map, while other resources use the local session's presence and then the
 * cluster map. makeJid and conNodeToID build and split the "id|uuid" node form used for user JIDs.
 * Config getters read Openfire properties on every call, and the switch methods read and write
 * boolean properties.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.RoutingTable;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.status.StatusMessage;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Presence;

public class StatusUtils {
    private static final Logger Log = LoggerFactory.getLogger(StatusUtils.class);

    private static final String ID = "id";
    private static final String FROM = "from";
    private static final String TYPE = "type";
    private static final String PRIORITY = "priority";
    private static final String JSON_OBJ_PREFIX = "{";
    public static final String STATUS = "status";
    public static final int ONE_PRESENCE_ITEM_LIMIT = 500;
    /**
     * Extension namespace and list names are public so that other plugin classes share the same
     * literals.
     */
    public static final String STATUS_NOTIFY_NAMESPACE = "http://im.example/status_notify";
    public static final String ONLINE_USER_LIST = "onlineUsers";
    public static final String OFFLINE_USER_LIST = "offlineUsers";
    public static final String ALL_ONLINE_USER_LIST = "allOnlineUsers";
    public static final int STATUS_THROW_TIMEOUT = 600000;
    public static final String PC = "pc";
    public static final String MOBILE = "mobile";
    /**
     * Property keys read through JiveGlobals; the defaults are passed at each read in the getters
     * below.
     */
    public static final String STATUS_SWITCH_OPEN_TAG = "optimize.status.switch.open";
    public static final String STATUS_SYNC_OPEN_TAG = "optimize.status.sync.open";
    public static final String STATUS_NOTIFY_OPEN_TAG = "optimize.status.notify.open";
    public static final String STATUS_MOBILE_NOTIFY_OPEN_TAG = "optimize.status.notify.mob.open";
    public static final String STATUS_PC_NOTIFY_OPEN_TAG = "optimize.status.notify.pc.open";
    public static final String STATUS_OVERLOAD_OPEN_TAG = "optimize.status.overload.open";
    public static final String STATUS_PC_EXPIRE_TAG = "optimize.status.pc.expire.second";
    public static final String STATUS_MOBILE_EXPIRE_TAG = "optimize.status.mob.expire.second";
    public static final String STATUS_MAX_CPULOAD_TAG = "optimize.status.max.cpuload";
    public static final String STATUS_SUBSCRIBE_MAX_NUM_TAG = "optimize.status.subscribe.num";
    // 单位秒
    private static int STATUS_PC_EXPIRE = 2592000; // 默认30天过期
    private static int STATUS_MOBILE_EXPIRE = 3600; // 默认一小时过期
    /**
     * Fallbacks for the getters below; each getter overwrites its field with the value it reads.
     */
    private static int STATUS_SUBSCRIBE_MAX_NUM = 1000;
    private static int STATUS_MAX_CPULOAD_LIMIT = 1;
    /**
     * Cached device identifier, filled by makeJid on the first successful getUDID call and reused
     * afterwards; it stays null while the lookup fails, so the next call retries.
     */
    private static String uuid = null;
    /**
     * XMPP domain, read once from the server info and then cached for the life of the class.
     */
    private static String domain = null;

    /**
     * Looked up lazily in getStatus because the server may not be ready when the class loads.
     */
    private static SessionManager sessionManager = null;

    /**
     * The property is re-read on every call and the field is passed as the default. Once a value
     * such as 7200 has been read, it stays the fallback even if the property is later removed. The
     * other three getters behave the same way.
     */
    public static int getStatusPcExpire() {
        STATUS_PC_EXPIRE = JiveGlobals.getIntProperty(STATUS_PC_EXPIRE_TAG, STATUS_PC_EXPIRE);
        return STATUS_PC_EXPIRE;
    }

    public static int getStatusMobileExpire() {
        STATUS_MOBILE_EXPIRE = JiveGlobals.getIntProperty(STATUS_MOBILE_EXPIRE_TAG, STATUS_MOBILE_EXPIRE);
        return STATUS_MOBILE_EXPIRE;
    }

    public static int getStatusMaxCpuLoadLimit() {
        STATUS_MAX_CPULOAD_LIMIT = JiveGlobals.getIntProperty(STATUS_MAX_CPULOAD_TAG, STATUS_MAX_CPULOAD_LIMIT);
        return STATUS_MAX_CPULOAD_LIMIT;
    }

    public static int getStatusSubscribeMaxNum() {
        STATUS_SUBSCRIBE_MAX_NUM = JiveGlobals.getIntProperty(STATUS_SUBSCRIBE_MAX_NUM_TAG, STATUS_SUBSCRIBE_MAX_NUM);
        return STATUS_SUBSCRIBE_MAX_NUM;
    }

    public static String GenerateUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Appends a time element in the "status" namespace holding epoch seconds to the given
     * presence, so the stored XML content carries it. The presence is changed in place. At 5,999
     * ms the stored timestamp is 5. The show value is stored as its enum ordinal and stays unset
     * when the presence has no show. The from address must be non-null.
     */
    public static StatusMessage makeStatusMsg(Presence presence) {
        int now = (int) (System.currentTimeMillis() / 1000);
        Element e = presence.addChildElement("time", "status");
        e.addText(String.valueOf(now));

        StatusMessage obj = new StatusMessage();
        obj.setContent(presence.toXML());
        obj.setMsgId(presence.getID());
        obj.setTimeStamp(now);
        if (presence.getShow() != null) {
            obj.setShow(presence.getShow().ordinal());
        }
        obj.setFrom(presence.getFrom().toString());

        return obj;
    }

    /**
     * Only id, from and any set fields are written. A priority of 0 is left out because decoding
     * treats a missing priority as 0. The type is written as its enum name so
     * Presence.Type.valueOf can read it back. Example:
     * {"id":"a1","from":"u@d/pc","type":"unavailable"}.
     */
    public static String Presence2Json(Presence presence) {
        if (presence.getFrom() == null) {
            return "{}";
        }
        Map<String, Object> pjo = new HashMap<>();

        pjo.put(ID, presence.getID());
        pjo.put(FROM, presence.getFrom().toString());
        if (0 != presence.getPriority()) {
            pjo.put(PRIORITY, presence.getPriority());
        }
        if (null != presence.getType()) {
            pjo.put(TYPE, presence.getType().toString());
        }
        if (null != presence.getStatus()) {
            pjo.put(STATUS, presence.getStatus());
        }
        return JSON.toJSONString(pjo);
    }

    public static Presence decodeStatusMsg(String data) {
        JSONObject jsonObject = null;
        Presence presence = null;
        // Text that does not start with "{" is not treated as JSON, and null is returned without
        // parsing.
        if (!data.startsWith(JSON_OBJ_PREFIX)) {
            return presence;
        }
        try {
            jsonObject = JSON.parseObject(data);
            String fromJidStr = jsonObject.getString(FROM);
            String idStr = jsonObject.getString(ID);
            int priority = 0;
            String type = null;
            String status = null;
            JID fromJid = null;
            // A from value without "@" leaves the JID null, so the presence is built with no
            // sender. A missing from field throws here and ends in the outer catch, which returns
            // null; this is the case for the "{}" that Presence2Json writes.
            if (fromJidStr.contains("@")) {
                try {
                    fromJid = new JID(fromJidStr);
                } catch (Exception e) {
                    Log.warn("make jid failed, jid str:{}", fromJidStr);
                    return null;
                }
            }
            presence = new Presence();
            presence.setFrom(fromJid);
            if (idStr != null && !idStr.isEmpty()) {
                presence.setID(idStr);
            }
            if (jsonObject.containsKey(PRIORITY)) {
                priority = jsonObject.getIntValue(PRIORITY);
                if (0 != priority) {
                    presence.setPriority(priority);
                }
            }
            if (jsonObject.containsKey(TYPE)) {
                type = jsonObject.getString(TYPE);
                if (null != type && !type.isEmpty()) {
                    // A type name that is not a Presence.Type constant throws into the catch
                    // below. The presence built so far, without type or status, is then returned.
                    presence.setType(Presence.Type.valueOf(type));
                }
            }
            if (jsonObject.containsKey(STATUS)) {
                status = jsonObject.getString(STATUS);
                if (null != status && !status.isEmpty()) {
                    presence.setStatus(status);
                }
            }
        } catch (Exception e) {
            Log.warn("parse status change msg failed, data:{}", data);
        }
        return presence;
    }

    /**
     * A null or unavailable presence gives DEV_OFFLINE. Otherwise the status text is compared with
     * each enum description in turn: text equal to DEV_AWAY's description gives DEV_AWAY, while
     * empty, missing or unmatched text gives DEV_ONLINE.
     */
    public static StatusEnum getStatusFromPresence(Presence presence) {
        StatusEnum type = null;
        if (presence != null) {
            Log.debug("get status, show presence:{}", presence.toXML());
        }

        if(presence == null) {
            type = StatusEnum.DEV_OFFLINE;
        }
        else if (presence.getType() == Presence.Type.unavailable) {
            type = StatusEnum.DEV_OFFLINE;
            return type;
        }
        else
        {
            String statusStr = presence.getStatus();
            if (StatusEnum.DEV_AWAY.getDesc().equals(statusStr)) {
                type = StatusEnum.DEV_AWAY;
            } else if (StatusEnum.DEV_ONBUSY.getDesc().equals(statusStr)) {
                type = StatusEnum.DEV_ONBUSY;
            } else if (StatusEnum.DEV_NO_DISTURB.getDesc().equals(statusStr)) {
                type = StatusEnum.DEV_NO_DISTURB;
            } else if (StatusEnum.DEV_HIDDEN.getDesc().equals(statusStr)) {
                type = StatusEnum.DEV_HIDDEN;
            } else if (StatusEnum.DEV_ON_BUSINESS.getDesc().equals(statusStr)) {
                type = StatusEnum.DEV_ON_BUSINESS;
            } else if (StatusEnum.DEV_ON_CALLING.getDesc().equals(statusStr)) {
                type = StatusEnum.DEV_ON_CALLING;
            } else {
                type = StatusEnum.DEV_ONLINE;
            }
        }
        if (presence != null) {
            Log.debug("{} status is {}", presence.getFrom().toString(), type);
        }
        else{
            Log.debug("user status is offline, presence is null");
        }
        return type;
    }

    /**
     * Mobile and other resources are resolved differently. The mobile branch only ever returns
     * DEV_ONLINE or DEV_OFFLINE and treats any exception as offline. The other branch can return a
     * detailed status from a local session, DEV_ONLINE when only the cluster map knows the
     * resource, or DEV_UNKNOWN when no session manager is available.
     */
    public static StatusEnum getStatus(JID jid) {
        String resource = jid.getResource();
        if(MOBILE.equals(resource))
        {
            RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
            if (redisPoolMgr == null) {
                return StatusEnum.DEV_OFFLINE;
            }

            try
            {
                // The key uses the full JID including its resource, so "mobile_presence_" followed
                // by "1234|abc@d/mobile" is looked up. Any non-empty value counts as online.
                String key = "mobile_presence_" + jid.toString();
                String value = redisPoolMgr.get(key);
                if(value != null && !value.isEmpty())
                {
                    return StatusEnum.DEV_ONLINE;
                }
                else
                {
                    // 判断当前节点
                    RoutingTable routingTable = XMPPServer.getInstance().getRoutingTable();
                    ClientSession client = routingTable.getClientRoute(jid);
                    // Anonymous or closed local sessions count the same as no session, so the
                    // cluster map decides.
                    if(client == null || client.isAnonymousUser() || client.isClosed())
                    {
                        // 其他节点
                        ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
                        if (clusterPropBeanUtil.isUseCluster()){
                            ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();

                            // A non-empty node name means another cluster node holds this
                            // resource.
                            String clusterNode = clusterRedisUtil.getUserResourceNode(jid);
                            if(clusterNode != null && !clusterNode.isEmpty()){
                                return StatusEnum.DEV_ONLINE;
                            }
                        }

                        return StatusEnum.DEV_OFFLINE;
                    }
                    else
                    {
                        return StatusEnum.DEV_ONLINE;
                    }

                }
            }
            catch (Exception ex)
            {
                Log.error("get Mobile Presence error.jid:{}", jid);
                return StatusEnum.DEV_OFFLINE;
            }
        }
        else
        {
            if (sessionManager == null) {
                sessionManager = XMPPServer.getInstance().getSessionManager();
            }
            if (sessionManager == null) {
                Log.warn("get status failed, session manager is null");
                return StatusEnum.DEV_UNKNOWN;
            }
            StatusEnum type = null;
            // A local session gives the exact status from its presence. A session found only
            // through the cluster map is reported as plain DEV_ONLINE, because its presence is not
            // read here.
            ClientSession devSession = sessionManager.getSession(jid);
            if (devSession != null) {
                type = getStatusFromPresence(devSession.getPresence());
            } else {
                ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
                if (clusterPropBeanUtil.isUseCluster()) {
                    ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
                    String clusterNode = clusterRedisUtil.getUserResourceNode(jid);
                    if(clusterNode != null && !clusterNode.isEmpty()){
                        return StatusEnum.DEV_ONLINE;
                    }
                }

                Log.debug("{} is offline, no presence", jid.toString());
                type = StatusEnum.DEV_OFFLINE;
            }
            return type;
        }
    }

    /**
     * Returns null if makeJid returns null, because getStatus needs a JID.
     */
    public static StatusEnum getStatus(String userId, String resource) {
        JID jid = makeJid(userId, resource);
        StatusEnum s = getStatus(jid);
        return s;
    }

    /**
     * The node is the user id joined to the lowercased device id with "|". For example, id "1234"
     * with uuid "abc" gives the node "1234|abc", which conNodeToID turns back into "1234". The
     * final true argument skips stringprep. A null result means either the device id could not be
     * read or the JID constructor threw.
     */
    public static JID makeJid(String id, String resource) {
        JID jid = null;
        if (uuid == null) {
            uuid = getUDID();
        }
        if (uuid == null) {
            Log.error("status plugin get uuid failed!!!");
            return null;
        }
        if (domain == null) {
            domain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
        }
        try {
            jid = new JID(id + "|" + uuid, domain, resource, true);
        } catch (Exception e) {
            Log.error("create jid failed, e:{}", e.getMessage());
        }
        return jid;
    }

    /**
     * Returns the cached value when set but does not store what it reads; makeJid does the
     * caching. Null is returned when no row matches, when the column is null or when the query
     * fails. The finally block closes the result set, statement and connection on every path.
     */
    public static String getUDID() {
        if (uuid != null) {
            return uuid;
        }
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("select * from mobileProperty where name ='rongAppUDIDNew'");
            rs = pstmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            String propvalue = rs.getString("propvalue");
            if (propvalue == null) {
                return null;
            }
            return propvalue.toLowerCase();

        } catch (Exception e) {
            Log.error("getUDID,error : {}", e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return null;
    }

    /**
     * Sorts one user into the online or offline collection. Example: plain online on "mobile" adds
     * "1234/mobile", on any other device just "1234". A detailed status adds user, device and
     * status description, as in "1234/pc/" followed by that description. A null type counts as
     * offline. DEV_UNKNOWN and other values are only logged and added to neither collection.
     */
    public static void addDevList(String userId, StatusEnum type, String dev, Collection<String> onlineDev, Collection<String> offlineDev) {
        if (type == null) {
            offlineDev.add(userId);
            return;
        }

        switch (type) {
            case DEV_ONLINE:
                if (StatusUtils.MOBILE.equals(dev)) {
                    onlineDev.add(String.format("%s/%s", userId, dev));
                } else {
                    onlineDev.add(userId);
                }
                break;
            case DEV_ONBUSY:
            case DEV_AWAY:
            case DEV_ON_CALLING:
            case DEV_ON_BUSINESS:
            case DEV_NO_DISTURB:
            case DEV_HIDDEN:
                onlineDev.add(String.format("%s/%s/%s", userId, dev, type.getDesc()));
                break;
            case DEV_OFFLINE:
                offlineDev.add(userId);
                break;
            default:
                Log.warn("unknown status type:{}, user id:{}", type, userId);
                break;
        }
    }

    // 从"1234|xxxxx_xxxxxx_xxxx_xx"得到"1234"
    public static String conNodeToID(String node) {
        // "1234|abc" gives "1234", "|abc" gives "", and a node with no "|" is returned whole.
        if (node == null) {
            return "";
        }
        int i = node.indexOf("|");
        if (i > 0) {
            return node.substring(0, i);
        } else if (0 == i) {
            return "";
        }
        return node;
    }

    /**
     * The main switch and the overload switch are off by default; the sync and all notify switches
     * are on by default.
     */
    public static boolean isStatusOpen() {
        return JiveGlobals.getBooleanProperty(STATUS_SWITCH_OPEN_TAG, false);
    }

    public static boolean isStatusSyncOpen() {
        return JiveGlobals.getBooleanProperty(STATUS_SYNC_OPEN_TAG, true);
    }

    /**
     * Stores "true" or "false" as text, which isStatusOpen reads back as a boolean.
     */
    public static void setStatusOpen(boolean flag) {
        JiveGlobals.setProperty(StatusUtils.STATUS_SWITCH_OPEN_TAG, String.valueOf(flag));
        Log.info("set status switch flag:{}", flag);
    }

    public static boolean isStatusOverloadOpen() {
        return JiveGlobals.getBooleanProperty(STATUS_OVERLOAD_OPEN_TAG, false);
    }

    public static boolean isStatusNotifyOpen() {
        return JiveGlobals.getBooleanProperty(STATUS_NOTIFY_OPEN_TAG, true);
    }

    public static boolean isMobileStatusNotifyOpen() {
        return JiveGlobals.getBooleanProperty(STATUS_MOBILE_NOTIFY_OPEN_TAG, true);
    }

    public static boolean isPcStatusNotifyOpen() {
        return JiveGlobals.getBooleanProperty(STATUS_PC_NOTIFY_OPEN_TAG, true);
    }
}
