/*
 * Holds HTTP proxy settings, read once from conf/httpProxy.properties under the Openfire home
 * directory when the shared instance is first built. getInstance creates that instance lazily, and
 * the constructor loads the file. Getters expose the values; the setters and setInstance let
 * callers override them or replace the instance. If the file is missing, the fields keep their
 * defaults: proxy off, port 0, no auth, and a null host and credentials.
 */
package com.zalmevel.chatgpt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxyForPush {
    private static final Logger Log = LoggerFactory.getLogger(HttpProxyForPush.class);
    /**
     * Created on the first getInstance call; setInstance can replace it.
     */
    private static HttpProxyForPush instance = null;

    private boolean userProxy = false;
    private String proxyHost;          //代理服务器地址
    private int proxyPort = 0;             //代理服务器端口
    private boolean propxyNeedAuth = false;    //代理服务器是否需要认证
    private String proxyUsername;            //代理服务器用户名
    private String proxyPassword;            //代理服务器密码

    private HttpProxyForPush() {
        loadHttpProxyProperties();
    }

    private void loadHttpProxyProperties() {
        String filePath = JiveGlobals.getHomeDirectory() + File.separator + "conf" + File.separator + "httpProxy.properties";
        File file = new File(filePath);
        // Returning here leaves every field at its default.
        if (!file.exists()) {
            Log.warn("loadHttpProxyProperties .file :{} is not exist .", filePath);
            return;
        }
        InputStream is = null;
        Properties properties = new Properties();
        try {
            is = new FileInputStream(file);
            properties.load(is);
            // Boolean.valueOf is true only for "true" in any case, so a missing or misspelled
            // value turns the proxy off.
            userProxy = Boolean.valueOf(properties.getProperty("userProxy"));
            proxyHost = properties.getProperty("proxyHost");
            String post = properties.getProperty("proxyPort");
            // A missing or non-numeric port throws here, so the catch leaves userProxy and
            // proxyHost set but the auth fields and credentials at their defaults.
            proxyPort = Integer.parseInt(post);
            propxyNeedAuth = Boolean.valueOf(properties.getProperty("propxyNeedAuth"));
            proxyUsername = properties.getProperty("proxyUsername");
            proxyPassword = properties.getProperty("proxyPassword");

            // The password is logged only as "******", or as null when absent.
            Log.info("userProxy:{},userHost:{},prot:{},needAuth:{},username:{},password:{}", userProxy, proxyHost, proxyPort, propxyNeedAuth,
                    proxyUsername, proxyPassword == null ? null : "******");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static HttpProxyForPush getInstance() {
        if (instance == null) {
            instance = new HttpProxyForPush();
        }
        return instance;
    }

    public boolean isUserProxy() {
        return userProxy;
    }

    public void setUserProxy(boolean userProxy) {
        this.userProxy = userProxy;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public boolean isPropxyNeedAuth() {
        return propxyNeedAuth;
    }

    public void setPropxyNeedAuth(boolean propxyNeedAuth) {
        this.propxyNeedAuth = propxyNeedAuth;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Passing null makes the next getInstance build a fresh instance and read the file again.
     */
    public static void setInstance(HttpProxyForPush instance) {
        HttpProxyForPush.instance = instance;
    }

}
