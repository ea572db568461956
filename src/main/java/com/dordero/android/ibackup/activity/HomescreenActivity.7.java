package com.dordero.android.ibackup.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.c_2;
import androidx.loader.app.LoaderManager;
import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.BackupManager;
import app.backup.Utility;
import com.dordero.android.ibackup.activity.util.ClearableAutoCompleteEditText;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * On tablets, signup, login, key and forgot-password layouts switch inside this activity. Back
 * presses and configuration changes follow whichever of them is visible.
 */
public class HomescreenActivity extends AppCompatActivity implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        CompoundButton.OnCheckedChangeListener {

    private static final String LAYOUT_FALG = "whichLayoutIsVisible";
    private static final String FROM_SIGNUP = "fromsignup";
    private static final String FROM_LOGIN = "fromlogin";
    private static final String FROM_FOR_PASSWORD = "fromforgotpassword";
    private static final String FROM_LOGIN2 = "fromvalidateencryption";
    private static final String FROM_SETENCRYP = "fromsetprivateencryptionkey";
    private static final String FROM_CHENCRYP = "fromchooseencryptiontype";
    private LinearLayout loginLayout;
    private RelativeLayout signupLayout;
    private RelativeLayout loginLayout2;
    private RelativeLayout chooseEncryptionLayout;
    private RelativeLayout privateEncryptionKeyLayout;
    private LinearLayout forgotPasswordLayout;
    private ClearableEditText emailField, passwordField,
            confirmEncField, altPhoneField, loginUsernameField,
            loginPasswordField, confirmPrivKeyField, answerField,
            encKeyField, confirmKeyField;
    private ClearableAutoCompleteEditText emailAutoCompleteEditText;

