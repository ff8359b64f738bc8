/*
 * Adds members to an existing group. It reads the group name, the acting user and a user-id list
 * from the request parameters, parses the list with WeaverStringUtil.getList, and hands everything
 * to GroupService.addGroupUsers. The caller's result map is returned without additions.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.plugin.action.GroupService;
import org.jivesoftware.openfire.plugin.util.WeaverStringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 添加群组成员
 */
public class ProcessAddGroupUsers implements ServletStrategy {

	private final static  Logger Log = LoggerFactory.getLogger(ProcessDeleteOfGroup.class);
	
	@Override
	public Map process(Map result, HttpServletRequest request,String requestIp,ExecutorService fixedThreadPool) {
		String fromUserId = request.getParameter("fromUserId");
		String userIds = request.getParameter("userIds");
		String groupName = request.getParameter("groupName");
		List<String> users = WeaverStringUtil.getList(userIds);
		GroupService gs = new GroupService();
		String needSendMsg = request.getParameter("needSendMsg");
		// needSendMsg is passed on as the raw parameter string, so GroupService alone decides what
		// it means.
		gs.addGroupUsers(groupName, users, needSendMsg,fromUserId);
		return result;
	}

}
