/*
 * Reads the pcFirst flag from conf/status.properties under the server home directory on every
 * call, with nothing cached; main only runs that check once.
 */
package org.jivesoftware.openfire.plugin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusProp {
	private final static Logger Log = LoggerFactory.getLogger(StatusProp.class);
	
	public static void main(String[] args) {
		isPcFirst();
	}

    /**
     * 判断是否pc优先
     * @return true pc优先，false 手机优先
     */
	public static boolean isPcFirst(){
		boolean pcFirst = false;


		InputStream is = null;
		String pc = null;
		try {
			String filePath = JiveGlobals.getHomeDirectory() + File.separator +"conf"+File.separator +"status.properties";
			File file = new File(filePath);
			is  = new FileInputStream(file);
			Properties prop = new Properties();
			prop.load(is);
			// A missing file or a read error leaves pc null, and the exception is only logged.
			pc = prop.getProperty("pcFirst", "false");
		} catch (Exception e) {
			Log.error("StatusProp,pc,error:{}", e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		
		// Only the exact lowercase text "true" turns the flag on; "TRUE", a null value or anything
		// else gives false.
		if ("true".equals(pc)) {
			pcFirst = true;
		}
		Log.info("pcFirst is :{}", pcFirst);
		return pcFirst;
	};
}
