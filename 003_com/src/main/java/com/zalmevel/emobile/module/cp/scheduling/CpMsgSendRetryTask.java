/*
 * Retries to-do messages whose earlier send failed; Quartz runs it, and
 * @DisallowConcurrentExecution stops two runs from overlapping. It reads the retry delay and
 * maximum count from the cached system config and loads the retry records older than the delay.
 * For each record it rebuilds the request from the stored params and checks the first executor's
 * open to-do list for a card with the same app and PC URLs. It sends a new to-do only when no card
 * matches, then writes the task id into the message's imMsgId JSON under that executor. Each retry
 * record is written back in a finally block, with status 3 on success or a higher retry count
 * otherwise.
 */
package com.zalmevel.emobile.module.cp.scheduling;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalmevel.emobile.core.util.ConfigDataCacheUtil;
import com.zalmevel.emobile.module.cp.api.CpAPI;
import com.zalmevel.emobile.module.cp.api.impl.CpApiServiceImplForDd;
import com.zalmevel.emobile.module.cp.dao.CpMsgDao;
import com.zalmevel.emobile.module.cp.entity.CpMsgEntity;
import com.zalmevel.emobile.module.cp.entity.CpMsgSendRetryEntity;
import com.zalmevel.emobile.module.cp.service.CpMsgSendRetryService;
import com.zalmevel.emobile.module.cp.service.CpMsgService;
import com.zalmevel.sdk.dingtalk.api.DdWorkRecordService;
import com.zalmevel.sdk.dingtalk.util.json.GsonHelper;

import java.net.URLDecoder;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.time.DateUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * @desc 钉钉待办消息发送失败，延迟重试
 * 
 */
@DisallowConcurrentExecution
public class CpMsgSendRetryTask implements Job {
	private static Logger logger = LoggerFactory.getLogger(CpMsgSendRetryTask.class);
	
	@Autowired
	private CpMsgSendRetryService cpMsgSendRetryService;
	@Autowired
	private CpMsgService cpMsgService;
	@Autowired
	private CpMsgDao cpMsgDao;
	
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			// 重试延迟时间，单位为分钟
			String customDelayRetryMinute = ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.dd.createDdTodo.delayRetryMinute");
			// 允许重试的最大次数，超过该数则跳过
			String customDelayRetryMaxCount = ConfigDataCacheUtil.getSysConfigData().get("emobile.cp.dd.createDdTodo.delayRetryMaxCount");
			
			// Zero stands for unset, so a blank, non-numeric or explicit 0 config value ends up
			// replaced by the defaults below.
			int delayRetryMinutes = 0;
			int delayRetryMaxCount = 0;
			if (StringUtils.isNotBlank(customDelayRetryMinute)) {
				try {
					delayRetryMinutes = Integer.parseInt(customDelayRetryMinute);
				} catch (NumberFormatException e) {
				}
			}
			if (StringUtils.isNotBlank(customDelayRetryMaxCount)) {
				try {
					delayRetryMaxCount = Integer.parseInt(customDelayRetryMaxCount);
				} catch (NumberFormatException e) {
				}
			}
			if (delayRetryMinutes == 0) {
				// 默认间隔10分钟
				delayRetryMinutes = 10;
			}
			if (delayRetryMaxCount == 0) {
				// 默认最大允许次数为3次
				delayRetryMaxCount = 3;
			}
			
