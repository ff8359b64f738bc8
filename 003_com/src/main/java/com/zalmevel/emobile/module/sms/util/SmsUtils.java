package com.zalmevel.emobile.module.sms.util;

import com.zalmevel.emobile.core.context.SpringApplicationContext;
import com.zalmevel.emobile.core.util.cache.CommonCacheModule;
import com.zalmevel.emobile.core.util.cache.CommonCacheUtils;
import com.zalmevel.emobile.module.sms.entity.SmsRecordEntity;
import com.zalmevel.emobile.module.sms.entity.SmsTemplateEntity;
import com.zalmevel.emobile.module.sms.entity.SmsTemplateEntity.SmsStrategy;
import com.zalmevel.emobile.module.sms.service.SmsRecordService;
import com.zalmevel.emobile.module.sms.service.SmsService;
import com.zalmevel.emobile.module.sms.service.SmsTemplateService;
import com.zalmevel.emobile.module.sms.service.impl.AliyunSmsServiceImpl;
import com.zalmevel.emobile.module.sms.service.impl.EcologySmsServiceImpl;
import com.zalmevel.emobile.module.sms.service.impl.EmaySmsServiceImpl;
import com.zalmevel.emobile.module.sms.vo.SmsSendResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sms Utils
 */
public class SmsUtils {

	private static Logger logger = LoggerFactory.getLogger(SmsUtils.class);

	private static SmsRecordService smsRecordService;
	private static SmsTemplateService smsTemplateService;

	static {
		// Runs once, when the class is first used, so the Spring context must be ready by then.
		// Both null checks always pass at that point.
		if (smsRecordService == null) {
			smsRecordService = (SmsRecordService)SpringApplicationContext.getBean(SmsRecordService.class);
		}
		if (smsTemplateService == null) {
			smsTemplateService = (SmsTemplateService)SpringApplicationContext.getBean(SmsTemplateService.class);
		}
	}

	public static SmsTemplateEntity getDefaultSmsTemplate() throws Exception {
		return smsTemplateService.queryDefault();
	}

	public static SmsTemplateEntity getSmsTemplate(String templateId) throws Exception {
		// Only found templates are cached, so an unknown id reaches the service on every call.
		SmsTemplateEntity smsTemplate = (SmsTemplateEntity) CommonCacheUtils.getCache(CommonCacheModule.SMS_TEMPLATE, templateId);
		if (smsTemplate == null) {
			smsTemplate = smsTemplateService.queryObject(templateId);
			if (smsTemplate != null) {
				CommonCacheUtils.makeCache(CommonCacheModule.SMS_TEMPLATE, templateId, smsTemplate);
			}
	    }
		return smsTemplate;
    }

	/**
	 * send sms message
	 * @param userid, userid may be null
	 * @param mobile mobile
	 * @param content sms content
	 * @param smsType sms type
	 */
	public static boolean sendMsg(String userid, String mobile, String content, SmsType smsType) {
		return sendMsg(userid, mobile, content, smsType, true);
	}

	/**
	 * send sms message
	 * @param userid, userid may be null
	 * @param mobile mobile
	 * @param content sms content
	 * @param smsType sms type
	 * @param saveRecord boolean save record
	 */
	public static boolean sendMsg(String userid, String mobile, String content, SmsType smsType, boolean saveRecord) {
		return sendMsg(userid, mobile, content, smsType, saveRecord, null);
	}

	/**
	 * send sms message
	 * @param userid, userid may be null
	 * @param mobile mobile, can separated by ','
	 * @param content sms content
	 * @param smsType sms type
	 * @param saveRecord boolean save record
	 * @param templateId sms template
	 */
	public static boolean sendMsg(String userid, String mobile, String content, SmsType smsType, boolean saveRecord, String templateId) {
		return sendMsg(userid, mobile, content, smsType, saveRecord, templateId, null);
	}

	/**
	 * send sms message
	 * @param userid, userid may be null
	 * @param mobile mobile, can separated by ','
	 * @param content sms content
	 * @param smsType sms type
	 * @param saveRecord boolean save record
	 * @param templateId sms template
	 * @param ext extension object
	 */
	public static boolean sendMsg(String userid, String mobile, String content, SmsType smsType, boolean saveRecord, String templateId, Map<String, Object> ext) {
		// A blank mobile or blank content returns false before any send, and no record is written.
		if (StringUtils.isNotBlank(mobile) && StringUtils.isNotBlank(content)) {
			// String.split drops trailing empty parts, so "a,b," yields two numbers. "a,,b" keeps
			// an empty entry in the middle.
			List<String> mobileList = Arrays.asList(mobile.split(","));
			return sendMsg(userid, mobileList, content, smsType, saveRecord, templateId, ext);
		} else {
			return false;
		}
	}

	/**
	 * send sms message
	 * @param userid, userid may be null
	 * @param mobileList mobile list
	 * @param content sms content
	 * @param smsType sms type
	 */
	public static boolean sendMsg(String userid, List<String> mobileList, String content, SmsType smsType) {
		return sendMsg(userid, mobileList, content, smsType, true);
	}

