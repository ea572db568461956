package com.dordero.android.ibackup.activity.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dordero.android.ibackup.activity.AlbumListDailogActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Static state accessors for the backup-all feature, upload list helpers, cursor
 * path builders, notification handling and per-type text, count and progress
 * getters and setters.
 */
public class UtilityBackupAll {

	/**
	 * Every field here is static, so one copy is shared by all callers in the process. The list
	 * setters below store the caller's list itself rather than a copy.
	 */
	public static ArrayList<String> otherfilesupload = new ArrayList<String>();
	public static ArrayList<String> otherfilesfromaccesrestore = new ArrayList<String>();
	static int isforCheckUnchek;
	public static ArrayList<String> allFilesPath = new ArrayList<String>();
	public static ArrayList<String> selectAllpath = new ArrayList<String>();
	static int selectAllCount;
	public static boolean callmd5tree = false;
	public static boolean isprogressvideocancel=false;
	public static boolean StopContactService = false;
	public static boolean StopCalendarService = false;
	/**
	 * These stop flags are volatile, so a value written on one thread is seen by reads on other
	 * threads without extra locking.
	 */
	public static volatile boolean StopPhotoService = false;
	public static volatile boolean StopVideoService = false;
	public static boolean StopSmsService = false;
	public static boolean StopCallLogsService = false;
	public static volatile boolean StopOtherfilesService = false;
	public static volatile boolean StopAutoUpload = false;
	public static volatile boolean StopMusicService=false;
	public static boolean StartAutoPhotoUpload=false;
	public static boolean StartAutoVideoUpload=false;

	/**
	 * Next key for listtouploadWithPath, as a string; setuploadList raises it by one per call,
	 * giving keys "0", "1", "2", and nothing in this class resets it.
	 */
	public static int q = 0;
	public static String hashKeyContact = "";
	public static String hashKeyCalendar = "";
	public static String hashKeySms = "";
	public static String hashKeyCalllogs = "";
	public static String textContact = "Waiting for Upload...";
	public static String textCalendar = "Waiting for Upload...";
	public static String textPhotos = "";
	public static String textVideos = "";
	public static String textCalllogs = "Waiting for Upload...";
	public static String textSMS = "Waiting for Upload...";

	public static String textOtherFiles = "Waiting for Upload...";
	public static String textMusic = "";
	public static boolean progressphoto = false;
	public static boolean progressvideo = false;
	public static boolean progressContact = false;
	public static boolean progressCalendar = false;
	public static boolean progressCalllogs = false;
	public static boolean progressSMS = false;
	public static boolean progressOthers = false;
	public static boolean progressMusic = false;

	public static String countPhoto = "";
	public static String countVideo = "";
	public static String countOthers = "";
	public static String countMusic = "";

	public static Hashtable<String, ArrayList<String>> pathidPhoto = new Hashtable<String, ArrayList<String>>();
	public static Hashtable<String, ArrayList<String>> pathidVideo = new Hashtable<String, ArrayList<String>>();
	static int selectAllCountfromBkp;

