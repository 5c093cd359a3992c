/*
 * Global holder for the running BLEService. It must be assigned before the service's timer and
 * GATT callbacks dereference it.
 */
package com.oblalor.ble;

public class BLESingleton {
	public static BLEService mBLEService;
}
