/*
 * Gathers the preference keys shared across the app as plain string constants; stored entries are
 * found by these exact strings, so changing one loses the data saved under the old value.
 */
package com.zenmevik.drivestrike;

/**
 * Collection of preference strings used as keys throughout this app.
 */
public class PrefStrings {

    public static final String PREFS_STATUS = "status";
    public static final String PREFS_MANAGED_PLAY_ENABLED = "managedPlayEnabled";
    /**
     * The scheduler stores the check-in period here in seconds, clamped to 1500–2100.
     */
    public static final String PREFS_PERIOD_INTERVAL = "periodInterval";
    public static final String PREFS_WIPE_KEY = "wipeKey";
    public static final String PREFS_MSG_KEY = "msgKey";
    public static final String PREFS_LAST_LOCATION_FIX = "lastLocationFix";
    public static final String PREFS_DEVICE_ID = "deviceID";

    public static final String PREF_PRE_REGISTRATION_CODE = "registrationCode";
    public static final String PREF_DEDICATE_DEVICE_SELECTED_PACKAGE = "dedicatedDeviceSelectedPackage";
    public static final String PREF_DEDICATE_DEVICE_ENABLED = "dedicatedDeviceEnabled";

    /**
     * The three constants after this key are values stored under it, not keys of their own.
     */
    public static final String PREF_PROVISIONING_STATE_KEY = "provisioningState";
    public static final String PREF_PROVISIONING_STATE_NONE = "none";
    public static final String PREF_PROVISIONING_STATE_REQUESTED = "requested";
    public static final String PREF_PROVISIONING_STATE_FULFILLED = "fulfilled";

    public static final String PREF_PACKAGE_CONFIG = "packageConfig";
}
