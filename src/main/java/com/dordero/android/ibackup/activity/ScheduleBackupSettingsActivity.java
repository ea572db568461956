package com.dordero.android.ibackup.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen that hosts the schedule dialogs when they are opened on their own rather than over the
 * main screen: saving a schedule closes it. The category list such a screen shows is
 * SelectiveScheduleFragment's (its adapter reads SelectiveScheduleFragment.selectedNames).
 */
public class ScheduleBackupSettingsActivity extends AppCompatActivity {
}
