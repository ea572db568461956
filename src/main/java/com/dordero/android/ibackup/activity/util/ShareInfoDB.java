/*
 * Stores and looks up rows of the "shareinfo" SQLite table, one row per file, keyed by folder and
 * file name, with a left join to "favinfo" when listing all files. open() takes a writable
 * database from the inherited helper and keeps it in the db field. Most methods call getDb() to
 * reopen that handle when it has been closed. Every WHERE clause is built by escaping each value
 * with DatabaseUtils.sqlEscapeString. Lookups return a count, a single value or a map from the
 * first matching row; when nothing matches or a query throws, they return null, 0, "0" or false.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class ShareInfoDB extends DBAdapter {

	/**
	 * The handle shared by every method. It stays null until open() runs, so open() must be called
	 * before any method that calls db.isOpen(), or that call throws a NullPointerException.
	 */
	SQLiteDatabase db = null;

	public ShareInfoDB(Context context) {
		super(context);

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
	 * Hands back the current handle while it is open; otherwise open() replaces the field with a
	 * fresh writable database, and that new handle is returned.
	 */
	public SQLiteDatabase getDb() {
		if (db.isOpen())
			return db;
		open();
		return db;
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public long insertFileInfo(ContentValues cv) {
		if (!db.isOpen())
			db = getDb();
		return db.insert("shareinfo", null, cv);

	}

	/**
	 * Deletes every row in the table and returns how many were removed.
	 */
	public int deleteFileTable() {
		if (!db.isOpen())
			db = getDb();
		return db.delete("shareinfo", null, null);

	}

	/**
	 * Both values are quoted and escaped, so a quote inside a name cannot end the literal; for
	 * example O'Brien becomes 'O''Brien'.
	 */
	public int deleteFileTableData(String referencefolder, String filename) {
		if (!db.isOpen())
			db = getDb();
		String where = "filename" + "="
				+ DatabaseUtils.sqlEscapeString(filename) + " AND "
				+ "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(referencefolder);

		return db.delete("shareinfo", where, null);

	}

	/**
	 * The LEFT JOIN keeps every shareinfo row, and rows with no favinfo match come back with null
	 * isFav and status. NOCASE applies only to filename, so rows are grouped by filetype first.
	 * The result is null if the query throws an SQLException, and the caller must close the
	 * cursor.
	 */
	public Cursor getAllFiles() {
		if (!db.isOpen())
			db = getDb();
		Cursor c = null;
		try {

			String query = "SELECT "
					+ "shareinfo._id,"
					+ "favinfo.isFav,"
					+ "favinfo.status,"
					+ "shareinfo.filename,"
					+ "shareinfo.contentlength,"
					+ "shareinfo.lastmodifieddate,"
					+ "shareinfo.filetype,"
					+ "shareinfo.hasthumbnail,"
					+ "shareinfo.version,"
					+ "shareinfo.referencefolder"
					+ " FROM "
					+ "shareinfo"
					+ " LEFT JOIN "
					+ "favinfo"
					+ " ON "
					+ "favinfo.referencefolder = shareinfo.referencefolder"
					+ " AND "
					+ "favinfo.filename = shareinfo.filename"
					+ " ORDER BY "
					+ "shareinfo.filetype ,shareinfo.filename COLLATE NOCASE ASC";

			c = db.rawQuery(query, null);

		} catch (SQLException sqle) {
		}
		return c;
	}

	public int getFolderFileCount(String filepath, String type) {
		if (!db.isOpen())
			db = getDb();
		// Appending the separator makes "/a/b" and "/a/b/" select the same rows. Note that this
		// method matches the refrencepathshare column, not referencefolder.
		if (!filepath.endsWith(File.separator))
			filepath = filepath + File.separator;

		String where = "refrencepathshare"
				+ "="
				+ DatabaseUtils.sqlEscapeString(filepath)

				+ " AND "
				+ "filetype"
				+ "="
				+ DatabaseUtils.sqlEscapeString(type);
		Cursor c = null;
		int count = 0;

		try {
			c = db.query("shareinfo", null, where,
					null, null, null, null, null);

			if (c != null && c.getCount() > 0) {

				c.moveToFirst();
				count = c.getCount();

				c.close();
			}
		} catch (Exception sqle) {
		} finally {
			if (c != null)
				c.close();
		}
		// Stays 0 when no row matches or when any exception is swallowed above.
		return count;
	}

	/**
	 * Reads isshortcut from the first matching row. The folder is used exactly as given, with no
	 * separator added, and the result is null on no match or on error.
	 */
	public String getStarValue(String fileName, String refValue) {
		if (!db.isOpen())
			db = getDb();
		String value = null;
		String where = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(refValue) + " AND "
				+ "filename" + "="
				+ DatabaseUtils.sqlEscapeString(fileName);
		Cursor c = null;
		try {

			c = db.query("shareinfo",
					new String[] { "_id",
							"isshortcut" }, where, null, null,
					null, null, null);

			if (c != null && c.getCount() > 0) {

				c.moveToFirst();
				value = c.getString(c
						.getColumnIndex("isshortcut"));

				c.close();
			}
		} catch (Exception sqle) {
		} finally {
			if (c != null)
				c.close();
		}
		return value;
	}

	public boolean updateFileDetails(ContentValues cv, String referencefolder,
			String filename) {

		boolean returnval = false;

		if (!db.isOpen())
			db = getDb();
		String where = "filename" + "="
				+ DatabaseUtils.sqlEscapeString(filename) + " AND "
				+ "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(referencefolder);

		// True when at least one row was changed.
		returnval = db.update("shareinfo", cv, where, null) > 0;

		return returnval;
	}

	public boolean isPhoneFolder(String referencefolder) {
		String where = null;
		Cursor c = null;
		boolean returnval = false;

		// Uses "/" rather than File.separator to normalise the folder. The result is true when any
		// row has that referencefolder.
		if (referencefolder.endsWith("/"))
			where = "referencefolder"
					+ "="
					+ DatabaseUtils
							.sqlEscapeString(referencefolder);
		else
			where = "referencefolder"
					+ "="
					+ DatabaseUtils.sqlEscapeString(referencefolder
							+ "/");

		try {

			// When the field is closed, getDb() reopens it and stores the new handle before the
			// query runs.
			c = db.isOpen() ? db
					.query("shareinfo",
							new String[] { "_id",
									"devicereferencepath" },
							where, null, null, null, null, null) : getDb()
					.query("shareinfo",
							new String[] { "_id",
									"devicereferencepath" },
							where, null, null, null, null, null);

			if (c != null && c.getCount() > 0) {

				returnval = true;

			}
			c.close();
		} catch (Exception sqle) {
		} finally {
			c.close();
		}

		return returnval;

	}

	/**
	 * The parameter is a folder path compared with refrencepathshare, not an SQL clause. Only rows
	 * with hasthumbnail 'Y' are returned. The cursor is null on SQLException, and the caller must
	 * close it.
	 */
	public Cursor getThumbnails(String where) {

		Cursor c = null;
		if (!db.isOpen())
			db = getDb();
		String selection = "refrencepathshare"
				+ "="

				+ DatabaseUtils.sqlEscapeString(where)

				+ " AND " + "hasthumbnail" + "="

				+ DatabaseUtils.sqlEscapeString("Y");

		try {
			c = db.query("shareinfo", null, selection, null,
					null, null, "filetype ,filename COLLATE NOCASE ASC");
		} catch (SQLException sqle) {
		}

		return c;
	}

	/**
	 * Runs the caller's SQL text unchanged with no bound arguments. It returns null if the query
	 * throws an SQLException.
	 */
	public Cursor getFilesForSQLiteCursorLoader(String query) {
		Cursor c = null;

		try {

			c = db.isOpen() ? db.rawQuery(query, null) : getDb().rawQuery(
					query, null);
		} catch (SQLException sqle) {
			System.out.println("error in query :::" + sqle);
		}

		return c;

	}

	/**
	 * True if any row in any folder has hasthumbnail 'Y'.
	 */
	public boolean isThumbPresent() {

		Cursor c = null;
		String selection = "hasthumbnail"
				+ "="

				+ DatabaseUtils.sqlEscapeString("Y");

		boolean returnval = false;
		int count = 0;

		try {
			c = db.isOpen() ? db.query("shareinfo",
					new String[] { "_id",
							"filename" }, selection, null, null,
					null, null) : getDb().query(
					"shareinfo",
					new String[] { "_id",
							"filename" }, selection, null, null,
					null, null);

			count = c.getCount();
		} catch (SQLException sqle) {
		} finally {
			c.close();
		}

		if (count > 0)
			returnval = true;

		return returnval;
	}

	/**
	 * Applies the same test as isThumbPresent but fetches every column. Any exception leaves the
	 * result false.
	 */
	public boolean isGalleryEnabled() {
		if (!db.isOpen())
			db = getDb();
		String where = "hasthumbnail"
				+ "="

				+ DatabaseUtils.sqlEscapeString("Y");
		boolean count = false;
		Cursor c = null;
		try {
			c = db.query("shareinfo", null, where,
					null, null, null, null, null);
			if (c.getCount() > 0) {
				count = true;
			}
			c.close();

		} catch (Exception sqle) {
		}

		return count;

	}

	/**
	 * Returns the row count as a decimal string; for example, three rows of that filetype give
	 * "3". A failed query or no match gives "0".
	 */
	public String getCount(String filetype) {

		if (!db.isOpen())
			db = getDb();
		Cursor c = null;

		String where = "filetype" + "="
				+ DatabaseUtils.sqlEscapeString(filetype);

		try {
			c = db.query("shareinfo", null, where,
					null, null, null, null);

		} catch (SQLException sqle) {
		}
		if (c == null)
			return "0";
		int count = c.getCount();
		c.close();
		return (count > 0 ? count + "" : "0");
	}

	/**
	 * Counts every row in the table, and returns 0 if the query fails.
	 */
	public int getfile_folderCount() {

		if (!db.isOpen())
			db = getDb();
		Cursor c = null;

		int count = 0;

		try {
			c = db.query("shareinfo", null, null,
					null, null, null, null);

		} catch (SQLException sqle) {
		}
		if (c == null)
			return 0;
		count = c.getCount();
		c.close();
		return count;
	}

	public HashMap<String, String> getFileDetails(String refValue,
			String filename) {

		Cursor c = null;
		if (!db.isOpen())
			db = getDb();
		HashMap<String, String> map = null;

		String str = refValue;

		// Normalises the folder with File.separator, so callers may pass it with or without the
		// trailing separator.
		if (!str.endsWith(File.separator))
			str = str + File.separator;

		String where = "filename" + "="
				+ DatabaseUtils.sqlEscapeString(filename) + " AND "
				+ "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(str);
		try {
			c = db.query("shareinfo", null, where,
					null, null, null, null, null);

			// Copies seven columns of the first matching row into the map under their column
			// names. The map stays null when nothing matches.
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();

				map = new HashMap<>();
				map.put("filename", c.getString(c
						.getColumnIndex("filename")));
				map.put("filetype", c.getString(c
						.getColumnIndex("filetype")));
				map.put("contentlength",
						c.getString(c
								.getColumnIndex("contentlength")));
				map.put("referencefolder", c.getString(c
						.getColumnIndex("referencefolder")));
				map.put("version", c.getString(c
						.getColumnIndex("version")));
				map.put("lastmodifieddate", c.getString(c
						.getColumnIndex("lastmodifieddate")));

				map.put("hasthumbnail", c.getString(c
						.getColumnIndex("hasthumbnail")));
				c.close();
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return map;

	}

	/**
	 * Counts rows by referencefolder and filetype, unlike getFolderFileCount, which matches
	 * refrencepathshare. The projected columns are only counted, never read.
	 */
	public int getFileCount(String refValue, String type) {

		Cursor c = null;
		int count = 0;
		String str = refValue;

		if (!str.endsWith(File.separator))
			str = str + File.separator;

		String where = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(str) + " AND "
				+ "filetype" + "="
				+ DatabaseUtils.sqlEscapeString(type);
		try {
			c = db.isOpen() ? db.query("shareinfo",
					new String[] { "_id",
							"filename",
							"contentlength",
							"lastmodifieddate",
							"filetype",
							"version",
							"insertiondate",
							"devicetype",
							"iscurrentdevice",
							"isdevice",
							"referencefolder" }, where, null,
					null, null, null) : getDb().query(
					"shareinfo",
					new String[] { "_id",
							"filename",
							"contentlength",
							"lastmodifieddate",
							"filetype",
							"version",
							"insertiondate",
							"devicetype",
							"iscurrentdevice",
							"isdevice",
							"referencefolder" }, where, null,
					null, null, null);

			if (c != null) {
				count = c.getCount();

			}

		} catch (SQLException sqle) {
		} finally {
			c.close();
		}

		return count;

	}

	public boolean isMyPhoneFolder(String referencefolder) {
		String where = null;
		Cursor c = null;
		boolean returnval = false;

		// Compares against devicereferencepath after adding a trailing "/".
		if (referencefolder.endsWith("/"))
			where = "devicereferencepath"
					+ "="
					+ DatabaseUtils
							.sqlEscapeString(referencefolder);
		else
			where = "devicereferencepath"
					+ "="
					+ DatabaseUtils.sqlEscapeString(referencefolder
							+ "/");

		try {

			c = db.isOpen() ? db
					.query("shareinfo",
							new String[] { "_id",
									"iscurrentdevice" },
							where, null, null, null, null, null) : getDb()
					.query("shareinfo",
							new String[] { "_id",
									"iscurrentdevice" },
							where, null, null, null, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				// Column 1 is iscurrentdevice in the projection above. Any value other than "0"
				// counts as the current device.
				returnval = !c.getString(1).equals("0");

			}
			c.close();
		} catch (Exception sqle) {
		} finally {
			c.close();
		}

		return returnval;

	}

	/**
	 * The folder is not normalised here, so it must match the stored referencefolder exactly.
	 */
	public String getFileVersion(String filename, String referencefolder) {
		if (!db.isOpen())
			db = getDb();
		Cursor c = null;

		String version = null;
		String where = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(referencefolder) + " AND "
				+ "filename" + "="
				+ DatabaseUtils.sqlEscapeString(filename);
		try {
			c = db.query("shareinfo", new String[] {
					"_id", "version" },
					where, null, null, null, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();

				version = (c.getString(c
						.getColumnIndex("version")));

				c.close();
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return version;
	}

	// Same as getFileVersion, but the reference folder gets a trailing slash first
	public String getFileVersion_ref_share(String filename,
			String referencefolder) {
		if (!db.isOpen())
			db = getDb();
		Cursor c = null;

		String version = null;
		if (!referencefolder.endsWith("/"))
			referencefolder = referencefolder + "/";
		String where = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(referencefolder) + " AND "
				+ "filename" + "="
				+ DatabaseUtils.sqlEscapeString(filename);
		try {
			c = db.query("shareinfo", new String[] {
					"_id", "version" },
					where, null, null, null, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				version = (c.getString(c
						.getColumnIndex("version")));

				c.close();
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return version;
	}

	/**
	 * Looks up the refrencepathshare value for a referencefolder and file name; the folder is used
	 * as given.
	 */
	public String getRefrencePath_share(String fileName, String referencefolder) {
		if (!db.isOpen())
			db = getDb();
		Cursor c = null;

		String path = null;
		String where = "referencefolder" + "="
				+ DatabaseUtils.sqlEscapeString(referencefolder) + " AND "
				+ "filename" + "="
				+ DatabaseUtils.sqlEscapeString(fileName);
		try {
			c = db.query("shareinfo", new String[] {
					"_id",
					"refrencepathshare" }, where, null, null, null,
					null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();

				path = c.getString(c
						.getColumnIndex("refrencepathshare"));

				c.close();
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return path;
	}

	/**
	 * Reverse of getRefrencePath_share: finds the referencefolder for a refrencepathshare path,
	 * after that path gets a trailing "/".
	 */
	public String getRefrencePath(String fileName, String referencefolder) {

		if (!db.isOpen())
			db = getDb();
		Cursor c = null;

		String path = null;

		if (!referencefolder.endsWith("/"))
			referencefolder = referencefolder + "/";
		String where = "refrencepathshare" + "="

		+ DatabaseUtils.sqlEscapeString(referencefolder)
				+ " AND "
				+

				"filename" + "="

				+ DatabaseUtils.sqlEscapeString(fileName);
		try {
			c = db.query("shareinfo", new String[] {
					"_id",
					"referencefolder" }, where, null, null, null,
					null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();

				path = c.getString(c
						.getColumnIndex("referencefolder"));

				c.close();
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return path;
	}

	// returns version and content length; values are filename, folder and optionally isfromsync
	public HashMap<String, String> getFileSizeVersion(String... values) {

		String where;
		Cursor c = null;
		if (!db.isOpen())
			db = getDb();
		String refValue;
		// values must hold at least the filename and the folder; with fewer entries, values[1]
		// throws.
		if (values[1].endsWith(File.separator))
			refValue = values[1];
		else
			refValue = values[1] + File.separator;

		// With exactly two values, no isfromsync filter is added. With three or more, the third is
		// matched against isfromsync and any further values are ignored.
		if (values.length == 2)
			where = "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString(refValue) + " AND "
					+ "filename" + "="
					+ DatabaseUtils.sqlEscapeString(values[0]);

		else
			where = "referencefolder" + "="
					+ DatabaseUtils.sqlEscapeString(refValue) + " AND "
					+ "filename" + "="
					+ DatabaseUtils.sqlEscapeString(values[0]) + " AND "
					+ "isfromsync" + "="
					+ DatabaseUtils.sqlEscapeString(values[2]);

		try {
			c = db.query("shareinfo", new String[] {
					"version",
					"contentlength" }, where, null, null,
					null, null, null);

			if (c != null && c.getCount() > 0) {
				HashMap<String, String> map = new HashMap<>();
				c.moveToFirst();
				map.put("version", c.getString(c
						.getColumnIndex("version")));

				map.put("contentlength", c.getString(c
						.getColumnIndex("contentlength")));

				c.close();

				return map;
			}
		} catch (Exception e) {
			Log.i("getFileSizeVersion(", e.getMessage());
		} finally {
			if (c != null)
				c.close();
		}

		// Reached when no row matched or an exception was caught.
		return null;
	}

}
