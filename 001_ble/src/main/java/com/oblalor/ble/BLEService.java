/*
 * Finds a BLE device whose advertised name contains "RRF", keeps it connected over GATT, and turns
 * its notification packets into button and reed-switch events. scanBle() arms search_timer. The
 * timer starts LE scanning, and matching devices go to the MotionCallback. Once mdevice is set and
 * connectting is true, ConnectThread calls conectBle about once a second until connect_flag turns
 * true. After connection, mGattCallback discovers services and subscribes to characteristic fff7.
 * Each notified packet is then converted to hex text, parsed by BLEData and reduced to
 * press/release edges. Much of the code reaches the service through BLESingleton.mBLEService, which
 * onCreate points at this instance.
 */
package com.oblalor.ble;

import android.annotation.SuppressLint;
import android.app.Instrumentation;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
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

import java.util.UUID;

@SuppressLint("NewApi")
public class BLEService extends Service{
	/**
	 * These actions are sent through sendBroadcast. The int and byte[] variants carry their
	 * payload in the "value" extra, and receivers must match these exact strings.
	 */
	public final static String ACTION_DATA_CHANGE = "com.xiaokai.rrfbike.ACTION_DATA_CHANGE";
	public final static String ACTION_RSSI_READ = "com.xiaokai.rrfbike.ACTION_RSSI_READ";		
	public final static String ACTION_STATE_CONNECTED = "com.xiaokai.rrfbike.ACTION_STATE_CONNECTED";
	public final static String ACTION_STATE_DISCONNECTED = "com.xiaokai.rrfbik.ACTION_STATE_DISCONNECTED";
	public final static String ACTION_WRITE_OVER = "com.xiaokai.rrfbike.ACTION_WRITE_OVER";
	public final static String ACTION_READ_OVER = "com.xiaokai.rrfbike.ACTION_READ_OVER";
	public final static String ACTION_READ_Descriptor_OVER = "com.xiaokai.rrfbike.ACTION_READ_Descriptor_OVER";
	public final static String ACTION_WRITE_Descriptor_OVER = "com.xiaokai.rrfbike.ACTION_WRITE_Descriptor_OVER";
	public final static String ACTION_ServicesDiscovered_OVER = "com.xiaokai.rrfbike.ACTION_ServicesDiscovered_OVER";

	/**
	 * Event codes passed to MotionCallback.Press. The tens digit picks the direction, and the
	 * units digit is 0 for a press and 1 for a release, so 30 is left pressed and 31 is left
	 * released.
	 */
	public final static int ACTION_PRESS_UP =10;
	public final static int ACTION_PRESS_DOWN =20;
	public final static int ACTION_PRESS_LEFT = 30;
	public final static int ACTION_PRESS_RIGHT =40;
	public final static int ACTION_PUT_UP =11;
	public final static int ACTION_PUT_DOWN =21;
	public final static int ACTION_PUT_LEFT = 31;
	public final static int ACTION_PUT_RIGHT =41;	


	public BluetoothManager mBluetoothManager;
	public BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BLEData mBLEData;
	private BluetoothGattService mBluetoothGattService;
	public BluetoothGattCharacteristic mBluetoothGattCharacteristic;

	/**
	 * These are the 16-bit UUIDs fff0 and fff7 expanded onto the Bluetooth base UUID.
	 * readCharacteristic subscribes to this characteristic.
	 */
	public static final UUID SERVICE_UUID=UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARAC_UUID=UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");

	private static final String RRFName = "RRF";
	/**
	 * disConectBle clears this. While it is non-null, search_timer may start ConnectThread, and
	 * that thread keeps retrying the connection.
	 */
	private BluetoothDevice mdevice;
	public void setMdevice(BluetoothDevice mdevice) {
		this.mdevice = mdevice;
	}

	private boolean connectting = false;
	public boolean isConnectting() {
		return connectting;
	}

	public void setConnectting(boolean connectting) {
		this.connectting = connectting;
	}

	/**
	 * Set true on STATE_CONNECTED and false on disconnect. ConnectThread and search_timer poll it
	 * through isConnected().
	 */
	private boolean connect_flag = false;


