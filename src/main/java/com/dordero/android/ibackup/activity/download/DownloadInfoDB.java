/*
 * Reads and writes the downloadinfo table, where each download is keyed by its source path
 * (downloadsrcfilepath) and carries a status, destination path, version and sync and share flags.
 * One SQLiteDatabase handle is shared by every method. open() must run first; after that, each
 * method reopens the handle through getDb() if it has been closed. Filters are built as SQL text,
 * with DatabaseUtils.sqlEscapeString quoting each value, and the flag columns are compared as
 * strings such as '1'. Lookups swallow the exception and fall back to a default (0, null, false,
 * an empty list or a fixed string), while inserts, updates and deletes return what SQLiteDatabase
 * reports.
 */
package com.dordero.android.ibackup.activity.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordero.android.ibackup.activity.util.DBAdapter;

import java.util.ArrayList;

/* Access to the downloadinfo table */
public class DownloadInfoDB extends DBAdapter {

    public DownloadInfoDB(Context context) {
        super(context);
    }

    /**
     * Shared by every method and null until open() assigns it, so open() has to be called before
     * anything else.
     */
    SQLiteDatabase db = null;


    /**
     * Later calls still work after this, because each method reopens the handle through getDb()
     * when isOpen() is false.
     */
    public void close() {
        db.close();
    }

    /**
     * Takes a writable database from the DBAdapter helper and makes it the shared handle.
     */
    public void open() {
        db = getDatabaseHelper().getWritableDatabase();
    }

    /**
     * Returns the shared handle, reopening it first if it has been closed; the other methods call
     * this only when their own isOpen() check fails.
     */
    public SQLiteDatabase getDb() {
        if (db.isOpen()) {
            return db;
        } else {
            open();
            return db;
        }
    }

    /**
     * Inserts one row as given; SQLiteDatabase.insert returns the new row id, or -1 when the
     * insert fails.
     */
    public long insertUploadInfo(ContentValues values1) {
        if (!db.isOpen()) {
            db = getDb();
        }
        return db.insert("downloadinfo", null, values1);
    }


    /**
     * A null where clause removes every row in downloadinfo.
     */
    public int deleteDownloadTable() {
        if (!db.isOpen()) {
            db = getDb();
        }
        return db.delete("downloadinfo", null, null);
    }

    /**
     * Deletes rows whose source path equals the argument exactly; sqlEscapeString wraps the value
     * in single quotes and doubles any quote inside, so it's.txt becomes 'it''s.txt'.
     */
    public int deleteDownloadedTableData(String fileName) {
        if (!db.isOpen()) {
            db = getDb();
        }
        String query = "downloadsrcfilepath" + "=" + DatabaseUtils.sqlEscapeString(fileName);
        return db.delete("downloadinfo", query, null);
    }
    /**
     * Deletes every row with the given status, whatever its share or sync flag.
     */
    public int deleteDownloadedTableDataForStatus(String fileStatus) {
        if (!db.isOpen()) {
            db = getDb();
        }
        String query = "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus);
        return db.delete("downloadinfo", query, null);
    }

    /**
     * Same as deleteDownloadedTableDataForStatus, but limited to rows whose share flag is the
     * string '1'.
     */
    public int deleteDownloadedTableDataForStatus_Share(String fileStatus) {
        if (!db.isOpen()) {
            db = getDb();
        }
        String query = "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus) + " AND " +
                "downloadisfromshare" + "="
                + DatabaseUtils.sqlEscapeString("1");
        return db.delete("downloadinfo", query, null);

    }

