package com.zalmevel.util;

import org.jivesoftware.util.JiveGlobals;

/**
 * Whether this server runs the scheduled work (cache flushes, clean-ups). In a cluster only the
 * nodes with xmpp.timertask.enable=true run it; a single server always does.
 */
public class TimerTaskUtil {

	public static boolean needRunTimerTaskUtil() {
		// Read on each call. Unset means true, so a lone server runs everything.
		return JiveGlobals.getBooleanProperty("xmpp.timertask.enable", true);
	}
}
