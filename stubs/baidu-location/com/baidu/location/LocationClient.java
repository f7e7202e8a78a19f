/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves and whose
 * location service cannot be had here. start() reports Android's last known location (with the
 * Geocoder's address when asked for) to the registered listeners on the main thread, then again
 * every scan span until stop(). Without a known location nothing is reported.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = locate();
			if (location != null) {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(report);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		try {
			for (String provider : manager.getProviders(false)) {
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (fix == null || last.getTime() > fix.getTime())) {
					fix = last;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		if (fix == null) {
			return null;
		}
		Address address = null;
		if (option.needAddress && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context, Locale.CHINA).getFromLocation(fix.getLatitude(),
						fix.getLongitude(), 1);
				address = found == null || found.isEmpty() ? null : found.get(0);
			} catch (Exception e) {
				address = null;
			}
		}
		if (address == null) {
			// Coordinates are passed on as Android's provider reports them, and option.coorType
			// and mode are never read. The Baidu SDK instead returns coordinates in the requested
			// coordinate type.
			return new BDLocation(fix.getLatitude(), fix.getLongitude(), null, null, null, null);
		}
		return new BDLocation(fix.getLatitude(), fix.getLongitude(), address.getAddressLine(0),
				address.getSubLocality(), address.getLocality(), address.getAdminArea());
	}
}
