/*
 * Runs BLEService under Robolectric against BikeStandIn on the shadow adapter. Before each test
 * the service is created and bound, initialised, and given a MotionCallback that logs presses,
 * reed closes and found devices into events. On a found device the callback also sets that device
 * and turns on connecting, so one scan leads to a connection. A receiver logs the service's
 * broadcasts, which arrive through the main looper. Time moves only through idle and await, and
 * the shared WorkoutData singleton is cleared so pulses from one test do not reach the next.
 */
package com.oblalor.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** BLEService, with BikeStandIn as the bike. 002_ble runs it against its own BLEService. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oblalor.ble")
public class BLEServiceTest {
	/**
	 * The seven broadcast actions the receiver listens for; BikeExample filters on the same list.
	 */
	static final String[] ACTIONS = {BLEService.ACTION_DATA_CHANGE, BLEService.ACTION_STATE_CONNECTED,
			BLEService.ACTION_STATE_DISCONNECTED, BLEService.ACTION_WRITE_OVER, BLEService.ACTION_READ_OVER,
			BLEService.ACTION_READ_Descriptor_OVER, BLEService.ACTION_ServicesDiscovered_OVER};

	/**
	 * Holds, in call order, Integer codes from Press, the string "reed" from ReedSwitch and the
	 * BluetoothDevice from GetDevice, so tests compare it with mixed lists.
	 */
	private final List<Object> events = new ArrayList<>();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<BLEService> controller;
	private BLEService service;
	private BluetoothAdapter adapter;
	private BikeStandIn bike;

	@Before
	public void bindAndStart() {
		controller = Robolectric.buildService(BLEService.class).create();
		// Only create() is run on the controller, so onBind is called by hand to reach the
		// LocalBinder.
		service = ((BLEService.LocalBinder) controller.get().onBind(new Intent())).getBLEService();
		assertTrue(service.initBle());
		service.SetCallback(new MotionCallback() {
			public void Press(int s) {
				events.add(s);
			}

			public void ReedSwitch() {
				events.add("reed");
			}

			public void GetDevice(BluetoothDevice device) {
				events.add(device);
				// searchAndConnect depends on these two calls: after advertising it does nothing
				// but wait for isConnected.
				service.setMdevice(device);
				service.setConnectting(true);
			}
		});
		IntentFilter filter = new IntentFilter();
		for (String action : ACTIONS) {
			filter.addAction(action);
		}
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// Read only after initBle has returned true.
		adapter = service.mBluetoothAdapter;
		// Tests that need the adapter off, such as noScanStartsWithTheAdapterOff, switch it off
		// again themselves.
		shadowOf(adapter).setEnabled(true);
		// BikeStandIn uses the address 00:11:22:33:44:55, so getRemoteDevice with that address
		// gives the bike's device in the assertions below.
		bike = new BikeStandIn(adapter, "RRF-Bike");
		WorkoutData.getInstance().clear();
	}

	/**
	 * Moves the main looper clock on by millis and runs the tasks due by then, without sleeping in
	 * real time.
	 */
	static void idle(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Until the condition holds, lets other threads (ConnectThread, which sleeps in real time) run
	 * and moves the looper clock on by 100 ms; at most 500 steps.
	 */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// In the worst case this is 5 s of real sleep and 50 s of looper time; the final assert
		// turns a timeout into a failure.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Trims, then splits on single spaces and parses each part as hex, so "00 7f ff" gives {0,
	 * 127, -1}; two spaces in a row leave an empty part that parseInt rejects.
	 */
	static byte[] packet(String hex) {
		String[] parts = hex.trim().split(" ");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}

