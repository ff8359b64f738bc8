/*
 * Serves a signed HTTP endpoint that lists, searches, creates, grows, shrinks, dismisses and
 * share-joins Openfire groups, edits group properties and sets server-wide notice properties,
 * choosing the action from the "method" request parameter. doGet first recomputes a SHA-1
 * signature from the server secret, the udid header and the timestamp header, then runs exactly
 * one branch that fills a shared result map, which is serialized to JSON with null values kept and
 * written as UTF-8; doPost simply forwards to doGet. Permission decisions read the group's
 * property map (groupType, secretGroupType, the groupManagers JSON array and the share flags)
 * together with its member and admin JID sets. Any exception inside doGet reaches a single catch
 * that logs the parameters and sends a 500 if the response is not yet committed. The private
 * helpers at the bottom flatten a group into string fields for getGroupInfo.
 */
package org.jivesoftware.openfire.plugin.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zalmevel.emobile.groupinviter.GroupInviterUtil;
import com.zalmevel.util.ServerInfo;
import com.zalmevel.util.emservertutil.FriendUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.searchMsg.SearchGroupMsgUtil;
import org.jivesoftware.openfire.plugin.util.AddGroupUsersThread;
import org.jivesoftware.openfire.plugin.util.GroupDatabaseUtil;
import org.jivesoftware.openfire.plugin.util.GroupDizMessageUtil;
import org.jivesoftware.openfire.plugin.util.GroupOpUtil;
import org.jivesoftware.openfire.plugin.util.SearchGroupDataBaseUtil;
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

/**
 * Holds no per-request state in fields; each request works on its own locals, so concurrent
 * requests share only the manager singletons and Openfire's global properties.
 */
public class GroupHttpServiceServlet extends HttpServlet{

