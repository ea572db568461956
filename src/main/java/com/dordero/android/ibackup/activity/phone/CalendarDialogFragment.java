/*
 * Builds one dialog chosen by the int id given at construction. Ids 1 and 3 are spinners the user
 * can cancel, 2 and 5 list restore choices, 4 asks whether to back up calendar events, and 6 is a
 * progress dialog that Back cannot close. The three-argument show overloads record whether a
 * detail or a listing fragment owns the dialog and clear the other, and the choice handlers call
 * launchRestoreTask on that owner. onCancel forwards to the listener passed at construction, which
 * lets the detail fragment stop a running restore.
 */
package com.dordero.android.ibackup.activity.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.BaseFragment;
import com.dordero.android.ibackup.activity.R;

public class CalendarDialogFragment extends BaseFragment
{
	String strErrorMessage;
	/**
	 * Selects the dialog in onCreateDialog. The no-arg constructor sets 50, which matches no case
	 * and falls through to super.onCreateDialog; a fragment the system recreates through that
	 * constructor also loses its owner fields and listener.
	 */
	private int ido;
	DialogInterface.OnCancelListener onCancelListener;
	CalendarDetailsFragment calendarDetailsFragment;
	CalendarListingFragment calendarListingFragment;
	private ProgressDialog myProgressDialog = null;
	private AlertDialog myStatusDialog;
	private String strSelectedDrivePath;
	private String strFileLocalPath;
	
	public CalendarDialogFragment()
	{
		ido = 50;
	}

	/**
	 * onCancelListener may be null, as the option-dialog helpers pass it; onCancel then does
	 * nothing.
	 */
	public CalendarDialogFragment(int ido, DialogInterface.OnCancelListener onCancelListener)
	{
		this.ido = ido;
		this.onCancelListener = onCancelListener;
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		return super.show(transaction, tag);
	}
	/**
	 * Sets the detail fragment as owner and clears the listing owner, so the choice handlers call
	 * back the detail fragment.
	 */
	public int show(FragmentTransaction transaction, String tag, CalendarDetailsFragment calendarDetailsFragment) {
		this.calendarDetailsFragment = calendarDetailsFragment;
		this.calendarListingFragment = null;
		return super.show(transaction, tag);
	}
	/**
	 * Mirrors the overload above for a listing fragment owner.
	 */
	public int show(FragmentTransaction transaction, String tag, CalendarListingFragment
			calendarListingFragment) {
		this.calendarDetailsFragment = null;
		this.calendarListingFragment = calendarListingFragment;
		return super.show(transaction, tag);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		switch (ido) {
		case 1:
			// Back cancels this spinner, but a touch outside it does not.
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Loading...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;

		case 2:
			CharSequence[] items = { "Simply Restore to Default Calendar" , "Delete All Calendar Events & Restore" };
            // Uses the detail owner's activity, or else the listing owner's; if neither owner was
            // set through a three-argument show, this throws NullPointerException.
            AlertDialog.Builder alert = new AlertDialog.Builder(calendarDetailsFragment == null ? calendarListingFragment.getActivity() : calendarDetailsFragment.getActivity());
            alert.setTitle("How do you like to restore the calendar events ?");
            alert.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
						// Item index 0 ("Simply Restore") gives false and index 1 ("Delete All ...
						// & Restore") gives true, which is passed on as restoreFullCalendar.
						boolean userChoice = (which == 1) ? true : false;
						if (calendarDetailsFragment == null)
							calendarListingFragment.launchRestoreTask(userChoice);
						else
							calendarDetailsFragment.launchRestoreTask(userChoice);
				}
			});
           myStatusDialog = alert.create();
            return myStatusDialog;

		case 3:
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Processing...");
			myProgressDialog.setIndeterminate(true);
			myProgressDialog.setCancelable(true);
			myProgressDialog.setCanceledOnTouchOutside(false);
			return myProgressDialog;


		case 4:
			// A null local path becomes empty, and without arguments both paths are empty; a
			// missing "selecteddrivepath" key leaves the drive path null. Both values are only
			// stored.
			Bundle args = getArguments();
			if(args != null){
				strSelectedDrivePath = args.getString("selecteddrivepath");
				strFileLocalPath = args.getString("localfilepath");
				if (strFileLocalPath == null)
					strFileLocalPath = "";
			}else{
				strSelectedDrivePath = "";
				strFileLocalPath = "";
			}

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// OK starts the calendar backup when events exist, and shows a toast when none do.
					boolean eventsExists = CalendarListFragment.backupCalendar(getActivity());
					if (eventsExists) {
					} else {
						Toast.makeText(getActivity().getApplicationContext(),"No Calendar Events found", Toast.LENGTH_SHORT).show();
					}
				}         

			};

			// Cancel disables the listing owner's versionButton, so this dialog needs a listing
			// owner; with none set, the press throws NullPointerException.
			DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{   
					((CalendarListingFragment)calendarListingFragment).versionButton.setEnabled(false);

				}     
			};

			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.custom_dialog,(ViewGroup) getActivity().findViewById(R.id.layout_root));
			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText("Would you like to backup calendar event(s)?");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(layout);
			builder.setPositiveButton("OK", dialogClickListener);
			builder.setNegativeButton("Cancel", dialogClickListener2);


			myStatusDialog = builder.create();

			return myStatusDialog;

		case 5:

			// With only one item, which is always 0, so userChoice is always false and this dialog
			// offers only a plain restore.
			CharSequence[] items1 = { "Simply Restore to Default Calendar" };
            AlertDialog.Builder alertDialogClass = new AlertDialog.Builder(calendarDetailsFragment == null ? calendarListingFragment.getActivity() : calendarDetailsFragment.getActivity());
            alertDialogClass.setTitle("How do you like to restore the calendar events ?");
            alertDialogClass.setItems(items1, new DialogInterface.OnClickListener() {
           	@Override
            		public void onClick(DialogInterface dialog, int which) {
						boolean userChoice = (which == 1) ? true : false;
						if (calendarDetailsFragment == null)
							calendarListingFragment.launchRestoreTask(userChoice);
						else
							calendarDetailsFragment.launchRestoreTask(userChoice);
				}
			});
			myStatusDialog = alertDialogClass.create();
            return myStatusDialog;
          
		
		case 6:
			myProgressDialog = new ProgressDialog(getActivity());
			myProgressDialog.setMessage("Restoring Events...");
			myProgressDialog.setIndeterminate(true);
			// Not cancelable, and the key listener also consumes Back by returning true, so only
			// code such as removeDialog can close it.
			myProgressDialog.setCancelable(false);
			myProgressDialog.setCanceledOnTouchOutside(false);
			DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			};
			myProgressDialog.setOnKeyListener(dialogKeyListener);

			return myProgressDialog;

		default:
			// Reached by unknown ids, including the 50 set by the no-arg constructor.
			return super.onCreateDialog(savedInstanceState);
		}
	}
	@Override
	public void onCancel(DialogInterface dialogInterface){
		if (this.onCancelListener != null)
			this.onCancelListener.onCancel(dialogInterface);
	}
}
