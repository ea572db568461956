/*
 * Builds this fragment's dialog from an integer type that a constructor sets and that survives
 * recreation through the saved-state bundle. onSaveInstanceState writes the type under
 * "dialogType", and onCreateDialog reads it back before choosing, so a rebuilt fragment shows the
 * same kind of dialog. The confirm listener lives only in a field and is never written to the
 * bundle.
 */
package com.dordero.android.ibackup.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * dialogType picks the dialog: 0 gives a progress dialog, 1 gives an OK/Cancel confirmation, and
 * any other value falls back to super.u2.
 */
public class AppDialogFragment extends BaseFragment {

	/**
	 * Read only in onCreateDialog, where 0 and 1 are the only values with their own case.
	 */
	int dialogType;
	/**
	 * Called only by the OK button of type 1.
	 */
	ConfirmListener confirmListener;
	
	public AppDialogFragment() {
	}
	
	public AppDialogFragment(int dialogType) {
		this.dialogType = dialogType;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("dialogType", dialogType);
	}
	
	/**
	 * Type 1 needs this constructor, since OK calls confirmListener.
	 */
	public AppDialogFragment(int dialogType, ConfirmListener listener){
		this.dialogType = dialogType;
		confirmListener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The saved value wins, and the current field is only the fallback when the key is
			// missing. For example, a bundle without "dialogType" keeps the constructor's 1.
			dialogType = savedInstanceState.getInt("dialogType", dialogType);
		}
		switch (dialogType) {
		case 0:
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Loading...");
			dialog.setCancelable(true);
			// The back key cancels, but touches outside the dialog do not.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
			
		case 1:
			
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The listener runs before the dialog is dismissed.
					confirmListener.onConfirm();
					dialog.dismiss();
				}
			};
	
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
	
			LayoutInflater inflater = (LayoutInflater) requireActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so the layout is attached only through setView below.
			View diagView = inflater.inflate(R.layout.custom_dialog, null);
			TextView textView = (TextView) diagView.findViewById(R.id.text);
			textView.setText("Due to change in IBackup's architecture, the current version does not support your account."
					+ "Tap OK to view your files on storage.example");
			
	
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(
					getActivity());
			confirmDialog.setView(diagView);
			confirmDialog.setPositiveButton("OK", okListener);	
			confirmDialog.setNegativeButton("Cancel",cancelListener);
			
			AlertDialog d = confirmDialog.create();
			// Back cancels without calling the listener, and outside touches are ignored, as with
			// the progress dialog.
			d.setCancelable(true);
			d.setCanceledOnTouchOutside(false);
	
			return d;
		}
		// Reached for every type other than 0 and 1, such as 2.
		return super.onCreateDialog(savedInstanceState);
	}

	public interface ConfirmListener{
		public void onConfirm();
	}
}
