/*
 * Issues and checks six-digit SMS verification codes, keyed in the SMSCODE cache either by mobile
 * number or by user id. Each send method first applies a request-count limit, then refuses while a
 * cached code is younger than one minute, otherwise generates a fresh code, shapes the message for
 * the template's strategy, sends it through SmsUtils and caches the code only if the send
 * succeeded. The verify methods, serialised on one shared lock, read the cached code, enforce
 * expiry and the attempt limit, and remove the entry on a match or on expiry, otherwise storing
 * the raised attempt count. A code must be verified with the method whose key matches the send
 * method that stored it.
 */
package com.zalmevel.emobile.module.sms.util;

import com.zalmevel.emobile.common.util.CommUtils;
import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.core.exception.EMException;
import com.zalmevel.emobile.core.util.BaseSettingUtils;
import com.zalmevel.emobile.core.util.ErrcodeUtil;
import com.zalmevel.emobile.core.util.ValidatorUtils;
import com.zalmevel.emobile.core.util.cache.CommonCacheModule;
import com.zalmevel.emobile.core.util.cache.CommonCacheUtils;
import com.zalmevel.emobile.module.sms.entity.SmsTemplateEntity;
import com.zalmevel.emobile.module.sms.entity.SmsTemplateEntity.SmsStrategy;
import com.zalmevel.emobile.module.sys.entity.SysBaseUserEntity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

public class VCodeUtils {
	private static final Random RANDOM = new SecureRandom();
	/**
	 * Shared by both verify methods so that the read, count and rewrite of a cached code are not
	 * interleaved between threads in this JVM.
	 */
	private static final Object VERIFY_LOCK = new Object();

	private static final char[] BUFFER = { 'a', 'b', 'c', 'd', 'e', 'f', 
	        'g', 'h', 'i', 'j',	'k', 'm', 'n', 'p', 'q', 'r', 's', 't', 
	        'u','v', 'w', 'x', 'y', 'z' };

	private static final int EXPIRE_TIME_MINUTE = 5;
	private static final int FORBID_REPEAT_TIME_MINUTE = 1;
	private static final int EXPIRE_TIME_UNIT = 60000;
	/**
	 * 5 * 60000 = 300000 ms, the lifetime stamped on each generated code.
	 */
	private static final int EXPIRE_TIME_MILLIS = EXPIRE_TIME_MINUTE * EXPIRE_TIME_UNIT;
	/**
	 * 1 * 60000 = 60000 ms, the minimum gap before another code may be sent to the same key.
	 */
	private static final int FORBID_REPEAT_TIME_MILLIS = FORBID_REPEAT_TIME_MINUTE * EXPIRE_TIME_UNIT;


	public static Map<String, Object> sendVCodeByMobile(String userid, String mobile, String codeSmsId, String langTag) throws Exception {
		if (StringUtils.isBlank(mobile)) {
			throw new EMException("Mobile number cannot be null.");
        }

		//==检查请求的次数，限制请求次数
		try {
			// The key is prefixed with the method name, so the by-mobile and by-user limits count
			// separately; if the check throws, a failure map is returned rather than the
			// exception.
			ValidatorUtils.requestCountLimit("sendVCodeByMobile:"+ mobile, 60);
		} catch (Exception e ) {
			Map<String, Object> result = new HashMap<String, Object>();
			String message = 1 + ErrcodeUtil.getErrcode(735, langTag).getErrmsg();
			result.put("success", false);
			result.put("message", message);
			return result;
		}

		Map<String, Object> result = new HashMap<String, Object>();
        boolean success = false;
        String message = null;

        VCodeBean vcode = (VCodeBean) CommonCacheUtils.getCache(CommonCacheModule.SMSCODE, mobile);
		// Example: a code created at t and a new request at t+45000 gives 45000 < 60000, so
		// nothing is sent; at t+61000 a new code is generated.
		if (vcode != null && System.currentTimeMillis() - vcode.getCreateTime() < FORBID_REPEAT_TIME_MILLIS) {
			message = 1 + ErrcodeUtil.getErrcode(735, langTag).getErrmsg();
		} else {
			vcode = generate();

			String content = vcode.getCode();

			Map<String, Object> extension = null;

			//判断用哪一家服务商
			if (StringUtils.isNotBlank(codeSmsId)) {
				// This lookup only decides how the content is shaped; SmsUtils looks the template
				// up again and falls back to the default if the id is unknown.
				SmsTemplateEntity smsTemplate = SmsUtils.getSmsTemplate(codeSmsId);
				if(smsTemplate != null) {
					SmsStrategy strategy = smsTemplate.getStrategy();
					if (SmsStrategy.ECOLOGY == strategy) {
						// Built before the content is wrapped below, so key1 carries the bare
						// code.
						extension = new HashMap<String, Object>();
						extension.put("templateId", "EM1");	// must tell the /templateId
						Map<String, Object> templateMsg = new HashMap<String, Object>();
						templateMsg.put("key1", content);
						extension.put("templateMsg", templateMsg);
					}
					if (SmsStrategy.EMAY == strategy
						|| SmsStrategy.ECOLOGY == strategy) {

						// For these two strategies the code is wrapped in localized text placed
						// before and after it.
						content = ErrcodeUtil.getErrcode(736, langTag).getErrmsg() + content + ErrcodeUtil.getErrcode(737, langTag).getErrmsg();
					}
				}
			}
			success = SmsUtils.sendMsg(userid, mobile, content, SmsType.VCODE, true, codeSmsId, extension);
			message = success ? (ErrcodeUtil.getErrcode(738, langTag).getErrmsg() + EXPIRE_TIME_MINUTE + ErrcodeUtil.getErrcode(739, langTag).getErrmsg()) : ErrcodeUtil.getErrcode(740, langTag).getErrmsg();
			if (success) {
				// Caching only after a successful send leaves any earlier code valid and does not
				// start the resend window when sending fails.
				CommonCacheUtils.makeCache(CommonCacheModule.SMSCODE, mobile, vcode);
			}
		}

		result.put("success", success);
		result.put("message", message);
		return result;
	}

