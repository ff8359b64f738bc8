/*
 * Sends one content to a list of mobiles on behalf of a user, through the provider the template's
 * strategy names, with an extension map.
 */
package com.zalmevel.emobile.module.sms.service;

import com.zalmevel.emobile.module.sms.entity.SmsTemplateEntity;
import com.zalmevel.emobile.module.sms.vo.SmsSendResult;

import java.util.List;
import java.util.Map;

/**
 * Sends SMS through one provider.
 */
public interface SmsService {

    /**
     * Declares no checked exception, so failure is reported through SmsSendResult.
     */
    SmsSendResult sendMsg(String userid, SmsTemplateEntity smsTemplate, List<String> mobileList, String content, Map<String, Object> extension);
}
