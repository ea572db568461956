package com.dordero.android.ibackup.pim;

import static com.dordero.android.ibackup.pim.PimFixture.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CallLog;
import android.widget.ListView;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Job 1: the contacts, calendar, SMS and call-log backups, chosen on the main screen and run by the upload worker
 * (UtilityBackupAll.Backupnext -> WorkManager -> FileUploadWorkManager -> the four writers, one after the other): each
 * lands in its folder of this phone on the server, and a second backup of changed data adds a version.
 */
@RunWith(RobolectricTestRunner.class)
public class PimBackupTest {

    @Test
    public void eachBackupLandsInItsFolderAndABackupOfChangedDataAddsAVersion() throws Exception {
        Application app = signedInPhone("backup");
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // the worker runs on a thread of its own, as on a phone
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
        long ann = addContact(app, "Ann", "Lee", "555-0100", true);
        addEvent(app, "Dentist", 1700000000000L, 15);
        addSms(app, "555-0100", 1700000000000L, 1, "Hello there");
        addCall(app, "Ann Lee", "555-0100", 1700000000000L, 42, CallLog.Calls.INCOMING_TYPE);
        // all-files access refused: the phone's data needs none, so the backup still runs
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        backUpFromTheMainScreen(app);
        Path files = LocalServer.files();
        assertTrue(read(files, folder(app, "Contacts") + "/contacts.xml").contains("Ann Lee"));
        assertTrue(Files.size(files.resolve(folder(app, "Contacts").substring(1) + "/" + ann + ".png")) > 0);
        assertTrue(read(files, folder(app, "Calendar") + "/events.xml").contains("Dentist"));
        assertTrue(read(files, folder(app, "SMS") + "/sms.xml").contains("Hello there"));
        assertTrue(read(files, folder(app, "Call Logs") + "/calllogs.xml").contains("555-0100"));

        addContact(app, "Bob", "Stone", "555-0199", false);
        addEvent(app, "Team lunch", 1700090000000L, 30);
        addSms(app, "555-0199", 1700000600000L, 2, "See you");
        addCall(app, "Bob Stone", "555-0199", 1700000500000L, 7, CallLog.Calls.OUTGOING_TYPE);
        backUpFromTheMainScreen(app);
        for (String file : new String[] { "Contacts/contacts.xml", "Calendar/events.xml", "SMS/sms.xml", "Call Logs/calllogs.xml" }) {
            assertEquals(file, 2, versions(folder(app, file)));
        }
    }

    /** The main screen: the rows Contacts, Calendar, SMS and Call Logs chosen, then Backup; the run ends after Call Logs. */
    private static void backUpFromTheMainScreen(Application app) throws InterruptedException {
        BackupallActivtiy main = Robolectric.buildActivity(BackupallActivtiy.class).setup().get();
        ListView rows = main.findViewById(R.id.mylistview);
        shadowOf(rows).populateItems();
        for (int row = 0; row < 4; row++) {
            rows.performItemClick(rows.getChildAt(row), row, row);
        }
        main.findViewById(R.id.id_backup_button).performClick();
        SharedPreferences prefs = app.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        assertEquals("Contacts", prefs.getString("currentbackup", ""));
        assertTrue(waitFor(() -> prefs.getString("currentbackup", "").equals("empty")));
    }

    private static String read(Path files, String path) throws Exception {
        return new String(Files.readAllBytes(files.resolve(path.substring(1))), StandardCharsets.UTF_8);
    }

    /** How many versions the server keeps of a file (its index: "...|1:time:size:..,2:time:size:.."). */
    private static int versions(String path) throws Exception {
        Properties index = new Properties();
        try (Reader in = Files.newBufferedReader(LocalServer.start().resolve("state/index.properties"))) {
            index.load(in);
        }
        String entry = index.getProperty(path);
        return entry == null ? 0 : entry.substring(entry.lastIndexOf('|') + 1).split(",").length;
    }
}
