package com.dordero.android.ibackup.activity.trustedDevice;

import static com.dordero.android.ibackup.activity.SignInTest.signIn;
import static com.dordero.android.ibackup.activity.SignInTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.dordero.android.ibackup.activity.HomescreenActivity;
import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;
import app.backup.Utility;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gate the file screens put before a download, share or restore on a device that is not trusted yet. */
@RunWith(RobolectricTestRunner.class)
public class TrustedDeviceTest {

	@Test
	public void theMailedCodeMakesTheDeviceTrusted() {
		LocalServer.start();
		Utility.acceptTerms(RuntimeEnvironment.getApplication());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11a");
		HomescreenActivity screen = signIn(LocalServer.username(), LocalServer.password());
		waitUntil(() -> shadowOf(screen).getNextStartedActivity() != null);

		// as the file screens do: ask for a code, then open the code screen for result 3023
		boolean[] codeScreen = new boolean[1];
		Utility.startSendTrustedOtp(screen, false, resend -> codeScreen[0] = !resend);
		waitUntil(() -> codeScreen[0]);
		assertEquals("tester@storage.example", AppPreferences.getPreferences().getString("trustedDeviceEmailAddress", ""));

		TrustedDeviceActivity trust = Robolectric.buildActivity(TrustedDeviceActivity.class).setup().get();
		((EditText) trust.findViewById(R.id.otp_edit_text)).setText(LocalServer.code("trusted"));
		trust.findViewById(R.id.verify_button).performClick();
		waitUntil(trust::isFinishing);

		assertEquals(3023, shadowOf(trust).getResultCode());
		Intent result = shadowOf(trust).getResultIntent();
		assertEquals("SUCCESS", result.getStringExtra("VerifyTrustedDeviceOTPTaskResponse"));
		assertTrue(AppPreferences.getPreferences().getBoolean("isThisDeviceIPTrusted", false));
	}
}
