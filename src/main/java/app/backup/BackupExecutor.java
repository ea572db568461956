/*
 * A ThreadPoolExecutor that passes its pool sizes, keep-alive time and work queue straight to the
 * superclass, and adds a package-visible map from RestoreItem to label strings.
 */
package app.backup;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackupExecutor extends ThreadPoolExecutor	{

	HashMap <RestoreItem, String> keyLabels =new HashMap<RestoreItem, String>();
	public BackupExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);

	}

}
