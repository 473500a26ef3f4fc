/*
 * Callback that supplies GIF source images as bytes and writes each frame against a handle,
 * returning an int.
 */
package com.taltavik.rvs.streamer.callback;

public interface GifCallback {
    byte[] onGifGetImages();

    int onGifWriteFrame(long handle, byte[] frame, int length);
}
