/*
 * Holds process-wide push configuration in static fields and picks a push setup at init. initPush
 * checks GePush, Bingo JPush, Taibao and the isUserAnyOffice property. Every path fills the
 * pushTypes table of message object names, and the non-AnyOffice path also needs the WeApp push
 * utility to return an access token. checkPushUrl separately tests whether a URL answers at all,
 * optionally through the configured HTTP proxy.
 */
package org.jivesoftware.openfire.plugin.util;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.jivesoftware.openfire.plugin.bean.HttpProxyForPush;
import org.jivesoftware.openfire.plugin.push.PushMessageForBingoJpush;
import org.jivesoftware.openfire.plugin.push.PushMessageForGePush;
import org.jivesoftware.openfire.plugin.push.TaibaoPushUtil;
import org.jivesoftware.openfire.plugin.push.weapppush.WeAppPushUtil;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Init push message plugin
 */
public class PushMessageInitUtil {
	private static final Logger Log = LoggerFactory.getLogger(PushMessageInitUtil.class);
	/**
	 * Maps each message object name to itself. It is filled by either init path, and only while it
	 * is empty.
	 */
	public static Map<String,String> pushTypes =new HashMap<String,String>();
	public static Map<String,String> para=new HashMap<String, String>();
	/**
	 * Set from the isUserAnyOffice property only when none of the three vendor checks is enabled.
	 * Otherwise it keeps its previous value.
	 */
	public static boolean isUserAnyOffice=false;

	private static PushMessageInitUtil instance = null;

	//It can be used to support the stopping of push thread
	public static boolean isPushMessageThreadRunning = false;

    private PushMessageInitUtil() {
    }

	/**
	 * Lazily creates the single instance. The method is synchronized, so concurrent first calls
	 * get the same object.
	 */
	public static synchronized PushMessageInitUtil getInstance() {
		if (instance == null) {
			instance = new PushMessageInitUtil();
		}
		return instance;
	}

	/**
	 * get push use info depend on your environment configuration
	 */
	public boolean initPush() {
		PushMessageForGePush pushMessageForGePush = PushMessageForGePush.getInstance();
		boolean useGPush = pushMessageForGePush.isUseIGtPush();
		PushMessageForBingoJpush pushMessageForBingoJpush = PushMessageForBingoJpush.getInstance();
		boolean useBingoJpush = pushMessageForBingoJpush.isUseBingoJpush();
		// Any of the three vendor checks leads to the AnyOffice setup, which cannot fail, so
		// initPush returns true.
		if (useGPush||useBingoJpush) {
			initPushForAnyOffice();
		}else if(TaibaoPushUtil.checkTaibaoPushEnable()){
			initPushForAnyOffice();
		}else{
			isUserAnyOffice= JiveGlobals.getBooleanProperty("isUserAnyOffice",false);
			if(isUserAnyOffice){
				initPushForAnyOffice();
			}else{
				// Only this path can return false: a missing access token raises an exception,
				// which is logged.
				try {
					initPushClient();
				}catch (Exception e){
					Log.error("PushMessageInitUtil,push init error.no push.e:{}",e.getMessage());
					return false;
				}
			}
		}
		return true;
	}

	private void initPushForAnyOffice(){
		// The table is filled only while empty, so later calls keep the first contents even if
		// isPushFiles changes.
		if (pushTypes.size() == 0) {
			pushTypes.put("FW:PersonCardMsg", "FW:PersonCardMsg");
			pushTypes.put("RC:PublicNoticeMsg", "RC:PublicNoticeMsg");
			pushTypes.put("FW:CustomShareMsg", "FW:CustomShareMsg");
			pushTypes.put("FW:UniteMsg", "FW:UniteMsg");
			pushTypes.put("RC:ExpMsg", "RC:ExpMsg");
			// isPushFiles defaults to true. When it is false, attachment messages are left out of
			// the table.
			boolean isPushFiles=JiveGlobals.getBooleanProperty("isPushFiles",true);
			if(isPushFiles){
				pushTypes.put("FW:attachmentMsg", "FW:attachmentMsg"); // The file is pushed
			}else{
				Log.info("not push files to e-mobile.");
			}
			pushTypes.put("FW:richTextMsg", "FW:richTextMsg");
			pushTypes.put("FW:CustomMsg", "FW:CustomMsg");
			pushTypes.put("RC:ImgMsg", "RC:ImgMsg");
			pushTypes.put("RC:LBSMsg", "RC:LBSMsg");
			pushTypes.put("RC:ImgTextMsg", "RC:ImgTextMsg");
			pushTypes.put("RC:TxtMsg", "RC:TxtMsg");
			pushTypes.put("RC:VcMsg", "RC:VcMsg");
			pushTypes.put("FW:CMDMsg", "FW:CMDMsg");
		}
	}


