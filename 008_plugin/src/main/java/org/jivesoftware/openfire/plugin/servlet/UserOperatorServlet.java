/*
 * Runs server maintenance tasks chosen by the "method" parameter and writes no response body. The
 * userIds and keys parameters are split into lists by WeaverStringUtil.getList, and each entry is
 * handed to a utility in turn. Conversation deletion runs on its own thread, so the request
 * returns before that work ends. An unknown method does nothing.
 */
package org.jivesoftware.openfire.plugin.servlet;

import com.zalmevel.server.util.ClearConverThreadUtil;
import com.zalmevel.server.util.ClearPushDataUtil;
import com.zalmevel.server.util.ClearRedisKeyUtil;
import com.zalmevel.server.util.ReductionUserGroupForTurnoverUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jivesoftware.openfire.plugin.util.WeaverStringUtil;

public class UserOperatorServlet extends HttpServlet {


    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String method = request.getParameter("method");
        if("reductionUserGroupForTurnover".equals(method)){
            String userIds = request.getParameter("userIds");
            List<String> users = WeaverStringUtil.getList(userIds);
            // Users are processed one after another on the request thread, so a long list delays
            // the response.
            for(String userId : users){
                ReductionUserGroupForTurnoverUtil.reductionUserGroupForTurnoverUtil(userId);
            }
        }else if("clearRedisKey".equals(method)){
            String keys = request.getParameter("keys");
            List<String> keyList = WeaverStringUtil.getList(keys);
            for(String key : keyList){
                ClearRedisKeyUtil.clearRedisKey(key);
            }
        }else if("deleteConversationByUserId".equals(method)){
            String userIds = request.getParameter("userIds");
            List<String> users = WeaverStringUtil.getList(userIds);
            // The whole list goes to a single started thread. Nothing here waits for it or reports
            // its outcome.
            ClearConverThreadUtil clear = new ClearConverThreadUtil(users);
            clear.start();
        }else if("clearPushData".equals(method)){
            // Takes no parameters and acts on all push data the utility covers.
            ClearPushDataUtil.clearPushData();
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
