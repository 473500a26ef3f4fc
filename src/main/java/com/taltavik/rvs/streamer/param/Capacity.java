/*
 * A mutable set of device abilities filled in by setters that store values unchecked. Fields left
 * unset stay 0, and toString is the only reader, for example
 * echoCancel=1,record=0,run=0,timeZone=0 after only setEchoCancelMode(1).
 */
package com.taltavik.rvs.streamer.param;

/** What the device can do, given to Streamer.setCapacity. */
public class Capacity {
    private int echoCancelMode;
    private int recordMode;
    private int runMode;
    private int timeZoneMode;

    /** 1: the app cancels echo itself (AEC). */
    public void setEchoCancelMode(int echoCancelMode) {
        this.echoCancelMode = echoCancelMode;
    }

    /**
     * Stored as given; no value is checked or mapped here.
     */
    public void setRecordMode(int recordMode) {
        this.recordMode = recordMode;
    }

    public void setRunMode(int runMode) {
        this.runMode = runMode;
    }

    public void setTimeZoneMode(int timeZoneMode) {
        this.timeZoneMode = timeZoneMode;
    }

    @Override
    public String toString() {
        return "echoCancel=" + echoCancelMode + ",record=" + recordMode + ",run=" + runMode
                + ",timeZone=" + timeZoneMode;
    }
}
