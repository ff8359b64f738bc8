/*
 * Each run passes the host and port from WeiSouPropertiesUtil to MegSearch.initRmi, so the RMI
 * setup is redone on every tick.
 */
package org.jivesoftware.openfire.plugin.TimerTaskUtil;

import com.zalmevel.util.WeiSouPropertiesUtil;

import java.util.TimerTask;

import weaver.fullsearch.interfaces.service.MegSearch;

public class WeiSouInitRmiCheckTimerTask extends TimerTask {
	@Override
	public void run() {
		WeiSouPropertiesUtil w = WeiSouPropertiesUtil.getInstance();
		MegSearch.initRmi(w.getWeiSouIp(), w.getWeiSouPort());
	}

}
