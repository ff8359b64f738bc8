/*
 * Keeps the outbound proxy settings for push delivery in one lazily created instance and reloads
 * them from httpProxy.properties in the conf folder under the home directory. Each of the four
 * property-event callbacks reacts only to the names "httpProxyForPushUpdate" and "pushNetStatus":
 * both reload the file, and "pushNetStatus" may also initialize the push client through
 * PushMessageInitUtil. The static flag PushMessageInitUtil.isPushMessageThreadRunning is shared
 * with that class and is set here before any push work starts, so later events only log. Only
 * propertySet also submits 20 PushMessageThread tasks to the fixed thread pool.
 */
package org.jivesoftware.openfire.plugin.bean;

import com.zalmevel.util.ThreadPoolFactory;
import com.zalmevel.util.ThreadPrefix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import org.jivesoftware.openfire.plugin.push.PushMessageThread;
import org.jivesoftware.openfire.plugin.util.PushMessageInitUtil;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.PropertyEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxyForPush implements PropertyEventListener {

    private final static Logger Log = LoggerFactory.getLogger(HttpProxyForPush.class);

    /**
     * Pool that receives the PushMessageThread tasks submitted by propertySet; one pool is taken
     * per instance when it is constructed.
     */
    private ExecutorService fixedThreadPool = ThreadPoolFactory.getFixedThreadPoolImpl()
        .getFixedThreadPool();
    /**
     * Filled on the first getInstance call; setInstance can replace it.
     */
    private static HttpProxyForPush instance = null;
    /**
     * Stays false unless the file's userProxy value is "true" in any letter case.
     */
    private boolean userProxy = false;

    private String proxyHost;

    /**
     * Remains 0 until a file with a numeric proxyPort has been read.
     */
    private int proxyPort = 0;

    private boolean propxyNeedAuth = false;
    private String proxyUsername;
    private String proxyPassword;

    /**
     * Reads the file immediately, so the first getInstance caller already sees the loaded values.
     */
    private HttpProxyForPush() {
        loadHttpProxyProperties();
    }
   /**
    * Overwrites the fields in file order and keeps the previous values when the file is absent. If
    * proxyPort is missing or not a number, parseInt throws after userProxy and proxyHost are set.
    * The exception is printed, and the auth fields keep their older values. For example,
    * proxyPort=abc updates the host but leaves propxyNeedAuth unchanged.
    */
   private void loadHttpProxyProperties() {
       String filePath = JiveGlobals.getHomeDirectory() + File.separator + "conf" + File.separator + "httpProxy.properties";
       File file = new File(filePath);
       if (!file.exists()) {
           Log.warn("loadHttpProxyProperties .file :{} is not exist .", filePath);
           return;
       }
       InputStream is = null;
       Properties properties = new Properties();
       try {
           is = new FileInputStream(file);
           properties.load(is);
           // Boolean.valueOf gives false for a missing key, so an absent flag disables the proxy
           // rather than failing.
           userProxy = Boolean.valueOf(properties.getProperty("userProxy"));
           proxyHost = properties.getProperty("proxyHost");
           String post = properties.getProperty("proxyPort");
           proxyPort = Integer.parseInt(post);
           propxyNeedAuth = Boolean.valueOf(properties.getProperty("propxyNeedAuth"));
           proxyUsername = properties.getProperty("proxyUsername");
           proxyPassword = properties.getProperty("proxyPassword");
           // The password is never written to the log; a fixed mask is printed in its place.
           Log.info("userProxy:{},userHost:{},prot:{},needAuth:{},username:{},password:{}", userProxy, proxyHost, proxyPort, propxyNeedAuth, proxyUsername, "******");
       } catch (Exception e) {
           e.printStackTrace();
       } finally {
           // Closes the stream in finally, so it is released whether or not parsing threw.
           if (is != null) {
               try {
                   is.close();
               } catch (IOException e) {
                   e.printStackTrace();
               }
           }
       }
   }

    /**
     * Builds the instance on the first call, which also loads the file; later calls return that
     * same object.
     */
    public static HttpProxyForPush getInstance() {
        if(instance == null) {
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
     * Replaces the object that later getInstance calls return.
     */
    public static void setInstance(HttpProxyForPush instance) {
        HttpProxyForPush.instance = instance;
    }
    /**
     * "httpProxyForPushUpdate" reloads the file and re-runs initPush without checking its result.
     * "pushNetStatus" reloads the file and then starts push only when the shared running flag is
     * false.
     */
    @Override
    public void propertySet(String property, Map<String, Object> params) {
        if("httpProxyForPushUpdate".equals(property)){
            loadHttpProxyProperties();
            PushMessageInitUtil pushMessageInitUtil = PushMessageInitUtil.getInstance();
            pushMessageInitUtil.initPush();
        }
        if("pushNetStatus".equals(property)) {

            loadHttpProxyProperties();
             if (PushMessageInitUtil.isPushMessageThreadRunning) {
                 Log.info("pushMessageThread is Runing.");
             } else {
                 // Reads signPush from the Jive properties, defaulting to false when it is unset.
                 boolean signPush = JiveGlobals.getBooleanProperty("signPush", false);
                 if (signPush) {
                     Log.info("pushMessage is signPush.");
                     PushMessageInitUtil pmiu = PushMessageInitUtil
                         .getInstance();
                     // On the signPush path, the flag is set and the tasks are submitted whatever
                     // initPush returns.
                     PushMessageInitUtil.isPushMessageThreadRunning = true;
                     pmiu.initPush();
                     // Submits 20 tasks named with the PUSH_THREAD prefix, the index and the class
                     // name; for i=0 that is the prefix followed by "0-HttpProxyForPush".
                     for (int i = 0; i < 20; i++) {
                         fixedThreadPool
                             .execute(new PushMessageThread(ThreadPrefix.PUSH_THREAD.toString() + i + "-" + this
                                 .getClass().getSimpleName()));

                     }
                 } else {
                     PushMessageInitUtil pmiu = PushMessageInitUtil
                         .getInstance();
                     // Without signPush, the flag is set and the threads are started only when
                     // initPush reports success; on failure, the next pushNetStatus event tries
                     // again.
                     boolean pushMessageClientInitSuccess = pmiu.initPush();
                     if (pushMessageClientInitSuccess) {
                         PushMessageInitUtil.isPushMessageThreadRunning = true;
                         Log.info("pushSet is open and pushThread is not running.not start push thread.");
                         for (int i = 0; i < 20; i++) {
                             fixedThreadPool
                                 .execute(new PushMessageThread(ThreadPrefix.PUSH_THREAD.toString() + i + "-" + this
                                     .getClass().getSimpleName()));
                         }
                     } else {
                         Log.error("push message client init failed.no push.");
                     }
                 }
             }
        }
    }

    /**
     * Same decisions as propertySet, except that "httpProxyForPushUpdate" only reloads the file
     * and no PushMessageThread tasks are submitted; the running flag is still set.
     */
    @Override
    public void propertyDeleted(String property, Map<String, Object> params) {
        if("httpProxyForPushUpdate".equals(property)){
            loadHttpProxyProperties();
        }
        if("pushNetStatus".equals(property)) {

            loadHttpProxyProperties();
            if (PushMessageInitUtil.isPushMessageThreadRunning) {
                Log.info("pushMessageThread is Runing.");
            } else {

                boolean signPush = JiveGlobals.getBooleanProperty("signPush", false);
                if (signPush) {
                    Log.info("pushMessage is signPush.");
                    PushMessageInitUtil pmiu = PushMessageInitUtil.getInstance();
                    PushMessageInitUtil.isPushMessageThreadRunning = true;
                    pmiu.initPush();
                } else {
                    PushMessageInitUtil pmiu = PushMessageInitUtil.getInstance();
                    boolean pushMessageClientInitSuccess = pmiu.initPush();
                    if (pushMessageClientInitSuccess) {
                        PushMessageInitUtil.isPushMessageThreadRunning = true;
                        Log.info("pushSet is open and pushThread is not running.not start push thread.");
                    } else {
                        Log.error("push message client init failed.no push.");
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as propertyDeleted, for XML property changes.
     */
    @Override
    public void xmlPropertySet(String property, Map<String, Object> params) {
        if("httpProxyForPushUpdate".equals(property)){
            loadHttpProxyProperties();
        }
        if("pushNetStatus".equals(property)) {

            loadHttpProxyProperties();
            if (PushMessageInitUtil.isPushMessageThreadRunning) {
                Log.info("pushMessageThread is Runing.");
            } else {

                boolean signPush = JiveGlobals.getBooleanProperty("signPush", false);
                if (signPush) {
                    Log.info("pushMessage is signPush.");
                    PushMessageInitUtil pmiu = PushMessageInitUtil.getInstance();
                    PushMessageInitUtil.isPushMessageThreadRunning = true;
                    pmiu.initPush();
                } else {
                    PushMessageInitUtil pmiu = PushMessageInitUtil.getInstance();
                    boolean pushMessageClientInitSuccess = pmiu.initPush();
                    if (pushMessageClientInitSuccess) {
                        PushMessageInitUtil.isPushMessageThreadRunning = true;
                        Log.info("pushSet is open and pushThread is not running.not start push thread.");
                    } else {
                        Log.error("push message client init failed.no push.");
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as propertyDeleted, for deleted XML properties.
     */
    @Override
    public void xmlPropertyDeleted(String property, Map<String, Object> params) {
        if("httpProxyForPushUpdate".equals(property)){
            loadHttpProxyProperties();
        }
        if("pushNetStatus".equals(property)) {

            loadHttpProxyProperties();
            if (PushMessageInitUtil.isPushMessageThreadRunning) {
                Log.info("pushMessageThread is Runing.");
            } else {

                boolean signPush = JiveGlobals.getBooleanProperty("signPush", false);
                if (signPush) {
                    Log.info("pushMessage is signPush.");
                    PushMessageInitUtil pmiu = PushMessageInitUtil.getInstance();
                    PushMessageInitUtil.isPushMessageThreadRunning = true;
                    pmiu.initPush();
                } else {
                    PushMessageInitUtil pmiu = PushMessageInitUtil.getInstance();
                    boolean pushMessageClientInitSuccess = pmiu.initPush();
                    if (pushMessageClientInitSuccess) {
                        PushMessageInitUtil.isPushMessageThreadRunning = true;
                        Log.info("pushSet is open and pushThread is not running.not start push thread.");
                    } else {
                        Log.error("push message client init failed.no push.");
                    }
                }
            }
        }
    }
}
