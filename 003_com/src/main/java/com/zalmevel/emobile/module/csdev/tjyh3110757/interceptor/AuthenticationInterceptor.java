/*
 * Guards POST and GET requests whose URI matches a configured comma-separated pattern list. For a
 * matching path it lets through requests whose access token record has client type 1 or 4.
 * Otherwise it checks the MdToken cookie against a lowercase MD5 of system id, password and the
 * currentDateTime cookie, and records each accepted signature in the default cache so the same
 * signature, path and token cannot be used twice. preHandle drives the flow, using isPathMatch for
 * the list and toMD5 for the signature; every other request passes untouched.
 */
package com.zalmevel.emobile.module.csdev.tjyh3110757.interceptor;

import com.zalmevel.emobile.core.util.ErrcodeUtil;
import com.zalmevel.emobile.core.util.cache.CommonCacheModule;
import com.zalmevel.emobile.core.util.cache.CommonCacheUtils;
import com.zalmevel.emobile.module.csdev.tjyh3110757.config.AuthUtil;
import com.zalmevel.emobile.module.sys.entity.SysBaseUserTokenEntity;
import com.zalmevel.emobile.module.sys.service.SysBaseUserTokenService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

/**
 * token验证拦截器
 *
 */
@Component
public class AuthenticationInterceptor implements AsyncHandlerInterceptor {
    private Logger logger = LoggerFactory.getLogger(AuthenticationInterceptor.class);
    @Autowired
    private SysBaseUserTokenService sysBaseUserTokenService;

