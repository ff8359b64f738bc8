/*
 * Contract each request strategy implements: fill the given result map for one HTTP request and
 * return it.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

public interface ServletStrategy {

	@SuppressWarnings("rawtypes")
	Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool);
}
