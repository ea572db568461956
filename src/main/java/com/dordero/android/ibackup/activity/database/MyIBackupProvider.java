package com.dordero.android.ibackup.activity.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import app.dao.ShortcutDatabase;

public class MyIBackupProvider extends ContentProvider {

	private String tag = MyIBackupProvider.class.getSimpleName();

	/**
	 * Every public Uri and every matcher pattern below is built from this authority, so changing
	 * it changes all of them together.
	 */
	private static final String authority = "com.dordero.ibackup.provider.MyIBackupProvider";

	/**
	 * Match codes returned by uriMatcher; detail paths use the table's code plus one or two
	 * (fileinfo 300 to 302, shareinfo 1000 and 1001), and the switches compare only against these
	 * values.
	 */
	private static final int selectiveUploadInfoTable = 200;

	private static final int fileinfoTable = 300;

	private static final int fileinfoId = 301;

	private static final int fileinfoReferencefolder = 302;

	private static final int downloadinfoTable = 400;

	private static final int uploadinfoTable = 500;

	private static final int searchinfoTable = 600;

	private static final int cacheinfoTable = 700;

	private static final int favTable = 800;

    private static final int shareTable = 1000;

    private static final int shareTableId = 1001;

	private static final int md5Table = 1100;
	
	private static final int sqliteMasterTable = 1700;
	
	private static final int uploadCategoryTable = 1800;

	/**
	 * Each name is both the SQL table name and the last path segment of its Uri and matcher
	 * pattern, so they must stay identical.
	 */
	private static final String selectiveUploadInfoTableName = "selectiveuploadinfo";

	private static final String fileinfoTableName = "fileinfo";

	private static final String downloadInfoTableName = "downloadinfo";

	private static final String uploadInfoTableName = "uploadinfo";

	private static final String searchInfoTableName = "searchinfo";

	private static final String cacheInfoTableName = "cacheinfo";

	private static final String favInfoTableName = "favinfo";

    private static final String shareInfoTableName = "shareinfo";

    private static final String md5InfoTableName = "md5info";

	private static final String sqliteMasterTableName = "sqlite_master";
	
	private static final String uploadCategoryTableName = "uploadcategorytable";
	
	/**
	 * File.separator is "/" on Android, so this Uri ends in the path segment selectiveuploadinfo
	 * under the authority.
	 */
	public static final Uri selectiveUploadInfoUri = Uri.parse("content://"
			+ authority + File.separator + selectiveUploadInfoTableName);

	public static final Uri fileInfoUri = Uri.parse("content://" + authority
			+ File.separator + fileinfoTableName);

	/**
	 * "_id" here is a literal path segment, not a numeric row id; matching it makes query() read
	 * the fileinfo and downloadinfo join instead of the plain table.
	 */
	public static final Uri fileInfoIdUri = Uri.parse("content://" + authority
			+ File.separator + fileinfoTableName + File.separator
			+ "_id");

	/**
	 * Matches only in update(), where it triggers the reference-folder rename statement rather
	 * than a normal update.
	 */
	public static final Uri fileInfoReferenceFolderUri = Uri
			.parse("content://" + authority + File.separator
					+ fileinfoTableName + File.separator
					+ "referencefolder");

	public static final Uri downloadInfoUri = Uri.parse("content://"
			+ authority + File.separator + downloadInfoTableName);

	public static final Uri uploadInfoUri = Uri.parse("content://" + authority
			+ File.separator + uploadInfoTableName);

	public static final Uri searchInfoUri = Uri.parse("content://" + authority
			+ File.separator + searchInfoTableName);

	public static final Uri cacheInfoUri = Uri.parse("content://" + authority
			+ File.separator + cacheInfoTableName);

	public static final Uri favInfoUri = Uri.parse("content://" + authority
			+ File.separator + favInfoTableName);

	public static final Uri shareInfoUri = Uri.parse("content://" + authority
			+ File.separator + shareInfoTableName);

