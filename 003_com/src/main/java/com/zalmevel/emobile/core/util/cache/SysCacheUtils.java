package com.zalmevel.emobile.core.util.cache;

import com.zalmevel.emobile.module.sys.entity.SysBaseSettingEntity;

public class SysCacheUtils {

    /**
     * The system's base settings; the table they are kept in is not in this tree, so all stand unset.
     */
    private static final SysBaseSettingEntity BASE_SETTING = new SysBaseSettingEntity();

    /**
     * Always the same object, so a change made through it is seen by every caller.
     */
    public static SysBaseSettingEntity getBaseSetting() {
        return BASE_SETTING;
    }
}
