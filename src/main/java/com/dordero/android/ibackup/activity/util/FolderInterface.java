/*
 * Callback pair a folder task uses: progress before work, completion after.
 */
package com.dordero.android.ibackup.activity.util;

public interface FolderInterface {
		
	public void showProgressForFolderTask();
	public void onTaskFolderCompleted();

}
