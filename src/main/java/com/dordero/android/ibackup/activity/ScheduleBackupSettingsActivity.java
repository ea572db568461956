package com.dordero.android.ibackup.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The schedule screen that the settings screen opens: it shows the category picker
 * (SelectiveScheduleFragment, whose adapter reads SelectiveScheduleFragment.selectedNames) over
 * itself, as the main screen does. The picker's Done opens ScheduleDialogFragment with this screen
 * as its context, and its Save closes this screen; Cancel or Back on either dialog closes it too.
 */
public class ScheduleBackupSettingsActivity extends BaseActivity {

	/** True while no such screen is open: the settings screen opens one only then. */
	public static boolean isDestroyed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		isDestroyed = false;
		getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewDestroyed(@NonNull final FragmentManager fm, @NonNull Fragment f) {
				// once the transactions queued with it have run: no dialog followed it
				getWindow().getDecorView().post(new Runnable() {
					public void run() {
						Fragment dialog = fm.findFragmentByTag("dialog");
						if (dialog == null || !dialog.isAdded())
							finish();
					}
				});
			}
		}, false);
		if (savedInstanceState == null) {
			SelectiveScheduleFragment picker = new SelectiveScheduleFragment(this);
			Bundle arguments = new Bundle();
			// opened by a tap, not by a voice command: no listening
			arguments.putBoolean("from_scheduleLayout", true);
			picker.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(picker, "dialog").commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
	}
}
