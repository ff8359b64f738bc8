/*
 * Searches the messages of one conversation for a get IQ. The query JSON gives the target, paging,
 * time range, keyword, message types, sender, sort order and an anchor, and these are normalized
 * first. The search then runs either through HistorySearchIQDao against the database, or, when the
 * WeiSou switch is on and MegSearch validates, through MegSearch.search. Hits from the index are
 * reshaped by convertWeiSouToClient. If the index returns no result list and does not report a
 * count of zero, the search falls back to the DAO using the paging the index reported. Both paths
 * fill one map, whose four fields become the JSON reply.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.WeiSouPropertiesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.dao.HistorySearchIQDao;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.jivesoftware.openfire.plugin.util.DingUtil;
import org.jivesoftware.openfire.plugin.util.JIDUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

import weaver.fullsearch.interfaces.service.MegSearch;

/**
 * 
 * -- 消息搜索
 */

public class HistorySearchIQHandler extends IQHandler{
	private static final Logger logger = LoggerFactory.getLogger(HistorySearchIQHandler.class);
    private IQHandlerInfo iqHandlerInfo;
    /**
     * This namespace is the one under which getInfo registers this handler for query IQs.
     */
    private String namespace="http://zalmevel.com.cn/history/search";
	// exclusion for gray bar / 表示是提醒消息，资讯在单聊/群聊/客户群里面变成灰条需要添加的消息体类型
	public static final List<String> GRAY_BAR_TYPE = new ArrayList<String>();
	// 移动端定义全量需要特殊处理的消息类型
	public static final List<String> FULL_AMOUNT_TYPE;
	
	static {
		// For message types in either list, convertWeiSouToClient merges the fullAmount JSON into
		// the converted message body.
		GRAY_BAR_TYPE.add("RC:DizNtf");
		GRAY_BAR_TYPE.add("RC:InfoNtf");
		GRAY_BAR_TYPE.add("FW:InfoNtf");
		GRAY_BAR_TYPE.add("RC:InfoNtfVote");
		FULL_AMOUNT_TYPE = new ArrayList<String>();
		FULL_AMOUNT_TYPE.add("RC:VcMsg"); // 语音消息
		FULL_AMOUNT_TYPE.add("RC:LBSMsg"); // 地理位置消息
		
	}

    public HistorySearchIQHandler() {
        super("HistorySearchIQHandler");
        iqHandlerInfo=new IQHandlerInfo("query",namespace);
    }


    @Override
    public IQHandlerInfo getInfo() {
        return iqHandlerInfo;
    }

