/*
 * Sends push notifications to a configured HTTP gateway. readTaiBaoProp loads the gateway settings
 * from a properties file in the server home's conf directory into static fields, and
 * checkTaibaoPushEnable reloads them and reports whether the URL and all three codes are set.
 * pushMessageUtil builds a JSON body with getParam from those static fields. It then posts the
 * body with httpPost or httpsPost, chosen by the URL scheme, once or twice depending on the
 * mesPuthSett property. pushMessageUtil never reloads the file, so it sends with whatever an
 * earlier readTaiBaoProp call left; if none ran, pushUrl is null and nothing is sent, only logged.
 */
package org.jivesoftware.openfire.plugin.push;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaibaoPushUtil{

	/**
	 * Stays null until readTaiBaoProp runs; a key missing from the file also sets it to null,
	 * because Properties.getProperty returns null for absent keys.
	 */
	private static String appCode = null;
	private static String accountCode = null;
	private static String sysCode = null;
    /**
     * Read once when the class loads, from the server property with a default; readTaiBaoProp does
     * not refresh it.
     */
    private static String title = JiveGlobals.getProperty("taibaopushtitle", "示例推送");
    /**
     * Not loaded from the properties file, so every request body carries 0.
     */
    private static  int encryptFlag = 0;
    /**
     * These three keep their initial values until the file supplies numbers.
     */
    private static int msgExpires = 1;
    private static int receiptFlag =1;
    private static int msgType =1;  
    private static String pushUrl = null;
    private static String sysEnv = null;
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * 推送配置文件
     */
    private static final String TAIBAO_PUSH_PROP_FILE = JiveGlobals.getHomeDirectory() + File.separator + "conf"
			+ File.separator + "taibaoPush.properties";
	private static final Logger Log = LoggerFactory.getLogger(TaibaoPushUtil.class);


    /**
     * 判断推送服务是否可长用
     */
	public static boolean checkTaibaoPushEnable() {
		 // 读取改变的配置文件内容
		 readTaiBaoProp(); 
		 // Only null counts as missing; an empty value such as "appCode=" in the file still passes
		 // this check.
		 if(pushUrl == null || appCode == null || accountCode == null ||sysCode == null) {
			 return false;
		 }
		 return true;
	}
	
	
    /**
     * Loads and logs the configuration once; useful to check the file outside the running push
     * flow.
     */
    public static void main(String[] args) {
    	 readTaiBaoProp();
    }
    
    
    /**
     * 读取配置文件的函数
     */
	private static void readTaiBaoProp() {
		// Every failure here is logged and swallowed, so callers cannot tell a failed load from a
		// successful one.
		try {
			File file = new File(TAIBAO_PUSH_PROP_FILE);
			// 配置文件不存在直接返回
			if (!file.exists()) {
				// Returning leaves the fields with whatever an earlier load set, not reset to
				// null.
				return;
			}
			// FileReader decodes the file with the platform default charset, which matters for
			// non-ASCII values.
			FileReader fileReader = new FileReader(TAIBAO_PUSH_PROP_FILE);
			Properties prop = new Properties();
			Log.info("--代码已覆盖更新--");
			try {
				prop.load(fileReader);
			} finally {
				// Closing in finally releases the file handle even when load throws.
				fileReader.close();
			}
			// Fields are assigned in order. If msgExpires is missing, parseInt(null) throws, so
			// the four strings above are already updated while the three numbers and sysEnv keep
			// their old values.
			pushUrl = prop.getProperty("pushUrl");
			appCode = prop.getProperty("appCode");
			accountCode = prop.getProperty("accountCode");
			sysCode = prop.getProperty("sysCode");
			msgExpires = Integer.parseInt(prop.getProperty("msgExpires"));
			receiptFlag = Integer.parseInt(prop.getProperty("receiptFlag"));
			msgType = Integer.parseInt(prop.getProperty("msgType"));
			sysEnv = prop.getProperty("sysEnv");
			Log.info("readTaiBaoProp ,pushUrl:{},appCode:{},accountCode:{},sysCode:{},title:{},msgExpires:{},msgType:{},receiptFlag:{}",pushUrl,appCode,accountCode,sysCode,title,msgExpires,msgType,receiptFlag);
		} catch ( Exception e) {	
			Log.error("TaibaoPushUtil,readTaiBaoProp,error:{},e:{}", e.getMessage(), e);
		}	
	}
	
	/**
	 * 推送消息
	 * mesPuthSett: 1 不带sysEnv推送, 2 带sysEnv推送, 3 两种各推送一次
	 */
	public static void pushMessageUtil(String msgcontent,String userid,String targetId,String targetType,String push_link,String type) {		
		 // Read on every call, with "1" as the default; any value other than 1, 2 or 3 sends
		 // nothing and logs nothing.
		 String mesPuthSett=JiveGlobals.getProperty("mesPuthSett", "1");
		     if("1".equals(mesPuthSett)) {
				 // A null sysEnv makes getParam omit that key from the body.
				 String param = getParam(msgcontent, userid, targetId, targetType, push_link,type,null);	
				 String pushResult=null;
				 if(pushUrl != null && pushUrl.startsWith("http://")) {
					 try {
						// Both timeouts are 5000 ms. Failures are logged, and pushResult then
						// stays null in the log line below.
						pushResult= httpPost(pushUrl,param,5000,5000,"application/json");
					} catch (IOException e) {						
						Log.error("TaibaoPushUtil,pushMessageUtil ,error:{},e:{}", e.getMessage(), e);
					}
				 }else if(pushUrl != null && pushUrl.startsWith("https://")) {
					 try {
						pushResult= httpsPost(pushUrl,param,5000,5000,"application/json");
					} catch (IOException e) {						
						Log.error("TaibaoPushUtil,pushMessageUtil ,error:{},e:{}", e.getMessage(), e);
					} 
				 }
				 Log.info("TaibaoPushUtil.pushMessageUtil ,pushResult :{} ,param :{},mesPuthSett:{} ",pushResult,param,mesPuthSett);
		 }else if("2".equals(mesPuthSett)) {
			 // The loaded sysEnv is included only when it is non-empty; otherwise this body
			 // matches the mode 1 body.
			 String param = getParam(msgcontent, userid, targetId, targetType, push_link,type,sysEnv);	
			 String pushResult=null;
			 if(pushUrl != null && pushUrl.startsWith("http://")) {
				 try {
					pushResult= httpPost(pushUrl,param,5000,5000,"application/json");
				} catch (IOException e) {						
					Log.error("TaibaoPushUtil,pushMessageUtil ,error:{},e:{}", e.getMessage(), e);
				}
			 }else if(pushUrl != null && pushUrl.startsWith("https://")) {
				 try {
					pushResult= httpsPost(pushUrl,param,5000,5000,"application/json");
				} catch (IOException e) {						
					Log.error("TaibaoPushUtil,pushMessageUtil ,error:{},e:{}", e.getMessage(), e);
				} 
			 }
			 Log.info("TaibaoPushUtil.pushMessageUtil ,pushResult :{} ,param :{},mesPuthSett:{} ",pushResult,param,mesPuthSett);
		 }else if("3".equals(mesPuthSett)) {
			 // Mode 3 sends two separate requests, first without and then with sysEnv.
			 String param = getParam(msgcontent, userid, targetId, targetType, push_link,type,null);	
			 String pushResult=null;
			 if(pushUrl != null && pushUrl.startsWith("http://")) {
				 try {
					pushResult= httpPost(pushUrl,param,5000,5000,"application/json");
				} catch (IOException e) {						
					Log.error("TaibaoPushUtil,pushMessageUtil ,error:{},e:{}", e.getMessage(), e);
				}
			 }else if(pushUrl != null && pushUrl.startsWith("https://")) {
				 try {
					pushResult= httpsPost(pushUrl,param,5000,5000,"application/json");
				} catch (IOException e) {						
					Log.error("TaibaoPushUtil,pushMessageUtil ,error:{},e:{}", e.getMessage(), e);
				} 
			 }
			 Log.info("TaibaoPushUtil.pushMessageUtil ,pushResult :{} ,param :{},mesPuthSett:{} ",pushResult,param,mesPuthSett);
			 
			 // The second request goes out even if the first failed, because the IOException above
			 // was caught.
			 String param2 = getParam(msgcontent, userid, targetId, targetType, push_link,type,sysEnv);	
			 String pushResult2=null;
			 if(pushUrl != null && pushUrl.startsWith("http://")) {
				 try {
					pushResult2= httpPost(pushUrl,param2,5000,5000,"application/json");
				} catch (IOException e) {						
					Log.error("TaibaoPushUtil,pushMessageUtil ,error:{},e:{}", e.getMessage(), e);
				}
			 }else if(pushUrl != null && pushUrl.startsWith("https://")) {
				 try {
					pushResult2= httpsPost(pushUrl,param2,5000,5000,"application/json");
				} catch (IOException e) {						
					Log.error("TaibaoPushUtil,pushMessageUtil ,error:{},e:{}", e.getMessage(), e);
				} 
			 }
			 Log.info("TaibaoPushUtil.pushMessageUtil ,pushResult2 :{} ,param2 :{},mesPuthSett:{} ",pushResult2,param2,mesPuthSett);
		 }
	}
	
	
	 /**
	  * Opens the connection, writes the body, then reads the status and body; it returns the
	  * response text or "", and the finally block always closes the streams and disconnects.
	  */
	 public static String httpPost(String httpUrl,String data,int connectTimeout,int readTimeout,String Content_Type) throws IOException{
		     OutputStream outPut = null;
	         HttpURLConnection urlConnection = null;
	         InputStream in = null;
	         try{
	             URL url = new URL(httpUrl);
	             urlConnection = (HttpURLConnection)url.openConnection();
	             urlConnection.setDoOutput(true);
	             urlConnection.setDoInput(true);
	             urlConnection.setRequestMethod("POST"); 
	             // Without a content type, no Content-Type header is set and the connection's
	             // default applies.
	             if(Content_Type!=null && !Content_Type.isEmpty()){            	 
	            	 urlConnection.setRequestProperty("Content-Type",Content_Type);
	             } 
	             urlConnection.setConnectTimeout(connectTimeout);
	             urlConnection.setReadTimeout(readTimeout);
	             // The timeouts are set before connect so that they apply to this connection.
	             urlConnection.connect();
	             // 发送请求参数
	             outPut = urlConnection.getOutputStream();
	             // The body is always encoded as UTF-8, whatever charset the caller's content type
	             // names.
	             outPut.write(data.getBytes("UTF-8"));
	             outPut.flush();
	             // 读取返回内容
	             if(urlConnection.getResponseCode() < 400) {
	                 in = urlConnection.getInputStream();
	             }
	             else {
	                 in = urlConnection.getErrorStream();
	             }
	             // getErrorStream can return null, for example on a 404 with no body, and then the
	             // method returns "".
	             if(in == null) {
	                 return "";
	             }
	             // The charset comes from the response's Content-Encoding header, which may be
	             // null.
	             List<String> lines =IOUtils.readLines(in, urlConnection.getContentEncoding());
	             StringBuffer strBuf = new StringBuffer();
	             // Lines are joined without separators, so a body of "a\nb" comes back as "ab".
	             for (String line : lines) {
	              strBuf.append(line);
	             }
	             return strBuf.toString();
	         }finally{
	             //关闭流
	             IOUtils.closeQuietly(outPut);
	             // closeQuietly ignores close errors, so cleanup cannot replace an exception
	             // thrown in the try block.
	             IOUtils.closeQuietly(in);
	             if(urlConnection != null){
	                 //断开连接
	                 urlConnection.disconnect();
	             }
	         }
	 }
	 
	 
	 /**
	  * Same flow as httpPost. The cast requires an https URL, because an http URL yields a plain
	  * HttpURLConnection and a ClassCastException, which pushMessageUtil does not catch.
	  */
	 public static String httpsPost(String httpUrl,String data,int connectTimeout,int readTimeout,String Content_Type) throws IOException{
		     OutputStream outPut = null;
	         HttpsURLConnection urlConnection = null;
	         InputStream in = null;
	         try{
	             URL url = new URL(httpUrl);
	             urlConnection = (HttpsURLConnection)url.openConnection();
	             urlConnection.setDoOutput(true);
	             urlConnection.setDoInput(true);
	             urlConnection.setRequestMethod("POST"); 
	             if(Content_Type!=null && !Content_Type.isEmpty()){            	 
	            	 urlConnection.setRequestProperty("Content-Type",Content_Type);
	             } 
	             urlConnection.setConnectTimeout(connectTimeout);
	             urlConnection.setReadTimeout(readTimeout);
	             urlConnection.connect();
	             // 发送请求参数
	             outPut = urlConnection.getOutputStream();
	             outPut.write(data.getBytes("UTF-8"));
	             outPut.flush();
	             // 读取返回内容
	             if(urlConnection.getResponseCode() < 400) {
	                 in = urlConnection.getInputStream();
	             }
	             else {
	                 in = urlConnection.getErrorStream();
	             }
	             if(in == null) {
	                 return "";
	             }
	             List<String> lines =IOUtils.readLines(in, urlConnection.getContentEncoding());
	             StringBuffer strBuf = new StringBuffer();
	             for (String line : lines) {
	              strBuf.append(line);
	             }
	             return strBuf.toString();
	         }finally{
	             //关闭流
	             IOUtils.closeQuietly(outPut);
	             IOUtils.closeQuietly(in);
	             if(urlConnection != null){
	                 //断开连接
	                 urlConnection.disconnect();
	             }
	         }
	 }
	 

	/**
	 * Builds the request body as one JSON object: the credentials and message settings from the
	 * static fields, the message text, a platform code, a one-user list, and extras.
	 */
	private static String getParam(String msgcontent,String userid,String targetId,String targetType,String push_link,String type,String sysEnv){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appCode", appCode);
		map.put("accountCode", accountCode);
		map.put("sysCode", sysCode);
		map.put("encryptFlag", encryptFlag);
		map.put("msgType", msgType);
		map.put("title", title);
		map.put("msgContent", msgcontent);
		map.put("receiptFlag", receiptFlag);	
		// The parameter shadows the static sysEnv, so only the caller's value decides whether the
		// key is sent.
		if(sysEnv!=null && !sysEnv.isEmpty()) {
			map.put("sysEnv", sysEnv);
		}
		// The platform is 3 for every type except "501", which gets 4.
		int platform = 3;
		if("501".equals(type)) {
			platform = 4;
		}
		map.put("platform", platform);		
		List<String> userArray = new ArrayList<String>();
		// The list always holds exactly one entry, even when userid is null.
		userArray.add(userid);
		map.put("userArray", userArray);		
		Map<String, String> extra=new HashMap<String, String>();
		// Both target fields must be non-empty to be added. The earlier null checks keep the
		// non-short-circuit & from calling isEmpty on null.
		if(targetId!=null && targetType!=null && !targetId.isEmpty() & !targetType.isEmpty()) {
			extra.put("targetId", targetId);
			extra.put("targetType", targetType);
		}
		if(push_link!=null && !push_link.isEmpty()) {
			extra.put("push_link", push_link);	
		}
		// extras is serialized separately and stored as a string, so the outer JSON holds an
		// escaped string such as "{\"push_link\":\"x\"}", and "{}" when there are no extras.
		map.put("extras",JSON.toJSONString(extra));
		map.put("msgExpires", msgExpires);
		String paramJsonStr = JSON.toJSONString(map);
		return paramJsonStr;
	}
}
