/*
 * Backs up the device's calendar events: it reads events and their reminders from the Calendar
 * content provider, writes them to events.xml, zips that file and uploads it to the user's server
 * as an HTTPS multipart POST. Before uploading, it asks the server whether a file with the same
 * MD5 already exists. startCalendarHandling is the entry point and runs generation, the existence
 * check, the upload and handleResult in that order. Lazily filled fields (settings, root, dir,
 * strXmlUploadPath) are shared by all steps, and the cancel flag held in UtilityBackupAll is
 * polled through checkStatus at each stage. The inner NotificationHelper drives the progress
 * notification, while showNotification and sendBroadcastForProgress report the outcome and move
 * the backup chain on.
 */
package com.dordero.android.ibackup.activity.workmanager;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.phone.CalendarInfo;
import com.dordero.android.ibackup.activity.phone.Compress;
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
import java.util.Date;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import permissions.dispatcher.PermissionUtils;

public class OnCalendarUploadClass {
    /**
     * Context used for providers, preferences and notifications; set in the constructor and used
     * by every method, including those that also receive a context argument.
     */
    private Context mContext;
    /**
     * Remote folder of the form "/" + model/id + "/Calendar/", built by whichever method needs it
     * first; server requests append "calendar.xml" to it.
     */
    private String strXmlUploadPath = null;
    /**
     * root is external storage; dir is root/Android/data/<package>/calendar, the working folder
     * holding events.xml and <deviceId>.zip, filled lazily by the first method that needs it.
     */
    private File dir, root;
    /**
     * Present only while Calendar is the current backup; handleResult sets it back to null after
     * completed().
     */
    private NotificationHelper mNotificationHelper;
    /**
     * hasSelfPermissions must find all four granted, or no calendar query runs.
     */
    private String[] calendarPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR};
    private WifiManager wifiManager;
    private WifiManager.WifiLock _wifiLock;
    /**
     * Byte size of the zip being uploaded, set in uploadToServer before streaming and used by
     * publishProgress as the 100% mark.
     */
    private long contentLength;
    /**
     * The "IBackupPrefFile" preferences holding credentials, server name and the name of the
     * backup currently running.
     */
    private SharedPreferences settings;
    /**
     * Bound to the main looper so that toasts requested from the worker thread run on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * constructor of OnCalendarUploadClass class which shows the progress notification
     * when calendar is the current backup
     */
    public OnCalendarUploadClass(Context context) {
        // The field starts as null on a new instance, so the given context is always stored here.
        if (mContext == null) {
            mContext = context;
        }
        if (settings == null) {
            settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        }
        String strCurrentTab = "";
        // The progress notification is posted only when "currentbackup" is Calendar (case
        // ignored); other running backups get no calendar progress bar.
        strCurrentTab = settings.getString("currentbackup", "");
        if (strCurrentTab.equalsIgnoreCase("Calendar")) {
            if (mNotificationHelper == null) {
                mNotificationHelper = new NotificationHelper(this.mContext);
            }
            mNotificationHelper.createNotification();
        }
    }

    /**
     * method which start the calendar backup
     */
    public void startCalendarHandling(Context context) {
        Log.i("CalendarService", "--------------> in startCalendarHandling() in Thread: " + Thread.currentThread().getName());
        String strResult = null;
        // This editor is used only on the permission-denied path below.
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("IBackupPrefFile", 0).edit();
        // Without the permissions the result becomes the localized permission_denied string, which
        // the branch further down compares against to take the early exit.
        if (PermissionUtils.hasSelfPermissions(context, calendarPermissions)) {
            strResult = generateCalendarXmlForUpload(context);
        } else {
            strResult = mContext.getApplicationContext().getResources().getString(R.string.permission_denied);
        }
        // Only SUCCESS from XML generation leads to the server; any other value (for example "No
        // Calendar Events found" or "FAIL") goes straight to handleResult.
        if (strResult.equalsIgnoreCase("SUCCESS")) {
            // The existence check runs before the cancel re-check; an existing file with the same
            // hash skips the upload.
            boolean fileExist = isFileExist();
            if (!checkStatus()) {
                if (fileExist) {
                    // A server-side match means nothing changed; handleResult and showNotification
                    // treat this value as "up to date", not as a failure.
                    strResult = "FILE ALREADY EXISTS";
                } else {
                    strResult = startCalendarUpload();
                }
            } else {
                strResult = "Upload Cancelled";
            }
        } else if (strResult.equalsIgnoreCase(mContext.getResources().getString(R.string.permission_denied))) {
            // Sets the flag that checkStatus reads, removes Calendar from the pending set, clears
            // progress notification 23456789 and marks calendar progress false, then returns
            // without handleResult, so no result notification or summary is sent.
            UtilityBackupAll.setCalendarStatus(true);
            UtilityBackupAll.removefromPrefSet(mContext.getApplicationContext(), "Calendar");
            UtilityBackupAll.clearNotification(mContext.getApplicationContext(), 23456789, "Calendar", 1);
            editor.putBoolean("backupProgressCalendar", false);
            editor.apply();
            return;
        }

        Log.i("CalendarService", "----------> strResult: " + strResult + " in Thread: " + Thread.currentThread().getName());
        if (strResult != null) {
            handleResult(strResult);
        }
    }

    /**
     * This will generate the calendar xml for manual and Auto backup
     */
    private String generateCalendarXmlForUpload(Context context) {
        // Returns "Upload Cancelled" without touching the provider if the flag is already set;
        // otherwise the result of startGeneratingCalendarXml.
        Log.i("CalendarService", "--------------> in generateCalendarXmlForUpload() in Thread: " + Thread.currentThread().getName());
        String strXmlResult = "";
        // Checked once before the provider is queried; the per-row loop in
        // startGeneratingCalendarXml checks again.
        boolean bCancel = checkStatus();
        if (!bCancel) {
            if (settings == null) {
                settings = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
            }
            String strCurrentTab = settings.getString("currentbackup", "");
            // If the constructor already created the helper, totalRequestUpdate re-posts a full
            // bar; otherwise the helper is created now with an empty bar.
            if (strCurrentTab.equalsIgnoreCase("Calendar")) {
                if (mNotificationHelper == null) {
                    mNotificationHelper = new NotificationHelper(context);
                    mNotificationHelper.createNotification();
                } else {
                    mNotificationHelper.totalRequestUpdate();
                }
            }
            // Yields SUCCESS, FAIL, "Upload Cancelled", "No Calendar Events found", or an empty
            // string when a number fails to parse.
            strXmlResult = startGeneratingCalendarXml(context);
        } else {
            // if user has cancelled the upload
            strXmlResult = "Upload Cancelled";
        }
        return strXmlResult;
    }

    /**
     * This will check whether calendar xml is file is already exists HashKey is same or not
     */
    private boolean isFileExist() {
        Log.i("CalendarService", "------------------> isFileExist() in Thread: " + Thread.currentThread().getName());
        boolean fileExist = false;
        if (strXmlUploadPath == null) {
            // Same formula as in startCalendarUpload and handleResult; whichever runs first stores
            // it in the field.
            strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/" + "Calendar" + "/";
        }
        if (settings == null) {
            settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        }
        String Uid = settings.getString("username", "");
        String RequestURL = "https://" + settings.getString("servername", "") + "/evs/uploadFile";
        // This is the MD5 stored by generateXml during this run, so the check must follow XML
        // generation.
        String hashkey = UtilityBackupAll.getHashkeyCalendar();
        // skip the server check if the backup was cancelled
        if (!checkStatus()) {
            // When cancelled, no request is made and false is returned; network errors also give
            // false, because only the reply text decides.
            fileExist = hitServerForFileExistCheck(RequestURL, strXmlUploadPath, hashkey, Uid);
        }
        return fileExist;
    }

    /**
     * This will check is user has cancelled the backup
     */
    private boolean checkStatus() {
        // The flag lives in UtilityBackupAll and is set to true by the permission-denied path
        // above; when it is set, sendBroadcastForProgress is also called with an empty result,
        // which moves the chain on while Calendar is current.
        boolean bCancel = UtilityBackupAll.getCalendarStatus();
        if (bCancel) {
            sendBroadcastForProgress(0, "");
            return true;
        }
        return false;
    }

    /**
     * This will upload the zipped calendar xml to the server
     */
    private String startCalendarUpload() {
        Log.i("CalendarService", "------------------> startCalendarUpload() in Thread: " + Thread.currentThread().getName());

        String strXmlResult = "";
        // The device id names the zip, so this path matches the one zipFile wrote to.
        String deviceId = Utility.getDeviceID(mContext);
        if (root == null) {
            root = Environment.getExternalStorageDirectory();
        }
        if (dir == null) {
            dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + mContext.getApplicationContext().getPackageName() + File.separator + "calendar");
        }
        // For example, a device id "abc" gives <dir>/abc.zip, and the name without the path is
        // "abc.zip".
        String strInputFileName = dir + File.separator + deviceId + ".zip";
        String strInputFileNameWithoutPath = strInputFileName.substring(strInputFileName.lastIndexOf(File.separator) + 1);

        if (strXmlUploadPath == null) {
            strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/" + "Calendar" + "/";
        }
        if (settings == null) {
            settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        }
        String Uid = settings.getString("username", "");
        String serverName = settings.getString("servername", "");
        String pwd = settings.getString("password", "");
        String pvtKey = settings.getString("encpassword", "");
        // A stored private key is decrypted only when non-empty; an empty key means uploadToServer
        // sends no pvtkey part.
        if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
            pvtKey = Utility.getDecryptedPvtKey(mContext, pvtKey);
        }
        String RequestURL = "https://" + serverName + "/evs/uploadFile";
        String strUploadedFileName = "";
        try {
            // The file name is URL-encoded for the multipart header; if UTF-8 is reported
            // unsupported, the name becomes empty.
            strInputFileNameWithoutPath = URLEncoder.encode(strInputFileNameWithoutPath, "UTF-8");
            strUploadedFileName = strInputFileNameWithoutPath;
        } catch (UnsupportedEncodingException unse) {
            unse.printStackTrace();
            strUploadedFileName = "";
        }
        String hashkeyCalendar = UtilityBackupAll.getHashkeyCalendar();
        // upload only if the backup was not cancelled
        if (!checkStatus()) {
            String proxyServer = "";
            proxyServer = UtilityWorkManager.getProxyDetails(mContext);
            // If any proxy is configured (not null, not "null", not empty), no upload is attempted
            // and "fail" is returned, which showNotification's case-insensitive FAIL branch
            // reports as a failed backup.
            if (proxyServer != null && !proxyServer.equalsIgnoreCase("null") && !proxyServer.isEmpty()) {
                strXmlResult = "fail";
            } else {
                strXmlResult = uploadToServer(RequestURL, strXmlUploadPath, strUploadedFileName, Uid, pwd, pvtKey, hashkeyCalendar, strInputFileName);
            }
        } else {
            strXmlResult = "Upload Cancelled";
        }
        return strXmlResult;
    }

    /**
     * This will delete the calendar working folder
     */
    private void deleteZipFile() {
        // Removes the whole calendar working folder, events.xml and the zip alike, not only the
        // zip; errors are printed and otherwise ignored.
        try {
            if (root == null) {
                root = Environment.getExternalStorageDirectory();
            }
            if (dir == null) {
                dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + mContext.getApplicationContext().getPackageName() + File.separator + "calendar");
            }
            deleteRecursive(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This will delete the particular file from folder
     *
     * @param fileOrDirectory folder path of file
     */
    private void deleteRecursive(File fileOrDirectory) {
        // Children are removed depth-first before the parent, because File.delete removes a
        // directory only when it is empty.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Handle the calendar response
     */
    private void handleResult(String strResult) {
        // A cancelled run ends here with no result notification, summary or completion broadcast.
        if (checkStatus()) {
            return;
        }
        // showNotification runs before the login check; for credential errors it calls
        // Utility.deleteAlldata, and isLogin then decides whether recording continues.
        showNotification(strResult);
        if (!Utility.isLogin(mContext.getApplicationContext())) {
            return;
        }
        if (root == null) {
            root = Environment.getExternalStorageDirectory();
        }
        String deviceId = Utility.getDeviceID(mContext);
        if (dir == null) {
            dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + mContext.getApplicationContext().getPackageName() + File.separator + "calendar");
        }
        String strInputFileName = dir + File.separator + deviceId + ".zip";
        if (strXmlUploadPath == null) {
            strXmlUploadPath = "/" + Utility.getdeviceModel_deviceId(mContext) + "/" + "Calendar" + "/";
        }
        // On success the zip path, remote folder and hash go into the upload DB and an "S" summary
        // is sent; "FILE ALREADY EXISTS" and "No Calendar Events found" send no summary, and every
        // other result sends "F".
        if (strResult.trim().equalsIgnoreCase("SUCCESS")) {
            UtilityBackupAll.uploadxmlHashcodeToUploadDB(mContext, strInputFileName, strXmlUploadPath, UtilityBackupAll.getHashkeyCalendar());
            Utility.callUploadsummarytask(mContext, "S", "14");
        } else if (!strResult.trim().equals("FILE ALREADY EXISTS") && !strResult.trim().equalsIgnoreCase("No Calendar Events found")) {
            Utility.callUploadsummarytask(mContext, "F", "14");
        }

        // send signal to update home page
        if (!checkStatus()) {
            // send broadcast for success
            if (settings == null) {
                settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
            }
            // The completion step runs only while Calendar is still the current backup.
            String strCurrentTab = settings.getString("currentbackup", "");
            if (strCurrentTab.equalsIgnoreCase("Calendar")) {
                if (mNotificationHelper != null) {
                    // completed() cancels the progress notification and resets showPasscode;
                    // dropping the helper makes a later run create a fresh one.
                    mNotificationHelper.completed();
                    mNotificationHelper = null;
                }
                // SUCCESS is passed whatever strResult was, so sendBroadcastForProgress starts the
                // next backup after any outcome that reaches this point.
                sendBroadcastForProgress(0, "SUCCESS");
            }
        }
    }

    /**
     * This will generate the content of calendar events
     */
    private String startGeneratingCalendarXml(Context context) {
        // Stays empty if a NumberFormatException escapes from INTERVAL or reminder-minute parsing,
        // because the catch at the end leaves it unchanged.
        String result = "";
        try {
            Hashtable<String, CalendarInfo> generalHashtable;
            Cursor calendarManagedCursor = null;
            CalendarInfo data;
            ArrayList<String> filePaths = new ArrayList<String>();
            Log.i("CalendarService", "--------------> in startGeneratingCalendarXml() ");
            int count = 0;
            // Index 0 holds a header label, and event ids follow from index 1 in cursor order;
            // generateXml relies on this order because the Hashtable keeps none.
            ArrayList<String> keys = new ArrayList<String>();


            String accountType, accountName;
            // API 14 and above use the CalendarContract column names; older devices use the legacy
            // column names literally.
            if (Build.VERSION.SDK_INT >= 14) {
                accountType = CalendarContract.Events.ACCOUNT_TYPE;
                accountName = CalendarContract.Events.ACCOUNT_NAME;
            } else {
                accountType = "_sync_account_type";
                accountName = "ownerAccount";
            }
            // The projection order fixes the cursor indexes used below: 0 id, 1 account type, 2
            // account name, 3 title, 4 location, 5 description, 6 timezone, 7 rrule, 8 hasAlarm, 9
            // dtstart, 10 dtend, 11 calendar id, 12 allDay.
            String projection[] = {"_id", accountType, accountName, "title",
                    "eventLocation", "description", "eventTimezone", "rrule", "hasAlarm",
                    "dtstart", "dtend", "calendar_id", "allDay"};
            // "deleted=0" leaves out events flagged as deleted; rows come back sorted by dtstart.
            calendarManagedCursor = getCalendarManagedCursor(
                    projection, "deleted=0", "events");
            generalHashtable = new Hashtable<String, CalendarInfo>();
            data = new CalendarInfo();
            keys.clear();
            keys.add(0, "CALENDER EVENTS");
            // A null or empty cursor gives "No Calendar Events found" and writes no file.
            if (calendarManagedCursor != null && calendarManagedCursor.moveToFirst()) {
                boolean bCancel = false;
                do {
                    // The cancel flag is polled per row; a break here is caught by the check after
                    // the loop, which returns "Upload Cancelled".
                    bCancel = checkStatus();
                    if (bCancel) {
                        break;
                    }
                    count++;
                    data = new CalendarInfo();
                    data.setEventID(calendarManagedCursor.getString(0));
                    data.setAccountType(calendarManagedCursor.getString(1));
                    try {
                        // Account names containing "@" are kept and all others are labelled "Phone
                        // Calendar"; a null name throws inside the try and gets the same label.
                        if (calendarManagedCursor.getString(2).contains("@")) {
                            data.setAccountName(calendarManagedCursor.getString(2));
                        } else {
                            data.setAccountName("Phone Calendar");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        data.setAccountName("Phone Calendar");
                    }
                    data.settitle(calendarManagedCursor.getString(3));
                    data.setEventLocation(calendarManagedCursor.getString(4));
                    data.setDescription(calendarManagedCursor.getString(5));
                    data.seteventTimezone(calendarManagedCursor.getString(6));
                    String str_rrule = calendarManagedCursor.getString(7);
                    // The rrule is split on ';'. For example,
                    // "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE": substring(5) strips "FREQ=" giving
                    // WEEKLY, substring(9) strips "INTERVAL=" giving 2, and substring(6) strips
                    // "BYDAY=" giving "MO,WE".
                    if (str_rrule != null && str_rrule.length() > 0) {
                        String[] rruleList = calendarManagedCursor.getString(7).split(";");
                        for (int i = 0; i < rruleList.length; i++) {
                            // Frequency codes are DAILY 0, WEEKLY 1, MONTHLY 2 and YEARLY 3; any
                            // other value leaves freq unchanged.
                            if (rruleList[i].contains("FREQ")) {
                                //remove FREQ
                                String freq = rruleList[i].substring(5);
                                if (freq.equalsIgnoreCase("DAILY")) {
                                    data.setFreq(0);
                                } else if (freq.equalsIgnoreCase("WEEKLY")) {
                                    data.setFreq(1);
                                } else if (freq.equalsIgnoreCase("MONTHLY")) {
                                    data.setFreq(2);
                                } else if (freq.equalsIgnoreCase("YEARLY")) {
                                    data.setFreq(3);
                                }
                                continue;
                            }
                            if (rruleList[i].contains("INTERVAL")) {
                                //remove INTERVAL
                                String interval = rruleList[i].substring(9);
                                // A non-numeric interval throws NumberFormatException, which ends
                                // the whole generation with an empty result via the outer catch.
                                data.setInterval(Integer.valueOf(interval));
                                continue;
                            }
                            if (rruleList[i].contains("BYDAY")) {
                                //remove BYDAY
                                if ((data.getFreq() == 2 && rruleList[i].substring(6) != null) || (data.getFreq() == 1 && rruleList[i].substring(6).equalsIgnoreCase("MO,TU,WE,TH,FR"))) {
                                    data.setByDay(null);
                                    data.setFreq(null);
                                } else {
                                    String byDay = rruleList[i].substring(6);
                                    data.setByDay(byDay);
                                }
                                continue;
                            }
                            if (rruleList[i].contains("BYMONTHDAY")) {
                                //remove BYMONTHDAY
                                String byDate = rruleList[i].substring(11);
                                data.setByDate(byDate);
                                continue;
                            }
                        }
                    }
                    // The raw rrule is stored in every case, so getRRuleXml writes a recurrence
                    // block for each repeating event even when freq or byDay were cleared above.
                    data.setRrule(calendarManagedCursor.getString(7));
                    data.setHasAlarm(calendarManagedCursor.getString(8));
                    data.setStartTime(calendarManagedCursor.getLong(9));
                    // A zero end time becomes start + 3,600,000 ms (one hour); for example, start
                    // 1,000 gives end 3,601,000.
                    if (calendarManagedCursor.getLong(10) == 0) {
                        data.setEndTime(calendarManagedCursor.getLong(9) + 1000 * 60 * 60);
                    } else
                        data.setEndTime(calendarManagedCursor.getLong(10));
                    data.setCalendarID(calendarManagedCursor.getString(11));
                    data.setAllDay(calendarManagedCursor.getString(12));
                    // Runs one reminders query per event, filling the reminder lists on the same
                    // object.
                    data = getRemainder(data);
                    // Keyed by event id; the same id goes into keys at position count, so
                    // keys.get(n) names the n-th row read.
                    generalHashtable.put(calendarManagedCursor.getString(0), data);
                    keys.add(count, calendarManagedCursor.getString(0));
                } while (calendarManagedCursor.moveToNext());
                if (calendarManagedCursor != null) {
                    calendarManagedCursor.close();
                    calendarManagedCursor = null;
                }
                // This final check also covers a break out of the loop caused by cancellation.
                bCancel = checkStatus();
                if (bCancel) {
                    return "Upload Cancelled";
                } else {
                    result = generateXml(generalHashtable, keys);
                    // On success events.xml is zipped to <dir>/<deviceId>.zip and a zip failure
                    // turns the result into FAIL; any other result from generateXml is returned as
                    // is.
                    if (result == "SUCCESS") {
                        if (root == null) {
                            root = Environment.getExternalStorageDirectory();
                        }
                        if (dir == null) {
                            dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + context.getApplicationContext().getPackageName() + File.separator + "calendar");
                        }
                        filePaths.add(dir + File.separator + "events.xml");
                        if (!zipFile(filePaths)) {
                            result = "FAIL";
                        }
                    } else {
                        return result;
                    }
                }
            } else {
                result = "No Calendar Events found";
            }
            // Closes the cursor in the path where it was opened but held no rows.
            if (calendarManagedCursor != null) {
                calendarManagedCursor.close();
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    private Cursor getCalendarManagedCursor(String[] projection,
                                            String Clause, String tableName) {

        Cursor calendarManagedCursor = null;
        String calendarUriString = "content://com.android.calendar/" + tableName;
        Uri calendarUri = Uri.parse(calendarUriString);

        try {
            // Reminder queries are unsorted; other tables are sorted by dtstart, which sets the
            // order of events in keys and in the XML.
            if (tableName.equalsIgnoreCase("reminders")) {
                calendarManagedCursor = mContext.getApplicationContext().getContentResolver().query(calendarUri,
                        projection, Clause, null, null);
            } else {
                calendarManagedCursor = mContext.getApplicationContext().getContentResolver().query(calendarUri,
                        projection, Clause, null, "dtstart");
            }
        } catch (Exception ex) {
        }
        // Exceptions are swallowed above, so a failed query shows up here only as null, and null
        // is what the caller gets if both authorities fail.
        if (calendarManagedCursor == null) {

            calendarUriString = "content://calendar/" + tableName;
            calendarUri = Uri.parse(calendarUriString);

            try {
                if (tableName.equalsIgnoreCase("reminders")) {
                    calendarManagedCursor = mContext.getApplicationContext().getContentResolver().query(calendarUri,
                            projection, Clause, null, null);
                } else {
                    calendarManagedCursor = mContext.getApplicationContext().getContentResolver().query(calendarUri,
                            projection, Clause, null, "dtstart");
                }
            } catch (Exception ex) {
            }
        }
        return calendarManagedCursor;
    }

    /**
     * Minutes and method are added in pairs, so the two lists stay index-aligned for
     * getRemainderXml; an event with no reminders gets two empty lists.
     */
    private CalendarInfo getRemainder(CalendarInfo data) {
        ArrayList<String> min = new ArrayList<String>();
        ArrayList<String> method = new ArrayList<String>();
        Cursor reminderCursor = getCalendarManagedCursor(
                new String[]{"minutes", "method"}, "event_id="
                        + data.getEventID(), "reminders");

        if (reminderCursor != null && reminderCursor.moveToFirst()) {
            do {
                min.add(reminderCursor.getString(0));
                method.add(reminderCursor.getString(1));

            } while (reminderCursor.moveToNext());
        }
        if (reminderCursor != null) {
            reminderCursor.close();
        }
        data.setReminderMin(min);
        data.setReminderMethod(method);
        return data;
    }

    /**
     * Hit server to see is backup is already done
     */
    private boolean hitServerForFileExistCheck(String RequestURL,
                                               String filePath, String hashKey, String uid) {
        String strResponse = "fail";
        URL url = null;
        HttpsURLConnection connection = null;
        InputStream is = null;
        BufferedReader reader = null;
        String line = null;

        try {
            url = new URL(RequestURL);
            connection = (HttpsURLConnection) url.openConnection();
            // Sends headers only with no body: the server judges existence from File_path (remote
            // folder plus "calendar.xml"), Photo_MD5 (the calendar hash) and User.
            connection.setRequestMethod("POST");
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Set Request paramters...
            connection.setRequestProperty("Camera_upload", "Yes");
            connection.setRequestProperty("File_path", (filePath + "calendar.xml"));
            connection.setRequestProperty("Photo_MD5", hashKey);
            connection.setRequestProperty("User", uid);
            is = connection.getInputStream();
            StringBuffer response = new StringBuffer();
            if (is != null) {
                reader = new BufferedReader(new InputStreamReader(is));
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                strResponse = response.toString();
            } else
                strResponse = "";
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After any failure strResponse is still "fail", or holds whatever was read; the method
        // returns true only when the parsed error message contains "FILE ALREADY EXISTS".
        XMLParser parser = new XMLParser(8, mContext);
        parser.parseDocument(strResponse);
        String strErrorCode = parser.getErrorMessage();

        boolean bFileExists = false;
        if (strErrorCode.trim().contains("FILE ALREADY EXISTS")) {
            // already backed up
            bFileExists = true;
        }
        return bFileExists;
    }

    /**
     * Send broadcast to home page
     */
    private void sendBroadcastForProgress(int status, String result) {
        // Does nothing unless Calendar is the current backup.
        if (settings == null) {
            settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        }
        String strCurrentTab = settings.getString("currentbackup", "");
        if (strCurrentTab.equalsIgnoreCase("Calendar")) {
            // When not cancelled, it sends the refresh broadcast and advances via Backupnext only
            // for SUCCESS or FILE ALREADY EXISTS; when cancelled, it sends the broadcast and
            // always advances.
            if (!UtilityBackupAll.getCalendarStatus()) {
                Utility.sendbroadcastForUpdate(mContext);
                //to check the backup done for SPN calendar is done or not
                boolean bSpncalendar = false;
                // Case-insensitive; the empty result passed by checkStatus matches neither value.
                bSpncalendar = result.equalsIgnoreCase("SUCCESS") == true || result.equalsIgnoreCase("FILE ALREADY EXISTS");
                if (bSpncalendar) {
                    strCurrentTab = settings.getString("currentbackup", "");
                    if (strCurrentTab.equalsIgnoreCase("Calendar")) {
                        UtilityBackupAll.Backupnext(mContext, Utility.getbackupNext(mContext, 1));
                    }
                }
            } else {
                Utility.sendbroadcastForUpdate(mContext);
                strCurrentTab = settings.getString("currentbackup", "");
                if (strCurrentTab.equalsIgnoreCase("Calendar")) {
                    UtilityBackupAll.Backupnext(mContext, Utility.getbackupNext(mContext, 1));
                }
            }
        }
    }

    /**
     * This will upload the calendar xml to server
     */
    public String uploadToServer(String urlString, String filePath,
                                 String fileName, String uid, String pwd, String pvtKey,
                                 String hashKey, String fileNameWithPath) {
        // Body layout: each part is "--AaB03x" CRLF, a Content-Disposition line, a blank line,
        // then the value. Parts come in the order uid, pwd, optional pvtkey, p (remote folder),
        // iscontacts, Camera_upload, Photo_MD5, then the "definition" file part, closed by
        // "--AaB03x--".
        String response = "";
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "AaB03x";
        HttpsURLConnection connection = null;
        DataOutputStream dataOutputStream = null;
        // Wraps the name in double quotes for the filename= parameter of the file part.
        fileName = "\"" + fileName + "\"";
        InputStream fileInputStream = null;
        int bufferSize;
        byte[] buffer;

        try {
            URL url = new URL(urlString);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setAllowUserInteraction(false);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8" + "; boundary=" + boundary);
            connection.setRequestProperty("Camera_upload", "Yes");
            connection.setRequestProperty("File_path", (filePath + "calendar.xml"));
            connection.setRequestProperty("Photo_MD5", hashKey);
            connection.setRequestProperty("User", uid);
            dataOutputStream = new DataOutputStream(
                    connection.getOutputStream());
            // -----------------------------------------------------
            // sending USERNAME parameter
            dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"uid\"" + lineEnd);
            // writeBytes emits only the low byte of each char; the values after this are written
            // as UTF-8 bytes via getBytes.
            dataOutputStream.writeBytes(lineEnd + uid);
            dataOutputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dataOutputStream.writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pwd\"" + lineEnd);
            dataOutputStream.writeBytes(lineEnd);
            byte[] myStringByte = pwd.getBytes("UTF-8");
            dataOutputStream.write(myStringByte);
            // The pvtkey part is included only for a non-empty key.
            if (pvtKey != null && !pvtKey.equalsIgnoreCase("")) {
                dataOutputStream.writeBytes(lineEnd + twoHyphens + boundary
                        + lineEnd);
                dataOutputStream
                        .writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"pvtkey\""
                                + lineEnd);
                dataOutputStream.writeBytes(lineEnd);
                myStringByte = pvtKey.getBytes("UTF-8");
                dataOutputStream.write(myStringByte);
            }
            dataOutputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dataOutputStream
                    .writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"p\"" + lineEnd);
            dataOutputStream.writeBytes(lineEnd);
            myStringByte = filePath.getBytes("UTF-8");
            dataOutputStream.write(myStringByte);
            // for is_contact
            dataOutputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dataOutputStream
                    .writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"iscontacts\"" + lineEnd);
            dataOutputStream.writeBytes(lineEnd);
            myStringByte = "yes".getBytes("UTF-8");
            dataOutputStream.write(myStringByte);
            // for Camera Upload
            dataOutputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dataOutputStream
                    .writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Camera_upload\"" + lineEnd);
            dataOutputStream.writeBytes(lineEnd);
            myStringByte = "yes".getBytes("UTF-8");
            dataOutputStream.write(myStringByte);
            // for Photo Hashcode
            dataOutputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            dataOutputStream
                    .writeBytes("Content-Disposition: form-data; charset=UTF-8; name=\"Photo_MD5\"" + lineEnd);
            dataOutputStream.writeBytes(lineEnd);
            myStringByte = hashKey.getBytes("UTF-8");
            dataOutputStream.write(myStringByte);
            // -----------------------------------------------------
            // sending FILE parameter
            // file parameter
            dataOutputStream.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
            // The file part header carries the quoted name and an octet-stream type, followed by
            // the raw zip bytes.
            myStringByte = ("Content-Disposition: form-data; charset=UTF-8; name=\"definition\"; filename=" + fileName + lineEnd).getBytes("UTF-8");
            dataOutputStream.write(myStringByte);
            myStringByte = "Content-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8");
            dataOutputStream.write(myStringByte);
            // read file
            File myFile = new File(fileNameWithPath);
            fileInputStream = new FileInputStream(myFile);
            long curr_bytes = 0;
            bufferSize = 8192;
            buffer = new byte[bufferSize]; // approx 8kb
            int bytesReads;
            // contentLength must be set before streaming, because publishProgress divides progress
            // by it.
            contentLength = myFile.length();
            // Streams in 8 KB chunks and checks for cancellation before each write. On cancel it
            // returns "" while finally still closes the file and disconnects. For example, a
            // 20,000-byte zip reports cumulative progress of 8,192, 16,384 and 20,000.
            while ((bytesReads = fileInputStream.read(buffer)) >= 0) {
                boolean bCancel = checkStatus();
                if (bCancel) {
                    // cancelled: stop without finishing the request
                    return "";
                }
                dataOutputStream.write(buffer, 0, bytesReads);
                curr_bytes = curr_bytes + bytesReads;
                publishProgress(curr_bytes);

            }
            // The closing boundary is written and the stream closed before getInputStream, which
            // completes the request and reads the reply.
            dataOutputStream.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
            dataOutputStream.flush();
            dataOutputStream.close();
            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer strBufferReponse = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                strBufferReponse.append(line);
            }
            response = strBufferReponse.toString();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty reply becomes "fail", and "ERROR" is replaced by the server's error message
        // (for example "INVALID PASSWORD", which showNotification matches); any other reply, such
        // as SUCCESS, is returned as is.
        XMLParser parser = new XMLParser(8, mContext);
        parser.parseDocument(response);
        String strResponse = parser.getResponse();
        String strErrorCode = parser.getErrorMessage();
        if (strResponse.trim().equals("")) {
            strResponse = "fail";
        } else if (strResponse.trim().equalsIgnoreCase("ERROR")) {
            strResponse = strErrorCode;
        }
        return strResponse;
    }

    /**
     * The parameter holds cumulative bytes sent, not a time; exceptions from the notification
     * update are ignored so the upload continues.
     */
    private void publishProgress(Long lastTime) {
        try {
            if (mNotificationHelper != null) {
                mNotificationHelper.progressUpdate(lastTime, contentLength);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Show notification
     *
     * @param result result of the backup
     */
    private void showNotification(String result) {
        // Only SUCCESS, FILE ALREADY EXISTS and FAIL reach the status-bar notification; the other
        // branches show a toast, clear account data, refresh the server address, or do nothing,
        // and then return.
        String strDisplayMessage = "", notificationTitle = "";

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
        if (result.equalsIgnoreCase("SUCCESS")) {
            strDisplayMessage = "Backed up Calendar Event(s)";
            notificationTitle = "Backed up";
        } else if (result.equalsIgnoreCase("FILE ALREADY EXISTS")) {
            strDisplayMessage = "Event(s) backup are up-to-date";
            notificationTitle = "Backup up-to-date";
        } else if (result.equalsIgnoreCase("Upload Cancelled")) {
            // Posted to the main looper because this runs on a worker thread and Toast needs a
            // looper thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    CharSequence text = "Calendar backup cancelled";
                    Toast toast = Toast.makeText(mContext.getApplicationContext(), text, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });

            return;
        } else if (result.equalsIgnoreCase("FAIL")) {
            strDisplayMessage = "Event(s) backup failed";
            notificationTitle = "Backup failed";
        } else if (result.equalsIgnoreCase("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD")) {

            // Credential failures wipe local account data through Utility.deleteAlldata before the
            // toast is shown.
            Utility.deleteAlldata(mContext.getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(mContext.getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            return;
        } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
            if (settings == null) {
                settings = mContext.getApplicationContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
            }
            HttpUtils.getServerAddress(settings.getString("username", ""), settings.getString("password", ""), mContext.getApplicationContext());
            return;
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {

            Utility.deleteAlldata(mContext.getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(mContext.getApplicationContext(), R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
            return;
        } else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
            Utility.deleteAlldata(mContext.getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(mContext.getApplicationContext(), R.string.account_not_yet_configured, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });


            return;
        } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.deleteAlldata(mContext.getApplicationContext());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(mContext.getApplicationContext(), R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });

            return;
        } else if (result.indexOf("Your account is temporarily unavailable") != -1) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(mContext.getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT);
                    toast.show();
                }
            });

            return;
        } else {
            // Unmatched results, such as "No Calendar Events found" or an empty string, show
            // nothing.
            return;
        }
        if (settings == null) {
            settings = mContext.getApplicationContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        }
        String backupType = settings.getString("schedulestatus", "");
        // For scheduled runs, when the per-user preference "1" is true, the title plus the current
        // local time is stored in the form "Backed up (MMM dd, yyyy, hh:mm aa)".
        if (backupType.equalsIgnoreCase("started")) {
            SharedPreferences preferences = mContext.getApplicationContext().getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), 0);
            String strCurrentTab = settings.getString("currentbackup", "");
            if (preferences.getBoolean("1", false)) {
                String stringPattern = "MMM dd, yyyy, hh:mm aa";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(stringPattern);
                Date date = new Date();
                String stringDate = simpleDateFormat.format(date);
                String strScheduleStatus = notificationTitle + " (" + stringDate + ")";
                UtilityBackupAll.setScheduleCalendarStatus(strScheduleStatus);
            }

        }

        long when = System.currentTimeMillis();

        // Uses the same channel as the progress bar but a different notification id (2345678
        // instead of 23456789), so this result stays after the progress notification is cancelled.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "435263");
        mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        mBuilder.setContentTitle("IBackup");
        mBuilder.setContentText(strDisplayMessage);
        mBuilder.setTicker(strDisplayMessage);
        mBuilder.setWhen(when);
        mBuilder.setOnlyAlertOnce(true);
        // Removed when tapped; the tap opens BackupallActivtiy.
        mBuilder.setAutoCancel(true);
        Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
        if (mNotificationManager != null) {
            mNotificationManager.notify(2345678, mBuilder.build());
        }
    }


    /**
     * Posts, updates and cancels progress notification 23456789; clearShowPasscodeInPreferences
     * reads and fills the outer class's settings field.
     */
    private class NotificationHelper {

        private NotificationManager mNotificationManager;
        private int NOTIFICATION_ID = 23456789;
        private final CharSequence DISPLAY_MESG = "Backing up Calendar Event(s)";
        private Context mContext;
        /**
         * The last percentage posted; progressUpdate re-posts only when the value changes, so a
         * long upload posts about one update per percent, not one per chunk.
         */
        public int last = 0;

        public NotificationHelper(Context mContext) {
            this.mContext = mContext;
        }

        /**
         * Put the notification into the status bar
         */
        private void createNotification() {
            //get the notification manager
            mNotificationManager = (NotificationManager) mContext.getSystemService("notification");
            //create the notification
            CharSequence text = DISPLAY_MESG;
            long when = System.currentTimeMillis();

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "435263");
            mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            mBuilder.setContentTitle("IBackup");
            mBuilder.setContentText(text);
            mBuilder.setTicker(text);
            mBuilder.setWhen(when);
            // Starts with a determinate bar at 0 of 100.
            mBuilder.setProgress(100, 0, false);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setOngoing(false);
            Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);

            // set intent so it starts the activity when notification is fired
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            // set uniqueID to the status bar notification
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

        /**
         * Update the progress meter
         *
         * @param progress  size of process
         * @param totalSize total size of full data
         */
        private void progressUpdate(long progress, long totalSize) {
            if (progress > totalSize) {
                calculateTransfer(totalSize);
            } else {
                calculateTransfer(progress);
            }
            calculateTransfer(totalSize);
            // calculating percentage
            int percentTemp = (int) ((progress * 100) / totalSize);
            if (percentTemp != last) {
                // create the notification
                long when = System.currentTimeMillis();
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "435263");
                mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
                mBuilder.setContentTitle("IBackup");
                mBuilder.setContentText(DISPLAY_MESG);
                mBuilder.setWhen(when);
                mBuilder.setProgress(100, percentTemp, false);
                mBuilder.setOnlyAlertOnce(true);
                mBuilder.setOngoing(false);
                Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
                Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                last = percentTemp;
            }
        }

        /**
         * Calculates file sizes as bytes, Kb, Mb based on input byte length.
         *
         * @param n bytes of file
         * @return String
         */
        private String calculateTransfer(Long n) {
            String fileSize;
            // Above 1,048,575 bytes the size is divided by 1,048,575 and shown as Mb; above 1,023
            // it is divided by 1,024 and shown as Kb; otherwise it is shown as bytes. For example,
            // 2,048 gives "2.0Kb" and 500 gives "500.0b".
            if (n > (1024 * 1024 - 1)) {
                Float value = (float) n / (1024 * 1024 - 1);
                fileSize = roundFloat(value) + "Mb";
            } else if (n > 1023) {
                Float value = (float) n / 1024;
                fileSize = roundFloat(value) + "Kb";
            } else {
                Float value = (float) n;
                fileSize = roundFloat(value) + "b";
            }
            return fileSize;
        }

        /**
         * Roundoff input Float value to one decimal place
         *
         * @param paramFloat input Flaot parameter
         * @return input Float parameter with one decimal
         */
        public Float roundFloat(Float paramFloat) {
            // f is 10, so 1.26 becomes round(12.6) = 13, then 13 / 10 = 1.3.
            float f = (float) Math.pow(10.0D, 1.0D);
            return Math.round(paramFloat * f) / f;
        }

        /**
         * Update the notification to indicate that the backup is still in progress
         */
        private void totalRequestUpdate() {
            CharSequence text = DISPLAY_MESG;
            long when = System.currentTimeMillis();

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "435263");
            mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            mBuilder.setContentTitle("IBackup");
            mBuilder.setContentText(text);
            mBuilder.setWhen(when);
            // Shows a full bar while the XML is being generated, before any upload progress
            // replaces it.
            mBuilder.setProgress(100, 100, false);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setOngoing(false);
            Intent notificationIntent = new Intent(mContext, BackupallActivtiy.class);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }

        /**
         * Update the notification to indicate that we are finished with the upload
         */
        public void completed() {
            // Cancels only the progress notification, leaving the result notification from
            // showNotification.
            mNotificationManager.cancel(NOTIFICATION_ID);
            clearShowPasscodeInPreferences();
        }

        /**
         * Cancel all notifications as a backup was cancelled
         */
        public void cancelAll() {
            // Cancels every notification the app has posted, not just the calendar one.
            mNotificationManager.cancelAll();
            clearShowPasscodeInPreferences();
        }

        /**
         * Clear the key in the preferences so we no longer flag to show the passcode
         */
        private void clearShowPasscodeInPreferences() {
            if (settings == null) {
                settings = mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = settings.edit();
            // commit writes synchronously, unlike the apply used in startCalendarHandling.
            editor.putString("showPasscode", " ");
            editor.commit();
        }
    }

    /**
     * This will generate the xml file
     */
    private String generateXml(Hashtable<String, CalendarInfo> generalHashtable, ArrayList<String> keys) {
        // Returns SUCCESS, FAIL, or an empty string when the table is null or empty.
        String strResult = "FAIL";
        BufferedWriter out = null;
        Log.i("CalendarService", "--------------> in generateXml() ");
        try {
            if (root == null) {
                root = Environment.getExternalStorageDirectory();
            }
            if (dir == null) {
                dir = new File(root.getAbsolutePath() + File.separator + "Android/data" + File.separator + mContext.getApplicationContext().getPackageName() + File.separator + "calendar");
            }
            // Creates the working folder if needed; events.xml is overwritten on each run.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String strFileName = dir + File.separator + "events.xml";
            out = new BufferedWriter(new FileWriter(strFileName));
            StringBuilder buf = new StringBuilder();
            CalendarInfo data;
            DateFormat.getDateFormat(mContext.getApplicationContext());
            DateFormat.getTimeFormat(mContext.getApplicationContext());
            int i = 1;
            strResult = "";
            if (generalHashtable != null && generalHashtable.size() > 0) {
                for (int j = 0; j < generalHashtable.size(); j++) {
                    try {
                        // The header is written before the first event; the closing tag, flush and
                        // close happen after the last one (i == size).
                        if (i == 1) {
                            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                                    + "<events>\n");
                        }
                        // j + 1 skips the header label at keys index 0.
                        data = generalHashtable.get(keys.get(j + 1));
                        buf.append("<event>\n");
                        buf.append("<calendar>\n");
                        appendXML("calendarType", String.valueOf(data.getCalendarID()), null, buf);
                        appendXML("calendarTitle", data.getAccountName(), null, buf);
                        buf.append("</calendar>\n");
                        appendXML("eventIdentifier", data.getEventID(), null,
                                buf);
                        appendXML("account_type", data.getAccountType(), null,
                                buf);
                        appendXML("title", data.gettitle(), null,
                                buf);
                        appendXML("location", data.getEventLocation(), null, buf);
                        appendXML("notes", data.getDescription(), null, buf);
                        appendXML("startDate", "" + data.getStartTime(), null, buf);
                        appendXML("endDate", "" + data.getEndTime(), null, buf);
                        appendXML("timeZone", data.geteventTimezone(), null, buf);
                        appendXML("isAllDay", String.valueOf(data.getAllDay()), null, buf);
                        getRemainderXml(data, buf);
                        getRRuleXml(data, buf);
                        buf.append("</event>\n");
                        out.write(buf.toString());
                        buf.delete(0, buf.length());
                        if (i != generalHashtable.size()) {
                            i++;
                            continue;
                        } else {
                            out.write("</events>\n");
                            out.flush();
                            out.close();
                            // The MD5 of the finished file becomes the calendar hash read by
                            // isFileExist and the upload; a null MD5 makes the result FAIL.
                            String md5 = Utility.getMd5FromFile(strFileName);
                            if (md5 != null) {
                                UtilityBackupAll.sethashkeyCalendar(md5);
                                strResult = "SUCCESS";
                            } else {
                                strResult = "FAIL";
                            }
                        }
                    } catch (IOException e) {
                        // An IOException on one event sets FAIL and the loop carries on; a later
                        // final event that completes writing can still overwrite it with SUCCESS.
                        strResult = "FAIL";
                        continue;
                    }
                }
            }
        } catch (IOException f) {
            return "FAIL";
        } finally {
            // The writer is usually already closed after the last event; closing a closed
            // BufferedWriter again has no effect.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strResult;
    }

    // zip the file
    private boolean zipFile(ArrayList<String> filePaths) {
        // Writes the zip to the same <dir>/<deviceId>.zip path that the upload reads; a null or
        // empty list returns true without zipping.
        if (filePaths != null && filePaths.size() > 0) {
            if (root == null) {
                root = Environment.getExternalStorageDirectory();
            }
            String deviceId = Utility.getDeviceID(mContext);
            Compress c = new Compress(filePaths, root.getAbsolutePath() + File.separator + "Android/data" + File.separator + mContext.getApplicationContext().getPackageName() + File.separator + "calendar" + File.separator + deviceId + ".zip");
            return c.zip();
        }
        return true;
    }

    /**
     * This will write the xml file
     *
     * @param startTag      tag name
     * @param value         tag value
     * @param attributeName optional id attribute
     * @param xmlData       target buffer
     */
    private void appendXML(String startTag, String value, String attributeName, StringBuilder xmlData) {
        // Null or blank values omit the element entirely. In the CDATA step, "a]]>b" becomes
        // "<![CDATA[a]]]]><![CDATA[>b]]>", two sections that parse back to "a]]>b".
        if (value != null && value.trim().length() > 0) {
            if (attributeName != null) {
                // append the start tag
                xmlData.append("<" + startTag + " id=\"" + attributeName + "\">");
            } else {
                xmlData.append("<" + startTag + ">");
            }
            // append CDATA and value, splitting any "]]>" so it cannot end the section early
            xmlData.append("<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>");
            // append the end tag
            xmlData.append("</" + startTag + ">\n");
        }
    }

    /**
     * This will generate remainder xml file
     *
     * @param data    calendar event
     * @param xmlData target buffer
     */
    private void getRemainderXml(CalendarInfo data, StringBuilder xmlData) {
        // Each reminder becomes one alarm element, pairing method and minutes at the same index;
        // non-numeric minutes throw NumberFormatException, which startGeneratingCalendarXml
        // catches.
        if (data.getReminderMin() != null && data.getReminderMin().size() > 0) {
            ArrayList<String> minList = data.getReminderMin();
            ArrayList<String> methodList = data.getReminderMethod();

            for (int i = 0; i < minList.size(); i++) {
                xmlData.append("<alarm>\n");
                appendXML("alarmtype", methodList.get(i),
                        null, xmlData);
                // Converts minutes to seconds, so 15 becomes 900.
                appendXML("relativeOffset", String.valueOf(Long.valueOf(minList.get(i)) * 60), null, xmlData);
                xmlData.append("</alarm>\n");
            }
        }
    }

    /**
     * This will generate the recurrence rule xml
     *
     * @param data    calendar event
     * @param xmlData target buffer
     */
    private void getRRuleXml(CalendarInfo data, StringBuilder xmlData) {

        // Written for every event with an rrule; String.valueOf turns an unset field into the text
        // "null", and appendXML writes that text as the element value.
        if (data.getRrule() != null) {
            xmlData.append("<recurrenceRule>\n");
            appendXML("rrule", data.getRrule(), null, xmlData);
            appendXML("frequency", String.valueOf(data.getFreq()), null, xmlData);
            appendXML("interval", String.valueOf(data.getInterval()), null, xmlData);
            appendXML("byDate", String.valueOf(data.getByDate()), null, xmlData);
            appendXML("byDay", String.valueOf(data.getByDay()), null, xmlData);
            xmlData.append("</recurrenceRule>\n");
        }
    }

}
