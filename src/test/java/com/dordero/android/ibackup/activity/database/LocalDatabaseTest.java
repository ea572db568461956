package com.dordero.android.ibackup.activity.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dordero.android.ibackup.activity.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** ibackupdb.db through the app's provider (MyIBackupProvider) and its DAO / Utility helpers. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static ContentValues upload(String path, String dest) {
		ContentValues cv = new ContentValues();
		cv.put("uploadfilename", path.substring(path.lastIndexOf('/') + 1));
		cv.put("uploadfilepath", path);
		cv.put("uploaddestpath", dest);
		cv.put("uploadfileornt", "0");
		cv.put("uploadfilesize", "2048");
		cv.put("uploadstatus", "0");
		cv.put("uploaddatetime", "2026-12-16");
		cv.put("isbackupall", "1");
		cv.put("uploadfilemime", "0");
		cv.put("uploadfilemd5", "d41d8cd98f00b204e9800998ecf8427e");
		cv.put("uploadusername", "user");
		cv.put("uploadautoupload", "0");
		cv.put("isphoto", "1");
		return cv;
	}

	@Test
	public void queuedUploadIsHandedToTheUploaderOnceAndMarkedRunning() {
		DbUploadInfo uploads = new DbUploadInfo(context);
		uploads.insertUploadInfo(upload("/sdcard/DCIM/a.jpg", "/Pixel_42/Photos"));
		uploads.insertUploadInfo(upload("/sdcard/DCIM/a.jpg", "/Pixel_42/Photos")); // same file again: ignored

		assertEquals(1, Utility.getFilesForUploadCount(context, "0"));
		assertEquals(true, Utility.checkUploadFileExists(context, "/sdcard/DCIM/a.jpg", "0", "/Pixel_42/Photos"));
		HashMap<String, String> next = Utility.getNextUploadFilePathDetails(context);
		assertNotNull(next);
		assertEquals("/sdcard/DCIM/a.jpg", next.get("filepath"));
		assertEquals("/Pixel_42/Photos", next.get("destpath"));

		// running ("2"): still counted as pending, no longer handed out
		Utility.changeUploadStatus(context, "/sdcard/DCIM/a.jpg", "2", "/Pixel_42/Photos");
		assertNull(Utility.getNextUploadFilePathDetails(context));
		assertEquals(1, Utility.getFilesForUploadCount(context, "0"));
		Utility.removeFileFromUploadTable(context, "/sdcard/DCIM/a.jpg");
		assertEquals(0, Utility.getFilesForUploadCount(context, "0"));
	}

	private static ArrayList<String> listed(String name, String type, String folder) {
		return new ArrayList<String>(Arrays.asList(name, type, "1024", folder, "3", "2026-12-01 10:00:00",
				"2026-12-16", "0", "Y", "0", "0", type.equals("0") ? "folder" : "file", name, "noname", "0", "0", "NA"));
	}

	@Test
	public void browsedFolderIsListedWithItsRestoreState() {
		Utility.insertDataToFileInfo(listed("Photos", "0", "/Pixel_42"), context);
		Utility.insertDataToFileInfo(listed("a.jpg", "1", "/Pixel_42"), context);
		Utility.insertDataToFileInfo(listed("A.JPG", "1", "/Pixel_42"), context); // same name: replaces the row

		// the query FileFragment's loader runs: fileinfo LEFT JOIN downloadinfo, one folder
		Cursor cursor = new DbFileInfo(context).getFilesForSQLiteCursorLoader("",
				"fileinfo.referencefolder=" + DatabaseUtils.sqlEscapeString("/Pixel_42"), "fileinfo.filename");
		assertNotNull(cursor);
		assertEquals(2, cursor.getCount());
		cursor.close();
		assertEquals("3", Utility.getFileVersion(context, "A.JPG", "/Pixel_42"));

		Utility.updatedbForStar("1", "A.JPG", "/Pixel_42", context, "0");
		assertEquals("1", Utility.getStarredValFromFileTable("A.JPG", "/Pixel_42", context, "0"));
	}

	@Test
	public void queuedRestoreIsPickedUpAndItsStateFollowed() {
		ArrayList<String> row = new ArrayList<String>(Arrays.asList("a.jpg", "/Pixel_42/Photos", "3", "new",
				"/Pixel_42/Photos/a.jpg", "image", "0", "a.jpg"));
		Utility.insertDataToDownldTable(row, context, "/sdcard/Download/IBackup_download/Pixel_42/Photos");

		assertEquals(1, Utility.getTotalFilesForDownload(context));
		assertEquals("/Pixel_42/Photos/a.jpg", Utility.getNextDownloadPath(context, "new"));
		Utility.updateStatusDownloadInfo("/Pixel_42/Photos/a.jpg", "started", context, "0");
		assertEquals("started", Utility.getRestoreStatusForPath(context, "/Pixel_42/Photos/a.jpg"));
		assertNull(Utility.getNextDownloadPath(context, "new"));
		assertEquals("/sdcard/Download/IBackup_download/Pixel_42/Photos",
				new DbDownloadInfo(context).getDownloadDestinationPath("/Pixel_42/Photos/a.jpg"));
	}

	@Test
	public void sizeAndVersionLookupsReadEveryListingTable() {
		// the restore queue reads version, contentlength, lastmodifieddate and chk from each table
		ContentValues cv = new ContentValues();
		for (String column : new String[] { "filename", "filetype", "contentlength", "referencefolder", "version",
				"lastmodifieddate", "savedate", "capturedate", "insertiondate", "isshortcut", "hasthumbnail",
				"isdevice", "iscurrentdevice", "devicetype", "devicename", "devicereferencepath" }) {
			cv.put(column, "x");
		}
		cv.put("filename", "a.jpg");
		cv.put("referencefolder", "/Pixel_42/");
		cv.put("version", "7");
		new DbSearchInfo(context).insertToSearchInfoTable(cv);
		ContentValues fav = new ContentValues(cv);
		fav.put("issyncthumb", "0");
		new DbFavInfo(context).insertFavInfo(fav);
		ContentValues share = new ContentValues(cv);
		share.remove("savedate");
		share.remove("capturedate");
		share.remove("isshortcut");
		share.put("refrencepathshare", "/Pixel_42/");
		new DbShareInfo(context).insertFileInfo(share);

		assertEquals("7", Utility.getFileSizeVersionFromSearchTable(context, "a.jpg", "/Pixel_42/").get("version"));
		assertEquals("7", Utility.getFileSizeVersionFromShortcutTable(context, "a.jpg", "/Pixel_42/").get("version"));
		assertEquals("7", Utility.getFileSizeVersionFromShareTable(context, "a.jpg", "/Pixel_42").get("version"));
	}
}
