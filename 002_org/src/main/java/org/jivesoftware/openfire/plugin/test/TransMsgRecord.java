/*
 * Timer task that prints a running counter each time it runs, starting at 1.
 */
package org.jivesoftware.openfire.plugin.test;

import java.util.TimerTask;

public class TransMsgRecord extends TimerTask {

    private static final String GET_HISTORY = "";


    public static void main(String[] args) {

    }

    /**
     * Static, so every TransMsgRecord instance shares and advances the same counter.
     */
    private static int i = 1;

    @Override
    public void run() {
        System.out.println(" --- " + i);
        i++;
    }
}
