/*
 * Stand-in for the Baidu location SDK (outside code that can't be had here): locates through
 * Android's own LocationManager and Geocoder. start() posts the work to the main thread, as the
 * SDK calls its listeners there (and NmblueService restarts the client from inside its callback).
 * The fix is the newest last known location of the network and passive providers, and of GPS when
 * the options open it; when there is one, every registered listener receives a BDLocation with its
 * latitude and longitude and, when the options ask for an address and a Geocoder answers with a
 * locality, its city (else null). With no location nothing is delivered. stop() and
 * unRegisterLocationListener end delivery.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String TAG = "LocationClient";

	private Context context;
	private LocationClientOption option = new LocationClientOption();
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	private Runnable locate = new Runnable() {
		@Override
		public void run() {
			if (!started)
				return;
			BDLocation location = locate();
			if (location != null) {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					if (started && listeners.contains(l))
						l.onReceiveLocation(location);
				}
			}
			if (started && option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		handler.post(locate);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(locate);
	}

	private BDLocation locate() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return null;
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.NETWORK_PROVIDER);
		providers.add(LocationManager.PASSIVE_PROVIDER);
		if (option.openGps)
			providers.add(LocationManager.GPS_PROVIDER);
		Location best = null;
		for (String p : providers) {
			Location l = null;
			try {
				l = lm.getLastKnownLocation(p);
			} catch (SecurityException e) {
				Log.w(TAG, "no permission for " + p);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "no provider " + p);
			}
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		if (best == null)
			return null;
		return new BDLocation(best.getLatitude(), best.getLongitude(),
				option.needAddress ? city(best) : null);
	}

	private String city(Location l) {
		if (!Geocoder.isPresent())
			return null;
		try {
			List<Address> list = new Geocoder(context).getFromLocation(l.getLatitude(), l.getLongitude(), 1);
			if (list != null && !list.isEmpty())
				return list.get(0).getLocality();
		} catch (Exception e) {
			Log.w(TAG, "geocoder: " + e);
		}
		return null;
	}
}
