/*
 * Serialises android.hardware.Camera work onto one background HandlerThread owned by a single
 * static instance. Most public methods post a message to CameraHandler and return. openCamera,
 * getParameters, stopPreview and release also block the caller until the handler has worked
 * through the queue or a time limit passes. The camera, the working parameters and the cached copy
 * are fields shared by both threads. Messages run in the order they are sent, so openCamera must
 * precede the preview, callback and settings requests, which otherwise find camera null and are
 * skipped or fail inside the handler's catch. setFlashLight and releaseSync act directly on the
 * calling thread instead.
 */
package com.taltavik.athome.avs.ui.camera;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.taltavik.rvs.streamer.util.LogUtil;

import java.util.Collection;

@SuppressLint("NewApi")
public class AppCamera {
	/**
	 * Set and cleared on the handler thread, and by releaseSync on whichever thread calls it;
	 * openCamera and the log lines read it without locking.
	 */
	private Camera camera = null;
	
	/**
	 * Each instance starts its own thread; the private constructor and getInstance keep this to
	 * one instance.
	 */
	private AppCamera(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
		HandlerThread handlerThread = new HandlerThread("CameraHandlerThread");
		handlerThread.start();
		cameraHandler = new CameraHandler(handlerThread.getLooper());
	}

	private Handler callbackHandler;
	private CameraHandler cameraHandler;

	private static AppCamera instance;
	
	/**
	 * Only the first call's handler is kept; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static synchronized AppCamera getInstance(Handler callbackHandler) {
		if (instance == null) {
			instance = new AppCamera(callbackHandler);
		}
		return instance;
	}
	
	
	/**
	 * The result is read after waitForIdle, so it reflects the open only if the handler finished
	 * within 5000 ms; a slower open returns false even though camera may be set afterwards. It is
	 * also true when the first attempt failed but the retry with another index succeeded.
	 */
	public boolean openCamera(int cameraNum)
	{
		Log.i("[AppCamera]", "open cam:" + cameraNum);
		LogUtil.writeLog("[AppCamera]open cam:" + cameraNum);
		this.cameraHandler.obtainMessage(CameraHandler.MSG_OPEN, cameraNum, 0).sendToTarget();
		this.cameraHandler.waitForIdle(5000);
		return this.camera != null;
	}
	
	public void startPreview()
	{
		Log.i("[AppCamera]", "startPreview :" + camera);
		LogUtil.writeLog("[AppCamera]startPreview :" + camera);
		this.cameraHandler.sendEmptyMessage(CameraHandler.MSG_START_PREVIEW);
	}
	
	public void stopPreview()
	{
		Log.i("[AppCamera]", "stopPreview :" + camera);
		LogUtil.writeLog("[AppCamera]stopPreview :" + camera);
		// The wait below lasts at most 300 ms, and stopPreview returns then even if the handler
		// has not reached the stop yet.
		this.cameraHandler.sendEmptyMessage(CameraHandler.MSG_STOP_PREVIEW);
		//wait camera release

		this.cameraHandler.waitForIdle(300);
	}
	
	public void release()
	{
		Log.i("[AppCamera]", "release in:" + camera);
		LogUtil.writeLog("[AppCamera]release in:" + camera);
		this.cameraHandler.sendEmptyMessage(CameraHandler.MSG_RELEASE);
		//wait camera release
		this.cameraHandler.waitForIdle(300);
	}

	/**
	 * Unlike release(), this bypasses the queue and runs on the calling thread; the open handler
	 * also calls it from the handler thread before retrying.
	 */
	public void releaseSync()
	{
		Log.i("[AppCamera]", "releaseSyn in:" + camera);
		LogUtil.writeLog("[AppCamera]releaseSyn in:" + camera);
		if (camera != null) {
			camera.release();
			camera = null;
		}
		Log.i("[AppCamera]", "releaseSyn ret:" + camera);
		LogUtil.writeLog("[AppCamera]releaseSyn ret:" + camera);
	}

	public void setDisplayOrientation(int degrees)
	{
		this.cameraHandler.obtainMessage(CameraHandler.MSG_SET_DISPLAY_ORIENTATION, degrees, 0).sendToTarget();
	}
	
	public void requestAutoFocus(AutoFocusCallback callback)
	{
		this.cameraHandler.obtainMessage(CameraHandler.MSG_REQ_AUTO_FOCUS, callback).sendToTarget();
	}
	
