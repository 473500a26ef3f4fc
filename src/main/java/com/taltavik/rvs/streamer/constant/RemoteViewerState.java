/*
 * Whether a remote viewer is online, reported by StreamerCallback.onRemoteViewerStateChange.
 */
package com.taltavik.rvs.streamer.constant;

public enum RemoteViewerState {
    ONLINE, OFFLINE
}
