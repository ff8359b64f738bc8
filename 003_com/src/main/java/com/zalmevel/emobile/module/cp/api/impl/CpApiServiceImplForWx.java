/*
 * Adapts the module's CP service contract to the WeChat Work Java client. Most public methods
 * convert module beans through WxBeansConverter, call one service of a single WxCpService and
 * convert the reply back. The constructor copies settings into a WxCpInMemoryConfigStorage and
 * also writes static fields on WxAuthUtil and WxCustomParamUtil, so each new instance overwrites
 * them for all instances. Payment calls use a separate WxPayService whose config setWxPayConfig
 * replaces on every call. Errors mostly become CpErrorException; the schedule methods, addTag and
 * addUsers2Tag instead wrap WxErrorException in RuntimeException.
 */
package com.zalmevel.emobile.module.cp.api.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.binarywang.wxpay.bean.order.WxPayMpOrderResult;
import com.github.binarywang.wxpay.bean.request.WxPayRefundQueryRequest;
import com.github.binarywang.wxpay.bean.request.WxPayRefundRequest;
import com.github.binarywang.wxpay.bean.request.WxPayUnifiedOrderRequest;
import com.github.binarywang.wxpay.bean.result.WxPayRefundQueryResult;
import com.github.binarywang.wxpay.config.WxPayConfig;
import com.github.binarywang.wxpay.exception.WxPayException;
import com.github.binarywang.wxpay.service.WxPayService;
import com.github.binarywang.wxpay.service.impl.WxPayServiceImpl;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.core.util.BaseSettingUtils;
import com.zalmevel.emobile.core.util.ConfigDataCacheUtil;
import com.zalmevel.emobile.core.util.cache.CommonCacheModule;
import com.zalmevel.emobile.core.util.cache.CommonCacheUtils;
import com.zalmevel.emobile.module.cp.api.bean.CpAgent;
import com.zalmevel.emobile.module.cp.api.bean.CpAttendanceRecord;
import com.zalmevel.emobile.module.cp.api.bean.CpCardApiSignature;
import com.zalmevel.emobile.module.cp.api.bean.CpDepartment;
import com.zalmevel.emobile.module.cp.api.bean.CpJsapiSignature;
import com.zalmevel.emobile.module.cp.api.bean.CpMediaUploadResult;
import com.zalmevel.emobile.module.cp.api.bean.CpMenu;
import com.zalmevel.emobile.module.cp.api.bean.CpPayUnifiedorder;
import com.zalmevel.emobile.module.cp.api.bean.CpTag;
import com.zalmevel.emobile.module.cp.api.bean.CpUser;
import com.zalmevel.emobile.module.cp.api.bean.article.CpNewArticle;
import com.zalmevel.emobile.module.cp.api.bean.message.CpChatMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpFileMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpImageMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpMessageSendResult;
import com.zalmevel.emobile.module.cp.api.bean.message.CpNewsMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpTaskCardMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpTemplateCardButtonMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpTextCardMsg;
import com.zalmevel.emobile.module.cp.api.bean.message.CpTextMessage;
import com.zalmevel.emobile.module.cp.api.config.CpConfigStorage;
import com.zalmevel.emobile.module.cp.api.config.CpInCacheConfigStorageForWx;
import com.zalmevel.emobile.module.cp.api.converter.BaseExceptionConverter;
import com.zalmevel.emobile.module.cp.api.converter.WxBeansConverter;
import com.zalmevel.emobile.module.cp.api.error.CpErrorException;
import com.zalmevel.emobile.module.cp.entity.CpChatGroupEntity;
import com.zalmevel.emobile.module.cp.entity.CpExternalContactEntity;
import com.zalmevel.emobile.module.cp.entity.CpWorkBenchEntity;
import com.zalmevel.emobile.module.cp.vo.CpCalendarVo;
import com.zalmevel.emobile.module.cp.vo.CpScheduleVo;
import com.zalmevel.sdk.weixin.common.http.apache.WeaverApacheHttpClientBuilder;
import com.zalmevel.sdk.weixin.cp.api.bean.WxCpPunchCorrection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.common.util.http.WxAuthUtil;
import me.chanjar.weixin.common.util.http.WxCustomParamUtil;
import me.chanjar.weixin.common.util.json.GsonHelper;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.impl.WxCpServiceImpl;
import me.chanjar.weixin.cp.bean.WxCpAgent;
import me.chanjar.weixin.cp.bean.WxCpAppChatMessage;
import me.chanjar.weixin.cp.bean.WxCpChat;
import me.chanjar.weixin.cp.bean.WxCpDepart;
import me.chanjar.weixin.cp.bean.WxCpMessage;
import me.chanjar.weixin.cp.bean.WxCpMessageForConnect;
import me.chanjar.weixin.cp.bean.WxCpSchedule;
import me.chanjar.weixin.cp.bean.WxCpTag;
import me.chanjar.weixin.cp.bean.WxCpTagAddOrRemoveUsersResult;
import me.chanjar.weixin.cp.bean.WxCpUser;
import me.chanjar.weixin.cp.bean.WxCpUserExternalContactInfo;
import me.chanjar.weixin.cp.bean.article.NewArticle;
import me.chanjar.weixin.cp.bean.messagebuilder.NewsBuilder;
import me.chanjar.weixin.cp.bean.messagebuilder.TaskCardBuilder;
import me.chanjar.weixin.cp.bean.messagebuilder.TemplateCardButtonBuilder;
import me.chanjar.weixin.cp.bean.taskcard.TaskCardButton;
import me.chanjar.weixin.cp.bean.templatecard.TemplateCardButton;
import me.chanjar.weixin.cp.bean.templatecard.TemplateCardJumpList;
import me.chanjar.weixin.cp.config.WxCpInMemoryConfigStorage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * 微信cpService
 *
 */
public class CpApiServiceImplForWx extends AbstractCpApiServiceImpl {
	private static final Logger logger = LoggerFactory.getLogger(CpApiServiceImplForWx.class);
	/**
	 * The one WeChat Work client for this instance. Its config storage holds the corp credentials
	 * and the cached tokens and tickets that the ExpiresIn methods read back. Being protected,
	 * subclasses can call it directly.
	 */
	protected WxCpService wxCpService;
	/**
	 * Payment client created without a config. setWxPayConfig must run before any pay call, and
	 * each such call replaces the config held here for every later call on the same instance.
	 */
	private WxPayService wxPayService;

