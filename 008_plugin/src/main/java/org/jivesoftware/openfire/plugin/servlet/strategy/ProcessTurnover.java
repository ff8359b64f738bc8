/*
 * Handles a turnover request for a comma-separated list of user ids. For each user that exists, it
 * sets the turnover flag and removes the user from each group returned by GroupManager. Removal
 * covers members, admins and the groupManagers JSON property. For each group it also queues a
 * leave notice on a shared thread pool and writes an ofturnover row through DBUtil. After that it
 * calls KillUserOfflineUtil.killUserOffline. The result map gets userid -> "true" for each
 * processed user, and unknown users are skipped with a warning.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import com.zalmevel.util.GroupNoticeUtil;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.ThreadPoolFactory;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import org.jivesoftware.openfire.plugin.servlet.ServerPlugin;
import org.jivesoftware.openfire.plugin.util.DBUtil;
import org.jivesoftware.openfire.plugin.util.KillUserOfflineUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.PersistableMap;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessTurnover implements ServletStrategy {
	
	private static final Logger Log = LoggerFactory.getLogger(ProcessTurnover.class);

	@Override
	public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {
		// When userids is absent nothing is done and the result map comes back unchanged.
		String userids = request.getParameter("userids");
    	GroupManager groupManager = GroupManager.getInstance();
    	UserManager userManager = UserManager.getInstance();
    	Log.info("turnover,userids:{},requestIp:{}",userids,requestIp);
    	try {
    		if(userids != null){
        		// One timestamp is taken before the loop so every ofturnover row written by this
        		// request carries the same opTime.
        		long opTime = System.currentTimeMillis();//操作时间。
        		// The split does not trim, so "a, b" yields " b" and "a,,b" yields an empty id,
        		// each building a different lookup username.
        		String[] userIdArray = userids.split(",");
        		for(int i = 0 ; i<userIdArray.length; i++){
        			// Per-user try: an exception for one id is logged and the loop goes on, so
        			// users already handled stay processed.
        			try {
        				int isUserAdmn = 0 ;
            			int isUserMngr = 0 ;
            			String userid = userIdArray[i];
            			// Users are looked up by the userid joined with "|" and
            			// ServerInfo.SYSTEM_UDID, not by the bare userid.
            			String username = userid + "|" + ServerInfo.SYSTEM_UDID;
            			User user = null;
            			String operaterName = null;
            			try {
    						user = userManager.getUser(username);
    						// If getUser throws UserNotFoundException, continue skips the group
    						// cleanup, the result entry and the offline call for that id.
    						user.setIsTurnover(true);
    						operaterName = UsernameUtil.getUserName(username, user.getName());
						} catch (UserNotFoundException e) {
							Log.warn("turnover,user : {} not found .",username);
							continue;
						}
            			Collection<Group> groups = groupManager.getGroups(user);
            			if(null != groups && groups.size()>0){
            				for(Group group : groups){
            					// The flags are reset per group so each ofturnover row reports
            					// admin and manager status for that group alone.
            					isUserAdmn = 0 ;
            					isUserMngr = 0 ;
        						// Membership is keyed on the user's UID at the server's XMPP
        						// domain with no resource, not on the lookup username.
        						JID userJid = new JID(user.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
        						group.getMembers().remove(userJid);
        						// isUserAdmn becomes 1 only when the JID was in this group's admin
        						// collection.
        						if(group.getAdmins().contains(userJid)) {
        							group.getAdmins().remove(userJid);
            						isUserAdmn = 1 ;
            					}
        						PersistableMap<String, String> groupPropMap = group.getProperties();
        						// groupManagers holds a JSON array of UIDs, for example
        						// ["u1","u2"] with user u2 becomes ["u1"] and isUserMngr 1. The
        						// property is written back even when the user was not listed.
        						if(groupPropMap != null && groupPropMap.containsKey("groupManagers")) {
    								String groupManagers = groupPropMap.get("groupManagers");
    								if(groupManagers != null && !groupManagers.isEmpty()) {
    									JSONArray groupManagerArray = JSON.parseArray(groupManagers);
        								if(groupManagerArray != null) {
    										if(groupManagerArray.contains(user.getUID())) {
    											isUserMngr = 1 ;
    											groupManagerArray.remove(user.getUID());
    										}
    										groupPropMap.put("groupManagers", groupManagerArray.toString());
    									}
    								}
    							}
        						// sendMessageToGroup only submits work to a pool thread, so this
        						// catch sees submission errors, not failures while building or
        						// sending the notice.
        						try{
        							String content = operaterName+"退出了群组";
        							sendMessageToGroup(user,group,content);
        						}catch(Exception e){
        							
        						}
        						// The entry is written once per group, so a user in several groups
        						// just overwrites "true".
        						result.put(userid, "true");
        						DBUtil.recordTurnover(userid, group.getName() , isUserAdmn , isUserMngr , requestIp , opTime);
        						Log.info("userid:{} turnover.and exit groupId:{},isUserAdmn:{},isUserMngr:{},requestIp is:{}",userid,group.getDescription(),isUserAdmn,isUserMngr,requestIp);
            				}
            			}else{
            				// A user with no groups still gets a result entry and one ofturnover
            				// row with an empty group id and both flags 0.
            				result.put(userid, "true");
            				DBUtil.recordTurnover(userid, "" , isUserAdmn , isUserMngr , requestIp , opTime);
            				Log.info("userid:{} turnover with no groups,requestIp is:{}",userid,requestIp);
            			}
            			// Runs after all group cleanup. An exception here is caught by the
            			// per-user catch after the result entry is already "true".
            			KillUserOfflineUtil.killUserOffline(userid,null);
					} catch (Exception e) {
						Log.error("turnover,userids:{}.error:{},e:{}",userids,e.getMessage(),e);
					}
        		}
        	}
		} catch (Exception e) {
			Log.error("turnover,userids:{}.error:{},e:{}",userids,e.getMessage(),e);
		}
    	return result;
	}
	
    /**
     * Builds and sends the notice on ThreadPoolFactory's fixed pool, not on the fixedThreadPool
     * passed to process, so the caller returns before the message is sent.
     */
    private void sendMessageToGroup (final User user,final Group group,final String content){

    	final User usertemp = user;
    	final Group grouptemp = group;
    	final String finalContent = content;

    	ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {

    		public void run() {
    			final String extension = usertemp.getUID();
    			Message infoMessage = new Message();
    			infoMessage.setID(StringUtils.randomString(8));
    			infoMessage.setType(Message.Type.chat);
    			infoMessage.setFrom(new JID(usertemp.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
    			// The sender is the leaving user's own JID, and the address is the group name at
    			// the "group." subdomain with resource "all".
    			infoMessage.setTo( new JID(grouptemp.getName(), "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all", true) );
    			DizMessage diz = new DizMessage(2, usertemp.getUID(),extension );
    			diz.setContent(finalContent);
    			Collection<JID> admins = grouptemp.getAdmins();
    			StringBuilder adminsArray = new StringBuilder("");
    			// Admin nodes are joined with commas and the trailing comma dropped, so admins a
    			// and b give "a,b". With no admins the length check leaves admins unset.
    			for(JID admin : admins){
    				adminsArray.append(admin.getNode());
    				adminsArray.append(",");
    			}
    			if(adminsArray.length()>1){
    				diz.setAdmins(adminsArray.toString().substring(0,adminsArray.toString().length()-1)); //群内管理员集合,每个用户以','分开
    			}
    			// The property defaults to 0. Other values than 0, 1 or 2 set no visibility
    			// fields, apart from no_conv in the else branch.
    			int groupLeaveOutNotice = JiveGlobals.getIntProperty("groupLeaveOutNotice", 0);
    			// When the check passes, mode 1 sets both show_userIds and to_users to the admin
    			// and manager ids. Otherwise no_conv is always set, and mode 1 sends to those ids
    			// with show_userIds "-1".
    			if(GroupNoticeUtil.checkGroupJudgtActiveDay(grouptemp.getName())) {
    				if(0 == groupLeaveOutNotice) {
    					diz.setShow_userIds("-1");
    					diz.setNo_conv("1");
    					diz.setNo_db("1");
    				} else if(1 == groupLeaveOutNotice) {
    					String show_userIds = GroupNoticeUtil.getAdminAndManagerIds(grouptemp.getName());
    					diz.setShow_userIds(show_userIds);
    					diz.setTo_users(show_userIds);
    				} else if(2 == groupLeaveOutNotice) {
    					diz.setShow_userIds("0");
    				}
    			} else {
    				diz.setNo_conv("1");
    				if(0 == groupLeaveOutNotice) {
    					diz.setShow_userIds("-1");
    					diz.setNo_db("1");
    				} else if(1 == groupLeaveOutNotice) {
    					String show_userIds = GroupNoticeUtil.getAdminAndManagerIds(grouptemp.getName());
    					diz.setShow_userIds("-1");
    					diz.setTo_users(show_userIds);
    				} else if(2 == groupLeaveOutNotice) {
    					diz.setShow_userIds("-1");
    				}
    			}
    			infoMessage.setBody(diz.toString());
    			// Depends on the static ServerPlugin.serverPlugin being set before this task runs.
    			ServerPlugin sp = ServerPlugin.serverPlugin;
    			sp.sendMessageToGroup(infoMessage);
    		}

    	});
    }
}
