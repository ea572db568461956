package com.dordero.android.ibackup.activity;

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
import app.cursor.DataSourceCursorLoader;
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

public class HomescreenActivity extends AppCompatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener {
    private static final Pattern LOWERCASE_NAME_PATTERN = Pattern.compile("^[a-z0-9\\_]*$");
    private RelativeLayout privateEncryptionKeyLayout;
    private Button setPrivateEncButton;
    private LookupTask fetchTask;
    private ClearableEditText encKeyField;
    private ClearableEditText confirmKeyField;
    private CheckTask checkTask;
    private String sourcePath;
    private String configLocation;
    private String cancelledText;
    private String failedText;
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
    private AuthTask loginTask;
    private ForgotPasswordTask forgotPasswordTask;
    private RelativeLayout chooseEncryptionLayout;
    private Button defaultEncButton;
    private Button privateEncButton;
    String logTag = HomescreenActivity.class.getSimpleName() + "::::::::::::";
    Boolean isVaultEnabled;
    String lastHost;
    private boolean dirty;
    private boolean loggedIn;
    private String authToken;
    private String loginUsername;
    private boolean shouldSavePassword;
    private String loginPassword;
    private String email;
    private boolean encryptionKeyRequired;
    private ArrayList<Parcelable> selectedParcels;
    private ArrayList<String> uploadPaths;
    private String configType;
    private boolean autoSyncEnabled;
    private boolean autoCameraSyncEnabled;
    private Hashtable<String, String> currentDevice;
    private String dupText;
    public ClearableEditText encKeyField2;
    private String dialogTitle;
    private DataSourceCursorLoader session;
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
    private String deviceName;
    private ClearableEditText answerField;
    private Button getPasswordButton;
    private Dialog dialog;
    private String accountDescription;
    private int fetchLimit;
    private Pattern passwordPattern;
    private Pattern emailPattern;
    Bundle savedState;
    private String currentValue;
    private HashMap<String, String> lookupMap;
    private HashMap<String, String> keyMap;
    private Uri sourceUri;
    boolean syncStatus;
    private TextWatcher inputTextWatcher;
    Boolean checked;

    private class LoginTask extends AsyncTask<String, Void, Void> {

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
            new Handler()
                    .post(new Runnable() {
                        public void run() {
                            HomescreenActivity.this.showDialogFragment(19);
                        }
                    });
        }

        @Override
        protected Void doInBackground(String... params) {
            this.result = HomescreenActivity.this.signUpAndSaveSettings(
                    params[2], params[3], params[4]);
            return (null);
        }

        @Override
        protected void onPostExecute(Void unused) {
            this.finished = true;
            this.notifyActivity();
        }

        private void notifyActivity() {
            if (this.activity != null) {
                this.activity.onRegistrationDone();
            }
        }

        private void attach(HomescreenActivity activity) {
            this.activity = activity;

            if (this.finished) {
                this.notifyActivity();
            }
        }
    }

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
        this.passwordPattern = Pattern.compile("^[a-zA-Z0-9_!@#$%^&*\\-+=()<>/,{}\\[\\]~`';?.\"|]*$");
        this.emailPattern = Pattern.compile("[a-zA-Z0-9+._%\\-+]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
        this.savedState = null;
        this.currentValue = null;
        this.lookupMap = new HashMap<>();
        this.keyMap = new HashMap<>();
        this.sourceUri = null;
        this.syncStatus = false;
        this.inputTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                HomescreenActivity.this.updateLoginButton();
            }
        };
        this.checked = Boolean.FALSE;
    }

    private void cancelScheduledBackup() {
        AlarmManager manager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this.getApplicationContext(), ScheduleBroadcastReciever.class);
        PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(), 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);

        if (manager != null) {
            manager.cancel(pendingIntent);
        }
    }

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

    private String loadCredentials() {
        SharedPreferences preferences;

        preferences = AppPreferences.getPreferences();
        preferences.getString("username", "");
        preferences.getString("password", "");
        preferences.getString("encpassword", "");

        return ("");
    }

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

                        params = "uid=" + URLEncoder.encode(username, "UTF-8")
                                + "&pwd=" + URLEncoder.encode(password, "UTF-8");
                        params += "&enctype=" + URLEncoder.encode(encryptionType, "UTF-8");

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

        layoutParams.setMargins(0, (isLargeDevice ? 100 : 50), 0, 0);
        textView.setLayoutParams(layoutParams);
    }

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

                        params = new String[]{
                                ""
                        };
                        prefs = AppPreferences.getPreferences();
                        editor = prefs.edit();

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
                        HomescreenActivity.this.chooseEncryptionLayout.startAnimation(HomescreenActivity.this.createSlideOutAnimation());
                        HomescreenActivity.this.chooseEncryptionLayout.setVisibility(View.GONE);

                        HomescreenActivity.this.privateEncryptionKeyLayout.setVisibility(View.VISIBLE);
                        HomescreenActivity.this.privateEncryptionKeyLayout.startAnimation(HomescreenActivity.this.createSlideInAnimation());
                    }
                });
    }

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
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.id_layout_login);
        deviceDataLayout.setLayoutParams(layoutParams);
        layoutParams = new LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, 20, 0, 0);
        textView.setLayoutParams(layoutParams);
    }

    private void bindPrivateKeyFields() {
        this.encKeyField = (ClearableEditText) this.findViewById(R.id.id_enter_private_key);
        this.confirmKeyField = (ClearableEditText) this.findViewById(R.id.id_confirm_private_key);

        this.confirmKeyField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    public boolean onEditorAction(TextView view, int actionId,
                                                  KeyEvent event) {
                        boolean isLoginAction;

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
                        this.encKeyField.applyPasswordVisibility(this.encKeyField.passwordVisibility = customData.keyValue);
                        this.confirmKeyField.setText(customData.confirmPrivateKey);
                        this.confirmKeyField.applyPasswordVisibility(this.confirmKeyField.passwordVisibility = customData.confirmPrivateKeyHint);
                    }
                }
            }
        }
    }

    private class CheckTask extends BackgroundTask<String, Void, Void> {

        private String result = "";
        private boolean done;

        public String getResult() {
            return this.result;
        }

        @Override
        protected void onPreExecute() {
            HomescreenActivity.this.showDialog(7);
        }

        @Override
        protected Void doInBackground(String... params) {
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

    public class EncryptionKeyForm {
        String key;
        String keyValue;
        String confirmPrivateKey;
        String confirmPrivateKeyHint;
    }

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

        public void setActivity(HomescreenActivity activity1) {
            this.activity = activity1;
        }
    }
}
