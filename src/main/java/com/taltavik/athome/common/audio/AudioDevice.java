/*
 * Runs two-way audio for a media session: it builds a microphone AudioRecord at the given rate and
 * an 8000 Hz mono AudioTrack, then starts a native engine with built-in echo cancellation and two
 * worker threads. The receive thread pulls G.711 mu-law bytes from Media, expands them to 16-bit
 * samples and hands them to the engine. The send thread pulls bytes from the native getAecData and
 * writes them to AACEncoder on the media's audio channel. Each thread parks on its own lock and
 * condition until startAudioRecv or startAudioSend sets its flag, and the matching stop method
 * clears it again. release tears everything down.
 */
package com.taltavik.athome.common.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.taltavik.athome.avs.AvsApplication;
import com.taltavik.rvs.streamer.Media;
import com.taltavik.rvs.streamer.codec.AACEncoder;
import com.taltavik.rvs.streamer.codec.G711;
import com.taltavik.rvs.streamer.util.LogUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioDevice {
    private static final String TAG = AudioDevice.class.getSimpleName();
    /**
     * Playback sample rate in Hz; capture uses audioRecordSampleRate instead.
     */
    private static final int AUDIOPLAYSAMPLERATE = 8000;

    private boolean _isRecording = false;
    private boolean _isPlaying = false;

    /**
     * Loop condition of both worker threads; initThread sets it and release clears it before
     * interrupting them.
     */
    private boolean isWorking = false;

    private int _bufferedRecSamples = 0;
    /**
     * Estimated samples written to audioPlay but not yet played: playAudio adds half the bytes
     * written and subtracts the head advance, and startAudioRecv zeroes it.
     */
    private int _bufferedPlaySamples = 0;
    /**
     * Last playback head position seen by playAudio, in frames.
     */
    private int _playPosition = 0;

    private int audioRecordSampleRate;
    /**
     * Direct 320-byte frame buffers; playAudio reads all 320 bytes from _playBuffer and
     * recordAudio writes all of _tempBufRec into _recBuffer, so both are rewound on every call.
     */
    private ByteBuffer _playBuffer;
    private ByteBuffer _recBuffer;

    private byte[] _tempBufPlay;
    private byte[] _tempBufRec;

    private AudioRecord audioRecord = null;
    private AudioTrack audioPlay = null;

    private Handler handler;
    private Media media;
    /**
     * Handle of the incoming audio stream; 0 means none, and the receive thread closes a non-zero
     * handle when it goes idle.
     */
    private long revAudioStream = 0;
    /**
     * Channel from Media that the send thread writes captured audio to through AACEncoder.
     */
    private long audioChannel;
    private Thread recvThread;
    private Thread sendThread;

    // 对麦克风回声消除时，唤醒audio receive线程，继续播放收到的音频
    private final Lock audioRecvdlock = new ReentrantLock();
    /**
     * Written under audioRecvdlock, but the receive thread reads it unlocked first and checks it
     * again under the lock.
     */
    private boolean needAudioRecv = false;
    private final Condition audioRecvCondt = audioRecvdlock.newCondition();

    // 对麦克风回声消除时，唤醒audio send线程，继续发送收到的音频
    private final Lock audioSendlock = new ReentrantLock();
    private boolean needAudioSend = false;
    private final Condition audioSendCondt = audioSendlock.newCondition();

    /**
     * These counters throttle logging, so a message is written about once per 30000 or 50000
     * calls. resetLoop does not reset shortReadLogCount.
     */
    private int recordLogCount = 30000;
    private int aecMissLogCount = 50000;
    private int shortReadLogCount = 50000;

    /**
     * Lets the next recordAudio call and the next short getAecData result log right away, since
     * each counter is compared against 29999 or 49999.
     */
    public void resetLoop() {
        this.recordLogCount = 30000;
        this.aecMissLogCount = 50000;
    }

    /**
     * Number of reads recordAudio has made, short ones included; it only appears in the throttled
     * log.
     */
    private int recordCount = 0;

    /**
     * Devices and volume are set up before the native engine is initialised and started, and the
     * threads start last, after media and audioChannel are set. A failed device leaves audioRecord
     * or audioPlay null without throwing.
     */
    public AudioDevice(int audioRecordSampleRate, Media media, Handler handler) {
        this.audioRecordSampleRate = audioRecordSampleRate;
        this.media = media;
        this.handler = handler;
        audioChannel = media.getAudioWriteChannel();

        _playBuffer = ByteBuffer.allocateDirect(320);
        _recBuffer = ByteBuffer.allocateDirect(320);
        _tempBufPlay = new byte[320];
        _tempBufRec = new byte[320];

        creatAudioRecord();
        createTracker();
        initAudioVolume();

        // The native init result is only logged; start runs whatever it returns.
        int cbst = this.init();
        Log.i(TAG, "init cbst:" + cbst);
        LogUtil.writeLog("init cbst:" + cbst);

        // Built-in AEC on, detailed native logging off.
        this.start(true, false);

        initThread();
    }

    /**
     * Stops and destroys the native engine first, then ends the threads: clearing isWorking ends
     * their loops, and interrupt breaks an await or sleep, which both threads leave through their
     * catch. join blocks until both loops have ended; an exception while joining is printed and
     * teardown continues.
     */
    public void release() {
        stop();
        destroy();
        isWorking = false;
        try {
            if (recvThread != null && recvThread.isAlive()) {
                recvThread.interrupt();
                recvThread.join();
                recvThread = null;
            }
            if (sendThread != null && sendThread.isAlive()) {
                sendThread.interrupt();
                sendThread.join();
                sendThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        _isRecording = false;
        _isPlaying = false;
        if (audioPlay != null) {
            audioPlay.release();
            audioPlay = null;
        }

        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * On every failure path audioRecord is left null and message 7008 goes to handler; AACEncoder
     * is initialised with the capture rate before any of this.
     */
    private void creatAudioRecord() {
        // 初始化AACEncoder
        AACEncoder.init(64000, 1, audioRecordSampleRate, 16);
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int minBufferSize = AudioRecord.getMinBufferSize(audioRecordSampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize == AudioRecord.ERROR
                || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "AudioRecord getMinBufferSize fail!");
            LogUtil.writeLog("AudioRecord getMinBufferSize fail!");
            CrashReport.postCatchedException(new Exception("AudioRecord getMinBufferSize fail!"));
            handler.sendEmptyMessage(7008);
            return;
        }

        // 设置大小为4096的倍数
        minBufferSize = minBufferSize % 4096 == 0 ? minBufferSize
                : (minBufferSize / 4096 + 1) * 4096;

        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioRecordSampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        } catch (Exception e) {
            Log.e(TAG, "init audio record fail:" + e.getMessage());
            LogUtil.writeLog("init audio record fail:" + e.getMessage());
            CrashReport.postCatchedException(e);
            handler.sendEmptyMessage(7008);
            return;
        }

        // A constructed but uninitialised recorder is released and handled like a failure.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            audioRecord = null;
            handler.sendEmptyMessage(7008);
        }
    }

    /**
     * Unlike the recorder, failures here only log: audioPlay stays null and no handler message is
     * sent.
     */
    private void createTracker() {
        int minbuffer = AudioTrack.getMinBufferSize(AUDIOPLAYSAMPLERATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minbuffer == AudioTrack.ERROR || minbuffer == AudioTrack.ERROR_BAD_VALUE) {
            Log.e(TAG, "AudioTrack getMinBufferSize fail!");
            LogUtil.writeLog("AudioTrack getMinBufferSize fail!");
            CrashReport.postCatchedException(new Exception("AudioTrack getMinBufferSize fail!"));
            return;
        }

        // Minimums under 6000 bytes are doubled: 1280 becomes 2560, while 7000 is kept.
        if (minbuffer < 6000) {
            minbuffer *= 2;
        }
        Log.i(TAG, "play buffer:" + minbuffer);
        LogUtil.writeLog("play buffer:" + minbuffer);

        try {
            audioPlay = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    AUDIOPLAYSAMPLERATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minbuffer,
                    AudioTrack.MODE_STREAM);
        } catch (Exception e) {
            Log.e(TAG, "init audio play fail:" + e.getMessage());
            LogUtil.writeLog("init audio play fail:" + e.getMessage());
            CrashReport.postCatchedException(e);
            return;
        }

        if (audioPlay.getState() != AudioTrack.STATE_INITIALIZED) {
            audioPlay.release();
            audioPlay = null;
        }
    }

    private void initAudioVolume() {
        AudioManager audioManager = (AudioManager) AvsApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Sets music volume to 80% of its maximum, truncated, so a maximum of 15 gives 12; flag 0
        // shows no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (streamMaxVolume * 0.8), 0);
    }

    /**
     * Writes one frame from _playBuffer to the track and returns -2 when not playing, -1 on a
     * short write, the backlog estimate when not recording, and 0 while recording or after an
     * exception. lengthInBytes must not exceed 320, the size of _tempBufPlay.
     */
    private int playAudio(int lengthInBytes) {
        int frames = 0;
        try {
            if (_isPlaying == false) {
                frames = -2;
            } else {
                _playBuffer.get(_tempBufPlay);
                int bytesWritten = audioPlay.write(_tempBufPlay, 0, lengthInBytes);
                _playBuffer.rewind();
                // Samples are 16-bit mono, so the sample count is the byte count shifted right by
                // one: 320 bytes add 160.
                _bufferedPlaySamples += bytesWritten >> 1;

                int frames_pos = audioPlay.getPlaybackHeadPosition();
                // A head below the last value means it has reset, so counting restarts from 0
                // instead of giving a negative advance.
                if (frames_pos < _playPosition) {
                    // pos会重置
                    _playPosition = 0;
                }
                // Example: a backlog of 400 plus 160 just added, with the head moving from 800 to
                // 880, gives 560 - 80 = 480.
                _bufferedPlaySamples -= frames_pos - _playPosition;
                _playPosition = frames_pos;

                if (!_isRecording) {
                    frames = _bufferedPlaySamples;
                }
                if (bytesWritten != lengthInBytes) {
                    return -1;
                }
                return frames;
            }
        } catch (Exception e) {
            Log.e(TAG, "playAudio err:" + e.getMessage());
            LogUtil.writeLog("playAudio err:" + e.getMessage());
        }
        return frames;
    }

    /**
     * Reads one frame from the microphone into _recBuffer; returns -2 when not recording, -1 on a
     * short read, and otherwise the playback backlog _bufferedPlaySamples, also after an
     * exception. lengthInBytes must not exceed 320.
     */
    private int recordAudio(int lengthInBytes) {
        // recordLogCount starts at 30000, so the first call logs and after that every 30000th call
        // does.
        if (recordLogCount > 29999) {
            Log.e(TAG, "recordAudio lengthInBytes:" + lengthInBytes + ",_isRecording:" + _isRecording + ",recordCount:"
                    + recordCount);
            LogUtil.writeLog("recordAudio lengthInBytes:" + lengthInBytes + ",_isRecording:" + _isRecording
                    + ",recordCount:"
                    + recordCount);
            recordLogCount = 0;
        }
        recordLogCount++;
        try {
            if (_isRecording == false) {
                return -2;
            }

            _recBuffer.rewind();

            int bytesRead = audioRecord.read(_tempBufRec, 0, lengthInBytes);

            // Copies the whole 320-byte array whatever bytesRead is; the rewind above keeps this
            // from overflowing _recBuffer.
            _recBuffer.put(_tempBufRec);
            recordCount++;

            if (bytesRead != lengthInBytes) {
                if (shortReadLogCount > 49999) {
                    Log.e(TAG, "recordAudio read ret:" + bytesRead);
                    LogUtil.writeLog("recordAudio read ret:" + bytesRead);
                    shortReadLogCount = 0;
                }
                shortReadLogCount++;
                return -1;
            }
        } catch (Exception e) {
            Log.e(TAG, "recordAudio err:" + e.getMessage());
            LogUtil.writeLog("recordAudio err:" + e.getMessage());
        }
        return _bufferedPlaySamples;
    }

    /**
     * Does nothing while receiving is already on, so a second handle is ignored until
     * stopAudioRecv. Otherwise it stores the handle and wakes the receive thread under the lock,
     * then resets the backlog and starts the track and native playback; a failure to start the
     * track is swallowed.
     */
    public void startAudioRecv(long revAudioStream) {
        Log.d(TAG, "start audio recv");
        LogUtil.writeLog("start audio recv");
        if (!needAudioRecv) {
            audioRecvdlock.lock();

            this.revAudioStream = revAudioStream;
            needAudioRecv = true;
            audioRecvCondt.signalAll();

            audioRecvdlock.unlock();

            _bufferedPlaySamples = 0;
            try {
                audioPlay.play();
            } catch (Exception e) {
            }

            _isPlaying = true;
            this.startPlay();
            Log.d(TAG, "notify audio recv thread continue working");
            LogUtil.writeLog("notify audio recv thread continue working");
        }
    }

    /**
     * A handle other than the current one is only closed through Media, and playback keeps
     * running. For the current handle the receive thread is told to idle and closes the stream
     * itself when it next waits; native playback stops before the track is flushed and stopped.
     */
    public void stopAudioRecv(long revAudioStream) {
        Log.d(TAG, "stop audio recv");
        LogUtil.writeLog("stop audio recv");
        if (this.revAudioStream != revAudioStream) {
            this.media.closeRevAudioStream(revAudioStream);
        } else {
            audioRecvdlock.lock();

            needAudioRecv = false;
            audioRecvCondt.signalAll();

            audioRecvdlock.unlock();

            this.stopPlay();
            _isPlaying = false;
            try {
                audioPlay.flush();
                audioPlay.stop();
            } catch (Exception e) {
            }
            Log.d(TAG, "wait audio recv thread stop working");
            LogUtil.writeLog("wait audio recv thread stop working");
        }
    }

    /**
     * Wakes the send thread before recording starts; it polls getAecData and sleeps 5 ms on each
     * short result until full frames arrive. Native startRecord is called even when audioRecord is
     * null or failed to start.
     */
    public void startAudioSend() {
        Log.d(TAG, "start audio send");
        LogUtil.writeLog("start audio send");
        audioSendlock.lock();

        needAudioSend = true;
        audioSendCondt.signalAll();

        audioSendlock.unlock();

        try {
            // start recording
            if (audioRecord != null) {
                audioRecord.startRecording();
                _isRecording = true;
            } else {
                Log.e(TAG, "audioRecord is null");
                LogUtil.writeLog("audioRecord is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "start record error:" + e);
            LogUtil.writeLog("start record error:" + e);
        }
        this.startRecord();
        Log.d(TAG, "notify audio send thread continue working");
        LogUtil.writeLog("notify audio send thread continue working");
    }

    /**
     * Native recording stops first; _isRecording is cleared before audioRecord.stop so recordAudio
     * returns -2 rather than reading from the stopping recorder.
     */
    public void stopAudioSend() {
        Log.d(TAG, "stop audio send");
        LogUtil.writeLog("stop audio send");
        audioSendlock.lock();

        needAudioSend = false;
        audioSendCondt.signalAll();

        audioSendlock.unlock();

        this.stopRecord();
        try {
            // Stop recording
            if (audioRecord != null) {
                _isRecording = false;
                audioRecord.stop();
            } else {
                Log.e(TAG, "audioRecord is null");
                LogUtil.writeLog("audioRecord is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "stop record error:" + e);
            LogUtil.writeLog("stop record error:" + e);
        }

        Log.d(TAG, "wait audio send thread stop working");
        LogUtil.writeLog("wait audio send thread stop working");
    }

    /**
     * Both threads follow the same pattern: an unlocked check of their flag, a locked recheck and
     * await, then polling with a 5 ms sleep whenever no data is ready.
     */
    private void initThread() {
        isWorking = true;
        recvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] recvData = new byte[2048];
                    while (isWorking) {
                        if (!needAudioRecv) {
                            audioRecvdlock.lock();

                            if (!needAudioRecv) {
                                // 加锁后再次检查，避免唤醒信号已发出后仍进入等待
                                Log.e(TAG, "audio recv thread wait");
                                LogUtil.writeLog("audio recv thread wait");
                                // The idle receive thread closes the stream and zeroes
                                // revAudioStream, so the same handle is not closed twice.
                                if (revAudioStream != 0) {
                                    media.closeRevAudioStream(revAudioStream);
                                    revAudioStream = 0;
                                }
                                audioRecvCondt.await();
                                Log.e(TAG, "audio recv thread run");
                                LogUtil.writeLog("audio recv thread run");
                            }

                            audioRecvdlock.unlock();
                        }

                        // ret is used as the number of valid bytes in recvData; each mu-law byte
                        // expands to one 16-bit sample, so 160 bytes give 160 samples.
                        int ret = media.getRevAudioData(revAudioStream, recvData);
                        if (ret > 0) {
                            short[] data = new short[ret];
                            for (int i = 0; i < ret; i++) {
                                data[i] = (short) G711.ulaw2linear(recvData[i]);
                            }
                            putPlayData2(data, data.length);
                        } else {
                            Thread.sleep(5);
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "audio recv thread error:" + e.getMessage());
                    LogUtil.writeLog("audio recv thread error:" + e.getMessage());
                }
            }
        });
        recvThread.start();

        sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a full 2048-byte result from getAecData is passed to the encoder;
                    // anything shorter is not used and counts as a miss.
                    byte[] data = new byte[2048];
                    int aecDataCount = 0;
                    int aecDataSize = 0;

                    while (isWorking) {
                        if (!needAudioSend) {
                            audioSendlock.lock();

                            if (!needAudioSend) {
                                Log.e(TAG, "audio send thread wait,stop send audio");
                                LogUtil.writeLog("audio send thread wait,stop send audio");
                                audioSendCondt.await();
                                Log.e(TAG, "audio send thread run,start send audio");
                                LogUtil.writeLog("audio send thread run,start send audio");
                            }

                            audioSendlock.unlock();
                        }
                        int aecDataLength = getAecData(data, data.length);
                        if (aecDataLength == data.length) {
                            AACEncoder.writeAudioData2(audioChannel, data, data.length);
                            aecDataCount++;
                            aecDataSize += data.length;
                        } else {
                            if (aecMissLogCount > 49999) {
                                // Logs running totals of full frames: after 3 frames aecDataSize
                                // is 3 * 2048 = 6144.
                                Log.i(TAG, "getAecData, AecDataCount: " + aecDataCount + ",AecDataSize:" + aecDataSize);
                                LogUtil.writeLog(
                                        "getAecData, AecDataCount: " + aecDataCount + ",AecDataSize:" + aecDataSize);
                                aecMissLogCount = 0;
                            }
                            aecMissLogCount++;
                            Thread.sleep(5);
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "audio send thread error:" + e.getMessage());
                    LogUtil.writeLog("audio send thread error:" + e.getMessage());
                }
            }
        });
        sendThread.start();
    }

    /**
     * Native engine lifecycle: the constructor calls init and start, and release calls stop and
     * destroy.
     */
    private native int init();

    private native int destroy();

    private native int start(boolean useBuiltInAEC, boolean detailedLog);

    private native int stop();

    /**
     * Native record and play switches, paired with the Android device calls in the start and stop
     * methods.
     */
    private native int startRecord();

    private native int stopRecord();

    private native int startPlay();

    private native int stopPlay();

    /**
     * Receives the decoded linear samples from the receive thread.
     */
    private native int putPlayData2(short[] speakerData, int dataLength);

    private native int putPlayData(byte[] speakerData, int dataLength);

    /**
     * Fills aecSamples for the send thread, which compares the return value with dataLength.
     */
    private native int getAecData(byte[] aecSamples, int dataLength);
}
