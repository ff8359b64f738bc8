/*
 * Searches a user's chat messages, through the MegSearch full-text service when the WeiSou switch
 * is on and the MSGSEARCH module validates, or otherwise through database DAOs. chatSearch looks
 * for conversations that hold matching messages, with search hits aggregated per groupId, and the
 * four-argument convertWeiSouToClient turns each hit into a conversation entry carrying group
 * metadata. historySearch derives the conversation key from the user pair or the group id, then
 * normalizes the end time and the message-type list before querying. The two-argument converter
 * turns each hit into a record whose opBody is a JSON string. The class holds no state besides its
 * logger.
 */
package com.zalmevel.emessage.multirouter.messagemanager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.WeiSouPropertiesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.dao.ChatSearchIQDao;
import org.jivesoftware.openfire.plugin.dao.HistorySearchIQDao;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.plugin.util.DingUtil;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.fullsearch.interfaces.service.MegSearch;

/**
 * 查询历史消息工具类
 *
 */
public class HistoryMessageSearchUtil {

	private static final Logger logger = LoggerFactory.getLogger(HistoryMessageSearchUtil.class);

	/**
	 * 聊天查询
	 *
	 * @param pageNumber  页码
	 * @param pageSize    页面显示量
	 * @param keyword     关键字
	 * @param userId      用户ID
	 * @param senderId    发送人ID
	 * @param startTime   开始时间
	 * @param endTime     结束时间
	 * @return 消息列表
	 */
	public Map<String, Object> chatSearch(Integer pageNumber, Integer pageSize, String keyword, String senderId,
										  String startTime, String endTime, String userId) {
		// Only the five keys copied at the end reach the caller, so any other entries the backend
		// returns are dropped.
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String,Object> map = new HashMap<String, Object>();
		WeiSouPropertiesUtil weiSouPropertiesUtil = WeiSouPropertiesUtil.getInstance();
		//调用微搜接口是否可用
		if ( weiSouPropertiesUtil.isWeiSouEnable() && MegSearch.searchValidate("MSGSEARCH")) {
			// Raw maps are used because MegSearch.search takes untyped maps for parameters, sort
			// and aggregation.
			Map paramMap = new HashMap();
			paramMap.put("schemaType", "MSGSEARCH");
			if (StringUtils.isNotBlank(keyword)) {
				paramMap.put("keyword", keyword);
			}
			//如果结束日期没有时分秒，默认加上23:59:59
			if(endTime!=null&&!endTime.contains("23:59:59")&&!endTime.isEmpty()&&endTime.length()<=12) {
				endTime = endTime+" 23:59:59";
			}
			if (StringUtils.isNotBlank(startTime)) {
				paramMap.put("startTime", startTime);
			}
			if (StringUtils.isNotBlank(endTime)) {
				paramMap.put("endTime", endTime);
			}
			// Unlike historySearch, page values are put even when they are null.
			paramMap.put("pageNumber", pageNumber);
			paramMap.put("pageSize", pageSize);
			paramMap.put("targetType", "1,2");//只检索单聊和群聊
			paramMap.put("userid", userId);

			//在搜索的时候，如果传关键字进来，则只从 文本消息，文件，专属分享消息这几种类型中搜索
			//如果关键字为空，则从所有消息类型中搜索
			String msgType= "";
			// A blank keyword searches the full list of message classes. A keyword narrows the
			// search to text, attachment and custom-share messages.
			if(StringUtils.isBlank(keyword)){
				msgType = "RC:TxtMsg,RC:ImgMsg,RC:VcMsg,RC:LBSMsg,FW:attachmentMsg,FW:PersonCardMsg,FW:CMDMsg,FW:richTextMsg,FW:LinkMsg,FW:NewsMsg,FW:CustomShareMsg,FW:VoIPMsg,FW:Extension_Msg,RC:PublicNoticeMsg,FW:UniteMsg,RC:ExpMsg";
			}else{
				msgType = "RC:TxtMsg,FW:attachmentMsg,FW:CustomShareMsg";
			}
			paramMap.put("Classname", msgType);
			paramMap.put("searchType", "group");// 查询聊天要用group
			if(senderId!=null&&!senderId.isEmpty()) {
				paramMap.put("fromUserId", senderId);
			}

			Map sortMap = new HashMap();
			sortMap.put("ID", "false");

			Map aggMap = new HashMap();
			// Aggregating by groupId returns one hit per conversation, which is why the converter
			// reads a msgCount from each hit.
			aggMap.put("groupId", 1);//按groupId聚合

			String modeType = "MSGSEARCH";// 设置模块名
			MegSearch.searchValidate(modeType);// 校验模块是否可用
			Map<String, Object> weiSouMap = MegSearch.search(paramMap, sortMap, aggMap);
			// The four-argument overload builds the conversation list, and its page values echo
			// the inputs rather than the search response.
			map = convertWeiSouToClient(weiSouMap,pageNumber,pageSize,userId);

		} else if(JiveGlobals.getBooleanProperty("searchChatMsg", true)){
			// Database fallback, used only while the searchChatMsg property is true, which is its
			// default.
			ChatSearchIQDao chatSearchIQDao = new ChatSearchIQDao();
			map = chatSearchIQDao.searchChatId(pageNumber, pageSize, keyword, userId, senderId,
					startTime, endTime);
		}else{
			// An empty map makes all five result values null.
			map = new HashMap<String,Object>();
		}
		result.put("searchedChat", map.get("searchedChat"));
		result.put("pageNumber", map.get("pageNumber"));
		result.put("pageSize", map.get("pageSize"));
		result.put("totalCount", map.get("totalCount"));
		result.put("chatMessage", map.get("chatMessage"));
		return result;
	}

