// Stand-in for the Baidu location SDK's LocationClient: hands on the last known fix of Android's
// LocationManager (GPS or network, the newer one), with city and address from Android's Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private final Context mContext;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStarted = false;

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	/** Starts the client and hands the current fix to the listeners; does nothing when started. */
	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		requestLocation();
	}

	public void stop() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Hands the current fix to the listeners on the main thread, as the SDK does. Returns 0 when
	 * asked, 1 when the client is not started. Without a fix the listeners hear nothing.
	 */
	public int requestLocation() {
		if (!mStarted) {
			return 1;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mStarted) {
					return;
				}
				BDLocation location = getLastKnownLocation();
				if (location == null) {
					return;
				}
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
		return 0;
	}

	/** The device's newest last known fix, or null when it has none. */
	public BDLocation getLastKnownLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location fix;
		try {
			fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (fix == null || (network != null && network.getTime() > fix.getTime())) {
				fix = network;
			}
		} catch (SecurityException e) {
			// no location permission
			return null;
		}
		if (fix == null) {
			return null;
		}
		String city = null;
		String addr = null;
		try {
			List<Address> addresses = new Geocoder(mContext, Locale.CHINA).getFromLocation(fix.getLatitude(),
					fix.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				city = address.getLocality();
				addr = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : city;
			}
		} catch (IOException e) {
			// no geocoder service: the fix has no address
		}
		return new BDLocation(fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), city, addr);
	}
}
