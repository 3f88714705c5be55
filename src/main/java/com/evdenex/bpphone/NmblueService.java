package com.evdenex.bpphone;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evdenex.adapter.DataBase;
import com.evdenex.entity.ContactInfo;
import com.evdenex.entity.NmPhoneDev;
import com.evdenex.entity.ShortcutKey;
import com.evdenex.utils.StringToAscii;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NmblueService extends Service
{
	private final static String TAG = NmblueService.class.getSimpleName();
	private static final String tag = NmblueService.class.getSimpleName();

	/**
	 * Constant false, so every CMD_* dispatcher that tests it takes the _BP branch; the _248R
	 * senders run only when called directly.
	 */
	public static final boolean IS248R = false;// 是否连接248R

	/**
	 * Static and process-wide: CheckBLESupport keeps it true only when it is already true and the
	 * API level is at least 18, so once it is cleared it stays false until the process restarts.
	 */
	public static boolean bOpenBT4 = true;// 是否开启蓝牙4.0

	/**
	 * Values for the MsgType extra on the shared status intent; receivers use it to tell which of
	 * the other extras belong to the current message.
	 */
	public static final int MSG_Isoffhook = 1;
	public static final int MSG_RingChange = 2;
	public static final int MSG_ComeNumber = 3;
	public static final int MSG_PhoneISMute = 4;
	public static final int MSG_ConnectChange = 5;
	public static final int MSG_HungUp = 6;

	/**
	 * Values for the msgType extra on intentWatch; they overlap the numbers above, but they travel
	 * on a different intent action.
	 */
	public static final int MSG_WatchDial = 1;
	public static final int MSG_WatchDialExt = 2;

	/**
	 * Value of the cmd extra on a SerOpt broadcast that makes CommandReceiver stop the service.
	 */
	public static final int CMD_STOP_SERVICE = 0;

	/**
	 * Written only by ProcessDevData_BP, and read by its delayed broadcast thread; the locals of
	 * the same name in analysisData and ProcessDevData_248R shadow it.
	 */
	public String ComeNumber;// 来电号码
	/**
	 * Cleared on a classic disconnect and at the start of each classic connect attempt, while
	 * ConnectedBTAddressLast keeps the value so the firmware-update receiver can reconnect
	 * afterwards.
	 */
	public String ConnectedBTAddress = "";// 当前连接的设备
	public String ConnectedBTAddressLast = "";// 当前连接(上次连接)的设备
	/**
	 * Static, written by the location listener and read by PutLog; both stay 0.0 until the first
	 * fix arrives.
	 */
	public static double Latitude, Longitude;// 经纬度

	/**
	 * Payload of the latest reply frame, from its length byte onward, without the header and the
	 * two trailing characters; command methods parse it right after SendCMDStr returns true.
	 */
	public String CommandRecstr = "";

	/**
	 * Picks the route in SendCMDStr: true writes the BLE characteristic, false writes the classic
	 * socket. It is set by SetSaveConnectAddress and reloaded from the DevType preference in
	 * DesconnectBTDevice.
	 */
	public boolean currentLinkType4 = false; // 当前连接类型BT4.0

	/**
	 * Re-entry guard for ConnectBTDevice, so the reconnect thread, the headset callbacks and UI
	 * requests cannot open two sockets at once.
	 */
	private boolean Thconnecting = false;// 连接线程状态

	/**
	 * Address of a device that the headset profile reports as connected; while it is non-empty the
	 * auto-connect loop does nothing.
	 */
	private String MsgLinkBTDevAddress = "";
	
	/**
	 * Counts location fixes so the listener restarts location at most three times when no city
	 * comes back.
	 */
	private int locateTimes = 0;

	public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_HandshankOffhook = "com.newmin.bluetooth.le.ACTION_HandshankOffhook";// 手机是否摘机
	public static final String ACTION_SpeakUse = "com.newmin.bluetooth.le.ACTION_SpeakUse";// 扬声器使用标识
	public static final String ACTION_Ringing = "com.newmin.bluetooth.le.ACTION_Ringing";// 是否振铃
	public static final String ACTION_LinePlugin = "com.newmin.bluetooth.le.ACTION_LinePlugin";// 线是否插入
	public static final String ACTION_LineUsing = "com.newmin.bluetooth.le.ACTION_LineUsing";// 是否摘机
	public static final String ACTION_ComeCallNumber = "com.newmin.bluetooth.le.ACTION_ComeCallNumber";
	public static final String ACTION_BTDEVICE_DISCONNECTED = "com.newmin.bluetooth.le.ACTION_BTDEVICE_DISCONNECTED";
	public static final String ACTION_BTDEVICE_CONNECTED = "com.newmin.bluetooth.le.ACTION_BTDEVICE_CONNECTED";
	public static final String ACTION_FIND_BTDEVICE = "com.newmin.bluetooth.le.ACTION_FIND_BTDEVICE";
	public static final String EXTRAS_DEVICE_ADDRESS = "com.newmin.bluetooth.le.DEVICE_ADDRESS";
	public final static String BT_PHONE_DEVICE = "com.newmin.bluetooth.le.BT_PHONE_DEVICE";
	public final static String EXTRA_DATA = "com.newmin.bluetooth.le.EXTRA_DATA";
	/**
	 * Service and characteristic looked up in onServicesDiscovered; the characteristic is written
	 * by SendString and also delivers notifications.
	 */
	public final static UUID NMBTServer_UUID = UUID
			.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
	public final static UUID NMBTCharacteristic_UUID = UUID
			.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

	/**
	 * Null until service discovery succeeds, and SendString sends nothing while it is null.
	 */
	private BluetoothGattCharacteristic NmCharacteristic;

	/**
	 * Values for mConnectionState, which tracks only the BLE link; the classic link is tracked by
	 * _socket and PhoneState.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	private MyApplication app;
	private Handler handler;

	private SharedPreferences share;

	private CommandReceiver cmdReceiver;

	private SDKReceiver sdkReceiver;
	private MyPhoneStateListener MyListener;
	private Thread autoConnectThread;

	/**
	 * Shared connection and call-state model, created in onCreate; UI code reads it through
	 * GetPhoneState and GetPhoneDev.
	 */
	private BTPhoneState PhoneState;
	/**
	 * onBind hands out MyBinder, not this binder.
	 */
	public class LocalBinder extends Binder
	{
		public NmblueService getService()
		{
			return NmblueService.this;
		}
	}

	public BTPhoneState GetPhoneState()
	{
		return PhoneState;
	}

	public boolean BTIsConnected()
	{
		return PhoneState.getConnected();
	}

	public boolean BTEncryptionOK()
	{
		return PhoneState.getEncryptionOK();
	}

	private MediaPlayer mMediaPlayer;
	private Vibrator vibrator;

	/**
	 * Default adapter, which can be null on hardware without Bluetooth; onCreate only shows a
	 * toast in that case and carries on.
	 */
	private BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
	private BluetoothDevice _device = null; // 蓝牙设备
	private BluetoothSocket _socket = null; // 蓝牙通信socket
	/**
	 * Keeps the classic read thread looping and gates SendCMDStr_21 and WaitReturn; clearing it
	 * ends both.
	 */
	private boolean bReadRun = false;
	private InputStream is; // 输入流，用来接收蓝牙数据

	private NotificationManager nm;


	/**
	 * Registers the SerOpt receiver here; cmdReceiver is created at the end of onCreate, which
	 * Android runs before the first onStartCommand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
		Log.i("onStartCommand", "onStartCommand=");
		IntentFilter filter = new IntentFilter();
		filter.addAction("SerOpt");
	    registerReceiver(cmdReceiver, filter);
		return super.onStartCommand(intent, flags, startId);
	}
 
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void onCreate()
    {
		Log.i(NmblueService.TAG, "服务启动");
		// mHandler times the end of the BLE scan, and handler posts toasts; both are bound to the
		// main thread because onCreate runs there.
		mHandler = new Handler();
		handler = new Handler();
		app = (MyApplication) getApplication();
		mLeDevices = new ArrayList<BluetoothDevice>();
		this.mData = new DataBase(getApplicationContext());
		
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Called before PhoneState exists; this works because no socket or GATT exists yet, so
		// ShowNotifi takes the not-connected branch, which does not read PhoneState.
		ShowNotifi();
		PhoneState = new BTPhoneState(this);

		if (_bluetooth == null)
		{
			Toast.makeText(this, getString(R.string.OpenBTfault),
					Toast.LENGTH_LONG).show();
		}
		// Also registers stateChangeReceiver and mFwUpdateReceiver, which onDestroy unregisters
		// unconditionally.
		Checkbluedev();
		CheckBLESupport();
		// The BLE callbacks and the watch receiver are created only when BLE support survived
		// CheckBLESupport.
		if (NmblueService.bOpenBT4)
		{
			mGattCallback = new MyBluetoothGattCallback();
			mLeScanCallback = new MyLeScanCallback();
			initbledev();
			msgReceiver = new MsgReceiver();
			IntentFilter intentfilter = new IntentFilter();
			intentfilter.addAction("net.evdenex.btphone.watch.opt");
			registerReceiver(msgReceiver, intentfilter);
		}
		// Restores the last saved device: DevType picks BLE or classic, and UIConnectBTDevice also
		// turns auto-connect on, so the reconnect loop keeps retrying this address.
		share = this.getSharedPreferences("perference", Context.MODE_PRIVATE);
		if (share != null)
		{
			String sLastLinkDevAddress = share.getString("LastLinkDevAddress",
					"");
			if (!sLastLinkDevAddress.isEmpty())
			{
				boolean IsBt4 = share.getBoolean("DevType", false);
				Log.d(NmblueService.tag, "IsBt4 ->" + IsBt4);
				UIConnectBTDevice(sLastLinkDevAddress, IsBt4);
				PhoneState.setPhoneAddress(sLastLinkDevAddress);
				PhoneState.setIsBLE(IsBt4);
			}
		}
	
		// 自动重连线程，每30秒检查一次，服务结束时中断
		autoConnectThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs until onDestroy interrupts it; every pass either does nothing or makes one
				// connect attempt, then sleeps 30 seconds.
				while(true)
				{
		 
					try
					{
						if (_bluetooth.isEnabled())
						{
							Log.i(NmblueService.tag,"AutoConnect val = "+ PhoneState.getAutoConnect());
							Log.i(NmblueService.tag,"Connected State = "+ PhoneState.getConnected());							
							// Retries only when auto-connect is on, no link is up, and no
							// headset-profile device has been reported.
							if (PhoneState.getAutoConnect()&& !PhoneState.getConnected()&&MsgLinkBTDevAddress.isEmpty())
							{
								if (!PhoneState.getPhoneAddress().isEmpty())
								{
									try
									{
										// getRemoteDevice throws IllegalArgumentException for a
										// malformed address; the catch then tries a single adapter
										// restart through ResetBT before the connect attempt
										// below.
										_bluetooth.getRemoteDevice(PhoneState.getPhoneAddress());
									}
									catch (Exception e)
									{
										Log.i(tag, "无法发现地址为"+ PhoneState.getPhoneAddress()+ "的设备");
										ResetBT();
									}
									Log.i(NmblueService.tag,"AutoConn Thread 准备连接设备:"+ PhoneState.getPhoneAddress());
									Log.i(NmblueService.TAG, "begin Auto Connect");
									Log.i(NmblueService.TAG, "IsBLE ->"+ PhoneState.getIsBLE());
									// The saved link type picks the path: a blocking RFCOMM
									// connect on this thread, or a GATT connect that finishes in
									// the callbacks.
									if(!PhoneState.getIsBLE())
									{
										
										if (!ConnectBTDevice(PhoneState.getPhoneAddress()))
										{
											Log.d(NmblueService.tag, "2.1连接失败");
										}
									}
									else
									{
										connect(PhoneState.getPhoneAddress());
									}
								} else
								{
									Log.d(NmblueService.tag,"默认连接设备地址为空");
								}
							}
						}
						// An interrupt that arrives during a connect attempt stays set as the
						// thread's flag and makes this sleep throw at once, so the loop still
						// ends.
						Thread.sleep(30000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
						return;
					}
				}
			}	
		});
		autoConnectThread.start();
 
		Log.d("sdk", "注册SDKReceiver");
		// Receives commands from the third-party app; SDKAction, and so every later callThirdAPP
		// reply, stays empty until the first message arrives here.
		sdkReceiver = new SDKReceiver();
		IntentFilter sdk = new IntentFilter();
		sdk.addAction("net.evdenex.btphone.NmblueService");
		registerReceiver(sdkReceiver, sdk);
		locateTimes = 0;
		// locateTimes is reset first so the retry limit in the location listener counts from zero.
		startLocate();
		
		TelephonyManager Tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		MyListener = new MyPhoneStateListener();
		// Forwards cellular call-state changes to the third-party app and tracks HandsetUse.
		Tel.listen(MyListener, PhoneStateListener.LISTEN_CALL_STATE);
		cmdReceiver = new CommandReceiver();
		super.onCreate();
	}

	private void startLocate()
	{
		// Each call builds a new client, and stopLocate releases it, so starting and stopping can
		// repeat safely.
		this.locationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		this.locationClient.registerLocationListener(this.myListener); // 注册监听函数
		this.setLocationOption();
		this.locationClient.start();
		
		Log.i(TAG, "******************startLocate:"+locateTimes);
	}

	/**
	 * 服务结束时断开连接并释放资源
	 * */
	@Override
	public void onDestroy()
	{
		// Unregisters every receiver that onCreate registered; cmdReceiver was registered in
		// onStartCommand.
		Log.i(TAG, "服务结束");
		unregisterReceiver(cmdReceiver);
		unregisterReceiver(sdkReceiver);
		unregisterReceiver(stateChangeReceiver);
		unregisterReceiver(mFwUpdateReceiver);
		if (msgReceiver != null)
		{
			unregisterReceiver(msgReceiver);
		}
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(MyListener,
				PhoneStateListener.LISTEN_NONE);
		// Interrupting wakes the 30-second sleep so the reconnect loop returns.
		autoConnectThread.interrupt();
		// DesconnectBTDevice acts only while PhoneState says connected, so disconnect() follows to
		// tear down any GATT left regardless.
		DesconnectBTDevice();
		disconnect();
		nm.cancelAll();
		if (wakeLock != null)
		{
			wakeLock.release();
		}
		if (this.locationClient != null) {
			this.locationClient.unRegisterLocationListener(this.myListener);
			this.locationClient.stop();
			this.locationClient = null;
		}
		super.onDestroy();
	}
	private void stopLocate() {
		Log.i(TAG, "******************stopLocate:"+locateTimes);
		if (this.locationClient != null) {
			this.locationClient.unRegisterLocationListener(this.myListener);
			this.locationClient.stop();
			this.locationClient = null;
		}
	}
	/**
	 * Sequence byte prefixed to every BP frame by GetDevSer; it runs 1..255 and wraps to 0.
	 */
	private int DevSerNo = 0;// 命令序号
	/**
	 * A fixed id, so each showNotification call replaces the single status notification instead of
	 * adding one.
	 */
	private int Servicenotification_id = 808111;// 通知ID

	/**
	 * Chooses the notification text from whether a classic socket or a GATT object exists, not
	 * from PhoneState.getConnected.
	 */
	public void ShowNotifi()
	{
		if (_socket == null && mBluetoothGatt == null)
		{
			SetNotifi_Noconnected();
		} else
		{
			SetNotifi_connected();
			Log.i(TAG, "mBluetoothGatt ->" + mBluetoothGatt);
			Log.i(TAG, "_socket ->" + _socket);
		}
	}

	private KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Empty, so a start request does nothing beyond the receiver registration in onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startid)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i(TAG, "onBind");
		return mBinder;
	}

	/**
	 * Devices already reported in the current scan; scanLeDevice clears it so each scan reports
	 * every device once.
	 */
	private ArrayList<BluetoothDevice> mLeDevices;
	private boolean mScanning;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;

	private int mConnectionState = STATE_DISCONNECTED;
	private MyBluetoothGattCallback mGattCallback;
	private MyLeScanCallback mLeScanCallback;
	private Handler mHandler;

	/**
	 * Length of one BLE scan in milliseconds before the posted stop runs.
	 */
	private static final long SCAN_PERIOD = 5000;

	/**
	 * Reflects the handset's own cellular call state from MyPhoneStateListener, not the external
	 * device.
	 */
	public boolean HandSetIsUse()
	{
		return HandsetUse;
	}

	/** 串口服务UUID标识字符串 */
	private static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	/**
	 * Shared receive buffer: the BLE callbacks and the classic read thread append to it, and the
	 * parsers cut complete frames from the front and leave partial frames for the next chunk.
	 */
	private String smsg = "";// 读取收到的数据
	/**
	 * 32 hex characters made by EncryptionOper; its first 16 are sent as MUID and characters
	 * 13..15 are checked by CheckSDKNumber.
	 */
	private String PhoneEncryptionID = null;// 手机加密ID
	/**
	 * Set only by CheckSDKNumber; it gates THIRD_CALL dialing and the sdk-gated callThirdAPP
	 * overload.
	 */
	private boolean SDKEnable = false;// sdk可用标识
	/**
	 * Handshake flag: the senders clear it before writing, the parsers set it when a reply frame
	 * arrives, and the WaitReturn loops poll it.
	 */
	private boolean GHaveReturn = false;// 是否有命令返回
	private boolean HandsetUse = false;// 手机是否被使用

	/**
	 * Tears down the classic link; ConnectedBTAddress is cleared first so the receivers stop
	 * matching this device.
	 */
	public void DesconnectBTDevice_BT2()
	{

		ConnectedBTAddress = "";
		EndMusicRinging();

		Broadcast_Offhook(false);
		// 如果已经连接，则断开
		if (_socket != null)
		{
			try
			{
				// Clearing the flag ends the read loop and any WaitReturn, and the 100 ms pause
				// gives them time to notice before the socket closes.
				bReadRun = false;

				ThSleep(100);
				if (_socket.isConnected())
				{
					_socket.close();
				}
				_socket = null;
				_device = null;
				// is is closed after the socket; an IOException from either path is reported to
				// the third-party app as a close error.
				is.close();
				callThirdAPP("third_close", "ok");
			} catch (IOException e)
			{
				callThirdAPP("third_close", "err");
			}
		}
		PhoneState.setConnected(false);
		ShowNotifi();
	}
	
	/**
	 * Also turns auto-connect off, so the 30-second loop does not reconnect after a disconnect the
	 * user asked for.
	 */
	public void UIDesconnectBTDevice()
	{
		DesconnectBTDevice();
		PhoneState.setAutoConnect(false);
	}

	/**
	 * The path comes from the saved DevType preference, not from which link object exists, so it
	 * follows the last saved connection type.
	 */
	public void DesconnectBTDevice()
	{
		if (PhoneState.getConnected())
		{
			currentLinkType4 = share.getBoolean("DevType", false);
			Log.i(tag, "isBle ->" + currentLinkType4);
			if (currentLinkType4)
			{
				disconnect();
			} else
			{
				DesconnectBTDevice_BT2();
			}
			PhoneState.setConnected(false);
			ShowNotifi();
			// The shared intent still carries extras from earlier messages; only MsgType tells
			// receivers which ones are current.
			intent.putExtra("MsgType", MSG_ConnectChange);
			intent.putExtra("PhoneIsConnect", false);
			sendBroadcast(intent);
			Toast.makeText(this, getString(R.string.Disconnected),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Works in place on the first 16 bytes, subtracting with byte wraparound: first one of input
	 * bytes 16..19 (index i%4+16), then the 12 ID bytes from bytes 0..11, then the 6 MAC bytes
	 * from bytes 10..15, then all 16 tempbuf bytes. Bytes 16..19 stay untouched, which
	 * EncryptionOper relies on afterwards. Example for byte 0: 0x50 - 0x10 - ID 0x20 - temp 0x00 =
	 * 0x20.
	 */
	void test_buf(byte[] inputbuf, byte[] IDbuf, byte[] MACbuf, byte[] tempbuf,
			byte[] outputbuf)
	{
		int i;
		for (i = 0; i < 16; i++)
		{
			inputbuf[i] = (byte) (inputbuf[i] - (inputbuf[i % 4 + 16]));
		}

		for (i = 0; i < 12; i++)
		{
			inputbuf[i] = (byte) (inputbuf[i] - (IDbuf[i]));
		}

		for (i = 10; i < 16; i++)
		{
			inputbuf[i] = (byte) (inputbuf[i] - (MACbuf[i - 10]));
		}

		for (i = 0; i < 16; i++)
		{
			inputbuf[i] = (byte) (inputbuf[i] - (tempbuf[i]));
		}

		for (i = 0; i < 16; i++)
		{
			outputbuf[i] = inputbuf[i];
		}
	}

	/**
	 * Starts the output with the 12 ID bytes (bytes 12..15 keep what the caller's array held),
	 * then adds the bitwise NOT of each input byte and tempbuf[i % 4], wrapping mod 256. Example:
	 * ID 0x20, input 0x20 gives 0x20 + 0xDF = 0xFF, and adding temp 0x01 wraps it to 0x00.
	 */
	void check_buf(byte[] inputbuf, byte[] IDbuf, byte[] tempbuf,
			byte[] outputbuf)
	{
		byte i;
		for (i = 0; i < 12; i++)
		{
			outputbuf[i] = IDbuf[i];
		}
		for (i = 0; i < 16; i++)
		{
			outputbuf[i] = (byte) (outputbuf[i] + (byte) ~(inputbuf[i]));
		}

		for (i = 0; i < 16; i++)
		{
			outputbuf[i] = (byte) (outputbuf[i] + tempbuf[i % 4]);
		}
	}

	/**
	 * Parses a colon-separated address by reading two hex digits at offsets 0, 3, 6, 9, 12 and 15;
	 * for example "00:1A:7D:DA:71:13" gives 0x00, 0x1A, 0x7D, 0xDA, 0x71, 0x13.
	 */
	public boolean GetMacAddress(byte[] vMacAddress)
	{
		if (ConnectedBTAddress != "")
		{
			int i = 0;
			vMacAddress[0] = (byte) Integer.parseInt(
					ConnectedBTAddress.substring(i, i + 2), 16);
			i = i + 3;
			vMacAddress[1] = (byte) Integer.parseInt(
					ConnectedBTAddress.substring(i, i + 2), 16);
			i = i + 3;
			vMacAddress[2] = (byte) Integer.parseInt(
					ConnectedBTAddress.substring(i, i + 2), 16);
			i = i + 3;

			vMacAddress[3] = (byte) Integer.parseInt(
					ConnectedBTAddress.substring(i, i + 2), 16);
			i = i + 3;
			vMacAddress[4] = (byte) Integer.parseInt(
					ConnectedBTAddress.substring(i, i + 2), 16);
			i = i + 3;
			vMacAddress[5] = (byte) Integer.parseInt(
					ConnectedBTAddress.substring(i, i + 2), 16);
			i = i + 3;
		} else
		{
			return false;
		}
		return true;
	}

	/**
	 * Fills the 16-byte block with the ascending values 0x00..0x0F; ReadEncryptionID sends the
	 * same block, and EncryptionOper passes it to test_buf as tempbuf.
	 */
	public boolean GetRadData(byte[] vRadData)
	{
		vRadData[0] = 0x00;
		vRadData[1] = 0x01;
		vRadData[2] = 0x02;
		vRadData[3] = 0x03;
		vRadData[4] = 0x04;
		vRadData[5] = 0x05;
		vRadData[6] = 0x06;
		vRadData[7] = 0x07;
		vRadData[8] = 0x08;
		vRadData[9] = 0x09;
		vRadData[10] = 0x0A;
		vRadData[11] = 0x0B;
		vRadData[12] = 0x0C;
		vRadData[13] = 0x0D;
		vRadData[14] = 0x0E;
		vRadData[15] = 0x0F;
		return true;
	}

	/*
	 * 加密过程: 读取20字节加密ID和12字节芯片ID，结合蓝牙MAC和16字节数据解出手机加密ID，
	 * 再用加密ID后4个字节生成校验数据，需要时发送给设备校验
	 */
	public boolean EncryptionOper(boolean bEncryption)
	{
		// The order matters: the 20-byte encryption ID is read first, then the 12-byte chip ID,
		// and both feed test_buf together with the MAC from ConnectedBTAddress. The 16-byte result
		// is kept as PhoneEncryptionID, and check_buf turns it, with the untouched last four ID
		// bytes, into the block that CheckEncryption sends when bEncryption is true.
		byte[] vReadEncryptionID = new byte[20];
		byte[] vMCUID = new byte[12];
		byte[] vMacAddress = new byte[6];
		byte[] vRadData = new byte[16];
		byte[] vOutData = new byte[16];
		byte[] vtmpData = new byte[4];
		byte[] vCheckOutData = new byte[16];
		// The return value is ignored, so with no connected address the MAC array keeps its
		// initial contents.
		GetMacAddress(vMacAddress);
		GetRadData(vRadData);
		int i = 0;
		String sEncryptionID = "";
		String sMCUID = "";
		String sOutData = "";
		if (ReadEncryptionID(vReadEncryptionID))
		{

			for (i = 0; i < 20; i++)
			{
				sEncryptionID = sEncryptionID + String.format("%02X", vReadEncryptionID[i]);
			}
			Log.i(NmblueService.TAG, "vReadEncryptionID ->" + sEncryptionID);

			if (!ReadMCUID(vMCUID))
			{
				return false;
			} else
			{
				for (i = 0; i < 12; i++)
				{
					sMCUID = sMCUID + String.format("%02X", vMCUID[i]);
				}
				Log.i(NmblueService.TAG, "vMCUID ->" + sMCUID);
			}
			test_buf(vReadEncryptionID, vMCUID, vMacAddress, vRadData, vOutData);

			for (i = 0; i < 16; i++)
			{
				sOutData = sOutData + String.format("%02X", vOutData[i]);
			}
			Log.i(NmblueService.TAG, "vOutData ->" + sOutData);
			// Stored before the optional check, so it stays set even when CheckEncryption later
			// fails.
			PhoneEncryptionID = sOutData;
			vtmpData[0] = vReadEncryptionID[16];
			vtmpData[1] = vReadEncryptionID[17];
			vtmpData[2] = vReadEncryptionID[18];
			vtmpData[3] = vReadEncryptionID[19];
			check_buf(vOutData, vMCUID, vtmpData, vCheckOutData);
			if (bEncryption)
			{
				if (!CheckEncryption(vCheckOutData))
				{
					return false;
				}
			}
			return true;

		} else
		{
			return false;
		}
	}

	/**
	 * Sums the hex byte pairs between the leading character and the last two characters, keeping
	 * the low 8 bits, and replaces those last two characters with the sum. Example:
	 * "#040903123052" is produced from "#0409031230BC" because 0x04+0x09+0x03+0x12+0x30 = 0x52.
	 */
	public String GenSumCode(String SendStr)
	{
		String SumStr = SendStr.substring(1, SendStr.length() - 2);
		byte sumcode = 0;
		int datalength = SumStr.length();
		int i;
		for (i = 0; i < datalength; i = i + 2)
		{
			sumcode = (byte) (sumcode + (byte) Integer.parseInt(
					SumStr.substring(i, i + 2), 16));
		}
		return "#" + SumStr + String.format("%02X", sumcode);
	}

	/**
	 * The 0x12 length field equals the two bytes 0E C5 plus the 16 data bytes. The check passes
	 * only when the reply's type byte is 0x0E and the next byte is C5; any parse error counts as
	 * failure.
	 */
	public boolean CheckEncryption(byte[] vData)
	{
		int i;
		String Radstr = "";
		for (i = 0; i < 16; i++)
		{
			Radstr = Radstr + String.format("%02X", vData[i]);
		}
		String Encry = "#120EC5" + Radstr + "BC";
		if (SendCMDStr(Encry))
		{
			try
			{
				Log.i(NmblueService.TAG, "CheckEncryption 发送成功");

				int iPos = 0;
				iPos = iPos + 2;// 跳过数据的LEN
				// Reply layout in CommandRecstr: two hex chars of length, two of type, then the
				// data.
				int sType = Integer.parseInt(CommandRecstr.substring(iPos, iPos
						+ 2), 16);
				iPos = iPos + 2;
				if (sType == 0x0E)
				{
					if (CommandRecstr.substring(iPos, iPos + 2)
							.compareTo("C5") == 0)
					{
						return true;
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Needs a reply of type 0x0D with at least 28 chars: 4 for length and type, then 24 hex chars
	 * that become the 12 ID bytes.
	 */
	public boolean ReadMCUID(byte[] vMCUID)
	{
		boolean bisok = SendCMDStr("#010DBC");
		try
		{
			if (bisok)
			{
				Log.i(NmblueService.TAG, "ReadMCUID 发送成功");

				int iPos = 0;
				iPos = iPos + 2;// 跳过数据的LEN
				int sType = Integer.parseInt(CommandRecstr.substring(iPos, iPos
						+ 2), 16);
				iPos = iPos + 2;
				if (sType == 0x0D && CommandRecstr.length() >= 28)
				{
					String Mcuid = CommandRecstr.substring(iPos, iPos + 24);
					for (int i = 0; i < 24; i = i + 2)
					{
						vMCUID[i / 2] = (byte) (Integer.parseInt(
								Mcuid.substring(i, i + 2), 16));
					}
					return true;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends the fixed 16-byte block and needs a type 0x0E reply of at least 46 chars; the 40 hex
	 * chars from offset 6 become the 20 bytes.
	 */
	public boolean ReadEncryptionID(byte[] vEncryptionID)
	{
		byte[] vRadData = new byte[16];
		GetRadData(vRadData);
		String Radstr = "";
		for (int i = 0; i < 16; i++)
		{
			Radstr = Radstr + String.format("%02X", vRadData[i]);
		}
		String Encry = "#120E51" + Radstr + "BC";
		boolean bisok = SendCMDStr(Encry);
		if (bisok)
		{
			if (!CommandRecstr.isEmpty())
			{
				try
				{
					Log.i(NmblueService.TAG, "ReadEncryptionID 发送成功");

					int iPos = 0;
					iPos = iPos + 2;// 跳过数据的LEN
					int sType = Integer.parseInt(CommandRecstr.substring(iPos,
							iPos + 2), 16);
					// Skips the type byte and one more byte, so the ID starts at char 6.
					iPos = iPos + 4;
					Log.i(NmblueService.TAG, "--返回：" + CommandRecstr);
					if (sType == 0x0E && CommandRecstr.length() >= 46)
					{
						String EncryptionID = CommandRecstr.substring(iPos,
								iPos + 40);
						for (int i = 0; i < 40; i = i + 2)
						{
							vEncryptionID[i / 2] = (byte) (Integer.parseInt(
									EncryptionID.substring(i, i + 2), 16));
						}
						return true;
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Reads major and minor bytes and formats them as "%d.%02d" (01 and 05 give "1.05"), then
	 * saves that to the FirmwareVersion preference; on any failure it returns "" and saves
	 * nothing.
	 */
	public String ReadVer()
	{
		String strVer = "";
		boolean bisok = SendCMDStr("#010ABC");
		try
		{
			if (bisok)
			{

				int iPos = 0;
				iPos = iPos + 2;// 跳过数据的LEN
				int sType = Integer.parseInt(CommandRecstr.substring(iPos, iPos
						+ 2), 16);
				iPos = iPos + 2;
				if (sType == 0x0A)
				{

					int verMajor = Integer.parseInt(CommandRecstr.substring(iPos,
							iPos + 2), 16);
					iPos = iPos + 2;
					int verMinor = Integer.parseInt(CommandRecstr.substring(iPos,
							iPos + 2), 16);
					strVer = String.format("%d.%02d", verMajor, verMinor);

					iPos = iPos + 2;
					// 版本时间为4字节，低字节在前
					String verTimeHex = "";
					// Rebuilds a little-endian 4-byte value in big-endian order, for example
					// "78563412" becomes "12345678".
					for (int i = iPos + 8; i > iPos; i = i - 2)
					{
						verTimeHex = verTimeHex
								+ CommandRecstr.substring(i - 2, i);
					}
					long verTime = Long.parseLong(verTimeHex, 16);
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.clear();
					calendar.set(2012, 0, 1, 0, 0, 0);
					calendar.setTimeInMillis(calendar.getTimeInMillis()
							+ verTime * 1000);

					Log.d(NmblueService.TAG, "读取版本号" + strVer);

					SharedPreferences.Editor editor = share.edit();
					editor.putString("FirmwareVersion", strVer);
					editor.commit();

					return strVer;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return strVer;
	}
	
	/**
	 * Accepts only a reply whose first six chars are "041000" and returns the next byte as the
	 * count; anything else, including a failed send, gives 0.
	 */
	public int CallTotal()
	{
		String Encry = "#021000BC";
		boolean bisok = SendCMDStr(Encry);
		if (bisok)
		{
			int iPos = 0;
			try
			{
				String sType = CommandRecstr.substring(iPos, iPos + 6);
				iPos = iPos + 6;
				if (sType.equals("041000"))
				{
					int total = Integer.parseInt(CommandRecstr.substring(iPos, iPos + 2), 16);
					Log.d(NmblueService.TAG,"来去电总条数"+total);
					return total;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return 0;
	}
	/**
	 * Passes the caller's frame through SendCMDStr unchanged apart from the appended sum; the
	 * reply is not checked.
	 */
	public void deleteCallLog(String cmdStr)
	{
		SendCMDStr(cmdStr);
	}

	/**
	 * Runs on its own thread because SendCMDStr blocks until analysisData sees the reply, and the
	 * calls that reach here come from the receive path itself; the 1 s delay lets the device
	 * finish its own update first.
	 */
	public void GetLastCall()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(1000);
					String callStr = "#021001BC";
					GetCallLogAndInsert(callStr);
				} catch (Exception e)
				{
				}
			}
		}).start();

	}

	/**
	 * Fetches one call record and stores it unless a record with the same time already exists; a
	 * failed send or a reply under 22 bytes adds nothing, and any parse error is swallowed.
	 */
	public void GetCallLogAndInsert(String callStr)
	{
		boolean bisok = SendCMDStr(callStr);
		try
		{
			if (bisok)
			{
				String src = CommandRecstr;
				int datalen = Integer.parseInt(src.substring(0, 2), 16);
				if (datalen >= 22)
				{
					int logId = 0;
					// data skips the length byte, the type byte and one more byte.
					String data = src.substring(6, src.length());
					String phoneNum = "";
					boolean eof = false;
					// Number digits are packed two per byte with the nibble order swapped, up to
					// 10 bytes (20 digits): "214365" reads "123456". A '0' nibble marks the end,
					// and the loop stops after the pair that holds it.
					for (int i = 0; i < 20; i += 2)
					{
						String hBit = data.substring(i + 1, i + 1 + 1);
						String lBit = data.substring(i, i + 1);
						
						if (!hBit.equals("0"))
						{
							phoneNum = phoneNum + replaceNumChar(hBit);
						} else
						{
							eof = true;
						}
						if (!lBit.equals("0"))
						{
							phoneNum = phoneNum + replaceNumChar(lBit);
						} else
						{
							eof = true;
						}
						if (eof)
							break;
					}

					String callTimeHex = "";
					// The four bytes at data offsets 15..18 are little-endian seconds, read in
					// reverse to form big-endian hex.
					for (int i = 3; i > -1; i--)
					{
						callTimeHex = callTimeHex
								+ data.substring((i + 15) * 2,
										(i + 15 + 1) * 2);
					}
					long callTimeSec = Integer.parseInt(callTimeHex, 16);
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					long time = 0;
					try
					{
						// Call time is counted in seconds from 2012-01-01 00:00:00 in the device's
						// default time zone.
						time = df.parse("2012-01-01 00:00:00").getTime();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.clear();
					calendar.set(2011, 12, 1, 0, 0, 0);
					calendar.setTimeInMillis(calendar.getTimeInMillis()
							+ callTimeSec * 1000);
					// The type byte at offset 19 is stored with 3 added.
					int callType = Integer.parseInt(data.substring(38, 40), 16) + 3;
					long callTime = time + callTimeSec * 1000;
					String phoneRes = "Phone";

					String name = "";
					// 用于匹配联系人的号码
					String number;
					// Builds the number used for the contact match: the part after ",," if
					// present, and a leading "01" followed by a digit other than 0 loses its 0. So
					// "0,,01234" matches "1234", while "0012345" stays as it is. The stored record
					// keeps the raw phoneNum.
					if (phoneNum.contains(",,"))
					{
						String str = phoneNum.substring(phoneNum
								.indexOf(",,") + 2);
						if (str.startsWith("01")
								&& !str.substring(2, 3).equals("0"))
						{
							number = str.substring(1);
						} else
						{
							number = str;
						}
						
					} else if (!phoneNum.contains(",,")
							&& phoneNum.startsWith("0"))
					{
						if (phoneNum.startsWith("01")
								&& !phoneNum.substring(2, 3).equals("0"))
						{
							number = phoneNum.substring(1);
						} else
						{
							number = phoneNum;
						}
					} else
					{
						number = phoneNum;
					}
					// The last contact with an exactly equal number wins; with no match the name
					// is stored as null rather than "".
					info = app.getContactInfo();
					for (int i = 0; i < info.size(); i++)
					{
						if (info.get(i).getPhoneNum().equals(number))
						{
							name = info.get(i).getName();
						}
					}
					if (name.isEmpty())
					{
						name = null;
					}
					// The millisecond timestamp is the duplicate key: a record is inserted only
					// when the database returns a different date string for it.
					String storedDate = mData.getPhoneDate(String.valueOf(callTime));
					String date = String
							.valueOf(callTime);
					if (!storedDate.equals(date))
					{
						mData.addCallLog(logId, name, phoneNum, callType,
								callTime, phoneRes);
						// Sent with MSG_HungUp so screens showing the call log can refresh.
						intent.putExtra("MsgType", MSG_HungUp);
						sendBroadcast(intent);
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Maps the device's digit codes to characters: E to ',', A to '0', B to '*', C to '#'; any
	 * other string comes back unchanged.
	 */
	private static String replaceNumChar(String v)
	{
		switch (v)
		{
		case "E":
			v = ",";
			break;
		case "A":
			v = "0";
			break;
		case "B":
			v = "*";
			break;
		case "C":
			v = "#";
			break;
		}
		return v;
	}

	/**
	 * The binder that onBind returns; getService is package-private, so only classes in this
	 * package can reach the service through it.
	 */
	private MyBinder mBinder = new MyBinder();

	public class MyBinder extends Binder
	{
		NmblueService getService()
		{
			return NmblueService.this;
		}
	}

	/**
	 * Reacts to headset-profile state changes. A disconnect of the device this service holds over
	 * classic Bluetooth drops the link, and a connect of a device whose name matches starts a
	 * fresh classic connection 2 s later. MsgLinkBTDevAddress follows the state, which pauses or
	 * resumes the reconnect loop.
	 */
	public void checkBluetoothHeadsetState(BluetoothDevice mdevice, int istate)
	{
		if ((istate == BluetoothProfile.STATE_DISCONNECTED) || (istate == BluetoothProfile.STATE_DISCONNECTING))
		{
			MsgLinkBTDevAddress = "";
			// All three must hold: the address is the connected one, PhoneState says connected,
			// and it matches the socket's device.
			if (ConnectedBTAddress.equals(mdevice.getAddress()) && BTIsConnected() && mdevice.getAddress().equals(_device.getAddress()))
			{
				Log.i(NmblueService.TAG, "自动断开设备");
				DesconnectBTDevice();
			}
		}

		if (istate == BluetoothProfile.STATE_CONNECTED)
		{
			MsgLinkBTDevAddress = mdevice.getAddress();
			if (IsNmphoneBT21(mdevice))
			{
				Log.i(NmblueService.TAG, "自动连接设备");
				// Drops any current link first, so ConnectBTDevice does not return early on an
				// existing socket.
				DesconnectBTDevice();
				final String address = mdevice.getAddress();
				// The receiver runs on the main thread: the wait and the blocking connect do not.
				new Thread()
				{
					@Override
					public void run()
					{
						ThSleep(2000);
						ConnectBTDevice(address);
					}
				}.start();
			}
		}
	}

	/**
	 * 用于接收手表消息的接收器
	 * */
	public class MsgReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
 
			String type = intent.getStringExtra("type");
			String value = intent.getStringExtra("value");
			Log.i("callWatch","action:"+action+";type:"+type+";value:"+value+";");
 
			// The watch sends the type codes "1" answer, "2" end (hang up when off-hook, otherwise
			// refuse), "3" dial, and "4" extra digits for an ongoing call.
			if (type.compareTo("1") == 0)
			{
				CMD_Offhook();
				Log.i("callWatch","手表接听");
			}
			else if(type.compareTo("2") == 0)
			{
				if (PhoneState.getISOffhook())
				{
					CMD_Hungup();
					Log.i("callWatch","手表挂断-挂断");
				}else
				{
					CMD_Refuse();
					Log.i("callWatch","手表挂断-拒绝");
				}
				
			}
			else if(type.compareTo("3") == 0)
			{
				Log.i("callWatch","手表拨号"+value);
				// Dialing is handed to another component through intentWatch, and the watch is
				// told at once that dialing succeeded and the call started, without waiting for
				// the device.
				intentWatch.putExtra("msgType", MSG_WatchDial);
				intentWatch.putExtra("value", value);
				NmblueService.this.sendBroadcast(intentWatch);
				callWatch(WATCH_Dial,"","","","ok");//回复拨打成功
				callWatch(WATCH_INCALL,"","","","on");//回复通话开始
				Log.i("callWatch","callWatch WATCH_Dial ok" + value);
			}
			else if(type.compareTo("4") == 0)
			{
				Log.i("callWatch","手表拨号追拨service:"+value);
				intentWatch.putExtra("msgType", MSG_WatchDialExt);
				intentWatch.putExtra("value", value);
				NmblueService.this.sendBroadcast(intentWatch);
			}
		}

	}

	private MsgReceiver msgReceiver;

	static final String ACTION_FW_UPDATE_START = "com.evdenex.update.firmware.START";
	static final String ACTION_FW_UPDATE_STOP = "com.evdenex.update.firmware.STOP";
	/**
	 * Drops the link while firmware is updated, which also turns auto-connect off, and reconnects
	 * the last address with the last link type when the update stops.
	 */
	private BroadcastReceiver mFwUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(ACTION_FW_UPDATE_START))
			{
				Log.w(tag, "TODO 请求断开通话服务的蓝牙连接");
				if (BTIsConnected())
				{
					UIDesconnectBTDevice();
				}
			}
			if (action.equals(ACTION_FW_UPDATE_STOP))
			{
				Log.w(tag, "TODO 请求恢复通话服务的蓝牙连接");
				if (!ConnectedBTAddressLast.equals(""))
				{
					UIConnectBTDevice(ConnectedBTAddressLast,
							currentLinkType4);
				}
			}
		}
	};

	/**
	 * Turns BLE off process-wide below API level 18; it never turns it back on.
	 */
	void CheckBLESupport()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				& NmblueService.bOpenBT4)
		{
			NmblueService.bOpenBT4 = true;
		} else
		{
			NmblueService.bOpenBT4 = false;
		}
	}

	private BluetoothHeadset mBluetoothHeadset;

	/**
	 * Gets the adapter through BluetoothManager for the BLE calls; connect, disconnect and the
	 * characteristic helpers all do nothing while mBluetoothAdapter is null.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean initbledev()
	{
		if (mBluetoothManager == null)
		{
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null)
			{
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null)
		{
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Optional listener, called from onServicesDiscovered after the characteristic is found; set
	 * through setOnDiscovered.
	 */
	private BleDiscoveredCallback mOnDiscovered = null;

	/**
	 * Asks for the headset profile proxy; when it arrives, the first already-connected headset
	 * device is recorded and, if its name matches, connected over RFCOMM. It also registers the
	 * adapter, headset and firmware-update receivers.
	 */
	public void Checkbluedev()
	{
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener()
		{
			@Override
			public void onServiceDisconnected(int profile)
			{
				System.out.println("disconnected-----------------");
				mBluetoothHeadset = null;
			}

			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy)
			{
				System.out.println("BluetoothProfileServiceconnected");
				mBluetoothHeadset = (BluetoothHeadset) proxy;
				if (mBluetoothHeadset != null)// 得到连接的蓝牙设备列表
				{
					List<BluetoothDevice> devices = mBluetoothHeadset
							.getConnectedDevices();
					System.out.println("devicenumber:" + devices.size());
					// 只处理第一个已连接的设备
					Iterator<BluetoothDevice> iterator = devices.iterator();
					if (iterator.hasNext())
					{
						BluetoothDevice device = iterator.next();
						MsgLinkBTDevAddress = device.getAddress();
						System.out.println("try socket connect bt address:"
								+ device.getAddress());
						if (IsNmphoneBT21(device)) ConnectBTDevice(device.getAddress());
					}
				}
			}
		};
		System.out.println(mAdapter
				.getProfileConnectionState(BluetoothProfile.HEADSET));
		// The proxy arrives later through onServiceConnected, not within this call.
		mAdapter.getProfileProxy(getApplicationContext(), mProfileListener,
				BluetoothProfile.HEADSET);
		registerBoradcastReceiver();
	}

	/**
	 * One receiver is registered with three filters, so stateChangeReceiver sees adapter state,
	 * headset connection and ACL disconnect events.
	 */
	private void registerBoradcastReceiver()
	{

		IntentFilter stateChangeFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		IntentFilter connectedFilter = new IntentFilter(
				BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		registerReceiver(stateChangeReceiver, stateChangeFilter);
		registerReceiver(stateChangeReceiver, connectedFilter);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(stateChangeReceiver, filter);
		
		IntentFilter mFwIntentFilter = new IntentFilter();
		mFwIntentFilter.addAction(ACTION_FW_UPDATE_START);
		mFwIntentFilter.addAction(ACTION_FW_UPDATE_STOP);
		registerReceiver(mFwUpdateReceiver, mFwIntentFilter);
	}

	/**
	 * Bluetooth system events arrive here on the main thread; exceptions are caught so a bad event
	 * cannot stop the receiver.
	 */
	private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String BTAddress = "";
			BluetoothDevice mdevice = (BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (mdevice != null)
			{
				Log.i(NmblueService.TAG, mdevice.getName() + " -onReceive"
						+ mdevice.getAddress());
				BTAddress = mdevice.getAddress();
			}
			try
			{
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
				{
					Log.i(NmblueService.TAG, "ACTION_ACL_DISCONNECTED");
					if (ConnectedBTAddress.equals(BTAddress))
					{
						// An ACL drop may be brief, so the device is probed first, and only a
						// missing reply within 2 s disconnects; the probe blocks this receiver
						// while it waits.
						if (!CMD_CheckDev())
						{
							Log.i(NmblueService.TAG, "CMD_CheckDev false Desconnect");
							DesconnectBTDevice();
							
						} else
						{
							Log.i(NmblueService.TAG, "CMD_CheckDev true");
						}
					}
				}
				
				if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
						.equalsIgnoreCase(action))
				{
					System.out.println("ACTION_CONNECTION_STATE_CHANGED");
					int prevState = intent
							.getIntExtra(
									BluetoothProfile.EXTRA_PREVIOUS_STATE,
									BluetoothProfile.STATE_DISCONNECTED);
					int newState = intent.getIntExtra(
							BluetoothProfile.EXTRA_STATE,
							BluetoothProfile.STATE_DISCONNECTED);
					Log.i(NmblueService.TAG,
							"BluetoothHeadset ACTION_CONNECTION_STATE_CHANGED ：ex:"
									+ prevState + "| now:" + newState + ","
									+ mdevice);
					if (mdevice != null)
					{						
						checkBluetoothHeadsetState(mdevice, newState);
					}
				}
				
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
				{
					int mnewState = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE,
							BluetoothAdapter.STATE_OFF);
					switch (mnewState)
					{
					case BluetoothAdapter.STATE_OFF:
						System.out.println("STATE_OFF");
						// Adapter off ends the link; the other states are only logged.
						DesconnectBTDevice();
						break;
					case BluetoothAdapter.STATE_ON:
						System.out.println("STATE_ON");
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						System.out.println("STATE_TURNING_OFF");
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						System.out.println("STATE_TURNING_ON");
						break;
					default:
						break;
					}
					System.out.println("ACTION_STATE_CHANGED");
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Accepts a device whose name contains "BTPH" or "BTHP".
	 */
	boolean IsNmphoneBT21(BluetoothDevice mdevice)
	{
		String btname = mdevice.getName();
		Log.i(NmblueService.TAG, btname);
		if (btname.contains("BTPH") || btname.contains("BTHP"))
		{
			return true;
		}
		return false;
	}
	/**
	 * BLE link callbacks, which run on a binder thread: connect leads to service discovery,
	 * discovery completes the link, and notifications feed the frame parser.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	class MyBluetoothGattCallback extends BluetoothGattCallback
	{

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState)
		{
			String intentAction;
			switch (newState)
			{
			case BluetoothProfile.STATE_CONNECTED:
				mConnectionState = STATE_CONNECTED;
				// The link counts as up only after discovery finds the characteristic, so
				// PhoneState is not touched here.
				mBluetoothGatt.discoverServices();
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				PhoneState.setConnected(false);
				// disconnect() closes and nulls mBluetoothGatt and broadcasts the change, and the
				// next connect then builds a fresh GATT.
				disconnect();
				intentAction = NmblueService.ACTION_BTDEVICE_DISCONNECTED;
				mConnectionState = STATE_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastUpdate(intentAction);

				break;
			default:
				break;
			}

		}


		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			Log.d(tag, "onServicesDiscovered status: " + status);
			// Discovery fails without a log if the status is not success, and the link then stays
			// half-open with no characteristic.
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				BluetoothGattService NMBTService = gatt
						.getService(NmblueService.NMBTServer_UUID);
				if (NMBTService == null)
				{
					Log.e(tag, "BluetoothGattService not found.");
					return;
				}
				NmCharacteristic = NMBTService
						.getCharacteristic(NmblueService.NMBTCharacteristic_UUID);
				if (NmCharacteristic == null)
				{
					Log.e(tag, "BluetoothGattCharacteristic not found.");
					return;
				}
				// Enables notifications locally so onCharacteristicChanged receives the device's
				// frames.
				gatt.setCharacteristicNotification(NmCharacteristic, true);
				if (mOnDiscovered != null)
					mOnDiscovered.onDiscovered(gatt.getDevice().getAddress());
				PhoneState.setConnected(true);
				PhoneState.setPhoneAddress(mBluetoothDeviceAddress);
				PhoneState.setIsBLE(true);

				ShowNotifi();
				final String intentAction = ACTION_BTDEVICE_CONNECTED;

				mConnectionState = STATE_CONNECTED;
				// Starts the ID check on its own thread; the link is already marked connected, but
				// encryption-OK waits for the check.
				PhoneEncryption4();
				broadcastUpdate(intentAction);
				intent.putExtra("MsgType", MSG_ConnectChange);
				intent.putExtra("PhoneIsConnect", true);
				sendBroadcast(intent);
				PhoneState.setAutoConnect(true);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// Reads are handled like notifications: one call can hold several frames, so
				// parsing repeats with an empty chunk while frames keep coming out.
				byte[] data = characteristic.getValue();
				if (data != null && data.length > 0)
				{
					if (analysisData(new String(data)))
					{
						while(analysisData(""))
						{
							Log.i(TAG, "再次解析数据"+smsg);
						}
					}
				}
			}
		}

		/**
		 * Appends RevStr to smsg and cuts out at most one frame. '$' starts a data frame and '%' a
		 * command reply, followed by a two-hex-digit byte count, that many bytes of hex, and two
		 * trailing chars. Example: "$020001XX" gives datastr "020001" and leaves smsg empty. It
		 * returns true when a frame was cut, so callers loop until it returns false.
		 */
		public boolean analysisData(String RevStr)
		{
			int sType;
			int iLen;
			int iPos;
			String datastr = "";
			boolean bLinePlugin;
			boolean bLineUsing;
			boolean bRinging;

			String vCommandRecstr = "";
			boolean dataisok = false;
			smsg = smsg + RevStr;
			if (smsg.length() != 0)
			{
				Log.i(TAG, "收到数据:"+RevStr+"-未解析数据:"+smsg);
				for (int i = 0; i < smsg.length() - 1; i++)
				{
					// 查找帧头
					if ((smsg.charAt(i) == '$' || smsg.charAt(i) == '%')
							&& smsg.length() > i + 2)
					{
						String sdatalength = smsg.substring(i + 1, i + 3);
						int idatalength = Integer.parseInt(sdatalength, 16) * 2;
						// Waits until the whole frame plus the two trailing chars is present; a
						// partial frame stays in smsg for the next chunk.
						if (smsg.length() > i + 2 + idatalength + 2)
						{
							int endpos = i + 1 + 2 + idatalength;
							if (smsg.charAt(i) == '$')
							{
								datastr = smsg.substring(i + 1, endpos);
							} else
							{
								vCommandRecstr = smsg.substring(i + 1, endpos);
							}
							// The two chars after the payload are dropped unread.
							smsg = smsg.substring(endpos + 2);
							dataisok = true;
							Log.i(TAG, "解析成功,剩余:"+smsg);
			 
							break;
						}
					}
				}
			
				if (datastr != "")// 数据命令
				{
					iPos = 0;
					// datastr layout: the length byte, the type byte, then the data from char 4.
					iLen = Integer.parseInt(datastr.substring(iPos, iPos + 2), 16);// 检查数据的LEN
					Log.i(TAG, "Len ->" + iLen);
					iPos = iPos + 2;// 取得命令的类型
					sType = Integer.parseInt(datastr.substring(iPos, iPos + 2), 16);
					iPos = iPos + 2;// 取得通讯数据开始
					// A status frame whose text starts with "0200" and ends in '8' also starts a
					// delayed fetch of the last call record.
					if (datastr.startsWith("0200") && datastr.endsWith("8"))
					{
						GetLastCall();
					}
					switch (sType)
					{
					case 0:// 硬件状态返回
 
						// Status bits: bit 1 set means ringing, bit 3 clear means the line is in
						// use, bit 7 set means plugged in. For example 0x82 reads as ringing, in
						// use and plugged.
						int intValue = Integer.parseInt(
								datastr.substring(iPos, iPos + 2), 16);
						if (((intValue >> 1) & 0x1) == 1)
						{
							bRinging = true;
						} else
						{
							bRinging = false;
						}

						if (((intValue >> 3) & 0x1) == 0)
						{
							bLineUsing = true;
						} else
						{
							bLineUsing = false;
						}
						if (((intValue >> 7) & 0x1) == 1)
							bLinePlugin = true;
						else
							bLinePlugin = false;

						// Each state is acted on only when it changes, so repeated status frames
						// cause no repeated screens or ringtones.
						if (PhoneState.getISPlugin() != bLinePlugin)
						{
							PhoneState.setISPlugin(bLinePlugin);
							ShowNotifi();
						}
						if (PhoneState.getISOffhook() != bLineUsing)// 摘机状态改变
						{
							PhoneState.setISOffhook(bLineUsing);
							// Going off-hook without a ring is an outgoing call, so the dial
							// screen opens.
							if (bLineUsing && !PhoneState.getISRinging())
							{
								Intent intent = new Intent(
										NmblueService.this,
										DialActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
							if (bLineUsing)
							{
								callWatch(WATCH_INCALL,"","","","on");
							}else
							{
								callWatch(WATCH_INCALL,"","","","off");
							}
							Broadcast_Offhook(bLineUsing);
						}

						// A ring start plays the local ringtone, opens the incoming-call screen
						// and tells the watch; a ring end stops the tone and, if not off-hook,
						// closes the watch call.
						if (PhoneState.getISRinging() != bRinging)
						{
							PhoneState.setISRinging(bRinging);
							// 启动提示铃声
							if (bRinging)
							{
								StartRinging();
								Intent intent = new Intent(NmblueService.this,
										ComeCallActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								callWatch(WATCH_RING,"","","","on");
							} else
							{
								EndMusicRinging();
								if (!PhoneState.getISOffhook())
								{
									callWatch(WATCH_INCALL,"","","","off");
								}								
							}
							intent.putExtra("MsgType", MSG_RingChange);
							intent.putExtra("IsRinging", bRinging);
							sendBroadcast(intent);
							Log.d("sdk", "IsRing-analysisData");
							callThirdAPP("third_telegram", "ring", SDKEnable);
						}

						break;
					case 1:// 来电号码
						// Only the low nibble of the count is used, so at most 15 digits are
						// taken, with A, B and C mapped to 0, * and #.
						int siLen = Integer.parseInt(
								datastr.substring(iPos, iPos + 2), 16);
						iPos = iPos + 2;// 取得通讯数据开始
						String ComeNumber = datastr.substring(iPos, iPos
								+ (siLen & 0xF));
						ComeNumber = ComeNumber.replace('A', '0');
						ComeNumber = ComeNumber.replace('B', '*');
						ComeNumber = ComeNumber.replace('C', '#');

						// 未振铃时等待振铃后再发送号码
						if (ComeNumber != null)
						{
							// A number that arrives before the ring waits up to 2 s on another
							// thread so screens get it after ringing starts.
							if (PhoneState.getISRinging())
							{
								SendComeNumberMSG(ComeNumber);
							} else
							{
								StartWaitRing(ComeNumber);
							}
							
						}

						break;
					}
				} 
				else if (vCommandRecstr != "")// 有命令返回
				{
					Log.i(TAG, "有命令返回" + vCommandRecstr);
					// Publishes the reply for the sender blocked in WaitReturn4.
					CommandRecstr = vCommandRecstr;
					GHaveReturn = true;
				} else
				{
					Log.i(TAG, "数据无法解析" + smsg);
				}
				return dataisok;
			} 
			return false;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic)
		{
			// Notifications can carry several frames or part of one, so parsing repeats until no
			// full frame remains in smsg.
			byte[] data = characteristic.getValue();

			if (data != null && data.length > 0)
			{
				if (analysisData(new String(data)))
				{
					while(analysisData(""))
					{
						Log.i(TAG, "再次解析数据"+smsg);
					}
				}
			}		

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status)
		{
		}

	}

	/**
	 * Sends a bare broadcast with the given action, with no extras.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void broadcastUpdate(final String action)
	{
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void broadcastUpdate(final String action,
			final BluetoothDevice blueTooth, final int rssi)
	{
		// Wraps the scan result in a serializable NmPhoneDev under BT_PHONE_DEVICE, with its name,
		// address, RSSI and connected set to false.
		final Intent intent = new Intent(action);
		NmPhoneDev nmDev = new NmPhoneDev();
		nmDev.setPhoneAddress(blueTooth.getAddress());
		nmDev.setPhoneName(blueTooth.getName());
		nmDev.setDeviceRssi(rssi);
		Log.i(TAG, "rssi_server ->" + rssi);
		nmDev.setConnected(false);

		Bundle extras = new Bundle();
		extras.putSerializable(BT_PHONE_DEVICE, nmDev);
		intent.putExtras(extras);
		sendBroadcast(intent);
	}

	/**
	 * Performs the same lookup as initbledev.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean initialize()
	{
		if (mBluetoothManager == null)
		{
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null)
			{
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null)
		{
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}
	public void	setAutoConnect(boolean value) 
	{
		PhoneState.setAutoConnect(value);
	}

	/**
	 * Opens or reuses a GATT link; true means the attempt started, and the link is up only when
	 * onServicesDiscovered runs.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean connect(final String address)
	{
		if (mBluetoothAdapter == null || address == null)
		{
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		
		// A running LE scan is stopped before connecting.
		if(mScanning)
		{
			scanLeDevice(false);
		}

		// Reuses the existing GATT object for the same address instead of building a new one.
		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null)
		{
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect())
			{
				mConnectionState = STATE_CONNECTING;
				return true;
			} else
			{
				return false;
			}
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null)
		{
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// autoConnect false makes a direct connection attempt, and the results arrive in
		// mGattCallback.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		String name=device.getName();
		// Saves the address and the BLE link type before the link is confirmed, so a later restart
		// retries this device even if this attempt fails.
		SetSaveConnectAddress(name, address, true);
		Log.d(TAG, "Trying to create a new connection.");

		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_CONNECTING;
		return true;
	}

	/**
	 * True only for a BLE link to this address whose state is connected; classic links are not
	 * considered.
	 */
	public boolean isConnected(String addr)
	{
		return mBluetoothGatt != null
				&& mBluetoothGatt.getDevice().getAddress().equals(addr)
				&& mConnectionState == STATE_CONNECTED;
	}

	/**
	 * Closes the GATT, marks the state disconnected, updates the notification and tells listeners
	 * and the third-party app; it does nothing if no GATT exists.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void disconnect()
	{
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
		{
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.disconnect();
		close();
		PhoneState.setConnected(false);
		ShowNotifi();
		intent.putExtra("MsgType", MSG_ConnectChange);
		intent.putExtra("PhoneIsConnect", false);
		sendBroadcast(intent);
		// The GATT callback calls this on a binder thread, so the toast goes to the main thread.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(NmblueService.this, getString(R.string.Disconnected),
						Toast.LENGTH_SHORT).show();
			}
		});
		callThirdAPP("third_close", "ok");
	}

	/**
	 * Releases the GATT and also clears the _socket reference, which ShowNotifi reads.
	 */
	public void close()
	{
		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			if (_socket != null)
			{
				_socket = null;
			}
		}
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
		{
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Returns false when there is no GATT or the write could not be started; a true result does
	 * not mean the device received the data.
	 */
	public boolean writeCharacteristic(
			BluetoothGattCharacteristic characteristic)
	{
		boolean bStatus = false;
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
		{
			Log.w(TAG, "BluetoothAdapter not initialized");
			return bStatus;
		}

		bStatus = mBluetoothGatt.writeCharacteristic(characteristic);
		return bStatus;
	}

	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled)
	{
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
		{
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * Returns null while no GATT exists.
	 */
	public List<BluetoothGattService> getSupportedGattServices()
	{
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}
 
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	class MyLeScanCallback implements BluetoothAdapter.LeScanCallback
	{

		@Override
		public void onLeScan(final BluetoothDevice blueTooth, final int rssi,
				byte[] scanRecord)
		{
			// BluetoothDevice equality is by address, so each device is reported once per scan.
			if (!mLeDevices.contains(blueTooth))
			{
				mLeDevices.add(blueTooth);
				String intentAction = ACTION_FIND_BTDEVICE;
				broadcastUpdate(intentAction, blueTooth, rssi);
			}
		}

	}

	/**
	 * Starting clears the found list and schedules a stop after SCAN_PERIOD; stopping works even
	 * if no scan is running.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void scanLeDevice(final boolean enable)
	{
		if (enable)
		{
			// 指定的一段时间后停止扫描
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
				}
			}, SCAN_PERIOD);

			mLeDevices.clear();
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else
		{
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Restarts a running scan so the found list is cleared and the 5 s window starts again.
	 */
	public boolean StartScanPhone()
	{
		if (mScanning)
		{
			scanLeDevice(false);
		}
		scanLeDevice(true);
		return true;
	}

	public boolean StopScanPhone()
	{
		scanLeDevice(false);
		return true;
	}

	/**
	 * Releases any old player, then loops the default ringtone on the ring stream; either part
	 * failing is only logged.
	 */
	public void StartRinging()
	{
		try
		{
			Uri alert = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (mMediaPlayer != null) mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(this, alert);

			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// 启动震动
		try
		{
			vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
			// The first value is a pause: wait 800 ms, vibrate 150 ms, wait 400 ms, vibrate 130
			// ms. Repeat index 2 loops from the 400 ms pause until cancel.
			long[] pattern = { 800, 150, 400, 130 };
			vibrator.vibrate(pattern, 2);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 发送命令的
	public void CMD_MicMute(boolean bmute)
	{
		if (BTIsConnected())
		{
			if (IS248R) MicMute_248R(bmute);
			else MicMute_BP(bmute);
		}
	}

	/**
	 * The local ringtone follows the mute state even without a link: unmuting restarts it only
	 * while PhoneState says ringing.
	 */
	public void CMD_RingMute(boolean bmute)
	{
		if (bmute)
		{
			EndMusicRinging();
		} else
		{
			if (PhoneState.getISRinging())
			{
				StartRinging();
			}
		}
		if (BTIsConnected())
		{
			if (IS248R) RingMute_248R(bmute);
			else RingMute_BP(bmute);
		}
	}

	/**
	 * Stops the player but keeps it, since StartRinging releases it; the vibrator reference is
	 * dropped after cancel.
	 */
	public void EndMusicRinging()
	{
		try
		{
			if (mMediaPlayer != null)
				mMediaPlayer.stop();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// 结束震动
		try
		{
			if (vibrator != null)
			{
				vibrator.cancel();
				vibrator = null;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 保存连接成功的蓝牙设备信息，为下次自动连接作为参数
	 */
	public void SetSaveConnectAddress(String name, String DevAddress,
			boolean isbt4)
	{

		ConnectedBTAddress = DevAddress;
		ConnectedBTAddressLast = DevAddress;
		currentLinkType4 = isbt4;
		SharedPreferences.Editor editor = share.edit();
		editor.putString("LastLinkDevAddress", DevAddress);
		editor.putString("DeviceName", name);
		editor.putBoolean("DevType", isbt4);
		// commit writes synchronously, so onCreate sees these keys after a restart.
		editor.commit();

	}

	/**
	 * Swallows the interrupt, so callers cannot tell that the wait was cut short.
	 */
	public void ThSleep(long sleeptime)
	{
		try
		{
			Thread.sleep(sleeptime);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Classic reply wait: polls every 20 ms for up to 2 s, and stops at once with false if
	 * bReadRun is cleared.
	 */
	public boolean WaitReturn()
	{

		boolean vCmdreturned = false;
		boolean cmdwaittimeout = false;
		long time = System.currentTimeMillis(); // 记录开始时间

		while (bReadRun)
		{
			if (cmdwaittimeout)
			{
				break;
			}
			try
			{
				Thread.sleep(20);
			} catch (InterruptedException e)
			{

				e.printStackTrace();
				continue;
			}
			if (GHaveReturn)
			{
				vCmdreturned = true;
				break;
			} else
			{
				if (System.currentTimeMillis() - time > 2000)// 2秒没有收到，说明出错
				{
					cmdwaittimeout = true;
				} else
				{
					cmdwaittimeout = false;
				}
			}
		}

		return vCmdreturned;
	}

	/**
	 * BLE reply wait: polls every 20 ms for up to 4 s, with no link check, so a dropped link still
	 * costs the full 4 s.
	 */
	public boolean WaitReturn4()
	{

		boolean vCmdreturned = false;
		boolean cmdwaittimeout = false;
		long time = System.currentTimeMillis(); // 记录开始时间

		while (true)
		{
			if (cmdwaittimeout)
			{
				break;
			}
			try
			{
				Thread.sleep(20);
			} catch (InterruptedException e)
			{

				e.printStackTrace();
				continue;
			}
			if (GHaveReturn)
			{
				vCmdreturned = true;
				break;
			} else
			{
				if (System.currentTimeMillis() - time > 4000)// 4秒没有收到，说明出错
				{
					cmdwaittimeout = true;
				} else
				{
					cmdwaittimeout = false;
				}
			}
		}

		return vCmdreturned;
	}

	/**
	 * Writes to the BLE characteristic and waits for a reply; it returns false when the
	 * characteristic is missing, the write does not start, or no reply comes.
	 */
	private boolean SendString(String SendStr)
	{
		boolean status = false;
		if (NmCharacteristic != null)
		{
			Log.i(TAG, "发送" + SendStr);
			// Cleared before writing so a reply left over from an earlier command cannot end the
			// wait.
			GHaveReturn = false;
			byte[] WriteBytes = SendStr.getBytes();
			NmCharacteristic.setValue(WriteBytes);
			boolean wstatus = writeCharacteristic(NmCharacteristic);
			if (!wstatus)
			{
				Log.i(TAG, "命令发送失败-发送失败");
			} else
			{

				// 等待确认是否成功
				status = WaitReturn4();
				if (status)
				{
					Log.i(TAG, "命令发送成功");
				} else
				{
					Log.i(TAG, "命令发送失败-等待失败");
				}
			}
		}
		return status;
	}

	public BTPhoneState GetPhoneDev()
	{
		return PhoneState;
	}

	/**
	 * Encodes digits for the BLE frame: 0 to A, ',' to 0, * to B, # to C, padded to an even length
	 * with 0. The length field is the byte count plus 2. Example: "123" becomes "1230", giving
	 * "#0409031230BC", and GenSumCode turns that into "#040903123052".
	 */
	public boolean Dial(String PhoneNumber)
	{
		String tempSendstr = PhoneNumber.replace('0', 'A');
		tempSendstr = tempSendstr.replace(',', '0');
		tempSendstr = tempSendstr.replace('*', 'B');
		tempSendstr = tempSendstr.replace('#', 'C');

		if (tempSendstr.length() % 2 == 1) tempSendstr += "0";

		String SendStr = String.format("#%02X09%02X%sBC",
				(tempSendstr.length() / 2) + 2, PhoneNumber.length(),
				tempSendstr);
		return SendString(GenSumCode(SendStr));
	}

	/**
	 * Offhook and Hungup send BLE-only frames, with no link-type check.
	 */
	public boolean Offhook()
	{
		return SendString(GenSumCode("#020100BC"));
	}

	public boolean Hungup()
	{
		return SendString(GenSumCode("#020101BC"));
	}

	/**
	 * Classic send. Each LF is expanded to CRLF, GHaveReturn and CommandRecstr are reset, the
	 * bytes are written, and the method waits up to 2 s for the read thread to parse a reply. It
	 * returns false at once if the read thread is not running.
	 */
	public boolean SendCMDStr_21(String CMDstr)
	{
		int n = 0;
		boolean bisok = false;
		Log.i(TAG, "发送数据:"+CMDstr);
		if (!bReadRun)
		{
			Log.e(TAG, "读线程未运行-----------");
		}
		else
		{
			try
			{
				byte[] bos = CMDstr.getBytes();
				OutputStream os = _socket.getOutputStream();

				// 为避免字符串中含有 LF 指令未结束，将 LF 变为 CRLF 发出
				for (int i = 0; i < bos.length; i++)
				{
					if (bos[i] == 10)
					{
						n = n + 1;
					}
				}
				// The buffer grows by one byte per LF, so "A\nB" (3 bytes) becomes "A\r\nB" (4
				// bytes).
				byte[] bos_new = new byte[bos.length + n];
				n = 0;
				for (int i = 0; i < bos.length; i++)
				{
					if (bos[i] == 10)
					{
						bos_new[n] = 13;
						n++;
						bos_new[n] = 10;
					} else
					{
						bos_new[n] = bos[i];
					}
					n++;
				}

				GHaveReturn = false;
				CommandRecstr = "";
				os.write(bos_new);
			} catch (IOException e)
			{
			}
			// A write error is swallowed, and the wait then runs out to its 2 s limit and returns
			// false.
			bisok = WaitReturn();
			if (bisok)
			{
				Log.i(TAG, "命令发送成功,收到数据");
			}
			else
			{
				Log.e(TAG, "命令发送成功,未收到回应");
			}
		}
		return bisok;
	}
	
	public static final String WATCH_Dial = "cc.smartman.watch.dial";
	public static final String WATCH_INCALL = "cc.smartman.watch.incall";
	public static final String WATCH_RING = "cc.smartman.watch.ring";
	/**
	 * Broadcasts to the watch app on the given action with source, dest, name and status extras;
	 * callers here pass empty strings for the first three.
	 */
	public void callWatch(String action,String src,String dest,String name,String status)
	{
		Log.i("callWatch","action:"+action+";src:"+src+";dest:"+dest+";name:"+name+";status:"+status);
		Intent intent = new Intent(action);
		intent.putExtra("source", src);
		intent.putExtra("dest",dest);
		intent.putExtra("name", name);
		intent.putExtra("status", status);
		this.sendBroadcast(intent);
	}

	public boolean SendCMDStr(String CMDstr)
	{
		// 计算累加和
		String StrSumSend = GenSumCode(CMDstr);
		// The checksum is applied here, so callers pass frames ending in a two-character
		// placeholder that this call replaces.
		if (!currentLinkType4)
		{
			return SendCMDStr_21(StrSumSend);
		} else
		{
			return SendString(StrSumSend);
		}
	}

	/**
	 * Vendor id and version put into the written SDK record, and the vendor id is also used as the
	 * prefix in CheckSDKNumber.
	 */
	private static final String THRID_SID = "002";// 厂商id

	private static final String THRID_VER = "29";// 版本号

	private static final String THIRD_WRITESDK = "third_writesdk";

	private static final String THIRD_CUSTOMER_NUM = "third_customer_num";

	private static final String THIRD_CALL = "third_call";

	private static final String THIRD_CONN = "third_conn";

	private static final String THIRD_CLOSE_CONN = "third_close";

	private static final String THIRD_TELEGRAM = "third_telegram";

	private static final String THIRD_WRITESDK_SUCCESS = "third_writesdk_success";

	private static final String THIRD_OFF = "third_off";
	/**
	 * Handles the third-party app's commands; the msg extra selects the command and the action
	 * extra names the action used for every reply.
	 */
	public class SDKReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("sdk", "接收到demo的消息");
			String action = intent.getAction();
			String type = intent.getStringExtra("msg");
			String value = intent.getStringExtra("action");
			// Updated on every message, so replies go to whichever app wrote last.
			SDKAction = value;

			Log.d("sdk", action);
			Log.d("sdk", type);
			Log.d("sdk", value);

			switch (type)
			{
			case THIRD_WRITESDK:
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				Date curDate = new Date(System.currentTimeMillis());
				String strData = formatter.format(curDate);
				String strCID = intent.getStringExtra("writesdk");
				// Record layout: the date as yyyyMMdd, then the version, the vendor id and the
				// customer id from the writesdk extra.
				String writeSdk = strData + THRID_VER + THRID_SID + strCID;
				WriteSDK("#130E9510" + writeSdk + "FFFFFFFFFFFFFFFFBC");
				break;
			case THIRD_CALL:
				String number = intent.getStringExtra("number");
				// Dialing is refused silently until CheckSDKNumber has enabled the SDK.
				if (SDKEnable)
					CMD_Dial(number);
				break;
			case THIRD_CONN:
				Log.i("sdk", intent.getStringExtra("address"));
				Log.i("sdk", intent.getBooleanExtra("isbt4", false) ? "true"
						: "false");
				UIConnectBTDevice(intent.getStringExtra("address"),
						intent.getBooleanExtra("isbt4", false));
				break;
			case THIRD_CUSTOMER_NUM:
				String cnumber = intent.getStringExtra("number");
				// Prefixed with the vendor id so it matches the form that CheckSDKNumber builds.
				CheckSDKNumber(THRID_SID + cnumber);
				break;
			case THIRD_CLOSE_CONN:
				UIDesconnectBTDevice();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reports success only when the reply is exactly "030E9510"; a failed send sends no reply.
	 */
	public void WriteSDK(String cmdStr)
	{
		if (SendCMDStr(cmdStr))
		{
			if (CommandRecstr.equals("030E9510"))
			{
				callThirdAPP(THIRD_WRITESDK_SUCCESS, "ok");
			} else
			{
				callThirdAPP(THIRD_WRITESDK_SUCCESS, "err");
			}
		}
	}

	/**
	 * Compares the key with the vendor id plus characters 13..15 of PhoneEncryptionID. For an ID
	 * beginning "0123456789ABCDEF", only a customer number of "DEF" enables the SDK. With no ID
	 * yet, nothing changes and no reply is sent.
	 */
	public void CheckSDKNumber(String key)
	{
		Log.i(tag, "PhoneEncryptionID:" + PhoneEncryptionID);
		if (PhoneEncryptionID != null)
		{
			String SDKId = PhoneEncryptionID.substring(0, 16).substring(13, 16);
			if (key.equals(THRID_SID + SDKId))
			{
				SDKEnable = true;
				callThirdAPP(THIRD_CUSTOMER_NUM, "ok");
			} else
			{
				SDKEnable = false;
				callThirdAPP(THIRD_CUSTOMER_NUM, "err");
			}
		}
	}

	private String SDKAction = "";
	/**
	 * Reused for every status broadcast; extras from earlier messages stay on it, so receivers
	 * must key on MsgType.
	 */
	private Intent intent = new Intent("com.evdenex.communication.RECEIVER");
	/**
	 * Reused for watch dial requests, and its extras are overwritten on each send.
	 */
	private Intent intentWatch = new Intent("com.evdenex.Watch.Receiver");

	/**
	 * Sends nothing until SDKAction is set; PhoneEncryptionID's first 16 chars go along as MUID
	 * once known.
	 */
	public void callThirdAPP(String key, String value)
	{
		if (SDKAction != "")
		{
			Intent intent = new Intent(SDKAction);
			intent.putExtra("source", "nmservice");
			intent.putExtra("key", key);
			intent.putExtra("value", value);
			if (PhoneEncryptionID != null)
				intent.putExtra("MUID", PhoneEncryptionID.substring(0, 16));
			sendBroadcast(intent);
		}
	}

	/**
	 * Like the overload above but also gated by sdkEnable, and without the MUID extra.
	 */
	public void callThirdAPP(String key, String value, boolean sdkEnable)
	{
		Log.i(TAG, "enable ->" + sdkEnable);
		if (sdkEnable && SDKAction != "")
		{
			Intent intent = new Intent(SDKAction);
			intent.putExtra("source", "nmservice");
			intent.putExtra("key", key);
			intent.putExtra("value", value);
			sendBroadcast(intent);
		}
	}

	public interface BleDiscoveredCallback
	{
		void onDiscovered(String address);
	}

	public interface BleDisconnected
	{
		void onDisconn(String addr);
	}

	/**
	 * Broadcasts the hook state and tells the third-party app; only going on-hook refreshes the
	 * notification.
	 */
	public void Broadcast_Offhook(boolean bifoffhook)
	{
		intent.putExtra("MsgType", MSG_Isoffhook);
		intent.putExtra("Isoffhook", bifoffhook);
		sendBroadcast(intent);
		if (!bifoffhook) ShowNotifi();
		Log.d("sdk", "Broadcast_Offhook:" + bifoffhook);
		callThirdAPP(THIRD_TELEGRAM, bifoffhook ? "hookOn" : "hookOff", SDKEnable);
	}

	/**
	 * Polls every 20 ms for up to 2 s; once ringing appears it waits a further 500 ms so the
	 * incoming-call screen is up, then sends the number. With no ring in time the number is
	 * dropped.
	 */
	private void StartWaitRing(final String Comenumber)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				long time = System.currentTimeMillis(); // 记录开始时间
				boolean cmdwaittimeout = false;
				while (true)
				{
					if (cmdwaittimeout)
					{
						break;
					}
					try
					{
						Thread.sleep(20);
						if (PhoneState.getISRinging())// 发现振铃就结束
						{
							sleep(500);
							SendComeNumberMSG(Comenumber);
							Log.i(NmblueService.TAG, "SendComeNumberMSG"
									+ Comenumber);
							break;
						} else
						{
							if (System.currentTimeMillis() - time > 2000)// 2秒没有振铃，结束等待
							{
								cmdwaittimeout = true;
							} else
							{
								cmdwaittimeout = false;
							}
						}
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				Log.i(NmblueService.TAG, "Ring waittimeout");
			}
		}.start();
	}

	/**
	 * Sends the caller number to local listeners and, if the SDK is enabled, to the third-party
	 * app.
	 */
	private void SendComeNumberMSG(String ComeCallNumber)
	{
		intent.putExtra("MsgType", MSG_ComeNumber);
		intent.putExtra("ComeNumber", ComeCallNumber);
		sendBroadcast(intent);
		Log.d("sdk", "IsRing-ProcessDevData_248R-case1-ComeNumber:"
				+ ComeCallNumber);
		callThirdAPP(THIRD_TELEGRAM, ComeCallNumber, SDKEnable);
	}

	/**
	 * Same frame format and status bits as analysisData, but it reads only the existing smsg,
	 * skips the watch broadcasts, and opens the incoming-call screen only if it is not already on
	 * top. It returns true when a frame was cut.
	 */
	public boolean ProcessDevData_248R()
	{
		int sType;
		int iPos;
		String datastr = "";
		boolean bLinePlugin;
		boolean bLineUsing;
		boolean bRinging;
		String vCommandRecstr = "";
		if (smsg.length() != 0)
		{
			Log.i(NmblueService.TAG, "smsg ->" + smsg);
			for (int i = 0; i < smsg.length() - 1; i++)
			{
				// 查找帧头
				if ((smsg.charAt(i) == '$' || smsg.charAt(i) == '%')
						&& smsg.length() > i + 2)
				{
					String sdatalength = smsg.substring(i + 1, i + 3);
					int idatalength = Integer.parseInt(sdatalength, 16) * 2;
					if (smsg.length() > i + 2 + idatalength + 2)
					{
						int endpos = i + 1 + 2 + idatalength;
						if (smsg.charAt(i) == '$')
						{
							datastr = smsg.substring(i + 1, endpos);
						} else
						{
							vCommandRecstr = smsg.substring(i + 1, endpos);
						}
						smsg = smsg.substring(endpos + 2);
						break;
					}
				}
			}
			if (datastr != "")// 数据命令
			{
				iPos = 0;
				iPos = iPos + 2;// 跳过数据的LEN
				sType = Integer.parseInt(datastr.substring(iPos, iPos + 2),
						16);// 取得命令的类型
				iPos = iPos + 2;
				Log.i(NmblueService.TAG, datastr);
				if (datastr.startsWith("0200") && datastr.endsWith("8"))
				{
					GetLastCall();
				}
				switch (sType)
				{
				case 0:// 硬件状态返回

					int intValue = Integer.parseInt(
							datastr.substring(iPos, iPos + 2), 16);
					if (((intValue >> 1) & 0x1) == 1)
						bRinging = true;
					else
						bRinging = false;

					if (((intValue >> 3) & 0x1) == 0)
						bLineUsing = true;
					else
						bLineUsing = false;

					if (((intValue >> 7) & 0x1) == 1)
						bLinePlugin = true;
					else
						bLinePlugin = false;

					if (PhoneState.getISPlugin() != bLinePlugin)
					{
						PhoneState.setISPlugin(bLinePlugin);
						ShowNotifi();
					}
					if (PhoneState.getISOffhook() != bLineUsing)// 摘机状态改变
					{
						PhoneState.setISOffhook(bLineUsing);
						if (bLineUsing && !PhoneState.getISRinging())

						{
							Intent intent = new Intent(NmblueService.this,
									DialActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
						Broadcast_Offhook(bLineUsing);
					}

					if (PhoneState.getISRinging() != bRinging)
					{
						PhoneState.setISRinging(bRinging);
						Log.i(NmblueService.TAG, "set isring");
						// 启动提示铃声
						if (bRinging)
						{
							StartRinging();
							// Avoids stacking a second incoming-call screen when one is already
							// showing.
							if (!comeCallActivityIsShow())
							{
								Intent intent = new Intent(NmblueService.this,
										ComeCallActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						} else
						{
							EndMusicRinging();
						}
						intent.putExtra("MsgType", MSG_RingChange);
						intent.putExtra("IsRinging", bRinging);
						sendBroadcast(intent);
						Log.d("sdk", "IsRing-ProcessDevData_248R-case0");
						callThirdAPP(THIRD_TELEGRAM, "ring", SDKEnable);
					}

					break;
				case 1:// 来电号码
					int siLen = Integer.parseInt(
							datastr.substring(iPos, iPos + 2), 16);
					iPos = iPos + 2;// 取得通讯数据开始
					String ComeNumber = datastr.substring(iPos, iPos + (siLen & 0xF));
					ComeNumber = ComeNumber.replace('A', '0');
					ComeNumber = ComeNumber.replace('B', '*');
					ComeNumber = ComeNumber.replace('C', '#');

					// 未振铃时等待振铃后再发送号码
					if (ComeNumber != null)
					{
						if (PhoneState.getISRinging())
						{
							SendComeNumberMSG(ComeNumber);
						} else
						{
							StartWaitRing(ComeNumber);
						}
					}

					break;
				}
				return true;
			} else if (vCommandRecstr != "")// 有命令返回
			{
				CommandRecstr = vCommandRecstr;
				Log.i(NmblueService.TAG, "有命令返回" + vCommandRecstr);
				GHaveReturn = true;
				return true;
			} else
			{
				Log.d(NmblueService.TAG, "数据无法解析" + smsg);
				return false;
			}
		}
		return false;
	}

	/**
	 * Checks whether the incoming-call activity is the top activity of any of up to 10 running
	 * tasks; if the activity cannot be resolved it returns false.
	 */
	protected boolean comeCallActivityIsShow()
	{
		boolean re = false;
		Intent intent = new Intent(NmblueService.this, ComeCallActivity.class);
		ComponentName cmpName = intent.resolveActivity(getPackageManager());
		if (cmpName != null)
		{ // 说明系统中存在这个activity
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfoList = am
					.getRunningTasks(10);
			for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList)
			{
				if (taskInfo.topActivity.equals(cmpName))
				{ // 说明它已经启动了
					re = true;
					break; // 跳出循环
				}
			}
		}
		return re;
	}

	// 收到模块数据后，进行解析处理
	public boolean ProcessDevData_BP()
	{
		// Parses classic-link frames of the form '$' hex '#'. Byte 1 gives hook and ring, byte 4
		// line priority, byte 5 mute and plug, byte 6 the message type, and caller id follows from
		// byte 7. Every frame is also stored as the command reply, so it ends any pending
		// WaitReturn.
		String datastr = "";

		if (smsg.length() != 0)
		{
			for (int i = 0; i < smsg.length() - 1; i++)
			{
				// 查找以$开头、#结尾的数据
				if (smsg.charAt(i) == '$')
				{
					// After a frame is cut, smsg shrinks but the outer scan goes on, so a later
					// complete frame replaces datastr and the last one found is parsed.
					for (int j = i; j < smsg.length(); j++)
					{
						if (smsg.charAt(j) == '#')
						{
							datastr = smsg.substring(i + 1, j);
							smsg = smsg.substring(j + 1);
							break;
						}
					}
				}
			}
			if (datastr == "") return false;
			byte[] databuffer = hexStr2Bytes(datastr);
			boolean Isoffhook;
			// Here a clear bit means active: bit 3 clear is off-hook and bit 2 clear is ringing.
			short bData = databuffer[1];
			if (((bData >> 3) & 0x1) == 0) Isoffhook = true;
			else Isoffhook = false;

			Log.i(NmblueService.TAG, bData + "-" + Isoffhook);
			if (PhoneState.getISOffhook() != Isoffhook)// 摘机状态改变
			{
				PhoneState.setISOffhook(Isoffhook);
				if (Isoffhook && !PhoneState.getISRinging()) {

					Intent intent = new Intent(NmblueService.this,
							DialActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				// Going on-hook fetches the last call record for the local log.
				if (!Isoffhook) GetLastCall();

				Broadcast_Offhook(Isoffhook);
			}
			boolean IsRing;
			if (((bData >> 2) & 0x1) == 0) IsRing = true;
			else IsRing = false;

			String strdeb = "解析结果--";
			if (Isoffhook)
			{
				strdeb += "摘机 ; ";
			} else
			{
				strdeb += "挂机 ; ";
			}			
			if (IsRing)
			{
				strdeb += "振铃中 ; ";
			} else
			{
				strdeb += "无振铃 ; ";
			}
			if (PhoneState.getISRinging() != IsRing) {
				PhoneState.setISRinging(IsRing);
				// 启动提示铃声
				if (IsRing) {
					StartRinging();
					Intent intent = new Intent(NmblueService.this,
							ComeCallActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					EndMusicRinging();
				}
				intent.putExtra("MsgType", MSG_RingChange);
				intent.putExtra("IsRinging", IsRing);
				sendBroadcast(intent);
				Log.d("sdk", "IsRing-ProcessDevData_BP");
				callThirdAPP(THIRD_TELEGRAM, "ring");
			}
			boolean IsMute;
			int bbtData = databuffer[5];
			if ((bbtData & 0x8) == 8) IsMute = true; 
			else IsMute = false;
			boolean ISPlugIn;

			// Masks bits 2, 5 and 6 (0x64) and compares with 0x40; any other combination takes the
			// first branch.
			if ((bbtData & 0x64) != 0x40) ISPlugIn = true; 
			else ISPlugIn = false;

			// The first branch tells the app that the line is not plugged out and clears
			// PhoneState's plugin flag; the second does the opposite. Both refresh the
			// notification.
			if (ISPlugIn)
			{
				strdeb += "话机已连线 ; ";
				app.setIsPlugOut(false);
				PhoneState.setISPlugin(false);
				ShowNotifi();
			} else
			{
				strdeb += "话机掉线 ; ";
				app.setIsPlugOut(true);
				PhoneState.setISPlugin(true);
				ShowNotifi();
			}
			// Device byte 4 values 0x10 and 0x20 set the line priority flag that Th_Dial_BP checks
			// before dialing.
			int mType = databuffer[4];
			if (mType == 0x10 || mType == 0x20)
			{
				app.setIsBlePriority(true);
			} else
			{
				app.setIsBlePriority(false);
			}
			if (PhoneState.getISMute() != IsMute)
			{
				PhoneState.setISMute(IsMute);
				intent.putExtra("MsgType", MSG_PhoneISMute);
				intent.putExtra("PhoneIsMute", IsMute);
				sendBroadcast(intent);
				Log.d("sdk", "IsMute-ProcessDevData_BP");
				callThirdAPP(THIRD_TELEGRAM, "mute");
			}
			short bType = databuffer[6];
			strdeb += "消息类型: " + (char) bType;
			Log.d(tag, strdeb);
			// 来电号码数据
			if (bType == 0x46)
			{
				// Message type 0x46 ('F') carries caller id from byte offset 7.
				String Comestr = CheckCallIdData(databuffer, 7);
				if (Comestr != null && !Comestr.equals("")) {
					ComeNumber = Comestr;
					// The 200 ms delay lets the incoming-call screen register its receiver before
					// the number is sent.
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(200);
								intent.putExtra("MsgType", MSG_ComeNumber);
								intent.putExtra("ComeNumber",
										ComeNumber);
								sendBroadcast(intent);
								Log.d("sdk", "comester-ProcessDevData_BP:"
										+ ComeNumber);
								callThirdAPP(THIRD_TELEGRAM, ComeNumber);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
			if (datastr == "") {
				Log.d(tag, "数据中没找到$,#，无法解析退出");

				return false;
			} else {
				CommandRecstr = datastr;
				GHaveReturn = true;
				Log.d(tag, "取出数据开始解析：" + datastr);
				return true;
			}
		}
		return false;
	}

	/**
	 * The byte after dataoffset+1 holds the format and length: bit 6 clear means ASCII digits and
	 * the low 6 bits give the count, with data from the next byte on. A 0xFF byte within the ASCII
	 * data gives an empty result.
	 */
	public String CheckCallIdData(byte[] ciddata, int dataoffset)
	{
		boolean IsFskData;
		int j = dataoffset;
		j = j + 1;
		short lenandtype = ciddata[j];
		if ((lenandtype & 0x40) == 0)
			IsFskData = true;
		else
			IsFskData = false;

		int DataLong = lenandtype & 0x3F;
		String comestr = "";
		j = j + 1;
		if (IsFskData)
		{
			for (int i = j; i < (j + DataLong); i++)
			{
				if (ciddata[i] == -1)
				{
					comestr = "";
					break;
				}
				comestr = comestr + (char) ciddata[i];
			}
			Log.d(tag, "FSK来电" + comestr + "长度" + DataLong);

		} else
		{
			// The packed-digit branch starts at hex char 18, which is byte 9 (dataoffset 7 + 2);
			// digits are nibble-swapped like the call log, so "2143" reads "1234".
			String data = NmblueService.bytesToHexString(ciddata);	
			int len;
			if (DataLong % 2 == 0)
			{
				len = DataLong;
			} else
			{
				len = DataLong + 1;
			} 
			String datastr = data.substring(18, 18 + len);
			Log.d(tag, "datastr ->" + datastr);
			for (int k = 0; k <= len - 2; k += 2)
			{
				String hBit = datastr.substring(k + 1, k + 1 + 1);
				String lBit = datastr.substring(k, k + 1);
				comestr = comestr + replaceNumChar(hBit);
				comestr = comestr + replaceNumChar(lBit);
				Log.d(tag, "comestr ->" + comestr);
			}
			// An odd count leaves one pad digit, which is trimmed here; DataLong 3 decodes "1230"
			// to "123".
			if (comestr.length() > DataLong) comestr = comestr.substring(0,comestr.length()-1);
			Log.d(tag, "data ->" + data + "len ->" + DataLong + "comestr ->"
					+ comestr);
			Log.d(tag, "DTMF来电--没处理!!!");
		}
		return comestr;
	}

	public BluetoothAdapter GetBluetoothAdapter()
	{
		return _bluetooth;
	}

	// 把字节数组转换为16进制字符串的方法
	public static String bytesToHexString(byte[] b)
	{
		// Integer.toHexString sign-extends negative bytes to 8 chars, so the last two are kept
		// ("ffffffab" becomes "ab"); single digits are zero-padded ("5" becomes "05"). A null
		// array gives null.
		if (b != null)
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < b.length; i++)
			{
				String strHex = Integer.toHexString(b[i]);
				if (strHex.length() > 3) sb.append(strHex.substring(6));
				else if (strHex.length() < 2) sb.append("0" + strHex);
				else sb.append(strHex);		
			}
			return sb.toString().toUpperCase();
		} else
		{
			return null;
		}
	}

	/**
	 * 把16进制字符串转换成字节数组，例如 "0123AE" 转为 {0x01, 0x23, (byte) 0xAE}
	 */
	public static byte[] hexStr2Bytes(String src)
	{
		// An odd trailing char is ignored; a bad pair stops the loop and leaves the remaining
		// bytes zero.
		int l = src.length() / 2; // 计算长度
		byte[] ret = new byte[l]; // 分配存储空间
		for (int i = 0; i < l; i++)
		{
			try
			{
				// 将每2位16进制整数组装成一个字节
				ret[i] = (byte) Integer.parseInt((src.substring(i * 2, i * 2 + 1)+ src.substring(i * 2 + 1, i * 2 + 2)), 16);
			} catch (Exception e)
			{
				e.printStackTrace();
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Stores a speed-dial slot: spaces and dashes are dropped and digits encoded as in Dial, but
	 * with ',' as E. Example: slot 2, "12#" encodes as "12C0" and gives "#050F120312C0BC" before
	 * the sum.
	 */
	public void SetShortcut(int i, String PhoneNumber)
	{
		String tempnumber = PhoneNumber.replace("-", "");
		tempnumber = tempnumber.replace(" ", "");

		String tempSendstr = tempnumber.replace('0', 'A');
		tempSendstr = tempSendstr.replace(',', 'E');
		tempSendstr = tempSendstr.replace('*', 'B');
		tempSendstr = tempSendstr.replace('#', 'C');

		if (tempSendstr.length() % 2 == 1) tempSendstr += "0";

		// The slot goes in as one hex nibble after a '1', so slots 1..15 fit into this field.
		String hexIndex = Integer.toHexString(i).toUpperCase();
		String SendStr = String.format("#%02X0F1"+hexIndex+"%02X%sBC",
				(tempSendstr.length() / 2) + 3, tempnumber.length(),
				tempSendstr);
		SendCMDStr(SendStr);
	}

	/**
	 * Queries slots 1..12 one by one, each with a blocking command such as "#030F0911BC" for slot
	 * 1. Slots whose reply fails, whose second byte is not 15, or whose marker is "FF" are
	 * skipped, so the list can be shorter than 12.
	 */
	public List<ShortcutKey> GetShortcut()
	{		
		List<ShortcutKey> lists = new ArrayList<ShortcutKey>();
		boolean bisok;
		for(int i = 1;i<=12;i++)
		{
			String hexIndex = Integer.toHexString(i).toUpperCase();
			String SendStr = "#030F091"+hexIndex+"BC";
			bisok = SendCMDStr(SendStr);
			if (bisok)
			{
				String src = CommandRecstr;
				ShortcutKey shortcut = new ShortcutKey();
				int Len = Integer.parseInt(src.substring(2, 4),16);
				if (Len == 15)
				{
					String data = src.substring(2, src.length());					
					String sc = data.substring(2, 4);	
					Log.i(TAG, "sc ->"+sc);
					if(!sc.equals("FF"))
					{
						// The title digit is the nibble at data char 5, shown as "M" plus its
						// decimal value.
						int titem = Integer.parseInt(data.substring(5, 6),16);
						shortcut.setTitle("M"+String.valueOf(titem));
						Log.i(TAG, "title ->"+shortcut.getTitle());
						String nmBit = data.substring(8,data.length());
						String number;
						// A trailing '0' is the pad nibble added by SetShortcut, so it is dropped
						// before decoding.
						if (nmBit.endsWith("0"))
						{
							number = replaceNum(nmBit.substring(0, nmBit.length()-1));					
						}
						else
						{
							number = replaceNum(nmBit);
						}
						info = app.getContactInfo();
						for (int j = 0; j < info.size(); j++) 
						{
							if (info.get(j).getPhoneNum().equals(number)) 
							{
								String name = info.get(j).getName();
								shortcut.setName(name);
								Log.i(TAG, "nmae ->"+shortcut.getName());
							}
						}
						shortcut.setNumber(number);
						Log.i(TAG, "number ->"+shortcut.getNumber());
						lists.add(shortcut);
					}
				}
				
			}
		}		
		return lists;
	}

	/**
	 * Reverses the shortcut digit encoding: A to 0, B to *, C to # and E to ','.
	 */
	private static String replaceNum(String numStr)
    {
        String s = numStr;
        s=s.replaceAll("A","0");
        s=s.replaceAll("B","*");
        s=s.replaceAll("C","#");
        s=s.replaceAll("E",",");
        return s;
    }

    private DataBase mData = null;
    private List<ContactInfo> info;

	/**
	 * Sends a BP frame with payload "0454000000" under the next sequence number and a CRC; the
	 * reply is not checked.
	 */
	public void ChangeLinePriority()
	{
		String Sendstr = GetDevSer() + "0454000000";
		StringBuffer Sendstrcrc = crc16(Sendstr);
		Sendstr = "%" + Sendstrcrc.toString();
		SendCMDStr_21(Sendstr);
	}

	/**
	 * Sends payload "0454000100", the same as AnswerHold_BP; Th_Dial_BP sends it before dialing
	 * when line priority is set.
	 */
	public void Test()
	{
		String Sendstr = GetDevSer() + "0454000100";
		StringBuffer Sendstrcrc = crc16(Sendstr);
		Sendstr = "%" + Sendstrcrc.toString();
		SendCMDStr_21(Sendstr);
	}

	public void PhoneEncryption4()
	{

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean bEnisok = false;
				try {
					// Gives the device 4 s after discovery before the first ID check, then tries
					// up to three times.
					Thread.sleep(4000);
					for (int i = 0; i < 3; i++) {
						if (EncryptionOper(true)) {
							bEnisok = true;
							break;
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The result is published whether the check passed or failed, so the UI can tell a
				// checked link from one not yet checked.
				PhoneState.setEncryptionOK(bEnisok);
				if (bEnisok) {
					ReadVer();
					// The firmware version picks the clock command: versions beginning "11" take
					// the seconds-since-2012 form, others the field-by-field form.
					if(ReadVer().startsWith("11"))
					{
						SetDateTime();
					}
					else
					{
						SetDateTime_248R();
					}
					callThirdAPP(THIRD_CONN, "ok");
					Log.i(NmblueService.TAG, "EncryptionOper 4.0 is ok");
				} else {
					callThirdAPP(THIRD_CONN, "err");
					Log.i(NmblueService.TAG, "EncryptionOper 4.0 is fault");
					handler.post(checkKeyFaultToast);
				}
			}
		}).start();

	}

	/**
	 * Posted to the main-thread handler because the check runs on a worker thread.
	 */
	Runnable checkKeyFaultToast = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getApplicationContext(),
					getString(R.string.CheckKeyFault), Toast.LENGTH_LONG)
					.show();
		}
	};

	public void PhoneEncryption()
	{
		
	}

	/**
	 * Connects by link type and turns auto-connect on either way. A classic request always returns
	 * false because the connection happens later on a worker thread.
	 */
	public boolean UIConnectBTDevice(String BTAddress,boolean BTBLE)
	{
		boolean ret;
		_bluetooth.isEnabled();
		if (!BTBLE)
			ret = ThConnectBTDeviece(BTAddress);
		else
			ret = connect(BTAddress);

		PhoneState.setAutoConnect(true);
		return ret;
	}

	/**
	 * The 200 ms delay and the blocking connect both run off the caller's thread.
	 */
	public boolean ThConnectBTDeviece(final String BTAddress)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
					ConnectBTDevice(BTAddress);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		return false;
	}

	/**
	 * Opens an RFCOMM link and starts the read thread. It returns false if another attempt is
	 * running, a socket already exists, or any step fails, and every failure closes and clears the
	 * socket.
	 */
	public boolean ConnectBTDevice(String BTAddress)
	{
		String btname = "";
		Log.i(TAG, "ConnectBTDevice-Thconnecting:" + Thconnecting);
		boolean bisok = false;
		if (Thconnecting)
		{
			return false;
		}
		Thconnecting = true;
		try
		{
			// 已有连接则直接返回
			if (_socket != null)
			{
				Log.i(tag, "_socket 已经存在");
				Thconnecting = false;
				return false;
			}
			// Cleared first so nothing matches this device until the connect succeeds.
			ConnectedBTAddress = "";
			_device = _bluetooth.getRemoteDevice(BTAddress);
			if (_device == null)
			{
				Log.i(tag, "不能发现设备 " + BTAddress);
				Thconnecting = false;
				return false;
			}
			// 用服务号得到socket
			try
			{
				// Uses the standard Serial Port Profile UUID.
				_socket = _device.createRfcommSocketToServiceRecord(UUID
						.fromString(MY_UUID));

			} catch (IOException e2)
			{
				_socket = null;
				Log.e(TAG, getString(R.string.connectfail) + 0);
				Thconnecting = false;
				return false;
			}
			// 连接socket
			try
			{
				// Blocks until the link is up or fails; this is why the callers run it on worker
				// threads.
				_socket.connect();
				btname = _device.getName();
				Log.e(TAG, String.format(getString(R.string.connectok), btname));
				String name=_device.getName();
				Log.i(TAG, "name ->"+name);
				// Saved with the classic link type before the read thread starts, so a restart
				// reconnects over classic.
				SetSaveConnectAddress(name, BTAddress, false);				
				PhoneState.setConnected(true);
				PhoneState.setPhoneAddress(BTAddress);
				PhoneState.setIsBLE(false);
				// A successful connect re-arms ResetBT for one more adapter restart.
				BTResetTimes = 0;
				intent.putExtra("MsgType", MSG_ConnectChange);
				intent.putExtra("PhoneIsConnect", true);
				sendBroadcast(intent);
			} catch (IOException e2)
			{
				Log.e(TAG, e2.getMessage());
				e2.printStackTrace();
				try
				{
					_socket.close();
				} catch (IOException e3)
				{
					e3.printStackTrace();
				}
				_socket = null;
				Thconnecting = false;
				return false;
			}
			// 获取服务端的数据流
			try
			{
				is = _socket.getInputStream();
			} catch (IOException e2)
			{
				Log.e(TAG, getString(R.string.Revicedatafail) + 0);
				try
				{
					_socket.close();
				} catch (IOException e3)
				{
					e3.printStackTrace();
				}
				_socket = null;
				Thconnecting = false;
				return false;
			}

			// 启动消息接收线程
			Thread ReadThread = new Thread()
			{
				@Override
				public void run()
				{
					// Polls available() every 500 ms rather than blocking in read, so clearing
					// bReadRun ends the loop within one poll.
					int num = 0;
					byte[] buffer = new byte[1024];
					Log.i(NmblueService.TAG, "--------------接收线程启动---------");
					try
					{
						// 接收消息循环
						while (bReadRun)
						{
							while ((bReadRun) && (is.available() == 0))
							{
								ThSleep(500); // 休眠单位为ms
							}
							num = is.read(buffer);

							String received = new String(buffer, 0, num);

							smsg += received;
							Log.i(NmblueService.TAG, "收到数据:"+smsg);
							// Cuts out every complete frame now buffered; each one also wakes a
							// waiting SendCMDStr_21.
							while (bReadRun && ProcessDevData_BP())
							{

							}
							ThSleep(500);
						}
					} catch (IOException e)
					{
					}
					Log.i(NmblueService.TAG, "--------------接收线程退出---------");
				}
			}; 

			Log.i(TAG, "开始启动接收线程----");
			// Set before start so the loop condition holds on its first check.
			bReadRun = true;
			ReadThread.start();
			// A classic link is marked encryption-OK without running the ID check.
			PhoneState.setEncryptionOK(true);
			ShowNotifi();
			PutLog();
			return true;
		} 
		catch (Exception e)
		{
			System.out.println("2");
			Thconnecting = false;
		}
		finally
		{
			// Clears the guard on every exit path, including the successful return.
			Thconnecting = false;
		}
		return bisok;
	}
	
	public void setOnDiscovered(BleDiscoveredCallback v)
	{
		mOnDiscovered = v;
	}
	
	/**
	 * After 6 s, sends a GET request with the device UUID, app version, fixed hardware strings,
	 * the phone device address and the last coordinates; m2 is added as the text "null". Request
	 * errors are ignored.
	 */
	public void PutLog()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(6000);
					share.getString("FirmwareVersion", "");
					String mark = getUUID();
					String v = getVersion();
					String hv = "3.6";
					String dev = "BP3050";
					String m1 = PhoneState.getPhoneAddress();
					String m2 = null;
					double x = Longitude;
					double y = Latitude;
					String uri = "http://app.devlog.example/Log/Get?type=1&mark="+mark+"&v="+v+"&hv="+hv+"&dev="+dev+"&m1="+m1+"&m2="+m2+"&x="+x+"&y="+y;
					Log.i("TAG", "device-uri = " + uri);
					try
					{
						HttpClient getClient = new DefaultHttpClient();
						HttpGet request = new HttpGet(uri);
						HttpResponse response = getClient.execute(request);
						HttpEntity entity = response.getEntity();
						Log.i("LH", "device-resCode = "+ response.getStatusLine().getStatusCode());
						String json = EntityUtils.toString(entity, "utf-8");
						Log.i("LH", "json = " + json);
					} catch (Exception e)
					{
					}
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public String areaGPS = null;
	public LocationClient locationClient = null;
	/**
	 * 定位监听，记录当前城市和经纬度
	 */
	public BDLocationListener myListener = new BDLocationListener()
	{
		@Override
		public void onReceiveLocation(BDLocation location)
		{
			// Each fix stops the client. A fix without a city restarts location while locateTimes
			// is 0, 1 or 2, so at most three restarts happen.
			if (location != null)
			{
				areaGPS = location.getCity();
				Longitude = location.getLongitude();// 经度
				Latitude = location.getLatitude();// 纬度
				Log.i(TAG, "当前城市:" + areaGPS);
				stopLocate();
				if (areaGPS == null)
				{
					if (locateTimes <= 2)
					{						
						startLocate();
					}					
				}
				locateTimes++;				
			}
		}
	};

	private void setLocationOption()
	{
		LocationClientOption option = new LocationClientOption();
		// Network-only location in battery-saving mode; the address is needed so getCity can
		// return a value.
		option.setOpenGps(false);// 不使用gps
		option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);// 设置定位模式
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every hour, though the listener stops the client after the first one.
		option.setScanSpan(3600 * 1000);
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(false);
		locationClient.setLocOption(option);
	}

	private LocationManager locationManager;
	private String locationProvider;

	/**
	 * Prefers the GPS provider, then network; if neither is enabled the provider field keeps
	 * whatever it held before.
	 */
	public Location getLocation()
	{
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		if (providers.contains(LocationManager.GPS_PROVIDER))
		{
			locationProvider = LocationManager.GPS_PROVIDER;
		} else if (providers.contains(LocationManager.NETWORK_PROVIDER))
		{
			locationProvider = LocationManager.NETWORK_PROVIDER;
		}
		Location location = locationManager
				.getLastKnownLocation(locationProvider);
		return location;
	}
	
	public String getUUID() 
	{
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""+Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
		// The high 64 bits come from the Android ID hash and the low 64 from the device id hash
		// shifted left 32 combined with the SIM serial hash, so the result is stable while those
		// values stay the same.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
		return deviceId.toUpperCase();
	}

	private int BTResetTimes = 0;

	/**
	 * Turns the adapter off and on once, waiting 5 s and then 2.5 s; later calls only count up
	 * until a classic connect resets the counter. It blocks its caller, which is the reconnect
	 * thread.
	 */
	void ResetBT()
	{
		BTResetTimes = BTResetTimes + 1;
		if (BTResetTimes <= 1)
		{
			try
			{
				Log.i(tag, "关闭蓝牙");
				_bluetooth.disable();
				Thread.sleep(5000);
				Log.i(tag, "开启蓝牙");
				_bluetooth.enable();
				Thread.sleep(2500);
			} catch (Exception e)
			{
				Log.i(tag, "无法重启蓝牙模块");
			}
		}
	}

	/**
	 * Returns the app's versionName, or "" if the lookup fails.
	 */
	public String getVersion()
	{
        try
        {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(),
                    0);
            return info.versionName;
        } catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
	}
	
	/**
	 * Only cmd 0 stops the service; any other value, including a missing extra (-1), is ignored.
	 */
	private class CommandReceiver extends BroadcastReceiver  
    {

        @Override  
        public void onReceive(Context context, Intent intent) 
        {  
            int cmd = intent.getIntExtra("cmd", -1);  
            if (cmd == CMD_STOP_SERVICE)
            {
            	NmblueService.this.stopSelf();
            }
        }  
  
    }

	public class MyPhoneStateListener extends PhoneStateListener
	{
		/* 得到 电话状态 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// Idle clears HandsetUse; off-hook and ringing set it, and each state is also passed
			// on to the third-party app.
			switch (state)
			{

			case TelephonyManager.CALL_STATE_IDLE:
				Log.e("---------", "手机状态:挂机");
				HandsetUse = false;
				callThirdAPP(THIRD_TELEGRAM, "off", SDKEnable);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.e("---------", "通話中");
				callThirdAPP(THIRD_TELEGRAM, "calling", SDKEnable);
				HandsetUse = true;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.e("---------", "有来电，号码是：" + incomingNumber);
				callThirdAPP(THIRD_TELEGRAM, incomingNumber, SDKEnable);
				HandsetUse = true;
				break;
			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// 解除绑定服务的时候执行
		disconnect();
		// Unbinding tears down a BLE link; a classic link stays up.
		return super.onUnbind(intent);
	}

	public void SetNotifi_Noconnected()
	{
		String ContentString = getString(R.string.NoConnect);
		showNotification(R.drawable.dialicon, ContentString,
				getString(R.string.BluePhone), ContentString);
	}

	/**
	 * The text depends on PhoneState's plugin flag.
	 */
	public void SetNotifi_connected()
	{
		String ContentString;
		if (PhoneState.getISPlugin())
		{
			ContentString = getString(R.string.Connected_Plugin);
			showNotification(R.drawable.dialicon, ContentString,
					getString(R.string.BluePhone), ContentString);
		} else
		{
			ContentString = getString(R.string.Connected);
			showNotification(R.drawable.dialicon, ContentString,
					getString(R.string.BluePhone), ContentString);
		}
	}

	/**
	 * Posts an ongoing notification that cannot be swiped away; tapping it opens T9Activity as the
	 * launcher entry.
	 */
	public void showNotification(int icon, String tickertext, String title,
			String content)
	{
		Log.i(NmblueService.TAG, "-------showNotification------" + tickertext);
		Notification notification = new Notification(icon, tickertext,
				System.currentTimeMillis());

		notification.defaults = Notification.DEFAULT_LIGHTS;

		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent(this, T9Activity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pt = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, title, content, pt);
		nm.notify(Servicenotification_id, notification);
	}

	/*** CRC16校验 ****/
	/**
	 * 先把字符转换成ascii，再计算CRC16，并把两个校验字节附加到原字符串后
	 * */
	public static StringBuffer crc16(String adata)
	{
		String newdata;
		newdata = StringToAscii.parseAscii(adata);
		newdata.substring(2, 4);

		int[] words;
		int i;
		// Each pair of hex chars from the converted string becomes one byte value.
		words = new int[newdata.length() / 2];

		for (i = 0; i < newdata.length(); i = i + 2)
		{
			String ad = newdata.substring(i, i + 2);
			words[i / 2] = Integer.parseInt(ad, 16);
		}

		int[] data = words;
		int[] z = new int[data.length + 2];

		{
			int poly;
			int carry;
			// This is CRC-16/ARC: the reflected polynomial 0xA001 with an initial value of 0,
			// processed low bit first.
			int crc = 0x0000;
			poly = 0xA001;
			for (i = 0; i < data.length; i++)
			{
				crc ^= data[i];
				for (int j = 0; j < 8; j++)
				{
					carry = (crc & 1);
					crc >>= 1;
					if (carry == 1)
					{
						crc ^= poly;
					}
					// Refreshed after each bit, so after the last byte the final two slots hold
					// the CRC, low byte first; empty input leaves them 0.
					System.arraycopy(data, 0, z, 0, data.length);
					z[z.length - 2] = crc & 0xff;
					z[z.length - 1] = crc >> 8;
				}
			}
		}

		// The original text is returned with four hex chars of CRC appended, low byte first.
		StringBuffer result = new StringBuffer(adata);

		for (i = z.length - 2; i < z.length; i++)
		{
			result.append(String.format("%02X", z[i]));
		}
		return result;
	}

	public void SetDateTime_248R()
	{
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		// 获取当前月份
		int mMonth = c.get(Calendar.MONTH) + 1;
		// 获取当前月份的日期号码
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mWay = c.get(Calendar.DAY_OF_WEEK);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int mSecond = c.get(Calendar.SECOND);
		// The year goes out as years since 2012, so 2024 is sent as 0x0C.
		if (mYear>2000)	mYear = mYear-2012;
		// Seven bytes: year, month, day, hour, minute, second, weekday (1 is Sunday). For
		// 2024-03-05 14:07:09 on a Tuesday this gives "0C03050E070903".
		String SendTimestr = String.format("%02X%02X%02X%02X%02X%02X%02X", mYear,mMonth,mDay,mHour,mMinute,mSecond,mWay);
		SendCMDStr("#090F01" + SendTimestr + "BC");
	}
	
	public void SetDateTime()
	{
		long time = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long NowTime = 0;
		try
		{
			Date date = df.parse("2012-01-01 00:00:00");
			time = date.getTime();
			Date dt = new Date();
			NowTime = dt.getTime();

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Seconds since 2012-01-01 00:00:00 local time; if parsing fails both values stay 0 and 0
		// is sent.
		long SendTime = (NowTime - time) / 1000;
		Log.i(TAG, "SendTime ->" + SendTime);
		// Little-endian hex, so 10 seconds gives "0A" and 0x12345 gives "452301".
		String SendTimestr = decToHex(SendTime);
		Log.i(TAG, "SendTimestr ->" + SendTimestr);
		SendCMDStr("#060F07" + SendTimestr + "BC");
	}

	// 十进制转换十六进制，低字节在前
	public static String decToHex(long dec)
	{
		String hex = "";
		// Emits bytes low first, each padded to two digits; 0 gives an empty string, and a
		// negative value never reaches zero under the arithmetic shift.
		while (dec != 0)
		{
			String h = Long.toString(dec & 0xFF, 16);
			if ((h.length() & 0x01) == 1)
				h = '0' + h;
			hex = hex + h;
			dec >>= 8;
		}
		return hex.toUpperCase();
	}

	public String GetDevSer()
	{
		// The first call after start returns "01", and 255 is followed by "00".
		DevSerNo = DevSerNo + 1;
		if (DevSerNo > 255)
		{
			DevSerNo = 0;
		}
		return String.format("%02X", DevSerNo);
	}

	public void CMD_Hungup()
	{
		if (BTIsConnected())
		{
			if (IS248R) Hungup_248R();
			else Hungup_BP();
		}
	}

	/**
	 * Returns false without sending when not connected; otherwise it reports whether the probe got
	 * a reply.
	 */
	public boolean CMD_CheckDev()
	{
		if (BTIsConnected())
		{
			if (IS248R) return CheckDev_248R();
			else return CheckDev_BP();
		}
		return false;
	}

	public void CMD_Refuse()
	{
		EndMusicRinging();
		if (BTIsConnected())
		{
			if (IS248R) Refuse_248R();
			else Refuse_BP();
		}
	}

	/**
	 * Stops the local ringtone before answering, and waits 500 ms after the command so a follow-up
	 * command does not arrive too soon.
	 */
	public void CMD_Offhook()
	{
		EndMusicRinging();
		if (BTIsConnected())
		{
			if (IS248R) Offhook_248R();
			else Offhook_BP();
			ThSleep(500);
		}
	}

	public boolean CheckDev_BP()
	{
		// The probe frame used by the ACL-disconnect check: a sequence number, payload "0148" and
		// a CRC.
		String Sendstr = GetDevSer() + "0148";
		StringBuffer Sendstrcrc = crc16(Sendstr);
		Sendstr = "%" + Sendstrcrc.toString();
		return SendCMDStr_21(Sendstr);
	}

	public boolean CheckAuthority()
	{
		// Reads the device status in one reply of exactly 8 chars. The status byte at chars 4..5
		// holds ringing (bit 1), line in use (bit 3 clear), authorized (bit 6) and plugged (bit
		// 7), and all four are written into PhoneState.
		String Encry = "#0100BC";
		if (SendCMDStr(Encry))
		{
			try
			{
				Log.i(NmblueService.TAG, "检测设备状态发送成功");
				if (CommandRecstr.length() == 8)
				{
					int istate = Integer.parseInt(CommandRecstr.substring(4, 6),
							16);
					boolean bRinging;
					boolean bLineUsing;
					boolean bLinePlugin;
					boolean bAuthority;
					if (((istate >> 1) & 0x1) == 1)
						bRinging = true;
					else
						bRinging = false;
					if (((istate >> 3) & 0x1) == 0)
						bLineUsing = true;
					else
						bLineUsing = false;
					if (((istate >> 7) & 0x1) == 1)
						bLinePlugin = true;
					else
						bLinePlugin = false;
					if ((istate & 0x40) == 0x40)
						bAuthority = true;
					else
						bAuthority = false;
					PhoneState.setISOffhook(bLineUsing);
					PhoneState.setISRinging(bRinging);
					PhoneState.setEncryptionOK(bAuthority);
					PhoneState.setISPlugin(bLinePlugin);
					Log.i(TAG, "true or false ->" + bLinePlugin);
					return true;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Succeeds when any reply arrives; the content is not checked.
	 */
	public boolean CheckDev_248R()
	{
		String Encry = "#0100BC";
		return SendCMDStr(Encry);
	}

	public void MicMute_BP(boolean bmute)
	{
		String Sendstr;
		// The last payload byte selects mute (01) or unmute (00).
		if (bmute) Sendstr = GetDevSer() + "055400010501";
		else Sendstr = GetDevSer() + "055400010500";
		
		StringBuffer Sendstrcrc = crc16(Sendstr);
		Sendstr = "%" + Sendstrcrc.toString();
		SendCMDStr_21(Sendstr);
	}

	/**
	 * These senders apply the checksum through SendCMDStr.
	 */
	public void MicMute_248R(boolean bmute)
	{
		if (bmute) SendCMDStr("#020601BC");
		else SendCMDStr("#020600BC");
	}

	/**
	 * Sends the same payload pair as MicMute_BP.
	 */
	public void RingMute_BP(boolean bmute)
	{
		String Sendstr;
		
		if (bmute) Sendstr = GetDevSer() + "055400010501";
		else Sendstr = GetDevSer() + "055400010500";
		
		StringBuffer Sendstrcrc = crc16(Sendstr);
		Sendstr = "%" + Sendstrcrc.toString();
		SendCMDStr_21(Sendstr);
	}

	public void RingMute_248R(boolean bmute)
	{
		if (bmute) SendCMDStr("#020501BC");
		else SendCMDStr("#020500BC");
	}

	public void Refuse_BP()
	{
		String Sendstr = GetDevSer() + "0454000103";
		StringBuffer Sendstrcrc = crc16(Sendstr);
		Sendstr = "%" + Sendstrcrc.toString();
		SendCMDStr_21(Sendstr);
	}

	/**
	 * The 248R call-control senders below send nothing until the ID check has passed.
	 */
	public void Refuse_248R()
	{
		if (PhoneState.getEncryptionOK())
		{
			SendCMDStr("#020464BC");
		}
	}

	/**
	 * Hang up and answer differ only in the last payload byte, 49 and 48.
	 */
	public void Hungup_BP()
	{
		String Sendstr = GetDevSer() + "024D49";
		StringBuffer Sendstrcrc = crc16(Sendstr);
		Sendstr = "%" + Sendstrcrc.toString();
		SendCMDStr_21(Sendstr);
	}

	public void Hungup_248R()
	{
		if (PhoneState.getEncryptionOK())
		{
			SendCMDStr("#020101BC");
			Log.i(NmblueService.TAG, "Hungup_248R");
		}
	}

	public void Offhook_BP()
	{
		String Sendstr = GetDevSer() + "024D48";
		StringBuffer Sendstrcrc = crc16(Sendstr);
		Sendstr = "%" + Sendstrcrc.toString();
		SendCMDStr_21(Sendstr);
	}

	public void AnswerHungup()
	{
		if (BTIsConnected())
		{
			if (IS248R) AnswerHungup_248R();
			else AnswerHungup_BP();
		}
	}

	/**
	 * Empty, so for the 248R path this request does nothing.
	 */
	public void AnswerHungup_248R()
	{
	}

	/**
	 * Sent with payload "0454000101" under the next sequence number.
	 */
	public void AnswerHungup_BP()
	{
		String Sendstr = GetDevSer() + "0454000101";
		StringBuffer Sendstrcrc = crc16(Sendstr);
		Sendstr = "%" + Sendstrcrc.toString();
		SendCMDStr_21(Sendstr);
	}

	public void AnswerHold()
	{
		if (BTIsConnected())
		{
			if (IS248R) AnswerHold_248R();
			else AnswerHold_BP();
		}
	}

	public void AnswerHold_248R()
	{
	}

	public void AnswerHold_BP()
	{
		String Sendstr = GetDevSer() + "0454000100";
		StringBuffer Sendstrcrc = crc16(Sendstr);
		Sendstr = "%" + Sendstrcrc.toString();
		SendCMDStr_21(Sendstr);
	}

	public void Offhook_248R()
	{
		if (PhoneState.getEncryptionOK())
		{
			SendCMDStr("#020100BC");
		}
	}

	/**
	 * Cleans and encodes the number as in SetShortcut, with ',' as E, and sends it as one frame;
	 * the count field is the length of the cleaned number.
	 */
	public void Dial_248R(String PhoneNumber)
	{
		String tempnumber = PhoneNumber.replace("-", "");
		tempnumber = tempnumber.replace(" ", "");

		String tempSendstr = tempnumber.replace('0', 'A');
		tempSendstr = tempSendstr.replace(',', 'E');
		tempSendstr = tempSendstr.replace('*', 'B');
		tempSendstr = tempSendstr.replace('#', 'C');

		if (tempSendstr.length() % 2 == 1) tempSendstr += "0";

		String SendStr = String.format("#%02X09%02X%sBC",
				(tempSendstr.length() / 2) + 2, tempnumber.length(),
				tempSendstr);
		SendCMDStr(SendStr);
	}

	/**
	 * Runs on a worker thread because SendCMDStr blocks while waiting for the reply.
	 */
	public void Th_Dial_248(final String Dialstr)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Dial_248R(Dialstr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Drops spaces and dashes, turns '+' into "00" and keeps at most 20 digits. The frame holds
	 * the byte count plus 2, code 44, the digit count and the BCD digits, followed by a CRC.
	 */
	private void Dial_BP_Send(String Dialstr)
	{
		String Sendstr = Dialstr.replace(" ", "");
		Sendstr = Sendstr.replace("-", "");
		Sendstr = Sendstr.replace("+", "00");
		if (Sendstr.length() > 20) Sendstr = Sendstr.substring(0, 20);
		 
		String bcdstr = BCDDecode.str2Bcdstr(Sendstr);
		int NumberBCDleng = Sendstr.length();
	 
		int Sendleng = (bcdstr.length() / 2) + 2;
		StringBuffer Sendstrcrc = crc16(GetDevSer()
				+ String.format("%02X", Sendleng) + "44"
				+ String.format("%02X", NumberBCDleng) + bcdstr);
	 
		Sendstr = "%" + Sendstrcrc.toString();

		SendCMDStr_21(Sendstr);
	}

	/**
	 * Commas split the number into separate dial frames, with a 500 ms pause for each comma:
	 * "123,,45" sends "123", pauses twice, then sends "45".
	 */
	public void Dial_BP(String Dialstr)
	{
		String dials = "";
		for (int i = 0; i < Dialstr.length(); i++)
		{
			if (Dialstr.charAt(i) != ',')
			{
				dials += Dialstr.charAt(i);
			} else
			{
				if (!dials.isEmpty())
				{
					Dial_BP_Send(dials);
					dials = "";
				}
				ThSleep(500);
			}
		}
		if (!dials.isEmpty())
		{
			Dial_BP_Send(dials);
		}
	}

	/**
	 * Sets line priority if the device asked for it and goes off-hook if needed, waiting 500 ms
	 * after each step before dialing.
	 */
	public void Th_Dial_BP(final String Dialstr)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (app.getIsBlePriority()) {
						Test();
						ThSleep(500);
					}
					if (!PhoneState.getISOffhook()) {
						Offhook_BP();
						ThSleep(500);
					}
					Dial_BP(Dialstr);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Dials only while connected, on a worker thread; with IS248R false this takes the BP path.
	 */
	public void CMD_Dial(String Dialstr)
	{
		if (BTIsConnected())
		{
			if (IS248R)
			{
				Th_Dial_248(Dialstr);
			} else
			{
				Th_Dial_BP(Dialstr);
			}
		}
	}
}
