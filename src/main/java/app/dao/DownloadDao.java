/*
 * Reads and writes download records through the content provider, and every call addresses the
 * download-info URI. Each method builds a SQL selection by joining column names with values quoted
 * by DatabaseUtils.sqlEscapeString, then passes it to the ContentResolver for a delete, query,
 * update or insert. Rows are found by their source file path or grouped by a status text such as
 * new, started or fileinqueue. Lookups return one column of the first matching row, a count or a
 * list. Query methods close their cursor in a finally block and return a default value when the
 * query throws.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import java.util.ArrayList;

/**
 * The Class DownloadDao.
 */
public class DownloadDao extends BaseDataStore {

    /**
     * Context whose ContentResolver runs every delete, query, update and insert here; it is kept
     * in addition to being passed to the base class.
     */
    Context context;

    public DownloadDao(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Delete all.
     *
     * @return the int
     */
    public int deleteAll() {
        // Null selection and null arguments delete every row under the download URI; the result is
        // the number of rows the provider reports removed.
        return context.getContentResolver().delete(
                MyIBackupProvider.downloadInfoUri, null, null);
    }

    /**
     * Delete.
     *
     * @param path the path
     * @return the int
     */
    public int deleteBySrcPath(String path) {
        int row = 0;
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
        // /a/it's.txt becomes '/a/it''s.txt' and is matched as one literal.
        String SELECTION = "downloadsrcfilepath" + "="
                + DatabaseUtils.sqlEscapeString(path);
        // Returns how many rows were deleted, which is 0 when no record has exactly this source
        // path.
        row = context.getContentResolver().delete(
                MyIBackupProvider.downloadInfoUri, SELECTION, null);
        return row;
    }

    /**
     * Removes every row whose status text equals the given value exactly and returns the number
     * deleted.
     */
    public int deleteByStatus(String status) {
        int row = 0;
        String SELECTION = "downloadfilestatus" + "="
                + DatabaseUtils.sqlEscapeString(status);
        row = context.getContentResolver().delete(
                MyIBackupProvider.downloadInfoUri, SELECTION, null);
        return row;
    }

    /**
     * Gets the dest file path.
     *
     * @param srcPath the src path
     * @return the dest file path
     */
    public String getDestFilePath(String srcPath) {
        // Stays null when no row matches or the query throws SQLException, so callers can read
        // null as "no destination recorded".
        String destPath = null;
        String SELECTION = "downloadsrcfilepath" + "="
                + DatabaseUtils.sqlEscapeString(srcPath);
        Cursor cursor = null;
        try {
            // Sorting by _id makes the first row the one with the lowest _id when several rows
            // share a source path.
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.downloadInfoUri, null, SELECTION, null,
                    "_id");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    destPath = cursor.getString(cursor
                            .getColumnIndex("downloaddestfilepath"));
                }
            }
        } catch (SQLException e) {

        } finally {
            // The close has its own try, so a null cursor or a failure while closing never escapes
            // and the computed value is still returned.
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return destPath;
    }

    /**
     * Count active downloads.
     *
     * @param srcPath the src path
     * @return the int
     */
    public int countActiveDownloads(String srcPath) {
        int count = 0;
        Cursor cursor = null;

        // The three statuses are joined with OR, so each row counts once if its status is new,
        // started or fileinqueue. For example, rows with statuses new, done and started give 2.
        String SELECTION = "downloadfilestatus" + "="
                + DatabaseUtils.sqlEscapeString("new")
                + " OR " + "downloadfilestatus" + "="
                + DatabaseUtils.sqlEscapeString("started")
                + " OR " + "downloadfilestatus" + "="
                + DatabaseUtils
                .sqlEscapeString("fileinqueue");
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.downloadInfoUri, null, SELECTION, null,
                    null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    count = cursor.getCount();
                }
            }
        } catch (SQLException e) {
            System.out.println("error in query :::" + e);
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return count;
    }

    /**
     * Returns the status text of the first row with this source path in the provider's default
     * order, or null when nothing matches or the query throws SQLException.
     */
    public String getStatusBySrcPath(String srcPath) {
        String status = null;
        Cursor cursor = null;
        String SELECTION = "downloadsrcfilepath" + " = "
                + DatabaseUtils.sqlEscapeString(srcPath);
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.downloadInfoUri, null, SELECTION, null,
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    status = cursor.getString(cursor
                            .getColumnIndex("downloadfilestatus"));
                }
            }

        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        return status;
    }

    /**
     * Collects the source path of every row with the given status, in the provider's default
     * order.
     */
    public ArrayList<String> getSrcPathsByStatus(String status) {
        ArrayList<String> ids = null;
        Cursor cursor = null;
        String SELECTION = "downloadfilestatus" + "="
                + DatabaseUtils.sqlEscapeString(status);
        try {
            // The list is created before the query runs, so callers get an empty list, not null,
            // when nothing matches or the query throws SQLException.
            ids = new ArrayList<String>();
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.downloadInfoUri, null, SELECTION, null,
                    null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // A do-while is used because moveToFirst has already placed the cursor on the
                    // first row. moveToNext returns false after the last row and ends the loop.
                    do {
                        String id = cursor
                                .getString(cursor
                                        .getColumnIndex("downloadsrcfilepath"));
                        ids.add(id);
                    } while (cursor.moveToNext());
                }
            }

        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }

        }
        return ids;

    }

    /**
     * Picks one download: the first row, in filename order, whose status equals status, or also
     * otherStatus when otherStatus is not null. Returns null when nothing matches or the query
     * throws SQLException.
     */
    public String getFirstSrcPathByStatus(String status, String otherStatus) {
        String srcPath = null;
        String selection = null;
        // A null otherStatus gives a single condition. For example, ("new", "started") gives
        // downloadfilestatus='new' OR downloadfilestatus='started'.
        if (otherStatus == null)
            selection = "downloadfilestatus" + "="
                    + DatabaseUtils.sqlEscapeString(status);
        else
            selection = "downloadfilestatus" + "="
                    + DatabaseUtils.sqlEscapeString(status) + " OR "
                    + "downloadfilestatus" + "="
                    + DatabaseUtils.sqlEscapeString(otherStatus);
        Cursor cursor = null;
        // Ordering by the filename column makes the chosen row follow alphabetical file name order
        // rather than insertion order.
        String SORT_ORDER = "filename";
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.downloadInfoUri, null, selection, null,
                    SORT_ORDER);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    srcPath = cursor.getString(cursor
                            .getColumnIndex("downloadsrcfilepath"));

                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return srcPath;

    }

    /**
     * Returns the downloadisfromsync value of the lowest-_id row with this status. The default "0"
     * is kept when no row matches or the query throws SQLException.
     */
    public String getIsFromSync(String status) {
        String returnval = "0";
        Cursor cursor = null;
        String SELECTION = "downloadfilestatus" + "="
                + DatabaseUtils.sqlEscapeString(status);
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.downloadInfoUri, null, SELECTION, null,
                    "_id");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    returnval = cursor.getString(cursor
                            .getColumnIndex("downloadisfromsync"));
                }
            }

        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }

        }
        return returnval;
    }

    /**
     * With no selection the query covers the whole table, so the result is the total number of
     * download rows. It is 0 when the query throws SQLException.
     */
    public int getDownloadCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.downloadInfoUri, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    count = cursor.getCount();
                }
            }

        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }

        }
        return count;

    }

    /**
     * Inserts one download row from the caller's column values; the URI the resolver returns is
     * not kept.
     */
    public void insertDownload(ContentValues args) {
        context.getContentResolver().insert(
                MyIBackupProvider.downloadInfoUri, args);
    }

    /**
     * Checks for download.
     *
     * @param srcPath the src path
     * @param version the version
     * @return true, if successful
     */
    public boolean hasDownload(String srcPath, String version, String isFromSync) {
        // True only when a row matches all three of source path, version and from-sync flag. Any
        // exception during the query is caught and the result stays false.
        boolean hasDownload = false;
        String SELECTION = "downloadsrcfilepath" + "="
                + DatabaseUtils.sqlEscapeString(srcPath) + " AND "
                + "downloadfileversion" + "="
                + DatabaseUtils.sqlEscapeString(version) + " AND "
                + "downloadisfromsync" + "="
                + DatabaseUtils.sqlEscapeString(isFromSync);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.downloadInfoUri, null, SELECTION, null,
                    null);
            if (cursor != null) {

                // Calling moveToFirst before getCount does not change the count, so an empty
                // cursor still gives 0 and false.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    hasDownload = true;
                }
            }

        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();

        }
        return hasDownload;
    }

    /**
     * Works like hasDownload, but requires downloadisfromshare to hold "1" instead of matching a
     * from-sync flag. Any exception is printed and the result stays false.
     */
    public boolean hasSharedDownload(String srcPath, String version) {
        boolean hasDownload = false;
        String SELECTION = "downloadsrcfilepath" + "="
                + DatabaseUtils.sqlEscapeString(srcPath) + " AND "
                + "downloadfileversion" + "="
                + DatabaseUtils.sqlEscapeString(version) + " AND "
                + "downloadisfromshare" + "=" + DatabaseUtils.sqlEscapeString("1");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.downloadInfoUri, null, SELECTION, null,
                    null);
            if (cursor != null) {

                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    hasDownload = true;
                }
            }

        } catch (Exception e) {
            System.out.println("error in query :::" + e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return hasDownload;
    }

    /**
     * True when any row with this source path has downloadisfromshare set to "1", whatever its
     * version.
     */
    public boolean isSharedFile(String filePath) {
        boolean hasDownload = false;
        String SELECTION = "downloadsrcfilepath" + "="
                + DatabaseUtils.sqlEscapeString(filePath) + " AND "
                + "downloadisfromshare" + "=" + DatabaseUtils.sqlEscapeString("1");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.downloadInfoUri, null, SELECTION, null,
                    "_id");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    hasDownload = true;
                }
            }

        } catch (SQLException e) {

        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
            }

        }
        return hasDownload;
    }

    public boolean updateByPath(ContentValues contentValues,
                                String referenceFolder, String fileName, String fileVersion) {
        // Rebuilds the full source path from folder and file name, updates every row with that
        // path, and returns true when at least one row changed.
        int rowsUpdated = 0;

        String srcPath = referenceFolder;
        // The parts are joined with exactly one slash: "/photos" or "/photos/" with "a.jpg" both
        // give "/photos/a.jpg". A null referenceFolder throws NullPointerException here.
        if (referenceFolder.endsWith("/")) {
            srcPath = srcPath + fileName;
        } else {
            srcPath = srcPath + "/" + fileName;
        }
        // Escaping is done after joining, so the quotes wrap the whole path rather than each part.
        srcPath = DatabaseUtils.sqlEscapeString(srcPath);
        String WHERE_CLAUSE = "downloadsrcfilepath" + "=" + srcPath;

        rowsUpdated = context.getContentResolver().update(
                MyIBackupProvider.downloadInfoUri, contentValues, WHERE_CLAUSE,
                null);

        if (rowsUpdated > 0)
            return true;
        else
            return false;
    }

    /**
     * Moves every row in fromStatus to toStatus in one update, for example all "started" rows back
     * to "new". Rows with other statuses are left as they are, and the update count is not
     * returned.
     */
    public void updateStatus(String fromStatus, String toStatus) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("downloadfilestatus", toStatus);
        String WHERE_CLAUSE = "downloadfilestatus" + "="
                + DatabaseUtils.sqlEscapeString(fromStatus);
        context.getContentResolver().update(
                MyIBackupProvider.downloadInfoUri, initialValues, WHERE_CLAUSE,
                null);
        Log.e("", "");
    }
}
