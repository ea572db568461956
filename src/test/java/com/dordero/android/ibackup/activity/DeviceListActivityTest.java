package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.AppPreferences;

import com.dordero.android.ibackup.activity.settings.SettingsActivity;
import com.dordero.android.ibackup.activity.settings.SettingsFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Linked devices: the account's devices from the server, unlink one (the others hear of it), unlink this phone; a stale
 * password: the screen shows the server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    private SettingsActivity settings;

    @Before
    public void signIn() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        BackupTestSupport.signInOnTheLauncher(); // the sign-in page records this phone
        // the push server and topic of the account's other devices
        AppPreferences.getPreferences().edit().putString("pns_server", "app.storage.example")
                .putString("idrivesync_username", "tester").commit();
    }

    /** Linked Devices, from the settings that the file list's menu opens (dashboard, Files, Settings). */
    private DeviceListActivity linkedDevices() throws InterruptedException {
        if (settings == null) {
            settings = Robolectric.buildActivity(SettingsActivity.class, BackupTestSupport.fromFilesMenu(R.id.menu_settings)).setup().get();
        }
        ((SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("managedevice").performClick();
        return Robolectric.buildActivity(DeviceListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static String post(String url, String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        return body.toString("UTF-8");
    }

    /** A device of the account, linked as the other apps of the account link theirs. */
    private static void link(String id, String type) throws Exception {
        post("https://app.cloudvault.example/appjsp/deviceLink.jsp", "username=" + URLEncoder.encode(LocalServer.username(), "UTF-8")
                + "&password=" + URLEncoder.encode(LocalServer.password(), "UTF-8") + "&device_name=" + id
                + "&device_id=" + id + "&device_type=" + type + "&app_type=ibackup");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        BackupTestSupport.await(done);
        assertTrue(done.getAsBoolean());
    }

    /** What another device of the account hears from the push server next. */
    private static String nextPush() throws Exception {
        return post("https://app.storage.example/pns/broadcast",
                "action=subscribe&payLoad=" + URLEncoder.encode("{\"UID\":\"tablet-3\",\"TOPIC\":\"tester\"}", "UTF-8"));
    }

    private static boolean listed(DeviceListActivity screen, String deviceId) {
        if (screen.devices == null) return false;
        for (DeviceRow device : screen.devices) if (device.getId().equals(deviceId)) return true;
        return false;
    }

    /** Taps the cross of the device's row (its unlink question); returns the device's name. */
    private static String tapCross(DeviceListActivity screen, String deviceId) {
        ListView list = screen.findViewById(R.id.mydevicelist);
        String name = null;
        for (int i = 0; i < screen.devices.size(); i++) {
            if (screen.devices.get(i).getId().equals(deviceId)) {
                name = screen.devices.get(i).getName();
                list.getAdapter().getView(i, null, list).findViewById(R.id.id_quickAction).performClick();
            }
        }
        return name;
    }

    private void unlinkRow(DeviceListActivity screen, String deviceId) {
        String name = tapCross(screen, deviceId);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.okbutton).performClick();
        assertTrue("the question names \"" + name + "\" and closes", !confirm.isShowing()
                && ((TextView) confirm.findViewById(R.id.contentnew)).getText().toString().contains("\"" + name + "\""));
    }

    @Test
    public void listsUnlinksAndTellsTheOtherDevices() throws Exception {
        // another device of the account was linked
        link("pc-7", "0");
        CompletableFuture<String> pushed = CompletableFuture.supplyAsync(() -> {
            try {
                return nextPush();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        DeviceListActivity screen = linkedDevices();
        waitFor(() -> listed(screen, "phone-1") && listed(screen, "pc-7"));

        // this phone's question closed with the Back key (its window is up once the looper runs): the next question,
        // pc-7's, names its own device (unlinkRow)
        tapCross(screen, "phone-1");
        Dialog backedOut = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        backedOut.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        backedOut.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue("the Back key closes the question", !backedOut.isShowing());
        unlinkRow(screen, "pc-7");
        waitFor(() -> !listed(screen, "pc-7") && listed(screen, "phone-1"));
        assertTrue(pushed.get(60, TimeUnit.SECONDS).contains("\"id\":\"1203\""));

        unlinkRow(screen, "phone-1");
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.dordero.android.ibackup.activity.HomescreenActivity", signIn.getComponent().getClassName());
        assertEquals("", AppPreferences.getPreferences().getString("username", ""));
    }

    @Test
    public void aStalePasswordGetsTheServersRefusalOnTheScreen() throws Exception {
        link("pc-7", "0");
        DeviceListActivity screen = linkedDevices();
        waitFor(() -> listed(screen, "pc-7"));

        // the password was changed elsewhere: the unlink, then the list when the screen opens again, are refused
        AppPreferences.getPreferences().edit().putString("password", "an-old-password").commit();
        unlinkRow(screen, "pc-7");
        waitFor(() -> "INVALID PASSWORD".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        DeviceListActivity again = linkedDevices();
        waitFor(() -> "INVALID PASSWORD".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.mydevicelist).getVisibility());
    }
}
