/*
 * Reads and writes per-file records kept behind MyIBackupProvider.searchInfoUri: type, size,
 * version, last-modified date, thumbnail flag, shortcut flag and checksum. Each method makes one
 * provider call whose WHERE text is built from values quoted with DatabaseUtils.sqlEscapeString.
 * Most methods key on the filename and referencefolder pair. The single-value getters read only
 * the first matching row and close their cursor, and they turn no match or an exception into null,
 * "" or "0" depending on the method. getThumbnails instead returns an open cursor that the caller
 * must close.
 */
package com.dordero.android.ibackup.activity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import java.util.HashMap;

/**
 * Access to the search info table through MyIBackupProvider.searchInfoUri. A file
 * is identified by filename plus referencefolder, and both comparisons in this class are
 * case-sensitive, unlike the path matches in DbMd5Info.
 */
public class DbSearchInfo extends DBAdapterNew {

    /**
     * Context whose content resolver serves every call; it has package visibility and is also
     * passed to DBAdapterNew.
     */
    Context ctx;

    public DbSearchInfo(Context ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    public void insertToSearchInfoTable(ContentValues cv) {
        // The values go to the provider unchanged, and the returned Uri is ignored.
        ctx.getContentResolver().insert(
                MyIBackupProvider.searchInfoUri, cv);
    }

    // ---deletes all rows of the search info table---
    public int deleteFileTable() {
        // A null selection removes every row; the returned number is the count the provider
        // reports.
        return ctx.getContentResolver().delete(
                MyIBackupProvider.searchInfoUri, null, null);
    }

    // ---deletes the row for a file in a reference folder---
    public int deleteFileTableData(String referenceFolder, String fileName) {
        // Both the name and the folder must equal the stored values for a row to be removed.
        // sqlEscapeString doubles embedded single quotes, so "it's.jpg" becomes 'it''s.jpg'.
        String whereClause = "filename"
                + "="
                + DatabaseUtils.sqlEscapeString(fileName) + " AND "
                + "referencefolder" + "="
                + DatabaseUtils.sqlEscapeString(referenceFolder);
        return ctx.getContentResolver().delete(
                MyIBackupProvider.searchInfoUri, whereClause,
                null);
    }

    // get the shortcut value from SEARCH_INFO_TABLE for a file in a reference folder
    public String getStarValue(String fileNameS, String referenceFolderS) {
        Cursor mCursor = null;
        String tempIsShortcutValue = null;
        String whereClause = "referencefolder" + "="
                + DatabaseUtils.sqlEscapeString(referenceFolderS) + " AND "
                + "filename" + "="
                + DatabaseUtils.sqlEscapeString(fileNameS);
        try {
            // Only _id and isshortcut are fetched. The value is read from the first matching row,
            // and null comes back when nothing matches or any exception is thrown.
            String[] columns = { "_id", "isshortcut" };
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.searchInfoUri, columns, whereClause, null,
                    null);
            if (mCursor != null && (mCursor.getCount() > 0)) {
                mCursor.moveToFirst();
                tempIsShortcutValue = mCursor.getString(mCursor
                        .getColumnIndex("isshortcut"));
            }
            mCursor.close();
        } catch (Exception e) {
        }
        return tempIsShortcutValue;
    }

    // ---updates the row for a file in a reference folder---
    public boolean updateFileDetails(ContentValues args, String referenceFolder,
            String fileName) {
        String whereClause = "filename"
                + "="
                + DatabaseUtils.sqlEscapeString(fileName) + " AND "
                + "referencefolder" + "="
                + DatabaseUtils.sqlEscapeString(referenceFolder);
        // True when the provider reports at least one row changed; with no matching row the result
        // is false and nothing is inserted.
        return (ctx.getContentResolver().update(
                MyIBackupProvider.searchInfoUri, args, whereClause, null) > 0);
    }

