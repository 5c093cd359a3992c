/*
 * Converts beat events into a heart rate in beats per minute. The handler is built in the
 * constructor, so it runs on the constructing thread's looper. It timestamps each message, turns
 * the gap into 25 ms ticks, filters the ticks and posts the rate to upHandler in arg1. run() gives
 * this thread its own looper and checks every 2 s for missing beats, on the pulse handler's looper
 * so that both use these fields on one thread. After four idle checks it resets all state and posts
 * what=12 with rate 0.
 */
package com.oblalor.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class HeartRateCal extends Thread {

	private Handler upHandler = null;
	private Handler handler;

	private Handler detecthandler;

	private long pretime = 0, curtime = 0;
	private int beat_space_time = 0;

	/**
	 * Window size: the rate is averaged over 12 accepted intervals.
	 */
	private static final int span = 12;
	private int[] spacetime = new int[span];
	private int k = 0;
	private int average = 0;
	private int sum = 0;
	private int heart_rate = 0;
	
	private int prevalue = 0; //保存上一次的beat_space_time值

	private int cnt_pulse = 0;
	private int pre_cnt_pulse = 0;
	private float beat_space;
	
	private boolean windowFull = false; //sum大于168并且k大于11时为true
	private boolean data_begin = false; //收到第三个脉冲后为true，长时间没有数据时为false
	private int no_data_cnt = 0;

	public HeartRateCal(Handler mHandler) {
		upHandler = mHandler;

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.e("Test", "receive_num" + msg.what);
				cnt_pulse++;
				pretime = curtime;
				curtime = System.currentTimeMillis();
				// The first gap is measured from pretime 0 and the second is still skipped, so
				// rates start at the third beat.
				if (cnt_pulse >= 3) {
					
					data_begin = true;
					
					// The gap is measured in 25 ms ticks. For example, a 750 ms gap gives 30
					// ticks.
					beat_space_time = (int) ((curtime - pretime) / 25);
					
					average = sum / span;
					
					// Ticks outside 14 to 70 (350 to 1750 ms) are dropped. After warm-up, ticks
					// more than 10 from the running average are also dropped. During warm-up every
					// in-range value is accepted.
					Log.e("Test", "beat_space_time" + beat_space_time);
					//限制非正常数据波动过大
					if (beat_space_time < 14 || beat_space_time > 70) {
						Log.e("Test",
								"beat_space_time greater than 14 or smaller than 70");
						beat_space_time = 0;
					} else if (((average - beat_space_time) <= 10 && (beat_space_time - average) <= 10) //数据波动范围差不超过10
							|| (windowFull == false)) 
					{
						Log.e("Test", "data is fine and useful");
						k++;
						prevalue = spacetime[k-1];
						spacetime[k - 1] = beat_space_time;
						if(windowFull == false)
							sum += beat_space_time;
						beat_space_time = 0;

						if (windowFull == false) {		
							if( k < 15){
								spacetime[k - 1] += 4;
								sum += 4;
							}else{
								spacetime[k - 1] += 2;
								sum += 2;
							}
							// During warm-up each empty slot is assumed to be 6 ticks. Example: a
							// first interval of 30 gives sum 34 and beat_space 34 + 66 = 100, so
							// the rate is 2400 / 100 × 1 = 24, raised to 70.
							beat_space = sum + 6 * (span - k);
							heart_rate = (int) ((60 * 40 * 1.0) / beat_space * k);
							if (heart_rate < 70)
								heart_rate = 70;
						} else {
	
							sum = sum - prevalue + spacetime[k - 1];
							beat_space = sum;
							// There are 2400 ticks per minute, spread over 12 intervals. Example:
							// 12 intervals of 30 ticks give sum 360, so the rate is 2400 × 12 /
							// 360 = 80.
							heart_rate = (int) ((60 * 40.0 * span) / beat_space);
						}
						
						// Each warm-up slot is at least 14 + 4 = 18, so twelve slots always exceed
						// 168. windowFull therefore turns true once the twelfth interval is accepted.
						if(sum > 168 && k >= span){
							windowFull = true;
						}
						if (k >= span) {
							k = 0;
						}
						Log.e("Test", "heart_rate" + heart_rate);
					} else {
						beat_space_time = 0; //数据波动大就重新计时
						Log.e("Test", "beat_space_time over then span of average");
					}
					
					// Every beat from the third one onward posts the current rate, including beats
					// that were rejected by the filters.
					Message message = upHandler.obtainMessage();
					message.what = msg.what;
					message.arg1 = heart_rate;
					upHandler.sendMessage(message);
				}

			}
		};

	}

	@Override
	public void run() {
		cnt_pulse = 0;
		Looper.prepare();	
		detecthandler = new Handler(handler.getLooper());
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				
				if(data_begin){
					if (cnt_pulse == pre_cnt_pulse) {
						no_data_cnt++;
					} else {
						no_data_cnt = 0;
					}

					// Four unchanged checks at 2 s each means about 8 s without a beat.
					if (no_data_cnt == 4) 
					{
						no_data_cnt = 0;
						data_begin = false;
						cnt_pulse = 0;
						pre_cnt_pulse = 0;		
						k = 0;
						average = 0;
						sum = 0;
						windowFull = false;
						heart_rate = 0;
						beat_space_time = 0;
						
						Message message = upHandler.obtainMessage();
						message.what = 12;
						message.arg1 = 0;
						upHandler.sendMessage(message);
					}
					pre_cnt_pulse = cnt_pulse;
				}
			
				detecthandler.postDelayed(this, 2000);
			}
		};
		
		detecthandler.postDelayed(runnable, 2000);// 每两秒执行一次runnable.

		Looper.loop();
	}

	public Handler getHandler() {
		return handler;
	}
}
