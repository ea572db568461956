/*
 * Keeps rows about file uploads in one content provider table and reads, counts, updates and
 * deletes them through the content resolver. Each method builds its own WHERE clause from escaped
 * literals and makes its own provider call. Query methods read what they need and close the cursor
 * before returning, except getRecords and getUploadPhotosForAfterUpload, which return the open
 * cursor. Rows are picked mainly by source path, destination path, mime value and uploadstatus,
 * and many lookups take rows whose status is '0' or '2'. The only shared state is the Context, so
 * calls may come in any order, but checkAllUploadRecords can empty the whole table.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import app.backup.UploadInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data access for the upload table behind MyIBackupProvider.uploadInfoUri. Values go into the
 * clauses as quoted literals through DatabaseUtils.sqlEscapeString rather than as selection
 * arguments. That call wraps a value in single quotes and doubles inner quotes, so it's becomes
 * 'it''s'.
 */
public class UploadDao extends BaseDataStore {

	/**
	 * Every method gets its content resolver from this Context, which is also passed to the base
	 * class constructor.
	 */
	Context context;

	public UploadDao(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Returns the uploadfilepath of the first row with status '0' or '2' and the given mime, or
	 * null when nothing matches or the query throws SQLException.
	 */
	public String getFirstRecord(String mimeType) {

		String path = null;
		Cursor cursor = null;
		String condition = null;

		// The parentheses keep the OR inside the status test. AND binds tighter than OR, so
		// without them "status='0' OR status='2' AND mime=x" would match every status '0' row of
		// any mime.
		condition = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")";

		condition += " AND uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(mimeType);

		try {
			// The sort puts higher isphoto values first and breaks ties by lowest _id. With rows
			// (_id 5, isphoto 1) and (_id 2, isphoto 0), the path of _id 5 is returned.
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, condition, null,
					"isphoto DESC, _id");

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				path = cursor.getString(cursor
						.getColumnIndex("uploadfilepath"));
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		} catch (SQLException e) {

		}

		return path;
	}

	/**
	 * True when at least one row has both the given uploadautoupload value and the given mime;
	 * false when nothing matches or on SQLException.
	 */
	public boolean checkExists(String autoUpload, String mimeType) {

		Cursor cursor = null;
		String condition = null;
		boolean isExist = false;

		condition = "uploadautoupload="
				+ DatabaseUtils.sqlEscapeString(autoUpload);

		condition += " AND uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(mimeType);

		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, condition, null,
					null);

