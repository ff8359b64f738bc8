/*
 * Reads one group's details for a given user from the Openfire group manager, the group's stored
 * properties and a per-user tag store. getGroupById collects member and admin node names and calls
 * getGroupProp to copy properties, with defaults, into the same result map and to trim the stored
 * manager list. It then adds the caller's tags from getGroupUserTag. It also changes the live
 * group: a deleted group loses its members and admins, and an ordinary group with several admins
 * or none has them rebalanced. Tags are read from a Redis sorted set first, loaded from the
 * ofgrouptag table on a miss, and written back to Redis.
 */
package com.zalmevel.group.util;

import com.alibaba.fastjson.JSONArray;
import com.zalmevel.cache.redis.RedisPoolMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

/**
 * 获取系统群组信息
 */
public class GetGroupUtil
{
    private static final Logger Log = LoggerFactory.getLogger(GetGroupUtil.class);

    /**
     * This is the Redis key prefix. The group name and username are appended with no separator,
     * and the full key also serves as the placeholder member for an empty tag set.
     */
    private static final String GROUP_USER_TAG_KEY = "group:user:tag:";

    private static final String GET_USER_GROUP_TAG =
        " select groupName,username,tagValue from ofgrouptag where groupName = ? and username = ? order by updateTime desc";

    /**
     * This expiry is passed with each zadd: 60*60*24*30 = 2,592,000, which is thirty days in
     * seconds.
     */
    private static final int GROUP_USER_TAG_KEY_EXPIRE = 60 * 60 * 24 * 30;

    /**
     * 根据群组id获取群组信息 node ：用户节点，groupId：群组id
     */
    public Map<String, Object> getGroupById(String node, String groupId) {

        // Returns an empty map if the group does not exist. On any later exception, it returns
        // whatever keys were filled so far.
        Map<String, Object> result = new HashMap<>();

        Group group = null;
        try {
            group = GroupManager.getInstance().getGroup(groupId);
        }
        catch (GroupNotFoundException e) {
            Log.error("getGroupById ,group not found ,node :{} ,groupId :{} ", node, groupId);
            return result;
        }

        try {
            result.put("groupId", groupId);
            result.put("groupName", group.getDescription());
            Collection<JID> members = group.getMembers();
            List<String> mems = new ArrayList<>();
            for (JID jid : members) {
                mems.add(jid.getNode());
            }

            Set<String> adminis = new HashSet<>();
            for (JID jid : group.getAdmins()) {
                // Admins are appended to mems as well, so mems holds both roles; getGroupProp
                // checks the stored managers against it.
                mems.add(jid.getNode());
                adminis.add(jid.getNode());
            }

            getGroupProp(groupId, result, mems, adminis);

            // getGroupProp always sets groupType ('0' by default) unless the group is not found on
            // its second lookup. In that case groupType is null and the admin fixes below are
            // skipped.
            String groupType = (String)result.get("groupType");

            // The result holds these same list and set objects. The promotion further down mutates
            // them, so its effect shows in the returned map.
            result.put("members", mems);
            result.put("admins", adminis);

            //获取该人员在群中的标签
            Set<String> groupTagValues = getGroupUserTag(groupId, node);
            result.put("groupTagValues", groupTagValues);

            String xmppDomain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();

            Log.info("getGroupById,node ---333:{} ,groupId :{} ", node, groupId);
            // For a group whose deleteGroup property is 'true', every collected member and admin
            // JID is removed from the live group.
            if (result.containsKey("deleteGroup") && "true".equals((String)result.get("deleteGroup"))) {
                for (String mem : mems) {
                    group.getMembers().remove(new JID(mem, xmppDomain, null));
                }

                for (String admin : adminis) {
                    group.getAdmins().remove(new JID(admin, xmppDomain, null));
                }

                mems = new ArrayList<>();
                adminis = new HashSet<>();
            }

            //存在多个群管理员时，将这些管理员全部移到群成员中
            if ("0".equals(groupType) && !result.containsKey("deleteGroup") && adminis != null && adminis.size() > 1) {
                Log.info("group has more group admin.groupId:{},adminis:{}", groupId, adminis);
                for (String admin : adminis) {
                    group.getAdmins().remove(new JID(admin, xmppDomain, null, true));
                    group.getMembers().add(new JID(admin, xmppDomain, null, true));
                }
            }

            //没有群管理员时，使用群成员中的第一个人作为群管理员，如果没有群成员了，就不处理
            if ("0".equals(groupType) && !result.containsKey("deleteGroup") && adminis != null && adminis.size() == 0) {
                Log.info("group not has group admin,groupId :{} ", groupId);
                for (String member : mems) {
                    group.getMembers().remove(new JID(member, xmppDomain, null, true));
                    group.getAdmins().add(new JID(member, xmppDomain, null, true));
                    mems.remove(member);
                    adminis.add(member);
                    break;
                }
            }
        }
        catch (Exception e) {
            Log.error("getGroupById,node :{} ,groupId:{},error:{},e:{}", node, groupId, e.getMessage(), e);

        }
        return result;
    }

