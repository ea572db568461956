/*
 * Settings screen for a backup client: it loads a preference layout, fills the row summaries from
 * account values cached in shared preferences, and sends each row tap or view click to an action
 * such as password change, logout, scheduling, default SMS app switching or account upgrade.
 * Network work runs on AsyncTasks or plain threads that POST form data over HTTPS and parse XML
 * replies. Results are written back to shared preferences and then shown as coloured summaries on
 * the UI thread. The account refresh starts in onResume and ends in onAccountInfoResult, while the
 * upgrade flow goes through a token task whose reply arrives in onResult. Fields such as
 * appContext, prefs and the preference references are set in onAttach and onCreateView, and the
 * later callbacks expect them to be present.
 */
package com.dordero.android.ibackup.activity.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import android.provider.Settings;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.dordero.android.ibackup.activity.AppDialogFragment;
import com.dordero.android.ibackup.activity.DeviceListActivity;
import com.dordero.android.ibackup.activity.DialogFragmentHandler;
import com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.ibackup.activity.LockActivity;
import com.dordero.android.ibackup.activity.MyHelpActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.ScheduleDialogFragment;
import com.dordero.android.ibackup.activity.ScheduleBackupSettingsActivity;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import com.dordero.android.ibackup.activity.util.IBackupApplication;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import app.backup.AppPreferences;
import app.backup.Logger;
import app.backup.PushBroadcastTask;
import app.backup.AccountLoginHelper;
import app.backup.ShareChooserFragment;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import app.calllog.UtilityWorkManager;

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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Serves as listener for its own preference rows, clicked views, the upgrade token task, the
 * upgrade confirmation dialog and share targets, so all of those callbacks arrive on this one
 * instance.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements View.OnClickListener, TokenFetchTask.ResultListener,
		AppDialogFragment.ConfirmListener, ShareChooserFragment.ShareTargetListener,
		Preference.OnPreferenceClickListener {

	Preference usernamePref;
	Preference appVersionPref;
	Preference quotaPref;
	CheckBoxPreference cellularDataPref;

	CheckBoxPreference autoCameraPref;
	Preference reportProblemPref;
	Preference changePasswordPref;
	Preference helpPref;
	Preference privacyPolicyPref;
	Preference rateUsPref;
	Preference downloadPathPref;
	Preference defaultSmsPref;
	Preference scheduleBackupPref;
	Preference upgradeAccountPref;
	Preference batteryOptimizationPref;
	Preference logoutPref;
	/**
	 * Password form fields that submitPasswordChange reads when the OK button is clicked.
	 */
	private ClearableEditText currentPasswordField, newPasswordField,
			confirmPasswordField;

	/**
	 * Kept so that onPasswordChangeResult can read the result of the task that just finished; each
	 * new password change replaces it.
	 */
	private ChangePasswordTask changePasswordTask;
	PreferenceCategory mainCategory;
	private CheckBox uploadNetworkCheckBox;
	/**
	 * The current account refresh. onAccountInfoResult reads its result, and confirmLogout and
	 * onDestroy cancel it and clear it.
	 */
	private AccountInfoTask accountInfoTask;
	private String pendingFeedbackText;
	private String accountQuotaState;
	private String usedQuotaText, totalQuotaText;
	PreferenceCategory restoreCategory;
	PreferenceCategory securityCategory;
	PreferenceCategory main1Category;
	private String versionName;
	private Activity activity;
	ScheduleBackupSettingsActivity scheduleActivity = null;
	TokenFetchTask upgradeTask;
	private Context appContext;
	private SharedPreferences prefs, appPrefs;
	/**
	 * Token from the last successful upgrade token fetch; onConfirm uses it again.
	 */
	String authToken;
	private String accountTypeCache = "";
	private boolean passcodeExists = false;
	/**
	 * True once the schedule row shows something other than the default text; it is passed to the
	 * schedule screen as ScheduleSelected, and resetScheduleSummary clears it.
	 */
	private boolean scheduleShown = false;
	String unusedText = null;
	private String planType = "";
	private Preference planPref = null;
	Boolean scheduleCleared = false;
	boolean unusedFlag = false;
	private boolean cameraSetupDone = false;
	/**
	 * Set to true after a next-backup summary has been shown.
	 */
	public boolean hasNextBackup = false;
	boolean spareFlag = false;
	/**
	 * Title colour for action rows. secondaryColor is used for read-only titles such as username
	 * and quota, and summaryColor for every summary.
	 */
	int primaryColor = Color.parseColor("#005da8");
	int secondaryColor = Color.parseColor("#758baa");
	int summaryColor = Color.parseColor("#758baa");
	private String totalQuota = "", usedQuota = "", accountType = "";
	private String uploadVideoSetting = "";
	/**
	 * Maps full English day names to Calendar DAY_OF_WEEK values; initDayMap fills it before
	 * getNextBackupDay and dayName use it.
	 */
	HashMap<String, Integer> dayIndexMap = new HashMap<String, Integer>();
	/**
	 * Request code for the exact-alarm permission screen; onActivityResult checks the permission
	 * again when that screen returns.
	 */
	public final int REQUEST_EXACT_ALARM = 5643;
	public boolean orientationLocked = false;
	/**
	 * Built without a looper argument, so it handles messages on the looper of the thread that
	 * created the fragment; logOut posts to it from its worker thread.
	 */
	Handler logoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// State 0 means logout has started and shows progress dialog 25. State 1, sent after
			// the clear-and-restart call, triggers nothing.
			int state = (Integer) msg.obj;
			if (state == 0) {
				showProgressDialog(25);
			}
		}

	};

	/**
	 * Accepts only ASCII letters, digits and the listed symbols, so spaces and any other character
	 * fail. The empty string matches because of the star, which is why submitPasswordChange
	 * rejects blank input before this check.
	 */
	public final Pattern passwordPattern = Pattern
			.compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");

	/**
	 * Receives the upgrade outcome as the Bundle string "result"; the orientation lock is released
	 * first, whatever the outcome.
	 */
	public Handler upgradeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setOrientationLocked(false);
			// The match ignores case, so "success" also counts; any other text is treated as
			// failure.
			boolean result = msg.getData().getString("result").equalsIgnoreCase("SUCCESS");
			try {
				if (result) {
					Toast.makeText(appContext,
							"Congratulations! Your account has been upgraded.",
							Toast.LENGTH_SHORT).show();
					// The promotion row is removed on success and on failure alike.
					removeUpgradePromotion(true);
					// Raises the locally stored account type and then refreshes the quota from the
					// server.
					updateAccountType();

				} else {
					removeUpgradePromotion(true);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Stores a context at once; onAttach later replaces it with the application context of the
	 * host activity.
	 */
	public SettingsFragment(Context appContext) {
		this.appContext = appContext;

	}

	/**
	 * The fragment framework needs this constructor because it recreates fragments without
	 * arguments.
	 */
	public SettingsFragment() {

	}

	@Override
	public void startShare(Intent emailIntent) {

	}

	/**
	 * Clears scheduleShown, but resets the text only while the schedule dialog mode is
	 * "noSchedule"; in any other mode the current summary stays.
	 */
	public void resetScheduleSummary() {

		scheduleShown = false;
		if (ScheduleDialogFragment.scheduleMode.equals("noSchedule"))
			setSummaryColored(scheduleBackupPref, "No backup scheduled ",
					summaryColor);

	}

	/**
	 * Called by the token task. The "upgrade" dialog is removed before the reply is examined.
	 */
	@Override
	public void onResult(String result) {

		dismissUpgradeFragment();

		// Replies have the form "STATUS:value", and a reply without a colon is ignored. For
		// "SUCCESS:abc" the token "abc" is stored and opened in the browser; for "ERROR:Bad login"
		// the text "Bad login" is shown as a toast.
		if (result.indexOf(":") != -1) {
			// Limit -1 keeps a trailing empty field, so "SUCCESS:" still splits into two parts and
			// parts[1] is the empty string.
			String[] parts = result.split(":", -1);
			String token = parts[1];
			if (parts[0].equalsIgnoreCase("SUCCESS")) {

				authToken = token;
				openAuthUrl(parts[1]);

			} else {
				Utility.showShortToast(appContext, token);
			}
		}
	}

	/**
	 * Passes the current password and then the new one; the task reads them as args[0] and
	 * args[1].
	 */
	void startPasswordChange(String password, String newPassword) {
		changePasswordTask = new ChangePasswordTask(this);
		// executeOnExecutor with the thread pool lets this task run alongside other AsyncTasks
		// instead of waiting behind them on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			changePasswordTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { password, newPassword });
		} else {
			changePasswordTask.execute(new String[] { password, newPassword });
		}
	}

	/**
	 * Runs the network password change off the UI thread. A progress dialog with id 7 stays up
	 * from onPreExecute until onPostExecute.
	 */
	private class ChangePasswordTask extends AsyncTask<String, Void, Void> {

		private String changeResult;
		private SettingsFragment owner;

		public ChangePasswordTask(SettingsFragment owner) {

			this.owner = owner;
		}

		@Override
		protected Void doInBackground(String... args) {

			// changePassword runs on the worker thread; its message string is kept so the UI
			// thread can read it after the task completes.
			setResult(changePassword(args[0], args[1]));
			return null;
		}

		public String getResult() {
			return changeResult;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the result toast appears, and both steps run on the
			// UI thread.
			dismissProgressDialog();
			// The result handler reads the fragment's changePasswordTask field, not this task
			// directly, so that field must still point to this task.
			if (owner != null)
				onPasswordChangeResult();

		}

		public void setResult(String changeResult) {
			this.changeResult = changeResult;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(7);

		}
	}

	/**
	 * Refreshes quota, plan and configuration status without a progress dialog. fetchAccountInfo
	 * writes those values into shared preferences, and this task carries only the status string.
	 */
	private class AccountInfoTask extends AsyncTask<Void, Void, Void> {

		private String accountResult;
		private SettingsFragment owner;

		public AccountInfoTask(SettingsFragment owner) {
			this.owner = owner;
		}

		@Override
		protected Void doInBackground(Void... args) {
			accountResult = fetchAccountInfo();
			return null;
		}

		public String getResult() {
			return accountResult;
		}

		/**
		 * AsyncTask does not call this after cancel(true), so a cancelled refresh never reaches
		 * onAccountInfoResult.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			SettingsFragment fragment = owner;
			if (fragment != null)
				fragment.onAccountInfoResult();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Opens a POST to the password-change endpoint and returns the reply stream, unzipped when
	 * needed; the caller must read the stream and close it.
	 */
	private InputStream openPasswordChangeStream(String serverAddress,
			String email, String password, String newPassword, String privateKey) throws IOException {
		InputStream ins = null;
		// A null key is treated as empty, and an empty key leaves the pvtkey field out of the
		// body.
		if (privateKey == null)
			privateKey = "";
		try {
			// Each value is URL-encoded as UTF-8, so the body is pure ASCII. This matters because
			// writeBytes below keeps only the low byte of each char.
			String data = "USERNAME="
					+ URLEncoder.encode(email, "UTF-8")
					+ "&"
					+ "PASSWORD="
					+ URLEncoder.encode(password, "UTF-8")
					+ "&NEW_PASSWORD="
					+ URLEncoder.encode(newPassword, "UTF-8");

			if (!privateKey.equals(""))
				data = data + "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");

			// setup URL and Post method
			URL url = new URL(serverAddress);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			try {
				// The connection uses a socket factory from Utility in place of the platform
				// default. Any certificate, algorithm, key store or key management failure becomes
				// an IOException carrying the client_certificate_exception text.
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity()
						.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
					| KeyManagementException e) {
				// changePassword compares against this exact message to tell a certificate problem
				// from a lost connection.
				throw new IOException(requireActivity().getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			// Requesting gzip means the reply may arrive compressed; the content encoding is
			// checked after the response comes back.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// setup the POST message and send it
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Closing the output sends the body. getInputStream then waits for the response status
			// and headers.
			out.writeBytes(data);
			out.flush();
			out.close();

			ins = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			// The stream is wrapped only when Content-Encoding is gzip; any other encoding is
			// returned raw.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				ins = new GZIPInputStream(ins);
			}
		} catch (ClientProtocolException e) {

			// ClientProtocolException is a subclass of IOException, so it must be caught before
			// the general IOException clause; it is rethrown with the same message.
			throw new ClientProtocolException(e.getMessage());

		} catch (IOException e) {

			throw e;

		}

		return ins;
	}

	/**
	 * Builds the endpoint from the stored user_location host, sends the change, and returns
	 * "SUCCESS" or a message for the user. That string becomes the task result that
	 * onPasswordChangeResult shows.
	 */
	private String changePassword(String currentPassword, String newPassword) {

		InputStream ins = null;

		SharedPreferences prefs = AppPreferences.getPreferences();
		String email = prefs.getString("username", "");

		String uriString = "https://"
				+ prefs.getString("user_location", "")
				+ "/newibackup/appjsp/IBLiteEditPassword.jsp";

		// The stored password is encrypted; decrypt it before sending
		String encPassword = prefs.getString("encpassword", "");

		if (encPassword != null && !encPassword.equalsIgnoreCase("")) {

			// The decrypted stored password is sent as the pvtkey field. An empty stored value
			// stays empty and is then left out of the request.
			encPassword = Utility.decryptPassword(appContext, encPassword);

		}
		String response = null;
		ByteArrayOutputStream outputStream = null;
		try {

			ins = openPasswordChangeStream(uriString, email, currentPassword,
					newPassword, encPassword);

			// The result is assumed to be success until the reply shows otherwise.
			response = "SUCCESS";

			if (ins != null) {

				outputStream = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int len = 0;
				// Reads the whole reply into memory in 8 KB chunks; read returns -1 only at end of
				// stream, which ends the loop.
				while ((len = ins.read(buf)) >= 0) {
					outputStream.write(buf, 0, len);
				}
				buf = outputStream.toByteArray();
				// Decoded with the platform default charset.
				String respString = new String(buf);
				// A reply that is only whitespace is reported as the server not responding.
				if (respString.trim().equals(""))
					response = "Server not responding";
				else {
					// The number given to XmlResponseHandler selects how it parses the reply; 18
					// is used for the password reply.
					XmlResponseHandler respHandler = new XmlResponseHandler(
							18, appContext);
					respHandler.parseString(respString);

					String result = respHandler.getResult();
					if (result.equals("SUCCESS")) {
						ArrayList<Hashtable<String, String>> itemList = respHandler
								.getItems();
						// The new password is saved only when the success reply also carries at
						// least one item. A bare SUCCESS is still reported as success but leaves
						// the stored password unchanged.
						if (itemList != null && itemList.size() > 0) {
							SharedPreferences.Editor e = prefs.edit();
							// Stored under "password", the key that submitPasswordChange compares
							// the current password against on the next attempt.
							e.putString("password", newPassword);

							e.commit();
						}

					} else
						response = respHandler.getErrorMessage();
				}
			} else {
				// A null stream gives a null result.
				response = null;
			}
		} catch (ClientProtocolException e) {
			response = "Protocol not working(401 Unauthorised.) ";

		} catch (IOException e) {
			// Only the certificate message is passed through; every other IOException, such as a
			// failed connection, becomes "No Internet Connection".
			String certMessage = appContext.getResources().getString(R.string.client_certificate_exception);
			response = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";

		} catch (Exception e) {
			response = "Operation failed.Try again.";
		} finally {
			try {
				ins.close();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * Runs before onCreateView, so appContext already holds the application context when the
	 * preferences are read.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		appContext = activity.getApplicationContext();
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		// the screen is added in onCreateView
	}

	/**
	 * Dispatches on the request code: 200 and 201 come from the default SMS flow,
	 * REQUEST_EXACT_ALARM from the schedule flow, and 4000 from the feedback share chooser.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 200 is the request to make this app the default SMS handler.
		case 200:
			if (resultCode == Activity.RESULT_OK) {
				setSummaryColored(
						defaultSmsPref,
						getResources().getString(
								R.string.mesg_revert_to_default), summaryColor);

			} else {
				// If the user declines, a long snackbar explains; its text view may use up to
				// three lines so the message is not cut short.
				Snackbar snackBar = Snackbar.make(requireView(),
						getResources().getString(
								R.string.mesg_revert_to_restoresms),
						Snackbar.LENGTH_LONG);
				View snackBarView = snackBar.getView();
				TextView textView = (TextView) snackBarView
						.findViewById(R.id.snackbar_text);
				textView.setMaxLines(3);
				snackBar.show();

			}
			break;
		// 201 is the request to hand the SMS role back; only a success changes the summary.
		case 201:
			if (resultCode == Activity.RESULT_OK) {
				setSummaryColored(
						defaultSmsPref,
						getResources().getString(
								R.string.mesg_revert_to_restoresms), summaryColor);

			}
			break;
		// The permission itself is checked again rather than resultCode. If granted, scheduling
		// starts; otherwise a dialog directs the user to settings.
		case REQUEST_EXACT_ALARM:
			AlarmManager am = ContextCompat.getSystemService(
					appContext, AlarmManager.class);
			if (am != null && am.canScheduleExactAlarms()) {
				startScheduleBackup();
			} else {
				showPermissionDialog(requireActivity());
			}

			break;
		case 4000:
			// The chosen app arrives as the component of the returned intent and addresses the
			// email. When cameraSetupDone is true, a resultCode of 123 skips sending.
			if (data != null && (!cameraSetupDone || resultCode != 123)) {
				sendFeedbackEmail(pendingFeedbackText, data.getComponent());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Same request shape as the password call, minus NEW_PASSWORD. Unlike that call, every
	 * IOException here, including the certificate one thrown inside this try, is replaced by "No
	 * Internet Connection".
	 */
	private InputStream openAccountInfoStream(String serverAddress,
			String email, String password, String privateKey) throws IOException {
		InputStream ins = null;
		if (privateKey == null)
			privateKey = "";
		try {
			String data = "USERNAME="
					+ URLEncoder.encode(email, "UTF-8")
					+ "&"
					+ "PASSWORD="
					+ URLEncoder.encode(password, "UTF-8");
			if (!privateKey.equals(""))
				data = data + "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");

			// setup URL and Post method
			URL url = new URL(serverAddress);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			try {
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity()
						.getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
					| KeyManagementException e) {
				throw new IOException(requireActivity().getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// setup the POST message and send it
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes(data);
			out.flush();
			out.close();

			ins = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				// The gzip stream is returned at once; otherwise the raw stream is returned at the
				// end.
				return new GZIPInputStream(ins);
			}
		} catch (ClientProtocolException e) {

			throw new ClientProtocolException(e.getMessage());

		} catch (IOException e) {

			throw new IOException("No Internet Connection");

		}

		return ins;
	}

	/**
	 * Runs on the AsyncTask worker. It reads credentials from preferences, posts them, and stores
	 * the account values from the first reply item so the UI thread can read them back from
	 * preferences.
	 */
	private String fetchAccountInfo() {

		String response = null;
		InputStream ins = null;
		ByteArrayOutputStream outputStream = null;

		SharedPreferences prefs = AppPreferences.getPreferences();
		String email = prefs.getString("username", "");
		// The plain stored password is sent as PASSWORD, and the decrypted encpassword as pvtkey.
		String password = prefs.getString("password", "");
		prefs.getString("servername", password);
		String userLocation = prefs.getString("user_location", "");

		// the stored password is encrypted; decrypt it before sending
		String encPassword = prefs.getString("encpassword", "");

		if (encPassword != null && !encPassword.equalsIgnoreCase("")) {

			encPassword = Utility.decryptPassword(appContext, encPassword);

		}

		String uriString = "https://"
				+ userLocation
				+ "/newibackup/appjsp/IBLiteAccountInfo.jsp";
		try {
			ins = openAccountInfoStream(uriString, email, password, encPassword);

			outputStream = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len = 0;
			while ((len = ins.read(buf)) >= 0) {
				outputStream.write(buf, 0, len);
			}
			buf = outputStream.toByteArray();
			// Decoded as UTF-8 here, unlike the password reply.
			String respString = new String(buf, "UTF-8");

			// SUCCESS stands even when the reply has no items; in that case the values stored
			// earlier stay in place.
			response = "SUCCESS";
			if (respString.trim().equals(""))
				response = "Server not responding";
			else {
				// Handler mode 22 parses the account-info reply.
				XmlResponseHandler respHandler = new XmlResponseHandler(
						22, appContext);
				respHandler.parseString(respString);
				String result = respHandler.getResult();
				if (result.equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> itemList = respHandler
							.getItems();
					if (itemList != null && itemList.size() > 0) {
						Hashtable<String, String> item = itemList.get(0);

						String totalquota = item.get("totalquota");
						String usedquota = item.get("usedquota");
						String filecount = item.get("filecount");
						String plantype = item.get("plantype");
						String configstatus = item.get("configstatus");
						// All five values are written together, and only when totalquota is
						// present. Any other value that is missing is stored as null, which
						// removes that key.
						if (totalquota != null) {
							SharedPreferences.Editor e = prefs.edit();
							e.putString("totalquota", totalquota);
							e.putString("usedquota", usedquota);
							e.putString("filecount", filecount);
							e.putString("plantype", plantype);
							e.putString("configstatus", configstatus);

							// commit finishes before this method returns, so the values are in
							// place when onAccountInfoResult reads them on the UI thread.
							e.commit();
						}
					}
				} else {

					response = respHandler.getErrorMessage();
				}
			}

		} catch (ClientProtocolException e) {

			response = "Protocol not working(401 Unauthorised.) ";

		} catch (IOException e) {

			response = "No Internet Connection";

		} catch (Exception e) {
			response = "Operation failed.Try again.";

		} finally {
			try {
				if (ins != null)
					ins.close();
				if (outputStream != null)
					outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;

	}

	/**
	 * Runs on the UI thread after the change task ends. It reads the result through the field, so
	 * the field must still point to that task.
	 */
	public void onPasswordChangeResult() {
		String result = changePasswordTask.getResult();
		if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			Utility.showShortToast(appContext, "Your password has been changed.");
			// After a successful change, starts a broadcast task with the arguments "" and "1202".
			new PushBroadcastTask(appContext).execute(new String[] { "", "1202" });
		} else {
			// Any other result, including error text from the server, is shown as it is.
			Utility.showShortToast(appContext, result);
		}
	}

	/**
	 * Chooses the reaction from the status string left by fetchAccountInfo. A null result is
	 * treated as an empty string and falls through to the final silent return.
	 */
	public void onAccountInfoResult() {
		try {

			String result = accountInfoTask.getResult();
			if (result == null)
				result = "";

			if (result.equalsIgnoreCase("SUCCESS")) {
				String config = prefs.getString("configstatus", "");
				// An account whose configuration status is "NOT SET" is wiped and the app
				// restarted, even though the request succeeded.
				if (config.equalsIgnoreCase("NOT SET")) {
					Utility.clearAllAndRestart(appContext);
					Utility.showShortToast(
							appContext,
							getResources().getString(
									R.string.account_not_yet_configured));
					return;
				}

				String total = prefs.getString("totalquota", "");
				String used = prefs.getString("usedquota", "");

				planType = prefs.getString("plantype", "");

				// The total uses the compact formatter and the used space the full one, so the two
				// halves of "X of Y" can be formatted differently.
				String formattedQuota = Utility.formatSizeCompact(total);
				String formattedUsedQuota = Utility.formatSizeString(used);
				// Any plan text containing "Unlimited" shows only the used space and drops the
				// upgrade row.
				if (planType.indexOf("Unlimited") != -1) {
					setSummaryColored(quotaPref, formattedUsedQuota
							+ " Used Space", summaryColor);
					getPreferenceScreen();
					mainCategory.removePreference(upgradeAccountPref);

				} else {
					setSummaryColored(quotaPref, formattedUsedQuota + " of "
							+ formattedQuota, summaryColor);
				}

			} else if (result.toLowerCase().indexOf(
					"invalid username or password") != -1
					|| result.equalsIgnoreCase("INVALID PASSWORD")
					|| result.equalsIgnoreCase("INVALID USER")) {
				// Bad credentials, a cancelled account, failed authentication and an unconfigured
				// account all clear local data and restart the app. The first credential test is a
				// lowercase substring search; the other two are exact, ignoring case.
				Utility.clearAllAndRestart(appContext);
				Toast.makeText(appContext,
						"Enter a valid username/email or password to access your account",
						Toast.LENGTH_SHORT).show();
				return;
			} else if (result
					.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.clearAllAndRestart(appContext);
				Toast.makeText(appContext,
						"Enter a valid username/email or password to access your account",
						Toast.LENGTH_SHORT).show();
				return;
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				// A wrong server address starts a background lookup of the address instead of a
				// logout; nothing on screen changes here.
				updateServerAddress();
				return;
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.clearAllAndRestart(appContext);

				Utility.showShortToast(
						appContext,
						getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {

				Utility.clearAllAndRestart(appContext);

				Utility.showShortToast(
						appContext,
						getResources().getString(
								R.string.account_not_yet_configured));
				return;
			} else if (result
					.indexOf("Your account is temporarily unavailable") != -1) {
				// Maintenance only shows a toast and keeps the user signed in.
				Utility.showShortToast(appContext, getResources().getString(
						R.string.ERROR_ACCOUNT_MAINTENANCE));
				return;
			} else
				return;

		} catch (Exception e) {

			// Any exception in the handling above is printed and ignored, which leaves the screen
			// as it was.
			e.printStackTrace();
		}

	}

	/**
	 * Asks for confirmation; only the positive button goes on to logOut.
	 */
	private void showLogoutDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(
				requireActivity());
		builder.setMessage(
				"Any ongoing upload and restore, or scheduled backup, will be canceled. Are you sure you want to sign out?")
				.setTitle("")
				.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						logOut();
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {

				// The buttons exist only once the dialog is shown, which is why this work sits in
				// the show listener.
				AlertDialog alertDialog = (AlertDialog) dlg;

				Button positiveButton = alertDialog
						.getButton(DialogInterface.BUTTON_POSITIVE);

				Button negativeButton = alertDialog
						.getButton(DialogInterface.BUTTON_NEGATIVE);

				// On ChromeOS the sign-out button takes focus so a keyboard can confirm at once.
				// On other tablet layouts both buttons get larger text.
				if (Utility.isChromeOs(requireActivity())) {
					positiveButton.setFocusable(true);
					positiveButton.setFocusableInTouchMode(true);
					positiveButton.requestFocus();
				}
				if (!Utility.isChromeOs(requireActivity()))
					if (Utility.isTabletLayout(requireActivity())) {
						positiveButton.setTextSize(getResources().getDimension(
								R.dimen.tablet_dialog_btn_size));
						negativeButton.setTextSize(getResources().getDimension(
								R.dimen.tablet_dialog_btn_size));
					}

			}
		});

		dialog.show();

		// getButton returns null until show() has built the buttons, so this call has to follow
		// dialog.show().
		dialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setAllCaps(false);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
				.setAllCaps(false);

	}

	/**
	 * Cancels the running account refresh first, so its result cannot act, for example by
	 * restarting the app, while the dialog is open.
	 */
	private void confirmLogout() {

		if (accountInfoTask != null) {
			accountInfoTask.cancel(true);
			accountInfoTask = null;
		}

		showLogoutDialog();
	}

	/**
	 * Clears account data on a new thread. Progress is reported through logoutHandler, so the
	 * worker never touches views.
	 */
	void logOut() {

		Logger.log(appContext, "Log Out from app called ");
		Runnable r = new Runnable() {

			@Override
			public void run() {

				Message m = new Message();
				m.obj = 0; // logout in progress
				logoutHandler.sendMessage(m);

				// Runs off the UI thread, between the "started" and "finished" messages.
				Utility.clearAllAndRestart(appContext);

				m = new Message();
				m.obj = 1;
				logoutHandler.sendMessage(m);

			}

		};

		Thread t = new Thread(r);
		t.start();

	}

	/**
	 * Builds an HTML feedback email for the app chosen in the share chooser, and attaches the app
	 * log when it exists.
	 */
	private void sendFeedbackEmail(String text, final ComponentName name) {

		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/html");

		// Setting the target component directly opens the chosen app without showing another
		// chooser.
		email.setComponent(name);
		email.putExtra(Intent.EXTRA_EMAIL,
				new String[] { "support@portal.example" });
		email.putExtra(Intent.EXTRA_SUBJECT, "IBackup for Android Feedback");
		email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

		// Attach the latest log file
		File dir = appContext.getFilesDir();
		File rootfolder = new File(dir, "Applogger");
		File f = new File(rootfolder, "ibackup_log.txt");
		if (f.exists()) {

			// The log sits in app-private storage, so it is shared through a FileProvider content
			// URI with a temporary read grant instead of a file path.
			final Uri logUri = FileProvider.getUriForFile(appContext,
					"com.dordero.android.ibackup.activity.provider", f);
			email.putExtra(Intent.EXTRA_STREAM, logUri);
			email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		}

		try {

			// If no app handles the component, ActivityNotFoundException is thrown and reported as
			// a toast.
			startActivity(email);
		} catch (ActivityNotFoundException ex) {

			Utility.showShortToast(appContext,
					"There are no email clients installed.");
		}

	}

	/**
	 * Same colouring as setSummaryColored, but it tolerates a null download-path row.
	 */
	public void setDownloadSummary(String value, int color) {

		SpannableString cs = new SpannableString(value);
		cs.setSpan(new ForegroundColorSpan(color), 0, cs.length(), 0);
		if (null != downloadPathPref)
			downloadPathPref.setSummary(cs);
	}

	/**
	 * Wraps the text in a single colour span that covers every character; p must not be null.
	 */
	void setSummaryColored(Preference p, String value, int color) {

		SpannableString cs = new SpannableString(value);
		cs.setSpan(new ForegroundColorSpan(color), 0, cs.length(), 0);
		p.setSummary(cs);
	}

	void setTitleColored(Preference p, String value, int color) {

		SpannableString cs = new SpannableString(value);
		cs.setSpan(new ForegroundColorSpan(color), 0, cs.length(), 0);
		p.setTitle(cs);
	}

	/**
	 * Only one dialog with the tag "dialog" exists at a time: any earlier one is removed in the
	 * same transaction that shows the new one. The id selects the dialog content (7 for password
	 * change, 25 for logout); failures are swallowed.
	 */
	public void showProgressDialog(int dialogId) {
		try {

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag(
					"dialog");
			if (prev != null) {
				ft.remove(prev);
			}

			DialogFragmentHandler handlerDialog = new DialogFragmentHandler(this,
					dialogId);
			handlerDialog.show(ft, "dialog");

		} catch (Exception e) {
		}

	}

	/**
	 * Dismisses whatever dialog holds the "dialog" tag and ignores any error.
	 */
	public void dismissProgressDialog() {
		try {
			DialogFragment fragment = (DialogFragment) getFragmentManager()
					.findFragmentByTag("dialog");
			if (null != fragment) {
				fragment.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Opens scheduling only while "schedulestatus" does not record a running scheduled backup.
	 */
	private void startScheduleBackup() {
		SharedPreferences prefs = AppPreferences.getPreferences();

		String schedulestatus = prefs.getString("schedulestatus", "");
		if (!schedulestatus.equalsIgnoreCase("started")) {

			// A ScheduleBackupSettingsActivity object is created lazily only to read its
			// isDestroyed flag; the screen is launched only when that flag is true.
			if (scheduleActivity == null)
				scheduleActivity = new ScheduleBackupSettingsActivity();
			if (scheduleActivity.isDestroyed) {
				Intent intent = new Intent(appContext, ScheduleBackupSettingsActivity.class);
				intent.putExtra("ScheduleSelected", this.scheduleShown);
				startActivityForResult(intent, 465);
			}
			// Unless scheduleCleared is set, DeletefromUploadDB runs three times, with first
			// arguments "0", "1" and "3" and second argument "3".
			if (!scheduleCleared) {
				UtilityBackupAll.DeletefromUploadDB(appContext, "0", "3");
				UtilityBackupAll.DeletefromUploadDB(appContext, "1", "3");
				UtilityBackupAll.DeletefromUploadDB(appContext, "3", "3");
			}

		} else {
			String message = "";
			// While a backup is running, the message depends on Wi-Fi: without it, the user is
			// told there is no connection.
			if (!Utility.isWifiConnected(appContext))
				message = "No Internet Connection ";
			else
				message = "Schedule Backup has already started";
			Utility.showShortToast(appContext, message);
		}

	}

	/**
	 * Loads the preference XML before calling super.onCreateView, which builds the list from that
	 * screen. Summaries come from cached values, so the screen is filled before the network
	 * refresh started in onResume returns.
	 */
	@Override
	public View onCreateView(LayoutInflater arg0, ViewGroup arg1,
			Bundle arg2) {

		addPreferencesFromResource(R.xml.preferences);

		mainCategory = (PreferenceCategory) findPreference("main");
		restoreCategory = (PreferenceCategory) findPreference("restore");
		securityCategory = (PreferenceCategory) findPreference("Security");
		prefs = AppPreferences.getPreferences();
		// appPrefs opens the file named by Utility.getPreferenceName, the same file that the
		// upload, video and schedule settings in this class read.
		appPrefs = appContext.getSharedPreferences(Utility.getPreferenceName(appContext), Context.MODE_PRIVATE);
		usernamePref = findPreference("username");
		quotaPref = findPreference("Idrivequota");
		appVersionPref = findPreference("appversion");

		batteryOptimizationPref = findPreference("batteryOptimization");
		reportProblemPref = findPreference("reportproblem");
		helpPref = findPreference("help");
		privacyPolicyPref = findPreference("privacypolicy");
		rateUsPref = findPreference("rateus");
		downloadPathPref = findPreference("downloadpath");
		logoutPref = findPreference("logout");
		scheduleBackupPref = findPreference("schedulebackup");
		defaultSmsPref = findPreference("defaultsms");
		cellularDataPref = (CheckBoxPreference) findPreference("cellular_data");
		autoCameraPref = (CheckBoxPreference) findPreference("autocamera_settings");
		changePasswordPref = findPreference("Change_pwd");
		planPref = findPreference("Plan");
		// An empty stored plan is shown under a default free-plan name.
		planType = prefs.getString("plantype", "");
		if (planType.equals(""))
			planType = "IBackup Free";
		main1Category = (PreferenceCategory) findPreference("main1");
		upgradeAccountPref = findPreference("upgrade_account");
		totalQuota = prefs.getString("totalquota", "");
		usedQuota = prefs.getString("usedquota", "");
		// With no cached quota yet, the row reads "Loading..." until onAccountInfoResult fills it.
		if (totalQuota.equals("")) {
			setSummaryColored(quotaPref, "Loading...", summaryColor);
			if (planType.indexOf("Unlimited") != -1) {
				mainCategory.removePreference(upgradeAccountPref);
			}
		} else {

			// Cached values are both formatted with formatSizeString here, while
			// onAccountInfoResult formats the total with formatSizeCompact.
			totalQuotaText = Utility.formatSizeString(totalQuota);
			usedQuotaText = Utility.formatSizeString(usedQuota);
			if (planType.indexOf("Unlimited") == -1) {
				setSummaryColored(quotaPref, usedQuotaText + " of "
						+ totalQuotaText, summaryColor);
			} else {
				setSummaryColored(quotaPref, usedQuotaText + " Used Space",
						summaryColor);
				mainCategory.removePreference(upgradeAccountPref);
			}
		}

		accountTypeCache = prefs.getString("accounttype", accountTypeCache);
		accountType = prefs.getString("accounttype", accountType);

		if ((accountType.equalsIgnoreCase("F")
				|| accountType.equalsIgnoreCase("YMOB"))) {

		} else if ((accountType.equalsIgnoreCase("S")
				|| accountType.equalsIgnoreCase("FB") || accountType
				.equalsIgnoreCase("YB"))) {
			PreferenceCategory mainCategory = (PreferenceCategory) findPreference(
					"main");

		}
		if (!hasNextBackup) {
			Preference scheduleCancelPref = findPreference("schedule_cancel");
		}
		accountQuotaState = Utility.getVersionName(appContext);

		appPrefs.getBoolean("Autocameraupload", false);

		appPrefs.getString("UploadMethod", "");

		PackageInfo pInfo = null;
		try {
			pInfo = appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		versionName = pInfo.versionName;

		setTitleColored(usernamePref, "Username", secondaryColor);
		setTitleColored(appVersionPref, "Application Version",
				primaryColor);
		setTitleColored(quotaPref, "IBackup Quota", secondaryColor);
		setTitleColored(planPref, "Plan", secondaryColor);
		setTitleColored(reportProblemPref, "Report Problem", primaryColor);
		setTitleColored(helpPref, "Help", primaryColor);
		setTitleColored(privacyPolicyPref,
				getResources().getString(R.string.privacy_policy), primaryColor);
		setTitleColored(rateUsPref, "Rate Us", primaryColor);
		setTitleColored(downloadPathPref, "Restore Location", primaryColor);

		setTitleColored(logoutPref, "Logout", primaryColor);
		setTitleColored(changePasswordPref, "Change Password", primaryColor);
		setTitleColored(cellularDataPref, "Use Cellular Data", primaryColor);
		setTitleColored(autoCameraPref, "Include Video", primaryColor);
		setTitleColored(upgradeAccountPref, "Upgrade Account", primaryColor);
		setTitleColored(defaultSmsPref, "SMS settings", primaryColor);
		setTitleColored(scheduleBackupPref, "Schedule Backup", primaryColor);
		setTitleColored(batteryOptimizationPref, getResources().getString(R.string.battery_optimization_header),
				primaryColor);
		setSummaryColored(batteryOptimizationPref, getResources().getString(R.string.battery_optimization_content),
				summaryColor);

		setSummaryColored(usernamePref,
				prefs.getString("username", ""), summaryColor);
		setSummaryColored(scheduleBackupPref, "No backup scheduled ",
				summaryColor);
		setSummaryColored(appVersionPref, versionName, summaryColor);
		setSummaryColored(planPref, planType, summaryColor);

		SharedPreferences sharedPreferences = appContext.getSharedPreferences(Utility.getPreferenceName(appContext), Context.MODE_PRIVATE);
		String downloadPath = sharedPreferences.getString(
				"downloadpath", null);
		// "intextmemory" chooses the wording: "int" and "ext" name the medium, and any other
		// value, including the default "0", asks the user to pick.
		if (downloadPath != null) {
			String internalExternalMemory = sharedPreferences.getString(
					"intextmemory", "0");
			if (internalExternalMemory.equalsIgnoreCase("int"))
				setSummaryColored(downloadPathPref,
						"Internal Memory selected, tap to change", summaryColor);
			else if (internalExternalMemory.equalsIgnoreCase("ext"))
				setSummaryColored(downloadPathPref,
						"External Memory selected, tap to change", summaryColor);
			else
				setSummaryColored(downloadPathPref,
						"Select location for downloads", summaryColor);
		} else
			setSummaryColored(downloadPathPref,
					"Select location for downloads", summaryColor);

		// The battery optimization entry is only offered on Android 12 and later
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// The row is added on API 31 and later and removed below that.
			main1Category.addPreference(batteryOptimizationPref);
		} else {
			main1Category.removePreference(batteryOptimizationPref);
		}

		// Each row uses this fragment as its click listener, so every tap reaches
		// onPreferenceClick, which dispatches on the preference key.
		appVersionPref.setOnPreferenceClickListener(this);
		helpPref.setOnPreferenceClickListener(this);
		privacyPolicyPref.setOnPreferenceClickListener(this);
		reportProblemPref.setOnPreferenceClickListener(this);
		rateUsPref.setOnPreferenceClickListener(this);
		scheduleBackupPref.setOnPreferenceClickListener(this);
		downloadPathPref.setOnPreferenceClickListener(this);
		logoutPref.setOnPreferenceClickListener(this);
		changePasswordPref.setOnPreferenceClickListener(this);

		cellularDataPref.setOnPreferenceClickListener(this);
		autoCameraPref.setOnPreferenceClickListener(this);
		upgradeAccountPref.setOnPreferenceClickListener(this);

		defaultSmsPref.setOnPreferenceClickListener(this);
		batteryOptimizationPref.setOnPreferenceClickListener(this);
		findPreference("managedevice").setOnPreferenceClickListener(this);
		findPreference("passcode").setOnPreferenceClickListener(this);

		// Check if phone is available to populate Data upload option
		if (!Utility.hasPhoneService(appContext)) {
			// The field still points to this row after it is removed, so refreshUploadMethod below
			// still sets its checked state.
			CheckBoxPreference cellularDataPref = (CheckBoxPreference) findPreference("cellular_data");
			((PreferenceCategory) findPreference("main")).removePreference(cellularDataPref);
		}

		// The cellular checkbox mirrors the stored UploadMethod each time the view is created.
		refreshUploadMethod();
		// Video upload setting
		uploadVideoSetting = appContext.getSharedPreferences(Utility.getPreferenceName(appContext), Context.MODE_PRIVATE).getString("UploadVideo", "");
		// Only "enable", ignoring case, checks the video box; a missing or different value leaves
		// it clear.
		if (uploadVideoSetting.equalsIgnoreCase("enable")) {
			autoCameraPref.setChecked(true);

		} else {
			autoCameraPref.setChecked(false);
		}

		if (accountTypeCache.equals("")
				|| !accountTypeCache.equalsIgnoreCase("F")) {

		} else if ((accountTypeCache.equals("") || accountTypeCache.equalsIgnoreCase("FB"))) {

		}

		// super builds the list view for the preference screen loaded above.
		return super.onCreateView(arg0, arg1, arg2);
	}

	/**
	 * Handles clicks on plain views with these ids: id_but_ok submits the password form, and every
	 * other id is checked in turn.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id != R.id.id_but_ok) {
			if (id == R.id.id_row_help) {
				openHelp();
			} else if (id == R.id.id_row_reportproblem) {
				Intent feedbackintent = new Intent(appContext, FeedBackActivity.class);
				requireActivity().startActivity(feedbackintent);
			} else if (id == R.id.id_row_upgrade_acct) {
				startUpgrade();
			} else if (id == R.id.id_row_uploadnetwork) {
				SharedPreferences.Editor prefEditor = appContext
						.getSharedPreferences(Utility.getPreferenceName(appContext),
								Context.MODE_PRIVATE).edit();
				String uploadMethod;
				// Toggles the box by hand and stores the matching UploadMethod: a checked box
				// becomes unchecked and stores "wifi", and an unchecked one stores "wifi+data".
				if (uploadNetworkCheckBox.isChecked()) {
					uploadNetworkCheckBox.setChecked(false);
					uploadMethod = "wifi";
				} else {
					uploadNetworkCheckBox.setChecked(true);
					uploadMethod = "wifi+data";
				}
				prefEditor.putString("UploadMethod", uploadMethod);
				prefEditor.commit();
			}
		} else {
			submitPasswordChange();
		}
	}

	/**
	 * Keys are compared ignoring case. Returning true marks the tap as handled; returning false
	 * lets the preference run its default behaviour.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onPreferenceClick(Preference preference) {
		// Refreshed from preferences on every tap, so the cached account type stays current.
		accountTypeCache = prefs.getString("accounttype", accountTypeCache);
		String key = preference.getKey();
		if (key.equalsIgnoreCase("reportproblem")) {
			final Intent feedbackintent = new Intent(appContext,
					FeedBackActivity.class);
			requireActivity().startActivity(feedbackintent);
			return true;
		}

		if (key.equalsIgnoreCase("rateus")) {
			openMarket();
			return true;
		}

		if (key.equalsIgnoreCase("downloadpath")) {
			checkDownloadPath();
			return true;
		}

		if (key.equalsIgnoreCase("help")) {
			openHelp();

			return true;
		}

		if (key.equalsIgnoreCase("privacypolicy")) {

			Utility.openPrivacyPolicy(appContext);

			return true;
		}

		if (key.equalsIgnoreCase("logout")) {
			confirmLogout();
			return true;

		}
		if (key.equalsIgnoreCase("schedulebackup")) {
			// From API 31, exact alarms need the user's permission. Without it, the settings
			// request is launched with REQUEST_EXACT_ALARM and scheduling resumes in
			// onActivityResult.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				AlarmManager am = ContextCompat.getSystemService(
						appContext, AlarmManager.class);
				if (am == null || !am.canScheduleExactAlarms()) {
					Intent intent;
					// On API 33 and later, the request names this package so the settings page
					// opens on this app.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
						intent.setData(Uri.parse("package:" + appContext.getPackageName()));

					} else {
						intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
					}
					requireActivity().startActivityForResult(intent, REQUEST_EXACT_ALARM);

					// Returns false; the schedule path below also ends at the final return false.
					return false;
				}
			}
			startScheduleBackup();
		}

		else {
			// Change_pwd only warns when offline here and reports the tap as handled.
			if (key.equalsIgnoreCase("Change_pwd")) {

				if (!Utility.isNetworkAvailable(appContext)) {
					Toast toasts = Toast.makeText(
							appContext,
							Utility.getNoInternetMessage(appContext),
							Toast.LENGTH_SHORT);
					toasts.show();
				}
				return true;

			} else if (key.equalsIgnoreCase("schedulecancel")) {

			} else if (key.equalsIgnoreCase("upgradePromotion")) {
				return true;

			} else if (key.equalsIgnoreCase("upgrade_account")) {
				startUpgrade();
				return true;

			} else if (key.equalsIgnoreCase("activityreport")) {

			} else if (key.equalsIgnoreCase("cellular_data")) {
				// Use Cellular Data check box
				SharedPreferences.Editor prefEditor = appContext
						.getSharedPreferences(Utility.getPreferenceName(appContext),
								Context.MODE_PRIVATE).edit();
				// The checkbox has already toggled itself before this listener runs, so isChecked
				// is the new value. Checked stores "wifi+data". Unchecked first applies
				// "wifi+data", but the later putString and apply leave "wifi" as the stored value.
				if (cellularDataPref.isChecked()) {
					cellularDataPref.setChecked(true);
					prefEditor.putString("UploadMethod",
							"wifi+data");
				} else {

					prefEditor.putString("UploadMethod",
							"wifi+data");

					prefEditor.apply();
					prefEditor.putString("UploadMethod",
							"wifi");

				}
				prefEditor.apply();
				// Turning cellular data on starts background transfer at once.
				if (cellularDataPref.isChecked()) {

					UtilityWorkManager.startBackgroundTransfer(this.appContext);
				}
				// The gallery upload service is queued with a fixed job id, unless a service with
				// that class name is already running.
				if (!(Utility.isServiceRunning(appContext, "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService"))) {
					Intent galleryfileintent = new Intent(appContext, GalleryFileUploadJobIntentService.class);
					GalleryFileUploadJobIntentService.enqueueUploadWork(appContext, galleryfileintent, 5678910);
				}
				return true;

			} else if (key.equalsIgnoreCase("autocamera_settings")) {
				// video settings check box
				SharedPreferences.Editor prefEditor = appContext
						.getSharedPreferences(Utility.getPreferenceName(appContext), Context.MODE_PRIVATE)
						.edit();
				// isChecked already holds the toggled value. It is saved as "enable" or "disable",
				// the values that onCreateView reads back.
				if (autoCameraPref.isChecked()) {
					autoCameraPref.setChecked(true);
					prefEditor.putString("UploadVideo",
							"enable");

				} else {
					autoCameraPref.setChecked(false);
					prefEditor.putString("UploadVideo",
							"disable");

				}
				prefEditor.apply();

				return true;

			} else if (key.equalsIgnoreCase("getextraspace")) {

			} else if (key.equalsIgnoreCase("managedevice")) {
				openManageDevice();
				return true;
			} else if (key.equalsIgnoreCase("passcode")) {
				// LockActivity turns the passcode on, or off after the saved one is entered
				passcodeExists = prefs.getString("passcode", "n").equalsIgnoreCase("y");
				startActivity(new Intent(appContext, LockActivity.class).putExtra("category", passcodeExists ? "turn_off" : "turn_on"));
				return true;
			} else if (key.equalsIgnoreCase("defaultsms")) {

				// Package of the current default SMS app; null when none is set.
				String defaultApplication = Telephony.Sms.getDefaultSmsPackage(appContext);
				SharedPreferences prefs = this.appContext.getSharedPreferences("IBackupPrefFileNeverdelete",
						Context.MODE_PRIVATE);

				String appPackageName = appContext.getApplicationContext().getPackageName();
				// Taken when no default exists or this app is the default; it asks the system to
				// hand the role over, using request code 201.
				if (!(defaultApplication != null
						&& !defaultApplication.equals(appPackageName))) {
					// The package saved when this app took over is preferred, with the current
					// default as the fallback.
					String deviceDefaultApplication = prefs.getString("defaultmessagingapp",
							defaultApplication);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						RoleManager roleManager = this.requireActivity().getApplicationContext().getSystemService(RoleManager.class);
						// On API 29 and later the role request replaces the change-default intent;
						// if the SMS role is unavailable, nothing is launched.
						if (roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
							Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
							requireActivity().startActivityForResult(intent, 201);

						}
					} else {

						Intent setSmsAppIntent =
								new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
						setSmsAppIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, deviceDefaultApplication);

						requireActivity().startActivityForResult(setSmsAppIntent, 201);
					}

				} else {
					// Another app is the default: its package is saved to the never-deleted
					// preferences file before this app asks to become default with code 200, so
					// that package can be restored later.
					SharedPreferences.Editor prefsEditor = prefs.edit();
					String stringValue = defaultApplication;
					prefsEditor.putString("defaultmessagingapp", stringValue);
					prefsEditor.apply();
					// The app's SMS receiver is enabled before the switch is requested.
					Utility.enableSmsReceiver(appContext.getApplicationContext());
					Intent intent = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						RoleManager roleManager = this.requireActivity().getApplicationContext().getSystemService(RoleManager.class);
						if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
							// With the role unavailable, the tap still counts as handled, but no
							// request is made.
							return true;
						}
						intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
					} else {

						intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
						intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, appPackageName);
					}
					requireActivity().startActivityForResult(intent, 200);

				}
				return true;
			} else if (key.equalsIgnoreCase("batteryOptimization")) {
				openBatterySettings();
				return true;
			}
		}
		return false;
	}

	private void openBatterySettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		startActivity(intent);
	}

	private void openManageDevice() {
		Intent intent = new Intent(appContext, DeviceListActivity.class);
		startActivity(intent);

	}

	/**
	 * Removes the "upgradePromotion" row from the "main" category when asked; false does nothing.
	 */
	public void removeUpgradePromotion(boolean isRemoved) {
		if (isRemoved) {
			PreferenceCategory category = (PreferenceCategory) findPreference("main");

			Preference pref = findPreference("upgradePromotion");

			category.removePreference(pref);

		}

	}

	/**
	 * Looks up the server address with the stored username and password on a new thread, which
	 * keeps the call off the UI thread.
	 */
	private void updateServerAddress() { // Get the server address
		Runnable r = new Runnable() {

			@Override
			public void run() {

				SharedPreferences prefs = AppPreferences.getPreferences();
				String uid = prefs.getString("username", "");
				String pwd = prefs.getString("password", "");
				AccountLoginHelper.fetchServerAddress(uid, pwd,
						appContext);
			}

		};

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Help needs a connection; when offline only a toast is shown.
	 */
	private void openHelp() {
		if (Utility.isNetworkAvailable(appContext)) {

			Intent intent = new Intent(appContext, MyHelpActivity.class);
			startActivity(intent);
		} else {
			Utility.showShortToast(appContext, "No Internet Connection");
		}

	}

	private void openMarket() {
		// Market URI for a specific application
		Uri marketUri = Uri.parse("market://details?id="
				+ appContext.getPackageName());
		// base Intent
		Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
		// A device with no store app throws ActivityNotFoundException, which is reported as a
		// toast.
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast toast = Toast.makeText(appContext, "Couldn't launch the market",
					Toast.LENGTH_SHORT);
			toast.show();
		}

	}

	/**
	 * Runs when the upgrade confirmation is accepted, and opens the browser with the token that
	 * onResult saved.
	 */
	@Override
	public void onConfirm() {
		String uriString = "https://app.portal.example/desktop/Auto?token=" + authToken;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uriString));
		startActivity(intent);
	}

	/**
	 * The "upgrade" dialog is shown first; onResult removes it when the token task replies.
	 */
	void startUpgrade() {
		showUpgradeDialog(0);

		upgradeTask = new TokenFetchTask(appContext, this);
		upgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] { "upgrade" });
	}

	/**
	 * Raises the account type locally, F to Y and FB to YMOB. Any other value stays as it is,
	 * though the editor is still committed.
	 */
	private void updateAccountType() {

		SharedPreferences prefs = AppPreferences.getPreferences();

		SharedPreferences.Editor e = prefs.edit();

		String accountType = prefs.getString("accounttype", "");
		if (accountType.equalsIgnoreCase("F"))
			e.putString("accounttype", "Y");
		else if (accountType.equalsIgnoreCase("FB"))
			e.putString("accounttype", "YMOB");
		e.commit();

		// When offline, the local change is kept but the quota refresh is skipped.
		if (!Utility.isNetworkAvailable(appContext)) {
			Utility.showShortToast(this.appContext, "No Internet Connection");
			return;
		}
		accountInfoTask = new AccountInfoTask(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			accountInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			accountInfoTask.execute();
		}

	}

	/**
	 * Checks characters only; submitPasswordChange checks the length separately.
	 */
	boolean isPasswordValid(String password) {
		return passwordPattern.matcher(password).matches();
	}

	/**
	 * Validates in a fixed order and stops with a toast at the first failure: blank fields,
	 * current password against the stored one, allowed characters, length 4 to 20, new password
	 * differing from the current one, then the confirmation match.
	 */
	private void submitPasswordChange() {

		// The soft keyboard is closed before any message is shown.
		InputMethodManager inputManager = (InputMethodManager) confirmPasswordField
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(confirmPasswordField
				.getApplicationWindowToken(), 0);
		String currentPasswordString = currentPasswordField.getText()
				.toString();

		String newPasswordString = newPasswordField.getText().toString();
		String confirmPasswordString = confirmPasswordField.getText()
				.toString();

		String originalPassword = prefs.getString("password", "");

		if (currentPasswordString.trim().equals("")) {
			Utility.showShortToast(this.appContext,
					"Current Password cannot be blank");

		} else if (newPasswordString.trim().equals("")) {

			Utility.showShortToast(this.appContext,
					"New Password cannot be blank");

		} else if (confirmPasswordString.trim().equals("")) {

			Utility.showShortToast(this.appContext,
					"Confirm Password cannot be blank");

		} else if (!currentPasswordString.equals(originalPassword)) {
			Utility.showShortToast(this.appContext,
					"Current Password is invalid");

		} else if (isPasswordValid(newPasswordString)) {

			// For example, "abc" passes the character check but fails here with the length
			// message, while "abcd" and any 20-character password pass.
			if (newPasswordString.length() >= 4
					&& newPasswordString.length() <= 20) {

				if (!newPasswordString.equals(currentPasswordString)) {

					if (newPasswordString.equals(confirmPasswordString)) {

						// The confirmation string is sent as the new password; by this point it
						// equals newPasswordString.
						startPasswordChange(currentPasswordString,
								confirmPasswordString);

					} else
						Utility.showShortToast(
								this.appContext,
								"New password and confirm new password should match");
				} else {

					Utility.showShortToast(this.appContext,
							"New password cannot be the same as current password");
				}
			} else {
				Utility.showShortToast(
						this.appContext,
						requireActivity()
								.getResources()
								.getString(
										R.string.ERROR_PASSWORD_LENGTH));

			}

		} else {
			Utility.showShortToast(
					this.appContext,
					"Password can only contain characters A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"");

		}

	}

	/**
	 * Opens the token in the browser through ACTION_VIEW.
	 */
	public void openAuthUrl(String token) {

		String uriString = "https://www5.portal.example/desktop/Auto?token=" + token;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uriString));
		startActivity(intent);

	}

	/**
	 * The argument is passed to AppDialogFragment as its dialog kind; startUpgrade passes 0. The
	 * tag "upgrade" lets dismissUpgradeFragment find the dialog.
	 */
	private void showUpgradeDialog(int cmS_SETUP) {

		AppDialogFragment dialog = new AppDialogFragment(cmS_SETUP);

		dialog.show(getActivity()
				.getSupportFragmentManager(), "upgrade");
	}

	/**
	 * Removes the dialog by tag; any failure, such as a missing activity, is swallowed.
	 */
	private void dismissUpgradeFragment() {
		try {

			Fragment dialogFragment = getActivity().getSupportFragmentManager()
					.findFragmentByTag("upgrade");

			if (dialogFragment != null) {

				getActivity().getSupportFragmentManager()
						.beginTransaction()
						.remove(dialogFragment)
						.commit();

			}
		} catch (Exception e) {

		}

	}

	/**
	 * Any stored UploadMethod containing "data", such as "wifi+data", checks the cellular box; an
	 * empty value or "wifi" clears it.
	 */
	private void refreshUploadMethod() {
		SharedPreferences prefs = appContext.getSharedPreferences(Utility.getPreferenceName(appContext), Context.MODE_PRIVATE);

		String uploadMethod = prefs.getString("UploadMethod", "");
		if (uploadMethod.contains("data"))
			cellularDataPref.setChecked(true);
		else
			cellularDataPref.setChecked(false);

	}

	/**
	 * Runs on every return to the screen: it removes the restore rows, refreshes account info when
	 * online, and recomputes the schedule summary on a worker thread.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onResume() {

		super.onResume();

		try {
			Environment2.updateDevices();
			if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
				Environment2.getSecondaryExternalStorageDirectory()
						.getAbsolutePath();
		} catch (NoSecondaryStorageException e) {
			e.printStackTrace();
		}

		// The two rows are taken out of the restore category first, then the category itself is
		// removed from the screen if it is still found.
		restoreCategory.removePreference(downloadPathPref);
		restoreCategory.removePreference(defaultSmsPref);

		PreferenceScreen prefsScreen = (PreferenceScreen) findPreference("preferencescreen");
		PreferenceCategory restoreCategory = (PreferenceCategory) findPreference("restore");

		if (restoreCategory != null)
			prefsScreen.removePreference(restoreCategory);
		if (Utility.isNetworkAvailable(appContext)) {
			// A new task replaces any earlier one in the field on each resume.
			accountInfoTask = new AccountInfoTask(this);
			accountInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			Utility.showShortToast(this.appContext, "No Internet Connection");
		}
		// The summary is worked out off the UI thread; updateScheduleSummary posts the view
		// changes back through runOnUi.
		Runnable r = new Runnable() {

			@Override
			public void run() {

				updateScheduleSummary();

			}
		};
		Thread t = new Thread(r);
		t.start();

	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Cancels both tasks and detaches the upgrade listener, so neither delivers a result to a
	 * destroyed fragment.
	 */
	@Override
	public void onDestroy() {

		if (accountInfoTask != null) {
			accountInfoTask.cancel(true);
			accountInfoTask = null;
		}

		if (upgradeTask != null) {
			upgradeTask.cancel(true);
			upgradeTask.setListener(null);

		}
		super.onDestroy();
	}

	/**
	 * Opens the exact-alarm settings for this package; if that throws, the generic page is opened
	 * without package data.
	 */
	public void openExactAlarmSettings(Context context) {
		try {
			Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse(String.format("package:%s", IBackupApplication.getInstance().getPackageName())));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/**
	 * Shows a dialog explaining the denied permission. Its button closes the dialog and opens the
	 * exact-alarm page on API 30 and later, or the app settings page below that.
	 */
	public void showPermissionDialog(Activity context) {
		Dialog dialog;

		dialog = new Dialog(context);

		dialog.setContentView(R.layout.permission_open_settings_dialog);
		TextView tv = (TextView) dialog.findViewById(R.id.textView);
		tv.setText(context.getResources().getString(R.string.permission_deny_text));
		Button openSettings = (Button) dialog.findViewById(R.id.button);
		openSettings.setText(R.string.open_settings);
		openSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					openExactAlarmSettings(context.getApplicationContext());
				} else {

					Utility.openAppSettings(context);
				}

			}
		});
		dialog.show();
	}

	/**
	 * NOSENSOR freezes rotation while true; false hands orientation back to the system.
	 */
	public void setOrientationLocked(boolean isLocked) {
		if (isLocked) {

			requireActivity()
					.setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		} else {

			requireActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * The stored schedule moment in epoch milliseconds, under the key "Shedule_Date"; 0 when
	 * nothing is stored.
	 */
	public long getScheduleDate() {
		Context context = appContext;
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE);
		sharedPreferences.edit();
		long scheduledatetime = sharedPreferences.getLong("Shedule_Date", 0L);
		return scheduledatetime;
	}

	/**
	 * Picks the next scheduled weekday from the comma-separated names in PREF_SCHEDULE_DAY and
	 * returns its three-letter form. An empty or missing selection returns " ".
	 */
	public String getNextBackupDay() {
		Context context = appContext;
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE);
		String daySelection = sharedPreferences.getString("PREF_SCHEDULE_DAY", "");
		initDayMap();
		int dayOfWeekIntNew = 0;
		if (daySelection != null) {
			if (!daySelection.equals("")) {
				String[] days = daySelection.split(",");
				int[] dayIntArray = new int[days.length];
				for (int i = 0; i < days.length; i++) {
					String dayName = days[i].trim();
					// Each trimmed name is looked up in dayIndexMap; for example, "Monday, Friday"
					// gives [2, 6].
					int dayOfWeekInt = dayIndexMap.get(dayName);
					dayIntArray[i] = dayOfWeekInt;
				}

				Calendar c = Calendar.getInstance();
				int currentDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
				DateFormat.getDateTimeInstance().format(new Date());
				sharedPreferences.getString("PREF_SCHEDULE_TIME", "");

				Date date = new Date();

				// time of day only, compared against the stored schedule time
				Date nowTime = new Date();
				// nowTime keeps the current hour and minute with seconds, month and year set to
				// fixed values, so the comparison below rests on the time of day.
				nowTime.setHours(date.getHours());
				nowTime.setMinutes(date.getMinutes());
				nowTime.setDate(0);
				nowTime.setMonth(0);
				nowTime.setSeconds(0);
				nowTime.setYear(0);
				long scheduleDateTime = getScheduleDate();
				Date schedulesDate = new Date(scheduleDateTime);
				// setDate(0) gives a day that depends on the current month: the stored time's day is used
				nowTime.setDate(schedulesDate.getDate());
				// Sorting puts the days in week order, so the loop finds the first scheduled day
				// after today.
				Arrays.sort(dayIntArray);
				for (int i = 0; i < days.length; i++) {
					// Example with [2, 6] (Monday, Friday): on Wednesday (4), index 0 sets 2
					// provisionally and index 1 picks 6, giving "Fri". On Saturday (7), no entry
					// matches or comes later, so the wrap-around value 2 gives "Mon".
					if (currentDayOfWeek == dayIntArray[i]) {

						long nowTimeSinceEpoch = nowTime.getTime() / 1000;	// /1000 to exclude milli seconds
						long schedulesDateSinceEpoch = schedulesDate.getTime() / 1000;
						// Today is scheduled but its time has passed, so the next entry is taken,
						// wrapping to the first; with [2, 6] late on a Monday that gives 6. With a
						// single day selected, the same day is returned.
						if (nowTimeSinceEpoch >= schedulesDateSinceEpoch) {
							if (days.length > 1) {
							int nextPos = i + 1;

							if (nextPos == dayIntArray.length)
								dayOfWeekIntNew = dayIntArray[0];
							else
								dayOfWeekIntNew = dayIntArray[nextPos];
							break;
							
							}
							else {
								dayOfWeekIntNew = dayIntArray[i];
								break;
							}
								
							
						} else {

							// Today is scheduled and its time is still ahead, so today is the next
							// backup day.
							dayOfWeekIntNew = dayIntArray[i];
							break;
						}

					} else if (currentDayOfWeek < dayIntArray[i]) {

						dayOfWeekIntNew = dayIntArray[i];
						break;

					} else {

						// Today falls after this entry, so the first day is kept as the
						// wrap-around answer unless a later entry matches.
						dayOfWeekIntNew = dayIntArray[0];
						
					}

				}

			}

		}

		// 0, left when nothing was selected, matches no entry in the map.
		return dayName(dayOfWeekIntNew);
	}

	// Three-letter abbreviation of the day with the given Calendar index
	private String dayName(Integer day) {
		// Each day value occurs only once, so the map's iteration order does not matter; for
		// example, 6 finds "Friday" and returns "Fri".
		for (String name : dayIndexMap.keySet()) {
			if (dayIndexMap.get(name).intValue() == day.intValue()) {
				return name.substring(0, 3);
			}
		}
		return " ";
	}

	/**
	 * The time text stored with the schedule, appended unchanged to the summary.
	 */
	public String getScheduleTime() {
		Context context = this.appContext;
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE);
		String scheduleTime = sharedPreferences.getString("PREF_SCHEDULE_TIME", "");
		return scheduleTime;

	}

	/**
	 * The values equal Calendar.SUNDAY through Calendar.SATURDAY, so they compare directly with
	 * DAY_OF_WEEK; calling this again only overwrites the same entries.
	 */
	public void initDayMap() {
		dayIndexMap.put("Sunday", 1);
		dayIndexMap.put("Monday", 2);
		dayIndexMap.put("Tuesday", 3);
		dayIndexMap.put("Wednesday", 4);
		dayIndexMap.put("Thursday", 5);
		dayIndexMap.put("Friday", 6);
		dayIndexMap.put("Saturday", 7);

	}

	/**
	 * Called on a worker thread. It reads preferences there and hands every view change to
	 * runOnUi.
	 */
	public void updateScheduleSummary() {
		Context context = appContext;
		SharedPreferences sharedPreferences = context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE);
		String scheduleStarted = AppPreferences.getPreferences().getString(
				"schedulestatus", "");
		Runnable summaryRunnable;
		// A running backup shows "in progress" on Wi-Fi and the no-connection text otherwise; the
		// Wi-Fi path returns early when the fragment is no longer added.
		if (scheduleStarted.equalsIgnoreCase("started")) {
			summaryRunnable = new Runnable() {
				@Override
				public void run() {
					if (Utility.isWifiConnected(appContext)) {

						if (!isAdded())
							return;
						setSummaryColored(
								scheduleBackupPref,
								appContext
										.getResources()
										.getString(
												R.string.SCHEDULEBACKUP_INPROGRESS),
								summaryColor);
					} else {
						scheduleShown = true;
						setSummaryColored(
								scheduleBackupPref,
								appContext
										.getResources()
										.getString(
												R.string.NO_INTERNET_CONNECTION),
								summaryColor);
					}
				}
			};

		} else {
			// If "Save Clicked" is missing in this file, the default text is restored only when
			// appPrefs also lacks the flag, and the method stops either way.
			boolean srdn = sharedPreferences.getBoolean("Save Clicked", false);
			if (!srdn) {
				if (!appPrefs.getBoolean("Save Clicked", false))
					runOnUi(new Runnable() {
						@Override
						public void run() {
							resetScheduleSummary();
						}
					});
				return;
			} else if (ScheduleDialogFragment.scheduleMode
					.equals("noSchedule"))
				return;

			// A saved schedule in any mode other than "noSchedule" shows the next-backup label,
			// then the day from getNextBackupDay and the stored time, all worked out on the UI
			// thread when the runnable runs.
			summaryRunnable = new Runnable() {
				@Override
				public void run() {
					scheduleShown = true;
					setSummaryColored(
							scheduleBackupPref,
							appContext.getResources().getString(R.string.next_backup)
									+ " " + getNextBackupDay()
									+ " " + getScheduleTime(),
							summaryColor);
					hasNextBackup = true;
				}
			};

		}
		runOnUi(summaryRunnable);
	}

	/**
	 * The runnable is dropped silently when the fragment has no activity, so a late worker cannot
	 * touch a detached screen.
	 */
	private void runOnUi(Runnable r) {
		Activity host = getActivity();
		if (host != null)
			host.runOnUiThread(r);
	}

	/**
	 * Resolves the path of mounted secondary storage, or "" when there is none or it is not
	 * mounted.
	 */
	private void checkDownloadPath() {

		String path;
		try {
			Environment2.updateDevices();
			if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
				path = Environment2.getSecondaryExternalStorageDirectory()
						.getAbsolutePath();
			else
				path = "";
		} catch (NoSecondaryStorageException e) {
			e.printStackTrace();
			path = "";
		}
		path.equals("");
	}

}
