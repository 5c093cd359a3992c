/*
 * Checks that BLEData reads a string of space-led, two-character hex bytes and hands out the six
 * bytes after the first, in order, as the left, right, up, down, heart-rate and reed-switch
 * values, and that a six-byte string throws.
 */
package com.oblalor.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BLEDataTest {
	@Test
	public void bytesOneToSixAreLeftRightUpDownHeartRateAndReedSwitch() {
		BLEData data = new BLEData(" 00 01 02 03 04 05 06");
		assertEquals("01", data.getLeftData());
		assertEquals("02", data.getRightData());
		assertEquals("03", data.getUpData());
		assertEquals("04", data.getDownData());
		assertEquals("05", data.getHeartRateData());
		assertEquals("06", data.getReedSwitchData());
	}

	@Test(expected = StringIndexOutOfBoundsException.class)
	public void aPacketShorterThanSevenBytesIsRefused() {
		new BLEData(" 00 01 02 03 04 05");
	}
}
