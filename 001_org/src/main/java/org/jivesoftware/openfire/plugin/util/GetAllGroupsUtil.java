/*
 * Searches the groups a user belongs to, with paging, by building raw SQL text for whichever
 * database DbConnectionManager reports and running it over JDBC. searchGroupMessage is the entry
 * point. It asks getSQLForSearchGroup1 for a pair of statements and runs the count statement
 * first. Only when that count is above zero does it wrap the row statement in database-specific
 * paging and map each row into a string map. Filter values are pasted into the SQL as quoted
 * literals after passing through escapeSql, and getUserIDByUsername derives the id used to join
 * the recent-conversation table. Both statements share the same select list, join and where text,
 * including the rule that a group must have at least three non-deleted members.
 */
package org.jivesoftware.openfire.plugin.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no state beyond the logger, and the database type is read from DbConnectionManager at
 * every check, so the SQL text always follows the database that is currently configured.
 */
public class GetAllGroupsUtil {
	
	private final static Logger Log = LoggerFactory
			.getLogger(GetAllGroupsUtil.class);
	
	/**
	 * 按条件动态构造查询语句
	 * @param username
	 * 当前登录用户
	 * @param queryGroupName
	 * 针对群名的搜索  支持模糊匹配  如  20210608  查出部分带有20210608的群名
	 * @param groupType
	 * 群种类  1:我创建的  2:我加入的
	 * @param groupAdmin
	 * 非空时只查当前用户是管理员的群
	 * @param createTimeStart
	 * 创建时间范围
	 * @param createTimeEnd
	 * 创建时间范围
	 * @param createUser
	 * 创建者
	 * @param tagValue
	 * 群标签名
	 * @param needSearchGroupMemberName
	 * true   表示根据群成员名称搜索群     groupName like %#con# OR groupUser.usernames like %#con#%
	 * false  表示根据群名称搜索群                groupName like %#con#%
	 * 若针对群名的搜索条件含空格，则按各关键词累积 like 查询
	 * @param groupPropType
	 * 搜索群属性 null/0/1  1 -- 所有群 -- 主动加入的群(0) 1=被动加入
	 * @param groupSearchMembers
	 * 搜索群成员
	 * @param isTop
	 * 是否包含置顶群 默认包含
	 * @return
	 * String[]
	 */
	private String[] getSQLForSearchGroup1 (String username, String queryGroupName,
			String groupType, String groupAdmin,
			Long createTimeStart, Long createTimeEnd,
			String createUser, String tagValue,
			boolean needSearchGroupMemberName, String groupPropType, List<String> groupSearchMembers, String isTop) {
		//拼接进 SQL 字符串字面量的参数先转义
		username = escapeSql(username);
		// The text arguments are escaped before any use, and username is escaped before
		// getUserIDByUsername cuts the id from it. groupType and groupAdmin are only compared or
		// tested for emptiness and the time bounds are Longs, so they are not escaped. Example:
		// O'Neil becomes O''Neil.
		queryGroupName = escapeSql(queryGroupName);
		createUser = escapeSql(createUser);
		tagValue = escapeSql(tagValue);
		groupPropType = escapeSql(groupPropType);
		isTop = escapeSql(isTop);
		/**
		 * 返回字段：群ID(groupName)、群头像、创建者、群属性类型、创建时间、群名称(description)、是否置顶、密聊类型、
		 * 当前用户在该群的最后一条消息及其时间(social_IMRecentConver)、群成员数量
		 */
		String sqlBack = " g.groupName as groupName," +
				"g.groupIconUrl as groupIcon," +
				"g.createUser as createUser," +
				" g.groupType as groupType," +
				"g.createtime as createtime,g.description," +
				"g.isTop as isTop," +
				"g.secretGroupType as secretGroupType," +
				"b.msgcontent as msgcontent,b.lasttime as lasttime," +
				" (select count(1) as userCount from ofGroupUser where groupName = g.groupName and (ofgroupUser.isdel is null or ofgroupuser.isdel <> '1')) as groupUserCount";
		// The inner join keeps only groups where the given username is a non-deleted member (isdel
		// null or not '1'). The left join keeps groups with no recent-conversation row, leaving
		// msgcontent and lasttime null. That row is matched by the id before the first '|', so
		// 'u1|x' gives 'u1'.
		String sqlFrom = " ofGroup g join ofGroupUser a on g.groupName = a.groupName and a.username = '" + username + "' AND (a.isdel is null or a.isdel <> '1') left join social_IMRecentConver b on " + "g.groupName = b.targetid and b.userId = '" + getUserIDByUsername(username) + "' ";
		// The base filter keeps groups whose description is non-empty, that are not flagged
		// deleteGroup 'true', and whose secretGroupType is not '1'.
		String sqlWhere = " g.description is not null and g.description <> '' "
				//过滤已删除群
				+ " and (g.deleteGroup <> 'true' or deleteGroup is NULL)"
				//密聊群搜索过滤
				+ " and ( g.secretGroupType <> '1' or  g.secretGroupType is NULL ) ";
		// For oracle, dm, st, jc, ob and gs the empty-string test is dropped. In Oracle an empty
		// string is NULL, so comparing against '' would reject every row.
		if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
			sqlWhere = " g.description is not null"
					+ " and (g.deleteGroup <> 'true' or deleteGroup is NULL)"
					//密聊群搜索过滤
					+ " and ( g.secretGroupType <> '1' or  g.secretGroupType is NULL )";
		}

