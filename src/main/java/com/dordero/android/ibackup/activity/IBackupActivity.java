/*
 * Base activity that keeps app-wide lock and foreground state in static flags and reports each
 * lifecycle step to IBackupApplication. Each onCreate form starts a background task that, when
 * online, registers an OkHttp client as Glide's URL loader. It also registers a screen on/off
 * receiver, which onDestroy unregisters, and asks Play Services to update the security provider.
 * The startActivity overrides set checkLock and startActivityCalled to opposite values for each
 * launch, and validateOnStop reads them on pause. Back presses and window focus together decide in
 * onStop whether the app is marked as gone to background.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.dordero.android.ibackup.activity.ssl.SelfSignedClient;
import com.dordero.android.ibackup.activity.upload.AutoCameraEventReceiverForNougatAndAbove;
import com.dordero.android.ibackup.activity.util.IBackupApplication;
import com.dordero.android.ibackup.activity.util.ScreenOnOffReceiver;
import com.dordero.android.ibackup.activity.util.Utility;

import java.io.InputStream;

import okhttp3.OkHttpClient;

public class IBackupActivity extends AppCompatActivity {

    /**
     * Static, so every instance of this class and its subclasses shares it; the launch overrides
     * and validateOnStop write it.
     */
    public static boolean checkLock;
    static public boolean isMenuOpened;
    private OkHttpClientSSL okHttpClientSSL = null;
    static public Context myCon;
    BroadcastReceiver mReceiver;
    /**
     * Static flags shared across instances: onBackPressed sets isBackPressed and
     * onWindowFocusChanged clears it, while isWindowFocused holds the last focus change and gates
     * applicationdidenterbackground.
     */
    public static boolean isBackPressed, isWindowFocused, validated;
    /**
     * Runs once per onCreate on the thread pool. The registered factory makes Glide fetch GlideUrl
     * models as InputStreams through the client from SelfSignedClient. Offline, nothing is
     * registered, and any exception is only printed.
     */
    private class OkHttpClientSSL extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if(Utility.isOnline1(getApplicationContext())) {
                    OkHttpClient okHttpClient = SelfSignedClient.getSelfSignedClient(getApplicationContext());
                    Glide.get(getApplicationContext()).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Screen name set by the two- and three-argument onCreate, null after the one-argument form;
     * passed to activityResumed and compared in onBackPressed.
     */
    String act_name;

    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Wrapped so that a failure to start the task does not abort creation.
        try {
            okHttpClientSSL = new OkHttpClientSSL();
            okHttpClientSSL.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
        IBackupApplication.activityCreated();
        // The receiver is registered on every create and unregistered in onDestroy; the two must
        // stay paired, since unregistering a receiver that was never registered throws.
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mReceiver = new ScreenOnOffReceiver();

        registerReceiver(mReceiver, theFilter);
        updateAndroidSecurityProvider(IBackupActivity.this);
        runStrictmode();
        myCon = getApplicationContext();
    }

    protected void onCreate(final Bundle savedInstanceState, String act_name) {

        super.onCreate(savedInstanceState);
        okHttpClientSSL = new OkHttpClientSSL();
        okHttpClientSSL.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        this.act_name = act_name;
        IBackupApplication.activityCreated();
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mReceiver = new ScreenOnOffReceiver();

        registerReceiver(mReceiver, theFilter);
        updateAndroidSecurityProvider(IBackupActivity.this);
        runStrictmode();
        myCon = getApplicationContext();
    }

    /**
     * Unlike the other forms, myCon is set to the given context rather than the application
     * context.
     */
    protected void onCreate(final Bundle savedInstanceState, String act_name, Context context) {

        super.onCreate(savedInstanceState);
        okHttpClientSSL = new OkHttpClientSSL();
        okHttpClientSSL.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        this.act_name = act_name;
        IBackupApplication.activityCreated();
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mReceiver = new ScreenOnOffReceiver();
        myCon = context;
        registerReceiver(mReceiver, theFilter);
        updateAndroidSecurityProvider(IBackupActivity.this);
        runStrictmode();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Key code 4 is the platform back key; routing it to onBackPressed makes sure the back
            // flags are set. If anything throws, the event is reported as consumed.
            if (keyCode == 4) {
                onBackPressed();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    String getTopActivity() {

        return IBackupApplication.getTopActivity();

    }

    @Override
    protected void onStart() {

        super.onStart();

    }

    private void applicationWillEnterForeground() {

        // Clears both application flags once the app is seen again, whether it is returning from
        // background or launching for the first time.
        if (IBackupApplication.isAppWentToBg || IBackupApplication.isFirstTimeLaunchingApp) {

            IBackupApplication.isFirstTimeLaunchingApp = false;
            IBackupApplication.isAppWentToBg = false;

        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        applicationWillEnterForeground();
        // activityResumed runs on a new thread on each resume, so it stays off the main thread and
        // may finish after onResume returns.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                IBackupApplication.activityResumed(getApplicationContext(), act_name);
            }
        };
        new Thread(runnable).start();

        // On API 24 and above, the job is registered only when isRegistered reports it missing, so
        // repeated resumes do not register it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AutoCameraEventReceiverForNougatAndAbove scheduler = new AutoCameraEventReceiverForNougatAndAbove();
            if (!scheduler.isRegistered(this.getApplicationContext())) {
                scheduler.registerJob(this.getApplicationContext());
            }
        }


    }


    @Override
    protected void onPause() {

        super.onPause();
        IBackupApplication.activityPaused(getApplicationContext());

        // Runs on pause, which follows the launch call that caused it, so it sees the
        // startActivityCalled value that launch set.
        validateOnStop();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returned result ends the in-app navigation, so the next pause without a new launch
        // falls through to the back-press check.
        startActivityCalled = false;

    }


    /**
     * With startActivityCalled set, checkLock becomes false. Otherwise it becomes true unless back
     * was pressed, and a back press leaves it unchanged. Example: startActivityCalled false and
     * isBackPressed false give checkLock true.
     */
    void validateOnStop() {

        if (startActivityCalled) {
            IBackupActivity.checkLock = false;
        } else if (!isBackPressed) {
            IBackupActivity.checkLock = true;
        }

    }

    @Override
    protected void onStop() {

        super.onStop();
        // If the top activity name contains one of the listed names, the background marking is
        // skipped; any other top activity goes through applicationdidenterbackground.
        if (!(getTopActivity().contains("Settings") || getTopActivity().contains("ContactActivity") || getTopActivity().contains("CalendarActivity") || getTopActivity().contains("CallLogActivity") || getTopActivity().contains("MySMSActivity") || getTopActivity().contains("ShareHistoryListActivity"))) {
            applicationdidenterbackground();

        }

        IBackupApplication.activityStopped(getApplicationContext());
    }


    /**
     * Marks the app as backgrounded only when no window has focus. Because onWindowFocusChanged
     * forces focus true right after a back press, leaving by back does not count.
     */
    public void applicationdidenterbackground() {

        if (!isWindowFocused) {
            IBackupApplication.isAppWentToBg = true;
            isWindowFocuscalled = false;

        }

    }

    boolean isWindowFocuscalled = false;


    public void setisWindowFocusCalled(boolean isWindowFocusCalled) {

        isWindowFocuscalled = isWindowFocusCalled;
    }

    @Override
    public void onBackPressed() {
        // On the screen whose name matches the dashboard string, ignoring case, back clears
        // startActivityCalled instead. On any other screen, including one with no name,
        // isBackPressed is set before the default back handling.
        if (act_name != null) {
            if (act_name.equalsIgnoreCase("com.dordero.android.ibackup.dashBoardActivity")) {
                startActivityCalled = false;
            } else {
                isBackPressed = true;
            }

        } else {
            isBackPressed = true;
        }
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // The first focus loss after a back press clears isBackPressed and forces isWindowFocused
        // true, so a later applicationdidenterbackground sees focus and leaves isAppWentToBg
        // alone.
        isWindowFocused = hasFocus;
        if (isBackPressed && !isWindowFocused) {
            isBackPressed = false;
            isWindowFocused = true;
        }

        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
        unregisterReceiver(mReceiver);
        IBackupApplication.activityDestroyed();
    }

    @Override
    public void finish() {

        super.finish();

    }


    boolean startActivityCalled = false;

    public boolean isStartActivityCalled() {

        return startActivityCalled;
    }

    @Override
    public void startActivity(Intent intent) {

        // Matching is by substring of the intent URI. The lock screen or either of the two help
        // pages sets checkLock true, and every other launch counts as in-app navigation.
        if (intent.toURI().contains("LockActivity")) {

            checkLock = true;
            startActivityCalled = false;

        } else if (intent.toURI().contains("iOS7-help/facebook-backup") || intent.toURI().contains("android-help/autocamera_upload")) {
            checkLock = true;
            startActivityCalled = false;
        } else {

            checkLock = false;
            startActivityCalled = true;
        }

        super.startActivity(intent);
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        try {
            ComponentName cnComponentName = intent.getComponent();
            if (cnComponentName == null) // Launching implicit intent
            {
                if (intent.getAction().equals(Intent.ACTION_VIEW)) {

                    if (intent.getData().toString().startsWith("file://") || intent.toURI().contains("android-help/facebook-backup") || intent.toURI().contains("android-help/autocamera_upload")) {
                        checkLock = true;
                        startActivityCalled = false;
                    } else {

                        checkLock = false;
                        startActivityCalled = true;
                    }

                } else {
                    checkLock = true;
                    startActivityCalled = false;
                }

            } else { // explicit intent
                String classname = cnComponentName.getClassName();
                // Explicit intents into this package or into the named Facebook auth class count
                // as in-app navigation, except ExportActivity and the lock screen. Explicit
                // intents to any other class set checkLock true.
                if (classname.contains("com.dordero.android.ibackup") || classname.contains("com.facebook.katana.ProxyAuth")) {
                    if (classname.equalsIgnoreCase("com.dordero.android.ibackup.ExportActivity")) {

                        checkLock = true;
                        startActivityCalled = false;
                    } else if (intent.toURI().contains("LockActivity")) {
                        checkLock = true;
                        startActivityCalled = false;
                    } else {
                        checkLock = false;
                        startActivityCalled = true;
                    }

                } else {

                    checkLock = true;
                    startActivityCalled = false;
                }

            }
        } catch (Exception e) {

            checkLock = true;
            startActivityCalled = false;
        }


        super.startActivityForResult(intent, requestCode);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


    }

    /**
     * Asks Play Services to install or update the security provider; both Play Services exceptions
     * are swallowed, so creation continues with the current provider.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
        } catch (GooglePlayServicesNotAvailableException e) {
        }
    }

    void goToLockScreen() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);


    }

    public void runStrictmode() {

    }

}
