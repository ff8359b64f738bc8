package com.zalmevel.emobile.module.sms.service.impl;

import com.zalmevel.emobile.module.sms.service.SmsService;

/**
 * Sends through the Aliyun SMS gateway. Its client is not in this tree, so there is no such service to send with.
 */
public abstract class AliyunSmsServiceImpl implements SmsService {
}
