/*
 * Tracks group invitations in the ofgroupInvitationInfo table, where each row links an inviter, an
 * invited userId, a groupId, a status value and a needProcess user who must act on it.
 * saveInvitationInfo inserts rows and then pushes a command message to each user who must act.
 * processInviter reads that user's pending row and, depending on its status and whether the
 * operator is a group admin or manager, rewrites the statuses and may add the invitee to the group
 * and post a group notice. Five paged query methods list rows for one user, rewriting a row's
 * status to "-1" when its inviter has left the group. A lazily created singleton holds two
 * settings read once from a properties file under the server home directory.
 */
package com.zalmevel.emobile.groupinviter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.ThreadPoolFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.database.DbConnectionManager.DatabaseType;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.GroupPlugin;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;
import org.jivesoftware.util.PersistableMap;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * Holds only the two configuration fields as state. Every method that touches the database borrows
 * its own connection from DbConnectionManager and closes it in a finally block, so no connection
 * outlives a call.
 */
public class GroupInviterUtil {
	
	private final static Logger Log = LoggerFactory.getLogger(GroupInviterUtil.class);
	
	/**
	 * Resolved once, when the class loads, to <home>/conf/GroupInviter.properties under the server
	 * home directory that JiveGlobals reports.
	 */
	private final static String configFilePath = JiveGlobals.getHomeDirectory() + File.separator + "conf" + File.separator + "GroupInviter.properties";
	
	/**
	 * Stays false unless the properties file exists, its groupInviterEnable entry is exactly
	 * "true" and the rest of loading succeeds; any loading error forces it back to false.
	 */
	private boolean groupInviterEnable = false;
	/**
	 * Stays 0 when the file is missing; otherwise it takes the integer parsed from the
	 * groupMemberSize entry. Within this class, only the accessors read it.
	 */
	private int groupMemberSize = 0;
	
	/**
	 * Set on the first getInstance call and then reused, so the configuration file is read at most
	 * once unless the setters change the values later.
	 */
	private static GroupInviterUtil instance = null;
	
	/**
	 * Creates the instance on first use, which also runs loadGroupInviterConfig. Later calls
	 * return the same object without rereading the file.
	 */
	public static GroupInviterUtil getInstance() {
		if (instance == null) {
			instance = new GroupInviterUtil();
		}
		return instance;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain an instance; the configuration is loaded
	 * here, before any caller can see the object.
	 */
	private GroupInviterUtil() {
		loadGroupInviterConfig();
	}
	
	// Returns the pending status ('0', '4' or '5') of the invitee's invitation the user has to process, or null
	private String getInviterStatus(String userId,String groupId,String inviter,String invitee){
		// These start as null so the finally block can close whatever was opened before a failure.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			// Matches only rows whose status is one of the three pending values. If several rows
			// match, only the first one the database returns is used.
			stmt = con.prepareStatement("select status from ofgroupInvitationInfo where groupId = ? and inviter = ? and needProcess = ? and userId = ? and status in ('0','4','5')");
			stmt.setString(1,groupId);
			stmt.setString(2,inviter);
			// The first argument is bound to the needProcess column and the fourth to the userId
			// column. processInviter therefore passes the operator first and the invitee last.
			stmt.setString(3,userId);
			stmt.setString(4,invitee);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			String status = rs.getString("status");
			return status;
		} catch (SQLException e) {
			// A database error is printed and the method falls through to return null, which
			// processInviter treats the same as finding no pending row.
			e.printStackTrace();
		} finally {
			DbConnectionManager.closeConnection(rs, stmt, con);
		}
		return null;
	}
	
