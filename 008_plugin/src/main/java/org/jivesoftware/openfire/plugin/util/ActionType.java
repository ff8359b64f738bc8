package org.jivesoftware.openfire.plugin.util;

/**
 * Kinds of group change; ActionUnknown is the first constant (ordinal 0).
 */
public enum ActionType {
	ActionUnknown,
	  ActionInviteUser,//邀请
	  ActionExitGroup,//退出
	  ActionRenameGroup,//重命名
	  ActionDeleteUser,//删除成员
	  ActionDisposeGroup,//删除组
	  ActionChangeAdmin,//群主变化
	  ActionSetGroupAvatar,//群头像变化
}
