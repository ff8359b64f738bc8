/*
 * Loads the push settings into static fields: whether unified push is on, and the message text to
 * use. Until pushSettingUtilDataInit runs, the fields keep false and "". An empty text property
 * falls back to the localized push.message.content string.
 */
package org.jivesoftware.openfire.plugin.util;

import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LocaleUtils;

/*
 * 推送设置
 */
public class PushSettingUtil {
	
	/**
	 * 是否开启推送消息内容统一化
	 */
    public static boolean isUserUnifiedPush = false;
    /**
     * 推送消息中的message内容
     */
    public static String isUserUnifiedPushValue = "";
    
    
	/**
	 * 数据初始化
	 */
	public static void pushSettingUtilDataInit(){
		isUserUnifiedPush = JiveGlobals.getBooleanProperty("isUserUnifiedPush",false);
    	isUserUnifiedPushValue = JiveGlobals.getProperty("isUserUnifiedPushValue");
    	if(isUserUnifiedPushValue==null || isUserUnifiedPushValue.isEmpty()){
    		isUserUnifiedPushValue = LocaleUtils.getLocalizedString("push.message.content", "server");
    	}
	}

}