	//标志位------------------------------
	private boolean reedSwitchReleased;
	/**
	 * Each channel's flag remembers the last edge seen on it: true after "01". All start false.
	 */
	private boolean heartRateReleased;
	private boolean leftReleased;
	private boolean rightReleased;
	private boolean upReleased;
	private boolean downReleased;
	//------------------------------------
	//计数器------------------------------
	private int reedSwitchCount;
	//-------------------------------------
	protected static boolean scanning = false;
	private Instrumentation instrumentation;
	private HeartRateUpdate heartRateUpdate = new HeartRateUpdate();

	public boolean isConnect_flag() {
		return connect_flag;
	}

	/**
	 * Gives a client in the same process direct access to this service instance.
	 */
	public class LocalBinder extends Binder {
		public BLEService getBLEService(){
			return BLEService.this;		
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		instrumentation = new Instrumentation();
		return binder;
	}

	public void disconnect() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.disconnect();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		BLESingleton.mBLEService = this;
	}

	/**
	 * Closes the GATT link and then turns the Bluetooth adapter off through the singleton, which
	 * must still be set.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		search_timer.removeMessages(0);
		disConectBle();
		BLESingleton.mBLEService.mBluetoothAdapter.disable();

	}

	@Override
	public boolean onUnbind(Intent intent) {
		disConectBle();
		return super.onUnbind(intent);
	}

	/**
	 * Must return true before scanning or connecting, because those methods use mBluetoothAdapter
	 * directly.
	 */
	@SuppressLint("NewApi")
	public boolean initBle(){
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			return false;	
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		return true;

	}

	@SuppressLint("NewApi")
	public void scanBle(BluetoothAdapter.LeScanCallback callback)// ----------蓝牙扫描部分
	{
		System.out.println("开始扫描");
		mBluetoothAdapter.startLeScan(callback);
		
	}
	@SuppressLint("NewApi")
	public void stopscanBle(BluetoothAdapter.LeScanCallback callback){
		System.out.println("停止扫描");
		mBluetoothAdapter.stopLeScan(callback);
	}


	/**
	 * Looks the device up again by its address, then opens GATT with autoConnect false. While a
	 * GATT is still open it opens no other and returns true. It returns true even if connectGatt
	 * threw. The real outcome arrives later in onConnectionStateChange.
	 */
	@SuppressLint("NewApi")
	public boolean conectBle(BluetoothDevice mBluetoothDevice)  //-----------------蓝牙连接部分
	{	
		System.out.println("发起连接!");
		if (mBluetoothGatt != null) {
			return true;
		}
		BluetoothDevice device_tmp = mBluetoothAdapter.getRemoteDevice(mBluetoothDevice.getAddress());
		if (device_tmp == null) {
			return false;
		}
		try {
			mBluetoothGatt = device_tmp.connectGatt(getApplicationContext(), false, mGattCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;

	}


	@SuppressLint("NewApi")
	public void disConectBle(){
		System.out.println("关闭连接!");
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mdevice = null;	
			mBluetoothGatt = null;
			connect_flag = false;
		}	
	}

	
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback(){
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) 
		{
			super.onConnectionStateChange(gatt, status, newState);		
			// Service discovery runs asynchronously. Its result arrives in onServicesDiscovered,
			// which then subscribes to notifications.
			if (newState == BluetoothProfile.STATE_CONNECTED ) {
				mBluetoothGatt.discoverServices();
				connect_flag = true;
				broadcastUpdate(ACTION_STATE_CONNECTED);		
			}
			else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
				disConectBle();		
				connect_flag = false;
				BLESingleton.mBLEService.scanBle();
				broadcastUpdate(ACTION_STATE_DISCONNECTED);				
			}
		}

