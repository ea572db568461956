package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

/**
 * Data access for md5 info rows through the content resolver. Values are put straight into the
 * where clause via sqlEscapeString, so no selection args are passed.
 */
public class Md5FileStore extends BaseDataStore {
	
	private Context context;

	public Md5FileStore(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Delete records where the common path starts with commonPathPrefix
	 * 
	 * @return The number of rows deleted
	 */
	public int deleteByCommonPathPrefix(String commonPathPrefix) {
		// Matches every common path that begins with the prefix, e.g. "/a/b" gives
		// md5filecommonpath LIKE '/a/b%' ESCAPE '\', with % and _ in the prefix matched literally.
		// SQLite LIKE ignores ASCII case by default, which agrees
		// with the COLLATE NOCASE used by the exact-match deletes.
		String whereClause = "md5filecommonpath" + " LIKE " + DatabaseUtils.sqlEscapeString(escapeLike(commonPathPrefix) + "%") + " ESCAPE '\\'";
		return context.getContentResolver().delete(MyIBackupProvider.md5InfoUri, whereClause, null);
	}
	
	/**
	 * Deletes the rows with the passed checksum and common path.
	 * 
	 * @return The number of rows deleted
	 */
	public int deleteByChecksumAndCommonPath(String checksum, String commonPath) {
		// COLLATE NOCASE binds only to the common path comparison, so the checksum must match
		// exactly while the path may differ in case.
		String whereClause = "md5filechecksum" + "=" 
				+ DatabaseUtils.sqlEscapeString(checksum) + " AND " 
				+ "md5filecommonpath" + "=" 
				+ DatabaseUtils.sqlEscapeString(commonPath) 
				+ " COLLATE NOCASE";
		
		return context.getContentResolver().delete(MyIBackupProvider.md5InfoUri, whereClause, null);
	}
	
	/**
	 * Delete records where the path starts with pathPrefix
	 * 
	 * @return The number of rows deleted
	 */
	public int deleteByPathPrefix(String pathPrefix) {
		String whereClause = "md5filepath" + " LIKE " + DatabaseUtils.sqlEscapeString(escapeLike(pathPrefix) + "%") + " ESCAPE '\\'";
		return context.getContentResolver().delete(MyIBackupProvider.md5InfoUri, whereClause, null);
	}
	
	private static String escapeLike(String value) {
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
	
	/**
	 * Deletes the md5 row by path
	 * 
	 * @return The number of rows deleted
	 */
	public int deleteByPath(String pathToLookup) {
		// Path match ignores case, so "/A/x" also deletes "/a/X".
		String whereClause = "md5filepath" + "=" 
				+ DatabaseUtils.sqlEscapeString(pathToLookup) 
				+ " COLLATE NOCASE";
		
		return context.getContentResolver().delete(MyIBackupProvider.md5InfoUri, whereClause, null);
	}
	
	public int deleteAll() {
		// A null where clause removes every md5 row.
		return context.getContentResolver().delete(MyIBackupProvider.md5InfoUri, null, null);
	}
	
	/**
	 * @return Return the cursor to the md5 table or null if there is an error
	 */
	public Cursor queryAll() {
		// Stays null if the query throws SQLException. A returned cursor belongs to the caller,
		// who must close it.
		Cursor cursor = null;
		
		try {
			cursor = context.getContentResolver().query(MyIBackupProvider.md5InfoUri, null, null, null, null);
		}
		catch(SQLException e) {}
		
		return cursor;
	}
	
	/**
	 * queries the md5 table by common path prefix and returns the associated cursor to the caller.
	 * 
	 * @return The cursor to md5 table or null if an error is encountered
	 */
	public Cursor queryByCommonPathPrefix(String commonPathPrefix) {
		String whereClause = "md5filecommonpath" + " LIKE " + DatabaseUtils.sqlEscapeString(commonPathPrefix + "%");
		Cursor cursor = null;
		
		try {
			cursor = context.getContentResolver().query(MyIBackupProvider.md5InfoUri, null, whereClause, null, null);
		}
		catch(SQLException e) {
			
		}
		
		return cursor;
	}
	
	public void insertRecord(ContentValues recordValue) {
		context.getContentResolver().insert(MyIBackupProvider.md5InfoUri, recordValue);
	}
	
	/**
	 * Does a md5 row with the passed path and checksum exist.
	 */
	public boolean existsByChecksumAndPath(String path, String checksum) {
		// The path comparison ignores case here as well. Only the checksum is compared exactly.
		String whereClause = "md5filechecksum" + "=" 
				+ DatabaseUtils.sqlEscapeString(checksum) + " AND " 
				+ "md5filepath" + "=" 
				+ DatabaseUtils.sqlEscapeString(path) 
				+ " COLLATE NOCASE";
		
		boolean isFound = false;
		Cursor cursor = null;
        
		try {
			cursor = context.getContentResolver().query(MyIBackupProvider.md5InfoUri, null, whereClause, null, null);
			if(cursor != null) { 
				// The return value of moveToFirst is not used. The row count alone decides the
				// result.
				cursor.moveToFirst();
				if(cursor.getCount() > 0) {
					isFound = true;	
				}
			}	
		}
		catch(SQLException e) {}
		finally {
			try {
				// Closed in finally so the cursor is released on both the found and not-found
				// paths.
				if(cursor != null && cursor.isClosed() == false) {
					cursor.close();
				}
			}catch(Exception exc) {}
		}
		
		return isFound;
	}
	
	/**
	 * Does a md5 row with the passed path and checksum exist. Do not care about case
	 */
	public boolean existsByChecksumAndPathNoCase(String path, String checksum) {
		String whereClause = "md5filechecksum" + "=" 
				+ DatabaseUtils.sqlEscapeString(checksum) + " AND " 
				+ "md5filepath" + "=" 
				+ DatabaseUtils.sqlEscapeString(path) 
				+ " COLLATE NOCASE";
		
		boolean isFound = false;
		Cursor cursor = null;
        
		try {
			cursor = context.getContentResolver().query(MyIBackupProvider.md5InfoUri, null, whereClause, null, null);
			if(cursor != null) { 
				cursor.moveToFirst();
				if(cursor.getCount() > 0) {
					isFound = true;	
				}
			}	
		}
		catch(SQLException e) {}
		finally {
			try {
				if(cursor != null && cursor.isClosed() == false) {
					cursor.close();
				}
			}catch(Exception exc) {}
		}
		
		return isFound;
	}

}
