package com.dordero.android.ibackup.activity.util;

/**
 * Callback for when an MD5 task has completed
 */
public interface Md5taskInterface {	
	/**
	 * Called once an MD5 task finishes; no result is passed back.
	 */
	public void onMD5TaskCompleted();
}
