package com.taltavik.rvs.streamer.util;

import java.util.Locale;

public class AppUtil {

	/** The language of the default locale as the SDK's servers name it, such as "zh" or "en". */
	public static String getDefaultRvsLanguage() {
		String language = Locale.getDefault().getLanguage();
		return language == null || language.length() == 0 ? "en" : language;
	}
}
