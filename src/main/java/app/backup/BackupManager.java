package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.dordero.android.ibackup.activity.database.DbUploadInfo;

import java.util.ArrayList;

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

	// ==== part: browser ====
	// (what XmlResponseHandler's upload-queue mode calls, under the names the backup part points at
	// UtilityBackupAll: getUploadRunning -> getPhotoStatus, setRunningState -> setPhotoStatus,
	// saveUploadRecord -> insertDataToUploadTable_loader)

	private static boolean photoScanStopped = false;

	/** Set while the photo scan is told to stop queueing files. */
	public static void setRunningState(boolean stopped) {
		photoScanStopped = stopped;
	}

	public static boolean getUploadRunning() {
		return photoScanStopped;
	}

	/**
	 * Queues one file for upload: the 12 fields in order name, path, destination folder,
	 * orientation, size, status, date, back-up-all flag, mime flag, checksum, user, auto-upload.
	 */
	public static void saveUploadRecord(ArrayList<String> record, Context context) {
		ContentValues values = new ContentValues();
		values.put("uploadfilename", record.get(0));
		values.put("uploadfilepath", record.get(1));
		values.put("uploaddestpath", record.get(2));
		values.put("uploadfileornt", record.get(3));
		values.put("uploadfilesize", record.get(4));
		values.put("uploadstatus", record.get(5));
		values.put("uploaddatetime", record.get(6));
		values.put("isbackupall", record.get(7));
		values.put("uploadfilemime", record.get(8));
		values.put("uploadfilemd5", record.get(9));
		values.put("uploadusername", record.get(10));
		values.put("uploadautoupload", record.get(11));
		values.put("isphoto", Utility.isImageFile(record.get(0)) ? "1" : "0");
		try {
			new DbUploadInfo(context).insertUploadInfo(values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
