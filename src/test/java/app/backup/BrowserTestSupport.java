package app.backup;

import android.content.Context;
import android.os.AsyncTask;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.HashMap;

import localserver.LocalServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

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

    /** Runs a screen's task to the end: doInBackground here, then its onPostExecute on the main looper. */
    @SafeVarargs
    static <P> void run(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(Runnable::run, params);
        ShadowLooper.idleMainLooper();
    }

    /** One entry of the copy/move clipboard (ArrayListContainer.getFilesForMove), as the list fills it. */
    static HashMap<String, String> listed(String folder, String name, String type) {
        HashMap<String, String> item = new HashMap<>();
        item.put("referencefolder", folder);
        item.put("filename", name);
        item.put("filetype", type);
        return item;
    }

    /** The file list's query (FileListFragment.getFileListQuery) and its where/sort for one folder. */
    static app.cursor.BrowseCursor folderLoader(Context context, String folder, String sort) {
        String sql = "SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,"
                + "fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.savedate,fileinfo.filetype,"
                + "fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,fileinfo.devicetype,fileinfo.version,"
                + "fileinfo.isdevice,fileinfo.isshortcut,fileinfo.uploadstatus,fileinfo.filesrcpath FROM fileinfo"
                + " LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename"
                + " = fileinfo.filename";
        String where = "fileinfo.referencefolder=" + android.database.DatabaseUtils.sqlEscapeString(folder);
        return new app.cursor.BrowseCursor(context, new com.dordero.android.ibackup.activity.database.DbFileInfo(context),
                sql, null, folder, 1, where, sort, "device");
    }

    /** Waits up to 10 s for a condition that a background thread makes true. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
