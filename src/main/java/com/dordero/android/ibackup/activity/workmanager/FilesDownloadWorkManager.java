/*
 * Restores one backed-up file per WorkManager run. Ordinary files are downloaded to a local
 * destination folder, while contacts.xml, events.xml, calllogs.xml and sms.xml are downloaded,
 * parsed and written into the device's content providers. doWork reads the remote path,
 * enqueueRestore registers it in the static downloadTasks map, and startRestore picks the route
 * from the file name and the destination folder stored in DbDownloadInfo. Every route POSTs a form
 * over HTTPS, and a RESTORE_STATUS header of "ERROR" marks the body as an XML error to parse.
 * Loops poll the cancel flags between chunks and records, and the final resultStatus decides the
 * worker's result.
 */
package com.dordero.android.ibackup.activity.workmanager;

import android.annotation.SuppressLint;
import android.app.role.RoleManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.Telephony;
import android.widget.Toast;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dordero.android.ibackup.activity.R;

import com.dordero.android.ibackup.activity.phone.CalendarInfo;
import app.model.Contact;
import app.model.CustomField;
import app.model.EmailEntry;
import app.model.InstantMessage;
import app.model.LabeledEntry;
import app.model.OrganizationInfo;
import app.model.PhoneNumber;
import app.model.PostalAddress;
import app.model.UrlEntry;
import app.model.ZipReader;

import app.backup.AppPreferences;
import com.dordero.android.ibackup.activity.util.CalendarXMLParser;
import app.backup.ContactXmlParser;
import app.backup.XmlResponseHandler;
import app.backup.AccountLoginHelper;
import app.backup.Utility;
import com.dordero.android.ibackup.activity.database.DbDownloadInfo;
import com.dordero.android.ibackup.activity.database.DbShareInfo;

import app.calllog.RestoreNotification;
import app.calllog.UtilityWorkManager;

import app.backup.count.CountedLabel;
import app.filelist.SmsEntry;
import app.filelist.SmsXmlParser;

import com.dordero.android.ibackup.activity.calllogs.CallLogInfo;
import com.dordero.android.ibackup.activity.calllogs.CallLogParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import androidx.work.WorkManager;

import org.apache.http.client.ClientProtocolException;

public class FilesDownloadWorkManager extends Worker {

    /**
     * Starts true in the constructor. The contact insert helpers queue a blank raw-contact insert
     * only while it is false and then set it true, so at most one such insert is queued per
     * worker.
     */
    private boolean rawContactsReady;
    /**
     * Left false by the constructor, so createRawContact puts AGGREGATION_MODE_DISABLED on each
     * raw contact it creates. This keeps the provider from merging restored contacts with existing
     * ones.
     */
    private boolean aggregateContacts;
    /**
     * Static, so every worker instance shares it. It is keyed by the full remote path, and each
     * CountedLabel holds the last reported percent as its count and a status word such as
     * "finished" or "failed" as its label. enqueueRestore adds the entry and updateTaskProgress
     * and updateTaskStatus change it. removeTask drops it and is called from markFailed,
     * cancelRestore and clearCurrentPath. getTaskStatus and getTaskProgress read it for callers
     * outside the worker.
     */
    private static ConcurrentHashMap<String, CountedLabel> downloadTasks = new ConcurrentHashMap<String, CountedLabel>();
    /**
     * Local destination folder for the current path, read from DbDownloadInfo in startRestore.
     * Whether it contains "Contacts", "Calendar", "Call Logs" or "SMS" helps choose the restore
     * route, and insertCallLogs deletes it afterwards when it contains "Call Logs".
     */
    private String backupFolder;
    /**
     * Remote parent folder derived in startRestore, or "/" for a file at the root.
     * insertCalendarEvent checks whether it contains the device label to decide whether duplicate
     * events must be skipped.
     */
    private String parentDir;
    /**
     * Last segment of the remote path, set in startRestore. It is compared there against the four
     * special export names once the restore returns.
     */
    private String fileName;
    /**
     * Remote path taken from the worker's input data. Every isWorkCancelled poll passes it, so
     * cancelling that path's work stops the loops.
     */
    private String fullPath;
    private String lastRequestPath;
    /**
     * Expected full size in bytes, set by openDownloadConnection and openCookieConnection as the
     * resume offset plus the response's content length. downloadFile divides by it to get the
     * percent.
     */
    private Long totalLength;
    /**
     * Loaded lazily from AppPreferences by each method that needs credentials or server names, and
     * refreshed in doWork.
     */
    private SharedPreferences prefs;
    /**
     * Bound to the main looper so that Toast, which needs a looper thread, can be shown from the
     * worker thread. Each message carries its text under the "result" key.
     */
    private Handler messageHandler;
    /**
     * Taken from RestoreNotification.getInstance() in enqueueRestore. startRestore calls it when
     * the restore ends, so startRestore must only run after enqueueRestore has set it.
     */
    private RestoreNotification notifier;

    private int attempts;
    /**
     * Outcome string of the last restore: "SUCCESS", "CANCELLED", "FAIL", "ERROR" or a server or
     * exception message. doWork turns only "SUCCESS" and "CANCELLED" into a successful worker
     * result.
     */
    private String resultStatus;
    /**
     * Refreshed from UtilityWorkManager.isWorkCancelled before each chunk or record. The download
     * methods reset it to false when they quit early.
     */
    private boolean stopped;

    // sync flag of each file path in the queue
    private ConcurrentHashMap<String, String> syncFiles = new ConcurrentHashMap<String, String>();
    /**
     * Collects what was restored. restoreByType adds the remote path on "SUCCESS", and the
     * download methods add the file name or the renamed local path.
     */
    private List<String> restoredFiles = new ArrayList<String>();
    /**
     * Number of contact operations sent in one applyBatch call. restoreContacts flushes pendingOps
     * once it reaches this size or at the last contact.
     */
    private int batchSize;

    /**
     * Static, so a cancel set through setCancelled or cancelRestore is seen by every worker
     * instance. While it stays true, enqueueRestore returns at once, and the download, record and
     * contact loops that poll it quit at their next check.
     */
    private static boolean cancelled;

    /**
     * Cached on first use by openCookieConnection, openContactsConnection and openShareConnection.
     * Later calls in the same worker reuse it and ignore their serverURL argument.
     */
    private URL serverUrl;
    private final String pausedMessage = "Restore paused";
    /**
     * File currently being written by downloadFile or downloadSharedFile. deleteFile removes it
     * when downloadFile stops early.
     */
    private String outputPath;

    private String username = "";
    private String shareServer = "";
    /**
     * RESTORE_STATUS response header from the last connection opened, or "" when it is absent.
     * Each download method checks it right after opening: "ERROR" means the body is an XML error
     * message, not file data.
     */
    private String restoreStatus = "";
    /**
     * Filled by CalendarXMLParser in restoreEvents. It holds events keyed by id, and eventIds
     * fixes the order in which they are inserted.
     */
    private Hashtable<String, CalendarInfo> calendarEvents;
    private List<String> eventIds;
    /**
     * ZipReader over the photo zip fetched by downloadZip. insertPhotos opens one entry per
     * contact photo label.
     */
    private ZipReader photoFetcher;
    /**
     * Contact data operations queued by the insert helpers for the current batch. restoreContacts
     * creates it fresh per restore, then applies and replaces it in slices of batchSize.
     */
    private List<ContentProviderOperation> pendingOps;
    /**
     * Shared downloads are written under this name in the destination folder and renamed to the
     * real name only after the stream ends. An unfinished transfer therefore keeps the temp file,
     * and its length becomes the next resume offset.
     */
    private final String tempFileName = "favtempfile.file";
    /**
     * Percent last passed to updateTaskProgress. setTaskProgress compares new values with it to
     * throttle updates, and startRestore resets it to 0.
     */
    private Integer lastProgress;
    private boolean running = false;
    /**
     * Static remote path of the restore in progress, or "" when none is running. cancelRestore and
     * clearCurrentPath use it to find the task entry to remove.
     */
    public static String currentPath = "";
    private String getCalendarUriPrefix() {

        String eventUriString = null;
        Uri calendarsUri = Uri.parse("content://calendar/calendars");

        Cursor managedCursor = null;
        try {
            managedCursor = getApplicationContext()
                    .getContentResolver()
                    .query(calendarsUri, // Uri
                            null, // Projection
                            null, // Selection
                            null, // Selection args (none)
                            null
                    // Sort order
                    );
        } catch (Exception e) {

        }
        // A non-null cursor is the only proof needed that this authority answers, so it is closed
        // at once without reading rows.
        if (managedCursor != null) {
            eventUriString = "content://calendar/";
            managedCursor.close();
        } else {
            calendarsUri = Uri.parse("content://com.android.calendar/calendars");

            try {
                managedCursor = getApplicationContext()
                        .getContentResolver()
                        .query(calendarsUri, // Uri
                                null, // Projection
                                null, // Selection
                                null, // Selection args (none)
                                null
                        // Sort order
                        );
            } catch (Exception e) {

            }

            if (managedCursor != null) {
                eventUriString = "content://com.android.calendar/";
                managedCursor.close();
            }

        }
        return eventUriString;
    }

    /**
     * Dispatches on the exact special file name to the matching restore method, then deletes the
     * whole output folder recursively. Call logs and SMS need phone service; without it the
     * initial "No sim card" is returned, which startRestore turns into a toast naming the file
     * type. Any other name gives "". A "SUCCESS" result records the remote path in restoredFiles.
     */
    private String restoreByType(String fileName, String parentDir, String input, String version, String output) {
        String unableStr = "No sim card";

        if (fileName.equals("contacts.xml")) {
            unableStr = restoreContacts(fileName, parentDir, input, version,
                    output);

            // Removes the entire destination folder, not just the export file; the restore method
            // has already parsed the file by this point.
            File fileDel = new File(output);
            deleteRecursive(fileDel);
        } else if (fileName.equals("events.xml")) {
            unableStr = restoreEvents(fileName, parentDir, input, version,
                    output);

            File fileDel = new File(output);
            deleteRecursive(fileDel);
        } else if (fileName.equals("calllogs.xml")) {
            if (Utility.hasPhoneService(getApplicationContext())) {
                unableStr = restoreCallLogs(fileName, parentDir, input, version,
                        output);

                File fileDel = new File(output);
                deleteRecursive(fileDel);
            }
        } else if (fileName.equals("sms.xml")) {
            if (Utility.hasPhoneService(getApplicationContext())) {
                unableStr = restoreSms(fileName, parentDir, input, version,
                        output);

                File fileDel = new File(output);
                deleteRecursive(fileDel);
            }
        } else
            unableStr = "";

        if (unableStr.equalsIgnoreCase("SUCCESS")) {
            restoredFiles.add(input);
        }

        return unableStr;
    }

    /**
     * Sets per-instance defaults: no attempts yet, empty status and output path, batches of 400
     * contact operations, raw contacts treated as already created, and aggregation of restored
     * contacts switched off.
     */
    public FilesDownloadWorkManager(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        fullPath = "";
        attempts = 0;
        backupFolder = "";
        resultStatus = "";
        outputPath = "";
        stopped = false;
        batchSize = 400;
        rawContactsReady = true;
        aggregateContacts = false;
        running = false;
        messageHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message inputMessage) {
                // Messages without a "result" string are ignored. Toast failures are only printed,
                // so the main thread keeps running.
                Bundle data = inputMessage.getData();
                String result = data.getString("result");
                if (result != null) {
                    try {

                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT)
                                .show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        };


    }

    /**
     * Status word for a remote path as recorded in downloadTasks. Returns "not in queue" when the
     * path has no entry, for example before enqueueRestore ran or after markFailed or removeTask
     * dropped it.
     */
    public static String getTaskStatus(String filepath) {

        if (downloadTasks.get(filepath) == null)
            return "not in queue";
        else
            return (downloadTasks.get(filepath)).getLabel();

    }

