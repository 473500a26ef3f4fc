/*
 * Robolectric tests that run the audio device against a local viewer in both directions.
 * Microphone blocks from a shadowed recorder must reach the viewer whole and in order. Mu-law
 * talk-back sent by the viewer must come out of the shadowed AudioTrack as the matching 16-bit
 * PCM. Each test connects a fresh viewer through SdkSupport, builds the device on the main looper,
 * and polls with SdkSupport.await while the looper keeps running.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.taltavik.athome.common.audio.AudioDevice;
import com.taltavik.rvs.streamer.RemoteViewer;
import com.taltavik.rvs.streamer.Streamer;
import com.taltavik.rvs.streamer.codec.G711;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SdkAudioDeviceTest {
    private AudioDevice device;

    /**
     * Releases the device, then destroys the shared streamer, so the next test's connectedViewer
     * starts from a fresh SDK.
     */
    @After
    public void tearDown() {
        if (device != null) {
            device.release();
        }
        Streamer.getStreamer().destroy();
    }

    @Test
    public void microphoneBlocksReachTheViewerInOrder() throws Exception {
        // The fake recorder fills every read with a running counter taken modulo 251, so the byte
        // stream goes 0, 1, …, 250, 0, 1, …. Because next lives in the source, the sequence
        // carries on across reads and block boundaries.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int next;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) (next++ % 251);
                }
                return size;
            }
        });
        RemoteViewer viewer = SdkSupport.connectedViewer(7001);
        device = new AudioDevice(8000, Streamer.getStreamer().getMedia(), new Handler(Looper.getMainLooper()));

        device.startAudioSend();
        SdkSupport.await(() -> viewer.getAudioBlockCount() > 0);

        byte[] block = viewer.getLastAudioBlock();
        assertEquals(2048, block.length);
        // Each byte must be one more than the one before it, modulo 251; for example, 250 must be
        // followed by 0. A dropped, doubled or reordered byte anywhere inside the block breaks the
        // chain.
        for (int i = 1; i < block.length; i++) {
            assertEquals(((block[i - 1] & 0xff) + 1) % 251, block[i] & 0xff);
        }
    }

    @Test
    public void talkBackIsDecodedAndPlayed() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to the shadowed AudioTrack. The write and the size check in
        // await both lock on played, so they never touch the buffer at the same time.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, AudioFormat format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            RemoteViewer viewer = SdkSupport.connectedViewer(7002);
            device = new AudioDevice(8000, Streamer.getStreamer().getMedia(), new Handler(Looper.getMainLooper()));
            // 320 mu-law bytes holding i*7 cut to a byte, spread over the code range; for example,
            // i=40 gives 280, stored as 24.
            byte[] ulaw = new byte[320];
            for (int i = 0; i < ulaw.length; i++) {
                ulaw[i] = (byte) (i * 7);
            }

            device.startAudioRecv(viewer.startTalk());
            viewer.talk(ulaw);
            SdkSupport.await(() -> {
                synchronized (played) {
                    // Each mu-law byte decodes to one 16-bit sample, so the 320 input bytes are
                    // all played once 640 PCM bytes have arrived.
                    return played.size() >= 2 * ulaw.length;
                }
            });

            byte[] pcm = played.toByteArray();
            for (int i = 0; i < ulaw.length; i++) {
                // Samples are little-endian. The low byte is masked to 0..255 and the high byte
                // keeps its sign when shifted, so bytes 0x18, 0xFC give (short) 0xFC18 = -1000.
                assertEquals(G711.ulaw2linear(ulaw[i]), (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)));
            }
        } finally {
            // The listener is registered statically on the shadow, so it is removed even when an
            // assertion fails; otherwise it would keep collecting in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
