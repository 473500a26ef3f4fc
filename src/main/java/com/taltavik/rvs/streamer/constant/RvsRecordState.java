/*
 * Start or stop of a recording, reported through RecordCallback.onRecordState per type.
 */
package com.taltavik.rvs.streamer.constant;

public enum RvsRecordState {
    START, STOP
}
