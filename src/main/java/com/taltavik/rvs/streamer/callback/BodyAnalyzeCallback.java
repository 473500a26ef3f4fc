/*
 * Callback with create, destroy and per-frame process hooks for body analysis on raw image bytes
 * of a given width and height.
 */
package com.taltavik.rvs.streamer.callback;

public interface BodyAnalyzeCallback {
    long onBodyAnalyzeCreate();

    void onBodyAnalyzeDestroy();

    boolean onBodyAnalyzeProcess(byte[] data, int width, int height);
}
