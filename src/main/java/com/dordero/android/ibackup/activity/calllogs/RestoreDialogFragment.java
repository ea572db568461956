/*
 * Builds one of several dialogs for the call-log restore flow, selected by a numeric type given in
 * the constructor. Types 1, 3 and 6 are indeterminate progress dialogs, and type 6 cannot be
 * dismissed with back. Types 2, 4 and 5 ask how to restore and call back into the list fragment's
 * launchRestoreTask. That list fragment is set by showDialog, so the choice types must be opened
 * through it.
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

public class RestoreDialogFragment extends BaseFragment {

	/**
	 * Needed by types 2, 4 and 5, both to build the dialog and to start the restore.
	 */
	CallLogListFragment listFragment;
	
	private AlertDialog choiceDialog = null;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Chooses the branch in onCreateDialog; 0, the default, falls through to the superclass
	 * dialog.
	 */
	private int dialogType = 0;
	
	DialogInterface.OnCancelListener cancelListener = null;
	
	public RestoreDialogFragment()
	{
	}
	
	/**
	 * The no-argument constructor leaves the type at 0 and no cancel listener, so only this
	 * constructor produces one of the custom dialogs.
	 */
	RestoreDialogFragment(int type, DialogInterface.OnCancelListener listener)
	{
		dialogType = type;
		cancelListener = listener;
	}
	
	/**
	 * Stores the list fragment before showing, because the choice dialogs read it while being
	 * built.
	 */
	public int showDialog(FragmentTransaction fm, String tag, CallLogListFragment listFragment) { 
		this.listFragment = listFragment;
		return super.show(fm, tag); 
	}
	
	/**
	 * Cancelling the dialog is passed on to the listener given at construction, if there is one.
	 */
	@Override 
	public void onCancel(DialogInterface dialog)
	{
		if(cancelListener != null)
			cancelListener.onCancel(dialog);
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
		switch(dialogType)
		{
			// Type 1 is a cancelable "Loading..." spinner, which a touch outside does not close.
			case 1:
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Loading...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);

				return progressDialog;
			case 2:
	        	
	        	int itemCount = 2;
	            
	        	CharSequence[] modes=new CharSequence[itemCount];

	            modes[0]="Simply Restore to Default Call Logs";
	            modes[1]="Delete All Call Logs & Restore";
			
	            AlertDialog.Builder builder = new AlertDialog.Builder(listFragment.getActivity());
	            builder.setTitle("How do you like to restore the call logs?");
	            builder.setItems(modes, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int index) {
					    // The second option, index 1, deletes all existing call logs before
					    // restoring; index 0 restores without deleting.
					    Boolean del = (Boolean)(index == 1);
					    listFragment.launchRestoreTask(del);
				    }
	            });
	            choiceDialog = builder.create();
	            return choiceDialog;
			// Type 3 matches type 1 except for its "Processing..." message.
			case 3:
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Processing...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);

				return progressDialog;
            // Types 4 and 5 offer only the plain-restore option; its index is 0, so del is always
            // false and the existing logs are kept.
            case 4:
            case 5:
		        	int restoreOnlyItemCount = 1;
		        	
		        	CharSequence[] restoreOnlyModes=new CharSequence[restoreOnlyItemCount];
	
		            restoreOnlyModes[0]="Simply Restore to Default Call Logs";
				
		            AlertDialog.Builder restoreOnlyBuilder = new AlertDialog.Builder(listFragment.getActivity());
		            restoreOnlyBuilder.setTitle("How do you like to restore the call logs?");
		            restoreOnlyBuilder.setItems(restoreOnlyModes, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int index) {
						    Boolean del = (Boolean)(index == 1);
						    listFragment.launchRestoreTask(del);
					    }
		            });
		            choiceDialog = restoreOnlyBuilder.create();
		            return choiceDialog;
            // Type 6 shows during the restore and cannot be cancelled: setCancelable(false) blocks
            // dismissal, and the key listener consumes back by returning true.
            case 6:
            	progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Restoring Call logs...");
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				
				 DialogInterface.OnKeyListener dlgKeyListener = new DialogInterface.OnKeyListener()  
	               {  
	                    @Override  
	                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
	                         if (keyCode == KeyEvent.KEYCODE_BACK) {
	                              return true; // pretend we've processed it  
	                         }  
	                         return false;  // pass on to be processed as normal  
	                    }  
	               };
	               
				progressDialog.setOnKeyListener(dlgKeyListener); 
				return progressDialog;
			// Any other type, including the default 0, gets the superclass dialog.
			default:
				return super.onCreateDialog(savedInstanceState);
		}
	}
	
    /**
     * Only delegates, so it does not set listFragment, unlike showDialog.
     */
    @Override
    public int show(FragmentTransaction manager, String tag) {
        return super.show(manager, tag);
    }
}
