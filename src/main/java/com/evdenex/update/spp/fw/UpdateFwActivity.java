/*
 * Runs a firmware update for a Bluetooth device over a serial-port link: the user scans, taps a
 * listed device to connect, then starts an update that copies a firmware image into app storage
 * and hands its path to native code. The SPPObj listeners and CallBackUpdateEvent do not touch
 * views. They post Messages to MHandler, and MHandler updates the device list, the log view and
 * the progress view on the main thread. Native code sends bytes out through CallBackSendData and
 * gets incoming bytes through onRecvData. mConnected and mWritting are shared across these paths
 * and decide whether an update may start, whether Back is allowed and what onStop tears down. A
 * screen-bright wake lock is held while the activity is shown.
 */
package com.evdenex.update.spp.fw;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdenex.bpphone.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class UpdateFwActivity extends Activity {
	
	
	
	/**
	 * Used both as the log tag and as the wake lock's tag.
	 */
	private static final String tag = UpdateFwActivity.class.getSimpleName();
	/**
	 * Broadcast from onStart, and from onStop only when no firmware write is running.
	 */
	static final String ACTION_FW_UPDATE_START = "com.evdenex.update.firmware.START";
	static final String ACTION_FW_UPDATE_STOP = "com.evdenex.update.firmware.STOP";
	
	/**
	 * Indexed by the val code of update events 1 and 4, so its order must match the codes the
	 * native side reports.
	 */
	private String[] jni_msgs;
	/**
	 * Substrings wrapped in red in update messages; msg_key_done substrings are wrapped in green.
	 */
	private String[] msg_key_fail;
	private String[] msg_key_done;
	
	/**
	 * Shared with DetailAdapter as the same list object. The found, connect and disconnect
	 * listeners replace entries in place, so a device keeps its row position.
	 */
	private ArrayList<SampleBluetoothDevice> mDevices = new ArrayList<SampleBluetoothDevice>();
	/**
	 * Total byte count from update event 2, used as the denominator for the percentage in event 3.
	 */
	private long mTotalSize;
	/**
	 * Written by the connect and disconnect listeners and read by the auto-connect thread,
	 * doFwRun, onStop and the handler.
	 */
	private boolean mConnected = false; 
	private TextView mLogView;
	private ScrollView mScroll;
	private ListView mListView;
	private TasksView mTaskView;
	private Button mbtn_scan;
	private Button mbtn_run;
	private Button mbtn_dis;
	private int mSdkVer = 0;
	private DisplayMetrics dispMetrics;
	/**
	 * Set by ThreadUpdate just before the native flow starts and cleared by update event 4; while
	 * true, Back is refused and onStop skips the stop broadcast.
	 */
	private boolean mWritting;
	/**
	 * Last linked address and its type, loaded from preferences in onCreate and used only by the
	 * auto-connect runnable and message 22.
	 */
	private String mDefConnDevAddr = "";
	private boolean mDefisBLE = true;
	private PowerManager powerManager;
	private PowerManager.WakeLock mWakeLock;
	private DetailAdapter mLvAdapter;
	private LayoutInflater mInflater;
	private SPPObj mSppObj;
	/**
	 * Counts reconnect requests (update event 5) and is reset before each update, so the
	 * escalation schedule restarts every run.
	 */
	private int mDoReConnTimes = 0;
	private MHandler mHandler = new MHandler();
	
	/**
	 * Runs on its own thread. For a saved BLE device it only posts message 21, which shows a
	 * toast. Otherwise it waits, then up to five times, once a second, posts message 22 to connect
	 * to the saved address, and stops as soon as mConnected is true. Example: if the link comes up
	 * during the third wait, the loop breaks after about 3.3 s, having posted two messages.
	 */
	private Runnable mRunnableAutoConn = new Runnable(){
		@Override
		public void run() {
			if(mDefConnDevAddr != null && !mDefConnDevAddr.equals("")){
				if(mDefisBLE){
					Message msg = new Message();
					msg.what = 21;
					mHandler.sendMessage(msg);
				}else{
					Log.i(tag ,"\u5373\u5c06\u5411\u8bbe\u5907 " + mDefConnDevAddr + " \u53d1\u8d77\u8fde\u63a5");
					// Message 22 only searches mDevices, so the saved device is connected only
					// once an entry with that address is there.
					mSppObj.getBondedDevices(); 
					try {
						Thread.sleep(300);
						for(int i=0; i<5; i++){
							Thread.sleep(1000);
							if(mConnected) break;
							Message msg = new Message();
							msg.what = 22;
							mHandler.sendMessage(msg);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

    @SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		jni_msgs = getResources().getStringArray(R.array.str_jni_msg);
        msg_key_fail = getResources().getStringArray(R.array.str_fail_key);
        msg_key_done = getResources().getStringArray(R.array.str_done_key);
		// Build.VERSION.SDK is a string, so it is parsed once here for the version checks in
		// onCreate and onCreateOptionsMenu.
		mSdkVer = Integer.parseInt(Build.VERSION.SDK);
		
		dispMetrics = this.getApplicationContext().getResources().getDisplayMetrics();
    	Log.w(tag, "Display = " + dispMetrics.heightPixels + " x " + dispMetrics.widthPixels);
    	
    	mInflater = this.getLayoutInflater();
        final View mUpdateFwView = mInflater.inflate(R.layout.activity_update_fw, null);
        final LinearLayout mLyActBar = (LinearLayout) mUpdateFwView.findViewById(R.id.LinearLayout_FwUpdateBar);
		
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // On API 19 and above the in-layout bar is hidden and the system action bar with its menu
        // is used; older versions show the layout's own buttons instead.
        if(mSdkVer >= Build.VERSION_CODES.KITKAT){
        	setTheme(R.style.FwUpdateTheme);
        	mLyActBar.setVisibility(View.GONE);
        	ActionBar actBar1 = getActionBar();
        	actBar1.setBackgroundDrawable(getResources().getDrawable(R.drawable.home_top_bg));
        }else{
        	setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        	mLyActBar.setVisibility(View.VISIBLE);
        }
        // The theme is chosen before this call so it applies to the inflated view.
        setContentView(mUpdateFwView);
        
        mLogView = (TextView)findViewById(R.id.textView1);
        mScroll = (ScrollView)findViewById(R.id.scrollView1);
        mListView = (ListView)findViewById(R.id.listView1);
        mListView.setOnItemClickListener(actClick);
        mTaskView = (TasksView)findViewById(R.id.tasksView1);
        mbtn_scan = (Button) findViewById(R.id.btn_fw_scan);
        mbtn_run = (Button) findViewById(R.id.btn_fw_run);
        mbtn_dis = (Button) findViewById(R.id.btn_fw_disconn);
        
        mbtn_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doScan();
			}
		});
        
        mbtn_run.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doFwRun(); 
			}
		});
        
        mbtn_dis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doDisconn();
			}
		});
        
        // Listeners are attached before any scan or connect can be triggered, so no early event is
        // lost.
        mSppObj = new SPPObj(this.getApplicationContext());
        mSppObj.setOnFound(actOnFound);
        mSppObj.setOnScanState(actScanState);
        mSppObj.setOnConnected(actDevConnected);
        mSppObj.setOnDisConnected(actDisConnected);
        mSppObj.setOnReceiveData(actReceive);
        
        if(mSppObj.isInitOk()){
        	log(getString(R.string.str_update_initblue) + "<font color='#007F00'>" + " "+ getString(R.string.str_update_success) + "</font>");
        }else{
        	log(getString(R.string.str_update_initblue) + "<font color='#007F00'>" + " " + getString(R.string.str_update_error)+"</font>");
        }
        
      //读取连接日志
      	SharedPreferences share = this.getApplicationContext().getSharedPreferences("perference", Context.MODE_PRIVATE);
      	// An empty default means no saved device, and no auto-connect thread is started.
      	mDefConnDevAddr = share.getString("LastLinkDevAddress", "");
      	// Defaults to false, so with no saved type the non-BLE path of the auto-connect runnable
      	// is taken.
      	mDefisBLE = share.getBoolean("DevType", false);
      	
    	if(mDefConnDevAddr != null && !mDefConnDevAddr.equals("")){
    		Log.i(tag, "\u4fdd\u5b58\u6709\u9ed8\u8ba4\u8fde\u63a5\u8bbe\u5907 " + mDefConnDevAddr);
    		new Thread(mRunnableAutoConn).start();
    	}else{
    		Log.w(tag, "\u65e0\u9ed8\u8ba4\u8fde\u63a5\u8bbe\u5907\u5730\u5740 ");
    	}
    	
    	
    	//noinspection ResourceType
		powerManager = (PowerManager) this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
    	mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, tag);
    	// With reference counting off, the acquires in onCreate and onStart do not stack, and the
    	// single release in onStop drops the lock.
    	mWakeLock.setReferenceCounted(false);
    	mWakeLock.acquire();
	}

	@Override
    protected void onStart() {
    	Log.w(tag, "onStart");
    	
    	Intent intent = new Intent();
    	intent.setAction(ACTION_FW_UPDATE_START);
    	sendBroadcast(intent);
		super.onStart();
		// onStop releases the wake lock; coming back takes it again.
		mWakeLock.acquire();
    }
    
    @Override
    protected void onStop() {
    	Log.w(tag, "onStop");
    	// While writing, the link is cancelled but ACTION_FW_UPDATE_STOP is not broadcast;
    	// otherwise an open link is closed and the stop broadcast is sent.
    	if(mWritting){
    		Log.e(tag, "\u6b63\u5728\u5199\u5165\u56fa\u4ef6\uff0c\u4f46\u662f\u7528\u6237\u9009\u62e9\u4e86\u5173\u95ed\u66f4\u65b0\u9875\u9762");
    		mSppObj.cancel();
    		super.onStop();
    		mWakeLock.release();
    	}else{
			if(!mWritting && mConnected) mSppObj.cancel();
			
			Intent intent = new Intent();
	    	intent.setAction(ACTION_FW_UPDATE_STOP);
	    	sendBroadcast(intent);
			super.onStop();
			mWakeLock.release();
    	}
    }
	
	@Override
	public void onBackPressed() {
		// Leaving is blocked for the whole write; the user only sees a toast.
		if(mWritting){
			Toast.makeText(this, R.string.str_warngotoback, Toast.LENGTH_LONG).show();
		}else{
			super.onBackPressed();
		}
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false on older versions shows no options menu, since those versions use the
		// in-layout buttons instead.
		if(mSdkVer >= Build.VERSION_CODES.KITKAT){
    		getMenuInflater().inflate(R.menu.menu_fw_update, menu);
    		return true;
    	}else{
    		return false;
    	}
	}

    private void doScan(){
    	// The list is emptied and redrawn first, so only devices reported by this scan are shown.
    	if(mDevices != null) mDevices.clear();
    	if(mLvAdapter != null) mLvAdapter.notifyDataSetChanged();
    	mSppObj.startScan();
    }
    
    private void doFwRun(){
    	// An update starts only when a link is up and none is running. The work runs on a new
    	// thread because it does file I/O and calls into native code.
    	if(!mWritting && mConnected){
		   new ThreadUpdate().start();
		}
    }
    
    private void doDisconn(){
    	mSppObj.cancel();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.menu_scan:
			doScan();
			break;
		case R.id.menu_run:
			doFwRun();
			break;
		case R.id.menu_disconn:
			doDisconn();
			break;
		default:
			break;
		}
        // Always returns false, so the selection is not consumed even after it is handled.
        return false;
		
	}
    
    private String getTimeStr(){
		Date dt = new Date();
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.US);
		// Produces a grey bracketed time prefix in HTML, for example "[14:03:27]", which
		// RunnableLog renders.
		return "<font color='#ADADAD'>[" + fmt.format(dt) + "]</font>";
	}
    
    private void log(String log){
		// Safe to call from any thread: the text is posted to mHandler and appended on the main
		// thread.
		mHandler.post(new RunnableLog(getTimeStr() + log+"\n"));
	}
    
    /**
     * Rounds to the nearest pixel: 60 dip at density 1.5 gives 90 + 0.5, so 90 px.
     */
    public int dip2px(Context context, float dipValue) {
    	final float scale = context.getResources().getDisplayMetrics().density;
    	return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Inverse of dip2px: 90 px at density 1.5 gives 60 + 0.5, so 60 dip.
     */
    public int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
    
    private class RunnableLog implements Runnable{

    	private String log;
    	RunnableLog(String text){
    		// Html.fromHtml treats newlines as plain whitespace, so they are turned into <br> to
    		// keep line breaks.
    		log = text.replaceAll("\n", "<br>");
    	}
		@Override
		public void run() {
			mLogView.append(Html.fromHtml(log));
			// Posting the scroll lets the TextView lay out the appended text first, so the view
			// reaches the new bottom.
			mScroll.post(new RunnableScrollView());
		}
    	
    }
    
    private class RunnableScrollView implements Runnable{
		@Override
		public void run() {
			mScroll.fullScroll(ScrollView.FOCUS_DOWN);
		}
    }
    
    /**
     * Wraps the same list object as mDevices, so notifyDataSetChanged is enough to show changes.
     */
    private class DetailAdapter extends BaseAdapter {
		private ArrayList<SampleBluetoothDevice> mList = null;
		public DetailAdapter(ArrayList<SampleBluetoothDevice> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mList.get(position).hashCode();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are 60 dip tall, or 50 dip on screens 900 px tall or less.
			int itemHeight = 60;
			ViewHolder holder;
			if (dispMetrics.heightPixels <= 900) {
				itemHeight = 50;
			}
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.lv_scan_item,null);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, dip2px(getApplicationContext(),itemHeight));
				convertView.setLayoutParams(param);

				holder = new ViewHolder();
				holder.bgl = (LinearLayout) convertView.findViewById(R.id.Layout_Item);
				holder.addr = (TextView) convertView.findViewById(R.id.tvAddr);
				holder.name = (TextView) convertView.findViewById(R.id.tvName);
				holder.stat = (TextView) convertView.findViewById(R.id.tvStat);
				holder.rssi = (ImageView) convertView.findViewById(R.id.img_rssi);
				// The name column is hidden on screens 720 px wide or less; this is decided only
				// when a row view is first created.
				if (dispMetrics.widthPixels <= 720) {
					holder.name.setVisibility(View.GONE);
				} else {
					holder.name.setVisibility(View.VISIBLE);
				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.addr.setText(mList.get(position).getAddress());
			holder.name.setText(mList.get(position).getName());

			String stat = "";
			// Bond state text is shown unless the device is connected, which overrides it below.
			switch (mList.get(position).getBondState()) {
			case BluetoothDevice.BOND_NONE:
				stat = getString(R.string.BOND_NONE);
				break;
			case BluetoothDevice.BOND_BONDING:
				stat = getString(R.string.BOND_BONDING);
				break;
			case BluetoothDevice.BOND_BONDED:
				stat = getString(R.string.BOND_BONDED);
				break;
			default:
				break;
			}
			// Both branches set every colour because recycled rows keep the previous device's
			// styling.
			if (mList.get(position).getConnState() == BluetoothProfile.STATE_CONNECTED) {
				stat = getString(R.string.STATE_CONNECTED);
				holder.bgl.setBackgroundColor(Color.rgb(0xFF, 0x7F, 0x08));
				holder.addr.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
				holder.name.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
				holder.stat.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
			} else {
				holder.bgl.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
				holder.addr.setTextColor(Color.rgb(0x00, 0x7F, 0xFF));
				holder.name.setTextColor(Color.rgb(0x00, 0x00, 0x00));
				holder.stat.setTextColor(Color.rgb(0x00, 0x00, 0x00));
			}
			holder.stat.setText(stat);
			
			int rssi = mList.get(position).getRssi();
			// Picks one of six signal icons. Example: −80 is ≤ −75 and > −85, so rssi_3 is shown;
			// −100 falls under the ≤ −95 branch and gives rssi_1.
			if(rssi < -113){
				holder.rssi.setImageDrawable(getResources().getDrawable(R.drawable.rssi_0));
			}
			else if(rssi <= -95){
				holder.rssi.setImageDrawable(getResources().getDrawable(R.drawable.rssi_1));
			}
			else if(rssi <= -85 && rssi > -95){
				holder.rssi.setImageDrawable(getResources().getDrawable(R.drawable.rssi_2));
			}
			else if(rssi <= -75 && rssi > -85){
				holder.rssi.setImageDrawable(getResources().getDrawable(R.drawable.rssi_3));
			}
			else if(rssi <= -65 && rssi > -75){
				holder.rssi.setImageDrawable(getResources().getDrawable(R.drawable.rssi_4));
			}
			else if(rssi > -65){
				holder.rssi.setImageDrawable(getResources().getDrawable(R.drawable.rssi_5));
			}
			
			return convertView;
		}

		private class ViewHolder {
			public LinearLayout bgl;
			public TextView addr;
			public TextView name;
			public TextView stat;
			public ImageView rssi; 
		}
	}
    	
    private SPPObj.BluetoothDeviceFoundCallBack actOnFound = new SPPObj.BluetoothDeviceFoundCallBack() {
		@Override
		public void onFound(SampleBluetoothDevice device) {
			// If the address is already listed, it is removed and the new object re-added at the
			// same index; otherwise the loop ends with i equal to the size, so it is appended.
			// Example: for [A,B,C], a new B goes back to index 1, and a new D goes to index 3.
			int i = 0;
			for (i = 0; i < mDevices.size(); i++) {
				SampleBluetoothDevice dev = mDevices.get(i);
				if (dev.getAddress().equals(device.getAddress())) {
					mDevices.remove(i);
					break;
				}
			}
			mDevices.add(i, device);
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	};
	
	private SPPObj.BluetoothScanStateCallBack actScanState = new SPPObj.BluetoothScanStateCallBack() {
		@Override
		public void onScanState(int state) {
			// arg1 carries the scan state; the handler logs 0 as scan start and 1 as scan end.
			Log.d(tag, "OnScanState ->" + state);
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = state;
			mHandler.sendMessage(msg);
		}
	};
	
	private SPPObj.BluetoothDeviceConnectCallBack actDevConnected = new SPPObj.BluetoothDeviceConnectCallBack() {
		@Override
		public void onConnected(SampleBluetoothDevice device) {
			Log.d(tag, "Connected CallBack ->" + device.getName());
			// Marked connected before the list is updated, so auto-connect and doFwRun see the
			// link immediately.
			mConnected = true;
			
			int i = 0;
			for (i = 0; i < mDevices.size(); i++) {
				SampleBluetoothDevice dev = mDevices.get(i);
				if (dev.getAddress().equals(device.getAddress())) {
					mDevices.remove(i);
					break;
				}
			}
			mDevices.add(i, device);

			Message msg = new Message();
			msg.what = 1;
			// arg1 1 makes the handler log a connected line with the address in obj.
			msg.arg1 = 1;
			msg.obj = device.getAddress();
			mHandler.sendMessage(msg);
		}
	};
	
	private SPPObj.BluetoothDeviceDisConnectCallBack actDisConnected = new SPPObj.BluetoothDeviceDisConnectCallBack() {
		@Override
		public void onDisConnected(SampleBluetoothDevice device) {
			Log.d(tag, "DisConnected CallBack ->" + device.getName());
			// Cleared here, so doFwRun refuses to start and reconnect handling sees the drop.
			mConnected = false;

			int i = 0;
			for (i = 0; i < mDevices.size(); i++) {
				SampleBluetoothDevice dev = mDevices.get(i);
				if (dev.getAddress().equals(device.getAddress())) {
					mDevices.remove(i);
					break;
				}
			}
			mDevices.add(i, device);

			Message msg = new Message();
			msg.what = 1;
			// arg1 2 makes the handler log a disconnected line for the address in obj.
			msg.arg1 = 2;
			msg.obj = device.getAddress();
			mHandler.sendMessage(msg);
		}
	};
       
    private SPPObj.BluetoothDeviceReceiveCallBack actReceive = new SPPObj.BluetoothDeviceReceiveCallBack() {
		@Override
		public void onRecv(byte[] data) {
			// The whole received array is handed to native code along with its length.
			onRecvData(data, data.length);
		}
	};
	
	private AdapterView.OnItemClickListener actClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position indexes mDevices directly, which works because the adapter shows that
			// same list in order.
			SampleBluetoothDevice dev = mDevices.get(position);
			if (dev != null) {
				mSppObj.doConnect(dev.getDevice());
			}
		}
	};
	
    
	private class ThreadUpdate extends Thread{
		@Override
		@SuppressLint("WorldReadableFiles")
		public void run() {
			// Same location that openFileOutput writes to below, since that call writes into
			// getFilesDir.
			File file = new File(getFilesDir().getAbsoluteFile() + "/" + FirmwareFile.FW_FILENAME);
			if(file.exists()){
				try {
					file.delete();
					Thread.sleep(200);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			try {
				InputStream in;
				File externalFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + FirmwareFile.FW_FILENAME);
				
				// A readable image at the root of external storage takes priority over the image
				// bundled as a raw resource.
				if(externalFile.exists() && externalFile.canRead()){
					Log.i(tag, "\u68c0\u67e5\u5230SD\u5361\u5b58\u5728\u56fa\u4ef6\u6587\u4ef6\uff0c\u4eceSD\u5361\u8bfb\u53d6");
					in = new FileInputStream(externalFile);
				}else{
					Log.i(tag, "\u4ece\u7a0b\u5e8f\u8d44\u6e90\u8bfb\u53d6\u56fa\u4ef6\u6587\u4ef6");
					in = getApplicationContext().getResources().openRawResource(R.raw.nm_248r);
				}
				
				OutputStream out = openFileOutput(FirmwareFile.FW_FILENAME, Context.MODE_WORLD_READABLE);
				byte[] data = new byte[1024];
				int len;
				long count = 0;
				// read returns -1 at end of stream, which ends the loop; reads of 0 bytes write
				// nothing. count is the total bytes copied.
				do {
					len = in.read(data);
					if (len > 0) {
						out.write(data, 0, len);
						count += len;
					}
				} while (len > -1);
				Log.i(tag, "\u56fa\u4ef6\u5199\u5165\u7a0b\u5e8f\u76ee\u5f55\u5927\u5c0f:"+count);
				in.close();
				out.close();
				
				UpdateFwActivity.this.log(getString(R.string.str_update_file));
			} catch (Exception e) {
				log("<font color='#7F0000'>" + e.getMessage()+"</font>");
				log("<font color='#7F0000'>" + getString(R.string.str_update_fileread) + "</font>");
				// On any copy failure the error is logged and the update is not started, so
				// mWritting stays false.
				return;
			}
			mDoReConnTimes = 0;  //重连计数归零
			// Set before the native flow starts, so Back and onStop already treat the update as
			// running.
			mWritting = true;
			UpdateFwActivity.this.log("<font color='#7F0000'>" + getString(R.string.str_update_ware) +  "</font>");
			// The native flow runs on this worker thread and reports progress through
			// CallBackUpdateEvent.
			startUpdateFlow(file.getAbsolutePath());
			
		}
	}

	/**
	 * Turns an update event into message 100 for the handler and always returns 0. Events 1 and 4
	 * ignore msgStr and use val as an index into jni_msgs; every done keyword found is wrapped in
	 * green and every fail keyword in red. Other events pass msgStr through, with val in arg2.
	 */
	public int CallBackUpdateEvent(int event, int val, String msgStr) {
		String txt = msgStr;
		
		Message msg = new Message();
		msg.what = 100;
		msg.arg1 = event;
		msg.arg2 = val;

        if(event == 1 || event == 4){
            txt = jni_msgs[val];
            for(String v : msg_key_done){
                if(txt.indexOf(v) >= 0){
                    txt = txt.replace(v, "<font color='#007F00'>" + v + "</font>");
                }
            }
            for (String v : msg_key_fail) {
                if(txt.indexOf(v) >= 0){
                    txt = txt.replace(v, "<font color='#7F0000'>" + v + "</font>");
                }
            }
        }
		msg.obj = txt;
		mHandler.sendMessage(msg);
		
		return 0;
	}

	public boolean CallBackSendData(byte[] data, int len) {
		// Only the first len bytes are sent; the return value is whatever mSppObj.write reports.
		byte[] val = Arrays.copyOfRange(data, 0, len);
		return mSppObj.write(val);
	}
	
	private class MHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The adapter is created on the first list update and only refreshed after that.
				if(mLvAdapter == null) {
					mLvAdapter = new DetailAdapter(mDevices);
					mListView.setAdapter(mLvAdapter);
				} else { 
					mLvAdapter.notifyDataSetChanged();
				}
				switch(msg.arg1){
				case 1:
					UpdateFwActivity.this.log(getString(R.string.update_device) + " " + "<font color='#007FFF'>" + (String)msg.obj + " " + "</font>" +getString(R.string.update_connect)+ "<font color='#007F00'>" +" " + getString(R.string.str_update_success) + "</font>");
					break;
				case 2:
					UpdateFwActivity.this.log(getString(R.string.update_device) + " " + "<font color='#007FFF'>" + (String)msg.obj + " " + "</font>" + " <font color='#FF7F00'>" +" " +getString(R.string.update_disconnect) + "</font>");
					break;
				default:
					break;
				}
				break;

			case 2:
				switch(msg.arg1){
				case 0:
					UpdateFwActivity.this.log(getString(R.string.update_search) + " " + "<font color='#00007F'>" + getString(R.string.update_search_begin) + "</font>");
					break;
				case 1:
					UpdateFwActivity.this.log(getString(R.string.update_search) + " "  + "<font color='#00007F'>" + getString(R.string.update_search_end) + "</font>");
					break;
				default:
					break;
				}
				break;
			case 21:
				Toast.makeText(getApplicationContext(), UpdateFwActivity.this.getString(R.string.str_updateonlybt2), Toast.LENGTH_SHORT).show();
				break;
			case 22:
				for (SampleBluetoothDevice v : mDevices) {
					if(v.getAddress().equals(mDefConnDevAddr)){
						if(!mConnected){
							mSppObj.doConnect(v.getDevice());
						}
					}
				}
				break;
				
			case 100:
				switch(msg.arg1){
				case 1:
					UpdateFwActivity.this.log((String)msg.obj);
					break;
				case 2:
					// Event 2 starts the run: the list is swapped for the progress view and a
					// small nonzero progress is shown at once.
					mTotalSize = msg.arg2;
					mListView.setVisibility(View.GONE);
					mTaskView.setVisibility(View.VISIBLE);
					mTaskView.setProgress(0.01);
					break;
				case 3:
					// Bytes done as a percentage. Example: 10240 of a 40960 total gives 25.0.
					double progress = msg.arg2 * 100.0 / mTotalSize;
					mTaskView.setProgress(progress);
					break;
				case 4:
					mTaskView.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					// Event 4 ends the run: the list is shown again, writing is cleared, the final
					// message is logged and the link is closed.
					mWritting = false;
					UpdateFwActivity.this.log((String)msg.obj);
					mSppObj.cancel();
					break;
				case 5:
					// Reconnect requests escalate. Requests 1 and 2 reconnect only if the link is
					// down. Request 3 and any from 5 on reconnect if the link is down, else cancel
					// it. Request 4 closes any open link and turns the adapter off, and request 6
					// turns it back on.
					mDoReConnTimes++ ;
					Log.i(tag, "\u7b2c"+mDoReConnTimes+"\u6b21 \u5c1d\u8bd5\u91cd\u8fde\u8bbe\u5907");
					if(mDoReConnTimes == 4){
						if(mConnected) mSppObj.cancel();
						Log.i(tag, "\u5c1d\u8bd5\u5173\u95ed\u84dd\u7259\u9002\u914d\u5668");
						mSppObj.turnOffBlueTooth();
					} else if(mDoReConnTimes == 6){
						Log.i(tag, "\u91cd\u65b0\u6253\u5f00\u84dd\u7259\u9002\u914d\u5668");
						mSppObj.trunOnBluetooth();
					} else if(mDoReConnTimes > 2){
						if(!mConnected) {
							Log.i(tag, "\u7b2c"+mDoReConnTimes+"\u6b21 \u8bbe\u5907\u5c1a\u672a\u8fde\u63a5\uff0c\u91cd\u65b0\u8fde\u63a5");
							mSppObj.doReconnect();
						}else{
							mSppObj.cancel();
						}
					}else{
						if(!mConnected) {
							Log.i(tag, "\u7b2c"+mDoReConnTimes+"\u6b21 \u8bbe\u5907\u5c1a\u672a\u8fde\u63a5\uff0c\u91cd\u65b0\u8fde\u63a5");
							mSppObj.doReconnect();
						}
					}
					break;
                case 6:
                    // arg2 packs the version as major in the high byte and minor in the low byte.
                    // Example: 0x0203 (515) gives 2 and 3, logged as "2.03".
                    short vmajor = (short)(msg.arg2 >> 8);
                    short vminor = (short)(msg.arg2 & 0xFF);
                    log(getString(R.string.str_fw_file_ver) + "<font color='#00007F'>" + String.format("%d.%02d", vmajor, vminor) + "</font>");
                    break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Implemented in the native library loaded below; startUpdateFlow takes the path of the copied
	 * firmware file.
	 */
	private native void startUpdateFlow(String fwfile);
	private native void onRecvData(byte[] data, int len);
	
	static{
		// Runs once when the class is initialized, so the native methods are bound before any
		// instance exists.
		System.loadLibrary("sppfw");
	}
}
