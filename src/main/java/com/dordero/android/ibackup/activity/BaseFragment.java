package com.dordero.android.ibackup.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.dordero.android.ibackup.activity.util.IBackupApplication;

/**
 * Begins a transfer on create, links with actName in onResume and unlinks in onPause. actName is never
 * assigned in this class, so link receives null unless a subclass sets it.
 */
public class BaseFragment extends AppCompatDialogFragment {

	String actName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IBackupApplication.beginTransfer();
	}

	/**
	 * For a dialog that its tasks close: re-created by the system (e.g. after a rotation), it has
	 * lost its list, its listener and its type, and no task can close it any more, so it closes at
	 * once.
	 */
	protected void closeIfRecreated(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		IBackupApplication.unlink(requireActivity().getApplicationContext());
	}

	@Override
	public void onResume() {
		IBackupApplication.link(requireActivity().getApplicationContext(),
				actName);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
