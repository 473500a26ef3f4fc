/*
 * Holds the ScheduleSetting array by reference: the getter returns exactly what the setter stored,
 * null included.
 */
package com.taltavik.rvs.streamer.bean;

/** The timed-recording schedule of one camera. */
public class RvsTimeRecordInfo {
    private ScheduleSetting[] scheduleSettings;

    public ScheduleSetting[] getScheduleSettings() {
        return scheduleSettings;
    }

    public void setScheduleSettings(ScheduleSetting[] scheduleSettings) {
        this.scheduleSettings = scheduleSettings;
    }
}
