/*
 * Returns a login token, which is the account password, for a lowercased username, and creates the
 * account when it is missing. A cached token from TokenCacheUtilMgr is reused on up to two calls
 * within the counter window; after that it is discarded and a new 24-character token is set as the
 * password and read back through AuthFactory. The method also syncs the display name, clears the
 * turnover flag and sets the external flag and server url from Server2ServerUtil. The returned
 * token is written as the password once more at the end.
 */
package org.jivesoftware.openfire.plugin.util;

import com.zalmevel.util.server2server.Server2ServerUtil;

import org.jivesoftware.openfire.auth.AuthFactory;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenCacheUtil {
    private static final Logger Log = LoggerFactory.getLogger(TokenCacheUtil.class);
    private static final UserManager userManager = UserManager.getInstance();

    public static String getTokenObj(String username, String name, String url) {
        if (username == null || username.isEmpty()) {
            Log.warn("getToken username is null. name = {},url ={} ", name, url);
            return "";
        }
        //处理大小写
        username = username.toLowerCase();
        String token = null;
        try {
            // 从redis或者缓存中获取用户密码token
            token = TokenCacheUtilMgr.getInstance().get(username);
            int getTokenTimes = TokenCacheUtilMgr.getInstance().getTimes(username);
            // Example trace: on the first call times is 0 and becomes 1, and on the second it
            // becomes 2, with both calls keeping the cached token. On the third call within the
            // window times is 2, so the token and counter are removed and a new password is
            // generated below.
            if (getTokenTimes >= 2) {
                token = null;
                TokenCacheUtilMgr.getInstance().remove(username);
                TokenCacheUtilMgr.getInstance().removeTimes(username);
            } else {
                TokenCacheUtilMgr.getInstance().putTimes(username);
            }
        } catch (Exception e) {
            // Cache errors are logged only; token may then be null, which forces a new password
            // below.
            Log.error("getToken from cache error : {} ", e.getMessage());
        }
        User user;
        try {
            // 判断用户是否存在
            user = userManager.getUser(username);
            if (token == null || token.isEmpty()) {
                // 为用户生成全新的token(24位)
                token = PasswordUtil.genRandomNum(24);
                // 更新用户密码
                user.setPassword(token);
                //Openfire中对密码做了处理，所以在setPassword之后再getPassword
                //记录user token
                token = AuthFactory.getPassword(username);
                TokenCacheUtilMgr.getInstance().put(username, token);
            }
            // The name is written only when it differs from the stored one.
            if (!user.getName().equals(name)) {
                user.setName(name);
            }
            if (user.isIsTurnover()) {
                user.setIsTurnover(false);
            }
            // A user not on the current server is external only when Server2ServerUtil gives a
            // non-empty server url.
            if (!Server2ServerUtil.isUserCurrent(username)) {
                String serverUrl = Server2ServerUtil.getServerUrl(username);
                if (serverUrl != null && !serverUrl.isEmpty()) {
                    user.setIsExternal(true);
                    user.setServerUrl(serverUrl);
                } else {
                    user.setIsExternal(false);
                }
            } else {
                user.setIsExternal(false);
            }
        } catch (UnsupportedOperationException e) {
            Log.error("getTokenObj,username={},error={}",username , e.getMessage());
        }catch (UserNotFoundException e) {
            Log.info("user not found,now create user and return token,username={}",username);
            // 如果用户不存在，生成一个全新用户
            token = PasswordUtil.genRandomNum(24);
            try {
                // The raw token is cached before AuthFactory.getPassword reads back the stored
                // form, which is then written as the password again.
                user = userManager.createUser(username, token, name, url);
                TokenCacheUtilMgr.getInstance().put(username, token);
                token = AuthFactory.getPassword(username);
                AuthFactory.setPassword(username, token);
                if (!Server2ServerUtil.isUserCurrent(username)) {
                    String serverUrl = Server2ServerUtil.getServerUrl(username);
                    if (serverUrl != null && !serverUrl.isEmpty()) {
                        user.setIsExternal(true);
                        user.setServerUrl(serverUrl);
                    } else {
                        user.setIsExternal(false);
                    }
                } else {
                    user.setIsExternal(false);
                }
            } catch (Exception e1) {
                Log.error("getToken refresh user failed:name={},username={},error:{}" , name, username, e.getMessage());
                // An empty string tells the caller that creation failed.
                return "";
            }
        }
        try{
            // Failures here are only printed; the token is still returned.
            AuthFactory.setPassword(username, token);
        }catch(Exception e){
            e.printStackTrace();
        }

        return token;
    }


    /**
     * 校验 . 判断密码是否被破坏
     */
    private static boolean checkPassword(String password) {
        // True only when the whole password is one or more lowercase ASCII letters or digits; an
        // empty string fails.
        String reg = "[a-z0-9]+";
        return password.matches(reg);
    }
}
