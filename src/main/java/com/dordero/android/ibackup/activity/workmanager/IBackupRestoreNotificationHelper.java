/*
 * Builds and posts the progress and status notifications for a file restore, all under one
 * notification id and one channel id, so each new one replaces the last. A single shared instance,
 * obtained through getInstance, keeps the NotificationManager that the create methods and
 * totalRequestUpdate store in a field and that completed later reads to cancel. completed
 * therefore needs one of those methods to have run first. When a download finishes,
 * showNotificationWhenDownloadFinished posts a final notice, then stops the network and battery
 * jobs or the battery service, and clears the download records in six states.
 */
package com.dordero.android.ibackup.activity.workmanager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.JobServices.BatteryChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.JobServices.BatteryChangeService;
import com.dordero.android.ibackup.activity.JobServices.NetworkChangeBroadcastReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.Utility;

public class IBackupRestoreNotificationHelper  {
	/**
	 * volatile, together with the synchronized getInstance, makes every thread see the same lazily
	 * created instance.
	 */
	private  static volatile  IBackupRestoreNotificationHelper INSTANCE;
	private NotificationManager mNotificationManager;
	private final String UPLOAD_PAUSED = "Restore paused";
	/**
	 * Shared by every notification here, so each notify overwrites the one shown and cancel
	 * removes whichever is current.
	 */
	private int NOTIFICATION_ID = 123456777;
	private final CharSequence DISPLAY_MESG = "Restoring file(s)";

	 public IBackupRestoreNotificationHelper() {
	
	}
	    public static synchronized IBackupRestoreNotificationHelper getInstance() {
	        if (INSTANCE == null) {
	        	INSTANCE =new IBackupRestoreNotificationHelper();
	        }
	        return INSTANCE;
	    }

