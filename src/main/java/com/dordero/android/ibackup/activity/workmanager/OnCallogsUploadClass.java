/*
 * Backs up the device call log by reading it through the call-log content provider, writing it as
 * calllogs.xml in an app folder on external storage, zipping it, and sending the zip as a
 * multipart HTTPS POST. startCallLogHandling drives a run: startGeneratingCallLogXml builds the
 * XML and zip, isFileExist asks the server whether the same hash is already stored,
 * startCallLogUpload sends the file, and handleResult deletes the local files and reports the
 * outcome. generateXml stores an MD5 of the XML in UtilityBackupAll, and the later steps read it
 * back, so generation has to come first. A cancel flag in UtilityBackupAll is polled through
 * checkStatus between steps and during the read and upload loops. Notifications, toasts and
 * broadcasts are sent only while the "currentbackup" preference names CallLogs.
 */
package com.dordero.android.ibackup.activity.workmanager;

import android.Manifest;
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
import android.os.Looper;
import android.provider.CallLog;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.calllogs.CallLogInfo;
import com.dordero.android.ibackup.activity.phone.Compress;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import com.dordero.android.ibackup.activity.util.XMLParser;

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

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlSerializer;

import permissions.dispatcher.PermissionUtils;

/**
 * An instance holds the state of one run: lazily cached paths, the progress notification helper
 * and the size of the zip being sent. startCallLogHandling is the entry point and blocks its
 * thread for the whole run, network calls included.
 */
public class OnCallogsUploadClass {

    /**
     * Every method that reads this field first fills it if it is null, so any of them can be the
     * first to use it.
     */
    private SharedPreferences settings;
    /**
     * Set only while "currentbackup" is CallLogs, and set back to null by handleResult once the
     * run completes, so every progress call checks it for null first.
     */
    private NotificationHelper mNotificationHelper;
    private Context mContext;
    /**
     * Bound to the main looper so that toasts posted from the worker thread that runs the backup
     * are shown on the UI thread.
     */
    private Handler mHandler;
    /**
     * Written by uploadToServer before streaming and read by publishProgress as the denominator of
     * the percentage.
     */
    private long contentLength;

    /**
     * root is the external storage directory. dir is root plus Android/data/<package>/calllogs,
     * the folder holding calllogs.xml and <deviceId>.zip, which deleteZipFile removes as a whole.
     */
    private File root;
    private File dir;
    /**
     * The remote folder, built as separator, the value of Utility.getdeviceModel_deviceId,
     * separator, "Call Logs", separator. The requests send it with "calllogs.xml" appended.
     */
    private String strXmlUploadPath = null;
    private WifiManager wifiManager;
    private WifiManager.WifiLock _wifiLock;

