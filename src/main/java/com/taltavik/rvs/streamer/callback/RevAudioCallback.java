package com.taltavik.rvs.streamer.callback;

public interface RevAudioCallback {
    /** state 2: the viewer started talking on audioStreamId; any other state: it stopped. */
    void onRevAudioStatus(long audioStreamId, long clientCid, int state);
}