	/**
	 * Same flow as sendVCodeByMobile, but the number comes from the user's mobile field while the
	 * cache key and the SMS user id are the user's id.
	 */
	public static Map<String, Object> sendVCodeByBaseUser(SysBaseUserEntity baseUser, String codeSmsId, String langTag) throws Exception {
		String mobile = CommUtils.getMobileFromStr(baseUser.getMobile());

        if (StringUtils.isBlank(mobile)) {
			throw new EMException("Mobile number cannot be null.");
        }

		//==检查请求的次数，限制请求次数
		try {
			ValidatorUtils.requestCountLimit("sendVCodeByBaseUser:"+ mobile, 60);
		} catch (Exception e ) {
			Map<String, Object> result = new HashMap<String, Object>();
			String message = 1 + ErrcodeUtil.getErrcode(735, langTag).getErrmsg();
			result.put("success", false);
			result.put("message", message);
			return result;
		}

		Map<String, Object> result = new HashMap<String, Object>();
        boolean success = false;
        String message = null;

		VCodeBean vcode = (VCodeBean) CommonCacheUtils.getCache(CommonCacheModule.SMSCODE, baseUser.getId());
		if (vcode != null && System.currentTimeMillis() - vcode.getCreateTime() < FORBID_REPEAT_TIME_MILLIS) {
			message = 1 + ErrcodeUtil.getErrcode(735, langTag).getErrmsg();
		} else {
			vcode = generate();

			String content = vcode.getCode();

			Map<String, Object> extension = null;

			//判断用哪一家服务商
			if (StringUtils.isNotBlank(codeSmsId)) {
				SmsTemplateEntity smsTemplate = SmsUtils.getSmsTemplate(codeSmsId);
				if(smsTemplate != null) {
					SmsStrategy strategy = smsTemplate.getStrategy();
					if (SmsStrategy.ECOLOGY == strategy) {
						extension = new HashMap<String, Object>();
						extension.put("templateId", "EM1");	// must tell the /templateId
						Map<String, Object> templateMsg = new HashMap<String, Object>();
						templateMsg.put("key1", content);
						extension.put("templateMsg", templateMsg);
					}
					if (SmsStrategy.EMAY == strategy
						|| SmsStrategy.ECOLOGY == strategy) {

						content = ErrcodeUtil.getErrcode(736, langTag).getErrmsg() + content + ErrcodeUtil.getErrcode(737, langTag).getErrmsg();
					}
				}
			}
			success = SmsUtils.sendMsg(baseUser.getId(), mobile, content, SmsType.VCODE, true, codeSmsId, extension);
			message = success ? (ErrcodeUtil.getErrcode(738, langTag).getErrmsg() + EXPIRE_TIME_MINUTE + ErrcodeUtil.getErrcode(739, langTag).getErrmsg()) : ErrcodeUtil.getErrcode(740, langTag).getErrmsg();
			if (success) {
				CommonCacheUtils.makeCache(CommonCacheModule.SMSCODE, baseUser.getId(), vcode);
			}
        }
        
        result.put("success", success);
        result.put("message", message);
        return result;
    }

