/*
 * Builds and drives the app's settings screen from a preference XML resource. It fills titles and
 * coloured summaries from two preference files: a global one for credentials, quota, plan and
 * account type, and a per-username one for upload method, video upload, schedule and battery
 * threshold. It then routes taps through onPreferenceClick and onClick. Network work runs off the
 * UI thread: GetQuotaTask, ChangePassTask and LoginTask are AsyncTasks, each posting a
 * form-encoded HTTPS POST and parsing the XML reply. Each reports back through a completion method
 * that reads the result from the task field. onResume re-evaluates storage, SMS-app and schedule
 * state on every return to the screen.
 */
package com.dordero.android.ibackup.activity.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Telephony;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.preference.PreferenceFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.ExportActivity;
import com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.ibackup.activity.ManageDeviceActivity;
import com.dordero.android.ibackup.activity.DialogFragmentHandler;
import com.dordero.android.ibackup.activity.MyHelpActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ScheduleBackupFragment;
import com.dordero.android.ibackup.activity.ScheduleBackupSettingsActivity;
import com.dordero.android.ibackup.activity.HomescreenActivity;
import com.dordero.android.ibackup.activity.UpgradeDialogFragment;
import com.dordero.android.ibackup.activity.util.AppLogger;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.SendNotificationTask;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import com.dordero.android.ibackup.activity.util.XMLParser;
import com.dordero.android.ibackup.activity.workmanager.UtilityWorkManager;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

/**
 * Acts as its own click listener for preference rows and plain views. It is also the callback
 * target for the token task, the upgrade confirmation dialog and the export dialog, so those
 * components call back into this instance.
 */
