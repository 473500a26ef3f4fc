package com.taltavik.athome.avs.ui.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;

import com.taltavik.athome.avs.util.YuvUtil;
import com.taltavik.rvs.external.NativeX264Encoder;
import com.taltavik.rvs.streamer.Media;
import com.taltavik.rvs.streamer.Streamer;
import com.taltavik.rvs.streamer.codec.VideoType;
import com.taltavik.rvs.streamer.param.StreamProperty;
import com.taltavik.rvs.streamer.util.LogUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Encodes the camera's NV21 preview frames to H.264 for the viewers and writes each encoded frame,
 * with its key-frame flag, to the SDK's video channel. The hard encoder (MediaCodec "video/avc")
 * runs when pref mediacodec is "success", otherwise the soft one (x264); a hard encoder that
 * fails falls back to the soft one. Raw frames go to Media for motion detection when the SDK asks
 * for them.
 * <p>
 * Tells the ui handler which codec runs (8001 soft, 8002 hard), and sends 8004 when 1280x720 has
 * to be encoded without the hard encoder, which the soft one cannot do in real time.
 * <p>
 * feedFrame runs on the camera thread, the other methods on the main thread.
 */
public class VideoHandler {
	private static final String logTag = "VideoHandler";

	public static final int MSG_SOFT_CODEC = 8001;
	public static final int MSG_HARD_CODEC = 8002;
	public static final int MSG_HD_UNSUPPORTED = 8004;

	private static final String MIME_AVC = "video/avc";
	private static final int FPS = 15;
	private static final int GOP = 30;
	/** Transient hard-encoder failures (no free input buffer) before falling back to x264. */
	private static final int HARD_FAIL_LIMIT = 10;
	private static final long INPUT_TIMEOUT_US = 10000;

	private final int width;
	private final int height;
	private final int frameSize;
	private final Handler uiHandler;
	private final Media media;
	private int bitrate;

	private MediaCodec hardEncoder;
	private NativeX264Encoder softEncoder;
	private boolean useHard;
	private int hardFailures;
	/** SPS and PPS from the hard encoder, sent in front of each key frame. */
	private byte[] codecConfig;
	private byte[] encodeBuffer;
	private byte[] repackBuffer;
	private boolean needs480to720;
	private boolean grey;
	private boolean keyFrameRequested;
	private long frameIndex;
	private boolean released;

	private int loopFrames;
	private int loopKeyFrames;
	private long loopBytes;

	public VideoHandler(Context context, int width, int height, int previewFormat,
			SharedPreferences prefs, Handler uiHandler, long availMem) {
		this.width = width;
		this.height = height;
		this.frameSize = width * height * ImageFormat.getBitsPerPixel(previewFormat) / 8;
		this.uiHandler = uiHandler;
		this.media = Streamer.getStreamer().getMedia();
		this.bitrate = bitrateForLevel(width, height, prefs.getInt("VideoQualityLevel", 1));
		this.encodeBuffer = new byte[frameSize];
		Log.i(logTag, "new VideoHandler " + width + "x" + height + ",bitrate:" + bitrate
				+ ",AvailMemory:" + Formatter.formatFileSize(context, availMem));
		LogUtil.writeLog("new VideoHandler " + width + "x" + height + ",bitrate:" + bitrate
				+ ",AvailMemory:" + Formatter.formatFileSize(context, availMem));

		if ("success".equals(prefs.getString("mediacodec", null)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			useHard = startHardEncoder();
		}
		if (!useHard) {
			startSoftEncoder();
		}
		uiHandler.sendEmptyMessage(useHard ? MSG_HARD_CODEC : MSG_SOFT_CODEC);
		if (!useHard && isHd()) {
			uiHandler.sendEmptyMessage(MSG_HD_UNSUPPORTED);
		}
	}

	/** The bitrate of a quality level (0 low, 1 normal, 2 high), as Working gives it. */
	private static int bitrateForLevel(int width, int height, int level) {
		if (width == 1280 && height == 720) {
			return level == 2 ? 1280 * 1000 : level == 0 ? 384 * 1000 : 768 * 1000;
		}
		if (width == 640 && height == 480) {
			return level == 2 ? 1024 * 1000 : level == 0 ? 128 * 1000 : 512 * 1000;
		}
		return 512 * 1000;
	}

	private boolean isHd() {
		return width >= 1280 && height >= 720;
	}

	private boolean startHardEncoder() {
		try {
			MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, width, height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
					MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, GOP / FPS);
			hardEncoder = MediaCodec.createEncoderByType(MIME_AVC);
			hardEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			hardEncoder.start();
			Log.i(logTag, "hard encoder started");
			LogUtil.writeLog("hard encoder started");
			return true;
		} catch (Exception e) {
			Log.e(logTag, "hard encoder fail:" + e);
			LogUtil.writeLog("hard encoder fail:" + e);
			releaseHardEncoder();
			return false;
		}
	}

