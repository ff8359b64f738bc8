package org.jivesoftware.openfire.plugin.anyoffice;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding the broker settings read once at construction; each send opens and closes its
 * own client.
 */
public class MQTTBrokerManager {
	
    public static final String MESSAGE_TEMPLATE = "appname=%s&message=%s&parameter=%s&target=%d&userlist=%s&validTime=%s";
    public static final String MESSAGE_TEMPLATE2 = "appname=%s&parameter=%s&target=%d&unreadlist=%s&validTime=%s";

    private static final Logger Log = LoggerFactory.getLogger(MQTTBrokerManager.class);


    private static MQTTBrokerManager instance = null;

    private static final int QOS = 0;

    private MQTTClient client;

    private boolean isSSL = false;
    private String KEYSTORE_PATH = "";
    private String KEYSTORE_PW = "";
    private String ipAddr = "";
    private int portNum;
    private String userName = "";
    private String passWord = "";
    private String clientID = "";
    private String topic = "";
    private String appname = "";
    private String parameter = "";
    private int target;
    private String validTime = "";

    public static synchronized MQTTBrokerManager getInstance() {
        if (instance == null) {
            instance = new MQTTBrokerManager();
        }
        return instance;
    }

    private MQTTBrokerManager() {
        // A null config (missing file) makes the next line throw NullPointerException, so
        // getInstance fails.
        MQTTConfBean mqttServer = AnyOfficeConf.loadMQTTBrokerConfig();
        isSSL = mqttServer.isSSL();
        KEYSTORE_PATH = mqttServer.getKEYSTORE_PATH();
        KEYSTORE_PW = mqttServer.getKETSTORE_PW();
        ipAddr = mqttServer.getIpAddr();
        portNum = mqttServer.getPortNum();
        userName = mqttServer.getUserName();
        passWord = mqttServer.getPassWord();
        clientID = mqttServer.getClientID();
        topic = mqttServer.getTopic();
        appname = mqttServer.getAppname() ;
        parameter = mqttServer.getParameter() ;
        target = mqttServer.getTarget() ;
    }

    /**
     * 向指定用户发送消息
     */
    public void startSend(String message, String userlist,int requestid){
        // requestid is ignored; only the message and userlist are sent.
        send(message, userlist, "");
    }
    
    public void startSend(String unreadlist){
        
        //超过256K时切分发送
        int length = unreadlist.length();
        // 262144 = 256 * 1024 characters; longer unread lists are split on "|" into several
        // publishes.
        int maxlength = 262144;
        if(length > maxlength){
            ArrayList<String> list = trimMutilString(unreadlist, maxlength);
            for(int i = 0; i < list.size(); i++){
                String _unreadlist = list.get(i);
                send("", "", _unreadlist);
            }
        }else{
            send("", "", unreadlist);
        }
        
    }

    /**
     * 发送消息
     */
    public void send(String message, String userlist,String unreadlist){
        if(null == clientID || 0 == clientID.length()) {
            // An empty clientID is only logged, and because this is an if/else chain nothing is
            // sent.
            Log.error("");
        }else if(23 < clientID.length()){
            Log.error("clientID too long.clientID:{}", clientID);
            return;
        }else if("".equals(topic)) {
            Log.error("topic is null.message:{}", message.toString());
            return;
        }else {
            // 生成client对象
            MQTTServer server = getMQTTServerFromPage();
            // A fresh client per send, so a changed server URI is not carried between calls.
            client = new MQTTClient(clientID, server);
            try {
                // 创建连接
                client.creatConnetion();
                client.setConnStatus(true);
                // 服务端连接成功后开始发送消息
                if (client.isConnected()) {
                    String sendmessage = buildMessageBody(appname ,
                            message,
                            parameter + "|module;1|scope;1|detail;" + 0,
                            userlist,
                            unreadlist,
                            target, validTime);
                    // buildMessageBody returns "" on missing input, and that empty payload is
                    // still published.
                    client.publish(topic, sendmessage.getBytes("UTF-8"), QOS, false);
                    if (Log.isDebugEnabled()) {
                        Log.debug("send success:message:{},sendMessage:{}", message.toString(), sendmessage);
                    }
                }
            } catch (Exception e) {
                Log.error("send error:message:{},userid:{},error:{}", message.toString(), userlist, e.getMessage());
            } finally {
                try {
                    client.disconnect();
                } catch (MqttException e) {
                    Log.error("close mqtt client error.{}", e.getMessage());
                }

            }
        }
    }

