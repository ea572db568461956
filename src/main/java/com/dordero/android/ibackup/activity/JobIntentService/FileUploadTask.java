/*
 * Uploads one file to the server's postFile endpoint over HTTPS and turns the server's text reply
 * into follow-up actions on the owning service. execute drives the flow: performUpload reads
 * credentials from preferences, copies file details from the map into fields, and calls postFile,
 * which picks the file to send and hands it to uploadFile to stream. handleResponse then reads
 * those same fields to record the MD5, broadcast results, pause on a full quota or report failures
 * back to the service. The cancelled flag, set through setCancelled or checkCancelled, stops the
 * streaming loop and is passed along with every failure report. Upload state is written both to
 * the service and to the selective upload content provider table.
 */
package com.dordero.android.ibackup.activity.JobIntentService;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import app.backup.AppPreferences;
import app.backup.AccountLoginHelper;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import app.backup.notification.BackupNotificationManager;

import app.calllog.UtilityWorkManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of a single upload; the file-detail fields stay at their empty defaults until
 * performUpload fills them, so handleResponse must run after it, as execute arranges.
 */
class FileUploadTask {

    /**
     * Receives progress, results, skips and failures, and supplies the toastHandler and the
     * stopped flag read when the account is blocked.
     */
    private GalleryFileUploadJobIntentService service = null;
    /**
     * May be null; it is only used when the server reports a full quota, to clear notifications
     * and show a paused one.
     */
    private BackupNotificationManager callback = null;

    /**
     * Read before each buffer is written in uploadFile and passed to every handleUploadFailure
     * call.
     */
    private boolean cancelled = false;
    /**
     * Keyed by names such as "filepath", "filename", "uploadpath", "filesize", "filemd5" and
     * "filedate"; read in the constructor and in performUpload.
     */
    private HashMap<String, String> fileInfo = null;
    /**
     * Local path of the file, taken from the map in the constructor; progress, status and
     * broadcasts are keyed by it.
     */
    private String filePath = "";
    /**
     * The fields from here to fileSize are filled by performUpload from the map and used
     * afterwards to build the remote path and the broadcasts.
     */
    private String destPath = "";
    private String fileName = "";
    private String fileMd5 = "";
    private String displayName = "";
    private String fileSize = "";

    /**
     * Read on the upload thread and on the thread started by reauthenticate.
     */
    private volatile SharedPreferences prefs = null;

