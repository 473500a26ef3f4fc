/*
 * Stand-in for Umeng's online configuration, which is not served: the parameters come from the
 * local preferences file "umeng_online_config" (key to value), which a run or a test can fill;
 * an unset key gives "".
 */
package com.umeng.onlineconfig;

import android.content.Context;
import android.util.Log;

public class OnlineConfigAgent {
	public static final String PREFS = "umeng_online_config";
	private static final OnlineConfigAgent instance = new OnlineConfigAgent();
	private boolean debugMode;

	public static OnlineConfigAgent getInstance() {
		return instance;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public void updateOnlineConfig(Context context) {
		if (debugMode) {
			Log.d("OnlineConfigAgent", "online config is local: nothing to update");
		}
	}

	public String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
	}
}
