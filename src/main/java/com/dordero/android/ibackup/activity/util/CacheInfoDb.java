/*
 * Keeps a per-folder index of cached files in the SQLite table "cacheinfo", with rows keyed by
 * "referencefolder" and "filename" and also carrying "version" and "isFav". Callers must run
 * open() first, because the shared db handle starts out null and every other method works through
 * it. After a close(), each method reopens the handle through getDb() before it runs. Deletes and
 * renames work in two steps. First the single row for the item in its parent folder is changed,
 * then deleteRelatedTuples or renameRelatedTuples cascades the change to the rows whose
 * referencefolder lies at or below the item's own path.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class CacheInfoDb extends DBAdapter {

    /**
     * The one handle shared by all methods. It stays null until open() runs.
     */
    SQLiteDatabase db = null;

    public CacheInfoDb(final Context context) {
        super(context);
    }

    /**
     * Returns the value from SQLiteDatabase.insert, which is the new row id, or -1 when the insert
     * fails.
     */
    public long insertFileInfo(ContentValues initialValues) {
        long result = 0;
        result = db.insert("cacheinfo", null, initialValues);
        return result;
    }

    public void close() {
        db.close();
    }

    /**
     * Gets a writable database from the helper that DBAdapter supplies.
     */
    public void open() {
        db = getDatabaseHelper().getWritableDatabase();
    }

    /**
     * Hands back the current handle, or reopens it first when close() has shut it.
     */
    public SQLiteDatabase getDb() {
        if (db.isOpen())
            return db;
        else {
            open();
            return db;
        }
    }

    /**
     * Clears every row in the table and returns the number of rows removed.
     */
    public int deleteFileTable() {
        if (!db.isOpen()) {
            db = getDb();
        }
        return db.delete("cacheinfo", null, null);
    }

    /**
     * Removes the row for one file or folder. For example, parentFolder "/a" and filename "f"
     * delete the row (f, "/a"), and then every row at or under "/a/f".
     */
    public int deleteFileTableData(String parentFolder, String filename) {

        int result = 0;
        if (!db.isOpen()) {
            db = getDb();
        }
        String where = "filename="
                + DatabaseUtils.sqlEscapeString(filename) + " AND "
                + "referencefolder="
                + DatabaseUtils.sqlEscapeString(parentFolder);
        result = db.delete("cacheinfo",
                where, null);
        // remove nested entries only when the delete was successful
        if (result > 0) {
            // Joins the folder and name with exactly one slash, so "/a/" + "f" and "/a" + "f" both
            // give "/a/f".
            if (parentFolder.endsWith("/"))
                deleteRelatedTuples(parentFolder + filename);
            else
                deleteRelatedTuples(parentFolder + "/" + filename);
        }
        return result;
    }

    /**
     * Deletes the entries directly in the folder, then every entry in the folders below it.
     */
    public int deleteFileTable(String parentFolder) {

        int result = 0;
        if (!db.isOpen()) {
            db = getDb();
        }
        String where = "referencefolder="
                + DatabaseUtils.sqlEscapeString(parentFolder);

        // The count covers only the rows directly in parentFolder.
        result = db.delete("cacheinfo", where, null);

        // remove nested entries only when the delete was successful
        if (result > 0) {
            deleteRelatedTuples(parentFolder);
        }
        return result;
    }

    /**
     * Removes the rows of the folder and of every folder below it: oldPath "/a/b" removes rows in
     * "/a/b" and "/a/b/c", not in a sibling such as "/a/bc".
     */
    public int deleteRelatedTuples(String oldPath) {

        if (!db.isOpen()) {
            db = getDb();
        }

        try {
            // The paths are bound as arguments, so a single quote in them needs no doubling.
            String old_Path = oldPath.endsWith("/") ? oldPath : oldPath + "/";
            // The substr test compares the first length(old_Path) characters with the path plus a
            // trailing slash. For "/a/b" the prefix "/a/b/" has 5 characters, so "/a/b/c" matches.
            db.execSQL("DELETE from cacheinfo where referencefolder = ? OR substr(referencefolder, 1, length(?)) = ?", new String[]{oldPath, old_Path, old_Path});
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Returns every column of every row directly in the folder, or null if the query throws. The
     * caller must close the cursor.
     */
    public Cursor getAllFiles(String referenceFolder) {
        Cursor cursor = null;

        if (!db.isOpen()) {
            db = getDb();
        }
        String query = "referencefolder"
                + "=" + DatabaseUtils.sqlEscapeString(referenceFolder);
        try {
            cursor = db.query("cacheinfo",
                    null, query, null, null, null, null);
        } catch (SQLException sqle) {
            cursor = null;
        }
        return cursor;
    }

    /**
     * True only when a row matches the folder, the name and the version together. A query error
     * gives false.
     */
    public boolean isVersionSame(String version, String referenceFolder, String filename) {

        if (!db.isOpen()) {
            db = getDb();
        }
        boolean result = false;
        Cursor cursor;

        String query = "referencefolder"
                + "=" + DatabaseUtils.sqlEscapeString(referenceFolder)
                + " AND " + "filename" + "="
                + DatabaseUtils.sqlEscapeString(filename) + " AND "
                + "version" + "="
                + DatabaseUtils.sqlEscapeString(version);
        try {
            cursor = db.query("cacheinfo",
                    null, query, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0)
                result = true;
            if (cursor != null)
                cursor.close();
        } catch (Exception sqle) {
        }

        return result;
    }

    /**
     * Selects the rows in the folder that are not marked favourite. A row whose isFav is NULL is
     * also left out, because a comparison with NULL is never true in SQL. The caller must close
     * the cursor.
     */
    public Cursor getFilesToDelete(String referenceFolder) {

        Cursor cursor = null;

        if (!db.isOpen()) {
            db = getDb();
        }
        String query = "referencefolder"
                + "=" + DatabaseUtils.sqlEscapeString(referenceFolder)
                + " AND " + "isFav" + " != "
                + DatabaseUtils.sqlEscapeString("1");
        try {
            cursor = db.query("cacheinfo",
                    new String[]{"_id",
                            "filename",
                            "referencefolder"},

                    query, null, null, null, null);

        } catch (SQLException sqle) {

            cursor = null;
        }
        return cursor;
    }

    /**
     * Updates the item's own row, then moves the rows nested under it. For example, old "/a/",
     * name "f", new "/b" and new name "g" give renameRelatedTuples("/b/g", "/a/f"). The cascade
     * runs even when no row was updated. The return value shows only whether the item's own row
     * changed.
     */
    public boolean updateFileDetailsForRename(ContentValues values, String oldParentFolder, String newParentFolder, String filename) {
        int result = 0;
        if (!db.isOpen()) {
            db = getDb();
        }
        String where = "filename="
                + DatabaseUtils.sqlEscapeString(filename) + " AND "
                + "referencefolder="
                + DatabaseUtils.sqlEscapeString(oldParentFolder);
        result = db.update("cacheinfo", values, where, null);

        if (oldParentFolder.endsWith("/")) {
            if (newParentFolder.endsWith("/"))
                renameRelatedTuples(newParentFolder
                        + values.get("filename"), oldParentFolder + filename);
            else
                renameRelatedTuples(newParentFolder
                        + "/" + values.get("filename"), oldParentFolder + filename);

        } else {
            if (newParentFolder.endsWith("/"))
                renameRelatedTuples(newParentFolder
                        + values.get("filename"), oldParentFolder + "/" + filename);
            else
                renameRelatedTuples(newParentFolder
                        + "/" + values.get("filename"), oldParentFolder + "/" + filename);
        }

        return result > 0;
    }

    public boolean renameRelatedTuples(String newPath, String oldPath) {

        if (!db.isOpen()) {
            db = getDb();
        }

        boolean status = false;
        Cursor cursor = null;
        try {
            String old_Path = oldPath;
            // Lists the candidates with a LIKE pattern, which is then narrowed in the loop below.
            cursor = db.query("cacheinfo",
                    new String[]{"_id",
                            "referencefolder",
                            "filename"},
                    "referencefolder" + " LIKE ?", new String[]{old_Path + "%"}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                db.beginTransaction();
                do {
                    String filepath = cursor.getString(1);
                    ContentValues values = new ContentValues();
                    // The LIKE match is looser than an exact prefix because of wildcards and case,
                    // so only the folder itself and paths under it are rewritten.
                    if (filepath.equals(oldPath) || filepath.startsWith(oldPath + "/")) {
                        // Swaps the old prefix for the new one. With oldPath "/a/f" and newPath
                        // "/b/g", the path "/a/f/x" becomes "/b/g/x".
                        filepath = newPath + filepath.substring(oldPath.length());
                        values.put("referencefolder", filepath);
                        // Updates by the old referencefolder value, so every row that shares that
                        // folder is moved by one statement. Later cursor rows for the same folder
                        // then match nothing.
                        db.execSQL("UPDATE cacheinfo SET referencefolder = " + DatabaseUtils.sqlEscapeString(filepath) + " where referencefolder = " +
                                DatabaseUtils.sqlEscapeString(cursor.getString(1)));
                    }
                } while (cursor.moveToNext());
                // All rewrites are committed together. status becomes true when any LIKE candidate
                // existed, even if none was rewritten.
                db.setTransactionSuccessful();
                db.endTransaction();
                cursor.close();
                status = true;
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }

        return status;
    }

    /**
     * Matches on filename and folder only. The version argument plays no part, and errors give
     * false.
     */
    public boolean isFilePresent(String version, String referenceFolder, String filename) {

        if (!db.isOpen()) {
            db = getDb();
        }
        Cursor cursor;
        String whereClause = "filename"
                + "=" + DatabaseUtils.sqlEscapeString(filename)
                + " AND "
                + "referencefolder"
                + "=" + DatabaseUtils.sqlEscapeString(referenceFolder);
        boolean result = false;

        try {
            cursor = db.query("cacheinfo",
                    new String[]{"_id"},
                    whereClause, null, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0)
                    result = true;
                cursor.close();
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Changes only the matching row, with no cascade to nested paths. Returns true when at least
     * one row was updated.
     */
    public boolean updateFileDetailsForFAV(ContentValues values, String oldParentFolder, String filename) {
        int result = 0;
        if (!db.isOpen()) {
            db = getDb();
        }
        String where = "filename="
                + DatabaseUtils.sqlEscapeString(filename) + " AND "
                + "referencefolder="
                + DatabaseUtils.sqlEscapeString(oldParentFolder);
        result = db.update("cacheinfo", values, where, null);
        return result > 0;
    }
}
