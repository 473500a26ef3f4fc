/*
 * Notified with an RvsTimeRecordInfo whenever the timed recording settings are updated.
 */
package com.taltavik.rvs.streamer.callback;

import com.taltavik.rvs.streamer.bean.RvsTimeRecordInfo;

public interface TimeRecordSettingsCallback {
    void onTimeRecordSettingUpdate(RvsTimeRecordInfo info);
}
