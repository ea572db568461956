/*
 * Schedules WorkManager jobs that move upload and download entries from the app's database into
 * background workers, and answers small status checks that callers use before backing up. Upload
 * entries are read through Utility, marked as started and enqueued as unique work named by the
 * file path, so a path already pending is not queued twice. Downloads follow the same pattern with
 * FilesDownloadWorkManager. The receiver path re-queues work whose last state is enqueued or
 * failed, and it falls back to the category-level unique work "uploadKeyCCSC" when no file upload
 * is marked started. Shared state lives in the "IBackupPrefFile" preferences and in WorkManager's
 * unique-work records.
 */
package com.dordero.android.ibackup.activity.workmanager;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.upload.UploadEntity;
import com.dordero.android.ibackup.activity.util.AppLogger;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import permissions.dispatcher.PermissionUtils;

public class UtilityWorkManager {
    private ConcurrentHashMap<String, UploadEntity> uploadTaskMap = new ConcurrentHashMap<>();

    //Starts upload works for up to 10 items left in the upload db
    public static void startUploadService(Context mContext) {
        // The loop re-queries the database after each enqueue, and fileuploadlimit caps the batch
        // at 10 requests even if entries keep coming back.
        HashMap<String, String> uploadFilepathinfo = Utility.getNextUploadFilePathDetails(mContext.getApplicationContext());
        int fileuploadlimit = 0;
        while (uploadFilepathinfo != null && fileuploadlimit < 10) {
            String path = uploadFilepathinfo.get("filepath");
            Log.e("startUploadService", "path = " + path);
            String destpath = uploadFilepathinfo.get("destpath");
            fileuploadlimit++;
            // Type 121 is the value this class sends for single-file uploads, while the
            // category-level requests below use 0 to 3.
            Data uploadData = new Data.Builder().putString("filepath", path).putInt("uploadingCategoryType",
                    121).putString("destpath", destpath).build();


            // isWorkScheduled is evaluated inside the log message, so this logging step blocks on
            // a WorkManager future before the status change.
            AppLogger.log(mContext, " startUploadService  path = " + path + " isWorkScheduled = " + isWorkScheduled(mContext, path));

            // The status is set to "2" before the next getNextUploadFilePathDetails query, so the
            // change is in place when the loop asks for the next entry.
            Utility.changeUploadStatus(mContext.getApplicationContext(), path, "2", destpath);
            OneTimeWorkRequest uploadOneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(uploadData).addTag("ibackupUploadServiceWorkManagerTag").build();
            // With KEEP, if unfinished unique work already exists under this path, the new request
            // is dropped and the existing one keeps running.
            WorkManager.getInstance(mContext.getApplicationContext()).beginUniqueWork(path, ExistingWorkPolicy.KEEP, uploadOneTimeWorkRequest)
                    .enqueue();
            uploadFilepathinfo = Utility.getNextUploadFilePathDetails(mContext.getApplicationContext());
        }

    }

    //Starts the upload work for the next item in the upload db
    public static void startUploadServiceOnSuccess(Context mContext) {
        // Queues at most one entry, unlike startUploadService, so each call adds one more upload.
        HashMap<String, String> uploadFilepathinfo = Utility.getNextUploadFilePathDetails(mContext.getApplicationContext());
        if (uploadFilepathinfo != null) {
            String path = uploadFilepathinfo.get("filepath");
            Log.e("ServiceOnSuccess", " path = " + path);
            String destpath = uploadFilepathinfo.get("destpath");
            Data uploadData = new Data.Builder().putString("filepath", path).putInt("uploadingCategoryType",
                    121).putString("destpath", destpath).build();
            AppLogger.log(mContext, " startUploadServiceOnSuccess  path = " + path + " isWorkScheduled = " + isWorkScheduled(mContext, path));

            Utility.changeUploadStatus(mContext.getApplicationContext(), path, "2", destpath);
            OneTimeWorkRequest uploadOneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(uploadData).addTag("ibackupUploadServiceWorkManagerTag").build();
            WorkManager.getInstance(mContext.getApplicationContext()).beginUniqueWork(path, ExistingWorkPolicy.KEEP, uploadOneTimeWorkRequest)
                    .enqueue();
        }
    }

