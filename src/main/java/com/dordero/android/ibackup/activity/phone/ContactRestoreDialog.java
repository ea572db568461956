/*
 * Builds one of several dialogs for contact backup and restore, chosen by the integer type given
 * to the two-argument constructor. Types 1 and 3 are progress dialogs that the back key can
 * cancel, and type 5 is a restoring progress dialog that ignores the back key. Type 2 lists the
 * restore choices and sends the overwrite flag to the detail fragment when hostFragment is set, or
 * otherwise to the list fragment given to showFor. Type 4 asks whether to back up contacts, type
 * 50 uses the base class dialog, and any other type gets null.
 */
package com.dordero.android.ibackup.activity.phone;

import android.app.Activity;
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

import app.backup.Utility;

import com.dordero.android.ibackup.activity.BaseFragment;
import com.dordero.android.ibackup.activity.R;

public class ContactRestoreDialog extends BaseFragment {

	private ProgressDialog progressDialog = null;
	private AlertDialog alertDialog;
	private int dialogType;
	/**
	 * Set by showFor; type 2 depends on it whenever hostFragment is null.
	 */
	ContactListFragment host;
	ContactDetailFragment hostFragment;
	/**
	 * Every cancel of the dialog is forwarded here when the listener is non-null.
	 */
	DialogInterface.OnCancelListener cancelListener;
	private String drivePath = "";
	private String localPath = "";

	/**
	 * Used when the framework recreates the fragment; dialogType stays 0, so onCreateDialog
	 * returns null.
	 */
	public ContactRestoreDialog() {
	}

	public ContactRestoreDialog(int iDialogType,
			DialogInterface.OnCancelListener cl) {
		dialogType = iDialogType;
		cancelListener = cl;
	}

	/**
	 * Clears hostFragment and sets host. Case 2 then calls launchRestoreTask on host, so that case
	 * needs this call.
	 */
	public int showFor(FragmentTransaction ft, String tag,
			ContactListFragment parent) {
		hostFragment = null;
		host = parent;

		return show(ft, tag);
	}

	@Override
	public void onCancel(DialogInterface dif) {
		if (cancelListener != null) {
			cancelListener.onCancel(dif);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		closeIfRecreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Cases are matched by value, not by their order in the switch; types 1, 2, 3, 4, 5 and 50
		// are handled.
		switch (dialogType) {
		// loading progress
		case 1: {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
			// The back key cancels and so reaches onCancel; a touch outside the dialog does not.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		}

		// asks whether to back up the contacts
		case 4: {

            Bundle selectedBundle = getArguments();
            if(selectedBundle !=null)
            {
                drivePath = selectedBundle.getString("selecteddrivepath");
                // A missing "localfilepath" becomes an empty string, while a missing
                // "selecteddrivepath" leaves drivePath null.
                localPath = selectedBundle.getString("localfilepath");
                if(localPath == null)
					localPath = "";


            }
            else
            {
                drivePath = "";
				localPath = "";
            }

			DialogInterface.OnClickListener onClickListenerYes = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {

                    // A false return shows "Address book is empty"; a true return shows nothing
                    // here.
                    boolean isOkToOverWrite = ContactListFragment.backupContacts(getActivity());
                    if(!isOkToOverWrite) {

                        Utility.showShortToast(requireActivity().getApplicationContext(), "Address book is empty");

                    }
				}
			};

			// Nothing is done on Cancel; the builder's button closes the dialog on its own.
			DialogInterface.OnClickListener onClickListenerNo = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			};

			LayoutInflater inflater = (LayoutInflater)requireActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View  layout = inflater.inflate(R.layout.custom_dialog,
					(ViewGroup)requireActivity().findViewById(R.id.layout_root));

			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText("Would you like to backup contact(s)?");
			// create dialog object
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// set layout
			builder.setView(layout);
			// add entries to handle onpositive click event
			builder.setPositiveButton("OK", onClickListenerYes);
			// add entries to handle onnegative click event
			builder.setNegativeButton("Cancel", onClickListenerNo);
			alertDialog = builder.create();
			return alertDialog;

		}

		// processing progress
		case 3: {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Processing...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			return progressDialog;
		}

		// choice between plain restore and restore after deleting the address book
		case 2: {

			CharSequence[] versions = {
					"Simply Restore to Address Book",
					"Delete Address Book & Restore" };

			// The builder context comes from whichever host is set; when both are null,
			// host.requireActivity throws.
			android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(
					hostFragment == null ? host.requireActivity()
							: hostFragment.getActivity());
			adb.setTitle("How do you like to restore the contacts ?");
			adb.setItems(versions,
					new android.content.DialogInterface.OnClickListener() {
 
						@Override
						public void onClick(
								DialogInterface dif, int item) {
							boolean isOverWrite = false;
							// Index 1 is "Delete Address Book & Restore" and is passed to
							// the restore as the overwrite flag.
							if (item == 1)
								isOverWrite = true;

							// The list fragment receives the flag through launchRestoreTask, and
							// the detail fragment through restoreContacts.
							if (hostFragment == null)
								host.launchRestoreTask(isOverWrite);
							else
								hostFragment
										.restoreContacts(isOverWrite);

						}
						
					});
			alertDialog = adb.create();
			return alertDialog;

		}

		// restoring progress, not cancelable with the back key
		case 5: {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Restoring Contacts...");
			progressDialog.setIndeterminate(true);
			// Not cancelable, so this dialog stays up until code dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);

			DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					// Returning true consumes the back key; all other keys are handled normally.
					if (keyCode == KeyEvent.KEYCODE_BACK)
						return true;
					else
						return false;
				}
			};
			progressDialog.setOnKeyListener(keylistener);


			return progressDialog;
		}
		// Type 50 is the only type that uses the base class dialog.
		case 50:
			return super.onCreateDialog(savedInstanceState);
		default:
			break;
		}
		// Any type not matched above, including 0 from the no-argument constructor, gets a null
		// dialog.
		return null;
	}

	/**
	 * Passes straight to the base show; showFor returns the same value.
	 */
	@Override
	public int show(FragmentTransaction ft, String tag) {
		return super.show(ft, tag);
	}

}
