package com.dordero.android.ibackup.activity.util;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import com.dordero.android.ibackup.activity.ScheduleBackup;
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

/**
 * class which contain different functionality which is useful to backup all
 * types of user data
 */
public class UtilityBackupAll {
	
	public static HashSet<String> set = new HashSet<String>();
	public static HashSet<String> scheduleSet = new HashSet<String>();
	/**
	 * Evaluated once when the class loads.
	 */
	public static File path = new File("" + Environment.getExternalStorageDirectory());
	public static File extPath=null;
	static boolean isToCheckPath = false;
	static int filecount = 0;
	private static Context con;
	public static ArrayList<String> allFilesPath = new ArrayList<>();
	public static boolean callmd5tree =false;
	public static boolean isprogresscancel=false;
	public static boolean isprogressvideocancel=false;
	public static boolean isprogressothercancel=false;
	
	public static boolean StopContactService = false;
	public static boolean StopCalendarService = false;
	public static volatile boolean StopPhotoService = false;
	public static volatile boolean StopVideoService = false;
	public static boolean StopSmsService = false;
	public static boolean StopCallLogsService = false;
	public static volatile boolean StopOtherfilesService = false;
	public static volatile boolean StopAutoUpload=false;
	public static volatile boolean StopMusicService=false;
	
	public static boolean StartAutoPhotoUpload=false;
	public static boolean StartAutoVideoUpload=false;
	
	public static boolean gofornext=false;
	public static int q=0;
	
	public static String hashKeyContact="";
	public static String hashKeyCalendar="";
	public static String hashKeySms="";
	public static String hashKeyCalllogs="";
	
	
	/**************** To hold display text of synchronized data count***************/
	public static String textContact  = "Waiting for Upload...";
	public static String textCalendar = "Waiting for Upload...";
	public static String textPhotos   = "";
	public static String textVideos   = "";
	public static String textCalllogs = "Waiting for Upload...";
	public static String textSMS = "Waiting for Upload...";
	public static String textOtherFiles = "Waiting for Upload...";
	public static String textMusic  = "";
	
	
	/***************** To hold schedule status *********************/
	public static String  totalPhotosUploaded =  "No backup scheduled";
	public static String  totalVideosUploaded =  "No backup scheduled";
	
	public static String ScheduleContactStatus = "No backup scheduled";
	public static String ScheduleCalendarStatus= "No backup scheduled";
	public static String ScheduleSMSStatus= "No backup scheduled";
	public static String ScheduleCallLogsStatus= "No backup scheduled";
	
	public static String totalMusicUploaded =  "No backup scheduled";
	public static String ScheduleOtherFileStatus=  "No backup scheduled";
	
		
	
	/***********************To Hold boolean value which become true when each type of backup starts**************/
	public static boolean progressphoto = false;
	public static boolean progressvideo = false;
	public static boolean progressContact = false;
	public static boolean progressCalendar = false;
	public static boolean progressCalllogs = false;
	public static boolean progressSMS = false;
	public static boolean progressOthers = false;
	public static boolean progressMusic = false;
	
	public static Hashtable<String, ArrayList<String>> pathidPhoto = new Hashtable<String, ArrayList<String>>();
	public static Hashtable<String, ArrayList<String>> pathidVideo = new Hashtable<String, ArrayList<String>>();
	public static HashMap<String, String> localmd5=new HashMap<String, String>();
	
	public static HashMap<String, String > otherfiles_withpath = new HashMap<String, String>();
	public static HashMap<String, String> md5_otherfiles = new HashMap<>();
	
	public static HashMap<String, String> md5CheckALL = new HashMap<String, String>();
	public static HashMap<String, String> md5CheckAutoCamera = new HashMap<String, String>();
	public static HashMap<String, String> md5CheckSelective = new HashMap<>();
	public static ArrayList<String> md5CheckApk=new ArrayList<>();
	public static ArrayList<String> md5CheckMusic = new ArrayList<>();
	
	
	private static int totalPhotoCount = 0;
	private static int totalVideoCount = 0;
	
	public static String countPhoto = "";
	public static String countVideo = "";
	public static String countOthers= "";
	public static String countMusic= "";
	
	public static ArrayList<String> musicfilesToupload = new ArrayList<String>();
	public static ArrayList<String> otherfilesupload = new ArrayList<String>();
	
	public static ArrayList<String> otherfilesfromaccesrestore = new ArrayList<String>();
	
	private static File itemPath;
	
	public static Context tempContext,tempContext1;
	public static Context tempcontext_otherfiles;
	
