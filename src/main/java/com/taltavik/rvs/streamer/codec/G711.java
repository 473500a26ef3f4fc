package com.taltavik.rvs.streamer.codec;

/** ITU-T G.711 mu-law. */
public class G711 {
    private static final int BIAS = 0x84;

    /** One mu-law byte to a 16-bit linear sample. */
    public static int ulaw2linear(byte ulaw) {
        int u = ~ulaw & 0xff;
        int t = ((u & 0x0f) << 3) + BIAS;
        t <<= (u & 0x70) >> 4;
        return (u & 0x80) != 0 ? BIAS - t : t - BIAS;
    }
}
