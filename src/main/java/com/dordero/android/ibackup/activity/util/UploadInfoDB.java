/*
 * Keeps the uploadinfo table of an SQLite database, whose rows describe files to upload by local
 * path, destination path, file name, MD5, mime code, status code and auto-upload flag. Every
 * method builds a WHERE clause by escaping each value with DatabaseUtils.sqlEscapeString and
 * concatenating the pieces, then runs insert, delete, update or query on the shared db field. That
 * field starts null, so open() must run before anything else; after that, each method reopens a
 * closed handle through getDb(). Query helpers close their own cursors and return counts, path
 * lists, maps or flags, except those returning a Cursor, which the caller must close. The
 * next-file pickers read status 0 rows, and changeUploadStatus_2to0 turns status 2 rows back into
 * status 0 so they can be picked again.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds on DBAdapter, whose getDatabaseHelper() supplies the writable database that open() stores
 * in db.
 */
public class UploadInfoDB extends DBAdapter {

	// Database handle shared by all queries of this helper.
	SQLiteDatabase db = null;

	/**
	 * Leaves db null; the field initializer runs after super(context), so open() is still required
	 * after construction.
	 */
	public UploadInfoDB(Context context) {
		super(context);
	}

	// //////////////////////////////////////////////////////////////////////
	// INSERT
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Insert a new record into the upload table.
	 * 
	 * @param uploadInfoValues
	 */
	public long insertUploadInfo(ContentValues uploadInfoValues) {

		// Reopening here through getDb() keeps a handle that close() shut usable. The same
		// two-line check opens most methods below.
		if (!db.isOpen())
			db = getDb();

		// SQLiteDatabase.insert gives the new row id, or -1 when the insert fails, and that value
		// is returned to the caller.
		long uploadInfo = (int) db.insert("uploadinfo", null,
				uploadInfoValues);

		return uploadInfo;
	}

	// //////////////////////////////////////////////////////////////////////
	// DELETE
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Delete rows from the upload table
	 * 
	 * @param where
	 *            Delete Where Condition
	 * @return Number of deleted rows
	 */
	public long deleteUploadInfo(String where) {
		if (!db.isOpen())
			db = getDb();

		// where is raw SQL passed with no bind arguments, so the caller must quote its own values.
		// A null where makes delete remove every row and return how many went.
		long count = db.delete("uploadinfo", where, null);

		return count;
	}

