/*
 * Carries out group operations on Openfire groups: dismissing a group, removing users, adding
 * users, adding one user through a share, and two ways of creating a group. Each operation first
 * changes server state on the calling thread, such as the group's member and admin collections,
 * its properties, tags, and rows handled by GroupDatabaseUtil. It then builds a readable notice
 * text from localized strings and display names. That text is wrapped in a DizMessage whose
 * toString becomes the body of a chat Message to the group's all resource on the group subdomain,
 * sent by a task on the shared fixed thread pool through GroupPlugin.groupPlugin. Because sending
 * runs later on another thread, each task captures effectively final copies of the locals it
 * needs.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.zalmevel.emessage.multirouter.messagemanager.UsernameUtil;
import com.zalmevel.util.GroupNoticeUtil;
import com.zalmevel.util.ThreadPoolFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupAlreadyExistsException;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.plugin.GroupPlugin;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import org.jivesoftware.openfire.plugin.tag.GroupTagUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;
import org.jivesoftware.util.PersistableMap;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

/**
 * Holds one GroupManager and one UserManager taken from their singletons when the instance is
 * built, and no other per-instance state, so each public method works only from its arguments and
 * the server's current group and user data.
 */
public class GroupOpUtil {
    private static final Logger Log = LoggerFactory.getLogger(GroupOpUtil.class);
    /**
     * Group lookup and creation go through this field, except in the second createGroup overload,
     * which fetches the singleton again into a local of the same name.
     */
    GroupManager groupManager = null;
    UserManager userManager = null;
    public GroupOpUtil() {
        groupManager = GroupManager.getInstance();
        userManager = UserManager.getInstance();
    }

