/*
 * Callback that delivers received custom binary data together with the id of the peer it came
 * from.
 */
package com.taltavik.rvs.streamer.callback;

public interface CustomBinaryDataRecvCallback {
    void onReceiveCustomBinaryData(long peerId, byte[] data);
}