    /*
     * 根据配置生成MQTT的服务信息
     * */
    private MQTTServer getMQTTServerFromPage() {
        MQTTServer server = new MQTTServer();
        server.setServerIp(ipAddr);
        server.setServerPort(portNum);
        server.setUserName(userName);
        server.setPassword(passWord);
        server.setKeyStorePath(KEYSTORE_PATH);
        server.setKeyStorePwd(KEYSTORE_PW);
        server.setSSL(isSSL);

        return server;
    }

    /**
     * With message text the userlist form is used; with empty text the unreadlist form is used and
     * target is forced to 3. In that form unreadlist is not URL-encoded.
     */
    private String buildMessageBody(String appName , String messageContent , String parameters , String userlist ,String unreadlist,int userTarget , String validTime) {
        if (isInputEmpty(appName) || isInputEmpty(parameters)) {  // appname 和 parameter 必须传入
            return "";
        }
        else  if (isInputEmpty(userlist) && isInputEmpty(unreadlist)) {  // userlist 和 unreadlist 至少需要传入一个
            return "";
        } else {
            String message = "";
            try {
                if (! messageContent.equals("")){

                    // Encoded so characters like "#" or "&" cannot break the key=value&... layout.
                    userlist = java.net.URLEncoder.encode(userlist, "UTF-8");  //对userlist中的特殊字符（如#）进行编码
                    message = String.format(MESSAGE_TEMPLATE, java.net.URLEncoder.encode(appName, "UTF-8") , java.net.URLEncoder.encode(messageContent, "UTF-8") , java.net.URLEncoder.encode(parameters, "UTF-8") , userTarget , userlist , java.net.URLEncoder.encode(validTime, "UTF-8"));
                } else {
                    userTarget = 3;
                    message = String.format(MESSAGE_TEMPLATE2, java.net.URLEncoder.encode(appName, "UTF-8") , java.net.URLEncoder.encode(parameters, "UTF-8") , userTarget , unreadlist , java.net.URLEncoder.encode(validTime, "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return message;
        }
    }

    private boolean isInputEmpty(String inputValue) {
        if (null == inputValue || 0 == inputValue.trim().length()) {
            return true;
        }

        return false;
    }

    /*
     * desc : 按"|"分割字符串，每段长度不超过len
     */
    public ArrayList<String> trimMutilString(String str, int len) {
        ArrayList<String> splitList = new ArrayList<String>();
        //长度不超过len直接返回
        if(str==null || str.length()<=len){
            splitList.add(str);
            return splitList;
        }
        if(len == 0){
            return splitList;
        }
        //当前分段结果
        String temp="";

        //缓存拼接开始到当前游标的字符串。
        StringBuffer sb0=new StringBuffer();
        //缓存从开始到当前游标生成总字符串。
        StringBuffer sb=new StringBuffer();
        String[] arr = str.split("\\|");
        for(int i=0;i<arr.length;i++){
            sb.append(arr[i]);
            // sb carries the running text of the current piece; sb0 holds only the complete items
            // that fit, used when the next item overflows.
            if(sb.length()<=len){
                if(i!=arr.length-1){
                    sb.append("|");
                    sb0.append(arr[i]).append("|");
                }else{//添加最后一个
                    splitList.add(sb.toString());
                }

            }else{
                if(sb0.length()>1){//去掉最后一个|再裁剪字符串
                    temp=sb0.substring(0, sb0.length() -1);
                }else{
                    temp=sb0.toString();
                }
                splitList.add(temp);
                //当前元素作为新分段的开始
                if(i!=arr.length-1){
                    sb0=new StringBuffer(arr[i]).append("|");
                    sb=new StringBuffer(arr[i]).append("|");
                }else{
                    splitList.add(arr[i]);
                }
            }
        }

        return splitList;
    }

}
