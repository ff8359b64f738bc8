/*
 * A timer task that holds two push endpoint addresses as constants; both its run body and its main
 * entry point do nothing when invoked.
 */
package org.jivesoftware.openfire.plugin.push;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushUrlCheckThread extends TimerTask {

	
	private static final Logger Log = LoggerFactory.getLogger(PushUrlCheckThread.class);

   private static final String jpuspApi = "https://api.jpush.cn/v3/push";
   private static final String eteamsPush = "https://api.push-gateway.example/api/em/msg/im/push/send";
 
	
	@Override
	public void run() {		
		
	}
	
	
	 public static void main(String[] args) {
		
	}
}
