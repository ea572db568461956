/*
 * Wraps the favourites-info table, reached through MyIBackupProvider.favInfoUri, with
 * single-purpose reads, updates and deletes keyed on file name, reference folder and a
 * sync-thumbnail marker. Each method builds a WHERE clause by concatenating literals escaped with
 * DatabaseUtils.sqlEscapeString instead of using selection args, then sends it through the
 * context's ContentResolver; the single-value and map lookups read only the first matching row. A
 * flag of "1" maps to the issyncthumb value "idrivesyncthumb" and anything else to an empty
 * string, so a row must be read back with the same flag it was written under. getAllFiles and
 * getThumbnails hand their cursor to the caller, while the other readers close theirs and fall
 * back to null, 0, false or "" when the query fails.
 */
package com.dordero.android.ibackup.activity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import java.util.HashMap;

/**
 * <code>DbFavInfo</code> class used to manipulate in relationship with the
 * FAV INFO TABLE.
 */
public class DbFavInfo extends DBAdapterNew {
	/**
	 * Kept so every method can reach the provider through this context's ContentResolver.
	 */
	private Context ctx;

	/**
	 * Constructor for DbFavInfo class.
	 * 
	 * @param context
	 *            parent context calling the class.
	 */
	public DbFavInfo(Context context) {
		super(context);
		this.ctx = context;
	}

	/**
	 * The URI returned by the insert is discarded, so callers cannot learn the new row from this
	 * call.
	 */
	public void insertFavInfo(ContentValues initialValues) {
		ctx.getContentResolver().insert(
				MyIBackupProvider.favInfoUri, initialValues);
	}

	/**
	 * delete FAV INFO TABLE contents
	 * 
	 * @return how many rows have been affected
	 */
	public int deleteFileTable() {
		// A null selection asks the provider to delete every row in the table, not only one
		// folder's rows.
		return ctx.getContentResolver().delete(
				MyIBackupProvider.favInfoUri, null, null);
	}

	/**
	 * Deletes only rows matching all three keys exactly. For example, ("/Photos", "a.jpg", "1")
	 * gives filename='a.jpg' AND referencefolder='/Photos' AND issyncthumb='idrivesyncthumb'. A
	 * null isSyncedthumb throws a NullPointerException before any query runs.
	 */
	public int deleteFileTableData(String folderId, String fileId,
			String isSyncedthumb) {
		int deleteId = 0;
		String syncThumbValue, where;
		if (isSyncedthumb.equals("1")) {
			syncThumbValue = "idrivesyncthumb";
		} else {
			syncThumbValue = "";
		}

		where = "filename="
				+ DatabaseUtils.sqlEscapeString(fileId) + " AND "
				+ "referencefolder="
				+ DatabaseUtils.sqlEscapeString(folderId) + " AND "
				+ "issyncthumb="
				+ DatabaseUtils.sqlEscapeString(syncThumbValue);

		deleteId = ctx.getContentResolver().delete(
				MyIBackupProvider.favInfoUri, where, null);
		return deleteId;
	}

	/**
	 * Builds the same clause as deleteFileTableData, so both methods remove the same rows. Keep
	 * the two in step if the key columns change.
	 */
	public int deleteFoldeTableData(String folderId, String fileId,
			String isSyncedthumb) {
		int deleteId = 0;
		String syncThumbValue, where;
		if (isSyncedthumb.equals("1")) {
			syncThumbValue = "idrivesyncthumb";
		} else {
			syncThumbValue = "";
		}
		where = "filename="
				+ DatabaseUtils.sqlEscapeString(fileId)
				+ " AND "
				+ "referencefolder="
				+ DatabaseUtils.sqlEscapeString(folderId)
				+ " AND "
				+ "issyncthumb="
				+ DatabaseUtils.sqlEscapeString(syncThumbValue);
		deleteId = ctx.getContentResolver().delete(
				MyIBackupProvider.favInfoUri, where, null);
		return deleteId;
	}

	/**
	 * Return the all details of the all Fav Info
	 */
	public Cursor getAllFiles() {
		// The null projection returns all columns, sorted case-insensitively by file name. The
		// caller must close the cursor and must handle null, which is returned when the query
		// throws SQLException.
		Cursor fileTableCursor = null;
		try {
			fileTableCursor = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri, null, null,
					null, "filename COLLATE NOCASE");
		} catch (SQLException e) {
		}

