/*
 * Signs in, turns a passcode on, and signs out from the lock screen's logout key by confirming
 * with the dialog's positive button. It then checks that every stored preference is gone and that
 * the sign-in screen opens with an empty username and starts nothing further.
 */
package com.dordero.android.ibackup.activity;

import static com.dordero.android.ibackup.activity.SignInTest.signIn;
import static com.dordero.android.ibackup.activity.SignInTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.Utility;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing out (Utility.clearAllAndRestart): the account's data goes and the sign-in screen comes back. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

	@Test
	public void signOutFromTheLockScreenClearsTheAccountAndShowsSignIn() {
		// The same setup SignInTest runs before each test: local server, accepted terms and a
		// device id.
		LocalServer.start();
		Utility.acceptTerms(RuntimeEnvironment.getApplication());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11a");
		HomescreenActivity first = signIn(LocalServer.username(), LocalServer.password());
		// Waiting for the next screen ensures sign-in has finished and stored the account before
		// the passcode is added.
		waitUntil(() -> shadowOf(first).getNextStartedActivity() != null);
		// commit() writes at once, so the lock screen built on the next line already sees the
		// passcode.
		AppPreferences.getPreferences().edit().putString("passcode", "y").putString("passcode_key", "1234").commit();

		LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
		lock.findViewById(R.id.key_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] started = new Intent[1];
		// The sign-in screen is looked for on the application's started-activity queue, not the
		// lock activity's.
		waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);

		// An empty getAll() means no key at all survived, not only the username.
		assertTrue(AppPreferences.getPreferences().getAll().isEmpty());
		Intent next = started[0];
		assertEquals(HomescreenActivity.class.getName(), next.getComponent().getClassName());
		HomescreenActivity signIn = Robolectric.buildActivity(HomescreenActivity.class, next).setup().get();
		assertEquals("", ((ClearableEditText) signIn.findViewById(R.id.id_username_edittext)).getText().toString());
		// No next screen is started: the cleared account does not sign in again by itself.
		assertEquals(null, shadowOf(signIn).getNextStartedActivity());
	}
}
