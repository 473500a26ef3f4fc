package com.taltavik.rvs.streamer.callback;

/**
 * Viewer commands. Those with a requestId and cmdId expect Command.submitProcessResult with the
 * same three values.
 */
public interface CommandCallback {
    void onSetStreamQuality(long remoteCid, long requestId, int cmdId, int bitType, int streamWidth,
            int streamHeight, int fps, int quality, int minInterval);

    void onSwitchFrontRearCamera(long remoteCid, long requestId, int cmdId);

    void onSwitchTorch(long remoteCid, long requestId, int cmdId);

    void onSetUserInfo(String userName, String password);

    void onPTZorMove(long remoteCid, int method, int part, int operation, int first, int second);
}
