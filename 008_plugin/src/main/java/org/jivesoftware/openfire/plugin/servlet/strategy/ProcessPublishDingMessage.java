/*
 * Publishes a ding message in one of two modes chosen by dingId. A positive dingId reloads a
 * stored ding, marks it with updateDingBeanHadSend(dingid, 0) and queues it on the shared pool.
 * Otherwise the ding is built from request parameters, saved through saveDing and queued only when
 * it is due now and the save succeeded. Either way the request parameters are logged as JSON.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.plugin.util.SendPushDingMessageThread;
import org.jivesoftware.openfire.plugin.util.WeaverStringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessPublishDingMessage implements ServletStrategy {
    private static final Logger Log = LoggerFactory.getLogger(ProcessPublishDingMessage.class);


    @Override
    public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {


        // A missing dingId means 0 and selects the build-and-save branch. A non-numeric value
        // throws NumberFormatException out of process, as do non-numeric module and hadSend below.
        int dingid = request.getParameter("dingId")==null?0:Integer.parseInt(request.getParameter("dingId"));


        SendPushDingMessageThread sendPushDingMessageThread = null ;

        if(dingid>0){
            //如果是从表中获取消息发送 异步多线并行发送消息
            sendPushDingMessageThread = new SendPushDingMessageThread();
            sendPushDingMessageThread.getDingBeanByDingid(dingid);
            sendPushDingMessageThread.updateDingBeanHadSend(dingid,0);

            fixedThreadPool.execute(sendPushDingMessageThread);

            result.put("dingId",dingid);
        }else {
            //如果消息不是从数据库待发消息中发送,需要先入库再发送
            String sendId = request.getParameter("sendId");
            String toUserId = request.getParameter("toUserId");//现在是一个用户数组
            int module = request.getParameter("module") == null ? 0 : Integer.parseInt(request.getParameter("module"));
            String content = request.getParameter("content");

            String messageId = request.getParameter("messageId") == null ? "" : request.getParameter("messageId");

            List<String> toUserids = WeaverStringUtil.getList(toUserId);

            //用于判断消息是立即发送还是定时发送
            int hadSend = request.getParameter("hadSend") == null ? 0 : Integer.parseInt(request.getParameter("hadSend"));
            String sendTime = request.getParameter("sendTime") == null ? "" : request.getParameter("sendTime").trim();


            sendPushDingMessageThread = new SendPushDingMessageThread(toUserids, content, sendId, messageId, module, hadSend, sendTime);

            boolean send = true;//消息入库是否成功
            // If saveDing throws, the error is swallowed, result gets no "dingId" and nothing is
            // queued. For example, hadSend 0 with a failed save sends nothing, while hadSend 1
            // with a good save returns the id but queues nothing.
            try {
                result.put("dingId",sendPushDingMessageThread.saveDing());
            } catch (Exception e) {
                send = false;
            }
            if (hadSend == 0 && send) {
                //立即发送的数据，如果入库失败将不发送
                fixedThreadPool.execute(sendPushDingMessageThread);
            }

        }
        Log.info("doGet publishDingMessage ,"+
                        "request={},requestIp:{}"
                ,JSON.toJSONString(request.getParameterMap()).toString(),requestIp);


        return result;


    }


}
