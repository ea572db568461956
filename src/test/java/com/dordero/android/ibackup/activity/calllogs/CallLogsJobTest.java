/*
 * Tests the call-log restore screens end to end with PimFixture: calls are added to CallLog.Calls,
 * backed up with CallLogBackup and then deleted, so the backup is the only copy left.
 * CallLogActivity is opened from the file browser's Call Logs folder, its list fragment is polled
 * until rows load, a row's long-press listener is called to select it, Restore is sent through
 * acCallback with the fragment's mode, and the first item of the following AlertDialog confirms
 * it. The provider is then queried to check exactly what the restore wrote.
 */
package com.dordero.android.ibackup.activity.calllogs;

import static com.dordero.android.ibackup.pim.PimFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.widget.ListView;

import app.calllog.CallLogBackup;

import com.dordero.android.ibackup.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 4: the backed-up calls from the file browser's Call Logs folder: list, versions, restore into CallLog.Calls. */
@RunWith(RobolectricTestRunner.class)
public class CallLogsJobTest {

    @Test
    public void listsBackedUpCallsAndRestoresTheChosenOneIntoTheCallLog() throws Exception {
        Application app = signedInPhone("calllogs");
        addCall(app, "Ann Lee", "555-0100", 1700000000000L, 42, CallLog.Calls.INCOMING_TYPE);
        // The first backup holds only Ann's call; Bob's call is added before the second, which
        // holds both, so the current list shows two rows and version 1 shows one.
        new CallLogBackup(app).startBackup(app);
        addCall(app, "Bob Stone", "555-0199", 1700000500000L, 7, CallLog.Calls.OUTGOING_TYPE);
        new CallLogBackup(app).startBackup(app);
        // Emptying the phone's call log makes restored rows the only ones, so the final count of 1
        // proves exactly one call came back.
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);

        Intent open = openFromBrowser("Call Logs");
        assertEquals(CallLogActivity.class.getName(), open.getComponent().getClassName());
        CallLogActivity screen = Robolectric.buildActivity(CallLogActivity.class, open).setup().get();
        CallLogListFragment list = (CallLogListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment);
        ListView rows = list.getView().findViewById(R.id.mylist);
        // Rows load asynchronously, so the count is polled with waitFor rather than read once.
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 2));

        list.getView().findViewById(R.id.id_version).performClick();
        // Waits until the versions dialog has a view and at least three list rows before
        // pickVersion looks for the entry "1".
        assertTrue(waitFor(() -> {
            androidx.fragment.app.Fragment versions = screen.getSupportFragmentManager().findFragmentByTag("dialog");
            return versions instanceof CallLogVersionsDialog && versions.getView() != null
                    && ((ListView) versions.getView().findViewById(android.R.id.list)).getAdapter().getCount() >= 3;
        }));
        // the older version: the list shows the one call it held, which is restored
        pickVersion(screen.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(android.R.id.list), "1");
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1));

        // Chooses Ann's row by the number at index 3 of the row item: 0 when the first row holds
        // 555-0100, otherwise 1.
        int ann = ((String) ((java.util.ArrayList<?>) rows.getAdapter().getItem(0)).get(3)).equals("555-0100") ? 0 : 1;
        // Calling the listener directly selects the row as a long press would, so the Restore
        // action that follows applies to it.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(ann, null, rows), ann, rows.getAdapter().getItemId(ann));
        list.acCallback.onActionItemClicked(list.mode, new RoboMenuItem(R.id.id_menu_restore));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The first item of the choice dialog confirms the restore.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertTrue(waitFor(() -> "Call Logs restored".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        try (Cursor calls = app.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.TYPE }, null, null, null)) {
            // Only Ann's call is expected back, with the 42-second duration and incoming type that
            // addCall wrote.
            assertEquals(1, calls.getCount());
            calls.moveToFirst();
            assertEquals("555-0100", calls.getString(0));
            assertEquals(42, calls.getInt(1));
            assertEquals(CallLog.Calls.INCOMING_TYPE, calls.getInt(2));
        }
    }

    /**
     * Runs under the Arabic locale qualifier to check that a restore on such a phone keeps the
     * call's time.
     */
    @Test
    @Config(qualifiers = "ar")
    public void restoresTheCallsOfAPhoneSetToArabicWithTheirTime() throws Exception {
        Application app = signedInPhone("calllogs-ar");
        addCall(app, "Ann Lee", "555-0100", 1700000000000L, 42, CallLog.Calls.INCOMING_TYPE);
        new CallLogBackup(app).startBackup(app);
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);

        CallLogActivity screen = Robolectric.buildActivity(CallLogActivity.class, openFromBrowser("Call Logs")).setup().get();
        CallLogListFragment list = (CallLogListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_callloglistfragment);
        ListView rows = list.getView().findViewById(R.id.mylist);
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1));
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        list.acCallback.onActionItemClicked(list.mode, new RoboMenuItem(R.id.id_menu_restore));
        // ProgressDialog is itself an AlertDialog subclass, so it is excluded to make the click
        // land on the choice dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Call Logs restored", ShadowToast.getTextOfLatestToast());
        try (Cursor calls = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.DATE }, null, null, null)) {
            assertEquals(1, calls.getCount());
            calls.moveToFirst();
            // The stored date is compared at minute precision: 1700000000000 / 60000 * 60000 =
            // 1699999980000, so the 20-second remainder is dropped.
            assertEquals(1700000000000L / 60000 * 60000, calls.getLong(0)); // kept to the minute
        }
    }
}
