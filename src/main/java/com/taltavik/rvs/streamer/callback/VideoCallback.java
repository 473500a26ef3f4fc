package com.taltavik.rvs.streamer.callback;

public interface VideoCallback {
    /** true while at least one viewer wants encoded video (Media.writeVideoData). */
    void onVideoDataNotify(boolean need);

    /** true while raw frames are wanted for motion detection (Media.writeYUVData). */
    void onYuvDataNotify(boolean need);

    void onKeyFrameRequired();

    /**
     * A JPEG of the current frame: type 0 full quality, 1 medium, 2 thumbnail; null if none.
     * Called on a worker thread, never the camera or main thread.
     */
    byte[] onGetOneJpegFrame(int jpegType);
}