	public static Integer[] scheduleArray = new Integer[8];
	
	public static Hashtable<String,String> Image_idForupload  = new Hashtable<String,String>();
	public static Context ForphotoUploadContext;
	
	static UploadSQLiteCursorLoader loader;
	
	public static boolean islogout = false;
	public static Thread insertThread,insertThreadvideo;
	
	
	public enum BackupType {
		Contacts,Calendar,Sms,CallLogs,Photos,Videos,Music,OtherFiles,empty
	};
	
	private static String strType = "";
	
	public static HashMap<String,String> listtoupload = new HashMap<String, String>();
	
	public static HashMap<String,HashMap<String,String>> listtouploadWithPath = new HashMap<String, HashMap<String,String>>();
	

	public static Thread insertThread_otherfiles;
	public static Thread insertThread_selectiveotherfiles;
	public static Thread insertThread_music;
	public static Thread insertThread_documents;
	
	static int selectAllCount;
	static int isforCheckUnchek;
	static int selectAllCountfromBkp;
	ScheduleBackup backup;
	
	public static ArrayList<String> selectAllpath=new ArrayList<>();
	
	/**
	 * Shared result list for getAllFiles. Null means the next scan starts a fresh list.
	 */
	private static ArrayList<String> allFilePaths = null;
	
	boolean isInside = true;
	
	/**Selection for music files**/
	String selection = MediaStore.Audio.AudioColumns.IS_MUSIC+" != 0";
	
