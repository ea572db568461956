/*
 * Backs up the device call log to a server. On each intent whose "currentbackup" preference is
 * "CallLogs", the service reads the call log provider newest first, writes the rows to
 * calllogs.xml under the app's external Android/data folder, and zips that file to <deviceId>.zip.
 * It then asks the server whether a file with the same MD5 already exists, and if not it posts the
 * zip as a multipart upload. The result string travels from startCallLogHandling through
 * handleResult into a notification or toast, then into a broadcast that starts the next backup.
 * Each stage polls the shared cancel flag in UtilityBackupAll through checkStatus, and a wifi lock
 * is held from XML success until the result is handled.
 */
package com.dordero.android.ibackup.activity.calllogs;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.phone.Compress;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlSerializer;

import permissions.dispatcher.PermissionUtils;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time. Most fields are
 * filled lazily and re-fetched when null, because onDestroy clears settings and the helper.
 */
public class MyCallLogService extends IntentService {

	/**
	 * Cached "IBackupPrefFile" preferences. onDestroy sets this to null, so every method that
	 * reads it first re-fetches it when it is null.
	 */
	private SharedPreferences settings;
	/**
	 * root is the external storage root and dir is its Android/data/<package>/calllogs folder. The
	 * zip path dir/<deviceId>.zip is built from them in several methods and must match the path
	 * zipFile writes.
	 */
	private File root;
	private File dir;
	private Context mContext;
	private NotificationHelper mNotificationHelper;
	/**
	 * Set only while the device is online over wifi. _keepOnStop clears both fields so the next
	 * _keepOnStart fetches the manager again.
	 */
	private WifiManager.WifiLock _wifiLock;
	private WifiManager wifiManager;

	/**
	 * Byte size of the zip being uploaded. It is set before the read loop in uploadToServer and is
	 * the divisor for the progress percentage.
	 */
	private long contentLength;
	/**
	 * Remote folder "/" + model_deviceId + "/Call Logs/". Requests send it with "calllogs.xml"
	 * appended as the File_path header.
	 */
	private String strXmlUploadPath = null;

	/**
	 * Created in onCreate, so it runs on the main thread. Toasts requested from the worker thread
	 * are posted through it.
	 */
	private Handler mHandler;
	/**
	 * Both permissions must be granted before the call log XML is built.
	 */
	private String[] callLogsPermissions=new String[] {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_EXTERNAL_STORAGE};


