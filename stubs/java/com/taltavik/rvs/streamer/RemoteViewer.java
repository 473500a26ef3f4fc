/*
 * Stand-in for the viewer app on the other side of the maker's cloud, which can't be had here.
 * It connects to this device with its CID, user name and password, sends what a viewer sends
 * (custom JSON, custom commands, camera/torch/colour/PTZ commands, JPEG and key frame requests,
 * talk-back, motion detection on/off) and keeps what the phone sent back, for printing. Used by
 * the driver's "viewer" commands and by tests.
 */
package com.taltavik.rvs.streamer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class RemoteViewer {
    /** The command ids this viewer gives its commands, echoed in process results. */
    public static final int CMD_SWITCH_CAMERA = 1;
    public static final int CMD_SWITCH_TORCH = 2;
    public static final int CMD_SWITCH_COLOR_MODE = 3;

    private final long cid;
    private final boolean sameLocalNetwork;
    private final AtomicLong nextRequestId = new AtomicLong(1);
    private volatile long talkStream;

    private final List<String> customReplies = new ArrayList<>();
    private final List<String> processResults = new ArrayList<>();
    private int videoFrames;
    private int keyFrames;
    private long videoBytes;
    private byte[] lastVideoFrame;
    private int audioBlocks;
    private long audioBytes;
    private byte[] lastAudioBlock;
    private byte[] lastJpeg;
    private int motionAlarms;

    /** A viewer with its own CID, on the device's local network or not. */
    public RemoteViewer(long cid, boolean sameLocalNetwork) {
        this.cid = cid;
        this.sameLocalNetwork = sameLocalNetwork;
    }

    public long getCid() {
        return cid;
    }

    boolean isSameLocalNetwork() {
        return sameLocalNetwork;
    }

    /** Null when connected, otherwise why not (device offline, wrong CID or credentials...). */
    public String connect(String deviceCid, String userName, String password) {
        return Streamer.getStreamer().attach(this, deviceCid, userName, password);
    }

    public void disconnect() {
        Streamer.getStreamer().detach(this);
    }

    public boolean isConnected() {
        return Streamer.getStreamer().viewers().contains(this);
    }

    /** Custom data, UTF-8 JSON such as {"msgname":"getBatteryLevelReq","requestid":1}. */
    public void sendCustomJson(String json) {
        if (isConnected()) {
            Streamer.getStreamer().getCommand().customData(cid, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A custom command: a type number and its text (file browsing: 6 root, 4 list, 5 delete). */
    public void sendCustomCommand(int type, String text) {
        if (isConnected()) {
            Streamer.getStreamer().getCommand().customCommand(cid, type, text);
        }
    }

    /** The commands below return their request id; the answer lands in getProcessResults. */
    public long switchCamera() {
        long id = nextRequestId.getAndIncrement();
        if (isConnected()) {
            Streamer.getStreamer().getCommand().switchCamera(cid, id, CMD_SWITCH_CAMERA);
        }
        return id;
    }

    public long switchTorch() {
        long id = nextRequestId.getAndIncrement();
        if (isConnected()) {
            Streamer.getStreamer().getCommand().switchTorch(cid, id, CMD_SWITCH_TORCH);
        }
        return id;
    }

    public long switchColorMode() {
        long id = nextRequestId.getAndIncrement();
        if (isConnected()) {
            Streamer.getStreamer().getCommand().switchColorMode(cid, id, CMD_SWITCH_COLOR_MODE);
        }
        return id;
    }

    /** Pan/tilt/zoom: part 0 moves, operation's sign gives the pan direction. */
    public void ptz(int method, int part, int operation, int first, int second) {
        if (isConnected()) {
            Streamer.getStreamer().getCommand().ptz(cid, method, part, operation, first, second);
        }
    }

    public void setUserInfo(String userName, String password) {
        if (isConnected()) {
            Streamer.getStreamer().getCommand().setUserInfo(userName, password);
        }
    }

    /** A JPEG of type 0 (full), 1 (medium) or 2 (thumbnail); waits for it; null if none came. */
    public byte[] requestJpeg(int type) {
        if (!isConnected()) {
            return null;
        }
        byte[] jpeg = Streamer.getStreamer().getMedia().requestJpeg(type);
        synchronized (this) {
            lastJpeg = jpeg;
        }
        return jpeg;
    }

    public void requestKeyFrame() {
        if (isConnected()) {
            Streamer.getStreamer().getMedia().requestKeyFrame();
        }
    }

    public void setMotionDetection(boolean on) {
        if (isConnected()) {
            Streamer.getStreamer().getMedia().setMotionDetection(this, on);
        }
    }

    /** Starts talking to the phone; returns the talk-back stream id (0 if not connected). */
    public long startTalk() {
        if (!isConnected() || talkStream != 0) {
            return talkStream;
        }
        return Streamer.getStreamer().getMedia().startTalk(this);
    }

    /** Talk-back audio: G.711 mu-law bytes, 8 kHz mono. */
    public void talk(byte[] ulaw) {
        long stream = talkStream;
        if (stream != 0) {
            Streamer.getStreamer().getMedia().talk(stream, ulaw, 0, ulaw.length);
        }
    }

    public void stopTalk() {
        Streamer.getStreamer().getMedia().stopTalk(this);
    }

    /** 16-bit linear samples to G.711 mu-law, for talk. */
    public static byte[] toUlaw(short[] pcm) {
        byte[] out = new byte[pcm.length];
        for (int i = 0; i < pcm.length; i++) {
            int sample = pcm[i];
            int sign = sample < 0 ? 0x80 : 0;
            int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
            int exponent = 7;
            for (int mask = 0x4000; (magnitude & mask) == 0 && exponent > 0; mask >>= 1) {
                exponent--;
            }
            int mantissa = (magnitude >> (exponent + 3)) & 0x0f;
            out[i] = (byte) ~(sign | (exponent << 4) | mantissa);
        }
        return out;
    }

    // ---- what the phone sent ----

    public synchronized List<String> getCustomReplies() {
        return new ArrayList<>(customReplies);
    }

    /** "requestId cmdId OK|UNSUPPORT" per answered command. */
    public synchronized List<String> getProcessResults() {
        return new ArrayList<>(processResults);
    }

    public synchronized int getVideoFrameCount() {
        return videoFrames;
    }

    public synchronized int getKeyFrameCount() {
        return keyFrames;
    }

    public synchronized byte[] getLastVideoFrame() {
        return lastVideoFrame;
    }

    public synchronized int getAudioBlockCount() {
        return audioBlocks;
    }

    public synchronized long getAudioByteCount() {
        return audioBytes;
    }

    public synchronized byte[] getLastAudioBlock() {
        return lastAudioBlock;
    }

    public synchronized byte[] getLastJpeg() {
        return lastJpeg;
    }

    public synchronized int getMotionAlarmCount() {
        return motionAlarms;
    }

    @Override
    public synchronized String toString() {
        return "viewer " + cid + (isConnected() ? " connected" : " not connected")
                + ": video " + videoFrames + " frames (" + keyFrames + " key, " + videoBytes + " bytes)"
                + ", audio " + audioBlocks + " blocks (" + audioBytes + " bytes)"
                + ", motion alarms " + motionAlarms
                + ", jpeg " + (lastJpeg == null ? "none" : lastJpeg.length + " bytes")
                + ", talk " + (talkStream != 0 ? "on" : "off")
                + ", results " + processResults + ", replies " + customReplies;
    }

    // ---- the cloud side ----

    long getTalkStream() {
        return talkStream;
    }

    void setTalkStream(long stream) {
        talkStream = stream;
    }

    synchronized void receiveCustomData(String tag, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        customReplies.add(tag == null ? text : tag + ": " + text);
    }

    synchronized void receiveProcessResult(long requestId, int cmdId, Command.ResultCode result) {
        processResults.add(requestId + " " + cmdId + " " + result);
    }

    synchronized void receiveVideo(byte[] data, int offset, int length, boolean keyFrame) {
        videoFrames++;
        if (keyFrame) {
            keyFrames++;
        }
        videoBytes += length;
        lastVideoFrame = new byte[length];
        System.arraycopy(data, offset, lastVideoFrame, 0, length);
    }

    synchronized void receiveAudio(byte[] data, int offset, int length) {
        audioBlocks++;
        audioBytes += length;
        lastAudioBlock = new byte[length];
        System.arraycopy(data, offset, lastAudioBlock, 0, length);
    }

    synchronized void receiveMotionAlarm() {
        motionAlarms++;
    }

    /** The device logged out. */
    void dropped() {
        talkStream = 0;
    }
}
