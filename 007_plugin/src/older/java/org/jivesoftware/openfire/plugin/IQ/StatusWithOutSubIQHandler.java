/*
 * Answers an XMPP get IQ listing user ids in JSON with each user's presence, without subscribing
 * the sender to later changes. handleIQ first checks the global status switches. It then walks the
 * deduplicated ids up to a configured cap and picks one device status per user according to
 * StatusNotifyPlugin.pcFirst. fillReply renders the collected sets as JSON text in the result's
 * query element. The handler is bound to its own namespace through getInfo, so its requests never
 * reach the subscribing status handler.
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
import org.jivesoftware.openfire.plugin.util.StatusUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.PacketError;

/**
 * 接收IQ协议，查询在线状态
 * Status：<iq type="get" to="xxxx@im.example/yyyy" from="test@im.example/yyyy"><query xmlns="{STATUS_XMLNS}">["1","2","3"]</query></iq>
 * 和StatusIQHandler查询在线状态的逻辑的区别是：
 * StatusIQHandler里，查询在线状态时，还会以查询者所处的终端来进行订阅。
 * 此接口仅查询，而不订阅。
 */
public class StatusWithOutSubIQHandler extends IQHandler {

    private final static Logger Log = LoggerFactory.getLogger(StatusWithOutSubIQHandler.class);

    /**
     * This namespace differs from the subscribing handler's, and it is what lets the two coexist
     * for the same query element.
     */
    private IQHandlerInfo info = new IQHandlerInfo("query", "http://zalmevel.com.cn/statuswithoutsub");
    private static final String COMMAND = "query";
    private static final String STATUS_XMLNS = "http://zalmevel.com.cn/statuswithoutsub";

    public StatusWithOutSubIQHandler() {
        // The module name is fixed here rather than passed in by the creator.
        super("StatusWithOutSubIQHandler");
        Log.info("init status iq handler");
    }

    @Override
    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        IQ reply = IQ.createResultIQ(packet);
        // Both switches must be on; otherwise the reply carries a not_allowed error and no status
        // data.
        if (!StatusUtils.isStatusOpen() || !StatusUtils.isStatusSyncOpen()) {
            Log.debug("system closed the status sync interface.");
            reply.setError(PacketError.Condition.not_allowed);
            return reply;
        }

        // A packet lacking a from address gets no reply at all, since null is returned.
        if (packet.getFrom() == null) {
            Log.debug("invalid packet, no handle, packet id:{}", packet.getID());
            return null;
        }

        //统计
        PerfmanCollector.incrStatusQueryCaculater();
        String data = packet.getElement().elementText(COMMAND);
        Element elereply = reply.getElement();
        // The query element is created before the type check, so only a get request gets JSON
        // content; other types receive it empty.
        Element ele = elereply.addElement("query");
        Collection<String> onlineDev = new HashSet<>();
        Collection<String> offlineDev = new HashSet<>();
        Collection<String> allOnlineDev = new HashSet<>();

        Set<String> uidList = new HashSet<>();

        Log.debug("get status, from jid:{}, uid array:{}, request id:{}", packet.getFrom().toString(), data, packet.getID());

        if(packet.getType().equals(IQ.Type.get)) {
            String stanza = data;
            // Parses the query text, e.g. ["7","8"], as a JSON array of user-id strings.
            JSONArray jsonUserIdArray = JSON.parseArray(stanza);
            int userNum = jsonUserIdArray.size();
            int maxLimit = StatusUtils.getStatusSubscribeMaxNum();
            int validUserNum = 0;

            for (int index=0; index<userNum; index++) {
                String userId = jsonUserIdArray.getString(index);
                // Blank ids, JSON nulls and the string "null" are skipped and do not use up the
                // cap.
                if (userId == null || userId.isEmpty() || userId.equals("null")) {
                    Log.debug("query status list have null userid");
                    continue;
                }

                // Duplicates fail Set.add and are skipped before validUserNum is incremented, so
                // the cap counts distinct ids only.
                boolean isNotAdd = uidList.add(userId);
                if (!isNotAdd) {
                    Log.debug("already added into set, skip this userid:{}", userId);
                    continue;
                }

                validUserNum ++;
                // With maxLimit 1 and ["7","7","8"]: "7" counts 1, the repeat is skipped, and "8"
                // counts 2, exceeding the cap, so only "7" is answered.
                if (validUserNum > maxLimit) {
                    Log.warn("query status list too large, limit is {}, break", maxLimit);
                    break;
                }

                //获取PC端和移动端状态
                StatusEnum pcStatus = StatusUtils.getStatus(userId, "pc");
                StatusEnum mobileStatus = StatusUtils.getStatus(userId, "mobile");
                // pcFirst chooses which device is tried first. The other device's status is used
                // only when the first is offline, and then it is used even if it is offline too.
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
                // Users with neither device offline are also listed under allOnlineUsers, next to
                // their online or offline entry.
                if(mobileStatus != StatusEnum.DEV_OFFLINE && pcStatus != StatusEnum.DEV_OFFLINE){
                    allOnlineDev.add(userId);
                }
            }

            // Unlike the subscribing handler, the collected ids are only reported; nothing is
            // subscribed.
            fillReply(ele, onlineDev,offlineDev,allOnlineDev);
        }
        return reply;
    }

    /**
     * Turns a JID node into a numeric id via conNodeToID; a non-numeric result or a null JID gives
     * null.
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
     * Each non-empty set becomes a one-key object in a JSON array, e.g. [{"offlineUsers":["8"]}];
     * empty sets are left out, so no users gives [].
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