	/**
	 * The system creates the service through this no-argument constructor. The name given to super
	 * becomes the worker thread's name.
	 */
	public MyCallLogService(){
		this("CallLog Service");
	}
	public MyCallLogService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs on the main thread, so this Handler is bound to the main looper that Toast
		// needs.
		mHandler=new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try{
			if(mContext==null){
				// The application context is cached for the notification helper, the content
				// resolver and the Utility calls.
				mContext=getApplicationContext();
			}

			if(settings==null){
				settings=getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			}

			//starting the callLog upload procedure
			if((settings.getString("currentbackup", "")).equalsIgnoreCase("CallLogs")){

				if(mNotificationHelper==null){
					mNotificationHelper=new NotificationHelper(mContext);
				}
				// Shows the "Backing up Call Log(s)" notification with a progress bar at 0.
				// createNotification must run before any other helper update, because it sets the
				// NotificationManager they use.
				mNotificationHelper.createNotification();

				startCallLogHandling();
			} //closes the if

			// Releases any lock still held after the procedure. If an exception skips this line,
			// onDestroy releases the lock instead.
			_keepOnStop();

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


	@Override
	public void onDestroy() {
		// Releases the wifi lock before the service dies. It also removes the progress
		// notification and, through cancelAll, every notification this app has posted, resetting
		// "showPasscode" as it does so.
		_keepOnStop();
		if(mNotificationHelper!=null){
			mNotificationHelper.completed();
			mNotificationHelper.cancelAll();
			mNotificationHelper=null;
		}
		// Cleared so a later instance or call re-reads the preferences.
		settings=null;
		super.onDestroy();
	}

	//Holds a wifi lock while the device is online over wifi
	private void _keepOnStart() {
		// On mobile data or while offline no lock is taken, and _keepOnStop then finds nothing to
		// release.
		if(Utility.isOnline(mContext) 
				&& Utility.isCurrentlyUsingWifi(mContext)){

			if(wifiManager==null){		
				wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			}
			if(wifiManager!=null){
				// A new lock is created on each call. The previous reference is dropped only by
				// _keepOnStop.
				_wifiLock = wifiManager.createWifiLock("0 Backup wifi lock");
				_wifiLock.acquire();	
			}
		}
	}


	//Releases the wifi lock if it is held
	private void _keepOnStop() {
		// The isHeld test is needed because releasing a reference-counted WifiLock that is not
		// held throws a RuntimeException.
		if (_wifiLock!=null && _wifiLock.isHeld())
		{
			_wifiLock.release();
		}
		_wifiLock = null;
		wifiManager = null;
	}

	/**
	 *  This method do all the operation for calllog backup
	 */

	private void startCallLogHandling() {
		// Runs the stages in order: build the XML and zip, only with both permissions; take the
		// wifi lock; ask the server whether the MD5 already exists; upload if needed; pass the
		// outcome to handleResult. When permission is denied, the method sets the cancel flag,
		// clears the progress notification and the "backupProgressCalllog" flag, and returns
		// without handleResult.
		Log.i("MyCallLogService", "--------------> in startCallLogHandling() in Thread: "+ Thread.currentThread().getName() );
		String strResult;
		String result;

		// Reads the same preference file as the settings field. This editor is used only on the
		// permission-denied path.
		SharedPreferences preferences = this.getApplicationContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		//Generating the call log xml file
		if(PermissionUtils.hasSelfPermissions(MyCallLogService.this,callLogsPermissions)){

			strResult=generateCallLogXmlForUpload();
		}else{

			// This string is matched again below to choose the permission-denied branch.
			strResult=getResources().getString(R.string.permission_denied);
		}

		// For example, a SUCCESS from XML generation plus an existing server copy yields "FILE
		// ALREADY EXISTS". handleResult then records neither a success summary nor a failure
		// summary for it.
		if(strResult.equalsIgnoreCase("SUCCESS")) {
			_keepOnStart();
			boolean isExist=isFileExist();
			if(!checkStatus()) {
				//only the zipped file is uploaded to the server
				result = isExist?"FILE ALREADY EXISTS":startCallLogUpload();
			} else {
				result="Upload Cancelled";
			}
		}else if(strResult.equalsIgnoreCase(getResources().getString(R.string.permission_denied))){
			// Sets the same flag that checkStatus reads, so any later stage of this run sees the
			// backup as stopped.
			UtilityBackupAll.setCallLogsStatus(true);

			UtilityBackupAll.removefromPrefSet(getApplicationContext(), "CallLogs");
			// 823456789 is the same id that NotificationHelper uses, so this call clears the
			// progress notification shown in onHandleIntent.
			UtilityBackupAll.clearNotification(getApplicationContext(),823456789, "CallLogs", 3);

			editor.putBoolean("backupProgressCalllog", false);
			editor.apply();
			// Returning here skips handleResult, so no result notification, upload summary or
			// next-backup broadcast is sent for a permission denial.
			return;
		}
		else {
			//any other result of the xml generation is passed on as it is
			result=strResult;
		}


		// Possible values reaching handleResult include "SUCCESS", "FILE ALREADY EXISTS", "Upload
		// Cancelled", "Call Logs is empty", "FAIL", "", "fail" and server error messages.
		Log.i("MyCallLogService", "----------> strResult: "+result+" in Thread: "+ Thread.currentThread().getName() );

		handleResult(result);
		_keepOnStop();
	}

	/**
	 * Checks the cancel flag and refreshes the notification before generating the file. On the
	 * onHandleIntent path the helper already exists, so totalRequestUpdate runs and shows a full
	 * bar while the XML is built. Returns whatever startGeneratingCallLogXml returns, or "Upload
	 * Cancelled".
	 */
	private String generateCallLogXmlForUpload(){
		Log.i("MyCallLogService", "--------------> in generateCallLogXmlForUpload() in Thread: "+ Thread.currentThread().getName());
		String result="";
		if(!checkStatus()) {

			if(settings==null){
				settings=getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			}

			if(settings.getString("currentbackup", "").equalsIgnoreCase("CallLogs")){
				if(mNotificationHelper==null){
					mNotificationHelper=new NotificationHelper(mContext);
					mNotificationHelper.createNotification();
				}
				else{
					mNotificationHelper.totalRequestUpdate();
				}
			}

			result = startGeneratingCallLogXml();

		} else {
			//this case handles the cancel scenario
			result="Upload Cancelled";
		}

		return result;
	}



	/**
	 * This method is added to check whether the file already exist in server or not
	 */
	private boolean isFileExist(){
		// Sends the MD5 of calllogs.xml, which generateXml computed and stored in
		// UtilityBackupAll, to the same upload URL. The method returns true only when the server's
		// error text reports an existing file. It returns false when the cancel flag is set, and
		// then skips the request.
		Log.i("MyCallLogService", "------------------> isFileExist() in Thread: "+ Thread.currentThread().getName());
		String url=null;
		boolean isExist=false;
		if(strXmlUploadPath==null){
			// Lazily builds the remote folder. The same expression is repeated in
			// startCallLogUpload and handleResult, so all three use the same path.
			strXmlUploadPath="/"+Utility.getdeviceModel_deviceId(mContext)+"/"+"Call Logs"+"/";
		}

		if(settings==null){
			settings=getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}

		String uid = settings.getString("username", "");
		String webApiServer = settings.getString("servername", "");
		// The host comes from "servername", which getServerAddressforCallLog can overwrite.
		url = "https://"+webApiServer+"/evs/uploadFile";

		String md5=UtilityBackupAll.getHashkeyCalllogs();

		if(!checkStatus()) {
			isExist= hitServerForFileExistCheck(url, strXmlUploadPath, md5, uid);
		}
		return isExist;
	}

	/**
	 * This method uploads the zipped call log file to the server
	 */
	private String startCallLogUpload(){
		// Builds the local zip path, the credentials and the MD5, then delegates to
		// uploadToServer. The zip path must be the same dir/<deviceId>.zip that zipFile wrote.
		Log.i("MyCallLogService", "------------------> startCallLogUpload() in Thread: "+ Thread.currentThread().getName());
		String result="";
		String url=null;
		String deviceId = Utility.getDeviceID(mContext);
		if (root == null) {
			root = Environment.getExternalStorageDirectory();
		}
		if (dir == null) {
			dir = new File(root.getAbsolutePath()
					+ File.separator + "Android/data"
					+ File.separator
					+ this.getApplication().getPackageName()
					+ File.separator + "calllogs");
		}
		String strCallLogsZippedPath = dir+ File.separator
				+ deviceId + ".zip";
		// Keeps the text after the last separator. For example, ".../calllogs/abc.zip" gives
		// "abc.zip".
		String fileName=strCallLogsZippedPath.substring(strCallLogsZippedPath.lastIndexOf(File.separator) + 1);

		if(strXmlUploadPath==null){
			strXmlUploadPath="/"+Utility.getdeviceModel_deviceId(mContext)+"/"+"Call Logs"+"/";
		}

		if(settings==null){
			settings=getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}

		String uid = settings.getString("username", "");
		String webApiServer = settings.getString("servername", "");
		String pwd = settings.getString("password", "");
		String dPvtkey = settings.getString("encpassword", "");
		String pvtkey = "";
		// The stored key is decrypted only when it is non-empty. An empty value passes through,
		// and uploadToServer then leaves out the pvtkey part.
		if (dPvtkey != null && !dPvtkey.equalsIgnoreCase("")) {
			pvtkey = Utility.getDecryptedPvtKey(mContext, dPvtkey);
		} else {
			pvtkey = dPvtkey;
		}

		url = "https://"+webApiServer+"/evs/uploadFile";

		String sMD5_call=null;
		try{
			// The URL-encoded zip name becomes the filename in the file part's
			// Content-Disposition. If encoding fails, an empty name is sent.
			sMD5_call= URLEncoder.encode(fileName, "UTF-8");//encode the file name
		}
		catch(UnsupportedEncodingException e){
			e.printStackTrace();
			sMD5_call="";
		}

		// This is the MD5 of calllogs.xml, not of the zip. It is sent both as a header and as a
		// form field.
		String md5=UtilityBackupAll.getHashkeyCalllogs();

		// The cancel flag is checked once more, just before any bytes are sent.
		if(!checkStatus()){
			result= uploadToServer(url, strXmlUploadPath, sMD5_call, uid, pwd, pvtkey, md5, strCallLogsZippedPath);
		}else{
			result="Upload Cancelled";
		}

		return result;
	}



	/**
	 * This method handles all the post operations when the upload is finished
	 * All post operations are followed here according to succes or exists or upload failed.
	 *
	 * @param result
	 *            Result message of the backup.
	 */

	private void handleResult(String result){
		Log.i("MyCallLogService", "------------------> handleResult() in Thread: "+ Thread.currentThread().getName());
		// The notification or toast comes first, before the login check. showNotification may call
		// deleteAlldata for credential errors before the steps below run.
		showNotification(result);
		// if user logout or cancel or changed password then not resume to next backup process
		if (!Utility.isLogin(getApplicationContext()))
			return;

		if (root == null) {
			root = Environment.getExternalStorageDirectory();
		}
		String deviceId = Utility.getDeviceID(mContext);
		if (dir == null) {
			dir = new File(root.getAbsolutePath() + File.separator
					+ "Android/data" + File.separator
					+ this.getApplication().getPackageName()
					+ File.separator + "calllogs");
		}
		// Recomputes the same zip path as startCallLogUpload, so the upload DB entry names the
		// file that was sent.
		String strCallLogsZippedPath = dir + File.separator + deviceId
				+ ".zip";
		//this block stores the md5 key of the uploaded file in the upload DB
		if(strXmlUploadPath==null){
			strXmlUploadPath="/"+Utility.getdeviceModel_deviceId(mContext)+"/"+"Call Logs"+"/";
		}
		// Only a success stores the hash in the upload DB and sends an "S" summary. "FILE ALREADY
		// EXISTS" and "Call Logs is empty" send no summary, and every other result, including
		// "Upload Cancelled", sends "F".
		if(result.trim().equalsIgnoreCase("SUCCESS")){
			UtilityBackupAll.uploadxmlHashcodeToUploadDB(mContext, strCallLogsZippedPath, strXmlUploadPath, UtilityBackupAll.getHashkeyCalllogs());
			Utility.callUploadsummarytask(mContext, "S", "16");
		}
		else if (!(result.trim().equals("FILE ALREADY EXISTS")||result.trim().equalsIgnoreCase("Call Logs is empty"))) {
			Utility.callUploadsummarytask(mContext, "F", "16");
		}

		// When the cancel flag is set, checkStatus has already broadcast with an empty result, so
		// this block does not broadcast a second time.
		if(!checkStatus()) {

			if(settings==null){
				settings=getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			}

			if(settings.getString("currentbackup", "").equalsIgnoreCase("CallLogs")){
				if(mNotificationHelper!=null){
					// Removes the progress bar. The result notification posted by showNotification
					// has a different id and stays.
					mNotificationHelper.completed();
					mNotificationHelper=null;
				}
				// The literal "SUCCESS" is passed whatever the real result was, so
				// sendBroadcastForProgress moves on to the next backup here.
				sendBroadcastForProgress(0, "SUCCESS");

			}

		}

	}


	//////////////////////////////////////
	//	Uploads the zipped call log file
	//	to the server
	///////////////////////////////////////
	public String uploadToServer(String urlString, String destination, String fileName, String username, String password,String pvt_key, String md5, String filetoUpload){

		// Posts a multipart form with the text parts uid, pwd, an optional pvtkey, p (the
		// destination), iscontacts, Camera_upload and Photo_MD5, followed by the zip as the
		// "definition" file part. The server's XML reply is then parsed: an empty response becomes
		// "fail" and "ERROR" becomes the server's error message. Any exception leaves the reply
		// empty, so the method returns "fail", which showNotification reports as a failed backup.
		String responseStr="";
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// Each part opens with "--AaB03x" followed by CRLF, and the body ends with "--AaB03x--".
		// The same boundary appears in the Content-Type header.
		String boundary =  "AaB03x";

		HttpsURLConnection urlConn = null;
		InputStream in = null;
		byte[] buffer = null;
		int bufferSize;

		DataOutputStream printout = null;
		BufferedReader input = null;

		try{
			// The name is wrapped in quotes to form the quoted filename value of the
			// Content-Disposition line.
			fileName="\""+fileName+"\"";
			URL url = new URL(urlString);

			urlConn = (HttpsURLConnection) url.openConnection();
			urlConn.setDoOutput(true);
			urlConn.setDoInput(true);
			urlConn.setAllowUserInteraction(false);
			urlConn.setRequestMethod("POST");
			urlConn.setUseCaches(false);

			urlConn.setRequestProperty(	"Content-Type","multipart/form-data; charset=UTF-8; boundary=" + boundary);
			urlConn.setRequestProperty("Camera_upload","Yes");
			// The header names calllogs.xml inside the remote folder, for example "/X/Call
			// Logs/calllogs.xml", even though the body carries the zip.
			urlConn.setRequestProperty("File_path",destination+"calllogs"+".xml" );
			urlConn.setRequestProperty("Photo_MD5", md5);
			urlConn.setRequestProperty("User",username);

			printout = new DataOutputStream(urlConn.getOutputStream());

			//uid
			printout.writeBytes(twoHyphens + boundary + lineEnd);
			printout.writeBytes("Content-Disposition: form-data; name=\"uid\""+ lineEnd + lineEnd);
			printout.writeBytes(username);

			//pwd
			printout.writeBytes(lineEnd + twoHyphens + boundary+ lineEnd);
			printout.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\""+ lineEnd + lineEnd);
			printout.write(password.getBytes("UTF-8"));

			//pvtkey
			if(pvt_key!=null && !pvt_key.equalsIgnoreCase("")){
				printout.writeBytes(lineEnd + twoHyphens + boundary+ lineEnd);
				printout.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\""+ lineEnd + lineEnd);
				printout.write(pvt_key.getBytes("UTF-8"));
			}

			//p
			printout.writeBytes(lineEnd + twoHyphens + boundary+ lineEnd);
			printout.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\""+ lineEnd + lineEnd);
			printout.write(destination.getBytes("UTF-8"));

