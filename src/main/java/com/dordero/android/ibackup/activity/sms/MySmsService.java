/*
 * Backs up the device's SMS messages to a remote server as an IntentService. When the
 * "currentbackup" preference is "Sms", it reads every conversation thread from the SMS provider,
 * writes sms.xml under the external Android/data/<package>/sms folder, zips it and stores the
 * XML's MD5 hash. It then asks the server whether a file with that hash already exists, and
 * otherwise posts the zip as multipart form data over HTTPS. Status strings such as "SUCCESS",
 * "FAIL", "No SMS", "Upload Cancelled" and "FILE ALREADY EXISTS" pass from step to step and
 * finally choose a notification or toast and a broadcast that starts the next backup. A shared
 * cancel flag, read through checkStatus, is polled between steps and inside loops, and root, dir,
 * strXmlUploadPath and settings are filled lazily by whichever method needs them first.
 */
package com.dordero.android.ibackup.activity.sms;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.phone.Compress;
import com.dordero.android.ibackup.activity.util.AppLogger;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringEscapeUtils;

import permissions.dispatcher.PermissionUtils;

/**
 * An {@link IntentService} that backs up the device SMS messages as a zipped
 * sms.xml on a separate handler thread.
 */
public class MySmsService extends IntentService {

  /**
   * root is the external storage directory and dir is its Android/data/<package>/sms subfolder,
   * holding both sms.xml and <deviceId>.zip; several methods rebuild them the same way if null.
   */
  private File root, dir;
  /**
   * Server folder of the form "/<model_deviceId>/SMS/"; "sms.xml" is appended to it for the
   * File_path header and sent as the "p" form field.
   */
  private String strXmlUploadPath = null;
  /**
   * Handle on the "IBackupPrefFile" preferences, which supply currentbackup, username, servername,
   * password, encpassword and schedulestatus; onDestroy nulls it, so every reader re-fetches it
   * when null.
   */
  private SharedPreferences settings;
  /**
   * Progress notification for the running backup; publishProgress and handleResult null-check it,
   * and handleResult and onDestroy drop it once finished.
   */
  private NotificationHelper mNotificationHelper;
  private WifiManager wifiManager;
  /**
   * Held only between _keepOnStart and _keepOnStop, so it spans the existence check, the upload
   * and the result handling.
   */
  private WifiManager.WifiLock _wifiLock;
  private Context mContext;
  /**
   * Created in onCreate, which runs on the main thread, so the Runnables showNotification posts
   * here show their toasts from the main looper rather than the worker thread.
   */
  private Handler mHandler;
  /**
   * Byte length of the zip being uploaded, set in uploadToServer and used by publishProgress as
   * the 100 percent mark.
   */
  private long contentLength;

  /**
   * Both permissions must be granted together before any SMS is read; otherwise startSmsHandling
   * takes the permission-denied branch.
   */
  private String[] smsPermissions = { Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE };

  /**
   * Creates an IntentService. Invoked by your subclass's constructor.
   *
   * @param name Used to name the worker thread, important only for debugging.
   */
  public MySmsService(String name) {
    super(name);
  }

  /**
   * The platform creates services through a no-argument constructor; this one supplies the worker
   * thread name.
   */
  public MySmsService() {
    this("Sms Service");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mHandler = new Handler();
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time, and ignores the intent's
   * contents; it does work only when "currentbackup" is "Sms", and exceptions are logged rather
   * than rethrown so the service still stops normally.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      if (mContext == null) {
        mContext = getApplicationContext();
      }

      if (settings == null)
        settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

      if (settings.getString("currentbackup", "").equalsIgnoreCase("Sms")) {
        if (mNotificationHelper == null)
          mNotificationHelper = new NotificationHelper(mContext);
        // Shows the "Backing up SMS" progress bar at zero before generation starts;
        // generateSmsXmlForUpload later redraws it full.
        mNotificationHelper.createNotification();

        startSmsHandling();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      AppLogger.log(mContext, ex.toString());
    }
  }

  /**
   * Runs after the last intent is handled and releases the Wi-Fi lock again in case a failed run
   * skipped that; cancelAll also removes the result notification showNotification posted, since it
   * cancels every notification of this app.
   */
  @Override
  public void onDestroy() {
    _keepOnStop();
    if (mNotificationHelper != null) {
      mNotificationHelper.completed();
      mNotificationHelper.cancelAll();
      mNotificationHelper = null;
    }
    // Cleared so a later service instance reads fresh preferences and context.
    this.settings = null;
    this.mContext = null;
    super.onDestroy();
  }

  /**
   * Acquires a Wi-Fi lock only when the device is online over Wi-Fi, keeping the radio up during
   * the upload; on mobile data nothing is acquired and _keepOnStop finds null.
   */
  private void _keepOnStart() {
    if ((Utility.isOnline(mContext)) && (Utility.isCurrentlyUsingWifi(mContext))) {

      if (this.wifiManager == null) {
        this.wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
      }

      if (this.wifiManager != null) {
        this._wifiLock = this.wifiManager.createWifiLock("0 Backup wifi lock");
        this._wifiLock.acquire();
      }
    }
  }

  /**
   * Can be called repeatedly: startSmsHandling and onDestroy both call it, and the isHeld check
   * plus nulling make the second call a no-op.
   */
  private void _keepOnStop() {
    if (_wifiLock != null) {
      if (_wifiLock.isHeld()) {
        _wifiLock.release();
      }
    }
    _wifiLock = null;
    wifiManager = null;
  }

