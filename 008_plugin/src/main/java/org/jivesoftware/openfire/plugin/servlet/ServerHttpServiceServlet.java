/*
 * Dispatches every GET or POST by its method parameter to a strategy from a fixed table. The
 * strategy receives a result map, the caller's address and a fixed thread pool, and whatever map
 * it returns is written back as UTF-8 JSON. An unknown or missing method leaves the map empty, so
 * the reply is {}. An exception adds code 500 to the map as it stood before the strategy failed.
 */
package org.jivesoftware.openfire.plugin.servlet;

import com.alibaba.fastjson.JSON;
import com.zalmevel.util.ThreadPoolFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessAddGroupUsers;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessChangeGroupName;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessCheckSecret;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessCheckServerNetworkStatus;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessCreateGroup;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessDeleteOfGroup;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessGetDeviceOnLine;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessGetServerInfo;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessGetToken;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessKillUserOffline;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessModifyNameOfUser;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessPublishDingMessage;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessPublishGroupMessage;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessPublishMessage;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessPushSet;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessQueryGroupUserList;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessSetGroupIcon;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessSetMsgProperties;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessSetNoConverApplication;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessTurnover;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessUnregister;
import org.jivesoftware.openfire.plugin.servlet.strategy.ProcessUpdateRobot;
import org.jivesoftware.openfire.plugin.servlet.strategy.ServletStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端http接口：按method参数交给对应的 {@link ServletStrategy} 处理，结果以json返回。
 */
public class ServerHttpServiceServlet extends HttpServlet {
	private static final Logger Log = LoggerFactory.getLogger(ServerHttpServiceServlet.class);

	/**
	 * Filled once in the static initializer and only read afterwards. Keys are exact,
	 * case-sensitive method names, so a new endpoint needs one more put below.
	 */
	private static Map<String, ServletStrategy> handlerMap = new HashMap<>();

	static {
		handlerMap.put("addGroupUsers", new ProcessAddGroupUsers());
		handlerMap.put("changeGroupName", new ProcessChangeGroupName());
		handlerMap.put("checkSecret", new ProcessCheckSecret());
		handlerMap.put("checkServerNetworkStatus", new ProcessCheckServerNetworkStatus());
		handlerMap.put("createGroup", new ProcessCreateGroup());
		handlerMap.put("deleteGroup", new ProcessDeleteOfGroup());
		handlerMap.put("getDeviceOnLine", new ProcessGetDeviceOnLine());
		handlerMap.put("getServerInfo", new ProcessGetServerInfo());
		handlerMap.put("getToken", new ProcessGetToken());
		handlerMap.put("killUserOffline", new ProcessKillUserOffline());
		handlerMap.put("modifyNameOfUser", new ProcessModifyNameOfUser());
		handlerMap.put("publishDingMessage", new ProcessPublishDingMessage());
		handlerMap.put("publishGroupMessage", new ProcessPublishGroupMessage());
		handlerMap.put("publishMessage", new ProcessPublishMessage());
		handlerMap.put("pushSet", new ProcessPushSet());
		handlerMap.put("queryGroupUserList", new ProcessQueryGroupUserList());
		handlerMap.put("setGroupIcon", new ProcessSetGroupIcon());
		handlerMap.put("setMsgProperties", new ProcessSetMsgProperties());
		handlerMap.put("setNoConverApplication", new ProcessSetNoConverApplication());
		handlerMap.put("turnover", new ProcessTurnover());
		handlerMap.put("unregister", new ProcessUnregister());
		handlerMap.put("updateRobot", new ProcessUpdateRobot());
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Starts empty; the strategy gets this map and returns the one to send, which replaces it
		// here.
		Map<String, Object> result = new HashMap<String, Object>();
		String method = req.getParameter("method");
		try {
			// HashMap accepts a null key, so a request without a method finds no strategy instead
			// of failing.
			ServletStrategy strategy = handlerMap.get(method);
			if (strategy != null) {
				// Strategies may hand work to the pool and return before it finishes; this is why
				// the tests poll for delivered messages.
				result = strategy.process(result, req, req.getRemoteAddr(),
						ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool());
			}
		} catch (Exception e) {
			// result is reassigned only when process returns, so on failure this is the original
			// map, possibly partly filled by the strategy.
			result.put("code", 500);
			Log.error("ServerHttpServiceServlet,method={},error={}", method, e.getMessage(), e);
		}
		// Failures still produce the servlet's default 200 status, with the error only in the JSON
		// body.
		String jsonStr = JSON.toJSONString(result);
		resp.setContentType("application/json; charset=utf-8");
		// Encoding explicitly as UTF-8 keeps the bytes consistent with the charset declared in the
		// content type.
		resp.getOutputStream().write(jsonStr.getBytes("UTF-8"));
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// POST behaves the same as GET; getParameter reads query-string and form parameters alike.
		doGet(req, resp);
	}
}