	private List<String> actions() {
		// Broadcasts are delivered through the main looper, so it is drained before they are read.
		shadowOf(getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private void searchAndConnect() throws InterruptedException {
		// The scan callback is seen registered only after 500 ms of looper time, so the bike
		// advertises after that.
		service.scanBle();
		idle(500);
		bike.advertise();
		idle(500);
		await(service::isConnected);
	}

	private void send(String... packets) {
		for (String hex : packets) {
			bike.send(packet(hex));
		}
	}

	@Test
	public void bindGivesTheServiceAndInitFailsWithoutAnAdapter() {
		assertSame(controller.get(), service);
		// Binding also leaves the same instance in BLESingleton.mBLEService.
		assertSame(service, BLESingleton.mBLEService);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(service.initBle());
	}

	@Test
	public void searchReportsTheBikeAndStopsOnRequest() {
		service.scanBle();
		idle(500);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		bike.advertise();
		// A single advertise gives exactly one GetDevice, with the bike's device.
		assertEquals(Arrays.asList(adapter.getRemoteDevice("00:11:22:33:44:55")), events);
		service.stopscanBle(shadowOf(adapter).getSingleLeScanCallback());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void searchIgnoresOtherAndUnnamedDevices() {
		service.scanBle();
		idle(500);
		// Neither "Phone" nor a missing name gives a GetDevice; "RRF-Bike" is the name these tests
		// see reported.
		new BikeStandIn(adapter, "Phone").advertise();
		new BikeStandIn(adapter, null).advertise();
		assertTrue(events.isEmpty());
	}

	@Test
	public void noScanStartsWithTheAdapterOff() {
		shadowOf(adapter).setEnabled(false);
		service.scanBle();
		// 1500 ms is three times the delay after which a scan is seen started in the other tests.
		idle(1500);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void autoConnectConnectsAndStopsTheScan() throws InterruptedException {
		searchAndConnect();
		assertTrue(actions().contains(BLEService.ACTION_STATE_CONNECTED));
		// The scan can stop after the connected state is reached, so the test waits for it.
		await(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void aBikeSlowerThanTheRetryIsConnectedOnTheOneClientItWasAsked() throws InterruptedException {
		// The bike answers each connectGatt only after 1000 ms of looper time.
		bike.answerMillis = 1000;
		service.scanBle();
		idle(500);
		bike.advertise();
		idle(500);
		// ConnectThread asks again after each real second; the looper clock, and so the bike, waits.
		Thread.sleep(2500);
		// Despite the repeated attempts, the device has had just one BluetoothGatt opened on it.
		assertEquals(1, shadowOf(adapter.getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts().size());
		await(service::isConnected);
		events.clear();
		// A change from 01 to 10 in the last byte gives one ReedSwitch, which shows notifications
		// flow on that one client.
		send("00 00 00 00 00 00 01", "00 00 00 00 00 00 10");
		assertEquals(Arrays.asList("reed"), events);
	}

	@Test
	public void connectionSubscribesToFff7AndBroadcastsGattResults() throws InterruptedException {
		searchAndConnect();
		BluetoothGatt gatt = bike.getGatt();
		// The last bytes written on the client are the notification-enable value, so the 2902
		// descriptor of fff7 was written.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		// The test calls these two callbacks itself, to see them turned into WRITE_OVER and
		// READ_Descriptor_OVER.
		shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, service.mBluetoothGattCharacteristic, 0);
		shadowOf(gatt).getGattCallback().onDescriptorRead(gatt, null, 0);
		// Discovery answers at once here, so its broadcasts come before the connected one.
		assertEquals(Arrays.asList(BLEService.ACTION_ServicesDiscovered_OVER, BLEService.ACTION_READ_OVER,
				BLEService.ACTION_STATE_CONNECTED, BLEService.ACTION_WRITE_OVER, BLEService.ACTION_READ_Descriptor_OVER),
				actions());
		// The second broadcast is READ_OVER and carries the value BikeStandIn gives fff7 at the
		// start.
		assertArrayEquals(packet("00 01 01 01 01 01 01"), broadcasts.get(1).getByteArrayExtra("value"));
	}

	@Test
	public void notificationsBecomeDataBroadcastsAndEdges() throws InterruptedException {
		searchAndConnect();
		// First packet: the four buttons at 01 give a release each, right before left. Second
		// packet: the reed byte going from 01 to 10 fires before the four presses. subList skips
		// the device logged by GetDevice.
		send("00 01 01 01 01 01 01", "00 10 10 10 10 01 10");
		assertEquals(Arrays.asList(BLEService.ACTION_PUT_RIGHT, BLEService.ACTION_PUT_LEFT, BLEService.ACTION_PUT_UP,
				BLEService.ACTION_PUT_DOWN, "reed", BLEService.ACTION_PRESS_RIGHT, BLEService.ACTION_PRESS_LEFT,
				BLEService.ACTION_PRESS_UP, BLEService.ACTION_PRESS_DOWN), events.subList(1, events.size()));
		// One DATA_CHANGE per notification; the last broadcast carries the last packet sent.
		assertEquals(2, Collections.frequency(actions(), BLEService.ACTION_DATA_CHANGE));
		assertArrayEquals(packet("00 10 10 10 10 01 10"), broadcasts.get(broadcasts.size() - 1).getByteArrayExtra("value"));
	}

	@Test
	public void eachButtonPressesAndReleasesOnlyOnItsEdges() throws InterruptedException {
		searchAndConnect();
		// Row b holds the press and release codes for the button in packet byte b + 1.
		int[][] codes = {{BLEService.ACTION_PRESS_LEFT, BLEService.ACTION_PUT_LEFT},
				{BLEService.ACTION_PRESS_RIGHT, BLEService.ACTION_PUT_RIGHT},
				{BLEService.ACTION_PRESS_UP, BLEService.ACTION_PUT_UP},
				{BLEService.ACTION_PRESS_DOWN, BLEService.ACTION_PUT_DOWN}};
		for (int button = 0; button < 4; button++) {
			events.clear();
			// Traced: 10 fires nothing, 01 a release, 01 again nothing, 10 a press, 10 again
			// nothing, 01 a release.
			for (String level : new String[] {"10", "01", "01", "10", "10", "01"}) {
				String[] bytes = "00 00 00 00 00 00 00".split(" ");
				bytes[button + 1] = level;
				send(String.join(" ", bytes));
			}
			// A press before any release fires nothing; a held level fires once.
			assertEquals(Arrays.asList(codes[button][1], codes[button][0], codes[button][1]), events);
		}
	}

	@Test
	public void reedSwitchCountsEachCloseAfterAnOpen() throws InterruptedException {
		searchAndConnect();
		events.clear();
		send("00 00 00 00 00 00 10", "00 00 00 00 00 00 01", "00 00 00 00 00 00 10", "00 00 00 00 00 00 10",
				"00 00 00 00 00 00 01", "00 00 00 00 00 00 10");
		assertEquals(Arrays.asList("reed", "reed"), events);
	}

	@Test
	public void heartBeatsFromTheBikeGiveAPulseThatResetsWithoutBeats() throws InterruptedException {
		searchAndConnect();
		// Byte 5 going from 01 to 10, with 375 ms at each level, makes one beat every 750 ms; as
		// in HeartRateTest, a pulse shows from the third beat.
		for (int beat = 1; beat <= 4; beat++) {
			send("00 00 00 00 00 01 00");
			idle(375);
			send("00 00 00 00 00 10 00");
			idle(375);
			assertEquals(beat >= 3, WorkoutData.getInstance().pulse() > 0);
		}
		// Ten seconds without a beat exceeds the reset delay HeartRateTest puts at about 8 s.
		idle(10000);
		await(() -> WorkoutData.getInstance().pulse() == 0);
	}

	@Test
	public void droppedLinkClosesForgetsBroadcastsAndSearchesAgain() throws InterruptedException {
		searchAndConnect();
		await(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
		BluetoothGatt gatt = bike.getGatt();
		// After the drop, the client is closed, the state is forgotten, DISCONNECTED is broadcast
		// and 500 ms later a new scan is running.
		bike.drop();
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(service.isConnected());
		assertTrue(actions().contains(BLEService.ACTION_STATE_DISCONNECTED));
		idle(500);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	@Test
	public void disconnectAsksAndUnbindAndDestroyClose() throws InterruptedException {
		searchAndConnect();
		BluetoothGatt gatt = bike.getGatt();
		// disconnect alone leaves the client open; unbinding closes it.
		service.disconnect();
		assertFalse(shadowOf(gatt).isClosed());
		controller.unbind();
		assertTrue(shadowOf(gatt).isClosed());

		// conectBle connects to a known device with no scan; destroy then closes the new client
		// and turns the adapter off.
		service.conectBle(adapter.getRemoteDevice("00:11:22:33:44:55"));
		await(() -> bike.getGatt() != gatt && service.isConnected());
		controller.destroy();
		assertTrue(shadowOf(bike.getGatt()).isClosed());
		assertFalse(adapter.isEnabled());
	}
}
