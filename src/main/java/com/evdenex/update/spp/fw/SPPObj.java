/*
 * Wraps the Android Bluetooth adapter for a serial-port link: it runs discovery, opens one RFCOMM
 * connection at a time on a background thread, and passes framed incoming data to callbacks. A
 * broadcast receiver, registered in the constructor, turns discovery, bond and ACL broadcasts into
 * found, scan-state, connect and disconnect callbacks. The same receiver records the last ACL
 * device so doReconnect can use it. The connection thread owns the socket and its streams, while
 * write and cancel reach into it from the caller's thread. Callbacks are plain fields, so events
 * arriving before a setter is called are dropped.
 */
package com.evdenex.update.spp.fw;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

public class SPPObj {
private static final String tag = "SPPObj";	
/**
 * Standard serial port profile UUID; used both to filter bonded devices and to create the RFCOMM
 * socket.
 */
private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
/**
 * Exact byte sequence that write treats specially: after sending it, the connection is closed.
 */
private static final byte BYTE_CMD_ENT_UP[] = "#030C9551BC".getBytes();
private Context mContext = null;
private BluetoothAdapter mAdapter = null;
private IntentFilter mFilter = new IntentFilter();
/**
 * Set from ACL connect and disconnect broadcasts; stays null until one arrives, so doReconnect
 * does nothing before then.
 */
private BluetoothDevice mLastDevice = null;
/**
 * Holds at most one connection thread; doConnect replaces it only once the previous one has
 * terminated.
 */
private ThreadConnect mThreadConnect;
private BluetoothDeviceFoundCallBack mFoundCallBack = null;
private BluetoothScanStateCallBack  mScanCallStateCallBack = null;
private BluetoothDeviceConnectCallBack mConnectCallBack = null;	
private BluetoothDeviceDisConnectCallBack mDisConnectCallBack = null;
private BluetoothDeviceReceiveCallBack mReceiveCallBack = null;

	SPPObj(Context context) {
		this.mContext = context;
		
		mFilter.addAction(BluetoothDevice.ACTION_FOUND);
		mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		mFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// The receiver is registered before the adapter lookup, so broadcasts are handled even
		// when no adapter is found, but callbacks fire only once they are set.
		mContext.registerReceiver(this.mReceiver, this.mFilter);		
		
		this.mAdapter = BluetoothAdapter.getDefaultAdapter();
		if( this.mAdapter == null ) {
			Log.e( tag,"Unable to obtain a BluetoothAdapter." );
		} else {
			if( !this.mAdapter.isEnabled() ) {
				Log.w( tag, "open Bluetooth" );
				// enable only requests power-on and returns before the radio is up; isInitOk
				// reports just that an adapter exists, not that it is on.
				this.mAdapter.enable();
			}
		}
			
	}
	
	public boolean isInitOk() {
		return (this.mAdapter != null);
	}
	
    // 设置座位扫描发现设备, 的回调函数
	public void setOnFound( BluetoothDeviceFoundCallBack l ) {
		this.mFoundCallBack = l;
	}
	
    // 设置座位扫描过程状态, 的回调函数  "0:开始扫描, 1 扫描完成"
	public void setOnScanState( BluetoothScanStateCallBack l) {
		this.mScanCallStateCallBack = l;
	}
	
    // 设置座位连接成功后, 的回调函数  
	public void setOnConnected( BluetoothDeviceConnectCallBack l ) {
		this.mConnectCallBack = l;
	}
	
    // 设置蓝牙断开连接后, 的回调函数  
	public void setOnDisConnected( BluetoothDeviceDisConnectCallBack l ) {
		this.mDisConnectCallBack = l;
	}
	
    // 设置 设置从蓝牙端发送回来的数据, 的回调函数  
	public void setOnReceiveData( BluetoothDeviceReceiveCallBack l ) {
		this.mReceiveCallBack = l;
	}
	
	public boolean isScanning() {
		return this.mAdapter==null ? false : this.mAdapter.isDiscovering();
	}
	