	/**
	 * Closes the SQLLite Database
	 */
	public void close() {
		// Any exception from close() is printed and swallowed. The field keeps the closed handle
		// rather than null, so the next isOpen() check sees false and reopens through getDb().
		try {
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the DB
	 */
	public void open() {
		// A null handle, or a non-null but closed one, is taken straight from the helper's
		// writable database.
		if (db == null) {
			db = getDatabaseHelper().getWritableDatabase();
		} else if (!db.isOpen())
			db = getDatabaseHelper().getWritableDatabase();
	}

	/**
	 * Returns Database Object.
	 * 
	 * @return DataBase Object
	 */
	public SQLiteDatabase getDb() {
		// open() reassigns the field, so the handle returned is the reopened one. Like the other
		// methods this needs db to be non-null on entry.
		if (!db.isOpen()) {
			open();
		}
		return db;
	}

	/**
	 * Delete Upload Table
	 * 
	 * @return Number of deleted rows
	 */
	public int deleteUploadTable() {
		if (!db.isOpen())
			db = getDb();

		// With a null where clause every row in uploadinfo is removed, and the count is the number
		// of rows the table held.
		int count = db.delete("uploadinfo", null, null);

		return count;
	}

	/**
	 * Delete a pending or failed upload row
	 * 
	 * @return Number of deleted rows
	 */
	public int deleteUploadTableData(String filePath, int uploadfileid) {
		if (!db.isOpen())
			db = getDb();

		// Matches one local path, status 0 or 2, and one _id. The parentheses keep the OR inside,
		// so the path and id terms apply to both statuses. Example: path /a.jpg and id 7 give
		// uploadfilepath='/a.jpg' AND (uploadstatus='0' OR uploadstatus='2') AND _id='7'.
		String where = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filePath)
				+ " AND (uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0")
				+ " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2")
				+ ") AND _id="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(uploadfileid));
		int count = db.delete("uploadinfo", where, null);
		return count;
	}

	public int deleteUploadfileFilepath(String uploadfilepath) {
		if (!db.isOpen())
			db = getDb();

		// Removes every row for this local path, whatever its status, destination or mime.
		String where = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(uploadfilepath);
		int count = db.delete("uploadinfo", where, null);
		return count;
	}
	
	public int deleteUploadfileWithMd5(String md5) {
		if (!db.isOpen())
			db = getDb();

		// Removes every row carrying this checksum, across all paths and destinations.
		String where = "uploadfilemd5="
				+ DatabaseUtils.sqlEscapeString(md5);

		int count = db.delete("uploadinfo", where, null);
		return count;
	}

	public int deleteUploadfileDestnPath_Filename(String destinationPath,
			String filename) {
		if (!db.isOpen())
			db = getDb();
		String where = "";
		// An empty filename, compared ignoring case, widens the delete to every row under
		// destinationPath. Any other name limits it to rows that have both that destination and
		// that name. A null filename throws before any delete runs.
		if (filename.equalsIgnoreCase(""))
			where = "uploaddestpath="
					+ DatabaseUtils.sqlEscapeString(destinationPath);

		else
			where = "uploaddestpath="
					+ DatabaseUtils.sqlEscapeString(destinationPath)
					+ " AND uploadfilename="
					+ DatabaseUtils.sqlEscapeString(filename);

		int count = db.delete("uploadinfo", where, null);
		return count;
	}

	/**
	 * 
	 * To delete the upload files of the given file type and status
	 * 
	 * @param filetype
	 *            file type code
	 * @param status1
	 *            =Status
	 * @param status2
	 *            =second status, ignored if empty
	 * @return
	 */
	public int deleteAllPhotosUploadTable(String filetype, String status1,
			String status2) {
		if (!db.isOpen())
			db = getDb();

		String where = null;
		// An empty status2 drops the second status. Example: ("3","1","") deletes mime '3' rows
		// with status '1', while ("3","0","2") deletes mime '3' rows with status '0' or '2'. A
		// null status2 throws here.
		if (status2.equals("")) {
			where = "uploadfilemime="
					+ DatabaseUtils.sqlEscapeString(filetype)
					+ " AND uploadstatus="
					+ DatabaseUtils.sqlEscapeString(status1);
		} else {
			where = "uploadfilemime="
					+ DatabaseUtils.sqlEscapeString(filetype)
					+ " AND (uploadstatus="
					+ DatabaseUtils.sqlEscapeString(status1)
					+ " OR uploadstatus="
					+ DatabaseUtils.sqlEscapeString(status2) + ")";
		}
		int count = db.delete("uploadinfo", where, null);
		return count;
	}

	public int deletefile_UploadTable(String path, String filetype, String status) {
		if (!db.isOpen())
			db = getDb();
		// Only rows matching all three of path, mime and status are removed.
		String where = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(path) + " AND uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(filetype) + " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status);
		int count = db.delete("uploadinfo", where, null);
		return count;
	}

	public int deletefile_UploadTable_md5(String path, String destpath,
			String filemd5) {
		if (!db.isOpen())
			db = getDb();
		// Only rows matching path, destination and checksum together are removed, so one source
		// file stays listed under its other destinations.
		String where = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(path) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(destpath) + " AND uploadfilemd5="
				+ DatabaseUtils.sqlEscapeString(filemd5);

		int count = db.delete("uploadinfo", where, null);

		return count;
	}

	public int deleteAllUploadTableWithStatus(String status) {
		if (!db.isOpen())
			db = getDb();

		// Removes rows with this status across all mimes and auto-upload flags;
		// deleteUploadTableDataForQuotaFull builds the identical condition.
		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status);

		int count = db.delete("uploadinfo", where, null);
		return count;
	}

	public int deleteUploadTableDataForQuotaFull(String status) {
		if (!db.isOpen())
			db = getDb();

		// Same condition as deleteAllUploadTableWithStatus: every row whose status equals the
		// argument.
		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status);

		int count = db.delete("uploadinfo", where, null);
		return count;
	}

	public int deleteUploadTableDataForAutoupload() {
		// This method has no open check and uses db directly, so db must already be open and
		// non-null.
		String where = "uploadautoupload="
				+ DatabaseUtils.sqlEscapeString("1");
		// Deletes every auto-upload row ('1'), whatever its status or mime.
		int count = db.delete("uploadinfo", where, null);
		return count;
	}

	/**
	 * Delete auto upload files of the given type and status(es)
	 * 
	 * @return
	 */
	public int deleteUploadTableDataForAutouploadwithStatus(String filetype,
			String status1, String status2) {
		// This method also has no open check. It applies the same status1/status2 rule as
		// deleteAllPhotosUploadTable, with uploadautoupload='1' added, so rows with other flags
		// are kept.
		String where = null;
		if (status2.equals("")) {

			where = "uploadfilemime="
					+ DatabaseUtils.sqlEscapeString(filetype)
					+ " AND uploadautoupload="
					+ DatabaseUtils.sqlEscapeString("1")
					+ " AND uploadstatus="
					+ DatabaseUtils.sqlEscapeString(status1);
		} else {
			where = "uploadfilemime="
					+ DatabaseUtils.sqlEscapeString(filetype) + " AND uploadautoupload="
					+ DatabaseUtils.sqlEscapeString("1") + " AND (uploadstatus="
					+ DatabaseUtils.sqlEscapeString(status1) + " OR uploadstatus="
					+ DatabaseUtils.sqlEscapeString(status2) + ")";
		}
		int count = db.delete("uploadinfo", where, null);
		return count;
	}

	// //////////////////////////////////////////////////////////////////////
	// QUERY
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Get All Upload Files
	 * 
	 * @param type
	 * @return
	 */
	public Cursor getAllUploadedFiles(String type) {
		if (!db.isOpen())
			db = getDb();

		Cursor allFile = null;

		// Where Condition to get Files May be Syncing or not yet synced.
		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0")
				+ " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2");

		// The cursor is returned open, sorted by file name ignoring case, and the caller must
		// close it. An SQLException is dropped and null is returned. The condition has no other
		// term, so the OR needs no parentheses, and the type argument does not enter the query.
		try {
			allFile = db.query("uploadinfo", null, where,
					null, null, null, "uploadfilename COLLATE NOCASE");
		} catch (SQLException e) {

		}

		return allFile;
	}

	/**
	 * Only For current Type Boolean Value
	 * 
	 * @return True or False. If True | File sync is still running. False If no
	 *         files to sync
	 */
	public boolean isAllUploadInProgress(String isBackupAll, String FileType) {
		if (!db.isOpen())
			db = getDb();

		Cursor allFile = null;
		boolean returnValue = false;

		// Where Condition to get Files May be Syncing or not yet synced.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0")
				+ " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND isbackupall="
				+ DatabaseUtils.sqlEscapeString(isBackupAll)
				+ " AND uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(FileType);
		// The status pair is bracketed so that isbackupall and mime apply to both statuses. Any
		// matching row gives true; zero rows or an SQLException leave false.
		try {
			allFile = db.query("uploadinfo", null, where,
					null, null, null, null);

			if (allFile.getCount() > 0)
				returnValue = true;

		} catch( SQLException e)
		{
			
		}
		finally {
			// The finally block closes the cursor even when the query or getCount() threw, and
			// ignores any error raised by close.
			try {
				if (allFile != null) {
					if (!allFile.isClosed()) {
						allFile.close();
					}
				}
				allFile = null;

			} catch (Exception e) {
				
			}
		}
		return returnValue;
	}

	/**
	 * Checksum for Uploading file
	 * 
	 * @param destinationPath
	 * @param filename
	 * @return
	 */
	public String getCheckSum(String destinationPath, String filename) {
		if (!db.isOpen())
			db = getDb();
		String where = "uploaddestpath = "
				+ DatabaseUtils.sqlEscapeString(destinationPath)
				+ " AND uploadfilename = "
				+ DatabaseUtils.sqlEscapeString(filename);

		// The query runs outside any try, so an SQLException reaches the caller. The first row's
		// uploadfilemd5 is returned, which may itself be null, and no matching row also gives
		// null.
		Cursor myCursor = db.query("uploadinfo", null, where,
				null, null, null, null);

		String checksum = null;
		if (null != myCursor) {
			if (myCursor.moveToFirst()) {
				checksum = myCursor.getString(myCursor
						.getColumnIndex("uploadfilemd5"));
			}
			myCursor.close();
		}
		return checksum;
	}

	public void deleteCompletedUploadFiles() {
		if (!db.isOpen())
			db = getDb();
		// Removes every status '1' row. An SQLException is swallowed, so the caller gets no sign
		// of failure.
		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("1");
		try {
			db.delete("uploadinfo", where, null);
		} catch (SQLException e) {
			
		}
	}

	/**
	 * query is raw SQL run exactly as given, with no bind arguments. The resulting cursor is
	 * returned open for the caller to close, or null after an SQLException.
	 */
	public Cursor getUploadFilesForSQLiteCursorLoader(String query) {
		Cursor allUploadFiles = null;
		try {
			if (db.isOpen()) {
				allUploadFiles = db.rawQuery(query, null);
			} else {
				// getDb() stores the reopened handle in db as well, so db1 is the same object as
				// the field.
				SQLiteDatabase db1 = getDb();
				allUploadFiles = db1.rawQuery(query, null);
			}
		} catch (SQLException e) {
			
		}
		return allUploadFiles;
	}

	public ArrayList<String> getAllAutoUploadFiles() {
		if (!db.isOpen())
			db = getDb();
		// Selects every auto-upload row ('1') at any status.
		String where = "uploadautoupload="
				+ DatabaseUtils.sqlEscapeString("1");
		ArrayList<String> values = null;
		Cursor myCursor = null;
		try {
			// The list exists before the query, so a failed query or no match both return an empty
			// list rather than null.
			values = new ArrayList<String>();
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					// getCount() > 0 guarantees moveToFirst succeeds, so the do-while always reads
					// at least the first row before moveToNext ends it.
					myCursor.moveToFirst();
					do {
						values.add(myCursor.getString(myCursor
								.getColumnIndex("uploadfilepath")));
					} while (myCursor.moveToNext());
				}

			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
				
			}
		}
		return values;
	}

	public ArrayList<String> getAllAutoUploadFiles_status(String status) {
		if (!db.isOpen())
			db = getDb();
		// The condition is fixed: auto-upload '1' and status '0' or '2'. The status argument does
		// not change which rows are read.
		String where = "uploadautoupload="
				+ DatabaseUtils.sqlEscapeString("1")
				+ " AND (uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0")
				+ " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")";
		ArrayList<String> values = null;
		Cursor myCursor = null;
		try {
			values = new ArrayList<String>();
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					myCursor.moveToFirst();
					do {
						values.add(myCursor.getString(myCursor
								.getColumnIndex("uploadfilepath")));
					} while (myCursor.moveToNext());
				}

			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
				
			}
		}

		return values;
	}

	/**
	 * 
	 * @param filetype
	 * @param status
	 * @return
	 */
	public int getAllAutoUploadFilesCount_type(String filetype, String status) {
		if (!db.isOpen())
			db = getDb();
		int count = 0;
		Cursor myCursor = null;
		// filetype is inserted into the condition as is
		String where = "uploadautoupload="
				+ DatabaseUtils.sqlEscapeString("1") + " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status) + " AND uploadfilemime=" + filetype;
		try {

			// Returns only the row count: 0 when nothing matches or the query throws.
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				count = myCursor.getCount();

			}
		} catch (SQLException e) {
		
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {
				
			}
		}

		return count;

	}

	/**
	 * get upload files count as per the filetype and status of upload file
	 * 
	 * @param type
	 * @param status
	 * @return
	 */
	public int getuploadfilesCount(String type, String status) {

		// There is no open check here, so db must already be open. Both values are escaped, so a
		// mime code passed as "0" matches the string '0'.
		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status) + " AND uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(type);
		Cursor myCursor = null;
		int count = 0;
		try {
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					count = myCursor.getCount();
				}

			}
		} catch (SQLException e) {

			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
			}
		}

		return count;
	}

	public boolean isRunningPathThere_ShutdownCase(String path, String filetype) {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		// Stays true if the query fails
		boolean returnvalue = true;

		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") "
				+ "AND uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(filetype) + " "
				+ "AND uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(path);
		try {
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			// A null cursor or zero rows turn the default true to false. Only a status 0 or 2 row
			// for this exact path and mime keeps it true.
			if (myCursor == null || myCursor.getCount() <= 0) {
				returnvalue = false;
			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {
			}
		}

		return returnvalue;
	}

	public ArrayList<String> getAllImageFiles() {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		ArrayList<String> values = new ArrayList<String>();

		// Lists paths of status 0 or 2 rows with mime code 0. getAllImageFiles_count and
		// getAllAutoCameraPhotosFiles use the same condition, so the count equals this list's size
		// when no rows change in between.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadfilemime=0";
		try {
			values = new ArrayList<String>();
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					myCursor.moveToFirst();
					do {
						values.add(myCursor.getString(myCursor
								.getColumnIndex("uploadfilepath")));
					} while (myCursor.moveToNext());
				}

			}
		} catch (SQLException e) {
		
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {
			
			}
		}

		return values;

	}

	public int getAllImageFiles_count() {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		int count = 0;

		// Same condition as getAllImageFiles, returning only how many rows match.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadfilemime=0";
		try {

			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					count = myCursor.getCount();
				}

			}
		} catch (SQLException e) {
		
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
			}
		}

		return count;
	}

	public ArrayList<String> getAllVideoFiles() {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		ArrayList<String> values = new ArrayList<String>();

		// Same shape as getAllImageFiles with mime code 1; here moveToFirst is also checked before
		// reading.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadfilemime=1";
		try {
			values = new ArrayList<String>();
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					if (myCursor.moveToFirst()) {
						do {
							values.add(myCursor.getString(myCursor
									.getColumnIndex("uploadfilepath")));
						} while (myCursor.moveToNext());
					}
				}
			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {

			}
		}

		return values;
	}

	public int getAllVideoFiles_count() {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		int count = 0;

		// Same condition as getAllVideoFiles, returning only the row count.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadfilemime=1";
		try {

			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					count = myCursor.getCount();
				}

			}
		} catch (SQLException e) {
		
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
			
			}
		}

		return count;
	}

	public ArrayList<String> getAllApkFiles() {
		if (!db.isOpen())
			db = getDb();

		// Lists paths of status 0 or 2 rows with mime code 2.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadfilemime=2";
		ArrayList<String> values = null;
		Cursor myCursor = null;
		try {
			values = new ArrayList<String>();
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					if (myCursor.moveToFirst()) {
						do {
							values.add(myCursor.getString(myCursor
									.getColumnIndex("uploadfilepath")));
						} while (myCursor.moveToNext());
					}
				}
			}
		} catch (SQLException e) {
		
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {
				
			}
		}

		return values;
	}

	public int getAllApkFiles_count() {
		if (!db.isOpen())
			db = getDb();

		// Same condition as getAllApkFiles, returning only the row count.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadfilemime=2";
		int count = 0;
		Cursor myCursor = null;
		try {

			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					count = myCursor.getCount();
				}

			}
		} catch (SQLException e) {
		
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {
				
			}
		}

		return count;
	}

	public ArrayList<String> getAllAutoCameraFiles() {
		if (!db.isOpen())
			db = getDb();

		// Same condition as getAllAutoUploadFiles, auto-upload '1' at any status and any mime,
		// with moveToFirst guarded as well.
		String where = "uploadautoupload="
				+ DatabaseUtils.sqlEscapeString("1");
		ArrayList<String> values = null;
		Cursor myCursor = null;
		try {
			values = new ArrayList<String>();
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					if (myCursor.moveToFirst()) {
						do {
							values.add(myCursor.getString(myCursor
									.getColumnIndex("uploadfilepath")));
						} while (myCursor.moveToNext());
					}
				}

			}
		} catch (SQLException e) {
		
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {
				
			}

		}

		return values;
	}

	public ArrayList<String> getAllAutoCameraPhotosFiles() {
		if (!db.isOpen())
			db = getDb();

		// This is the same condition as getAllImageFiles, status 0 or 2 and mime 0, with no
		// uploadautoupload term, so the list can also include rows that are not auto-uploads.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadfilemime=0";
		ArrayList<String> values = null;
		Cursor myCursor = null;
		try {
			values = new ArrayList<String>();
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					if (myCursor.moveToFirst()) {
						do {
							values.add(myCursor.getString(myCursor
									.getColumnIndex("uploadfilepath")));
						} while (myCursor.moveToNext());
					}
				}

			}
		} catch (SQLException e) {
		
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {
			}
		}

		return values;
	}

	/**
	 * Get only auto upload videos from upload table
	 * 
	 * @return
	 */
	public ArrayList<String> getAllAutoCameraVideosFiles() {
		if (!db.isOpen())
			db = getDb();

		// Auto-upload '1' and mime 1 at any status, so rows at status '1' are listed too.
		String where = "uploadautoupload="
				+ DatabaseUtils.sqlEscapeString("1") + " AND uploadfilemime=1";
		ArrayList<String> values = null;
		Cursor myCursor = null;
		try {
			values = new ArrayList<String>();
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					if (myCursor.moveToFirst()) {
						do {
							values.add(myCursor.getString(myCursor
									.getColumnIndex("uploadfilepath")));
						} while (myCursor.moveToNext());
					}
				}

			}
		} catch (SQLException e) {
		
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {
				
			}
		}

		return values;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// count of pending files for photos, video, apk, etc.
	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	public int getAllFiles_mime(String autoupload, String status, String mime) {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		int count = 0;

		// Counts status 0 or 2 rows for one auto-upload flag and one mime. Example: ("1","0","1")
		// counts pending-style auto-upload rows of mime '1'.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadautoupload="
				+ DatabaseUtils.sqlEscapeString(autoupload)
				+ " AND uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(mime);
		try {

			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					count = myCursor.getCount();
				}

			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
			}
		}
		return count;
	}

	public int getAllFiles(String status, String autoupload) {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		int count = 0;

		// Counts status 0 or 2 rows with the given auto-upload flag across all mimes. The value of
		// the status argument does not enter the condition.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadautoupload="
				+ DatabaseUtils.sqlEscapeString(autoupload);
		try {

			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					count = myCursor.getCount();
				}

			}
		} catch (SQLException e) {
		
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
			}
		}
		return count;
	}

	public ArrayList<String> getAllOtherFiles() {
		if (!db.isOpen())
			db = getDb();

		ArrayList<String> values = null;
		Cursor myCursor = null;
		// Lists paths of status 0 or 2 rows with mime code 3.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadfilemime=3";
		try {
			values = new ArrayList<String>();
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					if (myCursor.moveToFirst()) {
						do {
							values.add(myCursor.getString(myCursor
									.getColumnIndex("uploadfilepath")));
						} while (myCursor.moveToNext());
					}
				}

			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {
			}
		}

		return values;
	}

	public int getAllOtherFiles_count() {
		if (!db.isOpen())
			db = getDb();

		int count = 0;
		Cursor myCursor = null;
		// Same condition as getAllOtherFiles, returning only the row count.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadfilemime=3";
		try {
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					count = myCursor.getCount();
				}

			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {
			}
		}

		return count;
	}

	public ArrayList<String> getAllMusicFiles() {
		if (!db.isOpen())
			db = getDb();

		// Lists paths of status 0 or 2 rows with mime code 4.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadfilemime=4";
		ArrayList<String> values = null;
		Cursor myCursor = null;
		try {
			values = new ArrayList<String>();
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					// moveToFirst is not checked here, but getCount() > 0 ensures that it
					// succeeds.
					myCursor.moveToFirst();
					do {
						values.add(myCursor.getString(myCursor
								.getColumnIndex("uploadfilepath")));
					} while (myCursor.moveToNext());
				}

			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
				myCursor = null;
			} catch (Exception e) {
			}
		}

		return values;
	}

	public int getAllMusicFiles_count() {
		if (!db.isOpen())
			db = getDb();

		// Same condition as getAllMusicFiles, returning only the row count.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")"
				+ " AND uploadfilemime=4";
		int count = 0;
		Cursor myCursor = null;
		try {

			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					count = myCursor.getCount();
				}

			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
			}
		}

		return count;
	}

	public int getTotalFileForUpload() {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		int count = 0;

		// Counts every status 0 or 2 row across all mimes and flags, so it equals the sum of the
		// per-mime counts only if no rows use other mime codes.
		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2");

		try {

			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					count = myCursor.getCount();
				}

			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
			}
		}
		return count;
	}

	/**
	 * To get total no. of files with the given status or status 2
	 * 
	 * @param status
	 * @return
	 */
	public int getFilesForUploadCount(String status) {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		int count = 0;
		// status 2 is always included. Example: status '0' counts rows at 0 or 2, and status '1'
		// counts rows at 1 or 2. No other term follows, so the bare OR is not bracketed.
		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status) + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2");
		try {
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					count = myCursor.getCount();
				}

			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
			}
		}
		return count;
	}

	/**
	 * To get the destination path stored for a local file path
	 * 
	 * @param filepath
	 * @return
	 */
	public String getDestinationPathFromUploadInfo(String filepath) {
		if (!db.isOpen())
			db = getDb();

		String where = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath);

		String destpath = null;
		Cursor myCursor = null;
		try {
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
			// The query has no ORDER BY, so when a path has several rows, which destination comes
			// back is up to SQLite. No row or an SQLException gives null.
			if (myCursor != null && myCursor.getCount() > 0
					&& myCursor.moveToFirst()) {
				destpath = myCursor.getString(myCursor
						.getColumnIndex("uploaddestpath"));
			}
		} catch (SQLException e) {

		} finally {
			try {
				if (null != myCursor) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
			} catch (Exception e) {
			}
		}

		return destpath;
	}

	public Cursor getFilePathForStatus_Filetype(String status, String filetype) {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		String where = "uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(filetype) + " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status);
		try {
			// The cursor is returned open for the caller to iterate and close. An SQLException is
			// dropped and null is returned.
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);
		} catch (SQLException e) {

		}
		return myCursor;
	}

	// //////////////////////////////////////////////////////////////////////////
	// status change
	// ///////////////////////////////////////////////////////////////////////////
	/**
	 * Set the upload date time and status of a file
	 * 
	 * @param filepath
	 * @param dateTime
	 * @param status
	 * @param destinationPath
	 * @return
	 */
	public boolean updateUploadDateTime(String filepath, String dateTime,
			String status, String destinationPath) {
		if (!db.isOpen())
			db = getDb();

		// Every row with this path and destination gets the date and status. The result is true
		// when at least one row changed and false when none matched.
		String where = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(destinationPath);

		ContentValues values = new ContentValues();
		values.put("uploaddatetime", dateTime);
		values.put("uploadstatus", status);

		if (db.update("uploadinfo", values, where,
				null) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Move files of the given type from status 3 to the given status
	 * 
	 * @param filepath
	 * @param status
	 * @param destinationPath
	 * @param mime
	 * @return
	 */
	public boolean updateUploadStatus(String filepath, String status,
			String destinationPath, String mime) {
		if (!db.isOpen())
			db = getDb();

		ContentValues values = new ContentValues();
		values.put("uploadstatus", status);

		// Only mime and status '3' select rows, so every status-3 row of that mime takes the new
		// status, whatever its path or destination. The filepath and destinationPath arguments are
		// not in the condition.
		String where = "uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(mime) + " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString("3");
		if (db.update("uploadinfo", values, where,
				null) > 0) {
			return true;
		} else {
			return false;
		}
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Progress file
	// /////////////////////////////////////////////////////////////////////////////

	/**
	 * To get the next file from sqlite for upload
	 * 
	 * @return
	 */
	public String getNextUploadFilePath() {
		if (!db.isOpen())
			db = getDb();

		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0");

		String filepath = null;
		Cursor myCursor = null;
		try {
			// Only status '0' rows qualify. Rows with the larger isphoto value come first, and
			// ties go to the smallest _id. Example: status-0 rows (_id 4, isphoto 0) and (_id 9,
			// isphoto 1) give _id 9's path. No row gives null.
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, "isphoto DESC, _id");
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					myCursor.moveToFirst();
					filepath = myCursor.getString(myCursor
							.getColumnIndex("uploadfilepath"));
					Log.v("Path", filepath);
				}

			}
		} catch (SQLException e) {
			
		} finally {

			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
			}
		}

		return filepath;
	}

	/**
	 * To get the next file details from sqlite for upload
	 * 
	 * @return
	 */
	public HashMap<String, String> getNextUploadFilePathDetails() {
		if (!db.isOpen())
			db = getDb();

		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0");

		HashMap<String, String> tempmap = null;
		Cursor myCursor = null;
		try {
			// Same selection and order as getNextUploadFilePath, but it returns both path and
			// destination under the keys filepath and destpath. It returns null, not an empty map,
			// when nothing qualifies or the query throws.
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, "isphoto DESC, _id");
			String filepath;
			String destpath;
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					myCursor.moveToFirst();
					filepath = myCursor.getString(myCursor
							.getColumnIndex("uploadfilepath"));
					destpath = myCursor.getString(myCursor
							.getColumnIndex("uploaddestpath"));
					tempmap = new HashMap<String, String>();
					tempmap.put("filepath", filepath);
					tempmap.put("destpath", destpath);
				}
			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (myCursor != null) {

					// This finally closes the cursor without the isClosed check the siblings use;
					// any error from close is ignored.
					myCursor.close();
				}
			} catch (Exception e) {
			}
		}
		return tempmap;
	}

	/**
	 * To get the next file from sqlite for upload based on the filetype
	 * 
	 * @param mime
	 *            : file type whether Photos, video, document, music etc
	 * 
	 * @return
	 */
	public String getNextUploadFilePath_mimetype(String mime) {
		if (!db.isOpen())
			db = getDb();

		// Unlike the two pickers above, status 2 rows qualify as well as status 0, limited to the
		// given mime, and the order is still isphoto DESC then _id.
		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(mime);
		String filepath = null;
		Cursor myCursor = null;
		try {
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, "isphoto DESC, _id");

			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					myCursor.moveToFirst();
					filepath = myCursor.getString(myCursor
							.getColumnIndex("uploadfilepath"));
					Log.v("Path", filepath);
				}

			}
		} catch (SQLException e) {
			
		} finally {

			try {
				if (myCursor != null) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}

				myCursor = null;
			} catch (Exception e) {
			}
		}

		return filepath;
	}

	/**
	 * To get the upload status from sqlite for a particular file path
	 * 
	 * @return
	 */
	public String getDownloadStatusForPath(String filepath) {
		if (!db.isOpen())
			db = getDb();

		String where = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath);

		String status = null;
		Cursor myCursor = null;
		try {
			// There is no ORDER BY, so for a path with several rows the status returned is from
			// whichever row SQLite yields first; no row gives null.
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);

			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					myCursor.moveToFirst();
					status = myCursor.getString(myCursor
							.getColumnIndex("uploadstatus"));
				}

			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (null != myCursor) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
			} catch (Exception e) {
			}
		}

		return status;
	}

	public HashMap<String, String> getFileDetailsForPath(String filepath,
			String status) {
		if (!db.isOpen())
			db = getDb();

		Cursor cursor = null;

		// The map is created up front, so a missing row or a failed query returns an empty map,
		// never null.
		HashMap<String, String>filedetailsmap = new HashMap<String, String>();
		String where = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath) + " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status);
		try {
			// Ordering by _id makes the lowest-id row for this path and status the one reported.
			cursor = db.query("uploadinfo", null, where,
					null, null, null, "_id");
			int fileNameID, fileSizeID, destinationPathID, fileorntID, filemd5ID, uploaddateummID, fileMimeID;
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();

					fileNameID = cursor.getColumnIndex("uploadfilename");
					fileSizeID = cursor.getColumnIndex("uploadfilesize");
					destinationPathID = cursor
							.getColumnIndex("uploaddestpath");
					fileorntID = cursor
							.getColumnIndex("uploadfileornt");
					filemd5ID = cursor.getColumnIndex("uploadfilemd5");
					uploaddateummID = cursor
							.getColumnIndex("uploaddatetime");
					fileMimeID = cursor.getColumnIndex("uploadfilemime");

					// Map keys differ from the column names: uploaddestpath is stored as
					// uploadpath and uploaddatetime as filedate, and callers must use these keys.
					filedetailsmap.put("filename", cursor.getString(fileNameID));
					filedetailsmap.put("filesize", cursor.getString(fileSizeID));
					filedetailsmap.put("uploadpath", cursor.getString(destinationPathID));
					filedetailsmap.put("fileornt", cursor.getString(fileorntID));
					filedetailsmap.put("filemd5", cursor.getString(filemd5ID));
					filedetailsmap.put("filedate", cursor.getString(uploaddateummID));
					filedetailsmap.put("uploadfilemime", cursor.getString(fileMimeID));
				}
			}
		} catch (SQLException e) {
		
		} finally {

			try {
				if (cursor != null) {
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
				cursor = null;
			} catch (Exception e) {
			}
		}

		return filedetailsmap;
	}

	public boolean isFilePresent(String filePath, String status,
			String destinationPath) {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		boolean isFilePresentValue = false;

		// The result is true when any row matches destination, status and path together.
		String where = "uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(destinationPath) + " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status) + " AND uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filePath);
		try {

			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);

			if (myCursor != null) {
				// The result of moveToFirst is ignored; getCount() alone decides the result. Any
				// Exception, not just SQLException, is caught and printed, leaving false.
				myCursor.moveToFirst();
				if (myCursor.getCount() > 0) {
					isFilePresentValue = true;
				}
			}
		} catch (Exception e) {
			System.out.println("error in query :::" + e);
		} finally {
			if (myCursor != null && !myCursor.isClosed()) {
				myCursor.close();
				myCursor = null;
			}
		}

		return isFilePresentValue;

	}

	public boolean isFilePresentinDbWithUploadPathChecksum(String upload_path,
			String fileCheckSum, String status) {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		boolean isFilePresentValue = false;

		// The condition holds only checksum and destination path, so a matching row at any status
		// makes this true. The status argument is not used in the query.
		String where = "uploadfilemd5="
				+ DatabaseUtils.sqlEscapeString(fileCheckSum) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(upload_path);
		try {

			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);

			if (myCursor != null) {
				myCursor.moveToFirst();
				if (myCursor.getCount() > 0) {
					isFilePresentValue = true;
				}
			}
		} catch (Exception e) {

		} finally {
			if (myCursor != null && !myCursor.isClosed()) {
				myCursor.close();
				myCursor = null;
			}
		}

		return isFilePresentValue;

	}

	public boolean isFilePresentinDbWithFilename(String filename,
			String status, String destinationPath) {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		boolean isFilePresentValue = false;

		// True when a row has this file name, status and destination. Errors are swallowed and
		// leave false.
		String where = "uploadfilename="
				+ DatabaseUtils.sqlEscapeString(filename) + " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(destinationPath);
		try {

			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);

			if (myCursor != null) {
				myCursor.moveToFirst();
				if (myCursor.getCount() > 0) {
					isFilePresentValue = true;
				}
			}
		} catch (Exception e) {

		} finally {
			if (null != myCursor && !myCursor.isClosed()) {
				myCursor.close();
				myCursor = null;
			}
		}

		return isFilePresentValue;
	}

	public boolean isFilePresentinDbWithFilename(String filename,
			String destinationPath) {
		if (!db.isOpen())
			db = getDb();

		Cursor myCursor = null;
		boolean isFilePresentValue = false;

		// This overload drops the status term, so a row at any status under that destination
		// counts.
		String where = "uploadfilename="
				+ DatabaseUtils.sqlEscapeString(filename) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(destinationPath);
		try {

			myCursor = db.query("uploadinfo", null, where,
					null, null, null, null);

			if (myCursor != null) {
				myCursor.moveToFirst();
				if (myCursor.getCount() > 0) {
					isFilePresentValue = true;
				}
			}
		} catch (Exception e) {

		} finally {
			if (null != myCursor && !myCursor.isClosed()) {
				myCursor.close();
				myCursor = null;
			}
		}

		return isFilePresentValue;

	}

	public String getUploadId(String uploadfilepath) {
		if (!db.isOpen())
			db = getDb();

		String where = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(uploadfilepath);

		String uploadid = null;
		Cursor myCursor = null;
		try {
			// Ordered by _id, so the uploadid of the oldest row for the path is returned. No row
			// or an SQLException gives null.
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, "_id");
			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					myCursor.moveToFirst();
					uploadid = myCursor.getString(myCursor
							.getColumnIndex("uploadid"));
				}
			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (null != myCursor) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
			} catch (Exception e) {
			}
		}
		return uploadid;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// Returns the first pending file path, or null if none
	// /////////////////////////////////////////////////////////////////////////////
	public String isUploadIdExists() {
		if (!db.isOpen())
			db = getDb();

		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0");

		String filepath = null;
		Cursor myCursor = null;
		try {
			// This picks the first status '0' row by _id only, unlike getNextUploadFilePath's
			// isphoto-first order, so the two can name different files when isphoto values differ.
			myCursor = db.query("uploadinfo", null, where,
					null, null, null, "_id");

			if (myCursor != null) {
				if (myCursor.getCount() > 0) {
					myCursor.moveToFirst();
					filepath = myCursor.getString(myCursor
							.getColumnIndex("uploadfilepath"));
				}

			}
		} catch (SQLException e) {
			
		} finally {
			try {
				if (null != myCursor) {
					if (!myCursor.isClosed()) {
						myCursor.close();
					}
				}
			} catch (Exception e) {
			}
		}

		return filepath;
	}

	public int updateRow(String filePath, ContentValues updateValues) {

		if (!db.isOpen())
			db = getDb();
		String where = "uploadfilepath = "
				+ DatabaseUtils.sqlEscapeString(filePath);

		// Updates every row with this path, across destinations and statuses, and returns how many
		// rows changed (0 when none matched).
		return db.update("uploadinfo", updateValues, where,
				null);
	}

	public UploadStatus getUploadIdForfilepath(String path, String status) {
		if (!db.isOpen())
			db = getDb();
		// The row must have this path and a status different from the argument. Example: status
		// '1' finds a row at '0' or '2' but not one at '1'.
		String where = "uploadfilepath = "
				+ DatabaseUtils.sqlEscapeString(path);

		where += " AND uploadstatus <> "
				+ DatabaseUtils.sqlEscapeString(status);
		// The query runs outside any try, so an SQLException reaches the caller. The cursor is
		// closed unconditionally afterwards.
		Cursor myCursor = db.query("uploadinfo", null, where,
				null, null, null, null);

		UploadStatus uploadStatus = null;
		if (null != myCursor) {
			if (myCursor.moveToFirst()) {
				// An UploadStatus is built only when a row exists; otherwise null is returned.
				uploadStatus = new UploadStatus();
				uploadStatus.uploadID = myCursor.getString(myCursor
						.getColumnIndex("uploadid"));
				uploadStatus.uploadAuth = myCursor.getString(myCursor
						.getColumnIndex("uploadauth"));
			}
		}

		myCursor.close();
		return uploadStatus;
	}

	public Boolean getmd5FromUploadDb(String filename, String destpath) {
		if (!db.isOpen())
			db = getDb();
		boolean boo = false;
		String checksum = null;
		String where = "uploadfilename = "
				+ DatabaseUtils.sqlEscapeString(filename) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(destpath);

		// The first matching row's checksum is read and the cursor is closed. When no row exists
		// the checksum becomes "", which leads below to a false result.
		Cursor myCursor = db.query("uploadinfo", null, where,
				null, null, null, null);
		if (null != myCursor && myCursor.moveToFirst()) {
			checksum = myCursor.getString(myCursor
					.getColumnIndex("uploadfilemd5"));
			myCursor.close();
		} else {
			checksum = "";
		}

		// No row yet: insert a placeholder with an empty checksum
		if (null == myCursor || myCursor.getCount() == 0) {
			// The placeholder row has an empty checksum and status '1', so a later call for the
			// same name and destination finds it and again sees "".
			ContentValues values = new ContentValues();
			values.put("uploadfilename", filename);
			values.put("uploaddestpath", destpath);
			values.put("uploadfilemd5", "");
			values.put("uploadstatus", "1");
			insertUploadInfo(values);
		}

		if (null != myCursor && !myCursor.isClosed()) {
			myCursor.close();
		}

		// Result cases: a stored md5 "ab12" gives true, a stored "" gives false, a stored NULL
		// gives true because checksum is null, and no row gives false after the placeholder is
		// inserted.
		if (null == checksum || !checksum.equalsIgnoreCase("")) {
			boo = true;
		}

		return boo;
	}

	public Boolean getStatus(String filename, String destinationPath) {
		if (!db.isOpen())
			db = getDb();
		String where = "uploadfilename = "
				+ DatabaseUtils.sqlEscapeString(filename) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(destinationPath);

		Cursor myCursor = db.query("uploadinfo", null, where,
				null, null, null, null);
		Boolean boo = false;
		if (null != myCursor) {
			if (myCursor.moveToFirst()) {
				myCursor.getString(myCursor
						.getColumnIndex("uploadfilename"));
				String status = myCursor.getString(myCursor
						.getColumnIndex("uploadstatus"));
				// Only status '1', compared ignoring case, gives true. Any other status or no
				// matching row gives false. The uploadfilename value read above is discarded.
				if (status.equalsIgnoreCase("1")) {
					boo = true;
				} else {
					boo = false;
				}
			}
		}

		if (null != myCursor) {
			if (!myCursor.isClosed()) {
				myCursor.close();
			}
		}
		return boo;
	}

	public Boolean checkMd5Exists(String upladPath, String md5) {
		if (!db.isOpen())
			db = getDb();
		String where = "uploadfilemd5 = "
				+ DatabaseUtils.sqlEscapeString(md5) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(upladPath);

		Cursor myCursor = db.query("uploadinfo", null, where,
				null, null, null, null);
		Boolean boo = false;
		if (null != myCursor) {
			if (myCursor.moveToFirst()) {
				// moveToFirst succeeding already means the count is above 0, so the result is true
				// exactly when some row has this md5 under this destination.
				if (myCursor.getCount() > 0)
					boo = true;
				else
					boo = false;
			}
		}

		if (null != myCursor) {
			if (!myCursor.isClosed()) {
				myCursor.close();
			}
		}
		return boo;
	}

	public Boolean checkSizeExists(String upladPath, String size) {
		if (!db.isOpen())
			db = getDb();
		String where = "uploadfilesize = "
				+ DatabaseUtils.sqlEscapeString(size) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(upladPath);

		Cursor myCursor = db.query("uploadinfo", null, where,
				null, null, null, null);
		Boolean boo = false;
		if (null != myCursor) {
			if (myCursor.moveToFirst()) {
				// The size is escaped and compared as a string, and the result is true exactly
				// when some row under this destination has that size.
				if (myCursor.getCount() > 0)
					boo = true;
				else
					boo = false;
			}
		}

		if (null != myCursor) {
			if (!myCursor.isClosed()) {
				myCursor.close();
			}
		}
		return boo;
	}

	public Boolean getmd5FromUploadDb_AutoUpload(String filename,
			String destpath) {
		if (!db.isOpen())
			db = getDb();
		boolean boo = false;
		String checksum = null;
		String where = "uploadfilename = "
				+ DatabaseUtils.sqlEscapeString(filename) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(destpath);

		Cursor myCursor = db.query("uploadinfo", null, where,
				null, null, null, null);
		if (null != myCursor) {
			if (myCursor.moveToFirst()) {
				checksum = myCursor.getString(myCursor
						.getColumnIndex("uploadfilemd5"));
				myCursor.getString(myCursor
						.getColumnIndex("uploadstatus"));
				boo = false;
				// True only when the first matching row has a non-null, non-empty md5. Unlike
				// getmd5FromUploadDb, no placeholder row is inserted when nothing matches.
				if (checksum != null && !checksum.equalsIgnoreCase("")) {
					boo = true;
				}
			}
		}

		if (null != myCursor) {
			if (!myCursor.isClosed()) {
				myCursor.close();
			}
		}
		return boo;
	}

	public String getmd5FromUploadDb_AutoUpload_String(String filename,
			String destpath) {
		if (!db.isOpen())
			db = getDb();

		String checksum = null;
		String where = "uploadfilename = "
				+ DatabaseUtils.sqlEscapeString(filename) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(destpath);

		Cursor myCursor = db.query("uploadinfo", null, where,
				null, null, null, null);
		// Returns one of three strings: "true" for a non-empty md5, "false" for an empty or NULL
		// md5, and "null" when there is no row or no cursor.
		String md5 = "null";
		if (null != myCursor) {
			if (myCursor.moveToFirst()) {
				checksum = myCursor.getString(myCursor
						.getColumnIndex("uploadfilemd5"));
				myCursor.getString(myCursor
						.getColumnIndex("uploadstatus"));
				if (checksum != null && !checksum.equalsIgnoreCase("")) {
					md5 = "true";
				} else {
					md5 = "false";
				}
			} else {
				md5 = "null";
			}
		}

		if (null != myCursor) {
			if (!myCursor.isClosed()) {
				myCursor.close();
			}
		}
		return md5;
	}

	public void DropUploadtableForUsername(String username) {
		if (!db.isOpen())
			db = getDb();
		// Clear the upload table if it has no rows for this username
		String where = "uploadusername = "
				+ DatabaseUtils.sqlEscapeString(username);

		Cursor myCursor = db.query("uploadinfo", null, where,
				null, null, null, null);
		if (null != myCursor && myCursor.moveToFirst()) {
			myCursor.getString(myCursor
					.getColumnIndex("uploadusername"));
		} else {
			// When no row carries this username, deleteUploadTable removes every row in the table,
			// whatever user the rows belong to. A single matching row leaves the whole table
			// intact.
			deleteUploadTable();
		}

		if (null != myCursor) {
			if (!myCursor.isClosed()) {
				myCursor.close();
			}
		}
	}

	/**
	 * Change the Upload file status
	 * 
	 * @param filepath
	 * @param status
	 * @param to
	 *            destination path
	 */
	public void changeUploadStatus(String filepath, String status, String to) {
		if (!db.isOpen())
			db = getDb();

		ContentValues updateValues = new ContentValues();
		updateValues.put("uploadstatus", status);
		String where = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath) + " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(to);

		// Every row with this path and destination gets the new status. The count of changed rows
		// is discarded, so a path that matches nothing passes silently.
		db.update("uploadinfo", updateValues, where, null);
	}

	/**
	 * Change the upload file status from 2 to 0
	 */
	public void changeUploadStatus_2to0() {
		if (!db.isOpen())
			db = getDb();

		ContentValues updateValues = new ContentValues();
		updateValues.put("uploadstatus", "0");
		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2");

		// Every status '2' row becomes '0', which makes those rows eligible again for
		// getNextUploadFilePath, getNextUploadFilePathDetails and isUploadIdExists, since those
		// read only status '0'.
		db.update("uploadinfo", updateValues, where, null);
	}

}
