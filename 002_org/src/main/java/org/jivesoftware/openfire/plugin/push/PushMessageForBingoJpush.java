package org.jivesoftware.openfire.plugin.push;

import org.jivesoftware.util.JiveGlobals;

/**
 * The Bingo JPush channel (device types 401, 402). It is used when the property isUseBingoJpush is
 * true.
 */
public class PushMessageForBingoJpush {

	private static final PushMessageForBingoJpush instance = new PushMessageForBingoJpush();

	public static PushMessageForBingoJpush getInstance() {
		return instance;
	}

	public boolean isUseBingoJpush() {
		return JiveGlobals.getBooleanProperty("isUseBingoJpush", false);
	}
}
