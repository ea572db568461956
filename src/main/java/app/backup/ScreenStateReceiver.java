package app.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dordero.android.ibackup.activity.util.IBackupApplication;

/**
 * Registered by BaseActivity for SCREEN_ON/SCREEN_OFF: turning the screen off counts as the app
 * going to the background (IBackupApplication.debugMode), as leaving it does.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			IBackupApplication.debugMode = true;
		}
	}
}
