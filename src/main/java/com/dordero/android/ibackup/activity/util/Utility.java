package com.dordero.android.ibackup.activity.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.dordero.android.ibackup.activity.DeviceListCache;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.DbCacheInfo;
import com.dordero.android.ibackup.activity.database.DbDownloadInfo;
import com.dordero.android.ibackup.activity.database.DbFavInfo;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.database.DbMd5Info;
import com.dordero.android.ibackup.activity.database.DbSearchInfo;
import com.dordero.android.ibackup.activity.database.DbShareInfo;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.ssl.NativeLib;
import com.facebook.login.LoginManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import app.backup.AesCipher;
import app.backup.AppPreferences;
import app.backup.Logger;

/**
 * Static helpers of both generations (app.backup.Utility hands its twins on to these bodies): the
 * ibackupdb.db helpers over database/Db* and MyIBackupProvider, account preferences and the
 * private-key cipher, device identity and the device list, network state and the server TLS
 * factory, backup-all order and broadcasts, file and media helpers.
 */
public class Utility {

	private static final String PREF_FILE = "IBackupPrefFile";

	/** Cipher of the stored private encryption key (the one sms/SMSBackupService uses), made on first use. */
	private static AesCipher encryptData;

	private static synchronized AesCipher getCipher() {
		if (encryptData == null) {
			encryptData = new AesCipher("ibackup");
		}
		return encryptData;
	}

	// ---- account and preferences ----

	/** Name of the per-user settings file (UploadMethod, uploadquality, schedule keys, ...). */
	public static String getPreferenceNameWithUsername(Context context) {
		String username = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
				.getString("username", "");
		return PREF_FILE + "_" + username;
	}

	/** True while a user is signed in: username and password are stored. */
	public static boolean isLogin(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		return !pref.getString("username", "").equals("") && !pref.getString("password", "").equals("");
	}

	/** True once the user has signed out (no account stored). */
	public static boolean getLogout() {
		return AppPreferences.getPreferences().getString("username", "").equals("");
	}

