/*
 * Stand-in for Openfire's GroupManager. Groups are read from the tables into the "Group" cache; a miss,
 * or a forced lookup, reads them again. Includes the two-argument createGroup of the maker's build, which
 * also keeps the name in ofGroup.searchGroupName, the column that the group searches read.
 */
package org.jivesoftware.openfire.group;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.util.cache.Cache;
import org.jivesoftware.util.cache.CacheFactory;
import org.xmpp.packet.JID;

public class GroupManager {

    private static final GroupManager instance = new GroupManager();

    public static GroupManager getInstance() {
        return instance;
    }

    private Cache<String, Group> cache() {
        return CacheFactory.createCache("Group");
    }

    public Group getGroup(String name) throws GroupNotFoundException {
        return getGroup(name, false);
    }

    public Group getGroup(String name, boolean forceLookup) throws GroupNotFoundException {
        Group group = forceLookup ? null : cache().get(name);
        if (group == null) {
            group = load(name);
            cache().put(name, group);
        }
        return group;
    }

    /**
     * No group_created event is dispatched, unlike Openfire, which tells the group listeners when
     * a group is created.
     */
    public Group createGroup(String name, String description) throws GroupAlreadyExistsException {
        try {
            load(name);
            throw new GroupAlreadyExistsException("group " + name + " exists");
        } catch (GroupNotFoundException e) {
            Group.update("INSERT INTO ofGroup (groupName, description, searchGroupName) VALUES (?, ?, ?)", name, description, description);
            Group group = new Group(name, description);
            cache().put(name, group);
            return group;
        }
    }

    public Collection<Group> getGroups(User user) {
        List<String> names = new ArrayList<>();
        try (Connection con = DbConnectionManager.getConnection();
             PreparedStatement pstmt = con.prepareStatement("SELECT DISTINCT groupName FROM ofGroupUser WHERE username=?")) {
            pstmt.setString(1, user.getUsername());
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        List<Group> groups = new ArrayList<>();
        for (String name : names) {
            try {
                groups.add(getGroup(name));
            } catch (GroupNotFoundException ignored) {
            }
        }
        return groups;
    }

    private Group load(String name) throws GroupNotFoundException {
        String domain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
        try (Connection con = DbConnectionManager.getConnection()) {
            Group group;
            try (PreparedStatement pstmt = con.prepareStatement("SELECT description FROM ofGroup WHERE groupName=?")) {
                pstmt.setString(1, name);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (!rs.next()) {
                        throw new GroupNotFoundException("no group " + name);
                    }
                    group = new Group(name, rs.getString(1));
                }
            }
            List<JID> members = new ArrayList<>();
            List<JID> admins = new ArrayList<>();
            try (PreparedStatement pstmt = con.prepareStatement("SELECT username, administrator FROM ofGroupUser"
                    + " WHERE groupName=? AND (isdel IS NULL OR isdel <> '1')")) {
                pstmt.setString(1, name);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        JID jid = new JID(rs.getString(1), domain, null, true);
                        (rs.getInt(2) == 1 ? admins : members).add(jid);
                    }
                }
            }
            Map<String, String> props = new HashMap<>();
            try (PreparedStatement pstmt = con.prepareStatement("SELECT name, propValue FROM ofGroupProp WHERE groupName=?")) {
                pstmt.setString(1, name);
                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        props.put(rs.getString(1), rs.getString(2));
                    }
                }
            }
            group.load(members, admins, props);
            return group;
        } catch (GroupNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new GroupNotFoundException(e.getMessage());
        }
    }
}
