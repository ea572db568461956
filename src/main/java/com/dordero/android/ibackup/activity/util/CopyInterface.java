/*
 * Callback through which a copy operation reports that it has finished.
 */
package com.dordero.android.ibackup.activity.util;

public interface CopyInterface 
{
	public void onCopyTaskCompleted();
}
