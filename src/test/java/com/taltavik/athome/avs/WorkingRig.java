package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.taltavik.athome.avs.ui.activity.LoadingActivity;
import com.taltavik.athome.avs.ui.activity.Working;
import com.taltavik.athome.avs.ui.camera.AppCamera;
import com.taltavik.athome.avs.ui.command.CustomCommandHandler;
import com.taltavik.rvs.streamer.RemoteViewer;
import com.taltavik.rvs.streamer.RvsFileManager;
import com.taltavik.rvs.streamer.Streamer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

/**
 * Runs the app from its launcher as a phone would (a fresh process each time, a back and a front
 * camera, the preview surface created) and plays the camera's preview frames and a viewer.
 */
final class WorkingRig {
	static final long VIEWER_CID = 4242;

	ActivityController<Working> controller;
	Working working;

	/** The phone's state before the app starts; prefs may be put in athome_avs first. */
	static Application phone() {
		// no update server here: the upgrade check goes to a closed loopback port
		System.setProperty("avs.update.server", "http://127.0.0.1:9/");
		// each test is a new process: the singletons start again
		ReflectionHelpers.setStaticField(Streamer.class, "streamer", null);
		ReflectionHelpers.setStaticField(CustomCommandHandler.class, "instance", null);
		ReflectionHelpers.setStaticField(RvsFileManager.class, "rvsFileManager", null);
		AppCamera oldCamera = ReflectionHelpers.getStaticField(AppCamera.class, "instance");
		if (oldCamera != null) {
			((android.os.Handler) ReflectionHelpers.getField(oldCamera, "cameraHandler")).getLooper().quitSafely();
			ReflectionHelpers.setStaticField(AppCamera.class, "instance", null);
		}
		cameras();
		return RuntimeEnvironment.getApplication();
	}

	/** The phone's cameras: a back one (0) and a front one (1). */
	static void cameras() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
	}

	/** What the Bluetooth LE pan motor offers: the fff0 service with its fff1 characteristic. */
	static BluetoothGattService motorService() {
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
		return service;
	}

	static void putPref(String key, Object value) {
		android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("athome_avs", Context.MODE_PRIVATE).edit();
		if (value instanceof Integer) {
			e.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			e.putBoolean(key, (Boolean) value);
		} else {
			e.putString(key, (String) value);
		}
		e.commit();
	}

	static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("athome_avs", Context.MODE_PRIVATE);
	}

	/** Launcher, then the activity it started, up to the camera's preview. */
	Working start() {
		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Working.class.getName(), next.getComponent().getClassName());
		controller = Robolectric.buildActivity(Working.class, next).setup();
		working = controller.get();
		if (loading.get().isFinishing()) { // the system ends the launcher once Working shows
			loading.pause().stop().destroy();
		}
		SurfaceView surface = working.findViewById(R.id.surface_camera);
		SurfaceHolder holder = surface.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle(100);
		cameraDone();
		return working;
	}

	/** The system ends the app's activity (its audio, camera and threads stop with it). */
	void stop() {
		if (controller != null && !working.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		ShadowLooper.idleMainLooper();
	}

	/** Lets the main looper run for ms of the phone's time. */
	static void idle(long ms) {
		ShadowLooper.idleMainLooper();
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** Waits until the camera thread has done what was asked of it. */
	static void cameraDone() {
		AppCamera.getInstance(null).getParameters();
		ShadowLooper.idleMainLooper();
	}

	static Camera camera() {
		return ReflectionHelpers.getField(AppCamera.getInstance(null), "camera");
	}

	/**
	 * One NV21 preview frame of the given size, every byte value. Working takes about 14 frames a
	 * second of the wall clock and drops faster ones, so frames come 150 ms apart.
	 */
	static void frame(int width, int height, int value) {
		byte[] data = new byte[width * height * 3 / 2];
		Arrays.fill(data, (byte) value);
		sleep(150);
		shadowOf(camera()).invokePreviewCallback(data);
		idle(100);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame(640, 480, 100 + i % 2 * 50);
		}
	}

	RemoteViewer viewer() {
		return viewer(true);
	}

	/** A viewer connected with the CID, user name and password the screen shows. */
	RemoteViewer viewer(boolean sameLocalNetwork) {
		RemoteViewer viewer = new RemoteViewer(VIEWER_CID, sameLocalNetwork);
		String[] account = Streamer.getStreamer().getUserNameAndPwd();
		assertNull(viewer.connect(Streamer.getStreamer().getCID(), account[0], account[1]));
		idle(100);
		return viewer;
	}

	String text(int id) {
		return ((TextView) working.findViewById(id)).getText().toString();
	}

	boolean visible(int id) {
		return working.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void tap(int id) {
		working.findViewById(id).performClick();
		idle(100);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
