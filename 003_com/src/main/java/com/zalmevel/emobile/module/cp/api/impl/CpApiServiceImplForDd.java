/*
 * Adapts the CpApiService contract to a DdService client: most public methods convert Cp beans
 * into Dd beans, call ddService or one of its sub-services (work record, user, department, agent,
 * media, chat, OAuth2, attendance), and convert the reply back. The constructor must run first,
 * because it copies credentials, proxy and HTTP client settings from the inherited configStorage
 * into a Dd config object and may attach Redis rate limiters. Most wrappers map errors the same
 * way: DdErrorException goes through DdBeansConverter, anything else through
 * BaseExceptionConverter, and both are rethrown as CpErrorException. Message sends are screened by
 * checkMessage first. OA and link messages that carry a picture download it and re-upload it
 * through the media API to get a media id. Timed-out to-do sends can be stored as retry rows
 * through a lazily fetched CpMsgSendRetryDao that all instances share.
 */
package com.zalmevel.emobile.module.cp.api.impl;

import com.google.gson.JsonObject;
import com.zalmevel.emobile.common.util.CommUtils;
import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.core.context.SpringApplicationContext;
import com.zalmevel.emobile.core.util.BaseSettingUtils;
import com.zalmevel.emobile.core.util.ConfigDataCacheUtil;
import com.zalmevel.emobile.core.util.CpCacheUtil;
import com.zalmevel.emobile.core.util.cache.CommonCacheModule;
import com.zalmevel.emobile.core.util.cache.CommonCacheUtils;
import com.zalmevel.emobile.module.cp.api.CpAPI;
import com.zalmevel.emobile.module.cp.api.CpApiService;
import com.zalmevel.emobile.module.cp.api.bean.CpAgent;
import com.zalmevel.emobile.module.cp.api.bean.CpAttendanceRecord;
import com.zalmevel.emobile.module.cp.api.bean.CpDdRoleGroup;
import com.zalmevel.emobile.module.cp.api.bean.CpDepartment;
import com.zalmevel.emobile.module.cp.api.bean.CpJsapiSignature;
import com.zalmevel.emobile.module.cp.api.bean.CpMediaUploadResult;
import com.zalmevel.emobile.module.cp.api.bean.CpProcessTemplate;
import com.zalmevel.emobile.module.cp.api.bean.CpProcessWorkrecord;
import com.zalmevel.emobile.module.cp.api.bean.CpProcessWorkrecordTask;
import com.zalmevel.emobile.module.cp.api.bean.CpUser;
import com.zalmevel.emobile.module.cp.api.bean.CpWorkRecord;
import com.zalmevel.emobile.module.cp.api.bean.article.CpNewArticle;
import com.zalmevel.emobile.module.cp.api.bean.message.CpActionCardMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpDdInteractiveCardMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpDdMessageProcess;
import com.zalmevel.emobile.module.cp.api.bean.message.CpDdMessageResult;
import com.zalmevel.emobile.module.cp.api.bean.message.CpDdStandardCardMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpFileMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpImageMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpLinkMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpMessageSendResult;
import com.zalmevel.emobile.module.cp.api.bean.message.CpOAMessage;
import com.zalmevel.emobile.module.cp.api.bean.message.CpTextMessage;
import com.zalmevel.emobile.module.cp.api.config.CpConfigStorage;
import com.zalmevel.emobile.module.cp.api.config.CpInCacheConfigStorageForDd;
import com.zalmevel.emobile.module.cp.api.converter.BaseExceptionConverter;
import com.zalmevel.emobile.module.cp.api.converter.DdBeansConverter;
import com.zalmevel.emobile.module.cp.api.error.CpErrorException;
import com.zalmevel.emobile.module.cp.config.RateLimiterConfig;
import com.zalmevel.emobile.module.cp.dao.CpMsgSendRetryDao;
import com.zalmevel.emobile.module.cp.entity.CpAgentEntity;
import com.zalmevel.emobile.module.cp.entity.CpCorpEntity;
import com.zalmevel.emobile.module.cp.entity.CpMsgSendRetryEntity;
import com.zalmevel.emobile.module.cp.vo.CpAttendanceFlowVo;
import com.zalmevel.emobile.module.sys.util.SysSecurityUtils;
import com.zalmevel.emobile.plugin.httpclient.HttpClientUtils;
import com.zalmevel.emobile.plugin.httpclient.HttpFileInfo;
import com.zalmevel.sdk.common.limiter.redis.RedisRateLimiter;
import com.zalmevel.sdk.dingtalk.api.DdService;
import com.zalmevel.sdk.dingtalk.api.impl.DdServiceImpl;
import com.zalmevel.sdk.dingtalk.bean.DdAgent;
import com.zalmevel.sdk.dingtalk.bean.DdDepart;
import com.zalmevel.sdk.dingtalk.bean.DdUser;
import com.zalmevel.sdk.dingtalk.bean.DdWorkRecord;
import com.zalmevel.sdk.dingtalk.bean.article.LinkConfig;
import com.zalmevel.sdk.dingtalk.bean.article.OaConfig;
import com.zalmevel.sdk.dingtalk.bean.message.DdActionCard;
import com.zalmevel.sdk.dingtalk.bean.message.DdMessage;
import com.zalmevel.sdk.dingtalk.bean.message.DdStandardCardMessage;
import com.zalmevel.sdk.dingtalk.bean.message.builder.ActionCardBuilder;
import com.zalmevel.sdk.dingtalk.bean.message.builder.FileBuilder;
import com.zalmevel.sdk.dingtalk.bean.message.builder.ImageBuilder;
import com.zalmevel.sdk.dingtalk.bean.message.builder.LinkBuilder;
import com.zalmevel.sdk.dingtalk.bean.message.builder.OABuilder;
import com.zalmevel.sdk.dingtalk.bean.message.builder.TextBuilder;
import com.zalmevel.sdk.dingtalk.common.http.apache.WeaverApacheHttpClientBuilder;
import com.zalmevel.sdk.dingtalk.config.DdInMemoryConfigStorage;
import com.zalmevel.sdk.dingtalk.error.DdError;
import com.zalmevel.sdk.dingtalk.error.DdErrorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns one ddService, built from the configStorage passed to the constructor, so an
 * instance is tied to the single corp and agent held in that config.
 */
public class CpApiServiceImplForDd extends AbstractCpApiServiceImpl {
	
	private static final Logger logger = LoggerFactory.getLogger(CpApiServiceImplForDd.class);
	/**
	 * Lock for the one-time lookup in getCpMsgSendRetryDao; it is static, so every instance
	 * synchronizes on the same object.
	 */
	private static final Object CP_MSG_SEND_RETRY_DAO_LOCK = new Object();
	/**
	 * Shared by every instance. It stays null until getCpMsgSendRetryDao finds the bean, and it
	 * stays null after a failed lookup, so the next call tries again.
	 */
	private static CpMsgSendRetryDao cpMsgSendRetryDao;

