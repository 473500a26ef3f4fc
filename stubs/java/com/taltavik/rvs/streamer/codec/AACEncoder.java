/*
 * Stand-in for the maker's native AAC encoder, which can't be had: PCM blocks go to the Media
 * audio channel as they are (16-bit little-endian), unencoded.
 */
package com.taltavik.rvs.streamer.codec;

import com.taltavik.rvs.streamer.Streamer;
import com.taltavik.rvs.streamer.util.LogUtil;

public class AACEncoder {

    public static void init(int bitrate, int channels, int sampleRate, int bits) {
        LogUtil.writeLog("AACEncoder init " + bitrate + "bps," + channels + "ch," + sampleRate + "Hz," + bits + "bit");
    }

    /** count 16-bit samples. */
    public static void writeAudioData(long channel, short[] pcm, int count) {
        byte[] bytes = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        Streamer.getStreamer().getMedia().writeAudioData(channel, bytes, 0, bytes.length);
    }

    /** length bytes of 16-bit little-endian PCM. */
    public static void writeAudioData2(long channel, byte[] pcm, int length) {
        Streamer.getStreamer().getMedia().writeAudioData(channel, pcm, 0, length);
    }

    public static void destroy() {
    }
}
