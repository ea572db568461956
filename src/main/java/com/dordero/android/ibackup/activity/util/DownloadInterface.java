/*
 * Callbacks for showing a dialog, reporting progress and delivering a download result.
 */
package com.dordero.android.ibackup.activity.util;

public interface DownloadInterface {
	public void showMyDialog();
	public void onDownloadTaskCompleted(String result);
	void setProgress(Integer progress);
}
