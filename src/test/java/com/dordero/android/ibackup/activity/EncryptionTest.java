/*
 * Drives sign-in for an account the local server reports with encryption "NOT SET", through the
 * app's real dialogs. Each test starts the server, sets the system property, accepts the terms and
 * gives the device its own Android ID. Afterwards the property goes back to "default". The test
 * picks private encryption and types a key twice, then checks the next screen and the saved
 * preferences. It then signs out and in again, where a wrong key brings a toast and the right one
 * passes. The helpers poll through SignInTest.waitUntil: one for the fragment tagged "dialog", one
 * for the next started activity, and one that answers the key prompt.
 */
package com.dordero.android.ibackup.activity;

import static com.dordero.android.ibackup.activity.SignInTest.signIn;
import static com.dordero.android.ibackup.activity.SignInTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.Utility;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * An account whose encryption is not set yet: the first sign-in asks for it (EncryptionFragment, then
 * PrivateEncryptionFragment: configureAccount); a later sign-in on a device without the key asks for it (validatePvtKey).
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

	/**
	 * Typed twice on the first sign-in and again on the second; the saved encpassword must decrypt
	 * back to exactly this text.
	 */
	private static final String KEY = "my-private-key-1";

	@Before
	public void notConfigured() {
		LocalServer.start();
		// Set before any sign-in, so the first sign-in's encryption check sees "NOT SET" and shows
		// EncryptionFragment.
		System.setProperty("stub.encryption", "NOT SET");
		Utility.acceptTerms(RuntimeEnvironment.getApplication());
		// a phone of its own: no backup from it yet, whichever tests ran before
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "encryptionphone");
	}

	@After
	public void backToDefault() {
		// System properties are shared by the whole JVM, so without this reset the next test class
		// would still see "NOT SET".
		System.setProperty("stub.encryption", "default");
	}

	/**
	 * Waits until the fragment tagged "dialog" is an instance of the requested type and has
	 * created its Dialog, then looks it up again and returns it cast. The && stops before the
	 * DialogFragment cast unless the type check passed.
	 */
	private static <T extends Fragment> T dialog(HomescreenActivity screen, Class<T> type) {
		waitUntil(() -> type.isInstance(screen.getSupportFragmentManager().findFragmentByTag("dialog"))
				&& ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog() != null);
		return type.cast(screen.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	private static Intent nextScreen(HomescreenActivity screen) {
		// A one-element array because the lambda can only capture effectively final locals; the
		// assignment inside the condition keeps the intent that ended the wait.
		Intent[] next = new Intent[1];
		// Robolectric's getNextStartedActivity takes the intent off the queue, so each call
		// returns a different started activity.
		waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
		return next[0];
	}

	private static void enterKey(HomescreenActivity screen, String key) {
		// the key prompt (dialog 20) follows the sign-in progress dialog
		waitUntil(() -> dialog(screen, DialogFragmentHandler.class).getDialog() instanceof AlertDialog);
		AlertDialog prompt = (AlertDialog) dialog(screen, DialogFragmentHandler.class).getDialog();
		// The key goes into the activity's encKeyField2 field, not a view looked up in the prompt,
		// before the positive button is pressed.
		screen.encKeyField2.setText(key);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void privateKeyChosenAtTheFirstSignInIsCheckedAtTheNext() {
		HomescreenActivity first = signIn(LocalServer.username(), LocalServer.password());
		// Choosing private encryption replaces EncryptionFragment with PrivateEncryptionFragment
		// under the same "dialog" tag, which the next call waits for.
		dialog(first, EncryptionFragment.class).requireView().findViewById(R.id.id_private_enc).performClick();
		PrivateEncryptionFragment keyScreen = dialog(first, PrivateEncryptionFragment.class);
		((ClearableEditText) keyScreen.requireView().findViewById(R.id.editText1)).setText(KEY);
		((ClearableEditText) keyScreen.requireView().findViewById(R.id.editText2)).setText(KEY);
		keyScreen.requireView().findViewById(R.id.confirm).performClick();

		assertEquals(BackupallActivtiy.class.getName(), nextScreen(first).getComponent().getClassName());
		SharedPreferences prefs = AppPreferences.getPreferences();
		assertEquals("private", prefs.getString("configtype", ""));
		assertEquals(KEY, Utility.decryptPassword(first, prefs.getString("encpassword", "")));

		// signed out, then in again on this device: the key is asked for and checked by the server
		System.clearProperty("stub.encryption");
		// The property was cleared just above, so the second sign-in no longer gets "NOT SET" and
		// asks for the existing key instead.
		Utility.clearAllAndRestart(first);
		assertEquals(HomescreenActivity.class.getName(), nextScreen(first).getComponent().getClassName());
		HomescreenActivity second = signIn(LocalServer.username(), LocalServer.password());
		enterKey(second, "not-the-key");
		// The wrong key must be rejected with this toast before the prompt is answered again with
		// the right key.
		waitUntil(() -> "Enter a valid encryption key".equals(ShadowToast.getTextOfLatestToast()));
		enterKey(second, KEY);

		assertEquals(BackupallActivtiy.class.getName(), nextScreen(second).getComponent().getClassName());
		assertEquals(KEY, Utility.decryptPassword(second, AppPreferences.getPreferences().getString("encpassword", "")));
	}
}
