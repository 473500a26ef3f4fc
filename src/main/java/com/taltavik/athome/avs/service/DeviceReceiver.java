/*
 * Device admin receiver that turns the system's enable and disable callbacks into one app
 * broadcast. Its boolean "ACTIVE" extra is true on enable and false on disable, so other
 * components can track the admin state by listening for a single action.
 */
package com.taltavik.athome.avs.service;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

//设备管理器
public class DeviceReceiver extends DeviceAdminReceiver {
    /**
     * Both callbacks use this action, so one intent filter catches enable and disable alike.
     */
    private String actionName = "com.taltavik.athome.avs.service.DeviceReceiver";
    @Override
    public void onEnabled(Context context, Intent intent) {

        super.onEnabled(context, intent);
        //当APP被激活了，会走这里
        Intent intent_receiver = new Intent();
        intent_receiver.setAction(actionName);
        intent_receiver.putExtra("ACTIVE",true);
        context.sendBroadcast(intent_receiver);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        //当APP被禁用，会走这里
        Intent intent_receiver = new Intent();
        intent_receiver.setAction(actionName);
        intent_receiver.putExtra("ACTIVE",false);
        context.sendBroadcast(intent_receiver);
    }
}
