/*
 * Stand-in for the Baidu location SDK (outside code that can't be had here): the options
 * LocationClient reads. GPS is used only after setOpenGps(true); setIsNeedAddress decides whether
 * the city is looked up; a scan span of 1000 ms or more repeats the fix at that interval, a
 * smaller one gives a single fix. The coordinate type is kept but not applied: the stand-in
 * reports Android's own (WGS84) coordinates.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving
	}

	boolean openGps;
	LocationMode mode = LocationMode.Battery_Saving;
	String coorType;
	int scanSpan;
	boolean needAddress;
	boolean needDeviceDirect;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int span) {
		scanSpan = span;
	}

	public void setIsNeedAddress(boolean need) {
		needAddress = need;
	}

	public void setNeedDeviceDirect(boolean need) {
		needDeviceDirect = need;
	}
}
