/*
 * Reads and writes rows of the file-info table behind MyIBackupProvider.searchInfoUri through the
 * context's ContentResolver, mostly matching rows by filename and reference folder. Each method
 * builds its WHERE clause as text, quoting every value with DatabaseUtils.sqlEscapeString rather
 * than passing selection arguments. Single-row lookups read only the first match, close their
 * cursor and return null when nothing matches or the query throws. Thumbnail listing hands an open
 * cursor to the caller, while the count and existence checks close theirs and return a plain
 * value.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import java.util.HashMap;

public class FileInfoStore2 extends BaseDataStore {

	/**
	 * Used by every method to reach the ContentResolver; the same context is also passed to the
	 * BaseDataStore constructor.
	 */
	Context context;

	public FileInfoStore2(Context context) {
		super(context);
		this.context = context;
	}

	
	/**
	 * A null selection removes every row of the table; the return value is the provider's
	 * deleted-row count.
	 */
	public int deleteAll() {

		return context.getContentResolver().delete(MyIBackupProvider.searchInfoUri, null, null);

	}
	
	/**
	 * Both values are quoted before concatenation, so a filename a'b becomes 'a''b' and stays one
	 * SQL literal; only rows matching both columns are removed.
	 */
	public int deleteByFilenameAndFolder(String referenceFolder, String filename) {

		String whereClause = "filename" + "="
				+ DatabaseUtils.sqlEscapeString(filename) + " AND "
				+ "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);
		return context.getContentResolver().delete(MyIBackupProvider.searchInfoUri, whereClause, null);

	}

	public void insertRecord(ContentValues contentValues)
	{
		context.getContentResolver().insert(MyIBackupProvider.searchInfoUri, contentValues);
	}
	
	/**
	 * Returns true when the provider reports at least one updated row, and false when no row has
	 * that filename and folder.
	 */
	public boolean updateRecord(ContentValues contentValues, String referenceFolder, String filename)
	{
		String whereClause = "filename" + "="
				+ DatabaseUtils.sqlEscapeString(filename) + " AND "
				+ "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);
		
		return context.getContentResolver().update(MyIBackupProvider.searchInfoUri, contentValues, whereClause, null) > 0;
	}
	
	/**
	 * Builds a map of eight columns keyed by their column names, reading every column because the
	 * query passes a null projection.
	 */
	public HashMap<String, String> getFileInfo(String refFolder, String filename) {
		String whereClause = "filename" + "="
				+ DatabaseUtils.sqlEscapeString(filename) + " AND "
				+ "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(refFolder);

		HashMap<String, String> hashMap = null;
		Cursor cursor = null;
		
		try {
			
			// Only the first matching row is read. The result is null when no row matches, the
			// query gives no cursor, or it throws before the map is created.
			cursor = context.getContentResolver().query(MyIBackupProvider.searchInfoUri, null, whereClause, null, null);
	
	        if (cursor != null && cursor.moveToFirst()) {  
	        	hashMap = new HashMap<String, String>();
	        	hashMap.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
	        	hashMap.put("filetype", cursor.getString(cursor.getColumnIndex("filetype")));
	        	hashMap.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
	        	hashMap.put("referencefolder", cursor.getString(cursor.getColumnIndex("referencefolder")));
	        	hashMap.put("version", cursor.getString(cursor.getColumnIndex("version")));
	        	hashMap.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
	        	hashMap.put("hasthumbnail", cursor.getString(cursor.getColumnIndex("hasthumbnail")));
	        	hashMap.put("chk", cursor.getString(cursor.getColumnIndex("chk")));
	        	
	        }
		} catch(Exception e){
	        	
	    }finally {
	    	if(cursor != null) {
	    		cursor.close();
	    	}
	    }
		return hashMap;
	}
	
	/**
	 * Get file details from file info table.
	 * args[0] = filename, args[1] = referenceFolder, args[2] = isfromsync
	 */
	public HashMap<String, String> getFileDetails(String... args) {

		String where = "";
		// With two arguments the match is folder plus filename; any other count of at least three
		// also requires isfromsync to equal args[2] as a quoted string. At least two arguments are
		// needed.
		if(args.length == 2) {
			where = "referencefolder" + "=" 
					+ DatabaseUtils.sqlEscapeString(args[1]) 
					+ " AND " + "filename" + "=" + DatabaseUtils.sqlEscapeString(args[0]);
		} else {
			where = "referencefolder" + "=" 
					+ DatabaseUtils.sqlEscapeString(args[1]) 
					+ " AND " + "filename" + "=" 
					+ DatabaseUtils.sqlEscapeString(args[0]) + " AND " + "isfromsync" + "=" 
					+ DatabaseUtils.sqlEscapeString(args[2]);
		}

		Cursor cursor = null;
		HashMap<String, String> map = null;

		try {

			// The projection limits the cursor to the four columns copied into the map below.
			String[] projection = new String[] { "version",
					"contentlength", "lastmodifieddate", "chk"};
			
			cursor = context.getContentResolver().query(MyIBackupProvider.searchInfoUri, projection, where, null, null);
	
			if (cursor != null && cursor.getCount() > 0) {
				map = new HashMap<String, String>();

				cursor.moveToFirst();
				map.put("version", cursor.getString(cursor.getColumnIndex("version")));
				map.put("contentlength", cursor.getString(cursor.getColumnIndex("contentlength")));
				map.put("lastmodifieddate", cursor.getString(cursor.getColumnIndex("lastmodifieddate")));
				map.put("chk", cursor.getString(cursor.getColumnIndex("chk")));
				cursor.close();
			}
		} catch(Exception e) {
			// Discards any partly filled map so a failure reads the same as "no row found".
			map = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

				return map;
	}
	
	/**
	 * Returns the version string of the first matching row, or null when no row matches or the
	 * query fails.
	 */
	public String getVersion(String filename, String referenceFolder) {	
		String where = "referencefolder" + "=" 
				+ DatabaseUtils.sqlEscapeString(referenceFolder) 
				+ " AND " + "filename" + "=" 
				+ DatabaseUtils.sqlEscapeString(filename);

		Cursor cursor = null;
		String version = null;

		try {
			String[] projection = new String[] {  android.provider.BaseColumns._ID,
					"version" };
			cursor = context.getContentResolver().query(MyIBackupProvider.searchInfoUri, projection, where, null, null);
	
			if (cursor != null && cursor.getCount() > 0) {
	        	cursor.moveToFirst();
	        	version = cursor.getString(cursor.getColumnIndex("version"));
	        	cursor.close();
	    	}
		} catch(Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return version;
	}

	/**
	 * Returns the raw isshortcut value of the first matching row, or null on no match or any
	 * exception, since the catch covers every exception type.
	 */
	public String getShortcutFlag(String filename, String referenceFolder) {	
		String where = "referencefolder" + "=" 
				+ DatabaseUtils.sqlEscapeString(referenceFolder) 
				+ " AND " + "filename" + "=" 
				+ DatabaseUtils.sqlEscapeString(filename);

		Cursor cursor = null;
		String isShortCut = null;

		try {
			String[] projection = new String[] {  android.provider.BaseColumns._ID,
					"isshortcut" };
			cursor = context.getContentResolver().query(MyIBackupProvider.searchInfoUri, projection, where, null, null);
	
			if (cursor != null && cursor.getCount() > 0) {
	        	cursor.moveToFirst();
	        	isShortCut = cursor.getString(cursor.getColumnIndex("isshortcut"));
	    	}
			cursor.close();
		} catch(Exception e) {} 

		return isShortCut;
	}
	
	/**
	 * The returned cursor stays open and the caller must close it; it is null when the query
	 * throws SQLException.
	 */
	public Cursor queryThumbnailFiles() {
		
		String whereClause = "hasthumbnail" + "=" + DatabaseUtils.sqlEscapeString("Y");
		// Sorts by filetype first, then by filename in ascending order; COLLATE NOCASE applies
		// only to filename, so "b.jpg" and "B.jpg" sort together.
		String sortOrder = "filetype" + " ," + "filename" + " COLLATE NOCASE ASC";
		Cursor cursor = null;
		
		try {
			cursor = context.getContentResolver().query(MyIBackupProvider.searchInfoUri, null, whereClause, null, sortOrder);
		}
		catch(SQLException e) {}
		
		return cursor;
	}
	
	/**
	 * Only the row count matters, so the projection keeps two small columns; if the query throws
	 * SQLException, count stays 0 and the result is false.
	 */
	public boolean hasThumbnails() {

		String whereClause = "hasthumbnail" + "=" + DatabaseUtils.sqlEscapeString("Y");

		Cursor cursor = null;
		boolean hasThumbnails = false;
		int count = 0;

		try {
			String[] projection = new String[] { android.provider.BaseColumns._ID,
					"filename" };

			cursor = context.getContentResolver().query(MyIBackupProvider.searchInfoUri, projection, whereClause, null, null);

			count = cursor.getCount();
		} catch (SQLException e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		hasThumbnails = (count > 0);

		return hasThumbnails;
	}
	
	/**
	 * Returns the number of rows that match the filetype specified in the argument
	 */
	public String countByFileType(String fileType) {
		// The count is returned as a String, so callers can display it without converting it.
		String whereClause = "filetype" + "=" + DatabaseUtils.sqlEscapeString(fileType);
		String countStr = "0";
		int count = 0;
		Cursor cursor = null;
		
		try {
			cursor = context.getContentResolver().query(MyIBackupProvider.searchInfoUri, null, whereClause, null, null);
		}
		catch(SQLException e) {}
		
		// A missing cursor, including one left null by a caught SQLException, yields "0".
		if(cursor == null) {
			return countStr;
		}
		
		count = cursor.getCount();
		cursor.close();
		
		// A count of 7 gives "7"; zero keeps the initial "0", so both paths agree.
		if(count > 0) {
			countStr = count + "";
		}
		
		return countStr;
	}

}
