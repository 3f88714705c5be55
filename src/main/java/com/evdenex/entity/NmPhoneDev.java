/*
 * Serializable snapshot of one phone device's state: connection, line plug-in and use, speaker
 * use, ringing and off-hook flags, plus its name, address and signal strength. Each setter stores
 * its value unchanged and each getter returns it. No field depends on another.
 */
package com.evdenex.entity;

import java.io.Serializable;

public class NmPhoneDev implements Serializable {
	
	/**
	 * 是否已连接
	 */
	private boolean Connected;
	/**
	 * 是否有线插入
	 */
	private boolean LinePlugin;
	/**
	 * 线上是否正在使用
	 */
	private boolean LineUsing;
	/**
	 * 扬声器是否正在使用
	 */
	private boolean SpeakUse;
	/**
	 * 是否有电话打来
	 */
	private boolean Ringing;
	/**
	 * 自己是否摘机
	 */
	private boolean HandshankOffhook;
	/**
	 * 设备名称
	 */
	private String PhoneName;
	/**
	 * 设备地址
	 */
	private String PhoneAddress;
	/**
	 * 信号强度
	 */
	private int DeviceRssi;
	
	/**
	 * Until set, the flags are false, the strings null and the signal strength 0.
	 */
	public NmPhoneDev() {
		super();
	}
	
	/**
	 * Signal strength is stored as given, with no range check.
	 */
	public int getDeviceRssi() {
		return DeviceRssi;
	}
	public void setDeviceRssi(int DeviceRssi) {
		this.DeviceRssi = DeviceRssi;
	}

	/**
	 * 是否已连接
	 */
	public final void setConnected(boolean value)
	{
		// The accessors are final, so subclasses cannot change how this state is stored or read.
		Connected = value;
	}
	
	public final boolean getConnected()
	{
		return Connected;
	}

	/**
	 * 是否有线插入
	 */
	public final void setLinePlugin(boolean value)
	{
		LinePlugin = value;
	}
	
	public final boolean getLinePlugin()
	{
		return LinePlugin;
	}

	/**
	 * 线上是否正在使用
	 */
	public final void setLineUsing(boolean value)
	{
		LineUsing = value;
	}

	public final boolean getLineUsing()
	{
		return LineUsing;
	}

	/**
	 * 扬声器是否正在使用
	 */
	public final void setSpeakUse(boolean value)
	{
		SpeakUse = value;
	}

	public final boolean getSpeakUse()
	{
		return SpeakUse;
	}

	/**
	 * 是否有电话打来
	 */
	public final void setRinging(boolean value)
	{
		Ringing = value;
	}

	public final boolean getRinging()
	{
		return Ringing;
	}

	/**
	 * 自己是否摘机
	 */
	public final void setHandshankOffhook(boolean value)
	{
		HandshankOffhook = value;
	}

	public final boolean getHandshankOffhook()
	{
		return HandshankOffhook;
	}

	/**
	 * 设备名称
	 */
	public final void setPhoneName(String value)
	{
		PhoneName = value;
	}

	public final String getPhoneName()
	{
		return PhoneName;
	}

	/**
	 * 设备地址
	 */
	public final void setPhoneAddress(String value)
	{
		PhoneAddress = value;
	}

	public final String getPhoneAddress()
	{
		return PhoneAddress;
	}
}
