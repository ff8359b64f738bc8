/*
 * Static helpers for a presence-status plugin: they convert presences to and from compact JSON,
 * wrap a presence into a timestamped StatusMessage, and classify a presence into a StatusEnum.
 * getStatus resolves a JID's state from several sources in turn: a Redis key for the "mobile"
 * resource, local sessions for other resources, then the cluster's resource-node registry. makeJid
 * builds user JIDs whose node is the user id joined to an installation id, read once from the
 * database and cached in a static field, and conNodeToID strips that suffix again. Tuning values
 * and on/off switches are read from JiveGlobals properties on each call.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    private final static Logger Log = LoggerFactory.getLogger(StatusUtils.class);

    private final static String ID = "id";
    private final static String FROM = "from";
    private final static String TYPE = "type";
    private final static String PRIORITY = "priority";
    private final static String JSON_OBJ_PREFIX = "{";
    public final static String STATUS = "status";

    public final static int ONE_PRESENCE_ITEM_LIMIT = 500;
    public final static String STATUS_NOTIFY_NAMESPACE = "http://zalmevel.com.cn/status_notify";
    public final static String ONLINE_USER_LIST = "onlineUsers";
    public final static String OFFLINE_USER_LIST = "offlineUsers";
    public final static String ALL_ONLINE_USER_LIST = "allOnlineUsers";
    public final static String AWAY_USER_LIST = "away";

    /**
     * 10 * 60 * 1000 gives 600000 milliseconds, which is ten minutes.
     */
    public final static int STATUS_THROW_TIMEOUT = 10 * 60 * 1000;

    public final static String PC = "pc";
    public final static String MOBILE = "mobile";
    public final static String PAD = "pad";

    public final static String STATUS_SWITCH_OPEN_TAG = "optimize.status.switch.open";
    public final static String STATUS_SYNC_OPEN_TAG = "optimize.status.sync.open";
    public final static String STATUS_NOTIFY_OPEN_TAG = "optimize.status.notify.open";
    public final static String STATUS_MOBILE_NOTIFY_OPEN_TAG = "optimize.status.notify.mob.open";
    public final static String STATUS_PC_NOTIFY_OPEN_TAG = "optimize.status.notify.pc.open";
    public final static String STATUS_OVERLOAD_OPEN_TAG = "optimize.status.overload.open";
    public final static String STATUS_PC_EXPIRE_TAG = "optimize.status.pc.expire.second";
    public final static String STATUS_MOBILE_EXPIRE_TAG = "optimize.status.mob.expire.second";
    public final static String STATUS_MAX_CPULOAD_TAG = "optimize.status.max.cpuload";
    public final static String STATUS_SUBSCRIBE_MAX_NUM_TAG = "optimize.status.subscribe.num";

    /**
     * Built-in defaults; each getter below overwrites its field with the property value, so a
     * later call falls back to the last value read rather than to these literals. 2592000 seconds
     * is 30 days and 3600 seconds is one hour.
     */
    private static int STATUS_PC_EXPIRE = 2592000;
    private static int STATUS_MOBILE_EXPIRE = 3600;
    private static int STATUS_SUBSCRIBE_MAX_NUM = 1000;
    private static int STATUS_MAX_CPULOAD_LIMIT = 1;

    /**
     * Lazily filled caches shared by makeJid and getStatus; once set they are never cleared, so
     * changing the installation id or the domain needs a restart.
     */
    private static String uuid = null;
    private static String domain =null;
    private static SessionManager sessionManager=null;

    /**
     * Re-reads the property on every call, so an admin change takes effect without a restart.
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

    public static String GenerateUUID()
    {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Stamps the presence with the current Unix time in seconds, then copies it into a
     * StatusMessage; the presence passed in is modified.
     */
    public static StatusMessage makeStatusMsg(Presence presence) {
        int now = (int) (System.currentTimeMillis() / 1000L);
        // The time element is added before toXML so the stored content carries the same timestamp
        // as setTimeStamp; it uses the "status" namespace.
        Element e = presence.addChildElement("time",StatusUtils.STATUS);
        e.addText(String.valueOf(now));
        StatusMessage obj = new StatusMessage();
        obj.setContent(presence.toXML());
        obj.setMsgId(presence.getID());
        obj.setTimeStamp(now);
        // Show is stored as its enum ordinal and left unset for a plain available presence, which
        // has no show value.
        if (presence.getShow() != null) {
            obj.setShow(presence.getShow().ordinal());
        }
        obj.setFrom(presence.getFrom().toString());
        return obj;
    }

    /**
     * Writes only id, from and, when present, priority, type and status, which is the shape
     * decodeStatusMsg reads back; a presence without a sender becomes "{}".
     */
    public static String Presence2Json(Presence presence) {
        if (presence.getFrom() == null)
            return "{}";

        Map<String,Object> pjo = new HashMap<String, Object>();

        pjo.put(ID, presence.getID());
        pjo.put(FROM, presence.getFrom().toString());

        // Priority 0 is omitted because the decoder treats a missing priority as 0 anyway.
        if (0 != presence.getPriority()) {
            pjo.put(PRIORITY, presence.getPriority());
        }

        if (null != presence.getType()) {
            pjo.put(TYPE, presence.getType().toString());
        }

        if ( null != presence.getStatus()) {
            pjo.put(STATUS, presence.getStatus());
        }

        return JSON.toJSONString(pjo);
    }

    /**
     * Inverse of Presence2Json: returns null for text not starting with "{" or for a sender that
     * cannot become a JID.
     */
    public static Presence decodeStatusMsg(String data) {
        JSONObject jsonObject = null;
        Presence presence = null;
        if (!data.startsWith(JSON_OBJ_PREFIX))
            return presence;

        try {
            jsonObject = JSON.parseObject(data);

            String from = jsonObject.getString(FROM);
            String id = jsonObject.getString(ID);
            int priority = 0;
            String type = null;
            String status = null;
            JID jid = null;

            // A sender without "@" leaves jid null, so the presence is built with no from address
            // instead of being rejected.
            if (from.contains("@")) {
                try {
                    jid = new JID(from);
                } catch (Exception ex) {
                    Log.warn("make jid failed, jid str:{}", from);
                    return null;
                }
            }

            presence = new Presence();
            presence.setFrom(jid);

            if (id != null && !id.isEmpty()) {
                presence.setID(id);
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
                    // Type is restored with valueOf on the stored text; text that matches no
                    // constant throws and lands in the catch below.
                    presence.setType(Presence.Type.valueOf(type));
                }
            }

            if (jsonObject.containsKey(STATUS)) {
                status = jsonObject.getString(STATUS);
                if (null != status && !status.isEmpty()) {
                    presence.setStatus(status);
                }
            }
        }
        catch (Exception e) {
            Log.warn("parse status change msg failed, data:{}" ,data);
        }

        return presence;
    }

    /**
     * A null presence or type unavailable gives DEV_OFFLINE; otherwise the status text is compared
     * with each state's description, and any other text, including null, counts as DEV_ONLINE.
     */
    public static StatusEnum getStatusFromPresence(Presence presence) {
        StatusEnum type = null;
        if (presence != null) {
            Log.debug("get status, show presence:{}", presence.toXML());
        }

        if (presence == null) {
            type = StatusEnum.DEV_OFFLINE;
        } else {
            if (presence.getType() == Presence.Type.unavailable) {
                type = StatusEnum.DEV_OFFLINE;
                return type;
            }

            String statusStr = presence.getStatus();
            // The constant's description is the receiver of equals, so a null status text matches
            // nothing and falls through to the online branch.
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
            Log.debug("{} status is {}",  presence.getFrom().toString(), type);
        }
        else {
            Log.debug("user status is offline, presence is null");
        }

        return type;
    }

    /**
     * For the "mobile" resource: DEV_ONLINE when a non-empty Redis presence key exists, when a
     * live non-anonymous local route exists, or when the cluster maps the JID to a node; otherwise
     * DEV_OFFLINE. Other resources use the local session's presence, then the cluster registry.
     */
    public static StatusEnum getStatus(JID jid) {
        String resource = jid.getResource();
        if (MOBILE.equals(resource)) {
            RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
            if (redisPoolMgr == null) {
                return StatusEnum.DEV_OFFLINE;
            }

            try {
                // mobile presence is cached in redis; fall back to the local route and the cluster
                String key = "mobile_presence_" + jid.toString();
                String value = redisPoolMgr.get(key);
                if (value == null || value.isEmpty()) {
                    RoutingTable routingTable = XMPPServer.getInstance().getRoutingTable();
                    ClientSession client = routingTable.getClientRoute(jid);
                    // This check is only reached when the Redis key is missing; a live local route
                    // skips the block and ends at DEV_ONLINE below.
                    if (client == null || client.isAnonymousUser() || client.isClosed()) {
                        ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
                        if (clusterPropBeanUtil.isUseCluster()) {
                            ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
                            String clusterNode = clusterRedisUtil.getUserResourceNode(jid);
                            if (clusterNode != null && !clusterNode.isEmpty()) {
                                // A cluster node means the user is connected elsewhere; the exact
                                // state is not fetched, so busy or away shows as online here.
                                return StatusEnum.DEV_ONLINE;
                            }
                        }

                        return StatusEnum.DEV_OFFLINE;
                    }
                }
            } catch (Exception ex) {
                // Any error while checking Redis, routing or cluster reports the mobile device as
                // offline instead of throwing.
                Log.error("get Mobile Presence error.jid:{}", jid);
                return StatusEnum.DEV_OFFLINE;
            }

            return StatusEnum.DEV_ONLINE;
        }
        else {
            // Session manager is cached lazily; DEV_UNKNOWN is returned only when the server has
            // none, and addDevList then puts such a user in neither list.
            if (sessionManager == null) {
                sessionManager = XMPPServer.getInstance().getSessionManager();
            }

            if (sessionManager == null) {
                Log.warn("get status failed, session manager is null");
                return StatusEnum.DEV_UNKNOWN;
            }

            StatusEnum type = null;
            ClientSession devSession = sessionManager.getSession(jid);
            if (devSession != null) {
                // The local session's presence decides the state, so busy, away and the other
                // states are only exact for users connected to this node.
                type = getStatusFromPresence(devSession.getPresence());
            }
            else {
                ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
                if (clusterPropBeanUtil.isUseCluster()) {
                    ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
                    String clusterNode = clusterRedisUtil.getUserResourceNode(jid);
                    if (clusterNode != null && !clusterNode.isEmpty()) {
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
     * Builds the full JID with makeJid and delegates to getStatus(JID).
     */
    public static StatusEnum getStatus(String userId, String resource) {
        JID jid = makeJid(userId, resource);
        StatusEnum s = getStatus(jid);
        return s;
    }

    /**
     * Node is the id followed by "|" and the installation id, for example id "alice" and
     * installation id "ab12" give alice|ab12@domain/resource; null is returned when the
     * installation id cannot be read.
     */
    public static JID makeJid(String id, String resource) {
        JID jid = null;
        if (uuid == null) {
            uuid = StatusUtils.getUDID();
        }

        if (uuid == null) {
            Log.error("status plugin get uuid failed!!!");
            return null;
        }

        if (domain == null) {
            domain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
        }

        try {
            // The final true argument tells the JID constructor to skip stringprep, so the parts
            // are used as given.
            jid = new JID(id + "|" + uuid, domain, resource, true);
        }
        catch (Exception ex) {
            Log.error("create jid failed, e:{}", ex.getMessage());
        }

        return jid;
    }

    /**
     * Reads the installation id from the database row named in the query and returns it
     * lower-cased. Callers must store the result themselves; only makeJid writes it into the
     * static cache that the early return checks.
     */
    public static String getUDID()
    {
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

            if (rs.next()) {
                String propvalue = rs.getString("propvalue");
                if (propvalue == null) {
                    // A row with a null value yields null, and the finally block still closes the
                    // connection.
                    return null;
                }

                return propvalue.toLowerCase();
            }
        } catch (Exception e) {
            Log.error("getUDID,error : {}", e.getMessage());
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return null;
    }

    /**
     * Sorts one user into the online or offline collection by state. A mobile device that is
     * plainly online is added as "userId/mobile", for example "alice/mobile"; every other
     * online-type state adds the bare id.
     */
    public static void addDevList(String userId, StatusEnum type, String dev,
            Collection<String> onlineDev, Collection<String> offlineDev) {
        // A null state is treated as offline.
        if (type == null) {
            offlineDev.add(userId);
            return;
        }
        switch (type) {
            case DEV_ONLINE:
                if (MOBILE.equals(dev)) {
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
                onlineDev.add(userId);
                break;
            case DEV_OFFLINE:
                offlineDev.add(userId);
                break;
            // States not listed, such as DEV_UNKNOWN, are only logged and go into neither
            // collection.
            default:
                Log.warn("unknown status type:{}, user id:{}", type, userId);
        }
    }

    /**
     * Strips the "|installation id" suffix that makeJid adds: "alice|ab12" gives "alice", "|ab12"
     * gives "", and a node without "|" is returned unchanged; null gives "".
     */
    public static String conNodeToID(String node) {
        if(node == null) {
            return "";
        }
        int i = node.indexOf("|");
        if (i > 0) {
            return node.substring(0, i);
        }
        else if (0 == i) {
            return "";
        }
        else {
            return node;
        }
    }

    /**
     * The main switch defaults to off, while sync and the notify switches below default to on.
     */
    public static boolean isStatusOpen() {
        return JiveGlobals.getBooleanProperty(STATUS_SWITCH_OPEN_TAG, false);
    }

    public static boolean isStatusSyncOpen() {
        return JiveGlobals.getBooleanProperty(STATUS_SYNC_OPEN_TAG, true);
    }

    /**
     * Persists the flag as a global property, so isStatusOpen sees it immediately and it survives
     * a restart.
     */
    public static void setStatusOpen(boolean flag) {
        JiveGlobals.setProperty(STATUS_SWITCH_OPEN_TAG, String.valueOf(flag));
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

    /**
     * Counts distinct user nodes across three sources: local sessions, every cluster node's online
     * list, and the Redis mobile online queue. A set merges a user seen in several sources into
     * one entry.
     */
    public static int getOnlineUserCount() {
        Set<String> all = new HashSet<String>();
        Collection<ClientSession> clientSessions = SessionManager.getInstance().getSessions();
        if (clientSessions != null && clientSessions.size() > 0) {
            for (ClientSession c : clientSessions) {
                // Only sessions that report canFloodOfflineMessages are counted.
                if (c != null && c.canFloodOfflineMessages()){
                    JID jid = c.getAddress();
                    if (jid != null) {
                        all.add(jid.getNode());
                    }
                }
            }
        }

        ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
        // Cluster lists hold full JID strings, parsed without stringprep and reduced to their node
        // so they merge with local entries.
        if (clusterPropBeanUtil.isUseCluster()) {
            ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
            Set<String> clusterNodes = clusterRedisUtil.getClusterNodes();
            if (null != clusterNodes) {
                for (String clusterNode : clusterNodes) {
                    List<String> allOnlineUser = clusterRedisUtil.getAllOnlineUserByClusterNode(clusterNode);
                    if (allOnlineUser != null && allOnlineUser.size() > 0) {
                        for (String jidStr : allOnlineUser) {
                            JID jid = new JID(jidStr, true);
                            all.add(jid.getNode());
                        }
                    }
                }
            }
        }

        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        // The whole sorted set is read with range 0 to -1; when the Redis manager is missing,
        // mobile users are simply not counted.
        Set<String> redisUsers = redisPoolMgr == null ? null : redisPoolMgr.zrange("msg:mobile:onlinequeue", 0L, -1L);
        if (redisUsers != null && redisUsers.size() > 0) {
            for (String key : redisUsers) {
                String value = redisPoolMgr.get(key);
                if (value == null || value.isEmpty()) {
                    // drop stale entries whose presence key has expired
                    redisPoolMgr.zrem("msg:mobile:onlinequeue", key);
                    continue;
                }

                // Queue members are presence keys, so removing the key prefix leaves the JID
                // string, for example mobile_presence_u|x@d/mobile becomes u|x@d/mobile.
                String jidstr = key.replace("mobile_presence_", "");
                JID jid = new JID(jidstr, true);
                all.add(jid.getNode());
            }
        }

        // The count includes the "|installation id" suffix in each node, so the same user only
        // merges when all sources use makeJid's node form; this call also removes stale queue
        // entries from Redis.
        return all.size();
    }
}
