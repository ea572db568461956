package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import app.verification.TwoStepVerificationFragment;
import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.DeviceListFetcher;
import app.backup.DeviceListParser;
import app.backup.ServerAddressFetcher;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class HomescreenActivity extends AppCompatActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, CompoundButton.OnCheckedChangeListener {

    String logTag = HomescreenActivity.class.getSimpleName() + "::::::::::::";
    /**
     * Allows only lowercase letters, digits and underscores; the empty string also matches.
     */
    private static final Pattern LOWERCASE_NAME_PATTERN = Pattern.compile("^[a-z0-9\\_]*$");
    private int layoutState;
    private String pendingText;
    private LoginTask setupTask;
    private String fromLogout;
    private String currentValue;
    private boolean busy2;
    private boolean checked;
    private boolean dirty;
    private boolean autoLoginEnabled;
    private Hashtable<String, String> currentDevice;
    String lastHost;
    private String encryptionKey;
    private ArrayList<Hashtable<String, String>> deviceEntries;
    private AccountSetupTask checkTask;
    private String configType;
    private TextWatcher inputTextWatcher;
    private TextView notifyText;
    private RelativeLayout loginLayout2;
    private RelativeLayout chooseEncryptionLayout;
    private RelativeLayout privateEncryptionKeyLayout;
    public ClearableEditText encKeyField2;
    private LinearLayout forgotPasswordLayout;
    private LinearLayout loginLayout;
    private RelativeLayout signupLayout;

    boolean encryptionKeyRequired;
    Boolean enabled;

    private CheckTask fetchTask;

    /**
     * Runs the sign-up request in the background and reports the result to the activity.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {
        private String result = "";
        private HomescreenActivity activity;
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
         * Lets a recreated activity take over the task. If the task already finished while no
         * activity was attached, onPostExecute had no one to notify, so the result is delivered
         * here instead of being lost.
         */
        private void attach(HomescreenActivity activity) {
            this.activity = activity;
            if (finished)
                notifyActivity();
        }

        @Override
        protected Void doInBackground(String... params) {
            // The caller must pass at least five strings, since indexes 2 to 4 are read.
            result = signUpAndSaveSettings(params[2], params[3], params[4]);
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Set before notifying so that a later attach knows the result is ready.
            finished = true;
            notifyActivity();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Posting to the main looper shows the progress dialog on a later pass instead of
            // inside onPreExecute.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showDialogFragment(19);
                }
            });
        }
    }

    /**
     * Validates the private encryption key in the background.
     */
    private class CheckTask extends BackgroundTask<String, Void, Void> {

        HomescreenActivity activity;

        private String result;

        public void setActivity(HomescreenActivity activity) {
            this.activity = activity;
        }

        CheckTask(HomescreenActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike LoginTask, the dialog is shown at once, inside onPreExecute.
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
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (activity != null) {
                activity.handleSignupResult();
            }
        }
    }

    private boolean hasUsername() {
        return (AppPreferences.getPreferences().getString("username", "").length() > 0);
    }

    private void showTwoFaFragment() {
        TwoStepVerificationFragment twoStepVerificationFragment = new TwoStepVerificationFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().a();
        fragmentTransaction.c(R.id.fragment, twoStepVerificationFragment, "TwoFa");
        fragmentTransaction.f(null);
        fragmentTransaction.h();
    }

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
                if (deviceListParser.getResult() == null) {
                    deviceList = new ArrayList<Hashtable<String, String>>();
                }
                deviceList = deviceListParser.getDeviceList();
                // An empty list is stored instead of null, so the holder and the saved string
                // never see a missing list.
                if (deviceList == null) {
                    deviceList = new ArrayList<Hashtable<String, String>>();
                }
                DeviceListHolder.setDevices(deviceList);
                saveDeviceList(deviceListParser.getDeviceListString());
                // checked drives completeLogin: when it is true and there is no lastHost, the user
                // goes to BackupallActivtiy. isbackup is always stored as the opposite of checked.
                if (deviceListParser.needsInitialBackup()) {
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
            try {
                instream.close();
                byteBuffer.close();
            } catch (Exception e2) {
            }
        }
    }

    private void saveDeviceList(String string) {
        SharedPreferences settings = AppPreferences.getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("devicelist", string);
        editor.apply();
    }

    private void startBackgroundSync() {
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                SharedPreferences settings = AppPreferences.getPreferences();
                ServerAddressFetcher.fetch(settings.getString("username", ""), settings.getString("password", ""),
                        getApplicationContext());
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }


    private void startValidateKey(String stringKey) {
        fetchTask = new CheckTask(this);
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
        return token.trim();
    }

    private String validatePrivateKey(String privateKey) {
        InputStream instream = null;
        ByteArrayOutputStream byteBuffer = null;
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
            xmlResponseHandler.parse(decryptedString);
            String success =  xmlResponseHandler.getStatus();
            // "SUCCESS" must match exactly, while "error" is matched ignoring case. Any other
            // status falls through and returns the empty token.
            if(success.equals("SUCCESS")){
                // Stores the encryptionKey field, not the privateKey argument, so that field must
                // hold the same key before the task runs. The key counts as valid only if the
                // device list then loads too; otherwise "ERROR" is returned.
                Utility.saveEncryptedPassword(getApplicationContext(), encryptionKey);
                DeviceListFetcher di = new DeviceListFetcher(this, true);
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
            token = "No Internet Connection";
        } catch (Exception e) {
            token = "Operation failed.Try again.";

        } finally {
            try {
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
            private int lastHeight;
            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                rootView.getWindowVisibleDisplayFrame(visibleFrame);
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

    private Animation createSlideInAnimation() {
        // Starts one parent width to the right and ends in place; only X moves.
        Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideIn.setDuration(300);
        slideIn.setInterpolator(new AccelerateInterpolator());
        return slideIn;
    }

    private void handleBackButton() {
        finish();
    }

    private void initLayoutAndListeners() {
        addKeyboardListener();
        initViews();
    }

    private void initViews2() {
        boolean startByDefaultState = false;
        SharedPreferences sharedPreferences = getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE);
        String whichLayoutIsVisbleScreenComing = sharedPreferences.getString("whichLayoutIsVisible", "");
        SharedPreferences.Editor editor = sharedPreferences.edit();

        signupLayout = (RelativeLayout) findViewById(R.id.id_layout_signup);
        loginLayout = (LinearLayout) findViewById(R.id.id_layout_login);
        forgotPasswordLayout = (LinearLayout) findViewById(R.id.id_layout_forgot_password);
        loginLayout2 = (RelativeLayout) findViewById(R.id.id_layout_validate_private_encryption);
        chooseEncryptionLayout = (RelativeLayout) findViewById(R.id.id_layout_choose_encryption);
        privateEncryptionKeyLayout = (RelativeLayout) findViewById(R.id.id_layout_set_private_encryption_key);

        // The chooser and private-key layouts are hidden only in their own branches; the other
        // branches leave them as inflated.
        if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromsignup")) {
            startByDefaultState = true;
            signupLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            loginLayout2.setVisibility(View.GONE);
        } else if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromlogin")) {
            startByDefaultState = true;
            loginLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            loginLayout2.setVisibility(View.GONE);

        } else if (fromLogout != null && fromLogout.equalsIgnoreCase("true")) {
            startByDefaultState = true;
            loginLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            loginLayout2.setVisibility(View.GONE);
        } else if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromforgotpassword")) {
            startByDefaultState = true;
            forgotPasswordLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            loginLayout2.setVisibility(View.GONE);
        } else if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromvalidateencryption")) {
            startByDefaultState = true;
            loginLayout2.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            signupLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
        } else if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromchooseencryptiontype")) {
            startByDefaultState = true;
            chooseEncryptionLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            signupLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            loginLayout2.setVisibility(View.GONE);
            privateEncryptionKeyLayout.setVisibility(View.GONE);
        } else if (whichLayoutIsVisbleScreenComing.equalsIgnoreCase("fromsetprivateencryptionkey")) {
            startByDefaultState = true;
            privateEncryptionKeyLayout.setVisibility(View.VISIBLE);
            chooseEncryptionLayout.setVisibility(View.GONE);
            signupLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            loginLayout2.setVisibility(View.GONE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
            loginLayout2.setVisibility(View.GONE);
        }


        // The saved layout choice is one-shot. Once a recognized value or a logout has picked the
        // layout, it is cleared, so the next start shows the default login layout. An unrecognized
        // value stays stored.
        if (startByDefaultState) {
            editor.putString("whichLayoutIsVisible", "");
        }

        editor.apply();

        bindViews();
        initViews();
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
            Intent intent = new Intent(this, BackupallActivtiy.class);
            intent.putExtra("isfromsignup", true);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }
    }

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
            openNextScreen(true);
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
}
