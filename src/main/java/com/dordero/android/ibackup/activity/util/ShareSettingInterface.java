/*
 * Callback run when the share settings dialog closes, receiving the requested folder and file.
 */
package com.dordero.android.ibackup.activity.util;

public interface ShareSettingInterface {

	public void onShareSettingDilaogClosed(String requestedFolder,String requestedFile);
}
