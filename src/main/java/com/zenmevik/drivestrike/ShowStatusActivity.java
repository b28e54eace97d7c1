/*
 * Displays the device status stored in the app's shared preferences and refreshes it whenever a
 * local "updateStatus" broadcast arrives. While the activity is resumed, a timer requests a single
 * check-in every 30 seconds, and onStop cancels it. On creation it may offer a work profile, and
 * on confirmation starts managed-profile provisioning with this app's admin component. An "active"
 * status also asks the user to exempt the app from battery optimization.
 */
package com.zenmevik.drivestrike;

import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public class ShowStatusActivity extends AppCompatActivity implements PromptWorkProfileDialogFragment.PromptWorkDialogListener {

    public final static String BROADCAST_UPDATE_STATUS = "updateStatus";
    /**
     * 30 * 1000 = 30000 ms between check-in requests.
     */
    private static final int PING_PERIOD = 30 * 1000;
    private static final String TAG = "DS:AppCompatActivity";

    private int REQUEST_PROVISION_MANAGED_PROFILE = 1001;

    private Timer mTimer;
    private BroadcastReceiver mStatusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_status);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        findViewById(R.id.closeStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Register for status broadcasts, until onDestroy
        mStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UpdateStatusFromPreferences();
            }
        };
        // Registered with the local broadcast manager, so only broadcasts sent inside this app
        // reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStatusReceiver,
                new IntentFilter(BROADCAST_UPDATE_STATUS));


        // Shows the stored status at once instead of waiting for the first broadcast.
        UpdateStatusFromPreferences();

        // Offer a work profile while the device allows one and the app manages nothing yet.
        if (ProvisioningStateUtil.isProvisioningAllowed(this, DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
                && !ProvisioningStateUtil.isManaged(this)) {
            new PromptWorkProfileDialogFragment().show(getFragmentManager(), "promptWorkProfile");
        }
    }

    @Override
    public void onWorkProfileConfirmYes(DialogFragment dialog) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        // Names this app's admin receiver so the new profile is managed by it.
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, DriveStrikeAdminReceiver.getComponentName(this));
        startActivityForResult(intent, REQUEST_PROVISION_MANAGED_PROFILE);
    }

    @Override
    public void onWorkProfileConfirmNo(DialogFragment dialog) {
        dialog.dismiss();
    }

    /**
     * Does nothing when no status has been stored yet, leaving the label's layout text.
     */
    private void UpdateStatusFromPreferences() {
        DriveStrikeApp driveStrikeApp = (DriveStrikeApp) getApplication();
        SharedPreferences prefs = driveStrikeApp.getPrefs();
        String status = prefs.getString(PrefStrings.PREFS_STATUS, null);
        if (null != status) {
            UpdateStatus(status);
        }
    }

    public void UpdateStatus(String status) {
        // The comparison ignores case, so "ACTIVE" shows the localized active string and also
        // triggers the battery-optimization request; any other status is shown as received.
        boolean isActive = status.toLowerCase().equals("active");
        if (isActive)
            suggestDisableBatteryOptimizer();
        String displayedStatus = isActive ? getString(R.string.status_device_status_active) : status;
        ((TextView) findViewById(R.id.statusLabel)).setText(displayedStatus);
    }

    public void suggestDisableBatteryOptimizer() {
        // The battery-optimization exemption and its settings action exist only from API 23 (M).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        String packageName = getApplicationContext().getPackageName();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // Already exempt, so the user is not asked again.
        if (powerManager.isIgnoringBatteryOptimizations(packageName))
            return;

        final Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

        // The package URI makes the system dialog ask about this app only.
        intent.setData(Uri.parse("package:" + packageName));

        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancels any timer left from an earlier resume so two never run at once.
        if (null != mTimer)
            mTimer.cancel();

        mTimer = new Timer();

        // Delay 0 requests a check-in immediately, then every 30000 ms on the timer's background
        // thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                PeriodicJobService.scheduleSingleCheckin(getApplicationContext());
            }
        }, 0, PING_PERIOD);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the check-ins once the activity is no longer visible; onResume starts a fresh
        // timer.
        mTimer.cancel();
        mTimer = null;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStatusReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PROVISION_MANAGED_PROFILE) {

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
