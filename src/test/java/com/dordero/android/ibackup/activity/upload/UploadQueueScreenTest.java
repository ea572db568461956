/*
 * Seeds MyIBackupProvider's upload table with rows in statuses 0, 1 and 2, then drives
 * UploadTabActivity through its two tabs. The test expects statuses 0 and 2 in the in-progress tab
 * and status 1 in the uploaded tab. It cancels one row with its button and the rest with the
 * remove action, and after each step it checks the table directly.
 */
package com.dordero.android.ibackup.activity.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dordero.android.ibackup.activity.BackupTestSupport;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Job 4: the upload screen's tabs (in progress / uploaded), cancel one, cancel all. */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueScreenTest {

    private Context context;

    @Before
    public void signIn() {
        context = RuntimeEnvironment.getApplication();
        // A test WorkManager is set up before any activity is built, so the screen's WorkManager
        // calls have an instance to use.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // commit() writes synchronously, so the credentials are in place before the activity is
        // set up. The username matches every queued row's uploadusername.
        context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit()
                .putString("username", "user").putString("password", "pw").commit();
    }

    /**
     * Inserts one row in which only the name, the source path and the status vary. Every value is
     * stored as a string.
     */
    private void queue(String name, String status) {
        ContentValues row = new ContentValues();
        row.put("uploadfilename", name);
        row.put("uploadfilepath", "/sdcard/Documents/" + name);
        row.put("uploaddestpath", "/Documents");
        row.put("uploadfileornt", "0");
        row.put("uploadfilesize", "1200");
        row.put("uploaddatetime", "1690000000000");
        row.put("uploadfilemd5", "1200");
        row.put("isphoto", "0");
        row.put("isbackupall", "0");
        row.put("uploadusername", "user");
        row.put("uploadautoupload", "0");
        row.put("uploadfilemime", "3");
        row.put("uploadstatus", status);
        context.getContentResolver().insert(MyIBackupProvider.uploadInfoUri, row);
    }

    /**
     * Counts the rows matching a raw where clause. A null clause counts every row.
     */
    private int rows(String where) {
        try (Cursor c = context.getContentResolver().query(MyIBackupProvider.uploadInfoUri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Idling the main looper lets a pending tab fragment transaction commit before the fragment is
     * looked up in the content container.
     */
    private ListView list(UploadTabActivity activity, int id) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // the tab's loader reads the rows on a background thread; its "loading" label shows until they are in the list
        BackupTestSupport.await(() -> shown.getView().findViewById(R.id.loading_files).getVisibility() != View.VISIBLE);
        return (ListView) shown.getView().findViewById(id);
    }

    @Test
    public void tabsShowQueuedAndUploadedFilesAndCancelRemovesThem() throws InterruptedException {
        queue("report.pdf", "0");
        queue("notes.txt", "2");
        queue("budget.xls", "0");
        queue("done.doc", "1");

        Intent open = new Intent(context, UploadTabActivity.class).putExtra("backuptype", "3");
        ActivityController<UploadTabActivity> controller = Robolectric.buildActivity(UploadTabActivity.class, open).setup();
        UploadTabActivity activity = controller.get();

        // in progress tab: the three waiting or uploading files
        ListView inProgress = list(activity, R.id.uploadinprogress_listview);
        ListAdapter adapter = inProgress.getAdapter();
        // Three rows: report.pdf and budget.xls with status 0, and notes.txt with status 2.
        // done.doc, with status 1, is left out.
        assertEquals(3, adapter.getCount());

        // cancel one: the row's cancel button
        View first = adapter.getView(0, null, inProgress);
        first.findViewById(R.id.id_upload_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After one cancel, only two rows still have status 0 or 2, so that row was deleted or
        // moved to another status.
        assertEquals(2, rows("uploadstatus=0 OR uploadstatus=2"));

        // uploaded tab: the finished file
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        // Selecting tab 1 swaps the fragment, and list() waits for the new fragment's loader to
        // finish.
        ListView uploaded = list(activity, R.id.uploadcompleted_listview);
        assertEquals(1, uploaded.getAdapter().getCount());

        // back to the in-progress tab, cancel all (the action bar's remove action)
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
        shadowOf(Looper.getMainLooper()).idle();
        // The remove action is invoked directly through onOptionsItemSelected with a fake menu
        // item, so no real menu is needed.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_removephoto));
        shadowOf(Looper.getMainLooper()).idle();
        // the cancel runs on its own thread, which dismisses the wait dialog when it is done
        BackupTestSupport.await(() -> rows("uploadstatus=0 OR uploadstatus=2") == 0
                && activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        assertEquals(0, rows("uploadstatus=0 OR uploadstatus=2"));
        // Cancel all leaves the finished row untouched; only status 0 and 2 rows are affected.
        assertEquals(1, rows("uploadstatus=1"));
        assertTrue(com.dordero.android.ibackup.activity.util.UtilityBackupAll.getOtherfileStatus());
    }
}
