/*
 * Thin static wrappers over the OnlineConfigAgent singleton: getConfigParam reads one online
 * parameter by key, and updateConfig asks the agent to fetch fresh values.
 */
package com.taltavik.athome.avs.util;

import android.content.Context;

import com.umeng.onlineconfig.OnlineConfigAgent;

public class OnlineConfigHelper {
	public static String getConfigParam(Context context, String key) {
		return OnlineConfigAgent.getInstance().getConfigParams(context, key);
	}

	public static void updateConfig(Context context) {
		OnlineConfigAgent.getInstance().updateOnlineConfig(context);
	}
}
