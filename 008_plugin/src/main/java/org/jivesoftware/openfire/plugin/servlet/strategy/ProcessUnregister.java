/*
 * Handles an unregister request: it lowercases the userid parameter and, unless clientType is
 * "pc", clears push device data through DBUtil.unregister. Both paths answer code 200 with the
 * userid.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.openfire.plugin.util.DBUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注销
 *
 */
public class ProcessUnregister implements ServletStrategy {

	private static final Logger Log = LoggerFactory.getLogger(ProcessUnregister.class);

	@Override
	public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {
		String userid = request.getParameter("userid");
		if (userid != null && !userid.isEmpty()) {
			userid = userid.toLowerCase();
		}
		String clientType = request.getParameter("clientType");
		// A pc client skips the database and cache cleanup but gets the same success response.
		if ("pc".equals(clientType)) {
			Log.info("unregister user , clienttype is pc . userid :{} ", userid);
			result.put("code", 200);
			result.put("userid", userid);
			return result;
		}
		Log.info("http unregister user:{}", userid);
		// A missing userid reaches DBUtil.unregister as null. The exception it causes there is
		// caught and logged, so the response is still code 200.
		DBUtil.unregister(userid);
		result.put("code", 200);
		result.put("userid", userid);
		return result;
	}

}
