/*
 * Wraps a native H.264 encoder and a native time-watermark handle behind static native methods.
 * initEncoder must succeed before any other call, because native init fills both handles into out
 * and the Java side only then allocates its output buffers. Each encodeYuv call sends any pending
 * key-frame request once and returns the same reused X264OutFrame, so its data must be consumed
 * before the next call. freeEncoder releases both handles together.
 */
package com.taltavik.rvs.external;

public class NativeX264Encoder {

    public static final int ImageFormat_I420 = 1;
    public static final int ImageFormat_YV12 = 2;
    public static final int ImageFormat_NV12 = 3;
    public static final int ImageFormat_NV21 = 4;

    /**
     * Slot 0 holds the encoder handle and slot 1 the watermark handle, both written by native init
     * and read by every later call.
     */
    private long[] out = new long[2];
    private X264OutFrame outFrame; //输出帧
    private boolean needIframe;    //是否请求i帧
    /**
     * Single slot that native encodeFrame sets, where a value of 1 marks the output as a keyframe.
     */
    private int[] outFrameParam;   //是否是keyframe

    public boolean initEncoder(int width, int height, int fps, int bitrate, int gop) {

        int code = init(width, height, fps, bitrate, gop, out);
        // Buffers are created only when native init returns 0.
        if (code == 0) {
            outFrame = new X264OutFrame(width, height);
            outFrameParam = new int[1];
        }
        return code == 0;
    }

    //请求i帧
    public void reqIframe() {
        needIframe = true;
    }

    public X264OutFrame encodeYuv(byte[] yuv) {

        int frameSize = encodeFrame(out[0], needIframe, yuv, outFrame.frameData, outFrameParam);
        // The native return value is the count of valid bytes in frameData.
        outFrame.frameSize = frameSize;
        outFrame.isKeyframe = outFrameParam[0] == 1;
        // The request applies to one encode only.
        if (needIframe) {
            needIframe = false;
        }
        return outFrame;
    }

    public void adjustParam(int bitrate, int fps) {

        adjustStreamQuality(out[0], bitrate, fps);
    }

    public void freeEncoder() {

        destroy(out[0], out[1]);
    }

    public void setTimewatermarkFormat(String format, int type) {

        setWatermarkTimeInfo(out[1], format, type);
    }

    public void addTimewatermark(byte[] yuv) {

        addWatermarkOfTime(out[1], yuv);
    }


    private native static int init(int width, int height, int fps, int bitrate, int gop, long[] out);

    private native static int encodeFrame(long encoder, boolean ireq, byte[] i420, byte[] tgt, int[] isKey);

    private native static int adjustStreamQuality(long encoder, int bitrate, int fps);

    private native static int destroy(long encoder, long wtHandle);

    private native static void setWatermarkTimeInfo(long wtHandle, String format, int type);

    private native static void addWatermarkOfTime(long wtHandle, byte[] yuv);

    public static class X264OutFrame {

        public byte[] frameData;
        public int frameSize;
        public boolean isKeyframe;

        public X264OutFrame(int w, int h) {
            //这个长度尽可能取大一点 Frame长度按最极端情况，不会溢出的
            frameData = new byte[w * h * 3 / 2];
        }
    }
}