    /**
     * fileInfo must not be null, because its "filepath" entry is read at once.
     */
    FileUploadTask(HashMap<String,String> fileInfo, GalleryFileUploadJobIntentService serviceInstance,
            BackupNotificationManager callback) {


        this.fileInfo = fileInfo;
        this.filePath = this.fileInfo.get("filepath");
        this.service = serviceInstance;
        this.callback = callback;

        prefs = AppPreferences.getPreferences();

        HandlerThread ht = new HandlerThread("Progress Selective Upload", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        ht.start();

        ht.getLooper();
        ht.quit();
    }

    /**
     * Maps the server reply to the matching action. Null and empty replies, HTML error pages and
     * "fail" count as upload failures. Account and credential errors clear the app state and
     * restart it, with a toast. Any other reply is parsed as XML, and any exception during parsing
     * or handling counts as an upload failure.
     */
    private void handleResponse(String response) {
        // Any non-null reply that is empty or contains a Tomcat HTML page lands here; only the
        // HTML page also deletes the provider row and re-inserts a record with status "0" through
        // removeUploadRecord.
        if ((response != null) && (response.contains("<html><head><title>Apache Tomcat")
                || response.equalsIgnoreCase(""))) {

            if(response.contains("<html><head><title>Apache Tomcat")){
                removeUploadRecord(service.getApplicationContext(), filePath, destPath);
            }
            service.handleUploadFailure(response, filePath, "", fileInfo, cancelled);
        } else if ((response == null) || (response.equalsIgnoreCase(""))) {
            service.handleUploadFailure(response, filePath, "", fileInfo,
                    cancelled);
        } else if (response.equalsIgnoreCase("invalid username or password")
                || response.equalsIgnoreCase("INVALID PASSWORD")) {
            // Credential errors wipe the app state before the toast is queued; a failure while
            // building the toast is swallowed, and no upload failure is reported.
            Utility.clearAllAndRestart(service.getApplicationContext());
            try {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("result", service.getApplicationContext()
                        .getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                msg.setData(bundle);
                service.toastHandler.sendMessage(msg);
            } catch (Exception pe) {
            }
            return;
        } else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
            reauthenticate();
            service.handleUploadFailure(response, filePath, "", fileInfo,
                    cancelled);
            return;
        } else if (response.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
            try {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("result", service.getApplicationContext()
                        .getResources().getString(R.string.accountnotyetconfigured));
                msg.setData(bundle);
                service.toastHandler.sendMessage(msg);
            } catch (Exception pe) {
            }
            Utility.clearAllAndRestart(service.getApplicationContext());
            return;
        } else if (response.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.clearAllAndRestart(service.getApplicationContext());
            try {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("result", service.getApplicationContext()
                        .getResources().getString(R.string.try_to_access_cancelled_account));
                msg.setData(bundle);
                service.toastHandler.sendMessage(msg);
            } catch (Exception pe) {
            }
            return;
        } else if (response.indexOf("ACCOUNT IS BLOCKED") != -1) {
            if (service.stopped) {
                Utility.clearAllAndRestart(service.getApplicationContext());
                try {
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putString("result", service.getApplicationContext()
                            .getResources().getString(R.string.account_blocked));
                    msg.setData(bundle);
                    service.toastHandler.sendMessage(msg);
                } catch (Exception pe) {
                }
                service.stopped = false;
            }
            return;
        } else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.clearAllAndRestart(service.getApplicationContext());
            try {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("result", service.getApplicationContext()
                        .getResources()
                        .getString(R.string.MSG_AUTHEHTICATION_FAILED));
                msg.setData(bundle);
                service.toastHandler.sendMessage(msg);
            } catch (Exception pe) {
            }
            return;
        } else if (response.equalsIgnoreCase("fail")) {
            service.handleUploadFailure(response, filePath, "fail", fileInfo,
                    cancelled);
        } else if (response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            try {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("result", service.getApplicationContext()
                        .getResources()
                        .getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                msg.setData(bundle);
                service.toastHandler.sendMessage(msg);
            } catch (Exception pe) {
            }
            return;
        } else if (response.equalsIgnoreCase(service.getApplicationContext()
                .getResources().getString(R.string.server_error_connection_msg))) {
            try {
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("result", service.getApplicationContext()
                        .getResources().getString(R.string.server_error_connection_msg));
                msg.setData(bundle);
                service.toastHandler.sendMessage(msg);
            } catch (Exception pe) {
            }
            return;
        } else {
            // Everything not matched above is treated as an XML reply; the handler is given the
            // destination path.
            XmlResponseHandler rHandler = new XmlResponseHandler(16,
                    service.getApplicationContext(), this.destPath);

            // Catches "fail" with surrounding spaces, such as " fail ", which the exact match
            // above misses.
            if (response.trim().equalsIgnoreCase("fail")) {
                service.handleUploadFailure(response, filePath, "fail",
                        fileInfo, cancelled);
                return;
            }

            // any failure while parsing or handling the server reply counts as a failed upload
            try {
                rHandler.parseString(response);

                String status = rHandler.getResult();
                String errorMessage = rHandler.getErrorMessage();

                Hashtable<String, String> attrHashtable = new Hashtable<String, String>();
                attrHashtable = rHandler.getAttributes();

                String serverfileName = attrHashtable.get("filename");
                String serverlmd = attrHashtable.get("lmd");

                String serverSize = attrHashtable.get("filesize");

                // A status made only of spaces counts as lost connectivity; a null status throws
                // here instead and ends in the catch below as a failure with an empty message.
                if (status.trim().equals("")) {
                    errorMessage = Utility.getNoInternetMessage(service.getApplicationContext());
                    service.handleUploadFailure(response, filePath, errorMessage, fileInfo, cancelled);
                    return;
                }

                // For a "fail" status only the quota message is special: it stores isquotafull as
                // "true", broadcasts progress 100 with the quota text and, if a callback exists,
                // swaps notifications for a paused one. Every path through this block then reports
                // a failure, with an empty message replaced by the generic upload error.
                if (status.trim().equalsIgnoreCase("fail")) {
                    if ((errorMessage != null)
                            && (errorMessage
                                    .trim()
                                    .equalsIgnoreCase(
                                            "File could not be transferred. Used quota reached the limit."))) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("isquotafull", "true");
                        editor.commit();

                        service.broadcastUploadResult(filePath, 100,
                                service.getApplicationContext().getResources().getString(R.string.MESG_QUOTA_FULL),
                                    destPath, displayName, fileSize);

                        if(this.callback!=null) {
                            this.callback.cancelAndClear(service.getApplicationContext());
                            this.callback.showPausedNotification(service.getApplicationContext(), service.getApplicationContext().getResources()
                                .getString(R.string.QUOTA_FULL_PAUSED));
                        }

                    } else if((errorMessage==null) || (errorMessage.equals(""))){
                        errorMessage = service.getApplicationContext().getResources().getString(R.string.ERROR_UPLOAD);

                    }

                    service.handleUploadFailure(response, filePath, errorMessage, fileInfo,
                            cancelled);
                    return;
                }

                // A null error message makes equalsIgnoreCase throw, which the outer catch turns
                // into a failure with an empty message.
                if (status.trim().equalsIgnoreCase("ERROR")) {
                    String errorMsg = rHandler.getErrorMessage();

                    // An existing remote file counts as done: the MD5 record is stored as for
                    // SUCCESS and the service is told the upload was skipped.
                    if (errorMsg.equalsIgnoreCase("FILE ALREADY EXISTS")) {
                        // This local filePath shadows the field and holds the remote path;
                        // "/Photos" or "/Photos/" with fileName "a.jpg" both give "/Photos/a.jpg".
                        String filePath = ((this.destPath != null) && (this.destPath.endsWith("/"))) ? this.destPath
                                + this.fileName : this.destPath + "/" + this.fileName;

                        try{
                            Utility.insertMd5Record(filePath, fileMd5, this.destPath,service.getApplicationContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // this.filePath is the local path here, because the remote path above only
                        // shadows the field inside this block.
                        service.handleUploadSkipped(this.filePath,destPath);
                    }
                    else if (errorMsg.equalsIgnoreCase("invalid username or password")
                            || errorMsg.equalsIgnoreCase("INVALID PASSWORD")) {
                        Utility.clearAllAndRestart(service.getApplicationContext());
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("result", service.getApplicationContext()
                                .getResources()
                                .getString(R.string.ERROR_PASSWORD_CHANGE));
                        msg.setData(bundle);
                        service.toastHandler.sendMessage(msg);
                    }
                    else if (errorMsg.equalsIgnoreCase("you are trying to access a canceled account.")) {
                        Utility.clearAllAndRestart(service.getApplicationContext());
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("result", service.getApplicationContext()
                                .getResources()
                                .getString(R.string.try_to_access_cancelled_account));
                        msg.setData(bundle);
                        service.toastHandler.sendMessage(msg);
                    }
                    else if (errorMsg.indexOf("ACCOUNT IS BLOCKED") != -1) {
                        if (service.stopped) {
                            Utility.clearAllAndRestart(service.getApplicationContext());
                            try {
                                Message msgBlocked = Message.obtain();
                                Bundle bundleBlocked = new Bundle();
                                bundleBlocked.putString("result", service.getApplicationContext()
                                        .getResources().getString(R.string.account_blocked));
                                msgBlocked.setData(bundleBlocked);
                                service.toastHandler.sendMessage(msgBlocked);
                            } catch (Exception pe) {
                            }
                            service.stopped = false;
                        }
                    }
                    else if (errorMsg.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                        Utility.clearAllAndRestart(service.getApplicationContext());
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("result", service.getApplicationContext()
                                .getResources()
                                .getString(R.string.MSG_AUTHEHTICATION_FAILED));
                        msg.setData(bundle);
                        service.toastHandler.sendMessage(msg);
                    }
                    else if (errorMsg.indexOf("INVALID SERVER ADDRESS") != -1) {
                        reauthenticate();
                        service.handleUploadFailure(response, filePath, "", fileInfo,
                                cancelled);
                        return;
                    }
                    else if (errorMsg.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                        try {
                            Message msgNotYetConfig = Message.obtain();
                            Bundle bundleNotYetConfig = new Bundle();
                            bundleNotYetConfig.putString("result", service.getApplicationContext()
                                    .getResources().getString(R.string.accountnotyetconfigured));
                            msgNotYetConfig.setData(bundleNotYetConfig);
                            service.toastHandler.sendMessage(msgNotYetConfig);
                        } catch (Exception pe) {
                        }
                        Utility.clearAllAndRestart(service.getApplicationContext());
                        return;
                    }
                    else if(errorMsg.indexOf("Your account is temporarily unavailable")!=-1){
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("result", service.getApplicationContext()
                                .getResources()
                                .getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                        msg.setData(bundle);
                        service.toastHandler.sendMessage(msg);                
                    }
                    else if(errorMsg.indexOf("INCOMPLETE UPLOAD")!=-1){              
                        Integer percentage = service.getUploadProgress(filePath);
                        
                        if(percentage!=null){
                            if(percentage.intValue()==100){
                                service.handleUploadFailure(response, filePath, "", fileInfo,
                                    cancelled);
                            }
                            else{
                                service.handleUploadFailure(response, filePath, "fail", fileInfo,
                                    cancelled);
                            }
                        }
                        else{
                            service.handleUploadFailure(response, filePath, "fail", fileInfo,
                                cancelled);
                        }
                    }
                    else{
                        service.handleUploadFailure(response, filePath, "", fileInfo,
                                            cancelled);
                        return;
                    }
                } else if (status.trim().equalsIgnoreCase("SUCCESS")) {

                    // Builds the remote path the same way as the FILE ALREADY EXISTS branch, so
                    // both store the MD5 record under an identical key.
                    String filePath = ((this.destPath != null) && (this.destPath.endsWith("/"))) ? this.destPath
                            + this.fileName : this.destPath + "/" + this.fileName;

                        try{
                            Utility.insertMd5Record(filePath, fileMd5, this.destPath,service.getApplicationContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    if(service!=null) {
                        try {
                            // A failed broadcast is swallowed so that the upload is still closed
                            // out through handleUploadSkipped below.
                            service.broadcastUploadResult(this.filePath, 100,
                                "SUCCESS", destPath, displayName, fileSize);
                        } catch (Exception e) {
                        }

                        service.handleUploadSkipped(this.filePath,destPath);
                        return;
                    } else if (service == null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(
                                "upload_filecount",
                                prefs.getInt("upload_filecount", 0)
                                        + 1);
                        editor.commit();
                        editor.putInt(
                                "uploadsuccess_count",
                                prefs.getInt("uploadsuccess_count", 0)
                                        + 1);
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                service.handleUploadFailure(response, filePath, "", fileInfo, cancelled);
            }
        }
    }

    
    /**
     * Deletes the copy named fileName in the compressed-selective folder, the same folder postFile
     * passes to getFileToUpload; nothing happens if no such copy exists.
     */
    private void deleteTempFile(String fileName)
    {
      String baseCompSelectPath = Utility.getCompSelectivePath(service.getApplicationContext());
      File file = new File(baseCompSelectPath + File.separator + fileName);

      if (file.exists()) {
        file.delete();
      }
    }

    /**
     * Runs the server-address lookup with the stored username and password on a new thread that is
     * never joined, so the caller returns at once.
     */
    private void reauthenticate() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (service != null) {
                    String uname = prefs.getString(
                            "username", "");
                    String pwd = prefs.getString(
                            "password", "");

                    AccountLoginHelper.fetchServerAddress(uname, pwd, service.getApplicationContext());

                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }


    /**
     * Callers pass arguments by position, so names differ from their contents: from postFile, date
     * carries the map's "filedate", orientation the "fileornt" value, p the destination path,
     * privateKey the value from Utility.decryptPassword, lmd the file's last-modified string, len
     * the map's "filesize", mimeType the map's "uploadfilemime" and location the map's
     * "filelocation". Returns the reply lines joined together, or "fail" after any exception.
     */
    private String uploadFile(String urlToCall, Long mlength, File file,
            String lastname, String filesize, String checksum, String date,
            String orientation, String p, String userid, String pwd,
            String privateKey, String lmd, String len, String mimeType,
            String location) {
        String response = "fail";
        URL url;
        HttpsURLConnection connection = null;
        DataOutputStream wr = null;
        int bytesRead;
        JSONObject iObject;
        InputStream is = null;
        InputStream responseStream = null;

        try {
            url = new URL(urlToCall);
            connection = (HttpsURLConnection) url.openConnection();
            // Read timeout is 180 seconds and connect timeout 60 seconds.
            connection.setReadTimeout(180000); // milliseconds
            connection.setConnectTimeout(60000); // milliseconds
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setAllowUserInteraction(false);
            // Chunked streaming sends the body in 1024-byte chunks, so the total length need not
            // be set and the body is not held whole in memory before sending.
            connection.setChunkedStreamingMode(1024);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("User-Agent", "IBackup-Android("
                    + Utility.getVersionName(service.getApplicationContext()) + ")");
            // All metadata travels as request headers with a raw file body; pwd, pvtkey, p and
            // file_name are URL-encoded, and pvtkey is sent only when non-empty.
            connection.setRequestProperty("uid", userid);
            connection.setRequestProperty("pwd",
                    URLEncoder.encode(pwd, "UTF-8"));
            if (privateKey != null && !privateKey.equals("")) {
                connection.setRequestProperty("pvtkey",
                        URLEncoder.encode(privateKey, "UTF-8"));
            }
            connection.setRequestProperty("p", URLEncoder.encode(p, "UTF-8"));
            connection.setRequestProperty("file_name",
                    URLEncoder.encode(lastname, "UTF-8"));
            connection.setRequestProperty("file_size", filesize);
            connection.setRequestProperty("ornt", orientation);
            connection.setRequestProperty("async", "yes");

            // The MD5 is always sent as chk; Photo_MD5 and Camera_upload are added only when the
            // newer backup approach is off.
            if(!Utility.isNewBackupApproach(service.getApplicationContext())) {
                connection.setRequestProperty("Photo_MD5", checksum);
                connection.setRequestProperty("Camera_upload", "Yes");
            }
 
            // Builds capture_time from date and location; for example {"ct":"X","lc":"Y"} is sent
            // as {'ct':'X','lc':'Y'} after the quote swap below.
            iObject = new JSONObject();
            try {
                iObject.put("ct", date).put("lc", location);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
             
            connection.setRequestProperty("capture_time", iObject.toString().replace("\"", "'"));
            connection.setRequestProperty("file_lmd", lmd);

            connection.setRequestProperty("chk", checksum);

            wr = new DataOutputStream(connection.getOutputStream());

            is = new FileInputStream(file);
            // totalSize is the length of the file being sent, as measured in postFile, and serves
            // as the progress denominator.
            long totalSize = Long.parseLong(filesize);

            long totalRead = 0;
            int BUFF_SIZE = 8192;
            byte[] buf = new byte[BUFF_SIZE];

            // Cancellation or low battery is checked before each buffer is written; breaking
            // leaves totalRead below totalSize, yet the stream is still flushed and closed and the
            // reply is still read.
            while ((bytesRead = is.read(buf)) >= 0) {
                if (cancelled || Utility.isBatteryLow(service.getApplicationContext()))
                    break;

                totalRead += bytesRead;
                wr.write(buf, 0, bytesRead);
                try {
                    // The product is formed in long before dividing, so large files don't
                    // overflow; 40960 of 102400 bytes gives 40.
                    reportProgress((int) ((totalRead * 100) / totalSize));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only a fully sent body marks the provider row with status "1" and clears
            // service.uploading, before the reply is read.
            if (totalSize == totalRead) {
                updateUploadStatus(service.getApplicationContext(), filePath, destPath, "1");
              
                service.uploading = false;
            }

            wr.flush();
           
            wr.close();
           
            wr = null;
            // With HttpsURLConnection an HTTP error status makes this throw an IOException, which
            // leaves the result as "fail".
            responseStream = connection.getInputStream();

            String line = "";
            StringBuilder stringBuilder = new StringBuilder();

            if (responseStream != null) {
                BufferedReader responseStreamReader = new BufferedReader(
                        new InputStreamReader(responseStream));
                // readLine drops line breaks, so a reply sent as "<a>" and "<b>" on two lines
                // becomes "<a><b>".
                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                response = stringBuilder.toString();

            }
        } catch (IOException ioexp) {
            // A new IOException is built from the message, or from the connection-error text when
            // the message is null, and only printed; the result stays "fail".
            String msg = ioexp.getMessage();
            try {
                if (msg != null) {
                    throw new IOException(msg);
                } else {
                    throw new IOException(service.getApplicationContext()
                            .getResources()
                            .getString(R.string.server_error_connection_msg));
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
        } catch (Exception e) {
           
        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException ioexp) {
                    ioexp.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioexp) {
                    ioexp.printStackTrace();
                }
            }
            try {
                // On the normal path the output stream was already closed above. Here it is closed
                // when the body was not fully sent.
                if (wr != null) {
                    wr.close();
                }
            } catch (IOException ioexp) {
                ioexp.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;

    }

    /**
     * Only values from 1 to 100 are forwarded, so 0 percent is never broadcast; 100 also marks the
     * status "finished".
     */
    private void reportProgress(Integer progress) {
        if ((progress > 0) && (progress <= 100)) {
            service.setUploadProgress(filePath, progress);

            if(progress == 100)
                service.setUploadStatus(filePath, "finished");

            service.broadcastUploadResult(filePath, progress, "",
                    destPath, displayName, fileSize);
        }
    }

    /**
     * Removes provider rows for the local path and, when uploadpath is non-empty, for that
     * destination as well, with values quoted as SQL literals, e.g. uploadfilepath =
     * '/sdcard/a.jpg' AND uploaddestpath = '/Photos'. The record inserted afterwards uses the
     * destPath and fileName fields, not the parameters.
     */
    private void removeUploadRecord(Context context,String filepath,String uploadpath)
    {
        String whereClause = "uploadfilepath = "
        +  DatabaseUtils.sqlEscapeString(filepath);

        if (!uploadpath.equals(""))
        {
            whereClause += " AND uploaddestpath = "
            + DatabaseUtils.sqlEscapeString(uploadpath);
        }
           try {
            context.getContentResolver().delete(
                    MyIBackupProvider.selectiveUploadInfoUri,
                    whereClause, null);

           } catch (Exception e) {
             e.printStackTrace();
           }

           Utility.insertRecord(context, this.destPath, this.fileName, "0");   

    }

    /**
     * Fills the file-detail fields that handleResponse and checkCancelled rely on, so those only
     * see real values once this has run.
     */
    private String performUpload(String filepath) {
        SharedPreferences prefs = this.prefs;

        String result = "";
        String servername = "";
        String username = "";
        String password = "";

        servername = prefs.getString("servername", "");
        username = prefs.getString("username", "");
        password = prefs
                .getString("password", "");

        String encpassword = prefs.getString("encpassword", "");

        String decpassword = "";
        // The stored encrypted password is decrypted only when present; otherwise an empty string
        // is passed on.
        if (!encpassword.equalsIgnoreCase("")) {
            decpassword = Utility.decryptPassword(service.getApplicationContext(), encpassword);
        } else {
            decpassword = encpassword;
        }
        
        if(fileInfo != null)
        {
            fileName = fileInfo.get("filename");
            displayName = fileName;
            destPath = fileInfo.get("uploadpath");
            fileSize = fileInfo.get("filesize");
            String fileOrnt = fileInfo.get("fileornt");
            fileMd5 = fileInfo.get("filemd5");        
            String lmd = fileInfo.get("filedate");
            String mimeType = fileInfo.get("uploadfilemime");
            String location = fileInfo.get("filelocation");

  
            // Marks the record "started" through Utility, keyed by file name and destination
            // rather than by local path.
            Utility.updateUploadStatus(service.getApplicationContext(), fileName,
                    destPath, "started");
           
            // postFile's parameters are positional, so fileSize arrives in its mimetype slot and
            // mimeType in its exif slot.
            result = postFile(servername, destPath, filepath,fileSize,fileName,username,password,decpassword,fileOrnt,fileMd5,lmd,mimeType,location);

            // Runs whatever the upload result is, removing any smaller copy postFile may have
            // produced.
            deleteTempFile(fileName);
        }
        else
        {
            // Without file details the record is removed and the empty result is returned, which
            // handleResponse treats as a failure.
            removeUploadRecord(service.getApplicationContext(), filepath,"");
        }

        return result;
    }

    /**
     * Unlike removeUploadRecord, both the local path and the destination path are always part of
     * the match.
     */
    private void updateUploadStatus(Context context,String filepath,String uploadpath,String uploadstatus)
    {
         String whereClause = "uploadfilepath = "
         + DatabaseUtils.sqlEscapeString(filepath);

         whereClause += " AND uploaddestpath = "
         + DatabaseUtils.sqlEscapeString(uploadpath);
        
         try {
             ContentValues cv = new ContentValues();
             cv.put("uploadstatus", uploadstatus);
             context.getContentResolver().update(
                     MyIBackupProvider.selectiveUploadInfoUri, cv,
                     whereClause, null);
          } catch (Exception e) {
             e.printStackTrace();
          }
    }
  
    /**
     * The request goes to the endpoint /evs/postFile on the stored server name. Returns "fail"
     * when a proxy is set or an exception is thrown, and null when the source file is missing or
     * unreadable.
     */
    private String postFile(String servername, String destpath,String filepath,String mimetype,String filename,String username,String password,String decpassword,String filedepth,String checksum,String lmd,String exif,String origCTime) {
        String response = "fail";
        String phpName = "evs";
        String postUrl = "https://" + servername + "/" + phpName
                + "/postFile";
        String fileDate = Utility.getLastModifiedString(filepath);

        Utility.getMimeTypeFromPath(filename);
        // at "good" photo quality a big image goes as the smaller copy performUpload deletes afterwards
        File sourceFile = Utility.getFileToUpload(service.getApplicationContext(), filepath, filename,
                Utility.getCompSelectivePath(service.getApplicationContext()));

        try {
            // A missing, unreadable or non-regular source file drops its provider record and
            // yields null, which handleResponse reports as a failure.
            if (sourceFile.exists() && sourceFile.canRead()&& sourceFile.isFile()) {

                long length = 0;
                // The size sent is that of the file actually uploaded, which may be the smaller
                // copy rather than the size stored in the map.
                String filesize = String.valueOf(sourceFile.length());


                String proxy = UtilityWorkManager.getProxyAddress(service.getApplicationContext());

                if (proxy != null && !proxy.equalsIgnoreCase("null")
                        && !proxy.isEmpty()) {
                    // no upload is attempted while a proxy is set
                } else {
                    response = uploadFile(postUrl, length, sourceFile, filename,
                            filesize, checksum, lmd, filedepth, destpath,
                            username, password, decpassword, fileDate, mimetype,
                            exif, origCTime);
                }
            } else {
                removeUploadRecord(service.getApplicationContext(), filepath, destpath);
                response = null;
                return response;
            }
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * Takes effect only at the next buffer check in uploadFile; a flag set after streaming ends
     * only changes what failure reports carry.
     */
    void setCancelled(boolean val)
    {
        cancelled = val;   
    }

    /**
     * Cancels when the given path matches destPath joined with fileName, ignoring case;
     * "/photos/A.JPG" matches destPath "/Photos" with fileName "a.jpg". Before performUpload runs,
     * both fields are empty, so only "/" would match.
     */
    void checkCancelled(String path)
    {
        String fullPath = null;

        if(this.destPath != null && this.fileName != null){
            fullPath = this.destPath.endsWith("/") ?
                        this.destPath + this.fileName :
                        this.destPath + "/" + this.fileName;

            if(fullPath.equalsIgnoreCase(path)){
                this.cancelled = true;
            }
        }       
    }

    /**
     * An exception from performUpload leaves the response null, so handleResponse still runs and
     * reports a failure.
     */
    void execute()
    {
        String response = null;
        try {
            response = performUpload(this.filePath);
        } catch(Exception e) {
            e.getStackTrace();
        }

        handleResponse(response);
    }
}
