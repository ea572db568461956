/*
 * Keeps one row per file in the md5_info table, pairing a checksum with a file path and a common
 * path, all reached through MyIBackupProvider.md5InfoUri. Inserts pass ContentValues straight
 * through. Deletes and lookups build SQL WHERE text in Java, quoting each value with
 * DatabaseUtils.sqlEscapeString. Prefix matches also run the value through escapeLike so that path
 * characters are not read as wildcards. The existence checks and the count open a cursor, read its
 * row count and close it in a finally block, turning errors into false or 0, while the two Cursor
 * getters hand an open cursor to the caller.
 */
package com.dordero.android.ibackup.activity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

/**
 * Row-level access to the md5_info table. Every call goes through the content resolver on
 * MyIBackupProvider.md5InfoUri, so each method is a single provider call and no
 * transaction spans two of them.
 */
public class DbMd5Info extends DBAdapterNew {

    /**
     * Context whose content resolver carries every call; the same context is also passed to the
     * DBAdapterNew constructor.
     */
    private Context ctx;

    public DbMd5Info(Context ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    // ---insert into md5_info table---
    public void insertMD5Info(ContentValues cv) {
        // The provider gets the values exactly as given; no column is checked or filled here, and
        // the returned row Uri is dropped.
        ctx.getContentResolver().insert(
                MyIBackupProvider.md5InfoUri, cv);
    }

    // ---deletes all rows of the md5_info table---
    public int deleteMd5table() {
        // A null selection with null arguments selects every row; the returned number is the count
        // the provider reports.
        return ctx.getContentResolver().delete(
                MyIBackupProvider.md5InfoUri, null, null);
    }

    // ---deletes the rows for a file path---
    public int deleteMD5_path(String md5pathF) {
        // COLLATE NOCASE makes the path comparison ignore ASCII letter case, so "/SD/Photo.JPG"
        // also deletes a row stored as "/sd/photo.jpg". sqlEscapeString wraps the value in single
        // quotes and doubles any quote inside it, which is why no selection arguments are passed.
        String whereClause = "md5filepath" + "="
                + DatabaseUtils.sqlEscapeString(md5pathF)
                + " COLLATE NOCASE";
        return ctx.getContentResolver().delete(
                MyIBackupProvider.md5InfoUri, whereClause,
                null);
    }

    // ---deletes the rows for a checksum---
    public int deleteMD5_checksum(String md5pathF) {
        // There is no COLLATE here, so the checksum compares under the column's own collation; the
        // parameter carries a checksum even though it is named like a path.
        String whereClause = "md5filechecksum" + "="
                + DatabaseUtils.sqlEscapeString(md5pathF);
        return ctx.getContentResolver().delete(
                MyIBackupProvider.md5InfoUri, whereClause,
                null);
    }

    // ---deletes the rows for a checksum and common path---
    public int deleteMD5_checksum_commonpath(String md5checksumF,
            String commonpath) {
        // COLLATE NOCASE binds only to the last comparison, so the common path ignores ASCII case
        // while the checksum keeps the column's collation; both must match on the same row.
        String whereClause = "md5filechecksum"
                + "="
                + DatabaseUtils.sqlEscapeString(md5checksumF)
                + " AND "
                + "md5filecommonpath"
                + "="
                + DatabaseUtils.sqlEscapeString(commonpath)
                + " COLLATE NOCASE";
        return ctx.getContentResolver().delete(
                MyIBackupProvider.md5InfoUri, whereClause,
                null);
    }

    // ---deletes all rows whose common path starts with the given prefix---
    public int deleteMD5_allfiles_commonpath(String commonpath) {
        // Prefix match: the escaped value plus "%" becomes the pattern, and ESCAPE names the
        // backslash that escapeLike inserts. For "/sd/my_dir" the pattern is '/sd/my\_dir%', which
        // matches "/sd/my_dir/a" but not "/sd/myXdir". SQLite's LIKE also ignores ASCII case by
        // default, and an empty prefix gives '%', which removes every row.
        String whereClause = "md5filecommonpath" + " LIKE "
                + DatabaseUtils.sqlEscapeString(escapeLike(commonpath) + "%") + " ESCAPE '\\'";
        return ctx.getContentResolver().delete(
                MyIBackupProvider.md5InfoUri, whereClause,
                null);
    }

    // ---deletes the rows for a checksum and file path---
    public int deleteMD5_checksum_filepath(String md5checksumF,
            String filepathF) {
        // Same shape as deleteMD5_checksum_commonpath: the case-insensitive collation covers only
        // the file path, not the checksum.
        String whereClause = "md5filechecksum"
                + "="
                + DatabaseUtils.sqlEscapeString(md5checksumF)
                + " AND "
                + "md5filepath"
                + "="
                + DatabaseUtils.sqlEscapeString(filepathF)
                + " COLLATE NOCASE";
        return ctx.getContentResolver().delete(
                MyIBackupProvider.md5InfoUri, whereClause,
                null);
    }

    // ---deletes all rows whose file path starts with the given folder---
    public int deleteMD5_folderpath(String folderpathF) {
        // The files below the folder: "/a/b" takes "/a/b/x.jpg", not "/a/bc/x.jpg".
        String prefix = folderpathF.endsWith("/") ? folderpathF : folderpathF + "/";
        // Every file at any depth below the folder matches, but a row whose path equals the folder
        // itself with no trailing slash does not.
        String whereClause = "md5filepath" + " LIKE "
                + DatabaseUtils.sqlEscapeString(escapeLike(prefix) + "%") + " ESCAPE '\\'";
        return ctx.getContentResolver().delete(
                MyIBackupProvider.md5InfoUri, whereClause,
                null);
    }

    // "%" and "_" in a path are matched literally, not as LIKE wildcards.
    private static String escapeLike(String value) {
        // The backslash is doubled first; done later, it would also double the backslashes just
        // added before "%" and "_". For example, "a_%" becomes "a\_\%".
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    // get contents from MD5_INFO_TABLE for column commonpath
    public Cursor get_files_commonpath(String commonpath) {
        // Same prefix pattern as deleteMD5_allfiles_commonpath, which ignores ASCII case by
        // default, used here to select rows rather than delete them.
        String where = "md5filecommonpath" + " LIKE "
                + DatabaseUtils.sqlEscapeString(escapeLike(commonpath) + "%") + " ESCAPE '\\'";
        Cursor mCursor = null;
        try {
            // The open cursor goes to the caller, who must close it; on SQLException the
            // assignment never happened, so null is returned.
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.md5InfoUri, null, where,
                    null, null);
            return mCursor;
        } catch (SQLException sqle) {
            return mCursor;
        }
    }

    /**
     * Counts rows by loading every row and column into a cursor; a null cursor, an empty table and
     * an SQLException all give 0, and the cursor is closed in finally.
     */
    public int getTotalFileCount() {
        Cursor mCursor = null;
        int count = 0;
        try {
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.md5InfoUri, null, null,
                    null, null);
            if (mCursor != null && (mCursor.getCount() > 0)) {
                count = mCursor.getCount();
            }
        } catch (SQLException sqle) {

        } finally {
            try {
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
            } catch (Exception e) {
            }
        }
        return count;
    }

