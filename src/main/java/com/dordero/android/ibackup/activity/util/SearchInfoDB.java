/*
 * Reads and writes the searchinfo table, whose file records are matched by filename and
 * referencefolder, through the database helper that DBAdapter provides. open() must be called
 * first: db starts null, and the other methods dereference it, reopening through getDb() only
 * after an existing handle has been closed. WHERE clauses are built by quoting values with
 * DatabaseUtils.sqlEscapeString rather than binding arguments. Most read methods catch their
 * exceptions and return null, false or "0" instead, and methods returning a Cursor leave closing
 * it to the caller.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class SearchInfoDB extends DBAdapter {

	/**
	 * Null until open() assigns the writable database.
	 */
	SQLiteDatabase db = null;

	public SearchInfoDB(Context ctx) {
		super(ctx);
	}

	/**
	 * Any exception on close is printed, not thrown.
	 */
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
	 * Reopens through the helper when the held handle has been closed; otherwise it returns the
	 * same handle.
	 */
	public SQLiteDatabase getDb(){
		if (db.isOpen()) {
			return db;
		} else {
			open();
			return db;
		}
	}

	/**
	 * SQLiteDatabase.insert returns the new row ID, or -1 when the insert fails.
	 */
	public long insertFileInfo(ContentValues values) {
		if (!db.isOpen()) {
			db = getDb();
		}
		return db.insert("searchinfo", null, values);

	}

	/**
	 * A null WHERE clause removes every row; the return value is the number of rows deleted.
	 */
	public int deleteFileTable() {
		if (!db.isOpen()) {
			db = getDb();
		}
		return db.delete("searchinfo", null, null);
	}

	/**
	 * Removes the rows that match both the file name and its folder; a name that exists in other
	 * folders is kept.
	 */
	public int deleteFileTableData(String referencefolder, String filename) {
		if (!db.isOpen()) {
			db = getDb();
		}
		String where = "filename="
				+ DatabaseUtils.sqlEscapeString(filename) + " AND "
				+ "referencefolder="
				+ DatabaseUtils.sqlEscapeString(referencefolder);
		return db.delete("searchinfo", where, null);
	}

	/**
	 * The LEFT JOIN keeps files with no favinfo row, whose isFav and status then come back null.
	 * Rows are ordered by filetype, then by filename ignoring case; the result is null if the
	 * query throws.
	 */
	public Cursor getAllFiles() {

		if (!db.isOpen()) {
			db = getDb();
		}

		Cursor c = null;
		try {
			String s = "SELECT searchinfo._id,favinfo.isFav,favinfo.status,"
					+ "searchinfo.filename,searchinfo.contentlength,"
					+ "searchinfo.lastmodifieddate,searchinfo.filetype,"
					+ "searchinfo.hasthumbnail,searchinfo.version,"
					+ "searchinfo.referencefolder"
					+ " FROM searchinfo LEFT JOIN favinfo"
					+ " ON favinfo.referencefolder = searchinfo.referencefolder"
					+ " AND favinfo.filename = searchinfo.filename"
					+ " ORDER BY searchinfo.filetype ,searchinfo.filename COLLATE NOCASE ASC";
			c = db.rawQuery(s, null);
		} catch (SQLException e) {
		}
		return c;
	}

	/**
	 * Returns isshortcut from the first matching row, or null when no row matches or the query
	 * fails.
	 */
	public String getStarValue(String fileName, String referenceFolder) {

		if (!db.isOpen()) {
			db = getDb();
		}

		String favorite = null;

		String where = "referencefolder="
				+ DatabaseUtils.sqlEscapeString(referenceFolder) + " AND "
				+ "filename=" + DatabaseUtils.sqlEscapeString(fileName);
		Cursor c = null;
		try {
			c = db.query("searchinfo", new String[] { "_id",
					"isshortcut" }, where, null, null, null, null, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				favorite = c.getString(c.getColumnIndex("isshortcut"));
			}
			c.close();
		} catch (Exception e) {
		}
		return favorite;
	}

	/**
	 * True when at least one row was changed; zero matches gives false.
	 */
	public boolean updateFileDetails(ContentValues contentValues,
			String referencefolder, String fileName) {
		if (!db.isOpen()) {
			db = getDb();
		}
		String where = "filename="
				+ DatabaseUtils.sqlEscapeString(fileName) + " AND "
				+ "referencefolder="
				+ DatabaseUtils.sqlEscapeString(referencefolder);
		return db.update("searchinfo", contentValues, where, null) > 0;
	}

	/**
	 * Full rows whose hasthumbnail is "Y", in the same filetype-then-name order as getAllFiles;
	 * null if the query throws.
	 */
	public Cursor getThumbnails() {

		if (!db.isOpen()) {
			db = getDb();
		}

		Cursor c = null;

		String where = "hasthumbnail="
				+ DatabaseUtils.sqlEscapeString("Y");
		try {
			c = db.query("searchinfo", null, where, null, null, null,
					"filetype ,filename COLLATE NOCASE ASC");
		} catch (SQLException e) {
		}
		return c;
	}

	/**
	 * The cursor is closed in finally even if counting throws, and any SQLException leaves size at
	 * 0, so the result is false.
	 */
	public boolean isThumbPresent() {
		String where = "hasthumbnail="
				+ DatabaseUtils.sqlEscapeString("Y");
		Cursor cGetThumbnails = null;
		int size = 0;

		try {
			if (db.isOpen()) {
				cGetThumbnails = db.query("searchinfo", new String[] {
						"_id", "filename" }, where, null, null,
						null, null);
				size = cGetThumbnails.getCount();
			} else {
				SQLiteDatabase db = getDb();
				cGetThumbnails = db.query("searchinfo", new String[] {
						"_id", "filename" }, where, null, null,
						null, null);
				size = cGetThumbnails.getCount();
			}
		} catch (SQLException e) {
		} finally {
			if (cGetThumbnails != null) {
				cGetThumbnails.close();
			}
		}

		return size > 0;
	}

	/**
	 * Returns true when at least one row has hasthumbnail "Y"; any error yields false.
	 */
	public boolean isGalleryEnabled() {
		boolean isGalleryEnabled = false;
		if (!db.isOpen()) {
			db = getDb();
		}

		String where = "hasthumbnail="
				+ DatabaseUtils.sqlEscapeString("Y");
		try {
			Cursor c = db.query("searchinfo", null, where, null, null,
					null, null, null);
			if (c.getCount() > 0)
				isGalleryEnabled = true;
			c.close();
		} catch (Exception e) {
		}

		return isGalleryEnabled;
	}

	/**
	 * Returns the count as text: "0" for no rows or a failed query, otherwise e.g. 3 matching rows
	 * give "3".
	 */
	public String getCount(String fileType) {
		if (!db.isOpen()) {
			db = getDb();
		}

		Cursor c = null;

		String where = "filetype="
				+ DatabaseUtils.sqlEscapeString(fileType);
		String count = "0";
		try {
			c = db.query("searchinfo", null, where, null, null, null, null);
		} catch (SQLException e) {
		}

		if (c == null) {
			return count;
		}

		int intCount = c.getCount();
		c.close();
		if (intCount > 0) {
			count = "" + intCount;
		}
		return count;
	}

	/**
	 * Only the first matching row is read. With no match, moveToFirst fails and the first
	 * getString throws inside the inner try, so an empty map is returned rather than null.
	 */
	public HashMap<String, String> getFileDetails(String referenceFolder,
			String fileName) {

		if (!db.isOpen()) {
			db = getDb();
		}

		Cursor cur = null;
		HashMap<String, String> resultMap = null;

		String where = "filename="
				+ DatabaseUtils.sqlEscapeString(fileName) + " AND "
				+ "referencefolder="
				+ DatabaseUtils.sqlEscapeString(referenceFolder);
		try {
			cur = db.query("searchinfo", null, where, null, null, null,
					null, null);
			if (cur != null) {
				cur.moveToFirst();
				resultMap = new HashMap<String, String>();

				try {
					resultMap.put("filename",
							cur.getString(cur.getColumnIndex("filename")));
					resultMap.put("filetype",
							cur.getString(cur.getColumnIndex("filetype")));
					resultMap.put(
							"contentlength",
							cur.getString(cur
									.getColumnIndex("contentlength")));
					resultMap.put("referencefolder",
							cur.getString(cur
									.getColumnIndex("referencefolder")));
					resultMap.put("version",
							cur.getString(cur.getColumnIndex("version")));
					resultMap.put(
							"lastmodifieddate",
							cur.getString(cur
									.getColumnIndex("lastmodifieddate")));
					resultMap.put(
							"hasthumbnail",
							cur.getString(cur
									.getColumnIndex("hasthumbnail")));
				} catch (Exception e) {
				}
				cur.close();
			}
		} catch (Exception e) {

		}

		return resultMap;

	}

	/**
	 * Returns version from the first row matching folder and name, or null when none matches or
	 * the query fails.
	 */
	public String getFileVersion(String fileName, String referenceFolder) {
		if (!db.isOpen()) {
			db = getDb();
		}

		String version = null;

		String where = "referencefolder="
				+ DatabaseUtils.sqlEscapeString(referenceFolder) + " AND "
				+ "filename=" + DatabaseUtils.sqlEscapeString(fileName);
		Cursor c = null;
		try {
			c = db.query("searchinfo", new String[] { "_id",
					"version" }, where, null, null, null, null, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				version = c.getString(c.getColumnIndex("version"));
			}
			c.close();
		} catch (Exception e) {

		}
		return version;
	}

	/**
	 * row[0] is the file name and row[1] the folder, and at least two values are required. Any
	 * third value is matched against isfromsync. Returns version and contentlength from the first
	 * match, or null when nothing matches.
	 */
	public HashMap<String, String> getFileSizeVersion(String... row) {
		if (!db.isOpen()) {
			db = getDb();
		}
		String where = null;
		if (row.length == 2) {
			where = "referencefolder="
					+ DatabaseUtils.sqlEscapeString(row[1]) + " AND "
					+ "filename="
					+ DatabaseUtils.sqlEscapeString(row[0]);
		} else {
			where = "referencefolder="
					+ DatabaseUtils.sqlEscapeString(row[1]) + " AND "
					+ "filename="
					+ DatabaseUtils.sqlEscapeString(row[0]) + " AND "
					+ "isfromsync="
					+ DatabaseUtils.sqlEscapeString(row[2]);
		}
		Cursor c = null;

		try {
			c = db.query("searchinfo",
					new String[] { "version", "contentlength" },
					where, null, null, null, null, null);
			if (c != null && c.getCount() > 0) {
				HashMap<String, String> get = new HashMap<String, String>();
				c.moveToFirst();
				get.put("version", c.getString(c.getColumnIndex("version")));
				get.put("contentlength", c.getString(c.getColumnIndex("contentlength")));
				c.close();
				return get;
			}
			c.close();
		} catch (Exception e) {
		}
		return null;
	}

}
