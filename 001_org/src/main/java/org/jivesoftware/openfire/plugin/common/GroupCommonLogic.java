/*
 * Shared helpers for group queries. searchGroupList walks a list of GroupMessage entries and drops
 * any group that fails one of its filters: name or member name, exact member set, admin, creator,
 * creation time or tag. It counts the survivors, cuts one page out of them and turns each into a
 * string map for the response. It also records the member name that made a group match, so the row
 * can show it. getRealIdByNode splits a user node on its first "|", and searchMsgInGroup runs a
 * LIKE search over one user's view of a group's history.
 */
package org.jivesoftware.openfire.plugin.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.plugin.bean.GroupMessage;
import org.jivesoftware.openfire.plugin.tag.GroupTagUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * 关联接口公用逻辑层
 */
public class GroupCommonLogic {

	 private static final Logger Log = LoggerFactory.getLogger(GroupCommonLogic.class);
	
	/**
	 * 根据参数过滤群组，并返回总数与当前页群组列表
	 * @param groupsCollection 接口查询到的群组集合
	 * @param queryGroupName 群名称
	 * @param groupType 群类型
	 * @param pageSize 每页大小
	 * @param pageNumber 当前页码
	 * @param userId 登录用户node
	 * @param groupAdmin 管理员node
	 * @param createTimeStart 创建时间大于开始时间的群
	 * @param createTimeEnd 创建时间小于-结束时间的群
	 * @param createUserItem 创建人
	 * @param groupUsers 群成员信息
	 * @param tagValue 群标签
	 */
	public static Map<String,Object> searchGroupList(List<GroupMessage> groupsCollection, String queryGroupName, 
			String groupType, Integer pageSize, Integer pageNumber, String userId, String groupAdmin, 
			Long createTimeStart, Long createTimeEnd, String createUserItem, List<String>groupUsers, String tagValue){
		
		Log.info("searchGroupList,groupsCollection:{},queryGroupName:{},groupType:{},pageSize:{},pageNumber:{},userId:{},groupAdmin:{},createTimeStart:{},createTimeEnd:{},createUserItem:{},groupUsers:{}",
				groupsCollection, queryGroupName, groupType, pageSize, pageNumber, userId, groupAdmin,createTimeStart,createTimeEnd,createUserItem,groupUsers);
		
		Iterator<GroupMessage> iterator = groupsCollection.iterator();
		List<GroupMessage>groups = new ArrayList<GroupMessage>();
		Map<String,Object> mapResult = new HashMap<String, Object>();
		
		getRealIdByNode(userId);

        // 群名未匹配时，按成员名命中的成员名称
        Map<String,String> mapContainedMember = new HashMap<String, String>();

		// Each filter below ends with continue when the group fails it, so a group is added only
		// after passing every filter whose parameter was supplied.
		while(iterator.hasNext()){
			GroupMessage groupMessage = iterator.next();
			Group group = groupMessage.getGroup();
			
			//过滤掉部分群属性
			if(StringUtils.isBlank(group.getDescription()))
				continue;
			
			// 是否被已删除此群
            PersistableMap<String,String> groupProperties = group.getProperties();
            // Groups with a blank description, or whose deleteGroup property is "true", never
            // appear in results.
            if(groupProperties != null && groupProperties.containsKey("deleteGroup") && "true".equals(groupProperties.get("deleteGroup"))){
            	continue;
            }
			
			// 根据群名称查询
			if(StringUtils.isNotBlank(queryGroupName)){
				// The description match ignores case. On a miss, the group can still match if any
				// member's display name contains the query, compared case-sensitively, and the
				// first such name is kept in mapContainedMember.
				if(group.getDescription().toLowerCase().contains(queryGroupName.toLowerCase()) == false){
					
					Collection<JID> members = group.getAll();
					Boolean isContain = false;
					for(JID jid: members){
						String userName = jid.getNode();
                        try {
                            User user = UserManager.getInstance().getUser(userName);
                            if(null != user && StringUtils.isNotBlank(user.getName()) &&  user.getName().contains(queryGroupName)){
                            	isContain = true;
                            	mapContainedMember.put(group.getName(), user.getName());
                            	break;
                            }
                        } catch (UserNotFoundException e) {
                            // Members with no user record are skipped rather than failing the
                            // search.
                            continue;
                        }

					}
				
					if(!isContain)
						continue;
				}
			}
			
			//根据群成员查询
			if(groupUsers != null && groupUsers.size() > 0){
				Collection<JID> groupMembers = group.getAll();
                Log.info("groupMembers :{},groupName:{} ",groupMembers,group.getName());
				// The group's members must be exactly groupUsers: sizes must match and every
				// member node must be in the list, so [a,b] matches a group {a,b} but not {a,c} or
				// {a,b,c}.
				if(groupUsers.size() != groupMembers.size())
					continue;
				
				Boolean isGroup = true;
				for(JID jid: groupMembers){
					String groupUserNode = jid.getNode();
                    Log.info("groupUsers:{},groupUserNode:{}",groupUsers,groupUserNode);
					if(groupUsers.indexOf(groupUserNode) < 0){
						isGroup = false;
						break;
					}
				}
				
				if(!isGroup)
					continue;
				
			}
			
			
			// 假如是管理员，判断是否是管理员
			if(groupAdmin != null){
				// Admin nodes are compared ignoring case, and a group with no admins fails this
				// filter.
				Collection<JID> admins = group.getAdmins();
				boolean isAdmin = false;
				
				if(admins != null){
					for(JID jid: admins){
						if(groupAdmin.equalsIgnoreCase(jid.getNode())){
							isAdmin = true;
						}
					}
				}
				if(!isAdmin)
					continue;
			}
			
			// 是否满足群类型过滤或者创建人过滤
			if (StringUtils.isNotBlank(groupType)
					|| StringUtils.isNotBlank(createUserItem)
					|| (createTimeStart != null && createTimeStart > 0)
					|| (createTimeEnd != null && createTimeEnd > 0)
					|| tagValue != null) {
				// 根据群属性中查询
				String createUser = null;
				if (groupProperties != null && groupProperties.containsKey("createUser")) {
					createUser = groupProperties.get("createUser");
				}

				// A group is dropped when creator or groupType filtering is requested but it has
				// no createUser, or when createUserItem differs from createUser. It is also
				// dropped by groupType: "1" keeps only groups created by userId, "2" keeps only
				// others, and any other value adds no creator check. Example: with userId "u1",
				// createUser "U1" and groupType "1", the group is kept because the comparison
				// ignores case.
				if ((createUser == null && ((createUserItem != null && !createUserItem.isEmpty()) || (groupType != null && !groupType.isEmpty())))
						|| (createUser != null && createUserItem != null && !createUserItem.isEmpty() && !createUserItem.equalsIgnoreCase(createUser))
						|| (groupType != null && !groupType.isEmpty() && createUser != null && ("1".equals(groupType) ? !createUser.equalsIgnoreCase(userId)
								: "2".equals(groupType) && createUser.equalsIgnoreCase(userId)))) {
					continue;
				}

				// 假如提供了创建时间条件，判断创建时间是否满足
				if ((createTimeStart != null && createTimeStart > 0) || (createTimeEnd != null && createTimeEnd > 0)) {
					String createtime = null;
					if (groupProperties != null && groupProperties.containsKey("createtime")) {
						createtime = groupProperties.get("createtime");
					}
					
					Long createTimeStemp = null;
					try{
						// This continue advances the outer while loop, so a group without
						// createtime is dropped whenever a time bound is set. An unparseable value
						// is only logged and leaves the timestamp null, which keeps the group.
						if(null == createtime) continue;
						createTimeStemp = Long.valueOf(createtime);
					}catch(Exception e){
						Log.error("createTime error:{} ,createtime :{} ",e.getMessage(),createtime);
					}

					// Both bounds are inclusive: with start 100 and end 200, a createtime of 100
					// or 200 is kept and 201 is dropped; a zero or null bound is ignored.
					if (createTimeStemp != null
							&& (((createTimeStart != null && createTimeStart > 0) && createTimeStemp < createTimeStart)
									|| ((createTimeEnd != null && createTimeEnd > 0) && createTimeStemp > createTimeEnd))) {
						continue;
					}
				}

				//标签查询
				if(tagValue != null){
					  // Keeps the group only if the tags userId holds for it include tagValue.
					  GroupTagUtil gtu = new GroupTagUtil();
					  Set<String> groupTagValues = gtu.getGroupUserTag(group.getName(), userId);
					  if (groupTagValues == null || groupTagValues.isEmpty() || !groupTagValues.contains(tagValue)) {
						  continue;
					  }
				}
			}
			
			groups.add(groupMessage);
			
		}
		
		// totalCount is taken before paging, so it reports all matches rather than the page size.
		mapResult.put("totalCount", groups.size());
		
		//分页
		if(pageSize != null && pageNumber != null){
			
			// pageNumber is 1-based: pageSize 10 and pageNumber 2 give indexes 10 to 20. With 15
			// matches the page holds items 10 to 14; with 10 matches, startIndex 10 exceeds the
			// last index 9 and the page is empty.
			Integer startIndex = pageSize * (pageNumber-1);
			Integer endIndex = pageSize * pageNumber;
			
			if(startIndex > groups.size()-1){
				groups.clear();
			}else if(endIndex > groups.size()){
				groups = groups.subList(startIndex, groups.size());
			}else{
				groups = groups.subList(startIndex, endIndex);
			}
		} 
		
		//组装数据
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		for(GroupMessage group : groups){
			Map<String, String> map = new HashMap<String, String>();
			Group g = group.getGroup();
			String groupName = g.getDescription();
			String groupId = g.getName();
			int groupMemberSize = g.getAll().size();
			
			map.put("groupName", groupName);
			map.put("groupId", groupId);
			map.put("groupMemberSize", String.valueOf(groupMemberSize));
			map.put("msgContent", group.getMsgContent());
			map.put("lasttime", group.getLasttime());
			
			// Holds a name only for groups matched through a member name, and an empty string
			// otherwise.
			if(mapContainedMember.containsKey(groupId)){
				map.put("groupContainMember", mapContainedMember.get(groupId));
			}else{
				map.put("groupContainMember", "");
			}
			
			PersistableMap<String,String> groupProp = g.getProperties(); 
			String groupIconUrl = "";
			// A missing icon property gives an empty string rather than null.
			if(groupProp != null && groupProp.containsKey("groupIconUrl")){
				groupIconUrl = groupProp.get("groupIconUrl");
			}
			
			map.put("groupIconUrl", groupIconUrl);
			
			list.add(map);
		}
		
		mapResult.put("groupList", list);
		
		return mapResult;
	}
	
