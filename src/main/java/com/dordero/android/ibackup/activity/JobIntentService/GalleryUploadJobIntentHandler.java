/*
 * Uploads one gallery file to the account's server as a streamed HTTPS POST and turns the server's
 * reply into calls on the owning service. startUploadProcess drives the job: sendFileToServer
 * reads the file details and stored credentials, then upload may swap a large non-GIF image for a
 * JPEG copy made by compressFile. makeHttpPostRequestUsingClient_UrlConnection then sends the
 * bytes in 8192-byte reads and reports percent progress through publishProgress.
 * completeUploadProcess matches the reply text or parsed XML status to onSuccess, onFailure,
 * account data wipes or toast messages. The destination folder, file name, MD5 and compressed name
 * and size are fields set by sendFileToServer and read by each later step, and isCancel stops the
 * send loop at its next buffer.
 */
package com.dordero.android.ibackup.activity.JobIntentService;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.upload.NotificationHelper;
import com.dordero.android.ibackup.activity.util.AppLogger;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one upload job: one file details map and one owning service per instance,
 * with fields written during the upload and read again while the server reply is handled.
 */
class GalleryUploadJobIntentHandler {

    /**
     * Used only when the server reports a full quota, to finish the progress notification and
     * raise a quota-exceeded one; a null helper skips both.
     */
    private NotificationHelper mNotificationHelper = null;

    /**
     * Owning service that receives progress, status, success and failure calls, and toast messages
     * through its showToastHandler.
     */
    private GalleryFileUploadJobIntentService service;

    /**
     * Set by isCurrentlyUploadFile or cancelUpload; the send loop checks it before writing each
     * buffer, and every onFailure call passes it on to the service.
     */
    private boolean isCancel = false;

    /**
     * Keys read: filepath, filename, uploadpath, filesize, fileornt, filemd5, filedate,
     * uploadfilemime and filelocation. When it is null, sendFileToServer removes the table entry
     * instead of uploading.
     */
    private HashMap<String, String> fileDetails = null;
    /**
     * Local source path; the service keys progress, status and success or failure calls by this
     * value.
     */
    private String path = "";
    /**
     * Server folder taken from "uploadpath"; it stays empty until sendFileToServer runs, and it is
     * joined with strImageName to build the remote path used for cancel matching and MD5 records.
     */
    private String selectedDrivePath = "";

    private String strImageName = "";
    /**
     * MD5 from the file details; it is stored in the MD5 info table after a SUCCESS reply or a
     * "FILE ALREADY EXISTS" error.
     */
    private String fmd5 = "";
    // Compressed image size and name
    private String compressedImageName = "";
    /**
     * Both start as the original name and size and are replaced only when compression produces a
     * file, so progress broadcasts always describe the bytes actually sent.
     */
    private String compressedImageSize = "";

    /**
     * Private preferences holding server name, username, password, encpassword, the isquotafull
     * flag and upload counters.
     */
    private volatile SharedPreferences settings = null;

    GalleryUploadJobIntentHandler(HashMap<String, String> strFileDtls, GalleryFileUploadJobIntentService service,
                                  NotificationHelper notificationHelper) {

        this.fileDetails = strFileDtls;
        // The filepath entry becomes path, the key for every later service call about this upload.
        this.path = strFileDtls.get("filepath");
        this.service = service;

        this.mNotificationHelper = notificationHelper;

        settings = service.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

        HandlerThread th = new HandlerThread("Progress Selective Upload", Thread.MAX_PRIORITY);
        th.start();
        th.getLooper();
        th.quit();
    }

    /**
     * Joins selectedDrivePath and strImageName with exactly one slash and compares the result with
     * fileName, ignoring case. Example: "/Photos" or "/Photos/" plus "a.jpg" both give
     * "/Photos/a.jpg", so the flag is set for "/photos/A.JPG". Before sendFileToServer runs both
     * fields are empty and the joined path is just "/".
     */
    void isCurrentlyUploadFile(String fileName) {

        String destPathOfUploadingFile;

        if (selectedDrivePath != null && strImageName != null) {

            if (selectedDrivePath.endsWith("/")) {
                destPathOfUploadingFile = selectedDrivePath + strImageName;
            } else {
                destPathOfUploadingFile = selectedDrivePath + "/" + strImageName;
            }

            // A match only raises the flag; the send loop sees it at its next buffer, and nothing
            // here clears it.
            if (destPathOfUploadingFile.equalsIgnoreCase(fileName)) {
                isCancel = true;
            }
        }
    }

    /**
     * Runs the upload and the reply handling in sequence on the caller's thread. Any exception
     * leaves result null, which completeUploadProcess reports through onFailure with an empty
     * description.
     */
    void startUploadProcess() {

        String result = null;

        try {

            result = sendFileToServer(path);

        } catch (final Exception e) {
            e.getStackTrace();
        }

        // Also runs for a null or empty result, so the service always hears back through this
        // path.
        completeUploadProcess(result);
    }

