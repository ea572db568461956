package com.dordero.android.ibackup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The signed-in state the backup screens start from: the local server's account, storage and WorkManager. */
public final class BackupTestSupport {

    private BackupTestSupport() {
    }

    public static Context signIn() {
        Context context = phone();
        context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit()
                .putString("username", LocalServer.username()).putString("password", LocalServer.password())
                .putString("servername", "evs.storage.example").putString("user_location", "app.storage.example")
                .commit();
        return context;
    }

    /** Signed in on the launcher, on Wi-Fi, with the phone's media store: where the backup runs start. */
    public static Context signedInOnWifi() {
        Context context = phone();
        wifi(context);
        signInOnTheLauncher();
        FakeMediaStore.install();
        return context;
    }

    /** The local server, the phone's storage and WorkManager, before a sign-in (signIn, signInOnTheLauncher). */
    public static Context phone() {
        LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // all-files access reads the first external storage folder (none under Robolectric otherwise)
        ShadowEnvironment.addExternalDir("sdcard");
        // work runs on its own thread as on a phone: the upload worker waits on WorkManager's answers (isWorkCancelled),
        // which the synchronous test executor would give only after the worker returned
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new androidx.work.Configuration.Builder()
                .setExecutor(java.util.concurrent.Executors.newSingleThreadExecutor()).build());
        return context;
    }

    /**
     * Signed in as the user signs in: terms accepted, name and password given on the launcher (SignInTest.signIn), which
     * stores the account and registers this phone (by its device id; one is set when the test set none) with the
     * server; returns once the sign-in opened its next screen.
     */
    public static Context signInOnTheLauncher() {
        LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        app.backup.Utility.acceptTerms(context);
        if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11a");
        }
        HomescreenActivity launcher = SignInTest.signIn(LocalServer.username(), LocalServer.password());
        SignInTest.waitUntil(() -> shadowOf(launcher).getNextStartedActivity() != null);
        return context;
    }

    /**
     * The account trusts this phone or not (the trusted-device stand-in's state, put by stub.trusted), and the app,
     * started again signed in, stores what its own check at the start (IBackupApplication) hears from the server.
     */
    public static void trusted(boolean trusted) throws InterruptedException {
        System.setProperty("stub.trusted", String.valueOf(trusted));
        RuntimeEnvironment.getApplication().onCreate();
        await(() -> app.backup.AppPreferences.getPreferences().getBoolean("isThisDeviceIPTrusted", !trusted) == trusted);
        System.clearProperty("stub.trusted");
    }

    /** The main screen as the signed-in program opens it: the launcher hands over to it. */
    public static DashboardActivity dashboard() {
        return dashboardScreen().get();
    }

    /** The same, its lifecycle left to the test (e.g. to the background and back). */
    public static ActivityController<DashboardActivity> dashboardScreen() {
        Intent main = shadowOf(Robolectric.buildActivity(HomescreenActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(DashboardActivity.class, main).setup();
    }

    /** The backup screen that the dashboard's Backup entry opens. */
    public static BackupallActivtiy backupScreen(DashboardActivity dashboard) {
        dashboard.findViewById(R.id.id_dashboard_backup).performClick();
        return Robolectric.buildActivity(BackupallActivtiy.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
    }

    /** The backup screen's Photos row chosen, then Backup. */
    static void backUpPhotos(BackupallActivtiy main) {
        android.widget.ListView rows = main.findViewById(R.id.mylistview);
        shadowOf(rows).populateItems();
        rows.getChildAt(4).findViewById(R.id.id_checkBoxImage).performClick();
        main.findViewById(R.id.id_backup_button).performClick();
    }

    /**
     * Holds the upload worker's thread (phone's WorkManager runs work on one) until the latch is counted down: the work
     * handed to it waits, as on a phone whose worker has not started yet.
     */
    static java.util.concurrent.CountDownLatch holdWork(Context context) {
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        androidx.work.WorkManager.getInstance(context).getConfiguration().getExecutor().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** The file list at the account's root that the dashboard's Files entry opens, loaded. */
    public static FileListActivity files() throws InterruptedException {
        return files(dashboard());
    }

    /** The file list that this dashboard's Files entry opens, loaded. */
    public static FileListActivity files(DashboardActivity dashboard) throws InterruptedException {
        dashboard.findViewById(R.id.id_dashboard_files).performClick();
        Intent root = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), root.getComponent().getClassName());
        FileListActivity files = Robolectric.buildActivity(FileListActivity.class, root).setup().get();
        FileListFragment list = (FileListFragment) files.getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
        await(() -> list.isLoadFinished && !list.isLoadingList());
        return files;
    }

    /** A screen that an item of the file list's options menu opens (e.g. settings), as the list shows it loaded. */
    public static Intent fromFilesMenu(int item) throws InterruptedException {
        FileListActivity files = files();
        shadowOf(files).clickMenuItem(item);
        return shadowOf(files).getNextStartedActivity();
    }

    /** Taps the list's row of that name, scrolled into view (the root may hold more folders than the screen shows). */
    public static void tap(FileListFragment list, String name) throws InterruptedException {
        View[] row = new View[1];
        await(() -> list.isLoadFinished && !list.isLoadingList() && (row[0] = row(list, name)) != null);
        assertNotNull(name, row[0]);
        row[0].performClick();
    }

    private static View row(FileListFragment list, String name) {
        for (int p = 0; p < list.recyclerView.getAdapter().getItemCount(); p++) {
            list.recyclerView.scrollToPosition(p);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder row = list.recyclerView.findViewHolderForAdapterPosition(p);
            if (row != null && name.equals(((TextView) row.itemView.findViewById(R.id.listdata)).getText().toString())) return row.itemView;
        }
        return null;
    }

    /** The signed-in user's own settings file. */
    static android.content.SharedPreferences userPrefs(Context context) {
        return context.getSharedPreferences("IBackupPrefFile_" + LocalServer.username(), Context.MODE_PRIVATE);
    }

    /** The contacts/calendar/SMS/call-log work handed to the upload worker. */
    static int contactsWork(Context context) {
        try {
            return androidx.work.WorkManager.getInstance(context).getWorkInfosForUniqueWork("uploadKeyCCSC").get().size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
