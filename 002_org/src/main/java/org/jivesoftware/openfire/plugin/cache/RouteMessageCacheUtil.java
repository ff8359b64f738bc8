/*
 * Keeps routed XMPP messages per JID in a Redis sorted set scored by caller-supplied times. Each
 * set is trimmed to its 1000 highest-scored members, and messages are handed back as
 * OfflineMessage objects that are removed as they are read. getInstance must be called first and
 * must return non-null, because it is the only place the static pool is assigned and the other
 * methods use the pool without a null check. Two flag keys decide whether a database lookup is
 * still needed: a global timestamp key and a per-user key.
 */
package org.jivesoftware.openfire.plugin.cache;

import com.zalmevel.cache.redis.RedisPoolMgr;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jivesoftware.openfire.OfflineMessage;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.util.XMPPDateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

import redis.clients.jedis.Tuple;

/**
 * xmpp消息离线存储到redis.过期时间7天.
 * 存储格式：sortSet.
 * redis-key组成：路由消息+JID
 * 存入新消息后，超过1000条则删除最旧的，只保留1000条消息。
 */
public class RouteMessageCacheUtil {

    private static final Logger logger = LoggerFactory.getLogger(RouteMessageCacheUtil.class);

    private static RedisPoolMgr redisPoolMgr = null;

    private static volatile RouteMessageCacheUtil instance ;

    private static String keyFlag = "Route_Message_";

    /**
     * Used alone as the global timestamp key and, with a JID appended, as the per-JID flag read by
     * isHasGetRouteMessageForDB.
     */
    private static String hasGetRouteMessageKey = "Route_Message_HasGet";
    private static String hasGetRouteMessageKey_USERNAME = "RouteMessageHasGet:";
    
    private static long SAVE_ROUTE_MESSAGE_MAX_COUNT = 1000L;

    private RouteMessageCacheUtil(){

    }

    public static RouteMessageCacheUtil getInstance() {

        if (instance == null) {
            synchronized (RouteMessageCacheUtil.class) {
                if (instance == null) {
                    instance = new RouteMessageCacheUtil();
                }
            }
        }
        // Runs outside the lock on every call, so the pool is fetched again each time; while it is
        // null, callers get null even though the instance exists.
        redisPoolMgr = RedisPoolMgr.getInstance();
        if(redisPoolMgr == null){
            logger.info("\u83b7\u53d6redisPoolMgr\u5931\u8d25\uff0c\u65e5\u5fd7\u6253\u5370\u5904\uff1aRoutedMessageCacheUtil\u7684\u6784\u9020\u51fd\u6570RoutedMessageCacheUtil()");
            return null;
        }
        return instance;
    }
    
    public boolean needGetHasRouteMessage(String username) {
    	boolean result = true;
    	// The per-user key is consulted, and so created, only when the global check answers true.
    	result = needGetHasRouteMessage();
    	if(!result) {
    		return result;
    	}
    	result = isUserNeedGetRouteMessageFromDb(username);
    	return result;
    }
    
    private boolean isUserNeedGetRouteMessageFromDb(String username) {
    	String key = hasGetRouteMessageKey_USERNAME+username;
        try {
        	//如果key不存在
        	if(!redisPoolMgr.exists(key)) {
        		// The first query for a user stores "1" with a 4*24*3600 = 345,600 second lifetime
        		// and answers true; later queries inside that window find "1" and answer false.
        		redisPoolMgr.set(key, "1", 4*24*3600);
        		return true;
        	}
            String value=redisPoolMgr.get(key);
            if(!"1".equals(value)) {
            	return true;
            }
            return false;
        }catch(Exception e) {
        	logger.error("isUserNeedGetRouteMessageFromDb to redis.error:{}" , e.getMessage());
        	return true;
        }
    }
    
    private boolean needGetHasRouteMessage() {
    	boolean result = true;
    	String key = hasGetRouteMessageKey;
        try {
        	// With the key present, a stored time older than 4*24*3600*1000 = 345,600,000 ms makes
        	// the answer false; a non-numeric value makes Long.valueOf throw, which the catch
        	// turns into true.
        	if(redisPoolMgr.exists(key)){
        		//判断是否需要更新：是否大于4天
        		String value=redisPoolMgr.get(key);
                long oldTime = Long.valueOf(value);
                long curTime = System.currentTimeMillis();
                if((curTime - oldTime) > 4*24*3600*1000) {
                	result = false;
                }
        	}else {
        		//直接更新到redis
        		redisPoolMgr.set(key, String.valueOf(System.currentTimeMillis()), -1);
        	}
        	return result;
        }catch(Exception e) {
        	logger.error("needGetHasRouteMessage to redis.error:{}" , e.getMessage());
        	return true;
        }
    }
    
    public boolean isHasGetRouteMessageForDB(String JID) {
    	String key = hasGetRouteMessageKey + JID;
        try {
            String value=redisPoolMgr.get(key);
            // Only the exact text "true" counts; null or any other value gives false.
            if(!"true".equals(value)) {
            	return false;
            }
            return true;
        }catch(Exception e) {
        	logger.error("isHasGetRouteMessageForDB to redis.jid:{},error:{}" , JID , e.getMessage());
        	return false;
        }
    }

