/*
 * Decides whether an operator may perform a named group operation. The group is loaded from
 * GroupManager; a missing group, or one whose secretGroupType property is "1", is refused
 * outright. "service" requests are then allowed. "client" requests are checked against the
 * groupType property and the operator's role as member, admin or entry in the groupManagers JSON
 * array. Any other request type is refused.
 */
package org.jivesoftware.openfire.plugin.util;

import java.util.Collection;

import com.alibaba.fastjson.JSON;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.util.PersistableMap;
import org.xmpp.packet.JID;

public class GroupPropUtil {

    /**
     * 属性设置更新校验机制
     * @param propName 修改属性名称
     * @param opearType 操作类型(service , client)
     */
    public static boolean checkPropUpdate(String opeartor, String groupId, String propName, String opearType) {
        // This value is returned only when opearType is neither "client" nor "service".
        boolean result = false;
        GroupManager groupManager = GroupManager.getInstance();
        Group group = null;
        try {
            group = groupManager.getGroup(groupId);
            PersistableMap<String, String> prop  = group.getProperties();
            // The secret-group check runs before the request type is examined, so it refuses
            // "service" calls as well.
            if (prop != null && prop.containsKey("secretGroupType")) {
                String secretGroupType = prop.get("secretGroupType");
                if ("1".equals(secretGroupType)) {  //隐藏群无需更新属性
                    return false;
                }
            }
        } catch (GroupNotFoundException e) {
            return false;
        }
        if ("client".equals(opearType)) {
            PersistableMap<String, String> groupProp = group.getProperties();
            //客户端通过校验规则
            String groupType = "0"; // 0 普通群
            // groupType defaults to "0" (normal) when the property is absent; any other value,
            // e.g. "2", takes the non-normal branch.
            if (groupProp != null && groupProp.containsKey("groupType")) {
                groupType = groupProp.get("groupType");
            }
            //非普通群
            if (!"0".equals(groupType)) {
                // In non-normal groups these five operations are refused for every client, and all
                // other names are allowed without checking who the operator is.
                if ("addGroupUsers".equals(propName) || "deleteGroupUsers".equals(propName)
                        || "deleteGroup".equals(propName) || "changeGroupName".equals(propName) || "exitGroup".equals(propName)) {
                    return false;
                }
                return true;
            } else { //普通群
                // Adding members: if isCommonMembersAddGroupUser is "true" or unset, any member
                // may add; otherwise only admins or listed group managers may.
                if ("addGroupUsers".equals(propName)) { //添加群成员
                    String isCommonMembersAddGroupUser = "true";
                    if (groupProp != null && groupProp.containsKey("isCommonMembersAddGroupUser")) {
                        isCommonMembersAddGroupUser = groupProp.get("isCommonMembersAddGroupUser");
                    }
                    if ("true".equals(isCommonMembersAddGroupUser)) {
                        //群成员可以拉人进群
                        JID operatorJID = new JID(opeartor, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                        // Members are matched by node only, ignoring case and domain, e.g.
                        // operator Bob matches member bob@other.
                        Collection<JID> members =  group.getAll();
                        for (JID member :members) {
                            if (member.getNode().equalsIgnoreCase(operatorJID.getNode())) {
                                return true;
                            }
                        }
                        // When members may add users, a non-member is refused here and admins are
                        // not checked.
                        return false;
                    }
                    //管理员个群管理可拉人进群
                    JID operatorJID = new JID(opeartor, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                    // Admins are also matched by node, ignoring case.
                    Collection<JID> admins = group.getAdmins();
                    for (JID admin : admins) {
                        if(operatorJID.getNode().equalsIgnoreCase(admin.getNode())) {
                            return true;
                        }
                    }
                    String groupManagers = null;
                    if (groupProp != null && groupProp.containsKey("groupManagers")) {
                        groupManagers = groupProp.get("groupManagers");
                    }
                    // groupManagers holds a JSON array of user nodes. contains compares the
                    // operator's node exactly, so case must match, unlike the loops above.
                    if (groupManagers != null && JSON.parseArray(groupManagers).contains(operatorJID.getNode())) {
                        return true;
                    }
                    return false;
                } else if ("deleteGroup".equals(propName) || "setGroupManager".equals(propName) || "cancelManager".equals(propName) || "changeGroupAdmin".equals(propName)) {
                    //设置,取消群相关
                    JID operatorJID = new JID(opeartor, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                    // For these operations only admins qualify, and contains compares whole JIDs,
                    // so an admin entry matches only if it equals the operator's bare JID on this
                    // domain. Group managers are not accepted.
                    Collection<JID> admins = group.getAdmins();
                    if (admins != null && admins.contains(operatorJID)) {
                        return true;
                    }
                    return false;
                } else if ("deleteGroupUsers".equals(propName) || "setDisableDRCodeAddGroupUser".equals(propName) || "changeGroupName".equals(propName) || "seeHistoryMsg".equals(propName) ||
                        "setDisableMsgRead".equals(propName) || "setDisableWords".equals(propName) || "setGroupIcon".equals(propName) || "maxGroupMember".equals(propName) || "secretGroupType".equals(propName)) {
                    // For these settings changes, either an admin (whole-JID match) or a listed
                    // group manager (node match) is accepted.
                    JID operatorJID = new JID(opeartor, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                    Collection<JID> admins = group.getAdmins();
                    if (admins != null && admins.contains(operatorJID)) {
                        return true;
                    }
                    String groupManagers = null;
                    if (groupProp != null && groupProp.containsKey("groupManagers")) {
                        groupManagers = groupProp.get("groupManagers");
                    }
                    if (groupManagers != null && JSON.parseArray(groupManagers).contains(operatorJID.getNode())) {
                        return true;
                    }
                    return false;
                } else if ("exitGroup".equals(propName)) { //退群处理
                    // Leaving the group requires the operator's bare JID to be in the full member
                    // collection from getAll.
                    JID operatorJID = new JID(opeartor, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true);
                    Collection<JID> members =  group.getAll();
                    if (members != null && members.contains(operatorJID)) {
                        return true;
                    }
                    return false;
                }
                // Any other operation name is allowed in normal groups.
                return true;
            }
        } else if ("service".equals(opearType)) {
            // Service-side calls skip all role checks once the group exists and is not secret.
            return true;
        }
        return result;
    }
}
