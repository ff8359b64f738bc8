/*
 * Renames a user: it looks the account up through UserManager, calls setName with the newname
 * parameter and reports the outcome as "flag" in the result map.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import com.zalmevel.util.ServerInfo;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 修改用户名
 */
public class ProcessModifyNameOfUser  implements ServletStrategy {
    private static final Logger Log = LoggerFactory.getLogger(ProcessModifyNameOfUser.class);

    @Override
    public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {

        String userid = request.getParameter("userid");
        String newname = request.getParameter("newname");// 新的用户名

        UserManager userManager = UserManager.getInstance();
        try{
            // The lookup key joins userid, "|" and the lowercased ServerInfo.SYSTEM_UDID.
            User username = userManager.getUser(userid+"|"+ ServerInfo.SYSTEM_UDID.toLowerCase());
            // The old name is read before setName so the log can show both values.
            String oldname = username.getName();
            username.setName(newname);

            Log.info("modifyNameOfUser success, userid:{}, oldname is:{}, newname is:{}",new Object[]{userid,oldname,newname});

            result.put("flag", "success");
        }catch (Exception e){
            Log.error("modifyNameOfUser error, userid:{}, newname:{}, error:{}",new Object[]{userid,newname,e.getMessage()});
            result.put("flag", "failed");
            result.put("reason", e.getMessage());
        }
        return result;
    }
}
