/*
 * Reacts to CONNECTIVITY_ACTION for backup, downloads and selective uploads. On API 23 and up it
 * only forwards the connected state to its listener, and only when backup-all is selected or work
 * is pending; below that it acts itself. When connected, it starts the backup transfer if the
 * network fits the upload setting and the battery is not low, resumes pending downloads and
 * enqueues gallery upload work. When disconnected, it sets the no-internet status, shows the
 * paused download notice and still enqueues upload work. Pending work is found by querying the
 * provider's download and selective upload tables.
 */
package com.dordero.android.ibackup.activity.JobServices;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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

public class NetworkChangeBroadcastReceiverForMarshmallowAndBelow extends BroadcastReceiver{

    private String tag = NetworkChangeBroadcastReceiverForMarshmallowAndBelow.class.getSimpleName();
    /**
     * Null unless given to the one-argument constructor; only the API 23+ path calls it.
     */
    private NetworkChangeListener listener;

    public interface NetworkChangeListener
    {
        void onConnectivityChanged(boolean isConnected, Context context);
    }
    public NetworkChangeBroadcastReceiverForMarshmallowAndBelow()
    {

    }

    public NetworkChangeBroadcastReceiverForMarshmallowAndBelow(NetworkChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Boxed so that null can mean there is no active network.
     */
    private  Integer getActiveNetworkType(Context context)
    {
        Context appContext = context.getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info =  manager.getActiveNetworkInfo();
        Integer activeNwType = null;
       if (info != null)
       { activeNwType  = info.getType();}
        return activeNwType;
    }

    private  boolean isNetworkConnected(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;

        if (connMgr != null)
            networkInfo = connMgr.getActiveNetworkInfo();

        // A network that is still connecting counts as connected.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    private  boolean isOnWifi(Context context)
    {
        Integer nwType = getActiveNetworkType(context);
        if (nwType != null)
            return nwType.equals(ConnectivityManager.TYPE_WIFI);
        else
            return false;
    }

    /**
     * True when any download row has status new, started or fileinqueue, with each value quoted by
     * sqlEscapeString. A failed query prints the error and reports false; the cursor is closed in
     * every case.
     */
    private boolean hasPendingDownloads(Context context)
    {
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
     * Any row at all in the selective upload table counts as pending; errors report false.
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


    private  boolean isFeatureEnabled(Context context)
    {
        String backupType = Utility.getCurrentBackupType(context);
        return UtilityBackupAll.isExistsInPrefSet(context, backupType);
    }

    /**
     * Substring test: any UploadMethod value containing data allows mobile uploads, and a missing
     * setting gives false.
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

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        RestoreNotification notificationManger = RestoreNotification.getInstance();
        // Any other action returns here, so the branch below always runs with CONNECTIVITY_ACTION.
        if(!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }
        else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {

            try {


                Context appContext = context.getApplicationContext();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // From API 23 on, the decision is left to the listener, which gets the state
                    // read from the active network.
                    if (isFeatureEnabled(appContext) || hasPendingDownloads
                            (appContext) || hasPendingFiles(appContext)) {
                        listener.onConnectivityChanged(isNetworkConnected(appContext), appContext);
                    }

                } else {
                    if (isNetworkConnected(appContext)) {
                        if (isFeatureEnabled(context)) {
                            // Backup may start on Wi-Fi, or on any network when mobile uploads are
                            // allowed, but a low battery holds it back.
                            if (isOnWifi(appContext) || (usesMobileData(appContext))) {

                                if (!Utility.isBatteryLow(appContext))
                                    UtilityWorkManager.startBackgroundTransfer(appContext);
                            } else {

                                // Connected but not on Wi-Fi, with mobile uploads off: the type's
                                // status text asks for cellular data and a notice is shown.
                                String backupType = Utility.getCurrentBackupType(context);
                                UtilityBackupAll.settext_Type(backupType, appContext.getResources().getString(R.string.enable_cellular_data));
                                Utility.notifyCellularDisconnected(context);
                            }
                        }

                        // Sent on every connected broadcast, whether or not backup-all is
                        // selected.
                        Utility.sendTypeUpdate(context, String.valueOf(Utility.getBackupTypeIndexFromPref(context)));

                        // Downloads resume only when the battery is not low.
                        if (hasPendingDownloads(appContext)) {
                            if (!Utility.isBatteryLow(appContext))
                                UtilityWorkManager.startDownloads(appContext);
                        }

                        // On a non-Wi-Fi network, uploads are enqueued only when mobile uploads
                        // are allowed; on Wi-Fi they always are. Unlike backup and downloads,
                        // uploads do not check the battery.
                        if (!isOnWifi(appContext) && usesMobileData(appContext)) {
                            if (hasPendingFiles(appContext)) {
                                // The running check uses the service's full class name as a
                                // string, so it must match GalleryFileUploadJobIntentService if
                                // that class moves. Every enqueue here uses job id 5678910.
                                if (!Utility.isServiceRunning(appContext, "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {
                                    Intent selectedIntent = new Intent(appContext, GalleryFileUploadJobIntentService.class);
                                    GalleryFileUploadJobIntentService.enqueueUploadWork(appContext, selectedIntent, 5678910);
                                }
                            }
                        }

                        else
                        {
                            if (isOnWifi(appContext)) {
                                if (hasPendingFiles(appContext)) {

                                    if (!Utility.isServiceRunning(appContext, "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {

                                        Intent selectedIntent = new Intent(appContext, GalleryFileUploadJobIntentService.class);
                                        GalleryFileUploadJobIntentService.enqueueUploadWork(appContext, selectedIntent, 5678910);
                                    }
                                }
                            }

                        }


                    } else {

                        if (isFeatureEnabled(appContext)) {

                            // With no network, the type's status text reads no internet and the
                            // Wi-Fi disconnected notice is shown.
                            String backupType = Utility.getCurrentBackupType(context);
                            UtilityBackupAll.settext_Type(backupType, appContext.getResources().getString(R.string.NO_INTERNET_CONNECTION));
                            Utility.notifyWifiDisconnected(appContext);
                        }

                        if (hasPendingDownloads(appContext)) {

                            // Pending downloads are reported as paused.
                            if (notificationManger != null)
                                notificationManger.showPaused(appContext, (appContext.getResources().getString(R.string.internet_connection_not_available)));
                        }

                        // Upload work is enqueued even without a network, when files are pending
                        // and the service is not running.
                        if (hasPendingFiles(appContext)) {

                            if (!Utility.isServiceRunning(appContext, "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {

                                Intent selectedIntent = new Intent(appContext, GalleryFileUploadJobIntentService.class);
                                GalleryFileUploadJobIntentService.enqueueUploadWork(appContext, selectedIntent, 5678910);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
