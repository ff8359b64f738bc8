/*
 * Answers HTTP GET and POST requests that report, as JSON, which of the given users are online on
 * PC or on mobile. Each request is first authenticated: the sign header must equal the SHA-1 hex
 * digest of the serverSecret property, the udid header and the timestamp header, and the timestamp
 * must lie near the server clock. The method parameter then picks the query. doPost hands off to
 * doGet, and exceptions are logged, not rethrown.
 */
package org.jivesoftware.openfire.plugin.servlet;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jivesoftware.openfire.plugin.StatusNotifyPlugin;
import org.jivesoftware.openfire.plugin.util.StatusEnum;
import org.jivesoftware.openfire.plugin.util.StatusUtils;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusServlet extends HttpServlet {
	private static final Logger Log = LoggerFactory.getLogger(StatusServlet.class);
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			Map<String, Object> data = new HashMap<String, Object>();
			String weaversecret = JiveGlobals.getProperty("serverSecret");
			// A missing udid header becomes an empty string, so the signed text is then just the
			// secret followed by the timestamp.
			String udid = StringUtils.defaultString(request.getHeader("udid"), "");
			String timestamp = request.getHeader("timestamp");
			String sign = request.getHeader("sign");
			
			// Clients must sign the same concatenation in the same order: secret, then udid, then
			// timestamp.
			StringBuilder toSign = new StringBuilder(weaversecret).append(udid).append(timestamp);
			String signtemp = hexSHA1(toSign.toString());
			String method = request.getParameter("method");
			
			// The timestamp (milliseconds) must lie within five minutes of now, so a sign is not replayed later.
			if (null == sign || !MessageDigest.isEqual(signtemp.getBytes("UTF-8"), sign.getBytes("UTF-8"))
					|| Math.abs(System.currentTimeMillis() - NumberUtils.toLong(timestamp)) > 5 * 60 * 1000L) {
				// This branch is reached by a missing sign, a non-matching digest, or a timestamp
				// that NumberUtils.toLong turns into 0 because it is missing or non-numeric.
				data.put("error", "authentic error");
			} else {
				Map<String, Object> result = new HashMap<String, Object>();
				if ("getUserStatus".equals(method)) {
					String[] userIdsArr = null;
					String userids = request.getParameter("userIds");
					if (null == userids || userids.isEmpty()) {
						Log.warn("getUserStatus userIds is null .");
					}
					
					// "[a, b]" becomes "a" and " b", with the space trimmed later. A bracketed
					// single id such as "[a]" has no comma, so it is kept whole, brackets
					// included.
					if (null != userids && userids.contains(",") && userids.startsWith("[") && userids.endsWith("]")) {
						userids = userids.substring(1, userids.length() - 1);
						userIdsArr = userids.split(",");
					} else {
						// A null or empty userIds parameter still yields a one-element array, so
						// the loop queries a null or empty id.
						userIdsArr = new String[] { userids };
					}
					
					// HashSets drop duplicate ids.
					Collection<String> pcOnlineDev = new HashSet<String>();
					Collection<String> mobileOnlineDev = new HashSet<String>();
					for (String userId : userIdsArr) {
						if (null != userId) {
							userId = userId.trim();
						}
						StatusEnum pcStatus = StatusUtils.getStatus(userId, "pc");
						StatusEnum mobileStatus = StatusUtils.getStatus(userId, "mobile");
						// Each user lands in at most one set. With pcFirst true, a user online on
						// both devices appears only under pcOnlineUsers.
						if (StatusNotifyPlugin.pcFirst) {
							if (pcStatus != StatusEnum.DEV_OFFLINE) {
								pcOnlineDev.add(userId);
							} else if (mobileStatus != StatusEnum.DEV_OFFLINE) {
								mobileOnlineDev.add(userId);
							}
						} else {
							if (mobileStatus != StatusEnum.DEV_OFFLINE) {
								mobileOnlineDev.add(userId);
							} else if (pcStatus != StatusEnum.DEV_OFFLINE) {
								pcOnlineDev.add(userId);
							}
						}
					}
					
					result.put("pcOnlineUsers", pcOnlineDev);
					result.put("mobileOnlineUsers", mobileOnlineDev);
				} else if ("getAllOnlineUsers".equals(method)) {
					Collection<String> onlineUsers = new HashSet<String>();
					result.put("onlineUsers", onlineUsers);
				} else {
					result.put("status", 0);
					response.sendError(404, "method not found.");
				}
				
				// The body is the result map as a JSON object, keyed by the names put above.
				String resultStr = JSON.toJSONString(result).toString();
				response.getOutputStream().write(resultStr.getBytes("UTF-8"));
				response.setContentType("text/json; charset=UTF-8");
			}
		} catch (Exception e) {
			// Only the exception message and the request parameters as JSON are logged.
			Log.error("doGet,request={},error={}", JSON.toJSONString(request.getParameterMap()).toString(), e.getMessage());
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.doGet(request, response);
	}

	/**
	 * Returns the digest as 40 lowercase hex characters.
	 */
	public String hexSHA1(String value) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(value.getBytes("utf-8"));
			byte[] digest = md.digest();
			return byteToHexString(digest);
		} catch (Exception ex) {
			// Checked exceptions from the digest lookup or the encoding are wrapped, so callers
			// need not handle them.
			throw new RuntimeException(ex);
		}
	}

	public String byteToHexString(byte[] bytes) {
		return String.valueOf(Hex.encodeHex(bytes));
	}

	@Override
	public void destroy() {
		super.destroy();
	}
}