			if (cursor != null && cursor.getCount() > 0) {
				isExist = true;
			}

		} catch (SQLException e) {

		} finally {
			// The finally block closes the cursor on every path, and the inner catch stops a
			// failing close from replacing the result.
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return isExist;
	}

	/**
	 * Counts rows with status '0' or '2' across all mimes. The clause needs no parentheses because
	 * the OR is the whole condition.
	 */
	public int getNumPending() {

		Cursor cursor = null;
		int numRecords = 0;
		String condition = null;

		condition = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2");

		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, condition, null,
					null);

			if (cursor != null && cursor.getCount() > 0) {
				numRecords = cursor.getCount();
			}
		} catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return numRecords;
	}

	/**
	 * Counts rows that match one exact status and one exact mime. moveToFirst returns false on an
	 * empty cursor, so the count stays 0 in that case.
	 */
	public int getNumPendingUploads(String status, String mime_type) {

		Cursor cursor = null;
		int numRecords = 0;
		String condition = null;

		condition = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status);

		condition += " AND uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(mime_type);

		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, condition, null,
					null);

			if (cursor != null && cursor.moveToFirst()) {
				numRecords = cursor.getCount();
			}
		} catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return numRecords;
	}

	/**
	 * The caller's projection, selection, arguments and sort order go to the provider unchanged,
	 * so here the selection may use ? placeholders. The caller owns the returned cursor and must
	 * close it. Null is returned on SQLException.
	 */
	public Cursor getRecords(String username, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, projection,
					selection, selectionArgs, sortOrder);

			System.out.println("Cursor count :::" + cursor.getCount());
		} catch (SQLException e) {

		}

		return cursor;
	}

	/**
	 * Fills uploadId and uploadAuth from the first row with the given path whose status is not
	 * equal to status, and returns null when there is no such row. There is no catch, so a query
	 * exception reaches the caller after finally closes the cursor.
	 */
	public UploadInfo getUploadInfoRecord(String filepath, String status) {

		String where = null;
		Cursor cursor = null;
		UploadInfo uploadInfo = null;

		where = "uploadfilepath = "
				+ DatabaseUtils.sqlEscapeString(filepath);

		where += " AND uploadstatus <> "
				+ DatabaseUtils.sqlEscapeString(status);

		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, where, null,
					null);

			if (cursor != null && cursor.moveToFirst()) {
				uploadInfo = new UploadInfo();
				uploadInfo.uploadId = cursor.getString(cursor
						.getColumnIndex("uploadid"));
				uploadInfo.uploadAuth = cursor.getString(cursor
						.getColumnIndex("uploadauth"));
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return uploadInfo;
	}

	/**
	 * True only when the first row for this filename and destination path has a non-empty
	 * uploadfilemd5. False when no row matches. The query is outside any try, so its exceptions go
	 * to the caller.
	 */
	public Boolean getUploadStatus(String filename, String dpath) {

		String where = null;
		Cursor cursor = null;
		Boolean status = false;
		where = "uploadfilename = "
				+ DatabaseUtils.sqlEscapeString(filename);

		where += " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(dpath);

		cursor = context.getContentResolver().query(
				MyIBackupProvider.uploadInfoUri, null, where, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			String filemd5 = cursor
					.getString(cursor
							.getColumnIndex(("uploadfilemd5")));

			String s_status = cursor
					.getString(cursor
							.getColumnIndex(("uploadstatus")));

			if (!filemd5.equalsIgnoreCase("")) {
				status = true;
			} else
				status = false;

		} else {

			status = false;
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return status;
	}

	/**
	 * Inserts the values as a new row. The Uri that insert returns is not kept.
	 */
	public void insertUploadInfoRecord(ContentValues values) {

		context.getContentResolver().insert(
				MyIBackupProvider.uploadInfoUri, values);

	}

	/**
	 * True when a row with status '0' or '2' also has the given isbackupall and mime values.
	 */
	public boolean checkRecordIfSame(String isBackupAll, String uploadFileMIME) {
		Cursor cursor = null;
		boolean check = false;
		String condition = null;
		// The status pair is grouped as in getFirstRecord, so isbackupall and mime apply to both
		// statuses.
		condition = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND isbackupall="
				+ DatabaseUtils.sqlEscapeString(isBackupAll) + " AND uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(uploadFileMIME);
		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, condition, null,
					null);

			if (cursor.getCount() > 0) {
				check = true;
			}

		} catch (SQLException e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		return check;

	}

	/**
	 * True when at least one row matches destination path, status and source path together. Any
	 * exception is printed and leaves the result false.
	 */
	public boolean checkRecord(String filepath, String filestatus, String dpath) {
		String where = null;
		boolean check = false;
		Cursor cursor = null;

		where = "uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(dpath);
		where += " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(filestatus);
		where += " AND uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath);

		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, where, null,
					null);

			if (cursor != null) {

				cursor.moveToFirst();
				// The result depends only on getCount, so the earlier moveToFirst does not affect
				// it.
				if (cursor.getCount() > 0) {
					check = true;
				}
			}
		}

		catch (Exception e) {
			System.out.println("error in query :::" + e);
		}

		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return check;
	}

	/**
	 * Same test as checkRecord, but by filename instead of source path.
	 */
	public boolean checkRecordByFileName(String filename, String filestatus,
			String dpath) {

		String where = null;
		boolean check = false;

		Cursor cursor = null;

		where = "uploadfilename="
				+ DatabaseUtils.sqlEscapeString(filename);
		where += " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(filestatus);
		where += " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(dpath);

		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, where, null,
					null);

			if (cursor != null) {

				cursor.moveToFirst();

				if (cursor.getCount() > 0) {
					check = true;
				}
			}
		}

		catch (Exception e) {
			// Returning from the catch still runs finally, so the cursor is closed before false
			// comes back.
			return check;
		}

		finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return check;

	}

	/**
	 * True when some row has both this md5 and this destination path. False on no match or on any
	 * exception.
	 */
	public boolean checkRecordByMD5(String dpath, String filemd5, String filestatus) {

		String condition = null;
		boolean check = false;
		Cursor cursor = null;
		condition = "uploadfilemd5="
				+ DatabaseUtils.sqlEscapeString(filemd5);
		condition += " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(dpath);

		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, condition, null,
					null);

			if (cursor != null) {
				cursor.moveToFirst();

				if (cursor.getCount() > 0) {
					check = true;
				}
			}
		} catch (Exception e) {
			return check;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return check;
	}

	/**
	 * Updates every row with this source path, whatever its destination. Returns the row count the
	 * provider reports as changed.
	 */
	public int updateUploadInfoRecord(String filePath, ContentValues values) {
		String whereClause = null;
		whereClause = "uploadfilepath = "
				+ DatabaseUtils.sqlEscapeString(filePath);
		int output = context.getContentResolver().update(
				MyIBackupProvider.uploadInfoUri, values, whereClause, null);

		return output;

	}

	/**
	 * Sets uploadstatus on rows that match both source path and destination path. Returns true
	 * when the provider reports at least one row changed.
	 */
	public boolean updateUploadStatus(String filepath, String filename,
			String status, String destpath) {
		boolean updateflag = true;
		ContentValues values = new ContentValues();
		values.put("uploadstatus", status);
		String condition = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath);
		condition += " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(destpath);
		int output = context.getContentResolver().update(
				MyIBackupProvider.uploadInfoUri, values, condition, null);

		return updateflag = (output > 0) ? true : false;

	}

	/**
	 * Changes only rows with the given mime whose status is currently '3'. For example, status "0"
	 * turns the mime's '3' rows into '0' rows, which the '0'/'2' lookups then pick up.
	 */
	public boolean updateUploadByFileMime(String filepath, String status,
			String destpath, String filemime) {

		boolean updateflag = false;
		ContentValues values = new ContentValues();
		values.put("uploadstatus", status);
		String condition = "uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(filemime);
		condition += " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString("3");
		int output = context.getContentResolver().update(
				MyIBackupProvider.uploadInfoUri, values, condition, null);

		return updateflag = (output > 0) ? true : false;
	}

	/**
	 * When no row carries this username, every row is deleted through resetAllUploadSettings. When
	 * one does, nothing changes. The query runs outside any try, so its exceptions go to the
	 * caller.
	 */
	public void checkAllUploadRecords(String username) {

		String where = null;
		Cursor cursor = null;

		where = "uploadusername = "
				+ DatabaseUtils.sqlEscapeString(username);

		cursor = context.getContentResolver().query(
				MyIBackupProvider.uploadInfoUri, null, where, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			String user = cursor
					.getString(cursor
							.getColumnIndex("uploadusername"));
		} else
			resetAllUploadSettings();

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

	}

	/**
	 * Same update as updateUploadStatus, with the changed-row count discarded.
	 */
	public void updateUploadRecord(String filepath, String status,
			String destpath) {

		ContentValues values = new ContentValues();
		values.put("uploadstatus", status);
		String condition = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath);
		condition += " AND uploaddestpath="
				+ DatabaseUtils.sqlEscapeString(destpath);
		context.getContentResolver().update(
				MyIBackupProvider.uploadInfoUri, values, condition, null);
	}

	/**
	 * An empty status2 means a single status test; otherwise either status matches. For example,
	 * ("3", "0", "2") deletes rows with mime '3' and status '0' or '2'. A null status2 throws
	 * NullPointerException at equals.
	 */
	public int deleteUploadRecords(String filemime, String status,
			String status2) {

		int deleted = 0;
		String where = "";

		if (status2.equals("")) {
			where = "uploadfilemime="
					+ DatabaseUtils.sqlEscapeString(filemime) + " AND uploadstatus="
					+ DatabaseUtils.sqlEscapeString(status);
		} else {

			where = "uploadfilemime="
					+ DatabaseUtils.sqlEscapeString(filemime) + " AND (uploadstatus="
					+ DatabaseUtils.sqlEscapeString(status) + " OR uploadstatus="
					+ DatabaseUtils.sqlEscapeString(status2) + ")";
		}

		deleted = context.getContentResolver().delete(
				MyIBackupProvider.uploadInfoUri, where, null);

		return deleted;

	}

	/**
	 * Deletes rows with this status across all mimes and paths, and returns the number deleted.
	 */
	public int deleteUploadRecordsByStatus(String status) {
		int deleted = 0;

		String where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status);

		deleted = context.getContentResolver().delete(
				MyIBackupProvider.uploadInfoUri, where, null);

		return deleted;

	}

	/**
	 * strWhere reaches the provider unchanged, so the caller must escape any values in it. The int
	 * count is widened to long.
	 */
	public long deleteRecords(String strWhere) {
		return context.getContentResolver().delete(
				MyIBackupProvider.uploadInfoUri, strWhere, null);
	}

	/**
	 * A null where clause deletes every row in the table. The returned value is the deleted count.
	 */
	public int resetAllUploadSettings() {
		int update = 0;

		update = context.getContentResolver().delete(
				MyIBackupProvider.uploadInfoUri, null, null);

		return update;

	}

	/**
	 * Deletes the row with this path and _id only while its status is '0' or '2'. For example,
	 * recordID 17 is written as the literal '17'.
	 */
	public int deleteUploadCurrentRecord(String filepath, int recordID) {

		String where = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath) + " AND (uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")" + " AND _id="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(recordID));

		return context.getContentResolver().delete(
				MyIBackupProvider.uploadInfoUri, where, null);

	}

	/**
	 * Deletes rows with this mime and status whose uploadautoupload is '1'.
	 */
	public int deleteUploadAutoUploadRecords(String filemime, String status) {

		String whereClause;
		int deleted = 0;

		whereClause = "uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(filemime) + " AND uploadautoupload="
				+ DatabaseUtils.sqlEscapeString("1") + " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status);

		deleted = context.getContentResolver().delete(
				MyIBackupProvider.uploadInfoUri, whereClause, null);

		return deleted;

	}

	/**
	 * When folder equals "" (ignoring case), every row under destpath is deleted. Otherwise only
	 * rows under destpath whose uploadfilename equals folder are deleted. A null folder throws
	 * NullPointerException.
	 */
	public int deleteUploadRecordCurrent(String destpath, String folder) {

		String whereClause;
		int deleted = 0;

		if (folder.equalsIgnoreCase("")) {
			whereClause = "uploaddestpath="
					+ DatabaseUtils.sqlEscapeString(destpath);
		} else {

			whereClause = "uploaddestpath="
					+ DatabaseUtils.sqlEscapeString(destpath) + " AND uploadfilename="
					+ DatabaseUtils.sqlEscapeString(folder);
		}

		deleted = context.getContentResolver().delete(
				MyIBackupProvider.uploadInfoUri, whereClause, null);

		return deleted;

	}

	/**
	 * Deletes only rows that match path, mime and status all at once. Returns the number deleted.
	 */
	public int deleteRecord(String filepath, String filemime, String status) {

		String condition = null;
		int deleted = 0;

		condition = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath);
		condition += " AND uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(filemime);
		condition += " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status);

		deleted = context.getContentResolver().delete(
				MyIBackupProvider.uploadInfoUri, condition, null);

		return deleted;

	}

	/**
	 * Collects uploadfilepath from every row with status '0' or '2', any mime. The list is created
	 * before the query, so an empty list comes back when nothing matches or SQLException is
	 * thrown.
	 */
	public ArrayList<String> getPendingRecords(String recordStatus) {

		ArrayList<String> list = null;

		Cursor cursor = null;
		String condition = null;

		condition = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2");

		try {

			list = new ArrayList<String>();

			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, condition, null,
					null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				// The do-while reads the current row before advancing. This works only because
				// getCount > 0 placed the cursor on a first row, and it stops when moveToNext
				// moves past the last row.
				do {
					list.add(cursor.getString(cursor
							.getColumnIndex("uploadfilepath")));

				} while (cursor.moveToNext());
			}
		}

		catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return list;
	}

	/**
	 * Counts rows with status '0' or '2', using the same clause as getNumPending.
	 */
	public int getRecordsNumber(String recordStatus, String username) {

		Cursor cursor = null;
		int numRecords = 0;
		String where = null;

		where = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2");

		try {

			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, where, null,
					null);

			if (cursor != null && cursor.getCount() > 0) {
				numRecords = cursor.getCount();

			}
		}

		catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return numRecords;
	}

	// ~---CONDITION - STATUS 0 OR 2, FILEMIME=0---~
	public ArrayList<String> getRecordList() {

		// Returns an empty list, not null, when nothing matches or the query throws SQLException.
		ArrayList<String> list = new ArrayList<String>();

		Cursor cursor = null;
		String where = null;

		where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND uploadfilemime=0";

		// The mime value is written as a bare number, while the status values go through
		// sqlEscapeString.
		try {

			list = new ArrayList<String>();
			cursor = context
					.getContentResolver()
					.query(MyIBackupProvider.uploadInfoUri, null, where, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					list.add(cursor
							.getString(cursor
									.getColumnIndex("uploadfilepath")));

				} while (cursor.moveToNext());
			}

		} catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return list;

	}

	/**
	 * Count for the same clause as getRecordList; 0 on no match or SQLException.
	 */
	public int getRecordNumber() {

		Cursor cursor = null;
		int numRecords = 0;
		String where = null;

		where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND uploadfilemime=0";

		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, where, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				numRecords = cursor.getCount();
			}

		} catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return numRecords;

	}

	// ~----CONDITION - STATUS 0 OR 2, FILEMIME=4-----~
	public ArrayList<String> getEventRecords() {

		ArrayList<String> list = new ArrayList<String>();

		Cursor cursor = null;

		String where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")";

		where += " AND uploadfilemime=4";

		// Returns uploadfilepath values in the provider's default order, because no sort order is
		// given.
		try {
			list = new ArrayList<String>();
			cursor = context
					.getContentResolver()
					.query(MyIBackupProvider.uploadInfoUri, null, where, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					list.add(cursor
							.getString(cursor
									.getColumnIndex("uploadfilepath")));

				} while (cursor.moveToNext());
			}

		} catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return list;
	}

	/**
	 * Count for the same clause as getEventRecords; 0 on no match or SQLException.
	 */
	public int getEventRecordsNumber() {

		Cursor cursor = null;
		String where = null;

		int numRecords = 0;

		where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ")";

		where += " AND uploadfilemime=4";

		try {
			cursor = context
					.getContentResolver()
					.query(MyIBackupProvider.uploadInfoUri, null, where, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				numRecords = cursor.getCount();

			}

		} catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return numRecords;

	}

	/**
	 * Paths of rows with status '0' or '2' and uploadfilemime 3; an empty list when none match.
	 */
	public ArrayList<String> getPhotoRecords() {

		ArrayList<String> list = new ArrayList<String>();

		Cursor cursor = null;
		String where = null;

		where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND uploadfilemime=3";

		try {

			list = new ArrayList<String>();
			cursor = context
					.getContentResolver()
					.query(MyIBackupProvider.uploadInfoUri, null, where, null, null);

			if (cursor != null && cursor.getCount() > 0) {

				// The moveToFirst check is a second guard after getCount > 0 before the do-while
				// reads the first row.
				if (cursor.moveToFirst()) {
					do {

						list.add(cursor
								.getString(cursor
										.getColumnIndex("uploadfilepath")));

					} while (cursor.moveToNext());
				}
			}

		} catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return list;
	}

	/**
	 * Count for the same clause as getPhotoRecords.
	 */
	public int getPhotoRecordsNumber() {

		Cursor cursor = null;
		int numRecords = 0;
		String where = null;

		where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND uploadfilemime=3";

		try {

			cursor = context
					.getContentResolver()
					.query(MyIBackupProvider.uploadInfoUri, null, where, null, null);

			if (cursor != null && cursor.getCount() > 0) {

				numRecords = cursor.getCount();

			}

		} catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return numRecords;
	}

	/**
	 * Paths of rows with status '0' or '2' and uploadfilemime 1; an empty list when none match.
	 */
	public ArrayList<String> getVideoRecords() {

		ArrayList<String> list = new ArrayList<String>();

		Cursor cursor = null;
		String where = null;

		where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND uploadfilemime=1";

		try {

			list = new ArrayList<String>();
			cursor = context
					.getContentResolver()
					.query(MyIBackupProvider.uploadInfoUri, null, where, null, null);

			if (cursor != null && cursor.getCount() > 0) {

				if (cursor.moveToFirst()) {
					do {

						list.add(cursor
								.getString(cursor
										.getColumnIndex("uploadfilepath")));

					} while (cursor.moveToNext());
				}
			}

		} catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return list;
	}

	/**
	 * Count for the same clause as getVideoRecords.
	 */
	public int getVideoRecordsNumber() {

		Cursor cursor = null;
		int numRecords = 0;
		String where = null;

		where = "(uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0") + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2") + ") AND uploadfilemime=1";

		try {

			cursor = context
					.getContentResolver()
					.query(MyIBackupProvider.uploadInfoUri, null, where, null, null);

			if (cursor != null && cursor.getCount() > 0) {

				numRecords = cursor.getCount();

			}

		} catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		return numRecords;
	}

	/**
	 * Returns uploaddestpath of the first row with this source path, or null. Without a sort
	 * order, the provider's ordering decides which row wins when several rows share the path.
	 */
	public String getUploadTypeDestPath(String filepath) {

		Cursor cursor = null;
		String destpath = null;
		String selectionArgs = "";
		selectionArgs = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath);
		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, selectionArgs,
					null, null);

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					destpath = cursor
							.getString(cursor
									.getColumnIndex("uploaddestpath"));
				}
			}
		} catch (SQLException e) {

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {

				}
			}
		}

		return destpath;

	}

	/**
	 * Copies the lowest-_id row for this path and status into a map, or returns null when none.
	 * The keys differ from the columns: "uploadpath" holds uploaddestpath and "filedate" holds
	 * uploaddatetime.
	 */
	public HashMap<String, String> getUploadInfo(String filepath, String status) {

		HashMap<String, String> hmap = null;
		Cursor cursor = null;
		String condition = "";

		condition = "uploadfilepath="
				+ DatabaseUtils.sqlEscapeString(filepath) + " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status);

		try {
			cursor = context
					.getContentResolver()
					.query(MyIBackupProvider.uploadInfoUri, null, condition, null, "_id");

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();

				// getColumnIndex gives -1 for a missing column, and getString(-1) then throws, so
				// all seven columns must exist in the table.
				int filenameColumn = cursor
						.getColumnIndex("uploadfilename");
				int filesizeColumn = cursor
						.getColumnIndex("uploadfilesize");
				int filepathColumn = cursor
						.getColumnIndex("uploaddestpath");
				int fileOrntColumn = cursor
						.getColumnIndex("uploadfileornt");
				int FileMd5Column = cursor
						.getColumnIndex("uploadfilemd5");
				int dateColumn = cursor
						.getColumnIndex("uploaddatetime");
				int mimeColumn = cursor
						.getColumnIndex("uploadfilemime");

				hmap = new HashMap<String, String>();
				hmap.put("filename", cursor.getString(filenameColumn));
				hmap.put("filesize", cursor.getString(filesizeColumn));
				hmap.put("uploadpath", cursor.getString(filepathColumn));
				hmap.put("fileornt", cursor.getString(fileOrntColumn));
				hmap.put("filemd5", cursor.getString(FileMd5Column));
				hmap.put("filedate", cursor.getString(dateColumn));
				hmap.put("uploadfilemime", cursor.getString(mimeColumn));

			}
		} catch (SQLException e) {
			System.out.println("error in query :::" + e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return hmap;
	}

	// The returned cursor stays open; the caller closes it.
	public Cursor getUploadPhotosForAfterUpload(String status, String filemime) {

		Cursor cursor = null;
		String condition = null;

		condition = "uploadfilemime="
				+ DatabaseUtils.sqlEscapeString(filemime);

		condition += " AND uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status);

		// On SQLException null is returned, so callers must check for null before using or closing
		// the cursor.
		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, condition, null,
					null);
		} catch (SQLException e) {

		}

		return cursor;
	}

	/**
	 * Counts rows whose status equals status or '2'. For example, "0" counts rows with '0' or '2',
	 * and "2" counts only rows with '2'.
	 */
	public int getRecordCount(String status) {
		String condition = "";
		Cursor cursor = null;
		int numRecords = 0;

		condition = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString(status) + " OR uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2");

		try {
			cursor = context.getContentResolver().query(
					MyIBackupProvider.uploadInfoUri, null, condition, null,
					null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
				numRecords = cursor.getCount();

		} catch (SQLException e) {
			System.out.println("error in query :::" + e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return numRecords;

	}

	/**
	 * Returns filepath and destpath from the first status '0' row, ordered by isphoto descending
	 * and then _id. Returns null when there is none.
	 */
	public HashMap<String, String> getFirstPendingRecord() {

		HashMap<String, String> hmap = null;
		Cursor cursor = null;
		String condition = "";

		condition = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("0");

		try {
			cursor = context
					.getContentResolver()
					.query(MyIBackupProvider.uploadInfoUri, null, condition, null,
							"isphoto DESC, _id");

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();

				String columnfilepath = cursor
						.getString(cursor
								.getColumnIndex("uploadfilepath"));

				String columndestpath = cursor
						.getString(cursor
								.getColumnIndex("uploaddestpath"));

				hmap = new HashMap<String, String>();
				hmap.put("filepath", columnfilepath);
				hmap.put("destpath", columndestpath);
			}
		} catch (SQLException e) {
		} finally {
			// The cursor is closed whether or not it is already closed, and any exception from
			// closing is ignored.
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {

			}
		}

		return hmap;

	}

	/**
	 * Same as getFirstPendingRecord, but picks the first row with status '2'.
	 */
	public HashMap<String, String> getFirstFailedRecord() {

		HashMap<String, String> hmap = null;
		Cursor cursor = null;
		String condition = "";

		condition = "uploadstatus="
				+ DatabaseUtils.sqlEscapeString("2");

		try {
			cursor = context
					.getContentResolver()
					.query(MyIBackupProvider.uploadInfoUri, null, condition, null,
							"isphoto DESC, _id");

			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();

				String columnfilepath = cursor
						.getString(cursor
								.getColumnIndex("uploadfilepath"));

				String columndestpath = cursor
						.getString(cursor
								.getColumnIndex("uploaddestpath"));

				hmap = new HashMap<String, String>();
				hmap.put("filepath", columnfilepath);
				hmap.put("destpath", columndestpath);
			}
		} catch (SQLException e) {
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {

			}
		}

		return hmap;

	}

}
