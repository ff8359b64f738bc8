/*
 * Deletes one history message for everyone who can see it, and records deletion audit rows. The
 * main path, deleteHistoryMsg, first sends a chat notice built by getMessage to each local session
 * of the affected users. In cluster mode it also queues the notice in Redis for pc and mobile
 * resources that had no local session. It then removes the per-user history rows through
 * DatabaseUtil, and calls deleteMsgById to soft-delete the message and purge its copies from the
 * related tables. deleteHistoryMsgUtil only starts a background thread for a list of users and
 * hands back a task id at once.
 */
package org.jivesoftware.openfire.plugin.util.deleteHistorMsg;

import com.alibaba.fastjson.JSON;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.WeiSouPropertiesUtil;
import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;
import com.zalmevel.util.subtable.historymsg.MsgIndexUpdateUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.plugin.util.JIDUtil;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfre.plugin.msgcollect.MsgCollectUtil;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class DeleteHistoryMsgUtil {

    private static final Logger Log = LoggerFactory.getLogger(DeleteHistoryMsgUtil.class);

    /**
     * Eight placeholders, filled in order by saveDeleteHistoryMsg; the column name opeartorDevice
     * is spelled as the table defines it and must stay that way.
     */
    private static final String INSERT_INTO_OF_DELETEHISTORYMSG = "insert into ofDeleteHistoryMsg  " +
            "(operator,operatorTime,msgid,msgcontent,operatorIP,fromUserId,targetType,opeartorDevice)  " +
            "VALUES(?,?,?,?,?,?,?,?)";

    /**
     * 功能: 保存删除历史消息记录<br/>
     */
    public static boolean saveDeleteHistoryMsg(String operator, String msgid,
                                               String msgcontent, String operatorIP, String fromUserId,String targetType,String opeartorDevice){
        // Stays true unless the insert throws SQLException. The caller then gets false, and only
        // the exception message is logged, not the stack trace.
        boolean result = true;
        // A new SimpleDateFormat is made per call because the class is not thread-safe, so a
        // shared static instance could garble times under concurrent calls. The time is stored as
        // a string with millisecond precision.
        SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String operatorTime = SDF_ALL_TIME_FORMAT.format(new Date());
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            // Connection and statement are both released in the finally block, whether the insert
            // succeeds or fails.
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(INSERT_INTO_OF_DELETEHISTORYMSG);
            pstmt.setString(1, operator);
            pstmt.setString(2, operatorTime);
            pstmt.setString(3, msgid);
            pstmt.setString(4, msgcontent);
            pstmt.setString(5, operatorIP);
            pstmt.setString(6, fromUserId);
            pstmt.setString(7, targetType);
            pstmt.setString(8, opeartorDevice);

            pstmt.executeUpdate();
        } catch (SQLException e) {
            Log.error("deleteHistoryMsg,error:{}", e.getMessage());
            result =  false;
        }finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
        return result;
    }

    /**
     * Returns a fresh random UUID right after start(), so the work runs on its own thread and the
     * id is the only handle the caller gets back. Neither the list nor the thread's outcome is
     * checked here.
     */
    public String deleteHistoryMsgUtil(List<String> userIdList){
        String taskId = UUID.randomUUID().toString();
        Log.info("deleteHistoryMsgUtil,taskId:{},userIdList:{}",taskId,userIdList);
        DeleteHistoryMsgThread deleteHistoryMsgThread = new DeleteHistoryMsgThread(taskId,userIdList);
        deleteHistoryMsgThread.start();
        return taskId;
    }

    /**
     * Returns false only when notifying or deleting inside the "1" or "2" branch throws; in that
     * case deleteMsgById and the collection cleanup are skipped. Any other targetType skips both
     * branches but still soft-deletes the message and returns true.
     */
    public boolean deleteHistoryMsg(String msgId,String fromUserId,String targetId,String targetType,String requestIp) {
        boolean result = true;
        UserManager userManager = UserManager.getInstance();
        SessionManager sessionManager = SessionManager.getInstance();
        DatabaseUtil db = new DatabaseUtil();
        if ("1".equals(targetType)) {
            // User names are the id joined to the system UDID with a pipe; for example id "u1"
            // becomes "u1|" followed by ServerInfo.SYSTEM_UDID. If getUser cannot find such a
            // user, the exception is caught below and the method returns false.
            String fromUserName = fromUserId + "|" + ServerInfo.SYSTEM_UDID;
            String toUserName = targetId + "|" + ServerInfo.SYSTEM_UDID;
            try {
                User fromUser = userManager.getUser(fromUserName);
                User toUser = userManager.getUser(toUserName);
                Collection<ClientSession> fromUserSessions = sessionManager.getSessions(fromUser.getUsername());
                //当前源用户，当前所在用户客户端状态
                boolean senderPcOnline = false;
                boolean senderMobileOnline = false;
                // Only sessions for which canFloodOfflineMessages() is true get the notice and
                // count as online. The pc/mobile flags set here decide which resources the cluster
                // step below still has to reach, so this loop must run first.
                for (ClientSession clientSession : fromUserSessions) {
                    if (clientSession != null && clientSession.canFloodOfflineMessages()) {
                        // The sender's copy names the other party (toUser) as targetid, and the
                        // receiver's copy below names fromUser, so each side is told which
                        // conversation to remove the message from. A fresh Message is built per
                        // session because setFrom/setTo change the object.
                        Message senMessage = getMessage(msgId, toUser.getUsername());
                        JID jid = clientSession.getAddress();
                        senMessage.setFrom(jid.asBareJID());
                        senMessage.setTo(jid);
                        Log.info("deleteHistoryMsg,sendMessage:{}", senMessage.toString());
                        //标记当前源用户在线情况
                        if("pc".equals(clientSession.getAddress().getResource())){
                            senderPcOnline = true;
                        }
                        if("mobile".equals(clientSession.getAddress().getResource())){
                            senderMobileOnline = true;
                        }
                        clientSession.process(senMessage);
                    }
                }
                // The same process is repeated for the receiver, with its own flags so that the
                // two users' presence is tracked separately.
                boolean receivePcOnline = false;
                boolean receiveMobileOnline = false;
                Collection<ClientSession> toUserSessions = sessionManager.getSessions(toUser.getUsername());
                //当前目标用户，当前所在用户客户端状态
                for (ClientSession clientSession : toUserSessions) {
                    if (clientSession != null && clientSession.canFloodOfflineMessages()) {
                        Message senMessage = getMessage(msgId, fromUser.getUsername());
                        JID jid = clientSession.getAddress();
                        senMessage.setFrom(jid.asBareJID());
                        senMessage.setTo(jid);
                        //标记当前目标用户在线情况
                        if("pc".equals(clientSession.getAddress().getResource())){
                            receivePcOnline = true;
                        }
                        if("mobile".equals(clientSession.getAddress().getResource())){
                            receiveMobileOnline = true;
                        }
                        Log.info("deleteHistoryMsg,sendMessage:{}", senMessage.toString());
                        clientSession.process(senMessage);
                    }
                }

                ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
                // Without clustering, users whose sessions live only on another node get no
                // notice. With clustering, each pc or mobile resource not seen locally is looked
                // up in Redis, and the notice is saved for the node that holds it; a null or empty
                // node means that resource is not connected anywhere.
                if(clusterPropBeanUtil.isUseCluster()){
                    ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
                    if(!senderPcOnline){
                        JID pcJID = new JID(fromUser.getUsername(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"pc",true);
                        String pcClusterNode = clusterRedisUtil.getUserResourceNode(pcJID);
                        if (pcClusterNode != null && !pcClusterNode.isEmpty()) {
                            Message senMessage = getMessage(msgId, toUser.getUsername());
                            senMessage.setFrom(pcJID.asBareJID());
                            senMessage.setTo(pcJID);
                            clusterRedisUtil.saveToRedis(pcClusterNode,senMessage);
                        }
                    }
                    if(!senderMobileOnline){
                        JID mobileJID = new JID(fromUser.getUsername(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"mobile",true);
                        String mobileClusterNode = clusterRedisUtil.getUserResourceNode(mobileJID);
                        if (mobileClusterNode != null && !mobileClusterNode.isEmpty()) {
                            Message senMessage = getMessage(msgId, toUser.getUsername());
                            senMessage.setFrom(mobileJID.asBareJID());
                            senMessage.setTo(mobileJID);
                            clusterRedisUtil.saveToRedis(mobileClusterNode,senMessage);
                        }
                    }
                    if(!receivePcOnline){
                        JID pcJID = new JID(toUser.getUsername(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"pc",true);
                        String pcClusterNode = clusterRedisUtil.getUserResourceNode(pcJID);
                        if (pcClusterNode != null && !pcClusterNode.isEmpty()) {
                            Message senMessage = getMessage(msgId, fromUser.getUsername());
                            senMessage.setFrom(pcJID.asBareJID());
                            senMessage.setTo(pcJID);
                            clusterRedisUtil.saveToRedis(pcClusterNode,senMessage);
                        }
                    }
                    if(!receiveMobileOnline){
                        JID mobileJID = new JID(toUser.getUsername(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"mobile",true);
                        String mobileClusterNode = clusterRedisUtil.getUserResourceNode(mobileJID);
                        if (mobileClusterNode != null && !mobileClusterNode.isEmpty()) {
                            Message senMessage = getMessage(msgId, fromUser.getUsername());
                            senMessage.setFrom(mobileJID.asBareJID());
                            senMessage.setTo(mobileJID);
                            clusterRedisUtil.saveToRedis(mobileClusterNode,senMessage);
                        }
                    }
                }
            } catch (Exception e) {
                Log.error("deleteHistoryMsg,error:{},msgId:{},fromUserId:{},targetId:{},targetType:{}", e.getMessage(), msgId,fromUserId,targetId,targetType);
                return false;
            }
            // Runs only after every notice was sent or queued. The history row is removed for both
            // users, with "sysadmin" as operator and device and the caller's IP recorded.
            db.deleteHistoryMsg(fromUserId,msgId,"sysadmin",requestIp,"sysadmin",targetType);
            db.deleteHistoryMsg(targetId,msgId,"sysadmin",requestIp,"sysadmin",targetType);
        }else if("2".equals(targetType)){
            try {
                GroupManager groupManager = GroupManager.getInstance();
                // An unknown group id or a failure for any member is caught below. Members handled
                // before the failure have already been notified and had their rows deleted, and
                // these steps are not undone.
                Group group = groupManager.getGroup(targetId);
                Collection<JID> groupUsers = group.getAll();
                for (JID jid : groupUsers){
                    boolean pcOnline = false;
                    boolean mobileOnline = false;
                    // The group id, not a user, is the targetid in each member's notice, and
                    // jid.getNode() is used as the session user name.
                    Collection<ClientSession> toUserSessions = sessionManager.getSessions(jid.getNode());
                    for (ClientSession clientSession : toUserSessions) {
                        // Unlike the one-to-one branch, the message is built before the null/flood
                        // check, so it is built even for sessions that are skipped.
                        Message senMessage = getMessage(msgId, targetId);
                        if (clientSession != null && clientSession.canFloodOfflineMessages()) {
                            JID toJID = clientSession.getAddress();
                            senMessage.setFrom(toJID.asBareJID());
                            senMessage.setTo(toJID);
                            if("pc".equals(clientSession.getAddress().getResource())){
                                pcOnline = true;
                            }
                            if("mobile".equals(clientSession.getAddress().getResource())){
                                mobileOnline = true;
                            }
                            Log.info("deleteHistoryMsg,sendMessage:{}", senMessage.toString());
                            clientSession.process(senMessage);
                        }
                    }

                    ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
                    if(clusterPropBeanUtil.isUseCluster()){
                        ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
                        if(!pcOnline){
                            JID pcJID = new JID(jid.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"pc",true);
                            String pcClusterNode = clusterRedisUtil.getUserResourceNode(pcJID);
                            if (pcClusterNode != null && !pcClusterNode.isEmpty()) {
                                Message senMessage = getMessage(msgId, targetId);
                                senMessage.setFrom(pcJID.asBareJID());
                                senMessage.setTo(pcJID);
                                clusterRedisUtil.saveToRedis(pcClusterNode,senMessage);
                            }
                        }
                        if(!mobileOnline){
                            JID mobileJID = new JID(jid.getNode(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"mobile",true);
                            String mobileClusterNode = clusterRedisUtil.getUserResourceNode(mobileJID);
                            if (mobileClusterNode != null && !mobileClusterNode.isEmpty()) {
                                Message senMessage = getMessage(msgId, targetId);
                                senMessage.setFrom(mobileJID.asBareJID());
                                senMessage.setTo(mobileJID);
                                clusterRedisUtil.saveToRedis(mobileClusterNode,senMessage);
                            }
                        }
                    }
                    // The member's node is turned back into a user id by JIDUtil.conNodeToID
                    // before the per-user delete, which runs once per member inside the loop.
                    db.deleteHistoryMsg(JIDUtil.conNodeToID(jid.getNode()), msgId, "sysadmin", requestIp, "sysadmin", targetType);
                }
            } catch (Exception e) {
                Log.error("deleteHistoryMsg,error:{},msgId:{},fromUserId:{},targetId:{},targetType:{}",e.getMessage(),msgId,fromUserId,targetId,targetType);
                return false;
            }
        }
        // Runs once per call after the per-user cleanup. deleteMsgById only logs its own SQL
        // errors, so a failure there does not change the true returned here.
        deleteMsgById(msgId);
        MsgCollectUtil.deleteMsgCollect(msgId);
        return result;
    }

    /**
     * Soft-deletes the message in its own history table, then hard-deletes it from three other
     * tables, all on one connection. The first SQLException stops the remaining steps and is only
     * logged.
     */
    private void deleteMsgById(String msgId) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            // The table name is chosen from the message id and concatenated into the SQL, because
            // identifiers cannot be bound as parameters; the id itself is bound.
            String tableName = MsgIndexUpdateUtil.getTableNameByMsgId(msgId);
            // Sets isdel to 1 and stamps updatetime instead of removing the row.
            String sql = " update " +tableName+" set isdel = 1,updatetime = ? where msgId = ? ";
            SimpleDateFormat SDF_ALL_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String updateTime = SDF_ALL_TIME_FORMAT.format(new Date());
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            pstmt.setString(1,updateTime);
            pstmt.setString(2,msgId);
            pstmt.execute();
            // Each statement is closed before pstmt is reassigned; otherwise only the last one
            // would be released by the finally block.
            DbConnectionManager.closeStatement(pstmt);

            pstmt = con.prepareStatement(" delete from social_HistoryMsgright where msgId = ? ");
            pstmt.setString(1,msgId);
            pstmt.execute();
            DbConnectionManager.closeStatement(pstmt);

            pstmt = con.prepareStatement(" delete from historymsgrecently where msgId = ? ");
            pstmt.setString(1,msgId);
            pstmt.execute();
            DbConnectionManager.closeStatement(pstmt);

            pstmt = con.prepareStatement(" delete from social_HistoryMsgrecentlyright where msgId = ? ");
            pstmt.setString(1,msgId);
            pstmt.execute();

            WeiSouPropertiesUtil w = WeiSouPropertiesUtil.getInstance();
            // The search index is updated only when WeiSou is enabled and the subtable.historyMsg
            // property is true (it defaults to false); otherwise no index call is made.
            if(w.isWeiSouEnable() && JiveGlobals.getBooleanProperty("subtable.historyMsg", false)){
                MsgIndexUpdateUtil msg = new MsgIndexUpdateUtil();
                msg.updateMsgIndex("9",null,msgId);
            }
        } catch (SQLException e) {
            Log.error("deleteMsgById,msgId:{},error:{}",msgId,e.getMessage());
        }finally {
            DbConnectionManager.closeConnection(pstmt, con);
        }
    }

    /**
     * Builds the notice without from or to, because callers set them per recipient. Each call gets
     * a random UUID as its stanza id, so no two notices share an id.
     */
    private Message getMessage(String msgId,String toUser){
        Message msg = new Message();
        msg.setType(Message.Type.chat);
        msg.setID(UUID.randomUUID().toString());
        // The body is JSON with objectName "FW:Conop", an empty content and an extra map carrying
        // optype "delmsg", the message id as opvalue and the given targetid.
        Map<String, Object> bodyMap = new HashMap<String, Object>();
        bodyMap.put("objectName", "FW:Conop");
        bodyMap.put("content","");
        Map<String, String> extraMap = new HashMap<String, String>();
        extraMap.put("optype", "delmsg");
        extraMap.put("opvalue",msgId);
        extraMap.put("targetid",toUser);
        bodyMap.put("extra", extraMap);
        msg.setBody(JSON.toJSONString(bodyMap).toString());
        return msg;
    }
}
