/*
 * Exposes the app's SQLite tables through a content provider. URIs are matched to the
 * selectiveuploadinfo table, the fileinfo table, or a fileinfo-downloadinfo join that only query
 * handles. onCreate opens one writable database held in a static field, and query, insert, delete
 * and update all use it, choosing the table by the matched code. Inserts notify observers of the
 * new row's URI. Unmatched URIs give null from query and insert and 0 from delete and update.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dordero.android.ibackup.activity.cursorloader.DatabaseHelper;

import java.io.File;

public class IBackupProvider extends ContentProvider{

    /**
     * Must equal the authority this provider is registered under, or the URIs below will not
     * resolve to it.
     */
    public static final String AUTHORITY = "com.dordero.android.ibackup.activity.util.IBackupProvider";

    /**
     * Codes returned by sURIMatcher that select the table each operation works on.
     */
    private static final int SELECTIVEUPLOAD_INFO_TABLE_HELPER = 200;
    private static final int FILE_INFO_TABLE_HELPER = 300;
    private static final int FILE_INFO_TABLE_JOIN_DOWNLOAD_INFO_TABLE_HELPER = 301;

    /** Database helper. */
    private DatabaseHelper myDBHelper = null;

    /** Sqlite Database handler. */
    private static SQLiteDatabase msqldb = null;

    /** Database version. */
    private static int version = 1;

    /** Content URIs. */
    public static final Uri CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
            + AUTHORITY + File.separator + "selectiveuploadinfo");

    public static final Uri CONTENT_URI_FILE_INFO_TABLE = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
            + AUTHORITY + File.separator + "fileinfo");

    /**
     * The "_id" segment is matched as literal text rather than as a row id, because addURI treats
     * only # and * as wildcards.
     */
    public static final Uri CONTENT_URI_FILE_INFO_TABLE_JOINS_DOWNLOAD = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
            + AUTHORITY + File.separator + "fileinfo" +File.separator+"_id");

    /** Uri Matcher definition for get info . */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Registers the three paths once, when the class loads and before any request can be matched.
     */
    static
    {
        sURIMatcher.addURI(AUTHORITY, "selectiveuploadinfo", SELECTIVEUPLOAD_INFO_TABLE_HELPER);
        sURIMatcher.addURI(AUTHORITY, "fileinfo", FILE_INFO_TABLE_HELPER);
        sURIMatcher.addURI(AUTHORITY, "fileinfo"+File.separator+"_id", FILE_INFO_TABLE_JOIN_DOWNLOAD_INFO_TABLE_HELPER);
    }

    public IBackupProvider()  {

    }


    @Override
    public boolean onCreate() {
        Context ctx = getContext();
        // Create the helper for DB
        try {
            // The app's versionCode becomes the database version; if the lookup fails, the
            // previous value, initially 1, is kept.
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        }catch (Exception e){
            e.printStackTrace();
        }
        myDBHelper = new DatabaseHelper(ctx,version);
        // The handle is stored statically, so every operation, and any other instance, shares this
        // one database.
        msqldb = myDBHelper.getWritableDatabase();
        if(msqldb!=null)
            return true;
        return false;
    }

    /**
     * @see android.content.ContentProvider#query(Uri, String[], String, String[], String)
     */

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Errors in a case are printed and fall through to return null, just like an unknown URI.
        switch (sURIMatcher.match(uri)) {
            case FILE_INFO_TABLE_JOIN_DOWNLOAD_INFO_TABLE_HELPER: {
                try {
                    qb.setTables(getQueryTableFileInfo());
                    return qb.query(msqldb, projection, selection, selectionArgs,
                            null, null, sortOrder);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            case FILE_INFO_TABLE_HELPER: {
                try {
                    qb.setTables("fileinfo");
                    return qb.query(msqldb, projection, selection, selectionArgs,
                            null, null, sortOrder);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            case SELECTIVEUPLOAD_INFO_TABLE_HELPER: {
                try {
                    qb.setTables("selectiveuploadinfo");
                    return qb.query(msqldb, projection, selection, selectionArgs,
                            null, null, sortOrder);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            }
            default:
                // If the URI doesn't match any of the known patterns, return null.
                return null;
        }
        return null;
    }

    @Override
    public Uri insert(Uri alarmUri, ContentValues contentValues) {
        switch (sURIMatcher.match(alarmUri)) {
            case SELECTIVEUPLOAD_INFO_TABLE_HELPER: {
                // With CONFLICT_IGNORE, a row that breaks a constraint is skipped and -1 comes
                // back, so the existing row stays and null is returned.
                long rowId = msqldb.insertWithOnConflict("selectiveuploadinfo", null,contentValues,SQLiteDatabase.CONFLICT_IGNORE);
                if (rowId > 0) {
                    Uri insertUri = ContentUris.withAppendedId(CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, rowId);
                    // Observers receive the row URI, for example the table URI followed by /42 for
                    // rowId 42.
                    getContext().getContentResolver().notifyChange(insertUri, null);
                    return insertUri;
                }

                // failed to insert a row; return null URI
                return null;

            }
            case FILE_INFO_TABLE_HELPER: {
                // With CONFLICT_REPLACE, a conflicting row is deleted and the new one is inserted
                // in its place, returning the new rowId.
                long rowId = msqldb.insertWithOnConflict("fileinfo", null,contentValues,SQLiteDatabase.CONFLICT_REPLACE);
                if (rowId > 0) {
                    Uri insertUri = ContentUris.withAppendedId(CONTENT_URI_FILE_INFO_TABLE, rowId);
                    getContext().getContentResolver().notifyChange(insertUri, null);
                    return insertUri;
                }

                // failed to insert a row; return null URI
                return null;

            }
            default:
                // return null if the URI isn't handled
                return null;
        }
    }

    /**
     *
     * @see android.content.ContentProvider#delete(Uri, String, String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int numberOfRowsDeleted = 0;
        switch (sURIMatcher.match(uri)) {
            case SELECTIVEUPLOAD_INFO_TABLE_HELPER: {
                // A null selection deletes every row of the table; the join code has no case here
                // and deletes nothing.
                numberOfRowsDeleted = msqldb.delete("selectiveuploadinfo", selection, selectionArgs);
                break;
            }

            case FILE_INFO_TABLE_HELPER: {
                numberOfRowsDeleted = msqldb.delete("fileinfo" , selection, selectionArgs);

                break;
            }

        }

        return numberOfRowsDeleted;
    }

    /**
     *
     * @see android.content.ContentProvider#update(Uri, ContentValues, String, String[])
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {

        int numberOfRowsAffected = 0;
        switch (sURIMatcher.match(uri)) {
            case SELECTIVEUPLOAD_INFO_TABLE_HELPER: {
                // The selection is applied together with its argument values.
                numberOfRowsAffected = msqldb.update("selectiveuploadinfo", contentValues, selection, selectionArgs);
                break;
            }
            case FILE_INFO_TABLE_HELPER: {
                // A null selection updates every row; the join code is not handled and reports 0
                // rows.
                numberOfRowsAffected = msqldb.update("fileinfo", contentValues, selection, selectionArgs);break;
            }
        }
        return numberOfRowsAffected;
    }


    /**
     * Gives "fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder =
     * fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename". Every fileinfo row
     * is kept, and the downloadinfo columns are null where no download matches.
     */
    public String getQueryTableFileInfo(){
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("fileinfo");
        queryBuilder.append(" LEFT JOIN ");
        queryBuilder.append("downloadinfo");
        queryBuilder.append(" ON ");
        queryBuilder.append("downloadinfo.referencefolder");
        queryBuilder.append(" = ");
        queryBuilder.append("fileinfo.referencefolder");
        queryBuilder.append(" AND ");
        queryBuilder.append("downloadinfo.filename");
        queryBuilder.append(" = ");
        queryBuilder.append("fileinfo.filename");
        return queryBuilder.toString();
    }

    @Override
    public String getType(Uri arg0) {
        // No MIME type is reported for any URI.
        return null;
    }

}
