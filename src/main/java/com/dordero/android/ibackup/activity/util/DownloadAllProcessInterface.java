/*
 * Callback that receives the result string of a download-all process.
 */
package com.dordero.android.ibackup.activity.util;

public interface DownloadAllProcessInterface {

	public void onDownloadAllProcessCompleted(String result);

}
