/*
 * Callback with one method that supplies battery information as a single int.
 */
package com.taltavik.rvs.streamer.callback;

public interface BatteryInfoCallBack {
    int onGetBatteryInfo();
}
