/*
 * Short-lived service that starts the automatic backup and then stops itself. Below Android M it
 * creates a ScheduleBackup, gives it the application context and calls startAutoBackup; on M and
 * later it only logs. onBind returns null, so it can only be started, not bound.
 */
package com.dordero.android.ibackup.activity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.dordero.android.ibackup.activity.util.AppLogger;

public class ClockUpdateService extends Service {
	
	private BroadcastReceiver ClockUpdateReceiver = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	    super.onCreate();	
	    
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
        
        
        super.onStart(intent, startId);
        //On Android M and higher the auto backup is not started from this service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AppLogger.log(getApplicationContext(), "In ClockUpdateService:::calling startAutoBackup()");
		} else {
			ScheduleBackup backup = ScheduleBackup.newInstance();
			backup.setContext(getApplicationContext());
			AppLogger.log(getApplicationContext(), "In ClockUpdateService:::calling startAutoBackup()");
			backup.startAutoBackup(getApplicationContext());
		}
		// Runs on every path, so the service ends right after the backup start is triggered.
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
