/*
 * Motion detection states reported through MotionDetectCallback.onMotionDetectState, one per call.
 */
package com.taltavik.rvs.streamer.constant;

public enum MotionDetectState {
    START, STOP, MOTIONDECTED, ERROR
}
