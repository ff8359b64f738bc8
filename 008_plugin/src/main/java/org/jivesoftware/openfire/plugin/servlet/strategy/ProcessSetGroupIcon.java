/*
 * Sets a group's icon by writing groupIconUrl and groupIconType into the group's properties, then
 * broadcasts a "FW:Groupop" notice from admin to the group so members learn of the change. The
 * notice body carries a JSON map with the groupid, optype "1", the URL as opvalue and
 * groupIconUserIds as otherValue. The result map is filled only after the broadcast returns. On
 * any exception the error is logged and the map is returned without these keys.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.bean.GroupopMessageBean;
import org.jivesoftware.openfire.plugin.servlet.ServerPlugin;
import org.jivesoftware.util.PersistableMap;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * 设置群图标
 */
public class ProcessSetGroupIcon implements ServletStrategy {
    private static final Logger Log = LoggerFactory.getLogger(ProcessSetGroupIcon.class);
    @Override
    public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {

        String groupIconUrl = request.getParameter("groupIconUrl");//图标的URL
        String groupIconType = request.getParameter("groupIconType");
        String groupId = request.getParameter("groupId");//群组id
        String groupIconUserIds = request.getParameter("groupIconUserIds");

        GroupManager groupManager = GroupManager.getInstance();
        Log.info("setGroupIcon.groupIconUrl:{},groupIconType:{},groupId:{},groupIconUserIds:{},requestIp:{}",
                new Object[]{groupIconUrl, groupIconType, groupId,groupIconUserIds,requestIp});

        try {
            // Properties are written before the notice is built, so a failure while sending leaves
            // the new values in the group properties but no keys in the result.
            Group group = groupManager.getGroup(groupId);
            PersistableMap<String, String> map = group.getProperties();
            map.put("groupIconUrl", groupIconUrl);
            map.put("groupIconType", groupIconType);
            Message infoMessage = new Message();
            infoMessage.setID(StringUtils.randomString(8));
            infoMessage.setType(Message.Type.chat);
            // Passing null as the resource gives a bare admin JID on the XMPP domain.
            infoMessage.setFrom(new JID("admin", XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));// 无资源名
            // The recipient uses group.getName() as node, while the JSON payload below carries the
            // requested groupId.
            infoMessage.setTo(new JID(group.getName(),"group."+XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"all",true));
            Map<String, String> extraMap = new HashMap<>();
            extraMap.put("groupid", groupId);
            extraMap.put("optype","1");
            extraMap.put("opvalue",groupIconUrl);
            extraMap.put("otherValue",groupIconUserIds);
            // extraMap is serialized with fastjson and wrapped in a GroupopMessageBean whose
            // toString() becomes the body.
            GroupopMessageBean grouoopMessageBean = new GroupopMessageBean("FW:Groupop", "", JSON.toJSONString(extraMap));
            infoMessage.setBody(grouoopMessageBean.toString());
            ServerPlugin serverPlugin = ServerPlugin.serverPlugin;
            serverPlugin.sendMessageToGroup(infoMessage);
            result.put("groupId", groupId);
            result.put("groupIconUrl", groupIconUrl);
            result.put("groupIconType", groupIconType);
            result.put("groupIconUserIds", groupIconUserIds);
            Log.info("setGroupIcon for http server : {}", infoMessage);
        } catch (Exception e) {
            Log.error("setgroupicon for http server :{}", e.toString());
        }

        return result;
    }
}
