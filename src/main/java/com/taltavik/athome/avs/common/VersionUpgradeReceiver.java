/*
 * A broadcast receiver that only logs each broadcast it receives and takes no other action.
 */
package com.taltavik.athome.avs.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class VersionUpgradeReceiver extends BroadcastReceiver {
	private final String tag = "VersionUpgradeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(tag, "versionUpgradeReceiver----->onReceive()");
	}

}
