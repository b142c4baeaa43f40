package com.ralnoro.taglib.flex;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gives the taglib's localized strings from the Resources bundle beside this class.
 */
public class RB {
	private static final String BUNDLE_NAME = "com.ralnoro.taglib.flex.Resources"; //$NON-NLS-1$

	/**
	 * @param prefix The key's prefix, e.g. "ApplicationTag."
	 * @param key The key after the prefix
	 * @param locale The locale to give the string in
	 * @return The localized string
	 */
	public static String getStringResource(String prefix, String key, Locale locale) {
		return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(prefix + key);
	}
}
