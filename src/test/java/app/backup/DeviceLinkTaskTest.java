package app.backup;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dordero.android.ibackup.activity.DeviceRow;

import java.util.ArrayList;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The linked-devices screen's tasks hand the server's refusal on to the screen, which shows it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTaskTest implements ShareCallback2 {

    private String reported;

    @Before
    public void signInWithAnOldPassword() {
        LocalServer.start();
        AppPreferences.getPreferences().edit().putString("username", LocalServer.username())
                .putString("password", "an-old-password").commit();
    }

    @Override
    public void onShareFailed(String deviceId, String message, boolean notify) {
        reported = message;
    }

    @Override
    public void onItemsShared(ArrayList<DeviceRow> devices, String message) {
        reported = message;
    }

    @Test
    public void theServersRefusalReachesTheScreen() {
        Context context = RuntimeEnvironment.getApplication();
        new DeviceLinkTask(context, "pc-7", "", false, this, "0", false, "ibackup").run();
        assertEquals("INVALID PASSWORD", reported);

        DeviceListTask list = new DeviceListTask(context, this);
        list.onPostExecute(list.doInBackground());
        assertEquals("INVALID PASSWORD", reported);
    }
}
