/*
 * Value type that declares no fields or methods and holds no data.
 */
package com.zalmevel.emobile.module.hrm.vo;

public class HrmUserSetStatusVo {
}