    /**
     * Marks the group deleted, clears its conversations and tags, then asynchronously notifies the
     * group and empties its admins and members. Returns false only when the group is missing or a
     * named operator is unknown, and otherwise true before the queued work has run. A null or
     * empty operator makes the notice come from the server domain and the literal admin instead of
     * a user.
     */
    public boolean dismissGroup(String operator,String groupId,String content){
        Group group = null;
        User user = null;
        String operaName = null;
        try {
            group = groupManager.getGroup(groupId);
            // A null or empty operator skips the user lookup, leaving user and operaName null;
            // that null is what later selects the server as sender and the admin label in the
            // text.
            if(operator != null){
                if(!operator.isEmpty()){
                    user = userManager.getUser(operator);
                    // The display name for the notice comes from UsernameUtil, given both the
                    // operator id and the stored name of the user record.
                    operaName = UsernameUtil.getUserName(operator,user.getName());
                }
            }
        } catch (GroupNotFoundException e) {
            Log.error("dissmissGroup.fromJID :{} .groupID:{}.group is not found .",operator,groupId);
            return false;
        } catch (UserNotFoundException e) {
            Log.error("dissmissGroup .fromJID :{} .groupID :{} .user is not found .",operator,groupId);
            return false;
        }

        // The deleteGroup flag is written into the group's properties before anything else is
        // cleaned up; when the group has no property map the flag is skipped, but the rest of the
        // dismissal still runs.
        PersistableMap<String,String> groupPropMap = group.getProperties();
        if(groupPropMap != null){
            groupPropMap.put("deleteGroup","true");
        }
        GroupDatabaseUtil gdb = new GroupDatabaseUtil();
        // Conversation cleanup runs synchronously, before the notice task is queued, so it has
        // happened even if the notice later fails.
        gdb.deleteConversationByExitGroup(groupId,null);

        List<String> userList = new ArrayList<>();
        // getAll takes every JID in the group, and only the node part of each is passed on to
        // delGroupTags.
        Collection<JID> jids = group.getAll();
        for(JID jid:jids){
            userList.add(jid.getNode());
        }
        GroupTagUtil gtu = new GroupTagUtil();
        gtu.delGroupTags(groupId,userList);

        // A caller-supplied content is used as is. Otherwise the text is the operator's display
        // name followed by the group.iq.deleteGroup string, e.g. "Ann" plus that string. With no
        // operator name, the group.iq.admin string takes the name's place.
        if(content == null || content.isEmpty()){
            String deleteGroup = LocaleUtils.getLocalizedString("group.iq.deleteGroup","group");
            if(operaName != null && !operaName.isEmpty()){
                content = operaName + deleteGroup;
            }else{
                content = LocaleUtils.getLocalizedString("group.iq.admin","group") + deleteGroup;
            }
        }
        // The anonymous Runnable can only capture effectively final locals, and group, user and
        // content are all assigned more than once above, so fixed copies are taken here.
        Group grouptemp = group;
        User usertemp = user;
        String extensiontemp = "deleteGroup";
        String finalContent = content;
        ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Message infoMessage = new Message();
                infoMessage.setID(StringUtils.randomString(8));
                infoMessage.setType(Message.Type.chat);

                // With no operator user, or one with an empty username, the bare server domain is
                // the sender; otherwise the sender is the operator's UID at the server domain.
                if(usertemp == null||usertemp.getUsername().isEmpty()){
                    infoMessage.setFrom(XMPPServer.getInstance().getServerInfo().getXMPPDomain());
                }else{
                    infoMessage.setFrom(new JID(usertemp.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
                }

                // The group is addressed with its name as node on the group subdomain and resource
                // all, the same addressing used by each group-wide notice in this class.
                infoMessage.setTo(new JID(grouptemp.getName(),"group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain() ,"all",true));
                DizMessage diz = null;
                // The DizMessage gets the fixed code 10 and the literal extension deleteGroup; its
                // second argument is admin without an operator, otherwise the operator's UID.
                if(usertemp == null || usertemp.getUsername().isEmpty()){
                    diz = new DizMessage(10,"admin",extensiontemp);
                }else{
                    diz = new DizMessage(10,usertemp.getUID(),extensiontemp);
                }
                diz.setContent(finalContent);
                infoMessage.setBody(diz.toString());
                Log.info("dissmissGroup infoMessage:{}",infoMessage.toString());
                // The notice is sent before membership is emptied, so it goes out while the group
                // still lists its admins and members.
                GroupPlugin.groupPlugin.sendMessage(infoMessage);
                // Admins and members are first copied into lists and only then removed one by one,
                // so no removal changes a collection that is being iterated. Any exception is
                // logged and ends the removals, leaving the remaining JIDs in the group.
                try {
                    Collection<JID> admins = grouptemp.getAdmins();
                    Collection<JID> members = grouptemp.getMembers();
                    List<JID> adminsList = new ArrayList<>();
                    for(JID jid:admins){
                        adminsList.add(jid);
                    }
                    List<JID> membersList = new ArrayList<>();
                    for(JID jid:members){
                        membersList.add(jid);
                    }
                    for(JID jid:adminsList){
                        grouptemp.getAdmins().remove(jid);
                    }
                    for(JID jid:membersList){
                        grouptemp.getMembers().remove(jid);
                    }
                }catch (Exception e){
                    Log.error("dissmiss Group.dissmiss groupMembers error:{},groupId:{}",e.getMessage(),grouptemp.getName());
                }
            }
        });
        // True only means the group was found and the notice task was queued; failures inside the
        // task are logged and never reach the caller.
        return true;
    }

    /**
     * Removes the given usernames from the group's members and admins, drops them from the
     * groupManagers property and their group tags, and, when needMsg is set, queues a notice to
     * the group plus a copy to each removed user. Every username actually removed is appended to
     * the caller's members list. Nothing is returned; a missing group is only logged and unknown
     * usernames are skipped.
     */
    public void deleteGroupUsers(String operater, String groupId, List<String> users,String content,boolean needMsg,List<String> members,String groupType) {
        try {
            Group group = groupManager.getGroup(groupId);
            User user = null;
            StringJoiner extension = new StringJoiner(",");
            List<String> userNamesList = new ArrayList<>();
            String operaterName = "";
            PersistableMap<String,String> groupProp = group.getProperties();
            String groupManagers = null;
            if(groupProp != null){
                if(groupProp.containsKey("groupManagers")){
                    groupManagers = groupProp.get("groupManagers");
                }
            }
            // groupManagers holds a JSON array of usernames stored as a string property; it is
            // parsed once here and written back only when at least one requested user was listed
            // in it.
            JSONArray jsonManagers = null;
            if(groupManagers != null){
                jsonManagers = JSON.parseArray(groupManagers);
            }
            boolean needRemoveManager = false;
            List<JID> userlist = new ArrayList<>();
            // The display name is collected for every existing user before the membership check,
            // so userNamesList covers every user found, while userlist, members and extension hold
            // only those found among members or admins.
            for (String username : users) {
                try {
                    user = userManager.getUser(username);
                    userNamesList.add(UsernameUtil.getUserName(operater, user.getName()));
                    // Manager status does not stop removal: after leaving the manager array, the
                    // same user is still checked and removed below when present.
                    if(jsonManagers != null && jsonManagers.contains(username)){
                        jsonManagers.remove(username);
                        Log.info("user:{},is group manager.not delete from group:{}",username,groupId);
                        needRemoveManager = true;
                    }
                    if(user != null){
                        // Presence is tested with a JID whose node is the user's UID, not the
                        // username.
                        JID jid = new JID(user.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true);
                        Collection<JID> groupMembers = group.getMembers();
                        Collection<JID> groupAdmins = group.getAdmins();
                        if (groupMembers != null && (groupMembers.contains(jid) || groupAdmins.contains(jid))) {
                           userlist.add(jid);
                           members.add(username);
                            extension.add(user.getUID());
                        }
                    }
                } catch (UserNotFoundException e) {
                    Log.error("deleteGroupUsers,user {} not found.", username);
                }
            }

            // Tags are removed for every requested username, including ones that were unknown or
            // not in the group.
            GroupTagUtil gtu = new GroupTagUtil();
            gtu.delUserGroupTags(groupId,users);

            // Putting the shortened array back replaces the stored string; for example ["a","b"]
            // with a removed is stored as ["b"].
            if(needRemoveManager){
                groupProp.put("groupManagers",jsonManagers.toString());
            }
            // The operator lookup reuses the user variable. When found, user is the operator. When
            // the operator is unknown, only an error is logged, and user still refers to the last
            // user resolved in the loop, which later becomes the notice sender.
            try {
                if (operater != null) {
                    if (!operater.isEmpty()) {
                        user = userManager.getUser(operater);
                        operaterName = UsernameUtil.getUserName(operater, user.getName());
                    }
                }
            }catch (UserNotFoundException e){
                Log.error("deteleGroupUsers,user {} not found.", operater);
            }
            // Returning here when no requested user was in the group skips membership changes,
            // admin promotion and the notice; tags and the manager list were already updated
            // above.
            if(userlist.size() <=0 || "".equals(extension)){
                Log.info("deleteGroupUsers.user not found.or user is not group member.groupName:{},users:{}",groupId,users);
                return;
            }

          // The default text is the operator name, the group.iq.deletejiang string, the names,
          // then the group.iq.delete.group string. More than four names collapse to the first
          // name, the etc string and the count; for names A to E that is A, etc, 5, then the
          // people string. Four or fewer are joined with commas.
          if(content == null || content.isEmpty()){
              StringBuilder contentSbld = new StringBuilder();
              contentSbld.append(operaterName);
              contentSbld.append(LocaleUtils.getLocalizedString("group.iq.deletejiang", "group"));
              if (userNamesList.size() > 4) {
                  contentSbld.append(userNamesList.get(0));
                  contentSbld.append(LocaleUtils.getLocalizedString("group.iq.etc","group"));
                  contentSbld.append(userNamesList.size());
                  contentSbld.append(LocaleUtils.getLocalizedString("group.iq.delete.people","group"));
              } else {
                  contentSbld.append(String.join(",",userNamesList));
              }
              contentSbld.append(LocaleUtils.getLocalizedString("group.iq.delete.group", "group"));
              content = contentSbld.toString();
            }
            // Without an operator the text is rebuilt without the operator name and lead-in,
            // replacing any content that was passed in or built above.
            if(operater == null || operater.isEmpty()){
                StringBuilder sb = new StringBuilder();
                if (userNamesList.size() > 4) {
                    sb.append(userNamesList.get(0));
                    sb.append(LocaleUtils.getLocalizedString("group.iq.etc","group"));
                    sb.append(userNamesList.size());
                    sb.append(LocaleUtils.getLocalizedString("group.iq.delete.people","group"));
                } else {
                    sb.append(String.join(",",userNamesList));
                }
                sb.append(LocaleUtils.getLocalizedString("group.iq.delete.group","group"));
                content = sb.toString();
            }
            User usertemp = user;
            String extensiontemp = extension.toString();
            Group grouptemp = group;
            List<JID> userlisttemp = userlist;
            String finalContent = content;
            String groupPropType = groupType;

            // Membership changes happen here on the calling thread, whether or not needMsg is set;
            // each JID is removed from both collections since it may sit in either.
            for(JID jid:userlisttemp){
                grouptemp.getMembers().remove(jid);
                grouptemp.getAdmins().remove(jid);
            }
            // a normal group left without an admin promotes its first member
            if("0".equals(groupPropType)){
                // Only the first JID in iteration order is moved, and the break ends the loop
                // right after the removal, so the loop never steps on after its collection has
                // changed.
                if(grouptemp.getAdmins().size() == 0 && grouptemp.getMembers().size() > 0){
                    for(JID jid:grouptemp.getMembers()){
                        grouptemp.getMembers().remove(jid);
                        grouptemp.getAdmins().add(jid);
                        break;
                    }
                }
            }
            // The notice task is queued only when needMsg is set; the removals above are already
            // done either way.
            if(needMsg){
                ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        Message infoMessage = new Message();
                        infoMessage.setID(StringUtils.randomString(8));
                        infoMessage.setType(Message.Type.chat);
                        // The sender is whatever user ends up holding: the operator if found,
                        // otherwise the last user resolved in the loop.
                        infoMessage.setFrom(new JID(usertemp.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
                        infoMessage.setTo(new JID(grouptemp.getName(),"group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain() ,"all",true));
                        // Group type 0 keeps this message with code 4 from the sender's UID; any
                        // other type replaces it below with code 19 from admin.
                        DizMessage diz = new DizMessage(4,usertemp.getUID(),extensiontemp);
                        if("0".equals(groupPropType)){
                            // The groupKickOutNotice setting, default 1, and
                            // checkGroupJudgtActiveDay together choose the fields. On the
                            // active-day path 0 sets show_userIds to -1 with no_conv and no_db, 1
                            // sets show_userIds and to_users to the admin and manager ids, and 2
                            // sets show_userIds to 0; other values set nothing.
                            int groupKickOutNotice = JiveGlobals.getIntProperty("groupKickOutNotice", 1);
                            if (GroupNoticeUtil.checkGroupJudgtActiveDay(grouptemp.getName())) {
                                if (0 == groupKickOutNotice) {
                                    diz.setShow_userIds("-1");
                                    diz.setNo_conv("1");
                                    diz.setNo_db("1");
                                } else if (1 == groupKickOutNotice) {
                                    String show_userIds = GroupNoticeUtil.getAdminAndManagerIds(grouptemp.getName());
                                    diz.setShow_userIds(show_userIds);
                                    diz.setTo_users(show_userIds);
                                } else if (2 == groupKickOutNotice) {
                                    diz.setShow_userIds("0");
                                }
                            } else {
                                // Off the active-day path no_conv is set first, and settings 0, 1
                                // and 2 all end with show_userIds -1; setting 1 still directs
                                // to_users at the admin and manager ids.
                                diz.setNo_conv("1");
                                if (0 == groupKickOutNotice) {
                                    diz.setShow_userIds("-1");
                                    diz.setNo_conv("1");
                                } else if (1 == groupKickOutNotice) {
                                    String show_userIds = GroupNoticeUtil.getAdminAndManagerIds(grouptemp.getName());
                                    diz.setShow_userIds("-1");
                                    diz.setTo_users(show_userIds);
                                } else if (2 == groupKickOutNotice) {
                                    diz.setShow_userIds("0");
                                    diz.setShow_userIds("-1");
                                }
                            }
                        }else{
                            diz = new DizMessage(19,"admin",extensiontemp);
                            // Non-zero group types read groupRuleChangeNotice, default 1, in the
                            // same way as above. Off the active-day path, setting 0 here also sets
                            // no_db, and each of 0, 1 and 2 ends with show_userIds -1.
                            int groupRuleChangeNotice = JiveGlobals.getIntProperty("groupRuleChangeNotice", 1);
                            if (GroupNoticeUtil.checkGroupJudgtActiveDay(grouptemp.getName())) {
                                if (0 == groupRuleChangeNotice) {
                                    diz.setShow_userIds("-1");
                                    diz.setNo_conv("1");
                                    diz.setNo_db("1");
                                } else if (1 == groupRuleChangeNotice) {
                                    String show_userIds = GroupNoticeUtil.getAdminAndManagerIds(grouptemp.getName());
                                    diz.setShow_userIds(show_userIds);
                                    diz.setTo_users(show_userIds);
                                } else if (2 == groupRuleChangeNotice) {
                                    diz.setShow_userIds("0");
                                }
                            } else {
                                diz.setNo_conv("1");
                                if (0 == groupRuleChangeNotice) {
                                    diz.setShow_userIds("-1");
                                    diz.setNo_conv("1");
                                    diz.setNo_db("1");
                                } else if (1 == groupRuleChangeNotice) {
                                    String show_userIds = GroupNoticeUtil.getAdminAndManagerIds(grouptemp.getName());
                                    diz.setShow_userIds("-1");
                                    diz.setTo_users(show_userIds);
                                } else if (2 == groupRuleChangeNotice) {
                                    diz.setShow_userIds("-1");
                                }
                            }
                        }
                        diz.setContent(finalContent);
                        infoMessage.setBody(diz.toString());
                        Log.info("deleteGroupUsers,infoMessage:{}",infoMessage.toString());
                        GroupPlugin.groupPlugin.sendMessage(infoMessage);

                        // Each removed JID also gets its own copy of the notice, sent from admin
                        // on the group subdomain with the group name as resource; createCopy keeps
                        // the body, so only to and from differ.
                        for (JID userJID : userlisttemp) {
                            Message newMessage = infoMessage.createCopy();
                            newMessage.setTo(userJID);
                            newMessage.setFrom(new JID("admin", "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(),
                                    grouptemp.getName(), true));
                            GroupPlugin.groupPlugin.sendMessage(newMessage);
                        }
                    }
                });
            }
        } catch (GroupNotFoundException e) {
            Log.error("deleteGroupUsers,group {} not fount.", groupId);
        }
    }

    /**
     * Adds the given usernames as members when they are neither members nor admins, records each
     * added username in the caller's members list, applies history visibility when the group's
     * seeHistoryMsg property is non-zero, and queues a join notice. A username without a user
     * record is still added, under a JID with the username as node, while existing users are added
     * under their UID. Returns early with no notice when a named operator is unknown or no
     * existing user was newly added.
     */
    public void addGroupUsers(String operater, String groupName, List<String> users,String content,String shareCoder,boolean needMsg,
                              List<String> members,String groupType) {
        try {
            Group group = groupManager.getGroup(groupName);
            User user = null;
            String extension = "";
            String failedExtension = "";
            String operaName = "";
            String userNames = "";
            String groupAdmin = null;
            // userMap records, for each newly added username, the result of members.add, and is
            // handed to seeHistoryMsg.
            Map<String,Boolean> userMap = new HashMap<>();
            for (String username : users) {
                try {
                    user = userManager.getUser(username);
                    userNames = userNames + UsernameUtil.getUserName(operater, user.getName()) + ",";
                    if(user != null){
                        Collection<JID> groupMembers = group.getMembers();
                        Collection<JID> groupAdmins = group.getAdmins();
                        // The loop leaves groupAdmin as the node of the last admin in iteration
                        // order, which is passed on to seeHistoryMsg.
                        for(JID jid:groupAdmins){
                            groupAdmin = jid.getNode();
                        }
                        JID jid = new JID(user.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true);
                        // Users already present as member or admin are left alone and add nothing
                        // to extension or userMap.
                        if (groupMembers != null && (!groupMembers.contains(jid) && !groupAdmins.contains(jid))) {
                            groupMembers.add(jid);
                            // extension collects the added UIDs with a trailing comma, trimmed
                            // later; "u1,u2," becomes "u1,u2".
                            extension = extension + user.getUID() + ",";
                           boolean needDelete =  members.add(username);
                            userMap.put(username,needDelete);
                        }
                    }
                } catch (UserNotFoundException e) {
                    // An unknown username is still added to members and to the caller's list, but
                    // never to extension, so on its own it does not count as a new user for the
                    // early return below.
                    JID jid = new JID(username, XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true);
                    group.getMembers().add(jid);
                    boolean needDelete =  members.add(username);
                    userMap.put(username,needDelete);
                }
            }
            // An unknown named operator ends the method here, after members were already added, so
            // the history step and notice do not run. A null or empty operator leaves user as the
            // last user found in the loop.
            try {
                if (operater != null ) {
                    if(!operater.isEmpty()){
                        user = userManager.getUser(operater);
                        operaName = UsernameUtil.getUserName(operater, user.getName());
                    }
                }
            }catch (UserNotFoundException e){
                Log.error("addGroupUsers,user is {} not found.", operater);
                return;
            }
            // An empty extension means no existing user was newly added; unknown usernames added
            // above stay in the group.
            if("".equals(extension)){
                Log.info("addGroupUsers.User not found.or User is already group user.groupName:{},users:{}",groupName,users);
                return;
            }
            if(extension.endsWith(",")){
                extension = extension.substring(0,extension.length() - 1);
            }
            if(failedExtension.endsWith(",")){
                failedExtension = failedExtension.substring(0,failedExtension.length() - 1);
            }
            if(content == null || content.isEmpty()){
                // With a share code, the text is the first requested user's stored name, the
                // group.iq.tongguo string, the sharer's display name and the group.iq.shareCoder
                // string; a failed lookup leaves the later parts empty.
                if (shareCoder != null && !shareCoder.isEmpty()) {
                    String shareUserName = "";
                    String operaUserName = "";
                    try {
                        User shareCoderUser = userManager.getUser(shareCoder);
                        shareUserName = UsernameUtil.getUserName(operater, shareCoderUser.getName());
                        User opearUser = userManager.getUser(users.get(0));
                        operaUserName = opearUser.getName();
                    } catch (UserNotFoundException e) {
                        Log.error("shareCoder is not a user.shareCoder:{}", shareCoder);
                    }
                    String tongguo = LocaleUtils.getLocalizedString("group.iq.tongguo","group");
                    String shareCoderGroup = LocaleUtils.getLocalizedString("group.iq.shareCoder","group");
                    content = operaUserName + tongguo + shareUserName + shareCoderGroup;
                }else{
                    if(userNames.endsWith(",")){
                        userNames = userNames.substring(0,userNames.length() - 1);
                    }
                    // Type 0 builds an invite text that opens with the operator name; other types
                    // build a welcome text without it. Above ten requested users only the count
                    // appears, e.g. 12 gives operaName, invite, 12, invitePersons. The count is
                    // users.size(), the requested number, not the number added.
                    if("0".equals(groupType)){
                        String invite = LocaleUtils.getLocalizedString("group.iq.invite","group");
                        String invitePerson = LocaleUtils.getLocalizedString("group.iq.invite.person","group");
                        String invitePersons = LocaleUtils.getLocalizedString("group.iq.invite.persons","group");
                        if(users.size() > 10){
                            content = operaName + invite  + users.size() + invitePersons;
                        }else{
                            content = operaName + invite + userNames + invitePerson;
                        }
                    }else{
                        String welcome = LocaleUtils.getLocalizedString("group.iq.welcome","group");
                        String joinGroup = LocaleUtils.getLocalizedString("group.iq.joinGroup","group");
                        String joinGroupPerson = LocaleUtils.getLocalizedString("group.iq.joinPersonGroup","group");
                        if(userNames.endsWith(",")){
                            userNames = userNames.substring(0,userNames.length() - 1);
                        }
                        if(users.size() > 10){
                            content = welcome + users.size() + joinGroupPerson;
                        }else{
                            content = welcome + userNames + joinGroup;
                        }
                    }
                }
            }
            // The stored seeHistoryMsg goes through Integer.parseInt, so a non-numeric value
            // throws NumberFormatException out of this method after members were added. A missing
            // key or property map leaves 0 and skips the history step.
            PersistableMap<String,String> groupProp = group.getProperties();
            int seeHisotryMsg = 0 ;
            if(groupProp != null){
                if(groupProp.containsKey("seeHistoryMsg")){
                    seeHisotryMsg = Integer.parseInt(groupProp.get("seeHistoryMsg"));
                }
            }
           if(seeHisotryMsg != 0){
               GroupDatabaseUtil gdb = new GroupDatabaseUtil();
               gdb.seeHistoryMsg(groupName,userMap,seeHisotryMsg,operater, groupAdmin);
           }
            // Groups of any type other than 0 always get a notice; type 0 only when needMsg is
            // set.
            if(needMsg || !"0".equals(groupType)){
                String extensionFinal = extension;
                String failedExtensionFinal = failedExtension;
                User userFinal = user;
                String finalContent = content;
                String  sharecoder = shareCoder;
                String groupTypeFinal = groupType;
                ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        Message infoMessage = new Message();
                        infoMessage.setID(StringUtils.randomString(8));
                        infoMessage.setType(Message.Type.chat);
                        // userFinal is the operator when one was named and found, otherwise the
                        // last user found while adding.
                        infoMessage.setFrom(new JID(userFinal.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
                        infoMessage.setTo(new JID(group.getName(),"group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain() ,"all",true));
                        DizMessage diz = null;
                        // The code is picked by override order: 1 by default, 12 from the sharer
                        // with a non-empty share code, then 17 for any non-zero group type, which
                        // wins over the share code because it is applied last.
                        diz = new DizMessage(1,userFinal.getUID(), extensionFinal,failedExtensionFinal);
                        if (sharecoder != null) {
                            if (!sharecoder.isEmpty()) {//分享邀请
                                diz = new DizMessage(12,sharecoder, extensionFinal,failedExtensionFinal);
                            }
                        }

                        if(!"0".equals(groupTypeFinal)){
                            diz = new DizMessage(17,userFinal.getUID(), extensionFinal,failedExtensionFinal);
                        }
                        diz.setContent(finalContent);
                        infoMessage.setBody(diz.toString());
                        Log.info("GroupOpUtil addGroupUsers,infoMessage:{}",infoMessage.toString());
                        GroupPlugin.groupPlugin.sendMessage(infoMessage);
                    }
                });
            }
        } catch (GroupNotFoundException e) {
            Log.error("GroupOpUtil addGroupUsers,group {} not found.", groupName);
        }
    }

    /**
     * Creates the group, adds users as members and admins, stores its configuration as group
     * properties and, when needSendMsg is set, queues a creation notice. Returns the new group, or
     * null when a group with that name already exists. Every requested user and each admin found
     * are appended to the caller's members list.
     */
    public Group createGroup(String groupName, String description,List<String> users,List<String> admins,String groupIconUrl,
                             String groupIconType,String groupIconUserIds,String content,boolean needSendMsg, List<String> members,
                             String seeHistoryMsg, String isDRCodeAddGroupUser, String isCommonMembersAddGroupUser,String groupType,String maxGroupMember) {
        try {
            Group group = groupManager.createGroup(groupName, description);
            User user = null;
            String extension = "";
            String failedExtension = "";
            String userNames = "";
            String operaName = "";
            // Members are gathered in a HashSet first and added with one addAll, so a JID produced
            // twice is added once.
            Collection<JID> mems = new HashSet<>();
            new UsernameUtil();
            for (String username : users) {
                try {
                    user = userManager.getUser(username);
                    userNames = userNames + UsernameUtil.getUserName(username,user.getName()) + ",";
                    if(user != null){
                        // Known users are added under their UID and unknown ones under the raw
                        // username; both kinds go into members, but only known UIDs go into
                        // extension.
                        mems.add(new JID(user.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
                        members.add(username);
                        extension = extension + user.getUID() + ",";
                    }
                } catch (UserNotFoundException e) {
                    JID jid = new JID(username, XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true);
                    mems.add(jid);
                    members.add(username);
                }
            }

            group.getMembers().addAll(mems);
           // For type 0 the admins go into the admin collection, and for other types they join as
           // plain members. In both cases the JID node is the admin's username, not the UID.
           if("0".equals(groupType)){
               for (String username : admins) {
                   try {
                       user = userManager.getUser(username);
                       // operaName ends as the display name of the last admin found and opens the
                       // type 0 invite text.
                       operaName = UsernameUtil.getUserName(username,user.getName());
                       if(user != null){
                           group.getAdmins().add(new JID(username, XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
                           members.add(username);
                           extension.replaceAll(username+",","");
                       }
                   } catch (UserNotFoundException e) {
                       Log.error("createGroup,user {} not found.", username);
                   }
               }
           }else{
               for (String username : admins) {
                   try {
                       user = userManager.getUser(username);
                       operaName = UsernameUtil.getUserName(username,user.getName());
                       if(user != null){
                           group.getMembers().add(new JID(username, XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
                           members.add(username);
                           extension.replaceAll(username+",","");
                       }
                   } catch (UserNotFoundException e) {
                       Log.error("createGroup,user {} not found.", username);
                   }
               }
           }

            PersistableMap<String,String> groupPropMap = group.getProperties();
            if("0".equals(groupType)){
                // createUser is put once per admin, so the stored value is the last admin in the
                // list; it is set only for type 0.
                for (String admin : admins) {
                    groupPropMap.put("createUser", admin);
                }
            }
            // createtime is stored as milliseconds since the epoch in decimal.
            groupPropMap.put("createtime",String.valueOf(System.currentTimeMillis()));
            if(groupIconUrl != null){
                groupPropMap.put("groupIconUrl",groupIconUrl);
            }
            // groupIconType, the two add-user flags, groupType and maxGroupMember are stored as
            // given, while the icon URL, icon user ids and seeHistoryMsg are stored only when
            // present.
            groupPropMap.put("groupIconType",groupIconType);
            if(groupIconUserIds != null){
                if(!groupIconUserIds.isEmpty()){
                    groupPropMap.put("groupIconUserIds",groupIconUserIds);
                }
            }
            if(seeHistoryMsg != null){
                if(!seeHistoryMsg.isEmpty()){
                    groupPropMap.put("seeHistoryMsg", seeHistoryMsg);
                }
            }
            groupPropMap.put("isDRCodeAddGroupUser", isDRCodeAddGroupUser);
            groupPropMap.put("isCommonMembersAddGroupUser", isCommonMembersAddGroupUser);
            groupPropMap.put("groupType",groupType);
            groupPropMap.put("maxGroupMember",maxGroupMember);

            if(extension.endsWith(",")){
                extension = extension.substring(0,extension.length() - 1);
            }
            // A caller-supplied content is used as is. Otherwise this is the same default text as
            // in addGroupUsers, with the type 0 invite opening with the last admin's name instead
            // of an operator's.
            if(content == null || content.isEmpty()){
                if("0".equals(groupType)){
                    String invite = LocaleUtils.getLocalizedString("group.iq.invite","group");
                    String invitePerson = LocaleUtils.getLocalizedString("group.iq.invite.person","group");
                    String invitePersons = LocaleUtils.getLocalizedString("group.iq.invite.persons","group");
                    if(userNames.endsWith(",")){
                        userNames = userNames.substring(0,userNames.length() - 1);
                    }
                    if(users.size() > 10){
                        content = operaName + invite  + users.size() + invitePersons;
                    }else{
                        content = operaName + invite + userNames + invitePerson;
                    }
                }else{
                    String welcome = LocaleUtils.getLocalizedString("group.iq.welcome","group");
                    String joinGroup = LocaleUtils.getLocalizedString("group.iq.joinGroup","group");
                    String joinGroupPerson = LocaleUtils.getLocalizedString("group.iq.joinPersonGroup","group");
                    if(userNames.endsWith(",")){
                        userNames = userNames.substring(0,userNames.length() - 1);
                    }
                    if(users.size() > 10){
                        content = welcome + users.size() + joinGroupPerson;
                    }else{
                        content = welcome + userNames + joinGroup;
                    }
                }
            }
            if(failedExtension.endsWith(",")){
                failedExtension = failedExtension.substring(0,failedExtension.length() - 1);
            }
            if(needSendMsg){
                // user holds the last user successfully looked up across both loops, which is the
                // last admin found when any admin exists, so the notice comes from that user.
                User usertemp = user;
                String extensiontemp = extension;
                String failedExtensionFinal = failedExtension;
                Group grouptemp = group;
                String finalContent = content;
                String groupTypeFinal = groupType;
                ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        Message infoMessage = new Message();
                        infoMessage.setID(StringUtils.randomString(8));
                        infoMessage.setType(Message.Type.chat);
                        infoMessage.setFrom(new JID(usertemp.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
                        infoMessage.setTo(new JID(grouptemp.getName(),"group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain() ,"all",true));
                        DizMessage diz = null;
                        // Type 0 uses code 1 and any other type code 17, with the member UIDs as
                        // the extension.
                        if("0".equals(groupTypeFinal)){
                            diz = new DizMessage(1,usertemp.getUID(), extensiontemp,failedExtensionFinal);
                        }else{
                            diz = new DizMessage(17,usertemp.getUID(), extensiontemp,failedExtensionFinal);
                        }
                        diz.setContent(finalContent);
                        infoMessage.setBody(diz.toString());

                        Log.info("GroupOpUtil createGroup,infoMessage:{}",infoMessage.toString());
                        GroupPlugin.groupPlugin.sendMessage(infoMessage);
                    }
                });

            }
            return group;
        } catch (GroupAlreadyExistsException e) {
            Log.error("GroupOpUtil createGroup,group is exist:{}",groupName);
            return null;
        }

    }

    /**
     * Splits a comma-separated string into its non-empty parts, and a null string gives an empty
     * list; the result is always a new ArrayList. For example "a,,b," gives [a, b]: split drops
     * the trailing empty part and the loop skips the empty middle one.
     */
    public static List<String> getListByStr(String str){
        if(str != null){
            String[] strs = str.split(",");
            List<String> list = new ArrayList<>();
            for (String s: strs) {
                if(s != null){
                    if(!s.isEmpty()){
                        list.add(s);
                    }
                }
            }
            return list;
        }
        return  new ArrayList<>();
    }

    /**
     * Adds one user to the group on an operator's share, runs the history step when the group's
     * seeHistoryMsg property is non-zero, and queues a notice with code 16 unless the operator is
     * unknown. An unknown username is only logged, the flow continues, and the notice still
     * carries that username as its extension.
     */
    public void addGroupUsersByShare(String operater,String groupName,String username){
        try {
            Group group = groupManager.getGroup(groupName);
            group.getAll();
            User user = null;
            String extension = "";
            String failedExtension = "";
            String operaName = "";
            String userNames = "";
            String groupAdmin = null;
            Map<String,Boolean> userMap = new HashMap<>();
            try {
                user = userManager.getUser(username);
                userNames = UsernameUtil.getUserName(operater, user.getName());
                if(user != null){
                    Collection<JID> groupMembers = group.getMembers();
                    Collection<JID> groupAdmins = group.getAdmins();
                    for(JID jid:groupAdmins){
                        // groupAdmin ends as the node of the last admin in iteration order, which
                        // is passed on to seeHistoryMsg.
                        groupAdmin = jid.getNode();
                    }
                    JID jid = new JID(user.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true);
                    // An existing member or admin is not added again, and userMap then stays
                    // empty, so the history step receives an empty map.
                    if (groupMembers != null && (!groupMembers.contains(jid) && !groupAdmins.contains(jid))) {
                       boolean needDelete = groupMembers.add(jid);
                        userMap.put(username,needDelete);
                    }
                }
            } catch (UserNotFoundException e) {
                Log.error("addGroupUsersByShare,username is {} not found.", username);
            }
            // The operator is looked up with no null or empty check; an unknown operator ends the
            // method with no history step and no notice, after the user may already have been
            // added.
            try {
                user = userManager.getUser(operater);
                operaName = UsernameUtil.getUserName(operater, user.getName());
            } catch (UserNotFoundException e) {
                Log.error("addGroupUsers,user is {} not found.", operater);
                return;
            }

            String content = null;
            String tongguo = LocaleUtils.getLocalizedString("group.iq.tongguo","group");
            String shareCoderGroup = LocaleUtils.getLocalizedString("group.iq.shareCoder","group");
            // The text is the joining user's display name, the group.iq.tongguo string, the
            // operator's display name, then the group.iq.shareCoder string.
            content = userNames + tongguo + operaName + shareCoderGroup;
            PersistableMap<String,String> groupProp = group.getProperties();
            // seeHistoryMsg is parsed with Integer.parseInt as in addGroupUsers, so a non-numeric
            // stored value throws after the user was added.
            int seeHisotryMsg = 0 ;
            if(groupProp != null){
                if(groupProp.containsKey("seeHistoryMsg")){
                    seeHisotryMsg = Integer.parseInt(groupProp.get("seeHistoryMsg"));
                }
            }
            if(seeHisotryMsg != 0){
               GroupDatabaseUtil gdb = new GroupDatabaseUtil();
                gdb.seeHistoryMsg(groupName,userMap,seeHisotryMsg,operater, groupAdmin);
            }

            // The extension is the username as passed, not a UID as in the other join notices.
            String extensionFinal = username;
            String failedExtensionFinal = failedExtension;
            User userFinal = user;
            String finalContent = content;
            ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Message infoMessage = new Message();
                    infoMessage.setID(StringUtils.randomString(8));
                    infoMessage.setType(Message.Type.chat);
                    infoMessage.setFrom(new JID(userFinal.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
                    infoMessage.setTo(new JID(group.getName(),"group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain() ,"all",true));
                    DizMessage diz = new DizMessage(16,userFinal.getUID(), extensionFinal,failedExtensionFinal);
                    diz.setContent(finalContent);
                    infoMessage.setBody(diz.toString());
                    Log.info("GroupOpUtil addGroupUsersByShare,infoMessage:{}",infoMessage.toString());
                    GroupPlugin.groupPlugin.sendMessage(infoMessage);
                }
            });
        } catch (GroupNotFoundException e) {
            Log.error("GroupOpUtil addGroupUsers,group {} not found.", groupName);
        }
    }

    /**
     * Creates a group that holds only admins, stores its configuration properties and always
     * queues a creation notice from the last admin found. Returns nothing; when the name is taken,
     * the stack trace is printed and no property or notice is written.
     */
    public void createGroup(String groupName, String description, List<String> admins, String groupIconUrl, String groupIconType, String groupIconUserIds, String seeHistoryMsg, String isDisableWords, String isDisableMsgRead, String isDRCodeAddGroupUser, String isCommonMembersAddGroupUser, String maxGroupMember,String secretGroupType) {
        GroupManager groupManager = GroupManager.getInstance();
        User user = null;
        String userName = null;
        try {
            Group group = groupManager.createGroup(groupName, description);
            for (String username : admins) {
                try {
                    user = userManager.getUser(username);
                    userName = UsernameUtil.getUserName(username,user.getName());
                    if(user != null){
                        // Admins are stored with the username as the JID node rather than the UID.
                        group.getAdmins().add(new JID(username, XMPPServer.getInstance(). getServerInfo().getXMPPDomain(),null,true));
                    }
                } catch (UserNotFoundException e) {
                    Log.error("createGroup,user {} not found.", username);
                }
            }
            PersistableMap<String,String> groupPropMap = group.getProperties();
            // createUser is put once per admin, so the stored value is the last admin in the list.
            for (String admin : admins) {
                groupPropMap.put("createUser", admin);
            }
            groupPropMap.put("createtime",String.valueOf(System.currentTimeMillis()));
            if(groupIconUrl != null){
                groupPropMap.put("groupIconUrl",groupIconUrl);
            }
            groupPropMap.put("groupIconType",groupIconType);
            // seeHistoryMsg and the flag properties below are stored as given, without the
            // presence checks the other overload applies.
            groupPropMap.put("seeHistoryMsg",seeHistoryMsg);
            if(groupIconUserIds != null){
                if(!groupIconUserIds.isEmpty()){
                    groupPropMap.put("groupIconUserIds",groupIconUserIds);
                }
            }
            groupPropMap.put("isDisableWords",isDisableWords);
            groupPropMap.put("isDisableMsgRead",isDisableMsgRead);
            groupPropMap.put("isDRCodeAddGroupUser", isDRCodeAddGroupUser);
            groupPropMap.put("isCommonMembersAddGroupUser", isCommonMembersAddGroupUser);
            groupPropMap.put("maxGroupMember",maxGroupMember);
            groupPropMap.put("secretGroupType",secretGroupType);
            User usertemp = user;
            String extensiontemp = "";
            String failedExtensionFinal = "";
            Group grouptemp = group;
            // The text is the last found admin's display name followed by a fixed string; with no
            // admin found, userName stays null and Java string concatenation writes it as null.
            String finalContent = userName + "创建了群组";
            ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    Message infoMessage = new Message();
                    infoMessage.setID(StringUtils.randomString(8));
                    infoMessage.setType(Message.Type.chat);
                    infoMessage.setFrom(new JID(usertemp.getUID(),XMPPServer.getInstance().getServerInfo().getXMPPDomain(),null,true));
                    infoMessage.setTo(new JID(grouptemp.getName(),"group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain() ,"all",true));
                    DizMessage diz = null;
                    // Code 1 is sent with empty extension strings, since this overload adds no
                    // members.
                    diz = new DizMessage(1,usertemp.getUID(), "","");
                    diz.setContent(finalContent);
                    infoMessage.setBody(diz.toString());

                    Log.info("createGroup,infoMessage:{}",infoMessage.toString());
                    GroupPlugin.groupPlugin.sendMessage(infoMessage);
                }
            });
        } catch (GroupAlreadyExistsException e) {
            e.printStackTrace();
        }
    }
}
