/*
 * Backs up the local SMS XML file to the server. onHandleIntent starts a separate thread that
 * reads the account from the IBackupPrefFile preferences and zips sms.xml into <deviceID>.zip in
 * the same folder. It then uploads sms.xml as multipart form data to /evs/uploadFile under the
 * remote folder /<model>_<deviceID>/SMS/. On HTTP 200 it posts a completion notification and sets
 * the showPasscode preference, while failures are only printed. The static AES instance serves
 * getDecryptedPvtKey for the stored encpassword.
 */
package com.dordero.android.ibackup.activity.sms;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.widget.RemoteViews;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.Utility;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class SMSBackupService extends IntentService {
	
	/**
	 * An IntentService subclass for handling asynchronous task requests in
	 * a service on a separate handler thread.
	 */

	public SMSBackupService(String name) {
		super("SMSBackupService");
	}

	/**
	 * Android creates services through a public no-argument constructor.
	 */
	public SMSBackupService() {  
		super("SMSBackupService");  
	}
	/**
	 * Filled on the upload thread from preferences; each read falls back to the field's current
	 * value.
	 */
	String strUsername, strServerName,strPassword, strEncKey;
	/**
	 * volatile because the upload thread, not the caller, writes it.
	 */
	private volatile int responseCode;
	private String strEvsServerName; 
	public static final AES encryptData = new AES("ibackup");

	@Override
	protected void onHandleIntent(Intent intent) {
		strEvsServerName = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("servername",
				strEvsServerName);
		// The work runs on a new thread, so onHandleIntent returns at once instead of waiting for
		// the upload.
		new Thread(){
			public void run() {

				/* Retrieve the account details from the shared preferences*/
				SharedPreferences settings= getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

				strUsername   =	settings.getString("username",strUsername);
				strServerName =	settings.getString("servername",strServerName);
				strPassword	  =	settings.getString("password",strPassword);
				strEncKey	  =	settings.getString("encpassword",	strEncKey);

				File  smsSaveDir = Environment.getExternalStorageDirectory();  
				String deviceUniqueID = Utility.getDeviceID(getApplicationContext());

				//CREATE A DIRECTORY FOR STORING THE XML FILE LOCALLY
				String strDirPath = smsSaveDir.getAbsolutePath() + "/Android/data/" + getApplication().getPackageName() + "/sms";
				File dir=new File(strDirPath);
				if(!dir.exists())
					dir.mkdirs();

				File fileToCompress = null;

				String strBlackBerryZip = dir + "/"+ deviceUniqueID +".zip";  				
				FileOutputStream fos = null;     
				BufferedOutputStream bos = null;     
				ZipOutputStream zos = null; 
				ZipEntry ze;
				FileInputStream fi;
				int inByte=0;
				StringBuffer xmlResponse = new StringBuffer();

				byte[] buffer = new byte[1024];
				try {

					// CREATING A .ZIP FILE CONTAINING THE XML FILE
					fos = new FileOutputStream(strBlackBerryZip);     
					bos = new BufferedOutputStream(fos);     
					zos = new ZipOutputStream(bos);     

					// ACCESSING THE XML FILE FROM THE SD CARD
					String filePath = dir + "/sms.xml" ;
					fileToCompress = new File(filePath);
					fi= new FileInputStream(filePath);

					// ADDING THE XML TO THE .ZIP FILE
					String strZipEntryName = dir + "/sms.xml";
					// The entry name is the full on-device path of sms.xml, not just the file
					// name.
					ze = new ZipEntry(strZipEntryName);
					zos.putNextEntry(ze);  

					// WRITING THE XML TO ZIP
					while ((inByte = fi.read(buffer)) != -1) {  
						zos.write(buffer, 0, inByte);   
					}  

					zos.closeEntry();  
					fi.close();  

				} catch (FileNotFoundException e) {
					// A missing sms.xml is only printed, and the upload step below still runs.
					e.printStackTrace();
				}     
				catch (IOException e) {
					e.printStackTrace();
				}     

				//PARAMETERS TO BE POSTED - UID, PWD, SERVER FILE PATH AND FILETOUPLOAD   

				try {
					// Closing the zip stream finishes the archive and also closes the buffered and
					// file streams beneath it; zos is null when opening the output file failed.
					if (zos != null)
						zos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				strEncKey = "encpassword";

				String filePath = dir + "/sms.xml" ;
				fileToCompress = new File(filePath);
				String strURL = "https://" + strServerName+ "/evs/uploadFile";

				FileBody bin = new FileBody(fileToCompress); 
				MultipartEntity reqEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				StringBody uid = null;
				try {
					uid = new StringBody(strUsername);
					reqEntity.addPart("uid", uid);
					StringBody pwd = new StringBody(strPassword);  
					reqEntity.addPart("pwd", pwd);
					// Remote folder for this device: for model "Pixel" and device ID "abc" this is
					// "/Pixel_abc/SMS/".
					StringBody p = new StringBody("/"+""+Build.MODEL+"_"+deviceUniqueID+"/SMS/");
					reqEntity.addPart("p", p);

					reqEntity.addPart("data", bin);

					HttpClient httpclient = new DefaultHttpClient(); 
					HttpPost httppost = new HttpPost(strURL);
					httppost.setEntity(reqEntity);
					HttpResponse response = httpclient.execute(httppost);
					responseCode = response.getStatusLine().getStatusCode();
					HttpEntity resEntity = response.getEntity();
					if (resEntity != null)
					{
						is=resEntity.getContent();				 
						InputStreamReader isr=new InputStreamReader(is);
						BufferedReader sBuffer = new BufferedReader(isr);
						String str=null;
						while ((str = sBuffer.readLine()) != null) 
						{
							xmlResponse = xmlResponse.append(str);
						}    
					}

					// is stays null when the response has no entity.
					if (is != null)
						is.close();
					httpclient.getConnectionManager().shutdown();
					// Only status 200 triggers the notification and the showPasscode flag; other
					// statuses end without any signal.
					if(responseCode == HttpStatus.SC_OK)
					{
						PendingIntent contentIntent = PendingIntent.getActivity(SMSBackupService.this, 0, new Intent(SMSBackupService.this, MySMSActivity.class), 0);

						String ns=Context.NOTIFICATION_SERVICE;  

						CharSequence tickerText="Back up complete.";          // ticker-text  

						NotificationManager mNotificationManager =(NotificationManager) getSystemService(ns);  

						Notification notification = new Notification();
						notification.icon = R.drawable.ibackup_logo_ticker;
						notification.tickerText = tickerText;
						notification.contentIntent = contentIntent;
							
						String pkgNm=SMSBackupService.this.getPackageName();
							
						RemoteViews musicView = new RemoteViews(pkgNm, R.layout.smsactivity);
							
						notification.contentView=musicView;
							
						putShowPasscodeInPreferences(getApplicationContext());
						
					// Using ID 0 makes each successful backup replace this app's previous
					// notification with that ID.
					mNotificationManager.notify(0,notification); // pass our notification to the NotificationManager  
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} 
				catch (ClientProtocolException e) {
					e.printStackTrace();
				} 
				catch (IOException e) {
					e.printStackTrace();
				} 

			}
			// A field of the anonymous Thread subclass; run can use it even though it is declared
			// after that method.
			InputStream is=null;
		}.start();
	}

	/**
	 * commit writes synchronously, so the flag is stored before the method returns.
	 */
	void putShowPasscodeInPreferences(Context context){

		
		SharedPreferences preferences = context.getSharedPreferences("IBackupPrefFile",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("showPasscode", "y");
		editor.commit();
	}
	
	/**
	 * Reads the stored encpassword, empty when absent, and decrypts it with the shared AES
	 * instance.
	 */
	public static String getDecryptedPvtKey(Context context, String pvtKey){
		String tmpEncKey = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("encpassword","");
		String tmpEncKey1 = encryptData.decrypt(tmpEncKey); 
		
		return tmpEncKey1;
	}
}
