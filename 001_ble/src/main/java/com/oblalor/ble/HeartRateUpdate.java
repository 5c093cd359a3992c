/*
 * Bridges beat events to HeartRateCal. rateUpdate sends one message per detected beat, and
 * UpHandler stores each computed rate, or 0 after a timeout, as WorkoutData's pulse. Both handlers
 * bind to the constructing thread's looper, so construct this on a looper thread.
 */
package com.oblalor.ble;

import android.os.Handler;
import android.os.Message;

public class HeartRateUpdate {

	private Handler upHandler = new UpHandler();
	private HeartRateCal hrCalThread;
	private Handler hrCalHandler;

	public HeartRateUpdate() {
		hrCalThread = new HeartRateCal(upHandler);
		hrCalHandler = hrCalThread.getHandler();
		hrCalThread.start();
	}

	public void rateUpdate() {
		
		hrCalHandler.sendMessage(hrCalHandler.obtainMessage());
		
	}

	public class UpHandler extends Handler {
		public UpHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			WorkoutData.getInstance().setPulse(msg.arg1);
		}
	}

}
