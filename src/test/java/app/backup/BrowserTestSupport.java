package app.backup;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.dordero.android.ibackup.activity.BackupTestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The signed-in state the file browser starts from: signed in on the launcher, the phone's storage and access, WorkManager. */
final class BrowserTestSupport {

    private BrowserTestSupport() {
    }

    static Context signIn() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // the restore worker runs on WorkManager's own threads, as on a device (it waits on WorkManager queries)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        ShadowEnvironment.addExternalDir("sdcard");
        // the user gave the list the access it asks for: all files, and the phone data it restores
        android.app.AppOpsManager appOps = context.getSystemService(android.app.AppOpsManager.class);
        org.robolectric.Shadows.shadowOf(appOps).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        org.robolectric.Shadows.shadowOf((android.app.Application) context).grantPermissions(
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR", "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
                "android.permission.READ_SMS");
        BackupTestSupport.signInOnTheLauncher();
        // a trusted device (the trusted-device check's answer): restores go ahead
        BackupTestSupport.trusted(true);
        return context;
    }
}
