/*
 * Stand-in for the native audio engine behind AudioDevice (echo cancelling capture and playback),
 * which can't be had: a Robolectric shadow of AudioDevice's native methods. Its engine thread
 * works like the native one, every 20 ms: it calls recordAudio(320) and takes the 320 bytes from
 * the direct record buffer, and it puts 320 queued bytes in the direct play buffer and calls
 * playAudio(320). The echo canceller passes audio through: what is recorded comes back from
 * getAecData, and what is put for playing is played.
 */
package com.taltavik.shadows;

import com.taltavik.athome.common.audio.AudioDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@Implements(AudioDevice.class)
public class ShadowAudioDevice {
    private static final int CHUNK = 320;
    private static final int MAX_QUEUED = 64 * 1024;

    @RealObject
    private AudioDevice realDevice;

    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private final ByteArrayOutputStream toPlay = new ByteArrayOutputStream();
    private volatile boolean recording;
    private volatile boolean playing;
    private volatile Thread engine;

    @Implementation
    protected int init() {
        return 0;
    }

    @Implementation
    protected int destroy() {
        stop();
        synchronized (recorded) {
            recorded.reset();
        }
        synchronized (toPlay) {
            toPlay.reset();
        }
        return 0;
    }

    @Implementation
    protected int start(boolean useBuiltInAEC, boolean detailedLog) {
        if (engine == null) {
            engine = new Thread(this::runEngine, "audio-engine");
            engine.start();
        }
        return 0;
    }

    @Implementation
    protected int stop() {
        Thread thread = engine;
        engine = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return 0;
    }

    @Implementation
    protected int startRecord() {
        recording = true;
        return 0;
    }

    @Implementation
    protected int stopRecord() {
        recording = false;
        return 0;
    }

    @Implementation
    protected int startPlay() {
        playing = true;
        return 0;
    }

    @Implementation
    protected int stopPlay() {
        playing = false;
        synchronized (toPlay) {
            toPlay.reset();
        }
        return 0;
    }

    @Implementation
    protected int putPlayData2(short[] speakerData, int dataLength) {
        byte[] bytes = new byte[dataLength * 2];
        for (int i = 0; i < dataLength; i++) {
            bytes[2 * i] = (byte) speakerData[i];
            bytes[2 * i + 1] = (byte) (speakerData[i] >> 8);
        }
        return putPlayData(bytes, bytes.length);
    }

    @Implementation
    protected int putPlayData(byte[] speakerData, int dataLength) {
        append(toPlay, speakerData, dataLength);
        return dataLength;
    }

    @Implementation
    protected int getAecData(byte[] aecSamples, int dataLength) {
        return take(recorded, aecSamples, dataLength) ? dataLength : 0;
    }

    private void runEngine() {
        byte[] chunk = new byte[CHUNK];
        while (engine == Thread.currentThread()) {
            if (recording) {
                int ret = ReflectionHelpers.callInstanceMethod(realDevice, "recordAudio",
                        ClassParameter.from(int.class, CHUNK));
                if (ret != -1 && ret != -2) {
                    ByteBuffer buffer = ReflectionHelpers.<ByteBuffer>getField(realDevice, "_recBuffer").duplicate();
                    buffer.rewind();
                    buffer.get(chunk);
                    append(recorded, chunk, CHUNK);
                }
            }
            if (playing && take(toPlay, chunk, CHUNK)) {
                ByteBuffer buffer = ReflectionHelpers.getField(realDevice, "_playBuffer");
                buffer.rewind();
                buffer.put(chunk);
                buffer.rewind();
                ReflectionHelpers.callInstanceMethod(realDevice, "playAudio", ClassParameter.from(int.class, CHUNK));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Appends to a queue, dropping its oldest bytes past MAX_QUEUED. */
    private static void append(ByteArrayOutputStream queue, byte[] data, int length) {
        synchronized (queue) {
            queue.write(data, 0, length);
            if (queue.size() > MAX_QUEUED) {
                byte[] all = queue.toByteArray();
                queue.reset();
                queue.write(all, all.length - MAX_QUEUED, MAX_QUEUED);
            }
        }
    }

    /** Takes exactly length bytes off the front of a queue, or nothing. */
    private static boolean take(ByteArrayOutputStream queue, byte[] out, int length) {
        synchronized (queue) {
            if (queue.size() < length) {
                return false;
            }
            byte[] all = queue.toByteArray();
            System.arraycopy(all, 0, out, 0, length);
            queue.reset();
            queue.write(all, length, all.length - length);
            return true;
        }
    }
}
