/*
 * Audio codecs that AudioProperty can name; AAC is the only one declared.
 */
package com.taltavik.rvs.streamer.codec;

public enum AudioType {
    AAC
}