    //Replaces the started upload work if it is still enqueued or has failed
    public static void startUploadServiceFromReceivers(Context mContext) {

        // Reads an entry already marked as started rather than a new one, so this path only
        // revives uploads that were handed to WorkManager before.
        HashMap<String, String> uploadFilepathinfo = Utility.getNextUploadFilePathDetailsStarted(mContext.getApplicationContext());
        SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (uploadFilepathinfo != null) {
            String path = uploadFilepathinfo.get("filepath");
            String destpath = uploadFilepathinfo.get("destpath");
            Data uploadData = new Data.Builder().putString("filepath", path).putInt("uploadingCategoryType",
                    121).putString("destpath", destpath).build();
            boolean isWserviceRegistered = isWorkScheduled(mContext, path);

            AppLogger.log(mContext, " startUploadServiceFromReceivers  path = " + path + " isWorkScheduled = " + isWserviceRegistered);

            // REPLACE cancels the existing unique work for this path and enqueues a fresh request.
            // This only happens when its last state is ENQUEUED or FAILED; running or finished
            // work is left untouched.
            if (isWserviceRegistered) {
                Log.e("ServiceFromReceivers", " path = " + path);
                OneTimeWorkRequest uploadOneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(uploadData).addTag("ibackupUploadServiceWorkManagerTag").build();
                WorkManager.getInstance(mContext.getApplicationContext()).beginUniqueWork(path, ExistingWorkPolicy.REPLACE, uploadOneTimeWorkRequest)
                        .enqueue();
            }

        } else {
            // No started file entry exists, so the category-level unique work is checked instead;
            // it is re-queued only under the same enqueued-or-failed rule.
            boolean isCCWorkRegistered = isWorkScheduled(mContext, "uploadKeyCCSC");
            if (isCCWorkRegistered) {
                int currentUploadingCC = Utility.getCurrentlyUploadingCategoryID(mContext);
                OneTimeWorkRequest ccuploadOneTimeWorkRequest = null;
                // Category IDs 0 to 3 each map to the same uploadingCategoryType and set one
                // progress flag; for example, ID 3 sends type 3 and sets "backupProgressCalllog"
                // to true. Any other ID leaves the request null, so nothing is enqueued.
                if (currentUploadingCC == 0) {
                    Data uploadData;
                    uploadData = new Data.Builder().putInt("uploadingCategoryType", 0).build();
                    ccuploadOneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(uploadData).addTag("ibackupUploadServiceWorkManagerTag").build();

                    prefsEditor.putBoolean("backupProgressContact", true);
                }

                if (currentUploadingCC == 3) {
                    Data uploadData;
                    uploadData = new Data.Builder().putInt("uploadingCategoryType", 3).build();
                    ccuploadOneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(uploadData).addTag("ibackupUploadServiceWorkManagerTag").build();

                    prefsEditor.putBoolean("backupProgressCalllog", true);
                }

                if (currentUploadingCC == 1) {
                    Data uploadData;
                    uploadData = new Data.Builder().putInt("uploadingCategoryType", 1).build();
                    ccuploadOneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(uploadData).addTag("ibackupUploadServiceWorkManagerTag").build();

                    prefsEditor.putBoolean("backupProgressCalendar", true);

                }

                if (currentUploadingCC == 2) {
                    Data uploadData;
                    uploadData = new Data.Builder().putInt("uploadingCategoryType", 2).build();
                    ccuploadOneTimeWorkRequest = new OneTimeWorkRequest.Builder(FileUploadWorkManager.class).setInputData(uploadData).addTag("ibackupUploadServiceWorkManagerTag").build();

                    prefsEditor.putBoolean("backupProgressSms", true);
                }

                // apply runs even when no flag was set, which then commits an empty edit.
                prefsEditor.apply();
                if (ccuploadOneTimeWorkRequest != null) {
                    WorkManager.getInstance(mContext.getApplicationContext()).beginUniqueWork("uploadKeyCCSC", ExistingWorkPolicy.REPLACE, ccuploadOneTimeWorkRequest)
                            .enqueue();
                }
            }
        }


    }

