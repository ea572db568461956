package app.backup;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Base of the app's background tasks: android.os.AsyncTask (SERIAL_EXECUTOR and
 * THREAD_POOL_EXECUTOR come from it) with the executors the tasks are started on.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/** Parallel pool for network tasks. */
	public static final Executor EXECUTOR = THREAD_POOL_EXECUTOR;
	public static final Executor PARALLEL_EXECUTOR = THREAD_POOL_EXECUTOR;
	/** AsyncTask's default: one task at a time. */
	public static final Executor DEFAULT_EXECUTOR = SERIAL_EXECUTOR;
	/** Two threads, for login and image loads, apart from the shared pool. */
	public static final Executor executor = Executors.newFixedThreadPool(2);
}
