/* Stand-in for Openfire's UserManager over the ofUser table; user names are trimmed and lower-cased. */
package org.jivesoftware.openfire.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jivesoftware.database.DbConnectionManager;

public class UserManager {

    private static final UserManager instance = new UserManager();

    public static UserManager getInstance() {
        return instance;
    }

    public User getUser(String username) throws UserNotFoundException {
        // A null name is looked up as an empty name here; Openfire throws UserNotFoundException
        // for null at once.
        String name = username == null ? "" : username.trim().toLowerCase();
        try (Connection con = DbConnectionManager.getConnection();
             PreparedStatement pstmt = con.prepareStatement("SELECT name, isTurnover FROM ofUser WHERE username=?")) {
            pstmt.setString(1, name);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return new User(name, rs.getString(1), "1".equals(rs.getString(2)));
                }
            }
        } catch (Exception e) {
            throw new UserNotFoundException(e.getMessage());
        }
        throw new UserNotFoundException("no user " + name);
    }

    public boolean isRegisteredUser(String username) {
        try {
            getUser(username);
            return true;
        } catch (UserNotFoundException e) {
            return false;
        }
    }

    public User createUser(String username, String password, String name, String email)
            throws UserAlreadyExistsException {
        // Unlike Openfire, there is no nodeprep check of the name and no user-created event, and
        // the password is stored as given.
        String user = username.trim().toLowerCase();
        if (isRegisteredUser(user)) {
            throw new UserAlreadyExistsException("user " + user + " exists");
        }
        String now = String.valueOf(System.currentTimeMillis());
        try (Connection con = DbConnectionManager.getConnection();
             PreparedStatement pstmt = con.prepareStatement("INSERT INTO ofUser (username, plainPassword, name, email,"
                     + " creationDate, modificationDate) VALUES (?, ?, ?, ?, ?, ?)")) {
            pstmt.setString(1, user);
            pstmt.setString(2, password);
            pstmt.setString(3, name);
            pstmt.setString(4, email);
            pstmt.setString(5, now);
            pstmt.setString(6, now);
            pstmt.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new User(user, name, false);
    }
}
