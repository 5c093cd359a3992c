/*
 * Stand-in for the exercise bike, a device that is not rebuilt here. It drives Robolectric's
 * Bluetooth shadows: it advertises under the given name to the LE scan callbacks that the adapter
 * holds, answers each GATT connection with the connected state, offers service fff0 with
 * characteristic fff7 (notify and read, its 2902 descriptor and a current value), sends packets as
 * fff7 notifications once they are enabled, and drops the link. answerMillis delays the answer, as
 * a bike that is slow to connect.
 */
package com.oblalor.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class BikeStandIn {
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final BluetoothGattCharacteristic fff7 = new BluetoothGattCharacteristic(
			BLEService.CHARAC_UUID,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
			BluetoothGattCharacteristic.PERMISSION_READ);
	private volatile BluetoothGatt gatt;
	public long answerMillis;

	public BikeStandIn(BluetoothAdapter adapter, String name) {
		this.adapter = adapter;
		device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		fff7.setValue(new byte[] {0, 1, 1, 1, 1, 1, 1});
		fff7.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattService fff0 = new BluetoothGattService(BLEService.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		fff0.addCharacteristic(fff7);
		// connectGatt returns only after this, so the answer goes through the main looper.
		Handler main = new Handler(Looper.getMainLooper());
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			shadowOf(newGatt).addDiscoverableService(fff0);
			gatt = newGatt;
			main.postDelayed(() -> changeState(newGatt, BluetoothProfile.STATE_CONNECTED), answerMillis);
		});
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -60, new byte[0]);
		}
	}

	public void send(byte[] packet) {
		if (Arrays.equals(shadowOf(gatt).getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			fff7.setValue(packet);
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff7);
		}
	}

	public void drop() {
		changeState(gatt, BluetoothProfile.STATE_DISCONNECTED);
	}

	private static void changeState(BluetoothGatt gatt, int state) {
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, state);
	}
}
