/* Stand-in for Openfire's SecurityAuditManager: audit events go to ofSecurityAuditLog. */
package org.jivesoftware.openfire.security;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityAuditManager {

    private static final Logger Log = LoggerFactory.getLogger(SecurityAuditManager.class);
    private static final SecurityAuditManager instance = new SecurityAuditManager();

    public static SecurityAuditManager getInstance() {
        return instance;
    }

    public void logEvent(String username, String summary, String details) {
        // Inserts the row itself; Openfire passes the event to its configured security audit
        // provider instead.
        try (Connection con = DbConnectionManager.getConnection();
             PreparedStatement pstmt = con.prepareStatement("INSERT INTO ofSecurityAuditLog"
                     + " (username, entryStamp, summary, node, details) VALUES (?, ?, ?, ?, ?)")) {
            pstmt.setString(1, username);
            pstmt.setLong(2, System.currentTimeMillis());
            pstmt.setString(3, summary);
            pstmt.setString(4, XMPPServer.getInstance().getServerInfo().getXMPPDomain());
            pstmt.setString(5, details);
            pstmt.executeUpdate();
        } catch (Exception e) {
            Log.error("cannot write the audit log", e);
        }
    }
}
