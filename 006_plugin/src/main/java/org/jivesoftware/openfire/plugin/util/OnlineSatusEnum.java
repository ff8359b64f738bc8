/*
 * Maps each device online state to a short text code through its ordinal, so constant order and
 * array order must stay aligned.
 */
package org.jivesoftware.openfire.plugin.util;

public enum OnlineSatusEnum {
    PC_ONLINE,
    MOBILE_ONLINE,
    ALLDEV_ONLINE,
    OFFLINE,
    AWAY;

    private static final String[] OnlineSatusEnumS = {
            "pc", "mobile", "all", "offline", "away"};

    public String getDesc() {
        return OnlineSatusEnumS[ordinal()];
    }

}
