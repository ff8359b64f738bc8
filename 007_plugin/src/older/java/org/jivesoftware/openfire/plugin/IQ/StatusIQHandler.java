/*
 * Answers an XMPP get IQ whose query text is a JSON array of user ids, reporting each user's
 * presence and, for pc or mobile senders, asynchronously subscribing the sender to those users'
 * status. handleIQ checks the StatusUtils switches first. It then reads the pc and mobile status
 * of each distinct id, up to a configured limit, and files the ids into online, offline and
 * both-online sets. fillReply writes the non-empty sets as JSON text into the reply's query
 * element. getInfo supplies the element name and namespace used to route matching IQs here.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.PerfmanCollector;
import org.jivesoftware.openfire.plugin.StatusNotifyPlugin;
import org.jivesoftware.openfire.plugin.util.StatusEnum;
import org.jivesoftware.openfire.plugin.util.StatusSuscribeUtil;
import org.jivesoftware.openfire.plugin.util.StatusUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.PacketError;

/**
 * 接收IQ协议，查询在线状态，并以查询者所处的终端订阅被查询者的状态
 * Status：<iq type="get" to="xxxx@im.example/yyyy" from="test@im.example/yyyy"><query xmlns="{STATUS_XMLNS}">["1","2","3"]</query></iq>
 */
public class StatusIQHandler extends IQHandler {

    private final static Logger Log = LoggerFactory.getLogger(StatusIQHandler.class);

    /**
     * Routing key: a query child in the status namespace, the same string that is held again in
     * STATUS_XMLNS.
     */
    private IQHandlerInfo info = new IQHandlerInfo("query", "http://zalmevel.com.cn/status");
    private static final String COMMAND = "query";
    private static final String STATUS_XMLNS = "http://zalmevel.com.cn/status";

    public StatusIQHandler(String moduleName) {
        super(moduleName);
        Log.info("init status iq handler");
    }

    @Override
    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        IQ reply = IQ.createResultIQ(packet);
        // If either switch is off, the sender still gets an answer, but it is a not_allowed error
        // with no status data.
        if (!StatusUtils.isStatusOpen() || !StatusUtils.isStatusSyncOpen()) {
            Log.debug("system closed the status sync interface.");
            reply.setError(PacketError.Condition.not_allowed);
            return reply;
        }

        // With no sender there is nobody to answer or subscribe, so null is returned instead of a
        // reply.
        if (packet.getFrom() == null) {
            Log.debug("invalid packet, no handle, packet id:{}", packet.getID());
            return null;
        }

        //统计
        PerfmanCollector.incrStatusQueryCaculater();
        // Text of the request's query child, expected to be a JSON array of id strings such as
        // ["1","2","3"].
        String data = packet.getElement().elementText(COMMAND);
        Element elereply = reply.getElement();
        // The reply's query element is added before the type check, so a non-get IQ gets a result
        // with an empty query element.
        Element ele = elereply.addElement(COMMAND);
        // Sets keep each id once per category; their iteration order, and so the order of ids in
        // the reply, is unspecified.
        Collection<String> onlineDev = new HashSet<>();
        Collection<String> offlineDev = new HashSet<>();
        Collection<String> allOnlineDev = new HashSet<>();

        Set<String> uidList = new HashSet<>();

        Log.debug("get status, from jid:{}, uid array:{}, request id:{}", packet.getFrom().toString(), data, packet.getID());

