/*
 * Online device states, each mapped by ordinal to a short label such as "pc" or "offline".
 */
package org.jivesoftware.openfire.plugin.util;

public enum  OnlineSatusEnum {

	PC_ONLINE,
	MOBILE_ONLINE,
	ALLDEV_ONLINE,
	OFFLINE;

	private static final String[] OnlineSatusEnumS =
		{
			"pc",
			"mobile",
			"all",
			"offline"
		};

	public String getDesc() {
		return OnlineSatusEnumS[ordinal()];
	}
}
