/*
 * Handles a client request that renames a group, where the name users see is the group's
 * description and the group name serves as its id. process checks permission for
 * "changeGroupName". Then changeGroupName sets the new description, looks up the operator's
 * display name, and queues a type-3 notice on a shared thread pool, which is sent as a chat
 * message to the whole group. The reply returns the group id and the new description.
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
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.LocaleUtils;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessChangeGroupName implements IQStrategy {
    private static final Logger Log = LoggerFactory.getLogger(ProcessChangeGroupName.class);
    private GroupManager groupManager = GroupManager.getInstance();
    private UserManager userManager = UserManager.getInstance();

    @Override
    public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {
        String groupId = (String) json.get("groupId");
        // Permission is checked against the sender's node and the groupId before the new name is
        // read. A refusal returns with only an error entry added.
        boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(), groupId, "changeGroupName", "client");
        if(!propUpdate){
            result.put("error", "not allowed to change.");
            return result;
        }
        // "groupName" in the request is the new display text and becomes the description, while
        // "groupId" selects the group.
        String groupName = (String) json.get("groupName");
        String content = null;
        if(json != null && json.containsKey("content")){
            content = json.getString("content");
        }
        // The reply echoes group.getName() as groupId and the updated description as groupName.
        Group group = changeGroupName(fromJID.getNode(), groupId, groupName, content);
        result.put("groupId",group.getName());
        result.put("groupName",group.getDescription());
        return result;
    }

    private Group changeGroupName(String operater, String groupName, String des, String content){
        try {
            // The description is set before the operator lookup. If the operator is not found, the
            // group is already renamed, but no notice is queued and null is returned.
            Group group = groupManager.getGroup(groupName, true);
            group.setDescription(des);
            User user = userManager.getUser(operater);
            String operaterName = UsernameUtil.getUserName(operater, user.getName());
            if(content == null || content.isEmpty()){
                // The default text is the operator's display name followed by the localized
                // group.iq.updateGroupName string.
                String updateGroupName = LocaleUtils.getLocalizedString("group.iq.updateGroupName", "group");
                content = operaterName + updateGroupName;
            }
            final String finalContent = content;
            ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // The description is read on the pool thread when the task runs, so the
                    // extension carries the description at send time, which is normally the one
                    // just set.
                    String extension = group.getDescription();
                    //发送消息
                    Message infoMessage = new Message();
                    infoMessage.setID(StringUtils.randomString(8));
                    infoMessage.setType(Message.Type.chat);
                    infoMessage.setFrom(new JID(user.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
                    // The message goes from the operator's UID on the server domain to the group
                    // JID under the "group." subdomain, with resource "all". Its body is a
                    // DizMessage with code 3 and the description as extension.
                    infoMessage.setTo(new JID(group.getName(), "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all", true));
                    DizMessage diz = new DizMessage(3, user.getUID(), extension);
                    diz.setContent(finalContent);
                    infoMessage.setBody(diz.toString());
                    GroupPlugin.groupPlugin.sendMessage(infoMessage);
                }
            });

            // The method returns once the task is queued, so the notice may be sent after the
            // reply.
            return group;
        } catch (GroupNotFoundException e){
            Log.error("changeGroupName,group {} not found.",groupName);
        } catch (UserNotFoundException e){
            Log.error("changeGroupName,user {} not found.",operater);
        }
        return null;
    }
}
