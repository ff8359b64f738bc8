package com.zalmevel.emobile.module.sys.service.impl;

/**
 * Base of the services that keep files in a customer's own way.
 */
public abstract class AbstractSysCustomBaseFileServiceImpl {
}
