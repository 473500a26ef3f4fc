package com.taltavik.rvs.streamer.bean;

/** The motion-alarm recording schedule of one camera. */
public class RvsAlarmRecordInfo {
    private ScheduleSetting[] scheduleSettings;

    public ScheduleSetting[] getScheduleSettings() {
        return scheduleSettings;
    }
}
