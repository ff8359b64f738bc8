package org.jivesoftware.openfire.plugin.push;

import org.jivesoftware.util.JiveGlobals;

/**
 * The JPush client of a customized iOS app: its app key and master secret (properties jpushAppKey and
 * jpushSecret), read again when either property changes; null while either is unset.
 */
public class PushMessageForIOS {

	private static String[] customizedClient;

	public static synchronized String[] getJPushClientForCustomized() {
		String appKey = JiveGlobals.getProperty("jpushAppKey");
		String secret = JiveGlobals.getProperty("jpushSecret");
		// Both properties are read on every call. If either is null, the result and the field are
		// null.
		customizedClient = appKey == null || secret == null ? null : new String[] { appKey, secret };
		return customizedClient;
	}
}
