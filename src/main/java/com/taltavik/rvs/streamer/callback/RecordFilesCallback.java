package com.taltavik.rvs.streamer.callback;

public interface RecordFilesCallback {
    /** The path to record streamName into. */
    String onRecordFileOpen(String streamName);

    void onRecordFileClose(String path);
}
