/*
 * Fetches a user's details from E10 by a one-time code and passes SSO-code checks and
 * resource/share requests on to the outside-system integration service. Both code methods load the
 * cached E10 integration settings and return null when there are none. They then call
 * doGetUserInfoByCode, which builds the getuserinfo URL, sends it with E10 validation headers and
 * turns the JSON into an R. The EM7 variant first records each code in the default cache, so a
 * repeated code gets null.
 */
package com.zalmevel.emobile.module.e10.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.core.exception.EMException;
import com.zalmevel.emobile.core.util.BaseSettingUtils;
import com.zalmevel.emobile.core.util.ErrcodeUtil;
import com.zalmevel.emobile.core.util.IntegrateCacheUtil;
import com.zalmevel.emobile.core.util.cache.CommonCacheModule;
import com.zalmevel.emobile.core.util.cache.CommonCacheUtils;
import com.zalmevel.emobile.module.e10.entity.E10IntegrateEntity;
import com.zalmevel.emobile.module.e10.service.E10PassportService;
import com.zalmevel.emobile.module.e10.util.E10ManagerUtil;
import com.zalmevel.emobile.module.e10.vo.SSOCodeVo;
import com.zalmevel.emobile.module.integrate.entity.IntegrateOutsysInfoEntity;
import com.zalmevel.emobile.module.integrate.service.IntegrateOutsysInfoService;
import com.zalmevel.emobile.plugin.httpclient.HttpClientUtils;

import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class E10PassportServiceImpl implements E10PassportService {

	protected static Logger logger = LoggerFactory
			.getLogger(E10PassportServiceImpl.class);
	
	@Resource
	@Lazy
	private IntegrateOutsysInfoService integrateOutsysInfoService;
	
	private R doGetUserInfoByCode(E10IntegrateEntity info, String code){
		String emurl = info.getEmUrl();
		if(emurl.endsWith("/")) {
			emurl = emurl.substring(0, emurl.length()-1);
		}
		
		String url = emurl
				+ "/emp" + "/api"
				+ "/user/getuserinfo?code=" + code;
		
		JsonNode result = null;
		try {
			result = HttpClientUtils.getForJson(url,
					E10ManagerUtil.getE10ValidateHeader(info));
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			logger.info("对接E10 数据getuserinfo，地址：" + url + ",返回：" + result);
			throw new EMException("getuserinfo error :"+e.getMessage());
		}
		
		// The raw response is logged only when this base setting equals "2".
		if("2".equals(BaseSettingUtils.getIsLogSyncOauserDate())) {
			logger.info("对接E10 数据getuserinfo，地址：" + url + ",返回：" + result);
		}
		R r = E10ManagerUtil.JsonNode2R(result);

		// A 500 code is only logged here; the same R still goes back to the caller.
		if (r.getErrorCode() == 500) {
			logger.error("调用E10接口异常：" + result);
		}

		// Clearing the cached token for this corp id makes the next getE10ValidateHeader call
		// build fresh headers. The request is then retried once, and a second 42001 is not
		// retried.
		if (r.getErrorCode() == 42001) { // token过期
			E10ManagerUtil.clearTokenCache(info.getEmCorpid());
			// 重新执行此请求
			try {
				result = HttpClientUtils.getForJson(url,
						E10ManagerUtil.getE10ValidateHeader(info));
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				logger.info("对接E10 数据getuserinfo，地址：" + url + ",返回：" + result);
				throw new EMException("getuserinfo error :"+e.getMessage());
			}
			if("2".equals(BaseSettingUtils.getIsLogSyncOauserDate())) {
				logger.info("对接E10 数据getuserinfo，地址：" + url + ",返回：" + result);
			}
			r = E10ManagerUtil.JsonNode2R(result);
		}

		// A non-zero code is only logged, so callers must check the error code of the returned R
		// themselves.
		if (r.getErrorCode() != 0) {
			logger.error("调用E10接口返回错误：" + result);

		}
		return r;
	}
	
	@Override
	public R getUserInfoByCodeForEM7(String code) {
		E10IntegrateEntity info = IntegrateCacheUtil.getE10Integrate();
		if(info == null) return null;
		// The code itself is the cache key; a non-blank value means it was already used.
		String hasdo = (String)CommonCacheUtils.getCache(CommonCacheModule.DEFAULTCACHE, code);
		//code不能被重复使用
		if(StringUtils.isBlank(hasdo)) {
			//缓存code，标记为已使用
			CommonCacheUtils.makeCache(CommonCacheModule.DEFAULTCACHE, code, "hasUsed");
			// The code is marked as used before the request, so it stays used even if the request
			// throws.
			return doGetUserInfoByCode(info, code);
		}else {
			return null;
		}
		
	}

	@Override
	public R getUserInfoByCode(String code) {
		E10IntegrateEntity info = IntegrateCacheUtil.getE10Integrate();
		if(info == null) return null;
		
		// Codes starting with "em7" get null here, with no request made.
		if(code.startsWith("em7"))return null;//如果是em7开头的则跳过
		
		return doGetUserInfoByCode(info, code);

	}
	
	@Override
	public JsonNode checkSSOCode(SSOCodeVo codeVo) throws Exception {
		IntegrateOutsysInfoEntity integrateOutsysInfo = IntegrateCacheUtil.getIntegrateOutsysInfoCache(true);
		if(integrateOutsysInfo == null) {
			// Fails with error 112 when no outside-system settings are cached.
			throw new EMException(ErrcodeUtil.getR(112));
		}
		//调用自定义接口获取人员ID
		return integrateOutsysInfoService.getOutSysUserIdByAuthCode(codeVo.getAuth_code(), integrateOutsysInfo);
	}

	@Override
	public JsonNode getResourceInfo(Map<String, Object> param) throws Exception {
		return integrateOutsysInfoService.doOAPostService(param, "api/hrm/emmanager/getResourceInfo");
	}

	@Override
	public JsonNode addshare(Map<String, Object> param, String urlparam) throws Exception {
		String url = "api/common/chatResource/addshare";
		if(StringUtils.isNotBlank(urlparam)) {
			// urlparam is appended as the query string: "a=1" gives
			// "api/common/chatResource/addshare?a=1", while a blank value leaves the path
			// unchanged.
			url = url + "?" + urlparam;
		}
		return integrateOutsysInfoService.doOAPostService(param, url);
	}

	

}
