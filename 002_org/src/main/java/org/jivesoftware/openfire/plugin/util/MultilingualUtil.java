/*
 * Picks one language's text out of a JSON object keyed by language code. It falls back to English,
 * then Chinese, then the first key. Input that fails to parse is returned as it is.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultilingualUtil {
    private static final Logger Log = LoggerFactory.getLogger(MultilingualUtil.class);

    public static String formatMultiLang(String jsonString,String lang){
        // A missing, empty or purely numeric lang defaults to zh, so "1" or "-3" becomes zh.
        if(lang ==null||lang.isEmpty()||isInteger(lang)){
            lang ="zh";
        }
        String langName = null;
        try {
            JSONObject json= JSON.parseObject(jsonString);
            if(json!=null){
                if(json.containsKey(lang)){
                    langName =json.getString(lang);
                }
                // A value that is empty counts as missing, so an empty entry for the chosen
                // language falls through to en.
                if(langName==null || langName.isEmpty()){
                    if(json.containsKey("en")){
                        langName =json.getString("en");
                    }
                }
                if(langName==null || langName.isEmpty()){
                    if(json.containsKey("zh")){
                        langName =json.getString("zh");
                    }
                }
                // The last resort is the first key the parsed object's key set yields.
                if(langName==null || langName.isEmpty()){
                        Iterator iterator = json.keySet().iterator();
                        if(iterator.hasNext()){
                            String key= (String) iterator.next();
                            langName =json.getString(key);
                        }
                }
            }
        }catch (Exception e){
            // Text that fails to parse as JSON is returned unchanged. If parsing yields no object,
            // the result stays null.
            langName =jsonString;
        }
        return langName;
    }

    /**
     * Matches an optional sign followed by zero or more digits, so an empty string or a lone sign
     * also counts as an integer.
     */
    private static boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    public static String null2String(String value) {
        return value == null ? "" : value;
    }
}
