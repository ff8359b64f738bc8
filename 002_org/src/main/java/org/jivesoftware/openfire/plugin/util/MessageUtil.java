/*
 * Prepares a list of offline messages for delivery. It drops duplicate count and command messages
 * and superseded clear-unread messages. It then stamps each remaining message with how many
 * messages follow it, appends the kept count and command messages, and caps the result at its last
 * 1000 entries.
 */
package org.jivesoftware.openfire.plugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.jivesoftware.openfire.OfflineMessage;
import org.xmpp.packet.Message;

public class MessageUtil {

    /**
     * Each message body is parsed as a JSON object. Surviving messages keep their input order.
     */
    public static List<OfflineMessage> packetMessage(List<OfflineMessage> messages) {
      List<OfflineMessage> packetMessage = new ArrayList<>();
        List<OfflineMessage> addCountMsgs = new ArrayList<>();
        List<OfflineMessage> removeClearMsgs = new ArrayList<>();
      Map<String, OfflineMessage> countMsgs = new HashMap<>();
        Map<String, OfflineMessage> clearMsgs = new HashMap<>();
          for(OfflineMessage message:messages){
              String data = message.getBody();
              JSONObject json = JSON.parseObject(data);
              boolean hasObjectName = json.containsKey("objectName");
              // Count and command messages that have content are deduplicated on sender node plus
              // content. Only the first of each key is kept, and it is held aside rather than put
              // in the main list. Without content, the message goes straight into the main list.
              if (hasObjectName && (json.getString("objectName").equals("FW:CountMsg")  || json.getString("objectName").equals("FW:CMDMsg"))) {
                  if (json.containsKey("content")){
                      String content = json.getString("content");
                      String fromJID = message.getFrom().getNode().toString();
                      if (countMsgs.get(fromJID+content) == null) {
                          countMsgs.put(fromJID+content, message);
                          addCountMsgs.add(message);
                      }
                  } else {
                      packetMessage.add(message);
                  }

              }
              else if (hasObjectName && json.getString("objectName").equals("FW:ClearUnreadCount")) {
                  if (json.containsKey("content")){
                      String content = json.getString("content");
                      if (clearMsgs.get(content) == null) {
                          clearMsgs.put(content, message);
                      } else {
                          removeClearMsgs.add(clearMsgs.get(content));
                          clearMsgs.put(content, message);
                      }
                  }
                  packetMessage.add(message);
              }
              else {
                  packetMessage.add(message);
              }
      }
      if (removeClearMsgs.size()>0) {
          for(OfflineMessage message:removeClearMsgs){
              packetMessage.remove(message);
          }
      }
      // Each message in the main list gets a urn:xmpp:time element. Its left child, replaced if
      // already present, holds how many messages follow modulo 100. For example, 5 messages get 4,
      // 3, 2, 1, 0, and the first of 250 gets 249 % 100 = 49.
      for (int i = 0; i < packetMessage.size(); i++) {
          Message message = (Message) packetMessage.get(i);
          Element time = message.getChildElement("time", "urn:xmpp:time");
          if (time == null) time = message.addChildElement("time", "urn:xmpp:time");
          Element left = time.element("left");
          if(left!=null){
              time.remove(left);
          }
          left = time.addElement("left");
          int count = (packetMessage.size()-i-1)%100;
          left.addText(count+"");
      }
      // Count and command messages are appended after the numbering, so this method gives them no
      // left counter.
      if (addCountMsgs.size()>0) {
          for(OfflineMessage message:addCountMsgs){
              packetMessage.add(message);
          }
      }
        // A list over 1000 entries keeps only the last 1000. For example, 1200 entries keep
        // indexes 200 to 1199, so the oldest regular messages are dropped first and the appended
        // count messages stay.
        if (packetMessage != null && packetMessage.size() > 1000) {
            List<OfflineMessage> lessList = new ArrayList<>();
            for (int i = packetMessage.size() - 1000; i < packetMessage.size(); i++) {
                lessList.add(packetMessage.get(i));
            }
            return lessList;
        }
      return packetMessage;
  }
}
