/*
 * Entity type that adds nothing to BaseEntity; it declares no members.
 */
package com.zalmevel.emobile.module.hrm.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class HrmDeptUserEntity extends BaseEntity {
}
