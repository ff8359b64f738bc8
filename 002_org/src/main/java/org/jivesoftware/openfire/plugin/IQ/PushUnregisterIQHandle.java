/*
 * Handles a push-unregister IQ from a known sender. A set IQ removes the sender's push
 * registration through DatabaseUtil. For every IQ type, the Redis mobile-presence entry for the
 * sender's resource is then deleted. The reply is always an empty result IQ, whatever the Redis
 * step returns.
 */
package org.jivesoftware.openfire.plugin.IQ;

import com.zalmevel.cache.redis.RedisPoolMgr;

import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.util.DatabaseUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;

public class PushUnregisterIQHandle extends IQHandler {
  private static final Logger Log = LoggerFactory.getLogger(PushUnregisterIQHandle.class);
  private IQHandlerInfo info;
  private String PUSHREGISTER_XMLNS = "http://zalmevel.com.cn/pushUnregister";

  public PushUnregisterIQHandle() {
    super("PushUnregisterIQHandle");
    info = new IQHandlerInfo("query", PUSHREGISTER_XMLNS);
  }

  @Override
  public IQ handleIQ(IQ packet) throws UnauthorizedException {
    JID fromJID = packet.getFrom();
    if (fromJID == null) {
      Log.debug("invalid iq request, from is null, id:{}", packet.getID());
      return null;
    }
    IQ reply = IQ.createResultIQ(packet);
    if (packet.getType().equals(IQ.Type.set)) {
      DatabaseUtil du = new DatabaseUtil();
      du.unregisterPush(fromJID);
    }
    // This runs for get as well as set, so a get IQ also clears the cached presence.
    delMobileOnlineStatus(fromJID);
    return reply;
  }

  @Override
  public IQHandlerInfo getInfo() {
    return info;
  }

  /**
   * Returns false when no Redis pool is available or the deletion throws, and true after the del
   * call; handleIQ ignores this result.
   */
  private boolean delMobileOnlineStatus(JID jid) {
    RedisPoolMgr redisPoolMgr = RedisPoolMgr.getInstance();
    if (redisPoolMgr == null) {
      Log.warn("redis is not install or redis error.");
      return false;
    }
    try {
      // The key uses the full JID, resource included, so only that resource's presence entry is
      // removed. A pad's presence is stored under the mobile resource.
      String key = "mobile_presence_" + ("pad".equals(jid.getResource()) ? new JID(jid.getNode(), jid.getDomain(), "mobile", true) : jid).toString();
      // Example: a sender a@d/pad deletes key mobile_presence_a@d/mobile, while a@d/phone deletes
      // mobile_presence_a@d/phone.
      redisPoolMgr.del(key);
      return true;
    } catch (Exception e) {
      Log.error("delete Mobile Presence error.jid:{}", jid);
      return false;
    }
  }

}