    // ---< it is used for sending the file to server >---
    private String sendFileToServer(String strfile) throws IOException, Exception {

        // Stays empty when there are no file details; completeUploadProcess treats an empty result
        // as a failure.
        String result = "";
        String serverAddress = settings.getString("servername", "");
        String userName = settings.getString("username", "");
        String password = settings.getString("password", "");

        // - encpassword
        String strPrivateKey = settings.getString("encpassword", "");

        // The stored key is decrypted only when present; an empty value is passed on as is, and
        // the request then omits the pvtkey header.
        if (!strPrivateKey.equalsIgnoreCase("")) {
            strPrivateKey = Utility.getDecryptedPvtKey(service.getApplicationContext(), strPrivateKey);
        }

        if (fileDetails != null) {

            // These assignments fill the fields that isCurrentlyUploadFile, progress broadcasts
            // and completeUploadProcess all depend on, so they must happen before the network
            // call.
            strImageName = fileDetails.get("filename");
            compressedImageName = strImageName;
            selectedDrivePath = fileDetails.get("uploadpath");

            String strFileSize = fileDetails.get("filesize");
            compressedImageSize = strFileSize;
            String ornt = fileDetails.get("fileornt");
            fmd5 = fileDetails.get("filemd5");
            String strFileDate = fileDetails.get("filedate");
            String mimeType = fileDetails.get("uploadfilemime");
            String strLocation = fileDetails.get("filelocation");

            Context context = service.getApplicationContext();
            // Marks the file as "started" in the file info database before any bytes are sent.
            Utility.updateUploadstatusInFileInfoDb(context, strImageName, selectedDrivePath, "started");

            result = upload(serverAddress, selectedDrivePath, strfile, strFileSize, strImageName, userName, password,
                    strPrivateKey, ornt, fmd5, strFileDate, mimeType, strLocation);

            // Deletes the file in the compress folder named like the original, if one exists; it
            // runs whenever upload returns, whatever its result.
            deleteCompressFile(strImageName);

        } else {

            // No details: the table entry for this path is removed with no destination filter, and
            // the empty result leads to onFailure.
            removeFileFromUploadTable(service.getApplicationContext(), strfile, "");
        }

        return result;
    }

    // --< it is used for uploading file >---
    @SuppressWarnings("deprecation")
    private String upload(String serverAddress, String driveHier, String fileName, String strFileSie, String strFName,
                          String strUserId, String strUserPwd, String pvtKey, String ornt, String filemd5, String dt,
                          String fileMime, String strLocation) {

        // Stays null unless compression succeeds; a null value means the original file is sent.
        File sourceFile = null;

        String fName = strFName;

        // Every upload posts to the same endpoint on the configured server.
        String destination = "https://" + serverAddress + "/evs/postFile";

        // The last-modified value always comes from the original file, even when a compressed copy
        // is sent.
        String lmd = Utility.getFileLMD(fileName);

        // Only names whose extension maps to an image MIME type are considered for compression.
        if (Utility.getMimeTypeFromExtension(strFName).contains("image")) {

            // Quality setting comes from the per-user preference file; a missing value counts as
            // "good", the only value that allows compression.
            String uploadquality = service.getSharedPreferences(Utility.getPreferenceNameWithUsername(service.getApplicationContext()), Context.MODE_PRIVATE).getString("uploadquality", null);

            if (uploadquality == null || uploadquality.equalsIgnoreCase("good")) {

                try {

                    File orgImgFile = new File(fileName);

                    if (orgImgFile != null && orgImgFile.exists()) {

                        // Files under 512000 bytes are sent unchanged; larger ones are compressed
                        // unless their extension is gif in any letter case.
                        if (orgImgFile.length() >= 512000) {

                            String ext = strFName.substring(strFName.lastIndexOf(".") + 1);

                            if (!ext.equalsIgnoreCase("gif")) {
                                // Compression holds this instance's lock, so two calls on the same
                                // handler do not write the compressed file at once.
                                synchronized (this) {
                                    sourceFile = compressFile(fileName, strFName);
                                }

                            }

                        }
                    }

                } catch (Exception e) {
                    // Any failure while compressing falls back to sending the original file.
                    sourceFile = null;
                }

            }
        }

        if (sourceFile == null) {
            sourceFile = new File(fileName);
        } else {
            String ext = strFName.substring(strFName.lastIndexOf(".") + 1);
            ext = ext.toUpperCase();
            // A compressed file is sent with its extension upper-cased, for example "IMG_1.jpg"
            // becomes "IMG_1.JPG", and that name and its new length are what progress broadcasts
            // report.
            fName = strFName.substring(0, strFName.lastIndexOf(".")) + "." + ext;

            // Compressed image size and name
            compressedImageName = fName;
            compressedImageSize = sourceFile.length() + "";
        }

        // Returned when the request throws, and completeUploadProcess maps it to onFailure with
        // "fail".
        String response = "fail";

        try {

            // A missing, unreadable or non-regular file is never sent: its table and file info
            // entries are removed and null is returned, which ends in onFailure with an empty
            // description.
            if (sourceFile.exists() && sourceFile.canRead() && sourceFile.isFile()) {

                long fileSize = sourceFile.length();

                // file_size is the length of the file actually sent, compressed or not, and also
                // the divisor for progress percentages.
                String strFileSize = fileSize + "";

                // It is used for make http post request using client and url connection..
                response = makeHttpPostRequestUsingClient_UrlConnection(destination, 0L, sourceFile, fName,
                        strFileSize, filemd5, dt, ornt, driveHier, strUserId, strUserPwd, pvtKey, lmd, strFileSie,
                        fileMime, strLocation);

            } else {
                removeFileFromUploadTable(service.getApplicationContext(), fileName, driveHier);
                return null;
            }

        } catch (Exception ex) {

            // Errors rethrown by the request method, including connection errors with their
            // messages, all become plain "fail" here.
            response = "fail";
        }

        return response;
    }

