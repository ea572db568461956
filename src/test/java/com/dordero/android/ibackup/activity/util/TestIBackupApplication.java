package com.dordero.android.ibackup.activity.util;

import android.os.AsyncTask;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import app.backup.BackgroundTask;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app under the tests (robolectric.properties: application): IBackupApplication, whose end waits, up to 60 s,
 * until the app's queued background tasks have run out, AsyncTask's serial queue and BackgroundTask.executor.
 * Robolectric ends the application after each test and then resets the framework, dropping pending SharedPreferences
 * writes: a task still waiting in commit() then waits for good, and so does every later task of its queue (seen on a
 * loaded machine: a backup's FolderDetailsTask held the serial queue, and the next tests' tasks never ran). It also
 * empties two static caches of androidx that kept the ended test's framework: FileProvider's folders (a later test's
 * getUriForFile found no root for its file) and JobIntentService's enqueuers (a later test's work went to the ended
 * test's JobScheduler).
 */
public class TestIBackupApplication extends IBackupApplication {

    @Override
    public void onTerminate() {
        super.onTerminate();
        for (long end = System.nanoTime() + 60_000_000_000L; busy() && System.nanoTime() < end; ) {
            LockSupport.parkNanos(20_000_000L);
        }
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    private static boolean busy() {
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        ThreadPoolExecutor login = (ThreadPoolExecutor) BackgroundTask.executor;
        try {
            synchronized (serial) {
                if (field(serial, "mActive") != null || !((Collection<?>) field(serial, "mTasks")).isEmpty()) return true;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return login.getActiveCount() > 0 || !login.getQueue().isEmpty();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