    //获取群组中该人员的标签
    public Set<String> getGroupUserTag(String groupName, String username) {
        // Returns every tag the user has in the group, from cache when possible. It may return
        // null when Redis is unavailable and the database call fails.
        Set<String> userGroupTag = null;
        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        if (redisPoolMgr != null) {
            // The range 0 to -1 reads every member of the sorted set.
            userGroupTag = redisPoolMgr.zrange(GROUP_USER_TAG_KEY + groupName + username, 0, -1);
        }

        //如果缓存中有数据就直接返回（去掉占位值），否则查询数据库
        if(userGroupTag != null && userGroupTag.size() > 0){
            // A set holding only the placeholder means the database had no tags. Removing the
            // placeholder returns an empty set without a database hit.
            if(userGroupTag.contains(GROUP_USER_TAG_KEY + groupName + username)){
                userGroupTag.remove(GROUP_USER_TAG_KEY + groupName + username);
            }
            return userGroupTag;
        }

        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(GET_USER_GROUP_TAG);
            pstmt.setString(1, groupName);
            pstmt.setString(2, username);
            rs = pstmt.executeQuery();
            // Redis may have returned an empty set, which is reused here.
            if (userGroupTag == null) {
                userGroupTag = new HashSet<>();
            }
            // Rows arrive newest first by updateTime, but the HashSet keeps no order.
            while (rs.next()) {
                userGroupTag.add(rs.getString("tagValue"));
            }
        }
        catch (Exception e) {
            Log.error("getGroupUserTag,error:{},groupName:{},username:{}", e.getMessage(), groupName, username);
            return userGroupTag;
        }
        finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

        // Every tag written in this call gets the same score, the current time in milliseconds.
        long timeStr = System.currentTimeMillis();
        if (redisPoolMgr != null) {
            if(userGroupTag!=null && userGroupTag.size()>0){
                for (String tagValue : userGroupTag) {
                    redisPoolMgr.zadd(GROUP_USER_TAG_KEY + groupName + username, timeStr, tagValue, GROUP_USER_TAG_KEY_EXPIRE);
                }
            }
            else{
                // An empty result is cached as the key itself. Later calls then see a non-empty
                // set and skip the database until the entry expires.
                redisPoolMgr.zadd(GROUP_USER_TAG_KEY + groupName + username, timeStr, GROUP_USER_TAG_KEY + groupName + username, GROUP_USER_TAG_KEY_EXPIRE);
            }
        }

