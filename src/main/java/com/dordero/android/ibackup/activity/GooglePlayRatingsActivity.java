/*
 * Opens Google Play's in-app rating flow through Utility as soon as this activity is created.
 */
package com.dordero.android.ibackup.activity;

import android.os.Bundle;

import app.backup.Utility;

public class GooglePlayRatingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.checkInAppRatings(getApplicationContext(), GooglePlayRatingsActivity.this);
    }
}
