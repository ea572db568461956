/*
 * Drives the SMS backup screen end to end: two backups of one thread make two versions, the
 * phone's SMS table is emptied, and the test then browses the thread list and the conversation. It
 * switches to the older version and restores it, which goes through a default-SMS role request
 * that is first refused and then granted, and it checks that the role is handed back to the app
 * that held it before. The `started` list collects every launch the screen made, so lookups by
 * action also see launches taken off the queue by earlier polls. The list is cleared before each
 * phase whose launches are checked on their own.
 */
package com.dordero.android.ibackup.activity.sms;

import static com.dordero.android.ibackup.pim.PimFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.calllog.SmsBackupTask;

import com.dordero.android.ibackup.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 5: the backed-up SMS from the file browser's SMS folder: threads, one conversation, versions, and a restore that
 * asks for the default-SMS role, writes the messages and hands the role back to the previous app.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsJobTest {

    @Test
    public void showsBackedUpThreadsAndRestoresThemAsTheDefaultSmsAppThenGivesTheRoleBack() throws Exception {
        Application app = signedInPhone("sms");
        // Each startBackup uploads the SMS table as it stands at that moment, so the first version
        // holds one message and the second holds two.
        addSms(app, "555-0100", 1700000000000L, 1, "Hello there");
        new SmsBackupTask(app).startBackup(app);
        addSms(app, "555-0100", 1700000100000L, 2, "Hi back");
        new SmsBackupTask(app).startBackup(app);
        // With the local table empty, any message found after the restore can only have come from
        // the backup.
        app.getContentResolver().delete(SMS, null, null);
        // Another package is made the default, so the test can later check that the role is handed
        // back to it. ROLE_SMS is registered as available so the restore can request it.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.messages");
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);

        // Opening the SMS folder from the browser has to route to MySMSActivity, and that intent
        // is reused to build the screen and later to recreate it.
        Intent open = openFromBrowser("SMS");
        assertEquals(MySMSActivity.class.getName(), open.getComponent().getClassName());
        MySMSActivity screen = Robolectric.buildActivity(MySMSActivity.class, open).setup().get();
        SmsFragment list = (SmsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_smslistfragment);
        ListView threads = list.getView().findViewById(R.id.mysmslist);
        // Both messages share the address 555-0100, so they form a single thread.
        assertTrue(waitFor(() -> threads.getAdapter() != null && threads.getAdapter().getCount() == 1));

        // performItemClick needs a row view, so one is built with getView and a null convertView.
        // The conversation activity is then built from the intent that the tap started.
        threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, threads.getAdapter().getItemId(0));
        Intent conversation = shadowOf(screen).getNextStartedActivity();
        assertEquals(SMSThreadActivity.class.getName(), conversation.getComponent().getClassName());
        View shown = Robolectric.buildActivity(SMSThreadActivity.class, conversation).setup().get().getWindow().getDecorView();
        // Each text must appear exactly once. In its row, the first child must end no lower than
        // the second child begins, which rules out the two overlapping.
        for (String message : new String[] { "Hello there", "Hi back" }) {
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            shown.findViewsWithText(found, message, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(message, 1, found.size());
            ViewGroup row = (ViewGroup) found.get(0).getParent(); // the time above or below the text, not over it
            assertTrue(message, row.getChildAt(0).getBottom() <= row.getChildAt(1).getTop());
        }

        // The version button opens the fragment tagged "dialog". The poll waits until that
        // fragment's view exists and its list holds at least three rows.
        list.getView().findViewById(R.id.id_version).performClick();
        assertTrue(waitFor(() -> {
            androidx.fragment.app.Fragment versions = screen.getSupportFragmentManager().findFragmentByTag("dialog");
            return versions != null && versions.getView() != null
                    && ((ListView) versions.getView().findViewById(android.R.id.list)).getAdapter().getCount() >= 3;
        }));
        // the older version (one message) is listed anew, and restored
        pickVersion(screen.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(android.R.id.list), "1");
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();
        // Picking a version replaces the list fragment, so the wait is for an instance other than
        // `list`, and the new fragment's views are looked up again.
        assertTrue(waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.id_smslistfragment) != list));
        SmsFragment older = (SmsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.id_smslistfragment);
        ListView olderThreads = older.getView().findViewById(R.id.mysmslist);
        assertTrue(waitFor(() -> olderThreads.getAdapter() != null && olderThreads.getAdapter().getCount() == 1));
        // The long press starts the action mode. Its callback is then called directly with a null
        // mode and a Restore menu item.
        olderThreads.getOnItemLongClickListener().onItemLongClick(olderThreads, olderThreads.getAdapter().getView(0, null, olderThreads), 0,
                olderThreads.getAdapter().getItemId(0));
        // the role is refused first (nothing restored, the app says why), then given at the next restore
        for (int answer : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
            older.actionModeCallback.onActionItemClicked(null, new RoboMenuItem(R.id.id_menu_restore));
            assertTrue(waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("dialog_sms_restore") != null));
            DialogFragment ask = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog_sms_restore");
            ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Clearing the list means the role request found belongs to this pass and not to the
            // one before.
            started.clear();
            assertTrue(waitFor(() -> started(screen, RoleManager.ACTION_REQUEST_ROLE) != null));
            Intent roleRequest = started(screen, RoleManager.ACTION_REQUEST_ROLE);
            if (answer == Activity.RESULT_OK) ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
            shadowOf(screen).receiveResult(roleRequest, answer, null);
        }
        assertTrue(ShadowToast.showedToast("To restore SMS, this app becomes the default messaging app for a while. "
                + "Switch back to your messaging app when the restore is done."));

        // After the granted restore, the screen starts ACTION_CHANGE_DEFAULT. By then the table
        // holds only the older version's single message.
        assertTrue(waitFor(() -> started(screen, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT) != null));
        try (Cursor restored = app.getContentResolver().query(SMS, new String[] { "address", "body" }, null, null, "date")) {
            assertEquals(1, restored.getCount());
            restored.moveToFirst();
            assertEquals("Hello there", restored.getString(1));
        }
        // The change-default intent names the package that was default before the restore, which
        // hands the role back to it.
        assertEquals("com.example.messages", started(screen, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // the role not yet handed back, the next restore runs at once and hands it to that app too
        started.clear();
        // This restore runs while this app still holds the role, so no prompt or role request is
        // awaited, only a new change-default intent. The list was cleared just before, so the
        // intent found comes from this restore.
        olderThreads.getOnItemLongClickListener().onItemLongClick(olderThreads, olderThreads.getAdapter().getView(0, null, olderThreads), 0,
                olderThreads.getAdapter().getItemId(0));
        older.actionModeCallback.onActionItemClicked(null, new RoboMenuItem(R.id.id_menu_restore));
        assertTrue(waitFor(() -> started(screen, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT) != null));
        assertEquals("com.example.messages", started(screen, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                .getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // the versions dialog is shown again after the screen is recreated (a rotation)
        ActivityController<MySMSActivity> turned = Robolectric.buildActivity(MySMSActivity.class, open).setup();
        // A second, separate instance of the screen is built from the same intent, and its version
        // dialog is opened before the recreation.
        SmsFragment again = (SmsFragment) turned.get().getSupportFragmentManager().findFragmentById(R.id.id_smslistfragment);
        again.getView().findViewById(R.id.id_version).performClick();
        assertTrue(waitFor(() -> turned.get().getSupportFragmentManager().findFragmentByTag("dialog") != null));
        // recreate() tears the activity down and rebuilds it, as a configuration change would. The
        // dialog fragment must come back with its list filled again.
        turned.recreate();
        assertTrue(waitFor(() -> {
            androidx.fragment.app.Fragment versions = turned.get().getSupportFragmentManager().findFragmentByTag("dialog");
            return versions != null && versions.getView() != null
                    && ((ListView) versions.getView().findViewById(android.R.id.list)).getAdapter().getCount() >= 3;
        }));
    }

    /**
     * Holds launches across calls to started(). Only an explicit clear() empties it.
     */
    private final java.util.List<Intent> started = new java.util.ArrayList<>();

    /** The latest activity the screen started (for a result or not) with that action, or null. */
    private Intent started(Activity screen, String action) {
        // Drains every pending launch from the shadow's queue into the list, so later polls of
        // that queue will not see them. The scan keeps the last match, so the newest launch with
        // the action wins. For example, two role requests with no clear between them return the
        // second.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult next;
                (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) started.add(next.intent);
        Intent found = null;
        for (Intent intent : started) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }
}
