/*
 * Manages push app settings stored in the ofpushinfo table. loadAndroidConf, which main also runs,
 * copies each packagename/appName pair into ofpushinfoNEW in one batch and then deletes every row
 * from ofpushinfo; both steps run only if at least one row was read. savePushInfo updates or
 * inserts one row keyed by device type and package name, then caches the same values in Redis.
 * readJsonFile reads a whole UTF-8 file into a string, and FILEPATH names a JSON file in the conf
 * directory.
 */
package org.jivesoftware.openfire.plugin.push.androidconfig;

import com.alibaba.fastjson.JSON;
import com.zalmevel.cache.redis.RedisPoolMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidConfig {

    /**
     * The devicetype and packagename pair is the lookup key for all three statements. savePushInfo
     * selects first and then picks update or insert.
     */
    private static final String SELECT_PUSHINFO = " select * from ofpushinfo where devicetype = ? and packagename = ? ";
    private static final String UPDATE_PUSHINFO = " update ofpushinfo set appKey = ? , secret = ?,appName=? where devicetype = ? and packagename = ? ";
    private static final String INSERT_PUSHINFO = " insert into ofpushinfo (devicetype,packagename,appKey,secret,appName) values(?,?,?,?,?) ";

    /**
     * Full key is this prefix plus phonetype plus packagename with no separator, e.g.
     * "pushInfoKey:" + "android" + "com.example.app" gives "pushInfoKey:androidcom.example.app".
     */
    private static String pushInfoKey = "pushInfoKey:";

    private static final Logger Log = LoggerFactory.getLogger(AndroidConfig.class);

    private static final String FILEPATH = JiveGlobals.getHomeDirectory() + File.separator + "conf" + File.separator + "AndroidPush.json";

    public static void main(String[] args) {
        loadAndroidConf();
    }

    public static void loadAndroidConf(){
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement("select packagename,appName from ofpushinfo");
            rs = pstmt.executeQuery();
            // Keyed by packagename, so duplicate package names collapse and the last row read
            // wins. ofpushinfoNEW gets one row per distinct package.
            Map<String,String> pushInfoMap = new HashMap<>();
            while(rs.next()) {
                String packagename = rs.getString("packagename");
                String appName = rs.getString("appName");
                pushInfoMap.put(packagename,appName);
            }

            if (pushInfoMap != null && !pushInfoMap.isEmpty()) {
                // The select statement is closed before the variable is reused. The result set
                // stays open until the finally block.
                DbConnectionManager.closeStatement(pstmt);
                pstmt = con.prepareStatement(" insert into ofpushinfoNEW (packagename,appName) values(?,?) ");
                for(String packagename : pushInfoMap.keySet()){
                    pstmt.setString(1, packagename);
                    pstmt.setString(2, pushInfoMap.get(packagename));
                    pstmt.addBatch();
                }
                if(pstmt != null){
                    // All pairs are sent in a single executeBatch call.
                    pstmt.executeBatch();
                    pstmt.clearBatch();
                }
            }

            // The delete is reached only if the batch insert did not throw; a SQLException jumps
            // to the catch and the source rows stay.
            if (pushInfoMap != null && !pushInfoMap.isEmpty()) {
                DbConnectionManager.closeStatement(pstmt);
                // "where 1=1" matches every row, so the whole table is emptied.
                pstmt = con.prepareStatement(" delete from ofpushinfo where 1=1 ");
                pstmt.executeUpdate();
            }
        } catch (SQLException e) {
            // Errors go to standard error rather than the logger; the finally still closes result
            // set, statement and connection.
            e.printStackTrace();
        } finally {
            DbConnectionManager.closeConnection(rs,pstmt, con);
        }
    }

    /**
     * Returns null when the file is absent or an IOException occurs. Otherwise it appends each
     * char read to build the text.
     */
    private static String readJsonFile(String fileName) {
        String jsonStr = null;
        FileReader fileReader = null;
        Reader reader = null;
        try {
            File jsonFile = new File(fileName);
            if (!jsonFile.exists())
                return null;

            fileReader = new FileReader(jsonFile);
            // Text is read only through this UTF-8 reader. Both readers are closed in finally,
            // each in its own try, so one failing close does not skip the other.
            reader = new InputStreamReader(new FileInputStream(jsonFile), "utf-8");
            int ch = 0;
            StringBuffer sb = new StringBuffer();
            while ((ch = reader.read()) != -1) {
                sb.append((char) ch);
            }
            jsonStr = sb.toString();
            return jsonStr;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (fileReader != null)
                    fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private static void savePushInfo(String phonetype,String packagename,String appKey,String secret,String appName){
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            con = DbConnectionManager.getConnection();
            pstmt = con.prepareStatement(SELECT_PUSHINFO);
            pstmt.setString(1, phonetype);
            pstmt.setString(2, packagename);
            rs = pstmt.executeQuery();
            // An existing row for the pair is updated in place; otherwise a new row is inserted.
            if (rs.next()) {
                DbConnectionManager.closeStatement(pstmt);
                pstmt = con.prepareStatement(UPDATE_PUSHINFO);

                pstmt.setString(1, appKey);
                pstmt.setString(2, secret);
                pstmt.setString(3, appName);
                pstmt.setString(4, phonetype);
                pstmt.setString(5, packagename);
                pstmt.executeUpdate();
            } else {
                DbConnectionManager.closeStatement(pstmt);
                pstmt = con.prepareStatement(INSERT_PUSHINFO);
                pstmt.setString(1, phonetype);
                pstmt.setString(2, packagename);
                pstmt.setString(3, appKey);
                pstmt.setString(4, secret);
                pstmt.setString(5, appName);
                pstmt.executeUpdate();
            }
        } catch (Exception e) {
            // A database error is only logged, and execution continues to the Redis write below
            // anyway.
            Log.error("savePushInfo.error:{},phonetype:{},packagename:{},appKey:{}", e.getMessage() , phonetype, packagename, appKey);
        } finally {
            DbConnectionManager.closeConnection(rs, pstmt, con);
        }

        // The entry expires after 30*24*60*60 = 2,592,000 seconds, which is 30 days. The write is
        // skipped when RedisPoolMgr.getInstance returns null.
        RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
        if(redisPoolMgr != null) {
            PushInfoBean pushInfoBean = new PushInfoBean(appKey, secret, appName);
            redisPoolMgr.set(pushInfoKey + phonetype + packagename, JSON.toJSONString(pushInfoBean), 30*24*60*60);
        }

    }


}
