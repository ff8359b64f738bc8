/*
 * Forces each user in the userIds parameter offline for the given clientType. It splits the list
 * with WeaverStringUtil.getList, calls KillUserOfflineUtil once per id, then echoes both raw
 * parameters into the result map.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.plugin.util.KillUserOfflineUtil;
import org.jivesoftware.openfire.plugin.util.WeaverStringUtil;
import org.jivesoftware.openfire.user.UserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 踢人下线
 */
public class ProcessKillUserOffline implements ServletStrategy {
    private static final Logger Log = LoggerFactory.getLogger(ProcessKillUserOffline.class);


    @Override
    public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {

        String userIds = request.getParameter("userIds");
        String clientType = request.getParameter("clientType");


        Log.info("ProcessKillUserOffline,userIds:{},clientType:{}" ,userIds,clientType);

        List<String> users = WeaverStringUtil.getList(userIds);

        UserManager.getInstance();
        SessionManager.getInstance();


        // Calls run one after another on the request thread, so the response is built only after
        // every user has been handled.
        for(String userId:users){
            KillUserOfflineUtil.killUserOffline(userId,clientType);
        }


        // The raw userIds string is echoed, not the parsed list.
        result.put("userIds",userIds);
        result.put("clientType",clientType);



        return result;
    }


}
