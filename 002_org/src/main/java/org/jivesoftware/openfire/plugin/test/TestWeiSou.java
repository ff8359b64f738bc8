/*
 * Runs a sample history-message search through MegSearch. main first calls initRmi, then
 * searchHistoryMessage builds three raw maps: query parameters (schema, paging, user, target
 * types, message class names, search type), a sort map on ID and an aggregation map on groupId. It
 * checks the schema with searchValidate and searches only if that passes.
 */
package org.jivesoftware.openfire.plugin.test;

import java.util.HashMap;
import java.util.Map;

import weaver.fullsearch.interfaces.service.MegSearch;

public class TestWeiSou {
    public static void searchHistoryMessage() {
        Map parmap = new HashMap();
        parmap.put("schemaType", "MSGSEARCH");
        parmap.put("pageNumber", 1);
        parmap.put("pageSize", 10);
        parmap.put("userid", "7316");
        parmap.put("targetType", "1,2");
        String msgType = "RC:TxtMsg,RC:ImgMsg,RC:VcMsg,RC:LBSMsg,FW:attachmentMsg,FW:PersonCardMsg,FW:richTextMsg,FW:LinkMsg,FW:NewsMsg,FW:CustomShareMsg,FW:VoIPMsg,FW:Extension_Msg,RC:PublicNoticeMsg";
        parmap.put("Classname", msgType);
        parmap.put("searchType", "group");

        Map sortmap = new HashMap();
        sortmap.put("ID", "false");

        Map aggMap = new HashMap();
        aggMap.put("groupId", 1);

        // When searchValidate returns false, no search runs and nothing is printed.
        boolean flag = MegSearch.searchValidate("MSGSEARCH");
        if (flag) {
            Map result = MegSearch.search(parmap, sortmap, aggMap);
            System.out.println(result.toString());
        }
    }

    public static void main(String[] args) {
        // initRmi runs before searchHistoryMessage, so the MegSearch calls come after it.
        MegSearch.initRmi("192.168.0.102", "2098");

        searchHistoryMessage();
    }
}
