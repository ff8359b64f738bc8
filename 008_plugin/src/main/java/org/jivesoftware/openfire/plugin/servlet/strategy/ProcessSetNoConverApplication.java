/*
 * Sets xmpp.noconver.application to the no_convs parameter, or deletes it when the parameter is
 * missing or empty, then returns the property under no_convs.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.util.JiveGlobals;

public class ProcessSetNoConverApplication implements ServletStrategy {

	@Override
	public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {
		String no_convs = request.getParameter("no_convs");
		if (no_convs != null && !no_convs.isEmpty()) {
			JiveGlobals.setProperty("xmpp.noconver.application", no_convs);
		} else {
			JiveGlobals.deleteProperty("xmpp.noconver.application");
		}
		// The property is read back after the change, so the response shows what is stored rather
		// than the raw parameter.
		result.put("no_convs", JiveGlobals.getProperty("xmpp.noconver.application"));
		return result;
	}
}
