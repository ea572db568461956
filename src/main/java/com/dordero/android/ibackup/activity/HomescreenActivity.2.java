package com.dordero.android.ibackup.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;

import app.verification.TwoStepVerificationFragment;
import app.backup.BackgroundTask;
import app.backup.AppPreferences;
import app.backup.Utility;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Login screen that also hosts signup, forgot-password and private-key entry. Form text and
 * running tasks survive a configuration change through the list from
 * getLastCustomNonConfigurationInstance.
 */
public class HomescreenActivity extends AppCompatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener {
    private Dialog dialog;

    private TextView headerText;

    private Button loginButton;
    private Button continueButton;

    private Button getPasswordButton;

    private LinearLayout loginLayout;
    private RelativeLayout signupLayout;


    private ArrayList<String> uploadPaths;
    private boolean dirty;
    private boolean busy;
    private boolean started;
    private boolean completed;

    public ClearableEditText encKeyField2;

    private ClearableEditText loginUsernameField;

    private ClearableEditText loginPasswordField;

    private ClearableEditText answerField;

    private ClearableEditText confirmPrivKeyField;


    private AccountTask loginTask;

    private LookupTask fetchTask;

    private String loginUsername;

    private String authToken;

    private String password;

    private String currentValue;
    private String lastUser;
    private LinearLayout forgotPasswordLayout;

    private TextWatcher inputTextWatcher;

    /**
     * The snapshot classes below are put into the retained list and read back by instanceof when
     * views are rebuilt.
     */
    public class ForgotPasswordForm {
        String answer;
    }

    public class ContactInfo {
        String loginUsername;
        String loginPassword;
        String detail;
    }

    public class EncKeyState {
        String encKey;
        String keyFlag;
    }

    /**
     * Matches only lowercase letters, digits and underscore over the whole string. "user_1"
     * matches, "User" does not, and "" matches because of the *.
     */
    private static final Pattern LOWERCASE_NAME_PATTERN = Pattern
            .compile("^[a-z0-9\\_]*$");


    private Pattern passwordPattern;


    private boolean autoLoginEnabled;
    private String configType;

    private String defaultErrorMessage;
    private TextView forgotPasswordText;



    private TextView detailText;

    private ForgotPasswordTask backgroundTask;

    /**
     * Holds its activity so it can be re-pointed with setActivity after recreation. While
     * detached, activity may be null and the result is dropped.
     */
    private class LookupTask extends BackgroundTask<String, Void, Void> {
        HomescreenActivity activity;
        private String result;

        LookupTask(HomescreenActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            showDialogFragment(19);
        }

        @Override
        protected Void doInBackground(String... args) {

            // args[0] is required. The result is read through getResult once onPostExecute has
            // run.
            result = validatePrivateKey(args[0]);

            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (activity != null) {
                activity.handleSignupResult();
            }
        }

        public void setActivity(HomescreenActivity activity) {
            this.activity = activity;
        }

    }

    private InputStream postLoginRequest(String postURL, String username, String pwd, String encKey) {
        // checked exceptions are passed on to the caller unchanged
        try {
            InputStream inputStream = null;
            Context ctx = getApplicationContext();
            String PhoneIdentifier = Utility.getPhoneState(ctx);
            String PhoneName = Build.MODEL;
            String charset = "UTF-8";
            try {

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
            throw sneakyThrow(undeclared);
        }
    }

    private void initPrivateKeyField() {

        confirmPrivKeyField = (ClearableEditText) findViewById(R.id.confirm_priv_key);
        confirmPrivKeyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {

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
                    confirmPrivKeyField.visibilityState = state.keyFlag;
                    confirmPrivKeyField.setPasswordVisibility(state.keyFlag);
                }
            }
        }
    }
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
                throw new IOException("No Internet Connection");
            }
            return inputStream;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }
    private void updateFragmentState(boolean pause, boolean reset) {
        // Requires a TwoStepVerificationFragment at R.id.fragment. If none is found, this throws.
        TwoStepVerificationFragment mFragment= (TwoStepVerificationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        mFragment.startTimer(pause, reset);
    }

    private void initPasswordField() {

        answerField = (ClearableEditText) findViewById(R.id.id_getpassword);
        getPasswordButton = (Button) findViewById(R.id.id_getpassword_button);
        getPasswordButton.setOnClickListener(this);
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
        List<Object> list = (List<Object>) getLastCustomNonConfigurationInstance();

        if (list != null) {

            for (int i = 0; i < list.size(); i++) {
                Object object = list.get(i);
                if (object instanceof ForgotPasswordForm) {
                    ForgotPasswordForm form = (ForgotPasswordForm) object;
                    answerField.setText(form.answer);
                } else if (object instanceof ForgotPasswordTask) {
                    backgroundTask = (ForgotPasswordTask) object;
                    backgroundTask.setActivity(this);
                } else if (object instanceof String) {
                    String errorMessage = (String) object;
                    // An empty saved message leaves defaultErrorMessage as it was.
                    if (!errorMessage.equalsIgnoreCase("")) {
                        defaultErrorMessage = errorMessage;
                    }
                } else if (object instanceof Boolean) {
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
        answerField.requestFocus();
    }



    private boolean matchesValidPattern(String s) {
        // matches() requires the whole string to fit the pattern. passwordPattern must be set
        // before this is called.
        Matcher matcher = passwordPattern.matcher(s);
        return matcher.matches();
    }

    private void initViews() {
        // Inside a tablet layout the privacy link is looked up within the login panel.
        if (loginLayout != null) {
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
        loginUsernameField.addTextWatcher(inputTextWatcher);
        loginPasswordField.addTextWatcher(inputTextWatcher);

        loginButton = (Button) findViewById(R.id.id_login_button);
        loginButton.setBackground(getResources().getDrawable(R.drawable.ripple_effect_opacity));
        // Starts disabled. The shared text watcher on both fields is what enables it.
        loginButton.setClickable(false);
        loginButton.setEnabled(false);
        loginButton.setOnClickListener(this);

        final SharedPreferences prefs = getSharedPreferences(
                Utility.getPreferenceName(HomescreenActivity.this),
                Context.MODE_PRIVATE);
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
                    loginUsernameField.setText(contactInfo.loginUsername);
                    loginPasswordField.setText(contactInfo.loginPassword);
                } else if (object instanceof AccountTask) {
                    loginTask = (AccountTask) object;
                    loginTask.setActivity(this);
                } else if (object instanceof LookupTask) {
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
                        password = Utility.decryptPassword(getApplicationContext(), password);
                    }
                    if (configValue.equalsIgnoreCase("set")) {
                        // Default encryption needs no password. Private encryption goes on only if
                        // the decrypted password is non-empty.
                        if (configTypeStr.equalsIgnoreCase("default") || (password != null && !password.equals(""))) {
                            openUploadFromGallery();
                        }else {
                            dirty = true;
                            dismissProgressDialog();
                            resumeHomeView();
                        }
                    } else {
                        // Configuration not yet set, so the browser dialog is shown instead.
                        dismissProgressDialog();
                        showBrowserDialog();
                    }
                } else {
                    finishToDashboard();
                }
            }
        }
    }
}