	/**
	 * send sms message
	 * @param userid, userid may be null
	 * @param mobileList mobile list
	 * @param content sms content
	 * @param smsType sms type
	 * @param saveRecord boolean save record
	 */
	public static boolean sendMsg(String userid, List<String> mobileList, String content, SmsType smsType, boolean saveRecord) {
		return sendMsg(userid, mobileList, content, smsType, saveRecord, null);
	}

	/**
	 * send sms message
	 * @param userid, userid may be null
	 * @param mobileList mobile list
	 * @param content sms content
	 * @param smsType sms type
	 * @param saveRecord boolean save record
	 * @param templateId sms template
	 */
	public static boolean sendMsg(String userid, List<String> mobileList, String content, SmsType smsType, boolean saveRecord, String templateId) {
		return sendMsg(userid, mobileList, content, smsType, saveRecord, templateId, null);
	}

	/**
	 * send sms message
	 * @param userid, userid may be null
	 * @param mobileList mobile list
	 * @param content sms content
	 * @param smsType sms type
	 * @param saveRecord boolean save record
	 * @param templateId sms template
	 * @param extension extension object
	 */
	public static boolean sendMsg(String userid, List<String> mobileList, String content, SmsType smsType, boolean saveRecord, String templateId, Map<String, Object> extension) {
		SmsSendResult result = null;
		SmsStrategy strategy = null;
		try {
			SmsTemplateEntity smsTemplate = null;
			// A blank template id and an unknown one both fall back to the default template.
			if (StringUtils.isBlank(templateId)) {	// no setting Sms Template
				logger.warn("Not set sms template, using default.");
				smsTemplate = getDefaultSmsTemplate();
			} else {
				smsTemplate = getSmsTemplate(templateId);
				if (smsTemplate == null) {
					logger.warn("Could not find sms template [{}], using default.", templateId);
					smsTemplate = getDefaultSmsTemplate();	// using default template
				}
			}
			// Thrown inside the try, so it is only logged, and the method returns false.
			if (smsTemplate == null)	{	// default sms template not set
				throw new RuntimeException("Could not find default sms template, please check your system configuration");
			}
			strategy = smsTemplate.getStrategy();

			SmsContext context = null;
			if (strategy == SmsStrategy.ALIYUN) {			// Aliyun
				context = new SmsContext(SpringApplicationContext.getBean(AliyunSmsServiceImpl.class));
			} else if (strategy == SmsStrategy.EMAY) {		// Emay
				context = new SmsContext(SpringApplicationContext.getBean(EmaySmsServiceImpl.class));
			} else if (strategy == SmsStrategy.ECOLOGY) {	// Ecology
				context = new SmsContext(SpringApplicationContext.getBean(EcologySmsServiceImpl.class));
				// An extension passed in by the caller goes through unchanged. Only a caller that
				// passes none gets the fixed "EM2" template id, with the content under "key1".
				if (extension == null) {
					extension = new HashMap<String, Object>();
					extension.put("templateId", "EM2");	// must tell the /templateId
					Map<String, Object> templateMsg = new HashMap<String, Object>();
					templateMsg.put("key1", content);
					extension.put("templateMsg", templateMsg);
				}
			} else {
				throw new IllegalArgumentException("Invalid sms strategy ["+ strategy +"]");
			}

			// Result and strategy stay null if the template lookup, the provider choice or the
			// send throws. The record is still saved, and the call returns false instead of
			// throwing.
			result = context.sendMsg(userid, smsTemplate, mobileList, content, extension);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		// Saving runs in its own try, so a failed save never changes the send result. A null
		// smsType fails here and is only logged.
		try {
			if (saveRecord) {
				saveRecord(mobileList, result, content, smsType, strategy);
			}
		} catch (Exception e) {
			logger.error("fail to save sms records.", e);
		}

		return result != null ? result.isSuccess() : false;
	}

	/**
	 * A null or empty list writes nothing. Several numbers go into one record, joined by commas,
	 * and a null result is stored as unsuccessful.
	 */
	private static void saveRecord(List<String> mobileList, SmsSendResult result, String content, SmsType smsType, SmsStrategy strategy) throws Exception {
		if (mobileList != null && mobileList.size() > 0) {
			SmsRecordEntity record = new SmsRecordEntity();
			record.setMobile(StringUtils.join(mobileList, ","));
			record.setContent(content);
			record.setType(smsType.value());
			record.setStrategy(strategy);
			record.setSuccess(result != null ? result.isSuccess() : false);
			record.setRemark(result != null ? result.getResponse() : "result is null");
			smsRecordService.save(record);
		}
	}

	/**
	 * Wraps the provider service chosen for one send; the bean is fetched from Spring on every
	 * call.
	 */
	private static class SmsContext {

		private SmsService smsService;

		public SmsContext(SmsService smsService) {
			this.smsService = smsService;
		}

		public SmsSendResult sendMsg(String userid, SmsTemplateEntity smsTemplate, List<String> mobileList, String content, Map<String, Object> extension) {
			return smsService.sendMsg(userid, smsTemplate, mobileList, content, extension);
		}
	}
}
