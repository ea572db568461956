/*
 * Queues files for download by adding rows to the downloadinfo table on a background thread, then
 * reports SUCCESS or FAILURE to a DownloadProcessInterface. The first constructor selects pager
 * mode, which takes one file's seven fields from the execute arguments. The second selects
 * thumbnail mode, which walks a set of keys into the gallery file collection and derives the
 * fields itself. Both paths skip files whose row already has the same version and status finished.
 * They share one InsertHelper and one open transaction, which each path commits once at its end.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.dordero.android.ibackup.activity.database.DbDownloadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class DownloadAllProcessTask extends AsyncTask<String, Void, String> {
	private String result;

	/**
	 * Values compared with nCategory, which picks the file-version table to consult, and with
	 * nFileFrom, where 3 selects the gallery collection.
	 */
	private int TYPE_SEARCH = 1;
	private int TYPE_SHORTCUT = 2;
	private int TYPE_GALLERY = 3;

	DownloadProcessInterface activity;
	Context myCon;
	
	private Set<Integer> keySet = null;
	private int nCategory = 0;
	private int nFileFrom = 0;
	private boolean isFromPager = false;
	private boolean isFromThumb = false;
	private boolean isFromList = false;	
	DatabaseUtils.InsertHelper insertHelper = null;
	DbDownloadInfo downloadInfo = null;
	SQLiteDatabase db = null;
	/**
	 * Set by any failed insert; it makes the final result FAILURE, although the rows that did
	 * insert are still committed.
	 */
	private boolean insertFailed = false;

	public DownloadAllProcessTask(Context context, DownloadProcessInterface activity, int nCategory, int nFileFrom) {

		this.activity = activity;
		this.myCon = context;
		
		keySet = null;
		this.nCategory = nCategory;
		this.nFileFrom = nFileFrom;
		isFromPager = true;
		isFromThumb = false;
		
	}

	public DownloadAllProcessTask(Context context, DownloadProcessInterface activity, Set<Integer> keySet, int nCategory, int nFileFrom) {

		this.activity = activity;
		this.myCon = context;
		
		this.keySet   = keySet;		
		this.nCategory = nCategory;
		this.nFileFrom = nFileFrom;
		isFromPager = false;
		isFromThumb = true;
		
	}

	public String getResult() {
		return result;
	}

	public void setActivity(DownloadProcessInterface activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... arg0) {
		if (isFromThumb) {
			result = insertDataToDownloadtableForThumb(keySet);	
		} else if (isFromPager) {
			// Pager mode needs seven arguments in this order: name, folder, version, status,
			// source path, type, destination folder.
			result = insertDataToDownloadtableForPager(arg0[0], arg0[1], arg0[2], 
										arg0[3], arg0[4], arg0[5], arg0[6]);
		}
		
		return result;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (null != activity) {
			activity.onDownloadProcessCompleted(result);
		}
	}

	public String insertDataToDownloadtableForThumb(Set<Integer> keySet) {
		for (Integer key : keySet) {
			FileInfo fileObj = null;

			String filename = "";
			String filepath = "";
			String fileVersion = "";
			String status = "new";
			String srcfilepath = "";
			String filetype = "";
			String dstfilepath = "";
			String mimetype = "";

			ArrayList<String> values = new ArrayList<String>();
			if (nFileFrom == TYPE_GALLERY) {
				// Only a gallery source fills fileObj here; the key indexes the gallery collection
				// held by ArrayListContainer.
				fileObj = ArrayListContainer.getGalleryFilesWithThumb().get(key);
			} 
			filepath = fileObj.filepath;
			filename = fileObj.filename;

			// get file type from file name
			mimetype = Utility.getMimeTypeFromExtension(filename);
			// Any MIME type not containing image is recorded as video; the check is a substring
			// search, so image/jpeg counts as image.
			filetype = "image";
			int nVideo = mimetype.indexOf("image");
			if (nVideo == -1) {
				filetype = "video";
			}
			// get version based on your page
			if (nCategory == TYPE_SEARCH) {
				fileVersion = Utility.getFileVersionFromSearchTable(myCon,
						filename, filepath);
			} else if (nCategory == TYPE_SHORTCUT) {
				fileVersion = Utility.getFileVersionFromShortcutTable(myCon,
						filename, filepath, "0");				
			} else {
				fileVersion = Utility.getFileVersion(myCon, filename, filepath);
			}
			// Joins folder and name with exactly one slash: Photos/ with a.jpg and Photos with
			// a.jpg both give Photos/a.jpg.
			if (filepath.endsWith("/")) {
				srcfilepath = filepath + filename;
			} else {
				srcfilepath = filepath + "/" + filename;
			}
			// The destination is the local download root plus the remote folder, without the file
			// name.
			dstfilepath = Utility.getRootDownloadPath(myCon) + filepath;

			// Index order must match the bindings in insertDataToDownloadTable: 0 name, 1 folder,
			// 2 version, 3 status, 4 source path, 5 type.
			values.add(0, filename);
			values.add(1, filepath);
			values.add(2, fileVersion);
			values.add(3, status);
			values.add(4, srcfilepath);
			values.add(5, filetype);

			boolean a = checkDownloadFileExists(myCon, srcfilepath, fileVersion);
			String value = checkStatusForPath(myCon, srcfilepath);
			// Skips only when both hold: a row exists for this path and version, and its status is
			// finished ignoring case. A lookup error counts as not found, so the file is queued
			// again.
			if (a
					&& (value != null && value
							.equalsIgnoreCase("finished"))) {
				// already downloaded, skip this file
				continue;
			} else {
				// insert info to download table
				insertDataToDownloadTable(dstfilepath, values);	
			}	
		} 
		// A non-null helper means at least one insert began the transaction; closing the helper
		// and ending the transaction commits all queued rows at once. Errors here are swallowed
		// and do not change the result.
		try { 
			if (insertHelper != null) {
				insertHelper.close();
				db.setTransactionSuccessful();
				db.endTransaction();
			} 
		} catch (Exception exc) {}
		if (insertFailed) {
			return "FAILURE";
		}
		
		return "SUCCESS";
	}
	
	public String insertDataToDownloadtableForPager(String fileName, 
													String filePath,
													String fileVersion, 
													String status, 
													String srcPath, 
													String fileType, 
													String destPath) {
		ArrayList<String> values = new ArrayList<String>();
		
		values.add(0, fileName);
		values.add(1, filePath);
		values.add(2, fileVersion);
		values.add(3, status);
		values.add(4, srcPath);
		values.add(5, fileType);
		
		boolean a = checkDownloadFileExists(myCon, srcPath, fileVersion);
		String value = checkStatusForPath(myCon, srcPath);
		if (a
				&& (value != null && value
						.equalsIgnoreCase("finished"))) {
			// already downloaded, nothing to insert
			return "SUCCESS";			
		} 
		else 
		{
			// insert info to download table
			insertDataToDownloadTable(destPath, values);
		}
		
		try {
			if (insertHelper != null) {
				insertHelper.close();
				db.setTransactionSuccessful();
				db.endTransaction();
			}
		} catch(Exception ex){}
		if (insertFailed) {
			return "FAILURE";
		}
		
		return "SUCCESS";
	}
	
	/**
	 * Returns null both when no status is stored and when the query throws.
	 */
	public String checkStatusForPath(Context context, String path) {
		String value = null;
		if (downloadInfo == null) {
			downloadInfo = new DbDownloadInfo(context);
		}
		try {
			value = downloadInfo.getDownloadStatusForPath(path);
		} catch (Exception e) {
			value = null;
		}

		return value;
	}

	public boolean checkDownloadFileExists(Context context, String filepath,
			String fileVersion) {
		Boolean bCheck = false;
		if (downloadInfo == null) {
			downloadInfo = new DbDownloadInfo(context);
		}
		try {
			bCheck = downloadInfo.isFilePresent(filepath, fileVersion, "0");
		} catch (Exception e) {
			bCheck = false;
		}

		return bCheck;
	}
	
	boolean doesFileExistInLocation(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	
	/**
	 * The first call opens the writable database, begins a transaction and creates the helper.
	 * Later calls reuse them, so rows accumulate until the caller ends the transaction. An
	 * exception skips this row and sets insertFailed.
	 */
	public void insertDataToDownloadTable(String dstfilepath,
			ArrayList<String> values) {
		try {
			if (insertHelper == null) {
				if (downloadInfo == null) {
					downloadInfo = new DbDownloadInfo(myCon);
				}
				if (db == null) {
					db = DbDownloadInfo.getDatabaseHelper().getWritableDatabase();
				}
				db.beginTransaction();

				insertHelper = new DatabaseUtils.InsertHelper(db,
						"downloadinfo");
			}

			insertHelper.prepareForInsert();
			insertHelper.bind(
					insertHelper
							.getColumnIndex("filename"),
					values.get(0).toString());
			insertHelper.bind(insertHelper
					.getColumnIndex("referencefolder"),
					values.get(1).toString());
			insertHelper
					.bind(insertHelper
							.getColumnIndex("downloaddestfilepath"),
							dstfilepath);
			insertHelper
					.bind(insertHelper
							.getColumnIndex("downloadfileversion"),
							values.get(2).toString());
			insertHelper.bind(
					insertHelper
							.getColumnIndex("downloadfilestatus"),
					values.get(3).toString());
			insertHelper
					.bind(insertHelper
							.getColumnIndex("downloadsrcfilepath"),
							values.get(4).toString());
			insertHelper
					.bind(insertHelper
							.getColumnIndex("downloadfiletype"),
							values.get(5).toString());

			insertHelper.execute();
		} catch (Exception asyncEx) {
			insertFailed = true;
		}
	}
}
