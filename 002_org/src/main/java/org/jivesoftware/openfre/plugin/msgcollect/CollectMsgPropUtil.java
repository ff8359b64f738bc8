/*
 * Loads two on/off switches for message collection from a properties file in the server home's
 * conf directory into static flags. When collection is enabled, it then starts a thread that
 * converts history data. Call readProperties before reading the flags, which stay false until
 * then.
 */
package org.jivesoftware.openfre.plugin.msgcollect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectMsgPropUtil {
	
	private static final Logger Log = LoggerFactory.getLogger(CollectMsgPropUtil.class);
	
	private static final String PROP_FILE = JiveGlobals.getHomeDirectory() + File.separator + "conf" + File.separator + "collect_msg_prop.properties";
	
	private static boolean collect_msg_enable = false;
	private static boolean withdraw_collect_msg_delete = false;
	
	public static boolean isCollectMsgEnable(){
		return collect_msg_enable;
	}
	
	/**
	 * The delete switch only counts while collection is enabled, so enable=false with delete=true
	 * returns false.
	 */
	public static boolean isCoolectMsgDelete(){
		if(collect_msg_enable){
			return withdraw_collect_msg_delete;
		}
		return false;
	}
	
	public static void readProperties(){
		InputStream is = null;
		try {
			File file = new File(PROP_FILE);
			if(!file.exists()){
				// A missing file returns early, so the flags keep their values and the conversion
				// thread is not started.
				return;
			}
			is = new FileInputStream(file);
			Properties prop = new Properties();
			prop.load(is);
			// If the key is absent, getProperty returns null and trim throws. The silent catch
			// then stops reading, so the delete key is never read.
			String collect_msg_enable_str = prop.getProperty("collect_msg_enable").trim();
			// The comparison is exact after trimming, so "TRUE" leaves the flag false. Flags are
			// only ever set to true, so a later call cannot switch them off.
			if("true".equals(collect_msg_enable_str)){
				collect_msg_enable = true;
			}
			
			String withdraw_collect_msg_delete_str = prop.getProperty("withdraw_collect_msg_delete").trim();
			if("true".equals(withdraw_collect_msg_delete_str)){
				withdraw_collect_msg_delete = true;
			}
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
				}
			}
		}
		
		if(collect_msg_enable){
			//历史数据转换
			TransHistoryCollectDataThread t = new TransHistoryCollectDataThread();
			t.start();
		}
		
	}

}
