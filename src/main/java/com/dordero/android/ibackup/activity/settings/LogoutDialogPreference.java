/*
 * Asks for confirmation of sign-out in a dialog with OK and Cancel buttons and a fixed warning
 * message. On OK it finds the SettingsPreferenceFragment in the activity's content frame, asks it
 * to log out, and sets the static BackupallActivtiy.isFirstTimeSelection flag to true.
 */
package com.dordero.android.ibackup.activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentActivity;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;

public class LogoutDialogPreference extends DialogPreference implements DialogInterface.OnClickListener {

	private Context context;
	private SettingsPreferenceFragment settingsPreferenceFragment = null;

	public LogoutDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setPositiveButtonText(R.string.ok);
		setNegativeButtonText(R.string.cancel);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setMessage("Any ongoing upload and restore will be cancelled. Are you sure you want to sign out?");

		// The title is empty, so only the message text is shown.
		builder.setTitle("");

		super.onPrepareDialogBuilder(builder);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The base class records which button was pressed before this method acts on it.
		super.onClick(dialog, which);
		if (which == DialogInterface.BUTTON_POSITIVE) {
			this.settingsPreferenceFragment = (SettingsPreferenceFragment) ((FragmentActivity) getContext())
					.getSupportFragmentManager().findFragmentById(android.R.id.content);
			// Guards against having no fragment in the content frame; the flag below is still set
			// in that case.
			if (null != this.settingsPreferenceFragment) {
				this.settingsPreferenceFragment.logOutFromApp();
			}

			BackupallActivtiy.isFirstTimeSelection = true;

		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.dismiss();
		}

	}
}
