package app.backup;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * State and control of "back up all". Holds the wake and Wi-Fi locks that keep pending uploads
 * going with the screen off.
 */
public class BackupManager {

	private static PowerManager.WakeLock wakeLock;
	private static WifiManager.WifiLock wifiLock;

	/** Takes the CPU wake lock, and the Wi-Fi lock when Wi-Fi is up; a held lock is kept. */
	public static synchronized void acquireWakeLocks(Context context) {
		Context app = context.getApplicationContext();
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IBackup:backup");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
		if (Utility.isWifiConnected(app) && wifiLock == null) {
			WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock("IBackup:backup");
			wifiLock.setReferenceCounted(false);
		}
		if (wifiLock != null) {
			wifiLock.acquire();
		}
	}

	public static synchronized void releaseWakeLocks(Context context) {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
