/*
 * Runs a sign-up screen that checks account details and an optional encryption key, posts them
 * over HTTPS on background AsyncTasks, and stores the server's JSON account details in shared
 * preferences before moving to the next screen. validateAndSignup gates startSignupTask. Its
 * SignupTask calls performFreeSignup and postSignupRequest on a worker thread and hands the result
 * string back to onSignupResult on the main thread. LoginTask and KeyValidationTask follow the
 * same pattern, through loginEvsAccount with onLoginResult and through validatePrivateKey with
 * onSignupTaskResult. Across rotation, onRetainCustomNonConfigurationInstance passes the typed
 * text and at most one running task to the next instance, which onCreate reattaches; results
 * travel as plain strings, with "SUCCESS" marking success.
 */
package com.dordero.android.ibackup.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.AppPreferences;
import app.backup.Logger;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

import com.dordero.android.ibackup.activity.util.ClearableAutoCompleteEditText;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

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
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own clicks and the encryption switch, so bindViews can pass `this` to those views.
 */
public class Signup extends AppCompatActivity implements OnClickListener,
        OnCheckedChangeListener {

    private static final Pattern NAME_PATTERN = Pattern
            .compile("^[a-zA-Z\\-\\ ]*$");
    /**
     * Allows letters, digits and underscore only. The star also matches an empty string, but
     * validateAndSignup rejects a blank username with its own check before this pattern is used.
     */
    private static final Pattern USERNAME_PATTERN = Pattern
            .compile("^[a-zA-Z0-9\\_]*$");
    /**
     * Accepts 1 to 256 local-part characters, an @, a first domain label that starts with a letter
     * or digit, and at least one more dot-separated label, so a bare host after the @ does not
     * match. matches() requires the whole string to fit.
     */
    private static final Pattern EMAIL_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /**
     * Lists every character a password may hold. A space is not among them, so a password with an
     * inner space fails isValidPassword even after trimming.
     */
    public final Pattern passwordPattern = Pattern
            .compile("^[a-zA-Z0-9\\_\\!\\@\\#\\$\\%\\^\\&\\*\\-\\+\\=\\(\\)\\<\\>\\/\\,\\{\\}\\[\\]\\~\\`\\'\\;\\?\\.\\\"\\|]*$");
    /**
     * Trimmed copies of the form, taken in validateAndSignup; startSignupTask passes these three
     * to the worker thread.
     */
    private String usernameText;
    private String emailText;
    private String passwordText;
    private ClearableEditText usernameField;
    private ClearableAutoCompleteEditText emailField;
    private ClearableEditText passwordField;
    /**
     * Background tasks. onRetainCustomNonConfigurationInstance hands on only the first non-null
     * one of login, signup and key validation, and each result handler sets its field back to
     * null.
     */
    private SignupTask signupTask = null;
    private LoginTask loginTask = null;
    private ProgressDialog progressDialog = null;
    private Dialog dialog = null;
    /**
     * Passed into every DialogFragmentHandler that showDialogFragment creates; nothing in this
     * class changes it from empty.
     */
    private String dialogMessage = "";
    EditText encryptionKeyField = null;
    private ImageView encPasswordBrowseIcon = null;
    private TextView alreadyHaveAccountLink = null;
    private TextView privacyPolicyLink;
    private Button signupButton;
    private ClearableEditText confirmEncKeyField = null;
    private ClearableEditText encKeyField = null;
    /**
     * encKey is read on the worker thread by postSignupRequest and performFreeSignup, so it must
     * be set before startSignupTask runs. It is empty when the encryption fields are hidden,
     * because hideEncryptionFields clears them.
     */
    private String encKey = null;
    private String confirmEncKey = null;
    private boolean isFromSignin = false;
    private boolean pendingFlag = false;
    /**
     * Kept so showDialogFragment can remove and re-add the same dialog instance while it is on
     * screen.
     */
    private DialogFragmentHandler messageDialog = null;
    /**
     * Paths passed in by the starting intent; when non-empty, openNextScreen goes to the file list
     * instead of the backup or dashboard screen.
     */
    private ArrayList<String> uploadPaths = null;
    private KeyValidationTask configTask;
    private TextView passwordStrengthText;
    private ImageView strengthBar1;
    private ImageView strengthBar2;
    private ImageView strengthBar3;
    private ImageView strengthBar4;
    private ImageView strengthBar5;

    /**
     * Mirrors the encryption switch; when false, validateAndSignup skips every key check.
     */
    boolean encryptionFieldsVisible = false;

    /**
     * Sends the entered private key with the stored username, password and server name, and turns
     * the reply into a message string. It returns "SUCCESS" after storing the key, "Enter a valid
     * encryption key" after clearing the stored one, an empty string for any other result, or a
     * connection message. The default message covers exceptions thrown before any reply arrives.
     */
    private String validatePrivateKey(String pvtKeyVal) {
        String message = "No Internet Connection";
        ByteArrayOutputStream bacc = null;
        InputStream istream = null;
        SharedPreferences prefs = AppPreferences.getPreferences();
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String servername = prefs.getString("servername", "");
        String validationUrl = "https://" + servername
                + "/sc/evs/validatePvtKey";
        try {
            istream = postValidationRequest(validationUrl, username, password,
                    pvtKeyVal);
            bacc = new ByteArrayOutputStream();
            int len;
            byte b[] = new byte[1024];
            // Reads until read returns -1, so the whole body ends up in bacc, already unzipped
            // when the server compressed it.
            while ((len = istream.read(b)) >= 0) {
                bacc.write(b, 0, len);
            }
            byte data[] = bacc.toByteArray();
            String xml = new String(data, "UTF-8");
            // A blank body is reported without parsing, since the handler would have nothing to
            // read.
            if (xml.trim().equals("")) {
                message = "Server not responding";
            } else {
                XmlResponseHandler xmlResponse = new XmlResponseHandler(
                        8, getApplicationContext());
                xmlResponse.parseString(xml);
                String res = xmlResponse.getResult();
                if (res.equals("SUCCESS")) {
                    Utility.saveEncryptedPassword(getApplicationContext(), pvtKeyVal);
                    message = "SUCCESS";
                } else if (res.equalsIgnoreCase("error")) {
                    Editor editor = AppPreferences.getPreferences().edit();
                    editor.putString("encpassword", "");
                    editor.apply();
                    message = "Enter a valid encryption key";
                } else {
                    message = "";
                }
            }

        } catch (IOException e) {
            String certMessage = getApplicationContext().getResources().getString(R.string.client_certificate_exception);
            message = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
        } catch (Exception e) {
            message = "No Internet Connection";
        } finally {
            // When the request fails before either stream exists, close on null throws and the
            // empty catch absorbs it.
            try {
                istream.close();
                bacc.close();
            } catch (Exception ex) {

            }

        }

        return message;

    }

    /**
     * Builds a form-encoded body of uid, pwd and pvtkey, posts it over HTTPS, and returns the
     * response stream for the caller to read and close. Each value is URL-encoded in UTF-8, so
     * characters such as & or = in a password cannot split the body.
     */
    private InputStream postValidationRequest(String url, String uname,
                                              String pwd, String pvtkey) throws IOException {
        InputStream response = null;
        try {
            String dataToPost;
            dataToPost = "uid=" + URLEncoder.encode(uname, "UTF-8") + "&pwd="
                    + URLEncoder.encode(pwd, "UTF-8") + "&pvtkey="
                    + URLEncoder.encode(pvtkey, "UTF-8");

            URL urlObj = new URL(url);
            HttpsURLConnection httpsConn = (HttpsURLConnection) urlObj
                    .openConnection();
            try {
                // The four checked exceptions from building the socket factory each become an
                // IOException with the same client_certificate_exception text, which
                // validatePrivateKey recognises by its message.
                httpsConn.setSSLSocketFactory(Utility
                        .createPingSocketFactory(getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }

            httpsConn.setRequestMethod("POST");
            // Because gzip is requested by hand, the connection does not unzip the body itself;
            // the content-encoding check below wraps the stream when the server did compress it.
            httpsConn.setRequestProperty("Accept-Encoding", "gzip");
            httpsConn.setUseCaches(false);
            httpsConn.setDoInput(true);
            // setDoOutput has to be set before getOutputStream so that the connection accepts a
            // request body.
            httpsConn.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(
                    httpsConn.getOutputStream());
            // writeBytes keeps only the low byte of each char, which is enough here because
            // URLEncoder output is all ASCII.
            wr.writeBytes(dataToPost);
            wr.flush();
            wr.close();

            // Get Response
            response = httpsConn.getInputStream();
            String contentEncoding = httpsConn.getContentEncoding();
            if (contentEncoding != null
                    && contentEncoding.equalsIgnoreCase("gzip")) {
                response = new GZIPInputStream(response);
            }

        } catch (ClientProtocolException e) {
            throw new IOException("No Internet Connection");
        } catch (IOException e) {
            throw e;
        }
        return response;

    }

    /**
     * Posts the login form (credentials, device identifier, model name and fixed flags) and
     * returns the response stream, unzipped if the server compressed it. Unlike
     * postValidationRequest, any IOException, including the certificate one built below, leaves
     * this method as "No Internet Connection", so callers cannot tell those cases apart.
     */
    private InputStream postLoginRequest(String url, String uname,
                                         String pwd, String devID) throws IOException {

        InputStream response = null;
        String type = "android";
        // Build.MODEL is sent as the device name.
        String name = Build.MODEL;
        String calendar = "yes";
        String androidFolders = "yes";
        String dataToPost;

        try {
            dataToPost = "username=" + URLEncoder.encode(uname, "UTF-8")
                    + "&password=" + URLEncoder.encode(pwd, "UTF-8")
                    + "&Identifier=" + URLEncoder.encode(devID, "UTF-8")
                    + "&Type=" + URLEncoder.encode(type, "UTF-8")
                    + "&Name=" + URLEncoder.encode(name, "UTF-8")
                    + "&calendar=" + URLEncoder.encode(calendar, "UTF-8")
                    + "&android_folders="
                    + URLEncoder.encode(androidFolders, "UTF-8");
            URL urlObj = new URL(url);
            HttpsURLConnection httpsConn = (HttpsURLConnection) urlObj
                    .openConnection();
            try {
                httpsConn.setSSLSocketFactory(Utility
                        .createPingSocketFactory(getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            httpsConn.setRequestMethod("POST");
            httpsConn.setRequestProperty("Accept-Encoding", "gzip");
            // The User-Agent carries the app's version name from Utility.getVersionName.
            httpsConn.setRequestProperty("User-Agent", "IBackup-Android("
                    + Utility.getVersionName(this) + ")");
            httpsConn.setUseCaches(false);
            httpsConn.setDoInput(true);
            httpsConn.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(
                    httpsConn.getOutputStream());
            wr.writeBytes(dataToPost);
            wr.flush();
            wr.close();

            // Get Response
            response = httpsConn.getInputStream();
            String contentEncoding = httpsConn.getContentEncoding();
            if (contentEncoding != null
                    && contentEncoding.equalsIgnoreCase("gzip")) {
                response = new GZIPInputStream(response);
            }

        } catch (ClientProtocolException e) {
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }
        return response;
    }

    /**
     * Posts the free sign-up form, including the device identifier and model, and returns the
     * response stream. The encryption part depends on the activity field encKey rather than a
     * parameter, so that field must already be set. Failures are logged and then rethrown with a
     * user-facing message: an IOException as "Operation failed.Try again." and anything else as
     * "No Internet Connection".
     */
    private InputStream postSignupRequest(String url, String uname,
                                          String email, String pwd) throws IOException {
        InputStream response = null;
        HttpsURLConnection httpsConn;
        String encryptionType;
        String identifier = Utility.getPhoneState(getApplicationContext());

        String type = "android";
        String name = Build.MODEL;
        String calendar = "yes";
        String androidFolders = "yes";
        String osType = "Android";
        String dataToPost;

        try {
            dataToPost = "username=" + URLEncoder.encode(uname, "UTF-8")
                    + "&email=" + URLEncoder.encode(email, "UTF-8")
                    + "&password=" + URLEncoder.encode(pwd, "UTF-8")
                    + "&Type=" + URLEncoder.encode(type, "UTF-8")
                    + "&Identifier="
                    + URLEncoder.encode(identifier, "UTF-8") + "&Name="
                    + URLEncoder.encode(name, "UTF-8") + "&Calendar="
                    + URLEncoder.encode(calendar, "UTF-8")
                    + "&android_folders="
                    + URLEncoder.encode(androidFolders, "UTF-8")
                    + "&osType="
                    + URLEncoder.encode(osType, "UTF-8");

            // Keys shorter than 4 characters, including the empty key used when encryption is off,
            // select default encryption. validateAndSignup accepts only 6 to 250 characters when
            // the fields are shown, so any entered key is sent as private with pvtkey.
            if (encKey.length() < 4) {
                encryptionType = "default";
                dataToPost = dataToPost + "&encType="
                        + URLEncoder.encode(encryptionType, "UTF-8");
            } else {
                encryptionType = "private";
                dataToPost = dataToPost + "&encType="
                        + URLEncoder.encode(encryptionType, "UTF-8")
                        + "&pvtkey="
                        + URLEncoder.encode(encKey, "UTF-8");

            }

            URL urlObj = new URL(url);
            httpsConn = (HttpsURLConnection) urlObj.openConnection();
            try {
                httpsConn.setSSLSocketFactory(Utility
                        .createPingSocketFactory(getApplicationContext()));
            } catch (CertificateException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyStoreException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            } catch (KeyManagementException e) {
                throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
            }
            httpsConn.setRequestMethod("POST");
            // The content type declares the body as UTF-8 form data.
            httpsConn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            httpsConn.setRequestProperty("Accept-Encoding", "gzip");
            httpsConn.setRequestProperty("User-Agent", "IBackup-Android("
                    + Utility.getVersionName(this) + ")");
            httpsConn.setUseCaches(false);
            httpsConn.setDoInput(true);
            httpsConn.setDoOutput(true);

            // Send request
            DataOutputStream wr = new DataOutputStream(
                    httpsConn.getOutputStream());
            wr.writeBytes(dataToPost);
            wr.flush();
            wr.close();

            // Reading the status first makes the request complete. getInputStream below still
            // throws on an error status, which lands in the IOException branch.
            httpsConn.getResponseCode();

            // Get Response
            response = httpsConn.getInputStream();
            String contentEncoding = httpsConn.getContentEncoding();
            if (contentEncoding != null
                    && contentEncoding.equalsIgnoreCase("gzip")) {
                response = new GZIPInputStream(response);
            }

        } catch (ClientProtocolException e) {
            Logger.log(this, "Signup ClientProtocolException  :: "
                    + Utility.getStackTraceString(e));
            throw new ClientProtocolException(e.getMessage());
        } catch (IOException e) {
            Logger.log(this, "Signup IOException  :: "
                    + Utility.getStackTraceString(e));
            throw new IOException("Operation failed.Try again.");
        } catch (Exception e) {
            Logger.log(this, "Signup Exception  :: "
                    + Utility.getStackTraceString(e));
            throw new IOException("No Internet Connection");
        }
        return response;
    }

    /**
     * Runs performFreeSignup on a worker thread and holds the result string for onSignupResult.
     * The activity reference can be swapped across rotation, and done records completion, so a
     * result that arrives while no activity is attached is delivered later by attachActivity.
     */
    private class SignupTask extends AsyncTask<String, Void, Void> {

        private Signup activity;
        private String result = "";
        private boolean done;

        private SignupTask(Signup activity) {
            this.activity = activity;
        }

        private void notifyActivity() {
            if (activity != null)
                activity.onSignupResult();
        }

        /**
         * Called with null when the old activity is going away and with the new one from onCreate.
         * If the task finished in between, the new activity gets the result at once.
         */
        private void attachActivity(Signup activity) {
            this.activity = activity;
            if (this.done) {
                notifyActivity();
            }
        }

        @Override
        protected Void doInBackground(String... args) {

            // Indexes 2 to 4 are the username, email and password from startSignupTask; the first
            // two slots hold the empty token strings and are not read here.
            result = performFreeSignup(args[2], args[3], args[4]);
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void arg) {
            // Set before notifying so that attachActivity can replay the result if the activity is
            // detached at this moment.
            done = true;
            notifyActivity();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so this Handler posts to the main looper and
            // the progress dialog is added after the current message finishes rather than inside
            // it.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showDialogFragment(29);
                }
            });
        }

    }

    private boolean isValidEmail(String email) {
        Matcher matcher = EMAIL_PATTERN.matcher(email);
        return matcher.matches();
    }

    private boolean isValidPassword(String pwd) {
        Matcher matcher = passwordPattern.matcher(pwd);
        return matcher.matches();
    }

    /**
     * Walks the password and keeps character i only when the block of `length` characters starting
     * at i differs from the block right after it; when the blocks match, i skips ahead so the
     * repeated block is dropped once. Characters too close to the end to have a following block
     * are never copied. Example with length 1 and "aab": i=0 matches the next 'a' and is dropped,
     * i=1 differs from 'b' and is kept, i=2 has no follower, giving "a".
     */
    private String stripRepeats(int length, String password) {
        String newPassword = "";
        for (int i = 0; i < password.length(); i++) {
            Boolean repeat = true;
            Boolean found = false;
            for (int j = 0; j < length; j++) {
                // The inner loop stops at the first j whose comparison would run past the end, so
                // repeat reflects only the positions actually compared.
                if ((i + j >= password.length())
                        || (i + j + length >= password.length())) {
                    break;
                } else {
                    found = true;
                    if (password.charAt(i + j) != password.charAt((i + j)
                            + length)) {
                        repeat = false;
                    }
                }
            }

            if (found) {
                if (repeat) {
                    // Together with the loop's own i++, this moves i past the whole block of
                    // `length` characters.
                    i += length - 1;
                } else {
                    newPassword = newPassword + password.charAt(i);
                }
            }
        }
        return newPassword;
    }

    private boolean isValidUsername(String username) {
        Matcher matcher = USERNAME_PATTERN.matcher(username);
        return matcher.matches();
    }

    /**
     * Picks the screen that follows a successful sign-up or login and always finishes this
     * activity. Pending upload paths win over everything else. Otherwise an empty account goes to
     * the backup screen with isfromsignup and a success toast, and any other account goes to the
     * dashboard.
     */
    private void openNextScreen(boolean isAccountEmpty) {

        if (uploadPaths != null && uploadPaths.size() > 0) {
            Intent intent = new Intent(getApplicationContext(),
                    FileListActivity.class);
            intent.putStringArrayListExtra("uploadPathsArraylist",
                    uploadPaths);
            startActivity(intent);
        } else {
            if (isAccountEmpty) {
                Intent intent = new Intent(Signup.this,
                        BackupallActivtiy.class);
                intent.putExtra("isfromsignup", true);
                startActivity(intent);
                Toast.makeText(Signup.this,
                        R.string.signup_success_message, Toast.LENGTH_LONG)
                        .show();

            } else {
                Intent intent = new Intent(Signup.this,
                        DashboardActivity.class);
                startActivity(intent);
            }
        }

        finish();
    }

    /**
     * Completes sign-in for a user whose credentials are already stored. It enables auto upload
     * and, if a stored key is not yet marked as encrypted, stores it again through
     * saveEncryptedPassword. It then opens the dashboard for "evs" accounts, or clears everything
     * and restarts for any other account type.
     */
    private void finishLoginFlow() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        Editor editor = prefs.edit();

        editor.putBoolean("canautoupload", true);
        // commit writes synchronously, so the flag is on disk before the next screen starts.
        editor.commit();

        String encryptionPassword = prefs.getString("encpassword", "");

        if (!encryptionPassword.equals("")
                && !prefs.getBoolean("ispvtkeyencrypted", false)) {
            Utility.saveEncryptedPassword(getApplicationContext(),
                    encryptionPassword);
        }

        SharedPreferences prefs1 = AppPreferences.getPreferences();
        String accType = prefs1.getString("acctype", "");

        if (accType.equalsIgnoreCase("evs")) {
            Intent startDashboard = new Intent(Signup.this,
                    DashboardActivity.class);
            startDashboard.putExtra("showAutoUploadDailog", true);
            // CLEAR_TOP removes activities above an existing dashboard in the task instead of
            // stacking another one on top.
            startDashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startDashboard);
            finish();
        } else {
            Utility.clearAllAndRestart(getApplicationContext());
        }
    }

    /**
     * Hides the privacy link when the visible window height is smaller than on the last layout,
     * such as when a soft keyboard opens, and shows it again when the height grows. The first
     * layout only records the height, since lastVisibleDecorViewHeight starts at 0.
     */
    private void setupKeyboardListener() {
        final View activityRootView = getWindow().getDecorView();
        ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;

            @Override
            public void onGlobalLayout() {
                // The Rect is reused across layouts instead of being allocated on each callback.
                activityRootView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                if (lastVisibleDecorViewHeight != 0) {
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 0) {
                        privacyPolicyLink.setVisibility(View.GONE);
                    } else if (lastVisibleDecorViewHeight + 0 < visibleDecorViewHeight) {
                        privacyPolicyLink.setVisibility(View.VISIBLE);
                    }
                }
                // Save the current state for comparison with the next
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        });
    }

    /**
     * Shared by the toolbar arrow and the hardware back key, so both leave through the launcher
     * rather than returning to the previous screen.
     */
    private void handleBackButton() {
        Utility.hideKeyboard(Signup.this);
        Utility.openLauncherAfterLogout(getApplicationContext());
        finish();
    }

    /**
     * Logs in and, when res is "SUCCESS", copies the account fields from the JSON reply into
     * AppPreferences and sets upload defaults. It returns "SUCCESS" only for accounts whose
     * acctype is "evs"; any other successful login wipes AppPreferences and returns "Old Account".
     * A failed login returns the raw reply text, and exceptions map to fixed messages.
     */
    private String loginEvsAccount(String uname, String pwd) {
        InputStream response = null;
        String message = null;
        ByteArrayOutputStream bacc = null;

        String identifier = Utility.getPhoneState(getApplicationContext());

        try {
            response = postLoginRequest("https://service.example/newibackup/appjsp/IBLiteEVSLogin.jsp",
                    uname, pwd, identifier);
            bacc = new ByteArrayOutputStream();
            int len;
            byte b[] = new byte[1024];
            while ((len = response.read(b)) >= 0) {
                bacc.write(b, 0, len);
            }
            byte data[] = bacc.toByteArray();

            String responseData = new String(data);
            // Unless the login succeeds, the raw server response is returned
            message = responseData;

            // A reply that is not JSON throws here and ends as "Operation failed.Try again.".
            JSONObject jsonObj = new JSONObject(responseData);

            String res = jsonObj.getString("res");

            SharedPreferences prefs = AppPreferences.getPreferences();
            Editor editor = prefs.edit();

            if (res.equalsIgnoreCase("SUCCESS")) {

                // getString throws when a required key is missing, which also falls into the
                // generic failure branch. Keys checked with has first default to an empty string
                // instead.
                editor.putString("configtype", jsonObj.getString("configtype"));
                editor.putString("configstatus",
                        jsonObj.getString("configstatus"));
                editor.putString("encstatus", jsonObj.getString("encstatus"));
                editor.putString("acctype", jsonObj.getString("acctype"));
                editor.putString("accounttype",
                        jsonObj.getString("accounttype"));
                editor.putString("servername",
                        jsonObj.getString("servername"));

                editor.putString("username", jsonObj.getString("username"));

                if (jsonObj.has("firstname")) {
                    editor.putString("firstname",
                            jsonObj.getString("firstname"));
                } else {
                    editor.putString("firstname", "");
                }
                if (jsonObj.has("lastname")) {
                    editor.putString("lastname", jsonObj.getString("lastname"));
                } else {
                    editor.putString("lastname", "");
                }

                if (jsonObj.has("emailid")) {
                    editor.putString("emailid", jsonObj.getString("emailid"));
                } else {
                    editor.putString("emailid", "");
                }

                editor.putString("password", pwd);
                editor.putBoolean("isbackup", false);
                editor.putBoolean("isbackupallfrag", false);
                editor.putString("accountCreation_date",
                        jsonObj.getString("accountCreation_date"));
                editor.putString("totalquota", jsonObj.getString("totalquota"));
                editor.putString("usedquota", jsonObj.getString("usedquota"));
                editor.putString("optionid", jsonObj.getString("optionid"));

                if (jsonObj.has("new_backup_approach_android")) {
                    editor.putString("new_backup_approach_android",
                            jsonObj.getString("new_backup_approach_android"));
                }
                editor.putString("new_backup_approach_date",
                        jsonObj.getString("new_backup_approach_date"));
                editor.putString("enddate", jsonObj.getString("enddate"));
                // The commit has to finish before acctype is read back below, because that check
                // reads it from the saved preferences.
                editor.commit();

                // Upload defaults live in the separate preference file named by
                // Utility.getPreferenceName, and existing values there are left as they are.
                SharedPreferences evsAppPref = getSharedPreferences(
                        Utility.getPreferenceName(this), 0);
                Editor evsAppPrefEditor = evsAppPref.edit();
                String uploadMethod = evsAppPref.getString("UploadMethod", "");
                if (evsAppPref.getString("uploadquality", null) == null) {
                    evsAppPrefEditor.putString("uploadquality",
                            "good");
                }

                // An empty upload method becomes "wifi" and auto camera upload is turned off, so
                // both happen only while no upload method has been stored.
                if (uploadMethod != null && uploadMethod.equalsIgnoreCase("")) {
                    evsAppPrefEditor.putString("UploadMethod", "wifi");
                    setAutoCameraUpload(false);

                }
                evsAppPrefEditor.commit();

                String acctype = prefs.getString("acctype", "");

                if (acctype.equalsIgnoreCase("evs")) {
                    message = "SUCCESS";
                } else {
                    // clear removes every key in this preferences file, not just the ones written
                    // above.
                    editor.clear();
                    editor.commit();
                    message = "Old Account";
                }
                if (message.equalsIgnoreCase("SUCCESS")) {
                    // Marks no backup as running for the new session.
                    Utility.setBackupRunning(false);

                    Runnable backupRunnable = new Runnable() {
                        @Override
                        public void run() {
                        }
                    };
                    Thread thread = new Thread(backupRunnable);
                    thread.start();

                }
            }
        } catch (ClientProtocolException e) {
            // Being an IOException subtype, this must be caught before the IOException branch.
            message = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            message = "No Internet Connection";
        } catch (Exception e) {
            e.getStackTrace();
            message = "Operation failed.Try again.";
        } finally {
            try {
                response.close();
                bacc.close();
            } catch (Exception ex) {

            }

        }

        return message;
    }

    /**
     * Runs loginEvsAccount with the username in args[0] and the password in args[1] and reports to
     * activity, which setActivity swaps across rotation. setActivity only changes the reference
     * and does not deliver an earlier result.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {
        Signup owner;
        private String result;
        private boolean done;
        Signup activity;

        @Override
        protected Void doInBackground(String... args) {
            result = owner.loginEvsAccount(args[0], args[1]);
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            done = true;
            if (activity != null)
                activity.onLoginResult();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            done = false;
        }

        public void setActivity(Signup activity) {
            this.activity = activity;
        }
    }

    /**
     * Starts SignupTask only when a network is available; otherwise it shows a short no-connection
     * toast and nothing runs. The task gets empty token and token type strings ahead of the form
     * values.
     */
    void startSignupTask() {
        if (Utility.isNetworkAvailable(getApplicationContext())) {
            String token = "";
            String tokenType = "";
            signupTask = new SignupTask(Signup.this);
            signupTask
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                            token, tokenType, usernameText, emailText,
                            passwordText});
        } else {
            Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION));
        }

    }

    /**
     * Validates the form from top to bottom and starts sign-up once every required check has
     * passed. Blank fields show a toast and move focus to that field; format errors show a toast
     * and return without moving focus. With the encryption switch off, sign-up starts right after
     * the password checks, and the key fields are not validated.
     */
    private void validateAndSignup() {

        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                this.passwordField.getApplicationWindowToken(),
                0);
        View focusView = null;
        usernameText = usernameField.getText().toString().trim();
        // The email is lower-cased as well as trimmed, so a mixed-case entry is checked and sent
        // in lower case.
        emailText = emailField.getText().toString().trim().toLowerCase();
        passwordText = passwordField.getText().toString().trim();
        encKey = encKeyField.getText().toString().trim();
        confirmEncKey = confirmEncKeyField.getText().toString().trim();

        if (usernameText == null || usernameText.equals("")) {

            Utility.showShortToast(getApplicationContext(),
                    "Username cannot be blank");
            focusView = usernameField;
        } else if (!isValidUsername(usernameText)) {
            Utility.showShortToast(
                    getApplicationContext(),
                    "Username can only contain characters a-z,A-Z,0-9 and underscore");
            return;
        } else if (emailText == null || emailText.equals("")) {
            Utility.showShortToast(getApplicationContext(),
                    "Email Address cannot be blank");
            focusView = emailField;
        } else if (!isValidEmail(emailText)) {
            Utility.showShortToast(getApplicationContext(),
                    "Enter a valid email address");
            return;
        } else if (passwordText == null || passwordText.equals("")) {
            Utility.showShortToast(getApplicationContext(),
                    "Password cannot be blank");
            focusView = passwordField;
        } else if (passwordText.length() < 6 || passwordText.length() > 20) {
            Utility.showShortToast(getApplicationContext(),
                    getResources().getString(R.string.ERROR_PASSWORD_LENGTH));
            return;
        } else if (!isValidPassword(passwordText)) {
            Utility.showShortToast(
                    getApplicationContext(),
                    "Password can only contain characters A-Z,a-z, 0-9 and /~`!@#$%^&*()-_+={}[]|;'<>,.?\"");
            return;
        } else if (!isEncryptionFieldsVisible()) {
            startSignupTask();
        } else if (encKey.equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Encryption Key cannot be blank", Toast.LENGTH_SHORT);
            toast.show();
            focusView = encKeyField;
        } else if (encKey.length() < 6 || encKey.length() > 250) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Encryption key must be between 6 - 250 characters",
                    Toast.LENGTH_SHORT);
            toast.show();
            focusView = encKeyField;
        } else if (encKey.contains(" ")) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Encryption Key cannot contain space", Toast.LENGTH_SHORT);
            toast.show();
            focusView = encKeyField;
        } else if (confirmEncKey.equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Encryption Key cannot be blank", Toast.LENGTH_SHORT);
            toast.show();
            focusView = confirmEncKeyField;
        } else if (!encKey.equals(confirmEncKey)) {
            Toast toast = Toast.makeText(getApplicationContext(),
                    "Both Encryption Keys should match", Toast.LENGTH_SHORT);
            toast.show();
            focusView = confirmEncKeyField;
        } else {
            startSignupTask();
        }

        // Set focus on error field
        if (focusView != null) {
            focusView.requestFocus();
        }

    }

    /**
     * Plain holder for the form text carried across a configuration change by
     * onRetainCustomNonConfigurationInstance and read back in onCreate.
     */
    public class SavedState {
        String username;
        String email;
        String password;
        boolean encryptionEnabled;
        String encKey;
        String confirmEncKey;
    }

    /**
     * Handles SignupTask's result on the main thread. On "SUCCESS" it clears the per-app
     * preference file and then either asks for an encryption key, when the stored configstatus is
     * "NOT SET", or opens the next screen as an empty account. Any other result closes the
     * progress dialog and shows the message as a toast.
     */
    private void onSignupResult() {
        String message = "ERROR";
        if (signupTask != null) {
            message = signupTask.getResult();
        }
        if (message != null && message.equalsIgnoreCase("SUCCESS")) {
            try {
                SharedPreferences appPrefs = getSharedPreferences(
                        Utility.getPreferenceName(this), 0);
                Editor editor = appPrefs.edit();
                // Clears the file named by Utility.getPreferenceName; a failure here is ignored
                // and does not stop the success path.
                editor.clear();
                editor.commit();
            } catch (Exception e) {

            }
            Utility.setBackupRunning(false);
            signupTask = null;
            // An account whose encryption is not set yet asks for it first; the dialog opens the
            // backup screen once it is set.
            if (AppPreferences.getPreferences().getString("configstatus", "")
                    .equalsIgnoreCase("NOT SET")) {
                dismissDialog();
                showEncryptionKeyDialog();
            } else {
                openNextScreen(true);
            }
        } else {
            dismissDialog();
            Toast toast = null;
            if (message.equalsIgnoreCase("Username already exists")) {
                toast = Toast.makeText(getApplicationContext(),
                        "Username already exists", Toast.LENGTH_SHORT);
            } else {
                toast = Toast.makeText(getApplicationContext(), message,
                        Toast.LENGTH_SHORT);
            }
            toast.show();
        }

        signupTask = null;
    }

    /**
     * Stores the auto camera upload flag in the per-app preference file with a synchronous commit.
     */
    private void setAutoCameraUpload(boolean checkedPosition) {
        SharedPreferences evsAppPref = getSharedPreferences(
                Utility.getPreferenceName(getApplicationContext()),
                0);
        Editor evsAppPrefEditor = evsAppPref.edit();
        evsAppPrefEditor.putBoolean("Autocameraupload", checkedPosition);
        evsAppPrefEditor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_new_edited);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.new_account);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackButton();
            }
        });
        // Lock orientation if device is not a tablet
        if (!Utility.isTabletDevice(getApplicationContext())) {
            Utility.lockReverseLandscape(this);
        }

        Bundle bun = getIntent().getExtras();
        // Starting with an empty list lets openNextScreen's size check work without extras.
        // getStringArrayList can still return null when the key is absent, and openNextScreen
        // handles that too.
        uploadPaths = new ArrayList<>();
        if (bun != null) {
            uploadPaths = bun.getStringArrayList("uploadPathsArraylist");
        }
        Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
        isFromSignin = getIntent().getBooleanExtra(
                "isFromSignin", isFromSignin);
        // Views must be bound before the retained state below is written into them.
        bindViews();

        // The retained list comes from the previous instance's
        // onRetainCustomNonConfigurationInstance. Its SavedState text is put back, and any running
        // task is pointed at this activity so its result reaches the new screen. Setting the
        // password text fires the strength watcher, so the bars are redrawn.
        Object previousState = getLastCustomNonConfigurationInstance();
        if (previousState != null) {
            List<Object> list = (List<Object>) previousState;
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                if (obj instanceof SavedState) {
                    usernameField.setText(((SavedState) obj).username);
                    emailField.setText(((SavedState) obj).email);
                    passwordField.setText(((SavedState) obj).password);
                    confirmEncKeyField.setText(((SavedState) obj).confirmEncKey);
                    encKeyField.setText(((SavedState) obj).encKey);
                } else if (obj instanceof LoginTask) {
                    loginTask = (LoginTask) obj;
                    loginTask.setActivity(this);
                } else if (obj instanceof SignupTask) {
                    signupTask = (SignupTask) obj;
                    // If SignupTask finished during the change, attachActivity delivers its result
                    // here at once.
                    signupTask.attachActivity(this);
                } else if (obj instanceof KeyValidationTask) {
                    configTask = (KeyValidationTask) obj;
                    configTask.setActivity(this);
                }
            }
        }

    }

    /**
     * Back is consumed here so that it goes through handleBackButton; other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBackButton();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    }

    /**
     * Skips the check while a sign-up or login task is running. Otherwise, when
     * Utility.isUsernameValid reports stored credentials, it sets the "wifi" upload default if
     * none is set, completes the login flow and closes this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isFromSignin = getIntent().getBooleanExtra(
                "isFromSignin", isFromSignin);
        if (this.signupTask == null && this.loginTask == null) {
            if (Utility.isUsernameValid(getApplicationContext())) {
                SharedPreferences appPrefs = getSharedPreferences(
                        Utility.getPreferenceName(this), 0);
                String uploadMethod = appPrefs.getString("UploadMethod", "");

                if (uploadMethod != null && uploadMethod.equalsIgnoreCase("")) {
                    Editor editor = appPrefs.edit();
                    editor.putString("UploadMethod",
                            "wifi");
                    editor.commit();
                    setAutoCameraUpload(false);
                }
                finishLoginFlow();
                finish();
            }
        }
    }

    /**
     * Packs the form text and at most one running task into a list that survives a configuration
     * change. Each task is detached from this activity first so it does not call into a destroyed
     * screen. The order of priority is login, then signup, then key validation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        List<Object> list = new ArrayList<>();

        SavedState save = new SavedState();
        save.username = usernameField.getText().toString();
        save.email = emailField.getText().toString();
        save.password = passwordField.getText().toString();
        save.encryptionEnabled = this.isEncryptionFieldsVisible();
        save.confirmEncKey = confirmEncKeyField.getText().toString();
        save.encKey = encKeyField.getText().toString();
        list.add(save);

        if (loginTask != null) {
            loginTask.setActivity(null);
            list.add(loginTask);
        } else if (signupTask != null) {
            signupTask.attachActivity(null);
            list.add(signupTask);
        } else if (configTask != null) {
            configTask.setActivity(null);
            list.add(configTask);
        } else {
            return list;
        }

        return list;
    }

    /**
     * Closes the progress or message dialog held under the "dialog" tag. When no such fragment
     * exists, the lookup gives null, the call on it throws, and the empty catch ends the method
     * quietly, so it can be called when nothing is shown.
     */
    public void dismissDialog() {

        try {
            DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("dialog");
            if (dialog.getDialog() != null) {
                if (dialog.getDialog().isShowing()) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {

        }
    }

    void setEncryptionFieldsVisible(boolean encryptionFieldsVisible) {
        this.encryptionFieldsVisible = encryptionFieldsVisible;
    }

    /**
     * Leaves the encryption key fields as they are.
     */
    void clearFields() {
        usernameField.setText("");
        emailField.setText("");
        passwordField.setText("");
    }

    boolean isEncryptionFieldsVisible() {
        return encryptionFieldsVisible;
    }

    /**
     * Clearing the text matters because validateAndSignup reads these fields, and an empty encKey
     * makes sign-up use default encryption.
     */
    private void hideEncryptionFields() {
        setEncryptionFieldsVisible(false);
        confirmEncKeyField.setVisibility(View.GONE);
        encKeyField.setVisibility(View.GONE);
        confirmEncKeyField.setText("");
        encKeyField.setText("");
    }

    /**
     * Uses the same "dialog" tag as the progress dialogs so that dismissDialog can close it.
     */
    private void showEncryptionKeyDialog() {

        new EncryptionFragment().show(getSupportFragmentManager(), "dialog");
    }

    private void showEncryptionFields() {
        setEncryptionFieldsVisible(true);
        encKeyField.requestFocus();
        encKeyField.setVisibility(View.VISIBLE);
        confirmEncKeyField.setVisibility(View.VISIBLE);
    }

    private void showPrivateKeyPrompt() {

        showDialogFragment(22);

    }

    // Creates a free account and stores the returned account details
    private String performFreeSignup(String username, String emailid,
                                     String password) {
        // Returns "SUCCESS" after saving the account, the server's desc text when res is not
        // success, "Server not responding" for an empty body or a missing desc, or a fixed failure
        // text for exceptions. It runs on SignupTask's worker thread and reads the encKey field
        // that was set on the main thread before the task started.
        String message = null;
        InputStream response = null;
        ByteArrayOutputStream bacc = null;
        Editor editor = null;

        try {
            response = postSignupRequest("https://service.example/newibackup/appjsp/IBLiteEVSFreeSingup.jsp",
                    username, emailid, password);
            bacc = new ByteArrayOutputStream();
            int len;
            byte b[] = new byte[1024];
            SharedPreferences appPrefs = AppPreferences
                    .getPreferences();

            editor = appPrefs.edit();
            while ((len = response.read(b)) >= 0) {
                bacc.write(b, 0, len);
            }
            byte data[] = bacc.toByteArray();
            String responseData = new String(data);
            if (responseData.trim().equals("")) {
                message = "Server not responding";
            } else {
                JSONObject jsonObj = new JSONObject(responseData);
                String res = jsonObj.getString("res");
                if (res.equalsIgnoreCase("SUCCESS")) {
                    /**
                     * Save server response in local appPreferences
                     */
                    Logger.log(this, "Signup Response -> " + res);
                    // The configtype written here is overwritten a few lines below, depending on
                    // whether encKey is present.
                    if (jsonObj.has("configtype")) {
                        editor.putString("configtype",
                                jsonObj.getString("configtype"));
                    } else {
                        editor.putString("configtype", "");
                    }
                    if (jsonObj.has("plantype")) {
                        editor.putString("plantype",
                                jsonObj.getString("plantype"));
                    }
                    editor.putString("configstatus",
                            jsonObj.getString("configstatus"));
                    editor.putString("encstatus",
                            jsonObj.getString("encstatus"));
                    // A non-empty key makes this a private-key account and stores the key through
                    // Utility.saveEncryptedPassword; otherwise the stored key is blanked.
                    if (encKey != null && !encKey.equals("")) {
                        editor.putString("configtype", "private");
                        Utility.saveEncryptedPassword(getApplicationContext(), encKey);
                    } else {

                        editor.putString("configtype", "default");
                        editor.putString("encpassword", "");

                    }
                    editor.putBoolean("isaccountempty", true);
                    editor.putString("acctype",
                            jsonObj.getString("acctype"));
                    editor.putString("accounttype",
                            jsonObj.getString("accounttype"));

                    editor.putString("servername",
                            jsonObj.getString("servername"));
                    // user_location is required. String.replace swaps every "www" in the value,
                    // not only the leading one.
                    String userLocation = jsonObj.getString("user_location");
                    if (userLocation.startsWith("www")) {
                        userLocation = userLocation.replace("www", "app");
                    }
                    editor.putString("user_location", userLocation);
                    editor.putString("username",
                            jsonObj.getString("username"));

                    if (jsonObj.has("firstname")) {
                        editor.putString("firstname",
                                jsonObj.getString("firstname"));
                    } else {
                        editor.putString("firstname", "");
                    }
                    if (jsonObj.has("lastname")) {
                        editor.putString("lastname",
                                jsonObj.getString("lastname"));
                    } else {
                        editor.putString("lastname", "");
                    }
                    if (jsonObj.has("emailid")) {
                        editor.putString("emailid",
                                jsonObj.getString("emailid"));
                    } else {
                        editor.putString("emailid", "");
                    }

                    editor.putString("password", password);
                    editor.putBoolean("isbackup", false);
                    editor.putBoolean("isbackupallfrag", false);
                    editor.putString("accountCreation_date",
                            jsonObj.getString("accountCreation_date"));
                    editor.putString("totalquota",
                            jsonObj.getString("totalquota"));
                    editor.putString("usedquota",
                            jsonObj.getString("usedquota"));
                    editor.putString("optionid",
                            jsonObj.getString("optionid"));
                    if (jsonObj.has("new_backup_approach_android")) {
                        editor.putString("new_backup_approach_android",
                                jsonObj.getString("new_backup_approach_android"));
                    }
                    editor.putString("new_backup_approach_date",
                            jsonObj.getString("new_backup_approach_date"));
                    editor.putString("enddate",
                            jsonObj.getString("enddate"));

                    // apply queues the write asynchronously. The account fields stay saved even if
                    // parsing the devices below throws, in which case the catch still returns
                    // "Operation failed.Try again.".
                    editor.apply();

                    // Parsing all the devices
                    ArrayList<Hashtable<String, String>> devices = new ArrayList<>();
                    // Each entry under devices becomes a table of Name, Type, ReferencingFolder
                    // and Identifier, with BackupTime and FBStatus added for FACEBOOK devices and
                    // defaulting to empty. The list goes to DeviceListCache only when the key is
                    // present.
                    if (jsonObj.has("devices")) {
                        JSONObject jsObj = jsonObj.getJSONObject("devices");
                        JSONArray deviceNames = jsObj.names();
                        // names() returns null for an empty object, which the loop condition
                        // checks.
                        for (int i = 0; deviceNames != null && i < deviceNames.length(); i++) {
                            Hashtable<String, String> deviceItem = new Hashtable<>();
                            JSONObject deviceObj = jsObj.getJSONObject(deviceNames.getString(i));
                            String deviceName = deviceObj.getString("Name");
                            String deviceType = deviceObj.getString("Type");
                            String referencingFolder = deviceObj.getString("ReferencingFolder");
                            String identifier = deviceObj.getString("Identifier");
                            String backuptime = "";
                            String fbstatus = "";
                            if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                                if (deviceObj.has("BackupTime")) {
                                    backuptime = deviceObj.getString("BackupTime");
                                }
                            }
                            if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                                if (deviceObj.has("FBStatus")) {
                                    fbstatus = deviceObj.getString("FBStatus");
                                }
                            }
                            deviceItem.put("Name", deviceName);
                            deviceItem.put("Type", deviceType);
                            deviceItem.put("ReferencingFolder",
                                    referencingFolder);
                            deviceItem.put("Identifier", identifier);
                            if (deviceType.equalsIgnoreCase("FACEBOOK")) {
                                deviceItem.put("BackupTime", backuptime);
                                deviceItem.put("FBStatus", fbstatus);
                            }
                            devices.add(deviceItem);
                        }
                        DeviceListCache.setDevices(devices);
                    }

                    // Same per-app upload defaults as loginEvsAccount, except that auto camera
                    // upload is turned off on every successful sign-up here.
                    SharedPreferences evsAppPref = getSharedPreferences(
                            Utility.getPreferenceName(this), 0);
                    Editor evsAppPrefEditor = evsAppPref.edit();

                    String uploadMethod = evsAppPref.getString(
                            "UploadMethod", "");
                    if (evsAppPref.getString("uploadquality", null) == null) {
                        evsAppPrefEditor.putString("uploadquality",
                                "good");
                    }

                    if (uploadMethod != null
                            && uploadMethod.equalsIgnoreCase("")) {
                        evsAppPrefEditor.putString(
                                "UploadMethod", "wifi");
                    }

                    evsAppPrefEditor.commit();
                    setAutoCameraUpload(false);
                    Utility.setBackupRunning(false);
                    message = "SUCCESS";
                } else {
                    // A failure reply without desc falls back to "Server not responding".
                    try {
                        String desc = jsonObj.getString("desc");
                        Logger.log(this, "Signup Error Response -> " + desc);
                        message = desc;
                    } catch (Exception e) {
                        message = "Server not responding";
                    }
                }

            }
        } catch (ClientProtocolException e) {
            Logger.log(this, "Exception in Signup Task -> "
                    + Utility.getStackTraceString(e));
            message = "Protocol not working(401 Unauthorised.) ";
        } catch (IOException e) {
            Logger.log(this, "Exception in Signup Task 1 -> "
                    + Utility.getStackTraceString(e));
            message = "Operation failed.Try again.";
        } catch (Exception e) {
            Logger.log(this, "Exception in Signup Task 2 -> "
                    + Utility.getStackTraceString(e));
            message = "Operation failed.Try again.";
        } finally {
            try {
                response.close();
                bacc.close();
            } catch (Exception ex) {

            }

        }
        return message;

    }

    /**
     * Runs validatePrivateKey on a worker thread and reports to onSignupTaskResult. onPreExecute
     * shows the progress dialog before the work starts, and setActivity swaps the target across
     * rotation.
     */
    private class KeyValidationTask extends AsyncTask<String, Void, Void> {
        Signup activity;
        private boolean done;
        private String result;

        KeyValidationTask(Signup activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(String... args) {
            result = validatePrivateKey(args[0]);
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            done = true;
            if (activity != null)
                activity.onSignupTaskResult();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialogFragment(19);
            done = false;
        }

        public void setActivity(Signup activity) {
            this.activity = activity;
        }
    }

    /**
     * Handles LoginTask's result. On success it calls Utility.deleteFolder for the logged-in
     * username and decrypts the stored key. A set config with default encryption or a stored key
     * then opens the next screen, a set config without a key asks for one, and an unset config
     * clears the form and opens the encryption dialog. On failure the server text is reworded to
     * speak of the email address and shown as a toast.
     */
    public void onLoginResult() {
        dismissDialog();
        String message = loginTask.getResult();
        if (message != null && message.equalsIgnoreCase("SUCCESS")) {
            loginTask = null;
            SharedPreferences prefs = AppPreferences.getPreferences();
            String configStatus = prefs.getString("configstatus", "");
            String configtype = prefs.getString("configtype", "");
            String encPassword = prefs.getString("encpassword", "");
            String loggedusername = prefs.getString("username", "");
            Utility.deleteFolder(getApplicationContext(), loggedusername);
            // The stored key is decrypted here only so the check below can see whether it is empty
            // once decrypted.
            if (encPassword != null && !encPassword.equalsIgnoreCase("")) {

                encPassword = Utility.decryptPassword(getApplicationContext(), encPassword);
            }
            if (configStatus.equalsIgnoreCase("set")) {
                if (configtype.equalsIgnoreCase("default")
                        || (encPassword != null && !encPassword.equals(""))) {
                    dismissDialog();
                    openNextScreen(true);
                } else {
                    dismissDialog();
                    showPrivateKeyPrompt();
                }
            } else {
                dismissDialog();
                clearFields();
                showEncryptionKeyDialog();
            }
        } else if (message != null) {
            // Show "email address" in place of "username" in server messages
            String msg = message;
            // Example: "Invalid Username" becomes "Invalid email address"; the upper-case pass
            // then runs on the already reworded text.
            if (message.contains("username") || message.contains("Username")) {
                msg = message.replaceAll("username", "email address").replaceAll("Username", "email address");
            }
            if (message.contains("USERNAME")) {
                msg = msg.replaceAll("USERNAME", "EMAIL ADDRESS");
            }
            // This server text is replaced with a fixed message instead of the reworded one.
            if (message.indexOf("The Password field is required.") != -1) {
                Utility.showShortToast(getApplicationContext(), "Invalid username/email or password");
            } else {
                Utility.showShortToast(getApplicationContext(), msg);
            }

        }
        // Cleared on every path, so onResume's check no longer sees a running task.
        loginTask = null;
    }

    /**
     * Scores a password from 0 to 100 and maps it to WEAK below 34, GOOD below 68, and STRONG
     * otherwise. Passwords under 6 characters, or equal to the username ignoring case, are WEAK at
     * once. The score starts at 6 per character, loses what stripRepeats removes for block sizes 1
     * to 6, and gains or loses fixed amounts from the patterns below. Example "Abcdef12": 48,
     * minus 21, plus 10 for mixed case and 15 for letters with digits gives 52, so GOOD.
     */
    public String checkPasswordStrength(String password, String username) {
        String strength = "WEAK";
        if (password.length() < 6) {
            return strength;
        }
        if (password.toLowerCase().equals(username.toLowerCase())) {
            return strength;
        }

        int iPasswordScore = 0;
        iPasswordScore += password.length() * 6;

        // For a password with no repeated blocks, stripRepeats(k) returns k fewer characters, so
        // these six lines subtract 1+2+3+4+5+6 = 21. Repeated blocks make the result shorter and
        // the penalty larger.
        iPasswordScore += (stripRepeats(1, password).length() - password
                .length()) * 1;
        iPasswordScore += (stripRepeats(2, password).length() - password
                .length()) * 1;
        iPasswordScore += (stripRepeats(3, password).length() - password
                .length()) * 1;
        iPasswordScore += (stripRepeats(4, password).length() - password
                .length()) * 1;
        iPasswordScore += (stripRepeats(5, password).length() - password
                .length()) * 1;
        iPasswordScore += (stripRepeats(6, password).length() - password
                .length()) * 1;

        // // Numbers >= 3
        if (password.matches("(.*[0-9].*[0-9].*[0-9].*)")) {
            iPasswordScore += 5;
        }
        // // Special Characters >= 2
        if (password
                .matches("(.*[!,@,#,$,%,^,&,*,?,_,~].*[!,@,#,$,%,^,&,*,?,_,~].*)")) {
            iPasswordScore += 5;
        }
        // // Uppercase >= 1 and Lowercase >= 1
        if (password.matches("(.*[a-z].*[A-Z].*)|(.*[A-Z].*[a-z].*)")) {
            iPasswordScore += 10;
        }
        // // Letters and Numbers >= 1
        if (password.matches("(.*[a-zA-Z].*[0-9].*)|(.*[0-9].*[a-zA-Z].*)")) {
            iPasswordScore += 15;
        }
        // // Numbers and Special Characters >= 1

        if (password
                .matches("(.*[!,@,#,$,%,^,&,*,?,_,~].*[0-9].*)|(.*[0-9].*[!,@,#,$,%,^,&,*,?,_,~].*)")) {
            iPasswordScore += 15;
        }
        // // Letters and Special Characters >= 1

        if (password
                .matches("(.*[!,@,#,$,%,^,&,*,?,_,~].*[a-zA-Z].*)|(.*[a-zA-Z].*[!,@,#,$,%,^,&,*,?,_,~].*)")) {
            iPasswordScore += 15;
        }
        // // Password is a single letter or all Numbers
        if (password.matches("[a-zA-Z]")
                || password.matches("\\d{0," + password.length() + "}")) {
            iPasswordScore -= 10;
        }

        // // Keep the score between 0 and 100
        if (iPasswordScore < 0) {
            iPasswordScore = 0;
        }
        if (iPasswordScore > 100) {
            iPasswordScore = 100;
        }
        if (iPasswordScore < 34) {
            strength = "WEAK";
        } else if (iPasswordScore < 68) {
            strength = "GOOD";
        } else {
            strength = "STRONG";
        }

        return strength;
    }

    /**
     * Only the toggleButton switch is handled; turning it off also clears the key fields.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
                                 final boolean isChecked) {
        if (buttonView.getId() == R.id.toggleButton) {
            if (isChecked) {
                showEncryptionFields();
            } else {
                hideEncryptionFields();
            }
        }
    }

    /**
     * Handles the account link, the sign-up button and the info button. The info button opens a
     * help page with a VIEW intent and shows a toast when no app can handle it.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.id_already_have_account) {
            Utility.openHomeScreen(getApplicationContext());
        } else if (id == R.id.id_signup_button) {
            validateAndSignup();
        } else if (id == R.id.info) {
            final Intent intent;
            try {
                intent = new Intent("android.intent.action.VIEW", Uri.parse("https://website.example/android-help/encryption.html"));
                startActivityForResult(intent, 0);
            } catch (final ActivityNotFoundException ex) {
                ex.printStackTrace();
                Toast toast = Toast.makeText(getApplicationContext(), R.string.please_install_webbrowser, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Handles KeyValidationTask's result. "SUCCESS" opens the next screen as an empty account;
     * anything else, including the empty string validatePrivateKey returns for an unknown result,
     * is shown as a toast.
     */
    public void onSignupTaskResult() {
        String message = configTask.getResult();
        if (message != null && message.equalsIgnoreCase("SUCCESS")) {
            dismissDialog();
            openNextScreen(true);
        } else {
            dismissDialog();
            Utility.showShortToast(getApplicationContext(), message);
        }
        configTask = null;
    }

    /**
     * Shows a DialogFragmentHandler for the given id under the "dialog" tag. If a handler is
     * already on screen, that same instance is removed and re-added, keeping the id it was built
     * with; otherwise a fresh one is built with the new id. IllegalStateException, which a commit
     * throws after the state has been saved, is logged and the dialog is skipped.
     */
    public void showDialogFragment(int id) {
        try {

            Fragment dialog = getSupportFragmentManager().findFragmentByTag("dialog");
            if (messageDialog == null) {
                messageDialog = new DialogFragmentHandler(id, dialogMessage);
            }
            FragmentTransaction transaction;
            if (dialog != null && dialog instanceof DialogFragmentHandler) {
                if (messageDialog.getDialog() != null && messageDialog.getDialog().isShowing()) {
                    getSupportFragmentManager().beginTransaction().remove(messageDialog).commit();
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(messageDialog, "dialog");
                } else {
                    messageDialog = new DialogFragmentHandler(id, dialogMessage);
                    transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(messageDialog, "dialog");
                }
            } else {
                messageDialog = new DialogFragmentHandler(id, dialogMessage);
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(messageDialog, "dialog");
            }
            transaction.commit();


        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the views, sets the strength bars to their starting color, hides the key fields and
     * the strength text, and wires the listeners. It must run after setContentView and before any
     * code that reads the fields.
     */
    private void bindViews() {
        privacyPolicyLink = (TextView) findViewById(R.id.privacy_policy);
        privacyPolicyLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.openPrivacyPolicy(Signup.this);
            }
        });
        usernameField = (ClearableEditText) findViewById(R.id.id_usname);
        usernameField.requestFocus();
        emailField = (ClearableAutoCompleteEditText) findViewById(R.id.id_email);
        passwordField = (ClearableEditText) findViewById(R.id.id_password);
        signupButton = (Button) findViewById(R.id.id_signup_button);
        alreadyHaveAccountLink = (TextView) findViewById(R.id.id_already_have_account);
        encPasswordBrowseIcon = (ImageView) findViewById(R.id.id_enc_password_br);
        confirmEncKeyField = (ClearableEditText) findViewById(R.id.id_confirm_enc_password);
        encKeyField = (ClearableEditText) findViewById(R.id.id_enc_password);

        passwordStrengthText = (TextView) findViewById(R.id.passwordstrength_text);
        strengthBar1 = (ImageView) findViewById(R.id.view1);
        strengthBar2 = (ImageView) findViewById(R.id.view2);
        strengthBar3 = (ImageView) findViewById(R.id.view3);
        strengthBar4 = (ImageView) findViewById(R.id.view4);
        strengthBar5 = (ImageView) findViewById(R.id.view5);

        strengthBar1.setBackgroundColor(Color.parseColor("#bed6e6"));
        strengthBar2.setBackgroundColor(Color.parseColor("#bed6e6"));
        strengthBar3.setBackgroundColor(Color.parseColor("#bed6e6"));
        strengthBar4.setBackgroundColor(Color.parseColor("#bed6e6"));
        strengthBar5.setBackgroundColor(Color.parseColor("#bed6e6"));

        passwordStrengthText.setVisibility(View.GONE);
        passwordStrengthText.setText("");


        confirmEncKeyField.setVisibility(View.GONE);
        encKeyField.setVisibility(View.GONE);
        signupButton.setOnClickListener(this);
        alreadyHaveAccountLink.setOnClickListener(this);
        SwitchCompat enableButton = (SwitchCompat) findViewById(R.id.toggleButton);
        enableButton.setOnCheckedChangeListener(this);
        ImageButton shareEnKey = (ImageButton) findViewById(R.id.info);
        shareEnKey.setOnClickListener(this);

        // Recomputes strength on every edit and colors two, three or all five bars for WEAK, GOOD
        // or STRONG. The empty check runs last, so an empty field, which checkPasswordStrength
        // rates WEAK, is reset to the starting look set in bindViews.
        passwordField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The current username is read too, so a password equal to it shows WEAK. Editing
                // only the username does not refresh the bars.
                String strength = checkPasswordStrength(passwordField.getText().toString(), usernameField.getText().toString());

                if (strength.equalsIgnoreCase("WEAK")) {
                    strengthBar1.setBackgroundColor(Color.parseColor("#d12925"));
                    strengthBar2.setBackgroundColor(Color.parseColor("#d12925"));
                    strengthBar3.setBackgroundColor(Color.parseColor("#bed6e6"));
                    strengthBar4.setBackgroundColor(Color.parseColor("#bed6e6"));
                    strengthBar5.setBackgroundColor(Color.parseColor("#bed6e6"));
                    passwordStrengthText.setVisibility(View.VISIBLE);
                    passwordStrengthText.setText(strength);

                    passwordStrengthText.setTextColor(Color.parseColor("#d12925"));

                }
                if (strength.equalsIgnoreCase("GOOD")) {
                    strengthBar1.setBackgroundColor(Color.parseColor("#b2b200"));
                    strengthBar2.setBackgroundColor(Color.parseColor("#b2b200"));
                    strengthBar3.setBackgroundColor(Color.parseColor("#b2b200"));
                    strengthBar4.setBackgroundColor(Color.parseColor("#bed6e6"));
                    strengthBar5.setBackgroundColor(Color.parseColor("#bed6e6"));
                    passwordStrengthText.setVisibility(View.VISIBLE);
                    passwordStrengthText.setText(strength);
                    passwordStrengthText.setTextColor(Color.parseColor("#b2b200"));
                }
                if (strength.equalsIgnoreCase("STRONG")) {
                    strengthBar1.setBackgroundColor(Color.parseColor("#4c985d"));
                    strengthBar2.setBackgroundColor(Color.parseColor("#4c985d"));
                    strengthBar3.setBackgroundColor(Color.parseColor("#4c985d"));
                    strengthBar4.setBackgroundColor(Color.parseColor("#4c985d"));
                    strengthBar5.setBackgroundColor(Color.parseColor("#4c985d"));
                    passwordStrengthText.setVisibility(View.VISIBLE);
                    passwordStrengthText.setText(strength);
                    passwordStrengthText.setTextColor(Color.parseColor("#4c985d"));

                }
                if (passwordField.getText().toString().length() <= 0) {
                    strengthBar1.setBackgroundColor(Color.parseColor("#bed6e6"));
                    strengthBar2.setBackgroundColor(Color.parseColor("#bed6e6"));
                    strengthBar3.setBackgroundColor(Color.parseColor("#bed6e6"));
                    strengthBar4.setBackgroundColor(Color.parseColor("#bed6e6"));
                    strengthBar5.setBackgroundColor(Color.parseColor("#bed6e6"));
                    passwordStrengthText.setText("");
                    passwordStrengthText.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The keyboard's done action submits the form just as the sign-up button does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndSignup();
                    return true;
                }

                return false;
            }
        });


        setupKeyboardListener();
    }

    /**
     * Starts key validation with the entered key. From API level ICE_CREAM_SANDWICH on it runs on
     * the thread pool, and on older levels with plain execute. The task is kept in configTask so
     * that rotation can hand it to the next instance.
     */
    void startKeyValidationTask(String result) {

        configTask = new KeyValidationTask(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            configTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, result);
        else
            configTask.execute(result);
    }

}
