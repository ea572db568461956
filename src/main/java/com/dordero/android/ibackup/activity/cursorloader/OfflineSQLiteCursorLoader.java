/*
 * Runs a raw SQL query against a local SQLiteOpenHelper to build the loader's cursor and records
 * whether any rows came back, without any network access. buildCursor is called through
 * AbstractCursorLoader and reads with the stored query and arguments. getResult then reports the
 * row flag set by the most recent build. insert, update, delete and execSQL each pass the helper
 * and their own arguments to a ContentChangingTask subclass, which runs the write on the writable
 * database in the background. The order of each execute call's arguments must match the index
 * casts in that task's doInBackground.
 */
package com.dordero.android.ibackup.activity.cursorloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordero.android.ibackup.activity.database.DbFileInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

public class OfflineSQLiteCursorLoader extends AbstractCursorLoader {

	SQLiteOpenHelper db = null;
	String rawQuery = null;
	String[] args = null;
	String strDrivePath = null;
	String strRestoreStatus = null;
	/**
	 * Starts as "" so getResult reports no rows until a build has found some.
	 */
	String strResult = "";
	Context con=null;
	
	public OfflineSQLiteCursorLoader(Context context,SQLiteOpenHelper db, String query,
			String[] args, String strDrivePath) {
		super(context);
		this.con = context;
		this.db = db;
		this.rawQuery = query;
		this.args = args;
		this.strDrivePath = strDrivePath;
	}

	@Override
	protected Cursor buildCursor() {
		Cursor cursor = null;
		// This path only reads; writes go through the tasks below, which open the writable
		// database instead.
		SQLiteDatabase sqd = db.getReadableDatabase();
		cursor = sqd.rawQuery(rawQuery, args);
		// strResult becomes "SUCCESS" only when the query returns at least one row. A null or
		// empty cursor sets it back to "".
		if (cursor != null && cursor.getCount() > 0) {
			strResult = "SUCCESS";
		} else {
			strResult = "";
		}
		return (cursor);
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
			String[] args) {
		super.dump(prefix, fd, writer, args);

		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(rawQuery);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(args));
	}

	public String getResult() {

		return strResult;
	}
	
	/**
	 * Returns at once and the row is written later on the task's background thread, so the new row
	 * id is not available to the caller.
	 */
	public void insert(String table, String nullColumnHack, ContentValues values) {
		new InsertTask(this).execute(db, table,nullColumnHack,values);
	}
	
	public void update(String table, ContentValues values,String whereClause, String[] whereArgs) {
		new UpdateTask(this).execute(db, table,values,whereClause,whereArgs);
	}
	
	public void delete(String table, String whereClause,String [] whereArgs) {
		new DeleteTask(this).execute(db, table,whereClause,whereArgs);
	}
	
	public void execSQL(String sql, Object[] bindArgs) {
		new ExecSQLTask(this).execute(db, sql,bindArgs);
	}
	
	/**
	 * Unpacks params by position: 0 is the helper, 1 the table, 2 nullColumnHack and 3 the values;
	 * the id returned by insert is discarded.
	 */
	private class InsertTask extends ContentChangingTask<Object, Void, Void> {
		InsertTask(OfflineSQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db = (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			String nullColumnHack = (String) params[2];
			ContentValues values=(ContentValues) params[3];
			SQLiteDatabase sdb = db.getWritableDatabase();
			sdb.insert(table, nullColumnHack,values);
			return(null);
		}
	}
	
	/**
	 * Positions are 0 helper, 1 table, 2 values, 3 whereClause and 4 whereArgs; the count of
	 * updated rows is dropped.
	 */
	private class UpdateTask extends ContentChangingTask<Object, Void, Void> {
		UpdateTask(OfflineSQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db= (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			ContentValues values = (ContentValues) params[2];
			String whereClause=(String) params[3];
			String [] whereArgs=(String[]) params[4];
			SQLiteDatabase sdb = db.getWritableDatabase();
			sdb.update(table,values,whereClause,whereArgs);
			return(null);
		}
	}
	
	/**
	 * Positions are 0 helper, 1 table, 2 whereClause and 3 whereArgs; the deleted-row count is
	 * dropped.
	 */
	private class DeleteTask extends ContentChangingTask<Object, Void, Void> {
		DeleteTask(OfflineSQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db= (SQLiteOpenHelper) params[0];
			String table = (String) params[1];
			String whereClause=(String) params[2];
			String [] whereArgs=(String[]) params[3];
			SQLiteDatabase sdb = db.getWritableDatabase();
			sdb.delete(table,whereClause,whereArgs);
			return(null);
		}
	}
	
	/**
	 * bindArgs goes straight to SQLiteDatabase.execSQL, which is meant for statements that return
	 * no rows.
	 */
	private class ExecSQLTask extends ContentChangingTask<Object, Void, Void> {
		ExecSQLTask(OfflineSQLiteCursorLoader loader) {
			super(loader);
		}

		@Override
		protected Void doInBackground(Object... params) {
			SQLiteOpenHelper db= (SQLiteOpenHelper) params[0];
			String sql = (String) params[1];
			Object[] bindArgs = (Object[]) params[2];
			SQLiteDatabase sdb = db.getWritableDatabase();
			sdb.execSQL(sql, bindArgs);
			return(null);
		}
	}

	/**
	 * Returns null because this loader reads through a SQLiteOpenHelper rather than a DbFileInfo.
	 */
	@Override
	protected DbFileInfo getDb() {
		return null;
	}
}
