/*
 * Drains a queue of pending upload records, read through a content provider, handling one record
 * per pass of onHandleWork and starting a FileUploadTask for each while the device allows it.
 * Before each upload, processUploadRequest refreshes the internet, network, battery and storage
 * flags, and the loop reads them to go on, wait or stop. Three broadcast receivers registered in
 * onCreate update the same flags while work runs: they cancel the current task when a condition
 * fails and enqueue the service again when it recovers. The upload task reports back through the
 * package-private callbacks, which update the progress map, the record's status and the
 * notifications.
 */
package com.dordero.android.ibackup.activity.JobIntentService;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.backup.AppPreferences;
import app.backup.Utility;
import app.backup.notification.BackupNotificationManager;
import app.backup.notification.UploadEntry;

import com.dordero.android.ibackup.activity.DashboardActivity;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class GalleryFileUploadJobIntentService extends JobIntentService {

    private ConnectivityReceiver connectivityReceiver;

    private BatteryReceiver batteryReceiver;

    private MediaReceiver mediaReceiver;

    /**
     * Keyed by source file path. Entries are added in processUploadRequest and dropped on failure
     * or skip; the number is read as a percentage by getUploadProgress and the status string is
     * written by setUploadStatus.
     */
    private ConcurrentHashMap<String, UploadEntry> uploadProgressMap = new ConcurrentHashMap<>();

    private SharedPreferences preferences = null;

    boolean uploading = false;

    boolean notificationShown = false;

    /**
     * Last path given to processUploadRequest; checkInternetState uses it to choose the folder
     * shown in the finish notification.
     */
    String currentFilePath = "";

    private String wifiDisconnectedMessage = "";

    private String internetUnavailableMessage = "";

    private String lowBatteryMessage = "";

    /**
     * Condition flags are written by the check methods and the receivers and read by onHandleWork:
     * networkUnavailable and internetUnavailable end its loop, while batteryLow and
     * storageUnmounted make it wait and retry.
     */
    private boolean networkUnavailable = false;

    private boolean batteryLow = false;

    private boolean storageUnmounted = false;

    /**
     * Number of records with status "0", which these methods count as still queued; it is
     * refreshed in onFileUploaded and handleUploadSkipped.
     */
    private int pendingCount = 0;

    /**
     * Both notifiers are set from BackupNotificationManager.getInstance() in onCreate;
     * uploadNotifier drives progress and finish notifications, batteryNotifier the condition
     * warnings. onDestroy clears only uploadNotifier.
     */
    private BackupNotificationManager uploadNotifier = null;

    private BackupNotificationManager batteryNotifier = null;

    public boolean stopped = false;

    private boolean internetUnavailable = false;

    /**
     * Most recently started task; stopUpload flags it cancelled and onFileUploaded passes results
     * to it. It is not cleared after an upload ends.
     */
    private FileUploadTask currentUploadTask = null;

    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;

    public WifiManager wifiManager;
    public WifiManager.WifiLock wifiLock;

    /**
     * Null until onCreate runs; BatteryReceiver writes isBatteryLow through it.
     */
    SharedPreferences.Editor preferencesEditor = null;

    // Shows the "result" string of a message as a toast.
    public Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Messages without a "result" string are ignored.
            String result = message.getData().getString("result");
            if (result != null) {
                try {
                    Toast.makeText(GalleryFileUploadJobIntentService.this.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Every re-enqueue inside this class uses job id 5678910 and an intent with no extras, since
     * onHandleWork takes its work from the database, not from the intent.
     */
    public static void enqueueUploadWork(Context context, Intent intent, int JOB_ID) {
        JobIntentService.enqueueWork(context, GalleryFileUploadJobIntentService.class, JOB_ID, intent);
    }

    /**
     * Returns null when there is no active network, so isOnWifi treats that case as not Wi-Fi.
     */
    private Integer getActiveNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getType();
        }
        return null;
    }

    /**
     * Runs one record through guards in a fixed order: registration, null map, empty path, then
     * internet, network type, battery and storage. Each condition check sets its flag before the
     * early return so the caller's loop can see why nothing started. For example, when the battery
     * is below the threshold, batteryLow becomes true, no task starts, and onHandleWork sleeps two
     * seconds and fetches the first record again. Synchronized on the service, as are the failure,
     * skip and status callbacks.
     */
    private synchronized void processUploadRequest(HashMap<String, String> map) {
        if (!Utility.isUsernameValid(getApplicationContext()))
            return;// return if not a registered user.
        if (map == null)// return if no record was found.
            return;
        String filePath = map.get("filepath");
        if (filePath.equals(""))// return if the path is empty.
            return;
        currentFilePath = filePath;
        checkInternetState();
        if (internetUnavailable) {
            return;
        }
        updateNetworkState();// update connectivity state of the device.
        if (networkUnavailable) {
            return;
        }
        checkBatteryState();// check battery state of the device.
        if (batteryLow) {
            return;
        }
        updateStorageState();// check whether SD card is removed/mounted.
        if (storageUnmounted) {
            return;
        }

        // A new entry is added only when the path is absent, so a retried path keeps its entry;
        // its status is then overwritten with "started".
        UploadEntry entry = uploadProgressMap.get(filePath);
        if (entry == null) {
            uploadProgressMap.put(filePath, new UploadEntry(0, "new"));// source path is new.
        }
        setUploadStatus(filePath, "started");
        uploading = true;

        if (uploadNotifier != null) {
            uploadNotifier.showDriveProgressNotification(getApplicationContext(), map.get("uploadpath"));
        }

        // The task gets the record map, this service for its callbacks, and the notifier for
        // progress updates.
        currentUploadTask = new FileUploadTask(map, this, uploadNotifier);
        currentUploadTask.execute();
        uploading = false;
    }

    private boolean isOnWifi() {
        Integer activeNetworkType = getActiveNetworkType();
        if (activeNetworkType != null) {
            return activeNetworkType.equals(ConnectivityManager.TYPE_WIFI);
        }
        return false;
    }

    /**
     * Unavailable when there is no network at all, or when the network is not Wi-Fi and the
     * UploadMethod preference does not contain "data". For example, on mobile data with a
     * preference lacking "data", the flag becomes true and the loop stops.
     */
    private void updateNetworkState() {
        if (!Utility.isNetworkAvailable(getApplicationContext())) // check if a network connection is available
        {
            networkUnavailable = true;
        } else {
            if (!isOnWifi() && !usesMobileData()) {
                networkUnavailable = true;
            } else {
                networkUnavailable = false;
            }
        }
    }

    /**
     * Only flags the current task as cancelled; it has no effect if no task was created, and the
     * reference is kept.
     */
    private void stopUpload() {
        try {
            if (currentUploadTask != null) {
                currentUploadTask.setCancelled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploading = false;
    }

    /**
     * A false result from Utility.checkDeviceIntegrity sets both flags, which ends onHandleWork's
     * loop and makes it delete all upload records, and posts the finish notification.
     */
    private void checkInternetState() {
        if (!Utility.checkDeviceIntegrity(getApplicationContext())) {
            internetUnavailable = true;
            networkUnavailable = true;

            try {
                // Uses currentFilePath when it is non-empty, otherwise the value
                // Utility.getStoredCountValue returns for it; if that throws, an empty path is
                // used, which showUploadNotification turns into drivepath "/".
                this.finishUploadNotification(currentFilePath != null && !currentFilePath.equalsIgnoreCase("") ? currentFilePath :
                        Utility.getStoredCountValue(getApplicationContext(), currentFilePath));
            } catch (Exception e) {
                e.printStackTrace();
                this.finishUploadNotification("");
            }

        } else {
            internetUnavailable = false;
            networkUnavailable = false;
        }
    }

    /**
     * With a network and either Wi-Fi or allowed mobile data, it clears networkUnavailable and
     * enqueues the service if it is not running. On mobile data that is not allowed, it sets the
     * flag, cancels the task and warns while queued records remain. With no network it only shows
     * the internet warning and leaves the flag unchanged.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (Utility.isNetworkAvailable(getApplicationContext())) {
                    if (!isOnWifi()) {
                        if (usesMobileData()) {
                            networkUnavailable = false;
                            // The running-service check matches this class's fully qualified name
                            // as a string, so it must be updated if the class is renamed or moved.
                            if (!Utility.isServiceRunning(getApplicationContext(), "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {
                                Intent jobIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                                enqueueUploadWork(getApplicationContext(), jobIntent, 5678910);
                            }
                        } else {
                            networkUnavailable = true;
                            stopUpload();
                            int count = Utility.countByUploadStatus(getApplicationContext(), "0");
                            if (count > 0) {
                                if (batteryNotifier != null) {
                                    batteryNotifier.showNoWifiNotification(getApplicationContext(), wifiDisconnectedMessage);
                                }
                            }
                        }

                    } else {
                        networkUnavailable = false;
                        if (!Utility.isServiceRunning(getApplicationContext(), "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {
                            Intent jobIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                            enqueueUploadWork(getApplicationContext(), jobIntent, 5678910);
                        }

                    }
                } else {
                    int count = Utility.countByUploadStatus(getApplicationContext(), "0");
                    if (count > 0) {
                        if (batteryNotifier != null) {
                            batteryNotifier.showMenuNotification(getApplicationContext(), internetUnavailableMessage);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Media broadcasts carry a file URI, so the filter needs the "file" data scheme to match them.
     * ACTION_BATTERY_CHANGED is sticky, so BatteryReceiver also gets the current battery state as
     * soon as it is registered.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.MEDIA_REMOVED");
        filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        filter.addAction("android.intent.action.MEDIA_MOUNTED");
        filter.addDataScheme("file");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        mediaReceiver = new MediaReceiver();

        IntentFilter connFilter = new IntentFilter();
        connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connFilter.addCategory(Intent.CATEGORY_DEFAULT);
        connectivityReceiver = new ConnectivityReceiver();

        IntentFilter battFilter = new IntentFilter();
        battFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        battFilter.addCategory(Intent.CATEGORY_DEFAULT);
        batteryReceiver = new BatteryReceiver();

        // Registered on the application context; unregisterReceivers uses the same context, as it
        // must to unregister them.
        Utility.registerReceiverCompat(getApplicationContext(), mediaReceiver, filter);
        Utility.registerReceiverCompat(getApplicationContext(), connectivityReceiver, connFilter);
        Utility.registerReceiverCompat(getApplicationContext(), batteryReceiver, battFilter);


    }

    /**
     * Deletes the row that matches both the source and the destination path; sqlEscapeString
     * quotes each value, so quotes inside a path stay literal. Errors are logged and ignored.
     */
    private void deleteUploadRecord(String sourcePath, String destPath) {

        String sWhere = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(sourcePath) + " AND uploaddestpath = "
                + DatabaseUtils.sqlEscapeString(destPath);

        try {
            getContentResolver().delete(MyIBackupProvider.selectiveUploadInfoUri, sWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check comes first because ConcurrentHashMap throws on a null key.
     */
    private void removeUploadProgress(String key) {
        if (key != null && uploadProgressMap.containsKey(key)) {
            uploadProgressMap.remove(key);
        }
    }

    private void updateStorageState() {
        String state = Utility.getExternalStorageState();
        // Any state other than "mounted" or "mounted_ro", ignoring case, counts as unmounted; for
        // example, "removed" gives true.
        storageUnmounted = !state.equalsIgnoreCase("mounted") && !state.equalsIgnoreCase("mounted_ro");
    }

    private boolean isBatteryBelowThreshold(int level, int scale) {
        int batteryThreshold = getSharedPreferences(
                Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE)
                .getInt("battercheckpref", 0);
        // Integer percentage compared with the "battercheckpref" threshold: level 30 on scale 200
        // gives 15, which is below a threshold of 20. With the default threshold of 0, no
        // non-negative level is below it.
        return (level * 100 / scale) < batteryThreshold;
    }

    /**
     * Unplugged and below the threshold: it sets batteryLow, cancels the task and warns while
     * queued records remain. Unplugged and above it: it clears the flag, enqueues the service when
     * records are queued and it is not running, and cancels the upload notification. Charging: it
     * clears the flag and enqueues the same way.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // EXTRA_PLUGGED is 0 when running on battery and non-zero for any power source.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

                int count = Utility.countByUploadStatus(getApplicationContext(), "0");
                if (plugged == 0) {
                    if (isBatteryBelowThreshold(level, scale)) {
                        batteryLow = true;
                        stopUpload();
                        // Counted again after stopUpload, rather than reusing count, so the
                        // warning reflects the queue after cancelling.
                        int countDown = Utility.countByUploadStatus(getApplicationContext(), "0");
                        if (countDown > 0) {
                            if (batteryNotifier != null) {
                                batteryNotifier.showMenuNotification(getApplicationContext(), lowBatteryMessage);
                            }
                        }
                    }
                    //battery above threshold and phone not charging
                    else {
                        batteryLow = false;
                        if (count > 0) {
                            if (!Utility.isServiceRunning(getApplicationContext(), "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {
                                Intent jobIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                                enqueueUploadWork(getApplicationContext(), jobIntent, 5678910);
                            }
                        }
                        if (batteryNotifier != null) {
                            batteryNotifier.cancelUploadNotification(getApplicationContext());
                        }
                    }
                }
                // plugged is not zero(it is charging) will start if there is a pending task
                else {
                    batteryLow = false;
                    if (count > 0) {
                        if (!Utility.isServiceRunning(getApplicationContext(), "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {
                            Intent jobIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                            enqueueUploadWork(getApplicationContext(), jobIntent, 5678910);
                        }
                    }
                }
                // Whichever branch ran, the resulting flag is stored under isBatteryLow on every
                // broadcast.
                preferencesEditor.putBoolean("isBatteryLow", batteryLow);
                preferencesEditor.apply();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private boolean usesMobileData() {
        String uploadMethod = this.getSharedPreferences(
                        Utility.getPreferenceName(this), Context.MODE_PRIVATE)
                .getString("UploadMethod", "");

        // The empty default contains no "data", so with no stored preference only Wi-Fi counts as
        // a usable network.
        if (uploadMethod.contains("data"))
            return true;
        else
            return false;
    }

    /**
     * Acts only while Utility.isBackupRunning() is false. It clears the error notification and
     * cancels id 2001, the id showUploadNotification posts under, before posting the summary.
     * Exceptions are swallowed, so notificationShown stays false if any step throws.
     */
    private void finishUploadNotification(String filePath) {
        try {
            if (!Utility.isBackupRunning()) {
                if (uploadNotifier != null) {
                    uploadNotifier.cancelErrorNotification(getApplicationContext());
                }
                NotificationManager nManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.cancel(2001);
                showUploadNotification(filePath);
                notificationShown = true;
            }
        } catch (Exception e) {
        }
    }

    private void showUploadNotification(String folderPath) {

        Intent intent = null;

        String CHANNEL_ID = "435263";// The id of the channel.

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The count of records with status "1" is taken here, before those records are deleted at
        // the end of this method.
        String successMessage = Utility.countByUploadStatus(getApplicationContext(), "1") + " " + getResources().getString(R.string.FILES_UPLOADED);

        long when = System.currentTimeMillis(); // notification time
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ibackup_logo_ticker)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(successMessage)
                .setTicker(successMessage)
                .setWhen(when)
                .setOngoing(true)
                .setAutoCancel(true); // clear notification after click


        try {


            intent = new Intent(getApplicationContext(), FileListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


            if (folderPath != null && !folderPath.equalsIgnoreCase("")) {

                // The last path segment becomes the drive name; for example, "/Photos/Camera"
                // gives drivename "Camera" and drivepath "/Photos/Camera".
                String drivename = folderPath.substring(folderPath.lastIndexOf("/") + 1);
                intent.putExtra("drivename", drivename);
                intent.putExtra("drivepath", folderPath);
            } else {
                intent.putExtra("drivename", "");
                intent.putExtra("drivepath", "/");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // If building the file-list intent throws, the tap opens the dashboard instead.
            intent = new Intent(getApplicationContext(), DashboardActivity.class);
        }
        TaskStackBuilder stackBuilder;
        stackBuilder = TaskStackBuilder.create(
                getApplicationContext());
        stackBuilder.addNextIntent(intent);


        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 0, so the latest folder path is the one opened.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

        builder.setContentIntent(resultPendingIntent);

        // Posted only for a registered user, with the channel created before notify.
        if (Utility.isUsernameValid(getApplicationContext())) {
            Utility.createNotificationChannel(notificationManager, CHANNEL_ID, "Backup");
            // notificationId is a unique int for each notification that you must define
            if (notificationManager != null) notificationManager.notify(2001, builder.build());
        }
        // After posting, it removes the temp folder and deletes the records with status "1", so
        // the next summary counts from zero.
        cleanupTempFile();
        Utility.deleteByUploadStatus(getApplicationContext(), "1");
    }

    private void unregisterReceivers() {
        Utility.unregisterReceiverCompat(getApplicationContext(), connectivityReceiver);
        Utility.unregisterReceiverCompat(getApplicationContext(), batteryReceiver);
        Utility.unregisterReceiverCompat(getApplicationContext(), mediaReceiver);
    }

    /**
     * Reads the current storage state rather than the broadcast action. When storage is mounted it
     * clears the flag and enqueues the service if it is not running; otherwise it sets the flag
     * and cancels the current task.
     */
    private class MediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String state = Utility.getExternalStorageState();

            if (state.equalsIgnoreCase("mounted") || state.equalsIgnoreCase("mounted_ro")) {
                storageUnmounted = false;
                if (!Utility.isServiceRunning(getApplicationContext(), "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {
                    Intent jobIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
                    enqueueUploadWork(getApplicationContext(), jobIntent, 5678910);
                }
            } else {
                storageUnmounted = true;
                stopUpload();
            }
        }
    }

    /**
     * Sets the uploadstatus column of the row matched by source and destination; the failure path
     * uses it with "0" to put a record back among those counted as queued. Errors are logged and
     * ignored.
     */
    private void updateUploadStatusRecord(Context context, String sourcePath, String destPath, String status) {
        String sWhere = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(sourcePath) + " AND uploaddestpath = "
                + DatabaseUtils.sqlEscapeString(destPath);
        try {
            ContentValues cv = new ContentValues();
            cv.put("uploadstatus", status);
            context.getContentResolver().update(MyIBackupProvider.selectiveUploadInfoUri, cv, sWhere, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The partial wake lock keeps the CPU running with the screen off; it is created once and
     * acquired without a timeout, so it stays held until releaseLocks in onDestroy. The Wi-Fi lock
     * is taken only if Wi-Fi is connected when this runs. Exceptions are swallowed.
     */
    @SuppressLint("InvalidWakeLockTag")
    private void acquireLocks() {
        try {
            if (powerManager == null) powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null)
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "0 Backup power lock");
            if (wakeLock != null) wakeLock.acquire();
            if (Utility.isWifiConnected(getApplicationContext())) {
                if (wifiManager == null)
                    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    wifiLock = wifiManager.createWifiLock("0 Backup wifi lock");
                    if (wifiLock != null) wifiLock.acquire();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Releases only locks that are held, because releasing a wake lock that is not held throws.
     */
    private void releaseLocks() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void checkBatteryState() {
        try {
            // Registering with a null receiver returns the sticky battery intent without
            // registering anything. If that intent is null, the exception is swallowed and
            // batteryLow keeps its previous value.
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int rawlevel = batteryIntent.getIntExtra("level", 0);
            int scale = batteryIntent.getIntExtra("scale", 100);
            //phone not charging
            if (plugged == 0) {
                //battery currently below threshold
                if (isBatteryBelowThreshold(rawlevel, scale)) {
                    // Uses the same rule as BatteryReceiver but only sets the flag, with no
                    // notifications or enqueueing.
                    batteryLow = true;
                } else
                    batteryLow = false;
            } else {
                batteryLow = false;
            }
        } catch (Exception e) {
        }

    }

    /**
     * Recursively deletes the folder at Utility.getCompSelectivePath, if it exists.
     */
    private void cleanupTempFile() {
        String path = Utility.getCompSelectivePath(getApplicationContext());
        File file = new File(path);
        if (file.exists()) {
            Utility.deleteRecursively(file);
        }

    }

    // returns percentage of the file that is uploaded.
    public Integer getUploadProgress(String filepath) {
        // Returns null for a null path, which the map would reject, and for a path that has no
        // entry.
        if (filepath == null)
            return null;
        UploadEntry entry = uploadProgressMap.get(filepath);
        if (entry == null)
            return null;
        return entry.getNumber();
    }

    @SuppressLint("NewApi")
    synchronized void handleUploadFailure(String response, String sourcePath, String status, HashMap<String, String> map, boolean continueOnFailed) {

        String destPath = "";
        String filename = "";
        if (map != null) {
            destPath = map.get("uploadpath");
        }

        if (!continueOnFailed) {
            SharedPreferences preference = AppPreferences.getPreferences();
            SharedPreferences.Editor prefEditor = preference.edit();
            int failCount = preference.getInt(sourcePath, 1);

            // retry while the failure count is below the limit.
            if (failCount < 3) {
                prefEditor.putInt(sourcePath, failCount + 1);
                updateUploadStatusRecord(getApplicationContext(), sourcePath, destPath, "0");
            }
            //otherwise drop the record and count the file as failed.
            else {
                prefEditor.remove(sourcePath);
                deleteUploadRecord(sourcePath, destPath);
                int failFileCount = preference.getInt("uploadfail_count", 0);
                prefEditor.putInt("uploadfail_count", failFileCount + 1);
            }
            prefEditor.apply();
        }

        uploading = false;

        if (continueOnFailed || status.equalsIgnoreCase("fail")) {
            filename = map.get("filename");
        }

        setUploadStatus(sourcePath, "failed");
        removeUploadProgress(sourcePath);

        // update notification if its the last upload.
        int count = Utility.countByUploadStatus(getApplicationContext(), "0");
        if (count == 0) {
            finishUploadNotification(destPath);
        }


        // Re-enqueued so that a record reset to "0" is picked up again if this service has
        // stopped.
        if (!Utility.isServiceRunning(getApplicationContext(), "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {
            Intent jobIntent = new Intent(getApplicationContext(), GalleryFileUploadJobIntentService.class);
            enqueueUploadWork(getApplicationContext(), jobIntent, 5678910);
        }
    }

    @SuppressLint("NewApi")
    synchronized void handleUploadSkipped(String sourcePath, String destPath) {

        try {
            setUploadStatus(sourcePath, "not in queue");
            removeUploadProgress(sourcePath);
            uploading = false;
            if (!Utility.isBackupRunning()) {
                pendingCount = Utility.countByUploadStatus(getApplicationContext(), "0");
                if (pendingCount == 0) {
                    finishUploadNotification(destPath);
                }
                if (pendingCount > 0) {
                    pendingCount--;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * On an uploadStatus of "SUCCESS", ignoring case, the matching record is marked finished with
     * its file name and length. The broadcast path adds "/" only when uploadPath lacks a trailing
     * one: "/Backup" with "a.jpg" gives "/Backup/a.jpg", and "/" gives "/a.jpg".
     */
    void broadcastUploadResult(String result, int number, String uploadStatus, String uploadPath, String fileName, String len) {
        Intent intent_send = new Intent("com.dordero.android.ibackup.upload.selectiveprogressreceiver");
        if (uploadStatus.equalsIgnoreCase("SUCCESS")) {
            ContentValues cv = new ContentValues();
            cv.put("uploadstatus", "finished");
            cv.put("filename", fileName);
            cv.put("contentlength", len);
            Utility.updateContentValues(getApplicationContext(), fileName, uploadPath, cv);
        }
        intent_send.putExtra("path", uploadPath.endsWith("/") ? uploadPath + fileName : uploadPath + "/" + fileName);
        intent_send.putExtra("progress", number);
        intent_send.putExtra("uploadresult", uploadStatus);

        Utility.sendBroadcastCompat(getApplicationContext(), intent_send);
    }

    /**
     * Paths that were never added in processUploadRequest are ignored.
     */
    void setUploadProgress(String sourcePath, Integer progress) {
        UploadEntry entry = uploadProgressMap.get(sourcePath);
        if (entry != null) {
            entry.setNumber(progress);
        }
    }

    /**
     * Only paths already in the map are updated; the status string is stored through the entry's
     * setSourcePath.
     */
    synchronized void setUploadStatus(String sourcePath, String status) {

        if (uploadProgressMap != null) {
            if (uploadProgressMap.containsKey(sourcePath)) {
                UploadEntry entry = uploadProgressMap.get(sourcePath);
                if (entry != null) {
                    entry.setSourcePath(status);
                }
            }
        }
    }

    /**
     * Does nothing until a task exists. The folder is the text before the last "/":
     * "/Backup/a.jpg" gives "/Backup", and "/a.jpg" gives "", which is shown as "/". While records
     * are queued it refreshes the progress notification. When none are queued and
     * countByUploadStatus with "" returns zero, it replaces notification 2001 with the summary.
     */
    public void onFileUploaded(String result) {
        if (currentUploadTask != null) {
            currentUploadTask.checkCancelled(result);

            pendingCount = Utility.countByUploadStatus(getApplicationContext(), "0");

            if (pendingCount > 0) {
                if (uploadNotifier != null) {
                    String folderPath = result.substring(0, result.lastIndexOf("/"));
                    if (!folderPath.equals(""))
                        uploadNotifier.showDriveProgressNotification(getApplicationContext(), folderPath);
                    else
                        uploadNotifier.showDriveProgressNotification(getApplicationContext(), "/");
                }
            }
            // if there aren't any more files in the queue
            else if (Utility.countByUploadStatus(getApplicationContext(), "") == 0) {
                String folderPath = result.substring(0, result.lastIndexOf("/"));
                if (folderPath.equals(""))
                    folderPath = "/";
                if (uploadNotifier != null) {
                    uploadNotifier.cancelErrorNotification(getApplicationContext());
                }
                NotificationManager nManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.cancel(2001);
                showUploadNotification(folderPath);
            }

        }
    }

    public void onQueueEmpty() {
        throw new NullPointerException();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // Each pass takes the first upload record. The loop stops when no record is left or
            // "isquotafull" holds anything but "false" (ignoring case), when the user is not
            // registered, or when processUploadRequest sets one of the two network flags. A low
            // battery or removed storage does not end it: it polls every two seconds until they
            // return, as nothing restarts this service for them once it ends.
            do {
                HashMap<String, String> map = Utility.getFirstUploadRecord(getApplicationContext());
                if (map == null || !preferences.getString("isquotafull", "false").equalsIgnoreCase("false")) {
                    break;
                }
                processUploadRequest(map);
                if (this.batteryLow || this.storageUnmounted) {
                    SystemClock.sleep(2000);
                }
            } while (!this.networkUnavailable && !this.internetUnavailable
                    && Utility.isUsernameValid(getApplicationContext()));
            // A loop that ended because of the integrity check discards the whole queue instead of
            // leaving it for a later run.
            if (this.internetUnavailable) {
                Utility.deleteAllUploadRecords(getApplicationContext());
                onQueueEmpty();
            }
        } catch (Exception ex) {
            Log.e("permission denied ex", "permission denied ex");
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        // Locks and receivers are set up before the preferences, and the uploadtaskrunning flag is
        // written with commit, so the write finishes before onCreate returns. The message strings
        // loaded here are used by the receivers' notifications.
        super.onCreate();
        acquireLocks();
        registerReceivers();
        preferences = AppPreferences.getPreferences();
        preferencesEditor = preferences.edit();
        preferencesEditor.
                putBoolean("uploadtaskrunning", false);
        preferencesEditor.commit();
        wifiDisconnectedMessage = getResources().getString(R.string.wifi_disconnected_cellular_data);
        internetUnavailableMessage = getResources().getString(R.string.internet_connection_not_available);
        lowBatteryMessage = getResources().getString(R.string.low_battery_charge_to_continue);
        uploadNotifier = BackupNotificationManager.getInstance();
        batteryNotifier = BackupNotificationManager.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceivers();
            notificationShown = false;
            if (uploadNotifier != null) {
                uploadNotifier = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // In finally, so the locks are released even if unregistering a receiver throws.
            releaseLocks();
        }
    }


}
