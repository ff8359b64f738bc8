/* Stand-in for Openfire's XMPPDateTimeFormat (XEP-0082 date-times, UTC). */
package org.jivesoftware.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class XMPPDateTimeFormat {

    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