	private void initPushClient()throws Exception {
		if (pushTypes.size() == 0) {
			pushTypes.put("FW:PersonCardMsg", "FW:PersonCardMsg");
			pushTypes.put("RC:PublicNoticeMsg", "RC:PublicNoticeMsg");
			pushTypes.put("FW:CustomShareMsg", "FW:CustomShareMsg");
			pushTypes.put("FW:UniteMsg", "FW:UniteMsg");
			pushTypes.put("RC:ExpMsg", "RC:ExpMsg");
			boolean isPushFiles=JiveGlobals.getBooleanProperty("isPushFiles",true);
			if(isPushFiles){
				pushTypes.put("FW:attachmentMsg", "FW:attachmentMsg"); // The file is pushed
			}else{
				Log.info("not push files to e-mobile.");
			}
			pushTypes.put("FW:richTextMsg", "FW:richTextMsg");
			pushTypes.put("FW:CustomMsg", "FW:CustomMsg");
			pushTypes.put("RC:ImgMsg", "RC:ImgMsg");
			pushTypes.put("RC:LBSMsg", "RC:LBSMsg");
			pushTypes.put("RC:ImgTextMsg", "RC:ImgTextMsg");
			pushTypes.put("RC:TxtMsg", "RC:TxtMsg");
			pushTypes.put("RC:VcMsg", "RC:VcMsg");
			pushTypes.put("FW:CMDMsg", "FW:CMDMsg");
		}
		// Requests an access token from the WeApp push utility. A null token is turned into an
		// exception that makes initPush return false.
		WeAppPushUtil weAppPushUtil = WeAppPushUtil.getInstance();
		String accessToken = weAppPushUtil.getAccess_Token();
		if(accessToken==null){
			throw new Exception("获取pushserver ，access_token error");
		}
	}

	/**
	 * Returns true once any HTTP response code is received, whatever its value. A malformed URL, a
	 * connection error or a timeout gives false.
	 */
	public static boolean checkPushUrl(String checkUrl) {
		URL urlObj = null;
		boolean result=false;
		try {
			urlObj = new URL(checkUrl);
			HttpURLConnection urlConnection = null;
			HttpProxyForPush httpProxyForPush = HttpProxyForPush.getInstance();
			boolean isUserProxy = httpProxyForPush.isUserProxy();
			if(isUserProxy){
				InetSocketAddress addr = new InetSocketAddress(httpProxyForPush.getProxyHost(), httpProxyForPush.getProxyPort());
				Proxy proxy = new Proxy(java.net.Proxy.Type.HTTP, addr);
				urlConnection = (HttpURLConnection) urlObj.openConnection(proxy);
				boolean isNeedAuth=httpProxyForPush.isPropxyNeedAuth();
				// Proxy credentials go as Basic auth: the base64 of username:password in the
				// Proxy-Authorization header.
				if(isNeedAuth){
					String encoded = new String(Base64.encodeBase64((httpProxyForPush.getProxyUsername()+":"+httpProxyForPush.getProxyPassword()).getBytes()));
					urlConnection.setRequestProperty("Proxy-Authorization",  "Basic " + encoded);
				}
			}else {
				urlConnection = (HttpURLConnection) urlObj.openConnection();
			}
			urlConnection.setUseCaches(false);
			// Five-second connect and read limits stop the check from blocking for long.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			// This call sends the request. The returned code is not inspected.
			urlConnection.getResponseCode();
			result=true;
		} catch (Exception e) {
			Log.error("checkPushUrl testUrl :{} ,error:{}",checkUrl,e.getMessage());
			result=false;
		}
		return result;
	}

}
