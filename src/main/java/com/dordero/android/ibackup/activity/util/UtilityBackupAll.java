package com.dordero.android.ibackup.activity.util;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import com.dordero.android.ibackup.activity.ScheduleBackupHandler;
import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.ibackup.activity.workmanager.FileUploadWorkManager;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import android.net.Uri;
import android.os.Message;
import android.content.res.Resources;
import com.dordero.android.ibackup.activity.R;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.apache.http.client.ClientProtocolException;
import android.content.ContentResolver;
import android.database.DatabaseUtils;
import android.webkit.MimeTypeMap;
import com.dordero.android.ibackup.activity.cursorloader.SortCursor;
import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import app.calllog.UtilityWorkManager;
import app.backup.AccountLoginHelper;
import app.backup.XmlResponseHandler;
import app.backup.Logger;
import app.backup.ThumbnailChecksum;
import java.util.Set;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.SQLException;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;
import android.app.NotificationManager;
import com.dordero.android.ibackup.activity.AlbumListDailogActivity;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.job.JobScheduler;
import com.dordero.android.ibackup.activity.JobServices.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.JobServices.BatteryChangeService;
import com.dordero.android.ibackup.activity.JobServices.NetworkChangeBroadcastReceiverForNougatAndAbove;

/**
 * class which contain different functionality which is useful to backup all
 * types of user data
 */
public class UtilityBackupAll {
	
	/**
	 * In-memory backup set. setBackupSet merges into it, and addToBackupSet and
	 * removeFromBackupSet change it. ClearBackupall sets it to null; after that the add and remove
	 * methods do nothing and getBackupSet hands out a new empty set until setBackupSet creates the
	 * set again.
	 */
	public static HashSet<String> set = new HashSet<String>();
	/**
	 * Schedule set. setScheduleBackupSet replaces this reference with the caller's own set, so
	 * later adds and removes change that caller's object, and a null argument makes the add and
	 * remove methods do nothing.
	 */
	public static HashSet<String> scheduleSet = new HashSet<String>();
	/**
	 * Root walked by BackupAllOtherfiles. It is built once, when the class loads, from the primary
	 * external storage directory, so it keeps the path seen at that moment for the rest of the
	 * process.
	 */
	public static File path = new File("" + Environment.getExternalStorageDirectory());
	public static File extPath=null;
	/**
	 * Set by getAllFiles just before it descends into each top-level subdirectory. The next
	 * loadNewList call resolves its first subdirectory entry against itemPath instead of the
	 * folder it was given, then clears the flag.
	 */
	static boolean isToCheckPath = false;
	/**
	 * Running counter of files seen by the walks and of rows built by the other-file inserts.
	 * getAllFiles resets it to zero whenever a directory holds no matching files, so it is not a
	 * total for a whole walk.
	 */
	static int filecount = 0;
	/**
	 * Context saved by BackupAllOtherfiles and addDataForUpload. The MD5 list, MD5 tree and
	 * upload-id connection helpers, and getServerThreadCall, read it for the socket factory, error
	 * texts and preferences, so one of those two entry points must have run before any of them.
	 */
	private static Context con;
	/**
	 * Public list replaced wholesale by setAllFilesPaths. It is separate from the private
	 * allFilePaths list that the directory walk fills.
	 */
	public static ArrayList<String> allFilesPath = new ArrayList<>();
	public static boolean callmd5tree =false;
	/**
	 * Cancel flags for photo, video and other-file progress, stored and returned by their setter
	 * and getter pairs without further logic in this class.
	 */
	public static boolean isprogresscancel=false;
	public static boolean isprogressvideocancel=false;
	public static boolean isprogressothercancel=false;
	
	/**
	 * Stop flags, one per category. Backupnext clears the flag of the category it starts, the scan
	 * loops test their flag on each row and end early once it is true, and ClearBackupall clears
	 * them again.
	 */
	public static boolean StopContactService = false;
	public static boolean StopCalendarService = false;
	/**
	 * The photo, video, other-file, auto-upload and music flags are volatile because another
	 * thread sets them while a scan thread polls them; volatile makes the new value visible to
	 * that running loop.
	 */
	public static volatile boolean StopPhotoService = false;
	public static volatile boolean StopVideoService = false;
	public static boolean StopSmsService = false;
	public static boolean StopCallLogsService = false;
	public static volatile boolean StopOtherfilesService = false;
	/**
	 * AddTouploadDb queues auto-upload rows only while this flag is true, and then only when the
	 * stop flag for the file's own type is false.
	 */
	public static volatile boolean StopAutoUpload=false;
	public static volatile boolean StopMusicService=false;
	
	/**
	 * Written into the last column of each row built by the photo scans, "1" when true and "0"
	 * when false. StartAutoVideoUpload plays the same part for the video scans.
	 */
	public static boolean StartAutoPhotoUpload=false;
	public static boolean StartAutoVideoUpload=false;
	
	/**
	 * When a photo or video scan has queued new rows, it calls Backupnext for the next category
	 * only if this flag is true and that category's stop flag is set.
	 */
	public static boolean gofornext=false;
	/**
	 * Key counter for setuploadList, which files the shared listtoupload map under the current
	 * value and then increments it.
	 */
	public static int q=0;
	
	/**
	 * Hash keys for contact, calendar, SMS and call-log data; each clear method sets its key back
	 * to an empty string.
	 */
	public static String hashKeyContact="";
	public static String hashKeyCalendar="";
	public static String hashKeySms="";
	public static String hashKeyCalllogs="";
	
	
	/**************** To hold display text of synchronized data count***************/
	public static String textContact  = "Waiting for Upload...";
	/**
	 * Status texts read by the screens through the gettext_Type ids 0 to 7. settext_Type writes
	 * them, and the scans update them while they run.
	 */
	public static String textCalendar = "Waiting for Upload...";
	/**
	 * The photo and video texts start empty, unlike the other categories, and ClearBackupall
	 * resets them to empty again. The music text also starts empty but is reset to the waiting
	 * text.
	 */
	public static String textPhotos   = "";
	public static String textVideos   = "";
	public static String textCalllogs = "Waiting for Upload...";
	public static String textSMS = "Waiting for Upload...";
	public static String textOtherFiles = "Waiting for Upload...";
	public static String textMusic  = "";
	
	
	/***************** To hold schedule status *********************/
	public static String  totalPhotosUploaded =  "No backup scheduled";
	/**
	 * Schedule status line per category. scheduleStatusChange overwrites one only while it still
	 * reads "No backup scheduled" or contains "Scheduled for", so a result already shown is kept.
	 */
	public static String  totalVideosUploaded =  "No backup scheduled";
	
	public static String ScheduleContactStatus = "No backup scheduled";
	public static String ScheduleCalendarStatus= "No backup scheduled";
	public static String ScheduleSMSStatus= "No backup scheduled";
	public static String ScheduleCallLogsStatus= "No backup scheduled";
	
	public static String totalMusicUploaded =  "No backup scheduled";
	public static String ScheduleOtherFileStatus=  "No backup scheduled";
	
		
	
	/***********************To Hold boolean value which become true when each type of backup starts**************/
	public static boolean progressphoto = false;
	/**
	 * Progress flags written by setProgress_Type and read by getProgress_Type, both keyed by the
	 * category ids 0 to 7. Backupnext sets the started category's flag to true.
	 */
	public static boolean progressvideo = false;
	public static boolean progressContact = false;
	public static boolean progressCalendar = false;
	public static boolean progressCalllogs = false;
	public static boolean progressSMS = false;
	public static boolean progressOthers = false;
	public static boolean progressMusic = false;
	
	/**
	 * Tables from path to id lists for photos and videos. The setters replace the reference, and
	 * the clear methods empty whichever table is current, including one handed in by a caller.
	 */
	public static Hashtable<String, ArrayList<String>> pathidPhoto = new Hashtable<String, ArrayList<String>>();
	public static Hashtable<String, ArrayList<String>> pathidVideo = new Hashtable<String, ArrayList<String>>();
	/**
	 * Cache of thumbnail checksums keyed by upload parent path plus file name, filled by
	 * getAllPath and AddTouploadDb. A file's checksum is therefore computed once per process
	 * unless setLocalMd5 swaps in another map.
	 */
	public static HashMap<String, String> localmd5=new HashMap<String, String>();
	
	/**
	 * File path to upload destination path, filled by setOtherfilesListwithDestPath; a path added
	 * twice keeps the last destination given.
	 */
	public static HashMap<String, String > otherfiles_withpath = new HashMap<String, String>();
	public static HashMap<String, String> md5_otherfiles = new HashMap<>();
	
	/**
	 * Server checksums keyed by server file path. addToMd5Checklist stores its arguments as path
	 * to checksum, getMd51 replaces the map with a new one, and the scans clear it when they end.
	 */
	public static HashMap<String, String> md5CheckALL = new HashMap<String, String>();
	/**
	 * The auto-camera and selective maps keep the first value stored for a key, because their add
	 * methods skip keys already present.
	 */
	public static HashMap<String, String> md5CheckAutoCamera = new HashMap<String, String>();
	public static HashMap<String, String> md5CheckSelective = new HashMap<>();
	/**
	 * The APK and music lists keep each entry once, because their add methods test contains first.
	 * getMd5_MusicTask fills the music list with server checksums or sizes.
	 */
	public static ArrayList<String> md5CheckApk=new ArrayList<>();
	public static ArrayList<String> md5CheckMusic = new ArrayList<>();
	
	
	/**
	 * Row count of the photo or video cursor, set when a scan loop starts. NoPhotosCase reads it
	 * to choose between the empty and the up-to-date message, so it reflects the last scan that
	 * reached its loop.
	 */
	private static int totalPhotoCount = 0;
	private static int totalVideoCount = 0;
	
	/**
	 * Count texts for ids 4 to 7 only, written by setcount_Type and read by getCount_Type.
	 */
	public static String countPhoto = "";
	public static String countVideo = "";
	public static String countOthers= "";
	public static String countMusic= "";
	
	public static ArrayList<String> musicfilesToupload = new ArrayList<String>();
	/**
	 * setOtherfilesListNew and setOtherfilesFromAccessRestore store the caller's list itself, so
	 * the matching clear methods empty that caller's list as well.
	 */
	public static ArrayList<String> otherfilesupload = new ArrayList<String>();
	
	public static ArrayList<String> otherfilesfromaccesrestore = new ArrayList<String>();
	
	/**
	 * Top-level subdirectory getAllFiles is descending into; loadNewList reads it while
	 * isToCheckPath is set.
	 */
	private static File itemPath;
	
	/**
	 * Context saved by the thread starters BackupAllOtherfiles, BackupAllDocuments and
	 * BackupAllMusic_withthread. Their runnables read this field when they run, so a later call
	 * made before a thread starts changes the context that thread uses.
	 */
	public static Context tempContext,tempContext1;
	public static Context tempcontext_otherfiles;
	
	/**
	 * Eight slots, all null until setScheduleArray replaces the array.
	 */
	public static Integer[] scheduleArray = new Integer[8];
	
	public static Hashtable<String,String> Image_idForupload  = new Hashtable<String,String>();
	/**
	 * Context saved by addDataForUpload. getAllPath, getAllPath_newUsers, NoPhotosCase and getMd51
	 * use it for broadcasts, resources and preferences, so addDataForUpload must have run before
	 * them.
	 */
	public static Context ForphotoUploadContext;
	
	/**
	 * Loader set by the constructor. While it is null, the insert and delete helpers write through
	 * a new DbUploadInfo; once set, they go through the loader. delete_loader_withStatus calls it
	 * directly, so an instance must have been built with a loader before that method is used.
	 */
	static UploadSQLiteCursorLoader loader;
	
	public static boolean islogout = false;
	/**
	 * insertThread holds the last photo or video insert thread started by addDataForUpload.
	 */
	public static Thread insertThread,insertThreadvideo;
	
	
	/**
	 * The constant names are the exact, case-sensitive strings Backupnext passes to valueOf. empty
	 * ends the chain, and an empty argument is mapped to it.
	 */
	public enum BackupType {
		Contacts,Calendar,Sms,CallLogs,Photos,Videos,Music,OtherFiles,empty
	};
	
	/**
	 * Type of the last photo or video scan, "photo" or "video", set by getAllPath and
	 * getAllPath_newUsers and read by NoPhotosCase to pick its messages.
	 */
	private static String strType = "";
	
	/**
	 * One shared map. setuploadList puts into it and files this same map object under each new key
	 * of listtouploadWithPath, so every entry there refers to this one map.
	 */
	public static HashMap<String,String> listtoupload = new HashMap<String, String>();
	
	public static HashMap<String,HashMap<String,String>> listtouploadWithPath = new HashMap<String, HashMap<String,String>>();
	

	/**
	 * Threads of the last other-file, selective, music and document inserts, kept so that other
	 * code can reach them.
	 */
	public static Thread insertThread_otherfiles;
	public static Thread insertThread_selectiveotherfiles;
	public static Thread insertThread_music;
	public static Thread insertThread_documents;
	
	/**
	 * Select-all counts and the check-all state, stored by their setters and returned by their
	 * getters.
	 */
	static int selectAllCount;
	static int isforCheckUnchek;
	static int selectAllCountfromBkp;
	ScheduleBackupHandler backup;
	
	public static ArrayList<String> selectAllpath=new ArrayList<>();
	
	/**
	 * Accumulator for the directory walk. getAllFiles creates it when null and returns it,
	 * loadNewList appends to it, BackupAllDocuments starts a new one before its fallback walk, and
	 * BackupAllOtherfiles sets it back to null when done.
	 */
	private static ArrayList<String> allFilePaths = null;
	
	boolean isInside = true;
	
	/**Selection for music files**/
	String selection = MediaStore.Audio.AudioColumns.IS_MUSIC+" != 0";
	
	/**
	 * Stores the loader in the static field, so every later static insert and delete in this class
	 * goes through it; building another instance replaces it for all callers.
	 */
	public UtilityBackupAll(UploadSQLiteCursorLoader loader) {
		UtilityBackupAll.loader = loader;
	}
	
	
	 /**
	  * Removes the upgrade, cellular, wifi and low-battery notification keys when present.
	  * Backupnext calls it first, so each category starts with none of them stored.
	  */
	 private static void clearNotificationFlag(Context context) {
		 SharedPreferences prefs = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
	       SharedPreferences.Editor editor = prefs.edit();
	       if(prefs.contains("notification_upgrade")) {
	    	   editor.remove("notification_upgrade");
	    	   editor.apply();    
	       }
	       if(prefs.contains("notification_cellular")) {
	    	   editor.remove("notification_cellular");
	    	   editor.apply();    
	       }
	       if(prefs.contains("notification_wifi")) {
	    	   editor.remove("notification_wifi");
	    	   editor.apply();    
	       }
	       if(prefs.contains("notification_low_battery")) {
	    	   editor.remove("notification_low_battery");
	    	   editor.apply();    
	       }
	}
	
	 
	 /**
	  * Method to decide which type of file we are going to upload , this method invokes other different methods for performing actual work
	  * @param context
	  * @param backupType NOTE-For valid backuptype value please check enum BackupType
	  */
	public static void Backupnext(Context context, String backupType) {
		// Every case stores its category name as currentbackup; the scans compare against it later
		// before they chain to the next category, so a category that is no longer current does not
		// move the chain.
		SharedPreferences Backuppref_current= context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorbackuppref = Backuppref_current.edit();
		clearNotificationFlag(context);
		// An empty name maps to the terminal constant. Any other name not in BackupType makes
		// valueOf throw IllegalArgumentException, and a null name throws at this comparison.
		if(backupType.equalsIgnoreCase("")) {
			backupType = "empty";
		}
		Log.e("Backupnext", "BackupType =  "+backupType);
		// The battery and network watchers are registered on every call; the empty case
		// unregisters them again at the end of the chain.
		UtilityBackupAll.registerReceivers(context);
		
		
		Cursor curSelect = null;
		switch (BackupType.valueOf(backupType)) {
		case Contacts:
			boolean valueCheck = true;
			// Reset before new work is queued, as startUploadService also does.
			FileUploadWorkManager.finishedNotified = false;
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.putBoolean("backupProgressContact",valueCheck);
			// Contacts save with apply, which writes in the background, while the other cases use
			// commit, which writes before it returns.
			editorbackuppref.apply();
			// The stop flag is cleared and the progress flag set before the job is queued, so a
			// stop requested during an earlier run does not end the new one.
			setContactStatus(false);
			setProgress_Type(backupType, true);
			// Contacts, calendar, SMS and call logs are handed to a WorkManager job; this thread
			// does not wait for it.
			backupContacts(context, Utility.getdeviceModel_deviceId(context));
			break;
		case Calendar:
			valueCheck = true;
			FileUploadWorkManager.finishedNotified = false;
			Log.v("Calendar", ""+Utility.haveNetworkConnection(context));
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.putBoolean("backupProgressCalendar",valueCheck);
			editorbackuppref.commit();
			setCalendarStatus(false);
			setProgress_Type(backupType, true);
			backupCalendar(context, Utility.getdeviceModel_deviceId(context));
			break;
		case Sms:
			valueCheck = true;
			FileUploadWorkManager.finishedNotified = false;
			setSmsStatus(false);
			setProgress_Type(backupType, true);
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.putBoolean("backupProgressSms",valueCheck);
			editorbackuppref.commit();
			backupSms(context, Utility.getdeviceModel_deviceId(context));
			break;
		case CallLogs:
			valueCheck = true;
			FileUploadWorkManager.finishedNotified = false;
			setCallLogsStatus(false);
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.putBoolean("backupProgressCalllog",valueCheck);
			editorbackuppref.commit();
			setProgress_Type(backupType, true);
			backupCalllogs(context,Utility.getdeviceModel_deviceId(context));
			break;
		case Photos:
			setPhotoStatus(false);
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.commit();
			// Looks for upload rows with status "3" and file type "0". If any exist they are
			// handed back with status "0" and uploading starts, and a scan for new photos runs
			// only when the selected photo count equals the MediaStore photo count. With no such
			// rows, a full scan runs.
			Cursor cursorchkcamera = Utility.getFilesForUpload_status_filetype(context, "3", "0");
			if(cursorchkcamera!=null && cursorchkcamera.getCount() > 0) {
				updateUploaddbForSelectiveBackup(context,"3","0");
				setProgress_Type(backupType, true);
				Utility.sendbroadcastForUpdate(context);
				try
				{
					curSelect = getCursorForPhotos(context);
					// For example, with 120 photos on the device and all 120 selected the scan
					// also runs; with 50 of them selected only the handed-back rows are uploaded.
					if(Utility.getSelectedPhotoCount(context) == curSelect.getCount()) {
						addDataForUpload(context, "photo");
					}
				}
				catch (Exception e) {
					Logger.log(context, "Backupnext for Photos Exception 1 ----->"+e );
					e.printStackTrace();
				}
				finally
				{
					if(curSelect != null) {
						curSelect.close();
					}
					
				}
			}
			else {
				// No paused photo rows: scan for new photos on a background thread.
				addDataForUpload(context, "photo");
			}
			// Reset after every photo start, whether or not paused rows were found.
			Utility.setPhotoCountSelectedForUpload(context, 0);
			if(cursorchkcamera!=null) {
				cursorchkcamera.close();
			}
			break;
		case Videos:
			setVideoStatus(false);
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.commit();
			// Same as photos, using file type "1" and the selected video count.
			Cursor cursorchkvideo = Utility.getFilesForUpload_status_filetype(context, "3", "1");
			if(cursorchkvideo != null && cursorchkvideo.getCount() > 0)
			{
				updateUploaddbForSelectiveBackup(context,"3","1");
				setProgress_Type(backupType, true);
				Utility.sendbroadcastForUpdate(context);
				try
				{
					curSelect = getCursorForVideos(context);
					if(Utility.getSelectedVideoCount(context) == curSelect.getCount()) {
						addDataForUpload(context, "video");
					}
				}
				catch (Exception e) {
					Logger.log(context, "Backupnext for Videos Exception 1 ----->"+e);
					e.printStackTrace();
				}
				finally
				{
					if(curSelect != null)
					{
						curSelect.close();
					}
				}
			}
			else {
				addDataForUpload(context, "video");
			}
			Utility.setVideoCountSelectedForUpload(context, 0);
			if(cursorchkvideo!=null) {
				cursorchkvideo.close();
			}
			break;
		case OtherFiles:
			// Other files use file type "3": paused rows are handed back and uploaded, otherwise
			// BackupAllDocuments collects documents and inserts them.
			setOtherfileStatus(false);
			setProgress_Type(backupType, true);
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.commit();
			
			Cursor c = Utility.getFilesForUpload_status_filetype(context, "3", "3");
			if(c != null && c.getCount() > 0) {
				updateUploaddbForSelectiveBackup(context,"3","3");
				Utility.sendbroadcastForUpdate(context);
			}
			else {
				BackupAllDocuments(context);
			}
			if(c!=null) {
				c.close();
			}
			break;
			
		case Music:
			setMusicStatus(false);
			setProgress_Type(backupType, true);
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.commit();
			
			// Music uses file type "4" and otherwise scans the audio collection on a background
			// thread.
			Cursor musicCursor = Utility.getFilesForUpload_status_filetype(context, "3", "4");
			if(musicCursor != null && musicCursor.getCount() > 0) {
				updateUploaddbForSelectiveBackup(context,"3","4");
				Utility.sendbroadcastForUpdate(context);
			}
			else {
				BackupAllMusic_withthread(context);
			}
			if(musicCursor != null) {
				musicCursor.close();
			}
			break;
			
		case empty:
			// End of the chain: the battery and network watchers are removed and currentbackup
			// becomes "empty".
			UtilityBackupAll.unRegisterReceivers(context);
			FileUploadWorkManager.finishedNotified = false;
			editorbackuppref.putString("currentbackup", backupType);
			// The run has ended, and a scheduled run with it: the next alarm starts it again.
			if (Backuppref_current.getString("schedulestatus", "").equalsIgnoreCase("started")) {
				editorbackuppref.putString("schedulestatus", "finished");
			}
			editorbackuppref.commit();
			break;
		}
	}
	
