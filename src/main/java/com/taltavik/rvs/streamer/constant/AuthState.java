/*
 * Authentication state type that StreamerCallback.onAuthResult reports alongside an RvsError.
 */
package com.taltavik.rvs.streamer.constant;

public enum AuthState {
}
