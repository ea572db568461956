/*
 * Reads and writes rows of the file-information table through the app's content provider. A row is
 * identified by its referencefolder plus filename, and a folder by the full path formed from the
 * two. Every call goes through the Context's ContentResolver against MyIBackupProvider's file
 * URIs, with values quoted by DatabaseUtils.sqlEscapeString or bound as arguments. Deletes and
 * renames cascade: once a row is removed or renamed, deleteRelatedTuples or renameRelatedTuples
 * adjusts rows whose referencefolder is that row's path or lies beneath it. Most lookups close
 * their cursor before returning and turn errors into false, zero, null or an empty string, while
 * the cursor-returning queries leave closing to the caller.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import java.util.HashMap;

/**
 * Passes the Context to DBAdapter and also keeps it; every method shown here reaches the data
 * through that Context's ContentResolver.
 */
public class FileInfoDB extends DBAdapter {

	/**
	 * Set once by the constructor and used both for the ContentResolver and for reading the sort
	 * preference in getSortString.
	 */
	Context ctx = null;

	public FileInfoDB(Context context) {
		super(context);
		this.ctx = context;
	}

	/**
	 * Insert data into the file table
	 * 
	 * @param values
	 */
	public void insertFileInfo(ContentValues values) {
		// The URI returned by the provider is discarded, so callers get no sign of whether the row
		// was stored.
		ctx.getContentResolver().insert(
				MyIBackupProvider.fileInfoUri, values);
	}

	/**
	 * A null selection deletes every row of the file table; the result is the count the provider
	 * reports.
	 */
	public int deleteFileTable() {
		int deleteInt = 0;
		deleteInt = ctx.getContentResolver().delete(
				MyIBackupProvider.fileInfoUri, null, null);
		return deleteInt;

	}

	public int deleteFileTableData(String referenceFolderPath, String fileName) {
		int deleteInt = 0;
		// Filename is matched case-insensitively through COLLATE NOCASE, while referencefolder
		// must match exactly.
		String where = "filename" + "="
				+ DatabaseUtils.sqlEscapeString(fileName)
				+ " COLLATE NOCASE AND " + "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(referenceFolderPath);
		deleteInt = ctx.getContentResolver().delete(
				MyIBackupProvider.fileInfoUri, where, null);
		// Only when a row was actually removed is its full path treated as a folder and its
		// finished descendants cleared. A slash is added only if the folder lacks one, so "/A"
		// with "b" and "/A/" with "b" both give "/A/b".
		if (deleteInt > 0) {
			if (referenceFolderPath.endsWith("/"))
				deleteRelatedTuples(referenceFolderPath + fileName);
			else
				deleteRelatedTuples(referenceFolderPath + "/" + fileName);
		}
		return deleteInt;

	}

	public int deleteFileTable(String deviceName, String name) {

		int deleteInt = 0;
		// Removes only rows marked finished that sit directly in folder name; if any went, the
		// finished rows beneath name are cleared as well.
		final String where = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(name) + " AND "
				+ "uploadstatus" + "="
				+ DatabaseUtils.sqlEscapeString("finished");

		deleteInt = ctx.getContentResolver().delete(
				MyIBackupProvider.fileInfoUri, where, null);

		if (deleteInt > 0)
			deleteRelatedTuples(name);

		return deleteInt;
	}

