/*
 * Shows the setup management layout; the activity adds nothing beyond inflating it.
 */
package com.zenmevik.drivestrike;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SetupManagementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_management);
    }

}