    /**
     * Any stored value other than the exact string "false" counts as full. For example, "true" or
     * "FALSE" both return true, and a missing key defaults to not full.
     */
    public static boolean quotaCheck(Context aContext) {
        boolean isQuotaFull = false;
        SharedPreferences pref = aContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        String quotaStatus = pref.getString("isquotafull", "false");
        if (quotaStatus.equals("false")) {
            isQuotaFull = false;
        } else {
            AppLogger.log(aContext, "quotaCheck():Quota is full");
            isQuotaFull = true;
        }
        return isQuotaFull;
    }


    /**
     * Both the write and the read external-storage permissions must be granted; if either is
     * missing, this returns false.
     */
    public static boolean storagePermissionEnabled(Context context) {
        if (!PermissionUtils.hasSelfPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The comparison ignores case and accepts "mounted" or "mounted_ro", so read-only media counts
     * as available. An exception from the check leaves the result false.
     */
    public static boolean sdCardCheck() {
        boolean isSDCardAvailable = false;
        try {
            String extMedia = Utility.checkExternalMedia();
            if (extMedia.equalsIgnoreCase("mounted") || extMedia.equalsIgnoreCase("mounted_ro")) {
                isSDCardAvailable = true;
            } else {
                isSDCardAvailable = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSDCardAvailable;
    }

    /**
     * Only reflects the "isBatteryLow" preference flag; it does not query the battery, so it is
     * only as current as whoever last wrote that flag.
     */
    public static boolean isBatteryLow(Context context) {
        boolean isBatteryLow = false;

        SharedPreferences pref = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        if (pref.getBoolean("isBatteryLow", false)) {
            isBatteryLow = true;
        }

        return isBatteryLow;

    }

    /**
     * Enqueues up to 6 downloads per call, marking each one "started" before enqueuing and
     * re-querying after each.
     */
    public static void startDownloadService(Context mcontext) {
        String fullpath;
        try {
            fullpath = Utility.getNextDownloadPath(mcontext, "new");
            // The cancelled and "not in queue" rows are purged only when at least one new entry
            // exists, so an empty queue leaves them in place.
            if (fullpath != null && !fullpath.isEmpty()) {
                Utility.removeFileFromDownloadDB(mcontext, "cancelled");
                Utility.removeFileFromDownloadDB(mcontext, "not in queue");
            }
            int filedownloadlimit = 0;
            // fullpath is checked for null before isEmpty, so a null result from
            // getNextDownloadPath ends the loop without an exception.
            while (fullpath != null && filedownloadlimit < 6 && !fullpath.isEmpty()) {
                filedownloadlimit++;
                Data downloadData = new Data.Builder().putString("fullpath", fullpath).build();
                Utility.updateStatusDownloadInfo(fullpath, "started", mcontext, "");
                OneTimeWorkRequest downloadOneTimeWorkRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class).addTag("IBackupdownloadServiceWorkManagerTag").setInputData(downloadData).build();
                WorkManager.getInstance(mcontext.getApplicationContext()).beginUniqueWork(fullpath, ExistingWorkPolicy.KEEP, downloadOneTimeWorkRequest)
                        .enqueue();
                fullpath = Utility.getNextDownloadPath(mcontext, "new");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Queues at most one new download. It then re-arms the first entry already marked started.
     */
    public static void startDownloadServiceOnSuccess(Context mcontext) {
        String fullpath;
        try {
            fullpath = Utility.getNextDownloadPath(mcontext, "new");
            if (fullpath != null && !fullpath.isEmpty()) {
                Utility.removeFileFromDownloadDB(mcontext, "cancelled");
                Utility.removeFileFromDownloadDB(mcontext, "not in queue");
                // Failed and "fileinqueue" entries are reset to "new", and the next path is
                // queried again. Because of this, the entry enqueued below may be one of those
                // reset rows rather than the first result.
                Utility.updateFileStatusInDownloadInfo(mcontext, "failed", "new");
                Utility.updateFileStatusInDownloadInfo(mcontext, "fileinqueue", "new");
                fullpath = Utility.getNextDownloadPath(mcontext, "new");
            }
            if (fullpath != null && !fullpath.isEmpty()) {
                Data downloadData = new Data.Builder().putString("fullpath", fullpath).build();
                Utility.updateStatusDownloadInfo(fullpath, "started", mcontext, "");
                OneTimeWorkRequest downloadOneTimeWorkRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class).addTag("IBackupdownloadServiceWorkManagerTag").setInputData(downloadData).build();
                WorkManager.getInstance(mcontext.getApplicationContext()).beginUniqueWork(fullpath, ExistingWorkPolicy.KEEP, downloadOneTimeWorkRequest)
                        .enqueue();
            }

            // This result is only null-checked, so an empty string still reaches isWorkScheduled
            // and becomes a unique-work name.
            String fullpathstarted = Utility.getNextDownloadPath(mcontext, "started");
            if (fullpathstarted != null) {
                Data downloadData = new Data.Builder().putString("fullpath", fullpathstarted).build();

                boolean isWserviceRegistered = isWorkScheduled(mcontext, fullpathstarted);

                // As with uploads, an enqueued or failed chain is replaced. Otherwise KEEP
                // enqueues a new request only if no unfinished work with that name exists.
                if (isWserviceRegistered) {
                    OneTimeWorkRequest downloadOneTimeWorkRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class).addTag(
                            "IBackupdownloadServiceWorkManagerTag").setInputData(downloadData).build();
                    WorkManager.getInstance(mcontext.getApplicationContext()).beginUniqueWork(fullpathstarted, ExistingWorkPolicy.REPLACE, downloadOneTimeWorkRequest)
                            .enqueue();
                } else {
                    OneTimeWorkRequest downloadOneTimeWorkRequest = new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class).addTag("IBackupdownloadServiceWorkManagerTag").setInputData(downloadData).build();
                    WorkManager.getInstance(mcontext.getApplicationContext()).beginUniqueWork(fullpathstarted, ExistingWorkPolicy.KEEP, downloadOneTimeWorkRequest)
                            .enqueue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // True when the last work of the unique chain is enqueued or failed
    private static boolean isWorkScheduled(Context aContext, String tag) {
        // getInstance is given the application context, which avoids holding on to an activity
        // passed by a caller.
        WorkManager instance = WorkManager.getInstance(aContext.getApplicationContext());
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosForUniqueWork(tag);
        boolean isWorkRegistered = false;
        try {
            boolean running = false;
            // get blocks the calling thread until WorkManager answers, so this helper should not
            // be called from the main thread.
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                AppLogger.log(aContext, " UtilityWorkmanager  isWorkScheduled state = " + state + " path = " + tag);
                // running is overwritten on each pass, so only the last WorkInfo in the list
                // decides the result. For example, the states [RUNNING, FAILED] return true, while
                // [FAILED, RUNNING] return false.
                running = state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.FAILED;
            }
            isWorkRegistered = running;

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Returns false for an empty list and also when the future throws.
        return isWorkRegistered;
    }

    /**
     * This uses the same last-entry rule as isWorkScheduled, but tests for CANCELLED. It also
     * blocks on the future, and it returns false for an empty list or on an exception.
     */
    public static boolean isWorkCancelled(Context context, String tag) {
        WorkManager instance = WorkManager.getInstance(context.getApplicationContext());
        ListenableFuture<List<WorkInfo>> statuses = instance.getWorkInfosForUniqueWork(tag);
        boolean isWorkRegistered = false;
        try {
            boolean running = false;
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                running = state == WorkInfo.State.CANCELLED ? true : false;
                isWorkRegistered = running;
            }

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isWorkRegistered;
    }


    /**
     * An empty category string returns false without consulting the preference set. Otherwise the
     * result depends on whether UtilityBackupAll finds that category in its stored set.
     */
    public static boolean isUploadingModule(Context context) {
        boolean isTypeInPrefslist = false;
        String s_typeTxt = Utility.getCurrentlyUploadingCategory(context);
        if (!s_typeTxt.isEmpty()) {
            isTypeInPrefslist = UtilityBackupAll.isExistsInPrefSet(context, s_typeTxt);
        } else {
            isTypeInPrefslist = false;
        }
        return isTypeInPrefslist;
    }

    public static void checkForUploadNotStartedCase(final Context context) {
        // The work runs on a new thread, so the blocking WorkManager lookups inside
        // startUploadServiceFromReceivers do not wait on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both network-notification flags are cleared first, whichever branch runs next.
                UtilityWorkManager.clearInternetNotificationFlag(context);
                int uploadCategoryID = Utility.getCurrentlyUploadingCategoryID(context);

                // Unless the category's current status text is the no-internet or enable-cellular
                // message, the existing work is simply re-armed.
                if (!(UtilityBackupAll.gettext_Type(String.valueOf(uploadCategoryID)).equalsIgnoreCase(context.getResources().getString(R.string.NO_INTERNET_CONNECTION)) || UtilityBackupAll.gettext_Type(String.valueOf(uploadCategoryID)).equalsIgnoreCase(context.getResources().getString(R.string.enable_cellular_data)))) {
                    UtilityWorkManager.startUploadServiceFromReceivers(context);
                } else {
                    String activityTypeAdapter = Utility.getCurrentlyUploadingCategory(context);
                    // The status is switched to the waiting message before trying to resume the
                    // category upload.
                    UtilityBackupAll.settext_Type(activityTypeAdapter, context.getApplicationContext().getResources().getString(R.string.Upload_wait));
                    // Backupnext runs when on Wi-Fi, or when off Wi-Fi and uploads over a data
                    // plan are allowed. Otherwise the category stays in the waiting state.
                    if (!Utility.isCurrentlyUsingWifi(context) && Utility.shouldUploadInDataPlan(context)) {
                        UtilityBackupAll.Backupnext(context.getApplicationContext(), activityTypeAdapter);
                    } else if (Utility.isCurrentlyUsingWifi(context)) {
                        UtilityBackupAll.Backupnext(context.getApplicationContext(), activityTypeAdapter);
                    }
                }
            }
        }).start();
    }

    private static void clearInternetNotificationFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Each key is removed and applied separately. Absent keys cause no write.
        if (prefs.contains("notification_cellular")) {
            prefEditor.remove("notification_cellular");
            prefEditor.apply();
        }

        if (prefs.contains("notification_wifi")) {
            prefEditor.remove("notification_wifi");
            prefEditor.apply();
        }
    }


    public static boolean isUploadingFromGallery(Context context) {
        boolean isUploadingFromGallery = false;
        Cursor cursor = null;
        try {
            // Only the presence of a row matters. Any row in the selective-upload table means a
            // gallery upload is pending.
            cursor = context.getContentResolver().query(MyIBackupProvider.selectiveUploadInfoUri, null, null,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Returning from inside try still runs the finally block, so the cursor is closed
                // on this path too.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isUploadingFromGallery;
    }


    public static String getProxyDetails(Context context) {
        String proxy = "";
        try {
            // System.getProperty returns null when the property is unset, so callers can receive
            // null even though proxy starts as an empty string.
            proxy = System.getProperty("http.proxyHost");
            AppLogger.log(context, "proxy Address ========   " + proxy);
        } catch (Exception e) {
        }

        return proxy;
    }

}
