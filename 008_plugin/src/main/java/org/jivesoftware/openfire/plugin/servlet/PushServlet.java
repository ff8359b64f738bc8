/*
 * Handles admin push-configuration requests, choosing an action from the "type" parameter and
 * answering with a small JSON object. Depending on the action, it writes settings to JiveGlobals
 * properties, updates the shared HttpProxyForPush instance, or saves and deletes push-info rows
 * through DBUtil. Each completed action records an audit event with the caller's remote address,
 * with secrets passed through mask first. POST is handled the same way as GET, and an unrecognised
 * or missing type writes "{}".
 */
package org.jivesoftware.openfire.plugin.servlet;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jivesoftware.openfire.plugin.util.DBUtil;
import org.jivesoftware.openfire.plugin.bean.HttpProxyForPush;
import org.jivesoftware.openfire.security.SecurityAuditManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushServlet extends HttpServlet{
	private static final Logger Log = LoggerFactory.getLogger(PushServlet.class);
	public PushServlet() {
		super();
	}

	// Hides secret values in log output while keeping null/empty visible
	private static String mask(String value) {
		// For example, "abc" becomes "******", while null or "" is returned as given, so a log
		// still shows whether a secret was sent.
		return (value == null || value.isEmpty()) ? value : "******";
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			SecurityAuditManager sa = SecurityAuditManager.getInstance();
			String type = req.getParameter("type");
			if("save".equals(type)){
				String appKey = req.getParameter("appKey");
				String secret = req.getParameter("secret");
				JiveGlobals.setProperty("jpushAppKey", appKey);
				JiveGlobals.setProperty("jpushSecret", secret);
				result.put("result", true);
				// The app key is logged in full and only the secret is masked.
				sa.logEvent("admin", "save appKey and secret: ", "["+appKey+"] ["+mask(secret)+"]ip [" + req.getRemoteAddr() + "]");

			}else if("pushSet".equals(type)){
				String pushSet = req.getParameter("pushSet");
				JiveGlobals.setProperty("pushSet", pushSet);
				result.put("result", true);
				sa.logEvent("admin", "set pushSet: " + pushSet, req.getRemoteAddr());
			}else if("pushStatus".equals(type)) {
				String pushStatus = req.getParameter("pushStatus");
				// The value is inverted: "true" stores "0" and "false" stores "1". Any other value
				// leaves the property unchanged but still reports result true.
				if("true".equals(pushStatus)) {
					JiveGlobals.setProperty("pushStatus", "0");
				}else if("false".equals(pushStatus)) {
					JiveGlobals.setProperty("pushStatus", "1");
				}
				result.put("result", true);
				sa.logEvent("admin", "set pushStatus", pushStatus+"ip [" + req.getRemoteAddr() + "]");
			}else if("pushKitSecret".equals(type)){
				String pushKitSecret = req.getParameter("pushKitSecret");
				JiveGlobals.setProperty("pushKitSecret", pushKitSecret);
				result.put("result", true);
				sa.logEvent("admin", "set pushKitSecret: ", mask(pushKitSecret)+"ip [" + req.getRemoteAddr() + "]");
			}else if("saveNetPushProxy".equals(type)){
				String userProxy = req.getParameter("userProxy");
				String proxyHost = req.getParameter("proxyHost");
				String proxyPort = req.getParameter("proxyPort");
				String propxyNeedAuth = req.getParameter("propxyNeedAuth");
				String proxyUsername = req.getParameter("proxyUsername");
				String proxyPassword = req.getParameter("proxyPassword");
				HttpProxyForPush hpfp = HttpProxyForPush.getInstance();
				// The proxy is enabled only when host and port are both non-empty. Otherwise no
				// proxy field changes, yet code 200 is still returned.
				if("true".equals(userProxy)){
					if(proxyHost != null && !proxyHost.isEmpty() && proxyPort != null && !proxyPort.isEmpty()){
						hpfp.setUserProxy(Boolean.valueOf(userProxy));
						hpfp.setProxyHost(proxyHost);
						// A non-numeric port throws NumberFormatException and the outer catch
						// reports result false. The proxy flag and host set on the two lines above
						// stay in place.
						hpfp.setProxyPort(Integer.parseInt(proxyPort));
						if("true".equals(propxyNeedAuth)){
							// Authentication is switched on only when both username and password
							// are non-empty. Otherwise the auth settings are left as they were.
							if(proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty()){
								hpfp.setPropxyNeedAuth(Boolean.valueOf(propxyNeedAuth));
								hpfp.setProxyUsername(proxyUsername);
								hpfp.setProxyPassword(proxyPassword);
							}
						}else{
							hpfp.setPropxyNeedAuth(Boolean.valueOf(propxyNeedAuth));
						}
					}
				}else{
					// Any value other than "true", including null, turns into false here, so a
					// missing parameter disables the proxy.
					hpfp.setUserProxy(Boolean.valueOf(userProxy));
					// The auth flag is cleared only on an explicit "false", so credentials survive
					// disabling the proxy.
					if("false".equals(propxyNeedAuth)){
						hpfp.setPropxyNeedAuth(Boolean.valueOf(propxyNeedAuth));
					}
				}
				// This branch reports "code" 200 instead of the "result" key used by the other
				// actions.
				result.put("code", 200);
				// The current time in milliseconds is written on every save, even when none of the
				// proxy fields changed.
				JiveGlobals.setProperty("httpProxyForPushUpdate", String.valueOf(System.currentTimeMillis()));
				sa.logEvent("admin", "saveNetPushProxy", "["+userProxy+"]["+proxyHost+"]["+proxyPort+"]["+propxyNeedAuth+"]["+proxyUsername+"]["+mask(proxyPassword)+"]ip [" + req.getRemoteAddr() + "]");
			}else if("setUserUnifiedPush".equals(type)){
				String isUserUnifiedPush = req.getParameter("isUserUnifiedPush");
				String isUserUnifiedPushValue = req.getParameter("isUserUnifiedPushValue");
				// Only the literal strings "true" and "false" are stored, and the value is stored
				// only when non-empty. Both are echoed back exactly as received, null included.
				if("true".equals(isUserUnifiedPush) || "false".equals(isUserUnifiedPush)){
					JiveGlobals.setProperty("isUserUnifiedPush",isUserUnifiedPush);
				}
				if(isUserUnifiedPushValue != null && !isUserUnifiedPushValue.isEmpty()){
					JiveGlobals.setProperty("isUserUnifiedPushValue",isUserUnifiedPushValue);
				}
				result.put("isUserUnifiedPushValue", isUserUnifiedPushValue);
				result.put("isUserUnifiedPush", isUserUnifiedPush);
				result.put("result", true);
				sa.logEvent("admin", "set isUserUnifiedPush", "["+isUserUnifiedPush+"]["+isUserUnifiedPushValue+"]ip [" + req.getRemoteAddr() + "]");
			}else if("savePushInfo".equals(type)){
				String phonetype = req.getParameter("phonetype");
				if(phonetype != null){
					phonetype = phonetype.trim();
				}
				String packagename = req.getParameter("packagename");
				if(packagename != null){
					packagename = packagename.trim();
				}
				String appKey = req.getParameter("appKey");
				if(appKey != null){
					appKey = appKey.trim();
				}
				String secret = req.getParameter("secret");
				// appName and appId are passed on untrimmed, unlike the other fields.
				String appName = req.getParameter("appName");
				if(secret != null){
					secret = secret.trim();
				}
				String appId = req.getParameter("appId");
				
				// phonetype, packagename and secret are required after trimming, but appKey may be
				// null or empty. A whitespace-only secret such as "  " becomes "" and is rejected.
				if(phonetype == null || phonetype.isEmpty() || packagename == null || packagename.isEmpty() || secret == null || secret.isEmpty()){
					Log.warn("savePushInfo .phonetype or packagename or secret is null . phonetype :{} ,packagename:{},secret:{}",phonetype,packagename,mask(secret));
					// "404" is a string here, and no audit event is written for the rejected
					// request.
					result.put("code", "404");
				}else{
					DBUtil.savaPushInfo(phonetype, packagename, appKey, secret, appName, appId);
					sa.logEvent("admin", "savePushInfo","["+phonetype+"]["+packagename+"]["+appKey+"]["+mask(secret)+"]["+appName+"]["+appId+"]ip [" + req.getRemoteAddr() + "]");
				}
			}else if("deletePushInfo".equals(type)){
				String phonetype = req.getParameter("phonetype");
				String packagename = req.getParameter("packagename");
				// Neither parameter is checked before the delete, so nulls are passed straight to
				// DBUtil.
				DBUtil.deletePushInfo(phonetype, packagename);
				sa.logEvent("admin", "deletePushInfo","["+phonetype+"]["+packagename+"]ip [" + req.getRemoteAddr() + "]");
			}
		} catch (Exception e) {
			// Any exception from any branch lands here. The client sees only result false and the
			// message goes to the log.
			result.put("result", false);
			Log.error("doGet,error:{}",e.getMessage());
		}
		// Even an empty map serialises to "{}", so a body is written for every request.
		String jsonStr = JSON.toJSONString(result).toString();
		if (jsonStr != null && !"".equals(jsonStr)) {
			resp.setContentType("application/json; charset=utf-8");
			resp.getOutputStream().write(jsonStr.getBytes("UTF-8"));
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	public void destroy() {
		super.destroy();
	}
	
}
