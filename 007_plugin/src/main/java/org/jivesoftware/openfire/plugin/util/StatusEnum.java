/*
 * Lists device presence states, each mapped by its position to a short text description.
 */
package org.jivesoftware.openfire.plugin.util;

public enum  StatusEnum {
	DEV_ONLINE,
	DEV_AWAY,
	DEV_ONBUSY,		//忙
	DEV_ON_CALLING,	//通话中
	DEV_ON_BUSINESS, //处理业务中
	DEV_NO_DISTURB,	//勿扰
	DEV_HIDDEN,		//隐身
	DEV_OFFLINE,
	DEV_UNKNOWN;
	
	/**
	 * Indexed by ordinal, so the order must match the constants: DEV_HIDDEN (6) gives "hidden",
	 * and DEV_ONLINE gives null.
	 */
	private static final String[] StatusDesc = 
	{
		null,
		"away",
		"busy",
		"oncall",
		"onbusiness",
		"nodistrub",
		"hidden",
		"offline",
		"unknown"
	};

	public String getDesc() {
		return StatusDesc[ordinal()];
	}
}
