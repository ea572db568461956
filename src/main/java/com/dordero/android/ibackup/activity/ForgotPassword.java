/*
 * Lets a user request a forgotten password by username or email. The submit button is enabled only
 * while the field holds text, and tapping it, or pressing done or enter on the keyboard, starts a
 * PasswordRequestTask on the thread pool. The task posts the identifier over HTTPS, adding a
 * decrypted stored key when one exists, then parses the XML reply and reports back through
 * onRequestFinished, which shows either a message dialog that leads to the home screen or a toast.
 * Across configuration changes the typed text, the running task, the server message and the
 * dialog-visible flag are retained and restored in onCreate.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordero.android.ibackup.R;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

import java.io.ByteArrayOutputStream;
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
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class ForgotPassword extends AppCompatActivity implements View.OnClickListener {

    private ClearableEditText usernameField = null;
    private String username = "";
    private Button submitButton = null;
    private ProgressDialog progressDialog = null;
    private Dialog spareDialog = null;
    private Dialog messageDialog = null;
    private String statusMessage = "";
    private XmlResponseHandler responseParser = null;
    private String responseStatus = "";
    private String accountType = "";
    /**
     * Written by the background task on success and retained across recreation; showMessageDialog
     * falls back to it when given a null or empty message.
     */
    private String serverMessage = "";
    private DialogFragmentHandler dialogFragment = null;
    /**
     * Null when no request is running; set per submit, and reattached to the new activity after a
     * configuration change.
     */
    private PasswordRequestTask forgotTask;
    private TextWatcher textWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Re-evaluates the button on every edit, so clearing the field disables submission right
        // away.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSubmitButton();
        }
    };
    /**
     * Retained across configuration changes; true restores the result dialog in onCreate, false
     * hides it.
     */
    Boolean dialogShowing = false;

    //Class to save state of Screen elements
    public class SavedInput {
        String text;
    }

    private void openHomescreen() {
        Intent myIntent = new Intent(this, HomescreenActivity.class);
        startActivity(myIntent);
    }

    private void exitScreen() {
        Utility.hideKeyboard(this);
        finish();
    }

    /**
     * Must run after setContentView, because it looks up views in the forgotpassword layout; the
     * button starts disabled until text is typed.
     */
    private void setupViews() {
        usernameField = (ClearableEditText) findViewById(R.id.id_getpassword);
        usernameField.addTextChangedListener(textWatcher);

        submitButton = (Button) findViewById(R.id.id_getpassword_button);
        /* Set Initial Background Color */
        submitButton.setBackground(getResources().getDrawable(R.drawable.ripple_effect_opacity));
        submitButton.setClickable(false);
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);

        usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event means the soft keyboard sent the action, so only IME_ACTION_DONE
                // counts; a hardware key event also counts as ENTER pressed down. Both route
                // through the button branch of onClick, which also hides the keyboard.
                boolean handled = false;
                if (event != null) {
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || (event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        onClick(submitButton);
                        handled = true;
                    }
                } else {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onClick(submitButton);
                        handled = true;
                    }
                }

                return handled;
            }
        });

        usernameField.requestFocus();
    }

    /**
     * Only checks for an empty string, so a field holding just spaces enables the button, and
     * onClick then trims the text and rejects it with a toast.
     */
    void updateSubmitButton() {
        submitButton.setOnClickListener(this);

        if (usernameField.getText().toString().equals("")) {
            submitButton.setClickable(false);
            submitButton.setEnabled(false);
            submitButton.setBackground(getResources().getDrawable(R.drawable.ripple_effect_opacity));
        } else {
            submitButton.setClickable(true);
            submitButton.setEnabled(true);
            submitButton.setBackground(getResources().getDrawable(R.drawable.ripple_effect));
        }
    }

    @SuppressLint("InflateParams")
    void showMessageDialog(String message) {
        final Context mContext = this;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissMessageDialog();
                openHomescreen();
            }
        };

        DialogInterface.OnCancelListener dialogCloseListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogShowing = false;
            }
        };

        LayoutInflater inflater = (LayoutInflater) ForgotPassword.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.layout_root));
        // A null or empty message falls back to the serverMessage field, which is the case after
        // recreation when no task is left to supply its message.
        builder.setMessage(message == null || message.equalsIgnoreCase("") ? serverMessage : message);
        builder.setPositiveButton("Ok", dialogClickListener);

        messageDialog = builder.create();
        messageDialog.setCancelable(true);
        messageDialog.setCanceledOnTouchOutside(true);
        messageDialog.setOnCancelListener(dialogCloseListener);
    }

    void dismissMessageDialog() {
        // Uses hide rather than dismiss, so the dialog object stays until onDestroy dismisses it.
        dialogShowing = false;
        if (messageDialog != null)
            messageDialog.hide();
    }

    /**
     * Called from the task's onPostExecute on the main thread. A null result shows nothing.
     * "SUCCESS" opens the result dialog with the task's message, and any other text is shown as a
     * long toast with "ERROR:" removed, so "ERROR:Invalid user" becomes "Invalid user". The task
     * reference is cleared only once its finished flag is set, letting a new submit start fresh.
     */
    public void onRequestFinished() {
        String result = null;

        dismissProgressDialog();

        if (forgotTask != null)
            result = forgotTask.getResult();

        if (result != null && result.equalsIgnoreCase("SUCCESS")) {
            dismissProgressDialog();
            showResultDialog(forgotTask.getMessage());
        } else if (result != null) {
            dismissProgressDialog();
            result = result.replace("ERROR:", "");
            Utility.showLongToast(getApplicationContext(), result);
        }
        if (forgotTask != null && forgotTask.finished)
            forgotTask = null;
    }

    /**
     * Finds the progress fragment by the same "dialog" tag that showProgressDialog uses; any
     * exception from the lookup or the dismissal is ignored.
     */
    public void dismissProgressDialog() {
        try {
            androidx.fragment.app.DialogFragment prevFragment = (androidx.fragment.app.DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
            if (prevFragment != null)
                prevFragment.dismiss();
        } catch (Exception ex) {
        }
    }

    public void showProgressDialog(int progressMode) {

        // Removing an earlier "dialog" fragment in the same transaction keeps at most one progress
        // fragment under that tag.
        androidx.fragment.app.FragmentTransaction activityFragment = getSupportFragmentManager().beginTransaction();
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prevFragment != null) {
            activityFragment.remove(prevFragment);
        }
        dialogFragment = new DialogFragmentHandler(progressMode);
        dialogFragment.show(activityFragment, "dialog");
    }

    void showResultDialog(String serverMessage) {
        showMessageDialog(serverMessage);
        // The flag is set after the dialog is built and before it is shown, so a configuration
        // change while it is visible retains true.
        dialogShowing = true;
        messageDialog.show();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // The same validation as the button branch, but without hiding the keyboard; the
            // editor listener routes through the button branch instead.
            case R.id.id_getpassword: {
                username = usernameField.getText().toString().trim();
                if (username == null || username.equals("")) {
                    Utility.showShortToast(getApplicationContext(), "Username/Email cannot be blank");
                    return;
                }
                if (username.contains("@"))
                    accountType = "email";
                else
                    accountType = "user";
                if (username.length() > 0) {
                    // Each submit creates a new task and replaces the reference, so only the
                    // latest task's result is read in onRequestFinished.
                    forgotTask = new PasswordRequestTask(ForgotPassword.this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        forgotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{username, accountType});
                    } else {
                        forgotTask.execute(new String[]{username, accountType});
                    }
                }
                break;
            }
            // Hides the soft keyboard first, so it does not cover the progress dialog or the
            // toast.
            case R.id.id_getpassword_button: {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(usernameField.getApplicationWindowToken(), 0);
                username = usernameField.getText().toString().trim();
                if (username == null || username.equals("")) {
                    Utility.showShortToast(getApplicationContext(), "Username/Email cannot be blank");
                    return;
                }
                if (username.contains("@"))
                    accountType = "email";
                else
                    accountType = "user";
                if (username.length() > 0) {
                    forgotTask = new PasswordRequestTask(ForgotPassword.this);
                    // The parameter order {username, accountType} matches params[0] and params[1]
                    // in doInBackground.
                    forgotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{username, accountType});
                }
                break;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forgotpassword);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.forgot_password_header);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitScreen();
            }
        });

        Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
        // Orientation is locked only on devices that Utility does not report as tablets.
        if (!Utility.isTabletDevice(getApplicationContext())) {
            Utility.lockReverseLandscape(this);
        }

        setupViews();

        // Reads the list built by onRetainCustomNonConfigurationInstance. Its order matters: the
        // task comes before the Boolean, so forgotTask is already reattached when the Boolean
        // branch shows the result dialog with its message.
        List previousData = (List) getLastCustomNonConfigurationInstance();

        if (previousData != null) {
            for (int i = 0; i < previousData.size(); i++) {
                Object obj = previousData.get(i);
                if (obj instanceof SavedInput) {
                    SavedInput savedInput = (SavedInput) obj;
                    // setText fires the text watcher, so the button state matches the restored
                    // text.
                    usernameField.setText(savedInput.text);
                } else if (obj instanceof PasswordRequestTask) {
                    forgotTask = (PasswordRequestTask) obj;
                    forgotTask.setActivity(ForgotPassword.this);
                } else if (obj instanceof String) {
                    String serverMessageData = (String) obj;
                    // An empty retained message is ignored, keeping the field's initial empty
                    // value.
                    if (!serverMessageData.equalsIgnoreCase("")) {
                        serverMessage = serverMessageData;
                    }
                } else if (obj instanceof Boolean) {
                    if ((Boolean) obj) {
                        showResultDialog(forgotTask != null ? forgotTask.getMessage() : null);
                    } else {
                        dismissMessageDialog();
                    }
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        List<Object> retainedState = new ArrayList<>();
        SavedInput input = new SavedInput();
        input.text = usernameField.getText().toString();
        retainedState.add(input);
        if (forgotTask != null) {
            // Detaches the task before handing it over. If it finishes in between, onPostExecute
            // skips the callback because activity is null.
            forgotTask.setActivity(null);
            retainedState.add(forgotTask);
        }
        retainedState.add(serverMessage);
        retainedState.add(dialogShowing);

        return retainedState;
    }

    @Override
    protected void onDestroy() {
        // Dismissing here releases the dialog tied to this window, since dismissMessageDialog only
        // hides it.
        if (messageDialog != null)
            messageDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Takes params {username, accountType}. The result is "SUCCESS", the server's error text, the
     * certificate message or "No Internet Connection".
     */
    private class PasswordRequestTask extends AsyncTask<String, Void, Void> {
        /**
         * False from onPreExecute until onPostExecute; onRequestFinished drops the task reference
         * only after it turns true.
         */
        private boolean finished;
        private String result;
        /**
         * Holds the server's success text, set from the background thread and read by
         * showResultDialog.
         */
        private String message = "";
        /**
         * The activity that receives onRequestFinished, or null while detached during a
         * configuration change.
         */
        ForgotPassword activity;

        PasswordRequestTask(ForgotPassword activity) {
            this.activity = activity;
        }

        /**
         * Posts a form-encoded body, for example "username=bob" or "emailid=a%40b.com".
         * "&pvtkey=..." is appended only when the key is non-empty. A socket factory setup failure
         * reaches the caller as an IOException with the certificate message.
         */
        private InputStream postRequest(String url, String username, String accountType,
                                        String ibsekey) throws IOException {
            InputStream response = null;
            String valuePairs = "";

            try {
                if (ibsekey == null)
                    ibsekey = "";

                if (accountType.equalsIgnoreCase("user")) {
                    valuePairs = "username=" + URLEncoder.encode(username, "UTF-8");
                } else {
                    valuePairs = "emailid=" + URLEncoder.encode(username, "UTF-8");
                }
                if (!ibsekey.equals("")) {
                    // For example, a key "k 1" makes the body "username=bob&pvtkey=k+1".
                    valuePairs = valuePairs + "&pvtkey=" + URLEncoder.encode(ibsekey, "UTF-8");
                }

                URL urlObj = new URL(url);
                HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection();
                try {
                    connection.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
                        | KeyManagementException e) {
                    // The certificate string becomes the exception message so that requestPassword
                    // can tell this failure apart by comparing the text.
                    throw new IOException(getApplicationContext().getResources().
                            getString(R.string.client_certificate_exception));
                }

                connection.setRequestMethod("POST");
                // Requests gzip; the body is unwrapped below only when the server labels the reply
                // as gzip.
                connection.setRequestProperty("Accept-Encoding", "gzip");
                connection.setRequestProperty("User-Agent",
                        "CloudBackup-Android(" + Utility.getVersionName(ForgotPassword.this) + ")");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                try {
                    outputStream.writeBytes(valuePairs);
                    outputStream.flush();
                } catch (IOException e) {
                    // On a write failure the connection is dropped and the error rethrown; the
                    // finally block still closes the stream.
                    connection.disconnect();
                    throw e;
                } finally {
                    outputStream.close();
                }

                response = connection.getInputStream();
                String encoding = connection.getContentEncoding();
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    response = new GZIPInputStream(response);
                }
            } catch (ClientProtocolException e) {
                throw new ClientProtocolException(e.getMessage());
            } catch (IOException e) {
                throw e;
            }
            return response;
        }

        /**
         * A stored encrypted password, when present, is decrypted and sent as pvtkey. Every
         * exception is swallowed, so failures other than the certificate setup and blank responses
         * return the default text.
         */
        private String requestPassword(String username, String accountType) {
            String ibsekey = "";
            String requestResult = "No Internet Connection";

            // An empty stored value skips decryption, and postRequest then leaves out pvtkey.
            ibsekey = AppPreferences.getPreferences().getString(
                    "encpassword", "");
            if (ibsekey != null && !ibsekey.equalsIgnoreCase(""))
                ibsekey = Utility
                        .decryptPassword(getApplicationContext(), ibsekey);

            String url = "https://app.backup-service.example/qmanager/jsp/iphone_forgotpassword.jsp";

            InputStream responseStream = null;
            ByteArrayOutputStream responseBytes = null;

            try {
                responseStream = postRequest(url, username, accountType,
                        ibsekey);

                responseBytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int bytesRead = 0;

                // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((bytesRead = responseStream.read(buffer)) >= 0) {
                    responseBytes.write(buffer, 0, bytesRead);
                }

                byte[] responseArray = responseBytes.toByteArray();

                // Decodes with the platform default charset. A blank body leaves the default "No
                // Internet Connection".
                String responseString = new String(responseArray);
                if (!responseString.trim().equals("")) {
                    responseParser = new XmlResponseHandler(
                            3,
                            getApplicationContext());
                    responseParser.parseString(responseString.trim());
                    // Stores its parse state and the success message on the activity fields as
                    // well, so the message survives in serverMessage even if the task is later
                    // dropped.
                    responseStatus = responseParser.getResult();
                    if (responseStatus.equals("SUCCESS")) {
                        serverMessage = responseParser.getSuccessMessage();
                        setMessage(serverMessage);
                        requestResult = "SUCCESS";
                    } else {
                        requestResult = responseParser.getErrorMessage();
                    }
                }
            } catch (IOException e) {
                String certMessage = getApplicationContext().getResources().getString(R.string.client_certificate_exception);
                // Only an IOException carrying the exact certificate text keeps that text; any
                // other I/O failure reports no connection.
                requestResult = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
            } catch (Exception e) {
            } finally {

                try {
                    // Closing a stream that was never opened throws, and the catch ignores it just
                    // like a real close failure.
                    responseStream.close();
                } catch (Exception e) {
                }

                try {
                    responseBytes.close();
                } catch (Exception e) {
                }
            }

            return requestResult;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Runs on a worker thread; the stored result is read on the main thread once
            // onPostExecute calls back.
            result = requestPassword(params[0], params[1]);
            return null;
        }

        public String getMessage() {
            return message;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            finished = true;
            if (activity != null)
                activity.onRequestFinished();
        }

        public void setActivity(ForgotPassword activity) {
            this.activity = activity;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the request. It shows the progress fragment on the
            // activity that created the task, and resets finished in case the flag was set before.
            showProgressDialog(19);
            finished = false;
        }
    }
}