    public void put(String JID, Message message , long times){
        String msgID = message.getID();
        try {
            String key = getKey(JID);
            String value = getStringMessage(message);

            // The caller's time is the score, so ordering and trimming follow it; adding identical
            // XML again only updates that member's score, since a Redis sorted set holds each
            // member once.
            redisPoolMgr.zadd(key,times,value,7*24*3600);//过期时间：7天

            long totalCount = redisPoolMgr.zcount(key,0L,System.currentTimeMillis()*2L);
            
            long offsetCount = totalCount - SAVE_ROUTE_MESSAGE_MAX_COUNT;
            if(offsetCount > 0) {
            	// Ranks rise with score, so the oldest are dropped; for example 1003 members give
            	// offsetCount 3, ranks 0 to 2 are deleted, and 1000 remain.
            	redisPoolMgr.zremrangeByRank(key,0L,offsetCount-1);
            	logger.info("routeMessageCacheUtil,routemessage more than 1000 .and delete old routemessage.JID:{}",JID.toString());
            }
        }catch (Exception e) {
        	logger.error("saveRouteMessage to redis JID:{},message:{},error:{}" , JID , message , e.getMessage());
        	return;
        }
        logger.info("saveRouteMessage to redis.jid:{},msgid:{}",JID,msgID);
    }

    /**
     * 根据JID取出之前的消息，并把该消息从redis删除.
     * @param JID
     * @param start
     * @param end
     */
    public List<OfflineMessage> getMessages(String JID,long start, long end) {

        List<OfflineMessage> list = new ArrayList<>();

        if(JID == null || JID.isEmpty()){
            logger.warn("getRouteMessages,key is null or empty.");
            return list;
        }

        String key = getKey(JID);
        // Here start and end are rank positions, and the read is outside any try, so Redis errors
        // reach the caller.
        Set<Tuple> value = redisPoolMgr.zrangeWithScores(key,start,end);
        for (Tuple s : value) {
            OfflineMessage offlineMessage = getOfflineMessage(s.getElement(),(long)s.getScore());
            list.add(offlineMessage);
            // Only what was read is removed, so a message stored meanwhile stays for the next read.
            redisPoolMgr.zrem(key, s.getElement());
        }
        logger.info("get Route Messages .count:{},JID:{}",list.size(),JID);

        return list;
    }
    
    /**
     * 获取路由数量
     * @param jid
     * @return 数量
     */
    public int getRouteMessageSize(JID jid, long start, long end) {
    	int result = 0;
    	try {
			String key = getKey(jid.toString());
			// Unlike getMessages, start and end here are score bounds; any failure is logged and
			// reported as 0.
			result = (int)redisPoolMgr.zcount(key,start,end);
		} catch (Exception e) {
			result = 0;
			logger.error("getRouteMessageSize,jid={},{},err={}",jid.getNode(),jid.getResource(),e.getMessage());
		}
    	return result;
    }


    /**
     * redis-key
     * @param key 用户在redis中路由消息的key
     */
    private String getKey(String key){
        key = keyFlag + key;
        return key;
    }

    /**
     * 还原离线消息.
     * @param json xml
     * @return OfflineMessage
     */
    private OfflineMessage getOfflineMessage(String json,long score){

        SAXReader xmlReader = new SAXReader();
        //禁止DOCTYPE，防止外部实体注入
        try {
            // Makes the parser reject text carrying a DOCTYPE; if the parser does not support the
            // feature, it only logs a warning and parsing goes on.
            xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }catch (SAXException se){
            logger.warn("getRouteMessage failed to disable doctype, err={} ", se.getMessage());
        }
        OfflineMessage message = null;
        Date creationDate = new Date(score);
        try {
            message = new OfflineMessage(creationDate, xmlReader.read(new StringReader(json)).getRootElement());
        }catch (DocumentException e){

            try {
                // The same text is parsed a second time; if that also fails, null is returned and
                // getMessages adds that null to its list.
                message = new OfflineMessage(creationDate, xmlReader.read(new StringReader(json)).getRootElement());
            }catch (DocumentException de){
                logger.error("getRouteMessage failed to decode offline message={}, err={} ", json, de.getMessage());
            }
        }

        if (null != message) {
            Element delaytest = message.getChildElement("delay", "urn:xmpp:delay");
            // A delay element is added only when one is absent, stamped with the stored time and
            // the server domain, so receivers see when the message was stored.
            if(delaytest==null) {
            	Element delay = message.addChildElement("delay", "urn:xmpp:delay");
                delay.addAttribute("from", XMPPServer.getInstance().getServerInfo().getXMPPDomain());
                delay.addAttribute("stamp", XMPPDateTimeFormat.format(creationDate));
            }
            
        }
        return message;
    }

    /**
     * 生成xml消息.
     * @param message Message
     * @return String
     */
    private String getStringMessage(Message message){
        // The packet's XML text, which getOfflineMessage parses back into a message.
        return message.toString();
    }

}