	public static HashMap<String, String> otherfiles_withpath = new HashMap<String, String>();
	public static HashMap<String, String> listtoupload = new HashMap<String, String>();
	public static HashMap<String, HashMap<String, String>> listtouploadWithPath = new HashMap<String, HashMap<String, String>>();
	
	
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
		StopMusicService = flag;
	}

	public static boolean getMusicStatus() {
		return StopMusicService;
	}

	public static void setOtherfilesListwithDestPath(ArrayList<String> otherfilespath,String destpath){

		if(otherfiles_withpath!=null){
			// Every path is mapped to the same destpath; a path given again replaces its earlier
			// destination.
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
		// The caller's list is kept by reference, so clearOtherfilesList empties that same list
		// and later changes by the caller show up here.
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
	
	/**
	 * Returns the "uploadfilepath" column of every matching upload row, in cursor order; returns
	 * an empty list when the query gives null or no rows. The cursor is always closed here.
	 */
	public static ArrayList<String> getUploadPaths(Context context,String status,String filetype) {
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
	 * The parameter order (filetype, status) is the reverse of getUploadPaths and of the Utility
	 * query it calls, so check the order at each call site.
	 */
	public static int getUploadCount(Context context,String filetype,String status) {
		int count=0;
		Cursor foldersCursor = Utility.getFilesForUpload_status_filetype(context,status,filetype);	
		if (foldersCursor != null ) {
		    if(foldersCursor.getCount()>0){
		    	// Stays 0 when the cursor is null or empty.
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
		// Stored by reference, so clearPhotosidList also empties the table the caller passed in.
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
		// Stored by reference, so clearVideosidList also empties the table the caller passed in.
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
			Utility.getPreferenceNameWithUsername(context), 0);
	Cursor getuploadDataCursor=null;
	// This only acts when the per-user "UploadVideo" preference contains "enable".
	if(settings.getString("UploadVideo", "").contains("enable")){
		getuploadDataCursor=Utility.getFilesForUpload_status_filetype(context,"3","1");
			if(getuploadDataCursor!=null){
			  // The removal and the preference update run only when at least one matching row
			  // exists.
			  if(getuploadDataCursor.getCount()>0){
					Utility.removeAllAutoUploadswithStatus(context, "3", "", "1");
					removefromPrefSet(context, "Videos");
			  }
			}
			if(getuploadDataCursor!=null)
				getuploadDataCursor.close();
	}
  }

  /**
   * The cursor must already sit on a valid row, because there is no moveToFirst or count check
   * before the first read. The cursor is read to its end and is left open for the caller to close.
   */
  public static ArrayList<String> getAllBucketList(Cursor cursor,String Path) {
        ArrayList<String> getBucketlist=new ArrayList<String>();
		int BucketNm = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
		do {
			String BucketNmString = cursor.getString(BucketNm);
			// A "/" is added only when Path lacks one, so "/sdcard/DCIM" and "/sdcard/DCIM/" with
			// bucket "Camera" both give "/sdcard/DCIM/Camera". Duplicate buckets are kept once, in
			// first-seen order.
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
  
  /**
   * Internal buckets are added first, then external ones. A path found in both lists is kept once,
   * at its internal position. Either cursor may be null or empty. Neither cursor is closed here.
   */
  public static ArrayList<String> getAllBucketPathLists(Cursor cursorinter,String pathinter,Cursor cursorexter,String pathexter){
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
		// managedQuery needs an Activity. Any failure, such as a non-Activity context, no rows or
		// a missing column, is caught and returns 0.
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
			reader = new BufferedReader( new FileReader(new File(filepath)));
		} catch (FileNotFoundException e1) {
		
			e1.printStackTrace();
		}
		String         line = null;
		StringBuilder  stringBuilder = new StringBuilder();
		try{
		// Each line is trimmed and lines are joined with no separator, so changes in indentation
		// or line breaks do not change the hash. For example, "  <a>\n  <b/>" and "<a><b/>" hash
		// alike.
		while( ( line = reader.readLine() ) != null ) {
		    stringBuilder.append( line.trim() );
		}

		}catch(Exception e){
			e.printStackTrace();
		}	

		stringBuilder.toString().hashCode();
		
		// This is String.hashCode of the joined text, turned into a decimal string that may be
		// negative.
		return stringBuilder.toString().hashCode()+"";
	}
/*
 * create a entry for uploading xml file.
 * 
 */
public static void uploadxmlHashcodeToUploadDB(Context context,
		String hashautobkp_filepath, String bkppath,String Idfor_backupall) {
	
	String fsize = Utility.getFileSize(hashautobkp_filepath);
	// The text after the last "/" is used; with no "/", lastIndexOf gives -1 and the whole path is
	// kept. For example, "/x/y/h.xml" gives "h.xml".
	String filenamestring = hashautobkp_filepath.substring(hashautobkp_filepath.lastIndexOf("/") + 1);
	// The entries are positional, so keep this order and count when adding or moving fields.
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
			"IBackupPrefFile", 0).getString("username", ""));
	Huploaddetailslist.add("0");
	insertDataToUploadTable_loader(Huploaddetailslist,context);		
}

public static void showVideoGallery(Context cntx){
	// Builds "/<model_deviceId>/Videos" as the drive path opened in the album list.
	String currentpath = "/"+ Utility.getdeviceModel_deviceId(cntx)+ "/" + "Videos";
	Intent n = new Intent(cntx, AlbumListDailogActivity.class);
	n.putExtra("drivepath", currentpath);
	n.putExtra("drivename", "");
	n.putExtra("displaytype", "video");
	n.putExtra("launchedFrom", "backupall");	
	cntx.startActivity(n);

}
public static void showPhotoGallery(Context cntx){
	// Builds "/<model_deviceId>/Photos" as the drive path opened in the album list.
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
	mNotificationManager.cancel(notifcationid);
	Utility.sendbroadcastForUpdate(context);
	
	SharedPreferences settingsPasscode =context.getSharedPreferences("IBackupPrefFile",0);
		SharedPreferences.Editor editor = settingsPasscode.edit();
		editor.putString("showPasscode", " ");
		// commit writes synchronously, so the reset is saved before the next backup is started.
		editor.commit();
	String  intentForstr=settingsPasscode.getString("currentbackup", "");
	
	// The match ignores case. When a different backup is current, nothing further is started.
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
			// Unlike gettext_Type, this takes a backup type name and maps it to a code through
			// Utility. A code outside 0 to 7 changes nothing.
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
			// The type is mapped to its code through Utility, and Integer.valueOf parses the
			// result, so a non-numeric result throws. A code outside 0 to 7 changes nothing.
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
			// This takes the numeric code directly, as gettext_Type does. A number outside 0 to 7
			// returns false, and a non-numeric string throws NumberFormatException.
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

	}