	/*
	 * 把微搜返回结果转换成客户端所需返回的格式
	 *
	 * @param weiSouMap
	 * @param pageNumber
	 * @param pageSize
	 * @param userId
	 * @return
	 */
	private Map<String,Object> convertWeiSouToClient(Map<String, Object> weiSouMap,Integer pageNumber, Integer pageSize,String userId){
		// The result has the same five keys that chatSearch copies.
		Map<String,Object> result = new HashMap<String,Object>();
		// The list keeps the order of the hits, while the map is keyed by targetId. A repeated
		// targetId appears twice in the list but leaves only its last detail map.
		List<String> listGroupId = new ArrayList<String>();
		Map<String, Map<String, String>> mapChatMessage = new HashMap<String, Map<String, String>>();

		// When the response has no result list, the list and map stay empty, but totalCount is
		// still read from the response.
		List<Map<String, Object>> listResult = (List) weiSouMap.get("result");
		if (null != listResult) {

			GroupManager groupManager = GroupManager.getInstance();
			for (int i = 0; i < listResult.size(); i++) {
				Map<String, Object> mapWei = listResult.get(i);

				// Missing fields become empty strings, so the equality checks below never see
				// null.
				String targetId = (null == mapWei.get("targetid")) ? "" : mapWei.get("targetid").toString();
				String targetType = (null == mapWei.get("targetType")) ? "" : mapWei.get("targetType").toString();//1单人 2群组
				String msgCount = (null == mapWei.get("msgCount")) ? "" : mapWei.get("msgCount").toString();

				String groupName = "";
				String groupIconUrl = "";
				Group group = null;
				// Default used when the group has no groupType property.
				String groupType = "0";
				Map<String, String> mapChatDetail = new HashMap<String, String>();
				// A group hit is kept only when the group is found. Any exception is logged and
				// the hit is skipped.
				if (targetType.equals("2")) {

					try {
						group = groupManager.getGroup(targetId);
						if (group != null) {
							groupName = group.getDescription();
							PersistableMap<String, String> groupProp = group.getProperties();
							if (groupProp != null && groupProp.containsKey("groupIconUrl")) {
								groupIconUrl = (String) groupProp.get("groupIconUrl");
							}
							if (groupProp != null && groupProp.containsKey("groupType")) {
								groupType = (String) groupProp.get("groupType");
							}
							String secretGroupType="0";
							if(groupProp != null && groupProp.containsKey("secretGroupType")) {
								secretGroupType = (String) groupProp.get("secretGroupType");
							}
							//是加密群聊则，获取targetid给客户端
							if("1".equals(secretGroupType)) {
								// For a secret group, the client also needs the per-user target id
								// looked up for this user and group.
								DatabaseUtil db = new DatabaseUtil();
								mapChatDetail.put("secretGroupTargetId", db.getSecretChatTargetId(userId, targetId));
							}

							listGroupId.add(targetId);
							mapChatDetail.put("msgCount", msgCount);
							mapChatDetail.put("targetId", targetId);
							mapChatDetail.put("targetType", targetType);
							mapChatDetail.put("groupName", groupName);
							mapChatDetail.put("groupIconUrl", groupIconUrl);
							mapChatDetail.put("groupType", groupType);
							mapChatDetail.put("secretGroupType", secretGroupType);
							mapChatMessage.put(targetId, mapChatDetail);
						}
					} catch (Exception e) {
						logger.error("convertWeiSouToClient .group not found.mapWei:{}",
										JSON.toJSONString(mapWei).toString());
					}

				}else if("1".equals(targetType)){

					// msgCount is set before the groupId check, but the detail map is stored only
					// on the path that resolves a target. Single chats get empty groupName and
					// groupIconUrl and no groupType or secretGroupType keys.
					mapChatDetail.put("msgCount", msgCount);

					String groupId = (null == mapWei.get("groupId")) ? "" : mapWei.get("groupId").toString();
					if(StringUtils.isNotBlank(groupId)){
						// A one-to-one groupId is "idA-idB". For userId "u1" and groupId "u1-u2",
						// the other side "u2" becomes the targetId. An id that itself contains "-"
						// yields more than two parts and is only logged.
						String[] arrayGroupId = groupId.split("-");
						if(arrayGroupId.length!=2){
							logger.warn("convertWeiSouToClient .arrayGroupId length is not 2.mapWei:{}",
									JSON.toJSONString(mapWei).toString());
						}else{
							if(userId.equals(arrayGroupId[0])){
								targetId = arrayGroupId[1];
							}else if(userId.equals(arrayGroupId[1])){
								targetId = arrayGroupId[0];
							}else{
								logger.warn("convertWeiSouToClient .arrayGroupId is not has userId.mapWei:{}",
										JSON.toJSONString(mapWei).toString());
								// A pair that does not include the current user is skipped
								// entirely.
								continue;
							}
							listGroupId.add(targetId);
							mapChatDetail.put("targetId", targetId);
							mapChatDetail.put("targetType", targetType);
							mapChatDetail.put("groupName", groupName);
							mapChatDetail.put("groupIconUrl", groupIconUrl);

							mapChatMessage.put(targetId, mapChatDetail);
						}
					}else{
						logger.warn("convertWeiSouToClient .groupId is null.mapWei:{}",
								JSON.toJSONString(mapWei).toString());
					}

				}else {
					logger.warn("convertWeiSouToClient .targetType is not 1 or 2.mapWei:{}",
							JSON.toJSONString(mapWei).toString());
				}
			}
		}
		result.put("searchedChat", listGroupId);
		result.put("pageNumber", pageNumber);
		result.put("pageSize",pageSize );
		// totalCount is the service's "count", not the size of the converted list.
		result.put("totalCount", weiSouMap.get("count"));
		result.put("chatMessage", mapChatMessage);

		return result;
	}