    @Override
    public IQ handleIQ(IQ packet) throws UnauthorizedException {

        JID fromJID = packet.getFrom();
        if (fromJID == null) {
            return null;
        }
        
        
        String userName = fromJID.getNode();//登陆的用户
        String loginUserId = "";
        // Example: a node "u1|web" gives loginUserId "u1". A node without "|" leaves it empty, and
        // that empty id is still passed to both the DAO and the search.
        if(userName.contains("|")) {
        	loginUserId = userName.substring(0, userName.indexOf("|"));
        }
        
        String elementText = packet.getElement().elementText("query");
        JSONObject json = JSON.parseObject(elementText);
        HashMap<String, Object> result = new HashMap<String, Object>();
        if(packet.getType().equals(IQ.Type.get)){
            //是查询类型   
        	String fromUserId = JIDUtil.conNodeToID(userName);
        	String targetId = json.getString("targetId");
        	Integer targetType = json.getInteger("targetType");
        	//查询的参数组装
        	Integer pageNumber = json.getInteger("pageNumber");
        	// Paging defaults to page 1 with 10 items when either key is absent.
        	if (null == pageNumber) {
        		pageNumber = 1;
        	}
        	Integer pageSize = json.getInteger("pageSize");
        	if (null == pageSize) {
        		pageSize = 10;
        	}
        	// Unlike the plain history handler, an s_assist target of type 102 is searched as
        	// single-chat type 1.
        	if(targetId != null && targetId.contains("s_assist") && targetType == 102) {
        		targetType = 1;
			}
        	
        	String groupId = "";//fromUserId和targetId组成的group_id
        	// Single-chat types build a group id from both ids, with the one that sorts first
        	// (ignoring case) placed first. Example: from "b" and target "a" give "a-b". Group
        	// type 2 uses targetId as is, and other types leave the group id empty, which the
        	// index branch then leaves out.
        	if (targetType == 1 || targetType == 8 || targetType == 101 || targetType == 102 || targetType == 103 || targetType == 111) {//1:单聊   8：单聊地理信息   101单聊vc消息
        		if (fromUserId.compareToIgnoreCase(targetId) >= 0) {
        			groupId = targetId+"-"+fromUserId;
        		}else {
        			groupId = fromUserId+"-"+targetId;
        		}
        		//为了兼容单聊表查询参数targetType比群聊表加一
        		if (targetType == 8 || targetType == 101 || targetType == 102 || targetType == 103 || targetType == 111) {
        			// Example: 8 becomes 9 and 101 becomes 102, while type 1 stays 1. The shifted
        			// value only reaches the DAO, since the index branch filters by groupId.
        			targetType = targetType + 1;//检索条件targetType经过格式化
        		}
        	}else if (targetType == 2) {
        		groupId = targetId;
        	}
        	
        	
        	String startTime = json.getString("startTime");//查询的开始时间
        	
        	String endTime = json.getString("endTime");//查询的结束时间
        	// A date-only value of at most 12 characters gets " 23:59:59" appended, so the whole
        	// last day is included. Values that already hold that time, or are longer, are left
        	// unchanged.
        	if (endTime != null && !endTime.contains("23:59:59") && !endTime.isEmpty() && endTime.length() <= 12) {//yyyy-MM-dd格式
        		endTime = endTime +" 23:59:59";
        	}
        	String keyword = json.getString("keyword");//查询的关键字
        	String msgType = json.getString("msgType");//查询的类型 解析成类型
        	
        	
        	//自定义消息涉及两类msgType，需加上一类
        	if (msgType != null && !msgType.isEmpty() && msgType.contains("FW:LinkMsg") && !msgType.contains("FW:CustomShareMsg")) {
        		if (msgType.endsWith(",")) {
        			msgType +="FW:CustomShareMsg";
        		}else {
        			msgType +=",FW:CustomShareMsg";
        		}
        	}
        	
        	String dataId = json.getString("dataId");//查询的数据id，支持上翻页
        	String msgId = null;//查询的消息id，支持点击一条查询前后聊天记录
        	
        	// A msgId is resolved to a dataId only when no dataId was sent, so an explicit dataId
        	// wins.
        	if (null != json && json.containsKey("msgId") && (null == dataId || dataId.isEmpty())) {
        		msgId = json.getString("msgId");
        		DatabaseUtil db = new DatabaseUtil();
        		dataId = db.getDataIdByMsgId(msgId);
        	}
        	
        	String orderType = json.getString("orderType");//排序方式 时间顺序或逆序
        	String senderId = null;

        	if (null != json && json.containsKey("senderId")) {
        		senderId = json.getString("senderId");
        	}

        	// totalCount stays null unless the index reports a count, and it is handed to the DAO
        	// either way.
        	Long totalCount = null;//搜索的总数量
        	
        	Map<String,Object> map = new HashMap<String, Object>();
        	
        	/**--------------------------DIY GET SEARCH HISTORY MSG LIST-----------------------**/
            WeiSouPropertiesUtil w = WeiSouPropertiesUtil.getInstance();
            // The database path is used when the switch is off or when MegSearch rejects the
            // MSGSEARCH schema.
            if(!w.isWeiSouEnable() || !MegSearch.searchValidate("MSGSEARCH")) {//开关为0 不使用微搜
            	HistorySearchIQDao historySearchIQDao = new HistorySearchIQDao();
            	map = historySearchIQDao.searchHistoryMsg(loginUserId,fromUserId, targetId, targetType, pageNumber,pageSize, startTime,  endTime, keyword, msgType, dataId, orderType, senderId,totalCount);
            }else {//开关为1 使用微搜
            	Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("schemaType", "MSGSEARCH");
				// Each filter is added only when it has a value, so blank values stay out of the
				// index query.
				if (StringUtils.isNotBlank(groupId)) {
					paramMap.put("groupId", groupId);
				}
				
				if (null != pageNumber) {
					paramMap.put("pageNumber", pageNumber);
				}
				if (null != pageSize) {
					paramMap.put("pageSize", pageSize);
				}
				if (null != senderId && !senderId.isEmpty()) {
					// The requested senderId filters on the fromUserId field of indexed messages.
					paramMap.put("fromUserId", senderId);
				}
				if (StringUtils.isNotBlank(startTime)) {
					paramMap.put("startTime", startTime);
				}
				if (StringUtils.isNotBlank(endTime)) {
					paramMap.put("endTime", endTime);
				}
				if (StringUtils.isNotBlank(keyword)) {
					paramMap.put("keyword", keyword);
				}
				paramMap.put("userid", loginUserId);
				// With no types given, a search with a keyword covers only text, attachment and
				// custom-share messages. A search without a keyword, such as loading the messages
				// around one clicked message, covers the full type list.
				if (StringUtils.isBlank(msgType)) {//消息类型为空时，1、通过聊天记录框搜索时，为空时查FW:attachmentMsg,FW:CustomShareMsg RC:TxtMsg  2、 点击一条消息查询其附近消息时就没有关键字
					if (StringUtils.isBlank(keyword)) {
						msgType = "RC:TxtMsg,RC:ImgMsg,RC:VcMsg,RC:LBSMsg,FW:attachmentMsg,FW:PersonCardMsg,FW:CMDMsg,FW:richTextMsg,FW:LinkMsg,FW:NewsMsg,FW:CustomShareMsg,FW:VoIPMsg,FW:Extension_Msg,RC:PublicNoticeMsg,FW:UniteMsg,RC:ExpMsg";
					}else {
						msgType = "RC:TxtMsg,FW:attachmentMsg,FW:CustomShareMsg";
					}
					
				}
				paramMap.put("Classname", msgType);
				// An anchor dataId resets pageNumber to 1, overriding the requested page.
				if (StringUtils.isNotBlank(dataId)) {
	        		paramMap.put("dataId", dataId);
	        		paramMap.put("pageNumber", 1);
	            }
				Map<String,Object> sortMap = new HashMap<String, Object>();
				// Only an orderType of "1" sends "true" for Datetime; any other or missing value
				// sends "false".
				if (StringUtils.isNotBlank(orderType) && orderType.equals("1")) {
					sortMap.put("Datetime", "true");
				}else {
					sortMap.put("Datetime", "false");
				}
				
				Map<String,Object> aggMap = new HashMap<String, Object>();
				Map<String, Object> weiSouMap = MegSearch.search(paramMap, sortMap,aggMap);
				
				// A result key means the index answered the search, so its hits are converted and
				// its own paging and count are returned.
				if (null != weiSouMap && weiSouMap.containsKey("result")) {//查询微搜库结果之后，组装下去结果，传给客户端
					List<Map<String, Object>> searchedHistory = new ArrayList<Map<String, Object>>(); 
					searchedHistory = convertWeiSouToClient(weiSouMap,loginUserId);///转换微搜返回的结果给客户端
					
					map.put("searchedHistory", searchedHistory);
					map.put("pageNumber", weiSouMap.get("pageNumber"));
					map.put("pageSize", weiSouMap.get("pageSize"));
					map.put("totalCount", weiSouMap.get("count"));
				}else {//微搜库保存最后一条数据后的数据
					// Without a result list, the index's paging is taken over. A reported
					// pageNumber also drops the dataId anchor before any fallback to the DAO.
					if (null != weiSouMap && weiSouMap.containsKey("pageNumber")) {
						pageNumber = (Integer) weiSouMap.get("pageNumber");
						dataId = null;
					}
					
					if (null != weiSouMap && weiSouMap.containsKey("pageSize")) {
						pageSize = (Integer) weiSouMap.get("pageSize");
					}
					
					if (null != weiSouMap && weiSouMap.containsKey("count")) {
						totalCount = Long.parseLong(weiSouMap.get("count").toString());
					}
					
					// A count of exactly zero returns an empty list without touching the database.
					// A missing or nonzero count falls back to the DAO with the adjusted paging.
					if (null != totalCount && totalCount == 0) {//微搜数量为0时直接返回空结果，否则交给数据库查询
						map.put("pageNumber", weiSouMap.get("pageNumber"));
						map.put("pageSize", weiSouMap.get("pageSize"));
						map.put("totalCount", weiSouMap.get("count"));
						map.put("searchedHistory", new ArrayList<Map<String, Object>>());
					}else {
						HistorySearchIQDao historySearchIQDao = new HistorySearchIQDao();
		            	map = historySearchIQDao.searchHistoryMsg(loginUserId,fromUserId, targetId, targetType, pageNumber,pageSize, startTime, endTime, keyword, msgType, dataId, orderType, senderId,totalCount);
	            	}
					
				}
            }
        	
        	//封装结果
        	result.put("searchedHistory", map.get("searchedHistory"));
        	// Only these four keys reach the client, whichever path filled the map.
        	result.put("pageNumber", map.get("pageNumber"));
        	result.put("pageSize", map.get("pageSize") );
        	result.put("totalCount", map.get("totalCount"));
        	
        	// 返回组装好的响应体
        	IQ resultIq = IQ.createResultIQ(packet);
        	Element element = resultIq.getElement().addElement("query");
        	element.addText(JSON.toJSONString(result));
        	return resultIq;
        }else{
            logger.error("非法的iq请求类型，包内容为：{}",packet.toString());
            return null;
        }
    }
    
