package com.zenmevik.drivestrike;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device whose Play services error is not one the user can resolve (here Play services only
 * report themselves missing, which can be).
 */
@Implements(GoogleApiAvailability.class)
public class ShadowUnsupportedPlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // API_UNAVAILABLE is an error the user cannot resolve, unlike SERVICE_MISSING.
        return ConnectionResult.API_UNAVAILABLE;
    }
}
