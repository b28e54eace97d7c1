package com.zenmevik.drivestrike;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Robolectric's device policy shadow answers no to isProvisioningAllowed; this one answers for
 * the actions a test allows (TestSupport.app() clears them).
 */
@Implements(DevicePolicyManager.class)
public class ShadowProvisioningPolicy extends ShadowDevicePolicyManager {
    /**
     * Static because Robolectric creates the shadow itself. Tests add actions here, and any action
     * not listed gets no.
     */
    static final Set<String> allowedActions = new HashSet<>();

    @Implementation
    protected boolean isProvisioningAllowed(String action) {
        return allowedActions.contains(action);
    }
}
