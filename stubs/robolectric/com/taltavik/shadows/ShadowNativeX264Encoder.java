/*
 * Stand-in for the native x264 encoder behind NativeX264Encoder, which can't be had: a Robolectric
 * shadow of its native methods. "Encoding" copies the frame as it is; a frame is a key frame when
 * one was requested and at the start of every gop.
 */
package com.taltavik.shadows;

import com.taltavik.rvs.external.NativeX264Encoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(NativeX264Encoder.class)
public class ShadowNativeX264Encoder {

    private static class Encoder {
        int gop;
        int bitrate;
        int fps;
        long frames;
        String watermarkFormat;
    }

    private static final Map<Long, Encoder> encoders = new HashMap<>();
    private static long nextHandle = 1;

    @Implementation
    protected static synchronized int init(int width, int height, int fps, int bitrate, int gop, long[] out) {
        if (width <= 0 || height <= 0 || gop <= 0) {
            return -1;
        }
        Encoder encoder = new Encoder();
        encoder.gop = gop;
        encoder.bitrate = bitrate;
        encoder.fps = fps;
        long handle = nextHandle++;
        encoders.put(handle, encoder);
        out[0] = handle;
        out[1] = handle;
        return 0;
    }

    @Implementation
    protected static synchronized int encodeFrame(long encoderHandle, boolean ireq, byte[] i420, byte[] tgt, int[] isKey) {
        Encoder encoder = encoders.get(encoderHandle);
        if (encoder == null) {
            return -1;
        }
        int size = Math.min(i420.length, tgt.length);
        System.arraycopy(i420, 0, tgt, 0, size);
        isKey[0] = ireq || encoder.frames % encoder.gop == 0 ? 1 : 0;
        encoder.frames++;
        return size;
    }

    @Implementation
    protected static synchronized int adjustStreamQuality(long encoderHandle, int bitrate, int fps) {
        Encoder encoder = encoders.get(encoderHandle);
        if (encoder == null) {
            return -1;
        }
        encoder.bitrate = bitrate;
        encoder.fps = fps;
        return 0;
    }

    @Implementation
    protected static synchronized int destroy(long encoderHandle, long wtHandle) {
        return encoders.remove(encoderHandle) == null ? -1 : 0;
    }

    @Implementation
    protected static synchronized void setWatermarkTimeInfo(long wtHandle, String format, int type) {
        Encoder encoder = encoders.get(wtHandle);
        if (encoder != null) {
            encoder.watermarkFormat = format;
        }
    }

    @Implementation
    protected static void addWatermarkOfTime(long wtHandle, byte[] yuv) {
    }
}
