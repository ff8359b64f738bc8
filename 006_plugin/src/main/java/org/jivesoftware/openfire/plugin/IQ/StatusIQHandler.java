/*
 * Reports the presence of a client-supplied list of user ids and subscribes the requester to those
 * ids. handleIQ parses the JSON array in the query text and drops blank, duplicate and over-limit
 * ids. It reads each remaining id's pc and mobile status from StatusUtils and routes it through
 * one of four branches. fillReply then writes the non-empty sets as a JSON array into the reply's
 * query element. The subscription uses the requester's numeric uid from getUidFromJID and an
 * expiry chosen by the requester's JID resource. All of this runs only while StatusUtils reports
 * both the status feature and its sync interface open.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zalmevel.util.msgpush.RobotDbUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.PerfmanCollector;
import org.jivesoftware.openfire.plugin.util.StatusEnum;
import org.jivesoftware.openfire.plugin.util.StatusSuscribeUtil;
import org.jivesoftware.openfire.plugin.util.StatusUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.PacketError;

/**
 * 状态获取，主要提供任意一个或n多个uid对象的在线状态，
 * 包含在线、离线，并且要求通过xmpp点对点返回。
 */
public class StatusIQHandler extends IQHandler {
    /**
     * 日志.
     */
    private static final Logger Log = LoggerFactory.getLogger(StatusIQHandler.class);

    /**
     * 消息 handler 信息.
     */
    private IQHandlerInfo info = new IQHandlerInfo(COMMAND, STATUS_XMLNS);

    /**
     * 命令标识.
     */
    private static final String COMMAND = "query";

    /**
     * 状态命名空间.
     */
    private static final String STATUS_XMLNS = "http://zalmevel.com.cn/status";



    /**
     * 构造函数.
     *
     * @param moduleName module name
     */
    public StatusIQHandler(String moduleName) {
        super(moduleName);
        Log.info("init status iq handler");
    }

