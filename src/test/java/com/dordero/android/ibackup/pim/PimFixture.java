package com.dordero.android.ibackup.pim;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;

import com.dordero.android.ibackup.activity.BackupTestSupport;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.FileListFragment;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import localserver.LocalServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/**
 * What the four PIM job tests share: the local server, a signed-in and trusted phone with the phone's own data
 * providers and their permissions, the phone's data, and a wait for the app's background tasks.
 */
public final class PimFixture {

    public static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    public static final Uri REMINDERS = Uri.parse("content://com.android.calendar/reminders");
    public static final Uri SMS = Uri.parse("content://sms");

    private PimFixture() {
    }

    /**
     * Providers registered, then signed in on the launcher (a trusted device); returns the app. Each test names its own
     * device id, so its backups go to a folder of their own on the one server the test JVM shares.
     */
    public static Application signedInPhone(String deviceId) throws InterruptedException {
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        DeviceProviders.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BackupTestSupport.signInOnTheLauncher();
        BackupTestSupport.trusted(true);
        // no category stopped, as in a fresh process (Backupnext clears these before each run; a worker of another
        // test class that outlived its test may have stopped one in this JVM)
        UtilityBackupAll.setContactStatus(false);
        UtilityBackupAll.setCalendarStatus(false);
        UtilityBackupAll.setSmsStatus(false);
        UtilityBackupAll.setCallLogsStatus(false);
        return app;
    }

    /** This phone's folder on the server, e.g. "/robolectric_sms/SMS". */
    public static String folder(Context context, String kind) {
        return "/" + app.backup.Utility.getDeviceLabel(context) + "/" + kind;
    }

    /**
     * The screen the file browser opens for this phone's folder of that kind (e.g. "SMS"): the dashboard's Files entry
     * opens the account's root, this phone's folder is tapped, then that one.
     */
    public static Intent openFromBrowser(String kind) throws Exception {
        FileListActivity browser = BackupTestSupport.files();
        FileListFragment list = (FileListFragment) browser.getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        for (String name : new String[] { "My Device Backup", kind }) BackupTestSupport.tap(list, name);
        return shadowOf(browser).getNextStartedActivity();
    }

    /** A contact with a name, a mobile number and (when withPhoto) a photo; returns its raw contact id. */
    public static long addContact(Context context, String given, String family, String number, boolean withPhoto) {
        Uri raw = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long id = Long.parseLong(raw.getLastPathSegment());
        ContentValues name = data(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put("data1", given + " " + family);
        name.put("data2", given);
        name.put("data3", family);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = data(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put("data1", number);
        phone.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        if (withPhoto) {
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF2E7D32);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            ContentValues photo = data(id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            photo.put("data15", png.toByteArray());
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
        }
        return id;
    }

    private static ContentValues data(long rawContactId, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawContactId);
        values.put("mimetype", mimeType);
        return values;
    }

    /** An event of the phone calendar with one reminder (minutes before). */
    public static void addEvent(Context context, String title, long start, int reminderMinutes) {
        ContentValues event = new ContentValues();
        event.put("calendar_id", 1);
        event.put("title", title);
        event.put("dtstart", start);
        event.put("dtend", start + 3600000L);
        event.put("eventTimezone", "UTC");
        event.put("hasAlarm", 1);
        Uri uri = context.getContentResolver().insert(EVENTS, event);
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", Long.parseLong(uri.getLastPathSegment()));
        reminder.put("method", 1);
        reminder.put("minutes", reminderMinutes);
        context.getContentResolver().insert(REMINDERS, reminder);
    }

    /** A call (CallLog.Calls type 1 incoming, 2 outgoing, 3 missed). */
    public static void addCall(Context context, String name, String number, long date, int seconds, int type) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.CACHED_NAME, name);
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, seconds);
        call.put(CallLog.Calls.TYPE, type);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** A text message (type 1 received, 2 sent); messages with one address share a thread. */
    public static void addSms(Context context, String address, long date, int type, String body) {
        ContentValues sms = new ContentValues();
        sms.put("address", address);
        sms.put("date", date);
        sms.put("type", type);
        sms.put("body", body);
        sms.put("read", 1);
        context.getContentResolver().insert(SMS, sms);
    }

    /** Rows of a provider URI. */
    public static int count(Context context, Uri uri) {
        try (android.database.Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    /** Taps the row of that version in a versions dialog's list (rows are [version, date, size, ...]; the header is null). */
    public static void pickVersion(android.widget.ListView versions, String version) {
        for (int i = 0; i < versions.getAdapter().getCount(); i++) {
            Object row = versions.getItemAtPosition(i);
            if (row != null && version.equals(String.valueOf(((java.util.List<?>) row).get(0)))) versions.performItemClick(null, i, i);
        }
    }

    /** Runs the main looper until the condition holds (the app's tasks run on background threads); false on time-out. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        BackupTestSupport.await(condition);
        return condition.getAsBoolean();
    }
}