    /**
     * Downloads an ordinary file to output/fileName and returns "SUCCESS", "CANCELLED", "FAIL",
     * "ERROR" or a fixed error text. It reads the stored credentials, decrypts "encpassword" into
     * the private key field when one is set, and opens a POST with openDownloadConnection. On an
     * error header it parses the XML error. Otherwise it appends the stream in 8 KB chunks,
     * polling for cancel and network loss before each write and reporting percent through
     * setTaskProgress.
     */
    private String downloadFile(String fileName, String parentDir,
                                String input, String version, String output) {

        File extStorage = android.os.Environment.getExternalStorageDirectory();
        InputStream is = null;
        FileOutputStream fos = null;

        if (prefs == null)
            prefs = AppPreferences.getPreferences();

        String strUname = prefs.getString("username", "");
        String strPwd = prefs.getString("password", "");

        String strEncPwd = prefs.getString("encpassword", "");
        if (strEncPwd == null)
            strEncPwd = "";
        // An empty "encpassword" leaves the private key empty, and openDownloadConnection then
        // omits the pvtkey field.
        String strDecPwd = strEncPwd;
        if (!strEncPwd.equalsIgnoreCase("")) {
            strDecPwd = Utility.decryptPassword(getApplicationContext(), strEncPwd);
        }

        String strServerName = prefs.getString("servername", "");
        // Every route in this class posts to this same endpoint path on a configured server; only
        // the host, the authentication and the form fields differ.
        String URL = "https://" + strServerName + "/sc/evs/downloadFile";

        String outputDir = output;
        // The trailing slash lets the folder be created with mkdirs before the target file path is
        // built under it.
        if (!outputDir.endsWith("/"))
            outputDir = outputDir + "/";
        File file = new File(com.dordero.android.ibackup.activity.util.Utility.modifiedStringForLinuxSystem(outputDir));

        if (!file.exists()) {
            file.mkdirs();
        }
        // creating a file
        File targetFile = new File(file + "/" + com.dordero.android.ibackup.activity.util.Utility.modifiedStringForLinuxSystem(fileName));
        // An existing readable copy is removed first, so the download starts fresh unless the
        // delete does not take effect.
        if (targetFile.exists() && targetFile.canRead()) {
            targetFile.delete();
        }

        try {
            String str = "";
            HashMap<String, String> orderedMap = Utility.getRecordMap(fileName,
                    parentDir, getApplicationContext(), "0");
            if (orderedMap != null) {
                str = orderedMap.get("lastmodifieddate");
                str = orderedMap.get("hasthumbnail");
            }

            // Resume offset sent in the Range header. It is the length of any target file still
            // present, otherwise 0, which gives "bytes=0-".
            Long start = Long.valueOf("0");
            if (targetFile.exists()) {

                start = Long
                        .parseLong(Utility.getFileLengthString(targetFile.getPath()));
            }
            is = openDownloadConnection(URL, strUname, strPwd, input, version,
                    strDecPwd, start, "");

            // The opener set restoreStatus from the response header. On "ERROR" the body is
            // collected fully and treated as an XML error instead of file data.
            if (restoreStatus.equalsIgnoreCase("ERROR")) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int i;
                // read bytes from stream, and store them in buffer
                while ((i = is.read(buffer)) >= 0) {
                    // Writes bytes from byte array (buffer) into output stream.
                    bo.write(buffer, 0, i);
                }
                String responseStr = new String(bo.toByteArray(), "UTF-8");
                // A blank error body returns "Server not responding" before resultStatus is set to
                // "ERROR".
                if (responseStr.trim().equals("")) {
                    resultStatus = "Server not responding";
                    return resultStatus;
                }

                resultStatus = "ERROR";
                // The handler is built with mode 8, the same value the other file downloads use.
                // getErrorMessage gives the server's text for the comparisons below.
                XmlResponseHandler resParser = new XmlResponseHandler(
                        8, getApplicationContext());
                resParser.parseString(responseStr);
                String restoreErrStr = "";
                restoreErrStr = resParser.getErrorMessage();

                // Credential and account errors wipe all local app data through deleteAlldata and
                // toast the reason. "INVALID SERVER ADDRESS" only starts reauthenticate, and the
                // temporary-unavailable message only toasts. Every case returns "ERROR", which
                // startRestore leaves without a status change.
                if (restoreErrStr
                        .equalsIgnoreCase("invalid username or password")
                        || restoreErrStr
                        .equalsIgnoreCase("INVALID PASSWORD")) {

                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String msg = getApplicationContext().getResources().getString(
                            R.string.ERROR_PASSWORD_CHANGE);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);

                } else if (restoreErrStr
                        .indexOf("INVALID SERVER ADDRESS") != -1) {
                    reauthenticate();
                } else if (restoreErrStr
                        .equalsIgnoreCase("AUTHENTICATION FAILED")) {

                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String msg = getApplicationContext().getResources().getString(
                            R.string.MSG_AUTHEHTICATION_FAILED);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                } else if (restoreErrStr
                        .equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String msg = getApplicationContext().getResources().getString(
                            R.string.account_not_yet_configured);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                } else if (restoreErrStr
                        .equalsIgnoreCase("you are trying to access a canceled account.")) {
                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String msg = getApplicationContext().getResources().getString(
                            R.string.try_to_access_cancelled_account);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);

                } else if (restoreErrStr
                        .indexOf("Your account is temporarily unavailable") != -1) {
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String msg = getApplicationContext().getResources().getString(
                            R.string.ERROR_ACCOUNT_MAINTENANCE);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                }
                return resultStatus;
            }

            try {
                outputPath = file + "/" + com.dordero.android.ibackup.activity.util.Utility.modifiedStringForLinuxSystem(fileName);
                // Opens the target in append mode so that bytes written after a resume offset
                // follow those already on disk.
                fos = new FileOutputStream(outputPath, true);
            } catch (Exception e) {
                // If the target name cannot be opened, a fixed literal prefix plus the original
                // extension is used instead, opened without append. This also changes the local
                // fileName used afterwards.
                fileName = "sdsdsdf."
                        + fileName.substring(fileName.lastIndexOf(".") + 1);
                outputPath = file + "/" + fileName;
                fos = new FileOutputStream(outputPath);
            }

            // Checked once before reading, so a cancel that arrived during the connect deletes the
            // empty target and returns "CANCELLED" without reading any data.
            stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);

            if (!stopped && !cancelled) {

                byte data[] = new byte[8192];

                int count;

                Long total = start;

                // read returns -1 at end of stream, so a count of 0 or less ends the loop. Each
                // chunk holds at most 8192 bytes.
                while ((count = is.read(data)) > 0) {
                    stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);

                    // Lost network is checked on every chunk as well. The partial file is deleted
                    // in both cases; the method returns "FAIL" when the network is gone and
                    // "CANCELLED" otherwise.
                    if (stopped || cancelled
                            || !Utility.isNetworkAvailable(getApplicationContext())) {
                        is.close();
                        fos.close();
                        stopped = false;
                        deleteFile(outputPath);
                        if (!Utility.isNetworkAvailable(getApplicationContext()))
                            return "FAIL";
                        else
                            return "CANCELLED";
                    }

                    fos.write(data, 0, count);
                    total += count;

                    // The percent uses the running total including the resume offset. For example,
                    // with totalLength 1,000,000 and 250,000 bytes written, 250,000 * 100 /
                    // 1,000,000 gives 25. The Long arithmetic keeps large files from overflowing
                    // before the cast.
                    setTaskProgress((int) (total * 100 / totalLength), input);

                }

                /**
                 * The below line allows the folder just created
                 * from backup to be visible from the file
                 * explorers.
                 */
                scanMediaFile(this.fileName, this.backupFolder + "/"
                        + fileName);

                // Marks the download row finished in the database with an empty sync flag. This is
                // separate from the task-map status that setTaskProgress sets at 100.
                Utility.updateDownloadFileStatus(input, "finished", getApplicationContext(), "");

                resultStatus = "SUCCESS";

                if (stopped && cancelled) {

                } else {
                    restoredFiles.add(fileName);
                }
            } else {
                is.close();
                fos.close();
                stopped = false;
                deleteFile(outputPath);
                return "CANCELLED";
            }
        }

        catch (ClientProtocolException e) {
            // Each exception type maps to a fixed message. The openers turn their IOExceptions
            // into a plain IOException reading "No Internet Connection", which lands in the
            // generic branch below as "Operation failed.Try again.".
            resultStatus = "Protocol not working(401 Unauthorised.) ";
        } catch (MalformedURLException e) {
            resultStatus = "Invalid Url";
        } catch (ProtocolException e) {
            resultStatus = "Protocol not working(2000 Connection failed.) ";
        } catch (FileNotFoundException e) {
            resultStatus = "Unable to download the file";
        } catch (Exception e) {
            resultStatus = "Operation failed.Try again.";
        } finally {
            // Streams are closed here as well because the error and exception paths return or fall
            // through without closing them. Close failures are ignored.
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }

        }

        return resultStatus;
    }

    /**
     * Downloads a file shared from another account through the share server, authenticating with
     * the stored share cookie instead of credentials. Data goes through an NIO channel with a 32
     * KB direct buffer into a temp file in the destination folder, resuming from that file's
     * length. The temp file is renamed to the real name once the stream ends. A cancel returns
     * "ERROR" and keeps the temp file; server errors return their text, and most exceptions return
     * "No Internet Connection".
     */
    private String downloadSharedFile(String fileName, String parentDir,
                                      String input, String version, String output) {
        InputStream is = null;
        ReadableByteChannel readableByteChannel = null;

        if (prefs == null)
            prefs = AppPreferences.getPreferences();

        String strShareServerName = prefs.getString("shareevsserver", "");
        String strCookie = prefs.getString("sharecookie", "");

        String URL = "https://" + strShareServerName + "/sc/evs/downloadFile";

        String outputDir = output;
        if (!outputDir.endsWith("/"))
            outputDir = outputDir + "/";
        File file = new File(com.dordero.android.ibackup.activity.util.Utility.modifiedStringForLinuxSystem(outputDir));
        if (!file.exists()) {
            file.mkdirs();
        }
        // creating a file
        File targetFile = new File(file + "/" + com.dordero.android.ibackup.activity.util.Utility.modifiedStringForLinuxSystem(fileName));
        if (targetFile.exists() && targetFile.canRead()) {
            targetFile.delete();
        }

        FileOutputStream fos = null;
        FileChannel fileChannel = null;
        try {

            String str = "";
            // When the share database knows this file, its stored version replaces the version
            // argument in the request.
            HashMap<String, String> orderedMap = new DbShareInfo(getApplicationContext()).getFileDetails(parentDir, fileName);

            if (orderedMap != null) {
                str = orderedMap.get("lastmodifieddate");
                str = orderedMap.get("hasthumbnail");
                version = orderedMap.get("version");
            }

            // The resume offset is the temp file's length rather than the target's. The target was
            // deleted above, while the temp file survives an interrupted run.
            Long start = Long.valueOf("0");
            File fl = new File(file + File.separator
                    + tempFileName);
            if (fl.exists()) {

                start = Long
                        .parseLong(Utility.getFileLengthString(file + "/" + tempFileName));
            }

            is = openCookieConnection(URL, strCookie, input, version, start, "");

            // Wrapping the stream in a channel lets the loop below read straight into the direct
            // ByteBuffer.
            readableByteChannel = Channels.newChannel(is);


            if (restoreStatus.equalsIgnoreCase("ERROR")) {


                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int i;
                // read bytes from stream, and store them in buffer
                while ((i = is.read(buffer)) >= 0) {
                    bo.write(buffer, 0, i);

                }

                String responseStr = new String(bo.toByteArray(), "UTF-8");
                if (responseStr.trim().equals("")) {
                    resultStatus = "Server not responding";
                } else {

                    XmlResponseHandler ufParser = new XmlResponseHandler(
                            8, getApplicationContext());
                    ufParser.parseString(responseStr);

                    String errorStr = ufParser.getErrorMessage();

                    // Only the credential message is reworded; other server errors are returned as
                    // they are. Unlike downloadFile, nothing is wiped here.
                    if (errorStr.equalsIgnoreCase("invalid username or password")) {
                        resultStatus = "Enter a valid username/email or password to access your account";
                    } else
                        resultStatus = errorStr;

                }

                return resultStatus;

            }


            try {
                outputPath = file + "/" + tempFileName;
                // Append mode keeps the bytes already in the temp file, so the range request
                // continues after them.
                fos = new FileOutputStream(outputPath, true);

            } catch (Exception e) {
                fileName = "sdsdsdf."
                        + fileName.substring(fileName.lastIndexOf(".") + 1);
                outputPath = file + "/" + fileName;
                fos = new FileOutputStream(outputPath);
            }

            long bytesTransferred;
            // One 32 KB direct buffer is reused for the whole transfer.
            int bufferSize = 32 * 1024; // 32KB
            ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
            fileChannel = fos.getChannel();


            // A cancel seen before the first read closes everything and returns "ERROR", leaving
            // the temp file in place.
            stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);

            if (stopped || cancelled) {
                fileChannel.close();
                readableByteChannel.close();
                is.close();
                fos.close();
                stopped = false;
                return "ERROR";
            }

            Long total = start;

            while (true) {

                // The loop ends only when the channel reports end of stream (-1) and the buffer
                // holds nothing more to write. A -1 with bytes still buffered goes on to write
                // them first.
                int bytesRead = readableByteChannel.read(buffer);
                if (bytesRead == -1 && buffer.position() <= 0) {
                    fileChannel.close();
                    readableByteChannel.close();
                    is.close();
                    fos.close();
                    stopped = false;
                    scanMediaFile(this.fileName, this.backupFolder + "/"
                            + fileName);
                    File fileDel = new File(outputPath);
                    String strnewPath = file + "/" + com.dordero.android.ibackup.activity.util.Utility.modifiedStringForLinuxSystem(fileName);
                    // Renames the finished temp file to the real file name in the same folder; the
                    // rename result is not checked.
                    fileDel.renameTo(new File(strnewPath));
                    resultStatus = "SUCCESS";

                    if (stopped && cancelled) {

                    } else {
                        restoredFiles.add(strnewPath);
                    }

                    break;
                }


                // flip readies the buffered bytes for writing, and compact moves any bytes the
                // channel did not write to the buffer's start. For example, if 32768 bytes were
                // read and write took 20000, the other 12768 stay at the front and the next read
                // appends after them.
                buffer.flip();
                bytesTransferred = fileChannel.write(buffer);
                total = total + bytesTransferred;
                buffer.compact(); //for partially written data in buffer

                // Cancel is polled after every chunk, and the temp file is kept for a later
                // resume.
                stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
                if (stopped || cancelled) {
                    fileChannel.close();
                    readableByteChannel.close();
                    is.close();
                    fos.close();
                    stopped = false;
                    return "ERROR";
                }


            }


        } catch (MalformedURLException e) {
            // Connection and protocol problems, and any other exception including the opener's
            // IOException, are reported as "No Internet Connection". Only FileNotFoundException
            // has its own text.
            resultStatus = "No Internet Connection";

        } catch (ProtocolException e) {
            resultStatus = "No Internet Connection";
        } catch (FileNotFoundException e) {
            resultStatus = "Unable to download the file";
        } catch (Exception e) {
            resultStatus = "No Internet Connection";
        } finally {
            try {
                if (fileChannel != null)
                    fileChannel.close();
                if (readableByteChannel != null)
                    readableByteChannel.close();
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
            }
        }

        return resultStatus;
    }

    /**
     * Fetches the listed photo files as one zip in a single POST, writes it to output/temp.zip and
     * returns that path. On an error header it returns "" after handling account errors as
     * downloadFile does. Any exception also gives "", except a ClientProtocolException, which
     * gives its own message. restoreContacts passes the result straight to ZipReader.
     */
    private String downloadZip(Vector<String> photosPath, String output,
                               String fileName) {

        String resultStr = "";
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        InputStream is = null;
        String unableStr = null;
        byte data[];
        try {
            is = openZipConnection(photosPath, fileName);
            bis = new BufferedInputStream(is);
            if (restoreStatus.equalsIgnoreCase("ERROR")) {

                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int i;

                while ((i = is.read(buffer)) >= 0) {

                    bo.write(buffer, 0, i);

                }

                String responseStr = new String(bo.toByteArray(), "UTF-8");

                // A blank error body returns "" with no toast.
                if (responseStr.trim().equals("")) {
                    return resultStr;
                }
                XmlResponseHandler resParser = new XmlResponseHandler(
                        6, getApplicationContext());
                resParser.parseString(responseStr);
                resParser.getResult();
                String errorStr = resParser.getErrorMessage();

                Message message = null;
                // The error checks mirror downloadFile. Account and credential errors wipe local
                // data and prepare a toast, "INVALID SERVER ADDRESS" starts reauthenticate without
                // a message, and the temporary-unavailable error only prepares a toast.
                if (errorStr
                        .equalsIgnoreCase("invalid username or password")) {
                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String	msg = getApplicationContext().getResources().getString(
                            R.string.ERROR_PASSWORD_CHANGE);
                    bundle.putString("result", msg );
                    message.setData(bundle);

                } else if (errorStr.indexOf("INVALID SERVER ADDRESS") != -1) {
                    reauthenticate();

                } else if (errorStr.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String	msg = getApplicationContext().getResources().getString(
                            R.string.MSG_AUTHEHTICATION_FAILED);
                    bundle.putString("result", msg);
                    message.setData(bundle);

                } else if (errorStr.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String msg = getApplicationContext().getResources().getString(
                            R.string.account_not_yet_configured);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                } else if (errorStr.equalsIgnoreCase("you are trying to access a canceled account.")) {
                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String msg = getApplicationContext().getResources().getString(
                            R.string.try_to_access_cancelled_account);
                    bundle.putString("result", msg);
                    message.setData(bundle);

                } else if (errorStr.indexOf("Your account is temporarily unavailable") != -1) {
                    message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String	msg = getApplicationContext().getResources().getString(
                            R.string.ERROR_ACCOUNT_MAINTENANCE);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                }

                // Only one message is sent, after the chain, so branches that prepared none show
                // nothing.
                if (message != null)
                    messageHandler.sendMessage(message);

                return resultStr;
            }

            File extStorage = android.os.Environment
                    .getExternalStorageDirectory();

            File f = new File(output);
            if (!f.exists())
                f.mkdirs();

            // The zip always has the fixed name temp.zip in the output folder, so each call
            // overwrites the previous one; restoreByType later deletes the folder.
            String outputFile = output + "/temp.zip";
            fos = new FileOutputStream(outputFile);

            int i;

            data = new byte[8192];

            while ((i = bis.read(data)) > 0) {
                fos.write(data, 0, i);
            }
            fos.close();
            unableStr = outputFile;

        } catch (ClientProtocolException e) {

            unableStr = "Protocol not working(401 Unauthorised.) ";

        } catch (Exception e) {
            unableStr = resultStr;

        } finally {
            try {
                if (bis != null)
                    bis.close();
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
        }
        return unableStr;
    }

    public static String getTaskProgress(String filepath) {
        // Returns the last recorded percent as text, or "0" when the path has no task entry.
        if (downloadTasks.get(filepath) == null)
            return "0";
        else
            return String.valueOf(downloadTasks.get(filepath).getCount());

    }

    /**
     * Runs AccountLoginHelper.fetchServerAddress with the stored username and password on a new
     * thread and returns at once. The restore that hit the error still ends with its error status;
     * only later requests can use a refreshed address.
     */
    private void reauthenticate() {
        new Thread(new Runnable() {
            public void run() {

                if (prefs == null)
                    prefs = AppPreferences.getPreferences();

                AccountLoginHelper.fetchServerAddress(prefs.getString("username", ""), prefs.getString("password", ""), getApplicationContext());
            }
        }).start();
    }

    /**
     * Inserts an empty raw contact with null account type and name, then stores its new row id in
     * the contact's nickname field. The insert helpers read that field as RAW_CONTACT_ID when they
     * add data rows for a new contact. Returns false when the insert or the id parsing throws.
     */
    private boolean createRawContact(Contact oldContact) {
        boolean result = false;
        ContentValues values = new ContentValues();

        try {
            values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
            values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);
            if (!aggregateContacts) {
                // Prevents the contact from being aggregated
                values.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
            }
            Uri rawContactUri = getApplicationContext().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
            long rawContactId = ContentUris.parseId(rawContactUri);
            String strRawContactID = String.valueOf(rawContactId);
            oldContact.setNickname(strRawContactID);
            result = true;
        } catch (Exception ex) {
            result = false;
        }
        return result;

    }

    /**
     * Ends the current task as failed. It clears running and currentPath, writes "failed" to the
     * database and the task label, and drops the task entry so getTaskStatus reports "not in
     * queue". It then broadcasts progress -1 for listeners.
     */
    private void markFailed(String result, String strFullPath) {
        running = false;
        currentPath = "";
        updateTaskStatus(strFullPath, "failed");
        removeTask(strFullPath);
        broadcastProgress(strFullPath, -1);
    }

    /**
     * Opens the POST for an ordinary download and returns the response body. The form carries uid,
     * pwd, p (the remote path) and version, plus pvtkey when a private key is given. It sets
     * restoreStatus from the RESTORE_STATUS header and totalLength from the content length plus
     * the offset sent in the Range header. Any IOException is rethrown as "No Internet
     * Connection", while ClientProtocolException keeps its own type.
     */
    private InputStream openDownloadConnection(String serverURL,
                                               String strUserName, String strPassword,
                                               String fullPath, String strFileVersion,
                                               String strPrivateFileKey, Long bytesReceived, String thumbStatus) throws IOException {
        InputStream is = null;
        try {
            String urlParameters = "uid="
                    + URLEncoder.encode(strUserName,
                    "UTF-8")
                    + "&pwd="
                    + URLEncoder.encode(strPassword,
                    "UTF-8")
                    + "&p="
                    + URLEncoder.encode(fullPath,
                    "UTF-8")
                    + "&version="
                    + URLEncoder.encode(strFileVersion,
                    "UTF-8")

                    ;
            if (!strPrivateFileKey.equals("")) {
                urlParameters = urlParameters
                        + "&pvtkey="
                        + URLEncoder.encode(strPrivateFileKey,
                        "UTF-8");
            }

            // Uses the serverURL argument directly, unlike the cookie and contacts openers, which
            // cache serverUrl.
            HttpsURLConnection conn = (HttpsURLConnection) new URL(serverURL)
                    .openConnection();

            try {

                // The socket factory comes from Utility.createPingSocketFactory. Each certificate
                // or key-store failure is converted to an IOException carrying the localized
                // client-certificate message.
                conn.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // Identity encoding keeps the content length equal to the bytes read, which the
            // percent and the resume offset depend on.
            conn.setRequestProperty("Accept-Encoding", "identity");
            // With bytesReceived 5000 and an empty thumbStatus, the header is "bytes=5000-", which
            // asks for everything from byte 5000 on.
            conn.setRequestProperty("Range", "bytes=" + bytesReceived + "-"
                    + thumbStatus);

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(
                    conn.getOutputStream());
            // The whole form is written before getInputStream, which sends the request and waits
            // for the response.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();


            is = conn.getInputStream();

            // check response header if status = error or success
            restoreStatus = conn.getHeaderField("RESTORE_STATUS");
            if (restoreStatus == null)
                restoreStatus = "";

            // On a resume, the response length covers only the remaining bytes, so the offset is
            // added back. For example, offset 4000 and content length 6000 give a total of 10000.
            if (bytesReceived == 0)
                totalLength = Long.valueOf(conn
                        .getContentLengthLong());
            else
                totalLength = bytesReceived
                        + Long.valueOf(conn.getContentLengthLong());
        } catch (ClientProtocolException e) {
            // ClientProtocolException is itself an IOException, so it is caught first to keep its
            // type for the caller's dedicated branch.
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }
        return is;

    }

    /**
     * Same request shape as openDownloadConnection, but authenticated with a Cookie header and
     * without credential fields; it is used for shared files. The first URL passed is cached in
     * serverUrl. Every IOException, including ClientProtocolException, is rethrown as "No Internet
     * Connection".
     */
    private InputStream openCookieConnection(String serverURL,
                                             String cookie, String fullPath,
                                             String strFileVersion, Long bytesReceived, String thumbStatus) throws IOException {
        InputStream is = null;

        try {
            String urlParameters = "p="
                    + URLEncoder.encode(fullPath, "UTF-8")
                    + "&version="
                    + URLEncoder
                    .encode(strFileVersion, "UTF-8");

            //  Create URL
            if (serverUrl == null)
                serverUrl = new URL(serverURL);

            HttpsURLConnection conn = (HttpsURLConnection) serverUrl
                    .openConnection();


            try {

                conn.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            }

            //  Set method to POST
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Range", "bytes=" + bytesReceived + "-"
                    + thumbStatus);
            // The share cookie stored in preferences replaces the uid and pwd form fields.
            conn.setRequestProperty("Cookie", cookie);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();


            is = conn.getInputStream();

            restoreStatus = conn.getHeaderField("RESTORE_STATUS");
            if (restoreStatus == null)
                restoreStatus = "";


            // Same total-length rule as the direct download: the resume offset plus the remaining
            // content length.
            if (bytesReceived == 0)
                totalLength = Long.valueOf(conn
                        .getContentLengthLong());
            else
                totalLength = bytesReceived
                        + Long.valueOf(conn.getContentLengthLong());


        } catch (ClientProtocolException e) {

            throw new IOException("No Internet Connection");
        } catch (IOException e) {

            throw new IOException("No Internet Connection");
        }

        return is;


    }

    /**
     * Opens the POST used for the four special export files owned by the account. It sends
     * credentials, path, version, iscontacts=yes and pvtkey when one is set. No Range header is
     * sent, so no resume offset applies. Only restoreStatus is updated; totalLength keeps its
     * previous value.
     */
    private InputStream openContactsConnection(String serverURL,
                                               String strUserName, String strPassword,
                                               String fileName, String fullPath,
                                               String strFileVersion, String strPrivateFileKey) throws IOException {
        InputStream is = null;

        try {
            // A null private key is treated as empty, so the pvtkey field is left out.
            if (strPrivateFileKey == null) {
                strPrivateFileKey = "";
            }
            String urlParameters = "uid="
                    + URLEncoder.encode(strUserName, "UTF-8")

                    + "&pwd="
                    + URLEncoder.encode(strPassword, "UTF-8")
                    + "&p="
                    + URLEncoder.encode(fullPath, "UTF-8")

                    + "&version="
                    + URLEncoder.encode(strFileVersion, "UTF-8")

                    + "&iscontacts="
                    + URLEncoder.encode("yes", "UTF-8");


            if (!strPrivateFileKey.equals("")) {
                urlParameters = urlParameters
                        + "&pvtkey="
                        + URLEncoder.encode(strPrivateFileKey,
                        "UTF-8");
            }

            //  Create URL
            if (serverUrl == null)
                serverUrl = new URL(serverURL);

            HttpsURLConnection conn = (HttpsURLConnection) serverUrl
                    .openConnection();

            try {

                conn.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            }

            //  Set method to POST
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();


            is = conn.getInputStream();
            restoreStatus = conn.getHeaderField("RESTORE_STATUS");
            if (restoreStatus == null)
                restoreStatus = "";

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }


        return is;

    }

    /**
     * Opens the POST for a special export file that is shared, using the share cookie and
     * iscontacts=yes. Unlike the other openers it does not throw. Any IOException, including a
     * certificate failure, makes it return null, and restoreStatus then keeps its value from the
     * previous connection.
     */
    private InputStream openShareConnection(String serverURL, String cookie, String fullPath, String strFileVersion) {
        HttpsURLConnection conn;
        InputStream is = null;
        try {
            String urlParamsGetList = "p="
                    + URLEncoder.encode(fullPath, "UTF-8")
                    + "&version="
                    + URLEncoder.encode(strFileVersion, "UTF-8")

                    + "&iscontacts="
                    + URLEncoder.encode("yes", "UTF-8");
            if (serverUrl == null)
                serverUrl = new URL(serverURL);

            conn = (HttpsURLConnection) serverUrl.openConnection();

            try {

                conn.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Cookie", cookie);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(
                    conn.getOutputStream());
            wr.writeBytes(urlParamsGetList);
            wr.flush();
            wr.close();


            is = conn.getInputStream();

            restoreStatus = conn.getHeaderField("RESTORE_STATUS");
            if (restoreStatus == null)
                restoreStatus = "";

        } catch (IOException e) {
            is = null;
        }
        return is;
    }

    /**
     * Builds one POST asking for several photo files as a zip. The form holds the credentials,
     * pvtkey (sent even when empty), an empty version and zipfile=yes. It then adds one p field
     * per photo, in the form folder/name.
     */
    private InputStream openZipConnection(Vector<String> photosPath, String fileName) throws IOException {

        InputStream is = null;
        HttpsURLConnection conn;
        String strUName = "";
        String strPwd = "";
        String strEncPwd = "";
        String strDecPwd = "";

        try {
            if (prefs == null)
                prefs = AppPreferences.getPreferences();
            String strServerName = prefs.getString("servername", "");
            String strURL = "https://" + strServerName + "/sc/evs/downloadFile";

            strEncPwd = prefs.getString("encpassword", "");
            strDecPwd = strEncPwd;
            if (strEncPwd != null && !strEncPwd.equalsIgnoreCase("")) {
                strDecPwd = Utility.decryptPassword(getApplicationContext(), strEncPwd);
            }

            strUName = prefs.getString("username", "");
            strPwd = prefs.getString("password", "");

            prefs.getString("acctype", "");

            String urlParameters = "uid="
                    + URLEncoder.encode(strUName, "UTF-8")

                    + "&pwd="
                    + URLEncoder.encode(strPwd, "UTF-8")

                    + "&pvtkey="
                    + URLEncoder.encode(strDecPwd, "UTF-8");


            urlParameters = urlParameters
                    + "&version="
                    + URLEncoder.encode("", "UTF-8")

                    + "&zipfile=" + URLEncoder.encode("yes", "UTF-8");


            // The p field repeats once per photo, so the server receives every name in list order.
            Iterator<String> it = photosPath.iterator();

            while (it.hasNext()) {
                urlParameters = urlParameters
                        + "&p="
                        + URLEncoder.encode(fileName + "/"
                        + it.next(), "UTF-8");
            }

            //  Create URL

            conn = (HttpsURLConnection) new URL(strURL).openConnection();

            try {

                conn.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(
                        getApplicationContext().getResources()
                                .getString(
                                        R.string.client_certificate_exception));
            }

            //  Set method to POST
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Send request
            DataOutputStream wr = new DataOutputStream(
                    conn.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();


            // getHeaderField already triggers the request, so RESTORE_STATUS is read before the
            // body stream is taken.
            restoreStatus = conn.getHeaderField("RESTORE_STATUS");
            if (restoreStatus == null)
                restoreStatus = "";

            is = conn.getInputStream();

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }


        return is;
    }

    // Update the progress and status of the file
    private void setTaskProgress(Integer progressInt, String strFullPath) {

        // Reports progress only when it has grown by more than one point since the last report, or
        // has reached 100. After a report of 10, a value of 11 is skipped and 12 is reported.
        // Skipped values do not move the baseline, because lastProgress changes only in
        // updateTaskProgress. At exactly 100 the task label becomes "finished". The broadcast is
        // skipped only when stopped and cancelled are both true.
        if ((progressInt - (lastProgress)) > 1 || progressInt >= 100) {

            updateTaskProgress(strFullPath, progressInt);

            if (progressInt == 100)
                updateTaskStatus(strFullPath, "finished");

            if (!stopped || !cancelled)
                broadcastProgress(strFullPath, progressInt);

        }
    }

    // Cancel the restore
    public static void cancelRestore(Context context) {

        // Sets the static flag first, so running loops stop at their next poll. It then cancels
        // every work item carrying the restore tag and removes the current path's task entry. The
        // flag stays true until setCancelled(false) is called, so later enqueueRestore calls
        // return at once.
        setCancelled(true);
        WorkManager.getInstance(context).cancelAllWorkByTag("IBackupdownloadServiceWorkManagerTag");
        removeTask(currentPath);
        currentPath = "";
    }

    private static void removeTask(String strFullPath) {

        // Removing a missing key does nothing, so the containsKey check only skips a call.
        if (downloadTasks.containsKey(strFullPath)) {
            downloadTasks.remove(strFullPath);
        }

    }

    // clear the restore
    public static void clearCurrentPath(Context context, String strFullPath) {
        // Acts only when the given path is the one in progress; any other path leaves currentPath
        // and the task map untouched.
        if (currentPath.equals(strFullPath)) {
            currentPath = "";
            removeTask(strFullPath);
        }
    }
    //Insert Sms function
    private boolean insertSms(List<List<SmsEntry>> smslist) {

        // Builds a map from each stored message's date to the addresses seen at that date, then
        // inserts the restored messages. A restored message whose date is not in the map is
        // inserted directly. One whose date is known is inserted only if its address is not listed
        // for that date and smsExists finds no row with the same date and body. With a stored row
        // at date "42" from "+100", a restored "42"/"+100" is skipped, and "42"/"+200" is inserted
        // unless the bodies match.
        Uri SMS_URI = Uri.parse("content://sms");
        Cursor cursor = getApplicationContext().getContentResolver().query(SMS_URI,
                null, null, null, null);

        // To check whether the sms already exists or not
        ArrayList<String> searchResults = null;
        HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();

        while (cursor != null && cursor.moveToNext()) {
            stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);

            // A stop or cancel closes the cursor here, because the finally block below covers
            // only the inserts after this loop.
            if (stopped || cancelled) {
                cursor.close();
                return false;
            }
            String smsDate = (cursor.getString(cursor
                    .getColumnIndexOrThrow("date")));
            String addresses = cursor.getString(cursor.getColumnIndex("address"));
            // Stored rows without an address are listed as "Unknown", so a restored message with
            // that literal address at the same date is treated as already present.
            if (addresses == null || addresses.equals("")) {
                addresses = "Unknown";
            }
            if (result.containsKey(smsDate)) {
                searchResults = result.get(smsDate);
            } else {

                searchResults = new ArrayList<String>();
            }


            searchResults.add(addresses);

            result.put(smsDate, searchResults);


        }

        boolean inserted = false;
        try {

            for (List<SmsEntry> entry : smslist) {
                if (entry != null) {
                    // Each conversation is walked from its last entry to its first, so the
                    // provider receives that list in reverse order.
                    for (int i = entry.size() - 1; i >= 0; i--) {
                        stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
                        if (stopped || cancelled) {

                            return false;
                        }

                        SmsEntry sms = entry.get(i);
                        ContentValues values = new ContentValues();
                        values.put("address", sms.getAddress());
                        values.put("person", sms.getPerson());
                        // The stored date string must parse as a long. A value that does not parse
                        // throws, the Throwable catch returns false, and the cursor is closed in
                        // finally.
                        values.put("date",
                                new java.util.Date(Long
                                        .parseLong(sms.getDate())).getTime());
                        values.put("read", sms.getRead());
                        values.put("status", sms.getStatus());
                        values.put("type", sms.getType());
                        values.put("body", sms.getBody());
                        if (result.containsKey(sms.getDate())) {
                            String addedAdress = sms.getAddress();
                            ArrayList<String> listAdress = result.get(sms.getDate());

                            // If the sms already exists in the phone, do not restore the same message.
                            if (!listAdress.contains(addedAdress) && !smsExists(sms.getDate(), sms.getBody())) {
                                getApplicationContext().getContentResolver().insert(SMS_URI, values);
                            }

                        } else {
                            getApplicationContext().getContentResolver().insert(SMS_URI, values);
                        }

                    }
                    // Set only after every entry of a non-null conversation was handled, whether
                    // or not any row was actually inserted. A cancel or a Throwable returns false
                    // instead.
                    inserted = true;
                }
            }


            return inserted;
        } catch (Throwable t) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    //Restore Events from here
    private String restoreEvents(String fileName, String parentDir,
                                 String input, String version, String output) {
        // A failed download returns its error text, and an events file or event that cannot be
        // read or inserted returns "FAIL". A stop or cancel reported after the download returns
        // "CANCELLED".
        String unableStr = "No Internet Connection";

        // Downloads the export whole through downloadRestoreFile, which chooses the share server
        // or the account's server based on the download database.
        unableStr = downloadRestoreFile(fileName, parentDir, input, version,
                output);
        stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
        if (!stopped && !cancelled) {
            if (unableStr.equalsIgnoreCase("SUCCESS")) {

                try {
                    // The parser replaces both collections below. Each event id in eventIds keys
                    // one CalendarInfo in calendarEvents.
                    calendarEvents = new Hashtable<String, CalendarInfo>();
                    eventIds = new ArrayList<String>();
                    CalendarXMLParser handler = new CalendarXMLParser(null);
                    File file = new File(output + "/" + fileName);

                    // A missing file is not parsed; the collections then come from the parser's
                    // own state.
                    if (file.exists()) {
                        handler.parseDocument(file);
                    }

                    calendarEvents = handler.getCalendar_Events();
                    eventIds = handler.getcal_event_info();

                    List<String> processedRecurringennsList = new ArrayList<String>();

                    // The export is deleted as soon as it is parsed, since all events are held in
                    // memory from here on.
                    file.delete();

                    if (eventIds.size() > 0) {
                        int iCalFileCount = eventIds.size();

                        // Events are inserted in the parser's id order, with a cancel poll before
                        // each one, so a cancel keeps the events already written.
                        for (int j = 0; j < iCalFileCount; j++) {

                            // stop the process if the restore was cancelled
                            stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
                            if (stopped || cancelled) {

                                return "CANCELLED";
                            }

                            // Any exception thrown from insertCalendarEvent ends the whole restore
                            // with "FAIL" through the catch below. Events inserted before it stay
                            // in the calendar.
                            insertCalendarEvent(calendarEvents.get(eventIds.get(j)));
                        }
                    }

                    // check if path contains Calendar folder
                    if (output.indexOf("Calendar") != -1) {
                        file.delete();

                        File fileDel = new File(output);
                        deleteRecursive(fileDel);
                    }


                } catch (Exception e) {
                    return "FAIL";
                }

            } else {
                return unableStr;
            }
        } else return "CANCELLED";

        return "SUCCESS";
    }

    //Restore Calllogs from here
    private String restoreCallLogs(String fileName, String parentDir,
                                   String input, String version, String output) {
        // Stays "FAIL" unless the insert step finishes and reports its own status.
        String readStatus = "FAIL";
        String unableStr = "No Internet Connection";


        // The export is fetched whole with downloadRestoreFile. Any result other than "SUCCESS"
        // returns "FAIL" below, not the download's own message.
        unableStr = downloadRestoreFile(fileName, parentDir, input, version,
                output);

        stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
        if (!stopped && !cancelled) {
            if (unableStr.equalsIgnoreCase("SUCCESS")) {
                try {

                    // The parser reads the file into a table of call log entries keyed by Integer,
                    // which insertCallLogs walks by index.
                    CallLogParser parser = new CallLogParser();

                    parser.parseXML(getApplicationContext(), output + "/" + fileName);

                    // insertCallLogs returns "SUCCESS" or "CANCELLED", and that becomes this
                    // method's result.
                    String insertStatus = insertCallLogs(parser.getcallLogs());

                    File file = new File(output + "/" + fileName);

                    // delete the downloaded file
                    if (file.exists())
                        file.delete();

                    // check if path contains Call Logs folder
                    if (file.exists() && output.indexOf("Call Logs") != -1) {
                        file.delete();
                    }

                    readStatus = insertStatus;

                } catch (Exception e) {
                    // An exception counts as a cancel only when a stop or cancel was recorded;
                    // otherwise the result stays "FAIL".
                    if (stopped || cancelled) {

                        return "CANCELLED";
                    }

                }
            }
        } else return "CANCELLED";


        return readStatus;
    }


    //Restore Contacts from here

    private String restoreContacts(String fileName, String parentDir,
                                   String input, String version, String output) {
        // Returns the download error text when the download fails, and "FAIL" when parsing or
        // inserting the contacts throws.
        String contactsStatus = "";
        String unableStr = "No Internet Connection";

        // The contacts file is fetched whole, as the other exports are. A cancel seen afterwards
        // returns "CANCELLED" before anything is parsed.
        unableStr = downloadRestoreFile(fileName, parentDir, input, version,
                output);

        // stop the process if the restore was cancelled
        stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
        if (stopped || cancelled) {

            return "CANCELLED";
        }

        if (unableStr.equalsIgnoreCase("SUCCESS")) {
            try {
                List<Contact> contacts = new ArrayList<Contact>();

                ContactXmlParser handler = new ContactXmlParser(getApplicationContext(), true);
                File file = new File(output + "/" + fileName);

                // A missing file is not parsed, and the contact list then comes from whatever the
                // parser holds.
                if (file.exists()) {
                    handler.parseFile(file);
                }

                contacts = handler.getContacts();

                // stop the process if the restore was cancelled
                stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
                if (stopped || cancelled) {

                    return "CANCELLED";
                }
                // A fresh operation list is created per restore, so no operations from an earlier
                // run remain.
                pendingOps = new ArrayList<ContentProviderOperation>();

                if (contacts != null) {
                    if (contacts.size() > 0) {

                        // stop the process if the restore was cancelled
                        stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
                        if (stopped || cancelled) {

                            return "CANCELLED";
                        }

                        // First pass: collects the first InstantMessage label of each contact as
                        // the name of its photo in the zip. It skips null contacts, contacts
                        // without that list, and labels equal to "noimage".
                        Vector<String> photosPath = new Vector<String>();

                        int iContactsCount = contacts.size();

                        for (int j = 0; j < iContactsCount; j++) {

                            // stop the process if the restore was cancelled
                            stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
                            if (stopped || cancelled) {

                                return "CANCELLED";
                            }

                            Contact contact = contacts.get(j);

                            if (contact == null)
                                continue;

                            ArrayList<InstantMessage> photos = contact
                                    .getInstantMessages();

                            if (photos == null) continue;
                            InstantMessage photo = photos.get(0);

                            if (photo == null)
                                continue;

                            String path = photo.getLabel();
                            if (path != null && !path.equalsIgnoreCase("noimage")) {
                                photosPath.add(path);
                            }
                        }

                        // The photos are fetched together as one zip from the export's parent
                        // folder. The returned path, or "" on an error, opens the ZipReader that
                        // insertPhotos reads.
                        String strRestoreZipName = downloadZip(photosPath,
                                output, parentDir);

                        photoFetcher = new ZipReader(
                                strRestoreZipName);
                        boolean rawContactUpdate = false;
                        String strrawContactID = "";
                        boolean parsuccess = false;

                        int iContactcount = contacts.size();
                        // Second pass: one raw contact per contact, then its data rows are queued
                        // into pendingOps and flushed in batches.
                        for (int i = 0; i < iContactcount; i++) {
                            // stop the process if the restore was cancelled
                            stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
                            if (stopped || cancelled) {

                                return "CANCELLED";
                            }
                            // The update flags are reset per contact, so one contact's match never
                            // carries over to the next.
                            rawContactUpdate = false; //  reset rawcontact
                            strrawContactID = ""; //  reset rawcontactID
                            parsuccess = false; //  reset parsuccess

                            Contact c = contacts.get(i);
                            // An in-place update is tried only when the destination path contains
                            // the device label. The code looks for a raw contact whose contact id
                            // equals the value in the contact's note field. A hit switches the
                            // helpers to update mode for that raw contact id; a miss, or any other
                            // destination, creates a new raw contact.
                            if (output.contains(Utility.getDeviceLabel(getApplicationContext()))) {
                                Uri dataUri = ContactsContract.Data.CONTENT_URI;
                                String[] rawContaquery = new String[]{ContactsContract.Data.RAW_CONTACT_ID};
                                String strQueryCont = ContactsContract.Data.CONTACT_ID +
                                        " == ?";
                                Cursor rawContactopCur = getApplicationContext().getContentResolver()
                                        .query(dataUri,
                                                rawContaquery, strQueryCont,
                                                new String[]{String.valueOf(c.getNote())}, null);

                                if (rawContactopCur != null
                                        && rawContactopCur.getCount() > 0) {
                                    rawContactopCur.moveToFirst();
                                    rawContactUpdate = true;
                                    strrawContactID = rawContactopCur.getString(rawContactopCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                                    parsuccess = true;
                                } else {

                                    parsuccess = createRawContact(c);

                                }
                                rawContactopCur.close();
                            } else {
                                parsuccess = createRawContact(c);
                            }
                            // Each helper queues its rows into pendingOps, except insertPhotos,
                            // which applies its own operations at once. All helpers are called
                            // even if an earlier one failed.
                            if (parsuccess) {
                                parsuccess = insertNames(c, rawContactUpdate, strrawContactID);
                                parsuccess = insertEmails(c, rawContactUpdate, strrawContactID);
                                parsuccess = insertPhones(c, rawContactUpdate, strrawContactID);
                                parsuccess = insertImAccounts(c, rawContactUpdate, strrawContactID);
                                parsuccess = insertNotes(c, rawContactUpdate, strrawContactID);
                                parsuccess = insertPostalAddresses(c, rawContactUpdate, strrawContactID);
                                parsuccess = insertOrganizations(c, rawContactUpdate, strrawContactID);
                                parsuccess = insertWebsites(c, rawContactUpdate, strrawContactID);
                                parsuccess = insertNicknames(c, rawContactUpdate, strrawContactID);
                                parsuccess = insertPhotos(c, rawContactUpdate, strrawContactID);
                            }

                            // Flushes when at least batchSize operations are queued or at the last
                            // contact. With batchSize 400 and 450 queued, operations 400 to 449
                            // move to operationList, the first 400 are applied, and the remaining
                            // 50 become pendingOps for later contacts. At the last contact with
                            // 120 queued, the copy loop adds nothing and all 120 are applied in
                            // the try.
                            int totalOps = pendingOps.size();
                            if (totalOps >= batchSize || i == contacts.size() - 1) {

                                int total = pendingOps.size();
                                ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                                try {
                                    //Add remaining  operations to List
                                    for (int o = batchSize; o < total; o++) {

                                        operationList.add(pendingOps.get(o));
                                    }

                                    if (totalOps > batchSize) {
                                        List newList = new ArrayList();
                                        newList.addAll(pendingOps.subList(0, batchSize));
                                        pendingOps = new ArrayList<ContentProviderOperation>(newList);
                                    }

                                    // Data rows carry concrete RAW_CONTACT_ID values from
                                    // createRawContact or the lookup, not back-references, so
                                    // splitting the list across batches does not break references.
                                    // A failed batch is dropped silently and the restore goes on.
                                    getApplicationContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, (ArrayList<ContentProviderOperation>) pendingOps);

                                } catch (Exception e) {

                                } finally {
                                    // Leftover operations become the new queue whether or not the
                                    // batch succeeded. At the last contact they are applied at
                                    // once, so nothing is left unsent.
                                    pendingOps = operationList;

                                    try {
                                        if (i == contacts.size() - 1 && pendingOps.size() > 0)
                                            getApplicationContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, (ArrayList<ContentProviderOperation>) pendingOps);
                                    } catch (Exception e) {
                                    }
                                }
                            }


                        }


                    }
                }

                // check if path contains Contacts folder
                if (output.indexOf("Contacts") != -1) {
                    file.delete();
                    File fileDel = new File(output);
                    deleteRecursive(fileDel);
                }

            } catch (Exception e) {
                // Any exception from parsing or the contact loop returns "FAIL". Operations
                // already applied stay in the provider.
                e.printStackTrace();
                return "FAIL";
            }


        } else {
            return unableStr;
        }


        contactsStatus = "SUCCESS";


        return contactsStatus;
    }

    /**
     * Broadcasts an intent carrying the remote path, a progress value and the path's sync flag
     * from syncFiles. Progress is 0 at the start, a percent while downloading, -1 after
     * markFailed, and 200 for the no-SIM outcome.
     */
    private void broadcastProgress(String fullPath, int progress) {
        CountedLabel cl = downloadTasks.get(fullPath);
        String isSyncFile = syncFiles.get(fullPath);

        Intent intent = new Intent();
        intent.setAction("com.dordero.intent.action.ibackup.DOWNLOAD_PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("path", fullPath);
        intent.putExtra("progress", progress);
        intent.putExtra("isSyncFile", isSyncFile);

        Utility.sendUploadBroadcast(getApplicationContext(), intent);
    }

    /**
     * Tells the file list screen's receiver that an SMS restore has finished.
     */
    private static void broadcastSmsCompleted(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.dordero.android.ibackup.activity.FileListActivity.smsRestoreCompletedReceiver");
        Utility.sendUploadBroadcast(context, intent);
    }

    /**
     * Sent at the start of each restore and after it ends. It is not sent for the no-SIM,
     * server-address and unrecognised-error returns in startRestore.
     */
    private static void broadcastServiceUpdate(Context context) {

        Intent intent = new Intent();
        intent.setAction("com.dordero.android.ibackup.Download.DownloadService");
        Utility.sendUploadBroadcast(context, intent);
    }

    public static void setCancelled(boolean val) {
        cancelled = val;
    }

    /**
     * Updates the count on the task entry when one exists. It always moves lastProgress, so
     * setTaskProgress measures the next step from this value.
     */
    private void updateTaskProgress(String fullPath, Integer progress) {
        CountedLabel cl = downloadTasks.get(fullPath);

        if (cl != null) {
            cl.setCount(progress);
        }
        lastProgress = progress;

    }

    /**
     * Picks the route for one remote path and handles the result. "/Backup/Contacts/contacts.xml"
     * gives file "contacts.xml" and parent "/Backup/Contacts", while "/a.txt" gives "a.txt" and
     * "/". The path needs at least one "/"; otherwise the substring end becomes -1 and throws.
     * Special exports need both the exact name and the category word in the destination folder;
     * other files go to downloadSharedFile or downloadFile. On success it marks the task finished
     * and toasts per type; for known errors it toasts and marks the task failed.
     */
    @SuppressLint("NewApi")
    private void startRestore(String mAufullpath, String version) {
        String unableStr = "No Internet Connection";
        // The requested path is remembered and used to look up where this download is stored
        // locally.
        lastRequestPath = mAufullpath;
        backupFolder = new DbDownloadInfo(getApplicationContext()).getDownloadDestinationPath(lastRequestPath);
        // Listeners get a 0 percent update and a service refresh before any network work starts.
        broadcastProgress(mAufullpath, 0);
        broadcastServiceUpdate(getApplicationContext());

        fileName = mAufullpath.substring(mAufullpath.lastIndexOf("/") + 1);
        parentDir = mAufullpath.substring(
                0,
                mAufullpath.lastIndexOf(fileName) - 1);
        if (parentDir.equals(""))
            parentDir = "/";
        // Each restore starts throttling from 0, so the first report above 1 percent goes out.
        lastProgress = 0;

        // A name match alone is not enough: contacts.xml restored into a folder without "Contacts"
        // in its path is downloaded as an ordinary file.
        if (fileName.equals("contacts.xml") && backupFolder.indexOf("Contacts") != -1) {
            unableStr = restoreByType(fileName, parentDir, mAufullpath,
                    version, backupFolder);

        } else if (fileName.equals("events.xml") && backupFolder.indexOf("Calendar") != -1) {
            unableStr = restoreByType(fileName, parentDir, mAufullpath,
                    version, backupFolder);

        } else if (fileName.equals("calllogs.xml") && backupFolder.indexOf("Call Logs") != -1) {
            unableStr = restoreByType(fileName, parentDir, mAufullpath,
                    version, backupFolder);

        } else if (fileName.equals("sms.xml") && backupFolder.indexOf("SMS") != -1) {
            // From KitKat on, only the default SMS app can write messages. Unless this app holds
            // that role, the user is told to change it, or told there is no SIM. The method then
            // sets resultStatus to "FAIL" and returns without marking the task or updating
            // notifications.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
                String ibackupSmsApp = getApplicationContext().getPackageName();

                if (defaultSmsApp != null && !defaultSmsApp.equals(ibackupSmsApp)) {

                    if (Utility.hasPhoneService(getApplicationContext())) {
                        Message message = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString(
                                "result",
                                getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.MESG_MAKE_IBACKUP_DEFAULT_TO_RESTORESMS_GOTO));
                        message.setData(bundle);
                        messageHandler.sendMessage(message);
                    } else {
                        Message message = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString(
                                "result",
                                getApplicationContext()
                                        .getResources()
                                        .getString(
                                                R.string.NO_SIM_CARD_SMS));
                        message.setData(bundle);
                        messageHandler.sendMessage(message);
                    }
                    resultStatus = "FAIL";
                    return;
                }

            }

            unableStr = restoreByType(fileName, parentDir, mAufullpath,
                    version, backupFolder);

        }


        else if (new DbDownloadInfo(getApplicationContext()).isSharefile(mAufullpath)) { // shared file

            unableStr = downloadSharedFile(fileName,
                    parentDir, mAufullpath, version, backupFolder);

        } else {
            unableStr = downloadFile(fileName, parentDir, mAufullpath, version,
                    backupFolder);

        }

        resultStatus = unableStr;


        // On success the task is marked finished. The notification stays in progress only while
        // both pending counters are above 0; otherwise it shows the finished state.
        if (resultStatus.equalsIgnoreCase("SUCCESS")) {

            markFinished(resultStatus, mAufullpath);

            int totPendingTasks = Utility.getPendingRestoreCount(getApplicationContext(), "new");

            if (Utility.countPendingDownloads(getApplicationContext()) > 0 && totPendingTasks > 0) {
                notifier.showProgress(getApplicationContext());
            } else
                notifier.showFinished(getApplicationContext());

            broadcastServiceUpdate(getApplicationContext());

            if (fileName.equals("contacts.xml")
                    && backupFolder.indexOf("Contacts") != -1) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString(
                        "result",
                        getApplicationContext()
                                .getResources()
                                .getString(
                                        R.string.SUCCESS_RESTORE_CONTACTS));
                message.setData(bundle);
                messageHandler.sendMessage(message);


            }

            if (fileName.equals("events.xml")
                    && backupFolder.indexOf("Calendar") != -1) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString(
                        "result",
                        getApplicationContext()
                                .getResources()
                                .getString(
                                        R.string.SUCCESS_RESTORE_CALENDAR_EVENTS));
                message.setData(bundle);
                messageHandler.sendMessage(message);

            }

            if (fileName.equals("calllogs.xml")
                    && backupFolder.indexOf("Call Logs") != -1) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString(
                        "result",
                        getApplicationContext()
                                .getResources()
                                .getString(
                                        R.string.SUCCESS_RESTORE_CALLLOGS));
                message.setData(bundle);
                messageHandler.sendMessage(message);

            }

            if (fileName.equals("sms.xml")
                    && backupFolder.indexOf("SMS") != -1) {
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString(
                        "result",
                        getApplicationContext().getResources().getString(
                                R.string.SUCCESS_RESTORE_SMS));
                message.setData(bundle);
                messageHandler.sendMessage(message);

                // After an SMS restore the app notifies the file list. If it is still the default
                // SMS app, it disables its SMS receiver and asks to hand the role back: from
                // Android Q through a RoleManager request for ROLE_SMS, and before that through
                // ACTION_CHANGE_DEFAULT naming the stored previous app.
                broadcastSmsCompleted(getApplicationContext());

                SharedPreferences     preferencesNeverDelete = getApplicationContext().getSharedPreferences(
                        "IBackupPrefFileNeverdelete", Context.MODE_PRIVATE);

                String strDefaultMessagingApp = preferencesNeverDelete.getString(
                        "defaultmessagingapp", "");

                String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());

                String ibackupSmsApp = getApplicationContext().getPackageName();

                if (defaultSmsApp != null && ibackupSmsApp != null && defaultSmsApp.equals(ibackupSmsApp)) {

                    // The previous messaging app is read from the main preferences first, with the
                    // value in the never-delete preferences file as the fallback.
                    String defaultAppName = AppPreferences.getPreferences().getString(
                            "defaultmessagingapp", strDefaultMessagingApp);
                    Utility.disableSmsReceiver(getApplicationContext());

                    if (Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.Q) {
                        RoleManager roleManager = getApplicationContext().getSystemService(RoleManager.class);

                        if (roleManager.isRoleAvailable(
                                RoleManager.ROLE_SMS)) {
                            Intent roleRequestIntent = roleManager
                                    .createRequestRoleIntent(RoleManager.ROLE_SMS);
                            getApplicationContext().startActivity(roleRequestIntent);
                        }
                    } else {
                        final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultAppName);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                        // non-activity context such as the application context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);

                    }

                }

            }
        } else {


            // A cancelled restore shows nothing and only sends the service update at the end.
            if (!resultStatus.equalsIgnoreCase("CANCELLED")) {

                // This result comes from restoreByType when the device has no phone service. The
                // matching toast is shown, progress 200 is broadcast, and the task is marked
                // finished rather than failed. The method returns before the service update.
                if (resultStatus.equals("No sim card")) {

                    if (fileName.equals("calllogs.xml")) {
                        Message message = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("result", getApplicationContext().getResources()
                                .getString(R.string.NO_SIM_CARD_CALL_LOG));
                        message.setData(bundle);
                        messageHandler.sendMessage(message);
                    }

                    if (fileName.equals("sms.xml")) {
                        Message message = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putString("result", getApplicationContext().getResources()
                                .getString(R.string.NO_SIM_CARD_SMS));
                        message.setData(bundle);
                        messageHandler.sendMessage(message);

                    }
                    broadcastProgress(mAufullpath, 200);
                    markFinished(resultStatus, mAufullpath);

                    return;
                } else if (resultStatus
                        .equalsIgnoreCase("invalid username or password") ||
                        resultStatus
                                .equalsIgnoreCase("INVALID PASSWORD")) {

                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String	msg = getApplicationContext().getResources().getString(
                            R.string.ERROR_PASSWORD_CHANGE);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                    markFailed(resultStatus, mAufullpath);
                    int totPendingTasks = Utility.getPendingRestoreCount(getApplicationContext(), "new");

                    if (Utility.countPendingDownloads(getApplicationContext()) > 0 && totPendingTasks > 0) {
                        notifier.showProgress(getApplicationContext());
                    } else
                        notifier.showFinished(getApplicationContext());

                } else if (resultStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
                    // A stale server address starts a background lookup and returns with the task
                    // left as it is.
                    reauthenticate();
                    return;
                } else if (resultStatus.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String	msg = getApplicationContext().getResources().getString(
                            R.string.MSG_AUTHEHTICATION_FAILED);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                    markFailed(resultStatus, mAufullpath);
                    int totPendingTasks = Utility.getPendingRestoreCount(getApplicationContext(), "new");

                    if (Utility.countPendingDownloads(getApplicationContext()) > 0 && totPendingTasks > 0) {
                        notifier.showProgress(getApplicationContext());
                    } else
                        notifier.showFinished(getApplicationContext());
                } else if (resultStatus
                        .indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String msg = getApplicationContext().getResources().getString(
                            R.string.account_not_yet_configured);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                    markFailed(resultStatus, mAufullpath);
                    int totPendingTasks = Utility.getPendingRestoreCount(getApplicationContext(), "new");

                    if (Utility.countPendingDownloads(getApplicationContext()) > 0 && totPendingTasks > 0) {
                        notifier.showProgress(getApplicationContext());
                    } else
                        notifier.showFinished(getApplicationContext());
                }
                else if (resultStatus
                        .equalsIgnoreCase("you are trying to access a canceled account.")) {
                    com.dordero.android.ibackup.activity.util.Utility.deleteAlldata(getApplicationContext());
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String msg = getApplicationContext().getResources().getString(
                            R.string.try_to_access_cancelled_account);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                    markFailed(resultStatus, mAufullpath);
                    int totPendingTasks = Utility.getPendingRestoreCount(getApplicationContext(), "new");

                    if (Utility.countPendingDownloads(getApplicationContext()) > 0 && totPendingTasks > 0) {
                        notifier.showProgress(getApplicationContext());
                    } else
                        notifier.showFinished(getApplicationContext());

                } else if (resultStatus.indexOf(
                        "Your account is temporarily unavailable") != -1) {
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String	msg = getApplicationContext().getResources().getString(
                            R.string.ERROR_ACCOUNT_MAINTENANCE);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                    markFailed(resultStatus, mAufullpath);
                    int totPendingTasks = Utility.getPendingRestoreCount(getApplicationContext(), "new");

                    if (Utility.countPendingDownloads(getApplicationContext()) > 0 && totPendingTasks > 0) {
                        notifier.showProgress(getApplicationContext());
                    } else
                        notifier.showFinished(getApplicationContext());

                } else if (resultStatus.equalsIgnoreCase("FAIL")) {
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    String	msg = getApplicationContext().getResources().getString(
                            R.string.ERROR_NO_RESPONSE);
                    bundle.putString("result", msg);
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                    markFailed(resultStatus, mAufullpath);
                    int totPendingTasks = Utility.getPendingRestoreCount(getApplicationContext(), "new");
                    if (Utility.countPendingDownloads(getApplicationContext()) > 0 && totPendingTasks > 0) {
                        notifier.showProgress(getApplicationContext());
                    } else
                        notifier.showFinished(getApplicationContext());

                } else {
                    // Any other text returns without a status change or service update. Examples
                    // are "ERROR" after downloadFile handled the server error itself, "Server not
                    // responding", or an exception message.
                    return;
                }

            }

            // Reached for cancelled results and for the branches that marked the task failed.
            broadcastServiceUpdate(getApplicationContext());
        }
    }

    /**
     * Queues one data row per address that has a non-null formatted address. When restoring into
     * an existing raw contact, the value from getAddressType is tried as a Data row _id with the
     * postal mimetype. If such a row exists it is updated in place; otherwise a new row is
     * inserted. Returns true when the list is non-empty and no exception occurs.
     */
    private boolean insertPostalAddresses(Contact c, boolean rawContactUpdate, String strrawContactID) {

        boolean isRawid = false;
        boolean parsuccess = false;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<PostalAddress> insAddresses = c
                    .getAddresses();

            if (insAddresses != null) {
                int insCount = insAddresses
                        .size();
                for (int j = 0; j < insCount; j++) {
                    PostalAddress postAddr = insAddresses
                            .get(j);

                    isRawid = false;
                    // The lookup runs only in update mode and only when the stored id is
                    // non-blank.
                    if (rawContactUpdate) {
                        if (postAddr.getAddressType() != null && postAddr
                                .getAddressType().trim().length() != 0) {
                            String[] rawContaquery = new String[]{"_id"};
                            String strQueryCont = "_id == ? and mimetype == ?";
                            Cursor rawContactopCur = getApplicationContext()
                                    .getContentResolver()
                                    .query(dataUri,
                                            rawContaquery,
                                            strQueryCont,
                                            new String[]{postAddr.getAddressType().trim(), "vnd.android.cursor.item/postal-address_v2"}, null);
                            if (rawContactopCur != null
                                    && rawContactopCur
                                    .getCount() > 0) {
                                isRawid = true;
                            }
                            rawContactopCur.close();
                        }
                    }

                    ContentValues cv = new ContentValues();
                    if (postAddr.getFormattedAddress() != null) {

                        cv.put(StructuredPostal.TYPE,
                                postAddr.getFormattedAddress());
                        if (postAddr.getStreet() != null)
                            cv.put(StructuredPostal.CITY,
                                    postAddr.getStreet());
                        if (postAddr.getCity() != null)
                            cv.put(StructuredPostal.COUNTRY,
                                    postAddr.getCity());
                        if (postAddr.getPostalCode() != null)
                            cv.put(StructuredPostal.NEIGHBORHOOD,
                                    postAddr.getPostalCode());
                        if (postAddr.getCountry() != null)
                            cv.put(StructuredPostal.POBOX,
                                    postAddr.getCountry());

                        if (postAddr.getExtendedAddress() != null)
                            cv.put(StructuredPostal.POSTCODE,
                                    postAddr.getExtendedAddress());
                        if (postAddr.getPoBox() != null)
                            cv.put(StructuredPostal.REGION,
                                    postAddr.getPoBox());
                        if (postAddr.getNeighborhood() != null)
                            cv.put(StructuredPostal.STREET,
                                    postAddr.getNeighborhood());
                        if (postAddr.getLabel() != null)
                            cv.put(StructuredPostal.LABEL,
                                    postAddr.getLabel());
                        // An update of a found row leaves RAW_CONTACT_ID out, so the row stays
                        // with its owner. New rows get the looked-up raw contact id in update
                        // mode, or else the id that createRawContact stored in the nickname field.
                        if (rawContactUpdate && isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, strrawContactID);
                        else if (isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, c.getNickname());
                        cv.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
                        if (isRawid) {


                            String selection = StructuredPostal._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
                            String[] selectionArgs = new String[]{postAddr.getAddressType().trim(), StructuredPostal.CONTENT_ITEM_TYPE};

                            ContentProviderOperation ops = ContentProviderOperation.newUpdate(dataUri)
                                    .withValues(cv)
                                    .withSelection(selection, selectionArgs).build();
                            pendingOps.add(ops);

                        } else {
                            //If no RawContact is present insert one raw contact with values as null
                            if (!rawContactsReady) {
                                ContentProviderOperation op = ContentProviderOperation.newInsert(
                                        ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .build();

                                pendingOps.add(op);
                                rawContactsReady = true;
                            }

                            ContentProviderOperation ops = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValues(cv).build();
                            pendingOps.add(ops);

                        }
                    }

                    parsuccess = true;
                }
            }
        } catch (Exception ex) {
            parsuccess = false;
        }
        return parsuccess;
    }

    /**
     * Queues email rows in the same way as the address helper. Entries with a non-null display
     * label become rows. In update mode a non-blank label value is tried as an existing Data _id
     * with the email mimetype to choose update over insert. The address is stored in both
     * DISPLAY_NAME and DATA1, and a comment, trimmed, goes to LABEL.
     */
    private boolean insertEmails(Contact c, boolean rawContactUpdate, String strrawContactID) {
        boolean isRawid = false;
        boolean parsuccess = false;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;

        try {

            ArrayList<EmailEntry> emails = c
                    .getEmailAddresses();
            if (emails != null) {

                int iEmailCount = emails
                        .size();
                for (int iCounter = 0; iCounter < iEmailCount; iCounter++) {
                    EmailEntry email = emails
                            .get(iCounter);

                    isRawid = false;
                    if (rawContactUpdate) {
                        if (email.getLabel() != null && email
                                .getLabel().trim().length() != 0) {
                            String[] rawContaquery = new String[]{"_id", ContactsContract.Data.RAW_CONTACT_ID};
                            String strQueryCont = "_id == ? and mimetype == ?";
                            Cursor rawContactopCur = getApplicationContext()
                                    .getContentResolver()
                                    .query(dataUri,
                                            rawContaquery,
                                            strQueryCont,
                                            new String[]{email.getLabel().trim(), "vnd.android.cursor.item/email_v2"},
                                            null);
                            rawContactopCur.moveToFirst();
                            if (rawContactopCur != null
                                    && rawContactopCur
                                    .getCount() > 0) {

                                isRawid = true;
                            }
                            rawContactopCur.close();
                        }
                    }
                    ContentValues cv = new ContentValues();

                    if (email.getDisplayLabel() != null) {

                        cv.put(Email.TYPE, email.getDisplayLabel());
                        cv.put(Email.DISPLAY_NAME, email.getAddress());
                        cv.put(ContactsContract.Data.DATA1, email.getAddress());
                        if (email.getComment() != null)
                            cv.put(Email.LABEL, email.getComment().trim());
                        if (rawContactUpdate && isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, strrawContactID);
                        else if (isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, c.getNickname());
                        cv.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);

                        if (isRawid) {
                            String selection = Email._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
                            String[] selectionArgs = new String[]{email.getLabel().trim(), Email.CONTENT_ITEM_TYPE};

                            ContentProviderOperation ops = ContentProviderOperation.newUpdate(dataUri)
                                    .withValues(cv)
                                    .withSelection(selection, selectionArgs).build();
                            pendingOps.add(ops);

                        } else {
                            //If no RawContact is present insert one raw contact with values as null
                            if (!rawContactsReady) {
                                ContentProviderOperation op = ContentProviderOperation.newInsert(
                                        ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .build();

                                pendingOps.add(op);
                                rawContactsReady = true;
                            }

                            ContentProviderOperation ops = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValues(cv).build();

                            pendingOps.add(ops);

                        }
                    }

                    parsuccess = true;

                }
            }
        } catch (Exception ex) {
            parsuccess = false;
        }
        return parsuccess;
    }

    /**
     * Queues instant-messaging rows for entries with a non-null type code. In update mode a
     * non-blank group value is tried as an existing Data _id with the IM mimetype. For this
     * mimetype the generic columns are the Im aliases: DATA1 is the handle, DATA2 the type, DATA5
     * the protocol and DATA6 the custom protocol name.
     */
    private boolean insertImAccounts(Contact c, boolean rawContactUpdate, String strrawContactID) {
        boolean isRawid = false;
        boolean parsuccess = false;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<LabeledEntry> ims = c
                    .getLabeledEntries();
            if (ims != null) {
                int iImCount = ims.size();
                for (int iCounter = 0; iCounter < iImCount; iCounter++) {
                    LabeledEntry im = ims.get(iCounter);
                    isRawid = false;
                    if (rawContactUpdate) {
                        if (im.getGroup() != null && im
                                .getGroup().trim().length() != 0) {
                            String[] rawContaquery = new String[]{"_id"};
                            String strQueryCont = "_id == ? and mimetype == ?";
                            Cursor rawContactopCur = getApplicationContext()
                                    .getContentResolver()
                                    .query(dataUri,
                                            rawContaquery,
                                            strQueryCont,
                                            new String[]{im.getGroup().trim(), "vnd.android.cursor.item/im"}, null);
                            if (rawContactopCur != null
                                    && rawContactopCur
                                    .getCount() > 0) {

                                isRawid = true;
                            }
                            rawContactopCur.close();
                        }
                    }
                    ContentValues cv = new ContentValues();
                    if (im.getTypeCode() != null) {

                        cv.put(ContactsContract.Data.DATA2, im.getTypeCode());
                        cv.put(ContactsContract.Data.DATA5, im.getLabel());
                        cv.put(ContactsContract.Data.DATA1, im.getValue());
                        if (im.getName() != null)
                            cv.put(ContactsContract.Data.DATA6, im.getName());
                        if (rawContactUpdate && isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, strrawContactID);
                        else if (isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, c.getNickname());
                        cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

                        if (isRawid) {
                            String selection = ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
                            String[] selectionArgs = new String[]{im.getGroup().trim(), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};

                            ContentProviderOperation ops = ContentProviderOperation.newUpdate(dataUri)
                                    .withValues(cv)
                                    .withSelection(selection, selectionArgs).build();
                            pendingOps.add(ops);

                        } else {
                            //If no RawContact is present insert one raw contact with values as null
                            if (!rawContactsReady) {
                                ContentProviderOperation op = ContentProviderOperation.newInsert(
                                        ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .build();

                                pendingOps.add(op);
                                rawContactsReady = true;
                            }

                            ContentProviderOperation ops = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValues(cv).build();
                            pendingOps.add(ops);

                        }
                    }

                    parsuccess = true;

                }
            }
        } catch (Exception ex) {
            parsuccess = false;
        }
        return parsuccess;
    }

    /**
     * Queues at most one structured-name row per contact, and only when at least one name field is
     * non-null. In update mode a non-blank birthday value is tried as an existing Data _id with
     * the name mimetype. Returns true unless an exception is thrown, even when nothing was queued.
     */
    private boolean insertNames(Contact c, boolean rawContactUpdate, String strrawContactID) {
        boolean isRawid = false;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;

        boolean parsuccess = false;
        try {
            if (rawContactUpdate) {
                if (c.getBirthday() != null && c
                        .getBirthday().trim().length() != 0) {
                    String[] rawContaquery = new String[]{"_id"};
                    String strQueryCont = "_id == ? and mimetype == ?";


                    Cursor rawContactopCur = getApplicationContext()
                            .getContentResolver()
                            .query(dataUri,
                                    rawContaquery,
                                    strQueryCont,
                                    new String[]{c.getBirthday().trim(), "vnd.android.cursor.item/name"}, null);
                    if (rawContactopCur != null
                            && rawContactopCur
                            .getCount() > 0) {

                        isRawid = true;
                    }
                    rawContactopCur.close();
                }
            }
            ContentValues cv = new ContentValues();
            // hasName guards both branches, so a contact with no name fields gets no empty name
            // row.
            boolean hasName = false;
            if (c.getFamilyName() != null) {
                cv.put(StructuredName.FAMILY_NAME,
                        c.getFamilyName().trim());

                hasName = true;
            }
            if (c.getGivenName() != null) {
                cv.put(StructuredName.GIVEN_NAME,
                        c.getGivenName().trim());

                hasName = true;
            }
            if (c.getMiddleName() != null) {
                cv.put(StructuredName.MIDDLE_NAME,
                        c.getMiddleName().trim());

                hasName = true;

            }
            if (c.getPhotoUri() != null) {
                cv.put(StructuredName.PHONETIC_FAMILY_NAME,
                        c.getPhotoUri().trim());

                hasName = true;

            }
            if (c.getAccountType() != null) {
                cv.put(StructuredName.PHONETIC_GIVEN_NAME,
                        c.getAccountType().trim());

                hasName = true;

            }
            if (c.getRawContactId() != null) {
                cv.put(StructuredName.PHONETIC_MIDDLE_NAME, c.getRawContactId().trim());

                hasName = true;

            }
            if (c.getNamePrefix() != null) {
                cv.put(StructuredName.PREFIX,
                        c.getNamePrefix().trim());

                hasName = true;
            }
            if (c.getNameSuffix() != null) {
                cv.put(StructuredName.SUFFIX, c.getNameSuffix().trim());

                hasName = true;
            }

            if (rawContactUpdate && isRawid == false)
                cv.put(ContactsContract.Data.RAW_CONTACT_ID, strrawContactID);
            else if (isRawid == false)
                cv.put(ContactsContract.Data.RAW_CONTACT_ID, c.getNickname());
            cv.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            // An update needs both a matching existing row and at least one name field; otherwise
            // a name, if present, is inserted as a new row.
            if (isRawid && hasName == true) {

                String selection = Website._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
                String[] selectionArgs = new String[]{c.getBirthday().trim(), StructuredName.CONTENT_ITEM_TYPE};

                ContentProviderOperation ops = ContentProviderOperation.newUpdate(dataUri)
                        .withValues(cv)
                        .withSelection(selection, selectionArgs).build();
                pendingOps.add(ops);

            } else {
                //If no RawContact is present insert one raw contact with values as null

                if (hasName == true) {
                    if (!rawContactsReady) {
                        ContentProviderOperation op = ContentProviderOperation.newInsert(
                                ContactsContract.RawContacts.CONTENT_URI)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                .build();

                        pendingOps.add(op);
                        rawContactsReady = true;
                    }

                    ContentProviderOperation ops = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValues(cv).build();
                    pendingOps.add(ops);

                }

            }


            parsuccess = true;
        } catch (Exception ex) {
            parsuccess = false;
        }
        return parsuccess;
    }

    /**
     * Queues nickname rows for custom fields with a non-null value. In update mode a non-blank
     * field type is tried as an existing Data _id with the nickname mimetype. The value is stored
     * as the nickname TYPE and the field name as NAME.
     */
    private boolean insertNicknames(Contact c, boolean rawContactUpdate, String strrawContactID) {
        boolean isRawid = false;
        boolean parsuccess = false;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;

        try {

            ArrayList<CustomField> nickNames = c
                    .getCustomFields();
            if (nickNames != null) {
                int iNickNameCount = nickNames
                        .size();
                for (int iCounter = 0; iCounter < iNickNameCount; iCounter++) {
                    CustomField nicknames = nickNames
                            .get(iCounter);
                    isRawid = false;
                    if (rawContactUpdate) {
                        if (nicknames.getFieldType() != null
                                && nicknames.getFieldType().trim()
                                .length() != 0) {
                            String[] rawContaquery = new String[]{"_id"};
                            String strQueryCont = "_id == ? and mimetype == ?";
                            Cursor rawContactopCur = getApplicationContext()
                                    .getContentResolver()
                                    .query(dataUri,
                                            rawContaquery,
                                            strQueryCont,
                                            new String[]{nicknames.getFieldType().trim(), "vnd.android.cursor.item/nickname"}, null);
                            if (rawContactopCur != null
                                    && rawContactopCur
                                    .getCount() > 0) {

                                isRawid = true;
                            }
                            rawContactopCur.close();
                        }
                    }
                    ContentValues cv = new ContentValues();
                    if (nicknames.getFieldValue() != null) {
                        cv.put(ContactsContract.CommonDataKinds.Nickname.TYPE, nicknames.getFieldValue());
                        cv.put(ContactsContract.CommonDataKinds.Nickname.NAME, nicknames.getFieldName());

                        if (rawContactUpdate && isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, strrawContactID);
                        else if (isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, c.getNickname());
                        cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

                        if (isRawid) {
                            String selection = ContactsContract.CommonDataKinds.Nickname._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
                            String[] selectionArgs = new String[]{nicknames.getFieldType().trim(), ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};

                            ContentProviderOperation ops = ContentProviderOperation.newUpdate(dataUri)
                                    .withValues(cv)
                                    .withSelection(selection, selectionArgs).build();

                            pendingOps.add(ops);

                        } else {
                            //If no RawContact is present insert one raw contact with values as null
                            if (!rawContactsReady) {
                                ContentProviderOperation op = ContentProviderOperation.newInsert(
                                        ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .build();
                                pendingOps.add(op);
                                rawContactsReady = true;
                            }

                            ContentProviderOperation ops = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValues(cv).build();


                            pendingOps.add(ops);

                        }

                    }

                    parsuccess = true;

                }
            }
        } catch (Exception ex) {
            parsuccess = false;
        }
        return parsuccess;
    }

    /**
     * Each group entry is a two-element array: index 0 holds an existing Data _id tried in update
     * mode, and index 1 holds the note text. Only entries whose text is non-null produce a row,
     * with the text trimmed. An array shorter than two throws, and the method returns false.
     */
    private boolean insertNotes(Contact c, boolean rawContactUpdate, String strrawContactID) {
        boolean isRawid = false;
        boolean parsuccess = false;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<String[]> notesarray = c.getGroups();
            if (notesarray != null) {
                int iNoteCount = notesarray.size();
                for (int iCounter = 0; iCounter < iNoteCount; iCounter++) {
                    String[] notes = notesarray.get(iCounter);
                    isRawid = false;
                    if (rawContactUpdate) {
                        if (notes[0] != null
                                && notes[0].trim()
                                .length() != 0) {
                            String[] rawContaquery = new String[]{"_id"};
                            String strQueryCont = "_id == ? and mimetype == ?";
                            Cursor rawContactopCur = getApplicationContext()
                                    .getContentResolver()
                                    .query(dataUri,
                                            rawContaquery,
                                            strQueryCont,
                                            new String[]{notes[0].trim(), "vnd.android.cursor.item/note"}, null);
                            if (rawContactopCur != null
                                    && rawContactopCur
                                    .getCount() > 0) {

                                isRawid = true;
                            }
                            rawContactopCur.close();
                        }
                    }
                    ContentValues cv = new ContentValues();
                    if (notes[1] != null) {

                        cv.put(ContactsContract.CommonDataKinds.Note.NOTE, notes[1].trim());
                        if (rawContactUpdate && isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, strrawContactID);
                        else if (isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, c.getNickname());

                        cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                        if (isRawid) {
                            String selection = ContactsContract.CommonDataKinds.Note._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
                            String[] selectionArgs = new String[]{notes[0].trim(), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};

                            ContentProviderOperation ops = ContentProviderOperation.newUpdate(dataUri)
                                    .withValues(cv)
                                    .withSelection(selection, selectionArgs).build();

                            pendingOps.add(ops);

                        } else {
                            //If no RawContact is present insert one raw contact with values as null
                            if (!rawContactsReady) {
                                ContentProviderOperation op = ContentProviderOperation.newInsert(
                                        ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .build();
                                pendingOps.add(op);
                                rawContactsReady = true;
                            }

                            ContentProviderOperation ops = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValues(cv).build();

                            pendingOps.add(ops);

                        }
                    }

                    parsuccess = true;

                }
            }
        } catch (Exception ex) {
            parsuccess = false;
        }
        return parsuccess;
    }

    /**
     * Queues organization rows for entries with a non-null division value, putting each other
     * non-null field into a column. In update mode a non-blank cost center value is tried as an
     * existing Data _id with the organization mimetype to choose update over insert.
     */
    private boolean insertOrganizations(Contact c, boolean rawContactUpdate, String strrawContactID) {
        boolean isRawid = false;
        boolean parsuccess = false;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;

        try {
            ArrayList<OrganizationInfo> orgs = c
                    .getOrganizations();
            if (orgs != null) {
                int iOrgsCount = orgs.size();
                for (int iCounter = 0; iCounter < iOrgsCount; iCounter++) {
                    OrganizationInfo org = orgs.get(iCounter);
                    isRawid = false;
                    if (rawContactUpdate) {
                        if (org.getCostCenter() != null && org
                                .getCostCenter().trim().length() != 0) {
                            String[] rawContaquery = new String[]{"_id"};
                            String strQueryCont = "_id == ? and mimetype == ?";
                            Cursor rawContactopCur = getApplicationContext()
                                    .getContentResolver()
                                    .query(dataUri,
                                            rawContaquery,
                                            strQueryCont,
                                            new String[]{org.getCostCenter().trim(), "vnd.android.cursor.item/organization"}, null);
                            if (rawContactopCur != null
                                    && rawContactopCur
                                    .getCount() > 0) {

                                isRawid = true;
                            }
                            rawContactopCur.close();
                        }
                    }
                    ContentValues cv = new ContentValues();
                    if (org.getDivision() != null) {
                        cv.put(ContactsContract.CommonDataKinds.Organization.TYPE, org.getDivision());
                        if (org.getCompany() != null)
                            cv.put(ContactsContract.CommonDataKinds.Organization.COMPANY, org.getCompany());
                        if (org.getDepartment() != null)
                            cv.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, org.getDepartment());
                        if (org.getJobDescription() != null)
                            cv.put(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, org.getJobDescription());
                        if (org.getLocation() != null)
                            cv.put(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, org.getLocation());

                        if (org.getPhoneticName() != null)
                            cv.put(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, org.getPhoneticName());
                        if (org.getPhoneticCompany() != null)
                            cv.put(ContactsContract.CommonDataKinds.Organization.SYMBOL, org.getPhoneticCompany());
                        if (org.getTitle() != null)
                            cv.put(ContactsContract.CommonDataKinds.Organization.TITLE, org.getTitle());

                        if (org.getTicker() != null)
                            cv.put(ContactsContract.CommonDataKinds.Organization.LABEL, org.getTicker());
                        if (rawContactUpdate && isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, strrawContactID);
                        else if (isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, c.getNickname());

                        cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

                        if (isRawid) {

                            String selection = ContactsContract.CommonDataKinds.Organization._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
                            String[] selectionArgs = new String[]{org.getCostCenter().trim(), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

                            ContentProviderOperation ops = ContentProviderOperation.newUpdate(dataUri)
                                    .withValues(cv)
                                    .withSelection(selection, selectionArgs).build();

                            pendingOps.add(ops);

                        } else {
                            //If no RawContact is present insert one raw contact with values as null
                            if (!rawContactsReady) {
                                ContentProviderOperation op = ContentProviderOperation.newInsert(
                                        ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .build();

                                pendingOps.add(op);
                                rawContactsReady = true;
                            }

                            ContentProviderOperation ops = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValues(cv).build();
                            pendingOps.add(ops);


                        }
                    }

                    parsuccess = true;

                }
            }
        } catch (Exception ex) {
            parsuccess = false;
        }
        return parsuccess;
    }

    /**
     * Queues phone rows for numbers with a non-null type code, storing the number in DATA1 and a
     * trimmed label in DATA3, which is Phone.LABEL. In update mode a non-blank extension value is
     * tried as an existing Data _id with the phone mimetype.
     */
    private boolean insertPhones(Contact c, boolean rawContactUpdate, String strrawContactID) {
        boolean isRawid = false;
        boolean parsuccess = false;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;

        try {

            ArrayList<PhoneNumber> contactNumbers = c
                    .getPhoneNumbers();
            if (contactNumbers != null) {
                int iNumberCount = contactNumbers
                        .size();
                for (int iCounter = 0; iCounter < iNumberCount; iCounter++) {
                    PhoneNumber contactNumber = contactNumbers
                            .get(iCounter);
                    isRawid = false;
                    if (rawContactUpdate) {
                        if (contactNumber.getExtension() != null
                                && contactNumber.getExtension()
                                .trim().length() != 0) {
                            String[] rawContaquery = new String[]{"_id"};
                            String strQueryCont = "_id == ? and mimetype == ?";
                            Cursor rawContactopCur = getApplicationContext()
                                    .getContentResolver()
                                    .query(dataUri,
                                            rawContaquery,
                                            strQueryCont,
                                            new String[]{contactNumber.getExtension().trim(), "vnd.android.cursor.item/phone_v2"}, null);
                            if (rawContactopCur != null
                                    && rawContactopCur
                                    .getCount() > 0) {

                                isRawid = true;
                            }
                            rawContactopCur.close();
                        }
                    }
                    ContentValues cv = new ContentValues();


                    if (contactNumber.getTypeCode() != null) {

                        cv.put(Phone.TYPE, contactNumber.getTypeCode());
                        cv.put(ContactsContract.Data.DATA1, contactNumber.getNumber());
                        if (contactNumber.getLabel() != null)
                            cv.put(Phone.DATA3, contactNumber.getLabel().trim());
                        if (rawContactUpdate && isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, strrawContactID);
                        else if (isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, c.getNickname());
                        cv.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);

                        if (isRawid) {
                            String selection = Phone._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
                            String[] selectionArgs = new String[]{contactNumber.getExtension().trim(), Phone.CONTENT_ITEM_TYPE};

                            ContentProviderOperation ops = ContentProviderOperation.newUpdate(dataUri)
                                    .withValues(cv)
                                    .withSelection(selection, selectionArgs).build();
                            pendingOps.add(ops);

                        } else {
                            //If no RawContact is present insert one raw contact with values as null
                            if (!rawContactsReady) {
                                ContentProviderOperation op = ContentProviderOperation.newInsert(
                                        ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .build();

                                pendingOps.add(op);
                                rawContactsReady = true;
                            }

                            ContentProviderOperation ops = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValues(cv).build();
                            pendingOps.add(ops);
                        }

                    }

                    parsuccess = true;

                }
            }
        } catch (Exception ex) {
            parsuccess = false;
        }
        return parsuccess;

    }

    /**
     * Reads each photo named by the contact's InstantMessage labels from the zip, decodes it to a
     * Bitmap and recompresses it as PNG at quality 100 into a PHOTO row. Unlike the other helpers,
     * it keeps its own operations list and applies it right after each photo instead of queuing
     * into pendingOps. Labels of "noimage" and entries the zip cannot open produce no row.
     */
    private boolean insertPhotos(Contact c, boolean rawContactUpdate, String strrawContactID) {

        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        boolean isRawid = false;
        boolean parsuccess = false;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;

        try {
            ArrayList<InstantMessage> photos = c.getInstantMessages();
            if (photos != null) {

                InstantMessage photo = null;
                int iPhotosCount = photos.size();
                for (int iCounter = 0; iCounter < iPhotosCount; iCounter++) {
                    photo = photos.get(iCounter);
                    isRawid = false;
                    if (rawContactUpdate) {
                        if (photo.getLabel() != null
                                && photo.getLabel()
                                .trim().length() != 0) {
                            String imageid = photo.getLabel();
                            // The label is a file name, and the part before its last dot is tried
                            // as an existing Data _id with the photo mimetype.
                            if (imageid.contains(".")) {
                                //Extracting contact ID from the file name
                                imageid = imageid.substring(0,
                                        imageid.lastIndexOf("."));
                            }

                            String[] rawContaquery = new String[]{"_id"};
                            String strQueryCont = "_id == ? and "
                                    + ContactsContract.Data.MIMETYPE
                                    + " == ?";
                            Cursor rawContactopCur = getApplicationContext()
                                    .getContentResolver()
                                    .query(dataUri,
                                            rawContaquery,
                                            strQueryCont,
                                            new String[]{imageid.trim(), Photo.CONTENT_ITEM_TYPE}, null);
                            if (rawContactopCur != null
                                    && rawContactopCur
                                    .getCount() > 0) {

                                isRawid = true;
                            }
                            rawContactopCur.close();
                        }
                    }


                    ContentValues cv = new ContentValues();

                    if (photo.getLabel() != null) {
                        if (!photo.getLabel().equals("noimage")) {


                            InputStream ins = null;
                            try {
                                // An entry that cannot be opened leaves ins null, so that photo is
                                // skipped without an error.
                                ins = photoFetcher
                                        .openEntry(photo.getLabel());

                            } catch (Exception e) {
                            }


                            if (ins != null) {
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeStream(ins);

                                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                                    byte[] imageData = out.toByteArray();

                                    cv.put(Photo.PHOTO, imageData);
                                    if (rawContactUpdate && isRawid == false)
                                        cv.put(ContactsContract.Data.RAW_CONTACT_ID, strrawContactID);
                                    else if (isRawid == false)
                                        cv.put(ContactsContract.Data.RAW_CONTACT_ID, c.getNickname());
                                    cv.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);


                                    if (isRawid) {
                                        String selection = Photo._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
                                        String[] selectionArgs = new String[]{photo.getService().trim(), Photo.CONTENT_ITEM_TYPE};

                                        ContentProviderOperation ops = ContentProviderOperation.newUpdate(dataUri)
                                                .withValues(cv)
                                                .withSelection(selection, selectionArgs).build();
                                        operations.add(ops);

                                    } else {
                                        //If no RawContact is present insert one raw contact with values as null
                                        if (!rawContactsReady) {
                                            ContentProviderOperation op = ContentProviderOperation.newInsert(
                                                    ContactsContract.RawContacts.CONTENT_URI)
                                                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                                    .build();

                                            operations.add(op);
                                            rawContactsReady = true;
                                        }

                                        ContentProviderOperation ops = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                .withValues(cv).build();
                                        operations.add(ops);


                                    }
                                } catch (Exception e) {
                                    // A decode or compression failure, such as a null Bitmap, sets
                                    // the result false and moves to the next photo; a later photo
                                    // that succeeds sets it true again. finally still closes the
                                    // stream.
                                    parsuccess = false;
                                    continue;
                                } finally {
                                    try {
                                        ins.close();
                                    } catch (IOException e) {
                                    }
                                }

                                int operationsCount = operations.size();
                                if (operationsCount > 0) {
                                    try {
                                        // A failed batch is ignored, and the loop goes on with the
                                        // next photo.
                                        getApplicationContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                                    } catch (Exception e) {
                                    }

                                }
                            }

                            parsuccess = true;
                        }
                    }


                }
            }
        } catch (Exception ex) {
            parsuccess = false;
        }
        return parsuccess;


    }


    /**
     * Writes a status word to the download database together with the path's sync flag. It then
     * mirrors the status in the task map label when the path has an entry.
     */
    private void updateTaskStatus(String fullPath, String result) {

        String isSyncFile = syncFiles.get(fullPath);
        Utility.updateDownloadFileStatus(fullPath, result, getApplicationContext(), isSyncFile);

        if (downloadTasks.containsKey(fullPath)) {
            downloadTasks.get(fullPath).setLabel(result);
        }
    }

    /**
     * Clears running and currentPath and writes "finished" to the database and the task label.
     * Unlike markFailed it keeps the task entry and sends no progress broadcast, so getTaskStatus
     * goes on reporting "finished".
     */
    private void markFinished(String result, String strFullPath) {
        running = false;
        currentPath = "";
        updateTaskStatus(strFullPath, "finished");
    }

    /**
     * Prepares the task entry for one path and runs startRestore on this worker thread. It stops
     * early for a null path or a set cancel flag. For an SMS restore while another app is the
     * default SMS app, it toasts and marks the task finished without restoring, leaving
     * resultStatus empty so doWork reports failure.
     */
    @SuppressLint("NewApi")
    private void enqueueRestore(String fullPath) {
        notifier = RestoreNotification.getInstance();
        // The sync flag is read before the early return and stored only the first time this path
        // is seen.
        String isSyncFile = new DbDownloadInfo(getApplicationContext()).getSyncValueDownloadFilePath("new");

        if (fullPath == null || cancelled) return;

        String parent = fullPath.substring(0,
                fullPath.lastIndexOf(fullPath.substring(fullPath.lastIndexOf("/") + 1)) - 1);
        String fileName = parent.substring(parent.lastIndexOf("/") + 1);


        // currentPath and the task entry are set before the restore, so cancelRestore and the
        // status getters can find this path while it runs.
        currentPath = fullPath;
        attempts++;


        CountedLabel cl = downloadTasks.get(fullPath);

        // A new entry starts at count 0 with an empty label; an existing entry from an earlier
        // attempt is kept.
        if (cl == null) {

            downloadTasks.put(fullPath, new CountedLabel(0, ""));

        }

        if (!syncFiles.containsKey(fullPath))
            syncFiles.put(fullPath, isSyncFile);

        // notifier is set above, before startRestore, which updates the same notification when the
        // restore ends.
        notifier.showProgress(getApplicationContext());
        running = true;
        if (fullPath.contains("sms.xml")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
            String ibackupSmsApp = getApplicationContext().getPackageName();

            // A null default SMS package lets the restore continue to startRestore.
            if (defaultSmsApp != null && !defaultSmsApp.equals(ibackupSmsApp)) {

                if (Utility.hasPhoneService(getApplicationContext())) {
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putString(
                            "result",
                            getApplicationContext()
                                    .getResources()
                                    .getString(
                                            R.string.MESG_MAKE_IBACKUP_DEFAULT_TO_RESTORESMS_GOTO));
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                } else {
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putString(
                            "result",
                            getApplicationContext()
                                    .getResources()
                                    .getString(
                                            R.string.NO_SIM_CARD_SMS));
                    message.setData(bundle);
                    messageHandler.sendMessage(message);
                }

                markFinished("SUCCESS", fullPath);
                return;
            }

        }
        // the version the restore was queued with (a picked older version, or the listed one)
        HashMap<String, String> queued = new DbDownloadInfo(getApplicationContext()).getFileDetailsForPath(fullPath, "started");
        // An empty version is sent when no "started" row exists for the path.
        startRestore(fullPath, queued == null ? "" : queued.get("downloadfileversion"));

    }


    /**
     * Queues website rows for entries with a non-null type, storing the URL in DATA1. In update
     * mode a non-blank label value is tried as an existing Data _id with the website mimetype to
     * choose update over insert.
     */
    private boolean insertWebsites(Contact c, boolean rawContactUpdate, String strrawContactID) {
        boolean isRawid = false;
        boolean parsuccess = false;
        Uri dataUri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<UrlEntry> websites = c
                    .getUrls();
            if (websites != null) {
                int iWebsitesCount = websites
                        .size();
                for (int iCounter = 0; iCounter < iWebsitesCount; iCounter++) {

                    UrlEntry website = websites
                            .get(iCounter);

                    isRawid = false;
                    if (rawContactUpdate) {
                        if (website.getLabel() != null
                                && website.getLabel()
                                .trim().length() != 0) {
                            String[] rawContaquery = new String[]{"_id"};
                            String strQueryCont = "_id == ? and mimetype == ?";
                            Cursor rawContactopCur = getApplicationContext()
                                    .getContentResolver()
                                    .query(dataUri,
                                            rawContaquery,
                                            strQueryCont,
                                            new String[]{website.getLabel().trim(), "vnd.android.cursor.item/website"}, null);
                            if (rawContactopCur != null
                                    && rawContactopCur
                                    .getCount() > 0) {

                                isRawid = true;
                            }
                            rawContactopCur.close();
                        }
                    }

                    ContentValues cv = new ContentValues();
                    if (website.getType() != null) {
                        cv.put(Website.TYPE, website.getType());
                        cv.put(Website.DATA1, website.getUrl());

                        if (rawContactUpdate && isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, strrawContactID);
                        else if (isRawid == false)
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, c.getNickname());

                        cv.put(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
                        if (isRawid) {
                            String selection = Website._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
                            String[] selectionArgs = new String[]{website.getLabel().trim(), Website.CONTENT_ITEM_TYPE};

                            ContentProviderOperation ops = ContentProviderOperation.newUpdate(dataUri)
                                    .withValues(cv)
                                    .withSelection(selection, selectionArgs).build();

                            pendingOps.add(ops);

                        } else {
                            //If no RawContact is present insert one raw contact with values as null
                            if (!rawContactsReady) {
                                ContentProviderOperation op = ContentProviderOperation.newInsert(
                                        ContactsContract.RawContacts.CONTENT_URI)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                        .build();

                                pendingOps.add(op);
                                rawContactsReady = true;
                            }

                            ContentProviderOperation ops = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValues(cv).build();
                            pendingOps.add(ops);


                        }
                    }

                    parsuccess = true;

                }
            }
        } catch (Exception ex) {
            parsuccess = false;
        }
        return parsuccess;


    }


    /**
     * Deletes children before their directory, since a directory must be empty before it can be
     * deleted. If listFiles returns null, the exception is printed and that directory is left in
     * place.
     */
    private void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null path or a missing file is ignored.
     */
    private void deleteFile(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }

        }
    }

    /**
     * Asks the media scanner to index the file at location through a broadcast carrying its file
     * Uri. A failure is only printed.
     */
    private void scanMediaFile(String baseFileName, String location) {
        try {
            final File file = new File(location);
            Intent mediaScanIntent = new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

            final Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            getApplicationContext().sendBroadcast(mediaScanIntent);
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Fetches a special export whole into output/fileName. Shared files go through
     * downloadRestoreOnline; others use the account credentials with openContactsConnection.
     * Returns "SUCCESS", the server's error text, "Unable to download the file", or "No Internet
     * Connection" for any other exception.
     */
    private String downloadRestoreFile(String fileName, String parentDir,
                                       String input, String version, String output) {
        String unableStr = "No Internet Connection";
        if (new DbDownloadInfo(getApplicationContext()).isSharefile(input)) {
            unableStr = downloadRestoreOnline(fileName, parentDir, input,
                    version, output);
        } else {

            // A newly created folder gets no .nomedia marker. An existing folder gets one, which
            // keeps media scanners from indexing its files.
            File file = new File(output);
            if (!file.exists()) {
                file.mkdirs();
            } else {
                File noMediaFile = new File(output + "/" + ".nomedia");

                if (!noMediaFile.exists()) {
                    try {
                        noMediaFile.createNewFile();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }

            if (prefs == null)
                prefs = AppPreferences.getPreferences();

            String strUname = prefs.getString("username", "");
            String strPwd = prefs.getString("password", "");

            String strEncPwd = prefs.getString("encpassword", "");
            String strDecPwd = strEncPwd;
            if (strEncPwd != null && !strEncPwd.equalsIgnoreCase("")) {
                strDecPwd = Utility.decryptPassword(getApplicationContext(), strEncPwd);
            }

            String strServerName = prefs.getString("servername", "");
            String URL = "https://" + strServerName + "/sc/evs/downloadFile";

            BufferedInputStream bis = null;

            FileOutputStream fos = null;

            InputStream is = null;

            try {

                is = openContactsConnection(URL, strUname, strPwd, fileName, input,
                        version, strDecPwd);

                bis = new BufferedInputStream(is);

                // An error body is parsed as in downloadFile, but nothing is wiped: the text is
                // returned, with the credential message reworded.
                if (restoreStatus.equalsIgnoreCase("ERROR")) {

                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int i;
                    // read bytes from stream, and store them in buffer
                    while ((i = is.read(buffer)) >= 0) {
                        // Writes bytes from byte array (buffer) into output
                        // stream.
                        bo.write(buffer, 0, i);
                    }
                    String responseStr = new String(bo.toByteArray(), "UTF-8");
                    if (responseStr.trim().equals("")) {
                        unableStr = "Server not responding";
                    } else {
                        XmlResponseHandler resParser = new XmlResponseHandler(
                                8, getApplicationContext());
                        resParser.parseString(responseStr);
                        String restoreErrStr = resParser.getErrorMessage();

                        if (restoreErrStr.equalsIgnoreCase("invalid username or password"))
                            unableStr = "Enter a valid username/email or password to access your account";
                        else
                            unableStr = restoreErrStr;
                    }

                    return unableStr;
                }


                try {
                    String outputFile = file + "/" + fileName;
                    // The output is opened without append, so an earlier copy is overwritten. If
                    // opening fails, fos stays null and the first write throws into the generic
                    // catch.
                    fos = new FileOutputStream(outputFile);

                } catch (Exception e) {
                }

                // Download data from stream

                byte[] fileBytes = new byte[1024];
                int numRead = 0;

                while ((numRead = bis.read(fileBytes)) > 0) {
                    fos.write(fileBytes, 0, numRead);
                }

                is.close();
                bis.close();
                fos.close();
                unableStr = "SUCCESS";

            } catch (FileNotFoundException ex) {
                unableStr = "Unable to download the file";

            } catch (Exception ex) {

            } finally {
                try {
                    is.close();
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

        return unableStr;
    }

    /**
     * Fetches a shared special export whole into output/fileName, using the share cookie. An error
     * body returns its text, except that a server-address error starts reauthenticate and returns
     * "". Because openShareConnection returns null instead of throwing, a failed connection
     * surfaces in the reads below and is reported as "Operation failed.Try again.".
     */
    private String downloadRestoreOnline(String fileName, String parentDir,
                                         String input, String version, String output) {

        String unableStr = "";

        File file = new File(output);
        if (!file.exists()) {
            file.mkdirs();
        } else {
            File noMediaFile = new File(output + "/" + ".nomedia");

            if (!noMediaFile.exists()) {
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }


        InputStream is = null;
        BufferedInputStream bis = null;


        FileOutputStream fos = null;

        String strShareServerName = "";
        String strCookie = "";

        if (prefs == null)
            prefs = AppPreferences.getPreferences();

        strShareServerName = prefs.getString("shareevsserver", "");
        strCookie = prefs.getString("sharecookie", "");

        String URL = "https://" + strShareServerName + "/sc/evs/downloadFile";


        try {

            is = openShareConnection(URL, strCookie, input, version);
            bis = new BufferedInputStream(is);
            if (restoreStatus.equalsIgnoreCase("ERROR")) {

                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int i;
                // read bytes from stream, and store them in buffer
                while ((i = is.read(buffer)) >= 0) {
                    // Writes bytes from byte array (buffer) into output
                    // stream.
                    bo.write(buffer, 0, i);
                }
                String responseStr = new String(bo.toByteArray(), "UTF-8");
                if (responseStr.trim().equals("")) {
                    unableStr = "Server not responding";

                } else {

                    XmlResponseHandler resParser = new XmlResponseHandler(
                            8, getApplicationContext());
                    resParser.parseString(responseStr);
                    String restoreErrStr = "";
                    restoreErrStr = resParser.getErrorMessage();

                    if (restoreErrStr
                            .equalsIgnoreCase("invalid username or password")) {
                        unableStr = "Enter a valid username/email or password to access your account";
                    } else if (restoreErrStr.indexOf("INVALID SERVER ADDRESS") != -1) {
                        reauthenticate();

                    } else
                        unableStr = restoreErrStr;
                }
                return unableStr;
            }


            try {
                String outputFile = file + "/" + fileName;
                fos = new FileOutputStream(outputFile);

            } catch (Exception e) {
            }

            byte data[] = new byte[1024];

            int count;

            while ((count = bis.read(data)) > 0) {


                fos.write(data, 0, count);
            }

            is.close();
            bis.close();
            fos.close();
            unableStr = "SUCCESS";


        } catch (ClientProtocolException e) {
            unableStr = "Protocol not working(401 Unauthorised.) ";

        } catch (MalformedURLException e) {
            unableStr = "Invalid Url";

        } catch (ProtocolException e) {
            unableStr = "Protocol not working(2000 Connection failed.) ";

        } catch (FileNotFoundException e) {
            unableStr = "Unable to download the file";

        } catch (Exception e) {
            unableStr = "Operation failed.Try again.";

        } finally {
            try {
                is.close();
                fos.close();
            } catch (Exception e1) {
            }

        }

        return unableStr;

    }


    /**
     * Tries the legacy calendar authority first and com.android.calendar second with the given
     * path suffix, returning the first cursor or null. Only IllegalArgumentException is caught
     * here; other exceptions reach the caller, which must also close the cursor.
     */
    private Cursor queryCalendar(String[] projection, String where, String incompleteUri) {
        Uri calendarsUri;
        Cursor calendarsCusor = null;

        calendarsUri = Uri.parse("content://calendar/" + incompleteUri);
        try {
            calendarsCusor = getApplicationContext().getContentResolver()
                    .query(calendarsUri, projection, where, null, null);
        } catch (IllegalArgumentException e) {
        }


        if (calendarsCusor == null) {

            calendarsUri = Uri.parse("content://com.android.calendar/" + incompleteUri);
            try {
                calendarsCusor = getApplicationContext().getContentResolver().query(calendarsUri, projection, where, null, null);
            } catch (IllegalArgumentException e) {
            }

        }
        return calendarsCusor;
    }


    /**
     * Inserts one event into calendar id 1 and then its reminders. When the export comes from this
     * device's own folder, an event whose _id already exists and is not deleted is skipped. A
     * missing start time becomes 24 hours from now, 86,400,000 ms ahead. The recurrence rule is
     * copied as is, or built from the frequency code, interval, weekdays and month day.
     */
    @SuppressLint("InlinedApi")
    private void insertCalendarEvent(CalendarInfo event) {

        event.getAccountName().equalsIgnoreCase("Phone Calendar");

        ContentValues values = new ContentValues();
        String[] projection = new String[]{"_id"};

        Cursor c = null;

        // skip the event if its id already exists in the calendar
        try {

            // The id is quoted with sqlEscapeString, so any value is compared as a literal.
            String where = "_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(event.getEventID())) + " AND deleted=0";
            if (parentDir.contains(Utility.getDeviceLabel(getApplicationContext()))) {
                c = queryCalendar(projection, where, "events");
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.close();
                        return;
                    }
                }
                c.close();
            }
        } catch (Exception e) {
        }

        values.put(Events.CALENDAR_ID, "1"); // calendar id 1 is used
        values.put(Events.TITLE, event.gettitle());
        values.put(Events.DESCRIPTION, event.getDescription());
        values.put(Events.EVENT_LOCATION, event.getEventLocation());
        values.put(Events.EVENT_TIMEZONE, event.geteventTimezone());

        if (event.getStartTime() == null)
            values.put(Events.DTSTART, System.currentTimeMillis() + 24 * 60
                    * 60 * 1000);
        else
            values.put(Events.DTSTART, event.getStartTime());

        values.put(Events.DTEND, event.getEndTime());

        // recurrence rule as per RFC2445
        if (event.getRrule() != null) {
            String strrecurrule = event.getRrule();
            values.put(Events.RRULE, strrecurrule);
        } else if (event.getFreq() != null) {
            // Codes 0 to 3 map to DAILY, WEEKLY, MONTHLY and YEARLY, and any other code leaves
            // FREQ empty. For example, code 1 with interval 2 and weekday "MO" builds
            // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO;".
            int recurrencetype = event.getFreq().intValue();
            String freq = "";
            String times = "";
            switch (recurrencetype) {
                case 0: {
                    freq = "DAILY" + ";"; //FREQ=DAILY
                    break;
                }
                case 1: {
                    freq = "WEEKLY" + ";"; //FREQ=WEEKLY
                    break;
                }
                case 2: {
                    freq = "MONTHLY" + ";"; //FREQ=MONTHLY
                    break;
                }
                case 3: {
                    freq = "YEARLY" + ";"; //FREQ=YEARLY
                    break;
                }

                default:
                    freq = ";";
                    break;
            }
            // Each optional part is appended with its own trailing semicolon, in the order
            // interval, weekdays, month day.
            if (event.getInterval() != null) {
                String interval = "INTERVAL=";
                interval = interval + event.getInterval() + ";";
                times = times + interval;

            }
            if (event.getByDay() != null) {
                String BYDAY = "BYDAY=";
                BYDAY = BYDAY + event.getByDay() + ";";
                times = times + BYDAY;

            }

            if (event.getByDate() != null) {
                String BYMONTHDAY = "BYMONTHDAY=";
                BYMONTHDAY = BYMONTHDAY + event.getByDate() + ";";

                times = times + BYMONTHDAY;
            }
            freq = "FREQ=" + freq + times;
            values.put(Events.RRULE, freq);
        }
        values.put(Events.ALL_DAY, event.getAllDay());
        // Every restored event is flagged as having an alarm, whether or not reminders follow.
        values.put(Events.HAS_ALARM, 1);

        // getCalendarUriPrefix probes the providers again for each insert.
        Uri eventsUri = Uri.parse(getCalendarUriPrefix() + "events");

        Uri eventUri = getApplicationContext().getContentResolver().insert(
                eventsUri, values);

        if (event.getReminderMin() != null && event.getReminderMin().size() > 0) {
            ArrayList<String> reminders = event.getReminderMin();
            event.getReminderMethod();

            int iRemindersCount = reminders.size();
            for (int iCounter = 0; iCounter < iRemindersCount; iCounter++) {
                ContentValues addreminder = new ContentValues();

                // The new event id is the last segment of the Uri returned by the insert.
                addreminder.put(Reminders.EVENT_ID, Long.parseLong(eventUri
                        .getLastPathSegment()));
                addreminder.put(Reminders.METHOD, Reminders.METHOD_DEFAULT);
                // Stored reminder values are divided by 60, so "900" becomes 15 minutes. Integer
                // division drops any remainder, so "90" gives 1.
                addreminder.put(Reminders.MINUTES,
                        Integer.valueOf(reminders.get(iCounter)) / 60);
                Context ctx = getApplicationContext();
                Uri remindersUri = Uri.parse(getCalendarUriPrefix() + "reminders");

                ctx.getContentResolver().insert(remindersUri,
                        addreminder);

            }
        }


    }

    //Insert Calllogs from here
    private String insertCallLogs(Hashtable<Integer, CallLogInfo> callLogs) {

        // One ContentValues is reused and cleared per row, so no field leaks from the previous
        // entry.
        ContentValues values = new ContentValues();
        // Entries are read by index 0 to size minus 1, so the parser's keys must run contiguously
        // from 0. An empty table returns "SUCCESS" without touching the folder.
        int totalCount = callLogs.size();

        if (totalCount > 0) {
            for (int i = 0; i < totalCount; i++) {

                // stop the process if the restore was cancelled
                stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
                if (stopped || cancelled) {

                    return "CANCELLED";
                }

                CallLogInfo calllog = callLogs.get(i);

                values.clear();
                // The backed-up call log _id is written too, so the row keeps its original id.
                values.put(CallLog.Calls._ID, calllog.getEventID());
                values.put(CallLog.Calls.TYPE, calllog.getCallLogType());

                // The literal name "Unknown" is stored as a null cached name.
                values.put(
                        CallLog.Calls.CACHED_NAME,
                        calllog.getName()
                                .equals("Unknown") ? (String) null : calllog
                                .getName());
                values.put(CallLog.Calls.NUMBER, calllog.getNumber());

                values.put(
                        CallLog.Calls.DATE,
                        new java.util.Date(calllog.getDate())
                                .getTime());

                values.put(CallLog.Calls.DURATION, calllog.getDuration());

                getApplicationContext().getContentResolver().insert(
                        CallLog.Calls.CONTENT_URI, values);

            }

            // After all rows are written, the destination folder is deleted when its path contains
            // "Call Logs".
            File file = new File(backupFolder);

            if (backupFolder.indexOf("Call Logs") != -1) {


                if (file.exists()) {
                    deleteRecursive(file);
                }
            }
        }


        return "SUCCESS";
    }

    //Restore Sms from here
    private String restoreSms(String fileName, String parentDir,
                              String input, String version, String output) {
        String unableStr = "No Internet Connection";
        boolean inserted = false;

        List<List<SmsEntry>> smslist = new ArrayList<List<SmsEntry>>();

        // A download error does not pass its text on. Without "SUCCESS" nothing is inserted, and
        // the method returns "FAIL" unless a cancel was recorded.
        unableStr = downloadRestoreFile(fileName, parentDir, input, version,
                output);

        stopped = UtilityWorkManager.isWorkCancelled(getApplicationContext(), fullPath);
        if (!stopped && !cancelled) {
            if (unableStr.equalsIgnoreCase("SUCCESS")) {

                try {
                    SmsXmlParser handler = new SmsXmlParser(null);

                    File file = new File(output + "/" + fileName);

                    // Conversations are parsed, then sorted newest first by sortByDate before
                    // insertSms walks them.
                    handler.parse(file);
                    smslist = handler.getConversations();
                    smslist = sortByDate(smslist);

                    // delete the downloaded file
                    if (file.exists() && output.indexOf("SMS") != -1) {
                        file.delete();

                        File fileDel = new File(output);
                        deleteRecursive(fileDel);
                    }


                } catch (Exception e) {

                }

                if (smslist.size() > 0)
                    inserted = insertSms(smslist);
            }

            // insertSms refreshes stopped, so a false result after a cancel returns "CANCELLED"
            // rather than "FAIL".
            if (inserted)
                return "SUCCESS";
            if (!stopped && !cancelled)
                return "FAIL";
        }
        return "CANCELLED";
    }

    // Check whether the sms already exists in the phone. If it exists, the same message is not restored.
    public boolean smsExists(String time, String m) {
        // Counts stored messages with exactly this date and body. The date goes into the clause
        // unquoted, so it must be numeric, while the body is quoted with sqlEscapeString. A failed
        // query is printed and reported as not existing.
        boolean res = false;
        Uri SMS_INBOX = Uri.parse("content://sms");
        Cursor c = null;

        String where = "date = " + time + " AND body = "
                + DatabaseUtils.sqlEscapeString(m);

        try {
            c = getApplicationContext().getContentResolver().query(SMS_INBOX, null,
                    where, null, null);
            if (c != null)
                if (c.getCount() > 0) {
                    res = true;
                } else {
                    res = false;
                }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return res;
    }

    //sort the sms group by latest
    public List<List<SmsEntry>> sortByDate(List<List<SmsEntry>> smsList) {
        // Bubble-sorts the conversations in place, newest first, by the date of each
        // conversation's first entry, making one full pass per conversation. For example, first
        // dates 5, 9, 7 become 9, 5, 7 and then 9, 7, 5 in the first pass. Pairs where either
        // conversation is empty, or a date does not parse, are left as they are. Returns the same
        // list object.
        try {
            for (int j = 0; j < smsList.size(); j++) {
                for (int i = 0; i < smsList.size() - 1; i++) {
                    try {
                        if (smsList.get(i).size() > 0 && smsList.get(i + 1).size() > 0) {
                            long iprev_date = Long.parseLong(smsList.get(i).get(0).date);
                            long inext_date = Long.parseLong(smsList.get(i + 1).get(0).date);

                            if (iprev_date < inext_date) {
                                List<SmsEntry> backuptemp = smsList.get(i + 1);

                                // The swap uses remove and add at the same indexes, so the list
                                // size never changes.
                                smsList.remove(i + 1);
                                smsList.add(i + 1, smsList.get(i));
                                smsList.remove(i);
                                smsList.add(i, backuptemp);

                            }
                        }
                    } catch (Exception e) {

                    }


                }
            }
        } catch (Exception e) {

        }
        return smsList;

    }

    /**
     * Reads the remote path from the "fullpath" input and restores it only when the user is not
     * logged out and a network is available. resumeDownloads is called either way, so the
     * remaining queue continues. The worker succeeds only when resultStatus is "SUCCESS" or
     * "CANCELLED"; a skipped restore leaves it "" and reports failure.
     */
    @Override
    public ListenableWorker.Result doWork() {

        fullPath = getInputData().getString("fullpath");
        prefs = AppPreferences.getPreferences();

        if (!com.dordero.android.ibackup.activity.util.Utility.getLogout() && Utility.isNetworkAvailable(getApplicationContext())) {
            enqueueRestore(fullPath);
        }


        UtilityWorkManager.resumeDownloads(getApplicationContext());
        if (resultStatus != null && !resultStatus.isEmpty() && (resultStatus.equalsIgnoreCase("SUCCESS") || resultStatus.equalsIgnoreCase("CANCELLED"))) {
            return ListenableWorker.Result.success();
        } else
            return ListenableWorker.Result.failure();
    }


}
