/*
 * Runs the background registration with a key from managed configuration. When it ends, it tells
 * MainActivity to move on to RegistrationActivity on success or to show its setup options on
 * failure.
 */
package com.zenmevik.drivestrike;

import android.content.Context;

class MainActivityRegistrationTask extends RegistrationCallable.RegistrationTask {
    final MainActivity activity;

    MainActivityRegistrationTask(MainActivity activity, Context context, String registrationKey, String adminKey) {
        super(context, registrationKey, adminKey);

        this.activity = activity;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        if (status) {
            /* go to registration */
            activity.handleGotoRegistration();
        }
        else {
            /* show the profile block as expected
             */
            activity.setUIState();
        }
    }
}
