/*
 * Defines one operation: handle a parsed IQ request from a sender and fill the caller's result
 * map.
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.xmpp.packet.JID;

public interface IQStrategy {
    public Map<String,Object>  process(JID fromJID, JSONObject json, Map<String, Object> result);
}
