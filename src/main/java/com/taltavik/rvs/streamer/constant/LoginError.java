/*
 * Login error codes, each carrying an int read with intValue; NOERR is 0.
 */
package com.taltavik.rvs.streamer.constant;

public enum LoginError {
    NOERR(0);

    private final int value;

    LoginError(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }
}
