/*
 * Reads the MQTT broker settings from conf/MQTTBroker.properties under the Openfire home directory
 * into an MQTTConfBean. The single static method resolves the path, loads the file with
 * java.util.Properties, copies each key into the bean and returns it. It returns null when the
 * file is absent, cannot be read, or the app name cannot be re-decoded.
 */
package org.jivesoftware.openfire.plugin.anyoffice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnyOfficeConf {
    /**
     * The path is relative to JiveGlobals.getHomeDirectory(); for a home of /opt/openfire on Unix,
     * the full path becomes /opt/openfire/conf/MQTTBroker.properties.
     */
    private static String MQTT_CONFIG_FILENAME = "conf" + File.separator + "MQTTBroker.properties";
    private static final Logger Log = LoggerFactory.getLogger(AnyOfficeConf.class);

    public static MQTTConfBean loadMQTTBrokerConfig() {
        MQTTConfBean mattServer = new MQTTConfBean();
        Properties properties = new Properties();
        String home = JiveGlobals.getHomeDirectory();
        InputStream is = null;
        String configPath = null;

        try {

            configPath = home + File.separator + MQTT_CONFIG_FILENAME;
            Log.info("load mqtt conf file path : {}", configPath);

            File configFile = new File(configPath);

            if (!configFile.exists()) {
                Log.error("mqtt conf file is not exist.file path is : {} ", configPath);
                return null;
            }

            is = new FileInputStream(configFile);
            properties.load(is);

            // Any value other than a case-insensitive "true", including a missing key, gives
            // false.
            boolean isSSL = Boolean.valueOf(properties.getProperty("isSSL", "false"));
            mattServer.setSSL(isSSL);

            String KEYSTORE_PATH = properties.getProperty("KEYSTORE_PATH");
            mattServer.setKEYSTORE_PATH(KEYSTORE_PATH);

            String KEYSTORE_PW = properties.getProperty("KEYSTORE_PW");
            mattServer.setKETSTORE_PW(KEYSTORE_PW);

            String ipAddr = properties.getProperty("ipAddr");
            mattServer.setIpAddr(ipAddr);

            // portNum and target have no default. A missing or non-numeric value throws
            // NumberFormatException, which the IOException handler below does not catch, so it
            // reaches the caller.
            int portNum = Integer.valueOf(properties.getProperty("portNum"));
            mattServer.setPortNum(portNum);

            String userName = properties.getProperty("userName");
            mattServer.setUserName(userName);

            String passWord = properties.getProperty("passWord");
            mattServer.setPassWord(passWord);

            String clientID = properties.getProperty("clientID");
            mattServer.setClientID(clientID);

            String topic = properties.getProperty("topic");
            mattServer.setTopic(topic);

            String appname = properties.getProperty("appname");
            try {
                // Properties.load(InputStream) reads the file as ISO-8859-1, so a UTF-8 app name
                // arrives as one char per byte. Turning it back into those bytes and decoding them
                // as UTF-8 restores the text as written in the file.
                appname = new String(appname.getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.error("appName is error : appName :{} ,error:{}", appname, e.getMessage());
                return null;
            }
            mattServer.setAppname(appname);

            String parameter = properties.getProperty("parameter");
            mattServer.setParameter(parameter);
            int target = Integer.valueOf(properties.getProperty("target"));
            mattServer.setTarget(target);
            Log.info("loadMQTTBrokerConfig,mattserver:{}", mattServer.toString());

        } catch (IOException e) {
            Log.error("load mqtt server config file error:" + e.getMessage());
            return null;
        } finally {
            // This runs on every exit path, including the early returns, so the stream is closed
            // whenever it was opened.
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    Log.error("loadRedisConfig,error={}", e.getMessage());
                }
        }

        return mattServer;
    }
}
