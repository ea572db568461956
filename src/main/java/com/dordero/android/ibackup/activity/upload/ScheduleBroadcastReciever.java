package com.dordero.android.ibackup.activity.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordero.android.ibackup.activity.AlarmScheduler;
import com.dordero.android.ibackup.activity.ScheduleBackupHandler;

import app.backup.Logger;
import app.backup.BackgroundTask;
import app.backup.Utility;

import app.backup.count.PhotoVideoCountTask;

/**
 * Refreshes the photo/video counts on every broadcast. It starts auto backup only when no backup
 * is running, and sets the next alarm every time.
 */
public class ScheduleBroadcastReciever extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        final PhotoVideoCountTask countTask = new PhotoVideoCountTask(context);
        countTask.executeOnExecutor(BackgroundTask.EXECUTOR);

        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                if (!Utility.isBackupRunning()) {

                    Logger.log(context, "ScheduleBroadcastReciever:called");

                    new ScheduleBackupHandler(context).startAutoBackup();

                }

            }

        };

        // The alarms are one-shot: the next one is set on every broadcast, also when a backup was
        // running and this one starts nothing, and before onReceive returns (a thread the receiver
        // leaves behind may be stopped with its process).
        new AlarmScheduler(context.getApplicationContext()).setAlarms();

        // onReceive runs on the main thread, so the backup start runs on its own thread.
        new Thread(runnable).start();

    }

}
