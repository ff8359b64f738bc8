/*
 * Each getter looks up a member and returns null when the member is missing or JSON null.
 * Otherwise it converts through Gson's getAs methods, which throw when the value cannot be
 * converted.
 */
package com.zalmevel.sdk.dingtalk.util.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads values of a JSON object; a missing or null member gives null.
 */
public class GsonHelper {

    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    public static boolean isNotNull(JsonElement element) {
        return !isNull(element);
    }

    public static String getAsString(JsonElement element) {
        return isNull(element) ? null : element.getAsString();
    }

    public static String getString(JsonObject json, String property) {
        return getAsString(json.get(property));
    }

    /**
     * A JSON string is parsed with Boolean.parseBoolean, so "true" gives true. A number such as 1
     * gives false, because it is not a JSON boolean and its text is not "true".
     */
    public static Boolean getBoolean(JsonObject json, String property) {
        JsonElement element = json.get(property);
        return isNull(element) ? null : element.getAsBoolean();
    }

    public static Long getLong(JsonObject json, String property) {
        JsonElement element = json.get(property);
        return isNull(element) ? null : element.getAsLong();
    }

    /**
     * Builds a Long[] of the same length as the array. A JSON null inside the array is not mapped
     * to null: getAsLong on it throws. A member that is not an array also throws, from
     * getAsJsonArray.
     */
    public static Long[] getLongArray(JsonObject json, String property) {
        JsonElement element = json.get(property);
        if (isNull(element)) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        Long[] values = new Long[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).getAsLong();
        }
        return values;
    }
}
