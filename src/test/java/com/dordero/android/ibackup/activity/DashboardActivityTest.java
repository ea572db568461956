package com.dordero.android.ibackup.activity;

import static com.dordero.android.ibackup.activity.SignInTest.signIn;
import static com.dordero.android.ibackup.activity.SignInTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import app.backup.Utility;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen (issue 15) as the program opens it: from the launcher through sign-in, its entries and the way back. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void signInLeadsToTheDashboardWhoseEntriesOpenTheBackupScreenTheFilesAndTheStarredList() throws Exception {
        LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Utility.acceptTerms(context);
        // a phone of its own: no backup from it yet
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dashboardphone");
        // and a photo on it that the account does not hold
        FakeMediaStore.install();
        ShadowEnvironment.addExternalDir("sdcard");
        FakeMediaStore.cameraPhoto("IMG_dashboard.jpg");

        // the first sign-in of a phone without a backup opens the backup screen, whose up arrow leads to the dashboard
        HomescreenActivity launcher = signIn(LocalServer.username(), LocalServer.password());
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertEquals(BackupallActivtiy.class.getName(), next[0].getComponent().getClassName());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, upFrom(next[0])).setup().get();
        assertEquals("Photos backed up: 0", ((TextView) dashboard.findViewById(R.id.id_dashboard_photos)).getText().toString());

        // opening it counted what is not backed up yet, which the backup screen shows
        waitUntil(() -> "1".equals(BackupTestSupport.userPrefs(context).getString("photoscountnotprotected", null)));
        dashboard.findViewById(R.id.id_dashboard_backup).performClick();
        Intent backupScreen = shadowOf(dashboard).getNextStartedActivity();
        BackupallActivtiy backup = Robolectric.buildActivity(BackupallActivtiy.class, backupScreen).setup().get();
        ListView rows = backup.findViewById(R.id.mylistview);
        shadowOf(rows).populateItems();
        assertEquals("1 Photo not backed up yet",
                ((TextView) rows.getChildAt(4).findViewById(R.id.waitingTextview)).getText().toString());
        assertEquals(DashboardActivity.class.getName(), upFrom(backupScreen).getComponent().getClassName());

        dashboard.findViewById(R.id.id_dashboard_files).performClick();
        Intent files = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), files.getComponent().getClassName());
        assertEquals("/", files.getStringExtra("drivepath"));
        dashboard.findViewById(R.id.id_dashboard_starred).performClick();
        assertEquals(ShortcutActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // signed in, the launcher opens the dashboard
        HomescreenActivity again = Robolectric.buildActivity(HomescreenActivity.class).setup().get();
        assertEquals(DashboardActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The backup screen opened with this intent; its up arrow: the screen it starts, and it closes. */
    private static Intent upFrom(Intent backupScreen) {
        assertEquals(BackupallActivtiy.class.getName(), backupScreen.getComponent().getClassName());
        BackupallActivtiy backup = Robolectric.buildActivity(BackupallActivtiy.class, backupScreen).setup().get();
        shadowOf(backup).clickMenuItem(android.R.id.home);
        assertTrue(backup.isFinishing());
        Intent up = shadowOf(backup).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), up.getComponent().getClassName());
        return up;
    }
}
