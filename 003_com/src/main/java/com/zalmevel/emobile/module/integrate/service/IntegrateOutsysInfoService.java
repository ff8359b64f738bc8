/*
 * Exchanges an auth code for a user id on the outside system described by the given settings, and
 * runs an OA post service against a given URL. Both return raw JSON and declare Exception.
 */
package com.zalmevel.emobile.module.integrate.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmevel.emobile.module.integrate.entity.IntegrateOutsysInfoEntity;

import java.util.Map;

/**
 * Calls to an integrated outside system.
 */
public interface IntegrateOutsysInfoService {

    JsonNode getOutSysUserIdByAuthCode(String authCode, IntegrateOutsysInfoEntity info) throws Exception;

    JsonNode doOAPostService(Map<String, Object> param, String url) throws Exception;
}
