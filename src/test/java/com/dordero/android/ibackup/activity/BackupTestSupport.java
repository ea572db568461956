package com.dordero.android.ibackup.activity;

import android.content.Context;

import androidx.work.testing.WorkManagerTestInitHelper;

import localserver.LocalServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The signed-in state the backup screens start from: the local server's account, storage and WorkManager. */
public final class BackupTestSupport {

    private BackupTestSupport() {
    }

    public static Context signIn() {
        LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit()
                .putString("username", LocalServer.username()).putString("password", LocalServer.password())
                .putString("servername", "evs.storage.example").putString("user_location", "app.storage.example")
                .commit();
        // all-files access reads the first external storage folder (none under Robolectric otherwise)
        ShadowEnvironment.addExternalDir("sdcard");
        // work runs on its own thread as on a phone: the upload worker waits on WorkManager's answers (isWorkCancelled),
        // which the synchronous test executor would give only after the worker returned
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new androidx.work.Configuration.Builder()
                .setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()).build());
        return context;
    }

    /** The signed-in user's own settings file. */
    static android.content.SharedPreferences userPrefs(Context context) {
        return context.getSharedPreferences("IBackupPrefFile_" + LocalServer.username(), Context.MODE_PRIVATE);
    }

    /** The phone is on Wi-Fi. */
    public static void wifi(Context context) {
        android.net.ConnectivityManager connectivity =
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }

    /** The user gave the app all-files access (the photo uploaders ask for it). */
    public static void allFilesAccess(Context context) {
        android.app.AppOpsManager appOps = context.getSystemService(android.app.AppOpsManager.class);
        org.robolectric.Shadows.shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Runs the main looper until a condition that a background thread makes true holds, for up to 60 s (a slow,
     * loaded 2-core machine); it returns as soon as the condition holds. The caller asserts the condition after it.
     */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
