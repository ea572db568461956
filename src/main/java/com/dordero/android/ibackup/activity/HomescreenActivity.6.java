package com.dordero.android.ibackup.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import verification.TwoStepLoginTask;
import app.verification.TwoStepVerificationFragment;
import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.BackupManager;
import app.backup.Utility;
import app.cursor.DataSourceCursorLoader;
import app.dao.UploadDao;
import com.dordero.android.ibackup.activity.util.ClearableAutoCompleteEditText;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Login, sign-up and forgot-password screen. Each form validates its input before starting its
 * background task, and progress is shown through a dialog fragment tagged "dialog".
 */
public class HomescreenActivity extends AppCompatActivity implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener {

	private String loginPassword;
	private String loginUsername;

	private Pattern PASSWORD_PATTERN;

	Bundle savedState;
	private String fromLogout;
	private boolean loggedIn;
	Boolean dialogShowing;
	private Dialog dialog;
	private String defaultErrorMessage;

	private Uri pendingUri;
	private String pendingText;

	private String email;
	private String password;
	private ClearableAutoCompleteEditText emailAutoCompleteEditText;
	private DataSourceCursorLoader session;
	private boolean keyChecked;
	private boolean dirty;
	String lastHost;
	private String lastUser, lastEmail;
	public ClearableEditText encKeyField2;
	private ClearableEditText altPhoneField;
	private ClearableEditText confirmEncField;
	private boolean keyChecked2;
	private LinearLayout loginLayout;
	private RelativeLayout registerLayout;
	private Button loginButton;
	private ClearableEditText emailField;
	private ClearableEditText passwordField;
	private LoginTask setupTask;
	private String deviceName;
	private boolean autoLoginEnabled;
	private String dialogTitle;
	private boolean busy2;
	private ClearableEditText confirmPrivKeyField;
	private AlertDialog alertDialog;
	private ArrayList<Hashtable<String, String>> deviceEntries;
	private AccountTask loginTask;
	private LinearLayout forgotPasswordLayout;
	private ClearableEditText answerField;
	private ForgotPasswordTask backgroundTask;
	private ClearableEditText loginUsernameField;
	private ClearableEditText loginPasswordField;
	private String authToken;
	private ArrayList<String> uploadPaths;
	boolean encryptionKeyRequired;
	private TextWatcher textWatcher;

	/**
	 * Runs sign-up off the main thread and reports back through onRegistrationDone once finished.
	 */
	private class LoginTask extends AsyncTask<String, Void, Void> {

		private boolean finished;
		private String result = "";
		private HomescreenActivity activity;

		private LoginTask(HomescreenActivity a) {

			activity = a;
		}

		private void notifyActivity() {
			if (activity != null) {

				activity.onRegistrationDone();
			}
		}

		/**
		 * Rebinds the task to a new activity instance; if the work already finished while
		 * detached, the result is delivered at once so it is not lost.
		 */
		private void attach(HomescreenActivity a) {
			activity = a;
			if (finished) {
				notifyActivity();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			result = signUpAndSaveSettings(params[2], params[3], params[4]);
			return null;
		}

		public String getResult() {
			return result;
		}

		/**
		 * finished is set before notifying, so a later attach() also delivers the result.
		 */
		@Override
		protected void onPostExecute(Void v) {
			finished = true;
			notifyActivity();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			final Handler handler = new Handler();
			// The progress dialog is posted to run after onPreExecute returns rather than being
			// shown inline.
			handler.post(new Runnable() {

				@Override
				public void run() {
					showDialogFragment(19);
				}
			});
		}
	}

