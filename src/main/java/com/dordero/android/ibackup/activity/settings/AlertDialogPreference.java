package com.dordero.android.ibackup.activity.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.preference.DialogPreference;

/**
 * The dialog of the settings screen's dialog preferences on the androidx preference screen: a click builds an
 * AlertDialog from the dialog title, the button texts (an empty text leaves the button out) and the dialog layout
 * (else the dialog message), hands the builder to onPrepareDialogBuilder, and reports the closing button to
 * onDialogClosed.
 */
public abstract class AlertDialogPreference extends DialogPreference
		implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	private AlertDialog dialog;
	private int whichButtonClicked;

	public AlertDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		if (dialog != null && dialog.isShowing())
			return;
		whichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(getDialogTitle())
				.setIcon(getDialogIcon()).setPositiveButton(getPositiveButtonText(), this)
				.setNegativeButton(getNegativeButtonText(), this);
		if (getDialogLayoutResource() != 0) {
			View contentView = LayoutInflater.from(getContext()).inflate(getDialogLayoutResource(), null);
			onBindDialogView(contentView);
			builder.setView(contentView);
		} else {
			builder.setMessage(getDialogMessage());
		}
		onPrepareDialogBuilder(builder);
		dialog = builder.create();
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	}

	protected void onBindDialogView(View view) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		whichButtonClicked = which;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		this.dialog = null;
		onDialogClosed(whichButtonClicked == DialogInterface.BUTTON_POSITIVE);
	}

	protected void onDialogClosed(boolean positiveResult) {
	}

	public Dialog getDialog() {
		return dialog;
	}
}