		return fileTableCursor;
	}

	/**
	 * Returns true if the database contains any thumbnails.
	 * 
	 */
	public boolean isThumbPresent() {
		String hasThumbnail = "Y";
		int thumb = 0;
		Cursor cur = null;
		// Matches only the exact uppercase value 'Y'. Only two columns are projected because the
		// rows are counted but never read.
		String selectString = "hasthumbnail="
				+ DatabaseUtils.sqlEscapeString(hasThumbnail);
		String[] selectColumns = new String[] { "_id",
				"filename" };
		try {
			cur = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri,
					selectColumns, selectString, null, null);
			if (cur != null)
				thumb = cur.getCount();
		} catch (SQLException e) {
		} finally {
			if (cur != null)
				cur.close();
		}

		// Any query failure leaves thumb at 0, so an error reads as "no thumbnails".
		return thumb > 0;
	}

	/**
	 * it will return file count.
	 * 
	 * @param path
	 *            directory path
	 * @param selectedRadioValue
	 *            type of the file
	 * @return returns number of files associated with the given directory path.
	 */
	public int getFileCount(String path, String selectedRadioValue) {
		// Both the folder path and the file type must match exactly. The listed columns do not
		// affect the count, which comes from getCount alone.
		String selectString = "referencefolder="
				+ DatabaseUtils.sqlEscapeString(path)
				+ " AND "
				+ "filetype="
				+ DatabaseUtils.sqlEscapeString(selectedRadioValue);
		String[] selectColumns = new String[] { "_id",
				"filename", "contentlength",
				"lastmodifieddate", "filetype",
				"version", "insertiondate",
				"devicetype", "iscurrentdevice",
				"isdevice", "referencefolder" };
		int thumb = 0;
		Cursor cur = null;

		try {
			cur = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri,
					selectColumns, selectString, null, null);
			if (cur != null)
				thumb = cur.getCount();
		} catch (SQLException e) {
		} finally {
			if (cur != null)
				cur.close();
		}
		// Returns 0 both when no row matches and when the query fails.
		return thumb;
	}

	/**
	 * to update a given file details.
	 * 
	 * @param fileValues
	 *            file details
	 * @param path
	 *            directory path
	 * @param fileName
	 *            file name
	 * @param isSyncedthumb
	 *            "1" if the file is a sync thumbnail
	 * @return returns number of files affected.
	 */
	public int updateFileDetails(ContentValues fileValues, String path,
			String fileName,String isSyncedthumb) {
		// Selects the row on the same three keys as the delete methods, so the flag passed here
		// must match the one the row was stored under.
		String where, syncThumbValue;
		if (isSyncedthumb.equals("1"))
			syncThumbValue = "idrivesyncthumb";
		else
			syncThumbValue = "";
		where = "filename="
				+ DatabaseUtils.sqlEscapeString(fileName) + " AND "
				+ "referencefolder="
				+ DatabaseUtils.sqlEscapeString(path) + " AND "
				+ "issyncthumb="
				+ DatabaseUtils.sqlEscapeString(syncThumbValue);
		// Returns the provider's count of updated rows. A count of 0 means no row had that name,
		// folder and marker.
		return ctx.getContentResolver().update(
				MyIBackupProvider.favInfoUri, fileValues,
				where, null);
	}

	/**
	 * Return all Fav Info entries that have a thumbnail.
	 */
	public Cursor getThumbnails() {
		Cursor fileTableCursor = null;
		String hasThumbnail = "Y";
		// Selects the same rows that isThumbPresent counts, but returns them in full, sorted
		// case-insensitively by file name, for the caller to iterate and close.
		String selectClause = "hasthumbnail="
				+ DatabaseUtils.sqlEscapeString(hasThumbnail);
		try {
			fileTableCursor = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri, null,
					selectClause, null, "filename COLLATE NOCASE");
		} catch (SQLException e) {
			// On failure the error is printed and null is returned, so callers must null-check.
			System.out.println("error in query  for sync images  :::" + e);
		}
		return fileTableCursor;
	}

	/**
	 * check given file is exist or not in the database.
	 * 
	 * @param folderid
	 *            folder of the file
	 * @param filename
	 *            name of the file
	 * @return true-for successful, false-otherwise
	 */
	public boolean isFilePresent(String folderid, String filename) {
		// Leaves out issyncthumb, so a normal file and a sync thumbnail with the same name and
		// folder both count as present.
		String where = "filename="
				+ DatabaseUtils.sqlEscapeString(filename) + " AND "
				+ "referencefolder="
				+ DatabaseUtils.sqlEscapeString(folderid);
		Cursor cursor = null;
		boolean present;
		String[] selectColumns = new String[] { "_id" };
		try {
			cursor = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri, selectColumns,
					where, null, null);
			if (cursor == null) {
				return false;
			} else
				cursor.moveToFirst();
			// The result depends only on getCount; the earlier moveToFirst does not affect it.
			present = cursor.getCount() > 0;
		} catch (Exception e) {
			return false;
		}
		try {
			cursor.close();
		} catch (Exception e) {
		}
		return present;
	}

	/**
	 * getNextDownloadPath
	 *
	 * @return the full path of the first entry having the given status
	 * */
	public String getNextDownloadPath(String status) {
		String pathToDownLoad = null;
		Cursor cursor = null;
		// Rows are ordered by _id, so the row with the lowest _id among those with this status is
		// chosen.
		String selectString = "status="
				+ DatabaseUtils.sqlEscapeString(status);	
		try {
			cursor = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri, null,
					selectString, null, "_id");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String filePath = cursor.getString(cursor
						.getColumnIndex("referencefolder"));
				String fileName = cursor.getString(cursor
						.getColumnIndex("filename"));
				// Joins folder and name with exactly one slash. For example, "/Photos" + "a.jpg"
				// gives "/Photos/a.jpg", and "/" + "a.jpg" gives "/a.jpg".
				if (!filePath.endsWith("/")) {
					pathToDownLoad = filePath + "/" + fileName;
				} else
					pathToDownLoad = filePath + fileName;
			}
		} catch (SQLException e) {
			
		}finally {
			try {
				// When the query returned null, this close throws and the inner catch absorbs it.
				// The method then still returns null.
				cursor.close();
			} catch (Exception e) {
			}
		}
		return pathToDownLoad;
	}

	public String getDownloadStatusForPath(String path) {
		String status = null;

		// Splits the path at its last slash. For "/Photos/a.jpg", fileName is "a.jpg", lastIndexOf
		// finds it at 8, and the folder becomes substring(0,7), "/Photos". For "/a.jpg" the folder
		// comes out as "" and is mapped to "/" below. A path with no slash makes substring(0,-1)
		// throw before the try.
		String fileName = path.substring(path.lastIndexOf("/") + 1);
		String currentfolderPath = path.substring(0,
				path.lastIndexOf(fileName) - 1);

		Cursor cursor = null;
		String selectString = "referencefolder="
				+ DatabaseUtils.sqlEscapeString(currentfolderPath.equals("") ? "/"
						: currentfolderPath)
				+ " AND "
				+ "filename="
				+ DatabaseUtils.sqlEscapeString(fileName);
		try {
			cursor = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri, null,
					selectString, null, "_id");

			// With duplicate rows, the status of the lowest _id is returned. The method returns
			// null when no row matches.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				status = cursor.getString(cursor
						.getColumnIndex("status"));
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
	 * getfileVersion
	 * 
	 * @param fileName
	 *            ,folderId
	 * @return currentfile versionID
	 * */
	public String getFileVersion(String fileName, String folderid, String isSyncedthumb) {
		String syncThumbValue;
		if (isSyncedthumb.equals("1"))
			syncThumbValue = "idrivesyncthumb";
		else
			syncThumbValue = "";

		// "Home", compared case-insensitively, is the caller's name for the root folder and is
		// stored as "/".
		if (folderid.equalsIgnoreCase("Home"))
			folderid = "/";
		String selectString = "referencefolder="
				+ DatabaseUtils.sqlEscapeString(folderid)
				+ " AND "
				+ "filename="
				+ DatabaseUtils.sqlEscapeString(fileName)
				+ " AND "
				+ "issyncthumb="
				+ DatabaseUtils.sqlEscapeString(syncThumbValue);

		Cursor filecursor = null;
		String[] selectColumns = new String[] { "_id",
				"version" };
		String versionId = null;
		try {
			filecursor = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri, selectColumns,
					selectString, null, null);
			// Only the first matching row's version is read. Null is returned when no row matches
			// or the query fails.
			if (filecursor != null && filecursor.getCount() > 0) {
				filecursor.moveToFirst();
				versionId = filecursor.getString(filecursor
						.getColumnIndex("version"));
				filecursor.close();
			}
		} catch (Exception e) {
		} finally {
			if (filecursor != null)
				filecursor.close();
		}

		return versionId;
	}

	/**
	 * getFileLMD
	 * 
	 * @param fileName
	 *            ,folderId
	 * @return LMD
	 * */
	public String getFileLMD(String fileName, String folderid, String isSyncedthumb) {
		String syncThumbValue;
		if (isSyncedthumb.equals("1"))
			syncThumbValue = "idrivesyncthumb";
		else
			syncThumbValue = "";

		// Maps "Home" to "/" the same way as getFileVersion, so both methods find the same row.
		if (folderid.equalsIgnoreCase("Home"))
			folderid = "/";
		String selectString = "referencefolder="
				+ DatabaseUtils.sqlEscapeString(folderid)
				+ " AND "
				+ "filename="
				+ DatabaseUtils.sqlEscapeString(fileName)
				+ " AND "
				+ "issyncthumb="
				+ DatabaseUtils.sqlEscapeString(syncThumbValue);

		Cursor filecursor = null;
		String[] selectColumns = new String[] {
				"_id",
				"lastmodifieddate" };
		String LMDate = null;
		try {
			filecursor = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri, selectColumns,
					selectString, null, null);
			if (filecursor != null && filecursor.getCount() > 0) {
				filecursor.moveToFirst();
				// The date is returned exactly as stored, with no parsing or formatting.
				LMDate = filecursor.getString(filecursor
						.getColumnIndex("lastmodifieddate"));
				filecursor.close();
			}
		} catch (Exception e) {
		} finally {
			if (filecursor != null)
				filecursor.close();
		}
		return LMDate;
	}

	/**
	 * to check if the files are syncthumbs or normal files.
	 * 
	 * @param fileName
	 *            name of the file
	 * @param folderid
	 *            folder of the file, "Home" for the root
	 * @return "1" for a sync thumbnail, "0" for a normal file, "" if not found.
	 */
	public String isSyncFile_shortcut(String fileName, String folderid) {
		// Maps "Home" to "/" like the other folder lookups. The method filters only on folder and
		// name, so when both kinds of row exist, the first returned decides the answer.
		if (folderid.equalsIgnoreCase("Home"))
			folderid = "/";
		String isSyncformateway = "";
		String selectString = "referencefolder="
				+ DatabaseUtils.sqlEscapeString(folderid)
				+ " AND "
				+ "filename="
				+ DatabaseUtils.sqlEscapeString(fileName);

		Cursor filecursor = null;
		String[] selectColumns = new String[] {
				"_id", "issyncthumb" };
		try {
			filecursor = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri, selectColumns,
					selectString, null, null);
			if (filecursor != null && filecursor.getCount() > 0) {
				filecursor.moveToFirst();

				// A null issyncthumb value throws here and is caught, so the method returns "" as
				// if no row had been found.
				if (filecursor
						.getString(
								filecursor
										.getColumnIndex("issyncthumb"))
						.equalsIgnoreCase("idrivesyncthumb"))
					isSyncformateway = "1";
				else
					isSyncformateway = "0";
				filecursor.close();

			}
		} catch (Exception e) {
		} finally {
			if (filecursor != null)
				filecursor.close();
		}
		return isSyncformateway;
	}

	public HashMap<String, String> getFileDetails(String path, String fileName,
			String selectedRadioValue) {
		HashMap<String, String> fileDetails = null;
		Cursor itemCursor = null;
		// "0" and "1" are translated to the stored marker values. Any other value is used
		// literally as the issyncthumb value. Unlike the other lookups, the path is not mapped
		// from "Home".
		if (selectedRadioValue.equals("0")) {
			selectedRadioValue = "";
		} else if (selectedRadioValue.equals("1")) {
			selectedRadioValue = "idrivesyncthumb";
		}
		String selectString = "filename="
				+ DatabaseUtils.sqlEscapeString(fileName) + " AND "
				+ "referencefolder="
				+ DatabaseUtils.sqlEscapeString(path) + " AND "
				+ "issyncthumb="
				+ DatabaseUtils.sqlEscapeString(selectedRadioValue);
		try {
			itemCursor = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri, null,
					selectString, null, null);
			// Null is returned when no row matches or when the query itself returns null.
			if (itemCursor == null || !itemCursor.moveToFirst())
				return fileDetails;
			// The map is created before any column is read. An exception while filling it returns
			// the map holding only the keys added so far, not null.
			fileDetails = new HashMap<String, String>();
			fileDetails.put(
					"filename",
					itemCursor.getString(itemCursor
							.getColumnIndex("filename")));
			fileDetails.put(
					"filetype",
					itemCursor.getString(itemCursor
							.getColumnIndex("filetype")));
			fileDetails
					.put("contentlength",
							itemCursor.getString(itemCursor
									.getColumnIndex("contentlength")));
			fileDetails.put("referencefolder", itemCursor
					.getString(itemCursor
							.getColumnIndex("referencefolder")));
			fileDetails.put(
					"version",
					itemCursor.getString(itemCursor
							.getColumnIndex("version")));
			fileDetails
					.put("lastmodifieddate",
							itemCursor.getString(itemCursor
									.getColumnIndex("lastmodifieddate")));
			fileDetails
					.put("insertiondate",
							itemCursor.getString(itemCursor
									.getColumnIndex("insertiondate")));
			fileDetails
					.put("hasthumbnail",
							itemCursor.getString(itemCursor
									.getColumnIndex("hasthumbnail")));
			fileDetails.put("isdevice", itemCursor
					.getString(itemCursor
							.getColumnIndex("isdevice")));
			fileDetails
					.put("iscurrentdevice",
							itemCursor.getString(itemCursor
									.getColumnIndex("iscurrentdevice")));
			fileDetails
					.put("devicetype",
							itemCursor.getString(itemCursor
									.getColumnIndex("devicetype")));
			fileDetails
					.put("devicename",
							itemCursor.getString(itemCursor
									.getColumnIndex("devicename")));
			fileDetails
					.put("devicereferencepath",
							itemCursor.getString(itemCursor
									.getColumnIndex("devicereferencepath")));
			fileDetails.put("isshortcut", itemCursor
					.getString(itemCursor
							.getColumnIndex("isshortcut")));
			fileDetails.put("chk", itemCursor
					.getString(itemCursor
							.getColumnIndex("chk")));
			itemCursor.close();
			// Set to null so the finally block does not close the cursor a second time.
			itemCursor = null;
		} catch (Exception e) {
		} finally {
			if (itemCursor != null)
				itemCursor.close();
		}
		return fileDetails;
	}

	public HashMap<String, String> getFileSizeVersion(String... fileDetail) {
		String selectString ;
		// Arguments are (fileName, folder[, issyncthumb]). The third argument is the stored marker
		// value itself, not the "1" flag. Exactly two arguments leave the marker out of the
		// filter. Any other count reads index 2, and fewer than two arguments throw
		// ArrayIndexOutOfBoundsException before the query.
		if (fileDetail.length == 2) {
			selectString = "referencefolder="
					+ DatabaseUtils.sqlEscapeString(fileDetail[1])
					+ " AND "
					+ "filename="
					+ DatabaseUtils.sqlEscapeString(fileDetail[0]);
		} else{
			selectString = "referencefolder="
					+ DatabaseUtils.sqlEscapeString(fileDetail[1])
					+ " AND "
					+ "filename="
					+ DatabaseUtils.sqlEscapeString(fileDetail[0])
					+ " AND "
					+ "issyncthumb="
					+ DatabaseUtils.sqlEscapeString(fileDetail[2]);
		}
		String[] selectColumns = new String[] { "version",
				"contentlength", "lastmodifieddate",
				"chk" };
		Cursor filecursor = null;
		try {
			filecursor = ctx.getContentResolver().query(
					MyIBackupProvider.favInfoUri, selectColumns,
					selectString, null, null);
			// Only the first matching row is returned, as a map keyed by column name. Null is
			// returned when nothing matches or the query fails.
			if (filecursor != null && filecursor.getCount() > 0) {
				HashMap<String, String> fileVersionContent = new HashMap<String, String>();
				filecursor.moveToFirst();
				fileVersionContent.put(
						"version",
						filecursor.getString(filecursor
								.getColumnIndex("version")));
				fileVersionContent.put("contentlength", filecursor
						.getString(filecursor
								.getColumnIndex("contentlength")));
				fileVersionContent.put("lastmodifieddate",
						filecursor.getString(filecursor
								.getColumnIndex("lastmodifieddate")));
				fileVersionContent.put("chk",
						filecursor.getString(filecursor
								.getColumnIndex("chk")));
				filecursor.close();
				return fileVersionContent;
			}
		} catch (Exception e) {
			Log.i("getFileSizeVersion()", e.getMessage());
		} finally {
			if (filecursor != null)
				filecursor.close();
		}
		return null;
	}

}
