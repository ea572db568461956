/*
 * Runs connectivity watching as a JobScheduler job with id 1100011111 that needs any network and
 * is due between 1 and 3 seconds. onStartJob registers a CONNECTIVITY_ACTION receiver that
 * onCreate built with this service as listener. On API 23 and up that receiver calls
 * onConnectivityChanged, which starts or holds the backup transfer, resumes downloads, enqueues
 * gallery upload work and sets disconnect notices. onStopJob unregisters the receiver and
 * schedules again while backup-all is selected or downloads or uploads are pending. pendingJob is
 * static, so every instance schedules the same JobInfo.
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
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import app.backup.Utility;
import app.backup.BackupManager;

import app.calllog.RestoreNotification;
import app.calllog.UtilityWorkManager;

import java.util.List;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class NetworkChangeBroadcastReceiverForNougatAndAbove extends JobService implements NetworkChangeBroadcastReceiverForMarshmallowAndBelow.NetworkChangeListener {

    private String tag = NetworkChangeBroadcastReceiverForNougatAndAbove.class.getSimpleName();
    private RestoreNotification notifier = null;
    /**
     * Shared by all instances; filled by scheduleJob or hasPendingJob, and cleared below API 23.
     */
    private static JobInfo pendingJob;
    /**
     * Built in onCreate; the same object is registered in onStartJob and unregistered in
     * onStopJob.
     */
    private  NetworkChangeBroadcastReceiverForMarshmallowAndBelow receiver;

    /**
     * Null when there is no active network; isOnWifi then reports false.
     */
    private  Integer getActiveNetworkType(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info =  manager.getActiveNetworkInfo();
        Integer activeNwType = null;
        if (info != null)
        { activeNwType  = info.getType();}
        return activeNwType;
    }

    private boolean isOnWifi(Context context)
    {
        Integer nwType = getActiveNetworkType(context);
        if (nwType != null)
            return nwType.equals(ConnectivityManager.TYPE_WIFI);
        else
            return false;
    }


    /**
     * True when a download row has status new, started or fileinqueue; a failed query reports
     * false, and the cursor is always closed.
     */
    private boolean hasPendingDownloads(Context context) {
        boolean pendingDownloads = false;
        Cursor cursor  = null;

        try{
            String selection = "downloadfilestatus = " + DatabaseUtils.sqlEscapeString("new") +
                    " OR downloadfilestatus = " + DatabaseUtils.sqlEscapeString("started") + " OR downloadfilestatus = "  +
                    DatabaseUtils.sqlEscapeString("fileinqueue");
            cursor = context.getContentResolver().query(MyIBackupProvider.downloadInfoUri, null, selection, null, null);
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                pendingDownloads  =  true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return pendingDownloads;
    }

    /**
     * Any row in the selective upload table counts; errors report false.
     */
    private boolean hasPendingFiles(Context context)
    {
        boolean pendingFiles = false;
        Cursor cursor  = null;

        try{
            cursor  = context.getContentResolver().query(MyIBackupProvider.selectiveUploadInfoUri,null, null, null, null);

            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                pendingFiles = true;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }
        return pendingFiles;
    }

    /**
     * A null or empty backup type counts as off without consulting the preference set.
     */
    private  boolean isFeatureEnabled(Context context)
    {
        String backupType = Utility.getCurrentBackupType(context);
        return backupType != null && !backupType.isEmpty() ?
                UtilityBackupAll.isExistsInPrefSet(context, backupType) : false;
    }

    /**
     * Mobile uploads count as allowed when UploadMethod contains data; a missing setting gives
     * false.
     */
    private boolean usesMobileData(Context context)
    {
        String pref = Utility.getPreferenceName(context);
        SharedPreferences mPrefs =  context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        String uploadMethodPreference =  mPrefs.getString("UploadMethod", "");
        if (uploadMethodPreference.contains("data"))
            return true;
        else
            return false;
    }


    /**
     * Same decisions as the receiver's pre-API 23 branch, with two differences. The type update is
     * only sent inside the backup-enabled branches. Downloads are resumed with
     * resumeDownloads.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected, Context context) {
        // Network and battery checks use the service's application context; feature and type
        // lookups use the context the receiver passed.
        Context appContext = this.getApplicationContext();
        if(isConnected) {

            // Backup starts on Wi-Fi, or when mobile uploads are allowed, unless the battery is
            // low.
            if (isFeatureEnabled(context)) {

                if ((isOnWifi(appContext)) || (usesMobileData(appContext))) {

                    if (!Utility.isBatteryLow(appContext))
                        UtilityWorkManager.startBackgroundTransfer(appContext);
                } else {

                    // Otherwise the status text asks for cellular data, a notice is shown and the
                    // type index goes out as a decimal string.
                    String backupType = Utility.getCurrentBackupType(context);
                    UtilityBackupAll.settext_Type(backupType, appContext.getResources().getString(R.string.enable_cellular_data));
                    int typeIndex = Utility.getBackupTypeIndexFromPref(context);
                    Utility.notifyCellularDisconnected(context);
                    Utility.sendTypeUpdate(appContext, String.valueOf(typeIndex));
                }
            }
            // Pending downloads resume here whether or not backup-all is selected, but not on low
            // battery.
            if (hasPendingDownloads(appContext)) {
                if (!Utility.isBatteryLow(appContext))
                    UtilityWorkManager.resumeDownloads(appContext);
            }


            // Same upload gating as the receiver: a non-Wi-Fi network needs mobile uploads
            // allowed, Wi-Fi always qualifies, and the battery is not checked. The running check
            // compares the upload service's class name as a string before enqueueing with job id
            // 5678910.
            if ((!isOnWifi(appContext)) && (usesMobileData(appContext)))
            {
                if (hasPendingFiles(appContext))
                {
                    if (!Utility.isServiceRunning(appContext, "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService"))
                     {
                         Intent intent = new Intent(appContext, GalleryFileUploadJobIntentService.class);
                         GalleryFileUploadJobIntentService.enqueueUploadWork(
                                 appContext, intent, 5678910
                         );
                     }
                }
            }
            else {
                if (isOnWifi(appContext))
                {

                    if (hasPendingFiles(appContext))
                    {
                        if (!Utility.isServiceRunning(appContext, "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {
                            Intent intent = new Intent(appContext, GalleryFileUploadJobIntentService.class);
                            GalleryFileUploadJobIntentService.enqueueUploadWork(
                                    appContext, intent, 5678910
                            );
                        }
                    }
                }

            }
        }
        else
        {
            // Disconnected with backup-all on: the status reads no internet, the Wi-Fi notice is
            // shown and the type index is sent.
            if (isFeatureEnabled(context))
            {
                String backupType = Utility.getCurrentBackupType(context);
                UtilityBackupAll.settext_Type(backupType, appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION));
                Utility.notifyWifiDisconnected(appContext);
                int typeIndex = Utility.getBackupTypeIndexFromPref(context);

                Utility.sendTypeUpdate(appContext, String.valueOf(typeIndex));
            }

            if (hasPendingDownloads(appContext))
            {
                // notifier is set in onCreate.
                if (notifier != null)
                    notifier.showPaused(appContext, (appContext.getResources().getString(R.string.internet_connection_not_available)));

            }

            // Upload work is still enqueued without a network when files are pending.
            if (hasPendingFiles(appContext))
            {
                if (!Utility.isServiceRunning(appContext, "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService"))
                {
                    Intent intent = new Intent(appContext, GalleryFileUploadJobIntentService.class);
                    GalleryFileUploadJobIntentService.enqueueUploadWork(
                            appContext, intent, 5678910
                    );
                }
            }

        }
    }

    /**
     * Looks for this job's id among the app's pending jobs and, on a match, stores that JobInfo in
     * pendingJob for scheduleJob to reuse.
     */
    public boolean hasPendingJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobInfoList = jobScheduler.getAllPendingJobs();
        if (jobInfoList == null) {
            return false;
        } else {
            for (int pos = 0; pos < jobInfoList.size(); pos++) {
                if (jobInfoList.get(pos).getId() == 1100011111 ) {
                    pendingJob = jobInfoList.get(pos);
                    return true;
                }
            }
        }
        return false;
    }

    public void scheduleJob(Context context) {
        // Below API 23 pendingJob is cleared, so nothing is scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPendingJob(context)) {
                JobInfo.Builder builder = new JobInfo.Builder(1100011111,
                        new ComponentName(context, NetworkChangeBroadcastReceiverForNougatAndAbove.class.getName()));

                // The job waits for any network, but the 3 second override deadline lets it run
                // without one once the deadline passes.
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                builder.setMinimumLatency(1000);
                builder.setOverrideDeadline(3000);

                // Built only here; startPendingJob submits it, and scheduling an id that is
                // already pending replaces that job.
                pendingJob = builder.build();
            }

            if (context != null)
                startPendingJob(context);
        } else {
            pendingJob = null;
        }
    }

    /**
     * Schedules pendingJob again; onStopJob uses it.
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
            if (jobScheduler != null)
            jobScheduler.schedule(pendingJob);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        receiver  = new NetworkChangeBroadcastReceiverForMarshmallowAndBelow(this);
        // Created here so onConnectivityChanged can show the paused download notice.
        notifier = RestoreNotification.getInstance();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A launch through startService is not recreated after a kill; JobScheduler binds to the
        // service instead, so jobs do not use this path.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // Finishes and reschedules when backup is off and both queues are empty (as onStopJob
            // reschedules while backup is on or either has work). The receiver is registered only
            // otherwise.
            if (!isFeatureEnabled(getApplicationContext())  &&
                    (!hasPendingDownloads(getApplicationContext()) && (!hasPendingFiles(getApplicationContext()))) ) {

                jobFinished(params, false);
                startPendingJob(getApplicationContext());
            }
            else if (receiver != null)
            {
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                // Registered on the application context; onStopJob unregisters it from the same
                // context.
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
            // Marked finished with a retry request before the direct reschedule below.
            jobFinished(params, true);

            if (isFeatureEnabled(getApplicationContext()) ||
                    hasPendingDownloads(getApplicationContext()) || hasPendingFiles(getApplicationContext())) {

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
