/*
 * Answers a token request: it issues a token for userId through TokenService, works out whether
 * that user has a session on resource "pc", and adds the server version, the security version and
 * a mobileConfig map read from JiveGlobals properties. All output goes into the caller's result
 * map, which is filled in place and returned. The pc check looks at local sessions first and asks
 * the cluster store only when none is found and clustering is enabled. Debug lines stamp the
 * current time before each stage.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import com.zalmevel.util.SecurityVersionUtil;
import com.zalmevel.util.cluster.ClusterPropBeanUtil;
import com.zalmevel.util.cluster.ClusterRedisUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.action.TokenService;
import org.jivesoftware.openfire.plugin.cache.DeviceResourcesCacheUtil;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;

public class ProcessGetToken implements ServletStrategy {
    private static final Logger Log = LoggerFactory.getLogger(ProcessGetToken.class);

    @Override
    public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {

        Log.debug("ProcessGetToken ,start :{} ",System.currentTimeMillis());
        String userId = request.getParameter("userId");
        String name = request.getParameter("name");
        request.getParameter("url");

        // A non-empty langData replaces name for both the token call and the final log line; an
        // empty or missing langData keeps the name parameter.
        String langData = request.getParameter("langData");
        if(langData!=null&&!langData.isEmpty()){
            name = langData;
        }

        TokenService ts = new TokenService();
        Log.debug("ProcessGetToken ,startGetToken :{} ",System.currentTimeMillis());
        // The token is generated before any presence check, so it is issued whether or not the
        // user is online.
        String userSec = ts.getToken(userId, name, "user@mail.example", true);
        result.put("token", userSec);


        Log.debug("ProcessGetToken ,startCheckUserOnline :{} ",System.currentTimeMillis());
        SessionManager sessionManager = XMPPServer.getInstance().getSessionManager();
        Collection<ClientSession> sessions = sessionManager.getSessions(userId);
        boolean pcOnline = false;

        // Every local session whose resource is exactly "pc" sets pcOnline and overwrites
        // "device", so with several such sessions the one seen last in the collection wins; with
        // none, "device" is never put.
        for (ClientSession clientSession : sessions) {
            if ("pc".equals(clientSession.getAddress().getResource())) {
                pcOnline = true;
                result.put("device", DeviceResourcesCacheUtil.getInstance().get(clientSession.getAddress().toString()));
            }
        }

        ClusterPropBeanUtil clusterPropBeanUtil = ClusterPropBeanUtil.getInstance();
        // The cluster lookup runs only when no local pc session was found and clustering is on.
        // Any non-null, non-empty node string for userId/pc on the XMPP domain counts as online,
        // and no "device" entry is added in that case.
        if (!pcOnline && clusterPropBeanUtil.isUseCluster()) {
            JID pcJID = new JID(userId, XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "pc", true);
            ClusterRedisUtil clusterRedisUtil = ClusterRedisUtil.getInstance();
            String pcClusterNode = clusterRedisUtil.getUserResourceNode(pcJID);
            if (pcClusterNode != null && !pcClusterNode.isEmpty()) {
                pcOnline = true;
            }
        }


        //客户端配置信息
        Log.debug("ProcessGetToken ,startGetMarsEnabled :{} ",System.currentTimeMillis());
        boolean marsEnabled =  JiveGlobals.getBooleanProperty("xmpp.mars.marsEnabled", false); //mars长连接是否开启
        Map<String,Object> mobileConfig = new HashMap<>();

        mobileConfig.put("marsEnabled",marsEnabled);  //mars长连接是否开启

        // etValue is only the fallback. It starts at 1 and drops to 0 when both jpushAppKey and
        // jpushSecret are non-empty, while an etPushEnabled property, if set, wins. For example,
        // both keys set and no etPushEnabled gives 0; a missing secret gives 1.
        int etValue = 1;
        String jpushAppKey = JiveGlobals.getProperty("jpushAppKey");
        String jpushSecret =  JiveGlobals.getProperty("jpushSecret");
        if(jpushAppKey!=null&&!jpushAppKey.isEmpty()&&jpushSecret!=null&&!jpushSecret.isEmpty()){
            etValue = 0;
        }
        mobileConfig.put("etPushEnabled",JiveGlobals.getIntProperty("etPushEnabled", etValue)); // 透传推送是否开启


        Map<String,Object> marsSetting = new HashMap<>();
        // marsSetting is attached only when marsEnabled is true, so clients otherwise receive
        // mobileConfig without a "marsSetting" key.
        if(marsEnabled){
            int version = JiveGlobals.getIntProperty("xmpp.mars.version", 1);
            marsSetting.put("version",version);
            String longIP = JiveGlobals.getProperty("xmpp.mars.longIP", "");
            marsSetting.put("longIP",longIP);
            int longPort = JiveGlobals.getIntProperty("xmpp.mars.longPort", -1);
            // -1 is the not-configured default and is sent as an empty string rather than a
            // number, so the JSON type of longPort, and of shortPort below, varies with
            // configuration.
            if(-1!=longPort){
                marsSetting.put("longPort",longPort);
            }else{
                marsSetting.put("longPort","");
            }
            String shortIP =  JiveGlobals.getProperty("xmpp.mars.shortIP", "");
            marsSetting.put("shortIP",shortIP);
            int shortPort = JiveGlobals.getIntProperty("xmpp.mars.shortPort", -1);
            if(-1!=shortPort){
                marsSetting.put("shortPort",shortPort);
            }else{
                marsSetting.put("shortPort","");
            }
            String shortPrePath =  JiveGlobals.getProperty("xmpp.mars.shortPrePath", "");
            marsSetting.put("shortPrePath",shortPrePath);
            int compressType =  JiveGlobals.getIntProperty("xmpp.mars.compressType", 0);
            marsSetting.put("compressType",compressType);
            int encrtyType =  JiveGlobals.getIntProperty("xmpp.mars.encrtyType", 1);
            marsSetting.put("encrtyType",encrtyType);
            int LoginEncrtyType =  JiveGlobals.getIntProperty("xmpp.mars.LoginEncrtyType", 2);
            marsSetting.put("LoginEncrtyType",LoginEncrtyType);
            String LoginEncrtyKey = JiveGlobals.getProperty("xmpp.mars.LoginEncrtyKey", "default");
            marsSetting.put("LoginEncrtyKey",LoginEncrtyKey);
            String longCmdId = JiveGlobals.getProperty("xmpp.mars.longCmdId", "");
            marsSetting.put("longCmdId",longCmdId);
            String shortCmdId =  JiveGlobals.getProperty("xmpp.mars.shortCmdId", "");
            marsSetting.put("shortCmdId",shortCmdId);
            String bothCmdId = JiveGlobals.getProperty("xmpp.mars.bothCmdId", "");
            marsSetting.put("bothCmdId",bothCmdId);
            int defaultLinkType = JiveGlobals.getIntProperty("xmpp.mars.defaultLinkType", 0);
            marsSetting.put("defaultLinkType",defaultLinkType);
            String debuguser = JiveGlobals.getProperty("xmpp.mars.debuguser", "");
            marsSetting.put("debuguser",debuguser);

            mobileConfig.put("marsSetting",marsSetting);
        }



        Log.debug("ProcessGetToken ,startGetServerVersion :{} ",System.currentTimeMillis());
        Version version = XMPPServer.getInstance().getServerInfo().getVersion();
        // Joined as major.minor.micro, e.g. major 4, minor 7, micro 5 gives "4.7.5".
        String serverVersion = version.getMajor()+"."+version.getMinor()+"."+version.getMicro();
        result.put("serverVersion",serverVersion);

        Log.debug("ProcessGetToken ,startGetSecurityVersion :{} ",System.currentTimeMillis());
        String securityVersion = SecurityVersionUtil.getSecurityVersion();
        result.put("securityVersion",securityVersion);


        result.put("mobileConfig",mobileConfig);
        result.put("pcOnline",pcOnline);

        // the token is left out of the log
        Map<Object, Object> loggedResult = new HashMap<>(result);
        // Removal works on the HashMap copy, so the returned result still carries the token; the
        // copy is shallow and shares mobileConfig with result.
        loggedResult.remove("token");
        Log.info("getToken end userid:{}, name:{},result:{},requestIp:{}",
                new Object[]{userId, name, loggedResult.toString(),requestIp});
        // The same map instance passed in is returned, now holding token, pcOnline, mobileConfig,
        // both version strings and possibly device.
        return result;
    }
}
