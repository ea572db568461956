/*
 * Declares callbacks reporting a failed share, or shared items as DeviceRow lists with a return
 * key.
 */
package app.backup;

import java.util.ArrayList;

import com.dordero.android.ibackup.activity.DeviceRow;

public interface ShareCallback2 {
public void onShareFailed(String location, String status, boolean remove);
public void onItemsShared(ArrayList<DeviceRow> arrayList,
		final String returnKey);

}
