/*
 * Application subclass that holds process-wide static state: a running flag, link status and
 * linked account, transfer and session flags, and the single instance. attachBaseContext installs
 * MultiDex. onCreate records the instance, checks the trusted IP when the username is valid and
 * the network is available, and takes wake locks when records are pending. onTerminate releases
 * the wake locks when nothing is pending and disables the SMS receiver when the app is the default
 * SMS app.
 */
package com.dordero.android.ibackup.activity.util;

import android.app.Application;
import android.content.Context;

import app.backup.AppPreferences;
import app.backup.BackupManager;
import app.backup.Utility;

import androidx.multidex.MultiDex;

public class IBackupApplication extends Application {

	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static IBackupApplication instance;
	public static String userName;
	public static boolean running = false;

	public static boolean enabled = true;
	private static boolean linked;
	static String linkedAccount;
	public static boolean debugMode = false;
	public static boolean isFileListOpen = false;
	private static boolean transferActive = false;
	private static boolean sessionActive = false;
	public static void beginTransfer() {
		transferActive = true;
	}
	public static void endTransfer() {
		transferActive = false;
	}

	public static void unlink(Context context) {
		linked = false;
	}
	/**
	 * Records the account, marks the app linked and clears the transfer flag.
	 */
	public static void link(Context context, String account){
		AppPreferences.getPreferences().getString("islinked", "").equalsIgnoreCase("y");
		linkedAccount = account;
		linked = true;
		endTransfer();
	}

	public static void initStorage(Context context) {
	}
	public static void startSession() {
		sessionActive = true;
	}

	public static void endSession() {
		sessionActive = false;
	}

	public synchronized static IBackupApplication getInstance() {
		return instance;
	}
	public static String getLinkedAccount() {
		// Callers get "" rather than null before any link.
		return (linkedAccount == null)
		? "" : linkedAccount;
	}

	public static boolean isLinked() {
		return linked;
	}

	public static void setUserName(String email) {
		userName = email;
	}

	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so the secondary dex files load before other classes are used.
        MultiDex.install(this);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		try {
			instance = this;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (Utility.isUsernameValid(getApplicationContext()) && Utility.isNetworkAvailable(getApplicationContext())) {
			Utility.checkTrustedIp(this.getApplicationContext());
		}

		Context context = getApplicationContext();
		// Wake locks are taken only when records are still pending.
		if(Utility.countPendingRecords(context) != 0) {
			BackupManager.acquireWakeLocks(context);
		}
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated environments, not on production devices.
		running = false;
		Context context = getApplicationContext();
		// Wake locks are released only when no records remain pending.
		if(Utility.countPendingRecords(context) == 0) {
			BackupManager.releaseWakeLocks(context);
		}
		if(!running && Utility.isDefaultSmsApp(context)) {
			Utility.disableSmsReceiver(context);
		}
		super.onTerminate();
	}
}
