/*
 * Queues message pushes on the shared pool and returns the result map unchanged, without waiting
 * for delivery. A toResource of "mobile" or "pc" sends one targeted push to the listed users. Any
 * other value, including none, sends a user push when toUserId is non-empty and a group push when
 * toGroupId is non-empty, so both, one or neither may be queued.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.plugin.util.SendFGroupMessageThread;
import org.jivesoftware.openfire.plugin.util.SendPublishMessageThread;
import org.jivesoftware.openfire.plugin.util.SendPublishMessageToMobileOrPcThread;
import org.jivesoftware.openfire.plugin.util.WeaverStringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessPublishMessage implements ServletStrategy {
    private static final Logger Log = LoggerFactory.getLogger(ProcessPublishMessage.class);

    @Override
    public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {

        String fromUserId = request.getParameter("fromUserId");
        String toUserId = request.getParameter("toUserId");
        String toGroupId = request.getParameter("toGroupId");

        request.getParameter("objectName");
        String resource = request.getParameter("resource");

        String content = request.getParameter("content");
        String toResource = request.getParameter("toResource");
        // The guard skips the string concatenation when debug logging is off.
        if(Log.isDebugEnabled()) {
            Log.debug("workflow push--content:" + content);
            Log.debug("workflow push--toUserId:" + toUserId);
        }

        // In this branch toGroupId is not used, and toUserId is split without an emptiness check.
        if("mobile".equals(toResource)||"pc".equals(toResource)){
            //推送到移动端、pc端
            List<String> tousers = WeaverStringUtil.getList(toUserId);
            fixedThreadPool.execute(new SendPublishMessageToMobileOrPcThread(tousers,content,fromUserId,resource,toResource));
        }else{
            // These two checks are independent, so a request naming both users and a group queues
            // two tasks.
            if (toUserId != null && !toUserId.isEmpty()) {
                List<String> tousers = WeaverStringUtil.getList(toUserId);
                fixedThreadPool.execute(new SendPublishMessageThread(tousers, content,fromUserId,resource));
            }

            if (toGroupId != null &&  !toGroupId.isEmpty()) {
                fixedThreadPool.execute(new SendFGroupMessageThread(fromUserId,toGroupId,content,resource));
            }
        }

        return result;

    }
}