	/**
	 * loader is static, so each new instance replaces the loader for all callers.
	 */
	public UtilityBackupAll(UploadSQLiteCursorLoader loader) {
		UtilityBackupAll.loader = loader;
	}
	
	
	 /**
	  * Removes the four notification keys if they are present. Each apply saves the removals made
	  * so far asynchronously.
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
		SharedPreferences Backuppref_current= context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorbackuppref = Backuppref_current.edit();
		clearNotificationFlag(context);
		// BackupType.valueOf throws IllegalArgumentException for "", so an empty type is mapped to
		// the empty constant. Any other name must match a constant exactly, including case, or
		// valueOf throws too.
		if(backupType.equalsIgnoreCase("")) {
			backupType = "empty";
		}
		Log.e("Backupnext", "BackupType =  "+backupType);
		// Receivers are registered on every call, including the empty case, which unregisters them
		// again straight away.
		UtilityBackupAll.registerReceivers(context);
		
		
		Cursor curSelect = null;
		// Every branch records the type under "currentbackup". commit writes synchronously, so the
		// value is stored before the backup work begins.
		switch (BackupType.valueOf(backupType)) {
		case Contacts:
			boolean valueCheck = true;
			FileUploadWorkManager.showFinishedNotification = false;
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.putBoolean("backupProgressContact",valueCheck);
			editorbackuppref.apply();
			setContactStatus(false);
			setProgress_Type(backupType, true);
			backupContacts(context, Utility.getdeviceModel_deviceId(context));
			break;
		case Calendar:
			valueCheck = true;
			FileUploadWorkManager.showFinishedNotification = false;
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
			FileUploadWorkManager.showFinishedNotification = false;
			setSmsStatus(false);
			setProgress_Type(backupType, true);
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.putBoolean("backupProgressSms",valueCheck);
			editorbackuppref.commit();
			backupSms(context, Utility.getdeviceModel_deviceId(context));
			break;
		case CallLogs:
			valueCheck = true;
			FileUploadWorkManager.showFinishedNotification = false;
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
			// If rows of this file type are already in the upload table with status "3", they are
			// reset and re-queued rather than rescanned. A null cursor counts as empty and
			// triggers a full add.
			Cursor cursorchkcamera = Utility.getFilesForUpload_status_filetype(context, "3", "0");
			if(cursorchkcamera!=null && cursorchkcamera.getCount() > 0) {
				updateUploaddbForSelectiveBackup(context,"3","0");
				setProgress_Type(backupType, true);
				Utility.sendbroadcastForUpdate(context);
				try
				{
					curSelect = getCursorForPhotos(context);
					// Photos are added only when the stored selected count matches the number of
					// rows in the photo cursor.
					if(Utility.getSelectedPhotoCount(context) == curSelect.getCount()) {
						addDataForUpload(context, "photo");
					}
				}
				catch (Exception e) {
					AppLogger.log(context, "Backupnext for Photos Exception 1 ----->"+e );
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
				addDataForUpload(context, "photo");
			}
			// The selected count is cleared in both branches, after the cursor check and any add
			// have run.
			Utility.setPhotoCountSelectedForUpload(context, 0);
			if(cursorchkcamera!=null) {
				cursorchkcamera.close();
			}
			break;
		case Videos:
			setVideoStatus(false);
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.commit();
			Cursor cursorchkcamera1 = Utility.getFilesForUpload_status_filetype(context, "3", "1");
			if(cursorchkcamera1 != null && cursorchkcamera1.getCount() > 0)
			{
				updateUploaddbForSelectiveBackup(context,"3","1");
				setProgress_Type(backupType, true);
				Utility.sendbroadcastForUpdate(context);
				try
				{
					curSelect = getCursorForVideos(context);
					// Same rule as for photos: videos are added only when the stored selected
					// count matches the cursor's row count.
					if(Utility.getSelectedVideoCount(context) == curSelect.getCount()) {
						addDataForUpload(context, "video");
					}
				}
				catch (Exception e) {
					AppLogger.log(context, "Backupnext for Videos Exception 1 ----->"+e);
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
			if(cursorchkcamera1!=null) {
				cursorchkcamera1.close();
			}
			break;
		case OtherFiles:
			setOtherfileStatus(false);
			setProgress_Type(backupType, true);
			editorbackuppref.putString("currentbackup", backupType);
			editorbackuppref.commit();
			
			Cursor c = Utility.getFilesForUpload_status_filetype(context, "3", "3");
			// Re-queues existing rows if there are any; otherwise it starts a full document scan
			// on a background thread, so this method returns before that scan ends.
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
			
			Cursor c1 = Utility.getFilesForUpload_status_filetype(context, "3", "4");
			// Same pattern as other files, with the music scan running on its own thread.
			if(c1 != null && c1.getCount() > 0) {
				updateUploaddbForSelectiveBackup(context,"3","4");
				Utility.sendbroadcastForUpdate(context);
			}
			else {
				BackupAllMusic_withthread(context);
			}
			if(c1 != null) {
				c1.close();
			}
			break;
			
		case empty:
			UtilityBackupAll.unRegisterReceivers(context);
			FileUploadWorkManager.showFinishedNotification = false;
			editorbackuppref.putString("currentbackup", backupType);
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
		// The runnable reads the static tempContext when it runs, not this argument, so a later
		// call made before the thread runs changes the context it uses.
		UtilityBackupAll.tempContext = tempContext;
		con=tempContext;
		
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				getAllFiles(path, UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
				
				Environment2.updateDevices();
		         try {
					if(Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted"))
					 {
					   Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();  
					 }
				} catch (NoSecondaryStorageException e) {
					e.printStackTrace();
				}
				insertintoUploaddb_Forotherfiles(getAllFilesCursorForFileTypes(UtilityBackupAll.tempContext), UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
				Utility.sendbroadcastForUpdate(UtilityBackupAll.tempContext);
				// Resetting to null makes the next getAllFiles call start a new list instead of
				// appending to this scan's results.
				allFilePaths = null;
			}
		};
		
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
				ArrayList<String> list = getAllFilesForDoc_BackupAll(UtilityBackupAll.tempContext);
				if(list != null) {
					if(Utility.isAccountCreatedNewely(UtilityBackupAll.tempContext))
						insertintoUploaddb_Forotherfiles2(list, UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
					else
						insertintoUploaddb_Forotherfiles(list, UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
				}
					
					// A null document list triggers a full scan of primary storage and of
					// secondary storage if it is mounted. extDirPath stays "" when it is not
					// mounted or the lookup throws, and the second scan is then skipped.
					if(list == null) {
						
						String extDirPath = "";
						Environment2.updateDevices();
				         try {
							if(Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted"))
							 {
							   extDirPath=   Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();  
							 }
						} catch (NoSecondaryStorageException e) {
							e.printStackTrace();
						}
				        
						// A fresh list lets both storage roots collect into one list, which is
						// then inserted in a single call.
						allFilePaths = new ArrayList<String>();
						String fullpath = Environment.getExternalStorageDirectory().getAbsolutePath();
						if(!fullpath.equalsIgnoreCase("")){
							getAllFiles(new File(fullpath), UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
						}
						
						
						if(!extDirPath.equals("")){
							getAllFiles(new File(extDirPath), UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
						}
						
						// Newly created accounts are inserted through the "2" variant; all others
						// through the standard insert.
						if(Utility.isAccountCreatedNewely(UtilityBackupAll.tempContext))
							insertintoUploaddb_Forotherfiles2(allFilePaths, UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
						else
							insertintoUploaddb_Forotherfiles(allFilePaths, UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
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
				if(Utility.isAccountCreatedNewely(UtilityBackupAll.tempContext))
					backupMusic2(UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
				else
					backupMusic(UtilityBackupAll.tempContext, Utility.getdeviceModel_deviceId(UtilityBackupAll.tempContext));
			}
		};
		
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
	    
	    // Created only when null. Otherwise results build up across calls until a caller sets it
	    // back to null.
	    if(allFilePaths == null) {
	    	allFilePaths = new ArrayList<String>();
	    }
	    
	    
	    if (parentDir.exists() && (parentDir.isDirectory()))
	    {
	        // Selects subdirectories whose names do not start with ".", so hidden folders are
	        // never visited.
	        FilenameFilter fileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File f, String name) {
					File newFile = new File(f, name);
					return newFile.isDirectory() && !newFile.getName().startsWith(".");
				}
			};
			
	        // Selects regular files whose type is not image, video, audio, "director" or
	        // "package". Those types are skipped here.
	        FilenameFilter fileFilter1=new FilenameFilter() {
				@Override
				public boolean accept(File f, String name) 
				{
					boolean value;
					String strType = Utility.getMimeTypeFromExtension(name);
					if(strType.equalsIgnoreCase("")) {
						// A name from File.list holds no separator, so lastIndexOf returns -1 and
						// this is the whole name.
						String strExt = name.substring(name.lastIndexOf("/") + 1);
						strType = Utility.isDocumentWithExtension(strExt);
					}
					
					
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
			files=parentDir.list(fileFilter1);
			
			if(files != null)
			{
				if(files.length ==0)
				{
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
			        			// Paths under "/Android/data" are left out of the list but still
			        			// counted in filecount.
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
            // A parentDir that exists but is not a directory is added as a single file, with no
            // type filter applied.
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
            // Stops descending into further subdirectories once getOtherfileStatus() returns true.
            for(int i=0;i<fileH.length && !getOtherfileStatus();i++)
            {
        		isToCheckPath = true;
        		itemPath = new File(parentDir + "/" + fileH[i]);
        		if(itemPath.isDirectory()) {
        			loadNewList(itemPath,context,deviceId);
        		}
            }
        }
        
        // From API 19, secondary storage is found through the SECONDARY_STORAGE variable; below
        // it, through Environment2. This runs on every getAllFiles call.
        if (Build.VERSION.SDK_INT >= 19) {
        	/** method to find ext sd card for Kitkat**/
        	uploadSDcardFiles_Kitkat(context,deviceId);  
        } 
        else {
  		  	String exName = "";
  		  	
  		  	// exName stays "" if there is no secondary storage, and that storage is then skipped.
  		  	try {
  		  		exName = Environment2.getSecondaryExternalStorageDirectory().getName();
			} catch (NoSecondaryStorageException e) {
				e.printStackTrace();
			}
  		  
  		  	if(!exName.equals("")) {
  		  		secStorage = getExternalSDCardDirectory();	
  		  	}
  		  	
  		  
  		  	if(secStorage != null) {
  		    	String extPath = secStorage.getPath() + File.separator + exName;
	        	if(secStorage.isDirectory()) {
	        		loadNewList(new File(extPath),context,deviceId);
	        	}
  			}
  		  	
        }
	   
	    return allFilePaths;
	}
	
	public static void uploadSDcardFiles_Kitkat(Context context,String deviceId) {
		// The variable may list several paths separated by ":", and only the first is used. For
		// example, "/a:/b" becomes "/a".
		String ex = System.getenv("SECONDARY_STORAGE");
		if (ex != null) {
			if (ex.contains(":")) {
				ex = ex.substring(0, ex.indexOf(":"));
			}
		}
		if (ex != null && new File(ex).exists()) {
			File file1 = new File(ex);
			FilenameFilter fileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File f, String name) {
					File newFile = new File(f, name);
					return newFile.isDirectory() && !newFile.getName().startsWith(".");
				}
			};
			FilenameFilter fileFilter1 = new FilenameFilter() {
				@Override
				public boolean accept(File f, String name) {
					File newFile = new File(f, name);
					return newFile.isFile();
				}
			};

			String[] folder = file1.list(fileFilter);
			String[] files1 = file1.list(fileFilter1);

			// File.list returns null on an I/O error or for a non-directory. The storage is loaded
			// if either listing succeeded, even if it is empty.
			if (folder != null || files1 != null) {
				loadNewList(new File(ex), context, deviceId);
			}
		}
	}

}
