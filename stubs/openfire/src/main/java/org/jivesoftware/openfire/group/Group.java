/*
 * Stand-in for a group of Openfire, kept in ofGroup, ofGroupUser and ofGroupProp. The member and admin
 * collections and the properties are live: a change is written to the tables at once (a null value
 * is kept in memory only). Properties that the server build also keeps as ofGroup columns update that
 * column too.
 */
package org.jivesoftware.openfire.group;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.PersistableMap;
import org.xmpp.packet.JID;

public class Group implements Serializable {

    /** In lower case: property keys name the columns in any case (createtime). */
    private static final List<String> GROUP_COLUMNS = Arrays.asList("createuser", "createtime", "grouptype",
            "istop", "secretgrouptype", "groupiconurl", "deletegroup");

    private final String name;
    private String description;
    private final Set<JID> memberSet = new LinkedHashSet<>();
    private final Set<JID> adminSet = new LinkedHashSet<>();
    private final Collection<JID> members = new GroupUsers(memberSet, adminSet, false);
    private final Collection<JID> admins = new GroupUsers(adminSet, memberSet, true);
    private final GroupProperties properties = new GroupProperties();

    Group(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        update("UPDATE ofGroup SET description=?, searchGroupName=? WHERE groupName=?", description, description, name);
    }

    public PersistableMap<String, String> getProperties() {
        return properties;
    }

    public Collection<JID> getMembers() {
        return members;
    }

    public Collection<JID> getAdmins() {
        return admins;
    }

    /** Members and admins together, read only. */
    public synchronized Collection<JID> getAll() {
        Set<JID> all = new LinkedHashSet<>(adminSet);
        all.addAll(memberSet);
        return java.util.Collections.unmodifiableSet(all);
    }

    /** Fills the group from the tables without writing back. */
    void load(Collection<JID> loadedMembers, Collection<JID> loadedAdmins, java.util.Map<String, String> loadedProps) {
        memberSet.addAll(loadedMembers);
        adminSet.addAll(loadedAdmins);
        properties.loading(loadedProps);
    }

    static void update(String sql, String... values) {
        try (Connection con = DbConnectionManager.getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                pstmt.setString(i + 1, values[i]);
            }
            pstmt.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adding and removing users here only changes the sets and the ofGroupUser rows; unlike
     * Openfire's Group, no group event is dispatched for an added or removed member or admin.
     */
    private class GroupUsers extends AbstractCollection<JID> implements Serializable {

        private final Set<JID> users;
        private final Set<JID> others;
        private final boolean administrator;

        GroupUsers(Set<JID> users, Set<JID> others, boolean administrator) {
            this.users = users;
            this.others = others;
            this.administrator = administrator;
        }

        @Override
        public Iterator<JID> iterator() {
            synchronized (Group.this) {
                final Iterator<JID> it = new java.util.ArrayList<>(users).iterator();
                return new Iterator<JID>() {
                    private JID current;

                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public JID next() {
                        current = it.next();
                        return current;
                    }

                    public void remove() {
                        GroupUsers.this.remove(current);
                    }
                };
            }
        }

        @Override
        public int size() {
            synchronized (Group.this) {
                return users.size();
            }
        }

        @Override
        public boolean contains(Object o) {
            synchronized (Group.this) {
                return users.contains(o);
            }
        }

        @Override
        public boolean add(JID jid) {
            synchronized (Group.this) {
                if (users.contains(jid)) {
                    return false;
                }
                if (others.remove(jid)) {
                    update("DELETE FROM ofGroupUser WHERE groupName=? AND username=?", name, jid.getNode());
                }
                update("INSERT INTO ofGroupUser (groupName, username, administrator) VALUES (?, ?, ?)",
                        name, jid.getNode(), administrator ? "1" : "0");
                return users.add(jid);
            }
        }

        @Override
        public boolean remove(Object o) {
            synchronized (Group.this) {
                if (!users.remove(o)) {
                    return false;
                }
                update("DELETE FROM ofGroupUser WHERE groupName=? AND username=? AND administrator=?",
                        name, ((JID) o).getNode(), administrator ? "1" : "0");
                return true;
            }
        }
    }

    private class GroupProperties extends PersistableMap<String, String> {

        private boolean loading;

        void loading(java.util.Map<String, String> values) {
            loading = true;
            putAll(values);
            loading = false;
        }

        @Override
        public void putAll(java.util.Map<? extends String, ? extends String> values) {
            for (java.util.Map.Entry<? extends String, ? extends String> entry : values.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public synchronized String put(String key, String value) {
            String old = super.put(key, value);
            if (!loading) {
                update("DELETE FROM ofGroupProp WHERE groupName=? AND name=?", name, key);
                if (value != null) {
                    update("INSERT INTO ofGroupProp (groupName, name, propValue) VALUES (?, ?, ?)", name, key, value);
                }
                if (GROUP_COLUMNS.contains(key.toLowerCase())) {
                    update("UPDATE ofGroup SET " + key + "=? WHERE groupName=?", value, name);
                }
            }
            return old;
        }

        @Override
        public synchronized String remove(Object key) {
            String old = super.remove(key);
            update("DELETE FROM ofGroupProp WHERE groupName=? AND name=?", name, (String) key);
            if (GROUP_COLUMNS.contains(((String) key).toLowerCase())) {
                update("UPDATE ofGroup SET " + key + "=NULL WHERE groupName=?", name);
            }
            return old;
        }
    }
}