        return userGroupTag;
    }

    //获取群属性
    private void getGroupProp(String groupId, Map<String, Object> result, List<String> mems,
        Set<String> admins) {
        // Looks the group up again and copies selected properties into result. Only
        // GroupNotFoundException is caught here, so other errors reach the handler in
        // getGroupById.
        Group group = null;
        try {
            group = GroupManager.getInstance().getGroup(groupId);
            PersistableMap<String, String> groupPropMap = group.getProperties();

            if (groupPropMap != null && groupPropMap.containsKey("groupIconUrl")) {
                String imageUrl = groupPropMap.get("groupIconUrl");
                result.put("groupIconUrl", imageUrl);
            }

            if (groupPropMap != null && groupPropMap.containsKey("isDisableMsgRead")) {
                String isDisableMsgRead = groupPropMap.get("isDisableMsgRead");
                // Any value other than 'true', including null, is reported as 'false'.
                if (!("true".equals(isDisableMsgRead)))
                    isDisableMsgRead = "false";
                result.put("isDisableMsgRead", isDisableMsgRead);
            }

            if (groupPropMap != null && groupPropMap.containsKey("isDisableWords")) {
                String isDisableWords = groupPropMap.get("isDisableWords");
                if (!("true".equals(isDisableWords)))
                    isDisableWords = "false";
                result.put("isDisableWords", isDisableWords);
            }

            if (groupPropMap != null && groupPropMap.containsKey("isDisableAddUser")) {
                String isDisableAddUser = groupPropMap.get("isDisableAddUser");
                result.put("isDisableAddUser", isDisableAddUser);
            }

            if (groupPropMap != null && groupPropMap.containsKey("createUser")) {
                String createUser = groupPropMap.get("createUser");
                result.put("createUser", createUser);
            }
            if (groupPropMap != null && groupPropMap.containsKey("groupManagers")) {
                String groupManagers = groupPropMap.get("groupManagers");
                if (groupManagers != null && !groupManagers.isEmpty()) {
                    JSONArray groupManager = JSONArray.parseArray(groupManagers);
                    // Walks backwards so that removing by index does not shift entries not yet
                    // checked. Each name is lowercased only for the test, and an entry is dropped
                    // if it is not in mems or is already an admin. Example: stored ["Bob","carl"]
                    // with mems [bob, ann] and admins {ann} keeps only "Bob".
                    for (int i = groupManager.size() - 1; i >= 0; i--) {
                        String s = groupManager.getString(i).toLowerCase();
                        if (!mems.contains(s) || admins.contains(s)) {
                            groupManager.remove(i);
                        }
                    }
                    if (groupManager != null) {
                        // The trimmed list is written back into the group's properties as well as
                        // into result.
                        groupPropMap.put("groupManagers", groupManager.toString());
                        result.put("groupManagers", groupManager.toString());
                    }
                }
                else {
                    // An empty value is copied unchanged, without parsing.
                    result.put("groupManagers", groupManagers);
                }
            }
            if (groupPropMap != null && groupPropMap.containsKey("deleteGroup")) {
                String deleteGroup = groupPropMap.get("deleteGroup");
                result.put("deleteGroup", deleteGroup);
            }
            if (groupPropMap != null && groupPropMap.containsKey("createtime")) {
                String createtime = groupPropMap.get("createtime");
                result.put("createtime", createtime);
            }
            if (groupPropMap != null && groupPropMap.containsKey("groupIconType")) {
                String groupIconType = groupPropMap.get("groupIconType");
                result.put("groupIconType", groupIconType);
            }
            if (groupPropMap != null && groupPropMap.containsKey("groupIconUserIds")) {
                String groupIconUserIds = groupPropMap.get("groupIconUserIds");
                result.put("groupIconUserIds", groupIconUserIds);
            }

            if (groupPropMap != null && groupPropMap.containsKey("seeHistoryMsg")) {
                String seeHistoryMsg = groupPropMap.get("seeHistoryMsg");
                result.put("seeHistoryMsg", seeHistoryMsg);
            }
            // When their properties are absent, the two add-user switches default to 'true',
            // maxGroupMember to '-1' and secretGroupType to '0'.
            String isDRCodeAddGroupUser = "true";
            if (groupPropMap != null && groupPropMap.containsKey("isDRCodeAddGroupUser")) {
                isDRCodeAddGroupUser = groupPropMap.get("isDRCodeAddGroupUser");
            }
            result.put("isDRCodeAddGroupUser", isDRCodeAddGroupUser);

            String isCommonMembersAddGroupUser = "true";
            if (groupPropMap != null && groupPropMap.containsKey("isCommonMembersAddGroupUser")) {
                isCommonMembersAddGroupUser = groupPropMap.get("isCommonMembersAddGroupUser");
            }
            result.put("isCommonMembersAddGroupUser", isCommonMembersAddGroupUser);

            // A groupType of '0', which is also the default, is the value getGroupById treats as
            // an ordinary group when rebalancing admins.
            String groupType = "0";
            if (groupPropMap != null && groupPropMap.containsKey("groupType")) {
                groupType = groupPropMap.get("groupType");
            }
            result.put("groupType", groupType);

            String maxGroupMember = "-1";
            if (groupPropMap != null && groupPropMap.containsKey("maxGroupMember")) {
                maxGroupMember = groupPropMap.get("maxGroupMember");
            }
            result.put("maxGroupMember", maxGroupMember);

            String secretGroupType = "0";
            if (groupPropMap != null && groupPropMap.containsKey("secretGroupType")) {
                secretGroupType = groupPropMap.get("secretGroupType");
            }
            result.put("secretGroupType", secretGroupType);

        }
        catch (GroupNotFoundException e) {
            Log.error("getGroupIcon error.group is not found.groupId:{},e:{}", groupId, e.getMessage());
        }
    }

}