	/**
	 * Reports through the found callback each bonded device that advertises the SPP UUID; devices
	 * with no cached UUIDs are skipped, and a device listing the UUID twice is reported twice.
	 */
	public void getBondedDevices() {
		if( this.mAdapter == null ) return;
		Set<BluetoothDevice> devices = this.mAdapter.getBondedDevices();
		for (BluetoothDevice dev : devices) {
			ParcelUuid[] uuids = dev.getUuids();
			if (uuids != null) {
				for (ParcelUuid uuid : uuids) {
					if (uuid.getUuid().equals(SPP_UUID)) {
						if( this.mFoundCallBack != null ) {
							this.mFoundCallBack.onFound( new SampleBluetoothDevice(dev) );
						}
					}
				}
			}
		}		
	}
	
	// 开始扫描
	public void startScan() {
		if( this.mAdapter == null ) return;		
		
		// Returns early while discovery runs, so bonded devices are not reported again for the
		// same scan.
		if( this.mAdapter.isDiscovering() ) return;		
		
		Set<BluetoothDevice> devices = this.mAdapter.getBondedDevices();
		for (BluetoothDevice dev : devices) {
			ParcelUuid[] uuids = dev.getUuids();
			if (uuids != null) {
				for (ParcelUuid uuid : uuids) {
					if (uuid.getUuid().equals(SPP_UUID)) {
						if( this.mFoundCallBack != null ) {
							this.mFoundCallBack.onFound( new SampleBluetoothDevice(dev) );
						}
					}
				}
			}
		}
		// Discovered devices arrive later through the receiver as ACTION_FOUND and go to the same
		// found callback, after the bonded ones.
		this.mAdapter.startDiscovery();		
	}
	
	public void stopScan() {
		if( this.mAdapter == null ) return;
		if( this.mAdapter.isDiscovering() ) {
			this.mAdapter.cancelDiscovery();
		}
	}
	
	public void turnOffBlueTooth() {
		this.cancel();
		if( this.mAdapter!=null) {
			this.mAdapter.disable();
		}
	}
	
	public void trunOnBluetooth() {
		if( this.mAdapter!=null) {
			this.mAdapter.enable();
		}
	}
	
	public void doReconnect() {
		Log.d( tag, "用户请求重新连接" );
		if( this.mLastDevice !=null ) {
			this.doConnect( this.mLastDevice );
		}
	}
	
	/**
	 * If a connection thread exists and has not terminated, this call only cancels it and returns
	 * without connecting. A new thread for dev starts only when none exists or the old one has
	 * terminated.
	 */
	public void doConnect( BluetoothDevice dev ) {
		this.stopScan();	
		if( this.mThreadConnect != null && 
			(this.mThreadConnect==null || mThreadConnect.getState()!=Thread.State.TERMINATED) ) {
			this.mThreadConnect.cancel();
		} else {
			this.mThreadConnect = new ThreadConnect(dev);
			this.mThreadConnect.start();
		}
	}
	
	/**
	 * Returns true only if at least one byte went to the output stream: with no thread or no open
	 * stream wc stays -1, and an empty buffer gives 0, so both cases return false.
	 */
	public boolean write( byte[] buffer ) {
		int wc = -1;
		
		boolean isUpCmd = Arrays.equals( buffer, BYTE_CMD_ENT_UP );		

		if( this.mThreadConnect!=null ) {
			 wc = this.mThreadConnect.write( buffer );
			 // Cancel runs after the write, so the command is sent before the link is closed.
			 if( isUpCmd ) {
				 Log.i(tag, "将要发送进入升级模式指令,SPPObj 将主动先断开蓝牙连接");
				 this.mThreadConnect.cancel();
			 }
		}
		return wc > 0;
	}
	
	public void cancel() {
		if( this.mThreadConnect!=null ) {
			this.mThreadConnect.cancel();
		}
	}
	
	/**
	 * Connects to one device, then loops reading from the socket until the stream ends, a read
	 * fails, or cancel is requested.
	 */
	private class ThreadConnect extends Thread {
	    private BluetoothSocket mSocket = null;
	    private BluetoothDevice mDevice = null;
	    private volatile InputStream mInput = null;
	    private volatile OutputStream mOutput = null;
        private volatile boolean mCancel = false;
        
