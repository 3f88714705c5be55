/*
 * Stand-in for the Baidu location SDK (outside code that can't be had here): the callback through
 * which LocationClient hands its registered listeners a location, on the main thread.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
