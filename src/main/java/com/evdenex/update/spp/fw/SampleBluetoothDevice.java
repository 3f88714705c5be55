/*
 * Holds a snapshot of a BluetoothDevice taken when SPPObj reports it: the name with line breaks
 * removed, the address and the bond state, plus the RSSI and connection state that SPPObj sets
 * afterwards.
 */
package com.evdenex.update.spp.fw;

import android.bluetooth.BluetoothDevice;

public class SampleBluetoothDevice {

    private BluetoothDevice device;
    private String name;
    private String addr;
    private int bondState;
    private int connState;
    private int rssi;
    private int classType;
    
	SampleBluetoothDevice( BluetoothDevice dev ) {
		this.device = dev;		
		
		this.name = dev.getName();
		if( this.name!=null ) {
			// A missing name becomes an empty string, so getName never returns null.
			this.name = this.name.replaceAll("\r", "").replaceAll("\n", "");
		} else {
			this.name = "";
		}
		
		this.addr = dev.getAddress();
		this.bondState = dev.getBondState();
		this.connState = 0;
		this.rssi = 0;
		this.classType = 0;
	}
	
	public BluetoothDevice getDevice() {
		return this.device;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getAddress() {
		return this.addr;
	}
	
	public void setBondState( int state )  {
		this.bondState = state;		
	}
	
	public int getBondState() {
		// Reads the live bond state from the device on each call, so the value stored by the
		// constructor or setBondState is not what this returns.
		return this.device.getBondState();
	}
	
	public void setConnState( int state )  {
		this.connState = state;
	}
	
	public int getConnState() {
		return this.connState;
	}
	
	public void setRssi( int rssi ) {
		this.rssi = rssi;
	}
	
	public int getRssi() {
		return this.rssi;
	}
	
	/**
	 * Always 0, since nothing in this class assigns classType after construction.
	 */
	public int getClassType() {
		return this.classType;
	}
	
}
