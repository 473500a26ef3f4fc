/*
 * Runs a camera-and-microphone streaming Android Service. It opens a camera against an off-screen
 * SurfaceTexture and takes NV21 preview frames through one reused callback buffer. Portrait or
 * flipped frames are rotated, then passed to the inner VideoEncoder (hardware or x264) and, when
 * asked, to motion detection. Microphone PCM goes to the AAC encoder, and received audio is
 * expanded through G711 for playback. Streamer callbacks drive encoding, torch, camera switching
 * and quality changes. onCreate must call openCamera before startCameraPreview, because openCamera
 * builds the encoder and camera that preview uses. JPEG snapshots meet the preview thread through
 * yuvLock and needGetYuvCondt.
 */
package com.taltavik.rvs.streamer.ui;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.taltavik.athome.avs.libavs.X264VideoCodec;
import com.taltavik.rvs.audio.AudioIOHandler;
import com.taltavik.rvs.internal.RvsLog;
import com.taltavik.rvs.streamer.Command;
import com.taltavik.rvs.streamer.Media;
import com.taltavik.rvs.streamer.Streamer;
import com.taltavik.rvs.streamer.bean.RvsAlarmRecordInfo;
import com.taltavik.rvs.streamer.bean.RvsTimeRecordInfo;
import com.taltavik.rvs.streamer.bean.ScheduleSetting;
import com.taltavik.rvs.streamer.callback.AudioCallback;
import com.taltavik.rvs.streamer.callback.CommandCallback;
import com.taltavik.rvs.streamer.callback.CustomDataRecvCallback;
import com.taltavik.rvs.streamer.callback.MediaChannelListener;
import com.taltavik.rvs.streamer.callback.MotionDetectCallback;
import com.taltavik.rvs.streamer.callback.MotionDetectSettingsCallback;
import com.taltavik.rvs.streamer.callback.RecordCallback;
import com.taltavik.rvs.streamer.callback.RevAudioCallback;
import com.taltavik.rvs.streamer.callback.TimeRecordSettingsCallback;
import com.taltavik.rvs.streamer.callback.VideoCallback;
import com.taltavik.rvs.streamer.codec.AACEncoder;
import com.taltavik.rvs.streamer.codec.AudioType;
import com.taltavik.rvs.streamer.codec.G711;
import com.taltavik.rvs.streamer.codec.VideoType;
import com.taltavik.rvs.streamer.constant.JpegType;
import com.taltavik.rvs.streamer.constant.MotionDetectState;
import com.taltavik.rvs.streamer.constant.RvsRecordState;
import com.taltavik.rvs.streamer.constant.RvsRecordType;
import com.taltavik.rvs.streamer.param.AudioProperty;
import com.taltavik.rvs.streamer.param.CameraCapacity;
import com.taltavik.rvs.streamer.param.Capacity;
import com.taltavik.rvs.streamer.param.StreamProperty;
import com.taltavik.rvs.streamer.ui.MediaSurfaceView.VideoSize;
import com.taltavik.rvs.streamer.util.RotateUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subclasses supply getMediaServiceConfigure, which onCreate reads once to pick size, orientation,
 * camera, watermark and optional video parameters.
 */
