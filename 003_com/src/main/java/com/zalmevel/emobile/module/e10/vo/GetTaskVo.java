/*
 * Serializable holder for a user id, a new-sign-task flag and a client type, with a getter and
 * setter for each. All three use wrapper types, so each stays null until it is set.
 */
package com.zalmevel.emobile.module.e10.vo;

import java.io.Serializable;

public class GetTaskVo implements Serializable{
	
	private static final long serialVersionUID = -8012293318393295866L;
	private String userid;
	private Boolean isNewSignTask;
	private Integer clientType;
	
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public Boolean getIsNewSignTask() {
		return isNewSignTask;
	}
	public void setIsNewSignTask(Boolean isNewSignTask) {
		this.isNewSignTask = isNewSignTask;
	}
	public Integer getClientType() {
		return clientType;
	}
	public void setClientType(Integer clientType) {
		this.clientType = clientType;
	}
}
