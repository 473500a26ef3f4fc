/*
 * Sends camera-switch, torch and colour-mode commands from a connected viewer. Each test checks
 * the command's process result, written as "<id> <command> OK", and then its effect on the open
 * camera, the preferences, a flash screen or the video bytes. setUp runs the full launcher start
 * and connects one viewer, so every test begins with a previewing camera. The first camera switch
 * opens camera 1.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.taltavik.athome.avs.ui.activity.FrontFlashActivity;
import com.taltavik.rvs.streamer.RemoteViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Camera, torch and colour commands of a viewer, each answered with a process result. */
@RunWith(RobolectricTestRunner.class)
public class WorkingViewerCommandTest {
	private final WorkingRig rig = new WorkingRig();
	private RemoteViewer viewer;

	@Before
	public void setUp() {
		WorkingRig.phone();
		rig.start();
		viewer = rig.viewer();
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private String lastResult() {
		// Commands may finish on the camera thread, so the main looper is idled and the camera
		// thread is waited on before results are read. If no result has arrived yet, get() throws.
		WorkingRig.idle(100);
		WorkingRig.cameraDone();
		List<String> results = viewer.getProcessResults();
		return results.get(results.size() - 1);
	}

	@Test
	public void switchCameraOpensTheOtherOne() {
		long id = viewer.switchCamera();

		assertEquals(id + " " + RemoteViewer.CMD_SWITCH_CAMERA + " OK", lastResult());
		// Camera 1 is the front camera set up by WorkingRig.cameras(), and the switch is saved in
		// the "frontCamera" preference.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(WorkingRig.prefs().getBoolean("frontCamera", false));

		viewer.switchCamera();
		lastResult();
		// A second switch goes back to camera 0, the back camera.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void torchOnTheBackCameraSetsTheFlashMode() {
		Camera.Parameters params = WorkingRig.camera().getParameters();
		// The supported flash modes are set here, "off" and "torch", and written back to the
		// camera, so the app finds torch among them. The shadow's method is reached through
		// reflection.
		ReflectionHelpers.callInstanceMethod(shadowOf(params), "setSupportedFlashModes",
				ReflectionHelpers.ClassParameter.from(String[].class, new String[]{"off", "torch"}));
		WorkingRig.camera().setParameters(params);

		long id = viewer.switchTorch();
		assertEquals(id + " " + RemoteViewer.CMD_SWITCH_TORCH + " OK", lastResult());
		// The first switch sets the flash mode to torch, and the second one below sets it back to
		// off.
		assertEquals("torch", WorkingRig.camera().getParameters().getFlashMode());

		viewer.switchTorch();
		lastResult();
		assertEquals("off", WorkingRig.camera().getParameters().getFlashMode());
	}

	@Test
	public void torchOnTheFrontCameraLightsTheScreen() {
		// Switching to the front camera first makes the torch command light the screen instead of
		// setting a flash mode.
		viewer.switchCamera();
		lastResult();

		long id = viewer.switchTorch();
		assertEquals(id + " " + RemoteViewer.CMD_SWITCH_TORCH + " OK", lastResult());
		Intent flash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FrontFlashActivity.class.getName(), flash.getComponent().getClassName());
		ActivityController<FrontFlashActivity> screen = Robolectric.buildActivity(FrontFlashActivity.class, flash).setup();
		// A brightness of 1f is the window's full screen brightness.
		assertEquals(1f, screen.get().getWindow().getAttributes().screenBrightness, 0.001f);

		viewer.switchTorch();
		lastResult();
		assertTrue(screen.get().isFinishing());
		// rig.stop() does not manage this activity, so the test ends it itself.
		screen.pause().stop().destroy();
	}

	@Test
	public void colourModeTurnsTheVideoGreyAndBack() {
		// I420 puts the whole luma plane first, 640 × 480 = 307,200 bytes, so this index is the
		// first U byte.
		int chroma = 640 * 480; // the soft encoder's input is I420: chroma follows the luma
		WorkingRig.frame(640, 480, 200);
		assertEquals(200, viewer.getLastVideoFrame()[chroma] & 0xff);

		long id = viewer.switchColorMode();
		assertEquals(id + " " + RemoteViewer.CMD_SWITCH_COLOR_MODE + " OK", lastResult());
		WorkingRig.frame(640, 480, 200);
		// In grey mode the chroma becomes 128, the neutral value, while the luma stays at 200.
		assertEquals(128, viewer.getLastVideoFrame()[chroma] & 0xff);
		assertEquals(200, viewer.getLastVideoFrame()[0] & 0xff);

		viewer.switchColorMode();
		lastResult();
		WorkingRig.frame(640, 480, 200);
		assertEquals(200, viewer.getLastVideoFrame()[chroma] & 0xff);
	}
}