	/**
	 * Removes finished rows whose folder is name or any path beneath it. Errors are
	 * swallowed and the result is always 0, so callers cannot learn how many rows went.
	 */
	public int deleteRelatedTuples(String name) {
		try {

			// The substr test compares the first length(?) characters of the folder with the
			// slash-terminated prefix, so the prefix is bound twice and no LIKE wildcards come
			// into play.
			String where = "(" + "referencefolder" + " = ? OR substr("
					+ "referencefolder" + ", 1, length(?)) = ?) AND "
					+ "uploadstatus" + "="
					+ DatabaseUtils.sqlEscapeString("finished");
			// Matches the folder name itself and every folder beneath it, compared exactly. For
			// example "/Photos/2020" matches "/Photos/2020" and "/Photos/2020/May" but not
			// "/Photos/2020b".
			String refString = name.endsWith("/") ? name : name + "/";
			// Argument order must follow the three placeholders: the exact folder first, then the
			// prefix once for length() and once for the comparison.
			String[] whereArgs = { name, refString, refString };

			ctx.getContentResolver().delete(
					MyIBackupProvider.fileInfoUri, where,
					whereArgs);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Gets file details joined with their download status.
	 * 
	 * @param referenceFolderPath
	 * @param whereClause
	 * @param sortOrder
	 */
	public Cursor getFilesForSQLiteCursorLoader(String referenceFolderPath,
			String whereClause, String sortOrder) {

		Cursor c = null;
		try {
			// The projection names columns of both fileinfo and downloadinfo, so the query is sent
			// to fileInfoIdUri rather than fileInfoUri.
			String projection[] = { "fileinfo._id",
					"downloadinfo.downloadfilestatus",
					"fileinfo.filename",
					"fileinfo.contentlength",
					"fileinfo.lastmodifieddate",
					"fileinfo.savedate",
					"fileinfo.filetype",
					"fileinfo.hasthumbnail",
					"fileinfo.version",
					"fileinfo.referencefolder",
					"fileinfo.devicetype",
					"fileinfo.isdevice",
					"fileinfo.isshortcut",
					"fileinfo.uploadstatus",
					"fileinfo.filesrcpath" };

			// The caller supplies the whole selection and sort order and owns the returned cursor;
			// null comes back if the query throws SQLException.
			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoIdUri,
					projection, whereClause, null, sortOrder);
		} catch (SQLException e) {
		}

		return c;
	}

	/**
	 * Counts rows directly in folder file whose filetype equals mimetype; the columns are fetched,
	 * but only the row count is used.
	 */
	public int getFileCount(String file, String mimetype) {
		int count = 0;
		String selection = "referencefolder"
				+ " = "
				+ DatabaseUtils.sqlEscapeString(file)
				+ " AND "
				+ "filetype"
				+ "="
				+ DatabaseUtils.sqlEscapeString(mimetype);
		Cursor c = null;
		try {

			String[] projection = { "_id",
					"filename",
					"contentlength",
					"lastmodifieddate",
					"filetype",
					"version",
					"insertiondate",
					"devicetype",
					"iscurrentdevice",
					"isdevice",
					"referencefolder" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);
			count = c.getCount();
		} catch (SQLException e) {

		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}
		return count;
	}

	/**
	 * True when at least one row directly in folder file has hasthumbnail set to "Y"; rows in
	 * subfolders are not considered.
	 */
	public boolean isThumbPresent(String file) {
		boolean thumbnail = false;
		String selection = "referencefolder"
				+ " = "
				+ DatabaseUtils.sqlEscapeString(file)
				+ " AND "
				+ "hasthumbnail"
				+ "="
				+ DatabaseUtils.sqlEscapeString("Y");
		Cursor c = null;
		try {

			String[] projection = { "_id",
					"filename" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);
			int count = c.getCount();
			if (count > 0)
				thumbnail = true;

		} catch (SQLException e) {

		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}

		return thumbnail;
	}

	/**
	 * Same thumbnail test narrowed to a single file name within serverPath; any exception leaves
	 * the result false.
	 */
	public boolean isThumbPresent_file(String file, String serverPath) {
		boolean thumbnail = false;
		String selection = "filename"
				+ " = "
				+ DatabaseUtils.sqlEscapeString(file)
				+ " AND "
				+ "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(serverPath)
				+ " AND "
				+ "hasthumbnail"
				+ "="
				+ DatabaseUtils.sqlEscapeString("Y");
		Cursor c = null;
		try {

			String[] projection = { "_id",
					"filename" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);
			int count = c.getCount();
			if (count > 0)
				thumbnail = true;

		} catch (SQLException e) {

		} catch (Exception e) {

		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}

		return thumbnail;
	}

	/**
	 * Same count as getFileCount: rows whose referencefolder is folderPath and whose filetype
	 * equals mimetype.
	 */
	public int getFolderCount(String folderPath, String mimetype) {
		int count = 0;
		String selection = "referencefolder"
				+ " = "
				+ DatabaseUtils.sqlEscapeString(folderPath)
				+ " AND "
				+ "filetype"
				+ "="
				+ DatabaseUtils.sqlEscapeString(mimetype);
		Cursor c = null;
		try {

			String[] projection = { "_id",
					"filename",
					"contentlength",
					"lastmodifieddate",
					"filetype",
					"version",
					"insertiondate",
					"devicetype",
					"iscurrentdevice",
					"isdevice",
					"devicereferencepath",
					"referencefolder" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);
			count = c.getCount();
		} catch (SQLException e) {

		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}
		return count;
	}

	public boolean isPhoneFolder(String deviceRefPath) {
		boolean isPhoneFolder = false;
		String selection = null;
		// A trailing slash is added when missing, so "/sdcard/DCIM" and "/sdcard/DCIM/" look up
		// the same value, and only stored paths ending in a slash can match.
		if (deviceRefPath.endsWith("/")) {
			selection = "devicereferencepath"
					+ " = " + DatabaseUtils.sqlEscapeString(deviceRefPath);
		} else
			selection = "devicereferencepath"
					+ " = "
					+ DatabaseUtils.sqlEscapeString(deviceRefPath + "/");
		Cursor c = null;
		try {
			String[] projection = { "_id",
					"devicereferencepath" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);
			// Any row carrying that device path makes it a phone folder; exceptions leave the
			// result false.
			if (c != null)
				if (c.getCount() > 0)
					isPhoneFolder = true;
		} catch (Exception e) {

		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}

		return isPhoneFolder;

	}

	public boolean isMyPhoneFolder(String deviceRefPath) {
		boolean isMyPhoneFolder = false;
		String selection = null;
		// Uses the same trailing-slash normalization as isPhoneFolder.
		if (deviceRefPath.endsWith("/")) {
			selection = "devicereferencepath"
					+ " = " + DatabaseUtils.sqlEscapeString(deviceRefPath);
		} else
			selection = "devicereferencepath"
					+ " = "
					+ DatabaseUtils.sqlEscapeString(deviceRefPath + "/");
		Cursor c = null;
		try {
			String[] projection = { "_id",
					"iscurrentdevice" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);
			if (c != null)
				if (c.getCount() > 0) {
					c.moveToFirst();
					// Column 1 is iscurrentdevice of the first matching row only. Any value other
					// than "0" counts as this device, while a null value throws into the catch and
					// gives false.
					if (!c.getString(1).equals("0"))
						isMyPhoneFolder = true;
				}
		} catch (Exception e) {

		} finally {
			if (c != null)
				c.close();
		}

		return isMyPhoneFolder;

	}

	public boolean updateFileDetailsForRename(ContentValues cv,
			String referenceFolderPath, String currentFolderPath,
			String oldFileName) {
		boolean updateStatus = false;
		// Exact match on both filename and folder, unlike the case-insensitive filename match used
		// when deleting.
		String where = "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(oldFileName)
				+ " AND "
				+ "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(referenceFolderPath);
		int noofRows = ctx.getContentResolver().update(
				MyIBackupProvider.fileInfoUri, cv, where, null);
		// Descendants are renamed only when the file row itself was updated, so a rename of a
		// missing row changes nothing below it.
		if (noofRows > 0)
			updateStatus = true;

		// Builds the new and old full paths, adding a slash only where the folder lacks one.
		// Example: folder "/A", current "/B/", old name "x" and new filename "y" give
		// renameRelatedTuples("/B/y", "/A/x").
		if (updateStatus) {
			if (referenceFolderPath.endsWith("/")) {
				if (currentFolderPath.endsWith("/"))
					renameRelatedTuples(currentFolderPath
							+ cv.get("filename"),
							referenceFolderPath + oldFileName);
				else
					renameRelatedTuples(currentFolderPath + "/"
							+ cv.get("filename"),
							referenceFolderPath + oldFileName);
			} else {
				if (currentFolderPath.endsWith("/"))
					renameRelatedTuples(currentFolderPath
							+ cv.get("filename"),
							referenceFolderPath + "/" + oldFileName);
				else
					renameRelatedTuples(currentFolderPath + "/"
							+ cv.get("filename"),
							referenceFolderPath + "/" + oldFileName);

			}
		}

		return updateStatus;
	}

	/**
	 * The first argument is the new path prefix and the second the old one. Every row whose
	 * referencefolder is the old path or lies beneath it is rewritten to start with the new one: with old
	 * "/A/b" and new "/A/c", a row folder "/A/b/x" becomes "/A/c/x", while "/A/bc" is left
	 * alone. Returns true when the LIKE
	 * query matched at least one row, even if no update changed anything.
	 */
	public boolean renameRelatedTuples(String currentFolderPath,
			String referenceFolderPath) {
		boolean updateStatus = false;
		Cursor c = null;
		try {

			// The trailing % selects every folder starting with the old path. The exact checks
			// below narrow this, since characters such as _ or % inside the path also act as LIKE
			// wildcards.
			String likeString = referenceFolderPath + "%";
			String[] projection = { "_id",
					"referencefolder",
					"filename" };
			String[] whereArgs = { likeString };

			String where = "referencefolder" + " LIKE ?";

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					where, whereArgs, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				do {
					String mCurrentPath = c.getString(1);
					ContentValues cv = new ContentValues();
					// SQLite's LIKE ignores ASCII case, so this exact-case check on whole path
					// segments keeps rows that only loosely match the pattern from being rewritten.
					if (mCurrentPath.equals(referenceFolderPath)
							|| mCurrentPath.startsWith(referenceFolderPath.endsWith("/")
									? referenceFolderPath : referenceFolderPath + "/")) {
						cv.put("referencefolder",
								currentFolderPath
										+ mCurrentPath.substring(referenceFolderPath
												.length()));
						// Updating by the exact old folder rewrites every row sharing it at once,
						// so later cursor rows with the same folder find nothing left to change.
						String mssql = "referencefolder"
								+ " = "
								+ DatabaseUtils.sqlEscapeString(mCurrentPath);
						ctx.getContentResolver()
								.update(MyIBackupProvider.fileInfoUri,
										cv, mssql, null);
					}
				} while (c.moveToNext());
				updateStatus = true;
			}

		} catch (Exception e) {

		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}

		return updateStatus;
	}

