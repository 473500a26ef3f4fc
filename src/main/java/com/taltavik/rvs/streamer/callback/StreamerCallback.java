/*
 * Streamer-wide events for the app: login progress, CID and user name updates, device name
 * changes, per-viewer session and online state keyed by remote CID, the email and push toggles,
 * and authentication results. The session, viewer and auth events use the enums of the constant
 * package, and viewer events pair a state with an RvsError.
 */
package com.taltavik.rvs.streamer.callback;

import com.taltavik.rvs.streamer.constant.AuthState;
import com.taltavik.rvs.streamer.constant.LoginError;
import com.taltavik.rvs.streamer.constant.LoginState;
import com.taltavik.rvs.streamer.constant.RemoteViewerState;
import com.taltavik.rvs.streamer.constant.RvsError;
import com.taltavik.rvs.streamer.constant.RvsSessionState;

public interface StreamerCallback {
    /** error is never null. */
    void onLoginResult(LoginState state, int progress, LoginError error);

    void onUpdateCID(long cid);

    /**
     * Carries no value itself, unlike the other updates here, which pass the new state as
     * arguments.
     */
    void onUpdateUserName();

    void onDeviceNameChange(String deviceName);

    void onSessionStateChange(long remoteCid, RvsSessionState state);

    void onEmailStateChange(boolean enable);

    void onPushStateChange(boolean enable);

    void onAuthResult(AuthState authState, RvsError rvsError);

    /**
     * remoteCid names the viewer; state and error come together in one call.
     */
    void onRemoteViewerStateChange(long remoteCid, RemoteViewerState state, RvsError error);
}
