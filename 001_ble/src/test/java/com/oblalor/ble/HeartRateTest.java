package com.oblalor.ble;

import static com.oblalor.ble.BLEServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** HeartRateUpdate made on the main thread, one rateUpdate() per beat. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oblalor.ble")
public class HeartRateTest {
	private final WorkoutData workout = WorkoutData.getInstance();
	private HeartRateUpdate heartRate;

	@Before
	public void start() throws InterruptedException {
		workout.clear();
		heartRate = new HeartRateUpdate();
		// HeartRateCal's thread clears its beat count when it starts.
		Thread.sleep(100);
	}

	private void beats(int count, long gapMillis) {
		for (int i = 0; i < count; i++) {
			idle(gapMillis);
			heartRate.rateUpdate();
			idle(0);
		}
	}

	@Test
	public void beatsGiveAPulseFromTheThirdBeat() {
		beats(2, 750);
		assertEquals(0, workout.pulse());
		beats(1, 750);
		assertEquals(70, workout.pulse());
	}

	@Test
	public void gapsOutside350To1750MillisAreDropped() {
		beats(6, 300);
		assertEquals(0, workout.pulse());
		beats(3, 1800);
		assertEquals(0, workout.pulse());
		// 7 s is 280 ticks, more than a byte holds.
		beats(1, 7000);
		assertEquals(0, workout.pulse());
		beats(1, 1750);
		assertTrue(workout.pulse() > 0);
	}

	@Test
	public void pulseResetsAfterAbout8SecondsWithoutABeat() {
		beats(3, 750);
		// The check runs every 2 s on the looper that handles the beats.
		idle(7000);
		assertEquals(70, workout.pulse());
		idle(3000);
		assertEquals(0, workout.pulse());
	}
}
