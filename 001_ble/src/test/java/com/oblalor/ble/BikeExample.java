/*
 * Runs BLEService end to end and prints what a caller would see: initBle's result, each callback,
 * and each broadcast with its value. It scans, lets BikeStandIn advertise, waits for the automatic
 * connection, sends the packets from the packets system property 750 ms of looper time apart,
 * drops the link and prints the pulse before unbinding and destroying the service.
 */
package com.oblalor.ble;

import static com.oblalor.ble.BLEServiceTest.await;
import static com.oblalor.ble.BLEServiceTest.idle;
import static com.oblalor.ble.BLEServiceTest.packet;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The library's example, left out of the test run: it plays the host and the caller of BLEService,
 * with BikeStandIn as the bike, and sends the packets given as -Dpackets (hex bytes, packets split
 * by commas) 750 ms apart. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oblalor.ble")
public class BikeExample {
	@Test
	public void run() throws InterruptedException {
		ServiceController<BLEService> host = Robolectric.buildService(BLEService.class).create();
		BLEService service = ((BLEService.LocalBinder) host.get().onBind(new Intent())).getBLEService();
		System.out.println("initBle: " + service.initBle());
		shadowOf(service.mBluetoothAdapter).setEnabled(true);
		service.SetCallback(new MotionCallback() {
			public void Press(int s) {
				System.out.println("Press " + s);
			}

			public void ReedSwitch() {
				System.out.println("ReedSwitch");
			}

			public void GetDevice(BluetoothDevice device) {
				System.out.println("GetDevice " + device.getName());
				service.setMdevice(device);
				service.setConnectting(true);
			}
		});
		IntentFilter filter = new IntentFilter();
		for (String action : BLEServiceTest.ACTIONS) {
			filter.addAction(action);
		}
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Intents without extras print value=null, and byte arrays are printed element by
				// element.
				Object value = intent.getExtras() == null ? null : intent.getExtras().get("value");
				System.out.println("Broadcast " + intent.getAction() + " value="
						+ (value instanceof byte[] ? Arrays.toString((byte[]) value) : value));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		BikeStandIn bike = new BikeStandIn(service.mBluetoothAdapter, "RRF-Bike");
		service.scanBle();
		idle(500);
		bike.advertise();
		await(service::isConnected);
		// With the property missing, the empty string splits into one blank part, which is
		// skipped, so no packets are sent; for example "00 01 01 01 01 01 01,00 10 10 10 10 01 10"
		// sends two.
		for (String hex : System.getProperty("packets", "").split(",")) {
			if (!hex.isBlank()) {
				bike.send(packet(hex));
				idle(750);
			}
		}
		bike.drop();
		// Runs the tasks already due on the main looper after the drop, before the pulse is read.
		idle(0);
		System.out.println("Pulse " + WorkoutData.getInstance().pulse());
		// Unbinding comes first, in the same order as disconnectAsksAndUnbindAndDestroyClose.
		host.unbind();
		host.destroy();
	}
}