	public void setPreviewTexture(SurfaceTexture surfaceTexture)
	{
		this.cameraHandler.obtainMessage(CameraHandler.MSG_SET_PREVIEW_TEXTURE, surfaceTexture).sendToTarget();
	}

	public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
		this.cameraHandler.obtainMessage(CameraHandler.MSG_SET_PREVIEW_DISPLAY, surfaceHolder).sendToTarget();
	}
	
	public void addCallbackBuffer(byte[] buffer)
	{
		this.cameraHandler.obtainMessage(CameraHandler.MSG_ADD_CALLBACK_BUFFER, buffer).sendToTarget();
	}

	public void setPreviewCallback(PreviewCallback previewCallback)
	{
		this.cameraHandler.obtainMessage(CameraHandler.MSG_SET_PREVIEW_CALLBACK, previewCallback)
		.sendToTarget();
	}
	
	public void setErrorCallback(ErrorCallback errorcallback)
	{
		this.cameraHandler.obtainMessage(CameraHandler.MSG_SET_ERROR_CALLBACK, errorcallback).sendToTarget();
	}

	/**
	 * Returns cachedParameters as it stands after the wait: a fresh camera.getParameters() only
	 * when an open or settings change marked it stale since the last fetch, otherwise the same
	 * object again. If the wait times out first, the older cached value or null comes back.
	 */
	public Parameters getParameters()
	{
		this.cameraHandler.sendEmptyMessage(CameraHandler.MSG_GET_SETTINGS);

		this.cameraHandler.waitForIdle(2000);

		return cachedParameters;
	}
	
	public void setParameters(Parameters parameters)
	{
		Log.i("[AppCamera]", "setParameters:" + parameters);
		LogUtil.writeLog("[AppCamera]setParameters:" + parameters);
		if(parameters != null){
			// Only the flattened string is queued, so later changes the caller makes to its
			// Parameters object do not affect this request; null parameters are ignored.
			this.cameraHandler.obtainMessage(CameraHandler.MSG_SET_SETTINGS, parameters.flatten()).sendToTarget();
		}
	}
	
	/**
	 * Copy handed out by getParameters; refreshed only while parametersDirty is set.
	 */
	private Parameters cachedParameters;
	
	/**
	 * Handler-side object that MSG_SET_SETTINGS unflattens into before applying it to the camera.
	 */
	private Parameters parameters;
	/**
	 * Set by each open and settings change, cleared once MSG_GET_SETTINGS has refreshed
	 * cachedParameters.
	 */
	private boolean parametersDirty;
	
	private class CameraHandler extends Handler
	{
		public static final int MSG_OPEN = 1;
		public static final int MSG_RELEASE = 2;
		
		public static final int MSG_SET_PREVIEW_TEXTURE = 101;
		public static final int MSG_START_PREVIEW = 102;
		public static final int MSG_STOP_PREVIEW = 103;
		public static final int MSG_SET_PREVIEW_CALLBACK = 104;
		public static final int MSG_ADD_CALLBACK_BUFFER = 105;
		public static final int MSG_SET_PREVIEW_DISPLAY = 106;
		public static final int MSG_SET_PREVIEW_CALLBACK_SIMPLE = 107;
		
		public static final int MSG_SET_SETTINGS = 201;
		public static final int MSG_GET_SETTINGS = 202;
		
		public static final int MSG_REQ_AUTO_FOCUS = 301;
		public static final int MSG_REQ_CANCEL_FOCUS = 302;
		
		public static final int MSG_SET_DISPLAY_ORIENTATION = 502;
		
		public static final int MSG_SET_ERROR_CALLBACK = 464;

		CameraHandler(Looper looper) {
			super(looper); 
		}
		
		/**
		 * The caller holds the lock while posting, so the runnable cannot notify until wait() has
		 * released it. Because the runnable sits behind every earlier message, the wake-up means
		 * those messages have been handled. Returns true after a notify or after waitTime ms
		 * alike; false only when interrupted.
		 */
		public boolean waitForIdle(int waitTime) {
		    final Object waitDone = new Object();
		    
		    Runnable runnable = new Runnable() {
		        @Override
		        public void run() {
		            synchronized (waitDone) {
		            	waitDone.notifyAll();
		            }
		        }
		    };
		    
		    synchronized (waitDone) {
		    	cameraHandler.post(runnable);
		    	try {
		    		waitDone.wait(waitTime);
		    		return true;
		    	} catch (InterruptedException e) {
		    		Log.e("[AppCamera]", "waitDone interrupted");
		    		LogUtil.writeLog("[AppCamera]waitDone interrupted");
		    		return false;
		    	}
		    }
		}

		@Override
		public void handleMessage(Message msg) {
			// Any exception, including the one thrown by the default case, is caught and logged
			// below, so a failed message does not stop the handler thread.
			try {
				switch (msg.what)
				{
				case MSG_OPEN:
				    // A second open while a camera is held releases the old one first.
				    if(camera != null){
				    	Log.e("[AppCamera]", "last camera not closed");
				    	LogUtil.writeLog("[AppCamera]last camera not closed");
				    	camera.release();
				    	camera = null;
				    }
				    int cameraNum = msg.arg1;
					try{
						// On Froyo the index is ignored and the no-argument open is used.
						if(Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO){
							camera = Camera.open();
						}else{
							camera = Camera.open(cameraNum);
						}
						// Marks the cached copy stale. parameters is read from the camera only
						// while it is null, so later opens keep the first camera's object.
						parametersDirty = true;
						if(parameters == null){
							parameters = camera.getParameters();
						}
					}catch(Exception e){
						Log.e("[AppCamera]", "open cam error once:" + e);
						LogUtil.writeLog("[AppCamera]open cam error once:" + e);
						try{
							//force release old one
							AppCamera.this.releaseSync();
							// If the first open failed, non-Froyo devices retry with another
							// index: 0 becomes 1 and any other index becomes 0, so a request for 2
							// retries 0. The log line below reports this retried index.
							if(Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO){
								camera = Camera.open();
							}else{
								// retry with the other camera
								cameraNum = cameraNum == 0 ? 1 : 0;
								camera = Camera.open(cameraNum);
							}
							parametersDirty = true;
							if(parameters == null){
								parameters = camera.getParameters();
							}
						}catch(Exception ex){
							// A second failure leaves camera null, so openCamera returns false.
							Log.e("[AppCamera]", "open cam error twice:" + ex);
							LogUtil.writeLog("[AppCamera]open cam error twice:" + ex);
						}
					}
					Log.i("[AppCamera]", "open " + cameraNum +"," + camera);
					LogUtil.writeLog("[AppCamera]open " + cameraNum +"," + camera);
					break;
				// Uses parameters and camera without null checks; before any open, the exception
				// is only logged by the outer catch.
				case MSG_SET_SETTINGS:
					parametersDirty = true;
					parameters.unflatten((String)msg.obj);
			        camera.setParameters(parameters);
					Log.i("[AppCamera]", "setParameters");
					LogUtil.writeLog("[AppCamera]setParameters");
					break;
				case MSG_GET_SETTINGS:
					// With no change since the last fetch, nothing is read and getParameters
					// returns the previous object.
					if(parametersDirty) {
						cachedParameters = camera.getParameters();
						parametersDirty = false;
					}
					break;
				case MSG_REQ_AUTO_FOCUS:
					if(camera != null){
						camera.autoFocus((AutoFocusCallback)msg.obj);
					}
					break;
					
				case MSG_REQ_CANCEL_FOCUS:
					if(camera != null){
						camera.cancelAutoFocus();
					}
					break;
					
				case MSG_RELEASE:
					if(camera != null){
						camera.release();
						camera = null;
					}
					Log.i("[AppCamera]", "release camera");
					LogUtil.writeLog("[AppCamera]release camera");
					break;
				case MSG_START_PREVIEW:
					if(camera != null){
						camera.startPreview();
					}
					Log.i("[AppCamera]", "startPreview");
					LogUtil.writeLog("[AppCamera]startPreview");
					// After each start request, even with no camera, empty message 7011 goes to
					// the callback handler given to getInstance.
					if (callbackHandler != null) {
						callbackHandler.sendEmptyMessage(7011);
					}
					break;
				case MSG_STOP_PREVIEW:
					if(camera != null){
						camera.stopPreview();
					}
					Log.i("[AppCamera]", "stopPreview");
					LogUtil.writeLog("[AppCamera]stopPreview");
					break;
				case MSG_SET_PREVIEW_CALLBACK:
					if(camera != null){
						// Uses the buffer variant, so frames are delivered only into buffers
						// queued through addCallbackBuffer.
						camera.setPreviewCallbackWithBuffer((PreviewCallback)msg.obj);
					}
					break;
				case MSG_ADD_CALLBACK_BUFFER:
					if(camera != null){
						camera.addCallbackBuffer((byte[])msg.obj);
					}
					break;
				case MSG_SET_PREVIEW_DISPLAY:
					if(camera != null){
						camera.setPreviewDisplay((SurfaceHolder)msg.obj);
					}
					break;
				case MSG_SET_PREVIEW_TEXTURE:
					if(camera != null){
						camera.setPreviewTexture((SurfaceTexture)msg.obj);
					}
					break;
				case MSG_SET_DISPLAY_ORIENTATION:
					if(camera != null){
						camera.setDisplayOrientation(msg.arg1);
					}
					break;
				case MSG_SET_PREVIEW_CALLBACK_SIMPLE:
					if(camera != null){
						camera.setPreviewCallback((PreviewCallback)msg.obj);
					}
					break;
				case MSG_SET_ERROR_CALLBACK:		
					camera.setErrorCallback((ErrorCallback)msg.obj);
					break;
				default:
					// Unknown codes are thrown here only to reach the catch below, which logs
					// them.
					throw new RuntimeException("Invalid message=" + msg.what);
				}
			}catch(Exception e){
				Log.e("[AppCamera]", "msg.what=" + msg.what + e);
				LogUtil.writeLog("[AppCamera]msg.what=" + msg.what + e);
				// A release that throws still clears camera, so the next open does not try to
				// release it again.
				if(msg.what == MSG_RELEASE){
					camera = null;
				}
			}
		}
	}
	

	/** Returns the index of the first found camera facing front. */
	public static int getFrontCameraIndex() {
		// Returns -1 when no camera faces front or when the lookup throws.
		try{
			android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
			int cameraCount = android.hardware.Camera.getNumberOfCameras();
			for (int camIdx = 0; camIdx < cameraCount; ++camIdx) {
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
					Log.i("[AppCamera]", "front camera index: " + camIdx);
					LogUtil.writeLog("[AppCamera]front camera index: " + camIdx);
					return camIdx;
				}
			}
		}catch (Exception e) {
			Log.e("[AppCamera]", "get cam info fail:" + e.getMessage());
			LogUtil.writeLog("[AppCamera]get cam info fail:" + e.getMessage());
		}
		return -1;
	}		
	
	/** Returns the index of the first found camera facing back. */
	public static int getBackCameraIndex() {
		// Returns -1 when no camera faces back or when the lookup throws.
		try{
			android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
			int cameraCount = android.hardware.Camera.getNumberOfCameras();
			for (int camIdx = 0; camIdx < cameraCount; ++camIdx) {
				Camera.getCameraInfo(camIdx, cameraInfo);
				if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
					Log.i("[AppCamera]", "back camera index: " + camIdx);
					LogUtil.writeLog("[AppCamera]back camera index: " + camIdx);
					return camIdx;
				}
			}
		}catch (Exception e) {
			Log.e("[AppCamera]", "get cam info fail:" + e.getMessage());
			LogUtil.writeLog("[AppCamera]get cam info fail:" + e.getMessage());
		}
		return -1;
	}	
	
	/**
	 * Runs on the caller thread and applies the given parameters straight to camera, outside the
	 * handler queue. With isOn it prefers torch over on. If none of the wanted modes is supported,
	 * the parameters are still applied without a flash change.
	 */
	public void setFlashLight(Parameters parameters, boolean isOn){

		String mode = null;
		if (isOn) {
			mode = selectSupportedValue(parameters.getSupportedFlashModes(), Parameters.FLASH_MODE_TORCH, Parameters.FLASH_MODE_ON);
		} else {
			mode = selectSupportedValue(parameters.getSupportedFlashModes(), Parameters.FLASH_MODE_OFF);
		}
		if (mode != null) {
			parameters.setFlashMode(mode);
		}

		//parameters now have the settings we care about; set them to the camera
		camera.setParameters(parameters);
	}
	
	/**
	 * Returns the first desired value, in argument order, that the supported collection contains;
	 * null when the collection is null or holds none of them. For example, supported {off, on}
	 * with desired (torch, on) returns on.
	 */
	private String selectSupportedValue(Collection<String> supportedValues, String... desiredValues) {
		if (supportedValues != null) {
			Log.i("[AppCamera]", "Supported values: " + supportedValues);
			LogUtil.writeLog("Supported values: " + supportedValues);
			for (String desired : desiredValues) {
				if (supportedValues.contains(desired)) {
					Log.i("[AppCamera]", "Settable value: " + desired);
					LogUtil.writeLog("Settable value: " + desired);
					return desired;
				}
			}
		}
		
		Log.i("[AppCamera]", "Settable value: " + null);
		LogUtil.writeLog("Settable value: " + null);
		return null;
	}
}
