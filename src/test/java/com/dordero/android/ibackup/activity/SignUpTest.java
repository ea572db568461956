/*
 * Creates an account through the local server in two layouts. On a phone-sized screen, the sign-in
 * screen's "Sign up now" starts a separate Signup activity; on a large screen, the sign-up fields
 * sit on the launcher itself. Both end on the backup screen. The phone case also checks the
 * success toast, the stored username and the default configuration. The tablet case checks that a
 * typed encryption key makes the configuration private and is stored encrypted.
 */
package com.dordero.android.ibackup.activity;

import static com.dordero.android.ibackup.activity.SignInTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.widget.SwitchCompat;

import com.dordero.android.ibackup.activity.util.ClearableAutoCompleteEditText;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.Utility;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** "Sign up now" on the sign-in screen: a new account is made and the backup screen opens. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	@Test
	public void newAccountOpensTheBackupScreen() {
		// There is no @Before here, so each test starts the server, accepts the terms and sets the
		// device id itself.
		LocalServer.start();
		Utility.acceptTerms(RuntimeEnvironment.getApplication());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11a");
		HomescreenActivity signIn = Robolectric.buildActivity(HomescreenActivity.class).setup().get();
		signIn.findViewById(R.id.id_dont_have_account).performClick();
		// Read without waiting, because the click starts Signup at once.
		Intent next = shadowOf(signIn).getNextStartedActivity();
		assertEquals(Signup.class.getName(), next.getComponent().getClassName());

		Signup signUp = Robolectric.buildActivity(Signup.class, next).setup().get();
		((ClearableEditText) signUp.findViewById(R.id.id_usname)).setText(LocalServer.username());
		((ClearableAutoCompleteEditText) signUp.findViewById(R.id.id_email)).setText("tester@storage.example");
		((ClearableEditText) signUp.findViewById(R.id.id_password)).setText(LocalServer.password());
		signUp.findViewById(R.id.id_signup_button).performClick();
		Intent[] backup = new Intent[1];
		// Polls the Signup screen, since the backup screen is started from there once the server
		// answers.
		waitUntil(() -> (backup[0] = shadowOf(signUp).getNextStartedActivity()) != null);

		assertEquals(BackupallActivtiy.class.getName(), backup[0].getComponent().getClassName());
		// The backup screen learns it follows a sign-up through the isfromsignup extra.
		assertEquals(true, backup[0].getBooleanExtra("isfromsignup", false));
		assertEquals(signUp.getString(R.string.signup_success_message), ShadowToast.getTextOfLatestToast());
		assertEquals(LocalServer.username(), AppPreferences.getPreferences().getString("username", ""));
		// With no encryption key typed, the account's configuration is stored as "default".
		assertEquals("default", AppPreferences.getPreferences().getString("configtype", ""));
	}

	/** A tablet signs up on the launcher's own panel; the encryption key typed there is the account's private key. */
	@Test
	@Config(qualifiers = "large")
	public void tabletSignUpWithAnEncryptionKeyKeepsItAsThePrivateKey() {
		LocalServer.start();
		Utility.acceptTerms(RuntimeEnvironment.getApplication());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11a");
		// The property is set for this test only. The finally block puts it back to "default"
		// whether or not an assertion fails, so later tests in the same JVM see the usual value.
		System.setProperty("stub.encryption", "NOT SET");
		try {
			HomescreenActivity screen = Robolectric.buildActivity(HomescreenActivity.class).setup().get();
			// On the large layout this click starts no new screen; the sign-up fields below are
			// looked up on the launcher activity itself.
			screen.findViewById(R.id.id_dont_have_account).performClick();
			((ClearableEditText) screen.findViewById(R.id.id_usname)).setText(LocalServer.username());
			((ClearableAutoCompleteEditText) screen.findViewById(R.id.id_email_signup)).setText("tester@storage.example");
			((ClearableEditText) screen.findViewById(R.id.id_password_signup)).setText(LocalServer.password());
			((SwitchCompat) screen.findViewById(R.id.toggleButton)).setChecked(true);
			((ClearableEditText) screen.findViewById(R.id.id_enc_password_signup)).setText("my-private-key-2");
			((ClearableEditText) screen.findViewById(R.id.id_confirm_enc_password_signup)).setText("my-private-key-2");
			// The switch is on and the key matches its confirmation, so the sign-up is sent with
			// an encryption key.
			screen.findViewById(R.id.id_signup_button).performClick();
			Intent[] backup = new Intent[1];
			waitUntil(() -> (backup[0] = shadowOf(screen).getNextStartedActivity()) != null);

			assertEquals(BackupallActivtiy.class.getName(), backup[0].getComponent().getClassName());
			assertEquals("private", AppPreferences.getPreferences().getString("configtype", ""));
			// encpassword is stored encrypted, and decrypting it with Utility.decryptPassword must
			// give back the typed key.
			assertEquals("my-private-key-2", Utility.decryptPassword(screen, AppPreferences.getPreferences().getString("encpassword", "")));
		} finally {
			System.setProperty("stub.encryption", "default");
		}
	}
}
