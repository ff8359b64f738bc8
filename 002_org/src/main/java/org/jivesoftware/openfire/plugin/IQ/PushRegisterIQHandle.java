/*
 * Registers the sender's push-notification device from a set IQ whose query element text is a JSON
 * object. handleIQ reads token, type, language, pushKitDeviceToken, mobileVersion and packageName
 * into a PushDevice and passes it, with the full sender JID, to DatabaseUtil.registerPush. The
 * reply is an empty result IQ. Packets without a sender get no reply (null), and so does any type
 * other than set.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.bean.PushDevice;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

public class PushRegisterIQHandle extends IQHandler {
	private static final Logger Log = LoggerFactory.getLogger(PushRegisterIQHandle.class);
	private IQHandlerInfo info;
	/**
	 * Together with the "query" element name, this namespace routes IQs to this handler through
	 * getInfo.
	 */
	private String PUSHREGISTER_XMLNS = "http://zalmevel.com.cn/pushRegister";
	public PushRegisterIQHandle() {
		super("PushRegisterIQHandle");
		info = new IQHandlerInfo("query", PUSHREGISTER_XMLNS);
	}
	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		Log.debug("handlerIQ,packet={}",packet.toString());
		if(packet.getFrom()==null){
			Log.debug("invalid iq request, from is null, id:{}",packet.getID());
			return null;
		}
		IQ reply = IQ.createResultIQ(packet);
		String data = packet.getElement().elementText("query");
		if (packet.getType().equals(IQ.Type.set)) {// set
			JSONObject json = (JSONObject)JSON.parseObject(data);
			JID fromJID = packet.getFrom();
			String token = (String) json.get("token");
			// A missing token is stored as a single space rather than null, so registration still
			// goes ahead; only a warning is logged.
			if(token==null){
				token=" ";
				Log.warn("registerPush, token is empty, from:{}", fromJID.getNode());
			}
			String type = (String) json.get("type");
			PushDevice pd = new PushDevice();
			pd.setToken(token);
			pd.setType(type);
			String language = null;
			if(json.containsKey("language")){
				language = json.getString("language");
			}
			String pushKitDeviceToken = null;
			if(json.containsKey("pushKitDeviceToken")){
			    pushKitDeviceToken=json.getString("pushKitDeviceToken");
			}
			pd.setPushKitDeviceToken(pushKitDeviceToken);
			String mobileVersion = null;
			if(json.containsKey("mobileVersion")){
			    mobileVersion=json.getString("mobileVersion");
			}
			// Any version string longer than two characters is replaced by "7". For example,
			// "10.3" becomes "7", while "12" or "9" pass through unchanged, and null stays null.
			if (mobileVersion != null && mobileVersion.length() > 2) {
			  mobileVersion = "7";
			}
			String packageName = null;
			if(json.containsKey("packageName")){
			    packageName=json.getString("packageName");
			}
			pd.setMobileVersion(mobileVersion);
			pd.setLanguage(language);
			pd.setPackageName(packageName);
			DatabaseUtil du = new DatabaseUtil();
			Log.debug("registerPush from:{}, token:{}, type:{}",fromJID.toString(),token,type);
			du.registerPush(fromJID, pd);
		} else {
			// Get and every other non-set type are logged as errors and left unanswered; nothing
			// is written.
			Log.error("registerPush type is not set,packet={}",packet.toString());
			return null;
		}
		return reply;
	}

	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}
}
