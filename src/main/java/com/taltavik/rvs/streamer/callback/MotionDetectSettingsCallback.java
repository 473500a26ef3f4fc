/*
 * Notified with an RvsAlarmRecordInfo whenever the motion detection settings are updated.
 */
package com.taltavik.rvs.streamer.callback;

import com.taltavik.rvs.streamer.bean.RvsAlarmRecordInfo;

public interface MotionDetectSettingsCallback {
    void onMotionDetectSettingUpdate(RvsAlarmRecordInfo info);
}