	/**
	 * 历史消息查询
	 *
	 * @param fromUserId  用户ID
	 * @param targetId    当前会话ID
	 * @param targetType  当前会话类型
	 * @param pageNumber  页码
	 * @param pageSize    页面显示量
	 * @param startTime 开始时间
	 * @param endTime  	结束时间
	 * @param keyword  关键字
	 * @param msgType    消息类型，多个以逗号分隔
	 * @param dataId  服务器消息ID
	 * @param orderType  排序类型
	 * @param senderId  发送人ID
	 * @return    历史消息
	 */
	public Map<String, Object> historySearch(String fromUserId, String targetId, Integer targetType, Integer pageNumber,
											 Integer pageSize, String startTime, String endTime, String keyword, String msgType, String dataId,
											 String orderType, String senderId) {
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Object> result = new HashMap<String, Object>();
		String groupId = "";
		// For these one-to-one types, the two ids are joined in case-insensitive order so both
		// participants get the same key. For example, from "b" to "a" gives "a-b", and from "a" to
		// "b" also gives "a-b".
		if(targetType==1||targetType==8||targetType==101||targetType==102||targetType==103||targetType==111) {
			if(fromUserId.compareToIgnoreCase(targetId)>=0) {//单聊的话则拼接groupId
				groupId = targetId+"-"+fromUserId;
			}else {
				groupId = fromUserId+"-"+targetId;
			}
			//8 101 102 103 111 分别对应 9 102 103 104 112
			if(targetType==8||targetType==101||targetType==102||targetType==103||targetType==111) {
				// The increment happens after groupId is built. The adjusted type is what the
				// database fallback receives.
				targetType++;
			}
		}else if(targetType==2) {
			// A group uses its own id as the key. Any other type leaves groupId empty, so no
			// groupId filter is sent.
			groupId = targetId;
		}

		//如果结束日期没有时分秒，默认加上23:59:59
		if(endTime!=null&&!endTime.contains("23:59:59")&&!endTime.isEmpty()&&endTime.length()<=12) {
			endTime = endTime+" 23:59:59";
		}

		//如果类型传入了图文混编，则把专属分享消息拼接进去
		if(msgType!=null&&!msgType.isEmpty()){
			if((msgType.contains("FW:LinkMsg")||msgType.equals("FW:richTextMsg"))&&!msgType.contains("FW:CustomShareMsg")){
				if(msgType.contains("FW:LinkMsg")&&!msgType.contains("FW:CustomShareMsg")&&!msgType.equals("FW:richTextMsg")){
					if(msgType.endsWith(",")){
						msgType = msgType + "FW:CustomShareMsg,FW:richTextMsg" ;
					}else{
						msgType = msgType + ",FW:CustomShareMsg,FW:richTextMsg" ;
					}
				}else if(msgType.contains("FW:richTextMsg")&&!msgType.contains("FW:CustomShareMsg")&&!msgType.equals("FW:LinkMsg")){
					if(msgType.endsWith(",")){
						msgType = msgType + "FW:CustomShareMsg,FW:LinkMsg" ;
					}else{
						msgType = msgType + ",FW:CustomShareMsg,FW:LinkMsg" ;
					}

				}
			}
		}

		WeiSouPropertiesUtil weiSouPropertiesUtil = WeiSouPropertiesUtil.getInstance();
		//调用微搜接口是否可用
		if (weiSouPropertiesUtil.isWeiSouEnable() && MegSearch.searchValidate("MSGSEARCH")) {
			Map paramMap = new HashMap();
			paramMap.put("schemaType", "MSGSEARCH");
			if (StringUtils.isNotBlank(groupId)) {
				paramMap.put("groupId",groupId);
			}
			// Null page values are left out of the request here, unlike in chatSearch.
			if (null != pageNumber) {
				paramMap.put("pageNumber", pageNumber);
			}
			if (null != pageSize) {
				paramMap.put("pageSize",pageSize);
			}
			if(senderId!=null&&!senderId.isEmpty()) {
				paramMap.put("fromUserId", senderId);
			}
			if (StringUtils.isNotBlank(startTime)) {
				paramMap.put("startTime", startTime);
			}
			if (StringUtils.isNotBlank(endTime)) {
				paramMap.put("endTime", endTime);
			}
			if (StringUtils.isNotBlank(keyword)) {
				paramMap.put("keyword",keyword);
			}
			paramMap.put("userid", fromUserId);

			/**
			 * 在搜索的时候，如果传关键字进来，则只从 文本消息，文件，专属分享消息 这几种类型中搜索
			 * 如果关键字为空，则从所有消息类型中搜索
			 */
			if(StringUtils.isBlank(msgType)){
				if(StringUtils.isBlank(keyword)){
					msgType = "RC:TxtMsg,RC:ImgMsg,RC:VcMsg,RC:LBSMsg,FW:attachmentMsg,FW:PersonCardMsg,FW:CMDMsg,FW:richTextMsg,FW:LinkMsg,FW:NewsMsg,FW:CustomShareMsg,FW:VoIPMsg,FW:Extension_Msg,RC:PublicNoticeMsg,FW:UniteMsg,RC:ExpMsg";
				}else{
					msgType = "RC:TxtMsg,FW:attachmentMsg,FW:CustomShareMsg";
				}
			}
			paramMap.put("Classname", msgType);

			if(StringUtils.isNotBlank(dataId)){
				paramMap.put("dataId", dataId);
			}


			Map sortMap = new HashMap();
			// Only orderType "1" sends "true". Blank or any other value sends "false".
			if(StringUtils.isNotBlank(orderType) &&  orderType.equals("1")){//排序：orderType为1时Datetime传true，否则传false
				sortMap.put("Datetime", "true");
			}else{
				sortMap.put("Datetime", "false");
			}


			// The aggregation map is empty, so hits come back as individual messages rather than
			// one per conversation.
			Map aggMap = new HashMap();

			Map<String, Object> weiSouMap = MegSearch.search(paramMap, sortMap, aggMap);
			List<Map<String, Object>> searchedHistory = convertWeiSouToClient(weiSouMap,fromUserId);
			map.put("searchedHistory", searchedHistory);
			// Page values come from the search response, not from the arguments.
			map.put("pageNumber", weiSouMap.get("pageNumber"));
			map.put("pageSize", weiSouMap.get("pageSize"));
			map.put("totalCount", weiSouMap.get("count"));

		}else{

			// The fallback receives fromUserId in its first two parameters and the adjusted
			// targetType.
			HistorySearchIQDao historySearchIQDao = new HistorySearchIQDao();
			map = historySearchIQDao.searchHistoryMsg(fromUserId, fromUserId, targetId, targetType, pageNumber,
					pageSize, startTime, endTime, keyword, msgType, dataId, orderType,senderId,null);
		}

		result.put("searchedHistory", map.get("searchedHistory"));
		result.put("pageNumber", map.get("pageNumber"));
		result.put("pageSize", map.get("pageSize"));
		result.put("totalCount", map.get("totalCount"));



		return map;
	}


