/*
 * Shows a battery-threshold dialog whose seek bar, limited to 20 to 70, picks a level with its
 * minimum thumb. The level is stored as the int "battercheckpref" in the per-user preferences
 * file. onPrepareDialogBuilder builds the custom view, loads the stored level into
 * batteryLevelCheck and wires three listeners. Dragging updates the label, OK saves the level and
 * refreshes the summary through the SettingsFragment in the content frame, and Cancel restores the
 * stored level before closing. The constructor sets the standard button texts to empty strings,
 * and the layout supplies its own OK and Cancel buttons.
 */
package com.dordero.android.ibackup.activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.Utility;

public class BatterySaverDialogPreference extends AlertDialogPreference {

	private Context context;
	private int SUMMARY_DEFAULT_COLOR = Color.parseColor("#758baa");
	/**
	 * Fallback of 20, the seek bar's lower bound, used when nothing is stored yet. It is reloaded
	 * each time the dialog is prepared, and Cancel resets the thumb to it.
	 */
	private int batteryLevelCheck = 20;
	private SettingsFragment settingsPreferenceFragment;

	public BatterySaverDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setPositiveButtonText("");
		setNegativeButtonText("");
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		// Looked up again each time the dialog is built. The OK handler calls setSummaryColored on
		// it, so the fragment in the content frame must be a SettingsFragment.
		settingsPreferenceFragment = (SettingsFragment) ((FragmentActivity) getContext())
				.getSupportFragmentManager().findFragmentById(android.R.id.content);

		LayoutInflater inflater = LayoutInflater.from(this.context);
		final View mView = inflater.inflate(R.layout.rangeseekbar, null);
		final Button okBut = (Button) mView.findViewById(R.id.seek_ok);
		final Button cancelBut = (Button) mView.findViewById(R.id.seek_cancel);
		final TextView tv = (TextView) mView.findViewById(R.id.progress);

		builder.setView(mView);

		builder.setTitle(R.string.battery_saver);

		final SharedPreferences sharedPrefs = this.context.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(this.context), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPrefs.edit();

		batteryLevelCheck = sharedPrefs.getInt("battercheckpref", batteryLevelCheck);

		String fail = Integer.toString(batteryLevelCheck);

		// Each occurrence of "20" in the resource text is replaced with the stored level, so a
		// stored 35 shows 35 in the label. The label is only set when the level is not 0.
		Spanned limit = Html.fromHtml(this.context.getResources().getString(R.string.battery_saver_limit)
				.replaceAll("20", fail));
		if (0 != batteryLevelCheck) {
			tv.setText(limit);
		}

		final RangeSeekBar seekBar = new RangeSeekBar<Integer>(this.context);
		// Only the minimum thumb is read anywhere in this class; the maximum thumb's value is
		// ignored.
		seekBar.setRangeValues(20, 70);
		seekBar.setSelectedMinValue(batteryLevelCheck);
		// Notifying while dragging makes the label follow the thumb as it moves, not only on
		// release.
		seekBar.setNotifyWhileDragging(true);

		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

				String fail = Integer.toString(minValue);
				Spanned limit = Html.fromHtml(BatterySaverDialogPreference.this.context.getResources().getString(
						R.string.battery_saver_limit).replaceAll("20", fail));

				tv.setText(limit);
			}
		});

		okBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The value is saved with apply(), which writes in the background. The summary
				// then shows, for example, 45 followed by the tap_to_change text.
				int batteryCheck = (Integer) seekBar.getSelectedMinValue();

				editor.putInt("battercheckpref", batteryCheck);
				editor.apply();

				settingsPreferenceFragment.setSummaryColored(BatterySaverDialogPreference.this, batteryCheck
						+ BatterySaverDialogPreference.this.context.getResources().getString(R.string.tap_to_change),
						SUMMARY_DEFAULT_COLOR);
				getDialog().dismiss();
			}
		});
		cancelBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Cancel writes nothing to preferences. It only resets the thumb and the label to
				// the last stored level.
				seekBar.setSelectedMinValue(batteryLevelCheck);
				Spanned limit = Html.fromHtml(BatterySaverDialogPreference.this.context.getResources().getString(
						R.string.battery_saver_limit).replaceAll("20", Integer.toString(batteryLevelCheck)));
				tv.setText(limit);
				getDialog().dismiss();
			}
		});

		RelativeLayout layout = (RelativeLayout) mView.findViewById(R.id.relative);
		// The seek bar is created in code, so it must be added to the layout's RelativeLayout
		// before the base class finishes the builder.
		layout.addView(seekBar);
		super.onPrepareDialogBuilder(builder);

	}

}
