/* Stand-in for Openfire's LocaleUtils: texts from the bundle <plugin>_i18n, or the key itself. */
package org.jivesoftware.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocaleUtils {

    public static String getLocalizedString(String key, String plugin) {
        try {
            return ResourceBundle.getBundle(plugin + "_i18n").getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
