package com.taltavik.rvs.streamer.callback;

public interface MediaChannelListener {
    /** state 1: the viewer's channel opened, 0: it closed; channelCount is the count afterwards. */
    void onMediaChannelState(long remoteCid, int state, int channelCount);
}
