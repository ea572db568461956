/*
 * Checks the sign-in screen's forgot-password path end to end against the local server. A tap on
 * "Forgot password?" must start ForgotPassword. The test builds that screen from the started
 * intent and types the username. After the button is tapped it waits for the reply dialog and
 * checks the message's opening words.
 */
package com.dordero.android.ibackup.activity;

import static com.dordero.android.ibackup.activity.SignInTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.Utility;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** "Forgot password?" on the sign-in screen: the server is asked to mail the password; its answer is shown. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

	@Test
	public void theServersAnswerIsShown() {
		LocalServer.start();
		Utility.acceptTerms(RuntimeEnvironment.getApplication());
		HomescreenActivity signIn = Robolectric.buildActivity(HomescreenActivity.class).setup().get();
		signIn.findViewById(R.id.id_forgot_password).performClick();
		// The start happens within the click, so the intent is already queued here.
		Intent next = shadowOf(signIn).getNextStartedActivity();
		assertEquals(ForgotPassword.class.getName(), next.getComponent().getClassName());

		// Built from the started intent so the screen gets whatever extras the sign-in screen put
		// in.
		ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class, next).setup().get();
		((ClearableEditText) screen.findViewById(R.id.id_getpassword)).setText(LocalServer.username());
		screen.findViewById(R.id.id_getpassword_button).performClick();
		// the answer comes after the progress dialog
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

		// The latest dialog is now the server's reply, not the ProgressDialog shown while waiting.
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(answer).getMessage().toString().startsWith("Password reset instructions have been sent"));
	}
}
