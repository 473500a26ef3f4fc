/*
 * Stand-in for the media part of the maker's streaming SDK (native), which can't be had. Encoded
 * video and audio written here go to every connected RemoteViewer; raw frames feed a plain
 * frame-difference motion detector while a viewer has it on; talk-back audio from a viewer waits
 * here for getRevAudioData; the recording schedule is kept with the Streamer's settings and, while
 * logged in, checked every 30 s to report timed recording starting and stopping. While timed
 * recording runs, the app is asked for video as for a viewer and every encoded frame is appended
 * to <storage>/timing/<yyyyMMdd>/<HHmmss>.mp4 as the encoder hands it: this stand-in has no muxer,
 * so the file holds the raw H.264 stream, with no MP4 container.
 */
package com.taltavik.rvs.streamer;

import com.taltavik.rvs.streamer.bean.RvsTimeRecordInfo;
import com.taltavik.rvs.streamer.bean.ScheduleSetting;
import com.taltavik.rvs.streamer.callback.AudioCallback;
import com.taltavik.rvs.streamer.callback.MediaChannelListener;
import com.taltavik.rvs.streamer.callback.MotionDetectCallback;
import com.taltavik.rvs.streamer.callback.MotionDetectSettingsCallback;
import com.taltavik.rvs.streamer.callback.RecordCallback;
import com.taltavik.rvs.streamer.callback.RevAudioCallback;
import com.taltavik.rvs.streamer.callback.TimeRecordSettingsCallback;
import com.taltavik.rvs.streamer.callback.VideoCallback;
import com.taltavik.rvs.streamer.constant.MotionDetectState;
import com.taltavik.rvs.streamer.constant.RvsRecordState;
import com.taltavik.rvs.streamer.constant.RvsRecordType;
import com.taltavik.rvs.streamer.param.AudioProperty;
import com.taltavik.rvs.streamer.param.CameraCapacity;
import com.taltavik.rvs.streamer.param.StreamProperty;
import com.taltavik.rvs.streamer.util.LogUtil;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class Media {
    private static final long VIDEO_CHANNEL = 1;
    private static final long AUDIO_CHANNEL = 2;
    /** A sampled luma value that moves by more than this counts as changed. */
    private static final int PIXEL_THRESHOLD = 25;
    /** Motion: at least this share (per mille) of the sampled pixels changed. */
    private static final int CHANGED_PER_MILLE = 20;
    private static final long MOTION_REPORT_INTERVAL_MS = 3000;
    private static final long SCHEDULE_CHECK_INTERVAL_MS = 30000;

    private final Streamer streamer;
    private VideoCallback videoCallback;
    private AudioCallback audioCallback;
    private MediaChannelListener channelListener;
    private RecordCallback recordCallback;
    private MotionDetectCallback motionDetectCallback;
    private RevAudioCallback revAudioCallback;
    private TimeRecordSettingsCallback recordSettingsCallback;
    private MotionDetectSettingsCallback motionDetectSettingsCallback;

    private final Set<RemoteViewer> motionViewers = new CopyOnWriteArraySet<>();
    private byte[] lastLuma;
    private long lastMotionReport;
    private final Map<Long, ByteArrayOutputStream> revAudioStreams = new HashMap<>();
    private long nextRevAudioStream = 1;
    private Handler scheduleHandler;
    private boolean timingRecording;
    private FileOutputStream recording;
    private final Runnable scheduleCheck = new Runnable() {
        public void run() {
            checkRecordSchedule();
            scheduleHandler.postDelayed(this, SCHEDULE_CHECK_INTERVAL_MS);
        }
    };

    Media(Streamer streamer) {
        this.streamer = streamer;
    }

    public void setCameraStreamProperty(StreamProperty property) {
        LogUtil.writeLog("Media camera stream " + property);
    }

    public void setMicProperty(AudioProperty property) {
        LogUtil.writeLog("Media mic " + property);
    }

    public void setCameraCapacity(CameraCapacity capacity) {
        LogUtil.writeLog("Media camera capacity " + capacity);
    }

    public void setVideoCallback(VideoCallback callback) {
        videoCallback = callback;
    }

    public void setAudioCallback(AudioCallback callback) {
        audioCallback = callback;
    }

    public void setChannelLister(MediaChannelListener listener) {
        channelListener = listener;
    }

    public void setRecordCallback(RecordCallback callback) {
        recordCallback = callback;
    }

    public void setMotionDetectCallback(MotionDetectCallback callback) {
        motionDetectCallback = callback;
    }

    public void setRevAudioCallback(RevAudioCallback callback) {
        revAudioCallback = callback;
    }

    public void setRecordSettingsCallback(TimeRecordSettingsCallback callback) {
        recordSettingsCallback = callback;
    }

    public void setMotionDetectSettingsCallback(MotionDetectSettingsCallback callback) {
        motionDetectSettingsCallback = callback;
    }

    public long getVideoWriteChannel() {
        return VIDEO_CHANNEL;
    }

    public long getAudioWriteChannel() {
        return AUDIO_CHANNEL;
    }

    /** One encoded frame (H.264 NAL units) for every connected viewer. */
    public void writeVideoData(long channel, byte[] data, int offset, int length, boolean keyFrame) {
        if (channel != VIDEO_CHANNEL) {
            return;
        }
        for (RemoteViewer viewer : streamer.viewers()) {
            viewer.receiveVideo(data, offset, length, keyFrame);
        }
        synchronized (this) {
            if (recording != null) {
                try {
                    recording.write(data, offset, length);
                } catch (IOException e) {
                    LogUtil.writeLog("Media recording write failed: " + e);
                }
            }
        }
    }

    /** One encoded audio block for every connected viewer (AACEncoder writes here). */
    public void writeAudioData(long channel, byte[] data, int offset, int length) {
        if (channel != AUDIO_CHANNEL) {
            return;
        }
        for (RemoteViewer viewer : streamer.viewers()) {
            viewer.receiveAudio(data, offset, length);
        }
    }

    /**
     * One raw 4:2:0 frame for motion detection: the luma plane is sampled and compared with the
     * previous frame's; enough changed samples report MOTIONDECTED, at most every 3 s.
     */
    public void writeYUVData(byte[] yuv, int offset, int length) {
        if (motionViewers.isEmpty()) {
            return;
        }
        int lumaLength = length * 2 / 3;
        byte[] luma = new byte[lumaLength / 8];
        for (int i = 0; i < luma.length; i++) {
            luma[i] = yuv[offset + i * 8];
        }
        boolean motion = false;
        synchronized (this) {
            if (lastLuma != null && lastLuma.length == luma.length && luma.length > 0) {
                int changed = 0;
                for (int i = 0; i < luma.length; i++) {
                    if (Math.abs((luma[i] & 0xff) - (lastLuma[i] & 0xff)) > PIXEL_THRESHOLD) {
                        changed++;
                    }
                }
                long now = System.currentTimeMillis();
                if (changed * 1000L >= CHANGED_PER_MILLE * (long) luma.length
                        && now - lastMotionReport >= MOTION_REPORT_INTERVAL_MS) {
                    lastMotionReport = now;
                    motion = true;
                }
            }
            lastLuma = luma;
        }
        if (motion) {
            LogUtil.writeLog("Media motion detected");
            for (RemoteViewer viewer : motionViewers) {
                viewer.receiveMotionAlarm();
            }
            reportMotionState(MotionDetectState.MOTIONDECTED);
        }
    }

    /** Brightens an NV21/YV12 frame in place for night vision: the luma goes through a gamma 0.5 curve. */
    public void getNightVisionData(byte[] frame) {
        int lumaLength = frame.length * 2 / 3;
        for (int i = 0; i < lumaLength; i++) {
            frame[i] = NIGHT_CURVE[frame[i] & 0xff];
        }
    }

    private static final byte[] NIGHT_CURVE = new byte[256];

    static {
        for (int i = 0; i < 256; i++) {
            NIGHT_CURVE[i] = (byte) Math.round(255 * Math.sqrt(i / 255.0));
        }
    }

    /** Talk-back: copies up to buf.length mu-law bytes of the stream; 0 when none are waiting. */
    public synchronized int getRevAudioData(long streamId, byte[] buf) {
        ByteArrayOutputStream stream = revAudioStreams.get(streamId);
        if (stream == null || stream.size() == 0) {
            return 0;
        }
        byte[] waiting = stream.toByteArray();
        int n = Math.min(buf.length, waiting.length);
        System.arraycopy(waiting, 0, buf, 0, n);
        stream.reset();
        stream.write(waiting, n, waiting.length - n);
        return n;
    }

    public synchronized void closeRevAudioStream(long streamId) {
        revAudioStreams.remove(streamId);
    }

    /**
     * Sets the timed-recording schedule of a camera: count slots, each with its day mask, on/off,
     * start and end second and interval. The schedule is kept and announced.
     */
    public void setRecordDayTime(int recordType, int cameraIndex, int count, int[] weekFlags, boolean[] enables,
            int[] startSeconds, int[] endSeconds, int[] intervals) {
        String key = "record." + cameraIndex + ".";
        StringBuilder slots = new StringBuilder();
        for (int i = 0; i < count; i++) {
            slots.append(i == 0 ? "" : ";").append(weekFlags[i]).append(',').append(enables[i]).append(',')
                    .append(startSeconds[i]).append(',').append(endSeconds[i]).append(',').append(intervals[i]);
        }
        streamer.putSetting(key + "type", String.valueOf(recordType));
        streamer.putSetting(key + "slots", slots.toString());
        final RvsTimeRecordInfo info = getRecordSchedule(cameraIndex);
        Streamer.post(new Runnable() {
            public void run() {
                if (recordSettingsCallback != null) {
                    recordSettingsCallback.onTimeRecordSettingUpdate(info);
                }
                if (scheduleHandler != null) {
                    checkRecordSchedule();
                }
            }
        });
    }

    /**
     * The kept schedule of a camera (read by NativeDeviceInfo); two slots that are off, every
     * day, all day, when none was set.
     */
    public RvsTimeRecordInfo getRecordSchedule(int cameraIndex) {
        String slots = streamer.setting("record." + cameraIndex + ".slots");
        if (slots == null) {
            slots = "127,false,0,86340,0;127,false,0,86340,0";
        }
        String[] parts = slots.split(";");
        ScheduleSetting[] settings = new ScheduleSetting[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String[] v = parts[i].split(",");
            settings[i] = new ScheduleSetting();
            settings[i].setWeekFlag(Integer.parseInt(v[0]));
            settings[i].setEnable(Boolean.parseBoolean(v[1]));
            settings[i].setStartSecond(Integer.parseInt(v[2]));
            settings[i].setEndSecond(Integer.parseInt(v[3]));
            settings[i].setIntervalValue(Integer.parseInt(v[4]));
        }
        RvsTimeRecordInfo info = new RvsTimeRecordInfo();
        info.setScheduleSettings(settings);
        return info;
    }

    // ---- the cloud side, used by Streamer and RemoteViewer ----

    /** On the main thread, at login. */
    void startRecordSchedule() {
        stopRecordSchedule();
        scheduleHandler = new Handler(Looper.getMainLooper());
        scheduleHandler.post(scheduleCheck);
    }

    void stopRecordSchedule() {
        if (scheduleHandler != null) {
            scheduleHandler.removeCallbacks(scheduleCheck);
            scheduleHandler = null;
        }
        timingRecording = false;
        closeRecording();
    }

    /** Reports START when camera 0 enters an enabled slot of its schedule, STOP when it leaves. */
    private void checkRecordSchedule() {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK) - 1;
        int second = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        boolean inSlot = false;
        for (ScheduleSetting slot : getRecordSchedule(0).getScheduleSettings()) {
            int start = slot.getStartSecond();
            int end = slot.getEndSecond() + 59;
            boolean inTime = start <= end ? second >= start && second <= end : second >= start || second <= end;
            inSlot |= slot.isEnable() && (slot.getWeekFlag() & (1 << day)) != 0 && inTime;
        }
        if (inSlot != timingRecording) {
            timingRecording = inSlot;
            LogUtil.writeLog("Media timed recording " + (inSlot ? "starts" : "stops"));
            if (inSlot) {
                openRecording();
            } else {
                closeRecording();
            }
            if (streamer.viewers().isEmpty() && videoCallback != null) {
                videoCallback.onVideoDataNotify(inSlot);
            }
            if (inSlot && videoCallback != null) {
                videoCallback.onKeyFrameRequired();
            }
            if (recordCallback != null) {
                recordCallback.onRecordState(RvsRecordType.TIMINGRECORD, inSlot ? RvsRecordState.START : RvsRecordState.STOP);
            }
        }
    }

    private synchronized void openRecording() {
        Date now = new Date();
        File dir = new File(streamer.getCachePath(), "timing/" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now));
        File file = new File(dir, new SimpleDateFormat("HHmmss", Locale.US).format(now) + ".mp4");
        dir.mkdirs();
        try {
            recording = new FileOutputStream(file);
            LogUtil.writeLog("Media recording to " + file);
        } catch (IOException e) {
            LogUtil.writeLog("Media recording not opened: " + e);
        }
    }

    private synchronized void closeRecording() {
        if (recording != null) {
            try {
                recording.close();
            } catch (IOException e) {
                LogUtil.writeLog("Media recording close failed: " + e);
            }
            recording = null;
        }
    }

    void channelOpened(final RemoteViewer viewer, final int count) {
        Streamer.post(new Runnable() {
            public void run() {
                if (channelListener != null) {
                    channelListener.onMediaChannelState(viewer.getCid(), 1, count);
                }
                if (count == 1) {
                    if (videoCallback != null) {
                        videoCallback.onVideoDataNotify(true);
                    }
                    if (audioCallback != null) {
                        audioCallback.onAudioDataNotify(true);
                    }
                }
                if (videoCallback != null) {
                    videoCallback.onKeyFrameRequired();
                }
            }
        });
    }

    void channelClosed(final RemoteViewer viewer, final int count) {
        setMotionDetection(viewer, false);
        stopTalk(viewer);
        Streamer.post(new Runnable() {
            public void run() {
                if (channelListener != null) {
                    channelListener.onMediaChannelState(viewer.getCid(), 0, count);
                }
                if (count == 0) {
                    if (videoCallback != null && !timingRecording) {
                        videoCallback.onVideoDataNotify(false);
                    }
                    if (audioCallback != null) {
                        audioCallback.onAudioDataNotify(false);
                    }
                }
            }
        });
    }

    /** Drops every viewer's state at logout. */
    synchronized void reset() {
        motionViewers.clear();
        revAudioStreams.clear();
        lastLuma = null;
    }

    void requestKeyFrame() {
        Streamer.post(new Runnable() {
            public void run() {
                if (videoCallback != null) {
                    videoCallback.onKeyFrameRequired();
                }
            }
        });
    }

    /** Asks the app for a JPEG on a worker thread and waits up to 3 s for it. */
    byte[] requestJpeg(final int type) {
        final VideoCallback callback = videoCallback;
        if (callback == null) {
            return null;
        }
        FutureTask<byte[]> task = new FutureTask<>(() -> callback.onGetOneJpegFrame(type));
        new Thread(task, "rvs-jpeg").start();
        try {
            return task.get(3, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | java.util.concurrent.TimeoutException e) {
            LogUtil.writeLog("Media jpeg request failed: " + e);
            return null;
        }
    }

    void setMotionDetection(RemoteViewer viewer, boolean on) {
        boolean wasOn = !motionViewers.isEmpty();
        if (on) {
            motionViewers.add(viewer);
        } else {
            motionViewers.remove(viewer);
        }
        final boolean isOn = !motionViewers.isEmpty();
        if (wasOn == isOn) {
            return;
        }
        synchronized (this) {
            lastLuma = null;
        }
        Streamer.post(new Runnable() {
            public void run() {
                if (videoCallback != null) {
                    videoCallback.onYuvDataNotify(isOn);
                }
            }
        });
        reportMotionState(isOn ? MotionDetectState.START : MotionDetectState.STOP);
    }

    private void reportMotionState(final MotionDetectState state) {
        Streamer.post(new Runnable() {
            public void run() {
                if (motionDetectCallback != null) {
                    motionDetectCallback.onMotionDetectState(state);
                }
            }
        });
    }

    /** Opens a talk-back stream for the viewer and tells the app (state 2). */
    synchronized long startTalk(final RemoteViewer viewer) {
        final long id = nextRevAudioStream++;
        revAudioStreams.put(id, new ByteArrayOutputStream());
        viewer.setTalkStream(id);
        postRevAudioStatus(id, viewer.getCid(), 2);
        return id;
    }

    synchronized void talk(long streamId, byte[] ulaw, int offset, int length) {
        ByteArrayOutputStream stream = revAudioStreams.get(streamId);
        if (stream != null) {
            stream.write(ulaw, offset, length);
        }
    }

    /** Ends the viewer's talk-back (state 0); the app closes the stream. */
    synchronized void stopTalk(RemoteViewer viewer) {
        long id = viewer.getTalkStream();
        if (id != 0) {
            viewer.setTalkStream(0);
            postRevAudioStatus(id, viewer.getCid(), 0);
        }
    }

    private void postRevAudioStatus(final long streamId, final long cid, final int state) {
        Streamer.post(new Runnable() {
            public void run() {
                if (revAudioCallback != null) {
                    revAudioCallback.onRevAudioStatus(streamId, cid, state);
                }
            }
        });
    }
}
