package app.backup;

import java.util.ArrayList;

import com.dordero.android.ibackup.activity.DeviceInfo;

/**
 * Callbacks for a finished share and for a received device list.
 */
public interface ShareCallback2 {
public void onShareFinished(String location, String status, boolean remove);
public void onDeviceListReceived(ArrayList<DeviceInfo> arrayList,
		final String returnKey);

}
