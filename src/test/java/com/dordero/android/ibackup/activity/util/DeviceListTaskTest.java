package com.dordero.android.ibackup.activity.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The linked-device list of the account, fetched from the local server over HTTPS with the default trust. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTaskTest {

    private Context context;

    @Before
    public void signIn() {
        LocalServer.start();
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit()
                .putString("username", LocalServer.username()).putString("password", LocalServer.password()).commit();
    }

    @Test
    public void listsTheAccountsDevicesAndShowsTheServersRefusal() {
        DeviceListTask task = new DeviceListTask(context, null);
        assertEquals("SUCCESS", task.getRegisteredDevices());

        context.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).edit().putString("password", "wrong").commit();
        assertEquals("INVALID PASSWORD", new DeviceListTask(context, null).getRegisteredDevices());
    }
}
