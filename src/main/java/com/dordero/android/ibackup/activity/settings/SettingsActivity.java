package com.dordero.android.ibackup.activity.settings;

import android.os.Bundle;

import com.dordero.android.ibackup.activity.BaseActivity;

/**
 * The settings screen: hosts SettingsFragment at android.R.id.content, where the fragment's dialog
 * preferences look it up.
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
