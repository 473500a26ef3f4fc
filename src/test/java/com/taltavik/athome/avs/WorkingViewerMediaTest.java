/*
 * Tests media features driven by a viewer against a started Working: JPEG snapshots of three
 * types, the motion-detection and timed-recording states shown on the two trigger buttons,
 * talk-back audio reaching the AudioTrack, and an idle AudioChannel shutting down. setUp starts
 * the app and connects one viewer. tearDown destroys the activity, which stops its audio, camera
 * and threads.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.taltavik.athome.avs.ui.media.AudioChannel;
import com.taltavik.rvs.streamer.RemoteViewer;
import com.taltavik.rvs.streamer.Streamer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

/** Snapshots, motion detection, timed recording and talk-back with a viewer. */
@RunWith(RobolectricTestRunner.class)
public class WorkingViewerMediaTest {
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

	/** A JPEG asked for while the camera keeps delivering frames. */
	private BufferedImage jpeg(int type) throws Exception {
		// The request runs on its own thread while this thread keeps delivering frames 150 ms
		// apart, so the snapshot has frames to take. The loop stops as soon as the request
		// completes, and get() rethrows any failure from it.
		FutureTask<byte[]> request = new FutureTask<>(() -> viewer.requestJpeg(type));
		new Thread(request).start();
		while (!request.isDone()) {
			WorkingRig.frame(640, 480, 120);
		}
		return ImageIO.read(new ByteArrayInputStream(request.get()));
	}

	@Test
	public void jpegSnapshotsOfEachType() throws Exception {
		assertEquals(640, jpeg(0).getWidth());
		assertEquals(480, jpeg(1).getHeight());
		BufferedImage thumbnail = jpeg(2);
		// Types 0 and 1 give the full 640×480 size, and type 2 gives a 160×120 thumbnail, a
		// quarter of each side.
		assertEquals(160, thumbnail.getWidth());
		assertEquals(120, thumbnail.getHeight());
	}

	@Test
	public void motionDetectionDrivesTheAlarmButton() {
		viewer.setMotionDetection(true);
		WorkingRig.idle(100);
		assertEquals("Motion alarm on", rig.text(R.id.email_autotrigger_1));

		WorkingRig.frame(640, 480, 20);
		// Going from luma 20 to 220 between two frames counts as exactly one alarm.
		WorkingRig.frame(640, 480, 220); // the scene changes
		assertEquals(1, viewer.getMotionAlarmCount());

		viewer.setMotionDetection(false);
		WorkingRig.idle(100);
		assertEquals("Motion alarm off", rig.text(R.id.email_autotrigger_1));
	}

	@Test
	public void timedRecordingDrivesTheMotionButton() {
		// The two calls differ only in the first slot's flag: true turns recording on, and false
		// in both slots turns it off.
		Streamer.getStreamer().getMedia().setRecordDayTime(1, 0, 2, new int[]{127, 127},
				new boolean[]{true, false}, new int[]{0, 0}, new int[]{86340, 86340}, new int[]{0, 0});
		WorkingRig.idle(100);
		assertEquals("Recording on", rig.text(R.id.email_autotrigger_2));

		Streamer.getStreamer().getMedia().setRecordDayTime(1, 0, 2, new int[]{127, 127},
				new boolean[]{false, false}, new int[]{0, 0}, new int[]{86340, 86340}, new int[]{0, 0});
		WorkingRig.idle(100);
		assertEquals("Recording off", rig.text(R.id.email_autotrigger_2));
	}

	/**
	 * The listener writes on the audio thread, so the size is read under the same lock.
	 */
	private static int size(ByteArrayOutputStream played) {
		synchronized (played) {
			return played.size();
		}
	}

	@Test
	public void talkBackIsPlayedUntilStopped() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (AudioTrack track, byte[] data, AudioFormat format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			viewer.startTalk();
			WorkingRig.idle(100);
			// 320 silent samples are sent as µ-law. Played back as 16-bit PCM they come to 640
			// bytes. The wait polls for up to 200 × 10 ms = 2 s.
			viewer.talk(RemoteViewer.toUlaw(new short[320]));
			for (int i = 0; i < 200 && size(played) < 640; i++) {
				WorkingRig.sleep(10);
			}
			assertTrue(size(played) >= 640); // 320 samples of 16 bits

			viewer.stopTalk();
			WorkingRig.idle(100);
			// The activity's track is read through reflection to check that stopTalk stopped
			// playback.
			Object device = ReflectionHelpers.getField(rig.working, "audioDevice");
			AudioTrack track = ReflectionHelpers.getField(device, "audioPlay");
			assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void audioChannelStoppedWhileIdleReleasesItsTrack() throws Exception {
		// The channel is built directly at 8000 Hz, outside the activity.
		AudioChannel channel = new AudioChannel(Streamer.getStreamer().getMedia(), new Handler(Looper.getMainLooper()), 8000);
		Thread play = ReflectionHelpers.getField(channel, "playThread");
		Thread receive = ReflectionHelpers.getField(channel, "receiveThread");
		// The loop polls for up to 500 × 10 ms = 5 s until both threads are WAITING, so stop()
		// arrives while they are idle.
		for (int i = 0; i < 500 && (play.getState() != Thread.State.WAITING || receive.getState() != Thread.State.WAITING); i++) {
			WorkingRig.sleep(10); // both wait for a viewer to talk
		}
		channel.stop();
		// The test waits up to 2 s for the play thread to end. After stop() the channel's
		// audioTrack field is null.
		play.join(2000);
		assertFalse(play.isAlive());
		assertNull(ReflectionHelpers.getField(channel, "audioTrack"));
	}
}