		//开始读取
		@Override
		public void onServicesDiscovered (BluetoothGatt gatt, int status) {//服务已经发现	
			super.onServicesDiscovered(gatt, status);
			// Subscribing happens only when discovery succeeded. Otherwise the link stays up with
			// no data flowing.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				broadcastUpdate(ACTION_ServicesDiscovered_OVER,status);
				readCharacteristic();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			super.onCharacteristicRead(gatt, characteristic, status);
			System.out.println("onCharacteristicRead");
			if (status == BluetoothGatt.GATT_SUCCESS) {	//读取成功	
				toHexText(characteristic.getValue());
				broadcastUpdate(ACTION_READ_OVER,characteristic.getValue()); 			
			}
		}

		@Override
		public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status)	
		{
			super.onCharacteristicWrite(gatt, characteristic, status);
			broadcastUpdate(ACTION_WRITE_OVER,status);
		}

		@Override
		public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			// The packet must hold at least seven bytes for BLEData's offsets. This line runs
			// before the try block.
			mBLEData = new BLEData(toHexText(characteristic.getValue()));
			broadcastUpdate(ACTION_DATA_CHANGE,characteristic.getValue());
			try {
				
				// "10" means pressed and "01" means released. The reed switch counts only on a
				// 01-to-10 transition: reedSwitchReleased is armed by 01 and consumed by the first 10.
				// For example, the sequence 01, 10, 10, 01, 10 counts 2.
				if(mBLEData.getReedSwitchData().equals("10")){
					if(reedSwitchReleased){
						reedSwitchCount++;
						System.out.println("干黄管计数:"+reedSwitchCount);
						motionCallback.ReedSwitch();
						reedSwitchReleased = false;
					}
				}else if(mBLEData.getReedSwitchData().equals("01")){
					reedSwitchReleased = true;
				}
				

				// Each 01-to-10 edge of the heart-rate channel is one beat for heartRateUpdate.
				if(mBLEData.getHeartRateData().equals("10")){
					if(heartRateReleased){
						heartRateUpdate.rateUpdate();
						heartRateReleased = false;
					}
				}else if(mBLEData.getHeartRateData().equals("01")){
					heartRateReleased = true;
				}

				// A press fires on "10" only when the flag is true, and a release fires on "01"
				// only when it is false. Since the flags start false, the first "01" fires a
				// release, and a "10" seen before any "01" fires nothing.
				if(mBLEData.getRightData().equals("10")){
					if(rightReleased){
						motionCallback.Press(ACTION_PRESS_RIGHT);
						rightReleased = false;
					}
				}else if(mBLEData.getRightData().equals("01")){
					if(!rightReleased){
						rightReleased = true;
						motionCallback.Press(ACTION_PUT_RIGHT);
					}
				}
				if(mBLEData.getLeftData().equals("10")){
					if(leftReleased){
						motionCallback.Press(ACTION_PRESS_LEFT);
						leftReleased = false;
					}
				}else if(mBLEData.getLeftData().equals("01")){
					if(!leftReleased){
						leftReleased = true;
						motionCallback.Press(ACTION_PUT_LEFT);
					}
				}
				
				if(mBLEData.getUpData().equals("10")){
					if(upReleased){
						motionCallback.Press(ACTION_PRESS_UP);
						upReleased = false;
					}
				}else if(mBLEData.getUpData().equals("01")){
					if(!upReleased){
						upReleased = true;
						motionCallback.Press(ACTION_PUT_UP);
					}
				}
				
				if(mBLEData.getDownData().equals("10")){
					if(downReleased){
						motionCallback.Press(ACTION_PRESS_DOWN);
						downReleased = false;
					}
				}else if(mBLEData.getDownData().equals("01")){
					if(!downReleased){
						motionCallback.Press(ACTION_PUT_DOWN);
						downReleased = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			broadcastUpdate(ACTION_READ_Descriptor_OVER,status);
		}
	};



	/**
	 * These three overloads differ only in the "value" extra they attach.
	 */
	private void broadcastUpdate(String action){	
		final Intent intent = new Intent(action);					
		sendBroadcast(intent);
	}

	private void broadcastUpdate(String action,int value){	
		final Intent intent = new Intent(action);			
		intent.putExtra("value", value);
		sendBroadcast(intent);
	}

	private void broadcastUpdate(String action,byte[] value){	
		final Intent intent = new Intent(action);				
		intent.putExtra("value", value);		
		sendBroadcast(intent);
	}

	public boolean isConnected() {
		return connect_flag;
	}


	/**
	 * Writes each byte as a space followed by two lowercase hex digits; & 0xFF maps negative bytes
	 * onto 0 to 255. For example, {0x0A, 0xFF} becomes " 0a ff". An empty array returns null.
	 */
	private String toHexText(byte[] tmp_byte) {
		String tmp = "";

		if (tmp_byte.length == 0)
		{
			return null;
		}
		for (int i = 0;i<tmp_byte.length;i++)
		{		
			String hex = Integer.toHexString(tmp_byte[i] & 0xFF);	

			if (hex.length() == 1) {
				hex = '0' + hex;
			}			
			tmp +=  ' '+hex;							
		}
		return tmp;
	}


	/**
	 * Enables notifications both locally and on the device. The device only pushes data after the
	 * descriptor write. The read issued afterwards delivers the current value through
	 * onCharacteristicRead.
	 */
	void readCharacteristic() 
	{	
		mBluetoothGattService = mBluetoothGatt.getService(SERVICE_UUID); 										

		if(mBluetoothGattService != null)
		{		
			mBluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(CHARAC_UUID);
			mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristic, true);

			// 0x2902 is the standard Client Characteristic Configuration descriptor.
			BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
			if (mBluetoothGattCharacteristic != null) {
				mBluetoothGatt.readCharacteristic(mBluetoothGattCharacteristic);
			}		

		}
	}


	/**
	 * Device names can be null, hence the check. Every matching advertisement is forwarded, so the
	 * same device can be reported many times.
	 */
	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			if (device.getName() != null
					&& device.getName().indexOf(RRFName) != -1) {
				motionCallback.GetDevice(device);

			}
		}
	};

	/**
	 * Each tick runs on the looper of the thread that created the service. While disconnected and
	 * with no device chosen, the timer reschedules itself every 500 ms. Once mdevice is set, the
	 * tick starts ConnectThread if connectting is true and does not reschedule. The static
	 * scanning flag ensures scanning is started only once per scanBle() call.
	 */
	private Handler search_timer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (BLESingleton.mBLEService.isConnected() == false) {
				if (mdevice==null) {
					search_timer.sendEmptyMessageDelayed(0, 500);	
				}
				else {
					if (connectting) 
					{
						new ConnectThread().start();
					}
				}
				if(BLESingleton.mBLEService.mBluetoothAdapter.isEnabled()==false)
				{
					return;
				}
				else
					if (!scanning) {
						BLESingleton.mBLEService.scanBle(mLeScanCallback);
						scanning = true;
					}
			}
		}

	};

	/**
	 * Clearing scanning lets the next tick start a fresh LE scan. The first tick runs 500 ms
	 * later.
	 */
	public void scanBle() {
		scanning = false;
		search_timer.sendEmptyMessageDelayed(0, 500);		
	}

	/**
	 * Receives Press, ReedSwitch and GetDevice events. It must be set before scanning or
	 * notifications begin.
	 */
	MotionCallback motionCallback;
	public void SetCallback(MotionCallback motionCallback) {	
		this.motionCallback = motionCallback;
	}

	/**
	 * Calls conectBle, waits 10 × 100 ms = 1 s, and checks connect_flag. It repeats until
	 * connected or until mdevice is cleared. On success it drops pending timer ticks and stops the
	 * LE scan.
	 */
	private class ConnectThread extends Thread{

		@Override
		public void run() {
			super.run();
			try {
				while (mdevice!=null) {
					BLESingleton.mBLEService.conectBle(mdevice);
					for (int j = 0; j < 10; j++) {
						sleep(100);
					}
					if (BLESingleton.mBLEService.isConnected()) {
						search_timer.removeMessages(0);	
						BLESingleton.mBLEService.stopscanBle(mLeScanCallback);
						break;
					}				
				}					
			} catch (InterruptedException e) {	
				e.printStackTrace();
			}				
		}

	}
}
