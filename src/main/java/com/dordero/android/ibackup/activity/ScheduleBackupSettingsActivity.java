package com.dordero.android.ibackup.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen that hosts the schedule dialogs when they are opened on their own rather than over the
 * main screen: saving a schedule closes it. The category list such a screen shows is
 * SelectiveScheduleFragment's (its adapter reads SelectiveScheduleFragment.selectedNames).
 */
public class ScheduleBackupSettingsActivity extends AppCompatActivity {

	/** True while no such screen is open: the settings screen opens one only then. */
	public static boolean isDestroyed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isDestroyed = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
	}
}
