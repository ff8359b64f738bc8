/*
 * Marks or unmarks a conversation as pinned for the sender, from a set IQ whose query text is JSON
 * with "targetid" and "istop". The user id is taken from the sender's node, cut at the first "|".
 * It is passed with both values, either of which may be null, to
 * DatabaseUtil.setOFConversationTop. Packets without a sender, or of a type other than set, are
 * logged and get no reply; otherwise the reply is always {"result":0}.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

/**
 * 处理IM置顶操作
 */
public class SetConversationTopIQHandler extends IQHandler {
    private static final Logger Log = LoggerFactory.getLogger(SetConversationTopIQHandler.class);
    private static final String SET_CONVERSATION_TOP = "http://zalmevel.com.cn/setConversationTop";
    /**
     * The namespace and element name route IQs here through getInfo.
     */
    private IQHandlerInfo info = new IQHandlerInfo("query", SET_CONVERSATION_TOP);
    public SetConversationTopIQHandler() {
        super("SetConversationTopIQHandler");
    }

    @Override
    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        JID fromJID = packet.getFrom();
        if (fromJID == null) {
            Log.warn("SetConversationTop .from is null.packet:{}", packet.toString());
            return null;
        }
        if (!IQ.Type.set.equals(packet.getType())) {
            Log.warn("SetConversationTop .type is not set.packet:{}", packet.toString());
            return null;
        }
        //节点可能为userid|xxx格式,拆分出用户id
        String userid = getUserIDByUsername(fromJID.getNode());
        IQ reply = IQ.createResultIQ(packet);
        Element elereply = reply.getElement();
        Element ele = elereply.addElement("query");
        String data = packet.getElement().elementText("query");
        JSONObject json = JSON.parseObject(data);
        String targetid =null;
        String istop = null;
        // Both values are read as strings, so a JSON number or boolean for istop arrives as its
        // text; for example, true becomes "true".
        if (json != null && json.containsKey("targetid")) {
            targetid = json.getString("targetid");
        }
        if (json != null && json.containsKey("istop")) {
            istop = json.getString("istop");
        }
        DatabaseUtil db = new DatabaseUtil();
        db.setOFConversationTop(userid,targetid,istop);
        Map<String, Object> result = new HashMap<>();
        // The reply reports 0 regardless of what the database call did.
        result.put("result", 0);
        ele.addText(JSON.toJSONString(result).toString());
        return reply;
    }



    @Override
    public IQHandlerInfo getInfo() {
        return this.info;
    }


    /**
     * Returns the text before the first "|". For example, "1001|web" gives "1001" and "a|b|c"
     * gives "a"; a name without "|" comes back whole.
     */
    private String getUserIDByUsername(String username){
        if(username.contains("|")){
            int index = username.indexOf("|");
            return username.substring(0,index);
        }
        else{
            return username;
        }
    }
}
