/*
 * Probes the push service address from the etPushApi property with NetDetectionUtil.testUrl. If
 * the probe does not return 500, it sets result to "1" and records the current time in the
 * pushNetStatus property. Otherwise it sets result to "0" and lists the address under badAddress.
 * The server's major.minor.micro version is added as well.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import com.zalmevel.util.SecurityVersionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.plugin.util.NetDetectionUtil;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 检查推送服务器状态等
 */

public class ProcessCheckServerNetworkStatus implements ServletStrategy {
    private final static  Logger Log = LoggerFactory.getLogger(ProcessCheckServerNetworkStatus.class);

    @Override
    public Map process(Map result, HttpServletRequest request,String requestIp,ExecutorService fixedThreadPool) {
        // the address checked is a setting (etPushApi), the push server by default
        String etPushApi = JiveGlobals.getProperty("etPushApi", "https://pushserver.vendor.example/api/im/push/send");
        boolean allPushIsGood = true;
        List<String> badAddress = new ArrayList<String>();
        //检测易推送
        if(allPushIsGood){
            int etPushApiCode = NetDetectionUtil.testUrl(etPushApi);
            if(etPushApiCode==500){
                allPushIsGood = false;
            }
        }
        if(allPushIsGood){
            result.put("result", "1");
            // Stores epoch milliseconds of the last good probe. A failed probe leaves the earlier
            // value in place.
            JiveGlobals.setProperty("pushNetStatus", String.valueOf(System.currentTimeMillis()));
        } else {
            result.put("result", "0");
            badAddress.add(etPushApi);
        }
        // badAddress is always present, empty on success, so readers need no null check.
        result.put("badAddress", badAddress);

        Version version = XMPPServer.getInstance().getServerInfo().getVersion();
        String securityVersion = SecurityVersionUtil.getSecurityVersion();
        String serverVersion = version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
        result.put("version",serverVersion);
        return result;
    }
}