			//iscontacts
			printout.writeBytes(lineEnd + twoHyphens + boundary+ lineEnd);
			printout.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\""+ lineEnd + lineEnd);
			printout.write("yes".getBytes("UTF-8"));

			//Camera_upload
			printout.writeBytes(lineEnd + twoHyphens + boundary+ lineEnd);
			printout.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\""+ lineEnd + lineEnd);
			printout.write("yes".getBytes("UTF-8"));

			//Photo_MD5
			printout.writeBytes(lineEnd + twoHyphens + boundary+ lineEnd);
			printout.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\""+ lineEnd + lineEnd);
			printout.write(md5.getBytes("UTF-8"));

			printout.writeBytes(lineEnd + twoHyphens + boundary+ lineEnd);

			// This header is written as UTF-8 bytes so that any non-ASCII characters in the
			// encoded file name survive.
			printout.write(("Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename=" + fileName +lineEnd).getBytes("UTF-8"));

			printout.write( ("Content-Type: application/octet-stream"+ lineEnd+ lineEnd).getBytes("UTF-8") );

			//start logic for starting upload.. Sending file from client to server

			File tempFile = new File(filetoUpload);
			in = new FileInputStream(tempFile);  //read the zip file

			// The zip is streamed in 8 KB chunks, and progress is published after each chunk.
			bufferSize = 8192;
			buffer = new byte[bufferSize]; //create buffer

			long total = 0;
			int count=0;
			// Set before the loop so publishProgress divides by the real file size.
			contentLength = tempFile.length();

			while (( count = in.read(buffer)) >= 0) {
				// If cancelled mid-stream, the method returns "" at once, and the finally block
				// still closes the file and disconnects. handleResult then shows nothing for ""
				// but sends an "F" summary, and checkStatus broadcasts.
				if(checkStatus()){
					return "";
				}
				printout.write(buffer, 0, count);
				total = total+count;
				// For example, a 20000-byte zip gives totals of 8192, 16384 and 20000. These map
				// to 40, 81 and 100 percent in progressUpdate.
				publishProgress(total);
			}			

			in.close();
			in=null;

			//end of upload
			printout.writeBytes(lineEnd + lineEnd);
			// The closing boundary, with its trailing "--", ends the multipart body.
			printout.writeBytes(lineEnd + twoHyphens + boundary+ twoHyphens+ lineEnd);

			printout.flush();
			printout.close();
			printout=null;

			in = urlConn.getInputStream();
			input = new BufferedReader(new InputStreamReader(in));

			//Receiving the response content.. Response from server
			StringBuffer response = new StringBuffer();
			String strLine = null;

			// Lines are joined without separators before the reply is parsed as XML.
			while ((strLine = input.readLine()) != null)
			{
				response.append(strLine);
			}

			responseStr = response.toString();

			in.close();
			in=null;

		}catch(Exception e){
			e.printStackTrace();
		}finally{

			if (in!=null)
			{
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
			if (urlConn!=null){
				try{
					urlConn.disconnect();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}

		XMLParser parser = new XMLParser(8, mContext);
		parser.parseDocument(responseStr);

		String response = parser.getResponse();
		String errorMessage = parser.getErrorMessage();

		// A reply with no response element gives "fail". "ERROR" gives the server's message, which
		// showNotification matches for credential and account cases.
		if (response.trim().equals("")) {
			response = "fail";
		} else if (response.trim().equalsIgnoreCase("ERROR")){
			response = errorMessage;
		}

		return (response);
	}


	/**
	 * Errors from the notification update are swallowed so they cannot abort the upload loop.
	 */
	private void publishProgress(Long counter){

		try {

			if(mNotificationHelper!=null){
				mNotificationHelper.progressUpdate(counter, contentLength);
			}
		} catch (Exception e) {}

	}


	///////////////////////////////////////////////////////////////////////////////
	//	This method is used to check whether file exist or not
	//
	// 	Parameters: uploadUrl, destination, md5, username
	// 	Return: true if the server reports that the file already exists
	//
	///////////////////////////////////////////////////////////////////////////////

	private boolean hitServerForFileExistCheck(String uploadUrl, String destination, String md5, String username){

		// Sends a POST that has only the headers and no body, with 60-second connect and read
		// timeouts. Any exception sets "FAIL", which the parser then receives. The result is true
		// only when the parsed error message contains "FILE ALREADY EXISTS", so network failures
		// count as "not present" and the upload goes ahead.
		String response= "";
		HttpsURLConnection conn = null;

		if(mContext==null){
			mContext=getApplicationContext();
		}
		InputStream iStream = null;

		try {

			URL url = new URL(uploadUrl);

			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setReadTimeout(60 * 1000); /* milliseconds */
			conn.setConnectTimeout(60 * 1000); /* milliseconds */
			conn.setDoInput(true); // Allow Inputs
			conn.setDoOutput(true); // Allow Outputs
			conn.setRequestProperty("Camera_upload", "Yes");
			conn.setRequestProperty("File_path", destination+"calllogs"+".xml");
			conn.setRequestProperty("Photo_MD5", md5);
			conn.setRequestProperty("User", username);

			// Calling getInputStream sends the request. Headers must be set before this call.
			iStream = conn.getInputStream();//response from the server

			// Check file exist or not through server
			if (iStream != null) {

				BufferedReader input = new BufferedReader(new InputStreamReader(iStream));
				StringBuffer str = new StringBuffer();
				String strLine = null;
				while ((strLine = input.readLine()) != null) {
					str.append(strLine);
				}
				response = str.toString();

			} else {
				response = "";
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			response = "FAIL";
		}finally{
			try {
				if(iStream!=null){
					iStream.close();
					iStream = null;
				}
			}catch (IOException e) {
				e.printStackTrace();
			}

		}

		XMLParser parser = new XMLParser(8, mContext);
		parser.parseDocument(response);
		boolean isExists=false;
		String errormsg=parser.getErrorMessage();
		// contains rather than equals, so extra text around the phrase still counts as a match.
		if(errormsg.trim().contains("FILE ALREADY EXISTS")){
			isExists=true;
		}

		return isExists;
	}



	//////////////////////////////
	//	Generating CallLog Xml
	//////////////////////////////

	private String startGeneratingCallLogXml(){

		// Reads every call log row, copies it into a table keyed 1..n in newest-first order, then
		// writes the XML and zips it. It returns "SUCCESS", "FAIL" (zip or XML failure), "Call
		// Logs is empty", "Upload Cancelled" or "". An empty string results when generateXml gives
		// nothing or a date fails to parse, since result is set to "" before the query.
		Log.i("MyCallLogService", "--------------> in startGeneratingCallLogXml() ");
		String result = null;
		try{
			result="";
			// Keys start at 1 because generateXml looks up entries 1 to size in order.
			int counter=1;

			String callLogType="";

			ArrayList<String> arrPath = new ArrayList<String>();

			ContentResolver cr = mContext.getContentResolver();
			String strOrder = CallLog.Calls.DATE + " DESC"; 
			String[] projection = new String[] {
					CallLog.Calls._ID,
					CallLog.Calls.TYPE,
					CallLog.Calls.CACHED_NAME,
					CallLog.Calls.NUMBER,
					CallLog.Calls.DATE,
					CallLog.Calls.DURATION,
			};

			// A null selection means every row is returned, sorted by date from newest to oldest.
			Cursor cur=cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, strOrder);
			String name, phNumber, calllog_date="",duration,eventId;
			Hashtable<Integer, CallLogInfo> tab=new Hashtable<Integer, CallLogInfo>();
			SimpleDateFormat sdf;

			// A null cursor and a cursor with zero rows both give "Call Logs is empty".
			if(cur!=null && cur.getCount()>0)
			{
				for(cur.moveToFirst(); !(cur.isAfterLast()); cur.moveToNext()) {
					if(checkStatus()){
						break;
					}

					// Indices follow the projection order: 0 is _ID, 1 is TYPE, 2 is CACHED_NAME,
					// 3 is NUMBER and 5 is DURATION. Only DATE is looked up by name.
					eventId=cur.getString(0);
					callLogType = cur.getString(1);
					if (callLogType.equals("4") || callLogType.equals("5") || callLogType.equals("6"))//call types 4, 5 and 6 are stored as type 1
						callLogType = "1";

					name = cur.getString(2);

					// Calls without a cached contact name are written as "Unknown".
					if (name == null) {
						name = "Unknown";
					}

					phNumber = cur.getString(3);

					// Dates are written to minute precision in the device's default time zone, so
					// seconds are dropped, in Western digits whatever the device's language.
					sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
					// DATE holds epoch milliseconds. A non-numeric value throws
					// NumberFormatException, which the catch below turns into an empty result.
					long longCallDate = Long.valueOf(cur.getString(cur.getColumnIndex(CallLog.Calls.DATE)));

					calllog_date = sdf.format(new Date(longCallDate));
					duration = cur.getString(5);

					CallLogInfo obj = new CallLogInfo();
					obj.setEventID(eventId);
					obj.setCallLogType(callLogType);
					obj.setName(name);
					obj.setNumber(phNumber);
					obj.setDate(calllog_date);
					obj.setDuration(duration);
					// The table keys stay consecutive only because counter increases exactly once
					// per stored row.
					tab.put(counter, obj);
					counter++;

				}

				cur.close();
				cur=null;

				// A cancel that broke out of the loop is caught here, so a partial table is never
				// written.
				if(!checkStatus()){
					result=generateXml(tab);

					if(result == "SUCCESS"){

						if (root == null) {
							root = Environment.getExternalStorageDirectory();
						}
						if (dir == null) {
							dir = new File(root.getAbsolutePath()
									+ File.separator + "Android/data"
									+ File.separator
									+ this.getApplication().getPackageName()
									+ File.separator + "calllogs");
						}
						// This is the same file that generateXml has just written. zipFile
						// compresses it into <deviceId>.zip in the same folder.
						arrPath.add(dir+File.separator+"calllogs.xml");

						if(!zipFile(arrPath))  //zipping the calllogs.xml
							result = "FAIL";
					}
				}else{
					result="Upload Cancelled";
				}
			}
			else
			{
				result = "Call Logs is empty";
			}

			// Closes the cursor on the zero-row path. The populated path has already closed it and
			// set it to null.
			if(cur!=null)
			{
				cur.close();
			}

		}catch(NumberFormatException ex){
			ex.printStackTrace();
		}


		return result;
	}



	/**
	 * Writes calllogs.xml as a single callLog element holding one call element per entry, with id,
	 * name, type, number, date and duration as attributes. It returns "SUCCESS" only when the
	 * file's MD5 can be computed, "FAIL" on any exception and "" for an empty table. The MD5 is
	 * stored in UtilityBackupAll, where the existence check, the upload and handleResult later
	 * read it, so this method must run before them.
	 */
	private String generateXml(Hashtable<Integer, CallLogInfo> tab) {
		Log.i("MyCallLogService", "--------------> in generateXml() ");
		XmlSerializer serializer = Xml.newSerializer();
		String status = "FAIL";
		if (root == null) {
			root = Environment.getExternalStorageDirectory();
		}

		File file = new File(root.getAbsolutePath() + File.separator
				+ "Android/data" + File.separator
				+ this.getApplication().getPackageName()
				+ File.separator + "calllogs"); //directory creation

		// Creates the calllogs folder and any missing parents on first use.
		if (!file.exists()) {
			file.mkdirs();
		}
		File fileParent = file; // getting parent file path
		file = new File(fileParent, "calllogs.xml"); // creation of xml file

		try {
			// The result is ignored. Opening a FileOutputStream on the file truncates any previous
			// content anyway.
			boolean newFile = file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		FileOutputStream stream = null;
		try
		{
			stream = new FileOutputStream(file);
		} catch (FileNotFoundException ex1)
		{
			ex1.printStackTrace();
		}
		if (tab != null && tab.size() > 0) {

			try {

				serializer.setOutput(stream, "UTF-8");
				serializer.startDocument(null, Boolean.valueOf(true));
				// Turns on indented output in the XML serializer.
				serializer.setFeature(
						"http://xmlpull.org/v1/doc/features.html#indent-output",
						true);

				int size = tab.size();
				int i = 0;
				int k = 1;
				CallLogInfo obj;
				// i is incremented before the lookup, so keys 1 to size are read. k counts the
				// written elements from 1, so callLog opens only on the first pass. With 3
				// entries, k ends at 4, which equals size + 1, and the root element is closed.
				while (i < size) {
					if (k == 1) {
						serializer.startTag("", "callLog");
					}
					i++;

					// Requires every key from 1 to size to be present. A missing key yields null,
					// and the exception sends the result to "FAIL".
					obj = tab.get(i);
					serializer.startTag("", "call");

					serializer
					.attribute("", "callLogIdentifier", obj.getEventID());
					serializer.attribute("", "name", obj.getName());
					serializer.attribute("", "callLogType",
							obj.getCallLogType());
					serializer.attribute("", "number", obj.getNumber());
					serializer.attribute("", "date", obj.getDate());
					serializer.attribute("", "duration", obj.getDuration());          

					serializer.endTag("", "call");
					k++;
				}

				if (k == tab.size() + 1) {
					serializer.endTag("", "callLog");
					serializer.endDocument();
					serializer.flush();
					stream.close();
				}
				// The hash covers the XML file, not the zip. It is the value the server compares
				// for duplicate detection.
				String md5=Utility.getMd5FromFile(file.getAbsolutePath());
				if (md5!=null){
					UtilityBackupAll.sethashkeyCalllogs(md5);
					status="SUCCESS";
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}//end tab
		else
		{
			// An empty table gives "" rather than "FAIL". An empty string is not "SUCCESS", so no
			// zip is attempted.
			status="";
		}
		return status;
	}//end generateXml





	/**
	 * Writes the listed files into dir/<deviceId>.zip, the same path the upload and handleResult
	 * rebuild. An empty or null list returns true without creating a zip.
	 */
	private boolean zipFile(ArrayList<String> arrPath) {
		if (arrPath != null && arrPath.size() > 0) {

			if (root == null) {
				root = Environment.getExternalStorageDirectory();
			}
			String deviceId = Utility.getDeviceID(mContext);
			//create Compress object with arraylist and zip path.
			Compress compress= new Compress(arrPath,
					root.getAbsolutePath() + File.separator
					+ "Android/data" + File.separator
					+ this.getApplication().getPackageName()
					+ File.separator + "calllogs"
					+ File.separator + deviceId + ".zip");

			return compress.zip(); // zipping the xml file
		}
		return true;
	}

	private boolean checkStatus(){

		// Every call that finds the flag set also sends a progress broadcast with an empty result.
		// A cancelled run therefore broadcasts once for each check it reaches.
		if(UtilityBackupAll.getCallLogsStatus()){
			sendBroadcastForProgress(0, "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Does nothing unless call logs are the current backup. When the cancel flag is clear, the
	 * next backup starts only for "SUCCESS" or "FILE ALREADY EXISTS". When the flag is set, an
	 * update broadcast is sent and the next backup always starts.
	 */
	private void sendBroadcastForProgress(int progress, String result){

		if(settings==null){
			settings=getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}

		if(settings.getString("currentbackup", "").equalsIgnoreCase("CallLogs")){
			if(!UtilityBackupAll.getCallLogsStatus()) {
				Utility.sendbroadcastForUpdate(mContext);
				if(result.equalsIgnoreCase("SUCCESS")||result.equalsIgnoreCase("FILE ALREADY EXISTS")){
					if(settings.getString("currentbackup", "").equalsIgnoreCase("CallLogs")){
						UtilityBackupAll.Backupnext(mContext, Utility.getbackupNext(mContext, 3));
					}
				}
			} else {
				Utility.sendbroadcastForUpdate(mContext);
				if(settings.getString("currentbackup", "").equalsIgnoreCase("CallLogs")){
					UtilityBackupAll.Backupnext(mContext, Utility.getbackupNext(mContext, 3));
				}
			}

		}
	}


	/**
	 * Maps the result to user feedback. Only "SUCCESS", "FILE ALREADY EXISTS" and "FAIL" (any
	 * case) reach the system notification. Cancellation, an empty log and known account errors
	 * show toasts, and any other text returns with nothing shown. For example, uploadToServer's
	 * "fail" matches "FAIL" and produces "Backup failed".
	 */
	private void showNotification(String result) {
		String notiTickerTxt = "";
		String notiTxt = "";
		Context context = mContext;
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Set up notification stuff...
		long when = System.currentTimeMillis();
		if(result.equalsIgnoreCase("SUCCESS")){
			notiTickerTxt = "Backed up";
			notiTxt = "Backed up Call Log(s)";
		} else if (result.equalsIgnoreCase("FILE ALREADY EXISTS")){
			notiTickerTxt = "Backup up-to-date";
			notiTxt = "Call Log(s) backup are up-to-date";
		} else if (result.equalsIgnoreCase("Upload Cancelled")){

			// The toast is posted to the main-thread handler because this method runs on the
			// IntentService worker thread.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(getApplicationContext(), "Call Log backup cancelled", Toast.LENGTH_SHORT).show();
				}
			});

			return;
		}
		else if(!result.equalsIgnoreCase("FAIL")){
			if (result.equalsIgnoreCase("Call Logs is empty")) {
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getApplicationContext(), "Call Logs is empty", Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			// These credential and account errors wipe the stored data through deleteAlldata
			// before the toast is shown.
			if(result.equalsIgnoreCase("invalid username or password")||result.equalsIgnoreCase("INVALID PASSWORD")){
				Utility.deleteAlldata(getApplicationContext());
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE,Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}else if(result.indexOf("INVALID SERVER ADDRESS") != -1){

				if(settings==null){
					settings=getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				}
				HttpUtils.getServerAddress(settings.getString("username", ""), settings.getString("password", ""), this.getApplicationContext());
				return;

			}else if(result.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.deleteAlldata(getApplicationContext());
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED,Toast.LENGTH_SHORT).show();
					}
				});
				return;
			} else if(result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
				Utility.deleteAlldata(getApplicationContext());
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getApplicationContext(), R.string.account_not_yet_configured,Toast.LENGTH_SHORT).show();
					}
				});
				return;
			} else if(result.equalsIgnoreCase("you are trying to access a canceled account.")){
				Utility.deleteAlldata(getApplicationContext());
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account,Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}else if(result.indexOf("Your account is temporarily unavailable") != -1){
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
					}
				});
			}
			return;
		} else {
			notiTickerTxt = "Backup failed";
			notiTxt = "Call Log(s) backup failed";
		}


		if(settings==null){
			settings=getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		}

		// The schedule status line is saved only while a schedule is running and the per-user flag
		// "3" is set. It holds the ticker text followed by the current time in parentheses.
		if (settings.getString("schedulestatus", "").equalsIgnoreCase("started")) {

			SharedPreferences pref=getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
			if (pref.getBoolean("3",false)) {
				// No locale is given, so the device's default locale names the month and the AM/PM
				// marker.
				SimpleDateFormat sdf=new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
				String date = sdf.format(new Date());
				UtilityBackupAll.setScheduleCallLogStatus(notiTickerTxt+" ("+ date + ")"); 
			}
		}
		// This id differs from NotificationHelper's, so the result notification does not replace
		// or cancel the progress bar, and completed() leaves it in place.
		final int NOTIFY_ID = 92345678;
		//\======Notification initialization==========/
		// prepare intent which is triggered if the
		// notification is selected
		Intent intent = null;

		// On click of the notification, the backup screen will be opening.
		intent = new Intent(mContext, BackupallActivtiy.class);

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT); // FLAG_UPDATE_CURRENT

		NotificationCompat.Builder notificationBuilder = null;

		notificationBuilder = new NotificationCompat.Builder(mContext,"435263");
		//set small icon for notification
		notificationBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		//set notification title
		notificationBuilder.setContentTitle("IBackup");
		//Text for notification
		notificationBuilder.setContentText(notiTxt);
		//Ticker Text
		notificationBuilder.setTicker(notiTxt);
		//set only once notification this flag
		notificationBuilder.setWhen(when);
		notificationBuilder.setOnlyAlertOnce(true);
		// The notification disappears when tapped, which opens BackupallActivtiy.
		notificationBuilder.setAutoCancel(true);

		//set intent to notification
		notificationBuilder.setContentIntent(contentIntent);
		Utility.createNotificationsForOreoAndAbove(nm,"435263","Backup");
		// Trigger the notification.
		if(nm!=null){
			nm.notify(NOTIFY_ID, notificationBuilder.build());
		}
	} 


	/**
	 * synchronized on the class, so concurrent callers run one at a time. The method posts the
	 * URL-encoded uid and pwd to the current server. On "SUCCESS" it saves the first entry's
	 * webApiServer as the new "servername" and returns "SUCCESS". Otherwise it returns the
	 * parser's error message or a fixed text chosen by the exception type.
	 */
	public static synchronized String getServerAddressforCallLog(
			final String uid, final String pwd, Context context) {
		String webApiServer = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE)
				.getString("servername", "");
		String urlString = "https://" + webApiServer
				+ "/evs/uploadFile";
		ByteArrayOutputStream bos = null;
		HttpsURLConnection urlConn = null;
		InputStream in = null;
		String responseStr = "";

		try {
			// URLEncoder form encoding lets special characters in the credentials survive the form
			// body.
			String parameters = "uid=" + URLEncoder.encode(uid, "UTF-8")
			+ "&pwd="
			+ URLEncoder.encode(pwd, "UTF-8");

			URL url = new URL(urlString);

			urlConn = (HttpsURLConnection) url.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Accept-Encoding", "gzip");

			urlConn.setUseCaches(false);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);

			// Send POST output.
			DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());
			printout.writeBytes(parameters);
			printout.flush();
			printout.close();

			// Get response data.
			in = urlConn.getInputStream();

			if (in != null) {
				String contentEncoding = urlConn.getContentEncoding();
				// Gzip is requested, but the stream is unwrapped only when the server marks the
				// response as gzip.
				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}

				bos = new ByteArrayOutputStream();
				int len;
				int size = 1024 * 8;
				byte[] buf = new byte[size];

				// read returns -1 at the end of the stream. Chunks are gathered in memory and
				// decoded as UTF-8 once complete.
				while ((len = in.read(buf, 0, size)) >= 0) {
					bos.write(buf, 0, len);
				}

				buf = bos.toByteArray();
				responseStr = new String(buf, "UTF-8");

				// A reply that is blank after trimming is reported as "Server not responding" and
				// is not parsed.
				if (responseStr.trim().equals("")) {
					responseStr = "Server not responding";
				} else {
					XMLParser parser = new XMLParser(8, context.getApplicationContext());
					parser.parseDocument(responseStr);
					String response = parser.getResponse();

					if(response.equalsIgnoreCase("SUCCESS")){
						ArrayList<Hashtable<String, String>> totalList = parser.getTotalList();
						if(totalList!=null&&totalList.size()>0){
							String webApiServer_res = totalList.get(0).get("webApiServer");
							if(webApiServer_res!=null){
								SharedPreferences.Editor editor = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit();
								editor.putString("servername", webApiServer_res);
								// commit writes synchronously, so the new server name is stored
								// before the method returns.
								editor.commit();
							}
						}

						responseStr = "SUCCESS";
					} else {
						responseStr = parser.getErrorMessage();
					}
				}

			} else {
				// Thrown inside the try, so the IOException catch below turns it into "No Internet
				// Connection".
				throw new IOException("No Internet Connection");
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so this catch must stay above the
			// IOException catch or the code does not compile.
			responseStr = "Protocol not working(401 Unauthorised.) ";

		} catch (IOException e) {
			responseStr = "No Internet Connection";

		} catch (Exception e) {
			responseStr = "Operation failed.Try again.";

		} finally {
			try {
				if (in!=null)
					in.close();
				if (bos!=null)
					bos.close();
				if (urlConn != null){
					urlConn.disconnect();
				}

			} catch (Exception e) {
			}
		}
		return responseStr;
	}


	/**
	 * An inner class, so clearShowPasscodeInPreferences can read and set the outer settings field.
	 * The helper owns one progress notification under a fixed id and remembers the last percentage
	 * it displayed.
	 */
	public class NotificationHelper {
		private Context mContext;
		private NotificationManager mNotificationManager; 
		private int NOTIFICATION_ID = 823456789;
		private final CharSequence DISPLAY_MESG="Backing up Call Log(s)";
		/**
		 * Starts at 0, so a first update that computes 0 percent posts nothing.
		 */
		public int last=0;

		public NotificationHelper(Context context){
			mContext=context;
		}

		public void createNotification() {
			String ns = Context.NOTIFICATION_SERVICE;
			mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

			CharSequence tickerText = DISPLAY_MESG;
			long when = System.currentTimeMillis();

			NotificationCompat.Builder notificationBuilder = null;

			notificationBuilder = new NotificationCompat.Builder(mContext,"435263");
			//set small icon for notification
			notificationBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			//set notification title
			notificationBuilder.setContentTitle("IBackup");
			//Text for notification
			notificationBuilder.setContentText(tickerText);
			//Ticker Text
			notificationBuilder.setTicker(tickerText);
			//set only once notification this flag
			notificationBuilder.setWhen(when);
			// A determinate bar from 0 to 100, starting empty.
			notificationBuilder.setProgress(100, 0, false);
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(false);

			Intent intent=new Intent(mContext, BackupallActivtiy.class);
			PendingIntent contentIntent=PendingIntent.getActivity(mContext, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT); 
			notificationBuilder.setContentIntent(contentIntent);

			Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
			// Trigger the notification.
			mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
		}

		public void progressUpdate(long total, long contentLength) {

			long when = System.currentTimeMillis();
			// Long division already truncates, so the rounding changes nothing. For example, 16384
			// of 20000 bytes gives 1638400 / 20000 = 81. A contentLength of 0 would throw
			// ArithmeticException, which publishProgress swallows.
			long data = Math.round(total*100/contentLength);
			// Posts only when the whole percentage changes, which limits an upload to at most 101
			// notify calls.
			if(data!=last){
				NotificationCompat.Builder notificationBuilder = null;

				notificationBuilder = new NotificationCompat.Builder(mContext,"435263");
				//set small icon for notification
				notificationBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
				//set notification title
				notificationBuilder.setContentTitle("IBackup");
				//Text for notification
				notificationBuilder.setContentText(DISPLAY_MESG);
				//set only once notification this flag
				notificationBuilder.setWhen(when);
				notificationBuilder.setProgress(100, (int) data, false);
				notificationBuilder.setOnlyAlertOnce(true);
				notificationBuilder.setOngoing(false);

				Intent intent=new Intent(mContext, BackupallActivtiy.class);
				PendingIntent contentIntent=PendingIntent.getActivity(mContext, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT); 
				notificationBuilder.setContentIntent(contentIntent);

				Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
				// Trigger the notification.
				mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

				last=(int) data;

			}

		}

		/**
		 * Rounds to one decimal place by scaling by 10. For example, 2.345 becomes about 23.45,
		 * rounds to 23 and returns 2.3. A null argument throws on unboxing.
		 */
		public Float roundFloat(Float value) {
			float f = value;
			int places = 1;
			float power = (float)Math.pow(10, places);
			return Float.valueOf(Math.round(Float.valueOf(f * power))/power);
		}

		/**
		 * Shows a full bar (100 of 100) while the XML is generated. It is private but reachable
		 * from the outer class because this is an inner class.
		 */
		private void totalRequestUpdate(){
			long when = System.currentTimeMillis();

			NotificationCompat.Builder notificationBuilder = null;

			notificationBuilder = new NotificationCompat.Builder(mContext,"435263");
			//set small icon for notification
			notificationBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			//set notification title
			notificationBuilder.setContentTitle("IBackup");
			//Text for notification
			notificationBuilder.setContentText(DISPLAY_MESG);
			//set only once notification this flag
			notificationBuilder.setWhen(when);
			notificationBuilder.setProgress(100, 100, false);
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(false);

			Intent intent=new Intent(mContext, BackupallActivtiy.class);
			PendingIntent contentIntent=PendingIntent.getActivity(mContext, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT); 
			notificationBuilder.setContentIntent(contentIntent);

			Utility.createNotificationsForOreoAndAbove(mNotificationManager,"435263","Backup");
			// Trigger the notification.
			mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

		}

		/**
		 * Cancels only this helper's notification id, then writes a single space to
		 * "showPasscode".
		 */
		public void completed() {
			//Remove notification bar
			mNotificationManager.cancel(NOTIFICATION_ID);
			clearShowPasscodeInPreferences();
		}

		/**
		 * Cancels every notification posted by this app, including the result notification from
		 * showNotification.
		 */
		public void cancelAll() {
			//Remove notification bar
			mNotificationManager.cancelAll();
			clearShowPasscodeInPreferences();
		}

		/**
		 * Stores a single space rather than removing the key, using commit so the write finishes
		 * before the method returns.
		 */
		private void clearShowPasscodeInPreferences(){

			if(settings==null){
				settings=mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor edit=settings.edit();
			edit.putString("showPasscode", " ");
			edit.commit();

		}
	}

}
