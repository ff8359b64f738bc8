/*
 * Stores and retrieves bundles of message ids that are forwarded together as one merged message. A
 * set IQ whose query JSON holds "msgIds" gets a fresh UUID, which is checked against table
 * ofunitemsginfo and regenerated on collision. The bundle is then saved to the database and cached
 * in Redis, and the id is returned. A get IQ with "uniteMsgId" looks up the id list in Redis,
 * falling back to the database, then loads each message through DatabaseUtil.getMsgById, sorts
 * them by send time and returns them under "history". Replies put JSON text in a query element.
 * Packets without a sender, or of other types, get no reply.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Element;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.plugin.util.JIDUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;

public class UniteMsgIQHandler extends IQHandler {
    private IQHandlerInfo info;
    private String UNITEMSG_XMLNS = "http://zalmevel.com.cn/uniteMsg";
    private static final Logger Log = LoggerFactory.getLogger(UniteMsgIQHandler.class);

    public UniteMsgIQHandler() {
        super("UniteMsgIQHandler");
        info = new IQHandlerInfo("query", UNITEMSG_XMLNS);
    }

    @Override
    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        if (packet.getFrom() == null) {
            Log.debug("invalid iq request, from is null, id:{}", packet.getID());
            return null;
        }
        String data = packet.getElement().elementText("query");
        // Any exception in the set path, including malformed JSON, is turned into an error IQ with
        // code 500 below.
        if (IQ.Type.set.equals(packet.getType())) {//合并转发消息
              //保存合并消息关系
            try {
                JSONObject json = (JSONObject) JSON.parseObject(data);
                String uniteMsgId = uniteMsgIDUtil();
                // msgIds is kept as raw text and stored unchanged. The get path later parses it as
                // a JSON array of strings, so it must look like ["id1","id2"].
                String msgIds = null;
                if (json != null && json.containsKey("msgIds")) {
                    msgIds = json.getString("msgIds");
                }
                IQ reply = IQ.createResultIQ(packet);
                //如果合并返回去的json为null或者msgId为空的数据。表示提交异常 返回404表示
                if (uniteMsgId == null || msgIds == null) {
                    Log.info("UniteMsgIQHandler,data is null,data:{}", data);
                    Element elereply = reply.getElement();
                    Element ele = elereply.addElement("query");
                    reply.setType(IQ.Type.error);
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("code", "404");
                    resultMap.put("reason", "UniteMsgIQHandler,data is null");
                    ele.addText(JSON.toJSONString(resultMap).toString());
                    return reply;
                }
                //检查数据库中是否已存在该ID,存在则重新生成
                while (checkUniteMsgId(uniteMsgId)) {
                    uniteMsgId = uniteMsgIDUtil();
                }
                boolean result = saveUniteMsgData(uniteMsgId, msgIds);
                if (result) {
                    Element elereply = reply.getElement();
                    Element ele = elereply.addElement("query");
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("code", "200");
                    resultMap.put("uniteMsgId", uniteMsgId);
                    ele.addText(JSON.toJSONString(resultMap).toString());
                    return reply;
                } else {
                    Element elereply = reply.getElement();
                    Element ele = elereply.addElement("query");
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("code", "500");
                    ele.addText(JSON.toJSONString(resultMap).toString());
                    return reply;
                }
            } catch (Exception e) {
                Log.error("UniteMsgIQHandler .error:{} data:{}", e.getMessage(), data);
                IQ error = IQ.createResultIQ(packet);
                Element elereply = error.getElement();
                Element ele = elereply.addElement("query");
                error.setType(IQ.Type.error);
                Map<String, String> resultMap = new HashMap<>();
                resultMap.put("code", "500");
                resultMap.put("reason", "service error");
                ele.addText(JSON.toJSONString(resultMap).toString());
                return error;
            }
        } else if(IQ.Type.get.equals(packet.getType())){//获取合并消息详情
            // json may be null for an absent body; the null check below covers that case.
            JSONObject json=(JSONObject)JSON.parseObject(data);
            String uniteMsgId= null;
            if(json!=null && json.containsKey("uniteMsgId")){
                uniteMsgId=json.getString("uniteMsgId");
            }
            // Missing and empty ids both give an error IQ with code 404.
            if(uniteMsgId==null || uniteMsgId.isEmpty()){
                Log.info("uniteMsgId is null,data:{}", data);
                IQ reply = IQ.createResultIQ(packet);
                reply.setType(IQ.Type.error);
                Element elereply = reply.getElement();
                Element ele = elereply.addElement("query");
                Map<String, String> resultMap = new HashMap<>();
                resultMap.put("code", "404");
                resultMap.put("reason", "uniteMsgId is null");
                ele.addText(JSON.toJSONString(resultMap).toString());
                return reply;
            }
            IQ reply = IQ.createResultIQ(packet);
            Element elereply = reply.getElement();
            Element ele = elereply.addElement("query");
            List<String> msgIdList = getUniteMsgIds(uniteMsgId);
            // When no ids are found, the reply keeps an empty query element with no history text.
            if(msgIdList!=null && msgIdList.size()>0){
                List<Map<String, String>> msgList = new ArrayList<Map<String, String>>();
                // The reading user's id is derived from the sender node by JIDUtil and passed,
                // together with true, to getMsgById for each message.
                String userId= JIDUtil.conNodeToID(packet.getFrom().getNode());
                DatabaseUtil db=new DatabaseUtil();
                for(String msgId:msgIdList){
                    Map<String, String> resultMap = db.getMsgById(msgId,userId,true);
                    // Messages that come back null or empty are dropped, so history may hold fewer
                    // entries than there are ids.
                    if(resultMap != null && !resultMap.isEmpty()){
                        msgList.add(resultMap);
                    }
                }
                //对根据msgId查询出的消息按照时间正序排列
                Collections.sort(msgList, new Comparator<Map<String, String>>() {
                    @Override
                    public int compare(Map<String, String> o1, Map<String, String> o2) {
                        long t1 = 0;
                        long t2 = 0;
                        try {
                            t1 = Long.parseLong(o1.get("sendTime"));
                        } catch (NumberFormatException e) {
                        }
                        try {
                            t2 = Long.parseLong(o2.get("sendTime"));
                        } catch (NumberFormatException e) {
                        }
                        // Comparing explicitly returns -1, 0 or 1 without subtracting the longs,
                        // whose difference could overflow an int.
                        if (t2 < t1) {
                            return 1;
                        }else if(t2 == t1){
                            return 0;
                        }else{
                            return -1;
                        }

                    }
                });
                Map<String,Object> result = new HashMap<String,Object>();
                result.put("history",msgList);
                ele.addText(JSON.toJSONString(result).toString());
            }
            return reply;
        } else {
            return null;
        }
    }

    /**
     * Produces a random UUID string of 36 characters in the 8-4-4-4-12 hex form.
     */
    private String uniteMsgIDUtil() {
        String uuid = UUID.randomUUID().toString();
        return uuid;
    }

    /**
     * 查询合并消息列表,优先从redis读取,没有再查数据库
     */
    private static List<String> getUniteMsgIds(String uniteMsgId){
        List<String> list = new ArrayList<String>();
        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        String strValue=null;
        if(redisPoolMgr!=null){
            // The Redis key prefix "uinteMsg:" must match the one written in saveUniteMsgData.
            strValue= redisPoolMgr.get("uinteMsg:" + uniteMsgId);
        }
        // A Redis miss, an empty value or an absent pool all fall through to the database.
        if(strValue==null || strValue.isEmpty()){
            Connection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("select * from ofunitemsginfo where uniteMsgId = ? ");
                pstmt.setString(1, uniteMsgId);
                rs= pstmt.executeQuery();
                // If several rows share the id, the last row read wins.
                while (rs.next()) {
                    strValue=rs.getString("msgIds");
                }
            } catch (SQLException e) {
                Log.error("getUniteMsgIds .error :{} ,uniteMsgId : {}", e.getMessage(), uniteMsgId);
            } finally {
                DbConnectionManager.closeConnection(rs,pstmt, con);
            }
        }
        // A null strValue gives a null array and thus an empty list. Each element is cast to
        // String, so elements are expected to be JSON strings.
        JSONArray jsonList=JSONArray.parseArray(strValue);
        if(jsonList!=null){
            for(Object s:jsonList){
                list.add((String)s);
            }
        }
        return list;
    }

    /**
     *查询数据库检查uniteMsgId是否已存在
     *@return  存在true 不存在false
     */
    private static boolean checkUniteMsgId(String uniteMsgId) {
        boolean uniteMsg = false;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("select * from ofunitemsginfo where uniteMsgId = ? ");
            pstmt.setString(1, uniteMsgId);
             rs= pstmt.executeQuery();
            // Any matching row sets the flag; the loop only logs each match.
            while (rs.next()) {
                Log.info("checkUniteMsgId uniteMsgId MsgId exist.uniteMsgId :{} ", uniteMsgId);
                uniteMsg = true;
            }
        } catch (SQLException e) {
            Log.error("checkUniteMsgId .error :{} ,uniteMsgId : {}", e.getMessage(), uniteMsgId);
            return uniteMsg;
        } finally {
            DbConnectionManager.closeConnection(rs,pstmt, con);
        }
        return uniteMsg;
    }


    /**
     * 保存合并转发关联
     */
    private static boolean saveUniteMsgData(String uniteMsgId, String msgIds) {
        Log.info("saveUniteMsgData . uniteMsgId :{} ,msgIds :{} ", uniteMsgId, msgIds);
        Connection con = null;
        PreparedStatement pstmt = null;
        // This flag is set only after the insert succeeds; the early return in catch skips caching
        // entirely.
        boolean needRecordToRedis=false;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("insert into ofunitemsginfo (uniteMsgId,msgIds) values(?,?) ");
            pstmt.setString(1, uniteMsgId);
            pstmt.setString(2, msgIds);
            pstmt.executeUpdate();
            needRecordToRedis=true;
        } catch (SQLException e) {
            Log.error("saveUinteMsgDate error: {} ,uniteMsgId : {} ,msgIds : {}", e.getMessage(), uniteMsgId, msgIds);
            return false;
        } finally {
            // The two-argument close is used because an insert opens no ResultSet.
            DbConnectionManager.closeConnection(pstmt, con);
        }
        if(needRecordToRedis){
            RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
            if (redisPoolMgr != null) {
                Log.info("saveUniteMsgDataToRedis . uniteMsgId :{} ,msgIds :{} ", uniteMsgId, msgIds);
                // Caches the raw msgIds text for 48*60*60 = 172800 seconds (two days); after
                // expiry, getUniteMsgIds reads the database row instead.
                redisPoolMgr.setex("uinteMsg:" + uniteMsgId, msgIds, 48*60*60);
            }
        }
        // Returns true once the insert has succeeded, whether or not Redis was available.
        return true;
    }

    @Override
    public IQHandlerInfo getInfo() {
        return info;
    }
}
