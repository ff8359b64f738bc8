package com.zalmevel.util.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xmpp.packet.JID;
import org.xmpp.packet.Packet;

import com.zalmevel.cache.redis.RedisPoolMgr;

/**
 * What the nodes of a cluster share through Redis: the node names (sorted set cluster:nodes), the
 * node that holds each client session (cluster:session:<full JID>), the sessions of each node (sorted
 * set cluster:node:<node>), and the packets that one node hands to another to deliver (sorted set
 * cluster:packets:<node> of the packets' XML, by time).
 */
public class ClusterRedisUtil {

	private static final ClusterRedisUtil instance = new ClusterRedisUtil();

	public static ClusterRedisUtil getInstance() {
		return instance;
	}

	/** The node that holds the session of this full JID, or null. */
	public String getUserResourceNode(JID jid) {
		RedisPoolMgr redis = RedisPoolMgr.getInstance();
		// While Redis is off, lookups return null and writes do nothing.
		return redis == null ? null : redis.get("cluster:session:" + jid.toString());
	}

	public void delUserSessionFromRedis(JID jid, String clusterNode) {
		RedisPoolMgr redis = RedisPoolMgr.getInstance();
		if (redis != null) {
			// Both the session key and the node's set entry go, so the two stay in step.
			redis.del("cluster:session:" + jid.toString());
			redis.zrem("cluster:node:" + clusterNode, jid.toString());
		}
	}

	public Set<String> getClusterNodes() {
		RedisPoolMgr redis = RedisPoolMgr.getInstance();
		return redis == null ? null : redis.zrange("cluster:nodes", 0L, -1L);
	}

	/** The full JIDs of the sessions that the node holds. */
	public List<String> getAllOnlineUserByClusterNode(String clusterNode) {
		RedisPoolMgr redis = RedisPoolMgr.getInstance();
		return redis == null ? null : new ArrayList<>(redis.zrange("cluster:node:" + clusterNode, 0L, -1L));
	}

	/** Hands the packet to the node that holds its addressee. */
	public void saveToRedis(String clusterNode, Packet packet) {
		RedisPoolMgr redis = RedisPoolMgr.getInstance();
		if (redis != null) {
			// The score is the hand-over time in ms, so packets can be read in order. -1 sets no
			// lifetime, so they stay until removed. Two packets with identical XML are one member:
			// the second only moves its time.
			redis.zadd("cluster:packets:" + clusterNode, System.currentTimeMillis(), packet.toXML(), -1);
		}
	}
}
