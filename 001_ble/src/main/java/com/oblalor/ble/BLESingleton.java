/*
 * Global holder for the running BLEService. BLEService.onCreate assigns it, before the service's
 * timer and GATT callbacks dereference it.
 */
package com.oblalor.ble;

public class BLESingleton {
	public static BLEService mBLEService;
}
