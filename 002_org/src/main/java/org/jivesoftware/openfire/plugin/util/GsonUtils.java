/*
 * Thin static wrappers that serialize objects to JSON text and parse JSON text into a given type,
 * both through fastjson.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;

public class GsonUtils {

    public static String toJson(Object obj, Type type){
        return JSON.toJSONString(obj);
    }

    public static Object fromJson(String json, Type type){
        return JSON.parseObject(json,type);
    }
}
