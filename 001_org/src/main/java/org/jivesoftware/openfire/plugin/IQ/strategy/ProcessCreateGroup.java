/*
 * Handles a request to create a chat group. process reads the member list and options from the
 * JSON payload, builds a name from the first members when none is given, and checks the member
 * limit. It then adds default members from a properties file and, depending on server properties,
 * splits members into direct joiners and invitees. After that it calls one of two createGroup
 * overloads. Both overloads create an Openfire group named by a fresh UUID with the display name
 * as its description, save the options as group properties, and post an announcement to the group
 * on a thread pool. The caller's result map gets groupId, groupName, members, admins and
 * inviterMems, or code 403 and errorMsg when the limit is exceeded.
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.emobile.groupinviter.GroupInviterUtil;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.ThreadPoolFactory;
import com.zalmevel.util.emservertutil.FriendUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupAlreadyExistsException;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.GroupPlugin;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * Holds no per-request state; the two manager singletons below are the only fields, and the
 * admin-only createGroup overload fetches its own GroupManager instead of using the field.
 */
public class ProcessCreateGroup implements IQStrategy {

	private static final Logger Log = LoggerFactory.getLogger(ProcessCreateGroup.class);
	private GroupManager groupManager = GroupManager.getInstance();
	private UserManager userManager = UserManager.getInstance();

