/*
 * Shows a landscape "back up everything" screen and, when its button is tapped, queues every photo
 * and video in the device's MediaStore into an "uploadinfo" table on a background thread, and also
 * checks whether calendar events and contacts exist. The backup tap first opens the files screen
 * for a folder named after the device model and ID, swaps the detail pane to a BrandingFragment
 * and sets several flags in the "IBackupPrefFile" preferences. The worker thread runs getAllPath,
 * which reads MediaStore cursors, builds one twelve-value row per file and passes it to
 * insertDataToUploadTable. That method opens the database, a transaction and an InsertHelper on
 * its first call and keeps them in fields; getAllPath commits and clears them in its finally
 * block. When the scan ends, fetchHandler shows a toast for each media type whose count is zero,
 * and the progress dialog is dismissed.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.util.GetMd5FromThumbnail;
import com.dordero.android.ibackup.activity.util.UploadInfoDB;
import com.dordero.android.ibackup.activity.util.Utility;

import java.io.File;
import java.util.ArrayList;

public class WelcomeBackupAllFragment extends Fragment{
	private View oView;
	/**
	 * Device folder name, "<model>_<device id>", set by the backup click and read by getAllPath on
	 * the worker thread to build every destination path.
	 */
	private String filename ="";
	private String strDeviceID ="",strDeviceName="";
	private DialogFragment newFragment =null;
	/**
	 * Row counts of the last photo and video cursors that had rows; fetchHandler reads them to
	 * decide which "No photos" / "No videos" toasts to show.
	 */
	private int totalPhotoCount=0,totalVideoCount = 0;
	private RelativeLayout layout_calendar;
	/**
	 * All four start true and nothing in this class changes them, so a backup click always runs
	 * the photo, calendar and contact branches and the video pass.
	 */
	private Boolean isContactBtn_checked=true,isPhotoBtn_checked=true,isVideoBtn_checked=true,isCalendarBtn_checked=true;
	private ImageButton backupAll_imgbtn,img_autoupload;
	private boolean isauto_upload_checked = true;
	
	private Activity oActivity = null;
	/**
	 * Upload-table insert state shared between insertDataToUploadTable, which creates it lazily,
	 * and getAllPath's finally block, which commits the transaction, closes it and sets it back to
	 * null.
	 */
	Thread insertThread = null;
	DatabaseUtils.InsertHelper insertHelper=null;
	UploadInfoDB uploadInfo=null;
	SQLiteDatabase db = null;
	
	/**
	 * Created with the looper of the thread that builds the fragment, so a message sent from the
	 * insert thread runs these toasts on that thread; msg.obj carries the inserted-row count,
	 * which this handler does not read.
	 */
	Handler fetchHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(totalPhotoCount <= 0){
				Utility.showToast(oActivity.getApplicationContext(),"No photos");
			}
			if(totalVideoCount <= 0){
				Utility.showToast(oActivity.getApplicationContext(),"No videos");
			}
		}
	};
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getActivity().getRequestedOrientation();
		// Forces landscape while this screen is shown; the backup click switches back to full
		// sensor rotation.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
		
		oView = inflater.inflate(R.layout.welcome_backupall, container, false);
		layout_calendar = (RelativeLayout)oView.findViewById(R.id.layout_CalendarBtn);
		backupAll_imgbtn = (ImageButton)oView.findViewById(R.id.backupAll_button);
		
		img_autoupload = (ImageButton)oView.findViewById(R.id.image_autoupload);
		
		// oActivity is set in onAttach, which the fragment lifecycle runs before onCreateView. The
		// "isbackupallfrag" flag stays true until a backup click clears it.
		SharedPreferences oPref = oActivity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
	    oPref.edit().putBoolean("isbackupallfrag", true).commit();
	    
		
		strDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
		strDeviceName = android.os.Build.MODEL;
		
		// Despite its name, this layout toggles the auto-upload checkbox: each tap flips
		// isauto_upload_checked, swaps the grey or green image and saves the new value to the
		// per-user preference.
		layout_calendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if(isauto_upload_checked){
	        		
	        		img_autoupload.setImageResource(R.drawable.checkbox_gry_btn);
	        		isauto_upload_checked = false;
	        		setAutoUploadInPreference(false);
	        	}else{
	        		img_autoupload.setImageResource(R.drawable.checkbox_green_btn);
	        		isauto_upload_checked = true;
	        		
	        		setAutoUploadInPreference(true);
	        	}
				
			}
		});
		
		backupAll_imgbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				
				FileFragment oFragment= (FileFragment) getFragmentManager().findFragmentById(R.id.id_listfragment);
				// filename has to be set here, before addDataForUpload starts the worker, because
				// getAllPath builds "/"+filename+"/Photos" and "/"+filename+"/Videos" from it.
				// With model "Nexus" and ID "42", the folder is "Nexus_42".
				filename = strDeviceName+"_"+strDeviceID;
				oFragment.goToFilesScreen(filename, "/"+filename);
        		
        		BrandingFragment oA3 = new BrandingFragment();
		         
        		getFragmentManager().beginTransaction().replace(R.id.id_detailfragment, oA3).addToBackStack(null).commit();
	        		
        		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        		
	       		getActivity().getActionBar().setTitle("My Device Backup");
										
	       			// With all four flags true this block always runs; it records that a
	       			// backup-all was started and that this screen is no longer the active
	       			// backup-all fragment.
	       			if(isPhotoBtn_checked || isCalendarBtn_checked || isContactBtn_checked || isVideoBtn_checked){
	       				SharedPreferences oPref = oActivity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
	       				oPref.edit().putBoolean("isbackup", true).commit();
	       				oPref.edit().putBoolean("isbackupallfrag", false).commit();
	       				
	       				oPref.edit().putBoolean("backupallinitiated", true).commit();
	       			}
	       			if(isPhotoBtn_checked){
						// Only "photo" is requested; videos are queued in the same worker pass
						// because getAllPath also scans videos whenever isVideoBtn_checked is
						// true.
						addDataForUpload("photo");
					}
	       			if(isCalendarBtn_checked){
	       				boolean iscalexists =  checkEventsExists(oActivity.getApplicationContext());
	       				if(iscalexists){
	       					backupCalendar();
	       				}else{
	       					Toast.makeText(oActivity.getApplicationContext(), "No Calendar Events found",
	       							Toast.LENGTH_SHORT).show();
	       				}
					}
	       			if(isContactBtn_checked){
	       				
	       				boolean isconexists = checkContactsExist(oActivity.getApplicationContext());
	       				if(isconexists){
	       					backupContacts();
	       				}else{
	       					Utility.showToast(oActivity.getApplicationContext(),"Address book is empty");
	       				}
	       				
					}
				
			}
		});
		
		return oView;
	}
	
	/**
	 * Stores the auto-upload choice under "Autocameraupload" in a preference file whose name comes
	 * from Utility.getPreferenceNameWithUsername, so each user keeps a separate setting.
	 */
	private void setAutoUploadInPreference(boolean flagVal){
	    
	    String prefName = Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext());
	    
		SharedPreferences oPref = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
		oPref.edit().putBoolean("Autocameraupload", flagVal).commit();
	}
	
	/**
	 * Dismisses the dialog shown by showDialog, found by its "dialog" tag; every exception is
	 * swallowed, so calling it with no dialog or no fragment manager does nothing.
	 */
	public void removeDialog() {
		try{
	    	DialogFragment previousFragment = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
			if(previousFragment != null) {
	        previousFragment.dismiss();
	    }
		} catch (Exception e) {
		}
	}
	
	/**
	 * Detaches any fragment tagged with the numeric id, then shows a new MyDialogfileFragment
	 * under the tag "dialog", the tag removeDialog looks for.
	 */
	void showDialog(int id) {
		

		FragmentTransaction ft = getFragmentManager().beginTransaction();
				
	    Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
	    if (prev != null) {
	        ft.detach(prev);
	    }

	    // Create and show the dialog.
	    newFragment = new MyDialogfileFragment(WelcomeBackupAllFragment.this, id);
	    newFragment.show(ft, "dialog");
	}

	protected void backupCalendar() {
		
	}
	protected void backupContacts() {
		
	}
	/**
	 * Returns true only when the calendar events query yields a cursor with at least one row; a
	 * null cursor from both provider authorities or zero rows gives false, and the cursor is
	 * always closed.
	 */
	public static Boolean checkEventsExists(Context activity) {
		
		Boolean isEventExists =true;
        String accountType="account_type";
        String accountName="account_name";
       // Picks the account column names by API level: 14 and above use "account_type" and
       // "account_name", while older levels use "_sync_account_type" and "ownerAccount".
       if (Build.VERSION.SDK_INT >= 14) {
           accountType = "account_type";
           accountName = "account_name";
       }else{
           accountType = "_sync_account_type";
           accountName = "ownerAccount";
       }
     Cursor managedCursor = getCalendarManagedCursor(
                     new String[]{
                             CalendarContract.Events._ID,
                             accountType,
                             accountName,
                             CalendarContract.Events.TITLE ,
                             CalendarContract.Events.EVENT_LOCATION ,
                             CalendarContract.Events.DESCRIPTION ,
                             CalendarContract.Events.EVENT_TIMEZONE ,
                             CalendarContract.Events.RRULE,
                             CalendarContract.Events.HAS_ALARM,
                             CalendarContract.Events.DTSTART,
                             CalendarContract.Events.DTEND,
                             CalendarContract.Events.CALENDAR_ID
                     },null, "events",activity);
    		
      if(managedCursor == null || managedCursor.getCount()<=0 ){
    	  isEventExists = false;
      }
      
      if(managedCursor != null){
    	  managedCursor.close();
      }
      return isEventExists;
  }
	