    /**
     * 根据指定的实体ID列表返回实体的在线状态，并为请求方订阅这些实体的状态.
     * Request packets ,for example:
     *  <iq type='get' to='' from=''>
     * 	  <query>[1,2,6,9,7]</query>
     *  </iq>
     *  Result:
     *  <query>[{"onlineUsers":[...]},{"offlineUsers":[...]},{"allOnlineUsers":[...]},{"away":[...]}]</query>
     *  空的列表不写入结果.
     *
     * @param packet
     * @return {@link IQ}
     * @throws UnauthorizedException
     */
    @Override
    public IQ handleIQ(IQ packet) throws UnauthorizedException {

        // The result IQ is built up front so the disabled branch below can return it carrying an
        // error.
        IQ reply = IQ.createResultIQ( packet );
        if (StatusUtils.isStatusOpen() && StatusUtils.isStatusSyncOpen()) {
            // 校验数据，packet合法性判断
            if (packet.getFrom() == null) {
                // A sender-less packet is dropped with null before it is counted or parsed.
                Log.debug("invalid packet, no handle, packet id:{}", packet.getID());
                return null;
            }

            // The query counter is incremented before the type check, so non-get requests are
            // counted too.
            PerfmanCollector.incrStatusQueryCaculater();
            String data = packet.getElement().elementText(COMMAND);
            Element elereply = reply.getElement();
            // The empty query child is added before the type check, so a non-get request gets back
            // a result with an empty query element.
            Element ele = elereply.addElement(COMMAND);

            // The four branches below test mutually exclusive combinations of pcOnline and
            // mobileOnline, so each id reaches at most one of them; HashSet keeps each id once per
            // set.
            Collection<String> onlineDev = new HashSet<String>();
            Collection<String> offlineDev = new HashSet<String>();
            Collection<String> allOnlineDev = new HashSet<String>();
            Collection<String> awayDev = new HashSet<String>();

            // uidList both deduplicates the request and becomes the set of ids the requester is
            // subscribed to.
            Set<String> uidList = new HashSet<String>();

            Log.debug("get status, from jid:{}, uid array:{}, request id:{}",
                    packet.getFrom().toString(), data, packet.getID());

            if (packet.getType().equals(IQ.Type.get)) {
                JSONArray jsonUserIdArray = JSON.parseArray(data);
                int userNum = jsonUserIdArray.size();
                // The limit counts only new, non-blank ids. With maxLimit 2 and
                // ["7","7",null,"9","4"], the first 7 counts as 1, the second 7 and null are
                // skipped, 9 counts as 2, and 4 makes 3 and ends the loop, so 4 and anything after
                // it get no status.
                int maxLimit = StatusUtils.getStatusSubscribeMaxNum();
                int validUserNum = 0;
                for (int index = 0; index < userNum; ++index) {
                    String userId = jsonUserIdArray.getString(index);
                    // getString yields null for a JSON null element; an empty string and the
                    // literal text "null" are skipped the same way.
                    if (userId == null || userId.isEmpty() || userId.equals("null")) {
                        Log.debug("query status list have null userid");
                        continue;
                    }
                    // 去重操作
                    boolean isNotAdd = uidList.add(userId);
                    if (!isNotAdd) {
                        Log.debug("already added into set, skip this userid:{}", userId);
                        continue;
                    }
                    ++validUserNum;
                    if (validUserNum > maxLimit) {
                        Log.warn("query status list too large, limit is {}, break", maxLimit);
                        break;
                    }
                    // Both device types are looked up for every id; the flags below combine them.
                    StatusEnum pcStatus = StatusUtils.getStatus(userId, "pc");
                    StatusEnum mobileStatus = StatusUtils.getStatus(userId, "mobile");

                    // Ids in RobotDbUtil.onLineUserIdList are forced online on both devices, which
                    // routes them to allOnlineDev because pcAway stays false.
                    if (RobotDbUtil.onLineUserIdList != null && RobotDbUtil.onLineUserIdList.contains(userId)) {
                        pcStatus = StatusEnum.DEV_ONLINE;
                        mobileStatus = StatusEnum.DEV_ONLINE;
                    }

                    // Only DEV_OFFLINE counts as offline, so a pc in DEV_AWAY still has pcOnline
                    // true and additionally sets pcAway.
                    boolean pcOnline = true;
                    boolean mobileOnline = true;
                    boolean pcAway = false;

                    if (pcStatus == StatusEnum.DEV_OFFLINE) {
                        pcOnline = false;
                    }
                    if (mobileStatus == StatusEnum.DEV_OFFLINE) {
                        mobileOnline = false;
                    }
                    if (pcStatus == StatusEnum.DEV_AWAY) {
                        pcAway = true;
                    }
                    if (pcOnline == false
                            && mobileOnline == false) {
                        offlineDev.add(userId);
                    }
                    // When both devices are online, an away pc defers to the mobile status via
                    // addDevList; otherwise the id is added to allOnlineDev.
                    if (pcOnline == true
                            && mobileOnline == true) {
                        if (pcAway) {
                            StatusUtils.addDevList(userId, mobileStatus, "mobile", onlineDev, offlineDev);
                        } else {
                            allOnlineDev.add(userId);
                        }
                    }
                    // When only the pc is online, an away pc puts the id in awayDev; otherwise
                    // addDevList files it by its pc status.
                    if (mobileOnline == false
                            && pcOnline == true) {
                        if (pcAway) {
                            awayDev.add(userId);
                        } else {
                            StatusUtils.addDevList(userId, pcStatus, "pc", onlineDev, offlineDev);
                        }
                    }
                    // When only mobile is online, the id is filed by its mobile status.
                    if (mobileOnline == true
                            && pcOnline == false) {
                        StatusUtils.addDevList(userId, mobileStatus, "mobile", onlineDev, offlineDev);
                    }
                }
                JID fromJid = packet.getFrom();
                // The requester's uid is the numeric id taken from its JID node, and the resource
                // picks the subscription expiry.
                String fromUid = getUidFromJID(fromJid);
                String fromResource = fromJid.getResource();

                // pc requesters get the pc expiry and mobile or pad requesters the mobile expiry;
                // any other resource still receives statuses but gets no subscription.
                if ("pc".equals(fromResource)) {
                    StatusSuscribeUtil.asyncSubscribeStatus(fromUid, uidList, StatusUtils.getStatusPcExpire());
                } else if ("mobile".equals(fromResource)
                        || "pad".equals(fromResource)) {
                    StatusSuscribeUtil.asyncSubscribeStatus(fromUid, uidList, StatusUtils.getStatusMobileExpire());
                } else {
                    Log.error("unknown resource get status, no subscribe status, from jid:{}", fromJid);
                }

                // fillReply runs only for get requests, after all ids have been classified.
                fillReply(ele, onlineDev, offlineDev, allOnlineDev, awayDev);
            }
            return reply;

        } else {
            Log.debug("system closed the status sync interface.");
            // When the feature or its sync interface is off, the client gets the result IQ turned
            // into a not_allowed error instead of statuses.
            reply.setError(PacketError.Condition.not_allowed);
            return reply;

        }
    }