		// Only when no username is given are groups also excluded if ofGroupProp marks them with
		// deleteGroup = 'true'.
		if(username == null || username.isEmpty()){
			sqlWhere = sqlWhere + " and not EXISTS (select 1 from ofGroupProp where  groupName = g.groupName and name = 'deleteGroup' and propValue = 'true' )";
		}

		//按最后一条消息时间降序
		String sqlOrder = " order by b.lasttime desc ";

		String totalSql = "";
		String sql = "";
		// A name condition is added only for a non-empty search string; otherwise the search text
		// adds nothing to the filter.
		if(queryGroupName != null && !queryGroupName.isEmpty()){
			// Member-name mode also needs a username, because its tag conditions correlate on
			// a.username, the current user's membership row. Without one, the search falls back to
			// description-only matching.
			if(needSearchGroupMemberName && (username != null && !username.isEmpty())){
				//搜索 支持群名称中包含或群成员名称中包含 场景
				List<String> keyWords =  new ArrayList<>();
				//处理多条件搜索
				if (queryGroupName.contains(" ")) {
					// Splitting on a single space yields empty pieces for repeated or leading
					// spaces, so 'a  b' gives ['a','','b'], and those empty pieces are skipped. A
					// string without spaces leaves keyWords empty, which sends it to the
					// single-keyword branches.
					String queryGroupNameArr[] = queryGroupName.split(" ");
					for (int i = 0; i < queryGroupNameArr.length; i++) {
						String keyWord = queryGroupNameArr[i];
						if(keyWord != null && !keyWord.isEmpty()){
							keyWords.add(keyWord);
						}
					}
				}
				// When only one real word remains, as with ' team', that word replaces the search
				// string for the single-keyword branches below.
				if(keyWords != null && keyWords.size() == 1){
					queryGroupName = keyWords.get(0);
				}

				//多关键词累积搜索
				if(keyWords != null && keyWords.size() > 1 ){
					// Inside each of the three alternatives every keyword must match, joined with
					// AND, and a group qualifies if any alternative holds. Each keyword gets its
					// own EXISTS, so for 'alpha beta' one member named like alpha and a different
					// member named like beta together satisfy the member alternative.
					if(DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)){
						// dm wraps each column in dbms_lob.substr before upper so LIKE works on
						// its text. Applying upper to both sides makes the match case-insensitive.
						String descriptionlike = "";
						String groupUserNameLike = "";
						String groupTagLike = "";
						for (int i = 0; i< keyWords.size();i++) {
							String keyWord = keyWords.get(i);
							if(keyWord != null && !keyWord.isEmpty()){
								if(descriptionlike.isEmpty()){
									descriptionlike = descriptionlike + " (upper(dbms_lob.substr(g.description)) LIKE upper('%" + keyWord + "%')) ";
								}else {
									descriptionlike = descriptionlike + " and (upper(dbms_lob.substr(g.description)) LIKE upper('%" + keyWord + "%')) ";
								}

								if(groupUserNameLike.isEmpty()){
									groupUserNameLike = groupUserNameLike + " EXISTS (select 1 from ofgroupuser left join ofuser on ofuser.username = " +
											"ofgroupuser.username where ofgroupuser.groupname = g.groupName " +
											"AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') " +
											" and upper(dbms_lob.substr(ofuser.name)) LIKE upper('%" + keyWord + "%'))";
								}else {
									groupUserNameLike = groupUserNameLike + "AND EXISTS (select 1 from ofgroupuser left join ofuser on ofuser.username = " +
											"ofgroupuser.username where ofgroupuser.groupname = g.groupName " +
											"AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') " +
											" and upper(dbms_lob.substr(ofuser.name)) LIKE upper('%" + keyWord + "%'))";
								}

								// Tags are matched only among the current user's own tags for that
								// group (username = a.username).
								if(groupTagLike.isEmpty()){
									groupTagLike = groupTagLike + " EXISTS (select 1 from ofgrouptag where groupName = g.groupName " +
											"and username = a.username and (upper(dbms_lob.substr(tagValue)) like upper('%"+ keyWord +"%')))";
								}else {
									groupTagLike = groupTagLike + " AND EXISTS (select 1 from ofgrouptag where groupName = g.groupName " +
											"and username = a.username and (upper(dbms_lob.substr(tagValue)) like upper('%"+ keyWord +"%')))";
								}
							}
						}
						// The resulting shape is: and ((d1 and d2) or (EXISTS m1 AND EXISTS m2) or
						// (EXISTS t1 AND EXISTS t2)).
						sqlWhere = sqlWhere + " and ((" + descriptionlike +") or (" + groupUserNameLike +") or  ("+ groupTagLike +"))";
					} else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) ||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) ||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)||DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
						// This has the same structure as the dm branch but without
						// dbms_lob.substr. Applying upper to both sides still gives
						// case-insensitive matching.
						String descriptionlike = "";
						String groupUserNameLike = "";
						String groupTagLike = "";
						for (int i = 0; i< keyWords.size();i++) {
							String keyWord = keyWords.get(i);
							if(keyWord != null && !keyWord.isEmpty()){
								if(descriptionlike.isEmpty()){
									descriptionlike = descriptionlike + " (upper(g.description) LIKE upper('%" + keyWord + "%')) ";
								}else {
									descriptionlike = descriptionlike + " and (upper(g.description) LIKE upper('%" + keyWord + "%')) ";
								}

								if(groupUserNameLike.isEmpty()){
									groupUserNameLike = groupUserNameLike + " EXISTS (select 1 from ofgroupuser left join ofuser on ofuser.username = " +
											"ofgroupuser.username where ofgroupuser.groupname = g.groupName " +
											"AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') " +
											" and upper(ofuser.name) LIKE upper('%" + keyWord + "%'))";
								}else {
									groupUserNameLike = groupUserNameLike + " AND EXISTS (select 1 from ofgroupuser left join ofuser on ofuser.username = " +
											"ofgroupuser.username where ofgroupuser.groupname = g.groupName " +
											"AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') " +
											" and upper(ofuser.name) LIKE upper('%" + keyWord + "%'))";
								}

								if(groupTagLike.isEmpty()){
									groupTagLike = groupTagLike + " EXISTS (select 1 from ofgrouptag where groupName = g.groupName " +
											"and username = a.username and (upper(tagValue) like upper('%"+ keyWord +"%' )))";
								}else {
									groupTagLike = groupTagLike + "AND EXISTS (select 1 from ofgrouptag where groupName = g.groupName " +
											"and username = a.username and (upper(tagValue) like upper('%"+ keyWord +"%' )))";
								}
							}
						}
						sqlWhere = sqlWhere + " and ((" + descriptionlike +") or (" + groupUserNameLike +") or ("+ groupTagLike +"))";
					}else {
						// Other databases use plain LIKE, so case sensitivity here follows the
						// database's collation.
						String descriptionlike = "";
						String groupUserNameLike = "";
						String groupTagLike = "";
						for (int i = 0; i< keyWords.size();i++) {
							String keyWord = keyWords.get(i);
							if(keyWord != null && !keyWord.isEmpty()){
								if(descriptionlike.isEmpty()){
									descriptionlike = descriptionlike + " (g.description like '%" + keyWord + "%') ";
								}else {
									descriptionlike = descriptionlike + " and (g.description like '%" + keyWord + "%') ";
								}

								if(groupUserNameLike.isEmpty()){
									groupUserNameLike = groupUserNameLike + " EXISTS (select 1 from ofgroupuser left join ofuser on ofuser.username = " +
											"ofgroupuser.username where ofgroupuser.groupname = g.groupName " +
											"AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') " +
											" and ofuser.name LIKE '%" + keyWord + "%')";
								}else {
									groupUserNameLike = groupUserNameLike + " AND EXISTS (select 1 from ofgroupuser left join ofuser on ofuser.username = " +
											"ofgroupuser.username where ofgroupuser.groupname = g.groupName " +
											"AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') " +
											" and ofuser.name LIKE '%" + keyWord + "%')";
								}

								if(groupTagLike.isEmpty()){
									groupTagLike = groupTagLike + " EXISTS (select 1 from ofgrouptag where groupName = g.groupName " +
											"and username = a.username and tagValue like '%"+ keyWord +"%') ";
								}else {
									groupTagLike = groupTagLike + " AND EXISTS (select 1 from ofgrouptag where groupName = g.groupName " +
											"and username = a.username and tagValue like '%"+ keyWord +"%') ";
								}
							}
						}
						sqlWhere = sqlWhere + " and ( (" + descriptionlike +") or (" + groupUserNameLike +")or ("+ groupTagLike +"))";
					}
				}else if(DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)){
					// With a single keyword, a group matches if its description contains the word,
					// if any non-deleted member's name contains it, or if the current user has a
					// tag exactly equal to it. The tag test here is equality, unlike the LIKE used
					// by the multi-keyword path.
					sqlWhere = sqlWhere + " and ( upper(dbms_lob.substr(g.description)) LIKE upper('%" + queryGroupName + "%') "
							+" or EXISTS (select 1 from ofgroupuser left join ofuser "
							+"on ofuser.username = ofgroupuser.username "
							+"where ofgroupuser.groupname = g.groupName "
							+"AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
							+" and upper(dbms_lob.substr(ofuser.name)) LIKE upper('%" + queryGroupName + "%') ) "
							+" or EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and tagValue = '"+ queryGroupName +"' ) ) ";
				}else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
					// This is the same single-keyword condition for the oracle-like family, using
					// upper without dbms_lob.substr.
					sqlWhere = sqlWhere + " and ( upper(g.description) LIKE upper('%" + queryGroupName + "%') "
							+" or EXISTS (select 1 from ofgroupuser left join ofuser "
							+"on ofuser.username = ofgroupuser.username "
							+"where ofgroupuser.groupname = g.groupName "
							+"AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
							+" and upper(ofuser.name) LIKE upper('%" + queryGroupName + "%') ) "
							+" or EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and tagValue = '"+ queryGroupName +"' ) ) ";
				}else {//其他数据库 搜索条件
					// For other databases the same three alternatives are written with plain LIKE
					// and no case folding.
					sqlWhere = sqlWhere + " and (g.description like '%" + queryGroupName + "%' "
							+" or EXISTS (select 1 from ofgroupuser left join ofuser "
							+"on ofuser.username = ofgroupuser.username "
							+"where ofgroupuser.groupname = g.groupName "
							+"AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') "
							+"and ofuser.name like '%" + queryGroupName + "%' ) "
							+" or EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and tagValue = '"+ queryGroupName +"' ) ) ";
				}
			}else {
				//搜索 只支持群名称中包含 场景
				if (queryGroupName.contains(" ")) {
					// In description-only mode with spaces, every non-empty word must appear in
					// the description, so 'q3 plan' needs both 'q3' and 'plan'. No reduction to a
					// single word happens on this path.
					String queryGroupNameArr[] = queryGroupName.split(" ");
					//多关键词累积搜索
					if(DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)){
						String descriptionlike = "";
						for (int i = 0; i< queryGroupNameArr.length;i++) {
							String keyWord = queryGroupNameArr[i];
							if(keyWord != null && !keyWord.isEmpty()){
								if(descriptionlike.isEmpty()){
									descriptionlike = descriptionlike + " (upper(dbms_lob.substr(g.description)) LIKE upper('%" + keyWord + "%')) ";
								}else {
									descriptionlike = descriptionlike + " and (upper(dbms_lob.substr(g.description)) LIKE upper('%" + keyWord + "%')) ";
								}
							}
						}
						sqlWhere = sqlWhere + " and (" + descriptionlike +")";
					} else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs) ){
						String descriptionlike = "";
						for (int i = 0; i< queryGroupNameArr.length;i++) {
							String keyWord = queryGroupNameArr[i];
							if(keyWord != null && !keyWord.isEmpty()){
								if(descriptionlike.isEmpty()){
									descriptionlike = descriptionlike + " (upper(g.description) LIKE upper('%" + keyWord + "%')) ";
								}else {
									descriptionlike = descriptionlike + " and (upper(g.description) LIKE upper('%" + keyWord + "%')) ";
								}
							}
						}
						sqlWhere = sqlWhere + " and (" + descriptionlike +")";
					}else {
						String descriptionlike = "";
						for (int i = 0; i< queryGroupNameArr.length;i++) {
							String keyWord = queryGroupNameArr[i];
							if(keyWord != null && !keyWord.isEmpty()){
								if(descriptionlike.isEmpty()){
									descriptionlike = descriptionlike + " (g.description like '%" + keyWord + "%') ";
								}else {
									descriptionlike = descriptionlike + " and (g.description like '%" + keyWord + "%') ";
								}
							}
						}
						sqlWhere = sqlWhere + " and (" + descriptionlike +")";
					}
				}else {
					//单关键词搜索
					if(DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm)){
						// For a single word in description-only mode, the same three database
						// families choose the dbms_lob/upper form, the upper form, or plain LIKE.
						sqlWhere = sqlWhere + " AND upper(dbms_lob.substr(g.description)) LIKE upper('%" + queryGroupName + "%') ";
					} else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
						sqlWhere = sqlWhere + " AND upper(g.description) LIKE upper('%" + queryGroupName + "%') ";
					}else {//其他数据库 搜索条件
						sqlWhere = sqlWhere + " and g.description like '%" + queryGroupName + "%' ";
					}
				}
			}
		}

		/**
		 * 针对群种类的搜索条件
		 */
		//我创建的
		if("1".equals(groupType)){
			// groupType '1' keeps groups the user created, and '2' keeps groups created by someone
			// else or with no creator. Any other value, including null, adds no creator filter.
			sqlWhere = sqlWhere + " and  g.createUser = '"+ username + "' " ;
		}
		//我加入的
		else if("2".equals(groupType)){
			sqlWhere = sqlWhere + " and (g.createUser is null or g.createUser <> '"+ username +"')";
		}

		//非空时只查当前用户是管理员的群
		if(groupAdmin!=null && !groupAdmin.isEmpty()){
			// Only whether groupAdmin is empty matters, never its content. When it is non-empty,
			// the current user must be a non-deleted member of the group with administrator = 1.
			sqlWhere = sqlWhere + " and EXISTS (select 1 from ofGroupUser where groupName = g.groupName and administrator = 1 and username = '"+ username +"' AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') ) ";
		}

		//根据创建者查找  只返回该用户创建的群
		if(createUser != null && !createUser.isEmpty()){
			// This is ANDed with any groupType condition above rather than replacing it.
			sqlWhere = sqlWhere + " and  g.createUser = '"+ createUser + "' " ;
		}

		//创建时间逻辑
		if((createTimeStart != null && createTimeStart > 0) || (createTimeEnd != null && createTimeEnd > 0)){
			// Each bound applies only when it is positive, and both bounds are inclusive. The Long
			// is written as a quoted literal, so a start of 1000 adds createtime >= '1000'.
			if(createTimeStart != null && createTimeStart > 0){
				sqlWhere = sqlWhere + " and g.createtime >= '" + createTimeStart + "' ";
			}
			if(createTimeEnd != null && createTimeEnd > 0){
				sqlWhere = sqlWhere + " and g.createtime <= '"+ createTimeEnd +"' ";
			}
		}

		//标签搜索
		if(tagValue != null && !tagValue.isEmpty() && (username != null && !username.isEmpty())){
			// This is an exact tag match among the current user's tags, added only when a username
			// exists, since a.username is that user's membership row.
			sqlWhere = sqlWhere + " and EXISTS (select 1 from ofgrouptag where groupName = g.groupName and username = a.username and tagValue = '"+ tagValue +"') ";
		}

		//分割出群属性
		if(groupPropType != null && !groupPropType.isEmpty()){
			// groupPropType '0' also matches rows whose groupType is NULL, so unset groups count
			// as type 0. Any other value must match exactly.
			if(!"0".equals(groupPropType)){
				sqlWhere = sqlWhere + " and g.groupType = '" + groupPropType + "' ";
			}else {
				sqlWhere = sqlWhere + " and (g.groupType = '" + groupPropType + "' OR g.groupType is NULL) ";
			}
		}

		//是否置顶
		if(isTop != null && !isTop.isEmpty()){
			// isTop follows the same rule: '0' also accepts NULL, and any other value must match
			// exactly.
			if(!"0".equals(isTop)){
				sqlWhere = sqlWhere + " and g.isTop = '" + isTop + "' ";
			}else {
				sqlWhere = sqlWhere + " and (g.isTop = '" + isTop + "' OR g.isTop is NULL) ";
			}
		}

		//构建多群成员条件
		if(groupSearchMembers != null && groupSearchMembers.size() > 0){
			// Each listed member adds its own EXISTS, so the group must contain every one of them.
			// Names are escaped one by one here because the list was not escaped at the top.
			for (String uName: groupSearchMembers) {
				sqlWhere = sqlWhere + " and EXISTS (select 1 from ofGroupUser where groupName = g.groupName and username = '"+ escapeSql(uName) +"' AND (ofgroupuser.isdel is null or ofgroupuser.isdel <> '1') )";
			}
		}

		boolean branch = !needSearchGroupMemberName && (username!=null && !username.isEmpty());
		// For sqlserver the filtered rows are wrapped so the groupUserCount alias can be compared,
		// then numbered with ROW_NUMBER ordered by groupUserCount and lasttime descending. The
		// paging in searchGroupMessage filters on that rn column.
		if(DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())){
			sql = "select ROW_NUMBER() OVER(ORDER BY b.groupUserCount,b.lasttime DESC) as rn, b.* from  ( select a.* from ( SELECT " +sqlBack+ " from" +sqlFrom+ " where"+ sqlWhere+ " ) as a where groupUserCount >= 3 ) AS b";
		}else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.DatabaseType.dm.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())|| DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())|| DbConnectionManager.DatabaseType.st.equals(DbConnectionManager.getDatabaseType())|| DbConnectionManager.DatabaseType.jc.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob)|| DbConnectionManager.DatabaseType.gs.equals(DbConnectionManager.getDatabaseType())){
			// The member count is repeated as a subquery because a select-list alias cannot be
			// used in the WHERE of the same query. Rows are ordered by the most recent message
			// time.
			sql = "select " + sqlBack + " from" + sqlFrom + " where" + sqlWhere + " and (select count(1) from ofGroupUser where groupName = g.groupName and (ofGroupUser.isdel is null or ofGroupUser.isdel <> '1')) >= 3" + sqlOrder;
		}

		// The count reuses the same select list, join and filters and applies the three-member
		// limit through the groupUserCount alias in an outer query. It therefore counts the same
		// rows the row query can return.
		totalSql = " select count(1) as totalCount from ( SELECT"+sqlBack+" from " +sqlFrom+ " where "+ sqlWhere+") a where groupUserCount >= 3";
		// Element 0 is the count query and element 1 the row query, and searchGroupMessage reads
		// them by these positions.
		return new String[]{totalSql, sql};
	}

	/**
	 * 把从数据库中查询出的数据 渲染成返回的格式数据
	 * @param username
	 * 当前登录用户
	 * @param queryGroupName
	 * 针对群名的搜索  支持模糊匹配  如  20210608  查出部分带有20210608的群名
	 * @param groupType
	 * 群种类  1:我创建的  2:我加入的
	 * @param pageSize
	 * 每页查询个数
	 * @param pageNumber
	 * 当前页
	 * @param groupAdmin
	 * 非空时只查当前用户是管理员的群
	 * @param createTimeStart
	 * 创建时间范围
	 * @param createTimeEnd
	 * 创建时间范围
	 * @param createUser
	 * 创建者
	 * @param tagValue
	 * 群标签名
	 * @param needSearchGroupMemberName
	 * true   表示根据群成员名称搜索群     groupName like %#con# OR groupUser.usernames like %#con#%
	 * false  表示根据群名称搜索群                groupName like %#con#%
	 * @param groupPropType
	 * 搜索群属性 null/0/1  1 -- 所有群 -- 主动加入的群(0) 1=被动加入
	 * @param groupSearchMembers
	 * 搜索群成员
	 * @param isTop
	 * 是否包含置顶群 默认包含
	 * @return
	 * Map<String, Object>
	 */
	public Map<String, Object> searchGroupMessage(String username, String queryGroupName,
												  String groupType,
												  Integer pageSize, Integer pageNumber,
												  String groupAdmin,
												  Long createTimeStart, Long createTimeEnd,
												  String createUser, String tagValue,
												  boolean needSearchGroupMemberName,
												  String groupPropType, List<String> groupSearchMembers,
												  String isTop){
		// The map is filled step by step. On a SQLException it is returned holding whatever was
		// put before the failure, possibly nothing.
		Map<String, Object> result = new HashMap<>();
		String [] sqlS	= getSQLForSearchGroup1(username, queryGroupName, groupType, groupAdmin,
				createTimeStart, createTimeEnd,
				createUser, tagValue,
				needSearchGroupMemberName, groupPropType, groupSearchMembers, isTop);
		String totalCountSql = sqlS[0];
		Log.info("totalCountSql:{}",totalCountSql);
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{

			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(totalCountSql);
            // A timeout is set only when the queryGroupTimeOut property is true. Its length comes
            // from queryGroupTimeOutSeconds, which defaults to 3.
            if(JiveGlobals.getBooleanProperty("queryGroupTimeOut",false)){
				pstmt.setQueryTimeout(JiveGlobals.getIntProperty("queryGroupTimeOutSeconds",3));
			}
			rs = pstmt.executeQuery();
			int totalCount = 0;
			// The count query yields one row, and the loop keeps the last value. totalCount stays
			// 0 if no row comes back.
			while (rs.next()){
				totalCount = rs.getInt("totalCount");
			}

			result.put("totalCount",totalCount);
			List<Map<String, String>> groups = new ArrayList<>();
			// With a zero count the page query is skipped and allGroups is an empty list.
			if(totalCount > 0){
				// The count's result set and statement are closed here because pstmt and rs are
				// reassigned next, and finally only closes the last objects they hold.
				DbConnectionManager.closeStatement(rs, pstmt);
				String sql = sqlS[1];
				String sqlByPage = "";

				if (DbConnectionManager.DatabaseType.sqlserver.equals(DbConnectionManager.getDatabaseType())) {
					// pageNumber is 1-based, so page 3 with size 20 gives rn between 41 and 60.
					sqlByPage = "SELECT * FROM (" + sql + ") AS pageTable WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
				}else if(DbConnectionManager.DatabaseType.oracle.equals(DbConnectionManager.getDatabaseType()) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.dm) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.st) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.jc) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.ob) || DbConnectionManager.getDatabaseType().equals(DbConnectionManager.DatabaseType.gs)){
					// rownum is assigned in the outer select over the already ordered inner query,
					// so rn follows the lasttime order. Page 3 with size 20 again gives 41 to 60.
					sqlByPage = "SELECT * FROM (SELECT rownum as rn, pageTable.* FROM (" + sql + ")pageTable) WHERE rn BETWEEN " + ((pageNumber - 1) * pageSize + 1) + " AND " + (pageNumber * pageSize);
				}else {//mysql / postgresql 分页
					if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
						// MySQL takes LIMIT offset,count, so page 3 with size 20 gives LIMIT
						// 40,20.
						sqlByPage = sql + " LIMIT " + (pageNumber - 1) * pageSize + "," + pageSize;
					}else if (DbConnectionManager.DatabaseType.postgresql.equals(DbConnectionManager.getDatabaseType())) {
						// PostgreSQL takes LIMIT count OFFSET offset, so the same page gives LIMIT
						// 20 offset 40.
						sqlByPage = sql + " LIMIT " + pageSize + " offset " + (pageNumber - 1)*pageSize;
					}
				}

				Log.info("sqlByPage:{}",sqlByPage);
				pstmt = con.prepareStatement(sqlByPage);
				if(JiveGlobals.getBooleanProperty("queryGroupTimeOut",false)){
					pstmt.setQueryTimeout(JiveGlobals.getIntProperty("queryGroupTimeOutSeconds",3));
				}
				rs = pstmt.executeQuery();
				while (rs.next()){
					Map<String, String> group = new HashMap<>();
					// Keys are renamed here: the description column is returned as groupName and
					// the groupName column as groupId. Null or empty columns become empty strings.
					group.put("groupName", StringUtils.defaultIfEmpty(rs.getString("description"), ""));
					group.put("groupId", StringUtils.defaultIfEmpty(rs.getString("groupName"), ""));
					group.put("groupMemberSize", StringUtils.defaultIfEmpty(rs.getString("groupUserCount"), ""));
					group.put("msgContent", StringUtils.defaultIfEmpty(rs.getString("msgcontent"), ""));
					group.put("lasttime", StringUtils.defaultIfEmpty(rs.getString("lasttime"), ""));

					group.put("groupIconUrl", StringUtils.defaultIfEmpty(rs.getString("groupIcon"), ""));
					group.put("createUser", StringUtils.defaultIfEmpty(rs.getString("createUser"), ""));
					group.put("createtime", StringUtils.defaultIfEmpty(rs.getString("createtime"), ""));
					// groupType, isTop and secretGroupType default to '0' rather than empty, which
					// matches how the filters treat '0' and NULL alike.
					group.put("groupType", StringUtils.defaultIfEmpty(rs.getString("groupType"), "0"));
					group.put("isTop", StringUtils.defaultIfEmpty(rs.getString("isTop"), "0"));
					group.put("secretGroupType", StringUtils.defaultIfEmpty(rs.getString("secretGroupType"), "0"));
					groups.add(group);
				}
			}
			result.put("allGroups",groups);
			// pageNumber and pageSize are echoed back exactly as passed in.
			result.put("pageNumber",pageNumber);
			result.put("pageSize",pageSize);

		}catch (SQLException e){
			// Only the message is logged, and no exception reaches the caller. A failure shows up
			// as missing keys such as allGroups.
			Log.error("searchGroupMessage error:{}",e.getMessage());
		}finally {
			// This releases whichever result set and statement were open last, together with the
			// connection.
			DbConnectionManager.closeConnection(rs,pstmt,con);
		}

		return result;
	}

	/**
	 * Returns the part before the first '|', so 'u1|x' gives 'u1'. Names without '|', and null,
	 * come back unchanged.
	 */
	private String getUserIDByUsername(String username){
		if (username != null && username.contains("|")) {
			int index = username.indexOf("|");
			return username.substring(0,index);
		}
		return username;
	}

	//转义 SQL 字符串字面量中的单引号（mysql 下还需转义反斜杠）
	private String escapeSql(String value){
		if (value == null) {
			return null;
		}
		String escaped = value;
		// Backslashes are doubled only for MySQL, before quotes are doubled, so a\b becomes a\\b
		// and it's becomes it''s.
		if (DbConnectionManager.DatabaseType.mysql.equals(DbConnectionManager.getDatabaseType())) {
			escaped = escaped.replace("\\", "\\\\");
		}
		return escaped.replace("'", "''");
	}


}
