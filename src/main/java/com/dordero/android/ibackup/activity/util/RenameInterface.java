package com.dordero.android.ibackup.activity.util;

/**
 * Interface with call back methods
 *
 */
public interface RenameInterface {
	
	public void onTaskRenameCompleted();

	public void showProgressForRenameTask();
}
