/*
 * Drives the camera screen's options menu through WorkingRig taps and checks each item's effect.
 * These are the screen-off overlay and window brightness, the start-at-boot toggle with its
 * confirm dialog and preference, the exit path that tears everything down, and the help page. The
 * rig starts before and stops after every test. Dialog buttons are clicked through the answer
 * helper, which then runs pending work.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Process;
import android.view.WindowManager;

import com.taltavik.athome.avs.ui.activity.HelpActivity;
import com.taltavik.rvs.streamer.RemoteViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkingMenuTest {
	private final WorkingRig rig = new WorkingRig();

	@Before
	public void setUp() {
		WorkingRig.phone();
		rig.start();
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private float brightness() {
		// The window's brightness override; BRIGHTNESS_OVERRIDE_NONE (-1) leaves the system
		// brightness in charge.
		return rig.working.getWindow().getAttributes().screenBrightness;
	}

	private void answer(int button) {
		// Clicks a button on the most recently shown dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		WorkingRig.idle(100);
	}

	@Test
	public void screenGoesOffAndBackOn() {
		rig.tap(R.id.opt);
		assertTrue(rig.visible(R.id.menu_view));

		rig.tap(R.id.screen_off);
		assertFalse(rig.visible(R.id.menu_view));
		assertTrue(rig.visible(R.id.screen_off_view));
		// Screen off dims the window to 40/255, about 0.157, and hides the menu behind the
		// overlay.
		assertEquals(40 / 255f, brightness(), 0.001f);

		rig.tap(R.id.screen_off_view);
		assertFalse(rig.visible(R.id.screen_off_view));
		// Tapping the overlay removes it and hands brightness back to the system.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0.001f);
	}

	@Test
	public void bootSelfStartIsTurnedOnAndOff() {
		rig.tap(R.id.opt);
		assertEquals("Start at boot: off", rig.text(R.id.boot_text));
		rig.tap(R.id.boot_self);
		// Each tap on boot_self asks first; the positive button flips bootcompleted, so the two
		// rounds turn it on and then off.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(WorkingRig.prefs().getBoolean("bootcompleted", false));
		assertEquals("Start at boot saved", ShadowToast.getTextOfLatestToast());

		rig.tap(R.id.opt);
		assertEquals("Start at boot: on", rig.text(R.id.boot_text));
		rig.tap(R.id.boot_self);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Reading with a default of true means false must really have been stored, not just be
		// missing.
		assertFalse(WorkingRig.prefs().getBoolean("bootcompleted", true));
	}

	@Test
	public void exitReleasesHeartbeatDaemonSdkAndCamera() {
		RemoteViewer viewer = rig.viewer();
		Camera camera = WorkingRig.camera();
		rig.tap(R.id.opt);
		rig.tap(R.id.exit);
		// Exit asks for confirmation before doing anything.
		assertEquals("Exit AVS?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);

		assertTrue(rig.working.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		assertFalse(viewer.isConnected());
		Intent heartbeat = null;
		// Keeps the last heartbeat broadcast, which is the one sent on exit.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.taltavik.android.intent.app_heartbeat".equals(intent.getAction())) {
				heartbeat = intent;
			}
		}
		assertTrue(heartbeat.getBooleanExtra("stop", false));
		assertTrue(heartbeat.getBooleanExtra("userquit", false));
		// The shadow records the kill of this process instead of ending the test JVM.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void helpOpensTheHelpPage() {
		rig.tap(R.id.opt);
		rig.tap(R.id.help);

		// Help starts HelpActivity as the next activity.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
	}
}
