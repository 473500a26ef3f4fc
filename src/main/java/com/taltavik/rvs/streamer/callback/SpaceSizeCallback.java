/*
 * Callback whose single method returns a SpaceSizeBean holding disk space figures.
 */
package com.taltavik.rvs.streamer.callback;

import com.taltavik.rvs.streamer.bean.SpaceSizeBean;

public interface SpaceSizeCallback {
    SpaceSizeBean setUsrDiskSize();
}
