/* Stand-in for com.gexin.fastjson.JSON, the fastjson copy inside the Getui push SDK: it hands on to fastjson. */
package com.gexin.fastjson;

import java.util.Map;

public class JSON {

    public static String toJSONString(Map<?, ?> map) {
        return com.alibaba.fastjson.JSON.toJSONString(map);
    }
}
