/*
 * Deletes every group named in a comma-separated groupName parameter. For each one it calls
 * GroupService.deleteGroup with the requester's bare JID and the needSendMsg flag, then sets
 * status to 1 in the result map.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.action.GroupService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * 
 * 删除群组
 */
public class ProcessDeleteOfGroup implements ServletStrategy {

	private final static  Logger Log = LoggerFactory.getLogger(ProcessDeleteOfGroup.class);
	
	@Override
	public Map process(Map result, HttpServletRequest request, String requestIp,ExecutorService fixedThreadPool) {
		String fromUserId = request.getParameter("fromUserId");
		String groupName = request.getParameter("groupName");
		Log.info("deleteGroup.fromUserId:{},groupName:{},requestIp:{}",fromUserId,groupName,requestIp);
		String needSendMsg = request.getParameter("needSendMsg");
		JID fromJID = new JID(fromUserId,XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null);
		// A trailing comma is removed, so "g1,g2," is handled as "g1,g2". groupName must not be
		// null, because split runs on it after this check.
		if(groupName!=null&&groupName.endsWith(",")){//兼容处理
			groupName = groupName.substring(0,groupName.length()-1);
		}
		String [] groupIds = groupName.split(",");
		// A new GroupService is made for each group id, and the groups are deleted one at a time
		// in the order given.
		for (String groupId : groupIds) {
			GroupService gs = new GroupService();
			gs.deleteGroup(fromJID, groupId,needSendMsg);
		}
		result.put("status", 1);
		return result;
	}

}
