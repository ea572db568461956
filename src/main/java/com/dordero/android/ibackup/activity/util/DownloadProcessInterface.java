/*
 * Callbacks for when a download process starts and the result string it ends with.
 */
package com.dordero.android.ibackup.activity.util;

public interface DownloadProcessInterface {

	public void onDownloadProcessStarted();

	public void onDownloadProcessCompleted(String result);

}