	/**
	 * 获取正式userid
	 * @param username 用户node
	 * @return 用户id
	 */
	private static String getRealIdByNode(String username){
    	// Examples: "push|x" gives "-1", "abc|web" gives "abc", "|web" gives "-1", and "abc" is
    	// returned unchanged.
    	if (username.startsWith("push|")) {
			return "-1";
		} else {
			int i = username.indexOf("|");
			if (i > 0) {
				return username.substring(0, i);
			} else if (i == 0) {
				return "-1";
			} else {
				return username;
			}
		}
    }
	
	/**
	 * 群内搜索聊天记录
	 * @param groupId 群id
	 * @param userId 用户id
	 * @param groupMsg 搜索信息
	 * @return 是否找到匹配的消息
	 */
	private static boolean searchMsgInGroup(String groupId,String userId,String groupMsg){
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean msgImGroup = false;
		try {
			con = DbConnectionManager.getConnection();
			// Searches only text, attachment and custom-share messages, and only rows whose
			// Social_historyMsgRight entry has the given userid.
			String sql = "select a.msgid from historyMsg a LEFT JOIN Social_historyMsgRight b on a.msgid = b.msgid where a.groupId = ? and b.userid = ? and className in ('RC:TxtMsg','FW:attachmentMsg','FW:CustomShareMsg') ";
			// Database type picks the content filter: dm reads the LOB through dbms_lob.substr and
			// compares upper-cased text, the next types upper-case both sides, and others use
			// plain LIKE.
			if (DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)) {
				sql += " AND upper(dbms_lob.substr(a.msgContent)) LIKE upper(?)";
			} else if (DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType())
					|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st)
					|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc)
					|| DbConnectionManager.getDatabaseType() == DbConnectionManager.DatabaseType.ob
					|| DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)) {
				sql += " AND upper(msgContent) LIKE upper(?)";
			} else {
				sql += " AND msgContent LIKE ?";
			}
			
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, groupId);
			pstmt.setString(2, userId);
			// The search text is wrapped in % so it matches anywhere in the content.
			pstmt.setString(3, "%" + groupMsg + "%");
			
			rs = pstmt.executeQuery();
			// Any returned row sets the flag; an SQLException is logged and leaves it false.
			while (rs.next()) {
				msgImGroup = true;
			}

		} catch (SQLException e) {
			 Log.error("searchMsgInGroup,groupId:{},userId:{},groupMsg:{},error:{}",groupId,userId,groupMsg,e.getMessage());
		} finally {
			// Closing in finally releases the result set, statement and connection on both paths.
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}

		return msgImGroup;
	}
}
