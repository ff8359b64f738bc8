package com.zalmevel.util;

import java.nio.charset.Charset;

/**
 * The server's text encoding, as the clients are told it.
 */
public class EncodingUtils {

	/** Whether the server runs with GBK as its default encoding. */
	public static boolean isGBK() {
		// Compared without regard to case, so a default charset reported as "gbk" also counts.
		return "GBK".equalsIgnoreCase(Charset.defaultCharset().name());
	}
}
