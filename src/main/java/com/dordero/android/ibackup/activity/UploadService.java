/*
 * Runs queued file uploads in a background IntentService. onHandleIntent keeps taking the first
 * pending record from the provider-backed queue and passes it to processUpload. processUpload
 * checks device integrity, network, battery and storage, then hands the record to a FileUploader
 * along with this service. The uploader reports back through broadcastProgress, updateProgress,
 * onUploadFailed and onUploadNotQueued, which update the in-memory task map, the database rows and
 * the notifications. Three receivers registered in onCreate set the shared blocking flags, cancel
 * the running upload, and restart the service when conditions recover; onCreate takes wake and
 * Wi-Fi locks and onDestroy releases them.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.IntentService;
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
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import app.backup.AppPreferences;
import app.backup.Utility;
import app.backup.notification.BackupNotificationManager;
import app.backup.notification.UploadEntry;
import app.backup.notification.WeakRefBinder;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onHandleIntent runs on the IntentService worker thread, while the receivers and resultHandler
 * run on the main thread. The blocking flags below are written from both sides.
 */
public final class UploadService extends IntentService {

    /**
     * Keyed by source file path. Each entry's number holds upload progress, and setTaskStatus
     * stores the status text ("new", "started", "failed", "not in queue") through setSourcePath.
     */
    private ConcurrentHashMap<String /* filepath */, UploadEntry> tasks = new ConcurrentHashMap<String, UploadEntry>();
    public WifiManager.WifiLock wifiLock;
    public WifiManager wifiManager;
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;
    private ConnectivityReceiver connectivityReceiver;
    private StorageReceiver storageReceiver;
    private BatteryReceiver batteryReceiver;
    private IntentFilter storageFilter;
    private IntentFilter connectivityFilter;
    private IntentFilter batteryFilter;
    private SharedPreferences preferences = null;
    boolean uploadRunning = false;
    boolean notificationShown = false;
    /**
     * Read by checkStorageAccess to choose the folder shown in the summary notification;
     * processUpload sets it before any checks run.
     */
    String currentFilePath = "";
    private String wifiDisconnectedMessage = "";
    private String noInternetMessage = "";
    private String lowBatteryMessage = "";
    /**
     * These three flags are recomputed by processUpload and also set by the receivers.
     * networkBlocked ends the worker loop, while batteryLow and storageUnavailable only make it
     * wait.
     */
    private boolean networkBlocked = false;
    private boolean batteryLow = false;
    private boolean storageUnavailable = false;
    private String lastError = "";
    private int failureCount = 0;
    private int queuedCount = 0;
    /**
     * Both listeners get the same getInstance() result. onDestroy nulls only progressListener, so
     * receivers can still raise alerts through alertListener.
     */
    private BackupNotificationManager progressListener = null;
    private BackupNotificationManager alertListener = null;
    public boolean paused = false;
    private boolean stopRequested = false;
    private FileUploader currentUploader = null;
    /**
     * Shows the "result" string from a message's data bundle as a short toast and ignores messages
     * without it. Built without a Looper, so it posts to the thread that created the service.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = msg.getData().getString("result");
            if (text != null) {
                try {
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public UploadService() {
        super("Upload Service");
    }

    /**
     * The null check matters because ConcurrentHashMap rejects null keys. Paths that are not in
     * the map are ignored.
     */
    private void removeFromQueue(String filePath) {
        if (filePath != null && tasks.containsKey(filePath)) tasks.remove(filePath);
    }

    /**
     * Storage counts as usable when mounted read-write or read-only. Any other state, such as
     * removed or unmounted, marks it unavailable.
     */
    private void updateStorageState() {
        String state = Utility.getExternalStorageState();
        storageUnavailable = !state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) &&
                !state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    /**
     * Compares the whole-number percentage with the "battercheckpref" threshold. For example,
     * level 149 and scale 300 give 49, which is below a threshold of 50. The default threshold of
     * 0 is never met. A scale of 0 throws ArithmeticException, which both callers catch.
     */
    private boolean isBatteryBelowThreshold(int level, int scale) {
        SharedPreferences prefs = getSharedPreferences(
                Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE);
        int threshold = prefs.getInt("battercheckpref", 0);
        return (level * 100 / scale) < threshold;
    }

