/*
 * Stores and looks up per-file thumbnail and metadata rows through the content provider's fav-info
 * URI. A row is identified by file name, reference folder and an issyncthumb column. Most methods
 * take a "1"/"0" flag and turn it into a marker string or an empty string before building the
 * selection; getIsSyncThumb maps the stored value back to the flag. Selections are built by
 * joining column names with values quoted by DatabaseUtils.sqlEscapeString. Lookups read the first
 * matching row into a String, boolean or HashMap, while queryThumbnailImages returns an open
 * cursor that the caller must close.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import java.util.HashMap;

/**
 * The Class SyncThumbDao.
 */
public class SyncThumbDao extends BaseDataStore {

    /**
     * Context whose ContentResolver runs every query, insert, update and delete in this class.
     */
    private Context context;

    public SyncThumbDao(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Delete all.
     *
     * @return the int
     */
    public int deleteAll() {
        // A null selection deletes every row under the fav-info URI; the result is the number of
        // rows removed.
        return context.getContentResolver().delete(
                MyIBackupProvider.favInfoUri, null, null);
    }

    /**
     * Deletes the rows that match file name, folder and sync-thumb kind. isSyncThumb must not be
     * null, because equals is called on it.
     */
    public int deleteThumb(String referencefolder, String filename,
                           String isSyncThumb) {
        // "1" is stored as the sync thumb marker, anything else as empty
        String isSync = "";
        if (isSyncThumb.equals("1")) {
            isSync = "idrivesyncthumb";
        } else {
            isSync = "";
        }
        String WHERE_CLAUSE = "filename" + "="
                + DatabaseUtils.sqlEscapeString(filename) + " AND "
                + "referencefolder" + "="
                + DatabaseUtils.sqlEscapeString(referencefolder) + " AND "
                + "issyncthumb" + "=" + DatabaseUtils.sqlEscapeString(isSync);

        // Returns the number of rows deleted, which is 0 when no row has this exact combination.
        return context.getContentResolver().delete(
                MyIBackupProvider.favInfoUri, WHERE_CLAUSE, null);

    }

    /**
     * Copies the listed columns of the first matching row into a map keyed by column name.
     */
    public HashMap<String, String> getThumbInfo(String referencefolder,
                                                String filename, String isSyncThumb) {
        HashMap<String, String> map = null;
        String isSync = isSyncThumb;
        // Unlike deleteThumb, only "0" and "1" are translated. Any other flag is matched as given,
        // so "x" selects rows whose issyncthumb is 'x'.
        if (isSyncThumb.equals("0"))
            isSync = "";
        else if (isSyncThumb.equals("1")) {
            isSync = "idrivesyncthumb";
        }
        String WHERE_CLAUSE = "filename" + "="
                + DatabaseUtils.sqlEscapeString(filename) + " AND "
                + "referencefolder" + "="
                + DatabaseUtils.sqlEscapeString(referencefolder) + " AND "
                + "issyncthumb" + "=" + DatabaseUtils.sqlEscapeString(isSync);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.favInfoUri, null, WHERE_CLAUSE, null,
                    null);
            // When no row matches, moveToFirst returns false and the first getString throws. The
            // catch then returns the map created just before, so an empty result gives an empty
            // map. Null comes back only when there is no cursor or the query itself fails.
            if (cursor != null) {
                cursor.moveToFirst();
                map = new HashMap<String, String>();
                map.put("filename",
                        cursor.getString(cursor.getColumnIndex("filename")));
                map.put("filetype",
                        cursor.getString(cursor.getColumnIndex("filetype")));
                map.put("contentlength", cursor.getString(cursor
                        .getColumnIndex("contentlength")));
                map.put("referencefolder", cursor.getString(cursor
                        .getColumnIndex("referencefolder")));
                map.put("version", cursor.getString(cursor
                        .getColumnIndex("version")));
                map.put("lastmodifieddate",
                        cursor.getString(cursor
                                .getColumnIndex("lastmodifieddate")));
                map.put("insertiondate",
                        cursor.getString(cursor
                                .getColumnIndex("insertiondate")));
                map.put("hasthumbnail",
                        cursor.getString(cursor
                                .getColumnIndex("hasthumbnail")));
                map.put("isdevice",
                        cursor.getString(cursor.getColumnIndex("isdevice")));
                map.put("iscurrentdevice", cursor.getString(cursor
                        .getColumnIndex("iscurrentdevice")));
                map.put("devicetype",
                        cursor.getString(cursor
                                .getColumnIndex("devicetype")));
                map.put("devicename",
                        cursor.getString(cursor
                                .getColumnIndex("devicename")));
                map.put("devicereferencepath", cursor.getString(cursor
                        .getColumnIndex("devicereferencepath")));
                map.put("isshortcut",
                        cursor.getString(cursor
                                .getColumnIndex("isshortcut")));
                map.put("chk", cursor.getString(cursor
                        .getColumnIndex("chk")));
                cursor.close();
            }
        } catch (Exception e) {
            return map;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Inserts one thumbnail row from the caller's values; the URI the resolver returns is not
     * kept.
     */
    public void insertThumb(ContentValues values) {

        context.getContentResolver().insert(
                MyIBackupProvider.favInfoUri, values);
    }

    /**
     * Applies values to the rows that match file name, folder and sync-thumb kind and returns the
     * number updated. "1" selects the marker value; any other flag selects the empty value.
     */
    public int updateThumb(ContentValues values, String referencefolder,
                           String filename, String isSyncThumb) {
        String isSync = "";
        if (isSyncThumb.equals("1")) {
            isSync = "idrivesyncthumb";
        } else {
            isSync = "";
        }
        String WHERE_CLAUSE = "filename" + "="
                + DatabaseUtils.sqlEscapeString(filename) + " AND "
                + "referencefolder" + "="
                + DatabaseUtils.sqlEscapeString(referencefolder) + " AND "
                + "issyncthumb" + "=" + DatabaseUtils.sqlEscapeString(isSync);
        return context.getContentResolver().update(
                MyIBackupProvider.favInfoUri, values, WHERE_CLAUSE, null);

    }

    /**
     * args[0] is the file name and args[1] the reference folder. An optional args[2] is the
     * issyncthumb value, used as given without the "1"/"0" translation. At least two arguments are
     * required.
     */
    public HashMap<String, String> getFileSizeVersion3(String... args) {
        String SELECTION = null;
        Cursor cursor = null;
        String sync = "";
        // Exactly two arguments leave issyncthumb out, so rows of either kind match. Three or more
        // add it as a condition, and any arguments after the third are ignored.
        if (args.length == 2) {
            SELECTION = "referencefolder" + "="
                    + DatabaseUtils.sqlEscapeString(args[1]) + " AND "
                    + "filename" + "="
                    + DatabaseUtils.sqlEscapeString(args[0]);

        } else {
            sync = args[2];
            SELECTION = "referencefolder" + "="
                    + DatabaseUtils.sqlEscapeString(args[1]) + " AND "
                    + "filename" + "="
                    + DatabaseUtils.sqlEscapeString(args[0]) + " AND "
                    + "issyncthumb" + "="
                    + DatabaseUtils.sqlEscapeString(sync);
        }
        // Fetches only the four columns that the returned map holds.
        String[] projection = new String[]{"version",
                "contentlength", "lastmodifieddate", "chk"};
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.favInfoUri, projection, SELECTION, null,
                    null);
            // On a match, returns a map of version, contentlength, lastmodifieddate and chk from
            // the first row. Returns null when there is no cursor, no matching row, or an
            // exception.
            if (cursor != null && cursor.getCount() > 0) {
                HashMap<String, String> map = new HashMap<String, String>();
                cursor.moveToFirst();
                map.put("version",
                        cursor.getString(cursor
                                .getColumnIndex("version")));
                map.put("contentlength",
                        cursor.getString(cursor.getColumnIndex("contentlength")));
                map.put("lastmodifieddate", cursor.getString(cursor
                        .getColumnIndex("lastmodifieddate")));
                map.put("chk",
                        cursor.getString(cursor.getColumnIndex("chk")));
                cursor.close();
                return map;
            }
        } catch (Exception e) {
            Log.i("getFileSizeVersion()", e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Gets the thumb version.
     *
     * @param filename  the filename
     * @param filefolder the filefolder
     * @return the thumb version
     */
    public String getThumbVersion(String filename, String filefolder, String isSyncThumb) {
        // Returns the version of the first row for this file, folder and sync-thumb kind, or null
        // when nothing matches or the query fails.
        String version = null;
        String isSync = "";

        if (isSyncThumb.equals("1")) {
            isSync = "idrivesyncthumb";
        } else {
            isSync = "";
        }


        // A folder named Home in any letter case is looked up as the root "/". So ("a.jpg",
        // "HOME", "0") matches referencefolder '/', filename 'a.jpg' and issyncthumb ''.
        String SELECTION = "referencefolder" + "="
                + DatabaseUtils.sqlEscapeString(filefolder.equalsIgnoreCase("Home") ? "/" : filefolder)
                + " AND " + "filename" + "="
                + DatabaseUtils.sqlEscapeString(filename) + " AND "
                + "issyncthumb" + "=" + DatabaseUtils.sqlEscapeString(isSync);

        Cursor cursor = null;
        String COLUMNS[] = {"_id", "version"};
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.favInfoUri, COLUMNS, SELECTION, null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                version = cursor.getString(cursor
                        .getColumnIndex("version"));
                cursor.close();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return version;
    }


    /**
     * True when at least one row has hasthumbnail set to "Y". An SQLException leaves the count at
     * 0, which gives false.
     */
    public boolean hasThumbnails() {
        boolean hasDetails = false;
        Cursor cursor = null;
        int itemCount = 0;
        String SELECTION = "hasthumbnail" + "="
                + DatabaseUtils.sqlEscapeString("Y");
        String projection[] = {"_id", "filename"};
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.favInfoUri, projection, SELECTION, null,
                    null);
            if (cursor != null) {
                itemCount = cursor.getCount();
            }
        } catch (SQLException e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (itemCount > 0) {
            hasDetails = true;
        }
        return hasDetails;
    }


    /**
     * Reports the sync-thumb kind of the first row for this file and folder, treating a Home
     * folder as "/". It gives "1" for the marker string, "0" for any other stored value, and ""
     * when no row matches or the read fails.
     */
    public String getIsSyncThumb(String filename, String filefolder) {
        String isSync = "";
        String SELECTION = "referencefolder" + "="
                + DatabaseUtils.sqlEscapeString(filefolder.equalsIgnoreCase("Home") ? "/" : filefolder)
                + " AND " + "filename" + "="
                + DatabaseUtils.sqlEscapeString(filename);

        Cursor cursor = null;
        String COLUMNS[] = {"_id", "issyncthumb"};
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.favInfoUri, COLUMNS, SELECTION, null,
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String isSyncDB = cursor.getString(cursor
                        .getColumnIndex("issyncthumb"));

                // The case-insensitive comparison reverses the "1"-to-marker translation used when
                // rows are selected, updated or deleted.
                if (isSyncDB.equalsIgnoreCase("idrivesyncthumb")) {
                    isSync = "1";
                } else {
                    isSync = "0";
                }
                cursor.close();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSync;
    }

    /**
     * Query thumbnail images.
     *
     * @return the cursor
     */
    public Cursor queryThumbnailImages() {
        // Returns the open cursor over every row with hasthumbnail "Y", or null if the query
        // throws SQLException. The caller owns the cursor and must close it.
        Cursor cursor = null;

        String SELECTION = "hasthumbnail" + "="
                + DatabaseUtils.sqlEscapeString("Y");

        // COLLATE NOCASE orders names without regard to letter case, so "b.jpg" sorts before
        // "C.jpg".
        final String SORT_ORDER = "filename" + " COLLATE NOCASE";
        try {
            cursor = context.getContentResolver().query(
                    MyIBackupProvider.favInfoUri, null, SELECTION, null,
                    SORT_ORDER);
        } catch (SQLException e) {
            System.out.println("error in query  for sync images  :::" + e);
        }

        return cursor;
    }
}