    /**
     * 在业务处理器处理请求之前被调用
     * 如果返回false
     * 从当前的拦截器往回执行所有拦截器的afterCompletion()
     * 跳出拦截器链, 直接返回用户, 比如重定向到登录页面, 或者403页面;
     *
     * 如果返回true
     * 执行下一个拦截器
     * 直到所有的拦截器都执行完毕
     * 执行被拦截的Controller
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String method = request.getMethod();
        // Only POST and GET are checked; PUT, DELETE and any other method fall through to the
        // final return true.
        if (HttpMethod.POST.matches(method) || HttpMethod.GET.matches(method)) {
            String authUrls = AuthUtil.getAuthUrl();
            if(StringUtils.isNotBlank(authUrls)) {
                //如果获取的地址列表不为空，并且请求路径在该列表中，就进行处理，
                //如果请求地址不在列表中就不进行任何处理
                //如果请求地址在列表中，验证签名数据是否正确，MdToken是否已经使用，
                //不在列表中或者正确使用后就允许访问，否则拦截提示访问失败
                
                String path = request.getRequestURI();
                // The list is split on commas only, so spaces around entries stay part of each
                // pattern; the first matching pattern ends the loop.
                String[] authUrlsarry = authUrls.split(",");
                boolean flag = false;
                for(String pattern:authUrlsarry) {
                    if(isPathMatch(path, pattern)) {
                        //如果匹配的上当前请求路径在验证的范围中
                        flag = true;//需要进行验证
                        break;
                    }
                }
                
                //是当前需要过滤的请求路径,获取cookie中的MdToken和currentDateTime,
                //验证是否正确以及是否使用，不符合条件就拦截，否则放行
                if(flag) {
                	//获取当前请求的认证信息，按客户端类型判断是否直接放行
                	String accesstoken = sysBaseUserTokenService.getAccessToken(request);
                	if(StringUtils.isNotBlank(accesstoken)) {
                		SysBaseUserTokenEntity token = null;
                		// A failing token lookup is logged and treated like a missing record, so
                		// the request goes on to the cookie checks instead of failing here.
                		try {
    						token = sysBaseUserTokenService.queryByToken(accesstoken);
    					} catch (Exception e) {
    						logger.error(e.getMessage(), e);
    					}
                		if(token != null) {
                			if(token.getClientType() == 1 || token.getClientType() == 4) {//客户端类型为1或4时直接放行
                				return true;
                			}
                		}
                	}
                	
                	// Both cookie values start as empty strings, so a request without cookies
                	// reaches the blank check below; if a cookie name repeats, the last one read
                	// wins.
                	String currentDateTime = "";
                	String MdToken = "";
                    Cookie[] cookies = request.getCookies();// 这样便可以获取一个cookie数组
                    if (null != cookies) {
                        for (Cookie cookie : cookies) {
                            if("MdToken".equals(cookie.getName())) {
                                MdToken = cookie.getValue();//当前请求的MdToken值
                            }
                            if("currentDateTime".equals(cookie.getName())) {
                                currentDateTime = cookie.getValue();//当前请求的currentDateTime值
                            }
                        }
                    }
                    // A blank currentDateTime, or one exactly 14 characters long, passes with no
                    // signature check at all.
                    if(StringUtils.isBlank(currentDateTime) || currentDateTime.length() == 14) {
                    	//currentDateTime为空或者长度为14时不拦截
                		return true;
                    }
                    // Only a non-blank currentDateTime whose length is not 14 gets here, so in
                    // practice a blank MdToken is what raises error 50002.
                    if(StringUtils.isBlank(MdToken) || StringUtils.isBlank(currentDateTime)) {
                        logger.info("请求拒绝：path：" + path + ",请求头数据MdToken或者currentDateTime为空");
                        throw ErrcodeUtil.getEx(50002);
                    }
                    
                    String systemid = AuthUtil.getSystemid();
                    String password = AuthUtil.getPassword();
                    // The signature input joins system id, password and currentDateTime with no
                    // separator; MdToken must equal the hex digest exactly, including case, since
                    // only the computed side is lower-cased.
                    String sign = systemid + password +currentDateTime;
                    sign = toMD5(sign).toLowerCase();//签名数据
                    if(!MdToken.equals(sign)) {
                        logger.info("请求拒绝：path：" + path + ",请求头数据MdToken和签名数据信息不匹配");
                        logger.info("coolie获取到的数据：MdToken:"+MdToken+",currentDateTime:"+currentDateTime);
                        throw ErrcodeUtil.getEx(50002);
                    }
                    
                    //签名+路径+认证token作为已使用标记，防止重复使用
                    String key = MdToken + path + accesstoken;
                    // Any non-blank cached value for the key rejects the request as already used.
                    String value = (String) CommonCacheUtils.getCache(CommonCacheModule.DEFAULTCACHE, key);
                    if(StringUtils.isNotBlank(value)) {
                        logger.info("请求拒绝：path：" + path + ",请求头数据MdToken,已经消费使用，对应key(签名+路径+认证token)：" + key);
                        throw ErrcodeUtil.getEx(50002);
                    }
                    // Storing the current time in milliseconds marks the key consumed; the lookup
                    // and the store are two separate cache calls.
                    CommonCacheUtils.makeCache(CommonCacheModule.DEFAULTCACHE, key, System.currentTimeMillis() + "");
                    return true;
                }
            }
        }
        return true;
    }
    
    /**
     * 路径匹配
     * @param inputPath 输入的路径
     * @param pattern 规则，*匹配任意字符
     * @return 是否匹配
     */
    public static boolean isPathMatch(String inputPath, String pattern) {
        // A null path counts as empty, and a null or empty pattern matches only an empty path.
        if (inputPath == null) inputPath = "";
        if (pattern == null || pattern.isEmpty()) return inputPath.isEmpty();

        // One leading slash is removed from each side, so '/a/b' and 'a/b' compare alike.
        if (inputPath.startsWith("/")) inputPath = inputPath.substring(1);
        if (pattern.startsWith("/")) pattern = pattern.substring(1);

        String regex = "^" + pattern.replaceAll("\\*", ".*") + "$";

        // 使用正则表达式进行模式匹配
        return inputPath.matches(regex);
    }
    
    /**
     * 验证签名生成方法
     * @param input 待签名字符串
     * @return 小写十六进制的MD5值
     */
    public static String toMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the digest of non-ASCII input
            // depends on the JVM's encoding.
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();

            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte into 0 to 255; a one-digit result gets a
                // leading zero so every byte yields two hex digits, 32 in all, e.g. byte 0x0A
                // gives '0a'.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, and wrapping it unchecked keeps
            // callers free of checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
