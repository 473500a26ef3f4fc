/*
 * Runs the pan motor path in Robolectric. The screen scans for the motor over Bluetooth LE,
 * connects through GATT and centres it, then turns viewer ptz commands into short text commands
 * written to the motor. The test plays the device side by hand: it answers the scan, adds the
 * motor's service, reports the connection, and reads the last bytes written to the GATT.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.taltavik.rvs.streamer.RemoteViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;

/** A viewer pans the phone on the Bluetooth LE pan motor. */
@RunWith(RobolectricTestRunner.class)
public class WorkingPtzTest {
	/**
	 * Address of the fake motor handed to the scan callback.
	 */
	private static final String MOTOR = "00:11:22:33:44:55";
	private final WorkingRig rig = new WorkingRig();

	@Before
	public void setUp() {
		Context app = WorkingRig.phone();
		// Bluetooth LE support and an enabled adapter are set up before the screen starts.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	@Test
	public void panCommandsReachTheMotor() {
		rig.start();
		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		WorkingRig.idle(3100); // Working looks for the motor 3 s after it starts

		BluetoothDevice motor = ShadowBluetoothDevice.newInstance(MOTOR);
		// The scan result carries the name the screen connects to.
		shadowOf(motor).setName("IGTECH-PT");
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(motor, -40, new byte[0]);
		WorkingRig.idle(100);
		// Reaches the BluetoothGatt the screen opened by reflection, through bleHelper and its
		// gattClient.
		Object gattClient = ReflectionHelpers.getField(ReflectionHelpers.getField(rig.working, "bleHelper"), "gattClient");
		BluetoothGatt gatt = ReflectionHelpers.getField(gattClient, "gatt");
		// The service is added before the connection is reported, so it is there when the screen
		// discovers services.
		shadowOf(gatt).addDiscoverableService(WorkingRig.motorService());
		shadowOf(gatt).notifyConnection(MOTOR);
		WorkingRig.idle(600);
		assertEquals("A36\n", written(gatt)); // the motor is centred
		assertEquals("Pan motor connected", ShadowToast.getTextOfLatestToast());

		RemoteViewer viewer = rig.viewer();
		// One positive pan step moves the motor from 36 to 40.
		viewer.ptz(0, 0, 1, 0, 0);
		WorkingRig.idle(100);
		assertEquals("A40\n", written(gatt));

		viewer.ptz(0, 0, -1, 0, 0);
		viewer.ptz(0, 0, -1, 0, 0);
		WorkingRig.idle(100);
		// Two negative steps: 40 - 4 - 4 = 32. Only the latest write is read, so the value between
		// the two steps is not seen.
		assertEquals("A32\n", written(gatt));
	}

	private static String written(BluetoothGatt gatt) {
		// Motor commands are plain ASCII text.
		return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.US_ASCII);
	}
}
