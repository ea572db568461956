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
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The main screen (issue 15) as the signed-in launcher opens it: the counts it starts, which its backup screen shows,
 * and the backup screen's up arrow back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void theDashboardStartsTheCountsItsBackupScreenShowsAndItsUpArrowLeadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a phone of its own: no backup from it yet
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dashboardphone");
        // and a photo on it that the account does not hold
        FakeMediaStore.install();
        ShadowEnvironment.addExternalDir("sdcard");
        FakeMediaStore.cameraPhoto("IMG_dashboard.jpg");
        BackupTestSupport.signInOnTheLauncher();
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

        shadowOf(backup).clickMenuItem(android.R.id.home);
        assertTrue(backup.isFinishing());
        assertEquals(DashboardActivity.class.getName(), shadowOf(backup).getNextStartedActivity().getComponent().getClassName());
    }
}
