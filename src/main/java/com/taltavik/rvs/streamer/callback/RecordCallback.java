/*
 * Told when a recording of a given RvsRecordType starts or stops, with the RvsRecordState it moved
 * to.
 */
package com.taltavik.rvs.streamer.callback;

import com.taltavik.rvs.streamer.constant.RvsRecordState;
import com.taltavik.rvs.streamer.constant.RvsRecordType;

public interface RecordCallback {
    void onRecordState(RvsRecordType rvsRecordType, RvsRecordState rvsRecordState);
}
