/*
 * Keeps the table of download records behind MyIBackupProvider.downloadInfoUri, which records each
 * download's source path, destination path, status, version and sync and share flags. Every method
 * builds a SQL selection by quoting each value with DatabaseUtils.sqlEscapeString and passes it to
 * an insert, delete, query or update on the ContentResolver of the stored Context. Rows are found
 * by their downloadsrcfilepath, or by a status string such as "new", "started" or "fileinqueue".
 * getNextDownloadFilePath picks the next row to work on, and updateFileDownloadStatus moves all
 * rows from one status to another. Query methods close their cursor in finally and return a
 * default (0, "", null or an empty collection) when nothing matches or a SQLException is caught.
 */
package com.dordero.android.ibackup.activity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DbDownloadInfo extends DBAdapterNew {

	/**
	 * Held so each call can reach getContentResolver(); the same Context is also handed to the
	 * superclass constructor.
	 */
	Context ctx;

	public DbDownloadInfo(Context ctx) {
		super(ctx);
		this.ctx = ctx;

	}

	/**
	 * Inserts the given column values as one new row in the download table; the Uri the provider
	 * returns is dropped, and nothing checks for a duplicate source path.
	 */
	public void insertUploadInfo(ContentValues downloadValues) {
		ctx.getContentResolver().insert(
				MyIBackupProvider.downloadInfoUri,
				downloadValues);
	}

	/**
	 * Passes no selection, so the provider is asked to delete with no filter; the return value is
	 * the row count the provider reports.
	 */
	public int deleteDownloadTable() {

		return ctx.getContentResolver().delete(
				MyIBackupProvider.downloadInfoUri, null, null);
	}

	
	/**
	 * Deletes every row whose source path equals the argument exactly; a path differing only by a
	 * trailing slash will not match.
	 */
	public int deleteDownloadedTableData(String downloadsrcfilepath) {

		String selection = "downloadsrcfilepath" + "="+ DatabaseUtils.sqlEscapeString(downloadsrcfilepath);
		return ctx.getContentResolver().delete(MyIBackupProvider.downloadInfoUri, selection, null);
	}

	public int deleteDownloadedTableDataForStatus(String downloadfilestatus) {

		String selection = "downloadfilestatus" + "="+ DatabaseUtils.sqlEscapeString(downloadfilestatus);
		return ctx.getContentResolver().delete(MyIBackupProvider.downloadInfoUri, selection, null);
	}

	/**
	 * The parentheses matter because SQL AND binds tighter than OR; without them, rows of any
	 * status with share flag "2" would also be deleted.
	 */
	public int deleteDownloadedTableDataForStatus_Share(String downloadfilestatus) {

		String selection = "downloadfilestatus" + "="+ DatabaseUtils.sqlEscapeString(downloadfilestatus) + " AND "
		+ "("+ "downloadisfromshare" + "="+ DatabaseUtils.sqlEscapeString("1") 
		+ " OR " + "downloadisfromshare" + "="+ DatabaseUtils.sqlEscapeString("2") + ")";
		return ctx.getContentResolver().delete(MyIBackupProvider.downloadInfoUri, selection, null);
	}



	/**
	 * Counts the rows whose downloadfilestatus equals the argument, e.g. three rows in "new" give
	 * 3.
	 */
	public int getTotalFileCount(String nostatus) {
		int totalFileCount = 0;
		Cursor downloadedFileDetailsCursor = null;

		String selection = "downloadfilestatus" + "="
				+ DatabaseUtils.sqlEscapeString(nostatus);

		try {
			downloadedFileDetailsCursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, null);

			// A null cursor, an empty result or a caught SQLException all leave the count at 0.
			if (downloadedFileDetailsCursor != null
					&& downloadedFileDetailsCursor.getCount() > 0) {
				downloadedFileDetailsCursor.moveToFirst();

				totalFileCount = downloadedFileDetailsCursor.getCount();

			}
			return totalFileCount;

		} catch (final SQLException e) {

			return totalFileCount;

		} finally {

			// If the query returned null or threw, close() throws NullPointerException, and this
			// inner catch absorbs it so that the value already chosen for return is kept.
			try {
				downloadedFileDetailsCursor.close();
			} catch (final Exception e) {

			}

		}

	}


	/*
	 * Retrieves the file status of the file
	*/
	public String getDownloadFileStatus(String currentDownloadPath,
			String filename,
			String fileVersion,String isfromshare) {

		String fileStatus = "";
		// Makes sure exactly one slash joins folder and name, so "/a" + "x.txt" and "/a/" +
		// "x.txt" both become "/a/x.txt", the same key form that updateFileDetails builds.
		if (! (currentDownloadPath.endsWith("/"))) {

			currentDownloadPath += "/";

		}
		currentDownloadPath = currentDownloadPath + filename;
		// The row must match both the full path and the share flag exactly, so one path can have
		// separate rows with different flags.
		String selection = "downloadsrcfilepath" + "="
				+ DatabaseUtils.sqlEscapeString(currentDownloadPath)+ " AND " 
				+ "downloadisfromshare" + "=" +DatabaseUtils.sqlEscapeString(isfromshare);
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, null);

			// With no sort order, if several rows match, which one gives the status is up to the
			// provider; with none, the method returns "".
			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();

				int fileStatusColumnIndex = cursor
						.getColumnIndex("downloadfilestatus");

				fileStatus = cursor.getString(fileStatusColumnIndex);

				
			}
			
		} catch (SQLException e) {
			System.out.println("error in query :::" + e);
		} finally {
			try {
				cursor.close();
			} catch (final Exception e) {
			}
		}
		return fileStatus;
	}



	/**
	 * Counts every row in the table, whatever its status; 0 when the table is empty or the query
	 * fails.
	 */
	public int getTotalFileForDownload() {
		int totalFileCount = 0;
		Cursor downloadedFileDetailsCursor = null;

		try {
			downloadedFileDetailsCursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					null, null, null);

			if (downloadedFileDetailsCursor != null
					&& downloadedFileDetailsCursor.getCount() > 0) {
				downloadedFileDetailsCursor.moveToFirst();

				totalFileCount = downloadedFileDetailsCursor.getCount();

			}
			return totalFileCount;

		} catch (final SQLException e) {

			return totalFileCount;

		} finally {

			try {
				downloadedFileDetailsCursor.close();
			} catch (final Exception e) {

			}

		}

	}



	/**
	 * Same count as getTotalFileCount, by exact status match; kept as an overload of the
	 * no-argument total.
	 */
	public int getTotalFileForDownload(String downloadFileStatus) {
		int totalFileCount = 0;
		Cursor downloadedFileDetailsCursor = null;

		String selection = "downloadfilestatus" + "="
				+ DatabaseUtils.sqlEscapeString(downloadFileStatus);

		try {
			downloadedFileDetailsCursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, null);

			if (downloadedFileDetailsCursor != null
					&& downloadedFileDetailsCursor.getCount() > 0) {
				downloadedFileDetailsCursor.moveToFirst();

				totalFileCount = downloadedFileDetailsCursor.getCount();

			}
			return totalFileCount;

		} catch (final SQLException e) {

			return totalFileCount;

		} finally {

			try {
				downloadedFileDetailsCursor.close();
			} catch (final Exception e) {

			}

		}

	}

	
	/**
	 * Collects the source path of each row in the given status, in cursor order.
	 */
	public ArrayList<String> getFilePathForStatus(String downloadstatus) {


		Cursor filecursor = null;
		ArrayList<String> downloadListValues = new ArrayList<String>();
		String selection = "downloadfilestatus" + "="+ DatabaseUtils.sqlEscapeString(downloadstatus);


		try {


			filecursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, null);


			if (filecursor != null && filecursor.getCount() > 0) {
				filecursor.moveToFirst();
				// A do-while is used because moveToFirst already placed the cursor on the first
				// row; the getCount check guarantees that row exists.
				do {


					String downloadSrcPath			= filecursor.getString(filecursor
							.getColumnIndex("downloadsrcfilepath"));


					downloadListValues.add(downloadSrcPath);

				} while (filecursor.moveToNext());

			}

		} catch (final SQLException e) {



		} finally {
			try {
				filecursor.close();
			} catch (final Exception e) {
			}
		}
		return downloadListValues;


	}

	


	/**
	 * Counts rows in any of the three states "new", "started" or "fileinqueue", which together
	 * cover the pending work; e.g. 2 new, 1 started and 0 queued give 3.
	 */
	public int getDownloadFiles_count(String downloadfilesstatus) {

		String selection = "downloadfilestatus" + "="+ DatabaseUtils.sqlEscapeString("new") 
		+ " OR "+ "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString("started") 
		+ " OR "+ "downloadfilestatus" + "=" + DatabaseUtils.sqlEscapeString("fileinqueue");

		int totalFileCount = 0;
		Cursor cursor = null;

		try {

			cursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, null);

			if (cursor != null && cursor.getCount() > 0) {

				totalFileCount = cursor.getCount();

			}

		} catch (SQLException e) {
			System.out.println("error in query :::" + e);
		} finally {
			try {
				cursor.close();
			} catch (final Exception e) {
			}

		}
		return totalFileCount;

	}

	
	/**
	 * Like getFilePathForStatus, but only rows whose share flag is "1" or "2" are collected.
	 */
	public ArrayList<String> getFilePathsForStatus_share(String downloadstatus) {


		Cursor filecursor = null;
		ArrayList<String> downloadListValues = new ArrayList<String>();
		
		// The OR sits inside parentheses so that the status test applies to both share values.
		String selection = "downloadfilestatus" + "="+ DatabaseUtils.sqlEscapeString(downloadstatus) + " AND ("
				+ "downloadisfromshare" + "="+ DatabaseUtils.sqlEscapeString("1")+ " OR "
				+ "downloadisfromshare" + "="+ DatabaseUtils.sqlEscapeString("2") + ")";

		try {


			filecursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, null);


			if (filecursor != null && filecursor.getCount() > 0) {
				filecursor.moveToFirst();
				do {


					String downloadSrcPath			= filecursor.getString(filecursor
							.getColumnIndex("downloadsrcfilepath"));


					downloadListValues.add(downloadSrcPath);

				} while (filecursor.moveToNext());

			}

		} catch (final SQLException e) {



		} finally {
			try {
				filecursor.close();
			} catch (final Exception e) {
			}
		}
		return downloadListValues;


	}



	/**
	 * Returns the source path of one row in either given status, or null when there is no such
	 * row.
	 */
	public String getNextDownloadFilePath(String fileStatus, String fileStatus2) {

		String selection = null;
		String downloadSrcPath	=	null;
		// A null second status narrows the filter to a single status; otherwise rows in either
		// status qualify.
		if(fileStatus2 == null)

		{

			selection = "downloadfilestatus" + "="+DatabaseUtils.sqlEscapeString(fileStatus);

		}

		else
		{

			selection = "downloadfilestatus" + "="+DatabaseUtils.sqlEscapeString(fileStatus)+" OR "+"downloadfilestatus" +"="+DatabaseUtils.sqlEscapeString(fileStatus2);

		}


		Cursor uploadCursor = null;

		try {

			// Sorting by filename makes the choice repeatable: with "b.txt" in "new" and "a.txt"
			// in "started", asking for ("new", "started") returns the path of "a.txt".
			uploadCursor = ctx.getContentResolver().query(MyIBackupProvider.downloadInfoUri, null, selection, null, "filename");


			if (uploadCursor != null && uploadCursor.getCount() > 0) {
				uploadCursor.moveToFirst();

				int downloadSrcFilePathColumnIndex = uploadCursor.getColumnIndex("downloadsrcfilepath");

			
				downloadSrcPath = uploadCursor.getString(downloadSrcFilePathColumnIndex);

			}

		} catch (final SQLException e) {

			e.printStackTrace();

		} finally {
			try {
				uploadCursor.close();
			} catch (final Exception e) {
				e.printStackTrace();

			}

		}


		return downloadSrcPath;

	}

	
	/**
	 * Reads the first row in the given status, ordered by downloadfilelmd, into a map with four
	 * entries: source path, sync flag, destination path and share flag.
	 */
	public HashMap<String, String> getFileDetailsForStatus(
			String downloadFileStatus) {

		HashMap<String, String> downloaedDetailsList = new HashMap<String, String>();

		Cursor downloadFileCursor = null;
		String selection = "downloadfilestatus" + "="
				+ DatabaseUtils.sqlEscapeString(downloadFileStatus);
		try {
			downloadFileCursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, "downloadfilelmd");

			// When no row matches, the map is returned empty rather than null, unlike
			// getFileDetailsForPath.
			if (downloadFileCursor != null && downloadFileCursor.getCount() > 0) {

				if (downloadFileCursor.moveToFirst()) {
					downloadFileCursor.moveToFirst();

					int downloadSrcFilePathColumnIndex = downloadFileCursor
							.getColumnIndex("downloadsrcfilepath");
					int downloadIsSyncColumnIndex = downloadFileCursor
							.getColumnIndex("downloadisfromsync");
					int downloaDestFilePathColumnIndex = downloadFileCursor
							.getColumnIndex("downloaddestfilepath");

					int downloadIsFromShareColumnIndex = downloadFileCursor
							.getColumnIndex("downloadisfromshare");

					downloaedDetailsList.put(
							"downloadsrcfilepath",
							downloadFileCursor
									.getString(downloadSrcFilePathColumnIndex));

					downloaedDetailsList.put(
							"downloadisfromsync",
							downloadFileCursor
									.getString(downloadIsSyncColumnIndex));

					downloaedDetailsList.put(
							"downloaddestfilepath",
							downloadFileCursor
									.getString(downloaDestFilePathColumnIndex));

					downloaedDetailsList.put(
							"downloadisfromshare",
							downloadFileCursor
									.getString(downloadIsFromShareColumnIndex));

				}

			}

		} catch (final SQLException e) {

		} finally {
			try {
				downloadFileCursor.close();
			} catch (final Exception e) {

			}
		}

		return downloaedDetailsList;
	}


	/**
	 * 
	 * @Abstract :return true when file is shared else return false
	 */

	public boolean isSharefile(String currentDownloadPath) {
		// True only when a row has this exact source path and share flag "1"; a row flagged "2"
		// gives false.
		boolean lastfile = false;
		Cursor sharefileCursor = null;
		String selection = "downloadsrcfilepath" + "="
				+ DatabaseUtils.sqlEscapeString(currentDownloadPath)
				+ " AND "
				+ "downloadisfromshare"
				+ "="+DatabaseUtils.sqlEscapeString("1");
		try {
			sharefileCursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, "_id");
			if (sharefileCursor != null && sharefileCursor.getCount() > 0) {
				lastfile = true;
			} else {
				lastfile = false;
			}
		} catch (SQLException e) {

		} finally {
			try {
				sharefileCursor.close();
			} catch (final Exception e) {
			}
		}
		return lastfile;
	}

	
	/**
	 * 
	 * @Abstract: Parameter is downloadsrcfilepath and return the share status
	 */

	public String isShareColumnValue(String currentDownloadPath) {
		// Returns the share flag of the matching row with the lowest _id, or "" when the path has
		// no row.
		String isfromshare = "";
		Cursor shareColumnValueCursor = null;
		String selection = "downloadsrcfilepath" + "="
				+ DatabaseUtils.sqlEscapeString(currentDownloadPath);
		try {
			shareColumnValueCursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, "_id");
			if (shareColumnValueCursor != null
					&& shareColumnValueCursor.getCount() > 0) {
				shareColumnValueCursor.moveToFirst();
				int isFromShareColumnIndex = shareColumnValueCursor
						.getColumnIndex("downloadisfromshare");

				isfromshare = shareColumnValueCursor
						.getString(isFromShareColumnIndex);
			}
		} catch (SQLException e) {

		} finally {
			try {
				shareColumnValueCursor.close();
			} catch (final Exception e) {
			}
		}
		return isfromshare;
	}

	/**
	 * The argument is compared with downloadfilestatus, not with a path column; the sync flag of
	 * the lowest _id row in that status is returned.
	 */
	public String getSyncValueDownloadFilePath(
			String downloadingDownloadFilePath) {
		String selectionQuery = "downloadfilestatus"
				+ "="
				+ DatabaseUtils
						.sqlEscapeString(downloadingDownloadFilePath);

		// "0" is the default result when no row matches or the query fails.
		String downloadSrcPath = "0";
		Cursor srcpathcursor = null;

		try {
			srcpathcursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selectionQuery, null, "_id");

			if (srcpathcursor != null && srcpathcursor.getCount() > 0) {
				srcpathcursor.moveToFirst();

				int syncColumnIndex = srcpathcursor
						.getColumnIndex("downloadisfromsync");

				downloadSrcPath = srcpathcursor.getString(syncColumnIndex);
			}

		} catch (SQLException e) {

		} finally {
			try {
				srcpathcursor.close();
			} catch (final Exception e) {
			}
		}
		return downloadSrcPath;

	}



	/**
	 * Returns the destination path stored for this source path, taken from the lowest _id row, or
	 * null when there is none.
	 */
	public String getDownloadDestinationPath(String downloadSrcpath) {


		Cursor srcpathcursor = null;
		String selection = "downloadsrcfilepath"+ "="
				+ DatabaseUtils.sqlEscapeString(downloadSrcpath);
		String downloaddestpath = null;

		try {
			srcpathcursor = ctx
					.getContentResolver()
					.query(MyIBackupProvider.downloadInfoUri,
							null, selection, null, "_id");

			if (srcpathcursor != null && srcpathcursor.getCount() > 0) {
				srcpathcursor.moveToFirst();

				int destpathIndex = srcpathcursor
						.getColumnIndex("downloaddestfilepath");

				downloaddestpath = srcpathcursor.getString(destpathIndex);
			}

		} catch (SQLException e) {

		} finally {
			try {
				srcpathcursor.close();
			} catch (final Exception e) {
			}
		}



		return downloaddestpath;
	}


	/**
	 * Returns the status of a row with this source path, or null when none exists, so callers can
	 * tell "no row" apart from any stored status.
	 */
	public String getDownloadStatusForPath(String downloadSrcPath) {

		String downloadstatus = null;

		// The spaces around "=" make no difference in SQL; the match is still an exact string
		// comparison.
		String selection = "downloadsrcfilepath" + " = " + DatabaseUtils.sqlEscapeString(downloadSrcPath);

		Cursor downloadStatusCursor = null;
		try {

			downloadStatusCursor = ctx.getContentResolver().query(MyIBackupProvider.downloadInfoUri, null, selection, null, null);


			if (downloadStatusCursor != null && downloadStatusCursor.getCount() > 0) {

				downloadStatusCursor.moveToFirst();


				int downloadStatusColumnIndex = downloadStatusCursor.getColumnIndex("downloadfilestatus");

				downloadstatus = downloadStatusCursor.getString(downloadStatusColumnIndex);

			}


		} catch (final SQLException e) {

		} finally {

			try {
				downloadStatusCursor.close();
			} catch (final Exception e) {

			}

		}
		return downloadstatus;

	}

	
	/**
	 * 
	 * @param 
	 * 
	 *            DownloadSrcFilePath = Download source file path , fileVersion =
	 *            File Version , IsFromSync = sync flag of the entry
	 * @Action : return true when file is present ,return false file is not
	 *         present
	 */
	public boolean isFilePresent(String downloadSrcPath, String fileVersion,
			String IsFromSync) {

		boolean isPresent = false;
		Cursor isFileCursor = null;

		// All three columns must match, so the same path stored with another version or sync flag
		// counts as absent.
		String selection = "downloadsrcfilepath" + "="
				+ DatabaseUtils.sqlEscapeString(downloadSrcPath) + " AND "
				+ "downloadfileversion" + "="
				+ DatabaseUtils.sqlEscapeString(fileVersion) + " AND "
				+ "downloadisfromsync" + "="
				+ DatabaseUtils.sqlEscapeString(IsFromSync);

		try {

			isFileCursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, null);

			// Unlike the methods above, any Exception is caught and the null check guards close(),
			// so a failure simply yields false.
			if (isFileCursor != null) {
				isFileCursor.moveToFirst();

				if (isFileCursor.getCount() > 0) {
					isPresent = true;
				} else {

					isPresent = false;
				}
			}

		} catch (final Exception e) {

		} finally {
			if (isFileCursor != null)
				isFileCursor.close();
		}

		return isPresent;
	}

	/**
	 * 
	 * @param DownloadSrcFilePath
	 *            = Download source file path FileVersion = File Version
	 * @return : if file present return true else return false;
	 */
	public boolean isFilePresent_Share(String DownloadSrcFilePath,
			String FileVersion) {
		boolean ispresent = false;

		Cursor ispresentcursor = null;
		String selection = "downloadsrcfilepath"
				+ "="
				+ DatabaseUtils.sqlEscapeString(DownloadSrcFilePath)
				+ " AND " + "downloadfileversion" + "="
				+ DatabaseUtils.sqlEscapeString(FileVersion) + " AND "
				+ "downloadisfromshare" + "="
				+ DatabaseUtils.sqlEscapeString("1");

		try {

			ispresentcursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, null);

			if (ispresentcursor != null) {
				ispresentcursor.moveToFirst();

				if (ispresentcursor.getCount() > 0) {
					ispresent = true;
				} else {

					ispresent = false;
				}

			}

		} catch (final Exception e) {

			System.out.println("error in query :::" + e);
		}

		finally {
			if (ispresentcursor != null)
				ispresentcursor.close();
		}

		return ispresent;

	}


	/**
	 * 
	 * @param 
	 * 
	 *            DownloadSrcFilePath = folder of the file, FileName = name of the file
	 */
	public boolean updateFileDetails(ContentValues contentValues,
			String DownloadSrcFilePath, String FileName, String FileVersion) {

		// The update is not wrapped in a try, so an exception from the provider, or a null folder
		// argument, reaches the caller.
		boolean isupdate;
		int affectedRows;

		// Folder and name are joined with one slash, the same way getDownloadFileStatus builds its
		// path, so the two address the same row.
		String selection = "downloadsrcfilepath" + "="
				+ DatabaseUtils.sqlEscapeString(DownloadSrcFilePath.endsWith("/")
						? DownloadSrcFilePath + FileName
						: DownloadSrcFilePath + "/" + FileName);

		affectedRows = ctx.getContentResolver().update(
				MyIBackupProvider.downloadInfoUri,
				contentValues, selection, null);

		// True when at least one row changed; if the path has no row, nothing is inserted and the
		// result is false.
		if (affectedRows > 0) {

			isupdate = true;

		} else {

			isupdate = false;
		}

		return isupdate;

	}

	/**
	 * Moves every row in status oldStatus to newStatus in one update, whatever their path.
	 */
	public void updateFileDownloadStatus(String oldStatus, String newStatus) {

		ContentValues acv = new ContentValues();
		acv.put("downloadfilestatus", newStatus);
		// Matches on status alone; if oldStatus equals newStatus, the rows are rewritten
		// unchanged.
		String selection = "downloadfilestatus" + "="+ DatabaseUtils.sqlEscapeString(oldStatus);

		ctx.getContentResolver().update(
				MyIBackupProvider.downloadInfoUri, acv,
				selection, null);

		Log.e("", "");
	}
	
	
	/**
	 * Reads the lowest _id row that has both this source path and this status into a six-entry map
	 * that adds filename and version to the fields getFileDetailsForStatus returns.
	 */
	public HashMap<String, String> getFileDetailsForPath(
			String downloadSrcPath, String downloadFileStatus) {
		// Stays null, and is returned as null, when no row matches or the query fails, so callers
		// must check for null before reading keys.
		HashMap<String, String> downloaedDetailsList = null;

		Cursor downloadFileCursor = null;
		String selection = "downloadsrcfilepath" + "="
				+ DatabaseUtils.sqlEscapeString(downloadSrcPath)+" AND "
				+ "downloadfilestatus" + "=" +DatabaseUtils.sqlEscapeString(downloadFileStatus) ;
		try {
			downloadFileCursor = ctx.getContentResolver().query(
					MyIBackupProvider.downloadInfoUri, null,
					selection, null, "_id");

			if (downloadFileCursor != null && downloadFileCursor.getCount() > 0) {

				downloadFileCursor.moveToFirst();

				int downloadSrcFilePathColumnIndex = downloadFileCursor
						.getColumnIndex("downloadsrcfilepath");
				int downloadIsSyncColumnIndex = downloadFileCursor
						.getColumnIndex("downloadisfromsync");
				int downloaDestFilePathColumnIndex = downloadFileCursor
						.getColumnIndex("downloaddestfilepath");


				int downloadIsFromShareColumnIndex = downloadFileCursor
						.getColumnIndex("downloadisfromshare");

				int downloadFileNameColumnIndex = downloadFileCursor
						.getColumnIndex("filename");

				int downloadFileVersionColumnIndex = downloadFileCursor
						.getColumnIndex("downloadfileversion");


				downloaedDetailsList = new HashMap<String, String>();

				downloaedDetailsList.put(
						"downloadsrcfilepath",
						downloadFileCursor
								.getString(downloadSrcFilePathColumnIndex));

				downloaedDetailsList.put(
						"downloadisfromsync",
						downloadFileCursor
								.getString(downloadIsSyncColumnIndex));

				downloaedDetailsList.put(
						"downloaddestfilepath",
						downloadFileCursor
								.getString(downloaDestFilePathColumnIndex));

				downloaedDetailsList.put(
						"downloadisfromshare",
						downloadFileCursor
								.getString(downloadIsFromShareColumnIndex));

				downloaedDetailsList
				.put("filename", downloadFileCursor
						.getString(downloadFileNameColumnIndex));

				downloaedDetailsList.put("downloadfileversion", downloadFileCursor
						.getString(downloadFileVersionColumnIndex));
			}

		} catch (final SQLException e) {


			System.out.println("error in query :::" + e);
		} finally {
			try {
				// Closing only a non-null, still-open cursor keeps close() from running on a null
				// reference.
				if((downloadFileCursor!=null)&&(!downloadFileCursor.isClosed()))
					downloadFileCursor.close();
			} catch (final Exception e) {

			}
		}

		return downloaedDetailsList;
	}


}