    // get files with thumbnails from SearchInfoTable
    public Cursor getThumbnails() {
        Cursor mCursor = null;
        // The flag is compared to the literal 'Y', so any other stored value counts as having no
        // thumbnail.
        String whereClause = "hasthumbnail" + "="
                + DatabaseUtils.sqlEscapeString("Y");
        try {
            // Rows are ordered by filetype, then by filename ignoring ASCII case; COLLATE NOCASE
            // and ASC apply only to the filename term. The cursor stays open for the caller, and
            // null comes back on SQLException.
            mCursor = ctx.getContentResolver()
                    .query(MyIBackupProvider.searchInfoUri, null, whereClause, null,
                                    "filetype ,filename COLLATE NOCASE ASC");
            return mCursor;
        } catch (SQLException sqle) {
            return mCursor;
        }
    }

    // check is there any files with thumbnail present in search info table?
    public boolean isThumbPresent() {
        boolean isTablePresent = false;
        Cursor mCursor = null;
        int count = 0;
        String whereClause = "hasthumbnail" + "="
                + DatabaseUtils.sqlEscapeString("Y");
        try {
            // The projection stays small because only the row count is used; the cursor is closed
            // in finally.
            String[] columns = { "_id", "filename" };
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.searchInfoUri, columns, whereClause, null,
                    null);
            if (mCursor != null)
                count = mCursor.getCount();
        } catch (SQLException sqle) {
            count = 0;
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        // This reduces to count > 0: a failed query or a null cursor leaves count at 0 and gives
        // false.
        if (count <= 0) {
            isTablePresent = false;
        } else {
            isTablePresent = true;
        }
        return isTablePresent;
    }

