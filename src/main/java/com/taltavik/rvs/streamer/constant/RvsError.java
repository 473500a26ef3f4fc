/*
 * Error values that StreamerCallback passes with auth results and viewer state changes.
 */
package com.taltavik.rvs.streamer.constant;

public enum RvsError {
    NOERR
}
