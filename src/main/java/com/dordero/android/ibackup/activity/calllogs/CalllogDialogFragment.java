/*
 * Builds one of several dialogs for the call-log screens, chosen by the dialogType given to the
 * constructor. It is either a restore-mode picker that calls back into the listing fragment or an
 * indeterminate progress spinner. The picker types need the listing fragment passed in through the
 * three-argument show before the dialog is created, since both the builder's activity and the
 * click handler come from it. Cancels of the cancelable dialogs are passed on to the listener
 * given at construction.
 */
package com.dordero.android.ibackup.activity.calllogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.BaseFragment;

public class CalllogDialogFragment extends BaseFragment {

	
	String strErrorMessage;
	DialogInterface.OnCancelListener onCancelListener;

	private ProgressDialog myProgressDialog = null;
	private AlertDialog myStatusDialog;

	CalllogListingFragment calllogListingFragment;
	private String strSelectedDrivePath;

	private String strFileLocalPath;
	private int dialogType;
	public CalllogDialogFragment()
	{
		super();
		// The no-argument constructor picks a type that no case handles, so onCreateDialog falls
		// through to the superclass dialog.
		dialogType =50;
	}
	

	CalllogDialogFragment(int dialogType ,DialogInterface.OnCancelListener onCancelListener)
	{
		super();
		this.dialogType =dialogType;
		this.onCancelListener =onCancelListener;
	}




	
	public int show(FragmentTransaction transaction, String tag)
	{
		return super.show(transaction, tag);
	}

	/**
	 * Stores the fragment that cases 2, 4 and 5 of onCreateDialog rely on, so this overload is the
	 * one to use for those types.
	 */
	public int show(FragmentTransaction transaction, String tag , CalllogListingFragment calllogListingFragment)
	{
		
		this.calllogListingFragment =calllogListingFragment;
		return super.show(transaction, tag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		closeIfRecreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
 		switch (dialogType)
		{
				case 2:
				{					
					// Index 0 restores on top of the existing call log; index 1 asks
					// launchRestoreTask to delete first.
					final CharSequence[] restoreMode = {"Simply Restore to Default Call Logs", "Delete All Call Logs & Restore"};
					AlertDialog.Builder builder = new AlertDialog.Builder(calllogListingFragment.getActivity());
					builder.setTitle("How do you like to restore the call logs?");
					builder.setItems(restoreMode, new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int item) 
					    {
					    	//if item:0 simply restore 1 :delete and restore
					    	boolean isDelete = false;
					    	if (item == 1)
					    		isDelete = true;

					    	calllogListingFragment.launchRestoreTask(isDelete);
					    }
					    
					});
					this.myStatusDialog = builder.create();
					return myStatusDialog;
				}

				case 4:
				case 5:
				{					
					// With only one choice the clicked item is always 0, so types 4 and 5 never
					// ask for deletion.
					final CharSequence[] restoreMode = {"Simply Restore to Default Call Logs"};
					AlertDialog.Builder builder = new AlertDialog.Builder(calllogListingFragment.getActivity());
					builder.setTitle("How do you like to restore the call logs?");
					builder.setItems(restoreMode, new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int item) 
					    {
					    	//if item:0 simply restore 1 :delete and restore
					    	boolean isDelete = false;
					    	if (item == 1)
					    		isDelete = true;

					    	calllogListingFragment.launchRestoreTask(isDelete);
					    }
					    
					});
					this.myStatusDialog = builder.create();
					return myStatusDialog;
				}

				case 6:
				{
					myProgressDialog = new ProgressDialog(getActivity());
					myProgressDialog.setMessage("Restoring Call logs...");
					myProgressDialog.setIndeterminate(true);
					// The restore spinner cannot be dismissed by the user: touches outside are
					// ignored, and the key listener below consumes Back.
					myProgressDialog.setCancelable(false);
					myProgressDialog.setCanceledOnTouchOutside(false);
					DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener()
					{
			    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			    		{
			    			switch (keyCode) 
			    			{
			    				case KeyEvent.KEYCODE_BACK:
			    						 // Returning true marks Back as handled so it never
			    						 // reaches the dialog's own dismissal; every other key
			    						 // returns false and is processed normally.
			    						 return true;
			    			}
					         return false;
			    		}
					};
					myProgressDialog.setOnKeyListener(onKeyListener);
					return myProgressDialog;
				}
				case 1:
				{
					myProgressDialog = new ProgressDialog(getActivity());
					myProgressDialog.setMessage("Loading...");
					myProgressDialog.setIndeterminate(true);
					// Unlike the restore spinner this one may be cancelled with Back, which
					// reaches onCancel below.
					myProgressDialog.setCancelable(true);
					myProgressDialog.setCanceledOnTouchOutside(false);

					return myProgressDialog;
				}

				case 3:
				{
					myProgressDialog = new ProgressDialog(getActivity());
					myProgressDialog.setMessage("Processing...");
					myProgressDialog.setIndeterminate(true);
					myProgressDialog.setCancelable(true);
					myProgressDialog.setCanceledOnTouchOutside(false);

					return myProgressDialog;
				}
				default: 
				{
					return super.onCreateDialog(savedInstanceState);
				}
			}
	}
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// The listener is only set by the two-argument constructor, so dialogs made with the
		// default one ignore cancellation.
		if(onCancelListener != null)
			onCancelListener.onCancel(dialog);

	}


}
