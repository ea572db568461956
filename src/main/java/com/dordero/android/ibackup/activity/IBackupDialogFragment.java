/*
 * Dialog fragment base that reports its creation, resume and pause to IBackupApplication, passing
 * the optional screen name on resume.
 */
package com.dordero.android.ibackup.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.dordero.android.ibackup.activity.util.IBackupApplication;

public class IBackupDialogFragment extends AppCompatDialogFragment {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);


		IBackupApplication.activityCreated();	    
	}
	String act_name;
	public void onCreate(final Bundle savedInstanceState, String act_name) {
		
		super.onCreate(savedInstanceState);
		this.act_name = act_name;
		IBackupApplication.activityCreated();	    
	}	
	
	@Override
	public void onStart() {
		
		super.onStart();	
	
	}

	@Override
    public void onResume() {
        // Reported before super.onResume; the fragment is attached at this point, so getActivity()
        // can supply the application context.
        IBackupApplication.activityResumed(getActivity().getApplicationContext(), act_name);
    	super.onResume();
     }
    
	@Override
    public void onPause(){
    	
    	super.onPause();
    	IBackupApplication.activityPaused(getActivity().getApplicationContext());
    }
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();

	}


}
