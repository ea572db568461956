package app.calllog;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;
import app.backup.BackupManager;
import app.backup.XmlResponseHandler;
import app.backup.AccountLoginHelper;
import app.backup.Utility;
import com.dordero.android.ibackup.activity.calllogs.CallLogInfo;
import app.model.ZipArchiver;
import app.permission.PermissionHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

/*
 * Backs up the device call log as a zipped XML file and uploads it
 */

public class CallLogBackup {
    /**
     * Server folder for this device, built lazily as "/" + device label + "/Call Logs/" by
     * whichever method needs it first; the upload appends calllogs.xml to it for the File_path
     * header.
     */
    private String remotePath = null;
    private SharedPreferences prefs; 
    private Context context;
    private File storageDir;
    /**
     * Local working folder, lazily set to the calllogs folder under the app's files directory; it
     * holds both calllogs.xml and the zip, and finishBackup deletes it as a whole.
     */
    private File backupDir;
    
    private Handler handler;
    /**
     * Size in bytes of the zip being uploaded, set before the send loop and used as the total when
     * progress percentages are computed.
     */
    private long uploadedBytes;
    /**
     * Stays null unless the currentbackup preference names CallLogs, in which case progress
     * notifications are shown; every use checks for null first.
     */
    private ProgressNotifier notifier;
    public CallLogBackup(Context context) {
		try{
			// Bound to the main looper so the toasts posted in showResultNotification run on the
			// UI thread even when the backup itself runs on a worker thread.
			handler = new Handler(Looper.getMainLooper());
			
			if(this.context == null)
				this.context = context;
            
			if(prefs == null)
				prefs = AppPreferences.getPreferences();
			
			// The progress notification is started only when this backup is the one currently
			// selected in preferences; showStartNotification also sets the notifier's
			// NotificationManager, which its other methods rely on.
			if(prefs.getString("currentbackup","").equalsIgnoreCase("CallLogs")){
				if(notifier==null)
					notifier = new ProgressNotifier(this.context);	
				notifier.showStartNotification();	
			}
            
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

    /**
     * Cancellation test used between every step; each call that finds the flag set also runs
     * scheduleNextBackup with an empty info string, so a method that checks more than once after
     * cancellation triggers that hand-over more than once.
     */
    private boolean isCancelled(){
    	if(UtilityBackupAll.getCallLogsStatus()){
    		scheduleNextBackup(0,"");
    		return true;
    	}
    	return false;
    }
	
	  /*
	    * Runs the call log backup and uploads the result
	   */
   
	public void startBackup(Context context) {
		String backupResult = "FAIL";
		// The editor is needed only on the permission-denied path, where the backupProgressCalllog
		// flag is cleared before returning.
		SharedPreferences sharedPreferences = AppPreferences.getPreferences();
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		
		if (PermissionHelper.hasCallLogPermission(context)) { 
			backupResult = runBackup(context);
		}
		else 
		{
			// The localized permission-denied text becomes the result string, so the else branch
			// below recognises it by comparing against the same resource.
			backupResult = context.getResources().getString(R.string.permission_denied);
		}
		
		if(backupResult.equalsIgnoreCase("SUCCESS")){
			// The server check runs before the cancellation test; isAlreadyUploaded has its own
			// cancellation check and returns false if the flag is already set.
			boolean alreadyExist = isAlreadyUploaded(context);
			if(isCancelled()){
				backupResult = "Upload Cancelled";	
			}else{
				if(alreadyExist)
					backupResult = "FILE ALREADY EXISTS";
				else
					backupResult = uploadCallLogs();
			}
		}
		else{
			if(backupResult.equalsIgnoreCase(context.getResources().getString(R.string.permission_denied))) {
				// Setting the call log status flag makes every later isCancelled call report
				// cancellation; the run then leaves the backup set, clears the progress
				// notification and returns without finishBackup, so no result notification or
				// report is produced.
				UtilityBackupAll.setCallLogsStatus(true);
				UtilityBackupAll.removefromPrefSet(context.getApplicationContext(),"CallLogs");
				UtilityBackupAll.clearNotification(context.getApplicationContext(),823456789,"CallLogs",3);           				
				editor.putBoolean("backupProgressCalllog",false);
				editor.apply();
				return;
			}
		}
		// Reached with SUCCESS, FAIL, FILE ALREADY EXISTS, Upload Cancelled, Call Logs is empty,
		// an empty string or a server message; finishBackup decides what each one shows and
		// reports.
		finishBackup(backupResult);
	}
  
   /*
	 * Collects the call logs unless the backup was cancelled
	 *
	 * @return result of collecting the call logs
	 */
 
	private String runBackup(Context context){
		String backupCallLogResult;
		// When not cancelled, the notifier is either created with a 0% start bar or, if the
		// constructor already created it, switched to a full bar while the rows are read.
		if(!isCancelled()){
			if(prefs == null)
				prefs = AppPreferences.getPreferences();
			
			if(prefs.getString("currentbackup","").equalsIgnoreCase("CallLogs")){
				if(notifier == null){
					notifier = new ProgressNotifier(this.context);	
					notifier.showStartNotification();
				}
            	else
            		notifier.showIndeterminateNotification();		
			}
			backupCallLogResult = collectCallLogs();
		}
		else	
			backupCallLogResult = "Upload Cancelled";
		return backupCallLogResult;
	}
  
   /*
	 * This functions writes Call Log to an XML file
	 *
	 * @param HashTable containing CallLogInfo objects
      * @return string SUCCESS on successful creation of XML file, empty string when there are no entries, otherwise FAIL
	 */
	private String generateXml(Hashtable<Integer, CallLogInfo> clHashTable) {
		Log.i("MyCallLogService","--------------> in generateXml() ");
		XmlSerializer serializer = Xml.newSerializer();
	    // generateXml writes into the app's files directory, not into storageDir, so this
	    // assignment has no effect on where calllogs.xml goes.
	    if(storageDir ==null)
	      storageDir = Environment.getExternalStorageDirectory();	    	
			File dir = getCallLogDir();
			if (!dir.exists()) {
			    dir.mkdirs();
			}
			// The same name is rebuilt in collectCallLogs as the path handed to the zipper, so
			// both places must agree on it.
			File file = new File(dir, "calllogs.xml");
					
		try {
			// The file is created and opened before the size check, so an empty table still leaves
			// an empty calllogs.xml in the folder until finishBackup removes it.
			file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	
		FileOutputStream fileout= null;	
		
		try {
			fileout = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		String retStr="FAIL";
		// Output shape: one callLog root holding one call element per entry, each with
		// callLogIdentifier, name, callLogType, number, date and duration attributes taken from
		// the CallLogInfo fields.
		if(clHashTable != null && clHashTable.size() > 0)
		{
		try {
		    serializer.setOutput(fileout, "UTF-8");
			serializer.startDocument(null,  Boolean.valueOf(true));
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			int i=0;
			// Entries are read by key 1 through size in that order, which keeps the XML in the
			// cursor's sort order; a missing key gives null and the attribute calls throw, ending
			// in the catch with FAIL.
			for (int j=clHashTable.size(),k=1 ;k<=j; k++) {
				if(i == 0)
					serializer.startTag("", "callLog");
				i++;
				//assign value's to fields
				CallLogInfo cle=clHashTable.get(k);
				serializer.startTag("", "call");

				//set field - callLogIdentifier
				serializer.attribute("", "callLogIdentifier", cle.getEventID()); 

				//set field - name
				serializer.attribute("", "name", cle.getName()); 

				//set field - callLogType
				serializer.attribute("", "callLogType", cle.getCallLogType()); 

				//set field - number
				serializer.attribute("", "number", cle.getNumber()); 

				//set field - date
				serializer.attribute("", "date", cle.getDate()); 

				//set field - duration
				serializer.attribute("", "duration", cle.getDuration()); 

				serializer.endTag("", "call");                 
			}
			
			// The loop has no early exit, so after a full pass i equals the table size and the
			// root tag is always closed; the stream is closed here before the MD5 is read so the
			// hash covers the complete file.
			if(i == clHashTable.size()){
				serializer.endTag("", "callLog");
				serializer.endDocument();
				serializer.flush();
				fileout.close();
			}
			// SUCCESS needs a non-null MD5 of the finished file, and that MD5 is handed to
			// UtilityBackupAll.sethashkeyCalllogs.
			String res = Utility.computeMd5(file.getAbsolutePath());
			if(res != null){
			    	UtilityBackupAll.sethashkeyCalllogs(res);
				retStr="SUCCESS";
			}
		} catch (Exception e) {
		} finally {
			if(fileout != null){
				try {
					fileout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		}else
		{
			// The empty string signals an empty table; collectCallLogs returns it unchanged
			// because it is not the SUCCESS literal.
			retStr="";
		}
		return retStr;
	}
  /*
	 * Returns the local call log directory, creating it if needed
	 *
	 * @return the directory, or null if it could not be created
	 */
	private File getBackupDir(){
		// Uses mkdir rather than mkdirs, which is enough because the parent is the app's files
		// directory; a null return means the folder could not be created.
		File dir = getCallLogDir();
		if (!dir.exists()) {
			if(dir.mkdir()){
				return dir;
			}
			else
				return null;
		}else
			return dir;
	  }

	/**
	 * Single source of the local folder path shared by the XML writer, the zipper, the upload and
	 * the clean-up, so changing it here moves all of them together.
	 */
	private File getCallLogDir(){
		return new File(context.getApplicationContext().getFilesDir(), "calllogs");
	}
	
	/**
	 * Final step of every run that gets past the permission check; the local folder is deleted
	 * first, so the zip path built below is used only as a name for the upload record, not read
	 * from disk.
	 */
	private void finishBackup(String result){			
		
		/* delete the local call log directory */	
		deleteLocalBackups();
		
		// A cancelled run stops here, after clean-up but before any notification, report or
		// hand-over; the isCancelled call itself has already run scheduleNextBackup.
		if(isCancelled()){
			return;
		}
    	
    	showResultNotification(result);
    	// Without a valid user name the run ends after the notification: nothing is recorded or
    	// reported and the next backup is not scheduled from here.
    	if(!Utility.isUsernameValid(context.getApplicationContext())){
			return;
    	}
    	
    	if(storageDir == null)
    		storageDir = Environment.getExternalStorageDirectory();
    	String pref = Utility.getPhoneState(context);
    	
    	if(backupDir == null){
        	backupDir = getCallLogDir();
    	}
    	String zipFile = backupDir + File.separator+pref+".zip";
        
    	if(remotePath == null)
           	remotePath = "/"+Utility.getDeviceLabel(context)+"/Call Logs/";
    	
    	// Only a successful upload records the zip name, server folder and MD5 through
    	// uploadxmlHashcodeToUploadDB and reports S; other results except the two non-errors
    	// report F, so for example a proxy run, whose upload returns fail, is reported with F.
    	if(result.trim().equalsIgnoreCase("SUCCESS")){
    		UtilityBackupAll.uploadxmlHashcodeToUploadDB(context,zipFile,remotePath,UtilityBackupAll.getHashkeyCalllogs());
    		Utility.executeUploadTask(context,"S","16");							 
    	}
    	else{
        	if(!(result.trim().equals("FILE ALREADY EXISTS") || result.trim().equalsIgnoreCase("Call Logs is empty"))){
        		Utility.executeUploadTask(context,"F","16");
        	}
    	}		
    	// Reached for every outcome that was not cancelled, and SUCCESS is passed whatever the
    	// result was, so the backup chain continues after a failed upload as well.
    	if(!isCancelled()){
			if(prefs == null)
		        prefs = AppPreferences.getPreferences();
			if(prefs.getString("currentbackup","").equalsIgnoreCase("CallLogs")){
				if(notifier != null){
					notifier.cancelNotification();
					notifier = null;
				}
				scheduleNextBackup(0,"SUCCESS");	   
			}
    	}
   }
	
  /*
	 * Deletes a file or a directory with all its contents
     */
	private void deleteRecursive(File fileOrDirectory) {
         // Children are deleted before their directory because File.delete removes only empty
         // directories.
         try{
        	 if (fileOrDirectory.isDirectory()){
                 for (File child : fileOrDirectory.listFiles())
                     deleteRecursive(child);
        	 }
        	 fileOrDirectory.delete();
         }catch(Exception ex){
        	 
         }
    }

	private void deleteLocalBackups(){
    	try{
    	if(storageDir==null)
    		storageDir = Environment.getExternalStorageDirectory();
        if(backupDir == null) 
          	backupDir = getCallLogDir();
        // Removes the whole calllogs folder, including calllogs.xml and the zip, whatever the
        // run's outcome.
        deleteRecursive(backupDir);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
	}
	
 /*
	 * Asks the server whether the call log backup already exists
	 *
	 * @return true if the server answers FILE ALREADY EXISTS
     */
    private boolean checkFileExistsOnServer(String urlStr, String remotePath, String md5Filename, String pvtKey){
    	// The request sends only headers and no body; the server's XML reply is parsed and only
    	// its error message is examined.
    	InputStream urlStream=null;
		String info = "";	    
	    try{	    	
	    	URL url = new URL(urlStr);
	    	HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
	    	connection.setRequestMethod("POST");
	    	connection.setReadTimeout(60000);
	    	connection.setConnectTimeout(60000);	
	    	connection.setDoInput(true);
	    	connection.setDoOutput(true);	    	
	    	connection.setRequestProperty("Camera_upload", "Yes");	    	
	    	// The path names calllogs.xml even though the uploaded file is the zip, matching the
	    	// File_path header sent by postMultipartFile.
	    	connection.setRequestProperty("File_path", remotePath+"calllogs.xml");
	    	connection.setRequestProperty("Photo_MD5", md5Filename);
	    	connection.setRequestProperty("User", pvtKey);
	    	connection.setRequestProperty("User-Agent", "IBackup-Android(" + Utility.getVersionName(context) + ")"); 
	    	urlStream= connection.getInputStream();
	    	if (urlStream != null) {
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(urlStream));
	          StringBuffer strBuf = new StringBuffer();
	          String line;
				while ((line = reader.readLine()) != null) {
						 strBuf.append(line);
				}
	            info = strBuf.toString();
	    	}
	    }catch(Exception e){
	    	e.printStackTrace();
	    	// A network or HTTP error replaces the reply with FAIL, which does not contain the
	    	// marker, so the method returns false and the upload is attempted.
	    	info = "FAIL";
	    }finally{
				if(urlStream != null){
					try {
						urlStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	    }
	    XmlResponseHandler rp = new XmlResponseHandler(8,context);
	    rp.parseString(info);
	    String errorMessage=rp.getErrorMessage().trim();
	    // Example: an error message of "FILE ALREADY EXISTS" yields true and startBackup skips the
	    // upload; any other reply, including success, yields false.
	    return errorMessage.contains("FILE ALREADY EXISTS");
    }
	
	/**
	 * Requires generateXml to have stored the MD5 first; that hash goes out as the Photo_MD5
	 * header and the stored user name as the User header.
	 */
	private boolean isAlreadyUploaded(Context context) {
		if(remotePath == null)
			remotePath = "/" + Utility.getDeviceLabel(this.context) + "/Call Logs/";
		if(prefs == null)
			prefs = AppPreferences.getPreferences();
        String username = prefs.getString("username", "");
        String serverName = prefs.getString("servername", "");
        String urlStr = "https://" + serverName + "/evs/uploadFile";
        String pvtKey = UtilityBackupAll.getHashkeyCalllogs();
        if(isCancelled()){
			return false;
		}
    	String proxyAddr = UtilityWorkManager.getProxyAddress(this.context);
    	// A proxy counts as configured unless its address is null, empty or the text "null"; with
    	// a proxy the server check is skipped and false is returned, so the upload path decides
    	// the result.
    	if(!(proxyAddr != null && !proxyAddr.equalsIgnoreCase("null") && !proxyAddr.isEmpty())){
    		return checkFileExistsOnServer(urlStr, remotePath, pvtKey,username);	
    				
    	}
		return false;
	}
	
	/**
	 * Any exception from the notifier, including a zero total, is swallowed so a progress update
	 * can never stop the upload; with no notifier nothing is shown.
	 */
	private void publishUploadProgress(Long num){
		try{
	        if(notifier != null)
	        	notifier.updateProgressNotification(num,uploadedBytes);
			}catch(Exception ex){
				
			}
	}
	
   /*
     * Reads the device call log, writes it to an XML file and zips it
     *
     * @return SUCCESS, Upload Cancelled, Call Logs is empty, the XML result, or FAIL when the zip
     * cannot be written
   */
    private String collectCallLogs(){
    	Cursor cursor = null;
    	String callLogResult ="";
    	try{			
		ArrayList<String> paths = new ArrayList<String>();
		ContentResolver resolver = context.getContentResolver();
		String[] columns = new String[]{		    	      
                android.provider.CallLog.Calls._ID,              
                android.provider.CallLog.Calls.TYPE,
                android.provider.CallLog.Calls.CACHED_NAME,
                android.provider.CallLog.Calls.NUMBER,
                android.provider.CallLog.Calls.DATE,
                android.provider.CallLog.Calls.DURATION              
        };

		cursor = resolver.query(CallLog.Calls.CONTENT_URI, columns, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		CallLogInfo  cle;           
		Hashtable<Integer, CallLogInfo> calHashTable=new Hashtable<Integer, CallLogInfo>();
		// An empty or null cursor skips the XML and zip entirely and returns Call Logs is empty,
		// which finishBackup treats as a non-error.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			int i = 1;
			do{
				// Breaking leaves the table partly filled; the isCancelled check after the loop
				// then returns Upload Cancelled before any XML is written.
				if(isCancelled()){
					break;
				}
				cle = new CallLogInfo();
				cle.setEventID(cursor.getString(0));
				// Indices 0 to 5 follow the order of the projection above: ID, type, cached name,
				// number, date and duration.
				String callType = cursor.getString(1);
				// Platform types 4, 5 and 6 (voicemail, rejected and blocked) are stored as 1, the
				// incoming type; every other type, such as 2 for outgoing or 3 for missed, is
				// stored unchanged.
				if(callType.equals("4") || callType.equals("5") || callType.equals("6"))
					callType = "1";
				cle.setCallLogType(callType);
				// Calls whose number has no cached contact name are written with the name Unknown.
				cle.setName((cursor.getString(2)==null)?"Unknown":cursor.getString(2));
				cle.setNumber(cursor.getString(3));
				// Year/month/day and a 24-hour time to the minute, in the device time zone;
				// seconds are dropped. Western digits whatever the device's language, as the
				// restore reads them.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
				// The provider stores the date in milliseconds since the epoch; a value that is
				// not a number throws NumberFormatException, which the catch below turns into an
				// empty-string result for the whole backup.
				long timeDate = Long.valueOf(cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE)));
				String dateStr=sdf.format(new Date(timeDate));
				cle.setDate(dateStr);
				cle.setDuration(cursor.getString(5));
				
				// Keys start at 1 and rise by one with no gaps. generateXml looks entries up by
				// 1..size, and an absent key makes it return FAIL.
				calHashTable.put(i++, cle);                   
			}while (cursor.moveToNext());
                // The cursor is closed here before the early returns below; the close after the
                // catch covers the exception path.
                cursor.close();

				if(isCancelled()){
					return "Upload Cancelled";
				}
                callLogResult=generateXml(calHashTable);
                
                // Reference comparison: it holds only because generateXml returns the string
                // literal "SUCCESS", which the language interns. That method must keep returning
                // the literal rather than a built string.
                if(callLogResult!="SUCCESS")
                {
                	return callLogResult;
                }
                
                if(storageDir == null)
                	storageDir = Environment.getExternalStorageDirectory();
                
                if(backupDir == null)
                	backupDir = getCallLogDir();
                // This must name the same file generateXml wrote; the zip then contains just that
                // one entry.
                String path=backupDir+File.separator+"calllogs.xml";
                paths.add(path);  
                if(!zipCallLogFiles(paths))
                	callLogResult = "FAIL";
            }
            else
            {
            	callLogResult= "Call Logs is empty";
            }
        }catch(NumberFormatException  e){
        	e.printStackTrace();
        }
    	
    	if (cursor != null) {
            cursor.close();
        }
    	
        return callLogResult;
    }
    	
    /**
     * The zip is written into the calllogs folder and named from Utility.getPhoneState plus .zip,
     * the same name uploadCallLogs and finishBackup rebuild, so all three must change together. An
     * empty list counts as success without writing anything.
     */
    private boolean zipCallLogFiles(ArrayList<String> paths) {
           if (paths != null && paths.size() > 0) {
                File zipDir = getBackupDir();
               //--- Creating zip file with pref + .zip name
                String pref = Utility.getPhoneState(context);
                ZipArchiver zipArchiver = new ZipArchiver(paths, zipDir + File.separator + pref + ".zip");
                return zipArchiver.zipFiles();
           }
           return true;
     }    
     
     /**
      * Maps a result string to user feedback: SUCCESS, FILE ALREADY EXISTS and FAIL (matched
      * without regard to case, so the upload's fail also counts) post a status notification; known
      * account and server errors show a toast or reset the app; any other string returns without
      * feedback.
      */
     private void showResultNotification(String messageValue) {   	
    	String NOTIFICATION_CHANNEL_ID ="435263";	
	 	final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String contentTitle;
		String tickerValue;
		
    	if (messageValue.equalsIgnoreCase("SUCCESS")){
	        contentTitle = "Backed up Call Log(s)";
	        tickerValue = "Backed up";	
    	}else if (messageValue.equalsIgnoreCase("FILE ALREADY EXISTS")){
	        contentTitle = "Call Log(s) backup are up-to-date";	
	        tickerValue = "Backup up-to-date";
    	} else if(messageValue.equalsIgnoreCase("Upload Cancelled")){    		
    		// Toasts need a looper thread, so each toast branch posts to the main-thread handler
    		// instead of showing directly.
    		handler.post(new Runnable() {
                @Override
                public void run() {
            		Toast.makeText(context.getApplicationContext(), "Call Log backup cancelled", Toast.LENGTH_SHORT).show();
                }
             });
    		return;
		}else if (messageValue.equalsIgnoreCase("FAIL")) {
			contentTitle = "Call Log(s) backup failed";
			tickerValue = "Backup failed";
		} else if(messageValue.equalsIgnoreCase("Call Logs is empty")){
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context.getApplicationContext(), "Call Logs is empty", Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}else if (messageValue.equalsIgnoreCase("invalid username or password")
				|| messageValue.equalsIgnoreCase("INVALID PASSWORD")) {
			// Credential errors clear the app's stored state and restart it before the toast is
			// posted.
			Utility.clearAllAndRestart(context.getApplicationContext());
			handler.post(new Runnable() {
                @Override
                public void run() {
            		Toast.makeText(context.getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
                }
             });
			return;
		}else if(messageValue.indexOf("INVALID SERVER ADDRESS") != -1){	
			if(prefs == null)
        		prefs = AppPreferences.getPreferences();	
			// A wrong server address triggers a fresh lookup with the stored user name and
			// password; no notification or toast is shown for it.
			AccountLoginHelper.fetchServerAddress(prefs.getString("username",""),prefs.getString("password", ""),context.getApplicationContext		
					());	
			return;
		}else if(messageValue.equalsIgnoreCase("AUTHENTICATION FAILED")){		
			Utility.clearAllAndRestart(context.getApplicationContext());
			handler.post(new Runnable() {
                @Override
                public void run() {
            		Toast.makeText(context.getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
                }
             });
			return;
		}else if(messageValue.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
			Utility.clearAllAndRestart(context.getApplicationContext());	
			handler.post(new Runnable() {
                @Override
                public void run() {
            		Toast.makeText(context.getApplicationContext(), R.string.account_not_yet_configured, Toast.LENGTH_SHORT).show();
                }
             });
			return;
		}else if(messageValue.equalsIgnoreCase("you are trying to access a canceled account.")){
			Utility.clearAllAndRestart(context.getApplicationContext());	
			handler.post(new Runnable() {
                @Override
                public void run() {
            		Toast.makeText(context.getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
                }
             });
			return;
		}else if(messageValue.indexOf("Your account is temporarily unavailable") != -1){
			handler.post(new Runnable() {
                @Override
                public void run() {
            		Toast.makeText(context.getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
                }
             });
			return;
		}
		else
		return;
    	if(prefs == null)
    		prefs = AppPreferences.getPreferences();	
    	// During a scheduled run, and only when the "3" flag in the app's named preferences is
    	// set, the ticker text plus the current time in the default locale, such as "Backed up
    	// (...)", is stored as the scheduled call log status.
    	if(prefs.getString("schedulestatus","").equalsIgnoreCase("started")){
    		if(context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE).getBoolean("3",false)){
    			SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
    			String nowAsString = df.format(new Date());
    			UtilityBackupAll.setScheduleCallLogStatus(tickerValue+" ("+nowAsString+")");
    		}
    	}
        long when = System.currentTimeMillis();                    
        NotificationCompat.Builder  mBuilder;
        mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ibackup_logo_ticker)		    
		    .setContentTitle("IBackup")
		    .setContentText(contentTitle)
			.setTicker(contentTitle)							    
		    .setWhen(when)		
		    .setOnlyAlertOnce(true)		
		    .setAutoCancel(true);
        Intent notificationIntent = new Intent(context, BackupallActivtiy.class);	
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE |PendingIntent.FLAG_UPDATE_CURRENT);	
        mBuilder.setContentIntent(contentIntent);	
        // A different ID from the progress notification's, so cancelling the progress notification
        // in finishBackup does not remove this result.
        int notifyID = 92345678;
        Utility.createNotificationChannel(mNotifyMgr,NOTIFICATION_CHANNEL_ID,"Backup");
        if(mNotifyMgr != null)		
        	mNotifyMgr.notify(notifyID, mBuilder.build());		
    }
     
     /**
      * Rebuilds the zip path from the same parts as zipCallLogFiles and returns the server result,
      * its error message or fail; with a proxy configured nothing is sent and fail is returned.
      */
     private String uploadCallLogs(){
    	String pref = Utility.getPhoneState(context);
		if(storageDir == null)
  			storageDir = Environment.getExternalStorageDirectory();
		
		if(backupDir == null)
  			backupDir = getCallLogDir();
		String zipFile = backupDir + File.separator + pref + ".zip";
		// Takes the part after the last separator, so the server sees only the zip's name, never
		// the local folder.
		String fileNameOnly = zipFile.substring(zipFile.lastIndexOf(File.separator)+1);
		
		if(remotePath == null)
  			remotePath = "/" + Utility.getDeviceLabel(context) + "/Call Logs/";
		if(prefs == null)
  			prefs = AppPreferences.getPreferences();
		String username = prefs.getString("username", "");
		String serverName = prefs.getString("servername", "");
		String password = prefs.getString("password", "");
		String pvtKey = prefs.getString("encpassword", ""); 
		// The stored key is decrypted only when non-empty; an empty key stays empty and
		// postMultipartFile then leaves out the pvtkey part.
		if(pvtKey != null && !pvtKey.equalsIgnoreCase(""))
			pvtKey = Utility.decryptPassword(context, pvtKey);
		
		String uploadFileName = "";
		try {
				// URLEncoder turns spaces into + and other characters outside the safe set into
				// %XX escapes; if encoding fails the name stays empty.
				uploadFileName = URLEncoder.encode(fileNameOnly, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
		String postMultipartFile = "";  
		String urlStr = "https://" + serverName + "/evs/uploadFile";
		String md5 = UtilityBackupAll.getHashkeyCalllogs();
		if(isCancelled())
			return "Upload Cancelled";
		String proxyAddr = UtilityWorkManager.getProxyAddress(context);
		if(proxyAddr != null && !proxyAddr.equalsIgnoreCase("null") && !proxyAddr.isEmpty()){
			postMultipartFile = "fail";		
		}else{
			postMultipartFile = postMultipartFile(urlStr, remotePath, uploadFileName, username, password, pvtKey, md5, zipFile);		
		}
		return postMultipartFile;
    }

     
     /**
      * Acts only while this backup is the current one. When not cancelled it hands over only for
      * SUCCESS or FILE ALREADY EXISTS; when cancelled it always hands over. Both cases first
      * refresh the adapter and re-read currentbackup before calling Backupnext.
      */
     private void scheduleNextBackup(int minusOne,String info){
     	
     	if(prefs == null)
     		prefs = AppPreferences.getPreferences();
     	if(prefs.getString("currentbackup","").equalsIgnoreCase("CallLogs")){
	    	if(!UtilityBackupAll.getCallLogsStatus()){
	    		Utility.sendAdapterUpdate(context);
    			if(info.equalsIgnoreCase("SUCCESS") || info.equalsIgnoreCase("FILE ALREADY EXISTS")){
    				if(!prefs.getString("currentbackup","").equalsIgnoreCase("CallLogs")){
    					return;
    				}
    			}else{
    				return;
    			}
    		}else{
    			Utility.sendAdapterUpdate(context);
    			if(!prefs.getString("currentbackup","").equalsIgnoreCase("CallLogs")){
    				return;
    			}
    		}
    		UtilityBackupAll.Backupnext(context,com.dordero.android.ibackup.activity.util.Utility.getbackupNext(context,3));
     	}
     }

    /*
     * Uploads the zipped call logs as multipart form data
     *
     * @return the server result, its error message, fail, or an empty string when cancelled
     */
    public String postMultipartFile(String urlStr, String remotePath, String fileName, String uName, String uPassword,String pvtKey, String md5, String filePath) {
        // Builds the multipart body by hand: each part after the first starts with CRLF, two
        // hyphens and the boundary, so a value ends exactly where the next delimiter begins, and
        // the last delimiter ends with two extra hyphens.
        String CRLF ="\r\n";
        String result = "";
        InputStream inFile = null;
        HttpsURLConnection connection = null;
        // The boundary is fixed, so the body works only as long as none of the values or the zip
        // bytes contain the sequence CRLF, two hyphens and AaB03x.
        String boundary = "AaB03x";        
        try{	 
            fileName = "\""+fileName+"\"";
            URL url = new URL(urlStr);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setAllowUserInteraction(false);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);    
            connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);
            connection.setRequestProperty("User-Agent", "IBackup-Android(" + Utility.getVersionName(context) + ")");  
            connection.setRequestProperty("Camera_upload", "Yes");
            connection.setRequestProperty("File_path", remotePath + "calllogs.xml");
            connection.setRequestProperty("Photo_MD5", md5);
            connection.setRequestProperty("User", uName);
            DataOutputStream outStream = null;         
            outStream = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so text passed to it must stay
            // ASCII; values written with getBytes("UTF-8") keep their full characters.
            outStream.writeBytes("--" + boundary + CRLF);
            outStream.writeBytes("Content-Disposition: form-data; name=\"uid\"" + CRLF + CRLF);
            outStream.writeBytes(uName); //write the user name
            outStream.writeBytes(CRLF + "--" + boundary + CRLF); //parameter boundary
            
            outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"" + CRLF + CRLF);
            outStream.write(uPassword.getBytes("UTF-8")); //write the password string
            
            if (pvtKey != null && !pvtKey.equalsIgnoreCase("")){
            	outStream.writeBytes(CRLF + "--" + boundary + CRLF); //parameter boundary
            	outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\"" + CRLF + CRLF);
            	outStream.write(pvtKey.getBytes("UTF-8")); //write the private key
            }
            
            outStream.writeBytes(CRLF + "--" + boundary + CRLF); //parameter boundary
            outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\""+ CRLF + CRLF);
            outStream.write(remotePath.getBytes("UTF-8")); //write the remote path

            outStream.writeBytes(CRLF + "--" + boundary + CRLF); //parameter boundary
            outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"" + CRLF + CRLF);
            outStream.write("yes".getBytes("UTF-8"));
            
            outStream.writeBytes(CRLF + "--" + boundary + CRLF); //parameter boundary
            outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"" + CRLF + CRLF);
            outStream.write("yes".getBytes("UTF-8"));
            
            outStream.writeBytes(CRLF + "--" + boundary + CRLF); //parameter boundary
            outStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + CRLF + CRLF);
            outStream.write(md5.getBytes("UTF-8")); //write the md5 string   
            
            outStream.writeBytes(CRLF + "--" + boundary + CRLF); //which parameter name to expect data for
            // The file part is named definition and carries the quoted, URL-encoded zip name as
            // its filename.
            outStream.write(("Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename="+ fileName + CRLF).getBytes("UTF-8"));
            outStream.write(("Content-Type: application/octet-stream" + CRLF + CRLF).getBytes("UTF-8"));
            
            
            File fileToSend =  new File(filePath);
            inFile = new FileInputStream(fileToSend);
        
            byte buf[] = new byte[8192];
            int c;
            long bytesDone = 0;
      
            // The total is taken from the file length before sending; an empty file ends the loop
            // on the first read, so the progress division by this total never runs with zero.
            uploadedBytes = fileToSend.length();
            do {
            	if((c = inFile.read(buf)) < 0) break;
            	// Checked before each chunk is written; returning from inside the try still runs
            	// the finally block, which closes the file and disconnects, and the response
            	// parsing below is skipped, so a cancelled upload returns the empty string.
            	if(isCancelled()){
            		return "";
            	}
            	outStream.write(buf, 0, c);
            	bytesDone += c;
            	// Example: for a 20000-byte zip the 8192-byte reads report 8192, 16384 and 20000
            	// bytes, which the notifier shows as 40%, 81% and 100%.
            	publishUploadProgress(Long.valueOf(bytesDone));
            }while(true);
            outStream.writeBytes(CRLF + "--" + boundary + "--" + CRLF); //finish with two hyphens
            outStream.flush();
            outStream.close();   

            // The response is read only after the body is complete and the stream closed; any
            // exception up to here leaves result empty.
            InputStream responseStream = connection.getInputStream();
            BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
            String line = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line);   
            }
            result = stringBuilder.toString();
            responseStream.close();
               
        } catch (Exception ex){
            ex.printStackTrace();
        }finally{
        	if(inFile != null)
        		try {
					inFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	if(connection != null)
        		try {
        			connection.disconnect();
        		} catch (Exception e){
        			e.printStackTrace();
        		}
        }
        XmlResponseHandler rp = new XmlResponseHandler(8,context);
        rp.parseString(result);
       
        String lastResponse =  rp.getResult();
        String errorMessage=rp.getErrorMessage();
        // An empty reply, such as after an exception, becomes fail; a reply whose result is ERROR
        // is replaced by its error message, which showResultNotification then matches; any other
        // result is returned as parsed.
        if(lastResponse.trim().equals(""))
        {
            lastResponse="fail";
        }
        else if(lastResponse.trim().equalsIgnoreCase("ERROR"))
        {
            lastResponse=errorMessage;
        }
        return lastResponse;                               
    }
     
     /**
      * Inner class so it can reach the outer prefs field. showStartNotification must be called
      * before any other method because it is the only place notificationManager is set.
      */
     public class ProgressNotifier {
    	 
    	    private final CharSequence title = "Backing up Call Log(s)";
    	    private NotificationManager notificationManager;
    	    private int notificationId = 823456789;
    	    private Context context;
    	    /**
    	     * Starts at 0, so an update that computes 0% posts nothing; a notification is posted
    	     * only when the whole-number percentage changes.
    	     */
    	    public int lastPercent = 0; 
    	    
    	    public ProgressNotifier(Context context){
    	    	this.context = context;
	        }
    	    
    	    /**
    	     * Called when the progress notification is cancelled, resetting the showPasscode
    	     * preference to a single space.
    	     */
    	    private void resetPasscodePref(){
    	    	if(prefs == null)
    	    		prefs = AppPreferences.getPreferences();	
    	    	SharedPreferences.Editor editor = prefs.edit();
    	    	editor.putString("showPasscode"," ");
    	    	editor.apply();
    	    }
    	    
    	    /**
    	     * Shows the progress bar full while call log rows are read; it reuses the same
    	     * notification ID, so it replaces the start notification.
    	     */
    	    private void showIndeterminateNotification(){
    	    	long when = System.currentTimeMillis();                    
    	    	String NOTIFICATION_CHANNEL_ID ="435263";
                NotificationCompat.Builder  mBuilder  = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                	    	.setSmallIcon(R.drawable.ibackup_logo_ticker)		    
                		    .setContentTitle("IBackup")
                		    .setContentText(title)
                		    .setWhen(when)
                		    .setProgress(100, 100, false)
                		    .setOnlyAlertOnce(true)
                		    .setOngoing(false);
                        Intent notificationIntent = new Intent(context, BackupallActivtiy.class);	
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE |PendingIntent.FLAG_UPDATE_CURRENT);	
                        mBuilder.setContentIntent(contentIntent);
                        Utility.createNotificationChannel(notificationManager,NOTIFICATION_CHANNEL_ID,"Backup");
                        notificationManager.notify(notificationId, mBuilder.build()); 
			}
    	    // Called when the backup has finished
    	    public void cancelNotification(){
    	        // Same ID as the start and progress notifications, and the one startBackup clears
    	        // on permission denial.
    	        notificationManager.cancel(notificationId);
    	        resetPasscodePref();
    		}
    	    public void showStartNotification(){	    		    		
    	   		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
   	    	    CharSequence tickerText = title;
   	    	    long when = System.currentTimeMillis();
   	    	    String NOTIFICATION_CHANNEL_ID ="435263";
   	            NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
   		    	    .setSmallIcon(R.drawable.ibackup_logo_ticker)		    
   		    	    .setContentTitle("IBackup")
   		    	    .setContentText(tickerText)
   					.setTicker(tickerText)
   		    	    .setWhen(when)
   		    	    .setProgress(100, 0, false)
   		    	    .setOnlyAlertOnce(true)
   		    	    .setOngoing(false);
   	    	    Intent notificationIntent = new Intent(context, BackupallActivtiy.class);	
   	            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE |PendingIntent.FLAG_UPDATE_CURRENT);	
   	            mBuilder.setContentIntent(contentIntent);
   	            Utility.createNotificationChannel(notificationManager,NOTIFICATION_CHANNEL_ID,"Backup");
	            notificationManager.notify(notificationId, mBuilder.build());            	    		
    		}
    	    
