/*
 * Schedules one TransMsgRecord on a Timer to run after 1 ms, then every 5 ms.
 */
package org.jivesoftware.openfire.plugin.test;

import java.util.Timer;

public class Test {
    public static void main(String[] args) {

        TransMsgRecord t = new TransMsgRecord();
        Timer timer = new Timer();
        timer.schedule(t, 1, 5);

    }

}
