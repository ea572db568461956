package com.dordero.android.ibackup.activity.util;
import android.content.Context;
import android.os.Environment;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import com.dordero.android.ibackup.activity.workmanager.FileUploadWorkManager;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class UtilityBackupAll {
	
	public static File getExternalSDCardDirectory()
    {		
        File innerDir = Environment.getExternalStorageDirectory();
        File rootDir = innerDir.getParentFile();
        
        return rootDir;
    }
	
	public static Context ForphotoUploadContext;
	static boolean isToCheckPath = false;
	static int filecount = 0;
	private static ArrayList<String> allFilePaths = null;
	   
	/**
	 * Walks the tree depth-first, adding every regular file's absolute path to the static
	 * allFilePaths. Results and filecount accumulate across calls and are never reset here.
	 */
	public static void loadNewList(File itemPath2,Context context,String strType)//recursive
    {
		
		// Nothing is scanned while getOtherfileStatus() reports true.
		if(getOtherfileStatus()){
			
			
		} else{
    	
	        if (itemPath2.isDirectory()) {
	        	String[] entries = null;
	        	String[] fileEntries = null;
	        	if(itemPath2.exists()){
		            FilenameFilter dirFilter = new FilenameFilter() {
		               @Override public boolean accept(File dir, String name) {
		                 File file = new File(dir, name);
		                 // Skips hidden directories (names starting with "."), so their contents
		                 // are never scanned; hidden files are still collected.
		                 return file.isDirectory() && !file.getName().startsWith(".");
		               }
		           };
		            FilenameFilter filter = new FilenameFilter() {
		            	@Override public boolean accept(File dir, String name) {
		                   File file = new File(dir, name);
		                   return file.isFile();
		               }
		           };
		           entries = itemPath2.list(dirFilter);
		           fileEntries = itemPath2.list(filter);
		           if(fileEntries!=null){
			           if(fileEntries.length==0){
			           		filecount += 0;
			           	}
			            if(fileEntries.length>0){
			            	for(String path : fileEntries){
		                    	String fullPath = itemPath2+"/"+path;
		                    	File f = new File(fullPath);
		    	                if(f.exists()){
		        	      			if(allFilePaths==null){
		    	           				allFilePaths = new ArrayList<String>();
		    	           			}
		                    		allFilePaths.add(f.getAbsolutePath());
		            			}
		                    	// Counts every listed file, even one that no longer exists by the
		                    	// time it is checked.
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
		        		// against the static itemPath instead of itemPath2; the flag is then
		        		// cleared.
		        		if(isToCheckPath){
		        			f = new File(itemPath+"/"+path);
		        			isToCheckPath = false;
		        		}else{
		        			fullPath = itemPath2+"/"+path;
				        	f = new File(fullPath);
		        		}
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
	    Data inputData = new Data.Builder()
                .putInt("uploadingCategoryType", 0)//Contacts
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(inputData).addTag("ibackupUploadServiceWorkManagerTag").build();
        // The application context keeps WorkManager from holding a shorter-lived context.
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        // All four backups share the unique work name "uploadKeyCCSC"; contacts uses KEEP, so it
        // is dropped while any job under that name is still pending or running.
        workManager.beginUniqueWork("uploadKeyCCSC", ExistingWorkPolicy.KEEP, oneTimeWorkRequest).enqueue();
    }

    public static void backupSms(Context context,String strType){
        Data inputData = new Data.Builder()
                .putInt("uploadingCategoryType", 2)//SMS
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(inputData).addTag("ibackupUploadServiceWorkManagerTag").build();
        WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
        // REPLACE cancels whatever is queued under "uploadKeyCCSC", including a pending contacts
        // job, before queuing this one.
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

	public static Thread insertThread;

    private static Context con;

    private static File itemPath;

    /**
     * Collects upload paths on a background thread named "insertdata", and only when online. Newly
     * created accounts take a separate path-gathering route.
     */
    public static void addDataForUpload(Context context,String strType){

    	ForphotoUploadContext = context;
    	con = context;

        Runnable obj = new Runnable() {
           @Override
           public void run() {
              if(Utility.isOnline(ForphotoUploadContext))
               {
                   if(Utility.isAccountCreatedNewely(ForphotoUploadContext))
                   {
                        getAllPath_newUsers(ForphotoUploadContext,strType, Utility.getdeviceModel_deviceId(ForphotoUploadContext));
                   }else {
                       getAllPath(ForphotoUploadContext,strType,Utility.getdeviceModel_deviceId(ForphotoUploadContext));
                   }
               }
           }
       };
       // insertThread keeps only the most recently started thread.
       Thread thread = insertThread = new Thread(obj,"insertdata");
        try{
            thread.start();
        } catch (Exception e) {
        }
    }
}