public class SettingsPreferenceFragment extends PreferenceFragment implements
		View.OnClickListener, GetTokenTask.GetTokenTaskInterface,
		UpgradeDialogFragment.ConfirmationDialogFragmentInterface,
		ExportDialogFragment.ExportInterface, Preference.OnPreferenceClickListener {

	/**
	 * Created lazily in showSchedulebackupDialog; only its isFirstTime flag is read there, to
	 * decide whether to launch the schedule settings screen.
	 */
	ScheduleBackupSettingsActivity schedulerSelective = null;
	private String acctype = "";
	private boolean isAcctUpgraded = false;
	private boolean isscheduleselected = false;
	/**
	 * Per-username preference file, opened once in onCreateView; doOperationsOnResume reads its
	 * "Save Clicked" flag from a worker thread.
	 */
	private SharedPreferences settings_new;
	String uploadquality = null;

	private ChangePassTask changePassTask;
	private LoginTask loginTask;
	private ProgressDialog progressDialog;
	private ClearableEditText edit_oldPassword, edit_newPassword,
			edit_confirmPassword;
	private CheckBox checkBox_Cellular;
	private RadioGroup selectedPlan;
	private RadioButton radioButtonOne, radioButtonTwo;
	/**
	 * Global preference file holding username, password, quota, plan type and account type;
	 * onPreferenceClick re-reads "accounttype" from it on each tap.
	 */
	private SharedPreferences settings;
	CheckBoxPreference cellularData;
	CheckBoxPreference autoCameraSettings;
	GetTokenTask getTokenTask;

	private String ibackupPlan = "";
	private Preference plan = null;

	Button cancelButton, okButton;
	PreferenceCategory category;
	private String SyncTotalSpace, syncUsedSpace;
	Preference appversion;
	Preference reportproblem;
	Preference help;
	Preference rateus;
	Preference refer;
	Preference uplquality;
	Preference username;
	Preference idriveQuota;
	Preference downloadpath;
	Preference schedulebackup;
	Preference logout;
	private Preference batterycheck;

	Preference changepassword;
	private String appVersion;

	/**
	 * Gates the upload-database cleanup in showSchedulebackupDialog; while false, each tap on
	 * Schedule Backup deletes the three upload queue entries.
	 */
	Boolean isbackupnowclicked = false;
	boolean startActivityCalled = false;
	private boolean openMailIntent = false;
	boolean schedulecancelled = false;

	private String totalQuota = "";
	private String usedQuota = "";
	private String accountType = "";

	private String versionName;

	private String videoBackupStatus = "";

	private Activity activity;
	private Context mContext;
	/**
	 * Day name to Calendar.DAY_OF_WEEK number; filled by initialiseDaymap before getDayToDisplay
	 * and getKey use it.
	 */
	HashMap<String, Integer> dayMap = new HashMap<String, Integer>();
	public boolean issuccess = false;
	/**
	 * Set to true on the UI thread once a saved schedule summary has been shown.
	 */
	public boolean reschedule = false;
	Preference UpgradeAccount;
	PreferenceCategory category_restore;
	PreferenceCategory category_security;

	PreferenceCategory category2;
	PreferenceCategory category3;

	Preference defaultSmsApp;

	private String totalspace;
	private String usedspace;

	/**
	 * Token from the last successful token request, reused by gotoWebLogin.
	 */
	String strOldAccountToken;

	public SettingsPreferenceFragment() {

	}

	/**
	 * The context given here is replaced in onAttach by the activity's application context, so
	 * after attachment every preference lookup uses the application context.
	 */
	public SettingsPreferenceFragment(Context mContext) {
		this.mContext = mContext;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	/**
	 * Keeps the hosting activity for gotoUpgradePage, which needs its PackageManager and starts
	 * the chooser from it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		mContext = activity.getApplicationContext();

	}

	/**
	 * Builds the whole screen synchronously from cached preferences, so nothing waits on the
	 * network; onResume later refreshes the quota from the server. The XML must be added before
	 * any findPreference call, or every lookup returns null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		addPreferencesFromResource(R.xml.preferences);

		category = (PreferenceCategory) findPreference("main");
		category_restore = (PreferenceCategory) findPreference("restore");
		category_security = (PreferenceCategory) findPreference("Security");

		// The global file; quota, plan and account type shown below all come from values an
		// earlier login or quota call saved here.
		settings = mContext.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);

		settings_new = mContext.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext),
				Context.MODE_PRIVATE);

		username = findPreference("username");
		idriveQuota = findPreference("Idrivequota");
		appversion = findPreference("appversion");
		reportproblem = findPreference("reportproblem");
		help = findPreference("help");
		rateus = findPreference("rateus");

		downloadpath = findPreference("downloadpath");

		uplquality = findPreference("uplquality");
		batterycheck = findPreference("batterycheck");

		logout = findPreference("logout");
		schedulebackup = findPreference("schedulebackup");
		defaultSmsApp = (Preference) findPreference("defaultsms");

		cellularData = (CheckBoxPreference) findPreference("cellular_data");
		autoCameraSettings = (CheckBoxPreference) findPreference("autocamera_settings");

		changepassword = findPreference("Change_pwd");

		plan = (Preference) findPreference("Plan");

		
		// An empty plan type means no plan has been saved yet; the summary then shows the
		// free-plan label.
		ibackupPlan = settings.getString("plantype", "");
		if (ibackupPlan.equals("")) {
			ibackupPlan = "IBackup Free";
		}

		UpgradeAccount = findPreference("upgrade_account");
		totalQuota = settings.getString("totalquota", "");
		usedQuota = settings.getString("usedquota", "");
		
		
		// With no cached quota the summary waits with "Loading..." until onQuotaTaskCompleted
		// fills it.
		if (totalQuota.equals("")) {
			setSummaryText(idriveQuota, "Loading...",
					SUMMARY_DEFAULT_COLOR);

			// Any plan name containing "Unlimited" hides the upgrade row, both here and after a
			// quota refresh.
			if (ibackupPlan.indexOf("Unlimited") != -1)
				category.removePreference(UpgradeAccount);
		} else {
			// Cached quotas are raw strings turned into display sizes; for example, an unlimited
			// plan shows "<used> Used Space", any other plan "<used> of <total>".
			totalspace = Utility.getFileSizeForSettings(totalQuota);
			usedspace = Utility.getFileSizeForSettings(usedQuota);

			if (ibackupPlan.indexOf("Unlimited") != -1) {
				setSummaryText(
						idriveQuota,
						usedspace
								+ " Used Space",
						SUMMARY_DEFAULT_COLOR);
				category.removePreference(UpgradeAccount);
			} else {
				setSummaryText(idriveQuota, usedspace + " of "
						+ totalspace, SUMMARY_DEFAULT_COLOR);
			}
		}
		acctype = settings.getString("accounttype", acctype);

		accountType = settings.getString("accounttype", accountType);
		// Evaluates account-type codes but only looks up the main category, so no preference
		// changes here.
		if (!accountType.equalsIgnoreCase("F")
				&& !accountType.equalsIgnoreCase("YMOB")
				&& (accountType.equalsIgnoreCase("S")
						|| accountType.equalsIgnoreCase("FB")
						|| accountType.equalsIgnoreCase("YB"))) {
			PreferenceCategory category = (PreferenceCategory) findPreference("main");
		}

		if (reschedule == false) {
			Preference cancelrow = findPreference("schedule_cancel");
		}
		// Used later as the version line in the problem report built by generateContent.
		appVersion = Utility.getVersionName(mContext);

		// load the total quota and used quota
		totalQuota = settings.getString("totalquota", "");
		usedQuota = settings.getString("usedquota", "");

		Boolean isAutocameraChecked = settings_new.getBoolean(
				"Autocameraupload", false);

		String strDatabase = settings_new.getString("UploadMethod", "");
		PackageInfo pInfo = null;

		// Reads the installed package's versionName for the Application Version summary.
		try {
			pInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		versionName = pInfo.versionName;
		
		// Titles are set in code rather than taken from XML so each gets its colour span;
		// disabled-looking rows such as Username, Quota and Plan use the paler title colour.
		setTitleText(username, "Username", TITLE_DISABLE_DEFAULT_COLOR);
		setTitleText(appversion,
				"Application Version", TITLE_DEFAULT_COLOR);
		setTitleText(idriveQuota, "IBackup Quota",
				TITLE_DISABLE_DEFAULT_COLOR);
		setTitleText(plan, "Plan", TITLE_DISABLE_DEFAULT_COLOR);
		setTitleText(reportproblem, "Report Problem",
				TITLE_DEFAULT_COLOR);
		setTitleText(help, "Help", TITLE_DEFAULT_COLOR);
		setTitleText(rateus, "Rate Us", TITLE_DEFAULT_COLOR);
		setTitleText(downloadpath, "Restore Location",
				TITLE_DEFAULT_COLOR);
		setTitleText(uplquality,
				"Upload Photo Quality", TITLE_DEFAULT_COLOR);
		setTitleText(logout, "Logout", TITLE_DEFAULT_COLOR);
		setTitleText(changepassword, "Change Password",
				TITLE_DEFAULT_COLOR);
		setTitleText(cellularData, "Use Cellular Data",
				TITLE_DEFAULT_COLOR);
		setTitleText(autoCameraSettings, "Include Video",
				TITLE_DEFAULT_COLOR);
		setTitleText(UpgradeAccount, "Upgrade Account",
				TITLE_DEFAULT_COLOR);
		setTitleText(defaultSmsApp, "SMS settings",
				TITLE_DEFAULT_COLOR);
		setTitleText(schedulebackup, "Schedule Backup",
				TITLE_DEFAULT_COLOR);
		setTitleText(batterycheck,
				getResources().getString(R.string.battery_saver),
				TITLE_DEFAULT_COLOR);

		setSummaryText(username,
				settings.getString("username", ""),
				SUMMARY_DEFAULT_COLOR);
		setSummaryText(schedulebackup, "No backup scheduled ",
				SUMMARY_DEFAULT_COLOR);
		setSummaryText(appversion, versionName, SUMMARY_DEFAULT_COLOR);

		setSummaryText(plan, ibackupPlan, SUMMARY_DEFAULT_COLOR);

		// Shadows the field with a per-username file of the same name; the download path, upload
		// quality and later values are read from it.
		Context mContext = this.mContext;
		SharedPreferences settings = mContext.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext),
				Context.MODE_PRIVATE);
		String folderPath = settings.getString("downloadpath", null);

		// Accounts of this exact type get a blank quality summary. The block that follows runs for
		// every account type, so a null, "good" or "original" value then overwrites that summary.
		if (acctype.equalsIgnoreCase("4.99c plan user")) {
			setSummaryText(uplquality, "", SUMMARY_DEFAULT_COLOR);
		} else {
			uploadquality = settings.getString("uploadquality", null);
			if (uploadquality == null) {
				setSummaryText(uplquality,
						"Good quality selected", SUMMARY_DEFAULT_COLOR);
			} else if (uploadquality.equalsIgnoreCase("good")) {
				setSummaryText(uplquality,
						"Good quality selected", SUMMARY_DEFAULT_COLOR);
			}
		}

		// Maps the stored quality: null and "good" both show the good-quality text, "original" the
		// original text, and any other value leaves the earlier summary.
		uploadquality = settings.getString("uploadquality", null);
		if (uploadquality == null) {
			setSummaryText(uplquality, "Good quality selected",
					SUMMARY_DEFAULT_COLOR);
		} else if (uploadquality.equalsIgnoreCase("good")) {
			setSummaryText(uplquality, "Good quality selected",
					SUMMARY_DEFAULT_COLOR);
		} else if (uploadquality.equalsIgnoreCase("original")) {
			setSummaryText(uplquality, "Original selected",
					SUMMARY_DEFAULT_COLOR);
		}

		// No saved path asks the user to choose one; with a path, the "intextmemory" flag picks
		// the internal or external wording, and any other value, including its default "0", falls
		// back to the prompt.
		if (folderPath == null) {
			setSummaryText(downloadpath,
					"Select location for downloads", SUMMARY_DEFAULT_COLOR);
		} else {
			String extOrIntMemType = settings.getString("intextmemory", String.valueOf(0));
			
			if (extOrIntMemType.equalsIgnoreCase("int")) {
				setSummaryText(downloadpath,
						"Internal Memory selected, tap to change", SUMMARY_DEFAULT_COLOR);
			} else if (extOrIntMemType.equalsIgnoreCase("ext")) {
				setSummaryText(downloadpath,
						"External Memory selected, tap to change", SUMMARY_DEFAULT_COLOR);
			} else {
				setSummaryText(downloadpath,
						"Select location for downloads", SUMMARY_DEFAULT_COLOR);
			}
			

		}

		Context ctx = this.mContext;
		SharedPreferences pref = ctx
				.getSharedPreferences(Utility
						.getPreferenceNameWithUsername(ctx),
						Context.MODE_PRIVATE);
		// Battery threshold in percent with 20 as the default. Both branches build the same text,
		// a number followed by the tap-to-change string, such as "20" plus that suffix.
		int percentage = pref.getInt("battercheckpref", 20);

		if (percentage == 20) {
			setSummaryText(batterycheck,
					"" + 20 + this.mContext.getResources().getString(R.string.tap_to_change),
					SUMMARY_DEFAULT_COLOR);
		} else {
			setSummaryText(batterycheck, percentage
							+ getResources().getString(R.string.tap_to_change),
					SUMMARY_DEFAULT_COLOR);
		}

		// preference to check clicks on preference
		appversion.setOnPreferenceClickListener(this);
		// Every listed row routes to onPreferenceClick, which dispatches on the preference key.
		help.setOnPreferenceClickListener(this);
		reportproblem.setOnPreferenceClickListener(this);
		rateus.setOnPreferenceClickListener(this);
		schedulebackup.setOnPreferenceClickListener(this);
		downloadpath.setOnPreferenceClickListener(this);
		uplquality.setOnPreferenceClickListener(this);
		logout.setOnPreferenceClickListener(this);
		changepassword.setOnPreferenceClickListener(this);

		cellularData.setOnPreferenceClickListener(this);
		autoCameraSettings.setOnPreferenceClickListener(this);
		UpgradeAccount.setOnPreferenceClickListener(this);
		defaultSmsApp.setOnPreferenceClickListener(this);
		batterycheck.setOnPreferenceClickListener(this);

		// Devices without SIM support lose the cellular-data row, since the upload-method choice
		// only matters with mobile data.
		boolean neverSim = Utility.whetherDeviceSupportsSim(mContext);
		if (neverSim == false) {
			CheckBoxPreference cellularPref = (CheckBoxPreference) findPreference("cellular_data");

			PreferenceCategory mainCategory = (PreferenceCategory) findPreference("main");
			mainCategory.removePreference(cellularPref);

		}

		// The checkbox state follows the stored "UploadMethod" string, not the XML default.
		setCheckBox();

		Context ctx1 = this.mContext;
		SharedPreferences pref1 = ctx1
				.getSharedPreferences(Utility
						.getPreferenceNameWithUsername(ctx1),
						Context.MODE_PRIVATE);
		// Video upload is on only when the stored value is "enable" in any case; a missing value
		// leaves the box unchecked.
		videoBackupStatus = pref1.getString("UploadVideo", "");

		if (videoBackupStatus.equalsIgnoreCase("enable")) {
			autoCameraSettings.setChecked(true);
		} else
			autoCameraSettings.setChecked(false);

		if (acctype.equals("") || !acctype.equalsIgnoreCase("F")
				|| !acctype.equals("") && acctype.equalsIgnoreCase("FB")) {
		}

		// Lets the base fragment build the list view for the preferences loaded above.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private boolean setUpInAppPurchase() {

		return issuccess;

	}

	/**
	 * Sends the stored username and password through LoginTask; the result arrives in
	 * onLoginTaskCompleted.
	 */
	private void upgradeAccount() {
		SharedPreferences settings = mContext.getApplicationContext()
				.getSharedPreferences("IBackupPrefFile",
						Context.MODE_PRIVATE);
		String strUserName = settings.getString("username", "");
		String strPwd = settings.getString("password", "");

		loginTask = new LoginTask(this);
		// API 14 and later use the thread pool so this task does not queue behind other AsyncTasks
		// on the serial executor.
		if (Build.VERSION.SDK_INT >= 14)
			loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					strUserName, strPwd);
		else
			loginTask.execute(strUserName, strPwd);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	/**
	 * Runs each time the screen returns to the foreground. It decides which restore row to show,
	 * starts a quota refresh when online, and hands the schedule summary work to a worker thread.
	 */
	@Override
	public void onResume() {
		super.onResume();

		String secondaryExternalStoragePath = "";
		try {
			Environment2.updateDevices();
			if (Environment2.getSecondaryExternalStorageState()
					.equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)) {
				File secondSdCardFile = Environment2
						.getSecondaryExternalStorageDirectory();
				secondaryExternalStoragePath = secondSdCardFile
						.getAbsolutePath();
			}
		} catch (NoSecondaryStorageException nsse) {
			nsse.printStackTrace();
		}

		// From API 19 the restore section holds the default-SMS row instead of the download path.
		// Without SIM support the whole restore category is removed from the root screen.
		if (Build.VERSION.SDK_INT >= 19) {
			category_restore.removePreference(downloadpath);
			if (Utility.whetherDeviceSupportsSim(mContext)) {
				category_restore.addPreference(defaultSmsApp);

				// check for default SMS App
				String defaultapp = Telephony.Sms.getDefaultSmsPackage(mContext);
				// The summary offers to switch back when this app already is the default SMS app,
				// or when no default is reported; otherwise it offers to make this app the default
				// for restoring messages.
				String packagename = mContext.getPackageName();

				if (defaultapp == null || defaultapp.equals(packagename)) {
					setSummaryText(defaultSmsApp, getResources().getString(R.string.mesg_revert_to_default), 
							SUMMARY_DEFAULT_COLOR);
				} else {
					setSummaryText(defaultSmsApp, getResources().getString(R.string.mesg_revert_to_restoresms), 
							SUMMARY_DEFAULT_COLOR);
				}

			} else {
				PreferenceScreen rootScreen = (PreferenceScreen) findPreference("preferencescreen");
				PreferenceCategory restoreCategory = (PreferenceCategory) findPreference("restore");
				if (restoreCategory != null)
					rootScreen.removePreference(restoreCategory);

			}
		} else {
			category_restore.removePreference(defaultSmsApp);
			// Before API 19 the download-path row appears only when a secondary card is mounted;
			// otherwise the restore category is dropped.
			if (!secondaryExternalStoragePath.equals("")) {
				category_restore.addPreference(downloadpath);
			} else {
				PreferenceScreen rootScreen = (PreferenceScreen) findPreference("preferencescreen");
				PreferenceCategory restoreCategory = (PreferenceCategory) rootScreen
						.findPreference("restore");
				if (restoreCategory != null)
					rootScreen.removePreference(restoreCategory);
			}
		}

		// Offline, the cached quota from onCreateView stays on screen and only a toast is shown.
		if (Utility.isOnline(mContext)) {
			getQuotaTask = new GetQuotaTask(this);
			if (Build.VERSION.SDK_INT >= 14)
				getQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				getQuotaTask.execute();
		} else {
			Utility.showToast(mContext, "No Internet Connection");
		}

		// Preference reads happen on this worker thread; every view change inside
		// doOperationsOnResume goes through runOnUiThread.
		Runnable fetchRunnable = new Runnable() {
			public void run() {

				doOperationsOnResume();
			}
		};
		new Thread(fetchRunnable).start();
	}

	/**
	 * Chooses the Schedule Backup summary from saved state, checking in order: a schedule already
	 * started (in progress, or no connection), a saved schedule whose frequency is not
	 * "noSchedule" (next-run text), and otherwise the cancelled state.
	 */
	public void doOperationsOnResume() {
		Context mContext = this.mContext;

		SharedPreferences settings = mContext.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(mContext),
				Context.MODE_PRIVATE);

		Context mainActivityContext = mContext;
		SharedPreferences settingsMainActivity = mainActivityContext
				.getSharedPreferences("IBackupPrefFile",
						Context.MODE_PRIVATE);
		// "started" in the global file means a scheduled run is under way; it takes priority over
		// any saved schedule.
		String scheduleStatus = settingsMainActivity.getString("schedulestatus",
				"");
		if (scheduleStatus.equalsIgnoreCase("started")) {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Utility.haveNetworkConnection(mContext)) {
						if(isAdded())
						setSummaryText(schedulebackup, mContext.getResources()
								.getString(R.string.SCHEDULEBACKUP_INPROGRESS),
								SUMMARY_DEFAULT_COLOR);
					} else {
						isscheduleselected = true;
						setSummaryText(schedulebackup, mContext.getResources()
								.getString(R.string.NO_INTERNET_CONNECTION),
								SUMMARY_DEFAULT_COLOR);
					}
				}

			});

		} else if (settings.getBoolean("Save Clicked", false)) {
			// The next-run text joins a three-letter day from getDayToDisplay with the stored
			// time, for example the next_backup string + "Fri" + " " + the saved time.
			if (!ScheduleBackupFragment.frequency.equals("noSchedule")) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isscheduleselected = true;
						setSummaryText(schedulebackup, mContext.getResources()
								.getString(R.string.next_backup)
								+ getDayToDisplay()
								+ " "
								+ getTimeFrequency(), SUMMARY_DEFAULT_COLOR);
						reschedule = true;
					}
				});
			}
		} else if (!settings_new.getBoolean("Save Clicked", false)) {
			// Reached only when no schedule is running and "Save Clicked" is false.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cancelScheduleBackup();
				}
			});

		}
	}
	

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Always clears the selection flag, but resets the summary only when the shared schedule
	 * frequency is "noSchedule"; other frequencies keep their text.
	 */
	public void cancelScheduleBackup() {

		isscheduleselected = false;
		if (ScheduleBackupFragment.frequency.equals("noSchedule")) {
			setSummaryText(schedulebackup, "No backup scheduled ",
					SUMMARY_DEFAULT_COLOR);
		}

	}

	/**
	 * Deletes all app data on a background thread. Message 0 is sent before the deletion so the
	 * UI-thread handler can show dialog 25 while it runs; message 1 marks the end.
	 */
	void logOutFromApp() {

		AppLogger.log(mContext, "Log Out from app called ");

		Runnable fetchRunnable = new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.obj = 0;
				fetchHandler.sendMessage(msg);

				Utility.deleteAlldata(mContext);

				msg = new Message();
				msg.obj = 1;
				fetchHandler.sendMessage(msg);
			}

		};

		new Thread(fetchRunnable).start();
	}

	/**
	 * Built when the fragment is created, so handleMessage runs on that thread's looper. It reacts
	 * only to obj 0 and ignores any other value, including the final 1.
	 */
	Handler fetchHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.obj must be an Integer; logOutFromApp always sends boxed 0 or 1.
			Integer percent = (Integer) msg.obj;
			if (percent.equals(0)) {

				showDialogFromFragment(25);
			}
		}
	};

	/**
	 * Expects a Bundle with a "result" string; a missing key makes getString return null and
	 * equalsIgnoreCase throws. It always unlocks orientation first, then refreshes account data on
	 * "SUCCESS".
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			stopOrientation(false);
			// On success it shows the congratulation, drops the promotion row, and
			// changepreference rewrites the account type and reloads the quota; on failure it only
			// asks hideUpgradeIcon with false, which leaves the row.
			if (msg.getData().getString("result").equalsIgnoreCase("SUCCESS")) {
				try {
					Toast.makeText(mContext,
							"Congratulations! Your account has been upgraded.",
							Toast.LENGTH_SHORT).show();
					hideUpgradeIcon(true);
					changepreference();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					hideUpgradeIcon(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Request codes: 200 is the request to become default SMS app, 201 the request to restore the
	 * saved default, and 4000 the export screen started by showReportProblem.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {

				setSummaryText(defaultSmsApp, getResources().getString(R.string.mesg_revert_to_default), 
						SUMMARY_DEFAULT_COLOR);

			} else {
				Utility.showToast(mContext, getResources().getString(R.string.mesg_revert_to_restoresms));
			}
		}
		// back from restore sms
		else if (requestCode == 201) {
			if (resultCode == Activity.RESULT_OK) {
				setSummaryText(defaultSmsApp, getResources().getString(R.string.mesg_revert_to_restoresms), 
						SUMMARY_DEFAULT_COLOR);
			}
		} else if (requestCode == 4000) {
			// The export screen returns the chosen mail component in data, and openMailIntent
			// targets that component with the report text built earlier.
			if (data != null && (openMailIntent == false || resultCode != 123)) {
				openMailIntent(content, data.getComponent());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each summary is wrapped in a SpannableString with one ForegroundColorSpan across its full
	 * length, since the summary colour comes from code and not from a theme.
	 */
	void setSummaryText(Preference preference, String result, int color) {

		SpannableString s = new SpannableString(result);
		s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
		preference.setSummary(s);

	}

	/**
	 * Null-safe for callers outside this class, which may call it before onCreateView has looked
	 * up the row.
	 */
	public void setSummaryTextUploadQuality(String summary, int color) {

		SpannableString s = new SpannableString(summary);
		s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);

		if (uplquality != null)
			uplquality.setSummary(s);

	}

	public void setSummaryTextDownloadPath(String summary, int color) {

		SpannableString s = new SpannableString(summary);
		s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);

		if (downloadpath != null)
			downloadpath.setSummary(s);

	}

	void setSyncSummaryText(Preference preference, String result, int color) {

		SpannableString s = new SpannableString(result);
		s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
		preference.setSummary(s);

	}

	void setTitleText(Preference preference, String result, int color) {

		SpannableString s = new SpannableString(result);
		s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
		preference.setTitle(s);

	}

	/**
	 * Concatenating with "" turns a null summary into the text "null" instead of failing.
	 */
	public void setSummaryTextBatterySaver(String summary, int color) {

		SpannableString s = new SpannableString("" + summary);
		s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);

		if (batterycheck != null)
			batterycheck.setSummary(s);
	}

	/**
	 * Instance fields, so they are set at construction and ready before onCreateView runs even
	 * though declared here.
	 */
	int TITLE_DEFAULT_COLOR = Color.parseColor("#" + "005da8");
	int TITLE_DISABLE_DEFAULT_COLOR = Color.parseColor("#" + "758baa");
	int SUMMARY_DEFAULT_COLOR = Color.parseColor("#" + "758baa");

	/**
	 * Cancels the network tasks so their callbacks never touch a destroyed fragment; a cancelled
	 * AsyncTask gets onCancelled instead of onPostExecute. The token task also loses its callback
	 * target.
	 */
	@Override
	public void onDestroy() {

		if (getQuotaTask != null) {
			getQuotaTask.cancel(true);
			getQuotaTask = null;
		}
		if (getTokenTask != null) {
			getTokenTask.cancel(true);
			getTokenTask.setActivity(null);
		}

		super.onDestroy();
	}

	/**
	 * Returns true when the tap is consumed. Schedule Backup returns false even though it acts, so
	 * the framework may also process it; unknown keys return false.
	 */
	@Override
	public boolean onPreferenceClick(Preference pref) {

		// Refreshed on every tap, since an upgrade may have rewritten the account type since the
		// screen was built.
		acctype = settings.getString("accounttype", acctype);

		String key = pref.getKey();

		if (key.equalsIgnoreCase("reportproblem")) {
			showReportProblem();
			return true;
		} else if (key.equalsIgnoreCase("rateus")) {
			showRateUs();
			return true;
		} else if (key.equalsIgnoreCase("downloadpath")) {
			changeDownloadPath();
			return true;
		} else if (key.equalsIgnoreCase("help")) {
			showHelp();
			return true;
		} else if (key.equalsIgnoreCase("logout")) {
			showlogoutConfirmDialog();
			return true;
		} else if (key.equalsIgnoreCase("schedulebackup")) {
			showSchedulebackupDialog();
			return false;
		} else if (key.equalsIgnoreCase("Change_pwd")) {
			// Only shows the no-connection toast; the password form itself is not opened from
			// here.
			if (!Utility.isOnline(mContext)) {
				Toast.makeText(mContext,
						Utility.getNoInternetErrorMessage(mContext),
						Toast.LENGTH_SHORT).show();
			}
			return true;
		} else if (key.equalsIgnoreCase("schedulecancel")) {
			return false;
		} else if (key.equalsIgnoreCase("upgradePromotion")) {
			return true;
		} else if (key.equalsIgnoreCase("upgrade_account")) {
			
			launchUpgradeAccountTask();
			return true;

		} else if (key.equalsIgnoreCase("activityreport")) {
			return false;
		} else if (key.equalsIgnoreCase("cellular_data")) {

			// For a CheckBoxPreference the framework flips the checked state before calling this
			// listener, so isChecked already holds the new value. Checked stores "wifi+data",
			// unchecked ends at "wifi".
			Context ctx1 = this.mContext;
			SharedPreferences pref1 = ctx1
					.getSharedPreferences(Utility
							.getPreferenceNameWithUsername(ctx1),
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref1.edit();

			String v = "";

			if (cellularData.isChecked()) {
				cellularData.setChecked(true);

				v = "wifi" + "+data";
				editor.putString("UploadMethod", v);
				editor.commit();

			} else {
				// Writes "wifi+data" and commits before writing "wifi", so the last committed
				// value when unchecked is "wifi".
				v = "wifi" + "+data";
				editor.putString("UploadMethod", v);
				editor.commit();

				v = "wifi";
				editor.putString("UploadMethod", v);
				editor.commit();

			}
			
			// After mobile data is enabled, uploads that were held back waiting for Wi-Fi get a
			// chance to start.
			if(cellularData.isChecked())
				UtilityWorkManager.checkForUploadNotStartedCase(mContext);

			Context context = this.mContext;

			// Queues the gallery upload job only if it is not already running, so a toggle does
			// not stack a second run; the job id is fixed.
			if (!Utility
					.isMyServiceRunning(
							context,
							"com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {

				Intent galleryUploadIntent = new Intent(
						context,
						GalleryFileUploadJobIntentService.class);
				GalleryFileUploadJobIntentService
						.enqueueWork(context, galleryUploadIntent, 5678910);

			}

			return true;
		} else if (key.equalsIgnoreCase("autocamera_settings")) {

			Context ctx1 = this.mContext;
			SharedPreferences pref1 = ctx1
					.getSharedPreferences(Utility
							.getPreferenceNameWithUsername(ctx1),
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref1.edit();

			String v = "";

			// Same pattern as cellular data: the box has already flipped, and the stored "enable"
			// or "disable" is what onCreateView reads back.
			if (autoCameraSettings.isChecked()) {
				autoCameraSettings.setChecked(true);
				v = "enable";
				editor.putString("UploadVideo", v);
				editor.commit();

			} else {
				autoCameraSettings.setChecked(false);
				v = "disable";
				editor.putString("UploadVideo", v);
				editor.commit();
			}

			return true;
		} else if (key.equalsIgnoreCase("getextraspace")) {
			return false;
		} else if (key.equalsIgnoreCase("managedevice")) {
			showManageDevice();
			return true;
		} else if (key.equalsIgnoreCase("passcode")) {
			return true;
		} else if (key.equalsIgnoreCase("uplquality")) {
			return true;

		} else if (key.equalsIgnoreCase("defaultsms")
				&& Build.VERSION.SDK_INT >= 19) {

			// Two-step swap of the default SMS app. When another app is the default, its package
			// is kept in a separate preference file that survives data deletion, and the system
			// asks to make this app the default (200). Otherwise the saved package is requested
			// back (201).
			String defaultapp = Telephony.Sms.getDefaultSmsPackage(this.mContext);
			SharedPreferences defaultSmsSharedPref = this.mContext
					.getSharedPreferences("IBackupPrefFileNeverdelete",
							Context.MODE_PRIVATE);
			String packagename = this.mContext.getApplicationContext().getPackageName();

			if (defaultapp != null && !defaultapp.equals(packagename)) {
				SharedPreferences.Editor defaultSmsSharedPrefEditor = defaultSmsSharedPref
						.edit();
				defaultSmsSharedPrefEditor.putString("defaultmessagingapp",
						defaultapp);
				defaultSmsSharedPrefEditor.commit();

				Intent intent = new Intent(
						Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(
						Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
						packagename);
				getActivity().startActivityForResult(intent, 200);

			} else {
				// Falls back to the current default package when nothing was saved.
				String restoreDefaultSMSApp = defaultSmsSharedPref.getString(
						"defaultmessagingapp", defaultapp);

				Intent intent2 = new Intent(
						Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent2.putExtra(
						Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
						restoreDefaultSMSApp);
				getActivity().startActivityForResult(intent2, 201);
			}
			return true;
		} else if (key.equalsIgnoreCase("batterycheck")) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing heavy while a scheduled run is started; it only explains why via a toast.
	 */
	private void showSchedulebackupDialog() {

		Context mainActivityContext = mContext;
		SharedPreferences settingsMainActivity = mainActivityContext
				.getSharedPreferences("IBackupPrefFile",
						Context.MODE_PRIVATE);
		String scheduleStatus = settingsMainActivity.getString("schedulestatus", "");

		if (scheduleStatus.equalsIgnoreCase("started") == false) {

			if (schedulerSelective == null) {

				schedulerSelective = new ScheduleBackupSettingsActivity();
			}

			// The selection flag goes along as an extra; the result for request 465 is not handled
			// in onActivityResult here.
			if (schedulerSelective.isFirstTime) {

				Intent scheduleintent = new Intent(mContext,
						ScheduleBackupSettingsActivity.class);

				scheduleintent.putExtra("ScheduleSelected", isscheduleselected);
				startActivityForResult(scheduleintent, 465);

			}
			// Clears three upload queue entries through UtilityBackupAll before a schedule is
			// edited, unless a backup-now click set the flag.
			if (isbackupnowclicked == false) {

				UtilityBackupAll.DeletefromUploadDB(mContext, "0", "3");
				UtilityBackupAll.DeletefromUploadDB(mContext, "1", "3");
				UtilityBackupAll.DeletefromUploadDB(mContext, "3", "3");

			}
		} else {

			if (!Utility.haveNetworkConnection(mContext)) {

				Utility.showToast(mContext, "No Internet Connection ");

			} else

				Utility.showToast(mContext,
						"Schedule Backup has already started");
		}
	}

	private void showManageDevice() {
		Intent intent = new Intent(mContext, ManageDeviceActivity.class);
		startActivity(intent);
	}

	/**
	 * Any stored value containing "data", such as "wifi+data", checks the box; an empty or "wifi"
	 * value clears it.
	 */
	private void setCheckBox() {
		Context ctx = this.mContext;
		SharedPreferences pref = ctx.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(ctx),
				Context.MODE_PRIVATE);
		String strBoolean = pref.getString("UploadMethod", "");

		if (strBoolean.contains("data")) {
			cellularData.setChecked(true);

		} else {
			cellularData.setChecked(false);

		}
	}

	/**
	 * Handles plain views from inflated layouts rather than preference rows; ids not listed are
	 * ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_but_ok:
			showPasswordDialog();
			break;
		case R.id.id_row_help:
			showHelp();
			break;
		case R.id.id_row_reportproblem:
			showReportProblem();
			break;
		case R.id.id_row_upgrade_acct:
			launchUpgradeAccountTask();
			break;
		// A plain CheckBox does not toggle itself when its row is tapped, so the state is flipped
		// here and the matching "wifi" or "wifi+data" is stored.
		case R.id.id_row_uploadnetwork:
			Context ctx = this.mContext;
			SharedPreferences pref1 = ctx
					.getSharedPreferences(Utility
							.getPreferenceNameWithUsername(ctx),
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref1.edit();

			String uploadMethod = "";

			if (checkBox_Cellular.isChecked()) {
				checkBox_Cellular.setChecked(false);

				uploadMethod = "wifi";
				editor.putString("UploadMethod", uploadMethod);
				editor.commit();

			} else {
				checkBox_Cellular.setChecked(true);
				uploadMethod = "wifi" + "+data";
				editor.putString("UploadMethod", uploadMethod);
				editor.commit();

			}
			break;

		default:
			break;
		}
	}

	/**
	 * Requests a one-time token with the "upgrade" argument; onGetTokenTaskCompleted opens the
	 * upgrade page with it.
	 */
	void launchUpgradeAccountTask() {
	    
	    getTokenTask = new GetTokenTask(mContext, this);
	    
	    if (Build.VERSION.SDK_INT >= 14) {
	        getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"upgrade");
	      } else {
	          getTokenTask.execute("upgrade");
	      }
	    
	}

	/**
	 * Validates the change-password form locally before any request. The blank checks come first,
	 * then the stored password, the allowed characters, length 4 to 20, difference from the old
	 * password, and the confirmation match, with one toast for the first failure.
	 */
	private void showPasswordDialog() {

		// Hides the soft keyboard first so the toast is not covered.
		InputMethodManager imm = (InputMethodManager) edit_confirmPassword
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				edit_confirmPassword.getApplicationWindowToken(), 0);

		final String strOldPassword = edit_oldPassword.getText().toString();
		final String strNewPassword = edit_newPassword.getText().toString();
		String strConfirmPassword = edit_confirmPassword.getText().toString();

		// The current password is checked against the locally stored one, so the form rejects a
		// wrong value without calling the server.
		String pwd = settings.getString("password", "");

		if (strOldPassword.trim().equals("")) {
			Utility.showToast(mContext, "Current Password cannot be blank");
		} else if (strNewPassword.trim().equals("")) {
			Utility.showToast(mContext, "New Password cannot be blank");
		} else if (strConfirmPassword.trim().equals("")) {
			Utility.showToast(mContext, "Confirm Password cannot be blank");
		} else if (!strOldPassword.equals(pwd)) {
			Utility.showToast(mContext, "Current Password is invalid");
		} else if (checkPassword(strNewPassword) == false) {
			Utility.showToast(mContext,
					"Password can only contain characters A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"");
		}

		else if ((strNewPassword.length() < 4)
				|| (strNewPassword.length() > 20)) {
			// For example "abc" fails here with length 3, while a 21-character password fails too.
			Utility.showToast(mContext, getActivity().getResources()
					 .getString(R.string.ERROR_PASSWORD_LENGTH));
		}

		else if (strNewPassword.equals(strOldPassword)) {
			Utility.showToast(mContext,
					"New password cannot be the same as current password");
		} else if (!strNewPassword.equals(strConfirmPassword)) {
			Utility.showToast(mContext,
					"Password and Confirm New Password should match");
		} 
		else {
			// The confirmation is passed as the new password; both are equal once the match check
			// above has passed.
			changePasswordTask(strOldPassword, strConfirmPassword);
		}
	}

	/**
	 * Whole-string match of the listed letters, digits and symbols; spaces and any character
	 * outside the class fail. The empty string matches, but blank input is rejected earlier.
	 */
	public final Pattern TEXT_PASSWORD_PATTERN = Pattern
			.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");

	boolean checkPassword(String pwd) {
		return TEXT_PASSWORD_PATTERN.matcher(pwd).matches();
	}

	void changePasswordTask(String oldPassword, String newPassword) {
		changePassTask = new ChangePassTask(this);
		if (Build.VERSION.SDK_INT >= 14)
			changePassTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					oldPassword, newPassword);
		else
			changePassTask.execute(oldPassword, newPassword);
	}

	/**
	 * Reads the result through the changePassTask field, so it must run after that task's
	 * onPostExecute. On "SUCCESS" a notification task is sent with its fixed arguments; any other
	 * text, such as a server error, is shown as is.
	 */
	public void onChangePasswordTaskCompleted() {
		String result = changePassTask.getResult();
		if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			Utility.showToast(mContext, "Your password has been changed.");
			new SendNotificationTask(mContext).execute("", "1202");
		} else {
			Utility.showToast(mContext, result);
		}
	}

	/**
	 * Holds its result in a field so the completion callback can read it on the UI thread after
	 * doInBackground.
	 */
	private class ChangePassTask extends AsyncTask<String, Void, Void> {
		private String changePwdResult;
		private SettingsPreferenceFragment activity;

		public ChangePassTask(SettingsPreferenceFragment activity) {
			this.activity = activity;
		}

		/**
		 * Shows progress dialog 7 while the request runs; onPostExecute dismisses it by the shared
		 * "dialog" tag.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			showDialogFromFragment(7);
		}

		@Override
		protected Void doInBackground(String... params) {
			setResult(changePassword(params[0], params[1]));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			removeDialog();
			if (activity != null) {
				onChangePasswordTaskCompleted();
			}
		}

		public void setResult(String changePwdResult) {
			this.changePwdResult = changePwdResult;
		}

		public String getResult() {
			return changePwdResult;
		}
	}

	/**
	 * Runs on the AsyncTask thread. It posts the change to the user's regional host and returns
	 * "SUCCESS", the server's error message, or a fixed text for protocol, I/O or other failures.
	 */
	private String changePassword(String oldPassword, String newPassword) {
		SharedPreferences settings = mContext.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		String strUserName = settings.getString("username", "");
		String user_location = settings.getString("user_location", "");

		String url = "https://" + user_location
				+ "/newibackup/appjsp/IBLiteEditPassword.jsp";

		// The private key is sent only when an encrypted key is stored; the decrypted value goes
		// into the form as "pvtkey".
		String encpwd = settings.getString("encpassword", "");
		String pvtKey = null;
		if (encpwd != null && !encpwd.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(mContext, encpwd);
		}

		String strResult = null, strErrorMessage = null;

		InputStream is = null;
		ByteArrayOutputStream baos = null;

		try {
			is = OpenHttpConnectionForPasswordChange(url, strUserName,
					oldPassword, newPassword, pvtKey);
			// Assumed successful until the reply says otherwise; an empty reply becomes "Server
			// not responding".
			strResult = "SUCCESS";
			if (is != null) {
				baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];

				int bytesRead = -1;
				// Reads the stream to the end in 8 KB chunks; read returns -1 at end of stream,
				// which ends the loop.
				while ((bytesRead = is.read(buffer)) >= 0) {
					baos.write(buffer, 0, bytesRead);
				}
				byte[] data = baos.toByteArray();
				String str = new String(data);

				if (str.trim().equals("")) {
					strResult = "Server not responding";
				} else {
					// A "SUCCESS" response with at least one result row saves the new password
					// locally, so later logins and quota calls use it.
					XMLParser myParser = new XMLParser(18, mContext);
					myParser.parseDocument(str);

					if (myParser.getResponse().equals("SUCCESS")) {
						ArrayList<Hashtable<String, String>> alResult = myParser
								.getTotalList();
						if (alResult != null && alResult.size() > 0) {

							SharedPreferences.Editor editor = settings.edit();
							editor.putString("password", newPassword);
							editor.commit();
						}
					} else {
						strErrorMessage = myParser.getErrorMessage();
						strResult = strErrorMessage;
					}
				}
			} else {
				strResult = null;
			}
		} catch (ClientProtocolException cpe) {
			// The more specific ClientProtocolException is caught before IOException, which it
			// extends.
			strResult = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException ioe) {
			strResult = "No Internet Connection";
		} catch (Exception e) {
			strResult = "Operation failed.Try again.";
		} finally {
			try {
				is.close();
				baos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return strResult;
	}

	/**
	 * Builds a URL-encoded form body and POSTs it over HTTPS with the app's certificate-based
	 * socket factory. The reply is gunzipped when the server marks it gzip.
	 */
	private InputStream OpenHttpConnectionForPasswordChange(String strURL,
			String strUserName, String oldPassword, String newPassword,
			String pvtKey) throws ClientProtocolException, IOException {

		InputStream inputStream = null;
		// A null key becomes empty so the equals check below can skip the pvtkey field.
		if (pvtKey == null)
			pvtKey = "";
		try {
			String data = "USERNAME=" + URLEncoder.encode(strUserName, "UTF-8");
			data += "&PASSWORD=" + URLEncoder.encode(oldPassword, "UTF-8");
			data += "&NEW_PASSWORD=" + URLEncoder.encode(newPassword, "UTF-8");
			if (!pvtKey.equals("")) {
				data += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}
			URL url = new URL(strURL);

			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			try {
				SSLSocketFactory sslSocketFactory = Utility
						.getSSLSocketFactory_Certificate(getActivity()
								.getApplicationContext());
				conn.setSSLSocketFactory(sslSocketFactory);
			} catch (CertificateException e) {
				// Each certificate setup failure becomes an IOException carrying the
				// client-certificate message. Because it is thrown inside the outer try, the
				// IOException handler below replaces it with "No Internet Connection".
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			// Asks for gzip; the Content-Encoding check after the response decides whether to wrap
			// the stream.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			DataOutputStream dataOutStream = new DataOutputStream(
					conn.getOutputStream());
			// writeBytes keeps only the low byte of each char; URL encoding has already made the
			// body plain ASCII.
			dataOutStream.writeBytes(data);
			dataOutStream.flush();
			dataOutStream.close();

			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();

			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {

				inputStream = new GZIPInputStream(is);
			}

			else {

				inputStream = is;
			}

		} catch (ClientProtocolException cpe) {

			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			// Every I/O failure, connection errors included, reaches the caller as "No Internet
			// Connection".
			throw new IOException("No Internet Connection");
		}
		return inputStream;
	}

	/**
	 * Stops a pending quota refresh so it cannot write back after logout; clearing the field also
	 * keeps onQuotaTaskCompleted from reading a stale task.
	 */
	private void showlogoutConfirmDialog() {
		if (getQuotaTask != null) {
			getQuotaTask.cancel(true);
			getQuotaTask = null;

		}
	}

	private void showHelp() {
		Intent intent = new Intent(mContext, MyHelpActivity.class);
		startActivity(intent);
	}

	private void showRateUs() {
		// Opens the app's own store listing; with no store app installed,
		// ActivityNotFoundException shows a toast instead.
		Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
		Intent viewMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(viewMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mContext, "Couldn't launch the market",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Repeats the secondary-storage probe from onResume; the result is only compared with empty,
	 * and no branch acts on it.
	 */
	private void changeDownloadPath() {

		String secondaryExternalStoragePath = "";
		try {
			Environment2.updateDevices();
			if (Environment2.getSecondaryExternalStorageState()
					.equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)) {
				File secondSdCardFile = Environment2
						.getSecondaryExternalStorageDirectory();
				secondaryExternalStoragePath = secondSdCardFile
						.getAbsolutePath();
			}
		} catch (NoSecondaryStorageException nsse) {
			nsse.printStackTrace();
		}

		if (!secondaryExternalStoragePath.equals("")) {
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes", "static-access" })
	private void showReportProblem() {
		// The report body is built now and kept in the content field, because the mail intent is
		// only sent after the export screen returns with request code 4000.
		if (Utility.isOnline(mContext)) {
			content = generateContent();

			Intent intent = new Intent(mContext, ExportActivity.class);
			intent.putExtra("mail", "yes");
			getActivity().startActivityForResult(intent, 4000);
		} else
			Utility.showToast(mContext, "No Internet Connection");
	}

	private String content;

	/**
	 * HTML lines separated by <br>: username, app version, API level and device model, later
	 * turned into styled text by Html.fromHtml.
	 */
	private String generateContent() {
		String data = "";
		SharedPreferences settings = mContext.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		String strUsername = settings.getString("username", "");
		data += "UserName : " + strUsername + "<br>";
		data += "Version : "
				+ appVersion + "<br>";
		data += "Android Api Level : " + Build.VERSION.SDK_INT + "<br>";
		data += "Model Name : " + Build.MODEL + "<br>";

		return data;
	}

	/**
	 * Sends the report as an ACTION_SEND aimed at the component the export screen returned, so no
	 * chooser appears.
	 */
	private void openMailIntent(String content, ComponentName componentName) {

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.setComponent(componentName);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "support@service.example" });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"IBackup for Android Feedback");

		intent.putExtra(android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(content));

		// The app log under files/Applogger is attached only if it exists. FileProvider turns it
		// into a content URI, whose authority must match the provider declared for this package,
		// and the read grant lets the mail app open it.
		File sdcardPath = this.mContext.getFilesDir();
		File appLoggerDir = new File(sdcardPath, "Applogger");
		File file = new File(appLoggerDir, "ibackup_log.txt");

		if (file.exists()) {
			Uri outputFileUri = FileProvider.getUriForFile(
					this.mContext,
					"com.dordero.android.ibackup.activity" + ".provider",
					file);
			intent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		}

		try {
			startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			Utility.showToast(mContext,
					"There are no email clients installed.");
		}
	}

	private void gotoLogin() {

		Intent intent = new Intent(mContext, HomescreenActivity.class);
		startActivity(intent);
	}

	/**
	 * The quota task in flight; onQuotaTaskCompleted reads the result through this field, and
	 * onDestroy and logout null it after cancelling.
	 */
	private GetQuotaTask getQuotaTask;

	/**
	 * Fetches account info in the background; getAccQuota stores totals in the global preferences,
	 * and the UI-thread callback reads them back from there.
	 */
	private class GetQuotaTask extends AsyncTask<Void, Void, Void> {
		private String resultIdriveQuota;
		private SettingsPreferenceFragment activity;

		public GetQuotaTask(SettingsPreferenceFragment activity) {
			this.activity = activity;
		}

		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			resultIdriveQuota = getAccQuota();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (activity != null) {
				activity.onQuotaTaskCompleted();
			}
		}

		public String getResult() {
			return resultIdriveQuota;
		}

	}

	/**
	 * Runs on the UI thread after getAccQuota. A null result counts as empty and matches none of
	 * the cases. Exceptions only log, so a failed refresh leaves the old summary.
	 */
	public void onQuotaTaskCompleted() {
		try {
			String result = getQuotaTask.getResult();
			String totalquota, usedquota;

			if (result == null)
				result = "";
			// "SUCCESS" also covers a successful call that left no values, so the values are
			// re-read from preferences, not from the task.
			if (result.equalsIgnoreCase("SUCCESS")) {
				Context mContext = this.mContext;
				SharedPreferences settings = mContext.getSharedPreferences(
						"IBackupPrefFile", Context.MODE_PRIVATE);
				String strConfigstatus = settings.getString("configstatus", "");

				// A "NOT SET" config status wipes local data and stops before any quota is shown.
				if (strConfigstatus.equalsIgnoreCase("NOT SET")) {
					Utility.deleteAlldata(mContext);
					Utility.showToast(mContext, getResources()
							.getString(R.string.account_not_yet_configured));
					return;
				}
				Context ctx = this.mContext;
				SharedPreferences settings1 = ctx.getSharedPreferences(
						"IBackupPrefFile", Context.MODE_PRIVATE);

				totalquota = settings1.getString("totalquota", "");
				usedquota = settings1.getString("usedquota", "");

				// plan type as saved from the server response
				ibackupPlan = settings1.getString("plantype", "");


				// The total goes through Utility.getTotalQuota while the used value goes through
				// getFileSizeForSettings, so the two parts come from different formatters.
				String total = Utility.getTotalQuota(totalquota);
				String used = Utility.getFileSizeForSettings(usedquota);

				// Same Unlimited rule as onCreateView: used space alone, and the upgrade row
				// removed.
				if (ibackupPlan.indexOf("Unlimited") != -1) {
					setSummaryText(idriveQuota, used
							+ " Used Space",
							SUMMARY_DEFAULT_COLOR);
					getPreferenceScreen();
					category.removePreference(UpgradeAccount);

				} else {
					setSummaryText(idriveQuota, used + " of " + total,
							SUMMARY_DEFAULT_COLOR);
				}

			} else if ((result != null && (result
					.toLowerCase().indexOf("invalid username or password") != -1 ||
							result.equalsIgnoreCase("INVALID PASSWORD") ||
							result.equalsIgnoreCase("INVALID USER")))
				) {
				// Credential errors, matched as substring or exact text, and a cancelled account
				// both wipe local data. An "INVALID SERVER ADDRESS" reply instead starts
				// getServerThreadCall, and a temporarily unavailable account only shows a toast.
				Utility.deleteAlldata(mContext);
				Toast.makeText(mContext, "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
			}else if(result != null && result.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(mContext);
				Toast.makeText(mContext, "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1)
				getServerThreadCall();
			else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(mContext);
				Utility.showToast(
						mContext,
						getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
				Utility.deleteAlldata(mContext);
				Utility.showToast(mContext, getResources()
						.getString(R.string.account_not_yet_configured));

			} else if (result.indexOf("Your account is temporarily unavailable") != -1) {
				Utility.showToast(mContext, getResources()
						.getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Asks HttpUtils for a fresh server address with the stored credentials on a worker thread;
	 * nothing here waits for it.
	 */
	private void getServerThreadCall() {
		Runnable fetchRunnable = new Runnable() {
			public void run() {
				Context mainContext = mContext;
				SharedPreferences settings = mainContext
						.getSharedPreferences(
								"IBackupPrefFile",
								Context.MODE_PRIVATE);

				String strUserName = settings.getString("username", "");
				String strPwd = settings.getString("password", "");

				HttpUtils.getServerAddress(strUserName, strPwd, mContext);

			}
		};

		new Thread(fetchRunnable).start();
	}

	/**
	 * Runs on the quota task thread. It posts the stored credentials to the user's regional host
	 * and returns "SUCCESS" or an error text, the same shape as changePassword.
	 */
	private String getAccQuota() {

		String strPwd = "", strUserName = "", user_location = "", server = "";
		String url = "";
		Context ctx = this.mContext;
		SharedPreferences settings = ctx.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);

		strUserName = settings.getString("username", "");

		strPwd = settings.getString("password", "");
		server = settings.getString("servername", "");
		user_location = settings.getString("user_location", "");

		String encpwd = settings.getString("encpassword", "");
		String pvtKey = null;
		if (encpwd != null && !encpwd.equalsIgnoreCase("")) {
			pvtKey = Utility.getDecryptedPvtKey(mContext, encpwd);
		}

		url = "https://" + user_location
				+ "/newibackup/appjsp/IBLiteAccountInfo.jsp";

		String strResult = null, strErrorMessage = null;

		InputStream is = null;
		ByteArrayOutputStream baos = null;

		try {
			is = OpenHttpConnectionForServerAddress(url, strUserName, strPwd,
					pvtKey);
			strResult = "SUCCESS";
			if (is != null) {
				baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];

				int bytesRead = -1;
				while ((bytesRead = is.read(buffer)) >= 0) {
					baos.write(buffer, 0, bytesRead);
				}
				byte[] data = baos.toByteArray();
				// Decoded as UTF-8, unlike the password reply, which uses the platform charset.
				String str = new String(data, "UTF-8");

				String totalquota, usedquota, filecount, strplantype, configstatus;

				if (str.trim().equals("")) {
					strResult = "Server not responding";
				} else {
					XMLParser myParser = new XMLParser(22, mContext);
					myParser.parseDocument(str);

					// The first result row supplies totalquota, usedquota, filecount, plantype and
					// configstatus. They are saved together only when totalquota is present, so a
					// partial reply keeps the old cache.
					if (myParser.getResponse().equalsIgnoreCase("SUCCESS")) {
						ArrayList<Hashtable<String, String>> alResult = myParser
								.getTotalList();
						if (alResult != null && alResult.size() > 0) {

							Hashtable<String, String> resultHashtable = alResult
									.get(0);

							// params for my account
							totalquota = resultHashtable.get("totalquota");
							usedquota = resultHashtable.get("usedquota");
							filecount = resultHashtable.get("filecount");
							strplantype = resultHashtable.get("plantype");
							configstatus = resultHashtable
									.get("configstatus");

							if (totalquota != null) {
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("totalquota", totalquota);
								editor.putString("usedquota", usedquota);
								editor.putString("filecount", filecount);
								editor.putString("plantype", strplantype);
								editor.putString("configstatus", configstatus);
								editor.commit();
							}

						}
					} else {
						strErrorMessage = myParser.getErrorMessage();
						strResult = strErrorMessage;

					}

				}

			}
		} catch (ClientProtocolException cpe) {
			strResult = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException ioe) {
			strResult = "No Internet Connection";
		} catch (Exception e) {
			strResult = "Operation failed.Try again.";
		} finally {
			try {
				if (is != null)
					is.close();
				if (baos != null)
					baos.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return strResult;
	}

	/**
	 * Same POST, certificate and gzip handling as the password request, with only username,
	 * password and the optional key in the body.
	 */
	private InputStream OpenHttpConnectionForServerAddress(String strURL,
			String strUserName, String strPwd, String pvtKey)
			throws ClientProtocolException, IOException {

		InputStream inputStream = null;
		if (pvtKey == null)
			pvtKey = "";
		try {
			String data = "USERNAME=" + URLEncoder.encode(strUserName, "UTF-8");
			data += "&PASSWORD=" + URLEncoder.encode(strPwd, "UTF-8");

			if (!pvtKey.equals("")) {
				data += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}

			URL url = new URL(strURL);

			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			try {
				SSLSocketFactory sslSocketFactory = Utility
						.getSSLSocketFactory_Certificate(getActivity()
								.getApplicationContext());
				conn.setSSLSocketFactory(sslSocketFactory);
			} catch (CertificateException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			DataOutputStream dataOutStream = new DataOutputStream(
					conn.getOutputStream());
			dataOutStream.writeBytes(data);
			dataOutStream.flush();
			dataOutStream.close();

			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();

			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {

				inputStream = new GZIPInputStream(is);
			}

			else {

				inputStream = is;
			}

		} catch (ClientProtocolException cpe) {

			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			throw new IOException("No Internet Connection");
		}
		return inputStream;
	}

	/**
	 * Shows a DialogFragmentHandler for the given id. Any existing fragment tagged with that id is
	 * detached first, but the new one is always added under "dialog", which is the tag
	 * removeDialog looks for. Transaction errors are swallowed.
	 */
	public void showDialogFromFragment(int id) {
		try {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag(
					String.valueOf(id));
			if (prev != null) {
				ft.detach(prev);
			}

			DialogFragmentHandler newFragment = new DialogFragmentHandler(this, id);
			newFragment.show(ft, "dialog");
		} catch (Exception ex) {

		}

	}

	/**
	 * Dismisses whichever dialog is tagged "dialog"; errors, such as a missing fragment manager
	 * after detach, are ignored.
	 */
	public void removeDialog() {
		try {
			DialogFragment dialogFragment = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");

			if (dialogFragment != null) {
				dialogFragment.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Expects "STATUS:value". For example "SUCCESS:abc" saves "abc" and opens the upgrade page,
	 * while "FAIL:some message" shows "some message"; output without a colon is ignored. Only the
	 * second part is used, so any text after a second colon is dropped.
	 */
	@Override
	public void onGetTokenTaskCompleted(String output) {
		
		if(output.indexOf(":") != -1) {
			String [] strResult = output.split(":");
			String token = strResult[1];
			
			if(strResult[0].equalsIgnoreCase("SUCCESS")) {
				strOldAccountToken = token;
				gotoUpgradePage(strResult[1]);
			}else {
				Utility.showToast(mContext, token);
			}
			
		}
		
	}
	
	/**
	 * Opens the upgrade page with the token in the query. Every activity that can view the URL is
	 * resolved, this app's own package is excluded, and the user chooses among the rest.
	 */
	public void gotoUpgradePage(String token) {

		SharedPreferences settings = mContext.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		String strUser_locationSF = settings.getString("user_location", "");

		final String upgradeUrl;
		
		upgradeUrl = "https://www5.service.example"
					+ "/portal/desktop/Auto?token=" + token;
		
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl));

		final PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

		String myPackageName = mContext.getPackageName();

		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		// One targeted ACTION_VIEW per other package; for example three browsers give three
		// intents.
		for (ResolveInfo resInfo : list) {

			String packageName = resInfo.activityInfo.packageName;

			if (!myPackageName.equals(packageName)) {
				Intent targeted = new Intent(Intent.ACTION_VIEW);
				targeted.setData(Uri.parse(upgradeUrl));
				targeted.setPackage(packageName);

				targetedShareIntents.add(targeted);
			}

		}

		// The first intent becomes the chooser's base and the rest go in EXTRA_INITIAL_INTENTS, so
		// three browsers mean one base plus two extra entries; none found shows "No app found".
		if (targetedShareIntents.size() > 0) {
			Intent chooserIntent = Intent.createChooser(
					targetedShareIntents.remove(0), "Open with");
			chooserIntent
					.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents
							.toArray(new Parcelable[] {}));
			activity.startActivity(chooserIntent);
		} else {
			Toast.makeText(mContext, "No app found", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reuses the token saved by onGetTokenTaskCompleted; it is null if no token request has
	 * succeeded yet.
	 */
	@Override
	public void gotoWebLogin() {

		String upgradeUrl = "https://app.service.example"
				+ "/portal/desktop/Auto?token=" + strOldAccountToken;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(upgradeUrl));
		startActivity(intent);
	}

	/**
	 * Locks orientation while it runs, because a rotation would recreate the activity mid-request;
	 * onLoginTaskCompleted unlocks it.
	 */
	public class LoginTask extends AsyncTask<String, Void, Void> {
		private String strResult;
		SettingsPreferenceFragment activity;

		LoginTask(SettingsPreferenceFragment activity) {
			this.activity = activity;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			stopOrientation(true);
		}

		@Override
		protected Void doInBackground(String... params) {
			strResult = login(params[0], params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (activity != null) {
				activity.onLoginTaskCompleted();
			}
		}

		public String getResult() {
			return strResult;
		}

		public void setActivity(SettingsPreferenceFragment activity) {
			this.activity = activity;
		}
	}

	/**
	 * Posts username, password, the device id and the type "ANDROID" to the login endpoint. On a
	 * success reply only "accounttype" from the first result row is saved; otherwise it returns
	 * the server's error or a fixed failure text.
	 */
	private String login(String UserName, String Password)
	{
		// Starts as "No Internet Connection", which is also returned for an empty reply.
		String strResult = "No Internet Connection", hid = "";
		ByteArrayOutputStream baos = null;

		hid = Utility.getDeviceID(mContext);

		InputStream is = null;
		String strURL = "";

		strURL = "https://app.service.example/newportal/appjsp/EVSLogin.jsp";
		try {
			is = OpenHttpConnectionForLogin(strURL, UserName, Password, hid);
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];

			int bytesRead = -1;
			while ((bytesRead = is.read(buffer)) >= 0) {
				baos.write(buffer, 0, bytesRead);
			}

			byte[] data = baos.toByteArray();
			String str = new String(data);

			if (str.trim().equals("")) {
				strResult = "No Internet Connection";
			} else {
				XMLParser myParser = new XMLParser(0, mContext);
				myParser.parseDocument(str);

				if (myParser.getResponse().equals("SUCCESS")) {
					String date = Utility.now("yyyy-MM-dd");
					
					ArrayList<Hashtable<String, String>> alResult = myParser
							.getTotalList();
					SharedPreferences settings = mContext.getSharedPreferences(
							"IBackupPrefFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();

					if (alResult.size() > 0) {
						Hashtable<String, String> resultHashtable = alResult.get(0);

						// Walks every tag in the row but copies only "accounttype" into the global
						// file.
						for (Enumeration<String> e = resultHashtable.keys(); e
								.hasMoreElements();) {
							String tagName = e.nextElement();
							String tagValue = resultHashtable
									.get(tagName);
							if (tagName.equalsIgnoreCase("accounttype")) {
								editor.putString("accounttype",
										tagValue);
							}
						}
						editor.commit();
					}
					strResult = "SUCCESS";
				} else {
					String strErrorMessage = myParser.getErrorMessage();
					strResult = strErrorMessage;
				}
			}
		} catch (ClientProtocolException cpe) {
			strResult = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException ioe) {
			strResult = "No Internet Connection";
		} catch (Exception e) {
			for (StackTraceElement s : e.getStackTrace()) {
			}
			strResult = "Operation failed.Try again.";
		} finally {
			try {
				is.close();
				baos.close();
			} catch (Exception e) {
			}
		}
		return strResult;
	}

	/**
	 * Same POST, certificate and gzip handling as the other requests, with the device id and the
	 * fixed client type added to the body.
	 */
	private InputStream OpenHttpConnectionForLogin(String strURL,
			String strUserName, String strPass, String hid)
			throws ClientProtocolException, IOException {

		InputStream inputStream = null;

		String data = null;
		try {
			data = "USERNAME=" + URLEncoder.encode(strUserName, "UTF-8");
			data += "&PASSWORD=" + URLEncoder.encode(strPass, "UTF-8");
			data += "&hid=" + URLEncoder.encode(hid, "UTF-8");
			data += "&type=" + URLEncoder.encode("ANDROID", "UTF-8");

			URL url = new URL(strURL);

			HttpsURLConnection conn = (HttpsURLConnection) url
					.openConnection();
			try {
				SSLSocketFactory sslSocketFactory = Utility
						.getSSLSocketFactory_Certificate(getActivity()
								.getApplicationContext());
				conn.setSSLSocketFactory(sslSocketFactory);
			} catch (CertificateException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			DataOutputStream dataOutStream = new DataOutputStream(
					conn.getOutputStream());
			dataOutStream.writeBytes(data);
			dataOutStream.flush();
			dataOutStream.close();

			// Get Response
			InputStream is = conn.getInputStream();
			String contentEncoding = conn.getContentEncoding();

			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {

				inputStream = new GZIPInputStream(is);
			}

			else {

				inputStream = is;
			}

		} catch (ClientProtocolException cpe) {

			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			throw new IOException("No Internet Connection");
		}
		return inputStream;
	}

	/**
	 * Always unlocks orientation and clears the task field. A success with account type F, FB, Y
	 * or YB takes the upgrade path; any other type shows the already-availed toast, and a failed
	 * login shows the server toast.
	 */
	public void onLoginTaskCompleted() {
		String result = null;

		if (loginTask != null) {
			result = loginTask.getResult();
		}

		stopOrientation(false);
		loginTask = null;

		if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			Context mainActivityContext = mContext;
			SharedPreferences settingsMainActivity = mainActivityContext
					.getSharedPreferences("IBackupPrefFile",
							Context.MODE_PRIVATE);

			String strAccountType = settingsMainActivity.getString(
					"accounttype", "");

			if ((!strAccountType.equals("") && strAccountType
					.equalsIgnoreCase("F"))
					|| (!strAccountType.equals("") && strAccountType
							.equalsIgnoreCase("FB"))
					|| (!strAccountType.equals("") && strAccountType
							.equalsIgnoreCase("Y"))
					|| (!strAccountType.equals("") && strAccountType
							.equalsIgnoreCase("YB"))) {

				String strUserName = settingsMainActivity.getString("username",
						"");

				// Encrypts the username with Utility.getEncryptedVal; the value is kept in a local
				// only.
				String new_AccountType = Utility.getEncryptedVal(mContext,
						strUserName);

			} else {
				Toast.makeText(
						mContext,
						"You have already availed this offer from another device",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext,
					"Unable to connect to server. Try again.",
					Toast.LENGTH_SHORT).show();
			hideUpgradeIcon(false);
		}

	}

	/**
	 * Promotes the stored account type after an upgrade, F to Y and FB to YMOB, leaving other
	 * types unchanged, then starts a fresh quota fetch so the plan and quota summaries match.
	 */
	private void changepreference() {

		Context mainActivityContext = mContext;

		SharedPreferences settingsMainActivity = mainActivityContext
				.getSharedPreferences("IBackupPrefFile",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor_mainactivivty = settingsMainActivity
				.edit();

		String strAccountType = settingsMainActivity.getString("accounttype",
				"");

		String encAccountType = "";
		if (strAccountType.equalsIgnoreCase("F")) {
			encAccountType = "Y";
			editor_mainactivivty.putString("accounttype", encAccountType);
		} else if (strAccountType.equalsIgnoreCase("FB")) {
			encAccountType = "YMOB";
			editor_mainactivivty.putString("accounttype", encAccountType);
		}
		editor_mainactivivty.commit();

		if (!Utility.isOnline(mContext)) {
			Utility.showToast(mContext, "No Internet Connection");
		} else {
			getQuotaTask = new GetQuotaTask(this);
			if (Build.VERSION.SDK_INT >= 14)
				getQuotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				getQuotaTask.execute();

		}
	}

	/**
	 * Removes the promotion row only on success; false changes nothing.
	 */
	public void hideUpgradeIcon(boolean isUpgradeSuccess) {
		if (isUpgradeSuccess) {
			PreferenceCategory mainCategory = (PreferenceCategory) findPreference("main");
			mainCategory.removePreference(findPreference("upgradePromotion"));
		}
	}

	/**
	 * Returns the three-letter name of the next scheduled weekday. The saved list is sorted; the
	 * first day later than today is picked, today counts when the stored time comparison says so,
	 * and otherwise it wraps to the earliest day.
	 */
	public String getDayToDisplay() {
		Context ctx = mContext;
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(ctx),
				Context.MODE_PRIVATE);

		int dayDbValue = 0;
		// A comma-separated list of full English day names; a name outside the seven in dayMap
		// yields null, and unboxing it throws. An empty list keeps dayDbValue at 0, which getKey
		// turns into " ".
		String dayStore = sharedPreferences.getString("PREF_SCHEDULE_DAY", "");
		int[] toDay = new int[7];

		initialiseDaymap();

		if (dayStore != null && dayStore.equals("") == false) {
			String arrOfStr[] = dayStore.split(",");
			toDay = new int[arrOfStr.length];
			for (int i = 0; i < arrOfStr.length; i++) {
				arrOfStr[i] = arrOfStr[i].trim();
				toDay[i] = dayMap.get(arrOfStr[i]);
			}

			Calendar myCal = Calendar.getInstance();
			int currentDay = myCal.get(Calendar.DAY_OF_WEEK);
			DateFormat df = DateFormat.getDateTimeInstance();
			String dateString = df.format(new Date());

			String setTime = sharedPreferences.getString("PREF_SCHEDULE_TIME",
					"");
			// Keeps the current hour and minute but sets year, month, day and seconds to their 0
			// arguments; the result is compared with the stored schedule date below in whole
			// seconds.
			Date date = new Date();
			Date settime = new Date();
			settime.setHours(date.getHours());
			settime.setMinutes(date.getMinutes());

			settime.setDate(0);
			settime.setMonth(0);
			settime.setSeconds(0);
			settime.setYear(0);

			long datelong = getDate();
			Date setdate = new Date(datelong);

			// Sorting lets the loop stop at the first later day. For example, "Friday, Monday"
			// becomes [2, 6]; on Wednesday (4) index 0 falls to the else branch, then 4 < 6 picks
			// Friday.
			Arrays.sort(toDay);

			for (int i = 0; i < toDay.length; i++) {

				if (currentDay == toDay[i]) {

					// When today is a scheduled day and the comparison holds, the next entry is
					// used, wrapping to the first. For example, on Monday with [2, 6] it gives
					// Friday, and on Friday it gives Monday; a single-day list stays on today.
					if (settime.getTime() / 1000 >= setdate.getTime() / 1000) {

						if (toDay.length > 1) {
							if ((i + 1) == toDay.length)
								dayDbValue = toDay[0];
							else
								dayDbValue = toDay[i + 1];
						} else {
							dayDbValue = toDay[i];
						}
					}

					else {
						dayDbValue = toDay[i];

					}

					break;
				} else if (currentDay < toDay[i]) {
					dayDbValue = toDay[i];
					break;
				} else {
					// A day earlier than today only sets the wrap value; for example, on Saturday
					// (7) with [2, 6] no later day exists and Monday stays.
					dayDbValue = toDay[0];
				}
			}
		}
		return getKey(dayDbValue);

	}

	public void initialiseDaymap() {
		dayMap.put("Sunday", 1);
		dayMap.put("Monday", 2);
		dayMap.put("Tuesday", 3);
		dayMap.put("Wednesday", 4);
		dayMap.put("Thursday", 5);
		dayMap.put("Friday", 6);
		dayMap.put("Saturday", 7);

	}

	/**
	 * The stored schedule timestamp in milliseconds, 0 when none is saved.
	 */
	public long getDate() {

		Context ctx = mContext;
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(ctx),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();

		long setdate = sharedPreferences.getLong("Shedule_Date", 0);

		return setdate;
	}

	/**
	 * Reverse lookup in dayMap; for example 6 gives "Friday", cut to "Fri", and a value with no
	 * match, such as 0, gives a single space.
	 */
	private String getKey(Integer value) {
		for (String key : dayMap.keySet()) {
			if (dayMap.get(key).intValue() == value.intValue()) {

				return key.substring(0, 3);
			}
		}
		return " ";
	}

	public String getTimeFrequency() {
		Context ctx = mContext;
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(
				Utility.getPreferenceNameWithUsername(ctx),
				Context.MODE_PRIVATE);

		return sharedPreferences.getString("PREF_SCHEDULE_TIME", "");
	}

	/**
	 * NOSENSOR keeps the current orientation while a request runs; UNSPECIFIED hands rotation back
	 * to the system. getActivity must be non-null, so the fragment has to be attached.
	 */
	public void stopOrientation(boolean shouldLock) {
		if (shouldLock)
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		else
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

	}

	/**
	 * Export dialog callback with no action on this screen.
	 */
	@Override
	public void doSomethingWithReceivedIntent(Intent intent) {

	}

}
