/*
 * Runs the setup screen shown before registration. Registered or managed devices go straight to
 * RegistrationActivity. Otherwise a forced work profile in managed configuration starts managed
 * profile provisioning, forced registration registers in the background, and any other case offers
 * the provisioning choices the platform allows. Progress is kept in the provisioning state
 * preference: requested before the system provisioning activity starts, fulfilled when it returns
 * OK, and none when it fails. setUIState reads that preference to show either the profile-created
 * section or the options, and onResume decides again each time the activity comes to the front.
 */
package com.zenmevik.drivestrike;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Request codes 1001 and 1002 tell the two provisioning results apart in onActivityResult.
     */
    private static final int _BASE = 1000;
    private static final int REQUEST_PROVISION_MANAGED_PROFILE = _BASE + 1;
    private static final int REQUEST_PROVISION_DEVICE_OWNER = _BASE + 2;

    private static final String TAG = "DS:MainActivity";

    /**
     * Holds the setup choice radio buttons; its checked id decides which provisioning
     * handleContinue launches.
     */
    private RadioGroup mSetupOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mSetupOptions = findViewById(R.id.setup_options);
        mSetupOptions.setOnCheckedChangeListener(this);

        findViewById(R.id.main_close_btn).setOnClickListener(this);
        findViewById(R.id.main_continue_btn).setOnClickListener(this);

        findViewById(R.id.closeProfileCreated).setOnClickListener(this);

        TextView website = findViewById(R.id.main_website);
        website.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the options the platform currently allows and returns whether provisioning can be
     * offered. Device owner provisioning wins: when it is allowed, only that option is made
     * visible and checked. Otherwise a managed profile is offered and checked, together with the
     * legacy option. Options are only made visible here, never hidden.
     */
    private boolean setProvisioningMethodsVisibility() {
        RadioButton setupDeviceOwner = findViewById(R.id.setup_device_owner);
        RadioButton setupManagedProfile = findViewById(R.id.setup_managed_profile);
        RadioButton setupLegacyProfile = findViewById(R.id.setup_legacy_profile);

        boolean showProvisioning = false;

        if (ProvisioningStateUtil.isProvisioningAllowed(this, DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE)) {
            setupDeviceOwner.setVisibility(View.VISIBLE);
            setupDeviceOwner.setChecked(true);

            showProvisioning = true;
        }
        else if (ProvisioningStateUtil.isProvisioningAllowed(this, DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)) {
            setupManagedProfile.setVisibility(View.VISIBLE);
            setupManagedProfile.setChecked(true);

            setupLegacyProfile.setVisibility(View.VISIBLE);

            showProvisioning = true;
        }
        else {
            /* neither provisioning action is allowed; only the legacy option is shown */
            setupLegacyProfile.setVisibility(View.VISIBLE);
        }

        return showProvisioning;
    }

    /*
    Some of the selections change the UI to provisioning in a specific direction. Update the ui to
    match those selections. Note that setProvisioningMethodsVisibility must be called prior
    */
    private void setProvisioningModeSpecificUI() {
        TextView corporateOwnedIntro = findViewById(R.id.corporateOwnedIntroduction);
        TextView installIntro = findViewById(R.id.installationIntro);

        /* no corporate intro / install intro for managed devices */
        boolean managedDeviceSelected = findViewById(R.id.setup_device_owner).getVisibility() == View.VISIBLE;

        if ((canManage()) && (!managedDeviceSelected)) {
            corporateOwnedIntro.setVisibility(View.VISIBLE);
            installIntro.setVisibility(View.VISIBLE);
        }
        else {
            corporateOwnedIntro.setVisibility(View.GONE);
            installIntro.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_continue_btn:
                handleContinue();
                break;
            case R.id.main_close_btn:
                handleClose();
                break;
            case R.id.closeProfileCreated:
                /* Disable this app; the user needs to reenable it to register again */
                disableApp();

                handleClose();
                break;
        }
    }

    /**
     * Disables this package through the package manager, so its components stay off until the app
     * is enabled again.
     */
    private void disableApp() {
        PackageManager pm = getPackageManager();
        pm.setApplicationEnabledSetting(getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedID) {
        // Only the intro texts depend on the choice, so only they are refreshed.
        setProvisioningModeSpecificUI();
    }

    /**
     * Called when the activity is now the topmost one and the user can interact with it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        /*
        Registered or managed devices go straight to registration. Otherwise a forced work
        profile launches managed profile provisioning, a forced registration registers in the
        background, and everything else refreshes the UI.
        */

        if (((DriveStrikeApp) getApplication()).isAlreadyRegistered() || (ProvisioningStateUtil.isManaged(this))) {
            handleGotoRegistration();
        }
        else {
            ManagedConfigurationManager mcm = ManagedConfigurationManager.getInstance(this);

            // A forced work profile launches provisioning until the device becomes managed or a
            // provisioning state is stored: after a cancelled or failed attempt the options show.
            if ((canManage()) && (mcm.getForceWorkProfile())
                    && !((DriveStrikeApp) getApplication()).getPrefs().contains(PrefStrings.PREF_PROVISIONING_STATE_KEY)) {
                handleLaunchProvisioning(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, REQUEST_PROVISION_MANAGED_PROFILE);
            }
            else if (mcm.canAutoRegister()) {
                // Managed configuration gives a key and forces registration; the task moves on or
                // shows the setup options when it ends.
                new MainActivityRegistrationTask(this, this, mcm.getRegistrationKey(), null).execute();
            }
            else {
                /* refresh the view every time we resume */
                setUIState();
            }
        }
    }

    /**
     * Shows either the profile created section or the available provisioning options.
     */
    final void setUIState() {

        if (isProvisioned()) {
            findViewById(R.id.profileCreated).setVisibility(View.VISIBLE);
            findViewById(R.id.profileNotCreated).setVisibility(View.GONE);

        } else {
            findViewById(R.id.profileCreated).setVisibility(View.GONE);
            findViewById(R.id.profileNotCreated).setVisibility(View.VISIBLE);

            LinearLayout provisionSection = findViewById(R.id.profileSection);

            // When neither action is allowed, the whole section is hidden, even though the legacy
            // option was made visible inside it.
            if (setProvisioningMethodsVisibility()) {
                provisionSection.setVisibility(View.VISIBLE);

                setProvisioningModeSpecificUI();
            } else {
                provisionSection.setVisibility(View.GONE);
            }
        }
    }

    private boolean isProvisioned() {
        // Any stored state other than none counts, including requested, so a provisioning still in
        // progress shows the profile-created section.
        return !getProvisioningStatePreference().equals(PrefStrings.PREF_PROVISIONING_STATE_NONE);
    }

    private boolean isProfileOwner() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        return (dpm.isProfileOwnerApp(getPackageName()));
    }

    private boolean isDeviceOwner() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        return (dpm.isDeviceOwnerApp(getPackageName()));
    }

    private void handleContinue() {
        // Owners, and devices without managed user support, skip provisioning and register
        // directly. Otherwise the checked option picks the provisioning action, and the legacy
        // option or no selection registers instead.
        if ((isDeviceOwner()) || (isProfileOwner()) || (!canManage())) {
            /* basic registration with drivestrike */
            handleGotoRegistration();
        }
        else {
            int selectedId = mSetupOptions.getCheckedRadioButtonId();

            if (selectedId == R.id.setup_managed_profile) {
                handleLaunchProvisioning(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, REQUEST_PROVISION_MANAGED_PROFILE);
            } else if (selectedId == R.id.setup_device_owner) {
                handleLaunchProvisioning(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE, REQUEST_PROVISION_DEVICE_OWNER);
            } else {
                handleGotoRegistration();
            }

        }
    }

    private boolean canManage() {
        return (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS));
    }

    private void setProvisioningStatePreference(String state) {
        SharedPreferences prefs = ((DriveStrikeApp)getApplication()).getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PrefStrings.PREF_PROVISIONING_STATE_KEY, state);
        editor.apply();
    }

    private String getProvisioningStatePreference() {
        SharedPreferences prefs = ((DriveStrikeApp)getApplication()).getPrefs();

        return prefs.getString(PrefStrings.PREF_PROVISIONING_STATE_KEY, PrefStrings.PREF_PROVISIONING_STATE_NONE);
    }

    private void handleLaunchProvisioning(String provisioningMethod, int requestCode) {
        if (!canManage()) {
            Toast.makeText(this, "This device does not support Managed Users", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(provisioningMethod);

            // From API 23 the admin is named by its receiver component; earlier versions take the
            // package name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, DriveStrikeAdminReceiver.getComponentName(this));
            }
            else {
                intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, getPackageName());
            }

            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, false);

            // With no activity to handle the action, only a toast is shown and the state
            // preference stays unchanged.
            if (intent.resolveActivity(getPackageManager()) == null) {
                Toast.makeText(this, "Device provisioning is not enabled", Toast.LENGTH_LONG).show();
            }
            else {
                /*
                Mark provisioning as requested; the result is recorded in onActivityResult.
                 */
                ((DriveStrikeApp)getApplication()).registerProvisionCompleteReceiver();
                // The state is stored before starting, so onResume after returning finds it and
                // does not launch a forced work profile provisioning again.
                setProvisioningStatePreference(PrefStrings.PREF_PROVISIONING_STATE_REQUESTED);

                startActivityForResult(intent, requestCode);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == REQUEST_PROVISION_MANAGED_PROFILE) || (requestCode == REQUEST_PROVISION_DEVICE_OWNER)) {
            // OK sets fulfilled, sets this activity's result and closes it. Any other result
            // resets the state to none and shows a failure toast, after which onResume shows the
            // options again.
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "Provisioning was successfully requested");

                setProvisioningStatePreference(PrefStrings.PREF_PROVISIONING_STATE_FULFILLED);

                setResult(Activity.RESULT_OK);
                finish();
            } else {
                setProvisioningStatePreference(PrefStrings.PREF_PROVISIONING_STATE_NONE);

                Toast.makeText(this, R.string.main_provisioning_failed, Toast.LENGTH_LONG).show();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleClose() {
        finish();
    }

    final void handleGotoRegistration() {
        Intent intent = new Intent(this, RegistrationActivity.class);

        // CLEAR_TOP reuses an existing RegistrationActivity in the task and removes the activities
        // above it; finish then removes this screen so back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);

        finish();
    }
}
