package com.dordero.android.ibackup.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.dordero.android.ibackup.activity.util.IBackupApplication;

/**
 * Begins a transfer on create, links with actName in p1 and unlinks in k1. actName is never
 * assigned in this class, so link receives null unless a subclass sets it.
 */
public class BaseDialogFragment extends AppCompatDialogFragment {

	String actName;

	@Override
	public void U0(Bundle savedInstanceState) {
		super.U0(savedInstanceState);

		IBackupApplication.beginTransfer();
	}

	@Override
	public void Z0() {
		super.Z0();
	}

	@Override
	public void k1() {
		super.k1();

		IBackupApplication.unlink(T1().getApplicationContext());
	}

	@Override
	public void p1() {
		IBackupApplication.link(T1().getApplicationContext(),
				actName);
		super.p1();
	}

	@Override
	public void r1() {
		super.r1();
	}

}
