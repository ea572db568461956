/*
 * Keeps file rows in the "cacheinfo" table, each identified by file name and reference folder. The
 * database field starts null and every other method reads it, so openDatabase must run first;
 * after that, most methods reopen it through getDatabase when it has been closed. Deleting or
 * moving a file also cascades, through deleteFolder and renameFolder, to rows whose reference
 * folder lies at or below that file's full path, so a file entry can also stand for a folder.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class CacheDatabase extends ClientHolder {

	/**
	 * Null until openDatabase assigns the helper's writable database.
	 */
	SQLiteDatabase database = null;

	public CacheDatabase(Context context) {
		super(context);

	}

	/**
	 * Removes every cache row and returns how many were deleted.
	 */
	public int clearAll() {

		// Check if database is open other wise open it.
		if (!database.isOpen()) {
			database = getDatabase();
		}

		return database.delete("cacheinfo", null, null);
	}

	/**
	 * Returns only the number of matching file rows; rows removed by the cascade into deleteFolder
	 * are not counted.
	 */
	public int deleteFile(String folderPath, String deletableFileName) {

		if (!database.isOpen()) {
			database = getDatabase();
		}
		// sqlEscapeString quotes each value, so names containing apostrophes still match
		// literally.
		String selection = "filename=" + DatabaseUtils.sqlEscapeString(deletableFileName) + " AND referencefolder="
				+ DatabaseUtils.sqlEscapeString(folderPath);
		int delete = database.delete("cacheinfo", selection, null);
		// When the row existed, its full path is built and removed as a folder: "/docs" or
		// "/docs/" with "a" both give "/docs/a".
		if (delete > 0) {
			if (folderPath.endsWith("/")) {
				folderPath += deletableFileName;
			} else {
				folderPath += "/" + deletableFileName;
			}
			deleteFolder(folderPath);

		}

		return delete;
	}

	public int deleteFolder(String folderPath) {
		if (!database.isOpen()) {
			database = getDatabase();
		}

		try {
			// The value is passed as a bind argument, so it needs no quoting.
			String searchPath = folderPath;
			// The trailing slash keeps siblings out: for "/docs" the prefix is "/docs/", so
			// "/docs/x" is removed but "/docsold" is not.
			String prefix = searchPath.endsWith("/") ? searchPath : searchPath + "/";
			// Removes the rows of the folder itself and of every folder below it.
			database.execSQL("DELETE from " + "cacheinfo" + " where " + "referencefolder"
					+ " = ? OR substr(referencefolder, 1, length(?)) = ?",
					new String[] { searchPath, prefix, prefix });
		} catch (Exception THE) {

		}
		// Returns 0 in every case, and errors from execSQL are swallowed, so callers cannot tell
		// how many rows went.
		return 0;
	}

	/**
	 * Reopens through openDatabase only when closed; the check itself still needs a non-null
	 * field.
	 */
	public SQLiteDatabase getDatabase() {
		if (database.isOpen()) {
			return database;
		} else {
			openDatabase();
		}

		return database;
	}

	/**
	 * Uses the field as it is, with no reopen check; returns the new row id, or -1 when SQLite
	 * reports failure.
	 */
	public long insertFile(ContentValues values) {

		long insert = database.insert("cacheinfo", null, values);
		return insert;

	}

	public boolean moveFile(ContentValues contentValues, String currentFolderPath, String newFolderPath,
			String deletableFileName) {
		if (!database.isOpen()) {
			database = getDatabase();
		}
		String selection = "filename=" + DatabaseUtils.sqlEscapeString(deletableFileName) + " AND referencefolder="
				+ DatabaseUtils.sqlEscapeString(currentFolderPath);

		// contentValues may carry a new filename along with other columns, so a move can rename
		// the file at the same time.
		int updated = database.update("cacheinfo", contentValues, selection, null);

		boolean fileUpdated = false;
		String oldPath = "";
		String newPath = "";
		// Full paths are joined with exactly one slash however the folders end: current "/a", new
		// "/b/", old name "x" and new name "y" give old "/a/x" and new "/b/y".
		if (currentFolderPath.endsWith("/")) {
			if (newFolderPath.endsWith("/"))
				newPath = newFolderPath + contentValues.get("filename");
			else
				newPath = newFolderPath + "/" + contentValues.get("filename");
			oldPath = currentFolderPath + deletableFileName;

		} else {
			if (newFolderPath.endsWith("/"))
				newPath = newFolderPath + contentValues.get("filename");
			else
				newPath = newFolderPath + "/" + contentValues.get("filename");
			oldPath = currentFolderPath + "/" + deletableFileName;
		}

		// Rows below the old path are rewritten even when no file row matched; the return value
		// reflects only the file update.
		renameFolder(newPath, oldPath);

		if (updated > 0) {
			fileUpdated = true;
		}
		return fileUpdated;
	}

	/**
	 * A file counts as present when any row matches both name and folder; errors while querying
	 * count as absent.
	 */
	public boolean hasFile(String version, String referenceFolder, String deletableFileName) {
		if (!database.isOpen()) {
			database = getDatabase();
		}
		boolean hasFile = false;
		String selection = "filename=" + DatabaseUtils.sqlEscapeString(deletableFileName) + " AND referencefolder="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);
		Cursor query = null;
		int cursorCount = 0;
		try {
			query = database.query("cacheinfo", new String[] { "_id" }, selection, null, null, null, null, null);
			if (query != null) {
				query.moveToFirst();
				cursorCount = query.getCount();
				if (cursorCount > 0) {
					hasFile = true;
				}
				query.close();
			}

		} catch (Exception e) {

		}
		return hasFile;
	}

	/**
	 * Matches folder, name and version together; errors while querying count as not found, and the
	 * cursor is closed in every case.
	 */
	public boolean hasVersion(String version, String referenceFolder, String fileName) {
		if (!database.isOpen()) {
			database = getDatabase();
		}
		boolean hasVersion = false;
		String selection = "referencefolder=" + DatabaseUtils.sqlEscapeString(referenceFolder)
				+ " AND filename=" + DatabaseUtils.sqlEscapeString(fileName) + " AND "
				+ "version=" + DatabaseUtils.sqlEscapeString(version);
		Cursor query = null;
		try {
			query = database.query("cacheinfo", null, selection, null, null, null, null);
			if (query != null) {
				int count = query.getCount();
				if (count > 0) {
					hasVersion = true;
				}
			}
		} catch (Exception e) {
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return hasVersion;
	}

	public void openDatabase() {

		database = getDbHelper().getWritableDatabase();

	}

	/**
	 * Returns true once at least one candidate folder was found and the transaction finished, even
	 * if no cacheinfo row changed; any exception leaves it false.
	 */
	public boolean renameFolder(String newPath, String oldPath) {
		boolean renamed = false;
		if (!database.isOpen()) {
			database = getDatabase();
		}
		Cursor query = null;
		try {
			// The slashed prefix selects folders strictly below oldPath; the exact match is passed
			// as a separate argument.
			String searchPath = oldPath.endsWith("/") ? oldPath : oldPath + "/";
			// Candidate folders come from "fileinfo": the old folder and every folder below it.
			// The rewritten rows are in "cacheinfo".
			query = database.query("fileinfo",
					new String[] { "_id", "referencefolder",
							"filename" }, "referencefolder" + " = ? OR substr(referencefolder, 1, length(?)) = ?",
					new String[] { oldPath, searchPath, searchPath }, null, null, null);

			if (query != null && query.getCount() > 0) {
				query.moveToFirst();
				// All updates run in one transaction: without setTransactionSuccessful,
				// endTransaction rolls them back, so an exception midway leaves cacheinfo
				// unchanged.
				database.beginTransaction();
				try {
					do {
						String referenceFolder = query.getString(1);

						ContentValues contentValues = new ContentValues();
						// Keeps the part after oldPath: with old "/a/x" and new "/b/y", folder
						// "/a/x/sub" becomes "/b/y/sub".
						if (referenceFolder.startsWith(oldPath)) {
							// Modified folder path to check on database
							String newFolderPath = newPath + referenceFolder.substring(oldPath.length());
							contentValues.put("referencefolder", newFolderPath);
							database.execSQL("UPDATE " + "cacheinfo" + " SET "
									+ "referencefolder" + " = "
									+ DatabaseUtils.sqlEscapeString(newFolderPath) + " where "
									+ "referencefolder" + " = "
									+ DatabaseUtils.sqlEscapeString(referenceFolder));
						}
					} while (query.moveToNext());
					database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
				renamed = true;
			}
		} catch (Exception e) {
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return renamed;
	}

	public boolean updateFile(ContentValues values, String currentFolderPath, String deletableFileName) {
		if (!database.isOpen()) {
			database = getDatabase();
		}
		String selection = "filename=" + DatabaseUtils.sqlEscapeString(deletableFileName) + " AND referencefolder="
				+ DatabaseUtils.sqlEscapeString(currentFolderPath);

		int updated = database.update("cacheinfo", values, selection, null);

		// True when at least one row with that name and folder was updated.
		if (updated > 0)
			return true;
		else
			return false;
	}
}
