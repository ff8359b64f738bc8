/*
 * Runs the bulk history-to-collect copy when xmpp.transhistorycollect.data is true (the default),
 * then sets it false so later runs skip the copy.
 */
package org.jivesoftware.openfre.plugin.msgcollect;

import org.jivesoftware.util.JiveGlobals;

public class TransHistoryCollectDataThread extends Thread{

	@Override
	public void run(){
		if(JiveGlobals.getBooleanProperty("xmpp.transhistorycollect.data", true)) {
			CollectMsgUtil collectMsgUtil = new CollectMsgUtil();
			collectMsgUtil.transHistoryCollectToCollectMsg();
			JiveGlobals.setProperty("xmpp.transhistorycollect.data", "false");
		}
	}
}