	public Cursor getThumbnail(String file) {
		String selection = "referencefolder"
				+ " = "
				+ DatabaseUtils.sqlEscapeString(file)
				+ " AND "
				+ "hasthumbnail"
				+ "="
				+ DatabaseUtils.sqlEscapeString("Y");

		String sortString = "";

		// Follows the user's sort preference. The open cursor is returned for the caller to close,
		// or null if the query throws.
		sortString = getSortString();

		Cursor c = null;
		try {

			String[] projection = { "_id",
					"filename",
					"lastmodifieddate",
					"referencefolder",
					"version",
					"capturedate" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, sortString);

		} catch (Exception e) {
		}

		return c;

	}

	public Cursor getThumbnail_new(String file) {
		String selection = "referencefolder"
				+ " = "
				+ DatabaseUtils.sqlEscapeString(file)
				+ " AND "
				+ "hasthumbnail"
				+ "="
				+ DatabaseUtils.sqlEscapeString("Y");
		Cursor c = null;
		try {

			String[] projection = { "_id",
					"filename",
					"lastmodifieddate",
					"capturedate",
					"referencefolder",
					"version" };

			// Fixed order whatever the user's preference: current-device rows, then device rows,
			// grouped by filetype, with the newest capture date first.
			String sortString = "fileinfo.iscurrentdevice DESC ,"
					+ "fileinfo.isdevice DESC ,"
					+ "fileinfo.filetype" + " ,"
					+ "fileinfo.capturedate"
					+ " DESC";

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, sortString);

		} catch (Exception e) {
		}