	/**
	 * Builds the client config from the module storage before creating the client, so the client
	 * has every setting from its first call. Values are copied once, so later changes to the
	 * CpConfigStorage fields do not reach the client's config.
	 */
	public CpApiServiceImplForWx(CpConfigStorage configStorage) {
		super(configStorage);
		// The ExpiresIn methods below cast the client's storage back to WxCpInMemoryConfigStorage.
		// That cast holds because this object is the storage handed to the client at the end of
		// the constructor.
		WxCpInMemoryConfigStorage config = new CpInCacheConfigStorageForWx();
		config.setCorpId(super.configStorage.getCorpId());
		config.setCorpSecret(super.configStorage.getCorpSecret());
		config.setAgentId(super.configStorage.getAgentId());
		config.setToken(super.configStorage.getToken());
		config.setAesKey(super.configStorage.getAesKey());
		config.setApiUrlPrefix(super.configStorage.getApiUrlPrefix());
		config.setHttpProxyHost(super.configStorage.getHttpProxyHost());
		config.setHttpProxyPort(super.configStorage.getHttpProxyPort());
		config.setHttpProxyUsername(super.configStorage.getHttpProxyUsername());
		config.setHttpProxyPassword(super.configStorage.getHttpProxyPassword());

		// The storage's builder value is cast to an Apache HttpClientBuilder, so any other type
		// makes construction fail with ClassCastException. The builder is wrapped in
		// WeaverApacheHttpClientBuilder before the client sees it.
		config.setApacheHttpClientBuilder(new WeaverApacheHttpClientBuilder((HttpClientBuilder) super.configStorage.getHttpClientBuilder()));
		config.setWxApiType(super.configStorage.getWxApiType());//企业微信api类型版本
		config.setWxAgentIdStr(super.configStorage.getAppKey());
		config.setOauth2Uri(super.configStorage.getOauth2Uri());//微信sso交互地址
		// These are static fields. Every construction assigns them from the current system config,
		// so the instance built last decides the values used by all instances.
		WxAuthUtil.paasId = (String) ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.sso.wx.paasid");
		WxAuthUtil.paasToken = (String) ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.sso.wx.paastoken");
		// jsonHeader becomes true only when the config value equals the string "1". Any other
		// value, including an absent one, gives false.
		WxAuthUtil.jsonHeader = "1".equals(ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.wx.api.jsonheader"));
		WxCustomParamUtil.urlType = (String) ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.wx.urltype");
		WxCustomParamUtil.isVankeType = (String) ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.wx.isVankeType");
		//获取cas认证地址配置地址,存在则开启cas认证
		if (StringUtils.isNotBlank(BaseSettingUtils.getCasAuthenticationUrl())) {
			// The guard reads BaseSettingUtils, but the five CAS values come from system config
			// keys. When the guard is blank these static fields are not touched and keep whatever
			// an earlier construction set.
			WxCustomParamUtil.casUrl = (String) ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.wx.casAuthenticationUrl");
			WxCustomParamUtil.clientId = (String) ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.wx.clientId");
			WxCustomParamUtil.clientSecret = (String) ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.wx.clientSecret");
			WxCustomParamUtil.casType = (String) ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.wx.casType");
			WxCustomParamUtil.casUrlInfo = (String) ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.wx.casUrlInfo");
		}
		//开启FRNYJT类型时加载其客户端配置
		if (StringUtils.isNotBlank(BaseSettingUtils.enabledWXFRNYJTType())) {
			// The FRNYJT fields are assigned only when the type is non-blank, and otherwise keep
			// earlier values. doneToDoMsg later checks whether this type equals "1".
			WxCustomParamUtil.FRNYJTType = BaseSettingUtils.enabledWXFRNYJTType();
			WxCustomParamUtil.FRNYJTClientID = BaseSettingUtils.getFRNYJTClientID();
			WxCustomParamUtil.FRNYJTClientSecret = BaseSettingUtils.getFRNYJTClientSecret();
			WxCustomParamUtil.FRNYJTRedirectUri = BaseSettingUtils.getFRNYJTRedirectUri();
		}
		// The client is created only after the config is complete and is then bound to it.
		wxCpService = new WxCpServiceImpl();
		wxCpService.setWxCpConfigStorage(config);
		wxPayService = new WxPayServiceImpl();
	}

	/**
	 * Exposes the shared client so callers can reach APIs this class does not wrap. Calls made
	 * through it use the same config, token cache and static settings.
	 */
	public WxCpService getWxCpService() {
		return this.wxCpService;
	}

	@Override
	public boolean checkSignature(String msgSignature, String timestamp, String nonce, String data) {
		return wxCpService.checkSignature(msgSignature, timestamp, nonce, data);
	}

	@Override
	public String getAccessToken() throws CpErrorException {
		try {
			return wxCpService.getAccessToken();
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String getAccessToken(boolean forceRefresh) throws CpErrorException {
		try {
			// forceRefresh true makes the client fetch a new token instead of using the cached
			// one. False behaves like the no-argument form.
			return wxCpService.getAccessToken(forceRefresh);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public int getAccessTokenExpiresIn() {
		// Gives the milliseconds left until the stored expiry, negative once it has passed. The
		// long difference is clamped to the int range. An expiry 7,200,000 ms ahead
		// gives 7200000.
		long expiresIn = ((WxCpInMemoryConfigStorage) wxCpService.getWxCpConfigStorage()).getExpiresTime() - System.currentTimeMillis();
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, expiresIn));
	}

	@Override
	public String getJsapiTicket() throws CpErrorException {
		try {
			return wxCpService.getJsapiTicket();
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String getJsapiTicket(boolean forceRefresh) throws CpErrorException {
		try {
			return wxCpService.getJsapiTicket(forceRefresh);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public int getJsapiTicketExpiresIn() {
		// Clamps the corp jsapi ticket expiry the same way as the access token. An expiry stored
		// as 0 makes the difference a large negative long, which is clamped to Integer.MIN_VALUE
		// rather than wrapping.
		long expiresIn = ((WxCpInMemoryConfigStorage) wxCpService.getWxCpConfigStorage()).getJsapiTicketExpiresTime() - System.currentTimeMillis();
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, expiresIn));
	}

	@Override
	public CpJsapiSignature createJsapiSignature(String url) throws CpErrorException {
		try {
			// The client signs the given page url with the corp jsapi ticket, and the signature is
			// copied into the module's CpJsapiSignature bean.
			return WxBeansConverter.convertToCpJsapiSignature(wxCpService.createJsapiSignature(url));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String getAgentJsapiTicket() throws CpErrorException {
		try {
			// The agent ticket is separate from the corp ticket. It has its own expiry, read by
			// getAgentJsapiTicketExpiresIn, and its own signature in createAgentJsapiSignature.
			return wxCpService.getAgentJsapiTicket();
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String getAgentJsapiTicket(boolean forceRefresh) throws CpErrorException {
		try {
			return wxCpService.getAgentJsapiTicket(forceRefresh);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public int getAgentJsapiTicketExpiresIn() {
		// Clamps like the two methods above. A ticket that expired 5,000 ms ago gives -5000.
		long expiresIn = ((WxCpInMemoryConfigStorage) wxCpService.getWxCpConfigStorage()).getAgentJsapiTicketExpiresTime() - System.currentTimeMillis();
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, expiresIn));
	}

	@Override
	public CpJsapiSignature createAgentJsapiSignature(String url) throws CpErrorException {
		try {
			// Signs with the agent ticket rather than the corp ticket used by
			// createJsapiSignature.
			return WxBeansConverter.convertToCpJsapiSignature(wxCpService.createAgentJsapiSignature(url));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpMessageSendResult messageSend(CpTextMessage message) throws CpErrorException {
		// Rejects a message with no recipient before any network call. A non-zero errCode result
		// is returned as is, so callers must check errCode rather than expect an exception.
		CpMessageSendResult result = checkMessage(message);
		if (result.getErrCode() != 0) {
			return result;
		}
		// A blank agent id is passed to the builder as null. A non-numeric one makes
		// Integer.parseInt throw NumberFormatException here, before the try block, so it reaches
		// the caller unconverted.
		WxCpMessage wxCpMessage = WxCpMessage.TEXT()
				.agentId(StringUtils.isBlank(message.getAgentId()) ? null : Integer.parseInt(message.getAgentId())).toUser(message.getToUser()).toParty(message.getToParty())
				.toTag(message.getToTag()).content(message.getContent()).safe(message.getSafe()).build();
		// The configured api type is copied onto the built message before it is sent.
		wxCpMessage.setApiType(this.configStorage.getWxApiType());
		try {
			return WxBeansConverter.convertToCpMessageSendResult(wxCpService.messageSend(wxCpMessage));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String messageSendFRNYJT(JsonObject jsonObject) throws CpErrorException {
		try {
			// Sends the caller's JSON object as is, with no checkMessage and no bean conversion,
			// and returns the raw response string.
			String response = wxCpService.messageSendFRNYJT(jsonObject);
			return response;
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpMessageSendResult messageSend(CpTextCardMsg textCardMsg) throws CpErrorException {
		CpMessageSendResult result = checkMessage(textCardMsg);
		if (result.getErrCode() != 0) {
			return result;
		}
		// Uses the same recipient check and agent id rule as the text message. The card's button
		// text comes from getBtntxt.
		WxCpMessage wxCpMessage = WxCpMessage.TEXTCARD()
				.agentId(StringUtils.isBlank(textCardMsg.getAgentId()) ? null : Integer.parseInt(textCardMsg.getAgentId())).toUser(textCardMsg.getToUser())
				.toParty(textCardMsg.getToParty()).toTag(textCardMsg.getToTag()).description(textCardMsg.getDescription()).url(textCardMsg.getUrl())
				.title(textCardMsg.getTitle()).btnTxt(textCardMsg.getBtntxt()).safe(textCardMsg.getSafe()).build();
		wxCpMessage.setApiType(this.configStorage.getWxApiType());
		try {
			return WxBeansConverter.convertToCpMessageSendResult(wxCpService.messageSend(wxCpMessage));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpMessageSendResult messageSend(CpImageMessage message) throws CpErrorException {
		CpMessageSendResult result = checkMessage(message);
		if (result.getErrCode() != 0) {
			return result;
		}
		// The media id is sent as given. It refers to media uploaded beforehand, for example
		// through upload.
		WxCpMessage wxCpMessage = WxCpMessage.IMAGE().agentId(StringUtils.isBlank(message.getAgentId()) ? null : Integer.parseInt(message.getAgentId())).toUser(message.getToUser())
				.toParty(message.getToParty()).toTag(message.getToTag()).mediaId(message.getMediaId()).safe(message.getSafe()).build();

		try {
			return WxBeansConverter.convertToCpMessageSendResult(wxCpService.messageSend(wxCpMessage));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpMessageSendResult messageSend(CpFileMessage message) throws CpErrorException {
		CpMessageSendResult result = checkMessage(message);
		if (result.getErrCode() != 0) {
			return result;
		}
		// Built like the image message. mediaId is not checked here.
		WxCpMessage wxCpMessage = WxCpMessage.FILE().agentId(StringUtils.isBlank(message.getAgentId()) ? null : Integer.parseInt(message.getAgentId())).toUser(message.getToUser())
				.toParty(message.getToParty()).toTag(message.getToTag()).mediaId(message.getMediaId()).safe(message.getSafe()).build();
		try {
			return WxBeansConverter.convertToCpMessageSendResult(wxCpService.messageSend(wxCpMessage));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpMessageSendResult messageSend(CpNewsMessage message) throws CpErrorException {
		CpMessageSendResult result = checkMessage(message);
		if (result.getErrCode() != 0) {
			return result;
		}
		// The builder stays open because articles are added after the loop below. Recipients and
		// agent id follow the same rules as the other message types.
		NewsBuilder builder = WxCpMessage.NEWS().agentId(StringUtils.isBlank(message.getAgentId()) ? null : Integer.parseInt(message.getAgentId())).toUser(message.getToUser())
				.toParty(message.getToParty()).toTag(message.getToTag());

		List<NewArticle> articles = new ArrayList<>();
		// Each CpNewArticle is copied field by field into a WxJava NewArticle. A null article list
		// throws NullPointerException before the try block.
		for (CpNewArticle _article : message.getArticles()) {
			NewArticle article = new NewArticle();
			article.setTitle(_article.getTitle());
			article.setDescription(_article.getDescription());
			article.setUrl(_article.getUrl());
			article.setPicUrl(_article.getPicUrl());
			articles.add(article);
		}

		WxCpMessage wxCpMessage = builder.articles(articles).safe(message.getSafe()).build();
		wxCpMessage.setApiType(this.configStorage.getWxApiType());
		try {
			//toUser包含"/"时走外部互联接口发送
			if (wxCpMessage.getToUser() != null && wxCpMessage.getToUser().contains("/")) {
				WxCpMessageForConnect wxCpMessageForConnect = new WxCpMessageForConnect();
				// copyProperties copies only properties whose names and types match on both beans.
				// That is why msgtype, a differently named property, and toUser, a String becoming
				// an array, are set explicitly afterwards.
				BeanUtils.copyProperties(wxCpMessage, wxCpMessageForConnect);
				wxCpMessageForConnect.setMsgtype(wxCpMessage.getMsgType());
				// The pipe-separated recipient string becomes an array: "dept/a|dept/b" gives
				// ["dept/a", "dept/b"]. A string with no pipe becomes a one-element array.
				wxCpMessageForConnect.setToUser(wxCpMessage.getToUser().split("\\|"));
				// The connect send returns its own result type, so it goes through
				// convertToCpMessageSendResultForConnect.
				return WxBeansConverter.convertToCpMessageSendResultForConnect(wxCpService.messageSendForConnect(wxCpMessageForConnect));
			} else {
				// When toUser has no "/", including when it is null, the ordinary message endpoint
				// is used.
				return WxBeansConverter.convertToCpMessageSendResult(wxCpService.messageSend(wxCpMessage));
			}
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpMessageSendResult messageSend(CpTaskCardMessage message) throws CpErrorException {
		CpMessageSendResult result = checkMessage(message);
		if (result.getErrCode() != 0) {
			return result;
		}
		// Recipients are set here. The card fields and buttons are added after the optional
		// message type override below.
		TaskCardBuilder builder = WxCpMessage.TASKCARD().agentId(StringUtils.isBlank(message.getAgentId()) ? null : Integer.parseInt(message.getAgentId())).toUser(message.getToUser())
				.toParty(message.getToParty()).toTag(message.getToTag());
		// When the new api setting is on, the message type is overridden before build, so the same
		// card fields are sent under "interactive_taskcard".
		if (BaseSettingUtils.getCpWxTaskCardNewApi()) {
			//更新微信任务卡片使用新接口
			builder.msgType("interactive_taskcard");
		}
		List<TaskCardButton> buttons = new ArrayList<TaskCardButton>();
		TaskCardButton button = null;
		CpTaskCardMessage.CpTaskCard cpTaskCard = message.getTaskcard();
		List<CpTaskCardMessage.CpTaskCardBtn> cpTaskCardBtnList = cpTaskCard.getBtn();
		// getTaskcard() and getBtn() must be non-null. The loop runs before the try block, so a
		// missing card or button list throws NullPointerException straight to the caller. Each
		// button's key, name, replacement name, colour and bold flag are copied one to one.
		for (CpTaskCardMessage.CpTaskCardBtn cpTaskCardBtn : cpTaskCardBtnList) {
			button = new TaskCardButton();
			button.setKey(cpTaskCardBtn.getKey());
			button.setName(cpTaskCardBtn.getName());
			button.setReplaceName(cpTaskCardBtn.getReplace_name());
			button.setColor(cpTaskCardBtn.getColor());
			button.setBold(cpTaskCardBtn.getIs_bold());
			buttons.add(button);
		}
		// doneToDoMsg updates task cards by task_id, so the task id set here is the key for those
		// updates.
		WxCpMessage wxCpMessage = builder.title(cpTaskCard.getTitle()).description(cpTaskCard.getDescription()).url(cpTaskCard.getUrl()).taskId(cpTaskCard.getTask_id()).buttons(buttons)
				.safe(message.getSafe()).build();

		try {
			return WxBeansConverter.convertToCpMessageSendResult(wxCpService.messageSend(wxCpMessage));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpMessageSendResult messageSend(CpTemplateCardButtonMessage message) throws CpErrorException {
		CpMessageSendResult result = checkMessage(message);
		if (result.getErrCode() != 0) {
			return result;
		}
		// Only agent id, toParty and toTag are set on the shared builder here. toUser is added at
		// the end of whichever branch builds the message.
		TemplateCardButtonBuilder builder = WxCpMessage.TEMPLATECARDBUTTON()
				.agentId(StringUtils.isBlank(message.getAgentId()) ? null : Integer.parseInt(message.getAgentId())).toParty(message.getToParty()).toTag(message.getToTag());
		// This initial object is always replaced, because each of the three branches below assigns
		// cpMessage from the builder.
		WxCpMessage cpMessage = new WxCpMessage();
		String taskId = message.getTaskId();
		Map<String, String> mainTitle = new HashMap<>();
		mainTitle.put("title", message.getTitle());
		// The cardAction map, type "1" plus the message url, is used by all three branches.
		Map<String, String> cardAction = new HashMap<>();
		cardAction.put("type", "1");
		cardAction.put("url", message.getUrl());
		String desc = message.getDesc();
		// With the text-notice setting on and a description containing "#", a text_notice card
		// with emphasis content is built. Otherwise a cardType of "text_notice" builds a
		// text_notice card with the description as subtitle, and anything else builds a
		// button_interaction card. For example, desc "Due #3" with the setting on takes the first
		// branch even when cardType is "button_interaction".
		if (BaseSettingUtils.isTemplateCardTextNotice() && desc != null && desc.contains("#")) {
			String cardType = "text_notice";
			List<TemplateCardJumpList> jumpLists = new ArrayList<>();
			List<CpTemplateCardButtonMessage.TemplateCardJumpList> jump_list = message.getJump_list();
			TemplateCardJumpList jumpList = null;
			// getJump_list() must be non-null here. Each entry's title, type and url are copied
			// into a WxJava jump list item, and the second branch repeats the same copy.
			for (CpTemplateCardButtonMessage.TemplateCardJumpList jumpList1 : jump_list) {
				jumpList = new TemplateCardJumpList();
				jumpList.setTitle(jumpList1.getTitle());
				jumpList.setType(jumpList1.getType());
				jumpList.setUrl(jumpList1.getUrl());
				jumpLists.add(jumpList);
			}
			// This branch sends emphasis content, task id and safe flag, but no description
			// subtitle.
			cpMessage = builder.cardType(cardType).mainTitle(mainTitle).cardAction(cardAction).jump_list(jumpLists).emphasis_content(message.getEmphasis_content()).taskId(taskId)
					.safe(message.getSafe()).toUser(message.getToUser()).build();
		} else if ("text_notice".equals(message.getCardType())) {
			List<TemplateCardJumpList> jumpLists = new ArrayList<>();
			List<CpTemplateCardButtonMessage.TemplateCardJumpList> jump_list = message.getJump_list();
			TemplateCardJumpList jumpList = null;
			for (CpTemplateCardButtonMessage.TemplateCardJumpList jumpList1 : jump_list) {
				jumpList = new TemplateCardJumpList();
				jumpList.setTitle(jumpList1.getTitle());
				jumpList.setType(jumpList1.getType());
				jumpList.setUrl(jumpList1.getUrl());
				jumpLists.add(jumpList);
			}
			// This branch sets the subtitle from the description but no task id or safe flag.
			cpMessage = builder.cardType(message.getCardType()).mainTitle(mainTitle).jump_list(jumpLists).cardAction(cardAction).subTitleText(message.getDesc()).toUser(message.getToUser())
					.build();
		} else {
			// Buttons come from getButtonList(), which must be non-null. Each button keeps its
			// key, style, text, type and url.
			String cardType = "button_interaction";
			List<TemplateCardButton> buttons = new ArrayList<>();
			TemplateCardButton button = null;
			List<CpTemplateCardButtonMessage.TemplateCardButton> cpButtons = message.getButtonList();
			for (CpTemplateCardButtonMessage.TemplateCardButton cpButton : cpButtons) {
				button = new TemplateCardButton();
				button.setKey(cpButton.getKey());
				button.setStyle(cpButton.getStyle());
				button.setText(cpButton.getText());
				button.setType(cpButton.getType());
				button.setUrl(cpButton.getUrl());
				buttons.add(button);
			}
			cpMessage = builder.cardType(cardType).mainTitle(mainTitle).cardAction(cardAction).taskId(taskId).buttons(buttons).safe(message.getSafe()).subTitleText(message.getDesc())
					.toUser(message.getToUser()).build();
			// Only the button_interaction message carries the configured api type.
			cpMessage.setApiType(this.configStorage.getWxApiType());
		}
		try {
			// Only the send is inside the exception conversion. The card building above runs
			// outside the try block.
			return WxBeansConverter.convertToCpMessageSendResult(wxCpService.messageSend(cpMessage));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	public void updateWxTempCardMsg(String updateMsg) throws CpErrorException {
		try {
			// Logs the raw update payload at info level, then passes the string through unchanged,
			// so it must already be the body the client expects.
			logger.info("更新企业微信模板卡片消息updateMsg====>{}",updateMsg);
			wxCpService.updateTempCardMsg(updateMsg);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String doneToDoMsg(JsonObject params) throws CpErrorException {
		try {
			// With FRNYJT type "1", the whole params object is forwarded as a JSON string and the
			// response is returned. Any other value, including null, takes the task card update
			// path.
			if ("1".equals(BaseSettingUtils.enabledWXFRNYJTType())) {
				return wxCpService.updateFRNYWXTodo(params.toString());
			} else {
				// userids is pipe-separated: "u1|u2" becomes [u1, u2]. A missing key makes
				// params.get return null and the getAsString call throw NullPointerException,
				// which the generic catch converts.
				List<String> userids = Arrays.asList(params.get("userids").getAsString().split("\\|"));
				String task_id = params.get("task_id").getAsString();
				String clicked_key = params.get("clicked_key").getAsString();
				String replace_name = params.get("replace_name").getAsString();
				wxCpService.getTaskCardService().update(userids, task_id, clicked_key, replace_name);
			}
			// The task card path returns an empty string on success.
			return "";
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String recallMsg(String msgId, String agentId) throws CpErrorException {
		try {
			// Only the message id is sent to the client. The empty string returned signals
			// success.
			wxCpService.messageRecall(msgId);
			return "";
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String createAppChat(String name, String owner, List<String> users, String chatId) throws CpErrorException {
		try {
			// Returns the chat id string that the client reports for the created group.
			return wxCpService.getChatService().chatCreate(name, owner, users, chatId);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void appChatSend(CpTextMessage message) throws CpErrorException {
		try {
			// Builds a plain text group message from the chat id and content. The final false is
			// passed as the safe flag.
			WxCpAppChatMessage wxCpAppChatMessage = WxCpAppChatMessage.buildTextMsg(message.getChatId(), message.getContent(), false);
			wxCpService.getChatService().chatSendMsg(wxCpAppChatMessage);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void appChatSend(CpChatMessage message) throws CpErrorException {
		try {
			// getTextCardMsg() must be non-null. Its title, description, url and button text fill
			// a text card, and the second argument is passed as null.
			WxCpAppChatMessage wxCpAppChatMessage = WxCpAppChatMessage.buildTextCardMsg(message.getChatId(), null, message.getTextCardMsg().getTitle(),
					message.getTextCardMsg().getDescription(), message.getTextCardMsg().getUrl(), message.getTextCardMsg().getBtntxt(), false);
			wxCpService.getChatService().chatSendMsg(wxCpAppChatMessage);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public Map<String, Object> getAppChatInfo(String chatid) throws CpErrorException {
		try {
			// Copies four fields of the group into a plain map under the keys chatid, name, owner
			// and userlist. userlist holds whatever getUsers returns.
			WxCpChat wxCpChat = wxCpService.getChatService().chatGet(chatid);
			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put("chatid", wxCpChat.getId());
			resultMap.put("name", wxCpChat.getName());
			resultMap.put("owner", wxCpChat.getOwner());
			resultMap.put("userlist", wxCpChat.getUsers());
			return resultMap;
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String userCreate(CpUser user) throws CpErrorException {
		try {
			// Creates the user from the converted bean. On success the method returns null, not an
			// id.
			this.wxCpService.getUserService().create(WxBeansConverter.convertToWxCpUser(user));
			return null;
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void userUpdate(CpUser user) throws CpErrorException {
		try {
			this.wxCpService.getUserService().update(WxBeansConverter.convertToWxCpUser(user));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void userDelete(String... userIds) throws CpErrorException {
		try {
			this.wxCpService.getUserService().delete(userIds);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpUser userGetById(String userId) throws CpErrorException {
		try {
			// Conversion runs inside the try block, so converter failures also come back as
			// CpErrorException.
			return WxBeansConverter.convertToCpUser(this.wxCpService.getUserService().getById(userId));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpUser userGetByUserTicket(String userTicket) throws CpErrorException {
		try {
			// The client's getUserTicket resolves the ticket to a user, which is converted the
			// same way as in userGetById.
			return WxBeansConverter.convertToCpUser(this.wxCpService.getUserService().getUserTicket(userTicket));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public List<CpUser> userListByDepartment(String departId, Boolean fetchChild, Integer status) throws CpErrorException {
		try {
			// The department id is parsed inside the try block, so a non-numeric id surfaces as a
			// CpErrorException through BaseExceptionConverter. fetchChild and status pass through
			// untouched, and users are converted in the client's order.
			List<WxCpUser> users = this.wxCpService.getUserService().listByDepartment(Long.parseLong(departId), fetchChild, status);
			List<CpUser> _users = new ArrayList<CpUser>();
			for (WxCpUser user : users) {
				_users.add(WxBeansConverter.convertToCpUser(user));
			}
			return _users;
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String departmentCreate(CpDepartment department) throws CpErrorException {
		try {
			// The new department id is returned as a string via toString on the client's result.
			return this.wxCpService.getDepartmentService().create(WxBeansConverter.convertToWxCpDepart(department)).toString();
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void departmentUpdate(CpDepartment department) throws CpErrorException {
		try {
			this.wxCpService.getDepartmentService().update(WxBeansConverter.convertToWxCpDepart(department));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void departmentDelete(String departmentId) throws CpErrorException {
		try {
			// Parses the id as in userListByDepartment, so "abc" fails as a converted error before
			// reaching the client.
			this.wxCpService.getDepartmentService().delete(Long.parseLong(departmentId));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public List<CpDepartment> departmentList(String departmentId) throws CpErrorException {
		try {
			// A null id is passed to the client as null. A non-null id must parse as a long.
			List<WxCpDepart> departs = this.wxCpService.getDepartmentService().list(departmentId == null ? null : Long.parseLong(departmentId));
			List<CpDepartment> departments = new ArrayList<CpDepartment>();
			for (WxCpDepart depart : departs) {
				departments.add(WxBeansConverter.convertToCpDepartment(depart));
			}
			return departments;
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpAgent agentGet(Integer agentId) throws CpErrorException {
		try {
			// The agent id is passed as given; null is not checked here.
			return WxBeansConverter.convertToCpAgent(wxCpService.getAgentService().get(agentId));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void agentUpdate(CpAgent agent) throws CpErrorException {
		try {
			wxCpService.getAgentService().set(WxBeansConverter.convertToWxCpAgent(agent));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public List<CpAgent> agentList() throws CpErrorException {
		try {
			// Each agent from the client is converted in order. An empty list gives an empty
			// result.
			List<WxCpAgent> agents = wxCpService.getAgentService().list();
			List<CpAgent> cpAgents = new ArrayList<>();
			for (WxCpAgent agent : agents) {
				cpAgents.add(WxBeansConverter.convertToCpAgent(agent));
			}
			return cpAgents;
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void menuCreate(CpMenu menu) throws CpErrorException {
		try {
			// This form carries no agent id of its own. The overload below passes an explicit
			// agent id.
			wxCpService.getMenuService().create(WxBeansConverter.convertToWxMenu(menu));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void menuCreate(Integer agentId, CpMenu menu) throws CpErrorException {
		try {
			wxCpService.getMenuService().create(agentId, WxBeansConverter.convertToWxMenu(menu));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void menuDelete() throws CpErrorException {
		try {
			wxCpService.getMenuService().delete();
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void menuDelete(Integer agentId) throws CpErrorException {
		try {
			wxCpService.getMenuService().delete(agentId);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpMenu menuGet() throws CpErrorException {
		try {
			return WxBeansConverter.convertToCpMenu(wxCpService.getMenuService().get());
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpMenu menuGet(Integer agentId) throws CpErrorException {
		try {
			return WxBeansConverter.convertToCpMenu(wxCpService.getMenuService().get(agentId));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpMediaUploadResult upload(String mediaType, String fileType, InputStream inputStream) throws CpErrorException, IOException {
		try {
			// The stream is handed to the client along with the media and file type. This method
			// does not close it.
			return WxBeansConverter.convertToCpMediaUploadResult(wxCpService.getMediaService().upload(mediaType, fileType, inputStream));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpMediaUploadResult upload(String mediaType, File file) throws CpErrorException {
		try {
			return WxBeansConverter.convertToCpMediaUploadResult(wxCpService.getMediaService().upload(mediaType, file));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public File download(String mediaId) throws CpErrorException {
		try {
			// Returns the File that the client produces for the downloaded media.
			return wxCpService.getMediaService().download(mediaId);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String uploadImg(File file) throws CpErrorException {
		try {
			// Returns the url string that the client reports for the uploaded image.
			return wxCpService.getMediaService().uploadImg(file);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String oauth2BuildAuthorizationUrl(String state) {
		// Builds the url from the client config and the client's default scope. Only state comes
		// from the caller.
		return wxCpService.getOauth2Service().buildAuthorizationUrl(state);
	}

	@Override
	public String oauth2BuildAuthorizationUrl(String redirectUri, String state) {
		// With silent authorization on, the scope is snsapi_base; otherwise snsapi_privateinfo is
		// requested.
		boolean offManualAuthorization = BaseSettingUtils.isOffManualAuthorization();//是否静默授权
		if (offManualAuthorization) {
			return wxCpService.getOauth2Service().buildAuthorizationUrl(redirectUri, state, "snsapi_base");
		} else {
			return wxCpService.getOauth2Service().buildAuthorizationUrl(redirectUri, state, "snsapi_privateinfo");
		}
	}

	@Override
	public String oauth2BuildAuthorizationUrl(String redirectUri, String state, String scope) {
		// The caller's scope is passed through without the setting check above.
		return wxCpService.getOauth2Service().buildAuthorizationUrl(redirectUri, state, scope);
	}

	@Override
	public String[] oauth2GetUserInfo(String code) throws CpErrorException {
		try {
			return wxCpService.getOauth2Service().getUserInfo(code);
		} catch (WxErrorException e) {
			// For error code 40029 only, the cache is checked for a String[] stored under
			// CP_CODE2USERID for this code. A non-empty entry is returned instead of failing. Any
			// other error, or a missing or empty cache entry, is converted and thrown.
			if (e.getError().getErrorCode() == 40029) {
				String[] userArry = (String[]) CommonCacheUtils.getCache(CommonCacheModule.CP_CODE2USERID, code);
				if (userArry != null && userArry.length > 0) {
					return userArry;
				}
			}
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public List<CpAttendanceRecord> attendanceRecord(Integer openCheckinDataType, Date startTime, Date endTime, List<String> userIdList) throws CpErrorException {
		try {
			// The client takes seconds, so both Dates are divided down from milliseconds:
			// getTime() of 90,500 gives 90. Null dates throw NullPointerException, which the
			// generic catch converts.
			return WxBeansConverter.convertToCpAttendanceRecord(wxCpService.getCheckInService()
					.getCheckInData(openCheckinDataType, startTime.getTime() / 1000, endTime.getTime() / 1000, userIdList));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String getCardApiTicket() throws CpErrorException {
		try {
			// The card api ticket is handled like the jsapi tickets, and the overload below forces
			// a refresh when forceRefresh is true.
			return wxCpService.getCardService().getCardApiTicket();
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String getCardApiTicket(boolean forceRefresh) throws CpErrorException {
		try {
			return wxCpService.getCardService().getCardApiTicket(forceRefresh);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpCardApiSignature createCardApiSignature() throws CpErrorException {
		try {
			// Signs with the card api ticket. Unlike the jsapi signatures, it takes no url.
			return WxBeansConverter.convertToCpCardApiSignature(wxCpService.getCardService().createCardApiSignature());
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public Map<String, String> jsPayUnifiedorder(CpPayUnifiedorder cpPayUnifiedorder) throws CpErrorException {
		try {
			// The pay config must be set first because wxPayService starts without one. Every pay
			// method below begins the same way.
			setWxPayConfig(cpPayUnifiedorder);
			// getOpenUserId is turned into an openid through the WeChat Work user service, and
			// that openid goes into the JSAPI order. A map without an "openid" key gives a null
			// openid.
			Map<String, String> openIdMap = wxCpService.getUserService().userId2Openid(cpPayUnifiedorder.getOpenUserId(), null);
			WxPayUnifiedOrderRequest request = WxPayUnifiedOrderRequest.newBuilder().openid(openIdMap.get("openid")).tradeType("JSAPI")
					.outTradeNo(cpPayUnifiedorder.getOutTradeNo()).totalFee(cpPayUnifiedorder.getTotalFee()).body(cpPayUnifiedorder.getBody())
					.attach(cpPayUnifiedorder.getAttach()).notifyUrl(cpPayUnifiedorder.getNotifyUrl()).spbillCreateIp(cpPayUnifiedorder.getSpbillCreateIp()).build();
			// The caller's nonce is set after build, overwriting any value from the builder.
			request.setNonceStr(cpPayUnifiedorder.getNonceStr());
			// The createOrder result is cast to WxPayMpOrderResult and turned into the returned
			// map. WxErrorException from the openid lookup and WxPayException from the order are
			// each converted.
			return WxBeansConverter.convertToCpPayConfig((WxPayMpOrderResult) wxPayService.createOrder(request));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (WxPayException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public Map<String, String> queryPayOrder(CpPayUnifiedorder cpPayUnifiedorder, String transactionId, String outTradeNo) throws CpErrorException {
		try {
			setWxPayConfig(cpPayUnifiedorder);
			// Both ids are passed to the pay client as given, after the config for this order's
			// merchant is set.
			return WxBeansConverter.convertToCpPayOrder(wxPayService.queryOrder(transactionId, outTradeNo));
		} catch (WxPayException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public Map<String, String> payRefund(CpPayUnifiedorder cpPayUnifiedorder, String outRefundNo, Integer refundFee) throws CpErrorException {
		try {
			setWxPayConfig(cpPayUnifiedorder);
			// The refund names the original order by getOutTradeNo and its full amount by
			// getTotalFee. refundFee is the amount refunded in this call, so a partial refund
			// passes less than the total.
			WxPayRefundRequest request = WxPayRefundRequest.newBuilder().outTradeNo(cpPayUnifiedorder.getOutTradeNo()).outRefundNo(outRefundNo).totalFee(cpPayUnifiedorder.getTotalFee())
					.refundFee(refundFee).build();
			return WxBeansConverter.convertToCpPayRefund(wxPayService.refund(request));
		} catch (WxPayException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public JsonNode payRefundQuery(CpPayUnifiedorder cpPayUnifiedorder, String outRefundNo) throws CpErrorException {
		try {
			setWxPayConfig(cpPayUnifiedorder);
			// A non-blank refund number queries that single refund. Otherwise the order's refunds
			// are collected page by page.
			if (StringUtils.isNotBlank(outRefundNo)) {
				//商户退款单号查询
				return WxBeansConverter.convertToCpPayRefundQuery(wxPayService.refundQuery(null, null, outRefundNo, null));
			} else {
				//商户订单号查询
				WxPayRefundQueryRequest request = new WxPayRefundQueryRequest();
				request.setOutTradeNo(cpPayUnifiedorder.getOutTradeNo());
				//按每页10条分页查询,从偏移0开始
				request.setOffset(0);
				// The first query, at offset 0, returns the first page and the total count. Later
				// pages are appended to this result's record list.
				WxPayRefundQueryResult wxPayRefundQueryResult = wxPayService.refundQuery(request);
				Integer totalRefundCount = wxPayRefundQueryResult.getTotalRefundCount();
				// Extra pages are fetched only when more than 10 refunds exist. With 25 refunds,
				// 25 / 10 = 2 more queries run, at offsets 10 and 20.
				if (totalRefundCount != null && totalRefundCount > 10) {
					for (int i = 0; i < totalRefundCount / 10; i++) {
						request.setOffset(10 * (i + 1));
						wxPayRefundQueryResult.getRefundRecords().addAll(wxPayService.refundQuery(request).getRefundRecords());
					}
				}
				return WxBeansConverter.convertToCpPayRefundQuery(wxPayRefundQueryResult);
			}
		} catch (WxPayException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void secondAuthSucc(String openUserId) throws CpErrorException {
		try {
			wxCpService.getUserService().authenticate(openUserId);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	private CpMessageSendResult checkMessage(CpMessage message) {
		// Starts from success, code 0 and an empty message. The error is set only when user, party
		// and tag are all blank, so toTag alone passes.
		int errCode = 0;
		String errMsg = "";
		if (StringUtils.isBlank(message.getToUser()) && StringUtils.isBlank(message.getToParty()) && StringUtils.isBlank(message.getToTag())) {
			errCode = 82001;
			errMsg = "指定的成员/部门/标签全部为空，无法调用企业微信接口";
		}
		CpMessageSendResult result = new CpMessageSendResult();
		result.setErrCode(errCode);
		result.setErrMsg(errMsg);
		return result;
	}

	private void setWxPayConfig(CpPayUnifiedorder cpPayUnifiedorder) {
		// A new WxPayConfig is built on each call, so no setting from an earlier order carries
		// over.
		WxPayConfig config = new WxPayConfig();
		// The corp id serves as the pay app id. Merchant id, key and certificate path come from
		// the order object.
		config.setAppId(getCpConfigStorage().getCorpId());
		config.setMchId(cpPayUnifiedorder.getMchid());
		config.setMchKey(cpPayUnifiedorder.getApikey());
		config.setKeyPath(cpPayUnifiedorder.getCertfilePath());
		// Replaces the config for all later calls on this instance until the next pay method sets
		// it again.
		wxPayService.setConfig(config);
	}

	@Override
	public String userId2OpenId(String userId) throws CpErrorException {
		try {
			// Returns the "openid" entry of the client's map, or null when it is absent. The
			// second argument is passed as null.
			return (String) wxCpService.getUserService().userId2Openid(userId, null).get("openid");
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String openId2UserId(String openId) throws CpErrorException {
		try {
			// The reverse of userId2OpenId: returns the client's user id string for the openid.
			return wxCpService.getUserService().openid2UserId(openId);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String[] externalContactFollowUserList() throws CpErrorException {
		try {
			return wxCpService.getExternalContactService().getFollowUserList();
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String[] externalContactList(String userId) throws CpErrorException {
		try {
			return wxCpService.getExternalContactService().list(userId);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpExternalContactEntity externalContactGet(String externalUserId) throws CpErrorException {
		try {
			return WxBeansConverter.convertToCpExternalContact(wxCpService.getExternalContactService().get(externalUserId));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public List<CpExternalContactEntity> externalContactGetAll(String userId) throws CpErrorException {
		try {
			// Pages through one user's external contacts, 100 per page, starting with an empty
			// cursor. With 250 contacts this makes three calls returning 100, 100 and 50, the last
			// with a blank cursor.
			Map<String, Object> result = wxCpService.getExternalContactService().batchGet(userId, "", 100);
			List<WxCpUserExternalContactInfo> list = (List<WxCpUserExternalContactInfo>) result.get("list");
			String nextCursor = (String) result.get("nextCursor");
			// Later pages are requested only when the first page is non-empty. A null list throws
			// NullPointerException, which the generic catch converts.
			if (!list.isEmpty()) {
				// Loops until the reported cursor is blank. A page that comes back empty is
				// skipped, but its cursor still advances the loop.
				while (StringUtils.isNotBlank(nextCursor)) {
					result = wxCpService.getExternalContactService().batchGet(userId, nextCursor, 100);
					List<WxCpUserExternalContactInfo> tempList = (List<WxCpUserExternalContactInfo>) result.get("list");
					nextCursor = (String) result.get("nextCursor");
					if (!tempList.isEmpty()) {
						list.addAll(tempList);
					}
				}
			}
			List<CpExternalContactEntity> returnValue = new ArrayList<CpExternalContactEntity>();
			// Each contact is converted in page order. An empty first page returns an empty list.
			if (!list.isEmpty()) {
				for (WxCpUserExternalContactInfo wxExternalContact : list) {
					returnValue.add(WxBeansConverter.convertToCpExternalContact(wxExternalContact));
				}
			}
			return returnValue;

		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void externalContactRemark() throws CpErrorException {
		try {
			// Calls the client's remark with null. No contact or remark data comes from the
			// caller.
			wxCpService.getExternalContactService().remark(null);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpChatGroupEntity externalContactGroupChatGet(String chatId) throws CpErrorException {
		try {
			return WxBeansConverter.convertToCpChatGroup(wxCpService.getExternalContactService().getGroupChat(chatId));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public CpChatGroupEntity msgAuditGroupChatGet(String roomId) throws CpErrorException {
		try {
			// Looks up the room through the message audit service rather than the external contact
			// service, but converts to the same CpChatGroupEntity.
			return WxBeansConverter.convertToCpChatGroup(wxCpService.getMsgAuditService().getGroupChat(roomId));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public void setWorkBench(CpWorkBenchEntity cpWorkBenchEntity, String agentid) throws CpErrorException {
		try{
			wxCpService.setWorkBench(WxBeansConverter.convertToWxCpWorkBench(cpWorkBenchEntity, agentid));
		} catch (WxErrorException e) {
			// The error is converted first so its code can be checked. Codes 94008 and 94001
			// trigger one attempt to create the workbench and then repeat the set call.
			CpErrorException cpErrorException = WxBeansConverter.convertToCpErrorException(e);
			//94008或94001时,自动创建该应用工作台后重新设置
			if (cpErrorException.getError().getErrorCode() == 94008 || cpErrorException.getError().getErrorCode() == 94001) {
				// The create request carries the agent id, the workbench type from
				// BaseSettingUtils, and replace_user_data false.
				JsonObject params = new JsonObject();
				params.addProperty("agentid", agentid);
				params.addProperty("type", BaseSettingUtils.wxWorkbenchType());
				params.addProperty("replace_user_data", false);
				//判断是否接口调用成功
				try {
					// setWorkBenchForCreate returns an error message string. Only "ok", in any
					// letter case, counts as success.
					String errmsg = wxCpService.setWorkBenchForCreate(params.toString());
					if ("ok".equalsIgnoreCase(errmsg)) {
						//如果返回ok，则继续调用刷新接口
						wxCpService.setWorkBench(WxBeansConverter.convertToWxCpWorkBench(cpWorkBenchEntity, agentid));
					} else {
						throw cpErrorException;
					}
				} catch (WxErrorException e1) {
					// Failures of the create call or of the second set call are converted here.
					throw WxBeansConverter.convertToCpErrorException(e1);
				} catch (Exception e1) {
					throw BaseExceptionConverter.convertToCpErrorException(logger, e1, 1);
				}
			} else {
				// Any other error code is thrown as converted, with no retry.
				throw cpErrorException;
			}
		} catch (Exception e) {
			// Only exceptions other than WxErrorException from the first set call reach this
			// catch. Exceptions thrown from the catch block above propagate past it.
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String addCalendar(CpCalendarVo calendarVo) throws CpErrorException {
		try {
			// Converts the calendar view object and returns the string that the client's
			// addCalendar reports.
			return wxCpService.getCalendarService().addCalendar(WxBeansConverter.convertToWxCpCalendar(calendarVo));
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String addSchedule(CpScheduleVo scheduleVo) throws CpErrorException {
		try {
			WxCpSchedule schedule = WxBeansConverter.convertToWxCpSchedule(scheduleVo);
			//国内版接口不传organizer
			if(StringUtils.startsWith(configStorage.getApiUrlPrefix(),"https://qyapi.weixin.qq.com")){
				// With the domestic api prefix the organizer is cleared after conversion. Any
				// other prefix, including null, keeps it.
				schedule.setOrganizer(null);
			}
			return wxCpService.getCalendarService().addSchedule(schedule);
		} catch (WxErrorException e) {
			// A WxErrorException is wrapped in RuntimeException, so callers receive an unchecked
			// exception with it as the cause, not a CpErrorException. The next catch clause does
			// not catch it.
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String updateSchedule(CpScheduleVo scheduleVo) throws CpErrorException {
		try {
			WxCpSchedule schedule = WxBeansConverter.convertToWxCpSchedule(scheduleVo);
			//国内版接口不传organizer
			if(StringUtils.startsWith(configStorage.getApiUrlPrefix(),"https://qyapi.weixin.qq.com")){
				schedule.setOrganizer(null);
			}
			// Uses the same organizer rule and error wrapping as addSchedule.
			return wxCpService.getCalendarService().updateSchedule(schedule);
		} catch (WxErrorException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String deleteSchedule(String scheduleId) throws CpErrorException {
		try {
			// Deletes by schedule id. Platform errors arrive wrapped in RuntimeException, as in
			// addSchedule.
			return wxCpService.getCalendarService().deleteSchedule(scheduleId);
		} catch (WxErrorException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String addTag(String tagName) throws CpErrorException {
		try {
			// Returns the id string that the client reports for the new tag. Errors are wrapped as
			// in the schedule methods.
			return wxCpService.getTagService().create(tagName);
		} catch (WxErrorException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String addUsers2Tag(String tagId, List<String> userIds, List<String> partyIds) throws CpErrorException {
		try{
			WxCpTagAddOrRemoveUsersResult wxCpTagAddOrRemoveUsersResult = wxCpService.getTagService().addUsers2Tag(tagId,userIds,partyIds);
			// The client's result is serialised with Gson, so the caller receives it as JSON text.
			// Errors are wrapped in RuntimeException.
			return new Gson().toJson(wxCpTagAddOrRemoveUsersResult);
		}catch (WxErrorException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String removeUsersFromTag(String tagId, List<String> userIds, List<String> partyIds) throws CpErrorException {
		try{
			WxCpTagAddOrRemoveUsersResult wxCpTagAddOrRemoveUsersResult = wxCpService.getTagService().removeUsersFromTag(tagId,userIds,partyIds);
			// Uses the same JSON serialisation as addUsers2Tag, but errors are converted to
			// CpErrorException.
			return new Gson().toJson(wxCpTagAddOrRemoveUsersResult);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}

	}

	@Override
	public void tagDelete(String tagId) throws CpErrorException {
		try{
			wxCpService.getTagService().delete(tagId);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public List<CpTag> tagList() throws CpErrorException {
		try {
			List<WxCpTag> list = wxCpService.getTagService().listAll();
			List<CpTag> result = new ArrayList<>();
			// A null or empty list from the client yields an empty result list.
			if(CollectionUtils.isNotEmpty(list)){
				for (WxCpTag tag : list) {
					result.add(WxBeansConverter.convertToCpTag(tag));
				}
			}
			return result;
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String getCpLaunchCode(String operatorUserId, String chatUserId) throws CpErrorException {
		try {
			// Returns the launch code that the client issues for the operator and chat user pair.
			return wxCpService.getChatService().getLaunchCode(operatorUserId, chatUserId);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public String sendToDoMsg(JsonObject params) throws CpErrorException {
		try{
			// Passes the JSON object straight to the client and returns its response string.
			return wxCpService.FRNYWXTodoSend(params);
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}

	@Override
	public R punchCorrection(JsonObject params)throws CpErrorException {
		try {
			// Copies five values from params: userId and remark as strings, the three times as
			// integers.
			WxCpPunchCorrection correction = new WxCpPunchCorrection();
			correction.setUserId(GsonHelper.getAsString(params.get("userId")));
			correction.setScheduleDateTime(GsonHelper.getAsInteger(params.get("scheduleDateTime")));
			correction.setScheduleCheckinTime(GsonHelper.getAsInteger(params.get("scheduleCheckinTime")));
			correction.setCheckinTime(GsonHelper.getAsInteger(params.get("checkinTime")));
			correction.setRemark(GsonHelper.getAsString(params.get("remark")));
			wxCpService.getCheckInService().punchCorrection(correction);
			// Success is reported as R.ok(). Failures surface as CpErrorException rather than as
			// an error R.
			return R.ok();
		} catch (WxErrorException e) {
			throw WxBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 1);
		}
	}


}
