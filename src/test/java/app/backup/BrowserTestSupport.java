package app.backup;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import localserver.LocalServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The signed-in state the file browser starts from: the local server's account, storage, WorkManager. */
final class BrowserTestSupport {

    private BrowserTestSupport() {
    }

    static Context signIn() {
        LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit()
                .putString("username", LocalServer.username()).putString("password", LocalServer.password())
                .putString("servername", "evs.storage.example").putString("user_location", "app.storage.example")
                .putBoolean("isThisDeviceIPTrusted", true).commit();
        ShadowEnvironment.addExternalDir("sdcard");
        // the user gave the list the access it asks for: all files, and the phone data it restores
        android.app.AppOpsManager appOps = context.getSystemService(android.app.AppOpsManager.class);
        org.robolectric.Shadows.shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        org.robolectric.Shadows.shadowOf((android.app.Application) context).grantPermissions(
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR", "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
                "android.permission.READ_SMS");
        // the restore worker runs on WorkManager's own threads, as on a device (it waits on WorkManager queries)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        return context;
    }
}
