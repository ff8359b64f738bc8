/*
 * Puts the plugin's system secret and UDID from ServerInfo, an errcode of 0 and the server's XMPP
 * domain as msgDomain into the caller's result map. It reads no request parameters.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import com.zalmevel.util.ServerInfo;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.XMPPServer;

/**
 * 获取UC插件秘钥
 *
 */
public class ProcessCheckSecret implements ServletStrategy {

    @Override
    public Map process(Map result, HttpServletRequest request,String requestIp,ExecutorService fixedThreadPool) {
        result.put("secret", ServerInfo.SYSTEM_SECRET);
        result.put("udid", ServerInfo.SYSTEM_UDID);
        result.put("errcode",0);
        String msgDomain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
        result.put("msgDomain", msgDomain);
        return result;
    }

}
