/*
 * Receives a viewer's color mode switch command with its remote CID, request id and command id.
 */
package com.taltavik.rvs.streamer.callback;

public interface SwtichColorModeCmdCallback {
    void onSwtichColorMode(long remoteCid, long requestId, int cmdId);
}
