/*
 * Turns the device into a streaming camera: it loads the native libraries, initializes the
 * streamer SDK and logs in, picks the video size and microphone rate, opens the camera and holds
 * wake and Wi-Fi locks for as long as the activity lives. Camera frames reach previewCallback,
 * which throttles them, may rotate them, passes them to the VideoHandler and, when asked, copies
 * one under frameLock for onGetOneJpegFrame on the SDK's thread. SDK callbacks and remote requests
 * routed to commandHandler switch cameras, sizes, bitrates and settings, and persist the choices
 * in the "athome_avs" SharedPreferences. View changes are funnelled through uiHandler on the main
 * thread, and exitApp tears everything down in a fixed order and may kill the process.
 */
package com.taltavik.athome.avs.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.taltavik.athome.avs.AvsApplication;
import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.common.ConfigSetting;
import com.taltavik.athome.avs.service.HeartbeatMonitor;
import com.taltavik.athome.avs.ui.media.AudioChannel;
import com.taltavik.athome.avs.ui.bluetooth.BluetoothLeManager;
import com.taltavik.athome.avs.ui.camera.AppCamera;
import com.taltavik.athome.avs.ui.camera.CameraFocusHelper;
import com.taltavik.athome.avs.ui.camera.VideoHandler;
import com.taltavik.athome.avs.ui.command.CustomCommandHandler;
import com.taltavik.athome.avs.util.BrightnessHelper;
import com.taltavik.athome.avs.util.CommonUtil;
import com.taltavik.athome.avs.util.DeviceUtil;
import com.taltavik.athome.avs.util.NetworkUtil;
import com.taltavik.athome.avs.util.OnlineConfigHelper;
import com.taltavik.athome.common.audio.AudioDevice;
import com.taltavik.rvs.internal.ChargeInfo;
import com.taltavik.rvs.internal.RvsInternal;
import com.taltavik.rvs.streamer.Command;
import com.taltavik.rvs.streamer.Media;
import com.taltavik.rvs.streamer.Streamer;
import com.taltavik.rvs.streamer.bean.RvsAlarmRecordInfo;
import com.taltavik.rvs.streamer.bean.RvsTimeRecordInfo;
import com.taltavik.rvs.streamer.bean.ScheduleSetting;
import com.taltavik.rvs.streamer.callback.AudioCallback;
import com.taltavik.rvs.streamer.callback.CommandCallback;
import com.taltavik.rvs.streamer.callback.MediaChannelListener;
import com.taltavik.rvs.streamer.callback.MotionDetectCallback;
import com.taltavik.rvs.streamer.callback.MotionDetectSettingsCallback;
import com.taltavik.rvs.streamer.callback.PayStatusCallback;
import com.taltavik.rvs.streamer.callback.RecordCallback;
import com.taltavik.rvs.streamer.callback.RevAudioCallback;
import com.taltavik.rvs.streamer.callback.StreamerCallback;
import com.taltavik.rvs.streamer.callback.SwtichColorModeCmdCallback;
import com.taltavik.rvs.streamer.callback.TimeRecordSettingsCallback;
import com.taltavik.rvs.streamer.callback.VideoCallback;
import com.taltavik.rvs.streamer.codec.AudioType;
import com.taltavik.rvs.streamer.codec.VideoType;
import com.taltavik.rvs.streamer.constant.AuthState;
import com.taltavik.rvs.streamer.constant.LoginError;
import com.taltavik.rvs.streamer.constant.LoginState;
import com.taltavik.rvs.streamer.constant.MotionDetectState;
import com.taltavik.rvs.streamer.constant.RemoteViewerState;
import com.taltavik.rvs.streamer.constant.RvsError;
import com.taltavik.rvs.streamer.constant.RvsRecordState;
import com.taltavik.rvs.streamer.constant.RvsRecordType;
import com.taltavik.rvs.streamer.constant.RvsSessionState;
import com.taltavik.rvs.streamer.param.AudioProperty;
import com.taltavik.rvs.streamer.param.CameraCapacity;
import com.taltavik.rvs.streamer.param.Capacity;
import com.taltavik.rvs.streamer.param.StreamProperty;
import com.taltavik.rvs.streamer.util.LogUtil;
import com.taltavik.rvs.streamer.util.NetUtil;
import com.taltavik.rvs.streamer.util.RotateUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class Working extends BaseActivity implements View.OnClickListener,
        VideoCallback, AudioCallback, RevAudioCallback, StreamerCallback,
        CommandCallback, MediaChannelListener, MotionDetectCallback,
        RecordCallback, MotionDetectSettingsCallback,
        TimeRecordSettingsCallback, SensorEventListener, SurfaceHolder.Callback, SwtichColorModeCmdCallback, PayStatusCallback {

    private static final String logTag = Working.class.getSimpleName();

    private SharedPreferences prefs;
    /**
     * Shared by every instance in the process; pickAudioSampleRate sets it from the candidate
     * list, then onCreate forces it to 8000 whenever useAudioDevice is set, and both setupStreamer
     * and the audio objects read the final value.
     */
    private static int audioSampleRate = 44100;
    /**
     * Tried in this order, highest first, so the first rate whose minimum record buffer is valid
     * wins; if 44100 yields ERROR_BAD_VALUE, 32000 is tried next, and so on down to 8000.
     */
    private static final int[] sampleRateCandidates = {44100, 32000, 22050, 11025, 8000};

    private Resources resources;
    private Streamer streamer;

    private Media media;
    private Command command;
    private Button alarmToggleButton;
    private Button recordToggleButton;
    private ImageView qrCodeImage;
    private ImageView closeAdImage;
    private Button createQrButton;
    private RelativeLayout parentBgLayout;
    private PowerManager.WakeLock wakeLock;
    private LinearLayout menuLayout;
    private WifiManager.WifiLock wifiLock;
    private RelativeLayout screenOffLayout;
    private RelativeLayout exitLayout;
    private LinearLayout helpLayout;
    private LinearLayout optLayout;
    private LinearLayout backLayout;
    private RelativeLayout screenOffViewLayout;
    /**
     * Chooses between the AudioDevice path and the AudioChannel path in every audio method, and in
     * setupStreamer it also selects echo cancel mode 1 instead of 0.
     */
    private boolean useAudioDevice = true;
    private AudioDevice audioDevice;
    private AudioChannel legacyAudio;
    private HeartbeatMonitor heartbeatMonitor;
    private BluetoothLeManager bleHelper;
    /**
     * NV21 uses 12 bits per pixel, so a w×h preview frame holds w*h*3/2 bytes; startPreview sizes
     * the callback buffer with this and onGetOneJpegFrame infers the frame size from that length.
     */
    private static int previewFormat = ImageFormat.NV21;
    private AppCamera cameraHelper;
    private VideoHandler frameProcessor;
    private TextView cidView;
    private TextView connectStatusView;
    private TextView userNameView;
    private TextView userPassView;
    private TextView deviceNameView;
    private TextView codecView;
    private SurfaceView cameraSurfaceView;
    private RelativeLayout surfaceCameraLayout;
    /**
     * True until the first surfaceCreated starts the preview; later surface creations stop and
     * restart the preview instead, and onStop clears it when the surface was never created.
     */
    private boolean needsPreviewStart = true;
    /**
     * Set on every user exit path so surfaceDestroyed does not restart the preview while the app
     * is shutting down; onResume clears it again.
     */
    private boolean userQuitting = false;
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;
    private Camera.Parameters cameraParams;
    private LayoutInflater inflater;
    private View bootDialogView;
    private String bootButtonText;
    private RelativeLayout bootSelfLayout;
    private TextView bootTextView;
    /**
     * Snapshot of the "bootcompleted" preference, taken when the options menu opens, which decides
     * both the layout and what each button of showBootDialog writes.
     */
    private boolean bootFlag;
    private boolean sensorInitialized = false;
    private SensorManager sensorManager;
    /**
     * Read at the end of exitApp: true kills the process after teardown; onDestroy sets it false
     * so a destroy started by the system only releases resources.
     */
    private boolean killProcessOnExit = true;
    /**
     * exitApp clears this before calling finish(), so the onDestroy that follows does not run
     * exitApp a second time.
     */
    private boolean finishOnDestroy = true;
    private boolean running = true;
    private float lastSensorX = 0;
    private float lastSensorY = 0;
    private float lastSensorZ = 0;
    /**
     * Time of the last accepted shake; together with SENSOR_SHAKE_INTERVAL it allows at most one
     * autofocus per 5000 ms.
     */
    private long lastShakeTime;
    /**
     * Change in linear acceleration, in m/s², along X or Z between two sensor events that counts
     * as a shake.
     */
    private static final float SENSOR_SHAKE_THRESHOLD = 2.0f;
    private static final int SENSOR_SHAKE_INTERVAL = 5000;
    /**
     * Latest frame copied for JPEG encoding; written by previewCallback and read by
     * onGetOneJpegFrame, both only while holding frameLock.
     */
    private byte[] yuvData;
    /**
     * When true the camera previews at 640x480 although the stream is 1280x720, and the
     * VideoHandler is told to scale up; see updateFixedPreviewFlag.
     */
    private boolean useFixedPreview;
    static boolean torchOn = false;
    private String frontSupportHd;
    private String backSupportHd;
    /**
     * Pending camera restart posted by scheduleCameraRestart; the next preview frame removes it,
     * so the restart runs only when no frame arrives within 2 s.
     */
    private Runnable rebootCamTask;
    private boolean screenOffFlag;
    private int measuredHeight;
    /**
     * lanFlag is 1 when the viewer is on the same local network and 2 otherwise; connectionType is
     * 1 for Wi-Fi, 2 for mobile, and keeps its previous value for any other network type.
     */
    private int lanFlag, connectionType;
    private long availMemory;

    /**
     * Latest viewer channel count from onMediaChannelState; the traffic task samples byte counters
     * only while it is above zero.
     */
    private int channelCount;
    /**
     * SDK demand flags for encoded video and raw YUV; both are passed to feedFrame and either one
     * makes previewCallback rotate frames in ROTATION_270.
     */
    private boolean videoNeedsWrite;
    private boolean yuvNeedsWrite;
    private boolean userPassChanged;
    private static final int MSG_BLUETOOTH_DISCONNECTED = 1001;
    private static final int MSG_SET_FOCUS = 1001;
    private static final int MSG_GET_BATTERY_LEVEL = 1002;
    private static final int MSG_GET_CURRENT_RESOLUTION = 1003;
    private static final int MSG_SET_CURRENT_RESOLUTION = 1004;
    private static final int MSG_GET_VIDEOQUALITY_LEVEL = 1005;
    private static final int MSG_SET_VIDEOQUALITY_LEVEL = 1006;
    private static final int MSG_GET_NIGHT_VISION_CONFIG = 1007;
    private static final int MSG_SET_NIGHT_VISION_CONFIG = 1008;
    private static final int MSG_GET_POWER_SAVE_MODE = 1009;
    private static final int MSG_SET_POWER_SAVE_MODE = 1010;
    private static final int MSG_GET_AVS_CONNECTION_STATE = 1011;
    private static final int MSG_GET_AVS_ENTER_BACKGROUND = 1012;
    /**
     * Handles remote query and set requests; most cases take remoteCID and requestid from the
     * message bundle and answer through commandSender, and setters persist their value with
     * commit(), which writes synchronously, before replying.
     */
    Handler commandHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_FOCUS:
                    // The focus point arrives in the bundle and is handed unchanged to
                    // CameraFocusHelper together with the camera wrapper; no reply is sent for
                    // this request.
                    double pointX = msg.getData().getDouble("pointX");
                    double pointY = msg.getData().getDouble("pointY");
                    CameraFocusHelper.focusAt(cameraHelper, pointX, pointY);
                    break;

                case MSG_GET_BATTERY_LEVEL:
                    // batteryLevel is the last EXTRA_LEVEL seen by systemReceiver and stays 0
                    // until the first battery broadcast arrives.
                    commandSender.sendBatteryLevelRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"), batteryLevel);
                    break;
                case MSG_GET_CURRENT_RESOLUTION:
                    // The stored preference is replaced by a value derived from the live size:
                    // 1280x720 reports 4 and every other size, including fallback sizes chosen by
                    // chooseDefaultPreviewSize, reports 1.
                    resolutionSetting = prefs.getInt("CurResolution", 1);
                    if (videoWidth == 1280 && videoHeight == 720) {
                        resolutionSetting = 4;
                    } else {
                        resolutionSetting = 1;
                    }
                    commandSender.sendCurResolutionRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"), resolutionSetting);
                    break;
                case MSG_SET_CURRENT_RESOLUTION:
                    // In lite mode the request is dropped without storing or replying, matching
                    // resetResolution, which ignores size changes there too.
                    if (liteMode) {
                        break;
                    }
                    // arg1 1 selects 640x480 and 4 selects 1280x720; any other value changes
                    // nothing on the camera but is still stored and acknowledged.
                    int resolution = msg.arg1;
                    if (resolution == 1) {
                        resetResolution(1);
                    } else if (resolution == 4) {
                        resetResolution(4);
                    }
                    prefs.edit().putInt("CurResolution", resolution).commit();
                    commandSender.sendSetCurResolutionRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"));
                    break;
                case MSG_GET_VIDEOQUALITY_LEVEL:
                    videoQualityLevel = prefs.getInt("VideoQualityLevel", 1);
                    commandSender.sendVideoQualityLevelRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"), videoQualityLevel);
                    break;
                case MSG_SET_VIDEOQUALITY_LEVEL:
                    int quality = msg.arg1;
                    // The bitrate depends on both the current size and the level; for example
                    // 1280x720 at level 2 gives 1,280,000 and 640x480 at level 0 gives 128,000.
                    int qualityBitrate = bitrateForResolution(videoWidth, videoHeight, quality);
                    frameProcessor.setQuality(qualityBitrate);
                    prefs.edit().putInt("VideoQualityLevel", quality).commit();
                    commandSender.sendSetVideoQualityLevelRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"));
                    break;
                case MSG_GET_NIGHT_VISION_CONFIG:
                    nightVisionMode = prefs.getInt("NightVisionConfig", 0);
                    commandSender.sendNightVisionConfigRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"), nightVisionMode);
                    break;
                case MSG_SET_NIGHT_VISION_CONFIG:
                    nightVisionMode = msg.arg1;
                    prefs.edit().putInt("NightVisionConfig", msg.arg1).commit();
                    commandSender.sendSetNightVisionConfigRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"));
                    break;
                case MSG_GET_POWER_SAVE_MODE:
                    powerSaveMode = prefs.getInt("PowersaveMode", 0);
                    commandSender.sendPowerSaveModeRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"), powerSaveMode);
                    break;
                case MSG_SET_POWER_SAVE_MODE:
                    powerSaveMode = msg.arg1;
                    prefs.edit().putInt("PowersaveMode", powerSaveMode).commit();
                    commandSender.sendSetPowerSaveModeRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"));
                    break;
                case MSG_GET_AVS_CONNECTION_STATE:
                    // The first connection query starts the one-second traffic sampler; its first
                    // sample only sets the baseline, so the first reply normally carries rates of
                    // 0.
                    startTrafficTimer(Working.this);
                    int connectionFlag = NetworkUtil.getNetworkType(Working.this);
                    if (connectionFlag == NetworkUtil.TYPE_WIFI) {
                        connectionType = 1;
                    } else if (connectionFlag == NetworkUtil.TYPE_MOBILE) {
                        connectionType = 2;
                    }
                    // Asks the SDK whether the requesting viewer is on the local network; the
                    // result feeds the lanFlag encoding described on the field.
                    lanFlag = streamer.isInSameLocalNetwork(msg.getData().getLong("remoteCID")) ? 1 : 2;
                    commandSender.sendAvsConnectionRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"), txRate, rxRate, connectionType, lanFlag);
                    break;
                case MSG_GET_AVS_ENTER_BACKGROUND:
                    // Reports 1 exactly when isAdRequired holds, the same condition under which
                    // previewCallback stops feeding frames to the encoder.
                    if (isAdRequired()) {
                        commandSender.sendAvsBackgroundStateRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"), 1);
                    } else {
                        commandSender.sendAvsBackgroundStateRsp(msg.getData().getLong("remoteCID"), msg.getData().getLong("requestid"), 0);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private static final int MSG_BLUETOOTH_CONNECTED = 1000;
    private static final int CONNECTING = 6000;
    private static final int CONNECTED = 6001;
    private static final int DISCONNECTED = 6002;
    private static final int SOFT_CODEC = 8001;
    private static final int HARD_CODEC = 8002;
    private static final int MSG_AUDIO_RECORD_FAILED = 7008;
    private static final int MSG_AUDIO_PLAY_FAILED = 7009;
    /**
     * Created in a field initializer, so it binds to the thread that builds the activity; it is
     * handed to the audio, video, camera, Bluetooth and heartbeat helpers so their reports reach
     * the views on that thread.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MSG_BLUETOOTH_CONNECTED:
                    showToast(getResources().getString(R.string.ble_connected));
                    // Once connected, the stored bluetooth_type decides which pan protocol
                    // onPTZorMove writes.
                    bleConnected = true;
                    bleType = prefs.getString("bluetooth_type", "");
                    Log.e(logTag, "bleType:" + bleType);
                    LogUtil.writeLog("bleType:" + bleType);
                    break;

                case MSG_BLUETOOTH_DISCONNECTED:
                    showToast(getResources().getString(R.string.ble_disconnect));
                    // After a disconnect a new scan is scheduled only while the adapter is still
                    // on; when it is off, systemReceiver handles the state change.
                    if (bleHelper != null && bleHelper.isAdapterEnabled()) {
                        scheduleBleCheck();
                    }
                    break;
                case CONNECTING:
                    connectStatusView.setText(R.string.conneting);
                    break;
                case CONNECTED:
                    connectStatusView.setText(R.string.conneted);

                    // A login that completes before a CID is known refreshes the CID, the
                    // credentials and the device name from the SDK.
                    if (TextUtils.isEmpty(cid)) {
                        updateUI();
                    }

                    break;
                case DISCONNECTED:
                    connectStatusView.setText(R.string.disconneted);
                    break;

                case SOFT_CODEC:
                    codecView.setText(": " + getResources().getString(R.string.softencode));
                    break;

                case HARD_CODEC:
                    codecView.setText(": " + getResources().getString(R.string.hardencode));
                    break;

                case MSG_AUDIO_RECORD_FAILED:
                    Toast.makeText(Working.this, R.string.audiorecord_open_fail, Toast.LENGTH_SHORT).show();
                    break;

                case MSG_AUDIO_PLAY_FAILED:
                    Toast.makeText(Working.this, R.string.audioplay_open_fail, Toast.LENGTH_SHORT).show();
                    break;

                case 7011:
                    // Persists the current camera facing so the next onCreate reopens the same
                    // camera.
                    prefs.edit().putBoolean("frontCamera", frontCamera).commit();
                    break;

                case VideoHandler.MSG_HD_UNSUPPORTED:
                    // The VideoHandler reported that HD cannot be used, so the advertised
                    // definition drops to 1 and "notsupport" is stored so checkSupportedHd does
                    // not probe the back camera again.
                    updateCameraCapacity(1);
                    prefs.edit().putString("back_support_hd", "notsupport").commit();
                    break;

            }


        }
    };
    private static final String INTENTACTION_CHANGE_USERINFO = "com.taltavik.android.intent.change_userinfo";
    private static final String INTENTACTION_EXIT = "com.taltavik.android.intent.exit";

    /**
     * Registered in registerReceivers and unregistered in releaseResources; each action is tested
     * separately, so one intent could match more than one branch.
     */
    private BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (INTENTACTION_CHANGE_USERINFO.equals(intent.getAction())) {
                    updateUI();
                }
                if (INTENTACTION_EXIT.equals(intent.getAction())) {
                    // Same exit path as the exit dialog: userQuitting stops surfaceDestroyed from
                    // restarting the preview, and the process is killed after teardown.
                    userQuitting = true;
                    Log.i(logTag, "user quit from other activity");
                    LogUtil.writeLog("user quit from other activity");
                    killProcessOnExit = true;
                    exitApp();
                }
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED) && DeviceUtil.hasBluetoothLe(Working.this)) {
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                        case BluetoothAdapter.STATE_ON:
                            // Waits 500 ms after the adapter reports ON before scheduling a scan,
                            // which itself adds 3 s; the adapter is checked again when the delay
                            // expires.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (bleHelper != null && bleHelper.isAdapterEnabled()) {
                                        scheduleBleCheck();
                                    }
                                }
                            }, 500);
                            break;

                        case BluetoothAdapter.STATE_OFF:
                            // With the adapter off, PTZ writes stop at the bleConnected check and
                            // the GATT link is disconnected and closed.
                            bleConnected = false;
                            if (bleHelper != null) {
                                bleHelper.disconnectGatt();
                                bleHelper.closeGatt();
                            }
                            break;

                    }
                }
                if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                    // EXTRA_LEVEL is used as sent, without dividing by EXTRA_SCALE, and falls back
                    // to 0 when the extra is missing; values below 5 are only logged.
                    batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    if (batteryLevel < 5) {
                        Log.e(logTag, "low power:" + batteryLevel);
                        LogUtil.writeLog("low power:" + batteryLevel);
                    }
                }
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    Log.e(logTag, "lock screen");
                    LogUtil.writeLog("lock screen");
                }
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    Log.e(logTag, "unlock screen");
                    LogUtil.writeLog("unlock screen");
                }

                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    // The network info is cast only when present; each Wi-Fi state is written both
                    // to logcat and to the SDK log file.
                    Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (parcelableExtra != null) {
                        NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                        NetworkInfo.State state = networkInfo.getState();
                        if (state == NetworkInfo.State.CONNECTING) {
                            Log.i(logTag, "wifi state:connecting");
                            LogUtil.writeLog("wifi state:connecting");
                        } else if (state == NetworkInfo.State.CONNECTED) {
                            Log.i(logTag, "wifi state:connected");
                            LogUtil.writeLog("wifi state:connected");
                        } else if (state == NetworkInfo.State.DISCONNECTING) {
                            Log.i(logTag, "wifi state:disconnecting");
                            LogUtil.writeLog("wifi state:disconnecting");
                        } else if (state == NetworkInfo.State.DISCONNECTED) {
                            Log.i(logTag, "wifi state:disconnected");
                            LogUtil.writeLog("wifi state:disconnected");
                        }
                    }
                }

                if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                    Log.i(logTag, "shutdown!");
                    LogUtil.writeLog("shutdown!");
                }

            }
        }
    };

    /**
     * Dims the screen after 30 s without touches; onResume and dispatchTouchEvent re-arm it and
     * onStop cancels it.
     */
    private Runnable screenOffTask = new Runnable() {
        @Override
        public void run() {
            turnScreenOff();
        }
    };
    /**
     * Set by the UI handler on connect and cleared when the adapter turns off; onPTZorMove sends
     * nothing while it is false.
     */
    private boolean bleConnected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity is visible so the screen does not lock while
        // the camera streams.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before any streamer call, since the SDK depends on these native libraries; a
        // missing library kills the process.
        loadNativeLibraries();
        OnlineConfigHelper.updateConfig(Working.this);
        prefs = getSharedPreferences("athome_avs", Context.MODE_PRIVATE);
        frontCamera = prefs.getBoolean("frontCamera", false);
        streamer = Streamer.getStreamer();

        media = streamer.getMedia();
        command = streamer.getCommand();
        commandSender = CustomCommandHandler.getInstance(Working.this, commandHandler);
        String cidPref = prefs.getString("cid", "");
        // True when no CID was saved by an earlier updateUI; an ad is shown only when this is
        // false.
        isCidNone = cidPref.equals("");
        LogUtil.writeLog("isCidNone:" + isCidNone);

        String filePath = DeviceUtil.getFilesDirPath(this);
        String sdCardPath = DeviceUtil.getStoragePath(this);
        // Falls back to the app's internal files directory when no external storage path is found.
        if (TextUtils.isEmpty(sdCardPath)) {
            sdCardPath = filePath;
        }
        Log.d(logTag, "init sdk begin...");
        LogUtil.writeLog("init sdk begin...");
        // A failed init only shows a toast and logs; onCreate continues and still configures the
        // streamer and logs in.
        boolean sdkInited = streamer.init(this, CommonUtil.getVersionName(this), filePath, sdCardPath);
        if (!sdkInited) {
            Toast.makeText(this, R.string.initfail, Toast.LENGTH_SHORT).show();
            Log.e(logTag, "init sdk fail");
            LogUtil.writeLog("init sdk fail");
        }
        streamer.setDebugEnable(true);
        streamer.setLoginInfo("YOUR_COMPANY_ID", "YOUR_COMPANY_KEY", "YOUR_APP_ID", "");
        // Lets up to 16 viewer sessions run at once.
        streamer.setMaxSessionNum(16);
        Log.d(logTag, "app pid:" + Process.myPid() + ",onCreate");
        LogUtil.writeLog("app pid:" + Process.myPid() + ",onCreate");
        availMemory = DeviceUtil.getAvailableMemory(this);

        Log.i(logTag, "version:" + CommonUtil.getVersionName(this)
                + ",device:" + Build.MANUFACTURER + "_" + Build.MODEL
                + ",sdk:" + Build.VERSION.SDK_INT + ",os:" + Build.VERSION.RELEASE
                + ",abi:" + Build.CPU_ABI + ",AvailMemory:" + Formatter.formatFileSize(this, availMemory));
        LogUtil.writeLog("version:" + CommonUtil.getVersionName(this)
                + ",device:" + Build.MANUFACTURER + "_" + Build.MODEL
                + ",sdk:" + Build.VERSION.SDK_INT + ",os:" + Build.VERSION.RELEASE
                + ",abi:" + Build.CPU_ABI + ",AvailMemory:" + Formatter.formatFileSize(this, availMemory));
        LogUtil.writeLog("ConfigSetting.uemng_chanel:" + ConfigSetting.uemng_chanel);
        // Gingerbread or older runs in lite mode: the 320x240 default stays, the bitrate is 384
        // kbps, no orientation listener is created, and resolution changes are ignored.
        liteMode = DeviceUtil.isGingerbreadOrBelow();
        running = true;
        crashStrategy = new CrashReport.UserStrategy(this);
        // On a crash the SDK log is closed so buffered entries are written, and the crash type,
        // message and stack are logged; returning null adds no extra data to the report.
        crashStrategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public Map<String, String> onCrashHandleStart(int i, String crashType, String crashMessage, String crashStack) {
                streamer.closeLog();
                Log.e(logTag, "fatal error: " + crashMessage + " ,crashType: " + crashType);
                Log.e(logTag, "backtrace :");
                Log.e(logTag, crashStack);
                LogUtil.writeLog("fatal error: " + crashMessage + " ,crashType: " + crashType);
                LogUtil.writeLog("backtrace :");
                LogUtil.writeLog(crashStack);
                return null;
            }
        });
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false, crashStrategy);
        // Has to come before setContentView, otherwise the framework rejects the window feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.working);

        // Sets videoWidth and videoHeight before setupStreamer and the VideoHandler read them.
        loadVideoSize();
        pickAudioSampleRate();
        // Probing runs first, but with AudioDevice the rate is forced to 8000, so the probed value
        // is used only on the AudioChannel path.
        if (useAudioDevice) {
            audioSampleRate = 8000;
        }
        setupStreamer();

        if (useAudioDevice) {
            audioDevice = new AudioDevice(audioSampleRate, media, uiHandler);
        } else {
            legacyAudio = new AudioChannel(media, uiHandler, audioSampleRate);
        }
        // Built with the current size; recreateFrameProcessor replaces it whenever the size
        // changes.
        frameProcessor = new VideoHandler(this, videoWidth, videoHeight, previewFormat, prefs, uiHandler, availMemory);
        // Also registers receivers, takes the locks and opens the camera; the preview itself
        // starts only once the surface exists.
        bindViews();
        initAdView();
        // Every callback is registered before login so no early login, command or pay event is
        // missed.
        streamer.setCallback(this);
        streamer.setPayStatusCallback(this);
        command.setCallback(this);
        command.setColormodeCmdCallback(this);
        Log.d(logTag, "sdk login");
        LogUtil.writeLog("sdk login");
        // Login is asynchronous; progress and the outcome come back through onLoginResult.
        streamer.login();
        updateUI();

        checkUpgradeVersion(cid);

        if (DeviceUtil.hasBluetoothLe(this)) {
            bleHelper = new BluetoothLeManager(Working.this, uiHandler);
        }
        // A scan is scheduled only when BLE exists, the helper initializes and the adapter is on;
        // otherwise the STATE_ON broadcast schedules it later.
        if (bleHelper != null && bleHelper.initialize() && bleHelper.isAdapterEnabled()) {
            scheduleBleCheck();
        }

        heartbeatMonitor = new HeartbeatMonitor(Working.this, uiHandler);
        heartbeatMonitor.start();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        if (DeviceUtil.isJellyBeanOrAbove()) {
            showHardCodecPrompt();
        }

        if (!liteMode) {
            initOrientationListener();
        }
        OnlineConfigAgent.getInstance().setDebugMode(true);
        // Holds the channels that may not run in the background without a cloud purchase, either
        // "all" or a list checked with contains; isAdRequired reads it.
        forbidBackgroundChannel = OnlineConfigHelper.getConfigParam(this, "ForbiddenRunningInBackgroundWhenNotPurchaseCloudServiceChannel");
        Log.i(logTag, "onCreate: forbiddenRunInBackChannel=" + forbidBackgroundChannel);
        // Read once at start; a later purchase is stored by onPayStatusCallback but does not
        // change this field.
        isBuyCloud = checkCharged();
    }

    /**
     * After 3 s, resets the pan position to the centre and starts an LE scan; the delay gives the
     * adapter time to settle after it is turned on or a link drops.
     */
    private void scheduleBleCheck() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetPanPosition();
                bleHelper.startLeScan();
                panPosition = 36;
            }
        }, 3000);
    }

    /**
     * Centre of the 0–72 pan range that onPTZorMove moves through in steps of 4.
     */
    private void resetPanPosition() {
        ptzCommand = "A36\n";
        panPosition = 36;
    }

    private void pickAudioSampleRate() {
        for (int rate : sampleRateCandidates) {
            int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // getMinBufferSize returns ERROR or ERROR_BAD_VALUE for configurations the hardware
            // rejects, so the first positive size marks a usable rate; if none works the previous
            // value stays.
            if (bufferSize != AudioRecord.ERROR && bufferSize != AudioRecord.ERROR_BAD_VALUE) {

                audioSampleRate = rate;
                break;
            }
        }
    }

    /**
     * Outside lite mode, a saved last_resolution of 4 gives 1280x720 and anything else, including
     * no saved value (-1), gives 640x480; lite mode keeps the 320x240 field defaults. The cloud
     * flag is only logged.
     */
    private void loadVideoSize() {
        if (!liteMode) {
            int cloudFlag = streamer.getAvsCloudFlag();
            Log.i(logTag, "cloudFlag:" + cloudFlag);
            LogUtil.writeLog("cloudFlag:" + cloudFlag);
            int default_resolution = prefs.getInt("last_resolution", -1);
            if (default_resolution == 4) {
                videoWidth = 1280;
                videoHeight = 720;
            } else {
                videoWidth = 640;
                videoHeight = 480;
            }
        }

        Log.i(logTag, "initCameraSize videoWidth:" + videoWidth + ",videoHeight:" + videoHeight);
        LogUtil.writeLog("initCameraSize videoWidth:" + videoWidth + ",videoHeight:" + videoHeight);
    }

    /**
     * Sets the SDK capability flags, HD capability, camera stream parameters and microphone
     * format, and registers this activity for every media callback; it must run after
     * loadVideoSize because the stream property takes the current size.
     */
    private void setupStreamer() {
        Capacity capacity = new Capacity();
        if (useAudioDevice) {
            capacity.setEchoCancelMode(1);
        } else {
            capacity.setEchoCancelMode(0);
        }

        capacity.setRecordMode(2);
        capacity.setRunMode(3);
        capacity.setTimeZoneMode(0);
        streamer.setCapacity(capacity);
        // Refreshed from preferences so syncUpdateSupportHdStatus sees the result of any earlier
        // probe.
        backSupportHd = prefs.getString("back_support_hd", null);
        syncUpdateSupportHdStatus();

        StreamProperty streamProperty = null;
        if (liteMode) {
            // Lite mode streams at 384,000 bit/s and other modes at 512,000 bit/s; both use H.264
            // NAL units at the current video size.
            streamProperty = new StreamProperty(videoWidth, videoHeight, 0, 384 * 1000, 15, 30, VideoType.H264NAL);

        } else {
            streamProperty = new StreamProperty(videoWidth, videoHeight, 0, 512 * 1000, 15, 30, VideoType.H264NAL);

        }
        media.setCameraStreamProperty(streamProperty);

        // Mono, 16-bit AAC at the sample rate chosen in onCreate, which is 8000 Hz when
        // AudioDevice is used.
        AudioProperty audioProperty = new AudioProperty(audioSampleRate, 1, 16, AudioType.AAC);
        media.setMicProperty(audioProperty);

        media.setVideoCallback(this);
        media.setAudioCallback(this);
        media.setChannelLister(this);
        media.setRecordCallback(this);
        media.setMotionDetectCallback(this);
        media.setRevAudioCallback(this);
        media.setRecordSettingsCallback(this);
        media.setMotionDetectSettingsCallback(this);
    }

    /**
     * Advertises the camera's abilities: 2 sets definition 5 and 1 sets definition 1, while any
     * other value leaves the definition at its default; torch support and PTZ move mode are set in
     * every case.
     */
    private void updateCameraCapacity(int backSupport) {
        CameraCapacity cameraCapacity = new CameraCapacity();
        cameraCapacity.setStreamType(0);
        cameraCapacity.setTorchEnable(true);
        cameraCapacity.setPtzMoveMode(7);
        if (backSupport == 2) {
            cameraCapacity.setDefinition(5);
        } else if (backSupport == 1) {
            cameraCapacity.setDefinition(1);
        }
        media.setCameraCapacity(cameraCapacity);
    }

    /**
     * When back-camera HD has never been probed (null), nothing is advertised yet and the front
     * camera is deselected, because checkSupportedHd probes the back camera only while frontCamera
     * is false; known results are advertised straight from preferences.
     */
    private void syncUpdateSupportHdStatus() {
        if (backSupportHd == null) {
            frontCamera = false;
        } else if (backSupportHd.equals("support") && DeviceUtil.isJellyBeanOrAbove()) {
            updateCameraCapacity(2);
        } else {
            updateCameraCapacity(1);
        }
    }

    /**
     * Looks up and wires the views, registers receivers, takes a partial wake lock and a
     * non-reference-counted Wi-Fi lock, and opens the camera; the preview starts later in
     * surfaceCreated.
     */
    @SuppressLint("NewApi")
    private void bindViews() {
        cameraHelper = AppCamera.getInstance(uiHandler);
        resources = getResources();
        backLayout = (LinearLayout) findViewById(R.id.back);
        optLayout = (LinearLayout) findViewById(R.id.opt);
        cameraSurfaceView = (SurfaceView) findViewById(R.id.surface_camera);
        userNameView = (TextView) findViewById(R.id.athome_user_name);
        userPassView = (TextView) findViewById(R.id.athome_user_pass);
        cidView = (TextView) findViewById(R.id.cid_show);
        deviceNameView = (TextView) findViewById(R.id.dev_name);
        connectStatusView = (TextView) findViewById(R.id.msg_connect_status);
        codecView = (TextView) findViewById(R.id.codec_name);
        alarmToggleButton = (Button) findViewById(R.id.email_autotrigger_1);
        recordToggleButton = (Button) findViewById(R.id.email_autotrigger_2);

        qrCodeImage = (ImageView) findViewById(R.id.qrcode_img);
        createQrButton = (Button) findViewById(R.id.create_qrcode);
        parentBgLayout = (RelativeLayout) findViewById(R.id.parent_bg);
        menuLayout = (LinearLayout) findViewById(R.id.menu_view);
        screenOffLayout = (RelativeLayout) findViewById(R.id.screen_off);
        bootSelfLayout = (RelativeLayout) findViewById(R.id.boot_self);
        bootTextView = (TextView) findViewById(R.id.boot_text);
        exitLayout = (RelativeLayout) findViewById(R.id.exit);
        helpLayout = (LinearLayout) findViewById(R.id.help);
        screenOffViewLayout = (RelativeLayout) findViewById(R.id.screen_off_view);
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(this);
        optLayout.setOnClickListener(this);
        parentBgLayout.setOnClickListener(this);
        createQrButton.setOnClickListener(this);
        cameraSurfaceView.setOnClickListener(this);
        menuLayout.setOnClickListener(this);
        screenOffLayout.setOnClickListener(this);
        bootSelfLayout.setOnClickListener(this);
        exitLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        screenOffViewLayout.setOnClickListener(this);

        surfaceHolder = cameraSurfaceView.getHolder();
        surfaceHolder.addCallback(Working.this);
        // Push-buffer surfaces are needed for camera preview on old API levels and are ignored on
        // newer ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            // Off-screen preview target used by startPreview while surfaceLost is true, so capture
            // can continue without a visible surface; it exists only above API 10.
            surfaceTexture = new SurfaceTexture(10);
        }
        checkNetworkAvailable();
        // The codec label follows the stored "mediacodec" result that showHardCodecPrompt writes.
        if ("success".equals(prefs.getString("mediacodec", null))) {
            codecView.setText(": " + getResources().getString(R.string.hardencode));
        } else {
            codecView.setText(": " + getResources().getString(R.string.softencode));
        }
        // The QR button becomes clickable only when CID, user name and password texts are all
        // non-empty.
        if (!"".equals(cidView.getText().toString()) && !"".equals(userNameView.getText().toString()) && !"".equals(userPassView.getText().toString())) {
            createQrButton.setClickable(true);
        }
        registerReceivers();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "working");
        wakeLock.acquire();
        WifiManager wmgr = (WifiManager) getSystemService(WIFI_SERVICE);
        wifiLock = wmgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        // Not reference counted, so the single release in releaseResources frees the lock no
        // matter how often acquire was called.
        wifiLock.setReferenceCounted(false);
        wifiLock.acquire();
        initCamera();
    }

    /**
     * Dispatches clicks by view id; ids with no branch, including the ad background, do nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.help) {
            startActivity(new Intent(Working.this, HelpActivity.class));
        } else if (id == R.id.exit) {
            showExitDialog();
        } else if (id == R.id.boot_self) {
            menuLayout.setVisibility(View.GONE);
            showBootDialog();
        } else if (id == R.id.screen_off) {
            menuLayout.setVisibility(View.GONE);
            turnScreenOff();
        } else if (id == R.id.surface_camera) {
            try {
                // Autofocus is requested only in auto or macro mode, because other modes focus
                // continuously or not at all; any failure shows the camera error toast.
                if (cameraHelper != null && cameraParams != null) {
                    String currentFocusMode = cameraParams.getFocusMode();
                    if (Camera.Parameters.FOCUS_MODE_AUTO.equals(currentFocusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(currentFocusMode)) {
                        cameraHelper.requestAutoFocus(autoFocusCallback);
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "autoFocus fail" + e.getMessage());
                LogUtil.writeLog("autoFocus fail" + e.getMessage());
                Toast.makeText(Working.this, R.string.camera_init_fail, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.create_qrcode) {
            generateQrCode();
        } else if (id == R.id.parent_bg) {
            parentBgLayout.setVisibility(View.GONE);
        } else if (id == R.id.opt) {
            // Opening the menu refreshes the boot-start label from preferences; the same view
            // closes the menu when it is open.
            if (menuLayout.getVisibility() == View.GONE) {
                bootFlag = prefs.getBoolean("bootcompleted", false);
                if (bootFlag) {
                    bootTextView.setText(getString(R.string.boot_self_opened));
                } else {
                    bootTextView.setText(getString(R.string.boot_self_closed));
                }
                menuLayout.setVisibility(View.VISIBLE);
            } else if (menuLayout.getVisibility() == View.VISIBLE) {
                menuLayout.setVisibility(View.GONE);
            }
        } else if (id == R.id.back) {
            dialogShowing = true;
            startActivity(new Intent().setClass(Working.this, MoreActivity.class));
        } else if (id == R.id.screen_off_view) {
            if (screenOffViewLayout.getVisibility() == View.VISIBLE) {
                turnScreenOn();
            }
        } else if (id == R.id.close_ad) {
            closeAd();
        }
    }

    private void checkNetworkAvailable() {
        String currentIp = NetUtil.getLocalIp();
        if ("0.0.0.0".equals(currentIp)) {
            connectStatusView.setText(R.string.conneting);
            Toast.makeText(Working.this, R.string.network_unavailable, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Waits for layout through post so the measured height is known, then sets the camera area's
     * width for the aspect ratio: 16:9 for 1280x720 and 4:3 otherwise.
     */
    private void adjustSurfaceSize() {
        surfaceCameraLayout = (RelativeLayout) findViewById(R.id.surface_camera_layout);
        surfaceCameraLayout.post(new Runnable() {
            @Override
            public void run() {
                measuredHeight = surfaceCameraLayout.getMeasuredHeight();
                measuredWidth = surfaceCameraLayout.getMeasuredWidth();
                if (measuredHeight > 0) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceCameraLayout.getLayoutParams();
                    if (videoWidth == 1280 && videoHeight == 720) {
                        // Integer division runs first, so a height of 1000 gives 111*16 = 1776
                        // pixels, not 1777.
                        lp.width = (measuredHeight / 9) * 16;
                    } else {
                        lp.width = (measuredHeight / 3) * 4;
                    }
                    surfaceCameraLayout.setLayoutParams(lp);
                }
            }
        });
    }

    /**
     * finishOnDestroy is cleared first so the onDestroy triggered by finish() does not recurse;
     * resources are released before finish, then the SDK logs out and is destroyed, and the
     * process is killed only when killProcessOnExit is set.
     */
    private void exitApp() {
        finishOnDestroy = false;
        int pid = Process.myPid();
        Log.e(logTag, "destroy app:" + pid);
        LogUtil.writeLog("destroy app:" + pid);
        releaseResources();
        finish();
        streamer.logout();
        streamer.destroy();
        if (killProcessOnExit) {
            MobclickAgent.onKillProcess(Working.this);
            Process.killProcess(pid);
        }
    }

    /**
     * A destroy the user did not request (finishOnDestroy still true) runs the same teardown but
     * keeps the process alive.
     */
    @Override
    protected void onDestroy() {
        Log.e(logTag, "onDestroy");
        LogUtil.writeLog("onDestroy");
        super.onDestroy();
        if (finishOnDestroy) {
            killProcessOnExit = false;
            exitApp();
        }
    }

    /**
     * The receivers registered in registerReceivers are dropped and the preview stops before the
     * camera is released, so no frame callback reaches a released camera; the locks, the GATT link
     * and the traffic scheduler are released after that.
     */
    private void releaseResources() {
        if (heartbeatMonitor != null) {
            heartbeatMonitor.stop();
            heartbeatMonitor = null;
        }

        unregisterReceiver(versionUpgradeReceiver);
        unregisterReceiver(systemReceiver);
        if (orientationListener != null) {
            orientationListener.disable();
        }
        stopPreview();
        releaseCamera();
        // Matches the choice made in onCreate: only one of the two audio objects was created, and
        // only that one is stopped.
        if (useAudioDevice) {
            audioDevice.release();
        } else {
            legacyAudio.stopRecording();
            legacyAudio.stop();
        }

        if (frameProcessor != null) {
            frameProcessor.release();
        }
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }

        if (bleHelper != null) {
            bleHelper.disconnectGatt();
            bleHelper.closeGatt();
        }
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            scheduler = null;
        }
        running = false;
    }

    /**
     * Loaded in dependency order, with the shared C++ runtime first; if any library is missing,
     * the process is killed immediately.
     */
    private void loadNativeLibraries() {
        try {
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("x264");
            System.loadLibrary("sdk30");
            System.loadLibrary("aaccodec");
            System.loadLibrary("streamer30");
            System.loadLibrary("yuvrotate");
            System.loadLibrary("Bugly");
        } catch (UnsatisfiedLinkError e) {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Hides the black overlay, leaves fullscreen and passes brightness -1 to BrightnessHelper.
     */
    private void turnScreenOn() {
        LogUtil.writeLog("ScreenOn");
        BrightnessHelper.setBrightness(Working.this, -1);
        screenOffViewLayout.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        screenOffFlag = false;
    }

    /**
     * Dims to brightness 40, covers the UI with the overlay, and closes the front flash screen and
     * the ad; the camera preview and streaming keep running.
     */
    private void turnScreenOff() {
        LogUtil.writeLog("ScreenOff");
        BrightnessHelper.setBrightness(Working.this, 40);
        screenOffViewLayout.setVisibility(View.VISIBLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        closeFlash();
        screenOffFlag = true;
        closeAd();
    }

    /**
     * When the SDK starts asking for video, a camera restart is armed for 2 s later;
     * previewCallback removes it on the next frame, so the camera is reopened only if frames have
     * stopped.
     */
    @Override
    public void onVideoDataNotify(boolean need) {
        Log.d(logTag, "onVideoDataNotify need write:" + need);
        LogUtil.writeLog("onVideoDataNotify need write:" + need);
        if (need) {
            scheduleCameraRestart();
        }
        videoNeedsWrite = need;
    }

    private void scheduleCameraRestart() {
        rebootCamTask = new Runnable() {
            @Override
            public void run() {
                Log.i(logTag, "Camera onPreview error,restart camera preview!");
                LogUtil.writeLog("Camera onPreview error,restart camera preview!");
                restartCamera();
            }
        };

        // 5000 makes the next accepted frame log once and reset the VideoHandler's log loop.
        frameCount = 5000;
        audioDevice.resetLoop();

        uiHandler.postDelayed(rebootCamTask, 2000);
    }

    /**
     * Full cycle in dependency order: stop, release, reopen with the current frontCamera choice,
     * and start again; an open failure shows a toast and startPreview swallows the exceptions that
     * follow.
     */
    private void restartCamera() {
        Log.i(logTag, "restart Camera!");
        LogUtil.writeLog("restart Camera!");
        stopPreview();
        releaseCamera();
        initCamera();
        startPreview();
    }

    @Override
    public void onYuvDataNotify(boolean need) {
        Log.d(logTag, "onYuvDataNotify need write:" + need);
        LogUtil.writeLog("onYuvDataNotify need write:" + need);
        yuvNeedsWrite = need;
    }

    @Override
    public void onSessionStateChange(long remoteCid, RvsSessionState state) {
        Log.i(logTag, "connection from " + remoteCid + ", state : " + state.toString());
    }

    /**
     * When the last viewer leaves (count 0), the torch and front flash screen are switched off and
     * both flags cleared, so the next viewer starts with the light off.
     */
    @Override
    public void onMediaChannelState(long remoteCid, int started, int currentChannelCount) {
        Log.i(logTag, "clientCID:" + remoteCid + ", state : " + started + ",currentChannelCount:" + currentChannelCount);
        channelCount = currentChannelCount;

        if (currentChannelCount == 0) {
            setTorchMode(false);
            setFlashlight(false);
            flashOn = false;
            torchOn = false;
        }
        if (started == 0) {
            MobclickAgent.onEvent(Working.this, "watch");
        }
    }

    @Override
    public void onDeviceNameChange(String deviceName) {
        Log.i(logTag, "onDeviceNameChange :" + deviceName);
        // Empty or whitespace-only names are ignored; accepted names are trimmed before being
        // stored and shown.
        if (!TextUtils.isEmpty(deviceName) && !deviceName.matches("\\s+")) {
            this.deviceName = deviceName.trim();
            deviceNameView.setText(" : " + this.deviceName);
        }

    }

    @Override
    public void onUpdateUserName() {
        Log.d(logTag, "on update username");
        LogUtil.writeLog("on update username");
        updateUI();
    }

    @Override
    public void onUpdateCID(long newCid) {
        Log.i(logTag, "onUpdateCID cid : " + newCid);
        LogUtil.writeLog("onUpdateCID cid : " + newCid);
        cid = String.valueOf(newCid);
        cidView.setText(formatCidLabel(cid));
    }

    /**
     * Builds a 300x300 QR code with the CID and credentials as query-style text and shows it in
     * the overlay; an empty or "0" CID shows a hint dialog instead.
     */
    private void generateQrCode() {
        if (TextUtils.isEmpty(cid) || cid.equals("0")) {
            showAlertDialog(R.string.alert_title, R.string.avs_cid_null_tips, R.string.confirm_know_btn, false);
            return;
        }
        try {
            String userNamePwd = "cid=" + cid + "&username=" + userName + "&password=" + password + "&flag=0";
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bitMatrix = writer.encode(userNamePwd, BarcodeFormat.QR_CODE, 300, 300);
            int w = bitMatrix.getWidth();
            int h = bitMatrix.getHeight();
            // The array starts as all zeros, which is fully transparent in ARGB_8888, so only the
            // set modules are painted black and the rest shows the background behind the image.
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * w + x] = Color.BLACK;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            qrCodeImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e(logTag, "create qrcode fail:" + e);
            LogUtil.writeLog("create qrcode fail:" + e);
            Toast.makeText(this, R.string.generate_QRCode_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only after the bitmap is built; on failure the overlay stays hidden.
        parentBgLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Touches that no view consumed close the QR overlay and the options menu; returning false
     * leaves the event unconsumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        parentBgLayout.setVisibility(View.GONE);
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Pulls the CID, credentials and device name from the SDK and shows them; the CID is saved so
     * isCidNone is correct on the next start, and missing credentials or device names are
     * generated and pushed back to the SDK.
     */
    private void updateUI() {
        cid = streamer.getCID();
        Log.i(logTag, "updateUI cid : " + cid);
        LogUtil.writeLog("updateUI cid : " + cid);
        prefs.edit().putString("cid", cid).commit();
        userPassChanged = prefs.getBoolean("userPassChanged", false);
        deviceName = streamer.getDeviceName();
        String[] usernameAndPwds = streamer.getUserNameAndPwd();
        if (usernameAndPwds != null && usernameAndPwds.length == 2) {
            userName = usernameAndPwds[0];
            password = usernameAndPwds[1];

            // Credentials that exist but have an empty part are replaced, just like an absent or
            // wrongly sized array.
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                String[] genPwds = generateUserNameAndPwd();
                if (genPwds != null && genPwds.length == 2) {
                    userName = genPwds[0];
                    password = genPwds[1];
                    streamer.setUserNameAndPwd(userName, password);
                }
            }

        } else {
            String[] genPwds = generateUserNameAndPwd();
            if (genPwds != null && genPwds.length == 2) {
                userName = genPwds[0];
                password = genPwds[1];
                streamer.setUserNameAndPwd(userName, password);
            }
        }

        if (!TextUtils.isEmpty(cid)) {
            cidView.setText(formatCidLabel(cid));
        }
        LogUtil.writeLog("autsy" + userName + "uypq");
        userNameView.setText(userName);

        // When a password change was stored, the password is shown as one asterisk per character,
        // unless the view already shows the password itself.
        if (userPassChanged) {
            String textViewPass = userPassView.getText().toString();
            if (!textViewPass.equals(password)) {
                StringBuffer mask = new StringBuffer();
                for (int i = 0, len = password.length(); i < len; i++) {
                    mask.append("*");
                }
                userPassView.setText(mask.toString());
            }
        } else {
            userPassView.setText(password);
        }

        // A missing name becomes "android" plus the last four CID characters, e.g. CID "123456789"
        // gives "android6789"; a CID shorter than four characters leaves the name empty.
        if (TextUtils.isEmpty(deviceName) || deviceName.matches("\\s+")) {
            if (cid == null || cid.length() < 4) {
                deviceName = "";
            } else {
                deviceName = "android" + cid.substring(cid.length() - 4, cid.length());
                streamer.setDeviceName(deviceName);
            }
        }
        deviceNameView.setText(" : " + deviceName);
    }

    @Override
    public void onRevAudioStatus(long audioStreamId, long clientCid, int state) {
        Log.d(logTag, "onRevAudioStatus clientCid:" + clientCid + ",status:" + state + ",audioStreamId:" + audioStreamId);
        LogUtil.writeLog("onRevAudioStatus clientCid:" + clientCid + ",status:" + state + ",audioStreamId:" + audioStreamId);
        // State 2 starts playback of that viewer's audio stream; every other state stops it.
        if (state == 2) {
            if (useAudioDevice) {
                audioDevice.startAudioRecv(audioStreamId);
            } else {
                legacyAudio.startPlayback(audioStreamId);
            }
        } else {
            if (useAudioDevice) {
                audioDevice.stopAudioRecv(audioStreamId);
            } else {
                legacyAudio.stopPlayback(audioStreamId);
            }
        }
    }

    /**
     * The SDK reports whether it needs microphone data, which starts or stops capture on whichever
     * audio path is active.
     */
    @Override
    public void onAudioDataNotify(boolean need) {
        Log.d(logTag, "onAudioDataNotify need write:" + need);
        LogUtil.writeLog("onAudioDataNotify need write:" + need);
        if (need) {
            if (useAudioDevice) {
                audioDevice.startAudioSend();
            } else {
                legacyAudio.startRecording();
            }
        } else {
            if (useAudioDevice) {
                audioDevice.stopAudioSend();
            } else {
                legacyAudio.stopRecording();
            }
        }
    }

    @Override
    public void onKeyFrameRequired() {
        Log.e(logTag, "onKeyFrameRequired");
        LogUtil.writeLog("onKeyFrameRequired");
        frameProcessor.requestKeyFrame();
    }

    /**
     * Any camera error logs free memory and reopens the camera through the full restart cycle.
     */
    private Camera.ErrorCallback cameraErrorCallback = new Camera.ErrorCallback() {
        public void onError(int error, Camera camera) {
            Log.e(logTag, "cam:" + camera + ",on error:" + error);
            Log.e(logTag, "AvailMemory：" + DeviceUtil.getAvailableMemory(Working.this) + "AppMemory: " + DeviceUtil.getMemoryInfoString(Working.this));
            Log.e(logTag, "onError restart Camera!");
            LogUtil.writeLog("cam:" + camera + ",on error:" + error);
            LogUtil.writeLog("AvailMemory：" + DeviceUtil.getAvailableMemory(Working.this) + "AppMemory: " + DeviceUtil.getMemoryInfoString(Working.this));
            LogUtil.writeLog("onError restart Camera!");
            restartCamera();
        }
    };
    private boolean liteMode;
    private String ptzCommand;
    private int panPosition;
    private String bleType = "";
    /**
     * 320x240 stays in effect only in lite mode; loadVideoSize replaces it otherwise.
     */
    private int videoWidth = 320;
    private int videoHeight = 240;

    /**
     * Above Froyo, the requested camera is tried first, then the other facing, and finally index
     * 0, with frontCamera updated to match; on Froyo the current cameraId is used as is. The error
     * callback is attached only when the camera opens.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void initCamera() {
        Log.i(logTag, "enter initCamera(),is frontCamera:" + frontCamera);
        LogUtil.writeLog("enter initCamera(),is frontCamera:" + frontCamera);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            if (frontCamera) {
                cameraId = AppCamera.getFrontCameraIndex();
                if (cameraId == -1) {
                    cameraId = AppCamera.getBackCameraIndex();
                    frontCamera = false;
                }
            } else {
                cameraId = AppCamera.getBackCameraIndex();
                if (cameraId == -1) {
                    cameraId = AppCamera.getFrontCameraIndex();
                    frontCamera = true;
                }
            }
            if (cameraId == -1) {
                cameraId = 0;
                frontCamera = false;
                MobclickAgent.onEvent(Working.this, "open_cam_fail");
                Log.e(logTag, "open camera fail,use cam 0");
                LogUtil.writeLog("open camera fail,use cam 0");
            }

        }
        if (!cameraHelper.openCamera(cameraId)) {
            Toast.makeText(Working.this, R.string.camera_open_fail, Toast.LENGTH_SHORT).show();
            return;
        } else {
            cameraHelper.setErrorCallback(cameraErrorCallback);
        }
        Log.i(logTag, "return initCamera()");
        LogUtil.writeLog("return initCamera()");
    }

    int cameraId = 0;

    /**
     * Starts at 5000 so the first accepted frame logs; with the check at 4999, one frame in every
     * 5000 is logged after that.
     */
    int frameCount = 5000;
    /**
     * Number of accepted frames since lastFrameTime was set; frame n is accepted only once 70*n ms
     * have passed since then, and the counter wraps back to 1 at 10000.
     */
    int previewSeq = 1;
    long lastFrameTime = 0;
    private long frameTime;
    private long previewInterval;
    private long lastPreviewTime;
    byte[] processedFrame;
    NativeExpressAdView adView;
    RelativeLayout adContainer;
    TextView adBgView;
    Animation showAdAnim, hideAdAnim;
    LoginState loginState;
    String admobConfig = "";
    boolean isCidNone = true;
    String forbidBackgroundChannel;
    boolean isBuyCloud;
    AdListener adListener;
    Runnable showAdTask = new Runnable() {
        @Override
        public void run() {
            adContainer.startAnimation(showAdAnim);
            adContainer.setVisibility(View.VISIBLE);
            adBgView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Throttles preview frames to about one per 70 ms, cancels a pending restart, rotates when
     * needed, supplies the JPEG copy and feeds the encoder; synchronized so frame handling does
     * not overlap with itself.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @SuppressLint("NewApi")
        @Override
        public synchronized void onPreviewFrame(byte[] data, Camera camera) {
            // At count 1, the first frame, or the frame after the wrap, becomes the timing
            // baseline; that frame is always accepted because the skip test excludes count 1.
            if (previewSeq == 1) {
                lastFrameTime = System.currentTimeMillis();
            }
            if (rebootCamTask != null) {
                Log.i(logTag, "remove rebootCamTask");
                LogUtil.writeLog("remove rebootCamTask");
                uiHandler.removeCallbacks(rebootCamTask);
                rebootCamTask = null;
            }

            frameTime = System.currentTimeMillis();

            previewInterval = frameTime - lastPreviewTime;
            if (previewInterval > 800) {
                Log.e(logTag, "too slow onpreview yuv," + previewInterval);
                LogUtil.writeLog("too slow onpreview yuv," + previewInterval);
            }


            // Example: baseline at 0 ms and count 2, so a frame at 66 ms is skipped (66 < 140),
            // one at 141 ms is accepted and the count becomes 3.
            if ((frameTime - lastFrameTime) < (70 * previewSeq) && previewSeq != 1) {

                // Skipped frames hand their buffer straight back so the camera keeps a buffer to
                // fill.
                cameraHelper.addCallbackBuffer(data);
            } else {
                previewSeq++;
                lastPreviewTime = frameTime;
                if (previewSeq == 10000) {
                    previewSeq = 1;
                }
                // A null frame returns without re-adding a buffer and is counted as a preview
                // event.
                if (data == null) {
                    Log.e(logTag, "preview get null data!");
                    LogUtil.writeLog("preview get null data!");
                    MobclickAgent.onEvent(Working.this, "preview_null_data");
                    return;
                }

                // At ROTATION_270 the frame is rotated only when the SDK wants data; with the
                // fixed preview the source is 640x480 whatever the video size is.
                if (rotationMode == Surface.ROTATION_270 && (videoNeedsWrite || yuvNeedsWrite)) {
                    if (useFixedPreview) {
                        processedFrame = RotateUtil.rotate(data, 1, 640, 480, 2);
                    } else {
                        processedFrame = RotateUtil.rotate(data, 1, videoWidth, videoHeight, 2);
                    }
                }
                if (frameRequested) {
                    // tryLock keeps the camera thread from blocking; it succeeds while
                    // onGetOneJpegFrame waits, because await releases the lock, and the copy is
                    // needed because the frame buffer goes back to the camera.
                    if (frameLock.tryLock()) {
                        if (rotationMode == Surface.ROTATION_270 && processedFrame != null) {
                            yuvData = Arrays.copyOf(processedFrame, processedFrame.length);
                        } else {
                            yuvData = Arrays.copyOf(data, data.length);
                        }
                        Log.i(logTag, "copy yuv for jpeg");
                        LogUtil.writeLog("copy yuv for jpeg");
                        frameRequested = false;
                        frameReady.signalAll();
                        frameLock.unlock();
                    }
                }
                if (frameCount > 4999) {
                    Log.i(logTag, "onPreviewFrame");
                    LogUtil.writeLog("onPreviewFrame");
                    frameCount = 0;
                    if (frameProcessor != null) {
                        frameProcessor.resetLogLoop();
                    }
                }
                frameCount++;
                // While isAdRequired holds, frames are not passed to the encoder at all, which
                // pauses the stream.
                if (frameProcessor != null && !isAdRequired()) {
                    if (processedFrame != null && rotationMode == Surface.ROTATION_270) {
                        // Night vision mode 1 passes the frame through media.getNightVisionData
                        // before encoding; mode 0 feeds it untouched.
                        if (nightVisionMode == 1) {
                            media.getNightVisionData(processedFrame);
                        }
                        frameProcessor.feedFrame(processedFrame, videoNeedsWrite, yuvNeedsWrite);
                    } else {
                        if (nightVisionMode == 1) {
                            media.getNightVisionData(data);
                        }
                        frameProcessor.feedFrame(data, videoNeedsWrite, yuvNeedsWrite);
                    }
                }
                // Returns the buffer after processing so the next frame can use it.
                cameraHelper.addCallbackBuffer(data);
            }

        }
    };
    /**
     * Guards yuvData and frameRequested; frameReady is signalled by previewCallback once the copy
     * is made.
     */
    private final Lock frameLock = new ReentrantLock();
    private boolean frameRequested = false;
    private final Condition frameReady = frameLock.newCondition();

    /**
     * Sets camera parameters from the current size and camera, picks the display orientation and
     * target, registers the frame buffer and callback, starts the preview and requests focus; any
     * exception is printed and leaves the preview possibly stopped.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void startPreview() {
        try {
            Log.i(logTag, "enter startPreview()");
            LogUtil.writeLog("enter startPreview()");
            // Only schedules the layout change; the resize runs after the current message.
            adjustSurfaceSize();
            cameraParams = cameraHelper.getParameters();
            Log.i(logTag, "get camera params: " + cameraParams);
            LogUtil.writeLog("get camera params: " + cameraParams);
            backSupportHd = prefs.getString("back_support_hd", null);
            frontSupportHd = prefs.getString("front_support_hd", null);
            if (cameraParams != null) {
                // Probes HD support once per camera and caches it, which chooseDefaultPreviewSize
                // and updateFixedPreviewFlag rely on.
                checkSupportedHd();
                int default_wh = prefs.getInt("default_wh", 0);
                // default_wh records that the requested size was found earlier, so the
                // supported-size search runs only until it matches; the search may change
                // videoWidth and videoHeight before they are used below.
                if (videoWidth == 640 && videoHeight == 480 && default_wh != (640 * 480)) {
                    chooseDefaultPreviewSize(cameraParams, 640, 480);
                    Log.e(logTag, "getDefaultWH videoWidth:" + videoWidth + ", videoHeight:" + videoHeight);
                    LogUtil.writeLog("getDefaultWH videoWidth:" + videoWidth + ", videoHeight:" + videoHeight);
                } else if (videoWidth == 320 && videoHeight == 240 && default_wh != (320 * 240)) {
                    chooseDefaultPreviewSize(cameraParams, 320, 240);
                    Log.e(logTag, "getDefaultWH videoWidth:" + videoWidth + ", videoHeight:" + videoHeight);
                    LogUtil.writeLog("getDefaultWH videoWidth:" + videoWidth + ", videoHeight:" + videoHeight);
                }

                cameraParams.setPreviewFormat(previewFormat);
                cameraParams.setJpegQuality(100);
                // Must follow the frontSupportHd refresh above, since the flag depends on it.
                updateFixedPreviewFlag();

                if (useFixedPreview) {
                    frameProcessor.setNeeds480to720(true);
                    cameraParams.setPreviewSize(640, 480);
                    // One frame's bytes for NV21: 640*480*12/8 = 460,800, and 1280*720 gives
                    // 1,382,400 in the other branch.
                    yuv_buffersize = (640 * 480 * ImageFormat.getBitsPerPixel(previewFormat) / 8);
                    LogUtil.writeLog("previewSize is:" + 640 + "*" + 480 + ", yuv_buffersize:" + yuv_buffersize);
                } else {
                    frameProcessor.setNeeds480to720(false);
                    cameraParams.setPreviewSize(videoWidth, videoHeight);
                    yuv_buffersize = (videoWidth * videoHeight * ImageFormat.getBitsPerPixel(previewFormat) / 8);
                    LogUtil.writeLog("previewSize is:" + videoWidth + "*" + videoHeight + ",yuv_buffersize:" + yuv_buffersize);
                }

                // The camera keeps landscape output with no JPEG rotation; frame rotation is done
                // in previewCallback and the on-screen turn by setDisplayOrientation.
                cameraParams.set("orientation", "landscape");
                cameraParams.setRotation(0);
                cameraParams.set("rotation", Surface.ROTATION_0);

            }
            // Matches the orientation listener: ROTATION_90 shows the preview unturned and
            // ROTATION_270 turns it 180 degrees.
            if (rotationMode == Surface.ROTATION_90) {
                cameraHelper.setDisplayOrientation(0);
            } else if (rotationMode == Surface.ROTATION_270) {
                cameraHelper.setDisplayOrientation(180);
            }
            // With the surface lost, the preview goes to the off-screen texture above API 10; on
            // older devices no target is set in that case.
            if (surfaceLost) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    cameraHelper.setPreviewTexture(surfaceTexture);
                }
            } else {
                cameraHelper.setPreviewDisplay(surfaceHolder);
            }

            // A single buffer of one frame's size, which previewCallback hands back after each
            // frame.
            cameraHelper.addCallbackBuffer(new byte[yuv_buffersize]);
            cameraHelper.setPreviewCallback(previewCallback);
            cameraHelper.setParameters(cameraParams);
            cameraHelper.startPreview();
            if (cameraParams != null) {
                String currentFocusMode = cameraParams.getFocusMode();
                if (Camera.Parameters.FOCUS_MODE_AUTO.equals(currentFocusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(currentFocusMode)) {
                    cameraHelper.requestAutoFocus(autoFocusCallback);
                }
            }

            // Forces a log line on the first frame after every (re)start.
            frameCount = 5000;
            Log.i(logTag, "return startPreview()");
            LogUtil.writeLog("return startPreview()");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int yuv_buffersize;

    /**
     * The fixed 640x480 preview is used only with the front camera at 1280x720 when that camera is
     * known not to support 720p.
     */
    private void updateFixedPreviewFlag() {
        if (videoWidth == 1280 && videoHeight == 720 && frontSupportHd != null && frontSupportHd.equals("notsupport") && frontCamera) {
            useFixedPreview = true;
        } else {
            useFixedPreview = false;
        }
    }

    /**
     * The buffer and callback are cleared before stopping so no frame is delivered into a stopping
     * camera.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void stopPreview() {
        Log.i(logTag, "enter stopPreview()");
        LogUtil.writeLog("enter stopPreview()");
        cameraHelper.addCallbackBuffer(null);
        cameraHelper.setPreviewCallback(null);
        cameraHelper.stopPreview();
        Log.i(logTag, "return stopPreview()");
        LogUtil.writeLog("return stopPreview()");
    }

    private void releaseCamera() {
        Log.i(logTag, "enter releaseCamera()");
        LogUtil.writeLog("enter releaseCamera()");
        cameraHelper.release();
        Log.i(logTag, "return releaseCamera()");
        LogUtil.writeLog("return releaseCamera()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(logTag, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Back wakes a dimmed screen first and otherwise asks to exit, so back never leaves the
     * activity directly; other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (screenOffViewLayout.getVisibility() == View.VISIBLE) {
                turnScreenOn();
            } else {
                showExitDialog();
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Runs every second on the scheduler thread while at least one viewer is connected; it writes
     * txRate and rxRate, which commandHandler reads on the main thread.
     */
    TimerTask trafficTask = new TimerTask() {
        @Override
        public void run() {
            if (channelCount > 0) {
                computeTxRate();
                computeRxRate();
                Log.e("Working", "tx:" + txRate);
                Log.e("Working", "rx:" + rxRate);
            }

        }
    };

    @Override
    protected void onPause() {
        Log.d(logTag, "onPause");
        LogUtil.writeLog("onPause");
        super.onPause();
        MobclickAgent.onPause(this);
        // Stops shake detection while the activity is not in front.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        Log.d(logTag, "app pid:" + Process.myPid() + ",onResume");
        LogUtil.writeLog("app pid:" + Process.myPid() + ",onResume");
        userQuitting = false;
        super.onResume();
        MobclickAgent.onResume(this);
        // Restarts the 30 s countdown to dimming each time the activity returns.
        uiHandler.removeCallbacks(screenOffTask);
        uiHandler.postDelayed(screenOffTask, 30000);
        if (sensorManager != null) {
            try {
                // Linear acceleration removes gravity, so a resting device reads near zero and
                // only motion exceeds the shake threshold; failures are only printed.
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        Log.d(logTag, "onStop");
        LogUtil.writeLog("onStop");

        // If the surface was never created before the activity stopped, the preview must use the
        // off-screen texture, and the first-start path in surfaceCreated is skipped.
        if (!surfaceCreatedOnce) {
            surfaceLost = true;
            needsPreviewStart = false;
        }
        uiHandler.removeCallbacks(screenOffTask);
        super.onStop();
    }

    private void registerReceivers() {
        try {
            IntentFilter filter = new IntentFilter("connectservice");
            filter.setPriority(200);
            IntentFilter upgradeFilter = new IntentFilter("com.taltavik.athome.avs.intent.action.VERSION_UPGRADE");
            // Listens for the version upgrade broadcast; releaseResources unregisters this
            // receiver and systemReceiver.
            registerReceiver(versionUpgradeReceiver, upgradeFilter);

            IntentFilter userFilter = new IntentFilter();
            userFilter.addAction(INTENTACTION_CHANGE_USERINFO);
            userFilter.addAction(INTENTACTION_EXIT);
            userFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            userFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            userFilter.addAction(Intent.ACTION_SCREEN_OFF);
            userFilter.addAction(Intent.ACTION_SCREEN_ON);
            userFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            userFilter.addAction(Intent.ACTION_SHUTDOWN);
            registerReceiver(systemReceiver, userFilter);
        } catch (Exception e) {
            Log.e(logTag, e.toString());
            LogUtil.writeLog(e.toString());
        }
    }

    private CrashReport.UserStrategy crashStrategy;
    private boolean surfaceLost;
    private boolean surfaceCreatedOnce;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(logTag, "surfaceCreated");
        LogUtil.writeLog("surfaceCreated");
        // Marks that a surface has existed, which onStop checks; surfaceLost goes back to false so
        // startPreview targets the surface holder again.
        surfaceCreatedOnce = true;
        surfaceLost = false;
        if (needsPreviewStart) {
            startPreview();
            needsPreviewStart = false;
        } else {
            // On later creations the preview is restarted to move it from the off-screen texture
            // back onto the new surface.
            stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(logTag, "surfaceChanged,width:" + width + ",height:" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(logTag, "surfaceDestroyed");
        LogUtil.writeLog("surfaceDestroyed");
        // Moves the preview onto the off-screen texture so capture continues while the view is
        // hidden; skipped when the user is quitting or on API 10 and below.
        surfaceLost = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && !userQuitting) {
            stopPreview();
            startPreview();
        }

    }

    private int batteryLevel;
    private int videoQualityLevel;
    private int resolutionSetting;
    private int nightVisionMode;
    private OrientationEventListener orientationListener;
    /**
     * Starts at ROTATION_90, which startPreview maps to display orientation 0.
     */
    private int rotationMode = Surface.ROTATION_90;

    private CustomCommandHandler commandSender;

    @Override
    public void onMotionDetectState(MotionDetectState motionDetectState) {
        Log.d(logTag, "onMotionDetectState : " + motionDetectState.toString());
        LogUtil.writeLog("onMotionDetectState : " + motionDetectState.toString());
        // START and STOP update the alarm button; a detected motion is only logged and counted.
        switch (motionDetectState) {
            case START:
                updateAlarmButton(true);
                break;

            case STOP:
                updateAlarmButton(false);
                break;

            case MOTIONDECTED:
                Log.e(logTag, "motion happened!");
                LogUtil.writeLog("motion happened!");
                MobclickAgent.onEvent(Working.this, "motion");
                break;
        }
    }

    @Override
    public void onRecordState(RvsRecordType rvsRecordType, RvsRecordState rvsRecordState) {
        Log.d(logTag, "onRecordState : " + rvsRecordType.toString() + "," + rvsRecordState.toString());
        LogUtil.writeLog("onRecordState : " + rvsRecordType.toString() + "," + rvsRecordState.toString());
        // Only timing records change the record button; other record types are only logged.
        if (rvsRecordType.equals(RvsRecordType.TIMINGRECORD)) {
            switch (rvsRecordState) {
                case START:
                    updateRecordButton(true);
                    break;

                case STOP:
                    updateRecordButton(false);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Called from the SDK's thread: requests one fresh frame from previewCallback, waits up to 500
     * ms, and encodes it as JPEG; if the lock is busy it returns null at once.
     */
    @Override
    public byte[] onGetOneJpegFrame(int type) {
        Log.d(logTag, "onGetOneJpegFrame,jpeg type:" + type);
        LogUtil.writeLog("onGetOneJpegFrame,jpeg type:" + type);
        byte[] jpegFormatData = null;

        if (!frameLock.tryLock()) {
            Log.e(logTag, "get yuvlock failed,ret null");
            LogUtil.writeLog("get yuvlock failed,ret null");
        } else {

            try {
                frameRequested = true;
                // Without a fresh frame in time, an older one is not sent as the current picture.
                if (!frameReady.await(500, TimeUnit.MILLISECONDS)) {
                    yuvData = null;
                }
            } catch (InterruptedException e) {
                Log.e(logTag, "get yuv thread interupt");
                LogUtil.writeLog("get yuv thread interupt");
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            YuvImage image;
            try {
                if (yuvData == null) {
                    Log.e(logTag, "yuvData is null");
                    LogUtil.writeLog("yuvData is null");
                    return jpegFormatData;
                }
                int yuv_width, yuv_height;
                // The size comes from the NV21 length (w*h*3/2): 1,382,400 bytes is 1280x720,
                // 460,800 is 640x480, 115,200 is 320x240, and any other length is assumed to be
                // the current video size.
                if (yuvData.length == 1382400) {
                    yuv_width = 1280;
                    yuv_height = 720;
                } else if (yuvData.length == 460800) {
                    yuv_width = 640;
                    yuv_height = 480;
                } else if (yuvData.length == 115200) {
                    yuv_width = 320;
                    yuv_height = 240;
                } else {
                    yuv_width = videoWidth;
                    yuv_height = videoHeight;
                    LogUtil.writeLog("yuv_width:" + yuv_width + ",yuv_height:" + yuv_height + ",yuvData.length:" + yuvData.length);
                }

                image = new YuvImage(yuvData, previewFormat, yuv_width, yuv_height, null);

                Rect r = new Rect(0, 0, yuv_width, yuv_height);
                // Type 0 gives quality 100 and type 1 quality 60; any other type except 2 writes
                // nothing and returns an empty, non-null array.
                if (type == 0) {

                    image.compressToJpeg(r, 100, baos);
                } else if (type == 1) {

                    image.compressToJpeg(r, 60, baos);
                } else if (type == 2) {

                    // Type 2 makes a small preview: quality 30, decoded with subsampling (640/4 =
                    // 160x120, 320/2 = 160x120, 1280/8 = 160x90) and recompressed at 30; a failed
                    // decode throws and the catch returns null.
                    image.compressToJpeg(r, 30, baos);

                    BitmapFactory.Options option = new BitmapFactory.Options();
                    if (yuv_width == 640) {
                        option.inSampleSize = 4;
                    } else if (yuv_width == 320) {
                        option.inSampleSize = 2;
                    } else if (yuv_width == 1280) {
                        option.inSampleSize = 8;
                    }

                    jpegFormatData = baos.toByteArray();
                    baos.reset();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(jpegFormatData, 0, jpegFormatData.length, option);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);

                }
                jpegFormatData = baos.toByteArray();
            } catch (Exception ex) {
                ex.printStackTrace();
                jpegFormatData = null;
            } finally {
                try {
                    baos.close();
                } catch (IOException e) {
                }
                // Runs even on the early return above, so the lock taken at entry is always
                // released.
                frameLock.unlock();
            }

            Log.d(logTag, "onGetOneJpegFrame -end");
            LogUtil.writeLog("onGetOneJpegFrame -end");
        }
        return jpegFormatData;
    }

    @Override
    public void onSetStreamQuality(long remoteCid, long requestId, int channel, int bitType, int streamWidth, int streamHeight, int fps, int quality, int ret) {

    }

    @SuppressLint("NewApi")
    @Override
    public void onSwitchFrontRearCamera(long remoteCid, long requestId, int operType) {
        Log.d(logTag, "SwitchFrontRearCamera");
        LogUtil.writeLog("SwitchFrontRearCamera");
        // Froyo has no camera enumeration API and one camera leaves nothing to switch to, so both
        // report UNSUPPORT.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO || Camera.getNumberOfCameras() < 2) {
            command.submitProcessResult(remoteCid, requestId, operType, Command.ResultCode.UNSUPPORT);
        } else {
            flashOn = false;
            torchOn = false;
            // The new facing is used by restartCamera's initCamera but not saved to preferences
            // here; both light flags are cleared because the other camera starts dark.
            frontCamera = !frontCamera;
            restartCamera();
            setFlashlight(false);
            command.submitProcessResult(remoteCid, requestId, operType, Command.ResultCode.OK);
        }
    }

    private boolean flashOn = false;
    private boolean frontCamera = false;

    @Override
    public void onSetUserInfo(String username, String pwd) {
        streamer.setUserNameAndPwd(username, pwd);
    }

    @Override
    public void onSwitchTorch(long remoteCid, long requestId, int operType) {
        Log.d(logTag, "onSwitchTorch,cameraId=" + cameraId);
        LogUtil.writeLog("onSwitchTorch,cameraId=" + cameraId);
        // The front camera has no LED, so its "torch" is the full-screen flash activity; the back
        // camera toggles its flash through the camera wrapper, and OK is reported in both cases.
        if (frontCamera) {
            setFlashlight(!torchOn);
            torchOn = (torchOn == true) ? false : true;
        } else {
            Camera.Parameters params = cameraHelper.getParameters();
            cameraHelper.setFlashLight(params, !flashOn);
            flashOn = (flashOn == true) ? false : true;
        }
        command.submitProcessResult(remoteCid, requestId, operType, Command.ResultCode.OK);
    }

    /**
     * The parameter shadows the field of the same name; only the front flash screen is opened or
     * closed here, and flags are left to the callers.
     */
    private void setFlashlight(boolean flashOn) {
        if (flashOn) {
            openFlash();
        } else {
            closeFlash();
        }
    }

    private void openFlash() {
        LogUtil.writeLog("openflash");
        Intent intent = new Intent(Working.this, FrontFlashActivity.class);
        startActivity(intent);
        // Restores normal brightness so the white flash screen actually lights the scene.
        turnScreenOn();
    }

    private void closeFlash() {
        LogUtil.writeLog("closeflash");
        // Broadcast for the flash screen to close itself; turnScreenOff, a camera switch and the
        // last viewer leaving all send it.
        Intent intent = new Intent("FrontFlashActivityFINISH");
        sendBroadcast(intent);
    }


    private void setTorchMode(boolean isOpen) {
        Camera.Parameters params = cameraHelper.getParameters();
        // Parameters are applied only when the camera reports flash modes; otherwise the state is
        // just logged.
        if (params != null && params.getSupportedFlashModes() != null) {
            if (isOpen) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            cameraHelper.setParameters(params);
        } else {
            Log.e(logTag, "get params :" + params + ", or not support flash");
            LogUtil.writeLog("get params :" + params + ", or not support flash");
        }
    }

    @Override
    public void onSwtichColorMode(long remoteCid, long requestId, int operType) {
        Log.d(logTag, "from client :" + remoteCid);
        // Colour mode switching is offered only above API 10.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            frameProcessor.switchColorMode();
            command.submitProcessResult(remoteCid, requestId, operType, Command.ResultCode.OK);
        } else {
            command.submitProcessResult(remoteCid, requestId, operType, Command.ResultCode.UNSUPPORT);
        }
    }

    @Override
    public void onEmailStateChange(boolean enable) {
    }

    @Override
    public void onPushStateChange(boolean enable) {
    }

    @Override
    public void onAuthResult(AuthState authState, RvsError rvsError) {
    }

    @Override
    public void onRemoteViewerStateChange(long remoteCid, RemoteViewerState state, RvsError error) {
    }

    /**
     * Stores the state for the ad check and routes status text through uiHandler; INIT is shown as
     * connecting, and unlisted states set the text directly.
     */
    @Override
    public void onLoginResult(LoginState state, int progress, LoginError error) {
        Log.i(logTag, "login state:" + state.toString() + ",progress:" + progress + ",error:" + error.intValue());
        LogUtil.writeLog("login state:" + state.toString() + ",progress:" + progress + ",error:" + error.intValue());
        loginState = state;
        switch (state) {
            case INIT:
            case CONNECTING:
                uiHandler.sendEmptyMessage(CONNECTING);
                break;
            case CONNECTED:
                uiHandler.sendEmptyMessage(CONNECTED);
                break;
            case DISCONNECT:
                uiHandler.sendEmptyMessage(DISCONNECTED);
                break;
            default:
                connectStatusView.setText(R.string.conneting);
                break;
        }
    }

    /**
     * Maps the sensor angle to a display rotation: 45–135 degrees gives ROTATION_270 with a
     * 180-degree preview, 225–315 gives ROTATION_90 with 0; other angles, including unknown (-1),
     * keep the last mode, so 100 degrees gives 270 and 180 degrees changes nothing.
     */
    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(this) {
            private int lastRotationMode;

            @Override
            public void onOrientationChanged(int orientation) {
                if (45 <= orientation && orientation < 135) {
                    rotationMode = Surface.ROTATION_270;
                    // lastRotationMode starts at 0, which matches neither mode, so the first
                    // reading in a covered range always sets the display orientation; later it is
                    // reset only on a change.
                    if (lastRotationMode != rotationMode) {
                        lastRotationMode = rotationMode;
                        cameraHelper.setDisplayOrientation(180);
                    }
                } else if ((135 <= orientation && orientation < 225)) {

                } else if (225 <= orientation && orientation < 315) {
                    rotationMode = Surface.ROTATION_90;
                    if (lastRotationMode != rotationMode) {
                        lastRotationMode = rotationMode;
                        cameraHelper.setDisplayOrientation(0);
                    }
                }


            }
        };

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    private int appUid;

    private boolean trafficTimerStarted;

    /**
     * Two threads; only the traffic timer uses it, and releaseResources shuts it down.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    /**
     * Starts sampling at most once per activity; appUid selects the per-app counters used by
     * TrafficStats.
     */
    private void startTrafficTimer(Context context) {
        if (!trafficTimerStarted) {
            appUid = DeviceUtil.getAppUid(this);

            scheduler.scheduleAtFixedRate(trafficTask, 0, 1, TimeUnit.SECONDS);
            trafficTimerStarted = true;
        }
    }

    private long curTxBytes;
    private long lastTxBytes;
    private long txRate;
    private long lastRxBytes;
    private long curRxBytes;
    private long rxRate;

    /**
     * The first call only stores the counter; later calls store bytes sent since the previous
     * second. Example: 1,000,000 then 1,064,000 gives txRate 64,000 B/s and a return value of
     * 512,000 bits.
     */
    private long computeTxRate() {
        long uidTxBytes = TrafficStats.getUidTxBytes(appUid);
        // A stored counter of 0 is treated as unset, so each call re-seeds until a non-zero
        // reading arrives.
        if (lastTxBytes == 0) {
            lastTxBytes = uidTxBytes;
        } else {
            curTxBytes = uidTxBytes;
            txRate = (curTxBytes - lastTxBytes) / 1;
            lastTxBytes = curTxBytes;
        }
        return txRate * 8;
    }

    /**
     * Same scheme as computeTxRate for received bytes; callers use the rxRate field, not the bit
     * value returned.
     */
    private long computeRxRate() {
        long uidRxBytes = TrafficStats.getUidRxBytes(appUid);
        if (lastRxBytes == 0) {
            lastRxBytes = uidRxBytes;
        } else {
            curRxBytes = uidRxBytes;
            rxRate = (curRxBytes - lastRxBytes) / 1;
            lastRxBytes = curRxBytes;
        }
        return rxRate * 8;
    }

    /**
     * Maps size and quality level to bits per second: for 1280x720, level 0 gives 384k, 2 gives
     * 1280k and others 768k; for 640x480, level 0 gives 128k, 2 gives 1024k and others 512k; any
     * other size gives 512k.
     */
    private int bitrateForResolution(int width, int height, int level) {
        int bitrate = 512 * 1000;
        if (width == 1280 && height == 720) {
            if (level == 2) {
                bitrate = 1280 * 1000;
            } else if (level == 0) {
                bitrate = 384 * 1000;
            } else {
                bitrate = 768 * 1000;
            }
        } else if (width == 640 && height == 480) {
            if (level == 2) {
                bitrate = 1024 * 1000;
            } else if (level == 0) {
                bitrate = 128 * 1000;
            }
        }
        return bitrate;
    }

    @Override
    public void onPayStatusCallback(int payResult) {
        Log.d(logTag, "onPayStatusCallback status:" + payResult);
        LogUtil.writeLog("onPayStatusCallback status:" + payResult);
        // The raw result is stored first; 1 then tries 720p when the back camera is known to
        // support it on Jelly Bean or later, and any other value drops to 640x480 with quality
        // level 1.
        prefs.edit().putInt("isAvsCloudBuy", payResult).commit();
        if (payResult == 1) {
            if (DeviceUtil.isJellyBeanOrAbove()) {
                backSupportHd = prefs.getString("back_support_hd", null);
                if (backSupportHd != null && backSupportHd.equals("support")) {
                    resetResolution(4);
                }
            }
        } else {
            resetResolution(1);
            prefs.edit().putInt("VideoQualityLevel", 1).commit();
        }
    }


    private int measuredWidth = 0;
    private int powerSaveMode = 0;

    private void updateRecordButton(boolean enable) {
        if (enable) {
            Drawable drawable = resources.getDrawable(R.drawable.autotrigger_on);
            // setCompoundDrawables uses the drawable's own bounds, so they are set to its minimum
            // size first or the icon would not appear.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            recordToggleButton.setCompoundDrawables(drawable, null, null, null);
            recordToggleButton.setText(R.string.motionEnable);
            recordToggleButton.setTextColor(resources.getColor(R.color.autotrigger_on));
        } else {
            Drawable drawable = resources.getDrawable(R.drawable.autotrigger_off);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            recordToggleButton.setCompoundDrawables(drawable, null, null, null);
            recordToggleButton.setText(R.string.motionDisable);
            recordToggleButton.setTextColor(resources.getColor(R.color.autotrigger_off));
        }
    }

    private void updateAlarmButton(boolean enable) {
        if (enable) {
            Drawable drawable = resources.getDrawable(R.drawable.notify_on);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            alarmToggleButton.setCompoundDrawables(drawable, null, null, null);
            alarmToggleButton.setText(R.string.alarmEnable);
            alarmToggleButton.setTextColor(resources.getColor(R.color.autotrigger_on));
        } else {
            Drawable drawable = resources.getDrawable(R.drawable.notify_off);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            alarmToggleButton.setCompoundDrawables(drawable, null, null, null);
            alarmToggleButton.setText(R.string.alarmDisable);
            alarmToggleButton.setTextColor(resources.getColor(R.color.autotrigger_off));
        }
    }

    /**
     * Byte frame for the second pan protocol; onPTZorMove overwrites only the byte at index 7 to
     * choose the direction and sends the rest unchanged.
     */
    private byte[] ptzFrame = new byte[]{0x11, 0x01, 0x55, 0x01, 0x02, 0x07, 0x02, 0x00, 0x11, (byte) 0x88, (byte) 0x88, (byte) 0x88, 0x0, 0x0, 0x0, 0x0d, 0x0a
    };

    /**
     * Pans an attached BLE mount: only part 0 with a non-zero operation while connected; the sign
     * of the operation sets the direction, and the stored bluetooth_type selects the protocol.
     */
    @Override
    public void onPTZorMove(long remoteCid, int method, int part, int operation, int first, int second) {
        Log.d(logTag, "from client :" + remoteCid + ",type:" + part + ",PorAxis_X:" + operation + ",TorAxis_Y:" + first + ",ZorAxis_Z:" + second);
        if (part == 0) {
            if (bleConnected && operation != 0) {
                switch (bleType) {
                    case "baoli":
                        if (operation > 0) {
                            // Steps by 4 inside 0–72: at 36 a positive move gives 40 and sends
                            // "A40\n"; at 72 a positive move stays at 72, and at 0 a negative move
                            // stays at 0; %02d pads, so 4 is sent as "A04".
                            if ((panPosition > 0 && panPosition < 72) || panPosition == 0) {
                                panPosition += 4;
                            }
                            ptzCommand = "A" + String.format("%02d", panPosition) + "\n";
                        } else {
                            if ((panPosition > 0 && panPosition < 72) || panPosition == 72) {
                                panPosition -= 4;
                            }
                            ptzCommand = "A" + String.format("%02d", panPosition) + "\n";
                        }
                        if (bleHelper != null) {
                            bleHelper.writeString(ptzCommand);
                        }
                        break;

                    case "schen":
                        if (operation > 0) {
                            // 0 at index 7 for a positive move and 1 for a negative one.
                            ptzFrame[7] = 0x0;
                            if (bleHelper != null) {
                                bleHelper.writeBytes(ptzFrame);
                            }
                        } else {
                            ptzFrame[7] = 0x1;
                            if (bleHelper != null) {
                                bleHelper.writeBytes(ptzFrame);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Offered once on Jelly Bean and later while hardware encoding is not recorded as chosen;
     * either button sets "codechint" so it is not shown again, and Switch also stores "success"
     * and offers a restart.
     */
    private void showHardCodecPrompt() {
        String result = prefs.getString("mediacodec", null);
        boolean codechint = prefs.getBoolean("codechint", false);
        if (!"success".equals(result)) {
            if (!codechint) {
                new AlertDialog.Builder(Working.this).setTitle(R.string.alert_title)
                        .setMessage(R.string.hardcodec_test)
                        .setPositiveButton(R.string.Switch, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                prefs.edit().putBoolean("codechint", true).commit();
                                prefs.edit().putString("mediacodec", "success").commit();
                                showRebootDialog();
                            }
                        }).setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        prefs.edit().putBoolean("codechint", true).commit();
                    }
                }).create().show();
            }
        }
    }

    private void showRebootDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.codec_reboot_layout, null);
        new AlertDialog.Builder(Working.this).setTitle(R.string.alert_title)
                .setView(view)
                .setPositiveButton(R.string.rebootNow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        userQuitting = true;
                        Log.i(logTag, "user quit");
                        LogUtil.writeLog("user quit");
                        // The exit is posted so it runs after the dialog's click handler has
                        // returned.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                killProcessOnExit = true;
                                exitApp();
                            }
                        });
                    }
                }).setNeutralButton(R.string.rebootLater, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
            }
        }).create().show();
    }

    /**
     * Shake-triggered autofocus: the first event seeds the last values, a jump above 2.0 on X or Z
     * (Y is ignored) triggers focus at most once per 5000 ms, and only in auto or macro mode.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        if (!sensorInitialized) {
            lastSensorX = x;
            lastSensorY = y;
            lastSensorZ = z;
            sensorInitialized = true;
        }
        float deltaSensorX = Math.abs(lastSensorX - x);
        float deltaSensorY = Math.abs(lastSensorY - y);
        float deltaSensorZ = Math.abs(lastSensorZ - z);

        if (deltaSensorX > SENSOR_SHAKE_THRESHOLD || deltaSensorZ > SENSOR_SHAKE_THRESHOLD) {
            long currentShakeTime = System.currentTimeMillis();
            // Within the cooldown the method returns before updating the last values, so the next
            // event is compared with the reading from before the shake.
            if ((currentShakeTime - lastShakeTime) < SENSOR_SHAKE_INTERVAL) {
                return;
            }
            lastShakeTime = currentShakeTime;
            try {
                if (cameraParams != null) {
                    String currentFocusMode = cameraParams.getFocusMode();
                    if (Camera.Parameters.FOCUS_MODE_AUTO.equals(currentFocusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(currentFocusMode)) {
                        cameraHelper.requestAutoFocus(autoFocusCallback);
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "autoFocus failed," + e.getMessage());
                LogUtil.writeLog("autoFocus failed," + e.getMessage());
            }
        }

        lastSensorX = x;
        lastSensorY = y;
        lastSensorZ = z;
    }

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            Log.e(logTag, "autofcs callback");
            LogUtil.writeLog("autofcs callback");
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * The dialog offers to invert the boot-start setting read when the menu opened; OK stores the
     * inverted value and Cancel rewrites the current value, leaving it unchanged.
     */
    private void showBootDialog() {
        inflater = LayoutInflater.from(this);
        Log.i(logTag, "enter showbootDiaolog, bootFlag:" + bootFlag);
        LogUtil.writeLog("enter showbootDiaolog, bootFlag:" + bootFlag);
        if (bootFlag) {
            bootDialogView = inflater.inflate(R.layout.boot_close_layout, null);
            bootButtonText = getResources().getString(R.string.ok);
        } else {
            bootDialogView = inflater.inflate(R.layout.boot_open_layout, null);
            bootButtonText = getResources().getString(R.string.boot_self_ok_btn);
        }
        new AlertDialog.Builder(this).setTitle(R.string.alert_title)
                .setView(bootDialogView)
                .setPositiveButton(bootButtonText, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (bootFlag) {
                            prefs.edit().putBoolean("bootcompleted", false).commit();

                        } else {
                            prefs.edit().putBoolean("bootcompleted", true).commit();

                        }
                        Toast.makeText(Working.this, getResources().getString(R.string.boot_self_set_success), Toast.LENGTH_SHORT).show();

                    }

                }).setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        if (bootFlag) {
                            prefs.edit().putBoolean("bootcompleted", true).commit();
                        } else {
                            prefs.edit().putBoolean("bootcompleted", false).commit();
                        }
                    }
                }).create().show();

        Log.i(logTag, "return showbootDiaolog, bootFlag:" + bootFlag);
        LogUtil.writeLog("return showbootDiaolog, bootFlag:" + bootFlag);
    }

    /**
     * Confirming exits through the user path: userQuitting is set and the process is killed after
     * teardown.
     */
    private void showExitDialog() {
        menuLayout.setVisibility(View.GONE);
        String title = getResources().getString(R.string.alert_title);
        String applcation = getString(R.string.exit) + getString(R.string.at_home_streamer);
        String msg = applcation + "?";
        AlertDialog.Builder dialog = new AlertDialog.Builder(Working.this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int i) {
                userQuitting = true;
                Log.i(logTag, "user quit");
                LogUtil.writeLog("user quit");
                killProcessOnExit = true;
                exitApp();
            }
        });
        dialog.setNeutralButton(R.string.Cancel, null);
        dialog.create().show();
    }

    /**
     * 1 selects 640x480 and 4 selects 1280x720; the same size or lite mode returns early, and any
     * other value changes no size but still rebuilds the pipeline below.
     */
    private void resetResolution(int frameSize) {
        Log.i(logTag, "enter resetResolution(),resolution:" + frameSize);
        LogUtil.writeLog("enter resetResolution(),resolution:" + frameSize);
        if (liteMode) {
            return;
        }
        if (frameSize == 1) {
            if (videoWidth == 640 && videoHeight == 480) {
                return;
            } else {
                videoWidth = 640;
                videoHeight = 480;
                prefs.edit().putInt("last_resolution", 1).commit();
            }
        } else if (frameSize == 4) {
            if (videoWidth == 1280 && videoHeight == 720) {
                return;
            } else {
                videoWidth = 1280;
                videoHeight = 720;
                prefs.edit().putInt("last_resolution", 4).commit();
                // Switching to 720p also updates the codec label to hardware encoding.
                uiHandler.sendEmptyMessage(HARD_CODEC);
            }
        }
        // The preview stops before the VideoHandler is replaced, so no frame reaches a released
        // handler; the new one is sized before the preview restarts at the new size.
        stopPreview();
        recreateFrameProcessor();
        frameProcessor.adjustResolution();
        startPreview();
        Log.i(logTag, "return resetResolution(), videoWidth:" + videoWidth + ",videoHeight:" + videoHeight);
        LogUtil.writeLog("return resetResolution(), videoWidth:" + videoWidth + ",videoHeight:" + videoHeight);
    }

    /**
     * Probes the open camera's preview sizes for 1280x720 once per facing and caches "support" or
     * "notsupport" in preferences; the front camera is probed only outside lite mode.
     */
    private void checkSupportedHd() {
        LogUtil.writeLog("#####################:" + DeviceUtil.getPreviewSizesString(cameraParams).toString());
        if (!frontCamera && backSupportHd == null) {
            StringBuilder sizeStr = DeviceUtil.getPreviewSizesString(cameraParams);
            Log.i(logTag, "camera support previews:" + sizeStr.toString());
            LogUtil.writeLog("camera support previews:" + sizeStr.toString());
            // Back HD also needs Jelly Bean or later; otherwise definition 1 is advertised and
            // "notsupport" stored, even if the size exists.
            if (sizeStr.toString().contains("1280x720") && DeviceUtil.isJellyBeanOrAbove()) {
                updateCameraCapacity(2);
                prefs.edit().putString("back_support_hd", "support").commit();
                Log.i(logTag, "getSupportedPreviewSizes, back cam support hd!");
            } else {
                updateCameraCapacity(1);
                prefs.edit().putString("back_support_hd", "notsupport").commit();
                Log.i(logTag, "getSupportedPreviewSizes, back cam not support hd!");
                LogUtil.writeLog("getSupportedPreviewSizes, back cam not support hd!");
            }
        }
        if (!liteMode && frontCamera && frontSupportHd == null) {
            if (DeviceUtil.getPreviewSizesString(cameraParams).toString().contains("1280x720")) {
                prefs.edit().putString("front_support_hd", "support").commit();
                Log.i(logTag, "getSupportedPreviewSizes, front cam support hd!");
                LogUtil.writeLog("getSupportedPreviewSizes, front cam support hd!");
            } else {
                // Only the negative result is copied into the field here, which
                // updateFixedPreviewFlag needs right away; a positive result is read back from
                // preferences on the next startPreview.
                frontSupportHd = "notsupport";
                prefs.edit().putString("front_support_hd", "notsupport").commit();
                Log.i(logTag, "getSupportedPreviewSizes, back cam not support hd!");
                LogUtil.writeLog("getSupportedPreviewSizes, front cam not support hd!");
            }
        }
    }

    /**
     * Picks a preview size in four tiers: an exact match is only cached; otherwise the first size
     * sharing the width or the height, then the first with a width strictly between width/2 and
     * 3*width/2, then the first listed size, and each of these rebuilds the VideoHandler.
     */
    private void chooseDefaultPreviewSize(Camera.Parameters params, int width, int height) {

        List<Camera.Size> list = params.getSupportedPreviewSizes();
        for (Camera.Size s : list) {
            if (s.width == width && s.height == height) {
                prefs.edit().putInt("default_wh", width * height).commit();
                return;
            }
        }
        // Example: asking for 640x480 with [1280x720, 640x360] finds no exact match, and this tier
        // picks 640x360 because its width matches.
        for (Camera.Size s : list) {
            if (s.width == width || s.height == height) {
                videoWidth = s.width;
                videoHeight = s.height;
                prefs.edit().putInt("default_wh", s.width * s.height).commit();
                recreateFrameProcessor();
                frameProcessor.adjustResolution();
                return;
            }
        }
        for (Camera.Size s : list) {
            if (s.width > width / 2 && s.width < width * 3 / 2) {
                videoWidth = s.width;
                videoHeight = s.height;
                prefs.edit().putInt("default_wh", s.width * s.height).commit();
                recreateFrameProcessor();
                frameProcessor.adjustResolution();
                return;
            }
        }
        // The last resort is not cached in default_wh, so the search runs again on the next
        // startPreview.
        videoWidth = list.get(0).width;
        videoHeight = list.get(0).height;
        recreateFrameProcessor();
        frameProcessor.adjustResolution();

    }

    /**
     * Releases the old VideoHandler before building one with the current size, format and memory
     * figure.
     */
    private void recreateFrameProcessor() {
        frameProcessor.release();
        frameProcessor = null;
        frameProcessor = new VideoHandler(Working.this, videoWidth, videoHeight, previewFormat, prefs, uiHandler, availMemory);
    }

    @Override
    public void onTimeRecordSettingUpdate(RvsTimeRecordInfo info) {
        if (info != null && info.getScheduleSettings() != null) {
            for (ScheduleSetting setting : info.getScheduleSettings()) {
                Log.i(logTag, "time record:" + setting.isEnable() + "," + setting.getStartSecond() + "," + setting.getEndSecond() + "," + setting.getWeekFlag());
                LogUtil.writeLog("time record:" + setting.isEnable() + "," + setting.getStartSecond() + "," + setting.getEndSecond() + "," + setting.getWeekFlag());
            }
        }
    }

    @Override
    public void onMotionDetectSettingUpdate(RvsAlarmRecordInfo info) {
        if (info != null && info.getScheduleSettings() != null) {
            for (ScheduleSetting setting : info.getScheduleSettings()) {
                Log.i(logTag, "alarm record:" + setting.isEnable() + "," + setting.getIntervalValue() + "," + setting.getStartSecond() + "," + setting.getEndSecond() + "," + setting.getWeekFlag());
                LogUtil.writeLog("alarm record:" + setting.isEnable() + "," + setting.getIntervalValue() + "," + setting.getStartSecond() + "," + setting.getEndSecond() + "," + setting.getWeekFlag());
            }
        }
    }

    /**
     * Every touch anywhere restarts the 30 s countdown before normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        uiHandler.removeCallbacks(screenOffTask);
        uiHandler.postDelayed(screenOffTask, 30000);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Looks up the ad views, loads one ad and, once it has loaded, shows it only if the online
     * "IsShowAdmobAd" value is "1", login is connected, no cloud purchase was found at start and a
     * CID existed at start.
     */
    private void initAdView() {
        adContainer = (RelativeLayout) findViewById(R.id.native_ad_space);
        adView = (NativeExpressAdView) findViewById(R.id.native_ad);
        closeAdImage = (ImageView) findViewById(R.id.close_ad);
        adBgView = (TextView) findViewById(R.id.native_ad_bg);
        adBgView.setOnClickListener(this);
        closeAdImage.setOnClickListener(this);
        adListener = new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                LogUtil.writeLog("onAdClosed:");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                LogUtil.writeLog("onAdFailedToLoad: i=" + errorCode);
                adLoaded = false;
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                LogUtil.writeLog("onAdLeftApplication:");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                LogUtil.writeLog("onAdOpened:");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                LogUtil.writeLog("onAdLoaded:");
                adLoaded = true;
                admobConfig = OnlineConfigHelper.getConfigParam(Working.this, "IsShowAdmobAd");
                LogUtil.writeLog("AdListener admobUmengConfig:" + admobConfig);
                LogUtil.writeLog("AdListener isBuyCloud()===================" + isBuyCloud);
                if (admobConfig.equals("1")
                        && loginState == LoginState.CONNECTED
                        && !isBuyCloud
                        && !isCidNone
                        ) {
                    showAd();

                }
            }
        };
        adView.setAdListener(adListener);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        loadAnimations();
    }

    private boolean adLoaded;

    private void loadAnimations() {
        showAdAnim = AnimationUtils.loadAnimation(this, R.anim.default_anim_in);
        hideAdAnim = AnimationUtils.loadAnimation(this, R.anim.default_anim_out);
    }

    /**
     * Shows the ad 5 s later; a repeated call replaces the pending task instead of stacking it.
     */
    private void showAd() {
        LogUtil.writeLog("showAD()");
        uiHandler.removeCallbacks(showAdTask);
        uiHandler.postDelayed(showAdTask, 5000);
    }

    private void closeAd() {
        LogUtil.writeLog("closeAD()");
        adContainer.startAnimation(hideAdAnim);
        adContainer.setVisibility(View.GONE);
        adBgView.setVisibility(View.GONE);
    }

    /**
     * True only when the background-restriction channel list is non-blank and either is "all" or
     * contains this build's channel, the app is in the background (backgroundState 1), and no
     * cloud purchase was found at start.
     */
    private boolean isAdRequired() {
        return CommonUtil.isNotBlank(forbidBackgroundChannel)
                && (forbidBackgroundChannel.equals("all") || forbidBackgroundChannel.contains(ConfigSetting.uemng_chanel))
                && AvsApplication.backgroundState == 1
                && !isBuyCloud;
    }

    private boolean checkCharged() {
        ChargeInfo chargeInfoByPackageId = RvsInternal.getRvsInternalInstance().getChargeInfoByPackageId(-1L, 1);
        // No charge info counts as not charged.
        return chargeInfoByPackageId != null ? chargeInfoByPackageId.isCharged() : false;
    }
}