    private String makeHttpPostRequestUsingClient_UrlConnection(String destination, Long resumeFrom, File sourceFile,
                                                                String fName, String strFileSize, String filemd5, String dt, String ornt, String driveHier,
                                                                String strUserId, String strUserPwd, String pvtKey, String lmd, String strOrgFileSize, String fileMime, String strLocation)
            throws IOException {

        // Returned unchanged when a non-IO exception is caught, since no reply was read in that
        // case.
        String response = "fail";

        HttpsURLConnection dos = null;
        DataOutputStream outputStream = null;

        InputStream is = null;
        BufferedReader reader = null;

        FileInputStream fileInputStream = null;
        StringBuilder sb = null;

        String line;

        try {

            URL url = new URL(destination);

            dos = (HttpsURLConnection) url.openConnection();

            try {
                // Client certificate setup comes from Utility; any of its four checked exceptions
                // becomes an IOException with the certificate error message, which the outer catch
                // logs and rethrows.
                SSLSocketFactory socketFactory = Utility
                        .getSSLSocketFactory_Certificate(service.getApplicationContext());
                dos.setSSLSocketFactory(socketFactory);

            } catch (CertificateException certificateException) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException keyStoreException) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException keyManagementException) {
                throw new IOException(service.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            // Reads may wait up to 180 seconds and connecting up to 60 seconds before an
            // IOException.
            dos.setReadTimeout(180000);
            dos.setConnectTimeout(60000);

            dos.setDoOutput(true);
            dos.setDoInput(true);
            dos.setAllowUserInteraction(false);

            // Chunked streaming with 1024-byte chunks sends the body as it is written, so the file
            // is never held in memory and no Content-Length is needed.
            dos.setChunkedStreamingMode(1024);
            dos.setRequestMethod("POST");

            String user_Agent = "IDriveOnline-Android(" + Utility.getVersionName(service.getApplicationContext()) + ")";
            dos.setRequestProperty("User-Agent", user_Agent);
            dos.setRequestProperty("uid", strUserId);
            // Credentials and metadata travel as request headers; the password, private key,
            // folder and file name are URL-encoded in UTF-8, while file_size, ornt, MD5 and
            // last-modified values go as they are.
            dos.setRequestProperty("pwd", URLEncoder.encode(strUserPwd, "UTF-8"));

            // The pvtkey header is added only for a non-null, non-empty key.
            if (pvtKey != null) {
                if (!pvtKey.equals("")) {
                    dos.setRequestProperty("pvtkey", URLEncoder.encode(pvtKey, "UTF-8"));
                }
            }

            dos.setRequestProperty("p", URLEncoder.encode(driveHier, "UTF-8"));
            dos.setRequestProperty("file_name", URLEncoder.encode(fName, "UTF-8"));
            dos.setRequestProperty("file_size", strFileSize);

            dos.setRequestProperty("ornt", ornt);

            // Flag for asynchronous post request
            dos.setRequestProperty("async", "yes");

            // The MD5 and camera upload headers are left out for an account that Utility reports
            // as newly created.
            boolean isAccountNewlyCreated = Utility.isAccountCreatedNewely(service.getApplicationContext());
            if (!isAccountNewlyCreated) {
                dos.setRequestProperty("Photo_MD5", filemd5);
                dos.setRequestProperty("Camera_upload", "Yes");
            }

            // Setting file capture time (ct) and location (lc)
            JSONObject json = new JSONObject();

            try {
                // Android's JSONObject drops a key whose value is null, so a missing date or
                // location just leaves it out of the object.
                json.put("ct", dt).put("lc", strLocation);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Double quotes are swapped for single quotes, so {"ct":"x","lc":"y"} is sent as
            // {'ct':'x','lc':'y'}.
            dos.setRequestProperty("capture_time", json.toString().replace("\"", "\'"));

            dos.setRequestProperty("file_lmd", lmd);
            // chk carries the same MD5 as Photo_MD5 but is sent for every account.
            dos.setRequestProperty("chk", filemd5);

            // Opening the output stream starts the request, so every header must be set before
            // this line.
            outputStream = new DataOutputStream(dos.getOutputStream());

            // Sending file data [ May be compressed or Original image data ]...
            if (outputStream != null) {

                fileInputStream = new FileInputStream(sourceFile);

                if (fileInputStream != null) {

                    int bufferSize = 8192;
                    byte[] buffer = new byte[bufferSize];
                    int length;
                    long totalBytes = 0;
                    // Parsed from the size header value, which was built from the source file's
                    // length just before this call.
                    long fileSize = Long.parseLong(strFileSize);

                    // read returns -1 only at end of file, so the loop ends there or at one of the
                    // breaks below.
                    while ((length = fileInputStream.read(buffer)) >= 0) {

                        // Cancel and low battery both stop sending early; totalBytes then stays
                        // below fileSize, so the table is not marked, but the partial body is
                        // still closed and a reply is read.
                        if (isCancel) {
                            break;
                        }

                        if (Utility.isBatteryLow(service.getApplicationContext())) {
                            break;
                        }

                        totalBytes += length;
                        outputStream.write(buffer, 0, length);

                        try {
                            // Percent sent so far, computed in long arithmetic before the cast.
                            // Example: a 20000-byte file gives 40 after the first 8192 bytes, 81
                            // after 16384 and 100 at 20000.
                            publishProgress((int) ((totalBytes * 100) / fileSize));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    // Only a complete send marks the table entry with status "1" and clears the
                    // service's running flag; an empty file counts as complete because both totals
                    // are 0.
                    if (fileSize == totalBytes) {

                        updateFileDetailsInUploadTable(service.getApplicationContext(), path, selectedDrivePath, "1");
                        service.isSomeAsyncTaskRunning = false;
                    }
                }
            }

            // Closing the stream ends the chunked body; the reply can only be read after that.
            outputStream.flush();
            outputStream.close();

            is = dos.getInputStream();

            // Read response
            if (is != null) {
                // Lines are joined with no separator, so a reply of "<a>" and "<b>" on two lines
                // is read as "<a><b>".
                reader = new BufferedReader(new InputStreamReader(is));
                sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                response = sb.toString();
            }

        } catch (IOException ioe) {

            // The IOException is logged with its stack trace and rethrown, keeping its message or
            // using the connection error text when it has none.
            String error = ioe.getMessage();

            AppLogger.log(service.getApplicationContext(), "GalleryUploadJobIntentHandler -> Exception in open connection : error = " + error+" stack trace = "+Utility.getStackTrace(ioe));

            if (error != null) {
                throw new IOException(error);
            } else {
                throw new IOException(service.getApplicationContext().getResources()
                        .getString(R.string.server_error_connection_msg));
            }

        } catch (Exception ex) {

        } finally {

            // Each stream is closed in its own try so that one failing close does not stop the
            // others or the disconnect.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            try {

                // On the normal path the output stream was already closed above, so this closes it
                // again only after a cancel or an error.
                if (outputStream != null) {
                    outputStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (dos != null) {
                // The connection is released on every path, including after a cancel or a thrown
                // error.
                dos.disconnect();
            }
        }

        return response;
    }

    /**
     * Values outside 1 to 100 are ignored, so 0 percent is never reported and one percent may be
     * reported several times. At 100 the status becomes "finished" before the broadcast.
     */
    @SuppressWarnings("unused")
    private void publishProgress(Integer value) {

        int val = value;

        if (val > 0 && val <= 100) {

            Integer progressValue = value;

            service.setProgress(path, progressValue);

            if (progressValue == 100) {
                service.updateStatus(path, "finished");
            }

            service.sendBroadCastForProgressUpdate(path, progressValue, "", selectedDrivePath, compressedImageName, compressedImageSize);
        }
    }

    /**
     * Handles progress sent as a message: reads "value" from the bundle, logs it and applies the
     * same 1 to 100 rule, status update and broadcast as publishProgress, swallowing any
     * exception.
     */
    private class ProgressUploadHandler extends Handler {

        ProgressUploadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            int value = b.getInt("value");
            Log.e("progress", "--> " + value);

            if (service != null) {
                try {
                    int val = value;

                    if (val > 0 && val <= 100) {

                        Integer progressValue = value;

                        service.setProgress(path, progressValue);

                        if (progressValue == 100) {
                            service.updateStatus(path, "finished");
                        }

                        service.sendBroadCastForProgressUpdate(path, value, "", selectedDrivePath,
                                compressedImageName, compressedImageSize);

                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps the reply to an outcome. A null reply or one that is no known text is handled below; a
     * reply containing the Tomcat page title also removes the table entry, while an empty reply
     * only reports failure. Both call onFailure with an empty description.
     */
    private void completeUploadProcess(String response) {

        if ((response != null)
                && ((response.contains("<html><head><title>Apache Tomcat"))
                || (response.equalsIgnoreCase("")))) {

            if (response.contains("<html><head><title>Apache Tomcat")) {
                removeFileFromUploadTable(service.getApplicationContext(), path, selectedDrivePath);
            }

            service.onFailure(response, path, "", fileDetails, isCancel);

        } else {

            // Plain-text replies are tested in order before any XML parsing; credential and
            // account errors wipe stored data and queue a toast but make no success or failure
            // call.
            if (response != null
                    && !response.equalsIgnoreCase("")) {

                if (response.equalsIgnoreCase("invalid username or password")
                        || response.equalsIgnoreCase("INVALID PASSWORD")) {

                    // Data is wiped before the toast message is queued; a failure while building
                    // the message is swallowed and the wipe still stands.
                    Utility.deleteAlldata(service.getApplicationContext());

                    try {

                        Message message = Message.obtain();
                        Bundle b = new Bundle();
                        b.putString("result", service.getApplicationContext().getResources()
                                .getString(R.string.ERROR_PASSWORD_CHANGE));
                        message.setData(b);
                        service.showToastHandler.sendMessage(message);

                    } catch (Exception e) {
                    }

                } else if (response.indexOf("INVALID SERVER ADDRESS") != -1) {

                    // Starts a background lookup of the server address and reports the failure
                    // without waiting for that lookup to finish.
                    getServerThreadCall();

                    service.onFailure(response, path, "", fileDetails, isCancel);

                } else if (response.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

                    try {

                        Message message = Message.obtain();
                        Bundle b = new Bundle();
                        b.putString("result", service.getApplicationContext().getResources()
                                .getString(R.string.accountnotyetconfigured));
                        message.setData(b);
                        service.showToastHandler.sendMessage(message);

                    } catch (Exception e) {
                    }

                    Utility.deleteAlldata(service.getApplicationContext());

                } else if (response.equalsIgnoreCase("you are trying to access a canceled account.")) {

                    Utility.deleteAlldata(service.getApplicationContext());

                    try {

                        Message message = Message.obtain();
                        Bundle b = new Bundle();
                        b.putString("result", service.getApplicationContext().getResources()
                                .getString(R.string.try_to_access_cancelled_account));
                        message.setData(b);
                        service.showToastHandler.sendMessage(message);

                    } catch (Exception e) {

                    }

                } else if (response != null
                        && (response.indexOf("ACCOUNT IS BLOCKED") != -1)) {

                    // A blocked account is acted on only while uploadService is true; setting it
                    // false afterwards means later replies with the same text do nothing.
                    if (service.uploadService) {

                        Utility.deleteAlldata(service.getApplicationContext());

                        try {

                            Message message = Message.obtain();
                            Bundle b = new Bundle();
                            b.putString("result", service.getApplicationContext().getResources()
                                    .getString(R.string.account_blocked));
                            message.setData(b);
                            service.showToastHandler.sendMessage(message);

                        } catch (Exception e) {
                        }

                        service.uploadService = false;
                    }

                } else if (response.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                    Utility.deleteAlldata(service.getApplicationContext());

                    try {

                        Message message = Message.obtain();
                        Bundle b = new Bundle();
                        b.putString("result",
                                service.getApplicationContext().getResources()
                                        .getString(R.string.MSG_AUTHEHTICATION_FAILED));
                        message.setData(b);
                        service.showToastHandler.sendMessage(message);

                    } catch (Exception e) {

                    }

                } else if (response.equalsIgnoreCase("fail")) {

                    // This is the reply that upload returns for any thrown error, and it is passed
                    // on with "fail" as the description.
                    service.onFailure(response, path, "fail", fileDetails, isCancel);

                } else if (response.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {

                    try {

                        Message message = Message.obtain();
                        Bundle b = new Bundle();
                        b.putString("result", service.getApplicationContext().getResources()
                                .getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                        message.setData(b);
                        service.showToastHandler.sendMessage(message);

                    } catch (Exception e) {

                    }

                } else if (response.equalsIgnoreCase(service.getApplicationContext()
                        .getResources().getString(R.string.server_error_connection_msg))) {

                    try {

                        Message message = Message.obtain();
                        Bundle b = new Bundle();
                        b.putString("result", service.getApplicationContext().getResources()
                                .getString(R.string.server_error_connection_msg));
                        message.setData(b);
                        service.showToastHandler.sendMessage(message);

                    } catch (Exception e) {

                    }

                } else {

                    // Anything else is parsed as XML with event code 16; the parser's status
                    // decides between failure, error handling and success.
                    int event = 16;
                    XMLParser sh = new XMLParser(event, service.getApplicationContext(), selectedDrivePath);

                    // The trimmed test catches "fail" padded with spaces, which the exact test
                    // above misses.
                    if (!response.trim().equalsIgnoreCase("fail")) {

                        try {

                            sh.parseDocument(response);
                            String status = sh.getResponse();
                            String errDesc = sh.getErrorMessage();

                            Hashtable<String, String> h = new Hashtable<String, String>();
                            h = sh.getAttributes();
                            String fName = h.get("filename");
                            String lmd = h.get("lmd");
                            String sze = h.get("filesize");

                            // An empty status is treated as a lost connection and reported with
                            // the no-internet message.
                            if (status.trim().equals("")) {

                                errDesc = Utility.getNoInternetErrorMessage(service.getApplicationContext());
                                service.onFailure(response, path, errDesc, fileDetails, isCancel);

                            } else if (status.trim().equalsIgnoreCase("fail")) {

                                // A full quota sets isquotafull to "true", broadcasts 100 percent
                                // with the quota message and replaces the progress notification,
                                // then still reports failure with the server's text. A missing
                                // description is replaced by the generic upload error.
                                if (errDesc != null
                                        && errDesc
                                        .trim()
                                        .equalsIgnoreCase(
                                                "File could not be transferred. Used quota reached the limit.")) {

                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("isquotafull", "true");
                                    editor.commit();

                                    int perCent = 100;
                                    String message = service.getApplicationContext().getResources()
                                            .getString(R.string.MESG_QUOTA_FULL);

                                    service.sendBroadCastForProgressUpdate(path, perCent, message, selectedDrivePath, compressedImageName, compressedImageSize);

                                    if (mNotificationHelper != null) {
                                        mNotificationHelper.completed(service.getApplicationContext());

                                        String title = service.getApplicationContext().getResources()
                                                .getString(R.string.QUOTA_FULL_PAUSED);
                                        mNotificationHelper.createQuotaExceededNotification(service.getApplicationContext(), title);
                                    }

                                } else if (errDesc == null || errDesc.equals("")) {
                                    errDesc = service.getApplicationContext().getResources()
                                            .getString(R.string.ERROR_UPLOAD);
                                }

                                service.onFailure(response, path, errDesc, fileDetails, isCancel);

                            } else if (status.trim().equalsIgnoreCase("ERROR")) {

                                // A null error message makes the next comparison throw, and the
                                // outer catch reports onFailure with an empty description.
                                errDesc = sh.getErrorMessage();

                                // A file the server already holds counts as uploaded: its MD5 is
                                // recorded under the joined remote path and onSuccess is called.
                                if (errDesc.equalsIgnoreCase("FILE ALREADY EXISTS")) {

                                    String ufdestpath;

                                    if (selectedDrivePath != null && selectedDrivePath.endsWith("/")) {
                                        ufdestpath = selectedDrivePath + strImageName;
                                    } else {
                                        ufdestpath = selectedDrivePath + "/" + strImageName;
                                    }

                                    try {
                                        Utility.insertDataToMd5InfoTable(ufdestpath, fmd5, selectedDrivePath,
                                                service.getApplicationContext());
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                    service.onSuccess(path, selectedDrivePath);

                                } else if (errDesc.equalsIgnoreCase("invalid username or password")
                                        || errDesc.equalsIgnoreCase("INVALID PASSWORD")) {

                                    Utility.deleteAlldata(service.getApplicationContext());

                                    Message message = Message.obtain();
                                    Bundle b = new Bundle();
                                    b.putString("result", service.getApplicationContext().getResources()
                                            .getString(R.string.ERROR_PASSWORD_CHANGE));
                                    message.setData(b);
                                    service.showToastHandler.sendMessage(message);

                                } else if (errDesc
                                        .equalsIgnoreCase("you are trying to access a canceled account.")) {

                                    Utility.deleteAlldata(service.getApplicationContext());

                                    Message message = Message.obtain();
                                    Bundle b = new Bundle();
                                    b.putString("result", service.getApplicationContext().getResources()
                                            .getString(R.string.try_to_access_cancelled_account));
                                    message.setData(b);
                                    service.showToastHandler.sendMessage(message);

                                } else if (errDesc != null
                                        && (errDesc.indexOf("ACCOUNT IS BLOCKED") != -1)) {

                                    if (service.uploadService) {

                                        Utility.deleteAlldata(service.getApplicationContext());

                                        try {

                                            Message message = Message.obtain();
                                            Bundle b = new Bundle();
                                            b.putString("result", service.getApplicationContext().getResources()
                                                    .getString(R.string.account_blocked));
                                            message.setData(b);
                                            service.showToastHandler.sendMessage(message);

                                        } catch (Exception e) {
                                        }

                                        service.uploadService = false;
                                    }
                                } else if (errDesc.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                                    Utility.deleteAlldata(service.getApplicationContext());

                                    Message message = Message.obtain();
                                    Bundle b = new Bundle();
                                    b.putString("result", service.getApplicationContext().getResources()
                                            .getString(R.string.MSG_AUTHEHTICATION_FAILED));
                                    message.setData(b);
                                    service.showToastHandler.sendMessage(message);

                                } else if (errDesc.indexOf("INVALID SERVER ADDRESS") != -1) {

                                    getServerThreadCall();

                                    service.onFailure(response, path, "", fileDetails, isCancel);

                                } else if (errDesc.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {

                                    try {

                                        Message message = Message.obtain();
                                        Bundle b = new Bundle();
                                        b.putString("result", service.getApplicationContext().getResources()
                                                .getString(R.string.accountnotyetconfigured));
                                        message.setData(b);
                                        service.showToastHandler.sendMessage(message);

                                    } catch (Exception e) {
                                    }

                                    Utility.deleteAlldata(service.getApplicationContext());

                                } else if (errDesc.indexOf("Your account is temporarily unavailable") != -1) {

                                    Message message = Message.obtain();
                                    Bundle b = new Bundle();
                                    b.putString("result", service.getApplicationContext().getResources()
                                            .getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                                    message.setData(b);
                                    service.showToastHandler.sendMessage(message);

                                } else if (errDesc.indexOf("INCOMPLETE UPLOAD") != -1) {

                                    // The service's stored progress decides the description: a
                                    // send that reached 100 percent is reported with "", anything
                                    // less or no stored value with "fail".
                                    Integer perCentComplete = service.getProgressForPath(path);

                                    if (perCentComplete != null) {

                                        if (perCentComplete.intValue() == 100) {
                                            service.onFailure(response, path, "", fileDetails, isCancel);
                                        } else {
                                            service.onFailure(response, path, "fail", fileDetails, isCancel);
                                        }
                                    } else {
                                        service.onFailure(response, path, "fail", fileDetails, isCancel);
                                    }

                                } else if (errDesc != null) {

                                    // Any other error message is reported with an empty
                                    // description; unknown status values fall through every branch
                                    // and the service gets no call at all.
                                    service.onFailure(response, path, "", fileDetails, isCancel);
                                }

                            } else if (status.trim().equalsIgnoreCase("SUCCESS")) {

                                String ufdestpath;

                                // Same one-slash join as in isCurrentlyUploadFile; "/Photos/" and
                                // "/Photos" both give "/Photos/a.jpg" for "a.jpg".
                                if (selectedDrivePath != null && selectedDrivePath.endsWith("/")) {
                                    ufdestpath = selectedDrivePath + strImageName;
                                } else {
                                    ufdestpath = selectedDrivePath + "/" + strImageName;
                                }

                                // A failure to record the MD5 is logged and does not stop the
                                // success path.
                                try {
                                    Utility.insertDataToMd5InfoTable(ufdestpath, fmd5, selectedDrivePath,
                                            service.getApplicationContext());
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                if (service != null) {

                                    try {

                                        int perCent = 100;
                                        // The final broadcast carries the text "SUCCESS" and the
                                        // name and size of the file actually sent; errors in it
                                        // are ignored so onSuccess still runs.
                                        service.sendBroadCastForProgressUpdate(path, perCent, "SUCCESS", selectedDrivePath, compressedImageName, compressedImageSize);

                                    } catch (Exception e) {
                                    }

                                    service.onSuccess(path, selectedDrivePath);

                                } else {

                                    int count = settings.getInt("upload_filecount", 0);
                                    count = count + 1;
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putInt("upload_filecount", count);
                                    editor.commit();

                                    int successcount = settings.getInt("uploadsuccess_count", 0);
                                    successcount = successcount + 1;

                                    editor.putInt("uploadsuccess_count", successcount);
                                    editor.commit();
                                }
                            }

                        } catch (Exception e) {
                            // Any parse or handling error becomes a failure with an empty
                            // description.
                            service.onFailure(response, path, "", fileDetails, isCancel);
                        }

                    } else {
                        service.onFailure(response, path, "fail", fileDetails, isCancel);
                    }
                }

            } else {
                service.onFailure(response, path, "", fileDetails, isCancel);
            }
        }
    }

    /**
     * Re-encodes an image as a JPEG at quality 60 into the compress folder, under the name passed
     * in, copying orientation and GPS tags. Returns the new file, or null when decoding fails or
     * on an out-of-memory or I/O error, and upload then sends the original.
     */
    private File compressFile(String filePath, String fName) {
        // Loading the original Image file...
        BitmapFactory.Options options = new BitmapFactory.Options();

        // by setting inJustDecodeBounds to true, BitmapFactory will get us only the Bitmap size.
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decoding only fills outWidth and outHeight and returns no
        // bitmap.
        Bitmap bmap = BitmapFactory.decodeFile(filePath, options);

        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;

        float maxHeight = actualHeight;
        float maxWidth = actualWidth;

        float imgRatio = actualWidth / actualHeight;
        float maxRatio = maxWidth / maxHeight;

        if (actualHeight > maxHeight || actualWidth > maxWidth) {

            if (imgRatio < maxRatio) {

                // width < height
                imgRatio = maxHeight / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) maxHeight;

            } else if (imgRatio > maxRatio) {

                // width > height
                imgRatio = maxWidth / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) maxWidth;

            } else {

                // width == height
                actualHeight = (int) maxHeight;
                actualWidth = (int) maxWidth;
            }
        }

        // setting inSampleSize value allows to load a scaled down version of the original image
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);

        // inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false;

        // this options allow android to claim the bitmap memory
        // if it runs low on memory
        options.inPurgeable = true;
        options.inInputShareable = true;

        // A 16 KB scratch buffer is handed to the decoder for this decode.
        options.inTempStorage = new byte[16 * 1024];

        try {
            // load the bitmap from its path
            bmap = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError exception) {
            exception.printStackTrace();
        }

        if (bmap == null) {
            return null;
        }

        FileOutputStream out = null;

        try {

            // The folder is created if needed and given a .nomedia file so the Android media
            // scanner does not list the compressed copies.
            File folder = new File(Utility.getCompressFolderPath_selective(service.getApplicationContext()));

            try {
                folder.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            File nomediafile = new File(folder, ".nomedia");

            if (!nomediafile.exists()) {
                try {
                    nomediafile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Any existing file of the same name is truncated when the output stream opens, so a
            // leftover copy is overwritten.
            File compressedFile = new File(Utility.getCompressFolderPath_selective(service.getApplicationContext()), fName);
            compressedFile.createNewFile();
            out = new FileOutputStream(compressedFile);

            // write the compressed bitmap to the compressed file
            bmap.compress(Bitmap.CompressFormat.JPEG, 60, out);

            // Copying orientation and GPS details of the original image to the compressed image
            try {
                // Orientation is always written, as 0 when the original has none; GPS tags are
                // copied only when all four values exist. Any EXIF error is ignored and the
                // compressed file is still returned.
                ExifInterface originalExif = new ExifInterface(filePath);
                int orientation = originalExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                String latitude = originalExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String latitudeRef = originalExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                String longitude = originalExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String longitudeRef = originalExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

                ExifInterface compressedExif = new ExifInterface(compressedFile.getAbsolutePath());
                compressedExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));

                if (latitude != null && latitudeRef != null && longitude != null && longitudeRef != null) {
                    compressedExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
                    compressedExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
                    compressedExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
                    compressedExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);
                }

                compressedExif.saveAttributes();
            } catch (Exception e) {
            }

            // The finally block still runs before the caller gets the file, closing the stream and
            // recycling the bitmap.
            return compressedFile;

        } catch (OutOfMemoryError exception) {

            exception.printStackTrace();

        } catch (IOException exception) {
            exception.printStackTrace();

        } finally {

            try {

                if (out != null) {
                    out.flush();
                    out.close();
                }

                // Frees the decoded pixels; bmap is non-null here because a null bitmap returned
                // earlier.
                bmap.recycle();

            } catch (IOException exception) {

                exception.printStackTrace();
            }

        }

        // Reached only after an out-of-memory or I/O error in the block above.
        return null;
    }

    // This function is used to calculate inSample size..
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Starts at 1 and is raised to the smaller rounded ratio of source to requested size.
        // Example: 4000x3000 to 1500x1500 gives ratios 2 and 3, so 2; 12,000,000 pixels divided by
        // 4 is 3,000,000, within the 4,500,000 cap, so 2 is returned.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // calculate ratios of heights and widths to requested height and width
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        // Keep increasing the sample size until the decoded pixel count is at most twice the requested one
        final float totalPixels = width * height;

        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // Grows one step at a time until the sampled pixel count fits the cap; a source no larger
        // than the request keeps 1.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    private void deleteCompressFile(String fileName) {

        File file = null;
        String compressDirPath = Utility.getCompressFolderPath_selective(service.getApplicationContext());
        // The path is the compress folder, a separator and the given name; a file that is missing
        // is left alone.
        file = new File(
                compressDirPath + File.separator + fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    // This method is used for updating the upload status of the file in the selective upload table..
    private void updateFileDetailsInUploadTable(Context context, String uploadFilePath, String uploadDestPath, String status) {

        // sqlEscapeString quotes each value and doubles inner quotes, so a path like a'b becomes
        // 'a''b'; both the source path and the destination must match.
        String where = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(uploadFilePath)
                + " AND uploaddestpath = " + DatabaseUtils.sqlEscapeString(uploadDestPath);

        try {

            ContentValues values = new ContentValues();
            values.put("uploadstatus", status);

            // Update errors are logged and swallowed, so a failed status write does not stop the
            // upload.
            context.getContentResolver().update(
                    MyIBackupProvider.selectiveUploadInfoUri,
                    values, where, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // This method is used for removing the file entry from the selective upload table..
    private void removeFileFromUploadTable(Context context, String uploadFilePath, String uploadDestPath) {

        // The destination filter is added only when a destination is given; with an empty one,
        // every entry for the path is removed.
        String where = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(uploadFilePath);

        if (!uploadDestPath.equals("")) {
            where = where + " AND uploaddestpath = " + DatabaseUtils.sqlEscapeString(uploadDestPath);
        }

        try {

            context.getContentResolver().delete(MyIBackupProvider.selectiveUploadInfoUri, where, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called this function for deleting the file entry from fileinfo table
        Utility.deleteFileDataForDelete(context, selectedDrivePath, strImageName, "0");
    }

    /**
     * Sets the flag directly, so the loop stops at its next buffer when true; passing false clears
     * a pending cancel.
     */
    void cancelUpload(boolean isCancel) {
        this.isCancel = isCancel;
    }

    /**
     * Starts an unjoined thread that looks up the server address with the stored username and
     * password, so the caller continues at once.
     */
    private void getServerThreadCall() {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // Checking service is not null..
                if (service != null) {

                    HttpUtils.getServerAddress(settings.getString("username", ""), settings.getString("password", ""), service.getApplicationContext());
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

}
