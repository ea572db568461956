/*
 * Runs battery watching as a JobScheduler job with id 1101111111. scheduleJob reuses a pending job
 * with that id, or builds one due between 10 and 30 seconds, and then schedules it. onStartJob
 * registers a battery receiver that onCreate built with this service as its listener, and the
 * receiver reports each reading to onBatteryLow, which shows or clears the low-battery notice.
 * onStopJob unregisters the receiver and schedules the job again while backup-all stays selected.
 * pendingJob is static, so every instance schedules the same JobInfo.
 */
package com.dordero.android.ibackup.activity.JobServices;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.dordero.android.ibackup.activity.R;

import app.backup.AppPreferences;
import app.backup.Utility;
import app.backup.notification.BackupNotificationManager;
import app.calllog.RestoreNotification;
import app.calllog.UtilityWorkManager;

import java.util.List;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class BatteryChangeBroadcastReceiverForNougatAndAbove extends JobService implements BatteryChangeBroadcastReceiverForMarshmallowAndBelow.BatteryChangeListener
{
    /**
     * Set in onCreate; onBatteryLow relies on it, so it only works on an instance that has been
     * created.
     */
    BackupNotificationManager uploader = null;
    RestoreNotification notifier = null;
    private String tag = BatteryChangeBroadcastReceiverForNougatAndAbove.class.getSimpleName();
    private static JobInfo pendingJob;
    /**
     * Built in onCreate and kept across start and stop, so the same object is registered and later
     * unregistered.
     */
    private BatteryChangeBroadcastReceiverForMarshmallowAndBelow receiver;

    private  boolean isFeatureEnabled(Context context) {
        String backupType = Utility.getCurrentBackupType(context);
        return UtilityBackupAll.isExistsInPrefSet(context, backupType);
    }


    /**
     * The receiver has already written the low-battery state to preferences before calling this,
     * and the backup workers wait while it is set. Low: the user is told once (flag
     * notification_low_battery, which a starting backup clears, as its no-Wi-Fi twins). Above the
     * level or charging again while that notice stands: it goes and the waiting backup goes on, on
     * a network the upload setting allows, as the network job resumes it.
     */
    @Override
    public void onBatteryLow(boolean isLow, Context context) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        boolean noticeShown = prefs.getBoolean("notification_low_battery", false);
        if (isLow && !noticeShown) {
            prefs.edit().putBoolean("notification_low_battery", true).apply();
            uploader.showMenuNotification(context, context.getResources().getString(R.string.low_battery_charge_to_continue));
        } else if (!isLow && noticeShown) {
            prefs.edit().remove("notification_low_battery").apply();
            uploader.cancelErrorNotification(context);
            // Without Wi-Fi and with mobile upload off, nothing is restarted here.
            if (Utility.isWifiConnected(context) || Utility.isMobileDataUpload(context))
                UtilityWorkManager.startBackgroundTransfer(context);
        }
    }

    /**
     * Scans this app's pending jobs for the battery job id; on a match it also replaces pendingJob
     * with the scheduler's copy, which scheduleJob then reuses.
     */
    public boolean hasPendingJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobInfoList = jobScheduler.getAllPendingJobs();
        if (jobInfoList == null) {
            return false;
        }
        else {
            for (int pos = 0; pos < jobInfoList.size(); pos++) {
                if (jobInfoList.get(pos).getId() == 1101111111 ) {
                    pendingJob = jobInfoList.get(pos);
                    return true;
                }
            }
        }
        return false;
    }

    public void scheduleJob(Context context) {
        // Below API 23 pendingJob is cleared, which makes startPendingJob and reschedulePendingJob
        // do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPendingJob(context)) {
                JobInfo.Builder builder = new JobInfo.Builder(1101111111,
                        new ComponentName(context, BatteryChangeBroadcastReceiverForNougatAndAbove.class.getName()));

                // No constraints are set, so the window alone decides: the job runs no earlier
                // than 10 s and by 30 s at the latest.
                builder.setMinimumLatency(10 * 1000);
                builder.setOverrideDeadline(30 * 1000);


                // Only built here; the schedule call below submits it, and submitting an id that
                // is already pending replaces that job.
                pendingJob = builder.build();
            }

            if (context != null)
                startPendingJob(context);
        } else {
            pendingJob = null;
        }
    }

    /**
     * Does the same as startPendingJob; onStopJob is the caller that uses this name.
     */
    public void reschedulePendingJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (pendingJob != null) {

            jobScheduler.schedule(pendingJob);
        }
    }

    public void startPendingJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (pendingJob != null) {
            jobScheduler.schedule(pendingJob);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        receiver  = new BatteryChangeBroadcastReceiverForMarshmallowAndBelow(this);
        uploader = BackupNotificationManager.getInstance();
        notifier = RestoreNotification.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A launch through startService is not recreated after a kill; JobScheduler binds to the
        // service instead, so the job path does not use this method.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // With backup-all off, the job is finished without a system retry and scheduled again
            // right away. The receiver is registered below only while backup-all is selected.
            if (!isFeatureEnabled(getApplicationContext())) {
                jobFinished(params, false);
                startPendingJob(getApplicationContext());
                return false;
            }
            if (receiver != null)
            {
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Registered on the application context, and onStopJob unregisters it from the
                // same context.
                Utility.registerReceiverCompat(getApplicationContext(), receiver,  intentFilter);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Returning true keeps the job running, with the receiver registered, until the system
        // stops it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            if (receiver != null) {
                Utility.unregisterReceiverCompat(getApplicationContext(), receiver);
            }

            // The job is marked finished with a retry request, and while backup-all is selected it
            // is also scheduled again directly.
            jobFinished(params, true);
            if (isFeatureEnabled(getApplicationContext())) {
                reschedulePendingJob(getApplicationContext());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Returning true asks the system to reschedule as well.
        return true;
    }
}
