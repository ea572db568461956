/*
 * Signs in on the launcher screen against a local server that is started before each test, with
 * the terms accepted and a device id set. A correct password on a phone with no backups leads to
 * the backup screen and stores the account, server, account type and device list. A wrong password
 * shows the server's message as a toast and stores nothing. waitUntil is also used by the lock,
 * sign-out and sign-up tests, and signIn by the sign-out test.
 */
package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.Utility;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Sign-in with username and password on the launcher screen, through the local server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void startServer() {
		// Every test talks to the local server, so it is started before any screen is built.
		LocalServer.start();
		Utility.acceptTerms(RuntimeEnvironment.getApplication());
		// a device always has its id (the "Identifier" the sign-in registers)
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11a");
	}

	public static void waitUntil(BooleanSupplier done) {
		// The deadline is sixty seconds of wall-clock time from the call. The condition is tested
		// first, so one that is already true returns at once without running the looper.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each pass runs the main-looper tasks due within the next 50 ms of Robolectric's
			// clock, then sleeps 20 ms of real time so that work on other threads can post its
			// result.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Fills in both fields and taps sign-in without waiting. Callers then poll for the next screen
	 * or a toast.
	 */
	public static HomescreenActivity signIn(String username, String password) {
		HomescreenActivity screen = Robolectric.buildActivity(HomescreenActivity.class).setup().get();
		((ClearableEditText) screen.findViewById(R.id.id_username_edittext)).setText(username);
		((ClearableEditText) screen.findViewById(R.id.id_password_edittext)).setText(password);
		screen.findViewById(R.id.id_login_button).performClick();
		return screen;
	}

	@Test
	public void signInStoresTheAccountFetchesTheDevicesAndOpensTheBackupScreen() {
		// a phone of its own: no backup from it yet
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "signinphone");
		HomescreenActivity screen = signIn(LocalServer.username(), LocalServer.password());
		Intent[] next = new Intent[1];
		// The started intent is kept in a one-slot array because a lambda may not assign a local
		// variable.
		waitUntil(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);

		// this phone has no backup yet: the backup screen, not the dashboard
		assertEquals(BackupallActivtiy.class.getName(), next[0].getComponent().getClassName());
		SharedPreferences prefs = AppPreferences.getPreferences();
		assertEquals(LocalServer.username(), prefs.getString("username", ""));
		assertEquals("evs.storage.example", prefs.getString("servername", ""));
		assertEquals("Evs", prefs.getString("acctype", ""));
		// The stored device list must contain this phone's state string and the device cache must
		// be non-empty, which shows the devices were fetched.
		assertTrue(prefs.getString("devicelist", "").contains(Utility.getPhoneState(screen)));
		assertTrue(DeviceListCache.getDevices(screen).size() > 0);
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStoresNothing() {
		HomescreenActivity screen = signIn(LocalServer.username(), "wrong-password");
		// Only the toast is waited for; the absence of a started activity is checked once, after
		// it appears.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("invalid username or password", ShadowToast.getTextOfLatestToast());
		assertEquals("", AppPreferences.getPreferences().getString("username", ""));
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}
}
