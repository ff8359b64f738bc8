/*
 * Handles a client request that hands a group's admin role from the requesting user to another
 * user. process checks permission, then the private four-argument changeGroupAdmin loads the group
 * and both users, takes the new admin out of the groupManagers property list, and runs the
 * three-argument overload, which sets the administrator flags in the ofgroupuser table in one
 * batch. If the database update succeeds, the group's Redis cache keys are deleted; if it fails,
 * the admin and member sets of the in-memory group are swapped directly. Either way, a type-6
 * notice naming the new admin is queued on a shared thread pool and sent to the group as a chat
 * message.
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.util.ThreadPoolFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.GroupPlugin;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import org.jivesoftware.openfire.plugin.util.GroupPropUtil;
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;
import org.jivesoftware.util.PersistableMap;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessChangeGroupAdmin implements IQStrategy {
    private static final Logger Log = LoggerFactory.getLogger(ProcessChangeGroupAdmin.class);
    private GroupManager groupManager = GroupManager.getInstance();
    private UserManager userManager = UserManager.getInstance();

    @Override
    public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {
        String groupId = (String) json.get("groupId");
        boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(), groupId, "changeGroupAdmin", "client");
        if(!propUpdate){
            result.put("error", "not allowed to change.");
            return result;
        }
        // "admins" holds one user id, not a list. It is lowercased before the user lookup and
        // before it is written to the database and into JIDs.
        String  newadminId = (String) json.get("admins");
        String content = null;
        if(json != null && json.containsKey("content")){
            content = json.getString("content");
        }
        // A null group means the group or one of the two users could not be found. On success the
        // reply carries the group's member and admin sets as they are after the change.
        Group group = changeGroupAdmin(fromJID.getNode(), groupId, newadminId.toLowerCase(), content);
        if (group == null) {
            result.put("error", "change group admin failed.");
            return result;
        }
        result.put("members",group.getMembers());
        result.put("admins",group.getAdmins());
        return result;
    }

    private Group changeGroupAdmin(String operater, String groupName, String admins, String content) {
        String extension = "";
        String operateName = null;
        String adminsName = null;
        try {
            // The group, the new admin and the operator are loaded in that order. If any one is
            // missing, an exception is thrown and the method returns null before touching the
            // database or queuing a notice.
            Group group = groupManager.getGroup(groupName, true);
            User userAdmins = userManager.getUser(admins);
            adminsName = UsernameUtil.getUserName(operater, userAdmins.getName());
            User user = userManager.getUser(operater);
            operateName = UsernameUtil.getUserName(operater, user.getName());
            PersistableMap<String,String> groupPropMap = group.getProperties();
            String groupManagers = "";
            JSONArray groupManagerArray = null;
            // groupManagers is a JSON array of UIDs stored as a group property. When it exists,
            // the new admin's UID is removed from it. When it is absent, the array stays null and
            // "[]" is written later.
            if(groupPropMap != null && groupPropMap.containsKey("groupManagers")){
                groupManagers = groupPropMap.get("groupManagers");
                groupManagerArray = JSON.parseArray(groupManagers);
                if(groupManagerArray.contains(userAdmins.getUID())){
                    groupManagerArray.remove(userAdmins.getUID());
                }

            }
            // The current admins are copied before anything changes. The fallback loop below
            // therefore demotes only admins from before this call, and it does not iterate over
            // the set it is modifying.
            List<JID> adminList = new ArrayList<JID>();
            for (JID adminuser : group.getAdmins()) {
                adminList.add(adminuser);
            }
            // The batch sets the new admin's flag to 1 and the operator's flag to 0, so the
            // operator is the one who loses the role.
            if (changeGroupAdmin(operater, admins, groupName)) {
                RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
                // When flush.group.info is true, only the single groupflush key is removed.
                // Otherwise the group's four separate desc, prop, admins and members keys are
                // deleted together. Both branches do nothing when no Redis pool instance is
                // available.
                if (JiveGlobals.getBooleanProperty("flush.group.info", false)) {
                    if (redisPoolMgr != null) {
                        redisPoolMgr.del("groupflush:" + groupName);
                    }
                } else {
                    if (redisPoolMgr != null) {
                        Set<String> redisGroupCache = new HashSet<>();
                        redisGroupCache.add("sgroup:desc:" + groupName);
                        redisGroupCache.add("sgroup:prop:" + groupName);
                        redisGroupCache.add("sgroup:admins:" + groupName);
                        redisGroupCache.add("sgroup:members:" + groupName);
                        redisPoolMgr.batchDel(redisGroupCache);
                    }
                }
            } else {
                // When the database update fails, the in-memory group is edited instead. The new
                // admin, as a bare JID on the local domain, moves from members to admins. Then
                // every admin in the earlier snapshot moves to members.
                group.getMembers().remove(new JID(admins,
                        XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
                group.getAdmins().add(new JID(admins,
                        XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));

                for (JID jid : adminList) {
                    group.getAdmins().remove(jid);
                    group.getMembers().add(jid);
                }
            }
            // The groupManagers property is written back on both paths, as "[]" when it did not
            // exist before.
            groupPropMap.put("groupManagers", groupManagerArray != null ?groupManagerArray.toString(): "[]");
            if(content == null || content.isEmpty()){
                // The default notice text is the operator's display name, then the localized
                // group.iq.changeGroupName text, then the new admin's display name.
                String changeGroupName = LocaleUtils.getLocalizedString("group.iq.changeGroupName", "group");
                content = operateName + changeGroupName + adminsName;
            }

            // These values are captured as final locals because the anonymous Runnable runs later
            // on a pool thread. The notice's extension is the new admin's full JID string.
            final String tempextension = new JID(admins,
                    XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true).toString();
            final String finalContent = content;
            ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    //发送消息
                    Message infoMessage = new Message();
                    infoMessage.setID(StringUtils.randomString(8));
                    infoMessage.setType(Message.Type.chat);
                    infoMessage.setFrom(new JID(user.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
                    // The message goes from the operator's UID on the server domain to the group's
                    // JID under the "group." subdomain, with resource "all".
                    infoMessage.setTo(new JID(group.getName(), "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all", true));
                    // The body is a DizMessage built from code 6, the operator's UID and the new
                    // admin's JID, and it carries the notice text.
                    DizMessage diz = new DizMessage(6, user.getUID(), tempextension);
                    diz.setContent(finalContent);
                    infoMessage.setBody(diz.toString());
                    Log.info("changeGroupAdmin,infoMessage:{}",infoMessage.toString());
                    GroupPlugin.groupPlugin.sendMessage(infoMessage);
                }
            });
            // The method returns as soon as the task is queued, so the reply can reach the client
            // before the group notice is sent.
            return group;
        } catch (GroupNotFoundException e){
            Log.error("changeGroupAdmin,group {} not found.",groupName);
        } catch (UserNotFoundException e){
            Log.error("changeGroupAdmin,user {} not found.",operater);
        }
        return null;
    }

    /**
     * members is the user whose administrator flag becomes "0", and admins is the user whose flag
     * becomes "1"; the caller passes the operator as members. Both updates share one statement and
     * run as a single batch. Any exception is logged and yields false, and the statement and
     * connection are closed in finally either way.
     */
    private boolean changeGroupAdmin(String members, String admins, String groupId) {
        Connection con = null;
        PreparedStatement pstmt = null;
        try{
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(" update ofgroupuser set administrator = ? where groupId = ? " +
                    "and username = ? ");
            //将要加入 admin 的人变成 admin
            pstmt.setString(1,"1");
            pstmt.setString(2,groupId);
            pstmt.setString(3,admins);
            pstmt.addBatch();
            //将原先的Admin 变成普通用户
            pstmt.setString(1,"0");
            pstmt.setString(2,groupId);
            pstmt.setString(3,members);
            pstmt.addBatch();
            pstmt.executeBatch();
            pstmt.clearBatch();
        }catch (Exception e){
            Log.error("changeGroupadmin ,error :{} ,e :{} ,members :{} ,admins :{} ,groupId :{} "
                    ,e.getMessage(),e,members,admins,groupId);
            return false;
        } finally {
            DbConnectionManager.closeConnection(pstmt,con);
        }
        return true;
    }
}
