/*
 * Registers an IQAuthHandler with the server's IQ router when the plugin starts, and removes that
 * same handler when the plugin is destroyed.
 */
package com.zalmevel.message.iqauth.plugin;

import com.zalmevel.message.iqauth.plugin.iqhandler.IQAuthHandler;

import java.io.File;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;

public class IQAuthPlugin implements Plugin {
	
	/**
	 * Kept so that destroyPlugin removes the exact instance that initializePlugin added.
	 */
	private IQAuthHandler iQAuthHandler;
	
	@Override
	public void initializePlugin(PluginManager manager, File pluginDirectory) {
		iQAuthHandler = new IQAuthHandler();
		XMPPServer.getInstance().getIQRouter().addHandler(iQAuthHandler);
	}

	@Override
	public void destroyPlugin() {
		XMPPServer.getInstance().getIQRouter().removeHandler(iQAuthHandler);
	}

}
