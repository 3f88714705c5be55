/*
 * Stand-in for the Baidu location SDK (outside code that can't be had here): one fix as
 * LocationClient delivers it, with latitude, longitude and the city name (null when no address
 * was looked up or found).
 */
package com.baidu.location;

public class BDLocation {
	private double latitude;
	private double longitude;
	private String city;

	BDLocation(double latitude, double longitude, String city) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}
}
