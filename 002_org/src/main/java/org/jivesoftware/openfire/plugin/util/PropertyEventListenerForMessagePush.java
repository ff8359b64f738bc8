/*
 * Reacts to server property changes by starting or stopping the push worker threads, and by
 * calling the customized JPush client getter when a JPush credential changes. The running state is
 * the shared static flag on PushMessageInitUtil. Closing only clears that flag. Opening
 * initializes push, sets the flag and submits 20 PushMessageThread tasks to the fixed thread pool.
 * XML property events are ignored.
 */
package org.jivesoftware.openfire.plugin.util;

import com.zalmevel.util.ThreadPoolFactory;
import com.zalmevel.util.ThreadPrefix;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jivesoftware.openfire.plugin.push.PushMessageForIOS;
import org.jivesoftware.openfire.plugin.push.PushMessageThread;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.PropertyEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides push message thread
 */
public class PropertyEventListenerForMessagePush implements PropertyEventListener {
	private static final Logger Log =LoggerFactory.getLogger(PropertyEventListenerForMessagePush.class);
	/**
	 * This pool runs the 20 push worker tasks submitted each time push is opened.
	 */
	private ExecutorService fixedThreadPool = ThreadPoolFactory.getFixedThreadPoolImpl().getFixedThreadPool();
	@Override
	public void xmlPropertySet(String property, Map<String, Object> params) {
		
	}

	@Override
	public void xmlPropertyDeleted(String property, Map<String, Object> params) {

	}

	@Override
	public void propertySet(String property, Map<String, Object> params) {
		if("pushSet".equals(property)) {
			String value = (String) params.get("value");
			// The sense is inverted: pushSet true stops pushing and false starts it. Any other
			// value is ignored.
			if ("true".equals(value)) {
				closePushMessage();
			} else if("false".equals(value)) {
				openPushMessage();
			}
		}else if("jpushAppKey".equals(property )){
            // A change to either JPush credential calls the customized JPush client getter, and
            // its result is discarded here.
            PushMessageForIOS.getJPushClientForCustomized();
        }else if("jpushSecret".equals(property )){
			PushMessageForIOS.getJPushClientForCustomized();
		}
	}

	@Override
	public void propertyDeleted(String property, Map<String, Object> params) {
		// Deleting pushSet counts as wanting push, so the threads are started.
		if("pushSet".equals(property)) {
			openPushMessage();
		}else if("jpushAppKey".equals(property )){
            PushMessageForIOS.getJPushClientForCustomized();
        }else if("jpushSecret".equals(property )){
            PushMessageForIOS.getJPushClientForCustomized();
        }
	}

	/**
	 * off push message thread
	 */
	private void closePushMessage() {
		// Closing only clears the shared flag. No thread is interrupted or shut down here.
		if(!PushMessageInitUtil.isPushMessageThreadRunning) {
			Log.info("now pushMessageThread is closed .not need to close.");
		}else {
			PushMessageInitUtil.isPushMessageThreadRunning=false;
			Log.info("now pushMessageThread is cloesd.");
			
		}
	}

	/**
	 * open push message thread
	 */
	private void openPushMessage() {
		// The flag guards against submitting a second set of 20 workers.
		if(PushMessageInitUtil.isPushMessageThreadRunning){
			Log.info("now pushMessageThread is running .not need to open.");
		}else {
			// With signPush on, threads start whatever initPush returns. Otherwise they start only
			// if initPush returns true.
			boolean signPush = JiveGlobals.getBooleanProperty("signPush", false);
			if(signPush) {
				PushMessageInitUtil pushMessageInitUtil = PushMessageInitUtil.getInstance();
				pushMessageInitUtil.initPush();
				PushMessageInitUtil.isPushMessageThreadRunning = true;
				Log.info("pushSet is open and pushThread is not running.not start push thread.");
				// The flag is set before submission. Thread names combine the push prefix, an
				// index from 0 to 19 and this class's simple name.
				for (int i = 0; i < 20; i++) {
					fixedThreadPool.execute(new PushMessageThread(ThreadPrefix.PUSH_THREAD.toString() + i + "-" + this.getClass().getSimpleName()));
				}
			}else {
				PushMessageInitUtil pushMessageInitUtil = PushMessageInitUtil.getInstance();
				boolean pushMessageClientInitSuccess = pushMessageInitUtil.initPush();
				if(pushMessageClientInitSuccess){
					Log.info("pushSet is open and pushThread is not running.not start push thread.");
					PushMessageInitUtil.isPushMessageThreadRunning = true;
					for (int i = 0; i < 20; i++) {
						fixedThreadPool.execute(new PushMessageThread(ThreadPrefix.PUSH_THREAD.toString() + i + "-" + this.getClass().getSimpleName()));
					}
				}else{
					Log.error("push message client init failed.no push.");
				}

			}
		}
	}
}
