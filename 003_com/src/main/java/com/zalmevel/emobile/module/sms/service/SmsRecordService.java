/*
 * Service for SMS records that adds nothing to the shared BaseService operations.
 */
package com.zalmevel.emobile.module.sms.service;

import com.zalmevel.emobile.api.service.BaseService;
import com.zalmevel.emobile.module.sms.entity.SmsRecordEntity;

public interface SmsRecordService extends BaseService<SmsRecordEntity> {
}
