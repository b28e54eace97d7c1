/*
 * Reads this app's managed configuration through RestrictionsManager and exposes the
 * registrationKey, forceRegistration and forceWorkProfile values. Each getter reads the
 * restrictions again on every call rather than caching them. When restrictions change, it
 * schedules an automatic registration job if the app is not yet registered and both a key and
 * forced registration are set.
 */
package com.zenmevik.drivestrike;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

public class ManagedConfigurationManager {
    private static final String REGISTRATION_KEY = "registrationKey";
    private static final String FORCE_REGISTRATION = "forceRegistration";
    private static final String FORCE_WORK_PROFILE = "forceWorkProfile";

    private static ManagedConfigurationManager mInstance = null;

    private Context mContext = null;

    public static ManagedConfigurationManager getInstance(Context context) {
        if (mInstance == null) {
            // The application context is stored, so the shared instance does not keep any activity
            // passed in.
            mInstance = new ManagedConfigurationManager(context.getApplicationContext());
        }

        return mInstance;
    }

    private DriveStrikeApp getApplication() {
        return (DriveStrikeApp)mContext.getApplicationContext();
    }

    private ManagedConfigurationManager(Context context) {
        mContext = context;
    }

    public Bundle getAppRestrictions() {
        RestrictionsManager restrictionsManager = (RestrictionsManager)mContext.getSystemService(Context.RESTRICTIONS_SERVICE);

        return restrictionsManager.getApplicationRestrictions();
    }

    public void handleAppRestrictionsChanged() {
        checkAutomaticRegistration();
    }

    private void checkAutomaticRegistration() {
        // An app already registered schedules nothing; otherwise any non-null key with
        // forceRegistration true schedules the job.
        if (getApplication().isAlreadyRegistered()) return;

        Bundle appRestrictions = getAppRestrictions();
        String registrationKey = appRestrictions.getString(REGISTRATION_KEY, null);
        boolean forceRegistration = appRestrictions.getBoolean(FORCE_REGISTRATION, false);

        if ((registrationKey != null) && (forceRegistration)) {
            PeriodicJobService.scheduleAutoRegister(mContext);
        }
    }

    public String getRegistrationKey() {
        return getAppRestrictions().getString(REGISTRATION_KEY, null);
    }

    public boolean getForceRegistration() {
        return getAppRestrictions().getBoolean(FORCE_REGISTRATION, false);
    }

    public boolean getForceWorkProfile() {
        return getAppRestrictions().getBoolean(FORCE_WORK_PROFILE, false);
    }

    public boolean canAutoRegister() {
        /* take a look at the current restriction settings and tell caller if we can
           autoregister.
        */

        String registrationKey = getRegistrationKey();
        // A null or empty key, or forceRegistration false or absent, means no automatic
        // registration.
        if ((registrationKey == null) || (registrationKey.length() == 0)) return false;
        if (!getForceRegistration()) return false;

        return true;
    }
}
