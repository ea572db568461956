/*
 * Stores and queries upload records in one table reached only through the content provider Uri
 * MyIBackupProvider.uploadInfoUri, matching rows by source path, destination path, md5, file name,
 * status, mime code or auto-upload flag. Most methods build a selection from escaped literals,
 * make a single ContentResolver call, and for reads count or walk the cursor and close it before
 * returning; the methods that return a Cursor leave closing to the caller. Rows move through
 * status values: readers whose names start with getNextUploadFilePath pick the first row ordered
 * by isphoto descending then _id, while the update methods rewrite statuses. The held Context is
 * the only shared state.
 */
package com.dordero.android.ibackup.activity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import app.backup.Logger;
import com.dordero.android.ibackup.activity.util.UploadStatus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper for the upload info table. Every read and write goes through the content resolver at
 * MyIBackupProvider.uploadInfoUri. Values are inlined into selections with
 * DatabaseUtils.sqlEscapeString, which wraps them in single quotes and doubles inner quotes, so
 * "it's.jpg" becomes 'it''s.jpg'; this is why its own selections pass no selectionArgs. Statuses,
 * mime codes and the auto-upload flag are compared as quoted text such as '0' or '1'.
 */
public class DbUploadInfo extends DBAdapterNew {

    /**
     * The Context given to the constructor; every provider call in this class goes through
     * ctx.getContentResolver(), so the helper works only while this Context can still reach the
     * provider.
     */
    Context ctx;

    /**
     * Passes the context to the superclass and keeps it in ctx; this constructor itself only
     * stores the context and runs no query of its own.
     */
    public DbUploadInfo(Context context) {
        super(context);
        ctx = context;
    }

    // ---insert a row into the upload info table---
    public void insertUploadInfo(ContentValues cv) {

        // The ContentValues go to the provider as given, so their keys must be the column names
        // the selections here use, such as uploadfilepath, uploaddestpath and uploadstatus. The
        // Uri of the new row returned by insert is dropped, so callers cannot learn its _id from
        // this call.
        ctx.getContentResolver().insert(MyIBackupProvider.uploadInfoUri, cv);
    }

    // ---deletes the rows matching the given selection---
    public long deleteUploadInfo(String mediafile, String... selectionArgs) {

        // mediafile is passed as the raw selection without escaping, so callers must supply a
        // complete SQL condition with their own quoting, or "?" bound to selectionArgs. A null
        // argument makes this the same call as deleteUploadTable.
        return ctx.getContentResolver().delete(MyIBackupProvider.uploadInfoUri,
                mediafile, selectionArgs);

    }

    // clear the data in the upload info table
    public int deleteUploadTable() {

        // A null selection with null arguments removes every row in the table; the returned int is
        // the number of rows the provider reports deleted. DropUploadtableForUsername falls back
        // to this call.
        return ctx.getContentResolver().delete(MyIBackupProvider.uploadInfoUri,
                null, null);

    }


