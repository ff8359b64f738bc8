/*
 * Handles a client request that edits the user list kept in a group's "msg_at_all_users" property.
 * process first checks permission through GroupPropUtil, then reads the optional set_users and
 * cancal_users arrays and hands them to setMsgAtAllUsers. That method merges the additions and
 * removals into the stored JSON array, writes the array back lowercased, and queues a notification
 * message on a shared thread pool. The result map gets either the echoed inputs or an error entry.
 */
package org.jivesoftware.openfire.plugin.IQ.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalmevel.util.ThreadPoolFactory;

import java.util.Map;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.plugin.GroupPlugin;
import org.jivesoftware.openfire.plugin.bean.DizMessage;
import org.jivesoftware.openfire.plugin.util.GroupPropUtil;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.PersistableMap;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;

public class ProcessSetMsgAtAllUsers implements IQStrategy {

	private static final Logger Log = LoggerFactory.getLogger(ProcessSetMsgAtAllUsers.class);

	@Override
	public Map<String, Object> process(JID fromJID, JSONObject json, Map<String, Object> result) {
		String groupId = json.getString("groupId");
		// The permission check runs before any array is read; a false answer ends the request with
		// an error and leaves the group untouched.
		boolean propUpdate = GroupPropUtil.checkPropUpdate(fromJID.getNode(), groupId, "setMsgAtAllUser", "client");
		if (!propUpdate) {
			result.put("error", "not allowed to change.");
			return result;
		}
		// Either array may be absent, and a null array means no change for that side.
		JSONArray set_users = null;
		if (json != null && json.containsKey("set_users")) {
			Log.info("setMsgAtAllUsers :{} ", json.get("set_users"));
			set_users = json.getJSONArray("set_users");
		}
		JSONArray cancal_users = null;
		if (json != null && json.containsKey("cancal_users")) {
			Log.info("setMsgAtAllUsers :{} ", json.get("cancal_users"));
			cancal_users = json.getJSONArray("cancal_users");
		}

		// setMsgAtAllUsers returns 0 on success and a non-zero value when the update fails;
		// failure details surface in the log.
		int setResult = setMsgAtAllUsers(fromJID, groupId, set_users, cancal_users);
		// On success the caller gets back its own input arrays, not the resulting stored list.
		if (setResult == 0) {
			result.put("groupId", groupId);
			result.put("set_users", set_users);
			result.put("cancal_users", cancal_users);
		} else {
			result.put("error", "set error");
		}
		return result;
	}

	/**
	 * Scratch entry point that parses a fixed two-element array and prints each element; process
	 * never calls it.
	 */
	public static void main(String[] args) {
		JSONArray json = JSONArray.parseArray("[\"7616|cspvjkuu\",\"9069|cspvjkuu\"]");
		System.out.println(json.get(0));
		System.out.println(json.get(1));
	}

	/**
	 * Additions are applied before removals, so a user named in both lists ends up absent. Any
	 * exception from the group or user lookup, from parsing, or from the property write returns 1.
	 * A return of 0 means only that the write and the task submission succeeded, not that the
	 * message was delivered.
	 */
	private int setMsgAtAllUsers(JID fromJID, final String groupId, JSONArray set_users, JSONArray cancal_users) {
		Group group = null;
		User user = null;
		try {
			group = groupManager.getGroup(groupId);
			user = userManager.getUser(fromJID.getNode());
			PersistableMap<String, String> groupProp = group.getProperties();
			// Starting empty makes a missing or blank property behave like an empty list.
			JSONArray json = new JSONArray();

			if (groupProp != null && groupProp.containsKey("msg_at_all_users")) {
				String msgAtAllUsers = groupProp.get("msg_at_all_users");
				if (msgAtAllUsers != null && !msgAtAllUsers.isEmpty()) {
					json = JSON.parseArray(msgAtAllUsers);
				}
			}
			if (set_users != null && set_users.size() > 0) {
				for (int i = 0; i < set_users.size(); i++) {
					// Names are lowercased before lookup and comparison so they match the
					// lowercased stored value; for example "Bob" and "bob" count as one user.
					String manager = set_users.getString(i).toLowerCase();
					try {
						// getUser throws for unknown names, and such entries are skipped instead
						// of failing the whole call.
						userManager.getUser(manager);
					} catch (Exception e) {
						Log.warn("set_users user is not a user.user:{}", manager);
						continue;
					}
					// A name already present is logged and not added a second time.
					if (json != null && json.contains(manager)) {
						Log.warn("set_users.userid :{} is at User already.", manager);
					} else {
						Log.info("setMsgAtAllUsers set_users .userid :{} success.", manager);
						json.add(manager);
					}
				}
			}

			if (cancal_users != null && cancal_users.size() > 0) {
				for (int i = 0; i < cancal_users.size(); i++) {
					String manager = cancal_users.getString(i).toLowerCase();
					try {
						userManager.getUser(manager);
					} catch (Exception e) {
						Log.warn("cancal_users user is not a user.user:{}", manager);
						continue;
					}
					if (json != null && !json.contains(manager)) {
						Log.warn("cancal_users.userid :{} is not at User already.", manager);
					} else {
						Log.info("setMsgAtAllUsers  cancal_users .userid :{} success.", manager);
						json.remove(manager);
					}
				}
			}
			// Putting the value into the PersistableMap stores the new list, and this happens
			// before the notification is queued.
			groupProp.put("msg_at_all_users", json.toString().toLowerCase());
			// Final copies are needed because the anonymous Runnable captures them.
			final Group grouptemp = group;
			final User usertemp = user;
			final String msg_at_all_users = json.toString().toLowerCase();
			// The send runs asynchronously, so any failure inside run is not reflected in the
			// returned code.
			ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool().execute(new Runnable() {

				
				@Override
				public void run() {
					Message infoMessage = new Message();
					infoMessage.setID(StringUtils.randomString(8));
					infoMessage.setType(Message.Type.chat);
					infoMessage.setFrom(new JID(usertemp.getUID(), XMPPServer.getInstance().getServerInfo().getXMPPDomain(), null, true));
					// The message is addressed to the group's name on the "group." subdomain of
					// the server domain, with resource "all".
					infoMessage.setTo(new JID(grouptemp.getName(), "group." + XMPPServer.getInstance().getServerInfo().getXMPPDomain(), "all", true));
					// The body is the DizMessage serialized by toString, carrying code 22, the
					// sender's UID and the new lowercased list, with empty content and both flags
					// set to "1".
					DizMessage diz = new DizMessage(22, usertemp.getUID(), msg_at_all_users);
					diz.setContent("");
					diz.setNo_conv("1");
					diz.setNo_db("1");
					infoMessage.setBody(diz.toString());
					Log.info("setMsgAtAllUsers infoMessage:{}", infoMessage.toString());
					GroupPlugin.groupPlugin.sendMessage(infoMessage);
				}
			});
		} catch (Exception e) {
			Log.error("setMsgAtAllUsers ,error :{} ,e :{} ", e.getMessage(), e);
			return 1;
		}

		return 0;
	}

	/**
	 * Both managers are looked up once per handler instance.
	 */
	private GroupManager groupManager = GroupManager.getInstance();
	private UserManager userManager = UserManager.getInstance();

}
