/*
 * Turns ACTION_BATTERY_CHANGED broadcasts into a low-battery flag. When the current backup type is
 * in the enabled preference set, onReceive uses isLowBattery and isBelowThreshold to test whether
 * the device is unplugged and below the user's minimum percentage. It stores the answer as
 * isBatteryLow in the app preferences and then hands it to the listener given at construction.
 * isLowBattery is static, so the same test can run on any battery intent outside a broadcast.
 */
package com.dordero.android.ibackup.activity.JobServices;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import app.backup.Utility;
import app.backup.BackupManager;
import app.backup.AppPreferences;
import app.calllog.RestoreNotification;

public class BatteryChangeBroadcastReceiverForMarshmallowAndBelow extends BroadcastReceiver {
    private SharedPreferences batteryPrefs = null;
    private SharedPreferences.Editor editor = null;
    private SharedPreferences defaultPrefs = null;
    /**
     * Set only by the one-argument constructor; onReceive calls it after writing the flag.
     */
    private BatteryChangeListener listener;
    private String tag = BatteryChangeBroadcastReceiverForMarshmallowAndBelow.class.getSimpleName();

    public interface  BatteryChangeListener
    {
        void onBatteryLow(boolean isLow, Context context);
    }

    public BatteryChangeBroadcastReceiverForMarshmallowAndBelow()
    {

    }

    public BatteryChangeBroadcastReceiverForMarshmallowAndBelow(BatteryChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Checks whether the device is unplugged and the battery percentage is below the minimum percentage specified
     * @param mIntent the intent passed by ACTION_BATTERY_CHANGED
     * @param context the current context
     * @return {@code true} if the device is unplugged and the battery percentage is below the minimum
     * percentage defined by user, else it returns {@code false}
     */
    public static boolean isLowBattery(Intent mIntent, Context context) {
        boolean  isLow = false;
        try {
            // A missing EXTRA_PLUGGED reads as 0, which means running on battery, so the device is
            // treated as unplugged.
            int plugged = mIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int percentage = mIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // Scale defaults to 100, so a level without a scale is read as a percentage.
            int maxPercent = mIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

          if ( plugged == 0 &&  isBelowThreshold(percentage, maxPercent, context))
          {
              isLow = true;
          }
          return isLow;
        }
        catch (Exception e)
        {
            // Any failure reports not low, including a zero scale, which makes the division in
            // isBelowThreshold throw.
            return false;
        }
    }

    private boolean isFeatureEnabled(Context context)
    {
        String backupType = Utility.getCurrentBackupType(context);
        return UtilityBackupAll.isExistsInPrefSet(context, backupType);
    }

    private static boolean isBelowThreshold(int battery, int maxScale, Context context)
    {
        String prefName = Utility.getPreferenceName(context);
        SharedPreferences mPrefs =  context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        int minimumBatteryThreshold = 0;
        // With no stored threshold the minimum is 0, and no percentage is below 0, so the check
        // never fires.
        minimumBatteryThreshold = mPrefs.getInt("battercheckpref", 0);

        // Multiplies before dividing so integer division keeps the percentage: level 45 on scale
        // 200 gives 4500/200 = 22, which is low against a threshold of 25.
        int percentage = battery * 100/maxScale;
        return percentage < minimumBatteryThreshold;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        RestoreNotification notificationManger = RestoreNotification.getInstance();
        if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            batteryPrefs = AppPreferences.getPreferences();
            editor = batteryPrefs.edit();
            try {

                Context appContext = context.getApplicationContext();
                if (isFeatureEnabled(appContext)) {
                    boolean isLow = isLowBattery(intent, appContext);
                    // Stored before the listener is called, so the listener already sees the new
                    // state.
                    editor.putBoolean("isBatteryLow", isLow);
                    editor.apply();
                    listener.onBatteryLow(isLow, appContext);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
