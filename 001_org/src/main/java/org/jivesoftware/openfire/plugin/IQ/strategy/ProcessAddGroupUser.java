/*
 * Lets a group member switch whether ordinary members may add users to a group. process first asks
 * GroupPropUtil whether the sender may change this setting, then stores the normalized flag as a
 * group property and echoes groupId and the requested value in the result map. After storing, a
 * pool thread sends a chat notice from the sender to the group's "all" address, and the caller's
 * reply does not wait for it.
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.ThreadPoolFactory;

import java.util.Map;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.GroupPlugin;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import org.jivesoftware.openfire.plugin.util.GroupPropUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.PersistableMap;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessAddGroupUser implements IQStrategy {
    private static final  Logger Log = LoggerFactory.getLogger(ProcessAddGroupUser.class);

    private GroupManager groupManager = GroupManager.getInstance();
    private UserManager userManager =  UserManager.getInstance();
    /**
     * Both fields are read without null checks, so json must be non-null; a refused permission
     * check returns the map with an error entry added and nothing changed.
     */
    @Override
    public  Map<String,Object> process(JID fromJID, JSONObject json,Map<String, Object> result){

        String isCommonMembersAddGroupUser = json.getString("isCommonMembersAddGroupUser");
        String groupId = json.getString("groupId");

        boolean propUpdate = GroupPropUtil.checkPropUpdate( fromJID.getNode(),  groupId, "setDisableAddGroupUser","client");
        if(!propUpdate){
            result.put("error", "not allowed to change.");
            return result;
        }

        setDisableAddGroupUser(isCommonMembersAddGroupUser,groupId, fromJID);

        // These fields are added even when setDisableAddGroupUser returned early for a missing
        // group or user, and the echoed value is the raw request value, not the normalized one.
        result.put("groupId"  ,groupId);
        result.put("isCommonMembersAddGroupUser",isCommonMembersAddGroupUser);
        return result;
    }




    private void setDisableAddGroupUser(String isCommonMembersAddGroupUser, String groupName, final JID fromJID) {
        Group group = null;
        User user = null;

        // A missing group or user is logged and returns before any property is written or message
        // sent.
        try {
            group = groupManager.getGroup(groupName);
            user = userManager.getUser(fromJID.getNode());
        }catch(GroupNotFoundException e) {
            Log.error("isCommonMembersAddGroupUser,group is not found.groupName:{},isCommonMembersAddGroupUser:{},fromJID:{}",groupName,isCommonMembersAddGroupUser,fromJID);
            return ;
        }catch(UserNotFoundException e2) {
            Log.error("isCommonMembersAddGroupUser,user is not found.groupName:{},isCommonMembersAddGroupUser:{},fromJID:{},content:{}",groupName,isCommonMembersAddGroupUser,fromJID);
            return ;
        }

        PersistableMap<String,String> groupPropMap = group.getProperties();
        // Anything but the exact string "false", including null or "False", is stored as "true".
        if(!"false".equals(isCommonMembersAddGroupUser)){
            isCommonMembersAddGroupUser = "true";
        }
        groupPropMap.put("isCommonMembersAddGroupUser", isCommonMembersAddGroupUser);

        /**
         * 发送一句话
         */
        final Group grouptemp  = group;
        // Final copies let the anonymous Runnable capture the looked-up group, user and stored
        // value.
        final User usertemp = user;
        final String extensiontemp = isCommonMembersAddGroupUser;
        ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                Message infoMessage=new Message();
                infoMessage.setID(StringUtils.randomString(8));
                infoMessage.setType(Message.Type.chat);
                infoMessage.setFrom(new JID(usertemp.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
                // The notice goes to the group's name on the group subdomain with resource all;
                // the from address uses the user's UID as node.
                infoMessage.setTo(new JID(grouptemp.getName(), "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all",true));

                DizMessage diz = new DizMessage(14, usertemp.getUID(), extensiontemp);
                // The body is the DizMessage text with no_db and no_conv both set to "1".
                diz.setNo_db("1");
                diz.setNo_conv("1");
                infoMessage.setBody(diz.toString());
                Log.info("setDisableAddGroupUser infoMessage:{}",infoMessage.toString());
                GroupPlugin.groupPlugin.sendMessage(infoMessage);

            }
        });
    }
}
