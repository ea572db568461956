/*
 * Presents upload quality as a two-item single-choice list, Good and Original. The choice is
 * stored as the string "uploadquality", with the value "good" or "original", in the per-user
 * preferences file. Preparing the dialog reads the current value to preselect an item. Tapping an
 * item saves it at once, updates the summary through the SettingsFragment in the content frame and
 * closes the dialog, so there is no separate confirm step.
 */
package com.dordero.android.ibackup.activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentActivity;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.Utility;

public class UploadQualityDialogPreference extends AlertDialogPreference {

	private Context context;
	/**
	 * Summary text colour, used for both choices.
	 */
	public int SUMMARY_DEFAULT_COLOR = Color.parseColor("#758baa");
	private String uploadquality_str = null;
	private SettingsFragment settingsPreferenceFragment;

	public UploadQualityDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		setPositiveButtonText("");
		setNegativeButtonText("");
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		this.settingsPreferenceFragment = (SettingsFragment) ((FragmentActivity) getContext())
				.getSupportFragmentManager().findFragmentById(android.R.id.content);

		SharedPreferences settings = this.context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(this.context), Context.MODE_PRIVATE);
		uploadquality_str = settings.getString("uploadquality", null);

		CharSequence[] listItems = { this.context.getResources().getString(R.string.good),
				this.context.getResources().getString(R.string.original) };
		builder.setTitle(R.string.upload_quality);

		int selected = 0;
		// A missing value counts as Good, and any other stored value selects Original. The check
		// ignores case, so "GOOD" gives 0 and "original" gives 1.
		if (null == uploadquality_str || uploadquality_str.equalsIgnoreCase("good")) {
			selected = 0;
		} else {
			selected = 1;
		}
		builder.setSingleChoiceItems(listItems, selected, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The editor writes with commit(), which blocks until the value is saved, before
				// the summary is updated.
				SharedPreferences sp = UploadQualityDialogPreference.this.context.getSharedPreferences(
						Utility.getPreferenceNameWithUsername(UploadQualityDialogPreference.this.context),
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();

				// which is the tapped item's index in listItems, so cases 0 and 1 must stay in the
				// same order as that array.
				switch (which) {
					case 0:
						editor.putString("uploadquality", "good");
						editor.commit();
						UploadQualityDialogPreference.this.settingsPreferenceFragment
								.setSummaryColored(UploadQualityDialogPreference.this, UploadQualityDialogPreference.this.context
										.getResources().getString(R.string.good_quality_selected),
										SUMMARY_DEFAULT_COLOR);
						dialog.dismiss();
						break;

					case 1:
						editor.putString("uploadquality", "original");
						editor.commit();
						UploadQualityDialogPreference.this.settingsPreferenceFragment
								.setSummaryColored(UploadQualityDialogPreference.this, UploadQualityDialogPreference.this.context
										.getResources().getString(R.string.original_quality_selected),
										SUMMARY_DEFAULT_COLOR);
						dialog.dismiss();
						break;
				}

			}
		});

		super.onPrepareDialogBuilder(builder);

	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Only delegates, because saving has already happened in the item click handler.
		super.onDialogClosed(positiveResult);
	}

}
