/*
 * The two code lookups answer with R replies, while the SSO check, the resource lookup and the
 * share call return raw JSON and may throw.
 */
package com.zalmevel.emobile.module.e10.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.module.e10.vo.SSOCodeVo;

import java.util.Map;

/**
 * Sign-in through the E10 and OA systems.
 */
public interface E10PassportService {

    R getUserInfoByCodeForEM7(String code);

    R getUserInfoByCode(String code);

    JsonNode checkSSOCode(SSOCodeVo codeVo) throws Exception;

    JsonNode getResourceInfo(Map<String, Object> param) throws Exception;

    JsonNode addshare(Map<String, Object> param, String urlparam) throws Exception;
}
