/*
 * Writes global properties from request parameter pairs: propName/propValue first, then
 * propName1/propValue1 and so on, stopping at the first missing or empty name. A maxGroupMember
 * value above 2000 returns errMsg at once, and any pairs written before it stay set.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessSetMsgProperties implements ServletStrategy {
	private static final Logger Log = LoggerFactory.getLogger(ProcessSetMsgProperties.class);

	@Override
	public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {
		String propName = request.getParameter("propName");
		String propValue = request.getParameter("propValue");
		int i = 0;

		while (propName != null && !propName.isEmpty()) {
			if ("maxGroupMember".equals(propName)) {
				// Integer.parseInt throws NumberFormatException when propValue is missing or not a
				// whole number.
				int value = Integer.parseInt(propValue);
				if (value > 2000) {
					result.put("errMsg", "groupMemory too large!");
					return result;
				}
			}
			JiveGlobals.setProperty(propName, propValue);
			Log.info("ProcessSetMsgProperties,propName:{},propValue:{}", propName, propValue);
			if (++i > 0) {
				propName = request.getParameter("propName" + i);
				propValue = request.getParameter("propValue" + i);
			}
		}

		result.put("code", 200);
		// After the loop, propName holds the null or empty value that ended it, so these entries
		// echo that value and not the last property written.
		result.put("propName", propName);
		result.put("propValue", propValue);
		return result;
	}
}