	/*
	 * 转换微搜返回结果至客户端所需的格式
	 *
	 * @param weiSouMap
	 * @param loginUserId
	 */
	private List<Map<String, Object>> convertWeiSouToClient(Map<String, Object> weiSouMap,String loginUserId) {

		// Each hit becomes one record holding an opBody JSON string, sendTime, targetId and
		// fromUserId.
		List<Map<String, Object>> searchedHistory = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>>listResult = (List)weiSouMap.get("result");
		// A new formatter is made for each call because SimpleDateFormat is not thread-safe. Its
		// pattern must match the service's dateTime text.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(null!=listResult){
			for (int i = 0; i < listResult.size(); i++) {
				Map<String, Object> mapWei = listResult.get(i);
					JSONObject mapAddIn = new JSONObject();
					mapAddIn.put("imgUrl", mapWei.get("imageUrl"));
					// The numeric type comes from "classname"; a missing classname maps to the
					// default 6.
					mapAddIn.put("msgType", Integer.valueOf(getMsgTypeValueByName((null==mapWei.get("classname"))?"":mapWei.get("classname").toString())));
					mapAddIn.put("targetid", mapWei.get("targetid"));
					mapAddIn.put("chatdivid", mapWei.get("targetid"));
					mapAddIn.put("extra", mapWei.get("extra"));

					String objectName = (String) mapWei.get("objectName");

					mapAddIn.put("objectName", mapWei.get("objectName"));
					// The service's targetType is shifted down by one for the client, so "2"
					// becomes "1".
					mapAddIn.put("targetType", String.valueOf(Integer.parseInt((String) mapWei.get("targetType"))-1));
					// toUserid is filled from the hit's fromUserId.
					mapAddIn.put("toUserid", mapWei.get("fromUserId"));
					String msgContent = (String) mapWei.get("content");

					mapAddIn.put("content", mapWei.get("content"));
					mapAddIn.put("dataId", mapWei.get("dataId"));
					mapAddIn.put("timestamp", mapWei.get("msg_id"));

					//钉钉消息：当前用户校验不通过时转为文本消息
					if("FW:CMDMsg".equals(objectName)){
						DingUtil dingUtil = new DingUtil();
						int ding_id = dingUtil.getDingIdByMessageContent(msgContent);
						if(!dingUtil.chechUserDing(loginUserId,ding_id)){
							//还原钉钉消息的内容
							String newContent  = dingUtil.getDingContent(msgContent);
							mapAddIn.put("content", newContent);
							mapAddIn.put("objectName", "RC:TxtMsg");//类型变为文本消息
						}
					}



					Long sendTime = null;

					// sendTime is epoch milliseconds. It stays null when dateTime is absent or
					// does not parse.
					if (null != mapWei.get("dateTime")) {
						try {
							sendTime = simpleDateFormat.parse(mapWei.get("dateTime").toString()).getTime();// sendTime发消息的时间
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					Map<String, Object> mapAddOut = new HashMap<String, Object>();
					mapAddOut.put("opBody", mapAddIn.toString());
					mapAddOut.put("sendTime", sendTime);
					mapAddOut.put("targetId", mapWei.get("targetid"));
					mapAddOut.put("fromUserId", mapWei.get("fromUserId"));
					searchedHistory.add(mapAddOut);

			}
		}

		return searchedHistory;

	}

	/*
	 * 获取消息类型的int
	 *
	 * @param name
	 * @return
	 */
	private int getMsgTypeValueByName(String name){
		// Text maps to 1, image to 2, voice to 3 and location to 8. Every other name, including
		// the empty string, maps to 6.
		int result = 6;
		if("RC:TxtMsg".equals(name)){
			result = 1;
		}else if("RC:ImgMsg".equals(name)){
			result = 2;
		}else if("RC:VcMsg".equals(name)){
			result = 3;
		}else if("RC:LBSMsg".equals(name)){
			result = 8;
		}
		return result;
	}


}
