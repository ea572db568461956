/*
 * Empty ListActivity subclass; adds nothing to the platform class.
 */
package com.dordero.android.ibackup.activity;

import android.app.ListActivity;

public class IBackupListActivity extends ListActivity {

}