	/**
	 * Fills and returns the caller's map rather than a new one, so any keys the caller put in
	 * beforehand stay in the reply.
	 */
	public Map<String,Object> process(JID fromJID,JSONObject json,Map<String,Object> result) {

		// The members array is required: if the key is absent, fastjson returns null and the
		// toArray call below throws.
		JSONArray members = json.getJSONArray("members");
		// The UUID, not the display name, becomes the Openfire group name, so two groups may share
		// a display name.
		String groupid = UUID.randomUUID().toString().toLowerCase();
		String groupName = (String) json.get("groupName");
		List<String> mems = new ArrayList<>();
		int count = 0;
		String tempGroupName = "";
		// Each member is stored lower-cased, but the display-name lookup below uses the spelling
		// exactly as sent.
		for (Object obj : members.toArray()) {
			String username = (String) obj;
			mems.add(username.toLowerCase());
			//群名称为空时，取前5个成员名称作为群名称
			if(StringUtils.isBlank(groupName)) {
				// count only advances up to 6, so only the first six members affect the name: for
				// members a..g the result is "A,B,C,D,E..." (commas after the first four, none
				// after the fifth, "..." for the sixth, nothing for the seventh).
				if(count<=5) {
					if(count<5) {
						try {
							// The name is the member's display name as seen by the creator; an
							// unknown user adds no text, but the comma at the next step is still
							// appended.
							tempGroupName += UsernameUtil.getUserName(fromJID.getNode(), UserManager.getInstance().getUser(username).getName());
						} catch (UserNotFoundException e) {
						}
						if(count<4) {
							tempGroupName = tempGroupName + ",";
						}
						//群名称中添加上人员名称
					} else {
						// Reached only once, for the sixth member, to show that the list was cut
						// short.
						tempGroupName += "...";
					}
					count++;
				}
			}
		}

		if(StringUtils.isBlank(groupName)) {
			// With fewer than five members the last name is followed by a comma, e.g. "A,B,"
			// becomes "A,B"; with five or more the text ends in a name or "...".
			if(tempGroupName.endsWith(",")) {
				tempGroupName = tempGroupName.substring(0,tempGroupName.length()-1);
			}
			groupName = tempGroupName;
		}




		List<String> adminis = new ArrayList<>();
		adminis.add(fromJID.getNode());

		// Duplicates are dropped first so that the single remove call takes the creator out
		// entirely; the creator is only ever an admin, never a plain member.
		mems = mems.stream().distinct().collect(Collectors.toList());
		mems.remove(fromJID.getNode());
		//群头像
		String groupIconUrl = null;
		if(json != null && json.containsKey("groupIconUrl")) {
			groupIconUrl = json.getString("groupIconUrl");
		}
		// Each option keeps its default unless the key is present; values are stored as strings
		// and are not checked, except secretGroupType and maxGroupMember.
		String groupIconType = "1";
		if(json != null && json.containsKey("groupIconType")) {
			groupIconType = json.getString("groupIconType");
		}
		//自定义群头像
		String groupIconUserIds = null;
		if(json != null && json.containsKey("groupIconUserIds")) {
			groupIconUserIds = json.getString("groupIconUserIds");
		}
		String content = null;
		if(json != null && json.containsKey("content")) {
			content = json.getString("content");
		}
		String seeHistoryMsg = "0";
		if(json != null && json.containsKey("seeHistoryMsg")) {
			seeHistoryMsg = json.getString("seeHistoryMsg");
		}
		String isDisableWords = "false";
		if(json != null && json.containsKey("isDisableWords")) {
			isDisableWords = json.getString("isDisableWords");
		}
		String isDisableMsgRead = "false";
		if(json != null && json.containsKey("isDisableMsgRead")) {
			isDisableMsgRead = json.getString("isDisableMsgRead");
		}
		String isDRCodeAddGroupUser = "true";
		if(json != null && json.containsKey("isDRCodeAddGroupUser")) {
			isDRCodeAddGroupUser = json.getString("isDRCodeAddGroupUser");
		}
		String isCommonMembersAddGroupUser = "true";
		if(json != null && json.containsKey("isCommonMembersAddGroupUser")) {
			isCommonMembersAddGroupUser = json.getString("isCommonMembersAddGroupUser");
		}
		String secretGroupType="0";//0常规群 1密聊 2阅后即焚
		if(json != null && json.containsKey("secretGroupType")) {
			secretGroupType = json.getString("secretGroupType");
			// Any value other than 0, 1 or 2 falls back to 0, the regular group type.
			if(!"0".equals(secretGroupType) && !"1".equals(secretGroupType) && !"2".equals(secretGroupType)) {
				secretGroupType="0";
			}
		}
		// -1 means no per-group limit; the group then falls under the server-wide cap only.
		String maxGroupMember = "-1";
		try{
			if(json != null && json.containsKey("maxGroupMember")) {
				maxGroupMember = json.getString("maxGroupMember");
			}
			// Server-wide cap from the maxGroupMembers property, 2000 if unset.
			int serverMaxM = JiveGlobals.getIntProperty("maxGroupMembers",2000);
			int maxM;
			try{
				// Non-numeric input such as "abc" is treated as -1 (no per-group limit).
				maxM = Integer.parseInt(maxGroupMember);
			}catch(NumberFormatException e){
				maxM = -1;
				maxGroupMember = "-1";
			}
			// Negative values other than -1, e.g. -5, are also turned into -1.
			if(maxM != -1 && maxM < 0){
				maxM = -1;
				maxGroupMember = "-1";
			}
			// A requested limit above the cap is lowered to it, e.g. 5000 becomes 2000 with the
			// default cap, and the stored string follows.
			if(maxM > serverMaxM){
				maxM = serverMaxM;
				maxGroupMember = String.valueOf(serverMaxM);
			}
			// Size counts the requested members plus the creator; default members, added later,
			// are not part of this count.
			if(maxM==-1 && serverMaxM<mems.size()+adminis.size()){
				Log.error("addGroupUser error groupMembers more than maxGroupMembers more than maxGroupMembers . groupId :{} ,maxGroupMembers :{} ,nowGroupMembers :{} ,newGroupMembers :{} ",groupid,JiveGlobals.getIntProperty("maxGroupMembers",2000));
				result.put("code","403");
				result.put("errorMsg","members too more");
				return result;
			}
			// Example: maxGroupMember 3 with three distinct members plus the creator gives 3 < 4,
			// so the request is rejected with 403.
			if(maxM!=-1 && maxM<mems.size()+adminis.size()){
				Log.error("createGroup error groupMembers more than maxGroupMembers . groupId :{} ,maxM :{} ,newGroupMembers :{} ",groupid,mems.size());
				result.put("code","403");
				result.put("errorMsg","members too more");
				return result;
			}
		}catch(Exception e){
			// Any other exception is only logged, and creation goes on without a limit check.
			Log.error("createGroup ,error :{}",e);
		}
		//加入默认群成员
		try{
			// Default members are added to everyone's new group, but only if they are registered
			// users and not already present.
			List<String> oMems = getListForGroupMember();
			if(oMems != null && oMems.size() > 0){
				for(String mem : oMems){
					if(!mems.contains(mem) && !adminis.contains(mem)){
						if(UserManager.getInstance().isRegisteredUser(mem)){
							mems.add(mem);
						}else{
							Log.warn("getListForGroupMember,user is ont registerdUser :{}",mem);
						}
					}
				}
			}
		}catch(Exception e){
			Log.error("add group mems error :{} ,e :{} ",e.getMessage(),e);
		}
		GroupInviterUtil groupInviterUtil = GroupInviterUtil.getInstance();
		Log.info("groupInviterUtil.isGroupInviterEnable()  :{}",groupInviterUtil.isGroupInviterEnable());
		Log.info("!JiveGlobals.getBooleanProperty(groupInviterUserEnable:{}",!JiveGlobals.getBooleanProperty("groupInviterUserEnable",false));
		Log.info("JiveGlobals.getBooleanProperty:groupCheckFirend{}",!JiveGlobals.getBooleanProperty("groupInviterUserEnable",false));
		//超出直接入群人数的成员改为邀请
		if(groupInviterUtil.isGroupInviterEnable() && !JiveGlobals.getBooleanProperty("groupCheckFirend",false)){
			Log.info("================111111");
			// Only when there are more members than the direct-join size do some members become
			// invitees.
			if(mems != null && mems.size() > groupInviterUtil.getGroupMemberSize()){
				if(groupInviterUtil.getGroupMemberSize() == 0){
					//全部人为邀请对象
					createGroup(groupid, groupName, adminis, groupIconUrl, groupIconType, groupIconUserIds, seeHistoryMsg, isDisableWords, isDisableMsgRead, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, maxGroupMember, secretGroupType);
					groupInviterUtil.saveInvitationInfo(fromJID.getNode(), mems, groupid, mems, true, "0");
					result.put("groupId",groupid);
					result.put("groupName",groupName);
					result.put("admins",adminis);
					result.put("inviterMems",mems);
				}else{
					List<String> newMems = new ArrayList<>();
					List<String> inviterMems = new ArrayList<>();
					// Members keep their list order, so with a size of 3 and members a,b,c,d,e,
					// a,b,c join and d,e are invited.
					for(String mem : mems){
						if(newMems.size() < groupInviterUtil.getGroupMemberSize()){
							newMems.add(mem);
						}else{
							inviterMems.add(mem);
						}
					}
					// The UUID is passed as the group name and the display name as its
					// description; content is passed here but not in the admin-only overload.
					createGroup(groupid, groupName, newMems, adminis, groupIconUrl, groupIconType, groupIconUserIds, content, seeHistoryMsg, isDisableWords, isDisableMsgRead, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, maxGroupMember, secretGroupType);
					result.put("groupId",groupid);
					result.put("groupName",groupName);
					result.put("members",newMems);
					result.put("admins",adminis);
					result.put("inviterMems",inviterMems);
					groupInviterUtil.saveInvitationInfo(fromJID.getNode(), inviterMems, groupid, inviterMems, true, "0");
				}
			}else {
				createGroup(groupid, groupName, mems, adminis, groupIconUrl, groupIconType, groupIconUserIds, content, seeHistoryMsg, isDisableWords, isDisableMsgRead, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, maxGroupMember,secretGroupType);
				result.put("groupId",groupid);
				result.put("groupName",groupName);
				result.put("members",mems);
				result.put("admins",adminis);
			}
		}else{
			//名单中的用户改为邀请
			if(JiveGlobals.getBooleanProperty("groupInviterUserEnable",false)){
				Log.info("================2222222");
				List<String> list = GroupInviterUtil.getGroupInviterUserIds();
				// An empty or missing list means nobody is singled out, so all members join
				// directly.
				if(list !=null && list.size()!=0) {
					List<String> newMems = new ArrayList<>();
					List<String> inviterMems = new ArrayList<>();
					for(String mem : mems){
						if(list.contains(mem)){
							//邀请的用户
							inviterMems.add(mem);
						}else{
							newMems.add(mem);
						}
					}
					createGroup(groupid, groupName, newMems, adminis, groupIconUrl, groupIconType, groupIconUserIds, content, seeHistoryMsg, isDisableWords, isDisableMsgRead, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, maxGroupMember, secretGroupType);
					result.put("groupId",groupid);
					result.put("groupName",groupName);
					result.put("members",newMems);
					result.put("admins",adminis);
					// Invitations are saved and reported only when at least one listed user was
					// among the members.
					if(inviterMems != null && inviterMems.size() > 0){
						groupInviterUtil.saveInvitationInfo(fromJID.getNode(), inviterMems, groupid, inviterMems, true, "0");
						result.put("inviterMems",inviterMems);
					}
				} else {
					createGroup(groupid, groupName, mems, adminis, groupIconUrl, groupIconType, groupIconUserIds, content, seeHistoryMsg, isDisableWords, isDisableMsgRead, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, maxGroupMember,secretGroupType);
					result.put("groupId",groupid);
					result.put("groupName",groupName);
					result.put("members",mems);
					result.put("admins",adminis);
				}
			}else{
				//全局开启好友校验，非好友改为邀请
				if(JiveGlobals.getBooleanProperty("groupCheckFirend",false)){
					// checkFirend returns the members who are not the creator's friends; they are
					// taken out of a copy so that mems stays unchanged.
					List<String> notFriendList = FriendUtil.checkFirend(fromJID.getNode(), mems);
					List<String> friendList = new ArrayList<>(mems);
					if(notFriendList != null && notFriendList.size() > 0){
						for(String userId : notFriendList){
							friendList.remove(userId);
						}
					}
					// When at least one friend remains, the friends join directly and the rest are
					// invited below.
					if(friendList != null && friendList.size() > 0){
						createGroup(groupid, groupName, friendList, adminis, groupIconUrl, groupIconType, groupIconUserIds, content, seeHistoryMsg, isDisableWords, isDisableMsgRead, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, maxGroupMember, secretGroupType);
						result.put("groupId",groupid);
						result.put("groupName",groupName);
						result.put("members",friendList);
						result.put("admins",adminis);
					}else{
						// With no friends left, the group is created with the creator alone and
						// every member is reported as an invitee.
						createGroup(groupid, groupName,adminis, groupIconUrl, groupIconType, groupIconUserIds, seeHistoryMsg, isDisableWords, isDisableMsgRead, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, maxGroupMember, secretGroupType);
						result.put("groupId",groupid);
						result.put("groupName",groupName);
						result.put("admins",adminis);
						result.put("inviterMems",mems);
					}
					// When this runs, inviterMems is replaced by the non-friend list; if no member
					// was a friend, that list holds the same members.
					if(notFriendList != null && notFriendList.size() > 0){
						groupInviterUtil.saveInvitationInfo(fromJID.getNode(), notFriendList, groupid, notFriendList, true, "0");
						result.put("inviterMems",notFriendList);
					}
				}else{
					createGroup(groupid, groupName, mems, adminis, groupIconUrl, groupIconType, groupIconUserIds, content, seeHistoryMsg, isDisableWords, isDisableMsgRead, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, maxGroupMember,secretGroupType);
					result.put("groupId",groupid);
					result.put("groupName",groupName);
					result.put("members",mems);
					result.put("admins",adminis);
				}
			}
		}

		// Every path that creates a group returns the same map; only the 403 paths return earlier.
		return result;
	}

