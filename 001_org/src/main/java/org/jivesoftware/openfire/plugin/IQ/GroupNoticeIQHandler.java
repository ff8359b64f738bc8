/*
 * Reads and saves group notices through JSON carried in the query element's text, with the method
 * field choosing the action. A get with getGroupNoticeList returns the group's notices to a member
 * or admin and an empty list to anyone else. A set with saveGroupNotice stores a notice stamped
 * with the server's current time when the sender belongs to the group and posts under his own id.
 * A request without a sender gets an empty query element, and an unmatched method or type gets an
 * empty JSON object.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.GroupDatabaseUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

/**
 * 查询与保存群组公告的Handler
 *
 */
public class GroupNoticeIQHandler extends IQHandler {

    /**
     * GROUP_NOTICE_XMLNS is a compile-time constant, so it can be used here before its
     * declaration.
     */
    private IQHandlerInfo info =new IQHandlerInfo("query", GROUP_NOTICE_XMLNS);
    private static final String GROUP_NOTICE_XMLNS = "http://zalmevel.com.cn/group/notice";
    private static final Logger Log = LoggerFactory.getLogger(GroupNoticeIQHandler.class);

    public GroupNoticeIQHandler() {
        super(GroupNoticeIQHandler.class.getName());
    }

    @Override
    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        HashMap<Object, Object> result = new HashMap<>();
        JID fromJID = packet.getFrom();
        IQ reply = IQ.createResultIQ(packet);
        Element elereply = reply.getElement();
        Element ele;
        ele = elereply.addElement("query");
        if (fromJID == null) {
            Log.error("GroupNoticeIQHandler,fromJID is null,packet={}", packet.toString());
        } else {
            JSONObject json = JSON.parseObject(packet.getElement().elementText("query"));
            String method = (String) json.get("method");

            if (IQ.Type.get.equals(packet.getType())) {
                if ("getGroupNoticeList".equals(method)) {
                    String groupId = json.getString("groupId");
                    GroupDatabaseUtil groupDatabaseUtil = new GroupDatabaseUtil();
                    // Non-members get an empty list rather than an error, so the reply has the
                    // same shape either way.
                    result.put("groupNoticeList", isGroupUser(groupId, fromJID) ? groupDatabaseUtil.getGroupNoticeList(groupId) : new ArrayList<>());
                }
            } else if (IQ.Type.set.equals(packet.getType())) {
                if ("saveGroupNotice".equals(method)) {
                    // data may arrive as a nested object or as JSON text; calling toString and
                    // then parsing handles both.
                    JSONObject data = JSON.parseObject(json.get("data").toString());
                    GroupDatabaseUtil groupDatabaseUtil = new GroupDatabaseUtil();
                    // A new formatter is made per request, since SimpleDateFormat is not
                    // thread-safe.
                    SimpleDateFormat SDF_ALL_NOW = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Only a member of the group saves a notice, and only under his own id.
                    boolean allowed = isGroupUser((String) data.get("groupId"), fromJID) && fromJID.getNode().startsWith(data.get("sendId") + "|");
                    // The prefix test expects a node of the form id|suffix: sendId "42" passes for
                    // "42|ios" but not for "421|ios". success is whatever saveGroupNotice returns,
                    // or 0 when the save is refused.
                    result.put("success", allowed ? groupDatabaseUtil.saveGroupNotice((String) data.get("groupId"), (String) data.get("content"), (String) data.get("sendId"), SDF_ALL_NOW.format(new Date())) : 0);
                }
            }
            ele.addText(JSON.toJSONString(result).toString());
            Log.info("GroupNoticeIQHandler，method:{}.from:{},Completed", new Object[]{method, fromJID});
        }
        return reply;
    }

    /** Whether the sender is a member or an admin of the group. */
    private static boolean isGroupUser(String groupId, JID fromJID) {
        try {
            // Compares the bare JID, so any resource of a member passes; an unknown group counts
            // as non-membership.
            return GroupManager.getInstance().getGroup(groupId).getAll().contains(fromJID.asBareJID());
        } catch (GroupNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns descriptive information about the iq handler.
     *
     * @return descriptive information about the iq handler.
     */
    @Override
    public IQHandlerInfo getInfo() {
        return this.info;
    }
}
