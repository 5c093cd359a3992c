/*
 * Checks WorkoutData's distance, speed, time, calories and pulse zones, with the main looper clock
 * as the elapsed time between update calls. Each test clears the shared singleton, marks a
 * contact, sets gear 1 and calls update(0) so later rides are timed from that point. Calories are
 * compared with MET times a day's 1748.7 kcal at MET 1, prorated to the ride's seconds.
 */
package com.oblalor.ble;

import static com.oblalor.ble.BLEServiceTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** WorkoutData, with the looper clock as its clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.oblalor.ble")
public class WorkoutDataTest {
	private final WorkoutData workout = WorkoutData.getInstance();

	/** 1748.7 kcal a day at MET 1, spread over the hour. */
	private static double calorie(double met, double seconds) {
		// Example: MET 5.5 for 1 s gives 1748.7 × 5.5 / 24 / 3600 ≈ 0.1113 kcal.
		return 1748.7 * met / 24 * seconds / 3600;
	}

	@Before
	public void start() {
		workout.clear();
		workout.growspeedFlag(true);
		workout.setGear(1);
		// Sets the starting time the first ride is measured from.
		workout.update(0);
	}

	private void ride(long millis, int cycles) {
		idle(millis);
		workout.update(cycles);
	}

	@Test
	public void updateAddsDistanceSpeedAndCalories() {
		ride(1000, 2);
		// Two cycles in 1 s give dist 6 and 27.0 km/h, so by the same ratio one cycle in 1 s is
		// 13.5 and one in 2 s is 6.75.
		assertEquals(6, workout.dist());
		assertEquals(27.0, workout.speed(), 1e-9);
		assertEquals(calorie(5.5, 1), workout.calorie(), 1e-9);
		ride(500, 1);
		ride(500, 1);
		// Four seconds of looper time in all have passed since start.
		assertEquals(2, workout.time());
		workout.clear();
		assertEquals(0, workout.dist());
		assertEquals(0, workout.calorie(), 0);
	}

	@Test
	public void metFollowsGearAndSpeedBands() {
		// {gear, MET below 10 km/h, from 10 to 20 km/h, from 20 km/h}
		double[][] bands = {{2, 3, 3, 5.5}, {4, 3, 5.5, 7}, {6, 5.5, 7, 10.5}, {7, 7, 10.5, 12.5}};
		for (double[] band : bands) {
			double[] met = new double[3];
			// 6.75, 13.5 and 27 km/h fall in the three speed bands, one each.
			long[][] rides = {{2000, 1}, {1000, 1}, {1000, 2}};
			for (int i = 0; i < 3; i++) {
				workout.clear();
				workout.setGear((int) band[0]);
				workout.update(0);
				ride(rides[i][0], (int) rides[i][1]);
				// Dividing by the calorie of MET 1 over the same seconds recovers the MET that was
				// used.
				met[i] = workout.calorie() / calorie(1, rides[i][0] / 1000.0);
			}
			assertArrayEquals(new double[] {band[1], band[2], band[3]}, met, 1e-9);
		}
	}

	@Test
	public void speedIsTheMeanOfTheLastThreeBelow50() {
		ride(1000, 1);
		ride(1000, 2);
		ride(1000, 3);
		assertEquals(27.0, workout.speed(), 1e-9);
		ride(1000, 4); // 54 km/h is dropped
		assertEquals(27.0, workout.speed(), 1e-9);
		// The last three kept are 27, 40.5 and 27, whose mean is 94.5 / 3 = 31.5.
		ride(1000, 2);
		assertEquals(31.5, workout.speed(), 1e-9);
	}

	@Test
	public void threeMissedContactsStopTheSpeedUntilTheNext() {
		ride(1000, 2);
		workout.growspeedFlag(false);
		workout.growspeedFlag(false);
		assertEquals(27.0, workout.speed(), 1e-9);
		// It is the third missed contact in a row that sets the speed to 0.
		workout.growspeedFlag(false);
		assertEquals(0, workout.speed(), 0);
		double calorie = workout.calorie();
		ride(1000, 2);
		// While stopped, a ride adds no calories.
		assertEquals(calorie, workout.calorie(), 0);
		workout.growspeedFlag(true);
		ride(1000, 2);
		assertEquals(27.0, workout.speed(), 1e-9);
	}

	@Test
	public void pulsesFallIntoZonesOfTheLimitPulse() {
		workout.setUserLimtitPulse(200);
		for (int pulse : new int[] {90, 110, 130, 150, 170, 190}) {
			// 90 to 190 are 45% to 95% of the limit in steps of 10%, one pulse per zone; the pulse
			// kept is the last one set.
			workout.setPulse(pulse);
		}
		assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1}, new int[] {workout.getOtherArea(), workout.getSimpleArea(),
				workout.getFatArea(), workout.getAerobicArea(), workout.getAnaerobicArea(), workout.getRedArea()});
		assertEquals(190, workout.pulse());
	}
}
