/*
 * Checks what Working shows and sends once it is started from the launcher: the status, identity
 * and codec labels, soft- and hard-encoded video reaching a viewer, and how the HD preference
 * reacts to whether a hard encoder exists. Each test begins from a fresh process state through
 * WorkingRig.phone(). Preferences are written before rig.start() so they are in place when the app
 * starts. Each test ends by destroying the activity and clearing Robolectric's registered codecs,
 * so an encoder added by one test is not there for the next.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taltavik.rvs.streamer.RemoteViewer;
import com.taltavik.rvs.streamer.Streamer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class WorkingStartTest {
	private final WorkingRig rig = new WorkingRig();

	@Before
	public void setUp() {
		WorkingRig.phone();
	}

	@After
	public void tearDown() {
		rig.stop();
		ShadowMediaCodec.clearCodecs();
	}

	/** A hardware H.264 encoder that takes whole frames and gives them back as they are. */
	private static void hardEncoder() {
		// Both buffer sizes are 2 << 20 = 2,097,152 bytes, enough for a 1280×720 NV21 frame of
		// 1,382,400 bytes. The codec copies its input to its output unchanged, so the viewer
		// receives the raw frame bytes, and the frame-length checks below depend on that.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(2 << 20, 2 << 20,
				(ByteBuffer in, ByteBuffer out) -> out.put(in)));
	}

	@Test
	public void launcherShowsStatusIdentityAndCodec() {
		rig.start();

		String cid = Streamer.getStreamer().getCID();
		String[] account = Streamer.getStreamer().getUserNameAndPwd();
		assertEquals("Connected", rig.text(R.id.msg_connect_status));
		assertEquals("CID: " + cid, rig.text(R.id.cid_show));
		// The device name ends with the CID's last four characters, so a CID ending in "5678"
		// gives " : android5678".
		assertEquals(" : android" + cid.substring(cid.length() - 4), rig.text(R.id.dev_name));
		assertFalse(account[0].isEmpty());
		assertEquals(account[0], rig.text(R.id.athome_user_name));
		assertEquals(account[1], rig.text(R.id.athome_user_pass));
		assertEquals(": Soft encoding", rig.text(R.id.codec_name));
	}

	@Test
	public void viewerGetsSoftEncodedVideoWithKeyFrames() {
		rig.start();
		RemoteViewer viewer = rig.viewer();

		WorkingRig.frames(3);
		// The count is read after three frames so the explicit request below can be shown to add
		// exactly one key frame on top of those.
		int keyFrames = viewer.getKeyFrameCount();
		viewer.requestKeyFrame();
		WorkingRig.idle(100);
		WorkingRig.frames(1);

		assertEquals(4, viewer.getVideoFrameCount());
		// The first three frames must already include at least one key frame.
		assertTrue(keyFrames >= 1);
		assertEquals(keyFrames + 1, viewer.getKeyFrameCount());
	}

	@Test
	public void hardEncoderFeedsTheViewerWhenChosen() {
		// The "success" value goes with the encoder registered on the next line; together they
		// make the app choose hard encoding.
		WorkingRig.putPref("mediacodec", "success");
		hardEncoder();
		rig.start();
		RemoteViewer viewer = rig.viewer();

		WorkingRig.frames(2);

		assertEquals(": Hard encoding", rig.text(R.id.codec_name));
		assertEquals(2, viewer.getVideoFrameCount());
		byte[] frame = viewer.getLastVideoFrame();
		// Because the test encoder passes bytes through, the frame length equals the NV21 size:
		// 640 × 480 × 3 / 2 = 460,800.
		assertEquals(640 * 480 * 3 / 2, frame.length);
	}

	@Test
	public void hardEncoderThatCantTakeTheFrameFallsBackToSoft() {
		WorkingRig.putPref("mediacodec", "success");
		// No encoder is registered here, so the app falls back to soft encoding, and both frames
		// still reach the viewer.
		rig.start(); // Robolectric's own encoder has 512-byte buffers
		RemoteViewer viewer = rig.viewer();

		WorkingRig.frames(2);

		assertEquals(": Soft encoding", rig.text(R.id.codec_name));
		assertEquals(2, viewer.getVideoFrameCount());
	}

	@Test
	public void hdWithoutTheHardEncoderIsMarkedUnsupported() {
		WorkingRig.putPref("last_resolution", 4);
		WorkingRig.putPref("back_support_hd", "support");
		rig.start();

		// Starting with the HD resolution setting but no hard encoder rewrites the stored
		// "support" to "notsupport".
		assertEquals("notsupport", WorkingRig.prefs().getString("back_support_hd", null));
	}

	@Test
	public void hdWithTheHardEncoderStaysSupported() {
		WorkingRig.putPref("last_resolution", 4);
		WorkingRig.putPref("back_support_hd", "support");
		WorkingRig.putPref("mediacodec", "success");
		hardEncoder();
		rig.start();
		RemoteViewer viewer = rig.viewer();

		WorkingRig.frame(1280, 720, 90);

		assertEquals("support", WorkingRig.prefs().getString("back_support_hd", null));
		// 1280 × 720 × 3 / 2 = 1,382,400 bytes, so the 720 frame passes through the test encoder
		// whole.
		assertEquals(1280 * 720 * 3 / 2, viewer.getLastVideoFrame().length);
	}

	@Test
	public void frontCameraWithoutHdSends480PictureInsideThe720Frame() {
		WorkingRig.putPref("frontCamera", true);
		WorkingRig.putPref("last_resolution", 4);
		WorkingRig.putPref("back_support_hd", "support");
		WorkingRig.putPref("front_support_hd", "notsupport");
		rig.start();
		RemoteViewer viewer = rig.viewer();

		WorkingRig.frame(640, 480, 200);

		byte[] frame = viewer.getLastVideoFrame();
		assertEquals(1280 * 720 * 3 / 2, frame.length);
		// 16 is the luma value of black in video-range YUV.
		assertEquals(16, frame[0] & 0xff); // black border
		// Index 360 × 1280 + 640 is row 360, column 640, which is the centre of the 1280×720 luma
		// plane and so lies inside the 640×480 picture.
		assertEquals(200, frame[360 * 1280 + 640] & 0xff); // the camera's picture in the middle
	}
}
