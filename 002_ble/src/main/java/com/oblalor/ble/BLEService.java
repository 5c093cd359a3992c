/*
 * Keeps a Bluetooth LE link to one device and turns its notifications into motion events for a
 * MotionCallback. A scan reports devices whose name contains "RRF" to the callback. The
 * search_timer handler then starts ConnectThread, which keeps calling conectBle until
 * connect_flag turns true. After connection the GATT callback discovers services and enables
 * notifications on the fff7 characteristic. Each notification becomes a hex string, is parsed by
 * BLEData and checked per channel for level changes. Every GATT event is also sent as an Intent
 * broadcast. onCreate points BLESingleton.mBLEService at this instance, and initBle must succeed
 * before any scan or connect call.
 */
package com.oblalor.ble;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

@SuppressLint("NewApi")
public class BLEService extends Service
{
	private final String TAG = "BLEService";

	/**
	 * Broadcasts that carry data put it in the "value" extra: an int status or the raw byte array.
	 */
	public static final String ACTION_DATA_CHANGE = "com.xiaokai.rrfbike.ACTION_DATA_CHANGE";// 接办广播action

	public static final String ACTION_RSSI_READ = "com.xiaokai.rrfbike.ACTION_RSSI_READ";// 信号值读取广播action

	public static final String ACTION_STATE_CONNECTED = "com.xiaokai.rrfbike.ACTION_STATE_CONNECTED";// 连接状态广播action

	public static final String ACTION_STATE_DISCONNECTED = "com.xiaokai.rrfbik.ACTION_STATE_DISCONNECTED";// 断开连接状态广播action

	public static final String ACTION_WRITE_OVER = "com.xiaokai.rrfbike.ACTION_WRITE_OVER";// 写数据完成广播action

	public static final String ACTION_READ_OVER = "com.xiaokai.rrfbike.ACTION_READ_OVER";

	public static final String ACTION_READ_Descriptor_OVER = "com.xiaokai.rrfbike.ACTION_READ_Descriptor_OVER";

	public static final String ACTION_WRITE_Descriptor_OVER = "com.xiaokai.rrfbike.ACTION_WRITE_Descriptor_OVER";

	public static final String ACTION_ServicesDiscovered_OVER = "com.xiaokai.rrfbike.ACTION_ServicesDiscovered_OVER";

	/**
	 * Codes passed to MotionCallback.Press: a PRESS code when a channel turns to "10", and the
	 * matching PUT code when it returns to "01".
	 */
	public final static int ACTION_PRESS_UP = 0x0A;

	public final static int ACTION_PRESS_DOWN = 0x14;

	public final static int ACTION_PRESS_LEFT = 0x1E;

	public final static int ACTION_PRESS_RIGHT = 0x28;

	public final static int ACTION_PUT_UP = 0x0B;

	public final static int ACTION_PUT_DOWN = 0x15;

	public final static int ACTION_PUT_LEFT = 0x1F;

	public final static int ACTION_PUT_RIGHT = 0x29;

	public BluetoothManager mBluetoothManager;

	public BluetoothAdapter mBluetoothAdapter;

	private BluetoothGatt mBluetoothGatt;

	private BLEData mBLEData;

	private BluetoothGattService mBluetoothGattService;

	public BluetoothGattCharacteristic mBluetoothGattCharacteristic;

	public static final UUID SERVICE_UUID = UUID
			.fromString("0000fff0-0000-1000-8000-00805f9b34fb");

	public static final UUID CHARAC_UUID = UUID
			.fromString("0000fff7-0000-1000-8000-00805f9b34fb");

	private static final String RRFName = "RRF";

	/**
	 * Target of auto-connect, set from outside; disConectBle clears it, and that ends the
	 * ConnectThread loop.
	 */
	private BluetoothDevice mdevice;

	public void setMdevice(BluetoothDevice device)
	{
		mdevice = device;
	}

	private boolean connectting = false;

	/**
	 * Last seen level per channel (true after "01"), all false at start.
	 */
	private boolean reedSwitchReleased, heartRateReleased, leftReleased, rightReleased,upReleased,downReleased;

	/**
	 * Counts ReedSwitch events; it is only printed.
	 */
	private int reedSwitchCount;

	public boolean isConnectting()
	{
		return connectting;
	}

	public void setConnectting(boolean connectting)
	{
		this.connectting = connectting;
	}

