/*
 * Empty final class with no fields, methods or behaviour.
 */
package org.jivesoftware.openfire.plugin.push.etapns.utils;

public final class HttpUtil {

}
