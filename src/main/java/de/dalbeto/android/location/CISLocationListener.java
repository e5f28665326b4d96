package de.dalbeto.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import de.dalbeto.android.utils.VersionHelper_17;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Asks the LocationManager for updates while at least one callback tracks, and keeps the newest
 * fix for the engine.
 */
public class CISLocationListener implements LocationListener {

	private static final String LOG_TAG = "CISLocationListener";

	public interface Callback {
		void reportLocation(Location location);
	}

	private final Context _context;
	private final Set<Callback> _callbacks = new CopyOnWriteArraySet<Callback>();
	private Location _location;

	public CISLocationListener(Context context) {
		_context = context;
	}

	private LocationManager getLocationManager() {
		return (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void startTracking(Callback callback) {
		if (_callbacks.add(callback) && _callbacks.size() == 1) {
			try {
				for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
					if (getLocationManager().isProviderEnabled(provider)) {
						getLocationManager().requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
					}
				}
			} catch (SecurityException e) {
				Log.e(LOG_TAG, "No location permission", e);
			}
		}
	}

	public void stopTracking(Callback callback) {
		if (_callbacks.remove(callback) && _callbacks.isEmpty()) {
			getLocationManager().removeUpdates(this);
		}
	}

	/**
	 * The newest fix, or null before the first one.
	 */
	public Location getLocation() {
		if (_location != null) {
			Log.i(LOG_TAG, "Fix age: " + VersionHelper_17.getLocationLastFixDeltaSeconds(_location) + " s");
		}
		return _location;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location.getElapsedRealtimeNanos() == 0) {
			VersionHelper_17.setLocationElapsedRealtimeNanos(location);
		}
		_location = location;
		for (Callback callback : _callbacks) {
			callback.reportLocation(location);
		}
	}
}