    // get count of a particular type of files in SEARCH_INFO_TABLE for a
    // particular column(type of file)
    public String getCount(String tmp) {
        // The result is the row count as a string, and it stays "0" when the query fails, returns
        // null or matches nothing; three rows of the given filetype give "3".
        String count = "0";
        Cursor mCursor = null;
        String whereClause = "filetype" + "="
                + DatabaseUtils.sqlEscapeString(tmp);
        try {
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.searchInfoUri, null, whereClause, null, null);
        } catch (SQLException sqle) {
            mCursor = null;
        }
        if (mCursor != null) {
            int tmpCount = mCursor.getCount();
            mCursor.close();
            if (tmpCount > 0) {
                count = tmpCount + "";
            }
        }
        return count;
    }

    // get contents from SEARCH_INFO_TABLE for a file in a reference folder
    public HashMap<String, String> getFileDetails(String referenceFolder,
            String fileName) {
        HashMap<String, String> searchInfo = null;
        Cursor mCursor = null;
        String whereClause = "filename"
                + "="
                + DatabaseUtils.sqlEscapeString(fileName) + " AND "
                + "referencefolder" + "="
                + DatabaseUtils.sqlEscapeString(referenceFolder);
        try {
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.searchInfoUri, null, whereClause, null, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                // Null comes back when no row matches, when the cursor is null or when the query
                // itself throws.
                searchInfo = new HashMap<String, String>();
                // Copies eight columns of the first matching row into a map keyed by column name.
                // Values are kept as strings, and a NULL column becomes a null map value.
                searchInfo.put("filename", mCursor.getString(mCursor
                        .getColumnIndex("filename")));
                searchInfo.put("filetype",
                        mCursor.getString(mCursor
                                .getColumnIndex("filetype")));
                searchInfo
                        .put("contentlength",
                                mCursor.getString(mCursor
                                        .getColumnIndex("contentlength")));
                searchInfo
                        .put("referencefolder",
                                mCursor.getString(mCursor
                                        .getColumnIndex("referencefolder")));
                searchInfo.put("version", mCursor.getString(mCursor
                        .getColumnIndex("version")));
                searchInfo.put("lastmodifieddate",
                        mCursor.getString(mCursor
                                .getColumnIndex("lastmodifieddate")));
                searchInfo.put("hasthumbnail", mCursor.getString(mCursor
                        .getColumnIndex("hasthumbnail")));
                searchInfo.put("chk", mCursor.getString(mCursor
                        .getColumnIndex("chk")));
            }
        } catch (Exception e) {

        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return searchInfo;
    }

    // get version from SEARCH_INFO_TABLE for a particular file name,
    // referenceFolder
    public String getFileVersion(String fileNameS, String referenceFolderS) {
        String currentVersion = null;
        Cursor mCursor = null;
        String whereclause = "referencefolder" + "="
                + DatabaseUtils.sqlEscapeString(referenceFolderS) + " AND "
                + "filename" + "="
                + DatabaseUtils.sqlEscapeString(fileNameS);
        try {
            // Only the first match's version is read; the result is null when nothing matches or
            // on any exception.
            String[] columns = { "_id", "version" };
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.searchInfoUri, columns, whereclause, null,
                    null);
            if (mCursor != null && (mCursor.getCount() > 0)) {
                mCursor.moveToFirst();
                currentVersion = mCursor.getString(mCursor
                        .getColumnIndex("version"));
                mCursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        return currentVersion;
    }

    // get filelastmodified from SEARCH_INFO_TABLE for a particular file name,
    // referenceFolder
    public String getFileLMD(String fileNameS, String referenceFolderS) {
        // The default is "" rather than null, so callers get an empty string when no row matches
        // or the query fails, unlike with getFileVersion.
        String currentLMD = "";
        Cursor mCursor = null;
        String whereclause = "referencefolder" + "="
                + DatabaseUtils.sqlEscapeString(referenceFolderS) + " AND "
                + "filename" + "="
                + DatabaseUtils.sqlEscapeString(fileNameS);
        try {
            String[] columns = { "_id",
                    "lastmodifieddate" };
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.searchInfoUri, columns, whereclause, null,
                    null);
            if (mCursor != null && (mCursor.getCount() > 0)) {
                mCursor.moveToFirst();
                currentLMD = mCursor.getString(mCursor
                        .getColumnIndex("lastmodifieddate"));
                mCursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        return currentLMD;
    }

    /**
     * Varargs: exactly two values match on filename (values[0]) and referencefolder (values[1]);
     * any other count also requires isfromsync to equal values[2].
     */
    public HashMap<String, String> getFileSizeVersion(String... values) {
        HashMap<String, String> searchInfo = null;
        Cursor mCursor = null;

        String whereClause = "";

        // With fewer than two values, building the clause throws ArrayIndexOutOfBoundsException
        // before the try block, so the caller gets the exception rather than null. Values after
        // the third are ignored.
        if (values.length == 2) {
            // values[0]-->fileName,values[1]-->refrenceFolder

            whereClause = "referencefolder" + "="
                    + DatabaseUtils.sqlEscapeString(values[1]) + " AND "
                    + "filename" + "="
                    + DatabaseUtils.sqlEscapeString(values[0]);
        } else {
            // values[0]-->fileName,values[1]-->refrenceFolder,values[2]-->isFromSync

            whereClause = "referencefolder" + "="
                    + DatabaseUtils.sqlEscapeString(values[1]) + " AND "
                    + "filename" + "="
                    + DatabaseUtils.sqlEscapeString(values[0]) + " AND "
                    + "isfromsync" + "="
                    + DatabaseUtils.sqlEscapeString(values[2]);
        }
        try {
            // _id is not in the projection; only these four columns of the first match are copied.
            // The result is null when no row matches or an exception is thrown inside the try.
            String[] columns = { "version",
                    "contentlength",
                    "lastmodifieddate", "chk" };
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.searchInfoUri, columns, whereClause, null,
                    null);
            if (mCursor != null && (mCursor.getCount() > 0)) {
                searchInfo = new HashMap<String, String>();
                mCursor.moveToFirst();
                searchInfo.put("version", mCursor.getString(mCursor
                        .getColumnIndex("version")));
                searchInfo
                        .put("contentlength",
                                mCursor.getString(mCursor
                                        .getColumnIndex("contentlength")));
                searchInfo.put("lastmodifieddate",
                        mCursor.getString(mCursor
                                .getColumnIndex("lastmodifieddate")));
                searchInfo.put("chk", mCursor.getString(mCursor
                        .getColumnIndex("chk")));
                mCursor.close();
            }
        } catch (Exception e) {
        } finally {
            if (mCursor != null)
                mCursor.close();
        }
        return searchInfo;
    }

}