  /**
   * Runs the whole backup: generate and zip, then, only on "SUCCESS", take the Wi-Fi lock, check
   * for an existing file and upload unless cancelled. Any other generation status such as "FAIL",
   * "No SMS" or "Upload Cancelled" goes straight to handleResult, while permission denial ends the
   * backup here without handleResult.
   */
  private void startSmsHandling() {
    try {
      Log.i("MySmsService", "--------------> in startSmsHandling() in Thread: " + Thread.currentThread().getName());
      SharedPreferences mSharedPreferences = getApplicationContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = mSharedPreferences.edit();
      String status;
      if (PermissionUtils.hasSelfPermissions(this, smsPermissions)) {
        status = generateSmsXmlForUpload();
      } else {
        status = getResources().getString(R.string.permission_denied);
      }
      if (status.equalsIgnoreCase("SUCCESS")) {
        _keepOnStart();
        // The hash comparison relies on generateXml having stored the new MD5 just before, so this
        // must follow generation. Example: if the server already holds a file with that hash,
        // status becomes "FILE ALREADY EXISTS" and no file bytes are sent.
        boolean isFileExist = isFileExist();
        if (!checkStatus())
          status = (isFileExist) ? "FILE ALREADY EXISTS" : startSmsUpload();
        else {
          status = "Upload Cancelled";
        }
      } else if (status.equalsIgnoreCase(getResources().getString(R.string.permission_denied))) {
        // Raises the same flag checkStatus reads, so the rest of this run and any other step
        // polling it treat the SMS backup as cancelled.
        UtilityBackupAll.setSmsStatus(true);

        UtilityBackupAll.removefromPrefSet(getApplicationContext(), "Sms");
        // finish the progress notification when the permission is denied
        UtilityBackupAll.clearNotification(getApplicationContext(), 623456789, "Sms", 2);
        editor.putBoolean("backupProgressSms", false);
        editor.apply();

        return;
      }

      if (status != null)
        handleResult(status);
      // Reached on every path except the permission-denied return and an exception; onDestroy
      // releases the lock in those cases.
      _keepOnStop();
    } catch (Exception ex) {
      ex.printStackTrace();
      AppLogger.log(mContext, ex.toString());
    }
  }

