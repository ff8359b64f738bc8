/*
 * Fetches a per-channel keyword list and push settings from a remote endpoint and caches them in
 * static maps keyed by MAP_KEY plus the channel number. getReplaceWord first checks the
 * push-thread flag and the cached expiry, and posts a JSON request only when no live entry exists.
 * It then parses the nested "data" object into keysMap, expiresInMap and the shared content and
 * type fields. Any exception instead stores the built-in keyword list with a 24-hour expiry.
 */
package org.jivesoftware.openfire.plugin.push.weapppush;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.zalmevel.util.ServerInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.openfire.plugin.util.PushMessageInitUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeAppPushMessageReplaceUtil {
    private static final Logger Log = LoggerFactory.getLogger(WeAppPushMessageReplaceUtil.class);

    /**
     * Expiry instants in epoch milliseconds; a channel is not refetched while the current time is
     * before its entry.
     */
    public static Map<String, Long> expiresInMap = new HashMap<>();
    /**
     * Keyword lists kept as raw JSON array text, taken from the server or from the fallback list.
     */
    public static Map<String, String> keysMap = new HashMap<>();
    /**
     * Shared by all channels: whichever channel's response last carried "type" or "content" sets
     * it.
     */
    public static int type = 0;
    public static String content = "您有一条新消息";
    /**
     * Fallback lifetime in seconds: 86,400 becomes now + 86,400,000 ms after a failed fetch.
     */
    private static int expires = 24 * 60 * 60;
    /**
     * Channel 2 maps to the key "repKey:2".
     */
    public static final String MAP_KEY = "repKey:";
    /**
     * Fallback list, stored unparsed into keysMap when the fetch throws.
     */
    private static final String keys = " [\"点赞\", \"被赞\", \"评论\", \"喜欢\", \"关注\", \"动态\", \"回复\", \"删除\", \"寿星\", \"阅读\", \"提醒\", \"新闻\", \"活动\", \"广告\", \"推荐\", \"更新\", \"添加\", \"好友\", \"转发\", \"积分\", \"留言\", \"@\", \"服务\", \"社交\", \"价格\", \"资金\", \"报价\", \"商机\", \"线索\", \"每日\", \"一问\", \"功能\", \"分享\", \"系统\", \"更新\", \"商务\", \"商店\", \"报表\", \"竞争\", \"微博\", \"资讯\", \"点评\", \"小说\", \"直播\", \"大V\", \"大v\", \"主播\", \"陌生\", \"异性\", \"可能认识\", \"投资\", \"股票\", \"贷款\", \"基金\", \"贵金属\", \"推广\", \"宣传\", \"折扣\", \"红包\", \"领劵\", \"返现\", \"好评\", \"差评\", \"产品\", \"产品功能\", \"商家\", \"授信\", \"额度\", \"保险\", \"续保\", \"续费\", \"抽奖\", \"签到\", \"任务\", \"偷菜\", \"金币\", \"预警\", \"申请\", \"发布\", \"邮件\", \"邮箱\", \"物流\", \"订单\", \"待办\", \"影音\", \"视听\", \"影视\", \"明星\", \"打折\", \"优惠\", \"降价\", \"涨价\", \"通知\", \"升级\", \"引用\", \"接龙\", \"调研\", \"调查\", \"促销\", \"运营\", \"财经\", \"社区\", \"话题\", \"店铺\", \"公告\"]";

    /**
     * Runs one fetch for channel 2, which returns at once unless
     * PushMessageInitUtil.isPushMessageThreadRunning is true.
     */
    public static void main(String[] args) throws IOException {
        int channel = 2;
        getReplaceWord(channel);

    }

    public static void getReplaceWord(int channel) {
        // While the push thread is not running, nothing is fetched and the cache is left as it is.
        if (!PushMessageInitUtil.isPushMessageThreadRunning)
            return;
        if (expiresInMap != null) {
            Long channelExpires = expiresInMap.get(MAP_KEY + channel);
            // A channel with no entry falls through to a fetch; one whose expiry is still in the
            // future returns early.
            if (channelExpires != null && System.currentTimeMillis() < channelExpires) {
                return;
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("flag", 1);
        data.put("channel", channel);
        data.put("pType", 1);
        data.put("cid", ServerInfo.SYSTEM_CID);

        String result = "";
        try {
            Log.debug("WeAppPushMessageReplaceUtil,data :{}", JSON.toJSONString(data));

            // Called before the POST for its side effect; its return value is not used here.
            WeAppPushUtil.getInstance().getAccess_Token();
            result = WeAppPushUtil.httpPost(WeAppPushUtil.pushUrl, JSON.toJSONString(data), 5 * 1000, 5 * 1000, "application/json");

            Log.debug("WeAppPushMessageReplaceUtil,result :{}", result);
            // Empty or non-JSON-object replies return without setting an expiry, so the next call
            // retries.
            if (result == null || result.isEmpty())
                return;
            JSONObject json = JSONObject.parseObject(result);
            Log.debug("WeAppPushMessageReplaceUtil,json :{}", json);
            if (json == null || !json.containsKey("data"))
                return;
            // "data" is itself JSON text and is parsed a second time below.
            String returnData = json.getString("data");
            Log.debug("WeAppPushMessageReplaceUtil,returnData :{}", returnData);
            if (returnData == null || returnData.isEmpty())
                return;
            JSONObject dataJson = JSONObject.parseObject(returnData);

            if (dataJson != null && dataJson.containsKey("keys")) {
                String keys = dataJson.getString("keys");
                Log.debug("WeAppPushMessageReplaceUtil,keys :{}", keys);
                keysMap.put(MAP_KEY + channel, keys);
            }
            if (dataJson != null && dataJson.containsKey("expiresIn")) {
                int expiresIn = dataJson.getInteger("expiresIn");
                // expiresIn is in seconds: 3600 gives now + 3,600,000 ms.
                expiresInMap.put(MAP_KEY + channel, System.currentTimeMillis() + expiresIn * 1000);
                Log.debug("WeAppPushMessageReplaceUtil,expiresIn :{}", expiresIn);
            }
            if (dataJson != null && dataJson.containsKey("content")) {
                content = dataJson.getString("content");
                Log.debug("WeAppPushMessageReplaceUtil,content :{}", content);
            }
            if (dataJson != null && dataJson.containsKey("type")) {
                type = dataJson.getInteger("type");
                Log.debug("WeAppPushMessageReplaceUtil,type :{}", type);
            }
        } catch (Exception e) {
            Log.error("getReplaceWord,error:{},e:{}", e.getMessage(), e);
            // The fallback replaces any keywords fetched earlier for this channel, and its expiry
            // stops retries for a day.
            keysMap.put(MAP_KEY + channel, keys);
            expiresInMap.put(MAP_KEY + channel, System.currentTimeMillis() + expires * 1000);
        }
    }
}
