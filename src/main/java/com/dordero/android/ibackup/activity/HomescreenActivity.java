/*
 * Drives the sign-in, sign-up, forgotten-password and encryption-key screens of a backup client,
 * with one phone layout and one tablet layout that swaps panels in place. Input goes through a
 * submit method that validates it. Then one of the five task classes declared here posts a form
 * over HTTPS through an open or post helper, parses the JSON or XML reply into the shared
 * preferences, and hands its result to a handle method on the main thread. Those handlers read the
 * saved preferences plus the dirty and checked fields to choose the next screen, dialog or toast.
 * Across a configuration change, onRetainCustomNonConfigurationInstance saves the visible panel's
 * form and any running task, and the init and bind methods read that list back, restore the fields
 * and reattach the tasks. Views are looked up in onCreate, after setContentView, and must exist
 * before any handler runs.
 */
package com.dordero.android.ibackup.activity;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;

import com.dordero.android.ibackup.activity.upload.ScheduleBroadcastReciever;
import com.dordero.android.ibackup.activity.util.ClearableAutoCompleteEditText;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.Utility;
import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import app.verification.TwoStepVerificationFragment;
import java.util.regex.Matcher;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import app.backup.XmlResponseHandler;
import java.io.ByteArrayOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import androidx.fragment.app.FragmentTransaction;
import app.backup.DeviceListFetcher;
import app.backup.DeviceListParser;
import app.backup.AccountLoginHelper;
import android.content.ActivityNotFoundException;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import app.backup.BackupManager;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;
import app.backup.Logger;

/**
 * Acts as its own click, loader and checked-change listener. onClick switches on the view id,
 * onCheckedChanged reacts only to the key toggle, and onLoadFinished only closes the progress
 * dialog.
 */
public class HomescreenActivity extends AppCompatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener {
    /**
     * Allows only lowercase letters, digits and underscores. Because of the *, an empty string
     * also matches, which is why submitSignUp rejects a blank username before it calls
     * isValidUsername.
     */
    private static final Pattern LOWERCASE_NAME_PATTERN = Pattern.compile("^[a-z0-9\\_]*$");
    private RelativeLayout privateEncryptionKeyLayout;
    private Button setPrivateEncButton;
    /**
     * Key-validation task started by startValidateKey. handleSignupResult reads its result and
     * then clears it; tablet retention detaches it and the init methods reattach it.
     */
    private LookupTask fetchTask;
    private ClearableEditText encKeyField;
    private ClearableEditText confirmKeyField;
    /**
     * Server configuration task started by the default-encryption button and by
     * submitEncryptionKey. checkSignupResult reads its result after it finishes, so this field
     * must still point at that task.
     */
    private CheckTask checkTask;
    private String sourcePath;
    private String configLocation;
    private String cancelledText;
    private String failedText;
    /**
     * Copied from the "fromLogout" intent extra in onCreate. When it equals "true", ignoring case,
     * initTabletViews opens the login panel, unless a saved sign-up or login choice is checked
     * first and wins.
     */
    private String fromLogout;
    private LinearLayout loginLayout;
    private Button nextButton;
    private TextView infoText;
    private TextView detailText;
    private RelativeLayout passwordResetLayout;
    private ClearableEditText emailField;
    private boolean isConfigured;
    private ClearableEditText passwordField;
    private String pendingText;
    private ClearableAutoCompleteEditText emailAutoCompleteEditText;
    private ArrayList<Hashtable<String, String>> deviceEntries;
    private TextView headerText;
    private TextView emptyText;
    private ImageView deviceIcon;
    private ImageView refreshIcon;
    private ImageView uploadIcon;
    private ImageView downloadIcon;
    private ImageView galleryIcon;
    private LinearLayout bottomLayout;
    private SwitchCompat autoTriggerToggle;
    private ImageButton autoRecurringBackupImageButton;
    private Button continueButton;
    private RelativeLayout deviceListLayout;
    private AlertDialog alertDialog;
    private Button loginButton;
    private ClearableEditText confirmPrivKeyField;
    private LinearLayout forgotPasswordLayout;
    /**
     * Login task. Its onPostExecute passes the result to handleLoginResponse, which sets this back
     * to null when it completes normally. Tablet retention keeps it with the login snapshot.
     */
    private AccountTask loginTask;
    private ForgotPasswordTask forgotPasswordTask;
    private RelativeLayout chooseEncryptionLayout;
    private Button defaultEncButton;
    private Button privateEncButton;
    String logTag = HomescreenActivity.class.getSimpleName() + "::::::::::::";
    Boolean isVaultEnabled;
    /**
     * Starts as an empty string. completeLogin treats null or empty as "no host" and then
     * navigates on, while showBrowserDialog passes the value to the dialog under "shareid".
     */
    String lastHost;
    /**
     * Set to true in onCreate when the "shareFromGallery" extra is true. Success paths then open
     * FileListActivity with uploadPaths instead of the dashboard or the backup screen.
     */
    private boolean dirty;
    private boolean loggedIn;
    /**
     * Filled by fetchToken on the legacy-account paths of the login task. openVerificationLink
     * inserts it into the address it opens.
     */
    private String authToken;
    private String loginUsername;
    private boolean shouldSavePassword;
    private String loginPassword;
    private String email;
    /**
     * Switched by the sign-up toggle through showConfirmFields and hideConfirmFields. submitSignUp
     * checks the two key fields only while this is true, and the sign-up snapshot saves it.
     */
    private boolean encryptionKeyRequired;
    private ArrayList<Parcelable> selectedParcels;
    /**
     * Upload paths from the "uploadPathsArraylist" extra. They are passed on unchanged to
     * FileListActivity and, on phones, to the sign-up screen, and stay null when the extra is
     * missing.
     */
    private ArrayList<String> uploadPaths;
    /**
     * Assigned from loginTask.getLabel() in handleLoginResponse, for failed logins as well as
     * successful ones.
     */
    private String configType;
    private boolean autoSyncEnabled;
    private boolean autoCameraSyncEnabled;
    private Hashtable<String, String> currentDevice;
    private String dupText;
    public ClearableEditText encKeyField2;
    /**
     * Title handed to every new DialogFragmentHandler. The legacy-account branches set it to
     * legacyUsername just before showing dialog 21.
     */
    private String dialogTitle;
    private UploadSQLiteCursorLoader session;
    private boolean reloginAttempted;
    private ClearableEditText loginUsernameField;
    private ClearableEditText loginPasswordField;
    private ClearableEditText confirmEncField;
    private ClearableEditText altPhoneField;
    private String keyPassphrase;
    private boolean cardStatus;
    private ArrayAdapter<String> deviceAdapter;
    private TextView emptyLabel;
    private LoginTask signUpTask;
    private String availableSpace;
    /**
     * Holds the trimmed key last submitted through submitEncryptionKey2, just before it is handed
     * to startValidateKey.
     */
    private String deviceName;
    private ClearableEditText answerField;
    private Button getPasswordButton;
    private Dialog dialog;
    /**
     * Set from the "desc" field of a failed login reply, or to "Legacy account" for a non-EVS
     * account. handleLoginResponse tests it before the response text and resets it to "" after
     * showing the legacy dialog.
     */
    private String accountDescription;
    private int fetchLimit;
    /**
     * Allowed password characters, which isValidEmail checks against the sign-up password. The *
     * lets an empty string match, so the blank and length checks must run first.
     */
    private Pattern passwordPattern;
    private Pattern emailPattern;
    Bundle savedState;
    /**
     * RESTORE_STATUS header from the last postLoginRequest, with a missing header stored as "". It
     * stays null until a request first gets far enough to read that header.
     */
    private String currentValue;
    private HashMap<String, String> lookupMap;
    private HashMap<String, String> keyMap;
    private Uri sourceUri;
    boolean syncStatus;
    private TextWatcher inputTextWatcher;
    /**
     * Boxed. It is set to FALSE in the constructor so completeLogin can unbox it before any reply
     * has been parsed. loadDeviceList and the login task set it to true when the parsed list or
     * this device's entry reports an empty account.
     */
    Boolean checked;
    private RelativeLayout signupLayout;
    /**
     * Set on a fresh start in initViews to whether a username is already stored.
     */
    private boolean busy;
    private boolean started;
    private boolean completed;

    /**
     * Sign-up password after trimming. initViews declares a local with the same name, which does
     * not touch this field.
     */
    private String password;


    private boolean autoLoginEnabled;

    /**
     * Text shown in the error dialog when no message is given. The forgot-password task sets it to
     * the server's success message, and tablet retention saves and restores it.
     */
    private String defaultErrorMessage;
    private TextView forgotPasswordText;

    /**
     * Forgot-password task. handleResetResult reads its result and message, then clears it.
     * initPasswordField reattaches a retained one.
     */
    private ForgotPasswordTask backgroundTask;
    private TextView strengthText;
    private SwitchCompat autoCameraSwitch;
    private ImageButton infoButton;
    private Pattern PASSWORD_PATTERN;

    private HashMap<String, String> errorCache;
    private ImageView leftArrowImage;
    private ImageView rightArrowImage;
    private ImageView cloudIcon;
    private ImageView checkIcon;
    Boolean enabled;

    /**
     * Set to true in onCreate and back to false by several navigation paths just before they open
     * the dashboard or the backup screen.
     */
    private boolean busy2;
    /**
     * Sign-up task. onRegistrationDone reads its result. Tablet retention detaches it with
     * attach(null), and bindViews reattaches it with attach(this).
     */
    private LoginTask setupTask;
    /**
     * Copy of the sign-up encryption key. signUpAndSaveSettings stores "private" and saves this
     * key when it is non-empty, and "default" otherwise.
     */
    private String privateKey;
    private int layoutState;
    private String encryptionKey;
    private TextView notifyText;
    private RelativeLayout validateEncryptionLayout;
	/**
	 * Whether the forgot-password error dialog is showing. It starts null, is saved with the
	 * forgot-password snapshot, and is unboxed when restored.
	 */
	Boolean dialogShowing;

	private Uri pendingUri;
	private boolean keyChecked;
	/**
	 * Sign-up encryption key and its confirmation. postSignupRequest reads lastUser to choose the
	 * encryption type, so submitSignUp must set it before a sign-up request is built.
	 */
	private String lastUser, lastEmail;
	private boolean keyChecked2;
	private RelativeLayout registerLayout;
	private TextWatcher textWatcher;

    /**
     * Preference key recording the visible tablet panel. initTabletViews compares the stored value
     * with the same literal strings these FROM_ constants hold, and clears it once it has been
     * used.
     */
    private static final String LAYOUT_FALG = "whichLayoutIsVisible";
    private static final String FROM_SIGNUP = "fromsignup";
    private static final String FROM_LOGIN = "fromlogin";
    private static final String FROM_FOR_PASSWORD = "fromforgotpassword";
    private static final String FROM_LOGIN2 = "fromvalidateencryption";
    private static final String FROM_SETENCRYP = "fromsetprivateencryptionkey";
    private static final String FROM_CHENCRYP = "fromchooseencryptiontype";

	private RelativeLayout mainLayout;
    private String legacyUsername;

   private static final int LOOKUP_FAILED = 19;

    /**
     * Sign-up task. onPreExecute queues progress dialog 19, doInBackground calls
     * signUpAndSaveSettings, and onPostExecute marks the task finished and calls
     * onRegistrationDone on the attached activity.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {

        /**
         * Stays "" until doInBackground stores the sign-up outcome.
         */
        private String result = "";
        private HomescreenActivity activity;
        private boolean finished;

        private LoginTask(HomescreenActivity activity) {
            this.activity = activity;
        }

        public String getResult() {
            return this.result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The Handler is bound to the thread running onPreExecute, the main thread. The dialog
            // is therefore shown on a later pass of its message loop, not inside this call.
            new Handler()
                    .post(new Runnable() {
                        public void run() {
                            HomescreenActivity.this.showDialogFragment(19);
                        }
                    });
        }

        @Override
        protected Void doInBackground(String... params) {
            // Positions 0 and 1 are placeholders; startSignUp passes "" for both and puts the
            // username, email and password in positions 2 to 4.
            this.result = HomescreenActivity.this.signUpAndSaveSettings(
                    params[2], params[3], params[4]);
            return (null);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The flag is set before notifying, so attach can replay the result if no activity was
            // attached at this moment.
            this.finished = true;
            this.notifyActivity();
        }

        private void notifyActivity() {
            if (this.activity != null) {
                this.activity.onRegistrationDone();
            }
        }