    private final static Logger Log = LoggerFactory.getLogger(GroupHttpServiceServlet.class);
    /**
     * Captured once when the servlet instance is built; getGroupInfo uses this field, while the
     * add, delete, share and property branches fetch GroupManager.getInstance() again into locals
     * that shadow it.
     */
    private GroupManager groupManager = GroupManager.getInstance();
    private UserManager userManager = UserManager.getInstance();

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Holds the serialized JSON of the result map so it can be both logged and written.
        String str = null;
        try {
            //0.计算签名
            Map<String, Object> data = new HashMap<String, Object>();
            // Read on every request, so a changed serverSecret applies to the next request without
            // reinitializing the servlet.
            String weaversecret = JiveGlobals.getProperty("serverSecret");
            // A missing udid header becomes an empty string so the concatenation does not insert
            // the text "null"; a missing timestamp is not defaulted, but it parses to 0 in the
            // check below and so falls far outside the time window.
            String udid = StringUtils.defaultString(request.getHeader("udid"), "");
            String timestamp = request.getHeader("timestamp");
            String sign = request.getHeader("sign");
            StringBuilder toSign = new StringBuilder(weaversecret).append(udid).append(timestamp);
            // Recomputed on the server from the same three inputs as the client; the comparison
            // below is exact and case-sensitive, so the client must send lowercase hex.
            String signtemp = hexSHA1(toSign.toString());
            // Start of the timing reported as cost in the final log line.
            long startTime = System.currentTimeMillis();
            //1.校验签名
            // The timestamp (milliseconds) must lie within five minutes of now, so a sign is not replayed later.
            if (!signtemp.equals(sign) || Math.abs(System.currentTimeMillis() - NumberUtils.toLong(timestamp)) > 5 * 60 * 1000L) {
                data.put("error", "authentic error");
                return;
            }

            //1.解析并校验参数
            String method = request.getParameter("method");
            // Collects the output of whichever branch runs; keys differ per method, and because
            // serialization uses WriteMapNullValue a null value such as members is still emitted
            // as a JSON null rather than dropped.
            Map result = new HashMap();
            // Pages through groups matching many optional filters; blank parameters are normalized
            // to null so each search helper receives null rather than an empty string for an
            // absent filter.
            if (StringUtils.isNotBlank(method) && method.equals("getUserGroupList")) {
                String userId = request.getParameter("userId");
                if (userId == null || userId.isEmpty()) {
                    userId = null;
                } else {
                    // User ids are lowercased before searching; the group_members filter below is
                    // lowercased the same way.
                    userId = userId.toLowerCase();
                }
                GroupDatabaseUtil tempGroupDbUtil = new GroupDatabaseUtil();
                // pageNumber and pageSize are required: Integer.parseInt throws
                // NumberFormatException on a missing or non-numeric value, and the outer catch
                // turns that into a 500.
                Integer pageNumber = Integer.parseInt(request.getParameter("pageNumber"));
                Integer pageSize =   Integer.parseInt(request.getParameter("pageSize"));
                // groupName is passed on unchanged, so an empty string reaches the search instead
                // of null.
                String queryGroupName =   request.getParameter("groupName");
                String groupType =   request.getParameter("groupType");
                if(groupType == null || groupType.isEmpty()){
                    groupType = null;
                }
                String groupAdmin =   request.getParameter("groupAdmin");
                if (groupAdmin == null || groupAdmin.isEmpty() ) {
                    groupAdmin = null;
                }
                Long createTimeStart =  null;
                String createTimeStr = request.getParameter("createTimeStart");
                // The literal text "null" is treated like an absent value so clients that
                // stringify a missing number do not hit Long.valueOf; any other non-numeric text
                // still throws and ends in the outer catch.
                if (createTimeStr != null && !createTimeStr.isEmpty() && !"null".equals(createTimeStr) ) {
                    createTimeStart = Long.valueOf(createTimeStr);
                }
                Long createTimeEnd =  null;
                String createTimeEndStr =   request.getParameter("createTimeEnd");
                if(createTimeEndStr != null && !createTimeEndStr.isEmpty() && !"null".equals(createTimeEndStr)) {
                    createTimeEnd = Long.valueOf(createTimeEndStr);
                }
                // Only the message-search branch would use groupMsg; the database search below
                // does not receive it.
                String groupMsg =   request.getParameter("groupMsg");
                if (groupMsg == null || groupMsg.isEmpty() ) {
                    groupMsg = null;
                }
                // Fixed at "1", which selects the database search below rather than
                // SearchGroupMsgUtil.
                String searchType =   "1";
                String createUser =   request.getParameter("createUser");
                if(createUser == null || createUser.isEmpty() ){
                    createUser = null;
                }
                // Always passed as null to the search helpers.
                String tagValue =   null;
                List<Map<String,  String>>  groups = null;
                Integer totalCount = null;
                String group_members =   request.getParameter("group_members");
                if(group_members == null || group_members.isEmpty() ){
                    group_members = null;
                }

                List<String> groupUsers = null;
                // Splits a comma-separated member filter into groupUsers. Example: "A,b" becomes
                // [a, b]; a value made only of commas splits to an empty array and leaves
                // groupUsers null.
                if(group_members != null) {
                    group_members = group_members.toLowerCase();
                    String[] groupStr = group_members.split(",");
                    if(groupStr != null && groupStr.length > 0){
                        groupUsers = new ArrayList<String>();
                        for(int i = 0; i < groupStr.length; i++) {
                            groupUsers.add(groupStr[i]);
                        }
                    }
                }
                String groupPropType =   request.getParameter("groupPropType");
                if(groupPropType == null || groupPropType.isEmpty()){
                    groupPropType = null;
                }

                String groupId = request.getParameter("groupId");
                if(groupId == null || groupId.isEmpty()){
                    groupId = null;
                }
                String isTop = request.getParameter("isTop");
                if(isTop == null || isTop.isEmpty()){
                    isTop = null;
                }
                // Logs every normalized filter so a search can be reproduced from the log.
                Log.info("getUserGroupList,userId:{},queryGroupName:{},groupType:{},pageSize:{},pageNumber:{},groupAdmin:{},group_members:{},createUser:{},searchType:{},groupPropType:{},createTimeStart:{},createTimeEnd:{},groupId:{},isTop:{}",
                        userId,queryGroupName,groupType,pageSize,pageNumber,groupAdmin,group_members,createUser,searchType,groupPropType,createTimeStart, createTimeEnd,groupId,isTop);

                if ("1".equals(searchType)) {
                    SearchGroupDataBaseUtil sgdbu = new SearchGroupDataBaseUtil();
                    Map<String, Object> mapResult = null;
                    // With a userId the search goes to GroupDatabaseUtil with the flag true and a
                    // null where the other call passes groupId, so the groupId filter only takes
                    // effect when userId is absent; without a userId SearchGroupDataBaseUtil runs
                    // with the flag false. The two calls also take groupUsers and groupPropType in
                    // different argument positions.
                    if (userId != null && !userId.isEmpty()) {
                        GroupDatabaseUtil gbd = new GroupDatabaseUtil();
                        mapResult = gbd.searchGroupMessage(userId, queryGroupName, groupType, pageSize, pageNumber, groupAdmin, createTimeStart,
                                createTimeEnd, createUser, tagValue, true, groupPropType, null,isTop,groupUsers);
                    }else{
                        mapResult = sgdbu.searchGroupMessage(userId, queryGroupName, groupType, pageSize, pageNumber, groupAdmin, createTimeStart, createTimeEnd,
                                createUser, tagValue, false, groupUsers, groupPropType, groupId, isTop);
                    }
                    // Both helpers are expected to return a map with allGroups and totalCount; the
                    // casts are unchecked, so a differently typed value would raise
                    // ClassCastException here and reach the outer catch.
                    groups = (List<Map<String,  String>>) mapResult.get("allGroups");
                    totalCount = (Integer) mapResult.get("totalCount");
                } else if ("2".equals(searchType)) {
                    Map<String, Object> map = SearchGroupMsgUtil.searchGroupMsg(pageSize, pageNumber, groupMsg, userId);
                    groups = (List<Map<String,  String>>) map.get("allGroups");
                    totalCount = (Integer) map.get("totalCount");
                }
                // The paging inputs are echoed back so the client can pair the page with its
                // request.
                result.put("grouplist", groups);
                result.put("pageNumber", pageNumber);
                result.put("pageSize", pageSize);
                result.put("totalCount", totalCount);
            } else if (StringUtils.isNotBlank(method) && method.equals("getGroupInfo")) {
                //1.解析并校验参数
                String groupIds = request.getParameter("groupIds");
                // groupIds is a comma-separated list of group names, each looked up on its own.
                String getType = request.getParameter("getType");
                if(StringUtils.isBlank(getType)){
                    // Any other value (for example "3") still adds an empty map for each group
                    // that was found, because neither helper runs.
                    getType = "0";//1基本信息,2成员信息,0全部
                }
                List<Map<String, String>> listGroupInfo = new ArrayList<Map<String, String>>();
                if(StringUtils.isNotBlank(groupIds)) {
                    String[] arrayGroupId = groupIds.split(",");
                    for (int i = 0; i < arrayGroupId.length; i++) {
                        String groupId = arrayGroupId[i];
                        Group group = null;
                        try {
                            // A lookup failure only prints a stack trace and leaves group null, so
                            // unknown ids are skipped and produce no entry rather than failing the
                            // whole request.
                            group = groupManager.getGroup(groupId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (null != group) {
                            Map<String, String> groupMap = new HashMap<String, String>();
                            if(getType.equals("1"))
                            {
                                getGroupBaseInfo(group,groupMap);
                            }else if(getType.equals("2")){
                                getGroupMemberInfo(group,groupMap);
                            }else if(getType.equals("0")){
                                // Both helpers write into the same map; their keys do not overlap,
                                // so order does not matter.
                                getGroupBaseInfo(group,groupMap);
                                getGroupMemberInfo(group,groupMap);
                            }
                            listGroupInfo.add(groupMap);
                        }
                    }
                }
                result.put("grouplist", listGroupInfo);
            } else if (StringUtils.isNotBlank(method) && method.equals("createGroup")) {
                //1.解析并校验参数
                String fromUserId = request.getParameter("fromUserId").toLowerCase();
                String userIds = request.getParameter("userIds");
                String description = request.getParameter("description");

                Log.info("createGroup,fromUserId:{},userIds:{},description:{}", fromUserId, userIds, description);
                if(userIds != null) {
                    // Square brackets are stripped so a JSON-style list such as [a,b] reaches
                    // GroupOpUtil.getListByStr as a,b.
                    userIds = userIds.replace("[", "");
                    userIds = userIds.replace("]", "");
                }
                String groupIconUrl = request.getParameter("groupIconUrl");
                // The literal text "null" counts as absent for all three icon parameters, as with
                // the timestamps above.
                if(groupIconUrl == null || groupIconUrl.isEmpty() || "null".equals(groupIconUrl)){
                    groupIconUrl = null;
                }
                String groupIconType = request.getParameter("groupIconType");
                if(groupIconType == null || groupIconType.isEmpty() || "null".equals(groupIconType)){
                    groupIconType = null;
                }
                String groupIconUserIds = request.getParameter("groupIconUserIds");
                if(groupIconUserIds == null || groupIconUserIds.isEmpty() || "null".equals(groupIconUserIds)){
                    groupIconUserIds = null;
                }

                String seeHistoryMsg = request.getParameter("seeHistoryMsg");
                // seeHistoryMsg defaults to "0" and groupType to "0"; type "0" is the ordinary
                // group that the invitation and permission checks key on.
                if(seeHistoryMsg == null || seeHistoryMsg.isEmpty()){
                    //默认为0,不显示
                    seeHistoryMsg = "0";
                }
                String groupType = request.getParameter("groupType");
                if(groupType == null || groupType.isEmpty()){
                    groupType = "0";
                }
                String isDRCodeAddGroupUser = request.getParameter("isDRCodeAddGroupUser");
                // Anything other than the exact text "false", including a missing parameter, turns
                // this flag on; the same rule holds for isCommonMembersAddGroupUser below.
                if(!"false".equals(isDRCodeAddGroupUser)){
                    isDRCodeAddGroupUser = "true";
                }
                String isCommonMembersAddGroupUser = request.getParameter("isCommonMembersAddGroupUser");
                if(!"false".equals(isCommonMembersAddGroupUser)){
                    isCommonMembersAddGroupUser = "true";
                }
                String maxGroupMember = request.getParameter("maxGroupMember");
                if(maxGroupMember == null || maxGroupMember.isEmpty()){
                    // "-1" is stored when no per-group limit is given; getShareStatus reports the
                    // same "-1" for groups that have no stored value.
                    maxGroupMember = "-1";
                }
                Log.info("GroupHttpServiceServlet,createGroup.fromUserId:{},userIds:{},description:{},groupIconUrl:{},groupIconType:{},groupIconUserIds:{}," +
                                "isDRCodeAddGroupUser:{},isCommonMembersAddGroupUser:{},maxGroupMember:{}",
                        fromUserId, userIds, description,groupIconUrl,groupIconType,groupIconUserIds,isDRCodeAddGroupUser,isCommonMembersAddGroupUser,maxGroupMember);

                String needSendMsg = request.getParameter("needSendMsg");
                //2.创建群组
                GroupOpUtil gou = new GroupOpUtil();
                List<String> users = GroupOpUtil.getListByStr(userIds);
                // The creator becomes the only admin; everyone else is passed separately as an
                // ordinary invitee.
                List<String> admins = new ArrayList<String>();
                if(fromUserId != null && !fromUserId.isEmpty( )) {
                    admins.add(fromUserId);
                }
                // Removing the creator from the invitees keeps them from being added twice;
                // List.remove(Object) drops only the first occurrence.
                if(users != null && users.contains(fromUserId)) {
                    users.remove(fromUserId);
                }
                //如果groupName(description)为空，则自动赋值一个名称
                int count = 0;
                String tempGroupName = "";
                UsernameUtil uu = new UsernameUtil();
                // With no description, a display name is built from up to five invitees' names as
                // shown to the creator, comma-separated, with "..." appended when a sixth exists.
                // Users that are not found are skipped without using a slot. Trace with six found
                // users: names 0–3 each get a trailing comma, name 4 gets none, the sixth adds
                // "...", giving "n0,n1,n2,n3,n4..."; later users are ignored because count is then
                // 6.
                if(StringUtils.isBlank(description)) {
                    for (String username : users) {
                        if (!StringUtils.isBlank(description)) {
                            continue;
                        }
                        if (count <= 5) {
                            if (count < 5) {
                                try {
                                    tempGroupName += UsernameUtil.getUserName(fromUserId, UserManager.getInstance().getUser(username).getName());
                                } catch (UserNotFoundException e) {
                                    continue;
                                }
                                if (count < 4) {
                                    tempGroupName += ",";
                                }
                            } else {
                                tempGroupName += "...";
                            }
                            count += 1;
                        }
                    }
                    // With fewer than five found names the last one still carries a comma, which
                    // is trimmed here. Example: three users give "n0,n1,n2," and become
                    // "n0,n1,n2".
                    if (tempGroupName.endsWith(",")) {
                        tempGroupName = tempGroupName.substring(0, tempGroupName.length() - 1);
                    }
                    description = tempGroupName;
                }
                boolean needMsg = true;
                if(needSendMsg != null && "false".equals(needSendMsg)){
                    needMsg = false;
                }
                // The group's unique name comes from the groupId parameter, or a lowercase random
                // UUID when absent; the description serves as the display name.
                String groupName = request.getParameter("groupId");
                if(groupName == null || groupName.isEmpty()) {
                    groupName = UUID.randomUUID().toString().toLowerCase();
                }
                // The total is invitees plus the single admin. Example: with the default limit
                // 2000, 2000 invitees plus the creator gives 2001, so the request is answered with
                // code 403 and no group is created.
                int maxGroupMembers = JiveGlobals.getIntProperty("maxGroupMembers", 2000);
                if(maxGroupMembers < (users.size() + admins.size())) {
                    Log.error("addGroupUser error groupMembers more than maxGroupMembers more than maxGroupMembers . groupId :{} ,maxGroupMembers :{} ,nowGroupMembers :{} ,newGroupMembers :{} ",
                            groupName,JiveGlobals.getIntProperty("maxGroupMembers", 2000));
                    result.put("code", "403");
                    result.put("errorMsg","members too more");
                }else{
                    GroupInviterUtil groupInviterUtil = GroupInviterUtil.getInstance();
                    //普通群并且开启多人群邀请，单人群邀请开关关闭
                    if(groupInviterUtil.isGroupInviterEnable() && "0".equals(groupType) && !JiveGlobals.getBooleanProperty("groupInviterUserEnable", false)
                        && !JiveGlobals.getBooleanProperty("groupCheckFirend", false) ){
                        //人数大于设定阈值进入邀请确认流程
                        if(users != null && users.size() > groupInviterUtil.getGroupMemberSize()) {
                            //当阈值是0是所有成员都需要验证
                            if(groupInviterUtil.getGroupMemberSize() == 0) {
                                // With threshold 0 the group is created through the short overload
                                // with the creator alone, and every invitee gets an invitation
                                // record instead; the response has groupName but no members key.
                                gou.createGroup(groupName, description, admins, groupIconUrl, groupIconType
                                        , groupIconUserIds, seeHistoryMsg, "false", "false",
                                        isDRCodeAddGroupUser, isCommonMembersAddGroupUser, maxGroupMember, "0");
                                //保存邀请信息
                                groupInviterUtil.saveInvitationInfo(fromUserId, users, groupName, users, true,
                                        "0");
                                result.put("groupName", groupName);
                            }else{//根据阈值判断需要需要添加的成员，其他的进入群组邀请流程
                                // Fills newMems up to the threshold in list order and sends the
                                // rest to invitation. Example: threshold 3 and invitees
                                // [a,b,c,d,e] give newMems [a,b,c] and inviterMems [d,e].
                                List<String> newMems = new ArrayList<String>();
                                List<String> inviterMems = new ArrayList<String>();
                                for (String mem : users) {
                                    if (newMems.size() < groupInviterUtil.getGroupMemberSize()) {
                                        newMems.add(mem);
                                    }else {
                                        inviterMems.add(mem);
                                    }
                                }
                                // Empty list handed to createGroup and then returned as members,
                                // so the response shows whatever that call placed in it.
                                List<String> members = new ArrayList<String>();
                                gou.createGroup(groupName, description, newMems, admins, groupIconUrl, groupIconType, groupIconUserIds,
                                        null, needMsg, members, seeHistoryMsg,isDRCodeAddGroupUser,isCommonMembersAddGroupUser,groupType,maxGroupMember);
                                result.put("groupName", groupName);
                                result.put("members", members);
                                //保存邀请信息
                                groupInviterUtil.saveInvitationInfo(fromUserId, inviterMems, groupName, inviterMems, true,
                                        "0");
                            }
                        }else if(JiveGlobals.getBooleanProperty("groupInviterUserEnable", false))//小群的单人群邀请判断
                        {
                            // Invitees found in GroupInviterUtil.getGroupInviterUserIds() are held
                            // back for invitation and the rest are added at creation; a null or
                            // empty list sends everyone straight in.
                            List<String> list = GroupInviterUtil.getGroupInviterUserIds();
                            if(list != null && list.size() != 0) {
                                //需要需要添加的成员，其他的进入群组邀请流程
                                List<String> newMems = new ArrayList<String>();
                                List<String> inviterMems = new ArrayList<String>();
                                for (String mem : users) {
                                    if (list.contains(mem)) {
                                        inviterMems.add(mem);
                                    } else {
                                        newMems.add(mem);
                                    }
                                }
                                List<String> members = new ArrayList<String>();
                                gou.createGroup(groupName, description, newMems, admins, groupIconUrl, groupIconType, groupIconUserIds,
                                        null, needMsg, members, seeHistoryMsg, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, groupType, maxGroupMember);
                                result.put("groupName", groupName);
                                result.put("members", members);

                                if (inviterMems != null && inviterMems.size() > 0) {
                                    //保存邀请信息
                                    groupInviterUtil.saveInvitationInfo(fromUserId, inviterMems, groupName, inviterMems, true,
                                            "0");
                                }
                            }else{
                                List<String> members = new ArrayList<String>();
                                gou.createGroup(groupName, description, users, admins, groupIconUrl, groupIconType, groupIconUserIds,
                                        null, needMsg, members, seeHistoryMsg, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, groupType, maxGroupMember);
                                result.put("groupName", groupName);
                                result.put("members", members);
                            }
                        }else if(JiveGlobals.getBooleanProperty("groupCheckFirend", false)) //群组是否开启校验好友判断
                        {
                            // Ids returned by FriendUtil.checkFirend are removed from a copy of
                            // users and get invitation records, reported as inviterMems;
                            // createGroup then receives the full users list with friendList in the
                            // output-list position, and friendList is what the response reports as
                            // members.
                            List<String> notFriendList = FriendUtil.checkFirend(fromUserId,users);
                            List<String> friendList = new ArrayList<String>(users);
                            if(notFriendList != null && notFriendList.size() > 0) {
                                for (String userId : notFriendList) {
                                    friendList.remove(userId);
                                }
                                groupInviterUtil.saveInvitationInfo(fromUserId, notFriendList, groupName, notFriendList, true,
                                        "0");
                                result.put("inviterMems", notFriendList);
                            }
                            if(friendList != null && friendList.size() > 0){
                                gou.createGroup(groupName, description, users, admins, groupIconUrl, groupIconType, groupIconUserIds,
                                        null, needMsg, friendList, seeHistoryMsg, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, groupType, maxGroupMember);
                                result.put("groupName", groupName);
                                result.put("members", friendList);
                            }else{
                                // When no invitee remains in friendList, the group is created with
                                // the creator alone through the short overload.
                                gou.createGroup(groupName, description, admins, groupIconUrl, groupIconType
                                        , groupIconUserIds, seeHistoryMsg, "false", "false",
                                        isDRCodeAddGroupUser, isCommonMembersAddGroupUser,maxGroupMember, "0");
                                result.put("groupName", groupName);
                            }
                        }else {
                            List<String> members = new ArrayList<String>();
                            gou.createGroup(groupName, description, users, admins, groupIconUrl, groupIconType, groupIconUserIds, null, needMsg,
                                    members, seeHistoryMsg, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, groupType,maxGroupMember);
                            result.put("groupName", groupName);
                            result.put("members", members);
                        }

                    }else{
                        // Reached for non-ordinary group types or when the threshold flow is off;
                        // every invitee is passed to createGroup directly.
                        List<String> members = new ArrayList<String>();
                        gou.createGroup(groupName, description, users, admins, groupIconUrl, groupIconType, groupIconUserIds, null, needMsg,
                                members, seeHistoryMsg, isDRCodeAddGroupUser, isCommonMembersAddGroupUser, groupType, maxGroupMember);
                        result.put("groupName", groupName);
                        result.put("members", members);
                    }
                }
            } else if (StringUtils.isNotBlank(method) && method.equals("addGroupUsers")) {
                // Adds users to an existing group. For an ordinary group (type "0", also the
                // default when the property is unset) the caller must already be a member; any
                // group is refused when the new total would exceed maxGroupMembers.
                String fromUserId = request.getParameter("fromUserId");
                String userIds = request.getParameter("userIds");
                String groupName = request.getParameter("groupName");
                if(userIds != null && !userIds.isEmpty()) {
                    userIds = userIds.replace("[", "");
                    userIds = userIds.replace("]","");
                }
                Group group=null;
                Log.info("addGroupUsers,fromUserId:{},userIds:{},groupName:{}",fromUserId,userIds,groupName);
                List<String> users = GroupOpUtil.getListByStr(userIds);
                // An empty userIds is answered with code 403 and "userId is null" without looking
                // up the group.
                if(userIds !=null && userIds.isEmpty() == false ) {
                    boolean fromUserIdIsGroupUser = false;//校验如果不是群成员不允许添加
                    boolean groupUserMoreThanMaxCount = false;
                    String groupType = "0";
                    try {
                        UserManager userManager = UserManager.getInstance();
                        GroupManager groupManager = GroupManager.getInstance();
                        // A lookup failure is caught below and only logged, leaving
                        // fromUserIdIsGroupUser false with groupType still "0", so the request is
                        // then refused with code 501.
                        group = groupManager.getGroup(groupName);
                        try{
                            // Existing members plus requested ids are compared with the limit
                            // without removing duplicates, so re-adding an existing member still
                            // counts. Example: limit 2000, a group of 1990 and 15 ids give 2005,
                            // which sets the flag.
                            if(JiveGlobals.getIntProperty("maxGroupMembers", 2000) <
                                    group.getAll().size() + users.size()){
                                groupUserMoreThanMaxCount = true;
                            }
                        }catch (Exception e){
                        }
                        PersistableMap<String, String> groupProp = group.getProperties();
                        String secretGroupType = "0";
                        if(groupProp != null && groupProp.containsKey("secretGroupType")) {
                            secretGroupType = groupProp.get("secretGroupType");
                        }
                        // A group whose secretGroupType is "1" refuses additions and the method
                        // returns at once, before the needSendMsg and invitation handling below.
                        if("1".equals(secretGroupType)) {//安全群不能添加人
                            Log.warn("secretGroupType is 1 . not to addGroupUser .");
                            result.put("error","secretGroupType is 1 . not to addGroupUser .");
                            return;
                        }
                        if(groupProp != null && groupProp.containsKey("groupType")) {
                            groupType = groupProp.get("groupType");
                        }
                        // Membership is tested only for ordinary groups; other types skip it and
                        // the caller need not belong to the group.
                        if("0".equals(groupType) && fromUserId != null && !fromUserId.isEmpty( )) {
                            User user = userManager.getUser(fromUserId);
                            // The JID is built from the stored username and the server's XMPP
                            // domain with no resource, matching how group members are held; the
                            // final true skips stringprep so the node is used exactly as stored.
                            JID jid = new JID(user.getUsername(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                            Collection<JID> groupMemebers = group.getAll();
                            if (groupMemebers.contains(jid)) {
                                fromUserIdIsGroupUser = true;
                            }
                        }
                    } catch (Exception e) {
                        Log.error("addGroupUsers:error:{},{} ",e.getMessage(),e);
                    }

                    String needSendMsg = request.getParameter("needSendMsg");
                    boolean needMsg = true;
                    if(needSendMsg != null && "false".equals(needSendMsg)){
                        needMsg = false;
                    }
                    GroupOpUtil gou = new GroupOpUtil();
                    String async = request.getParameter("async");
                    // A refusal reports code 501 with members null; errorMsg is only added when
                    // the size limit, not membership, caused it.
                    if(groupUserMoreThanMaxCount || (!fromUserIdIsGroupUser && "0".equals(groupType))) {
                        if(groupUserMoreThanMaxCount){
                            result.put("errorMsg","group member is too more.");
                        }
                        result.put("code",501);
                        result.put("groupName", groupName);
                        result.put("members", null);
                    }else{
                        GroupInviterUtil groupInviterUtil = GroupInviterUtil.getInstance();
                        //普通群并且开启多人群邀请，单人群邀请开关关闭
                        if(groupInviterUtil.isGroupInviterEnable() && "0".equals(groupType) && !JiveGlobals.getBooleanProperty("groupInviterUserEnable", false)
                                && !JiveGlobals.getBooleanProperty("groupCheckFirend", false) ){
                            // The threshold is the group size above which newcomers must go
                            // through invitation instead of being added.
                            int inviterMembers = groupInviterUtil.getGroupMemberSize();
                            // With threshold 0 every requested user gets an invitation record;
                            // note the response key here is groupId, not groupName as in the other
                            // branches.
                            if(inviterMembers == 0){
                                //保存邀请信息
                                groupInviterUtil.saveInvitationInfo(fromUserId, users, groupName, users, true,
                                        "0");
                                result.put("groupId", groupName);
                            }else {
                                int memsSize = users.size();
                                int oldGroupMembersSize = group.getAll().size();
                                // If the group stays below the threshold with all newcomers,
                                // everyone is added. Example: threshold 50, 40 members and 5 new
                                // ids give 45, so all five are added.
                                if ((oldGroupMembersSize + memsSize) < inviterMembers) {
                                    // With async "1" an AddGroupUsersThread does the work and the
                                    // response returns at once with the requested ids as members,
                                    // so it does not reflect which adds succeeded; otherwise
                                    // members is the list addGroupUsers filled.
                                    if ("1".equals(async)) {//异步添加群成员
                                        org.jivesoftware.openfire.plugin.util.AddGroupUsersThread a = new org.jivesoftware.openfire.plugin.util.AddGroupUsersThread(
                                                fromUserId, groupName, users, needMsg, groupType);
                                        a.start();
                                        result.put("groupName", groupName);
                                        result.put("members", users);
                                    } else {//同步添加群成员
                                        List<String> list = new ArrayList<String>();
                                        gou.addGroupUsers(fromUserId, groupName, users, null, null, needMsg, list, groupType);
                                        result.put("groupName", groupName);
                                        result.put("members", list);
                                    }
                                } else {
                                    //根据阈值判断需要需要添加的成员，其他的进入群组邀请流程
                                    if (oldGroupMembersSize >= inviterMembers) {
                                        //保存邀请信息
                                        groupInviterUtil.saveInvitationInfo(fromUserId, users, groupName, users, true,
                                                "0");
                                        result.put("groupName", groupName);
                                    } else {
                                        List<String> newMems = new ArrayList<String>();
                                        List<String> inviterMems = new ArrayList<String>();
                                        // Adds newcomers until the group would reach the
                                        // threshold, then invites the rest. Example: threshold 50
                                        // with 47 members and [a,b,c,d,e]: a, b and c pass (47,
                                        // 48, 49 are below 50) and d and e are invited.
                                        for (String mem : users) {
                                            if ((newMems.size() + oldGroupMembersSize) < inviterMembers) {
                                                newMems.add(mem);
                                            } else {
                                                inviterMems.add(mem);
                                            }
                                        }
                                        if (newMems.size() > 0) {
                                            if ("1".equals(async)) {//异步添加群成员
                                                org.jivesoftware.openfire.plugin.util.AddGroupUsersThread a = new org.jivesoftware.openfire.plugin.util.AddGroupUsersThread(
                                                        fromUserId, groupName, newMems, needMsg, groupType);
                                                a.start();
                                                result.put("groupName", groupName);
                                                result.put("members", newMems);
                                            } else {//同步添加群成员
                                                List<String> list = new ArrayList<String>();
                                                gou.addGroupUsers(fromUserId, groupName, newMems, null, null, needMsg, list, groupType);
                                                result.put("groupName", groupName);
                                                result.put("members", list);
                                            }
                                        }
                                        if (inviterMems.size() > 0) {
                                            //保存邀请信息
                                            groupInviterUtil.saveInvitationInfo(fromUserId, inviterMems, groupName, inviterMems, true,
                                                    "0");
                                            result.put("groupName", groupName);
                                        }
                                    }
                                }
                            }
                        }else if(JiveGlobals.getBooleanProperty("groupInviterUserEnable", false)) {//单人群邀请判断
                            // Requested users found in GroupInviterUtil.getGroupInviterUserIds()
                            // are invited and the rest added synchronously; a null or empty list
                            // adds everyone. This branch ignores async.
                            List<String> list = GroupInviterUtil.getGroupInviterUserIds();
                            if(list == null || list.size() == 0 ) {
                                List<String> members = new ArrayList<String>();
                                gou.addGroupUsers(fromUserId, groupName, users, null, null, needMsg, members, groupType);
                                result.put("groupName", groupName);
                                result.put("members", members);
                            } else {
                                //需要需要添加的成员，其他的进入群组邀请流程
                                List<String> newMems = new ArrayList<String>();
                                List<String> inviterMems = new ArrayList<String>();
                                for(String mem : users){
                                    if(list.contains(mem)){
                                        inviterMems.add(mem);
                                    }else{
                                        newMems.add(mem);
                                    }
                                }
                                List<String> members = new ArrayList<String>();
                                gou.addGroupUsers(fromUserId, groupName, newMems, null, null, needMsg, members, groupType);
                                result.put("groupName", groupName);
                                result.put("members", members);

                                if(inviterMems.size() > 0){
                                    //保存邀请信息
                                    groupInviterUtil.saveInvitationInfo(fromUserId,inviterMems, groupName, inviterMems, true,
                                            "0");
                                    result.put("groupName", groupName);
                                }
                            }
                        }
                        else if(JiveGlobals.getBooleanProperty("groupCheckFirend", false)) //群组是否开启校验好友判断
                        {
                            // Decides whose approval an addition needs: an admin or manager
                            // invites and adds directly, while for anyone else the admins and
                            // managers are fetched as the recipients of approval records.
                            boolean isAdminOrManager = groupInviterUtil.checkUserIsAdminOrManager(groupName,fromUserId);
                            List<String> adminOrManagerList = new ArrayList<String>();
                            if(!isAdminOrManager) {
                                adminOrManagerList = groupInviterUtil.getAdminOrManager(groupName);
                            }
                            List<String> notFriendList = FriendUtil.checkFirend(fromUserId,users);
                            List<String> friendList = new ArrayList<String>(users);
                            // Ids returned by checkFirend are taken out of friendList. For an
                            // admin or manager they get invitation records addressed to themselves
                            // with true and code "0"; otherwise the record goes to the
                            // admin/manager list with false and code "4".
                            if(notFriendList != null && notFriendList.size() > 0) {
                                for (String userId : notFriendList) {
                                    friendList.remove(userId);
                                }
                                if(isAdminOrManager) {
                                    groupInviterUtil.saveInvitationInfo(fromUserId, notFriendList, groupName, notFriendList, true,
                                            "0");
                                    result.put("inviterMems", notFriendList);
                                }else{
                                    groupInviterUtil.saveInvitationInfo(fromUserId, notFriendList, groupName, adminOrManagerList, false,
                                            "4");
                                    result.put("inviterMems", notFriendList);
                                }
                            }
                            if(friendList != null && friendList.size() > 0){
                                // Friends of an admin or manager are added, asynchronously when
                                // async is "1"; for other callers the friends become approval
                                // records with code "5" instead.
                                if(isAdminOrManager) {
                                    if ("1".equals(async)) {//异步添加群成员
                                        org.jivesoftware.openfire.plugin.util.AddGroupUsersThread a = new org.jivesoftware.openfire.plugin.util.AddGroupUsersThread(
                                                fromUserId, groupName, friendList, needMsg, groupType);
                                        a.start();
                                        result.put("groupName", groupName);
                                        result.put("members", friendList);
                                    } else {//同步添加群成员
                                        List<String> list = new ArrayList<String>();
                                        gou.addGroupUsers(fromUserId, groupName, friendList, null, null, needMsg, list, groupType);
                                        result.put("groupName", groupName);
                                        result.put("members", list);
                                    }
                                }else{
                                    groupInviterUtil.saveInvitationInfo(fromUserId, friendList, groupName, adminOrManagerList, false,
                                            "5");
                                    // Reports every requested user as inviterMems, replacing the
                                    // non-friend list stored above.
                                    result.put("inviterMems", users);
                                }
                            }
                        }
                        else {
                            // The default path adds every requested user, on a separate thread
                            // when async is "1".
                            if ("1".equals(async)) {
                                org.jivesoftware.openfire.plugin.util.AddGroupUsersThread a = new org.jivesoftware.openfire.plugin.util.AddGroupUsersThread(fromUserId, groupName, users, needMsg,groupType);
                                a.start();
                                result.put("groupName", groupName);
                                result.put("members", users);
                            } else {
                                List<String> list = new ArrayList<String>();
                                gou.addGroupUsers(fromUserId, groupName, users, null, null, needMsg, list, groupType);
                                result.put("groupName", groupName);
                                result.put("members", list);
                            }
                        }
                    }
                }else {
                    // Code "403" here is a string, while the refusal above uses the number 501.
                    result.put("code", "403");
                    result.put("errmsg", "userId is null");
                }
            } else if (StringUtils.isNotBlank(method) && method.equals("deleteGroupUsers")) {
                //1.解析并校验参数
                String fromUserId = request.getParameter("fromUserId");
                String userIds = request.getParameter("userIds");
                String groupName = request.getParameter("groupName");
                if(userIds != null) {
                    userIds = userIds.replace("[", "");
                    userIds = userIds.replace("]","");
                }
                Log.info("deleteGroupUsers,fromUserId:{},userIds:{},groupName:{}",fromUserId,userIds,groupName);
                //2.判断fromUserId是否是群管理员
                boolean fromUserIdIsAdmin =false;
                String groupType = "0";
                try {
                    UserManager userManager = UserManager.getInstance();
                    GroupManager groupManager = GroupManager.getInstance();
                    // A lookup failure is only logged; groupType stays "0" and fromUserIdIsAdmin
                    // false, so the request is refused with code 501.
                    Group group = groupManager.getGroup(groupName);
                    PersistableMap<String, String> groupProp = group.getProperties();
                    if (groupProp != null && groupProp.containsKey("groupType")) {
                        groupType = groupProp.get("groupType");
                    }
                    String secretGroupType = "0";
                    if(groupProp != null && groupProp.containsKey("secretGroupType")) {
                        secretGroupType = groupProp.get("secretGroupType");
                    }
                    // A group whose secretGroupType is "1" refuses removals and the method returns
                    // at once.
                    if("1".equals(secretGroupType)) {//安全群不能删人
                        Log.warn("secretGroupType is 1 . not to addGroupUser .");
                        result.put("error","secretGroupType is 1 . not to deleteGroupUser .");
                        return;
                    }
                    if("0".equals(groupType) && fromUserId != null && !fromUserId.isEmpty( )){
                        User user = userManager.getUser(fromUserId);
                        JID jid = new JID(user.getUsername(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                        Collection<JID> groupAdmin = group.getAdmins();
                        // The admin test compares full JIDs built from the stored username and the
                        // server domain, as in addGroupUsers.
                        if (groupAdmin  != null && groupAdmin .contains(jid)) {
                            fromUserIdIsAdmin = true;
                        } else {
                            String groupManagers = null;
                            if (groupProp != null && groupProp.containsKey("groupManagers")) {
                                groupManagers = groupProp.get("groupManagers");
                            }
                            if (groupManagers != null) {
                                // groupManagers is a JSON array of usernames; both it and
                                // fromUserId are lowercased, so this match ignores case but
                                // compares raw strings, so an entry must equal the caller id in
                                // full, including any "|" suffix.
                                JSONArray managerArray = JSON.parseArray(groupManagers.toLowerCase());
                                if (managerArray != null && managerArray.contains(fromUserId.toLowerCase())) {
                                    fromUserIdIsAdmin = true;
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    Log.error("deleteGroupUsers error:{},{} ",e.getMessage(),e);
                }

                List<String> users = GroupOpUtil.getListByStr(userIds);
                boolean needMsg = true;
                String needSendMsg = request.getParameter("needSendMsg");
                if(needSendMsg != null && needSendMsg.equals("false")){
                    needMsg = false;
                }
                // A refused request returns code 501 and groupName only; on success the members
                // list filled by deleteGroupUsers is returned with code 200.
                if(!fromUserIdIsAdmin && "0".equals(groupType)) {
                    result.put("code", 501);
                    result.put("groupName", groupName);
                }else{
                    GroupOpUtil gou = new GroupOpUtil();
                    List<String> members = new ArrayList<String>();
                    gou.deleteGroupUsers(fromUserId, groupName, users, null, needMsg,members,groupType);
                    result.put("code", 200);
                    result.put("members", members);
                    result.put("groupName", groupName);
                }
            } else if (StringUtils.isNotBlank(method) && method.equals("searchGroups")) {
                // Server-side group search with the same normalization rules as above: empty or
                // "null" text becomes null, and pageSize and pageNumber are required integers.
                Integer totalCount = null;
                Long createTimeEnd = null;
                Long createTimeStart = null;
                List<Map<String,  String>>  groups = null;
                GroupDatabaseUtil gdbu = new GroupDatabaseUtil();
                String userName = request.getParameter("userName");
                String createUser = request.getParameter("createUser");
                String groupName = request.getParameter("groupName");
                String createTimeEndStr = request.getParameter("createTimeEnd");
                String createTimeStartStr = request.getParameter("createTimeStart");
                Integer pageSize = Integer.parseInt(request.getParameter("pageSize"));
                Integer pageNumber = Integer.parseInt(request.getParameter("pageNumber"));
                if (userName == null || userName.isEmpty() || "null".equals(userName)) {
                    userName = null;
                }
                if (createUser == null || createUser.isEmpty() || "null".equals(createUser)) {
                    createUser = null;
                }
                if (groupName == null || groupName.isEmpty() || "null".equals(groupName)) {
                    groupName = null;
                }

                if (createTimeEndStr == null || createTimeEndStr.isEmpty() || "null".equals(createTimeEndStr) ) {
                    createTimeEnd = null;
                }else{
                    createTimeEnd = Long.valueOf(createTimeEndStr);
                }
                if ( createTimeStartStr == null || createTimeStartStr.isEmpty() || "null".equals(createTimeStartStr) ) {
                    createTimeStart = null;
                } else {
                    createTimeStart = Long.valueOf(createTimeStartStr);
                }
                // The helper's allGroups and totalCount are passed through under the keys groups
                // and totalCount.
                Map<String, Object>  resultTemp = gdbu.searchGroups(userName, createUser, groupName, createTimeStart, createTimeEnd, pageSize, pageNumber);
                result.put("pageSize", pageSize);
                result.put("pageNumber", pageNumber);
                result.put("groups", resultTemp.get("allGroups"));
                result.put("totalCount", resultTemp.get("totalCount"));
            } else if (StringUtils.isNotBlank(method) && method.equals("dismissGroups")) {
                //1.解析并校验参数
                String content = request.getParameter("content");
                String operator = request.getParameter("fromUserId");
                String groupIdsStr = request.getParameter("groupIds");
                // groupIds is required; splitting a missing value throws. An empty value splits to
                // a single empty id, which is passed to dismissGroup once.
                String[] groupIds = groupIdsStr.split(",");
                Log.info("dismissGroup,content:{},operator:{},groupIdsStr:{}",content,operator,groupIdsStr);
                //2.解散群组
                GroupOpUtil g = new GroupOpUtil();
                List<String> succeed = new LinkedList<String>();
                List<String> failed = new LinkedList<String>();
                // Each id is dismissed independently, so a false result for one group does not
                // stop the rest; succeed and failed keep the input order.
                for(String groupId : groupIds) {
                    boolean flag = g.dismissGroup(operator,groupId,content);
                    if(flag){
                        succeed.add(groupId);
                    }else {
                        failed.add(groupId);
                    }
                }
                result.put("code",200);
                result.put("groups",groupIdsStr);
                result.put("succeed",succeed);
                result.put("failed",failed);
            }
            else if("getShareStatus".equals(method)){
                // Reports whether operator may share the group (share_status "1" or "0") and, when
                // touser is given, whether touser is already a member.
                String groupId = request.getParameter("groupId");
                String operator = request.getParameter("operator");
                String operUserName = null;
                if(operator != null && !operator.isEmpty( )){
                    // Stored usernames carry "|" plus the lowercased system udid, so both ids are
                    // extended the same way before being turned into JIDs. Example: operator "u1"
                    // becomes "u1|" followed by that udid.
                    operUserName = operator + "|" + ServerInfo.SYSTEM_UDID.toLowerCase();
                }
                String toUserName = null;
                String touser = request.getParameter("touser");
                if(touser != null && !touser.isEmpty( )){
                    toUserName = touser + "|" + ServerInfo.SYSTEM_UDID.toLowerCase();
                }
                GroupManager groupManager = GroupManager.getInstance();
                // A missing group makes getGroup throw, which ends the request in the outer catch.
                Group group = groupManager.getGroup(groupId);
                Map<String, Object> group_info = new HashMap<String, Object>();
                String group_id = group.getName();
                String group_name = group.getDescription();
                String group_icon = "";
                PersistableMap<String, String> groupPropMap = group.getProperties();
                if(groupPropMap != null && groupPropMap.containsKey("groupIconUrl")) {
                    group_icon = groupPropMap.get("groupIconUrl");
                }
                int group_user_count = 0;
                Collection<JID> allMembers = group.getAll();
                if(allMembers != null) {
                    group_user_count = allMembers.size();
                }
                String secretGroupType = "0";
                if(groupPropMap != null && groupPropMap.containsKey("secretGroupType")) {
                    secretGroupType = groupPropMap.get("secretGroupType");
                }
                // For a group whose secretGroupType is "1" only share_status "0" is returned, with
                // no group_info or join_status.
                if("1".equals(secretGroupType)) {//安全群不能添加人
                    Log.warn("secretGroupType is 1 . not to addGroupUser .");
                    result.put("share_status","0");
                }else{
                    group_info.put("group_id", group_id);
                    group_info.put("group_name", group_name);
                    group_info.put("group_icon", group_icon);
                    group_info.put("group_user_count", group_user_count);
                    // Sharing first requires isDRCodeAddGroupUser "true", which is also the
                    // default when the property is unset; otherwise share_status stays "0".
                    String isDRCodeAddGroupUser = "true";
                    if(groupPropMap != null && groupPropMap.containsKey("isDRCodeAddGroupUser")) {
                        isDRCodeAddGroupUser = groupPropMap.get("isDRCodeAddGroupUser");
                    }
                    String maxGroupMember = "-1";
                    if(groupPropMap != null && groupPropMap.containsKey("maxGroupMember")){
                        maxGroupMember = groupPropMap.get("maxGroupMember");
                    }
                    group_info.put("maxGroupMember", maxGroupMember);
                    String share_status = "0";
                    if("true".equals(isDRCodeAddGroupUser)){
                        String isCommonMembersAddGroupUser = "true";
                        if(groupPropMap != null && groupPropMap.containsKey("isCommonMembersAddGroupUser")) {
                            isCommonMembersAddGroupUser = groupPropMap.get("isCommonMembersAddGroupUser");
                        }
                        JID operatorJID = new JID(operUserName, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                        // With isCommonMembersAddGroupUser "true" (also the default) any member
                        // may share; otherwise only an admin JID or an entry of the lowercased
                        // groupManagers array matching operUserName counts.
                        if("true".equals(isCommonMembersAddGroupUser)){
                            if(allMembers != null && allMembers.contains(operatorJID)){
                                share_status = "1";
                            }
                        }else{
                            Collection<JID> admins = group.getAdmins();
                            if(admins != null && admins.contains(operatorJID)){
                                share_status = "1";
                            }
                            if("0".equals(share_status) && groupPropMap != null && groupPropMap.containsKey("groupManagers")) {
                                JSONArray managerArray = JSON.parseArray(groupPropMap.get("groupManagers").toLowerCase());
                                if (managerArray != null && managerArray.contains(operUserName)) {
                                    share_status = "1";
                                }
                            }
                        }
                    }
                    result.put("share_status", share_status);
                    result.put("group_info", group_info);
                    // join_status is only added when touser was given: "1" if the built JID is
                    // among all members, otherwise "0".
                    if(toUserName != null){
                        String join_status = "0";
                        JID toUserJID = new JID(toUserName, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                        if(allMembers != null && allMembers.contains(toUserJID)){
                            join_status = "1";
                        }
                        result.put("join_status", join_status);
                    }
                }

            }
            else if("joinByShare".equals(method)){
                String groupId = request.getParameter("groupId");
                String operator = request.getParameter("operator");
                String operUserName = null;
                if(operator != null && !operator.isEmpty( )){
                    operUserName = operator + "|" + ServerInfo.SYSTEM_UDID.toLowerCase();
                }
                String toUserName = null;
                String touser = request.getParameter("touser");
                if(touser != null && !touser.isEmpty( )){
                    toUserName = touser + "|" + ServerInfo.SYSTEM_UDID.toLowerCase();
                }
                Log.info("operUserName :{} ,toUserName :{} ", operUserName, toUserName);
                // With groupCheckFirend on, no membership or share test runs here: the join
                // becomes a record addressed to the group's admins and managers with false and
                // code "5", and the user is not added.
                if(JiveGlobals.getBooleanProperty("groupCheckFirend", false)) //群组是否开启校验好友判断
                {
                    List<String> adminOrManagerList = GroupInviterUtil.getInstance().getAdminOrManager(groupId);
                    List<String> operatorList = new ArrayList<String>();
                    operatorList.add(toUserName);
                    GroupInviterUtil.getInstance().saveInvitationInfo(operUserName, operatorList, groupId, adminOrManagerList, false,
                            "5");
                    result.put("success", "need Group manager agree");
                }
                else {
                    GroupManager groupManager = GroupManager.getInstance();
                    Group group = groupManager.getGroup(groupId);
                    PersistableMap<String, String> groupPropMap = group.getProperties();
                    String secretGroupType = "0";
                    if (groupPropMap != null && groupPropMap.containsKey("secretGroupType")) {
                        secretGroupType = groupPropMap.get("secretGroupType");
                    }
                    // A group whose secretGroupType is "1" refuses joins and the method returns at
                    // once.
                    if ("1".equals(secretGroupType)) {//安全群不能添加人
                        Log.warn("secretGroupType is 1 . not to addGroupUser .");
                        result.put("error", "secretGroupType is 1 . not to addGroupUser .");
                        return;
                    }
                    Collection<JID> allMembers = group.getAll();
                    JID toUserJID = new JID(toUserName, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                    boolean toUserisGroupUser = false;
                    // An existing member is answered with success "user is groupMembers" and
                    // nothing is added; otherwise the same share rules as getShareStatus decide
                    // whether addGroupUsersByShare runs.
                    if (allMembers != null && allMembers.contains(toUserJID)) {
                        toUserisGroupUser = true;
                    }else{
                        String isDRCodeAddGroupUser = "true";
                        if (groupPropMap != null && groupPropMap.containsKey("isDRCodeAddGroupUser")) {
                            isDRCodeAddGroupUser = groupPropMap.get("isDRCodeAddGroupUser");
                        }
                        String share_status = "0";
                        if ("true".equals(isDRCodeAddGroupUser)) {
                            String isCommonMembersAddGroupUser = "true";
                            if (groupPropMap != null && groupPropMap.containsKey("isCommonMembersAddGroupUser")) {
                                isCommonMembersAddGroupUser = groupPropMap.get("isCommonMembersAddGroupUser");
                            }
                            JID operatorJID = new JID(operUserName, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                            if ("true".equals(isCommonMembersAddGroupUser)) {
                                if (allMembers != null && allMembers.contains(operatorJID)) {
                                    share_status = "1";
                                }
                            } else {
                                Collection<JID> admins = group.getAdmins();
                                if (admins != null && admins.contains(operatorJID)) {
                                    share_status = "1";
                                }
                                if ("0".equals(share_status) && groupPropMap != null && groupPropMap.containsKey("groupManagers")) {
                                    JSONArray managerArray = JSON.parseArray(groupPropMap.get("groupManagers").toLowerCase());
                                    if (managerArray != null && managerArray.contains(operUserName)) {
                                        share_status = "1";
                                    }
                                }
                            }
                        }
                        if ("1".equals(share_status)) {
                            GroupOpUtil gu = new GroupOpUtil();
                            gu.addGroupUsersByShare(operUserName, groupId, toUserName);
                            result.put("success", "success");
                        } else {
                            result.put("error", "operator con not share this group.");
                        }
                    }
                    if(toUserisGroupUser){
                        result.put("success", "user is groupMembers");
                    }
                }
            }
            else if("changeGroupProp".equals(method)){
                // groupProp is a JSON object whose keys are applied in iteration order; after each
                // key is stored, a notice is sent when opeartorUserId is given.
                String groupProp = request.getParameter("groupProp");
                String groupId = request.getParameter("groupId");
                String opeartorUserId = request.getParameter("opeartorUserId");
                // code starts at 200 and changes only when the groupType key is refused; a failed
                // lookup adds error but keeps 200, and any key then fails on the null group in the
                // outer catch.
                result.put("code", 200);
                Log.info("changeGroupProp,groupProp:{},groupId:{},opeartorUserId:{}",groupProp,groupId,opeartorUserId);
                Group group = null;
                PersistableMap<String, String> groupProps = null;
                try {
                    GroupManager groupManager = GroupManager.getInstance();
                    group = groupManager.getGroup(groupId);
                    groupProps = group.getProperties();
                }catch(Exception e){
                    Log.error("changeGroupProp,group not found.groupId:{},error:{}",groupId,e.getMessage());
                    result.put("error", "group not found.");
                }

                JSONObject dataJson = null;
                if(groupProp != null && groupProp.isEmpty() == false) {
                    dataJson = JSONObject.parseObject(groupProp);
                }

                if(dataJson != null && dataJson.size() > 0) {
                    for (String key : dataJson.keySet()) {
                        String propValue = dataJson.getString(key);
                        Log.info("key:{},value:{}", key, propValue);

                        User propUser = null;
                        // changeGroupName sets the group's description, which is its display name;
                        // the group name stays the id.
                        if ("changeGroupName".equals(key)) {
                            group.setDescription(propValue);
                        }else if("changeGroupAdmin".equals(key)){
                            // Demotes every current admin to member and makes the named user the
                            // only admin; the admins are copied into list first so removing them
                            // does not modify the collection being iterated. An unknown user makes
                            // getUser throw before any admin changes.
                            propUser = UserManager.getInstance().getUser(propValue.toLowerCase());
                            Collection<JID> admins = group.getAdmins();
                            List<JID> list = new ArrayList<JID>();
                            for (JID jid : admins) {
                                list.add(jid);
                            }
                            for (JID jid : list) {
                                group.getAdmins().remove(jid);
                                group.getMembers().add(jid);
                            }
                            JID userJid = new JID(propUser.getUsername(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                            group.getMembers().remove(userJid);
                            group.getAdmins().add(userJid);
                        }
                        else if("groupType".equals(key)){
                            boolean hasAdmin = false;
                            // Switching to type "0" requires at least one admin; without one the
                            // loop stops here with code 403, so later keys are not applied while
                            // keys handled earlier stay stored.
                            if("0".equals(propValue)) {
                                Collection<JID> admins = group.getAdmins();
                                if (admins != null && admins.size() > 0) {
                                    hasAdmin = true;
                                }
                                //根据群是否有群主判断可不可以转化为普通群，不能转化则退出循环
                                if (hasAdmin == false) {
                                    result.put("code", 403);
                                    result.put("errormsg", "没有群主，禁止转为普通群");
                                    break;
                                } else {
                                    // On a successful switch the deleteGroup and share-flag
                                    // properties are removed, so the share checks fall back to
                                    // their default "true".
                                    if (group.getProperties() != null && group.getProperties().containsKey("deleteGroup")) {
                                        group.getProperties().remove("deleteGroup");
                                    }
                                    if (group.getProperties() != null && group.getProperties().containsKey("isDRCodeAddGroupUser")) {
                                        group.getProperties().remove("isDRCodeAddGroupUser");
                                    }
                                    if (group.getProperties() != null && group.getProperties().containsKey("isCommonMembersAddGroupUser")) {
                                        group.getProperties().remove("isCommonMembersAddGroupUser");
                                    }
                                    group.getProperties().put(key, propValue);
                                }
                            }else{
                                group.getProperties().put(key, propValue);
                            }
                        }
                        else {
                            // Any other key is stored verbatim as a group property, including keys
                            // the notice block below does not handle.
                            group.getProperties().put(key, propValue);
                        }
                        //通知群成员
                        if (opeartorUserId != null && !opeartorUserId.isEmpty()) {
                            User user = UserManager.getInstance().getUser(opeartorUserId.toLowerCase());
                            String opearName = UsernameUtil.getUserName(opeartorUserId.toLowerCase(), user.getName());
                            // Each handled key sends a localized text prefixed with the operator's
                            // name to the group; keys without a branch are stored without any
                            // notice.
                            if ("groupIconUrl".equals(key)) {
                                String updategroupicon = LocaleUtils.getLocalizedString("group.iq.updategroupicon", "group");
                                String content = opearName + updategroupicon;
                                GroupDizMessageUtil.sendGroupDizMessageUtil(propValue, null, user, content, null, 7, group, false, false);
                            } else if("isDisableMsgRead".equals(key)){
                                String content = null;
                                // A value of "false" chooses the MsgRead text and anything else
                                // the disableMsgRead text; isDisableWords below chooses on "true".
                                if("false".equals(propValue)) {
                                   content = opearName + LocaleUtils.getLocalizedString("group.iq.MsgRead", "group");
                                }else{
                                    content = opearName + LocaleUtils.getLocalizedString("group.iq.disableMsgRead", "group");
                                }
                                GroupDizMessageUtil.sendGroupDizMessageUtil(propValue, null, user, content, null, 12, group, false, false);
                            }else if("isDisableWords".equals(key)){
                                String content = null;
                                if("true".equals(propValue)) {
                                    content = opearName + LocaleUtils.getLocalizedString("group.iq.Words", "group");
                                }else{
                                    content = opearName + LocaleUtils.getLocalizedString("group.iq.disableWords", "group");
                                }
                                GroupDizMessageUtil.sendGroupDizMessageUtil(propValue, null, user, content, null, 13, group, false, false);
                            }else if("seeHistoryMsg".equals(key)){
                                String content = null;
                                String seeHistoryMsg = LocaleUtils.getLocalizedString("group.iq.seeHistoryMsg", "group");
                                content = opearName + seeHistoryMsg;
                                GroupDizMessageUtil.sendGroupDizMessageUtil(propValue, null, user, content, null, 11, group, true, true);
                            }else if("isDRCodeAddGroupUser".equals(key)){
                                GroupDizMessageUtil.sendGroupDizMessageUtil(propValue, null, user, null, null, 15, group,true,true);
                            }else if("isCommonMembersAddGroupUser".equals(key)){
                                GroupDizMessageUtil.sendGroupDizMessageUtil(propValue, null, user, null, null, 14, group,true,true);
                            }else if("changeGroupAdmin".equals(key)){
                                String content = null;
                                String changeGroupName = LocaleUtils.getLocalizedString("group.iq.changeGroupName", "group");
                                // propUser was set by the changeGroupAdmin handling in this same
                                // iteration, so the new admin's name is available here.
                                content = opearName + changeGroupName + propUser.getName();
                                GroupDizMessageUtil.sendGroupDizMessageUtil(propValue, null, user, content, null, 6, group,false,false);
                            }else if("changeGroupName".equals(key)){
                                String content = null;
                                String updateGroupName = LocaleUtils.getLocalizedString("group.iq.updateGroupName", "group");
                                content = opearName + updateGroupName;
                                GroupDizMessageUtil.sendGroupDizMessageUtil(propValue, null, user, content, null, 3, group,false,false);
                            }else if("maxGroupMember".equals(key)){
                                String content = propValue;
                                GroupDizMessageUtil.sendGroupDizMessageUtil(propValue, null, user, content, null, 20, group,true,true);
                            }
                        }
                    }
                }
            }
            else if("setGroupTop".equals(method)){
                // Stores isTop verbatim as a group property; both parameters are required, and a
                // missing one returns an error without touching the group.
                String groupId = request.getParameter("groupId");
                String isTop = request.getParameter("isTop");
                if(groupId == null || groupId.isEmpty() || isTop == null || isTop.isEmpty()) {
                    Log.warn("setGroupTop,groupId or isTop is null.groupId:{},isTop:{}",groupId,isTop);
                    result.put("error","setGroupTop,groupId or isTop is null");
                }else{
                    GroupManager groupManager = GroupManager.getInstance();
                    Group group = groupManager.getGroup(groupId);
                    group.getProperties().put("isTop",isTop);
                    result.put("groupId",groupId);
                    result.put("isTop",isTop);
                }
            }
            else if("changeGroupNotice".equals(method)) {
                // Writes server-wide Openfire properties rather than group properties; each is
                // optional, and only non-empty values overwrite what is stored.
                String groupLeaveOutNotice = request.getParameter("groupLeaveOutNotice");
                String groupSignOutNotice = request.getParameter("groupSignOutNotice");
                String groupKickOutNotice = request.getParameter("groupKickOutNotice");
                String groupRuleChangeNotice = request.getParameter("groupRuleChangeNotice");
                String groupJudgeActiveDay = request.getParameter("groupJudgeActiveDay");
                if(groupLeaveOutNotice != null && !groupLeaveOutNotice.isEmpty()) {
                    JiveGlobals.setProperty("groupLeaveOutNotice",groupLeaveOutNotice);
                }
                if(groupSignOutNotice != null && !groupSignOutNotice.isEmpty()) {
                    JiveGlobals.setProperty("groupSignOutNotice",groupSignOutNotice);
                }
                if(groupKickOutNotice != null && !groupKickOutNotice.isEmpty()) {
                    JiveGlobals.setProperty("groupKickOutNotice",groupKickOutNotice);
                }
                if(groupRuleChangeNotice != null && !groupRuleChangeNotice.isEmpty()) {
                    JiveGlobals.setProperty("groupRuleChangeNotice",groupRuleChangeNotice);
                }
                if(groupJudgeActiveDay != null && !groupJudgeActiveDay.isEmpty()) {
                    JiveGlobals.setProperty("groupJudgeActiveDay",groupJudgeActiveDay);
                }
                result.put("code",200);
            }
            else {
                //没有方法
                result.put("status", 0);
                // A missing or unrecognized method gets a 404.
                response.sendError(HttpServletResponse.SC_NOT_FOUND,"method not found.");
            }
            // Null values are kept so clients see every key the branch set, including members set
            // to null.
            str = JSON.toJSONString(result, SerializerFeature.WriteMapNullValue);
            long endTime = System.currentTimeMillis();
            Log.info("doGet : method:{},result:{},cost:{} ms", method,str,(endTime - startTime));
            response.getOutputStream().write(str.getBytes("UTF-8"));
            response.setContentType("text/json; charset=UTF-8");
        } catch (Exception e) {
            // Logs the whole parameter map as JSON so the failing request can be reproduced.
            Log.error("doGet,request={},error={},e:{}",JSON.toJSONString(request.getParameterMap()).toString(),e.getMessage(),e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
    /**
     * Returns the part before the first "|", e.g. "u1|x" gives "u1"; a name without "|" is
     * returned unchanged. username must not be null.
     */
    private String getUserIDByUsername(String username)
    {
        if(username.contains("|"))
        {
            int index = username.indexOf("|");
            return username.substring(0, index);
        }
        return username;
    }
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST requests take the same signature check and dispatch as GET.
        doGet(request, response);
    }

    /**
     * Produces the lowercase hex SHA-1 of the UTF-8 bytes, always 40 characters; any checked
     * exception is wrapped in RuntimeException and reaches doGet's catch.
     */
    public String hexSHA1(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(value.getBytes("utf-8"));
            byte[] digest = md.digest();
            return byteToHexString(digest);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Hex.encodeHex emits lowercase digits, which is the form clients must send as sign.
     */
    public String byteToHexString(byte[] bytes) {
        return String.valueOf(Hex.encodeHex(bytes));
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Returns an empty string rather than null when the group has no icon property.
     */
    private String getGroupIconUrl(Group group){
        PersistableMap<String, String> groupProp = group.getProperties();
        String groupIconUrl = "";
        if(groupProp != null && groupProp.containsKey("groupIconUrl")) {
            groupIconUrl = groupProp.get("groupIconUrl");
        }
        return groupIconUrl;
    }
    /**
     * The group's name is its id and its description is its display name.
     */
    private Map<String, String>  getGroupBaseInfo(Group group,Map<String, String> groupMap){
        groupMap.put("group_id", group.getName());
        groupMap.put("group_name", group.getDescription());
        String groupIconUrl = getGroupIconUrl(group);
        groupMap.put("groupIconUrl", groupIconUrl);
        return groupMap;
    }

    /**
     * Member ids are the node part before the first "|", so a member stored as "u1|x" appears as
     * "u1". group_owner keeps the last admin in iteration order, or "" with no admins.
     * group_admin_ids lists the groupManagers entries, lowercased and with their suffix stripped,
     * not the admins.
     */
    private Map<String, String> getGroupMemberInfo(Group group,Map<String, String> groupMap)
    {
        Collection<JID> allMembers = group.getAll();
        List<String> listGroupMember = new ArrayList<String>();
        Iterator<JID> iterator = allMembers.iterator();
        String strJid = "";
        while (iterator.hasNext()) {
            JID jid = iterator.next();
            strJid = jid.getNode();
            if (StringUtils.isNotBlank(strJid)) {
                String[] arrayJid = strJid.split("\\|");
                if (null != arrayJid && arrayJid.length > 0) {
                    listGroupMember.add(arrayJid[0]);
                }
            }
        }
        Collection<JID> allAdmins = group.getAdmins();
        String group_owner = "";
        for (JID jid : allAdmins) {
            String[] arrayJid = jid.getNode().split("\\|");
            if (null != arrayJid && arrayJid.length > 0) {
                group_owner = arrayJid[0];
            }
        }

        List<String> listGroupManager = new ArrayList<String>();
        PersistableMap<String, String> groupManager = group.getProperties();
        if (groupManager != null && groupManager.containsKey("groupManagers")) {
            String groupManagers = groupManager.get("groupManagers");
            JSONArray groupManagerArray = JSON.parseArray(groupManagers);
            if (groupManagerArray == null) {
                groupManagerArray = new JSONArray();
            }
            for (int i = 0; i < groupManagerArray.size(); i++) {
                String manager = groupManagerArray.getString(i).toLowerCase();
                listGroupManager.add(getUserIDByUsername(manager));
            }
        }
        if (listGroupManager == null || listGroupManager.size() == 0 || listGroupManager.isEmpty()) {
            groupMap.put("group_admin_ids", "");
        } else {
            groupMap.put("group_admin_ids", StringUtils.join(listGroupManager.toArray(), ","));
        }
        // group_member_size counts every member JID, while group_member_ids leaves out JIDs with a
        // blank node, so the two can differ.
        groupMap.put("group_member_size", allMembers.size() + "");
        groupMap.put("group_owner", group_owner);
        groupMap.put("group_member_ids", StringUtils.join(listGroupMember.toArray(), ","));
        return groupMap;
    }
}