	/**
	 * Like fileInfoIdUri, the trailing "_id" is a fixed segment that selects the shareinfo join in
	 * query().
	 */
	public static final Uri shareInfoIdUri = Uri.parse("content://" + authority
            + File.separator + shareInfoTableName +File.separator+ "_id");

    public static final Uri md5InfoUri = Uri.parse("content://" + authority
			+ File.separator + md5InfoTableName);

	public static final Uri uploadCategoryTableUri = Uri.parse("content://" +
			authority + File.separator + uploadCategoryTableName); 
	
	/**
	 * NO_MATCH makes unregistered paths return -1, so they fall to each switch's default branch
	 * and do nothing.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	
	/**
	 * LEFT JOIN keeps every fileinfo row; downloadinfo columns come back null where no download
	 * row has both the same referencefolder and the same filename.
	 */
	public  String getFileInfoJoinTable(){
		
		return fileinfoTableName + " " + "LEFT JOIN downloadinfo ON " +
				"downloadinfo.referencefolder = " +
				"fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename";
	}

    /**
     * Same join shape as getFileInfoJoinTable, but with shareinfo rows as the left side.
     */
    public  String getShareInfoJoinTable(){

          return shareInfoTableName + " " + "LEFT JOIN downloadinfo ON " +
                "downloadinfo.referencefolder = " +
                "shareinfo.referencefolder AND downloadinfo.filename = shareinfo.filename";
    }
	
	static {
		
		// Registration runs once when the class loads, so all patterns exist before any provider
		// method can call match().
		uriMatcher.addURI(authority,
				selectiveUploadInfoTableName,
				selectiveUploadInfoTable);
		
		uriMatcher.addURI(authority,
				fileinfoTableName,
				fileinfoTable);

		uriMatcher.addURI(authority,
				fileinfoTableName + File.separator + "_id",
				fileinfoId);

		uriMatcher.addURI(
				authority,
				fileinfoTableName + File.separator + "referencefolder",
				fileinfoReferencefolder);

		uriMatcher.addURI(authority,
				downloadInfoTableName,
				downloadinfoTable);

		uriMatcher.addURI(authority,
				uploadInfoTableName,
				uploadinfoTable);

		uriMatcher.addURI(authority,
				searchInfoTableName,
				searchinfoTable);

		uriMatcher.addURI(authority,
				cacheInfoTableName,
				cacheinfoTable);

		uriMatcher.addURI(authority,
				favInfoTableName,
				favTable);

        uriMatcher.addURI(authority,shareInfoTableName,shareTable);

        uriMatcher.addURI(authority,shareInfoTableName + File.separator + "_id",shareTableId);

		uriMatcher.addURI(authority,md5InfoTableName,md5Table);

		uriMatcher.addURI(authority,sqliteMasterTableName,sqliteMasterTable);
		
		uriMatcher.addURI(authority,uploadCategoryTableName,uploadCategoryTable);
	}

	/**
	 * Static, so every instance of the provider shares one helper and one open database; both are
	 * replaced whenever onCreate runs.
	 */
	private static ShortcutDatabase dbHelper;

	private static SQLiteDatabase database;

	/**
	 * Stays 1 if the package lookup in onCreate throws; the value is passed to the
	 * ShortcutDatabase constructor.
	 */
	private static int appVersionCode = 1;



