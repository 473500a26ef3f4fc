package com.taltavik.rvs.streamer.callback;

public interface AudioCallback {
    /** true while at least one viewer wants the microphone, false when the last one leaves. */
    void onAudioDataNotify(boolean need);
}
