package com.dordero.android.ibackup.activity.download;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.calllogs.CallLogInfo;
import com.dordero.android.ibackup.activity.calllogs.CallLogParser;
import com.dordero.android.ibackup.activity.phone.AddressDetails;
import com.dordero.android.ibackup.activity.phone.CalendarInfo;
import com.dordero.android.ibackup.activity.phone.ContactDetails;
import com.dordero.android.ibackup.activity.phone.Decompress;
import com.dordero.android.ibackup.activity.phone.EmailDetails;
import com.dordero.android.ibackup.activity.phone.IMDetails;
import com.dordero.android.ibackup.activity.phone.NicknameDetails;
import com.dordero.android.ibackup.activity.phone.OrganizationDetails;
import com.dordero.android.ibackup.activity.phone.PhoneDetails;
import com.dordero.android.ibackup.activity.phone.PhotoDetails;
import com.dordero.android.ibackup.activity.phone.WebsiteDetails;
import com.dordero.android.ibackup.activity.sms.SMSInfo;
import com.dordero.android.ibackup.activity.sms.XMLParser1;
import com.dordero.android.ibackup.activity.util.CalendarXMLParser;
import com.dordero.android.ibackup.activity.util.ContactXMLParser;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * IntentService runs onHandleIntent on one worker thread, so start intents queued by
 * addTaskWithPath or the receivers are handled one after another. The receivers and the Toast
 * runnables posted to handler run on the main thread and touch the same fields. Of those fields,
 * only the two concurrent maps and the volatile isCancelled are built for access from several
 * threads.
 */
public class DownloadService extends IntentService {

    /**
     * Application context, filled on the first onHandleIntent and kept static so the static
     * sendbroadcastForDownload can use it. Nearly every helper reads it rather than this, so they
     * assume onHandleIntent has already run at least once.
     */
    private static Context mContext;
    /**
     * Maps a path to the DownloadEntity holding the status and percent that
     * getDownloadStatusForPath and getProgressForPath report. sendBroadCast also checks whether a
     * path is here to choose between the real percent and -1, so removing a path turns its later
     * broadcasts into -1.
     */
    private ConcurrentHashMap<String, DownloadEntity> downloadTaskMap = new ConcurrentHashMap<>();
    /**
     * Maps a path to the sync value read from the download database when the file is started. Each
     * path is written once, and the value is passed to Utility.updateStatusDownloadInfo and sent
     * as the isSyncFile broadcast extra.
     */
    private ConcurrentHashMap<String, String> downloadSyncncMap = new ConcurrentHashMap<>();
    private BatteryChangeReceiver batteryChangeReceiver;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Folder path and folder name of the file being started, computed in initiate.
     * NotificationHelper puts them into the notification's tap intent so the file list opens at
     * that folder.
     */
    private String strDriveNameForDownloadingPath = "";
    private String strDrivePathForDownloadingPath = "";
    /**
     * Path of the file being transferred, or "" when none is. It is static and read by both
     * receivers, which pause at once only when it is empty, and by NotificationHelper to decide
     * whether to add folder extras.
     */
    public static String runningTaskPath = "";
    /**
     * True from the moment initiate starts a file until onSuccess, onFailure, pauseUpload or a
     * remove method clears it. initiate starts nothing while it is set.
     */
    private boolean isSomeAsyncTaskRunning = false;
    /**
     * Once a task has been removed, initiate stops recounting the database, so the "N of M" total
     * keeps the count from before the removal. onCreate and onHandleIntent clear it.
     */
    private boolean isRemoveTask_called = false;
    /**
     * Total files for this run, kept as text and parsed each time it is compared or shown.
     */
    private String totalFiles_selected = "0";

    // This notification handler is used to display
    // a single notification for the amount of
    // files being downloaded.
    // Note the file names are not displayed
    private NotificationHelper mNotificationHelper;
    /**
     * Local paths of the files restored in this run; its size is the restored count in the final
     * notification. It is recreated whenever a new progress notification starts.
     */
    private List<String> restoreList;
    /**
     * Pause flag set by batteryCheck, networkCheck and both receivers. While it is true, initiate
     * returns without starting a file and coolHandler sleeps between passes.
     */
    private boolean pauseUpload = false;
    private final String PAUSE_REASON_ENABLE_CELLULAR = "Wi-Fi disconnected.From Settings, select Use Cellular Data.";
    private final String PAUSE_REASON_NETWORK = "Internet connection not available.";
    /**
     * Joined around the threshold: with the default of 20 the pause text reads "Battery is below
     * 20%. Please charge to continue downloads.".
     */
    private final String CHARGE_TO_CONTINUE = "%. Please charge to continue downloads.";
    private final String PAUSE_REASON_BATTERY = "Battery is below ";
    private final String UPLOAD_PAUSED = "Restore paused";
    /**
     * Name of the partial file written in the destination folder. Its size on disk becomes the
     * start of the Range request, and on success it is renamed to the real file name.
     */
    private final String TEMP_FILENAME = "favtempfile.file";
    /**
     * Null when the network allows transfers. onFailure checks it against PAUSE_REASON_NETWORK to
     * tell a dropped connection from a real failure.
     */
    private String pauseReason;
    /**
     * Reset to true on every onHandleIntent; initiate starts a file only while it is true.
     */
    private boolean isInternetAvailable = true;


    /**
     * Using Constants, we can check for what state the DownloadService is at.
     * The IntentService will check the status of a Download, when informing
     * the Host Activity of it's progress.
     */
    public static final String NEW = "new";
    public static final String STARTED = "started";
    public static final String CANCELLED = "cancelled";
    public static final String FINISHED = "finished";
    public static final String FAILED = "failed";
    /**
     * Returned by getDownloadStatusForPath for paths with no entity. Rows in this state are also
     * cleared from the database at each onHandleIntent.
     */
    public static final String NOT_IN_QUEUE = "not in queue";
    /**
     * Value of the RESTORE_STATUS header of the latest server response, or "" when absent. Every
     * reader treats "ERROR" as meaning the body is an XML error message instead of file bytes, so
     * it must be read right after the matching open call.
     */
    private String strRestoreStatus = "";
    /**
     * Path of the partial file currently being written. deleteTemporaryFile removes it on cancel,
     * pause or failure, so it is set before any bytes are written.
     */
    private String strDeleteFile = "";
    /**
     * Result text of the current file. getFileFromServer writes it directly, and
     * startDownloadProcess branches on it: "SUCCESS", "No sim card", or an error message.
     */
    private String strResult = "";
    /**
     * Local destination folder of the current file, from Utility.getDownloadDestinationPath. The
     * device-data branches test it for the words Contacts, Calendar, Call Logs or SMS.
     */
    private String strDownloadPath = "";
    /**
     * Parsed calendar events keyed by event id; eventid_arraylist gives the order in which they
     * are restored.
     */
    private Hashtable<String, CalendarInfo> calendarEventList;
    private List<String> eventid_arraylist;
    private SharedPreferences settings;
    /**
     * Expected total bytes of the current file, including any resumed part. The two file-download
     * open methods set it, and publishProgress divides by it.
     */
    private Long contentLength;
    /**
     * Server path, parent folder and name of the current file, set together at the start of
     * startDownloadProcess and read later by publishProgress and restoreEvent.
     */
    private String fullPath = "";
    private String parentPath = "";
    private String fileName = "";
    /**
     * Last percent published for the current file. publishProgress compares against it to throttle
     * broadcasts, and startDownloadProcess resets it to 0.
     */
    private Integer progress = 0;
    /**
     * Zip of contact photos downloaded for the current contacts.xml; updatePhotos reads each photo
     * from it by name.
     */
    private Decompress decompress;
    /**
     * Pending contact provider operations, filled by the update methods and applied by
     * restoreContacts in batches of CONTACT_XML_SIZE.
     */
    private List<ContentProviderOperation> updateContacts;

    /**
     * Created in onCreate, which runs on the main thread, so it posts to the main looper. The
     * worker uses it to show Toasts and start activities.
     */
    private Handler handler;


    /**
     * Public no-argument constructor so the system can create the service; the name becomes the
     * worker thread's name.
     */
    public DownloadService() {
        super("Download Service");
    }

