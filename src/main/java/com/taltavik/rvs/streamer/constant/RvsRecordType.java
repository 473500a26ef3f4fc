package com.taltavik.rvs.streamer.constant;

public enum RvsRecordType {
    /** Recording by the daily time schedule (Media.setRecordDayTime). */
    TIMINGRECORD
}
