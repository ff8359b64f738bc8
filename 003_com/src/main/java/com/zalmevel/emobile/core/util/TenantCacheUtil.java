package com.zalmevel.emobile.core.util;

/**
 * Tenants; the table they are kept in is not in this tree, so no tenant has a corp id.
 */
public class TenantCacheUtil {

    public static String tenantId2CorpId(String tenantId, boolean reload) {
        // Always null, whatever tenantId or reload is given.
        return null;
    }
}
