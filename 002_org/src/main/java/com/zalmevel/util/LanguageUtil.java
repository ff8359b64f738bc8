package com.zalmevel.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the multirouter bundle in a client's language ("zh", "en", "zh_TW" ...); an unknown
 * language gives the default texts, an unknown key the key itself.
 */
public class LanguageUtil {

	private static final LanguageUtil instance = new LanguageUtil();

	public static LanguageUtil getInstance() {
		return instance;
	}

	public String getLanguage(String language, String key) {
		// forLanguageTag needs hyphens: "zh_TW" becomes zh-TW.
		Locale locale = language == null || language.isEmpty() ? Locale.ROOT
				: Locale.forLanguageTag(language.replace('_', '-'));
		try {
			// There is no fallback to the JVM's default locale. zh-TW looks in zh-TW, then zh,
			// then the base file.
			return ResourceBundle.getBundle("multirouter_i18n", locale,
					ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
		} catch (MissingResourceException e) {
			// Also reached when the bundle has no file at all.
			return key;
		}
	}
}
