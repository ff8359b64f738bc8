/*
 * Stand-in for a user of Openfire, kept in the ofUser table. Includes the members the maker's server
 * build adds (getUID, turnover, external and server URL).
 */
package org.jivesoftware.openfire.user;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.AuthFactory;
import org.jivesoftware.openfire.roster.Roster;

public class User implements Serializable {

    private final String username;
    private String name;
    private boolean isTurnover;
    private boolean isExternal;
    private String serverUrl;

    public User(String username, String name, boolean isTurnover) {
        this.username = username;
        this.name = name;
        this.isTurnover = isTurnover;
    }

    public String getUsername() {
        return username;
    }

    /** The node of the user's JID. */
    public String getUID() {
        return username;
    }

    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
        // Writes straight to ofUser; Openfire's User goes through the user provider and sends a
        // user-modified event, which this stub never does.
        update("UPDATE ofUser SET name=? WHERE username=?", name);
    }

    public void setPassword(String password) {
        AuthFactory.setPassword(username, password);
    }

    public Roster getRoster() {
        return XMPPServer.getInstance().getRosterManager().getRoster(username);
    }

    public boolean isIsTurnover() {
        return isTurnover;
    }

    public void setIsTurnover(boolean isTurnover) {
        this.isTurnover = isTurnover;
        update("UPDATE ofUser SET isTurnover=? WHERE username=?", isTurnover ? "1" : "0");
    }

    public void setIsExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    private void update(String sql, String value) {
        try (Connection con = DbConnectionManager.getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, value);
            pstmt.setString(2, username);
            pstmt.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