    public DownloadService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        isRemoveTask_called = false;
        // Both receivers stay registered for the service's whole life and are removed in
        // onDestroy.
        registerMyReceivers();
        uploadRequestRunning = 0;
        // Preference file holding the credentials and server name; the download helpers reopen it
        // if this is still null.
        settings = getSharedPreferences("IBackupPrefFile", 0);
    }

    /**
     * Runs on the worker thread once per start intent. Because coolHandler drains the whole queue,
     * later intents that arrive during a drain find little or nothing left and mostly redo the
     * resets.
     */
    @Override
    protected void onHandleIntent(Intent arg0) {

        if (mContext == null) {
            mContext = getApplicationContext();
        }

        // Rows that are finished, cancelled or out of queue from an earlier run are dropped, and
        // failed rows go back to NEW, so every failed file is retried on each new start.
        Utility.removeFileFromDownloadDB(mContext, FINISHED);
        Utility.removeFileFromDownloadDB(mContext, CANCELLED);
        Utility.removeFileFromDownloadDB(mContext, NOT_IN_QUEUE);
        Utility.updateFileStatusInDownloadInfo(mContext, FAILED, NEW);
        isRemoveTask_called = false;
        isInternetAvailable = true;
        // Drains the queue before returning, so this intent is finished only when no NEW row is
        // left.
        coolHandler();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Clients bind to get this instance through DownloadBinder. They then call
        // addTaskWithPath, removeTaskWithPath and the status getters directly.
        return new DownloadBinder<DownloadService>(this);
    }

    @Override
    public void onDestroy() {
        // Removes the receivers registered in onCreate and cancels the progress notification if a
        // drain was cut short.
        unregisterMyReceivers();
        uploadRequestRunning = 0;
        if (mNotificationHelper != null) {
            mNotificationHelper.completed();
            mNotificationHelper = null;
        }
        super.onDestroy();
    }


    /**
     * Runs initiate for as long as the database still holds a NEW entry. Each call handles at most
     * one file, synchronously; while a pause is set, every two seconds.
     */
    private void coolHandler() {

        String nextPath;
        // The condition re-reads the database on each pass. onSuccess and onFailure move the path
        // out of NEW, except when onFailure sees a network loss, which leaves the path NEW for
        // another try.
        while ((nextPath = Utility.getNextDownloadPath(mContext, NEW)) != null) {
            initiate();
            // A paused initiate leaves the entry NEW: wait, and the next pass's checks lift the pause.
            if (pauseUpload) {
                SystemClock.sleep(2000);
            }
        }

        // Once the queue is empty the whole table is cleared, so the next run starts only with
        // rows added later.
        Utility.clearDownloadTable(mContext);

        // The summary appears only if this run created a progress notification and the user has
        // not logged out, so a run that started nothing shows nothing.
        if (mNotificationHelper != null && !Utility.getLogout()) {
            mNotificationHelper.completed();
            showNotificationWhenDownloadFinished(uploadRequestRunning, Integer.parseInt(totalFiles_selected));
            sendbroadcastForDownload(mContext);
            mNotificationHelper = null;
            uploadRequestRunning = 0;
            restoreList = new ArrayList<>();
        }

        // Clears any leftover cancel request so the next run's first transfer is not stopped by
        // it.
        isCancelled = false;
    }

    /**
     * Starts at most one file, synchronously on the worker thread. Order matters here:
     * batteryCheck assigns pauseUpload and networkCheck would overwrite it, so the early return
     * after batteryCheck keeps a low-battery pause from being cleared by a good network.
     */
    private void initiate() {
        batteryCheck();
        if (pauseUpload) {
            return;
        }

        networkCheck();
        if (pauseUpload) {
            return;
        }

        int totFiles = Utility.getTotalFilesForDownload(mContext);
        // The count is refreshed on every pass until a task is removed; after that, the total
        // shown keeps the value from before the removal.
        if (!isRemoveTask_called) {
            totalFiles_selected = String.valueOf(totFiles);
        }
        if (!isSomeAsyncTaskRunning) {
            if (!this.shouldPause && isInternetAvailable) {
                if (Integer.parseInt(totalFiles_selected) > 0) {
                    String nextPath = Utility.getNextDownloadPath(mContext, NEW);
                    String syncValue = Utility.getSyncValueDownloadPath(mContext, NEW);
                    if (nextPath != null) {
                        // Worked example: for "/Docs/Work/a.txt" the last segment "a.txt" starts
                        // at index 11, so substring(0, 10) gives "/Docs/Work", and the name after
                        // its last slash is "Work".
                        strDrivePathForDownloadingPath = nextPath.substring(0, nextPath.lastIndexOf(nextPath.substring(nextPath.lastIndexOf("/") + 1)) - 1);
                        strDriveNameForDownloadingPath = strDrivePathForDownloadingPath.substring(strDrivePathForDownloadingPath.lastIndexOf("/") + 1);
                        runningTaskPath = nextPath;
                        // Counts the files started in this run and is the N in "Restoring file(s)
                        // N of M". onCreate, onDestroy and the end of a drain reset it.
                        uploadRequestRunning++;
                        DownloadEntity download = downloadTaskMap.get(nextPath);
                        // A path that was not added through addTaskWithPath gets an entity with an
                        // empty status, so its progress can still be tracked.
                        if (download == null) {
                            download = new DownloadEntity(0, "");
                            downloadTaskMap.put(nextPath, download);
                        }
                        if (!downloadSyncncMap.containsKey(nextPath)) {
                            downloadSyncncMap.put(nextPath, syncValue);
                        }
                        // The first file of a run creates the notification and a fresh
                        // restoreList; later files only update the text.
                        if (mNotificationHelper == null) {
                            restoreList = new ArrayList<>();
                            mNotificationHelper = new NotificationHelper(mContext);
                            mNotificationHelper.createNotification(uploadRequestRunning, Integer.parseInt(totalFiles_selected), nextPath);
                        } else {
                            mNotificationHelper.totalRequestUpdate(uploadRequestRunning, Integer.parseInt(totalFiles_selected), nextPath);
                        }
                        // Set before the transfer so that a remove call arriving during it takes
                        // the cancel path. The synchronous helpers below clear it when they
                        // finish.
                        isSomeAsyncTaskRunning = true;
                        // From API 19 only the default SMS app can write to the SMS provider. When
                        // another app is default, the file is marked finished without downloading
                        // and the user is told by Toast, so the queue moves on.
                        if (nextPath.contains("sms.xml") && Build.VERSION.SDK_INT >= 19) {
                            final String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(mContext);
                            String iBackup = mContext.getPackageName();
                            if (defaultSmsApp != null && !defaultSmsApp.equals(iBackup)) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        // The Toast text depends on whether the device reports SIM
                                        // support.
                                        if (!(Utility.whetherDeviceSupportsSim(getApplicationContext()))) {
                                            Toast.makeText(mContext, R.string.NO_SIM_CARD_SMS, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(mContext, R.string.MESG_MAKE_IBACKUP_DEFAULT_TO_RESTORESMS_GOTO, Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                });

                                onSuccess("SUCCESS", nextPath);
                            } else {
                                startDownloadProcess(nextPath, "");
                            }
                        } else {
                            startDownloadProcess(nextPath, "");
                        }
                    } else {
                        return;
                    }

                } else {
                    return;
                }

            }
        }


    }

    /**
     * Connectivity and battery broadcasts drive the two receivers. Both are registered
     * dynamically, so they live only while the service exists.
     */
    private void registerMyReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        networkChangeReceiver = new NetworkChangeReceiver();
        registerReceiver(networkChangeReceiver, intentFilter);

        IntentFilter ifilter1 = new IntentFilter();
        ifilter1.addAction(Intent.ACTION_BATTERY_CHANGED);
        ifilter1.addCategory(Intent.CATEGORY_DEFAULT);
        batteryChangeReceiver = new BatteryChangeReceiver();
        registerReceiver(batteryChangeReceiver, ifilter1);
    }

    private void unregisterMyReceivers() {
        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(batteryChangeReceiver);
    }

    // Sets pauseUpload and pauseReason from the current connectivity state
    private void networkCheck() {
        if (Utility.isOnline(mContext)) {
            // Cellular counts as allowed only when the UploadMethod preference contains "data".
            // Anything else, including the empty default, pauses with the cellular reason.
            if (!isCurrentlyUsingWifi()) {
                if (shouldUploadInDataPlan()) {
                    pauseReason = null;
                    pauseUpload = false;
                } else {
                    pauseReason = PAUSE_REASON_ENABLE_CELLULAR;
                    pauseUpload = true;
                }
            } else {
                pauseReason = null;
                pauseUpload = false;
            }
        } else {
            pauseReason = PAUSE_REASON_NETWORK;
            pauseUpload = true;
        }
    }

    // Pauses when unplugged and the battery is below the configured level
    private void batteryCheck() {
        try {
            // Passing a null receiver returns the last sticky battery intent without registering
            // anything.
            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // EXTRA_PLUGGED is 0 when running on battery. Any charger clears the pause, whatever
            // the level.
            if (chargePlug == 0) {
                pauseUpload = shouldPauseUploadForBattery(level, scale);
            } else {
                pauseUpload = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the main thread while the worker may be mid-transfer. It only sets the pause flag
     * and may queue a start; the worker sees the flag at its next initiate.
     */
    private class BatteryChangeReceiver extends BroadcastReceiver {

        // Pauses downloads when the battery runs low while unplugged
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try {

                int totFiles = Utility.getTotalFilesForDownload(ctx);
                NotificationHelper mBattNotificationHelper = new NotificationHelper(ctx);

                int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

                // Low battery pauses only when nothing is in transfer. When the device is plugged
                // in, or while a file runs, it clears the pause and queues another start intent,
                // which runs after the current drain.
                if (chargePlug == 0 && runningTaskPath.equals("")) {
                    if (shouldPauseUploadForBattery(level, scale)) {
                        // The threshold comes from the per-user preferences, default 20, the same
                        // value that shouldPauseUploadForBattery uses.
                        int BATTERCHECK = ctx.getSharedPreferences(Utility.getPreferenceNameWithUsername(ctx), 0).getInt("battercheckpref", 20);
                        final String pauseReason = PAUSE_REASON_BATTERY + BATTERCHECK + CHARGE_TO_CONTINUE;
                        pauseUpload = true;
                        // The field and the method share a name: this calls the method, which
                        // deletes the partial file and clears the running flag.
                        pauseUpload();
                        // The pause notice is shown only while the download table still holds
                        // files.
                        if (totFiles > 0) {
                            mBattNotificationHelper.createSpecialNotification(pauseReason);
                        }
                    } else {
                        pauseUpload = false;
                    }
                } else {
                    pauseUpload = false;
                    Intent service = new Intent(ctx, DownloadService.class);
                    startService(service);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Wi-Fi, or cellular when allowed, restarts the service. Disallowed cellular pauses (a running
     * transfer first finishes) and notifies. Offline only notifies, and the next networkCheck
     * pauses.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        // Pauses or resumes downloads as connectivity changes
        @Override
        public void onReceive(Context context, Intent intent) {
            int totFiles = Utility.getTotalFilesForDownload(context);
            // A new helper is created for each broadcast. All helpers post under the same
            // notification id, so this notice replaces the progress one.
            NotificationHelper mNetworkNotificationHelper = new NotificationHelper(context);
            if (Utility.isOnline(context)) {
                if (!isCurrentlyUsingWifi()) {
                    if (shouldUploadInDataPlan()) {
                        pauseUpload = false;
                        Intent service = new Intent(context, DownloadService.class);
                        startService(service);
                    } else {
                        pauseUpload = true;
                        // The file being written on the worker thread is left to finish; the next
                        // networkCheck pauses before the next file.
                        if (runningTaskPath.equals("")) {
                            DownloadService.this.pauseUpload();
                        }
                        if (totFiles > 0) {
                            mNetworkNotificationHelper.createWifiCellularNotification(PAUSE_REASON_ENABLE_CELLULAR);
                        }

                    }
                } else {
                    pauseUpload = false;
                    Intent service = new Intent(context, DownloadService.class);
                    startService(service);
                }
            } else {
                if (totFiles > 0) {
                    mNetworkNotificationHelper.createSpecialNotification(PAUSE_REASON_NETWORK);
                }


            }

        }
    }


    // Tells listeners that the download queue has been processed
    private static void sendbroadcastForDownload(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.dordero.android.ibackup.Download.DownloadService");
        // Uses the static mContext rather than the parameter, so it needs onHandleIntent to have
        // run.
        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.sendBroadcast(intent);

    }

    /**
     * Writes the status and the path's sync value to the download database, and mirrors the status
     * in the in-memory entity when one exists. A path already removed from the map is still
     * updated in the database.
     */
    private void updateStatus(String path, String status) {
        String isSyncFile = downloadSyncncMap.get(path);
        Utility.updateStatusDownloadInfo(path, status, mContext, isSyncFile);
        if (downloadTaskMap.containsKey(path)) {
            DownloadEntity entity = downloadTaskMap.get(path);
            entity.setStatus(status);
        }
    }


    /**
     * Worked example: 3 restored of 5 gives the ticker "Restored file(s) 3 out of 5" and the text
     * "3 files out of 5 files downloaded. ". If more files were restored than were counted, the
     * restored count replaces the total, so 6 restored of 5 reads "6 out of 6".
     */
    private void showNotificationWhenDownloadFinished(Integer requestRunning, Integer totalRequestCount) {

        NotificationManager mNotifyMgr = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);

        String tickerText = "Restored file(s) ";
        String contentText = "";
        if (restoreList.size() > totalRequestCount) {
            totalRequestCount = restoreList.size();
        }
        tickerText += restoreList.size() + " out of " + totalRequestCount;
        contentText += restoreList.size() + " files out of " + totalRequestCount + " files downloaded. ";

        long when = System.currentTimeMillis();

        String notificationChannelId = "435264";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, notificationChannelId);
        builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        builder.setContentTitle("IBackup");
        builder.setContentText(contentText);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        builder.setTicker(tickerText);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);

        Intent intent = new Intent(mContext, FileListActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // The channel is created before notify because from Android 8 a notification posted to a
        // missing channel is not shown.
        Utility.createNotificationsForOreoAndAbove(mNotifyMgr, notificationChannelId, "Restore");
        if (mNotifyMgr != null) {
            mNotifyMgr.notify(123456666, builder.build());
        }


    }

    /**
     *
     * @param batteryLevel
     * @param totalCapacity
     * @return True if battery is < than specific level
     */
    private boolean shouldPauseUploadForBattery(int batteryLevel, int totalCapacity) {
        // Reads the per-user threshold, default 20, on every call, so a changed setting applies to
        // the next check.
        SharedPreferences settings = getSharedPreferences(Utility.getPreferenceNameWithUsername(mContext), 0);
        int BATTERCHECK = settings.getInt("battercheckpref", 20);

        // Integer arithmetic truncates: level 39 on scale 200 gives 3900 / 200 = 19, which is
        // below 20, so transfers pause.
        int batteryPercent = (batteryLevel * 100) / totalCapacity;
        return batteryPercent < BATTERCHECK;
    }

    /**
     *
     * @return find if the upload should happen in data plan or not
     */
    private boolean shouldUploadInDataPlan() {
        SharedPreferences pref = getSharedPreferences(Utility.getPreferenceNameWithUsername(getApplicationContext()),0);
        String ifMobileDownload = pref.getString("UploadMethod", "");

        // A substring test: any stored method containing "data" allows transfers over cellular.
        if (ifMobileDownload.contains("data")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * isCancelled is volatile, so it can be safely read from multiple threads
     */
    private volatile boolean isCancelled = false;

    /**
     * Deletes the partially downloaded file and marks that no task is running.
     */
    private void pauseUpload() {
        try {
            // Any error while deleting is ignored, so the running flag is still cleared.
            deleteTemporaryFile();
        } catch (Exception ex) {

        }

        isSomeAsyncTaskRunning = false;

    }

    /**
     * Checks currently available network connection is Wi-Fi or mobile(3G)
     * @return true if currently using wifi, false otherwise
     */
    private boolean isCurrentlyUsingWifi() {
        Integer networkType = getNetworkType();

        // A null type means no active network, which counts as not Wi-Fi.
        if (networkType != null && networkType.equals(ConnectivityManager.TYPE_WIFI)) {
            return true;
        }

        return false;
    }

    /**
     *
     * @return if there are no network connection, return null. otherwise return value of networktype (Wi-Fi or mobile)
     */
    private Integer getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            return netInfo.getType();
        } else {
            return null;
        }

    }

    // Refreshes the server address in the background
    private void getServerThreadCall() {
        // Runs on its own thread so the failing file's handling returns at once. It reads the
        // stored credentials and passes them with mContext to HttpUtils.getServerAddress.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (settings == null) {
                    settings = getSharedPreferences("IBackupPrefFile", 0);
                }
                String username = "", password = "";
                username = settings.getString("username", "");
                password = settings.getString("password", "");
                HttpUtils.getServerAddress(username, password, mContext);
            }

        });
        thread.start();
    }

    /**
     * Started-file counter that initiate raises and the notifications display.
     */
    private int uploadRequestRunning = 0;
    private boolean shouldPause = false;
    /**
     * False, so insertRawcontact turns off automatic aggregation on each new raw contact.
     */
    private boolean shouldAggregate = false;
    /**
     * True, so the update methods skip their extra RawContacts insert. Clearing it would queue one
     * such insert before the next data insert.
     */
    private boolean accountInfoAdded = true;
    /**
     * Number of operations per applyBatch call in restoreContacts.
     */
    private int CONTACT_XML_SIZE = 400;


    /**
     * Shows restore notifications under one id, so the progress text and the pause notices replace
     * each other, even across helper instances. completed uses the manager fetched by a create or
     * update call, so it is called on the helper whose notification was created.
     */
    public class NotificationHelper {
        private Context mContext;
        private NotificationManager mNotificationManager;
        // Notification IDs are ints
        private int NOTIFICATION_ID = 123456777;

        private final CharSequence DISPLAY_MESG = "Restoring file(s)";

        public NotificationHelper(Context context) {
            mContext = context;
        }

        /**
         * Cancels the notification and resets the "showPasscode" preference to a single space.
         */
        public void completed() {
            mNotificationManager.cancel(NOTIFICATION_ID);
            clearShowPasscodeInPreferences();
        }


        /**
         * Pause notice for disallowed cellular. It matches createSpecialNotification except that
         * it also marks the notification as not ongoing.
         */
        private void createWifiCellularNotification(String contentTitle) {
            if (this.mNotificationManager == null) {
                this.mNotificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            }

            long when = System.currentTimeMillis();

            String notificationChannelId = "435264";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, notificationChannelId);
            builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            builder.setContentTitle(UPLOAD_PAUSED);
            builder.setContentText(contentTitle);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentTitle));
            builder.setTicker(contentTitle);
            builder.setWhen(when);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);

            Intent intent = new Intent(mContext, FileListActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);

            Utility.createNotificationsForOreoAndAbove(mNotificationManager, notificationChannelId, "Restore");
            this.mNotificationManager.notify(NOTIFICATION_ID, builder.build());


        }

        /**
         * Shows a "Restore paused" notification that is not set to ongoing.
         * @param contentTitle
         */
        private void createSpecialNotification(String contentTitle) {

            if (this.mNotificationManager == null) {
                this.mNotificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            }

            long when = System.currentTimeMillis();

            String notificationChannelId = "435264";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, notificationChannelId);
            builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            builder.setContentTitle(UPLOAD_PAUSED);
            builder.setContentText(contentTitle);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentTitle));
            builder.setTicker(contentTitle);
            builder.setWhen(when);
            builder.setOnlyAlertOnce(true);

            Intent intent = new Intent(mContext, FileListActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, notificationChannelId, "Restore");
            this.mNotificationManager.notify(NOTIFICATION_ID, builder.build());


        }


        /**
         * Put the notification into the notification status bar
         */
        @SuppressWarnings("deprecation")
        private void createNotification(int totalRequestCompleted, int totalRequest, String currentUploadPath) {
            //get the notification manager
            mNotificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);

            //Create a notification

            String contentTitle = DISPLAY_MESG + " " + (totalRequestCompleted) + " of " + totalRequest;

            long when = System.currentTimeMillis();

            String notificationChannelId = "435263";
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, notificationChannelId);
            builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            builder.setContentTitle("IBackup");
            builder.setContentText(contentTitle);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentTitle));
            builder.setTicker(contentTitle);
            builder.setWhen(when);
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(false);

            Intent intent = new Intent(mContext, FileListActivity.class);
            // Folder extras are attached only for ordinary files; for the four device-data XML
            // files the file list opens without a folder.
            if (runningTaskPath.indexOf("contacts.xml") == -1 && runningTaskPath.indexOf("events.xml") == -1 && runningTaskPath.indexOf("calllogs.xml") == -1 && runningTaskPath.indexOf("sms.xml") == -1) {
                intent.putExtra("drivename", strDriveNameForDownloadingPath);
                intent.putExtra("drivepath", strDrivePathForDownloadingPath);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(pendingIntent);
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264", "Restore");
            this.mNotificationManager.notify(NOTIFICATION_ID, builder.build());

        }

        /**
         * Replaces the progress text with the new count, for example "Restoring file(s) 3 of 5".
         * Unlike createNotification it sets no ticker, and with setOnlyAlertOnce the update does
         * not alert again.
         */
        private void totalRequestUpdate(int totalRequestCompleted, int totalRequest, String currentUploadPath) {


            if (totalRequestCompleted > totalRequest)//current uploadrequest number greater than total selected files
            {
                return;
            }

            mNotificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "435264");

            long when = System.currentTimeMillis();
            String contentTitle = DISPLAY_MESG + " " + totalRequestCompleted + " of " + totalRequest;

            builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            builder.setContentTitle("IBackup");
            builder.setContentText(contentTitle);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentTitle));

            builder.setOnlyAlertOnce(true);
            builder.setWhen(when);

            builder.setOngoing(false);

            //Intent to show a new list of all files to download, when clicked upon the notification.
            Intent intent = new Intent(mContext, FileListActivity.class);
            if (runningTaskPath.indexOf("contacts.xml") == -1 && runningTaskPath.indexOf("events.xml") == -1 && runningTaskPath.indexOf("calllogs.xml") == -1 && runningTaskPath.indexOf("sms.xml") == -1) {
                intent.putExtra("drivename", strDriveNameForDownloadingPath);
                intent.putExtra("drivepath", strDrivePathForDownloadingPath);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264", "Restore");

            mNotificationManager.notify(NOTIFICATION_ID, builder.build());

        }



        /**
         * Uses the service's settings field, opening the preference file if it is still null;
         * commit writes synchronously.
         */
        private void clearShowPasscodeInPreferences() {
            if (settings == null)
                settings = mContext.getSharedPreferences("IBackupPrefFile", 0);
            SharedPreferences.Editor edit = settings.edit();
            edit.putString("showPasscode", " ");
            edit.commit();
        }
    }


    //Stops Running Task and Downlaods Next
    public void removeTaskWithPath(String path) {
        // The cancel path runs only when this path is the one in transfer. It clears the running
        // path, sets isCancelled so the read loop stops and returns "ERROR", and deletes the
        // partial file.
        if (isSomeAsyncTaskRunning && runningTaskPath.equals(path)) {
            runningTaskPath = "";
            isCancelled = true;
            deleteTemporaryFile();
        }

        // The entity is dropped even when the path is not running, so later status queries answer
        // NOT_IN_QUEUE and broadcasts for it carry -1.
        removeFromQueue(path);
        // Cleared in both cases so the next initiate may start a file.
        isSomeAsyncTaskRunning = false;
        isRemoveTask_called = true;


    }

    //Remove the task from the queue
    private void removeFromQueue(String path) {
        if (downloadTaskMap.containsKey(path)) {
            downloadTaskMap.remove(path);
        }


    }

    /**
     * Unknown paths report NOT_IN_QUEUE. An entity made by initiate reports "" until its first
     * status update.
     */
    public String getDownloadStatusForPath(String path) {
        DownloadEntity entity = downloadTaskMap.get(path);
        if (entity == null) {
            return NOT_IN_QUEUE;
        }
        return entity.getStatus();
    }

    /**
     * Returns "0" for unknown paths, otherwise the last percent set by setProgress.
     */
    public String getProgressForPath(String path) {
        DownloadEntity entity = downloadTaskMap.get(path);
        if (entity == null) {
            return "0";
        }
        return String.valueOf(entity.getProgress());
    }

    /**
     * Cancels whatever file is running without checking a path. It removes the file from the map,
     * asks the transfer loop to stop and deletes the partial file.
     */
    public void removeCurrentRunningTask() {
        removeFromQueue(runningTaskPath);
        runningTaskPath = "";
        isCancelled = true;
        deleteTemporaryFile();
        isSomeAsyncTaskRunning = false;
        isRemoveTask_called = true;

    }


    /**
     * Adds a NEW entity only for a path not already tracked, so a repeated call keeps the existing
     * status and progress, and a start intent is queued every time. The worker picks its files
     * from the download database, not from this map.
     */
    public void addTaskWithPath(String path) {

        //check if already in queue
        if (!downloadTaskMap.containsKey(path)) {
            DownloadEntity entity = new DownloadEntity(0, NEW);
            downloadTaskMap.put(path, entity);


        }
        Intent service = new Intent(mContext, DownloadService.class);
        startService(service);

    }

    private void startDownloadProcess(final String nextPath, final String version)
    {
        // Worked example for the split below: "/Docs/a.txt" gives fileName "a.txt" and parentPath
        // "/Docs"; "/a.txt" gives an empty parent, which is replaced with "/".
        fullPath = nextPath;
        strDownloadPath = Utility.getDownloadDestinationPath(mContext, nextPath);
        fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1);
        parentPath = fullPath.substring(0, fullPath.lastIndexOf(fileName) - 1);
        if (parentPath.equals("")) {
            parentPath = "/";
        }
        progress = 0;

        // A device-data file is restored into its provider only when both its name and the
        // destination folder match. The same name in any other folder is downloaded as an ordinary
        // file.
        if (((fileName.equals("contacts.xml") && strDownloadPath.indexOf("Contacts") != -1) || (fileName.equals("events.xml") && strDownloadPath.indexOf("Calendar") != -1) || (fileName.equals("calllogs.xml") && strDownloadPath.indexOf("Call Logs") != -1) || (fileName.equals("sms.xml") && strDownloadPath.indexOf("SMS") != -1))) {
            if (fileName.equals("sms.xml") && Build.VERSION.SDK_INT >= 19) {
                final String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(mContext);
                String iBackup = mContext.getPackageName();
                if (defaultSmsApp != null && !defaultSmsApp.equals(iBackup)) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!(Utility.whetherDeviceSupportsSim(getApplicationContext())))
                                Toast.makeText(mContext, R.string.NO_SIM_CARD_SMS, Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(mContext, R.string.MESG_MAKE_IBACKUP_DEFAULT_TO_RESTORESMS_GOTO, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Applies the same default-SMS rule as initiate, stopping with FAIL before any
                    // download.
                    strResult = "FAIL";
                    return;
                }

            }
            // Downloads the XML and writes its records into the matching provider; the returned
            // text decides which branch below runs.
            strResult = getDeviceFileFromServer(fileName, parentPath, fullPath, version, strDownloadPath);

        } else {
            // Files shared from another user are fetched with the stored share cookie and share
            // server; all others use the account's own credentials.
            if (Utility.isSharefile_DownloadDB(mContext, fullPath)) {
                strResult = getFileFromServerFromShare(fileName, parentPath, fullPath, version, strDownloadPath);
            } else {
                strResult = getFileFromServer(fileName, parentPath, fullPath, version, strDownloadPath);
            }
        }


        if (strResult.equalsIgnoreCase("SUCCESS"))
        {
            // The status is recorded first; the media scan then adds the downloaded file to the
            // media store.
            onSuccess(strResult, fullPath);
            doMediaScan(fileName, strDownloadPath + "/" + fileName);

            if (fileName.equals("contacts.xml") && strDownloadPath.indexOf("Contacts") != -1) {
                handler.post(new Runnable() {
                    public void run() {
                        Utility.showToast(mContext, "Contacts restored");

                    }
                });
            }

            if (fileName.equals("events.xml") && strDownloadPath.indexOf("Calendar") != -1) {
                handler.post(new Runnable() {
                    public void run() {
                        Utility.showToast(mContext, "Calendar events restored");

                    }
                });
            }

            if (fileName.equals("calllogs.xml") && strDownloadPath.indexOf("Call Logs") != -1) {
                handler.post(new Runnable() {
                    public void run() {
                        Utility.showToast(mContext, "Call logs restored");

                    }
                });


            }

            // After an SMS restore, if this app is still the default SMS app, the user is asked to
            // switch back to the app saved under "defaultmessagingapp". The value in the main
            // preference file wins over the one in the never-delete file.
            if (fileName.equals("sms.xml") && strDownloadPath.indexOf("SMS") != -1) {
                handler.post(new Runnable() {
                    public void run() {
                        Utility.showToast(mContext, getResources().getString(R.string.SUCCESS_RESTORE_SMS));

                        //To show default app request for disabling Ibackup as default app again
                        if(Build.VERSION.SDK_INT >= 19) {
                            final SharedPreferences appShrdPrefNeverdelete = getSharedPreferences("IBackupPrefFileNeverdelete", 0);
                            String defaultApp = appShrdPrefNeverdelete.getString("defaultmessagingapp", "");
                            String defaultSmsApp= Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
                            String iBackup = getApplicationContext().getPackageName();
                            if(defaultSmsApp!=null && iBackup!=null && defaultSmsApp.equals(iBackup)) {
                                SharedPreferences settings = getApplicationContext().getSharedPreferences("IBackupPrefFile", 0);
                                defaultApp = settings.getString("defaultmessagingapp", defaultApp);
                                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultApp);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }

                    }
                });
            }

        }
        else if (strResult.equals("No sim card"))
        {
            if (fileName.equals("calllogs.xml")) {
                handler.post(new Runnable() {
                    public void run() {
                        Utility.showToast(mContext, " SIM Card not detected.Unable to restore call logs.");
                    }
                });
            }

            if (fileName.equals("sms.xml")) {
                handler.post(new Runnable() {
                    public void run() {
                        Utility.showToast(mContext, " SIM Card not detected.Unable to restore sms.");
                    }
                });
            }

            sendBroadCast(fullPath, 200);
            onSuccess(strResult, fullPath);
        }
        else
        {
            // onFailure runs first, then account-level errors are handled. Credential,
            // authentication, unconfigured and cancelled-account errors wipe local data through
            // Utility.deleteAlldata and show a Toast; a bad server address starts a background
            // refresh; maintenance only shows a Toast.
            onFailure(strResult, fullPath);

            if (strResult.equalsIgnoreCase("invalid username or password") || strResult.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.deleteAlldata(mContext);
                handler.post(new Runnable() {
                    public void run() {
                        Utility.showToast(mContext, getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                    }
                });

            } else if (strResult.indexOf("INVALID SERVER ADDRESS") != -1) {
                getServerThreadCall();
            } else if (strResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(mContext);
                handler.post(new Runnable() {
                    public void run() {
                        Utility.showToast(mContext, getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                    }
                });
            } else if (strResult.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.deleteAlldata(mContext);
                handler.post(new Runnable() {
                    public void run() {
                        Utility.showToast(mContext, getResources().getString(R.string.account_not_yet_configured));
                    }
                });
            } else if (strResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(getApplicationContext());
                handler.post(new Runnable() {
                    public void run() {
                        Utility.showToast(mContext, getResources().getString(R.string.try_to_access_cancelled_account));
                    }
                });
            } else if (strResult.indexOf("Your account is temporarily unavailable") != -1) {
                handler.post(new Runnable() {
                    public void run() {
                        Utility.showToast(mContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                    }
                });

            }
        }
    }

    //When Task Is done, this method is called.
    private void onSuccess(String result, String nextPath) {
        isSomeAsyncTaskRunning = false;
        runningTaskPath = "";
        // The result text is not used: the path is marked FINISHED in both the database and the
        // map.
        updateStatus(nextPath, FINISHED);
    }

    /**
     * Clears the running state, deletes the partial file, then re-checks the network. When the
     * check finds no connection, the status is left NEW so coolHandler retries the file after the
     * pause lifts; any other failure marks it FAILED, drops its entity and broadcasts -1.
     */
    private void onFailure(String result, String nextPath) {

        isSomeAsyncTaskRunning = false;
        runningTaskPath = "";
        deleteTemporaryFile();

        networkCheck();
        // The reference comparison works because networkCheck assigns this same constant object.
        if (pauseReason == null || pauseReason != PAUSE_REASON_NETWORK) {
            updateStatus(nextPath, FAILED);
            removeFromQueue(nextPath);
            sendBroadCast(nextPath, -1);
        }



    }

    /*****************Restore alert contacts,events,calllogs,sms Begin**********/

    private String getDeviceFileFromServer(String fileName, String parentPath, String fullPath, String version, String strDownloadPath) {
        String strResult = "No sim card";
        //For Restoring Contacts
        if (fileName.equals("contacts.xml")) {
            strResult = restoreContacts(fileName, parentPath, fullPath, version, strDownloadPath);
            deleteRecursive(new File(strDownloadPath));


        } else if (fileName.equals("events.xml")) {
            strResult = restoreCalenderEvents(fileName, parentPath, fullPath, version, strDownloadPath);
            deleteRecursive(new File(strDownloadPath));
        } else if (fileName.equals("calllogs.xml")) {
            if ((Utility.whetherDeviceSupportsSim(mContext))) {
                strResult = restoreCallLogs(fileName, parentPath, fullPath, version, strDownloadPath);
                deleteRecursive(new File(strDownloadPath));
            }
        } else if (fileName.equals("sms.xml")) {
            if ((Utility.whetherDeviceSupportsSim(mContext))) {
                strResult = restoreSMS(fileName, parentPath, fullPath, version, strDownloadPath);
                deleteRecursive(new File(strDownloadPath));
            }
        } else {
            //do nothing
            strResult = "";
        }

        if (strResult.equalsIgnoreCase("SUCCESS")) {
            restoreList.add(fullPath);
        }
        return strResult;
    }

    /**
     * Deletes the children first because File.delete fails on a non-empty directory. Errors are
     * printed and the rest of that subtree is skipped.
     */
    private void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);
            fileOrDirectory.delete();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    //Restore Contacts
    private String restoreContacts(String fileName, String parentPath, String fullPath, String version, String strDownloadPath) {
        String res = downloadXML(fileName, parentPath, fullPath, version, strDownloadPath);

        if (isCancelled) return "FAIL";

        if (res.equalsIgnoreCase("SUCCESS")) {
            try {

                ArrayList<ContactDetails> lstofcontacts = new ArrayList<ContactDetails>();
                ContactXMLParser cntcts = new ContactXMLParser(getApplicationContext(), true);
                File file = new File(strDownloadPath + "/" + fileName);
                if (file.exists()) {
                    cntcts.parseDocument(file);
                }
                lstofcontacts = cntcts.getContacts();

                if (isCancelled) return "FAIL";

                updateContacts = new ArrayList<ContentProviderOperation>();

                if (lstofcontacts != null && lstofcontacts.size() > 0) {
                    if (isCancelled) return "FAIL";

                    //get the photo list and download the zip file and restore to database.
                    Vector<String> photoList = new Vector<String>();
                    ContactDetails contactDetails;
                    ArrayList<PhotoDetails> photolist;
                    PhotoDetails photoDetails;
                    String strPhotoName;
                    int noofcontacts = lstofcontacts.size();
                    for (int i = 0; i < noofcontacts; i++) {
                        if (isCancelled) return "FAIL";

                        contactDetails = lstofcontacts.get(i);
                        if (contactDetails != null) {

                            photolist = contactDetails.getPhoto();
                            if (photolist != null) {
                                // Only the first photo entry of each contact is collected;
                                // "noimage" marks a contact without a photo.
                                photoDetails = photolist.get(0);
                                if (photoDetails != null) {
                                    strPhotoName = photoDetails.getPhotoName();
                                    if (strPhotoName != null && !strPhotoName.equalsIgnoreCase("noimage")) {
                                        photoList.add(strPhotoName);
                                    }
                                }
                            }
                        }

                    }

                    //downlaod all photos from the server.
                    String files = getPhotosFromServer(photoList, strDownloadPath, parentPath);
                    decompress = new Decompress(files);
                    contactDetails = null;
                    int totcntactscount = lstofcontacts.size();
                    boolean insertsuccess, dataexists;
                    String rawcontactid;

                    for (int i = 0; i < totcntactscount; i++) {
                        if (isCancelled) return "FAIL";

                        contactDetails = lstofcontacts.get(i);
                        insertsuccess = false;
                        rawcontactid = "";
                        dataexists = false;

                        // If the backup folder belongs to this device (its path contains the
                        // device model and id), an existing contact with the saved CONTACT_ID is
                        // reused and its data rows are updated in place. Otherwise, or if no such
                        // contact exists, a new raw contact is inserted.
                        if (strDownloadPath.contains(Utility.getdeviceModel_deviceId(mContext))) {
                            Uri uri = ContactsContract.Data.CONTENT_URI;
                            String[] dprojection = {ContactsContract.Data.RAW_CONTACT_ID};

                            Cursor ccursor = mContext.getContentResolver().query(uri, dprojection, ContactsContract.Data.CONTACT_ID + " == ?", new String[]{String.valueOf(contactDetails.getContactID())}, null);
                            if (ccursor != null && ccursor.getCount() > 0) {
                                insertsuccess = true;
                                ccursor.moveToFirst();
                                rawcontactid = ccursor.getString(ccursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                                dataexists = true;
                            } else {
                                insertsuccess = insertRawcontact(contactDetails);
                            }
                            ccursor.close();
                        } else {
                            insertsuccess = insertRawcontact(contactDetails);
                        }

                        // The update methods only queue operations; a failed raw contact insert
                        // queues nothing for that contact.
                        if (insertsuccess) {
                            updateName(contactDetails, dataexists, rawcontactid);
                            updateEmail(contactDetails, dataexists, rawcontactid);
                            updatePhone(contactDetails, dataexists, rawcontactid);
                            updateIMs(contactDetails, dataexists, rawcontactid);
                            updateNote(contactDetails, dataexists, rawcontactid);
                            updateAddress(contactDetails, dataexists, rawcontactid);
                            updateOrganizations(contactDetails, dataexists, rawcontactid);
                            updateWebsites(contactDetails, dataexists, rawcontactid);
                            updateNicknames(contactDetails, dataexists, rawcontactid);
                            updatePhotos(contactDetails, dataexists, rawcontactid);
                        }

                        int updatesize = updateContacts.size();
                        // Worked example with the limit of 400: at 450 queued operations, the 50
                        // past index 399 are copied aside, the list is cut to its first 400 and
                        // applied, and the 50 become the new pending list. Below 400 the list
                        // keeps growing unless this is the last contact.
                        if (updatesize >= CONTACT_XML_SIZE || i == lstofcontacts.size() - 1) {
                            ArrayList<ContentProviderOperation> tempupdateContacts = new ArrayList<ContentProviderOperation>();
                            try {

                                for (int j = CONTACT_XML_SIZE; j < updatesize; j++) {
                                    tempupdateContacts.add(updateContacts.get(j));
                                }

                                if (updatesize > CONTACT_XML_SIZE)
                                    updateContacts = new ArrayList<ContentProviderOperation>(new ArrayList<ContentProviderOperation>(updateContacts.subList(0, CONTACT_XML_SIZE)));

                                mContext.getContentResolver().applyBatch("com.android.contacts", (ArrayList<ContentProviderOperation>) updateContacts);
                            } catch (Exception ex) {
                                // A failed batch marks the result FAIL, but the loop goes on with
                                // the remaining contacts.
                                res = "FAIL";
                            } finally {
                                // operations beyond the batch size are carried over to the next batch
                                updateContacts = tempupdateContacts;
                                try {
                                    // On the last contact the carried-over operations are applied
                                    // at once, so nothing is left pending.
                                    if (i == lstofcontacts.size() - 1) {
                                        if (updateContacts.size() > 0) {
                                            mContext.getContentResolver().applyBatch("com.android.contacts", (ArrayList<ContentProviderOperation>) updateContacts);
                                        }

                                    }

                                } catch (Exception ex1) {
                                    res = "FAIL";
                                }
                            }
                        }


                    }

                }

                // Deleting the folder also removes the photo zip, which was saved in the same
                // folder.
                if (strDownloadPath.indexOf("Contacts") != -1) {
                    file.delete();
                    deleteRecursive(new File(strDownloadPath));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                res = "FAIL";
            }
            // Once the XML downloaded, the result stays SUCCESS unless parsing, inserting or a
            // batch threw.
            return res;
        }

        return res;
    }

    /**
     * Inserts an empty raw contact with no account and stores its new id in the ContactDetails, so
     * the update methods use it as RAW_CONTACT_ID. Returns false if the insert throws.
     */
    private boolean insertRawcontact(ContactDetails contactDetails) {
        ContentValues values;
        boolean success = false;
        try {
            values = new ContentValues();
            values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, (String) null);
            values.put(ContactsContract.RawContacts.ACCOUNT_NAME, (String) null);
            if (!shouldAggregate)
                values.put(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
            Uri contentUri = mContext.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
            contactDetails.setID(String.valueOf(ContentUris.parseId(contentUri)));
            success = true;
        } catch (Exception ex) {
        }
        return success;
    }

    /**
     * Queues one name operation. It is an update by data _ID when this is an update and that name
     * row still exists, and otherwise an insert tied to the raw contact. Nothing is queued when
     * every name part is null. Returns true unless an exception occurs.
     */
    private boolean updateName(ContactDetails contactDetails, boolean isUpdate, String rawcontactid) {
        boolean updateSucess = false;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        try {
            boolean dataexists = false;

            if ((isUpdate) && (contactDetails.getNameDataID() != null) && (contactDetails.getNameDataID().trim().length() != 0)) {
                String[] projection = new String[]{
                        ContactsContract.Data._ID,
                };
                Cursor cursor = mContext.getContentResolver().query(uri, projection, ContactsContract.Data._ID + " == ? and " + ContactsContract.Data.MIMETYPE + "=='vnd.android.cursor.item/name'", new String[]{contactDetails.getNameDataID().trim()}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    dataexists = true;
                }
                cursor.close();
            }

            ContentValues values = new ContentValues();
            boolean issupported = false;
            if (contactDetails.getFamilyName() != null) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contactDetails.getFamilyName().trim());
                issupported = true;
            }
            if (contactDetails.getGivenName() != null) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contactDetails.getGivenName().trim());
                issupported = true;
            }
            if (contactDetails.getMiddleName() != null) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, contactDetails.getMiddleName().trim());
                issupported = true;
            }
            if (contactDetails.getPhoneticFamilyName() != null) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, contactDetails.getPhoneticFamilyName().trim());
                issupported = true;
            }
            if (contactDetails.getPhoneticGivenName() != null) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, contactDetails.getPhoneticGivenName().trim());
                issupported = true;
            }
            if (contactDetails.getPhoneticMiddleName() != null) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, contactDetails.getPhoneticMiddleName().trim());
                issupported = true;
            }
            if (contactDetails.getPrefix() != null) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.PREFIX, contactDetails.getPrefix().trim());
                issupported = true;
            }
            if (contactDetails.getSuffix() != null) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, contactDetails.getSuffix().trim());
                issupported = true;
            }
            // For an existing contact whose name row is gone, the insert targets the looked-up raw
            // contact id; for a new contact, it uses the id that insertRawcontact stored.
            if ((isUpdate) && (!dataexists)) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, String.valueOf(rawcontactid));
            } else if (!dataexists) {
                values.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, contactDetails.getID());
            }

            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

            if (dataexists && issupported) {
                updateContacts.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(values)
                        .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                new String[]{contactDetails.getNameDataID().trim(), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                        .build());
            } else if (issupported) {
                // This account-info insert is guarded by accountInfoAdded, which starts true, so
                // it is skipped unless that flag is cleared. If the flag is cleared, the insert is
                // added once, before the data insert.
                if (!accountInfoAdded) {
                    updateContacts.add(
                            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                    .build());
                    accountInfoAdded = true;
                }
                updateContacts.add(ContentProviderOperation.newInsert(uri)
                        .withValues(values)
                        .build());
            }


            updateSucess = true;
        } catch (Exception ex) {
        }
        return updateSucess;
    }

    /**
     * Handles each email the same way. Entries without a type are skipped, an existing row with
     * the saved data _ID is updated, and the rest are inserted; the address goes into both
     * DISPLAY_NAME and DATA1. Returns true once any email has been processed, and false for a null
     * or empty list.
     */
    private boolean updateEmail(ContactDetails contactDetails, boolean isUpdate, String rawcontactid) {
        boolean updateSucess = false;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<EmailDetails> arrayEmailDetails = contactDetails.getEmails();
            if (arrayEmailDetails != null) {
                int emailarraysize = arrayEmailDetails.size();
                EmailDetails emailDetails;
                String customLabel;
                boolean dataexists;
                for (int i = 0; i < emailarraysize; i++) {
                    emailDetails = arrayEmailDetails.get(i);

                    dataexists = false;
                    if (((isUpdate) && (emailDetails.getEmailDataID() != null) && (emailDetails.getEmailDataID().trim().length() != 0))) {

                        String[] projection = new String[]{
                                ContactsContract.Data._ID,
                                ContactsContract.Data.RAW_CONTACT_ID,
                        };
                        Cursor cursor = mContext.getContentResolver().query(uri, projection, ContactsContract.Data._ID + " == ? and " + ContactsContract.Data.MIMETYPE + "=='vnd.android.cursor.item/email_v2'", new String[]{emailDetails.getEmailDataID().trim()}, null);
                        cursor.moveToFirst();
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                dataexists = true;
                            }
                        }
                        cursor.close();

                    }

                    ContentValues values = new ContentValues();

                    if (emailDetails.getEmailType() != null) {
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, emailDetails.getEmailType());
                        values.put(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, emailDetails.getEmail());
                        values.put(ContactsContract.Data.DATA1, emailDetails.getEmail());

                        if (emailDetails.getCustomLabel() != null) {
                            customLabel = emailDetails.getCustomLabel().trim();
                            values.put(ContactsContract.CommonDataKinds.Email.LABEL, customLabel);
                        }

                        if ((isUpdate) && (!dataexists)) {
                            values.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, String.valueOf(rawcontactid));
                        } else if (!dataexists) {
                            values.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, contactDetails.getID());
                        }
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

                        if (dataexists) {
                            updateContacts.add(ContentProviderOperation.newUpdate(uri)
                                    .withValues(values)
                                    .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                            new String[]{emailDetails.getEmailDataID().trim(), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE})
                                    .build());
                        } else {
                            if (!accountInfoAdded) {
                                updateContacts.add(
                                        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                                .build());
                                accountInfoAdded = true;
                            }
                            updateContacts.add(ContentProviderOperation.newInsert(uri)
                                    .withValues(values)
                                    .build());
                        }


                    }
                    updateSucess = true;
                }
            }
        } catch (Exception ex) {
        }
        return updateSucess;
    }

    /**
     * For each phone number, a type is required. The number goes into DATA1 with an optional
     * custom label, then the matching phone_v2 row is updated or a new one inserted. The return
     * value follows the email pattern.
     */
    private boolean updatePhone(ContactDetails contactDetails, boolean isUpdate, String rawcontactid) {
        boolean updateSucess = false;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<PhoneDetails> arrayPhoneDetails = contactDetails.getPhones();
            if (arrayPhoneDetails != null) {

                int phonearraysize = arrayPhoneDetails.size();
                PhoneDetails phoneDetails;
                boolean dataexists;
                ContentValues values;
                String customLabel;

                for (int i = 0; i < phonearraysize; i++) {
                    phoneDetails = arrayPhoneDetails.get(i);

                    dataexists = false;
                    if ((isUpdate) && (phoneDetails.getPhoneDataID() != null) && (phoneDetails.getPhoneDataID().trim().length() != 0)) {

                        String[] projection = new String[]{
                                ContactsContract.Data._ID,
                        };
                        Cursor cursor = mContext.getContentResolver().query(uri, projection, ContactsContract.Data._ID + " == ? and " + ContactsContract.Data.MIMETYPE + "=='vnd.android.cursor.item/phone_v2'", new String[]{phoneDetails.getPhoneDataID().trim()}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            dataexists = true;
                        }
                        cursor.close();
                    }
                    values = new ContentValues();
                    if (phoneDetails.getPhoneType() != null) {
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, phoneDetails.getPhoneType());
                        values.put(ContactsContract.Data.DATA1, phoneDetails.getPhone());

                        if (phoneDetails.getCustomLabel() != null) {
                            customLabel = phoneDetails.getCustomLabel().trim();
                            values.put(ContactsContract.CommonDataKinds.Phone.LABEL, customLabel);
                        }

                        if ((isUpdate) && (!dataexists)) {
                            values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, String.valueOf(rawcontactid));
                        } else if (!dataexists) {
                            values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contactDetails.getID());
                        }
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

                        if (dataexists) {
                            updateContacts.add(ContentProviderOperation.newUpdate(uri)
                                    .withValues(values)
                                    .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                            new String[]{phoneDetails.getPhoneDataID().trim(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
                                    .build());
                        } else {
                            if (!accountInfoAdded) {
                                updateContacts.add(
                                        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                                .build());
                                accountInfoAdded = true;
                            }

                            updateContacts.add(ContentProviderOperation.newInsert(uri)
                                    .withValues(values)
                                    .build());
                        }


                    }
                    updateSucess = true;
                }

            }
        } catch (Exception ex) {
        }

        return updateSucess;
    }

    /**
     * For each IM entry, stores the type, protocol and handle, plus CUSTOM_PROTOCOL when a custom
     * service is given, then updates or inserts the row as for the other kinds.
     */
    private boolean updateIMs(ContactDetails contactDetails, boolean isUpdate, String rawcontactid) {
        boolean updateSucess = false;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<IMDetails> arrayIMDetails = contactDetails.getIm();
            if (arrayIMDetails != null) {
                IMDetails imDetails;
                int imarraysize = arrayIMDetails.size();
                boolean dataexists;
                ContentValues values;
                String customService;

                for (int i = 0; i < imarraysize; i++) {
                    imDetails = arrayIMDetails.get(i);

                    dataexists = false;
                    if ((isUpdate) && (imDetails.getImDataID() != null) && (imDetails.getImDataID().trim().length() != 0)) {
                        String[] projection = new String[]{
                                ContactsContract.Data._ID,
                        };
                        Cursor cursor = mContext.getContentResolver().query(uri, projection, ContactsContract.Data._ID + " == ? and " + ContactsContract.Data.MIMETYPE + "=='vnd.android.cursor.item/im'", new String[]{imDetails.getImDataID().trim()}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            dataexists = true;
                        }
                        cursor.close();

                    }

                    values = new ContentValues();
                    if (imDetails.getImType() != null) {
                        values.put(ContactsContract.CommonDataKinds.Im.TYPE, imDetails.getImType());
                        values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, imDetails.getImService());
                        values.put(ContactsContract.Data.DATA1, imDetails.getImID());

                        if (imDetails.getCustomService() != null) {
                            customService = imDetails.getCustomService();
                            values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, customService);
                        }


                        if ((isUpdate) && (!dataexists)) {
                            values.put(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, String.valueOf(rawcontactid));
                        } else if (!dataexists) {
                            values.put(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, contactDetails.getID());
                        }
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

                        if (dataexists) {
                            updateContacts.add(ContentProviderOperation.newUpdate(uri)
                                    .withValues(values)
                                    .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                            new String[]{imDetails.getImDataID().trim(), ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE})
                                    .build());
                        } else {
                            if (!accountInfoAdded) {
                                updateContacts.add(
                                        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                                .build());
                                accountInfoAdded = true;
                            }

                            updateContacts.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValues(values)
                                    .build());
                        }


                    }
                    updateSucess = true;
                }
            }
        } catch (Exception ex) {
        }
        return updateSucess;
    }

    /**
     * Each note is a two-element array: index 0 is the saved data _ID used for the existing-row
     * check, and index 1 is the note text. A null text skips the entry.
     */
    private boolean updateNote(ContactDetails contactDetails, boolean isUpdate, String rawcontactid) {
        boolean updateSucess = false;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<String[]> arrayNote = contactDetails.getNote();
            if (arrayNote != null) {

                String[] noteDtls;
                int notearraysize = arrayNote.size();
                boolean dataexists;
                ContentValues values;
                for (int i = 0; i < notearraysize; i++) {
                    noteDtls = arrayNote.get(i);

                    dataexists = false;
                    if ((isUpdate) && (noteDtls[0] != null) && (noteDtls[0].trim().length() != 0)) {
                        String[] projection = new String[]{
                                ContactsContract.Data._ID,
                        };
                        Cursor cursor = mContext.getContentResolver().query(uri, projection, ContactsContract.Data._ID + " == ? and " + ContactsContract.Data.MIMETYPE + "=='vnd.android.cursor.item/note'", new String[]{noteDtls[0].trim()}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            dataexists = true;
                        }
                        cursor.close();

                    }

                    values = new ContentValues();
                    if (noteDtls[1] != null) {
                        values.put(ContactsContract.CommonDataKinds.Note.NOTE, noteDtls[1].trim());

                        if ((isUpdate) && (!dataexists)) {
                            // Im.RAW_CONTACT_ID names the raw_contact_id column that every data
                            // kind shares in the Data table, so it also fits notes.
                            values.put(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, String.valueOf(rawcontactid));
                        } else if (!dataexists) {
                            values.put(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, contactDetails.getID());
                        }
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);

                        if (dataexists) {
                            updateContacts.add(ContentProviderOperation.newUpdate(uri)
                                    .withValues(values)
                                    .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                            new String[]{noteDtls[0].trim(), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE})
                                    .build());
                        } else {
                            if (!accountInfoAdded) {
                                updateContacts.add(
                                        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                                .build());
                                accountInfoAdded = true;
                            }
                            updateContacts.add(ContentProviderOperation.newInsert(uri)
                                    .withValues(values)
                                    .build());
                        }


                    }
                    updateSucess = true;
                }
            }
        } catch (Exception ex) {
        }
        return updateSucess;
    }

    /**
     * For each postal address, TYPE is required and each part is copied only when present. An
     * update therefore leaves absent parts untouched in the stored row.
     */
    private boolean updateAddress(ContactDetails contactDetails, boolean isUpdate, String rawcontactid) {
        boolean updateSucess = false;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<AddressDetails> arrayAddressDetails = contactDetails.getAddress();
            if (arrayAddressDetails != null) {
                AddressDetails addressDetails;
                int addressarraysize = arrayAddressDetails.size();
                boolean dataexists;
                ContentValues values;
                String customLabel;

                for (int i = 0; i < addressarraysize; i++) {

                    addressDetails = arrayAddressDetails.get(i);

                    dataexists = false;
                    if ((isUpdate) && (addressDetails.getAddressDataID() != null) && (addressDetails.getAddressDataID().trim().length() != 0)) {
                        String[] projection = new String[]{
                                ContactsContract.Data._ID,
                        };
                        Cursor cursor = mContext.getContentResolver().query(uri, projection, ContactsContract.Data._ID + " == ? and " + ContactsContract.Data.MIMETYPE + "=='vnd.android.cursor.item/postal-address_v2'", new String[]{addressDetails.getAddressDataID().trim()}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            dataexists = true;
                        }
                        cursor.close();

                    }

                    values = new ContentValues();
                    if (addressDetails.getType() != null) {
                        values.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, addressDetails.getType());

                        if (addressDetails.getCity() != null)
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addressDetails.getCity());

                        if (addressDetails.getCountry() != null)
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addressDetails.getCountry());

                        if (addressDetails.getNeighbourhood() != null)
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, addressDetails.getNeighbourhood());

                        if (addressDetails.getPobox() != null)
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, addressDetails.getPobox());

                        if (addressDetails.getPostcode() != null)
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addressDetails.getPostcode());

                        if (addressDetails.getRegion() != null)
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addressDetails.getRegion());

                        if (addressDetails.getStreet() != null)
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addressDetails.getStreet());

                        if (addressDetails.getCustomlabel() != null) {
                            customLabel = addressDetails.getCustomlabel();
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, customLabel);
                        }


                        if ((isUpdate) && (!dataexists)) {
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, String.valueOf(rawcontactid));
                        } else if (!dataexists) {
                            values.put(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, contactDetails.getID());
                        }
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

                        if (dataexists) {
                            updateContacts.add(ContentProviderOperation.newUpdate(uri)
                                    .withValues(values)
                                    .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?",
                                            new String[]{addressDetails.getAddressDataID().trim(), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE})
                                    .build());
                        } else {
                            if (!accountInfoAdded) {
                                updateContacts.add(
                                        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                                .build());
                                accountInfoAdded = true;
                            }

                            updateContacts.add(ContentProviderOperation.newInsert(uri)
                                    .withValues(values)
                                    .build());
                        }


                    }
                    updateSucess = true;
                }
            }
        } catch (Exception ex) {
        }
        return updateSucess;
    }

    /**
     * For each organization, TYPE is required. Company, department, job description, office
     * location, phonetic name, symbol, title and label are copied when present, then the row is
     * updated or inserted as for addresses.
     */
    private boolean updateOrganizations(ContactDetails contactDetails, boolean isUpdate, String rawcontactid) {
        boolean updateSucess = false;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<OrganizationDetails> arrayOrgDetails = contactDetails.getOrganization();
            if (arrayOrgDetails != null) {

                int orgarraysize = arrayOrgDetails.size();
                OrganizationDetails orgDetails;

                boolean dataexists;
                ContentValues values;
                String customLabel;
                for (int i = 0; i < orgarraysize; i++) {
                    orgDetails = arrayOrgDetails.get(i);

                    dataexists = false;
                    if ((isUpdate) && (orgDetails.getOrgDataID() != null) && (orgDetails.getOrgDataID().trim().length() != 0)) {
                        String[] projection = new String[]{
                                ContactsContract.Data._ID,
                        };
                        Cursor cursor = mContext.getContentResolver().query(uri, projection, ContactsContract.Data._ID + " == ? and " + ContactsContract.Data.MIMETYPE + "=='vnd.android.cursor.item/organization'", new String[]{orgDetails.getOrgDataID().trim()}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            dataexists = true;
                        }
                        cursor.close();
                    }


                    values = new ContentValues();
                    if (orgDetails.getType() != null) {
                        values.put(ContactsContract.CommonDataKinds.Organization.TYPE, orgDetails.getType());

                        if (orgDetails.getCompany() != null)
                            values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, orgDetails.getCompany());

                        if (orgDetails.getDepartment() != null)
                            values.put(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, orgDetails.getDepartment());

                        if (orgDetails.getJobdesc() != null)
                            values.put(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, orgDetails.getJobdesc());

                        if (orgDetails.getLocation() != null)
                            values.put(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION, orgDetails.getLocation());

                        if (orgDetails.getPhoneticname() != null)
                            values.put(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME, orgDetails.getPhoneticname());

                        if (orgDetails.getSymbol() != null)
                            values.put(ContactsContract.CommonDataKinds.Organization.SYMBOL, orgDetails.getSymbol());

                        if (orgDetails.getTitle() != null)
                            values.put(ContactsContract.CommonDataKinds.Organization.TITLE, orgDetails.getTitle());

                        if (orgDetails.getCustomlabel() != null) {
                            customLabel = orgDetails.getCustomlabel();
                            values.put(ContactsContract.CommonDataKinds.Organization.LABEL, customLabel);
                        }

                        if ((isUpdate) && (!dataexists)) {
                            values.put(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, String.valueOf(rawcontactid));
                        } else if (!dataexists) {
                            values.put(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, contactDetails.getID());
                        }
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

                        if (dataexists) {
                            updateContacts.add(ContentProviderOperation.newUpdate(uri)
                                    .withValues(values)
                                    .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[]{orgDetails.getOrgDataID().trim(), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE})
                                    .build());
                        } else {
                            if (!accountInfoAdded) {
                                updateContacts.add(
                                        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                                .build());
                                accountInfoAdded = true;
                            }

                            updateContacts.add(ContentProviderOperation.newInsert(uri)
                                    .withValues(values)
                                    .build());
                        }


                    }
                    updateSucess = true;
                }
            }
        } catch (Exception ex) {
        }
        return updateSucess;
    }

    /**
     * For each website, TYPE is required. The URL is written through both Website.DATA and DATA1,
     * which name the same data1 column.
     */
    private boolean updateWebsites(ContactDetails contactDetails, boolean isUpdate, String rawcontactid) {
        boolean updateSucess = false;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<WebsiteDetails> arrayWebsiteDetails = contactDetails.getWebsite();
            if (arrayWebsiteDetails != null) {

                int webarraysize = arrayWebsiteDetails.size();
                WebsiteDetails webSiteDtls;

                boolean dataexists;
                ContentValues values;
                for (int i = 0; i < webarraysize; i++) {
                    webSiteDtls = arrayWebsiteDetails.get(i);

                    dataexists = false;
                    if ((isUpdate) && (webSiteDtls.getWebsiteDataID() != null) && (webSiteDtls.getWebsiteDataID().trim().length() != 0)) {
                        String[] projection = new String[]{
                                ContactsContract.Data._ID,
                        };
                        Cursor cursor = mContext.getContentResolver().query(uri, projection, ContactsContract.Data._ID + " == ? and " + ContactsContract.Data.MIMETYPE + "=='vnd.android.cursor.item/website'", new String[]{webSiteDtls.getWebsiteDataID().trim()}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            dataexists = true;
                        }
                        cursor.close();

                    }

                    values = new ContentValues();
                    if (webSiteDtls.getType() != null) {
                        values.put(ContactsContract.CommonDataKinds.Website.TYPE, webSiteDtls.getType());
                        values.put(ContactsContract.CommonDataKinds.Website.DATA, webSiteDtls.getWebsite());
                        values.put(ContactsContract.Data.DATA1, webSiteDtls.getWebsite());

                        if ((isUpdate) && (!dataexists)) {
                            values.put(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, String.valueOf(rawcontactid));
                        } else if (!dataexists) {
                            values.put(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, contactDetails.getID());
                        }
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);

                        if (dataexists) {
                            updateContacts.add(ContentProviderOperation.newUpdate(uri)
                                    .withValues(values)
                                    .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[]{webSiteDtls.getWebsiteDataID().trim(), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE})
                                    .build());
                        } else {
                            if (!accountInfoAdded) {
                                updateContacts.add(
                                        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                                .build());
                                accountInfoAdded = true;
                            }

                            updateContacts.add(ContentProviderOperation.newInsert(uri)
                                    .withValues(values)
                                    .build());
                        }


                    }
                    updateSucess = true;
                }
            }
        } catch (Exception ex) {
        }

        return updateSucess;
    }

    /**
     * For each nickname, TYPE is required. The nickname is written through both Nickname.NAME and
     * DATA1, which are the same data1 column.
     */
    private boolean updateNicknames(ContactDetails contactDetails, boolean isUpdate, String rawcontactid) {
        boolean updateSucess = false;
        Uri uri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<NicknameDetails> arrayNickDetails = contactDetails.getNicks();
            if (arrayNickDetails != null) {

                int nickarraysize = arrayNickDetails.size();
                NicknameDetails nickdetails;

                boolean dataexists;
                ContentValues values;
                for (int i = 0; i < nickarraysize; i++) {
                    nickdetails = arrayNickDetails.get(i);
                    dataexists = false;
                    if ((isUpdate) && (nickdetails.getNickDataID() != null) && (nickdetails.getNickDataID().trim().length() != 0)) {
                        String[] projection = new String[]{
                                ContactsContract.Data._ID,
                        };
                        Cursor cursor = mContext.getContentResolver().query(uri, projection, ContactsContract.Data._ID + " == ? and " + ContactsContract.Data.MIMETYPE + "=='vnd.android.cursor.item/nickname'", new String[]{nickdetails.getNickDataID().trim()}, null);
                        if (cursor != null && cursor.getCount() > 0) {
                            dataexists = true;
                        }
                        cursor.close();
                    }

                    values = new ContentValues();
                    if (nickdetails.getNickType() != null) {
                        values.put(ContactsContract.CommonDataKinds.Nickname.TYPE, nickdetails.getNickType());
                        values.put(ContactsContract.CommonDataKinds.Nickname.NAME, nickdetails.getNick());
                        values.put(ContactsContract.Data.DATA1, nickdetails.getNick());

                        if ((isUpdate) && (!dataexists)) {
                            values.put(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, String.valueOf(rawcontactid));
                        } else if (!dataexists) {
                            values.put(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, contactDetails.getID());
                        }
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

                        if (dataexists) {
                            updateContacts.add(ContentProviderOperation.newUpdate(uri)
                                    .withValues(values)
                                    .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[]{nickdetails.getNickDataID().trim(), ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE})
                                    .build());
                        } else {
                            if (!accountInfoAdded) {
                                updateContacts.add(
                                        ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                                .build());
                                accountInfoAdded = true;
                            }

                            updateContacts.add(ContentProviderOperation.newInsert(uri)
                                    .withValues(values)
                                    .build());
                        }


                    }
                    updateSucess = true;
                }
            }
        } catch (Exception ex) {
        }
        return updateSucess;

    }

    // Photos are applied immediately through their own batch
    private boolean updatePhotos(ContactDetails contactDetails, boolean isUpdate, String rawcontactid) {
        boolean updateSucess = false;
        ArrayList<ContentProviderOperation> tempContact = new ArrayList<ContentProviderOperation>();

        Uri uri = ContactsContract.Data.CONTENT_URI;
        try {
            ArrayList<PhotoDetails> arrayPhotoDetails = contactDetails.getPhoto();
            if (arrayPhotoDetails == null) return false;

            int photoarraysize = arrayPhotoDetails.size();
            PhotoDetails photodtls;

            boolean dataexists;
            ContentValues values;

            for (int i = 0; i < photoarraysize; i++) {
                photodtls = arrayPhotoDetails.get(i);
                dataexists = false;
                if ((isUpdate) && (photodtls.getPhotoName() != null && photodtls.getPhotoName().trim().length() != 0)) {
                    // The existing-row check uses the photo file name without its extension as the
                    // data _ID, so "1234.jpg" looks up _ID 1234; an update then selects by
                    // getPhotoDataID.
                    String imagestr = photodtls.getPhotoName();
                    if (imagestr.contains("."))
                        imagestr = imagestr.substring(0, imagestr.lastIndexOf("."));

                    String[] projection = new String[]{
                            ContactsContract.Data._ID,
                    };
                    Cursor cursor = mContext.getContentResolver().query(uri, projection, ContactsContract.Data._ID + " == ? and " + ContactsContract.Data.MIMETYPE + "=='vnd.android.cursor.item/photo'", new String[]{imagestr.trim()}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        dataexists = true;
                    }
                    cursor.close();
                }

                values = new ContentValues();
                if (photodtls.getPhotoName() != null) {
                    if (!photodtls.getPhotoName().equals("noimage")) {
                        ZipInputStream filestream = null;
                        try {
                            // The stream for this name comes from the downloaded zip. A missing
                            // entry leaves it null, and the photo is skipped.
                            filestream = decompress.getInputStream(photodtls.getPhotoName());
                        } catch (Exception ex) {
                        }

                        if (filestream != null) {
                            try {
                                // The image is decoded and re-encoded as PNG before it is stored
                                // as the Photo.PHOTO blob. PNG is lossless, so the quality of 100
                                // has no effect.
                                Bitmap srcBitmap = BitmapFactory.decodeStream(filestream);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                srcBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, baos.toByteArray());

                                if ((isUpdate) && (!dataexists)) {
                                    values.put(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, String.valueOf(rawcontactid));
                                } else if (!dataexists) {
                                    values.put(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, contactDetails.getID());
                                }
                                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

                                if (dataexists) {
                                    tempContact.add(ContentProviderOperation.newUpdate(uri)
                                            .withValues(values)
                                            .withSelection(ContactsContract.Data._ID + "=? and " + ContactsContract.Data.MIMETYPE + "=?", new String[]{photodtls.getPhotoDataID().trim(), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE})
                                            .build());
                                } else {
                                    if (!accountInfoAdded) {
                                        tempContact.add(
                                                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                                                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                                                        .build());
                                        accountInfoAdded = true;
                                    }

                                    tempContact.add(ContentProviderOperation.newInsert(uri)
                                            .withValues(values)
                                            .build());
                                }
                            } catch (Exception ex) {
                                // Decode or build errors skip this photo only.
                                updateSucess = false;
                                continue;
                            }

                            int updatesize = tempContact.size();
                            if (updatesize > 0) {
                                try {
                                    // Errors from applyBatch are swallowed and leave the result
                                    // unchanged.
                                    mContext.getContentResolver().applyBatch("com.android.contacts", tempContact);
                                } catch (Exception ex) {
                                }

                            }
                        }
                        updateSucess = true;
                    }
                }
            }

        } catch (Exception ex) {
            return false;
        }

        return updateSucess;
    }

    //Restore Events
    private String restoreCalenderEvents(String fileName, String parentPath, String fullPath, String version, String strDownloadPath) {
        // Returns the download's error text when the download fails, and FAIL when cancelled during
        // the event loop or when reading or inserting the events threw.
        String strResult = "";
        boolean isDownload = false;
        CalendarInfo calendarInfo;

        strResult = downloadXML(fileName, parentPath, fullPath, version, strDownloadPath);
        isDownload = (strResult.equalsIgnoreCase("SUCCESS")) ? true : false;
        if (isDownload) {
            try {
                calendarEventList = new Hashtable<String, CalendarInfo>();
                eventid_arraylist = new ArrayList<String>();
                CalendarXMLParser calendarXMLParser = new CalendarXMLParser(null);
                File file = new File(strDownloadPath + "/" + fileName);
                if (file.exists()) {
                    calendarXMLParser.parseDocument(file);
                }
                calendarEventList = calendarXMLParser.getCalendar_Events();
                eventid_arraylist = calendarXMLParser.getcal_event_info();
                // The XML file is deleted right after parsing; the folder itself is removed later,
                // and only when it is a Calendar folder.
                file.delete();

                if (eventid_arraylist.size() > 0) {
                    int eventcount = eventid_arraylist.size();
                    for (int ids = 0; ids < eventcount; ids++) {
                        // A cancel returns FAIL between events; events already inserted stay in
                        // the calendar.
                        if (isCancelled) return "FAIL";

                        calendarInfo = calendarEventList.get(eventid_arraylist.get(ids));
                        restoreEvent(calendarInfo);
                    }
                }

                if (strDownloadPath.indexOf("Calendar") != -1) {
                    file.delete();
                    deleteRecursive(new File(strDownloadPath));
                }
            } catch (Exception ex) {
                strResult = "FAIL";
            }
        }

        return strResult;
    }

    /**
     * Inserts one event and its reminders. For a backup from this device, an event whose saved id
     * still exists undeleted is skipped, so restoring twice adds no duplicates. Errors in that
     * check are ignored, and the event is inserted.
     */
    private void restoreEvent(CalendarInfo calendarInfo) {

        ContentValues values = new ContentValues();
        int sdkversion = Build.VERSION.SDK_INT;

        String emailaccno = calendarInfo.getAccountName().equalsIgnoreCase("Phone Calendar") ? "1" : calendarInfo.getAccountName();
        try {
            if (parentPath.contains(Utility.getdeviceModel_deviceId(mContext))) {
                Cursor cursorevents = getCalendarManagedCursor(new String[]{"_id"}, "_id = ? AND deleted=0", new String[]{String.valueOf(calendarInfo.getEventID())}, "events");
                if (cursorevents != null && cursorevents.getCount() > 0) {
                    cursorevents.close();
                    return;
                }
                cursorevents.close();
            }
        } catch (Exception ex) {
        }

        values.put("calendar_id", "1");
        values.put("title", calendarInfo.gettitle());
        values.put("description", calendarInfo.getDescription());
        values.put("eventLocation", calendarInfo.getEventLocation());
        values.put("eventTimezone", calendarInfo.geteventTimezone());

        // A missing start time becomes one day from now: 24 * 60 * 60 * 1000 = 86,400,000 ms are
        // added.
        if (calendarInfo.getStartTime() == null)
            values.put("dtstart", System.currentTimeMillis() + 24 * 60 * 60 * 1000);
        else
            values.put("dtstart", calendarInfo.getStartTime());

        values.put("dtend", calendarInfo.getEndTime());
        // A stored RRULE is used as is. Otherwise one is built from the parts: freq 1, interval 2
        // and byDay "MO" give "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO;".
        if (calendarInfo.getRrule() != null) {
            values.put("rrule", calendarInfo.getRrule());
        } else if (calendarInfo.getFreq() != null) {
            String recurringevent = "";
            int freq = calendarInfo.getFreq();
            switch (freq) {
                case 0:
                    recurringevent = "DAILY";
                    break;
                case 1:
                    recurringevent = "WEEKLY";
                    break;
                case 2:
                    recurringevent = "MONTHLY";
                    break;
                case 3:
                    recurringevent = "YEARLY";
                    break;

            }

            recurringevent += ";";

            if (calendarInfo.getInterval() != null)
                recurringevent = recurringevent + "INTERVAL=" + calendarInfo.getInterval() + ";";
            if (calendarInfo.getByDay() != null)
                recurringevent = recurringevent + "BYDAY=" + calendarInfo.getByDay() + ";";
            if (calendarInfo.getByDate() != null)
                recurringevent = recurringevent + "BYMONTHDAY=" + calendarInfo.getByDate() + ";";
            recurringevent = "FREQ=" + recurringevent;
            values.put("rrule", recurringevent);
        }
        values.put("allDay", calendarInfo.getAllDay());
        values.put("hasAlarm", 1);

        // The base comes from getCalendarUriBase, which picks whichever calendar authority answers
        // on this device.
        Uri eventsUri = Uri.parse(getCalendarUriBase() + "events");
        Uri url = mContext.getContentResolver().insert(eventsUri, values);

        if (calendarInfo.getReminderMin() != null && calendarInfo.getReminderMin().size() > 0) {
            ArrayList<String> reminderMin = calendarInfo.getReminderMin();
            ArrayList<String> reminderMethod = calendarInfo.getReminderMethod();
            ContentValues reminderValues = new ContentValues();
            int reminderMinsize = reminderMin.size();
            for (int j = 0; j < reminderMinsize; j++) {
                reminderValues = new ContentValues();
                // The new event's id is the last segment of the URI returned by the event insert.
                reminderValues.put("event_id", Long.parseLong(url.getLastPathSegment()));
                reminderValues.put("method", 0);
                // Backed-up reminder values are divided by 60 before being stored as minutes, so
                // 900 becomes 15. Integer division drops the remainder, so 90 becomes 1.
                int minutesval = Integer.valueOf(reminderMin.get(j));
                minutesval = minutesval / 60;
                reminderValues.put("minutes", Integer.valueOf(minutesval));
                eventsUri = Uri.parse(getCalendarUriBase() + "reminders");
                mContext.getContentResolver().insert(eventsUri, reminderValues);
            }
        }

    }

    //this method is used to get available calendar uri
    private String getCalendarUriBase() {
        Uri calendarURI = Uri.parse("content://calendar/calendars");
        Cursor cur = null;
        ContentResolver contentResolver = mContext.getContentResolver();
        String strCalPath = null;

        try {

            cur = contentResolver.query(calendarURI, null, null, null, null);
        } catch (Exception e) {
        }
        if (cur != null) {
            strCalPath = "content://calendar/";
        } else {
            calendarURI = Uri.parse("content://com.android.calendar/calendars");
            try {
                cur = contentResolver.query(calendarURI, null, null, null, null);
            } catch (Exception e) {
            }

            if (cur != null) {
                strCalPath = "content://com.android.calendar/";
            }
        }
        if (cur != null)
            cur.close();

        return strCalPath;


    }

    //Restore Calls logs
    private String restoreCallLogs(String fileName, String parentPath, String fullPath, String version, String strDownloadPath) {
        String strResult = "FAIL";
        CallLogParser calllogREader;
        boolean isDownload = false;

        isDownload = (downloadXML(fileName, parentPath, fullPath, version, strDownloadPath).equalsIgnoreCase("SUCCESS")) ? true : false;
        if (isDownload) {
            try {
                calllogREader = new CallLogParser();

                calllogREader.parseXML(mContext, strDownloadPath + "/" + fileName);
                String logResult = restoreLogs(calllogREader.getcallLogs());
                File file = new File(strDownloadPath + "/" + fileName);
                if (file.exists()) {
                    file.delete();
                }
                if (file.exists() && strDownloadPath.indexOf("Call Logs") != -1) {
                    file.delete();
                }
                strResult = logResult;

            } catch (Exception ex) {
            }

        }
        return strResult;
    }

    /**
     * Inserts every parsed call log entry, reading the table by index from 0 to size - 1, so the
     * parser's keys must cover that range. Each row keeps the backed-up _ID, the name "Unknown" is
     * stored as null, and the Call Logs folder is deleted afterwards. A cancel returns FAIL, with
     * earlier rows already inserted.
     */
    private String restoreLogs(Hashtable<Integer, CallLogInfo> aCallLogRonald) {

        String strResult = "SUCCESS";
        ContentValues values = new ContentValues();

        int nCallLogCount = aCallLogRonald.size();
        if (aCallLogRonald != null && nCallLogCount > 0) {
            CallLogInfo aCallLog;
            for (int i = 0; i < nCallLogCount; i++) {
                if (isCancelled) return "FAIL";

                aCallLog = aCallLogRonald.get(i);
                values.clear();
                values.put(CallLog.Calls._ID, aCallLog.getEventID());
                values.put(CallLog.Calls.TYPE, aCallLog.getCallLogType());
                values.put(CallLog.Calls.CACHED_NAME, aCallLog.getName().equals("Unknown") ? null : aCallLog.getName());
                values.put(CallLog.Calls.NUMBER, aCallLog.getNumber());
                // Wrapping the value in a Date and calling getTime returns the same milliseconds.
                values.put(CallLog.Calls.DATE, new Date(aCallLog.getDate()).getTime());
                values.put(CallLog.Calls.DURATION, aCallLog.getDuration());
                mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);

            }
            if (strDownloadPath.indexOf("Call Logs") != -1)
                deleteRecursive(new File(strDownloadPath));
        }
        return strResult;
    }

    //Restore SMS
    private String restoreSMS(String fileName, String parentPath, String fullPath, String version, String strDownloadPath) {
        String strResult = "";
        List<SMSInfo> lstSMSDetails = new ArrayList<SMSInfo>();
        boolean isDownload = false;
        XMLParser1 xml1;

        strResult = downloadXML(fileName, parentPath, fullPath, version, strDownloadPath);
        isDownload = (strResult.equalsIgnoreCase("SUCCESS")) ? true : false;
        if (isDownload) {
            try {

                xml1 = new XMLParser1();
                File file = new File(strDownloadPath + "/" + fileName);
                lstSMSDetails = xml1.parse(file);
                // The XML and its folder are removed only when the folder is an SMS folder; a
                // parse error leaves the list empty.
                if (file.exists() && strDownloadPath.indexOf("SMS") != -1) {
                    file.delete();
                    deleteRecursive(new File(strDownloadPath));
                }
            } catch (Exception ex) {
            }

            if (lstSMSDetails.size() > 0)
                return (restore(lstSMSDetails)) ? "SUCCESS" : "FAIL";
            else
                return "FAIL";
        } else
            return "FAIL";
    }

    /**
     * Loads every existing message's date and body first, then inserts each backed-up message
     * whose date is not already present, so duplicates are judged by date alone. Returns true once
     * the loop completes, and false on cancel or any error.
     */
    private boolean restore(List<SMSInfo> SMSlist) {
        Uri smsUri = Uri.parse("content://sms");
        Cursor cursorSMS = this.getContentResolver().query(smsUri, null, null, null, null);
        List<String> currentsmdate_arr = new ArrayList<String>();
        List<String> currentsmbody_arr = new ArrayList<String>();
        HashMap<String, String> existing_sms = new HashMap<String, String>();

        String smsdate_sms = "";
        String smsbody_sms = "";
        while (cursorSMS != null && cursorSMS.moveToNext()) {
            if (isCancelled) return false;
            smsdate_sms = cursorSMS.getString(cursorSMS.getColumnIndexOrThrow("date"));
            currentsmdate_arr.add(smsdate_sms);
            smsbody_sms = cursorSMS.getString(cursorSMS.getColumnIndexOrThrow("body"));
            currentsmbody_arr.add(smsbody_sms);
            existing_sms.put(smsdate_sms, smsbody_sms);
        }

        boolean isRestore = false;

        try {
            if (SMSlist != null) {
                int smslistsize = SMSlist.size();
                for (int i = 0; i < smslistsize; i++) {
                    if (isCancelled) return false;
                    SMSInfo smsinfo = SMSlist.get(i);
                    ContentValues smsvalues = new ContentValues();
                    smsvalues.put("address", smsinfo.getAddress());
                    smsvalues.put("person", smsinfo.getContactName());
                    smsvalues.put("date", smsinfo.getDate());
                    smsvalues.put("read", smsinfo.getRead());
                    smsvalues.put("status", smsinfo.getStatus());
                    smsvalues.put("type", smsinfo.getType());
                    smsvalues.put("body", smsinfo.getBody());

                    if (!existing_sms.containsKey(smsinfo.getDate()))
                        this.getContentResolver().insert(smsUri, smsvalues);
                }
                isRestore = true;
            }
        } catch (Throwable ex) {
        }
        cursorSMS.close();
        return isRestore;
    }

    /*****************Restore alert contacts,events,calllogs,sms Ends**********/


    private String getPhotosFromServer(Vector<String> photoList, String tempDestPath, String parentPath) {

        String strZIPPath = "";
        InputStream is = null;
        int nbyte = 0;
        try {
            is = openHttpConnectionForZipDownload(photoList, parentPath);

            BufferedInputStream bis = new BufferedInputStream(is);

            if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                ByteArrayOutputStream poByteBufer = new ByteArrayOutputStream();
                byte[] poBuffer = new byte[1024];
                while ((nbyte = is.read(poBuffer)) >= 0) {
                    poByteBufer.write(poBuffer, 0, nbyte);
                }
                poBuffer = poByteBufer.toByteArray();
                String poOutPutStr = new String(poBuffer, "UTF-8");

                if (poOutPutStr.trim().equals("")) {
                    return strZIPPath;
                }

                XMLParser xmlParser = new XMLParser(6, mContext);
                xmlParser.parseDocument(poOutPutStr);
                xmlParser.getResponse();
                String errormessage = xmlParser.getErrorMessage();
                if (errormessage.equalsIgnoreCase("invalid username or password")) {
                    Utility.deleteAlldata(mContext);
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if (errormessage.indexOf("INVALID SERVER ADDRESS") != -1) {
                    getServerThreadCall();
                } else if (errormessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.deleteAlldata(getApplicationContext());
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, R.string.MSG_AUTHEHTICATION_FAILED, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (errormessage.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                    Utility.deleteAlldata(getApplicationContext());
                    handler.post(new Runnable() {
                        public void run() {
                            Utility.showToast(mContext, getResources().getString(R.string.account_not_yet_configured));
                        }
                    });
                } else if (errormessage.equalsIgnoreCase("you are trying to access a canceled account.")) {
                    Utility.deleteAlldata(getApplicationContext());
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, R.string.try_to_access_cancelled_account, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (errormessage.indexOf("Your account is temporarily unavailable") != -1) {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } else {
                File storagmyPath = Environment.getExternalStorageDirectory();

                File directory = new File(tempDestPath);
                if (!directory.exists())
                    directory.mkdirs();

                // The zip is written as temp.zip inside the download folder passed in.
                strZIPPath = tempDestPath + "/" + "temp" + ".zip";
                FileOutputStream fos = new FileOutputStream(strZIPPath);
                byte data[] = new byte[8192];
                int count;
                while ((count = bis.read(data)) > 0) {
                    fos.write(data, 0, count);
                }
                fos.close();
            }
        } catch (ClientProtocolException e) {
            strZIPPath = "Protocol not working(401 Unauthorised.) ";
        } catch (Exception e) {
        }

        return strZIPPath;
    }

    //For connecting to server to get the attachment photo.
    private InputStream openHttpConnectionForZipDownload(Vector<String> photoList, String parentPath) throws IOException {

        if (settings == null) {
            settings = mContext.getSharedPreferences("IBackupPrefFile", 0);
        }
        String serverName = settings.getString("servername", "");
        String userName = settings.getString("username", "");
        String password = settings.getString("password", "");
        String encPassword = settings.getString("encpassword", "");
        settings.getString("acctype", "");
        if (encPassword != null && !(encPassword.equalsIgnoreCase("")))
            encPassword = Utility.getDecryptedPvtKey(mContext, encPassword);

        String strServerUrl = "https://" + serverName + "/evs/downloadFile";

        String urlParameter = "";
        InputStream poInputStream = null;
        try {
            urlParameter = "uid=" + URLEncoder.encode(userName, "UTF-8");
            urlParameter += "&pwd=" + URLEncoder.encode(password, "UTF-8");
            urlParameter += "&pvtkey=" + URLEncoder.encode(encPassword, "UTF-8");
            urlParameter += "&version=" + URLEncoder.encode("", "UTF-8");
            urlParameter += "&zipfile=" + URLEncoder.encode("yes", "UTF-8");

            Iterator<String> iterator = photoList.iterator();
            while (iterator.hasNext()) {
                String val = iterator.next();
                // Each photo name is prefixed with the backup folder: "/Contacts" and "12.jpg"
                // become p=%2FContacts%2F12.jpg.
                val = parentPath + "/" + val;
                urlParameter += "&p=" + URLEncoder.encode(val, "UTF-8");
            }

            URL url = new URL(strServerUrl);
            HttpsURLConnection httpConnection = (HttpsURLConnection) url.openConnection();
            try {
                // The socket factory from Utility supplies the client certificate; errors while
                // setting it up surface as IOException with a localized message.
                httpConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getApplicationContext()));
            } catch (CertificateException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            httpConnection.setRequestMethod("POST");
            httpConnection.setUseCaches(false); // Don't use a cached Copy
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);

            DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
            dos.writeBytes(urlParameter);
            dos.flush();
            dos.close();

            // The status header is read before the body so the caller can tell an error document
            // from zip bytes.
            strRestoreStatus = httpConnection.getHeaderField("RESTORE_STATUS");
            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }
            poInputStream = httpConnection.getInputStream();
        } catch (ClientProtocolException cpe) {
            throw new ClientProtocolException(cpe.getMessage());
        } catch (IOException ioe) {
            // Any IOException, including the certificate ones thrown above, leaves as "No Internet
            // Connection". ClientProtocolException is caught first and rethrown as its own type.
            throw new IOException("No Internet Connection");
        }
        return poInputStream;
    }


    //Private XMl Download
    private String downloadXML(String fileName, String parentPath, String fullPath, String version, String strDownloadPath) {
        String poOutPutStr = "";
        String downloadmessage = "No Internet Connection";

        if (Utility.isSharefile_DownloadDB(mContext, fullPath)) {
            downloadmessage = downloadXmlFromShare(fileName, parentPath, fullPath, version, strDownloadPath);
        } else {
            File mediaStorageDir = new File(strDownloadPath);
            // A new folder is only created; the .nomedia marker, which keeps the media scanner out
            // of the folder, is added when the folder already existed.
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            } else {
                File nomediaFile = new File(strDownloadPath + "/.nomedia");
                if (!nomediaFile.exists()) {
                    try {
                        nomediaFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            ByteArrayOutputStream poByteBufer = null;
            InputStream is = null;

            if (settings == null) {
                settings = mContext.getSharedPreferences("IBackupPrefFile", 0);
            }
            String userName = settings.getString("username", "");
            String password = settings.getString("password", "");
            String encPassword = settings.getString("encpassword", "");
            if(encPassword!=null && !(encPassword.equalsIgnoreCase(""))) {
                encPassword = com.dordero.android.ibackup.activity.util.Utility.getDecryptedPvtKey(mContext, encPassword);
            }

            int nbyte = 0;
            String strServerUrl = "https://" + settings.getString("servername", "") + "/evs/downloadFile";

            FileOutputStream fos = null;
            try {
                is = openHttpConnectionForPrivateXMLDownload(strServerUrl, userName, password, fileName, fullPath, version, encPassword);
                BufferedInputStream bis = new BufferedInputStream(is);

                // An error reply is read whole as UTF-8 and parsed. An empty body means "Server
                // not responding", and the credential error is reworded for the user.
                if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                    poByteBufer = new ByteArrayOutputStream();
                    byte[] poBuffer = new byte[1024];
                    while ((nbyte = is.read(poBuffer)) >= 0) {
                        poByteBufer.write(poBuffer, 0, nbyte);
                    }
                    poBuffer = poByteBufer.toByteArray();
                    poOutPutStr = new String(poBuffer, "UTF-8");

                    if (poOutPutStr.trim().equals("")) {
                        downloadmessage = "Server not responding";
                        return downloadmessage;
                    }

                    XMLParser xmlParsernew = new XMLParser(8, mContext);
                    xmlParsernew.parseDocument(poOutPutStr);
                    if (xmlParsernew.getErrorMessage().equalsIgnoreCase("invalid username or password")) {

                        downloadmessage = "Enter a valid username/email or password to access your account";
                        return downloadmessage;
                    }
                    downloadmessage = xmlParsernew.getErrorMessage();
                    return downloadmessage;
                } else {
                    String strXmlnewPath = strDownloadPath + "/" + fileName;
                    try {
                        fos = new FileOutputStream(strXmlnewPath);
                    } catch (Exception e) {

                    }
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = bis.read(data)) > 0) {
                        fos.write(data, 0, count);
                    }
                    is.close();
                    bis.close();

                    fos.close();
                    downloadmessage = "SUCCESS";
                }
            } catch (MalformedURLException e) {
            } catch (FileNotFoundException e) {
                downloadmessage = "Unable to download the file";
            } catch (ProtocolException e) {
            } catch (Exception ex) {
            } finally {

                try {
                    is.close();
                    fos.close();
                } catch (Exception ex) {
                }
            }
        }
        return downloadmessage;
    }

    //For connecting to server to get the attachment xml.
    private InputStream openHttpConnectionForPrivateXMLDownload(String strServerUrl, String userName, String password, String fileName, String pathToFile, String version, String strpvtKey) throws IOException {
        InputStream poInputStream = null;
        String urlParameter = "";
        HttpsURLConnection httpConnection = null;
        try {
            if (strpvtKey == null)
                strpvtKey = "";
            urlParameter = "uid=" + URLEncoder.encode(userName, "UTF-8");
            urlParameter += "&pwd=" + URLEncoder.encode(password, "UTF-8");
            urlParameter += "&p=" + URLEncoder.encode(pathToFile, "UTF-8");
            urlParameter += "&version=" + URLEncoder.encode(version, "UTF-8");
            urlParameter += "&iscontacts=" + URLEncoder.encode("yes", "UTF-8");

            if (!strpvtKey.equals("")) {
                urlParameter += "&" + "pvtkey=" + URLEncoder.encode(strpvtKey, "UTF-8");
            }
            URL url = new URL(strServerUrl);
            httpConnection = (HttpsURLConnection) url.openConnection();
            try {
                httpConnection.setSSLSocketFactory(com.dordero.android.ibackup.activity.util.Utility.getSSLSocketFactory_Certificate(getApplicationContext()));
            } catch (CertificateException ex) {

                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" + ";charset=" + "UTF-8");
            httpConnection.setUseCaches(false); // Don't use a Cached Copy
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
            dos.writeBytes(urlParameter);
            dos.flush();
            dos.close();
            poInputStream = httpConnection.getInputStream();
            strRestoreStatus = httpConnection.getHeaderField("RESTORE_STATUS");
            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }
        } catch (ClientProtocolException cpe) {

            throw new ClientProtocolException(cpe.getMessage());

        } catch (IOException ioe) {

            throw new IOException("No Internet Connection");

        }
        return poInputStream;
    }

    //Download XMl From Put Share User
    private String downloadXmlFromShare(String fileName, String parentPath, String fullPath, String version, String strDownloadPath) {
        String poOutPutStr = "", downloadmessage = "";
        File mediaStorageDir = new File(strDownloadPath);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        } else {
            File nomediaFile = new File(strDownloadPath + "/.nomedia");
            if (!nomediaFile.exists()) {
                try {
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        FileOutputStream fos = null;
        InputStream is = null;
        ByteArrayOutputStream poByteBufer = null;
        if (settings == null) {
            settings = mContext.getSharedPreferences("IBackupPrefFile", 0);
        }
        String cookie = settings.getString("sharecookie", "");
        String shareevsserver = settings.getString("shareevsserver", "");
        String strServerUrl = "https://" + shareevsserver + "/evs/downloadFile";
        int nbyte = 0;
        try {
            is = openHttpConnectionForPrivateXMLDownloadFromShare(strServerUrl, cookie, fullPath, version);
            BufferedInputStream bis = new BufferedInputStream(is);

            if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                poByteBufer = new ByteArrayOutputStream();
                byte[] poBuffer = new byte[1024];
                while ((nbyte = is.read(poBuffer)) >= 0) {
                    poByteBufer.write(poBuffer, 0, nbyte);
                }
                poBuffer = poByteBufer.toByteArray();
                poOutPutStr = new String(poBuffer, "UTF-8");

                if (poOutPutStr.trim().equals("")) {
                    downloadmessage = "Server not responding";
                    return downloadmessage;
                }
                XMLParser xmlParsernew = new XMLParser(8, mContext);
                xmlParsernew.parseDocument(poOutPutStr);
                if (xmlParsernew.getErrorMessage().equalsIgnoreCase("invalid username or password")) {
                    downloadmessage = "Enter a valid username/email or password to access your account";
                    return downloadmessage;
                } else if (xmlParsernew.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1) {
                    getServerThreadCall();
                    return downloadmessage;
                } else
                    downloadmessage = xmlParsernew.getErrorMessage();
                return downloadmessage;
            } else {
                try {
                    String strXmlnewPath = strDownloadPath + "/" + fileName;
                    fos = new FileOutputStream(strXmlnewPath);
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
                downloadmessage = "SUCCESS";
            }
        } catch (ClientProtocolException e) {
            downloadmessage = "Protocol not working(401 Unauthorised.) ";
        } catch (MalformedURLException e) {
            downloadmessage = "Invalid Url";
        } catch (ProtocolException e) {
            downloadmessage = "Protocol not working(2000 Connection failed.) ";
        } catch (FileNotFoundException e) {
            downloadmessage = "Unable to download the file";
        } catch (Exception ex) {
            downloadmessage = "Operation failed.Try again.";
        } finally {
            try {
                is.close();
                fos.close();
            } catch (Exception ex) {
            }
        }
        return downloadmessage;
    }

    //For connecting to server to get the share user attachment xml.
    private InputStream openHttpConnectionForPrivateXMLDownloadFromShare(String strServerUrl, String cookie, String pathToFile, String version) {
        InputStream poInputStream = null;
        String urlParameter = "";
        HttpsURLConnection httpConnection = null;
        try {
            urlParameter = "p=" + URLEncoder.encode(pathToFile, "UTF-8");
            urlParameter += "&version=" + URLEncoder.encode(version, "UTF-8");
            urlParameter += "&iscontacts=" + URLEncoder.encode("yes", "UTF-8");

            URL url = new URL(strServerUrl);
            httpConnection = (HttpsURLConnection) url.openConnection();
            try {
                httpConnection.setSSLSocketFactory(com.dordero.android.ibackup.activity.util.Utility.getSSLSocketFactory_Certificate(getApplicationContext()));
            } catch (CertificateException ex) {

                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" + ";charset=" + "UTF-8");
            httpConnection.setRequestProperty("Cookie", cookie);
            httpConnection.setUseCaches(false); // Don't use a Cached Copy
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
            dos.writeBytes(urlParameter);
            dos.flush();
            dos.close();
            poInputStream = httpConnection.getInputStream();
            strRestoreStatus = httpConnection.getHeaderField("RESTORE_STATUS");
            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }
        } catch (IOException ioe) {
        }
        return poInputStream;
    }


    /**
     * Downloads a file shared by another user to Newpath, resuming any partial file. Returns
     * "SUCCESS", "ERROR" after a cancel, or a message. Bytes are appended to the partial file,
     * which is renamed to the real name only after the stream ends.
     */
    private String getFileFromServerFromShare(String fileName, String displayParent, String filePathOnServer, String fileVersionTime, String Newpath) {
        InputStream is = null;

        int nbyte = 0;
        FileOutputStream fos = null;
        FileChannel fcout = null;

        File mediaStorageDir = null;
        String strServerUrl = "";
        String fwd = "";

        String strhasthumbnail = "0";
        ByteArrayOutputStream poByteBufer1 = null;

        ReadableByteChannel inputChannel = null;
        if (settings == null) {
            settings = mContext.getSharedPreferences("IBackupPrefFile", 0);
        }
        String shareserver = settings.getString("shareevsserver", "");
        String cookie = settings.getString("sharecookie", "");

        strServerUrl = "https://" + shareserver + "/evs/downloadFile";

        String poOutPutStr = "";
        try {
            File nFile;
            String strDestPath = Newpath;
            if (!strDestPath.endsWith("/"))
                strDestPath = strDestPath + "/";
            mediaStorageDir = new File(Utility.modifiedStringForLinuxSystem(strDestPath));

            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }

            nFile = new File(mediaStorageDir + "/" + Utility.modifiedStringForLinuxSystem(fileName));

            Long tempDone = 0L;
            // An old complete copy is deleted first so the rename at the end can take its name.
            if (nFile.exists() && nFile.canRead())
                nFile.delete();
            HashMap<String, String> fileinfo = Utility.getFileDetailsFromShare(fileName, displayParent, mContext);
            if (fileinfo != null) {
                fwd = fileinfo.get("lastmodifieddate");
                strhasthumbnail = fileinfo.get("hasthumbnail");
                // The server's version for the shared file overrides the version passed in.
                fileVersionTime = fileinfo.get("version");
            }
            // resume from a previously interrupted partial download
            File tempfile = new File(mediaStorageDir + File.separator + TEMP_FILENAME);
            // Resume example: an existing partial file of 1,048,576 bytes makes the request ask
            // for "bytes=1048576-", and tempDone starts there so progress counts the resumed part.
            if (tempfile.exists()) {
                String size = Utility.getFileSize(mediaStorageDir + "/" + TEMP_FILENAME);
                tempDone = Long.parseLong(size);
            }
            is = openHttpConnectionForFileDownload_share(strServerUrl, cookie, filePathOnServer, fileVersionTime, tempDone, "");

            try {
                inputChannel = Channels.newChannel(is);
            } catch (Exception e) {
            }

            // An error reply is handled as in the XML download: an empty body gives "Server not
            // responding", the credential message is reworded, and any other message is returned
            // as is.
            if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                poByteBufer1 = new ByteArrayOutputStream();
                byte[] poBuffer = new byte[8192];
                while ((nbyte = is.read(poBuffer)) >= 0) {
                    poByteBufer1.write(poBuffer, 0, nbyte);
                }
                poBuffer = poByteBufer1.toByteArray();
                poOutPutStr = new String(poBuffer, "UTF-8");

                if (poOutPutStr.trim().equals("")) {
                    poOutPutStr = "Server not responding";
                    return poOutPutStr;
                }

                XMLParser xmlParsernew = new XMLParser(8, mContext);
                xmlParsernew.parseDocument(poOutPutStr);
                String error = xmlParsernew.getErrorMessage();
                if (error.equalsIgnoreCase("invalid username or password")) {
                    poOutPutStr = "Enter a valid username/email or password to access your account";
                    return poOutPutStr;
                } else
                    poOutPutStr = error;
                return poOutPutStr;
            }
            try {
                strDeleteFile = mediaStorageDir + "/" + TEMP_FILENAME;
                // Append mode keeps the resumed bytes. If the file cannot be opened, a fallback
                // name keeping the extension is used and written from scratch.
                fos = new FileOutputStream(strDeleteFile, true);
            } catch (Exception ex) {
                fileName = "sdsdsdf." + fileName.substring(fileName.lastIndexOf(".") + 1);
                strDeleteFile = mediaStorageDir + "/" + fileName;
                fos = new FileOutputStream(strDeleteFile);
            }
            try {
                fcout = fos.getChannel();
            } catch (Exception e) {
            }

            // A cancel that arrived while connecting is honoured before any bytes are written, and
            // the flag is cleared once consumed.
            if (isCancelled) {
                fcout.close();
                inputChannel.close();
                is.close();
                fos.close();
                isCancelled = false;
                return "ERROR";
            }

            // 32 KB direct buffer. Each pass reads, flips, writes, counts the written bytes and
            // compacts; after end of stream the loop continues until the buffer is empty, so no
            // tail bytes are lost.
            final ByteBuffer buffer = ByteBuffer.allocateDirect(1024 * 32);

            while (true) {
                boolean isEOF = inputChannel.read(buffer) == -1;

                if (isEOF && buffer.position() <= 0)
                    break;
                buffer.flip();
                fcout.write(buffer);

                // After the write, the position equals the bytes written, so a full 32,768-byte
                // read adds 32,768.
                tempDone += buffer.position();

                publishProgress(tempDone);
                buffer.compact();
                if (isCancelled) {

                    fcout.close();
                    inputChannel.close();
                    is.close();
                    fos.close();
                    isCancelled = false;
                    return "ERROR";
                }
            }

            fcout.close();
            inputChannel.close();
            is.close();
            fos.close();
            isCancelled = false;
            File file = new File(strDeleteFile);
            String strnewfileName = mediaStorageDir + "/" + Utility.modifiedStringForLinuxSystem(fileName);
            file.renameTo(new File(strnewfileName));
            poOutPutStr = "SUCCESS";
            if (!isCancelled) {
                restoreList.add(strnewfileName);
            }
        } catch (MalformedURLException e) {
            poOutPutStr = "No Internet Connection";
        } catch (ProtocolException e) {
            poOutPutStr = "No Internet Connection";
        } catch (FileNotFoundException e) {
            poOutPutStr = "Unable to download the file";
        } catch (Exception ex) {
            poOutPutStr = "No Internet Connection";
        } finally {
            try {
                fcout.close();
                inputChannel.close();
                is.close();
                fos.close();
            } catch (Exception exf) {
            }
        }

        return poOutPutStr;
    }

    //For connecting to server to get the share user attachment.
    private InputStream openHttpConnectionForFileDownload_share(String strServerUrl, String cookie, String pathToFile, String actualVersion, Long size, String mediaType) throws IOException {
        InputStream poInputStream = null;
        String urlParameter = "";
        HttpsURLConnection httpConnection = null;
        try {

            urlParameter = "p=" + URLEncoder.encode(pathToFile, "UTF-8");
            urlParameter += "&version=" + URLEncoder.encode(actualVersion, "UTF-8");

            URL url = new URL(strServerUrl);
            httpConnection = (HttpsURLConnection) url.openConnection();
            try {
                httpConnection.setSSLSocketFactory(com.dordero.android.ibackup.activity.util.Utility.getSSLSocketFactory_Certificate(getApplicationContext()));
            } catch (CertificateException ex) {

                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" + ";charset=" + "UTF-8");
            httpConnection.setRequestProperty("Accept-Encoding", "identity");
            // Both callers pass "" as mediaType, so the range is open-ended, such as "bytes=0-".
            httpConnection.setRequestProperty("Range", "bytes=" + size + "-" + mediaType);
            httpConnection.setRequestProperty("Cookie", cookie);
            httpConnection.setUseCaches(false); // Don't use a Cached Copy
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
            dos.writeBytes(urlParameter);
            dos.flush();
            dos.close();

            poInputStream = httpConnection.getInputStream();
            strRestoreStatus = httpConnection.getHeaderField("RESTORE_STATUS");
            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }

            if (size == 0) {
                contentLength = Long.valueOf(httpConnection.getContentLength());
            } else
                contentLength = size + Long.valueOf(httpConnection.getContentLength());

        } catch (ClientProtocolException cpe) {
            throw new IOException("No Internet Connection");
        } catch (IOException ioe) {
            throw new IOException("No Internet Connection");
        }
        return poInputStream;
    }

    /**
     * Downloads an ordinary file from the user's own account, using the same resume and rename
     * scheme as the share download. Connection errors, error replies and cancels return early with
     * a message or "ERROR". Error replies also wipe data or show Toasts here, and since "ERROR"
     * matches none of the checks in startDownloadProcess, the user sees each message once.
     */
    private String getFileFromServer(String fileName, String displayParent, String filePathOnServer, String fileVersionTime, String Newpath) {

        String fwd = "";
        String strhasthumbnail = "0";

        InputStream is = null;
        FileOutputStream fos = null;

        int nbyte = 0;
        ByteArrayOutputStream poByteBufer = null;
        File mediaStorageDir = null;
        String strServerUrl = "";

        if (settings == null) {
            settings = mContext.getSharedPreferences("IBackupPrefFile", 0);
        }
        String serverName = settings.getString("servername", "");
        String userName = settings.getString("username", "");
        String password = settings.getString("password", "");
        String encPassword = settings.getString("encpassword", "");
        if (encPassword == null)
            encPassword = "";
        if (encPassword != null && !(encPassword.equalsIgnoreCase("")))
            encPassword = Utility.getDecryptedPvtKey(mContext, encPassword);

        strServerUrl = "https://" + serverName + "/evs/downloadFile";

        String poOutPutStr = "";
        try {


            File nFile;
            String strDestPath = Newpath;
            if (!strDestPath.endsWith("/"))
                strDestPath = strDestPath + "/";
            mediaStorageDir = new File(Utility.modifiedStringForLinuxSystem(strDestPath));

            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            nFile = new File(mediaStorageDir + "/" + Utility.modifiedStringForLinuxSystem(fileName));
            Long tempDone = 0L;
            if (nFile.exists() && nFile.canRead())
                nFile.delete();

            // Only the last-modified date and thumbnail flag are read here; the caller's version
            // is kept.
            HashMap<String, String> fileinfo = Utility.getFileDetails(fileName, displayParent, mContext, "0");
            if (fileinfo != null) {
                fwd = fileinfo.get("lastmodifieddate");
                strhasthumbnail = fileinfo.get("hasthumbnail");
            }

            // Connection errors are mapped to short messages and returned before any local file is
            // opened.
            try {
                // resume from a previously interrupted partial download
                File tempfile = new File(mediaStorageDir + "/" + TEMP_FILENAME);
                if (tempfile.exists()) {
                    String size = Utility.getFileSize(mediaStorageDir + "/" + TEMP_FILENAME);
                    tempDone = Long.parseLong(size);
                }
                is = openHttpConnectionForFileDownload(strServerUrl, userName, password, filePathOnServer, fileVersionTime, encPassword, tempDone, "");
            } catch (ClientProtocolException e) {
                strResult = "Protocol not working(401 Unauthorised.) ";
                return strResult;
            } catch (MalformedURLException e) {
                strResult = "Invalid Url";
                return strResult;
            } catch (ProtocolException e) {
                strResult = "Protocol not working(2000 Connection failed.) ";
                return strResult;
            } catch (FileNotFoundException e) {
                strResult = "Unable to download the file";
                return strResult;
            } catch (Exception io) {
                strResult = "Operation failed.Try again.";
                return strResult;
            }

            if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
                poByteBufer = new ByteArrayOutputStream();
                byte[] poBuffer = new byte[8192];
                while ((nbyte = is.read(poBuffer)) >= 0) {

                    poByteBufer.write(poBuffer, 0, nbyte);
                }
                poBuffer = poByteBufer.toByteArray();
                poOutPutStr = new String(poBuffer, "UTF-8");

                if (poOutPutStr.trim().equals("")) {
                    strResult = "Server not responding";
                    return strResult;
                }


                // Set before the account checks, so any error message not listed below also
                // returns "ERROR".
                strResult = "ERROR";
                XMLParser xmlParsernew = new XMLParser(8, mContext);
                xmlParsernew.parseDocument(poOutPutStr);
                String errormessage = xmlParsernew.getErrorMessage();
                if (errormessage.equalsIgnoreCase("invalid username or password") || errormessage.equalsIgnoreCase("INVALID PASSWORD")) {
                    Utility.deleteAlldata(mContext);
                    handler.post(new Runnable() {
                        public void run() {
                            Utility.showToast(mContext, getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                        }
                    });

                } else if (errormessage.indexOf("INVALID SERVER ADDRESS") != -1) {
                    getServerThreadCall();
                } else if (errormessage.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.deleteAlldata(mContext);
                    handler.post(new Runnable() {
                        public void run() {
                            Utility.showToast(mContext, getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                        }
                    });
                } else if (errormessage.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                    Utility.deleteAlldata(getApplicationContext());
                    handler.post(new Runnable() {
                        public void run() {
                            Utility.showToast(mContext, getResources().getString(R.string.account_not_yet_configured));
                        }
                    });
                } else if (errormessage.equalsIgnoreCase("you are trying to access a canceled account.")) {
                    Utility.deleteAlldata(getApplicationContext());
                    handler.post(new Runnable() {
                        public void run() {
                            Utility.showToast(mContext, getResources().getString(R.string.try_to_access_cancelled_account));
                        }
                    });
                } else if (errormessage.indexOf("Your account is temporarily unavailable") != -1) {
                    handler.post(new Runnable() {
                        public void run() {
                            Utility.showToast(mContext, getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
                        }
                    });
                }

                return strResult;

            } else {
                try {
                    strDeleteFile = mediaStorageDir + "/" + TEMP_FILENAME;
                    fos = new FileOutputStream(strDeleteFile, true);
                } catch (Exception ex) {

                    fileName = "sdsdsdf." + fileName.substring(fileName.lastIndexOf(".") + 1);
                    strDeleteFile = mediaStorageDir + "/" + fileName;

                    fos = new FileOutputStream(strDeleteFile);
                }
                if (isCancelled) {
                    is.close();
                    fos.close();
                    isCancelled = false;
                    return "ERROR";
                }
                byte data[] = new byte[8192];
                int count;
                boolean fCancelled = false;
                // Reads 8 KB at a time and samples the cancel flag after each write, so a cancel
                // stops within one chunk and leaves the partial file for the canceller to delete.
                while ((count = is.read(data)) > 0) {
                    fos.write(data, 0, count);

                    tempDone += count;
                    publishProgress(tempDone);

                    fCancelled = isCancelled;
                    if (fCancelled)
                        break;
                }
                if (fCancelled) {
                    is.close();
                    fos.close();
                    isCancelled = false;
                    return "ERROR";
                }

                is.close();
                fos.close();
                isCancelled = false;
                File file = new File(strDeleteFile);
                String strnewfileName = mediaStorageDir + "/" + Utility.modifiedStringForLinuxSystem(fileName);
                file.renameTo(new File(strnewfileName));
                strResult = "SUCCESS";
                if (!isCancelled) {
                    restoreList.add(strnewfileName);
                }
            }
        } catch (ClientProtocolException e) {
            strResult = "Protocol not working(401 Unauthorised.) ";
        } catch (MalformedURLException e) {
            strResult = "Invalid Url";
        } catch (ProtocolException e) {
            strResult = "Protocol not working(2000 Connection failed.) ";
        } catch (FileNotFoundException e) {
            strResult = "Unable to download the file";
        } catch (Exception ex) {
            strResult = "Operation failed.Try again.";
        } finally {
            try {
                is.close();
                fos.close();
            } catch (Exception ex) {
            }
        }

        return strResult;
    }

    //For connecting to server to get the attachment.
    private InputStream openHttpConnectionForFileDownload(String strServerUrl, String userName, String password, String pathToFile, String actualVersion, String pvtKey, Long size, String mediaType) throws IOException {
        InputStream poInputStream = null;
        String urlParameter = "";
        HttpsURLConnection httpConnection = null;
        try {
            urlParameter = "uid=" + URLEncoder.encode(userName, "UTF-8");
            urlParameter += "&pwd=" + URLEncoder.encode(password, "UTF-8");
            urlParameter += "&p=" + URLEncoder.encode(pathToFile, "UTF-8");
            urlParameter += "&version=" + URLEncoder.encode(actualVersion, "UTF-8");
            if (!pvtKey.equals(""))
                urlParameter += "&" + "pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            URL url = new URL(strServerUrl);
            httpConnection = (HttpsURLConnection) url.openConnection();
            try {
                httpConnection.setSSLSocketFactory(com.dordero.android.ibackup.activity.util.Utility.getSSLSocketFactory_Certificate(getApplicationContext()));
            } catch (CertificateException ex) {

                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException ex) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" + ";charset=" + "UTF-8");
            httpConnection.setRequestProperty("Accept-Encoding", "identity");
            httpConnection.setRequestProperty("Range", "bytes=" + size + "-" + mediaType);
            httpConnection.setUseCaches(false); // Don't use a Cached Copy
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
            dos.writeBytes(urlParameter);
            dos.flush();
            dos.close();

            poInputStream = httpConnection.getInputStream();
            strRestoreStatus = httpConnection.getHeaderField("RESTORE_STATUS");
            if (strRestoreStatus == null) {
                strRestoreStatus = "";
            }
            if (size == 0) {
                contentLength = Long.valueOf(httpConnection.getContentLength());
            } else
                contentLength = size + Long.valueOf(httpConnection.getContentLength());

        } catch (ClientProtocolException cpe) {
            throw new ClientProtocolException(cpe.getMessage());

        } catch (IOException ioe) {
            throw new IOException("No Internet Connection");

        }
        return poInputStream;
    }

    // Updates the stored progress and notifies listeners when it advances
    private void publishProgress(Long tempDone) {

        // Worked example: 2,500 of 10,000 bytes is 25%. If 22% was last published, the gap of 3
        // exceeds 1 and an update is sent; if 24%, the gap is 1 and nothing is sent. At 100% the
        // status is written as FINISHED before onSuccess runs.
        Integer percentDone = (int) ((tempDone * 100) / contentLength);
        int diff = percentDone - progress;
        if (diff > 1 || percentDone >= 100) {

            setProgress(fullPath, percentDone);
            if (percentDone == 100) {
                updateStatus(fullPath, FINISHED);
            }
            if (!isCancelled)
                sendBroadCast(fullPath, percentDone);
        }


    }

    /**
     * Stores the percent in the path's entity when one exists, and always in the progress field
     * that publishProgress compares against.
     */
    private void setProgress(String fullpath, Integer progressValue) {
        DownloadEntity entity = downloadTaskMap.get(fullpath);
        if (entity != null) {
            entity.setProgress(progressValue);
        }
        progress = progressValue;
    }

    /**
     * Broadcasts DOWNLOAD_PROGRESS locally with the path, percent and sync flag. A path without an
     * entity always reports -1, which is how removed or failed files are signalled.
     */
    private void sendBroadCast(String path, int percentDone) {

        DownloadEntity entity = downloadTaskMap.get(path);
        String isSyncFile = downloadSyncncMap.get(path);

        if (entity == null) {
            Intent intent = new Intent();
            intent.setAction("com.dordero.intent.action.ibackup.DOWNLOAD_PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("path", path);
            intent.putExtra("progress", -1);
            intent.putExtra("isSyncFile", isSyncFile);
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
            manager.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("com.dordero.intent.action.ibackup.DOWNLOAD_PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("path", path);
            intent.putExtra("progress", percentDone);
            intent.putExtra("isSyncFile", isSyncFile);
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
            manager.sendBroadcast(intent);
        }

    }

    /**
     * Broadcasts MEDIA_SCANNER_SCAN_FILE for the restored path so the file is added to the media
     * store; errors are printed and ignored.
     */
    private void doMediaScan(String fileName, String newPath) {

        try {
            File filesave = new File(newPath);
            Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            scanIntent.setData(Uri.fromFile(filesave));
            sendBroadcast(scanIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the partial file named by strDeleteFile if it exists; called on cancel, pause and
     * failure.
     */
    private void deleteTemporaryFile() {
        if (strDeleteFile != null) {

            File file = new File(strDeleteFile);
            if (file.exists()) file.delete();
        }
    }


    private Cursor getCalendarManagedCursor(String[] strProjection, String strSelection, String[] strSelectionArgs, String strRelationPath) {
        Uri calendarURI = Uri.parse("content://calendar/" + strRelationPath);
        Cursor cur = null;
        ContentResolver contentResolver = mContext.getContentResolver();
        try {
            cur = contentResolver.query(calendarURI, strProjection, strSelection, strSelectionArgs, null);
        } catch (IllegalArgumentException e) {
        }

        if (cur == null) {
            try {
                calendarURI = Uri.parse("content://com.android.calendar/" + strRelationPath);
                cur = contentResolver.query(calendarURI, strProjection, strSelection, strSelectionArgs, null);
            } catch (IllegalArgumentException e) {
            }
        }

        return cur;
    }

}
