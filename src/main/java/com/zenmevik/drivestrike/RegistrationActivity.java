/*
 * Entry screen for registration. A device that already holds a device ID and a message key skips
 * straight to the status screen. Otherwise the user enters a key, which is saved and sent through
 * RegistrationTask off the main thread. Success moves on to the status screen, and failure shows
 * the task's error text.
 */
package com.zenmevik.drivestrike;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Takes a registration key and registers the device; a registered device goes on to its status.
 */
public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so a registered device never shows the form.
        if (((DriveStrikeApp) getApplication()).isAlreadyRegistered()) {
            gotoStatus();
            return;
        }

        setContentView(R.layout.activity_registration);
        findViewById(R.id.register_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The key is trimmed first, so a key made only of spaces counts as empty.
        String registrationKey = ((EditText) findViewById(R.id.registration_key)).getText().toString().trim();
        if (registrationKey.isEmpty()) {
            Toast.makeText(this, R.string.registration_key_required, Toast.LENGTH_LONG).show();
            return;
        }

        // Kept for the background registration, which reads it when no managed key is set.
        ((DriveStrikeApp) getApplication()).getPrefs().edit()
                .putString(PrefStrings.PREF_PRE_REGISTRATION_CODE, registrationKey).apply();

        // No admin key is given from this screen, so the request leaves out adminKey;
        // onPostExecute runs on the main thread, where the Toast and the screen switch belong.
        new RegistrationCallable.RegistrationTask(this, registrationKey, null) {
            @Override
            protected void onPostExecute(Boolean status) {
                if (status) {
                    gotoStatus();
                } else {
                    Toast.makeText(RegistrationActivity.this, getError(), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void gotoStatus() {
        startActivity(new Intent(this, ShowStatusActivity.class));
        // Finishing takes this screen off the back stack, so Back from the status screen does not
        // return here.
        finish();
    }
}