        if(packet.getType().equals(IQ.Type.get)) {
            String stanza = data;
            JSONArray jsonUserIdArray = JSON.parseArray(stanza);
            int userNum = jsonUserIdArray.size();
            int maxLimit = StatusUtils.getStatusSubscribeMaxNum();
            int validUserNum = 0;

            for (int index=0; index<userNum; index++) {
                String userId = jsonUserIdArray.getString(index);
                // Empty entries, JSON nulls and the literal string "null" are skipped before they
                // can count toward maxLimit.
                if (userId == null || userId.isEmpty() || userId.equals("null")) {
                    Log.debug("query status list have null userid");
                    continue;
                }

                // Set.add returns false for an id already seen, so repeats are skipped without
                // counting toward the limit.
                boolean isNotAdd = uidList.add(userId);
                if (!isNotAdd) {
                    Log.debug("already added into set, skip this userid:{}", userId);
                    continue;
                }

                validUserNum ++;
                // With maxLimit 2 and ["1","1","2","3"]: "1" counts 1, the second "1" is skipped,
                // "2" counts 2, and "3" counts 3 and ends the loop before its status is read.
                if (validUserNum > maxLimit) {
                    Log.warn("query status list too large, limit is {}, break", maxLimit);
                    break;
                }

                //获取PC端和移动端状态
                StatusEnum pcStatus = StatusUtils.getStatus(userId, "pc");
                StatusEnum mobileStatus = StatusUtils.getStatus(userId, "mobile");
                // One device is reported per user. With pcFirst, pc is used unless it is offline;
                // otherwise mobile is used unless it is offline. The fallback device is used
                // whatever its own status.
                if(StatusNotifyPlugin.pcFirst){
                    if(pcStatus == StatusEnum.DEV_OFFLINE){
                        StatusUtils.addDevList(userId, mobileStatus,"mobile", onlineDev, offlineDev);
                    }else{
                        StatusUtils.addDevList(userId, pcStatus,"pc", onlineDev, offlineDev);
                    }
                }else{
                    if(mobileStatus != StatusEnum.DEV_OFFLINE){
                        StatusUtils.addDevList(userId, mobileStatus,"mobile", onlineDev, offlineDev);
                    }else{
                        StatusUtils.addDevList(userId, pcStatus,"pc", onlineDev, offlineDev);
                    }
                }
                // An id lands here only when neither device is offline, in addition to its entry
                // in the online or offline set.
                if(mobileStatus != StatusEnum.DEV_OFFLINE && pcStatus != StatusEnum.DEV_OFFLINE){
                    allOnlineDev.add(userId);
                }
            }

            JID fromJid = packet.getFrom();
            // Subscriber id is the numeric form of the sender's node, or null when it is not
            // numeric.
            String fromUid = getUidFromJID(fromJid);
            String fromResource = fromJid.getResource();

            // The subscription expiry depends on the device the query came from; other resources
            // get the status answer but no subscription.
            if ("pc".equals(fromResource)) {
                StatusSuscribeUtil.asyncSubscribeStatus(fromUid, uidList, StatusUtils.getStatusPcExpire());
            } else if ("mobile".equals(fromResource)) {
                StatusSuscribeUtil.asyncSubscribeStatus(fromUid, uidList, StatusUtils.getStatusMobileExpire());
            } else {
                //非标准resource的请求，不予以订阅，记录日志
                Log.error("unknown resource get status, no subscribe status, from jid:{}", fromJid);
            }

            fillReply(ele, onlineDev,offlineDev,allOnlineDev);
        }
        return reply;
    }

    /**
     * Maps the node through conNodeToID and accepts it only if StringUtils.isNumeric passes; a
     * null JID gives null.
     */
    private String getUidFromJID(JID jid) {
        if (jid == null) {
            return null;
        }
        String node = jid.getNode();
        node = StatusUtils.conNodeToID(node);
        if(StringUtils.isNumeric(node)){
            return node;
        }
        return null;
    }

    /**
     * For online {1}, offline {2} and an empty both-online set, the text is
     * [{"onlineUsers":["1"]},{"offlineUsers":["2"]}]. With all three sets empty it is [].
     */
    private void fillReply(Element ele, Collection<String> onlineDev, Collection<String> offlineDev, Collection<String> allOnlineDev) {
        if (ele == null || onlineDev == null) {
            return;
        }

        JSONArray array = new JSONArray();
        Map<String,Collection<String>> resultMap = new HashMap<String,Collection<String>>();
        if(!onlineDev.isEmpty()){
            resultMap = new HashMap<String,Collection<String>>();
            resultMap.put("onlineUsers", onlineDev);
            array.add(resultMap);
        }
        if(!offlineDev.isEmpty()){
            resultMap = new HashMap<String,Collection<String>>();
            resultMap.put("offlineUsers", offlineDev);
            array.add(resultMap);
        }
        if(!allOnlineDev.isEmpty()){
            resultMap = new HashMap<String,Collection<String>>();
            resultMap.put("allOnlineUsers", allOnlineDev);
            array.add(resultMap);
        }
        try {
            String content = array.toString();
            ele.addText(content);
            Log.debug("show status content:{}", content);
        } catch (Exception e) {
            Log.warn("fill status reply failed, make json str error, e:{}", e.getMessage());
        }
    }

    @Override
    public IQHandlerInfo getInfo() {
        return info;
    }

}
