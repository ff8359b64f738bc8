/*
 * Holds one IQStrategy chosen by the caller and runs it through executeStrategy, so callers depend
 * only on the interface.
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.xmpp.packet.JID;

public class GroupIQStrategyContext {
    private IQStrategy iqStrategy;

    public GroupIQStrategyContext(IQStrategy iqStrategy){
        this.iqStrategy = iqStrategy;
    }

    /**
     * Returns exactly what the strategy returns.
     */
    public Map<String, Object> executeStrategy( JID fromJID, JSONObject json, Map<String, Object> result){

        return iqStrategy.process( fromJID,  json,  result);
    }
}
