package com.taltavik.rvs.streamer.codec;

public enum VideoType {
    /** H.264 as NAL units with start codes. */
    H264NAL
}