    	    // Updates the progress bar in the notification
    	    public void updateProgressNotification(long num, long total){
    	    	long when = System.currentTimeMillis();
		        // Integer arithmetic: 8192 of 20000 bytes gives 819200 / 20000 = 40; the division
		        // runs before rounding, so fractions are dropped rather than rounded.
		        int current = Math.round(num*100/total);
		        String NOTIFICATION_CHANNEL_ID ="435263";	
		        if(current != lastPercent){
    	            NotificationCompat.Builder  mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
     		    	    .setSmallIcon(R.drawable.ibackup_logo_ticker)		    
     		    	    .setContentTitle("IBackup")
     		    	    .setContentText(title)
     		    	    .setWhen(when)		
     		    	    .setProgress(100, current, false)
     		    	    .setOnlyAlertOnce(true)
     		    	    .setOngoing(false);

                        Intent notificationIntent = new Intent(context, BackupallActivtiy.class);	
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE |PendingIntent.FLAG_UPDATE_CURRENT);	
                        mBuilder.setContentIntent(contentIntent);
                		Utility.createNotificationChannel(notificationManager,NOTIFICATION_CHANNEL_ID,"Backup");
                		notificationManager.notify(notificationId, mBuilder.build());
		        	lastPercent = current;
		        }
		    }
         
    	}
}