        /**
         * Passing null detaches the task during a configuration change. Reattaching after the task
         * has finished delivers the result at once. For example, a sign-up that completes during
         * rotation reaches onRegistrationDone on the new instance when bindViews calls
         * attach(this).
         */
        private void attach(HomescreenActivity activity) {
            this.activity = activity;

            if (this.finished) {
                this.notifyActivity();
            }
        }
    }

    /**
     * Sets the starting values used by the login and sign-up flows. Views are still null here and
     * are looked up later, in onCreate.
     */
    public HomescreenActivity() {
        this.isVaultEnabled = Boolean.FALSE;
        this.lastHost = "";
        this.dirty = false;
        this.loggedIn = false;
        this.authToken = null;
        this.loginUsername = "";
        this.shouldSavePassword = false;
        this.loginPassword = "";
        this.email = "";
        this.encryptionKeyRequired = false;
        this.selectedParcels = null;
        this.uploadPaths = null;
        this.configType = "";
        this.autoSyncEnabled = false;
        this.autoCameraSyncEnabled = false;
        this.currentDevice = new Hashtable<>();
        this.dupText = "";
        this.encKeyField2 = null;
        this.dialogTitle = null;
        this.session = null;
        this.reloginAttempted = false;
        this.loginUsernameField = null;
        this.loginPasswordField = null;
        this.confirmEncField = null;
        this.altPhoneField = null;
        this.keyPassphrase = null;
        this.cardStatus = false;
        this.deviceAdapter = null;
        this.emptyLabel = null;
        this.signUpTask = null;
        this.availableSpace = "";
        this.deviceName = "";
        this.answerField = null;
        this.getPasswordButton = null;
        this.dialog = null;
        this.accountDescription = "";
        this.fetchLimit = 25;
        // Letters, digits and the listed symbols only. A space is not in the class, so a password
        // containing one fails.
        this.passwordPattern = Pattern.compile("^[a-zA-Z0-9_!@#$%^&*\\-+=()<>/,{}\\[\\]~`';?.\"|]*$");
        // Requires a local part of 1 to 256 allowed characters, an "@", a label that starts with a
        // letter or digit and has up to 65 characters, then one or more dot-separated labels of up
        // to 26 characters. A host with no dot fails.
        this.emailPattern = Pattern.compile("[a-zA-Z0-9+._%\\-+]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
        this.savedState = null;
        this.currentValue = null;
        this.lookupMap = new HashMap<>();
        this.keyMap = new HashMap<>();
        this.sourceUri = null;
        this.syncStatus = false;
        // Shared by both login fields, so every edit in either one re-evaluates whether the login
        // button is enabled.
        this.inputTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                HomescreenActivity.this.updateLoginButtonState();
            }
        };
        // FALSE rather than null, so the unboxing in completeLogin cannot throw before a reply
        // sets it.
        this.checked = Boolean.FALSE;
    }

    /**
     * Cancels the scheduled backup alarm. AlarmManager.cancel removes only alarms whose
     * PendingIntent matches this one, so the context, request code 0, target class and getService
     * kind must match how the alarm was registered.
     */
    private void cancelScheduledBackup() {
        AlarmManager manager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this.getApplicationContext(), ScheduleBroadcastReciever.class);
        PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(), 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        // getSystemService may return null, and then no alarm is cancelled.
        if (manager != null) {
            manager.cancel(pendingIntent);
        }
    }

    /**
     * Empties the sign-up, forgot-password and login fields when the tablet switches panels. The
     * two private-key fields and the validate-encryption field keep their text.
     */
    private void clearFields() {
        this.emailField.setText("");
        this.emailAutoCompleteEditText.setText("");
        this.passwordField.setText("");
        this.altPhoneField.setText("");
        this.confirmEncField.setText("");

        this.answerField.setText("");
        this.loginUsernameField.setText("");
        this.loginPasswordField.setText("");
    }

    /**
     * Reads the stored username, password and encrypted password, then returns "" whatever they
     * hold. configureAccount calls it on its own thread and does not use the result.
     */
    private String loadCredentials() {
        SharedPreferences preferences;

        preferences = AppPreferences.getPreferences();
        preferences.getString("username", "");
        preferences.getString("password", "");
        preferences.getString("encpassword", "");

        return ("");
    }

    /**
     * Writes the camera-upload flag to the file named by Utility.getPreferenceName, not to
     * AppPreferences. apply() writes to disk later, but reads in this process see the new value at
     * once.
     */
    private void saveAutoCameraUpload(boolean status) {
        SharedPreferences preferences;
        String name;
        int mode;

        name = Utility.getPreferenceName(this.getApplicationContext());
        mode = Context.MODE_PRIVATE;
        preferences = this.getSharedPreferences(name, mode);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("Autocameraupload", status);
        editor.apply();
    }

    /**
     * Posts uid, pwd and enctype, plus pvtkey for the private type, and returns the response
     * stream, unzipped when the server reports gzip. Every IOException, including the certificate
     * ones, reaches the caller as "No Internet Connection". Checked exceptions leave without being
     * declared, and callers still catch them as IOException at run time.
     */
    private InputStream openEncryptedRequest(String policyText, String username, String password,
                                             String encryptionType, String privateKey) {
        InputStream result;
        HttpsURLConnection httpsConn;
        DataOutputStream dataOutputStream;

        {
            {
                {
                    try {
                        String params;

                        // Values are form-encoded, so a username "a b" is sent as "uid=a+b".
                        params = "uid=" + URLEncoder.encode(username, "UTF-8")
                                + "&pwd=" + URLEncoder.encode(password, "UTF-8");
                        params += "&enctype=" + URLEncoder.encode(encryptionType, "UTF-8");

                        // The comparison ignores case. configureAccount passes "private" only for
                        // a non-empty key.
                        if (encryptionType.equalsIgnoreCase("private")) {
                            params += "&pvtkey=" + URLEncoder.encode(privateKey, "UTF-8");
                        }
                        {
                            try {
                                URL url;
                                String encoding;

                                url = new URL(policyText);
                                httpsConn = (HttpsURLConnection) url.openConnection();

                                try {
                                    // Each of the four setup failures becomes an IOException with
                                    // the certificate message, but the IOException catch below
                                    // replaces that message.
                                    httpsConn.setSSLSocketFactory(Utility.createPingSocketFactory(this.getApplicationContext()));
                                } catch (CertificateException | NoSuchAlgorithmException
                                        | KeyStoreException | KeyManagementException ex) {
                                    String message;

                                    message = this.getApplicationContext().getResources()
                                            .getString(R.string.client_certificate_exception);
                                    throw new IOException(message);
                                }

                                httpsConn.setRequestMethod("POST");
                                httpsConn.setRequestProperty("Accept-Encoding",
                                        "gzip");
                                httpsConn.setUseCaches(false);
                                httpsConn.setDoInput(true);
                                httpsConn.setDoOutput(true);
                                dataOutputStream = new DataOutputStream(
                                        httpsConn.getOutputStream());
                                // writeBytes keeps only the low byte of each char. That is enough
                                // here because URLEncoder output and the field names are ASCII.
                                dataOutputStream.writeBytes(params);
                                dataOutputStream.flush();
                                dataOutputStream.close();
                                // getInputStream throws for an HTTP error status, and that
                                // IOException is also reported as no connection.
                                result = httpsConn.getInputStream();
                                encoding = httpsConn.getContentEncoding();

                                /**
                                 * If we accept gzip format and the server set the content encoding
                                 * to gzip
                                 */
                                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                                    result = new GZIPInputStream(result);
                                }
                            } catch (ClientProtocolException cpe) {

                                throw new ClientProtocolException(cpe.getMessage());
                            } catch (IOException ioe) {
                                final String ERROR_MESSAGE;

                                ERROR_MESSAGE = "No Internet Connection";

                                throw new IOException(ERROR_MESSAGE);
                            }
                        }
                    } catch (Throwable undeclared) {
                        throw rethrow(undeclared);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same request shape as openEncryptedRequest, without enctype and with pvtkey sent every time.
     * IOExceptions are rethrown unchanged, so validatePrivateKey can tell the certificate message
     * apart from a lost connection.
     */
    private InputStream openPrivateKeyRequest(String policyText, String username, String password,
                                              String hashedPrivateKey) {
        InputStream result;
        HttpsURLConnection httpsConn;
        DataOutputStream dataOutputStream;

        {
            {
                {
                    try {
                        String params;

                        params = "uid=" + URLEncoder.encode(username, "UTF-8")
                                + "&pwd=" + URLEncoder.encode(password, "UTF-8");
                        params += "&pvtkey=" + URLEncoder.encode(hashedPrivateKey,
                                "UTF-8");
                        {
                            try {
                                URL url;
                                String encoding;

                                url = new URL(policyText);
                                httpsConn = (HttpsURLConnection) url.openConnection();

                                try {
                                    httpsConn.setSSLSocketFactory(Utility.createPingSocketFactory(this.getApplicationContext()));
                                } catch (CertificateException | NoSuchAlgorithmException
                                        | KeyStoreException | KeyManagementException ex) {
                                    String message;

                                    message = this.getApplicationContext().getResources()
                                            .getString(R.string.client_certificate_exception);
                                    throw new IOException(message);
                                }

                                httpsConn.setRequestMethod("POST");
                                httpsConn.setRequestProperty("Accept-Encoding",
                                        "gzip");
                                httpsConn.setUseCaches(false);
                                httpsConn.setDoInput(true);
                                httpsConn.setDoOutput(true);
                                dataOutputStream = new DataOutputStream(
                                        httpsConn.getOutputStream());
                                dataOutputStream.writeBytes(params);
                                dataOutputStream.flush();
                                dataOutputStream.close();
                                result = httpsConn.getInputStream();
                                encoding = httpsConn.getContentEncoding();

                                /**
                                 * If we accept gzip format and the server set the content encoding
                                 * to gzip
                                 */
                                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                                    result = new GZIPInputStream(result);
                                }
                            } catch (ClientProtocolException cpe) {

                                throw new ClientProtocolException(cpe.getMessage());
                            } catch (IOException ioe) {
                                throw ioe;
                            }
                        }
                    } catch (Throwable undeclared) {
                        throw rethrow(undeclared);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gives the login panel the whole screen. The header is hidden, the background turns white,
     * device data is hidden, the login layout fills its parent, and the title is pushed down.
     * headerText must already be assigned.
     */
    private void showLoginPanel() {
        boolean isLargeDevice;
        TextView textView;
        RelativeLayout layout;
        RelativeLayout deviceDataLayout;
        LayoutParams layoutParams;

        headerText.setVisibility(View.GONE);

        layout = (RelativeLayout) this.findViewById(R.id.layout_main);
        layout.setBackgroundResource(R.color.white);
        deviceDataLayout = (RelativeLayout) this
                .findViewById(R.id.id_layout_backup_device_data);

        layout = (RelativeLayout) this
                .findViewById(R.id.id_layout_login);
        textView = (TextView) this.findViewById(R.id.id_txt_login_idrive);
        isLargeDevice = this.getResources().getBoolean(R.bool.isLargeDevice);

        deviceDataLayout.setVisibility(View.GONE);

        layoutParams = new LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layoutParams = new LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Large devices get a 100-pixel top margin and others 50. setMargins takes pixels, not dp.
        layoutParams.setMargins(0, (isLargeDevice ? 100 : 50), 0, 0);
        textView.setLayoutParams(layoutParams);
    }

    /**
     * Binds the two buttons of the encryption chooser. Default encryption stores its preferences
     * and runs CheckTask with an empty key. Private encryption swaps the chooser for the key-entry
     * panel, whose button submits through submitEncryptionKey.
     */
    private void bindEncryptionButtons() {
        this.defaultEncButton = (Button) this.findViewById(R.id.id_default_enc_button);
        this.defaultEncButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(
                            View v) {
                        final String[] params;
                        SharedPreferences.Editor editor;
                        SharedPreferences prefs;

                        // The empty key makes configureAccount send the "default" type.
                        params = new String[]{
                                ""
                        };
                        prefs = AppPreferences.getPreferences();
                        editor = prefs.edit();

                        // These values are saved before the server call, so they stay stored even
                        // when configureAccount fails.
                        editor.putString("configstatus", "set");
                        editor.putString("configtype", "default");
                        editor.apply();
                        HomescreenActivity.this.checkTask = new CheckTask();
                        HomescreenActivity.this.checkTask
                                .executeOnExecutor(BackgroundTask.executor,
                                        params);
                    }
                });
        this.privateEncButton = (Button) this.findViewById(R.id.id_priv_enc_button);
        this.privateEncButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(
                            View v) {
                        // The chooser slides out to the left while the key-entry panel slides in
                        // from the right, as in the other panel switches.
                        HomescreenActivity.this.chooseEncryptionLayout.startAnimation(HomescreenActivity.this.createSlideOutAnimation());
                        HomescreenActivity.this.chooseEncryptionLayout.setVisibility(View.GONE);

                        HomescreenActivity.this.privateEncryptionKeyLayout.setVisibility(View.VISIBLE);
                        HomescreenActivity.this.privateEncryptionKeyLayout.startAnimation(HomescreenActivity.this.createSlideInAnimation());
                    }
                });
    }

    /**
     * Posts uid, pwd and op_type "ibent" with a version User-Agent, and returns the gzip-aware
     * response stream for fetchToken. Like openEncryptedRequest, it turns every IOException into
     * "No Internet Connection".
     */
    private InputStream openIbentRequest(String policyText, String username, String password) {
        InputStream result;
        HttpsURLConnection httpsConn;
        DataOutputStream dataOutputStream;

        {
            {
                {
                    try {
                        String params;

                        params = "uid=" + URLEncoder.encode(username, "UTF-8")
                                + "&pwd=" + URLEncoder.encode(password, "UTF-8");
                        params += "&op_type=" + URLEncoder.encode("ibent", "UTF-8");
                        {
                            try {
                                URL url;
                                String encoding;

                                url = new URL(policyText);
                                httpsConn = (HttpsURLConnection) url.openConnection();

                                try {
                                    httpsConn.setSSLSocketFactory(Utility.createPingSocketFactory(this));
                                } catch (CertificateException | NoSuchAlgorithmException
                                        | KeyStoreException | KeyManagementException ex) {
                                    String message;

                                    message = this.getResources()
                                            .getString(R.string.client_certificate_exception);
                                    throw new IOException(message);
                                }

                                httpsConn.setRequestMethod("POST");
                                httpsConn.setRequestProperty("User-Agent", "IBackup-Android("
                                        + Utility.getVersionName(HomescreenActivity.this) + ")");
                                httpsConn.setRequestProperty("Accept-Encoding",
                                        "gzip");
                                httpsConn.setUseCaches(false);
                                httpsConn.setDoInput(true);
                                httpsConn.setDoOutput(true);
                                dataOutputStream = new DataOutputStream(
                                        httpsConn.getOutputStream());
                                dataOutputStream.writeBytes(params);
                                dataOutputStream.flush();
                                dataOutputStream.close();
                                result = httpsConn.getInputStream();
                                encoding = httpsConn.getContentEncoding();

                                /**
                                 * If we accept gzip format and the server set the content encoding
                                 * to gzip
                                 */
                                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                                    result = new GZIPInputStream(result);
                                }
                            } catch (ClientProtocolException cpe) {

                                throw new ClientProtocolException(cpe.getMessage());
                            } catch (IOException ioe) {
                                final String ERROR_MESSAGE;

                                ERROR_MESSAGE = "No Internet Connection";

                                throw new IOException(ERROR_MESSAGE);
                            }
                        }
                    } catch (Throwable undeclared) {
                        throw rethrow(undeclared);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Splits the screen. Device data fills the space above the login layout, which sits at the
     * bottom at its own height. The header becomes visible, the background changes to the home
     * drawable, and the title margin drops to 20 pixels.
     */
    private void showDeviceDataPanel() {
        boolean isLargeDevice;
        TextView textView;
        RelativeLayout layout;
        RelativeLayout deviceDataLayout;
        LayoutParams layoutParams;

        headerText.setVisibility(View.VISIBLE);
        layout = (RelativeLayout) this.findViewById(R.id.layout_main);
        layout.setBackgroundResource(R.drawable.homescreen_bg);
        deviceDataLayout = (RelativeLayout) this
                .findViewById(R.id.id_layout_backup_device_data);

        layout = (RelativeLayout) this
                .findViewById(R.id.id_layout_login);
        textView = (TextView) this.findViewById(R.id.id_txt_login_idrive);
        isLargeDevice = this.getResources().getBoolean(R.bool.isLargeDevice);

        deviceDataLayout.setVisibility(View.VISIBLE);

        layoutParams = new LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(layoutParams);
        layoutParams = new LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
        // The ABOVE rule names the login layout, so both must be children of the same
        // RelativeLayout for the rule to apply.
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.id_layout_login);
        deviceDataLayout.setLayoutParams(layoutParams);
        layoutParams = new LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, 20, 0, 0);
        textView.setLayoutParams(layoutParams);
    }

    /**
     * Wires the tablet key-entry panel: the confirm field's Done action, a hardware Enter and the
     * set button all call submitEncryptionKey. It then restores both fields from a retained
     * EncryptionKeyForm.
     */
    private void bindPrivateKeyFields() {
        this.encKeyField = (ClearableEditText) this.findViewById(R.id.id_enter_private_key);
        this.confirmKeyField = (ClearableEditText) this.findViewById(R.id.id_confirm_private_key);

        this.confirmKeyField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    public boolean onEditorAction(TextView view, int actionId,
                                                  KeyEvent event) {
                        boolean isLoginAction;

                        // A hardware key arrives with an event. Only the ACTION_DOWN of Enter
                        // counts, so one key press submits once.
                        if (event != null) {
                            boolean isEnter;
                            boolean isActionDone;

                            isActionDone = actionId == EditorInfo.IME_ACTION_DONE;

                            isEnter = (event.getAction() == KeyEvent.ACTION_DOWN)
                                    && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER);

                            isLoginAction = isActionDone || isEnter;
                        } else {
                            isLoginAction = actionId == EditorInfo.IME_ACTION_DONE;
                        }

                        if (isLoginAction) {
                            HomescreenActivity.this.submitEncryptionKey();
                            return (true);
                        }

                        return (false);
                    }
                });
        this.setPrivateEncButton = (Button) this.findViewById(R.id.set_priv_enc_button);
        this.setPrivateEncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                HomescreenActivity.this.submitEncryptionKey();
            }
        });

        {
            Object data;

            // Returns what the previous instance handed back from
            // onRetainCustomNonConfigurationInstance, or null on a fresh start.
            data = this
                    .getLastCustomNonConfigurationInstance();

            if (data != null) {
                List<Object> objectList;

                objectList = (List<Object>) data;

                for (int i = 0; i < objectList.size(); i++) {
                    Object object;

                    object = objectList.get(i);

                    if (object instanceof HomescreenActivity.EncryptionKeyForm) {
                        HomescreenActivity.EncryptionKeyForm customData;

                        customData = (HomescreenActivity.EncryptionKeyForm) object;

                        this.encKeyField.setText(customData.key);
                        // keyValue holds the visibility state, not the key. The field's
                        // passwordVisibility is set first and then applied, so the stored state
                        // and the display agree.
                        this.encKeyField.applyPasswordVisibility(this.encKeyField.passwordVisibility = customData.keyValue);
                        this.confirmKeyField.setText(customData.confirmPrivateKey);
                        this.confirmKeyField.applyPasswordVisibility(this.confirmKeyField.passwordVisibility = customData.confirmPrivateKeyHint);
                    }
                }
            }
        }
    }

    /**
     * Runs configureAccount off the main thread and calls checkSignupResult when done. It holds no
     * activity reference of its own, is not retained, and reports to the instance that created it.
     */
    private class CheckTask extends BackgroundTask<String, Void, Void> {

        private String result = "";
        private boolean done;

        public String getResult() {
            return this.result;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground and shows progress dialog 19, which
            // checkSignupResult then dismisses.
            HomescreenActivity.this.showDialogFragment(19);
        }

        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the key; an empty string selects default encryption.
            this.result = HomescreenActivity.this.configureAccount(params[0]);
            return (null);
        }

        @Override
        protected void onPostExecute(Void unused) {
            this.done = true;
            this.finishConfig();
        }

        private void finishConfig() {
            HomescreenActivity.this.checkSignupResult();
        }
    }

    /**
     * Snapshot of the tablet private-key panel. keyValue and confirmPrivateKeyHint hold the two
     * fields' passwordVisibility values, not key text.
     */
    public class EncryptionKeyForm {
        String key;
        String keyValue;
        String confirmPrivateKey;
        String confirmPrivateKeyHint;
    }

    /**
     * Validates a private key in the background. onPostExecute hands control to handleSignupResult
     * on the attached activity. A task detached with setActivity(null) drops its result, and
     * nothing is replayed when it is reattached.
     */
    private class LookupTask extends BackgroundTask<String, Void, Void> {

        private String result;
        HomescreenActivity activity;

        LookupTask(HomescreenActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            HomescreenActivity.this.showDialogFragment(19);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Calls the method of the outer instance, the one that created the task, even after
            // setActivity has moved the callback elsewhere.
            this.result = HomescreenActivity.this
                    .validatePrivateKey(params[0]);
            return (null);
        }

        public String getResult() {
            return this.result;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (this.activity != null) {
                this.activity.handleSignupResult();
            }
        }

        public void setActivity(HomescreenActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * The snapshot classes below are put into the retained list and read back by instanceof when
     * views are rebuilt.
     */
    public class ForgotPasswordForm {
        /**
         * Text of the forgot-password answer field.
         */
        String answer;
    }

    /**
     * Login panel snapshot. detail holds the password field's passwordVisibility.
     */
    public class ContactInfo {
        String loginUsername;
        String loginPassword;
        String detail;
    }

    /**
     * Validate-encryption panel snapshot. keyFlag is the field's passwordVisibility.
     */
    public class EncKeyState {
        String encKey;
        String keyFlag;
    }

    /**
     * Posts the stored credentials, device identifier and model, adding pvtkey when encKey is
     * non-empty. It stores the RESTORE_STATUS header in currentValue and returns the gzip-aware
     * response stream for loadDeviceList.
     */
    private InputStream postLoginRequest(String postURL, String username, String pwd, String encKey) {
        // checked exceptions are passed on to the caller unchanged
        try {
            InputStream inputStream = null;
            Context ctx = getApplicationContext();
            String PhoneIdentifier = Utility.getPhoneState(ctx);
            String PhoneName = Build.MODEL;
            String charset = "UTF-8";
            try {

                // For a username "bob" and password "p&q", the body starts
                // "uid=bob&pwd=p%26q&Type=android", followed by the encoded identifier and model.
                String query = String.format("uid=%s&pwd=%s&Type=%s&Identifier=%s&Name=%s&calendar=%s&android_folders=%s",
                        URLEncoder.encode(username, charset), URLEncoder.encode(pwd, charset),
                        URLEncoder.encode("android", charset), URLEncoder.encode(PhoneIdentifier, charset),
                        URLEncoder.encode(PhoneName, charset), URLEncoder.encode("yes", charset),
                        URLEncoder.encode("yes", charset));

                // An empty encKey sends no pvtkey field at all. A null encKey throws here.
                if (!encKey.equals("")) {
                    query += "&pvtkey=" + URLEncoder.encode(encKey, charset);
                }

                URL url = new URL(postURL);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                try {
                    connection.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyStoreException e) {
                    throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }
                connection.setRequestMethod("POST");
                // Because Accept-Encoding is set by hand, the connection does not unzip the reply
                // itself. The body is wrapped in GZIPInputStream below only when the server
                // reports gzip.
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(query);
                outputStream.flush();
                outputStream.close();

                // Reading a header sends the request and waits for the reply. That is why the body
                // must be fully written and closed above. The header value is kept in
                // currentValue, with a missing header stored as "".
                String value = connection.getHeaderField("RESTORE_STATUS");
                if (value == null) {
                    value = "";
                }
                // Set only when the request gets this far; after an earlier failure, currentValue
                // keeps its previous value.
                currentValue = value;
                inputStream = connection.getInputStream();
                String contentEncoding = connection.getContentEncoding();
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
            } catch (ClientProtocolException e) {
                // ClientProtocolException is a subclass of IOException, so it must be caught first
                // to keep its own message.
                throw new ClientProtocolException(e.getMessage());
            } catch (IOException e) {
                // Every IOException from this block ends up with this one message, including the
                // certificate ones thrown above and any failed HTTP status from getInputStream.
                throw new IOException("No Internet Connection");
            }
            return inputStream;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Wires the tablet validate-encryption panel, where the Done action and the continue button
     * call submitEncryptionKey2. It then restores the field from a retained EncKeyState.
     */
    private void initPrivateKeyField() {

        confirmPrivKeyField = (ClearableEditText) findViewById(R.id.confirm_priv_key);
        confirmPrivKeyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {

                // Only the soft-keyboard Done action submits here; a hardware Enter is not
                // handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitEncryptionKey2();
                    return true;
                } else
                    return false;
            }
        });

        continueButton = (Button) findViewById(R.id.priv_enc_button);
        continueButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitEncryptionKey2();
            }
        });
        // keyFlag is copied into visibilityState before setPasswordVisibility so both agree on
        // whether the key is shown.
        List<Object> list = (List<Object>) getLastCustomNonConfigurationInstance();

        if (list != null) {

            for (int i = 0; i < list.size(); i++) {
                Object object = list.get(i);
                if (object instanceof EncKeyState) {
                    EncKeyState state = (EncKeyState) object;
                    confirmPrivKeyField.setText(state.encKey);
                    confirmPrivKeyField.passwordVisibility = state.keyFlag;
                    confirmPrivKeyField.applyPasswordVisibility(state.keyFlag);
                }
            }
        }
    }
    /**
     * Posts the sign-up form with the device details and an encryption choice drawn from lastUser,
     * and returns the gzip-aware response stream. IOExceptions are rethrown unchanged, so
     * signUpAndSaveSettings can still recognize the certificate message.
     */
    private InputStream postSignupRequest(String postURL, String username, String email, String pwd_str) {
        // checked exceptions are passed on to the caller unchanged
        try {
            InputStream inputStream = null;
            Context ctx = getApplicationContext();
            String PhoneIdentifier = Utility.getPhoneState(ctx);
            String PhoneName = Build.MODEL;
            String charset = "UTF-8";
            try {
                // Each value is form-encoded in UTF-8, so "a b@c" is sent as "a+b%40c".
                String query = String.format("username=%s&email=%s&password=%s&Type=%s&Identifier=%s&Name=%s&Calendar=%s&android_folders=%s&osType=%s",
                        URLEncoder.encode(username, charset), URLEncoder.encode(email, charset),
                        URLEncoder.encode(pwd_str, charset), URLEncoder.encode("android", charset),
                        URLEncoder.encode(PhoneIdentifier, charset), URLEncoder.encode(PhoneName, charset),
                        URLEncoder.encode("yes", charset), URLEncoder.encode("yes", charset), URLEncoder.encode("Android", charset));

                // Under four characters means default encryption with no key sent. For example,
                // "abc" gives encType=default, while "abcd" gives encType=private&pvtkey=abcd. A
                // null lastUser throws here.
                if (lastUser.length() < 4) {
                    query += "&encType=" + URLEncoder.encode("default", charset);
                } else {

                    query += "&encType=" + URLEncoder.encode("private", charset) + "&pvtkey=" + URLEncoder.encode(lastUser, "UTF-8");
                }


                URL url = new URL(postURL);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                try {
                    connection.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
                } catch (CertificateException e) {
                    throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyStoreException e) {
                    throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                } catch (KeyManagementException e) {
                    throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
                }
                connection.setRequestMethod("POST");
                // Declares the body as UTF-8 form data, which matches the URLEncoder encoding used
                // for every value.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("User-Agent", "IBackup-Android(" + Utility.getVersionName(this) + ")");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.writeBytes(query);
                outputStream.flush();
                outputStream.close();
                // getInputStream throws for an error status, so getResponseCode is reached only
                // after a successful reply.
                inputStream = connection.getInputStream();
                connection.getResponseCode();
                String contentEncoding = connection.getContentEncoding();
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                }
            } catch (ClientProtocolException e) {
                throw new ClientProtocolException(e.getMessage());
            } catch (IOException e) {
                throw e;
            }
            return inputStream;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }
    /**
     * handleOtpResult passes false and true after the OTP-limit response. handleOtpResponse passes
     * true and false after a successful resend.
     */
    private void updateFragmentState(boolean pause, boolean reset) {
        // Requires a TwoStepVerificationFragment at R.id.fragment. If none is found, this throws.
        TwoStepVerificationFragment mFragment= (TwoStepVerificationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        mFragment.startTimer(pause, reset);
    }

    /**
     * Wires the tablet forgot-password panel, whose button goes through onClick to
     * submitForgotPassword. It then restores the answer, the running task, the error text and the
     * dialog state.
     */
    private void initPasswordField() {

        answerField = (ClearableEditText) findViewById(R.id.id_getpassword);
        getPasswordButton = (Button) findViewById(R.id.id_getpassword_button);
        getPasswordButton.setOnClickListener(this);
        // Long text is cut with an ellipsis at the end.
        answerField.setEllipsize(TextUtils.TruncateAt.END);
        answerField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // A hardware Enter press arrives with an event, and only its ACTION_DOWN fires, so
                // one press submits once. Soft-keyboard Done may arrive with a null event.
                if (event != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || (event.getAction() == KeyEvent.ACTION_DOWN && event
                            .getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        onClick(getPasswordButton);
                        return true;
                    }
                } else {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onClick(getPasswordButton);
                        return true;
                    }
                }

                return false;
            }
        });
        // onRetainCustomNonConfigurationInstance adds the task before the error message and the
        // dialog flag. backgroundTask is therefore restored by the time the Boolean is reached,
        // and its message can be shown.
        List<Object> list = (List<Object>) getLastCustomNonConfigurationInstance();

        if (list != null) {

            for (int i = 0; i < list.size(); i++) {
                Object object = list.get(i);
                if (object instanceof ForgotPasswordForm) {
                    ForgotPasswordForm form = (ForgotPasswordForm) object;
                    answerField.setText(form.answer);
                } else if (object instanceof ForgotPasswordTask) {
                    backgroundTask = (ForgotPasswordTask) object;
                    // Reattaches the task, so its onPostExecute calls handleResetResult on this
                    // instance.
                    backgroundTask.setActivity(this);
                } else if (object instanceof String) {
                    String errorMessage = (String) object;
                    // An empty saved message leaves defaultErrorMessage as it was.
                    if (!errorMessage.equalsIgnoreCase("")) {
                        defaultErrorMessage = errorMessage;
                    }
                } else if (object instanceof Boolean) {
                    // A null element fails the instanceof test above, so a dialogShowing that was
                    // never set is skipped, not unboxed.
                    Boolean dialogState = (Boolean) object;
                    if (dialogState) {
                        String message = null;
                        if (backgroundTask != null) {
                            message = backgroundTask.getMessage();
                        }
                        showErrorDialog(message);
                    } else {
                        dismissErrorDialog();
                    }
                }
            }
        }
        // Puts the cursor in the answer field once the panel is set up.
        answerField.requestFocus();
    }



    private boolean matchesValidPattern(String s) {
        // matches() requires the whole string to fit the pattern. emailPattern must be set
        // before this is called.
        Matcher matcher = emailPattern.matcher(s);
        return matcher.matches();
    }

    /**
     * Sets up the login panel used on both layouts: the privacy link, the login fields and button,
     * first-run upload defaults, and the forgot-password and sign-up links. It then either
     * restores retained state or, on a fresh start with a stored username, decides where to go
     * next.
     */
    private void initViews() {
        // Inside a tablet layout the privacy link is looked up within the login panel.
        if (loginLayout != null) {
            // loginLayout is set only by initTabletViews. On phones it is null, and the whole
            // activity is searched.
            headerText = (TextView) loginLayout.findViewById(R.id.privacy_policy);
        }
        else {

            headerText = (TextView)findViewById(R.id.privacy_policy);
        }

        headerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.openPrivacyPolicy(HomescreenActivity.this);
            }
        });

        encKeyField2 = (ClearableEditText) findViewById(R.id.enckeyval);
        encKeyField2= (ClearableEditText)
                findViewById(R.id.enckeyval);
        loginUsernameField = (ClearableEditText) findViewById(R.id.id_username_edittext);
        loginPasswordField = (ClearableEditText) findViewById(R.id.id_password_edittext);
        // Both fields share one watcher, so the button reacts to edits in either.
        loginUsernameField.addTextChangedListener(inputTextWatcher);
        loginPasswordField.addTextChangedListener(inputTextWatcher);

        loginButton = (Button) findViewById(R.id.id_login_button);
        loginButton.setBackground(getResources().getDrawable(R.drawable.ripple_effect_opacity));
        // Starts disabled. The shared text watcher on both fields is what enables it.
        loginButton.setClickable(false);
        loginButton.setEnabled(false);
        loginButton.setOnClickListener(this);

        final SharedPreferences prefs = getSharedPreferences(
                Utility.getPreferenceName(HomescreenActivity.this),
                Context.MODE_PRIVATE);
        // A first run is recognized by an empty "UploadMethod" in the named preference file.
        String uploadMethod = prefs.getString("UploadMethod", "");
        // First run only: defaults to Wi-Fi uploads with automatic camera upload off. commit()
        // writes at once, so later reads see these values.
        if (uploadMethod != null && uploadMethod.equalsIgnoreCase("")) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("UploadMethod", "wifi");
            edit.putBoolean("Autocameraupload", false);
            edit.commit();
        }

        loginPasswordField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    public boolean onEditorAction(TextView exampleView,
                                                  int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            // Only the Done action submits. submitLogin repeats the blank checks
                            // that the button state does not fully cover.
                            submitLogin();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

        forgotPasswordText = (TextView) findViewById(R.id.id_forgot_password);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tablets swap panels in place and clear the fields. Phones open a separate screen
                // and keep this one.
                if(Utility.isTabletLayout(HomescreenActivity.this)) {
                    loginLayout.startAnimation(createSlideOutAnimation());
                    signupLayout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.GONE);
                    forgotPasswordLayout.setVisibility(View.VISIBLE);
                    forgotPasswordLayout.startAnimation(createSlideInAnimation());
                    clearFields();
                } else {
                    Intent gotoForgotPasswordScreen = new Intent(getApplicationContext(),
                            ForgotPassword.class);
                    startActivity(gotoForgotPasswordScreen);
                }
            }
        });
        detailText = (TextView) findViewById(R.id.id_dont_have_account);
        // fromHtml turns the inline font and bold tags into a styled span for the sign-up link.
        Spanned spn = Html
                .fromHtml("<font color='#000000'>Don't have an account? <b></font> <font color='#0071BC'> Sign up now</font></b>");
        detailText.setText(spn);
        detailText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(Utility.isTabletLayout(HomescreenActivity.this)) {
                    forgotPasswordLayout.setVisibility(View.GONE);
                    loginLayout.startAnimation(createSlideOutAnimation());
                    loginLayout.setVisibility(View.GONE);
                    signupLayout.setVisibility(View.VISIBLE);
                    signupLayout.startAnimation(createSlideInAnimation());
                    clearFields();
                } else {
                    Intent gotoCreateAccount = new Intent(
                            HomescreenActivity.this, Signup.class);
                    gotoCreateAccount.putStringArrayListExtra(
                            "uploadPathsArraylist", uploadPaths);

                    // On phones this screen is finished, so back from signup does not return here.
                    // uploadPaths is passed on with the signup screen.
                    startActivity(gotoCreateAccount);
                    HomescreenActivity.this.finish();
                }
            }
        });

        // A non-null list means the activity was recreated. Restored tasks are given this instance
        // so their results reach the live screen.
        List<Object> list = (List<Object>) getLastCustomNonConfigurationInstance();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Object object = list.get(i);
                if (object instanceof ContactInfo) {
                    ContactInfo contactInfo = (ContactInfo) object;
                    // Restores the saved login text. The username was saved trimmed and
                    // lowercased, so it may differ from what was typed.
                    loginUsernameField.setText(contactInfo.loginUsername);
                    loginPasswordField.setText(contactInfo.loginPassword);
                } else if (object instanceof AccountTask) {
                    // Reattaches a running login task, so its result reaches handleLoginResponse
                    // on this instance.
                    loginTask = (AccountTask) object;
                    loginTask.setActivity(this);
                } else if (object instanceof LookupTask) {
                    // Reattaches a running key check, so its result reaches handleSignupResult on
                    // this instance.
                    fetchTask = (LookupTask) object;
                    fetchTask.setActivity(this);
                }
            }
        } else {
            // This branch runs on a fresh start only. busy records whether a username is already
            // stored.
            busy = hasUsername();
            if (busy) {
                final SharedPreferences appPreferences = AppPreferences.getPreferences();
                // These come from AppPreferences, where the login and sign-up replies store them.
                String configValue = appPreferences.getString("configstatus", "");
                String configTypeStr = appPreferences.getString("configtype", "");
                // This local shadows the password field, so the field is left unchanged here.
                String password = appPreferences.getString("encpassword", "");
                // A private key setup with no stored password only closes the progress dialog and
                // stays on this screen.
                if(configValue.equalsIgnoreCase("set") && configTypeStr.equalsIgnoreCase("private") && (password == null || password.equals(""))) {
                    dismissProgressDialog();
                }else if (dirty) {
                    if(password != null && !password.equalsIgnoreCase("")) {
                        // Only a stored, non-empty value is decrypted; an empty string is kept as
                        // it is.
                        password = Utility.decryptPassword(getApplicationContext(), password);
                    }
                    if (configValue.equalsIgnoreCase("set")) {
                        // Default encryption needs no password. Private encryption goes on only if
                        // the decrypted password is non-empty.
                        if (configTypeStr.equalsIgnoreCase("default") || (password != null && !password.equals(""))) {
                            // The share goes straight to the upload screen, which finishes this
                            // one.
                            openUploadFromGallery();
                        }else {
                            dirty = true;
                            dismissProgressDialog();
                            // resumeHomeView shows dialog 20 on phones. On tablets it slides to
                            // the key panel when its dialog checks pass.
                            resumeHomeView();
                        }
                    } else {
                        // Configuration not yet set, so the browser dialog is shown instead.
                        dismissProgressDialog();
                        showBrowserDialog();
                    }
                } else {
                    // A signed-in user who is not sharing goes straight on through
                    // finishToDashboard.
                    finishToDashboard();
                }
            }
        }
    }

    /**
     * Sets up the sign-up form: fields, the key toggle, the help button, the strength meter driven
     * by passwordStrength, and the "already have an account" link. It then restores a retained
     * BackupRecord and reattaches any running tasks.
     */
    private void bindViews() {
        // Looked up inside signupLayout when it exists, otherwise anywhere in the activity's
        // content.
        headerText = (TextView) (signupLayout != null ? signupLayout.findViewById(R.id.privacy_policy) : findViewById(R.id.privacy_policy));
        headerText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utility.openPrivacyPolicy(HomescreenActivity.this);

            }
        });
        emailField = (ClearableEditText) findViewById(R.id.id_usname);
        emailAutoCompleteEditText = (ClearableAutoCompleteEditText) findViewById(R.id.id_email_signup);
        passwordField = (ClearableEditText) findViewById(R.id.id_password_signup);
        nextButton = (Button) findViewById(R.id.id_signup_button);
        confirmEncField = (ClearableEditText) findViewById(R.id.id_confirm_enc_password_signup);

        altPhoneField = (ClearableEditText) findViewById(R.id.id_enc_password_signup);
        strengthText = (TextView) findViewById(R.id.passwordstrength_text);
        autoCameraSwitch = (SwitchCompat) findViewById(R.id.toggleButton);
        // onCheckedChanged reacts to this switch by showing or hiding the two key fields.
        autoCameraSwitch.setOnCheckedChangeListener(this);
        infoButton = (ImageButton) findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        bottomLayout = (LinearLayout) findViewById(R.id.passwordstrengthlayout);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitSignUp();
                    return true;
                }
                return false;

            }

        });
        ((ImageButton) findViewById(R.id.info)).setOnClickListener(this);
        // deviceAdapter supplies the suggestion list for the email field.
        emailAutoCompleteEditText.setListToPopuplate(deviceAdapter);

        // The strength meter starts hidden and neutral until the password field has text.
        bottomLayout.setVisibility(View.GONE);
        leftArrowImage = (ImageView) findViewById(R.id.view1);
        rightArrowImage = (ImageView) findViewById(R.id.view2);
        deviceIcon = (ImageView) findViewById(R.id.view3);
        cloudIcon = (ImageView) findViewById(R.id.view4);
        checkIcon = (ImageView) findViewById(R.id.view5);
        // All five meter segments start in the neutral colour.
        leftArrowImage.setBackgroundColor(Color.parseColor("#bed6e6"));
        rightArrowImage.setBackgroundColor(Color.parseColor("#bed6e6"));
        deviceIcon.setBackgroundColor(Color.parseColor("#bed6e6"));
        cloudIcon.setBackgroundColor(Color.parseColor("#bed6e6"));
        checkIcon.setBackgroundColor(Color.parseColor("#bed6e6"));
        strengthText.setVisibility(View.GONE);
        strengthText.setText("");
        confirmEncField.setVisibility(View.GONE);
        altPhoneField.setVisibility(View.GONE);
        confirmEncField.setEllipsize(TextUtils.TruncateAt.END);
        altPhoneField.setEllipsize(TextUtils.TruncateAt.END);
        nextButton.setOnClickListener(this);
        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // The email field's text is passed as the user name. A password equal to the
                // email, ignoring case, therefore rates WEAK.
                String passwordSTR = passwordStrength(
                        passwordField.getText().toString(), emailAutoCompleteEditText.getText().toString());
                // WEAK colours two segments, GOOD three and STRONG all five. Segments not reached
                // go back to the neutral colour. Any other result leaves the previous colouring in
                // place.
                if (passwordSTR.equalsIgnoreCase("WEAK")) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    leftArrowImage.setBackgroundColor(Color.parseColor("#d12925"));
                    rightArrowImage.setBackgroundColor(Color.parseColor("#d12925"));
                    deviceIcon.setBackgroundColor(Color.parseColor("#bed6e6"));
                    cloudIcon.setBackgroundColor(Color.parseColor("#bed6e6"));
                    checkIcon.setBackgroundColor(Color.parseColor("#bed6e6"));
                    strengthText.setVisibility(View.VISIBLE);
                    strengthText.setText(R.string.password_strength_weak);
                    strengthText.setTextColor(Color
                            .parseColor("#d12925"));
                }
                if (passwordSTR.equalsIgnoreCase("GOOD")) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    leftArrowImage.setBackgroundColor(Color.parseColor("#b2b200"));
                    rightArrowImage.setBackgroundColor(Color.parseColor("#b2b200"));

                    deviceIcon.setBackgroundColor(Color.parseColor("#b2b200"));
                    cloudIcon.setBackgroundColor(Color.parseColor("#bed6e6"));
                    checkIcon.setBackgroundColor(Color.parseColor("#bed6e6"));

                    strengthText.setVisibility(View.VISIBLE);
                    strengthText.setText(R.string.password_strength_good);
                    strengthText.setTextColor(Color
                            .parseColor("#b2b200"));

                }
                if (passwordSTR.equalsIgnoreCase("STRONG")) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    leftArrowImage.setBackgroundColor(Color.parseColor("#4c985d"));
                    rightArrowImage.setBackgroundColor(Color.parseColor("#4c985d"));

                    deviceIcon.setBackgroundColor(Color.parseColor("#4c985d"));
                    cloudIcon.setBackgroundColor(Color.parseColor("#4c985d"));
                    checkIcon.setBackgroundColor(Color.parseColor("#4c985d"));

                    strengthText.setVisibility(View.VISIBLE);
                    strengthText.setText(R.string.password_strength_strong);
                    strengthText.setTextColor(Color
                            .parseColor("#4c985d"));

                }

                // Checked last, so an empty password always wins. The meter is hidden and reset
                // even if a strength branch above has just coloured it.
                if (passwordField.getText().toString().length() <= 0) {
                    bottomLayout.setVisibility(View.GONE);
                    leftArrowImage.setBackgroundColor(Color.parseColor("#bed6e6"));
                    rightArrowImage.setBackgroundColor(Color.parseColor("#bed6e6"));

                    deviceIcon.setBackgroundColor(Color.parseColor("#bed6e6"));
                    cloudIcon.setBackgroundColor(Color.parseColor("#bed6e6"));
                    checkIcon.setBackgroundColor(Color.parseColor("#bed6e6"));

                    strengthText.setText("");
                    strengthText.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        emptyText = (TextView) findViewById(R.id.id_already_have_account);
        // onClick handles this view by sliding from the sign-up panel to the login panel.
        emptyText.setOnClickListener(this);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.permission_open_settings_dialog);
        TextView textView = (TextView) dialog.findViewById(R.id.textView);


        // Retained objects from before a configuration change. Tasks still running are pointed at
        // this new instance so their callbacks update the live screen, not the destroyed one.
        Object previous = getLastCustomNonConfigurationInstance();
        if (previous != null) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) previous;
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                if (o instanceof BackupRecord) {
                    BackupRecord backupRecord = (BackupRecord) o;
                    emailField.setText(backupRecord.email);
                    emailAutoCompleteEditText.setText(backupRecord.email2);
                    passwordField.setText(backupRecord.password);
                    // confirmEncField takes confirmPassword2 and altPhoneField takes
                    // confirmPassword. This pairing must match the code that fills the record.
                    confirmEncField.setText(backupRecord.confirmPassword2);
                    altPhoneField.setText(backupRecord.confirmPassword);
                } else if (o instanceof AccountTask) {
                    loginTask = (AccountTask) o;
                    loginTask.setActivity(this);

                } else if (o instanceof LoginTask) {
                    setupTask = (LoginTask) o;
                    setupTask.attach(this);

                } else if (o instanceof LookupTask) {
                    fetchTask = (LookupTask) o;
                    fetchTask.setActivity(this);
                }
            }
        }

    }


    /**
     * Called with the sign-up password, after the length check in submitSignUp.
     */
    private boolean isValidEmail(String email) {
        // Matches the whole string against passwordPattern, which is assigned in the
        // constructor.
        return passwordPattern.matcher(email).matches();
    }

    /**
     * Called when the sign-up toggle is switched off.
     */
    private void hideConfirmFields() {
        setEncryptionKeyRequired(false);
        confirmEncField.setVisibility(View.GONE);
        altPhoneField.setVisibility(View.GONE);
        // Clears the hidden fields so a key typed earlier is not carried over once the fields are
        // hidden.
        confirmEncField.setText("");
        altPhoneField.setText("");
    }

    // Drops every block of "limit" characters that is directly followed by the same block.
    private String stripRepeats(int limit, String input) {
        String result = "";
        // With limit 1, "aab" becomes "ab". At index 0 the next character repeats it, so it is
        // skipped. At index 2 no full block is left to compare, so it is kept.
        for (int i = 0; i < input.length(); i++) {
            Boolean repeats = true;
            int k = 0;

            while (k < limit && repeats && ((k + i + limit) < input.length())) {
                repeats = repeats && (input.charAt(k + i) == input.charAt(k + i + limit));
                k = k + 1;
            }
            // If the loop stopped because the input ran out before a full block was compared, it
            // is not a repeat. For example, with limit 2 the last two characters of "abab" are
            // always kept.
            if (k < limit)
                repeats = false;
            // Skips the rest of the repeated block; the loop's own i++ moves past its last
            // character. With limit 2, "ababc" becomes "abc": the first "ab" is dropped because
            // the next "ab" repeats it.
            if (repeats)
                i = i + limit - 1;
            else
                result = result + input.charAt(i);

        }
        return result;
    }

    /**
     * Called with the sign-up username, after the blank check.
     */
    private boolean isValidUsername(String email) {
        return LOWERCASE_NAME_PATTERN.matcher(email).matches();
    }

    /**
     * The fragment uses the tag "dialog", the same tag dismissProgressDialog and resumeHomeView
     * look up, so those calls can act on this dialog too.
     */
    private void showBrowserDialog() {
        EncryptionFragment addNew = new EncryptionFragment();
        Bundle b = new Bundle();
        // The dialog receives lastHost under "shareid" and is marked as opened from the browser.
        b.putString("shareid", lastHost);
        b.putBoolean("isfrombrowser", true);
        addNew.setArguments(b);
        addNew.show(getSupportFragmentManager(), "dialog");

    }

    /**
     * Called when the sign-up toggle is switched on. Focus moves to the key field before both
     * fields are shown.
     */
    private void showConfirmFields() {
        setEncryptionKeyRequired(true);
        altPhoneField.requestFocus();
        altPhoneField.setVisibility(View.VISIBLE);
        confirmEncField.setVisibility(View.VISIBLE);
    }

    // Configures the account on the server with the default or a private encryption key.
    private String configureAccount(String encryptionKey) {
        SharedPreferences settings = AppPreferences.getPreferences();
        InputStream is = null;
        String result = "";
        // servername is saved from a login or sign-up reply, so this call needs one of those to
        // have succeeded first.
        String sUrl = "https://" + settings.getString("servername", "") + "/sc/evs/configureAccount";
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        String type;
        // An empty key selects the "default" encryption type. Any other key is sent as "private".
        if (encryptionKey.equalsIgnoreCase("")) {
            type = "default";
        } else {
            type = "private";
        }

        String response = null;
        ByteArrayOutputStream boutp = null;
        try {
            is = openEncryptedRequest(sUrl, username, password, type, encryptionKey);

            int read;
            byte[] buff = new byte[1024];
            boutp = new ByteArrayOutputStream();
            // Reads the whole response in 1 KB chunks before decoding it as UTF-8, so multi-byte
            // characters are never split.
            while ((read = is.read(buff)) >= 0) {
                boutp.write(buff, 0, read);
            }
            response = new String(boutp.toByteArray(), "UTF-8");
            // A blank or whitespace-only body is reported as the server not responding, and the
            // XML parser is never reached.
            if (response.trim().equals("")) {
                result = "Server not responding";
            } else {
                XmlResponseHandler xmlHandler = new XmlResponseHandler(8, this);
                xmlHandler.parseString(response);


                String status = xmlHandler.getResult();
                // The match is exact and case-sensitive, while "error" below is matched ignoring
                // case. Any other status leaves result as "", so callers get an empty string.
                if (status.equals("SUCCESS")) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("configstatus", "set");
                    editor.putString("configtype", type);
                    editor.putBoolean("isbackup", false);
                    editor.putBoolean("isbackupallfrag", false);
                    // commit() writes synchronously; this method runs on a background task. The
                    // config values are stored before the encryption key is saved and the device
                    // list is loaded.
                    editor.commit();
                    // For the default type, this stores the empty key that was passed in.
                    Utility.saveEncryptedPassword(this, encryptionKey);
                    // Runs on this same background thread. The device list and the isbackup flag
                    // are therefore stored before SUCCESS is returned.
                    loadDeviceList();
                    // Credentials load on their own thread, and SUCCESS is returned without
                    // waiting for them.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            loadCredentials();
                        }

                    }).start();
                    result = status;

                } else {
                    // The result stays "" here, and checkSignupResult then shows its error toast.
                    if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
                        startBackgroundSync();
                    } else {
                        if (status.equalsIgnoreCase("error")) {
                            result = "Enter a valid encryption key";
                        }
                    }
                }
            }
        } catch (ClientProtocolException p) {
            // ClientProtocolException is caught before IOException, its superclass. Anything else
            // thrown becomes the generic retry message.
            result = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            result = "No Internet Connection";
        } catch (Exception e) {
            result = "Operation failed.Try again.";
        } finally {
            // Close failures are ignored, so they never replace the result computed above.
            try {
                if (is != null)
                    is.close();
                if (boutp != null) {
                    boutp.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }


    /**
     * Exceptions are swallowed, so a missing fragment, a null Dialog from it or a missing panel
     * leaves the screen unchanged.
     */
    private void resumeHomeView() {
        try {
            // On tablets the view switch only happens when the fragment tagged "dialog" exists and
            // the Dialog obtained from it is no longer showing. Other layouts show dialog 20
            // instead.
            if (Utility.isTabletLayout(this)) {
                // Finds whatever showBrowserDialog or showDialogFragment last added under
                // "dialog".
                DialogFragment df = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
                if (df != null) {
                    Dialog dialog = df.getDialog();
                    if (df != null && !dialog.isShowing()) {
                        dismissProgressDialog();
                        loginLayout.startAnimation(createSlideOutAnimation());
                        signupLayout.setVisibility(View.GONE);
                        loginLayout.setVisibility(View.GONE);
                        forgotPasswordLayout.setVisibility(View.GONE);
                        validateEncryptionLayout.setVisibility(View.VISIBLE);
                        validateEncryptionLayout.startAnimation(createSlideInAnimation());
                        // The login fields are cleared once the key panel takes over.
                        loginUsernameField.setText("");
                        loginPasswordField.setText("");
                    }
                }
            } else {
                showDialogFragment(20);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks the tablet private-key entry: blank first, then 6 to 255 characters after trimming,
     * then a matching confirmation. For example, "abc12" gets the length toast, while "abcdef"
     * confirmed as "abcdef" starts CheckTask, which configures private encryption with that key.
     */
    private void submitEncryptionKey() {
        String encKey = encKeyField.getText().toString().trim();
        String confEncKey = confirmKeyField.getText().toString().trim();
        if (encKey.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.ERROR_ENCRYPTION_KEY_EMPTY, Toast.LENGTH_SHORT).show();
        } else if ((encKey.length() >= 6) && (encKey.length() <= 255)) {
            // The confirmation must be non-empty and equal to the trimmed key before the server
            // call starts.
            if (!confEncKey.equals("") && encKey.equals(confEncKey)) {
                Utility.hideKeyboard(this);
                // A new task is created for each submission and overwrites the field, so
                // checkSignupResult reads the latest one.
                checkTask = new CheckTask();
                // Runs on the pool executor, so it does not queue behind other background tasks
                // sharing a serial executor.
                checkTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, encKey);
            } else
                Toast.makeText(getApplicationContext(), R.string.ENCRYPTION_KEY_DONOT_MATCh, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), R.string.ERROR_ENCRYPTION_KEY_LENGTH, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * OK opens a fixed web address in whichever app handles ACTION_VIEW; the dialog has no other
     * button.
     */
    private void showResetPasswordDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(HomescreenActivity.this).create();
        alertDialog.setMessage("As a security measure, we request you to reset your password by logging into CloudSafe website.");
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("https://app.cloudsafe.example/newcloudsafe/desktop/Auto?token=");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Only starts the intent when some activity can handle it. Without this check,
                // startActivity would throw when no browser is installed.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        alertDialog.show();
    }


    /**
     * Passes uploadPaths on to FileListActivity and finishes, so back does not return to this
     * screen.
     */
    private void openUploadFromGallery() {
        Intent intent = new Intent(getApplicationContext(), FileListActivity.class);
        intent.putStringArrayListExtra("uploadPathsArraylist", uploadPaths);
        startActivity(intent);
        finish();
    }


    // Sends the sign-up request and stores the returned account details in the preferences.
    private String signUpAndSaveSettings(String loginId, String emailId, String password) {
        // Returned unchanged when an exception escapes the parsing below.
        String response = "Operation failed.Try again.";
        InputStream is = null;
        JSONObject jObject;
        String restoreStatus = "";

        try {
            // The sign-up address is fixed, unlike the later requests, which build their address
            // from the stored servername.
            String signupRequestString = "https://app.ibackup.com/newibackup/appjsp/IBLiteEVSFreeSingup.jsp";
            is = postSignupRequest(signupRequestString, loginId, emailId, password);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Values are buffered in this editor and written only by the apply() after the
            // required fields. A reply missing one of them therefore writes none of this editor's
            // values.
            SharedPreferences.Editor updatedSettings = AppPreferences.getPreferences().edit();

            while ((read = is.read(buffer)) >= 0) {
                baos.write(buffer, 0, read);
            }

            try {
                byte[] data = baos.toByteArray();
                // Decoded with the platform default charset, unlike configureAccount, which uses
                // UTF-8.
                restoreStatus = new String(data);

                if (restoreStatus.trim().equals("")) {
                    response = "Server not responding";
                } else {
                    // A reply that is not JSON throws here, and the inner catch returns the
                    // generic retry message.
                    jObject = new JSONObject(restoreStatus);
                    String status = jObject.getString("res");

                    if (status.equalsIgnoreCase("SUCCESS")) {
                        if (!jObject.has("configtype")) {
                            updatedSettings.putString("configtype", "");
                        } else {
                            updatedSettings.putString("configtype",
                                    jObject.getString("configtype"));
                        }

                        // getString throws when a key is missing. configstatus, encstatus,
                        // acctype, accounttype, servername, username, the two date fields and the
                        // quota and optionid fields are therefore required. configtype, plantype,
                        // user_location, the names and emailid are optional.
                        updatedSettings.putString("configstatus",
                                jObject.getString("configstatus"));
                        updatedSettings.putString("encstatus",
                                jObject.getString("encstatus"));

                        // The local key choice replaces the configtype sent by the server. For
                        // example, a key "abcdef" stores "private" and saves the key, while no key
                        // stores "default" and clears encpassword.
                        if (privateKey != null && !privateKey.equals("")) {
                            updatedSettings.putString("configtype",
                                    "private");
                            Utility.saveEncryptedPassword(getApplicationContext(), privateKey);
                        } else {
                            updatedSettings.putString("configtype",
                                    "default");
                            updatedSettings.putString("encpassword", "");
                        }

                        if (jObject.has("plantype")) {
                            updatedSettings.putString("plantype",
                                    jObject.getString("plantype"));
                        }

                        updatedSettings.putString("acctype",
                                jObject.getString("acctype"));
                        updatedSettings.putString("accounttype",
                                jObject.getString("accounttype"));
                        updatedSettings.putString("servername",
                                jObject.getString("servername"));

                        if (jObject.has("user_location")) {
                            String userLocation = jObject.getString("user_location");
                            // Hosts given as "www..." are stored with the "app" prefix instead
                            if (userLocation.startsWith("www")) {
                                userLocation = userLocation.replace("www", "app");
                            }
                            updatedSettings.putString("user_location", userLocation);
                        }

                        updatedSettings.putString("username",
                                jObject.getString("username"));

                        if (!jObject.has("firstname")) {
                            updatedSettings.putString("firstname", "");
                        } else {
                            updatedSettings.putString("firstname",
                                    jObject.getString("firstname"));
                        }

                        if (!jObject.has("lastname")) {
                            updatedSettings.putString("lastname", "");
                        } else {
                            updatedSettings.putString("lastname",
                                    jObject.getString("lastname"));
                        }

                        if (!jObject.has("emailid")) {
                            updatedSettings.putString("emailid", "");
                        } else {
                            updatedSettings.putString("emailid",
                                    jObject.getString("emailid"));
                        }

                        // The password is stored as entered; later requests read it back from
                        // "password".
                        updatedSettings.putString("password", password);
                        updatedSettings.putBoolean("isbackup", false);
                        updatedSettings.putBoolean("isbackupallfrag", false);
                        updatedSettings.putString("accountCreation_date",
                                jObject.getString("accountCreation_date"));
                        updatedSettings.putString("totalquota",
                                jObject.getString("totalquota"));
                        updatedSettings.putString("usedquota",
                                jObject.getString("usedquota"));
                        updatedSettings.putString("optionid",
                                jObject.getString("optionid"));

                        if (jObject.has("new_backup_approach_android")) {
                            updatedSettings.putString("new_backup_approach_android",
                                    jObject.getString("new_backup_approach_android"));
                        }

                        // new_backup_approach_date and enddate are required, unlike
                        // new_backup_approach_android.
                        updatedSettings.putString("new_backup_approach_date",
                                jObject.getString("new_backup_approach_date"));
                        updatedSettings.putString("enddate",
                                jObject.getString("enddate"));
                        updatedSettings.apply();

                        // The cached device list is replaced only when the reply has a "devices"
                        // object. names() returns null for an empty object, and the loop condition
                        // skips that case.
                        ArrayList<Hashtable<String, String>> list = new ArrayList<Hashtable<String, String>>();
                        if (jObject.has("devices")) {
                            JSONObject devices = jObject.getJSONObject("devices");
                            JSONArray ja = devices.names();
                            for (int i = 0; ja != null && i < ja.length(); i++) {
                                Hashtable<String, String> singleDeviceDetail = new Hashtable<String, String>();
                                String key = ja.getString(i);
                                JSONObject deviceDetail = devices.getJSONObject(key);
                                String deviceName = deviceDetail.getString("Name");
                                String deviceType = deviceDetail.getString("Type");
                                String referenceId = deviceDetail.getString("ReferencingFolder");
                                String identifier = deviceDetail.getString("Identifier");
                                String fbTime = "";
                                // Only the special device type named in this test also carries
                                // BackupTime and FBStatus. Other entries get just the four common
                                // keys.
                                if (deviceType.equalsIgnoreCase("FACEBOOK")
                                        && deviceDetail.has("BackupTime")) {
                                    fbTime = deviceDetail.getString("BackupTime");
                                }
                                String fbBackupStatus = "";
                                if (deviceType.equalsIgnoreCase("FACEBOOK") && deviceDetail.has("FBStatus")) {
                                    fbBackupStatus = deviceDetail.getString("FBStatus");
                                }
                                singleDeviceDetail.put("Name", deviceName);
                                singleDeviceDetail.put("Type", deviceType);
                                singleDeviceDetail.put("ReferencingFolder", referenceId);
                                singleDeviceDetail.put("Identifier", identifier);
                                if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                                    singleDeviceDetail.put("BackupTime", fbTime);
                                    singleDeviceDetail.put("FBStatus", fbBackupStatus);
                                }
                                list.add(singleDeviceDetail);
                            }
                            DeviceListCache.setDevices(list);
                        }

                        // Upload defaults live in the separately named preference file and are
                        // written only when absent, so earlier choices survive a new account.
                        SharedPreferences sharedPref = getSharedPreferences(
                                Utility.getPreferenceName(this), MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        String defaultValue = sharedPref.getString("UploadMethod", "");
                        String uploadQuality = sharedPref.getString("uploadquality", null);

                        if (uploadQuality == null) {
                            editor.putString("uploadquality", "good");
                        }
                        if (defaultValue != null && defaultValue.equalsIgnoreCase("")) {
                            editor.putString("UploadMethod", "wifi");
                        }
                        editor.apply();

                        // The camera-upload flag is reset to false for the new account.
                        saveAutoCameraUpload(false);
                        Utility.setBackupRunning(false);

                        response = "SUCCESS";
                    } else {
                        try {
                            // A failure reply without "desc" is reported as the server not
                            // responding.
                            response = jObject.getString("desc");
                        } catch (Exception e1) {
                            response = "Server not responding";
                        }
                    }
                }

            } catch (Exception e) {
                response = "Operation failed.Try again.";
            }

        } catch (ClientProtocolException e) {
            response = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            String certMessage = getApplicationContext().getResources().getString(R.string.client_certificate_exception);
            // The certificate message is kept when postSignupRequest threw it; any other
            // IOException is shown as no connection.
            response = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
        } catch (Exception e) {
            response = "Operation failed.Try again.";
        } finally {

            try {
                if (is != null)
                    is.close();
            } catch (Exception e2) {
            }
        }
        return response;
    }

    /**
     * True when a non-empty username is stored in AppPreferences.
     */
    private boolean hasUsername() {
        return (AppPreferences.getPreferences().getString("username", "").length() > 0);
    }

    /**
     * Adds the verification fragment to the fragment container under the tag "TwoFa" and on the
     * back stack. On phones, onKeyDown pops it with the back key.
     */
    private void showTwoFaFragment() {
        TwoStepVerificationFragment twoStepVerificationFragment = new TwoStepVerificationFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment, twoStepVerificationFragment, "TwoFa");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Fetches the device list with the stored credentials and decrypted key, parses it, and stores
     * it in DeviceListCache and the preferences. It runs on the caller's thread, which is
     * configureAccount's background task.
     */
    @SuppressLint("NewApi")
    private void loadDeviceList() {

        InputStream instream = null;
        ByteArrayOutputStream byteBuffer = null;
        ArrayList<Hashtable<String, String>> deviceList = new ArrayList<Hashtable<String, String>>();
        SharedPreferences settings = null;
        SharedPreferences.Editor editor = null;
        String phoneNum = Utility.getPhoneState(getApplicationContext());
        String phoneName = Build.MODEL;
        settings = AppPreferences.getPreferences();
        editor = settings.edit();
        String uname = settings.getString("username", "");
        String pwd = settings.getString("password", "");
        String decryptText = settings.getString("encpassword", "");
        String host = settings.getString("servername", "");
        // An empty stored value is sent as is; only a non-empty one is decrypted.
        if (!decryptText.equalsIgnoreCase("")) {
            decryptText = Utility.decryptPassword(getApplicationContext(), decryptText);
        }
        String url = "https://" + host + "/evs/jsp/EVSLiteGetXml.jsp";
        try {
            // postLoginRequest sets currentValue from the reply header before this stream is read.
            instream = postLoginRequest(url, uname, pwd, decryptText);
            byteBuffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];
            while ((nRead = instream.read(data)) >= 0) {
                byteBuffer.write(data, 0, nRead);
            }
            byte[] dataByte = byteBuffer.toByteArray();
            String decryptedString = "";
            decryptedString = new String(dataByte ,"UTF-8");
            // A blank reply leaves the device list and preferences untouched.
            if (decryptedString.trim().equals("")) {
                return;
            }
            // On this reply a new server address is fetched on another thread. This call returns
            // without waiting for it and leaves the preferences unchanged.
            if (decryptedString.contains("INVALID SERVER ADDRESS")) {
                startBackgroundSync();
                return;
            }
            // The device list is parsed and saved only while currentValue is empty. currentValue
            // must not be null, or the catch below ends the method without a trace.
            if (currentValue.equals("")) {
                String responseData = decryptedString;
                DeviceListParser deviceListParser = new DeviceListParser();
                deviceListParser.parse(responseData, phoneNum, phoneName);
                if (deviceListParser.getIdentifiers() == null) {
                    deviceList = new ArrayList<Hashtable<String, String>>();
                }
                deviceList = deviceListParser.getDevices();
                // An empty list is stored instead of null, so the holder and the saved string
                // never see a missing list.
                if (deviceList == null) {
                    deviceList = new ArrayList<Hashtable<String, String>>();
                }
                DeviceListCache.setDevices(deviceList);
                // Stores the parser's JSON under "devicelist", replacing what an earlier login
                // saved there.
                saveDeviceList(deviceListParser.toJson());
                // checked drives completeLogin: when it is true and there is no lastHost, the user
                // goes to BackupallActivtiy. isbackup is always stored as the opposite of checked.
                if (deviceListParser.isEmpty()) {
                    checked = true;
                    editor.putBoolean("isbackup", false);

                } else {
                    checked = false;
                    editor.putBoolean("isbackup", true);
                }
                editor.apply();
            }

        }  catch (Exception e ) {

        } finally {
            // instream and byteBuffer are still null if the request failed; the
            // NullPointerException from close is caught here.
            try {
                instream.close();
                byteBuffer.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Stores the given string as it is under "devicelist". The login task passes its whole reply,
     * and loadDeviceList passes the parser's JSON.
     */
    private void saveDeviceList(String string) {
        SharedPreferences settings = AppPreferences.getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("devicelist", string);
        editor.apply();
    }

    /**
     * Starts a plain thread that asks AccountLoginHelper for the server address, using the stored
     * credentials. No one waits for it, so callers return before it finishes.
     */
    private void startBackgroundSync() {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                SharedPreferences settings = AppPreferences.getPreferences();
                AccountLoginHelper.fetchServerAddress(settings.getString("username", ""), settings.getString("password", ""),
                        getApplicationContext());
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }


    /**
     * The key check runs on DEFAULT_EXECUTOR and reports through handleSignupResult.
     */
    private void startValidateKey(String stringKey) {
        fetchTask = new LookupTask(this);
        fetchTask.executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR, new String[]{stringKey});
    }


    /**
     * Used to retrieve an authentication token from the server.
     */
    private String fetchToken(String uname, String passwd, String host) {
        InputStream instream = null;
        ByteArrayOutputStream byteBuffer = null;
        // Every failure path returns a message starting with "ERROR:", and a blank reply returns
        // this default. The result is always trimmed, so the trailing space of the 401 message is
        // dropped.
        String token = "ERROR:No Internet Connection";
        // host is the user_location from the login reply, which the legacy-account paths pass in.
        String url = "https://" + host + "/newibackup/desktop/getToken";
        try {
            instream = openIbentRequest(url, uname, passwd);

            byteBuffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];
            while ((nRead = instream.read(data)) >= 0) {
                byteBuffer.write(data, 0, nRead);
            }
            byte[] dataByte = byteBuffer.toByteArray();
            String decryptedString = "";
            // Decoded with the platform default charset, unlike the UTF-8 used for the other
            // replies.
            decryptedString = new String(dataByte);
            if (decryptedString.trim().equals("")) {
                return token.trim();
            }
            token = decryptedString;
            // Drops the first 8 characters of the reply. A reply shorter than that throws, and the
            // generic catch turns it into "ERROR:Operation failed.Try again.".
            token = token.substring(8);
        } catch (ClientProtocolException e) {
            token = "ERROR:Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            token = "ERROR:No Internet Connection";
        } catch (Exception e) {
            token = "ERROR:Operation failed.Try again.";

        } finally {
            try {
                instream.close();
                byteBuffer.close();
            } catch (Exception e2) {
            }
        }
        // For example, a 12-character reply comes back as its last 4 characters, trimmed.
        return token.trim();
    }

    /**
     * Checks a private key with the server. On SUCCESS it saves the key and reloads the device
     * list. It returns "SUCCESS", "ERROR", an error message or "", and runs on LookupTask's
     * background thread.
     */
    private String validatePrivateKey(String privateKey) {
        InputStream instream = null;
        ByteArrayOutputStream byteBuffer = null;
        // Returned when the status is neither SUCCESS nor error; handleSignupResult then treats it
        // as a failure.
        String token = "";
        SharedPreferences settings = AppPreferences.getPreferences();
        String uname = settings.getString("username", "");
        String passwd = settings.getString("password", "");
        String host = settings.getString("servername", "");
        String url = "https://" + host + "/sc/evs/validatePvtKey";
        try {
            instream = openPrivateKeyRequest(url, uname, passwd, privateKey);

            byteBuffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];
            while ((nRead = instream.read(data)) >= 0) {
                byteBuffer.write(data, 0, nRead);
            }
            byte[] dataByte = byteBuffer.toByteArray();
            String decryptedString = "";
            decryptedString = new String(dataByte , "UTF-8");
            if (decryptedString.trim().equals("")) {
                return "Server not responding";
            }

            XmlResponseHandler xmlResponseHandler = new XmlResponseHandler(8, getApplicationContext());
            xmlResponseHandler.parseString(decryptedString);
            String success =  xmlResponseHandler.getResult();
            // "SUCCESS" must match exactly, while "error" is matched ignoring case. Any other
            // status falls through and returns the empty token.
            if(success.equals("SUCCESS")){
                // Stores the key it checked. The key counts
                // as valid only if the device list then loads too; otherwise "ERROR" is returned.
                Utility.saveEncryptedPassword(getApplicationContext(), privateKey);
                DeviceListFetcher di = new DeviceListFetcher(this, true);
                // DeviceListFetcher loads the list again with the key just saved. Any result other
                // than SUCCESS makes the whole check fail.
                if (!di.loadDeviceList().equalsIgnoreCase("SUCCESS")){
                    return "ERROR";
                }
               return "SUCCESS";
            }else if(success.equalsIgnoreCase("error")){
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                // A rejected key also clears the stored encrypted password, so the next
                // loadDeviceList sends it empty.
                editor.putString("encpassword", "");
                editor.apply();
                return "Enter a valid encryption key";
            }

        } catch (ClientProtocolException e) {
            token = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            String certMessage = getApplicationContext().getResources().getString(R.string.client_certificate_exception);
            token = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
        } catch (Exception e) {
            token = "Operation failed.Try again.";

        } finally {
            try {
                // Either stream is still null after an early failure; the resulting exception is
                // caught here.
                instream.close();
                byteBuffer.close();
            } catch (Exception e2) {
            }
        }
        return token;
    }

    private void showLoginLayout() {
        signupLayout.setVisibility(View.GONE);
        // The forgot-password view slides out to the left in 200 ms while the login view slides in
        // from the right in 300 ms.
        forgotPasswordLayout.startAnimation(createSlideOutAnimation());
        forgotPasswordLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
        loginLayout.startAnimation(createSlideInAnimation());
    }


    private void finishToDashboard() {
        SharedPreferences settings = AppPreferences.getPreferences();
        Boolean canAutoUpload = settings.getBoolean("canautoupload", false);
        // getBoolean returns a primitive, so the boxed value is never null; only a false flag is
        // rewritten.
        if(canAutoUpload != null && !canAutoUpload){
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("canautoupload", true);
            editor.apply();
        }

        String acctype = AppPreferences.getPreferences().getString("acctype", "");
        // Only an "Evs" account type, in any case, goes on to the dashboard. Any other type is
        // handed to Utility.clearAllAndRestart.
        if (acctype.equalsIgnoreCase("Evs")) {
            busy2 = false;
            Intent i = new Intent(this, DashboardActivity.class);
            i.putExtra("fromLogin", false);
            startActivity(i);
            finish();
        } else {
            Utility.clearAllAndRestart(getApplicationContext());
        }
    }

    /**
     * completeLogin uses this too, so "isfromsignup" is true on that login path as well.
     */
    private void openBackupAll() {
        busy2 = false;
        Intent i = new Intent(this, BackupallActivtiy.class);
        i.putExtra("isfromsignup", true);
        startActivity(i);
        finish();
    }

    private void openNextScreen(boolean isFromSIgnup) {
        // dirty takes priority over the sign-up flag, and the activity finishes on every path.
        if (dirty) {
            openUploadFromGallery();
        } else {
            Intent i;
            if (isFromSIgnup) {
                i = new Intent(this, BackupallActivtiy.class);
                i.putExtra("isfromsignup", true);
            } else {
                i = new Intent(this, DashboardActivity.class);
                i.putExtra("fromLogin", true);
            }
            startActivity(i);
        }
        finish();
    }

    /**
     * Runs after login, once onLoginFinished has refreshed the camera flag. checked and lastHost
     * choose between the backup screen, the dashboard and simply finishing.
     */
    private void completeLogin() {
        SharedPreferences settings = AppPreferences.getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("canautoupload", true);
        // commit writes synchronously, so the flag is stored before navigating away.
        editor.commit();
        String acctype = AppPreferences.getPreferences().getString("acctype", "");
        if (acctype.equalsIgnoreCase("Evs")) {
            busy2 = false;
            // With no lastHost, checked opens the full backup screen and otherwise the dashboard.
            // With a lastHost, the activity just finishes.
            if (checked) {
                if (lastHost == null || lastHost.isEmpty()) {
                    openBackupAll();
                } else {
                    finish();
                }

            } else {
                if (lastHost == null || lastHost.isEmpty()) {
                    Intent i = new Intent(this, DashboardActivity.class);
                    i.putExtra("fromLogin", true);
                    startActivity(i);
                }
                finish();
            }

        } else {
            Utility.clearAllAndRestart(getApplicationContext());
        }
    }

    /**
     * Watches the visible window height to detect the soft keyboard opening and closing.
     */
    private void addKeyboardListener() {
        final View rootView = getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Zero until the first layout pass, which is how that first pass is skipped.
            private int lastHeight;
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
                // Measured in pixels, the same unit as the 150 threshold below.
                int height = visibleFrame.height();
                // The first layout pass only records the height, since there is nothing to compare
                // against yet.
                if (lastHeight != 0) {
                    // 150 px is the threshold. For example, the frame shrinking from 1800 to 1000
                    // (1800 > 1150) counts as the keyboard opening. Changes of 150 or less, such
                    // as 1800 to 1700, are ignored.
                    if (lastHeight > height + 150) {
                        onKeyboardShown();
                    } else if (lastHeight + 150 < height) {
                        onKeyboardHidden();
                    }
                }
                lastHeight = height;
            }
        });
    }

    // The privacy link at the bottom gives way to the keyboard, as on the sign-up screen.
    private void onKeyboardShown() {
        headerText.setVisibility(View.GONE);
    }

    private void onKeyboardHidden() {
        headerText.setVisibility(View.VISIBLE);
    }

    private Animation createSlideInAnimation() {
        // Starts one parent width to the right and ends in place; only X moves.
        Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideIn.setDuration(300);
        slideIn.setInterpolator(new AccelerateInterpolator());
        return slideIn;
    }

    /**
     * Back on the phone layout, with no verification fragment showing, finishes this activity.
     */
    private void handleBackButton() {
        finish();
    }

    /**
     * Phone setup: the keyboard listener first, then initViews. loginLayout and signupLayout stay
     * null here, so views are found anywhere in the activity.
     */
    private void initLayoutAndListeners() {
        addKeyboardListener();
        initViews();
    }

    private void initTabletViews() {
        boolean startByDefaultState = false;
        SharedPreferences sharedPreferences = getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE);
        // Read by its literal key, which is the same value LAYOUT_FALG holds.
        String whichLayoutIsVisbleScreenComing = sharedPreferences.getString("whichLayoutIsVisible", "");
        SharedPreferences.Editor editor = sharedPreferences.edit();

        signupLayout = (RelativeLayout) findViewById(R.id.id_layout_signup);
        loginLayout = (LinearLayout) findViewById(R.id.id_layout_login);
        forgotPasswordLayout = (LinearLayout) findViewById(R.id.id_layout_forgot_password);
        validateEncryptionLayout = (RelativeLayout) findViewById(R.id.id_layout_validate_private_encryption);
        chooseEncryptionLayout = (RelativeLayout) findViewById(R.id.id_layout_choose_encryption);
        privateEncryptionKeyLayout = (RelativeLayout) findViewById(R.id.id_layout_set_private_encryption_key);

        // The chooser and private-key layouts are hidden only in their own branches; the other
        // branches leave them as inflated.
        if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromsignup")) {
            // Each recognized saved value sets startByDefaultState, so the choice is cleared
            // below.
            startByDefaultState = true;
            signupLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            validateEncryptionLayout.setVisibility(View.GONE);
        } else if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromlogin")) {
            startByDefaultState = true;
            loginLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            validateEncryptionLayout.setVisibility(View.GONE);

        } else if (fromLogout != null && fromLogout.equalsIgnoreCase("true")) {
            startByDefaultState = true;
            loginLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            validateEncryptionLayout.setVisibility(View.GONE);
        } else if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromforgotpassword")) {
            startByDefaultState = true;
            forgotPasswordLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            validateEncryptionLayout.setVisibility(View.GONE);
        } else if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromvalidateencryption")) {
            startByDefaultState = true;
            validateEncryptionLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            signupLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
        } else if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromchooseencryptiontype")) {
            startByDefaultState = true;
            chooseEncryptionLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            signupLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            validateEncryptionLayout.setVisibility(View.GONE);
            privateEncryptionKeyLayout.setVisibility(View.GONE);
        } else if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromsetprivateencryptionkey")) {
            startByDefaultState = true;
            privateEncryptionKeyLayout.setVisibility(View.VISIBLE);
            chooseEncryptionLayout.setVisibility(View.GONE);
            signupLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            validateEncryptionLayout.setVisibility(View.GONE);
        } else {
            // An empty or unrecognized saved value falls back to the login panel.
            loginLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            validateEncryptionLayout.setVisibility(View.GONE);
        }


        // The saved layout choice is one-shot. Once a recognized value or a logout has picked the
        // layout, it is cleared, so the next start shows the default login layout. An unrecognized
        // value stays stored.
        if (startByDefaultState) {
            editor.putString("whichLayoutIsVisible", "");
        }

        editor.apply();

        // Every panel layout must be assigned above first. initViews runs after bindViews and
        // reassigns headerText, so headerText ends up pointing at the login panel's privacy link.
        bindViews();
        initViews();
        // These three restore their own panels from the same retained list, each picking out its
        // own snapshot type.
        initPasswordField();
        initPrivateKeyField();
        bindEncryptionButtons();
        bindPrivateKeyFields();
    }

    private Animation createSlideOutAnimation() {
        // Ends one parent width to the left and runs shorter than the slide-in.
        Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideOut.setDuration(200);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    private void checkSignupResult() {
        dismissProgressDialog();
        // checkTask must be set before this runs. The progress dialog is dismissed first on both
        // outcomes.
        if (checkTask.getResult().equalsIgnoreCase("SUCCESS")) {
            // On SUCCESS this opens the backup screen with "isfromsignup" and finishes. The
            // device-list outcome is not consulted.
            Intent intent = new Intent(this, BackupallActivtiy.class);
            intent.putExtra("isfromsignup", true);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the main thread when the sign-up task finishes. With no task the result is "ERROR".
     * Any result other than SUCCESS is shown as a toast after the progress dialog is closed.
     */
    private void onRegistrationDone() {
        String res = "ERROR";
        if (setupTask != null) {
            res = setupTask.getResult();
        }

        if (res != null && res.equalsIgnoreCase("SUCCESS")) {
            try {
                SharedPreferences prefs = getSharedPreferences(Utility.getPreferenceName(this), MODE_PRIVATE);
                // On success the whole preference file is emptied with a synchronous commit before
                // the next screen opens. A failure here is ignored.
                prefs.edit().clear().commit();
            } catch (Exception ex) {
            }
            Utility.setBackupRunning(false);
            setupTask = null;
            // An account whose encryption is not set yet asks for it first, as a sign-in does.
            if (AppPreferences.getPreferences().getString("configstatus", "").equalsIgnoreCase("NOT SET")) {
                // The encryption choice dialog opens instead of the next screen.
                dismissProgressDialog();
                showBrowserDialog();
            } else {
                // Passing true opens the backup screen, or the gallery upload when dirty.
                openNextScreen(true);
            }
        } else {
            dismissProgressDialog();
            Toast mToast = null;
            if (res.equalsIgnoreCase("Username already exists")) {
                mToast = Toast.makeText(getApplicationContext(), "Username already exists", Toast.LENGTH_SHORT);
            } else {
                mToast = Toast.makeText(getApplicationContext(), res, Toast.LENGTH_SHORT);
            }
            mToast.show();
        }
        // Cleared on both paths so a finished task is not read again.
        setupTask = null;
    }

	/**
	 * Blank input shows a toast. Input containing "@" is sent as an email and anything else as a
	 * username; for example, "bob" is sent with type "user".
	 */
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
			// The task shows progress dialog 19 and reports to handleResetResult.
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
		// Blank checks run after trimming, so a field of spaces is rejected even though it enabled
		// the button.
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
				// startLogin checks the network before creating the task.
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
		// pendingText is the username. The email is trimmed and lowercased before validation.
		pendingText = emailField.getText().toString().trim();
		email = emailAutoCompleteEditText.getText().toString().trim().toLowerCase();
		password = passwordField.getText().toString().trim();
		lastUser = altPhoneField.getText().toString().trim();
		lastEmail = confirmEncField.getText().toString().trim();
		// privateKey keeps the key for signUpAndSaveSettings, which decides from it whether to
		// store a private key.
		privateKey = lastUser;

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

			if (progressFragment.getDialog() != null
					&& progressFragment.getDialog().isShowing()) {

				progressFragment.dismiss();
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Set from the sign-up toggle by showConfirmFields and hideConfirmFields.
	 */
	void setEncryptionKeyRequired(boolean keyRequired) {
		encryptionKeyRequired = keyRequired;
	}

	public void startLogin(String loginUsername,
						   String loginPassword) {
		// Without a connection only a toast is shown and no task is created.
		if (Utility.isNetworkAvailable(getApplicationContext())) {
			// A new task replaces the field on each login, so handleLoginResponse reads the label
			// of the latest one.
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

		DbUploadInfo uploadDao = new DbUploadInfo(getApplicationContext());

		// Photos come first, then higher upload status, then insertion order; for example a photo
		// with status 0 sorts before a non-photo with status 2.
		String orderBy = "isphoto DESC, uploadstatus DESC,_id";

		// Loads only rows whose upload status is 0 or 2; the loader id and arguments are ignored.
		String name = "uploadstatus=0 OR uploadstatus=2";

		// The empty string and the null arguments are passed through to the loader together with
		// the selection and order.
		session = new UploadSQLiteCursorLoader(
				getApplicationContext(),
				uploadDao, "", null, name, null,
				orderBy);

		new UtilityBackupAll(session);

		return session;

	}

	/**
	 * The background drawable changes together with the enabled state.
	 */
	void updateLoginButtonState() {
		loginButton.setOnClickListener(this);
		String username = loginUsernameField.getText().toString();
		String pwd = loginPasswordField.getText().toString();
		// Uses untrimmed text, so a field holding only spaces still enables the button;
		// submitLogin rejects it after trimming.
		if (!username.isEmpty() && !pwd.isEmpty()) {
			// Clickable and enabled are set together, so the button takes presses only while both
			// fields hold text.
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
		completeLogin();
	}

	/**
	 * A new DialogFragmentHandler is always added under the tag "dialog"; an
	 * IllegalStateException is printed and the dialog is then not shown.
	 */
	public void showDialogFragment(int dialogId) {
		try {
			Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("dialog");
			DialogFragment dialogFragment = new DialogFragmentHandler(dialogId, dialogTitle);
			FragmentTransaction transaction;
			// When the old dialog is still showing, it is removed in its own commit before the new
			// one is added. Otherwise a new fragment is added under the same tag without removing
			// the old one.
			if (existingFragment != null && existingFragment instanceof DialogFragmentHandler) {
				if (((DialogFragment) existingFragment).getDialog() != null && ((DialogFragment) existingFragment).getDialog().isShowing()) {
					getSupportFragmentManager().beginTransaction().remove(existingFragment).commit();
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.add(dialogFragment, "dialog");
				} else {
					DialogFragmentHandler newFragment = new DialogFragmentHandler(dialogId, dialogTitle);
					transaction = getSupportFragmentManager().beginTransaction();
					transaction.add(newFragment, "dialog");
				}
			} else {
				DialogFragmentHandler newFragment = new DialogFragmentHandler(dialogId, dialogTitle);
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(newFragment, "dialog");
			}
			// commit() throws IllegalStateException once the activity state has been saved; the
			// catch below absorbs it.
			transaction.commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cursor is not read; a finished load only closes the progress dialog.
	 */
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

	/**
	 * Called by the OK button of dialog 0; it has no body.
	 */
	public void onSignInDialogConfirm() {

	}

	@Override
	public void onClick(View view) {

		// Each case returns at once, and ids not listed here are ignored.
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
				// The sign-up panel slides out to the left while the login panel slides in from
				// the right.
				signupLayout.startAnimation(createSlideOutAnimation());
				signupLayout.setVisibility(View.GONE);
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
					// Opens the encryption help page with request code 0.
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
		// Set before layout. Several navigation paths clear it just before leaving.
		busy2 = true;

		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras throw inside this block and are ignored, leaving the fields at their
			// defaults.
			try {
				// getExtras returns null when the intent has no extras. The getString call then
				// throws into the empty catch.
				savedState = intent.getExtras();
				fromLogout = savedState.getString("fromLogout");
				autoLoginEnabled = savedState.getBoolean("shareFromGallery");

				if (autoLoginEnabled) {
					dirty = true;
				}
				// uploadPaths stays null when the extra is absent.
				uploadPaths = savedState.getStringArrayList("uploadPathsArraylist");
			} catch (Exception e) {
			}
		}

		// The layout is chosen with isTabletDevice, while many later branches ask isTabletLayout
		// instead.
		if (Utility.isTabletDevice(getApplicationContext())) {

			// Tablets and phones use different layouts and different view setup, so both branches
			// must stay in step.
			setContentView(R.layout.homescreen_new_tablet);
		} else {
			setContentView(R.layout.homescreen_new);
			// Phones are locked to an orientation by Utility.lockReverseLandscape.
			Utility.lockReverseLandscape(this);
		}

		if (Utility.isTabletDevice(getApplicationContext())) {
			// Tablets bind every panel, while phones bind only the login panel through
			// initLayoutAndListeners.
			initTabletViews();
		} else {
			initLayoutAndListeners();
		}

		// Starts loader 0, whose callbacks are implemented in this activity; onLoadFinished
		// dismisses the progress dialog.
		getSupportLoaderManager().initLoader(0, null, this);

		// Created empty at the end of onCreate.
		deviceEntries = new ArrayList<>();

	}

	/**
	 * Handles only dialog id 0, a non-cancelable sign-in notice whose OK calls
	 * onSignInDialogConfirm. Other ids go to the superclass.
	 */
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

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setView(layout);

				builder.setPositiveButton("OK", clickOk);

				// Not cancelable, so the OK button is the only way to close this dialog.
				builder.setCancelable(false);

				alertDialog = builder.create();

				return alertDialog;

			default:
				return super.onCreateDialog(dialogId);

		}

	}

	/**
	 * Closes any progress dialog, then removes the stored username and password from
	 * AppPreferences.
	 */
	void clearSavedCredentials() {
		dismissProgressDialog();

		SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
		editor.remove("username");
		editor.remove("password");
		// commit() writes synchronously, so both keys are gone when this returns.
		editor.commit();

	}

	/**
	 * Builds a new dialog each time. It records the dialog as showing before show(), so a
	 * configuration change right after keeps the flag.
	 */
	void showErrorDialog(String error) {
		buildErrorDialog(error);
		dialogShowing = true;
		dialog.show();
	}

	/**
	 * Replaces the dialog field with a new dialog showing the given text, or defaultErrorMessage
	 * when the text is null or empty. The dialog is not shown here.
	 */
	void buildErrorDialog(String error) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		DialogInterface.OnClickListener clickOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// OK marks the dialog closed, then slides back to the login panel.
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

		// Back and an outside touch both cancel, which runs the cancel listener.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(cancelListener);

	}

	void submitEncryptionKey2() {
		// Tablet layouts read the key from confirmPrivKeyField, others from encKeyField2; the
		// trimmed key is kept in deviceName before validation.
		if (Utility.isTabletLayout(this)) {

			// The key is trimmed, so spaces around it are not sent.
			String phone = confirmPrivKeyField.getText()
					.toString().trim();
			if (phone.equals("") || phone.length() <= 0) {

				dismissProgressDialog();

				Toast.makeText(getApplicationContext(),
						com.dordero.android.ibackup.activity.R.string.ERROR_ENCRYPTION_KEY_EMPTY,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The progress dialog is closed before LookupTask shows dialog 19 again in
			// onPreExecute.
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

	/**
	 * Resends the code through the verification task, using the username and password stored by
	 * the two-factor login path.
	 */
	public void resendOtp() {

		SharedPreferences preferences = AppPreferences.getPreferences();
		// Both values default to an empty string when absent; the third task parameter is always
		// empty here.
		String username2FA = preferences.getString("username_2FA", "");
		String userPwdSession = preferences.getString("password", "");


		app.verification.LoginTask loginTask = new app.verification.LoginTask(this, getApplicationContext(), false, getResources().getString(R.string.resending_code), false);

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
			// Looked up by container id, the same container showTwoFaFragment adds into.
			Fragment twoStepVerificationFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
			// Only a TwoStepVerificationFragment in the fragment container is removed; any other
			// fragment there stays.
			if (twoStepVerificationFragment != null && twoStepVerificationFragment instanceof TwoStepVerificationFragment) {
				getSupportFragmentManager().beginTransaction().remove(twoStepVerificationFragment).commit();
			}

			if (Utility.isTabletLayout(this)) {
				// Tablet layouts release the orientation lock after verification.
				Utility.setUnspecifiedOrientation(this);
			}
			// The two-factor step is done, so the fallback handler, which has no two-factor
			// branch, finishes the login.
			handleLoginResponseFallback(response);


		} else if (otpAuthResult.equalsIgnoreCase(getResources().getString(R.string.NO_INTERNET_CONNECTION))) {
			Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION));
		} else if (otpAuthResult.equalsIgnoreCase(getResources().getString(R.string.server_error_connection_msg)) || otpAuthResult.equalsIgnoreCase(getResources().getString(R.string.otp_try_again_later))) {
			// A server error and a try-later reply both get the same try-again toast.
			Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.otp_try_again_toast));
		} else if (otpAuthResult.equalsIgnoreCase(getResources().getString(R.string.invalid_otp_server_message)) || otpAuthResult.contains(getResources().getString(R.string.invalid_otp_server_response))){
			Utility.showLongToast(getApplicationContext(), getResources()
					.getString(R.string.invalid_otp_toast));
		} else if (otpAuthResult.equalsIgnoreCase(getResources().getString(R.string.otp_exceeded_limit_response))) {
			// The limit response shows an alert, then resets the verification fragment's timer
			// with pause false and reset true.
			Utility.showAlertDialog(HomescreenActivity.this, getApplicationContext(), otpAuthResult);
			updateFragmentState(false, true);
		} else {
			// Any other text is shown as it is.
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

	/**
	 * Called from the OK button and when a restored dialog flag is false; it marks the dialog as
	 * no longer showing.
	 */
	void dismissErrorDialog() {
		buildErrorDialog(null);

		dialogShowing = false;
		dialog.hide();

	}

	/**
	 * Read by submitSignUp and saved in the sign-up snapshot.
	 */
	boolean isEncryptionKeyRequired() {
		return encryptionKeyRequired;

	}

	void startSignUp(String username, String email,
					 String userPwdSession) {

		// Without a connection only a toast is shown and setupTask keeps its previous value.
		if (Utility.isNetworkAvailable(getApplicationContext())) {

			setupTask = new LoginTask(this);
			// The first two parameters are placeholders; doInBackground reads only positions 2 to
			// 4 (username, email, password).
			setupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "",
					"", username, email, userPwdSession);
		} else {
			Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION));
		}

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On phone layouts the key is always consumed. The fragment manager's popBackStack() runs when a
            // TwoFa fragment exists and its isVisible() returns true; otherwise handleBackButton()
            // decides.
            if (!Utility.isTabletLayout(this)) {
                if (getSupportFragmentManager()
                        .findFragmentByTag("TwoFa") != null
                        && getSupportFragmentManager()
                        .findFragmentByTag("TwoFa")
                        .isVisible()) {
                    getSupportFragmentManager().
                            popBackStack();

                } else {
                    handleBackButton();
                }
                return true;
            }
            // On tablets the checks run in this order, so if several layouts are visible the first
            // one listed decides the move. Each branch also hides the layouts that should not
            // show.
            if ((forgotPasswordLayout.getVisibility() == View.VISIBLE)) {
                forgotPasswordLayout.startAnimation(createSlideOutAnimation());
                forgotPasswordLayout.setVisibility(View.GONE);
                validateEncryptionLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                loginLayout.startAnimation(createSlideInAnimation());
                signupLayout.setVisibility(View.GONE);
                // Returning false reports the key as not handled even though the layout changed;
                // super.onKeyDown is not reached on this path.
                return false;
            } else if ((loginLayout.getVisibility() == View.VISIBLE)) {
                loginLayout.startAnimation(createSlideOutAnimation());
                loginLayout.setVisibility(View.GONE);
                signupLayout.setVisibility(View.VISIBLE);
                signupLayout.startAnimation(createSlideInAnimation());
                forgotPasswordLayout.setVisibility(View.GONE);
                validateEncryptionLayout.setVisibility(View.GONE);
                // On tablets the sign-up panel acts as the home panel. Back from login goes there,
                // and back from sign-up sends the task to the background.
                return true;
            } else if ((validateEncryptionLayout.getVisibility() == View.VISIBLE)) {
                validateEncryptionLayout.startAnimation(createSlideOutAnimation());
                validateEncryptionLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                loginLayout.startAnimation(createSlideInAnimation());
                // Leaving the key confirmation step clears the entered key, so it is not shown on
                // return.
                confirmPrivKeyField.setText("");
                signupLayout.setVisibility(View.GONE);
                forgotPasswordLayout.setVisibility(View.GONE);
                return false;
            } else if ((chooseEncryptionLayout.getVisibility() == View.VISIBLE)) {
                chooseEncryptionLayout.startAnimation(createSlideOutAnimation());
                chooseEncryptionLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                loginLayout.startAnimation(createSlideInAnimation());
                forgotPasswordLayout.setVisibility(View.GONE);
                validateEncryptionLayout.setVisibility(View.GONE);
                privateEncryptionKeyLayout.setVisibility(View.GONE);
                return false;
            } else if ((privateEncryptionKeyLayout.getVisibility() == View.VISIBLE)) {
                privateEncryptionKeyLayout.startAnimation(createSlideOutAnimation());
                privateEncryptionKeyLayout.setVisibility(View.GONE);
                chooseEncryptionLayout.setVisibility(View.VISIBLE);
                chooseEncryptionLayout.startAnimation(createSlideInAnimation());
                loginLayout.setVisibility(View.GONE);
                forgotPasswordLayout.setVisibility(View.GONE);
                validateEncryptionLayout.setVisibility(View.GONE);
                return false;
            } else if (signupLayout.getVisibility() == View.VISIBLE) {
                // moveTaskToBack(true) moves the whole task behind others without finishing this
                // activity.
                moveTaskToBack(true);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);

    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Keeps the visible layout's form state and running tasks across configuration changes.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        SharedPreferences prefs;

        // On phone layouts nothing is added, so the returned list is empty but never null.
        List<Object> data = new ArrayList<>();

        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");

        // Only tablet layouts save state. Only the first visible layout in this order is saved.
        if (Utility.isTabletLayout(this)) {
            prefs = this.getSharedPreferences(Utility.getPreferenceName(this.getApplicationContext()),
                    MODE_PRIVATE);
            // Each tablet path ends with the single apply below, so the panel choice is written
            // even when nothing is added to the list.
            SharedPreferences.Editor editor = prefs.edit();
            // For signup the list holds the form snapshot first, then at most one task. setupTask
            // wins over fetchTask when both exist. A task is detached before it is kept, so it
            // does not report to this instance after it is destroyed.
            if (signupLayout.getVisibility() == View.VISIBLE) {
                // For the sign-up panel, this snapshot is the first element of the list.
                BackupRecord backupRecord = new BackupRecord();
                backupRecord.email = emailField.getText().toString();
                backupRecord.email2 = emailAutoCompleteEditText
                        .getText().toString();
                backupRecord.password = passwordField.getText().toString();
                backupRecord.passwordHint = passwordField.passwordVisibility;
                backupRecord.encryptionEnabled = isEncryptionKeyRequired();
                backupRecord.confirmPassword2 = confirmEncField.getText()
                        .toString();
                backupRecord.configType = confirmEncField.passwordVisibility;
                backupRecord.confirmPassword = altPhoneField.getText()
                        .toString();
                backupRecord.confirmHint = altPhoneField.passwordVisibility;
                data.add(backupRecord);
                if (setupTask != null) {
                    // attach(null) detaches, and attach(this) in bindViews later replays a
                    // finished result.
                    setupTask.attach(null);
                    data.add(setupTask);
                } else if (fetchTask != null) {
                    fetchTask.setActivity(null);
                    data.add(fetchTask);
                }
                // LAYOUT_FALG records which layout was visible; the stored value is one of the
                // FROM_ constants.
                editor.putString(LAYOUT_FALG, FROM_SIGNUP);
            } else if (loginLayout.getVisibility() == View.VISIBLE) {
                this.getSupportFragmentManager().findFragmentByTag("dialog");
                ContactInfo contactInfo = new ContactInfo();
                if (loginUsernameField != null) {
                    // The username is trimmed and lowercased before it is kept, so the restored
                    // text may differ from what was typed.
                    contactInfo.loginUsername = loginUsernameField.getText().toString().trim().toLowerCase();
                } else {
                    contactInfo.loginUsername = "";
                }
                if (loginPasswordField != null) {
                    contactInfo.loginPassword = loginPasswordField.getText().toString();
                } else {
                    contactInfo.loginPassword = "";
                }
                contactInfo.detail = loginPasswordField.passwordVisibility;
                data.add(contactInfo);
                // loginTask is kept in place of fetchTask when present; fetchTask is detached only
                // on this path.
                if (loginTask == null) {
                    if (fetchTask != null) {
                        fetchTask.setActivity(null);
                        data.add(fetchTask);
                    }
                } else {
                    data.add(loginTask);
                }
                editor.putString(LAYOUT_FALG, FROM_LOGIN);
            } else if (forgotPasswordLayout.getVisibility() == View.VISIBLE) {
                ForgotPasswordForm forgotPasswordForm = new ForgotPasswordForm();
                // Only the answer text is saved; the field's visibility state is not.
                forgotPasswordForm.answer = answerField.getText().toString();
                data.add(forgotPasswordForm);
                // The forgot-password list has no fixed positions. Without a task, the error
                // message and the dialog flag each move up one slot. dialogShowing is boxed and
                // may be added as null.
                if (backgroundTask != null) {
                    data.add(backgroundTask);
                }
                data.add(defaultErrorMessage);
                data.add(dialogShowing);
                editor.putString(LAYOUT_FALG, FROM_FOR_PASSWORD);

            } else if (validateEncryptionLayout.getVisibility() == View.VISIBLE) {
                EncKeyState encKeyState = new EncKeyState();
                encKeyState.encKey = confirmPrivKeyField.getText().toString();
                encKeyState.keyFlag = confirmPrivKeyField.passwordVisibility;
                data.add(encKeyState);
                editor.putString(LAYOUT_FALG, FROM_LOGIN2);

            } else if (privateEncryptionKeyLayout.getVisibility() == View.VISIBLE) {
                EncryptionKeyForm encryptionKeyForm = new EncryptionKeyForm();
                encryptionKeyForm.key = encKeyField.getText().toString();
                encryptionKeyForm.keyValue = encKeyField.passwordVisibility;
                encryptionKeyForm.confirmPrivateKey = confirmKeyField.getText()
                        .toString();
                encryptionKeyForm.confirmPrivateKeyHint = confirmKeyField.passwordVisibility;
                data.add(encryptionKeyForm);
                editor.putString(LAYOUT_FALG, FROM_SETENCRYP);
            } else if (chooseEncryptionLayout.getVisibility() == View.VISIBLE) {
                editor.putString(LAYOUT_FALG, FROM_CHENCRYP);
            }
            // apply() writes to disk asynchronously; the in-memory preference value changes at
            // once.
            editor.apply();
        }

        return data;

    }

    /**
     * Scores a password from 0 to 100 and maps it to WEAK (0 to 34), GOOD (35 to 68) or STRONG (69
     * to 100). Both arguments are dereferenced, so neither may be null.
     */
    public String passwordStrength(String password, String userName) {

        int result = 0;

        // Passwords shorter than 4 characters are rated WEAK before any scoring and before the
        // username check.
        if (password.length() < 4) {
            return "WEAK";
        }

        // The comparison ignores case. The toast is shown only when there is no retained instance,
        // so a configuration change does not show it again.
        if (password.toLowerCase().equals(userName.toLowerCase())) {
            if (this.getLastCustomNonConfigurationInstance() == null) {
                Toast.makeText(getApplicationContext(),
                        R.string.ERROR_MSG_USERNAMEANDPASSWORD_SAME,
                        Toast.LENGTH_SHORT).show();
            }
            return "WEAK";
        }

        // Add points for length: 4 points per letter
        result += password.length() * 4;

        // adjust points by the repeat checks for sequence lengths 1 to 4
        result += ((stripRepeats(1, password).length() - password.length()) * 1);
        // With the line above, each term adds the length change made by stripRepeats for that
        // sequence length. A result k characters shorter takes off k points.
        result += ((stripRepeats(2, password).length() - password.length()) * 1);
        // For "aaaa", the limit-1 term takes off 3 ("a" is left) and the limit-2 term 2 ("aa"),
        // while limits 3 and 4 leave it whole. With 16 for length and 10 off for all letters, the
        // score is 1, which is WEAK.
        result += ((stripRepeats(3, password).length() - password.length()) * 1);
        result += ((stripRepeats(4, password).length() - password.length()) * 1);

        // add points for 3 or more digits in password
        Pattern digitSet = Pattern.compile("(.*[0-9].*[0-9].*[0-9].*)");
        // Three or more digits anywhere in the password, not necessarily adjacent.
        if (digitSet.matcher(password).matches()) {
            result += 5;
        }

        // add points for 2 or more symbols in password
        Pattern symbolSet = Pattern
                .compile("(.*[!,@,#,$,%,^,&,*,?,_,~].*[!,@,#,$,%,^,&,*,?,_,~].*)");
        // The commas inside this class are literal, so a comma counts as a symbol here and in the
        // two symbol checks below.
        if (symbolSet.matcher(password).matches()) {
            result += 5;
        }

        // add points if there are both upper and lower case letters
        Pattern upperLowerSet = Pattern.compile("(.*[a-z].*[A-Z].*)|(.*[A-Z].*[a-z].*)");
        // Needs one lowercase and one uppercase letter in either order; "aB" and "Ba" both match.
        if (upperLowerSet.matcher(password).matches()) {
            result += 10;
        }

        // add points if there are both letters and digits
        Pattern numbersSet = Pattern.compile("(.*[a-zA-Z].*[0-9].*)|(.*[0-9].*[a-zA-Z].*)");
        // A letter and a digit in either order, such as "a1" or "1a", earn the 15 points.
        if (numbersSet.matcher(password).matches()) {
            result += 15;
        }

        // add points if there are both symbols and digits
        Pattern prevPattern = Pattern.compile("(.*[!,@,#,$,%,^,&,*,?,_,~].*[0-9].*)|(.*[0-9].*[!,@,#,$,%,^,&,*,?,_,~].*)");
        // A symbol and a digit in either order, such as "1!" or "!1".
        if (prevPattern.matcher(password).matches()) {
            result += 15;
        }

        // add points if there are both symbols and letters
        Pattern specialSet = Pattern.compile("(.*[!,@,#,$,%,^,&,*,?,_,~].*[a-zA-Z].*)|(.*[a-zA-Z].*[!,@,#,$,%,^,&,*,?,_,~].*)");
        // A symbol and a letter in either order, such as "a!" or "!a".
        if (specialSet.matcher(password).matches()) {
            result += 15;
        }

        // subtract points if password is only letters or numbers
        if (password.matches("^[a-zA-Z]*$")
                || password.matches("\\d{0," + password.length() + "}")) {
            // Applies when the password is all letters or all digits. The digit pattern allows up
            // to the full length, so it matches only when every character is a digit.
            result -= 10;
        }

        // Clamping keeps the result within 0 to 100, so the bands below cover every value.
        if (result < 0) {
            result = 0;
        }

        if (result > 100) {
            result = 100;
        }

        // Example, where stripRepeats leaves the text unchanged: "abc123" scores 6 × 4 = 24, plus
        // 5 for three digits and 15 for letters with digits, giving 44, which is GOOD. "abcdefgh"
        // scores 32 − 10 = 22, which is WEAK.
        if (result <= 34 && result >= 0) {
            return "WEAK";
        } else if (result <= 68 && result > 34) {
            return "GOOD";
        } else {
            return "STRONG";
        }
    }

    /**
     * Signup form snapshot. configType holds confirmEncField's passwordVisibility, not a
     * configuration type.
     */
    public class BackupRecord {
        String email;
        String email2;
        String password;
        boolean encryptionEnabled;
        String confirmPassword;
        String confirmPassword2;
        String passwordHint;
        String confirmHint;
        String configType;
    }

    /**
     * Handles the login result. When it completes normally, loginTask is cleared at the end.
     */
    public void handleLoginResponse(String response) {
        try {
            // Called on the main thread by the login task's onPostExecute. The progress dialog is
            // closed first on every path.
            dismissProgressDialog();
            if (loginTask != null) {
                // configType is read before the response is checked, so it is set for failures
                // too.
                configType = loginTask.getLabel();
            }
            if (response != null
                    && response.equalsIgnoreCase("SUCCESS")) {
                SharedPreferences preferences = AppPreferences.getPreferences();
                // With two-factor authentication on, login stops here. Type "0" shows dialog 27
                // and any other type shows the TwoFa fragment. The setup below runs only without
                // two-factor.
                if (preferences.getBoolean("two_factor_authentication", false)) {
                    String type = preferences.getString("two_factor_authentication_type", "");
                    if (type.equalsIgnoreCase("0")) {
                        // Dialog 27 appears when the two-factor type is "0".
                        showDialogFragment(27);
                    } else {
                        showTwoFaFragment();
                    }
                } else {
                    String configStatus = preferences.getString("configstatus", "");
                    String confType = preferences.getString("configtype", "");
                    String encPassword = preferences.getString("encpassword", "");
                    // The stored encrypted password is saved again through Utility unless
                    // "ispvtkeyencrypted" is set.
                    if (!encPassword.equals("")) {
                        // The encrypted password is saved only when the private key is not already
                        // flagged as encrypted.
                        if (!preferences.getBoolean("ispvtkeyencrypted", false))
                            Utility.saveEncryptedPassword(getApplicationContext(), encPassword);
                    }
                    String tempPreviousUserName = preferences.getString("username", "");
                    // The previous user's folder is removed before the new account's upload
                    // starts.
                    Utility.deleteFolder(getApplicationContext(), tempPreviousUserName);
                    if (!encPassword.equalsIgnoreCase("")) {
                        encPassword = Utility.decryptPassword(getApplicationContext(), encPassword);
                    }
                    // Only a "set" configuration starts uploading; any other status shows the
                    // browser dialog. When dirty, the gallery upload opens. Otherwise camera
                    // upload is refreshed and startautoupload is stored before BackupManager is
                    // told to upload.
                    if (configStatus.equalsIgnoreCase("set")) {
                        if (confType.equalsIgnoreCase("default")) {
                            // The default type needs no key. A login that is not sharing finishes
                            // through onLoginFinished, then marks auto upload to start.
                            if (!dirty) {
                                dismissProgressDialog();
                                onLoginFinished();
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("startautoupload", true);
                                editor.apply();
                                UtilityBackupAll.setAutoCameraStatus(true);
                            } else {
                                dismissProgressDialog();
                                openUploadFromGallery();
                            }

                        } else {
                            // A non-default configuration with no saved encryption password
                            // returns to the home view instead of refreshing camera upload.
                            if (encPassword == null
                                    || encPassword.equals("")) {
                                dismissProgressDialog();
                                // resumeHomeView asks for the key: dialog 20 on phones, and the
                                // key panel on tablets.
                                resumeHomeView();
                                if (dirty) {
                                    dirty = true;
                                } else {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("startautoupload", true);
                                    editor.apply();
                                    UtilityBackupAll.setAutoCameraStatus(true);
                                }
                            } else {
                                // A private configuration with a stored key behaves like the
                                // default type.
                                if (!dirty) {
                                    dismissProgressDialog();
                                    onLoginFinished();
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("startautoupload", true);
                                    editor.apply();
                                    UtilityBackupAll.setAutoCameraStatus(true);
                                } else {
                                    dismissProgressDialog();
                                    openUploadFromGallery();
                                }
                            }
                        }
                    } else {
                        dismissProgressDialog();
                        // The status is not "set", so the encryption choice comes first.
                        showBrowserDialog();
                    }
                    // The scheduled backup is reset after every successful login without
                    // two-factor. The cached preferences are dropped and the old alarm cancelled,
                    // then the alarm is set again.
                    ScheduleDialogFragment.prefs = null;
                    cancelScheduledBackup();
                    ScheduleDialogFragment.newInstance().setAlarmManager(getApplicationContext());
                }


            } else if (accountDescription.equalsIgnoreCase("Legacy account")) {
                // This branch tests accountDescription, not the response. It clears both login
                // fields and resets the description, so the next attempt does not land here again.
                dismissProgressDialog();
                // legacyUsername holds the user_location from the login reply and becomes the
                // title of dialog 21.
                dialogTitle = legacyUsername;
                showDialogFragment(21);
                loginUsernameField.setText("");
                loginPasswordField.setText("");
                accountDescription = "";

            } else {
                dismissProgressDialog();
                if (response != null) {
                    // contains, not equals, so any reply holding this text gets the
                    // invalid-credentials toast.
                    if (response.contains("The Password field is required.")) {
                        Utility.showShortToast(getApplicationContext(),
                                "Invalid username/email or password");

                    } else if (response
                            .equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                        Utility.showShortToast(
                                getApplicationContext(),
                                "Your account is temporarily unavailable due to maintenance. We regret any inconvenience caused.");
                    } else if (response.equalsIgnoreCase("Legacy account")) {
                        //    Legacy code we are not showing any message
                    } else if (response.equalsIgnoreCase("As a security measure, we request you to reset your password by logging into IBackup website.")) {
                        // This response, matched ignoring case, opens the reset dialog instead of
                        // a toast.
                        showResetPasswordDialog();
                    } else {
                        Utility.showShortToast(getApplicationContext(),
                                response);
                    }
                } else {
                    // A null response gets the server-not-responding toast.
                    Utility.showShortToast(getApplicationContext(),
                            "Server not responding");
                }
                // Failures other than the legacy case clear the stored preferences.
                Utility.clearPreferences(getApplicationContext());
            }
            // Cleared after both success and failure handling, so a finished task is not read
            // again.
            loginTask = null;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same handling as handleLoginResponse, without the two-factor step and without reading
     * configType from loginTask.
     */
    public void handleLoginResponseFallback(String response) {
        try {
            // Called from handleOtpResult after a successful code, on the main thread.
            dismissProgressDialog();
            if (response != null
                    && response.equalsIgnoreCase("SUCCESS")) {
                SharedPreferences preferences = AppPreferences.getPreferences();
                String configStatus = preferences.getString("configstatus", "");
                String confType = preferences.getString("configtype", "");
                String encPassword = preferences.getString("encpassword", "");
                if (!encPassword.equals("")) {
                    if (!preferences.getBoolean("ispvtkeyencrypted", false))
                        Utility.saveEncryptedPassword(getApplicationContext(), encPassword);
                }
                String tempPreviousUserName = preferences.getString("username", "");
                Utility.deleteFolder(getApplicationContext(), tempPreviousUserName);
                if (!encPassword.equalsIgnoreCase("")) {
                    encPassword = Utility.decryptPassword(getApplicationContext(), encPassword);
                }
                if (configStatus.equalsIgnoreCase("set")) {
                    if (confType.equalsIgnoreCase("default")) {
                        if (!dirty) {
                            dismissProgressDialog();
                            onLoginFinished();
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("startautoupload", true);
                            editor.apply();
                            UtilityBackupAll.setAutoCameraStatus(true);
                        } else {
                            dismissProgressDialog();
                            openUploadFromGallery();
                        }

                    } else {
                        if (encPassword == null
                                || encPassword.equals("")) {
                            dismissProgressDialog();
                            resumeHomeView();
                            if (dirty) {
                                dirty = true;
                            } else {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("startautoupload", true);
                                editor.apply();
                                UtilityBackupAll.setAutoCameraStatus(true);
                            }
                        } else {
                            if (!dirty) {
                                dismissProgressDialog();
                                onLoginFinished();
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("startautoupload", true);
                                editor.apply();
                                UtilityBackupAll.setAutoCameraStatus(true);
                            } else {
                                dismissProgressDialog();
                                openUploadFromGallery();
                            }
                        }

                    }
                } else {
                    dismissProgressDialog();
                    showBrowserDialog();
                }
                // As in the main handler, the backup schedule is reset after a successful login.
                ScheduleDialogFragment.prefs = null;
                cancelScheduledBackup();
                ScheduleDialogFragment.newInstance().setAlarmManager(getApplicationContext());


            } else if (accountDescription.equalsIgnoreCase("Legacy account")) {
                dismissProgressDialog();
                dialogTitle = legacyUsername;
                showDialogFragment(21);
                loginUsernameField.setText("");
                loginPasswordField.setText("");
                accountDescription = "";

            } else {
                dismissProgressDialog();
                if (response != null) {
                    if (response.contains("The Password field is required.")) {
                        Utility.showShortToast(getApplicationContext(),
                                "Invalid username/email or password");

                    } else if (response
                            .equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
                        Utility.showShortToast(
                                getApplicationContext(),
                                "Your account is temporarily unavailable due to maintenance. We regret any inconvenience caused.");
                    } else if (response.equalsIgnoreCase("Legacy account")) {
                        //    Legacy code we are not showing any message
                    } else if (response.equalsIgnoreCase("As a security measure, we request you to reset your password by logging into IBackup website.")) {
                        showResetPasswordDialog();
                    } else {
                        Utility.showShortToast(getApplicationContext(),
                                response);
                    }
                } else {
                    Utility.showShortToast(getApplicationContext(),
                            "Server not responding");
                }
                Utility.clearPreferences(getApplicationContext());
            }
            // Cleared here too, although this path does not read the task.
            loginTask = null;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * otpResponse must not be null. On SUCCESS the fragment state is updated with true and false.
     */
    public void handleOtpResponse(String otpResponse) {
        dismissProgressDialog();
        // Compared with the same resource string that handleOtpResult uses for a lost connection.
        if(otpResponse.equalsIgnoreCase(getResources().
                getString(R.string.NO_INTERNET_CONNECTION))){
            Utility.showShortToast(this, getResources().getString(R.string.NO_INTERNET_CONNECTION));
        }
        if (otpResponse.equalsIgnoreCase("SUCCESS")) {
            Utility.showShortToast(
                    this, getResources().getString(R.string.otp_resend_message));
            updateFragmentState(true, false);
        } else {
            Utility.showShortToast(this, otpResponse);
        }
    }


    /**
     * On success the task's message is shown in a dialog. Otherwise the response is shown with the
     * "ERROR:" text removed. backgroundTask is cleared in both cases.
     */
    public void handleResetResult() {
        dismissProgressDialog();
        String response = null;
        if (backgroundTask != null) {
            response = backgroundTask.getResult();
        }
        if (response != null && response.equalsIgnoreCase("SUCCESS")) {
            dismissProgressDialog();
            // getMessage() holds the server's success text, which the task also stored in
            // defaultErrorMessage.
            showErrorDialog(backgroundTask.getMessage());

        } else {
            dismissProgressDialog();
            Utility.showLongToast(getApplicationContext(),
                    response.replace("ERROR:", ""));

        }
        backgroundTask = null;
    }

    /**
     * fetchTask must be non-null here. On success, dirty chooses gallery upload over refreshing
     * camera upload. On failure the home view returns and the result is shown as a toast.
     */
    public void handleSignupResult() {
        dismissProgressDialog();
        // The result is "SUCCESS", "ERROR", an error message or "" from validatePrivateKey.
        String result = fetchTask.getResult();
        if (result != null && result.equalsIgnoreCase("SUCCESS")) {
            if (dirty) {
                openUploadFromGallery();
            } else {
                onLoginFinished();
            }
        } else {
            resumeHomeView();
            Utility.showShortToast(getApplicationContext(), result);

        }
        fetchTask = null;
    }

	/**
	 * Forgotten-password task. onPreExecute shows dialog 19, doInBackground posts the name and
	 * type through requestPasswordReset, and onPostExecute calls handleResetResult on the attached
	 * activity, if there is one.
	 */
	private class ForgotPasswordTask extends AsyncTask<String, Void, Void> {

		HomescreenActivity activity;
		private String message = "";
		private String result;
		/**
		 * false from onPreExecute on, and true once onPostExecute runs.
		 */
		private boolean done;

		ForgotPasswordTask(HomescreenActivity activity) {
			this.activity = activity;
		}

		/**
		 * Builds the form body, posts it over HTTPS and returns the response stream, unzipped when
		 * the server says gzip. A certificate setup failure leaves as an IOException with the
		 * certificate message.
		 */
		private InputStream openForgotStream(final String url, final String name,
				final String type, final String pvtkey) throws IOException {

			InputStream is = null;

			try {
				String content = "";
				String keyvalue = "";
				if(pvtkey != null){
					keyvalue = pvtkey;
				}

				// Any type other than "user" (case ignored) is sent as emailid. For example, name
				// "a b" with type "user" gives "username=a+b".
				if(type.equalsIgnoreCase("user"))
					content = "username=" + URLEncoder.encode(name, "UTF-8");
				else
					content = "emailid=" + URLEncoder.encode(name, "UTF-8");

				// pvtkey is sent only when a non-empty key was given; a null key counts as empty.
				if(!keyvalue.equals(""))
					content = content + "&" + "pvtkey=" + URLEncoder.encode(keyvalue, "UTF-8");

				URL urlObject = new URL(url);
				HttpsURLConnection httpConnection = (HttpsURLConnection) urlObject.openConnection();
				try {
					// The same four certificate failures as in the other helpers, each rethrown
					// with the certificate message, which this helper keeps.
					httpConnection.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
				} catch (final CertificateException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final NoSuchAlgorithmException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final KeyStoreException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final KeyManagementException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				}
				httpConnection.setRequestMethod("POST");
				httpConnection.setRequestProperty("Accept-Encoding", "gzip");
				httpConnection.setRequestProperty("User-Agent","IBackup-Android("
								+ Utility.getVersionName(HomescreenActivity.this) + ")");
				httpConnection.setUseCaches(false);
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(httpConnection
						.getOutputStream());
				// writeBytes keeps only the low byte of each char, which is enough because the
				// encoded body is ASCII.
				wr.writeBytes(content);
				wr.flush();
				wr.close();
				is = httpConnection.getInputStream();
				// getInputStream above throws for an HTTP error status, and that IOException is
				// rethrown unchanged.
				String contentencoding = httpConnection.getContentEncoding();
				if (contentencoding != null) {
					if (contentencoding.equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}
				}
			} catch (ClientProtocolException e) {
				String error = e.getMessage();
				throw new ClientProtocolException(error);
			} catch (IOException e) {
				throw e;
			}

			return is;
		}

		/**
		 * Returns "SUCCESS" (and stores the server's success text as the message), the server's
		 * error text, the certificate message when the certificate setup fails, or "No Internet
		 * Connection" when the body is blank or anything else throws.
		 */
		private String requestPasswordReset(final String name, final String type) {

			String status = "";
			InputStream is = null;
			ByteArrayOutputStream baos = null;

			// Default outcome, kept for a blank reply and for any exception other than the
			// certificate one.
			status = "No Internet Connection";

			// The stored encrypted password is decrypted only when present and is sent as pvtkey.
			String loginpassword = AppPreferences.getPreferences().getString("encpassword", "");
			// Retrieving the password key value
			if(loginpassword != null && !loginpassword.equalsIgnoreCase("")) {
				loginpassword = Utility.decryptPassword(getApplicationContext(), loginpassword);
			}

			try {
				is = openForgotStream("https://app.ibackup.com/qmanager/jsp/iphone_ibackup_forgotpassword.jsp", name, type, loginpassword);
				baos = new ByteArrayOutputStream();
				byte[] byteArray = new byte[1024];
				int i = 0;
				// Reads in 1024-byte chunks until read returns -1, so the whole body is buffered
				// before parsing.
				while ((i = is.read(byteArray)) >= 0) {
					baos.write(byteArray, 0, i);
				}

				// Decoded with the platform default charset.
				String responseText = new String(baos.toByteArray());

				if (responseText.trim().equals("")) {
					return status;
				}

				final XmlResponseHandler handler = new XmlResponseHandler(3, getApplicationContext());
				handler.parseString(responseText.trim());
				// equals is exact, so only "SUCCESS" in that case counts as success.
				if (handler.getResult().equals("SUCCESS")) {
					// Runs on the background thread. The activity reads defaultErrorMessage later,
					// when it builds the error dialog.
					defaultErrorMessage = handler.getSuccessMessage();
					setMessage(defaultErrorMessage);
					status = handler.getResult();
				} else {
					// Any other result becomes the handler's error text, which handleResetResult
					// shows with "ERROR:" removed.
					status = handler.getErrorMessage();
				}

				return status;

			} catch (IOException e) {
				String certMessage = getApplicationContext().getResources().getString(R.string.client_certificate_exception);
				status = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
			} catch (Exception e) {
			} finally {
				// Both streams may still be null when opening failed; this catch absorbs that.
				// Closing a ByteArrayOutputStream has no effect.
				try {
					is.close();
					baos.close();
				} catch (Exception t) {
				}
			}
			// Reached only after a caught exception; the status is the no-internet text unless the
			// certificate setup failed.
			return status;

		}

		/**
		 * Expects args[0] as the name and args[1] as the type ("user" or anything else for email).
		 * The outcome is read later through getResult.
		 */
		@Override
		protected Void doInBackground(String... args) {
			String name = args[0];
			String type = args[1];

			result = requestPasswordReset(name, type);
			return null;
		}

		public String getMessage() {
			return message;
		}

		public String getResult() {
			return result;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Runs on the main thread.
			super.onPostExecute(unused);
			done = true;
			// activity is null while detached; the result is then dropped here.
			if (activity != null)
				activity.handleResetResult();
		}

		public void setActivity(HomescreenActivity act) {
			this.activity = act;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Progress dialog 19 stays until handleResetResult dismisses it.
			showDialogFragment(19);
			done = false;
		}

	}

	/**
	 * Login task. onPreExecute shows dialog 28, doInBackground posts the credentials through
	 * login, which saves the reply to the preferences, and onPostExecute passes the result to
	 * handleLoginResponse on the attached activity.
	 */
	public class AccountTask extends BackgroundTask<String, Void, Void> {

		HomescreenActivity activity;
		private String result;
		private String androidid = "";

		AccountTask(HomescreenActivity activity) {
			this.activity = activity;
		}

		/**
		 * Posts the login form with credentials, device model and device id. Any failure is logged
		 * and rethrown as an IOException with a fixed message.
		 */
		private InputStream openLoginStream(final String url,
				final String name, final String password,
				final String accessKey) throws IOException {

			InputStream is = null;
			String content = "";

			String model = android.os.Build.MODEL;

			// Fetched again here for the android_id field, separately from the Identifier passed
			// in as accessKey.
			androidid = Utility.getPhoneState(HomescreenActivity.this);

			try {

				// The field names differ from postLoginRequest: username and password, where that
				// method sends uid and pwd.
				content = "username=" + URLEncoder.encode(name, "UTF-8") + "&password" + "=" + URLEncoder.encode(password, "UTF-8")
						+ "&" + "Identifier=" + URLEncoder.encode(accessKey, "UTF-8") + "&Type=" + URLEncoder.encode("android", "UTF-8")
						+ "&Name=" + URLEncoder.encode(model, "UTF-8") + "&calendar=" + URLEncoder.encode("yes", "UTF-8")
						+ "&android_folders=" + URLEncoder.encode("yes", "UTF-8") + "&android_id=" + androidid;

				URL urlObject = new URL(url);
				HttpsURLConnection httpConnection = (HttpsURLConnection) urlObject.openConnection();

				try {
					httpConnection.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
				} catch (final CertificateException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final NoSuchAlgorithmException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final KeyStoreException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				} catch (final KeyManagementException exception) {
					throw new IOException(getApplicationContext()
							.getResources().getString(
									R.string.client_certificate_exception));
				}

				httpConnection.setRequestMethod("POST");
				httpConnection.setRequestProperty("Accept-Encoding", "gzip");
				httpConnection.setRequestProperty("User-Agent",
						"IBackup-Android(" + Utility.getVersionName(HomescreenActivity.this) + ")");
				httpConnection.setUseCaches(false);
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(
						httpConnection.getOutputStream());
				wr.writeBytes(content);
				wr.flush();
				wr.close();
				// Forces the request to be sent and the status line read. getInputStream then
				// throws for an error status, which surfaces as "Operation failed.Try again."
				httpConnection.getResponseCode();

				is = httpConnection.getInputStream();
				String contentencoding = httpConnection.getContentEncoding();
				if (contentencoding != null) {
					if (contentencoding.equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}
				}
			} catch (ClientProtocolException e) {
				// ClientProtocolException is an IOException subclass, so this catch must stay
				// ahead of the IOException one.
				Logger.log(HomescreenActivity.this, "Login ClientProtocolException :: " + Utility.getStackTraceString(e));
				throw new ClientProtocolException(e.getMessage());
			} catch (IOException e) {
				Logger.log(HomescreenActivity.this, "Login IOException :: " + Utility.getStackTraceString(e));
				throw new IOException("Operation failed.Try again.");
			} catch (Exception e) {
				// Non-IO failures, such as a malformed URL cast or a runtime error, are reported
				// as no connection.
				Logger.log(HomescreenActivity.this, "Login Exception  :: " + Utility.getStackTraceString(e));
				throw new IOException("No Internet Connection");
			}

			return is;
		}

        private String androidId = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialogFragment(28);
        }

        /**
         * Logs in, stores the account fields and the device list, and returns "SUCCESS", "Legacy
         * account", the reply JSON for a failed legacy login, or an error text. It runs on the
         * background thread.
         */
        private String login(String username, String password) {
            String result = "";
            ByteArrayOutputStream byteArrayOutputStream =null;
            InputStream inputStream = null;
            // Sent as Identifier, and used below to find this device's entry in the reply.
            String deviceId = Utility.getPhoneState(getApplicationContext());
            try{
                // The login address is fixed; later requests use the servername saved from this
                // reply.
                inputStream = openLoginStream("https://app.service.example/appjsp/EVSLogin.jsp", username, password, deviceId);
                byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bufferLength;
                SharedPreferences preferences = AppPreferences.getPreferences();
                SharedPreferences.Editor editor = preferences.edit();

                while ((  bufferLength = inputStream.read(buffer)) >= 0){
                    byteArrayOutputStream.write(buffer, 0, bufferLength);
                }
                byte[] postJSON = byteArrayOutputStream.toByteArray();
                // Decoded with the platform default charset. A reply that is not JSON throws and
                // becomes the retry message.
                String postJSONString = new String(postJSON);
                JSONObject jsonOutputObject = new JSONObject(postJSONString);
                // "res" is required; a reply without it throws and returns the retry message.
                String res = jsonOutputObject.getString("res");
                if(!res.equalsIgnoreCase("SUCCESS")){
                    accountDescription = jsonOutputObject.getString("desc");
                    /** checking whether this is a legacy account
                     */
                    String description = "";
                    // Returns the raw JSON, which handleLoginResponse does not treat as SUCCESS.
                    // Because accountDescription is "Legacy account", that handler shows dialog 21
                    // with legacyUsername as the title.
                    if ("FAIL".equalsIgnoreCase(res) && "Legacy account".equalsIgnoreCase(accountDescription)) {
                        Logger.log(HomescreenActivity.this,"Login Error Response Legacy account -> "+res);
                        legacyUsername = jsonOutputObject.getString("user_location");
                        authToken = fetchToken(username, password, legacyUsername);
                        return postJSONString;
                    }
                    try{
                        description = jsonOutputObject.getString("desc");
                        Logger.log(HomescreenActivity.this,"Login Error Response -> "+description);
                    }
                    catch(Exception exp){
                        description = "Server not responding";
                    }
                    // The description becomes the result, which handleLoginResponse shows as a
                    // toast.
                    return description;
                }
                if(res.equalsIgnoreCase("SUCCESS")){
                    Logger.log(HomescreenActivity.this,"Login Response -> "+res);

                    // accounts with two-factor authentication details only store them and end the login here
                    if (jsonOutputObject.has("is2FAEnabled")){
                        String provider = "";
                        // The password and username are kept for resendOtp, which reads "password"
                        // and "username_2FA".
                        editor.putString("password",password);
                        editor.putString("username_2FA", username);


                        if (jsonOutputObject.has("2f_type")) {
                            provider = jsonOutputObject.getString("2f_type");
                            editor.putString("two_factor_authentication_type", provider);
                        }
                        if (jsonOutputObject.has("user_location")) {
                            String temp = jsonOutputObject.getString("user_location");
                            editor.putString("two_factor_authentication_user_location_domain", temp.startsWith("www") ? temp.replace("www", "app") : temp);
                        }

                        if (jsonOutputObject.has("email")) {
                            editor.putString("two_factor_authentication_type_email_address", jsonOutputObject.getString("email"));
                        }
                        if (jsonOutputObject.has("phone")) {
                            editor.putString("two_factor_authentication_type_mobile_number", jsonOutputObject.getString("phone"));
                        }
                        // Only "true", ignoring case, turns two-factor on. Any other value marks
                        // the login as already validated.
                        if (jsonOutputObject.getString("is2FAEnabled").equalsIgnoreCase("true")) {
                            editor.putBoolean("two_factor_authentication", true);

                        } else {
                            editor.putBoolean("two_factor_authentication", false);
                            editor.putBoolean("two_factor_auth_validated", true);
                        }
                        editor.apply();
                        // Returns "SUCCESS", so handleLoginResponse checks
                        // "two_factor_authentication" to choose between the verification step and
                        // finishing the login.
                        return res;
                    } else {
                        // two-factor authentication disabled, basic validation counts as validated
                        editor.putBoolean("two_factor_authentication", false);
                        editor.putBoolean("two_factor_auth_validated", true);
                        editor.apply();
                    }

                    // Stores the whole login reply under "devicelist".
                    saveDeviceList(postJSONString);

                    if (jsonOutputObject.has("configtype")) {
                        editor.putString("configtype", jsonOutputObject.getString("configtype"));
                    }
                    else {
                        editor.putString("configtype", "");
                    }

                    // getString throws when a key is missing, and the retry message is returned;
                    // unlike sign-up, plantype is required here. The puts since the earlier
                    // apply() are then not written, while the two-factor flags and the saved reply
                    // stay stored.
                    editor.putString("configstatus", jsonOutputObject.getString("configstatus"));

                    editor.putString("encstatus", jsonOutputObject.getString("encstatus"));

                    editor.putString("acctype", jsonOutputObject.getString("acctype"));

                    editor.putString("accounttype", jsonOutputObject.getString("accounttype"));

                    editor.putString("plantype", jsonOutputObject.getString("plantype"));

                    editor.putString("servername", jsonOutputObject.getString("servername"));

                    editor.putString("username", jsonOutputObject.getString("username"));

                    if (jsonOutputObject.has("user_location")) {
                        String temp = jsonOutputObject.getString("user_location");
                        editor.putString("user_location", temp.startsWith("www") ? temp.replace("www", "app") : temp);
                    }

                    if (jsonOutputObject.has("firstname")) {
                        editor.putString("firstname", jsonOutputObject.getString("firstname"));
                    }
                    else {
                        editor.putString("firstname", "");
                    }
                    if (jsonOutputObject.has("lastname")) {
                        editor.putString("lastname", jsonOutputObject.getString("lastname"));
                    }
                    else {
                        editor.putString("lastname", "");
                    }
                    if (jsonOutputObject.has("emailid")) {
                        editor.putString("emailid", jsonOutputObject.getString("emailid"));
                    }
                    else {
                        editor.putString("emailid", "");
                    }

                    editor.putString("password", password);

                    editor.putBoolean("isbackup", false);

                    editor.putBoolean("isbackupallfrag", false);

                    editor.putString("accountCreation_date", jsonOutputObject.getString("accountCreation_date"));

                    editor.putString("totalquota", jsonOutputObject.getString("totalquota"));

                    editor.putString("usedquota", jsonOutputObject.getString("usedquota"));

                    editor.putString("optionid", jsonOutputObject.getString("optionid"));

                    if (jsonOutputObject.has("new_backup_approach_android")) {
                        editor.putString("new_backup_approach_android", jsonOutputObject.getString("new_backup_approach_android"));
                    }
                    editor.putString("new_backup_approach_date", jsonOutputObject.getString("new_backup_approach_date"));

                    editor.putString("enddate", jsonOutputObject.getString("enddate"));

                    editor.apply();


                    // The device cache is replaced only when the reply includes "devices".
                    ArrayList<Hashtable<String, String>> deviceCacheList = new ArrayList<>();
                    Hashtable<String, String> table = null;

                    if (jsonOutputObject.has("devices")) {
                        JSONObject tempObj = jsonOutputObject.getJSONObject("devices");

                        JSONArray devicesArray = tempObj.names();

                        for(int j = 0; devicesArray != null && j < devicesArray.length(); j++){

                            table = new Hashtable<>();
                            JSONObject obj = tempObj.getJSONObject(devicesArray.getString(j));
                            String dName = obj.getString("Name");
                            String dType = obj.getString("Type");
                            String androidId;
                            try{
                                // A missing adid becomes "NA", and a failed read becomes "".
                                if(obj.has("adid")){
                                    androidId = obj.getString("adid");
                                }
                                else {
                                    androidId = "NA";
                                }
                            }
                            catch (Exception exception){
                                androidId = "";
                                exception.printStackTrace();
                            }
                            String dRefFolder = obj.getString("ReferencingFolder");
                            String dId = obj.getString("Identifier");

                            String backupTime = "";
                            if(dType.equalsIgnoreCase("FACEBOOK") && obj.has("BackupTime")){
                                backupTime = obj.getString("BackupTime");
                            }
                            String fbStatus = "";
                            if(dType.equalsIgnoreCase("FACEBOOK") && obj.has("FBStatus")){
                                fbStatus = obj.getString("FBStatus");
                            }

                            // entry that belongs to this device
                            if (androidId.equals(deviceId) || dRefFolder.contains(deviceId)){
                                Logger.log(HomescreenActivity.this," login parse response for EVS users aId  = "+androidId+" device_id =  " + deviceId);

                                editor.putString("evsidentifier", dId);
                                if (obj.has("isEmpty")) {
                                    if (obj.getString("isEmpty").equalsIgnoreCase("true")) {
                                        checked = true;
                                        editor.putBoolean("isaccountempty", true);
                                        editor.putBoolean("isbackup", false);
                                    } else {
                                        checked = false;
                                        editor.putBoolean("isaccountempty", false);
                                        editor.putBoolean("isbackup", true);
                                    }
                                } else {
                                    checked = false;
                                    editor.putBoolean("isaccountempty", false);
                                    editor.putBoolean("isbackup", true);
                                }
                                // The first apply writes the device flags, and the second writes
                                // the advertising id.
                                editor.apply();
                                editor.putString("advertising_id", androidId);
                                editor.apply();
                            }

                            // An Identifier exactly equal to the device identifier sets checked
                            // and isbackup again in the same way, after the test above.
                            if(dId.equals(deviceId)){
                                if (obj.has("isEmpty")) {
                                    if (obj.getString("isEmpty").equalsIgnoreCase("true")) {
                                        checked = true;
                                        editor.putBoolean("isbackup", false);
                                    } else {
                                        checked = false;
                                        editor.putBoolean("isbackup", true);
                                    }
                                    editor.apply();
                                } else {
                                    checked = false;
                                    editor.putBoolean("isbackup", true);
                                    editor.apply();
                                }
                            }
                            table.put("Name", dName);
                            table.put("Type", dType);
                            table.put("ReferencingFolder", dRefFolder);
                            table.put("Identifier", dId);
                            // Each entry also records its adid, or "NA" when none was sent.
                            table.put("AdvertisingID", androidId);
                            if(dType.equalsIgnoreCase("FACEBOOK")){
                                table.put("BackupTime", backupTime);
                                table.put("FBStatus", fbStatus);
                            }

                            deviceCacheList.add(table);
                        }

                        DeviceListCache.setDevices(deviceCacheList);
                    }

                    SharedPreferences sharedPreferences = getSharedPreferences(Utility.getPreferenceName(HomescreenActivity.this), MODE_PRIVATE);
                    SharedPreferences.Editor uploadEditor = sharedPreferences.edit();
                    String uploadMethod = sharedPreferences.getString("UploadMethod", "");
                    // uploadquality defaults to "good" when it has never been set.
                    if (sharedPreferences.getString("uploadquality", null) == null)
                        uploadEditor.putString("uploadquality", "good");
                    // A first run defaults to Wi-Fi uploads with camera upload off.
                    if (uploadMethod != null && uploadMethod.equalsIgnoreCase("")) {
                        uploadEditor.putString("UploadMethod", "wifi");
                        saveAutoCameraUpload(false);
                    }
                    uploadEditor.apply();
                    String accountType = preferences.getString("acctype", "");

                    // Only an "Evs" account type, in any case, counts as a normal login.
                    if(accountType.equalsIgnoreCase("Evs")){
                        result = "SUCCESS";
                    }
                    else{
                        // clear() removes every value in AppPreferences on commit, including those
                        // applied above, before the legacy token is fetched.
                        editor.clear();
                        editor.commit();
                        legacyUsername = jsonOutputObject.getString("user_location");
                        authToken = fetchToken(username, password, legacyUsername);
                        accountDescription = "Legacy account";
                        result = accountDescription;
                    }
                    // setBackupRunning(false) runs only for an EVS success.
                    if (result.equalsIgnoreCase("SUCCESS")) {
                        Utility.setBackupRunning(false);

                    }

                }
            }
            catch(ClientProtocolException protocolException){
                Logger.log(HomescreenActivity.this,"Exception in Login Task -> "+ Utility.getStackTraceString(protocolException));
                // A ClientProtocolException is reported as the protocol message, with its trailing
                // space.
                result = "Protocol not working(401 Unauthorised.) ";
            }
            catch (IOException ioException){
                Logger.log(HomescreenActivity.this,"Exception in Login Task 1-> "+Utility.getStackTraceString(ioException));
                result = "Operation failed.Try again.";
            } catch (Exception exception){
                Logger.log(HomescreenActivity.this,"Exception in Login Task 2-> "+Utility.getStackTraceString(exception));
                result = "Operation failed.Try again.";
            }
            finally{
                try{
                    // Either stream is still null after an early failure; the exception from close
                    // is caught below.
                    inputStream.close();
                    byteArrayOutputStream.close();
                }
                catch(Exception exception){}
            }

            return result;
        }

		@Override
		protected Void doInBackground(String... params) {
		   // At least two arguments are required, passed in order to authenticate. Fewer throws
		   // ArrayIndexOutOfBoundsException.
		   result = login(params[0], params[1]);
		   return null; 
		}

		/**
		 * Its value is read into configType by handleLoginResponse.
		 */
		public String getLabel() {

			return androidId;
		}

		@Override
		protected void onPostExecute(Void unused) {
         super.onPostExecute(unused);
         if (activity != null) {
				// Unlike the key lookup, the login result is handed over directly, including a
				// null result.
				activity.handleLoginResponse(result);			
			}
		}
		
		public void setActivity(HomescreenActivity activityValue) {
			this.activity = activityValue;
		}
	}

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each call site, T is inferred as an unchecked exception type, so a checked throwable
        // passes without a throws clause. Callers write "throw rethrow(x)" so the compiler sees
        // that path end.
        throw (T) thrown;
    }
}
