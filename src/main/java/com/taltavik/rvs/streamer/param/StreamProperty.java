/*
 * Video stream settings fixed by the constructor. Only width and height have getters; the rest are
 * read back through toString, for example 1280, 720, 2, 1000000, 25, 50, H264NAL prints
 * 1280x720,keyInterval=2,bitrate=1000000,fps=25,gop=50,H264NAL.
 */
package com.taltavik.rvs.streamer.param;

import com.taltavik.rvs.streamer.codec.VideoType;

/** The camera stream: size, key frame interval, bit rate (bit/s), frame rate, gop, codec. */
public class StreamProperty {
    private final int width;
    private final int height;
    private final int keyFrameInterval;
    private final int bitrate;
    private final int fps;
    private final int gop;
    private final VideoType videoType;

    /**
     * Every value is stored as given, with no range check and no check that gop, fps and
     * keyFrameInterval agree.
     */
    public StreamProperty(int width, int height, int keyFrameInterval, int bitrate, int fps, int gop,
            VideoType videoType) {
        this.width = width;
        this.height = height;
        this.keyFrameInterval = keyFrameInterval;
        this.bitrate = bitrate;
        this.fps = fps;
        this.gop = gop;
        this.videoType = videoType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height + ",keyInterval=" + keyFrameInterval + ",bitrate=" + bitrate
                + ",fps=" + fps + ",gop=" + gop + "," + videoType;
    }
}
