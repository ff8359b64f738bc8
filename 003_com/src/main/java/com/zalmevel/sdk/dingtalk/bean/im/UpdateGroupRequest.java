/*
 * Carries the fields of a group-update call and turns them into a JSON request body through
 * toJson, which uses the shared DdGsonBuilder setup. Callers set only what they want to change.
 * Membership changes are given as separate add and delete id lists, one pair for internal users
 * and one pair for external contacts. Each list is written under the snake_case key its
 * @SerializedName gives. Group settings sit in a nested GroupManagementOptions object.
 */
package com.zalmevel.sdk.dingtalk.bean.im;

import com.google.gson.annotations.SerializedName;
import com.zalmevel.sdk.dingtalk.util.json.DdGsonBuilder;

import java.io.Serializable;
import java.util.List;

public class UpdateGroupRequest implements Serializable {

	private static final long serialVersionUID = -9009011886711076745L;

	// 会话唯一标识
	@SerializedName("chatid")
	public String chatId;

	// 群名称
	private String name;

	// 群主ID
	private String owner;

	// 群主类型
	private String ownerType;

	// 添加群成员列表
	@SerializedName("add_useridlist")
	private List<String> addUserIdList;

	// 删除群成员列表
	@SerializedName("del_useridlist")
	private List<String> delUserIdList;

	// 添加外部联系人列表
	@SerializedName("add_extidlist")
	private List<String> addExtIdList;

	// 删除外部联系人列表
	@SerializedName("del_extidlist")
	private List<String> delExtIdList;

	// 群头像
	private String icon;

	// 群管理配置
	private GroupManagementOptions managementOptions;

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(String ownerType) {
		this.ownerType = ownerType;
	}

	public List<String> getAddUserIdList() {
		return addUserIdList;
	}

	/**
	 * The list is stored as given and not copied, so the caller's later changes to it still show
	 * up when toJson runs.
	 */
	public void setAddUserIdList(List<String> addUserIdList) {
		this.addUserIdList = addUserIdList;
	}

	public List<String> getDelUserIdList() {
		return delUserIdList;
	}

	public void setDelUserIdList(List<String> delUserIdList) {
		this.delUserIdList = delUserIdList;
	}

	public List<String> getAddExtIdList() {
		return addExtIdList;
	}

	public void setAddExtIdList(List<String> addExtIdList) {
		this.addExtIdList = addExtIdList;
	}

	public List<String> getDelExtIdList() {
		return delExtIdList;
	}

	/**
	 * As with the other id lists, the caller's own list object is kept and read at toJson time.
	 */
	public void setDelExtIdList(List<String> delExtIdList) {
		this.delExtIdList = delExtIdList;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public GroupManagementOptions getManagementOptions() {
		return managementOptions;
	}

	public void setManagementOptions(GroupManagementOptions managementOptions) {
		this.managementOptions = managementOptions;
	}

	/**
	 * Reads the fields at the moment of the call, so every setter must be called before this, and
	 * a new DdGsonBuilder instance is built on each call.
	 */
	public String toJson() {
		return DdGsonBuilder.create().toJson(this);
	}

}