	/**
	 * Method to back up all other files
	 * this method calling method 
	 * getAllFilesCursorForFileTypes()
	 * insertintoUploaddb_Forotherfiles()
	 * @param tempContext
	 */
	public static void BackupAllOtherfiles(Context tempContext) {
		// The runnable reads tempContext when it runs, and con is saved for the HTTPS helpers used
		// during the insert.
		UtilityBackupAll.tempContext = tempContext;
		con=tempContext;
		
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				// The walk from path fills allFilePaths, while the list inserted below comes from
				// the MediaStore files collection.
				getAllFiles(path, UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
				
				// Refreshes the storage devices Environment2 knows before its secondary storage
				// state is read.
				Environment2.updateDevices();
		         try {
					if(Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted"))
					 {
					   Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();  
					 }
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
				}
				// Inserts the MediaStore list through the local MD5 table, then broadcasts so the
				// screens refresh.
				insertintoUploaddb_Forotherfiles(getAllFilesCursorForFileTypes(UtilityBackupAll.tempContext), UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
				Utility.sendbroadcastForUpdate(UtilityBackupAll.tempContext);
				// Reset so the next walk starts from an empty list.
				allFilePaths = null;
			}
		};
		
		 // Started on its own named thread; an exception thrown by start is ignored, and the
		 // caller returns at once.
		 insertThread_otherfiles = new Thread(r, "insertdataotherfiles");
		try {
			insertThread_otherfiles.start();
		} catch (Exception e) {
		}
		
	}
	

	
	
	
	public static void BackupAllDocuments(Context tempContext) {
		UtilityBackupAll.tempContext = tempContext;
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				// Documents come from MediaStore first; the list is null only when the query
				// returned no cursor.
				ArrayList<String> list = getAllFilesForDoc_BackupAll(UtilityBackupAll.tempContext);
				if(list != null) {
					// Newly created accounts check the server through one search, other accounts
					// through the local MD5 table.
					if(Utility.isAccountCreatedNewely(UtilityBackupAll.tempContext))
						insertintoUploaddb_Forotherfiles2(list, UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
					else
						insertintoUploaddb_Forotherfiles(list, UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
				}
					
					// Fallback when MediaStore gave no cursor: walk the primary storage and, when
					// mounted, the secondary storage, then insert whatever the walk found.
					if(list == null) {
						
						String extDirPath = "";
						Environment2.updateDevices();
				         try {
							// extDirPath stays empty when no secondary storage is mounted or
							// Environment2 throws, and then the second walk is skipped.
							if(Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted"))
							 {
							   extDirPath=   Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();  
							 }
						} catch (NoSecondaryStorageException e) {
							e.printStackTrace();
						}
				        
						// A new list so this walk does not add to paths left from an earlier run.
						allFilePaths = new ArrayList<String>();
						String fullpath = Environment.getExternalStorageDirectory().getAbsolutePath();
						if(!fullpath.equalsIgnoreCase("")){
							getAllFiles(new File(fullpath), UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
						}
						
						
						if(!extDirPath.equals("")){
							getAllFiles(new File(extDirPath), UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
						}
						
						if(Utility.isAccountCreatedNewely(UtilityBackupAll.tempContext))
							insertintoUploaddb_Forotherfiles2(allFilePaths, UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
						else
							insertintoUploaddb_Forotherfiles(allFilePaths, UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
						// Only this fallback path broadcasts here; the insert methods broadcast or
						// chain on their own.
						Utility.sendbroadcastForUpdate(UtilityBackupAll.tempContext);
				}
			}
		};
		
		 insertThread_documents = new Thread(r, "insertdata_documents");
		try {
			insertThread_documents.start();
		} catch (Exception e) {
		}
	}
	/**
	 * Resets the upload status of the files of the given type and starts the upload service
	 * @param context
	 * @param status
	 * @param filetype
	 */
	public static void updateUploaddbForSelectiveBackup(Context context,
			String status, String filetype) {
		// The rows of the given file type are passed to Utility.UpdateFileStatusInUploadTable with
		// status "0" and null for the other filters, then the upload service starts so those rows
		// are sent.
		Utility.UpdateFileStatusInUploadTable(context, null, "0", null, filetype);
		startUploadService(context);
	}
	
	
	/**
	 * Method to backing up all music
	 * It calling method 
	 * backupMusic()
	 * @param tempContext
	 */
	private static void BackupAllMusic_withthread(Context tempContext) {
		
		UtilityBackupAll.tempContext = tempContext;
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				// Newly created accounts compare tracks with a server search; other accounts use
				// the local MD5 table.
				if(Utility.isAccountCreatedNewely(UtilityBackupAll.tempContext))
					backupMusic2(UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
				else
					backupMusic(UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
			}
		};
		
		 // Runs on its own named thread; the caller returns at once.
		 insertThread_music = new Thread(r, "insertdata_music");
		try {
			insertThread_music.start();
		} catch (Exception e) {
		}
	}
	
	/**
	 * method to get all files of device
	 * @param parentDir
	 * @param context
	 * @param deviceId
	 * @return collected file paths
	 */
	public static ArrayList<String> getAllFiles(File parentDir, Context context, String deviceId)
	{
		File secStorage=null;
	    String[] files;
	    String[] fileH=null;
	    
	    // Created on first use and shared with loadNewList, so paths add up across calls until
	    // someone resets the list.
	    if(allFilePaths == null) {
	    	allFilePaths = new ArrayList<String>();
	    }
	    
	    
	    // For a directory, one filter lists visible subdirectories and the other lists regular
	    // files whose type is not image, video, audio, director or package.
	    if (parentDir.exists() && (parentDir.isDirectory()))
	    {
	        FilenameFilter fileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File f, String name) {
					File newFile = new File(f, name);
					// Names starting with a dot are hidden folders and are not walked.
					return newFile.isDirectory() && !newFile.getName().startsWith(".");
				}
			};
			
	        FilenameFilter documentFilter=new FilenameFilter() {
				@Override
				public boolean accept(File f, String name) 
				{
					boolean value;
					// The type comes from the file's extension; when that gives an empty string,
					// isDocumentWithExtension is asked with the name instead. A name whose type
					// contains "audio" is then rejected, while one whose type contains none of the
					// listed words is kept.
					String strType = Utility.getMimeTypeFromExtension(name);
					if(strType.equalsIgnoreCase("")) {
						String strExt = name.substring(name.lastIndexOf("/") + 1);
						strType = Utility.isDocumentWithExtension(strExt);
					}
					
					
					// A substring match, so any type containing one of these words is excluded.
					if (strType.contains("image") || strType.contains("video") || strType.contains("audio") || strType.contains("director") || strType.contains("package")) 
					{
						value = false;
					}
					else
					{
						value = true;
					}
					
					File newFile = new File(f, name);
					return newFile.isFile() && value;
				}
			};
			
			fileH=parentDir.list(fileFilter);
			files=parentDir.list(documentFilter);
			
			if(files != null)
			{
				if(files.length ==0)
				{
					// A directory with no matching files resets the counter to zero.
					filecount = 0;
				}
			}
			if (files != null)
			{
		        if(files.length > 0)
		        {
			        	for(int i=0;i<files.length;i++)
			        	{
			        			File newFileFromFiles = new File(parentDir + "/" + files[i]);
			        			// Paths under /Android/data are left out of the list but still
			        			// counted.
			        			if(!newFileFromFiles.getAbsolutePath().contains("/Android/data")) {
			        				allFilePaths.add(newFileFromFiles.getAbsolutePath());
			        			}
			        			filecount++;
			        	}
		        }
	            
	        } 
	    }
        else
        {
            // A path that exists but is not a directory is added itself, unless it lies under
            // /Android/data.
            if(parentDir.exists())
            {
            	parentDir.isHidden();
                if(!parentDir.getAbsolutePath().contains("/Android/data")) {
                	allFilePaths.add(parentDir.getAbsolutePath());
                }
                	filecount++;
            }
        }
        
        if (fileH != null)
        {
            // Descends into each top-level subdirectory, stopping early once the other-files stop
            // flag is set.
            for(int i=0;i<fileH.length && !getOtherfileStatus();i++)
            {
        		// Tells loadNewList that itemPath names the folder being entered.
        		isToCheckPath = true;
        		itemPath = new File(parentDir + "/" + fileH[i]);
        		if(itemPath.isDirectory()) {
        			loadNewList(itemPath,context,deviceId);
        		}
            }
        }
        
        // From KitKat on, the secondary storage named by SECONDARY_STORAGE is walked on each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	/** method to find ext sd card for Kitkat**/
        	uploadSDcardFiles_Kitkat(context,deviceId);  
        } 
        else {
  		  	// Before KitKat, Environment2's secondary storage name is joined to the parent of the
  		  	// primary storage. exName stays empty when Environment2 throws, and then nothing more
  		  	// is walked.
  		  	String exName = "";
  		  	
  		  	try {
  		  		exName = Environment2.getSecondaryExternalStorageDirectory().getName();
			} catch (NoSecondaryStorageException e) {
				e.printStackTrace();
			}
  		  
  		  	if(!exName.equals("")) {
  		  		secStorage = getExternalSDCardDirectory();	
  		  	}
  		  	
  		  
  		  	if(secStorage != null) {
  		    	// For example, with the primary storage at /mnt/sdcard and a secondary storage
  		    	// named extSdCard, the walk starts at /mnt/extSdCard.
  		    	String extPath = secStorage.getPath() + File.separator + exName;
	        	if(secStorage.isDirectory()) {
	        		loadNewList(new File(extPath),context,deviceId);
	        	}
  			}
  		  	
        }
	   
	    // Returns the shared list itself, so later walks change what the caller holds.
	    return allFilePaths;
	}
	
	public static void uploadSDcardFiles_Kitkat(Context context,String deviceId) {
		// SECONDARY_STORAGE may list several paths joined by ":", and only the first is used, so
		// "/storage/sdcard1:/storage/usbotg" becomes "/storage/sdcard1".
		String ex = System.getenv("SECONDARY_STORAGE");
		if (ex != null) {
			if (ex.contains(":")) {
				ex = ex.substring(0, ex.indexOf(":"));
			}
		}
		if (ex != null && new File(ex).exists()) {
			File secondaryStorageDir = new File(ex);
			FilenameFilter fileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File f, String name) {
					File newFile = new File(f, name);
					return newFile.isDirectory() && !newFile.getName().startsWith(".");
				}
			};
			FilenameFilter plainFileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File f, String name) {
					File newFile = new File(f, name);
					return newFile.isFile();
				}
			};

			String[] folder = secondaryStorageDir.list(fileFilter);
			String[] files = secondaryStorageDir.list(plainFileFilter);

			// File.list returns null when the path cannot be listed; the walk starts when either
			// listing succeeds.
			if (folder != null || files != null) {
				loadNewList(new File(ex), context, deviceId);
			}
		}
	}
	
	public static File getExternalSDCardDirectory()
    {		
        // Returns the parent of the primary storage directory, for example /mnt for /mnt/sdcard;
        // callers join the secondary storage name to it.
        File innerDir = Environment.getExternalStorageDirectory();
        File rootDir = innerDir.getParentFile();
        
        return rootDir;
    }
	   
	public static void loadNewList(File folder,Context context,String strType)//recursive
    {
		
		// Does nothing once the other-files stop flag is set, which also ends the recursion early.
		if(getOtherfileStatus()){
			
			
		} else{
    	
	        // Callers pass the device id as the third argument, and it is only handed down the
	        // recursion.
	        if (folder.isDirectory()) {
	        	String[] entries = null;
	        	String[] fileEntries = null;
	        	if(folder.exists()){
		            FilenameFilter dirFilter = new FilenameFilter() {
		               @Override public boolean accept(File dir, String name) {
		                 File file = new File(dir, name);
		                 return file.isDirectory() && !file.getName().startsWith(".");
		               }
		           };
		            FilenameFilter filter = new FilenameFilter() {
		            	@Override public boolean accept(File dir, String name) {
		                   File file = new File(dir, name);
		                   return file.isFile();
		               }
		           };
		           entries = folder.list(dirFilter);
		           // Below the top level every regular file is collected, whatever its type, and
		           // each counts once in filecount.
		           fileEntries = folder.list(filter);
		           if(fileEntries!=null){
			           if(fileEntries.length==0){
			           		filecount += 0;
			           	}
			            if(fileEntries.length>0){
			            	for(String path : fileEntries){
		                    	String fullPath = folder+"/"+path;
		                    	File f = new File(fullPath);
		    	                // Only files that still exist when checked are added.
		    	                if(f.exists()){
		        	      			if(allFilePaths==null){
		    	           				allFilePaths = new ArrayList<String>();
		    	           			}
		                    		allFilePaths.add(f.getAbsolutePath());
		            			}
		                    	filecount++;
			            	}
			            }
		           }
	        	}
	        	if(entries!=null){
	        		for (String path : entries) {
		        		File f = null;
		        		String fullPath = "";
		        		// When the flag is set, only the first subdirectory entry is resolved
		        		// against the static itemPath instead of folder; the flag is then
		        		// cleared.
		        		if(isToCheckPath){
		        			f = new File(itemPath+"/"+path);
		        			isToCheckPath = false;
		        		}else{
		        			fullPath = folder+"/"+path;
				        	f = new File(fullPath);
		        		}
		        		// Subdirectories are walked depth first, each through a new call.
		        		if (f.isDirectory()) {
		        			loadNewList(f,context,strType);
		        		}else{
		        			String fullPath1 = itemPath+"/"+path;
				        	File f1 = new File(fullPath1);
		        		}
	        		}
	        	} 
        	}
       }
    }



    public static void backupContacts(Context context,String strType){
	    // The input value 0 selects the category for FileUploadWorkManager; calendar uses 1, SMS 2
	    // and call logs 3.
	    Data inputData = new Data.Builder()
                .putInt("uploadingCategoryType", 0)//Contacts
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(inputData).addTag("ibackupUploadServiceWorkManagerTag").build();
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        // Contacts, calendar, SMS and call logs share this unique work name. KEEP leaves an
        // existing job with that name in place and drops this request, while the other three use
        // REPLACE, which cancels the existing job and queues theirs.
        workManager.beginUniqueWork("uploadKeyCCSC", ExistingWorkPolicy.KEEP, oneTimeWorkRequest).enqueue();
    }

    public static void backupSms(Context context,String strType){
        Data inputData = new Data.Builder()
                .putInt("uploadingCategoryType", 2)//SMS
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(inputData).addTag("ibackupUploadServiceWorkManagerTag").build();
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        // REPLACE cancels any job already queued or running under the shared name before queueing
        // this one.
        workManager.beginUniqueWork("uploadKeyCCSC", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest).enqueue();
    }

    public static void backupCalllogs(Context context,String strType){
        Data inputData = new Data.Builder()
                .putInt("uploadingCategoryType", 3)//CallLog
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(inputData).addTag("ibackupUploadServiceWorkManagerTag").build();
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        workManager.beginUniqueWork("uploadKeyCCSC", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest).enqueue();
    }

    public static void backupCalendar(Context context,String strType){
        Data inputData = new Data.Builder()
                .putInt("uploadingCategoryType", 1)//Calendar
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(inputData).addTag("ibackupUploadServiceWorkManagerTag").build();
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        workManager.beginUniqueWork("uploadKeyCCSC", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest).enqueue();
    }

    public static void addDataForUpload(Context context,String strType){

    	// Saves the context in both statics that the photo and video scans and the HTTPS helpers
    	// read later.
    	ForphotoUploadContext = context;
    	con = context;

        Runnable insertTask = new Runnable() {
           @Override
           public void run() {
              // When the device is offline nothing runs, so neither an insert nor a Backupnext
              // call comes from this start.
              if(Utility.isOnline(ForphotoUploadContext))
               {
                   // Newly created accounts are checked against a server search by file size,
                   // other accounts against the local MD5 table by checksum.
                   if(Utility.isAccountCreatedNewely(ForphotoUploadContext))
                   {
                        getAllPath_newUsers(ForphotoUploadContext,strType, Utility.getdeviceModel_deviceId(ForphotoUploadContext));
                   }else {
                       getAllPath(ForphotoUploadContext,strType,Utility.getdeviceModel_deviceId(ForphotoUploadContext));
                   }
               }
           }
       };
       // Kept in insertThread so other code can reach the running scan.
       Thread thread = insertThread = new Thread(insertTask,"insertdata");
        try{
            thread.start();
        } catch (Exception e) {
        }
    }

	/*
	 * Getting all the photo or video paths and inserting the new ones into the upload table
	 */
	public static void getAllPath(Context context,String type,String folder) {
		// Remembered for NoPhotosCase.
		strType=type;
		String scomp_path;
		// The folder argument is the device id, so a device id of dev123 gives the upload root
		// /dev123/Photos.
		if(type.equals("photo")){
			scomp_path= "/" + folder + "/Photos";
		}else if(type.equals("video")){
			scomp_path= "/" + folder + "/Videos";
		}else{
			scomp_path= "";
		}

		Cursor photoCursor = null;
		Cursor videoCursor = null;
		Integer uploadCount = 0;
		Integer videoUploadCount = 0;

		String commpath = "";
		int countofphotochecksum = 0;
		HashMapEntitiy hmapEntityDb;
		Cursor checkCurser;
		ArrayList<String> tempCommonpathMd5;

		try {

			// Only the cursor for the requested type is opened, and the block for the other type
			// is skipped.
			if(type.equals("photo")){
				photoCursor=getCursorForPhotos(context);
			}else if(type.equals("video")){
				videoCursor=getCursorForVideos(context);
			}

			try {
				if (photoCursor != null) {
					if (photoCursor.getCount() > 0) {
						if (photoCursor.moveToFirst()) {
							String bucketName = "";
							String parentName = "";
							String imagePath = "";
							String photoid = "";
							String datetaken = "";
							String filename = "";
							String filesize = "";
							String checksum = "";
							int orientation = 0;
							hmapEntityDb = new HashMapEntitiy();

							// Shows the checking text before the MD5 sync, which needs a network
							// round trip.
							settext_Type("Photos","Checking for new content...");
							Utility.sendbroadcastForUpdate(ForphotoUploadContext);
							setProgress_Type("Photos", true);

							//Populating Md5 Table in  HashmapEntityDb and in HashMapentity values with actual path ,checksum
							checkCurser = Utility.get_filepath_checksumMD5table(context);
							// getMd5tree1 brings the local MD5 table in step with the server's
							// checksum tree under the device root and closes the cursor itself;
							// the table's row count is passed as its time argument.
							commpath = "/" + Utility.getdeviceModel_deviceId(context) + "/";
							countofphotochecksum = 0;
							if (checkCurser != null)
								countofphotochecksum = checkCurser.getCount();// Entries in the Md5 Table
							if (countofphotochecksum > 0) {
								getMd5tree1(commpath, context, countofphotochecksum + "", checkCurser);
							} else {

								getMd5tree1(commpath, context, 0 + "", checkCurser);
							}
							// The cursor may already be closed by getMd5tree1, so errors from
							// closing it again are ignored.
							if (checkCurser != null) {
								try {
									checkCurser.close();
								} catch (Exception e) {
								}
							}

							// Reopened to read the table as it stands after the sync.
							checkCurser = Utility.get_filepath_checksumMD5table(context);

							// Builds two lookups from the table: lower-case file path to checksum,
							// and lower-case folder path to the list of checksums in that folder.
							if (checkCurser != null && checkCurser.getCount() > 0) {
								hmapEntityDb.clearmd5CheckBackupALL();
								hmapEntityDb.clearMd5ChecklistForCommonPath();
								checkCurser.moveToFirst();
								do {
									String tmpPathTreetoCompare = checkCurser.getString(checkCurser.getColumnIndex("md5filepath")).toLowerCase();
									String tmpCommonPathtoCompare = checkCurser.getString(checkCurser.getColumnIndex("md5filecommonpath")).toLowerCase();
									String tmpChecksumfromCursorMd5 = checkCurser.getString(checkCurser.getColumnIndex("md5filechecksum"));
									hmapEntityDb.addtomd5CheckBackupALL(tmpChecksumfromCursorMd5, tmpPathTreetoCompare);

									if (hmapEntityDb.conatainsCommonpath(tmpCommonPathtoCompare)) {
										tempCommonpathMd5 = hmapEntityDb.getMd5ChecklistForCommonPath(tmpCommonPathtoCompare);
										tempCommonpathMd5.add(tmpChecksumfromCursorMd5);
										hmapEntityDb.addToMd5ChecklistForCommonPath(tmpCommonPathtoCompare, tempCommonpathMd5);
									} else {
										tempCommonpathMd5 = new ArrayList<String>();
										tempCommonpathMd5.add(tmpChecksumfromCursorMd5);
										hmapEntityDb.addToMd5ChecklistForCommonPath(tmpCommonPathtoCompare, tempCommonpathMd5);
									}

								} while (checkCurser.moveToNext());
							}
							// closed also when the MD5 table is empty
							if (checkCurser != null) {
								checkCurser.close();
							}


							// A stop requested during the sync keeps the loop from starting.
							if (!getPhotoStatus()) {
								photoCursor.moveToFirst();
								totalPhotoCount = photoCursor.getCount();

								int bucketNameColumn = 0;
								int bucket_id = 0;
								int columnIndex = 0;
								int photoId = 0;
								int datetakenvalue = 0;
								int datemodifiedvalue = 0;
								// Column indexes are resolved once; photoCursor is only open for
								// the photo type.
								if(type.equals("photo")) {
									bucketNameColumn = photoCursor.getColumnIndex("bucket_display_name");
									bucket_id = photoCursor.getColumnIndex("bucket_id");
									columnIndex = photoCursor.getColumnIndex("_data");
									photoId = photoCursor.getColumnIndex("_id");
									datetakenvalue = photoCursor.getColumnIndex("datetaken");
									datemodifiedvalue = photoCursor.getColumnIndex("date_modified");
								}
								do {
									// Tested on each row, so a stop or a logout ends the scan
									// within one row.
									if (getPhotoStatus()  || Utility.getLogout())
										break;

									try {
										photoCursor.getColumnNames();
										bucketName = photoCursor.getString(bucketNameColumn);
										photoCursor.getString(bucket_id);
										imagePath = photoCursor.getString(columnIndex);
										photoid = photoCursor.getString(photoId);
										datetaken = photoCursor.getString(datetakenvalue);
										photoCursor.getString(datemodifiedvalue);

										Uri imageUri = Uri.fromFile(new File(imagePath));
										int indexslash = imagePath.lastIndexOf("/") + 1;
										filename = imagePath.substring(indexslash);

										String smime_type = Utility.getMimeTypeFromExtension(filename);
										filesize = Utility.getFileSize(imagePath);

										orientation = Utility.rotationForImage(context, imageUri);

										String parentPathToCompare; //This Need to be Used for comparison along with the filename,save this parent path for upload and processing
										// The album key is the upload root plus the bucket name,
										// for example /dev123/Photos plus Camera gives
										// /dev123/Photos/Camera.
										parentName = scomp_path;

										if (parentName.endsWith("/")) {
											parentPathToCompare = parentName + bucketName;
										} else {
											parentPathToCompare = parentName + "/" + bucketName;
										}


										String photofilecommonpath;
										String photopath;
										// The checksum comes from localmd5 when cached, otherwise
										// from ThumbnailChecksum and is then cached; an empty
										// checksum is replaced by the file name.
										if (localmd5.containsKey(parentPathToCompare + "/" + filename)) {
											checksum = getLocalMd5().get(parentPathToCompare + "/" + filename);

											if (checksum.equals(""))
												checksum = filename;

										} else {
											checksum = ThumbnailChecksum.computeChecksum(context, imagePath, photoid, Utility.getMimeTypeFromExtension(imagePath));

											if (checksum.equals(""))
												checksum = filename;
											AddItemToLocalMd5(parentPathToCompare + "/" + filename, checksum);
										}
										// Lookups in the server maps use lower-case keys, matching
										// how the maps were filled.
										String lowerFilename = filename.toLowerCase();
										photofilecommonpath = parentPathToCompare.toLowerCase();
										photopath = photofilecommonpath + "/" + lowerFilename;

										hmapEntityDb.getBothChksumandActualSizeofImage(photopath);

										// Skipped when the server already holds this path with the
										// same checksum, compared ignoring case.
										if (hmapEntityDb.conatainsPath(photopath)) {
											if (hmapEntityDb.getmd5PathChecksum(photopath).equalsIgnoreCase(checksum))
												continue;
										}

										// Skipped when the upload table already has a status "0"
										// row for this album and checksum.
										if (Utility.CheckUploadFileExists_uploadPathChecksumCheck(context, parentPathToCompare, checksum, "0"))
											continue;

										// Row layout read by insertDataToUploadTable_loader: name,
										// local path, destination, orientation, size, status "0",
										// date taken or the current time, "1", then "1" for a
										// non-image or "0" for an image, checksum, user name and
										// the auto-upload flag.
										ArrayList<String> imageDetails = new ArrayList<String>();
										imageDetails.add(filename);
										imageDetails.add(imagePath);
										imageDetails.add(parentPathToCompare);
										imageDetails.add("" + orientation);
										imageDetails.add(filesize);
										imageDetails.add("0");
										if (datetaken != null && !(datetaken.equals("")))
											imageDetails.add(datetaken);
										else
											imageDetails.add(Utility.getCurrentTimeinlong().toString());
										imageDetails.add("1");
										if (smime_type.indexOf("image") == -1) {
											imageDetails.add("1");//isVideo->1 for video

										} else {

											imageDetails.add("0");

										}
										imageDetails.add(checksum);
										imageDetails.add(context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("username", ""));
										if (UtilityBackupAll.getAutoCameraPhotosStatus())
											imageDetails.add("1");
										else
											imageDetails.add("0");

										// Counted even when a stop set while the row was built
										// keeps it out of the table.
										uploadCount += 1;
										if (!getPhotoStatus())
											insertDataToUploadTable_loader(imageDetails,context);

										// The upload service starts once, at the thirtieth queued
										// row, so uploading begins while the scan goes on; later
										// rows are picked up by the start after the scan.
										if (uploadCount == 30) {
											startUploadService(ForphotoUploadContext);

										}

									} catch (Exception ex) {
										// A failure on one row skips that row only.
										ex.printStackTrace();
										continue;
									}

								} while (photoCursor.moveToNext());

								// The server checksum maps are emptied once the scan ends.
								clearMd5Checklist();
								hmapEntityDb.clearmd5CheckBackupALL();
								hmapEntityDb.clearMd5ChecklistForCommonPath();
							}
						}
					}

				}
			} catch (Exception e) {}

			// Any failure in the photo part ends it without a message and the chaining below still
			// runs. The video part runs only for the video type, with the same MD5 sync and
			// lookups.
			try {
				if (type.equals("video") && videoCursor != null) {
					if (videoCursor.getCount() > 0) {
						if (videoCursor.moveToFirst()) {
							String bucketName = "";
							String parentName = "";
							String imagePath = "";
							String photoid = "";
							String datetaken = "";
							String filename = "";
							String filesize = "";
							String checksum = "";
							int orientation = 0;
							hmapEntityDb = new HashMapEntitiy();

							//Populating Md5 Table in  HashmapEntityDb and in HashMapentity values with actual path ,checksum
							checkCurser = Utility.get_filepath_checksumMD5table(context);
							commpath = "/" + Utility.getdeviceModel_deviceId(context) + "/";
							countofphotochecksum = 0;
							if (checkCurser != null)
								countofphotochecksum = checkCurser.getCount();// Entries in the Md5 Table
							if (countofphotochecksum > 0) {
								getMd5tree1(commpath, context, countofphotochecksum + "", checkCurser);
							} else {

								getMd5tree1(commpath, context, 0 + "", checkCurser);
							}
							if (checkCurser != null) {
								try {
									checkCurser.close();
								} catch (Exception e) {
								}
							}

							checkCurser = Utility.get_filepath_checksumMD5table(context);

							if (checkCurser != null && checkCurser.getCount() > 0) {
								hmapEntityDb.clearmd5CheckBackupALL();
								hmapEntityDb.clearMd5ChecklistForCommonPath();
								checkCurser.moveToFirst();
								do {
									String tmpPathTreetoCompare = checkCurser.getString(checkCurser.getColumnIndex("md5filepath")).toLowerCase();
									String tmpCommonPathtoCompare = checkCurser.getString(checkCurser.getColumnIndex("md5filecommonpath")).toLowerCase();
									String tmpChecksumfromCursorMd5 = checkCurser.getString(checkCurser.getColumnIndex("md5filechecksum"));
									hmapEntityDb.addtomd5CheckBackupALL(tmpChecksumfromCursorMd5, tmpPathTreetoCompare);

									if (hmapEntityDb.conatainsCommonpath(tmpCommonPathtoCompare)) {
										tempCommonpathMd5 = hmapEntityDb.getMd5ChecklistForCommonPath(tmpCommonPathtoCompare);
										tempCommonpathMd5.add(tmpChecksumfromCursorMd5);
										hmapEntityDb.addToMd5ChecklistForCommonPath(tmpCommonPathtoCompare, tempCommonpathMd5);
									} else {
										tempCommonpathMd5 = new ArrayList<String>();
										tempCommonpathMd5.add(tmpChecksumfromCursorMd5);
										hmapEntityDb.addToMd5ChecklistForCommonPath(tmpCommonPathtoCompare, tempCommonpathMd5);
									}

								} while (checkCurser.moveToNext());
							}
							// closed also when the MD5 table is empty
							if (checkCurser != null) {
								checkCurser.close();
							}

							settext_Type("Videos","Checking for new content...");
							Utility.sendbroadcastForUpdate(ForphotoUploadContext);
							// Videos show the checking text after the sync, unlike photos.
							setProgress_Type("Videos", true);

							if (!getVideoStatus()) {
								videoCursor.moveToFirst();
								totalVideoCount = videoCursor.getCount();

								int videobucketNameColumn = videoCursor.getColumnIndex("bucket_display_name");
								int video_bucket_id = videoCursor.getColumnIndex("bucket_id");
								int videocolumnIndex = videoCursor.getColumnIndex("_data");
								int videoId = videoCursor.getColumnIndex("_id");
								int datetakenvideovalue = videoCursor.getColumnIndex("datetaken");

								// Any failure inside the loop ends the video scan
								do {
									if (getVideoStatus()  || Utility.getLogout())
										break;

									bucketName = videoCursor.getString(videobucketNameColumn);

									videoCursor.getString(video_bucket_id);
									imagePath = videoCursor.getString(videocolumnIndex);
									photoid = videoCursor.getString(videoId);
									datetaken = videoCursor.getString(datetakenvideovalue);

									Uri imageUri = Uri.fromFile(new File(imagePath));
									int indexslash = imagePath.lastIndexOf("/") + 1;
									filename = imagePath.substring(indexslash);

									String smime_type = Utility.getMimeTypeFromExtension(filename);
									filesize = Utility.getFileSize(imagePath);

									orientation = Utility.rotationForImage(context, imageUri);

									String parentPathToCompare; //This Need to be Used for comparison along with the filename,save this parent path for upload and processing
									String tempParentPathToCompare;


									// Same album key as for photos, under the Videos root.
									tempParentPathToCompare = "/" + folder + "/Videos";
									parentName = tempParentPathToCompare;
									if (parentName.endsWith("/")) {
										parentPathToCompare = parentName + bucketName;
									} else {
										parentPathToCompare = parentName + "/" + bucketName;
									}
									String photofilecommonpath;
									String photopath;
									if (localmd5.containsKey(parentPathToCompare + "/" + filename)) {
										checksum = getLocalMd5().get(parentPathToCompare + "/" + filename);

										if (checksum.equals(""))
											checksum = filename;

									} else {
										checksum = ThumbnailChecksum.computeChecksum(context, imagePath, photoid, Utility.getMimeTypeFromExtension(imagePath));

										if (checksum.equals(""))
											checksum = filename;
										AddItemToLocalMd5(parentPathToCompare + "/" + filename, checksum);
									}
									String lowerFilename = filename.toLowerCase();
									photofilecommonpath = parentPathToCompare.toLowerCase();
									photopath = photofilecommonpath + "/" + lowerFilename;


									if (hmapEntityDb.conatainsPath(photopath)) {
										if (hmapEntityDb.getmd5PathChecksum(photopath).equalsIgnoreCase(checksum))
											continue;
									}


									// Videos are also skipped when their checksum appears anywhere
									// in the same server album, which catches a renamed copy.
									tempCommonpathMd5 = hmapEntityDb.getMd5ChecklistForCommonPath(photofilecommonpath);
									if (tempCommonpathMd5 == null)
										tempCommonpathMd5 = new ArrayList<String>();
									if (tempCommonpathMd5 != null) {


										if (tempCommonpathMd5.contains(checksum))
											continue;
										if (Utility.CheckUploadFileExists_uploadPathChecksumCheck(context, parentPathToCompare, checksum, "0"))
											continue;
										ArrayList<String> videoDetails = new ArrayList<String>();
										videoDetails.add(filename);
										videoDetails.add(imagePath);
										videoDetails.add(parentPathToCompare);
										videoDetails.add("" + orientation);
										videoDetails.add(filesize);
										videoDetails.add("0");
										if (datetaken == null || datetaken.equals("")) {
											videoDetails.add(Utility.getCurrentTimeinlong().toString());
										} else
											videoDetails.add(datetaken);
										videoDetails.add("1");
										if (smime_type.indexOf("image") == -1) {
											videoDetails.add("1");//isVideo->1 for video

										} else {
											videoDetails.add("0");

										}
										videoDetails.add(checksum);
										videoDetails.add(context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("username", ""));
										if (UtilityBackupAll.getAutoCameraVideosStatus())
											videoDetails.add("1");
										else
											videoDetails.add("0");

										videoUploadCount += 1;
										// Inserted without a second stop-flag test; the test at
										// the top of each row covers it.
										insertDataToUploadTable_loader(videoDetails,context);
										// As for photos, the service starts once at the thirtieth
										// row.
										if (videoUploadCount == 30) {
											startUploadService(ForphotoUploadContext);

										}

									}

								} while (videoCursor.moveToNext());

								clearMd5Checklist();
								hmapEntityDb.clearmd5CheckBackupALL();
								hmapEntityDb.clearMd5ChecklistForCommonPath();
							}
						}
					}
				}
			} catch (Exception e) {}

			//backup next in backupall
			if(type.equals("photo")){
				SharedPreferences prefs = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

				// With new rows queued, the next category starts only when the photo stop flag is
				// set, gofornext is true and currentbackup is still Photos; uploadCount is
				// positive in this branch, so its second test does not decide.
				if(uploadCount>0){
					if(getPhotoStatus()||uploadCount<=0){
						if(getgotonext()){
							if (prefs.getString("currentbackup", "").equalsIgnoreCase("Photos")){
								Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 4));

							}
						}}
				}else{
					// With nothing new queued, the next category starts only when no image rows
					// wait for upload; NoPhotosCase sets the status text first unless the stop
					// flag is set.
					if(Utility.getAllImageFilesForUpload(ForphotoUploadContext)!=null
							&&Utility.getAllImageFilesForUpload(ForphotoUploadContext).size()<=0) {
						Message msg = new Message();
						msg.obj = uploadCount;
						if(!(getPhotoStatus())){
							NoPhotosCase();
						}
						if (prefs.getString("currentbackup", "").equalsIgnoreCase("Photos")){
							Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 4));

						}

					}
				}}
			else if(type.equals("video")){
				SharedPreferences prefs = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

				// Same rules for videos, with the next category taken after id 5.
				if(videoUploadCount>0){
					if(getVideoStatus()||videoUploadCount<=0) {
						if (getgotonext()) {
							if (prefs.getString("currentbackup", "").equalsIgnoreCase("Videos")){
								Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 5));
							}
						}}
				}else{
					if(Utility.getAllVideoFilesForUpload(ForphotoUploadContext)!=null
							&&Utility.getAllVideoFilesForUpload(ForphotoUploadContext).size()<=0) {
						Message msg = new Message();
						msg.obj = videoUploadCount;
						if(!(getVideoStatus())){
							NoPhotosCase();
						}
						if (prefs.getString("currentbackup", "").equalsIgnoreCase("Videos")){
							Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 5));
						}
					}
				}}

			// Closed here and again in finally.
			if (photoCursor != null) {
				photoCursor.close();
			}
			if (videoCursor != null) {
				videoCursor.close();
			}
		} catch (Exception e) {
		} finally {
			if (photoCursor != null) {
				photoCursor.close();
			}
			if (videoCursor != null) {
				videoCursor.close();
			}
		}

		// Unless logged out, the upload service starts after every scan: for a photo scan
		// videoUploadCount is 0, so the outer test holds even with 75 photos queued, and the
		// second branch starts the service.
		if (!Utility.getLogout()) {
			if (videoUploadCount < 30 || uploadCount < 30) {
				if (uploadCount < 30) {
					startUploadService(context);
				} else if (videoUploadCount < 30) {
					startUploadService(context);
				}
			}
		}else{
			// After a logout the queued rows of this type are taken out of the upload table,
			// photos with "0" and videos with "1".
			if (type.equals("photo")) {
				ArrayList<String> filePaths = Utility.getAllImageFilesForUpload(context);
				if (filePaths != null) {
					if (filePaths.size() > 0) {
						Utility.removeAllPhotosFromUpload(context, "0", "0", "2");
					}
				}
			}else if(type.equals("video")) {
				ArrayList<String> filePaths = Utility.getAllVideoFilesForUpload(context);
				if (filePaths != null) {
					if (filePaths.size() > 0) {
						Utility.removeAllPhotosFromUpload(context, "1", "0", "2");
					}
				}
			}
		}
	}
	
	public static void getAllPath_newUsers(Context context, String actualType,String deviceId){

		// Remembered for NoPhotosCase.
		strType = actualType;
		
		// Upload root for the type, built from the device id, for example /dev123/Photos.
		String nonCmnFolderpath = "";
		if(actualType.equals("photo"))
		{
			nonCmnFolderpath = "/"+deviceId+"/Photos";
		}else if(actualType.equals("video"))
		{
			nonCmnFolderpath = "/"+deviceId+"/Videos";
		}
		
		Cursor photoCursor = null;
		Cursor VideoCursor = null;
		Integer photoUploadCount = 0;
		Integer videoUploadCount = 0;
		InputStream stream = null;
		
		String result = null;
		int uploadItemsCountTmp =0;
		int uploadcountForVideos = 0;
		
		HashMapEntitiy EvsHashMap = null;
		try{
		
			if(actualType.equals("photo")){

				photoCursor = getCursorForPhotos(context);
			
			}else if(actualType.equals("video")){
			
				VideoCursor = getCursorForVideos(context);
			
			}
			
			// Photo part: one search lists everything under the device's Photos root, and each
			// photo is compared against it by file size.
			if(actualType.equals("photo")){
				try
				{
					if (photoCursor != null && photoCursor.getCount() > 0 && photoCursor.moveToFirst())
					{
					    Resources resources = ForphotoUploadContext.getResources();
						
						UtilityBackupAll.settext_Type("Photos",resources.getString(R.string.CHECK_FOR_DUPLICATES));
						Utility.sendbroadcastForUpdate(ForphotoUploadContext);
						UtilityBackupAll.setProgress_Type("Photos", true);
						
						// Credentials and server name come from the shared preferences; the search
						// posts them with the folder path and the key "*.*".
						SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
						String user = settings.getString("username", "");
						String password = settings.getString("password", "");
						String hostname = settings.getString("servername", "");

						String UrlStr = "https://" + hostname + "/sc/evs/searchFiles";
						
				        String selectedDevice = Utility.getdeviceModel_deviceId(context);
						
						String defaultparentpath_nonCmnFolder = "/"+selectedDevice+"/Photos";
						
						String SearchKey = "*.*"; 
						try {
							// The whole response is read into memory in 8000-byte chunks before it
							// is parsed.
							stream = OpenHttpConnectionForSearch(UrlStr, user, password, "0", SearchKey, defaultparentpath_nonCmnFolder, context);
				    	    
				    	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int i;
							
							byte[] buffer = new byte[8000];
							while (true) {
								i = stream.read(buffer);

								if (i < 0) {
									break;
								}

								baos.write(buffer, 0, i);
							}

							byte[] datas = baos.toByteArray();

							String xmlString = new String(datas, "UTF-8");

							// An empty body or a parser result other than SUCCESS becomes an error
							// text; only SUCCESS sets the tree used below.
							if (xmlString.trim().equals(""))
								result  = context.getResources().getString(
										R.string.ERROR_NO_RESPONSE);
							else {

								XmlResponseHandler parser = new XmlResponseHandler(24, context);
								parser.parseString(xmlString);

								if (parser.getResult().equalsIgnoreCase("SUCCESS"))
								{
									EvsHashMap = parser.getTree();
									result = "SUCCESS";
									
								}
								else
									result  = context.getResources().getString(
											R.string.ERROR_NO_RESPONSE);
								
							 }				 

							} catch (ClientProtocolException cPe) {

								// Protocol and I/O failures become error texts; any other
								// exception leaves result null, which also counts as failure
								// below.
								result = 
										context.getResources().getString(
												R.string.ERROR_CLIENTPROTOCOL);

							} catch (IOException iO) {
								
								result = Utility.getNoInternetErrorMessage(context); 

							} catch (Exception e) {

								e.getStackTrace();
								

							} finally {

								try {
									// Closed here so the failure return below leaves no open
									// stream.
									if (null != stream) {
										stream.close();
										stream =null;
									}
								} catch (Exception e) {

								}

								
							}
						
						if (!"SUCCESS".equalsIgnoreCase(result)){
							
							// Search failed: refresh the notification and go on with the next backup
							Utility.sendbroadcastForUpdate(context, "shownotification");
							
							Utility.setScheduleStatus(context);
							Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 4));
							
							// The return still runs the outer finally, which closes the cursors,
							// but skips the upload service start at the end.
							return;
							
						}
					
						// Photo loop; a cancel that came in meanwhile keeps it from starting
						if(!getPhotoStatus()){

							photoCursor.moveToFirst();
							totalPhotoCount = photoCursor.getCount();
							
							// Walks rows until the end, a stop or a logout; the same conditions
							// are tested again after each row.
							while(!getPhotoStatus() && !Utility.getLogout())
							{
								try {
									// Column indexes are looked up again on every row.
									int column_index_folder_name =0, column_index_bucket_id =0, column_index_data_Path =0, column_index_photo_ID=0;
									int column_index_DATETAKEN =0, column_index_DATE_MODIFIED =0, column_index_latitude = 0, column_index_longitude=0;
									
									String file4bendStatus = "0";

									column_index_folder_name = photoCursor.getColumnIndex("bucket_display_name");

									column_index_bucket_id = photoCursor.getColumnIndex("bucket_id");
									
									column_index_data_Path = photoCursor.getColumnIndex("_data");
									column_index_photo_ID = photoCursor.getColumnIndex("_id");

									column_index_DATETAKEN = photoCursor.getColumnIndex("datetaken");
									column_index_DATE_MODIFIED =photoCursor.getColumnIndex("date_modified");
									column_index_latitude = photoCursor.getColumnIndex("latitude");
									column_index_longitude = photoCursor.getColumnIndex("longitude");

									photoCursor.getColumnNames();

									String folderName = photoCursor.getString(column_index_folder_name);
									String BKID = photoCursor.getString(column_index_bucket_id);
									
									String FullFilePath = photoCursor.getString(column_index_data_Path);

									String photoId = photoCursor.getString(column_index_photo_ID);

									String dateTaken = photoCursor.getString(column_index_DATETAKEN);
									String dateModified = photoCursor.getString(column_index_DATE_MODIFIED);

									Uri uri = Uri.fromFile (new File(FullFilePath)); 
									
									// The file name is the text after the last slash of the local
									// path.
									String fileName = FullFilePath.substring(FullFilePath.lastIndexOf("/")+1);
									
									String mimeType = Utility.getMimeTypeFromExtension(fileName);
									String filesize = Utility.getFileSize(FullFilePath);
									
									int orientation = Utility.rotationForImage(context, uri);
									
									// Upload folder is the root plus the bucket name, for example
									// /dev123/Photos/Camera.
									String uploadpath = "";
									if(nonCmnFolderpath.endsWith("/"))
										uploadpath = nonCmnFolderpath + folderName;
									else
										uploadpath = nonCmnFolderpath + "/"+ folderName;
									
									String fileNameToSearch = fileName;
									String decfoldername = uploadpath;
									decfoldername = decfoldername.toLowerCase();
									fileNameToSearch = fileNameToSearch.toLowerCase();
									
									// The lookup key is the lower-case folder plus file name; the
									// list holds the checksum and size the server gave for that
									// path.
									ArrayList<String> Files2BeDel_FileNameAndPathList = EvsHashMap.getBothChksumandActualSizeofImage(decfoldername+"/"+fileNameToSearch);
									
									// shows this file exists on the server
									boolean fileInHashList = EvsHashMap.conatainsPath(decfoldername+"/"+fileNameToSearch);
									
									// same file with the same size already on the server, no need to upload it
									boolean chksumvalidationstatus = fileInHashList && Files2BeDel_FileNameAndPathList.contains(filesize);
									
									// files already in the local upload table are not inserted again
									if(!chksumvalidationstatus
											&& !Utility.CheckUploadFileExists_FilenameCheck(context, fileName, uploadpath, "0"))
									{
										// Same row layout as getAllPath, except that the checksum
										// column holds the file size.
										ArrayList<String> params =new ArrayList<String>();
										
										params.add(fileName);params.add(FullFilePath);
										params.add(uploadpath);
										params.add(orientation+"");
										params.add(filesize);
										params.add(file4bendStatus);
										
										if(dateTaken!=null && !dateTaken.equals(""))
											params.add(dateTaken);
										else
											params.add(Utility.getCurrentTimeinlong().toString());// gets current time in long
										
										params.add("1");
										
										if(mimeType.indexOf("image") == -1)
											params.add("1"); 
										else
											params.add("0");
										
										params.add(filesize);
										params.add(settings.getString("username", ""));
										
										if(getAutoCameraPhotosStatus()) {
											params.add("1");
										} else {
											params.add("0");
										}
										
										photoUploadCount = photoUploadCount +1;
										uploadItemsCountTmp = uploadItemsCountTmp + 1;
										
										// The insert is skipped if a stop came in while the row
										// was built, though the counters have already moved.
										if(!getPhotoStatus()){
											insertDataToUploadTable_loader(params, context);
										}
										
										// start uploading once the first 30 items are queued
										if(uploadItemsCountTmp == 30)
										{
											startUploadService(ForphotoUploadContext);
										}
									}
								} catch (Exception e) {
									// A failure on one row is printed and the loop moves on.
									e.printStackTrace();
								}
								
								// Advances the cursor; this is the only advance in the photo loop.
								if (photoCursor.moveToNext() == false || getPhotoStatus() || Utility.getLogout()){
									
									break;
									
								}
								
							}// while		
							
							// Server maps emptied once the loop ends.
							clearMd5Checklist();
							EvsHashMap.clearmd5CheckBackupALL();
							EvsHashMap.clearMd5ChecklistForCommonPath();
						}
						
				    }
				} catch (Exception e) {
				}
			
			}
			
			if (actualType.equals("video")) {
				try {
					// Video part: searched the same way under the device's Videos root.
					if (VideoCursor != null && VideoCursor.getCount() > 0 && VideoCursor.moveToFirst() )
					{
						EvsHashMap = new HashMapEntitiy(); 
						
						SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
						String user = settings.getString("username", "");
						String password = settings.getString("password", "");
						String hostname = settings.getString("servername", "");

						String UrlStr = "https://" + hostname + "/sc/evs/searchFiles";
						
				        String selectedDevice = Utility.getdeviceModel_deviceId(context);
				        
						String defaultparentpath_nonCmnFolder = "/"+selectedDevice+"/Videos";
						
						String SearchKey = "*.*"; 
						try {
							stream = OpenHttpConnectionForSearch(UrlStr,user, password,"0",SearchKey,defaultparentpath_nonCmnFolder,context); 
				    	    
				    	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    		int i;
				    		
				    		byte[] buffer = new byte[8000];
				    		while (true) {
				    			i = stream.read(buffer);

				    			if (i < 0) {
				    				break;
				    			}

				    			baos.write(buffer, 0, i);
				    		}

				    		byte[] datas = baos.toByteArray();

				    		String xmlString = new String(datas, "UTF-8");

				    		if (xmlString.trim().equals("")) {
				    			
				    			result  = context.getResources().getString(
			    						R.string.ERROR_NO_RESPONSE);
				    			
				    		} else {

				    			XmlResponseHandler parser = new XmlResponseHandler(24, context);

				    			parser.parseString(xmlString);
				    			if (parser.getResult().equalsIgnoreCase("SUCCESS"))
				    			{
				    				EvsHashMap = parser.getTree();
				    				result = "SUCCESS";
				    			}
				    			else{
				    				
				    				result  = context.getResources().getString(
				    						R.string.ERROR_NO_RESPONSE);
				    			}
							 
							  }
							  
							} catch (ClientProtocolException cPe) {

								result = 
										context.getResources().getString(
												R.string.ERROR_CLIENTPROTOCOL);

							} catch (IOException iO) {

								result = Utility.getNoInternetErrorMessage(context);

							} catch (Exception e) {

								e.getStackTrace();

							} finally {

								try {
									if (null != stream) {
										stream.close();
										stream = null;
									}
								} catch (Exception e) {

								}

								
							}
					
						if (!"SUCCESS".equalsIgnoreCase(result)){
							
							// Search failed: refresh the notification and go on with the next backup
							Utility.sendbroadcastForUpdate(context, "shownotification");
							
							Utility.setScheduleStatus(context);
							// On a failed search the chain moves on from id 5 without scanning
							// videos.
							Backupnext(ForphotoUploadContext, Utility.getbackupNext(ForphotoUploadContext, 5));
							
							return;
						}
						
					    // The checking text is set after the search here, unlike photos.
					    Resources resources = ForphotoUploadContext.getResources();
						
						UtilityBackupAll.settext_Type("Videos",resources.getString(R.string.CHECK_FOR_DUPLICATES));
						Utility.sendbroadcastForUpdate(ForphotoUploadContext);
						UtilityBackupAll.setProgress_Type("Videos", true);
						
						if(!getVideoStatus()){
							
							VideoCursor.moveToFirst();
							totalVideoCount = VideoCursor.getCount();
							
							new HashMapEntitiy();
			
							while(!getVideoStatus() && !Utility.getLogout())
							{
							
								int column_index_folder_name =0, column_index_bucket_id =0, column_index_data_Path =0, column_index_video_ID=0;
								int column_index_DATETAKEN =0, column_index_latitude = 0, column_index_longitude=0;
								
								column_index_folder_name = VideoCursor.getColumnIndex("bucket_display_name");

								column_index_bucket_id = VideoCursor.getColumnIndex("bucket_id");
								
								column_index_data_Path = VideoCursor.getColumnIndex("_data");
								column_index_video_ID = VideoCursor.getColumnIndex("_id");

								column_index_DATETAKEN = VideoCursor.getColumnIndex("datetaken");
								column_index_latitude = VideoCursor.getColumnIndex("latitude");
								column_index_longitude = VideoCursor.getColumnIndex("longitude");

								String folderName = VideoCursor.getString(column_index_folder_name);
								String BKID = VideoCursor.getString(column_index_bucket_id);
								
								String FullFilePath = VideoCursor.getString(column_index_data_Path);

								String photoId = VideoCursor.getString(column_index_video_ID);

								String dateTaken = VideoCursor.getString(column_index_DATETAKEN);

								Uri uri = Uri.fromFile (new File(FullFilePath)); 
								
								String fileName = FullFilePath.substring(FullFilePath.lastIndexOf("/")+1);
								
								String mimeType = Utility.getMimeTypeFromExtension(fileName);
								String filesize = Utility.getFileSize(FullFilePath);
								
								int orientation = Utility.rotationForImage(context, uri);
								
								String uploadpath = "";
								if(nonCmnFolderpath.endsWith("/"))
									uploadpath = nonCmnFolderpath + folderName;
								else
									uploadpath = nonCmnFolderpath + "/"+ folderName;
								
								String fileNameToSearch = fileName;
								String decfoldername = uploadpath;
								decfoldername = decfoldername.toLowerCase();
								fileNameToSearch = fileNameToSearch.toLowerCase();
								
								boolean fileInHashList = EvsHashMap.conatainsPath(decfoldername+"/"+fileNameToSearch);
								// same file with the same checksum already on the server, no need to upload it
								if(fileInHashList == true
										&& EvsHashMap.getmd5PathChecksum(decfoldername+"/"+fileNameToSearch).equalsIgnoreCase(filesize)){
									
									// continue jumps back to the loop test and skips the advance
									// at the bottom, so each skip moves the cursor itself and
									// breaks at the last row.
									if(!VideoCursor.moveToNext())
										break;
									else
										continue;
								
								}else{
									
									boolean results = Utility.CheckUploadFileExists_FilenameCheck(context, fileName, uploadpath, "0");

									// files already in the local upload table are not inserted again
									if(results){
										if(!VideoCursor.moveToNext())
											break;
										else
											continue;
									}
									
									String file4bendStatus = "0";
									
									ArrayList<String> params =new ArrayList<String>();
									
									params.add(fileName);params.add(FullFilePath);
									params.add(uploadpath);
									params.add(orientation+"");
									params.add(filesize);
									params.add(file4bendStatus);
									
									if(dateTaken!=null && !dateTaken.equals(""))
										params.add(dateTaken);
									else
										params.add(Utility.getCurrentTimeinlong().toString());// gets current time in long
									
									params.add("1");
									
									if(mimeType.indexOf("image") == -1)
										params.add("1");
									else
										params.add("0");
									
									// The checksum column holds the file size, because the server
									// comparison above uses size.
									params.add(filesize);									 
									params.add(settings.getString("username", ""));
									
									if(getAutoCameraVideosStatus()) {
										params.add("1");
									} else {
										params.add("0");
									}
									
									videoUploadCount = videoUploadCount +1;
									uploadcountForVideos = uploadcountForVideos+1;
									
									insertDataToUploadTable_loader(params, context);
									
									// start uploading once the first 30 items are queued
									if(uploadcountForVideos == 30)
									{
										startUploadService(ForphotoUploadContext);
									}
								}
								
								// Only advance for rows that reached an insert; a stop or a logout
								// also ends the loop here.
								if (VideoCursor.moveToNext() == false || getVideoStatus() || Utility.getLogout()){
									break;
								}
								
							}// while		
				
							clearMd5Checklist();
							EvsHashMap.clearmd5CheckBackupALL();
							EvsHashMap.clearMd5ChecklistForCommonPath();
						}
					}
				} catch (Exception e) {
				}
			}
				
			// Chaining rules match getAllPath: with new rows, only when the stop flag is set and
			// gofornext is true; with none, only when no rows of this type wait for upload.
			if(actualType.equals("photo"))
			{
				SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				
				if(photoUploadCount > 0)
				{
					if((getPhotoStatus() || photoUploadCount <= 0 ) && getgotonext() )
					{
						if(settings.getString("currentbackup", "").equalsIgnoreCase("Photos")){
							Backupnext((ForphotoUploadContext), Utility.getbackupNext(ForphotoUploadContext, 4));
						}
					}
				}else{ // nothing new was queued for upload
					
					if(Utility.getAllImageFilesForUpload(ForphotoUploadContext) != null
							&& Utility.getAllImageFilesForUpload(ForphotoUploadContext).size() <= 0)
					{
						Message msg = new Message();
						msg.obj = photoUploadCount;
						
						if(!getPhotoStatus())
						{
							NoPhotosCase();
						}
						
						if(settings.getString("currentbackup", "").equalsIgnoreCase("Photos")){
							Backupnext((ForphotoUploadContext), Utility.getbackupNext(ForphotoUploadContext, 4));
						}
					}
				}
				
			}else if(actualType.equals("video"))
			{
				SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				
				if(videoUploadCount > 0)
				{
					if((getVideoStatus() || videoUploadCount <= 0 ) && getgotonext() ){
						
						if(settings.getString("currentbackup", "").equalsIgnoreCase("Videos")){
							Backupnext((ForphotoUploadContext),Utility.getbackupNext(ForphotoUploadContext, 5));
						}
					}
				}else{ // nothing new was queued for upload
					
					if(Utility.getAllVideoFilesForUpload(ForphotoUploadContext) != null
							&& Utility.getAllVideoFilesForUpload(ForphotoUploadContext).size() <= 0)
					{
						Message msg = new Message();
						msg.obj = videoUploadCount;
						
						if(!getVideoStatus()){
							
							NoPhotosCase();
						}
						
						if(settings.getString("currentbackup", "").equalsIgnoreCase("Videos")){
							Backupnext((ForphotoUploadContext), Utility.getbackupNext(ForphotoUploadContext, 5));
						}
					}
				}
				
			}
			
			if(photoCursor != null)
				photoCursor.close();
			if(VideoCursor != null)
				VideoCursor.close();
		} catch (Exception e) {
		} finally {
			if(photoCursor != null)
				photoCursor.close();
			if(VideoCursor != null)
				VideoCursor.close();
		}
		
		// Unless logged out the service starts: for a photo scan uploadcountForVideos is 0, so the
		// second test holds even when thirty or more photos were queued.
		if(!Utility.getLogout()){
			if(uploadItemsCountTmp < 30)
				startUploadService(context);
			else if(uploadcountForVideos < 30)
				startUploadService(context);
		}else if(actualType.equals("photo")){
			// on logout the queued photos are taken out of the upload table
			ArrayList<String> allImageFilesForUpload = Utility.getAllImageFilesForUpload(context);
			if(allImageFilesForUpload != null && allImageFilesForUpload.size() > 0)
				Utility.removeAllPhotosFromUpload(context, "0", "0", "2");
		}else if(actualType.equals("video")){
			// on logout the queued videos are taken out of the upload table
			ArrayList<String> allVideoFilesForUpload = Utility.getAllVideoFilesForUpload(context);
			if(allVideoFilesForUpload != null && allVideoFilesForUpload.size() > 0)
				Utility.removeAllPhotosFromUpload(context, "1", "0", "2");
		}
	}
    // Refresh filename and size during backup incremental 
	public static void checkFilenameSize_Incremental(Context context,	Cursor mCursorToDisplay, String strBackUpDestinationPath) {
		// Reads the credentials and, when one is stored, decrypts the private key before the
		// cursor's files are sent for a server check.
		SharedPreferences preferences = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);		
		String strUserName = preferences.getString("username", "");
		String strPassword = preferences.getString("password", "");
		preferences.getString("servername", "");
		String strPrivateKey = preferences.getString("encpassword", "");
		if (strPrivateKey != null && !strPrivateKey.equalsIgnoreCase(""))
			strPrivateKey = Utility.getDecryptedPvtKey(context, strPrivateKey);
				// The returned stream is closed unread, so only the request itself matters; every
				// error is swallowed.
				try {
				String strURL = "https://app.backup.example/appjsp/FileCheckLogin.jsp";
				InputStream in = openHttpConnectionForFilenameSizeIncremental(context, strURL, strUserName, strPassword,	strPrivateKey, mCursorToDisplay, strBackUpDestinationPath);
				if (in != null)
					in.close();
			} catch (Exception e) {
		}
	}		
	public static InputStream openHttpConnectionForFilenameSizeIncremental(Context context, String strURL, String strUserName, String strPassword, String strPrivateKey, 
				 Cursor mCursorToDisplay, String strBackUpDestinationPath) throws IOException {
		String strParams = "";
		InputStream in = null;
		String strModel = Build.MODEL;
		String strEncrypted = "";
		// Column indexes are read before the null check further down, so the cursor argument must
		// not be null.
		int iIndexForData = 0, iIndexForDateTaken = 0, iIndexForBucketDisName = 0;
		iIndexForBucketDisName = mCursorToDisplay.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
		mCursorToDisplay.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
		iIndexForData = mCursorToDisplay.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		mCursorToDisplay.getColumnIndex(MediaStore.Images.ImageColumns._ID);
		iIndexForDateTaken = mCursorToDisplay.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
		mCursorToDisplay.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
		try {
			// The body starts with the encoded user name and password, plus pvtkey when a private
			// key is present.
			strParams = "username=" + URLEncoder.encode(strUserName, "UTF-8") + "&password=" + URLEncoder.encode(strPassword, "UTF-8");
			if (!strPrivateKey.equals("")) {
				strEncrypted = strPrivateKey;
				strParams += "&pvtkey=" + URLEncoder.encode(strEncrypted, "UTF-8");
			}
			// Each row appends one group of fields, so the keys repeat once per file inside a
			// single form body.
			if (mCursorToDisplay != null && mCursorToDisplay.getCount() > 0) {
				String strFileSize, strFileName,strFilePath, strDestinationPath;
				int iOrientation =0;
				mCursorToDisplay.moveToFirst();
				do {
					strFilePath = mCursorToDisplay.getString(iIndexForData);
					strFileName = strFilePath.substring((strFilePath.lastIndexOf("/")) + 1);
					strFileSize = Utility.getFileSize(strFilePath);

					// Destination is the given path plus the row's bucket name.
					strDestinationPath = strBackUpDestinationPath + "/" + mCursorToDisplay.getString(iIndexForBucketDisName);
					iOrientation = Utility.rotationForImage(context, Uri.fromFile(new File(strFilePath)));
					String strDateTaken = mCursorToDisplay.getString(iIndexForDateTaken);
					// A missing date taken is sent as the current time.
					if (strDateTaken == null)
						strDateTaken = Utility.getCurrentTimeinlong().toString();
					Utility.getMimeTypeFromExtension(strFileName);
					strParams += "&filename=" + URLEncoder.encode(strFileName, "UTF-8") + "&filepath=" + URLEncoder.encode(strFilePath, "UTF-8") + "&destinationpath="
							+ URLEncoder.encode(strDestinationPath, "UTF-8") + "&size=" + URLEncoder.encode(strFileSize, "UTF-8") + "&fornt=" + URLEncoder.encode(iOrientation + "", "UTF-8")
							+ "&datetaken=" + URLEncoder.encode(strDateTaken, "UTF-8") + "&isbackupall=" + URLEncoder.encode("1", "UTF-8") + "&checksum=" + URLEncoder.encode("", "UTF-8")
							+ "&username=" + URLEncoder.encode(strUserName, "UTF-8") + "&isautoupload=" + URLEncoder.encode("0", "UTF-8");
				} while (mCursorToDisplay.moveToNext());
			}
			URL url = new URL(strURL);
			HttpsURLConnection connection = null;
			connection = (HttpsURLConnection) url.openConnection();
			try {
				// Certificate setup failures become an IOException carrying the localized
				// certificate text.
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			// Gzip is accepted, and the stream is unwrapped only when the server reports gzip
			// encoding.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			wr.writeBytes(strParams);
			wr.flush();
			wr.close();
			in = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null) {
				if (contentEncoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
			}
			// The caller must close the returned stream.
			return in;
		}catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		}catch (IOException e) {
			// Any IOException, including the certificate ones raised above, leaves this method as
			// a new IOException reading "No Internet Connection".
			throw new IOException("No Internet Connection");
		}
	}	
	/*Show status message in Photos/Videos list if no items in the respective bucket*/
	public static void NoPhotosCase() {
		// Needs ForphotoUploadContext from addDataForUpload and strType from the last photo or
		// video scan.
		SharedPreferences preferences = ForphotoUploadContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String strSchedulestatus = preferences.getString("schedulestatus", "");

		if (strType.equals("photo")) {
			// No rows in the last photo cursor means no photos on the device; otherwise the photos
			// are reported as up to date.
			if (UtilityBackupAll.totalPhotoCount <= 0) {
				settext_Type("Photos", "No Photo(s)");

				// The schedule line is written only for a scheduled run whose current category is
				// Photos, stamped with the current time.
				if (strSchedulestatus.equalsIgnoreCase("started")) {
					String strSchedule = preferences.getString("currentbackup", "");

					// The empty-photo stamp uses a four-digit year, the other three stamps a
					// two-digit year.
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
					String datetime = sdf.format(new Date());

					if (strSchedule.equalsIgnoreCase("Photos")) {
						UtilityBackupAll.setScheduleCountPhotos("No Photo(s)" + " (" + datetime + ")");
					}
				}
			} else {
				settext_Type("Photos", " Photo(s) are up-to-date");

				if (strSchedulestatus.equalsIgnoreCase("started")) {

					String strSchedule = preferences.getString("currentbackup", "");

					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yy, hh:mm aa");
					String datetime = sdf.format(new Date());

					if (strSchedule.equalsIgnoreCase("Photos")) {
						UtilityBackupAll.setScheduleCountPhotos(" Photo(s) are up-to-date" + " (" + datetime + ")");
					}
				}
			}
		} else {
			// Same rules for videos.
			if (strType.equals("video")) {
				if (UtilityBackupAll.totalVideoCount <= 0) {
					settext_Type("Videos", "No Video(s)");

					if (strSchedulestatus.equalsIgnoreCase("started")) {
						String strSchedule = preferences.getString("currentbackup", "");

						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yy, hh:mm aa");
						String datetime = sdf.format(new Date());

						if (strSchedule.equalsIgnoreCase("Videos")) {
							UtilityBackupAll.setScheduleCountVideos("No Video(s)" + " (" + datetime + ")");
						}

					}
				} else {
					settext_Type("Videos", " Video(s) are up-to-date");

					if (strSchedulestatus.equalsIgnoreCase("started")) {
						String strSchedule = preferences.getString("currentbackup", "");

						SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yy, hh:mm aa");
						String datetime = sdf.format(new Date());

						if (strSchedule.equalsIgnoreCase("Videos")) {
							UtilityBackupAll.setScheduleCountVideos(" Video(s) are up-to-date" + " (" + datetime + ")");
						}
					}
				}
			}
		}
	}
	private static ArrayList<String> getAllFilesCursorForFileTypes(Context context) {
		Uri uri;
		ArrayList<String> files = new ArrayList<String>();
		ContentResolver cR = context.getContentResolver();
		// Queries the MediaStore files collection for media_type 0, the type MediaStore gives
		// files that are not image, audio, video or playlist, smallest first.
		uri = MediaStore.Files.getContentUri("external");
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		DatabaseUtils.sqlEscapeString(mime.getMimeTypeFromExtension("xls"));
		DatabaseUtils.sqlEscapeString(mime.getMimeTypeFromExtension("doc"));
		DatabaseUtils.sqlEscapeString(mime.getMimeTypeFromExtension("zip"));
		DatabaseUtils.sqlEscapeString(mime.getMimeTypeFromExtension("pdf"));
		DatabaseUtils.sqlEscapeString(mime.getMimeTypeFromExtension("pps"));

		String selection = "media_type=0";
		String sortOrder = "_size";
		Cursor cursor = null;
		cursor = cR.query(uri, null, selection, null, sortOrder);
		if (cursor != null && cursor.getCount() > 0) {
			String data = null;
			int idx;
			cursor.moveToFirst();
			do {
				idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
				int idxImageId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
				int idxImageMimeType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

				data = cursor.getString(idx);
				String mimetype = cursor.getString(idxImageMimeType);
				cursor.getString(idxImageId);
				// Any row with a non-empty path and a known MIME type is returned, with no further
				// filter.
				if (data != null && !data.equalsIgnoreCase("")) {
					if (mimetype != null) {
						files.add(data);
					}

				}
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return files;
	}
	public static ArrayList<String> getAllFilesForDoc_BackupAll(Context context) {
		Uri uri;
		
		ArrayList<String> files = new ArrayList<String>();
		ContentResolver cR = context.getContentResolver();		
		String selection = "";
		
		uri = MediaStore.Files.getContentUri("external");
		selection = "media_type=0";	
		
		String sortOrder = "_size";
		Cursor cursor = null;
		try {
			// Same query as getAllFilesCursorForFileTypes, but the rows are filtered down to
			// documents.
			cursor = cR.query(uri, null, selection, null, sortOrder);			        		  			 
			if (cursor != null && cursor.getCount() > 0) {
				String data = null;
				int idx;				
			    cursor.moveToFirst();
				do {					
										 
					idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
					int idxImageId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
					int idxImageMimeType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

					data = cursor.getString(idx);
					String mimetype = cursor.getString(idxImageMimeType);
					cursor.getString(idxImageId);
					
					if (data != null && !data.equalsIgnoreCase("")) {
						// With a MIME type, rows of image, video, audio or package types are
						// dropped, so an APK's package-archive type is left out.
						if (mimetype != null && !mimetype.equals("")) {
							if ((mimetype.indexOf("image") == -1 && mimetype.indexOf("video") == -1 && mimetype.indexOf("audio") == -1) && (mimetype.indexOf("package") == -1)) {
								File fileToUploadDoc = new File(data);
								// The file must exist, be readable, be a regular non-empty file
								// and lie outside /Android/data.
								if (fileToUploadDoc.exists()&& fileToUploadDoc.canRead() && fileToUploadDoc.isFile()&& fileToUploadDoc.length() > 0&& !data.contains("/Android/data")) {									
									files.add(data);
								}
							}
						} else {
                            //checking doc with extensions							
							String strExtension = Utility.getMimeTypeFromExtension(data.substring(data.lastIndexOf("/") + 1));						
							// Without a MIME type the type is looked up by extension, then by
							// isDocumentWithExtension, and director types are dropped as well.
							if (strExtension.equalsIgnoreCase(""))
								strExtension = Utility.isDocumentWithExtension(data.substring(data.lastIndexOf("/") + 1));
						
							if ((strExtension.indexOf("image") == -1 && strExtension.indexOf("video") == -1	&& strExtension.indexOf("audio") == -1 && strExtension.indexOf("director") == -1) && (strExtension.indexOf("package") == -1)) {
								File fileToUploadDoc = new File(data);
								if (fileToUploadDoc.exists() && fileToUploadDoc.canRead() && fileToUploadDoc.isFile() && fileToUploadDoc.length() > 0 && (!data.contains("/Android/data"))) {									
									files.add(data);
								}
							}
						}
					}
				} while (cursor.moveToNext());
			} else {
				// Null only when the query gave no cursor; zero rows give an empty list, and a
				// failure part way returns the paths found so far.
				if (cursor == null)
					return null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return files;
	}
	
		public static ArrayList<String> getAllFilesForDoc(Context context, String userSelectedBucketId)
		
		{
			Uri uri;
			ArrayList<String> files = new ArrayList<String>();
			ContentResolver cR = context.getContentResolver();	
			String selection = "";
			// An empty folder path selects all non-media files; otherwise the SQL LIKE selects
			// paths starting with it, escaped as a literal.
			if(userSelectedBucketId != null && userSelectedBucketId.equalsIgnoreCase(""))
				selection = "media_type=0";
			else
				selection = "media_type=0 AND _data LIKE " + DatabaseUtils.sqlEscapeString(userSelectedBucketId + "%");
			uri = MediaStore.Files.getContentUri("external");
			String sortOrder = "_size";
			Cursor cursor = null;
			try {
				cursor = cR.query(uri, null, selection,	null, sortOrder);	

				if (cursor != null && cursor.getCount() > 0) 
				{
					String data = null;
					int idx;			    
					cursor.moveToFirst();			
					do 
					{
						idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
						int idxImageId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
						int idxImageMimeType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

						data = cursor.getString(idx);
						String mimetype = cursor.getString(idxImageMimeType);
						cursor.getString(idxImageId);

						if (data != null && !data.equalsIgnoreCase("")) 
						{
							if (mimetype != null && !mimetype.equals("")) 								
							{
								if ((mimetype.indexOf("image") == -1 && mimetype.indexOf("video") == -1 && mimetype.indexOf("audio") == -1) && (mimetype.indexOf("package") == -1)) 							
								{
									// LIKE also matches subfolders, so this equality, ignoring
									// case, keeps only files directly inside the folder: for
									// /sdcard/Docs, /sdcard/Docs/a.pdf is kept as a.pdf while
									// /sdcard/Docs/old/b.pdf is not.
									String folderpath = data.substring(0, data.lastIndexOf("/"));

									if(folderpath.equalsIgnoreCase(userSelectedBucketId))
									{
										File fileToUploadDoc = new File(data);
										if (fileToUploadDoc.exists()&& fileToUploadDoc.canRead() && fileToUploadDoc.isFile()&& fileToUploadDoc.length() > 0) {								
											String strFileName = "";
											strFileName = data.substring(data.lastIndexOf("/") + 1);
											// File names are returned, not full paths.
											files.add(strFileName);
										}
									}
								}
							} 
							else 
							{
								//checking doc with extensions																
								String strExtension = Utility.getMimeTypeFromExtension(data.substring(data.lastIndexOf("/") + 1));							
								if (strExtension.equalsIgnoreCase(""))
									strExtension = Utility.isDocumentWithExtension(data.substring(data.lastIndexOf("/") + 1));
								
								if ((strExtension.indexOf("image") == -1 && strExtension.indexOf("video") == -1	&& strExtension.indexOf("audio") == -1 && strExtension.indexOf("director") == -1) && (strExtension.indexOf("package") == -1)) {									
									String folderpath = data.substring(0, data.lastIndexOf("/"));
									if(folderpath.equalsIgnoreCase(userSelectedBucketId))
									{
										File fileToUploadDoc = new File(data);
										if (fileToUploadDoc.exists()&& fileToUploadDoc.canRead() && fileToUploadDoc.isFile()&& fileToUploadDoc.length() > 0) {								
											String strFileName = "";
											strFileName = data.substring(data.lastIndexOf("/") + 1);	
											files.add(strFileName);
										}
									}
								}
							}
						}
					} while (cursor.moveToNext());
				} 
				else 
				{
					if (cursor == null)
						return null;					
				}
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
			finally
			{
				if (cursor != null)
					cursor.close();
			}
			return files;
		}
	
		public static ArrayList<String> getCountForAllDocFiles(Context context)
		{
			Uri uri;

			ArrayList<String> files = new ArrayList<String>();
			ContentResolver cR = context.getContentResolver();		
			String selection = "";			
			selection = "media_type=0";			
			uri = MediaStore.Files.getContentUri("external");
			Cursor cursor = null;			
			try 
			{
				// Unsorted, and unlike getAllFilesForDoc_BackupAll it keeps files under
				// /Android/data; callers use the size of the returned path list.
				cursor = cR.query(uri, null, selection,	null, null);			        		  			 
				if (cursor != null && cursor.getCount() > 0) 
				{
					String data = null;
					int idx;			    
					cursor.moveToFirst();
					do 
					{							 
						idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
						int idxImageId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
						int idxImageMimeType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

						data = cursor.getString(idx);
						String mimetype = cursor.getString(idxImageMimeType);
						cursor.getString(idxImageId);

						if (data != null && !data.equalsIgnoreCase("")) 
						{
							if (mimetype != null && !mimetype.equals("")) 
							{
								if ((mimetype.indexOf("image") == -1 && mimetype.indexOf("video") == -1 && mimetype.indexOf("audio") == -1) && (mimetype.indexOf("package") == -1)) 							
								{
									File fileToUploadDoc = new File(data);
									if (fileToUploadDoc.exists()&& fileToUploadDoc.canRead() && fileToUploadDoc.isFile()&& fileToUploadDoc.length() > 0) {								
										files.add(data);
									}
								}
							} 
							else 
							{
								//checking doc with extensions								
								String strExtension = Utility.getMimeTypeFromExtension(data.substring(data.lastIndexOf("/") + 1));															
								// Rows without a MIME type count only when the extension gives a
								// known type, with no isDocumentWithExtension fallback.
								if ((!strExtension.equalsIgnoreCase("")) && (strExtension.indexOf("image") == -1 && strExtension.indexOf("video") == -1	&& strExtension.indexOf("audio") == -1 && strExtension.indexOf("director") == -1) && (strExtension.indexOf("package") == -1)) {									
									File fileToUploadDoc = new File(data);
									if (fileToUploadDoc.exists() && fileToUploadDoc.canRead() && fileToUploadDoc.isFile() && fileToUploadDoc.length() > 0) {										
										files.add(data);
									}
								}
							}
						}
					} while (cursor.moveToNext());
				}
				else 
				{
					if (cursor == null)
						return null;					
				}
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 	
			finally
			{
				if (cursor != null)
					cursor.close();
			}

			return files;
		}
		
	private static String getAllFilesCountForFileTypes(Context context) {
		Uri uri;
		
		String count = "";
		int totalCount = 0;

		ContentResolver cR = context.getContentResolver();
		uri = MediaStore.Files.getContentUri("external");

		String sortOrder = "_size";
		Cursor cursor = null;
		try {
			// Every row of the files collection, with no selection, is counted when it has a path
			// and a MIME type.
			cursor = cR.query(uri, null, null, null, sortOrder);			        		  

			// Null when the query gives no cursor or no rows; on a failure part way the count so
			// far is returned as text.
			if (cursor == null || cursor.getCount() <= 0)
				return null;
			String data = null;
			int idx;

			cursor.moveToFirst();
			do {

				idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
				int idxImageId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
				int idxImageMimeType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);

				data = cursor.getString(idx);
				String mimetype = cursor.getString(idxImageMimeType);
				cursor.getString(idxImageId);

				if (data != null && !data.equalsIgnoreCase("") && mimetype != null) {
					totalCount = ++totalCount;
				}
			} while (cursor.moveToNext());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}			
		count = "" + totalCount;
		return count;
	}

	public static boolean isDocument(String mimetype) {
		// True when the type equals, ignoring case, the platform type for xls, doc, zip, apk, xml
		// or txt; a null argument throws.
		if (mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"))
				|| mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"))
				|| mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip"))
				|| mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("apk"))
				|| mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xml"))
				|| mimetype.equalsIgnoreCase(MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"))) {
			return true;
		} else {
			return false;
		}
	}
	public static ArrayList<String> isDocumentfile(String[] selectedfiles) {
		ArrayList<String> Files = new ArrayList<String>();
		for (String file : selectedfiles) {

			// Keeps names whose extension gives a known type without image, video, audio, director
			// or package in it; names of unknown type are dropped.
			String mime = Utility.getMimeTypeFromExtension(file);
			if (!mime.equalsIgnoreCase("")) {
				if (mime.indexOf("image") == -1 && mime.indexOf("video") == -1 && mime.indexOf("audio") == -1 && mime.indexOf("director") == -1) {
					if (mime.indexOf("package") == -1)
						Files.add(file);
				}
			}
		}
		return Files;
	}

	public static Cursor getImageVideoList(Context mContext) {

		SortCursor mCursorToDisplay = null;
		SharedPreferences prefs = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
		String Upload_Video = prefs.getString("UploadVideo", "");
		Hashtable<String, String> mediahashtable = new Hashtable<String, String>();
		ArrayList<Hashtable<String, String>> mArrayListMediaHash = new ArrayList<Hashtable<String,String>>();
		try {
			// Photos always, videos only when the per-user UploadVideo preference contains
			// "enable"; the remaining slots stay null. SortCursor merges the cursors by date
			// taken, and null is returned if building it throws.
			Cursor[] cursorArray = new Cursor[4];
			cursorArray[0] = UtilityBackupAll.getCursorForPhotos(mContext);
			if (Upload_Video.contains("enable")) {
				cursorArray[1] = UtilityBackupAll.getCursorForVideos(mContext);
			}

			mCursorToDisplay = new SortCursor(cursorArray, MediaStore.Images.ImageColumns.DATE_TAKEN);

		} catch (Exception e) {			
			e.printStackTrace();
		}
		return mCursorToDisplay;
	}

	public static Cursor getCursorForPhotos(Context context)
	{
		Cursor cursor = null;
		try
		{
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED };
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// Newest first by date taken; the caller owns the cursor and must close it, and null
			// is returned when the query throws.
			String sortOrder = String.format("%s", MediaStore.Images.Media.DATE_TAKEN + " DESC");
			cursor = context.getContentResolver().query(imageUri, projection, "", null, sortOrder);
		}
		catch (Exception e)
		{
			Log.e("", "");
		}
		return cursor;
	}

	public static Cursor getCursorForVideos(Context context)
	{
		Cursor cursor = null;
		try
		{
			// Same as getCursorForPhotos without the date modified column; null on failure.
			String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN };
			Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String sortOrder = String.format("%s", MediaStore.Video.Media.DATE_TAKEN + " DESC");
			cursor = context.getContentResolver().query(videoUri, projection, "", null, sortOrder);
		}
		catch (Exception e)
		{
		}
		return cursor;
	}

	public static String getCursorForImageID(Context context, String media)
	{
		String thumbimgId = "";
		Cursor cursor = null;
		try
		{
			// The path is escaped as a SQL literal and matched exactly; the first row's _id is
			// returned, or an empty string when there is none.
			String selection = MediaStore.Images.Media.DATA + "=" + DatabaseUtils.sqlEscapeString(media);
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN };
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(imageUri, projection, selection, null, "");
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				thumbimgId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return thumbimgId;
	}

	public static String getCursorForVideoID(Context context, String media)
	{
		Cursor cursor = null;
		try
		{
			String selection = MediaStore.Video.Media.DATA + "=" + DatabaseUtils.sqlEscapeString(media);
			String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_TAKEN };
			Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(videoUri, projection, selection, null, "");
			// Empty string for no match or any failure; the cursor is closed in finally.
			if (cursor != null && cursor.moveToFirst())
			{
				return cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			}
			return "";
		}
		catch (Exception e)
		{
			return "";
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	public static boolean isFileExistsinCursor(Context context, String media)
	{
		boolean isexists = false;
		Cursor cursor = null;
		try
		{
			// Looks in the images collection only, so a video path gives false.
			String selection = MediaStore.Images.Media.DATA + "=" + DatabaseUtils.sqlEscapeString(media);
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(imageUri, null, selection, null, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				isexists = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return isexists;
	}

	public static Hashtable<String, String> getCursorForPhotos_id(Context context)
	{
		Hashtable<String, String> media = new Hashtable<>();
		try
		{
			String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN };
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = context.getContentResolver().query(imageUri, projection, "", null, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					// Despite the local names, the key is the file path and the value is the media
					// _id, which insertintoUploaddb_Forotherfiles passes to ThumbnailChecksum.
					int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					int etaken = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
					// Hashtable rejects null keys and values, so a row with a null path or id
					// throws, and the outer catch then returns the entries gathered so far.
					media.put(cursor.getString(idIndex), cursor.getString(bucketIndex));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
		}
		return media;
	}

	public static Hashtable<String, String> getCursorForVideos_id(Context context)
	{
		Hashtable<String, String> media = new Hashtable<>();
		try
		{
			String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN };
			Uri imageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			Cursor cursor = context.getContentResolver().query(imageUri, projection, "", null, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					// Video version of the same map: file path to media _id.
					int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
					int bucketIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
					int etaken = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
					media.put(cursor.getString(idIndex), cursor.getString(bucketIndex));
				}
				while (cursor.moveToNext());
			}
			if (cursor != null)
			{
				cursor.close();
			}
		}
		catch (Exception e)
		{
		}
		return media;
	}

	public static Integer getMusicFilesCount(Context context)
	{
		System.gc();
		int totalcountmusic = 0;
		String[] projection = { MediaStore.Audio.Media._ID };
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Counts every row of the audio collection; zero when the query gives no cursor.
		final Cursor cursormedia = context.getContentResolver().query(uri, projection, "", null, "");
		if (cursormedia != null && (cursormedia.getCount() > 0))
		{
			totalcountmusic = cursormedia.getCount();
		}
		if (cursormedia != null && !cursormedia.isClosed())
		{
			cursormedia.close();
		}
		return totalcountmusic;
	}

	public static Cursor getCursorMusic_ForFolderpaths(Context context, String foldername)
	{
		System.gc();
		// Selects audio whose path starts with the folder, escaped as a literal; the caller must
		// close the cursor.
		String selection = MediaStore.Audio.Media.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(foldername + "%");
		String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE };
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = context.getContentResolver().query(uri, projection, selection, null, "");
		return cursor;
	}

	public static Cursor getCursorForMusic(Context context)
	{
		Cursor cursor = null;
		try
		{
			System.gc();
			String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM_KEY };
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// Every row of the audio collection, unsorted; null if the query throws.
			cursor = context.getContentResolver().query(uri, projection, "", null, "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return cursor;
	}

	public static void startUploadService(Context mContext)
	{
		// Cleared before every start, then the start is passed to UtilityWorkManager with the
		// application context.
		FileUploadWorkManager.finishedNotified = false;
		UtilityWorkManager.startUploadService2(mContext.getApplicationContext());
	}

	public static void removefromPrefSet(Context context, String str)
	{
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The stored set is copied first, because SharedPreferences does not allow changes to the
		// instance getStringSet returns; the category name maps to its stored id through
		// Utility.getidFor_backupAll.
		Set<String> set = new HashSet<String>(settings.getStringSet("backupAllSet", new HashSet<String>()));
		if (set.contains(Utility.getidFor_backupAll(str)))
		{
			Logger.log(context, " UtilityBackupAll removefromPrefSet called  ");
			set.remove(Utility.getidFor_backupAll(str));
		}
		Log.e("removefromPrefSet", " set = " + set.toString());
		editor.putStringSet("backupAllSet", set);
		editor.commit();
	}

	public static void AddPrefSet(Context context, String str)
	{
		// Also resets the category's status text to the waiting text before its id is added.
		settext_Type(str, "Waiting for Upload...");
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Set<String> set = new HashSet<String>(settings.getStringSet("backupAllSet", new HashSet<String>()));
		if (!set.contains(Utility.getidFor_backupAll(str)))
		{
			set.add(Utility.getidFor_backupAll(str));
		}
		editor.putStringSet("backupAllSet", set);
		editor.commit();
	}

	public static boolean isExistsInPrefSet(Context context, String str)
	{
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		Set<String> set = settings.getStringSet("backupAllSet", new HashSet<String>());
		if (set.contains(Utility.getidFor_backupAll(str)))
		{
			return true;
		}
		return false;
	}

	public static void backupMusic(final Context context, String backuptype)
	{
		// Runs on the music thread for accounts that are not newly created, and compares each
		// track with the local MD5 table.
		settext_Type("Music", "Checking for new content...");
		Utility.sendbroadcastForUpdate(context);
		Cursor cursormusic = UtilityBackupAll.getCursorForMusic(context);
		int count = 0;
		int exudelcnt = 0;
		if (cursormusic != null && (cursormusic.getCount() > 0) && cursormusic.moveToFirst())
		{
			int index_TITLE = cursormusic.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			int index_ID = cursormusic.getColumnIndex(MediaStore.MediaColumns._ID);
			int index_PATH = cursormusic.getColumnIndex(MediaStore.MediaColumns.DATA);
			int size = cursormusic.getColumnIndex(MediaStore.Audio.Media.SIZE);
			int album = cursormusic.getColumnIndex(MediaStore.Audio.Media.ALBUM);
			int albumid = cursormusic.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
			int albumkey = cursormusic.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY);
			// Syncs the local MD5 table with the server tree under the device root before reading
			// it.
			Cursor getcursormd5 = Utility.get_filepath_checksumMD5table(context);
			int md5count = 0;
			String MD5_DEVICECODE = "/" + Utility.getdeviceModel_deviceId(context) + "/";
			if (getcursormd5 != null)
			{
				md5count = getcursormd5.getCount();
			}
			if (md5count > 0)
			{
				getMd5tree1(MD5_DEVICECODE, context, "" + md5count, getcursormd5);
			}
			else
			{
				getMd5tree1(MD5_DEVICECODE, context, "0", getcursormd5);
			}
			if (getcursormd5 != null)
			{
				try
				{
					getcursormd5.close();
				}
				catch (Exception e)
				{
				}
			}
			// Reloads the synced table into the lower-case path and folder lookups.
			Cursor getcursormd5path = Utility.get_filepath_checksumMD5table(context);
			HashMapEntitiy hashMapEntitiy = new HashMapEntitiy();
			if (getcursormd5path != null && (getcursormd5path.getCount() > 0))
			{
				hashMapEntitiy.clearmd5CheckBackupALL();
				hashMapEntitiy.clearMd5ChecklistForCommonPath();
				getcursormd5path.moveToFirst();
				do
				{
					String md5filepath = getcursormd5path.getString(getcursormd5path.getColumnIndex("md5filepath")).toLowerCase();
					String commomnpath = getcursormd5path.getString(getcursormd5path.getColumnIndex("md5filecommonpath")).toLowerCase();
					String checksum = getcursormd5path.getString(getcursormd5path.getColumnIndex("md5filechecksum"));
					hashMapEntitiy.addtomd5CheckBackupALL(checksum, md5filepath);
					if (hashMapEntitiy.conatainsCommonpath(commomnpath))
					{
						ArrayList<String> arrayList = hashMapEntitiy.getMd5ChecklistForCommonPath(commomnpath);
						arrayList.add(checksum);
						hashMapEntitiy.addToMd5ChecklistForCommonPath(commomnpath, arrayList);
					}
					else
					{
						ArrayList<String> arrayList = new ArrayList<>();
						arrayList.add(checksum);
						hashMapEntitiy.addToMd5ChecklistForCommonPath(commomnpath, arrayList);
					}
				}
				while (getcursormd5path.moveToNext());
			}
			if (getcursormd5path != null)
			{
				getcursormd5path.close();
			}
			do
			{
				String displayname = cursormusic.getString(index_TITLE);
				String id = cursormusic.getString(index_ID);
				String path = cursormusic.getString(index_PATH);
				String isize = cursormusic.getString(size);
				String ialbum = cursormusic.getString(album);
				String lastmodified = "0";
				// The upload folder is the track's parent folder name under the Music root:
				// /sdcard/Music/Rock/song.mp3 gives /dev123/Music/Rock.
				String sname = path.substring(path.lastIndexOf("/") + 1);
				String musictype = Utility.getMimeTypeFromExtension(sname);
				// For music the file size is what gets compared with the stored checksums.
				String filesize = Utility.getFileSize(path);
				String prevpath = path.replace("/" + sname, "");
				String prevpathC = prevpath.substring(prevpath.lastIndexOf("/") + 1);
				String uploadPath = "/" + Utility.getdeviceModel_deviceId(context) + "/Music/" + prevpathC;
				// The stop test comes after the row is read, and ends the whole scan.
				if (getMusicStatus())
				{
					break;
				}
				// lookups in the md5 tables are case-insensitive
				String snameLower = sname.toLowerCase();
				String uploadPathLower = uploadPath.toLowerCase();
				boolean conatians = hashMapEntitiy.conatainsPath(uploadPathLower + "/" + snameLower);
				boolean mCheck = false;
				if (conatians)
				{
					String checksumT = hashMapEntitiy.getmd5PathChecksum(uploadPathLower + "/" + snameLower);
					if (checksumT.equalsIgnoreCase(filesize))
					{
						mCheck = true;
					}
				}
				ArrayList<String> md5Datachecksum = hashMapEntitiy.getMd5ChecklistForCommonPath(uploadPathLower);
				if (md5Datachecksum == null)
				{
					md5Datachecksum = new ArrayList<>();
				}
				if (md5Datachecksum != null && !mCheck)
				{
					// Queued only when the size is not among the folder's server checksums and the
					// upload table has no status "0" row for this folder and size.
					if (!md5Datachecksum.contains(filesize))
					{
						boolean checkqueExists_new_checksum= Utility.CheckUploadFileExists_uploadPathChecksumCheck(context,uploadPath,filesize,"0");
						if (!checkqueExists_new_checksum)
						{
							ArrayList<String> uploadRow = new ArrayList<>();
							uploadRow.add(sname);
							uploadRow.add(path);
							uploadRow.add(uploadPath);
							uploadRow.add("0");
							uploadRow.add(filesize);
							uploadRow.add(lastmodified);
							uploadRow.add(Utility.getCurrentTimeinlong().toString());
							uploadRow.add("1");
							uploadRow.add("4");
							uploadRow.add(filesize);
							uploadRow.add(context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("username", ""));
							uploadRow.add("0");
							// Counted before the path check below, so a track already queued by
							// path still counts as new for the decision after the scan.
							count++;
							exudelcnt++;
							boolean cursorloaderthreadstatus = Utility.checkUploadFileExists(context, path, "0", uploadPath);
							if (!cursorloaderthreadstatus)
							{
								insertDataToUploadTable_loader(uploadRow,context);
							}
							// start uploading in batches of 30 queued files
							if (exudelcnt == 30)
							{
								startUploadService(context);
								exudelcnt = 0;
							}
						}
					}
				}
			}
			while (cursormusic.moveToNext());
			hashMapEntitiy.clearmd5CheckBackupALL();
			hashMapEntitiy.clearMd5ChecklistForCommonPath();
		}
		if (cursormusic != null)
		{
			cursormusic.close();
		}
		// Nothing new: set the status and schedule text, then start the next category after id 6.
		// With new rows, start uploading instead and do not chain from here.
		if (count <= 0)
		{
			if (getMusicStatus())
			{
				settext_Type("Music", "Waiting for Upload...");
			}
			else
			{
				settext_Type("Music", "Music File(s) are up-to-date");
			}
			SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			String schedulestatusTrack = settings.getString("schedulestatus", "");
			if (schedulestatusTrack.equalsIgnoreCase("started"))
			{
				String backup = settings.getString("currentbackup", "");
				SimpleDateFormat df = new SimpleDateFormat("MMM dd,yy, hh:mm aa");
				String formattedDate = df.format(new Date());
				if (backup.equalsIgnoreCase("Music"))
				{
					String mesage = "Music File(s) are up-to-date (" + formattedDate + ")";
					setScheduleMusicCount(mesage);
				}
			}
			Backupnext(context, Utility.getbackupNext(context, 6));
			Utility.sendbroadcastForUpdate(context);
		}
		else
		{
			startUploadService(context);
		}
		// Empties the music checksum list at the end of every run.
		clearMd5Musiclist();
	}

	@SuppressWarnings("null")
	public static void backupMusic2(Context context, String deviceID) {
		// Newly created accounts: one server search lists the Music root, and tracks are compared
		// with it by file size.
		int totalMusicUploaded = 0;
		settext_Type("Music", "Checking for new content...");
		Utility.sendbroadcastForUpdate(context);
		Cursor cursor = getCursorForMusic(context);
		int dnamecolumn = 0, idcolumn = 0, datacolumn = 0, sizecolumn = 0, albumcolumn = 0, albumIDcolumn = 0, albumKeycolumn = 0;
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			dnamecolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
			idcolumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			datacolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
			sizecolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
			albumcolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
			albumIDcolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
			albumKeycolumn = cursor
					.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_KEY);
			SharedPreferences loginPreferences = context.getSharedPreferences(
					"IBackupPrefFile", Context.MODE_PRIVATE);
			String username = loginPreferences.getString("username", "");
			String password = loginPreferences.getString("password", "");
			String nodeurl = "https://"
					+ loginPreferences.getString("servername", "")
					+ "/sc/evs/searchFiles";
			// Starts as the Music root for the search; inside the loop it is reused for each
			// track's folder.
			String remotepath = "/" + Utility.getdeviceModel_deviceId(context)
					+ "/Music";
			InputStream is = null;
			ByteArrayOutputStream buff = null;
			String xmlStr = null;
			String response = null;
			HashMapEntitiy myhashmap = null;
			// search the remote music folder and parse the listing into a hash map
			try {
				is = OpenHttpConnectionForSearch(nodeurl, username, password, "0",
						"*.*", remotepath, context);
				buff = new ByteArrayOutputStream();
				int nRead;
				byte[] data = new byte[8000];
				while ((nRead = is.read(data)) >= 0) {
					buff.write(data, 0, nRead);
				}
				byte[] responseArray = buff.toByteArray();
				xmlStr = new String(responseArray, "UTF-8");
				// Default text, kept unless the parsed result is SUCCESS.
				response = "Server not responding";
				if (!xmlStr.trim().equals("")) {
					XmlResponseHandler parser = new XmlResponseHandler(24, context);
					parser.parseString(xmlStr);
					if (parser.getResult().equalsIgnoreCase("SUCCESS")) {
						myhashmap = parser.getTree();
						response = "SUCCESS";
					}
				}
			} catch (ClientProtocolException protocolError) {
				response = "Protocol not working(401 Unauthorised.) ";
			} catch (IOException ioError) {
				response = "No Internet Connection";
			} catch (Exception error) {
				error.getStackTrace();
				response = null;
			} finally {
				try {
					// is is null when the connection failed, and the resulting exception is
					// ignored.
					is.close();
				} catch (Exception error) {
				}
			}

			if ("SUCCESS".equalsIgnoreCase(response)) {
				// create a hash map with song path and size as hashkey
				HashMapEntitiy md5Songlist = new HashMapEntitiy();
				int countmusic = 0;
				do {
					String singerName;
					String musicdName = cursor.getString(dnamecolumn);
					singerName = cursor.getString(idcolumn);
					String musicdData = cursor.getString(datacolumn);
					String musicdSize = cursor.getString(sizecolumn);
					String musicdAlbum = cursor.getString(albumcolumn);
					String filename = musicdData.substring(musicdData
							.lastIndexOf("/") + 1);
					String mimetype = Utility.getMimeTypeFromExtension(filename);

					String size = Utility.getFileSize(musicdData);

					String trimmedmusicdData = musicdData.replace("/" + filename,
							"");
					String commonpath = trimmedmusicdData
							.substring(trimmedmusicdData.lastIndexOf("/") + 1);
					// For example /sdcard/Music/Rock/song.mp3 gives /dev123/Music/Rock.
					remotepath = "/" + Utility.getdeviceModel_deviceId(context)
							+ "/" + "Music" + "/" + commonpath;
					if (!getMusicStatus()) {
						// the server listing is keyed by lower-case paths
						String lowerFilename = filename.toLowerCase();
						String lowerRemotepath = remotepath.toLowerCase();
						// Skipped when the server holds this path with the same size.
						if (myhashmap.conatainsPath(lowerRemotepath + "/" + lowerFilename)
								&& myhashmap.getmd5PathChecksum(
										lowerRemotepath + "/" + lowerFilename)
										.equalsIgnoreCase(size)) {
						} else {
							ArrayList<String> checksumlist = myhashmap
									.getMd5ChecklistForCommonPath(lowerRemotepath);
							if (checksumlist == null) {
								checksumlist = new ArrayList<String>();
							}

							if (checksumlist != null) {
								// Also skipped when the size appears anywhere in that server
								// folder.
								if (checksumlist.contains(size))
									;
								else {
									boolean status = false;
									if (Utility.isAccountCreatedNewely(context)) {
										// For new accounts md5Songlist remembers sizes already
										// queued in this run per folder, so a second track of the
										// same size in the same folder is not queued, for example
										// two 4194304-byte files in Rock.
										if (md5Songlist
												.conatainsCommonpath(remotepath)) {
											ArrayList<String> queuedSizes = md5Songlist
													.getMd5ChecklistForCommonPath(remotepath);
											status = queuedSizes.contains(size);
											if (!status) {
												queuedSizes.add(size);
												md5Songlist
														.addToMd5ChecklistForCommonPath(
																remotepath,
																queuedSizes);
											}

										} else {
											ArrayList<String> queuedSizes = new ArrayList<String>();
											queuedSizes.add(size);
											md5Songlist
													.addToMd5ChecklistForCommonPath(
															remotepath,
															queuedSizes);
										}
									} else {
										// Other accounts ask the upload table for a status "0" row
										// with this folder and size instead.
										status = Utility
												.CheckUploadFileExists_uploadPathChecksumCheck(
														context, remotepath, size,
														"0");
									}
									if (!status) {
										ArrayList<String> arraylist = new ArrayList<String>();
										arraylist.add(filename);
										arraylist.add(musicdData);
										arraylist.add(remotepath);
										arraylist.add("0");
										arraylist.add(size);
										arraylist.add("0");
										arraylist.add(Utility
												.getCurrentTimeinlong().toString());
										arraylist.add("1");
										arraylist.add("4");
										arraylist.add(size);
										arraylist
												.add(loginPreferences
														.getString("username", ""));
										arraylist.add("0");

										// Counted even when the path check below finds the track
										// already queued.
										totalMusicUploaded += 1;
										countmusic++;

										// checking for already in uploadtable
										if (!Utility
												.checkUploadFileExists(context,
														musicdData, "0",
														remotepath))
											insertDataToUploadTable_loader(
													arraylist, context);
										// start uploading every 30 files
										if (countmusic == 30) {
											startUploadService(context);
											countmusic = 0;
										}
									}

								}
							}
						}

					} else {
						break;
					}

				} while (cursor.moveToNext());
				myhashmap.clearmd5CheckBackupALL();
				myhashmap.clearMd5ChecklistForCommonPath();
			} else {
				// A failed search moves the chain on from id 6, closing the cursor before
				// returning.
				Utility.sendbroadcastForUpdate(context, "shownotification");
				Utility.setScheduleStatus(context);
				Backupnext(context, Utility.getbackupNext(context, 6));
				cursor.close();
				return;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		// With rows queued the service starts and the chain waits; otherwise the status and
		// schedule texts are set and the next category starts.
		if (totalMusicUploaded > 0) {
			startUploadService(context);
		} else {
			// check if music upload already in progress
			if (getMusicStatus()) {
				settext_Type("Music", "Waiting for Upload...");

			} else {
				settext_Type("Music", "Music File(s) are up-to-date");
			}

			SharedPreferences loginPreferences = context
					.getSharedPreferences("IBackupPrefFile",
							Context.MODE_PRIVATE);

			boolean status = loginPreferences.getString("schedulestatus", "")
					.equalsIgnoreCase("started");
			if (status) {
				String backupval = loginPreferences.getString("currentbackup",
						"");
				SimpleDateFormat sdf = new SimpleDateFormat(
						"MMM dd,yy, hh:mm aa");
				String lastscheduletime = sdf.format(new Date());
				if (backupval.equalsIgnoreCase("Music")) {
					setScheduleMusicCount("Music File(s) are up-to-date ("
							+ lastscheduletime + ")");
				}
			}

			Backupnext(
					context,
					Utility.getbackupNext(context, 6));
			Utility.sendbroadcastForUpdate(context);
		}
		 clearMd5Musiclist();
	}

	public static void insertintoUploaddb_Forotherfiles(
			ArrayList<String> otherfilelist, Context context, String deviceID) {
		// Accounts that are not newly created: each file is routed by type and compared with the
		// local MD5 table.
		int totalOtherfilesUploaded = 0;
		int count = 0;
		// Path to media id maps for images and videos, needed by ThumbnailChecksum.
		Hashtable<String, String> uploadhashtableforimages = getCursorForPhotos_id(context);
		Hashtable<String, String> uploadhashtableforvideos = getCursorForVideos_id(context);
		Cursor cursor = Utility.get_filepath_checksumMD5table(context);
		int md5counttmp = 0;
		if (cursor != null)
			md5counttmp = cursor.getCount();
		String remotepath = "/" + Utility.getdeviceModel_deviceId(context)
				+ "/";
		// Syncs with the server tree under the device root before the table is read.
		if (md5counttmp > 0) {
			getMd5tree1(remotepath, context, md5counttmp + "", cursor);
		} else {
			getMd5tree1(remotepath, context, "0", cursor);
		}
		try {
			if (cursor != null)
				cursor.close();
		} catch (Exception error) {

		}
		// load the stored checksums by file path and by common path
		cursor = Utility.get_filepath_checksumMD5table(context);
		// Lower-case lookups: file path to checksum, and folder to its checksums.
		HashMapEntitiy myhashmap = new HashMapEntitiy();
		if (cursor != null && cursor.getCount() > 0) {
			myhashmap.clearmd5CheckBackupALL();
			myhashmap.clearMd5ChecklistForCommonPath();
			if (cursor.moveToFirst()) {
				do {
					int pathcolumn = cursor.getColumnIndex("md5filepath");
					int rpathcolumn = cursor
							.getColumnIndex("md5filecommonpath");
					int md5checksum = cursor
							.getColumnIndex("md5filechecksum");
					String path = cursor.getString(pathcolumn).toLowerCase();
					String rpath = cursor.getString(rpathcolumn).toLowerCase();
					String checksum = cursor.getString(md5checksum);
					myhashmap.addtomd5CheckBackupALL(checksum, path);
					if (myhashmap.conatainsCommonpath(rpath)) {
						ArrayList<String> checksumlist = myhashmap
								.getMd5ChecklistForCommonPath(rpath);
						checksumlist.add(checksum);
						myhashmap.addToMd5ChecklistForCommonPath(rpath,
								checksumlist);
					} else {
						ArrayList<String> checksumlist = new ArrayList<String>();
						checksumlist.add(checksum);
						myhashmap.addToMd5ChecklistForCommonPath(rpath,
								checksumlist);
					}

				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		for (int i = 0; i < otherfilelist.size(); i++) {
			// condition to stop uploading on logout button pressed
			if (getOtherfileStatus()) {
				break;
			}
			if (Utility.getLogout()) {
				break;
			}
			String filepath = otherfilelist.get(i);
			Uri fileUri = Uri.fromFile(new File(filepath));
			String filename = filepath.substring(filepath.lastIndexOf("/") + 1);
			String mimetype = Utility.getMimeTypeFromExtension(filename);
			// Holds the file size, which is used as the checksum for music and as part of the hash
			// for other files.
			String checksum = Utility.getFileSize(filepath);
			int isrotatable = Utility.rotationForImage(context, fileUri);
			// The folder name is the last part of the parent path, for example Camera for
			// /sdcard/DCIM/Camera/a.jpg.
			String trimmedfilepath = filepath.replace("/" + filename, "");
			String commonpath = trimmedfilepath.substring(trimmedfilepath
					.lastIndexOf("/") + 1);
			String parentpath = "";
			String Md5 = "";
			boolean ismatched = true;
			// A null type is treated as empty text, which sends the file to Other Files.
			if (mimetype == null) {
				mimetype = "";
			}
			// setting parentpath based on mimetype
			if (mimetype.indexOf("image") != -1) {
				// Images go to Photos under their folder name and are compared by thumbnail
				// checksum; a failure leaves the checksum empty.
				parentpath = "/" + deviceID + "/" + "Photos" + "/" + commonpath;
				try {
					String idvalue = uploadhashtableforimages.get(filepath);
					Md5 = ThumbnailChecksum.computeChecksum(context, filepath,
							idvalue, Utility.getMimeTypeFromExtension(filepath));
				} catch (Exception error) {
					Md5 = "";
					error.printStackTrace();
				}
				String lowerFilename = filename.toLowerCase();
				String lowerParentpath = parentpath.toLowerCase();
				// ismatched is true when the server has this exact path with the same checksum, or
				// the checksum appears anywhere in the same server folder.
				if (myhashmap.conatainsPath(lowerParentpath + "/" + lowerFilename)
						&& myhashmap.getmd5PathChecksum(
								lowerParentpath + "/" + lowerFilename).equalsIgnoreCase(
								Md5)) {
					ismatched = true;
				} else {
					ismatched = false;
					ArrayList<String> checksumlist = myhashmap
							.getMd5ChecklistForCommonPath(lowerParentpath);
					if (checksumlist == null) {
						checksumlist = new ArrayList<String>();
					}

					if (checksumlist != null) {
						if (checksumlist.contains(Md5))
							ismatched = true;
					}
				}
			} else if (mimetype.indexOf("video") != -1) {
				parentpath = "/" + deviceID + "/" + "Videos" + "/" + commonpath;
				try {
					String idvalue = uploadhashtableforvideos.get(filepath);
					Md5 = ThumbnailChecksum.computeChecksum(context, filepath,
							idvalue, Utility.getMimeTypeFromExtension(filepath));
				} catch (Exception error) {
					Md5 = "";
					error.printStackTrace();
				}
				String lowerFilename = filename.toLowerCase();
				String lowerParentpath = parentpath.toLowerCase();
				if (myhashmap.conatainsPath(lowerParentpath + "/" + lowerFilename)
						&& myhashmap.getmd5PathChecksum(
								lowerParentpath + "/" + lowerFilename).equalsIgnoreCase(
								Md5)) {
					ismatched = true;
				} else {
					ismatched = false;
					ArrayList<String> checksumlist = myhashmap
							.getMd5ChecklistForCommonPath(lowerParentpath);
					if (checksumlist == null) {
						checksumlist = new ArrayList<String>();
					}

					if (checksumlist != null) {
						if (checksumlist.contains(Md5))
							ismatched = true;
					}
				}
			} else if (mimetype.indexOf("audio") != -1) {
				// Music goes to Music under its folder name and is compared by file size.
				parentpath = "/" + deviceID + "/" + "Music" + "/" + commonpath;
				Md5 = checksum;
				String lowerFilename = filename.toLowerCase();
				String lowerParentpath = parentpath.toLowerCase();
				if (myhashmap.conatainsPath(lowerParentpath + "/" + lowerFilename)
						&& myhashmap.getmd5PathChecksum(
								lowerParentpath + "/" + lowerFilename).equalsIgnoreCase(
								Md5)) {
					ismatched = true;
				} else {
					ismatched = false;
					ArrayList<String> checksumlist = myhashmap
							.getMd5ChecklistForCommonPath(lowerParentpath);
					if (checksumlist == null) {
						checksumlist = new ArrayList<String>();
					}

					if (checksumlist != null) {
						if (checksumlist.contains(Md5))
							ismatched = true;
					}
				}
			} else {
				// Other files keep their folder structure below the storage root:
				// /storage/emulated/0/Documents/a.pdf goes to /dev123/Other Files/Documents when
				// the internal root is /storage/emulated/0.
				parentpath = "/"
						+ deviceID
						+ "/"
						+ "Other Files"
						+ getTrimedPath(context,
								filepath.substring(0, filepath.lastIndexOf("/")));
				// other files are identified by last-modified date, size and name
				String str = Utility.getFileLMD(filepath) + checksum + filename;
				Md5 = String.valueOf(str.hashCode());
				String lowerFilename = filename.toLowerCase();
				String lowerParentpath = parentpath.toLowerCase();
				if (myhashmap.conatainsPath(lowerParentpath + "/" + lowerFilename)
						&& myhashmap.getmd5PathChecksum(
								lowerParentpath + "/" + lowerFilename).equalsIgnoreCase(
								Md5)) {
					ismatched = true;
				} else {
					ismatched = false;
					ArrayList<String> checksumlist = myhashmap
							.getMd5ChecklistForCommonPath(lowerParentpath);
					if (checksumlist == null) {
						checksumlist = new ArrayList<String>();
					}

					if (checksumlist != null) {
						if (checksumlist.contains(Md5))
							ismatched = true;
					}
				}
			}

			// Not on the server: queued unless the upload table has a status "0" row with this
			// name and folder, or a row for this local path and folder.
			if (!ismatched) {
				Boolean uploadfileexist_flag = Utility.CheckUploadFileExists_FilenameCheck(
						context, filename, parentpath, "0");
				if (!uploadfileexist_flag) {
					filecount++;
					ArrayList<String> arraylist = new ArrayList<String>();
					arraylist.add(filename);
					arraylist.add(filepath);
					String s = parentpath;
					arraylist.add(s);
					arraylist.add("" + isrotatable);
					arraylist.add(checksum);
					arraylist.add("0");
					arraylist.add(Utility.getCurrentTimeinlong().toString());
					arraylist.add("1");
					// Every row built here carries "3" in the type column, whatever the file's
					// actual type.
					arraylist.add("3");
					arraylist.add(Md5);
					SharedPreferences loginPreferences = context
							.getSharedPreferences("IBackupPrefFile",
									Context.MODE_PRIVATE);
					arraylist.add(loginPreferences.getString("username", ""));
					arraylist.add("0");
					// checking for already in uploadtable
					if (!Utility
							.checkUploadFileExists(context, filepath, "0", parentpath)) {
						insertDataToUploadTable_loader(arraylist, context);
						totalOtherfilesUploaded += 1;
						count++;
						// start uploading every 30 files
						if (count == 30) {
							// Uploading starts every thirty inserted rows.
							startUploadService(context);
							count = 0;
						}
					}
				}
			}
		}
		myhashmap.clearmd5CheckBackupALL();
		myhashmap.clearMd5ChecklistForCommonPath();
		// With rows queued the service starts; otherwise the texts are updated and the next
		// category starts after id 7.
		if (totalOtherfilesUploaded > 0) {
			startUploadService(context);
		} else {
			// The up-to-date text is shown only when no other-file rows wait for upload; a stop
			// shows the waiting text instead.
			if (getOtherfileStatus())
				settext_Type("OtherFiles", "Waiting for Upload...");
			else if (Utility.getAllOtherFilesForUpload(context).size() == 0)
				settext_Type("OtherFiles", "File(s) are up-to-date");

			SharedPreferences loginPreferences = context
					.getSharedPreferences("IBackupPrefFile",
							Context.MODE_PRIVATE);
			boolean status = loginPreferences.getString("schedulestatus", "")
					.equalsIgnoreCase("started");
			if (status) {
				String backupval = loginPreferences.getString("currentbackup",
						"");
				SimpleDateFormat sdf = new SimpleDateFormat(
						"MMM dd,yy, hh:mm aa");
				String lastscheduletime = sdf.format(new Date());
				if (backupval.equalsIgnoreCase("OtherFiles")) {
					setScheduleOtherfileCount("File(s) are up-to-date ("
							+ lastscheduletime + ")");
				}
			}

			Backupnext(
					context,
					Utility.getbackupNext(context, 7));

			Utility.sendbroadcastForUpdate(context);
		}

		clearMd5Checklist();
	}
    public static void insertintoUploaddb_Forotherfiles2(final ArrayList<String> otherfiles,final Context context,final String devicename){
        // Newly created accounts: one server search lists the device's Other Files root, and each
        // file is compared by size, or by a hash for files outside the media types.
        boolean istrue = false;
        String success="";
        HashMapEntitiy mHashMapEntity=null;
        InputStream inputStream = null;
        final SharedPreferences preferences = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        final String username=preferences.getString("username",""), pwd=preferences.getString("password", "");
        String servername = preferences.getString("servername", "");
        final String startpahtecvs = "https://"+servername+"/sc/evs/searchFiles";
        String urlpath = "/" + Utility.getdeviceModel_deviceId(context) + "/Other Files";
        try {
            inputStream = OpenHttpConnectionForSearch(startpahtecvs, username, pwd, "0", "*.*", urlpath,context);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8000];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) >= 0 ) {
                out.write(buffer, 0, bytesRead);
            }
            byte[] result = out.toByteArray();
            String receiver = new String(result, "UTF-8");
            // An empty body or a result other than SUCCESS counts as failure.
            if (!receiver.trim().equals("")){
                XmlResponseHandler xmlParse = new XmlResponseHandler(24, context);
                xmlParse.parseString(receiver);
                String mresponse = xmlParse.getResult();
                if (mresponse.equalsIgnoreCase("SUCCESS")) {
                    mHashMapEntity=xmlParse.getTree();
                    success = "SUCCESS";
                }else
                    success = "Server not responding";
            }else{
                success = "Server not responding";
            }
        } catch(ClientProtocolException e){
            success = "Protocol not working(401 Unauthorised.) ";
        }catch (IOException e){
            success = "No Internet Connection";
        }
        catch (Exception e) {
            // Other failures clear both the result and the map.
            e.getStackTrace();
            success = null;
            mHashMapEntity = null;
        }finally {
            try{
                // inputStream is null when the connection failed; that exception is ignored.
                inputStream.close();
            }catch(Exception io){
            }
        }

        // A failed search moves the chain on from id 7 without scanning.
        if (success == null || !success.equalsIgnoreCase("SUCCESS")){
            Utility.sendbroadcastForUpdate(context, "shownotification");
            Utility.setScheduleStatus(context);
            Backupnext(context, Utility.getbackupNext(context,7));
        }else{
            HashMapEntitiy uploadHashmapentity=new HashMapEntitiy();
            int currentuploads=0;
            int percent=0;
            // Stops early on a stop request or a logout.
            for (int i=0; i<otherfiles.size() && !getOtherfileStatus() && !Utility.getLogout(); i++){
                istrue = false;
                String filename, filepath, uploadDestPath="/", commonFilePath="", orientation, uploadfilesize, uploadfilemd5, uploadmime="";
                Uri uri = Uri.fromFile( new File(otherfiles.get(i)));
                filepath = otherfiles.get(i);

                filename = filepath.substring(filepath.lastIndexOf("/") + 1);

                uploadmime = Utility.getMimeTypeFromExtension(filename);

                uploadfilesize = Utility.getFileSize(otherfiles.get(i));
                int tmporientation = Utility.rotationForImage( context, uri);
                orientation = "" + tmporientation;

                // The folder name is the last part of the parent path.
                commonFilePath = filepath.replace("/"+filename, "");
                commonFilePath = commonFilePath.substring(commonFilePath.lastIndexOf("/") + 1);
                if (uploadmime == null){
                    uploadmime = "";
                }

                // Images, videos and music go under their root by folder name and are compared by
                // file size.
                if ((uploadmime.indexOf("image") != -1)){
                    uploadDestPath = "/" +devicename + "/Photos/" + commonFilePath;
                    uploadfilemd5 = uploadfilesize;
                    // compare in lower case
                    String tmpfilename = filename.toLowerCase(), tmpuploaddestpath = uploadDestPath.toLowerCase();
                    //MD5 check against the files already on the server.
                    if (mHashMapEntity.conatainsPath(tmpuploaddestpath+"/"+tmpfilename)){
                        String mdfivalue = mHashMapEntity.getmd5PathChecksum(tmpuploaddestpath+"/"+tmpfilename);
                        if (mdfivalue.equalsIgnoreCase(uploadfilemd5)){
                            istrue = true;
                        }else {

                            ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                            if (md5list == null){
                                md5list = new ArrayList<String>();
                            }
                            if ((md5list != null) && md5list.contains(uploadfilemd5)){
                                istrue = true;
                            }
                        }
                    }else{
                        ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                        if (md5list == null){
                            md5list = new ArrayList<String>();
                        }
                        if ((md5list != null) && md5list.contains(uploadfilemd5)){
                            istrue = true;
                        }
                    }
                }else if (uploadmime.indexOf("video") != -1){
                    uploadDestPath = "/" +devicename + "/Videos/" + commonFilePath;
                    uploadfilemd5 = uploadfilesize;
                    // compare in lower case
                    String tmpfilename = filename.toLowerCase(), tmpuploaddestpath = uploadDestPath.toLowerCase();
                    //MD5 check against the files already on the server.
                    if (mHashMapEntity.conatainsPath(tmpuploaddestpath+"/"+tmpfilename)){
                        String mdfivalue = mHashMapEntity.getmd5PathChecksum(tmpuploaddestpath+"/"+tmpfilename);
                        if (mdfivalue.equalsIgnoreCase(uploadfilemd5)){
                            istrue = true;
                        }else {

                            ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                            if (md5list == null){
                                md5list = new ArrayList<String>();
                            }
                            if ((md5list != null) && md5list.contains(uploadfilemd5)){
                                istrue = true;
                            }
                        }
                    }else{
                        ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                        if (md5list == null){
                            md5list = new ArrayList<String>();
                        }
                        if ((md5list != null) && md5list.contains(uploadfilemd5)){
                            istrue = true;
                        }
                    }
                }else if (uploadmime.indexOf("audio") != -1){
                    uploadDestPath = "/" +devicename + "/Music/" + commonFilePath;
                    uploadfilemd5 = uploadfilesize;
                    // compare in lower case
                    String tmpfilename = filename.toLowerCase(), tmpuploaddestpath = uploadDestPath.toLowerCase();
                    //MD5 check against the files already on the server.
                    if (mHashMapEntity.conatainsPath(tmpuploaddestpath+"/"+tmpfilename)){
                        String mdfivalue = mHashMapEntity.getmd5PathChecksum(tmpuploaddestpath+"/"+tmpfilename);
                        if (mdfivalue.equalsIgnoreCase(uploadfilemd5)){
                            istrue = true;
                        }else {

                            ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                            if (md5list == null){
                                md5list = new ArrayList<String>();
                            }
                            if ((md5list != null) && md5list.contains(uploadfilemd5)){
                                istrue = true;
                            }
                        }
                    }else{
                        ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                        if (md5list == null){
                            md5list = new ArrayList<String>();
                        }
                        if ((md5list != null) && md5list.contains(uploadfilemd5)){
                            istrue = true;
                        }
                    }
                }else{
                    // Other files keep their folder below the storage root, as in
                    // insertintoUploaddb_Forotherfiles.
                    uploadDestPath = "/" +devicename + "/Other Files" + getTrimedPath(context, filepath.substring(0, filepath.lastIndexOf("/")));
                    // other files are identified by a hash of last-modified date, size and name
                    uploadfilemd5 = String.valueOf((Utility.getFileLMD(otherfiles.get(i))+uploadfilesize+filename).hashCode());
                    // compare in lower case
                    String tmpfilename = filename.toLowerCase(), tmpuploaddestpath = uploadDestPath.toLowerCase();
                    //MD5 check against the files already on the server.
                    if (mHashMapEntity.conatainsPath(tmpuploaddestpath+"/"+tmpfilename)){
                        String mdfivalue = mHashMapEntity.getmd5PathChecksum(tmpuploaddestpath+"/"+tmpfilename);
                        if (mdfivalue.equalsIgnoreCase(uploadfilemd5)){
                            istrue = true;
                        }else {

                            ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                            if (md5list == null){
                                md5list = new ArrayList<String>();
                            }
                            if ((md5list != null) && md5list.contains(uploadfilemd5)){
                                istrue = true;
                            }
                        }
                    }else{
                        ArrayList<String> md5list = mHashMapEntity.getMd5ChecklistForCommonPath(tmpuploaddestpath);
                        if (md5list == null){
                            md5list = new ArrayList<String>();
                        }
                        if ((md5list != null) && md5list.contains(uploadfilemd5)){
                            istrue = true;
                        }
                    }
                }

                if (!istrue){
                    Boolean ismd5checked = false;
                    // For new accounts uploadHashmapentity remembers checksums queued in this run
                    // per destination, so a second file with the same checksum in the same folder
                    // is skipped; other accounts check the upload table by name and folder.
                    if (Utility.isAccountCreatedNewely(context)){
                        if(uploadHashmapentity.conatainsCommonpath(uploadDestPath)){
                            ArrayList<String>uploadfilemd5list = uploadHashmapentity.getMd5ChecklistForCommonPath(uploadDestPath);
                            ismd5checked =  uploadfilemd5list.contains(uploadfilemd5);
                            if (!ismd5checked){
                                uploadfilemd5list.add(uploadfilemd5);
                                uploadHashmapentity.addToMd5ChecklistForCommonPath(uploadDestPath, uploadfilemd5list);
                            }
                        }
                        else{
                            ArrayList<String> tmpmd5List = new ArrayList<String>();
                            tmpmd5List.add(uploadfilemd5);
                            uploadHashmapentity.addToMd5ChecklistForCommonPath(uploadDestPath, tmpmd5List);
                            ismd5checked = false;
                        }
                    }
                    else{
                        ismd5checked = Utility.CheckUploadFileExists_FilenameCheck(context, filename, uploadDestPath, "0");
                    }
                    if (!ismd5checked){
                        filecount++;
                        ArrayList<String> tmplist = new ArrayList<String>();
                        tmplist.add(filename);//uploadfilename
                        tmplist.add(filepath);//uploadfilepath
                        tmplist.add(uploadDestPath);//uploaddestpath
                        tmplist.add(orientation);//uploadOrientation
                        tmplist.add(uploadfilesize);//filesize
                        tmplist.add("0");//uploadstatus
                        tmplist.add(Utility.getCurrentTimeinlong().toString());//Current time
                        tmplist.add("1");//isbackupall
                        tmplist.add("3");//uploadfilemime
                        tmplist.add(uploadfilemd5);//MD5
                        tmplist.add(preferences.getString("username", ""));//uploadusername
                        tmplist.add("0");//uploadautoupload.
                        if (!Utility.checkUploadFileExists(context, filepath, "0", uploadDestPath)){ //checking for duplicate entry in the upload table
                            insertDataToUploadTable_loader(tmplist, context);
                            currentuploads=currentuploads+1;
                            percent=percent+1;
                            // Uploading starts every thirty inserted rows, counted by percent.
                            if (percent == 30){
                                percent = 0;
                                startUploadService(context);}
                        }
                    }
                }
            }
            mHashMapEntity.clearmd5CheckBackupALL();
            mHashMapEntity.clearMd5ChecklistForCommonPath();
            // Same ending as insertintoUploaddb_Forotherfiles: start uploading, or update the
            // texts and move on after id 7.
            if (currentuploads>0){
                startUploadService(context);
            }
            else{
                if (getOtherfileStatus()){
                    settext_Type("OtherFiles", "Waiting for Upload...");
                }else if (Utility.getAllOtherFilesForUpload(context).size() == 0){
                    settext_Type("OtherFiles", "File(s) are up-to-date");
                }
                if (preferences.getString("schedulestatus","").equalsIgnoreCase("started")){
                    String currentbckup = preferences.getString("currentbackup","");
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yy, hh:mm aa");
                    String formattedDate = sdf.format(new Date());
                    if (currentbckup.equalsIgnoreCase("OtherFiles")){
                        setScheduleOtherfileCount("File(s) are up-to-date"+" ("+formattedDate+")");
                    }
                }
                Backupnext(context, Utility.getbackupNext(context,7));
                Utility.sendbroadcastForUpdate(context);
            }
            clearMd5Checklist();
        }

    }

    /**
     * this method will insert the data to the UploadDb
     * @param mFileList values of the file to insert
     * @param mContext Context of the application
     */
    public static void insertDataToUploadTable(ArrayList<String> mFileList, Context mContext){
        // The list needs at least twelve entries, read by position; fewer throws
        // IndexOutOfBoundsException before anything is written.
        ContentValues values = new ContentValues();
        values.put("uploadfilename", mFileList.get(0).toString());
        values.put("uploadfilepath", mFileList.get(1).toString());
        values.put("uploaddestpath", mFileList.get(2).toString());
        values.put("uploadfileornt", mFileList.get(3).toString());
        values.put("uploadfilesize", mFileList.get(4).toString());
        values.put("uploadstatus", mFileList.get(5).toString());
        values.put("uploaddatetime", mFileList.get(6).toString());
        values.put("isbackupall", mFileList.get(7).toString());
        values.put("uploadfilemime", mFileList.get(8).toString());
        values.put("uploadfilemd5", mFileList.get(9).toString());
        values.put("uploadusername", mFileList.get(10).toString());
        values.put("uploadautoupload", mFileList.get(11).toString());
        // isphoto comes from the file name's type, "1" when it contains image.
        String uploadfilemime = (Utility.getMimeTypeFromExtension(mFileList.get(0).toString()));
        if ((uploadfilemime.indexOf("image") != -1)){
            values.put("isphoto", "1");
        }else{
            values.put("isphoto", "0");
        }
        DbUploadInfo dbUploadInfo = new DbUploadInfo(mContext);
        try{
            // Always writes straight through DbUploadInfo; errors are swallowed.
            dbUploadInfo.insertUploadInfo(values);
        }catch(Exception e){
        }
    }
    /**
     * this method will insert the data to the UploadDb
     * @param mFileList values of the file to insert
     * @param mContext Context of the application
     */
    public static void insertDataToUploadTable_loader(ArrayList<String> mFileList, Context mContext){
        ContentValues values = new ContentValues();
        values.put("uploadfilename", mFileList.get(0).toString());
        values.put("uploadfilepath", mFileList.get(1).toString());
        values.put("uploaddestpath", mFileList.get(2).toString());
        values.put("uploadfileornt", mFileList.get(3).toString());
        values.put("uploadfilesize", mFileList.get(4).toString());
        values.put("uploadstatus", mFileList.get(5).toString());
        values.put("uploaddatetime", mFileList.get(6).toString());
        values.put("isbackupall", mFileList.get(7).toString());
        values.put("uploadfilemime", mFileList.get(8).toString());
        values.put("uploadfilemd5", mFileList.get(9).toString());
        values.put("uploadusername", mFileList.get(10).toString());
        values.put("uploadautoupload", mFileList.get(11).toString());
        String uploadfilemime = (Utility.getMimeTypeFromExtension(mFileList.get(0).toString()));
        if ((uploadfilemime.indexOf("image") != -1)){
            values.put("isphoto", "1");
        }else{
            values.put("isphoto", "0");
        }

        // Without a loader the row goes straight into the database; with one, the loader inserts
        // it into UploadInfoDB.
        if (loader==null){
            DbUploadInfo dbUploadInfo = new DbUploadInfo(mContext);
            try{
                dbUploadInfo.insertUploadInfo(values);
            }catch(SQLException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            loader.insertValues("UploadInfoDB", null, values);
        }
    }

    /**
     * this method will insert the data to the UploadDb
     * @param values Contentvalues
     * @param mContext Context of the application
     */
    public static void insertDataToUploadTable_loader(ContentValues values, Context mContext){
        // Same routing for a ready ContentValues row.
        if (loader==null){
            DbUploadInfo dbUploadInfo = new DbUploadInfo(mContext);
            try{
                dbUploadInfo.insertUploadInfo(values);
            }catch(SQLException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            loader.insertValues("UploadInfoDB", null, values);
        }
    }


    /**
     * this method is used to delete the data from the UploadDb
     * @param mfiletype value matched against the uploadfilemime column
     * @param status status of the rows to remove
     * @param status1 second status of the rows to remove, or empty for none
     */
    public static void delete_loader(Context mContext, String mfiletype, String status, String status1){
        // Both values are escaped as SQL literals. An empty status1 gives one status test,
        // otherwise either status matches: "3", "0", "2" selects uploadfilemime '3' with
        // uploadstatus '0' or '2'.
        String uploaddwhereClause ;
        if (status1.equals("")){
            uploaddwhereClause = "uploadfilemime="+ DatabaseUtils.sqlEscapeString(mfiletype) +" AND uploadstatus="+ DatabaseUtils.sqlEscapeString(status);
        }else{
            uploaddwhereClause = "uploadfilemime="+ DatabaseUtils.sqlEscapeString(mfiletype) +" AND (uploadstatus="+ DatabaseUtils.sqlEscapeString(status) + " OR uploadstatus="+ DatabaseUtils.sqlEscapeString(status1) +")";
        }
        // Deleted directly when there is no loader, through the loader's executeAsync otherwise.
        if (loader==null){
            DbUploadInfo dbUploadInfo = new DbUploadInfo(mContext);
            try{
                dbUploadInfo.deleteUploadInfo(uploaddwhereClause);
            }catch(SQLException ex){
                ex.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            loader.executeAsync("UploadInfoDB", uploaddwhereClause, null);
        }
    }


    /**
     * this method is used to delete the items with the given status from the UploadDb
     */
    public static void delete_loader_withStatus(String mstatus){
        String uploaddwhereClause ;
        // Always goes through the loader.
        uploaddwhereClause = "uploadstatus="+ DatabaseUtils.sqlEscapeString(mstatus);
        loader.executeAsync("UploadInfoDB", uploaddwhereClause, null);
    }

    public static int getPathid(Uri mUri, Context mContext){
        // The context must be an Activity for managedQuery; any failure, including a context of
        // another type, gives 0.
        int pathid = 0;
        try{
            //-- Get the data path and id columns of the media row
            String[] mURIfilepath = {"_data", "_id"};
            Cursor uriCursor = ((Activity)mContext).managedQuery(mUri, mURIfilepath, null, null, null);
            uriCursor.moveToFirst();
            uriCursor.getString(uriCursor.getColumnIndexOrThrow("_data"));
            pathid = uriCursor.getInt(uriCursor.getColumnIndexOrThrow("_id"));
        }catch(Exception e){
            pathid = 0;
        }

        return pathid;
    }

    private static void sendBroadcastToBackupAll(Context mContext, int uploadRemaining, String uploadResult){
        Intent bintent  = new Intent();
        // Screens listening for this action get the remaining count and result, with the type
        // fixed to OtherFiles.
        bintent.setAction("com.dordero.android.ibackup.BackupallActivtiy.others");
        bintent.putExtra("uploadsleft", uploadRemaining);
        bintent.putExtra("uploadresult", uploadResult);
        bintent.putExtra("backuptype", "OtherFiles");
        mContext.sendBroadcast(bintent);
    }

    public static void sendBroadcastToBackupAllForPhoto(Context mContext, int uploadRemaining, String uploadResult, String backuptype){
        // Same broadcast for photos and videos, with the type supplied by the caller.
        Intent bintent  = new Intent();
        bintent.setAction("com.dordero.android.ibackup.BackupallActivtiy.photo");
        bintent.putExtra("uploadsleft", uploadRemaining);
        bintent.putExtra("uploadresult", uploadResult);
        bintent.putExtra("backuptype", backuptype);
        mContext.sendBroadcast(bintent);
    }

    public static void AddTouploadDb(final Context context, final ArrayList<String>items, Hashtable<String, ArrayList<String>>keys)
    {
        HashMapEntitiy mHashMapEntity=new HashMapEntitiy();
        // Each item is a local path; keys gives its list of id, destination, date taken and an
        // optional "isautoupload" marker, and items without an entry are skipped.
        for(int i=0; i < items.size(); i++){
            ArrayList<String> temlist = keys.get(items.get(i));
            if (temlist!=null){
                String filepath ="";
                filepath = items.get(i);
                Uri uri = Uri.fromFile(new File(filepath));
                String realfilepath = filepath;
                String uploadfilename = realfilepath.substring(realfilepath.lastIndexOf("/") + 1);
                String mimetype = Utility.getMimeTypeFromExtension(uploadfilename);
                String deletefrgalleryoridentifier = temlist.get(0);
                String uploaddestination = temlist.get(1);
                String stringdatetime = temlist.get(2);
                String autoupload="";
                // The auto-upload flag is "1" only when the list has exactly four entries and the
                // fourth reads isautoupload.
                if ((temlist.size() == 4) && (temlist.get(3).toString().equalsIgnoreCase("isautoupload"))){
                    autoupload = "1";
                }else {
                    autoupload = "0";
                }
                int tmporientation = Utility.rotationForImage( context, uri);
                String strorientation = "" + tmporientation;
                String uploadfilemd5 = "";
                // New accounts use the file size as checksum; others use the cached or freshly
                // computed thumbnail checksum, which stays empty when that fails.
                if (Utility.isAccountCreatedNewely(context)){
                    uploadfilemd5 = Utility.getFileSize(filepath);
                }else{
                    try{
                        if (localmd5.containsKey(uploaddestination+"/"+uploadfilename)){
                            uploadfilemd5 = getLocalMd5().get(uploaddestination+"/"+uploadfilename);
                        }else{
                            uploadfilemd5 = ThumbnailChecksum.computeChecksum(context, filepath, deletefrgalleryoridentifier, Utility.getMimeTypeFromExtension(filepath));
                            AddItemToLocalMd5(uploaddestination+"/"+uploadfilename, uploadfilemd5);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                boolean isexist = false;
                // New accounts skip a second file with the same checksum in the same destination
                // within this call; others check the upload table for a status "0" row with that
                // destination and checksum.
                if (Utility.isAccountCreatedNewely(context)){
                    if(mHashMapEntity.conatainsCommonpath(uploaddestination)){
                        ArrayList<String>uploadfilemd5list = mHashMapEntity.getMd5ChecklistForCommonPath(uploaddestination);
                        isexist =  uploadfilemd5list.contains(uploadfilemd5);
                        if (!isexist){
                            uploadfilemd5list.add(uploadfilemd5);
                            mHashMapEntity.addToMd5ChecklistForCommonPath(uploaddestination, uploadfilemd5list);
                        }
                    }
                    else{
                        ArrayList<String> tmpmd5List = new ArrayList<String>();
                        tmpmd5List.add(uploadfilemd5);
                        mHashMapEntity.addToMd5ChecklistForCommonPath(uploaddestination, tmpmd5List);
                        isexist = false;
                    }
                }
                else{
                    isexist = Utility.CheckUploadFileExists_uploadPathChecksumCheck(context, uploaddestination, uploadfilemd5, "0");
                }

                // Asked for every item; its result matters only for auto-upload rows, which are
                // queued only when it is false.
                boolean isavailable = Utility.UpdateUploadDb_formd5(context, uploadfilename, uploaddestination);
                if (!isexist){
                    //Auto upload files check logic start
                    if (autoupload.equalsIgnoreCase("1")){
                        // Auto-upload rows are queued only while StopAutoUpload is true and the
                        // stop flag for the file's type is false.
                        boolean printFile = true;
                        if (UtilityBackupAll.getAutoCameraStatus()){
                            if ((mimetype.indexOf("image") != -1) && !UtilityBackupAll.getPhotoStatus()){
                                printFile = true;
                            }else if ((mimetype.indexOf("video") != -1) && !UtilityBackupAll.getVideoStatus()){
                                printFile = true;
                            }else{
                                printFile = false;
                            }
                        }else{
                            printFile = false;
                        }
                        if (printFile){
                            if (!isavailable){
                                ArrayList<String> tmplist = new ArrayList<String>();
                                tmplist.add(uploadfilename);//uploadfilename
                                tmplist.add(filepath);//uploadfilepath
                                tmplist.add(uploaddestination);//uploaddestpath
                                tmplist.add(strorientation);//uploadOrientation
                                tmplist.add(Utility.getFileSize(filepath));//uploadfilesize
                                tmplist.add("0");//uploadstatus
                                // A missing date is replaced by the current time.
                                if (stringdatetime==null || stringdatetime.equals("")){
                                    stringdatetime = Utility.getCurrentTimeinlong().toString();
                                }
                                tmplist.add(stringdatetime);//stringdatetime
                                tmplist.add("1");//isbackupall

                                if ((mimetype.indexOf("image") != -1)){
                                    tmplist.add("0");
                                }else{
                                    tmplist.add("1");
                                }
                                tmplist.add(uploadfilemd5);//uploadfilemd5
                                tmplist.add(context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("username", ""));//uploadusername
                                tmplist.add(autoupload);//uploadautoupload
                                insertDataToUploadTable_loader(tmplist, context);
                            }
                        }
                    }else{
                        ArrayList<String> tmplist = new ArrayList<String>();
                        tmplist.add(uploadfilename);//uploadfilename
                        tmplist.add(filepath);//uploadfilepath
                        tmplist.add(uploaddestination);//uploaddestpath
                        tmplist.add(strorientation);//uploadOrientation
                        tmplist.add(Utility.getFileSize(filepath));//uploadfilesize
                        tmplist.add("0");//uploadstatus
                        if (stringdatetime==null || stringdatetime.equals("")){
                            stringdatetime = Utility.getCurrentTimeinlong().toString();
                        }
                        tmplist.add(stringdatetime);//stringdatetime
                        tmplist.add("1");//isbackupall

                        if ((mimetype.indexOf("image") != -1)){
                            tmplist.add("0");
                        }else{
                            tmplist.add("1");
                        }
                        tmplist.add(uploadfilemd5);//uploadfilemd5
                        tmplist.add(context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("username", ""));//uploadusername
                        tmplist.add(autoupload);//uploadautoupload
                        insertDataToUploadTable_loader(tmplist, context);
                    }
                }
            }
        }
        // Clears the selective checksum map and starts the upload service even when nothing was
        // queued.
        clearMd5Selectivelist();
        startUploadService(context);
    }

    public static void setProgress__other_cancel(boolean progress_cancel){
        isprogressothercancel = progress_cancel;
    }

    public static boolean getProgress_other_cancel(){
        return isprogressothercancel;
    }

    public static void setProgress_cancel(boolean progress_cancel){
        isprogresscancel = progress_cancel;
    }

    public static boolean getProgresscancel(){
        return isprogresscancel;
    }
	
	
	/**
	 * isprogressvideocancel
	 * 
	 * */
	public static void setProgress_video_cancel(boolean flag){
		isprogressvideocancel=flag;
	}
	public static boolean getProgress_videocancel(){
		return isprogressvideocancel;
	}

	/**
	 * callmd5tree
	 * 
	 * */
	public static void setCallmd5tree(boolean flag) {
		callmd5tree = flag;
	}

	public static boolean getCallmd5tree() {
		return callmd5tree;
	}

	/**
	 * StopContactService
	 * 
	 * */

	public static void setContactStatus(boolean flag) {
		StopContactService = flag;
	}

	public static boolean getContactStatus() {
		return StopContactService;
	}

	/**
	 * StopCalendarService
	 * 
	 * */

	public static void setCalendarStatus(boolean flag) {
		StopCalendarService = flag;
	}

	public static boolean getCalendarStatus() {
		return StopCalendarService;
	}

	/**
	 * StopPhotoService
	 * 
	 * */

	public static void setPhotoStatus(boolean flag) {
		// Read by the photo scans on each row, so setting it true ends a running scan; Backupnext
		// clears it when photos start.
		StopPhotoService = flag;
	}

	public static boolean getPhotoStatus() {
		return StopPhotoService;
	}
	
	/**
	 * StopVideoService
	 * 
	 * */

	public static void setVideoStatus(boolean flag) {
		// Read by the video scans on each row; Backupnext clears it when videos start.
		StopVideoService = flag;
	}

	public static boolean getVideoStatus() {
		return StopVideoService;
	}

	/**
	 * StopSmsService
	 * 
	 * */

	public static void setSmsStatus(boolean flag) {
		StopSmsService = flag;
	}

	public static boolean getSmsStatus() {
		return StopSmsService;
	}

	/**
	 * StopCallLogsService
	 * 
	 * */

	public static void setCallLogsStatus(boolean flag) {
		StopCallLogsService = flag;
	}

	public static boolean getCallLogsStatus() {
		return StopCallLogsService;
	}

	/**
	 * StopAutoUpload -both camera photo and videos
	 * 
	 * */

	public static void setAutoCameraStatus(boolean flag) {
		StopAutoUpload = flag;
	}

	public static boolean getAutoCameraStatus() {
		return StopAutoUpload;
	}

	/**
	 * StartAutoPhotoUpload
	 * 
	 * */

	public static void setAutoCameraPhotosStatus(boolean flag) {
		StartAutoPhotoUpload = flag;
	}

	public static boolean getAutoCameraPhotosStatus() {
		return StartAutoPhotoUpload;
	}

	/**
	 * StartAutoVideoUpload
	 * 
	 * */

	public static void setAutoCameraVideosStatus(boolean flag) {
		StartAutoVideoUpload = flag;
	}

	public static boolean getAutoCameraVideosStatus() {
		return StartAutoVideoUpload;
	}

	/**
	 * StopOtherfilesService
	 * 
	 * */

	public static void setOtherfileStatus(boolean flag) {
		// Read by the directory walk and the other-file inserts, so setting it true ends them
		// early.
		StopOtherfilesService = flag;
	}

	public static boolean getOtherfileStatus() {
		return StopOtherfilesService;
	}

	/**
	 * StopMusicService
	 * 
	 * */

	public static void setMusicStatus(boolean flag) {
		// Read by both music scans on each row.
		StopMusicService = flag;
	}

	public static boolean getMusicStatus() {
		return StopMusicService;
	}

	public static void setOtherfilesListwithDestPath(ArrayList<String> otherfilespath,String destpath){

		if(otherfiles_withpath!=null){
			// Every path gets the same destination; a path given again keeps the latest one.
			for(int i=0;i<otherfilespath.size();i++){
				otherfiles_withpath.put(otherfilespath.get(i), destpath);
			}
		}
	}
	public static HashMap<String, String> getOtherfiles_withpathList(){
		return otherfiles_withpath;
	}
	public static void clearOtherfilesList_withpath(){
		otherfiles_withpath.clear();
	}

	public static void setOtherfilesListNew(ArrayList<String> filepath) {
		// Stores the caller's list, so clearOtherfilesList empties that list too.
		otherfilesupload = filepath;
	}
	public static void setOtherfilesFromAccessRestore(ArrayList<String> filepath) {
		otherfilesfromaccesrestore = filepath;
	}

	public static void setCheckUncheck(int ischeckall) {
		isforCheckUnchek = ischeckall;
	}

	public static void setAllFilesPaths(ArrayList<String> filepath) {
		allFilesPath = filepath;
	}
	public static void setSelectAllPaths(ArrayList<String> filepath) {
		selectAllpath = filepath;
	}
	public static void setSelectSelectAllCount(int count) {
		selectAllCount = count;
	}
	
	public static void setSelectAllCountfromBackupAll(int count) {
		selectAllCountfromBkp = count;
	}

	public static ArrayList<String> getOtherfiles() {
		return otherfilesupload;
	}
	public static ArrayList<String> getOtherfilesFromAccesRestore() {
		return otherfilesfromaccesrestore;
	}

	public static ArrayList<String> getAllFilesPaths() {
		return allFilesPath;
	}
	
	public static ArrayList<String> getUploadPaths(Context context,String status,String filetype) {
		// Local paths of upload rows with the given status and file type, in cursor order.
		ArrayList<String> path=new ArrayList<String>();
	    
		Cursor foldersCursor = Utility.getFilesForUpload_status_filetype(context,status,filetype);	
		if (foldersCursor != null ) {
		    if(foldersCursor.getCount()>0){
		    	foldersCursor.moveToFirst();
		    	do {
		    		path.add(foldersCursor.getString(foldersCursor.getColumnIndex("uploadfilepath")));
		    	} while (foldersCursor.moveToNext());
		    }	
		}
		if(foldersCursor!=null)
			foldersCursor.close();
		return path;
	}
	
	/**
	 * The argument order here is file type then status, the reverse of getUploadPaths; both pass
	 * status first to Utility.
	 */
	public static int getUploadCount(Context context,String filetype,String status) {
		int count=0;
		Cursor foldersCursor = Utility.getFilesForUpload_status_filetype(context,status,filetype);	
		if (foldersCursor != null ) {
		    if(foldersCursor.getCount()>0){
		    	count=foldersCursor.getCount();
		    }	
		}
		if(foldersCursor!=null){
			if(!foldersCursor.isClosed())
				foldersCursor.close();
		}
		return count;
	}
	
	public static ArrayList<String> getSelectAllPaths() {
		return selectAllpath;
	}
	public static int getforCheckUnchek() {
		return isforCheckUnchek;
	}
	public static int getselectAllCount() {
		return selectAllCount;
	}
	/*
	 * @selectAllCountfromBkp
	 */
	public static int getselectAllCountfrmBkp() {
		return selectAllCountfromBkp;
	}

	public static void clearOtherfilesList() {
		otherfilesupload.clear();
	}
	public static void clearOtherfilesFromAccessRestore() {
		otherfilesfromaccesrestore.clear();
	}

	public static void setPhotoidList(
			Hashtable<String, ArrayList<String>> listpathId) {
		pathidPhoto = listpathId;
	}

	public static Hashtable<String, ArrayList<String>> getPhotosidList() {
		return pathidPhoto;
	}
	public static void clearPhotosidList() {
		pathidPhoto.clear();
	}

	public static void setVideosidList(
			Hashtable<String, ArrayList<String>> listpathId) {
		pathidVideo = listpathId;
	}

	public static Hashtable<String, ArrayList<String>> getVideosidList() {
		return pathidVideo;
	}
	public static void clearVideosidList() {
		pathidVideo.clear();
	}
  
    public static void removeAutoUploadFiles(Context context) {
	
	SharedPreferences settings = context.getSharedPreferences(
			Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
	Cursor getuploadDataCursor=null;
	// Only when the per-user UploadVideo preference contains enable: if any video rows have status
	// "3", those rows are removed and Videos leaves the backup set.
	if(settings.getString("UploadVideo", "").contains("enable")){
		getuploadDataCursor=Utility.getFilesForUpload_status_filetype(context,"3","1");
			if(getuploadDataCursor!=null){
			  if(getuploadDataCursor.getCount()>0){
					Utility.removeAllAutoUploadswithStatus(context, "3", "", "1");
					removefromPrefSet(context, "Videos");
			  }
			}
			if(getuploadDataCursor!=null)
				getuploadDataCursor.close();
	}
  }

  public static ArrayList<String> getAllBucketList(Cursor cursor,String Path) {
        ArrayList<String> getBucketlist=new ArrayList<String>();
		// The cursor must already be on its first row, since the loop reads before it moves. Each
		// bucket path is added once: path /dev123/Photos and bucket Camera give
		// /dev123/Photos/Camera.
		int BucketNm = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
		do {
			String BucketNmString = cursor.getString(BucketNm);
			if(Path.endsWith("/")){
		    	if(!getBucketlist.contains(Path+""+BucketNmString))
		    		getBucketlist.add(Path+""+BucketNmString);
		      }
		    else{
		    	if(!getBucketlist.contains(Path+"/"+BucketNmString))
		    		getBucketlist.add(Path+"/"+BucketNmString);
		     }
		} while (cursor.moveToNext());
        return getBucketlist;
  }
  
  public static ArrayList<String> getAllBucketPathLists(Cursor cursorinter,String pathinter,Cursor cursorexter,String pathexter){
	  // Internal buckets first, then external ones, each path added once across both.
	  ArrayList<String> getAllPath=new ArrayList<String>(); 	
	  // for internal sdcard
	  if(cursorinter!=null){
	  	if(cursorinter.getCount()>0){
			
			cursorinter.moveToFirst();
			int BucketNm = cursorinter.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);

			do {
				String BucketNmString = cursorinter.getString(BucketNm);
				if(pathinter.endsWith("/")){
			    	if(!getAllPath.contains(pathinter+""+BucketNmString))
			    		getAllPath.add(pathinter+""+BucketNmString);
			      }
			    else{
			    	if(!getAllPath.contains(pathinter+"/"+BucketNmString))
			    		getAllPath.add(pathinter+"/"+BucketNmString);
			     }
				
			} while (cursorinter.moveToNext());

		}		
	  }

	  // for external sdcard
	  if(cursorexter!=null){
		  if(cursorexter.getCount()>0){
			
			cursorexter.moveToFirst();
			int BucketNm = cursorexter.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);

			do {
				String BucketNmString = cursorexter.getString(BucketNm);
				if(pathexter.endsWith("/")){
			    	if(!getAllPath.contains(pathexter+""+BucketNmString))
			    		getAllPath.add(pathexter+""+BucketNmString);
			      }
			    else{
			    	if(!getAllPath.contains(pathexter+"/"+BucketNmString))
			    		getAllPath.add(pathexter+"/"+BucketNmString);
			     }
				
			} while (cursorexter.moveToNext());

		}		
	  }
	  
	  return getAllPath;
	  
  }
  public static void setuploadList(String selpath, String bucketDisPlName,String foldername) {
		// Both branches store the same pair, and the shared map is filed under q, which then grows
		// by one.
		if(bucketDisPlName.endsWith("/")){
	    	listtoupload.put(selpath, foldername);
	     }
	    else{
	    	listtoupload.put(selpath, foldername);
	     }
		listtouploadWithPath.put(""+q, listtoupload);
		q++;
	}
	
	/*
	 * @getimageid
	 * @return int id
	 */
	
	public static int getimageid(Context context,Uri uri) {
		try {
		String[] projection = { MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns._ID};
		// The context must be an Activity; any failure returns 0.
		Cursor cursor = ((Activity) context).managedQuery(uri, projection, null,
                null, null);
        cursor.moveToFirst();
        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
        
        return  cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
		}catch(Exception e){
			return 0;
		}
       
	}
  /*
   * method is used to create hashcode of xml file
   * @param filepath
   * @return hashcode
   * 
   */
public static String getHashCode(String filepath) {		
	// read xml file data into a string
	BufferedReader reader = null;
		try {
			// A missing file leaves reader null, the read below then fails and is caught, and the
			// hash of an empty text is returned.
			reader = new BufferedReader( new FileReader(new File(filepath)));
		} catch (FileNotFoundException e1) {
		
			e1.printStackTrace();
		}
		String         line = null;
		StringBuilder  stringBuilder = new StringBuilder();
		try{
		// Lines are trimmed and joined without separators, so changes only in indentation or line
		// breaks give the same hash.
		while( ( line = reader.readLine() ) != null ) {
		    stringBuilder.append( line.trim() );
		}

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(reader != null)
					reader.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}	

		stringBuilder.toString().hashCode();
		
		// Decimal text of String.hashCode, which can be negative.
		return stringBuilder.toString().hashCode()+"";
	}
/*
 * create a entry for uploading xml file.
 * 
 */
public static void uploadxmlHashcodeToUploadDB(Context context,
		String hashautobkp_filepath, String bkppath,String Idfor_backupall) {
	
	// Row for an XML backup file: status "1", type "xml", and the given id in the checksum column.
	String fsize = Utility.getFileSize(hashautobkp_filepath);
	String filenamestring = hashautobkp_filepath.substring(hashautobkp_filepath.lastIndexOf("/") + 1);
	ArrayList<String> Huploaddetailslist=new ArrayList<String>();
	Huploaddetailslist.add(filenamestring);
	Huploaddetailslist.add(hashautobkp_filepath);
	Huploaddetailslist.add(bkppath);
	Huploaddetailslist.add("0");
	Huploaddetailslist.add(fsize);
	Huploaddetailslist.add("1");
	Huploaddetailslist.add(Utility.getCurrentTimeinlong().toString());
	Huploaddetailslist.add("1");
	Huploaddetailslist.add("xml");
	Huploaddetailslist.add(Idfor_backupall);
	Huploaddetailslist.add(context.getSharedPreferences(
			"IBackupPrefFile", Context.MODE_PRIVATE).getString("username", ""));
	Huploaddetailslist.add("0");
	insertDataToUploadTable_loader(Huploaddetailslist,context);		
}

public static void showVideoGallery(Context cntx){
	// Opens the album list for the device's Videos root, marked as launched from backup all.
	String currentpath = "/"+ Utility.getdeviceModel_deviceId(cntx)+ "/" + "Videos";
	Intent n = new Intent(cntx, AlbumListDailogActivity.class);
	n.putExtra("drivepath", currentpath);
	n.putExtra("drivename", "");
	n.putExtra("displaytype", "video");
	n.putExtra("launchedFrom", "backupall");	
	cntx.startActivity(n);

}
public static void showPhotoGallery(Context cntx){
	String currentpath = "/"+ Utility.getdeviceModel_deviceId(cntx)+ "/" + "Photos";
	Intent n = new Intent(cntx, AlbumListDailogActivity.class);
	n.putExtra("drivepath", currentpath);
	n.putExtra("drivename", "");
	n.putExtra("displaytype", "photo");
	n.putExtra("launchedFrom", "backupall");	
	cntx.startActivity(n);

}
/*
 *  clearnotification
 */
public static void clearNotification(Context context,int notifcationid,String progterminated,int ColumFileType){
	
	NotificationManager mNotificationManager = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);
	// Cancels the notification, refreshes the screens and blanks the passcode preference.
	mNotificationManager.cancel(notifcationid);
	Utility.sendbroadcastForUpdate(context);
	
	SharedPreferences settingsPasscode =context.getSharedPreferences("IBackupPrefFile",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settingsPasscode.edit();
		editor.putString("showPasscode", " ");
		editor.commit();
	String  intentForstr=settingsPasscode.getString("currentbackup", "");
	
	// Moves the chain on from the given column only when the stopped category is still the current
	// one.
	if(intentForstr.equalsIgnoreCase(progterminated)){
		Backupnext(context, Utility.getbackupNext(context,ColumFileType));
		
	}
}

/*
 * to interchange between contact list - hashkeys
 * 
 */

	public static void sethashkeyContact(String hashkey) {
		hashKeyContact = hashkey;
	}
	
	public static String getHashkeyContact() {
		return hashKeyContact;
	}
	
	public static void clearHashkeyContact(){
		hashKeyContact="";

	}
	
/*
 * to interchange between Calendar list - hashkeys
 * 
 */	
	public static void sethashkeyCalendar(String hashkey) {
		hashKeyCalendar = hashkey;
	}
	
	public static String getHashkeyCalendar() {
		return hashKeyCalendar;
	}
	public static void clearHashkeyCalenadar(){
		hashKeyCalendar="";

	}
	
/*
 * to interchange between SMS list - hashkeys
 * 
 */

	public static void sethashkeySms(String hashkey) {
		hashKeySms = hashkey;
	}

	public static String getHashkeySms() {
		return hashKeySms;
	}
	
	public static void clearHashkeySms(){
		hashKeySms="";

	}
	
/*
 * to interchange between CallLogs list - hashkeys
 * 
 */
	public static void sethashkeyCalllogs(String hashkey) {
		hashKeyCalllogs = hashkey;
	}

	public static String getHashkeyCalllogs() {
		return hashKeyCalllogs;
	}
	public static void clearHashkeyCalllogs(){
		hashKeyCalllogs="";

	}
/*
 * to interchange between Contact status - text
 * 
 */
	public static void setTextContact(String status) {
		textContact = status;
	}
	
	public static String getTextContact() {
		return textContact;
	}
/*
 * to interchange between Calendar status - text
 * 
 */
	public static void setTextCalendar(String status) {
		textCalendar = status;
	}
	
	public static String getTextCalendar() {
		return textCalendar;
	}
/*
 * to interchange between Calllogs status - text
 * 
 */
	public static void setTextCalllogs(String status) {
		textCalllogs = status;
	}
	
	public static String getTextCalllogs() {
		return textCalllogs;
	}
/*
 * to interchange between SMS status - text
 * 
 */
	public static void setTextSms(String status) {
		textSMS = status;
	}
	public static String getTextSms() {
		return textSMS;
	}
/*
 * to interchange between Photos status - text
 * 
 */
	public static void setTextPhoto(String status) {
		textPhotos = status;
	}
	public static String getTextPhoto() {
		return textPhotos;
	}
/*
 * to interchange between Video status - text
 * 
 */
	public static void setTextVideo(String status) {
		textVideos = status;
	}
	public static String getTextVideo() {
		return textVideos;
	}
/*
 * to interchange between Others status - text
 * 
 */
	public static void setTextothers(String status) {
		textOtherFiles = status;
	}
	public static String getTextothers() {
		return textOtherFiles;
	}
/*
 * to interchange between music status - text
 * 
 */
	public static void setTextMusic(String status) {
		textMusic = status;
	}
	public static String getTextMusic() {
		return textMusic;
	}
	/*
	 *******************************progressbar ****************************/
/*
 * to interchange between contact status - progressbar
 * 
 */
	
	public static void setprogressbarContact(boolean flag) {
		progressContact = flag;
	}
	
	public static boolean getprogressbarContact() {
		return progressContact;
	}

/*
 * to interchange between calendar status - progressbar
 * 
 */
	
	public static void setprogressbarCalendar(boolean flag) {
		progressCalendar = flag;
	}
	
	public static boolean getprogressbarCalendar() {
		return progressCalendar;
	}
/*
 * to interchange between photo status - progressbar
 * 
 */
	
	public static void setprogressbarPhoto(boolean flag) {
		progressphoto = flag;
	}
	
	public static boolean getprogressbarPhoto() {
		return progressphoto;
	}
/*
 * to interchange between video status - progressbar
 * 
 */
	public static void setprogressbarVideo(boolean flag) {
		progressvideo = flag;
	}
	
	public static boolean getprogressbarVideo() {
		return progressvideo;
	}
/*
 * to interchange between call logs status - progressbar
 * 
 */
	
	public static void setprogressbarCallLogs(boolean flag) {
		progressCalllogs = flag;
	}
	
	public static boolean getprogressbarCallLogs() {
		return progressCalllogs;
	}
/*
 * to interchange between SMS status - progressbar
 * 
 */
	public static void setprogressbarSms(boolean flag) {
		progressSMS = flag;
	}
	
	public static boolean getprogressbarSms() {
		return progressSMS;
	}
/*
 * to interchange between Others status - progressbar
 * 
 */
	public static void setprogressbarOthers(boolean flag) {
		progressOthers = flag;
	}
	
	public static boolean getprogressbarOthers() {
		return progressOthers;
	}
	
	/*
	 * to interchange between Music status - progressbar
	 * 
	 */
		public static void setprogressbarMusic(boolean flag) {
			progressMusic = flag;
		}
		
		public static boolean getprogressbarMusic() {
			return progressMusic;
		}
/*
 * to interchange between photo count
 * 
 * */
		public static void setcountPhoto(String photocount) {
			countPhoto = photocount;
		}
		
		public static String getcountPhoto() {
			return countPhoto;
		}

/*
 * to interchange between Video count
 * 
 * */
		public static void setcountVideo(String videocount) {
			countVideo = videocount;
		}
		
		public static String getcountVideo() {
			return countVideo;
		}	
	
/*
 * to interchange between others count
 * 
 * */
		
		public static void setcountothers(String otherscount) {
			countOthers = otherscount;
		}
		
		public static String getcountothers() {
			return countOthers;
		}
		
	/*
	 * to interchange between music count
	 * 
	 * */
			
			public static void setcountMusic(String musiccount) {
				countMusic = musiccount;
			}
			
			public static String getcountMusic() {
				return countMusic;
			}
/*
 * for getting status text of backup progress 
 * 
 * */
		
		public static String gettext_Type(String type){
			
			// The type is a numeric id, 0 contacts to 7 other files; text that is not a number
			// throws NumberFormatException, and other numbers give an empty string.
			switch (Integer.valueOf(type)) {

			case 0:
				return getTextContact();

			case 1:
				return getTextCalendar();

			case 2:
				return getTextSms();

			case 3:
				return getTextCalllogs();

			case 4:
				return getTextPhoto();

			case 5:
				return getTextVideo();

			case 6:
				return getTextMusic();
			
			case 7:
				return getTextothers();

			default:
				return "";
			}

		}
		/*
		 * for setting status of backup progress 
		 * 
		 * */
		public static void settext_Type(String backupAll_type,String message) {
			// Takes the category name and maps it to its id through Utility; an id outside 0 to 7
			// changes nothing.
			switch (Utility.getidFor_backupAll_int(backupAll_type)) {

			case 0:
				setTextContact(message);
				break;

			case 1:
				setTextCalendar(message);
				break;

			case 2:
				setTextSms(message);
				break;

			case 3:
				setTextCalllogs(message);
				break;

			case 4:
				setTextPhoto(message);
				break;

			case 5:
				setTextVideo(message);
				break;
					
			case 6:
				setTextMusic(message);
				break;

			case 7:
				setTextothers(message);
				break;
				
			}
		}
		
		/*
		 * for setting progress bar status of backup progress 
		 * */
		public static void setProgress_Type(String type,Boolean flag){
			// Maps the name to its id text through Utility, then parses it; ids outside 0 to 7 are
			// ignored.
			switch (Integer.valueOf(Utility.getidFor_backupAll(type))) {

			case 0:
				setprogressbarContact(flag);
				break;

			case 1:
				setprogressbarCalendar(flag);

				break;

			case 2:
				setprogressbarSms(flag);

				break;

			case 3:
				setprogressbarCallLogs(flag);

				break;

			case 4:
				setprogressbarPhoto(flag);
				break;

			case 5:
				setprogressbarVideo(flag);
				break;
			case 6:
				setprogressbarMusic(flag);
				break;
			case 7:
				setprogressbarOthers(flag);
				break;
			}
		}
		
		/*
		 * for getting progress bar status of backup progress 
		 * 
		 * */
		public static boolean getProgress_Type(String backupType){
			// Takes a numeric id; unknown ids give false.
			switch (Integer.valueOf(backupType)) {

			case 0:

				return getprogressbarContact();

			case 1:
				return getprogressbarCalendar();

			case 2:
				return getprogressbarSms();

			case 3:

				return getprogressbarCallLogs();

			case 4:
				return getprogressbarPhoto();

			case 5:
				return getprogressbarVideo();
			case 6:
				return getprogressbarMusic();
			case 7:
				return getprogressbarOthers();
			default:
				return false;
			}
		}

	/**
	 * Only ids 4 to 7 have counts; others give an empty string.
	 */
	public static String getCount_Type(String id_type) {
		int id_type_int = Integer.valueOf(id_type);
		switch (id_type_int) {
		case 4:
			return getcountPhoto();

		case 5:
			return getcountVideo();

		case 6:
			return getcountMusic();

		case 7:
			return getcountothers();
		}
		return "";

	}

	public static void setcount_Type(String id_type_String, String count) {
		// The name is mapped to an id through Utility; only 4 to 7 are stored.
		int id_type = Utility.getidFor_backupAll_int(id_type_String);
		switch (id_type) {
		case 4:
			setcountPhoto(count);
			break;
		case 5:
			setcountVideo(count);
			break;
		case 6:
			setcountMusic(count);
			break;
		case 7:
			setcountothers(count);
			break;
		}
	}
	
	public static void setBackupSet(Set<String> shared) {
		// Merges into the current set, making a new one after ClearBackupall set it to null.
		if (set == null) {
			set = new HashSet<String>();
		}
		Iterator<String> ite = shared.iterator();
		while (ite.hasNext()) {
			set.add(ite.next());
		}
	}

	/**
	 * Returns the backup set itself, or an empty set if it is null.
	 */
	public static Set<String> getBackupSet() {
		if (set != null) {
			return set;
		}
		return new HashSet<String>();
	}

	public static void addToBackupSet(String element) {
		try {
			if (set != null && !set.contains(element)) {
				set.add(element);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	public static void removeFromBackupSet(String element) {
		if (set != null && set.contains(element)) {
			set.remove(element);
		}
	}
	
	public static void setScheduleBackupSet(HashSet<String> shared) {
		
		// Keeps the caller's set itself.
		scheduleSet = shared;
	}

	/**
	 * Returns the schedule set itself, or an empty set if it is null.
	 */
	public static Set<String> getScheduleBackupSet() {
		if (scheduleSet != null) {
			return scheduleSet;
		}
		return new HashSet<String>();
	}

	public static void addToScheduleBackupSet(String element) {
		if (scheduleSet != null && !scheduleSet.contains(element)) {
			scheduleSet.add(element);
		}
	}

	public static void removeFromScheduleBackupSet(String element) {
		if (scheduleSet != null && scheduleSet.contains(element)) {
			scheduleSet.remove(element);
		}
	}

	
	
	public static void ClearBackupall() {
		// Resets the in-memory state to its startup values: the path tables and checksum lists are
		// emptied, stop, progress and status values reset, and the backup set set to null.
		if (pathidPhoto != null) {
			pathidPhoto.clear();
		}
		if (pathidVideo != null) {
			pathidVideo.clear();
		}
		set =null;
		StopContactService = false;
		StopCalendarService = false;

		StopPhotoService = false;
		StopVideoService = false;

		StopSmsService = false;
		StopCallLogsService = false;

		StopOtherfilesService = false;
		StopAutoUpload = false;

		textContact = "Waiting for Upload...";
		textCalendar = "Waiting for Upload...";

		textPhotos = "";
		textVideos = "";

		textCalllogs = "Waiting for Upload...";
		textSMS = "Waiting for Upload...";
		textOtherFiles = "Waiting for Upload...";
		// The music text goes back to the waiting text, though it starts out empty.
		textMusic = "Waiting for Upload...";

		UtilityBackupAll.progressphoto=false;
		UtilityBackupAll.progressvideo=false;
		UtilityBackupAll.progressContact=false;
		UtilityBackupAll.progressCalendar=false;
		UtilityBackupAll.progressCalllogs=false;
		UtilityBackupAll.progressSMS=false;		
		UtilityBackupAll.progressOthers=false;
		UtilityBackupAll.progressMusic=false;
		
		countPhoto ="";
		countVideo ="";
		countOthers="";
		countMusic="";
		UtilityBackupAll.ScheduleContactStatus="No backup scheduled";
		UtilityBackupAll.ScheduleCalendarStatus="No backup scheduled";
		UtilityBackupAll.ScheduleCallLogsStatus="No backup scheduled";
		UtilityBackupAll.ScheduleSMSStatus="No backup scheduled";
		UtilityBackupAll.totalPhotosUploaded="No backup scheduled";
		UtilityBackupAll.totalVideosUploaded="No backup scheduled";
		UtilityBackupAll.ScheduleOtherFileStatus="No backup scheduled";
		UtilityBackupAll.totalMusicUploaded="No backup scheduled";
		clearMd5Autolist();
		clearMd5Apklist();
		clearMd5Checklist();
		clearMd5Selectivelist();
		clearMd5Musiclist();
	}
	private static void getMd51(ArrayList<String> al) {
	// Reads preferences through ForphotoUploadContext, so addDataForUpload must run first.
	SharedPreferences sp = ForphotoUploadContext
				.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		String password = sp.getString("password", "");
		String servername = sp.getString("servername", "");
		String pvtkey = sp.getString("encpassword", "");
		if (pvtkey != null && !pvtkey.equalsIgnoreCase("")) {
			pvtkey = Utility.getDecryptedPvtKey(ForphotoUploadContext, pvtkey);
		}
		// Each listed folder is posted to getMD5List, and the server checksums land in a fresh
		// md5CheckALL.
		final String cpUrl = "https://" + servername + "/sc/evs/getMD5List";
		md5CheckALL=new HashMap<String, String>();
		for (int i = 0; i < al.size(); i++) {
			// The body runs while at least one of the photo and video stop flags is false.
			if(!getPhotoStatus() || !getVideoStatus()){
					String listpath = al.get(i) ;
					InputStream is = null;
					ByteArrayOutputStream baos = null;
					try {
						is = OpenHttpConnectionForMd5List(cpUrl, username,	password, listpath + "/", pvtkey);
						baos = new ByteArrayOutputStream();
						int read;
						byte[] buffer = new byte[8192];
						while ((read = is.read(buffer)) >= 0) {
							baos.write(buffer, 0, read);
						}
						String result = new String(baos.toByteArray(), "UTF-8");

						if (!result.trim().equals("")) {
							XmlResponseHandler parser = new XmlResponseHandler(8,ForphotoUploadContext);
							parser.parseString(result);
							if (parser.getResult().equalsIgnoreCase("SUCCESS")) {
								ArrayList<Hashtable<String, String>> TotalList = parser.getItems();
								boolean ismd5=parser.getMd5Flag();
								ArrayList<String> md5list=new ArrayList<String>();
								// the first entry of the list is skipped
								for (int j = 0; j < TotalList.size(); j++) {
									// The first item of the parsed list is skipped, as in the
									// other list readers in this class.
									if (j == 0) {
										continue;
									}
									Hashtable<String, String> serverFile = TotalList.get(j);
									if(ismd5){
										String md5key = serverFile.get("md5");
										String md5value = serverFile.get("name");
										md5list.add(md5key);
										// Stored as folder plus name to checksum.
										UtilityBackupAll.addToMd5Checklist(md5key,listpath + "/"+ md5value);
									}else{
										String resname=serverFile.get("resname");
										String sizeUpload = serverFile.get("size");
										boolean status =Utility.getStatusFromFilenameAndFilepath(ForphotoUploadContext, resname, listpath);
										if(status){
											continue;
										}
										String mimeTypeUpload = Utility.getMimeTypeFromExtension(resname);
										ArrayList<String> listFileArray=new ArrayList<String>();
										listFileArray.add(resname);
										listFileArray.add("test");
										listFileArray.add(listpath);
										listFileArray.add("0");
										listFileArray.add("0");
										listFileArray.add("1");
										long currentTimeLong = Utility.getCurrentTimeinlong();
										listFileArray.add(currentTimeLong +"");
										listFileArray.add("0");
										String type = mimeTypeUpload;
										if(type.indexOf("image") != -1){
											listFileArray.add("0");// image
										}
										else{
											listFileArray.add("1");// not an image
										}
										listFileArray.add("123");
										SharedPreferences prefs = ForphotoUploadContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
										String uidName= prefs.getString("username", "");
										listFileArray.add(uidName);
										listFileArray.add("0");
									}
								}
							}
						}
					} catch (ClientProtocolException e) {
						try {
							is.close();
							baos.close();;
						} catch (Exception e1) {
						}
					} catch (IOException io) {
						try {
							is.close();
							baos.close();;
						} catch (Exception e1) {
						}
					} catch (Exception e) {
						try {
							is.close();
							baos.close();;
						} catch (Exception e1) {
						}
					}finally{
						// Every path ends by closing both streams, ignoring errors from streams
						// never opened.
						try {
							is.close();
							baos.close();;
						} catch (Exception e1) {
						}
					}
			}
		}
	}
	private static InputStream OpenHttpConnectionForMd5List(String url,
			String uid, String pwd,String Relpath,String pvtkey) throws IOException {
		InputStream in = null;
		try {

			// Posts uid, pwd and the folder as p, plus pvtkey when a key is given; needs con for
			// the socket factory.
			String postData = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8")+"&p="+URLEncoder.encode(Relpath, "UTF-8");
			if(pvtkey.length()>0){
				postData = postData + "&pvtkey="+ URLEncoder.encode(pvtkey, "UTF-8");
			}
			URL httpurl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) httpurl.openConnection();
			try {
				conn.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(con
								.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(con.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(con.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(con.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(con.getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(postData);
			wr.flush();
			wr.close();
			in = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			InputStream inStr = in;
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				inStr = new GZIPInputStream(in);
			}
			in = inStr;
		} catch (ClientProtocolException e) {

			throw new ClientProtocolException(e.getMessage());

		} catch (IOException e) {

			// Any I/O failure, the certificate ones included, becomes "No Internet Connection".
			throw new IOException("No Internet Connection");
		}

		return in;
	}
	public static void addToMd5Checklist(String md5key,String md5value){
		// The second argument becomes the key, so entries map path to checksum.
		UtilityBackupAll.md5CheckALL.put(md5value, md5key);
	}
	public static HashMap<String, String> getmd5List() {
		return md5CheckALL;
	}
	public static void clearMd5Checklist(){
		UtilityBackupAll.md5CheckALL.clear();
	}
	public static void addToMd5_otherfiles(String md5key,String md5value){
		// Same order for other files: path to checksum.
		UtilityBackupAll.md5_otherfiles.put(md5value, md5key);
	}
	public static HashMap<String, String> getmd5_otherfiles() {
		return md5_otherfiles;
	}
	public static void clearMd5_otherfiles(){
		UtilityBackupAll.md5_otherfiles.clear();
	}
	public static void addToMd5Autolist(String md5key,String md5value){
		// Keeps the first value stored for a key.
		if(!UtilityBackupAll.md5CheckAutoCamera.containsKey(md5key)){
			UtilityBackupAll.md5CheckAutoCamera.put(md5key, md5value);
		}
	}
	public static void setMd5Autolist(HashMap<String, String> list){
		UtilityBackupAll.md5CheckAutoCamera=list;
	}
	public static HashMap<String, String> getmd5AutoList() {
		return md5CheckAutoCamera;
	}
	public static void clearMd5Autolist(){
		UtilityBackupAll.md5CheckAutoCamera.clear();
	}
	public static void addToMd5Selectivelist(String md5key,String md5value){
		if(!UtilityBackupAll.md5CheckSelective.containsKey(md5key)){
			UtilityBackupAll.md5CheckSelective.put(md5key, md5value);
		}
	}
	public static void setMd5Selectivelist(HashMap<String, String> list){
		UtilityBackupAll.md5CheckSelective=list;
	}
	public static HashMap<String, String> getmd5SelectiveList() {
		return md5CheckSelective;
	}
	public static void clearMd5Selectivelist(){
		UtilityBackupAll.md5CheckSelective.clear();
	}
	
	public static void addToMd5Apklist(String md5key){
		if(!UtilityBackupAll.md5CheckApk.contains(md5key)){
			UtilityBackupAll.md5CheckApk.add(md5key);
		}
	}
	public static void setMd5APklist(ArrayList<String> list){
		UtilityBackupAll.md5CheckApk=list;
	}
	public static ArrayList<String> getmd5APkList() {
		return md5CheckApk;
	}
	public static void clearMd5Apklist(){
		UtilityBackupAll.md5CheckApk.clear();
	}
	
	public static void addToMd5Musiclist(String key){
		if(!UtilityBackupAll.md5CheckMusic.contains(key)){
			UtilityBackupAll.md5CheckMusic.add(key);
		}
	}
	public static void setMd5Musiclist(ArrayList<String> list){
		UtilityBackupAll.md5CheckMusic=list;
	}
	public static ArrayList<String> getmd5MusicList() {
		return md5CheckMusic;
	}
	public static void clearMd5Musiclist(){
		UtilityBackupAll.md5CheckMusic.clear();
	}
	public static void setScheduleArray(Integer[] a){
		UtilityBackupAll.scheduleArray = a;
	}
	public static Integer[] getScheduleArray(){
		return UtilityBackupAll.scheduleArray;
	}
	public static void setLocalMd5(HashMap<String,String>md5){
		UtilityBackupAll.localmd5=md5;
	}
	public static HashMap<String,String> getLocalMd5(){
		return UtilityBackupAll.localmd5;
	}
	public static void AddItemToLocalMd5(String item,String md5){
		if(!UtilityBackupAll.localmd5.containsKey(md5)){
			UtilityBackupAll.localmd5.put(item,md5);
		}
	}

public static void setScheduleCountPhotos(String phtos){
	totalPhotosUploaded = phtos;
}

public static String getScheduleCountPhotos(){
	return totalPhotosUploaded;
}
public static void setScheduleCountVideos(String phtos){
	totalVideosUploaded = phtos;
}

public static String getScheduleCountVideos(){
	return totalVideosUploaded;
}

public static void setScheduleCalendarStatus(String contact){
	ScheduleCalendarStatus = contact;
}

public static String getScheduleCalendarStatus(){
	return ScheduleCalendarStatus;
}

public static void setScheduleSMSStatus(String sms){
	ScheduleSMSStatus = sms;
}

public static String getScheduleSMSStatus(){
	return ScheduleSMSStatus;
}
public static void setScheduleCallLogStatus(String calllog){
	ScheduleCallLogsStatus = calllog;
}public static String getScheduleCallLogStatus(){
	return ScheduleCallLogsStatus;
}
public static void setScheduleMusicCount(String musiccount){
	totalMusicUploaded = musiccount;
}

public static String getScheduleMusicCount(){
	return totalMusicUploaded;
}public static void setScheduleOtherfileCount(String othercount){
	ScheduleOtherFileStatus = othercount;
}

public static String getScheduleOtherfileCount(){
	return ScheduleOtherFileStatus;
}

public static void setScheduleContactStatus(String contact){
	ScheduleContactStatus = contact;
}

public static String getScheduleContactStatus(){
	return ScheduleContactStatus;
}
public static void setimageidForupload(Hashtable<String,String> add){
	Image_idForupload = add;
}

public static Hashtable<String,String>getimageidForupload(){
	return Image_idForupload;
}

public static void ClearImageidForupload(){
	Image_idForupload.clear();
}


public static void scheduleStatusChange(String message,Context context) {
	SharedPreferences preferences = context.getSharedPreferences(com.dordero.android.ibackup.activity.util.Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
	// Per-user preference keys "0" to "7" mark which categories are scheduled; for each one the
	// message replaces the status only while it still shows the default or a Scheduled for line.
	if(preferences.getBoolean("0", false)){
		if(ScheduleContactStatus.equalsIgnoreCase("No backup scheduled") 
				|| ScheduleContactStatus.contains("Scheduled for")){
			setScheduleContactStatus(message);
		}
	}
	if(preferences.getBoolean("1", false)){
		if(ScheduleCalendarStatus.equalsIgnoreCase("No backup scheduled")
				|| ScheduleCalendarStatus.contains("Scheduled for")){
			setScheduleCalendarStatus(message);
		}
	}
	if(preferences.getBoolean("2", false)){
		if(ScheduleSMSStatus.equalsIgnoreCase("No backup scheduled")
				|| ScheduleSMSStatus.contains("Scheduled for")){
			setScheduleSMSStatus(message);
		}
	}
	if(preferences.getBoolean("3", false)){
		if(ScheduleCallLogsStatus.equalsIgnoreCase("No backup scheduled")
				|| ScheduleCallLogsStatus.contains("Scheduled for")){
			setScheduleCallLogStatus(message);
		}
	}
	if(preferences.getBoolean("4", false)){
		if(totalPhotosUploaded.equalsIgnoreCase("No backup scheduled")
				|| totalPhotosUploaded.contains("Scheduled for")){
			setScheduleCountPhotos(message);
		}
	}
	if(preferences.getBoolean("5", false)){
		if(totalVideosUploaded.equalsIgnoreCase("No backup scheduled")
				|| totalVideosUploaded.contains("Scheduled for")){
			setScheduleCountVideos(message);
		}
	}
	if(preferences.getBoolean("6", false)){
		if(totalMusicUploaded.equalsIgnoreCase("No backup scheduled")
				|| totalMusicUploaded.contains("Scheduled for")){
			setScheduleMusicCount(message);
		}
	}
	if(preferences.getBoolean("7", false)){
		if(ScheduleOtherFileStatus.equalsIgnoreCase("No backup scheduled")
				|| ScheduleOtherFileStatus.contains("Scheduled for")){
			setScheduleOtherfileCount(message);
		}
	}

}


public static void DeletefromUploadDB(Context context,String username,String server){
	// Passes the user name and server as the first two filters and an empty third to
	// Utility.removeAllPhotosFromUpload.
	Utility.removeAllPhotosFromUpload(context,username,server,"");
}



public static ArrayList<String> getMusicFolderPaths(Context context) {
	ArrayList<String> folderPaths=new ArrayList<String>();
	Cursor	cursor=getCursorForMusic(context);
	if(cursor != null && cursor.getCount() > 0) {
		if (cursor.moveToFirst()) {
			int idx=cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			do {
				// Each track adds its upload folder once: /sdcard/Music/Rock/song.mp3 gives
				// /dev123/Music/Rock, and a track with no parent gives /dev123/Music/.
				String fullName=cursor.getString(idx);
				Uri uri=Uri.fromFile(new File(fullName));
				String fullNameWithoutPath = fullName.substring(fullName.lastIndexOf("/")+1);
				String match=Utility.getMimeTypeFromExtension(fullNameWithoutPath);
				String size=Utility.getFileSize(fullName);
				File file=new File(fullName);
				String parentName="";
				if(file.getParentFile() != null) {
					String absolutePath=file.getParentFile().toString();
					parentName=absolutePath.substring(absolutePath.lastIndexOf("/")+1);
				}
				String deviceModel_deviceId=Utility.getdeviceModel_deviceId(context);
				String message="/"+deviceModel_deviceId+"/Music/"+parentName;

				if(!folderPaths.contains(message)) {
					folderPaths.add(message);
				}
			} while(cursor.moveToNext());

		}
	}
	if(cursor!=null){cursor.close();}
	return folderPaths;

}

private static String getMd5_MusicTask(String param, Context context) {
	SharedPreferences mSharedPrefs = context.getSharedPreferences("IBackupPrefFile",
			Context.MODE_PRIVATE);
	String errorMsg = null;
	String username = mSharedPrefs.getString("username", "");
	String PASSWORD = mSharedPrefs.getString("password", "");
	String servername = mSharedPrefs.getString("servername", "");
	String encpvtkey		= mSharedPrefs.getString("encpassword", "");
	if(encpvtkey != null && !encpvtkey.equalsIgnoreCase("")) {
		encpvtkey=Utility.getDecryptedPvtKey(context,encpvtkey);
	}
	String url = "https://" + servername + "/sc/evs/getMD5List";
	// Returns null without a request when the music stop flag is set.
	if (!UtilityBackupAll.getMusicStatus()) {

		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {

			is = OpenHttpConnectionForMd5List(url, username, PASSWORD, param + "/", encpvtkey);
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int bytesRead;

			while ((bytesRead = is.read(buffer)) >= 0) {
				bos.write(buffer, 0, bytesRead);
			}

			byte[] data = bos.toByteArray();
			String result = new String(data, "UTF-8");
			if (!result.trim().equals("")) {
				XmlResponseHandler xmlparser = new XmlResponseHandler(8, context);
				xmlparser.parseString(result);
				String resp_parser = xmlparser.getResult();

				if (resp_parser.equalsIgnoreCase("SUCCESS")) {

					ArrayList<Hashtable<String, String>> mainList = xmlparser
							.getItems();
					Boolean isApiTypeMd5 = xmlparser.getMd5Flag();

					for (int i = 0; i < mainList.size(); i++) {
						if (i != 0) {
							Hashtable<String, String> tempHash = mainList
									.get(i);
							// Holds server checksums when the response says MD5, otherwise sizes;
							// entries are added only when the path contains Music.
							if (isApiTypeMd5) {
								String md5 = tempHash.get("md5");
								String name = tempHash.get("name");
								if(param.contains("Music")){
									addToMd5Musiclist(md5);
								}
							} else {
								String resname = tempHash.get("resname");
								String size = tempHash.get("size");
								if(param.contains("Music")){
									addToMd5Musiclist(size);
								}
							}
						}
					}
					errorMsg = "SUCCESS";
				} else if (resp_parser.indexOf("INVALID SERVER ADDRESS") != -1) {
					getServerThreadCall();
				} else {
					errorMsg = "Server not responding";
				}

			} else {
				errorMsg = "Server not responding";
			}
		} catch (ClientProtocolException e) {

			errorMsg = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {

			errorMsg = "No Internet Connection";
		} catch (Exception e) {
			errorMsg = "Operation failed.Try again.";
		} finally {
			try {
				is.close();
				bos.close();
			} catch (Exception f) {
			}
		}
	}
	// SUCCESS, an error text, or null.
	return errorMsg;
}

private static void getServerThreadCall() {
	Runnable networkRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs on a new thread with con, so con must have been saved earlier.
			SharedPreferences mSharedPrefs = con.getSharedPreferences("IBackupPrefFile",
					Context.MODE_PRIVATE);
			String username = mSharedPrefs.getString("username", "");
			String PASSWORD = mSharedPrefs.getString("password", "");
			AccountLoginHelper.fetchServerAddress(username, PASSWORD, con);
		}
	}; 
	Thread networkThread = new Thread(networkRunnable);
	networkThread.start();
}


public static void setgotonext(boolean isgoonext){
	gofornext = isgoonext;
}

public static boolean getgotonext(){
	return gofornext;
}


public static void getMd5_NEW(String param,
		Context context,boolean uniqueFolderPath) {
	SharedPreferences mSharedPrefs = context.getSharedPreferences("IBackupPrefFile",
			Context.MODE_PRIVATE);

	String username = mSharedPrefs.getString("username", "");
	String PASSWORD = mSharedPrefs.getString("password", "");
	String servername = mSharedPrefs.getString("servername", "");
	String encpvtkey		= mSharedPrefs.getString("encpassword", "");
	if(encpvtkey != null && !encpvtkey.equalsIgnoreCase("")) {
		encpvtkey=Utility.getDecryptedPvtKey(context,encpvtkey);
	}
	String url=null;
	// Tree mode asks getMD5Tree and stores lower-case full paths; list mode asks getMD5List and
	// stores plain names.
	if(uniqueFolderPath) {
		url = "https://" + servername + "/sc/evs/getMD5Tree";
	} else {
		url = "https://" + servername + "/sc/evs/getMD5List";
	}
	
	//----ensuring param is ending with "/"-----
	if(!param.endsWith("/")){
		param = param+"/";
	}
	
	InputStream is = null;
	ByteArrayOutputStream bos = null;
	try {
		is = OpenHttpConnectionForMd5List_NEW(url,
				username, PASSWORD, param,encpvtkey);
		bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int bytesRead;

		while ((bytesRead = is.read(buffer)) >= 0) {
			bos.write(buffer, 0, bytesRead);
		}

		byte[] data = bos.toByteArray();
		String result = new String(data, "UTF-8");

		if (!result.trim().equals("")) {
			XmlResponseHandler xmlparser = new XmlResponseHandler(
					8, context);
			xmlparser.parseString(result);
			String resp_parser = xmlparser.getResult();

			if (resp_parser.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> mainList = xmlparser
						.getItems();
				Boolean isApiTypeMd5 = xmlparser.getMd5Flag();
				ArrayList<String> md5List = new ArrayList<String>();

				if(uniqueFolderPath) {
					for (int i = 0; i < mainList.size(); i++) {
						if (i != 0) {
							Hashtable<String, String> tempHash = mainList
									.get(i);
							if (isApiTypeMd5) {
								String md5 = tempHash.get("md5");
								String absolutePath = tempHash
										.get("file_path");
								// Stored as path to checksum through addToMd5Checklist.
								addToMd5Checklist(md5, absolutePath.toLowerCase());
							} else {
								String resname = tempHash.get("resname");
								String size = tempHash.get("size");
							}
						}
					}
				}
				else{
					for (int i = 0; i < mainList.size(); i++) {
						if (i != 0) {
							Hashtable<String, String> tempHash = mainList
									.get(i);
							if (isApiTypeMd5) {
								String md5 = tempHash.get("md5");
								String name = tempHash.get("name");
								addToMd5Checklist(md5, name);
							} else {
								String resname = tempHash.get("resname");
								String size = tempHash.get("size");
							}
						}
					}
				}

			}

		}
	} catch (ClientProtocolException e) {
	} catch (IOException e) {
	} catch (Exception e) {
	} finally {
		// Failures are ignored and leave the map as it was; the streams are closed whether or not
		// they opened.
		try {
			is.close();
			bos.close();
		} catch (Exception f) {
		}
	}

}

private static InputStream OpenHttpConnectionForMd5List_NEW(String urlString, String username, String pwd,String param,String pvtKey)
throws IOException {

    InputStream in = null;
    try {
        String paramData = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
                + URLEncoder.encode(pwd, "UTF-8") + "&p="
                + URLEncoder.encode(param, "UTF-8");
        if(pvtKey.length() > 0) {
            paramData += "&pvtkey="
                    + URLEncoder.encode(pvtKey, "UTF-8");
        }

        URL url = new URL(urlString);

        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        try {
            conn.setSSLSocketFactory(Utility
                    .getSSLSocketFactory_Certificate(con
                            .getApplicationContext()));
        } catch (CertificateException certificateException) {
            throw new IOException(con
                    .getApplicationContext().getResources()
                    .getString(R.string.client_certificate_exception));

        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            throw new IOException(con
                    .getApplicationContext().getResources()
                    .getString(R.string.client_certificate_exception));

        } catch (KeyStoreException keyStoreException) {
            throw new IOException(con
                    .getApplicationContext().getResources()
                    .getString(R.string.client_certificate_exception));

        } catch (KeyManagementException keymngrException) {
            throw new IOException(con
                    .getApplicationContext().getResources()
                    .getString(R.string.client_certificate_exception));

        }

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
        dos.writeBytes(paramData);
        dos.flush();
        dos.close();
        in = conn.getInputStream();
        String contentEncoding = conn.getContentEncoding();

        if (contentEncoding != null
                && contentEncoding.equalsIgnoreCase("gzip")) {

            in = new GZIPInputStream(in);
        }
    } catch (ClientProtocolException cpe) {
        throw new ClientProtocolException(cpe.getMessage());
    } catch (IOException ioe) {
        throw new IOException("No Internet Connection");
    }
    return in;
}

public static void getMd5tree(String param,
		Context context) {
	SharedPreferences mSharedPrefs = context.getSharedPreferences("IBackupPrefFile",
			Context.MODE_PRIVATE);

	String username = mSharedPrefs.getString("username", "");
	String PASSWORD = mSharedPrefs.getString("password", "");
	String servername = mSharedPrefs.getString("servername", "");
	String encpvtkey		= mSharedPrefs.getString("encpassword", "");
	if(encpvtkey != null && !encpvtkey.equalsIgnoreCase("")) {
		encpvtkey=Utility.getDecryptedPvtKey(context,encpvtkey);
	}
	String url="https://" + servername + "/sc/evs/getMD5Tree";

	
	//----ensuring param is ending with "/"-----
	if(!param.endsWith("/")){
		param = param+"/";
	}
	
	InputStream is = null;
	ByteArrayOutputStream bos = null;
	try {
		is = OpenHttpConnectionForMd5List_NEW(url,
				username, PASSWORD, param,encpvtkey);
		bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int bytesRead;

		while ((bytesRead = is.read(buffer)) >= 0) {
			bos.write(buffer, 0, bytesRead);
		}

		byte[] data = bos.toByteArray();
		String result = new String(data, "UTF-8");

		if (!result.trim().equals("")) {
			XmlResponseHandler xmlparser = new XmlResponseHandler(
					8, context);
			xmlparser.parseString(result);
			String resp_parser = xmlparser.getResult();

			if (resp_parser.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> mainList = xmlparser
						.getItems();
				Boolean isApiTypeMd5 = xmlparser.getMd5Flag();

				for (int i = 0; i < mainList.size(); i++) {
					if (i != 0) {
						Hashtable<String, String> tempHash = mainList
								.get(i);
						// Inserts every server entry into the local MD5 table with its folder as
						// the text before the last slash, for example /dev123/Photos/Camera for
						// /dev123/Photos/Camera/a.jpg; nothing local is removed.
						if (isApiTypeMd5) {
							String md5 = tempHash.get("md5");
							String absolutePath = tempHash
									.get("file_path");
							String bucketName=absolutePath.substring(0,absolutePath.lastIndexOf("/"));
							Utility.insertDataToMd5InfoTable(absolutePath, md5,bucketName,context);
						} else {
							String resname = tempHash.get("resname");
							String size = tempHash.get("size");
						}
					}
				}
			}

		}
	} catch (ClientProtocolException e) {
	} catch (IOException e) {
	} catch (Exception e) {
	} finally {
		try {
			is.close();
			bos.close();
		} catch (Exception f) {
		}
	}

}

	private static InputStream OpenHttpConnectionForMd5List_NEW1(String urlString, String userName, String password, String contentId, String encryptionKey, String dateTime) throws IOException {
		InputStream in = null;
		String encodedData;
		try {

			encodedData = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p=" + URLEncoder.encode(contentId, "UTF-8");
			if (encryptionKey.length() > 0) {
				encodedData = encodedData + "&pvtkey=" + URLEncoder.encode(encryptionKey, "UTF-8");
			}
			URL url = new URL(urlString);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(con.getApplicationContext()));
			} catch (CertificateException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (NoSuchAlgorithmException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (KeyStoreException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (KeyManagementException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(encodedData);
			wr.flush();
			wr.close();
			in = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			ClientProtocolException exceptionPropogation = new ClientProtocolException(e.getMessage());
			throw exceptionPropogation;
		} catch (IOException e) {
			IOException exceptionPropogation = new IOException("No Internet Connection");
			throw exceptionPropogation;
		}
		return in;

	}

	public static void getMd5tree1(String path, Context context, String time, Cursor cursor) {

		// Brings the local MD5 table in step with the server's checksum tree under path, using
		// cursor as the table's current contents; it closes the cursor itself.
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String url = settings.getString("servername", "");

		String encryptionKey = settings.getString("encpassword", "");
		if (encryptionKey != null && !encryptionKey.equalsIgnoreCase("")) {
			encryptionKey = Utility.getDecryptedPvtKey(context, encryptionKey);
		}

		url = "https://" + url + "/sc/evs/getMD5Tree";

		if (!path.endsWith("/"))
			path = path + "/";

		InputStream in = null;
		ByteArrayOutputStream out = null;

		try {

			in = OpenHttpConnectionForMd5List_NEW1(url, username, password, path, encryptionKey, time);
			out = new ByteArrayOutputStream();
			byte[] buf = new byte[8 * 1024];
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
			}
			byte[] buffer = out.toByteArray();

			String response = new String(buffer, "UTF-8");

			if (response.trim().equals("")) {
			} else {

				XmlResponseHandler parser = new XmlResponseHandler(8, context);
				parser.parseString(response);

				String msg = parser.getResult();

				if (msg.equalsIgnoreCase("SUCCESS")) {

					ArrayList<Hashtable<String, String>> totalList = parser.getItems();
					Boolean isApiTypeMd5 = parser.getMd5Flag();

					HashMapEntitiy hashMapEntitiy = new HashMapEntitiy();

					// No records on the server: the whole local table is deleted.
					if (parser.hasNoRecords()) {
						Utility.deleteMd5Table(context);
						if (cursor != null)
							cursor.close();
					} else {

						// Groups local checksums by lower-case folder, only in MD5 mode; otherwise
						// nothing is inserted or deleted below.
						if (isApiTypeMd5 && cursor != null && cursor.getCount() > 0) {

							// group the locally stored checksums by their common path
							cursor.moveToFirst();
							do {

								String md5_filepath = cursor.getString(cursor.getColumnIndex("md5filepath")).toLowerCase();
								String md5_filecommonpath = cursor.getString(cursor.getColumnIndex("md5filecommonpath")).toLowerCase();

								String md5_filechecksum = cursor.getString(cursor.getColumnIndex("md5filechecksum"));

								hashMapEntitiy.addtomd5CheckBackupALL(md5_filechecksum, md5_filepath);

								if (hashMapEntitiy.conatainsCommonpath(md5_filecommonpath)) {
									ArrayList<String> tempArraylist = hashMapEntitiy.getMd5ChecklistForCommonPath(md5_filecommonpath);

									tempArraylist.add(md5_filechecksum);

									hashMapEntitiy.addToMd5ChecklistForCommonPath(md5_filecommonpath, tempArraylist);
								} else {
									ArrayList<String> arraylist = new ArrayList<String>();
									arraylist.add(md5_filechecksum);

									hashMapEntitiy.addToMd5ChecklistForCommonPath(md5_filecommonpath, arraylist);
								}

							} while (cursor.moveToNext());
						}

						if (cursor != null) {
							cursor.close();
						}

						for (int i = 0; i < totalList.size(); i++) {
							if (i == 0) {
								continue;
							}
							Hashtable<String, String> insertData = totalList.get(i);
							if (isApiTypeMd5) {

								String md5 = "";
								md5 = insertData.get("md5");

								String filepath = "";
								filepath = insertData.get("file_path");
								String commonPath = "";
								commonPath = filepath.substring(0, filepath.lastIndexOf("/"));

								String commonpathTemp = commonPath.toLowerCase();

								// Each server checksum found in its folder's local list removes
								// one local occurrence; one not found is inserted with its
								// original-case path and folder.
								if (hashMapEntitiy.conatainsCommonpath(commonpathTemp)) {
									ArrayList<String> tempList = hashMapEntitiy.getMd5ChecklistForCommonPath(commonpathTemp);

									int position = tempList.indexOf(md5);
									if (position == -1) {
										Utility.insertDataToMd5InfoTable(filepath, md5, commonPath, context);
									} else {
										tempList.remove(position);

										hashMapEntitiy.addToMd5ChecklistForCommonPath(commonpathTemp, tempList);

										int tempSize = hashMapEntitiy.getMd5ChecklistForCommonPath(commonpathTemp).size();

										if (tempSize == 0) {
											hashMapEntitiy.removeCommonpath(commonpathTemp);
										}
									}
								} else {
									Utility.insertDataToMd5InfoTable(filepath, md5, commonPath, context);

								}
							}
						}
						// Checksums left over exist locally but not on the server, and their rows
						// are deleted. For example, local [a, b] and server [b, c] in one folder:
						// b matches, c is inserted and a is deleted.
						if (hashMapEntitiy.getCommonpathMapSize() > 0) {

							// checksums left here are no longer on the server
							for (String commonpath : hashMapEntitiy.getKeySetForCommonpathMap()) {

								ArrayList<String> tempList = hashMapEntitiy.getMd5ChecklistForCommonPath(commonpath);
								for (String md5 : tempList) {
									Utility.deleteMd5Table_commonpath(context, md5, commonpath);
								}

							}

						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			// errors are ignored
		} catch (IOException e) {
			// errors are ignored
		} catch (Exception e) {
			// errors are ignored
		} finally {
			try {
				in.close();
				out.close();
			} catch (Exception e) {
				// closing errors are ignored
			}
		}
	}

	public static void getUploadids(String backupSet, Context context) {

		Cursor cursor = getCursorForPhotos(context);
		JSONArray fileDetailsmmmArray = new JSONArray();
		if (cursor != null && cursor.moveToFirst()) {
			do {

				int bucketDisplayColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
				int bucketIdColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
				int pathColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);

				int date_taken = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

				int date_modified = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
				String columnArray[] = cursor.getColumnNames();

				String bucketDisplayName = cursor.getString(bucketDisplayColumnIndex);
				String bucketId = cursor.getString(bucketIdColumnIndex);
				String path = cursor.getString(pathColumnIndex);
				String id = cursor.getString(idColumnIndex);
				String datetaken = cursor.getString(date_taken);
				String datemodified = cursor.getString(date_modified);
				// Any photo under /DCIM/ is reported with the bucket Camera.
				if (path.indexOf("/DCIM/") != -1) {
					bucketDisplayName = "Camera";
				}
				final File imageFile = new File(path);
				final Uri imageUri = Uri.fromFile(imageFile);
				String actual_filename = path.substring(path.lastIndexOf("/") + 1);
				String file_type = Utility.getMimeTypeFromExtension(actual_filename);
				String file_size = Utility.getFileSize(path);
				String rotation = Utility.rotationForImage(context, imageUri) + "";

				JSONObject fileDetails = null;
				String backupPath = "/" + Utility.getdeviceModel_deviceId(context) + "/Photos";
				if (backupPath.endsWith("/"))
					backupPath = backupPath + bucketDisplayName;
				else
					backupPath = backupPath + "/" + bucketDisplayName;

				try {
					fileDetails = new JSONObject();
					fileDetails.put("file_name", actual_filename);
					fileDetails.put("file_size", file_size);
					fileDetails.put("p", backupPath);
					// The file size is sent in the Photo_MD5 field.
					fileDetails.put("Photo_MD5", file_size);
					fileDetails.put("Camera_upload", "Yes");
					fileDetails.put("file_lmd", datemodified);

					fileDetailsmmmArray.put(fileDetails);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} while (cursor.moveToNext());
		}

		// Posts all items in one request.
		getUploadid_fromserver(fileDetailsmmmArray, context);
	}

	public static void getUploadid_fromserver(JSONArray fileDetailsmmmArray, Context context) {
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

		String username = settings.getString("username", "");
		String password = settings.getString("password", "");
		String url = settings.getString("servername", "");

		String encryptionKey = settings.getString("encpassword", "");
		if (encryptionKey != null && !encryptionKey.equalsIgnoreCase("")) {
			encryptionKey = Utility.getDecryptedPvtKey(context, encryptionKey);
		}

		url = "https://" + url + "/sc/evs/getUploadID";

		JSONObject fileDetailsmmm = new JSONObject();
		try {
			// Items are wrapped under the key items and sent as the file_details form field.
			fileDetailsmmm.put("items", fileDetailsmmmArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		InputStream in = null;
		ByteArrayOutputStream out = null;
		// The connection helper needs con for the socket factory.
		try {
			in = OpenHttpConnectionForgetUploadId(url, username, password, fileDetailsmmm.toString(), encryptionKey);

			out = new ByteArrayOutputStream();
			byte[] buf = new byte[8 * 1024];
			int n = 0;

			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
			}
			byte[] buffer = out.toByteArray();

			String response = new String(buffer, "UTF-8");

			// the response is read but not processed further
			response.trim().equals("");

		} catch (ClientProtocolException e) {
			// errors are ignored
		} catch (IOException e) {
			// errors are ignored
		} catch (Exception e) {
			// errors are ignored
		} finally {
			try {
				in.close();
				out.close();
			} catch (Exception e) {
				// closing errors are ignored
			}
		}
	}

	private static InputStream OpenHttpConnectionForgetUploadId(String urlString, String userName, String password, String fileDetailsmmm, String encryptionkey) throws IOException {
		InputStream in = null;
		String encodedData;
		try {

			encodedData = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&file_details=" + URLEncoder.encode(fileDetailsmmm, "UTF-8");
			if (encryptionkey.length() > 0) {
				encodedData = encodedData + "&pvtkey=" + URLEncoder.encode(encryptionkey, "UTF-8");
			}
			URL url = new URL(urlString);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(con.getApplicationContext()));
			} catch (CertificateException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (NoSuchAlgorithmException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (KeyStoreException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			} catch (KeyManagementException e) {
				IOException exceptionPropogation = new IOException(con.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				throw exceptionPropogation;
			}
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(encodedData);
			wr.flush();
			wr.close();
			in = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			ClientProtocolException exceptionPropogation = new ClientProtocolException(e.getMessage());
			throw exceptionPropogation;
		} catch (IOException e) {
			IOException exceptionPropogation = new IOException("No Internet Connection");
			throw exceptionPropogation;
		}
		return in;
	}

	public static String getBackupName(String type) {
		String backupType = null;
		// Inverse of the category ids, 0 Contacts to 7 OtherFiles, matching the BackupType names;
		// other numbers give null and text that is not a number throws.
		int requestedType = Integer.valueOf(type);
		switch (requestedType) {
		case 0:
			backupType = "Contacts";
			break;
		case 1:
			backupType = "Calendar";
			break;
		case 2:
			backupType = "Sms";
			break;
		case 3:
			backupType = "CallLogs";
			break;
		case 4:
			backupType = "Photos";
			break;
		case 5:
			backupType = "Videos";
			break;
		case 6:
			backupType = "Music";
			break;
		case 7:
			backupType = "OtherFiles";
			break;
		default:
			backupType = null;
		}
		return backupType;
	}

	public static String getTrimedPath(Context context, String path) {
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String internalStorage = settings.getString("internalpath", null);
		String externalStorage = settings.getString("external", null);

		// Storage roots are read with null defaults and stored on first use; commit writes them
		// before the second read, so the values are there.
		if (internalStorage == null || externalStorage == null) {
			setPreferenceForStorage(context);
			internalStorage = settings.getString("internalpath", "");
			externalStorage = settings.getString("external", "");
		}

		// The internal root is tried first; /storage/emulated/0/Download becomes /Download when
		// that is the internal root.
		if (path.startsWith(internalStorage)) {

			path = path.replaceFirst(internalStorage, "");

		} else if (path.startsWith(externalStorage)) {

			path = path.replaceFirst(externalStorage, "");
		}

		return path;
	}

	public static void setPreferenceForStorage(Context context) {
		SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// The internal root is the primary external storage path.
		editor.putString("internalpath", Environment.getExternalStorageDirectory().getPath());

		String externalStorage = "";

		try {
			// From KitKat on, the first path of SECONDARY_STORAGE is used; before, Environment2's
			// secondary storage. A missing value is stored as empty text.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				externalStorage = System.getenv("SECONDARY_STORAGE");
				if (externalStorage != null) {
					// only the first of several listed storage paths is kept
					if (externalStorage.contains(":")) {
						externalStorage = externalStorage.substring(0, externalStorage.indexOf(":"));
					}

				}
			} else {
				externalStorage = Environment2.getSecondaryExternalStorageDirectory().getPath();
			}

		} catch (NoSecondaryStorageException e) {
			e.printStackTrace();
		} finally {

			if (externalStorage == null) {
				externalStorage = "";
			}
		}
		editor.putString("external", externalStorage);
		editor.commit();

	}

    // opens an https connection for search and returns the (possibly gzipped) response stream
    private static InputStream OpenHttpConnectionForSearch(String urlString,
                                                           String userID, String password, String backupToSafeBox,
                                                           String searchKey, String path, Context context) throws IOException {
        try {
            // Posts uid, pwd, p and searchkey form fields with a UTF-8 form content type.
            String postData = "uid=" + URLEncoder.encode(userID, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&p="
                    + URLEncoder.encode(path, "UTF-8") + "&searchkey="
                    + URLEncoder.encode(searchKey, "UTF-8");

            URL url = new URL(urlString);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                conn.setSSLSocketFactory(Utility
                        .getSSLSocketFactory_Certificate(context
                                .getApplicationContext()));
            } catch (CertificateException e) {
                String message=context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(message);
            } catch (NoSuchAlgorithmException e) {
                String message=context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(message);
            } catch (KeyStoreException e) {
                String message=context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(message);
            } catch (KeyManagementException e) {
                String message=context.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                throw new IOException(message);
            }

            conn.setRequestMethod("POST");
            // Request header fields
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
            // writing the post data
            writer.writeBytes(postData);
            writer.flush();
            writer.close();

            InputStream in;
            in = conn.getInputStream();

            String encoding = conn.getContentEncoding();
            InputStream inStream = null;
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                inStream = new GZIPInputStream(in);
            } else {
                inStream = in;
            }
            return inStream;
        } catch (ClientProtocolException e) {
            // Every failure becomes the no-connection text, for protocol and I/O errors alike.
            throw new ClientProtocolException("No Internet Connection");
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }
    }

    // public function to get search result from the server through a POST request
    public static void getSearchResultFromServer(Context context, String path,
                                                 String DatabaseTableTag, String FileNameToSearch) {
        SharedPreferences appPrefs = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        String uid = appPrefs.getString("username", "");
        String pwd = appPrefs.getString("password", "");
        String url = "https://" + appPrefs.getString("servername", "")
                + "/sc/evs/searchFiles";
        String tablename = path;

        // The tag picks the subfolder of path to search; any other tag searches path itself.
        if (DatabaseTableTag.equalsIgnoreCase("Photos")) {
            tablename = path + "/Photos";
        } else if (DatabaseTableTag.equalsIgnoreCase("Videos")) {
            tablename = path + "/Videos";
        } else if (DatabaseTableTag.equalsIgnoreCase("Music")) {
            tablename = path + "/Music";
        } else if (DatabaseTableTag.equalsIgnoreCase("Other Files")) {
            tablename = path + "/Other Files";
        }
        FileNameToSearch = FileNameToSearch.trim();
        InputStream in = null;

        try {

            in = OpenHttpConnectionForSearch(url, uid, pwd, "0",
                    FileNameToSearch, tablename, context);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buffer = new byte[8000];
            int len = 0;
            // read the response into the buffer

            while ((len = in.read(buffer)) >= 0) {
                bout.write(buffer, 0, len);
            }

            byte[] response = bout.toByteArray();
            String data = new String(response, "UTF-8");
            if (!data.trim().equals("")) {

                XmlResponseHandler parser = new XmlResponseHandler(8, context);

                parser.parseString(data);

                if (parser.getResult().equalsIgnoreCase("SUCCESS")) {
                    ArrayList<Hashtable<String, String>> nopOfItems = parser
                            .getItems();
                    HashMapEntitiy hashMapEntitiy = new HashMapEntitiy();
                    // from db
                    Cursor cursor = Utility.get_files_commonpath(context, tablename);
                    // Local rows for that folder are grouped by lower-case folder, as in
                    // getMd5tree1.
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                String md5filepath = cursor.getString(cursor
                                        .getColumnIndex("md5filepath"))
                                        .toLowerCase();
                                String commonpath = cursor.getString(cursor
                                        .getColumnIndex("md5filecommonpath"))
                                        .toLowerCase();
                                String md5checksum = cursor.getString(cursor
                                        .getColumnIndex("md5filechecksum"));

                                hashMapEntitiy.addtomd5CheckBackupALL(
                                        md5checksum, md5filepath);

                                if (hashMapEntitiy
                                        .conatainsCommonpath(commonpath)) {
                                    // get the arraylist and add to it.
                                    ArrayList<String> list = hashMapEntitiy
                                            .getMd5ChecklistForCommonPath(commonpath);
                                    list.add(md5checksum);
                                    hashMapEntitiy
                                            .addToMd5ChecklistForCommonPath(
                                                    commonpath, list);
                                } else {
                                    // new arraylist and new element and add it
                                    ArrayList<String> newlist = new ArrayList<String>();
                                    newlist.add(md5checksum);
                                    hashMapEntitiy
                                            .addToMd5ChecklistForCommonPath(
                                                    commonpath, newlist);
                                }

                            } while (cursor.moveToNext());
                        }
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    /*
                     * server files missing from the local table are inserted;
                     * matched checksums are removed from the map
                     */
                    for (int j = 0; j < nopOfItems.size(); j++) {
                        if (j == 0) {
                            continue;
                        }
                        Hashtable<String, String> temp = nopOfItems.get(j);
                        // Items with restype "0" are skipped; for the others, path plus resname is
                        // the file path.
                        if (!temp.get("restype").equals("0")) {
                            String md5checksum = temp.get("chk");
                            String filePath = temp.get("path");
                            String commonpath = temp.get("resname");

                            if (filePath.endsWith("/")) {
                                filePath = filePath + commonpath;
                            } else {
                                filePath = filePath + "/" + commonpath;
                            }

                            // The folder key is path without its last character unless it is just
                            // the root: /dev123/Photos/Camera/ gives /dev123/Photos/Camera.
                            commonpath = temp.get("path");
                            if (!commonpath.equals("/")) {
                                commonpath = commonpath.substring(0,
                                        commonpath.length() - 1);
                            }
                            String commonpathLower = commonpath.toLowerCase();
                            if (hashMapEntitiy
                                    .conatainsCommonpath(commonpathLower)) {
                                // get the arraylist
                                ArrayList<String> checksumlist = hashMapEntitiy
                                        .getMd5ChecklistForCommonPath(commonpathLower);
                                int index = -1;
                                index = checksumlist.indexOf(md5checksum);
                                // Server checksums not found locally are inserted; found ones
                                // remove one local entry, and an emptied folder is dropped.
                                if (index == -1) {
                                    Utility.insertDataToMd5InfoTable(filePath,
                                            md5checksum, commonpath,
                                            context);
                                } else {
                                    // remove the index
                                    checksumlist.remove(index);
                                    hashMapEntitiy
                                            .addToMd5ChecklistForCommonPath(
                                                    commonpathLower, checksumlist);
                                    // if array size is zero. remove the
                                    // commonpath from the map
                                    if (hashMapEntitiy
                                            .getMd5ChecklistForCommonPath(
                                                    commonpathLower).size() == 0) {
                                        hashMapEntitiy
                                                .removeCommonpath(commonpathLower);
                                    }
                                }
                            } else {
                                Utility.insertDataToMd5InfoTable(filePath,
                                        md5checksum, commonpath, context);
                            }
                        }
                    }

                    // delete the local entries for the checksums left in
                    // the hashmap
                    if (hashMapEntitiy.getCommonpathMapSize() > 0) {
                        // Whatever is left exists locally only, and its rows are deleted.
                        Iterator<String> iterator = hashMapEntitiy.getKeySetForCommonpathMap().iterator();
                        while (iterator.hasNext()) {
                            String commonpathKey = iterator.next();

                            for (String md5checksumkey : hashMapEntitiy.getMd5ChecklistForCommonPath(commonpathKey)) {

                                Utility.deleteMd5Table_commonpath(context, md5checksumkey, commonpathKey);
                            }
                        }
                    }

                }

            }

        } catch (ClientProtocolException e) {
            // Protocol, I/O and other failures are swallowed, leaving the table as it was.
            String errorMessage = e.getMessage();
        } catch (IOException e) {
            String errorMessage = e.getMessage();
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * function to get a different description of file count if the photos or
     * videos are not protected
     *
     * @param str    - category of file
     */

    public static String getNotProtectedText(String str, Context context) {
        try {
            // The id text picks the category, 4 photos to 7 other files; a parse or any other
            // failure gives an empty string.
            int uploadFlag = Integer.valueOf(str);
            SharedPreferences appPrefs = context.getSharedPreferences(
                    Utility.getPreferenceNameWithUsername(context),
                    Context.MODE_PRIVATE);
            switch (uploadFlag) {

                case 4:
                    String photoscount = appPrefs.getString(
                            "photoscountnotprotected", null);
                    // No stored count gives an empty string.
                    if (photoscount == null) {
                        return "";
                    } else if (photoscount.equalsIgnoreCase("0")) {
                        // A count of "0" shows the up-to-date text when the device has items of
                        // that kind, otherwise the no-items text.
                        try {
                            int count = getCursorForPhotosCount(context);
                            if (count > 0) {
                                photoscount = context.getResources().getString(
                                        R.string.PHOTOS_All_UPTODATE);
                            } else {
                                photoscount = context.getResources().getString(
                                        R.string.no_photos);
                            }
                        } catch (NullPointerException e) {
                            return "";
                        }

                    } else if (photoscount.equalsIgnoreCase("1")) {
                        // One item uses the singular text, any other count the plural, each
                        // followed by the not-protected message; for example "5" gives 5 plus the
                        // plural photo text and that message.
                        photoscount = photoscount
                                + context.getResources().getString(
                                R.string.PHOTO_IS_NOT_PROTECTED)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    } else {
                        photoscount = photoscount
                                + context.getResources().getString(
                                R.string.PHOTOS_ARE_NOT_PROTECTED)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    }

                    return photoscount;
                case 5:
                    String videoscount = appPrefs.getString(
                            "videoscountnotprotected", null);
                    if (videoscount == null) {
                        return "";
                    } else if (videoscount.equalsIgnoreCase("0")) {
                        try {
                            int count = getCursorForVideosCount(context);
                            if (count > 0) {
                                videoscount = context.getResources().getString(
                                        R.string.VIDEO_All_UPTODATE);
                            } else {
                                videoscount = context.getResources().getString(
                                        R.string.NOVIDEO_TOUPLOAD);
                            }
                        } catch (NullPointerException e) {
                            return "";
                        }
                    } else if (videoscount.equalsIgnoreCase("1")) {
                        // Videos use the literal words Video and Videos instead of resources.
                        videoscount = videoscount
                                + " Video "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    } else {
                        videoscount = videoscount
                                + " Videos "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    }

                    return videoscount;
                case 6:
                    String musiccount = appPrefs.getString(
                            "musiccountnotprotected", null);
                    if (musiccount == null) {
                        return "";
                    } else if (musiccount.equalsIgnoreCase("0")) {
                        // get the cursor if it has upto date or no music to be
                        // uploaded
                        try {
                            int count = getCursorForMusicCount(context);
                            if (count > 0) {
                                musiccount = context.getResources().getString(
                                        R.string.MUSIC_UPTODATE);
                            } else {
                                musiccount = context.getResources().getString(
                                        R.string.NOMUSIC_TOUPLOAD);
                            }
                            return musiccount;
                        } catch (NullPointerException e) {
                            return "";
                        }
                    } else if (musiccount.equalsIgnoreCase("1")) {
                        musiccount = musiccount
                                + context.getResources().getString(
                                R.string.music_file)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    } else {
                        musiccount = musiccount
                                + context.getResources().getString(
                                R.string.music_files)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    }

                    return musiccount;

                case 7:
                    String otherfilescount = appPrefs.getString(
                            "otherfilescountnotprotected", null);
                    if (otherfilescount == null) {
                        return "";
                    } else if (otherfilescount.equalsIgnoreCase("0")) {
                        try {
                            // Other files need Honeycomb or later; the count comes from
                            // getCountForAllDocFiles, and a null result there ends in the caught
                            // exception and an empty string.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                int count = getCountForAllDocFiles(context).size();
                                if (count > 0) {
                                    otherfilescount = context
                                            .getResources()
                                            .getString(
                                                    R.string.OTHERFILES_UPTODATE);
                                } else {
                                    otherfilescount = context
                                            .getResources()
                                            .getString(
                                                    R.string.no_files);
                                }
                            } else {
                                return "";
                            }
                        } catch (NullPointerException e) {
                            return "";
                        }
                    } else if (otherfilescount.equalsIgnoreCase("1")) {
                        otherfilescount = otherfilescount
                                + " "
                                + context.getResources().getString(
                                R.string.file)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    } else {
                        otherfilescount = otherfilescount
                                + context.getResources().getString(
                                R.string.files)
                                + " "
                                + context
                                .getResources()
                                .getString(
                                        R.string.NOT_PROTECTED_MESSAGE);
                    }

                    return otherfilescount;
                default:
                    return "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getCursorForPhotosCount(Context context) {
        int count = 0;
        Cursor cur = null;
        try {
            final String[] columns = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATE_MODIFIED};

            String mImageOrderBy = String.format("%s", MediaStore.Images.Media.DATE_TAKEN + " DESC");
            // Row count of the images collection; zero on any failure, and the cursor is closed in
            // finally.
            cur = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, "", null,
                    mImageOrderBy);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    count = cur.getCount();
                }
            }
        } catch (Exception e) {

        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return count;
    }

    public static int getCursorForVideosCount(Context context) {
        int count = 0;
        Cursor videocursor = null;
        try {
            final String[] videocolumns = {MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.BUCKET_ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN};
            String mVideoOrderBy = String.format("%s", MediaStore.Video.Media.DATE_TAKEN + " DESC");
            videocursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videocolumns
                    , "", null, mVideoOrderBy);

            if (videocursor != null) {
                if (videocursor.getCount() > 0) {
                    count = videocursor.getCount();
                }

            }

        } catch (IllegalStateException e) {

        } catch (Exception e) {

        } finally {
            if (videocursor != null) {
                videocursor.close();
            }
        }

        return count;
    }

    public static int getCursorForMusicCount(Context context) {
        System.gc();
        int count = 0;

        String[] mMediaColumns = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM_KEY,};

        String mMusicOrderBy = "";

        // The query runs outside the try, so a failing query throws to the caller; a null cursor
        // gives zero.
        Cursor musicCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                mMediaColumns, "", null, mMusicOrderBy);

        try {
            if (musicCursor != null) {
                count = musicCursor.getCount();
            }

        } catch (Exception e) {

        } finally {
            if (musicCursor != null) {
                musicCursor.close();
            }
        }

        return count;
    }

    public static void removefromPrefSetPermissionDenied(Context context) {
        SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removes the whole backup set key.
        Set<String> jobDetails = settings.getStringSet("backupAllSet", new HashSet<String>());
        jobDetails.clear();
        editor.remove("backupAllSet");
        editor.apply();
        return;
    }

    public static void registerReceivers(Context context) {
        Logger.log(context, "registerReceivers called");
        // From API 23 the network and battery jobs are scheduled when not already pending; below
        // it, BatteryChangeService is started when not running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkChangeBroadcastReceiverForNougatAndAbove networkReceiverObj = new NetworkChangeBroadcastReceiverForNougatAndAbove();
            if (!networkReceiverObj.hasPendingJob(context)) {
                networkReceiverObj.scheduleJob(context);
            }

            BatteryChangeBroadcastReceiverForNougatAndAbove batteryReceverObj = new BatteryChangeBroadcastReceiverForNougatAndAbove();
            if (!batteryReceverObj.hasPendingJob(context)) {
                batteryReceverObj.scheduleJob(context);
            }
        } else {
            Logger.log(context, " register BatteryChangeService ");
            Intent batteryChangeService = new Intent(context, BatteryChangeService.class);
            if (!Utility.isMyServiceRunning(context, BatteryChangeService.class.getName())) {
                context.startService(batteryChangeService);
            }
        }
    }

    private static void unRegisterReceivers(Context context) {
        // Cancels the two jobs by their fixed ids when pending; below API 23 it stops the battery
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler jobScheduler =
                    (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            NetworkChangeBroadcastReceiverForNougatAndAbove networkReceiverObj = new NetworkChangeBroadcastReceiverForNougatAndAbove();
            if (networkReceiverObj.hasPendingJob(context)) {
                if (jobScheduler != null)
                    jobScheduler.cancel(1100011111);
            }

            BatteryChangeBroadcastReceiverForNougatAndAbove batteryReceverObj = new BatteryChangeBroadcastReceiverForNougatAndAbove();
            if (batteryReceverObj.hasPendingJob(context)) {
                if (jobScheduler != null)
                    jobScheduler.cancel(1101111111);
            }
        } else {
            Intent batteryChangeService = new Intent(context, BatteryChangeService.class);
            if (Utility.isMyServiceRunning(context, BatteryChangeService.class.getName())) {
                context.stopService(batteryChangeService);
            }
        }
    }

    public static int getBackupInProgressCategory(Context context, int altCode) {
        Context mContext = context.getApplicationContext();
        int progressCategory = -1;
        SharedPreferences appPref = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        // Codes 0 to 3 return themselves when their progress flag is stored true, otherwise -1;
        // Backupnext stores these flags.
        switch (altCode) {
            case 0:
                if (appPref.getBoolean("backupProgressContact", false)) {
                    progressCategory = 0;
                }
                break;

            case 1:
                if (appPref.getBoolean("backupProgressCalendar", false)) {
                    progressCategory = 1;
                }
                break;
            case 2:
                if (appPref.getBoolean("backupProgressSms", false)) {
                    progressCategory = 2;
                }
                break;
            case 3:
                if (appPref.getBoolean("backupProgressCalllog", false)) {
                    progressCategory = 3;
                }
                break;
        }
        Log.e("getProgressCategory", " current backup = " + progressCategory);
        return progressCategory;
    }

    public static void updateTotalFileCountOfPhotosAndVideosInPref(Context context, int count) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        // Dashboard counters kept in the shared preferences; each update is written with apply.
        editor.putInt("totalPhotosVideosCountDashboard", count);
        editor.apply();
    }

    public static int getTotalFileCountOfPhotosAndVideosFromPref(Context context) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        return appPref.getInt("totalPhotosVideosCountDashboard", 0);
    }

    public static void updateSelectedPhotosCountForUpload(Context context, int count) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        editor.putInt("photoscountselectedforregularbackup", count);
        editor.apply();
    }

    public static void updateSelectedVideosCountForUpload(Context context, int count) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        editor.putInt("videoscountselectedforregularbackup", count);
        editor.apply();
    }

    public static int getSelectedPhotosCountForUpload(Context context) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        return appPref.getInt("photoscountselectedforregularbackup", 0);
    }

    public static int getSelectedVideosCountForUpload(Context context) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        return appPref.getInt("videoscountselectedforregularbackup", 0);
    }

    public static void updateProcessedCountOfPhotosInPref(Context context, int count) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        editor.putInt("totalProcessedPhotosCountDashboard", count);
        editor.apply();
    }

    public static void updateProcessedCountOfVideosInPref(Context context, int count) {
        SharedPreferences appPref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        editor.putInt("totalProcessedVideosCountDashboard", count);
        editor.apply();
    }

    public static void compare2xml(){

    }
}
