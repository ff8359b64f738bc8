/*
 * Entry point for group-message search: it turns the node name into a user id, then either queries
 * the MegSearch full-text service or falls back to SearchGroupMsgDbUtil. MegSearch is used when
 * WeiSouPropertiesUtil reports it enabled and "MSGSEARCH" validates. Both paths return the same
 * map shape, pageNumber, pageSize, totalCount and allGroups, so callers need not know which path
 * ran, and both fill group details from GroupManager and leave out secret groups.
 */
package org.jivesoftware.openfire.plugin.searchMsg;

import com.alibaba.fastjson.JSON;
import com.zalmevel.util.WeiSouPropertiesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.util.PersistableMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.fullsearch.interfaces.service.MegSearch;

public class SearchGroupMsgUtil {

    private static final Logger logger = LoggerFactory.getLogger(SearchGroupMsgUtil.class);




    /**
     * The arguments come in the order pageSize then pageNumber, the reverse of searchChatId, which
     * is why the call below swaps them.
     */
    public static Map<String, Object> searchGroupMsg(Integer pageSize, Integer pageNumber, String keyword, String userNode) {
        Map<String, Object> result = new HashMap<String, Object>();

        String userId = getRealIdByNode(userNode);
        WeiSouPropertiesUtil w = WeiSouPropertiesUtil.getInstance();
        if (w.isWeiSouEnable() && MegSearch.searchValidate("MSGSEARCH")) {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("schemaType", "MSGSEARCH");
            // A blank keyword is not sent at all, so the service search runs with only the other
            // filters.
            if(StringUtils.isNotBlank(keyword)) {
                paramMap.put("keyword", keyword);
            }
            paramMap.put("pageNumber", pageNumber);
            paramMap.put("pageSize", pageSize);
            //只查群聊
            String targetType = "2";
            paramMap.put("targetType", targetType);
            paramMap.put("userid", userId);
            // On this path, these three classes are requested whether or not a keyword is given,
            // unlike the database path, which widens the list when the keyword is blank.
            String msgType = "RC:TxtMsg,FW:attachmentMsg,FW:CustomShareMsg";
            paramMap.put("Classname", msgType);
            paramMap.put("searchType", "group");
            Map<String, Object> sortMap = new HashMap<String, Object>();
            sortMap.put("ID", "false");
            //按groupId字段分组
            Map<String, Object> aggMap = new HashMap<>();
            // Aggregating on groupId gives results per group, matching the GROUP BY in the
            // database query.
            aggMap.put("groupId", 1);
            MegSearch.searchValidate("MSGSEARCH");
            Map<String, Object> weiSouMap = MegSearch.search(paramMap, sortMap, aggMap);
            result = convertWeiSouToClient(weiSouMap, pageNumber, pageSize, userId);
        } else {
            SearchGroupMsgDbUtil searchGroupMsgDbUtil = new SearchGroupMsgDbUtil();
            result = searchGroupMsgDbUtil.searchChatId(pageNumber, pageSize,keyword,userId);
        }

        return result;
    }

    /**
     * 搜索引擎返回值 转成客户端所需格式
     */
    private static Map<String, Object> convertWeiSouToClient(Map<String, Object> weiSouMap, Integer pageNumber, Integer pageSize, String userId) {
        Map<String, Object> result = new HashMap<String, Object>();
        //会话详细信息map
        List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
        // If the service returns no "result" list, allGroups is empty but totalCount is still
        // taken from "count".
        List<Map<String, Object>> listResult = (List<Map<String, Object>>)weiSouMap.get("result");
        if(null != listResult) {
            GroupManager groupManager = GroupManager.getInstance();
            for (int i = 0; i < listResult.size(); i++) {
                Map<String, Object> mapWei = listResult.get(i);
                // The service entries use the lowercase key "targetid". Missing values become
                // empty strings, so an entry without targetType is skipped.
                String targetId = mapWei.get("targetid") == null ? "" : mapWei.get("targetid").toString();
                String targetType = mapWei.get("targetType") == null ? "" : mapWei.get("targetType").toString();
                String msgCount = mapWei.get("msgCount") == null ? "" : mapWei.get("msgCount").toString();
                String groupName = "";
                String groupIconUrl = "";
                String groupType = "0";
                Group group = null;
                Map<String, String> groupInfo = new HashMap<>();

                if (targetType.equals("2")) {  //群组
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
                            String secretGroupType = "0";
                            if (groupProp != null && groupProp.containsKey("secretGroupType")) {
                                secretGroupType = (String) groupProp.get("secretGroupType");
                            }
                            if ("1".equals(secretGroupType)) {
                                continue;
                            }
                            groupInfo.put("groupId", targetId);
                            groupInfo.put("groupName", groupName);
                            groupInfo.put("groupIconUrl", groupIconUrl);
                            groupInfo.put("msgCount", msgCount);
                            groupInfo.put("groupType", groupType);
                            groupInfo.put("secretGroupType", secretGroupType);
                            groups.add(groupInfo);
                        }
                    } catch (Exception e) {
                        // A failed group lookup logs the whole entry as JSON and leaves it out of
                        // the list.
                        logger.error("convertWeiSouToClient .group not found.mapWei:{}", JSON.toJSONString(mapWei).toString());
                    }
                }
            }
        }

        result.put("pageNumber", pageNumber);
        result.put("pageSize", pageSize);
        // The service count is passed through unchanged, so it can include secret groups that were
        // filtered out above.
        result.put("totalCount", weiSouMap.get("count"));
        result.put("allGroups", groups);

        return result;
    }



    /**
     * For example, "push|abc" gives "-1", "123|pc" gives "123", "|abc" gives "-1", and "123" is
     * returned unchanged.
     */
    private static String getRealIdByNode(String username) {
        // push| 前缀返回 -1
        if (username.startsWith("push|")) {
            return "-1";
        }

        // 去除端标记
        int i = username.indexOf("|");
        if (i > 0) {
            return username.substring(0, i);
        } else if (i == 0) {
            return "-1";
        } else {
            return username;
        }
    }
}
