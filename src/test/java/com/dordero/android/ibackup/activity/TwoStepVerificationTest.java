/*
 * Signs in against LocalServer with two-step verification switched on and checks the code screen:
 * the code the server issued leads to DashboardActivity and stores the username, while any other
 * code shows the invalid-code toast and leaves nobody signed in. signIn and waitUntil come from
 * SignInTest; codeScreen waits for TwoStepVerificationFragment to fill R.id.fragment, and enter
 * types a code and presses verify, so each test runs signIn, then codeScreen, then enter.
 */
package com.dordero.android.ibackup.activity;

import static com.dordero.android.ibackup.activity.SignInTest.signIn;
import static com.dordero.android.ibackup.activity.SignInTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import app.backup.AppPreferences;
import app.backup.Utility;
import app.verification.TwoStepVerificationFragment;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign-in of an account with two-step verification: the code the server sent is asked for and checked. */
@RunWith(RobolectricTestRunner.class)
public class TwoStepVerificationTest {

	@Before
	public void twoStepOn() {
		LocalServer.start();
		// A system property is JVM-wide, so twoStepOff clears it after each test to keep other
		// test classes from seeing it.
		System.setProperty("stub.twostep", "true");
		Utility.acceptTerms(RuntimeEnvironment.getApplication());
		// A fixed ANDROID_ID gives any code that reads the device id the same value on every run.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11a");
	}

	@After
	public void twoStepOff() {
		System.clearProperty("stub.twostep");
	}

	private static TwoStepVerificationFragment codeScreen(HomescreenActivity screen) {
		// Sign-in finishes asynchronously, so the fragment is polled for instead of looked up
		// once.
		waitUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof TwoStepVerificationFragment);
		return (TwoStepVerificationFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment);
	}

	private static void enter(TwoStepVerificationFragment codeScreen, String code) {
		((EditText) codeScreen.requireView().findViewById(R.id.otp_edit_text)).setText(code);
		codeScreen.requireView().findViewById(R.id.verify_button).performClick();
	}

	@Test
	public void theCodeSentByTheServerSignsIn() {
		HomescreenActivity screen = signIn(LocalServer.username(), LocalServer.password());
		enter(codeScreen(screen), LocalServer.code("twostep"));
		// A one-element array lets the lambda keep the intent it found, since a lambda can only
		// capture effectively final locals.
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);

		assertEquals(DashboardActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(LocalServer.username(), AppPreferences.getPreferences().getString("username", ""));
	}

	@Test
	public void aWrongCodeIsRefused() {
		HomescreenActivity screen = signIn(LocalServer.username(), LocalServer.password());
		TwoStepVerificationFragment codeScreen = codeScreen(screen);
		String right = LocalServer.code("twostep");
		// Picks a six-digit code certain to differ from the right one: 000000, or 111111 when the
		// server's code is 000000.
		enter(codeScreen, right.equals("000000") ? "111111" : "000000");
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(screen.getString(R.string.invalid_otp_toast), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		// An empty stored username shows the refused code left the sign-in unfinished.
		assertEquals("", AppPreferences.getPreferences().getString("username", ""));
	}
}
