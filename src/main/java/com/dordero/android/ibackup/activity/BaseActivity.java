/*
 * Base screen for the app's activities that decides, through static flags shared by all
 * subclasses, whether to show the passcode screen when the user comes back. Each onCreate variant
 * starts the Glide setup task, begins a transfer, registers a screen-state receiver and sets
 * myCon. onResume links with act_name and onPause unlinks. startActivity and
 * startActivityForResult mark a launch as internal (startActivityCalled) or lock-worthy
 * (checkLock), and validateOnStop turns this into checkLock on pause. onStop may set debugMode,
 * and the next onResume shows LockActivity when checkLock and debugMode are both true, then clears
 * debugMode.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.backup.AppPreferences;
import app.backup.ScreenStateReceiver;
import app.backup.Utility;

import com.dordero.android.ibackup.activity.upload.AutoCameraEventReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.util.IBackupApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import network.SslClientFactory;
import com.bumptech.glide.load.model.GlideUrl;
import okhttp3.OkHttpClient;
import com.google.android.gms.security.ProviderInstaller;

import java.io.InputStream;

public class BaseActivity extends AppCompatActivity {

	/**
	 * These flags are static, so one screen's pause decides whether the next screen's resume
	 * locks.
	 */
	public static boolean isMenuOpened = false;
	public static boolean isBackPressed = false;
	public static boolean validated = false;
	public static boolean checkLock = false;
	public static Context myCon;
	String act_name;
	BroadcastReceiver mReceiver;

	public static boolean isWindowFocused = false;
	boolean isWindowFocuscalled = false;
	private ImageLoaderInitTask okHttpClientSSL = null;
	boolean startActivityCalled = false;

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Off the main thread and only while the network is available, it registers an OkHttp loader
	 * with Glide, built on the client from SslClientFactory; any exception is only printed.
	 */
	private class ImageLoaderInitTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			try {
				if (Utility.isNetworkAvailable(getApplicationContext())) {
					OkHttpClient client = SslClientFactory
							.create(getApplicationContext());
					Glide.get(getApplicationContext()).register(
							GlideUrl.class, InputStream.class,
							new OkHttpUrlLoader.Factory(client));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			okHttpClientSSL = new ImageLoaderInitTask();
			// THREAD_POOL_EXECUTOR runs the task in parallel rather than queueing it on the serial
			// default executor.
			okHttpClientSSL.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
		}
		IBackupApplication.beginTransfer();

		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenStateReceiver();
		// Registered on the application context, the same one onDestroy unregisters from.
		Utility.registerReceiverCompat(getApplicationContext(), mReceiver,
				theFilter);
		updateAndroidSecurityProvider(this);
		runStrictmode();

		myCon = getApplicationContext();
		
	}

	/**
	 * Both exception types from ProviderInstaller.installIfNeeded are ignored, so activity creation continues either way.
	 */
	private void updateAndroidSecurityProvider(Activity callingActivity) {
		try {
			ProviderInstaller.installIfNeeded(this);
		} catch (GooglePlayServicesRepairableException e) {
		} catch (GooglePlayServicesNotAvailableException e) {
		}
	}

	/**
	 * Like onCreate(Bundle), but stores actName for onResume's link call, and a failure starting
	 * the task is not caught.
	 */
	protected void onCreate(Bundle savedInstanceState, String actName) {
		super.onCreate(savedInstanceState);

		okHttpClientSSL = new ImageLoaderInitTask();
		okHttpClientSSL.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		this.act_name = actName;
		IBackupApplication.beginTransfer();

		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenStateReceiver();

		Utility.registerReceiverCompat(getApplicationContext(), mReceiver,
				theFilter);
		updateAndroidSecurityProvider(this);
		runStrictmode();

		myCon = getApplicationContext();
	}

	/**
	 * Like the two-argument variant, but myCon takes the given context instead of the application
	 * context.
	 */
	protected void onCreate(Bundle savedInstanceState, String actName,
			Context myCon) {
		super.onCreate(savedInstanceState);

		okHttpClientSSL = new ImageLoaderInitTask();
		okHttpClientSSL.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		this.act_name = actName;
		IBackupApplication.beginTransfer();

		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenStateReceiver();
		BaseActivity.myCon = myCon;
		Utility.registerReceiverCompat(getApplicationContext(), mReceiver,
				theFilter);
		updateAndroidSecurityProvider(this);
		runStrictmode();
	}

	protected void onResume() {
		super.onResume();

		// Back from the background (not from one of the app's own screens): the passcode is asked.
		if (checkLock && IBackupApplication.debugMode) {
			goToLockScreen();
		}
		// Must run after the lock check because it clears debugMode; run first, the check above
		// could never be true.
		applicationWillEnterForeground();

		// Runs link on its own thread; act_name is null when the one-argument onCreate was used.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				IBackupApplication.link(getApplicationContext(), act_name);
			}
		});

		thread.start();

		// On API 24 and above the job is scheduled only when none is pending, so a resume does not
		// add a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			AutoCameraEventReceiverForNougatAndAbove forNougatAndroid = new AutoCameraEventReceiverForNougatAndAbove();
			if(forNougatAndroid.hasPendingJob(getApplicationContext()) == false)
				forNougatAndroid.scheduleJob(getApplicationContext());
		}
	}

	public boolean isStartActivityCalled() {
		return startActivityCalled;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reset when the started screen returns, so this screen's next pause is judged afresh by
		// validateOnStop.
		startActivityCalled = false;
	}

	protected void onPause() {
		super.onPause();

		IBackupApplication.unlink(getApplicationContext());

		validateOnStop();
	}

	protected void onDestroy() {
		super.onDestroy();

		if (mReceiver != null) {
			getApplicationContext().unregisterReceiver(mReceiver);
			// Nulling the field makes any later onDestroy skip the unregister.
			mReceiver = null;
		}
		IBackupApplication.endTransfer();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();

		// Only screens other than these mark the app as gone to the background
		if (getTopActivity().contains("Settings")) {

		} else if (getTopActivity().contains("ContactActivity")) {

		} else if (getTopActivity().contains("CalendarActivity")) {

		} else if (getTopActivity().contains("CallLogActivity")) {

		} else if (getTopActivity().contains("MySMSActivity")) {

		} else if (getTopActivity().contains("ShareHistoryListActivity")) {

		} else {
			applicationdidenterbackground();
		}
		IBackupApplication.initStorage(getApplicationContext());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Back is routed through onBackPressed and reported as handled; other keys go to super.
			// Any exception is logged and the key is reported as handled.
			if (keyCode == KeyEvent.KEYCODE_BACK) {

				onBackPressed();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	@Override
	public void onBackPressed() {

		// On the dashboard, Back clears startActivityCalled, so validateOnStop sets checkLock
		// unless isBackPressed is still set; on other screens isBackPressed makes validateOnStop
		// leave checkLock as it was.
		if (act_name != null
				&& act_name.equalsIgnoreCase("com.dordero.android.ibackup.dashBoardActivity")) {
			startActivityCalled = false;
		} else {
			isBackPressed = true;
		}

		super.onBackPressed();
	}

	public void runStrictmode() {
	}

	private void applicationWillEnterForeground() {
		if (IBackupApplication.debugMode || IBackupApplication.enabled) {
			IBackupApplication.enabled = false;
			IBackupApplication.debugMode = false;
		}
	}

	public void applicationdidenterbackground() {
		// debugMode marks the app as backgrounded only when no window has focus;
		// onWindowFocusChanged forces isWindowFocused true after a Back press.
		if (!isWindowFocused) {
			IBackupApplication.debugMode = true;
			isWindowFocuscalled = false;
		}
	}

	/**
	 * A launch from this screen means no lock, a Back press keeps checkLock unchanged, and
	 * anything else, such as Home, sets checkLock. Example: starting an own screen sets
	 * startActivityCalled, so this pause sets checkLock false and that screen's resume skips
	 * LockActivity.
	 */
	void validateOnStop() {
		if (startActivityCalled) {
			checkLock = false;
			return;
		}

		if (isBackPressed) {
			return;
		}

		checkLock = true;
	}

	public void setisWindowFocusCalled(boolean isWindowFocus) {
		isWindowFocuscalled = isWindowFocus;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		isWindowFocused = hasFocus;

		// Losing focus after Back consumes the flag and keeps isWindowFocused true, so an onStop
		// after it does not set debugMode.
		if (isBackPressed && !hasFocus) {
			isBackPressed = false;
			isWindowFocused = true;
		}

		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void startActivity(Intent intent) {

		// The lock screen and the two help pages set checkLock, so returning from them can ask for
		// the passcode; any other target counts as in-app navigation.
		if (intent.toURI().contains("LockActivity") || intent.toURI().contains("iOS7-help/facebook-backup") || intent.toURI().contains("android-help/autocamera_upload")) {
			checkLock = true;
			startActivityCalled = false;

		} else {
			checkLock = false;
			startActivityCalled = true;
		}
		super.startActivity(intent);

	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {

		try {

			ComponentName componentName = intent.getComponent();
			// Implicit intent: a non-file ACTION_VIEW other than the two help pages is internal,
			// and anything else locks. A null action or data throws here, and the catch treats
			// that as lock-worthy too.
			if (componentName == null) {
				if (intent.getAction().equals(Intent.ACTION_VIEW)
						&& !intent.getData().toString().startsWith("file://")
						&& !intent.toURI().contains("android-help/facebook-backup")
						&& !intent.toURI().contains("android-help/autocamera_upload")) {
					checkLock = false;
					startActivityCalled = true;
				} else {
					checkLock = true;
					startActivityCalled = false;
				}

			} else {
				String currentActivityClass = componentName.getClassName();
	
				// Explicit targets in the app's package or ProxyAuth are internal, except
				// ExportActivity and LockActivity; classes from other packages lock.
				if (currentActivityClass.contains("com.dordero.android.ibackup")
						|| currentActivityClass
								.contains("com.facebook.katana.ProxyAuth")) {
	
					if (currentActivityClass
							.equalsIgnoreCase("com.dordero.android.ibackup.ExportActivity")) {
						checkLock = true;
						startActivityCalled = false;
					} else {
						if (intent.toURI().contains("LockActivity")) {
							checkLock = true;
							startActivityCalled = false;
						} else {
							checkLock = false;
							startActivityCalled = true;
						}
	
					}
	
				} else {
					checkLock = true;
					startActivityCalled = false;
				}
			}

		} catch (Exception e) {
			checkLock = true;
			startActivityCalled = false;
		}

		super.startActivityForResult(intent, requestCode);

	}

	// Get Top Activity Name

	String getTopActivity() {
		// onStop only checks whether this value contains certain screen names.
		return IBackupApplication.getLinkedAccount();

	}

	void goToLockScreen() {
		// Requires the "passcode" preference to be "y" in any case, defaulting to "n"; the launch
		// goes through this class's startActivity, which sets checkLock for LockActivity.
		if (AppPreferences.getPreferences().getString("passcode", "n").equalsIgnoreCase("y")) {
			startActivity(new Intent(this, LockActivity.class));
		}
	}
}