	private void startSoftEncoder() {
		try {
			softEncoder = new NativeX264Encoder();
			if (!softEncoder.initEncoder(width, height, FPS, bitrate, GOP)) {
				softEncoder = null;
			}
		} catch (Throwable e) {
			// UnsatisfiedLinkError when libx264 is not loaded
			Log.e(logTag, "soft encoder fail:" + e);
			LogUtil.writeLog("soft encoder fail:" + e);
			softEncoder = null;
		}
		Log.i(logTag, "soft encoder started:" + (softEncoder != null));
		LogUtil.writeLog("soft encoder started:" + (softEncoder != null));
	}

	private void releaseHardEncoder() {
		if (hardEncoder != null) {
			try {
				hardEncoder.stop();
			} catch (Exception e) {
			}
			try {
				hardEncoder.release();
			} catch (Exception e) {
			}
			hardEncoder = null;
		}
	}

	private void switchToSoft() {
		Log.e(logTag, "hard encoder encode fail, use soft encoder");
		LogUtil.writeLog("hard encoder encode fail, use soft encoder");
		releaseHardEncoder();
		useHard = false;
		codecConfig = null;
		startSoftEncoder();
		uiHandler.sendEmptyMessage(MSG_SOFT_CODEC);
		if (isHd()) {
			uiHandler.sendEmptyMessage(MSG_HD_UNSUPPORTED);
		}
	}

	/**
	 * One preview frame: handed to Media when motion detection wants raw frames (needYuv), and
	 * encoded for the viewers when they want video (needVideo).
	 */
	public synchronized void feedFrame(byte[] frame, boolean needVideo, boolean needYuv) {
		if (released || frame == null || (!needVideo && !needYuv)) {
			return;
		}
		if (needs480to720 && frame.length >= 640 * 480 * 3 / 2 && frame.length < frameSize) {
			if (repackBuffer == null) {
				repackBuffer = new byte[frameSize];
				Arrays.fill(repackBuffer, 0, width * height, (byte) 16);
				Arrays.fill(repackBuffer, width * height, frameSize, (byte) 128);
			}
			YuvUtil.repackFrame(frame, repackBuffer);
			frame = repackBuffer;
		}
		if (frame.length < frameSize) {
			Log.e(logTag, "frame of " + frame.length + " bytes is not " + width + "x" + height);
			LogUtil.writeLog("frame of " + frame.length + " bytes is not " + width + "x" + height);
			return;
		}
		if (needYuv) {
			media.writeYUVData(frame, 0, frameSize);
		}
		if (!needVideo) {
			return;
		}
		if (useHard) {
			int ret = encodeHard(frame);
			if (ret == -1 && ++hardFailures >= HARD_FAIL_LIMIT || ret == -2) {
				switchToSoft();
			}
			if (ret >= 0 || useHard) {
				return;
			}
		}
		encodeSoft(frame);
	}

	private void encodeSoft(byte[] frame) {
		if (softEncoder == null) {
			return;
		}
		nv21ToI420(frame, encodeBuffer);
		if (keyFrameRequested) {
			softEncoder.reqIframe();
			keyFrameRequested = false;
		}
		NativeX264Encoder.X264OutFrame out = softEncoder.encodeYuv(encodeBuffer);
		if (out != null && out.frameSize > 0) {
			writeFrame(out.frameData, out.frameSize, out.isKeyframe);
		}
	}

	/** 0 when queued, -1 for no free input buffer now, -2 when the encoder can't go on. */
	private int encodeHard(byte[] frame) {
		try {
			if (keyFrameRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Bundle params = new Bundle();
				params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
				hardEncoder.setParameters(params);
				keyFrameRequested = false;
			}
			int index = hardEncoder.dequeueInputBuffer(INPUT_TIMEOUT_US);
			if (index < 0) {
				drainHard();
				return -1;
			}
			ByteBuffer input = hardEncoder.getInputBuffers()[index];
			if (input.capacity() < frameSize) {
				Log.e(logTag, "hard encoder input buffer " + input.capacity() + " < " + frameSize);
				LogUtil.writeLog("hard encoder input buffer " + input.capacity() + " < " + frameSize);
				return -2;
			}
			nv21ToNv12(frame, encodeBuffer);
			input.clear();
			input.put(encodeBuffer, 0, frameSize);
			hardEncoder.queueInputBuffer(index, 0, frameSize, frameIndex++ * 1000000L / FPS, 0);
			drainHard();
			hardFailures = 0;
			return 0;
		} catch (Exception e) {
			Log.e(logTag, "hard encode fail:" + e);
			LogUtil.writeLog("hard encode fail:" + e);
			return -2;
		}
	}