private static Cursor getCalendarManagedCursor(String[] projection, String selection, String tableName, Context context) {
		
		Uri calendars = Uri.parse("content://calendar/"+tableName);
		Cursor managedCursor = null;
		try {
	        managedCursor = context.getContentResolver().query(calendars, projection, selection, null, null); 
	    } catch (IllegalArgumentException e) {
	    }
		if (managedCursor == null) {
	        // try again with the newer calendar provider authority
		    calendars = Uri.parse("content://com.android.calendar/"+tableName);
		    try {
		        managedCursor = context.getContentResolver().query(calendars, projection, selection, null, null); 
		    } catch (IllegalArgumentException e) {
		    }
	    }		
		return managedCursor;
}
	
	/**
	 * Counts raw contacts whose DELETED column is 0, so contacts that are only marked deleted do
	 * not count; returns false for a null, empty or unpositionable cursor, closing it when it
	 * exists.
	 */
	public static boolean checkContactsExist(Context activity) {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        String[] projection = new String[] {ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.CONTACT_ID
        };
        String selection = ContactsContract.RawContacts.DELETED + "=0";

        Cursor cursor = activity.getContentResolver().query(uri,
                projection, selection, null,null);

        if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }

        cursor.close();
        return true;
    }

	/**
	 * Shows the progress dialog with id 1 on the calling thread, then runs the scan on a thread
	 * named "insertdata". A failure to start the thread is swallowed, which leaves the dialog
	 * open.
	 */
	public void addDataForUpload(final String type){
		
		showDialog(1);
		
		insertThread = new Thread(new Runnable() {
	        public void run() {
	            getAllPath(type);
	        }
	    }, "insertdata");
		
		try {
	  		  insertThread.start();
			} catch (Exception e) {
		}
	    
	}
	
	private void getAllPath(final String type){
		
		String destPath="";
		// destPath is only used by the photo loop; for any type other than "photo" or "video" it
		// stays empty.
		if(type.equals("photo")){
			destPath = "/"+filename+"/Photos";
		}else if(type.equals("video")){
			destPath = "/"+filename+"/Videos";
		}
		
		boolean isDataExistsInUploadTable = false;
		try {
			// Checks for rows still pending with upload status "0". If the count fails, the flag
			// stays false and the table is removed, so the scan starts from an empty queue.
			isDataExistsInUploadTable =  Utility.getFilesForUploadCount(oActivity.getApplicationContext(),"0")>0;	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		if(!isDataExistsInUploadTable){
			Utility.removeUploadTable(oActivity.getApplicationContext());
		}
		
		Cursor photoCursor = null;
		Cursor videoCursor=null;
		int count = 0;
		
		try{
			
			if(type.equals("photo")){
				//getting cursor for photos
				photoCursor =  getCursorForPhotos();
				// A "photo" pass also fetches the video cursor when videos are selected, so a
				// single worker run fills both media types.
				if(isVideoBtn_checked){
					//getting cursor for videos
					videoCursor = getCursorForVideos();
				}
			}else if(type.equals("video")){
				videoCursor = getCursorForVideos();
			}
			int PHOTO_BUCKET_NAME_INDEX,PHOTO_BUCKET_ID_INDEX,PHOTO_DATA_INDEX,PHOTO_ID_INDEX;
			int VIDEO_BUCKET_NAME_INDEX,VIDEO_BUCKET_ID_INDEX,VIDEO_DATA_INDEX,VIDEO_ID_INDEX;
			
			if(photoCursor != null && photoCursor.getCount() > 0 && photoCursor.moveToFirst()) {
				 //reading through each photo from all the folders
                totalPhotoCount = photoCursor.getCount();
                
                    
                // Both branches read the same four Images columns, so the column indices do not
                // depend on type.
                if(type.equals("photo")){
    				PHOTO_BUCKET_NAME_INDEX = photoCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    				PHOTO_BUCKET_ID_INDEX = photoCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
    				PHOTO_DATA_INDEX = photoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
    				PHOTO_ID_INDEX = photoCursor.getColumnIndex(MediaStore.Images.Media._ID);
    			}else {
    				PHOTO_BUCKET_NAME_INDEX = photoCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    				PHOTO_BUCKET_ID_INDEX = photoCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
    				PHOTO_DATA_INDEX = photoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
    				PHOTO_ID_INDEX = photoCursor.getColumnIndex(MediaStore.Images.Media._ID);
    			}
                
				do {
					
					ArrayList<String> uploadContent = new ArrayList<String>();
					 
					try{
					String data = photoCursor.getString(PHOTO_BUCKET_NAME_INDEX);
					String bucketId = photoCursor.getString(PHOTO_BUCKET_ID_INDEX);
					String fullpath = photoCursor.getString(PHOTO_DATA_INDEX);
					
					String id = photoCursor.getString(PHOTO_ID_INDEX);
					
					
					// camera shots all go into a single "Camera" folder
					if(fullpath.indexOf("/DCIM/") != -1){
						data = "Camera";
					}
					
					String mimeType = "";
					String fileFullPathName ="",fileName ="",fileSize ="",imgOrientation="",filemd5="";
					
					fileFullPathName = fullpath;
					
					Uri thumbfileurl = Uri.fromFile(new File(fileFullPathName));
					
					fileName = fullpath.substring(fullpath.lastIndexOf("/")+1);
					
					mimeType = Utility.getMimeTypeFromExtension(fileName);
					
					fileSize = Utility.getFileSize(fullpath);
					
					filemd5 = GetMd5FromThumbnail.getMD5(getActivity().getApplicationContext(), fullpath, id,  Utility.getMimeTypeFromExtension(fullpath));
					
					imgOrientation = Utility.rotationForImage(oActivity.getApplicationContext(), thumbfileurl)+"";
					
					String destinationPath ="";
					if(destPath.endsWith("/")){
						destinationPath = destPath+ data;
					}else {
						destinationPath = destPath+"/"+ data;
					}
					
					// The list order is a fixed contract with insertDataToUploadTable, which binds
					// by index: 0 name, 1 source path, 2 destination, 3 orientation, 4 size, 5
					// status, 6 date, 7 backup-all flag, 8 media flag, 9 md5, 10 username, 11
					// auto-upload flag.
					uploadContent.add(fileName);//uploadfilename
					uploadContent.add(fileFullPathName);//uploadfilepath
					uploadContent.add(destinationPath);//uploaddestpath
					uploadContent.add(imgOrientation);//uploadfileornt
					uploadContent.add(fileSize);//uploadfilesize
					uploadContent.add("0");//uploadstatus
					uploadContent.add(Utility.now("yyyy-MM-dd"));//uploaddatetime
					uploadContent.add("1");//isbackupall
					// Media flag "0" means the extension maps to an image MIME type, and "1"
					// covers everything else; insertDataToUploadTable turns this flag into the
					// isphoto column.
					if(mimeType.indexOf("image")  != -1){
						uploadContent.add("0");//uploadfilemime
					}else{
						uploadContent.add("1");//uploadfilemime
					}
					uploadContent.add(filemd5);//uploadfilemd5
					
					uploadContent.add(getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("username", ""));//uploadusername
					uploadContent.add("0");//uploadautoupload
					// When pending rows already existed, a file is skipped if a status-"0" row
					// with the same source path and destination is already queued. Otherwise the
					// table was just removed and every file is inserted.
					if(isDataExistsInUploadTable){
						if(!Utility.checkUploadFileExists(oActivity.getApplicationContext(), uploadContent.get(1), "0", uploadContent.get(2)))
						{
							count = count +1;
							insertDataToUploadTable(uploadContent);
						}
						
					}else{
						count = count +1;
						insertDataToUploadTable(uploadContent);
					}
					
					}catch(Exception rowEx){
					}
				}while (photoCursor.moveToNext());
			
				
			}
			
			// The video pass repeats the photo logic with the Video columns, but always builds its
			// destination from "/"+filename+"/Videos" rather than destPath.
			if(isVideoBtn_checked && videoCursor != null && videoCursor.getCount() > 0 && videoCursor.moveToFirst()) {
				//reading through each video from all the folders
				totalVideoCount = videoCursor.getCount();
				
				VIDEO_BUCKET_NAME_INDEX = videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
				VIDEO_BUCKET_ID_INDEX = videoCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
				VIDEO_DATA_INDEX = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
				VIDEO_ID_INDEX = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
					
				do {
					
					ArrayList<String> uploadContent = new ArrayList<String>();
					 
					try{
					String data = videoCursor.getString(VIDEO_BUCKET_NAME_INDEX);
					String bucketId = videoCursor.getString(VIDEO_BUCKET_ID_INDEX);
					String fullpath = videoCursor.getString(VIDEO_DATA_INDEX);
					
					String id = videoCursor.getString(VIDEO_ID_INDEX);
					
					// camera shots all go into a single "Camera" folder
					if(fullpath.indexOf("/DCIM/") != -1){
						data = "Camera";
					}
					
					String mimeType = "";
					String fileFullPathName ="",fileName ="",fileSize ="",imgOrientation="",filemd5="";
					
					fileFullPathName = fullpath;
					
					Uri thumbfileurl = Uri.fromFile(new File(fileFullPathName));
					
					fileName = fullpath.substring(fullpath.lastIndexOf("/")+1);
					
					mimeType = Utility.getMimeTypeFromExtension(fileName);
					
					fileSize = Utility.getFileSize(fullpath);
					
					String path ="/"+filename+"/Videos";
					
					imgOrientation = Utility.rotationForImage(oActivity.getApplicationContext(), thumbfileurl)+"";
					
					filemd5 = GetMd5FromThumbnail.getMD5(getActivity().getApplicationContext(), fullpath, id,  Utility.getMimeTypeFromExtension(fullpath));
					
					String destinationPath ="";
					if(path.endsWith("/")){
						destinationPath = path+ data;
					}else{
						destinationPath = path+"/"+ data;
					}
					
					uploadContent.add(fileName);//uploadfilename
					uploadContent.add(fileFullPathName);//uploadfilepath
					uploadContent.add(destinationPath);//uploaddestpath
					uploadContent.add(imgOrientation);//uploadfileornt
					uploadContent.add(fileSize);//uploadfilesize
					uploadContent.add("0");//uploadstatus
					uploadContent.add(Utility.now("yyyy-MM-dd"));//uploaddatetime
					uploadContent.add("1");//isbackupall
					if(mimeType.indexOf("image")  != -1){
						uploadContent.add("0");//uploadfilemime
					}else{
						uploadContent.add("1");//uploadfilemime
					}
					uploadContent.add(filemd5);//uploadfilemd5
					
					uploadContent.add(getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("username", ""));//uploadusername
					uploadContent.add("0");//uploadautoupload
										
					
					if(isDataExistsInUploadTable){
						//skip files already queued with the same path, destination path and status 0
						if(!Utility.checkUploadFileExists(oActivity.getApplicationContext(), uploadContent.get(1), "0", uploadContent.get(2)))
						{
							count = count +1;
							insertDataToUploadTable(uploadContent);
						}
						
					}else{
						count = count +1;
						insertDataToUploadTable(uploadContent);
					}
					
					
					}catch(Exception rowEx){
					}
				}while (videoCursor.moveToNext());
			
				
			}
			
		}catch(Exception ex){
			
		}finally{
			// Runs even when the scan throws. The cursors close first, then the lazily opened
			// transaction is committed and the database closed. If no row was inserted,
			// insertHelper is null, the first call throws and the catch skips the rest. Nulling
			// the fields makes the next insertDataToUploadTable call open a new database and
			// transaction.
			if(photoCursor != null)
				photoCursor.close();
			
			if(videoCursor != null)
				videoCursor.close();
			
			try{
				insertHelper.close();
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				insertHelper = null;
				uploadInfo = null;
				db = null;
			}catch (Exception e) {
			}
			
		}
		
		// Sent after the finally block, so the toasts reflect the final counts once the
		// transaction has been committed.
		Message msg = new Message();
		msg.obj = count;
		fetchHandler.sendMessage(msg);
		removeDialog();
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the activity for the preference, content-resolver and database calls, including
		// those made from the worker thread.
		this.oActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private Cursor getCursorForPhotos(){
		
			Cursor cursor=null;
		
		 	try{
		 		String[] PROJECTION = new String[] {
		 				MediaStore.Images.Media._ID,
		 				MediaStore.Images.Media.BUCKET_ID,MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
	                                
				 	Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				 	// Queries every external image with an empty selection and sort order; any
				 	// exception is swallowed and null is returned, which getAllPath treats as "no
				 	// photos".
				 	cursor = oActivity.getContentResolver().query(imageUri, PROJECTION,"", null, "");
				 	
		 	}catch(Exception ex){
		 		
		 	}
		 	
		 	return cursor;
	}
	

	private Cursor getCursorForVideos(){
		
		Cursor cursor=null;
		
		 	try{
		 		
		 		String[] PROJECTION = new String[] {
		 				MediaStore.Video.Media._ID,
		 				MediaStore.Video.Media.BUCKET_ID,MediaStore.Video.Media.DATA,
                       MediaStore.Video.Media.BUCKET_DISPLAY_NAME };
	                                
				 	Uri imageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				 	
				 	// Same query for external videos; a failure again yields null.
				 	cursor = oActivity.getContentResolver().query(imageUri, PROJECTION,"", null, "");
				 	
		 	}catch(Exception ex){
		 		
		 	}
		 	
		 	return cursor;
	}
		
	/**
	 * Binds one row into "uploadinfo". On the first call after a reset it opens UploadInfoDB,
	 * begins a transaction and creates the InsertHelper, so every row of a scan joins one
	 * transaction that getAllPath commits. The order is required: beginTransaction must precede
	 * the first insert.
	 */
	public void insertDataToUploadTable(ArrayList<String> uploadContent){
		try{
			
			if(insertHelper==null){
				if(uploadInfo == null){
					uploadInfo = new UploadInfoDB(oActivity.getApplicationContext()); 
					uploadInfo.open();
				}
				if(db == null){
					db = uploadInfo.getDb();
				}
				db.beginTransaction();
				insertHelper = new DatabaseUtils.InsertHelper(db,  "uploadinfo");
			}
			
          insertHelper.prepareForInsert();
            
            insertHelper.bind(insertHelper.getColumnIndex("uploadfilename"), uploadContent.get(0).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploadfilepath"),  uploadContent.get(1).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploaddestpath"),  uploadContent.get(2).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploadfileornt"),  uploadContent.get(3).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploadfilesize"),  uploadContent.get(4).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploadstatus"),  uploadContent.get(5).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploaddatetime"),  uploadContent.get(6).toString());
            insertHelper.bind(insertHelper.getColumnIndex("isbackupall"),  uploadContent.get(7).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploadfilemime"),  uploadContent.get(8).toString()); 
            insertHelper.bind(insertHelper.getColumnIndex("uploadfilemd5"),  uploadContent.get(9).toString());
            
            insertHelper.bind(insertHelper.getColumnIndex("uploadusername"),  uploadContent.get(10).toString());
            insertHelper.bind(insertHelper.getColumnIndex("uploadautoupload"),  uploadContent.get(11).toString());
            // isphoto is the inverse of the media flag at index 8: flag "0" (image) gives isphoto
            // "1", and any other value gives "0".
            if(uploadContent.get(8).toString().equals("0")){
            	insertHelper.bind(insertHelper.getColumnIndex("isphoto"),  "1");
           }else{
           	insertHelper.bind(insertHelper.getColumnIndex("isphoto"),  "0");
            }
            
            // Insert failures are swallowed, so getAllPath's count still includes a row whose
            // insert failed.
            insertHelper.execute();
		  }catch(Exception ex){
		  }
		finally{
			insertHelper.close();
		}
		
	}

}