    /**
     * Turns each index hit into a client entry made of an opBody JSON string, which holds the
     * message fields, plus sendTime, targetId and fromUserId. A missing result list yields an
     * empty list. A command message whose ding does not include loginUserId is downgraded to plain
     * text.
     */
    public List<Map<String, Object>> convertWeiSouToClient(Map<String, Object> weiSouMap,String loginUserId) {
    	
    	List<Map<String, Object>> searchedHistory = new ArrayList<Map<String, Object>>(); 
    	Map<String, Object> mapAddOut =null;
    	List<Map<String, Object>> listResult = (List<Map<String, Object>>)weiSouMap.get("result");
		// SimpleDateFormat instances are not thread-safe, so both formatters stay local to the
		// call.
		SimpleDateFormat SDF_SIMPLE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//格式yyyy-MM-dd HH:mm:ss

		SimpleDateFormat SDF_ALL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");//格式yyyy-MM-dd HH:mm:ss.SSS
		
		if (null != listResult) {
			for (int i = 0; i < listResult.size(); i++) {//组装返回的结果
				Map<String, Object> mapWei = listResult.get(i);
				JSONObject mapAddIn = new JSONObject();
				mapAddIn.put("imgUrl", mapWei.get("imageUrl"));
				// classname is mapped to a numeric msgType, and a missing classname maps to the
				// default of 6.
				mapAddIn.put("msgType", getMsgTypeValueByName(mapWei.get("classname")==null?"":mapWei.get("classname").toString()));// objectName
				mapAddIn.put("targetid", mapWei.get("targetid"));
				mapAddIn.put("chatdivid", mapWei.get("targetid"));//新增chatdivid
				mapAddIn.put("extra", mapWei.get("extra"));

				String objectName = (String)mapWei.get("objectName");
				mapAddIn.put("objectName", mapWei.get("objectName"));
				// The indexed targetType is one higher than the client's; for example, "2" becomes
				// "1". A missing or non-numeric value makes parseInt throw, which ends the whole
				// conversion.
				mapAddIn.put("targetType", String.valueOf(Integer.parseInt((String)mapWei.get("targetType")) - 1));// targetType

				// The sender's id is stored under toUserid in the body.
				mapAddIn.put("toUserid", mapWei.get("fromUserId"));
				String msgContent = (String)mapWei.get("content");
				mapAddIn.put("content", mapWei.get("content"));
				mapAddIn.put("dataId", mapWei.get("dataId"));
				mapAddIn.put("timestamp", mapWei.get("msg_id"));//新增timestamp
				//cmd消息特殊处理
                if("FW:CMDMsg".equals(objectName)){
					DingUtil dingUtil = new DingUtil();

					int ding_id = dingUtil.getDingIdByMessageContent(msgContent);
					// When loginUserId is not a recipient of the command's ding, the body shows
					// only the command's extracted text, as a plain text message.
					if(!dingUtil.chechUserDing(loginUserId, ding_id)){//如果用户不是消息接收人，消息类型转为文本，content获取消息中的文本
						String newContent = dingUtil.getDingContent(msgContent);
						mapAddIn.put("content", newContent);
						mapAddIn.put("objectName","RC:TxtMsg");
					}
                }

				//灰条提示的消息、语音消息、地理位置消息的处理
				if (HistorySearchIQHandler.GRAY_BAR_TYPE.contains(objectName) || HistorySearchIQHandler.FULL_AMOUNT_TYPE.contains(objectName)) {
					String fullAmount = (String)mapWei.get("fullAmount");
					if (null != fullAmount && !fullAmount.isEmpty()) {
						JSONObject fullAmountObj = JSONObject.parseObject(fullAmount);
						for (String key : fullAmountObj.keySet()) {
							if (!mapAddIn.containsKey(key)) {
								mapAddIn.put(key, fullAmountObj.getString(key));
							}
						}
					}
				}
				
				Long sendTime = null;
				if (null != mapWei.get("dateTime")) {
					try {
						String dateTime = mapWei.get("dateTime").toString();
						// Three forms are accepted: epoch milliseconds, a 19-character value in
						// seconds, or otherwise the millisecond format. A parse failure is printed
						// and leaves sendTime null.
						if (StringUtils.isNumeric(dateTime)) {//dateTime是时间戳格式
							sendTime = Long.parseLong(dateTime);
						} else if (dateTime.length() == 19) {//dateTime是格式：yyyy-MM-dd HH:mm:ss
							sendTime = SDF_SIMPLE.parse(dateTime).getTime();
						}else {//yyyy-MM-dd HH:mm:ss.SSS
							sendTime = SDF_ALL.parse(dateTime).getTime();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mapAddOut = new HashMap<String, Object>();
				// The body travels as a JSON string, not as a nested object.
				mapAddOut.put("opBody", mapAddIn.toString());
				mapAddOut.put("sendTime", sendTime);
				mapAddOut.put("targetId", mapWei.get("targetid"));
				mapAddOut.put("fromUserId", mapWei.get("fromUserId"));
				searchedHistory.add(mapAddOut);
			}
			
		}
		return searchedHistory;
    }
    
    /**
	 * 将微搜搜索结果的消息类型转换成客户端定义的类型 objectName
	 * 
	 * @param name
	 *            val
	 * @Return int
	 */
    private int getMsgTypeValueByName(String name) {
    	// Example: RC:TxtMsg gives 1, RC:ImgMsg gives 2, RC:VcMsg gives 3 and RC:LBSMsg gives 8.
    	// Any other name, including an empty one, keeps 6.
    	int result = 6;
		if ("RC:TxtMsg".equals(name)) {// 文本消息
			result = 1;
		} else if ("RC:ImgMsg".equals(name)) {// 图片消息
			result = 2;
		} else if("RC:VcMsg".equals(name)) {// 语音消息
			result = 3;
		} else if("RC:LBSMsg".equals(name)) {// 地理位置消息
			result = 8;
		}
		return result;
	}
}
