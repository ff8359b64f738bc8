package com.zalmevel.emobile.api.vaildator.group;

/**
 * Validation group of the checks made on create.
 */
public interface AddGroup {
}
