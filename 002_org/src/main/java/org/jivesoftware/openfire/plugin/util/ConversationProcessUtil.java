/*
 * Removes some conversations from a result map for clients other than "pc". It drops each entry
 * whose targettype is above 100 and whose targetid contains any id listed in the comma-separated
 * property xmpp.noconver.application. Other entries keep their order in a new list. Only the
 * "conversations" value of a copied map is replaced.
 */
package org.jivesoftware.openfire.plugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationProcessUtil {
    private static final Logger Log = LoggerFactory.getLogger(ConversationProcessUtil.class);

    /*
    * 过滤系统号
    * */
    public static Map<String, Object> processConversation(Map<String, Object> conversations, String resource) {
        // "pc" clients receive the same map instance, unfiltered.
        if ("pc".equals(resource)) {
            return conversations;
        } else {
            // The copy is shallow, so the caller's map keeps its original list.
            Map<String, Object> result = new HashMap<>(conversations);
            String services_no_convs = JiveGlobals.getProperty("xmpp.noconver.application");
            if (services_no_convs == null || services_no_convs.isEmpty()) {
                return result;
            } else
                try {
                    Set<String> convs = new HashSet<>();
                    // "a,b" yields {a, b}, and a value without a comma becomes one entry; pieces
                    // are not trimmed, so "a, b" holds " b".
                    if (services_no_convs.contains(",")) {
                        String[] array = services_no_convs.split(",");
                        for (int i = 0; i < array.length; i++) {
                            convs.add(array[i]);
                        }
                    } else {
                        convs.add(services_no_convs);
                    }
                    // A missing "conversations" key throws on iteration, and the catch below
                    // returns the unfiltered copy.
                    List<Map<String, String>> convList = (List<Map<String, String>>) conversations.get("conversations");
                    List<Map<String, String>> cons = new ArrayList<>();
                    for (Map<String, String> con : convList) {
                        String targettype = con.get("targettype");
                        String targetid = con.get("targetid");
                        boolean flag = false;
                        // A non-numeric targettype throws NumberFormatException, which abandons
                        // filtering for the whole list.
                        Integer targetType = Integer.parseInt(targettype);
                        // Type 101 with targetid "x_svc1" and a listed "svc1" is dropped. Type 100
                        // is always kept.
                        if (targetType > 100) {
                            for (String s : convs) {
                                if (s != null && targetid.contains(s)) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                        if (!flag)
                            cons.add(con);
                    }
                    result.put("conversations", cons);
                } catch (Exception e) {
                    // On failure, result still holds the original conversations list from the
                    // copy.
                    Log.error("ConversationProcessUtil,processConversation ,error:{},conversations:{},e:{}", e.getMessage(), conversations, e);
                }
            return result;
        }
    }
}
