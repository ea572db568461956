package com.dordero.android.ibackup.activity;

import static com.dordero.android.ibackup.activity.SignInTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main screen as the signed-in launcher opens it: the counts it starts, which its backup screen shows,
 * the backup screen's up arrow back to it, and the total of a backup run from there.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void theDashboardStartsTheCountsItsBackupScreenShowsAndTotalsTheBackup() throws Exception {
        // a phone of its own: no backup from it yet
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dashboardphone");
        Context context = BackupTestSupport.signedInOnWifi();
        // and a photo on it that the account does not hold
        FakeMediaStore.cameraPhoto("IMG_dashboard.jpg");
        DashboardActivity dashboard = BackupTestSupport.dashboard();
        assertEquals("Photos backed up: 0", ((TextView) dashboard.findViewById(R.id.id_dashboard_photos)).getText().toString());

        // opening it counted what is not backed up yet, which the backup screen shows
        waitUntil(() -> "1".equals(BackupTestSupport.userPrefs(context).getString("photoscountnotprotected", null)));
        dashboard.findViewById(R.id.id_dashboard_backup).performClick();
        Intent backupScreen = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(BackupallActivtiy.class.getName(), backupScreen.getComponent().getClassName());
        BackupallActivtiy backup = Robolectric.buildActivity(BackupallActivtiy.class, backupScreen).setup().get();
        ListView rows = backup.findViewById(R.id.mylistview);
        shadowOf(rows).populateItems();
        assertEquals("1 Photo not backed up yet",
                ((TextView) rows.getChildAt(4).findViewById(R.id.waitingTextview)).getText().toString());

        // the photo backed up from there, its up arrow leads to the dashboard, which shows the run's total once it ends
        BackupTestSupport.backUpPhotos(backup);
        shadowOf(backup).clickMenuItem(android.R.id.home);
        assertTrue(backup.isFinishing());
        Intent up = shadowOf(backup).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), up.getComponent().getClassName());
        DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class, up).setup().get();
        waitUntil(() -> "empty".equals(context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("currentbackup", "")));
        assertEquals("Photos backed up: 1", ((TextView) again.findViewById(R.id.id_dashboard_photos)).getText().toString());
    }
}
