package org.jivesoftware.openfire.plugin.util.pinyinutil;

/**
 * Declares an empty class with no fields or methods.
 */
public class UserNameToPinYinUtil {
}
