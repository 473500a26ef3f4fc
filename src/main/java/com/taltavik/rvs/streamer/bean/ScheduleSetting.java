package com.taltavik.rvs.streamer.bean;

/**
 * One recording slot: on or off, start and end in seconds from midnight (up to 86340), an
 * interval, and the days it applies to as a bit mask (bit 0 Sunday ... bit 6 Saturday; 127 every
 * day).
 */
public class ScheduleSetting {
    private boolean enable;
    private int startSecond;
    private int endSecond;
    private int intervalValue;
    private int weekFlag;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getStartSecond() {
        return startSecond;
    }

    public void setStartSecond(int startSecond) {
        this.startSecond = startSecond;
    }

    public int getEndSecond() {
        return endSecond;
    }

    public void setEndSecond(int endSecond) {
        this.endSecond = endSecond;
    }

    public int getIntervalValue() {
        return intervalValue;
    }

    public void setIntervalValue(int intervalValue) {
        this.intervalValue = intervalValue;
    }

    public int getWeekFlag() {
        return weekFlag;
    }

    public void setWeekFlag(int weekFlag) {
        this.weekFlag = weekFlag;
    }
}
