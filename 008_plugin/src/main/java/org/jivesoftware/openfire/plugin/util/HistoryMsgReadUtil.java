/*
 * Declares an empty utility class with no fields or methods.
 */
package org.jivesoftware.openfire.plugin.util;

public class HistoryMsgReadUtil {

}
