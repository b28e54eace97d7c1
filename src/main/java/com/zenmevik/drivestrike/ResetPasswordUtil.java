/*
 * Wraps the device-policy password-reset token API for an app that is device or profile owner, and
 * prompts the user to set a password when policy requires one. A single instance, made from the
 * first context passed in, caches the policy manager, admin component and ownership flags. The
 * reset token is created by setResetPasswordToken, kept only in memory in mToken, and later handed
 * to resetPassword by callers through getToken. enforcePasscodePolicy chooses a settings screen to
 * open and posts or clears one fixed-id notification, at most once per ten minutes.
 */
package com.zenmevik.drivestrike;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class ResetPasswordUtil {
    private static final String TAG = "DS:ResetPasswordUtil";
    /**
     * 10 * 60 * 1000 = 600000 ms between repeated password-required notifications.
     */
    private static final long MIN_NOTIFICATION_TIME_MILLIS = 10 * 60 * 1000L;
    /**
     * Lazily created by getInstance; the first caller's context is kept for the life of the
     * process.
     */
    private static ResetPasswordUtil mInstance;
    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mAdminComponent;
    private Context mContext;

    private boolean mDeviceOwner;
    private boolean mProfileOwner;
    private byte[] mToken = null;
    /**
     * Zero lets the first notification through at once, since any current time exceeds 0 + 600000.
     */
    private long mLastNotificationTime = 0;

    private ResetPasswordUtil(Context context) {
        if (context == null)
            throw new RuntimeException("context cannot be null");
        this.mContext = context;
        this.mAdminComponent = DriveStrikeAdminReceiver.getComponentName(context);
        this.mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Ownership is read once here, so a later change of owner status is not seen by
        // isSupported.
        this.mProfileOwner = mDevicePolicyManager.isProfileOwnerApp(mContext.getPackageName());
        this.mDeviceOwner = mDevicePolicyManager.isDeviceOwnerApp(mContext.getPackageName());
    }

    /**
     * Later calls ignore their context argument once the instance exists.
     */
    public static ResetPasswordUtil getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new ResetPasswordUtil(context);
        }
        return mInstance;
    }

    public boolean isSupported()
    {
        // Token-based reset needs API 26 (O) or later and the app must be device or profile owner;
        // either one suffices.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (mDeviceOwner || mProfileOwner);
    }

    /**
     * Returns 64 seed bytes for use as the reset token, or null if the named algorithm is
     * unavailable.
     */
    private byte[] generateRandomPasswordToken() {
        byte[] token = null;
        try {
            SecureRandom generator = SecureRandom.getInstance("SHA1PRNG");
            token  = generator.generateSeed(64);
        } catch (NoSuchAlgorithmException ex) {
            Log.w(TAG, "Failed to generate resetPasswordToken", ex);
        }
        return token;
    }

    public boolean setResetPasswordToken()
    {
        // Reuses the held token only while the platform still reports it active; otherwise a new
        // one is made below.
        if (mToken != null && mDevicePolicyManager.isResetPasswordTokenActive(mAdminComponent)) {
            return true;
        }

        // Cleared first so an unsupported device ends with no token held.
        mToken = null;
        if (isSupported())
        {
            try {
                // mToken is assigned before registration, so if the call below throws, the
                // unregistered token stays held.
                mToken = generateRandomPasswordToken();
                return mDevicePolicyManager.setResetPasswordToken(mAdminComponent, mToken);
            } catch (Exception e)
            {
                Log.w(TAG, "failed to setResetPasswordToken", e);
            }
        }
        return false;
    }


    public byte[] getToken()
    {
        return mToken;
    }

    public boolean isTokenActive()
    {
        // After a process restart mToken is null, so this is false even if the platform still
        // holds an active token.
        return isSupported() && mToken != null && mDevicePolicyManager.isResetPasswordTokenActive(mAdminComponent);
    }

    public boolean resetPassword(String newPassword, byte[] token)
    {
        if (isSupported()) {
            // Returns false when unsupported; the token must be the one registered by
            // setResetPasswordToken, and flags are 0.
            return mDevicePolicyManager.resetPasswordWithToken(mAdminComponent, newPassword, token, 0);
        }
        return false;
    }


    private boolean checkMinNotificationTime()
    {
        // True only when more than 600000 ms have passed, e.g. last sent at 1000 → allowed again
        // after 601000.
        return System.currentTimeMillis() > this.mLastNotificationTime + MIN_NOTIFICATION_TIME_MILLIS;
    }

    public void enforcePasscodePolicy()
    {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
            Intent intent = null;
            // Only a profile owner on API 24 (N) or later checks the parent profile, whose
            // password lives outside the work profile.
            if (mProfileOwner && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DevicePolicyManager parentDPM = mDevicePolicyManager.getParentProfileInstance(mAdminComponent);
                boolean isParentProfilePasswordSufficient = parentDPM.isActivePasswordSufficient();
                if (!isParentProfilePasswordSufficient) {
                    intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD);
                }
            }

            // A pending parent profile prompt takes precedence over the own password prompt
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // With a parent intent already chosen this short-circuits, so
                // getPasswordComplexity is not called; otherwise any complexity below LOW triggers
                // the prompt.
                boolean isPasswordSufficient = (intent != null) || (mDevicePolicyManager.getPasswordComplexity() >= DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
                if (!isPasswordSufficient) {
                    intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                }
            }
            else
            {
                boolean isPasswordSufficient = (intent != null) || mDevicePolicyManager.isActivePasswordSufficient();
                if (!isPasswordSufficient) {
                    intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                }
            }
            if (intent != null) {
                // Within the ten-minute window nothing is posted and an existing notification is
                // left as it is.
                if (checkMinNotificationTime()) {
                    String title = mContext.getString(R.string.resetpassword_new_password_required_title);
                    String text = mContext.getString(R.string.resetpassword_new_password_required_text);
                    NotificationCompat.Builder builder = Utils.buildFullScreenNotificationBuilder(mContext,
                            intent, "drivestrike_channel_high_priority_id", title, text);
                    builder.setContentIntent(Utils.buildActivityPendingIntent(mContext, intent));

                    // The same fixed id lets each new notification replace the last and lets the
                    // cancel below remove it.
                    notificationManager.notify(113425546, builder.build());
                    mLastNotificationTime = System.currentTimeMillis();
                }
            }
            else
            {
                // A sufficient password clears any earlier prompt, even inside the rate-limit
                // window.
                notificationManager.cancel(113425546);
            }
        }
        catch (Exception e)
        {
            // Any failure from the policy or notification calls is logged and swallowed, so
            // callers see no exception.
            Log.e(TAG, "Exception in prompt security changed", e);
        }
    }
}