		return c;

	}

	private String getSortString() {
		String sortString = "";
		// Only SORTA2Z, in any letter case, selects sorting by name; every other value, unknown
		// ones included, sorts by last-modified date.
		String sortable = Utility.getSortTechnique(ctx);
		if (sortable.equalsIgnoreCase("SORTA2Z"))
			sortString = getDefaultSort();
		else
			sortString = getLmdSort();

		return sortString;
	}

	public String getStarValue(String mselectedFileName, String mserverPath) {

		// Starts empty, so a missing file yields "" rather than the null returned by the version,
		// size and date lookups.
		String aisshortcut = "";

		String selection = "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(mserverPath)
				+ " AND "
				+ "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(mselectedFileName);

		Cursor c = null;
		try {

			String[] projection = { "_id",
					"isshortcut" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);

			// When several rows match, only the first row's value is read.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				aisshortcut = c
						.getString(c
								.getColumnIndex("isshortcut"));

			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}

		return aisshortcut;
	}

	public String getFileVersion(String mselectedFileName, String mserverPath) {

		// Stays null when no row matches or the query fails; otherwise it holds the first matching
		// row's version as a string.
		String aversion = null;

		String selection = "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(mserverPath)
				+ " AND "
				+ "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(mselectedFileName);

		Cursor c = null;
		try {

			String[] projection = { "_id",
					"version" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				aversion = c.getString(c
						.getColumnIndex("version"));

			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}

		return aversion;
	}

	public String getFileSize(String mselectedFileName, String mserverPath) {

		// Same lookup pattern as getFileVersion, reading contentlength as a string.
		String asize = null;

		String selection = "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(mserverPath)
				+ " AND "
				+ "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(mselectedFileName);

		Cursor c = null;
		try {

			String[] projection = { "_id",
					"contentlength" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				asize = c.getString(c
						.getColumnIndex("contentlength"));

			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}

		return asize;
	}

	public String getFileLMD(String mselectedFileName, String mserverPath) {

		// Same lookup pattern as getFileVersion, reading lastmodifieddate as a string.
		String alastmd = null;

		String selection = "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(mserverPath)
				+ " AND "
				+ "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(mselectedFileName);

		Cursor c = null;
		try {

			String[] projection = { "_id",
					"lastmodifieddate" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				alastmd = c
						.getString(c
								.getColumnIndex("lastmodifieddate"));

			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}

		return alastmd;
	}

	public boolean updateFileDetails(ContentValues cv, String referenceFolder,
			String fileName) {

		boolean updateStatus = false;
		String where = "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(fileName)
				+ " AND "
				+ "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);
		// Applies cv to rows with this exact filename and folder and reports true when at least
		// one row changed. Provider exceptions are not caught here.
		int noofRows = ctx.getContentResolver().update(
				MyIBackupProvider.fileInfoUri, cv, where, null);
		if (noofRows > 0)
			updateStatus = true;

		return updateStatus;
	}

	public boolean isDirectoryPresent(String referenceFolder,
			String directoryName) {
		boolean directoryPresent = false;

		// Matches on filename and folder alone, with no filetype condition.
		String selection = "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(directoryName)
				+ " AND "
				+ "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);

		Cursor c = null;
		try {
			String[] projection = { "_id",
					"referencefolder",
					"version",
					"contentlength" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);

			if (c != null) {
				c.moveToFirst();
				if (c.getCount() > 0)
					directoryPresent = true;

			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}

		return directoryPresent;
	}

	public boolean isFilePresent(String infoDB, String referenceFolder,
			String fileName) {
		boolean filePresent = false;

		// Same existence test as isDirectoryPresent, but the query fetches all columns.
		String selection = "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(fileName)
				+ " AND "
				+ "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);

		Cursor c = null;
		try {

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, null,
					selection, null, null);

			if (c != null) {
				c.moveToFirst();
				if (c.getCount() > 0)
					filePresent = true;

			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}

		return filePresent;
	}

	public int updateCacheDetails(ContentValues cv, String referenceFolder,
			String fileName) {

		int noofRows = 0;
		// Like updateFileDetails, but the filename is matched case-insensitively and the
		// changed-row count is returned instead of a boolean.
		String where = "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(fileName)
				+ " COLLATE NOCASE AND "
				+ "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);
		noofRows = ctx.getContentResolver().update(
				MyIBackupProvider.fileInfoUri, cv, where, null);

		return noofRows;
	}

	// change the name of the query to indicate that everything is present in
	// the file info table
	public HashMap<String, String> getFileDetails(String referenceFolder,
			String fileName) {
		HashMap<String, String> hmftpfilesdetails = null;

		// An empty folder is treated as the root "/", the form the query needs to find top-level
		// rows.
		if (referenceFolder.equals(""))
			referenceFolder = "/";

		String selection = "filename"
				+ "="
				+ DatabaseUtils.sqlEscapeString(fileName)
				+ " AND "
				+ "referencefolder"
				+ "="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);

		Cursor c = null;

		try {
			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, null,
					selection, null, null);

			// When no row matches, the first getString throws and the catch swallows it, so the
			// empty map created just before is returned. Null comes back only when the query gives
			// no cursor or fails.
			if (c != null) {
				c.moveToFirst();
				hmftpfilesdetails = new HashMap<String, String>();
				hmftpfilesdetails.put("filename",
						c.getString(c.getColumnIndex("filename")));
				hmftpfilesdetails.put("filetype",
						c.getString(c.getColumnIndex("filetype")));
				hmftpfilesdetails.put("contentlength",
						c.getString(c.getColumnIndex("contentlength")));
				hmftpfilesdetails.put("referencefolder",
						c.getString(c.getColumnIndex("referencefolder")));
				hmftpfilesdetails.put("version",
						c.getString(c.getColumnIndex("version")));
				hmftpfilesdetails.put("lastmodifieddate",
						c.getString(c.getColumnIndex("lastmodifieddate")));
				hmftpfilesdetails.put("insertiondate",
						c.getString(c.getColumnIndex("insertiondate")));
				hmftpfilesdetails.put("hasthumbnail",
						c.getString(c.getColumnIndex("hasthumbnail")));
				hmftpfilesdetails.put("isdevice",
						c.getString(c.getColumnIndex("isdevice")));
				hmftpfilesdetails.put("iscurrentdevice",
						c.getString(c.getColumnIndex("iscurrentdevice")));
				hmftpfilesdetails.put("devicetype",
						c.getString(c.getColumnIndex("devicetype")));
				hmftpfilesdetails.put("devicename",
						c.getString(c.getColumnIndex("devicename")));
				hmftpfilesdetails.put("devicereferencepath",
						c.getString(c.getColumnIndex("devicereferencepath")));
				hmftpfilesdetails.put("isshortcut",
						c.getString(c.getColumnIndex("isshortcut")));
				hmftpfilesdetails.put("savedate",
						c.getString(c.getColumnIndex("savedate")));
				hmftpfilesdetails.put("capturedate",
						c.getString(c.getColumnIndex("capturedate")));
				hmftpfilesdetails.put("chk",
						c.getString(c.getColumnIndex("chk")));
			}

		} catch (Exception e) {

		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}

		return hmftpfilesdetails;
	}

	public HashMap<String, String> getFileSizeVersion(String... args) {
		Cursor c = null;

		String selection = "";

		// args[0] is the file name and args[1] the folder. Exactly two arguments select on those
		// alone; otherwise args[2] must equal isfromsync. Fewer than two arguments throw before
		// the try.
		if (args.length == 2) {
			selection = "referencefolder"
					+ "="
					+ DatabaseUtils.sqlEscapeString(args[1])
					+ " AND "
					+ "filename"
					+ "="
					+ DatabaseUtils.sqlEscapeString(args[0]);

		} else
			selection = "referencefolder"
					+ "="
					+ DatabaseUtils.sqlEscapeString(args[1])
					+ " AND "
					+ "filename"
					+ "="
					+ DatabaseUtils.sqlEscapeString(args[0])
					+ " AND "
					+ "isfromsync"
					+ "="
					+ DatabaseUtils.sqlEscapeString(args[2]);

		try {
			String[] projection = { "version",
					"contentlength",
					"lastmodifieddate",
					"chk" };

			c = ctx.getContentResolver().query(
					MyIBackupProvider.fileInfoUri, projection,
					selection, null, null);

			// Returns the first matching row's four values as strings. Null is returned when
			// nothing matches or the query fails, and a failure is only logged.
			if (c != null && c.getCount() > 0) {
				HashMap<String, String> hval = new HashMap<String, String>();
				c.moveToFirst();
				hval.put("version",
						c.getString(c
								.getColumnIndex("version")));
				hval.put("contentlength",
						c.getString(c
								.getColumnIndex("contentlength")));
				hval.put("lastmodifieddate",
						c.getString(c
								.getColumnIndex("lastmodifieddate")));
				hval.put("chk",
						c.getString(c
								.getColumnIndex("chk")));
				return hval;
			}
		} catch (Exception e) {
			Log.e("", "getFileSizeVersion");
		} finally {
			if (c != null)
				if (!c.isClosed())
					c.close();
		}
		return null;
	}

	/**
	 * Current-device rows come first, then device rows, grouped by filetype, with file names
	 * compared case-insensitively.
	 */
	private String getDefaultSort() {

		return "fileinfo.iscurrentdevice DESC ,"
				+ "fileinfo.isdevice DESC ,"
				+ "fileinfo.filetype"
				+ " ,"
				+ "fileinfo.filename"
				+ " COLLATE NOCASE";
	}

	/**
	 * Same grouping as getDefaultSort, but with the newest lastmodifieddate first within each
	 * filetype.
	 */
	private String getLmdSort() {

		return "fileinfo.iscurrentdevice DESC ,"
				+ "fileinfo.isdevice DESC ,"
				+ "fileinfo.filetype"
				+ " ,"
				+ "fileinfo.lastmodifieddate"
				+ " DESC";
	}

}
