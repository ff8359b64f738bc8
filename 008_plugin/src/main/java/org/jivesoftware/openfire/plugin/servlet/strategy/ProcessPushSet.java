/*
 * Writes two global push settings from request parameters into JiveGlobals properties and echoes
 * the normalized values. An absent or empty parameter leaves its property untouched and is echoed
 * as given.
 */
package org.jivesoftware.openfire.plugin.servlet.strategy;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpServletRequest;

import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessPushSet implements ServletStrategy {
    private static final Logger Log = LoggerFactory.getLogger(ProcessPushSet.class);
    @Override
    public Map process(Map result, HttpServletRequest request, String requestIp, ExecutorService fixedThreadPool) {

        //消息推送全局设置
        String pushStatus = request.getParameter("pushStatus");
        if(pushStatus!=null&&!pushStatus.isEmpty()){
            // Only "1" keeps push status on; any other non-empty value is stored as "0".
            if("1".equals(pushStatus)){
                pushStatus="1";
            }else{
                pushStatus="0";
            }
            JiveGlobals.setProperty("pushStatus", pushStatus);
        }

        //消息推送是否开启设置
        String pushOpen =  request.getParameter("pushOpen"); // 0 开启，1关闭

        if(pushOpen!=null&&!pushOpen.isEmpty()){
            // pushOpen is inverted into the pushSet property: "0" stores "true" and anything else
            // stores "false", e.g. pushOpen=1 stores "false".
            if("0".equals(pushOpen)){
                pushOpen ="true";
            }else{
                pushOpen ="false";
            }
            JiveGlobals.setProperty("pushSet", pushOpen);
        }

        result.put("pushStatus", pushStatus);
        result.put("pushOpen", pushOpen);
        return result;
    }
}
