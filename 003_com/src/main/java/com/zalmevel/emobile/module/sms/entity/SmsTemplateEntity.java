package com.zalmevel.emobile.module.sms.entity;

import com.zalmevel.emobile.api.entity.BaseEntity;

/**
 * SMS template, sent through the provider its strategy names.
 */
public class SmsTemplateEntity extends BaseEntity {

    public enum SmsStrategy {
        /**
         * The names match the Aliyun, Emay and Ecology SMS service classes.
         */
        ALIYUN, EMAY, ECOLOGY
    }

    private SmsStrategy strategy;

    public SmsStrategy getStrategy() {
        return strategy;
    }
}
