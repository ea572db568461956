/*
 * Drives the app's start through Robolectric: a fresh launcher forwards to TermsActivity, ticking
 * the box and pressing accept records acceptance and returns to HomescreenActivity, and once terms
 * are accepted a blank username is rejected with a toast before any sign-in work starts. Each test
 * builds its activities itself and reads the started intents from the shadows, so no screen is
 * actually launched by another.
 */
package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The program's start: the launcher (HomescreenActivity) and the terms screen it opens on a first run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunShowsTermsAndAcceptingThemOpensSignIn() {
		// setup() runs create, start and resume; Robolectric gives each test a fresh application,
		// so no acceptance is stored yet and the launcher is expected to start the terms screen.
		HomescreenActivity launcher = Robolectric.buildActivity(HomescreenActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());

		// The terms screen is built from the launcher's own intent, so it receives any extras the
		// launcher put there.
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
		((CheckBox) terms.findViewById(ResourceIds.firstResourceId)).setChecked(true);
		// Clicks accept only after the checkbox is ticked, so the click is taken with the box
		// checked.
		terms.findViewById(R.id.accept_button).performClick();

		assertTrue(Utility.isTermsAccepted(terms));
		assertEquals(HomescreenActivity.class.getName(),
				shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
		assertTrue(terms.isFinishing());
	}

	@Test
	public void signInWithEmptyUsernameShowsTheCodesErrorAndSendsNothing() {
		// Acceptance is stored first so the launcher shows sign-in instead of forwarding to the
		// terms screen as in the first test.
		Utility.acceptTerms(RuntimeEnvironment.getApplication());
		HomescreenActivity signIn = Robolectric.buildActivity(HomescreenActivity.class).setup().get();
		((ClearableEditText) signIn.findViewById(R.id.id_username_edittext)).setText("   ");
		((ClearableEditText) signIn.findViewById(R.id.id_password_edittext)).setText("Tester-pass-1");
		signIn.findViewById(R.id.id_login_button).performClick();
		// Runs the queued main-thread work so the toast posted by the click is visible to
		// ShadowToast.
		ShadowLooper.idleMainLooper();

		assertEquals("Username/Email cannot be blank", ShadowToast.getTextOfLatestToast());
		// no sign-in task: no progress dialog, nothing stored, no next screen
		assertNull(signIn.getSupportFragmentManager().findFragmentByTag("dialog"));
		// An empty stored username shows that no sign-in result was saved.
		assertEquals("", AppPreferences.getPreferences().getString("username", ""));
		assertNull(shadowOf(signIn).getNextStartedActivity());
	}
}
