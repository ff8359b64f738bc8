/*
 * Records status subscriptions in Redis sorted sets, one per watched uid under the key
 * substatus_<uid>, with the subscriber uid as member and its expiry Unix second as score.
 * asyncSubscribeStatus turns each target into a task for one queue-backed BatchStatusSubscriber. A
 * lazily built singleton manager starts that subscriber on a fixed thread pool, where it drains
 * the queue through subscribeStatus until StatusConfig's shutdown flag is set.
 * getSubscribeStatusList reads back the subscribers whose expiry is still in the future.
 */
package org.jivesoftware.openfire.plugin.util;

import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.util.ThreadPoolFactory;
import com.zalmevel.util.WStringUtils;
import com.zalmevel.util.threadpool.FixedThreadPoolImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.openfire.plugin.PerfmanCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusSuscribeUtil {
	private static final Logger Log = LoggerFactory.getLogger(StatusSuscribeUtil.class);
    // 订阅存入redis filed的key
	private static final String SubscribeKeyFormat = "substatus_%s";
	/**
	 * Upper bound for the score range query; scores above it are not returned.
	 */
	private static final String Max32BitUnixTimeStamp = "2147483647";   // 最大的32bit的时间戳 2038

    /**
     * 异步订阅状态
     *
     * @param fUid       订阅状态的来源uid
     * @param subsUidList  要订阅的uid列表，即想订阅他的状态变化的人
     * @param expireSecond 过期时间，即秒
     * @return 0正常, 1参数错误
     */
    public static int asyncSubscribeStatus(String fUid, Collection<String> subsUidList, int expireSecond) {
        // Only fUid is checked; a null subsUidList throws NullPointerException in the loop below.
        if (WStringUtils.isEmpty(fUid)) {
            Log.error("from uid is empty, no subscribe status");
            return 1;
        }

        // One expiry is computed for all targets: a current second of 1000 with expireSecond 600
        // gives 1600.
        long futureSecond = System.currentTimeMillis() / 1000;  // 当前秒
        futureSecond += expireSecond;  // 订阅n秒后过期

        BatchStatusSubscriberMgr batchStatusSubscriberMgr = BatchStatusSubscriberMgr.getInstance();

        for (String target : subsUidList) {
            // The offer result is ignored, so once 10000 tasks are waiting, further targets are
            // dropped while 0 is still returned.
            batchStatusSubscriberMgr.addTask(new StatusSubscribeTask(fUid, target, futureSecond));
        }
        return 0;
    }

    /**
     * 订阅某人的状态，写入redis有序集合
     *
     * @param fUid      状态发起方(即是我，我订阅了某人)
     * @param subsUid   要订阅该人的状态
     * @param expireTimeStamp 订阅截至时间
     * @return redis写入结果，跳过时返回0
     */
    private static int subscribeStatus(String fUid, String subsUid, long expireTimeStamp) {
        if (fUid.equals(subsUid)) {
            // 不订阅自己的状态
            Log.debug("skip subscribe self status, uid:{}", fUid);
            return 0;
        }

        String key = makeSubscribeKey(subsUid);

        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        if (redisPoolMgr == null) {
            Log.error("redis pool not inited.");
            return 0;
        }

        // 从集合中获取要订阅人的过期时间
        Double oldExpireTimeStamp = redisPoolMgr.zscore(key, fUid);
        // intValue truncates the stored score; a new expiry equal to or earlier than the stored
        // one is skipped, so subscriptions are never shortened.
        if (null != oldExpireTimeStamp && (expireTimeStamp <= oldExpireTimeStamp.intValue())) {
            // 新的过期时间不晚于redis里的，则跳过，不修改
            Log.debug("no need subscribe, already sibscribed, fuid:{}, peer:{}, expire at:{}", fUid, subsUid, oldExpireTimeStamp.intValue());
            return 0;
        }

        // 与已有过期时间相差不到过期时长的一半，不必刷新
        if (null != oldExpireTimeStamp  && ((expireTimeStamp - oldExpireTimeStamp.intValue()) < (StatusUtils.getStatusPcExpire()/ 2))) {
            Log.debug("no need subscribe, no expired, fuid:{}, peer:{}, expire at:{}", fUid, subsUid, oldExpireTimeStamp.intValue());
            return 0;
        }

        PerfmanCollector.incrStatusSubscribeCaculater(); // 统计
        
        // 订阅方扔到订阅集合
        Log.debug("status {} subscribe {}, expire at:{}s", fUid, subsUid,expireTimeStamp);
        // 60*60*24*30 is 2,592,000 seconds; the return value of zadd is passed to run, which
        // treats non-zero as failure, while the skipped cases above return 0 and log as success.
        return redisPoolMgr.zadd(key, expireTimeStamp, fUid, 60*60*24*30);
    }

    /**
     * 查询订阅该uid状态的成员列表
     *
     * @param fUid       订阅的uid
     * @param limitCount 限定数量，只在zrangebyscore有效
     * @return 订阅者uid集合
     */
    public static Set<String> getSubscribeStatusList(String fUid, int limitCount) {
        // The current second is used as the minimum score, so expired subscribers are left out but
        // are not removed from the set.
        long currSecond = System.currentTimeMillis() / 1000;
        String key = makeSubscribeKey(fUid);
        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        if (redisPoolMgr == null) {
            Log.error("redis pool not inited.");
            return Collections.emptySet();
        }
        // limitCount caps how many members are returned.
        return redisPoolMgr.zrangeByScore(key, String.valueOf(currSecond), Max32BitUnixTimeStamp, limitCount);
    }

    private static String makeSubscribeKey(String subsUid) {
        return String.format(SubscribeKeyFormat, subsUid);
    }

    static class StatusSubscribeTask {
        private String fromUid = null;
        private String subscribeUid = null;
        private long expireSecond = 0L;

        public StatusSubscribeTask(String fromUid, String subscribeUid, long futureSecond) {
            this.fromUid = fromUid;
            this.subscribeUid = subscribeUid;
            this.expireSecond = futureSecond;
        }

        public String getFromUid() {
            return fromUid;
        }

        public void setFromUid(String fromUid) {
            this.fromUid = fromUid;
        }

        public String getSubscribeUid() {
            return subscribeUid;
        }

        public void setSubscribeUid(String subscribeUid) {
            this.subscribeUid = subscribeUid;
        }

        public long getExpireSecond() {
            return expireSecond;
        }

        public void setExpireSecond(long expireSecond) {
            this.expireSecond = expireSecond;
        }
    }

    static class BatchStatusSubscriberMgr {
        private static BatchStatusSubscriberMgr inst = null;
        private BatchStatusSubscriber batchStatusSubscriber = null;

        // singleton
        static synchronized BatchStatusSubscriberMgr getInstance() {
            if (inst == null) {
                FixedThreadPoolImpl threadPool = ThreadPoolFactory.getFixedThreadPoolImpl();
                ExecutorService executorService = threadPool.getFixedThreadPool();

                inst = new BatchStatusSubscriberMgr();
                // createSubscriber assigns the field before the task is submitted, so addTask on
                // the returned instance always finds a queue.
                executorService.execute(inst.createSubscriber());
            }

            return inst;
        }

        private BatchStatusSubscriber createSubscriber() {
            Log.info("create status subscriber");
            this.batchStatusSubscriber = new BatchStatusSubscriber();
            return this.batchStatusSubscriber;
        }

        public boolean addTask(StatusSubscribeTask task) {
            return this.batchStatusSubscriber.addTask(task);
        }

    }

    static class BatchStatusSubscriber implements Runnable {
        private BlockingQueue<StatusSubscribeTask> waitTaskQueue = null;
        /**
         * Bound of the waiting queue; when full, offer returns false at once instead of blocking.
         */
        private int taskQueueCap = 10000; // 等待处理的队列容量

        public boolean addTask(StatusSubscribeTask task) {
            return this.waitTaskQueue.offer(task);
        }

        public BatchStatusSubscriber() {
            waitTaskQueue = new LinkedBlockingQueue<>(taskQueueCap);
        }

        @Override
        public void run() {
            int printInterval = 0;
            Log.info("start status subscriber task, queue capacity:{}", waitTaskQueue.remainingCapacity());
            StatusSubscribeTask task = null;
            while (!StatusConfig.getShutDown()) {
                try {
                    // The one-second timeout lets the loop recheck the shutdown flag even while
                    // the queue is empty.
                    task = waitTaskQueue.poll(1, TimeUnit.SECONDS);
                } catch (InterruptedException e1) {
                    // An interrupt is swallowed and the loop carries on; only the shutdown flag
                    // ends it.
                    Log.warn("subscribe task queue interrupted, continue ...");
                    continue;
                }

                if (null == task) {
                    // 每空闲100次打印一次
                    printInterval++;
                    // Logs once every 100 empty polls, roughly every 100 seconds of idle time.
                    if ((printInterval % 100) == 0) {
                        Log.debug("task is null, continue ...");
                    }

                    continue;
                }

                try {
                    int ret = subscribeStatus(task.getFromUid(), task.getSubscribeUid(), task.getExpireSecond());
                    if (0 != ret) {
                        Log.warn("subscribe status failed, from:{}, subscribe target:{}", task.getFromUid(), task.getSubscribeUid());
                    } else {
                        Log.debug("subscribe status ok, from:{}, subscribe target:{}", task.getFromUid(), task.getSubscribeUid());
                    }
                } catch (Exception e) {
                    // Catching here keeps one failing Redis call from ending the only subscriber
                    // thread.
                    Log.error("status subscribe thread exception, err:{}", e.getMessage());
                }
            }

            // Tasks still queued at exit are never processed.
            Log.warn("exit status subscribe thread! left task num:{}", waitTaskQueue.size());
        }
    }


}
