package com.zalmevel.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Random;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facts of this server that the plugins share: its UDID (the suffix of every user name,
 * "id|udid", kept in mobileProperty as rongAppUDIDNew), its secret, its customer id and the version
 * of its HTTP server.
 */
public class ServerInfo {

	private static final Logger Log = LoggerFactory.getLogger(ServerInfo.class);

	/**
	 * Read once, when the class loads. A database failure leaves it empty for the life of the
	 * process.
	 */
	public static final String SYSTEM_UDID = readUDID();

	public static final String SYSTEM_SECRET = JiveGlobals.getProperty("serverSecret", "");

	public static final String SYSTEM_CID = JiveGlobals.getProperty("cid", "");

	public static final String JETTY_VERSION = "Jetty/" + org.eclipse.jetty.util.Jetty.VERSION;

	/** The stored UDID in lower case; a new 6-character one is stored when there is none. */
	private static String readUDID() {
		try (Connection con = DbConnectionManager.getConnection()) {
			try (PreparedStatement pstmt = con.prepareStatement("select propValue from mobileProperty where name = ?")) {
				pstmt.setString(1, "rongAppUDIDNew");
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						// A stored NULL gives an empty UDID, and no new one is made then.
						return rs.getString(1) == null ? "" : rs.getString(1).toLowerCase();
					}
				}
			}
			StringBuilder udid = new StringBuilder();
			Random random = new Random();
			for (int i = 0; i < 6; i++) {
				// 6 characters from 36 allow 36^6 = 2,176,782,336 UDIDs, all in lower case like
				// the stored ones read back.
				udid.append("0123456789abcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(36)));
			}
			try (PreparedStatement pstmt = con.prepareStatement("insert into mobileProperty (name, propValue) values (?, ?)")) {
				pstmt.setString(1, "rongAppUDIDNew");
				pstmt.setString(2, udid.toString());
				pstmt.execute();
			}
			return udid.toString();
		} catch (Exception e) {
			Log.error("read UDID failed: {}", e.getMessage());
			return "";
		}
	}
}
