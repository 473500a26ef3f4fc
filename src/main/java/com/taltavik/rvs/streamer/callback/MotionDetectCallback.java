/*
 * Receives motion detection state changes from the SDK, one MotionDetectState value per call.
 */
package com.taltavik.rvs.streamer.callback;

import com.taltavik.rvs.streamer.constant.MotionDetectState;

public interface MotionDetectCallback {
    void onMotionDetectState(MotionDetectState motionDetectState);
}