    /**
     * Deletes a row only when path, _id and a status of '0' or '2' all match, so a row in any
     * other status survives. For pathName "/a.jpg" and adf 7 the selection is
     * uploadfilepath='/a.jpg' AND (uploadstatus='0' OR uploadstatus='2') AND _id='7'; adf + ""
     * turns the int into text so it can pass through sqlEscapeString.
     */
    public int deleteUploadTableData(String pathName, int adf) {
        String selection = "uploadfilepath"
                + "=" + DatabaseUtils.sqlEscapeString(pathName) + " AND ("
                + "uploadstatus=" + DatabaseUtils.sqlEscapeString("0") + " OR " + "uploadstatus=" + DatabaseUtils.sqlEscapeString("2") + ") AND "
                + "_id" + "=" + DatabaseUtils.sqlEscapeString(adf + "");

        // The count returned is the provider's deleted-row count, 0 when no row met all three
        // conditions.
        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);

    }

    /**
     * Delete uploadfile by its file path
     *
     * @param itemPosition
     * @return
     */
    public int deleteUploadfileFilepath(String itemPosition) {
        // Matches the source path exactly and ignores status and destination, so a path queued for
        // two destinations loses both rows in one call.
        String selection = "uploadfilepath"
                + "=" + DatabaseUtils.sqlEscapeString(itemPosition);


        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);

    }

    /**
     * Delete uploadfile by its md5
     *
     * @param md5
     * @return
     */
    public int deleteUploadfileWithMd5(String md5) {
        // Matches md5 alone, so rows with identical content queued from different paths or to
        // different destinations are all removed together.
        String selection = "uploadfilemd5"
                + "=" + DatabaseUtils.sqlEscapeString(md5);
        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);
    }

    /**
     * deleting from the upload info table by destination path and, if given, file name
     */
    public int deleteUploadfileDestnPath_Filename(String destnpath, String filename) {

        // filename must not be null, because equalsIgnoreCase is called on it before any query
        // runs.
        String selection = "";
        // An empty filename widens the delete to every row whose destination equals destnpath; for
        // example ("/Backup", "") removes all rows for /Backup, while ("/Backup", "a.jpg") removes
        // only the rows named a.jpg there. The destination test is equality, so rows under
        // /Backup/sub are untouched either way.
        if (filename.equalsIgnoreCase("")) {
            selection = "uploaddestpath" + "="
                    + DatabaseUtils.sqlEscapeString(destnpath);
        } else {
            selection = "uploaddestpath" + "="
                    + DatabaseUtils.sqlEscapeString(destnpath) + " AND "
                    + "uploadfilename" + "=" + DatabaseUtils.sqlEscapeString(filename);
        }
        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);

    }

    /**
     * deleting from the upload info table for a mime type with one status,
     * or with either of two statuses
     */
    public int deleteAllPhotosUploadTable(String mimeType, String status,
                                          String status2) {
        String selection = "";
        // status2 must not be null. mimeType is matched against uploadfilemime, and status and
        // status2 against uploadstatus. For example, ("0", "0", "2") builds uploadfilemime='0'
        // AND (uploadstatus='0' OR uploadstatus='2'). An empty status2 narrows the delete to
        // status alone.
        if (status2.equals("")) {
            // With one status the AND chain needs no parentheses, since there is no OR for it to
            // bind across.
            selection = "uploadfilemime" + "="
                    + DatabaseUtils.sqlEscapeString(mimeType) + " AND "
                    + "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString(status);
        } else {
            // The parentheses keep the OR inside the status test; without them AND binds tighter
            // than OR, and every row with status2, of any mime code, would also be deleted.
            selection = "uploadfilemime" + "="
                    + DatabaseUtils.sqlEscapeString(mimeType) + " AND (" + "uploadstatus"
                    + "=" + DatabaseUtils.sqlEscapeString(status) + " OR "
                    + "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString(status2) + ")";

        }

        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);

    }

    /**
     * deleting from the upload info table a file with the given path,
     * mimetype and status
     */
    public int deletefile_UploadTable(String filepath, String mimetype,
                                      String status) {

        String selection = "";
        // All three conditions must hold, so a row with the same path and mime code but another
        // status, or the same path with another mime code, is kept.
        selection = "uploadfilepath" + "="
                + DatabaseUtils.sqlEscapeString(filepath) + " AND "
                + "uploadfilemime" + "="
                + DatabaseUtils.sqlEscapeString(mimetype) + " AND " + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString(status);


        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);

    }

    /**
     * deleting from the upload info table for any file with uploadstatus and
     * its mimetype
     */
    public int deletefileWithStatusFiletype(String mimetype, String status) {
        String selection = "";
        // Deletes across all paths and destinations for one mime code and one status; for example
        // ("1", "1") removes every row with mime code '1' and status '1'.
        selection = "uploadfilemime" + "="
                + DatabaseUtils.sqlEscapeString(mimetype) + " AND " + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString(status);

        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);

    }

    /**
     * deleting from the upload info table for any file with its path,
     * destination and md5
     */
    public int deletefile_UploadTable_md5(String filepath, String dest,
                                          String md5) {
        String selection = "";
        // Path, destination and md5 must all match, so the same file queued to another
        // destination, or a changed file with a new md5 at the same path, is kept.
        selection = "uploadfilepath" + "="
                + DatabaseUtils.sqlEscapeString(filepath) + " AND "
                + "uploaddestpath" + "="
                + DatabaseUtils.sqlEscapeString(dest) + " AND " + "uploadfilemd5"
                + "=" + DatabaseUtils.sqlEscapeString(md5);


        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);

    }

    /**
     * deleting from the upload info table for any file with uploadstatus
     */
    public int deleteAllUploadTableWithStatus(String status) {
        String selection = "";
        // Only the status filters, so every mime code, flag and path in that status is removed.
        // Passing "1" deletes the same rows as deleteCompletedUploadFiles, but here an
        // SQLException reaches the caller and the deleted count is returned.
        selection = "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString(status);

        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);

    }

    /**
     * Removes every row whose auto-upload flag is '1', in any status and of any mime code; rows
     * with any other flag value are left in place.
     */
    public int deleteUploadTableDataForAutoupload() {
        String selection = "uploadautoupload" + "="
                + DatabaseUtils.sqlEscapeString("1");

        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);

    }

    public int deleteUploadTableDataForAutouploadwithStatus(String status,
                                                            String status_dir) {
        // The first argument is compared with uploadfilemime and the second with uploadstatus,
        // with the auto-upload flag fixed at '1'; for example ("1", "2") deletes auto-upload rows
        // with mime code '1' and status '2'.
        String selection = "uploadfilemime" + "="
                + DatabaseUtils.sqlEscapeString(status) + " AND " + "uploadautoupload"
                + "=" + DatabaseUtils.sqlEscapeString("1") + " AND " + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString(status_dir);

        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);

    }

    public int deleteUploadTableDataForAutouploadwithStatus0or2(String status) {
        // Same as the two-argument variant but with the status fixed to '0' or '2', kept in
        // parentheses so the OR stays inside the AND chain; the argument again goes to
        // uploadfilemime.
        String selection = "uploadfilemime" + "="
                + DatabaseUtils.sqlEscapeString(status) + " AND " + "uploadautoupload"
                + "=" + DatabaseUtils.sqlEscapeString("1") + " AND (" + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString("2")
                + ")";

        return ctx.getContentResolver().delete(
                MyIBackupProvider.uploadInfoUri, selection, null);

    }


    // ---files waiting for upload or being uploaded, sorted by name ---
    public Cursor getAllUploadedFiles(String type) {
        // The whole selection is an OR of two statuses, so no parentheses are needed; appending an
        // AND term to it would need them, as the other selections in this class show.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("2");

        Cursor c = null;
        try {
            // COLLATE NOCASE makes the name sort ignore ASCII case, so "b.jpg" sorts between
            // "A.jpg" and "C.jpg" instead of after every upper-case name.
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null,
                    "uploadfilename" + " COLLATE NOCASE");

        } catch (SQLException e) {

        }
        // The cursor is returned open, and the caller owns it and must close it; when the query
        // throws SQLException, null is returned instead.
        return c;
    }

    public boolean isAllUploadInProgress(String isbackupall, String type) {
        // Checks whether at least one row in status '0' or '2' has the given isbackupall value and
        // mime code; for example ("1", "0") asks whether any row flagged isbackupall '1' with mime
        // code '0' is still in status '0' or '2'.
        String where = "(" + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("2") + ") AND " + "isbackupall"
                + "=" + DatabaseUtils.sqlEscapeString(isbackupall) + " AND " + "uploadfilemime"
                + "=" + DatabaseUtils.sqlEscapeString(type);

        Cursor c = null;
        // Stays false when the query throws SQLException, so a failed query reads as nothing in
        // progress.
        boolean check = false;
        try {

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c.getCount() > 0) {
                check = true;
            }

        } catch (SQLException e) {

        } finally {
            // Closing in finally releases the cursor whether the count check succeeded or threw;
            // an exception from close itself is caught and ignored, so it cannot replace the
            // result.
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return check;
    }

    public void deleteCompletedUploadFiles() {
        // Status '1' rows are removed in any mime code and flag; the deleted count is not returned
        // and an SQLException is swallowed, so callers get no signal either way.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("1");

        try {
            ctx.getContentResolver().delete(
                    MyIBackupProvider.uploadInfoUri, where, null);
        } catch (SQLException e) {
        }
    }

    // ---query the upload info table for a cursor loader ---
    public Cursor getUploadFilesForSQLiteCursorLoader(String status, String[] columns, String where ,  String selectionArgs[], String orderBy) {
        // Hands columns, selection, selection arguments and sort order straight to the provider,
        // so unlike the other readers here a caller may bind values through "?" placeholders and
        // builds the whole selection itself.
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, columns, where, selectionArgs, orderBy);

            // The count is printed to standard output on each successful query.
            System.out.println("Cursor count :::" + c.getCount());
        } catch (SQLException e) {

        }
        // The returned cursor is open and must be closed by the caller; null means the query threw
        // SQLException.
        return c;
    }

    /*
     * getAllAutoUploadFiles
     *
     * @return the file paths of all auto upload rows
     */

    public ArrayList<String> getAllAutoUploadFiles() {

        // Only the auto-upload flag filters, so rows in every status, including status '1', are
        // listed.
        String where = "uploadautoupload"
                + "=" + DatabaseUtils.sqlEscapeString("1");
        Cursor c = null;
        ArrayList<String> items = null;
        try {
            int localFilePath_column;
            // The list is created before the query, so an empty list rather than null comes back
            // when no row matches or the query throws SQLException.
            items = new ArrayList<String>();

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);

            if (c != null && c.getCount() > 0) {

                // moveToFirst is reached only after getCount() > 0, and the do-while reads that
                // first row before moveToNext advances; moveToNext returning false after the last
                // row ends the loop.
                c.moveToFirst();
                do {
                    localFilePath_column = c
                            .getColumnIndex("uploadfilepath");
                    String tmp = c.getString(localFilePath_column);
                    items.add(tmp);

                } while (c.moveToNext());
            }

        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return items;

    }

    /*
     * getAllAutoUploadFiles_status
     *
     * @return the file paths of all files whose upload is not started or is
     * in process
     */

    public ArrayList<String> getAllAutoUploadFiles_status(String status) {

        // Lists paths in status '0' or '2' of every mime code and flag value; no sort order is
        // passed, so the order is whatever the provider returns.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("0")
                + " OR " + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("2");

        Cursor c = null;
        ArrayList<String> items = null;
        try {
            int localFilePath_column;
            // As in getAllAutoUploadFiles, the list exists before the query, so an empty list
            // comes back on no match or SQLException; here a failure while closing is printed as a
            // stack trace instead of ignored.
            items = new ArrayList<String>();

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {

                c.moveToFirst();
                do {
                    localFilePath_column = c
                            .getColumnIndex("uploadfilepath");
                    String tmp = c.getString(localFilePath_column);
                    items.add(tmp);

                } while (c.moveToNext());
            }

        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return items;

    }

    // ---get files Count for a status and mime type ---

    public int getUploadFilesCount_type(String status, String type) {
        // Counts rows matching one status and one mime code; for example ("0", "1") counts rows
        // with status '0' and mime code '1'.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString(status) + " AND "
                + "uploadfilemime"
                + "=" + DatabaseUtils.sqlEscapeString(type);

        Cursor c = null;
        int inProcessCount = 0;
        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            // moveToFirst returns false on an empty cursor, so the count stays 0 there; otherwise
            // getCount gives the full number of matches, not just the first row.
            if (c != null && c.moveToFirst()) {
                inProcessCount = c.getCount();
            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return inProcessCount;
    }

    /*
     * getAllAutoUploadFilesCount_type
     *
     * @return the number of auto upload files with the given status and mime type
     */

    public int getAllAutoUploadFilesCount_type(String type, String status) {

        // The argument order is (type, status), the reverse of getUploadFilesCount_type.
        // String.valueOf turns a null type into the text "null", which is then quoted as 'null'
        // and matches only a stored "null".
        String where = "uploadautoupload"
                + "=" + DatabaseUtils.sqlEscapeString("1")
                + " AND " + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString(status)
                + " AND " + "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(type));

        Cursor c = null;
       int inAllFilesCount = 0;
        try {

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            // getCount is read even when it is 0, so no match returns 0 without a separate check.
            if (c != null) {
                inAllFilesCount = c.getCount();
            }

        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return inAllFilesCount;

    }

    /*
	 * isRunningPathThere_ShutdownCase to see if something is running for upload
	 * after ShutDown
	 *
	 * @param: filepath||filemime
	 */

    public boolean isRunningPathThere_ShutdownCase(String filepath,
                                                   String filemime) {
        // Checks for this exact path with this mime code in status '0' or '2'; other statuses or
        // another mime code give false.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ") AND "
                + "uploadfilemime" + "="
                + DatabaseUtils.sqlEscapeString(filemime) + " AND "
                + "uploadfilepath" + "="
                + DatabaseUtils.sqlEscapeString(filepath);

        Cursor c = null;
        // status starts true and both branches of the count check overwrite it, so only an
        // SQLException thrown by the query leaves it true and makes the method report a match.
        boolean status = true;
        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if(c != null && c.getCount() > 0)
                status = true;
            else
                status = false;

        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return status;
    }

    // ---get All Image files

    public ArrayList<String> getAllImageFiles() {
        ArrayList<String> filePath = new ArrayList<String>();

        // Selects status '0' or '2' with mime code 0 in any auto-upload flag;
        // getAllImageFiles_count uses the same condition, so that count equals this list's size
        // while the table is unchanged.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") +
                ") AND " + "uploadfilemime" + "=" + "0";

        Cursor c = null;
        try {
            filePath = new ArrayList<String>();
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            // Rows are read only after getCount() > 0 confirms at least one, so moveToFirst lands
            // on a row before the first read.
            if (c != null && c.getCount() > 0) {
                int localFilePath_column;
                c.moveToFirst();
                do {
                    localFilePath_column = c
                            .getColumnIndex("uploadfilepath");
                    String tmp = c.getString(localFilePath_column);
                    filePath.add(tmp);

                } while (c.moveToNext());
            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return filePath;
    }

    // ---get pending Image files count ---
    public int getAllImageFiles_count() {

        // Same condition as getAllImageFiles, counted without reading any column.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2")
                + ") AND " + "uploadfilemime" + "="
                + "0";

        Cursor c = null;
        int per_images_count = 0;
        try {

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            // The guard leaves the count at 0 both for a null cursor and for zero rows.
            if (c != null && c.getCount() > 0) {

                per_images_count = c.getCount();
            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return per_images_count;
    }

    // ---get All Video files

    public ArrayList<String> getAllVideoFiles() {
        ArrayList<String> filePath = new ArrayList<String>();

        // Status '0' or '2' with mime code 1, in any auto-upload flag; getAllVideoFiles_count
        // counts the same rows.
        String where = "("
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ") AND "
                + "uploadfilemime" + "=" + "1";

        Cursor c = null;
        try {
            filePath = new ArrayList<String>();
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {
                int localFilePath_column;
                // moveToFirst is checked in addition to the count guard; the loop body runs once
                // per matching row.
                if (c.moveToFirst()) {
                    do {
                        localFilePath_column = c
                                .getColumnIndex("uploadfilepath");
                        String tmp = c.getString(localFilePath_column);
                        filePath.add(tmp);

                    } while (c.moveToNext());
                }

            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return filePath;
    }

    // ---get pending Video files count

    public int getAllVideoFiles_count() {


        // Same condition as getAllVideoFiles, counted rather than listed.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ")"
                + " AND " + "uploadfilemime" + "=" + "1";

        Cursor c = null;
        int per_videos_count = 0;

        try {

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {

                per_videos_count = c.getCount();
            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return per_videos_count;
    }

    // ---get All APK files

    public ArrayList<String> getAllApkFiles() {


        // Status '0' or '2' with mime code 2; getAllApkFiles_count counts the same rows.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ")"
                + " AND " + "uploadfilemime" + "=" + "2";

        Cursor c = null;
        ArrayList<String> filePath = null;
        try {
            // The list is created before the query, so callers get an empty list rather than null
            // when nothing matches or the query throws SQLException.
            filePath = new ArrayList<String>();
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {
                int localFilePath_column;
                c.moveToFirst();

                do {
                    localFilePath_column = c
                            .getColumnIndex("uploadfilepath");
                    String tmp = c.getString(localFilePath_column);
                    filePath.add(tmp);

                } while (c.moveToNext());

            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return filePath;
    }

    // ---get pending APK files count

    public int getAllApkFiles_count() {


        // Same condition as getAllApkFiles, counted rather than listed.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ")"
                + " AND " + "uploadfilemime" + "=" + "2";

        Cursor c = null;
        int per_apk_count = 0;

        try {

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {

                per_apk_count = c.getCount();
            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return per_apk_count;
    }

    // ---get All AutoCamera files

    public ArrayList<String> getAllAutoCameraFiles() {


        // The leading empty string adds nothing; the selection is just the auto-upload flag, so
        // this returns the same rows as getAllAutoUploadFiles, in every status.
        String where = "" + "uploadautoupload" + "="
                + DatabaseUtils.sqlEscapeString("1");

        Cursor c = null;
        ArrayList<String> filePath = null;
        try {
            filePath = new ArrayList<String>();
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {
                int localFilePath_column;
                c.moveToFirst();
                do {
                    localFilePath_column = c
                            .getColumnIndex("uploadfilepath");
                    String tmp = c.getString(localFilePath_column);
                    filePath.add(tmp);

                } while (c.moveToNext());

            }

        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return filePath;
    }

    // ---get All AutoCamera Photos files

    public ArrayList<String> getAllAutoCameraPhotosFiles() {

        ArrayList<String> filePath = null;
        // Status '0' or '2', mime code 0 and auto-upload flag '1' must all hold; the status OR is
        // parenthesised so both AND terms apply to both statuses.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ")"
                + " AND " + "uploadfilemime" + "=" + "0"
                + " AND " + "uploadautoupload"
                + "=" + DatabaseUtils.sqlEscapeString("1");

        Cursor c = null;

        try {
            filePath = new ArrayList<String>();
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {
                int localFilePath_column;

                c.moveToFirst();

                do {
                    localFilePath_column = c
                            .getColumnIndex("uploadfilepath");
                    String tmp = c.getString(localFilePath_column);
                    filePath.add(tmp);

                } while (c.moveToNext());

            }

        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }

            } catch (Exception e2) {

            }
        }
        return filePath;
    }

    // ---get All AutoCamera Videos files

    public ArrayList<String> getAllAutoCameraVideosFiles() {
        // Unlike the photo variant there is no status test, so auto-upload rows with mime code 1
        // in any status, status '1' included, are listed.
        String where = "uploadautoupload"
                + "=" + DatabaseUtils.sqlEscapeString("1")
                + " AND "
                + "uploadfilemime"
                + "=" + "1";

        Cursor c = null;
        ArrayList<String> filePath = null;
        try {
            filePath = new ArrayList<String>();
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null  && c.getCount() > 0) {
                int localFilePath_column;
                c.moveToFirst();

                do {
                    localFilePath_column = c
                            .getColumnIndex("uploadfilepath");
                    String tmp = c.getString(localFilePath_column);
                    filePath.add(tmp);

                } while (c.moveToNext());

            }


        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return filePath;
    }

    // ---count pending files for an autoupload flag and mime type

    public int getAllFiles_mime(String autoupload, String status, String mime) {

        // Counts rows in status '0' or '2' that have both the given auto-upload flag and mime
        // code; for example autoupload "1" with mime "4" counts auto-upload rows of mime code '4'
        // still in status '0' or '2'.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ") AND "
                + "uploadautoupload"
                + "=" + DatabaseUtils.sqlEscapeString(autoupload) + " AND "
                + "uploadfilemime"
                + "=" + DatabaseUtils.sqlEscapeString(mime);

        Cursor c = null;
        int per_music_count = 0;
        try {

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {

                per_music_count = c.getCount();
            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return per_music_count;
    }



    public boolean getStatusForAutocamera(String autoupload , String mime) {

        // status becomes true only when the query returns at least one row; a failed query or a
        // null cursor leaves false.
        boolean status = false;

        // Any status counts here, so a row already at '1' still makes this return true for its
        // flag and mime code.
        String where = "uploadautoupload"
                + "=" + DatabaseUtils.sqlEscapeString(autoupload) + " AND "
                + "uploadfilemime"
                + "=" + DatabaseUtils.sqlEscapeString(mime);

        Cursor c = null;

        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null) {
                if(c.getCount() > 0)
                    status =  true;
            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return status;
    }

    public int getAllFiles(String autoupload, String status) {

        // Status '0' or '2' in any mime code and flag; getTotalFileForUpload and
        // getFilePathForStatus_count build the same condition without parentheses, so all three
        // return the same number.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ")";

        Cursor c = null;
        int allfiles_count = 0;
        try {

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);

            if (c != null && c.getCount() > 0) {

                allfiles_count = c.getCount();
            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return allfiles_count;
    }

    // ---get All Other files

    public ArrayList<String> getAllOtherFiles() {

        ArrayList<String> filePath = null;


        // Status '0' or '2' with mime code 3; getAllOtherFiles_count counts the same rows.
        String where = "(" + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ") AND "
                + "uploadfilemime" + "=" + "3";


        Cursor c = null;
        try {
            filePath = new ArrayList<String>();
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {
                int localFilePath_column;
                // The moveToFirst result is checked as well as the count, so the loop body starts
                // only on a real row.
                if (c.moveToFirst()) {
                    do {
                        localFilePath_column = c
                                .getColumnIndex("uploadfilepath");
                        String tmp = c.getString(localFilePath_column);
                        filePath.add(tmp);

                    } while (c.moveToNext());
                }

            }

        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return filePath;
    }

    // ---get files Count for a file type and status ---

    public int getuploadfilesCount(String filetype, String status) {

        // The argument order is (filetype, status), the reverse of getUploadFilesCount_type,
        // though both build the same selection; swapping the arguments at a call site matches the
        // wrong columns without any error.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString(status) + " AND "
                + "uploadfilemime" + "="
                + DatabaseUtils.sqlEscapeString(filetype);

        Cursor c = null;
        int total_other_count = 0;
        try {
            ArrayList<String> tmp = new ArrayList<String>();
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {
                total_other_count = c.getCount();
                // The non-zero count is logged through Logger.log with the context.
                Logger.log(ctx,"getuploadfilesCount c != null--->>"+total_other_count);

            }

        } catch (SQLException e) {
            // A failed query is logged and the method still returns 0.
            Logger.log(ctx,"getuploadfilesCount SQLException--->>"+e);
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {
                Logger.log(ctx,"getuploadfilesCount Exception--->>"+e2);
            }
        }
        // The final count is logged on every call, including 0 for no match or a failed query.
        Logger.log(ctx,"getuploadfilesCount --->>"+total_other_count);
        return total_other_count;
    }

    // ---get pending Other files count

    public int getAllOtherFiles_count() {


        // Same condition as getAllOtherFiles, counted rather than listed.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ")"
                + " AND " + "uploadfilemime" + "=" + "3";

        Cursor c = null;
        int per_other_files_count = 0;
        try {

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {

                per_other_files_count = c.getCount();
            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return per_other_files_count;
    }

    // ---get All Music files

    public ArrayList<String> getAllMusicFiles() {

        ArrayList<String> filePath = null;

        // Status '0' or '2' with mime code 4; getAllMusicFiles_count counts the same rows.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ")"
                + " AND " + "uploadfilemime" + "=" + "4";

        Cursor c = null;
        try {
            filePath = new ArrayList<String>();
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {
                int localFilePath_column;
                c.moveToFirst();
                do {
                    localFilePath_column = c
                            .getColumnIndex("uploadfilepath");
                    String tmp = c.getString(localFilePath_column);
                    filePath.add(tmp);

                } while (c.moveToNext());
            }
        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }

            } catch (Exception e2) {

            }
        }
        return filePath;
    }

    // ---get pending Music files count

    public int getAllMusicFiles_count() {

        // Same condition as getAllMusicFiles, counted rather than listed.
        String where = "(" + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ")"
                + " AND " + "uploadfilemime" + "=" + "4";

        Cursor c = null;
        int per_music_count = 0;
        try {

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {

                per_music_count = c.getCount();
            }

        } catch (SQLException e) {
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return per_music_count;
    }

    /*
     * getTotalFileForUpload()
     *
     * @return the number of files waiting for upload or being uploaded
     */

    public int getTotalFileForUpload() {

        int TotalFileForUploadCount = 0;

        // Counts rows in status '0' or '2' across every mime code and flag, the same set that
        // getAllFiles and getFilePathForStatus_count count.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("0")  + " OR "
                + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("2") ;

        Cursor c =null;
        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.getCount() > 0) {
                TotalFileForUploadCount = c.getCount();
            }

        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return TotalFileForUploadCount;
    }

    // ---get files Count for a status or uploading ---

    public int getFilesForUploadCount(String status) {

        // The caller's status is ORed with '2', so "0" counts the same rows as
        // getTotalFileForUpload, "4" counts status '4' plus status '2', and "2" counts status '2'
        // alone.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString(status) + " OR "
                + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("2");

        Cursor c = null;
        int inProcessCount = 0;
        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            // The count is taken only after both getCount() > 0 and moveToFirst succeed; it is
            // still the full row count.
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {

                    inProcessCount = c.getCount();
                }
            }


        } catch (SQLException e) {
            // A failed query is printed and 0 is returned.
            System.out.println("error in query :::" + e);
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return inProcessCount;
    }


    /*
     * getDestinationPathFromUploadInfo
     *
     * @param=filepath
     *
     * @return Destnpath
     */

    public String getDestinationPathFromUploadInfo(String filePath) {

        // Exact match on the source path; when the path has rows for several destinations, the
        // first row the provider returns wins because no sort order is given.
        String where = "uploadfilepath"
                + "=" + DatabaseUtils.sqlEscapeString(filePath);

        Cursor c = null;

        int Filepath_column;
        String destnpath = null;
        try {

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            // destnpath stays null when no row matches or the query throws SQLException, so
            // callers must handle a null result.
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {

                Filepath_column = c
                        .getColumnIndex("uploaddestpath");
                destnpath = c.getString(Filepath_column);

            }


        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return destnpath;
    }

    /**
     * count of files waiting for upload or being uploaded
     */
    public int getFilePathForStatus_count(String status) {

        // Same condition as getTotalFileForUpload, so both return the same count.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("2");

        Cursor c =  null;
        int pause_count = 0;
        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);

            if (c != null && c.getCount() > 0) {

                pause_count = c.getCount();


            }


        } catch (SQLException e) {

        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {

            }
        }
        return pause_count;
    }

    /**
     * get files with the given status and file type from upload table
     *
     * @param status
     * @param filetype
     * @return
     */
    public Cursor getFilePathForStatus_Filetype(String status, String filetype) {

        // The first argument goes to uploadstatus and the second to uploadfilemime; for example
        // ("0", "1") returns rows with mime code '1' and status '0'.
        String where = "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(filetype)
                + " AND " + "uploadstatus" + "=" + DatabaseUtils.sqlEscapeString(status);

        Cursor c = null;

        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);

        } catch (SQLException e) {

        }

        // The cursor comes back open and the caller must close it; null means the query threw
        // SQLException.
        return c;
    }

    /**
     * count of files waiting for upload or being uploaded for a mime type
     *
     * @param status
     * @return
     */
    public int getStatus_Filetype(String status) {
        // The argument is matched against uploadfilemime while the status test is fixed to '0' or
        // '2'; for example "3" counts rows of mime code '3' in those statuses.
        String where = "(" + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ") AND "
                + "uploadfilemime" + "=" + DatabaseUtils.sqlEscapeString(status);

        Cursor c = null;
        int pause_count = 0;
        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null && c.moveToFirst()) {
                if (c.getCount() > 0)
                    pause_count = c.getCount();
            }
            // The cursor is closed before the count is returned.
            if (c != null && !c.isClosed()) {
                c.close();
            }

        } catch (SQLException e) {

        }

        return pause_count;
    }

    public boolean updateUploadDateTime(String filepath, String upldDate,
                                        String status, String filedestpath) {
        ContentValues args = new ContentValues();
        // Only uploadstatus is written; the row is chosen by source path and destination together.
        args.put("uploadstatus", status);
        String where = "uploadfilepath"
                + "=" + DatabaseUtils.sqlEscapeString(filepath)
                +" AND "
                + "uploaddestpath"
                + "=" + DatabaseUtils.sqlEscapeString(filedestpath);

        int update = ctx.getContentResolver().update(
                MyIBackupProvider.uploadInfoUri, args, where, null);

        // True when at least one row changed; false when no row has this path with this
        // destination.
        return update > 0;

    }

    // moves the rows of a mime type with status 3 to the given status

    public boolean updateUploadStatus(String pid, String status, String type,
                                      String filemime) {
        ContentValues args = new ContentValues();

        // Every row with the given mime code and status '3' gets the new status; for example
        // status "0" with filemime "1" moves all mime-code-'1' rows at '3' to '0'.
        args.put("uploadstatus", status);

        String where = "uploadfilemime"
                + "=" + DatabaseUtils.sqlEscapeString(filemime)
                + " AND " + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("3");

        // True when at least one row changed.
        return ctx.getContentResolver().update(
                MyIBackupProvider.uploadInfoUri, args, where, null) > 0;
    }


    /**
     * this method would change the status of upload info table with status and
     * filepath
     *
     * @param filepath
     * @param status
     * @param destPath
     */
    public void changeUploadStatus(String filepath, String status,
                                   String destPath) {

        ContentValues cv = new ContentValues();
        // Keyed on path and destination together, so the same source queued to two destinations is
        // updated per destination; a miss changes nothing and nothing is returned to report it.
        cv.put("uploadstatus", status);

        String selection = "uploadfilepath"
                + "=" + DatabaseUtils.sqlEscapeString(filepath) + " AND "
                + "uploaddestpath"
                + "=" + DatabaseUtils.sqlEscapeString(destPath);

        ctx.getContentResolver().update(MyIBackupProvider.uploadInfoUri, cv,
                selection, null);

    }

    /**
     * this method would reset all rows with status 2 to status 0
     *
     */
    public void changeUploadStatus_2to0() {

        ContentValues cv = new ContentValues();
        // Every status-'2' row, of any mime code or flag, is reset to '0', so the readers that
        // pick status '0', such as getNextUploadFilePath, offer those rows again.
        cv.put("uploadstatus", "0");

        String selection = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("2");

        ctx.getContentResolver().update(MyIBackupProvider.uploadInfoUri, cv,
                selection, null);

    }

    public String getNextUploadFilePath() {

        // Only status '0' rows are candidates; rows at '2' are read by
        // getNextUploadFilePathDetailsStarted and getNextUploadFilePathDetailsForFilesUploading.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("0");

        Cursor fileCursor = null;
        int Filepath_column;
        String filepath = null;
        try {

            // photos first, then in insertion order
            fileCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null,
                    "isphoto" + " DESC, _id");

            // Only the first row in the sort order is read; for rows (_id 5, isphoto 0) and (_id
            // 9, isphoto 1) the path of row 9 comes back, and among equal isphoto values the lower
            // _id wins. Null means no status-'0' row or a failed query.
            if (fileCursor != null && fileCursor.getCount() > 0) {

                fileCursor.moveToFirst();

                Filepath_column = fileCursor
                        .getColumnIndex("uploadfilepath");

                filepath = fileCursor.getString(Filepath_column);

            }


        } catch (SQLException e) {

        } finally {
            try {
                if (fileCursor != null && !fileCursor.isClosed()) {
                    fileCursor.close();
                }
            } catch (Exception e2) {

            }
        }

        return filepath;
    }

    public HashMap<String, String> getNextUploadFilePathDetails() {

        // Same selection and order as getNextUploadFilePath, so both name the same row while the
        // table is unchanged; this one also returns that row's destination.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("0");

        Cursor fileCursor = null;
        int Filepath_column;
        int Destpath_column;
        String filepath;
        String destpath;
        HashMap<String, String> filePathNExtention = null;
        try {

            fileCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null,
                    "isphoto" + " DESC, _id");

            if (fileCursor != null && fileCursor.getCount() > 0) {

                fileCursor.moveToFirst();

                Filepath_column = fileCursor
                        .getColumnIndex("uploadfilepath");
                Destpath_column = fileCursor
                        .getColumnIndex("uploaddestpath");

                filepath = fileCursor.getString(Filepath_column);
                destpath = fileCursor.getString(Destpath_column);

                // The map is created only when a row exists, so null, not an empty map, signals
                // that nothing is in status '0'; its keys are "filepath" and "destpath".
                filePathNExtention = new HashMap<String, String>();
                filePathNExtention.put("filepath", filepath);
                filePathNExtention.put("destpath", destpath);

            }


        } catch (SQLException e) {

        } finally {
            try {
                // An exception from close is caught and ignored, so the result still returns.
                if (fileCursor != null) {
                    fileCursor.close();
                }
            } catch (Exception e) {

            }
        }

        return filePathNExtention;
    }

    public HashMap<String, String> getNextUploadFilePathDetailsStarted() {

        // Picks the first status-'2' row in the same isphoto-then-_id order;
        // getNextUploadFilePathDetailsForFilesUploading runs the identical query, so both return
        // the same row.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("2");

        Cursor fileCursor = null;
        int Filepath_column;
        int Destpath_column;
        String filepath;
        String destpath;
        HashMap<String, String> _filePathNExtention = null;
        try {

            fileCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null,
                    "isphoto" + " DESC, _id");

            if (fileCursor != null && fileCursor.getCount() > 0) {

                fileCursor.moveToFirst();

                Filepath_column = fileCursor
                        .getColumnIndex("uploadfilepath");
                Destpath_column = fileCursor
                        .getColumnIndex("uploaddestpath");

                filepath = fileCursor.getString(Filepath_column);
                destpath = fileCursor.getString(Destpath_column);

                // Same map shape as getNextUploadFilePathDetails, and null when no status-'2' row
                // exists.
                _filePathNExtention = new HashMap<String, String>();
                _filePathNExtention.put("filepath", filepath);
                _filePathNExtention.put("destpath", destpath);

            }


        } catch (SQLException e) {

        } finally {
            try {
                if (fileCursor != null) {
                    fileCursor.close();
                }
            } catch (Exception e) {

            }
        }

        return _filePathNExtention;
    }

    // next file whose upload failed
    public HashMap<String, String> getNextUploadFilePathDetailsForUploadFailed() {

        // Status '5' rows, in the same isphoto-then-_id order as the other next-file readers.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("5");

        Cursor fileCursor = null;
        int Filepath_column;
        int Destpath_column;
        String filepath;
        String destpath;
        HashMap<String, String> _filePathNExtention = null;
        try {

            fileCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null,
                    "isphoto" + " DESC, _id");

            if (fileCursor != null && fileCursor.getCount() > 0) {

                fileCursor.moveToFirst();

                Filepath_column = fileCursor
                        .getColumnIndex("uploadfilepath");
                Destpath_column = fileCursor
                        .getColumnIndex("uploaddestpath");

                filepath = fileCursor.getString(Filepath_column);
                destpath = fileCursor.getString(Destpath_column);

                // Null when no status-'5' row exists or the query throws SQLException.
                _filePathNExtention = new HashMap<String, String>();
                _filePathNExtention.put("filepath", filepath);
                _filePathNExtention.put("destpath", destpath);

            }


        } catch (SQLException e) {

        } finally {
            try {
                if (fileCursor != null) {
                    fileCursor.close();
                }
            } catch (Exception e2) {

            }
        }

        return _filePathNExtention;
    }

    // next file in queue
    public HashMap<String, String> getNextUploadFilePathDetailsForUploadInQueue() {

        // Status '4' rows, ordered like the other next-file readers.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("4");

        Cursor fileCursor = null;
        int Filepath_column;
        int Destpath_column;
        String filepath;
        String destpath;
        HashMap<String, String> _filePathNExtention = null;
        try {

            fileCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null,
                    "isphoto" + " DESC, _id");

            if (fileCursor != null && fileCursor.getCount() > 0) {

                fileCursor.moveToFirst();

                Filepath_column = fileCursor
                        .getColumnIndex("uploadfilepath");
                Destpath_column = fileCursor
                        .getColumnIndex("uploaddestpath");

                filepath = fileCursor.getString(Filepath_column);
                destpath = fileCursor.getString(Destpath_column);

                // Null when no status-'4' row exists or the query throws SQLException.
                _filePathNExtention = new HashMap<String, String>();
                _filePathNExtention.put("filepath", filepath);
                _filePathNExtention.put("destpath", destpath);

            }


        } catch (SQLException e) {

        } finally {
            try {
                if (fileCursor != null) {
                    fileCursor.close();
                }
            } catch (Exception e2) {

            }
        }

        return _filePathNExtention;
    }

    // next file being uploaded
    public HashMap<String, String> getNextUploadFilePathDetailsForFilesUploading() {

        // Identical query to getNextUploadFilePathDetailsStarted: the first status-'2' row by
        // isphoto then _id.
        String where = "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("2");

        Cursor fileCursor = null;
        int Filepath_column;
        int Destpath_column;
        String filepath;
        String destpath;
        HashMap<String, String> _filePathNExtention = null;
        try {

            fileCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null,
                    "isphoto" + " DESC, _id");

            if (fileCursor != null && fileCursor.getCount() > 0) {

                fileCursor.moveToFirst();

                Filepath_column = fileCursor
                        .getColumnIndex("uploadfilepath");
                Destpath_column = fileCursor
                        .getColumnIndex("uploaddestpath");

                filepath = fileCursor.getString(Filepath_column);
                destpath = fileCursor.getString(Destpath_column);

                _filePathNExtention = new HashMap<String, String>();
                _filePathNExtention.put("filepath", filepath);
                _filePathNExtention.put("destpath", destpath);

            }


        } catch (SQLException e) {

        } finally {
            try {
                if (fileCursor != null) {
                    fileCursor.close();
                }
            } catch (Exception e2) {

            }
        }

        return _filePathNExtention;
    }

    public String getNextUploadFilePath_mimetype(String mimetype) {

        // Both status '0' and status '2' rows of the mime code are candidates and the sort ignores
        // status, so a row already at '2' can come first; for example rows (_id 3, status '2') and
        // (_id 4, status '0') with equal isphoto return the path of _id 3.
        String where = "(" + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString("0") + " OR "
                + "uploadstatus" + "="
                + DatabaseUtils.sqlEscapeString("2") + ") AND "
                + "uploadfilemime"
                + "=" + DatabaseUtils.sqlEscapeString(mimetype);

        Cursor fileCursor = null;
        int Filepath_column;
        String filepath = null;


        try {

            fileCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null,
                    "isphoto" + " DESC, _id");

            if (fileCursor != null && fileCursor.getCount() > 0) {

                fileCursor.moveToFirst();

                Filepath_column = fileCursor
                        .getColumnIndex("uploadfilepath");

                // Only the path of the first row is returned; null when none matches or the query
                // fails.
                filepath = fileCursor.getString(Filepath_column);

            }


        } catch (SQLException e) {

        } finally {
            try {
                if (fileCursor != null && !fileCursor.isClosed()) {
                    fileCursor.close();
                }
            } catch (Exception e2) {

            }
        }

        return filepath;
    }

    public String getDownloadStatusForPath(String filepath) {

        // Reads uploadstatus from the first row matching this source path; with several
        // destinations for one path, the provider's row order decides which status comes back.
        String where = "uploadfilepath"
                + "=" + DatabaseUtils.sqlEscapeString(filepath);

        Cursor fileCursor = null;
        int Status_column;
        String status = null;
        try {

            fileCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);

            if (fileCursor != null && fileCursor.getCount() > 0) {

                fileCursor.moveToFirst();

                Status_column = fileCursor
                        .getColumnIndex("uploadstatus");

                // The status comes back as text such as "0" or "2"; null means no row or a failed
                // query.
                status = fileCursor.getString(Status_column);


            }


        } catch (SQLException e) {

        } finally {
            try {
                if (fileCursor != null && !fileCursor.isClosed()) {
                    fileCursor.close();
                }
            } catch (Exception e2) {

            }
        }

        return status;
    }

    // this function would return the file details on basis of filepath and status
    public HashMap<String, String> getFileDetailsForPath(String filepath,
                                                         String status) {

        // Path and status must both match; the "_id" sort makes the row with the lowest _id supply
        // the details when several match.
        String where = "uploadfilepath"
                + "=" + DatabaseUtils.sqlEscapeString(filepath) + " AND "
                + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString(status);

        Cursor c = null;
        int KEY_UPLOAD_FILENAME_Column, KEY_UPLOAD_FILESIZE_Column, KEY_UPLOAD_DEST_FILE_PATH_Column, KEY_UPLOAD_FILE_ORIENTATION_Column, KEY_UPLOAD_FILE_MD5_Column, KEY_UPLOAD_DATETIME_Column, KEY_UPLOAD_FILE_MIME_Column;

        HashMap<String, String> fileDetails = null;

        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, "_id");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                KEY_UPLOAD_FILENAME_Column = c
                        .getColumnIndex("uploadfilename");
                KEY_UPLOAD_FILESIZE_Column = c
                        .getColumnIndex("uploadfilesize");
                KEY_UPLOAD_DEST_FILE_PATH_Column = c
                        .getColumnIndex("uploaddestpath");
                KEY_UPLOAD_FILE_ORIENTATION_Column = c
                        .getColumnIndex("uploadfileornt");

                KEY_UPLOAD_FILE_MD5_Column = c
                        .getColumnIndex("uploadfilemd5");
                KEY_UPLOAD_DATETIME_Column = c
                        .getColumnIndex("uploaddatetime");
                KEY_UPLOAD_FILE_MIME_Column = c
                        .getColumnIndex("uploadfilemime");

                // Map keys differ from column names: "uploadpath" holds uploaddestpath, "fileornt"
                // holds uploadfileornt and "filedate" holds uploaddatetime. The map is null when
                // no row matches or the query throws SQLException.
                fileDetails = new HashMap<String, String>();
                fileDetails.put("filename",
                        c.getString(KEY_UPLOAD_FILENAME_Column));
                fileDetails.put("filesize",
                        c.getString(KEY_UPLOAD_FILESIZE_Column));
                fileDetails.put("uploadpath",
                        c.getString(KEY_UPLOAD_DEST_FILE_PATH_Column));
                fileDetails.put("fileornt", c
                        .getString(KEY_UPLOAD_FILE_ORIENTATION_Column));
                fileDetails.put("filemd5",
                        c.getString(KEY_UPLOAD_FILE_MD5_Column));
                fileDetails.put("filedate",
                        c.getString(KEY_UPLOAD_DATETIME_Column));
                fileDetails.put("uploadfilemime",
                        c.getString(KEY_UPLOAD_FILE_MIME_Column));
            }

        } catch (SQLException e) {
            System.out.println("error in query :::" + e);
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return fileDetails;
    }

    public boolean isFilePresent(String filepath, String status, String destPath) {

        // Destination, status and source path must all match exactly; any one differing gives
        // false.
        String where = "uploaddestpath"
                + "=" + DatabaseUtils.sqlEscapeString(destPath) + " AND "
                + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString(status) + " AND "
                + "uploadfilepath"
                + "=" + DatabaseUtils.sqlEscapeString(filepath);

        Cursor c = null;
        boolean filePresent = false;

        try {
            // Any exception during the query or count, not only SQLException, is caught below and
            // printed, leaving false.
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null) {
                c.moveToFirst();
                if (c.getCount() > 0) {
                    filePresent = true;

                }
            }

        } catch (Exception e) {
            System.out.println("error in query :::" + e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return filePresent;
    }

    // isFilePresentinDbWithUploadPathSource
    public boolean isFilePresentinDbWithUploadPathSource(String destPath,
                                                         String md5, String status, String filepath) {


        // md5, destination and source path must all match, and a row in any stored status counts.
        String where = "uploadfilemd5"
                + "=" + DatabaseUtils.sqlEscapeString(md5) + " AND "
                + "uploaddestpath"
                + "=" + DatabaseUtils.sqlEscapeString(destPath) + " AND "
                + "uploadfilepath"
                + "=" + DatabaseUtils.sqlEscapeString(filepath);

        Cursor c = null;
        boolean filePresent = false;

        try {

            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null) {
                c.moveToFirst();
                if(c.getCount() > 0){
                    filePresent = true;
                }

            }


        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return filePresent;
    }

    // isFilePresentinDbWithUploadPathChecksum
    public boolean isFilePresentinDbWithUploadPathChecksum(String destPath,
                                                           String md5, String status) {
        // md5 and destination must match; source path and stored status are not compared, so the
        // same content queued from another path also counts.
        String where = "uploadfilemd5"
                + "=" + DatabaseUtils.sqlEscapeString(md5) + " AND "
                + "uploaddestpath" + "="
                + DatabaseUtils.sqlEscapeString(destPath);

        Cursor c = null;
        boolean filePresent = false;

        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null) {
                c.moveToFirst();
                if(c.getCount() > 0){
                    filePresent = true;
                }
            }

        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return filePresent;
    }

    public boolean isFilePresentinDbWithFilename(String filepath, String status,
                                                 String destPath) {

        // The first argument is matched against uploadfilename, not uploadfilepath, so it must
        // hold the name as stored in that column; status and destination must match too.
        String where = "uploadfilename"
                + "=" + DatabaseUtils.sqlEscapeString(filepath)
                + " AND " + "uploadstatus"
                + "=" + DatabaseUtils.sqlEscapeString(status) + " AND "
                + "uploaddestpath"
                + "=" + DatabaseUtils.sqlEscapeString(destPath);

        Cursor c = null;
        boolean filePresent = false;

        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null) {
                c.moveToFirst();
                if(c.getCount() > 0){
                    filePresent = true;
                }

            }

        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return filePresent;
    }

    public boolean isFilePresentinDbWithFilename(String filepath, String destPath) {


        // Like the three-argument overload but without the status test, so a row in any status
        // counts.
        String where = "uploadfilename"
                + "=" + DatabaseUtils.sqlEscapeString(filepath) + " AND "
                + "uploaddestpath"
                + "=" + DatabaseUtils.sqlEscapeString(destPath);

        Cursor c = null;
        boolean filePresent = false;

        try {
            c = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (c != null) {
                c.moveToFirst();
                if(c.getCount() > 0){
                    filePresent = true;
                }

            }


        } catch (Exception e) {

        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return filePresent;
    }

    public int updateRow(String uploadfilepath, ContentValues values) {

        // Applies values to every row with this source path, across all destinations and statuses;
        // the return is the number of rows updated.
        String where = "uploadfilepath"
                + " = " +
                DatabaseUtils.sqlEscapeString(uploadfilepath);


        return ctx.getContentResolver().update(
                MyIBackupProvider.uploadInfoUri, values, where, null);

    }


    public UploadStatus getUploadIdForfilepath(String upload_path, String completed) {
        String where = "uploadfilepath"
                + " = " +
                DatabaseUtils.sqlEscapeString(upload_path);

        // where2 excludes rows whose status equals completed; for example completed "1" picks a
        // row for this path in any status other than '1'.
        String where2 = where + " AND "
                + "uploadstatus"
                + " <> " +
                DatabaseUtils.sqlEscapeString(completed);


        String uploadId;
        String uploadAuth;
        UploadStatus uploadStatus = null;

        Cursor fileCursor = null;
        // Nothing here catches exceptions, so an SQLException from the query reaches the caller;
        // the finally still closes any cursor obtained.
        try {


            fileCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where2, null, null);

            if (fileCursor != null && fileCursor.moveToFirst()) {
                // An UploadStatus is built only when a row exists, so null means no row for this
                // path outside the completed status; its uploadID and uploadAuth come from the
                // uploadid and uploadauth columns of the first row the provider returns.
                uploadStatus = new UploadStatus();
                int columnIndex = fileCursor
                        .getColumnIndex("uploadid");

                uploadId = fileCursor.getString(columnIndex);

                columnIndex = fileCursor
                        .getColumnIndex("uploadauth");

                uploadAuth = fileCursor.getString(columnIndex);

                uploadStatus.uploadID = uploadId;
                uploadStatus.uploadAuth = uploadAuth;
            }
        } finally {
            if (fileCursor != null) {
                fileCursor.close();
            }
        }

        return uploadStatus;
    }

    public Boolean getStatus(String filepath, String filedestpath) {
        // The first argument is matched against uploadfilename and the second against
        // uploaddestpath.
        String where = "uploadfilename"
                + " = " +
                DatabaseUtils.sqlEscapeString(filepath) + " AND "
                + "uploaddestpath"
                + "=" + DatabaseUtils.sqlEscapeString(filedestpath);

        // Nothing in this method catches exceptions, so a failed query reaches the caller.
        Cursor fileCursor = ctx.getContentResolver().query(
                MyIBackupProvider.uploadInfoUri, null, where, null, null);
        String filepath_update;
        Boolean check = false;

        if (fileCursor != null && fileCursor.moveToFirst()) {

            int columnIndex = fileCursor.getColumnIndex("uploadfilename");
            filepath_update = fileCursor.getString(columnIndex);

            columnIndex = fileCursor.getColumnIndex("uploadstatus");

            // Only the first matching row's status is read: "1" gives true and any other status
            // gives false, and no matching row also gives false.
            if (fileCursor.getString(columnIndex).equalsIgnoreCase("1")) {
                check = true;
            } else {
                check = false;
            }

        }

        if (fileCursor != null && !fileCursor.isClosed()) {
            fileCursor.close();
        }
        return check;
    }

    // whether a row with this md5 exists for the destination
    public Boolean checkMd5Exists(String filepath, String md5) {
        // The filepath argument is matched against uploaddestpath together with the md5, in any
        // status.
        String where = "uploadfilemd5"
                + " = " +
                DatabaseUtils.sqlEscapeString(md5) + " AND "
                + "uploaddestpath"
                + "=" + DatabaseUtils.sqlEscapeString(filepath);

        Cursor fileCursor = ctx.getContentResolver().query(
                MyIBackupProvider.uploadInfoUri, null, where, null, null);

        Boolean check = false;

        // True when moveToFirst finds a row with this md5 for that destination; a null cursor or
        // no row gives false.
        if (fileCursor != null && fileCursor.moveToFirst() && fileCursor.getCount() > 0) {
            check = true;
        }

        if (fileCursor != null && !fileCursor.isClosed()) {
            fileCursor.close();
        }
        return check;
    }

    // whether a row with this size exists for the destination
    public Boolean checkSizeExists(String photoPath, String size) {
        // The size is compared as quoted text against uploadfilesize and photoPath against
        // uploaddestpath, in any status.
        String where = "uploadfilesize"
                + " = " +
                DatabaseUtils.sqlEscapeString(size) + " AND "
                + "uploaddestpath"
                + "=" + DatabaseUtils.sqlEscapeString(photoPath);

        Cursor fileCursor = ctx.getContentResolver().query(
                MyIBackupProvider.uploadInfoUri, null, where, null, null);
        Boolean check = false;

        if (fileCursor != null && fileCursor.moveToFirst() && fileCursor.getCount() > 0) {
            check = true;
        }

        if (fileCursor != null && !fileCursor.isClosed()) {
            fileCursor.close();
        }
        return check;
    }

    public Boolean getmd5FromUploadDb_AutoUpload(String filepath,
                                                 String filedestpath) {

        // The first argument is matched against uploadfilename; the result is true only when the
        // first matching row has an md5 that is neither null nor empty.
        String where = "uploadfilename"
                + " = " +
                DatabaseUtils.sqlEscapeString(filepath) + " AND "
                + "uploaddestpath"
                + "=" + DatabaseUtils.sqlEscapeString(filedestpath);

        Cursor fileCursor = ctx.getContentResolver().query(
                MyIBackupProvider.uploadInfoUri, null, where, null, null);
        String md5_upadte;
        Boolean check = false;

        if (fileCursor != null && fileCursor.moveToFirst()) {

            int columnIndex = fileCursor
                    .getColumnIndex("uploadfilemd5");
            md5_upadte = fileCursor.getString(columnIndex);

            columnIndex = fileCursor.getColumnIndex("uploadstatus");
            fileCursor.getString(columnIndex);

            // A null or empty md5 gives false, as does having no matching row at all.
            if (md5_upadte == null || md5_upadte.equalsIgnoreCase("")) {
                check = false;
            } else {
                check = true;
            }

        }


        if (fileCursor != null && !fileCursor.isClosed()) {
            fileCursor.close();
        }
        return check;
    }

    public String getmd5FromUploadDb_AutoUpload_String(String fileName, String photoPath) {
        // Same lookup as getmd5FromUploadDb_AutoUpload but with three outcomes, so callers can
        // tell a missing row from a row without an md5.
        String where = "uploadfilename"
                + " = " + DatabaseUtils.sqlEscapeString(fileName) + " AND "
                + "uploaddestpath" + "=" + DatabaseUtils.sqlEscapeString(photoPath);

        Cursor fileCursor = ctx.getContentResolver().query(
                MyIBackupProvider.uploadInfoUri, null, where, null, null);

        String md5_upadte;
        String check = "false";
        if (fileCursor != null && fileCursor.moveToFirst()) {

            int columnIndex = fileCursor
                    .getColumnIndex("uploadfilemd5");
            md5_upadte = fileCursor.getString(columnIndex);

            columnIndex = fileCursor.getColumnIndex("uploadstatus");
            fileCursor.getString(columnIndex);

            if (md5_upadte == null || md5_upadte.equalsIgnoreCase("")) {
                check = "false";
            } else {
                check = "true";
            }

        } else {
            // The text "null" is returned, not a null reference; for example no row gives "null",
            // a row with md5 "" gives "false", and a row with any non-empty md5 gives "true".
            check = "null";
        }

        if (fileCursor != null && !fileCursor.isClosed()) {
            fileCursor.close();
        }
        return check;
    }

    // isBackupFromDevice

    public boolean isBackupFromDevice(String destPath) {

        // LIKE with destPath + "%" makes this a prefix test: "/Phone" becomes '/Phone%', matching
        // "/Phone/DCIM" and also "/Phone2". sqlEscapeString escapes only quotes, so a % or _
        // inside destPath also acts as a wildcard, and SQLite's LIKE ignores ASCII case by
        // default.
        String where = "(" + "uploadstatus"
                + " = " +
                DatabaseUtils.sqlEscapeString("0")  + " OR "
                + "uploadstatus"
                + " = " +
                DatabaseUtils.sqlEscapeString("2") +
                ") AND "
                + "uploaddestpath"
                + " LIKE " + DatabaseUtils.sqlEscapeString(destPath + "%");

        Cursor fileCursor = null;

        boolean flag = false;
        try {
            fileCursor = ctx.getContentResolver().query(
                    MyIBackupProvider.uploadInfoUri, null, where, null, null);
            if (fileCursor != null) {
                fileCursor.moveToFirst();
            }
            // True when at least one row in status '0' or '2' has a destination starting with
            // destPath; any exception leaves false.
            if (fileCursor != null && fileCursor.getCount() > 0) {

                flag = true;
            } else {
                flag = false;
            }
        } catch (Exception e) {

        } finally {
            if (fileCursor != null) {
                fileCursor.close();
            }
        }
        return flag;

    }

    // clears the upload table when no row belongs to the given user
    public void DropUploadtableForUsername(String userName) {
        // Selects the rows that carry this user name.
        String where = "uploadusername"
                + " = " +
                DatabaseUtils.sqlEscapeString(userName);

        Cursor fileCursor = ctx.getContentResolver().query(
                MyIBackupProvider.uploadInfoUri, null, where, null, null);

        // When at least one row has this user name the table is kept as it is.
        if (fileCursor != null && fileCursor.moveToFirst()) {
            int columnIndex = fileCursor.getColumnIndex("uploadusername");
            fileCursor.getString(columnIndex);

        } else {
            // Otherwise, including when the query returns a null cursor, deleteUploadTable removes
            // every row, all of which then belong to other user names.
            deleteUploadTable();
        }


        // The cursor is closed only after the possible delete, and exceptions are not caught here.
        if (fileCursor != null && !fileCursor.isClosed()) {
            fileCursor.close();
        }
    }
}