    /**
     * 根据客户端 jid node获取 userid
     *
     * @param jid
     * @return userid
     */
    private String getUidFromJID(JID jid) {
        // A null JID yields null. Otherwise the node is passed through StatusUtils.conNodeToID and
        // accepted only if it is all digits, so a missing or non-numeric node also yields null.
        if (null == jid) {
            return null;
        }
        String node = jid.getNode();
        node = StatusUtils.conNodeToID(node);
        if (StringUtils.isNumeric(node)) {
            return node;
        }
        return null;
    }

    /**
     * fill the reply element with the non-empty status lists as a json string.
     *
     * @param ele
     * @param offlineDev
     */
    private void fillReply(Element ele, Collection<String> onlineDev,
                           Collection<String> offlineDev, Collection<String> soffline, Collection<String> away) {
        // Only ele and onlineDev are null-checked; handleIQ always passes four new HashSets.
        if (ele == null || onlineDev == null) {
            return;
        }
        // Each non-empty set becomes its own single-key object in the array, in the fixed order
        // onlineUsers, offlineUsers, allOnlineUsers, away. With onlineDev {"3"} and away {"5"},
        // the text is [{"onlineUsers":["3"]},{"away":["5"]}].
        JSONArray array = new JSONArray();
        Map<String, Collection<String>> resultMap = new HashMap<String, Collection<String>>();
        if (!onlineDev.isEmpty()) {
            resultMap = new HashMap<String, Collection<String>>();
            resultMap.put("onlineUsers", onlineDev);
            array.add(resultMap);
        }
        if (!offlineDev.isEmpty()) {
            resultMap = new HashMap<String, Collection<String>>();
            resultMap.put("offlineUsers", offlineDev);
            array.add(resultMap);
        }
        // soffline receives the allOnlineDev set from handleIQ and is written under
        // allOnlineUsers.
        if (!soffline.isEmpty()) {
            resultMap = new HashMap<String, Collection<String>>();
            resultMap.put("allOnlineUsers", soffline);
            array.add(resultMap);
        }
        if (!away.isEmpty()) {
            resultMap = new HashMap<String, Collection<String>>();
            resultMap.put("away", away);
            array.add(resultMap);
        }

        try {
            // If every set is empty the query text is []; a serialization failure is only logged
            // and leaves the query element empty.
            String content = array.toString();
            ele.addText(content);
            Log.debug("show status content:{}", content);
        } catch (Exception e) {
            Log.warn("fill status reply failed, make json str error, e:{}", e.getMessage());
        }
    }


    /**
     * get iq handler info
     *
     * @return IQHandlerInfo
     */
    @Override
    public IQHandlerInfo getInfo() {
        return info;
    }
}