	/**
	 * Acts on one pending invitation row for the operator. Status "1" can update rows, add userId
	 * to the group and post a notice. Status "2" only updates rows. Any other status value returns
	 * 200 with nothing read or changed. A missing pending row gives 404, and so does an operator
	 * who is not an admin or manager when the row is "4" or "5". A member add where the inviter is
	 * no longer in the group also gives 404. An exception while adding gives 500.
	 */
	public int processInviter(String opeartor,String status,String groupId,String inviter,String userId){
		int result = 200;
		if ("1".equals(status)) {
			boolean isJoinGroup = false;
			// An empty or null userId means the operator is also the invitee, so the lookup uses
			// the operator for both the needProcess and userId columns.
			String statusIn = getInviterStatus(opeartor, groupId, inviter, (userId == null || userId.isEmpty()) ? opeartor : userId);
			// A "0" row needs no admin check: only the operator's own row is moved to the
			// requested status, and the flow goes on to the member add below.
			if ("0".equals(statusIn)) {
				isJoinGroup = true;
				// The same defaulting is applied to userId here so the five-argument update
				// targets the row that the lookup found.
				if (userId == null || userId.isEmpty()) {
					userId = opeartor;
				}
				updateInviterStatus(status, inviter, groupId,userId,opeartor);
			} else if ("4".equals(statusIn)){
				isJoinGroup = false;
				boolean isGroupAdminOrManager = checkUserIsAdminOrManager(groupId, opeartor);
				if (isGroupAdminOrManager) {
					List<String> userIds = new ArrayList<>();
					userIds.add(userId);
					// The four-argument update first sets every row for this invitation to "6",
					// whatever its needProcess. The next line then overwrites only the operator's
					// row with the requested status. In the reverse order, the "6" update would
					// erase the operator's status.
					updateInviterStatus("6", inviter, groupId,userId);
					updateInviterStatus(status, inviter, groupId,userId,opeartor);
					// With proc true and status "0", saveInvitationInfo inserts one row whose
					// needProcess is userId itself and sends userId a command message. The method
					// returns before any group member is added.
					saveInvitationInfo(inviter, userIds, groupId, userIds, true, "0");
					return 200;
				} else {
					// A non-admin operator only has their own row marked "-1"; the other rows for
					// this invitation keep their status.
					updateInviterStatus("-1", inviter, groupId, userId, opeartor);
					Log.error("updateInviterStatus : 邀请人不是群主或者管理员 ,userId:{}",userId);
					return 404;
				}
			} else if ("5".equals(statusIn)){
				isJoinGroup = false;
				boolean isGroupAdminOrManager = checkUserIsAdminOrManager(groupId, opeartor);
				if (isGroupAdminOrManager) {
					isJoinGroup = true;
					updateInviterStatus("6", inviter, groupId,userId);
					updateInviterStatus(status, inviter, groupId,userId,opeartor);
				} else {
					updateInviterStatus("-1", inviter, groupId, userId, opeartor);
					Log.error("updateInviterStatus : 邀请人不是群主或者管理员 ,userId:{}",userId);
					return 404;
				}
			} else {
				// No pending row for this operator and invitee (or a lookup error) leaves
				// everything unchanged.
				return 404;
			}
			// By this point the status rows have already been written. A 404 or 500 below leaves
			// those updates in place.
			try {
				if ("0".equals(statusIn)) {
					if (userId == null || userId.isEmpty()) {
						userId = opeartor;
					}
				}
				// Throws GroupNotFoundException for an unknown groupId, which the catch below
				// turns into 500.
				Group group = GroupManager.getInstance().getGroup(groupId);
				boolean userIsGroupMember = false;
				// The invitee is added only while the inviter is still in the group. Every JID
				// from getAll is compared by node, ignoring case, and the loop has no break.
				Collection<JID> members = group.getAll();
				for (JID jid : members) {
					if (jid.getNode().equalsIgnoreCase(inviter)) {
						userIsGroupMember = true;
					}
				}
				// UserManager.getUser throws when the name is unknown, so a missing inviter or
				// invitee also ends in 500.
				User user = UserManager.getInstance().getUser(inviter);
				User name = UserManager.getInstance().getUser(userId);
				// Both display names are resolved through UsernameUtil with userId as the first
				// argument. Only the fallback name differs: the inviter's name for the first and
				// the invitee's name for the second.
				String operaName = UsernameUtil.getUserName(userId, user.getName());
				String userNames = UsernameUtil.getUserName(userId, name.getName());
				if (userIsGroupMember) {
					// The invitee's bare JID on this server's XMPP domain is added to the
					// collection that getMembers returns for the group.
					group.getMembers().add(new JID(userId,XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
					// Both fragments come from the "group" resource bundle. The notice text is the
					// inviter's name, then the first fragment, then the invitee's name, then the
					// second fragment.
					String invite = LocaleUtils.getLocalizedString("group.iq.invite","group");
					String invitePerson = LocaleUtils.getLocalizedString("group.iq.invite.person","group");
					String content = operaName + invite + userNames + invitePerson;

					// Final copies let the anonymous Runnable capture these values; userId and
					// content are reassigned locals, so they cannot be captured directly.
					final User usertemp = user;
					final String extensiontemp = userId;
					final String failedExtensionFinal = "";
					final Group grouptemp = group;
					final String finalContent = content;
					// The notice is sent on the shared fixed thread pool, so processInviter
					// returns 200 without waiting for the message to go out.
					ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
						
						@Override
						public void run() {
							Message infoMessage = new Message();
							// Gives the notice a random 8-character packet ID.
							infoMessage.setID(StringUtils.randomString(8));
							infoMessage.setType(Message.Type.chat);
							// The sender is the inviter's UID on the server domain, not the
							// inviter's username.
							infoMessage.setFrom(new JID(
									usertemp.getUID(),
									XMPPServer.getInstance().getServerInfo().getXMPPDomain(),
									null,
									true));
							// The address uses the group name as the node, "group." plus the XMPP
							// domain as the domain, and "all" as the resource.
							infoMessage.setTo(new JID(grouptemp.getName(),"group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(),"all",true));
							// The body is the DizMessage's string form; it carries the inviter's
							// UID, the invitee id and the notice text.
							DizMessage diz = new DizMessage(1,usertemp.getUID(),extensiontemp, "");
							diz.setContent(finalContent);
							infoMessage.setBody(diz.toString());
							Log.info("createGroup,infoMessage:{}",infoMessage.toString());
							GroupPlugin.groupPlugin.sendMessage(infoMessage);
						}
					});
				} else {
					// Reached when the inviter has left the group. Nobody is added and no notice
					// is sent.
					status = "-1";
					return 404;
				}
			} catch (Exception e) {
				// The log keeps only the exception message, not the stack trace.
				Log.error("updateInviterStatus : 处理异常 ,userId:{},error :{} ",userId,e.getMessage());
				return 500;
			}
		} else if ("2".equals(status)) {
			String statusIn = getInviterStatus(opeartor, groupId, inviter, (userId == null || userId.isEmpty()) ? opeartor : userId);
			// A "0" row: only the operator's own row is updated. Here userId is passed as given
			// and is not defaulted to the operator.
			if ("0".equals(statusIn)) {
				updateInviterStatus(status, inviter, groupId,userId,opeartor);
			} else if ("4".equals(statusIn) || "5".equals(statusIn)) {
				boolean isGroupAdminOrManager = checkUserIsAdminOrManager(groupId, opeartor);
				if (isGroupAdminOrManager) {
					List<String> userIds = new ArrayList<>();
					userIds.add(userId);
					// As in the "1" path, every row for the invitation is set to "7" first, then
					// the operator's row is overwritten with "2". Swapping the two calls would
					// lose the operator's status.
					updateInviterStatus("7", inviter, groupId,userId);
					updateInviterStatus(status, inviter, groupId,userId,opeartor);
				} else {
					updateInviterStatus("-1", inviter, groupId, userId, opeartor);
					Log.error("updateInviterStatus : 邀请人不是群主或者管理员 ,userId:{}",userId);
					return 404;
				}
			}else{
				return 404;
			}
			
		}
		// Still 200 for every path that did not return early, including status values other than
		// "1" and "2".
		return result;
	}
	
	/**
	 * Lists the invitations sent by userId, one page at a time. It returns totalCount, pageSize
	 * and pageNumber, plus an inviterData list when the count is above zero. Each entry adds the
	 * group's description, its member count and its icon to the row's own columns. orderBy 0 sorts
	 * newest first; any other value sorts oldest first.
	 */
	public Map<String, Object> getInviter(String userId,int pageSize,int pageNumber,int orderBy){
		
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int totalCount = 0;
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            // The same column list feeds both the plain query and the SQL Server ROW_NUMBER form,
            // so a column added here appears in both.
            String sqlBack = " inviter,groupId,createDate,status,userid,needProcess ";
            String sqlFrom = " ofgroupInvitationInfo ";
            String sqlWhere = " inviter = ? ";
            String sqlOrderBy = "";
            if (orderBy == 0) {
                sqlOrderBy = " order by createDate desc ";
			} else {
				sqlOrderBy = " order by createDate ";
			}
            // The count uses the same WHERE clause and the same single placeholder as the page
            // query, so one setString call serves each.
            String sqlCount = "select Count(1) as totalCount from " + sqlFrom + " where " + sqlWhere;
            String sql = "SELECT " + sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere + sqlOrderBy;
            String sqlByPage = "";
            // Page bounds are derived from pageNumber and pageSize. For example, pageNumber 3 with
            // pageSize 10 gives rows 21 to 30 in the ROW_NUMBER and rownum forms.
            if (DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = "SELECT  * FROM "
                        + "(SELECT ROW_NUMBER() OVER(" + sqlOrderBy + ")AS rn," + sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere + ")AS pageTable "
                        + "WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
            }else if (DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) 
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.dm) 
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.st)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)){
                // Every database type in this group shares the same wrapper: the ordered query is
                // numbered with rownum and filtered by the same 21-to-30 style range.
                sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
            }else if (DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                // MySQL takes an offset and a count: for pageNumber 3 and pageSize 10 this appends
                // LIMIT 20,10.
                sqlByPage = sql + " LIMIT " + (pageNumber - 1) * pageSize + "," + pageSize;
            }else if (DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                // PostgreSQL takes the count first and the offset second: LIMIT 10 offset 20 for
                // the same page.
                sqlByPage = sql + " LIMIT " + pageSize + " offset " + (pageNumber - 1) * pageSize;
            }
            // One connection serves both the count and the page query.
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlCount);
            pstmt.setString(1, userId);
            rs = pstmt.executeQuery();
            // A COUNT query yields one row, so the three paging keys are set here even when the
            // count is 0.
            while(rs.next()) {
                totalCount = rs.getInt("totalCount");
                result.put("totalCount", totalCount);
                result.put("pageSize", pageSize);
                result.put("pageNumber", pageNumber);
            }
            // With a count of 0, the page query is skipped and the result carries no inviterData
            // key at all.
            if (totalCount > 0) {
                // Only the result set and statement are closed, so the connection stays open for
                // the page query.
                DbConnectionManager.closeStatement(rs, pstmt);
                pstmt = con.prepareStatement(sqlByPage);
                pstmt.setString(1, userId);
                rs = pstmt.executeQuery();
                List<Map<String, Object>> inviterDataList = new ArrayList<>();
                GroupManager groupManager = GroupManager.getInstance();
                while (rs.next()) {
                    Map<String, Object> inviterData = new HashMap<String, Object>();
                    String inviter = rs.getString("inviter");
                    String groupId = rs.getString("groupId");
                    String createDate = rs.getString("createDate");
                	String status = rs.getString("status");
                	String userid = rs.getString("userid");
                	String needProcess = rs.getString("needProcess");
                	try {
                		// The group is looked up for each row. If the lookup throws, the row is
                		// logged and left out, so a page can hold fewer entries than pageSize
                		// while totalCount still counts it.
                		Group group = groupManager.getGroup(groupId);
                		boolean userIsGroupMember = false;
                		Collection<JID> members = group.getAll();
						// The search stops at the first member whose node matches the inviter,
						// ignoring case.
						for (JID jid : members) {
							if (jid.getNode().equalsIgnoreCase(inviter)) {
								userIsGroupMember = true;
								break;
							}
						}
						if (userIsGroupMember) {
							String groupName = group.getDescription();
	                		// The member count is the size of getAll, the same collection that was
	                		// searched above.
	                		int groupMemberSize = members.size();
	                		PersistableMap<String, String> groupProp = group.getProperties();
	                		String groupIconUrl = "";
	                		// The icon stays an empty string unless the group's properties contain
	                		// groupIconUrl.
	                		if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
	                			groupIconUrl = groupProp.get("groupIconUrl");
	                		}
	                		inviterData.put("inviter", inviter);
	                		inviterData.put("groupName", groupName);
	                		inviterData.put("groupId", groupId);
	                		inviterData.put("createDate", createDate);
	                		inviterData.put("groupMemberSize", groupMemberSize);
	                		inviterData.put("groupIconUrl", groupIconUrl);
	                		inviterData.put("status", status);
	            			inviterData.put("userId", userid);
	            			inviterData.put("needProcess", needProcess);
						} else {
							Log.info(" getInviter groupId :{} ,inviter :{} ,userId :{} ",groupId,inviter,userId);
		                    // When the inviter has left the group, the stored status is set to
		                    // "-1" through the four-argument update, with this method's userId
		                    // argument as the userId key. The entry below reports "-1" as a
		                    // String.
		                    updateInviterStatus("-1", inviter, groupId,userId);
		                    
		                    String groupName = group.getDescription();
	                		int groupMemberSize = members.size();
	                		PersistableMap<String, String> groupProp = group.getProperties();
	                		String groupIconUrl = "";
	                		if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
	                			groupIconUrl = groupProp.get("groupIconUrl");
	                		}
	                		inviterData.put("inviter", inviter);
	                		inviterData.put("groupName", groupName);
	                		inviterData.put("groupId", groupId);
	                		inviterData.put("createDate", createDate);
	                		inviterData.put("groupMemberSize", groupMemberSize);
	                		inviterData.put("groupIconUrl", groupIconUrl);
	                		inviterData.put("userId", userid);
	                		inviterData.put("status", "-1");
	                		inviterData.put("needProcess",needProcess);
						}
	                	inviterDataList.add(inviterData);
					} catch (Exception e) {
						// Logs the row's keys and skips it; the rest of the page is still
						// processed.
						Log.error("getInviter,error :{} groupId :{} ,inviter :{} ,userId :{} ",e.getMessage(),groupId,inviter,userId);
					} 
                }
                result.put("inviterData", inviterDataList);
            }
        } catch (SQLException e) {
        	// A database error leaves whatever keys were already put, so the caller may get only
        	// the paging keys or an empty map.
        	Log.error("getInviter error :{} ,e :{} " ,e.getMessage(),e);
		} finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return result;
	}
	
	/**
	 * Same paging and group enrichment as getInviter, limited to the user's sent invitations in
	 * the pending statuses "0", "4" and "5". It does not return needProcess.
	 */
	public Map<String, Object> getInviterAndUntreated(String userId,int pageSize,int pageNumber,int orderBy){
		
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int totalCount = 0;
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            String sqlBack = " inviter,groupId,createDate,status,userid ";
            String sqlFrom = " ofgroupInvitationInfo ";
            // The status filter is part of the WHERE clause, so totalCount counts only pending
            // rows.
            String sqlWhere = " inviter = ? and status in ('0','4','5') ";
            String sqlOrderBy = "";
            if (orderBy == 0) {
                sqlOrderBy = " order by createDate desc ";
			} else {
				sqlOrderBy = " order by createDate ";
			}
            String sqlCount = "select Count(1) as totalCount from " + sqlFrom + " where " + sqlWhere;
            String sql = "SELECT " + sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere + sqlOrderBy;
            String sqlByPage = "";
            if (DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = "SELECT  * FROM "
                        + "(SELECT ROW_NUMBER() OVER(" + sqlOrderBy + ")AS rn," + sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere + ")AS pageTable "
                        + "WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
            }else if (DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) 
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.dm)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.st)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)){
                sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
            }else if (DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = sql + " LIMIT " + (pageNumber - 1) * pageSize + "," + pageSize;
            }else if (DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                sqlByPage = sql + " LIMIT " + pageSize + " offset " + (pageNumber - 1) * pageSize;
            }
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlCount);
            pstmt.setString(1, userId);
            rs = pstmt.executeQuery();
            while(rs.next()) {
                totalCount = rs.getInt("totalCount");
                result.put("totalCount", totalCount);
                result.put("pageSize", pageSize);
                result.put("pageNumber", pageNumber);
            }
            if (totalCount > 0) {
                DbConnectionManager.closeStatement(rs, pstmt);
                pstmt = con.prepareStatement(sqlByPage);
                pstmt.setString(1, userId);
                rs = pstmt.executeQuery();
                List<Map<String, Object>> inviterDataList = new ArrayList<>();
                GroupManager groupManager = GroupManager.getInstance();
                while (rs.next()) {
                    Map<String, Object> inviterData = new HashMap<String, Object>();
                    String inviter = rs.getString("inviter");
                    String groupId = rs.getString("groupId");
                    String createDate = rs.getString("createDate");
                	String status = rs.getString("status");
                	String userid = rs.getString("userid");
                	try {
                		Group group = groupManager.getGroup(groupId);
                		boolean userIsGroupMember = false;
                		Collection<JID> members = group.getAll();
						// This loop has no break, so it scans every member even after a match.
						for (JID jid : members) {
							if (jid.getNode().equalsIgnoreCase(inviter)) {
								userIsGroupMember = true;
							}
						}
						if (userIsGroupMember) {
							String groupName = group.getDescription();
	                		int groupMemberSize = members.size();
	                		PersistableMap<String, String> groupProp = group.getProperties();
	                		String groupIconUrl = "";
	                		if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
	                			groupIconUrl = groupProp.get("groupIconUrl");
	                		}
	                		inviterData.put("inviter", inviter);
	                		inviterData.put("groupName", groupName);
	                		inviterData.put("groupId", groupId);
	                		inviterData.put("createDate", createDate);
	                		inviterData.put("groupMemberSize", groupMemberSize);
	                		inviterData.put("groupIconUrl", groupIconUrl);
	                		inviterData.put("status", status);
	            			inviterData.put("userId", userid);
						} else {
		                    // Marks the row "-1" with the four-argument update keyed by this
		                    // method's userId argument.
		                    updateInviterStatus("-1", inviter, groupId,userId);
		                    
		                    String groupName = group.getDescription();
	                		int groupMemberSize = members.size();
	                		PersistableMap<String, String> groupProp = group.getProperties();
	                		String groupIconUrl = "";
	                		if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
	                			groupIconUrl = groupProp.get("groupIconUrl");
	                		}
	                		inviterData.put("inviter", inviter);
	                		inviterData.put("groupName", groupName);
	                		inviterData.put("groupId", groupId);
	                		inviterData.put("createDate", createDate);
	                		inviterData.put("groupMemberSize", groupMemberSize);
	                		inviterData.put("groupIconUrl", groupIconUrl);
	                		// Here the status is the Integer -1, whereas the member branch stores
	                		// the String read from the database. Consumers of the map see both
	                		// types.
	                		inviterData.put("status", -1);
	                		inviterData.put("userId", userid);
						}
	        			// An exception anywhere in the row's processing is swallowed without
	        			// logging, and the row is left out of the page.
	        			inviterDataList.add(inviterData);
					} catch (Exception e) {
					} 
                }
                result.put("inviterData", inviterDataList);
            }
        } catch (SQLException e) {
        	Log.error("getInviterAndUntreated error :{} ,e :{} " ,e.getMessage(),e);
		} finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return result;
	}
	
	/**
	 * Lists the pending invitations ("0", "4", "5") that userId must act on, selected by the
	 * needProcess column, with the same paging and group enrichment as getInviter.
	 */
	public Map<String, Object> getReceiveAndUntreated(String userId,int pageSize,int pageNumber,int orderBy){
		
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int totalCount = 0;
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            String sqlBack = " inviter,groupId,createDate,status,userid ";
            String sqlFrom = " ofgroupInvitationInfo ";
            // Filters on needProcess, the user expected to act on the row, rather than on the
            // inviter.
            String sqlWhere = " needProcess = ? and status in ('0','4','5') ";
            String sqlOrderBy = "";
            if (orderBy == 0) {
                sqlOrderBy = " order by createDate desc ";
			} else {
				sqlOrderBy = " order by createDate ";
			}
            String sqlCount = "select Count(1) as totalCount from " + sqlFrom + " where " + sqlWhere;
            String sql = "SELECT " + sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere + sqlOrderBy;
            String sqlByPage = "";
            if (DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = "SELECT  * FROM "
                        + "(SELECT ROW_NUMBER() OVER(" + sqlOrderBy + ")AS rn," + sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere + ")AS pageTable "
                        + "WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
            }else if (DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) 
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.dm)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.st)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)){
                sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
            }else if (DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = sql + " LIMIT " + (pageNumber - 1) * pageSize + "," + pageSize;
            }else if (DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                sqlByPage = sql + " LIMIT " + pageSize + " offset " + (pageNumber - 1) * pageSize;
            }
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlCount);
            pstmt.setString(1, userId);
            rs = pstmt.executeQuery();
            while(rs.next()) {
                totalCount = rs.getInt("totalCount");
                result.put("totalCount", totalCount);
                result.put("pageSize", pageSize);
                result.put("pageNumber", pageNumber);
            }
            if (totalCount > 0) {
                DbConnectionManager.closeStatement(rs, pstmt);
                pstmt = con.prepareStatement(sqlByPage);
                pstmt.setString(1, userId);
                rs = pstmt.executeQuery();
                List<Map<String, Object>> inviterDataList = new ArrayList<>();
                GroupManager groupManager = GroupManager.getInstance();
                while (rs.next()) {
                    Map<String, Object> inviterData = new HashMap<String, Object>();
                    String inviter = rs.getString("inviter");
                    String groupId = rs.getString("groupId");
                    String createDate = rs.getString("createDate");
                	String status = rs.getString("status");
                	String userid = rs.getString("userid");
                	try {
                		Group group = groupManager.getGroup(groupId);
                		boolean userIsGroupMember = false;
                		Collection<JID> members = group.getAll();
						// Scans all members without a break, the same as the other pending-list
						// query.
						for (JID jid : members) {
							if (jid.getNode().equalsIgnoreCase(inviter)) {
								userIsGroupMember = true;
							}
						}
						if (userIsGroupMember) {
							String groupName = group.getDescription();
	                		int groupMemberSize = members.size();
	                		PersistableMap<String, String> groupProp = group.getProperties();
	                		String groupIconUrl = "";
	                		if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
	                			groupIconUrl = groupProp.get("groupIconUrl");
	                		}
	                		inviterData.put("inviter", inviter);
	                		inviterData.put("groupName", groupName);
	                		inviterData.put("groupId", groupId);
	                		inviterData.put("createDate", createDate);
	                		inviterData.put("groupMemberSize", groupMemberSize);
	                		inviterData.put("groupIconUrl", groupIconUrl);
	                		inviterData.put("status", status);
	            			inviterData.put("userId", userid);
						} else {
		                    // The "-1" rewrite uses the method's userId argument as the userId
		                    // key, as in the other list queries.
		                    updateInviterStatus("-1", inviter, groupId,userId);
		                    
		                    String groupName = group.getDescription();
	                		int groupMemberSize = members.size();
	                		PersistableMap<String, String> groupProp = group.getProperties();
	                		String groupIconUrl = "";
	                		if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
	                			groupIconUrl = groupProp.get("groupIconUrl");
	                		}
	                		inviterData.put("inviter", inviter);
	                		inviterData.put("groupName", groupName);
	                		inviterData.put("groupId", groupId);
	                		inviterData.put("createDate", createDate);
	                		inviterData.put("groupMemberSize", groupMemberSize);
	                		inviterData.put("groupIconUrl", groupIconUrl);
	                		// Reports the Integer -1, matching getInviterAndUntreated rather than
	                		// the String used by getInviter.
	                		inviterData.put("status", -1);
	                		inviterData.put("userId", userid);
						}
	        			// Only rows that reach this line are kept; any exception above drops the
	        			// row without a log entry.
	        			inviterDataList.add(inviterData);
					} catch (Exception e) {
					} 
                }
                result.put("inviterData", inviterDataList);
            }
        } catch (SQLException e) {
        	Log.error("getReceiveAndUntreated error :{} ,e :{} " ,e.getMessage(),e);
		} finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return result;
	}
	
	/**
	 * Lists every invitation that userId must act on, in any status. The paging and enrichment
	 * match getInviter, including the needProcess column and the early break in the member search.
	 */
	public Map<String, Object> getGetReceive(String userId,int pageSize,int pageNumber,int orderBy){
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int totalCount = 0;
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            String sqlBack = " inviter,groupId,createDate,status,userid,needProcess ";
            String sqlFrom = " ofgroupInvitationInfo ";
            // No status filter here, so processed and "-1" rows are listed as well.
            String sqlWhere = " needProcess = ? ";
            String sqlOrderBy = "";
            if (orderBy == 0) {
                sqlOrderBy = " order by createDate desc ";
			} else {
				sqlOrderBy = " order by createDate ";
			}
            String sqlCount = "select Count(1) as totalCount from " + sqlFrom + " where " + sqlWhere;
            String sql = "SELECT " + sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere + sqlOrderBy;
            String sqlByPage = "";
            if (DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = "SELECT  * FROM "
                        + "(SELECT ROW_NUMBER() OVER(" + sqlOrderBy + ")AS rn," + sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere + ")AS pageTable "
                        + "WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
            }else if (DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) 
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.dm)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.st)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)){
                sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
            }else if (DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = sql + " LIMIT " + (pageNumber - 1) * pageSize + "," + pageSize;
            }else if (DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                sqlByPage = sql + " LIMIT " + pageSize + " offset " + (pageNumber - 1) * pageSize;
            }
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlCount);
            pstmt.setString(1, userId);
            rs = pstmt.executeQuery();
            while(rs.next()) {
                totalCount = rs.getInt("totalCount");
                result.put("totalCount", totalCount);
                result.put("pageSize", pageSize);
                result.put("pageNumber", pageNumber);
            }
            if (totalCount > 0) {
                DbConnectionManager.closeStatement(rs, pstmt);
                pstmt = con.prepareStatement(sqlByPage);
                pstmt.setString(1, userId);
                rs = pstmt.executeQuery();
                List<Map<String, Object>> inviterDataList = new ArrayList<>();
                GroupManager groupManager = GroupManager.getInstance();
                while (rs.next()) {
                    Map<String, Object> inviterData = new HashMap<String, Object>();
                    String inviter = rs.getString("inviter");
                    String groupId = rs.getString("groupId");
                    String createDate = rs.getString("createDate");
                	String status = rs.getString("status");
                	String userid = rs.getString("userid");
                	String needProcess = rs.getString("needProcess");
                	try {
                		Group group = groupManager.getGroup(groupId);
                		boolean userIsGroupMember = false;
                		Collection<JID> members = group.getAll();
						for (JID jid : members) {
							if (jid.getNode().equalsIgnoreCase(inviter)) {
								userIsGroupMember = true;
								break;
							}
						}
						if (userIsGroupMember) {
							String groupName = group.getDescription();
	                		int groupMemberSize = members.size();
	                		PersistableMap<String, String> groupProp = group.getProperties();
	                		String groupIconUrl = "";
	                		if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
	                			groupIconUrl = groupProp.get("groupIconUrl");
	                		}
	                		inviterData.put("inviter", inviter);
	                		inviterData.put("groupName", groupName);
	                		inviterData.put("groupId", groupId);
	                		inviterData.put("createDate", createDate);
	                		inviterData.put("groupMemberSize", groupMemberSize);
	                		inviterData.put("groupIconUrl", groupIconUrl);
	                		inviterData.put("status", status);
	            			inviterData.put("userId", userid);
	            			inviterData.put("needProcess",needProcess);
						} else {
							Log.info(" getGetReceive groupId :{} ,inviter :{} ,userId :{} ",groupId,inviter,userId);
		                    // The row is rewritten to "-1" in the database and also reported as -1
		                    // below, so the caller sees the new status at once.
		                    updateInviterStatus("-1", inviter, groupId,userId);
		                    
		                    String groupName = group.getDescription();
	                		int groupMemberSize = members.size();
	                		PersistableMap<String, String> groupProp = group.getProperties();
	                		String groupIconUrl = "";
	                		if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
	                			groupIconUrl = groupProp.get("groupIconUrl");
	                		}
	                		inviterData.put("inviter", inviter);
	                		inviterData.put("groupName", groupName);
	                		inviterData.put("groupId", groupId);
	                		inviterData.put("createDate", createDate);
	                		inviterData.put("groupMemberSize", groupMemberSize);
	                		inviterData.put("groupIconUrl", groupIconUrl);
	                		inviterData.put("userId", userid);
	                		// This branch stores the Integer -1, while the member branch stores
	                		// the status as a String.
	                		inviterData.put("status", -1);
	                		inviterData.put("needProcess",needProcess);
						}
	                	inviterDataList.add(inviterData);
					} catch (Exception e) {
						// The failed row is logged with its stack trace and skipped; the loop goes
						// on with the next row.
						Log.error("getGetReceive error :{} ,e :{} " ,e.getMessage(),e);
					} 
                }
                result.put("inviterData", inviterDataList);
            }
        } catch (SQLException e) {
        	Log.error("getGetReceive getGetReceive :{} ,e :{} " ,e.getMessage(),e);
		} finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return result;
	}
	
	/**
	 * Lists the rows where userId is either the invited user or the user who must act, with the
	 * same paging and group enrichment as the other list queries.
	 */
	public Map<String, Object> getGetAll(String userId,int pageSize,int pageNumber,int orderBy){
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int totalCount = 0;
        Map<String, Object> result = new HashMap<String, Object>();
        try {
            String sqlBack = " inviter,groupId,createDate,status,userid ";
            String sqlFrom = " ofgroupInvitationInfo ";
            // Two placeholders, each bound to the same userId, so a row matches through either
            // column.
            String sqlWhere = " userid = ? or needProcess = ?  ";
            String sqlOrderBy = "";
            if (orderBy == 0) {
                sqlOrderBy = " order by createDate desc ";
			} else {
				sqlOrderBy = " order by createDate ";
			}
            String sqlCount = "select Count(1) as totalCount from " + sqlFrom + " where " + sqlWhere;
            String sql = "SELECT " + sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere + sqlOrderBy;
            String sqlByPage = "";
            if (DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = "SELECT  * FROM "
                        + "(SELECT ROW_NUMBER() OVER(" + sqlOrderBy + ")AS rn," + sqlBack + " FROM " + sqlFrom + " WHERE " + sqlWhere + ")AS pageTable "
                        + "WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
            }else if (DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) 
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.dm)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.st)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.jc)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.ob)
            		|| DbConnectionManager.getDatabaseType().equals(DatabaseType.gs)){
                sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + pageNumber * pageSize;
            }else if (DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
                sqlByPage = sql + " LIMIT " + (pageNumber - 1) * pageSize + "," + pageSize;
            }else if (DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())){
                sqlByPage = sql + " LIMIT " + pageSize + " offset " + (pageNumber - 1) * pageSize;
            }
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(sqlCount);
            // Both the count and the page query must bind the two placeholders. Binding only the
            // first would make the statement fail with a missing parameter.
            pstmt.setString(1, userId);
            pstmt.setString(2, userId);
            rs = pstmt.executeQuery();
            while(rs.next()) {
                totalCount = rs.getInt("totalCount");
                result.put("totalCount", totalCount);
                result.put("pageSize", pageSize);
                result.put("pageNumber", pageNumber);
            }
            if (totalCount > 0) {
                DbConnectionManager.closeStatement(rs, pstmt);
                pstmt = con.prepareStatement(sqlByPage);
                pstmt.setString(1, userId);
                pstmt.setString(2, userId);
                rs = pstmt.executeQuery();
                List<Map<String, Object>> inviterDataList = new ArrayList<>();
                GroupManager groupManager = GroupManager.getInstance();
                while (rs.next()) {
                    Map<String, Object> inviterData = new HashMap<String, Object>();
                    String inviter = rs.getString("inviter");
                    String groupId = rs.getString("groupId");
                    String createDate = rs.getString("createDate");
                	String status = rs.getString("status");
                	String userid = rs.getString("userid");
                	try {
                		Group group = groupManager.getGroup(groupId);
                		boolean userIsGroupMember = false;
                		Collection<JID> members = group.getAll();
						for (JID jid : members) {
							if (jid.getNode().equalsIgnoreCase(inviter)) {
								userIsGroupMember = true;
							}
						}
						if (userIsGroupMember) {
							String groupName = group.getDescription();
	                		int groupMemberSize = members.size();
	                		PersistableMap<String, String> groupProp = group.getProperties();
	                		String groupIconUrl = "";
	                		if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
	                			groupIconUrl = groupProp.get("groupIconUrl");
	                		}
	                		inviterData.put("inviter", inviter);
	                		inviterData.put("groupName", groupName);
	                		inviterData.put("groupId", groupId);
	                		inviterData.put("createDate", createDate);
	                		inviterData.put("groupMemberSize", groupMemberSize);
	                		inviterData.put("groupIconUrl", groupIconUrl);
	                		inviterData.put("status", status);
	            			inviterData.put("userId", userid);
						} else {
		                    // Marks the row "-1" through the four-argument update with this
		                    // method's userId argument.
		                    updateInviterStatus("-1", inviter, groupId,userId);
		                    
		                    String groupName = group.getDescription();
	                		int groupMemberSize = members.size();
	                		PersistableMap<String, String> groupProp = group.getProperties();
	                		String groupIconUrl = "";
	                		if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
	                			groupIconUrl = groupProp.get("groupIconUrl");
	                		}
	                		inviterData.put("inviter", inviter);
	                		inviterData.put("groupName", groupName);
	                		inviterData.put("groupId", groupId);
	                		inviterData.put("createDate", createDate);
	                		inviterData.put("groupMemberSize", groupMemberSize);
	                		inviterData.put("groupIconUrl", groupIconUrl);
	                		inviterData.put("status", -1);
	                		inviterData.put("userId", userid);
						}
						// Rows whose processing threw never reach this line; the empty catch below
						// drops them silently.
						inviterDataList.add(inviterData);
					} catch (Exception e) {
					} 
                }
                result.put("inviterData", inviterDataList);
            }
        } catch (SQLException e) {
        	Log.error("getAll error :{} ,e :{} " ,e.getMessage(),e);
		} finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }
        return result;
	}
	
	
	/**
	 * Changes the status of only the rows for this user, inviter, group and needProcess user. It
	 * is used to record one operator's own decision.
	 */
	private void updateInviterStatus(String status,String inviter,String groupId,String userId,String needProcess) {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = DbConnectionManager.getConnection();
			// All five keys must match; when nothing matches, the update changes no rows and
			// reports no error.
			String sqlUpdate = " update ofgroupInvitationInfo set status = ? where userId = ? and inviter = ? and groupId = ? and needProcess =? ";
			stmt = con.prepareStatement(sqlUpdate);
			stmt.setString(1, status);
			stmt.setString(2, userId);
			stmt.setString(3, inviter);
			stmt.setString(4, groupId);
			stmt.setString(5, needProcess);
			stmt.executeUpdate();
		} catch (SQLException e) {
			// Errors are logged and not rethrown, so callers such as processInviter keep going as
			// though the update had succeeded.
			Log.error("updateInviterStatus , error :{} ,inviter :{} ,userId :{} ,status :{} ,groupId :{} ,e :{} ",e.getMessage(),inviter,userId,groupId,status,e);
		} finally {
			DbConnectionManager.closeConnection(stmt, con);
		}
	}
	
	/**
	 * Changes the status of every row for this user, inviter and group, whatever the needProcess
	 * value. processInviter calls it before the five-argument form so that the operator's row ends
	 * up different from the rest.
	 */
	private void updateInviterStatus(String status,String inviter,String groupId,String userId) {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = DbConnectionManager.getConnection();
			// Without a needProcess condition, one call can change as many rows as there are users
			// who must act on the invitation.
			String sqlUpdate = " update ofgroupInvitationInfo set status = ? where userId = ? and inviter = ? and groupId = ? ";
			stmt = con.prepareStatement(sqlUpdate);
			stmt.setString(1, status);
			stmt.setString(2, userId);
			stmt.setString(3, inviter);
			stmt.setString(4, groupId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			Log.error("updateInviterStatus , error :{} ,inviter :{} ,userId :{} ,status :{} ,groupId :{} ,e :{} ",e.getMessage(),inviter,userId,groupId,status,e);
		} finally {
			DbConnectionManager.closeConnection(stmt, con);
		}
	}
	
	
	
	/**
	 * Inserts invitation rows in one batch, then sends command messages through sendMessage. With
	 * proc true, each user in userIds acts on their own row. Otherwise every user in
	 * processUserList gets a row for every invited user. The status argument is stored unchanged
	 * on each row.
	 */
	public void saveInvitationInfo(String inviter,List<String> userIds,String groupId,List<String> processUserList,boolean proc,String status) {
		
		Log.info("saveInvitationInfo ,inviter :{} ,userIds:{},groupId:{},processUserList:{},proc:{},status:{}",inviter,userIds,groupId,processUserList,proc,status);
		
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = DbConnectionManager.getConnection();
			// One prepared statement is reused for the whole batch; each addBatch call snapshots
			// the current parameter values.
			stmt = con.prepareStatement("insert into ofgroupInvitationInfo (inviter,userId,groupId,status,createDate,needProcess) values (?,?,?,?,?,?)");
			if (proc) {
				// With proc true, processUserList is ignored here and needProcess equals userId,
				// giving one row per invited user.
				for (String userId : userIds) {
					stmt.setString(1, inviter);
					stmt.setString(2, userId);
					stmt.setString(3, groupId);
					stmt.setString(4, status);
					// createDate holds the epoch milliseconds as a string, read again for each
					// row, so rows in one batch can carry different times.
					stmt.setString(5, String.valueOf(System.currentTimeMillis()));
					stmt.setString(6, userId);
					stmt.addBatch();
				}
			}else{
				// Cross product: 2 invited users and 3 users who must act give 6 rows, one per
				// pair.
				for (String userId : userIds) {
					for (String needProcess : processUserList) {
						stmt.setString(1, inviter);
						stmt.setString(2, userId);
						stmt.setString(3, groupId);
						stmt.setString(4, status);
						stmt.setString(5, String.valueOf(System.currentTimeMillis()));
						stmt.setString(6, needProcess);
						stmt.addBatch();
					}
				}
			}
			// The whole batch is sent in one executeBatch call. An empty userIds list sends an
			// empty batch.
			stmt.executeBatch();
			stmt.clearBatch();
		} catch (SQLException e) {
			// A failed insert is only logged. sendMessage below still runs, so messages can go out
			// for rows that were never stored.
			Log.error("saveInvitationInfo , error :{} ,inviter :{} ,userIds :{} ,groupId :{} ,e :{} ",e.getMessage(),inviter,userIds,groupId,e);
		} finally {
			DbConnectionManager.closeConnection(stmt, con);
		}
        // Called after the finally block, so the connection is already returned before any
        // messages are sent.
        sendMessage(inviter,userIds,groupId,processUserList,proc);
	}
	
	
	/**
	 * Collects the group's admin nodes, as stored, plus the manager ids from the groupManagers
	 * property, in lower case. An id that is both admin and manager appears twice. An unknown
	 * group yields an empty list.
	 */
	public List<String> getAdminOrManager(String groupId){
		List<String> isGroupAdminOrManager = new ArrayList<String>();
		try {
			Group group = GroupManager.getInstance().getGroup(groupId);
			Collection<JID> admins = group.getAdmins();
			for (JID jid : admins) {
				isGroupAdminOrManager.add(jid.getNode());
			}
			PersistableMap<String, String> groupProp = group.getProperties();
			if (groupProp != null && groupProp.containsKey("groupManagers")) {
				String groupManagers = groupProp.get("groupManagers");
				if (groupManagers != null && !groupManagers.isEmpty()) {
					// The groupManagers property holds a JSON array string, parsed with fastjson.
					JSONArray groupManager = JSONArray.parseArray(groupManagers);
					for (int i = 0; i < groupManager.size(); i++) {
						String s = groupManager.getString(i).toLowerCase();
						isGroupAdminOrManager.add(s);
					}
				}
			}
		} catch (GroupNotFoundException e) {
			e.printStackTrace();
		}
		return isGroupAdminOrManager;
	}
	
	
	/**
	 * Returns true when node matches an admin or a listed manager, ignoring case. Admins are
	 * checked first and the manager list is parsed only when no admin matched. An unknown group
	 * yields false.
	 */
	public boolean checkUserIsAdminOrManager(String groupId,String node) {
		boolean isGroupAdminOrManager = false;
		try {
			Group group = GroupManager.getInstance().getGroup(groupId);
			Collection<JID> admins = group.getAdmins();
			for (JID jid : admins) {
				// The comparison ignores case, so a mixed-case operator id still matches a
				// lower-case admin node.
				if (jid.getNode().equalsIgnoreCase(node)) {
					isGroupAdminOrManager = true;
					break;
				}
			}
			if (!isGroupAdminOrManager) {
				PersistableMap<String, String> groupProp = group.getProperties();
				// A missing, null or empty groupManagers property leaves the result false without
				// parsing.
				if (groupProp != null && groupProp.containsKey("groupManagers")) {
					String groupManagers = groupProp.get("groupManagers");
					if (groupManagers != null && !groupManagers.isEmpty()) {
						JSONArray groupManager = JSONArray.parseArray(groupManagers);
						for (int i = 0; i < groupManager.size(); i++) {
							String s = groupManager.getString(i).toLowerCase();
							if (s.equalsIgnoreCase(node)) {
								isGroupAdminOrManager = true;
								break;
							}
						}
					}
				}
			}
		} catch (GroupNotFoundException e) {
			// GroupNotFoundException is printed, and the method returns false, so processInviter
			// treats an unknown group like a non-admin operator.
			e.printStackTrace();
		}
		return isGroupAdminOrManager;
	}
	

    /**
     * Builds one chat command message for each invited user, with no_db and no_conv flags and
     * objectName FW:CMDMsg in a JSON body. It records each send through
     * ConversationUtil.updateInviterCon before sending. With proc true, each message goes to the
     * invited user. Otherwise it goes to every user in processUserList.
     */
    private void sendMessage(String inviter,List<String> userIds,String groupId,List<String> processUserList,boolean proc) {
		// These keys are shared by all messages; each invited user gets a copy with their own
		// userId key added.
		Map<String, String> dizMessage = new HashMap<String, String>();
		dizMessage.put("no_db", "1");
		dizMessage.put("no_conv", "1");
		dizMessage.put("objectName", "FW:CMDMsg");
		dizMessage.put("groupId", groupId);
		dizMessage.put("inviter", inviter);
		
		for (String userId : userIds) {
			Message msg = new Message();
			msg.setID(StringUtils.randomString(8));
			msg.setType(Message.Type.chat);
			// Copying the shared map keeps one user's userId key out of the next user's message.
			HashMap<String, String> map = new HashMap<String, String>(dizMessage);
			map.put("userId", userId);

            // The sender is a fixed system node, "group_notice|" followed by
            // ServerInfo.SYSTEM_UDID, on the server's XMPP domain.
            msg.setFrom(new JID(
            		"group_notice|" + ServerInfo.SYSTEM_UDID,
					XMPPServer.getInstance().getServerInfo().getXMPPDomain(),
					null,
					true));
            msg.setBody(JSON.toJSONString(map));
			// This ID replaces the one set above, and the same value is passed to
			// updateInviterCon. The stored conversation entry therefore carries the ID of the
			// message that is sent.
			String xmppid = StringUtils.randomString(8);
			msg.setID(xmppid);
			if (proc) {
				// With proc true, the invited user both receives the message and is the recipient
				// passed to updateInviterCon.
				msg.setTo(new JID(userId,XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
				ConversationUtil.updateInviterCon(userId, inviter, userId, xmppid);
				Log.info("sendMessage,infoMessage:{}",msg.toString());
				GroupPlugin.groupPlugin.sendMessage(msg);
			} else {
				for (String noticeProcessUserId : processUserList) {
					// The same Message object is sent to each user who must act, with only the
					// recipient changed, so every copy for one invited user shares one packet ID.
					msg.setTo(new JID(noticeProcessUserId,XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
					
					ConversationUtil.updateInviterCon(userId, inviter, noticeProcessUserId, xmppid);
					
					Log.info("sendMessage,infoMessage:{}",msg.toString());
					GroupPlugin.groupPlugin.sendMessage(msg);
				}
			}
		}
    }
    
	/**
	 * Reads the properties file once, at construction. If the file is absent, both fields keep
	 * their defaults of false and 0. If the file exists but groupMemberSize is missing or not an
	 * integer, the enable flag is reset to false even when groupInviterEnable was "true".
	 */
	private void loadGroupInviterConfig(){
		InputStream is = null;
		try{
			File file = new File(configFilePath);
			// A missing file is not an error: nothing is read and no log entry is written.
			if (file.exists()) {
                is = new FileInputStream(file);
				Properties prop = new Properties();
				prop.load(is);
				
				String groupInviterEnableStr = prop.getProperty("groupInviterEnable");
				// Only the exact lower-case string "true" enables the feature; "TRUE" or " true"
				// leave it false.
				if ("true".equals(groupInviterEnableStr)) {
					groupInviterEnable = true;
				}
				// Integer.parseInt throws on a null or non-numeric value. For example, a file with
				// groupInviterEnable=true and no groupMemberSize entry ends with the flag false
				// and the size 0.
				groupMemberSize = Integer.parseInt(prop.getProperty("groupMemberSize"));
			}
		}catch(Exception e){
			Log.error("loadGroupInviterConfig,loadGroupInviterConfig,error:{}",e.getMessage());
			// Any exception while loading, including a parse failure, forces the feature off.
			groupInviterEnable = false;
			return;
		}finally{
			// The stream is closed whether loading succeeded or failed; a close error is ignored.
			if(is != null){
				try{
					is.close();
				}catch(IOException e){
					return;
				}
			}
		}
	}
	
	/**
	 * Reads the comma-separated server property group.joinGroup.inviter.users. Each entry becomes
	 * "<id>|<SYSTEM_UDID>" in lower case. For "Alice,Bob" the list holds "alice|..." and "bob|..."
	 * with the UDID after the bar.
	 */
	public static List<String> getGroupInviterUserIds(){
		String userids = JiveGlobals.getProperty("group.joinGroup.inviter.users");
		// An unset or empty property returns null, not an empty list, so callers must check for
		// null.
		if (userids == null || userids.isEmpty()) {
			return null;
		}
		// A value without a comma yields a one-element list built the same way.
		if (!userids.contains(",")) {
			List<String> list = new ArrayList<>();
			list.add((userids + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
			return list;
		}
		// Entries are not trimmed, so a space after a comma stays at the start of that id.
		String[] userArr = userids.split(",");
		List<String> list = new ArrayList<>();
		for (int i = 0;i < userArr.length;i ++) {
			list.add((userArr[i] + "|" + ServerInfo.SYSTEM_UDID).toLowerCase());
		}
		return list;
	}
	
	public boolean isGroupInviterEnable() {
		return groupInviterEnable;
	}

	/**
	 * Changes only the in-memory flag; the properties file is not rewritten, and the flag is not
	 * reloaded from it later.
	 */
	public void setGroupInviterEnable(boolean groupInviterEnable) {
		this.groupInviterEnable = groupInviterEnable;
	}

	public int getGroupMemberSize() {
		return groupMemberSize;
	}

	/**
	 * Changes only the in-memory value; the next server start reads the file again.
	 */
	public void setGroupMemberSize(int groupMemberSize) {
		this.groupMemberSize = groupMemberSize;
	}
	
}
