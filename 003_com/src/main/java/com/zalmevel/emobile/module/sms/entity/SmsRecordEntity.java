/*
 * Log row of one SMS send: the target mobile, the content, the type, the provider strategy,
 * whether it succeeded and a remark, all filled through setters for SmsRecordService. type holds
 * an SmsType number, such as 1 for VCODE; success defaults to false until it is set.
 */
package com.zalmevel.emobile.module.sms.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

public class SmsRecordEntity extends BaseEntity {

    private String mobile;

    private String content;

    private int type;

    private SmsTemplateEntity.SmsStrategy strategy;

    private boolean success;

    private String remark;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStrategy(SmsTemplateEntity.SmsStrategy strategy) {
        this.strategy = strategy;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