        /**
         * Sets the flag and closes the input stream; the flag is checked only after a read
         * returns, so closing the stream is what ends a read that is waiting for data. Before run
         * has opened the streams, the socket is closed, which ends a connect under way.
         */
        public void cancel() {
			Log.d( tag, "用户请求关闭连接" );
			// 用户主动关闭
			this.mCancel = true;
	        try {
				if (mSocket != null && mInput != null) {
				    mInput.close();
				} else if (mSocket != null) {
				    mSocket.close();
				}
	        } catch( Exception ex ) { 
	        	ex.printStackTrace();
	        }
        }
        
        /**
         * Returns the buffer length after a write that did not throw, or -1 when the stream is not
         * open yet or the write failed.
         */
        public int write( byte[] buffer ) {
        	int wc = -1;
        	if( mOutput!=null ) {
        		try {
					mOutput.write( buffer );
					wc = buffer.length;
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        	return wc;
        }
        
		ThreadConnect( BluetoothDevice device ) {
			Log.d( tag, "Socket 线程 Create..." );			
			// 用来和设备交换数据的Socket
	        this.mDevice = device;
	        try {
	            // The socket is only created here; the blocking connect happens in run, on this
	            // thread rather than the caller's.
	            this.mSocket = this.mDevice.createRfcommSocketToServiceRecord( SPP_UUID );
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
		
		@Override
		public void run() {
			try {
                // A failed or cancelled connect closes the socket and ends the thread.
                this.mSocket.connect();
            } catch (Exception e) {				            	
                e.printStackTrace();                
                try {
                	this.mSocket.close();
                } catch (Exception ex) {
                	ex.printStackTrace();
                }
                return;
            }
			if( this.mSocket != null ) {
		        try {
		        	this.mInput = this.mSocket.getInputStream();
		        	this.mOutput = this.mSocket.getOutputStream();
		        	
		        	// Reassembly buffer for packets split across reads; it is emptied whenever a
		        	// packet is delivered or dropped.
		        	ByteArrayBuffer buffer = new ByteArrayBuffer(256);
		        	buffer.clear();
		        	
		        	int rc = -1;
		        	byte temp[] = new byte[512];
		        	do {	
		        	  Arrays.fill(temp, (byte)0);
		        	  // One read returns whatever bytes have arrived, which may be only part of a
		        	  // packet.
		        	  rc = this.mInput.read( temp );
		        	  if( rc > 0 ) {
				        String strOut = "";
				        // Hex dump for the log only; rc never exceeds temp.length, so the bound is
				        // just rc.
				        for( int i=0; i< (rc<=temp.length ? rc : temp.length); i++ ) {
							strOut += String.format("0x%02X", temp[i]) + " ";
						}
				        Log.i( tag, "Recv:" + strOut );
				        
				        // 收到正确数据?  0x40 (64) 是允许最大字节数

				        if( (temp[0] > 0 && temp[0] <= 64)  || buffer.length()!=0 ) {
				        	// A packet's first byte gives its payload length, and the whole packet
				        	// is that value plus 2 bytes. A read is accepted when that byte is 1
				        	// to 64 or a partial packet is pending. It is delivered at once when
				        	// the byte is 5 to 63 and the read is exactly byte+2 long, for example
				        	// first byte 10 and rc 12; this also discards any pending partial
				        	// data.
				        	if(  ( temp[0] > 4 && temp[0] < 64 ) && (temp[0]+2 == rc) ) {
				        		// 正常数据包
				        		Log.i( tag, "本次接收数据完整，发出" );
				        		buffer.clear();
				        		if( mReceiveCallBack != null ) {
				        			byte arg[] = Arrays.copyOfRange(temp, 0,rc);
				        			mReceiveCallBack.onRecv( arg );
				        		}
				        		continue;
				        	} 
				        	// 需要拼接
				        	Log.w( tag, "接收到不完整数据" );
				        	buffer.append(temp, 0 ,rc);
				        	// The expected length comes from the buffer's first byte, that is,
				        	// from the packet's first read, not from this read.
				        	int size = buffer.buffer()[0];
				        	
				        	// Example: first byte 10 in a 5-byte read gives size 10, and 5 < 12
				        	// keeps waiting; a following 7-byte read makes 12 and the packet is
				        	// delivered. Headers of 1 to 4 or 64 also complete through this path.
				        	if( buffer.length() == size + 2 ) {
				        		// 数据完整，发出
				        		Log.i( tag, "数据已凑足长度，发出" );
			        			if( mReceiveCallBack != null ) {
				        			byte arg[] = Arrays.copyOfRange(buffer.buffer(),0,buffer.length());			        			
			        				mReceiveCallBack.onRecv( arg );
			        			}
				        		buffer.clear();
				        		continue;
				        	}
				        	
				        	// Overshoot, for example 5 + 9 = 14 bytes against 12 expected, drops
				        	// everything buffered, including the new bytes.
				        	if( buffer.length() > size + 2 ) {
				        		// 拼接数据出错
				        		Log.w( tag, "拼接数据长度 > 首字节标示数据长度，数据已经错误了");
				        		buffer.clear();
				        		continue;
				        	}
				        } else {
				        	// Java bytes are signed, so a first byte above 127 is negative and
				        	// also ends up here.
				        	Log.w( tag, "接收到错误的数据,无前置数据 且 首字节值 超出 0 ~ 64 区间" );
				        }
		        	  }
		         
		        	} while( rc>0 && !mCancel );
		        } catch (IOException e) {
		            e.printStackTrace();
		        }		        
			
	            try {
	            	Log.d( tag, "Socket 线程退出" );
	            	// Reached after the loop ends or after a read throws, including the throw
	            	// caused by cancel closing the stream.
	            	if( this.mSocket.isConnected() ) {
	            		this.mSocket.close();            		
	            	}
				} catch (IOException e) {
					e.printStackTrace();
				}            	
		     }
		}
		
	}
	
	public interface BluetoothDeviceFoundCallBack {
		void onFound( SampleBluetoothDevice device );
	}
	
	public interface BluetoothScanStateCallBack {
		/**
		 * mode is 0 when discovery starts and 1 when it finishes.
		 */
		void onScanState( int mode );
	}
	
	public interface BluetoothDeviceConnectCallBack {
		void onConnected( SampleBluetoothDevice device );
	}
	
	public interface BluetoothDeviceDisConnectCallBack {
		void onDisConnected( SampleBluetoothDevice device );
	}
	
	// 设置从蓝牙设备端传输回来的数据, 的回调函数  
	public interface BluetoothDeviceReceiveCallBack {
		void onRecv( byte[] data );
	}
	
    // Receives discovery, bond and ACL connection broadcasts.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // RSSI is 0 when the broadcast carries none.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                Log.d( tag, "found addr=" + dev.getAddress() + " rssi=" + rssi + " name = " + dev.getName() );
                
                // 回调
                if( mFoundCallBack != null ) {
                	SampleBluetoothDevice sdev = new SampleBluetoothDevice( dev );
                	sdev.setRssi( rssi );
                	mFoundCallBack.onFound( sdev );
                }
            }
            
            // Bond changes are reported through the found callback, with a fresh snapshot of the
            // device's name, address and bond state.
            if( BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals( action ) ) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 回调
                if( mFoundCallBack != null ) {
                	mFoundCallBack.onFound( new SampleBluetoothDevice( dev ) );
                }
            }
            
            if( BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals( action ) ) {
            	// 扫描设备开始
                // 回调
                if( mScanCallStateCallBack != null ) {
                	mScanCallStateCallBack.onScanState( 0 );
                }            	
            }
            
            if( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action ) ) {  // DISCOVERY_FINISHED
            	// 扫描完成
                // 回调
                if( mScanCallStateCallBack != null ) {
                	mScanCallStateCallBack.onScanState( 1 );
                }            	
            }            
            
            if( BluetoothDevice.ACTION_ACL_CONNECTED.equals( action ) ) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // An ACL link to any device updates mLastDevice, not only a link opened through
                // this class.
                mLastDevice = dev; 

                // 回调
                if( mConnectCallBack != null ) {
                	SampleBluetoothDevice nDev = new SampleBluetoothDevice(dev);
                	nDev.setConnState( BluetoothProfile.STATE_CONNECTED );
                	mConnectCallBack.onConnected( nDev );
                }                
            }
            
            if( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals( action ) ) {
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                mLastDevice = dev;
                // 回调
                if( mDisConnectCallBack != null ) {
                	SampleBluetoothDevice nDev = new SampleBluetoothDevice(dev);
                	nDev.setConnState( BluetoothProfile.STATE_DISCONNECTED );
                	mDisConnectCallBack.onDisConnected( nDev );
                }                
            }
            
        }
    };		


}