    /**
     * Any stored "UploadMethod" value containing "data" allows uploads over non-Wi-Fi networks. A
     * missing value means Wi-Fi only.
     */
    private boolean isDataMethodSelected() {
        SharedPreferences prefs = getSharedPreferences(
                Utility.getPreferenceName(this), Context.MODE_PRIVATE);
        return prefs.getString("UploadMethod", "").contains("data");
    }

    /**
     * Does nothing while Utility.isBackupRunning() is true. Otherwise it clears the error
     * notification, cancels notification 2001 and reposts it with the new count; any exception is
     * swallowed.
     */
    private void notifyUploadsDone(String path) {
        try {
            if (!Utility.isBackupRunning()) {
                if (progressListener != null) {
                    progressListener.cancelErrorNotification(this.getApplicationContext());
                }
                ((NotificationManager) getApplication().getSystemService(
                        Context.NOTIFICATION_SERVICE)).cancel(2001);
                showUploadedNotification(path);
                notificationShown = true;
            }
        } catch (Exception ignored) {
        }
    }

    private void showUploadedNotification(String path) {
        String text;
        Context context = getApplicationContext();
        NotificationManager nm = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        // Counts records with status "1" before they are deleted at the end of this method. Each
        // summary therefore counts only the uploads finished since the previous one.
        int count = Utility.countByUploadStatus(getApplicationContext(), "1");
        text = count + " " + getResources().getString(R.string.FILES_UPLOADED);
        long when = System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(), "435263");
        builder.setSmallIcon(
                R.drawable.ibackup_logo_ticker);
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText(text);
        builder.setTicker(text);
        builder.setWhen(when);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        Intent intent;
        try {
            intent = new Intent(getApplicationContext(), FileListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (path != null && !path.equalsIgnoreCase("")) {
                // The folder name is the text after the last slash: "/Backup/Photos" gives
                // "Photos", and a trailing slash gives an empty name.
                String actualfoldername = path.substring(path.lastIndexOf("/") + 1);
                intent.putExtra("drivename", actualfoldername);
                intent.putExtra("drivepath", path);
            } else {
                intent.putExtra("drivename", "");
                intent.putExtra("drivepath", "/");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If building the file-list intent fails, the notification opens the dashboard
            // instead.
            intent = new Intent(getApplicationContext(), DashboardActivity.class);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntent(intent);
        // With FLAG_UPDATE_CURRENT and request code 0, a newer summary replaces the extras of the
        // earlier pending intent, so a tap opens the latest path.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        // The notification is posted only for a valid user. The cache and the status-"1" records
        // are deleted either way.
        if(Utility.isUsernameValid(getApplicationContext())) {
            // The channel id must match the one given to the builder, or Android 8 and later drop
            // the notification.
            Utility.createNotificationChannel(nm, "435263", "Backup");
            if (nm != null) {
                nm.notify(2001, builder.build());
            }
        }
        deleteCacheFile();
        Utility.deleteByUploadStatus(getApplicationContext(), "1");
    }

    private void unregisterReceivers() {
        Utility.unregisterReceiverCompat(getApplicationContext(), connectivityReceiver);
        Utility.unregisterReceiverCompat(getApplicationContext(), batteryReceiver);
        Utility.unregisterReceiverCompat(getApplicationContext(), storageReceiver);
    }

    public void stopUploads() {
        throw null;
    }

    /**
     * Matches on both source and destination path. sqlEscapeString quotes each value, so it's.txt
     * becomes 'it''s.txt'. Provider errors are printed and not passed on.
     */
    private void updateUploadStatus(Context context, String filePath, String destPath, String status) {
        String whereClause = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(filePath) + " AND uploaddestpath = " + DatabaseUtils.sqlEscapeString(destPath);
        try {
            ContentValues cv = new ContentValues();
            cv.put("uploadstatus", status);
            context.getContentResolver().update(MyIBackupProvider.selectiveUploadInfoUri, cv, whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from onCreate. The partial wake lock keeps the CPU running until releaseLocks. A
     * Wi-Fi lock is taken only if Wi-Fi is connected at that moment. Any failure is swallowed,
     * which can leave the service running without locks.
     */
    private void acquireLocks() {
        try {
            if (powerManager == null) {
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            }
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "0 Backup power lock");
            }
            if (wakeLock != null) wakeLock.acquire();
            if (Utility.isWifiConnected(getApplicationContext())) {
                if (wifiManager == null) {
                    wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                }
                if (wifiManager != null) {
                    wifiLock = wifiManager.createWifiLock("0 Backup wifi lock");
                    if (wifiLock != null) wifiLock.acquire();
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void releaseLocks() {
        try {
            // The isHeld checks are needed because releasing a reference-counted lock that is not
            // held throws.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns a WeakRefBinder around this service instead of the IntentService default of
        // null.
        return new WeakRefBinder<>(this);
    }

    private void updateBatteryState() {
        try {
            // Registering a null receiver for the sticky battery broadcast returns the latest
            // battery intent without registering anything. If that intent is null, the exception
            // is swallowed and batteryLow keeps its previous value.
            Intent intent = registerReceiver(null, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // A plugged value of 0 means the device runs on battery, so only then is the threshold
            // checked; while charging the battery never blocks uploads.
            if (plugged == 0) {
                batteryLow = isBatteryBelowThreshold(level, scale);
            } else {
                batteryLow = false;
            }
        } catch (Exception ignored) {
        }
    }

    private void deleteCacheFile() {
        String cache = Utility.getCachePath(getApplicationContext());
        File cachePath = new File(cache);
        if (cachePath.exists()) {
            Utility.deleteRecursively(cachePath);
        }
    }

    private Integer getActiveNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns null when there is no active network, which is why the result is a boxed
        // Integer.
        return networkInfo != null ? networkInfo.getType() : null;
    }

    /**
     * Each early return leaves the record pending, and the loop in onHandleIntent decides whether
     * to wait or stop. checkStorageAccess must come before updateNetworkState, because on success
     * it sets networkBlocked to false and updateNetworkState then works out the real value.
     */
    private synchronized void processUpload(HashMap<String, String> queueEntry) {
        if (!Utility.isUsernameValid(getApplicationContext())) return;
        if (queueEntry == null) return;
        String filePath = queueEntry.get("filepath");
        if (filePath.equals("")) return;
        currentFilePath = filePath;

        checkStorageAccess();
        if (stopRequested) return;

        updateNetworkState();
        if (networkBlocked) return;

        updateBatteryState();
        if (batteryLow) return;

        updateStorageState();
        if (storageUnavailable) return;

        // An existing entry is reused so that progress and status carry over when the same file is
        // retried.
        UploadEntry entry = tasks.get(filePath);
        if (entry == null) {
            entry = new UploadEntry(0, "new");
            tasks.put(filePath, entry);
        }

        setTaskStatus(filePath, "started");
        uploadRunning = true;
        if (progressListener != null) {
            progressListener.showDriveProgressNotification(getApplicationContext(),
                    queueEntry.get("uploadpath"));
        }
        // The uploader receives the queue entry, this service for its callbacks, and the
        // notification listener.
        currentUploader = new FileUploader(queueEntry, this, progressListener);
        currentUploader.execute();
        uploadRunning = false;
    }

    private boolean isOnWifi() {
        Integer netType = getActiveNetworkType();
        return netType != null && netType.equals(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Wi-Fi always unblocks. On another network, for example cellular, uploads are blocked unless
     * UploadMethod contains "data". With no network at all, uploads are blocked.
     */
    private void updateNetworkState() {
        if (Utility.isNetworkAvailable(getApplicationContext())) {
            if (isOnWifi()) {
                networkBlocked = false;
            } else {
                networkBlocked = !isDataMethodSelected();
            }
        } else {
            networkBlocked = true;
        }
    }

    /**
     * Only flags the running uploader as cancelled. Its queue record is not changed.
     */
    private void stopCurrentUpload() {
        try {
            if (currentUploader != null) {
                currentUploader.setCancelled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        uploadRunning = false;
    }

    /**
     * A failed integrity check sets both stopRequested and networkBlocked. This ends the worker
     * loop, which then deletes every upload record. The summary notification is still shown first.
     */
    private void checkStorageAccess() {
        if (!Utility.checkDeviceIntegrity(getApplicationContext())) {
            stopRequested = true;
            networkBlocked = true;
            try {
                // Uses the current file path when it is set. Otherwise it looks up a stored value
                // through Utility.getStoredCountValue using that empty or null key.
                String path = currentFilePath != null && !currentFilePath.equalsIgnoreCase("")
                        ? currentFilePath
                        : Utility.getStoredCountValue(getApplicationContext(), currentFilePath);
                notifyUploadsDone(path);
            } catch (Exception e) {
                e.printStackTrace();
                notifyUploadsDone("");
            }
        } else {
            stopRequested = false;
            networkBlocked = false;
        }
    }

    private void registerReceivers() {
        storageFilter = new IntentFilter();
        storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media broadcasts carry a file: data URI. A filter without the "file" scheme would not
        // match them.
        storageFilter.addDataScheme("file");
        storageFilter.addCategory(Intent.CATEGORY_DEFAULT);
        storageReceiver = new StorageReceiver();

        connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityFilter.addCategory(Intent.CATEGORY_DEFAULT);
        connectivityReceiver = new ConnectivityReceiver();

        batteryFilter = new IntentFilter();
        // The battery broadcast is sticky, so BatteryReceiver gets the current state right after
        // it is registered.
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addCategory(Intent.CATEGORY_DEFAULT);
        batteryReceiver = new BatteryReceiver();

        Utility.registerReceiverCompat(getApplicationContext(), storageReceiver, storageFilter);
        Utility.registerReceiverCompat(getApplicationContext(), connectivityReceiver, connectivityFilter);
        Utility.registerReceiverCompat(getApplicationContext(), batteryReceiver, batteryFilter);
    }

    /**
     * Used after the final retry. It removes the row by the same source and destination match as
     * updateUploadStatus.
     */
    private void deleteUploadRecord(String filePath, String destPath) {
        String whereClause = "uploadfilepath = " + DatabaseUtils.sqlEscapeString(filePath) + " AND uploaddestpath = " + DatabaseUtils.sqlEscapeString(destPath);
        try {
            getContentResolver().delete(MyIBackupProvider.selectiveUploadInfoUri, whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Locks and receivers are set up before the preferences and message strings are loaded.
     * Receiver callbacks reach the main thread only after onCreate returns, so these fields are
     * set before any callback runs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        acquireLocks();
        registerReceivers();
        preferences = AppPreferences.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // commit() writes synchronously, so "uploadtaskrunning" reads false before any upload
        // starts.
        editor.putBoolean("uploadtaskrunning", false);
        editor.commit();
        wifiDisconnectedMessage = getResources().getString(R.string.wifi_disconnected_cellular_data);
        noInternetMessage = getResources().getString(R.string.internet_connection_not_available);
        lowBatteryMessage = getResources().getString(R.string.low_battery_charge_to_continue);
        progressListener = BackupNotificationManager.getInstance();
        alertListener = BackupNotificationManager.getInstance();
    }

    /**
     * A result of "SUCCESS", in any letter case, marks the record finished and stores its name and
     * length. Other results only broadcast progress.
     */
    void broadcastProgress(final String sourcePath, final int progress,
                           final String result, final String dirPath, final String filePath, final String contentLength) {
        Intent intent = new Intent("com.dordero.android.ibackup.upload.selectiveprogressreceiver");
        if (result.equalsIgnoreCase("SUCCESS")) {
            ContentValues cv = new ContentValues();
            cv.put("uploadstatus", "finished");
            cv.put("filename", filePath);
            cv.put("contentlength", contentLength);
            Utility.updateContentValues(getApplicationContext(), filePath, dirPath, cv);
        }
        // Joins the directory and file name with exactly one slash: "/Backup" or "/Backup/" with
        // "a.jpg" both give "/Backup/a.jpg".
        String lastParent = dirPath.endsWith("/") ? dirPath + filePath : dirPath + "/" + filePath;
        intent.putExtra("path", lastParent);
        intent.putExtra("progress", progress);
        intent.putExtra("uploadresult", result);
        Utility.sendBroadcastCompat(getApplicationContext(), intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        try {
            unregisterReceivers();
            notificationShown = false;
            if (progressListener != null) {
                progressListener = null;
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releasing the locks in finally frees them even if unregistering or super.onDestroy
            // throws.
            releaseLocks();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Each pass takes the first pending record again, so progress depends on processUpload
            // and the upload callbacks changing or removing that record. The loop ends on no
            // record, a quota flag other than "false" (case-insensitive), a network block, a stop
            // request or a user no longer registered. A low battery or removed storage does not
            // end it: it polls every two seconds until they return, as nothing restarts this
            // service once it ends.
            while (true) {
                Context context = getApplicationContext();
                HashMap<String, String> queueEntry = Utility.getFirstUploadRecord(context);
                // The quota flag is re-read on each pass, so a quota marked full stops the loop
                // before the next record.
                String quotaStatus = preferences.getString("isquotafull", "false");

                if (queueEntry == null || !quotaStatus.equalsIgnoreCase("false")) {
                    break;
                }

                processUpload(queueEntry);

                if (networkBlocked || stopRequested || !Utility.isUsernameValid(context)) {
                    break;
                }
                if (batteryLow || storageUnavailable) {
                    SystemClock.sleep(2000);
                }
            }

            // Reached after a failed integrity check, which clears the whole upload queue.
            if (stopRequested) {
                Context context = getApplicationContext();
                Utility.deleteAllUploadRecords(context);
                stopUploads();
            }
        } catch (Exception e) {
            Log.e("permission denied ex", "permission denied ex");
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues each start intent. A startService call from a callback or receiver
        // during a run causes one more pass over the queue, and that pass ends at once if the
        // queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only updates entries already in the map. Unknown paths are ignored.
     */
    synchronized void setTaskStatus(String filePath, String status){
        if (tasks != null && tasks.containsKey(filePath)) {
            UploadEntry entry = tasks.get(filePath);
            if (entry != null) {
                entry.setSourcePath(status);
            }
        }
    }

    void updateProgress(String filePath, Integer progress) {
        UploadEntry entry = tasks.get(filePath);
        if (entry != null) {
            entry.setNumber(progress);
        }
    }

    /**
     * Returns null for a null path or an untracked file. The null check is needed because
     * ConcurrentHashMap.get throws on a null key.
     */
    public Integer getProgress(String filePath) {
        if (filePath == null) return null;
        UploadEntry entry = tasks.get(filePath);
        return entry == null ? null : entry.getNumber();
    }

    @SuppressLint("NewApi")
    synchronized void onUploadFailed(String exception, String filePath,
                                     String result, HashMap<String, String> path, boolean isException) {
        String destPath = "";
        if (path != null) {
            destPath = path.get("uploadpath");
        }
        if (!isException) {
            // Retry the record up to three times, then drop it and count the failure
            SharedPreferences prefs = AppPreferences.getPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            // The retry count is stored under the file path itself and starts at 1. The first
            // failure stores 2 and resets the status to "0", and the second stores 3. On the third
            // the count is 3, not below 3, so the key and the record are removed and
            // "uploadfail_count" goes up by one.
            int retries = prefs.getInt(filePath, 1);
            if (retries < 3) {
                editor.putInt(filePath, retries + 1);
                updateUploadStatus(getApplicationContext(), filePath, destPath, "0");
            } else {
                editor.remove(filePath);
                deleteUploadRecord(filePath, destPath);
                editor.putInt("uploadfail_count", prefs.getInt("uploadfail_count", 0) + 1);
            }
            editor.apply();
        }
        uploadRunning = false;
        if (isException || result.equalsIgnoreCase("fail")) {
            String fileName = path.get("filename");
        }
        setTaskStatus(filePath, "failed");
        removeFromQueue(filePath);
        // The summary is shown only when no record with status "0" remains.
        if (Utility.countByUploadStatus(getApplicationContext(), "0") == 0) {
            notifyUploadsDone(destPath);
        }
        // Restarts the service so the worker picks up the record that was reset or the next one in
        // the queue.
        Intent intent1 = new Intent(getApplicationContext(), UploadService.class);
        startService(intent1);
    }

    @SuppressLint("NewApi")
    synchronized void onUploadNotQueued(String filePath, String destPath) {
        try {
            setTaskStatus(filePath, "not in queue");
            removeFromQueue(filePath);
            uploadRunning = false;
            // While a backup runs, nothing here updates the count or the notification; only the
            // task map entry is changed.
            if (!Utility.isBackupRunning()) {
                queuedCount = Utility.countByUploadStatus(getApplicationContext(), "0");
                if (queuedCount == 0) {
                    notifyUploadsDone(destPath);
                }
                if (queuedCount > 0) queuedCount--;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * When uploads are allowed on the current network, it clears the block and restarts the
     * service. When they are not, it cancels the running upload. When there is no network it only
     * alerts and leaves networkBlocked for processUpload to set on its next pass.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (Utility.isNetworkAvailable(getApplicationContext())) {
                    if (isOnWifi()) {
                        networkBlocked = false;
                        startService(new Intent(getApplicationContext(), UploadService.class));
                    } else if (isDataMethodSelected()) {
                        networkBlocked = false;
                        startService(new Intent(getApplicationContext(), UploadService.class));
                    } else {
                        networkBlocked = true;
                        stopCurrentUpload();
                        int count = Utility.countByUploadStatus(getApplicationContext(), "0");
                        // Alerts only when records with status "0" are still waiting.
                        if (count > 0 && alertListener != null) {
                            alertListener.showNoWifiNotification(getApplicationContext(), wifiDisconnectedMessage);
                        }
                    }
                } else {
                    int count = Utility.countByUploadStatus(getApplicationContext(), "0");
                    if (count > 0 && alertListener != null) {
                        alertListener.showMenuNotification(getApplicationContext(), noInternetMessage);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same mounted or read-only rule as updateStorageState. On recovery it restarts the
     * service without checking whether anything is queued.
     */
    private class StorageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = Utility.getExternalStorageState();
            if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED) &&
                    !state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                storageUnavailable = true;
                stopCurrentUpload();
            } else {
                storageUnavailable = false;
                startService(new Intent(getApplicationContext(), UploadService.class));
            }
        }
    }

    /**
     * The pending count is read before any changes and read again after a cancel, so the alert
     * reflects the queue at that moment. For example, with 20 percent left, a threshold of 30 and
     * three pending records, uploads stop and the low-battery alert is shown.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int count = Utility.countByUploadStatus(getApplicationContext(), "0");
                if (plugged == 0) {
                    if (isBatteryBelowThreshold(level, scale)) {
                        batteryLow = true;
                        stopCurrentUpload();
                        count = Utility.countByUploadStatus(getApplicationContext(), "0");
                        if (count > 0 && alertListener != null) {
                            alertListener.showMenuNotification(getApplicationContext(), lowBatteryMessage);
                        }
                    } else {
                        batteryLow = false;
                        if (count > 0) {
                            startService(new Intent(getApplicationContext(), UploadService.class));
                        }
                        if (alertListener != null) {
                            alertListener.cancelUploadNotification(getApplicationContext());
                        }
                    }
                } else {
                    // While charging, it restarts the service if records are pending but does not
                    // cancel the upload notification.
                    batteryLow = false;
                    if (count > 0) {
                        startService(new Intent(getApplicationContext(), UploadService.class));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
