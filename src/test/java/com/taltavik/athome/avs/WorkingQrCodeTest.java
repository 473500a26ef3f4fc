/*
 * Checks the QR code the screen shows. Tapping create_qrcode opens an overlay whose image must
 * decode with the ZXing reader to the streamer's CID and account. Without a CID, the same tap
 * shows an alert instead and the overlay stays hidden.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taltavik.rvs.streamer.Streamer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WorkingQrCodeTest {
	private final WorkingRig rig = new WorkingRig();

	@Before
	public void setUp() {
		WorkingRig.phone();
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void qrCodeCarriesTheDeviceCredentials() throws Exception {
		rig.start();

		rig.tap(R.id.create_qrcode);

		assertTrue(rig.visible(R.id.parent_bg));
		ImageView image = rig.working.findViewById(R.id.qrcode_img);
		// Takes the bitmap that the image view actually displays.
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Fully transparent pixels are made opaque white. The luminance source works from the
		// colour bits alone, so transparent pixels with zero colour would otherwise read as black
		// around the dark modules.
		for (int i = 0; i < pixels.length; i++) {
			// as seen on the image view's white background
			pixels[i] = pixels[i] >>> 24 == 0 ? 0xFFFFFFFF : pixels[i];
		}
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		String[] account = Streamer.getStreamer().getUserNameAndPwd();
		// The decoded text must list cid, username and password from the streamer, followed by
		// flag=0.
		assertEquals("cid=" + Streamer.getStreamer().getCID() + "&username=" + account[0]
				+ "&password=" + account[1] + "&flag=0", text);

		// Tapping the overlay closes it.
		rig.tap(R.id.parent_bg);
		assertFalse(rig.visible(R.id.parent_bg));
	}

	@Test
	public void withoutCidTheAlertShowsInstead() {
		rig.start();
		rig.working.onUpdateCID(0); // the cloud has given this phone no CID

		rig.tap(R.id.create_qrcode);

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The alert shows the missing-CID tip from the app's resources.
		assertEquals(rig.working.getString(R.string.avs_cid_null_tips), shadowOf(alert).getMessage().toString());
		assertFalse(rig.visible(R.id.parent_bg));
	}
}
