/*
 * Empty serializable type that declares no fields or methods.
 */
package com.zalmevel.sdk.dingtalk.bean.im;

import java.io.Serializable;

public class GroupManagementOptions implements Serializable {
}