	public static boolean verifyVCodeByBaseUser(SysBaseUserEntity baseUser, String code) {
		if (StringUtils.isBlank(code)) {
			throw new EMException("Code cannot be null.");
        }

		// The whole read-check-update sequence runs under the lock so two concurrent attempts
		// cannot both read the same count.
		synchronized (VERIFY_LOCK) {
		VCodeBean vcode = (VCodeBean) CommonCacheUtils.getCache(CommonCacheModule.SMSCODE, baseUser.getId());
		// No cached code, whether never sent, already used or evicted, reads as a plain mismatch
		// rather than an error.
		if (vcode == null) {
			return false;
		}
		if (vcode.getExpireTime() > System.currentTimeMillis()) {
			int count = vcode.getCcount();
			int checkLimit = BaseSettingUtils.getVerifyVCodeLimit();
			// A limit of zero or less disables the check. Example with limit 3: stored counts 0,
			// 1, 2 and 3 each allow a check, so four wrong tries store 4 and the fifth call
			// throws.
			if (checkLimit > 0 && count > checkLimit) {
				throw new EMException(R.error("验证次数过多，请重新获取"));
			}

			count++;
			
			// A match deletes the entry, so each code can succeed only once.
			if (code.equals(vcode.getCode())) {
				CommonCacheUtils.removeCache(CommonCacheModule.SMSCODE, baseUser.getId());
				return true;
			}

			vcode.setCcount(count);
			// The bean is written back so the raised attempt count survives to the next call.
			CommonCacheUtils.makeCache(CommonCacheModule.SMSCODE, baseUser.getId(), vcode);
		} else { //已经过期
			// The expired entry is dropped before throwing, so a later call with that key returns
			// false instead of the expiry error.
			CommonCacheUtils.removeCache(CommonCacheModule.SMSCODE, baseUser.getId());
			throw new EMException(R.error("验证码已过期，请重新获取"));
		}
		}
		return false;
	}

	/**
	 * Counterpart of verifyVCodeByBaseUser keyed by the mobile number used in sendVCodeByMobile.
	 */
	public static boolean verifyVCodeBymobile(String mobile, String code) {
		if (StringUtils.isBlank(code)) {
			throw new EMException(ErrcodeUtil.getR(103));
        }

		synchronized (VERIFY_LOCK) {
		VCodeBean vcode = (VCodeBean) CommonCacheUtils.getCache(CommonCacheModule.SMSCODE, mobile);
		if (vcode == null) {
			return false;
		}
		if (vcode.getExpireTime() > System.currentTimeMillis()) {
			int count = vcode.getCcount();
			int checkLimit = BaseSettingUtils.getVerifyVCodeLimit();
			if (checkLimit > 0 && count > checkLimit) {
				throw new EMException(R.error("验证次数过多，请重新获取"));
			}

			count++;
			
			if (code.equals(vcode.getCode())) {
				CommonCacheUtils.removeCache(CommonCacheModule.SMSCODE, mobile);
				return true;
            }

			vcode.setCcount(count);
			CommonCacheUtils.makeCache(CommonCacheModule.SMSCODE, mobile, vcode);
        } else { //已经过期
			CommonCacheUtils.removeCache(CommonCacheModule.SMSCODE, mobile);
			throw new EMException(R.error("验证码已过期，请重新获取"));
        }
		}
		return false;
    }

	public static VCodeBean generate() {
		StringBuilder code = new StringBuilder();
		// type is always 0, so each of the six characters is RANDOM.nextInt(9) + 1, a digit from 1
		// to 9.
		while (code.length() < 6) { // 生成6位验证码
			int type = 0;
			if (type == 0) {
				code.append(RANDOM.nextInt(9) + 1);
			} else {
				code.append(BUFFER[RANDOM.nextInt(BUFFER.length)]);
            }
        }

		VCodeBean vcode = new VCodeBean();
		long currentTimeMillis = System.currentTimeMillis();
		vcode.setCode(code.toString());
		vcode.setCreateTime(currentTimeMillis);
		// Expiry is absolute: creation time plus 300000 ms.
		vcode.setExpireTime(currentTimeMillis + EXPIRE_TIME_MILLIS); // 时间判断毫秒
		// The attempt counter starts at zero and is raised only by failed verifications.
		vcode.setCcount(0);
		return vcode;
    }
}
