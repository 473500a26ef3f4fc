/*
 * Audio format fixed once in the constructor and never changed; for example 8000, 1, 16, AAC
 * prints as 8000Hz,1ch,16bit,AAC.
 */
package com.taltavik.rvs.streamer.param;

import com.taltavik.rvs.streamer.codec.AudioType;

/** The microphone stream: sample rate, channels, bits per sample, codec. */
public class AudioProperty {
    private final int sampleRate;
    private final int channels;
    private final int bits;
    private final AudioType audioType;

    public AudioProperty(int sampleRate, int channels, int bits, AudioType audioType) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bits = bits;
        this.audioType = audioType;
    }

    /**
     * There are no getters, so this string is the only way the fields are read back.
     */
    @Override
    public String toString() {
        return sampleRate + "Hz," + channels + "ch," + bits + "bit," + audioType;
    }
}
