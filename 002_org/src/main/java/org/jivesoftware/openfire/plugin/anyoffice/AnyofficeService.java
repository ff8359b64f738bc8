/*
 * Resolves an Openfire username to an AnyOffice target id and pushes a message to it through the
 * MQTT broker manager. A single lazily created instance owns a cache that maps usernames to
 * resolved ids for six hours. sendMsg asks getLoginIdByUsername, which keeps the part before '|'
 * as the user id and tries the cache. On a miss, it reads the login id and its linked AnyOffice
 * accounts from the database and caches the result. Only a non-empty id leads to
 * MQTTBrokerManager.startSend.
 */
package org.jivesoftware.openfire.plugin.anyoffice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.cache.Cache;
import org.jivesoftware.util.cache.CacheFactory;
import org.jivesoftware.util.cache.DefaultCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnyofficeService {

    private static AnyofficeService instance = null;
    private Cache<String, String> usernameLoginIdCache;
    // 6 hours in milliseconds
    private final long usernameLoginidCacheLifeTime = 21600000L;
    private static final Logger Log = LoggerFactory.getLogger(AnyofficeService.class);

    private AnyofficeService() {
        usernameLoginIdCache = CacheFactory.createCache("Username Loginid Cache");
        // A DefaultCache takes the lifetime directly; any other cache type gets it through the
        // cache.UsernameLoginidCache.maxLifetime system property instead.
        if (usernameLoginIdCache instanceof DefaultCache) {
            usernameLoginIdCache.setMaxLifetime(usernameLoginidCacheLifeTime);
            Log.info("init Username Loginid Cache, set DefaultCache cache.UsernameLoginidCache.maxLifetime:{}ms",usernameLoginidCacheLifeTime);
        } else {
            JiveGlobals.setProperty("cache.UsernameLoginidCache.maxLifetime",Long.toString(usernameLoginidCacheLifeTime));
            Log.info("init Username Loginid Cache, set ClusteredCache cache.UsernameLoginidCache.maxLifetime:{}ms",usernameLoginidCacheLifeTime);
        }
    }


    /**
     * The method is synchronized, so concurrent first calls cannot build two instances and two
     * caches.
     */
    public static synchronized AnyofficeService getInstance() {
        if (instance == null) {
            instance = new AnyofficeService();
        }
        return instance;
    }

    /*
     * Pushes pushContent to the AnyOffice account(s) of the given user.
     * Returns false when no login id can be found for the user.
     */
    public boolean sendMsg(String pushContent, String username) throws Exception {

        String loginId = getLoginIdByUsername(username);
        if (loginId == null || loginId.isEmpty()) {
            Log.error("getLoginId error,pushContent:{},username:{}", pushContent,username);
            return false;
        }

        MQTTBrokerManager mqtt = MQTTBrokerManager.getInstance();
        mqtt.startSend(pushContent, loginId, 0);
        return true;
    }

    private String getLoginIdByUsername(String username){

        String loginId = null;
        String anyoffice_account = "";
        if(username == null){
            Log.error("getLoginIdByUsername,error,username is null.");
            return null;
        }
        String userId = getUserIdByUsername(username);
        if(userId == null){
            Log.error("getLoginIdByUsername,error,username is invalid.username : {}", username);
            return null;
        }
        try {
            // The cache key is the full username, including any part after '|'. A cache failure is
            // only logged, so the lookup falls through to the database.
            loginId = usernameLoginIdCache.get(username);
        } catch (Exception e) {
            Log.error("getLoginIdByUsername from cache error:{},username:{}", e.getMessage(),username);
        }

        // Not cached: look up the login id and its AnyOffice accounts in the database
        if (loginId == null || loginId.isEmpty()) {
            Connection con = null;
            PreparedStatement pstmt = null;
            ResultSet rs = null;

            try {
                con = DbConnectionManager.getConnection();
                pstmt = con.prepareStatement("select loginid from hrmresource where id = ? ");
                pstmt.setString(1, userId);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    // If several rows match, the last one read wins.
                    loginId = rs.getString("loginid");
                }

                if(loginId != null && !loginId.isEmpty()){
                    // The first statement and result set are closed before the variables are
                    // reused, because the finally block only closes the last ones assigned.
                    DbConnectionManager.closeStatement(pstmt);
                    DbConnectionManager.closeResultSet(rs);
                    pstmt = con.prepareStatement(" select anyoffice_account from uf_anyoffice_accoun where oa_account = ? ");
                    pstmt.setString(1, loginId);
                    rs = pstmt.executeQuery();

                    while (rs.next()) {
                        // Accounts are joined with a trailing '|': rows a and b give "a|b|", which
                        // is trimmed below to "a|b".
                        anyoffice_account += rs.getString("anyoffice_account")+"|";
                    }
                }

            } catch (SQLException e) {
                Log.error("getLoginIdByUsername,DB error:{}", e.getMessage());
            } finally {
                DbConnectionManager.closeConnection(rs, pstmt, con);
            }
        }

        // Joined accounts take precedence over the login id. On a cache hit, anyoffice_account
        // stays empty, so the cached value, whether a login id or an account list, is returned and
        // put back unchanged.
        if (anyoffice_account != null && !anyoffice_account.isEmpty() && anyoffice_account.endsWith("|")){
            anyoffice_account = anyoffice_account.substring(0,anyoffice_account.length()-1);
            usernameLoginIdCache.put(username, anyoffice_account);
            return anyoffice_account;
        }else{
            usernameLoginIdCache.put(username, loginId);
            return loginId;
        }

    }

    private String getUserIdByUsername(String username){
        // Examples: "42|abc" gives "42", "abc" gives "abc", and "|abc" gives null because the id
        // part is empty.
        int i = username.indexOf("|");
        if(i > 0){
            return username.substring(0,i);
        }else if(i == 0){
            Log.warn("getUserIdByUsername is invalid.username:{}", username);
            return null;
        }else{
            return username;
        }
    }

}
