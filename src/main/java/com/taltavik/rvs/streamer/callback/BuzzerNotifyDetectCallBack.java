/*
 * Callback that reports a buzzer notify-detect state as a pair of integers, a type and a state.
 */
package com.taltavik.rvs.streamer.callback;

public interface BuzzerNotifyDetectCallBack {
    void onBuzzerNotifyDetectState(int type, int state);
}
