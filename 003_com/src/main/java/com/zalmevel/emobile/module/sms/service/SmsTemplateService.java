/*
 * Service for SMS templates that can also fetch the default template, and may throw.
 */
package com.zalmevel.emobile.module.sms.service;

import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.module.sms.entity.SmsTemplateEntity;

public interface SmsTemplateService extends BaseService<SmsTemplateEntity> {

    SmsTemplateEntity queryDefault() throws Exception;
}
