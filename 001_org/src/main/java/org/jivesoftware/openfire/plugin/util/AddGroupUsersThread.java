/*
 * Runs one group-member addition on its own thread. The constructor stores the operator, group,
 * users, message flag and group type, and run passes them to a new GroupOpUtil with two null
 * arguments.
 */
package org.jivesoftware.openfire.plugin.util;

import java.util.ArrayList;
import java.util.List;

/*
 * @Description: 真正的群人员添加任务处理逻辑
 */
public class AddGroupUsersThread extends Thread {

    private String fromUserId;
    private String groupName;
    private List<String> users;
    private boolean needMsg;
    private String groupType;

    public AddGroupUsersThread(String fromUserId, String groupName, List<String> users, boolean needMsg, String groupType) {
        this.fromUserId = fromUserId;
        this.groupName = groupName;
        this.users = users;
        this.needMsg = needMsg;
        this.groupType = groupType;
    }

    @Override
    public void run() {
        GroupOpUtil gou = new GroupOpUtil();
        // A new empty list is passed on each run and dropped afterwards, so nothing addGroupUsers
        // may put in it is read here.
        List<String> list = new ArrayList<>();
        gou.addGroupUsers(fromUserId, groupName, users, null, null, needMsg, list, groupType);
    }
}
