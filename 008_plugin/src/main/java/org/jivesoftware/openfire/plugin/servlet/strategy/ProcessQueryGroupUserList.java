/*
 * Returns the member list of the named group as one comma-joined string under "userlist", e.g.
 * members a and b give "a,b".
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.openfire.plugin.action.GroupService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessQueryGroupUserList implements ServletStrategy {
    private static final Logger Log = LoggerFactory.getLogger(ProcessQueryGroupUserList.class);


    @Override
    public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {

        String groupName = request.getParameter("groupName");
        GroupService gs = new GroupService();
        List<String> userList  = gs.queryGroupUserList(groupName);

        // An empty member list yields an empty string.
        String userListStr = StringUtils.join(userList.toArray(), ",");

        result.put("userlist", userListStr);
        return result;
    }
}
