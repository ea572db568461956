/*
 * Builds its cursor by passing the stored table, columns, selection, arguments and order to
 * DbUploadInfo, and sends inserts and deletes of upload entries to that same data source. Inserts
 * run on the caller's thread and their failures are only printed. Deletes are handed to
 * UpdateTask, a ContentChangingTask started from executeAsync.
 */
package com.dordero.android.ibackup.activity.cursorloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordero.android.ibackup.activity.database.DbUploadInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Loader whose cursor comes from a DbUploadInfo query built from the arguments given at
 * construction.
 */
public class UploadSQLiteCursorLoader extends AbstractCursorLoader {

	SQLiteOpenHelper dbHelper = null;
	String query = null;
	String[] extraArgs = null;
	DbUploadInfo dataSource = null;
	String table = null;
	String[] columns = null;
	String selection = null;
	String[] selectionArgs = null;
	String orderBy = null;

	/**
	 * The table-style arguments are kept for every buildCursor call, so each reload repeats the
	 * same query.
	 */
	public UploadSQLiteCursorLoader(Context context, DbUploadInfo dataSource,
			String table, String[] columns, String selection,
			String[] selectionArgs, String orderBy) {
		super(context);
		this.table = table;
		this.dataSource = dataSource;
		this.columns = columns;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.orderBy = orderBy;
	}

	@Override
	protected Cursor buildCursor() {
		Cursor cursor = null;
		try {
			// Any failure in the query is printed, and the cursor stays null.
			cursor = dataSource.getUploadFilesForSQLiteCursorLoader(table, this.columns,
					this.selection, this.selectionArgs, orderBy);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cursor;
	}

	private class UpdateTask extends ContentChangingTask<Object, Void, Void> {

		UpdateTask(UploadSQLiteCursorLoader f) {
			super(f);
		}

		@Override
		protected Void doInBackground(Object... params) {
			// The where clause and its arguments, passed third and fourth by executeAsync, are read.
			// The delete runs on the task's background thread.
			String whereClause = (String) params[2];

			dataSource.deleteUploadInfo(whereClause, (String[]) params[3]);
			return null;
		}
	}

	public void executeAsync(String table, String whereClause,
			String[] whereArgs) {

		// The order of these arguments matters: doInBackground reads the where clause at index 2
		// and its arguments at index 3, so reordering this call breaks the delete.
		new UpdateTask(this).execute(dbHelper, table, whereClause, whereArgs);
	}

	public void insertValues(String table, String nullColumnHack,
			ContentValues values) {

		try {
			// The values go to insertUploadInfo. A failure is printed and is not passed back to
			// the caller.
			dataSource.insertUploadInfo(values);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Prints the query field and the args passed to dump itself.
	 */
	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
			String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("rawQuery=");
		writer.println(query);
		writer.print(prefix);
		writer.print("args=");
		writer.println(Arrays.toString(args));
	}

}