	/**
	 * Inserts a batch into one of five tables inside a single transaction, notifying a per-row Uri
	 * for each row that was actually inserted; any other Uri inserts nothing and returns 0.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		switch (uriMatcher.match(uri)) {

		case selectiveUploadInfoTable:

			try {

				//Since we are inserting many values at once,start a transaction
				database.beginTransaction();

				for (ContentValues row : values) {

					// Null entries in the array are skipped rather than failing the batch.
					if(row != null){

						// CONFLICT_IGNORE makes SQLite return -1 for a row rejected by a
						// constraint, so that row is silently dropped and gets no notification.
						long rowID = database.insertWithOnConflict(selectiveUploadInfoTableName,
                                null, row, SQLiteDatabase.CONFLICT_IGNORE);

						if (rowID > 0) {

							Uri currentUri = ContentUris.withAppendedId(selectiveUploadInfoUri, rowID);

							getContext().getContentResolver().notifyChange(currentUri, null);
						}
					}
				}

				// Marks the batch for commit; without it endTransaction in the finally block rolls
				// back every row.
				database.setTransactionSuccessful();

			} catch (Exception e) {

				e.printStackTrace();

				// Returning here skips setTransactionSuccessful, so the finally block rolls back
				// the whole batch and the caller sees 0.
				return 0;

			} finally {

				//End Transaction and commit changes in one shot
				database.endTransaction();
			}

			break;

		// Same transaction pattern as above; note that bulk inserts into fileinfo ignore
		// conflicts, while single inserts into fileinfo replace the conflicting row.
		case fileinfoTable:

			try {
					//Since we are inserting many values at once,start a transaction
					database.beginTransaction();

					for (ContentValues row : values) {

						if(row != null){
							
							long rowID = database.insertWithOnConflict(fileinfoTableName, null, row, SQLiteDatabase.CONFLICT_IGNORE);

							if (rowID > 0) {

								Uri	currentUri = ContentUris.withAppendedId(fileInfoUri, rowID);

								getContext().getContentResolver().notifyChange(currentUri, null);
							}							
						}
					}

					database.setTransactionSuccessful();

			} catch (Exception e) {

				e.printStackTrace();

				return 0;

			} finally {

				//End Transaction and commit changes in one shot
				database.endTransaction();
			}

			break;

		case downloadinfoTable:

			try {

				//Since we are inserting many values at once,start a transaction
				database.beginTransaction();

				for (ContentValues row : values) {

					if(row != null){
						
						long rowID = database.insertWithOnConflict(downloadInfoTableName, null, row, SQLiteDatabase.CONFLICT_IGNORE);

						if (rowID > 0) {

							Uri currentUri = ContentUris.withAppendedId(downloadInfoUri, rowID);

							getContext().getContentResolver().notifyChange(currentUri, null);
						}						
					}
				}

				database.setTransactionSuccessful();

			} catch (Exception e) {

				e.printStackTrace();

				return 0;

			} finally {

				//End Transaction and commit changes in one shot
				database.endTransaction();
			}

			break;

		case uploadinfoTable:

			try {

				//Since we are inserting many values at once,start a transaction
				database.beginTransaction();

				for (ContentValues row : values) {

					if(row != null){
						
						long rowID = database.insertWithOnConflict(uploadInfoTableName, null, row, SQLiteDatabase.CONFLICT_IGNORE);

						if (rowID > 0) {

							Uri currentUri = ContentUris.withAppendedId(uploadInfoUri, rowID);

							getContext().getContentResolver().notifyChange(currentUri, null);
						}						
					}
				}

				database.setTransactionSuccessful();

			} catch (Exception e) {

				e.printStackTrace();

				return 0;

			} finally {

				//End Transaction and commit changes in one shot
				database.endTransaction();
			}

			break;
			
		case uploadCategoryTable:

			try {

				//Since we are inserting many values at once,start a transaction
				database.beginTransaction();

				for (ContentValues row : values) {

					if(row != null){
						
						long rowID = database.insertWithOnConflict(uploadCategoryTableName, null, row, SQLiteDatabase.CONFLICT_IGNORE);

						if (rowID > 0) {

							Uri currentUri = ContentUris.withAppendedId(uploadCategoryTableUri, rowID);

							getContext().getContentResolver().notifyChange(currentUri, null);
						}						
					}
				}

				database.setTransactionSuccessful();

			} catch (Exception e) {

				e.printStackTrace();

				return 0;

			} finally {

				//End Transaction and commit changes in one shot
				database.endTransaction();
			}

			break;
			
		// searchinfo, cacheinfo, favinfo, shareinfo, md5info and the detail paths have no bulk
		// path here and insert nothing.
		default:
			return 0;
		}

		// Returns the array length, not the number of rows written: with 5 values, one null and
		// one duplicate, 3 rows are inserted but 5 is returned.
		return values != null ? values.length : 0;
	}

	/**
	 * Deletes rows matching selection from the matched table and returns SQLite's count; a null
	 * selection deletes all rows of that table. Only the uploadcategory table notifies listeners.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		int rowsDeleted = 0;

		switch (uriMatcher.match(uri)) {

		case selectiveUploadInfoTable:

			rowsDeleted = database.delete(selectiveUploadInfoTableName,
					selection, selectionArgs);
			break;

		case fileinfoTable:

			rowsDeleted = database
			.delete(fileinfoTableName, selection, selectionArgs);

			break;

		case downloadinfoTable:

			rowsDeleted = database
			.delete(downloadInfoTableName, selection, selectionArgs);

			break;

		case uploadinfoTable:

			rowsDeleted = database
			.delete(uploadInfoTableName, selection, selectionArgs);
			break;

		case searchinfoTable:

			rowsDeleted = database
			.delete(searchInfoTableName, selection, selectionArgs);
			break;

		case cacheinfoTable:

			rowsDeleted = database
			.delete(cacheInfoTableName, selection, selectionArgs);

			break;

		case favTable:

			rowsDeleted = database
			.delete(favInfoTableName, selection, selectionArgs);
			break;
            
        case shareTable:

            rowsDeleted = database
            .delete(shareInfoTableName, selection, selectionArgs);
                
            break;    

		case md5Table:

				rowsDeleted = database
				.delete(md5InfoTableName, selection, selectionArgs);

				break;

		case uploadCategoryTable:

			rowsDeleted = database.delete(uploadCategoryTableName, selection, selectionArgs);

			//Notify the listeners if some rows were affected
			if (rowsDeleted > 0) {

				// Notifies the table Uri, which is the same Uri query() sets on uploadcategory
				// cursors, so those cursors see the deletion.
				getContext().getContentResolver().notifyChange(uploadCategoryTableUri, null);
			}

			break;
			
		// Unmatched Uris, the detail paths and sqlite_master delete nothing and return 0.
		default:
			break;
		}

		return rowsDeleted;

	}

	/**
	 * No MIME type is reported for any Uri.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Inserts one row into the matched table and returns the table Uri with the new row id
	 * appended, or null when no row was written or the Uri is not handled.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		long id = 0;
		Uri currentUri = null;

		switch (uriMatcher.match(uri)) {

		case selectiveUploadInfoTable:

			id = database
			.insertWithOnConflict(selectiveUploadInfoTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

			// insertWithOnConflict returns -1 when the row is ignored by a constraint or fails, so
			// null tells the caller nothing was stored and no notification is sent.
			if(id <= 0){

				return null;
			}

			currentUri = ContentUris.withAppendedId(selectiveUploadInfoUri, id);

			break;

		case fileinfoTable:

			// CONFLICT_REPLACE deletes any row that clashes on a unique or primary key and inserts
			// the new one, so it gets a new row id instead of being skipped.
			id = database
			.insertWithOnConflict(fileinfoTableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);

			if(id <= 0){

				return null;
			}

			currentUri = ContentUris.withAppendedId(fileInfoUri, id);

			break;

		case downloadinfoTable:

			id = database
			.insertWithOnConflict(downloadInfoTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

			if(id <= 0){

				return null;
			}

			currentUri = ContentUris.withAppendedId(downloadInfoUri, id);

			break;

		case uploadinfoTable:

			id = database
			.insertWithOnConflict(uploadInfoTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

			if(id <= 0){

				return null;
			}

			currentUri = ContentUris.withAppendedId(uploadInfoUri, id);

			break;

		case searchinfoTable:

			id = database.insertWithOnConflict(searchInfoTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

			if(id <= 0){

				return null;
			}

			currentUri = ContentUris.withAppendedId(searchInfoUri, id);

			break;

		case cacheinfoTable:

			id = database
			.insertWithOnConflict(cacheInfoTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

			if(id <= 0){

				return null;
			}

			currentUri = ContentUris.withAppendedId(cacheInfoUri, id);

			break;

		case favTable:

			id = database.insertWithOnConflict(favInfoTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

			if(id <= 0){

				return null;
			}

			currentUri = ContentUris.withAppendedId(favInfoUri, id);

			break;
        case shareTable:

                id = database.insertWithOnConflict(shareInfoTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

                 if(id <= 0){

                    return null;
                }

                currentUri = ContentUris.withAppendedId(shareInfoUri, id);

                break;

		case md5Table:

			id = database.insertWithOnConflict(md5InfoTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

			if(id <= 0){

				return null;
			}

			currentUri = ContentUris.withAppendedId(md5InfoUri, id);

			break;

		case uploadCategoryTable:

			id = database.insertWithOnConflict(uploadCategoryTableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

			if(id <= 0){

				return null;
			}

			currentUri = ContentUris.withAppendedId(uploadCategoryTableUri, id);

			break;
			
		// Unmatched Uris, sqlite_master and the fileinfo and shareinfo detail paths leave
		// currentUri null, so the method returns null without notifying.
		default:
			break;
		}

		// One notification per successful insert, on the row-specific Uri built above.
		if(currentUri != null )
			getContext().getContentResolver().notifyChange(currentUri, null);
		
		return currentUri;

	}

	/**
	 * Reads the app's version code, builds the database helper with it and opens a writable
	 * database that all other methods share.
	 */
	@Override
	public boolean onCreate() {

		Context context = getContext();

		try {
		    // A lookup failure is printed and ignored, so the helper is then built with the
		    // previous value of appVersionCode, 1 on the first run.
		    appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		dbHelper = new ShortcutDatabase(context, appVersionCode);

		database = dbHelper.getWritableDatabase();

		// Returning false signals to the system that the provider failed to start.
		return database!= null;
	}

	/**
	 * Builds a SELECT on the matched table or join with the caller's projection, selection,
	 * arguments and sort order, without grouping; unmatched Uris return a null cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		Cursor mCursor = null;

		switch (uriMatcher.match(uri)) {

		case selectiveUploadInfoTable:

			queryBuilder.setTables(selectiveUploadInfoTableName);

			mCursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);

			break;

		case fileinfoTable:

			queryBuilder.setTables(fileinfoTableName);

			mCursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);

			break;
		
		// The selection is applied to the joined rows, so downloadinfo columns can be filtered or
		// projected alongside fileinfo columns.
		case fileinfoId:
			
			queryBuilder.setTables(getFileInfoJoinTable());

			mCursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);
			
			break;

		case downloadinfoTable:

			queryBuilder.setTables(downloadInfoTableName);

			mCursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);

			break;

		case uploadinfoTable:

			queryBuilder.setTables(uploadInfoTableName);

			mCursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);

            // The cursor observes uploadInfoUri and its descendants, so the row Uris notified by
            // insert and bulkInsert and the table Uri notified by update both reach it.
            if(mCursor != null && getContext() != null) {

                mCursor.setNotificationUri(getContext().getContentResolver(), uploadInfoUri);
            }

			break;

		case uploadCategoryTable:

			queryBuilder.setTables(uploadCategoryTableName);

			mCursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);

			if(mCursor != null && getContext() != null) {

				mCursor.setNotificationUri(getContext().getContentResolver(), uploadCategoryTableUri);
			}

			break;
			
		case searchinfoTable:

			queryBuilder.setTables(searchInfoTableName);

			mCursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);

			break;

		case cacheinfoTable:

			queryBuilder.setTables(cacheInfoTableName);

			mCursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);

			break;

		case favTable:

			queryBuilder.setTables(favInfoTableName);

			mCursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);

			break;

        // The _id detail Uri reads shareinfo joined with downloadinfo, while the plain shareinfo
        // Uri below reads the table alone.
        case shareTableId:

            queryBuilder.setTables(getShareInfoJoinTable());

            mCursor = queryBuilder.query(database, projection,selection, selectionArgs,
                    null, null, sortOrder);

            break;
        case shareTable:

            queryBuilder.setTables(shareInfoTableName);

            mCursor = queryBuilder.query(database, projection, selection, selectionArgs,
                    null, null, sortOrder);

            break;

		case md5Table:

		queryBuilder.setTables(md5InfoTableName);

		mCursor = queryBuilder.query(database, projection, selection, selectionArgs,
				null, null, sortOrder);

		break;

		// Reads SQLite's schema table, for example to check which tables exist; this path is
		// read-only because the other methods do not handle it.
		case sqliteMasterTable:

			queryBuilder.setTables(sqliteMasterTableName);

			mCursor = queryBuilder.query(database, projection, selection,
					selectionArgs, null, null, sortOrder);

			break;
		default:
			break;
		}
		return mCursor;
	}

	/**
	 * Updates matching rows in the matched table and returns the number changed; Uris without a
	 * case, such as sqlite_master and the _id paths, change nothing and return 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {


		int count = 0;

		switch (uriMatcher.match(uri)) {

		case selectiveUploadInfoTable:

			count = database.update(selectiveUploadInfoTableName, values, selection,
					selectionArgs);
			break;
			
		case fileinfoTable:

			count = database.update(fileinfoTableName, values, selection,
					selectionArgs);

			break;


		case fileinfoReferencefolder:

			//this is to handle the case of sub folder rename in a main reference folder

			String oldReferenceString =  values.getAsString("old"); 
			// Both names are read from values under the keys "old" and "new" instead of being used
			// as column values.
			String newReferenceString =  values.getAsString("new");

			try{

                // replace() rewrites every occurrence of "/old" inside referencefolder: with old
                // "Docs/Old" and new "Docs/New", "/root/Docs/Old/a" becomes "/root/Docs/New/a".
                // The caller's selection is placed into the WHERE clause as literal text, and
                // selectionArgs are not bound here.
                String rawSqlQuery = "UPDATE " + fileinfoTableName + " SET " +
                                "referencefolder" + " = replace(" +
                                "referencefolder" + ",?,?) " +
                                "WHERE (" + selection + ")";

				SQLiteStatement statement = database.compileStatement(rawSqlQuery);
				// The leading "/" anchors the match to a path segment start, so "Old" alone does
				// not match inside a longer folder name such as "/MyOld".
				statement.bindString(1, "/" + oldReferenceString);
				statement.bindString(2, "/" + newReferenceString);
				// Returns the number of rows changed; if compiling or running fails, the catch
				// leaves count at 0.
				count = statement.executeUpdateDelete();
				statement.close();

			}catch(Exception e){

				e.printStackTrace();
				Log.e("reference folder update",e.getMessage());
			}

			break;

		case downloadinfoTable:

			// Failures are printed and swallowed, so the caller gets 0 instead of an exception.
			try{

				count = database.update(downloadInfoTableName, values, selection, selectionArgs);

			}catch(Exception e){

				e.printStackTrace();
			}

			break;
			
		case uploadinfoTable:

			count = database.update(uploadInfoTableName, values, selection, selectionArgs);

			// Notifies only when rows changed, using the table Uri that uploadinfo cursors are
			// registered on.
			if(count > 0)

				getContext().getContentResolver().notifyChange(uploadInfoUri, null);

			break;

		case uploadCategoryTable:

			count = database.update(uploadCategoryTableName, values, selection, selectionArgs);

			// Same rule as uploadinfo: listeners on the uploadcategory Uri hear the change only
			// when count is above zero.
			if(count > 0)

				getContext().getContentResolver().notifyChange(uploadCategoryTableUri, null);

			break;
			
		case searchinfoTable:

			count = database.update(searchInfoTableName, values, selection,
					selectionArgs);

			break;

		case cacheinfoTable:

			count = database.update(cacheInfoTableName, values, selection,
					selectionArgs);

			break;

		case favTable:

			count = database.update(favInfoTableName, values, selection,
					selectionArgs);

			break;

        case shareTable:

            count = database.update(shareInfoTableName, values, selection,
                    selectionArgs);

            break;

		case md5Table:

			count = database.update(md5InfoTableName, values, selection,
					selectionArgs);

			break;

		}

		return count;
	}

}
