/*
 * Scans for BLE devices, connects through GattClient to the first device whose name matches, and
 * after service discovery picks the characteristic that all later writes use. The constructor
 * registers this object and two listener fields with the GattClient. initialize() must succeed
 * before scanning, because startLeScan and stopLeScan use the adapter it obtains. Results flow
 * back as empty messages on the shared Handler. The chosen characteristic is shared state:
 * writeString and writeBytes do nothing until handleServices has set it.
 */
package com.taltavik.athome.avs.ui.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.taltavik.rvs.streamer.util.LogUtil;

import java.util.List;

@SuppressLint("NewApi")
public class BluetoothLeManager  implements GattClient.ConnectListener, GattClient.DisconnectListener{

	private static final String logTag = BluetoothLeManager.class.getSimpleName();
	
	private Context context;
	private Handler handler;
	/**
	 * Receives the bluetooth_type value chosen in handleServices; commit() writes it synchronously
	 * before the service loop continues.
	 */
	private SharedPreferences preferences;
	
	private BluetoothAdapter adapter;
	/**
	 * Target of writeString and writeBytes; null until services are handled, and afterwards the
	 * last matching fff1 characteristic found across all services.
	 */
	private BluetoothGattCharacteristic characteristic;
	private GattClient gattClient;
	
	public BluetoothLeManager(Context context, Handler handler) {
		super();
		preferences = context.getSharedPreferences("athome_avs", Context.MODE_PRIVATE);
		this.context = context;
		this.handler = handler;
		this.gattClient = new GattClient(context, handler);
		this.gattClient.setConnectListener(this);
		this.gattClient.setDisconnectListener(this);
		// The listener fields are instance initializers, so they already hold their anonymous
		// objects when the constructor body passes them here.
		this.gattClient.setServicesListener(servicesListener);
		this.gattClient.setCharacteristicListener(characteristicListener);
	}



	public boolean isAdapterEnabled(){
		return gattClient.isBluetoothEnabled();
	}

	/**
	 * Returns false, leaving adapter null, when the system has no Bluetooth service or no adapter.
	 * On success it also hands the adapter to GattClient, which isAdapterEnabled and connect rely
	 * on.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) 
				context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			Log.e(logTag, "Unable to initialize BluetoothManager.");
			LogUtil.writeLog("Unable to initialize BluetoothManager.");
			return false;
		}

		adapter = bluetoothManager.getAdapter();
		if (adapter == null) {
			Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
			LogUtil.writeLog("Unable to obtain a BluetoothAdapter.");
			return false;
		}
		this.gattClient.setAdapter(adapter);
		return true;
	}
	
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.i(logTag, "New LE Device: " + device.getName() + "@" + rssi );
			LogUtil.writeLog("New LE Device: " + device.getName() + "@" + rssi );

			// A name containing either fixed substring stops the scan and sends that device's
			// address to GattClient.connect; devices without a name are skipped.
			if (device != null && device.getName()!=null && 
					(device.getName().contains("IGTECH")|| device.getName().contains("TL-6A"))){
				stopLeScan();
				gattClient.connect(device.getAddress());
			}
		}
	};
	
	public void startLeScan() {
		Log.i(logTag, "startLeScan");	
		LogUtil.writeLog("startLeScan");

		// Each call replaces the earlier scan's 30 000 ms stop with its own, so a second scan
		// started 20 s after the first runs its full 30 s.
		adapter.startLeScan(scanCallback);

		// Stops scanning after a pre-defined scan period.
		handler.removeCallbacksAndMessages(scanCallback);
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				stopLeScan();
			}
		}, scanCallback, SystemClock.uptimeMillis() + 30 * 1000);
	}
	
	public void stopLeScan() {
		Log.i(logTag, "stopScan");
		LogUtil.writeLog("stopScan");
		adapter.stopLeScan(scanCallback);
	}
	
	/**
	 * Runs once discovery succeeds; a null list, returned when GattClient has no gatt, ends it
	 * after logging. Services are matched by a substring of their UUID string. For each matching
	 * fff1 characteristic it queues a read, enables notification and remembers the characteristic,
	 * so with several matches these steps repeat for each one.
	 */
	private void handleServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null) {
			Log.e(logTag, "gattServices == null");
			LogUtil.writeLog("gattServices == null");
			return;
		}
		for (final BluetoothGattService gattService : gattServices) {
			String uuid;
			// Only this fff0 family also writes a fixed command string right after enabling
			// notification; the 1910 branch below performs the same steps without that write.
			if (gattService.getUuid().toString().contains("fff0")) {
				preferences.edit().putString("bluetooth_type", "baoli").commit();
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					uuid = gattCharacteristic.getUuid().toString();
					if (uuid.contains("fff1")) {
						// The read is posted 500 ms later instead of issued directly, so it
						// reaches GattClient after the notification and write requests that follow
						// in this pass.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								gattClient.readCharacteristic(gattCharacteristic);
							}
						}, 500);
						gattClient.setNotification(gattCharacteristic, true);
						gattCharacteristic.setValue("A36\n");
						gattClient.writeCharacteristic(gattCharacteristic);
						characteristic = gattCharacteristic; //keep the last one
					}
				}
			} else if (gattService.getUuid().toString().contains("1910")) {
				preferences.edit().putString("bluetooth_type", "schen").commit();
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					uuid = gattCharacteristic.getUuid().toString();
					if (uuid.contains("fff1")) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								gattClient.readCharacteristic(gattCharacteristic);
							}
						}, 500);
						gattClient.setNotification(gattCharacteristic, true);
						characteristic = gattCharacteristic; //keep the last one
					} 
				}
			}
		}

	}
	
	private GattClient.ServicesListener servicesListener = new GattClient.ServicesListener() {
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt) {
			handleServices(gattClient.getServices());
		}
	};
	
	private GattClient.CharacteristicListener characteristicListener = new GattClient.CharacteristicListener() {
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Every completed read, whatever its status, becomes empty message 1000 on the shared
			// handler; the value read is not passed along.
			handler.sendEmptyMessage(1000);
		}
	};
	
	/**
	 * Sets the stored characteristic's value and then asks for a write; if GattClient has no
	 * connection, the value is still set but nothing is sent.
	 */
	public void writeString(String string) {
		if (characteristic != null) {
			characteristic.setValue(string);
			gattClient.writeCharacteristic(characteristic);
		}
	}
	
	public void writeBytes(byte[] data) {
		if (characteristic != null) {
			characteristic.setValue(data);
			gattClient.writeCharacteristic(characteristic);
		}
	}

	@Override
	public void onDisconnected(BluetoothGatt gatt) {
		handler.sendEmptyMessage(1001);
	}

	@Override
	public void onConnected(BluetoothGatt gatt) {
		
	}
	
	public void disconnectGatt() {
		gattClient.disconnect();
	}
	
	/**
	 * Releases the GATT connection and then turns the device's Bluetooth adapter off; adapter is
	 * null only when initialize() was never run or failed.
	 */
	public void closeGatt() {
		gattClient.close();
		if (adapter != null) {
			adapter.disable();
		}
	}
	
	
}
