/* Stand-in for Openfire's StringUtils: the one member the plugins call. */
package org.jivesoftware.util;

import java.security.SecureRandom;

public class StringUtils {

    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A length below 1 throws or gives an empty string here, where Openfire's returns null.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
