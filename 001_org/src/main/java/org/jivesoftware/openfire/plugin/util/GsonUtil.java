/*
 * Converts objects to and from JSON with fastjson. toJson ignores its type argument, while
 * fromJson uses it as the target type.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;

public class GsonUtil {
    public static String toJson(Object obj, Type type) {
        return  JSON.toJSONString(obj);
    }

    public static Object fromJson(String str, Type type) {
        return JSON.parseObject(str, type);
    }
}