    /**
     * Shows the progress notification at once when the "currentbackup" preference equals
     * "CallLogs", ignoring case. Otherwise the helper stays null and progress updates do nothing.
     * Exceptions are only printed, so the object can still be used even if it is only partly set
     * up.
     */
    public OnCallogsUploadClass(Context context){
        try{
            // Created first so that toasts can still be posted if a later step throws.
            mHandler= new Handler(Looper.getMainLooper());
            if (mContext == null)
                mContext = context;
            if (settings == null) {
                settings = context.getSharedPreferences(
                        "IBackupPrefFile", 0);
            }
            String cBroadcast = settings.getString("currentbackup", "");
            if (cBroadcast.equalsIgnoreCase("CallLogs")) {
                if (mNotificationHelper == null) {
                    mNotificationHelper = new NotificationHelper(mContext);
                }
                mNotificationHelper.createNotification();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * startCallLogHandling checks these four together before reading the call log. If any is
     * missing, the run ends on the permission-denied branch.
     */
    private String[] callLogsPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_CALL_LOG,
    };

    /**
     * Runs the whole backup on the calling thread. Each step returns a status string (SUCCESS,
     * FAIL, "", Call Logs is empty, Upload Cancelled, FILE ALREADY EXISTS, or a server message),
     * and handleResult maps that string to notifications and summaries.
     */
    public void startCallLogHandling(Context context) {
        Log.i("MyCallLogService", "--------------> in startCallLogHandling() in Thread: " + Thread.currentThread().getName());
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("IBackupPrefFile", 0).edit();
        String strResult;
        // Check permission
        if (PermissionUtils.hasSelfPermissions(context, callLogsPermissions)) {
         strResult = generateCallLogXmlForUpload(context);
        }else {
            strResult = context.getResources().getString(R.string.permission_denied);
        }
         // isFileExist runs before the cancel check, so a cancel that arrives during that request
         // still yields "Upload Cancelled". The upload is made only when the server does not
         // report a file with the same hash.
         if (strResult.equalsIgnoreCase("SUCCESS")) {
         boolean isFileExist = isFileExist(context);
         strResult = !checkStatus() ? isFileExist ? "FILE ALREADY EXISTS" : startCallLogUpload() : "Upload Cancelled";
         }else {
             // Sets the cancel flag so that checkStatus reports true from now on, drops CallLogs
             // from the pending set and clears the progress notification. 823456789 is the same
             // value as NotificationHelper.NOTIFICATION_ID. Returning here skips handleResult, so
             // no result notification or upload summary is produced.
             if (strResult.equalsIgnoreCase(context.getResources().getString(R.string.permission_denied))){
                 UtilityBackupAll.setCallLogsStatus(true);
                 UtilityBackupAll.removefromPrefSet(context.getApplicationContext(), "CallLogs");
                 UtilityBackupAll.clearNotification(context.getApplicationContext(), 823456789, "CallLogs", 3);
                 editor.putBoolean("backupProgressCalllog", false);
                 editor.apply();
                 return;
             }
         }
        Log.i("MyCallLogService", "----------> strResult: "+strResult+" in Thread: " + Thread.currentThread().getName());
        // Generation failures arrive here too. For example, "Call Logs is empty" shows a toast,
        // while "" and "FAIL" are recorded as failed summaries.
        handleResult(strResult);
    }

    /**
     * Returns "Upload Cancelled" without reading anything if the cancel flag is already set.
     * Otherwise it makes sure the progress notification is showing and returns the result of
     * startGeneratingCallLogXml.
     */
    private String generateCallLogXmlForUpload(Context context) {
        Log.i("MyCallLogService", "--------------> in generateCallLogXmlForUpload() in Thread: " + Thread.currentThread().getName());
        String strSuccess;
        if (!checkStatus()) {
            if (settings == null) {
                settings = context.getSharedPreferences(
                        "IBackupPrefFile", 0);
            }
            String cBroadcast = settings.getString("currentbackup", "");
            if (cBroadcast.equalsIgnoreCase("CallLogs")) {
                // A helper left over from the constructor is only switched to a full bar by
                // totalRequestUpdate. A new helper starts at 0 through createNotification.
                if (mNotificationHelper == null) {
                    mNotificationHelper = new NotificationHelper(mContext);
                    mNotificationHelper.createNotification();
                }else
                    mNotificationHelper.totalRequestUpdate();
            }
            strSuccess = startGeneratingCallLogXml();
        }else
            strSuccess = "Upload Cancelled";
        return strSuccess;
    }

    /**
     * True only when the run is not cancelled and the server's reply contains "FILE ALREADY
     * EXISTS" for the current remote path and hash.
     */
    private boolean isFileExist(Context context) {
        Log.i("MyCallLogService", "------------------> isFileExist() in Thread: " + Thread.currentThread().getName());
        if(strXmlUploadPath == null)
            strXmlUploadPath = File.separator+Utility.getdeviceModel_deviceId(mContext)+File.separator+"Call Logs"+File.separator;
        if(settings == null)
            settings = context.getSharedPreferences(
                    "IBackupPrefFile", 0);

        String strUserName = settings.getString("username", "");
        String strServerName = settings.getString("servername", "");
        String strFileURL = "https://"+strServerName+"/evs/uploadFile";

        // Set by generateXml earlier in the same run. Calling this method before generation would
        // send whatever hash an earlier run left behind.
        String md5Value = UtilityBackupAll.getHashkeyCalllogs();
        // Hit Server for FileExist check
        return !checkStatus() && hitServerForFileExistCheck(strFileURL, strXmlUploadPath, md5Value, strUserName);
    }

    /**
     * Builds the credentials and paths for uploadToServer and returns its status, or "fail" when a
     * proxy is configured, or "Upload Cancelled".
     */
    private String startCallLogUpload() {
        Log.i("MyCallLogService", "------------------> startCallLogUpload() in Thread: " + Thread.currentThread().getName());
        String encryptedPassword;
        String deviceId = Utility.getDeviceID(mContext);

        // Get the root directory of path
         if (root == null) {
             root = Environment.getExternalStorageDirectory();
         }

         if (dir == null) {
            //Android/data/your_application_package_name
             dir = new File(root.getAbsolutePath() + File.separator + "Android/data"+File.separator
                     + mContext.getApplicationContext().getPackageName() + File.separator
                     + "calllogs");
         }
        // Resolves to the same dir/<deviceId>.zip that zipFile writes. strXmlName keeps only the
        // text after the last separator, which is "<deviceId>.zip".
        String strZipFileName = dir + File.separator + deviceId + ".zip";
        String strXmlName = strZipFileName.substring(strZipFileName.lastIndexOf(File.separator)+1);

        // Uploading to EVS
        if(strXmlUploadPath == null)
            strXmlUploadPath = File.separator + Utility.getdeviceModel_deviceId(mContext) + File.separator+"Call Logs"+File.separator;

        if (settings == null) {
            settings = mContext.getSharedPreferences(
                    "IBackupPrefFile", 0);
        }
        String strUserName = settings.getString("username", "");
        String strServerName = settings.getString("servername", "");
        String strPassword = settings.getString("password", "");
        String strEncKey = settings.getString("encpassword", "");
        // The "encpassword" preference is decrypted when it is not empty. When it is empty, the
        // empty string is passed on, and uploadToServer then leaves out the pvtkey part.
        if (strEncKey != null && !strEncKey.equalsIgnoreCase("")) {
            encryptedPassword = Utility.getDecryptedPvtKey(mContext, strEncKey);
        } else
            encryptedPassword = strEncKey;

        String strFileURL = "https://" + strServerName + "/evs/uploadFile";
        String strTrimmedFileName;
        try {
            // URLEncoder turns spaces into '+' and other reserved characters into %XX escapes. If
            // UTF-8 were unsupported, the name would become empty.
            strTrimmedFileName = URLEncoder.encode(strXmlName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            strTrimmedFileName = "";
        }

        String md5Value = UtilityBackupAll.getHashkeyCalllogs();

        String result;
        // Hit server for upload
        if (!checkStatus()){
            String strProxyDetails = UtilityWorkManager.getProxyDetails(mContext);
           // Any real proxy setting, meaning not null, not the literal text "null" and not empty,
           // yields "fail" without contacting the server. showNotification then reports a failed
           // backup, because its check ignores case, and handleResult records an "F" summary.
           if (strProxyDetails!=null && !strProxyDetails.equalsIgnoreCase("null") && !strProxyDetails.isEmpty()){
                result = "fail";
            }else {
               // Hit Server for upload
               result = uploadToServer(strFileURL, strXmlUploadPath, strTrimmedFileName, strUserName, strPassword, encryptedPassword, md5Value, strZipFileName);
           }
        }else
            result = "Upload Cancelled";
        return result;
    }

    /**
     * Delete the call logs working directory, including the generated xml and .zip file
     * */
    private void deleteZipFile() {
        try {

            if (root == null) {
                root = Environment.getExternalStorageDirectory();
            }

            if (dir == null) {
                dir = new File(root.getAbsolutePath() + File.separator + "Android/data"+File.separator
                        + mContext.getApplicationContext().getPackageName() + File.separator
                        + "calllogs");
            }
            // The calllogs folder itself is removed as well. generateXml recreates it with mkdirs
            // on the next run.
            deleteRecursive(dir);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Delete a file, or a directory together with all of its contents
     * */
    private void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete removes only empty directories.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Reports a finished run. It deletes the local files, shows the outcome, records the upload
     * summary and, unless the run was cancelled, closes the progress notification and moves on to
     * the next backup type.
     */
    private void handleResult(String result) {
        // Done before anything else, including the cancel return, so no XML or zip is left behind
        // after a run. The zip path built below is used only as a key string.
        deleteZipFile();
        // The cancel broadcast has already gone out from inside checkStatus, so this branch only
        // needs to stop.
        if (checkStatus()) {
            return;
        } else {
            showNotification(result);
            // Returns after the notification, so a user who is not logged in gets neither an
            // upload summary nor the final broadcast.
            if(!Utility.isLogin(mContext.getApplicationContext())){
                return;
            }
            if (root == null) {
                root = Environment.getExternalStorageDirectory();
            }

            String deviceId = Utility.getDeviceID(mContext);
            if (dir == null) {
                dir = new File(root.getAbsolutePath() + File.separator + "Android/data"+File.separator
                        +
                        mContext.getApplicationContext().getPackageName() + File.separator
                        + "calllogs");
            }

            String strZipFileName = dir + File.separator + deviceId + ".zip";
            if(strXmlUploadPath == null)
                strXmlUploadPath = File.separator + Utility.getdeviceModel_deviceId(mContext) + File.separator+"Call Logs"+File.separator;

            // SUCCESS records the hash under the zip path and remote folder and sends an "S"
            // summary. A duplicate or an empty call log records nothing. Every other status, ""
            // and "fail" included, sends "F".
            if (result.trim().equalsIgnoreCase("SUCCESS")) {
                // save hash code in uploadDB
                UtilityBackupAll.uploadxmlHashcodeToUploadDB(mContext, strZipFileName, strXmlUploadPath, UtilityBackupAll.getHashkeyCalllogs());
                // Upload summary for Call Logs
                Utility.callUploadsummarytask(mContext, "S", "16");

            } else if (result.trim().equals("FILE ALREADY EXISTS") || result.trim().equalsIgnoreCase("Call Logs is empty")) {
                // On File already exist or content already exist on server, no need to insert entry in Uploads db
            } else {
                // Fail upload summary for Call Logs
                Utility.callUploadsummarytask(mContext, "F", "16");            }
        }
        // checkStatus is called again here, so a cancel that arrives during reporting still skips
        // the completion step.
        if (!checkStatus()) {
            if (settings == null) {
                settings = mContext.getSharedPreferences(
                        "IBackupPrefFile", 0);
            }
            String cBroadcast = settings.getString("currentbackup", "");
            if (cBroadcast.equalsIgnoreCase("CallLogs")) {
                // Remove the notification.
                if (mNotificationHelper != null) {
                    mNotificationHelper.completed();
                    mNotificationHelper = null;
                }   // Send broadcast to notify activities about the
                //      change in status
                sendBroadcastForProgress(0, "SUCCESS");
            }
        }
    }
    /**
     * Returns true when the cancel flag is set. Each such call also sends a cancel broadcast,
     * which can start the next backup type, so every poll while cancelled repeats that side
     * effect.
     */
    private boolean checkStatus() {
        if (UtilityBackupAll.getCallLogsStatus()) {
            // Send broadcast to notify activities about the cancelation
            sendBroadcastForProgress(0, "");
            return true;
        } else
            return false;
    }

    /**
     * Acts only while "currentbackup" is CallLogs. It always sends the UI update. When the run is
     * not cancelled, it moves to the next type only for SUCCESS or FILE ALREADY EXISTS. When the
     * run is cancelled, it always moves on.
     */
    private void sendBroadcastForProgress(int progress, String result) {
        if (settings == null) {
            settings = mContext.getSharedPreferences(
                    "IBackupPrefFile", 0);
        }
        String cBroadcast;
        cBroadcast = settings.getString("currentbackup", "");
        if (cBroadcast.equalsIgnoreCase("CallLogs")) {
            if (!UtilityBackupAll.getCallLogsStatus()) {
                //Update UI
                Utility.sendbroadcastForUpdate(mContext);
                if (result.equalsIgnoreCase("SUCCESS")||result.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                    if (settings.getString("currentbackup", "")
                            .equalsIgnoreCase("CallLogs")) {
                        UtilityBackupAll.Backupnext(mContext,
                                Utility.getbackupNext(mContext, 3));
                    }
                }
            }else {

                //Update UI
                Utility.sendbroadcastForUpdate(mContext);
                if (settings.getString("currentbackup", "")
                        .equalsIgnoreCase("CallLogs")) {
                    UtilityBackupAll.Backupnext(mContext,
                            Utility.getbackupNext(mContext, 3));
                }
            }
        }
    }

    /**
     * Maps a status to user feedback. SUCCESS, FILE ALREADY EXISTS and FAIL fall through to a
     * result notification. Cancelled, empty, account and maintenance statuses show a toast and
     * return. Credential and account errors also call Utility.deleteAlldata. Any other status,
     * such as "", shows nothing.
     */
    private void showNotification(String status) {
        NotificationManager mNotifyManager;
        mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String msg = null, update_msg = null;

        if (status.equalsIgnoreCase("SUCCESS")) {
            msg = "Backed up Call Log(s)";
            update_msg = "Backed up";
         } else if (status.equalsIgnoreCase("FILE ALREADY EXISTS")) {
            msg = "Call Log(s) backup are up-to-date";
            update_msg = "Backup up-to-date";
         } else if (status.equalsIgnoreCase("Upload Cancelled")) {
             mHandler.post(new Runnable() {
                 @Override
                 public void run() {
                     Toast.makeText(
                             mContext.getApplicationContext(),
                             "Call Log backup cancelled", Toast.LENGTH_SHORT).show();
                 }
             });
            return;
        } else if (status.equalsIgnoreCase("FAIL")) {
            msg = "Call Log(s) backup failed";
            update_msg = "Backup failed";
        } else if (status.equalsIgnoreCase("Call Logs is empty")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            mContext.getApplicationContext(),
                            "Call Logs is empty", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (status.equalsIgnoreCase("invalid username or password")
                || status.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(mContext.getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            mContext.getApplicationContext(),
                            R.string.ERROR_PASSWORD_CHANGE,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (status.indexOf("INVALID SERVER ADDRESS")!=-1) {
            //Get server address
            if (settings == null)
                settings = mContext.getSharedPreferences(
                        "IBackupPrefFile", 0);
            String strUserName = settings.getString("username", "");
            String strPassword = settings.getString("password", "");
            HttpUtils.getServerAddress(strUserName,strPassword,mContext.getApplicationContext());
            return;
        } else if (status
                .equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(mContext.getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            mContext.getApplicationContext(),
                            R.string.MSG_AUTHEHTICATION_FAILED,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else if (status
                .equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {

            Utility.deleteAlldata(mContext.getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext.getApplicationContext(),
                            R.string.account_not_yet_configured,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;

        } else if (status.equalsIgnoreCase("you are trying to access a canceled account.")) {

            Utility.deleteAlldata(mContext.getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext.getApplicationContext(),
                            R.string.try_to_access_cancelled_account,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;

        } else if (status.indexOf("Your account is temporarily unavailable") !=-1) { //handling account maintenance case when client get Your account is temporarily unavailable for Maintenance
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            mContext.getApplicationContext(),
                            R.string.ERROR_ACCOUNT_MAINTENANCE,
                            Toast.LENGTH_SHORT).show();
                }
            });
            return;
        } else
            return;

        // Reached only for SUCCESS, FILE ALREADY EXISTS and FAIL, so update_msg is never null
        // here.
        if (settings == null) {
            settings = mContext.getSharedPreferences(
                    "IBackupPrefFile", 0);
        }
        String strSchedule = settings.getString("schedulestatus", "");

        if (strSchedule.equalsIgnoreCase("started")) {
            SharedPreferences sharedPreferencesSet;
            sharedPreferencesSet = mContext.getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), 0);

            // The scheduled-run status is stored only when the user-specific preferences hold true
            // under key "3". The stored text is update_msg followed by the time in parentheses.
            if (sharedPreferencesSet.getBoolean("3", false)) {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
                String strDate = sdf.format(new Date());
                String scheduleResult = update_msg + " (" + strDate + ")";
                UtilityBackupAll.setScheduleCallLogStatus(scheduleResult);
            }
        }

        long Time = System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "435263");
        builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        builder.setContentTitle("IBackup");
        builder.setContentText(msg);
        builder.setTicker(msg);
        builder.setWhen(Time);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);

        Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
        PendingIntent intent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);

        /*UPGRADE NOTIFICATIONS*/
        Utility.createNotificationsForOreoAndAbove(mNotifyManager, "435263", "Backup");
        // This id differs from the progress notification's id, so NotificationHelper.completed,
        // which runs after this in handleResult, does not remove the result notification.
        if(mNotifyManager != null) mNotifyManager.notify(92345678, builder.build());
    }

    /**
     * POSTs only headers: the remote file path, the hash and the user. It returns whether the
     * parsed error message contains "FILE ALREADY EXISTS". On any exception the result stays
     * "FAIL" and is handed to the parser as it is.
     */
    private boolean hitServerForFileExistCheck(String serverUrl, String paramName,
                                               String macValue, String userName) {
        String result = "FAIL";
        InputStream is = null;


        try {
            URL url = new URL(serverUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Camera_upload",
                    "Yes");
            // For example, a remote folder of "/X/Call Logs/" gives "/X/Call Logs/calllogs.xml".
            conn.setRequestProperty("File_path", (paramName + "calllogs.xml"));
            conn.setRequestProperty("Photo_MD5", macValue);

            conn.setRequestProperty("User", userName);

            is = conn.getInputStream();
            if (is != null) {
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuffer total = new StringBuffer();
                String line;
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                result = total.toString();
            } else {
                result = "";
            }
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        XMLParser xmlParser = new XMLParser(8, mContext);
        xmlParser.parseDocument(result);
        String strServerErrorMessage = xmlParser.getErrorMessage();
        return strServerErrorMessage.trim().contains("FILE ALREADY EXISTS");
    }

    /**
     * Streams the zip as multipart/form-data and returns the parsed server response. A response of
     * ERROR is replaced by the server's error message, an empty result becomes "fail", and "" is
     * returned when the run is cancelled mid-stream.
     */
    public String uploadToServer(String serverUrl, String paramName,
                                 String fileName, String userName, String password,
                                 String encryptedPassword, String macValue, String zipFileName) {
        HttpsURLConnection conn = null;
        DataOutputStream dos = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each part begins with "--AaB03x\r\n", a Content-Disposition line and a blank line,
        // followed by the value. The body ends with "\r\n--AaB03x--\r\n".
        String boundary = "AaB03x";
        InputStream is = null;
        FileInputStream fileInputStream = null;
        String result = "";
        int bytesRead, bufferSize;
        byte[] buffer;
        int maxBufferSize = 8 * 1024; // 8kb

        try {
            File sourceFile = new File(zipFileName);

            // The quotes are needed because the name is placed directly inside the filename
            // attribute of the file part header.
            fileName = "\"" + fileName + "\"";
            URL url = new URL(serverUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setAllowUserInteraction(false);

            conn.setRequestMethod("POST");
            conn.setUseCaches(false);

            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; charset=UTF-8; boundary=" + boundary);
            conn.setRequestProperty("Camera_upload",
                    "Yes");

            // File_path names calllogs.xml under the remote folder, and Photo_MD5 is the hash that
            // generateXml took of that XML. The file part sent below carries the zip.
            conn.setRequestProperty("File_path", (paramName + "calllogs.xml"));

            // Write MAC keyvalue
            conn.setRequestProperty("Photo_MD5", macValue);
            // Send key/value params to POST
            conn.setRequestProperty("User", userName);


            // Opening the output stream begins the request, so all request headers must be set
            // before this line.
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(twoHyphens + boundary + lineEnd);

            dos.writeBytes("Content-Disposition: form-data; name=\"uid\""
                    + lineEnd + lineEnd);
            dos.writeBytes(userName);
            dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);

            dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\""
                    + lineEnd + lineEnd);
            // Values are written as UTF-8 bytes because writeBytes keeps only the low byte of each
            // char, which would cut non-ASCII characters short.
            dos.write(password.getBytes("UTF-8"));
            // The pvtkey part is sent only when a decrypted key exists, and so is its separating
            // boundary.
            if (encryptedPassword != null && !encryptedPassword.equalsIgnoreCase("")) {

                dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\""
                        + lineEnd + lineEnd);
                dos.write(encryptedPassword.getBytes("UTF-8"));
            }

            // local files flag
            dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\""
                    + lineEnd + lineEnd);
            dos.write(paramName.getBytes("UTF-8"));

            dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\""
                    + lineEnd + lineEnd);
            dos.write("yes".getBytes("UTF-8"));

            dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\""
                    + lineEnd + lineEnd);
            dos.write("yes".getBytes("UTF-8"));

            // Write Photo_MD5
            dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\""
                    + lineEnd + lineEnd);
            dos.write(macValue.getBytes("UTF-8"));
            dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);

