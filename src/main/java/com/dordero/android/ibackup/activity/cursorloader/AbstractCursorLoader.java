package com.dordero.android.ibackup.activity.cursorloader;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.dordero.android.ibackup.activity.database.DbFileInfo;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Base of the app's cursor loaders: builds the cursor off the main thread (buildCursor), keeps it
 * while the loader is started and closes the one it replaces. Writes run through a
 * ContentChangingTask, which reloads the loader when it is done.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {

	Cursor lastCursor = null;

	public AbstractCursorLoader(Context context) {
		super(context);
	}

	/** The cursor this loader delivers; runs on a background thread. */
	protected abstract Cursor buildCursor();

	/** The fileinfo DAO the loader reads, for the loaders that read one. */
	protected DbFileInfo getDb() {
		return null;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = buildCursor();
		if (cursor != null) {
			// fills the window here, off the main thread
			cursor.getCount();
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = lastCursor;
		lastCursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (lastCursor != null) {
			deliverResult(lastCursor);
		}
		if (takeContentChanged() || lastCursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (lastCursor != null && !lastCursor.isClosed()) {
			lastCursor.close();
		}
		lastCursor = null;
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("lastCursor=");
		writer.println(lastCursor);
	}

	/** A write on the loader's data; the loader reloads when it has run. */
	public abstract static class ContentChangingTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {

		private final Loader<?> loader;

		public ContentChangingTask(Loader<?> loader) {
			this.loader = loader;
		}

		@Override
		protected void onPostExecute(T3 result) {
			loader.onContentChanged();
		}
	}
}