	/**
	 * 创建只含管理员的群组，并发送创建者消息
	 */
	private void createGroup(String groupName, String description,List<String> admins,String groupIconUrl,String groupIconType,String groupIconUserIds,String seeHistoryMsg,String isDisableWords,String isDisableMsgRead,String isDRCodeAddGroupUser,String isCommonMembersAddGroupUser,String maxGroupMember,String secretGroupType) {
		// Callers pass the UUID as groupName and the display name as description, so the group is
		// keyed by the UUID.
		GroupManager groupManager = GroupManager.getInstance();
		User user = null;
		String userName = null;
		try {
			Group group = groupManager.createGroup(groupName, description);
			// user and userName end up as the last admin looked up; they are used as the sender
			// and the name in the announcement below.
			for(String username : admins) {
				try {
					user = userManager.getUser(username);
					userName = UsernameUtil.getUserName(username, user.getName());
					if (user != null) {
						// Admin JIDs are built from the username, while the full overload builds
						// member JIDs from the user's UID.
						group.getAdmins().add(new JID(username,XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
					}
				} catch (UserNotFoundException e) {
					Log.error("createGroup,user {} not found.", username);
				}
			}
			//添加创建者属性
            PersistableMap<String, String> groupPropMap = group.getProperties();
            // Each admin overwrites createUser, so the last one in the list wins; process always
            // passes only the creator.
            for (String admin : admins) {
                groupPropMap.put("createUser", admin);
            }
            // Creation time is stored as epoch milliseconds in string form.
            groupPropMap.put("createtime", String.valueOf(System.currentTimeMillis()));
			if(null != groupIconUrl){
				groupPropMap.put("groupIconUrl",groupIconUrl);
			}
			groupPropMap.put("groupIconType",groupIconType);
			groupPropMap.put("seeHistoryMsg",seeHistoryMsg);
			if(groupIconUserIds != null && !groupIconUserIds.isEmpty()) {
				groupPropMap.put("groupIconUserIds",groupIconUserIds);
			}
			groupPropMap.put("isDisableWords",isDisableWords);
			groupPropMap.put("isDisableMsgRead",isDisableMsgRead);
			groupPropMap.put("isDRCodeAddGroupUser",isDRCodeAddGroupUser);
			groupPropMap.put("isCommonMembersAddGroupUser",isCommonMembersAddGroupUser);
			groupPropMap.put("maxGroupMember",maxGroupMember);
			groupPropMap.put("secretGroupType",secretGroupType);
			/*
			 * diz 创建者消息，发送到群组
			 */
            User usertemp = user;
            String extensiontemp = "";
            String failedExtensionFinal = "";
            Group grouptemp = group;
            // The text means "created the group", preceded by the creator's display name.
            String finalContent = userName+ "创建了群组";
            // The announcement is sent on the shared pool, so this method returns before the
            // message goes out; the locals above are copied into effectively final variables so
            // the Runnable can capture them.
            ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable(){
                public void run() {
                	Message infoMessage = new Message();
                	infoMessage.setID(org.jivesoftware.util.StringUtils.randomString(8));
                	infoMessage.setType(Message.Type.chat);
                	infoMessage.setFrom(new JID(usertemp.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
                	// The target is the group's UUID at the "group." subdomain with resource
                	// "all".
                	infoMessage.setTo(new JID(grouptemp.getName(),"group."+XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"all",true));
                	DizMessage diz = new DizMessage(1,usertemp.getUID(),extensiontemp,failedExtensionFinal);
                    diz.setContent(finalContent);
                	infoMessage.setBody(diz.toString());
                	Log.info("createGroup,infoMessage:{}",infoMessage.toString());
                    GroupPlugin.groupPlugin.sendMessage(infoMessage);
                }
            });
		} catch (GroupAlreadyExistsException e) {
			// An existing group name only prints a stack trace; process still reports the group as
			// created.
			e.printStackTrace();
		}
	}

	/**
	 * Reads default member ids from conf/groupDefaultMembers.properties under the Openfire home
	 * directory; returns null when the file or the key is missing or empty.
	 */
	private List<String> getListForGroupMember(){
		List<String> list = new ArrayList<>();
		InputStream is = null;
		try {
			String filePath = JiveGlobals.getHomeDirectory() + File.separator +
					"conf" + File.separator + "groupDefaultMembers.properties";
			File file = new File(filePath);
			is = new FileInputStream(file);
			Properties prop = new Properties();
			prop.load(is);
			String groupDefaultMembers = prop.getProperty("groupDefaultMembers");
			// A missing file throws FileNotFoundException, which is caught below and also gives
			// null.
			if(groupDefaultMembers == null || groupDefaultMembers.isEmpty()){
				return null;
			}else{
				//多个成员以逗号分隔
				if(!groupDefaultMembers.contains(",")){
					list.add((groupDefaultMembers +"|"+ ServerInfo.SYSTEM_UDID).toLowerCase());
				}else{
					String[] temp = groupDefaultMembers.split(",");
					for(int i = 0; i < temp.length; i++){
						list.add((temp[i] +"|"+ ServerInfo.SYSTEM_UDID).toLowerCase());
					}
				}
			}
			return list;
		}catch (Exception e){
			Log.error("getListForGroupMember,error :{} ,e :{} ",e.getMessage(),e);
		}finally {
			// The stream is closed in finally so that it is also released when loading fails or
			// the method returns early.
			if(is != null){
				try {
					is.close();
				}catch (Exception e){
					Log.warn("getListForGroupMember,close error :{}",e.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * Creates a group with members and admins, saves the options as properties, and announces who
	 * was invited; returns the group, or null if the name is taken.
	 */
	private Group createGroup(String groupName, String description,List<String> users,List<String> admins,String groupIconUrl,String groupIconType,String groupIconUserIds,String content,String seeHistoryMsg,String isDisableWords,String isDisableMsgRead,String isDRCodeAddGroupUser,String isCommonMembersAddGroupUser,String maxGroupMember,String secretGroupType) {
		try {
			Group group = groupManager.createGroup(groupName, description);
			User user = null;
			String extension = "";
			String failedExtension = "";
			String userNames = "";
			String operaName = "";
			String xmppDomain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
			// A set, so two usernames that resolve to the same JID are added only once.
			Collection<JID> mems = new HashSet<>();
			for(String username : users) {
				try {
					user = userManager.getUser(username);
					// Names are shown as the first admin sees them and collected for the
					// announcement; UIDs go into extension, which travels in the message.
					userNames += UsernameUtil.getUserName(admins.get(0), user.getName())+",";
					if(user != null) {
						extension += user.getUID()+",";
						// Known users are added by their UID rather than by the username sent in.
						JID jid = new JID(user.getUID(), xmppDomain, null, true);
						mems.add(jid);
					}
				} catch (UserNotFoundException e) {
					// Users that cannot be found are still added, with a JID built from the raw
					// username, and are left out of the names and UIDs.
					JID jid = new JID(username, xmppDomain, null, true);
					mems.add(jid);
				}
			}
			// Members are added in one step after all lookups are done.
			group.getMembers().addAll(mems);
			
			for(String username : admins) {
				try {
					user = userManager.getUser(username);
					// operaName becomes the display name of the last admin that was found, i.e.
					// the creator when called from process.
					operaName = UsernameUtil.getUserName(username, user.getName());
					if(user != null) {
						group.getAdmins().add(new JID(username,XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
						extension.replaceAll(username+",", "");
					}
				} catch (UserNotFoundException e) {
					Log.error("createGroup,user {} not found.", username);
				}
			}
			//添加创建者属性
            PersistableMap<String, String> groupPropMap = group.getProperties();
            // As in the other overload, the last admin is stored as createUser.
            for (String admin : admins) {
                groupPropMap.put("createUser", admin);
            }
            groupPropMap.put("createtime", String.valueOf(System.currentTimeMillis()));
			if(null != groupIconUrl){
				groupPropMap.put("groupIconUrl",groupIconUrl);
			}
			groupPropMap.put("groupIconType",groupIconType);
			groupPropMap.put("seeHistoryMsg",seeHistoryMsg);
			if(groupIconUserIds != null && !groupIconUserIds.isEmpty()) {
				groupPropMap.put("groupIconUserIds",groupIconUserIds);
			}
			groupPropMap.put("isDisableWords",isDisableWords);
			groupPropMap.put("isDisableMsgRead",isDisableMsgRead);
			groupPropMap.put("isDRCodeAddGroupUser",isDRCodeAddGroupUser);
			groupPropMap.put("isCommonMembersAddGroupUser",isCommonMembersAddGroupUser);
			groupPropMap.put("maxGroupMember",maxGroupMember);
			groupPropMap.put("secretGroupType",secretGroupType);
			// Removes the trailing comma left by the loop, e.g. "u1,u2," becomes "u1,u2".
			if(extension.endsWith(",")) {
				extension = extension.substring(0, extension.length()-1);
			}
			/*
			 * diz 创建者消息
			 */
			if(content == null || content.isEmpty()) {
				String invite = LocaleUtils.getLocalizedString("group.iq.invite","group");
				String invitePerson = LocaleUtils.getLocalizedString("group.iq.invite.person","group");
				String invitePersons = LocaleUtils.getLocalizedString("group.iq.invite.persons","group");
				// Counts the JID set, not the input list: with 12 members the text names the admin
				// and the number 12, and with 3 members it lists their three names.
				if(mems.size() > 10) {
					content = operaName+invite+mems.size()+invitePersons;
				}else {
					if(userNames.endsWith(",")) {
						userNames = userNames.substring(0, userNames.length()-1);
					}
					content = operaName+invite+userNames+invitePerson;
				}
			}
			if(failedExtension.endsWith(",")) {
				failedExtension = failedExtension.substring(0, failedExtension.length()-1);
			}
            User usertemp = user;
            String extensiontemp = extension;
            String failedExtensionFinal = failedExtension;
            Group grouptemp = group;
            String finalContent = content;
            // The announcement goes through the thread pool as in the other overload; the sender
            // is the last user looked up in the admin loop.
            ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable(){
                public void run() {
                	Message infoMessage = new Message();
                	infoMessage.setID(org.jivesoftware.util.StringUtils.randomString(8));
                	infoMessage.setType(Message.Type.chat);
                	infoMessage.setFrom(new JID(usertemp.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
                	infoMessage.setTo(new JID(grouptemp.getName(),"group."+XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"all",true));
                	DizMessage diz = new DizMessage(1,usertemp.getUID(),extensiontemp,failedExtensionFinal);
                    diz.setContent(finalContent);
                	infoMessage.setBody(diz.toString());
                	Log.info("createGroup,infoMessage:{}",infoMessage.toString());
                    GroupPlugin.groupPlugin.sendMessage(infoMessage);
                }
            });
			// process ignores this return value; it only reads the lists it passed in.
			return group;
		} catch (GroupAlreadyExistsException e) {
			// A name clash is logged and null is returned without touching any existing group.
			Log.error("createGroup,group is exist:{}",groupName);
		}
		return null;
	}
	
	
}