            // Write file part header
            dos.write(("Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename=" + fileName + lineEnd).getBytes("UTF-8"));

            dos.write(("Content-Type: application/octet-stream" + lineEnd + lineEnd).getBytes("UTF-8"));

            fileInputStream = new FileInputStream(sourceFile);

            // create a buffer of maximum size
            bufferSize = maxBufferSize;
            buffer = new byte[bufferSize];
            // read file and write it into form...
            long total = 0;
            // The size is taken just before streaming. An empty zip makes the first read return
            // -1, so progress is never computed with a zero total.
            contentLength = sourceFile.length();

            while ((bytesRead = fileInputStream.read(buffer)) >= 0) {
                // A cancel checked between 8 KB chunks returns "" at once. The finally block still
                // closes the file and disconnects, and the response parsing below is skipped.
                if (checkStatus())
                    return "";
                dos.write(buffer, 0, bytesRead);
                total = total + bytesRead;
                publishProgress(total);
            }

            // send multipart form data necesssary after file data...
            dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens
                    + lineEnd);
            // close streams
            dos.flush();
            // The body must be closed before getInputStream reads the response.
            dos.close();

            // reading server response
            is = conn.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuffer total1 = new StringBuffer();
            String line;
            while ((line = r.readLine()) != null) {
                total1.append(line);
            }
            result = total1.toString();
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        XMLParser xmlParser = new XMLParser(8, mContext);
        xmlParser.parseDocument(result);
        String strResult = xmlParser.getResponse();
        String strServerErrorMessage = xmlParser.getErrorMessage();
        // For example, an empty reply gives "fail", a response of ERROR gives the server's error
        // text, and "SUCCESS" is passed through unchanged.
        if (strResult.trim().equals("")) {
            strResult = "fail";
        } else if (strResult.trim().equalsIgnoreCase("ERROR")) {
            strResult = strServerErrorMessage;
        }
        return strResult;
    }

    /**
     * Exceptions from the notification update are swallowed so that a notification problem never
     * stops the upload.
     */
    private void publishProgress(Long progress) {
        try {
            if (mNotificationHelper != null) {
                mNotificationHelper.progressUpdate(progress, contentLength);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the entries under keys 1..n as <call> elements inside one <callLog> root in
     * calllogs.xml, then stores the file's MD5. It returns "SUCCESS", "FAIL" on an error, or ""
     * for a null or empty table.
     */
    private String generateXml(Hashtable<Integer, CallLogInfo> infoHashtable) {
        Log.i("MyCallLogService", "--------------> in generateXml() ");
        XmlSerializer serializer = Xml.newSerializer();
        if (root == null) {
            root = Environment.getExternalStorageDirectory();
        }
        File directory = new File(root.getAbsolutePath() + File.separator + "Android/data"+File.separator
                + mContext.getApplicationContext().getPackageName() + File.separator
                + "calllogs");
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // Create 'callLogs.xml' file
        File xmlFile = new File(directory, "calllogs.xml");
        // If the file already exists, createNewFile leaves it in place. The FileOutputStream below
        // truncates it, so older content never survives.
        try {
            xmlFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fileOutputStream = null;

        // A FileOutputStream opened on the file object
        try {
            fileOutputStream = new FileOutputStream(xmlFile);

        } catch (FileNotFoundException e) {
        }
        String strReturn = "FAIL";
        if (infoHashtable != null && infoHashtable.size() > 0) {
            try {
                serializer.setOutput(fileOutputStream, "UTF-8");
                serializer.startDocument(null, Boolean.valueOf(true));
                serializer.setFeature(
                        "http://xmlpull.org/v1/doc/features.html#indent-output",
                        true);

                Hashtable<Integer, CallLogInfo> hTable = infoHashtable;
                // ref opens the root before the first entry and closes it after the last. For 3
                // entries: at i=0, ref is 1 so the root opens and ref becomes 2; i=1 makes it 3;
                // i=2 makes it 4, which equals size+1, so the document is ended and the stream
                // closed.
                int ref = 1;
                int count = hTable.size();
                for (int i = 0; i < count; i++) {
                    if (ref == 1) {
                        serializer.startTag("", "callLog");
                    }
                    ref++;
                    // Relies on the keys being 1..size with no gaps, as startGeneratingCallLogXml
                    // assigns them. A missing key would give null and end in "FAIL".
                    CallLogInfo callLogInfo = hTable.get(i + 1);
                    serializer.startTag("", "call");
                    serializer.attribute("", "callLogIdentifier",
                            callLogInfo.getEventID());
                    serializer.attribute("", "name", callLogInfo.getName());
                    serializer.attribute("", "callLogType",
                            callLogInfo.getCallLogType());
                    serializer
                            .attribute("", "number", callLogInfo.getNumber());
                    serializer.attribute("", "date", callLogInfo.getDate());
                    serializer.attribute("", "duration",
                            callLogInfo.getDuration());
                    serializer.endTag("", "call");
                    if (ref == hTable.size() + 1) {
                        serializer.endTag("", "callLog");

                        serializer.endDocument();

                        serializer.flush();
                        fileOutputStream.close();
                    }
                }

                // A null hash leaves "FAIL" and skips storing it. Otherwise the stored value is
                // what isFileExist, startCallLogUpload and handleResult send and record.
                String strMd5Value = Utility.getMd5FromFile(xmlFile.getAbsolutePath());
                if (strMd5Value != null) {
                    UtilityBackupAll.sethashkeyCalllogs(strMd5Value);
                    strReturn = "SUCCESS";
                }
            } catch (Exception e) {
            }

        } else {
            strReturn = "";
        }
        return strReturn;

    }

    /**
     * Zips the given files into <calllogs folder>/<deviceId>.zip and returns Compress.zip's
     * result. A null or empty list returns true without writing anything.
     */
    private boolean zipFile(ArrayList<String> filesList) {
        if (filesList != null && filesList.size() > 0) {
            File file = getCalllogsDirectory();
            String deviceId = Utility.getDeviceID(mContext);
            String zipFile = file + File.separator + deviceId + ".zip";

            Compress compress = new Compress(filesList, zipFile);
            return compress.zip();
        }
        return true;
    }


    /**
     * An inner class, so its preference writes use the outer settings field. One id is shared by
     * the start, progress, full-bar and cancel calls, so each one replaces or removes the same
     * notification.
     */
    public class NotificationHelper {
        private int NOTIFICATION_ID = 823456789;
        private NotificationManager mNotificationManager;
        private final CharSequence DISPLAY_MESG = "Backing up Call Log(s)";
        private Context mContext;
        /**
         * The last percentage shown. progressUpdate posts only when the value changes, so a large
         * zip causes at most about 101 updates instead of one per chunk.
         */
        public int last = 0;

        public NotificationHelper(Context context) {
            mContext = context;
        }

        /**
         * Must run before any other method of this class, because it is the only one that sets
         * mNotificationManager. Both places in this file that create a helper call it right away.
         */
        public void createNotification() {
            // Get the notification manager service.
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            final CharSequence msg = DISPLAY_MESG;
            long Time = System.currentTimeMillis();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "435263");
            builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            builder.setContentTitle("IBackup");
            builder.setContentText(msg);
            builder.setTicker(msg);
            builder.setWhen(Time);

            builder.setProgress(100, 0, false);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);

            Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
            PendingIntent intent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(intent);

            /*UPGRADE NOTIFICATIONS*/
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
            mNotificationManager.notify(NOTIFICATION_ID, builder.build());

        }

        /**
         * Percentage by integer division, for example 40960 of 102400 bytes gives 40. Math.round
         * does not change a long, so the value is truncated, and a total of 0 would throw, which
         * publishProgress catches.
         */
        public void progressUpdate(long transfered, long totalsize) {
            long Time = System.currentTimeMillis();
            int progress = Math.round((transfered * 100 / totalsize));
            if (progress != last) {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "435263");
                builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
                builder.setContentTitle("IBackup");
                builder.setContentText(DISPLAY_MESG);
                builder.setWhen(Time);

                builder.setProgress(100, progress, false);
                builder.setOnlyAlertOnce(true);
                builder.setOngoing(false);

                Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
                PendingIntent intent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(intent);

                /*UPGRADE NOTIFICATIONS*/
                Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");

                mNotificationManager.notify(NOTIFICATION_ID, builder.build());

                last = progress;
            }
        }

        /**
         * Rounds to one decimal place, for example 2.36 becomes 23.6, then 24, then 2.4.
         */
        public Float roundFloat(Float f) {
            Float fact = (float) Math.pow(10, 1);
            f = f * fact;
            f = (float) Math.round(f);
            f = f / fact;
            return f;
        }

        /**
         * Shows the bar full (100 of 100). It is used when a run starts while the constructor's
         * notification is still shown.
         */
        private void totalRequestUpdate() {
            long Time = System.currentTimeMillis();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "435263");
            builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            builder.setContentTitle("IBackup");
            builder.setContentText(DISPLAY_MESG);
            builder.setWhen(Time);

            builder.setProgress(100, 100, false);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);

            Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
            PendingIntent intent = PendingIntent.getActivity(mContext, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(intent);

            /*UPGRADE NOTIFICATIONS*/
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");

            mNotificationManager.notify(NOTIFICATION_ID, builder.build());
        }

        /**
         * Cancels only this helper's notification, so the result notification posted under its own
         * id stays visible.
         */
        public void completed() {
            mNotificationManager.cancel(NOTIFICATION_ID);
            clearShowPasscodeInPreferences();
        }

        /**
         * Removes every notification this app has posted, not only the progress one.
         */
        public void cancelAll() {
            mNotificationManager.cancelAll();
            clearShowPasscodeInPreferences();
        }

        /**
         * Stores a single space under "showPasscode". commit writes synchronously, so the value is
         * saved before the run goes on.
         */
        private void clearShowPasscodeInPreferences(){
            if (settings == null) {

                settings = mContext.getSharedPreferences(
                        "IBackupPrefFile", 0);
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("showPasscode", " ");
            editor.commit();
        }
    }

    /**
     * Reads the call log newest first, builds the XML and the zip, and returns "SUCCESS", "FAIL",
     * "", "Call Logs is empty" or "Upload Cancelled". It is never null because result is set to ""
     * before anything can throw a caught exception.
     */
    private String startGeneratingCallLogXml() {
        String result = null;
        try {
            Log.i("MyCallLogService", "--------------> in startGeneratingCallLogXml() ");
            result = "";
            String eventId, name, callLogType, number, date, duration;
            ArrayList<String> zipList = new ArrayList<String>();
            ContentResolver cr = mContext.getContentResolver();
            final String[] projection = new String[]{CallLog.Calls._ID,
                    CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.NUMBER, CallLog.Calls.DATE,
                    CallLog.Calls.DURATION};
            Cursor cur = cr.query(CallLog.Calls.CONTENT_URI, projection,
                    null, null, CallLog.Calls.DATE + " DESC");
            Hashtable<Integer, CallLogInfo> hashInfoTable = new Hashtable<>();
            // A null cursor or zero rows gives "Call Logs is empty" without creating any file.
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();

                int i = 0;
                do {
                    // A cancel stops the read loop. The check after the loop then returns "Upload
                    // Cancelled" instead of writing a partial log.
                    if (checkStatus())
                        break;
                    CallLogInfo callLogInfo = new CallLogInfo();
                    eventId = cur.getString(0);
                    callLogInfo.setEventID(eventId);
                    callLogType = cur.getString(1);
                    number = cur.getString(3);
                    // Voicemail, rejected and blocked calls are stored as incoming calls
                    if (callLogType.equals("4") || callLogType.equals("5")
                            || callLogType.equals("6")) {
                        callLogType = "1";
                    }
                    callLogInfo.setCallLogType(callLogType);

                    name = cur.getString(2);
                    // Calls without a cached contact name are stored as "Unknown".
                    if (name == null) {
                        name = "Unknown";
                    }
                    callLogInfo.setName(name);

                    callLogInfo.setNumber(number);

                    final SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy/MM/dd HH:mm");
                    // The date column holds epoch milliseconds, shown in local time as "yyyy/MM/dd
                    // HH:mm". A non-numeric value throws NumberFormatException, which the catch at
                    // the end handles.
                    long timemillis = Long.valueOf(cur.getString(cur
                            .getColumnIndex(CallLog.Calls.DATE)));
                    final Date resultdate = new Date(timemillis);
                    date = sdf.format(resultdate);
                    callLogInfo.setDate(date);
                    duration = cur.getString(5);
                    callLogInfo.setDuration(duration);

                    // Keys start at 1 because generateXml looks entries up as i + 1.
                    i = i + 1;
                    hashInfoTable.put(i, callLogInfo);
                } while (cur.moveToNext());

                if (cur != null) {
                    cur.close();
                    // Setting the cursor to null makes the close at the end run only on the path
                    // where it was not closed here.
                    cur = null;
                }

                // Generating xml file
                if (!checkStatus()) {
                    result = generateXml(hashInfoTable);
                    // A reference comparison. It works because generateXml returns the literal
                    // "SUCCESS", and Java interns string literals.
                    if (result != "SUCCESS") {
                        return result;
                    }

                    // Add xml to zipfile
                    if (root == null) {
                        root = Environment.getExternalStorageDirectory();
                    }
                    if (dir == null) {
                        dir = new File(root.getAbsolutePath() + File.separator + "Android/data"+File.separator
                                + mContext.getApplicationContext().getPackageName() + File.separator
                                + "calllogs");
                    }
                    // The same file that generateXml wrote, since dir and generateXml's directory
                    // resolve to the same path.
                    String strXmlFilePath = dir + File.separator + "calllogs.xml";
                    zipList.add(strXmlFilePath);
                    if (!zipFile(zipList)) {
                        result = "FAIL";
                    }
                } else {
                    result = "Upload Cancelled";
                }
            } else {
                result = "Call Logs is empty";
            }

            // Closes the cursor on the zero-row path, which never reaches the close above.
            if (cur != null) {
                cur.close();
            }
        } catch (NumberFormatException e) {
            // result keeps its value at the moment of the throw, usually "". handleResult then
            // records an "F" summary but shows no notification.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the calllogs folder under the app's external data directory, creating it if needed,
     * or null when mkdir fails. mkdir creates only the last level, so the parent folders must
     * already exist.
     */
    private File getCalllogsDirectory() {
        File tempFile = null;

        File file = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + File.separator
                + "Android/data"+File.separator
                + mContext.getPackageName());
        tempFile = new File(file, "calllogs");
        if ((!tempFile.exists()) && (!tempFile.mkdir())) {
            tempFile = null;
        }

        return tempFile;
    }
}
