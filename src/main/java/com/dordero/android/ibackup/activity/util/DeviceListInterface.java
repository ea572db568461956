/*
 * Callbacks for a device task: one delivers the DeviceRow list with the response text, the other
 * reports a link or unlink result.
 */
package com.dordero.android.ibackup.activity.util;

import com.dordero.android.ibackup.activity.DeviceRow;

import java.util.ArrayList;

public interface DeviceListInterface {
	
	 void DeviceListTaskCompleted(ArrayList<DeviceRow> dataList,String responseString);
	 
	 public void onLinkTaskCompleted(String messg, String key, boolean isLinking);
}
