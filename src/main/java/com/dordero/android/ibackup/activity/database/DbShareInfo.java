/*
 * Reads and writes rows of the share-info table through the ContentResolver, using the
 * `MyIBackupProvider` URIs. It counts, inserts and deletes rows, and looks up single column values
 * by folder, file name, file type or share path. Most methods build a WHERE clause from values
 * escaped with `DatabaseUtils.sqlEscapeString`, run one query, read the first row if there is one,
 * and close the cursor. Many of them first append a trailing separator to the folder argument, so
 * "a/b" and "a/b/" select the same rows. The two methods that return a `Cursor` leave it open for
 * the caller to close; most lookups swallow exceptions and fall back to 0, null or "".
 */
package com.dordero.android.ibackup.activity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import java.io.File;
import java.util.HashMap;

/**
 * Every query and update in this class goes through the ContentResolver of the stored context.
 */
public class DbShareInfo extends DBAdapterNew {

    /**
     * Kept from the constructor so each method can reach `getContentResolver()`.
     */
    private Context ctx;

    public DbShareInfo(Context context)
    {

        super(context);
        this.ctx = context;
    }

    /**
     * Counts all rows, since the query has no selection. A null cursor or an `SQLException` leaves
     * the result at 0.
     */
    public int getfile_folderCount() {
        int noFiles = 0;
        Cursor cur = null;
        try {
            cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    null, null, null, null);

        } catch (SQLException e) {
        }

