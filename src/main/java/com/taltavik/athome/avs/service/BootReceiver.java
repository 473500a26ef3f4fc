package com.taltavik.athome.avs.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot self-start: after the phone boots, starts the app when the user turned on the setting
 * (pref "bootcompleted", written by Working's menu).
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && context.getSharedPreferences("athome_avs", Context.MODE_PRIVATE)
                .getBoolean("bootcompleted", false)) {
            ProcessHelper.launchAvs(context);
        }
    }
}
