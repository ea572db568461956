package com.dordero.android.ibackup.activity.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Access to the md5info table, whose rows hold md5filepath, md5filecommonpath and md5filechecksum.
 * db stays null until open(), and every method dereferences it, so open() must be called first.
 */
public class Md5InfoDB extends DBAdapter {
	SQLiteDatabase db = null;

	public Md5InfoDB(Context c) {
		super(c);
	}

	public void close() {
		try {
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void open() {
		db = getDatabaseHelper().getWritableDatabase();
	}

	/**
	 * Reopens the database if an earlier close() shut it.
	 */
	public SQLiteDatabase getDb() {
		if (db.isOpen()) {
			return db;
		} else {
			open();
			return db;
		}
	}
	/**
	 * Insert contentvalues to md5info table
	 * 
	 * @param val
	 * @return
	 */
	public long insertMD5Info(ContentValues val) {
		if (!db.isOpen()) {
			db = getDb();
		}
		return db.insert("md5info", null, val);
	} // End of insertMD5Info method
	
	/**
	 * Delete all rows from md5info table
	 * @return
	 */
	public int deleteMd5table() {
		if (!db.isOpen()) {
			db = getDb();
		}
		return db.delete("md5info", null, null);
	}  // End of deleteMd5table method
	
	/**
	 * Delete a path from md5info table
	 * 
	 * @param path
	 * @return
	 */
	public int deleteMD5_path(String path) {
		if (!db.isOpen()) {
			db = getDb();
		}
		// Values are quoted with sqlEscapeString, not bound. COLLATE NOCASE makes the path match
		// ignore ASCII letter case.
		String where = "md5filepath" + "=" + DatabaseUtils.sqlEscapeString(path) + " COLLATE NOCASE";
		return db.delete("md5info", where, null);
	}  // End of deleteMD5_path method
	
	/**
	 * Delete a values from md5info table
	 * 
	 * @param checksum		MD5 value
	 * @return
	 */
	public int deleteMD5_checksum(String checksum) {
		if (!db.isOpen()) {
			db = getDb();
		}
		// Checksum match is exact and case-sensitive.
		String where = "md5filechecksum" + "=" + DatabaseUtils.sqlEscapeString(checksum);
		return db.delete("md5info", where, null);
	}  // End of deleteMD5_checksum method
	
	/**
	 * Delete entry from md5info table based on commonpath and checksum value
	 * 
	 * @param checksum
	 * @param commonpath
	 * @return
	 */
	public int deleteMD5_checksum_commonpath(String checksum, String commonpath) {
		if (!db.isOpen()) {
			db = getDb();
		}
		// COLLATE NOCASE applies only to the commonpath test; the checksum test stays
		// case-sensitive.
		String where = "md5filechecksum" + "=" + DatabaseUtils.sqlEscapeString(checksum) + 
					" AND " + "md5filecommonpath" + "=" + DatabaseUtils.sqlEscapeString(commonpath) + " COLLATE NOCASE";
		return db.delete("md5info", where, null);
	}  // End of deleteMD5_checksum_commonpath method
	
	/**
	 * Delete from md5info table based on commonpath
	 * IN: Common path to be deleted
	 * OUT: Number of entries deleted
	 */
	public int deleteMD5_allfiles_commonpath(String commonpath) {
		if (!db.isOpen()) {
			db = getDb();
		}
		// Prefix match: "/a/b" also matches "/a/bc/x". Any '%' or '_' in commonpath acts as a
		// wildcard, and SQLite LIKE ignores ASCII case.
		String where = "md5filecommonpath" + " LIKE " + DatabaseUtils.sqlEscapeString(commonpath+"%");
		return db.delete("md5info", where, null);
	}  // End of deleteMD5_allfiles_commonpath method
	
	/**
	 * Delete a row which have path and given checksum
	 * 
	 * @param checksum
	 * @param path
	 * @return
	 */
	public int deleteMD5_checksum_filepath(String checksum, String path) {
		if (!db.isOpen()) {
			db = getDb();
		}
		String where = "md5filechecksum" + "=" + DatabaseUtils.sqlEscapeString(checksum) + 
						" AND " + "md5filepath" + "=" + DatabaseUtils.sqlEscapeString(path) + " COLLATE NOCASE";
		return db.delete("md5info", where, null);
	}  // End of deleteMD5_checksum_filepath
	
	/**
	 * Delete all the row which contains the given folderpath in md5filepath 
	 * IN: folder path to be deleted
	 * OUT: Number of entries deleted from table
	 */
	public int deleteMD5_folderpath(String folderpath) {
		if (!db.isOpen()) {
			db = getDb();
		}
		// Matches the folder itself and paths beneath it; SQLite LIKE ignores ASCII case.
		String prefix = folderpath.endsWith("/") ? folderpath : folderpath + "/";
		String where = "md5filepath" + "=" + DatabaseUtils.sqlEscapeString(folderpath) + " COLLATE NOCASE OR " +
						"md5filepath" + " LIKE " + DatabaseUtils.sqlEscapeString(escapeLike(prefix) + "%") + " ESCAPE '\\'";
		return db.delete("md5info", where, null);
	}  // End of deleteMD5_folderpath method
	
	/**
	 * This method will return all files list which contains the given common path
	 * 
	 * @param commonpath
	 * @return
	 */
	public Cursor get_files_commonpath(String commonpath) {
		// Returns null on SQLException. Otherwise the caller owns the cursor and must close it.
		Cursor cur = null;
		if (!db.isOpen()) {
			db = getDb();
		}
		String where = "md5filecommonpath" + " LIKE " + DatabaseUtils.sqlEscapeString(commonpath+"%");
		try {
			cur = db.query("md5info", null, where, null, null, null, null);
		} catch (SQLException e) {}
		return cur;  // Return the cursor
	}  // End of get_files_commonpath method
	
	/**
	 * Get the number of entries in md5info table
	 * 
	 * @return
	 */
	public int getTotalFileCount() {
		int fileCnt = 0;
		Cursor cur = null;
		if (!db.isOpen()) {
			db = getDb();
		}
		try {
			// Counts by fetching every row. Returns 0 for an empty table or any SQLException.
			cur = db.query("md5info", null, null, null, null, null, null);
			
			if ((cur != null) && (cur.getCount() > 0)) {
				fileCnt = cur.getCount();
            }
			
		} catch (SQLException e) {
		}finally{
			try {
				if((cur != null) && (!cur.isClosed()))
					cur.close();
			} catch (Exception e) {}
		}
		return fileCnt;  // Return the file count
	}  // End of getTotalFileCount method
	
	/**
	 * This method checks if the given path is present in table or not
	 * IN: Path to be checked
	 * OUT: Return true if present, else false
	 */
	public boolean isPathExists(String path) {
		boolean res = false;
		Cursor cur = null;
		if (!db.isOpen()) {
			db = getDb();
		}
		// Case-insensitive path match. Any SQLException yields false.
		String where = "md5filepath" + "=" + DatabaseUtils.sqlEscapeString(path) + " COLLATE NOCASE";
		try {
			cur = db.query("md5info", null, where, null, null, null, null);
			
			if (cur != null) {
				cur.moveToFirst();
				if (cur.getCount() > 0) {  // File exists in db table
					res = true;
				}
			}
		} catch (SQLException e) {
		}finally{
			try {
				if((cur != null) && (!cur.isClosed()))
					cur.close();
			} catch (Exception e) {}
		}
		return res;  // Return the boolean status of file
	}  // End of isPathExists method
	
	/**
	 * This method checks the given filename and checksum is present in table or not
	 * IN: filename and checksum to be checked
	 * OUT: Return true if present, else false
	 */
	public boolean isFileExists(String filename, String checksum) {
		boolean res = false;
		Cursor cur = null;
		if (!db.isOpen()) {
			db = getDb();
		}
		// True only when the checksum matches exactly and the path matches ignoring case.
		String where = "md5filechecksum" + "=" + DatabaseUtils.sqlEscapeString(checksum) +
						" AND " + "md5filepath" + "=" + DatabaseUtils.sqlEscapeString(filename) + " COLLATE NOCASE";
		try {
			cur = db.query("md5info", null, where, null, null, null, null);
			
			if (cur != null) {
				cur.moveToFirst();
				if (cur.getCount() > 0) {  // File exists in db table
					res = true;
				}
			}
		} catch (SQLException e) {
		}finally{
			try {
				if((cur != null) && (!cur.isClosed()))
					cur.close();
			} catch (Exception e) {}
		}
		return res;  // Return the boolean status of file
	}  // End of isFileExists method
	
	/**
	 * This method checks whether the the given commonpath and checksum is present in the table or not
	 * IN: commonpath and checksum to be checked in table
	 * OUT: Return true if the given condition satisfies in table
	 */
	public boolean isFileExists_commonpath(String commonpath, String checksum) {
		boolean res = false;
		Cursor cur = null;
		if (!db.isOpen()) {
			db = getDb();
		}
		// True only when the checksum matches exactly and the common path matches ignoring case.
		String where = "md5filechecksum" + "=" + DatabaseUtils.sqlEscapeString(checksum) +
						" AND " + "md5filecommonpath" + "=" + DatabaseUtils.sqlEscapeString(commonpath) + " COLLATE NOCASE";
		try {
			cur = db.query("md5info", null, where, null, null, null, null);
			
			if (cur != null) {
				cur.moveToFirst();
				if (cur.getCount() > 0) {  // File exists in db table
					res = true;
				}
			}
		} catch (SQLException e) {
		}finally{
			try {
				if((cur != null) && (!cur.isClosed()))
					cur.close();
			} catch (Exception e) {}
		}
		return res;  // Return the boolean status of file
	}  // End of isFileExists_commonpath method
	
	/**
	 * This method checks if the given md5 value is present in md5info table
	 * IN: md5 value to be checked
	 * OUT: Returns true if present, else false
	 */
	public boolean isChecksumExists(String checksum) {
		boolean res = false;
		Cursor cur = null;
		if (!db.isOpen()) {
			db = getDb();
		}
		// Any SQLException yields false.
		String where = "md5filechecksum" + "=" + DatabaseUtils.sqlEscapeString(checksum);
		try {
			cur = db.query("md5info", null, where, null, null, null, null);
			
			if (cur != null) {
				cur.moveToFirst();
				if (cur.getCount() > 0) {  // File exists in db table
					res = true;
				}
			}
		} catch (SQLException e) {
		}finally{
			try {
				if((cur != null) && (!cur.isClosed()))
					cur.close();
			} catch (Exception e) {}
		}
		return res;  // Return the boolean status of file
	}  // End of isChecksumExists method
	
	/**
	 * This method returns the cursor which contains filepath and checksum value of all entries
	 * @return
	 */
	public Cursor get_filepath_checksum() {
		// All rows and columns. Returns null on SQLException; the caller must close a returned
		// cursor.
		Cursor cur = null;
		if (!db.isOpen()) {
			db = getDb();
		}
		try {
			cur = db.query("md5info", null, null, null, null, null, null);
		} catch (SQLException e) {}
		
		return cur;
	}  // End of get_filepath_checksum method
	
	private static String escapeLike(String s) {
		return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
	
}   // End of Md5InfoDB class
