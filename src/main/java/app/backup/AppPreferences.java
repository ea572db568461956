package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.ibackup.activity.util.IBackupApplication;

/**
 * The app's main preference file, "IBackupPrefFile" (the file the older screens open with
 * getSharedPreferences("IBackupPrefFile", 0): same keys). Logging out clears it.
 */
public class AppPreferences {

	public static final String PREF_FILE = "IBackupPrefFile";

	public static SharedPreferences getPreferences() {
		return IBackupApplication.getInstance().getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	}
}
