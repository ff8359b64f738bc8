/*
 * Names the separate in-memory caches that CommonCacheUtils keeps, one map for each value.
 */
package com.zalmevel.emobile.core.util.cache;

public enum CommonCacheModule {
    DEFAULTCACHE, SMSCODE, SMS_TEMPLATE
}