    /**
     * Returns the live cursor over rows with the given status, and the caller must close it; the
     * empty orderBy adds no ORDER BY, and a SQLException leaves the result null.
     */
    public Cursor getAllDownloadedFiles(String fileStatus) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor allDownloadedFiles = null;
        String query = "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus);
        try {
            allDownloadedFiles = db.query(
                    "downloadinfo", null, query, null,
                    null, null, "");
        } catch (SQLException e) {

        }
        return allDownloadedFiles;
    }

    /**
     * Counts rows with the given status from the cursor's row count; no matching rows or a
     * SQLException give 0.
     */
    public int getTotalFileCount(String fileStatus) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        int totalCount = 0;
        String query = "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus);
        try {
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                totalCount = cursor.getCount();
            }
        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }

        return totalCount;
    }

    /**
     * Rebuilds the stored source path from folder and name, then returns the status of the first
     * row matching both that path and the share flag, or null if none matches.
     */
    public String getDownloadFileStatus(String fileLocation, String fileName, String fileTempName, String fromShare) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        String fileStatus = null;
        String filePathValue;
        // Adds a separator only when one is missing, so '/docs' and '/docs/' with 'a.pdf' both
        // give '/docs/a.pdf', the same key as stored.
        if (fileLocation.endsWith("/")) {
            filePathValue = fileLocation + fileName;
        } else {
            filePathValue = fileLocation + "/" + fileName;
        }

        String query = "downloadsrcfilepath" + "=" + DatabaseUtils.sqlEscapeString(filePathValue) +" AND " +
                "downloadisfromshare" + "="
                + DatabaseUtils.sqlEscapeString(fromShare);
        try {
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                fileStatus = cursor.getString(cursor
                        .getColumnIndex("downloadfilestatus"));

            }
        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }
        return fileStatus;
    }

    /**
     * Counts every row regardless of status; an empty table gives 0.
     */
    public int getTotalFileForDownload() {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        int totalCount = 0;
        try {
            cursor = db.query("downloadinfo", null,
                    null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                totalCount = cursor.getCount();
            }
        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }

        return totalCount;
    }

    /**
     * Same filter and result as getTotalFileCount.
     */
    public int getTotalFileForDownload(String fileStatus) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        int totalCount = 0;
        String query = "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus);
        try {
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                totalCount = cursor.getCount();
            }
        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }

        return totalCount;
    }

    /**
     * Collects the source path of every row with the given status, in the order SQLite returns
     * them.
     */
    public ArrayList<String> getFilePathForStatus(String fileStatus) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        String query = "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus);
        ArrayList<String> filePath = null;
        try {
            // The list is created before the query, so no matches or a SQLException give an empty
            // list rather than null.
            filePath = new ArrayList<String>();
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, null);
            // The count check keeps the do/while off an empty cursor; moveToFirst followed by
            // moveToNext visits each row exactly once.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    filePath
                            .add(cursor
                                    .getString(cursor
                                            .getColumnIndex("downloadsrcfilepath")));
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }
        return filePath;
    }

    /**
     * Returns the number of files with the given status and sync flag.
     */
    public int getDownloadFiles_count(String fileStatus, String isAutoDownloadFlag) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        int download_files_count = 0;
        String query = "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus) + " AND " +
                "downloadisfromsync" + "=" + DatabaseUtils.sqlEscapeString(isAutoDownloadFlag);

        try {
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, null);
            // Both the status and the sync flag must match; only the count is read, so the cursor
            // is never advanced.
            if (cursor != null && cursor.getCount() > 0) {
                download_files_count = cursor.getCount();
            }
        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }
        return download_files_count;
    }


    /**
     * Like getFilePathForStatus, but only for rows with share flag '1'; no match gives an empty
     * list.
     */
    public ArrayList<String> getFilePathsForStatus_share(String fileStatus) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        String query = "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus) + " AND " +
                "downloadisfromshare" + "="
                + DatabaseUtils.sqlEscapeString("1");
        ArrayList<String> filePath = null;
        try {
            filePath = new ArrayList<String>();
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    filePath
                            .add(cursor
                                    .getString(cursor
                                            .getColumnIndex("downloadsrcfilepath")));
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }
        return filePath;
    }

    /**
     * Picks the next file to download: the source path of the first row, sorted by the filename
     * column, whose status equals fileStatus or, when the second argument is non-null,
     * fileStatus_incomplete. For example, with statuses A and B and rows 'b.txt' (A) and 'a.txt'
     * (B), the path of 'a.txt' is returned. Null when nothing matches.
     */
    public String getNextDownloadFilePath(String fileStatus, String fileStatus_incomplete) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        String filePath = null;
        String query = null;
        // With no second status, only fileStatus is matched.
        if (fileStatus_incomplete == null) {
            query = "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus);
        } else {
            query = "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus)
                    + " OR " +
                    "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus_incomplete);
        }
        try {
            String orderBy = "filename";
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                filePath = cursor
                        .getString(cursor
                                .getColumnIndex("downloadsrcfilepath"));

            }
        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }
        return filePath;
    }

    /**
     * True when at least one row has this exact source path and share flag '1'; otherwise, or on a
     * SQLException, false.
     */
    public boolean isSharefile(String fileName) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        String query = "downloadsrcfilepath" + "=" + DatabaseUtils.sqlEscapeString(fileName)
                + " AND " +
                "downloadisfromshare" + "=" + DatabaseUtils.sqlEscapeString("1");
        boolean isShareFile = false;
        try {
            String orderBy = "_id";
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                isShareFile = true;
            } else {
                isShareFile = false;
            }

        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }
        return isShareFile;
    }

    /**
     * Returns the share column value stored for the source file path, or an empty string if there is none.
     */
    public String isShareColumnValue(String fileName) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        String query = "downloadsrcfilepath" + "=" + DatabaseUtils.sqlEscapeString(fileName);
        String shareColumnValue = "";
        try {
            // Sorting by _id makes the earliest inserted row win when a path has several rows.
            String orderBy = "_id";
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                shareColumnValue = cursor
                        .getString(cursor
                                .getColumnIndex("downloadisfromshare"));
            }

        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }
        return shareColumnValue;
    }

    /**
     * Returns the sync column value of the first row with the given status, or "0" if there is none.
     */

    public String getSyncValueDownloadFilePath(String fileStatus) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        String query = "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString(fileStatus);
        // The fallback '0' is also what a SQLException leaves behind.
        String syncValue = "0";
        try {
            // Ascending _id, so the earliest inserted row with this status supplies the flag.
            String orderBy = "_id";
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                syncValue = cursor.getString(cursor
                        .getColumnIndex("downloadisfromsync"));

            }

        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }
        return syncValue;
    }

    /**
     * Returns the destination path of the earliest row (lowest _id) with this source path, or null
     * when there is none.
     */
    public String getDownloadDestinationPath(String filePath) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        String query = "downloadsrcfilepath" + "=" + DatabaseUtils.sqlEscapeString(filePath);
        String desPath = null;
        try {
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, "_id");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                desPath = cursor.getString(cursor
                        .getColumnIndex("downloaddestfilepath"));
            }
        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }

        return desPath;
    }

    /**
     * Unlike getDownloadFileStatus, this takes the full path and ignores the share flag; with no
     * ORDER BY, SQLite decides which duplicate comes first.
     */
    public String getDownloadStatusForPath(String filePath) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        String query = "downloadsrcfilepath" + " = " + DatabaseUtils.sqlEscapeString(filePath);
        String fileStatus = null;
        try {
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                fileStatus = cursor.getString(cursor
                        .getColumnIndex("downloadfilestatus"));
            }
        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception throwable) {
            }
        }
        try {
            cursor.close();
        } catch (Exception throwable) {
        }

        return fileStatus;
    }

    /**
     * True when a row matches the source path, the version column (compared with fileTempName) and
     * the sync flag, so the same path with a different version counts as absent.
     */
    public boolean isFilePresent(String sourcePath, String fileTempName,
                                 String isFromAutoDownload) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        String query = "downloadsrcfilepath"
                + "=" + DatabaseUtils.sqlEscapeString(sourcePath)
                + " AND " + "downloadfileversion"
                + "=" + DatabaseUtils.sqlEscapeString(fileTempName)
                + " AND "
                + "downloadisfromsync"
                + "=" + DatabaseUtils.sqlEscapeString(isFromAutoDownload);

        boolean filePresent = false;
        try {
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, null);
            // moveToFirst on an empty cursor just returns false; getCount alone decides the
            // result.
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    filePresent = true;
                }
            }

        } catch (Exception e) {
        } finally {
            cursor.close();
        }
        return filePresent;
    }

    /**
     * Share counterpart of isFilePresent: the share flag is fixed at '1' and the sync flag is not
     * checked.
     */
    public boolean isFilePresent_Share(String sourcePath, String fileTempName) {
        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor = null;
        String query = "downloadsrcfilepath"
                + "=" + DatabaseUtils.sqlEscapeString(sourcePath)
                + " AND " + "downloadfileversion"
                + "=" + DatabaseUtils.sqlEscapeString(fileTempName)
                + " AND "
                + "downloadisfromshare"
                + "=" + DatabaseUtils.sqlEscapeString("1");

        boolean filePresent = false;
        try {
            cursor = db.query("downloadinfo", null,
                    query, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    filePresent = true;
                }
            }

        } catch (Exception e) {
        } finally {
            cursor.close();
        }
        return filePresent;
    }

    /**
     * Applies updateValues to rows matching the joined source path and the sync flag. Returns true
     * when at least one row changed, since SQLiteDatabase.update returns the number of rows
     * affected.
     */
    public boolean updateFileDetails(ContentValues updateValues, String fileLocation,
                                     String fileName, String isFromAutoDownload) {
        if (!db.isOpen()) {
            db = getDb();
        }
        int isFileUpdated = -1;
        String filePathValue;
        // Same separator rule as getDownloadFileStatus, so both methods address the same stored
        // key.
        if (fileLocation.endsWith("/")) {
            filePathValue = fileLocation + fileName;
        } else {
            filePathValue = fileLocation + "/" + fileName;
        }
        String query = "downloadsrcfilepath" + "=" + DatabaseUtils.sqlEscapeString(filePathValue)
                +" AND " +
                "downloadisfromsync"+"="+ DatabaseUtils.sqlEscapeString(isFromAutoDownload);
        // Nothing here catches a SQLException, so it reaches the caller.
        isFileUpdated = db.update("downloadinfo",
                updateValues, query, null);
        return (isFileUpdated > 0);

    }

    /**
     * Moves every row with the old status to the new status.
     */
    public boolean updateFileDownloadStatus(String oldFileStatus,
                                            String newFileStatus) {

        ContentValues contentValues = new ContentValues();
        if (!db.isOpen()) {
            db = getDb();
        }
        int isFileUpdated = -1;

        contentValues.put("downloadfilestatus", newFileStatus);

        // A null old status needs IS NULL because '= NULL' never matches in SQL. For example,
        // oldFileStatus null with newFileStatus X sets X on rows whose status was never set.
        String query = "downloadfilestatus"
                + (oldFileStatus == null ? " IS NULL" : "=" + DatabaseUtils.sqlEscapeString(oldFileStatus));
        isFileUpdated = db.update("downloadinfo",
                contentValues, query, null);
        return (isFileUpdated > 0);
    }
}
