/*
 * Starts and resumes transfers through WorkManager. File downloads go to FilesDownloadWorkManager
 * and file uploads to FileUploadWorkManager, each as unique work named by the file path. Category
 * uploads, with index 0 to 3, share the unique name "uploadKeyCCSC". startBackgroundTransfer is
 * the entry point: depending on whether the current category is enabled and on the status text
 * stored for it, it hands the category to UtilityBackupAll.Backupnext, restarts the file-upload
 * chain, or falls back to startUploadServiceFromReceivers. isWorkScheduled, isWorkCancelled and
 * isUploadWorkPending block on WorkManager futures, which stalls whichever thread calls them.
 */
package app.calllog;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import androidx.work.Data;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.workmanager.FileUploadWorkManager;
import com.dordero.android.ibackup.activity.workmanager.FilesDownloadWorkManager;

import app.backup.BackupManager;
import app.backup.Logger;
import app.backup.Utility;
import app.backup.AppPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkContinuation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

public class UtilityWorkManager {


    /**
     * Runs on its own thread because isWorkScheduled, reached through
     * startUploadServiceFromReceivers, and isUploadWorkPending block on Future.get.
     */
    public static void startBackgroundTransfer(Context m) {
        new Thread(new Runnable() {
            public void run() {
                String getCurrentType = null;
                // Drops the stored cellular and Wi-Fi notification flags before any decision is
                // made.
                clearNotificationPrefs(m);
                if (isCategoryAllowed(m)) {

                    getCurrentType = Utility.getCurrentBackupType(m);
                    UtilityBackupAll.settext_Type(getCurrentType, m.getApplicationContext().getResources().getString(R.string.Upload_wait));
                    // These four type names go to UtilityBackupAll.Backupnext; any other current
                    // type takes the file-upload path.
                    if (getCurrentType.equals("Contacts") || getCurrentType.equals("Calendar")
                            || getCurrentType.equals("Sms") || getCurrentType.equals("CallLogs")) {
                        UtilityBackupAll.Backupnext(m.getApplicationContext(), getCurrentType);
                    } else {
                        // the files handed to a worker that found no network go back to the queue, and one
                        // chain takes the queue up; none while an upload work waits or runs (it hands on)
                        if (!isUploadWorkPending(m)) {
                            new DbUploadInfo(m).changeUploadStatus_2to0();
                            UtilityWorkManager.startUploadServiceOnSuccess(m);
                        }
                        return;
                    }
                } else {

                    // Reached when the current category is not in the enabled set; the saved type
                    // index selects which stored status text to inspect.
                    int uploadStatus = Utility.getBackupTypeIndexFromPref(m);
                    // Only a no-internet or enable-cellular status resumes the category here; any
                    // other status restarts uploads through startUploadServiceFromReceivers.
                    if (UtilityBackupAll.gettext_Type(String.valueOf(uploadStatus)).equalsIgnoreCase(m.getResources().getString(R.string.NO_INTERNET_CONNECTION)) || UtilityBackupAll.gettext_Type(String.valueOf(uploadStatus)).equalsIgnoreCase(m.getResources().getString(R.string.enable_cellular_data))) {
                        getCurrentType = Utility.getCurrentBackupType(m);

                        UtilityBackupAll.settext_Type(getCurrentType, m.getApplicationContext().getResources().getString(R.string.Upload_wait));
                        // With Wi-Fi the category resumes at once. Without Wi-Fi it still resumes
                        // when mobile-data upload is enabled. When mobile-data upload is disabled,
                        // it resumes only if the second Wi-Fi check now reports a connection.
                        if (Utility.isWifiConnected(m)) {
                            UtilityBackupAll.Backupnext(m.getApplicationContext(), getCurrentType);
                        } else if (!Utility.isMobileDataUpload(m)) {
                            if (Utility.isWifiConnected(m)) {
                                UtilityBackupAll.Backupnext(m.getApplicationContext(), getCurrentType);
                            }
                        } else {
                            UtilityBackupAll.Backupnext(m.getApplicationContext(), getCurrentType);
                        }
                    } else {
                        UtilityWorkManager.startUploadServiceFromReceivers(m);
                        return;
                    }
                }

            }
        }).start();
    }

