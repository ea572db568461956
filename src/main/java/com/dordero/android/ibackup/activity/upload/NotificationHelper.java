/*
 * Posts, updates and clears the app's upload notifications and keeps the backup-all screen's
 * counters in step with upload progress. getInstance returns one lazily created shared instance,
 * which holds the cached notification manager and the last broadcast remaining count. Most
 * full-backup calls post under id 3456789 and selective-upload calls post under id 2000, so each
 * progress, pause or finish message replaces the previous one in its group, and completed or
 * completed_selective clears it. Progress calls refresh stored counts and pass the remaining count
 * to sendBroadcastToBackupAll, which updates per-category labels, broadcasts changes and can start
 * the next category. showNotificationWhenUploadFinished ends a run: it counts uploads, clears
 * upload records and temporary files, and replaces the progress notification with a summary.
 */
package com.dordero.android.ibackup.activity.upload;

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
import com.dordero.android.ibackup.activity.download.CountForPhotosVideosTask;
import com.dordero.android.ibackup.activity.settings.SettingsActivity;
import com.dordero.android.ibackup.activity.util.FolderDetailsTask;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationHelper {
    /**
     * Shared by all methods and reassigned by most of them; completed sets it back to null, so the
     * next totalRequestUpdate or completed call fetches a fresh one from the application context.
     */
    private NotificationManager mNotificationManager;
    public int last = 0;
    /**
     * UPLOAD_FINISHED is both the replacement text for counts beginning with 0 and the value
     * compared, ignoring case, to choose between the app-name title and the paused title.
     */
    private final String UPLOAD_FINISHED = "Upload is complete.", UPLOAD_PAUSED = "Upload paused.";
    /**
     * Matched ignoring case in createWifiCellularNotification_selective to choose the
     * auto-cancelling pause notification.
     */
    private final String PAUSE_REASON_ENABLE_CELLULAR = "No Wi-Fi network available. From Settings, please select Use Cellular Data.";
    /**
     * Holds the last total remaining count that triggered a broadcast in sendBroadcastToBackupAll;
     * the unflagged branches broadcast only when the new count differs, so two progress calls that
     * both report 5 send one update.
     */
    private int templeft = 0;

    private static volatile NotificationHelper INSTANCE = null;

    /**
     * Synchronized lazy creation, so two threads calling at once still get the same instance; the
     * volatile field makes the published reference visible across threads.
     */
    public static synchronized NotificationHelper getInstance() {
        if (INSTANCE == null)
            INSTANCE = new NotificationHelper();
        return INSTANCE;
    }

    /**
     * Removes whatever full-backup notification currently holds id 3456789, whether progress,
     * pause or the wifi/cellular message.
     */
    public void cancelSpecialNotification(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(3456789);
    }

    /**
     * Cancels only id 3456790; the wifi/cellular notification posted by
     * createWifiCellularNotification uses 3456789 and is removed by cancelSpecialNotification or
     * completed instead.
     */
    public void cancelWifiCellularlNotification(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(3456790);
    }

    /**
     * Posts the full-backup pause or finish message under id 3456789, replacing the progress
     * notification from totalRequestUpdate; tapping it opens the settings screen.
     */
    public void createWifiCellularNotification(Context context, String contentText) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();
        // Any text beginning with the character 0 is treated as a zero remaining count, so it
        // becomes UPLOAD_FINISHED and, through the next line, gets the IBackup title instead of
        // the paused title.
        if(contentText.startsWith("0"))
            contentText = UPLOAD_FINISHED;

        String contentTitle = contentText.equalsIgnoreCase(UPLOAD_FINISHED) ? "IBackup" : UPLOAD_PAUSED;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "435263");

        mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setContentText(contentText);
        mBuilder.setTicker(contentText);
        mBuilder.setWhen(when);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setOngoing(false);

        Intent baseIntent = new Intent(context, SettingsActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every settings PendingIntent built here
        // resolves to the same system object, updated in place rather than duplicated.
        PendingIntent settingIntent = PendingIntent.getActivity(context, 0, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(settingIntent);
        // Called before each notify with the same channel id the builder uses, so the channel
        // exists on Oreo and later when the notification is posted.
        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
        mNotificationManager.notify(3456789, mBuilder.build());
    }

    /**
     * Selective-upload counterpart that posts under id 2000, replacing the progress bar from
     * totalRequestUpdate_selective; it returns without posting when Utility.isLogin is false.
     */
    public void createWifiCellularNotification_selective(Context context, String contentText) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!Utility.isLogin(context)) {
            return;
        }

        long when = System.currentTimeMillis();
        String appName = context.getResources().getString(R.string.app_name);
        // A text beginning with 0 is swapped for the localized completion string from resources.
        if(contentText.startsWith("0"))
            contentText = context.getResources().getString(R.string.Upload_is_complete);

        //pause reason
        if(contentText.equalsIgnoreCase(PAUSE_REASON_ENABLE_CELLULAR)){
            PendingIntent settingIntent;
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "435263");
            mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            mBuilder.setContentTitle(appName);
            mBuilder.setContentText (contentText);
            mBuilder.setTicker(contentText);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            mBuilder.setWhen(when);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setOngoing(false);
            Intent baseIntent = new Intent(context, SettingsActivity.class);
            // SINGLE_TOP reuses a settings activity already at the top instead of stacking another
            // copy.
            baseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            settingIntent = PendingIntent.getActivity(context, 0, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(settingIntent);
            mBuilder.setAutoCancel(true);
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
            mNotificationManager.notify(2000, mBuilder.build());
        }else {
            // The title is the app name only when the text equals the UPLOAD_FINISHED constant,
            // ignoring case; otherwise the localized paused string is used.
            String contentTitle = contentText.equalsIgnoreCase(UPLOAD_FINISHED) ? appName : context.getResources().getString(R.string.Upload_is_paused);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "435263");
            mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            mBuilder.setContentTitle(contentTitle);
            mBuilder.setContentText(contentText);
            mBuilder.setTicker(contentText);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
            mBuilder.setWhen(when);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setOngoing(false);
            Intent baseIntent = new Intent(context, SettingsActivity.class);
            baseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent settingIntent = PendingIntent.getActivity(context, 0, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(settingIntent);
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
            mNotificationManager.notify(2000, mBuilder.build());
        }
    }

    /**
     * Full-backup pause notification under id 3456789; the title is always UPLOAD_PAUSED, whatever
     * the text becomes.
     */
    public void createSpecialNotification(Context context, String contentText) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        if(contentText.startsWith("0"))
            contentText = UPLOAD_FINISHED;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "435263");
        mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        mBuilder.setContentTitle(UPLOAD_PAUSED);
        mBuilder.setContentText(contentText);
        mBuilder.setTicker(contentText);
        mBuilder.setWhen(when);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setOngoing(false);

        PendingIntent settingIntent;
        // Only the cellular-data pause message leads to the settings screen; any other text opens
        // the backup-all screen.
        if(contentText.equalsIgnoreCase(context.getResources().getString(R.string.wifi_disconnected_cellular_data))){
            Intent baseIntent = new Intent(context, SettingsActivity.class);
            settingIntent = PendingIntent.getActivity(context, 0, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(settingIntent);
        } else {
            Intent baseIntent = new Intent(context, BackupallActivtiy.class);
            settingIntent = PendingIntent.getActivity(context, 0, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(settingIntent);
        }
        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
        mNotificationManager.notify(3456789, mBuilder.build());
    }

    /**
     * Posts under id 2000 after the login check, so it replaces the selective progress bar; the
     * tap target is always the settings screen.
     */
    public void createSpecialNotification_selective(Context context, String contentText) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!Utility.isLogin(context)) {
            return;
        }
        long when = System.currentTimeMillis();
        // The finished-case title comes from the ibackup_menu string, not from the app_name string
        // used by the other selective methods.
        String appName = context.getResources().getString(R.string.ibackup_menu);
        if(contentText.startsWith("0"))
            contentText = context.getResources().getString(R.string.Upload_is_complete);
        String contentTitle = contentText.equalsIgnoreCase(UPLOAD_FINISHED) ? appName : context.getResources().getString(R.string.Upload_is_paused);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "435263");
        mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setContentText(contentText);
        mBuilder.setTicker(contentText);
        mBuilder.setWhen(when);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setOngoing(false);
        Intent baseIntent = new Intent(context, SettingsActivity.class);
        baseIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent settingIntent = PendingIntent.getActivity(context, 0, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(settingIntent);

        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
        mNotificationManager.notify(2000, mBuilder.build());
    }

    /**
     * Uses its own id 345678901, so the quota message sits alongside the progress notification
     * rather than replacing it, and it is dismissed when tapped.
     */
    public void createQuotaExceededNotification(Context context, String contentText) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "435263");

        mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        mBuilder.setContentTitle(UPLOAD_PAUSED);
        mBuilder.setContentText(contentText);
        mBuilder.setTicker(contentText);
        mBuilder.setWhen(when);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setOngoing(false);
        mBuilder.setAutoCancel(true);

        Intent baseIntent = new Intent(context, BackupallActivtiy.class);
        PendingIntent settingIntent = PendingIntent.getActivity(context, 0, baseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(settingIntent);
        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
        mNotificationManager.notify(345678901, mBuilder.build());
    }

    /**
     * Refreshes the full-backup progress notification and the backup-all counters. Nothing happens
     * unless the device is on Wi-Fi or the user's upload method allows data, and the battery is
     * not low. A remain of 0 also returns early, so a zero count never reaches the notification or
     * the broadcast.
     */
    public void totalRequestUpdate(Context context, int remain, int totalUploads) {
        if ((isCurrentlyUsingWifi(context) || shouldUploadInDataPlan(context)) && !Utility.isBatteryLow(context)) {
            if (remain == 0)
                return;
            // Fetched lazily from the application context because completed nulls the field after
            // each run.
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            }
            PendingIntent i;

            i = PendingIntent.getActivity(context, 0, new Intent(context,
                            BackupallActivtiy.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // currentbackup names the category running now. Only Photos and Videos refresh their
            // stored processed count here, counting status 1 uploads with file type 0 or 1, the
            // same codes that showNotificationWhenUploadFinished maps those categories to.
            SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
            String currentbackup = settings.getString("currentbackup", "");
            if (currentbackup.equalsIgnoreCase("Photos")) {
                int photos_count = 0;
                photos_count = Utility.getUploadedPhotosCount(context, "1", "0");
                UtilityBackupAll.updateProcessedCountOfPhotosInPref(context, photos_count);
            } else if (currentbackup.equalsIgnoreCase("Videos")) {
                int videos_loop_count = 0;
                videos_loop_count = Utility.getUploadedPhotosCount(context, "1", "1");
                UtilityBackupAll.updateProcessedCountOfVideosInPref(context, videos_loop_count);
            }
            // For example, remain 7 gives Uploads Remaining: 7 under id 3456789, replacing any
            // earlier progress or pause notification of the full backup.
            String contentText = "Uploads Remaining: " + remain;
            long when = System.currentTimeMillis();
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "435263");
            mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
            mBuilder.setContentTitle("IBackup");
            mBuilder.setContentText(contentText);
            mBuilder.setWhen(when);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setOngoing(false);
            mBuilder.setContentIntent(i);
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
            mNotificationManager.notify(3456789, mBuilder.build());
            // The empty status keeps the unflagged branches of sendBroadcastToBackupAll from
            // advancing to the next category, though the flagged Music and OtherFiles branches
            // advance regardless of status.
            sendBroadcastToBackupAll(context, remain, "");
        }
    }

    /**
     * Shows a percentage bar for selective uploads; tapping it returns to the file list at
     * drivepath.
     */
    public void totalRequestUpdate_selective(Context context, String drivepath) {
        PendingIntent progress_intent;
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (!Utility.isLogin(context)) {
            return;
        }
        Intent intent = new Intent(context, FileListActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("drivepath", drivepath);
        // The root path passes an empty drive name; otherwise the last path segment is used, so
        // /Docs/Reports gives Reports.
        if (drivepath.equals("/")) {
            intent.putExtra("drivename", "");
        }else {
            String nameDrive = drivepath.substring(drivepath.lastIndexOf("/") + 1);
            intent.putExtra("drivename", nameDrive);
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, the extras of an existing PendingIntent are
        // replaced, so a tap always opens the latest drivepath.
        progress_intent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first call, with an empty filter, gives the total and the second, with 0, gives the
        // remaining count; the return on a zero total also keeps the division below from dividing
        // by zero.
        int totalUploads = Utility.getFilesForUploadCount_selective(context,"");
        int remain = Utility.getFilesForUploadCount_selective(context, "0");
        int progress = 0;
        if(totalUploads == 0) return;

        progress = (totalUploads - remain);
        // Multiplying before dividing keeps the integer result meaningful: total 8 and remain 3
        // give 5*100/8 = 62, whereas 5/8 first would give 0.
        progress = (progress * 100) /totalUploads;
        String contentText = context.getResources().getString(R.string.uploads_remaining)  + remain;

        long when = System.currentTimeMillis();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "435263");
        mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        mBuilder.setContentText(contentText);
        mBuilder.setWhen(when);
        mBuilder.setOnlyAlertOnce(true);
        // Ongoing, so the bar cannot be swiped away; completed_selective or a later post under id
        // 2000 removes or replaces it.
        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(progress_intent);
        mBuilder.setProgress(100, progress, false);
        // A SecurityException from posting is swallowed, so a refused post does not propagate to
        // the caller.
        try {
            Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
            mNotificationManager.notify(2000, mBuilder.build());
        } catch(SecurityException securityException) {
            // Expected permission exception, ignore it
        }
    }

    /**
     * Cancels the full-backup notification at id 3456789 and drops the cached manager so later
     * calls fetch a new one; any exception is printed rather than thrown.
     */
    public void completed(Context context) {
        try {
            if (mNotificationManager != null) {
                mNotificationManager.cancel(3456789);
            } else {
                mNotificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(3456789);
            }
            mNotificationManager = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the selective notification at id 2000; unlike completed, it keeps the cached manager.
     */
    public void completed_selective(Context context) {
        if (mNotificationManager != null) {
            mNotificationManager.cancel(2000);
        } else {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(2000);
        }
    }

    /**
     * Updates the per-category Left label for the running backup, broadcasts when the backup-all
     * screen should refresh, and may start the next category. Each category asks UtilityBackupAll
     * for a status flag. When the flag is false, a broadcast fires only on a changed count and the
     * next category starts only when status is completed. When it is true, a broadcast always
     * fires, and the next category starts on a non-empty status for Photos and Videos, or
     * unconditionally for Music and OtherFiles.
     */
    private void sendBroadcastToBackupAll(Context context, int remaining, String status) {
        int totalcount = remaining;
        try{
            // Falls back to the caller's remaining count if the query throws, so the templeft
            // comparisons still have a value.
            totalcount=Utility.getFilesForUploadCount(context, "0");

        }catch(Exception e){
            e.printStackTrace();
        }
        SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
        String currentbackup = settings.getString("currentbackup", "");
        if (currentbackup.equalsIgnoreCase("Photos")) {
            int backupItemsCount = Utility.getAllImageFilesForUpload_count(context);

            // A count of 12 becomes the label 12 Left; zero clears the label.
            if (backupItemsCount != 0)
                UtilityBackupAll.setcount_Type("Photos", backupItemsCount + " Left");
            else
                UtilityBackupAll.setcount_Type("Photos", "");
            if (!UtilityBackupAll.getPhotoStatus()) {
                if (totalcount != 0 && totalcount != templeft) {
                    templeft = totalcount;
                    Utility.sendbroadcastForUpdate(context);
                }
                if (status.equalsIgnoreCase("completed")) {
                    // currentbackup is read again before advancing. getbackupNext receives 4 for
                    // Photos, 5 for Videos, 6 for Music and 7 for OtherFiles, matching the
                    // schedule flag keys read in showNotificationWhenUploadFinished.
                    if (settings.getString("currentbackup", "").equalsIgnoreCase("Photos")) {
                        String nextBackup = Utility.getbackupNext(context, 4);
                        UtilityBackupAll.Backupnext(context, nextBackup);
                    }
                }
            } else {
                Utility.sendbroadcastForUpdate(context);
                if (!status.equalsIgnoreCase("")) {
                    if (settings.getString("currentbackup", "").equalsIgnoreCase("Photos")) {
                        String nextBackup = Utility.getbackupNext(context, 4);
                        UtilityBackupAll.Backupnext(context, nextBackup);
                    }
                }
            }
        } else if (currentbackup.equalsIgnoreCase("Videos")) {
            int backupItemsCount = Utility.getAllVideoFilesForUpload_count(context);
            if (backupItemsCount != 0)
                UtilityBackupAll.setcount_Type("Videos", backupItemsCount + " Left");
            else
                UtilityBackupAll.setcount_Type("Videos", "");
            if (!UtilityBackupAll.getVideoStatus()) {
                if (totalcount != 0 && totalcount != templeft) {
                    templeft = totalcount;
                    Utility.sendbroadcastForUpdate(context);
                }
                if (status.equalsIgnoreCase("completed")) {
                    if (settings.getString("currentbackup", "").equalsIgnoreCase("Videos")) {
                        String nextBackup = Utility.getbackupNext(context, 5);
                        UtilityBackupAll.Backupnext(context, nextBackup);
                    }
                }
            } else {
                Utility.sendbroadcastForUpdate(context);
                if (!status.equalsIgnoreCase("")) {
                    if (settings.getString("currentbackup", "").equalsIgnoreCase("Videos")) {
                        String nextBackup = Utility.getbackupNext(context, 5);
                        UtilityBackupAll.Backupnext(context, nextBackup);
                    }
                }
            }
        } else if (currentbackup.equalsIgnoreCase("OtherFiles")) {
            // Only OtherFiles guards its count query; a failure clears the label instead of
            // propagating.
            try{
                int backupItemsCount = Utility.getAllOtherFilesForUpload_count(context);
                if (backupItemsCount != 0)
                    UtilityBackupAll.setcount_Type("OtherFiles", backupItemsCount + " Left");
                else
                    UtilityBackupAll.setcount_Type("OtherFiles", "");
            }catch (Exception e){
                UtilityBackupAll.setcount_Type("OtherFiles", "");
            }
            if (!UtilityBackupAll.getOtherfileStatus()) {
                // Music and OtherFiles lack the nonzero check used for Photos and Videos, so a
                // drop to 0 still triggers a broadcast here.
                if (totalcount != templeft) {
                    templeft = totalcount;
                    Utility.sendbroadcastForUpdate(context);
                }
                  if (status.equalsIgnoreCase("completed")) {
                    if (settings.getString("currentbackup", "").equalsIgnoreCase("OtherFiles")) {
                        String nextBackup = Utility.getbackupNext(context, 7);
                        UtilityBackupAll.Backupnext(context, nextBackup);
                    }
                }
            } else {
                Utility.sendbroadcastForUpdate(context);
                // This flagged branch advances without checking status.
                if (settings.getString("currentbackup", "").equalsIgnoreCase("OtherFiles")) {
                    String nextBackup = Utility.getbackupNext(context, 7);
                    UtilityBackupAll.Backupnext(context, nextBackup);
                }
            }

        } else if (currentbackup.equalsIgnoreCase("Music")) {
            int backupItemsCount = Utility.getAllMusicFilesForUpload_count(context);

            if (backupItemsCount != 0)
                UtilityBackupAll.setcount_Type("Music", backupItemsCount + " Left");
            else
                UtilityBackupAll.setcount_Type("Music", "");
            if (!UtilityBackupAll.getMusicStatus()) {
                if (totalcount != templeft) {
                    templeft = totalcount;
                    Utility.sendbroadcastForUpdate(context);
                }
                if (status.equalsIgnoreCase("completed")) {
                    if (settings.getString("currentbackup", "").equalsIgnoreCase("Music")) {
                        String nextBackup = Utility.getbackupNext(context, 6);
                        UtilityBackupAll.Backupnext(context, nextBackup);
                    }
                }
            } else {
                Utility.sendbroadcastForUpdate(context);
                if (settings.getString("currentbackup", "").equalsIgnoreCase("Music")) {
                    String nextBackup = Utility.getbackupNext(context, 6);
                    UtilityBackupAll.Backupnext(context, nextBackup);
                }
            }
        }
    }

    /**
     * Finishes a full-backup category: counts what uploaded, resets the cancel flags, refreshes
     * the counts, deletes temporary compressed files and upload records, then replaces the
     * progress notification with a summary.
     */
    public void showNotificationWhenUploadFinished(Context context) {
        int photos_count = 0;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        String currentbackup = settings.getString("currentbackup", "");
        // Category names map through an index to filetype codes: Photos 0, Videos 1, Music 4 and
        // OtherFiles 3. The string switch matches exact case, so any other value leaves filetype
        // empty.
        int i = -1;
        switch (currentbackup) {
            case "Photos":
                i = 0;
                break;
            case "Videos":
                i = 1;
                break;
            case "Music":
                i = 2;
                break;
            case "OtherFiles":
                i = 3;
                break;
        }
        String filetype="";
        switch(i) {
            case 0:
                filetype = "0";
                break;
            case 1:
                filetype = "1";
                break;
            case 2:
                filetype = "4";
                break;
            case 3:
                filetype = "3";
                break;
        }
        // The count is taken before the records are removed below, because the removal would leave
        // nothing to count.
        photos_count =Utility.getUploadedPhotosCount(context, "1", filetype);
        // Resets the three cancel flags to false before this run's records are cleared.
        UtilityBackupAll.setProgress_cancel(false);
        UtilityBackupAll.setProgress_video_cancel(false);
        UtilityBackupAll.setProgress__other_cancel(false);

        // Refresh the counts for the finished backup type
        if(currentbackup.equalsIgnoreCase("Photos")|| currentbackup.equalsIgnoreCase("Videos"))
        {  callCountPhotosVideosTask(context);
        }
        else
        {  callFolderDetailsTask(context);}
        // Removes the compressed-file folder, then upload records with statuses 1, 2 and 0 of
        // every type, and status 3 only for the finished filetype.
        deleteCompDir(context);
        Utility.removeAllPhotosFromUploadWithStatus(context, "1");
        Utility.removeAllPhotosFromUploadWithStatus(context, "2");
        Utility.removeAllPhotosFromUploadWithStatus(context, "0");
        Utility.removeUploadWithStatusAndFileType(context, "3", filetype);
        // With an unknown category, or with nothing uploaded, only the progress notification is
        // cancelled and no summary is posted; the cleanup above has already run.
        if(filetype.isEmpty()) {
            completed(context);
            return;
        }
        if (photos_count == 0)
        {
            completed(context);
            return;
        }

        long when = System.currentTimeMillis();
        String contentTitle = "IBackup";
        String contentText = photos_count + " File(s) uploaded";
        // Schedule labels are written only when schedulestatus is started and the user's
        // per-category flag under keys 4 to 7 is set; a label reads, for instance, 12 backed up
        // followed by the formatted time in parentheses.
        String startstatus = settings.getString("schedulestatus", "");
        if (startstatus.equalsIgnoreCase("started")) {
            // The pattern gives the abbreviated month, day, year and 12-hour time with an AM/PM
            // marker, in the device's default locale.
            DateFormat df = new SimpleDateFormat("MMM dd, yyyy, hh:mm aa");
            String date1 = df.format(new Date());
            SharedPreferences preference = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
            boolean photos_sch = preference.getBoolean("4", false);
            boolean videos_sch = preference.getBoolean("5", false);
            boolean music_sch = preference.getBoolean("6", false);
            boolean otherfile_sch = preference.getBoolean("7", false);
            if (currentbackup.equalsIgnoreCase("Photos")) {
                if (photos_sch) {
                    if (photos_count == 0) {

                        UtilityBackupAll.setScheduleCountPhotos("Cancelled (" + date1 + ")");
                    } else {

                        UtilityBackupAll.setScheduleCountPhotos(photos_count + " backed up (" + date1 + ")");
                    }
                }
            } else if (currentbackup.equalsIgnoreCase("Videos")) {
                if (videos_sch) {
                    if (photos_count == 0) {

                        UtilityBackupAll.setScheduleCountVideos("Cancelled (" + date1 + ")");
                    } else {

                        UtilityBackupAll.setScheduleCountVideos(photos_count + " backed up (" + date1 + ")");
                    }
                }
            } else if (currentbackup.equalsIgnoreCase("Music")) {
                if (music_sch) {
                    if (photos_count == 0) {

                        UtilityBackupAll.setScheduleMusicCount("Cancelled (" + date1 + ")");
                    } else {

                        UtilityBackupAll.setScheduleMusicCount(photos_count + " backed up (" + date1 + ")");
                    }
                }
            } else if (currentbackup.equalsIgnoreCase("OtherFiles")) {
                if (otherfile_sch) {
                    if (photos_count == 0) {

                        UtilityBackupAll.setScheduleOtherfileCount("Cancelled (" + date1 + ")");
                    } else {

                        UtilityBackupAll.setScheduleOtherfileCount(photos_count + " backed up (" + date1 + ")");
                    }
                }
            }
        }
        // commit writes synchronously, so the reset count is stored before the summary is posted.
        editor.putInt("upload_filecount", 0);
        editor.commit();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "435263");
        mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);

        mBuilder.setContentTitle(contentTitle + " ");
        mBuilder.setContentText(contentText);
        mBuilder.setTicker(contentText);
        mBuilder.setWhen(when);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setAutoCancel(true);
        Intent baseIntent;
        try {
            baseIntent = new Intent(context, BackupallActivtiy.class);
        } catch (Exception e) {
            e.printStackTrace();
            baseIntent = new Intent(context, BackupallActivtiy.class);
        }
        // The pending intent comes from a TaskStackBuilder holding only the backup-all intent, so
        // the tap starts that screen through a built task stack.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(baseIntent);
        PendingIntent settingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(settingIntent);
        Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435263", "Backup");
        // The progress notification is cancelled and the summary is posted under its own id
        // 345678, which auto-cancels when tapped.
        if (mNotificationManager != null) {

            mNotificationManager.cancel(3456789);
            mNotificationManager.notify(345678, mBuilder.build());
        }
    }

    /**
     * Posts to the main looper because AsyncTask.execute has to be called on the UI thread;
     * exceptions at either step are ignored or printed, so a failed refresh never stops the finish
     * sequence.
     */
    private void callFolderDetailsTask(final Context context) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        FolderDetailsTask updateCurrentDir = new FolderDetailsTask(context);
                        updateCurrentDir.execute();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same main-thread hand-off as callFolderDetailsTask, here for the Photos and Videos
     * counts.
     */
    private void callCountPhotosVideosTask(final Context context) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        CountForPhotosVideosTask counttask = new CountForPhotosVideosTask(context);
                        counttask.execute();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only when the folder exists, so finishing with no compressed files left skips the
     * delete.
     */
    private void deleteCompDir(Context context) {
        String outpath = Utility.getCompressFolderPath(context);
        File zipdir = new File(outpath);
        if (zipdir.exists()) {
            Utility.deleteRecursive(zipdir);
        }
    }

    // Returns true when the active network is Wi-Fi
    private boolean isCurrentlyUsingWifi(Context context) {
        // No active network gives null, which counts as not Wi-Fi.
        Integer networkType = getNetworkType(context);
        if (networkType != null) {
            return networkType.equals(ConnectivityManager.TYPE_WIFI);
        }

        return false;
    }

    /**
     * Returns the ConnectivityManager type constant of the active network, or null when none is
     * active.
     */
    private Integer getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            return activeNetworkInfo.getType();
        }
        return null;
    }

    /**
     * Reads the per-user preference file. Any UploadMethod value containing the substring data
     * allows uploads off Wi-Fi, and a missing value defaults to empty, which gives false.
     */
    private boolean shouldUploadInDataPlan(Context context) {
        SharedPreferences settings = context.getSharedPreferences(Utility.getPreferenceNameWithUsername(context), Context.MODE_PRIVATE);
        String getuploadmethod = settings.getString("UploadMethod", "");
        boolean shouldUploadInDataPlan = false;
        if (getuploadmethod.contains("data")) {
            shouldUploadInDataPlan = true;
        } else {
            shouldUploadInDataPlan = false;
        }
        return shouldUploadInDataPlan;
    }
}
