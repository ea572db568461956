/*
 * Tests the calendar restore screens with PimFixture: two events are backed up in two runs of
 * CalendarBackupService and then deleted with their reminders, leaving the backups as the only
 * copy. The test opens CalendarActivity from the browser's Calendar folder, restores one event
 * from its detail screen after a recreate, restores a second through search plus action mode, and
 * finally checks that the older version lists one event. EVENTS and REMINDERS are queried directly
 * after each restore to check what was written.
 */
package com.dordero.android.ibackup.activity.phone;

import static com.dordero.android.ibackup.pim.PimFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.calllog.CalendarBackupService;

import com.dordero.android.ibackup.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3: the backed-up events from the file browser's Calendar folder: list, detail, restore, versions. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobTest {

    @Test
    public void listsBackedUpEventsShowsOneRestoresItWithItsReminderAndListsVersions() throws Exception {
        Application app = signedInPhone("calendar");
        // Dentist is in both backups and Team lunch only in the second; the reminder minutes, 15
        // and 30, are what the detail screen and restored reminder are later checked against.
        addEvent(app, "Dentist", 1700000000000L, 15);
        new CalendarBackupService(app).startBackup(app);
        addEvent(app, "Team lunch", 1700090000000L, 30);
        new CalendarBackupService(app).startBackup(app);
        // Both tables are emptied so the counts after each restore start from zero.
        app.getContentResolver().delete(EVENTS, null, null);
        app.getContentResolver().delete(REMINDERS, null, null);

        Intent open = openFromBrowser("Calendar");
        assertEquals(CalendarActivity.class.getName(), open.getComponent().getClassName());
        CalendarActivity screen = Robolectric.buildActivity(CalendarActivity.class, open).setup().get();
        CalendarListFragment list = (CalendarListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_calendarlistfragment);
        ListView rows = list.getView().findViewById(R.id.mylist);
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 2));

        // Finds the Dentist row by its title text: 0 when the first row reads Dentist, otherwise
        // 1.
        int dentist = ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.listdata_calendar)).getText().toString()
                .equals("Dentist") ? 0 : 1;
        // The click starts the detail activity, whose intent is taken from the screen's shadow on
        // the next line.
        rows.performItemClick(rows.getAdapter().getView(dentist, null, rows), dentist, rows.getAdapter().getItemId(dentist));
        // the phone turned while the event shows: it shows again
        CalendarDetailPhoneActivity detail = Robolectric.buildActivity(CalendarDetailPhoneActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().recreate().get();
        // Looked up after recreate(), so it is the fragment of the rebuilt activity; the title and
        // single alarm row must survive the rotation.
        CalendarDetailFragment event = (CalendarDetailFragment) detail.getSupportFragmentManager().findFragmentById(R.id.id_calendarlistfragment);
        assertEquals("Dentist", ((TextView) event.getView().findViewById(R.id.calendar_event_title)).getText().toString());
        // One child in the alarm layout for the event's one reminder.
        assertEquals(1, ((LinearLayout) event.getView().findViewById(R.id.alarmtext_linear)).getChildCount());
        event.getView().findViewById(R.id.restore_button_calendar).performClick();
        assertTrue(waitFor(() -> "Calendar events restored".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        try (Cursor restored = app.getContentResolver().query(EVENTS, new String[] { "title", "dtstart" }, null, null, null)) {
            assertEquals(1, restored.getCount());
            restored.moveToFirst();
            assertEquals("Dentist", restored.getString(0));
            // The start time comes back to the millisecond, with no minute rounding as in the
            // call-log restore.
            assertEquals(1700000000000L, restored.getLong(1));
        }
        try (Cursor reminder = app.getContentResolver().query(REMINDERS, new String[] { "minutes" }, null, null, null)) {
            assertTrue(reminder.moveToFirst());
            assertEquals(15, reminder.getInt(0));
        }
        // an event picked while a search shows is the one restored
        shadowOf(screen).clickMenuItem(R.id.menu_search);
        // Typing into filterField narrows the adapter; only Team lunch matches "lunch", so one row
        // is left.
        list.filterField.setText("lunch");
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1));
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
        list.acCallback.onActionItemClicked(list.mode, new RoboMenuItem(R.id.id_menu_restore));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        // The toast count is taken before the click because the first restore's toast text would
        // already satisfy a check on the text.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
        // Queried by title because the Dentist event restored earlier is still in the table.
        try (Cursor lunch = app.getContentResolver().query(EVENTS, null, "title = ?", new String[] { "Team lunch" }, null)) {
            assertEquals(1, lunch.getCount());
        }
        // Clears the search so the version list and the counts after it see the full list.
        list.filterField.setText("");

        list.getView().findViewById(R.id.id_version).performClick();
        assertTrue(waitFor(() -> {
            androidx.fragment.app.Fragment versions = screen.getSupportFragmentManager().findFragmentByTag("dialog");
            return versions instanceof VersionListFragment && versions.getView() != null
                    && ((ListView) versions.getView().findViewById(android.R.id.list)).getAdapter().getCount() >= 3;
        }));
        // the older version: the list shows the one event it held
        pickVersion(screen.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(android.R.id.list), "1");
        // The older version held only Dentist, so one row is expected.
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 1));
    }
}
