package com.zalmevel.emobile.api.vaildator.group;

/**
 * Validation group of the checks made on update.
 */
public interface UpdateGroup {
}
