package com.taltavik.athome.avs.common;

/**
 * Build-time settings of this app.
 */
public class ConfigSetting {
	/**
	 * The Umeng channel this build is published under (sic). The online-config parameter
	 * ForbiddenRunningInBackgroundWhenNotPurchaseCloudServiceChannel names the channels ("all" or
	 * a list) whose unpaid builds must not stream from the background.
	 */
	public static String uemng_chanel = "official";
}
