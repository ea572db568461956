package com.dordero.android.ibackup.activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import com.dordero.android.ibackup.activity.util.ClearableAutoCompleteEditText;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class HomescreenActivity extends AppCompatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        CompoundButton.OnCheckedChangeListener {

    private LinearLayout loginLayout;
    private LinearLayout forgotPasswordLayout;
    private TextView headerText;
    private ClearableEditText emailField;
    private ClearableAutoCompleteEditText emailAutoCompleteEditText;
    private ClearableEditText passwordField;
    private ClearableEditText confirmEncField;
    private ClearableEditText altPhoneField;
    private ClearableEditText encKeyField;
    private ClearableEditText confirmKeyField;
    private ClearableEditText loginUsernameField;
    private ClearableEditText loginPasswordField;
    private TextView strengthText;
    private LinearLayout bottomLayout;
    private SwitchCompat autoCameraSwitch;
    private ImageButton infoButton;
    private Button nextButton;
    private Pattern PASSWORD_PATTERN;
    /**
     * Only lowercase ASCII letters, digits and underscore are allowed. The * also accepts the
     * empty string.
     */
    private static final Pattern LOWERCASE_NAME_PATTERN = Pattern.compile("^[a-z0-9\\_]*$");
    private TextView emptyText;

    private HashMap<String, String> errorCache;
    private ImageView leftArrowImage;
    private ImageView rightArrowImage;
    private ImageView deviceIcon;
    private ImageView cloudIcon;
    private ImageView checkIcon;
    private RelativeLayout loginLayout2, signupLayout;

    private Pattern passwordPattern;


    Bundle savedState;
    private String authToken;
    private boolean checked, busy;
    String lastHost;
    Boolean enabled;
    private HashMap<String, String> lookupMap;
    private ArrayAdapter<String> deviceAdapter;
    private ArrayList<Hashtable<String, String>> deviceEntries;

    /**
     * Holds field text across a configuration change; bindViews() copies it back into the fields.
     */
    public class BackupRecord {
        String email;
        String password, confirmPassword;
        String email2, confirmPassword2;
        String confirmHint, passwordHint;
        boolean encryptionEnabled;

        String configType;
    }

    private boolean busy2;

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
        autoCameraSwitch.setOnCheckedChangeListener(this);
        infoButton = (ImageButton) findViewById(R.id.info);
        infoButton.setOnClickListener(this);
        bottomLayout = (LinearLayout) findViewById(R.id.passwordstrengthlayout);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    performSignup();
                    return true;
                }
                return false;

            }

        });
        ((ImageButton) findViewById(R.id.info)).setOnClickListener(this);
        emailAutoCompleteEditText.setListToPopuplate(deviceAdapter);

        // The strength meter starts hidden and neutral until the password field has text.
        bottomLayout.setVisibility(View.GONE);
        leftArrowImage = (ImageView) findViewById(R.id.view1);
        rightArrowImage = (ImageView) findViewById(R.id.view2);
        deviceIcon = (ImageView) findViewById(R.id.view3);
        cloudIcon = (ImageView) findViewById(R.id.view4);
        checkIcon = (ImageView) findViewById(R.id.view5);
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
        passwordField.addTextWatcher(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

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


    private boolean isValidEmail(String email) {
        // Matches the whole string against PASSWORD_PATTERN, which must be assigned before the
        // first call.
        return PASSWORD_PATTERN.matcher(email).matches();
    }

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

    private boolean isValidUsername(String email) {
        return LOWERCASE_NAME_PATTERN.matcher(email).matches();
    }

    private void showBrowserDialog() {
        ShareDialogFragment addNew = new ShareDialogFragment();
        Bundle b = new Bundle();
        // The dialog receives lastHost under "shareid" and is marked as opened from the browser.
        b.putString("shareid", lastHost);
        b.putBoolean("isfrombrowser", true);
        addNew.b2(b);
        addNew.A2(getSupportFragmentManager(), "dialog");

    }

    private void showConfirmFields() {
        setEncryptionKeyRequired(true);
        altPhoneField.requestFocus();
        altPhoneField.setVisibility(View.VISIBLE);
        confirmEncField.setVisibility(View.VISIBLE);
    }

    private class LoginTask extends AsyncTask<String, Void, Void> {
        private String result = "";
        private HomescreenActivity activity;
        private boolean finished;

        private LoginTask(HomescreenActivity activity) {

            this.activity = activity;
        }

        private void notifyActivity() {
            // activity is null while detached; the result is then delivered on the next attach().
            if (activity != null) {
                activity.onRegistrationDone();
            }
        }

        /**
         * Rebinds the task to a recreated activity. If the work finished while no activity was
         * attached, the result is delivered now, so it is not lost across a configuration change.
         */
        private void attach(HomescreenActivity activity) {
            this.activity = activity;
            if (finished) {
                notifyActivity();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // Only params[2], params[3] and params[4] are read, so callers must pass at least five
            // values.
            result = signUpAndSaveSettings(params[2], params[3], params[4]);

            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void r) {
            // The flag is set before notifying, so a later attach() also sees the task as
            // finished.
            finished = true;
            notifyActivity();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The Handler belongs to the thread running onPreExecute. Posting defers the dialog
            // until after onPreExecute returns.
            new Handler().post(new Runnable() {
                //dialog should be shown in MainLooper
                public void run() {
                    showDialogFragment(19);
                }
            });

        }


    }

    private class CheckTask extends BackgroundTask<String, Void, Void> {
        private String result = "";
        private boolean done;

        @Override
        protected void onPreExecute() {
            showDialog(7);
        }

        @Override
        protected Void doInBackground(String... params) {

            result = configureAccount(params[0]);
            return null;
        }


        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void r) {
            done = true;
            // Runs on the main thread once configureAccount() has produced the result.
            finishConfig();
        }

        private void finishConfig() {
            checkSignupResult();
        }

    }

    private AccountTask loginTask;
    private LoginTask setupTask;
    private LookupTask fetchTask;
    private CheckTask checkTask;


    private class LookupTask extends BackgroundTask<String, Void, Void> {
        HomescreenActivity activity;
        private String result;


        LookupTask(HomescreenActivity activity) {

            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialogFragment(19);
        }

        @Override
        protected Void doInBackground(String... params) {
            result = validatePrivateKey(params[0]);
            return null;
        }

        public String getResult() {

            return result;
        }

        @Override
        protected void onPostExecute(Void r) {
            super.onPostExecute(r);
            // No activity is notified while detached; setActivity() rebinds after a configuration
            // change.
            if (activity != null) {
                activity.handleSignupResult();
            }
        }

        public void setActivity(HomescreenActivity activity) {
            this.activity = activity;
        }
    }

    // Configures the account on the server with the default or a private encryption key.
    private String configureAccount(String encryptionKey) {
        SharedPreferences settings = AppPreferences.getPreferences();
        InputStream is = null;
        String result = "";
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
            is = sendRequest(sUrl, username, password, type, encryptionKey);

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
                    Utility.saveEncryptedPassword(this, encryptionKey);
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


    private void resumeHomeView() {
        try {
            // On tablets the view switch only happens when the fragment tagged "dialog" exists and
            // the Dialog obtained from it is no longer showing. Other layouts show dialog 20
            // instead.
            if (Utility.isTabletLayout(this)) {
                DialogFragment df = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
                if (df != null) {
                    Dialog dialog = df.s2();
                    if (df != null && !dialog.isShowing()) {
                        dismissProgressDialog();
                        loginLayout.startAnimation(createSlideOutAnimation());
                        signupLayout.setVisibility(View.GONE);
                        loginLayout.setVisibility(View.GONE);
                        forgotPasswordLayout.setVisibility(View.GONE);
                        loginLayout2.setVisibility(View.VISIBLE);
                        loginLayout2.startAnimation(createSlideInAnimation());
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

}
