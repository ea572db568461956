/*
 * Watches the media store for new photos and videos through a content-triggered job and queues
 * each new item for cloud backup. scheduleJob builds the job with id 0, or reuses one already
 * pending, and schedulePendingJob submits the static scheduledJob. When the job runs, onStartJob
 * hands its parameters to a JobFinishTask. Its doInBackground checks the network, any running
 * backup and the user settings, calls uploadPhoto or uploadVideo for each triggered URI, and
 * starts a photo/video count. Each upload method does one of three things: it queues a type marker
 * in the shared "backupAllSet" preference while another backup type runs, inserts an upload row
 * when its own type runs, or starts its type's backup when none runs.
 */
package com.dordero.android.ibackup.activity.upload;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.dordero.android.ibackup.activity.R;

import app.backup.notification.BackupNotificationManager;

import app.backup.BackgroundTask;
import app.backup.AppPreferences;
import app.backup.Utility;
import app.backup.ThumbnailChecksum;
import app.backup.BackupManager;
import app.backup.count.PhotoVideoCountTask;
import app.calllog.UtilityWorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutoCameraEventReceiverForNougatAndAbove extends JobService {

    /**
     * Shared by every instance. It is set by scheduleJob or hasPendingJob and submitted again by
     * schedulePendingJob after each run, so the one content-trigger job stays registered.
     */
    static JobInfo scheduledJob;
    AutoCameraUploadTask uploadTask;
    /**
     * Set in onStartJob before the task starts; doInBackground and JobFinishTask both read it, so
     * neither may run before onStartJob.
     */
    Context appContext;
    Uri[] triggeredUris = null;

    public AutoCameraEventReceiverForNougatAndAbove() {

    }

    /**
     * Handles one triggered image URI, driven by the "currentbackup" preference. An empty value or
     * "empty" means no backup runs, so the Photos backup is started. Another type only queues the
     * Photos marker "4". "Photos" turns this item into an upload row at once.
     */
    private void uploadPhoto(Context ctx, Uri uri) {

        SharedPreferences uploadRecord = AppPreferences.getPreferences();

        SharedPreferences.Editor editor = uploadRecord.edit();

        Set<String> photoSet = new HashSet<>();
        // Copied into a new set because the set returned by getStringSet must not be modified in
        // place; the copy is what gets written back.
        photoSet = new HashSet<>(uploadRecord.getStringSet("backupAllSet", photoSet));

        UtilityBackupAll.setAutoCameraPhotosStatus(true);

        String current_backup_type = uploadRecord.getString("currentbackup", "");


        if (!current_backup_type.equals("") && !current_backup_type.equalsIgnoreCase("empty")) {

            if (!current_backup_type.equalsIgnoreCase("Photos")) {

                // The marker is written only when absent, so repeated triggers leave a single "4"
                // in the queue and skip the commit.
                if (!photoSet.contains("4")) {
                    photoSet.add("4");
                    editor.putStringSet("backupAllSet", photoSet);
                    editor.commit();
                }

                UtilityBackupAll.settext_Type("Photos", ctx.getResources().getString(R.string.waiting_for_upload));

            } else if (current_backup_type.equalsIgnoreCase("Photos")) {

                if (!photoSet.contains("4")) {
                    photoSet.add("4");
                    editor.putStringSet("backupAllSet", photoSet);
                    editor.commit();
                }

                /**
                 * Check if file already exist in cloud or existing upload record or uploaded before
                 */
                Cursor cursor = null;

                try {

                    // Reads the media row for the triggered URI; a null or empty result skips the
                    // item without error, and the upload service is then not started.
                    cursor = Utility.queryMediaCursor(uri, ctx);

                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

                        String id = cursor.getString(cursor
                                .getColumnIndex(MediaColumns._ID));

                        String fileUrl = cursor.getString(cursor
                                .getColumnIndex(MediaColumns.DATA));

                        String parent_folder = cursor.getString(cursor
                                .getColumnIndex(Images.Media.BUCKET_DISPLAY_NAME));


                /*
                 * File Uri of the media file
                 */

                        Uri photoUri = Uri.fromFile(new File(fileUrl));

                        // Last path segment, e.g. "/storage/emulated/0/DCIM/Camera/IMG_1.jpg"
                        // gives "IMG_1.jpg".
                        String filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);

                        String mime_type = Utility.getMimeTypeFromPath(filename);

                        String filelength = Utility.getFileLengthString(fileUrl);

                        // The remote folder mirrors the media bucket name; e.g. bucket "Camera"
                        // gives "/" + device label + "/Photos/Camera".
                        String upload_to = "/" + Utility.getDeviceLabel(ctx) + "/Photos/" + parent_folder;

                        int rotation = Utility.getImageRotation(ctx, photoUri);

                        String created_on = cursor.getString(cursor
                                .getColumnIndex(Images.Media.DATE_TAKEN));

                        double latitude = cursor.getDouble(cursor
                                .getColumnIndex(Images.Media.LATITUDE));

                        double longitude = cursor.getDouble(cursor
                                .getColumnIndex(Images.Media.LONGITUDE));

                        boolean isNewApproach = Utility.isNewBackupApproach(ctx);

                        String checksumOfThumbnail;

                        // The checksum also serves as the duplicate key passed to
                        // updateRecordBoolean. With the new approach it is just the file length
                        // string. Otherwise it is a thumbnail checksum, which falls back to the
                        // file name when it comes back empty and is recorded in the auto md5 list
                        // under the remote path.
                        if (isNewApproach) {

                            checksumOfThumbnail = filelength;

                        } else {

                            String mimetype = Utility.getMimeTypeFromPath(fileUrl);

                            checksumOfThumbnail = ThumbnailChecksum.computeChecksum(ctx, fileUrl, id, mimetype);

                            if (checksumOfThumbnail.equals(""))
                                checksumOfThumbnail = filename;

                            UtilityBackupAll.addToMd5Autolist(upload_to + "/" + filename, checksumOfThumbnail);

                        }


                        // Positional row for the upload table with 13 entries. Their order is what
                        // insertDataToUploadTable_loader receives, so entries must not be
                        // reordered here alone.
                        List<String> uploaddata = new ArrayList<String>();

                        uploaddata.add(filename);
                        uploaddata.add(fileUrl);
                        uploaddata.add(upload_to);
                        uploaddata.add(rotation + "");
                        uploaddata.add(filelength);
                        uploaddata.add("0");

                        // Falls back to the file's last-modified time when the media row has no
                        // date taken.
                        if (created_on != null && !created_on.equals(""))
                            uploaddata.add(created_on);
                        else
                            uploaddata.add(Utility.getLastModifiedString(fileUrl));

                        uploaddata.add("0");

                        // Type flag: a MIME type containing "image", such as "image/jpeg", gives
                        // "0"; anything else, e.g. "video/mp4", gives "1".
                        int indx = mime_type.indexOf("image");

                        if (indx != -1) {
                            uploaddata.add("0");
                        } else {
                            uploaddata.add("1");
                        }
                        uploaddata.add(checksumOfThumbnail);
                        uploaddata.add(uploadRecord.getString("username", ""));
                        uploaddata.add("1");

                        // Both coordinates exactly zero count as no location and are stored as
                        // "x"; otherwise, e.g., 12.5 and 77.25 are stored as "12.5x77.25".
                        if (latitude == 0.0d && longitude == 0.0d)
                            uploaddata.add("x");
                        else
                            uploaddata.add(latitude + "x" + longitude);

                        Log.w("Auto camera", "Pics---> " + uploaddata.size());

                        // The row is inserted only when the record check reports no duplicate, but
                        // the upload service is started either way, so rows already queued still
                        // proceed.
                        boolean duplicate = Utility.updateRecordBoolean(ctx, upload_to, checksumOfThumbnail, "0");

                        if (!duplicate)
                            UtilityBackupAll.insertDataToUploadTable_loader((ArrayList<String>) uploaddata, ctx);

                        UtilityWorkManager.startUploadService2(ctx.getApplicationContext());
                    }

                } catch (Exception e) {

                    // A failure while reading the row or building it drops only this item; the
                    // finally block still closes the cursor.
                    e.printStackTrace();

                } finally {

                    if (cursor != null) {

                        cursor.close();

                    }
                }
            }


        } else {

            // No backup is running: the marker is queued and the waiting text shown, then
            // Backupnext starts the Photos backup.
            if (!photoSet.contains("4")) {
                photoSet.add("4");
                editor.putStringSet("backupAllSet", photoSet);
                editor.commit();
            }

            UtilityBackupAll.settext_Type("Photos", ctx.getResources().getString(R.string.waiting_for_upload));
            //Backup file upload start
            UtilityBackupAll.Backupnext(ctx, "Photos");

        }
    }

    /**
     * Same flow as uploadPhoto for "Videos" with queue marker "5". It first calls
     * UtilityBackupAll.setAutoCameraVideosStatus(true).
     */
    private void uploadVideo(Context ctx, Uri uri) {

        SharedPreferences uploadRecord = AppPreferences.getPreferences();

        SharedPreferences.Editor editor = uploadRecord.edit();


        Set<String> videoSet = new HashSet<>();
        videoSet = new HashSet<>(uploadRecord.getStringSet("backupAllSet", videoSet));

        String current_backup_type = uploadRecord.getString("currentbackup", "");


        UtilityBackupAll.setAutoCameraVideosStatus(true);


        if (!current_backup_type.equals("") && !current_backup_type.equalsIgnoreCase("empty")) {

            if (!current_backup_type.equalsIgnoreCase("Videos")) {

                if (!videoSet.contains("5")) {
                    videoSet.add("5");

                    // On API 11 and later the marker is committed to preferences; below that it
                    // goes through setBackupSet instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        //Backup queue
                        editor.putStringSet("backupAllSet", videoSet);
                        editor.commit();
                    } else {
                        UtilityBackupAll.setBackupSet(videoSet);
                    }
                }

                UtilityBackupAll.settext_Type("Videos", ctx.getResources().getString(R.string.waiting_for_upload));

            } else if (current_backup_type.equalsIgnoreCase("Videos")) {


                /**
                 * Check if file already exist in cloud or existing upload record or uploaded before
                 */

                if (!videoSet.contains("5")) {
                    videoSet.add("5");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        //Backup queue
                        editor.putStringSet("backupAllSet", videoSet);
                        editor.commit();
                    } else {
                        UtilityBackupAll.setBackupSet(videoSet);
                    }
                }

                Cursor cursor = null;

                try {

                    cursor = Utility.queryMediaCursor(uri, ctx);

                    // As for photos, a null or empty cursor skips the item silently.
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

                        String id = cursor.getString(cursor
                                .getColumnIndex(MediaColumns._ID));

                        String fileUrl = cursor.getString(cursor
                                .getColumnIndex(MediaColumns.DATA));

                        String parent_folder = cursor.getString(cursor
                                .getColumnIndex(Video.Media.BUCKET_DISPLAY_NAME));


                /*
                 * File Uri of the media file
                 */

                        Uri photoUri = Uri.fromFile(new File(fileUrl));

                        String filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);

                        String mime_type = Utility.getMimeTypeFromPath(filename);

                        String filelength = Utility.getFileLengthString(fileUrl);

                        // Videos go under a "/Videos/" folder named after the bucket, e.g. "/" +
                        // device label + "/Videos/Camera".
                        String upload_to = "/" + Utility.getDeviceLabel(ctx) + "/Videos/" + parent_folder;

                        int rotation = Utility.getImageRotation(ctx, photoUri);

                        String created_on = cursor.getString(cursor
                                .getColumnIndex(Images.Media.DATE_TAKEN));

                        double latitude = cursor.getDouble(cursor
                                .getColumnIndex(Video.Media.LATITUDE));

                        double longitude = cursor.getDouble(cursor
                                .getColumnIndex(Video.Media.LONGITUDE));

                        boolean isNewApproach = Utility.isNewBackupApproach(ctx);

                        String checksumOfThumbnail;

                        if (isNewApproach) {

                            checksumOfThumbnail = filelength;

                        } else {

                            String mimetype = Utility.getMimeTypeFromPath(fileUrl);

                            checksumOfThumbnail = ThumbnailChecksum.computeChecksum(ctx, fileUrl, id, mimetype);

                            if (checksumOfThumbnail.equals(""))
                                checksumOfThumbnail = filename;

                            UtilityBackupAll.addToMd5Autolist(upload_to + "/" + filename, checksumOfThumbnail);

                        }

                        List<String> uploaddata = new ArrayList<String>();

                        uploaddata.add(filename);
                        uploaddata.add(fileUrl);
                        uploaddata.add(upload_to);
                        uploaddata.add(rotation + "");
                        uploaddata.add(filelength);
                        uploaddata.add("0");

                        if (created_on != null && !created_on.equals(""))
                            uploaddata.add(created_on);
                        else
                            uploaddata.add(Utility.getLastModifiedString(fileUrl));

                        uploaddata.add("0");

                        // A video MIME type such as "video/mp4" has no "image" in it, so this flag
                        // is "1" for such files.
                        int indx = mime_type.indexOf("image");

                        if (indx != -1) {
                            uploaddata.add("0");
                        } else {
                            uploaddata.add("1");
                        }
                        uploaddata.add(checksumOfThumbnail);
                        uploaddata.add(uploadRecord.getString("username", ""));
                        uploaddata.add("1");

                        if (latitude == 0.0d && longitude == 0.0d)
                            uploaddata.add("x");
                        else
                            uploaddata.add(latitude + "x" + longitude);

                        // Same duplicate rule as for photos: insert only when no duplicate is
                        // found, but start the upload service in both cases.
                        boolean duplicate = Utility.updateRecordBoolean(ctx, upload_to, checksumOfThumbnail, "0");

                        if (!duplicate)
                            UtilityBackupAll.insertDataToUploadTable_loader((ArrayList<String>) uploaddata, ctx);

                        UtilityWorkManager.startUploadService2(ctx.getApplicationContext());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {

                        cursor.close();

                    }
                }
            }

        } else {

            if (!videoSet.contains("5")) {
                videoSet.add("5");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    editor.putStringSet("backupAllSet", videoSet);
                    editor.commit();
                } else {
                    UtilityBackupAll.setBackupSet(videoSet);
                }
            }

            UtilityBackupAll.settext_Type("Videos", ctx.getResources().getString(R.string.waiting_for_upload));

            // Starts the Videos backup after its marker and waiting text are in place.
            UtilityBackupAll.Backupnext(ctx, "Videos");

        }

    }

    /**
     * Looks for a pending job with id 0, the id scheduleJob uses, and caches it in scheduledJob so
     * it is resubmitted as is rather than rebuilt. Returns false when the scheduler gives null or
     * no such job is pending.
     */
    public boolean hasPendingJob(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        List<JobInfo> pendingJobs = js.getAllPendingJobs();
        if (pendingJobs == null) {
            return false;
        }
        for (int i = 0; i < pendingJobs.size(); i++) {
            if (pendingJobs.get(i).getId() == 0) {
                scheduledJob = pendingJobs.get(i);
                return true;
            }
        }
        return false;
    }

    public void scheduleJob(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!hasPendingJob(context)) {
                // Id 0 ties this job to hasPendingJob's lookup. With FLAG_NOTIFY_FOR_DESCENDANTS,
                // changes to single items under the image and video URIs fire the job too.
                // setTriggerContentMaxDelay(100) runs it at most 100 ms after a change.
                JobInfo.Builder builder = new JobInfo.Builder(0, new ComponentName(context, AutoCameraEventReceiverForNougatAndAbove.class.getName()));
                builder.addTriggerContentUri(
                        new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
                builder.addTriggerContentUri(
                        new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
                builder.setTriggerContentMaxDelay(100);
                scheduledJob = builder.build();
            }
            if (context != null) {
                schedulePendingJob(context);
            }
        } else {
            // Below N these content-trigger APIs are unavailable, so the static job is cleared and
            // schedulePendingJob then schedules nothing.
            scheduledJob = null;
        }
    }

    /**
     * Submits whatever scheduledJob holds; while the field is null, nothing is scheduled.
     */
    public void schedulePendingJob(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (scheduledJob != null){
            js.schedule(scheduledJob);
        }
    }
    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        appContext = getApplicationContext();

        // The task subclass is used so that onPostExecute can end the job and register it again.
        uploadTask = new JobFinishTask(this, jobParameters);

        uploadTask.execute(jobParameters);

        // True tells the system the work continues on the task's thread; JobFinishTask ends it
        // with jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
               // Returning true asks the system to reschedule the job when it is stopped before
               // jobFinished is called.
               return true;
    }

    /**
     * Base task that does the job's work on its own thread; JobFinishTask extends it to finish and
     * resubmit the job.
     */
    class AutoCameraUploadTask extends BackgroundTask<JobParameters, Void, Boolean> {



        @Override
        protected Boolean doInBackground(JobParameters... params) {

            try {

                SharedPreferences preference = appContext.getSharedPreferences(
                        Utility.getPreferenceName(appContext), Context.MODE_PRIVATE);

                SharedPreferences autoUpload = AppPreferences.getPreferences();

                SharedPreferences.Editor editor = autoUpload.edit();

                boolean isAutoPhotoEnabled = preference.getBoolean("Autocameraupload", false);

                String isAutoVideoEnabled = preference.getString("UploadVideo", "");

                // Content authorities are non-null only when content changes triggered this run;
                // otherwise nothing is done and true is returned.
                if (params[0].getTriggeredContentAuthorities() != null) {

                    // Uploads need a network, no backup in progress and auto camera upload
                    // switched on; when auto upload is off, the branch below only refreshes the
                    // counts.
                    if (Utility.isNetworkAvailable(appContext) && !Utility.isBackupRunning() && isAutoPhotoEnabled) {

                        // On a non-Wi-Fi network without mobile-data upload allowed, the user is
                        // notified once, tracked by the "autocellularnotify" flag. The run then
                        // ends as a success without uploading or counting.
                        if (!Utility.isWifiConnected(appContext) && !Utility.isMobileDataUpload(appContext)) {

                            if (!autoUpload.getBoolean("autocellularnotify", false)) {

                                editor.putBoolean("autocellularnotify", true);

                                editor.apply();

                                String message = appContext.getResources().getString(R.string.wifi_disconnected_cellular_data);

                                BackupNotificationManager.getInstance().showUploadStatusNotification(appContext.getApplicationContext(), message);

                            }

                            return true;
                        }

                        // Each triggered URI is routed by its text. One containing "images" goes
                        // to uploadPhoto. One containing "video" goes to uploadVideo only when the
                        // "UploadVideo" setting contains "enable". Other URIs are ignored.
                        if (Arrays.asList(params[0].getTriggeredContentAuthorities()).contains("media")) {

                            if (params[0].getTriggeredContentUris() != null) {
                                triggeredUris = null;

                                triggeredUris = params[0].getTriggeredContentUris();

                                if (triggeredUris != null) {

                                    for (Uri uri : triggeredUris) {

                                        String UriString = uri.toString();

                                        if (UriString.contains("images")) {

                                            uploadPhoto(appContext, uri);

                                        } else if (UriString.contains("video") && isAutoVideoEnabled.contains("enable")) {

                                            uploadVideo(appContext, uri);

                                        }
                                    }
                                }
                            }
                        }

                        // Counts are refreshed after the URIs are handled, on the shared thread
                        // pool rather than on this task's thread.
                        PhotoVideoCountTask countTask = new PhotoVideoCountTask(appContext);

                        countTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                    } else if (Utility.isNetworkAvailable(appContext) && !Utility.isBackupRunning() && !isAutoPhotoEnabled) {

                        PhotoVideoCountTask countTask = new PhotoVideoCountTask(appContext);
                        countTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }

                }

            } catch (Exception e) {

                // Any exception returns false, which JobFinishTask turns into a reschedule
                // request.
                e.printStackTrace();

                return false;
            }

            return true;

        }
    }

}
