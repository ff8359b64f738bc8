/*
 * Runs both history rebuilds one after the other on the timer thread, with per-user daily
 * statistics first and per-conversation counts second.
 */
package com.zalmevel.emessage.multirouter.messagemanager;

import java.util.TimerTask;

public class SyncMsgStatisticTimerTask extends TimerTask {

    @Override
    public void run() {
        SyncDateUtil syncDateUtil = new SyncDateUtil() ;
        syncDateUtil.syncDateUtil();

        SyncDateForTargetIdUtil syncDateUtil2 = new SyncDateForTargetIdUtil() ;
        syncDateUtil2.syncDateUtil();
    }
}