public abstract class MediaService extends Service implements AudioIOHandler.AuidoCallback,
		AudioCallback, CommandCallback, CustomDataRecvCallback,
		MediaChannelListener, MotionDetectCallback,
		MotionDetectSettingsCallback, RecordCallback, RevAudioCallback,
		TimeRecordSettingsCallback, VideoCallback {
	// 重启相机预览前的延时(毫秒)
	private static final int RESTART_CAM_DELAY = 500;

	/**
	 * Width/height presets; getVideoParam compares a requested size's pixel area against these to
	 * choose a bitrate tier, and MediaServiceConfigure.setVideoSize copies them.
	 */
	protected static final int[] VIDEO_320 = new int[] { 320, 240 };
	protected static final int[] VIDEO_480 = new int[] { 640, 480 };
	protected static final int[] VIDEO_720 = new int[] { 1280, 720 };
	protected static final int[] VIDEO_1080 = new int[] { 1920, 1080 };

	/**
	 * Bitrates in bits per second, one per preset tier; for example 384 * 1000 gives 384000.
	 */
	protected static final int VIDEO_BITRATE_320 = 384 * 1000; // 384kbps
	protected static final int VIDEO_BITRATE_480 = 768 * 1000; // 768kbps
	protected static final int VIDEO_BITRATE_720 = 1024 * 1000; // 1024kbps
	protected static final int VIDEO_BITRATE_1080 = 1728 * 1000; // 1728kbps

	// 音频采样率，默认8k
	public static int audioSampleRateInHz = 8000;
	// 音频参数
	protected int channelConfig = 1;
	/**
	 * channelConfig and bitsPerSample, together with audioSampleRateInHz, feed both AudioProperty
	 * and AACEncoder.init in initMedia.
	 */
	protected int bitsPerSample = 16;

	/**
	 * 视频宽高
	 */
	protected int videoWidth;
	/**
	 * Preview size in camera (landscape) order; portrait mode swaps the pair for the encoder,
	 * StreamProperty and snapshots because frames are rotated.
	 */
	protected int videoHeight;
	/**
	 * Default only until getVideoParam replaces it from the video area, which it skips once
	 * setVideoParam has set customVideoParam.
	 */
	public int videoBitrate = VIDEO_BITRATE_320; // 384kbps
	public int frameRate = 15;
	public int iframeInterval = 30;

	/**
	 * Set only by setVideoParam; while true, getVideoParam leaves videoBitrate untouched.
	 */
	private boolean customVideoParam = false;

	/**
	 * Portrait makes the preview callback rotate every frame and swaps width and height everywhere
	 * downstream.
	 */
	private int screenOritation = Configuration.ORIENTATION_LANDSCAPE;

	/**
	 * 开启背面摄像机 默认开启
	 */
	private boolean mOpenBackCamera = true;
	/**
	 * Null when opening failed or after releaseCamera; every method that touches the camera checks
	 * for null first.
	 */
	private Camera mCamera;
	private int mCameraId;
	/**
	 * previewBuffer is the only buffer queued to the camera, so the camera delivers a frame only
	 * after the callback queues it again; rotateData is reallocated per preview start but replaced
	 * by RotateUtil output in portrait or flipped mode.
	 */
	private byte[] previewBuffer;
	private byte[] rotateData;
	/**
	 * Preview target set in startPreview; created in init before any preview starts.
	 */
	private SurfaceTexture mSurfaceTexture = null;
	private Camera.Parameters mCameraParameters;

	private boolean mIsSupportCameraLight = false;
	private boolean mIsTorchLight = false;

	/**
	 * Drives both the camera's preview format and the buffer size computed in startPreview.
	 */
	protected int previewformat = ImageFormat.NV21;

	/**
	 * Per-camera colour modes; the active one reaches VideoEncoder.setColorMode and is passed to
	 * the hardware encoder with each frame.
	 */
	private int mFrontCameraColorMode = 0;
	private int mBackCameraColorMode = 0;

	/**
	 * needGetYuv is raised by onGetOneJpegFrame and cleared by the preview callback once it has
	 * copied a non-blank frame into yuvData; both fields are only touched under yuvLock.
	 */
	private boolean needGetYuv = false;
	private byte[] yuvData;
	private int yuv_buffersize;

	/**
	 * Set by onYuvDataNotify; when true each frame is also written to media for motion detection.
	 */
	private boolean mInMotionDetect = false;
	private boolean enableTimeWatermark;

	protected Streamer streamer;

	/**
	 * yuvLock guards yuvData and needGetYuv; the condition lets a snapshot request wait for the
	 * next usable frame.
	 */
	private final Lock yuvLock = new ReentrantLock();
	private final Condition needGetYuvCondt = yuvLock.newCondition();
	private AudioIOHandler audioHanlder;
	/**
	 * Receive-side audio stream id stored by onRevAudioStatus and read by onPcmInput.
	 */
	private long revAudioStream = 0;
	/**
	 * Sized by a compile-time constant, so it holds 2048 bytes even though the constant is
	 * declared below it.
	 */
	private byte[] audioData = new byte[PCM_INPUT_SIZE];
	private static final int PCM_INPUT_SIZE = 2048;
	private static final int PCM_OUTPUT_SIZE = 1024;
	/**
	 * Set by onVideoDataNotify; when false and motion detection is off, frames are not handed to
	 * the encoder at all.
	 */
	private boolean mNeedEncodeVideo;
	/**
	 * Audio write channel fetched in initMedia and used by onPcmOutput.
	 */
	private long audioChannel;
	protected Media media;
	/**
	 * Created during field initialisation, so it posts to the Looper of the thread that constructs
	 * the service.
	 */
	private Handler mHandler = new Handler();
	private Runnable mRebootCamTask;
	protected Command command;
	private VideoEncoder mVideoEncoder;

	/**
	 * Toggled by flip() and read on every preview frame, so it takes effect on the next frame.
	 */
	private boolean flip = false;

	/**
	 * Order matters: init creates the SurfaceTexture, configuration is applied to fields,
	 * openCamera builds the media pipeline and opens the camera, then preview starts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		init();
		MediaServiceConfigure msConfig = getMediaServiceConfigure();
		// Without explicit parameters, bitrate is later derived from the video area by
		// getVideoParam and frame rate and interval keep their defaults.
		if (msConfig.isVideoParamSet) {
			setVideoParam(msConfig.getVideoBitrate(),
					msConfig.getFrameRate(), msConfig.getIFrameInterval());
		}
		setDefaultCamera(msConfig.backCameraAsDefault());
		enableTimeWatermark(msConfig.enableTimeWatermark());

		int[] size = msConfig.getVideoSize();
		// openCamera must run before startCameraPreview, since preview needs mCamera and the
		// encoder that openCamera creates.
		openCamera(size[0], size[1], msConfig.getCameraOritation());
		startCameraPreview();
	}

	private void init() {
		/**
		 * 在没有addTarget的情况下，getSurfaceTexture获取不到数据，需要创建一个假的SurfaceTexture才行
		 */
		mSurfaceTexture = new SurfaceTexture(10);
	}

	/**
	 * closeCamera calls into mVideoEncoder and audioHanlder directly, so it relies on openCamera
	 * having run.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		closeCamera();
	}

	/**
	 * 设置默认摄像头
	 * 
	 * @param defaultBackcamera
	 *            true - back camera ; false - front camera
	 */
	public void setDefaultCamera(boolean defaultBackcamera) {
		// Read only by initCamera, initCameraFormat and colour-mode lookups, so it affects the
		// camera on the next open or switch.
		this.mOpenBackCamera = defaultBackcamera;
	}

	/**
	 * 设置默认的视频质量
	 */
	public void setVideoParam(int videoBitRate, int videoFrameRate,
			int videoIFrameInterval) {
		// The encoder and StreamProperty read these fields when openCamera runs, so calls after
		// that change only the stored values; use adjustVideoQuality to change a running encoder.
		this.videoBitrate = videoBitRate;
		this.frameRate = videoFrameRate;
		this.iframeInterval = videoIFrameInterval;

		this.customVideoParam = true;
	}

	/**
	 * 获取此时的视频码率
	 * 
	 * @return bitrate
	 */
	public int getVideoBitrate() {
		return videoBitrate;
	}

	/**
	 * 获取此时的视频采集帧率
	 * 
	 * @return frame rate
	 */
	public int getVideoFrameRate() {
		return frameRate;
	}

	/**
	 * 获取此时的视频关键帧间隔
	 * 
	 * @return i frame interval
	 */
	public int getIframeInterval() {
		return iframeInterval;
	}

	/**
	 * 在已有设置下，更改视频质量
	 * 
	 * @param bitrate
	 *            码率
	 * @param fps
	 *            帧率
	 * @param minInterval
	 *            最小I帧间隔
	 */
	public void adjustVideoQuality(int bitrate, int fps, int minInterval) {
		// Note the argument order: the encoder takes fps first, then bitrate. Does nothing before
		// openCamera has built the encoder.
		if (mVideoEncoder != null) {
			mVideoEncoder.adjustStreamQuality(fps, bitrate, minInterval);
		}
	}

	/**
	 * Picks a bitrate tier by area: 640x480 = 307200 pixels, above 76800 and at most 307200, gives
	 * 768000; 1280x720 = 921600 gives 1024000; 1920x1080 gives 1728000. A non-preset size such as
	 * 800x600 (480000) falls in the 720 tier.
	 */
	private void getVideoParam(int videoWidth, int videoHeight) {
		if (!customVideoParam) {
			int current = videoHeight * videoWidth;
			final int VIDEO_320_SIZE = VIDEO_320[0] * VIDEO_320[1];
			final int VIDEO_480_SIZE = VIDEO_480[0] * VIDEO_480[1];
			final int VIDEO_720_SIZE = VIDEO_720[0] * VIDEO_720[1];

			if (current <= VIDEO_320_SIZE) {
				videoBitrate = VIDEO_BITRATE_320;
			} else if (current > VIDEO_320_SIZE && current <= VIDEO_480_SIZE) {
				videoBitrate = VIDEO_BITRATE_480;
			} else if (current > VIDEO_480_SIZE && current <= VIDEO_720_SIZE) {
				videoBitrate = VIDEO_BITRATE_720;
			} else if (current > VIDEO_720_SIZE) {
				videoBitrate = VIDEO_BITRATE_1080;
			}
		}
	}

	/**
	 * 是否在视频上显示时间水印
	 * 
	 * @param enableTimeWatermark
	 *            true - 显示 ; false - 不显示
	 */
	public void enableTimeWatermark(boolean enableTimeWatermark) {
		// Read by VideoEncoder on every frame, so it takes effect immediately.
		this.enableTimeWatermark = enableTimeWatermark;
	}

	/**
	 * open the default size camera
	 */
	public void openCamera(int screenOritation) {
		// Uses the 640x480 preset.
		openCamera(VIDEO_480[0], VIDEO_480[1], screenOritation);
	}

	/**
	 * open specific size camera
	 * 
	 * @param videoSize
	 *            video size preset
	 * @param screenOritation
	 *            screen orientation
	 */
	public void openCamera(VideoSize videoSize, int screenOritation) {
		// Resolves the preset to a width/height pair through MediaSurfaceView.VideoSize.
		int[] videoSizeArray = VideoSize.getVideoSize(videoSize);
		openCamera(videoSizeArray[0], videoSizeArray[1], screenOritation);
	}

	/**
	 * open specific size camera
	 * 
	 * @param videoWidth
	 *            video width
	 * @param videoHeight
	 *            video height
	 * @param screenOritation
	 *            screen orientation
	 */
	public void openCamera(int videoWidth, int videoHeight, int screenOritation) {
		// Fields are stored first because getVideoParam and initMedia read them; Streamer and
		// Media must be fetched before initMedia uses them.
		this.screenOritation = screenOritation;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		getVideoParam(videoWidth, videoHeight);
		streamer = Streamer.getStreamer();
		media = streamer.getMedia();
		// false keeps echo cancel off, so audioSampleRateInHz keeps its current value.
		initMedia(false);
		media.setVideoCallback(this);
		media.setAudioCallback(this);
		media.setChannelLister(this);
		media.setRecordCallback(this);
		media.setRevAudioCallback(this);
		media.setMotionDetectCallback(this);
		media.setRecordSettingsCallback(this);
		media.setMotionDetectSettingsCallback(this);
		command = streamer.getCommand();
		command.setCallback(this);
		command.setCustomDataRecvCallback(this);

		audioHanlder = AudioIOHandler.getInstance(getApplicationContext());
		// Mic frames arrive in onPcmOutput and playback pulls from onPcmInput, with the two buffer
		// sizes given here.
		audioHanlder.setAuidoCallback(this, PCM_INPUT_SIZE, PCM_OUTPUT_SIZE);
		audioHanlder.startAudio(false, false);

		// Portrait frames are rotated before encoding, so the encoder is built with swapped
		// dimensions: a 640x480 preview encodes at 480x640.
		if (screenOritation == Configuration.ORIENTATION_PORTRAIT) {
			mVideoEncoder = new VideoEncoder(videoHeight, videoWidth);
		} else {
			mVideoEncoder = new VideoEncoder(videoWidth, videoHeight);
		}

		RvsLog.i(MediaService.class, "openCamera()", "start to open camera.");
		// Runs after the encoder exists because initCameraFormat calls mVideoEncoder.setColorMode.
		initCamera();
		RvsLog.i(MediaService.class, "openCamera()", "end of open camera.");
	}

	/**
	 * close Camera, call this in <span
	 * style="color:red;">onDestroy()</span>
	 */
	public void closeCamera() {
		// Preview is stopped before release so no frame reaches the encoder after it is destroyed.
		stopPreview();
		releaseCamera();
		mVideoEncoder.destroy();
		audioHanlder.releaseAudio();
		AACEncoder.destroy();
	}

	/**
	 * Returns a fresh array in camera order, unswapped for portrait.
	 */
	public int[] getVideoSize() {
		return new int[] { videoWidth, videoHeight };
	}

	private void selectCorrectSampleRate() {
	}

	/**
	 * Publishes device capacity, camera capacity, video stream and mic properties to
	 * Streamer/Media, then fetches the audio channel and starts the AAC encoder with the same
	 * audio parameters. Echo cancel mode forces 8000 Hz.
	 */
	private void initMedia(boolean echoCancelMode) {

		Capacity capacity = new Capacity();
		int echoCancelModeInt;
		if (echoCancelMode) {
			echoCancelModeInt = 1;
			audioSampleRateInHz = 8000;
		} else {
			echoCancelModeInt = 0;
			selectCorrectSampleRate();
		}
		capacity.setEchoCancelMode(echoCancelModeInt);
		capacity.setRecordMode(2);
		capacity.setRunMode(3);
		capacity.setTimeZoneMode(0);
		streamer.setCapacity(capacity);

		CameraCapacity cc = new CameraCapacity();
		cc.setStreamType(0);
		cc.setTorchEnable(true);
		media.setCameraCapacity(cc);

		int[] videoSize = getVideoSize();
		StreamProperty sp;
		// Portrait swaps width and height to match the rotated frames the encoder receives.
		if (screenOritation == Configuration.ORIENTATION_PORTRAIT) {
			sp = new StreamProperty(videoSize[1], // width
					videoSize[0], // height
					0, // KeyFrameInterval
					videoBitrate, // videoBitrate
					frameRate, // frameRate
					iframeInterval, // iFrameInterval
					VideoType.H264);// type

		} else {
			sp = new StreamProperty(videoSize[0], // width
					videoSize[1], // height
					0, // KeyFrameInterval
					videoBitrate, // videoBitrate
					frameRate, // frameRate
					iframeInterval, // iFrameInterval
					VideoType.H264);// type
		}
		RvsLog.i(MediaService.class, "initMedia()", "Video param : videoSize = "
				+ videoSize + ", videoBitrate = " + videoBitrate
				+ ", frameRate = " + frameRate + ", iframeInterval = "
				+ iframeInterval);
		media.setCameraStreamProperty(sp);

		AudioProperty ap = new AudioProperty(audioSampleRateInHz,// samplingRate
				channelConfig,// channels
				bitsPerSample,// bitsPerSample
				AudioType.AAC);// type

		RvsLog.i(MediaService.class, "initMedia()",
				"Audio param : audioSampleRateInHz = " + audioSampleRateInHz
				+ ", channelConfig = " + channelConfig + ", bitsPerSample = "
				+ bitsPerSample);
		media.setMicProperty(ap);
		// The channel must be fetched here because onPcmOutput writes to it as soon as audio
		// starts.
		audioChannel = media.getAudioWriteChannel();
		AACEncoder.init(64000, channelConfig, audioSampleRateInHz,
				bitsPerSample);
	}

	/**
	 * Returns the index of the first camera with the requested facing, or -1 when none matches or
	 * enumeration throws.
	 */
	private int findCamera(boolean isFrontCamera) {
		try {
			CameraInfo mCameraInfo = new CameraInfo();
			int cameraCount = Camera.getNumberOfCameras();
			for (int i = 0; i < cameraCount; i++) {
				Camera.getCameraInfo(i, mCameraInfo);
				int facing = isFrontCamera ? CameraInfo.CAMERA_FACING_FRONT
						: CameraInfo.CAMERA_FACING_BACK;
				if (mCameraInfo.facing == facing) {
					return i;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RvsLog.e(
					MediaService.class,
					"findCamera()",
					"can not find "
							+ (isFrontCamera ? "front" : "back") + " camera");
		}
		return -1;
	}

	/**
	 * Above API 8 the camera is chosen by facing from mOpenBackCamera, falling back to index 0
	 * when none matches; at API 8 the no-argument open is used. An open failure leaves mCamera
	 * null and skips format setup.
	 */
	private void initCamera() {
		// SDK版本大于8
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			if (mOpenBackCamera) {
				mCameraId = findCamera(false);
			} else {
				mCameraId = findCamera(true);
			}
			if (mCameraId == -1) {
				mCameraId = 0;
			}
		}

		try {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
				mCamera = Camera.open();
			} else {
				mCamera = Camera.open(mCameraId);
			}
		} catch (Exception e) {
			mCamera = null;
			RvsLog.e(MediaService.class, "initCamera()", "init camera failed.");
		}

		if (mCamera != null) {
			initCameraFormat();
		}
	}

	/**
	 * True for the brand string or when Build exposes a hasSmartBar method; getMethod throws
	 * NoSuchMethodException when absent, giving false.
	 */
	private boolean isMeizu() {
		if ("meizu".equalsIgnoreCase(Build.BRAND)) {
			return true;
		}
		try {
			return Build.class.getMethod("hasSmartBar") != null;
		} catch (final NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * Pushes the colour mode of the camera chosen by mOpenBackCamera into the encoder;
	 * previewformat ends as NV21 on every branch.
	 */
	private void initCameraFormat() {
		previewformat = ImageFormat.NV21;
		if (isMeizu()) {
			previewformat = ImageFormat.NV21;
		}
		if (mOpenBackCamera) {
			mVideoEncoder.setColorMode(mBackCameraColorMode);
			if (mBackCameraColorMode == 2) {
				previewformat = ImageFormat.NV21;
			}
		} else {
			mVideoEncoder.setColorMode(mFrontCameraColorMode);
			if (mFrontCameraColorMode == 2) {
				previewformat = ImageFormat.NV21;
			}
		}
	}

	/**
	 * Stores the mode for the current camera only; the encoder sees it on the next
	 * initCameraFormat or onVideoDataNotify. Only mode 2 restarts the preview.
	 */
	public void switchCameraPreviewColorMode(int mode) {
		if (mOpenBackCamera) {
			mBackCameraColorMode = mode;
		} else {
			mFrontCameraColorMode = mode;
		}
		if (mode == 2) {
			stopPreview();
			previewformat = ImageFormat.NV21;
			startPreview();
		}
	}

	/**
	 * Both callbacks are detached before stopping so no frame is delivered into a releasing
	 * camera.
	 */
	private void releaseCamera() {
		try {
			if (mCamera != null) {
				mCamera.setPreviewCallback(null);
				mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception e) {
			RvsLog.e(MediaService.class, "releaseCamera()",
					"releaseCamera  failed");
		}
	}

	/**
	 * A null list of supported flash modes means no torch; called from startPreview so
	 * onSwitchTorch reflects the camera in use.
	 */
	private void isSupportCameraLight() {
		try {
			if (mCamera != null) {
				final Camera.Parameters cp = mCamera.getParameters();
				final List<String> flashModes = cp.getSupportedFlashModes();
				if (flashModes == null) {
					mIsSupportCameraLight = false;
				} else {
					mIsSupportCameraLight = true;
				}
			}
		} catch (Exception e) {
			mIsSupportCameraLight = false;
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors the per-frame rotation choice in the preview callback.
	 */
	public void flip() {
		flip = !flip;
	}

	/**
	 * Samples 12 random positions and reports true if any is non-zero: an all-zero frame always
	 * gives false, and a frame with mostly non-zero bytes almost always gives true. An empty array
	 * gives false.
	 */
	private boolean checkYUV(byte[] yuv) {
		boolean res = false;
		if (yuv.length > 0) {
			Random r = new Random();
			if (yuv[r.nextInt(yuv.length)] != 0
					|| yuv[r.nextInt(yuv.length)] != 0
					|| yuv[r.nextInt(yuv.length)] != 0
					|| yuv[r.nextInt(yuv.length)] != 0
					|| yuv[r.nextInt(yuv.length)] != 0
					|| yuv[r.nextInt(yuv.length)] != 0
					|| yuv[r.nextInt(yuv.length)] != 0
					|| yuv[r.nextInt(yuv.length)] != 0
					|| yuv[r.nextInt(yuv.length)] != 0
					|| yuv[r.nextInt(yuv.length)] != 0
					|| yuv[r.nextInt(yuv.length)] != 0
					|| yuv[r.nextInt(yuv.length)] != 0) {
				res = true;
			} else {
				res = false;
			}
		}
		return res;
	}

	/**
	 * NV21格式的图像旋转算法
	 * 
	 * @param dst
	 *            destination buffer
	 * @param src
	 *            source buffer
	 * @param srcWidth
	 *            source width
	 * @param srcHeight
	 *            source height
	 */
	public static void nv21_rotate_90(byte[] dst, byte[] src, int srcWidth,
			int srcHeight) {
		// Rotates an NV21 frame 90 degrees clockwise into dst, which must hold srcWidth *
		// srcHeight * 3 / 2 bytes. Luma pixel (j, i) lands in row j, column srcHeight - 1 - i of a
		// srcHeight-wide image; for a 4x2 source, pixel (0,0) goes to dst index 1. The interleaved
		// chroma pairs are split into two planes, each rotated at half size, then re-interleaved.
		int i, j;
		// rotate 90 degree clockwise

		for (i = 0; i < srcHeight; i++) {
			for (j = 0; j < srcWidth; j++) {
				dst[(srcHeight - i - 1) + j * srcHeight] = src[j + i * srcWidth];
			}
		}

		// rotate uv now.

		int nWidth = srcWidth / 2, nHeight = srcHeight / 2;
		// Chroma starts after the luma plane; for 640x480, wh = 307200 and there are 320 * 240 =
		// 76800 chroma pairs.
		int wh = srcWidth * srcHeight;
		int uvHeight = nHeight;
		int uv_size = nWidth * nHeight;

		byte[] tempu = new byte[uv_size];
		byte[] tempv = new byte[uv_size];

		byte[] tempdstu = new byte[uv_size];
		byte[] tempdstv = new byte[uv_size];

		int k = 0;
		// Splits the interleaved chroma pairs, first byte into tempu and second into tempv.
		for (k = 0; k < uv_size; k++) {
			tempu[k] = src[wh + k * 2];
			tempv[k] = src[wh + k * 2 + 1];
		}

		// Same clockwise mapping as luma, using the half-size chroma dimensions.
		for (i = 0; i < uvHeight; i++) {
			for (j = 0; j < nWidth; j++) {
				tempdstu[(uvHeight - i - 1) + j * uvHeight] = tempu[j + i
						* nWidth];
				tempdstv[(uvHeight - i - 1) + j * uvHeight] = tempv[j + i
						* nWidth];
			}
		}

		// Re-interleaves the rotated planes in the same byte order they were read.
		for (k = 0; k < uv_size; k++) {
			dst[wh + k * 2] = tempdstu[k];
			dst[wh + k * 2 + 1] = tempdstv[k];
		}
	}

	/**
	 * YV12格式的图像旋转算法
	 * 
	 * @param dst
	 *            destination buffer
	 * @param src
	 *            source buffer
	 * @param srcWidth
	 *            source width
	 * @param srcHeight
	 *            source height
	 */
	public static void yv12_rotate_90(byte[] dst, byte[] src, int srcWidth,
			int srcHeight) {
		// Rotates a planar YV12 frame 90 degrees clockwise: luma as in nv21_rotate_90, then each
		// of the two quarter-size chroma planes in place at its own offset, with no temporary
		// arrays.
		int i, j;

		for (i = 0; i < srcHeight; i++) {
			for (j = 0; j < srcWidth; j++) {
				dst[(srcHeight - i - 1) + j * srcHeight] = src[j + i * srcWidth];
			}
		}

		// rotate uv now.

		int nWidth = srcWidth / 2, nHeight = srcHeight / 2;
		int wh = srcWidth * srcHeight;
		int uv_size = nWidth * nHeight;
		// Offset of the second chroma plane; for 640x480 that is 307200 + 76800 = 384000.
		int part2 = wh + uv_size;

		for (i = 0; i < nHeight; i++) {
			for (j = 0; j < nWidth; j++) {
				dst[(nHeight - i - 1) + j * nHeight + wh] = src[wh + j + i
						* nWidth];
			}
		}

		for (i = 0; i < nHeight; i++) {
			for (j = 0; j < nWidth; j++) {
				dst[(nHeight - i - 1) + j * nHeight + part2] = src[j + i
						* nWidth + part2];
			}
		}

	}

	/**
	 * Buffer size comes from bits per pixel: NV21 is 12, so 640x480 needs 640 * 480 * 12 / 8 =
	 * 460800 bytes. All three frame buffers are reallocated on each start. Preview size is the
	 * same in both orientations; portrait changes only display orientation and parameter strings,
	 * while frames are rotated in the callback.
	 */
	private void startPreview() {
		if (mCamera != null) {
			try {
				mCameraParameters = mCamera.getParameters();
				yuv_buffersize = videoWidth
						* videoHeight
						* ImageFormat.getBitsPerPixel(previewformat)
						/ 8;
				mCameraParameters.setPreviewFormat(previewformat);
				mCameraParameters.setJpegQuality(100);
				previewBuffer = new byte[yuv_buffersize];
				yuvData = new byte[yuv_buffersize];
				rotateData = new byte[yuv_buffersize];
				// Both branches request the same preview size, so the callback always receives
				// videoWidth x videoHeight frames.
				if (screenOritation != Configuration.ORIENTATION_LANDSCAPE) {
					mCameraParameters.setPreviewSize(videoWidth, videoHeight);
					mCameraParameters.set("orientation", "portrait");
					mCameraParameters.setRotation(0);
					mCameraParameters.set("rotation", 0);
					mCamera.setDisplayOrientation(90);
				} else {
					mCameraParameters.setPreviewSize(videoWidth, videoHeight);
					mCameraParameters.set("orientation", "landscape");
					mCamera.setDisplayOrientation(0);
					mCameraParameters.setRotation(0);
					mCameraParameters.set("rotation", 0);

				}
				// Exactly one buffer is queued here; the callback re-queues it after each frame.
				mCamera.setPreviewTexture(mSurfaceTexture);
				mCamera.addCallbackBuffer(previewBuffer);
				mCamera.setPreviewCallbackWithBuffer(previewCallback);
				mCamera.setParameters(mCameraParameters);
				isSupportCameraLight();
				mCamera.startPreview();
			} catch (Exception e) {
				// Any setup failure releases the camera and returns, so later calls see mCamera as
				// null.
				releaseCamera();
				RvsLog.e(MediaService.class, "startPreview()",
						"start preview failed");
				return;
			}
			// Autofocus is triggered only when the current focus mode is auto or macro; otherwise
			// the method returns.
			try {
				Camera.Parameters params = mCamera.getParameters();
				final String focusMode = params.getFocusMode();
				if ((!"auto".equals(focusMode)) && (!"macro".equals(focusMode))) {
					return;
				}
				mCamera.autoFocus(null);
			} catch (Exception e) {
				RvsLog.e(MediaService.class, "startPreview()",
						"autoFocus failed");
			}
		}
	}

	/**
	 * Detaches the frame callback before stopping but keeps the camera open, so startPreview can
	 * follow directly.
	 */
	private void stopPreview() {
		if (mCamera != null) {
			try {
				mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.stopPreview();
			} catch (Exception e) {
				RvsLog.e(MediaService.class, "stopPreview()",
						"stopPreview failed");
			}
		}
	}

	/**
	 * RuntimeException from the camera, for example when autofocus is not possible in the current
	 * state, is swallowed.
	 */
	public void autoFocus() {
		try {
			if (mCamera != null) {
				mCamera.autoFocus(null);
			}
		} catch (RuntimeException ex) {

		}

	}

	/**
	 * Stops first so it can restart a running preview with fresh buffers and parameters.
	 */
	public void startCameraPreview() {
		stopPreview();
		startPreview();
	}

	public void stopCameraPreview() {
		stopPreview();
	}

	/**
	 * Holds the result of the last startRecord; stopRecord clears it only when the stop succeeds.
	 */
	private boolean isRecording = false;

	/**
	 * start Record
	 * 
	 * @return true - successful;false -failed
	 */
	public boolean startRecord() {
		isRecording = media.startCustomRecord(0, 0);
		return isRecording;
	}

	/**
	 * stop Record
	 * 
	 * @return true - successful;false -failed
	 */
	public boolean stopRecord() {
		boolean ret = media.stopCustomRecord(0, 0);
		if (ret)
			isRecording = false;
		return ret;
	}

	/**
	 * return video is recording or not
	 * 
	 * @return true - recording;false - not recording
	 */
	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * capture a picture
	 * 
	 * @param jpegType
	 *            jpeg type
	 * @return capture bitmap
	 */
	public Bitmap capture(final JpegType jpegType) {

		Bitmap transBitmap = null;
		// Blocks for up to about one second inside onGetOneJpegFrame; returns null when no JPEG
		// was produced or it cannot be decoded.
		byte[] pvideo = onGetOneJpegFrame(jpegType.intValue());

		if (pvideo != null) {
			transBitmap = BitmapFactory.decodeByteArray(pvideo, 0,
					pvideo.length);
		}

		return transBitmap;
	}

	/**
	 * Uses tryLock, so a concurrent snapshot makes this call return null at once. await releases
	 * the lock, letting the preview callback copy a frame into yuvData and signal. A second wait
	 * follows if no usable frame arrived. After either timeout it still encodes whatever yuvData
	 * holds.
	 */
	@Override
	public byte[] onGetOneJpegFrame(int jpegType) {
		final int waitTime = 500;
		RvsLog.i(MediaService.class, "onGetOneJpegFrame()", "type = "
				+ JpegType.valueToString(jpegType));
		byte[] jpgByte = null;
		if (!yuvLock.tryLock()) {
			RvsLog.i(MediaService.class, "onGetOneJpegFrame()",
					"yuvLock fail.");
		} else {
			try {
				// Must be set before awaiting; the preview callback clears it only after copying a
				// frame that passes checkYUV.
				needGetYuv = true;
				needGetYuvCondt.await(waitTime, TimeUnit.MILLISECONDS);
				if (needGetYuv || !checkYUV(yuvData)) {
					needGetYuvCondt.await(waitTime, TimeUnit.MILLISECONDS);
				}
			} catch (InterruptedException e) {
				RvsLog.i(MediaService.class, "onGetOneJpegFrame()",
						"needGetYuvCondt.await fail.");
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				Rect rect;
				YuvImage yuvImage;
				// Portrait snapshots use swapped dimensions because yuvData holds the rotated
				// frame.
				if (screenOritation == Configuration.ORIENTATION_PORTRAIT) {
					yuvImage = new YuvImage(yuvData, previewformat,
							videoHeight, videoWidth, null);
					rect = new Rect(0, 0, videoHeight, videoWidth);
				} else {
					yuvImage = new YuvImage(yuvData, previewformat,
							videoWidth, videoHeight, null);
					rect = new Rect(0, 0, videoWidth, videoHeight);
				}
				int quality = 100;
				// Types 0, 1 and 2 map to quality 100, 60 and 30. Any other type leaves the stream
				// empty, so no bitmap is decoded and the method ends in the catch with null.
				if (jpegType == 0) {
					quality = 100;
					yuvImage.compressToJpeg(rect, 100, stream);
				} else if (jpegType == 1) {
					quality = 60;
					yuvImage.compressToJpeg(rect, 60, stream);
				} else if (jpegType == 2) {
					quality = 30;
					yuvImage.compressToJpeg(rect, 30, stream);
				}
				BitmapFactory.Options op = new BitmapFactory.Options();
				// Downsampling shrinks both presets to the same size: 640x480 at 1/4 and 320x240
				// at 1/2 both decode to 160x120 (120x160 in portrait). Other widths decode at full
				// size.
				if (videoWidth == 640) {
					op.inSampleSize = 4;
				} else if (videoWidth == 320) {
					op.inSampleSize = 2;
				}
				byte[] rawImage = stream.toByteArray();
				stream.reset();
				Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(
						rawImage, 0, rawImage.length, op);
				// Re-encodes the downsampled bitmap at the same quality chosen above.
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
				jpgByte = stream.toByteArray();
			} catch (Exception ex) {
				RvsLog.i(MediaService.class, "onGetOneJpegFrame()",
						"get image fail.");
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
				}
				// Released in finally so a failed encode cannot leave the preview callback
				// permanently unable to take the lock.
				yuvLock.unlock();
			}
		}

		return jpgByte;

	}

	/**
	 * Inner class that reads the outer frameRate, videoBitrate, iframeInterval and
	 * enableTimeWatermark. It picks hardware encoding or x264 at construction and can fall back to
	 * x264 for good while frames are being written.
	 */
	class VideoEncoder {

		/**
		 * Used only on the x264 path; the hardware encoder is given the Media object instead.
		 */
		private long videoChannel;
		private int videoWidth;
		private int videoHeight;
		/**
		 * Fixed input colour space passed to X264VideoCodec.init.
		 */
		final private VideoType colorspace = VideoType.NV21;

		private int colorMode;

		/**
		 * 使用硬件编码(如果设置为true但是设备不支持硬件编码会设置为false)
		 */
		private boolean useMediaCodec = false;
		private HardwareEncoder avcEncoder;
		private Media media;
		/**
		 * Counts -1 results from the hardware encoder. It is never reset, so the tenth failure
		 * overall, not necessarily consecutive, triggers the switch.
		 */
		private int tryTime = 0;

		public VideoEncoder(int videoWidth, int videoHeight) {
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
			media = Streamer.getStreamer().getMedia();

			videoChannel = media.getVideoWriteChannel();
			// Hardware encoding needs API 16 or later and is turned off for the two models checked
			// below. If HardwareEncoder construction throws, initAvcEncoder clears useMediaCodec
			// and initialises x264 instead.
			if (Build.VERSION.SDK_INT >= 16) {
				useMediaCodec = true;
			} else {
				useMediaCodec = false;
			}
			if (isSamsungS4()) {
				RvsLog.i(MediaSurfaceView.class, "VideoEncoder()",
						"isSamsungS4");
				useMediaCodec = false;
			}
			if (isChe2UL00()) {
				RvsLog.i(MediaSurfaceView.class, "VideoEncoder()",
						"isisChe2UL00");
				useMediaCodec = false;
			}

			if (useMediaCodec) {
				initAvcEncoder();
			} else {
				initX264Codec();
			}
		}

		private boolean isSamsungS4() {
			if ("GT-I9502".equals(Build.MODEL)) {
				return true;
			}
			return false;
		}

		private boolean isChe2UL00() {
			if ("Che2-UL00".equals(Build.MODEL)) {
				return true;
			}
			return false;
		}

		/**
		 * If construction throws, avcEncoder stays null and x264 is initialised with useMediaCodec
		 * cleared, so later calls take the software path.
		 */
		private void initAvcEncoder() {
			RvsLog.i(MediaService.class, "initAvcEncoder()",
					"hard encoder");
			try {
				avcEncoder = new HardwareEncoder(media, videoWidth, videoHeight,
						frameRate, videoBitrate, iframeInterval);
			} catch (Exception e1) {
				RvsLog.i(MediaService.class, "onSwitchTorch()",
						"init hardware encoder error: " + e1.getMessage());
				avcEncoder = null;
			}
			if (avcEncoder == null) {
				useMediaCodec = false;
				initX264Codec();
			}
		}

		/**
		 * Uses this encoder's dimensions, already swapped for portrait, and the outer rate fields
		 * as they are at this moment.
		 */
		private void initX264Codec() {
			RvsLog.i(MediaService.class, "initX264Codec()",
					"soft encoder");
			X264VideoCodec.init(videoWidth, videoHeight,
					colorspace.intValue(), videoBitrate, frameRate,
					iframeInterval);
		}

		/**
		 * Motion detection receives the frame whenever inMotionDetect is set, independent of
		 * encoding. On the hardware path a -1 result is counted and the tenth triggers switchX264,
		 * while -2 switches at once.
		 */
		public void writeYuvData(byte[] YUVData, boolean needEncodeVideo,
				boolean inMotionDetect) {
			if (inMotionDetect) {
				media.writeYUVData(YUVData, 0, YUVData.length); // 移动侦测
			}
			if (needEncodeVideo) {
				if (useMediaCodec) {
					int i = avcEncoder.sendVideoData(YUVData, colorMode,
							enableTimeWatermark);
					if (i == -1) {
						tryTime++;
						if (tryTime == 10) {
							RvsLog.i(MediaService.class,
									"writeYuvData()",
									"hardware encocer encode fail, use soft encoder, 1");
							switchX264();
						}
					} else if (i == -2) {
						RvsLog.i(MediaService.class,
								"writeYuvData()",
								"hardware encocer encode fail, use soft encoder, 2");
						switchX264();
					}
				} else {
					X264VideoCodec.sendVideoData(videoChannel, YUVData,
							enableTimeWatermark); // 编码
				}
			}
		}

		/**
		 * Releases the hardware encoder before starting x264; every later frame goes to
		 * X264VideoCodec.sendVideoData.
		 */
		private void switchX264() {
			useMediaCodec = false;
			if (avcEncoder != null) {
				avcEncoder.release();
				avcEncoder = null;
			}
			initX264Codec();
		}

		/**
		 * Only the x264 path does anything here; the hardware branch is empty.
		 */
		public void resetLoop() {
			if (useMediaCodec) {

			} else {
				X264VideoCodec.resetLogloop();
			}
		}

		/**
		 * Key-frame requests reach only x264; with hardware encoding the request has no effect
		 * here.
		 */
		public void reqIframe() {
			if (useMediaCodec) {

			} else {
				X264VideoCodec.reqIframe();
			}
		}

		/**
		 * Routes to whichever encoder is active at the time of the call.
		 */
		public void adjustStreamQuality(int fps, int bitrate, int minInterval) {
			if (useMediaCodec) {
				avcEncoder.adjustStreamQuality(fps, bitrate, minInterval);
			} else {
				X264VideoCodec.adjustStreamQuality(fps, bitrate, minInterval);
			}
		}

		/**
		 * Releases only the active encoder; after a fallback the hardware encoder was already
		 * released in switchX264.
		 */
		public void destroy() {
			if (useMediaCodec) {
				if (avcEncoder != null) {
					avcEncoder.release();
				}
			} else {
				X264VideoCodec.destroy();
			}
		}

		/**
		 * The mode is passed only to the hardware encoder's sendVideoData.
		 */
		public void setColorMode(int mode) {
			this.colorMode = mode;
		}
	}

	/**
	 * Runs on the camera callback thread and is synchronized on this anonymous instance. Null data
	 * releases the camera and returns without re-queuing the buffer, which ends frame delivery.
	 * Portrait always produces a rotated copy, with the direction set by flip; landscape rotates
	 * only when flipped and then carries on with the rotated array.
	 */
	private PreviewCallback previewCallback = new PreviewCallback() {

		@Override
		public synchronized void onPreviewFrame(byte[] data, Camera camera) {

			if (data == null) {
				releaseCamera();
				RvsLog.e(MediaService.class, "onPreviewFrame()",
						"preview get null data!");
				return;
			} else {
				if (screenOritation == Configuration.ORIENTATION_PORTRAIT) {

					if (flip) {
						if (previewformat == ImageFormat.NV21) {
							rotateData = RotateUtil.rotate(data,
									1, videoWidth,
									videoHeight, 3);
						} else {
							rotateData = RotateUtil.rotate(data,
									2, videoWidth,
									videoHeight, 3);
						}

					} else {
						if (previewformat == ImageFormat.NV21) {
							rotateData = RotateUtil.rotate(data,
									1, videoWidth,
									videoHeight, 1);
						} else {
							rotateData = RotateUtil.rotate(data,
									2, videoWidth,
									videoHeight, 1);
						}

					}

					// 编码预览分辨率都是视频分辨率
					if (yuvLock.tryLock()) {
						// Copies only when sizes agree, so a frame sized for an older preview
						// configuration cannot overflow yuvData.
						if (data.length == yuvData.length) {
							System.arraycopy(rotateData, 0, yuvData, 0,
									rotateData.length);
						}
						// tryLock keeps the preview thread from blocking; a waiting snapshot has
						// released the lock inside await, so this usually succeeds. The waiter is
						// woken only for a frame that passes checkYUV.
						if (checkYUV(data)) {
							needGetYuv = false;
							needGetYuvCondt.signalAll();
						}
						yuvLock.unlock();
					}
					// Frames are handed to the encoder only while a viewer wants video or motion
					// detection is on.
					if (mNeedEncodeVideo || mInMotionDetect) {
						mVideoEncoder.writeYuvData(rotateData, mNeedEncodeVideo,
								mInMotionDetect);
					}

				} else { // 横屏

					if (flip) {
						if (previewformat == ImageFormat.NV21) {
							rotateData = RotateUtil.rotate(data,
									1, videoWidth,
									videoHeight, 2);
						} else {
							rotateData = RotateUtil.rotate(data,
									2, videoWidth,
									videoHeight, 2);
						}
						// From here the landscape path uses the flipped frame for both snapshot
						// copy and encoding.
						data = rotateData;
					}
					if (yuvLock.tryLock()) {
						if (data.length == yuvData.length) {
							System.arraycopy(data, 0, yuvData, 0, data.length);
						}
						if (checkYUV(data)) {
							needGetYuv = false;
							needGetYuvCondt.signalAll();
						}
						yuvLock.unlock();
					}

					if (mNeedEncodeVideo || mInMotionDetect) {
						mVideoEncoder.writeYuvData(data, mNeedEncodeVideo,
								mInMotionDetect);
					}
				}
				/** 数据交等给调用者后再add buffer进去 */
				mCamera.addCallbackBuffer(previewBuffer);
			}
		}
	};

	/**
	 * Returning null makes the service usable only through startService, not binding.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * When encoding is requested, the active camera's colour mode is refreshed and a preview
	 * restart is posted 500 ms later on mHandler; each true notification posts another restart.
	 * The flag is updated in both cases.
	 */
	@Override
	public void onVideoDataNotify(boolean needEncodeVideo) {
		if (needEncodeVideo) {
			int colorMode;
			if (mOpenBackCamera) {
				colorMode = mBackCameraColorMode;
			} else {
				colorMode = mFrontCameraColorMode;
			}
			mVideoEncoder.setColorMode(colorMode);
			mRebootCamTask = new Runnable() {
				@Override
				public void run() {
					RvsLog.i(MediaService.class, "onVideoDataNotify()",
							"Camera onPreview error,restart camera preview!");
					stopPreview();
					startPreview();
				}
			};
			mHandler.postDelayed(mRebootCamTask, RESTART_CAM_DELAY);
		}
		mNeedEncodeVideo = needEncodeVideo;
	}

	/**
	 * Only logs; no action is taken for detection or error states.
	 */
	@Override
	public void onMotionDetectState(MotionDetectState state) {
		RvsLog.i(MediaService.class, "onMotionDetectState()", "state = "
				+ state);
		switch (state) {
		case MOTIONDECTED:// 检测到移动目标
			RvsLog.i(MediaService.class, "onMotionDetectState()",
					"motion happened.");
			break;
		case ERROR:// 检测出错
			break;
		default:
			break;
		}
	}

	/**
	 * Only logs each schedule entry; null settings or schedules return early.
	 */
	@Override
	public void onMotionDetectSettingUpdate(RvsAlarmRecordInfo settings) {
		if (settings == null || settings.getScheduleSettings() == null)
			return;

		ScheduleSetting[] scheduleSettings = settings.getScheduleSettings();
		for (ScheduleSetting tmp : scheduleSettings) {
			RvsLog.i(MediaService.class, "onMotionDetectSettingUpdate()",
					"alarm record:" + tmp.isEnable() + ","
							+ tmp.getIntervalValue() + ","
							+ tmp.getStartSecond() + "," + tmp.getEndSecond()
							+ "," + tmp.getWeekFlag());
		}
	}

	/**
	 * Resumes or pauses microphone capture, which controls whether onPcmOutput receives data.
	 */
	@Override
	public void onAudioDataNotify(boolean needAudioData) {
		RvsLog.i(MediaService.class, "onAudioDataNotify()", "need write:"
				+ needAudioData);
		if (needAudioData) {
			audioHanlder.resumeAudioRecord();
		} else {
			audioHanlder.pauseAudioRecord();
		}
	}

	/**
	 * State 2 resumes playback; every other state pauses playback and closes the stream. The id is
	 * stored in both cases.
	 */
	@Override
	public void onRevAudioStatus(long audioStreamID, long clientCID, int state) {
		String logTmp = "clientCid:" + clientCID + ",status:" + state
				+ ",audioStreamId:" + audioStreamID;
		RvsLog.i(MediaService.class, "onRevAudioStatus()", logTmp);

		revAudioStream = audioStreamID;
		if (state == 2) {
			audioHanlder.resumeAudioPlay();
			RvsLog.i(MediaService.class, "onRevAudioStatus()",
					"resumeAudioPlay");
		} else {
			audioHanlder.pauseAudioPlay();
			media.closeRevAudioStream(revAudioStream);
			RvsLog.i(MediaService.class, "onRevAudioStatus()",
					"closeRevAudioStream");
		}
	}

	/**
	 * Pulls up to audioData.length (2048) bytes from the received stream and expands each byte
	 * through G711.ulaw2linear into one 16-bit sample. Returns the count; zero or negative leaves
	 * data untouched.
	 */
	@Override
	public int onPcmInput(short[] data, int size) {
		int ret = 0;
		ret = media.getRevAudioData(revAudioStream, audioData);
		if (ret > 0) {
			for (int i = 0; i < ret; i++) {
				data[i] = (short) G711.ulaw2linear(audioData[i]);
			}
		}
		return ret;
	}

	/**
	 * Forwards each microphone PCM block to the AAC encoder on the channel set up in initMedia.
	 */
	@Override
	public void onPcmOutput(short[] data, int size) {
		AACEncoder.writeAudioData(audioChannel, data, size);
	}

	@Override
	public void onRecordState(RvsRecordType type, RvsRecordState state) {
		RvsLog.i(MediaService.class, "onRecordState()", "onRecordState : "
				+ type.toString() + "," + state.toString());
	}

	@Override
	public void onTimeRecordSettingUpdate(RvsTimeRecordInfo settings) {
		if (settings == null || settings.getScheduleSettings() == null)
			return;

		ScheduleSetting[] scheduleSettings = settings.getScheduleSettings();
		for (ScheduleSetting tmp : scheduleSettings) {
			RvsLog.i(MediaService.class, "onTimeRecordSettingUpdate()",
					"time record:" + tmp.isEnable() + ","
							+ tmp.getStartSecond() + "," + tmp.getEndSecond()
							+ "," + tmp.getWeekFlag());
		}
	}

	/**
	 * Turns the torch off once no media channels remain.
	 */
	@Override
	public void onMediaChannelState(long clientCID, int state, int currentChannels) {
		RvsLog.i(MediaService.class, "onMediaChannelState()", "clientCID:"
				+ clientCID + ", state : " + state + ",currentChannelCount:"
				+ currentChannels);
		if (currentChannels <= 0) {
			switchLight("0");
		}
	}

	@Override
	public void onReceiveCustomData(long remoteCID, byte[] data) {
		// new String uses the platform default charset to render the bytes for logging.
		RvsLog.i(MediaService.class, "onReceiveCustomData()", "remoteCID:"
				+ remoteCID + ", data : " + new String(data));
	}

	@Override
	public void onCustomCommandListener(long remoteCID, int remoteClusterId,
			String command) {
		RvsLog.i(MediaService.class, "onCustomCommandListener()", "remoteCID:"
				+ remoteCID + "commandId:" + remoteClusterId + ", command : "
				+ command);
	}

	@Override
	public void onSetUserInfo(String userName, String userPwd) {
		// Passes remote credentials straight to Streamer.
		streamer.setUserNameAndPwd(userName, userPwd);
	}

	@Override
	public void onPTZorMove(long remoteCID, int cmd, int degree,
			int direction, int channel, int preset) {

	}

	/**
	 * Quality 25 sets 192000 bps at the requested fps and 50 restores the configured videoBitrate;
	 * other values change nothing. Every request is answered OK.
	 */
	@Override
	public void onSetStreamQuality(long remoteCID, long nSnCode,
			int remoteClusterId, int remoteAttribute, int objectId, int fps,
			int widthhight, int streamQuality, int minOfseconds) {

		RvsLog.i(MediaService.class, "onSetStreamQuality()", "streamQuality:"
				+ streamQuality);
		if (streamQuality == 25) {
			mVideoEncoder.adjustStreamQuality(fps, 192000,
					minOfseconds);
		} else if (streamQuality == 50) {
			mVideoEncoder.adjustStreamQuality(fps, videoBitrate, minOfseconds);
		}

		command.submitProcessResult(remoteCID, nSnCode, remoteClusterId,
				Command.ResultCode.OK);
	}

	@Override
	public void onSwitchFrontRearCamera(long remoteCID, long nSnCode,
			int remoteClusterId) {
		RvsLog.i(MediaService.class, "onSwitchFrontRearCamera()",
				"onSwitchFrontRearCamera");
		// SDK是否小于9并且是否有前后摄像机切换对应处理
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO
				|| Camera.getNumberOfCameras() < 2) {
			command.submitProcessResult(remoteCID, nSnCode, remoteClusterId,
					Command.ResultCode.UNSUPPORT);
		} else {
			// Torch state is reset because the new camera starts with its own flash state;
			// startPreview re-checks flash support.
			mIsSupportCameraLight = false;
			mIsTorchLight = false;
			mOpenBackCamera = !mOpenBackCamera;
			stopPreview();
			releaseCamera();
			// initCamera re-selects by the toggled facing and, through initCameraFormat, applies
			// that camera's colour mode to the encoder.
			initCamera();
			startPreview();
			command.submitProcessResult(remoteCID, nSnCode, remoteClusterId,
					Command.ResultCode.OK);
		}
	}

	@Override
	public void onSwitchTorch(long remoteCID, long nSnCode, int remoteClusterId) {
		RvsLog.i(MediaService.class, "onSwitchTorch()", "onSwitchTorch");
		// Toggles on the tracked mIsTorchLight state and answers UNSUPPORT when the current camera
		// reported no flash modes.
		if (mIsSupportCameraLight) {
			if (mIsTorchLight) {
				switchLight("0");
			} else {
				switchLight("1");
			}
			command.submitProcessResult(remoteCID, nSnCode, remoteClusterId,
					Command.ResultCode.OK);
		} else {
			command.submitProcessResult(remoteCID, nSnCode, remoteClusterId,
					Command.ResultCode.UNSUPPORT);
		}
	}

	@Override
	public void onKeyFrameRequired() {
		// Has an effect only on the x264 path; see VideoEncoder.reqIframe.
		mVideoEncoder.reqIframe();
	}

	@Override
	public void onYuvDataNotify(boolean needEncodeVideo) {
		// Despite the parameter name, this controls motion-detection frame delivery, not encoding.
		mInMotionDetect = needEncodeVideo;
	}

	/**
	 * "1" toggles from the camera's actual flash mode, torch if it is off and off otherwise; "0"
	 * turns off only a torch that is on. Any exception, including a null flash mode on the "1"
	 * path, leaves mIsTorchLight false.
	 */
	private void switchLight(String mTorchLight) {
		try {
			if (mCamera != null) {
				if (mTorchLight.equals("1")) {
					final Camera.Parameters cp = mCamera.getParameters();
					String flashMode = cp.getFlashMode();
					if (flashMode.equals(Parameters.FLASH_MODE_OFF)) {
						cp.setFlashMode(Parameters.FLASH_MODE_TORCH);
						mCamera.setParameters(cp);
						mIsTorchLight = true;
					} else {
						cp.setFlashMode(Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(cp);
						mIsTorchLight = false;
					}

				} else if (mTorchLight.equals("0")) {
					final Camera.Parameters cp = mCamera.getParameters();
					if (null != cp.getFlashMode()
							&& cp.getFlashMode().equals(
									Parameters.FLASH_MODE_TORCH)) {
						cp.setFlashMode(Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(cp);
						mIsTorchLight = false;
					}

				}
			}
		} catch (Exception e) {
			mIsTorchLight = false;
			e.printStackTrace();
		}
	}

	/**
	 * Called once from onCreate before the camera opens.
	 */
	public abstract MediaServiceConfigure getMediaServiceConfigure();

	/**
	 * Defaults are landscape, 640x480, back camera and no watermark; the video parameters are
	 * applied only after setVideoParam has set isVideoParamSet.
	 */
	public static class MediaServiceConfigure {

		private int screenOritation = Configuration.ORIENTATION_LANDSCAPE;
		private int videoWidth = VIDEO_480[0];
		private int videoHeight = VIDEO_480[1];
		private boolean backCameraAsDefault = true;
		private int videoBitrate = VIDEO_BITRATE_320;
		private int frameRate = 15;
		private int iframeInterval = 30;
		private boolean isVideoParamSet = false;
		private boolean enableTimeWatermark = false;

		public int getCameraOritation() {
			return screenOritation;
		}

		/**
		 * Any value other than landscape is stored as portrait.
		 */
		public void setCameraOritation(int orientation) {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				screenOritation = Configuration.ORIENTATION_LANDSCAPE;
			} else {
				screenOritation = Configuration.ORIENTATION_PORTRAIT;
			}
		}

		public int[] getVideoSize() {
			return new int[] { videoWidth, videoHeight };
		}

		/**
		 * A preset outside the four cases leaves the current size unchanged.
		 */
		public void setVideoSize(VideoSize vzSize) {
			switch (vzSize) {
			case VIDEO_320P:
				videoWidth = VIDEO_320[0];
				videoHeight = VIDEO_320[1];
				break;
			case VIDEO_480P:
				videoWidth = VIDEO_480[0];
				videoHeight = VIDEO_480[1];
				break;
			case VIDEO_720P:
				videoWidth = VIDEO_720[0];
				videoHeight = VIDEO_720[1];
				break;
			case VIDEO_1080P:
				videoWidth = VIDEO_1080[0];
				videoHeight = VIDEO_1080[1];
				break;
			default:
				break;
			}
		}

		public void setVideoSize(int videoWidth, int videoHeight) {
			this.videoWidth = videoWidth;
			this.videoHeight = videoHeight;
		}

		public void setBackCameraAsDefaultOrNot(boolean backCameraAsDefault) {
			this.backCameraAsDefault = backCameraAsDefault;
		}

		public boolean backCameraAsDefault() {
			return backCameraAsDefault;
		}

		/**
		 * Marks the parameters as set, so onCreate passes them to MediaService.setVideoParam and
		 * bitrate is no longer derived from area.
		 */
		public void setVideoParam(int videoBitrate, int frameRate,
				int iframeInterval) {
			this.videoBitrate = videoBitrate;
			this.frameRate = frameRate;
			this.iframeInterval = iframeInterval;
			this.isVideoParamSet = true;
		}

		public int getVideoBitrate() {
			return videoBitrate;
		}

		public int getFrameRate() {
			return frameRate;
		}

		public int getIFrameInterval() {
			return iframeInterval;
		}

		public void setShowTimeWatermarkOrNot(boolean enableTimeWatermark) {
			this.enableTimeWatermark = enableTimeWatermark;
		}

		public boolean enableTimeWatermark() {
			return enableTimeWatermark;
		}

	}
}
