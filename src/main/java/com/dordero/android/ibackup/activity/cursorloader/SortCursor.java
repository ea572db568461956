/*
 * The constructor walks all source cursors once and records, for every merged row, which cursor it
 * came from and at what position; moving this cursor looks that pair up and positions the source,
 * and each getter reads from that source. Closing it closes every source cursor as well.
 */
package com.dordero.android.ibackup.activity.cursorloader;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * The rows of several cursors as one, merged by one column: at each step the row with the smallest value
 * (compared as text, ignoring case) comes next. Null cursors in the array are skipped.
 */
public class SortCursor extends AbstractCursor {

	private final Cursor[] cursors;
	private final ArrayList<int[]> rows = new ArrayList<int[]>();
	private Cursor current;

	public SortCursor(Cursor[] cursors, String sortColumn) {
		this.cursors = cursors;
		int[] columns = new int[cursors.length];
		for (int i = 0; i < cursors.length; i++) {
			if (cursors[i] != null) {
				columns[i] = cursors[i].getColumnIndexOrThrow(sortColumn);
				// Each cursor starts at its first row; an empty one is then after its last row and
				// adds no rows.
				cursors[i].moveToFirst();
			}
		}
		while (true) {
			int smallest = -1;
			String smallestValue = null;
			for (int i = 0; i < cursors.length; i++) {
				if (cursors[i] == null || cursors[i].isAfterLast()) {
					continue;
				}
				String value = cursors[i].getString(columns[i]);
				// The first live cursor is taken as a start; a null value loses to any non-null
				// one, and on a tie the lower cursor index stays, so with "b" in cursor 0 and "A"
				// in cursor 1 the row from cursor 1 comes first.
				if (smallest == -1 || (value != null && (smallestValue == null || value.compareToIgnoreCase(smallestValue) < 0))) {
					smallest = i;
					smallestValue = value;
				}
			}
			if (smallest == -1) {
				break;
			}
			// Each entry holds the cursor index and the row's position in that cursor.
			rows.add(new int[] { smallest, cursors[smallest].getPosition() });
			cursors[smallest].moveToNext();
		}
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		int[] row = rows.get(newPosition);
		current = cursors[row[0]];
		return current.moveToPosition(row[1]);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public String[] getColumnNames() {
		for (Cursor cursor : cursors) {
			if (cursor != null) {
				return cursor.getColumnNames();
			}
		}
		return new String[0];
	}

	@Override
	public String getString(int column) {
		return current.getString(column);
	}

	@Override
	public short getShort(int column) {
		return current.getShort(column);
	}

	@Override
	public int getInt(int column) {
		return current.getInt(column);
	}

	@Override
	public long getLong(int column) {
		return current.getLong(column);
	}

	@Override
	public float getFloat(int column) {
		return current.getFloat(column);
	}

	@Override
	public double getDouble(int column) {
		return current.getDouble(column);
	}

	@Override
	public boolean isNull(int column) {
		return current.isNull(column);
	}

	@Override
	public void close() {
		super.close();
		for (Cursor cursor : cursors) {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
