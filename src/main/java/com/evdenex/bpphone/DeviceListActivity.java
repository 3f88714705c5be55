/*
 * Lets the user pick a nearby NM_BTHP phone device and returns its address to the caller as the
 * activity result. In classic mode it runs BluetoothAdapter discovery. When NmblueService.bOpenBT4
 * is set it also binds NmblueService and lets the user switch between classic discovery and the
 * service's LE scan. Both searches feed one NmPhoneListAdapter through a receiver that filters
 * names, scales signal strength to 0–100 and merges devices by address. Picking a row stops
 * scanning and finishes with the address, a pair flag and a version string.
 */
package com.evdenex.bpphone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.entity.NmPhoneDev;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;

/**
 * This Activity lists devices detected in the area after discovery.
 * When a device is chosen by the user, the MAC address of the device
 * is sent back to the parent Activity in the result Intent.
 */
public class DeviceListActivity extends Activity {
    /** Tag for Log */
    private static final String TAG = "DeviceListActivity";
    private static final boolean D = true;
    /** Return Intent extra */
    public static String EXTRA_DEVICE_ADDRESS = "设备地址";
    /**
     * Result extra keys. The pair flag is always the string "true".
     */
    public static String EXTRA_DEVICE_PAIR = "是否配对";
    /**
     * Holds "2.1" for a device picked from the classic list and "4" for one from the LE list.
     */
    public static String EXTRA_DEVICE_VER = "蓝牙版本";

    /** 存放所有搜索到的设备 */
    private ArrayList<NmPhoneDev> NMPhoneDevices= new ArrayList<NmPhoneDev>();  
    /** Member fields */
    private BluetoothAdapter mBtAdapter;
    
    private Button Scan_QR;
    private Button rsSearch;
    private ListView newDevicesListView, bleDeviceList;
    private LinearLayout device2, device2and4;
    
    private Button mDevice2, mDevice4;
    // Member object for the device service
    private NmblueService myService;
    
