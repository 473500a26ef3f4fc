/*
 * Listener that is given string data and its length for the peer with the given id.
 */
package com.taltavik.rvs.streamer.callback;

public interface SmtHomeSendDataListenner {
    void onSmtHomeSendData(long peerId, String data, int length);
}
