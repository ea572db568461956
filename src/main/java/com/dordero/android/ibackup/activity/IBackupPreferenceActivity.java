/*
 * Empty PreferenceActivity subclass; adds nothing to the platform class.
 */
package com.dordero.android.ibackup.activity;

import android.preference.PreferenceActivity;

public class IBackupPreferenceActivity extends PreferenceActivity {

}
