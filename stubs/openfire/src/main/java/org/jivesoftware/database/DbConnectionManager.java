/*
 * Stand-in for Openfire's DbConnectionManager: JDBC connections to the database that the settings
 * name (database.url, database.username, database.password). A MariaDB or MySQL URL is reported as mysql.
 */
package org.jivesoftware.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jivesoftware.util.JiveGlobals;

public class DbConnectionManager {

    public enum DatabaseType { oracle, postgresql, mysql, sqlserver, dm, gs, jc, ob, st }

    public static String getURL() {
        return System.getProperty("database.url", JiveGlobals.getProperty("database.url"));
    }

    /**
     * Opens a new connection through DriverManager on every call, with user root and an empty
     * password when those settings are unset; Openfire instead hands out pooled connections, so
     * closing one here really ends it.
     */
    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(getURL(),
                JiveGlobals.getProperty("database.username", "root"),
                JiveGlobals.getProperty("database.password", ""));
    }

    public static DatabaseType getDatabaseType() {
        String url = String.valueOf(getURL());
        for (DatabaseType type : DatabaseType.values()) {
            if (url.startsWith("jdbc:" + type.name() + ":")) {
                return type;
            }
        }
        return DatabaseType.mysql;
    }

    public static Connection getTransactionConnection() throws SQLException {
        Connection con = getConnection();
        con.setAutoCommit(false);
        return con;
    }

    public static void closeTransactionConnection(Connection con, boolean abort) {
        if (con == null) {
            return;
        }
        try {
            if (abort) {
                con.rollback();
            } else {
                con.commit();
            }
            con.setAutoCommit(true);
        } catch (SQLException ignored) {
        }
        closeConnection(con);
    }

    public static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException ignored) {
        }
    }

    public static void closeStatement(Statement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException ignored) {
        }
    }

    public static void closeStatement(ResultSet rs, Statement stmt) {
        closeResultSet(rs);
        closeStatement(stmt);
    }

    public static void fastcloseStmt(PreparedStatement pstmt) throws SQLException {
        closeStatement(pstmt);
    }

    public static void closeConnection(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
        } catch (SQLException ignored) {
        }
    }

    public static void closeConnection(Statement stmt, Connection con) {
        closeStatement(stmt);
        closeConnection(con);
    }

    public static void closeConnection(ResultSet rs, Statement stmt, Connection con) {
        closeResultSet(rs);
        closeConnection(stmt, con);
    }
}
