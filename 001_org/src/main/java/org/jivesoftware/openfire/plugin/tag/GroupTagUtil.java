/*
 * Every write goes straight to ofgrouptag through update, and clearCache then deletes the Redis
 * set for each affected group and user pair. Reads of one pair's tags go through GetGroupUtil,
 * while getUserTag and searchGroupTag query the table directly. update and query log SQL failures
 * and carry on, so a failed write still drops the cache and a failed read yields an empty list.
 * Removals by user look up the affected groups before deleting, because afterwards the rows naming
 * those groups are gone.
 */
package org.jivesoftware.openfire.plugin.tag;

import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.group.util.GetGroupUtil;
import com.zalmevel.util.pinyin.ChineseToPinyinUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tags each user gives the groups they are in: rows of ofgrouptag (groupName, username,
 * tagValue, searchTagValue = tag^pinyin, updateTime), read through the Redis sorted set
 * group:user:tag:<group><user> that GetGroupUtil keeps. Every change drops the affected sets, so the
 * next read loads them again from the table.
 */
public class GroupTagUtil {

	private static final Logger Log = LoggerFactory.getLogger(GroupTagUtil.class);

	/**
	 * groupName and username are appended to this prefix with no separator: group "g1" and user
	 * "alice" give "group:user:tag:g1alice".
	 */
	private static final String GROUP_USER_TAG_KEY = "group:user:tag:";

	public Set<String> getGroupUserTag(String groupName, String username) {
		return new GetGroupUtil().getGroupUserTag(groupName, username);
	}

	public void addGroupUserTag(String groupName, String username, String tagValue) {
		// Deleting the same tag first keeps at most one row per group, user and tag. Adding an
		// existing tag again refreshes its updateTime, which moves it to the front of
		// searchGroupTag's order.
		delGroupUserTag(groupName, username, tagValue);
		update("insert into ofgrouptag (groupName,username,tagValue,searchTagValue,updateTime) values (?,?,?,?,?)",
				groupName, username, tagValue, getSearchTagValue(tagValue), System.currentTimeMillis());
		clearCache(groupName, username);
	}

	/** The user's tags for the group become exactly the given ones (empty values skipped). */
	public void setGroupTags(String groupName, String username, String[] tagValues) {
		// Clearing every tag first makes the array the complete new set. Blank values are skipped,
		// values are trimmed, and duplicates in the array end up as one row because
		// addGroupUserTag deletes before inserting.
		delGroupAllTags(groupName, username);
		for (String tagValue : tagValues) {
			if (tagValue != null && !tagValue.trim().isEmpty()) {
				addGroupUserTag(groupName, username, tagValue.trim());
			}
		}
	}

	public void delGroupUserTag(String groupName, String username, String tagValue) {
		update("delete from ofgrouptag where groupName = ? and username = ? and tagValue = ?", groupName, username, tagValue);
		clearCache(groupName, username);
	}

	public void delGroupAllTags(String groupName, String username) {
		update("delete from ofgrouptag where groupName = ? and username = ?", groupName, username);
		clearCache(groupName, username);
	}

	/** Removes one tag of the user from all of the user's groups. */
	public void delGroupTag(String username, String tagValue) {
		// The groups are read before the delete; afterwards the rows that name them are gone, and
		// their cached sets could not be found.
		List<String> groups = query("select distinct groupName from ofgrouptag where username = ? and tagValue = ?", username, tagValue);
		update("delete from ofgrouptag where username = ? and tagValue = ?", username, tagValue);
		for (String groupName : groups) {
			clearCache(groupName, username);
		}
	}

	public void delAllTags(String username) {
		List<String> groups = query("select distinct groupName from ofgrouptag where username = ?", username);
		update("delete from ofgrouptag where username = ?", username);
		for (String groupName : groups) {
			clearCache(groupName, username);
		}
	}

	/** All tags of a group that is dismissed. */
	public void delGroupTags(String groupName, List<String> usernames) {
		// One statement removes every user's tags for the group, but only the listed users' Redis
		// sets are dropped.
		update("delete from ofgrouptag where groupName = ?", groupName);
		for (String username : usernames) {
			clearCache(groupName, username);
		}
	}

	/** The tags of users who leave a group. */
	public void delUserGroupTags(String groupName, List<String> usernames) {
		for (String username : usernames) {
			delGroupAllTags(groupName, username);
		}
	}

	/** Every tag the user has given, over all groups. */
	public Set<String> getUserTag(String username) {
		// The LinkedHashSet keeps the order of the query's rows.
		return new LinkedHashSet<String>(query("select distinct tagValue from ofgrouptag where username = ?", username));
	}

	/**
	 * The user's tagged groups whose tag contains groupTag (or its pinyin), all of them when groupTag
	 * is null: {"groups":[{"groupId","groupName","tagValue"}]}.
	 */
	public Map<String, Object> searchGroupTag(String username, String groupTag) {
		// A null groupTag becomes "%%", which matches every tag; any % or _ inside groupTag acts
		// as a LIKE wildcard.
		String like = "%" + (groupTag == null ? "" : groupTag) + "%";
		List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			// The inner join leaves out tags whose group has no ofGroup row. groupId comes from
			// the tag row's group name and groupName from the group's description; results are
			// newest first by updateTime.
			pstmt = con.prepareStatement("select t.groupName,g.description,t.tagValue from ofgrouptag t join ofGroup g on g.groupName = t.groupName"
					+ " where t.username = ? and (t.tagValue like ? or t.searchTagValue like ?) order by t.updateTime desc");
			pstmt.setString(1, username);
			pstmt.setString(2, like);
			pstmt.setString(3, like);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Map<String, String> group = new HashMap<String, String>();
				group.put("groupId", rs.getString(1));
				group.put("groupName", rs.getString(2));
				group.put("tagValue", rs.getString(3));
				groups.add(group);
			}
		} catch (Exception e) {
			// Errors are only logged, so any rows read before the failure are still returned.
			Log.error("searchGroupTag,username:{},groupTag:{},error:{}", username, groupTag, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("groups", groups);
		return result;
	}

	private String getSearchTagValue(String tagValue) {
		try {
			// "技术部" is stored as "技术部^jishubu^jsb", so a search for "jsb" or "jishu" finds it. If
			// the conversion throws, only the tag itself is stored, and pinyin searches will not
			// match it.
			return tagValue + "^" + ChineseToPinyinUtil.toPinyinAndFirst(tagValue);
		} catch (Exception e) {
			return tagValue;
		}
	}

	private void clearCache(String groupName, String username) {
		RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
		// Without a Redis pool there is no cached set to drop.
		if (redisPoolMgr != null) {
			redisPoolMgr.del(GROUP_USER_TAG_KEY + groupName + username);
		}
	}

	private void update(String sql, Object... values) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				// setObject binds the long updateTime as well as the strings.
				pstmt.setObject(i + 1, values[i]);
			}
			pstmt.executeUpdate();
		} catch (Exception e) {
			// The failure is swallowed: callers continue, and the cache is still cleared after a
			// write that did not happen.
			Log.error("group tag update failed,sql:{},error:{}", sql, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}

	private List<String> query(String sql, String... values) {
		List<String> list = new ArrayList<String>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				pstmt.setString(i + 1, values[i]);
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (Exception e) {
			Log.error("group tag query failed,sql:{},error:{}", sql, e.getMessage());
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return list;
	}
}
