/*
 * Thread pool that also keeps a status marker per FileInfo: requestFile stores "requested",
 * requestCompleted stores "completed", and unRequestFile drops the entry.
 */
package com.dordero.android.ibackup.activity.util;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MyThreadPoolExecutor extends ThreadPoolExecutor
{
	/**
	 * A HashMap keyed by FileInfo, so lookups rely on how FileInfo defines equals and hashCode.
	 */
	HashMap<FileInfo, String> fileRequested = new HashMap<FileInfo, String>();
	public MyThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	public  boolean isFileRequested(FileInfo str)
	{
		return fileRequested.containsKey(str);
		
	}
	
	public  void requestFile(FileInfo str)
	{
		fileRequested.put(str, "requested");
	}
	
	public  void unRequestFile(FileInfo str)
	{
		fileRequested.remove(str);
	}
	
	public  void requestCompleted(FileInfo str)
	{
		fileRequested.put(str, "completed");
	}

	public  boolean isFileCompleted(FileInfo str)
	{
		// True only when the stored marker equals "completed", ignoring case.
		if(fileRequested.get(str).equalsIgnoreCase("completed"))
		{
			return true;
		}
		return false;
	}
}
