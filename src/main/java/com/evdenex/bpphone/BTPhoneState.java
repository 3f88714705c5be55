/*
 * Holds in-memory flags for one Bluetooth phone link: connection, address, BLE mode, auto-connect
 * and encryption status, plus the call flags off-hook, ringing, mute and plug-in. Each field is
 * read and written only through its getter and setter, with no synchronization. setISOffhook is
 * the only setter with a side effect: it records the call start time, so getStarUseTime returns 0
 * whenever no call is off-hook.
 */
package com.evdenex.bpphone;

import android.content.Context;

//BTPhone属性或者状态的读写方法
public class BTPhoneState {
	private boolean ISOffhook=false;
	private boolean ISRinging=false;
	private boolean ISMute = false;
	
	/**
	 * ISPlugin has no initializer, so it starts false like the other flags.
	 */
	private boolean ISPlugin;
	private long StarUseTime; 
	
	private String PhoneAddress="";
	private boolean Connected=false;
	private boolean IsBLE=false;
	private boolean AutoConnect=false;
	private boolean EncryptionOK=false;
	private Context context;
	
	public BTPhoneState(Context getcontext)
	{
		context=getcontext;
	}
	public final void setEncryptionOK(boolean value)
	{
		EncryptionOK=value;
	}
	public final boolean getEncryptionOK() { return EncryptionOK; }
	    
	public final void setAutoConnect(boolean value) {
		AutoConnect = value;
	}
	
	public final boolean getAutoConnect() { return AutoConnect; }
	public final void setConnected(boolean value)
	{
		Connected=value;
	}
	public final boolean getConnected() { return Connected; }
	
	public final void setPhoneAddress(String value)
	{
		PhoneAddress=value;
	}
	public final String getPhoneAddress() { return PhoneAddress; }
	
	public final void setIsBLE(boolean value) {IsBLE= value;}
	public final boolean getIsBLE() { return IsBLE; }
	
	public boolean getISOffhook() {
		return ISOffhook;
	}
	public void setISOffhook(boolean ISOffhook) {
		this.ISOffhook = ISOffhook;
		// Calling with true again restamps the time, so a repeated off-hook report restarts the
		// measured call duration; false always zeroes it.
		if(ISOffhook)
			StarUseTime=System.currentTimeMillis();//获得当前时间
		else 
			StarUseTime=0;
	}
	public boolean getISMute() {
		return ISMute;
	}
	public void setISMute(boolean bISMute) {
		ISMute = bISMute;
	}
	
	public long getStarUseTime() {
		return StarUseTime;
	}
	
	
	
	public boolean getISRinging() {
		return ISRinging;
	}
	public void setISRinging(boolean isRinging) {
		ISRinging = isRinging;
	}
	public boolean getISPlugin() {
		return ISPlugin;
	}
	public void setISPlugin(boolean bISPlugin) {
		ISPlugin = bISPlugin;
	}
}
