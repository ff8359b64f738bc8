/*
 * Starts and stops the group features inside Openfire. initializePlugin registers five IQ handlers
 * with the server's IQ router, adds this object as the external component for the "group"
 * subdomain and launches the pinyin threads; destroyPlugin undoes the first two. While the plugin
 * runs, processPacket turns each message sent to a group address into a ProcessGroupMessageThread,
 * and sendMessage sends packets out through the same component manager. Both sendMessage and
 * destroyPlugin rely on the state that initializePlugin sets up, so initializePlugin must run
 * first.
 */
package org.jivesoftware.openfire.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.admin.AuthCheckFilter;
import org.jivesoftware.openfire.IQRouter;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.group.Group;
import org.jivesoftware.openfire.group.GroupManager;
import org.jivesoftware.openfire.group.GroupNotFoundException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.plugin.IQ.GroupFunIQHandle;
import org.jivesoftware.openfire.plugin.IQ.GroupIQHandle;
import org.jivesoftware.openfire.plugin.IQ.GroupMineIQHandler;
import org.jivesoftware.openfire.plugin.IQ.GroupNoticeIQHandler;
import org.jivesoftware.openfire.plugin.IQ.GroupTagIQHandler;
import org.jivesoftware.openfire.plugin.util.ProcessGroupMessageThread;
import org.jivesoftware.openfire.plugin.util.pinyinutil.GroupNameToPinyinThread;
import org.jivesoftware.openfire.plugin.util.pinyinutil.GroupTagToPinYinThread;
import org.jivesoftware.openfire.plugin.util.pinyinutil.UserNameToPinYinThread;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.component.Component;
import org.xmpp.component.ComponentException;
import org.xmpp.component.ComponentManager;
import org.xmpp.component.ComponentManagerFactory;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;

/**
 * The group plugin: registers the group IQ handlers, serves the group message service on
 * group.<domain> (a message to <groupId>@group.<domain> is copied to every member of the group) and
 * starts the pinyin threads while their properties ask for them. Its servlet is declared in web.xml.
 */
public class GroupPlugin implements Plugin, Component {

    private static final Logger Log = LoggerFactory.getLogger(GroupPlugin.class);

    private static final String SUBDOMAIN = "group";

    /**
     * Public and static so that code outside this class can reach the running component, for
     * example to call sendMessage; it holds the instance that last ran initializePlugin.
     */
    public static GroupPlugin groupPlugin;

    /**
     * Keeps the exact handler objects that were registered, so destroyPlugin removes those same
     * instances from the router.
     */
    private final List<IQHandler> handlers = new ArrayList<IQHandler>();
    /**
     * Assigned in initializePlugin and null until then; sendMessage and destroyPlugin depend on
     * that call having happened.
     */
    private ComponentManager componentManager;

    @Override
    public void initializePlugin(PluginManager manager, File pluginDirectory) {
        groupPlugin = this;
        IQRouter iqRouter = XMPPServer.getInstance().getIQRouter();
        handlers.add(new GroupIQHandle());
        handlers.add(new GroupFunIQHandle());
        handlers.add(new GroupNoticeIQHandler());
        handlers.add(new GroupTagIQHandler());
        handlers.add(new GroupMineIQHandler());
        for (IQHandler handler : handlers) {
            iqRouter.addHandler(handler);
        }
        componentManager = ComponentManagerFactory.getComponentManager();
        try {
            // Registering under "group" makes the component answer for group.<domain>. A failure
            // is only logged, so the IQ handlers keep working without the message service.
            componentManager.addComponent(SUBDOMAIN, this);
        } catch (ComponentException e) {
            Log.error("group service not started: {}", e.getMessage());
        }
        // Lets HTTP requests to the group API path skip the admin console's login check.
        AuthCheckFilter.addExclude("group/httpservice/api/group");
        // Each pinyin thread starts unless its property is explicitly set to false; a missing
        // property counts as true.
        if (JiveGlobals.getBooleanProperty("GroupNameToPinyin", true)) {
            new GroupNameToPinyinThread().start();
        }
        if (JiveGlobals.getBooleanProperty("GroupTagToPinyin", true)) {
            new GroupTagToPinYinThread().start();
        }
        if (JiveGlobals.getBooleanProperty("UserNameToPinyin", true)) {
            new UserNameToPinYinThread().start();
        }
    }

    @Override
    public void destroyPlugin() {
        IQRouter iqRouter = XMPPServer.getInstance().getIQRouter();
        for (IQHandler handler : handlers) {
            iqRouter.removeHandler(handler);
        }
        // Emptied so that a later initializePlugin on this same object does not register the old
        // handlers a second time.
        handlers.clear();
        try {
            componentManager.removeComponent(SUBDOMAIN);
        } catch (ComponentException e) {
            Log.error("group service not stopped: {}", e.getMessage());
        }
    }

    /** Sends a packet of the group service: notices to a group, and the copies to its members. */
    public void sendMessage(Message message) {
        try {
            componentManager.sendPacket(this, message);
        } catch (ComponentException e) {
            Log.error("sendMessage failed: {}, message: {}", e.getMessage(), message);
        }
    }

    /** A message to <groupId>@group.<domain> goes to every member of the group. */
    @Override
    public void processPacket(Packet packet) {
        // Presence and IQ packets are ignored. Messages addressed to the bare group.<domain> are
        // also ignored, because the node of the address is what names the group.
        if (!(packet instanceof Message) || packet.getTo().getNode() == null) {
            return;
        }
        try {
            Group group = GroupManager.getInstance().getGroup(packet.getTo().getNode());
            // The group's JIDs are copied into a new list so the thread works on its own snapshot.
            // Each message gets its own thread, so processPacket returns without waiting for
            // delivery.
            new ProcessGroupMessageThread((Message) packet, new ArrayList<JID>(group.getAll()), packet.getFrom(), group).start();
        } catch (GroupNotFoundException e) {
            // A message to an unknown group is dropped with only a warning; the sender is sent
            // nothing back.
            Log.warn("message to an unknown group: {}", packet.getTo());
        }
    }

    @Override
    public String getName() {
        return "group";
    }

    @Override
    public String getDescription() {
        return "Group message service";
    }

    /**
     * Empty lifecycle hooks: all setup and teardown happen in initializePlugin and destroyPlugin.
     */
    @Override
    public void initialize(JID jid, ComponentManager componentManager) {
    }

    @Override
    public void start() {
    }

    @Override
    public void shutdown() {
    }
}
