/* Stand-in for Openfire's AuthFactory: passwords kept as plain text in ofUser.plainPassword. */
package org.jivesoftware.openfire.auth;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.user.UserNotFoundException;

public class AuthFactory {

    /**
     * Reads plainPassword directly; Openfire asks its configured auth provider.
     */
    public static String getPassword(String username) throws UserNotFoundException {
        try (Connection con = DbConnectionManager.getConnection();
             PreparedStatement pstmt = con.prepareStatement("SELECT plainPassword FROM ofUser WHERE username=?")) {
            pstmt.setString(1, username.trim().toLowerCase());
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            }
        } catch (Exception e) {
            throw new UserNotFoundException(e.getMessage());
        }
        throw new UserNotFoundException("no user " + username);
    }

    public static void setPassword(String username, String password) {
        try (Connection con = DbConnectionManager.getConnection();
             PreparedStatement pstmt = con.prepareStatement("UPDATE ofUser SET plainPassword=? WHERE username=?")) {
            pstmt.setString(1, password);
            pstmt.setString(2, username.trim().toLowerCase());
            pstmt.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
