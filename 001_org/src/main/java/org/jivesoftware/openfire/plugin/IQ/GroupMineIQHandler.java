/*
 * Registers for "GroupMine" elements in the group/mine namespace and answers every request with a
 * result IQ. Only a request that is not of type get gets a payload: a query child holding a JSON
 * error message.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;

public class GroupMineIQHandler extends IQHandler {
    private static final Logger logger = LoggerFactory.getLogger(GroupMineIQHandler.class) ;
    private IQHandlerInfo info ;
    private String namespace = "http://zalmevel.com.cn/group/mine";
        
    public GroupMineIQHandler() {
        super("GroupMineIQHandle");
        // The handler is matched on the child element name "GroupMine", not "query".
        info = new IQHandlerInfo("GroupMine", namespace);
    }

    public IQHandlerInfo getInfo() {
        return info ;
    }
    
    public IQ handleIQ(IQ packet) throws UnauthorizedException {
        IQ reply = IQ.createResultIQ(packet);
        Map<Object, Object> result = new HashMap<Object, Object>() ;
        if(packet.getType().equals(IQ.Type.get)){
            packet.getElement().elementText("query");
        }else{
            // The reply type stays result, and the error is reported only inside the JSON text,
            // e.g. {"error":"iq请求的类型不正确"}.
            result.put("error", "iq请求的类型不正确");
            reply.getElement().addElement("query").addText(JSON.toJSONString(result));
        }
        return reply ;
    }
}