	/**
	 * The client that almost every method here delegates to; created in the constructor and
	 * exposed through getDdService.
	 */
	private DdService ddService;
	
	/**
	 * Builds the Dd config from the inherited configStorage, creates the client, optionally
	 * attaches rate limiters, and only then hands the config to the client.
	 */
	public CpApiServiceImplForDd(CpConfigStorage configStorage) {
		super(configStorage);
		// A CpInCacheConfigStorageForDd is assigned to a DdInMemoryConfigStorage variable, which
		// is what lets the expiry getters below cast getDdConfigStorage() back to
		// DdInMemoryConfigStorage.
		DdInMemoryConfigStorage config = new CpInCacheConfigStorageForDd();
		config.setCorpId(this.configStorage.getCorpId());
		config.setCorpSecret(this.configStorage.getCorpSecret());
		// The Cp app id becomes the Dd agent id; sendToDoMsg later reads it back through
		// getAgentId when it records a retry row.
		config.setAgentId(this.configStorage.getAppId());
		config.setAppKey(this.configStorage.getAppKey());
		config.setAppSecret(this.configStorage.getAppSecret());
		config.setApiUrlPrefix(this.configStorage.getApiUrlPrefix());
		config.setHttpProxyHost(this.configStorage.getHttpProxyHost());
		config.setHttpProxyPort(this.configStorage.getHttpProxyPort());
		config.setHttpProxyUsername(this.configStorage.getHttpProxyUsername());
		config.setHttpProxyPassword(this.configStorage.getHttpProxyPassword());
		// Wraps the inherited HTTP client builder. The cast requires configStorage to hold an
		// Apache HttpClientBuilder; any other object makes construction fail with
		// ClassCastException.
		config.setApacheHttpClientBuilder(new WeaverApacheHttpClientBuilder(((HttpClientBuilder) super.configStorage.getHttpClientBuilder())));
		this.ddService = new DdServiceImpl();

		// A missing or blank setting counts as "0". Limiting is therefore on only when the value
		// is exactly "1" and RateLimiterConfig.isEnable() also returns true.
		String enabledRateLimiter = StringUtils.defaultIfBlank(ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.dd.ratelimit.enabled"), "0");
		if(StringUtils.equals(enabledRateLimiter, "1") && RateLimiterConfig.isEnable()){
			// 全局限流
			RedisRateLimiter globalRateLimiter = RateLimiterConfig.addRateLimiter("2GLOBAL", 20000,10000L);
			// 应用级限流
			RedisRateLimiter agentRateLimiter = RateLimiterConfig.addRateLimiter("2AGENT", 1000,20L);
			// The client receives a map whose keys GLOBAL and AGENT each hold a one-element list,
			// one limiter per key.
			Map<String, List<RedisRateLimiter>> rateLimiters = new HashMap<String, List<RedisRateLimiter>>();
			rateLimiters.put("GLOBAL", Collections.singletonList(globalRateLimiter));
			rateLimiters.put("AGENT", Collections.singletonList(agentRateLimiter));
			this.ddService.setRateLimiters(rateLimiters);
		}

		// Runs on both paths, after the optional limiter block, so the client always ends up with
		// this config whether or not limiting is enabled.
		this.ddService.setDdConfigStorage(config);
	}
	
	/**
	 * Returns the very client the wrappers use, so any setting changed on it affects every later
	 * call made through this instance.
	 */
	public DdService getDdService() {
		return this.ddService;
	}

	/**
	 * Delegates to ddService. A DdErrorException keeps its Dd error details through
	 * DdBeansConverter; any other failure is logged and wrapped by BaseExceptionConverter.
	 */
	@Override
	public String getAccessToken() throws CpErrorException {
		try {
			return this.ddService.getAccessToken();
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Passes forceRefresh straight through to the client; the error mapping is the same as in the
	 * no-argument overload.
	 */
	@Override
	public String getAccessToken(boolean forceRefresh) throws CpErrorException {
		try {
			return this.ddService.getAccessToken(forceRefresh);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public int getAccessTokenExpiresIn() {
		// This is the time left in milliseconds, which is negative once the token has expired. For
		// example, an expiry 5 minutes ahead gives 300000. The long is clamped to the int range.
		long expiresIn = ((DdInMemoryConfigStorage)this.ddService.getDdConfigStorage()).getExpiresTime() - System.currentTimeMillis();
		// The clamp matters for old expiries. For example, -3000000000 ms becomes
		// Integer.MIN_VALUE, whereas a plain cast would wrap it to the positive 1294967296.
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, expiresIn));
	}

	@Override
	public String getJsapiTicket() throws CpErrorException {
		try {
			return this.ddService.getJsapiTicket();
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public String getJsapiTicket(boolean forceRefresh) throws CpErrorException {
		try {
			return this.ddService.getJsapiTicket(forceRefresh);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Same clamped milliseconds-left calculation as getAccessTokenExpiresIn, but it reads the
	 * jsapi ticket expiry held in the same config object.
	 */
	@Override
	public int getJsapiTicketExpiresIn() {
		long expiresIn = ((DdInMemoryConfigStorage)this.ddService.getDdConfigStorage()).getJsapiTicketExpiresTime() - System.currentTimeMillis();
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, expiresIn));
	}

	/**
	 * Delegates signing of url to ddService and converts the returned Dd signature bean into a
	 * CpJsapiSignature.
	 */
	@Override
	public CpJsapiSignature createJsapiSignature(String url) throws CpErrorException {
		try {
			return DdBeansConverter.convertToCpJsapiSignature(this.ddService.createJsapiSignature(url));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}
	
	/**
	 * checkMessage runs before any remote call. If all targets are blank, the 40035 result is
	 * returned to the caller as a value rather than thrown, and nothing is sent.
	 */
	@Override
	public CpMessageSendResult messageSend(CpTextMessage message) throws CpErrorException {
		
		CpMessageSendResult result = this.checkMessage(message);
		if (result.getErrCode() != 0) {
			return result;
		}
		// Copies the routing fields one to one onto the text builder; chatId becomes the builder's
		// cid.
		DdMessage ddMessage = DdMessage.TEXT()
											.agentId(message.getAgentId())
											.sender(message.getSender())
											.cid(message.getChatId())
											.toUser(message.getToUser())
											.toParty(message.getToParty())
											.toTag(message.getToTag())
											.content(message.getContent())
											.build();
		try {
			return DdBeansConverter.convertToCpMessageSendResult(this.ddService.messageSend(ddMessage));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public CpMessageSendResult messageSend(CpImageMessage message) throws CpErrorException {
		
		CpMessageSendResult result = this.checkMessage(message);
		if (result.getErrCode() != 0) {
			return result;
		}
		
		// Uses the same routing fields as the text variant; only the payload differs, here the
		// message's mediaId, which is passed on unchanged.
		DdMessage ddMessage = DdMessage.IMAGE()
											.agentId(message.getAgentId())
											.sender(message.getSender())
											.cid(message.getChatId())
											.toUser(message.getToUser())
											.toParty(message.getToParty())
											.toTag(message.getToTag())
											.mediaId(message.getMediaId())
											.build();
		try {
			return DdBeansConverter.convertToCpMessageSendResult(this.ddService.messageSend(ddMessage));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public CpMessageSendResult messageSend(CpFileMessage message) throws CpErrorException {
		CpMessageSendResult result = this.checkMessage(message);
		if (result.getErrCode() != 0) {
			return result;
		}
		
		// Identical to the image variant except for the FILE builder type.
		DdMessage ddMessage = DdMessage.FILE()
											.agentId(message.getAgentId())
											.sender(message.getSender())
											.cid(message.getChatId())
											.toUser(message.getToUser())
											.toParty(message.getToParty())
											.toTag(message.getToTag())
											.mediaId(message.getMediaId())
											.build();
		try {
			return DdBeansConverter.convertToCpMessageSendResult(this.ddService.messageSend(ddMessage));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public CpMessageSendResult messageSend(CpActionCardMessage message) throws CpErrorException {
		CpMessageSendResult result = this.checkMessage(message);
		if (result.getErrCode() != 0) {
			return result;
		}
		
		// The action card builder is given no sender or cid, so only user, party and tag routing
		// reach the Dd message, even though checkMessage also accepts a chat id.
		DdMessage ddMessage = DdMessage.ACTIONCARD()
												.agentId(message.getAgentId())
												.toUser(message.getToUser())
												.toParty(message.getToParty())
												.toTag(message.getToTag()).build();
		
		DdActionCard card = new DdActionCard();
		card.setTitle(message.getTitle());
		card.setMarkdown(message.getMarkdown());
		card.setSingle_title(message.getSingle_title());
		card.setSingle_url(message.getSingle_url());
		card.setBtn_orientation(message.getBtn_orientation());
		
		// Copies each Cp button into a Dd button with its title and action URL, keeping the list
		// order.
		List<DdActionCard.Btn> ddBtns = new ArrayList();
		DdActionCard.Btn ddbtn;
		for (CpActionCardMessage.Btn btn : message.getBtn_json_list()) {
			ddbtn = new DdActionCard.Btn();
			ddbtn.setTitle(btn.getTitle());
			ddbtn.setAction_url(btn.getAction_url());
			ddBtns.add(ddbtn);
		}
		card.setBtn_json_list(ddBtns);
		// The card is attached to the already built DdMessage, not through the builder.
		ddMessage.setDdActionCard(card);
		try {
			return DdBeansConverter.convertToCpMessageSendResult(this.ddService.messageSend(ddMessage));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Converts a Cp OA message. Only the first article feeds the Dd OA config: its URL, head,
	 * status bar, body text and an optional re-uploaded image.
	 */
	@Override
	public CpMessageSendResult messageSend(CpOAMessage message) throws CpErrorException {
		CpMessageSendResult result = this.checkMessage(message);
		if (result.getErrCode() != 0) {
			return result;
		}
		
		// The builder is kept open so that oaConfig can be attached after the article processing
		// below.
		OABuilder builder = DdMessage.OA()
										.agentId(message.getAgentId())
										.sender(message.getSender())
										.cid(message.getChatId())
										.toUser(message.getToUser())
										.toParty(message.getToParty())
										.toTag(message.getToTag());
		OaConfig oaConfig = new OaConfig();
		// Only the first article is used. With a null or empty article list, an empty OaConfig
		// with no head or body is sent.
		if((message.getArticles() != null) && (message.getArticles().size() > 0)) {
			CpNewArticle article = message.getArticles().get(0);
			// The article URL serves as both the mobile and the PC message URL.
			oaConfig.setMessage_url(article.getUrl());
			oaConfig.setPc_message_url(article.getUrl());
			
			OaConfig.Head head = new OaConfig.Head();
			// Head colour and text depend on chatId. A non-blank chat id gets one colour plus
			// header text; otherwise only the other colour is set.
			if(StringUtils.isNotBlank(message.getChatId())){
				head.setBgcolor("DDF69138");
				head.setText("审批");
				oaConfig.setHead(head);
			} else{
				head.setBgcolor("DD4981E8");
				oaConfig.setHead(head);
			}
			CpOAMessage.StatusBar statusBar0 = message.getStatusBar();
			// Status bar values are copied only when non-blank, so blank ones leave those Dd
			// fields unset.
			if(statusBar0 != null){
				OaConfig.StatusBar statusBar = new OaConfig.StatusBar();
				if(StringUtils.isNotBlank(statusBar0.getStatusValue())){
					statusBar.setStatus_value(statusBar0.getStatusValue());
				}
				if(StringUtils.isNotBlank(statusBar0.getStatusBg())){
					statusBar.setStatus_bg(statusBar0.getStatusBg());
				}
				oaConfig.setStatus_bar(statusBar);
			}

			OaConfig.Body body = new OaConfig.Body();
			// 先上传钉钉获取mediaId
			String picUrl = article.getPicUrl();
			// Takes the image type from the URL query. For example, a picUrl ending in
			// ?pictype=png&id=7 gives "png", and a URL without pictype= gives an empty string. A
			// null picUrl gives null, which the null check handles.
			String format = StringUtils.substringAfterLast(picUrl, "pictype=");
			if(format != null && format.indexOf("&") != -1){
				format = StringUtils.substringBefore(format,"&");
			}
			// A blank picUrl skips the image completely; the body is still sent with its title and
			// content.
			if(StringUtils.isNotBlank(picUrl)){
				// 下载文件
				HttpFileInfo httpFileInfo = null;
				// Download failures are only logged, and the message still goes out without an
				// image.
				try {
					httpFileInfo = HttpClientUtils.download(picUrl);
				} catch (Exception e){
					logger.error("ecology下载文件异常");
					logger.error(e.getMessage(), e);
				}
				if(httpFileInfo != null){
					String path = httpFileInfo.getPath();
					File tempfile = new File(path);
					CpMediaUploadResult upload = null;
					try {
						// The upload goes through the Cp service registered for this client's
						// corp, found through the corp cache by the Dd corp id. Any failure,
						// including a corp missing from the cache, is logged and the image is
						// dropped.
						CpApiService cpApiService = CpAPI.getCpServiceByCorp(CpCacheUtil.getCpCorpCacheByOpenId(this.ddService.getDdConfigStorage().getCorpId(), true).getId());
						upload = cpApiService.upload("image", format, new FileInputStream(tempfile));
					} catch (Exception e){
						logger.error("上传钉钉推送图片失败picUrl:" + picUrl +"path:"+path+"format:"+format);
						logger.error(e.getMessage(), e);
					}
					// On success, the returned media id, not the original URL, becomes the body
					// image.
					if(upload != null){
						body.setImage(upload.getMediaId());
					}
				}
			}

			body.setTitle(article.getTitle());
			body.setContent(article.getDescription());
			// 定制钉钉待办
			if(BaseSettingUtils.enableDDCusOAMessage()){
				List<Map<String, String>> form = new ArrayList<>();
                Map<String, String> item = new HashMap<>();
                item.put("key", "通知时间：");
                item.put("value", message.getCreateTime());
                form.add(item);
				body.setForm(form);
				body.setTitle("待处理通知");
				body.setContent(article.getTitle());
			}

			oaConfig.setBody(body);
		}
		// The built message always carries an oaConfig, possibly the empty one from the no-article
		// case.
		DdMessage ddMessage = builder.oaConfig(oaConfig).build();
		try {
			return DdBeansConverter.convertToCpMessageSendResult(this.ddService.messageSend(ddMessage));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}
	
	/**
	 * Converts a Cp link message. The picture is resolved to a media id or a default URL first,
	 * and the send is refused when neither exists.
	 */
	@Override
	public CpMessageSendResult messageSend(CpLinkMessage link) throws CpErrorException {
		CpMessageSendResult result = this.checkMessage(link);
		if (result.getErrCode() != 0) {
			return result;
		}

		LinkBuilder linkBuilder = DdMessage.LINK()
											.agentId(link.getAgentId())
											.sender(link.getSender())
											.toUser(link.getToUser())
											.toParty(link.getToParty())
											.toTag(link.getToTag());
		// 如果没有picUrl,那么就获取默认的地址
		String picUrl0;
		// When picUrl is non-blank, the image is re-uploaded and, on success, the caller's link
		// object is changed so that its picUrl holds the media id.
		if(StringUtils.isNotBlank(link.getPicUrl())){
			picUrl0 = link.getPicUrl();
			// Same pictype extraction as in the OA send. picUrl0 is non-blank here, so format is
			// never null.
			String format = StringUtils.substringAfterLast(picUrl0, "pictype=");
			if(format.indexOf("&")!=-1){
				format = StringUtils.substringBefore(format,"&");
			}
			if(StringUtils.isNotBlank(picUrl0)){
				// 先上传钉钉获取mediaId
				HttpFileInfo httpFileInfo = null;
				try {
					httpFileInfo = HttpClientUtils.download(picUrl0);
				}catch (Exception e){
					logger.error("ecology下载文件异常");
					logger.error(e.getMessage(), e);
				}
				if(httpFileInfo != null){
					String path = httpFileInfo.getPath();
					File tempfile = new File(path);
					CpMediaUploadResult upload = null;
					try {
						CpApiService cpApiService = CpAPI.getCpServiceByCorp(CpCacheUtil.getCpCorpCacheByOpenId(this.ddService.getDdConfigStorage().getCorpId(), true).getId());
						upload = cpApiService.upload("image", format, new FileInputStream(tempfile));
					} catch (Exception e){
						logger.error("上传钉钉推送图片失败picUrl:" + picUrl0 +"path:"+path+"format:"+format);
						logger.error(e.getMessage(), e);
					}
					// If the download or upload fails, link keeps its original URL and the message
					// is still sent with it.
					if(upload != null){
						link.setPicUrl(upload.getMediaId());
					}
				}
			}
		} else{
			// When picUrl is blank, the configured default is stored into link so that LinkConfig
			// below picks it up.
			picUrl0 = BaseSettingUtils.getDefLinkPicUrlForDD();
			if(StringUtils.isNotBlank(picUrl0)){
				link.setPicUrl(picUrl0);
			} else{
				// With no default configured either, error 400002 is returned as a result value
				// and the service is never called.
				CpMessageSendResult result0 = new CpMessageSendResult();
				result0.setErrCode(400002);
				result0.setErrMsg("link.picUrl 参数不能为空");
				return result0;
			}
		}
		LinkConfig linkConfig = new LinkConfig();
		linkConfig.setMessageUrl(link.getMessageUrl());
		// Reads picUrl back from link, so it gets the media id, the default URL or the untouched
		// original, depending on the branch above.
		linkConfig.setPicUrl(link.getPicUrl());
		linkConfig.setText(link.getText());
		linkConfig.setTitle(link.getTitle());
		DdMessage ddMessage = linkBuilder.linkConfig(linkConfig).build();
		try {
			return DdBeansConverter.convertToCpMessageSendResult(this.ddService.messageSend(ddMessage));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * No checkMessage screening here; the six card fields are copied unchanged into the Dd bean.
	 */
	@Override
	public CpMessageSendResult sendDdStandardCardMsg(CpDdStandardCardMessage cpDdStandardCardMessage) throws CpErrorException {
		DdStandardCardMessage ddStandardCardMessage = new DdStandardCardMessage();
		ddStandardCardMessage.setCardTemplateId(cpDdStandardCardMessage.getCardTemplateId());
		ddStandardCardMessage.setSingleChatReceiver(cpDdStandardCardMessage.getSingleChatReceiver());
		ddStandardCardMessage.setCardBizId(cpDdStandardCardMessage.getCardBizId());
		ddStandardCardMessage.setRobotCode(cpDdStandardCardMessage.getRobotCode());
		ddStandardCardMessage.setCallbackUrl(cpDdStandardCardMessage.getCallbackUrl());
		ddStandardCardMessage.setCardData(cpDdStandardCardMessage.getCardData());
		try {
			return DdBeansConverter.convertToCpMessageSendResult(this.ddService.sendDdStandardCardMsg(ddStandardCardMessage));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Only cardBizId and cardData are copied, so the other send-time fields stay unset in the
	 * update request.
	 */
	@Override
	public CpMessageSendResult updateDdStandardCardMsg(CpDdStandardCardMessage cpDdStandardCardMessage) throws CpErrorException {
		DdStandardCardMessage ddStandardCardMessage = new DdStandardCardMessage();
		ddStandardCardMessage.setCardBizId(cpDdStandardCardMessage.getCardBizId());
		ddStandardCardMessage.setCardData(cpDdStandardCardMessage.getCardData());
		try {
			return DdBeansConverter.convertToCpMessageSendResult(this.ddService.updateDdStandardCardMsg(ddStandardCardMessage));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Hands the Cp bean to the client without conversion; only the reply is mapped.
	 */
	@Override
	public CpMessageSendResult sendDdInteractiveCardMsg(CpDdInteractiveCardMessage cpDdInteractiveCardMessage) throws CpErrorException {
		try {
			return DdBeansConverter.convertToCpMessageSendResult(this.ddService.sendDdInteractiveCardMsg(cpDdInteractiveCardMessage));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Passes the raw JSON through unchanged; the reply is mapped the same way as a message send.
	 */
	@Override
	public CpMessageSendResult updateDdInteractiveCardMsg(JsonObject updataJsonObj) throws CpErrorException {
		try {
			return DdBeansConverter.convertToCpMessageSendResult(this.ddService.updateDdInteractiveCardMsg(updataJsonObj));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Same pass-through pattern as updateDdInteractiveCardMsg, applied to registration JSON.
	 */
	@Override
	public CpMessageSendResult registerDdInteractiveCardMsg(JsonObject registerJson) throws CpErrorException {
		try {
			return DdBeansConverter.convertToCpMessageSendResult(this.ddService.registerDdInteractiveCardMsg(registerJson));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * 发送待办消息，错误码90002时最多重试3次
	 */
	@Override
	public String sendToDoMsg(JsonObject params) throws CpErrorException {
		// Makes up to three attempts, i = 0 to 2. Only error 90002 is retried, after a one-second
		// pause. Even the third 90002 sleeps before the loop ends, so three such errors cost about
		// three seconds and end in the null return below.
		for (int i = 0; i < 3; i++) {
			try {
				return this.ddService.getWorkRecordService().sendToDoMsg(params);
			} catch (DdErrorException e) {
				DdError error = e.getError();
				if(error.getErrorCode() == 90002) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				}
				throw DdBeansConverter.convertToCpErrorException(e);
			} catch (Exception e) {
				// A timeout cause is logged and may be saved for a later resend. The exception is
				// rethrown in every case, so timeouts are never retried inside this loop.
				if(e.getCause() instanceof SocketTimeoutException){
					logger.error(e.getMessage(), e);
					// A missing or blank setting means "on". The comparison ignores case, so "OFF"
					// leads into the retry-row branch just like "off".
					String createDdTodoRetry = StringUtils.defaultIfBlank(ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.dd.createDdTodo.retry"), "on");
					if(Strings.CI.equals(createDdTodoRetry, "off")) {
						try {
							String corpId = this.ddService.getDdConfigStorage().getCorpId();
							// Maps the Dd corp id to the local corp entity through the cache;
							// without a match nothing is saved and only the log line further down
							// remains.
							CpCorpEntity corp = CpCacheUtil.getCpCorpCacheByOpenId(corpId, true);
							if(corp != null) {
								String cpCorpId = corp.getId();
								// When to-do tasks are tied to an agent, the row also records the
								// local agent id, and a missing agent means no row at all.
								// Otherwise the row holds only the corp id and params.
								if(BaseSettingUtils.isDdTodoTaskAccessAgent()) {
									String agentId = this.ddService.getDdConfigStorage().getAgentId();
									CpAgentEntity agentEntity = CpCacheUtil.getCpAgentCacheByOpenId(agentId, cpCorpId, true);
									if(agentEntity != null) {
										// Can return null if the bean lookup failed; save then
										// throws NullPointerException, which the catch below logs.
										CpMsgSendRetryDao cpMsgSendRetryDao = getCpMsgSendRetryDao();
										CpMsgSendRetryEntity entity = new CpMsgSendRetryEntity();
										entity.setCpCorpId(cpCorpId);
										entity.setCpAgentId(agentEntity.getId());
										entity.setParams(params.toString());
										// Rows start at retryCount 0, with params serialised by
										// JsonObject.toString().
										entity.setRetryCount(0);
										cpMsgSendRetryDao.save(entity);
									} else {
										logger.error("createDdTodo -- agent not exists, open_agent_id: {}", agentId);
									}
								} else {
									CpMsgSendRetryDao cpMsgSendRetryDao = getCpMsgSendRetryDao();
									CpMsgSendRetryEntity entity = new CpMsgSendRetryEntity();
									entity.setCpCorpId(cpCorpId);
									entity.setParams(params.toString());
									entity.setRetryCount(0);
									cpMsgSendRetryDao.save(entity);
								}
							} else {
								logger.error("createDdTodo -- corp not exists, open_corp_id: {}", corpId);
							}
						} catch (Exception e1) {
							logger.error("createDdTodo -- " + e1.getMessage(), e1);
						}
					}
				}
				throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
			}
		}
		// Reached only after three 90002 errors in a row; callers have to treat a null return as a
		// failed send.
		logger.error("sendToDoMsg fail by 3 times: {}", params.toString());
		return null;
	}

	/**
	 * Unlike sendToDoMsg, there is no retry here; any failure is mapped and thrown at once.
	 */
	@Override
	public String doneToDoMsg(JsonObject params) throws CpErrorException {
		try {
			return this.ddService.getWorkRecordService().doneToDoMsg(params);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public String deleteToDoMsg(JsonObject params) throws CpErrorException {
		try {
			return this.ddService.getWorkRecordService().deleteToDoMsg(params);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Converts the Cp record to a Dd work record and returns the client's reply string unchanged.
	 */
	@Override
	public String workRecordAdd(CpWorkRecord workRecord) throws CpErrorException {
		try {
			return this.ddService.getWorkRecordService().add(DdBeansConverter.convertToDdWorkRecord(workRecord));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public boolean workRecordUpdate(String userId, String recordId) throws CpErrorException {
		try {
			return this.ddService.getWorkRecordService().update(userId, recordId);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Fetches one page, passing offset, limit and isDeal through, and converts each record in
	 * order; an empty page gives an empty list.
	 */
	@Override
	public List<CpWorkRecord> workRecordGetByUserId(String userId, int offset, int limit, boolean isDeal) throws CpErrorException {
		try {
			List<DdWorkRecord> records = this.ddService.getWorkRecordService().getByUserId(userId, offset, limit, isDeal);
			List<CpWorkRecord> _records = new ArrayList<CpWorkRecord>();
			for (DdWorkRecord record : records) {
				_records.add(DdBeansConverter.convertToCpWorkRecord(record));
			}
			return _records;
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public String saveProcessTemplate(String processCode, String name, String description) throws CpErrorException {
		try {
			CpProcessTemplate.SaveProcessTemplateRequest saveProcessRequest = new CpProcessTemplate.SaveProcessTemplateRequest();
			// processCode is set only when non-blank; otherwise the request carries no process
			// code.
			if(StringUtils.isNotBlank(processCode))
				saveProcessRequest.setProcess_code(processCode);
			saveProcessRequest.setName(name);
			// A blank description defaults to the name plus a fixed suffix, for example name
			// "Leave" gives "Leave消息模板".
			saveProcessRequest.setDescription(StringUtils.defaultIfBlank(description, name+"消息模板"));
			saveProcessRequest.setFake_mode(true);

			// Builds the first of two TextField components with fixed ids. Its label comes from
			// settings and falls back to a built-in label when blank.
			CpProcessTemplate.FormComponentProp appNameFormComponentProp = new CpProcessTemplate.FormComponentProp();
			appNameFormComponentProp.setId("TextField-emobile1");
			String template_label_1 = BaseSettingUtils.getCpToDoDDTemplateLabel1();
			if(StringUtils.isBlank(template_label_1)){
				template_label_1 = "标题";
			}
			appNameFormComponentProp.setLabel(template_label_1);

			CpProcessTemplate.FormComponent appNameFormComponent = new CpProcessTemplate.FormComponent();
			appNameFormComponent.setComponent_name("TextField");
			appNameFormComponent.setComponentType("TextField");
			appNameFormComponent.setProps(appNameFormComponentProp);

			// Second component, built the same way as the first, with its own settings label and
			// fallback.
			CpProcessTemplate.FormComponentProp demoFormComponentProp = new CpProcessTemplate.FormComponentProp();
			demoFormComponentProp.setId("TextField-emobile2");
			String template_label_2 = BaseSettingUtils.getCpToDoDDTemplateLabel2();
			if(StringUtils.isBlank(template_label_2)){
				template_label_2 = "备注";
			}
			demoFormComponentProp.setLabel(template_label_2);

			CpProcessTemplate.FormComponent demoFormComponent = new CpProcessTemplate.FormComponent();
			demoFormComponent.setComponent_name("TextField");
			demoFormComponent.setComponentType("TextField");
			demoFormComponent.setProps(demoFormComponentProp);

			// The label-1 field is added first and the label-2 field second.
			List<CpProcessTemplate.FormComponent> list = new ArrayList();
			list.add(appNameFormComponent);
			list.add(demoFormComponent);
			saveProcessRequest.setForm_component_list(list);

			CpProcessTemplate.CpSaveProcessTemplate saveProcessTemplate = new CpProcessTemplate.CpSaveProcessTemplate();
			saveProcessTemplate.setSaveProcessRequest(saveProcessRequest);

			return this.ddService.getWorkRecordService().saveProcessTemplate(saveProcessTemplate);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public void deleteProcessTemplate(CpProcessTemplate.CpDeleteProcessTemplate deleteProcessTemplate) throws CpErrorException {
		try {
			this.ddService.getWorkRecordService().deleteProcessTemplate(deleteProcessTemplate);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Passes the Cp request bean to the work record service without conversion and returns its
	 * reply string.
	 */
	@Override
	public String createProcessWorkrecord(CpProcessWorkrecord.CpSaveFakeProcessInstance saveFakeProcessInstance) throws CpErrorException {
		try {
			return this.ddService.getWorkRecordService().createProcessWorkrecord(saveFakeProcessInstance);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Same pass-through as createProcessWorkrecord, for the process centre instance request.
	 */
	@Override
	public String createProcessCentresInstances(CpProcessWorkrecord.NewProcessInstance newProcessInstance) throws CpErrorException {
		try {
			return this.ddService.getWorkRecordService().createProcessCentresInstances(newProcessInstance);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Delegates to updateProcessCentresInstances with the status bean; nothing is returned on
	 * success.
	 */
	@Override
	public void updateProcessInstanceStatus(CpProcessWorkrecord.ProcessInstanceStaus processInstanceStaus) throws CpErrorException {
		try {
			this.ddService.getWorkRecordService().updateProcessCentresInstances(processInstanceStaus);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public void updateProcessWorkrecord(CpProcessWorkrecord.CpUpdateProcessInstance updateProcessInstance) throws CpErrorException {
		try {
			this.ddService.getWorkRecordService().updateProcessWorkrecord(updateProcessInstance);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Returns the per-task result list from the client as is; no bean conversion takes place.
	 */
	@Override
	public List<CpProcessWorkrecordTask.SaveTaskResult> createProcessWorkrecordTask(CpProcessWorkrecordTask.CpSaveTask saveTask) throws CpErrorException {
		try {
			return this.ddService.getWorkRecordService().createProcessWorkrecordTask(saveTask);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public void updateProcessWorkrecordTask(CpProcessWorkrecordTask.CpUpdateTask updateTask) throws CpErrorException {
		try {
			this.ddService.getWorkRecordService().updateProcessWorkrecordTask(updateTask);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Returns the query reply string exactly as the client produces it.
	 */
	@Override
	public String taskQuery(CpProcessWorkrecordTask.TaskQuery taskQuery) throws CpErrorException {
		try {
			return this.ddService.getWorkRecordService().taskQuery(taskQuery);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public void deleteProcessWorkrecordTask(CpProcessWorkrecordTask.CpDeleteTask deleteTask) throws CpErrorException {
		try {
			this.ddService.getWorkRecordService().deleteProcessWorkrecordTask(deleteTask);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}


	/* 消息进度查询 */
	@Override
	public CpDdMessageProcess getMessageSendProgress(String agentId,String taskId) throws CpErrorException {
		// Returns the client's Cp progress bean directly, so no conversion step is needed.
		try {
			return ddService.getMessageSendProgress(agentId, taskId);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/* 消息状态查询 */
	@Override
	public CpDdMessageResult getMessageSendResult(String agentId, String taskId) throws CpErrorException {
		// Same direct return as getMessageSendProgress, for the result bean.
		try {
			return ddService.getMessageSendResult(agentId, taskId);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}


	/**
	 * Success returns an empty string. The arguments go in as taskId then agentId, the reverse of
	 * the progress and result queries.
	 */
	@Override
	public String recallMsg(String taskId,String agentId) throws CpErrorException {
		try {
			ddService.recallMsg(taskId,agentId);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
		return "";
	}
	
	/**
	 * processQueryKey is forwarded as an array; success again returns an empty string.
	 */
	@Override
	public String recallDdRobotMsg(String ddRobotCode, String[] processQueryKey) throws CpErrorException {
		try {
			ddService.recallDdRobotMsg(ddRobotCode, processQueryKey);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
		return "";
	}

	/*更新消息设置状态栏*/
	@Override
	public void updateStatusBar(String agentId, String taskId, String userId, String statusValue, String statusBg) throws CpErrorException {
		// All five values are forwarded unchanged.
		try {
			this.ddService.updateStatusBar(agentId, taskId, userId, statusValue, statusBg);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Returns whatever chatCreate gives back for the new chat built from name, owner and users.
	 */
	@Override
	public String createAppChat(String name,String owner,List<String> users,String chatId) throws CpErrorException {
		try {
			return this.ddService.getChatService().chatCreate(name,owner,users);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Delegates to the chat service's updateCreate, passing name, owner, addUsers and chatId.
	 */
	@Override
	public void updateAppChat(String name, String owner, List<String> addUsers, String chatId) throws CpErrorException {
		try {
			this.ddService.getChatService().updateCreate(name,owner,addUsers,chatId);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Converts the Cp user to a Dd user and returns the client's reply for the created user.
	 */
	@Override
	public String userCreate(CpUser user) throws CpErrorException {
		try {
			return this.ddService.getUserService().create(DdBeansConverter.convertToDdUser(user));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public String multiOrgPermissions(JsonObject js) throws CpErrorException {
		try {
			//设置成员管理权限的企业关系支配
			 return this.ddService.getUserService().multiOrgPermissions(js);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public void userUpdate(CpUser user) throws CpErrorException {
		try {
			// Converts first, so a conversion failure falls into the generic catch before any
			// remote call.
			DdUser ddUser = DdBeansConverter.convertToDdUser(user);
			this.ddService.getUserService().update(ddUser);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public void updatePosition(JsonObject js) throws CpErrorException {
		try {
			//调整员工岗位
			this.ddService.getUserService().updatePosition(js);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public void updateDeptment(JsonObject js) throws CpErrorException {
		try {
			//调整员工部门
			this.ddService.getUserService().updateDeptment(js);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}

	}

	/**
	 * Accepts any number of user ids and forwards them together as one array in a single call.
	 */
	@Override
	public void userDelete(String... userIds) throws CpErrorException {
		try {
			this.ddService.getUserService().delete(userIds);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * 禁用员工多组织帐号
	 */
	@Override
	public void disableOrgAccounts(String userId) throws CpErrorException {
		try {
			this.ddService.getUserService().disableOrgAccounts(userId);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * 启用员工多组织帐号
	 */
	@Override
	public void enableOrgAccounts(String userId) throws CpErrorException {
		try {
			this.ddService.getUserService().enableOrgAccounts(userId);
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public CpUser userGetById(String userId) throws CpErrorException {
		try {
			// Fetches the Dd user by id and converts it to a CpUser.
			return DdBeansConverter.convertToCpUser(this.ddService.getUserService().get(userId));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public List<CpUser> userListByDepartment(String departId, Boolean fetchChild, Integer status) throws CpErrorException {
		try {
			// departId must be numeric. Long.parseLong throws NumberFormatException for anything
			// else, and the generic catch converts it into CpErrorException.
			List<DdUser> users = this.ddService.getUserService().listByDepartment(Long.parseLong(departId), fetchChild, status, true);
			List<CpUser> _users = new ArrayList<CpUser>();

			// i counts only the users whose manager was fetched, so it stays 0 when the
			// manager-sync setting is off.
			int i = 0;
			for (DdUser user : users) {
				CpUser cpUser = DdBeansConverter.convertToCpUser(user);
				if (BaseSettingUtils.getCpOrgSyncDdManageId()){
					// Throttles the per-user detail fetches. There is a one-second pause at i = 36
					// (before the 37th fetch) and at every further multiple of 36, and a
					// one-minute pause at every multiple of 1400. Both pauses fire together at
					// multiples of 12600, where the wait is 61 seconds.
					if(i>0&&i%36==0){
						Thread.sleep(1000);
					}
					if(i> 0&&i%1400==0){
						Thread.sleep(60000);
					}
					// One extra call per user reads the manager. A null user or blank manager id
					// leaves manageId as the converter set it.
					DdUser ddUser = this.ddService.getUserService().get(user.getUserId());
					if (ddUser != null && StringUtils.isNotBlank(ddUser.getManagerUserid()))
						cpUser.setManageId(ddUser.getManagerUserid());
					i++;
				}
				_users.add(cpUser);
			}
			return _users;
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public String departmentCreate(CpDepartment department) throws CpErrorException {

		try {
			// The created department's id comes back as an object and is returned as its string
			// form.
			return this.ddService.getDepartmentService().create(DdBeansConverter.convertToDdDepart(department)).toString();
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public void departmentUpdate(CpDepartment department) throws CpErrorException {

		try {
			this.ddService.getDepartmentService().update(DdBeansConverter.convertToDdDepart(department));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public void departmentDelete(String departmentId) throws CpErrorException {
		try {
			// Long.parseLong means a non-numeric id fails before any remote call and is wrapped by
			// the generic catch.
			this.ddService.getDepartmentService().delete(Long.parseLong(departmentId));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public List<CpDepartment> departmentList(String departmentId) throws CpErrorException {
		try {
			List<DdDepart> departs = this.ddService.getDepartmentService().list(CommUtils.getLongValue(departmentId,0));
			List<CpDepartment> departments = new ArrayList<>();
			// count is incremented before the checks. Count 36 sleeps one second before its detail
			// fetch, and count 1400 sleeps one minute only, since 1400 is not a multiple of 36.
			int count = 0;
			for (DdDepart depart : departs) {
				count++;
				if(count>0&&count%36==0){
					Thread.sleep(1000);
				}
				if(count> 0&&count%1400==0){
					Thread.sleep(60000);
				}
				// Departments with a non-negative id are replaced by a full detail fetch; a
				// negative id keeps the entry from the list call.
				if(depart.getId()>=0){
					depart = this.ddService.getDepartmentService().get(depart.getId());
				}
				departments.add(DdBeansConverter.convertToCpDepartment(depart));
			}
			return departments;
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public CpDepartment departmentGet(String departmentId) throws CpErrorException {

		try {
			return DdBeansConverter.convertToCpDepartment(this.ddService.getDepartmentService().get(CommUtils.getLongValue(departmentId,0)));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public Integer agentCreate(CpAgent agent) throws CpErrorException {
		try {
			// Returns the client's Integer reply for the new agent unchanged.
			return this.ddService.getAgentService().create(DdBeansConverter.convertToDdAgent(agent));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public List<CpAgent> agentList() throws CpErrorException {
		try {
			// Each Dd agent is converted in list order; an empty list gives an empty result.
			List<DdAgent> agents = this.ddService.getAgentService().list();
			List<CpAgent> cpAgents = new ArrayList<>();
			for (DdAgent agent : agents) {
				cpAgents.add(DdBeansConverter.convertToCpAgent(agent));
			}
			return cpAgents;
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * fileType is the type hint, for example the pictype value from the OA and link sends. The
	 * stream is passed on and not closed in this method.
	 */
	@Override
	public CpMediaUploadResult upload(String mediaType, String fileType, InputStream inputStream) throws CpErrorException, IOException {
		try {
			return DdBeansConverter.convertToCpMediaUploadResult(this.ddService.getMediaService().upload(mediaType, fileType, inputStream));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public CpMediaUploadResult upload(String mediaType, File file) throws CpErrorException {
		try {
			// File variant of upload; the mediaType and file go to the media service unchanged.
			return DdBeansConverter.convertToCpMediaUploadResult(this.ddService.getMediaService().upload(mediaType, file));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public File download(String mediaId) throws CpErrorException {
		// mediaId is passed to HttpClientUtils.download as the source, and no ddService call is
		// made. This method has no try block, so download exceptions are not converted.
		HttpFileInfo fileInfo = HttpClientUtils.download(mediaId);
		if (fileInfo != null) {
			// A file whose name fails the allowed-extension check raises a RuntimeException, not a
			// CpErrorException.
			if (!SysSecurityUtils.isUploadAllowedFileExtension(fileInfo.getName())) {
				throw new RuntimeException("文件格式不支持");
			}
			return new File(fileInfo.getPath());
		} else {
			return null;
		}
	}

	/**
	 * Builds the authorization URL locally from state; there is no remote call, so no error
	 * mapping.
	 */
	@Override
	public String oauth2BuildAuthorizationUrl(String state){
		return this.ddService.getOauth2Service().buildAuthorizationUrl(state);
	}

	@Override
	public String oauth2BuildAuthorizationUrl(String redirectUri,String state){
		// Same local build, with an explicit redirectUri passed next to state.
		return this.ddService.getOauth2Service().buildAuthorizationUrl(redirectUri,state);
	}

	@Override
	public String oauth2BuildAuthorizationUrl(String redirectUri, String state, String scope) {
		return this.ddService.getOauth2Service().buildAuthorizationUrl(redirectUri, state);
	}

	@Override
	public String[] oauth2GetUserInfo(String code) throws CpErrorException {
		try {
			return this.ddService.getOauth2Service().getUserInfo(code);
		}catch (DdErrorException e) {
			// A missing cache entry or an empty cached array falls through to the normal error
			// conversion below.
			if(e.getError().getErrorCode() == 40078){
				// 错误码40078时从缓存读取code对应的用户
				String[] userArry = (String[])CommonCacheUtils.getCache(CommonCacheModule.CP_CODE2USERID,code);
				if(userArry != null && userArry.length > 0) {
					return userArry;
				}
			}
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	@Override
	public List<CpAttendanceRecord> attendanceRecord(Integer openCheckinDataType, Date startTime, Date endTime,
													 List<String> userIdList) throws CpErrorException {
		try {
			// A new SimpleDateFormat is created per call because the class is not thread-safe.
			// Both dates are rendered as text in the JVM's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return DdBeansConverter.convertToCpAttendanceRecord(this.ddService.getAttendanceService().listRecord(sdf.format(startTime), sdf.format(endTime), userIdList));
		}catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
	}

	/**
	 * Always returns a result: errCode 0 with an empty message when any of toUser, toParty, toTag
	 * or chatId is non-blank, otherwise 40035. For example, toUser "u1" alone passes, and all four
	 * blank or whitespace-only fails.
	 */
	private CpMessageSendResult checkMessage(CpMessage message) {
		int errCode = 0;
		String errMsg = "";
		if (StringUtils.isBlank(message.getToUser()) && StringUtils.isBlank(message.getToParty()) && StringUtils.isBlank(message.getToTag()) && StringUtils.isBlank(message.getChatId())) {
			errCode = 40035;
			errMsg = "指定的成员/部门/标签全部为空，无法调用钉钉接口";
		}
		CpMessageSendResult result = new CpMessageSendResult();
		result.setErrCode(errCode);
		result.setErrMsg(errMsg);
		return result;
	}

    /**
     * Converts the Cp attendance flow into the Dd approve-finish bean and returns the client's
     * reply string.
     */
    @Override
    public String attendanceApproveFinish(CpAttendanceFlowVo cpAttendanceFlowVo) throws CpErrorException {
		try{
			return this.ddService.attendanceApproveFinish(DdBeansConverter.convertToDdAttendanceApproveFinish(cpAttendanceFlowVo));
		} catch (DdErrorException e) {
			throw DdBeansConverter.convertToCpErrorException(e);
		} catch (Exception e) {
			throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
    }

    @Override
    public String sendToDdRobot(JsonObject params) throws CpErrorException {
		// Same three-attempt loop on error 90002 as sendToDoMsg, without the timeout persistence;
		// any other exception is converted and thrown at once.
		for (int i = 0; i < 3; i++) {
			try {
				return ddService.getWorkRecordService().sendToDdRobot(params);
			} catch (DdErrorException e) {
				DdError error = e.getError();
				if (error.getErrorCode() == 90002) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				}
				throw DdBeansConverter.convertToCpErrorException(e);
			} catch (Exception e) {
				throw BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
			}
		}
		logger.error("sendToDoMsg fail by 3 times: {}", params.toString());
		return null;
    }

	/**
	 * 获取钉钉角色组
	 * @param size
	 * @param offset
	 */
	@Override
	public List<CpDdRoleGroup> getRoleList(Integer size, Integer offset) throws CpErrorException {
		try {
			// Neither catch branch below rethrows, so every failure ends in the null return and
			// callers must treat null as the error signal.
			List<CpDdRoleGroup> roleList = this.ddService.getUserService().getRoleList(size, offset);
			return roleList;
		} catch(DdErrorException e){
			e.printStackTrace();
		} catch (Exception e){
			BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
		return null;
	}

	@Override
	public List<String> getRoleUserIdList(Long role_id, Integer size, Integer offset) throws CpErrorException {
		// Same failure handling as getRoleList: a null list signals that the call failed.
		try {
			List<String> roleUserIdList = this.ddService.getUserService().getRoleUserIdList(role_id, size, offset);
			return roleUserIdList;
		} catch(DdErrorException e){
			e.printStackTrace();
		} catch (Exception e){
			BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
		return null;
	}

	@Override
	public R addDdRole(String roleName, String groupId) throws CpErrorException {
		// A Dd error returns R.error with the exception text appended; other failures end in the
		// null return below.
		try {
			R addDdRole = this.ddService.getUserService().addDdRole(roleName, groupId);
			return addDdRole;
		}catch(DdErrorException e){
			e.printStackTrace();
			return R.error("新建钉钉角色失败===" + e);
		} catch (Exception e){
			BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
		return null;
	}

	@Override
	public R addrolesforemps(String roleIds, String userIds) throws CpErrorException {
		// Same handling as addDdRole: R.error on a Dd error, null on any other failure.
		try {
			R addrolesforemps = this.ddService.getUserService().addrolesforemps(roleIds, userIds);
			return addrolesforemps;
		}catch(DdErrorException e){
			e.printStackTrace();
			return R.error("新建钉钉人员角色失败===" + e);
		} catch (Exception e){
			BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
		return null;
	}

	@Override
	public R removerolesforemps(String roleIds, String userIds) throws CpErrorException {
		// Same handling as addDdRole, with its own error text for removal.
		try {
			R removerolesforemps = this.ddService.getUserService().removerolesforemps(roleIds, userIds);
			return removerolesforemps;
		}catch(DdErrorException e){
			e.printStackTrace();
			return R.error("删除钉钉角色失败===" + e);
		} catch (Exception e){
			BaseExceptionConverter.convertToCpErrorException(logger, e, 2);
		}
		return null;
	}

	private CpMsgSendRetryDao getCpMsgSendRetryDao() {
		// Double-checked lookup: the first check skips the lock once the field is set, and the
		// second stops two threads from both fetching from SpringApplicationContext.
		if(cpMsgSendRetryDao == null) {
			synchronized(CP_MSG_SEND_RETRY_DAO_LOCK) {
				if(cpMsgSendRetryDao == null) {
					CpMsgSendRetryDao temp = null;
					try {
						temp = SpringApplicationContext.getBean(CpMsgSendRetryDao.class);
					} catch (Exception e) {
						// A failed lookup is only logged, so this method can return null to its
						// caller.
						logger.error(e.getMessage(), e);
					}
					// Only a non-null bean is stored, so the lookup keeps being retried on later
					// calls until one is found.
					if(temp != null) {
						cpMsgSendRetryDao = temp;
					}
				}
			}
		}
		
		return cpMsgSendRetryDao;
	}

}
