/*
 * Holds the reply to a group-creation call, with a conversation tag, an open conversation id and a
 * chat id, filled from a JSON string by fromJson using the shared DdGsonBuilder setup.
 */
package com.zalmevel.sdk.dingtalk.bean.im;

import com.google.gson.annotations.SerializedName;
import com.zalmevel.sdk.dingtalk.util.json.DdGsonBuilder;

import java.io.Serializable;

public class CreateGroupResponse implements Serializable {

	private static final long serialVersionUID = -8555209336030857193L;

	private Long conversationTag;

	private String openConversationId;

	/**
	 * The reply uses the lower-case key "chatid", so this annotation is what lets Gson fill this
	 * field.
	 */
	@SerializedName("chatid")
	private String chatId;

	public Long getConversationTag() {
		return conversationTag;
	}

	public void setConversationTag(Long conversationTag) {
		this.conversationTag = conversationTag;
	}

	public String getOpenConversationId() {
		return openConversationId;
	}

	public void setOpenConversationId(String openConversationId) {
		this.openConversationId = openConversationId;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	/**
	 * Any key in the input that matches no field is dropped.
	 */
	public static CreateGroupResponse fromJson(String json) {
		return DdGsonBuilder.create().fromJson(json, CreateGroupResponse.class);
	}

}
