/*
 * Handles set and get IQ queries whose query element carries a JSON object, letting a sender add,
 * replace, delete and search group tags, keyed by the sender's node. For a set, the JSON "method"
 * field picks one GroupTagUtil operation. A get reads the sender's tags for one group or, without
 * a groupId, through getUserTag. Each handled request fills a result IQ's query element with a
 * JSON echo of the inputs or the looked-up data. Malformed or unmatched requests are logged and
 * answered with null.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.tag.GroupTagUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

public class GroupTagIQHandler extends IQHandler {

	/**
	 * Registers this handler for query elements in the group tag namespace; getInfo hands this to
	 * the server, which routes matching IQs here.
	 */
	private IQHandlerInfo info = new IQHandlerInfo("query",
			"http://zalmevel.com.cn/group/tag");
	private static final  Logger Log = LoggerFactory.getLogger(GroupTagIQHandler.class);
	private static final String NAMESPACE = "http://zalmevel.com.cn/group/tag";
	
	public GroupTagIQHandler() {
		super("GroupTagIQHandler");
	}
	
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		
		// The sender's node names the tag owner in every GroupTagUtil call, so a packet without a
		// from address is dropped before any parsing.
		JID fromJID = packet.getFrom();
		if(fromJID == null) {
			Log.warn("GroupTagIQHandler from is null .packet :{}",packet.toString());
			return null;
		}
		
		// The reply is created up front so each branch only fills the query child; a branch that
		// fails returns null and the reply is discarded.
		IQ reply = IQ.createResultIQ(packet);
		Element elereply = reply.getElement();
		Element ele = elereply.addElement("query");
		
		/**
		 * 验证结束
		 */
		JSONObject json = JSON.parseObject(packet.getElement().elementText("query"));
		// The JSON comes from the query element's text, so each field lookup below guards against
		// json being null.
		if(IQ.Type.set.equals(packet.getType())) {
			/**
			 * 解析内容 取出 method 的值，根据值来进行相应的方法调用
			 */
			String method = null;
			if(json != null && json.containsKey("method")) {
				method = json.getString("method");
			}
			if(method == null) {
				Log.error("GroupTagIQHandler,mehtod is null ,packet :{}",packet.toString());
				return null;
			}
			
			// setTagValue adds one tag; groupId and tagValue must both be present and non-empty,
			// otherwise nothing is stored.
			if("setTagValue".equals(method)) {
				String groupName = null;
				if(json != null && json.containsKey("groupId")) {
					groupName = json.getString("groupId");
				}
				String tagValue = null;
				if(json != null && json.containsKey("tagValue")) {
					tagValue = json.getString("tagValue");
				}
				if(groupName == null || groupName.isEmpty() || tagValue ==null || tagValue.isEmpty()) {	
					Log.error("GroupTagIQHandler,setTagValue,groupName is null or tagValue is null ,packet :{} ",packet.toString());
					return null;
				
				}else{
					GroupTagUtil gtu = new GroupTagUtil();
					gtu.addGroupUserTag(groupName, fromJID.getNode(), tagValue);
					Map<String,String> map = new HashMap<String,String>();
					map.put("groupId", groupName);
					map.put("tagValue", tagValue);
					ele.addText(JSON.toJSONString(map).toString());;
					Log.info("setTagValues :{} ,fromJID:{}",JSON.toJSONString(map),fromJID);
					return reply;
				}
				
			}else if("setTagValues".equals(method)) {
				// setTagValues replaces the sender's tag list for a group from a comma separated
				// string, for example "work,family" becomes two tags; only groupId is mandatory.
				String groupName = null;
				if(json != null && json.containsKey("groupId")) {
					groupName = json.getString("groupId");
				}
				String tagValues = null;
				if(json != null && json.containsKey("tagValues")) {
					tagValues = json.getString("tagValues");
				}
				if(groupName == null || groupName.isEmpty()) {
					
					Log.error("GroupTagIQHandler,setTagValues,groupName is null,packet :{} ",packet.toString());
					return null;
				}else{
					String[] tagValue = null;
					if(tagValues != null) {
						tagValue = tagValues.split(",");
					}
					// An absent field, or a string of only commas such as ",", yields no elements
					// and clears all the sender's tags in the group; an empty string splits to one
					// empty element and goes on to setGroupTags.
					if(tagValue == null || tagValue.length == 0) {
						GroupTagUtil gtu = new GroupTagUtil();
						Log.info("GroupTagIQHandler,setTagValues,tagValues is null now deleteGroupTag");
						gtu.delGroupAllTags(groupName, fromJID.getNode());
						Map<String,String> map = new HashMap<String,String>();
						map.put("groupId", groupName);
						map.put("tagValues", tagValues);
						ele.addText(JSON.toJSONString(map).toString());;
						return reply;
					}
					GroupTagUtil gtu = new GroupTagUtil();
					gtu.setGroupTags(groupName, fromJID.getNode(), tagValue);
					Map<String,String> map = new HashMap<String,String>();
					map.put("groupId", groupName);
					map.put("tagValues", tagValues);
					ele.addText(JSON.toJSONString(map).toString());;
					Log.info("setTagValues :{} ,fromJID:{}",JSON.toJSONString(map),fromJID);
					return reply;
				}
			
			}else if("deleteGroupTag".equals(method)) {
				
				String groupName = null;
				if(json != null && json.containsKey("groupId")) {
					groupName = json.getString("groupId");
				}
				String tagValue = null;
				if(json != null && json.containsKey("tagValue")) {
					tagValue = json.getString("tagValue");
				}
				// deleteGroupTag removes one tag from one group; unlike setTagValue it rejects
				// only missing fields, so empty strings are passed through.
				if(groupName == null || tagValue ==null) {	
					Log.error("GroupTagIQHandler,deleteGroupTag,groupName is null or tagValue is null ,packet :{} ",packet.toString());
					return null;
				}else{
					GroupTagUtil gtu = new GroupTagUtil();
					gtu.delGroupUserTag(groupName, fromJID.getNode(), tagValue);
					Map<String,String> map = new HashMap<String,String>();
					map.put("groupId", groupName);
					map.put("tagValue", tagValue);
					ele.addText(JSON.toJSONString(map).toString());;
					Log.info("deleteGroupTag :{} ,fromJID:{}",JSON.toJSONString(map),fromJID);
					return reply;
				}
				
				
			}else if("deleteTag".equals(method)) {
				
				// deleteTag is not scoped to a group: it removes the named tag for the sender
				// through delGroupTag without any groupId.
				String tagValue = null;
				if(json != null && json.containsKey("tagValue")) {
					tagValue = json.getString("tagValue");
				}
				if(tagValue ==null) {	
					
					Log.error("GroupTagIQHandler,deleteTag,groupName is null or tagValue is null ,packet :{} ",
							packet.toString());
					
					return null;
				}else{
					
					GroupTagUtil gtu = new GroupTagUtil();
					gtu.delGroupTag(fromJID.getNode(),tagValue);
					Map<String,String> map = new HashMap<String,String>();
					map.put("tagValue", tagValue);
					ele.addText(JSON.toJSONString(map).toString());;
					Log.info("deleteGroupTag :{} ,fromJID:{}",JSON.toJSONString(map),fromJID);
					return reply;
				}
				
				
			}else if("delAllTags".equals(method)) {
				
				// delAllTags takes no fields and always answers success "0", whatever happens
				// inside delAllTags.
				GroupTagUtil gtu = new GroupTagUtil();
				gtu.delAllTags(fromJID.getNode());
				Map<String,String> map = new HashMap<String,String>();
				map.put("success", "0");
				ele.addText(JSON.toJSONString(map).toString());;
				Log.info("delAllTags :{} ,fromJID:{}",JSON.toJSONString(map),fromJID);
				return reply;
					
				
			}else if("delGroupAllTags".equals(method)) {
				
				
				String groupName = null;
				if(json != null && json.containsKey("groupId")) {
					groupName = json.getString("groupId");
				}
				// Only a missing groupId is rejected here; an empty one is passed to
				// delGroupAllTags.
				if(groupName == null ) {	
					Log.error("GroupTagIQHandler,delGroupAllTags,groupName is null ,packet:{}",packet.toString());
					return null;
				}else{
					GroupTagUtil gtu = new GroupTagUtil();
					gtu.delGroupAllTags(groupName,fromJID.getNode());
					Map<String,String> map = new HashMap<String,String>();
					map.put("groupId", groupName);
					ele.addText(JSON.toJSONString(map).toString());;
					Log.info("delGroupAllTags :{} ,fromJID:{}",JSON.toJSONString(map),fromJID);
					return reply;
				}
			
				
				
			}else if("searchGroupTag".equals(method)) {
				
				/**
				 * 有关于搜索的设置
				 */
				GroupTagUtil gtu = new GroupTagUtil();
				// groupTag is optional and may reach searchGroupTag as null; the reply is whatever
				// map that search returns, serialized as JSON.
				String groupTag = null;
				if(json != null && json.containsKey("groupTag")) {
					groupTag = json.getString("groupTag");
				}
				Map<String,Object> map = new HashMap<String,Object>();;
				map = gtu.searchGroupTag(fromJID.getNode(),groupTag);
				ele.addText(JSON.toJSONString(map).toString());
				Log.info("searchGroupTag :{} ,fromJID:{},groupTag:{}",JSON.toJSONString(map),fromJID,groupTag);
				return reply;
				
			}
			
			
		}else if(IQ.Type.get.equals(packet.getType())) {
			
			// A get needs no method field: with groupId it reads the sender's tags in that group,
			// otherwise getUserTag reads them without a group filter, and the set is returned
			// under tagValues.
			String groupName = null;
			if(json != null && json.containsKey("groupId")) {
				groupName = json.getString("groupId");
			}
			GroupTagUtil gtu = new GroupTagUtil();
			Set<String> tagValues = null;
			if(groupName !=null) {
				tagValues = gtu.getGroupUserTag(groupName, fromJID.getNode());
			}else{
				
				tagValues = gtu.getUserTag(fromJID.getNode());
			}
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("tagValues", tagValues);
			ele.addText(JSON.toJSONString(map).toString());;
			Log.info("getTagValues :{} ,fromJID:{}",JSON.toJSONString(map),fromJID);
			return reply;
		}
		// Reached by a set with an unknown method and by any type other than set or get; both are
		// left unanswered.
		return null;
	}
	
	public IQHandlerInfo getInfo() {
		return info;
	}

}
