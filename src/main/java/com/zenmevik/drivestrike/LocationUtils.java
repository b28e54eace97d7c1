/*
 * Gives the app one LocationManager wrapper and two ways to get a fix. getLastLocation answers at
 * once from the cached fixes of enabled providers. getUpdatedLocation asks the best enabled
 * provider for one new fix and arms a timeout on the main handler; the fix and the timeout each
 * cancel the other, so a request gets one answer. primeLocationServices makes such a request only
 * so that a fix gets cached, and getLocationMessage flattens a Location into the key-value map
 * sent to the server.
 */
package com.zenmevik.drivestrike;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton over the platform LocationManager. Callbacks arrive on the main thread.
 */
public class LocationUtils {
    private static final String TAG = "DS:LocationUtils";
    /**
     * 60 * 1000 = 60,000 ms, one minute from the request.
     */
    private static final long LOCATION_TIMEOUT_MS = 60 * 1000;

    /**
     * Created lazily on first use and then kept for the life of the process.
     */
    private static LocationUtils mInstance = null;

    private final LocationManager mLocationManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface LocationMapCallback {
        void onComplete(Location location);
        void onError(String errorMessage);
    }

    public static LocationUtils getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept instead of the caller's, so the instance does not
            // hold on to an activity.
            mInstance = new LocationUtils(context.getApplicationContext());
        }
        return mInstance;
    }

    private LocationUtils(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest fix any enabled provider holds, or null when none is known.
     */
    public void getLastLocation(LocationMapCallback callback) {
        try {
            Location best = null;
            // Passing true limits the list to enabled providers, so a disabled provider's cached
            // fix is ignored.
            for (String provider : mLocationManager.getProviders(true)) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                // The newest fix by time wins: a GPS fix at 1000 and a network fix at 900 picks
                // GPS. With no cached fix at all, onComplete gets null rather than onError.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            callback.onComplete(best);
        } catch (SecurityException e) {
            // Missing location permission shows up as a SecurityException and is reported through
            // onError.
            callback.onError(e.getMessage());
        }
    }

    /**
     * Asks the best enabled provider for a fresh fix; onError when there is none or it times out.
     */
    public void getUpdatedLocation(boolean highAccuracy, final LocationMapCallback callback) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(highAccuracy ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        // enabledOnly is true, so null means no enabled provider meets the criteria.
        String provider = mLocationManager.getBestProvider(criteria, true);
        if (provider == null) {
            callback.onError("No location provider is enabled");
            return;
        }

        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Inside the listener, this is the listener itself, the same token the timeout was
                // posted with, so the pending timeout is removed.
                mMainHandler.removeCallbacksAndMessages(this);
                callback.onComplete(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        try {
            // Passing the main looper makes onLocationChanged run on the main thread, the same
            // thread as the timeout, so the two never run at once.
            mLocationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            callback.onError(e.getMessage());
            return;
        }

        // The timeout carries the listener as its token, so a fix cancels it.
        mMainHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                // Removing the listener stops a late fix from also calling onComplete after the
                // error.
                mLocationManager.removeUpdates(listener);
                callback.onError("Timed out waiting for a location fix");
            }
        }, listener, SystemClock.uptimeMillis() + LOCATION_TIMEOUT_MS);
    }

    /**
     * Asks for a fix now, so that a recent one is known when a ping or locate needs it.
     */
    public void primeLocationServices() {
        getUpdatedLocation(false, new LocationMapCallback() {
            @Override
            public void onComplete(Location location) {
                Log.v(TAG, "Location services primed");
            }

            @Override
            public void onError(String errorMessage) {
                Log.v(TAG, "Could not prime location services: " + errorMessage);
            }
        });
    }

    public static Map<String, Object> getLocationMessage(Location location) {
        Map<String, Object> message = new HashMap<>();
        // Values go in as boxed numbers; only the time is turned into text.
        message.put("latitude", location.getLatitude());
        message.put("longitude", location.getLongitude());
        message.put("accuracy", location.getAccuracy());
        message.put("altitude", location.getAltitude());
        message.put("speed", location.getSpeed());
        message.put("bearing", location.getBearing());
        message.put("provider", location.getProvider());
        // Utils.getUTCTime formats the fix's epoch milliseconds, so a fix at time 0 comes back as
        // the epoch in UTC.
        message.put("time", Utils.getUTCTime(location.getTime()));
        return message;
    }
}
