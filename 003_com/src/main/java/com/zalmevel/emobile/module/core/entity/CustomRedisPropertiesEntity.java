/*
 * Redis connection settings type; it declares no fields or methods.
 */
package com.zalmevel.emobile.module.core.entity;

public class CustomRedisPropertiesEntity {
}