	private void submitForgotPassword() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				answerField.getApplicationWindowToken(), 0);
		String user = answerField.getText().toString().trim();
		if (user == null || user.equals("")) {
			Utility.showShortToast(getApplicationContext(),
					"Username/Email cannot be blank");
			return;
		}
		String type = "user";
		if (user.contains("@"))
			type = "email";
		if (user.length() > 0) {
			backgroundTask = new ForgotPasswordTask(this);
			backgroundTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { user, type });
		}

	}

	private void submitLogin() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				loginPasswordField.getApplicationWindowToken(), 0);
		// The username is lowercased before login, while the password is only trimmed so its case
		// is kept.
		loginUsername = loginUsernameField.getText().toString().trim().toLowerCase();
		loginPassword = loginPasswordField.getText().toString().trim();
		if (loginUsername.equals("")) {
			Utility.showShortToast(getApplicationContext(),
					"Username/Email cannot be blank");
			return;
		} else if (loginPassword.equals("")) {
			Utility.showShortToast(getApplicationContext(),
					"Password cannot be blank");
			return;
		} else {
			// Set before the network check in startLogin, so it stays true even when no login task
			// starts.
			keyChecked2 = true;
			if (loginUsername.length() > 0 && loginPassword.length() > 0) {
				startLogin(loginUsername, loginPassword);
			}

		}

	}

	/**
	 * Checks run in a fixed order and only the first failure is reported. Passwords must be 6 to
	 * 20 characters; the encryption key fields are checked only when isEncryptionKeyRequired() is
	 * true, and the key must be 6 to 250 characters, contain no space and equal its confirmation.
	 */
	private void submitSignUp() {
		RelativeLayout fieldToShowErrorFor = null;
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				passwordField.getApplicationWindowToken(), 0);
		pendingText = emailField.getText().toString().trim();
		email = emailAutoCompleteEditText.getText().toString().trim().toLowerCase();
		password = passwordField.getText().toString().trim();
		lastUser = altPhoneField.getText().toString().trim();
		lastEmail = confirmEncField.getText().toString().trim();

		if (pendingText == null || pendingText.equals("")) {
			Utility.showShortToast(getApplicationContext(),
					"Username cannot be blank");
			fieldToShowErrorFor = emailField;

		} else if (!isValidUsername(pendingText)) {
			Utility.showShortToast(getApplicationContext(),
					"Username can only contain characters a-z,A-Z,0-9 and underscore");
			return;

		} else if (email == null || email.equals("")) {
			Utility.showShortToast(getApplicationContext(),
					"Email Address cannot be blank");
			fieldToShowErrorFor = emailAutoCompleteEditText;
		} else if (!matchesValidPattern(email)) {
			Utility.showShortToast(getApplicationContext(),
					"Enter a valid email address");
			return;
		} else if (password == null || password.equals("")) {
			Utility.showShortToast(getApplicationContext(),
					"Password cannot be blank");
			fieldToShowErrorFor = passwordField;
		} else if (password.length() < 6 || password.length() > 20) {
			Utility.showShortToast(getApplicationContext(),
					getResources().getString(R.string.ERROR_PASSWORD_LENGTH));
			return;
		} else if (!isValidEmail(password)) {
			Utility.showShortToast(getApplicationContext(),
					"Password can only contain characters A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"");
			return;
		} else if (!isEncryptionKeyRequired()) {
			keyChecked = true;
			startSignUp(pendingText, email, password);
			return;
		} else if (lastUser.equals("")) {
			Toast.makeText(getApplicationContext(),
					"Encryption Key cannot be blank", Toast.LENGTH_SHORT)
					.show();
			fieldToShowErrorFor = altPhoneField;
		} else if (lastUser.length() < 6 || lastUser.length() > 250) {
			Toast.makeText(getApplicationContext(),
					"Encryption key must be between 6 - 250 characters",
					Toast.LENGTH_SHORT).show();
			fieldToShowErrorFor = altPhoneField;
		} else if (lastUser.contains(" ")) {
			Toast.makeText(getApplicationContext(), "Encryption Key cannot contain space", Toast.LENGTH_SHORT).show();

			fieldToShowErrorFor = altPhoneField;
		} else if (lastEmail.equals("")) {
			Toast.makeText(getApplicationContext(),
					"Encryption Key cannot be blank", Toast.LENGTH_SHORT)
					.show();
			fieldToShowErrorFor = confirmEncField;
		} else if (lastUser.equals(lastEmail)) {
			keyChecked = true;
			startSignUp(pendingText, email, password);
			return;
		} else {
			Toast.makeText(getApplicationContext(),
					"Both Encryption Keys should match", Toast.LENGTH_SHORT)
					.show();
			fieldToShowErrorFor = confirmEncField;
		}

		// Every branch that falls through to here assigns a field, so focus moves to the blank or
		// mismatched input; format errors return early without moving focus.
		fieldToShowErrorFor.requestFocus();

	}

	public void dismissProgressDialog() {

		// Any failure is swallowed, including when no fragment is tagged "dialog", so calling this
		// with nothing showing does nothing.
		try {

			final DialogFragment
					progressFragment = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("dialog");

			if (progressFragment.s2() != null
					&& progressFragment.s2().isShowing()) {

				progressFragment.q2();
			}
		} catch (Exception e) {

		}

	}

	void setEncryptionKeyRequired(boolean keyRequired) {
		encryptionKeyRequired = keyRequired;
	}

	public void startLogin(String loginUsername,
						   String loginPassword) {
		// Without a connection only a toast is shown and no task is created.
		if (Utility.isNetworkOrInternet(getApplicationContext())) {
			loginTask = new AccountTask(this);

			// Login runs on BackgroundTask.executor, whereas sign-up and forgot-password use the
			// shared thread pool.
			loginTask.executeOnExecutor(BackgroundTask.executor, loginUsername, loginPassword);
		} else {
			Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION));
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(
			int arg0, Bundle arg1) {

		UploadDao uploadDao = new UploadDao(getApplicationContext());

		// Photos come first, then higher upload status, then insertion order; for example a photo
		// with status 0 sorts before a non-photo with status 2.
		String orderBy = "isphoto DESC, uploadstatus DESC,_id";

		// Loads only rows whose upload status is 0 or 2; the loader id and arguments are ignored.
		String name = "uploadstatus=0 OR uploadstatus=2";

		session = new DataSourceCursorLoader(
				getApplicationContext(),
				uploadDao, "", null, name, null,
				orderBy);

		new BackupManager(session);

		return session;

	}

	void updateLoginButtonState() {
		loginButton.setOnClickListener(this);
		String username = loginUsernameField.getText().toString();
		String pwd = loginPasswordField.getText().toString();
		// Uses untrimmed text, so a field holding only spaces still enables the button;
		// submitLogin rejects it after trimming.
		if (!username.isEmpty() && !pwd.isEmpty()) {
			loginButton.setClickable(true);
			loginButton.setEnabled(true);
			loginButton.setBackground(getResources().getDrawable(R.drawable.ripple_effect));
		} else {
			loginButton.setClickable(false);
			loginButton.setEnabled(false);
			loginButton.setBackground(getResources().getDrawable(R.drawable.ripple_effect_opacity));
		}
	}

	public void onLoginFinished() {
		// The stored "Autocameraupload" flag, false when absent, is reapplied before moving on
		// from login.
		saveAutoCameraUpload(getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), 0).getBoolean("Autocameraupload", false));
		continueAfterLogin();
	}

	/**
	 * A new ProgressDialogFragment is always added under the tag "dialog"; an
	 * IllegalStateException is printed and the dialog is then not shown.
	 */
	public void showDialogFragment(int dialogId) {
		try {
			Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("dialog");
			DialogFragment dialogFragment = new ProgressDialogFragment(dialogId, dialogTitle);
			FragmentTransaction transaction;
			if (existingFragment != null && existingFragment instanceof ProgressDialogFragment) {
				if (dialogFragment.s2() != null && dialogFragment.s2().isShowing()) {
					getSupportFragmentManager().beginTransaction().p(dialogFragment).h();
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.add(dialogFragment, "dialog");
				} else {
					ProgressDialogFragment newFragment = new ProgressDialogFragment(dialogId, dialogTitle);
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.add(newFragment, "dialog");
				}
			} else {
				ProgressDialogFragment newFragment = new ProgressDialogFragment(dialogId, dialogTitle);
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(newFragment, "dialog");
			}
			transaction.h();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadFinished(
			Loader<Cursor> loader, Cursor cursor) {
		dismissProgressDialog();

	}

	@Override
	public void onLoaderReset(
			Loader<Cursor> arg0) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the toggle button is handled; the confirm fields are shown while it is checked.
		switch (buttonView.getId()) {
			case R.id.toggleButton:
				if (isChecked) {
					showConfirmFields();
				} else {
					hideConfirmFields();
				}
				break;
		}

	}

	public void onSignInDialogConfirm() {

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.id_login_button:
				submitLogin();
				return;
			case R.id.id_signup_button:
				submitSignUp();
				return;
			case R.id.id_getpassword_button:
				submitForgotPassword();
				return;
			case R.id.id_already_have_account:
				// Switches from registration to the login form and clears the entered fields.
				forgotPasswordLayout.setVisibility(View.GONE);
				registerLayout.startAnimation(createSlideOutAnimation());
				registerLayout.setVisibility(View.GONE);
				loginLayout.setVisibility(View.VISIBLE);
				loginLayout.startAnimation(createSlideInAnimation());
				Utility.hideKeyboard(this);
				clearFields();
				return;
			case R.id.info:
				// Without an app that can open the help link, a toast is shown instead.
				try {
					Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(
							"https://www.ibackup.com/android-help/encryption.html"));
					startActivityForResult(browse, 0);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(
							getApplicationContext(),
							R.string.please_install_webbrowser,
							Toast.LENGTH_SHORT)
							.show();
				}
				return;

			default:
				return;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The terms screen opens only when the username is invalid and the terms are not accepted.
		// finish() does not end this method, so the rest of setup still runs.
		if (!Utility.isUsernameValid(getApplicationContext())
				&& !Utility.isTermsAccepted(getApplicationContext())) {
			startActivity(new Intent(HomescreenActivity.this, TermsActivity.class));
			finish();
		}
		busy2 = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras throw inside this block and are ignored, leaving the fields at their
			// defaults.
			try {
				savedState = intent.getExtras();
				fromLogout = savedState.getString("fromLogout");
				autoLoginEnabled = savedState.getBoolean("shareFromGallery");

				if (autoLoginEnabled) {
					dirty = true;
				}
				uploadPaths = savedState.getStringArrayList("uploadPathsArraylist");
			} catch (Exception e) {
			}
		}

		if (Utility.isTabletDevice(getApplicationContext())) {

			// Tablets and phones use different layouts and different view setup, so both branches
			// must stay in step.
			setContentView(R.layout.homescreen_new_tablet);
		} else {
			setContentView(R.layout.homescreen_new);
			Utility.lockReverseLandscape(this);
		}

		if (Utility.isTabletDevice(getApplicationContext())) {
			initViews2();
		} else {
			initLayoutAndListeners();
		}

		// Starts loader 0, whose callbacks are implemented in this activity; onLoadFinished
		// dismisses the progress dialog.
		getSupportLoaderManager().c(0, null, this);

		deviceEntries = new ArrayList<>();

	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {

		switch (dialogId) {
			case 0:
				alertDialog = new AlertDialog.Builder(this).create();
				String loginString = "You must sign in to your Ibackup account to access shared files.";
				DialogInterface.OnClickListener clickOk = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						onSignInDialogConfirm();

					}

				};

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View layout = inflater.inflate(R.layout.custom_dialog,
						(ViewGroup) findViewById(R.id.layout_root));

				TextView text = (TextView) layout.findViewById(R.id.text);

				text.setText(loginString);

				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

				builder1.setView(layout);

				builder1.setPositiveButton("OK", clickOk);

				// Not cancelable, so the OK button is the only way to close this dialog.
				builder1.setCancelable(false);

				alertDialog = builder1.create();

				return alertDialog;

			default:
				return super.onCreateDialog(dialogId);

		}

	}

	void clearSavedCredentials() {
		dismissProgressDialog();

		SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
		editor.remove("username");
		editor.remove("password");
		// commit() writes synchronously, so both keys are gone when this returns.
		editor.commit();

	}

	void showErrorDialog(String error) {
		buildErrorDialog(error);
		dialogShowing = true;
		dialog.show();
	}

	void buildErrorDialog(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		DialogInterface.OnClickListener clickOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				dismissErrorDialog();

				showLoginLayout();

			}
		};

		// Back or an outside touch only clears dialogShowing; the OK button also returns to the
		// login layout.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialogShowing = false;
			}
		};

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.custom_dialog,
				(ViewGroup) findViewById(R.id.layout_root));

		TextView text = (TextView) layout.findViewById(R.id.text);

		// A null or empty message falls back to defaultErrorMessage.
		text.setText((error == null || error

						.equalsIgnoreCase("") ? defaultErrorMessage
						: error));
		builder.setView(layout);

		builder.setPositiveButton("OK", clickOk);

		dialog = builder.create();

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(cancelListener);

	}

	void submitEncryptionKey2() {
		// Tablet layouts read the key from confirmPrivKeyField, others from encKeyField2; the
		// trimmed key is kept in deviceName before validation.
		if (Utility.isTabletLayout(this)) {

			String phone = confirmPrivKeyField.getText()
					.toString().trim();
			if (phone.equals("") || phone.length() <= 0) {

				dismissProgressDialog();

				Toast.makeText(getApplicationContext(),
						com.dordero.android.ibackup.activity.R.string.ERROR_ENCRYPTION_KEY_EMPTY,
						Toast.LENGTH_SHORT).show();
				return;
			}
			dismissProgressDialog();
			deviceName = phone;
			startValidateKey(deviceName);
		} else {

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					encKeyField2.getApplicationWindowToken(), 0);

			String alt = encKeyField2.getText().toString()
					.trim();
			// A blank key on the phone layout also calls resumeHomeView before the toast.
			if (alt.equals("") || alt.length() <= 0) {

				dismissProgressDialog();
				resumeHomeView();

				Toast.makeText(getApplicationContext(),
						"Encryption Key cannot be blank", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			dismissProgressDialog();

			deviceName = alt;
			startValidateKey(deviceName);

		}

	}

	public void resendOtp() {

		SharedPreferences preferences = AppPreferences.getPreferences();
		// Both values default to an empty string when absent; the third task parameter is always
		// empty here.
		String username2FA = preferences.getString("username_2FA", "");
		String userPwdSession = preferences.getString("password", "");


		TwoStepLoginTask loginTask = new TwoStepLoginTask(this, getApplicationContext(), false, getResources().getString(R.string.resending_code), false);

		loginTask.execute(new String[] { username2FA, userPwdSession, "" });

	}

	public void handleOtpResult(String otpAuthResult, boolean isResponseValid) {

		SharedPreferences preferences = AppPreferences.getPreferences();
		preferences.getBoolean("two_factor_authentication", false);

		// An invalid response is ignored with no message to the user.
		if (!isResponseValid) {
			return;
		}

		// Results are compared case-insensitively against resource strings, and the first match
		// wins; the invalid-OTP case also matches when the response merely contains the server
		// text.
		if (otpAuthResult.equalsIgnoreCase("SUCCESS")) {

			final String response = otpAuthResult;
			Fragment twoStepVerificationFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
			// Only a TwoStepVerificationFragment in the fragment container is removed; any other
			// fragment there stays.
			if (twoStepVerificationFragment != null && twoStepVerificationFragment instanceof TwoStepVerificationFragment) {
				getSupportFragmentManager().beginTransaction().p(twoStepVerificationFragment).h();
			}

			if (Utility.isTabletLayout(this)) {
				Utility.setUnspecifiedOrientation(this);
			}
			handleLoginResponseFallback(response);


		} else if (otpAuthResult.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
			Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION));
		} else if (otpAuthResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg)) || otpAuthResult.equalsIgnoreCase(getResources().getString(R.string.otp_try_again_later))) {
			Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.otp_try_again_toast));
		} else if (otpAuthResult.equalsIgnoreCase(getResources().getString(R.string.invalid_otp_server_message)) || otpAuthResult.contains(getResources().getString(R.string.invalid_otp_server_response))){
			Utility.showLongToast(getApplicationContext(), getResources()
					.getString(R.string.invalid_otp_toast));
		} else if (otpAuthResult.equalsIgnoreCase(getResources().getString(R.string.otp_exceeded_limit_response))) {
			Utility.showAlertDialog(HomescreenActivity.this, getApplicationContext(), otpAuthResult);
			updateFragmentState(false, true);
		} else {
			Utility.showShortToast(getApplicationContext(), otpAuthResult);
		}

	}

	void openVerificationLink(String host) {

		// The host and authToken are inserted into the URL as given, without encoding.
		String url = "https://" + host + "/newibackup/mobile/m_loginValidate?token=" + authToken;


		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setData(Uri.parse(url));

		startActivity(intent);

	}

	void dismissErrorDialog() {
		buildErrorDialog(null);

		dialogShowing = false;
		dialog.hide();

	}

	boolean isEncryptionKeyRequired() {
		return encryptionKeyRequired;

	}

	void startSignUp(String username2, String username3,
					 String userPwdSession) {

		// Without a connection only a toast is shown and setupTask keeps its previous value.
		if (Utility.isNetworkOrInternet(getApplicationContext())) {

			setupTask = new LoginTask(this);
			// The first two parameters are placeholders; doInBackground reads only positions 2 to
			// 4 (username, email, password).
			setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "",
					"", username2, username3, userPwdSession);
		} else {
			Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION));
		}

	}

}