	/** The file list order the user picked: "SORTA2Z" (by name, the default) or by date. */
	public static String getSortTechnique(Context context) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString("sorttechnique", "SORTA2Z");
	}

	/** Decrypts the private encryption key stored (encrypted) as encpassword. */
	public static String getDecryptedPvtKey(Context context, String encryptedPvtKey) {
		if (encryptedPvtKey == null || encryptedPvtKey.equals("")) {
			return "";
		}
		return getCipher().decrypt(encryptedPvtKey);
	}

	/** Encrypts the private key the user set and stores it as encpassword. */
	public static void setEncryptedPvtKey(Context context, String pvtKey) {
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
				.putString("encpassword", getCipher().encrypt(pvtKey)).commit();
	}

	/**
	 * Signs the user out: empties every table of ibackupdb.db, the device list and the account
	 * preferences. The per-user settings file stays for the next sign-in of the same user.
	 */
	public static void deleteAlldata(Context context) {
		android.content.ContentResolver resolver = context.getContentResolver();
		android.net.Uri[] tables = { MyIBackupProvider.fileInfoUri, MyIBackupProvider.searchInfoUri,
				MyIBackupProvider.favInfoUri, MyIBackupProvider.shareInfoUri, MyIBackupProvider.cacheInfoUri,
				MyIBackupProvider.downloadInfoUri, MyIBackupProvider.uploadInfoUri,
				MyIBackupProvider.selectiveUploadInfoUri, MyIBackupProvider.md5InfoUri };
		for (android.net.Uri table : tables) {
			try {
				resolver.delete(table, null, null);
			} catch (Exception e) {
				Logger.log(context, "Utility -> deleteAlldata : " + getStackTrace(e));
			}
		}
		DeviceListCache.clearDevices();
		ArrayListContainer.clear();
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().clear().commit();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}

	// ---- device list (DeviceListCache rows: Name, Type, ReferencingFolder, Identifier) ----

	/** True when a folder name holds the Identifier of one of the account's devices. */
	public static boolean isPhone(String resname, ArrayList<Hashtable<String, String>> phoneData) {
		return findDevice(resname, phoneData) != null;
	}

	/** Type of the device whose Identifier occurs in the folder name, "" if none. */
	public static String getPhoneType(String resname, ArrayList<Hashtable<String, String>> phoneData) {
		Hashtable<String, String> device = findDevice(resname, phoneData);
		return device == null ? "" : device.get("Type");
	}

	/** ReferencingFolder of the device whose Identifier occurs in the folder name, "" if none. */
	public static String getPhoneReference(String resname, ArrayList<Hashtable<String, String>> phoneData) {
		Hashtable<String, String> device = findDevice(resname, phoneData);
		return device == null ? "" : device.get("ReferencingFolder");
	}

	/** Display name (Name) of the device folder, or the folder name itself. */
	public static String getPhoneName(String resname, ArrayList<Hashtable<String, String>> phoneData) {
		Hashtable<String, String> device = findDevice(resname, phoneData);
		return device == null ? resname : device.get("Name");
	}

	/** Identifier of the device folder, "" if the folder is no device. */
	public static String getDeviceidentifier(String resname, ArrayList<Hashtable<String, String>> phoneData) {
		Hashtable<String, String> device = findDevice(resname, phoneData);
		return device == null ? "" : device.get("Identifier");
	}

	/** True when the path ("/<device folder>/", or the folder name alone) is the root folder of one of the account's devices. */
	public static boolean isPhoneFolder(String path, ArrayList<Hashtable<String, String>> phoneData) {
		if (phoneData == null) {
			return false;
		}
		path = (path.startsWith("/") ? "" : "/") + path + (path.endsWith("/") ? "" : "/");
		for (Hashtable<String, String> device : phoneData) {
			String reference = device.get("ReferencingFolder");
			if (reference != null && !reference.equals("")) {
				String folder = reference.endsWith("/") ? reference : reference + "/";
				if (!folder.startsWith("/")) {
					folder = "/" + folder;
				}
				if (path.equalsIgnoreCase(folder)) {
					return true;
				}
			}
		}
		return false;
	}

	private static Hashtable<String, String> findDevice(String resname, ArrayList<Hashtable<String, String>> phoneData) {
		if (phoneData == null || resname == null) {
			return null;
		}
		for (Hashtable<String, String> device : phoneData) {
			String identifier = device.get("Identifier");
			if (identifier != null && !identifier.equals("") && resname.indexOf(identifier) != -1) {
				return device;
			}
		}
		return null;
	}

	// ---- ibackupdb.db: fileinfo, searchinfo, favinfo, cacheinfo ----

	/** Stores one browsed item: the 17 values XMLParser lists (name .. capturedate, chk). */
	public static void insertDataToFileInfo(ArrayList<String> runValues, Context context) {
		ContentValues values = new ContentValues();
		values.put("filename", runValues.get(0));
		values.put("filetype", runValues.get(1));
		values.put("contentlength", runValues.get(2));
		values.put("referencefolder", runValues.get(3));
		values.put("version", runValues.get(4));
		values.put("lastmodifieddate", runValues.get(5));
		values.put("insertiondate", runValues.get(6));
		values.put("isshortcut", runValues.get(7));
		values.put("hasthumbnail", runValues.get(8));
		values.put("isdevice", runValues.get(9));
		values.put("iscurrentdevice", runValues.get(10));
		values.put("devicetype", runValues.get(11));
		values.put("devicename", runValues.get(12));
		values.put("devicereferencepath", runValues.get(13));
		values.put("savedate", runValues.get(14));
		values.put("capturedate", runValues.get(15));
		values.put("chk", runValues.get(16));
		new DbFileInfo(context).insertFileInfo(values);
	}

	public static HashMap<String, String> getFileDetails(String fileName, String referenceFolder, Context context,
			String isFromSync) {
		return new DbFileInfo(context).getFileDetails(referenceFolder, fileName);
	}

	public static HashMap<String, String> getFileDetailsFromSearch(String fileName, String referenceFolder,
			Context context) {
		return new DbSearchInfo(context).getFileDetails(referenceFolder, fileName);
	}

	public static HashMap<String, String> getFileDetailsFromShortcut(String fileName, String referenceFolder,
			Context context, String isSyncThumb) {
		return new DbFavInfo(context).getFileDetails(referenceFolder, fileName, isSyncThumb);
	}

	public static String getFileVersion(Context context, String fileName, String referenceFolder) {
		return new DbFileInfo(context).getFileVersion(fileName, referenceFolder);
	}

	public static String getFileVersionFromSearchTable(Context context, String fileName, String referenceFolder) {
		return new DbSearchInfo(context).getFileVersion(fileName, referenceFolder);
	}

	public static String getFileVersionFromShortcutTable(Context context, String fileName, String referenceFolder,
			String isSyncThumb) {
		return new DbFavInfo(context).getFileVersion(fileName, referenceFolder, isSyncThumb);
	}

	/** Version, size and checksum of a file in the listing tables (null when it is not there). */
	public static HashMap<String, String> getFileSizeVersionFromFileListTable(Context context, String fileName,
			String referenceFolder) {
		return new DbFileInfo(context).getFileSizeVersion(fileName, referenceFolder);
	}

	public static HashMap<String, String> getFileSizeVersionFromFileListTable(Context context, String fileName,
			String referenceFolder, String isFromSync) {
		return getFileSizeVersionFromFileListTable(context, fileName, referenceFolder);
	}

	public static HashMap<String, String> getFileSizeVersionFromSearchTable(Context context, String fileName,
			String referenceFolder) {
		return new DbSearchInfo(context).getFileSizeVersion(fileName, referenceFolder);
	}

	public static HashMap<String, String> getFileSizeVersionFromShortcutTable(Context context, String fileName,
			String referenceFolder) {
		return new DbFavInfo(context).getFileSizeVersion(fileName, referenceFolder);
	}

	public static HashMap<String, String> getFileSizeVersionFromShareTable(Context context, String fileName,
			String referenceFolder) {
		return new DbShareInfo(context).getFileSizeVersion(fileName, referenceFolder);
	}

	/** Star flag (isshortcut) of a listed file. */
	public static String getStarredValFromFileTable(String fileName, String referenceFolder, Context context,
			String isFromSync) {
		return new DbFileInfo(context).getStarValue(fileName, referenceFolder);
	}

	public static String getStarredValFromSearchTable(String fileName, String referenceFolder, Context context) {
		return new DbSearchInfo(context).getStarValue(fileName, referenceFolder);
	}

	/** Sets the star flag of a listed file ("1" starred, "0" not). */
	public static void updatedbForStar(String value, String fileName, String referenceFolder, Context context,
			String isFromSync) {
		ContentValues values = new ContentValues();
		values.put("isshortcut", value);
		new DbFileInfo(context).updateFileDetails(values, referenceFolder, fileName);
	}

	public static void deleteFileDataForDelete(Context context, String referenceFolder, String fileName,
			String isFromSync) {
		new DbFileInfo(context).deleteFileTableData(referenceFolder, fileName);
	}

	public static void deleteFileDataForFav(String referenceFolder, String fileName, Context context,
			String isSyncThumb) {
		new DbFavInfo(context).deleteFileTableData(referenceFolder, fileName, isSyncThumb);
	}

	/** Renames a listed item or moves it into newReferenceFolder, and moves the rows below it to the new path. */
	public static void updateFileDataForRename(Context context, String newName, String oldName,
			String referenceFolder, String newReferenceFolder) {
		ContentValues values = new ContentValues();
		values.put("filename", newName);
		values.put("referencefolder", newReferenceFolder);
		new DbFileInfo(context).updateFileDetailsForRename(values, referenceFolder, newReferenceFolder, oldName);
	}

	public static void updateCacheDataForRename(Context context, String newName, String oldName,
			String referenceFolder, String newReferenceFolder) {
		ContentValues values = new ContentValues();
		values.put("filename", newName);
		new DbCacheInfo(context).updateFileDetailsForRename(values, referenceFolder, newReferenceFolder, oldName);
	}

	/** Upload state of a listed file ("started", "finished", ...), by name and folder. */
	public static void updateUploadstatusInFileInfoDb(Context context, String fileName, String referenceFolder,
			String status) {
		ContentValues values = new ContentValues();
		values.put("uploadstatus", status);
		new DbFileInfo(context).updateFileDetails(values, referenceFolder, fileName);
	}

	// ---- ibackupdb.db: downloadinfo (restore queue) ----

	/**
	 * Queues one restore: values 0 name, 1 folder, 2 version, 3 status, 4 server path, 5 type,
	 * 6 from-sync flag, 7 name to save as; destination folder on the device.
	 */
	public static void insertDataToDownldTable(ArrayList<String> runValues, Context context, String destPath) {
		new DbDownloadInfo(context).insertUploadInfo(downloadValues(runValues, destPath, "0"));
	}

	/** Same as insertDataToDownldTable for a file of a shared link. */
	public static void insertDataToDownldTable_share(ArrayList<String> runValues, Context context, String destPath) {
		new DbDownloadInfo(context).insertUploadInfo(downloadValues(runValues, destPath, "1"));
	}

	private static ContentValues downloadValues(ArrayList<String> runValues, String destPath, String fromShare) {
		ContentValues values = new ContentValues();
		values.put("filename", runValues.get(0));
		values.put("referencefolder", runValues.get(1));
		values.put("downloaddestfilepath", destPath);
		values.put("downloadfileversion", runValues.get(2));
		values.put("downloadfilestatus", runValues.get(3));
		values.put("downloadsrcfilepath", runValues.get(4));
		values.put("downloadfiletype", runValues.get(5));
		values.put("downloadisfromsync", runValues.get(6));
		values.put("downloadfilenameforsave", runValues.get(7));
		values.put("downloadisfromshare", fromShare);
		return values;
	}

	/** Restore state of a server path ("" when it is not queued). */
	public static String getRestoreStatusForPath(Context context, String srcPath) {
		String status = new DbDownloadInfo(context).getDownloadStatusForPath(srcPath);
		return status == null ? "" : status;
	}

	/** Next queued restore in the given state, null when none is left. */
	public static String getNextDownloadPath(Context context, String status) {
		return new DbDownloadInfo(context).getNextDownloadFilePath(status, null);
	}

	public static int getTotalFilesForDownload(Context context) {
		return new DbDownloadInfo(context).getTotalFileForDownload();
	}

	public static void removeFileFromDownloadDB(Context context, String status) {
		new DbDownloadInfo(context).deleteDownloadedTableDataForStatus(status);
	}

	/** Moves every restore in state oldStatus to newStatus. */
	public static void updateFileStatusInDownloadInfo(Context context, String oldStatus, String newStatus) {
		new DbDownloadInfo(context).updateFileDownloadStatus(oldStatus, newStatus);
	}

	/** Sets the state of one queued restore, by its server path. */
	public static void updateStatusDownloadInfo(String srcPath, String status, Context context, String isFromSync) {
		ContentValues values = new ContentValues();
		values.put("downloadfilestatus", status);
		context.getContentResolver().update(MyIBackupProvider.downloadInfoUri, values,
				"downloadsrcfilepath=?", new String[] { srcPath });
	}

	/** Root folder on the device that restores go to (pref downloadpath of the user's settings). */
	public static String getRootDownloadPath(Context context) {
		String defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.getAbsolutePath() + "/IBackup_download";
		return context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE)
				.getString("downloadpath", defaultPath);
	}

	/** "name(n).ext" for the n-th copy of a file name ("name(k).ext" is renumbered). */
	public static String getFileNameForDownloadIncrementalCheck(String fileName, int count) {
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String ext = dot > 0 ? fileName.substring(dot) : "";
		if (base.endsWith(")") && base.lastIndexOf('(') > 0
				&& base.substring(base.lastIndexOf('(') + 1, base.length() - 1).matches("\\d+")) {
			base = base.substring(0, base.lastIndexOf('('));
		}
		return base + "(" + count + ")" + ext;
	}

	/** A local path with the characters a Linux file system can't hold in a name replaced. */
	public static String modifiedStringForLinuxSystem(String path) {
		return path.replace(":", "_").replace("*", "_").replace("?", "_").replace("\"", "_").replace("<", "_")
				.replace(">", "_").replace("|", "_").replace("\\", "_");
	}

	// ---- ibackupdb.db: md5info (server checksums of uploaded files) ----

	public static void insertDataToMd5InfoTable(String filePath, String checksum, String commonPath, Context context) {
		ContentValues values = new ContentValues();
		values.put("md5filepath", filePath);
		values.put("md5filechecksum", checksum);
		values.put("md5filecommonpath", commonPath);
		new DbMd5Info(context).insertMD5Info(values);
	}

	public static Cursor get_filepath_checksumMD5table(Context context) {
		return new DbMd5Info(context).get_filepath_checksum();
	}

	public static Cursor get_files_commonpath(Context context, String commonPath) {
		return new DbMd5Info(context).get_files_commonpath(commonPath);
	}

	public static void deleteMd5Table(Context context) {
		new DbMd5Info(context).deleteMd5table();
	}

	public static void deleteMd5Table(Context context, String filePath) {
		new DbMd5Info(context).deleteMD5_path(filePath);
	}

	public static void deleteMd5Table_commonpath(Context context, String checksum, String commonPath) {
		new DbMd5Info(context).deleteMD5_checksum_commonpath(checksum, commonPath);
	}

	// ---- ibackupdb.db: uploadinfo (upload queue; status "0" queued, "2" running, "1" done, "3" ...) ----

	public static int getFilesForUploadCount(Context context, String status) {
		return new DbUploadInfo(context).getFilesForUploadCount(status);
	}

	/** Rows of selectiveuploadinfo in the given status ("" = every row). */
	public static int getFilesForUploadCount_selective(Context context, String status) {
		String where = status.equals("") ? null : "uploadstatus=?";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(MyIBackupProvider.selectiveUploadInfoUri,
					new String[] { "_id" }, where, where == null ? null : new String[] { status }, null);
			return cursor == null ? 0 : cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static HashMap<String, String> getNextUploadFilePathDetails(Context context) {
		return new DbUploadInfo(context).getNextUploadFilePathDetails();
	}

	public static void changeUploadStatus(Context context, String filePath, String status, String destPath) {
		new DbUploadInfo(context).changeUploadStatus(filePath, status, destPath);
	}

	public static void UpdateFileDetailsInUploadTable(Context context, String filePath, String status,
			String uploadTime, String destPath) {
		new DbUploadInfo(context).updateUploadDateTime(filePath, uploadTime, status, destPath);
	}

	/** True when the file is queued for that destination in that status. */
	public static boolean checkUploadFileExists(Context context, String filePath, String status, String destPath) {
		return new DbUploadInfo(context).isFilePresent(filePath, status, destPath);
	}

	/** True when a file of that name is queued for that destination in that status. */
	public static boolean CheckUploadFileExists_FilenameCheck(Context context, String fileName, String destPath,
			String status) {
		return new DbUploadInfo(context).isFilePresentinDbWithFilename(fileName, status, destPath);
	}

	/** True when a file with that checksum is queued for that destination. */
	public static boolean CheckUploadFileExists_uploadPathChecksumCheck(Context context, String destPath,
			String checksum, String status) {
		return new DbUploadInfo(context).isFilePresentinDbWithUploadPathChecksum(destPath, checksum, status);
	}

	/** Removes queued files of one kind (uploadfilemime) in one status, or in either of two. */
	public static void removeAllPhotosFromUpload(Context context, String type, String status, String status2) {
		new DbUploadInfo(context).deleteAllPhotosUploadTable(type, status, status2);
	}

	public static void removeAllPhotosFromUploadWithStatus(Context context, String status) {
		new DbUploadInfo(context).deleteAllUploadTableWithStatus(status);
	}

	/**
	 * Remembers the file whose upload can be resumed (its server upload id and auth), "" clears it.
	 * Kept in IBackupPrefFile under FILE_PATH, FILE_UPLOAD_AUTH, FILE_UPLOAD_ID.
	 */
	public static void setFileResumable(Context context, String filePath, String uploadAuth, String uploadId) {
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putString("FILE_PATH", filePath)
				.putString("FILE_UPLOAD_AUTH", uploadAuth).putString("FILE_UPLOAD_ID", uploadId).commit();
	}

	// ---- backup all: categories 0 Contacts, 1 Calendar, 2 Sms, 3 CallLogs, 4 Photos, 5 Videos, 6 Music, 7 OtherFiles ----

	private static final String[] BACKUP_TYPES = { "Contacts", "Calendar", "Sms", "CallLogs", "Photos", "Videos",
			"Music", "OtherFiles" };

	/** Id ("0".."7") of a backup category name, "" for an unknown name. */
	public static String getidFor_backupAll(String backupType) {
		for (int i = 0; i < BACKUP_TYPES.length; i++) {
			if (BACKUP_TYPES[i].equalsIgnoreCase(backupType)) {
				return String.valueOf(i);
			}
		}
		return "";
	}

	/**
	 * The category to back up after the one with id current: the next id the user selected
	 * (pref backupAllSet of IBackupPrefFile), then, past the last id, a lower one queued while this
	 * one ran (the auto camera upload queues Photos behind a running Videos); "" when none is left.
	 * The one with id current is done and leaves the set (its callers advance without removing it).
	 */
	public static String getbackupNext(Context context, int current) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		Set<String> selected = new HashSet<String>(prefs.getStringSet("backupAllSet", new HashSet<String>()));
		selected.remove(String.valueOf(current));
		prefs.edit().putStringSet("backupAllSet", selected).commit();
		for (int i = current + 1; i < current + BACKUP_TYPES.length; i++) {
			if (selected.contains(String.valueOf(i % BACKUP_TYPES.length))) {
				return BACKUP_TYPES[i % BACKUP_TYPES.length];
			}
		}
		return "";
	}

	/** Asks the backup-all screens to redraw their rows. */
	public static void sendbroadcastForUpdate(Context context) {
		sendbroadcastForUpdate(context, "");
	}

	/** Same, naming what changed (type_id: a category, "Schedule", "shownotification"). */
	public static void sendbroadcastForUpdate(Context context, String typeId) {
		Intent intent = new Intent("com.dordero.android.ibackup.BackupallActivtiy.updateadapter");
		intent.putExtra("type_id", typeId);
		context.sendBroadcast(intent);
	}

	/** Asks the file list to reload. */
	public static void sendbroadcastForUpdateFilelist(Context context) {
		context.sendBroadcast(new Intent("com.dordero.android.ibackup.FileFragment.updatefilelist"));
	}

	/** Asks the dashboard to redraw the counts of files not backed up yet. */
	public static void sendbroadcastToUpdatePersuasiveCount(Context context, boolean fromSignup) {
		context.sendBroadcast(new Intent("com.dordero.android.idriveonline.DashboardActivity.updatecount"));
	}

	/** Reports a finished contacts/calendar/SMS/call-log backup ("S" or "F") to the summary server. */
	public static void callUploadsummarytask(Context context, String status, String backupType) {
		new UploadSummaryTask(context).execute(status, backupType);
	}

	/**
	 * True for an account created on or after the date the server gives for the new backup
	 * approach (prefs accountCreation_date and new_backup_approach_date, yyyy-MM-dd).
	 */
	public static boolean isAccountCreatedNewely(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date created = format.parse(pref.getString("accountCreation_date", ""));
			Date approach = format.parse(pref.getString("new_backup_approach_date", ""));
			return !created.before(approach);
		} catch (Exception e) {
			return false;
		}
	}

	public static Long getCurrentTimeinlong() {
		return System.currentTimeMillis();
	}

	// ---- Facebook imports: status per Facebook device id ("started", "completed", "incomplete", "") ----

	private static final String FB_STATUS_PREFIX = "fbbackupstatus_";

	public static String getFacebookBackupStatusPref(Context context, String fbId) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(FB_STATUS_PREFIX + fbId, "");
	}

	public static void setFacebookBackupStatusPref(Context context, String fbId, String status) {
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putString(FB_STATUS_PREFIX + fbId, status)
				.commit();
	}

	/** Facebook device ids whose import is in that status. */
	public static ArrayList<String> getFb_idList_withstatus(Context context, String status) {
		ArrayList<String> ids = new ArrayList<String>();
		for (Map.Entry<String, ?> entry : context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getAll()
				.entrySet()) {
			if (entry.getKey().startsWith(FB_STATUS_PREFIX) && status.equals(entry.getValue())) {
				ids.add(entry.getKey().substring(FB_STATUS_PREFIX.length()));
			}
		}
		return ids;
	}

	public static void fbLogout(Context context) {
		LoginManager.getInstance().logOut();
	}

	// ---- quota and sizes ----

	/**
	 * A byte count in binary units with two decimals ("1.5 GB", "12.0 MB", "3.25 KB"), the way
	 * FileFragment shows quota; an unparsable value gives "0.0 KB".
	 */
	public static String getFileSizeForSettings(String quota) {
		double sQuota = 0.0;
		try {
			sQuota = Double.valueOf(quota).doubleValue();
		} catch (Exception e) {
		}
		if (sQuota > 1073741824.0) {
			return new BigDecimal(sQuota / 1073741824.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + " GB";
		} else if (sQuota > 1048576.0) {
			return new BigDecimal(sQuota / 1048576.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + " MB";
		}
		return new BigDecimal(sQuota / 1024.0).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + " KB";
	}

	public static String getTotalQuota(String totalQuota) {
		return getFileSizeForSettings(totalQuota);
	}

	/** After a quota-full answer: true when the quota now exceeds what is used (the plan grew). */
	public static boolean isAccountUpgraded(Context context, String usedQuota, String totalQuota) {
		try {
			return Double.parseDouble(usedQuota) < Double.parseDouble(totalQuota);
		} catch (Exception e) {
			return false;
		}
	}

	// ---- local files and media ----

	private static final String[] PHOTO_EXTENSIONS = { "jpg", "tif", "ai", "jpeg", "bmp", "gif", "png", "tiff",
			"jfif", "heic", "heif", "avci", "nef" };

	private static final String[] VIDEO_EXTENSIONS = { "mp4", "3gp", "3g2", "mov", "avi", "mkv", "m4v", "wmv",
			"flv", "webm", "mpg", "mpeg" };

	/** True when the server makes a thumbnail for this image file (same list as XMLParser). */
	public static boolean willThumbFormForPhoto(String fileName) {
		return Arrays.asList(PHOTO_EXTENSIONS).contains(getExtensionFromFileName(fileName).toLowerCase(Locale.US));
	}

	/** True for a video file (shown with a play mark over its thumbnail). */
	public static boolean willThumbFormForVideo(String fileName) {
		return Arrays.asList(VIDEO_EXTENSIONS).contains(getExtensionFromFileName(fileName).toLowerCase(Locale.US));
	}

	/** Rotation in degrees of a MediaStore image. */
	public static int rotationForImage(Context context, Uri uri) {
		return app.backup.Utility.getImageRotation(context, uri);
	}

	/** Icon of a file row by its extension. */
	public static int getDrawableID(String extension) {
		return app.backup.Utility.getFileIconRes(extension);
	}

	public static int getDrawableIDLargeIcon(String extension) {
		return getDrawableID(extension);
	}

	/** Shows a server thumbnail (getThumbnail URL) in a list row. */
	public static void loadImage(Context context, ImageView imageView, String url) {
		Glide.with(context).load(url).into(imageView);
	}

	/** Shows the local file of a row being uploaded, with its type icon until it is loaded. */
	public static void loadImage(Context context, GlideDrawableImageViewTarget target, Uri uri, String extension) {
		Glide.with(context).load(uri).placeholder(getDrawableID(extension)).into(target);
	}

	/** Shows a server thumbnail in the thumbnail grid, cropped to the cell. */
	public static void loadImageForThumbnails(Activity activity, ImageView imageView, String url) {
		Glide.with(activity).load(url).centerCrop().into(imageView);
	}

	/** Last-modified time of a local file in milliseconds, as text. */
	public static String getFileLMD(String path) {
		return String.valueOf(new File(path).lastModified());
	}

	/** MD5 (hex) of a local file's bytes, null when it can't be read. */
	public static String getMd5FromFile(String path) {
		try {
			return MD5Checksum.getMD5Checksum(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static void deleteRecursive(File fileOrDirectory) {
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/** State of the shared storage ("mounted", "mounted_ro", ...). */
	public static String checkExternalMedia() {
		return Environment.getExternalStorageState();
	}

	/** Folder for the compressed copies of photos made before an upload. */
	public static String getCompressFolderPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.IBackup/compress";
	}

	public static String getCompressFolderPath(Context context) {
		return getCompressFolderPath();
	}

	/** Same for the selective (gallery) upload. */
	public static String getCompressFolderPath_selective(Context context) {
		return getCompressFolderPath() + "_selective";
	}

	/** True while the battery is below the level the user set. */
	public static boolean isBatteryLow(Context context) {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return false;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level < 0 || scale <= 0) {
			return false;
		}
		int threshold = context.getSharedPreferences(getPreferenceNameWithUsername(context), Context.MODE_PRIVATE)
				.getInt("battercheckpref", 20);
		return (level * 100) / scale < threshold;
	}

	/** Opens this app's page in the system settings (to grant a permission denied for good). */
	public static void startInstalledAppDetailsActivity(Activity activity) {
		app.backup.Utility.openAppSettings(activity);
	}

	// ---- device ----

	/** The device identifier sent as Identifier and used in the device folder name. */
	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getDeviceName() {
		return app.backup.Utility.getModel();
	}

	/** This device's top folder on the server: MODEL_deviceId. */
	public static String getdeviceModel_deviceId(Context context) {
		return getDeviceName() + "_" + getDeviceID(context);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isTabletDevice(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** True when the device has telephony (call logs and SMS exist). */
	public static boolean whetherDeviceSupportsSim(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public static boolean isMyServiceRunning(Context context, String serviceClassName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClassName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// ---- network ----

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isOnline1(Context context) {
		return isOnline(context);
	}

	public static boolean haveNetworkConnection(Context context) {
		return isOnline(context);
	}

	public static boolean isCurrentlyUsingWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getNoInternetErrorMessage(Context context) {
		return context.getResources().getString(R.string.NO_INTERNET_CONNECTION);
	}

	/**
	 * TLS socket factory for the storage server (the app's trusted certificates).
	 */
	public static SSLSocketFactory getSSLSocketFactory_Certificate(Context context) throws CertificateException,
			NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate ca = cf.generateCertificate(
					new ByteArrayInputStream(NativeLib.getAppHardeningRoot().getBytes("UTF-8")));
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		} catch (java.io.IOException e) {
			throw new CertificateException(e);
		}
	}

	// ---- messages and text ----

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** The current date and time in the given date pattern. */
	public static String now(String dateFormat) {
		return new SimpleDateFormat(dateFormat, Locale.US).format(new Date());
	}

	public static void createNotificationsForOreoAndAbove(NotificationManager notificationManager, String channelId,
			String channelName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
			notificationManager.createNotificationChannel(
					new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
		}
	}

	// ---- local files ----

	/** Length in bytes of a local file, as text ("0" when it is missing). */
	public static String getFileSize(String path) {
		return String.valueOf(new File(path).length());
	}

	/** Extension of a file name without the dot, "" when it has none. */
	public static String getExtensionFromFileName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	/** MIME type from a file name or path by its extension; "" when it is unknown. */
	public static String getMimeTypeFromExtension(String fileName) {
		String type = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(getExtensionFromFileName(fileName).toLowerCase(Locale.US));
		return type == null ? "" : type;
	}

	/** Queued uploads of one kind (uploadfilemime "0" photo, "1" video, "3" other file, "4" music) in one status; the caller closes it. */
	public static Cursor getFilesForUpload_status_filetype(Context context, String status, String filetype) {
		return new DbUploadInfo(context).getFilePathForStatus_Filetype(status, filetype);
	}

	/** Paths of the photos waiting for upload or uploading (status 0 or 2). */
	public static ArrayList<String> getAllImageFilesForUpload(Context context) {
		return new DbUploadInfo(context).getAllImageFiles();
	}

	public static ArrayList<String> getAllVideoFilesForUpload(Context context) {
		return new DbUploadInfo(context).getAllVideoFiles();
	}

	public static ArrayList<String> getAllOtherFilesForUpload(Context context) {
		return new DbUploadInfo(context).getAllOtherFiles();
	}

	public static ArrayList<String> getAllMusicFilesForUpload(Context context) {
		return new DbUploadInfo(context).getAllMusicFiles();
	}

	/** Paths of every queued upload waiting or uploading (status 0 or 2), all kinds. */
	public static ArrayList<String> getAllFilesForUpload(Context context) {
		return new DbUploadInfo(context).getAllAutoUploadFiles_status("0");
	}

	/** True when auto-upload rows (uploadautoupload) of this kind are queued, in any status. */
	public static boolean isAutoUploadQueued(Context context, String autoUpload, String filetype) {
		return new DbUploadInfo(context).getStatusForAutocamera(autoUpload, filetype);
	}

	/** Moves the rows of one kind that wait in status 3 (picked, not queued yet) to status. */
	public static void UpdateFileStatusInUploadTable(Context context, String filePath, String status, String destPath,
			String filetype) {
		new DbUploadInfo(context).updateUploadStatus(filePath, status, destPath, filetype);
	}

	/** Removes auto-upload rows of one kind in status (or status2 too, when given). */
	public static void removeAllAutoUploadswithStatus(Context context, String status, String status2, String filetype) {
		DbUploadInfo uploadInfo = new DbUploadInfo(context);
		uploadInfo.deleteUploadTableDataForAutouploadwithStatus(filetype, status);
		if (!status2.equals("")) {
			uploadInfo.deleteUploadTableDataForAutouploadwithStatus(filetype, status2);
		}
	}

	/** True when the file of that name is already uploaded (status 1) to that folder. */
	public static boolean getStatusFromFilenameAndFilepath(Context context, String fileName, String destPath) {
		return new DbUploadInfo(context).getStatus(fileName, destPath);
	}

	/** True when a file of that name is queued for that folder, in any status. */
	public static boolean UpdateUploadDb_formd5(Context context, String fileName, String destPath) {
		return new DbUploadInfo(context).isFilePresentinDbWithFilename(fileName, destPath);
	}

	/** Drops the queued uploads (status 0, 2 or 3) whose local file is gone. */
	public static void deleteUploadEntriesThatAreDeleted(Context context) {
		Cursor cursor = context.getContentResolver().query(MyIBackupProvider.uploadInfoUri,
				new String[] { "uploadfilepath" }, "uploadstatus IN (?,?,?)", new String[] { "0", "2", "3" }, null);
		if (cursor == null) {
			return;
		}
		DbUploadInfo uploadInfo = new DbUploadInfo(context);
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (path != null && !new File(path).exists()) {
					uploadInfo.deleteUploadfileFilepath(path);
				}
			}
		} finally {
			cursor.close();
		}
	}

	/** getidFor_backupAll as a number, -1 for an unknown name. */
	public static int getidFor_backupAll_int(String backupType) {
		String id = getidFor_backupAll(backupType);
		return id.equals("") ? -1 : Integer.parseInt(id);
	}

	/** MIME type of the document extensions MimeTypeMap does not know, "" for others. */
	public static String isDocumentWithExtension(String fileName) {
		String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(Locale.US);
		switch (extension) {
		case "docx":
			return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		case "xlsx":
			return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		case "pptx":
			return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		case "csv":
			return "text/csv";
		case "log":
			return "text/plain";
		default:
			return "";
		}
	}

	/**
	 * Number of photos picked for upload: the Photos backup (UtilityBackupAll.Backupnext) queues the whole library
	 * when it equals the library's count, then sets it to 0.
	 */
	public static void setPhotoCountSelectedForUpload(Context context, int count) {
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putInt("selectedphotoscount", count).apply();
	}

	public static int getSelectedPhotoCount(Context context) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt("selectedphotoscount", 0);
	}

	public static void setVideoCountSelectedForUpload(Context context, int count) {
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putInt("selectedvideoscount", count).apply();
	}

	public static int getSelectedVideoCount(Context context) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt("selectedvideoscount", 0);
	}

	/**
	 * A scheduled run whose current category gives up (its server listing failed) ends there when no
	 * queued category follows it: schedulestatus "started" becomes "finished".
	 */
	public static void setScheduleStatus(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		String current = getidFor_backupAll(prefs.getString("currentbackup", ""));
		if (prefs.getString("schedulestatus", "").equalsIgnoreCase("started") && !current.equals("")
				&& getbackupNext(context, Integer.parseInt(current)).equals("")) {
			prefs.edit().putString("schedulestatus", "finished").apply();
		}
	}

	/** True when a file or folder name holds a character the server refuses: < > ` / ? | : * " */
	public static boolean checkSpecialCharacters(String name) {
		return name.matches(".*[<>`/?|:*\"].*");
	}

	/** Drops the checksums kept for the files of a folder (a deleted folder). */
	public static void deleteMd5Table_folderpath(Context context, String folderPath) {
		new DbMd5Info(context).deleteMD5_folderpath(folderPath);
	}

	/** True when the restore of a server path has begun (its queue row is "started"). */
	public static boolean isStatusStartedForRestore(Context context, String srcPath) {
		return "started".equals(getRestoreStatusForPath(context, srcPath));
	}

	/** Drops the restore-queue row of a server path. */
	public static void removeFileFromDownload(Context context, String srcPath) {
		new DbDownloadInfo(context).deleteDownloadedTableData(srcPath);
	}

	/** True when the text is an email address. */
	public static boolean validateEmail(String text) {
		return text != null && android.util.Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
	}

	/**
	 * Signs the user out while no screen of the app is in front (PnsService, on a push that unlinks
	 * the device, cancels the account or changes its password): deleteAlldata on its own thread.
	 */
	public static void deleteAllDataInBackground(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				deleteAlldata(context);
			}
		}).start();
	}

}