			// 查询早于延迟时间，且重试次数小于最大允许次数的记录
			Date date = org.apache.commons.lang3.time.DateUtils.addMinutes(new Date(), -delayRetryMinutes);
			// The cutoff is now minus the delay, e.g. 12:00 with the default 10 minutes gives
			// 11:50; the service does the filtering itself.
			List<CpMsgSendRetryEntity> list = cpMsgSendRetryService.queryByTimeAndRetryCount(date, delayRetryMaxCount);
			if (CollectionUtils.isNotEmpty(list)) {
				// Counts only real send calls in this run, not records, so that the throttle below
				// paces actual requests.
				int retry = 0;
				for (CpMsgSendRetryEntity entity : list) {
					// Sparse update object holding only the id and the fields set below, so the
					// finally block writes just those changes.
					CpMsgSendRetryEntity entityForUpdate = new CpMsgSendRetryEntity();
					entityForUpdate.setId(entity.getId());
					try {
						final String cpCorpId = entity.getCpCorpId();
						final String cpAgentId = entity.getCpAgentId();
						final CpApiServiceImplForDd cpApiService;
						// The agent id takes precedence over the corp id. A ClassCastException
						// from the cast is caught below and counted as a failed retry.
						if (StringUtils.isNotBlank(cpAgentId)) {
							cpApiService = (CpApiServiceImplForDd) CpAPI.getCpServiceByAgent(cpAgentId);
						} else {
							cpApiService = (CpApiServiceImplForDd) CpAPI.getCpServiceByCorp(cpCorpId);
						}
						final DdWorkRecordService workRecordService = cpApiService.getDdService().getWorkRecordService();
						
						final String params = entity.getParams();
						// The stored params are the original send body. Only the first executor id
						// is used, both for the duplicate lookup and as the imMsgId key.
						final JsonObject jsonObject = JsonParser.parseString(params).getAsJsonObject();
						final JsonArray executorIds = jsonObject.get("executorIds").getAsJsonArray();
						final String originalExecutorId = GsonHelper.getAsString(executorIds.get(0));
						final JsonObject originalDetailUrl = jsonObject.get("detailUrl").getAsJsonObject();
						final String originalAppUrl = GsonHelper.getAsString(originalDetailUrl.get("appUrl"));
						final String originalPcUrl = GsonHelper.getAsString(originalDetailUrl.get("pcUrl"));
						
						// 根据appurl和pcurl查询待办列表，防止重复插入
						JsonArray todoCards = workRecordService.queryTodoMsg(originalExecutorId, false, null, "TODO");
						String taskId = null;
						// A card matches only when both its app URL and PC URL equal the originals
						// case-sensitively, and the first match's taskId is taken.
						for (int j = 0; j < todoCards.size(); j++) {
							JsonObject jo = todoCards.get(j).getAsJsonObject();
							
							final JsonObject detailUrl = jo.get("detailUrl").getAsJsonObject();
							final String appUrl = GsonHelper.getAsString(detailUrl.get("appUrl"));
							final String pcUrl = GsonHelper.getAsString(detailUrl.get("pcUrl"));
							if (Strings.CS.equals(originalAppUrl, appUrl) &&
									Strings.CS.equals(originalPcUrl, pcUrl)) {
								taskId = GsonHelper.getAsString(jo.get("taskId"));
								break;
							}
						}
						// A blank taskId means no existing to-do matched, so a new one is sent.
						// Otherwise the found id is stored as the result without sending.
						if (StringUtils.isBlank(taskId)) {
							// 调用接口，发送待办
							// 每发送20个请求后等待10秒
							if (retry > 0 && retry % 20 == 0) {
								// Sleeps before the 21st, 41st and later sends, that is, once 20,
								// 40 and so on have already been made in this run.
								TimeUnit.SECONDS.sleep(10);
							}
							retry++;
							final String responseContent = workRecordService.sendToDoMsg(jsonObject);
							entityForUpdate.setRetryResult(responseContent);
							final JsonObject tempJsonObject = JsonParser.parseString(responseContent).getAsJsonObject();
							// The response's id becomes the taskId. If it is blank, the record
							// gets a higher retry count instead of success.
							taskId = GsonHelper.getAsString(tempJsonObject.get("id"));
						} else {
							entityForUpdate.setRetryResult(taskId);
						}
						if (StringUtils.isNotBlank(taskId)) {
							// 调用成功，向imMsgId字段添加taskId
							logger.info("find originalAppUrl: {}", originalAppUrl);
							
							final String url;
							if (Strings.CS.startsWith(originalAppUrl, "dingtalk://")) {
								final UriComponents components = UriComponentsBuilder.fromUriString(originalAppUrl).build();
								final MultiValueMap<String, String> queryParams = components.getQueryParams();
								url = URLDecoder.decode(queryParams.getFirst("url"), "UTF-8");
							} else {
								url = originalAppUrl;
							}
							logger.info("find url: {}", url);
							// msgId is the text after the last slash, e.g. a link ending in
							// /abc123 gives abc123. With no slash, lastIndexOf returns -1 and the
							// whole URL is kept.
							String msgId = StringUtils.substring(url, Strings.CS.lastIndexOf(url, "/") + 1);
							logger.info("find msgId: {}", msgId);
							final CpMsgEntity cpMsgEntity = cpMsgDao.queryMsgObject(msgId);
							CpMsgEntity cpMsgEntityBak = null;
							// The Bak query runs only when the main lookup finds nothing.
							if (cpMsgEntity == null){
								cpMsgEntityBak = cpMsgDao.queryMsgObjectBak(msgId);	
							}
							logger.info("find cpMsgEntity: {}, cpMsgEntityBak: {}", cpMsgEntity, cpMsgEntityBak);
							final String imMsgId = cpMsgEntity == null ? cpMsgEntityBak.getImMsgId() : cpMsgEntity.getImMsgId();
							final JsonObject jo;
							// An existing imMsgId is merged only when it looks like a JSON object:
							// not blank, not the text null, and wrapped in braces. Any other value
							// is replaced by a fresh object.
							if (!StringUtils.isBlank(imMsgId)
									&& !Strings.CI.equals(imMsgId, "null")
									&& Strings.CS.startsWith(imMsgId, "{")
									&& Strings.CS.endsWith(imMsgId, "}")) {
								JsonElement je = JsonParser.parseString(imMsgId);
								jo = je.getAsJsonObject();
							} else {
								jo = new JsonObject();
							}
							// Maps the executor id to the taskId, e.g. {"u1":"t9"}. An entry for
							// the same executor is overwritten and other entries are kept.
							jo.addProperty(originalExecutorId, taskId);
							String imMsgIdNew = jo.toString();
							
							final CpMsgEntity cpMsgEntityForUpdate = new CpMsgEntity();
							cpMsgEntityForUpdate.setId(msgId);
							cpMsgEntityForUpdate.setImMsgId(imMsgIdNew);
							cpMsgEntityForUpdate.setUpdateTime(new Date());
							cpMsgService.updateImmsgid(cpMsgEntityForUpdate);
							
							// Status 3 is set on success, and the retry count is left unchanged.
							entityForUpdate.setStatus(3);
						} else {
							entityForUpdate.setRetryCount(entity.getRetryCount() + 1);
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						entityForUpdate.setRetryCount(entity.getRetryCount() + 1);
						entityForUpdate.setRetryResult(e.getMessage());
					} finally {
						// Runs for every record whatever the outcome. If the update itself throws,
						// the exception reaches the outer catch and the remaining records are not
						// processed in this run.
						cpMsgSendRetryService.update(entityForUpdate);
					}
				}
			}
		} catch (Exception e) {
			// Logs failures in config reading or the query, so execute does not throw to the
			// scheduler.
			logger.error(e.getMessage(), e);
		}
	}

}