    // verify if filepath exists in MD5_INFO_TABLE
    public boolean isPathExists(String filepathF) {
        // True when at least one row's path matches, ignoring ASCII case. The result of
        // moveToFirst is not used, so only getCount decides, and a failed query leaves false.
        Cursor mCursor = null;
        boolean doesExists = false;
        String where = "md5filepath"
                + "="
                + DatabaseUtils.sqlEscapeString(filepathF)
                + " COLLATE NOCASE";
        try {
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.md5InfoUri, null, where,
                    null, null);
            if (mCursor != null) {
                mCursor.moveToFirst(); 
                if(mCursor.getCount() > 0){
                    doesExists = true;
                }
            }
        } catch (SQLException sqle) {
        } finally {
            try {
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
            } catch (Exception e) {
            }
        }
        return doesExists;
    }

    // verify if filepath-filechecksum exists in MD5_INFO_TABLE
    public boolean isFileExists(String filepathF, String checksumF) {
        Cursor mCursor = null;
        boolean doesExists = false;
        // Both values must match on the same row; only the file path comparison ignores case.
        String where = "md5filechecksum"
                + "="
                + DatabaseUtils.sqlEscapeString(checksumF)
                + " AND "
                + "md5filepath"
                + "="
                + DatabaseUtils.sqlEscapeString(filepathF)
                + " COLLATE NOCASE";
        try {
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.md5InfoUri, null, where,
                    null, null);
            if (mCursor != null) {
                mCursor.moveToFirst(); 
                if(mCursor.getCount() > 0){
                    doesExists = true;
                }
            }
        } catch (SQLException sqle) {
        } finally {
            try {
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
            } catch (Exception e) {
            }
        }
        return doesExists;
    }
    
    // verify if filepath exists in MD5_INFO_TABLE
    public boolean isFileExists_only_filepath(String filepathF) {
        // Builds the same path-only, case-insensitive condition as isPathExists and so gives the
        // same answer for the same input.
        Cursor mCursor = null;
        boolean doesExists = false;
        String where = "md5filepath"
                + "="
                + DatabaseUtils.sqlEscapeString(filepathF)
                + " COLLATE NOCASE";
        try {
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.md5InfoUri, null, where,
                    null, null);
            if (mCursor != null) {
                mCursor.moveToFirst(); 
                if(mCursor.getCount() > 0){
                    doesExists = true;
                }
            }
        } catch (SQLException sqle) {
        } finally {
            try {
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
            } catch (Exception e) {
            }
        }
        return doesExists;
    }

    // ---verify if filepath-filechecksum exists in MD5_INFO_TABLE---
    public boolean isFileExists_commonpath(String filepathF, String checksumF) {
        Cursor mCursor = null;
        boolean doesExists = false;
        // The condition compares md5filepath, not md5filecommonpath, and is the same
        // checksum-and-path clause that isFileExists builds.
        String where = "md5filechecksum"
                + "="
                + DatabaseUtils.sqlEscapeString(checksumF)
                + " AND "
                + "md5filepath"
                + "="
                + DatabaseUtils.sqlEscapeString(filepathF)
                + " COLLATE NOCASE";
        try {
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.md5InfoUri, null, where,
                    null, null);
            if (mCursor != null) {
                mCursor.moveToFirst(); 
                if(mCursor.getCount() > 0){
                    doesExists = true;
                }
            }
        } catch (SQLException sqle) {
        } finally {
            try {
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
            } catch (Exception e) {
            }
        }
        return doesExists;
    }

    public boolean isChecksumExists(String md5checksumF) {
        Cursor mCursor = null;
        boolean doesExists = false;
        // Exact checksum match with no collation override. The result is true if any row carries
        // the checksum, and false when nothing matches or on SQLException.
        String where = "md5filechecksum"
                + "="
                + DatabaseUtils.sqlEscapeString(md5checksumF);
        try {
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.md5InfoUri, null, where,
                    null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
                if(mCursor.getCount() > 0){
                    doesExists = true;
                }
            }
        } catch (SQLException sqle) {
        } finally {
            try {
                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
            } catch (Exception e) {
            }
        }
        return doesExists;
    }

    // get all contents from MD5_INFO_TABLE
    public Cursor get_filepath_checksum() {
        Cursor mCursor = null;
        try {
            // Returns every row and column as an open cursor that the caller must close, or null
            // on SQLException.
            mCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.md5InfoUri, null, null,
                    null, null);
            return mCursor;
        } catch (SQLException sqle) {
            return mCursor;
        }
    }
}
