/*
 * Whether a viewer session is up, reported per remote CID by onSessionStateChange.
 */
package com.taltavik.rvs.streamer.constant;

public enum RvsSessionState {
    CONNECTED, DISCONNECTED
}
