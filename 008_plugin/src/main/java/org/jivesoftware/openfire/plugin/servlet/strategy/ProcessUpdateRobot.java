/*
 * Updates a robot record from request parameters through RobotDbUtil.updateRobot, after fixing the
 * lengths of secret and create_chat, and reports code 200 or 500 in result. On success it also
 * turns the xmpp.robot.enable property on.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import com.zalmevel.util.msgpush.RobotDbUtil;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUpdateRobot implements ServletStrategy  {
	private static final Logger Log = LoggerFactory.getLogger(ProcessUpdateRobot.class);

	@Override
	public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {
		String id = request.getParameter("id");
		String userId = request.getParameter("userId");
		String user_type = request.getParameter("user_type");
		String iscallbackforgroup = request.getParameter("iscallbackforgroup");
		String callback_url = request.getParameter("callback_url");
		String token = request.getParameter("token");
		String secret = request.getParameter("secret");
		// secret强制为16字节,不足补0,超出截断
		if (secret != null && !secret.isEmpty() && secret.length() != 16) {
			if (secret.length() < 16) {
				secret += "0000000000000000";
			}
			secret = secret.substring(0, 16);
		}
		String msg_type = request.getParameter("msg_type");
		String create_chat = request.getParameter("create_chat");
		// Any value other than "0", including a missing parameter, becomes "1".
		if(!"0".equals(create_chat)) {
			create_chat = "1";
		}
		// The log records token and secret only as ****** or null.
		Log.info("updaterobot,id:{},userId:{},user_type:{},iscallbackforgroup:{},callback_url:{},token:{},secret:{},msg_type:{}",
				id,userId,user_type,iscallbackforgroup,callback_url,token == null ? null : "******",secret == null ? null : "******",msg_type);
		boolean updateRobotResult = RobotDbUtil.updateRobot(id,userId,user_type,iscallbackforgroup,callback_url,token,secret,msg_type,create_chat);
		if(updateRobotResult){
			result.put("code", 200);
			result.put("errMsg", "success");
			// The flag is set only when the update succeeds, and a failure leaves it unchanged.
			JiveGlobals.setProperty("xmpp.robot.enable", "true");
		}else{
			result.put("code", 500);
			result.put("errMsg", "failed");
		}
		return result;
	}
}
