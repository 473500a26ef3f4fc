/*
 * Reduces the platform's connection kinds to the app's three codes.
 */
package com.taltavik.athome.avs.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	public static final int TYPE_WIFI = 0;
	public static final int TYPE_MOBILE = 1;
	public static final int TYPE_NONE = -1;

	/**
	 * The kind of the active connection: 0 wifi (ethernet counts as wifi), 1 mobile, -1 none or
	 * another kind.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as none, and so does a network that
		// exists but is not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return TYPE_NONE;
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
			// Ethernet shares the wifi code, so wired devices are treated like wifi.
			case ConnectivityManager.TYPE_ETHERNET:
				return TYPE_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return TYPE_MOBILE;
			default:
				return TYPE_NONE;
		}
	}
}
