package com.zalmevel.emobile.core.util;

import com.zalmevel.emobile.module.e10.entity.E10IntegrateEntity;
import com.zalmevel.emobile.module.integrate.entity.IntegrateOutsysInfoEntity;

/**
 * Integration settings; the tables they are kept in are not in this tree, so no integration is set up.
 */
public class IntegrateCacheUtil {

    public static E10IntegrateEntity getE10Integrate() {
        // Always null; callers must treat this as no integration.
        return null;
    }

    public static IntegrateOutsysInfoEntity getIntegrateOutsysInfoCache(boolean reload) {
        // reload changes nothing; the answer is always null.
        return null;
    }
}
