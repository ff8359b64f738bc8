/*
 * Answers a feature-discovery IQ in the serverFun namespace. A get request gets a result IQ whose
 * query child holds a JSON object mapping feature names to "1" (supported) or "0" (not supported).
 * Most flags are fixed at "1". isGBK and onlineStatus are read afresh on each request, from
 * EncodingUtils and from a server property.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.zalmevel.util.EncodingUtils;

import java.util.HashMap;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

/**
 * 群聊功能处理器
 *
 */
public class GroupFunIQHandle extends IQHandler {

    private IQHandlerInfo info;
    private String GROUP_XMLNS = "http://zalmevel.com.cn/serverFun";
    private static final Logger Log = LoggerFactory.getLogger(GroupFunIQHandle.class);

    public GroupFunIQHandle() {
        super("GroupFunIQHandle");
        // The handler is matched to incoming IQs whose child element is "query" in GROUP_XMLNS,
        // and the reply reuses that element name.
        info = new IQHandlerInfo("query", GROUP_XMLNS);
    }

    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        // 统一返回标号：1：支持该功能，0：不支持该功能

        HashMap<String, String> result = new HashMap<String, String>();
        JID fromJID = packet.getFrom();
        // A missing sender is only logged; processing continues and the reply is still built from
        // the packet.
        if (fromJID == null) {
            Log.error("GroupFunIQHandle,fromJID is null,packet={}", packet.toString());
        }
        IQ reply = IQ.createResultIQ(packet);
        Element elereply = reply.getElement();
        Element ele = elereply.addElement("query");

        if (packet.getType().equals(IQ.Type.get)) {
            // 判断是否支持群头像功能
            result.put("setGroupIcon", "1");
            // 判断是否支持更换群管理员功能
            result.put("changeGroupAdmin", "1");
            // 判断是否支持查看历史消息功能
            result.put("getHistoryMsg", "1");
            // 判断是否使用GBK编码
            result.put("isGBK", EncodingUtils.isGBK() ? "1" : "0");

            // 判断是否支持在线状态
            boolean isStatusOpen = JiveGlobals.getBooleanProperty("optimize.status.switch.open", false);
            // When the property is unset, the default false yields "0".
            result.put("onlineStatus", isStatusOpen ? "1" : "0");
            // 判断删除群存储方式
            result.put("deleteGroup", "1");

            // 已读查看接口
            result.put("getMsgRead", "1");

        } else {
            // Any other type, such as set, still gets a result IQ, but its query text is the empty
            // JSON object "{}".
            Log.warn("GroupFunIQHandle ignore unknown request type");
        }
        ele.addText(JSON.toJSONString(result).toString());

        return reply;
    }

    @Override
    public IQHandlerInfo getInfo() {
        return info;
    }
}
