/*
 * Drives the lock screen under Robolectric. A passcode is turned on from the settings screen by
 * typing it twice, and it is then asked for when the dashboard is paused, stopped and restarted.
 * Ten wrong entries clear the account and reopen the sign-in screen. Keypad entry goes through
 * type, which taps keys and then polls until the screen re-enables its keypad; waitUntil comes
 * from SignInTest.
 */
package com.dordero.android.ibackup.activity;

import static com.dordero.android.ibackup.activity.SignInTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dordero.android.ibackup.activity.settings.SettingsActivity;
import com.dordero.android.ibackup.activity.settings.SettingsFragment;
import com.dordero.android.ibackup.activity.util.IBackupApplication;

import app.backup.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The app lock: a passcode set from the settings screen on LockActivity is asked for when the app comes back from the background. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * Each character picks its key by c - '0', so "1234" taps key1 to key4. Only digits are valid:
	 * any other character indexes outside the ten-entry array and throws.
	 */
	private static void type(LockActivity lock, String digits) {
		int[] keys = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};
		for (char c : digits.toCharArray()) {
			lock.findViewById(keys[c - '0']).requestFocusFromTouch(); // a finger on the keypad: touch mode
			lock.findViewById(keys[c - '0']).performClick();
		}
		// Typing returns only once the activity's shouldDisable flag reads false, so the next
		// call's taps are not sent while an entry is still being handled. The wait fails after
		// SignInTest's sixty-second deadline.
		waitUntil(() -> !lock.shouldDisable);
	}

	/**
	 * With a null category no extra is put, and the second test opens the screen this way to
	 * unlock. The settings screen opens it with "turn_on" instead.
	 */
	private static LockActivity lockScreen(String category) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class);
		if (category != null) {
			intent.putExtra("category", category);
		}
		// setup() takes the activity through create, start, resume and visible, so its keypad is
		// ready for type.
		return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
	}

	private static void toBackgroundAndBack(ActivityController<DashboardActivity> screen) {
		// Pause, loss of window focus and stop, then restart, start and resume: the callbacks a
		// trip to Home and back delivers, in that order. The lock request is looked for after the
		// resume.
		screen.pause().windowFocusChanged(false).stop();
		screen.restart().start().resume();
	}

	@Test
	public void passcodeSetFromSettingsIsAskedForOnReturn() throws Exception {
		// dashboard, Files, the list's Settings item
		BackupTestSupport.signInOnTheLauncher();
		ActivityController<DashboardActivity> dashboard = BackupTestSupport.dashboardScreen();
		FileListActivity files = BackupTestSupport.files(dashboard.get());
		// Taken before the dashboard is stopped, so that its request code can decide below whether
		// a result is owed.
		ShadowActivity.IntentForResult toFiles = shadowOf(dashboard.get()).getNextStartedActivityForResult();
		// The dashboard leaves the foreground while Files covers it, and it is restarted only
		// after the passcode is set.
		dashboard.pause().stop();
		shadowOf(files).clickMenuItem(R.id.menu_settings);
		SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, shadowOf(files).getNextStartedActivity()).setup().get();
		((SettingsFragment) settingsScreen.getSupportFragmentManager().findFragmentById(android.R.id.content))
				.findPreference("passcode").performClick();
		// Tapping the passcode preference must start LockActivity in its turn_on mode, which the
		// next two lines check.
		Intent turnOn = shadowOf(settingsScreen).getNextStartedActivity();
		assertEquals(LockActivity.class.getName(), turnOn.getComponent().getClassName());
		assertEquals("turn_on", turnOn.getStringExtra("category"));
		LockActivity setting = Robolectric.buildActivity(LockActivity.class, turnOn).setup().get();
		// The same four digits go in twice, as entry and then confirmation. After the second, the
		// screen finishes and the passcode flag is stored as "y".
		type(setting, "1234");
		type(setting, "1234");
		assertTrue(setting.isFinishing());
		SharedPreferences prefs = AppPreferences.getPreferences();
		assertEquals("y", prefs.getString("passcode", ""));

		// back to the dashboard (the platform hands a result only to a screen that asked for one), Home, the app again
		dashboard.restart().start();
		// A negative request code means Files was started without asking for a result, so none is
		// delivered. Otherwise the dashboard gets RESULT_CANCELED, as if Files had been left with
		// Back.
		if (toFiles.requestCode >= 0) shadowOf(dashboard.get()).receiveResult(toFiles.intent, Activity.RESULT_CANCELED, null);
		dashboard.resume();
		// the resume links the dashboard's name on a thread of its own; a user goes Home only after that
		BackupTestSupport.await(() -> IBackupApplication.getLinkedAccount().contains("dashBoardActivity"));
		// Coming back from the background must make the dashboard start LockActivity.
		toBackgroundAndBack(dashboard);
		Intent asked = shadowOf(dashboard.get()).getNextStartedActivity();
		assertNotNull("no lock screen", asked);
		assertEquals(LockActivity.class.getName(), asked.getComponent().getClassName());

		LockActivity unlock = Robolectric.buildActivity(LockActivity.class, asked).setup().get();
		type(unlock, "1234");
		assertTrue(unlock.isFinishing());
		// A correct entry finishes the lock screen and leaves the static BaseActivity.checkLock
		// flag false.
		assertFalse(BaseActivity.checkLock);
	}

	@Test
	public void tenWrongPasscodesEraseTheAccountAndSignOut() {
		SharedPreferences prefs = AppPreferences.getPreferences();
		// commit() writes at once, so the lock screen built next reads a passcode of 1234 and a
		// signed-in user.
		prefs.edit().putString("passcode", "y").putString("passcode_key", "1234").putString("username", "someone").commit();
		LockActivity lock = lockScreen(null);
		// Merely opening the lock screen is expected to have stored passcode_erase_data as "y"
		// before any wrong entry.
		assertEquals("y", prefs.getString("passcode_erase_data", ""));
		for (int i = 0; i < 10; i++) {
			// Each entry is wrong against 1234, and type waits for the keypad after each one
			// before the next.
			type(lock, "9999");
		}
		Intent[] next = new Intent[1];
		// The sign-in screen is looked for on the application's started-activity queue, not the
		// lock activity's. The one-slot array lets the lambda hand back the intent it found.
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);

		// The stored username is gone, which shows the account was erased.
		assertEquals("", prefs.getString("username", ""));
		assertEquals(HomescreenActivity.class.getName(), next[0].getComponent().getClassName());
	}
}