    /**
     * Each flag is removed and applied separately, and only when present, so nothing is written
     * when neither flag exists.
     */
    private static void clearNotificationPrefs(Context context) {
        SharedPreferences pref = AppPreferences.getPreferences();
        SharedPreferences.Editor prefEditor = pref.edit();
        if (pref.contains("notification_cellular")){
            prefEditor.remove("notification_cellular");
            prefEditor.apply();
        }

        if (pref.contains("notification_wifi")){
            prefEditor.remove("notification_wifi");
            prefEditor.apply();
        }

    }

    /**
     * Reads the JVM http.proxyHost property; when that property is unset the result is null rather
     * than the empty default.
     */
    public static String getProxyAddress(Context context){
        String proxyAddress = "";
        try {
            proxyAddress = System.getProperty("http.proxyHost");
            Logger.log(context,"proxy Address ========   "+ proxyAddress);

        } catch (Exception ex) {
            // keep the value read so far
        }
        return proxyAddress;
    }

    /**
     * True when the selective upload query returns at least one row. A null cursor or any
     * exception yields false, and the finally block closes the cursor on every path, including the
     * early true return.
     */
    public static boolean hasBackupData(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MyIBackupProvider.selectiveUploadInfoUri,null,null,null,null);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
    }


    /**
     * An empty current type counts as not allowed, without consulting the preference set.
     */
    public static boolean isCategoryAllowed(Context context){
        String type = Utility.getCurrentBackupType(context);
        if (!type.isEmpty()){
            return UtilityBackupAll.isExistsInPrefSet(context,type);
        } else{
            return false;
        }
    }





    /**
     * Blocks until WorkManager lists the unique work for this key; with no work listed, or when
     * the wait fails, the answer is false.
     */
    public static boolean isWorkCancelled(Context context, String key) {
        Future<List<WorkInfo>> statuses = WorkManager.getInstance(context.getApplicationContext()).getWorkInfosForUniqueWork(key);
        boolean cancelled = false;
        try {
            // the state of the last status of the unique work decides
            for (WorkInfo workStatus : statuses.get()) {
                // Overwritten on each pass, so the last listed WorkInfo alone decides.
                cancelled = workStatus.getState() == WorkInfo.State.CANCELLED;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return cancelled;
    }

    /** True while a work of the upload worker (any file or category) is enqueued, blocked or running. */
    private static boolean isUploadWorkPending(Context context) {
        try {
            for (WorkInfo work : WorkManager.getInstance(context.getApplicationContext())
                    .getWorkInfosByTag("ibackupUploadServiceWorkManagerTag").get()) {
                // isFinished covers SUCCEEDED, FAILED and CANCELLED, so any ENQUEUED, BLOCKED or
                // RUNNING upload work counts as pending. A failed lookup returns false, which lets
                // the caller start a new chain.
                if (!work.getState().isFinished()) {
                    return true;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when the last listed state is ENQUEUED or FAILED; RUNNING, BLOCKED, SUCCEEDED,
     * CANCELLED and an empty list all give false, so a path whose download is running yields
     * false.
     */
    private static boolean isWorkScheduled(Context context, String key) {

        Future<List<WorkInfo>> statuses = WorkManager.getInstance(context.getApplicationContext()).getWorkInfosForUniqueWork(key);
        boolean running = false;
        try {
            // the state of the last status of the unique work decides
            for (WorkInfo workStatus : statuses.get()) {
                WorkInfo.State workState = workStatus.getState();
                // Logs every listed state, not just the one that decides the result.
                Logger.log(context, " UtilityWorkmanager  isWorkScheduled state = " + workState + " path = " + key);
                running = (workState == WorkInfo.State.ENQUEUED)
                        | (workState == WorkInfo.State.FAILED);
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return running;
    }


    /**
     * Enqueues at most six queued downloads per call, each as unique work named by its path and
     * tagged so downloads can be queried as a group.
     */
    public static void startDownloads(Context context) {
        try {
            String path = Utility.getRecordValueSimple(context, "new");
            if (path != null && !path.isEmpty()) {
                // Stale "cancelled" and "not in queue" records are cleared only when there is
                // something new to start.
                Utility.deleteRecordByPath(context, "cancelled");
                Utility.deleteRecordByPath(context, "not in queue");

            }
            int i = 0;
            while (path != null && i < 6 && !path.isEmpty()) {
                i++;
                // Each path is marked "started" before its work is enqueued, and the next "new"
                // record is read only after that update.
                Data sourceData = new Data.Builder()
                        .putString("fullpath", path)
                        .build();
                //set the download status to started
                Utility.updateDownloadFileStatus(path, "started", context, "");
                OneTimeWorkRequest compressionWork =
                        new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                .addTag("IBackupdownloadServiceWorkManagerTag")
                                .setInputData(sourceData)
                                .build();
                // KEEP leaves an unfinished work under the same path in place and drops this
                // request; if that work has finished, the new request is enqueued.
                WorkManager.getInstance(context.getApplicationContext()).
                        beginUniqueWork(path,
                                ExistingWorkPolicy.KEEP,
                                compressionWork)
                        .enqueue();
                // get the next record in the queue and submit
                path = Utility.getRecordValueSimple(context, "new");

            }
        } catch (Exception ex) {
            // Any failure ends the loop silently, and the works already enqueued stay in place.
            ex.printStackTrace();
        }

    }

    /**
     * Starts one queued download and re-enqueues the first "started" download; unlike
     * startDownloads, it enqueues at most one new path.
     */
    public static void resumeDownloads(Context context) {
        try {
            String path = Utility.getRecordValueSimple(context, "new");
            if (path != null && !path.isEmpty()) {
                Utility.deleteRecordByPath(context, "cancelled");
                Utility.deleteRecordByPath(context, "not in queue");
                // Runs the status updates for "failed" and "fileinqueue" records with "new", then
                // reads the first "new" path again so the enqueued path reflects those updates.
                Utility.updateFileStatus(context, "failed", "new");
                Utility.updateFileStatus(context, "fileinqueue", "new");
                path = Utility.getRecordValueSimple(context, "new");
            }
            if (path != null && !path.isEmpty()) {
                //seta data for transfer
                Data sourceData = new Data.Builder()
                        .putString("fullpath", path)
                        .build();
                //update status to started
                Utility.updateDownloadFileStatus(path, "started", context, "");


                OneTimeWorkRequest compressionWork =
                        new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                .addTag("IBackupdownloadServiceWorkManagerTag")
                                .setInputData(sourceData)
                                .build();
                WorkManager.getInstance(context.getApplicationContext()).
                        beginUniqueWork(path, ExistingWorkPolicy.KEEP, compressionWork)
                        .enqueue();
            }
            String startedPath = Utility.getRecordValueSimple(context, "started");
            // Only null is excluded here, so an empty started path still gets a request.
            if (startedPath != null) {
                //seta data for transfer
                WorkContinuation uploadOperation;
                Data sourceData = new Data.Builder()
                        .putString("fullpath", startedPath)
                        .build();


                // When the last state is ENQUEUED or FAILED, a fresh request replaces it.
                // Otherwise KEEP leaves a running or blocked work alone and enqueues anew only
                // when the old work has finished. For example, a RUNNING state gives false, so
                // KEEP applies and the running download continues.
                if (isWorkScheduled(context, startedPath)) {
                    OneTimeWorkRequest compressionWork =
                            new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                    .addTag("IBackupdownloadServiceWorkManagerTag")
                                    .setInputData(sourceData)
                                    .build();
                    uploadOperation = WorkManager.getInstance(context.getApplicationContext()).
                            beginUniqueWork(startedPath, ExistingWorkPolicy.REPLACE, compressionWork);
                } else {
                    OneTimeWorkRequest compressionWork =
                            new OneTimeWorkRequest.Builder(FilesDownloadWorkManager.class)
                                    .addTag("IBackupdownloadServiceWorkManagerTag")
                                    .setInputData(sourceData)
                                    .build();
                    uploadOperation = WorkManager.getInstance(context.getApplicationContext()).
                            beginUniqueWork(startedPath, ExistingWorkPolicy.KEEP, compressionWork);
                }

                uploadOperation.enqueue();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * Enqueues up to ten file uploads, each as unique work under its path with KEEP; wake locks
     * are taken once, and only when at least one file is waiting.
     */
    public static void startUploadService2(Context context) {
        Logger.log(context, "UtilityWorkManager -> startUploadService() called");
        HashMap<String, String> fileMap =
                Utility.getFileMap(context.getApplicationContext());
        if (fileMap != null) {
            BackupManager.acquireWakeLocks(context);
        }
        int i = 0;
        while (fileMap != null && i < 10) {

            String path = fileMap.get("filepath");
            i++;


            String dest = fileMap.get("destpath");
            // Every file-upload request carries category type 121, whereas the category requests
            // built below carry 0 to 3.
            Data sourceData = new Data.Builder()
                    .putString("filepath", path)
                    .putInt("uploadingCategoryType", 121)
                    .putString("destpath", dest)
                    .build();

            // The log message calls isWorkScheduled, so each iteration also blocks on a
            // WorkManager query.
            Logger.log(context, " UtilityWorkManager -> startUploadService()  path = " + path + ", isWorkScheduled = " + isWorkScheduled(context, path));


            // The records for this path and destination with key "2" are deleted before the work
            // is enqueued, and the next file map is read only afterwards.
            Utility.deleteRecordsByKey(context.getApplicationContext(), path, "2", dest);


            OneTimeWorkRequest compressionWork =
                    new OneTimeWorkRequest.Builder(FileUploadWorkManager.class)
                            .setInputData(sourceData)
                            .addTag("ibackupUploadServiceWorkManagerTag")
                            .build();
            WorkManager.getInstance(context.getApplicationContext()).
                    beginUniqueWork(path, ExistingWorkPolicy.KEEP, compressionWork)
                    .enqueue();

            fileMap = Utility.getFileMap(context.getApplicationContext());
        }

    }

    /**
     * Starts one upload chain. A waiting file from getFileMapFromDb replaces any existing work
     * under its path. Without such a file, the category chain is restarted, but only when
     * "uploadKeyCCSC" last ended ENQUEUED or FAILED.
     */
    public static void startUploadServiceFromReceivers(Context context) {

        HashMap<String, String> fileMap =
                Utility.getFileMapFromDb(context.getApplicationContext());

        WorkContinuation uploadOperation = null;
        OneTimeWorkRequest uploadWork = null;

        SharedPreferences prefs = AppPreferences.getPreferences();
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (fileMap != null) {
            String path = fileMap.get("filepath");
            String dest = fileMap.get("destpath");
            Data sourceData = new Data.Builder()
                    .putString("filepath", path)
                    .putInt("uploadingCategoryType", 121)
                    .putString("destpath", dest)
                    .build();


            Logger.log(context, " startUploadServiceFromReceivers  path = " + path + " isWorkScheduled = " + isWorkScheduled(context, path));
            Log.e("ServiceFromReceivers", " path = " + path);
            uploadWork =
                    new OneTimeWorkRequest.Builder(FileUploadWorkManager.class)
                            .setInputData(sourceData)
                            .addTag("ibackupUploadServiceWorkManagerTag")
                            .build();
            // REPLACE cancels whatever work already holds this path, unlike the KEEP used by the
            // other upload starters.
            uploadOperation = WorkManager.getInstance(context.getApplicationContext()).
                    beginUniqueWork(path, ExistingWorkPolicy.REPLACE, uploadWork);

        } else {


            if (!isWorkScheduled(context, "uploadKeyCCSC")) {
                return;
            }

            // Indexes 0, 1, 2 and 3 map to the contact, calendar, SMS and call-log progress flags
            // below, each with the matching category type as input.
            int categoryType = Utility.getBackupTypeIndexFromPref(context);

            if (categoryType == 0) {

                Data sourceData = new Data.Builder()
                        .putInt("uploadingCategoryType", 0).build();
                uploadWork =
                        new OneTimeWorkRequest.Builder(FileUploadWorkManager.class)
                                .setInputData(sourceData)
                                .addTag("ibackupUploadServiceWorkManagerTag")
                                .build();

                prefsEditor.putBoolean("backupProgressContact", true);


            }
            if (categoryType == 3) {

                Data sourceData = new Data.Builder()
                        .putInt("uploadingCategoryType", 3).build();
                uploadWork =
                        new OneTimeWorkRequest.Builder(FileUploadWorkManager.class)
                                .setInputData(sourceData)
                                .addTag("ibackupUploadServiceWorkManagerTag")
                                .build();

                prefsEditor.putBoolean("backupProgressCalllog", true);


            }
            if (categoryType == 1) {

                Data sourceData = new Data.Builder()
                        .putInt("uploadingCategoryType", 1).build();
                uploadWork =
                        new OneTimeWorkRequest.Builder(FileUploadWorkManager.class)
                                .setInputData(sourceData)
                                .addTag("ibackupUploadServiceWorkManagerTag")
                                .build();

                prefsEditor.putBoolean("backupProgressCalendar", true);


            }
            if (categoryType == 2) {

                Data sourceData = new Data.Builder()
                        .putInt("uploadingCategoryType", 2).build();
                uploadWork =
                        new OneTimeWorkRequest.Builder(FileUploadWorkManager.class)
                                .setInputData(sourceData)
                                .addTag("ibackupUploadServiceWorkManagerTag")
                                .build();

                prefsEditor.putBoolean("backupProgressSms", true);


            }
            // Applied even when no index matched, which commits an empty edit.
            prefsEditor.apply();
            // An index outside 0 to 3 leaves uploadWork null, so nothing is enqueued.
            if (uploadWork == null) {

                return;
            }
            uploadOperation = WorkManager.getInstance(context.getApplicationContext()).
                    beginUniqueWork("uploadKeyCCSC", ExistingWorkPolicy.REPLACE, uploadWork);
        }


        // Non-null here, because the file branch always sets it and the category branch returns
        // early whenever it would not.
        uploadOperation.enqueue();


    }
    /**
     * Enqueues the next waiting file upload under its path with KEEP, so an unfinished work for
     * the same path stays and this request is dropped; nothing happens when no file is waiting.
     */
    public static void startUploadServiceOnSuccess(Context applicationContext) {

        HashMap<String, String> fileMap =
                Utility.getFileMap(applicationContext.getApplicationContext());
        if (fileMap != null) {
            String path = fileMap.get("filepath");
            Log.e("ServiceOnSuccess", " path = " + path);
            String dest = fileMap.get("destpath");
            Data sourceData = new Data.Builder()
                    .putString("filepath", path)
                    .putInt("uploadingCategoryType", 121)
                    .putString("destpath", dest)
                    .build();


            Logger.log(applicationContext, " startUploadServiceOnSuccess  path = " + path + " isWorkScheduled = " + isWorkScheduled(applicationContext, path));

            // As in startUploadService2, the path's records with key "2" are deleted before the
            // work is enqueued.
            Utility.deleteRecordsByKey(applicationContext.getApplicationContext(), path, "2", dest);

            WorkContinuation uploadOperation;
            OneTimeWorkRequest uploadWork =
                    new OneTimeWorkRequest.Builder(FileUploadWorkManager.class)
                            .setInputData(sourceData)
                            .addTag("ibackupUploadServiceWorkManagerTag")
                            .build();
            uploadOperation = WorkManager.getInstance(applicationContext.getApplicationContext()).
                    beginUniqueWork(path, ExistingWorkPolicy.KEEP, uploadWork);

            uploadOperation.enqueue();

        }

    }

    /** True when the device goes through a proxy (http.proxyHost is set). */
    public static boolean isProxyEnabled(Context context) {
        String proxyAddress = getProxyAddress(context);
        // The null check covers an unset http.proxyHost property.
        return proxyAddress != null && !proxyAddress.isEmpty();
    }
}
