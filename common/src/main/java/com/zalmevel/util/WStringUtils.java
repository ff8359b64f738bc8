package com.zalmevel.util;

/**
 * String checks shared by the plugins.
 */
public class WStringUtils {

	/** True for null and for the empty string. */
	public static boolean isEmpty(String value) {
		// A string of only spaces is not empty here.
		return value == null || value.isEmpty();
	}
}
