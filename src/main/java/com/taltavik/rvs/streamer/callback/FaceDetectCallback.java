/*
 * Callback with create, destroy and per-frame face detection hooks; the process hook takes image
 * bytes, size and orientation and returns a FaceResult.
 */
package com.taltavik.rvs.streamer.callback;

import com.taltavik.rvs.streamer.bean.FaceResult;

public interface FaceDetectCallback {
    long onFaceDetectCreate();

    void onFaceDetectDestroy();

    FaceResult onFaceDetectProcess(byte[] data, int width, int height, int orientation);
}