	private boolean connect_flag = false;

	/**
	 * Static, so it is shared across instances; it stops the handler from starting a second scan,
	 * and scanBle() resets it.
	 */
	protected static boolean scanning;

	private Instrumentation instrumentation;

	private HeartRateUpdate heartRateUpdate = new HeartRateUpdate();

	public boolean isConnect_flag()
	{
		return connect_flag;
	}

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState)
		{

			super.onConnectionStateChange(gatt, status, newState);

			// Discovery is requested here; onServicesDiscovered then sets up notifications through
			// readCharacteristic.
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				mBluetoothGatt.discoverServices();
				connect_flag = true;
				broadcastUpdate(ACTION_STATE_CONNECTED);
				Log.i(TAG, "Connected");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{

				// Closes the GATT first, then restarts the auto-connect timer through the
				// singleton, then tells receivers.
				disConectBle();
				connect_flag = false;
				BLESingleton.mBLEService.scanBle();
				broadcastUpdate(ACTION_STATE_DISCONNECTED);
				Log.i(TAG, "Disconnected");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			super.onServicesDiscovered(gatt, status);
			// Notification setup runs only when discovery succeeds; on any other status nothing
			// follows.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				broadcastUpdate(ACTION_ServicesDiscovered_OVER, status);
				readCharacteristic();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status)
		{
			super.onCharacteristicRead(gatt, characteristic, status);

			System.out.println("onCharacteristicRead");

			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// The hex result is not kept; receivers get the raw bytes.
				toHexText(characteristic.getValue());
				broadcastUpdate(ACTION_READ_OVER, characteristic.getValue());
			}

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status)
		{
			super.onCharacteristicWrite(gatt, characteristic, status);
			broadcastUpdate(ACTION_WRITE_OVER, status);

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic)
		{

			super.onCharacteristicChanged(gatt, characteristic);
			// Bytes {0x01, 0xAB} become " 01 ab", with a space before each byte, and BLEData is
			// built from that string.
			mBLEData = new BLEData(
					toHexText(characteristic.getValue()));
			broadcastUpdate(ACTION_DATA_CHANGE, characteristic.getValue());

			try
			{
				// Edge detection: "10" calls ReedSwitch only when reedSwitchReleased is set and then
				// clears it, so repeated "10" packets count once until an "01" re-arms it.
				if (mBLEData.getReedSwitchData().equals("10"))
				{
					if (reedSwitchReleased)
					{
						reedSwitchCount++;
						System.out.println("干黄管计数:" + reedSwitchCount);
						motionCallback.ReedSwitch();
						reedSwitchReleased = false;
					}
				} else if (mBLEData.getReedSwitchData().equals("01"))
				{
					reedSwitchReleased = true;
				}

				// Each "01"→"10" change of the heart-rate channel is one beat for heartRateUpdate.
				if (mBLEData.getHeartRateData().equals("10"))
				{
					if (heartRateReleased)
					{
						heartRateUpdate.rateUpdate();
						heartRateReleased = false;
					}
				} else if (mBLEData.getHeartRateData().equals("01"))
				{
					heartRateReleased = true;
				}

				// Each direction fires PRESS on an "01"→"10" change and PUT on a "10"→"01" change.
				// Since the flags start false, the first "01" fires PUT and a leading "10" fires
				// nothing.
				if (mBLEData.getRightData().equals("10"))
				{
					if (rightReleased)
					{
						motionCallback.Press(ACTION_PRESS_RIGHT);
						rightReleased = false;
					}
				} else if (mBLEData.getRightData().equals("01"))
				{
					if (!rightReleased)
					{
						rightReleased = true;
						motionCallback.Press(ACTION_PUT_RIGHT);
					}
				}

				if (mBLEData.getLeftData().equals("10"))
				{
					if (leftReleased)
					{
						motionCallback.Press(ACTION_PRESS_LEFT);
						leftReleased = false;
					}
				} else if (mBLEData.getLeftData().equals("01"))
				{
					if (!leftReleased)
					{
						leftReleased = true;
						motionCallback.Press(ACTION_PUT_LEFT);
					}
				}

				if (mBLEData.getUpData().equals("10"))
				{
					if (upReleased)
					{
						motionCallback.Press(ACTION_PRESS_UP);
						upReleased = false;
					}
				} else if (mBLEData.getUpData().equals("01"))
				{
					if (!upReleased)
					{
						upReleased = true;
						motionCallback.Press(ACTION_PUT_UP);
					}
				}

				if (mBLEData.getDownData().equals("10"))
				{
					if (downReleased)
					{
						motionCallback.Press(ACTION_PRESS_DOWN);
						downReleased = false;
					}
				} else if (mBLEData.getDownData().equals("01"))
				{
					if (!downReleased)
					{
						motionCallback.Press(ACTION_PUT_DOWN);
						downReleased = true;
					}
				}
			} catch (Exception e)
			{
				// Any exception, for example from an unset callback, is printed and the remaining
				// channels of this packet are skipped.
				e.printStackTrace();
			}

		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status)
		{
			super.onDescriptorRead(gatt, descriptor, status);
			broadcastUpdate(ACTION_READ_Descriptor_OVER, status);
		}

	};

	/**
	 * Bound clients call getBLEService to get this same instance.
	 */
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder
	{
		public BLEService getBLEService()
		{
			return BLEService.this;
		}
	}

	/**
	 * Only asks for a disconnect; the GATT object is kept, unlike in disConectBle.
	 */
	public void disconnect()
	{
		if (mBluetoothGatt == null)
		{
			return;
		}
		mBluetoothGatt.disconnect();
	}

	@Override
	public void onCreate()
	{

		super.onCreate();
		BLESingleton.mBLEService = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		instrumentation = new Instrumentation();
		return binder;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// On destroy the timer stops, the link is closed and the adapter is switched off through
		// the singleton.
		search_timer.removeMessages(0);
		disConectBle();
		BLESingleton.mBLEService.mBluetoothAdapter.disable();

	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		disConectBle();
		return super.onUnbind(intent);
	}

	@SuppressLint("NewApi")
	public boolean initBle()
	{
		// Returns false when the manager or adapter is unavailable; the scan and connect methods
		// dereference mBluetoothAdapter without a check.
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null)
		{
			return false;
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null)
		{
			return false;
		}
		return true;
	}

	@SuppressLint("NewApi")
	public void scanBle(BluetoothAdapter.LeScanCallback callback)
	{
		Log.i(TAG, "开始扫描");
		// The same callback object must later be passed to stopscanBle.
		mBluetoothAdapter.startLeScan(callback);

	}

	@SuppressLint("NewApi")
	public void stopscanBle(BluetoothAdapter.LeScanCallback callback)
	{
		Log.i(TAG, "停止扫描");
		mBluetoothAdapter.stopLeScan(callback);

	}

	@SuppressLint("NewApi")
	public boolean conectBle(BluetoothDevice mBluetoothDevice)
	{
		Log.i(TAG, "发起连接!");
		// While a GATT is still open no other is opened. Otherwise the device is looked up again by
		// address. The return value is true whenever a device is found; whether the link comes up
		// is reported later in onConnectionStateChange.
		if (mBluetoothGatt != null)
		{
			return true;
		}
		BluetoothDevice device_tmp = mBluetoothAdapter
				.getRemoteDevice(mBluetoothDevice.getAddress());
		if (device_tmp == null)
		{

			return false;
		}
		try
		{
			mBluetoothGatt = device_tmp.connectGatt(getApplicationContext(),
					false, mGattCallback);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (mBluetoothGatt != null)
		{
			Log.i(TAG, "GATT  get sucess！！！");
		}
		return true;
	}

	@SuppressLint("NewApi")
	public void disConectBle()
	{
		Log.i(TAG, "关闭连接!");
		// Does nothing without a GATT; otherwise it also clears mdevice and connect_flag.
		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mdevice = null;
			mBluetoothGatt = null;
			connect_flag = false;
		}

	}

	private void broadcastUpdate(final String action)
	{
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, int value)
	{
		final Intent intent = new Intent(action);
		intent.putExtra("value", value);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, final byte[] value)
	{
		final Intent intent = new Intent(action);
		intent.putExtra("value", value);
		sendBroadcast(intent);
	}

	public boolean isConnected()
	{
		return connect_flag;
	}

	/**
	 * Returns null for an empty array. Each byte is masked with 0xff so negative values stay
	 * positive: -1 gives "ff", and 0x05 gives "5", which is padded to "05".
	 */
	private String toHexText(byte[] tmp_byte)
	{
		String tmp;
		if (tmp_byte.length == 0)
		{
			return null;
		}
		tmp = "";
		for (int i = 0; i < tmp_byte.length; ++i)
		{
			String hex = Integer.toHexString(tmp_byte[i] & 0xff);
			if (hex.length() == 1)
			{
				hex = '0' + hex;
			}
			tmp = tmp + ' ';
			tmp = tmp + hex;
		}
		return tmp;
	}

	void readCharacteristic()
	{
		// Needs mBluetoothGatt to be non-null and discovery to have finished.
		mBluetoothGattService = mBluetoothGatt.getService(SERVICE_UUID);
		if (mBluetoothGattService != null)
		{
			mBluetoothGattCharacteristic = mBluetoothGattService
					.getCharacteristic(CHARAC_UUID);
			// 注册自己关心的Characteristic
			mBluetoothGatt.setCharacteristicNotification(
					mBluetoothGattCharacteristic, true);
			// 写入CCCD描述符以启用通知
			BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristic
					.getDescriptor(UUID
							.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			descriptor
					.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// Writes the client configuration descriptor so the device starts sending
			// notifications to onCharacteristicChanged.
			mBluetoothGatt.writeDescriptor(descriptor);

			if (mBluetoothGattCharacteristic != null)
			{
				// The result of this read arrives in onCharacteristicRead.
				mBluetoothGatt.readCharacteristic(mBluetoothGattCharacteristic);
			}
		}
	}

	/**
	 * Scanning
	 */
	@SuppressLint("NewApi")
	private LeScanCallback mLeScanCallback = new LeScanCallback()
	{

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord)
		{
			// Devices without a name are ignored; a name containing "RRF" anywhere matches, and
			// the device is reported every time it is seen.
			if (device.getName() != null)
			{

				if ((device.getName().indexOf(RRFName)) != -1)
				{
					motionCallback.GetDevice(device);
				}
			}

		}
	};

	/**
	 * 自动连接
	 */

	private Handler search_timer = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			// While not connected, the handler re-posts itself every 500 ms as long as no device
			// is set. Once mdevice is set it does not re-post, and it starts a ConnectThread only
			// if connectting is true.
			if (!BLESingleton.mBLEService.isConnected())
			{
				if (mdevice == null)
				{
					search_timer.sendEmptyMessageDelayed(0, 500);
					Log.i(TAG, "mdevice=null");
				} else
				{
					Log.i(TAG, "BeforeConnecting.......");
					if (connectting)
					{
						Log.i(TAG, "connecting.......");
						new ConnectThread().start();
					}

				}

				// A scan starts only when the adapter is enabled and no scan is marked as running.
				if (!BLESingleton.mBLEService.mBluetoothAdapter.isEnabled())
				{
					return;
				}

				if (!scanning)
				{
					BLESingleton.mBLEService.scanBle(mLeScanCallback);

					scanning = true;
				}

			}
		}
	};

	/**
	 * Set through SetCallback; it must be set before scan results or notifications arrive.
	 */
	MotionCallback motionCallback;

	/**
	 * 扫描蓝牙
	 */
	public void scanBle()
	{

		// Clearing scanning lets the next handler pass restart the scan; the hasMessages check
		// keeps only one timer message pending.
		scanning = false;
		if (!search_timer.hasMessages(0))
		{
			Log.i(TAG, "扫描蓝牙 执行发送延迟消息");
			search_timer.sendEmptyMessageDelayed(0, 500);
		}
	}

	/**
	 * 动作回调
	 * 
	 * @param callback
	 */
	public void SetCallback(MotionCallback callback)
	{
		motionCallback = callback;
	}

	private class ConnectThread extends Thread
	{
		@Override
		public void run()
		{

			super.run();
			try
			{
				if (mdevice == null)
				{
					Log.i(TAG, "设备没扫描到！");
				}

				// Each attempt calls conectBle, then waits 10 × 100 ms = 1 s. When connected, it
				// stops the timer and the scan and exits; the loop also ends once mdevice becomes
				// null.
				while (mdevice != null)
				{
					BLESingleton.mBLEService.conectBle(mdevice);

					for (int j = 0; j < 10; j++)
					{
						sleep(100);
					}

					if (BLESingleton.mBLEService.isConnected())
					{
						search_timer.removeMessages(0);
						BLESingleton.mBLEService
								.stopscanBle(mLeScanCallback);
						return;
					}
				}

			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

}
