/*
 * Stages of a login, passed to StreamerCallback.onLoginResult with progress and error.
 */
package com.taltavik.rvs.streamer.constant;

public enum LoginState {
    INIT, CONNECTING, CONNECTED, DISCONNECT
}