	/**
	 * Shows the "Restore paused" title with the given text. The manager is looked up only if no
	 * earlier call has stored one.
	 */
	private void createWifiCellularNotification(final Context context, final String network) {
		if(mNotificationManager == null)
		  mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence contentText = network;
		long when = System.currentTimeMillis();

		// Every builder in this class uses the channel id "435264". The same id and the name
		// "Restore" are also passed to the Utility helper before each notify.
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, "435264");
		mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		mBuilder.setContentTitle(UPLOAD_PAUSED);
		mBuilder.setContentText(contentText);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(contentText));
		mBuilder.setTicker(contentText);
		mBuilder.setWhen(when);
		// Later updates under the same id refresh the content without sounding or vibrating again.
		mBuilder.setOnlyAlertOnce(true);
		mBuilder.setOngoing(false);

		// Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
		// PendingIntent, and tapping any of them opens FileListActivity.
		PendingIntent pi = PendingIntent.getActivity(context, 0,
				new Intent(context, FileListActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pi);

		Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264", "Restore");

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	/**
	 * Same as the paused notice, but the caller supplies the text and the ongoing flag is left at
	 * its default.
	 */
	public void createSpecialNotification(final Context context, final String message) {
		if(mNotificationManager == null)
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence contentText = message;
		long when = System.currentTimeMillis();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "435264");

		mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		mBuilder.setContentTitle(UPLOAD_PAUSED);
		mBuilder.setContentText(contentText);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
		mBuilder.setTicker(contentText);
		mBuilder.setWhen(when);
		mBuilder.setOnlyAlertOnce(true);

		PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, FileListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(pi);

		Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264", "Restore");

		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
	
	 /**
	  * Always refetches the manager, and shows the caller's counts as given: currentfile 3 and
	  * totalFiles 10 read "Restoring file(s) 3 of 10". currentfileName is not shown.
	  */
	 public void createNotification(final Context context, final int currentfile, final int totalFiles, final String currentfileName) {		 
		 mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		 String contentText = DISPLAY_MESG+ " "+currentfile+" of "+ totalFiles;
		 long when = System.currentTimeMillis();
		
		 NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context, "435264");
	    	mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
	    	mBuilder.setContentTitle("IBackup");
	    	mBuilder.setContentText(contentText);
	    	mBuilder.setStyle(new NotificationCompat.BigTextStyle()
	                .bigText(contentText));
	    	mBuilder.setTicker(contentText);
	    	mBuilder.setWhen(when);
	    	mBuilder.setOnlyAlertOnce(true);
	    	mBuilder.setOngoing(false);

	    PendingIntent pi = PendingIntent.getActivity(context, 0,
	    		new Intent(context,FileListActivity.class),
	    		PendingIntent.FLAG_UPDATE_CURRENT);
	    	mBuilder.setContentIntent(pi);

		 Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264", "Restore");

		 mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	 /**
	  * Takes its counts from stored download state rather than from the caller. A finished count
	  * of 0 is shown as 1, so with 0 finished of 5 the text reads "Restoring file(s) 1 of 5". With
	  * 6 finished of 5, or a total of 0, nothing is posted.
	  */
	 public void totalRequestUpdate(Context context) {
		 int currentCount = Utility.getStatusDownloadInfoFinished(context);
		 int total = Utility.getTotalFilesForDownload(context);
		 int count = currentCount == 0 ? 1 : currentCount;
		 if(count > total) {
			 return;
		 }
		 if(total == 0)
		     return;
		 mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		 final CharSequence contactType = "IBackup";
		 NotificationCompat.Builder mBuilder =
				 new NotificationCompat.Builder(context, "435264");
		 long when = System.currentTimeMillis();
		 String contentText = DISPLAY_MESG+ " "+ count +" of "+ total;

		 mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		 mBuilder.setContentTitle(contactType);
		 mBuilder.setContentText(contentText);
		 mBuilder.setStyle(new NotificationCompat.BigTextStyle()
				 .bigText(contentText));
		 mBuilder.setOnlyAlertOnce(true);
		 mBuilder.setWhen(when);
		 mBuilder.setOngoing(false);

		 PendingIntent pi = PendingIntent.getActivity(context, 0,
				 new Intent(context,FileListActivity.class),
				 PendingIntent.FLAG_UPDATE_CURRENT);
		 mBuilder.setContentIntent(pi);

		 Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264", "Restore");

		 mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	 }
	 
	  /**
	   * mNotificationManager is set only by the create methods and totalRequestUpdate; if none of
	   * them has run, this throws NullPointerException before the preference is cleared.
	   */
	  public void completed(Context context) {
		 mNotificationManager.cancel(NOTIFICATION_ID);
		 clearShowPasscodeInPreferences(context);
	  }
	
	  private void clearShowPasscodeInPreferences(Context context) {
		  SharedPreferences shrdPref = context.getSharedPreferences("IBackupPrefFile", 0);
		  if(shrdPref == null)
			  shrdPref = context.getSharedPreferences("IBackupPrefFile", 0);
			final SharedPreferences.Editor editor = shrdPref.edit();
			// A single space, not an empty string, is what gets stored under "showPasscode".
			editor.putString("showPasscode", " ");
			// commit writes synchronously on the calling thread.
			editor.commit();
	  }
	  
		public void showNotificationWhenDownloadFinished(final Context context) {
			  // This local manager hides the field, so the field is left as it was and completed
			  // still depends on an earlier call.
			  NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			  // The finished count is joined directly to the resource string, for example 7
			  // followed by the text of files_downloaded.
			  CharSequence contentText = Utility.getStatusDownloadInfoFinished(context)+context.getResources().getString(R.string.files_downloaded);
			  CharSequence contactType = context.getResources().getString(R.string.app_name);
			  long when = System.currentTimeMillis();
			  NotificationCompat.Builder mBuilder =
					  new NotificationCompat.Builder(context, "435264");

			  Utility.createNotificationsForOreoAndAbove(mNotificationManager, "435264", "Restore");

			  mBuilder.setSmallIcon(R.drawable.ibackup_logo_ticker);
			  mBuilder.setContentTitle(contactType);
			  mBuilder.setContentText(contentText);
			  mBuilder.setStyle(new NotificationCompat.BigTextStyle()
					                        .bigText(""));
			  mBuilder.setWhen(when);
			  mBuilder.setOnlyAlertOnce(true);
			  // Unlike the progress notices, this one is dismissed when the user taps it.
			  mBuilder.setAutoCancel(true);
			  PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context,FileListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
			  mBuilder.setContentIntent(pi);
			  if (mNotificationManager != null)
			  mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			  // Cleanup runs after the notice is posted. Receivers or services are stopped first,
			  // then download records in each of the six listed states are removed.
			  unRegisterReceivers(context.getApplicationContext());
			  Utility.removeFileFromDownloadDB(context, "finished");
			  Utility.removeFileFromDownloadDB(context, "notinqueue");
			  Utility.removeFileFromDownloadDB(context, "new");
			  Utility.removeFileFromDownloadDB(context, "fileinqueue");
			  Utility.removeFileFromDownloadDB(context, "started");
			  Utility.removeFileFromDownloadDB(context, "failed");
	  }
		
	  /**
	   * On API 23 and above, each job is cancelled by its fixed id only if the matching receiver
	   * reports itself registered. Below that, the battery service is stopped only if it is
	   * running.
	   */
	  private static void unRegisterReceivers(Context context) {

		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			  final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			  if (new NetworkChangeBroadcastReceiverForNougatAndAbove().isRegistered(context)) {
				  if (null != jobScheduler)
					  jobScheduler.cancel(1100011111);
			  }
			  if (new BatteryChangeBroadcastReceiverForNougatAndAbove().isRegistered(context)) {
				  if (null != jobScheduler)
					  jobScheduler.cancel(1101111111);
			  }
		  } else {
			  Intent batteryServiceIntent = new Intent(context, BatteryChangeService.class);
			  if(Utility.isMyServiceRunning(context, BatteryChangeService.class.getName()))
				  context.stopService(batteryServiceIntent);
		  }
        }
}