    //标志设备是否正在搜索
    private boolean isSearch2;
    /**
     * One adapter backs both list views, so every mode switch or rescan clears it. Which view is
     * visible tells which search its rows came from.
     */
    private NmPhoneListAdapter mNmPhoneListAdapter;
    
    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
        	// Runs only in LE mode, after the bindService call in onCreate; myService stays null
        	// until then. A failed initialize closes the picker with RESULT_CANCELED.
        	myService = ((NmblueService.MyBinder) service).getService();
            if (!myService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        	myService = null;
        }
    };
    
    
    // The on-click listener for all devices in the ListViews
 	// 蓝牙设备单击列表项后将地址传递给主界面。
 	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
 		// Classic list click. It stops whichever search the mode uses before returning the address
 		// with version "2.1".
 		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Cancel discovery because it's costly and we're about to connect
 			if(NmblueService.bOpenBT4)
 				myService.StopScanPhone();
 			else
 				mBtAdapter.cancelDiscovery();

 			NmPhoneDev device = mNmPhoneListAdapter.getDevice(position);
 			if (device != null)
 			{
 				// Get the device MAC address
 				String address = device.getPhoneAddress();

 				// Create the result Intent and include the MAC address
 				Intent intent = new Intent();
 				intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
 				intent.putExtra(EXTRA_DEVICE_PAIR, "true");
 				intent.putExtra(EXTRA_DEVICE_VER, "2.1");

 				// Set result and finish this Activity
 				setResult(Activity.RESULT_OK, intent);
 				finish();
 			}
 		}
 	};

 	

     /**
      * Called when the activity is first created.
      */
 	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 指定布局文件
        setContentView(R.layout.device_list);
        // 设置返回值 RESULT_CANCELED
        setResult(Activity.RESULT_CANCELED);
        
        // bOpenBT4 fixes the mode for the activity's life. Only LE mode binds the service, and
        // onDestroy unbinds under the same flag.
        if(NmblueService.bOpenBT4)
        {
        	final BluetoothManager bluetoothManager =
        			(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        	mBtAdapter = bluetoothManager.getAdapter();
        	
        	Intent gattServiceIntent = new Intent(this, NmblueService.class);
        	bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }
	    else
	    {
	    	// Set up Bluethooth adapter
	    	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	    }
        
        device2 = (LinearLayout) findViewById(R.id.device2);
        device2and4 = (LinearLayout) findViewById(R.id.device2and4);
        Scan_QR =(Button) findViewById(R.id.Scan_QR_code);
        rsSearch = (Button) findViewById(R.id.rsSearch);
        mDevice2 = (Button) findViewById(R.id.btDevice2);
		mDevice4 = (Button) findViewById(R.id.btDevice4);
        // LE mode shows the pair of mode buttons; classic mode shows only the classic layout.
        if(NmblueService.bOpenBT4)
		{	
			device2.setVisibility(View.GONE);
			device2and4.setVisibility(View.VISIBLE);
		}
		else
		{
			device2.setVisibility(View.VISIBLE);
			device2and4.setVisibility(View.GONE);
		}
        
        // Switches to QR scanning and closes this picker, which therefore returns RESULT_CANCELED
        // to its caller.
        Scan_QR.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DeviceListActivity.this, CaptureActivity.class);
				startActivity(intent);
				finish();
			
			}
		});
        // Starts disabled because onStart always begins with classic discovery. The two buttons
        // work as a toggle in which the disabled one marks the active mode.
        mDevice2.setEnabled(false);
        mDevice2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The pair flips only while the pressed button is still enabled.
				if (mDevice2.isEnabled())
				{
					mDevice2.setEnabled(false);
					mDevice4.setEnabled(true);
				}
				newDevicesListView.setVisibility(View.VISIBLE);
				bleDeviceList.setVisibility(View.GONE);
				
				// The LE scan is stopped before classic discovery so only classic results fill the
				// shared adapter.
				myService.StopScanPhone();
				// Clearing before the new search keeps rows from the previous mode out of the
				// list.
				mNmPhoneListAdapter.clear();
				if(mBtAdapter!=null)
				{
	            	mBtAdapter.startDiscovery();
	            	isSearch2 = true;
	            }
			}
		});
        
        mDevice4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mDevice4.isEnabled())
				{
					mDevice2.setEnabled(true);
					mDevice4.setEnabled(false);
				}
				// Cancels classic discovery and clears isSearch2 so the rescan button then
				// restarts the LE scan instead.
				if(mBtAdapter.isDiscovering())
        		{
            		mBtAdapter.cancelDiscovery();
            	}
				isSearch2 = false;
				
				newDevicesListView.setVisibility(View.GONE);
				bleDeviceList.setVisibility(View.VISIBLE);
				mNmPhoneListAdapter.clear();
				myService.StartScanPhone();
			}
		});
        
		// Restarts the current search and clears the list in between so stale rows vanish. Classic
		// mode always rediscovers; in LE mode isSearch2 chooses between classic discovery and the
		// LE scan.
		rsSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!NmblueService.bOpenBT4)
				{
					if(mBtAdapter.isDiscovering()) 
						mBtAdapter.cancelDiscovery(); 
					bleDeviceList.setVisibility(View.GONE); 
					mNmPhoneListAdapter.clear(); 
					mBtAdapter.startDiscovery();
				}
				else 
				{
					if(isSearch2) 
					{ 
						mBtAdapter.cancelDiscovery(); 
						mNmPhoneListAdapter.clear(); 
						mBtAdapter.startDiscovery(); 
					} 
					else if(!isSearch2) 
					{ 
						myService.StopScanPhone(); 
						mNmPhoneListAdapter.clear(); 
						myService.StartScanPhone(); 
					} 
				}
			}
			
		});
        
		// Constructing the adapter also replaces NMPhoneDevices with a new empty list. It must
		// exist before the list views and click handlers use it.
		mNmPhoneListAdapter = new NmPhoneListAdapter();
        // Find and set up the ListView for discovered devices
        newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNmPhoneListAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);
        
        bleDeviceList=(ListView)findViewById(R.id.ble_devices);
        bleDeviceList.setAdapter(mNmPhoneListAdapter);
        // LE list click. It gives the same result as a classic click but with version "4".
        bleDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				
					myService.StopScanPhone();
				
                NmPhoneDev device = mNmPhoneListAdapter.getDevice(position);
                if(device!=null)
                {
                	// Get the device MAC address
                	String address = device.getPhoneAddress();

                    // Create the result Intent and include the MAC address
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                    intent.putExtra(EXTRA_DEVICE_PAIR, "true");
					intent.putExtra(EXTRA_DEVICE_VER, "4");
                    // Set result and finish this Activity
                    setResult(Activity.RESULT_OK, intent);
                    finish();        	
                }
			}
		
        });
        
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        // Covers classic discovery results and completion. The LE result action is registered
        // separately in onResume.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        mNmPhoneListAdapter.notifyDataSetChanged();
    }


    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        // isSearch2 ends true even when there is no adapter, so the LE-mode rescan button then
        // targets classic discovery.
        Log.d(TAG, "doDiscovery()");

        // If we're already discovering, stop it
        if(mBtAdapter!=null&&mBtAdapter.isDiscovering()) {
        	mBtAdapter.cancelDiscovery();
        	isSearch2 = false;
        }
        
        newDevicesListView.setVisibility(View.VISIBLE);
        bleDeviceList.setVisibility(View.GONE);
        mNmPhoneListAdapter.clear();
        // Request discover from BluetoothAdapter
        if(mBtAdapter!=null) {
        	mBtAdapter.startDiscovery();
        }
        
        //标志设备被搜索
        isSearch2 = true;
    }

    
    /**
     * 蓝牙设备列表adapter。
     */
    private class NmPhoneListAdapter extends BaseAdapter {
        private LayoutInflater  mInflator;
        public NmPhoneListAdapter() {
        	NMPhoneDevices = new ArrayList<NmPhoneDev>();
            mInflator = DeviceListActivity.this.getLayoutInflater();
        }
        // 同一地址的设备替换原有项，否则追加到末尾
        public void addDevice(NmPhoneDev device) {
    		// Keeps a device's position on updates. With [A, B, C] and a new reading for B, the
    		// loop stops at 1, removes B and inserts the new entry at 1. With no match, i equals
    		// the size and the device is appended.
    		int i = 0;
    		for(i = 0; i < NMPhoneDevices.size(); i++)
    		{
    			NmPhoneDev dev = NMPhoneDevices.get(i);
    			if(dev.getPhoneAddress().equals(device.getPhoneAddress()))
    			{
    				NMPhoneDevices.remove(i);
    				break;
    			}
    		}
    		        	
    		NMPhoneDevices.add(i, device);
    	}

        public NmPhoneDev getDevice(int position) {
        	return NMPhoneDevices.get(position);
        }

        public void clear() {
        	NMPhoneDevices.clear();
        }

        @Override
        public int getCount() {
        	return NMPhoneDevices.size();
        }

        @Override
        public Object getItem(int i) {
        	return NMPhoneDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, which change when the list is cleared or grows.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Inflates and caches the child views once per row view. Recycled views reuse the
                // holder stored in their tag.
                view = mInflator.inflate(R.layout.dlist_item, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceRssi = (ImageView) view.findViewById(R.id.rssi);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            NmPhoneDev device = NMPhoneDevices.get(position);
            // Maps the 0–100 strength to four icons: 30 gets signal_1 and 80 gets signal_3. Values
            // of 20 or below set no background.
            if(device.getDeviceRssi() > 20 && device.getDeviceRssi() <= 40) {
            	viewHolder.deviceRssi.setBackgroundResource(R.drawable.stat_sys_wifi_signal_1);
            } else if(device.getDeviceRssi() > 40 && device.getDeviceRssi() <= 60) {
            	viewHolder.deviceRssi.setBackgroundResource(R.drawable.stat_sys_wifi_signal_2);
            } else if(device.getDeviceRssi() > 60 && device.getDeviceRssi() <= 80) {
            	viewHolder.deviceRssi.setBackgroundResource(R.drawable.stat_sys_wifi_signal_3);
            } else if(device.getDeviceRssi() > 80 && device.getDeviceRssi() <= 100) {
            	viewHolder.deviceRssi.setBackgroundResource(R.drawable.stat_sys_wifi_signal_4);
            }
            
            String DeviceName=device.getPhoneName();
            viewHolder.deviceName.setText(DeviceName);
            
            viewHolder.deviceAddress.setText(device.getPhoneAddress());
            return view;
        }
    }
    
    /**
     * Holds a row's child views so getView skips findViewById on recycled rows.
     */
    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        ImageView deviceRssi;
    }
    
    // The BroadcastReceiver that listens for discovered devices and
    // changes the title when discovery is finished
    // 接收广播，如扫描到设备后的设备MAC地址。
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Serves two sources: the service's LE result broadcast, and the classic ACTION_FOUND
            // and DISCOVERY_FINISHED broadcasts.
            String action = intent.getAction();

        	// LE result. The device arrives as a serializable extra. Anything missing, of the
        	// wrong type or without an address is ignored.
        	if("com.newmin.bluetooth.le.ACTION_FIND_BTDEVICE".equals(action))
        	{
        		NmPhoneDev device = null;
        		try {
        			Object extra = intent.getSerializableExtra("com.newmin.bluetooth.le.BT_PHONE_DEVICE");
        			if (extra instanceof NmPhoneDev)
        				device = (NmPhoneDev) extra;
        		} catch (RuntimeException e) {
        			Log.w(TAG, "Unable to read device extra", e);
        		}
        		if (device == null || device.getPhoneAddress() == null)
        			return;
        		String name = device.getPhoneName();
        		NmPhoneDev mDev = new NmPhoneDev();
        		mDev.setPhoneAddress(device.getPhoneAddress());
        		if(name == null)
        			mDev.setPhoneName(getString(R.string.UnknowName));
        		else
        		{
        			// After CR and LF are removed, only names that end in "b" and contain
        			// "NM_BTHP" are listed. A null name is shown as the unknown-name string.
        			name = name.replaceAll("\r", "");
        			String val = name.replaceAll("\n", "");
        			if(!val.endsWith("b"))return;
        			if(!val.contains("NM_BTHP"))return;
        			else mDev.setPhoneName(val);
        		}

        		int rssi = device.getDeviceRssi();
        		// Shifts the reading onto a 0–100 scale. -70 becomes 80; -30 becomes 120 and is
        		// capped at 100; -160 becomes -10 and is raised to 0.
        		rssi += 150;
        				
        		if(rssi > 100) {
        			rssi = 100;
        		}
        		if(rssi < 0) {
        			rssi = 0;
        		}
        		mDev.setDeviceRssi(rssi);
        		mNmPhoneListAdapter.addDevice(mDev);
        		mNmPhoneListAdapter.notifyDataSetChanged();
        	}
            // When discovery finds a device
        	
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            	// The compound add narrows back to short. The same 0–100 mapping as in the LE
            	// branch follows.
            	short rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
            	rssi += 150;

        		if(rssi > 100) {
        			rssi = 100;
        		}
        		if(rssi < 0) {
        			rssi = 0;
        		}
        		Log.i(TAG, "Address1 ->" + device.getAddress() + ", Name ->" + device.getName());
        		
            	// Named devices without ':' are listed only when the name ends in "a" and contains
            	// "NM_BTHP"; all others are dropped.
            	if (device.getName() != null && !device.getName().contains(":")){
            	
            		if( device.getName().endsWith("a")
            				&& device.getName().contains("NM_BTHP") ){
                		NmPhoneDev nmDev = new NmPhoneDev();
                		nmDev.setPhoneAddress(device.getAddress());
                		nmDev.setPhoneName(device.getName());
                		Log.i(TAG, "Address ->" + device.getAddress() + ", Name ->" + device.getName());
                		nmDev.setDeviceRssi(rssi);
                    	mNmPhoneListAdapter.addDevice(nmDev);
                    	mNmPhoneListAdapter.notifyDataSetChanged();
                	}
            	}
            	else {
            		// Devices with no name, or with a name containing ':', are always listed under
            		// the unknown-name string.
            		NmPhoneDev nmDev = new NmPhoneDev();
            		nmDev.setPhoneAddress(device.getAddress());
            		nmDev.setPhoneName(getString(R.string.UnknowName));
            		Log.i(TAG, "Address ->" + device.getAddress() + ", Name ->" + device.getName());
            		nmDev.setDeviceRssi(rssi);
                	mNmPhoneListAdapter.addDevice(nmDev);
            		mNmPhoneListAdapter.notifyDataSetChanged();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Classic discovery ended. The list keeps its rows until the next search clears
                // it.
                setProgressBarIndeterminateVisibility(false);
                setTitle("选择要连接的设备");
            }
        }
    };
    protected void onRestart() {
		super.onRestart();
	}
	
	
	protected void onResume() {
		super.onResume();
		// Adds the LE result action, and runs again on every resume.
		registerReceiver(mReceiver, makeGattUpdateIntentFilter());
	}
	
	
	protected void onPause() {
		super.onPause();
	}
	
    @Override
    protected void onDestroy() {
        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }

        // Stop scanning and unbind the service
        if(NmblueService.bOpenBT4) {
        	// In LE mode the scan is stopped before unbinding, so no further results arrive for
        	// this activity; before the service connects there is no scan to stop.
        	if (myService != null)
        		myService.StopScanPhone();
        	
			unbindService(mServiceConnection);
        }
        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);

        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
        // Runs each time the activity becomes visible, so the list is rebuilt from a fresh classic
        // search every time: an LE scan still running stops and the mode buttons show classic.
        if (myService != null)
        	myService.StopScanPhone();
        mDevice2.setEnabled(false);
        mDevice4.setEnabled(true);
        mNmPhoneListAdapter.clear();
        doDiscovery();
    }
    
 // 监听返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;

		// Back finishes with the current result, which is RESULT_CANCELED unless a row was already
		// chosen.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.finish();
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
    /**
     * Matches only the service's LE result action.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.newmin.bluetooth.le.ACTION_FIND_BTDEVICE");
        return intentFilter;
    }
}