  /**
   * Wraps startGeneratingSmsXml with a cancel check and a notification refresh. If an exception
   * escapes, the status stays "", which startSmsHandling passes to handleResult, where
   * showNotification matches no case and shows nothing.
   */
  private String generateSmsXmlForUpload() {
    String generateSmsXmlStatus = "";
    try {
      Log.i("MySmsService", "--------------> in generateSmsXmlForUpload() in Thread: " + Thread.currentThread().getName());
      if (!checkStatus()) {
        if (settings == null)
          settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        if (settings.getString("currentbackup", "").equalsIgnoreCase("Sms")) {
          // onHandleIntent normally created the helper already, so this usually takes the else
          // branch and redraws the bar at 100 of 100.
          if (mNotificationHelper == null) {
            mNotificationHelper = new NotificationHelper(mContext);
            mNotificationHelper.createNotification();
          } else {
            mNotificationHelper.totalRequestUpdate();
          }
        }
        generateSmsXmlStatus = startGeneratingSmsXml();
      } else {
        generateSmsXmlStatus = "Upload Cancelled";
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      AppLogger.log(mContext, ex.toString());
    }
    return generateSmsXmlStatus;
  }


  /**
   * Builds the same upload URL, server folder and hash as startSmsUpload and asks the server about
   * them; it returns false without any request when cancelled, leaving startSmsHandling's own
   * check to stop the upload.
   */
  private boolean isFileExist() {
    Log.i("MySmsService", "------------------> isFileExist() in Thread: " + Thread.currentThread().getName());

    boolean isFileAvailable = false;
    String strUploadServerURL = "";
    String strHashcode = "";
    String strLogin = "";
    if (strXmlUploadPath == null) {
      strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/SMS/";
    }
    if (settings == null)
      settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
    strLogin = settings.getString("username", "");
    String servername = settings.getString("servername", "");
    strUploadServerURL = "https://" + servername + "/evs/uploadFile";
    // The hash set by generateXml for the sms.xml just written; the existence check and the upload
    // must send the same value.
    strHashcode = UtilityBackupAll.getHashkeySms();
    if (!checkStatus()) {
      isFileAvailable = hitServerForFileExistCheck(strUploadServerURL, strXmlUploadPath, strHashcode, strLogin);
    }
    return isFileAvailable;
  }

  /**
   * This method uploads the zip of sms.xml to the server.
   *
   * @return status of the upload.
   */
  private String startSmsUpload() {
    Log.i("MySmsService", "------------------> startSmsUpload() in Thread: " + Thread.currentThread().getName());
    String deviceId = "", strZipFilePath = "", strZipFileName = "";
    String strUploadServerURL = "", strHashcode = "";
    String strLogin = "", strPassword = "", encryptString = "";
    String prepareEncodedVal = "";

    // The zip name is the device ID, the same one zipFile and handleResult use, so all three refer
    // to one file. Example: device ID "abc" gives ".../sms/abc.zip" and strZipFileName "abc.zip".
    deviceId = Utility.getDeviceID(mContext);
    if (root == null) {
      root = Environment.getExternalStorageDirectory();
    }
    if (dir == null) {
      dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator
        + getApplication().getPackageName() + File.separator + "sms");
    }
    strZipFilePath = dir + File.separator + deviceId + ".zip";
    strZipFileName = strZipFilePath.substring(strZipFilePath.lastIndexOf(File.separator) + 1);
    if (strXmlUploadPath == null) {
      strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/SMS/";
    }
    if (settings == null)
      settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
    strLogin = settings.getString("username", "");
    String servername = settings.getString("servername", "");
    strPassword = settings.getString("password", "");
    encryptString = settings.getString("encpassword", "");

    // The stored key is decrypted only when present; an empty value stays empty, and
    // uploadToServer then omits the "pvtkey" form part.
    if (encryptString != null && !(encryptString.equalsIgnoreCase(""))) {
      encryptString = Utility.getDecryptedPvtKey(mContext, encryptString);
    }
    strUploadServerURL = "https://" + servername + "/evs/uploadFile";
    try {
      // The encoded zip name becomes the multipart filename; if encoding fails the filename is
      // empty but the upload still runs.
      prepareEncodedVal = URLEncoder.encode(strZipFileName, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      prepareEncodedVal = "";
    }
    strHashcode = UtilityBackupAll.getHashkeySms();
    if (!checkStatus()) {
      return uploadToServer(strUploadServerURL, strXmlUploadPath, prepareEncodedVal, strLogin, strPassword, encryptString, strHashcode, strZipFilePath);
    } else {
      return "Upload Cancelled";
    }
  }

  /**
   * This method shows the result of the upload and, on success, adds the
   * upload details to the upload db.
   *
   * @param status status of the upload.
   */
  private void handleResult(String status) {
    // Shows the outcome first, then, only while logged in, records or reports it and closes out
    // the progress notification. showNotification can log the user out on credential errors, and
    // the isLogin check then skips the rest.
    try {
      String strHashcode = "";
      String strZipFileName = "";
      String strZipPath = "";
      String deviceId = "";
      Log.i("MySmsService", "------------------> handleResult() in Thread: " + Thread.currentThread().getName());
      showNotification(status);

      if (!Utility.isLogin(getApplicationContext())) {
        return;
      }

      if (root == null) {
        root = Environment.getExternalStorageDirectory();
      }
      deviceId = Utility.getDeviceID(mContext);
      if (dir == null) {
        dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator
          + getApplication().getPackageName() + File.separator + "sms");
      }
      // Rebuilds the zip path from the device ID the same way startSmsUpload and zipFile do, so
      // the path recorded in the upload DB names the uploaded file.
      strZipFileName = deviceId;
      strZipPath = dir + File.separator + strZipFileName + ".zip";

      if (strXmlUploadPath == null) {
        strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/SMS/";
      }

      // Outcome table: "SUCCESS" stores path, folder and hash in the upload DB and sends an "S"
      // summary; "FILE ALREADY EXISTS" and "No SMS" send nothing; any other status sends an "F"
      // summary.
      if (status.trim().equalsIgnoreCase("SUCCESS")) {
        strHashcode = UtilityBackupAll.getHashkeySms();
        UtilityBackupAll.uploadxmlHashcodeToUploadDB(mContext, strZipPath, strXmlUploadPath, strHashcode);

        Utility.callUploadsummarytask(mContext, "S", "15");
      } else if (!status.trim().equals("FILE ALREADY EXISTS")) {
        if (!status.trim().equalsIgnoreCase("No SMS")) {
          Utility.callUploadsummarytask(mContext, "F", "15");
        }
      }
      if (!checkStatus()) {
        if (settings == null)
          settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        if (settings.getString("currentbackup", "").equalsIgnoreCase("Sms")) {

          if (mNotificationHelper != null) {
            mNotificationHelper.completed();
            mNotificationHelper = null;
          }
          // Always passes "SUCCESS" whatever the upload status was, so when not cancelled
          // sendBroadcastForProgress both broadcasts and moves on to the next backup.
          sendBroadcastForProgress(0, "SUCCESS");
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      AppLogger.log(mContext, ex.toString());
    }
  }

  /**
   * This method makes http call to server to upload the zipped sms.xml
   *
   * @param urlString      upload server URL.
   * @param xmlPath        server folder of the sms.xml.
   * @param md5            URL encoded name of the zip file.
   * @param uid            user name
   * @param pwd            password.
   * @param encyrptionTick decrypted private key, may be empty.
   * @param hashkey        sms.xml hash code.
   * @param filePath       local path of the zip file.
   * @return status of the upload.
   */
  public String uploadToServer(String urlString, String xmlPath, String md5, String uid, String pwd, String encyrptionTick, String hashkey,
                               String filePath) {
    String prepareFileName = null;
    String result = "";
    HttpsURLConnection conn = null;
    // Fixed multipart boundary: each part begins with "--AaB03x" plus CRLF and the body ends with
    // "--AaB03x--" plus CRLF after the file bytes.
    String boundary = "AaB03x";
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    DataOutputStream dos = null;
    InputStream taat2 = null;
    try {
      // Quoted because it is placed straight into the Content-Disposition filename attribute.
      prepareFileName = "\"" + md5 + "\"";
      URL url = new URL(urlString);
      conn = (HttpsURLConnection) url.openConnection();
      conn.setDoOutput(true);
      conn.setDoInput(true);
      conn.setAllowUserInteraction(false);
      conn.setRequestMethod("POST");
      conn.setUseCaches(false);
      // The same values also go out as headers (Camera_upload, File_path, Photo_MD5, User),
      // matching what hitServerForFileExistCheck sends.
      conn.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);
      conn.setRequestProperty("Camera_upload", "Yes");
      conn.setRequestProperty("File_path", xmlPath + "sms.xml");
      conn.setRequestProperty("Photo_MD5", hashkey);
      conn.setRequestProperty("User", uid);
      dos = new DataOutputStream(conn.getOutputStream());

      // Upload POST Data
      dos.writeBytes(twoHyphens + boundary + lineEnd);
      // Only the first part opens without a leading CRLF; every later part starts with lineEnd,
      // which also ends the previous part's value.
      dos.writeBytes("Content-Disposition: form-data; name=\"uid\"" + lineEnd + lineEnd);
      dos.writeBytes(uid);

      dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
      dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"" + lineEnd + lineEnd);
      dos.write(pwd.getBytes("UTF-8"));
      // Included only when a decrypted key exists, so accounts without one send no "pvtkey" part.
      if (encyrptionTick != null && !(encyrptionTick.equalsIgnoreCase(""))) {
        dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
        dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\"" + lineEnd + lineEnd);
        dos.write(encyrptionTick.getBytes("UTF-8"));
      }
      dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
      dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\"" + lineEnd + lineEnd);
      dos.write(xmlPath.getBytes("UTF-8"));

      dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
      dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"" + lineEnd + lineEnd);
      dos.write("yes".getBytes("UTF-8"));

      dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
      dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"" + lineEnd + lineEnd);
      dos.write("yes".getBytes("UTF-8"));

      dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
      dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + lineEnd + lineEnd);
      dos.write(hashkey.getBytes("UTF-8"));

      dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
      // The file part must be last because the closing boundary is written right after its bytes.
      dos.write(("Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename=" + prepareFileName + lineEnd).getBytes("UTF-8"));
      dos.write("Content-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8"));

      // The zip is streamed in 8192-byte chunks. Example: a 20000-byte zip is read as 8192, 8192
      // and 3616 bytes, and progress reaches 40, 81 and 100 percent.
      int bytesRead, maxBufferSize = 8192;
      File file = new File(filePath);
      taat2 = new FileInputStream(file);
      byte[] buffer = new byte[maxBufferSize];
      long totalRead = 0;
      this.contentLength = file.length();
      // read file and write it into form...
      bytesRead = taat2.read(buffer);
      // read returns -1 at end of file, which ends the loop.
      while (bytesRead >= 0) {
        // Cancellation is checked before every chunk; the early return goes through finally to
        // close the file and disconnect, and skips the response parsing below, so the caller
        // receives "".
        if (checkStatus()) {
          // stream and connection are released in finally
          return "";
        } else {
          dos.write(buffer, 0, bytesRead);
          totalRead += bytesRead;
          publishProgress(totalRead);
        }
        bytesRead = taat2.read(buffer);
      }

      // send multipart form data necesssary after file data...
      dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
      // close streams
      dos.flush();
      // Closing the output stream ends the request body; getInputStream then sends the request and
      // waits for the server's reply.
      dos.close();

      InputStream ins = conn.getInputStream();
      InputStreamReader isr = new InputStreamReader(ins);
      BufferedReader in = new BufferedReader(isr);
      StringBuffer buf = new StringBuffer();

      String tempStr = null;

      // readLine drops line breaks, so the reply is joined into one string before XML parsing.
      while ((tempStr = in.readLine()) != null) {
        buf.append(tempStr);
      }

      result = buf.toString();
      ins.close();

    } catch (Exception e) {
      // On any failure result keeps "", because it is only assigned after the whole reply is read;
      // the parser then yields an empty response.
      e.printStackTrace();
    } finally {
      if (taat2 != null)
        try {
          taat2.close();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      if (conn != null)
        try {
          conn.disconnect();
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
    // Maps the parsed reply to a status: empty becomes "fail", which showNotification matches
    // case-insensitively to "FAIL"; "ERROR" becomes the server's message, such as "INVALID
    // PASSWORD", which showNotification acts on; anything else, such as "SUCCESS", is returned
    // unchanged.
    XMLParser parser = new XMLParser(8, mContext);
    parser.parseDocument(result);
    String response = parser.getResponse();
    String errorMsg = parser.getErrorMessage();
    if (response.trim().equals("")) {
      response = "fail";
    } else if (response.trim().equalsIgnoreCase("ERROR")) {
      response = errorMsg;
    }
    return response;
  }

  /**
   * This method publishes the progress of the upload.
   *
   * @param size upload progress
   */
  private void publishProgress(long size) {
    // Exceptions from the notification update are swallowed, so a notification problem never stops
    // the upload.
    try {
      if (mNotificationHelper != null) {
        mNotificationHelper.progressUpdate(size, contentLength);
      }
    } catch (Exception e) {
    }
  }

  /**
   * This method asks the server whether a file with the given hash code
   * already exists.
   *
   * @param urlString      upload server URL.
   * @param xmlPath        server folder of the sms.xml.
   * @param md5            sms.xml hash code.
   * @param uid            user name.
   * @return true/false.
   */
  private boolean hitServerForFileExistCheck(String urlString, String xmlPath, String md5, String uid) {
    // Sends a POST with only the header fields and no body, and returns true only when the parsed
    // error message contains "FILE ALREADY EXISTS". Network failures set result to "FAIL", which
    // carries no such message, so they return false and the upload goes ahead.
    boolean isFileAvailable = false;
    String result = "";
    HttpsURLConnection conn = null;
    InputStream is = null;
    if (mContext == null) {
      mContext = getApplicationContext();
    }

    try {
      URL url = new URL(urlString);
      conn = (HttpsURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      // 60-second read and connect limits apply to this check.
      conn.setReadTimeout(60000);
      conn.setConnectTimeout(60000);
      conn.setDoInput(true);
      conn.setDoOutput(true);
      conn.setRequestProperty("Camera_upload", "Yes");
      conn.setRequestProperty("File_path", xmlPath + "sms.xml");
      conn.setRequestProperty("Photo_MD5", md5);
      conn.setRequestProperty("User", uid);

      // open connection
      is = conn.getInputStream();
      if (is != null) {
        // Converting byte to string
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuffer buf = new StringBuffer();
        String tempStr;
        while ((tempStr = reader.readLine()) != null) {
          buf.append(tempStr);
        }
        result = buf.toString();
      } else

        result = "";
    } catch (Exception ex) {
      ex.printStackTrace();
      result = "FAIL";
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    XMLParser parser = new XMLParser(8, mContext);
    parser.parseDocument(result);
    String errorMSg = parser.getErrorMessage();

    if (errorMSg.trim().contains("FILE ALREADY EXISTS")) {
      isFileAvailable = true;
    }
    return isFileAvailable;
  }

  /**
   * This method generates the XML data from the SMS's of every thread and
   * zips it.
   */
  private String startGeneratingSmsXml() {
    String generateSmsXmlStatus = "";
    try {
      Log.i("MySmsService", "--------------> in startGeneratingSmsXml() ");
      List<Map<Integer, SMSInfo>> mp = new ArrayList<Map<Integer, SMSInfo>>();
      ArrayList<String> filePathName = new ArrayList<String>();
      //Creating a list of threads, their message counts and a map list of the SMS's.
      mp.clear();
      List<String> threadList = new ArrayList<String>();
      List<String> msgCount = new ArrayList<String>();
      threadList.clear();
      msgCount.clear();

      int i = 0;
      String threadId;
      Uri uri = Uri.parse("content://sms/conversations");
      Cursor cursor = getContentResolver().query(uri, null, null, null, "Date DESC");
      // No conversations returns "No SMS" without writing any file.
      if (cursor != null && cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          if (checkStatus()) {
            break;
          }
          threadId = cursor.getString(cursor.getColumnIndexOrThrow("thread_id"));
          // Each thread ID is added once, and msgCount is appended in the same step, so index k in
          // both lists refers to the same thread.
          if (!threadList.contains(threadId)) {
            threadList.add(threadId);
            msgCount.add(cursor.getString(cursor.getColumnIndexOrThrow("msg_count")));
          }
        }

        cursor.close();
        String threadIdString = "thread_id=";
        Uri conversation = null;
        String prevThreadId = null;
        for (int k = 0, threadLength = threadList.size(); k < threadLength; k++) {
          conversation = Uri.parse("content://sms/");
          if (checkStatus()) {
            break;
          }
          try {
            if (!(threadList.get(k).equalsIgnoreCase(prevThreadId)) || !(threadList.get(k).equalsIgnoreCase(""))) {
              // The selection is built by concatenation. Example: thread "7" gives "thread_id=7".
              String selectString = threadIdString + threadList.get(k); // select based on threadId
              Cursor cursorNew = getContentResolver().query(conversation, null, selectString, null, "date Desc");

              if (cursorNew != null && cursorNew.getCount() != 0) {
                while (cursorNew.moveToNext()) {
                  //Add SMS info in a map or values.
                  SMSInfo mObj = new SMSInfo();
                  Map<Integer, SMSInfo> my = new HashMap<Integer, SMSInfo>();
                  mObj.setEventID(cursorNew.getString(cursorNew.getColumnIndexOrThrow("_id")));
                  mObj.setThreadId(cursorNew.getString(cursorNew.getColumnIndexOrThrow("thread_id")));
                  mObj.setAddress(cursorNew.getString(cursorNew.getColumnIndexOrThrow("address")));
                  // A null person becomes "Unknown"; the displayname written to the XML comes from
                  // a separate contacts lookup, not from this field.
                  if (cursorNew.getString(cursorNew.getColumnIndexOrThrow("person")) == null) {
                    mObj.setContactName("Unknown");
                  } else {
                    mObj.setContactName(cursorNew.getString(cursorNew.getColumnIndexOrThrow("person")));
                  }
                  mObj.setDate(cursorNew.getString(cursorNew.getColumnIndexOrThrow("date")));
                  mObj.setRead(cursorNew.getString(cursorNew.getColumnIndexOrThrow("read")));
                  mObj.setStatus(cursorNew.getString(cursorNew.getColumnIndexOrThrow("status")));
                  mObj.setType(cursorNew.getString(cursorNew.getColumnIndexOrThrow("type")));
                  mObj.setBody(cursorNew.getString(cursorNew.getColumnIndexOrThrow("body")));
                  // Key i equals this map's index in mp because both start at 0 and grow together;
                  // generateXml looks up entry j in mp.get(j) and depends on this.
                  my.put(i, mObj);
                  mp.add(my);
                  i += 1;
                }
              }
              cursorNew.close();
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          prevThreadId = threadList.get(k);
        }
        try {
          if (checkStatus()) {
            return "Upload Cancelled";
          }
          //generate the xml file from the info taken from SMS's.
          generateSmsXmlStatus = generateXml(mp, threadList, null, msgCount);
          if (generateSmsXmlStatus == "SUCCESS") {
            if (root == null) {
              root = Environment.getExternalStorageDirectory();
            }
            if (dir == null) {
              dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator
                + getApplication().getPackageName() + File.separator + "sms");
            }
            // Must match the sms.xml path generateXml wrote; the zip goes to dir/<deviceId>.zip
            // beside it.
            filePathName.add(dir + File.separator + "sms.xml");
            // A failed zip turns the run into "FAIL", so startSmsHandling uploads nothing.
            if (!zipFile(filePathName)) {
              generateSmsXmlStatus = "FAIL";
            }
          } else {
            return generateSmsXmlStatus;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        if (cursor != null)
          cursor.close();
        generateSmsXmlStatus = "No SMS";
      }
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    }
    // A cancel seen at the end overrides any status reached above.
    if (checkStatus()) {
      return "Upload Cancelled";
    }
    return generateSmsXmlStatus;
  }

  /**
   * This method creates a zip file of the sms.xml.
   *
   * @param filePathName sms.xml path.
   */
  private boolean zipFile(ArrayList<String> filePathName) {
    // Zips the listed files into <deviceId>.zip under the same sms folder as dir, built here from
    // root directly. A null or empty list returns true without writing anything.
    if (filePathName != null) {
      int size = filePathName.size();
      if (size > 0) {
        if (root == null) {
          root = Environment.getExternalStorageDirectory();
        }
        String strZipFileName = Utility.getDeviceID(mContext);
        String _zipFile = root.getAbsolutePath() + File.separator + "Android/data" + File.separator
          + getApplication().getPackageName() + File.separator + "sms" + File.separator + strZipFileName + ".zip";
        Compress mCompress = new Compress(filePathName, _zipFile);
        return mCompress.zip();
      }
    }
    return true;
  }

  /**
   * This method generates a sms.xml
   *
   * @param mp         SMS's, one map per message.
   * @param threadList List of threads for which we have to backup the SMS's.
   * @param date       not used.
   * @param msgCount   message count for paricular thread.
   * @return status of the generation.
   * @throws IllegalArgumentException
   * @throws IllegalStateException
   */
  private String generateXml(List<Map<Integer, SMSInfo>> mp, List<String> threadList, String date, List<String> msgCount) throws IllegalArgumentException,
    IllegalStateException {
    // For each thread it scans every message in mp and writes those whose thread ID matches, so
    // work grows as threads times messages; 10 threads and 500 messages mean 5000 comparisons.
    // Each finished thread block is written and the builder cleared. The MD5 of the closed file is
    // stored for the existence check and upload. An IOException leaves "FAIL".
    String status = "FAIL";
    Log.i("MySmsService", "------------> started generateXml()");
    BufferedWriter buf = null;
    StringBuilder builder = new StringBuilder();
    Map<Integer, SMSInfo> smsinfo = null;
    if (root == null) {
      root = Environment.getExternalStorageDirectory();
    }
    if (dir == null) {
      dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator
        + getApplication().getPackageName() + File.separator + "sms");
    }
    // The folder is created on the first backup; FileWriter would fail without it.
    if (!dir.exists()) {
      dir.mkdirs();
    }
    String path = dir + File.separator + "sms.xml";
    try {
      // FileWriter uses the default charset, which on Android is UTF-8, matching the encoding the
      // XML header declares.
      buf = new BufferedWriter(new FileWriter(path));
      builder.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
      builder.append("\n");
      builder.append("<Conversations>");
      builder.append("\n");
      // The long display name of the device's default time zone in the current locale, so the
      // receiver can read the local sdate values.
      String timezone = Calendar.getInstance().getTimeZone().getDisplayName();
      builder.append("<Timezone>");
      builder.append("<Zone value=" + "\"" + timezone + "\"" + "/>");
      builder.append("</Timezone>");
      builder.append("\n");

      for (int i = 0, sizeofThreadList = threadList.size(); i < sizeofThreadList; i++) {
        builder.append("<SMSThread threadId=" + "\"" + threadList.get(i) + "\"" + " msgCount=" + "\"" + msgCount.get(i) + "\"" + ">");
        builder.append("\n");
        for (int j = 0, size = mp.size(); j < size; j++) {
          if (checkStatus()) {
            buf.close();
            return "Upload Cancelled";
          }
          smsinfo = mp.get(j);
          if (smsinfo != null) {
            // Key j matches list index j because startGeneratingSmsXml keyed each map by its
            // position.
            SMSInfo value = smsinfo.get(j);
            if (value != null) {
              // Thread IDs are compared as numbers; a non-numeric ID throws NumberFormatException,
              // which leaves this method and is caught by startGeneratingSmsXml's handler around
              // generateXml.
              if (Integer.parseInt(threadList.get(i)) == Integer.parseInt(value.getThreadId())) {
                String sendingEntryFor = value.getAddress();
                String display_name = "";
                try {
                  // Runs one contacts query per message; a lookup failure leaves the display name
                  // empty.
                  display_name = StringEscapeUtils.escapeXml(getDisplayNameForNumber(sendingEntryFor));
                } catch (Exception e) {
                  e.printStackTrace();
                }
                String date1 = value.getDate();
                try {
                  // The provider date is epoch milliseconds and is rendered as local "yyyy/MM/dd
                  // HH:mm" for sdate; an unparsable value is kept as it is, while the date
                  // attribute always carries the raw value.
                  long dateInMillis = Long.parseLong(date1);
                  Date d = new Date(dateInMillis);
                  SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                  date1 = sdf.format(d);
                } catch (Exception ex) {
                }
                // Messages with a null body are left out of the XML entirely.
                if (value.getBody() != null) {
                  String lines[] = value.getBody().split("\n");
                  String escapedString = StringEscapeUtils.escapeXml(value.getBody());

                  int linesCount = lines.length;
                  // Multi-line bodies have their newlines replaced by spaces so each SMS element
                  // stays on one line; single-line bodies are written as escaped.
                  if (linesCount > 1) {
                    String test = escapedString.replaceAll("\n", " ");
                    test.replaceAll("&", "&amp;");
                    builder.append("<SMS eventid=" + "\"" + value.getEventID() + "\"" + " address=" + "\"" + StringEscapeUtils.escapeXml(value.getAddress()) + "\"" + " body=" + "\"" + test + "\""
                      + " type=" + "\"" + value.getType() + "\"" + " status=" + "\"" + value.getStatus() + "\"" + " read=" + "\"" + value.getRead() + "\"" + " date=" + "\""
                      + value.getDate() + "\"" + " displayname=" + "\"" + display_name + "\"" + " sdate=" + "\"" + date1 + "\"" + "/>");
                    builder.append("\n");
                  } else {
                    builder.append("<SMS eventid=" + "\"" + value.getEventID() + "\"" + " address=" + "\"" + StringEscapeUtils.escapeXml(value.getAddress()) + "\"" + " body=" + "\"" + escapedString + "\""
                      + " type=" + "\"" + value.getType() + "\"" + " status=" + "\"" + value.getStatus() + "\"" + " read=" + "\"" + value.getRead() + "\"" + " date=" + "\""
                      + value.getDate() + "\"" + " displayname=" + "\"" + display_name + "\"" + " sdate=" + "\"" + date1 + "\"" + "/>");
                    builder.append("\n");
                  }
                }
              }
            }
          }
        }
        builder.append("</SMSThread>");
        builder.append("\n");
        // Writing each thread as soon as it is done keeps the builder to one thread's XML at a
        // time.
        buf.write(builder.toString());
        builder.delete(0, builder.length());
      }
      buf.write("</Conversations>");
      buf.flush();
      buf.close();
      // The hash is taken from the closed file, so it covers the whole written XML; a null hash
      // makes the run "FAIL".
      String hashkey = Utility.getMd5FromFile(path);
      if (hashkey != null) {
        UtilityBackupAll.sethashkeySms(hashkey);
        status = "SUCCESS";
      } else

        status = "FAIL";
    } catch (IOException e) {
      if (buf != null) {
        try {
          buf.close();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }

    return status;
  }

  /**
   * This method is for getting the name of the SMS sender.
   *
   * @param phoneNumber contacts phone number.
   * @return name.
   */
  private String getDisplayNameForNumber(String phoneNumber) {
    // Looks the number up through the contacts PhoneLookup filter URI and returns the first
    // match's display name, or "" when nothing matches.
    String displayName = null;
    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
    Cursor cur = null;
    ContentResolver resolver = getContentResolver();
    String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME };
    cur = resolver.query(uri, projection, null, null, null);

    if (cur != null && cur.moveToFirst()) {
      displayName = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
    }
    cur.close();

    if (displayName == null) {
      displayName = "";
    }
    return displayName;
  }

  /**
   * This method checks is upload cancelled.
   *
   * @return true/false
   */
  private boolean checkStatus() {
    // Reads the shared SMS cancel flag. Every call that finds it set also sends a progress
    // broadcast, and when currentbackup is "Sms" it moves on to the next backup, so repeated
    // checks during a cancel repeat that.
    if (UtilityBackupAll.getSmsStatus()) {
      sendBroadcastForProgress(0, "");
      return true;
    } else {
      return false;
    }
  }

  /**
   * This method sends broadcast.
   *
   * @param progress progress.
   * @param status   status.
   */
  private void sendBroadcastForProgress(int progress, String status) {
    // Acts only while the SMS backup is current. When not cancelled it broadcasts an update and
    // moves on to the next backup only for "SUCCESS" or "FILE ALREADY EXISTS"; when cancelled it
    // broadcasts and always moves on.
    if (settings == null)
      settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

    if (settings.getString("currentbackup", "").equalsIgnoreCase("Sms")) {
      if (!UtilityBackupAll.getSmsStatus()) {

        Utility.sendbroadcastForUpdate(mContext);

        if (status.equalsIgnoreCase("SUCCESS") || status.equalsIgnoreCase("FILE ALREADY EXISTS")) {
          if (settings.getString("currentbackup", "").equalsIgnoreCase("Sms")) {

            String backUpNext = Utility.getbackupNext(mContext, 2);
            UtilityBackupAll.Backupnext(mContext, backUpNext);
          }
        }
      } else {

        Utility.sendbroadcastForUpdate(mContext);
        if (settings.getString("currentbackup", "").equalsIgnoreCase("Sms")) {

          String backUpNext = Utility.getbackupNext(mContext, 2);
          UtilityBackupAll.Backupnext(mContext, backUpNext);
        }
      }
    }
  }

  /**
   * This method shows the notification for the status of the upload.
   *
   * @param status status.
   */
  private void showNotification(String status) {
    // Turns a status into user feedback. "SUCCESS", "FILE ALREADY EXISTS" and "FAIL", including
    // the parser's "fail", post a result notification; cancel and "No SMS" show toasts; credential
    // and account errors wipe stored data and show a toast; a server address error asks for the
    // address again; unmatched statuses do nothing. Toasts go through mHandler because this runs
    // on the worker thread.
    CharSequence text;
    CharSequence statusText;
    NotificationManager mNotificationManager = null;
    mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    if (status.equalsIgnoreCase("SUCCESS")) {
      text = "Backed up SMS";
      statusText = "Backed up";
    } else if (status.equalsIgnoreCase("FILE ALREADY EXISTS")) {
      text = "SMS backup are up-to-date";
      statusText = "Backup up-to-date";
    } else if (status.equalsIgnoreCase("Upload Cancelled")) {
      mHandler.post(new Runnable() {
        public void run() {
          Toast.makeText(getApplicationContext(), "SMS backup cancelled", Toast.LENGTH_SHORT).show();
        }
      });
      return;
    } else if (status.equalsIgnoreCase("FAIL")) {
      text = "SMS backup failed";
      statusText = "Backup failed";
    } else if (status.equalsIgnoreCase("No SMS")) {
      mHandler.post(new Runnable() {
        public void run() {
          Toast.makeText(getApplicationContext(), "No SMS", Toast.LENGTH_SHORT).show();
        }
      });
      return;
    } else if (status.equalsIgnoreCase("invalid username or password") || status.equalsIgnoreCase("INVALID PASSWORD")) {
      // Wiping data here happens before handleResult checks isLogin, which then skips recording
      // the upload.
      Utility.deleteAlldata(getApplicationContext());
      mHandler.post(new Runnable() {
        public void run() {
          Toast.makeText(getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
        }
      });
      return;
    } else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
      String strUsername = "";
      String strPassword = "";
      if (settings == null)
        settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
      strUsername = settings.getString("username", "");
      strPassword = settings.getString("password", "");
      // Asks for the server address again using the stored credentials, with no notification or
      // toast.
      HttpUtils.getServerAddress(strUsername, strPassword, getApplicationContext());
      return;
    } else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {
      Utility.deleteAlldata(getApplicationContext());
      mHandler.post(new Runnable() {
        public void run() {
          Toast.makeText(getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
        }
      });
      return;
    } else if (status.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
      Utility.deleteAlldata(getApplicationContext());
      mHandler.post(new Runnable() {
        public void run() {
          Toast.makeText(getApplicationContext(), R.string.account_not_yet_configured, Toast.LENGTH_SHORT).show();
        }
      });
      return;
    } else if (status.equalsIgnoreCase("you are trying to access a canceled account.")) {
      Utility.deleteAlldata(getApplicationContext());
      mHandler.post(new Runnable() {
        public void run() {
          Toast.makeText(getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
        }
      });
      return;
    } else if (status.indexOf("Your account is temporarily unavailable") != -1) {
      mHandler.post(new Runnable() {
        public void run() {
          Toast.makeText(getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
        }
      });
      return;
    } else {
      return;
    }
    // Only the three notified outcomes reach this point, so statusText is always set here.
    if (settings == null)
      settings = getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
    if (settings.getString("schedulestatus", "").equalsIgnoreCase("started")) {
      SharedPreferences schedulePref = getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), Context.MODE_PRIVATE);
      settings.getString("currentbackup", "");
      // When that per-user flag is set, the schedule status is stored as statusText plus the time
      // in parentheses, formatted as "MMM dd, yyyy, hh:mm aa".
      boolean state = schedulePref.getBoolean("2", false);
      if (state) {

        SimpleDateFormat dateformat = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
        Date date = new Date();
        String dateString = dateformat.format(date);
        String dateNewString = "(" + dateString + ")";
        UtilityBackupAll.setScheduleSMSStatus(statusText + " " + dateNewString);
      }
    }
    long when = System.currentTimeMillis();

    // Same channel ID as NotificationHelper, so progress and result notifications share one
    // channel.
    String CHANNEL_ID = "435263";// The id of the channel.

    NotificationCompat.Builder mBuilder = null;
    mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
    mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
    mBuilder.setContentTitle("IBackup");
    mBuilder.setContentText(text);
    mBuilder.setTicker(text);
    mBuilder.setWhen(when);
    mBuilder.setOnlyAlertOnce(true);
    mBuilder.setAutoCancel(true);
    Intent intent1 = new Intent(mContext, BackupallActivtiy.class);
    PendingIntent contIntent1 = PendingIntent.getActivity(mContext, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
    mBuilder.setContentIntent(contIntent1);

    Utility.createNotificationsForOreoAndAbove(mNotificationManager, CHANNEL_ID, "Backup");

    if (mNotificationManager != null) {
      // Uses a different ID from the progress notification, so the result appears as its own
      // notification.
      mNotificationManager.notify(72345678, mBuilder.build());
    }
  }

  /**
   * Inner class so clearShowPasscodeInPreferences can fill and use the service's settings field.
   * Every update posts under NOTIFICATION_ID, replacing the previous one; mNotificationManager is
   * set only in createNotification, so that must run before any other method.
   */
  public class NotificationHelper {
    private NotificationManager mNotificationManager;
    private int NOTIFICATION_ID = 623456789;
    private final CharSequence DISPLAY_MESG = "Backing up SMS";
    /**
     * Last percentage posted, so progressUpdate re-notifies only when the whole percent changes.
     */
    public int last = 0;
    private Context mContext;

    public NotificationHelper(Context context) {
      this.mContext = context;
    }

    /**
     * Put the notification into the status bar
     */
    private void createNotification() {
      //get the notification manager
      mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

      //create the notification
      int icon = R.drawable.ibackup_logo_ticker;
      CharSequence message = DISPLAY_MESG;
      long when = System.currentTimeMillis();

      String CHANNEL_ID = "435263";// The id of the channel.

      NotificationCompat.Builder mBuilder = null;
      mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
      mBuilder.setSmallIcon(icon);
      mBuilder.setContentTitle("IBackup");
      mBuilder.setContentText(message);
      mBuilder.setTicker(message);
      mBuilder.setWhen(when);
      // A determinate bar with a maximum of 100 starting at 0, which progressUpdate then advances.
      mBuilder.setProgress(100, 0, false);
      mBuilder.setOnlyAlertOnce(true);
      mBuilder.setOngoing(false);
      Intent intent = new Intent(mContext, BackupallActivtiy.class);
      PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      mBuilder.setContentIntent(contentIntent);
      Utility.createNotificationsForOreoAndAbove(mNotificationManager, CHANNEL_ID, "Backup");
      //finally build notification, and send it.
      mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * @param progress    bytes uploaded so far
     * @param maxProgress total bytes to upload
     */
    public void progressUpdate(long progress, long maxProgress) {

      // Long integer division turns bytes into a whole percent. Example: 4096 of 10000 bytes gives
      // 40.
      progress = (progress * 100) / maxProgress;

      int roundedProgress = Math.round(progress);
      // Example: for a 1048576-byte zip, the first 8192-byte chunk gives 0 and posts nothing, and
      // the second gives 1 and posts.
      if (roundedProgress != last) {
        long when = System.currentTimeMillis();

        String CHANNEL_ID = "435263";// The id of the channel.

        NotificationCompat.Builder mBuilder = null;
        mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
        mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        mBuilder.setContentTitle("IBacku");
        mBuilder.setContentText(DISPLAY_MESG);
        mBuilder.setWhen(when);
        mBuilder.setProgress(100, roundedProgress, false);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setOngoing(false);
        Intent intent = new Intent(mContext, BackupallActivtiy.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        Utility.createNotificationsForOreoAndAbove(mNotificationManager, CHANNEL_ID, "Backup");
        //update the notification
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        last = roundedProgress;
      }
    }

    /**
     * Rounds to one decimal place by scaling by 10. Example: 2.46 becomes 24.6, rounds to 25 and
     * returns 2.5.
     */
    public Float roundFloat(Float f) {
      int places = 1;
      float result = 0;
      float temp = (float) Math.pow(10, places);
      float reduced = f * temp;
      result = (float) Math.round(reduced) / temp;
      return result;
    }

    /**
     * Shows the bar full (100 of 100) while the SMS XML is being generated.
     */
    public void totalRequestUpdate() {
      long when = System.currentTimeMillis();

      String CHANNEL_ID = "435263";// The id of the channel.

      NotificationCompat.Builder mBuilder = null;
      mBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID);
      mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
      mBuilder.setContentTitle("IBackup");
      mBuilder.setContentText(DISPLAY_MESG);
      mBuilder.setWhen(when);
      mBuilder.setProgress(100, 100, false);
      mBuilder.setOnlyAlertOnce(true);
      mBuilder.setOngoing(false);
      Intent intent = new Intent(mContext, BackupallActivtiy.class);
      PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      mBuilder.setContentIntent(contentIntent);
      Utility.createNotificationsForOreoAndAbove(mNotificationManager, CHANNEL_ID, "Backup");
      //update the notification
      mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Called when the process is completed
     */
    public void completed() {
      // Removes only this helper's progress notification, leaving the result notification
      // showNotification posts.
      mNotificationManager.cancel(NOTIFICATION_ID);
      clearShowPasscodeInPreferences();
    }

    /**
     * Cancels all notifications and clears the passcode flag in preferences.
     */
    public void cancelAll() {
      // Removes every notification this app has posted, not just the progress one.
      mNotificationManager.cancelAll();
      clearShowPasscodeInPreferences();
    }

    /**
     * Clear the passcode flag in preferences.
     */
    private void clearShowPasscodeInPreferences() {
      // onDestroy calls this before it nulls settings, and the null check covers any other order.
      if (settings == null)
        settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("showPasscode", " ");
      // commit writes synchronously, so the cleared flag is saved before the service goes on
      // tearing down.
      editor.commit();
    }
  }
}
