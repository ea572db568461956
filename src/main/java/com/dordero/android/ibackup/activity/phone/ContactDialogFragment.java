/*
 * Hosts the contact backup and restore dialogs and picks which one to build from the ido code
 * given at construction. Callers choose the restore target through the show overloads: each
 * records either a details or a listing fragment and clears the other. The restore choice dialog
 * later calls launchRestoreTask on whichever fragment was recorded. Codes 1, 3 and 5 give progress
 * dialogs that differ in text and in whether the user can dismiss them, and code 4 asks whether to
 * back up contacts. A cancel is forwarded to the listener passed in.
 */
package com.dordero.android.ibackup.activity.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.BaseFragment;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.Utility;

public class ContactDialogFragment extends BaseFragment {
	private ProgressDialog myProgressDialog=null;
	private AlertDialog myStatusDialog;
	/**
	 * Defaults to 50, which makes onCreateDialog defer to the base class; the no-argument
	 * constructor leaves it at that value.
	 */
	private int ido =50;
	private String strSelectedDrivePath,strFileLocalPath;
	MyContactDetailsFragment contactDetailsFragment;
	MyContactListingFragment contactListingFragment;
	String strErrorMessage;

	DialogInterface.OnCancelListener onCancelListener;

	public ContactDialogFragment() {
		super();
	}

	public ContactDialogFragment(int ido,
			DialogInterface.OnCancelListener onCancelListener) {
		this.ido = ido;
		this.onCancelListener = onCancelListener;
	}

	public int show(FragmentTransaction transaction, String tag) {
		return super.show(transaction, tag);
	}

	/**
	 * Records the details fragment as the restore target and clears the listing one, so a code 2
	 * dialog calls back into details.
	 */
	public int show(FragmentTransaction transaction, String tag,MyContactDetailsFragment myContactDetailsFragment) {
		contactDetailsFragment = myContactDetailsFragment;
		contactListingFragment = null;
		return super.show(transaction, tag);
	}

	/**
	 * Mirror of the overload above: the listing fragment becomes the only restore target.
	 */
	public int show(FragmentTransaction transaction, String tag,	MyContactListingFragment myContactListingFragment) {
		contactDetailsFragment = null;
		contactListingFragment = myContactListingFragment;
		return super.show(transaction, tag);
	}

	/** Builds the dialog selected by ido. */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		switch (ido) {
		case 1:
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Loading...");
			myProgressDialog.setIndeterminate(true);
			// Can be cancelled with the back key but not by tapping outside; such a cancel reaches
			// onCancel below.
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;
		case 3:
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Processing...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;
		case 2:    
			// Order matters here: index 1, the delete-then-restore option, is the only choice that
			// passes true to launchRestoreTask.
			final CharSequence[] items = {"Simply Restore to Address Book","Delete Address Book & Restore"};
			AlertDialog.Builder builder = null;
			// Falls back to the listing fragment whenever no details fragment was recorded, so one
			// of the fragment-taking show overloads must have been called first.
			if (contactDetailsFragment == null) 
				builder = new AlertDialog.Builder(contactListingFragment.getActivity());
			else
				builder = new AlertDialog.Builder(contactDetailsFragment.getActivity());
			builder.setTitle("How do you like to restore the contacts ?");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					boolean sFlag=false;		
					if(item ==1){
						sFlag=true;
					}	
					if (contactDetailsFragment == null) 
						contactListingFragment.launchRestoreTask(sFlag);
					else
						contactDetailsFragment.launchRestoreTask(sFlag);
				}
			});
			myStatusDialog = builder.create();
			return myStatusDialog;
		case 5:
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Restoring Contacts...");
			myProgressDialog.setIndeterminate(true);
			// Restoring cannot be interrupted: the dialog is not cancelable, and the key listener
			// below consumes the back key by returning true while passing other keys on.
			myProgressDialog.setCancelable(false);
			myProgressDialog.setCanceledOnTouchOutside(false);
			myProgressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						return true;
					}
					return false;
				}
			});			
			return myProgressDialog;
		case 4:
			Bundle bundleNobackup = getArguments();
			// With no arguments both paths become empty. With a bundle that lacks
			// selecteddrivepath, that path stays null, while a missing local path falls back to
			// empty.
			if (bundleNobackup != null) {
				strSelectedDrivePath = bundleNobackup.getString("selecteddrivepath");
				strFileLocalPath = bundleNobackup.getString("localfilepath");
				if(strFileLocalPath == null)
					strFileLocalPath = "";
			}
			else{
				strSelectedDrivePath = "";	 
				strFileLocalPath = "";
			}

			DialogInterface.OnClickListener dialogOkBackupButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// OK starts the contacts backup when there are contacts, and shows a toast when there are none.
					boolean boolCheck = ContactListFragment.backupContacts(getActivity());
					if(!boolCheck){
						Utility.showToast(getActivity().getApplicationContext(), "Address book is empty");
					}
				}
			};
			// Does nothing beyond the dismissal the alert dialog performs on any button press.
			DialogInterface.OnClickListener dialogCancelButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {					
				}
			};
			LayoutInflater inflaterAlertSubject = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
			// Inflates the custom dialog layout and puts the backup question into its text view.
			View layoutAlertSubject = inflaterAlertSubject.inflate(R.layout.custom_dialog,(ViewGroup) getActivity().findViewById(R.id.layout_root));
			TextView textViewMsg = (TextView) layoutAlertSubject.findViewById(R.id.text);
			textViewMsg.setText("Would you like to backup contact(s)?");
			AlertDialog.Builder builderAlertStatusBackupPicture = new AlertDialog.Builder(getActivity());
			builderAlertStatusBackupPicture.setView(layoutAlertSubject);
			builderAlertStatusBackupPicture.setPositiveButton("OK", dialogOkBackupButtonListener);
			builderAlertStatusBackupPicture.setNegativeButton("Cancel", dialogCancelButtonListener);
			myStatusDialog = builderAlertStatusBackupPicture.create();
			return myStatusDialog;
		case 50:
			return super.onCreateDialog(savedInstanceState);
		default:
			// Any code other than 1 to 5 or 50 produces no dialog.
			return null;
		}	
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only a listener given to the two-argument constructor is notified; with the default
		// constructor a cancel goes no further here.
		if (onCancelListener != null)
			onCancelListener.onCancel(dialog);
	}

}