    private Pattern passwordPattern;
    private Dialog dialog;
    private LookupTask fetchTask;
    private ForgotPasswordTask backgroundTask;
    private String dialogTitle, legacyUsername, accountDescription,
            password, configType, defaultErrorMessage;
    private boolean dirty, autoSyncEnabled, autoLoginEnabled, busy;
    Boolean dialogShowing;
    private AccountTask loginTask;
    private LoginTask setupTask;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On phone layouts the key is always consumed. The fragment manager's g() runs when a
            // TwoFa fragment exists and its M0() returns true; otherwise handleBackButton()
            // decides.
            if (!Utility.isTabletLayout(this)) {
                if (getSupportFragmentManager()
                        .findFragmentByTag("TwoFa") != null
                        && getSupportFragmentManager()
                        .findFragmentByTag("TwoFa")
                        .M0()) {
                    getSupportFragmentManager().
                            g();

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
                loginLayout2.setVisibility(View.GONE);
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
                loginLayout2.setVisibility(View.GONE);
                return true;
            } else if ((loginLayout2.getVisibility() == View.VISIBLE)) {
                loginLayout2.startAnimation(createSlideOutAnimation());
                loginLayout2.setVisibility(View.GONE);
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
                loginLayout2.setVisibility(View.GONE);
                privateEncryptionKeyLayout.setVisibility(View.GONE);
                return false;
            } else if ((privateEncryptionKeyLayout.getVisibility() == View.VISIBLE)) {
                privateEncryptionKeyLayout.startAnimation(createSlideOutAnimation());
                privateEncryptionKeyLayout.setVisibility(View.GONE);
                chooseEncryptionLayout.setVisibility(View.VISIBLE);
                chooseEncryptionLayout.startAnimation(createSlideInAnimation());
                loginLayout.setVisibility(View.GONE);
                forgotPasswordLayout.setVisibility(View.GONE);
                loginLayout2.setVisibility(View.GONE);
                return false;
            } else if (signupLayout.getVisibility() == View.VISIBLE) {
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

        c_2 dialog = (c_2) getSupportFragmentManager().findFragmentByTag("dialog");

        // Only tablet layouts save state. Only the first visible layout in this order is saved.
        if (Utility.isTabletLayout(this)) {
            prefs = this.getSharedPreferences(Utility.getPreferenceName(this.getApplicationContext()),
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // For signup the list holds the form snapshot first, then at most one task. setupTask
            // wins over fetchTask when both exist. A task is detached before it is kept, so it
            // does not report to this instance after it is destroyed.
            if (signupLayout.getVisibility() == View.VISIBLE) {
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

            } else if (loginLayout2.getVisibility() == View.VISIBLE) {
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
        if (upperLowerSet.matcher(password).matches()) {
            result += 10;
        }

        // add points if there are both letters and digits
        Pattern numbersSet = Pattern.compile("(.*[a-zA-Z].*[0-9].*)|(.*[0-9].*[a-zA-Z].*)");
        if (numbersSet.matcher(password).matches()) {
            result += 15;
        }

        // add points if there are both symbols and digits
        Pattern prevPattern = Pattern.compile("(.*[!,@,#,$,%,^,&,*,?,_,~].*[0-9].*)|(.*[0-9].*[!,@,#,$,%,^,&,*,?,_,~].*)");
        if (prevPattern.matcher(password).matches()) {
            result += 15;
        }

        // add points if there are both symbols and letters
        Pattern specialSet = Pattern.compile("(.*[!,@,#,$,%,^,&,*,?,_,~].*[a-zA-Z].*)|(.*[a-zA-Z].*[!,@,#,$,%,^,&,*,?,_,~].*)");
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
     * Snapshots kept across configuration changes. The flag fields hold the passwordVisibility
     * values of the fields they come from.
     */
    public class EncKeyState {
        String encKey;
        String keyFlag;
    }

    public class EncryptionKeyForm {
        String key;
        String keyValue;
        String confirmPrivateKey;
        String confirmPrivateKeyHint;
    }

    public class ContactInfo {
        String loginUsername;
        String loginPassword;
        String detail;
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

    public class ForgotPasswordForm {
        String answer;
    }



    /**
     * Checks the private key off the main thread. While the activity reference is null, the result
     * stays only in getResult().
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
            // Runs on a worker thread; params must hold at least one value.
            result = HomescreenActivity.this.validatePrivateKey(params[0]);
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void data) {
            super.onPostExecute(data);
            if (activity != null) {
                activity.handleSignupResult();
            }
        }

        public void setActivity(HomescreenActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Runs signup on a worker thread and reports through onRegistrationDone() when an activity is
     * attached.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {
        private HomescreenActivity activity;
        /**
         * Starts as an empty string until doInBackground assigns it.
         */
        private String result = "";
        private boolean finished;

        private LoginTask(HomescreenActivity activity) {
            this.activity = activity;
        }

        private void notifyActivity() {
            if (activity != null) {
                activity.onRegistrationDone();
            }
        }

        /**
         * finished is set in onPostExecute, so attaching after the work has ended delivers the
         * result at once instead of losing it.
         */
        private void attach(HomescreenActivity activity) {
            this.activity = activity;
            if (finished) {
                notifyActivity();
            }
        }

        @Override
        protected Void doInBackground(String... details) {
            // Only details 2, 3 and 4 are read, so callers must pass at least five values.
            result = signUpAndSaveSettings(
                    details[2],
                    details[3], details[4]);
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void data) {
            finished = true;
            notifyActivity();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown from a posted message, so it appears after the current
            // main-thread work ends rather than inside onPreExecute.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    showDialogFragment(19);
                }
            });
        }
    }

    /**
     * Handles the login result. When it completes normally, loginTask is cleared at the end.
     */
    public void handleLoginResponse(String response) {
        try {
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
                        showDialogFragment(27);
                    } else {
                        showTwoFaFragment();
                    }
                } else {
                    String configStatus = preferences.getString("configstatus", "");
                    String confType = preferences.getString("configtype", "");
                    String encPassword = preferences.getString("encpassword", "");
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
                            if (!dirty) {
                                dismissProgressDialog();
                                refreshAutoCameraUpload();
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("startautoupload", true);
                                editor.apply();
                                BackupManager.setUploading(true);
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
                                resumeHomeView();
                                if (dirty) {
                                    dirty = true;
                                } else {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("startautoupload", true);
                                    editor.apply();
                                    BackupManager.setUploading(true);
                                }
                            } else {
                                if (!dirty) {
                                    dismissProgressDialog();
                                    refreshAutoCameraUpload();
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("startautoupload", true);
                                    editor.apply();
                                    BackupManager.setUploading(true);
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
                // Failures other than the legacy case clear the stored preferences.
                Utility.clearPreferences(getApplicationContext());
            }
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
                            refreshAutoCameraUpload();
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("startautoupload", true);
                            editor.apply();
                            BackupManager.setUploading(true);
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
                                BackupManager.setUploading(true);
                            }
                        } else {
                            if (!dirty) {
                                dismissProgressDialog();
                                refreshAutoCameraUpload();
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("startautoupload", true);
                                editor.apply();
                                BackupManager.setUploading(true);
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
        String result = fetchTask.getResult();
        if (result != null && result.equalsIgnoreCase("SUCCESS")) {
            if (dirty) {
                openUploadFromGallery();
            } else {
                refreshAutoCameraUpload();
            }
        } else {
            resumeHomeView();
            Utility.showShortToast(getApplicationContext(), result);

        }
        fetchTask = null;
    }
}
