// Stand-in for the platform's locale helper; hands on to commons-lang3.
package com.ralnoro.framework.commons.util;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

public class LocaleUtil {
	public static Locale getLocaleFromString(String locale) {
		return LocaleUtils.toLocale(locale);
	}
}
