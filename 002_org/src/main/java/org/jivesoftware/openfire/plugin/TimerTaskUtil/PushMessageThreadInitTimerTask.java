/*
 * Timer task that starts the push worker threads once the push client initializes. Each run checks
 * the shared PushMessageInitUtil.isPushMessageThreadRunning flag. If the flag is clear and
 * initPush succeeds, it sets the flag, hands 20 PushMessageThread workers to a shared fixed pool
 * and cancels itself. If initialization fails, the task stays scheduled and the next tick retries.
 */
package org.jivesoftware.openfire.plugin.TimerTaskUtil;

import com.zalmevel.util.ThreadPoolFactory;
import com.zalmevel.util.ThreadPrefix;

import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.jivesoftware.openfire.plugin.push.PushMessageThread;
import org.jivesoftware.openfire.plugin.util.PushMessageInitUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushMessageThreadInitTimerTask extends TimerTask {

	private static final Logger Log = LoggerFactory.getLogger(PushMessageThreadInitTimerTask.class);

	private  ExecutorService fixedThreadPool = ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool();


	@Override
	public void run() {
		Log.info("PushMessageThreadInitTimerTask running.");

		if (!PushMessageInitUtil.isPushMessageThreadRunning) {
			//原线程没有运行
			PushMessageInitUtil pmiu = PushMessageInitUtil.getInstance();
			boolean pushMessageClientInitSuccess = pmiu.initPush();

			if (pushMessageClientInitSuccess) {
				//初始化推送线程成功
				//20个推送线程
				PushMessageInitUtil.isPushMessageThreadRunning = true;
				for (int i = 0; i < 20; i ++) {
					fixedThreadPool.execute(new PushMessageThread(ThreadPrefix.PUSH_THREAD.toString() + i + "-" + this.getClass().getSimpleName()));
				}
				Log.info("PushMessageThreadInitTimerTask pushSet is open and pushThread is not running.not start push thread.");
				cancel();
			} else {
				Log.error("PushMessageThreadInitTimerTask push message client init failed.no push.");
			}
		} else {
			Log.info("PushMessageThreadInitTimerTask. running .not need to check.");
			cancel();
		}
		Log.info("PushMessageThreadInitTimerTask end.");
	}
	

}
