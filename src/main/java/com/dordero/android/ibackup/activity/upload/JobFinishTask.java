/*
 * Ends each run of the content-triggered job after the upload task. It sends a count update when
 * auto camera upload is off, reports the job finished and submits it again.
 */
package com.dordero.android.ibackup.activity.upload;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;

import app.backup.Utility;

class JobFinishTask extends AutoCameraEventReceiverForNougatAndAbove.AutoCameraUploadTask {

    private final AutoCameraEventReceiverForNougatAndAbove service;

    private JobParameters jobParameters;

    JobFinishTask(AutoCameraEventReceiverForNougatAndAbove service, JobParameters jobParameters) {
        // The inner base class needs an enclosing service instance, which this qualified super
        // call supplies.
        service.super();
        this.service = service;
        this.jobParameters = jobParameters;
    }

    @Override
    protected void onPostExecute(Boolean output) {
        SharedPreferences preference = service.appContext.getSharedPreferences(
                Utility.getPreferenceName(service.appContext), Context.MODE_PRIVATE);
        boolean isAutoPhotoEnabled = preference.getBoolean("Autocameraupload", false);
        if (!isAutoPhotoEnabled)
            Utility.sendCountUpdate(service.appContext, false);
        // A reschedule is requested only when doInBackground returned false.
        service.jobFinished(jobParameters, !output);
        service.schedulePendingJob(service.appContext);
    }
}