        if (cur == null)
            return noFiles;
        noFiles = cur.getCount();
        cur.close();
        return noFiles;
    }
    /**
     * Stores the given values exactly as passed. No separator is appended here, so path columns
     * keep whatever form the caller supplies.
     */
    public void insertFileInfo(ContentValues cashinfo)
    {
        ctx.getContentResolver().insert(
                MyIBackupProvider.shareInfoUri,
                cashinfo);
    }

    /**
     * A null where clause deletes every row of the share-info table. The return value is the
     * number of rows deleted.
     */
    public int deleteFileTable() {
        int noFiles = ctx.getContentResolver().delete(MyIBackupProvider.shareInfoUri ,null,null);
        return noFiles;
    }


    /**
     * Counts rows whose referencefolder and filetype both match exactly.
     */
    public int getFileCount(String path, String type) {


        String referencefolder = "";
        // Normalises the folder to end with a separator. For example, "Photos" becomes "Photos/"
        // when `File.separator` is "/", and "Photos/" stays as it is.
        if (path.endsWith(File.separator)) {
            referencefolder = path;
        } else {
            referencefolder = path + File.separator;
        }


        // `sqlEscapeString` wraps each value in single quotes and doubles any quote inside it, so
        // "it's" becomes 'it''s' and cannot end the literal early.
        String selection = "referencefolder="
                + DatabaseUtils.sqlEscapeString(referencefolder) + " AND "
                + "filetype="
                + DatabaseUtils.sqlEscapeString(type);

        // The projection only chooses the returned columns. The count depends on the selection
        // alone.
        String[] projection = {"_id", "filename",
                "contentlength",
                "lastmodifieddate",
                "filetype", "version",
                "insertiondate",
                "devicetype",
                "iscurrentdevice",
                "isdevice",
                "referencefolder"};

        Cursor cur = null;
        int nOfFiles = 0;
        try {
            cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    projection, selection, null, null);
            nOfFiles = cur.getCount();
        } catch (SQLException e) {
        } finally {
            if (cur != null)
                cur.close();
        }
        return nOfFiles;

    }

    /**
     * Like `getFileCount`, but it matches on the refrencepathshare column instead of
     * referencefolder. The result stays 0 for a null cursor, no matching rows, or any exception.
     */
    public int getFolderFileCount(String phoneName, String ext) {

        phoneName = !phoneName.endsWith(File.separator) ? phoneName + File.separator
                : phoneName;

        String selection = "refrencepathshare="
                + DatabaseUtils.sqlEscapeString(phoneName) + " AND "
                + "filetype="
                + DatabaseUtils.sqlEscapeString(ext);
        int retValue = 0;

        try {
            Cursor cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    null, selection, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    retValue = cur.getCount();
                }
                cur.close();
            }
        } catch (Exception e) {
        }
        return retValue;
    }


    /**
     * Returns seven columns of the first row that matches `fileName` inside folder `fName`, with a
     * separator appended to the folder. It returns null when nothing matches or the query throws.
     * Every value comes back as its text form from `getString`, so contentlength reads as a
     * string.
     */
    public HashMap<String, String> getFileDetails(String fName, String fileName) {


        fName = !fName.endsWith(File.separator) ? fName + File.separator
                : fName;

        String selection = "filename="
                + DatabaseUtils.sqlEscapeString(fileName) + " AND "
                + "referencefolder="
                + DatabaseUtils.sqlEscapeString(fName);
        HashMap<String, String> map = null;
        Cursor cur = null;
        try {
            cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    null, selection, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    // The map is only created once a row exists. Callers must therefore check for
                    // null rather than for an empty map.
                    map = new HashMap<String, String>();
                    map.put("filename", cur.getString(cur.getColumnIndex("filename")));
                    map.put("filetype", cur.getString(cur.getColumnIndex("filetype")));
                    map.put("contentlength", cur.getString(cur.getColumnIndex("contentlength")));
                    map.put("referencefolder", cur.getString(cur.getColumnIndex("referencefolder")));
                    map.put("version", cur.getString(cur.getColumnIndex("version")));
                    map.put("lastmodifieddate", cur.getString(cur.getColumnIndex("lastmodifieddate")));
                    map.put("hasthumbnail", cur.getString(cur.getColumnIndex("hasthumbnail")));
                    cur.close();

                }
            }

        } catch (Exception e) {
        } finally {
            if (cur != null)
                cur.close();
        }
        return map;
    }

    /**
     * Looks up the first row for `deviceReferencePath` with a trailing "/" added. The method is
     * true only when that row's iscurrentdevice text is not "0": "1" gives true, "0" gives false,
     * and no rows gives false.
     */
    public boolean isMyPhoneFolder(String deviceReferencePath) {

        boolean isMyPhoneFolder = false;

        String selection = "";
        if (deviceReferencePath.endsWith("/")) {
            selection = "devicereferencepath="
                    + DatabaseUtils.sqlEscapeString(deviceReferencePath);
        } else {
            selection = "devicereferencepath="
                    + DatabaseUtils.sqlEscapeString(deviceReferencePath + "/");
        }

        // `iscurrentdevice` is the second projected column, which is why the check below reads
        // index 1.
        String[] projection = {"_id", "iscurrentdevice"};

        Cursor cur = null;
        try {
            cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    projection, selection, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    // A null iscurrentdevice makes `equals` throw a `NullPointerException`. The
                    // catch block swallows it, so the result stays false.
                    if (!cur.getString(1).equals("0"))
                        isMyPhoneFolder = true;
                }
            }
            cur.close();
        } catch (Exception e) {

        } finally {
            if (cur != null)
                cur.close();
        }

        return isMyPhoneFolder;
    }

    /**
     * True as soon as at least one row has this folder, with "/" appended, as its referencefolder.
     * The projected columns are never read.
     */
    public boolean isPhoneFolder(String folder) {

        String selection = "";
        if (folder.endsWith("/")) {
            selection = "referencefolder="
                    + DatabaseUtils.sqlEscapeString(folder);
        } else {
            selection = "referencefolder="
                    + DatabaseUtils.sqlEscapeString(folder + "/");
        }

        String[] projection = {"_id", "devicereferencepath"};

        Cursor cur = null;
        boolean isFolder = false;
        try {
            cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    projection, selection, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    isFolder = true;
                }

            }

            cur.close();

        } catch (Exception e) {
        } finally {
            if (cur != null)
                cur.close();
        }
        return isFolder;

    }

    /**
     * Returns the version of the first row with this folder and file name, or null. The folder is
     * matched exactly as passed, without appending a separator, unlike `getFileVersion_ref_share`.
     */
    public String getFileVersion(String filename, String refrencePath) {

        String selection = "referencefolder="
                + DatabaseUtils.sqlEscapeString(refrencePath)
                + " AND "
                + "filename="
                + DatabaseUtils.sqlEscapeString(filename);
        String[] projection = {"_id", "version"};
        Cursor cur = null;
        String version = null;
        try {
            cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    projection, selection, null, null);

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    version = cur.getString(cur
                            .getColumnIndex("version"));
                    cur.close();
                }
            }
        } catch (Exception ex) {
        } finally {
            if (cur != null)
                cur.close();
        }
        return version;
    }

    /**
     * Same lookup as `getFileVersion`, but it returns lastmodifieddate. The folder is matched as
     * given.
     */
    public String getFileLMD(String filename, String refrencePath) {

        String selection = "referencefolder="
                + DatabaseUtils.sqlEscapeString(refrencePath)
                + " AND "
                + "filename="
                + DatabaseUtils.sqlEscapeString(filename);
        String[] projection = {"_id", "lastmodifieddate"};
        Cursor cur = null;
        String LMD = null;
        try {
            cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    projection, selection, null, null);

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    LMD = cur.getString(cur
                            .getColumnIndex("lastmodifieddate"));
                    cur.close();
                }
            }
        } catch (Exception ex) {
        } finally {
            if (cur != null)
                cur.close();
        }
        return LMD;
    }


    /**
     * Same as `getFileVersion`, except that the folder gets a trailing "/" first. Both "docs" and
     * "docs/" then match rows stored as "docs/".
     */
    public String getFileVersion_ref_share(String filename, String refrencePath) {

        String selection = "referencefolder="
                + DatabaseUtils.sqlEscapeString(refrencePath.endsWith("/") ? refrencePath : refrencePath + "/")
                + " AND "
                + "filename="
                + DatabaseUtils.sqlEscapeString(filename);
        String[] projection = {"_id", "version"};
        Cursor cur = null;
        String version = null;
        try {
            cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    projection, selection, null, null);

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    version = cur.getString(cur
                            .getColumnIndex("version"));
                    cur.close();
                }
            }
        } catch (Exception ex) {
        } finally {
            if (cur != null)
                cur.close();
        }
        return version;
    }


    /**
     * Maps a referencefolder and file name to the refrencepathshare value of the first matching
     * row. The folder is used as given, and the result is null when nothing matches.
     */
    public String getRefrencePath_share(String filename, String refrencePath) {
        String refrencePathShare = null;
        String selection = "referencefolder="
                + DatabaseUtils.sqlEscapeString(refrencePath)
                + " AND "
                + "filename="
                + DatabaseUtils.sqlEscapeString(filename);
        String[] projection = {"_id", "refrencepathshare"};

        Cursor cur = null;
        try {
            cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    projection, selection, null, null);

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    refrencePathShare = cur.getString(cur
                            .getColumnIndex("refrencepathshare"));
                    cur.close();
                }
            }
        } catch (Exception ex) {
        } finally {
            if (cur != null)
                cur.close();
        }
        return refrencePathShare;
    }


    /**
     * Does the reverse of `getRefrencePath_share`: from a share path, normalised with "/", and a
     * file name it finds the referencefolder. It returns "" rather than null when no row matches
     * or the query fails.
     */
    public String getRefrencePath(String filename, String refrence_path_share) {
        String refrencePath = "";

        refrence_path_share = !refrence_path_share.endsWith("/") ? refrence_path_share
                + "/" : refrence_path_share;
        String selection = "refrencepathshare="
                + DatabaseUtils.sqlEscapeString(refrence_path_share)
                + " AND "
                + "filename="
                + DatabaseUtils.sqlEscapeString(filename);
        String[] projection = {"_id", "referencefolder"};

        Cursor cur = null;
        try {

            cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    projection, selection, null, null);

            if (cur != null) {

                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    refrencePath = cur.getString(cur
                            .getColumnIndex("referencefolder"));
                    cur.close();
                }
            }
        } catch (Exception ex) {
            // This is the only lookup in the class that prints the exception instead of discarding
            // it silently.
            System.out.println("error in query :::" + ex);
        } finally {
            if (cur != null)
                cur.close();
        }

        return refrencePath;

    }

    /**
     * Returns an open cursor of rows in share path `actualFolder` whose hasthumbnail is 'Y'. The
     * caller owns the cursor and must close it. It is null if the query throws `SQLException`, and
     * `actualFolder` gets no trailing separator added.
     */
    public Cursor getThumbnails(String actualFolder) {
        Cursor cursor = null;

        String selection = "refrencepathshare="
                + DatabaseUtils.sqlEscapeString(actualFolder) + " AND "
                + "hasthumbnail="
                + DatabaseUtils.sqlEscapeString("Y");
        // `COLLATE NOCASE` and `ASC` apply only to filename, so rows are grouped by filetype under
        // default collation and then ordered by name case-insensitively.
        String sortOrder = "filetype ,filename COLLATE NOCASE ASC";
        try {
            cursor = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri,
                    null, selection, null, sortOrder);
        } catch (SQLException e) {
        }
        return cursor;
    }

    /**
     * Builds an open cursor meant for a loader over share path `actualFolder`. It queries
     * `shareInfoIdUri` rather than `shareInfoUri`, and the caller must close the result.
     */
    public Cursor getFilesForSQLiteCursorLoader(String table_name,
                                                String actualFolder) {
        Cursor cur = null;
        try {
            // Column names are prefixed with shareinfo because the projection also asks for a
            // downloadinfo column. Unprefixed names could be ambiguous across the two tables.
            String selection = "shareinfo.refrencepathshare="
                    + DatabaseUtils.sqlEscapeString(actualFolder);

            // `downloadinfo.downloadfilestatus` is included so that each share row carries its
            // download status. This depends on the provider behind `shareInfoIdUri` exposing both
            // tables.
            String[] projection = {"shareinfo._id",
                    "downloadinfo.downloadfilestatus",
                    "shareinfo.filename",
                    "shareinfo.contentlength",
                    "shareinfo.lastmodifieddate",
                    "shareinfo.filetype",
                    "shareinfo.hasthumbnail",
                    "shareinfo.version",
                    "shareinfo.referencefolder",
                    "shareinfo.devicetype",
                    "shareinfo.version",
                    "shareinfo.isdevice",
                    "shareinfo.refrencepathshare"

            };
            // Sorts by isdevice descending, so rows with the larger isdevice value come first,
            // then by filetype, then by filename ignoring case.
            String sortOrder = "shareinfo.isdevice DESC ,"
                    + "shareinfo.filetype , "
                    + "shareinfo.filename COLLATE NOCASE";

            cur = ctx
                    .getContentResolver()
                    .query(MyIBackupProvider.shareInfoIdUri,
                            projection, selection, null, sortOrder);

        } catch (SQLException e) {
            System.out.println("error in query :::" + e);

        }

        return cur;

    }

    /**
     * Counts rows of one filetype and returns the count as decimal text. For example, 12 matches
     * gives "12", while a null cursor or 0 matches gives "0".
     */
    public String getCount(String fileStringType) {

        String selection = "filetype="
                + DatabaseUtils.sqlEscapeString(fileStringType);
        Cursor cur = null;
        try {
            cur = ctx.getContentResolver()
                    .query(MyIBackupProvider.shareInfoUri, null,
                            selection, null, null);
        } catch (SQLException e) {
        }
        if (cur == null)
            return "0";
        int cnt = cur.getCount();
        cur.close();
        return cnt > 0 ? cnt + "" : "0";
    }

    /**
     * `args[0]` is the file name and `args[1]` the folder; at least two arguments are required.
     * With exactly two, rows match on folder and name only. With three or more, `args[2]` also
     * filters isfromsync and any further arguments are ignored.
     */
    public HashMap<String, String> getFileSizeVersion(String... args) {


        String folderPath;
        // Appends the separator only when it is missing, so the folder always ends in exactly one
        // trailing separator.
        if (args[1].endsWith(File.separator)) {
            folderPath = args[1];
        } else {
            folderPath = args[1] + File.separator;
        }

        String selection = args.length == 2 ? "referencefolder=" + DatabaseUtils.sqlEscapeString(folderPath) + " AND " +
                "filename=" + DatabaseUtils.sqlEscapeString(args[0])
                :
                "referencefolder=" + DatabaseUtils.sqlEscapeString(folderPath) + " AND " +
                        "filename=" + DatabaseUtils.sqlEscapeString(args[0]) + " AND " + "isfromsync=" + DatabaseUtils.sqlEscapeString(args[2]);
        // `chk` is fetched but never copied into the map. Callers receive only version,
        // contentlength and lastmodifieddate.
        String[] projection = {"version", "contentlength", "lastmodifieddate", "chk"};

        Cursor cur = null;
        try {

            cur = ctx.getContentResolver().query(MyIBackupProvider.shareInfoUri, projection, selection, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    cur.moveToFirst();
                    map.put("version", cur.getString(cur.getColumnIndex("version")));
                    map.put("contentlength", cur.getString(cur.getColumnIndex("contentlength")));
                    map.put("lastmodifieddate", cur.getString(cur.getColumnIndex("lastmodifieddate")));
                    cur.close();
                    // Returning from inside `try` still runs `finally`, which calls `close` on the
                    // cursor a second time.
                    return map;
                }
            }
        } catch (Exception ex) {
        } finally {
            if (cur != null)
                cur.close();
        }
        // Reached when the cursor is null, no row matches, or the query throws. A null result
        // therefore means the file has no matching row or the lookup failed.
        return null;
    }

}
