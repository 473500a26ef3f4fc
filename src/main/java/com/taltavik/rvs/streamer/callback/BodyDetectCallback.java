/*
 * Callback that receives a BodyDetectState value when body detection reports one.
 */
package com.taltavik.rvs.streamer.callback;

import com.taltavik.rvs.streamer.constant.BodyDetectState;

public interface BodyDetectCallback {
    void onBodyDetectState(BodyDetectState bodyDetectState);
}
