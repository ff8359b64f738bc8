package com.zalmevel.sdk.dingtalk.util.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalmevel.sdk.dingtalk.bean.DdUser;

/**
 * Gson for the DingTalk beans, with the hand-written mapping of DdUser.
 */
public class DdGsonBuilder {

    public static Gson create() {
        return new GsonBuilder().disableHtmlEscaping().registerTypeAdapter(DdUser.class, new DdUserGsonAdapter()).create();
    }
}
