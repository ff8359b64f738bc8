/*
 * Answers get IQs whose query element text is a JSON object, by searching the sender's chat
 * history and returning a page of matching conversations as JSON in a result IQ. handleIQ reads
 * paging, keyword, sender and time-range filters and reduces the sender's node to a user id. When
 * the WeiSou property is on and MegSearch validates the MSGSEARCH schema, it queries MegSearch and
 * reshapes the hits with convertWeiSouToClient. Otherwise it asks ChatSearchIQDao, or returns
 * nothing when the searchChatMsg property is off. Both paths fill a map under the same five keys,
 * which are copied into the response; IQ types other than get are logged and get no reply.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.WeiSouPropertiesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.dao.ChatSearchIQDao;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;

import weaver.fullsearch.interfaces.service.MegSearch;

public class ChatSearchIQHandler extends IQHandler {

	private static final Logger logger = LoggerFactory.getLogger(ChatSearchIQHandler.class);

	private IQHandlerInfo iqHandlerInfo;

	private String namespace = "http://zalmevel.com.cn/chat/search";

	public ChatSearchIQHandler() {
		super("ChatSearchIQHandler");
		iqHandlerInfo = new IQHandlerInfo("query", namespace);
	}

	@Override
	public IQHandlerInfo getInfo() {
		return iqHandlerInfo;
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		// A null parse result is replaced with an empty object, so the getters below return null
		// instead of failing.
		String elementText = packet.getElement().elementText("query");
		JSONObject json = JSON.parseObject(elementText);
		if (json == null) {
			json = new JSONObject();
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		if (packet.getType().equals(IQ.Type.get)) {
			// Absent paging values default to page 1 and 10 per page; no range check is made on
			// supplied values.
			Integer pageNumber = json.getInteger("pageNumber");
			if (null == pageNumber) {
				pageNumber = 1;
			}
			Integer pageSize = json.getInteger("pageSize");
			if (null == pageSize) {
				pageSize = 10;
			}
			String keyword = null;
			if (json != null && json.containsKey("keyword")) {
				keyword = json.getString("keyword");
				// Keywords are capped at 50 characters; a 60-character keyword keeps only its
				// first 50.
				if (keyword != null && keyword.length() > 50) {
					keyword = keyword.substring(0, 50);
				}
			}
			String senderId = null;
			if (json != null && json.containsKey("senderId")) {
				senderId = json.getString("senderId");
			}

			String startTime = json.getString("startTime");
			String endTime = json.getString("endTime");
			// A short, day-only end value (12 characters or fewer, not empty, not already holding
			// 23:59:59) gets " 23:59:59" appended, so that whole day is included. A 10-character
			// value becomes 19 characters; longer values pass unchanged.
			if(endTime!=null) {
				if(!endTime.contains("23:59:59")&&!endTime.isEmpty()&&endTime.length()<=12) {
					endTime=endTime+" 23:59:59";
				}
			}
			// The id found here owns the search and is used later to work out the partner in
			// single chats.
			String userId = getUserIDByUsername(packet.getFrom().getNode());
			
			Map<String,Object> map = new HashMap<>();
			
			// MegSearch validation is only attempted when the property enables it, so a disabled
			// setting never touches the index.
			boolean weiSouEnable = WeiSouPropertiesUtil.getInstance().isWeiSouEnable();
			boolean msgSearchValidate = false;
			if(weiSouEnable) {
				msgSearchValidate = MegSearch.searchValidate("MSGSEARCH");
			}
			
			if (weiSouEnable && msgSearchValidate) {
				//如果启用了微搜
				// 消息搜索
					Map paramMap ;
					paramMap = new HashMap();
					paramMap.put("schemaType", "MSGSEARCH");
					// Blank keyword and time values are left out of the parameters, so the search
					// is not filtered by them.
					if(StringUtils.isNotBlank(keyword))
					paramMap.put("keyword", keyword);
					if(StringUtils.isNotBlank(startTime))
					paramMap.put("startTime", startTime);
					if(StringUtils.isNotBlank(endTime))
					paramMap.put("endTime", endTime);
					paramMap.put("pageNumber", pageNumber);
					paramMap.put("pageSize", pageSize);
					paramMap.put("targetType", "1,2");
					paramMap.put("userid", userId);
					
					String msgType = "";
					// Without a keyword, the broader list of message classes is searched; with
					// one, only the three text-bearing classes are searched.
					if(StringUtils.isBlank(keyword)){//无关键词
						msgType = "RC:TxtMsg,RC:ImgMsg,RC:VcMsg,RC:LBSMsg,FW:attachmentMsg,FW:PersonCardMsg,FW:richTextMsg,FW:LinkMsg,FW:NewsMsg,FW:CustomShareMsg,FW:VoIPMsg,FW:Extension_Msg,RC:PublicNoticeMsg";
					}else{
						msgType = "RC:TxtMsg,FW:attachmentMsg,FW:CustomShareMsg";
					}
					paramMap.put("Classname", msgType);
					paramMap.put("searchType", "group");
					if(senderId!=null&&!senderId.isEmpty()) {
						paramMap.put("fromUserId", senderId);
					}
					
					// Results are sorted on Datetime and aggregated on groupId;
					// convertWeiSouToClient reads each result entry as one conversation with its
					// msgCount.
					Map sortMap = new HashMap();
					sortMap.put("Datetime", "false");
					Map aggMap = new HashMap();
					aggMap.put("groupId", 1);
					
					MegSearch.searchValidate("MSGSEARCH");
					Map<String,Object> weiSouMap = null;
					
					weiSouMap = MegSearch.search(paramMap, sortMap, aggMap);
					
					// Logging of the full request and response is off unless xmpp.weisoulog is set
					// to true.
					if (JiveGlobals.getBooleanProperty("xmpp.weisoulog",false)) {
						logger.info("searchedHistory ,paramMap :{} ,sortMap:{},aggMap {},weiSouMap:{}",paramMap,sortMap,aggMap,weiSouMap);
					}
					map = convertWeiSouToClient(weiSouMap,pageNumber,pageSize,userId);
					
			}else {
				if (weiSouEnable && !msgSearchValidate) {
					logger.info("==============ChatSeach微搜已开启，微搜索引不可用。===================");
				}
				
				// The database fallback runs unless searchChatMsg is set to false; with it off,
				// the empty map makes all five response fields null.
				if (JiveGlobals.getBooleanProperty("searchChatMsg", true)) {
					ChatSearchIQDao chatSearchIQDao = new ChatSearchIQDao();
					map = chatSearchIQDao.searchChatId(pageNumber, pageSize, keyword, userId, senderId, startTime, endTime);
				}else {
					map = new HashMap<>();
				}
				
			}
			
			
			// Keys missing from either path's map are copied as null.
			result.put("searchedChat", map.get("searchedChat"));
			result.put("pageNumber", map.get("pageNumber"));
			result.put("pageSize", map.get("pageSize"));
			result.put("totalCount", map.get("totalCount"));
			result.put("chatMessage", map.get("chatMessage"));
			// The JSON text goes into a fresh query element of the result IQ.
			IQ resultIq = IQ.createResultIQ(packet);
			Element element = resultIq.getElement().addElement("query");

			element.addText(JSON.toJSONString(result));
			return resultIq;

		}else {
			// Non-get requests return null, so the sender gets no reply.
			logger.error("非法的iq请求类型，包内容为：{}", packet.toString());
			return null;
		}

	}

	/**
	 * 返回格式转换：微搜返回格式转成客户端使用格式
	 */
	public Map<String, Object> convertWeiSouToClient(Map<String,Object> weiSouMap,Integer pageNumber,Integer pageSize,String userId) {
		// Turns MegSearch output into the client shape: searchedChat lists conversation ids in
		// result order, chatMessage maps each id to its details, and totalCount passes the
		// search's "count" through. Entries with an unknown type or unusable ids are skipped.
		Map<String, Object> result = new HashMap<String, Object>();
		List<String> listGroupId = new ArrayList<>();
		Map<String,Map<String,String>> mapChatMessage = new HashMap<>();
		// 定义返回数据
		List<Map<String, Object>> listResult = (List<Map<String, Object>>) weiSouMap.get("result");
		if (null != listResult) {
			GroupManager groupManager = GroupManager.getInstance();
			for (int i = 0; i < listResult.size(); i++) {
				
				Map<String, Object> mapWei = listResult.get(i);
				// Missing fields become empty strings rather than null.
				String targetId = mapWei.get("targetid")==null?"":mapWei.get("targetid").toString();
				String targetType = mapWei.get("targetType")==null?"":mapWei.get("targetType").toString();
				String msgCount = mapWei.get("msgCount")==null?"":mapWei.get("msgCount").toString();
				String groupName = "";// 群名称默认不返回
				String groupIconUrl = "";// 群头像默认不返回
				Group group = null;
				String groupType = "0";
				Map<String,String> mapChatDetail = new HashMap<>();
				// Group entries are only added when the group is found; any exception in the
				// lookup is logged and that entry is dropped.
				if (targetType.equals("2")) {//群聊
					try {
						group = groupManager.getGroup(targetId);
						if (group != null) {
							groupName = group.getDescription();
							@SuppressWarnings("unchecked")
							PersistableMap<String, String> groupProp = (PersistableMap<String, String>) group.getProperties();
							if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
								groupIconUrl = groupProp.get("groupIconUrl");
							}
							if(groupProp!=null&&groupProp.containsKey("groupType")) {
								groupType = groupProp.get("groupType");
							}
							
							//判断群聊是否为密聊
							String secretGroupType = "0";
							if(groupProp!=null&&groupProp.containsKey("secretGroupType")){
								secretGroupType = groupProp.get("secretGroupType");
							}
							
							if ("1".equals(secretGroupType)) {
								DatabaseUtil db = new DatabaseUtil();
								String secretChatTargetId = db.getSecretChatTargetId(userId, targetId);
								mapChatDetail.put("secretGroupTargetId",secretChatTargetId);
							}
							
							// If two entries share a targetId, the id appears twice in the list
							// while the map keeps the later details.
							listGroupId.add(targetId);
							mapChatDetail.put("msgCount", msgCount);
							mapChatDetail.put("targetId", targetId);
							mapChatDetail.put("targetType", targetType);
							mapChatDetail.put("groupName", groupName);
							mapChatDetail.put("groupIconUrl", groupIconUrl);//群头像
							mapChatDetail.put("groupType", groupType);
							mapChatDetail.put("secretGroupType", secretGroupType);
							mapChatMessage.put(targetId, mapChatDetail);
						}
					} catch (Exception e) {
						logger.error("convertWeiSouToClient .group not found.mapWei:{}",JSON.toJSONString(mapWei).toString());
					}
				} else if("1".equals(targetType)) {//单聊
					
					mapChatDetail.put("msgCount", msgCount);
					// In single chats, groupId holds two user ids joined by "-", and the partner
					// is the half that is not userId. For example, "u1-u2" with userId "u2" gives
					// targetId "u1". Any id containing "-" splits into more than two parts, and
					// that entry is skipped.
					String groupId = mapWei.get("groupId")==null?"":mapWei.get("groupId").toString();
					if(StringUtils.isNotBlank(groupId)) {
						String[] arrayGroupId = groupId.split("-");
						if(arrayGroupId.length!=2) {
							logger.warn("convertWeiSouToClient .arrayGroupId length is not 2.mapWei:{}",JSON.toJSONString(mapWei).toString());
							continue;
						}else {
							if (userId.equals(arrayGroupId[0])) {
								targetId = arrayGroupId[1];
							}else if(userId.equals(arrayGroupId[1])){
								targetId = arrayGroupId[0];
							}else{
								logger.warn("convertWeiSouToClient .arrayGroupId is not has userId.mapWei:{}",JSON.toJSONString(mapWei).toString());
								continue;
							}
							listGroupId.add(targetId);
							mapChatDetail.put("targetId", targetId);
							mapChatDetail.put("targetType", targetType);
							// For single chats, groupName and groupIconUrl stay empty strings, and
							// groupType and secretGroupType are not set.
							mapChatDetail.put("groupName", groupName);
							mapChatDetail.put("groupIconUrl", groupIconUrl);
							mapChatMessage.put(targetId, mapChatDetail);
						}
					}else {
						logger.warn("convertWeiSouToClient .groupId is null.mapWei:{}",JSON.toJSONString(mapWei).toString());
						continue;
					}
					
				}else{
					// Only target types 1 and 2 are kept.
					logger.warn("convertWeiSouToClient .targetType is not 1 or 2.mapWei:{}",JSON.toJSONString(mapWei).toString());
					continue;
				}
				
			}
		}
		result.put("searchedChat", listGroupId);
		result.put("pageNumber", pageNumber);
		result.put("pageSize", pageSize);
		result.put("totalCount", weiSouMap.get("count"));
		result.put("chatMessage", mapChatMessage);
		return result;
	}

	private String getUserIDByUsername(String username) {
		// Everything from the first "|" onward is dropped, so "u1|pc" becomes "u1"; names without
		// "|" are returned unchanged.
		if (username.contains("|")) {
			int index = username.indexOf("|");
			return username.substring(0, index);
		}
		return username;
	}
}
