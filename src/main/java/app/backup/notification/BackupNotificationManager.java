/*
 * Posts the app's backup notifications and, while an upload runs, keeps each category's progress
 * label and the backup-all sequence in step with the sync-record counts. The category comes from
 * the "currentbackup" preference, and the count helpers receive it as a mime code.
 * showCompletedUploads is the progress entry point: after network, battery, count and account
 * checks it posts an "uploaded/total" notification under id 3456789, then calls updateProgress,
 * which refreshes the category label and may hand off to the next category through
 * advanceBackupAll and Backupnext. finishUpload closes a category: it writes schedule text, swaps
 * the progress entry for a summary under id 345678, posts a recount task to the main thread and
 * deletes temporary data. Most show and cancel methods share and reassign the notificationManager
 * field, and cancelAndClear sets it back to null.
 */
package app.backup.notification;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.settings.SettingsActivity;

import app.backup.AppPreferences;
import app.backup.BackupManager;
import app.backup.FolderDetailsTask;
import app.backup.Utility;
import app.backup.count.PhotoVideoCountTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupNotificationManager {

    /**
     * Created lazily by getInstance under the class lock, and volatile so that other threads see
     * the published reference.
     */
    private static volatile BackupNotificationManager instance;
    /**
     * Shared by every show and cancel method. Most of them reassign it from the Context they are
     * given, showCompletedUploads and showDriveProgressNotification fill it only when it is null,
     * and cancelAndClear leaves it null so the next caller fetches it again.
     */
    private NotificationManager notificationManager;
    /**
     * Titles are chosen by comparing shortText with this, ignoring case. showStatusNotification
     * and showUploadStatusNotification first replace any text that starts with "0" by this string.
     */
    private final String completeMessage = "Upload is complete.";
    private final String pausedMessage = "Upload paused.";
    /**
     * Only showNoWifiNotification compares against this. An exact match, ignoring case, keeps the
     * app-name title and makes the notification auto-cancel.
     */
    private final String noWifiMessage = "No Wi-Fi network available. From Settings, please select Use Cellular Data.";
    /**
     * Last record count seen by updateProgress, so that an adapter update is sent only when the
     * count changes. It starts at 0, so the first non-zero count reaching the comparison always
     * sends one.
     */
    private int uploadCount = 0;
    // Keep track of the current notification
    private Notification currentNotification;
    public int notifyCount = 0;

    /**
     * The constructor is public, so callers can create instances besides the one getInstance
     * shares. Each instance has its own notificationManager and uploadCount.
     */
    public BackupNotificationManager() {
    }


    /**
     * The task is created and executed from the main looper, whatever thread finishUpload runs on.
     * Any exception while starting the task is caught inside the runnable, so it never reaches the
     * looper.
     */
    private void postPhotoBackupTask(final Context c) {
        try {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        new PhotoVideoCountTask(c).execute(new String[0]);
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same main-looper hand-off as postPhotoBackupTask, but it starts FolderDetailsTask.
     * finishUpload reaches it only for Music and OtherFiles.
     */
    private void postOtherBackupTask(final Context c) {
        try {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    try {
                        new FolderDetailsTask(c).execute(new String[0]);
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the path returned by Utility.getCompPathWithPackage, recursively, and only when it
     * exists. A missing path is left alone.
     */
    private void deleteTempFile(Context c) {
        String path = Utility.getCompPathWithPackage(c);
        File compZip = new File(path);
        if (compZip.exists()) {
            Utility.deleteRecursively(compZip);
        }
    }

    /**
     * Synchronized on the class, so two first callers cannot each create their own instance.
     */
    public static synchronized BackupNotificationManager getInstance() {
        if (instance == null) {
            instance = new BackupNotificationManager();
        }
        return instance;
    }

    /**
     * Returns the ConnectivityManager type constant of the active network, or null when there is
     * none. Callers must therefore handle null rather than an int default.
     */
    private Integer getNetworkType(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getType();
        }
        return null;
    }


    /**
     * Returns false when there is no active network, and otherwise true only for TYPE_WIFI. For
     * example, an active mobile network reports TYPE_MOBILE and gives false.
     */
    private boolean isWifiConnected(Context context) {
        Integer networkType = getNetworkType(context);
        return networkType != null ? networkType.equals(ConnectivityManager.TYPE_WIFI) : false;
    }

    /**
     * Refreshes the current category's count label, pushes adapter updates and can advance the
     * backup-all sequence. fileCount is only a fallback: localCount is replaced by
     * getRecordCountByPath(c, "0") unless that call throws. Each category reads its own status
     * flag. When the flag is false, the method sends an update only on a count change and advances
     * only when fileName is "completed". When it is true, it always sends an update; Photos and
     * Videos then advance if fileName is non-empty, and OtherFiles and Music advance
     * unconditionally.
     */
    private void updateProgress(final Context c, int fileCount,
                                final String fileName) {
        final String mime;
        int localCount = fileCount;
        try {
            localCount = Utility.getRecordCountByPath(c, "0");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final SharedPreferences pref = AppPreferences.getPreferences();

        String currentbackup = pref.getString("currentbackup", "");
        // Maps the category to its mime code: Photos "0", Videos "1", Music "4", OtherFiles "3".
        // Any other value gives an empty code, none of the branches below matches, and the call
        // does nothing beyond computing the counts.
        switch (currentbackup) {
            case "Photos":
                mime = "0";
                break;
            case "Videos":
                mime = "1";
                break;
            case "Music":
                mime = "4";
                break;
            case "OtherFiles":
                mime = "3";
                break;
            default:
                mime = "";
                break;
        }

        // Total number of files for this mime, used as the denominator of the label.
        int totalFiile = Utility.countFilesByMime(mime, c);
        //update on status and upload type photo or video.
        int uploadCount = Utility.countSyncRecords(c, "1", mime);
        // This local uploadCount shadows the field; this.uploadCount below means the field. A zero
        // count is raised to 1, so with no synced records and 12 files the label reads "1/12".
        if (uploadCount == 0) {
            uploadCount = 1;
        }
        if (currentbackup.equalsIgnoreCase("Photos")) {
            // Only the Photos and Videos branches send the progress broadcast.
            sendProgressBroadcast(c);
            // Each category uses a different helper to decide whether to show the label: Photos
            // uses countInProgressRecords, Videos getRecordCountValue, OtherFiles getRecordTotal
            // and Music countRecordsInProgress. A result of zero sets the label to an empty
            // string.
            if (Utility.countInProgressRecords(c) != 0) {
                UtilityBackupAll.setcount_Type("Photos", uploadCount + "/" + totalFiile);
            } else {
                UtilityBackupAll.setcount_Type("Photos", "");
            }

            // Photos and Videos compare against the field only when localCount is non-zero, so a
            // zero count never resets the field. OtherFiles and Music also accept zero.
            if (!UtilityBackupAll.getPhotoStatus()) {
                if (localCount != 0 && localCount != this.uploadCount) {
                    this.uploadCount = localCount;
                    Utility.sendAdapterUpdate(c);
                }
                if (fileName.equalsIgnoreCase("completed")) {
                    // The category is read again from preferences before advancing, so a value
                    // changed since the switch blocks the advance.
                    if (pref.getString("currentbackup", "").equalsIgnoreCase("Photos")) {

                        // The string returned by advanceBackupAll is passed unchanged to
                        // Backupnext.
                        String action = Utility.advanceBackupAll(c, 4);
                        UtilityBackupAll.Backupnext(c, action);
                    }
                }
                // Returning here skips the status-true path, so each call takes exactly one of the
                // two paths.
                return;
            } else {
                // With the status flag set, every call pushes an adapter update and advances as
                // soon as fileName is non-empty, not only on "completed".
                Utility.sendAdapterUpdate(c);
                if (!fileName.equalsIgnoreCase("")) {
                    if (pref.getString("currentbackup", "").equalsIgnoreCase("Photos")) {

                        String action = Utility.advanceBackupAll(c, 4);
                        UtilityBackupAll.Backupnext(c, action);
                    }
                }
            }
        } else if (currentbackup.equalsIgnoreCase("Videos")) {
            //update on status and upload type photo or video.
            sendProgressBroadcast(c);
            if (Utility.getRecordCountValue(c) != 0) {
                UtilityBackupAll.setcount_Type("Videos", uploadCount + "/" + totalFiile);
            } else {
                UtilityBackupAll.setcount_Type("Videos", "");
            }
            if (!UtilityBackupAll.getVideoStatus()) {
                if (localCount != 0 && localCount != this.uploadCount) {
                    this.uploadCount = localCount;
                    Utility.sendAdapterUpdate(c);
                }
                if (fileName.equalsIgnoreCase("completed")) {
                    if (pref.getString("currentbackup", "").equalsIgnoreCase("Videos")) {

                        // Videos advances with step 5, otherwise mirroring the Photos path.
                        String action = Utility.advanceBackupAll(c, 5);
                        UtilityBackupAll.Backupnext(c, action);
                    }
                }
                return;
            } else {
                Utility.sendAdapterUpdate(c);
                if (!fileName.equalsIgnoreCase("")) {
                    if (pref.getString("currentbackup", "").equalsIgnoreCase("Videos")) {

                        String action = Utility.advanceBackupAll(c, 5);

                        UtilityBackupAll.Backupnext(c, action);
                    }
                }
            }
        } else if (currentbackup.equalsIgnoreCase("OtherFiles")) {
            //update on status and upload type photo or video.
            try {
                // The OtherFiles helper is wrapped, so a failure clears the label instead of
                // propagating.
                if (Utility.getRecordTotal(c) != 0) {
                    UtilityBackupAll.setcount_Type("OtherFiles", uploadCount + "/" + totalFiile);
                } else {
                    UtilityBackupAll.setcount_Type("OtherFiles", "");
                }
            } catch (Exception e) {
                UtilityBackupAll.setcount_Type("OtherFiles", "");
            }

            if (!UtilityBackupAll.getOtherfileStatus()) {
                if (localCount != this.uploadCount) {
                    this.uploadCount = localCount;
                    Utility.sendAdapterUpdate(c);
                }
                if (fileName.equalsIgnoreCase("completed")) {
                    if (pref.getString("currentbackup", "").equalsIgnoreCase("OtherFiles")) {

                        String action = Utility.advanceBackupAll(c, 7);

                        UtilityBackupAll.Backupnext(c, action);
                    }
                }
                return;
            } else {
                Utility.sendAdapterUpdate(c);
                // Unlike Photos and Videos, OtherFiles and Music advance on every call once their
                // status flag is set, whatever fileName holds.
                if (pref.getString("currentbackup", "").equalsIgnoreCase("OtherFiles")) {

                    String action = Utility.advanceBackupAll(c, 7);

                    UtilityBackupAll.Backupnext(c, action);
                }
            }
        } else if (currentbackup.equalsIgnoreCase("Music")) {
            // The Music branch sends no progress broadcast.
            if (Utility.countRecordsInProgress(c) != 0) {
                UtilityBackupAll.setcount_Type("Music", uploadCount + "/" + totalFiile);
            } else {
                UtilityBackupAll.setcount_Type("Music", "");
            }
            if (!UtilityBackupAll.getMusicStatus()) {
                if (localCount != this.uploadCount) {
                    this.uploadCount = localCount;
                    Utility.sendAdapterUpdate(c);
                }
                if (fileName.equalsIgnoreCase("completed")) {
                    if (pref.getString("currentbackup", "").equalsIgnoreCase("Music")) {

                        // Music advances with step 6 and OtherFiles with step 7.
                        String action = Utility.advanceBackupAll(c, 6);

                        UtilityBackupAll.Backupnext(c, action);
                    }
                }
                return;
            } else {
                Utility.sendAdapterUpdate(c);
                if (pref.getString("currentbackup", "").equalsIgnoreCase("Music")) {

                    String action = Utility.advanceBackupAll(c, 6);

                    UtilityBackupAll.Backupnext(c, action);
                }
            }
        }
    }

    /**
     * Sends an intent with a fixed action and no extras through Utility.sendBroadcastCompat.
     * Because no counts are attached, whatever handles it must read them itself.
     */
    private static void sendProgressBroadcast(Context c) {
        Intent i = new Intent();
        i.setAction("com.dordero.android.idriveonline.DashboardActivityNew.updateUploadProgress");
        Utility.sendBroadcastCompat(c, i);
    }

    /**
     * Reads "UploadMethod" from the preference file named by Utility.getPreferenceName. It returns
     * true when the value contains the lower-case substring "data", so "Use data" matches and
     * "Data" does not. A missing value reads as "" and gives false.
     */
    private boolean isCellularUploadMethod(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                Utility.getPreferenceName(context), Context.MODE_PRIVATE);
        String uploadmethod = pref.getString("UploadMethod", "");
        if (uploadmethod.contains("data")) {
            return true;
        }
        return false;
    }

    /**
     * Always fetches a fresh manager from the passed Context and stores it in the field. It then
     * cancels id 3456789, which the status, upload-status and completed-uploads notifications use.
     */
    public void cancelUploadNotification(Context c) {
        notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(3456789);
    }

    /**
     * Cancels the same id as cancelUploadNotification, but falls back to the application context
     * when the field is empty. The field is always null afterwards, and exceptions are printed
     * rather than thrown.
     */
    public void cancelAndClear(Context c) {
        try {
            if (notificationManager != null) {
                notificationManager.cancel(3456789);
                notificationManager = null;
            } else {
                notificationManager = (NotificationManager) c.getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(3456789);
                notificationManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels id 2000, which the menu, no-Wi-Fi and drive progress notifications share.
     */
    public void cancelErrorNotification(Context c) {
        if (notificationManager != null) {
            notificationManager.cancel(2000);
        } else {
            notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(2000);
        }
    }

    /**
     * Posted under its own id, 345678901, so it neither replaces the others nor is removed by the
     * cancel methods above. Tapping it opens BackupallActivtiy, and auto-cancel then removes it.
     */
    public void showPausedNotification(Context c, String shortText) {
        notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(c, "435263")
                        .setSmallIcon(R.drawable.ibackup_logo_ticker)
                        .setContentTitle(pausedMessage)
                        .setContentText(shortText)
                        .setTicker(shortText)
                        .setWhen(when)
                        .setOnlyAlertOnce(true)
                        .setOngoing(false)
                        .setAutoCancel(true);

        final Intent intent = new Intent(c, BackupallActivtiy.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification here that targets the
        // same activity shares one PendingIntent, and each call replaces its extras.
        PendingIntent backupIntent = PendingIntent.getActivity(c, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(backupIntent);
        Notification notification = notificationBuilder.build();
        // The channel id passed here must match the one given to the builder.
        Utility.createNotificationChannel(
                notificationManager, "435263", "Backup");
        notificationManager.notify(345678901, notification);
    }

    /**
     * A text that starts with "0" is treated as completion and becomes completeMessage. The title
     * is then the literal app title; any other text gets pausedMessage.
     */
    public void showStatusNotification(Context c, String shortText) {
        notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        if (shortText.startsWith("0")) {
            shortText = completeMessage;
        }
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(c, "435263")
                        .setSmallIcon(R.drawable.ibackup_logo_ticker)
                        .setContentTitle(shortText.equalsIgnoreCase(completeMessage) ? "IBackup" : pausedMessage)
                        .setContentText(shortText)
                        .setTicker(shortText)
                        .setWhen(when)
                        .setOnlyAlertOnce(true)
                        .setOngoing(false);

        Intent intent;

        // Only the Wi-Fi-disconnected resource string, compared ignoring case, routes the tap to
        // SettingsActivity. Any other text opens BackupallActivtiy.
        if (shortText.equalsIgnoreCase(c.getResources().getString(R.string.wifi_disconnected_cellular_data))) {
            intent = new Intent(c, SettingsActivity.class);
        } else {
            intent = new Intent(c, BackupallActivtiy.class);
        }
        PendingIntent backupIntent = PendingIntent.getActivity(c, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(backupIntent);
        Notification notification = notificationBuilder.build();
        Utility.createNotificationChannel(
                notificationManager, "435263", "Backup");
        // Reuses id 3456789, replacing any progress entry posted by showCompletedUploads.
        notificationManager.notify(3456789, notification);
    }

    /**
     * Returns before building anything when Utility.isUsernameValid fails, but only after the
     * manager field has been refreshed. The title becomes the paused resource string whenever
     * shortText, after the "0" substitution, differs from completeMessage ignoring case.
     */
    public void showMenuNotification(Context c, String shortText) {
        notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        //check uid/pwd exists.
        if (!Utility.isUsernameValid(c)) {
            return;
        }

        long when = System.currentTimeMillis();
        String title = c.getResources().getString(R.string.ibackup_menu);
        if (shortText.startsWith("0")) {
            shortText = c.getResources().getString(R.string.Upload_is_complete);
        }
        if (!shortText.equalsIgnoreCase(completeMessage)) {
            title = c.getResources().getString(R.string.Upload_is_paused);
        }
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(c, "435263")
                        .setSmallIcon(R.drawable.ibackup_logo_ticker)
                        .setContentTitle(title)
                        .setContentText(shortText)
                        .setTicker(shortText)
                        .setWhen(when)
                        .setOnlyAlertOnce(true)
                        .setOngoing(false);

        final Intent intent = new Intent(c, SettingsActivity.class);
        // SINGLE_TOP reuses a SettingsActivity that is already on top instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent backupIntent = PendingIntent.getActivity(c, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(backupIntent);
        Notification notification = notificationBuilder.build();
        Utility.createNotificationChannel(
                notificationManager, "435263", "Backup");
        // Posted under 2000, so it replaces a no-Wi-Fi or drive progress notification and is
        // removed by cancelErrorNotification.
        notificationManager.notify(2000, notification);
    }

    /**
     * Uses the same text and title rules as showStatusNotification, but the tap always opens
     * SettingsActivity, without SINGLE_TOP, and it posts under 3456789.
     */
    public void showUploadStatusNotification(Context c, String shortText) {
        notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        if (shortText.startsWith("0")) {
            shortText = completeMessage;
        }
        String title = "IBackup";
        if (!shortText.equalsIgnoreCase(completeMessage)) {
            title = pausedMessage;
        }
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(c, "435263")
                        .setSmallIcon(R.drawable.ibackup_logo_ticker)
                        .setContentTitle(title)
                        .setContentText(shortText)
                        .setTicker(shortText)
                        .setWhen(when)
                        .setOnlyAlertOnce(true)
                        .setOngoing(false);

        final Intent intent = new Intent(c, SettingsActivity.class);
        PendingIntent backupIntent = PendingIntent.getActivity(c, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(backupIntent);
        Notification notification = notificationBuilder.build();
        Utility.createNotificationChannel(
                notificationManager, "435263", "Backup");
        notificationManager.notify(3456789, notification);
    }

    /**
     * Both layouts post under id 2000, with expandable big text and SettingsActivity as the tap
     * target. The exact no-Wi-Fi text keeps the app-name title and auto-cancels when tapped. Any
     * other text gets the paused title unless it matches completeMessage, and stays after a tap.
     * An invalid account stops the call before anything is posted.
     */
    public void showNoWifiNotification(Context c, String shortText) {
        notificationManager =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        //check uid/pwd exists.
        if (!Utility.isUsernameValid(c)) {
            return;
        }

        long when = System.currentTimeMillis();
        String title = c.getResources().getString(R.string.app_name);

        if (shortText.startsWith("0")) {
            shortText = c.getResources().getString(R.string.Upload_is_complete);
        }

        if (shortText.equalsIgnoreCase(noWifiMessage)) {
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(c, "435263")
                            .setSmallIcon(R.drawable.ibackup_logo_ticker)
                            .setContentTitle(title)
                            .setContentText(shortText)
                            .setTicker(shortText)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(shortText))
                            .setWhen(when)
                            .setOnlyAlertOnce(true)
                            .setOngoing(false);

            final Intent intent = new Intent(c, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent backupIntent = PendingIntent.getActivity(c, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentIntent(backupIntent);
            notificationBuilder.setAutoCancel(true);
            Notification notification = notificationBuilder.build();
            Utility.createNotificationChannel(
                    notificationManager, "435263", "Backup");
            notificationManager.notify(2000, notification);

        } else {
            if (!shortText.equalsIgnoreCase(completeMessage)) {
                title = c.getResources().getString(R.string.Upload_is_paused);
            }

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(c, "435263")
                            .setSmallIcon(R.drawable.ibackup_logo_ticker)
                            .setContentTitle(title)
                            .setContentText(shortText)
                            .setTicker(shortText)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(shortText))
                            .setWhen(when)
                            .setOnlyAlertOnce(true)
                            .setOngoing(false);

            final Intent intent = new Intent(c, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent backupIntent = PendingIntent.getActivity(c, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentIntent(backupIntent);

            Notification notification = notificationBuilder.build();
            Utility.createNotificationChannel(
                    notificationManager, "435263", "Backup");
            notificationManager.notify(2000, notification);
        }

    }

    /**
     * Returns the last notification built by showCompletedUploads. It is null before the first
     * build and after that method stops on a network or account check.
     */
    public Notification getCurrentNotification() {
        return this.currentNotification;
    }

    /**
     * Ends the current category's upload. It clears the label and counts synced records, and stops
     * early with only a cancel when there is no category. Otherwise it updates schedule text,
     * swaps the status for a summary (or only cancels it when nothing was uploaded), starts a
     * recount, and removes temporary data.
     */
    public void finishUpload(Context context) {
        // This local variable shadows the field, so finishUpload changes the shared field only
        // through cancelAndClear.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences sharedpreferences = AppPreferences.getPreferences();
        final SharedPreferences.Editor prefEditor = sharedpreferences.edit();
        String mime = "";


        String currentbackup = sharedpreferences.getString("currentbackup", "");

        switch (currentbackup) {
            case "Photos":
                mime = "0";
                UtilityBackupAll.setcount_Type("Photos", "");
                break;
            case "Videos":
                mime = "1";
                UtilityBackupAll.setcount_Type("Videos", "");
                break;
            case "Music":
                mime = "4";
                UtilityBackupAll.setcount_Type("Music", "");
                break;
            case "OtherFiles":
                mime = "3";
                UtilityBackupAll.setcount_Type("OtherFiles", "");
                break;
        }

        //update on status and upload type photo or video.
        int fileCount = Utility.countSyncRecords(context, "1", mime);

        // These three flags are cleared even on the early-return path below.
        UtilityBackupAll.setProgress_cancel(false);
        UtilityBackupAll.setProgress_video_cancel(false);
        UtilityBackupAll.setProgress__other_cancel(false);

        if (mime.isEmpty()) {
            cancelAndClear(context);
            return;
        }

        // When nothing was uploaded, the progress entry is removed and no summary is posted below,
        // but the schedule text, recount and cleanup still run.
        if (fileCount == 0) {
            cancelAndClear(context);
        }

        int pendingcount = Utility.countPendingRecords(context);

        // Wake locks are released only when countPendingRecords reports zero.
        if (pendingcount == 0) {
            BackupManager.releaseWakeLocks(context);
        }

        String notificationText = "";

        // For example, 7 synced records give "7 File(s) uploaded".
        notificationText = fileCount + " File(s) uploaded";

        // update schedule status
        if (sharedpreferences.getString("schedulestatus", "").equalsIgnoreCase("started")) {

            // The pattern uses the default locale and a 12-hour clock with an AM/PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
            String currentDateandTime = sdf.format(new Date());

            SharedPreferences contentType = context.getSharedPreferences(
                    Utility.getPreferenceName(context),
                    Context.MODE_PRIVATE);

            boolean contactsCheck = contentType.getBoolean("4", false);

            // Each category is paired with its preference key and its own schedule status: Photos
            // "4", Videos "5", Music "6", OtherFiles "7". The keys equal the advanceBackupAll steps
            // in updateProgress.
            if (currentbackup.equalsIgnoreCase("Photos") && contentType.getBoolean("4", false)) {
                // With zero uploads the label reads "Cancelled" plus the timestamp; otherwise it
                // shows the synced count.
                if (fileCount == 0) {
                    UtilityBackupAll.setScheduleCountPhotos("Cancelled (" + currentDateandTime + ")");
                } else {
                    UtilityBackupAll.setScheduleCountPhotos(fileCount + " backed up (" + currentDateandTime + ")");
                }
            } else if (currentbackup.equalsIgnoreCase("Videos") && contentType.getBoolean("5", false)) {
                if (fileCount == 0) {
                    UtilityBackupAll.setScheduleCountVideos("Cancelled (" + currentDateandTime + ")");
                } else {
                    UtilityBackupAll.setScheduleCountVideos(fileCount + " backed up (" + currentDateandTime + ")");
                }
            } else if (currentbackup.equalsIgnoreCase("Music") && contentType.getBoolean("6", false)) {
                if (fileCount == 0) {
                    UtilityBackupAll.setScheduleMusicCount("Cancelled (" + currentDateandTime + ")");
                } else {
                    UtilityBackupAll.setScheduleMusicCount(fileCount + " backed up (" + currentDateandTime + ")");
                }
            } else if (currentbackup.equalsIgnoreCase("OtherFiles") && contentType.getBoolean("7", false)) {
                if (fileCount == 0) {
                    UtilityBackupAll.setScheduleOtherfileCount("Cancelled (" + currentDateandTime + ")");

                } else {
                    UtilityBackupAll.setScheduleOtherfileCount(fileCount + " backed up (" + currentDateandTime + ")");

                }
            }

        }

        // Resets the stored upload file count; apply writes it asynchronously.
        prefEditor.putInt("upload_filecount", 0);
        prefEditor.apply();

        long when = System.currentTimeMillis();

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "435263")
                        .setSmallIcon(R.drawable.ibackup_logo_ticker)
                        .setContentTitle("IBackup ")
                        .setContentText(notificationText)
                        .setTicker(notificationText)
                        .setWhen(when)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true);

        Intent notifyIntent;
        try {
            notifyIntent = new Intent(context,
                    BackupallActivtiy.class);
        } catch (Exception e) {
            e.printStackTrace();
            notifyIntent = new Intent(context,
                    BackupallActivtiy.class);
        }

        // The first intent of a TaskStackBuilder starts a fresh task, so tapping the summary
        // resets the app's task to BackupallActivtiy alone.
        TaskStackBuilder stackBuilder =
                TaskStackBuilder.create(context);

        stackBuilder.addNextIntent(notifyIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(resultPendingIntent);

        Utility.createNotificationChannel(
                notificationManager, "435263", "Backup");
        // The summary replaces the progress entry: id 3456789 is cancelled and the summary is
        // posted under 345678, but only when something was uploaded.
        if (notificationManager != null && fileCount != 0) {
            notificationManager.cancel(3456789);
            notificationManager.notify(345678, notificationBuilder.build());
        }

        // Photos and Videos post PhotoVideoCountTask, and Music and OtherFiles post
        // FolderDetailsTask. An unknown category returned earlier and never reaches this point.
        if (!currentbackup.equalsIgnoreCase("Photos") && !currentbackup.equalsIgnoreCase("Videos")) {
            postOtherBackupTask(context);
        } else {
            postPhotoBackupTask(context);
        }

        // The recount is only posted, so when finishUpload runs on the main thread it runs after
        // these deletions. deleteByStatusAndMime is limited to this category's mime.
        deleteTempFile(context);
        Utility.deleteDeviceEntry(context, "1");
        Utility.deleteDeviceEntry(context, "2");
        Utility.deleteDeviceEntry(context, "0");

        Utility.deleteByStatusAndMime(context, "3", mime);

    }

    /**
     * The checks run in this order: connection, battery, fileCount, then network and connection
     * together, then the account; only the last two clear currentNotification. After that it
     * stores the processed count for Photos or Videos, posts "uploaded/total" for the current
     * category under 3456789 and calls updateProgress with an empty fileName. fileCount only gates
     * the call and is passed on as updateProgress's fallback count.
     */
    public void showCompletedUploads(Context context, int fileCount, int progress) {

        if (!isWifiConnected(context) && !isCellularUploadMethod(context)) {
            return;
        }

        if (Utility.isBatteryLow(context)) {
            return;
        }

        if (fileCount == 0) {
            return;
        }
        if (!Utility.isNetworkAvailable(context) ||
                (!isWifiConnected(context) && !isCellularUploadMethod(context))) {
            currentNotification = null;
            return;
        }

        //check uid/pwd exists.
        if (!Utility.isUsernameValid(context)) {
            currentNotification = null;
            return;
        }

        // Create the notification manager if necessary
        if (notificationManager == null) {
            // Unlike most show methods, this one keeps an existing manager instead of fetching a
            // new one.
            notificationManager = (NotificationManager) context
                    .getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }


        PendingIntent backupIntent;
        final Intent intent = new Intent(context,
                BackupallActivtiy.class);

        backupIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        SharedPreferences consPreferences = AppPreferences.getPreferences();
        String mime = "";

        String currentbackup = consPreferences.getString("currentbackup", "");


        // Only Photos and Videos store a processed count. It is taken from countSyncRecords with
        // the same mime codes as the switch below.
        if (currentbackup.equalsIgnoreCase("Photos")) {
            UtilityBackupAll.updateProcessedCountOfPhotosInPref(context, Utility.countSyncRecords(context, "1", "0"));
        } else if (currentbackup.equalsIgnoreCase("Videos")) {
            UtilityBackupAll.updateProcessedCountOfVideosInPref(context, Utility.countSyncRecords(context, "1", "1"));

        }

        switch (currentbackup) {
            case "Photos":
                mime = "0";
                break;
            case "Videos":
                mime = "1";
                break;
            case "Music":
                mime = "4";
                break;
            case "OtherFiles":
                mime = "3";
                break;
        }

        //update on status and upload type photo or video.
        int fileCountTotal = Utility.countFilesByMime(mime, context);

        int fileCountUploaded = Utility.countSyncRecords(context, "1", mime);

        // Returns before posting, and before updateProgress, when the category has no files. The
        // processed count above has already been saved by then.
        if (fileCountTotal == 0) {
            return;
        }

        // The resource prefix is followed by the two counts; for example, 3 synced files out of 10
        // append "3/10".
        String notificationText = context.getResources().getString(R.string.uploads_completed) +
                fileCountUploaded + "/" + fileCountTotal;

        long when = System.currentTimeMillis();

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "435263")
                        .setSmallIcon(R.drawable.ibackup_logo_ticker)
                        .setContentTitle("IBackup")
                        .setContentText(notificationText)
                        .setWhen(when)
                        .setOnlyAlertOnce(true)
                        .setOngoing(false)
                        .setContentIntent(backupIntent);

        // Create, save and display the notification
        Utility.createNotificationChannel(
                notificationManager, "435263", "Backup");
        Notification notification = notificationBuilder.build();
        currentNotification = notification;
        notificationManager.notify(3456789, currentNotification);
        // Runs after the notification is posted; updateProgress may call Backupnext to start the
        // next category.
        updateProgress(context, fileCount, "");
    }

    /**
     * Shows an ongoing drive-upload progress entry with a determinate bar under id 2000; tapping
     * it opens FileListActivity at drivePath. The check on drivePath below means a null drivePath
     * throws there.
     */
    public void showDriveProgressNotification(Context context, String drivePath) {

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        //check uid/pwd exists.
        if (!Utility.isUsernameValid(context)) {
            return;
        }

        final Intent intent = new Intent(context,
                FileListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("drivepath", drivePath);
        String drivename = "";
        // The root "/" gets an empty drive name. Otherwise the name is the text after the last
        // slash: "/Backup/Photos" gives "Photos", and a trailing slash gives "".
        if (drivePath.equals("/")) {
            intent.putExtra("drivename", "");
        } else {
            drivename = drivePath.substring((drivePath.lastIndexOf("/") + 1));
            intent.putExtra("drivename", drivename);
        }

        // Because the PendingIntent is shared with FLAG_UPDATE_CURRENT, these drive extras replace
        // those of any earlier drive notification.
        PendingIntent backupIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The count queried with an empty status serves as the total. A total of zero returns
        // before the percentage is computed, so the division below never divides by zero.
        int fileCountTotal = Utility.countByUploadStatus(context, "");

        int fileCountUploadPending = Utility.countByUploadStatus(context, "0");
        int fileCountUploaded = Utility.countByUploadStatus(context, "1");
        if (fileCountTotal == 0) {
            return;
        }
        // Every non-pending record counts as done, and the multiplication comes before the integer
        // division, which rounds down. With 10 total and 3 pending this gives 70; with 3 total and
        // 1 pending, 200/3 gives 66.
        int percent = ((fileCountTotal - fileCountUploadPending) * 100) / fileCountTotal;
        String notificationText = context.getResources().getString(R.string.uploads_completed) + fileCountUploaded +
                "/" + fileCountTotal;

        long when = System.currentTimeMillis();

        // Create the notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "435263")
                        .setSmallIcon(R.drawable.ibackup_logo_ticker)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(notificationText)
                        .setWhen(when)
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setContentIntent(backupIntent)
                        .setProgress(100, percent, false);
        // A SecurityException from creating the channel or from notifying is caught, and that
        // progress update is dropped.
        try {
            Utility.createNotificationChannel(
                    notificationManager, "435263", "Backup");
            notificationManager.notify(2000, notificationBuilder.build());
        } catch (SecurityException se) {
        }
    }
}
