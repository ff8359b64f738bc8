/*
 * Entity type that adds no fields or methods to BaseEntity.
 */
package com.zalmevel.emobile.module.msgaudit.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class CpMsgAuditMessageEntity extends BaseEntity {
}
