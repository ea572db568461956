/*
 * Keeps a battery receiver registered for the lifetime of a started service, but only when
 * backup-all was selected at creation. Selecting it later has no effect until the service is
 * created again. The receiver is built without a listener.
 */
package com.dordero.android.ibackup.activity.JobServices;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import app.backup.Utility;
import app.backup.BackupManager;
import app.backup.Logger;

public class BatteryChangeService extends Service
{

    private IntentFilter batteryFilter;

    BatteryChangeBroadcastReceiverForMarshmallowAndBelow receiver = null;
    /**
     * Stays false when backup-all was off at creation, in which case nothing was registered.
     */
    private boolean receiverRegistered = false;
    private  boolean isFeatureEnabled(Context context)
    {
        String backupType = Utility.getCurrentBackupType(context);
        return UtilityBackupAll.isExistsInPrefSet(context, backupType);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it only runs as a started service.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryFilter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BatteryChangeBroadcastReceiverForMarshmallowAndBelow();

        if (batteryFilter != null) {
            if (isFeatureEnabled(getApplicationContext())) {

                Logger.log(getApplicationContext()," BatteryChangeService onCreate");
                Utility.registerReceiverCompat(getApplicationContext(), receiver, batteryFilter);
                receiverRegistered = true;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Sticky: after the process is killed, the system recreates the service, which runs
        // onCreate and its feature check again.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Unregistering is only attempted when registration happened in onCreate.
        if (receiverRegistered) {
            Utility.unregisterReceiverCompat(getApplicationContext(), receiver);
            receiverRegistered = false;
        }

        super.onDestroy();
    }
}
