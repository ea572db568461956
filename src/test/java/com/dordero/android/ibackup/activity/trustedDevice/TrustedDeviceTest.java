/*
 * Runs a restore against LocalServer from a freshly signed-in device that is not yet trusted. A
 * file is placed in the server's storage, the file list selects it and presses Restore, and the
 * file list must then start TrustedDeviceActivity for a result. The code from LocalServer is typed
 * in, which sets the trusted flag in AppPreferences. The code screen's result is then delivered to
 * the file list, and the test waits for the download to finish under the device's download path.
 */
package com.dordero.android.ibackup.activity.trustedDevice;

import static com.dordero.android.ibackup.activity.SignInTest.signIn;
import static com.dordero.android.ibackup.activity.SignInTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.FileListFragment;
import com.dordero.android.ibackup.activity.HomescreenActivity;
import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;
import app.backup.Utility;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A restore (download) chosen in the file list of a device that is not trusted yet: the code screen opens first, the
 * code the server mailed makes the device trusted, and the restore goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustedDeviceTest {

	@Test
	public void theMailedCodeMakesTheDeviceTrustedAndTheRestoreGoesOn() throws Exception {
		LocalServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Utility.acceptTerms(app);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11a");
		// all-files access, and the restore worker on WorkManager's own threads, as on a device
		ShadowEnvironment.addExternalDir("sdcard");
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// PRESERVE_EXECUTORS keeps WorkManager's real background executors instead of running work
		// synchronously, so the download finishes on another thread and is polled for with
		// waitUntil.
		WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().build(),
				WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
		// LocalServer.files() is the server's storage root. The file goes under Papers, the drive
		// the file list opens below.
		Path stored = LocalServer.files().resolve("Papers/notes.txt");
		Files.createDirectories(stored.getParent());
		Files.write(stored, "my notes".getBytes());
		HomescreenActivity screen = signIn(LocalServer.username(), LocalServer.password());
		// The wait only makes sure sign-in has moved on to its next screen. The trusted flag must
		// still be false at this point.
		waitUntil(() -> shadowOf(screen).getNextStartedActivity() != null);
		assertFalse(AppPreferences.getPreferences().getBoolean("isThisDeviceIPTrusted", false));

		// the file list: a long press selects the file, Restore downloads the selection
		Intent open = new Intent(app, FileListActivity.class).putExtra("drivepath", "/Papers").putExtra("drivename", "Papers");
		FileListActivity files = Robolectric.buildActivity(FileListActivity.class, open).setup().get();
		FileListFragment list = (FileListFragment) files.getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		// The list loads asynchronously. The wait holds until loading has ended and exactly one
		// row, notes.txt, is bound. The main looper is then idled so pending UI work runs before
		// the long press.
		waitUntil(() -> list.isLoadFinished && !list.isLoadingList() && list.recyclerView.getChildCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		list.recyclerView.getChildAt(0).performLongClick();
		list.requireView().findViewById(R.id.id_bottom_bar).findViewById(R.id.id_restore).performClick();

		// not trusted: the code is mailed and the code screen opens
		ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
		// The one-slot array lets the lambda keep the intent it polled. Each poll takes one launch
		// off the queue, so other launches are skipped until the code screen appears.
		waitUntil(() -> (asked[0] = shadowOf(files).getNextStartedActivityForResult()) != null
				&& asked[0].intent.getComponent().getClassName().equals(TrustedDeviceActivity.class.getName()));
		assertEquals("tester@storage.example", AppPreferences.getPreferences().getString("trustedDeviceEmailAddress", ""));
		TrustedDeviceActivity trust = Robolectric.buildActivity(TrustedDeviceActivity.class, asked[0].intent).setup().get();
		((EditText) trust.findViewById(R.id.otp_edit_text)).setText(LocalServer.code("trusted"));
		trust.findViewById(R.id.verify_button).performClick();
		// The code screen finishing marks the end of verification. Only after that is the trusted
		// flag checked.
		waitUntil(trust::isFinishing);
		assertTrue(AppPreferences.getPreferences().getBoolean("isThisDeviceIPTrusted", false));

		// back in the file list with the code screen's answer: the restore goes on
		shadowOf(files).receiveResult(asked[0].intent, shadowOf(trust).getResultCode(), shadowOf(trust).getResultIntent());
		File restored = new File(Utility.getDownloadPath(app) + "/Papers/notes.txt");
		// Eight is the byte length of "my notes". Polling on the length waits until the download
		// has been fully written.
		waitUntil(() -> restored.length() == 8);
		assertArrayEquals("my notes".getBytes(), Files.readAllBytes(restored.toPath()));
	}
}