	private void drainHard() {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		ByteBuffer[] outputs = hardEncoder.getOutputBuffers();
		while (true) {
			int index = hardEncoder.dequeueOutputBuffer(info, 0);
			if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputs = hardEncoder.getOutputBuffers();
				continue;
			}
			if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				takeConfigFromFormat(hardEncoder.getOutputFormat());
				continue;
			}
			if (index < 0) {
				return;
			}
			ByteBuffer output = outputs[index];
			byte[] data = new byte[info.size];
			output.position(info.offset);
			output.get(data, 0, info.size);
			hardEncoder.releaseOutputBuffer(index, false);
			if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
				codecConfig = data;
			} else if (info.size > 0) {
				boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
				if (key && codecConfig != null) {
					byte[] withConfig = new byte[codecConfig.length + data.length];
					System.arraycopy(codecConfig, 0, withConfig, 0, codecConfig.length);
					System.arraycopy(data, 0, withConfig, codecConfig.length, data.length);
					data = withConfig;
				}
				writeFrame(data, data.length, key);
			}
		}
	}

	private void takeConfigFromFormat(MediaFormat format) {
		ByteBuffer sps = format.getByteBuffer("csd-0");
		ByteBuffer pps = format.getByteBuffer("csd-1");
		if (sps != null && pps != null) {
			byte[] config = new byte[sps.remaining() + pps.remaining()];
			sps.duplicate().get(config, 0, sps.remaining());
			pps.duplicate().get(config, sps.remaining(), pps.remaining());
			codecConfig = config;
		}
	}

	private void writeFrame(byte[] data, int length, boolean keyFrame) {
		media.writeVideoData(media.getVideoWriteChannel(), data, 0, length, keyFrame);
		loopFrames++;
		loopBytes += length;
		if (keyFrame) {
			loopKeyFrames++;
		}
	}

	/** The chroma of NV21 is V,U pairs: NV12 has them as U,V, and grey mode makes them neutral. */
	private void nv21ToNv12(byte[] nv21, byte[] nv12) {
		int ySize = width * height;
		System.arraycopy(nv21, 0, nv12, 0, ySize);
		if (grey) {
			Arrays.fill(nv12, ySize, frameSize, (byte) 128);
			return;
		}
		for (int i = ySize; i + 1 < frameSize; i += 2) {
			nv12[i] = nv21[i + 1];
			nv12[i + 1] = nv21[i];
		}
	}

	/** x264 takes planar I420: the Y plane, then all U, then all V. */
	private void nv21ToI420(byte[] nv21, byte[] i420) {
		int ySize = width * height;
		int quarter = ySize / 4;
		System.arraycopy(nv21, 0, i420, 0, ySize);
		if (grey) {
			Arrays.fill(i420, ySize, ySize + 2 * quarter, (byte) 128);
			return;
		}
		for (int i = 0; i < quarter; i++) {
			i420[ySize + i] = nv21[ySize + 2 * i + 1];
			i420[ySize + quarter + i] = nv21[ySize + 2 * i];
		}
	}

	/** A new bitrate in bit/s for the running encoder. */
	public synchronized void setQuality(int bitrate) {
		Log.i(logTag, "setQuality bitrate:" + bitrate);
		LogUtil.writeLog("setQuality bitrate:" + bitrate);
		this.bitrate = bitrate;
		if (released) {
			return;
		}
		if (useHard) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					Bundle params = new Bundle();
					params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
					hardEncoder.setParameters(params);
				} catch (Exception e) {
					Log.e(logTag, "set hard bitrate fail:" + e);
					LogUtil.writeLog("set hard bitrate fail:" + e);
				}
			}
		} else if (softEncoder != null) {
			softEncoder.adjustParam(bitrate, FPS);
		}
	}

	/** The next encoded frame is a key frame. */
	public synchronized void requestKeyFrame() {
		keyFrameRequested = true;
	}

	/** Colour and grey (no chroma) pictures in turn. */
	public synchronized void switchColorMode() {
		grey = !grey;
		Log.i(logTag, "color mode grey:" + grey);
		LogUtil.writeLog("color mode grey:" + grey);
	}

	/** Frames come at 640x480 and are sent centred in the 1280x720 picture. */
	public synchronized void setNeeds480to720(boolean needs) {
		needs480to720 = needs && width == 1280 && height == 720;
	}

	/** Tells the SDK the picture size of this handler, and starts it with a key frame. */
	public synchronized void adjustResolution() {
		Log.i(logTag, "adjustResolution " + width + "x" + height);
		LogUtil.writeLog("adjustResolution " + width + "x" + height);
		media.setCameraStreamProperty(new StreamProperty(width, height, 0, bitrate, FPS, GOP, VideoType.H264NAL));
		keyFrameRequested = true;
	}

	/** Logs what was encoded since the last call, and starts counting again. */
	public synchronized void resetLogLoop() {
		Log.i(logTag, (useHard ? "hard" : "soft") + " encoded " + loopFrames + " frames, "
				+ loopKeyFrames + " key, " + loopBytes + " bytes");
		LogUtil.writeLog((useHard ? "hard" : "soft") + " encoded " + loopFrames + " frames, "
				+ loopKeyFrames + " key, " + loopBytes + " bytes");
		loopFrames = 0;
		loopKeyFrames = 0;
		loopBytes = 0;
	}

	public synchronized void release() {
		if (released) {
			return;
		}
		released = true;
		releaseHardEncoder();
		if (softEncoder != null) {
			try {
				softEncoder.freeEncoder();
			} catch (Throwable e) {
			}
			softEncoder = null;
		}
		Log.i(logTag, "released");
		LogUtil.writeLog("released");
	}
}
