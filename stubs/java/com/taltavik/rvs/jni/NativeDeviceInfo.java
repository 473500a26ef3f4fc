/*
 * Stand-in for the maker's native device-info store, which can't be had: it reads back the
 * recording schedule kept by the stand-in Media.setRecordDayTime.
 */
package com.taltavik.rvs.jni;

import com.taltavik.rvs.streamer.Streamer;
import com.taltavik.rvs.streamer.bean.RvsTimeRecordInfo;

public class NativeDeviceInfo {
    private static final NativeDeviceInfo instance = new NativeDeviceInfo();

    public static NativeDeviceInfo getInstance() {
        return instance;
    }

    public RvsTimeRecordInfo getStreamerRecordSchedule(int cameraIndex) {
        return Streamer.getStreamer().getMedia().getRecordSchedule(cameraIndex);
    }
}
