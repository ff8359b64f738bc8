/*
 * Offers a singleton for tracking routed messages, which can be created only when the cluster
 * Redis manager is available. put and delHasRouteMessage only log, and getMessages always returns
 * an empty list. A shared pool of 100 dom4j SAXReaders, built when the class loads with DOCTYPE
 * declarations and external entities turned off, backs the private XML-to-Message conversion.
 * Pooled readers are borrowed and returned so parsing does not build a new reader each time.
 */
package org.jivesoftware.openfire.plugin.cache;

import com.zalmevel.util.cluster.redis.ClusterRedisPoolMgr;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xmpp.packet.Message;

public class HasRoutedMessageCacheUtil {
    private static Logger Log = LoggerFactory.getLogger(HasRoutedMessageCacheUtil.class);
    private static HasRoutedMessageCacheUtil instance = null;
    private static ClusterRedisPoolMgr redisPoolMgr = null;
    private static String keyFlag = "HasRouted:MsgId:";
    private static String MsgIDKeyFlag = "HasRouted:Message:";
    private static final int POOL_SIZE = 100;// 在xml解析模块中,xml解析器池的大小

    private HasRoutedMessageCacheUtil() {
    }

    // XML解析器池
    private static BlockingQueue<SAXReader> xmlReaders = new LinkedBlockingQueue<SAXReader>(100);

    static {
        // Runs once when the class loads; a failure is logged and the class still loads, with the
        // pool possibly left incomplete.
        try {
            initSaxReader();
            Log.info("done init SaxReader, size:{}", Integer.valueOf(100));
        } catch (IllegalStateException e) {
            Log.error("Error!!! init SaxReader failed, emessage will be unusable, err={}", e.getMessage());
        }
    }
    //初始化xml解析器池
    private static void initSaxReader() throws IllegalStateException {
        xmlReaders = new LinkedBlockingQueue<SAXReader>(100);
        for (int i = 0; i < 100; i++) {
            SAXReader xmlReader = createSaxReader();
            // Sets UTF-8 on each reader before it enters the pool, so pooled and fallback readers
            // decode alike only if the fallback does the same.
            xmlReader.setEncoding("UTF-8");
            xmlReaders.add(xmlReader);
        }
    }

    //创建禁用DOCTYPE和外部实体的xml解析器
    private static SAXReader createSaxReader() {
        SAXReader xmlReader = new SAXReader();
        try {
            // If one setFeature call throws, the later ones are skipped. The reader is still
            // returned with only the features set before the failure.
            xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            Log.warn("SaxReader feature setting failed, err={}", e.getMessage());
        }
        return xmlReader;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. While the Redis
     * manager is null, it returns null and checks again on the next call.
     */
    public static synchronized HasRoutedMessageCacheUtil getInstance() {
        if (instance == null) {
            redisPoolMgr = ClusterRedisPoolMgr.getInstance();
            if (redisPoolMgr == null) {
                Log.warn("redis is not install or redis running error.");
            } else {
                instance = new HasRoutedMessageCacheUtil();
            }
        }
        return instance;
    }

    /**
     * 返回空的消息列表
     *
     * @param JID
     * @param index
     * @param end
     * @param size
     * @return
     */
    public List<Message> getMessages(String JID, long index, long end, int size) {
        // Ignores every argument and returns a new empty list on each call.
        List<Message> list = new ArrayList<Message>();

       return list;
    }

    /**
     * 只记录日志，不保存消息
     *
     * @param JID
     * @param message
     * @param times
     */

    public void put(String JID, Message message, long times) {
        // The message must be non-null, since its id is read for the log line.
        String msgID = message.getID();

        Log.info("saveHasRoutedMessage to redis.jid:{},msgid:{}", JID, msgID);
    }



    /**
     * 只记录日志，始终返回false
     *
     * @param JID
     * @param msgId
     * @return
     */
    public boolean delHasRouteMessage(String JID, String msgId) {
        // Nothing is deleted; the result is false for any input.
        boolean deleteNum = false;

        Log.info("removeHasRoutedMessage from redis.JID:{},msgId:{}", JID, msgId);
        return deleteNum;
    }


    /**
     * 用来将XML字符串转换为Message对象，使用了xml解析器池
     *
     * @param json
     * @return
     */
    private Message getMessage(String json) {
        // Waits up to one second for a pooled reader, and creates a new one on timeout or
        // interrupt. On a parse error, it logs and returns null.
        SAXReader xmlReader = null;
        Message message = null;
        try {
            try {
                xmlReader = (SAXReader) xmlReaders.poll(1L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            if (xmlReader == null) {
                xmlReader = createSaxReader();
            }
            message = new Message(xmlReader.read(new StringReader(json)).getRootElement());
        } catch (Exception e) {
            Log.error("str to message error,json:{},error:{}", json, e.getMessage());
        } finally {
            //将xmlReader放回池
            if (xmlReader != null) {
                // offer does not block; when the queue is already full, the reader is dropped, so
                // the pool never holds more than 100.
                xmlReaders.offer(xmlReader);
            }
        }

        return message;
    }




}
