/*
 * Posts one restore notification on channel "435264" under a fixed id, so the progress, paused and
 * finished states replace each other in the tray instead of stacking. showProgress reads the
 * finished and pending counts, saves them and shows "n of total". showPaused shows the text the
 * caller passes in. showFinished shows the final count, cancels two scheduled jobs and deletes the
 * download records of six statuses. Every variant opens FileListActivity when tapped. showPaused
 * and showProgress share a cached NotificationManager field, while showFinished looks up its own.
 */
package app.calllog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.backup.Utility;

import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.JobServices.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.JobServices.NetworkChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.IBackupApplication;

public class RestoreNotification {

    /**
     * Set in the constructor and never changed, so every post from any instance targets the same
     * tray entry.
     */
    private int notificationId;
    private static volatile RestoreNotification instance = null;
    private final CharSequence progressTitle = "Restoring file(s)";
    private final String pausedTitle = "Restore paused";
    private NotificationManager downloadNotificationManager = null;

    public RestoreNotification() {
        this.notificationId = 123456777;

    }

    /**
     * Lazily creates the shared instance under the class lock; the constructor is public as well,
     * so instances built separately still post under the same id.
     */
    public static synchronized RestoreNotification getInstance() {
        if (instance == null) {
            instance = new RestoreNotification();
        }
        return instance;
    }

    /**
     * Each job id is cancelled only when the matching receiver reports a pending job and the job
     * scheduler service was found.
     */
    private static void cancelJobs(Context context) {
        JobScheduler backupJobScheduler = (JobScheduler) context.getSystemService("jobscheduler");

        if (new NetworkChangeBroadcastReceiverForNougatAndAbove().hasPendingJob(context) && backupJobScheduler != null) {
            backupJobScheduler.cancel(1100011111);
        }

        if (new BatteryChangeBroadcastReceiverForNougatAndAbove().hasPendingJob(context) && backupJobScheduler != null) {
            backupJobScheduler.cancel(1101111111);
        }

    }

    public void showPaused(Context context, String category) {
        // Cached on first use and reused afterwards; showProgress overwrites this field on each of
        // its calls.
        if (this.downloadNotificationManager == null) {
            this.downloadNotificationManager = (NotificationManager) context.getSystemService("notification");
        }

        long when = System.currentTimeMillis();
        // The one caller-supplied string becomes the content text, the expanded text and the
        // ticker alike.
        String contentText = category;

        // build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435264");
        builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        builder.setContentTitle(pausedTitle);
        builder.setContentText(contentText);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(contentText);
        builder.setStyle(style);
        builder.setTicker(contentText);
        builder.setWhen(when);


        // Later posts under the same id update the entry silently rather than alerting again.
        builder.setOnlyAlertOnce(true);

        Intent notificationIntent = new Intent(context, FileListActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all three methods share one PendingIntent
        // for FileListActivity; FLAG_IMMUTABLE keeps the receiving side from altering the wrapped
        // intent.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);

        Utility.createNotificationChannel(
                downloadNotificationManager, "435264", "Restore");
        // create the notification
        Notification noti = builder.build();
        downloadNotificationManager.notify(notificationId, noti);

    }


    public void showFinished(Context context) {

        NotificationManager downloadNotificationManager =
                (NotificationManager) context.getSystemService("notification");

        //progress title
        CharSequence contentTitle = context.getResources().getString(R.string.app_name);
        // The finished count is joined straight onto the resource string with no separator added
        // here, e.g. 12 followed by that text.
        String contentText = Utility.countFinishedDownloads(context) + context.getResources().getString(R.string.files_downloaded);


        long when = System.currentTimeMillis();


        // build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "435264");
        Utility.createNotificationChannel(downloadNotificationManager, "435264", "Restore");
        builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText("");
        builder.setStyle(style);
        builder.setWhen(when);


        builder.setOnlyAlertOnce(true);
        // Unlike the progress and paused posts, this one is dismissed when the user taps it.
        builder.setAutoCancel(true);

        Intent notificationIntent = new Intent(context, FileListActivity.class);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);

        // create the notification
        Notification downloadNotification = builder.build();

        // Only the post is skipped when the service is missing; job cancellation and record
        // cleanup still run.
        if (downloadNotificationManager != null) {
            downloadNotificationManager.notify(notificationId, downloadNotification);
        }

        cancelJobs(context.getApplicationContext());

        // Clears the records of all six statuses only after the final count has already been read
        // into the text above.
        Utility.deleteRecordByPath(context, "finished");
        Utility.deleteRecordByPath(context, "notinqueue");
        Utility.deleteRecordByPath(context, "new");
        Utility.deleteRecordByPath(context, "fileinqueue");
        Utility.deleteRecordByPath(context, "started");
        Utility.deleteRecordByPath(context, "failed");

        // Only in debug mode: when the app is the default SMS app, its SMS receiver is disabled.
        if (IBackupApplication.debugMode) {
            if (Utility.isDefaultSmsApp(context)) {
                Utility.disableSmsReceiver(context);
            }

        }

    }

    public void showProgress(Context context) {
        int count = Utility.countFinishedDownloads(context);
        int totalSize = Utility.countPendingDownloads(context);
        // A zero count is shown as 1, so the first post reads "1 of N"; e.g. finished 0 and
        // pending 4 gives "Restoring file(s) 1 of 4".
        if (count == 0) count = 1;
        // No post when the count exceeds the total or the total is zero; e.g. finished 0 and
        // pending 0 becomes 1 of 0 and returns at this first check.
        if (count > totalSize) return;
        if (totalSize == 0) return;


        // Saved only after both guards pass, so skipped updates leave the stored counts unchanged.
        Utility.saveDownloadCounts(context, totalSize, count);

        this.downloadNotificationManager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);

        long when = System.currentTimeMillis();
        //Content message
        String contentMessage = progressTitle + " " + count + " of " + totalSize;

        // build the notification
        String title = "IBackup";
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "435264");
        builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
        builder.setContentTitle(title);
        builder.setContentText(contentMessage);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(contentMessage);
        builder.setStyle(style);

        builder.setOnlyAlertOnce(true);
        builder.setWhen(when);
        // Not ongoing, so the user can swipe the progress entry away while files are still
        // restoring.
        builder.setOngoing(false);

        Intent notificationIntent = new Intent(context, FileListActivity.class);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);
        Utility.createNotificationChannel(
                downloadNotificationManager, "435264", "Restore");

        Notification restoreNotification = builder.build();

        // send the notification
        this.downloadNotificationManager.notify(this.notificationId, restoreNotification);
    }
}
