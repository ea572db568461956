/*
 * Runs one SMS backup for each intent it receives. A worker thread reads the account settings from
 * AppPreferences and zips sms.xml from the app's external sms folder into a zip named after the
 * device label. It then posts sms.xml as a multipart form to the server's /evs/uploadFile
 * endpoint. A 200 reply sets the passcode flag and posts a success notice that opens
 * MySMSActivity. Protocol or I/O errors post a failure notice instead.
 */
package app.filelist;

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

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.sms.MySMSActivity;

import app.backup.AesCipher;
import app.backup.AppPreferences;
import app.backup.Utility;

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

public class SmsBackupService extends IntentService {
	
	/*var declaration*/
	public static final AesCipher LOG = new AesCipher("ibackup");
	/**
	 * The worker thread fills these four fields from preferences on each run; a missing key keeps
	 * the field's previous value as its default.
	 */
	String userName;
	String serverName;
	String password;
	String encPassword;
	/**
	 * Written by the worker thread once the POST returns; volatile so that any other thread reads
	 * the latest status code.
	 */
	private volatile int httpStatus;
	private String savedServerName;

	  public SmsBackupService() {
	    super("SMSBackupService");
	  }
	  
	  /**
	   * Stores "y" under showPasscode with commit, which writes synchronously, so the flag is
	   * saved before the success notice is posted.
	   */
	  void setPasscodeShown(Context context){
       	 SharedPreferences.Editor edit = AppPreferences.getPreferences().edit();
            edit.putString("showPasscode", "y");
            edit.commit();
        }

	  /**
	   * Posts a bare "Back up failed." notice on the same channel and id 0 as the success notice,
	   * so each replaces the other in the shade. The channel is created before notify so that it
	   * exists when the notice is posted.
	   */
	  private void notifyBackupFailed() {
		  NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		  Notification n = new NotificationCompat.Builder(this, "435263")
				  .setSmallIcon(R.drawable.ibackup_logo_ticker)
				  .setTicker("Back up failed.")
				  .setContentTitle("Back up failed.")
				  .build();
		  Utility.createNotificationChannel(notificationManager, "435263", "Backup");
		  notificationManager.notify(0, n);
	  }

	  @Override
	  protected void onHandleIntent(Intent intent) {
		  
		savedServerName = AppPreferences.getPreferences().getString("servername", savedServerName);
		/*starting a thread where the files uploading process take place.*/
		Thread splash = new Thread() {  
		    @Override
		    public void run() {
		    	/*getting the username,servername,password and encryption password from the AppPreferences.*/
		    	SharedPreferences savedSettings = AppPreferences.getPreferences();
				userName = savedSettings.getString("username", userName);
				serverName = savedSettings.getString("servername", serverName);
				password = savedSettings.getString("password", password);
				encPassword = savedSettings.getString("encpassword", encPassword);
				
			  /*Zipping the sms files*/
		      File sdDir = Environment.getExternalStorageDirectory();
		      FileOutputStream f = null;
		      String deviceName=Utility.getDeviceLabel(getApplicationContext());
		      // Resolves to <external storage>/Android/data/<package>/sms; mkdirs also creates
		      // missing parents, and its result is not checked.
		      File sdirf = new File(sdDir.getAbsolutePath() + "/Android/data/" + getApplication().getPackageName()
								+ "/sms");
						if (!sdirf.exists())
							sdirf.mkdirs();
			    // With the device label "Pixel" this is ".../sms/Pixel.zip"; FileOutputStream
			    // truncates it, so each run overwrites the previous zip.
			    String fileZip = sdirf + "/" + deviceName + ".zip";
				try {
					f = new FileOutputStream(fileZip);
					ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(f));
					FileInputStream in = new FileInputStream(sdirf + "/sms.xml");
					// The entry name is the full path of sms.xml, so extracting the zip recreates
					// that directory tree rather than a bare sms.xml.
					zip.putNextEntry(new ZipEntry(sdirf + "/sms.xml"));
			    	byte[] buffer = new byte[1024];
			        int len;
			        // Copies in 1024-byte chunks until read returns -1 at end of file.
			        while ((len = in.read(buffer)) != -1) {
			            zip.write(buffer, 0, len);
			        }
			        zip.closeEntry();
			        in.close();
			        zip.close();
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				/*uploading the sms xml file to the backup server*/
				encPassword = "encpassword";
				// The upload sends the raw sms.xml, not the zip written above.
				File sdirsap = new File(sdirf + "/sms.xml");
				String url = "https://" + serverName + "/evs/uploadFile";				
				FileBody file = new FileBody(sdirsap);
				HttpClient httpclient = new DefaultHttpClient();
				MultipartEntity multipart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
				try{
					// The form fields are uid, pwd, p (the remote folder) and data (the file).
					// StringBody can throw UnsupportedEncodingException, which is caught below
					// without a failure notice.
					multipart.addPart("uid",new StringBody(userName));
					multipart.addPart("pwd",new StringBody(password));
					// Remote folder: this device's top folder, e.g. "/X1_3f2a/SMS/".
					String myDeviceModel = "/" +deviceName +"/SMS/";
					multipart.addPart("p",new StringBody(myDeviceModel));
					multipart.addPart("data", file);
					HttpPost httppost = new HttpPost(url);
					httppost.setEntity(multipart);
					HttpResponse httpResponse = httpclient.execute(httppost);
					httpStatus = httpResponse.getStatusLine().getStatusCode();
					HttpEntity resEntity = httpResponse.getEntity();
					StringBuffer response = new StringBuffer();
					InputStream input = null;
					// The reply body, when present, is read line by line into response and then
					// the reader is closed.
					if (resEntity != null) {
			            input = resEntity.getContent();
			            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

			            String line;
			            while ((line = reader.readLine()) != null)
			            {
			                response.append(line);
			            }
			            reader.close();
					}	
					
					// Only status 200 counts as success; any other status ends the run with no
					// notice at all.
					if(httpStatus == HttpStatus.SC_OK){
						 Intent myIntent = new Intent(SmsBackupService.this, MySMSActivity.class);
						 // A mutability flag is mandatory for PendingIntents on Android 12 and
						 // later, so FLAG_IMMUTABLE is given explicitly.
						 PendingIntent pendingIntent = PendingIntent.getActivity(SmsBackupService.this, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
						 NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

						 // the builder gives the notice its channel, which Android 8 and later need to show it
						 Notification n  = new NotificationCompat.Builder(SmsBackupService.this, "435263").build();
						 // The icon, ticker, custom layout and tap intent are set on the built
						 // Notification's public fields instead of through the builder.
						 n.icon = R.drawable.ibackup_logo_ticker;
						 n.tickerText = "Back up complete.";
						 n.contentView = new RemoteViews(getPackageName(), R.layout.smsactivity);
						 n.contentIntent = pendingIntent;
						 // The passcode flag is set only after a 200 reply, and before the notice
						 // is shown.
						 setPasscodeShown(getApplicationContext());
						 Utility.createNotificationChannel(notificationManager, "435263", "Backup");
						 notificationManager.notify(0, n); 
					}		
			       
					
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					notifyBackupFailed();
				} catch (IOException e) {
					e.printStackTrace();
					notifyBackupFailed();
				} finally {
					// Releases the client's connections on every path, whether the upload
					// succeeded or threw.
					httpclient.getConnectionManager().shutdown();
				}
				
				
		    }
		};
		
		splash.start();
	  }
	
	}
