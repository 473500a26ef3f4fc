/*
 * Static wrappers over a native echo canceller: init sets it up with frame size, sample rate and
 * an adaptive flag, echoInput feeds far-end frames, echoCancel processes near-end frames, and free
 * releases it.
 */
package com.taltavik.athome.common.audio;

public class TaltavikAEC {

    public static long init(int sampleSizeInByte, int Fs, boolean adaptive) {
        // The native side takes the adaptive flag as 1 or 0.
        int adaptiveNum = adaptive ? 1 : 0;
        return nativeInit(sampleSizeInByte, Fs, adaptiveNum);
    }

    public static int free() {
        return nativeFree();
    }

    public static int echoInput(short[] far_frame) {
        return nativeFarEnd(far_frame);
    }

    public static int echoCancel(short[] near_frame, short[] close_frame, int sampleSizeInByte, int Fs) {
        return nativeAecProcess(near_frame, close_frame, sampleSizeInByte, Fs);
    }

    public static native int calDelay(short[] far_frame);

    private static native int nativeInit(int sampleSizeInByte, int Fs, int adaptive);

    private static native int nativeFree();

    private static native int nativeFarEnd(short[] far_frame);

    private static native int nativeAecProcess(short[] near_frame, short[] close_frame, int sampleSizeInByte, int Fs);
}
