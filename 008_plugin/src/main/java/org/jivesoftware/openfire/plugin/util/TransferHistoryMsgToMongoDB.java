/*
 * An empty Thread subclass that adds no behavior of its own.
 */
package org.jivesoftware.openfire.plugin.util;

public class TransferHistoryMsgToMongoDB extends Thread{
}
