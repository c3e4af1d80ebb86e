/*
 * Wraps the Android LocationManager to hand registered listeners a current location and to turn
 * coordinates into a readable address. runLocator first republishes any cached location and stops
 * if it is under five minutes old. Otherwise it takes the freshest last-known fix from the network
 * and GPS providers. Only when that fix is also stale, airplane mode is off and a provider is
 * enabled does it hold a partial wake lock and request live updates. The one-shot listener then
 * removes itself, releases the lock and stores the fix through setCurrentLocation, which stamps
 * the time and notifies every listener. cleanup is meant to be the last call.
 */
package com.ralrino.ivy.location;

import android.app.Service;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class LocationManagerWrapper {

	private static final Logger LOGGER = Logger.getLogger(LocationManagerWrapper.class);

	/**
	 * Network comes before GPS here, so requestLocationUpdates prefers network whenever both
	 * providers are enabled.
	 */
	private static final String[] PROVIDERS = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };

	private Location currentLocation;
	/**
	 * Stamped by setCurrentLocation. isActual uses the later of this stamp and the fix's own time,
	 * so a fix stored recently counts as actual even if the fix itself is older.
	 */
	private long currentLocationTime = 0;

	/**
	 * Passed as the minimum-distance argument, so any movement triggers an update.
	 */
	private static final int ACCURACY = 0;
	/**
	 * Passed as the minimum time between updates, in milliseconds.
	 */
	private static final int DETECTION_TIMEOUT = 30000;
	/**
	 * Five minutes in milliseconds (300000); any fix older than this is out of date.
	 */
	private static final int OUT_OF_DATE_TIMEOUT = 5 * 60 * 1000;
	private final LocationManager locationManager;
	/**
	 * Each callback unregisters the listener on the first fix, so one request yields at most one
	 * stored location.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(this);
			LOGGER.debug("Location updated by " + location.getProvider());
			// A wake lock that is not held throws when released; the catch also covers a timed
			// lock that expires between the check and the release.
			if (lock.isHeld()) {
				try {
					lock.release();
				} catch (Throwable th) {
					//silently
				}
			}
			setCurrentLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			LOGGER.debug("Location status changed to " + status);
		}

		@Override
		public void onProviderEnabled(String provider) {
			LOGGER.debug("Location provider " + provider + " enabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
			LOGGER.debug("Location provider " + provider + " disabled");
		}

	};
	/**
	 * Synchronized list because listeners can be added from another thread while
	 * fireLocationChanged iterates.
	 */
	private List<LocationChangedListener> listeners = Collections.synchronizedList(new ArrayList<LocationChangedListener>());
	private final Context context;
	/**
	 * Partial wake lock that keeps the CPU running while a fix is awaited; runLocator acquires it
	 * and the listener or cleanup releases it.
	 */
	private PowerManager.WakeLock lock = null;

	public LocationManagerWrapper(Service service) {
		this((Context) service);

	}

	public LocationManagerWrapper(Context context) {
		this.context = context;
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		PowerManager pMgr = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
		lock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IVY:detect.location");
	}

	public void addLocationChangedListener(LocationChangedListener listener) {
		listeners.add(listener);
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location location) {
		if (location != null) {
			LOGGER.debug("location is " + location + " created " + (location.getTime() - System.currentTimeMillis()) / 1000 + " secs ago");
		}

		currentLocation = location;
		// Records when this object learned the location, not when the fix was taken; isActual
		// relies on that difference.
		currentLocationTime = System.currentTimeMillis();

		fireLocationChanged();
	}

	/**
	 * A null current location is logged, and no listener is told.
	 */
	private void fireLocationChanged() {
		if (currentLocation != null) {
			fireLocationChanged(currentLocation);
		} else {
			LOGGER.debug("current location is NULL.");
		}
	}

	private void fireLocationChanged(Location location) {
		for (LocationChangedListener each : listeners) {
			each.onChangeLocation(location);
		}
	}

	public String getCurrentLocationAsString() {
		return toString(getCurrentLocation());
	}

	public String toString(Location location) {
		return location == null ? null : toString(location.getLatitude(), location.getLongitude());
	}

	/**
	 * Tries the platform Geocoder first and, on IOException, ManualGeocoder with the same
	 * arguments. Only the first address is used. If both lookups fail or return nothing, the
	 * result is null.
	 */
	public String toString(double latitude, double longitude) {
		List<Address> addresses = null;
		try {
			addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
		} catch (IOException e) {
			try {
				addresses = new ManualGeocoder(context).getFromLocation(latitude, longitude, 1);
			} catch (IOException e1) {
				LOGGER.error("problem with getting addresses.", e);
				LOGGER.error("problem with getting addresses.", e1);
			}
		}

		String addressString = null;
		if (addresses != null && !addresses.isEmpty()) {
			Address address = addresses.get(0);

			// When the address has no country name, a non-empty feature name is used alone as the
			// result.
			if (address.getCountryName() == null || address.getCountryName().length() == 0) {
				if (address.getFeatureName() != null && address.getFeatureName().length() > 0) {
					addressString = address.getFeatureName();
					LOGGER.debug("tostring: " + addressString);
				}
			}

			if (addressString == null) {
				StringBuilder sb = new StringBuilder();
				if (address.getMaxAddressLineIndex() > 0) {
					sb.append(address.getAddressLine(0));
				}
				if (address.getLocality() != null) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(address.getLocality());
				}

				if (address.getCountryName() != null) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(address.getCountryName());
				}

				LOGGER.debug("tostring: " + sb.toString());

				addressString = sb.toString();
			}
		} else {
			LOGGER.error("address was not detected.");
		}

		return addressString;
	}

	/**
	 * Gathers the non-null last-known fixes of each provider, sorts them with LocationComparator
	 * and returns the newest one, or null when no provider has a fix.
	 */
	private Location getBestLocation() {
		List<Location> locations = new ArrayList<Location>();
		for (String eachProvider : PROVIDERS) {
			Location location = locationManager.getLastKnownLocation(eachProvider);
			if (location != null) {
				locations.add(location);
			}
		}

		LOGGER.debug("best locations: " + locations.size());
		Collections.sort(locations, new LocationComparator());
		for (Location each : locations) {
			LOGGER.debug("location: " + each);
		}

		return locations.isEmpty() ? null : locations.get(0);
	}

	@SuppressWarnings("deprecation")
	public boolean isAirplaneModeEnabled() {
		// Reads the global setting, where 1 means on; when the setting is absent it defaults to 0,
		// so the answer is false.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
	}

	/**
	 * True as soon as any provider in PROVIDERS is enabled.
	 */
	public boolean canDetectLocation() {
		boolean hasDetector = false;
		for (String eachProvider : PROVIDERS) {
			if (locationManager.isProviderEnabled(eachProvider)) {
				hasDetector = true;
				break;
			}
		}
		return hasDetector;
	}

	private boolean isCurrentLocationActual() {
		return isActual(currentLocation, currentLocationTime);
	}

	public void runLocator() {
		LOGGER.debug("searching location...");

		// Listeners first get whatever is cached, even if it turns out to be stale below.
		fireLocationChanged();

		// Returns early when the cached fix, or the time it was stored, is within five minutes.
		if (isCurrentLocationActual()) {
			LOGGER.debug("current location is ACTUAL... it was created " + new Date(currentLocation.getTime()));
			return;
		}

		LOGGER.debug("current location is OUT OF DATE.");

		Location lastLocation = getBestLocation();

		// This check uses the fix's own time only, because a last-known fix has no stored
		// timestamp.
		if (lastLocation != null && isActual(lastLocation)) {
			LOGGER.debug("last location is ACTUAL... it was created " + new Date(lastLocation.getTime()));
			fireLocationChanged(lastLocation);
		} else {
			// Keeps the stale fix so that later calls republish it; currentLocationTime is left
			// unchanged, so this fix is not made actual by being stored.
			currentLocation = lastLocation;
			LOGGER.debug("last location is OUT OF DATE.");
			if (isAirplaneModeEnabled()) {
				LOGGER.debug("stop locator - airplane mode... we'll use last location");
				fireLocationChanged();
			} else if (canDetectLocation()) {
				LOGGER.debug("run location listeners");
				//TODO: go to resources?
				if (Build.VERSION.SDK_INT < 11) {
					lock.acquire();
				} else {
					lock.acquire(60000);
				}
				requestLocationUpdates();
			}
		}
	}

	/**
	 * Registers with the first enabled provider only, because of the break, so network is used
	 * whenever it is on.
	 */
	private void requestLocationUpdates() {
		for (String eachProvider : PROVIDERS) {
			if (!locationManager.isProviderEnabled(eachProvider)) {
				LOGGER.debug("provider " + eachProvider + " disabled.");
				continue;
			}
			LOGGER.debug("requests location updates: " + eachProvider);
			locationManager.requestLocationUpdates(eachProvider, DETECTION_TIMEOUT, ACCURACY, locationListener);
			break;
		}
	}

	private boolean isActual(Location location) {
		return isActual(location, 0);
	}

	/**
	 * A location is actual when the later of locationDetectTime and the fix time lies within five
	 * minutes of now. For example, a fix taken 10 minutes ago but stored 1 minute ago is actual.
	 * Math.abs also accepts times up to five minutes in the future.
	 */
	private boolean isActual(Location location, long locationDetectTime) {
		LOGGER.debug("isActual: " + location);
		return location != null && Math.abs(System.currentTimeMillis() - Math.max(locationDetectTime, location.getTime())) < OUT_OF_DATE_TIMEOUT;
	}

	/**
	 * Removes pending updates, clears the listener field and releases the lock if it is held.
	 */
	public void cleanup() {
		locationManager.removeUpdates(locationListener);
		locationListener = null;
		if (lock.isHeld()) {
			lock.release();
		}
	}

}
