/*
 * Holds one BluetoothGatt connection and relays its callbacks to optional listeners installed
 * through the setters. connect() posts connectGatt to the given Handler. When the link reports
 * connected, service discovery starts, and a successful discovery calls servicesListener, where a
 * caller can fetch getServices(). Read, notification and write calls are forwarded to the current
 * gatt and are silently dropped while it is null, which holds before the posted connect runs and
 * after close(). setAdapter must come before connect, isBluetoothEnabled and the read and
 * notification calls, since all of them depend on the adapter.
 */
package com.taltavik.athome.avs.ui.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.taltavik.rvs.streamer.util.LogUtil;

import java.util.List;

@SuppressLint("NewApi")
public class GattClient {

	private static final String logTag = GattClient.class.getSimpleName();
	
	private Context context;
	private Handler handler;
	
	/**
	 * Address of the latest connect request, stored before the posted connection exists; connect
	 * compares against it to decide whether to reuse gatt.
	 */
	private String deviceAddress;
	private BluetoothAdapter adapter;
	/**
	 * Written on the handler thread by the posted connect and cleared by close(); the other
	 * methods null-check it before use.
	 */
	private BluetoothGatt gatt;

	private ConnectListener connectListener;
	private DisconnectListener disconnectListener;
	private ServicesListener servicesListener;
	private CharacteristicListener characteristicListener;
	
	public void setConnectListener(ConnectListener connectListener) {
		this.connectListener = connectListener;
	}

	public void setDisconnectListener(DisconnectListener disconnectListener) {
		this.disconnectListener = disconnectListener;
	}

	public void setServicesListener(ServicesListener servicesListener) {
		this.servicesListener = servicesListener;
	}

	public void setCharacteristicListener(
			CharacteristicListener characteristicListener) {
		this.characteristicListener = characteristicListener;
	}

	/**
	 * Each listener is optional: the callback checks for null first, so an unset listener just
	 * skips that event.
	 */
	public interface ConnectListener	{public void onConnected(BluetoothGatt gatt);}
	public interface DisconnectListener	{public void onDisconnected(BluetoothGatt gatt);}
	public interface ServicesListener	{public void onServicesDiscovered(BluetoothGatt gatt);}
	public interface CharacteristicListener	{
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	}
	
	public GattClient(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
	}



	public void setAdapter(BluetoothAdapter adapter) {
		this.adapter = adapter;
	}



	public boolean isBluetoothEnabled(){
		return adapter.isEnabled();
	}

	/**
	 * Returns true when a connection has been requested, not when it is established; the outcome
	 * arrives later through onConnectionStateChange. Returns false for a missing adapter or
	 * address, an unknown device, or a failed reconnect.
	 */
	public boolean connect(final String address) {
		if (adapter == null || address == null) {
			Log.w(logTag,
					"connect:BluetoothAdapter not initialized or unspecified address.");
			LogUtil.writeLog("connect:BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (deviceAddress != null && address.equals(deviceAddress)
				&& gatt != null) {
			Log.d(logTag,
					"Trying to use an existing mBluetoothGatt for connection.");
			LogUtil.writeLog("Trying to use an existing mBluetoothGatt for connection.");
			if (!gatt.connect()) {
				return false;
			} else {
				return true;
			}
		}

		// Reached when the address differs or gatt is null, for example after close() or before an
		// earlier posted connect has run, so a new connection is built even for the same address.
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		if (device == null) {
			Log.d(logTag, "Device not found.  Unable to connect.");
			LogUtil.writeLog("Device not found.  Unable to connect.");
			return false;
		}
		// Connect on the handler's thread with autoConnect enabled.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// gatt is assigned only when this runs. Read, write and notification calls made
				// right after connect() returns can still find it null and be dropped. A connection
				// made before it is released first.
				close();
				gatt = device.connectGatt(context, true, gattCallback);
			}
		});
		Log.d(logTag, "Trying to create a new connection.");
		LogUtil.writeLog("Trying to create a new connection.");
		// Stored before the posted connect runs, so an immediate second connect to the same
		// address still finds gatt null and posts another connection, whose close() drops the
		// first one.
		deviceAddress = address;
		return true;
	}
	
	/**
	 * Keeps the gatt object, so a later connect() to the same address can reconnect through it;
	 * close() is what releases it.
	 */
	public void disconnect() {
		if (adapter == null || gatt == null) {
			Log.d(logTag, "disconnect:BluetoothAdapter not initialized");
			LogUtil.writeLog("disconnect:BluetoothAdapter not initialized");
			return;
		}
		gatt.disconnect();
	}

	/**
	 * Calling it again does nothing because gatt is already null; afterwards the next connect()
	 * creates a fresh connection.
	 */
	public void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
	}
	
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (adapter == null || gatt == null) {
			Log.d(logTag, "readCharacteristic:BluetoothAdapter not initialized");
			LogUtil.writeLog("readCharacteristic:BluetoothAdapter not initialized");
			return;
		}
		gatt.readCharacteristic(characteristic);
	}
	
	public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (adapter == null || gatt == null) {
			Log.d(logTag, "setCharacteristicNotification:BluetoothAdapter not initialized");
			LogUtil.writeLog("setCharacteristicNotification:BluetoothAdapter not initialized");
			return;
		}
		gatt.setCharacteristicNotification(characteristic, enabled);
	}
	
	/**
	 * Unlike readCharacteristic and setNotification, this checks only gatt, not the adapter.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (gatt != null) {
			gatt.writeCharacteristic(characteristic);
		}
	}
	
	/**
	 * Null when there is no gatt; callers must handle that case, as handleServices does.
	 */
	public List<BluetoothGattService> getServices() {
		if (gatt == null) return null;
		return gatt.getServices();
	}
	
	// Implements callback methods for GATT events that the app cares about.
	// For example, connection change and services discovered.
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// The status argument is not examined; only the new state decides which branch runs.
			// Discovery below is started on the field, not on the callback's gatt parameter, and
			// the two are the same object only while the field still holds the connection that
			// raised this event.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (connectListener != null) connectListener.onConnected(gatt);
				Log.i(logTag, "Connected to GATT server.");
				LogUtil.writeLog("Connected to GATT server.");
				// Service discovery is started once; both log messages report its result.
				boolean discovering = GattClient.this.gatt.discoverServices();
				Log.i(logTag, "Attempting to start service discovery:"
						+ discovering);
				LogUtil.writeLog("Attempting to start service discovery:"
						+ discovering);

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (disconnectListener != null) disconnectListener.onDisconnected(gatt);
				Log.i(logTag, "Disconnected from GATT server.");
				LogUtil.writeLog("Disconnected from GATT server.");
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// New services discovered
			Log.i(logTag, "onServicesDiscovered received: " + status);
			LogUtil.writeLog("onServicesDiscovered received: " + status);
			// A failed discovery is only logged: servicesListener is not called and nothing here
			// retries it.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				return;
			}
			if (servicesListener != null) servicesListener.onServicesDiscovered(gatt);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.e(logTag, "onCharacteristicRead");
			LogUtil.writeLog("onCharacteristicRead");
			if (characteristicListener != null) characteristicListener.
				onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.e(logTag, "onCharacteristicWrite");
			LogUtil.writeLog("onCharacteristicWrite");
			// The write status is dropped when forwarding, so listeners cannot tell a failed write
			// from a successful one.
			if (characteristicListener != null) characteristicListener.
				onCharacteristicWrite(gatt, characteristic);
		}

		// Values pushed by enabled notifications end here and reach no listener.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
		}

	};
	
}
