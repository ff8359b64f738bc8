package com.zalmevel.emobile.module.e10.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.core.util.cache.CommonCacheModule;
import com.zalmevel.emobile.core.util.cache.CommonCacheUtils;
import com.zalmevel.emobile.module.e10.entity.E10IntegrateEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Calls to the E10 system: its access token per corp is kept in the default cache.
 */
public class E10ManagerUtil {

    /**
     * For example corp "c1" gives "E10Token:c1"; reading and clearing the token must build the key
     * the same way.
     */
    private static String tokenKey(String emCorpid) {
        return "E10Token:" + emCorpid;
    }

    /**
     * Headers that sign a call in, with the corp's cached access token.
     */
    public static Map<String, String> getE10ValidateHeader(E10IntegrateEntity info) {
        Map<String, String> headers = new HashMap<String, String>();
        // With no cached token the header is left out, and the map comes back empty, never null.
        Object token = CommonCacheUtils.getCache(CommonCacheModule.DEFAULTCACHE, tokenKey(info.getEmCorpid()));
        if (token != null) {
            headers.put("access_token", token.toString());
        }
        return headers;
    }

    /**
     * After this, headers for the corp carry no access_token until a token is cached again.
     */
    public static void clearTokenCache(String emCorpid) {
        CommonCacheUtils.removeCache(CommonCacheModule.DEFAULTCACHE, tokenKey(emCorpid));
    }

    /**
     * An E10 answer as a reply: its errcode and errmsg, and its other fields as they are; no answer is an error.
     */
    public static R JsonNode2R(JsonNode result) {
        if (result == null) {
            return R.error();
        }
        // A missing errcode reads as 0, because path gives a missing node rather than null.
        R r = R.error(result.path("errcode").asInt(), result.path("errmsg").asText());
        Iterator<Map.Entry<String, JsonNode>> fields = result.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            // Skipped so the raw nodes do not overwrite the two values already set on the reply.
            if (!"errcode".equals(field.getKey()) && !"errmsg".equals(field.getKey())) {
                r.put(field.getKey(), field.getValue());
            }
        }
        return r;
    }
}
