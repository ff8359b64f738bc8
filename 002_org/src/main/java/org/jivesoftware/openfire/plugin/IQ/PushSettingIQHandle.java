/*
 * Stores and reads per-target push settings for the sender, keyed by the node part of the sender's
 * JID. JSON travels in the query element's text in both directions. A set IQ passes targetType,
 * targetId and pushValue to DatabaseUtil.setPushSetting and echoes targetId and pushValue back.
 * Any other type is treated as a read. With neither targetType nor targetId it returns every
 * stored setting of the user under "nopushUsers"; otherwise it returns the single value under
 * "pushValue". The answer map is serialized into a query element added to the result IQ.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.user.UserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

public class PushSettingIQHandle extends IQHandler {
	private static final Logger Log = LoggerFactory.getLogger(PushSettingIQHandle.class);
	private IQHandlerInfo info;
	private String PUSHSETTING_XMLNS = "http://zalmevel.com.cn/pushSetting";
	private GroupManager groupManager;
	private UserManager userManager;
	public PushSettingIQHandle() {
		super("PushSettingIQHandle");
		info = new IQHandlerInfo("query", PUSHSETTING_XMLNS);
		groupManager = GroupManager.getInstance();
		userManager = UserManager.getInstance();
	}
	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		if(packet.getFrom()==null){
			Log.debug("invalid iq request, from is null, id:{}",packet.getID());
			return null;
		}
		// Collects the reply fields, which are serialized once at the end so both branches share
		// one output path.
		Map<String,Object> result = new HashMap<String,Object>();
		IQ reply = IQ.createResultIQ(packet);
		Element elereply = reply.getElement();
		Element ele = elereply.addElement("query");
		JID fromJID = packet.getFrom();
		String data = packet.getElement().elementText("query");
		if (packet.getType().equals(IQ.Type.set)) {// set
			JSONObject json = (JSONObject)JSON.parseObject(data);
			String targetType = (String) json.get("targetType");
			String targetId = (String) json.get("targetId");
			String pushValue = (String) json.get("pushValue");
			setPushValue(targetId, targetType, fromJID,pushValue);
			result.put("targetId", targetId);
			result.put("pushValue", pushValue);
		} else {// get 获取用户推送设置
			JSONObject json = (JSONObject)JSON.parseObject(data);
			String targetType=null;
			if(json!=null && json.containsKey("targetType")){
				targetType=(String) json.get("targetType");
			}
			String targetId=null;
			if(json!=null && json.containsKey("targetId")){
				targetId=(String) json.get("targetId");
			}
			String targetIds=null;
			if(json!=null && json.containsKey("targetIds")){
				targetIds=json.getString("targetIds");
			}
			if(targetType==null && targetId==null){
				List<Map<String,String>> list = getPushValues(fromJID);
				result.put("nopushUsers", list);
			} else {
				// When targetIds is supplied, no pushValue is added to the reply; only targetId is
				// returned.
				if(targetIds!=null){
					String[] arrTargetIds = targetIds.split(",");
					for (int i=0;i<arrTargetIds.length;i++){
						String type="";
						//暂时不用
						getPushValue(targetId, targetType, fromJID);
					}
				} else {
					String pushValue = getPushValue(targetId, targetType, fromJID);
					result.put("pushValue", pushValue);
				}
			}
			// targetId is echoed even on the full-list path, where it is null.
			result.put("targetId", targetId);
		}
		ele.addText(JSON.toJSONString(result).toString());
		return reply;
	}

	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}
	/**
	 * Only the node is passed, not the resource, so all resources of one account share the same
	 * settings.
	 */
	public void setPushValue(String targetId,String targetType,JID fromJID,String pushValue){
		DatabaseUtil du = new DatabaseUtil();
		du.setPushSetting(targetId, targetType, fromJID.getNode(), pushValue);
	}
	public String getPushValue(String targetId,String targetType,JID fromJID){
		DatabaseUtil du = new DatabaseUtil();
		return du.getPushSetting(targetId, targetType, fromJID.getNode());
	}
	/**
	 * Returns whatever list DatabaseUtil.getPushSesstings yields for the node; the empty list
	 * built first is replaced by it.
	 */
	public List<Map<String,String>> getPushValues(JID fromJID){
	    List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		DatabaseUtil du = new DatabaseUtil();
		list = du.getPushSesstings(fromJID.getNode());
		return list;
	}
}
