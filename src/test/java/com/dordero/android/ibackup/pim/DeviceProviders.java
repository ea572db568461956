/*
 * Content providers backed by SQLite stand in for the phone's contacts, calendar, call log and SMS
 * stores, each bound to the authority the app's URIs use. In the shared base, every provider opens
 * its own in-memory database in onCreate, and the subclass builds its tables there. A URI's first
 * path segment names the table to write, while reads go through source, which can return a
 * parenthesised sub-select shaped like the platform's views. Columns that a projection or
 * ContentValues names but a table lacks are added with ALTER TABLE before the statement runs, and
 * a trailing numeric segment narrows any operation to that _id.
 */
package com.dordero.android.ibackup.pim;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's own data for the tests: Robolectric has no contacts, calendar, call-log or SMS provider, so these are
 * small SQLite-backed ones with the tables and columns the app reads and writes. One raw contact is one contact.
 */
public final class DeviceProviders {

    private DeviceProviders() {
    }

    /** Registers the four providers in this test's sandbox. */
    public static void install() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(Sms.class, "sms");
    }

    /** A provider over one in-memory database; columns a caller names that a table lacks are added on the way. */
    abstract static class Tables extends ContentProvider {
        /**
         * Stays null until onCreate runs; every query and write below reads it.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path opens an in-memory database, so the rows last only as long as this
            // provider instance.
            db = SQLiteDatabase.create(null);
            create();
            return true;
        }

        /**
         * Called once from onCreate on the empty database, before any query or write.
         */
        abstract void create();

        /** The table (or a sub-select) a URI reads. */
        abstract String source(Uri uri);

        /** The table a URI writes. */
        String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }

        void addColumns(String table, Iterable<String> names) {
            List<String> have = new ArrayList<>();
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (c.moveToNext()) have.add(c.getString(1).toLowerCase());
            }
            for (String n : names) {
                // Only plain word names are added, so projection entries such as "COUNT(*)" or "x
                // AS y" are passed to SQLite unchanged; each added column has no declared type.
                if (n.matches("\\w+") && !have.contains(n.toLowerCase())) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + n);
                    // Recorded so that a name repeated in the input is not added a second time.
                    have.add(n.toLowerCase());
                }
            }
        }

        static String withId(Uri uri, String selection) {
            String last = uri.getLastPathSegment();
            if (last == null || !last.matches("\\d+")) return selection;
            String id = "_id = " + last;
            return selection == null ? id : "(" + selection + ") AND " + id;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String source = source(uri);
            // A sub-select cannot be altered, so its columns are not extended; only plain tables
            // get missing projected columns.
            if (projection != null && !source.startsWith("(")) addColumns(source, List.of(projection));
            return db.query(source, projection, withId(uri, selection), args, null, null, sort);
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            String table = table(uri);
            addColumns(table, values.keySet());
            // The "_id" null-column hack lets an empty ContentValues insert a row, which
            // addContact relies on for its raw contact; a failed insert returns -1.
            long id = db.insert(table, "_id", values);
            // The new id is appended to the request URI, e.g. raw_contacts becomes raw_contacts/1,
            // and callers read it back with getLastPathSegment.
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Columns are added first so that an update naming an unknown column still succeeds.
            addColumns(table(uri), values.keySet());
            return db.update(table(uri), values, withId(uri, selection), args);
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), withId(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** raw_contacts and data; contacts, data and data/phones are views joining them. */
    public static class Contacts extends Tables {
        /** The display name: the name row's own, else its given and family names, as the platform makes it. */
        static final String NAME = "(SELECT COALESCE(n.data1, TRIM(COALESCE(n.data2, '') || ' ' || COALESCE(n.data3, '')))"
                + " FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "')";
        /**
         * The id of the contact's photo data row, null when it has none; both views expose it as
         * photo_id.
         */
        static final String PHOTO = "(SELECT _id FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "')";
        /**
         * The nanoTime suffix gives each provider instance its own folder, so photo files of one
         * test are not seen by another.
         */
        final File photos = new File(System.getProperty("java.io.tmpdir"), "pim-photos-" + System.nanoTime());

        @Override
        void create() {
            // AUTOINCREMENT keeps SQLite from handing a deleted raw contact's id to a new one.
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER DEFAULT 0, account_name,"
                    + " account_type, aggregation_mode)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype,"
                    + " is_primary, is_super_primary, data_version");
            // Adds data1 through data15; the photo row keeps its PNG bytes in data15.
            for (int i = 1; i <= 15; i++) data.append(", data").append(i);
            db.execSQL(data.append(")").toString());
        }

        @Override
        String source(Uri uri) {
            List<String> path = uri.getPathSegments();
            String first = path.get(0);
            if (first.equals("contacts")) {
                // One row per raw contact not marked deleted, so a contact's _id equals its raw
                // contact's _id.
                return "(SELECT r._id AS _id, " + NAME + " AS display_name, " + PHOTO + " AS photo_id"
                        + " FROM raw_contacts r WHERE r.deleted = 0)";
            }
            if (first.equals("data")) {
                String view = "(SELECT d.*, d.raw_contact_id AS contact_id, " + NAME + " AS display_name, " + PHOTO
                        + " AS photo_id FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.deleted = 0";
                // data/phones keeps only phone rows; plain data shows every kind.
                if (path.size() > 1 && path.get(1).equals("phones")) {
                    view += " AND d.mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
                }
                return view + ")";
            }
            if (first.equals("phone_lookup")) {
                // The last segment is the number, escaped as a literal and matched exactly against
                // data1 with no normalising: phone_lookup/555-0100 finds Ann, while 5550100 finds
                // nothing. A contact with two equal phone rows comes back twice.
                return "(SELECT r._id AS _id, " + NAME + " AS display_name FROM raw_contacts r JOIN data d ON"
                        + " d.raw_contact_id = r._id WHERE r.deleted = 0 AND d.mimetype = '"
                        + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND d.data1 = "
                        + android.database.DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + ")";
            }
            // Any other first segment, such as raw_contacts, is read straight from its table.
            return first;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The lookup's last segment is a number, not an _id; if it were all digits, the base
            // query's withId would turn it into an _id filter, so the view is queried directly.
            if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                return db.query(source(uri), projection, selection, args, null, null, sort);
            }
            return super.query(uri, projection, selection, args, sort);
        }

        /** Deleting contacts or raw contacts takes their data rows along. */
        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            String first = uri.getPathSegments().get(0);
            if (!first.equals("contacts") && !first.equals("raw_contacts")) return super.delete(uri, selection, args);
            // contacts/N and raw_contacts/N remove the same row, since contact ids are raw contact
            // ids; rows are removed outright, not flagged as deleted.
            int n = db.delete("raw_contacts", withId(uri, selection), args);
            // Runs after the delete so that it also clears data rows whose raw contact was removed
            // by a selection rather than an id.
            db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
            return n;
        }

        /** contacts/N/photo and contacts/N/display_photo read the photo row; raw_contacts/N/display_photo is a file. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            List<String> path = uri.getPathSegments();
            photos.mkdirs();
            // contacts/3/photo maps to the file "contacts-3"; a URI with fewer than two segments
            // throws here.
            File file = new File(photos, path.get(0) + "-" + path.get(1));
            // Contact photos are copied from data15 into the file on each call; for raw_contacts
            // the file itself is the store, so a write to raw_contacts/N/display_photo is what a
            // later read of that path returns, and none of it reaches data15.
            if (path.get(0).equals("contacts")) {
                try (Cursor c = db.rawQuery("SELECT data15 FROM data WHERE raw_contact_id = ? AND mimetype = ?",
                        new String[] { path.get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE })) {
                    // With no photo row, or a row with a null blob, the caller gets
                    // FileNotFoundException.
                    if (!c.moveToFirst() || c.getBlob(0) == null) throw new FileNotFoundException(uri.toString());
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(c.getBlob(0));
                    } catch (IOException e) {
                        // openFile can only throw FileNotFoundException, so a write failure is
                        // reported as one.
                        throw new FileNotFoundException(e.getMessage());
                    }
                }
            }
            // Any mode containing "w" opens the file read-write and truncated; any other mode
            // opens it read-only, which fails when no file has been written yet.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode.contains("w") ? "rwt" : "r"));
        }
    }

    /** events, reminders and calendars of com.android.calendar (one local calendar, id 1). */
    public static class Calendar extends Tables {
        @Override
        void create() {
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name, account_type, ownerAccount,"
                    + " calendar_displayName, name)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title, description, eventLocation,"
                    + " eventTimezone, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, rrule, hasAlarm INTEGER DEFAULT 0,"
                    + " deleted INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER, minutes INTEGER)");
            // This is the calendar that addEvent's calendar_id 1 points to.
            db.execSQL("INSERT INTO calendars (_id, account_name, account_type, calendar_displayName)"
                    + " VALUES (1, 'Phone Calendar', 'LOCAL', 'Phone Calendar')");
        }

        /** Events show their calendar's account, as the platform provider's do. */
        @Override
        String source(Uri uri) {
            String table = uri.getPathSegments().get(0);
            if (!table.equals("events")) return table;
            // The LEFT JOIN keeps events whose calendar_id matches no calendar, with null account
            // columns; writes still go to the events table.
            return "(SELECT e.*, c.account_name AS account_name, c.account_type AS account_type,"
                    + " c.ownerAccount AS ownerAccount FROM events e LEFT JOIN calendars c ON c._id = e.calendar_id)";
        }
    }

    /** call_log/calls. */
    public static class Calls extends Tables {
        @Override
        void create() {
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number, date INTEGER, duration INTEGER, type INTEGER, name, new)");
        }

        @Override
        String source(Uri uri) {
            // Every URI reads calls, whatever its path.
            return "calls";
        }
    }

    /** content://sms (all messages, any box) and content://sms/conversations (one row per thread). */
    public static class Sms extends Tables {
        @Override
        void create() {
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address, person, date INTEGER, date_sent,"
                    + " read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, body, subject, seen DEFAULT 0)");
        }

        @Override
        String table(Uri uri) {
            return "sms";
        }

        @Override
        String source(Uri uri) {
            if (!uri.getPathSegments().isEmpty() && uri.getPathSegments().get(0).equals("conversations")) {
                return "(SELECT thread_id, COUNT(*) AS msg_count, MAX(date) AS date, body AS snippet FROM sms"
                        + " GROUP BY thread_id)";
            }
            return "sms";
        }

        /** A message without a thread joins the thread of its address, or starts one. */
        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            if (!values.containsKey("thread_id")) {
                long thread;
                // String.valueOf turns a missing address into the text "null" rather than passing
                // a null argument.
                try (Cursor c = db.rawQuery("SELECT thread_id FROM sms WHERE address = ?",
                        new String[] { String.valueOf(values.getAsString("address")) })) {
                    if (c.moveToFirst()) {
                        thread = c.getLong(0);
                    } else {
                        // Starts at 1 on an empty table: an SMS to 555-0100 gets thread 1, one to
                        // 555-0199 gets 2, and a second to 555-0100 rejoins 1.
                        try (Cursor max = db.rawQuery("SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms", null)) {
                            max.moveToFirst();
                            thread = max.getLong(0);
                        }
                    }
                }
                // The caller's ContentValues object itself gains the thread_id.
                values.put("thread_id", thread);
            }
            return super.insert(Uri.parse("content://sms"), values);
        }
    }
}
