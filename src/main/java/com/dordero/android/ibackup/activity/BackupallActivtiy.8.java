package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import app.backup.BackupAllAdapter;
import app.backup.BackupManager;
import app.backup.Logger;
import app.backup.PermissionBaseActivity;
import common.SessionPrefs;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.notification.BackupNotificationManager;
import app.permission.PermissionHelper;
import app.permission2.PermissionGroups;
import permissiontype.PermissionType;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

@SuppressLint("NewApi")
public class BackupallActivtiy extends PermissionBaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, TokenFetchTask.ResultListener {


    BackupAllAdapter adapter;
    TypeIdReceiver checkedItemReceiver;
    private BroadcastReceiver adapterUpdateReceiver;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    public static boolean videosDone = false;
    public static boolean isBackupStarted = false;
    Button backupButton, selectAllButton;

    private BroadcastReceiver dashboardCountReceiver;
    private BackupNotificationManager settingsManager;
    boolean fromSignup, cancelPending;
    int failedCount;
    String currentType;
    private Dialog permissionDialog;
    String currentUser;
    String deviceModel;
    String deviceName;

    public static boolean backupAllEnabled = true;
    File backupDir;
    ListView listView;
    SwitchCompat autoUploadSwitch;
    private boolean dialogShown2;
    Boolean isDeleteEnabled;

    boolean allSelected;
    int pendingCount;
    BackupTask accountInfoTask;
    TextView fileCountText;
    String currentStatus;
    private TextView dialogText;
    ArrayList<String> backupNames;
    private DialogFragmentHandler adapterCallback;
    private Boolean smsGranted, callLogPermissionState, autoBackupFlag, calendarReady, isFirstLaunch;
    Boolean backupRequested;
    private String[] activeTypes, backupItemLabels;
    private boolean autoUploadEnabled;
    ImageButton autoUploadInfoButton;
    ScheduleReceiver scheduleReceiver;
    private BroadcastReceiver networkReceiver;
    private TextView quotaWarningView;
    private LinearLayout bottomBar;
    final AdapterView.OnItemClickListener itemClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());
        setContentView(R.layout.backupall);
        prefs = getSharedPreferences(Utility.getPreferenceName(getApplicationContext()),
                Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.backup_all_screen_toolbar_txt);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.H(0, 0);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.w(true);
            actionBar.y(true);
        }
        // This runs on the thread pool rather than the default serial executor, so it does not
        // queue behind other AsyncTasks.
        accountInfoTask = new BackupTask(this);
        accountInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Utility.setStatusBarColor(getWindow(), ContextCompat.c(this, R.color.statusbar_color));
        settingsManager = BackupNotificationManager.getInstance();

        listView = (ListView) findViewById(R.id.mylistview);
        autoUploadSwitch = (SwitchCompat) findViewById(R.id.toggleButton);
        backupButton = (Button) findViewById(R.id.id_backup_button);
        selectAllButton = (Button) findViewById(R.id.id_select_all);
        autoUploadInfoButton = (ImageButton) findViewById(R.id.id_Autoupload_info);
        permissionDialog = new Dialog(this);
        permissionDialog.setContentView(R.layout.permission_open_settings_dialog);
        dialogText = (TextView) permissionDialog.findViewById(R.id.textView);
        bottomBar = (LinearLayout) findViewById(R.id.id_bottombar_backupall);
        autoUploadInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The info icon and its label open the same dialog.
                showBackupDialog(24);
            }
        });
        TextView autoUploadInfoText = (TextView) findViewById(R.id.id_Autoupload_text);
        autoUploadInfoText.setSelected(true);
        autoUploadInfoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showBackupDialog(24);
            }
        });
        quotaWarningView = (TextView) findViewById(R.id.id_upgrade_now_banner);
        quotaWarningView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Offline, tapping the banner does nothing and shows no message.
                if (Utility.isNetworkAvailable(BackupallActivtiy.this)) {
                    startUpgradeTask();
                }
            }
        });

        backupDir = new File(Environment.getExternalStorageDirectory() + "");
        // If reading the extras throws, the fields set before the failure keep their values and
        // the rest keep their defaults.
        if (getIntent().getExtras() != null) {
            try {
                fromSignup = getIntent().getExtras().getBoolean("isfromsignup");
                cancelPending = getIntent().getExtras().getBoolean("fromlogin");
                failedCount = getIntent().getExtras().getInt("listSize");
                currentType = getIntent().getExtras().getString("typeID");
                // The typeID extra is compared as a string. "4" sets isBackupStarted and "5" sets
                // videosDone. Both flags are static, so they outlive this instance and are reset
                // only when the intent has no extras at all. Any other typeID leaves them as they
                // were.
                if (currentType != null && currentType.equals(String.valueOf(4))) {
                    isBackupStarted = true;
                } else if (currentType != null && currentType.equals(String.valueOf(5))) {
                    videosDone = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isBackupStarted = false;
            videosDone = false;
        }

        selectAllButton.setText(getResources().getString(R.string.select_all));
        SharedPreferences preferences = getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
        boolean isAutoUploadEnabled = preferences.getBoolean("Autocameraupload", false);

        currentUser = Utility.getPhoneState(getApplicationContext());
        deviceModel = android.os.Build.MODEL;
        deviceName = deviceModel + "_" + currentUser;
        // The switch is set here before its listener is attached, so these calls never reach
        // setAutoCameraUpload.
        if (isAutoUploadEnabled) {
            autoUploadSwitch.setChecked(true);
            prefsEditor.putBoolean("AutocameraToggleButton", true);
            prefsEditor.apply();
        } else {
            autoUploadSwitch.setChecked(false);
            prefsEditor.putBoolean("AutocameraToggleButton", false);
            prefsEditor.commit();
        }
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Selecting all is refused while a scheduled backup has status "started".
                // Deselecting is always allowed and resets every backup selection.
                SharedPreferences preferences = SessionPrefs.getPreferences();
                String scheduleStatus = preferences.getString("schedulestatus", "");
                if (!allSelected) {
                    if (!scheduleStatus.equalsIgnoreCase("started")) {
                        allSelected = true;
                        // The button text is not changed on this path; only the deselect branch
                        // sets it.
                        requestAllPermissionsIfNeeded();

                    } else {
                        Utility.showShortToast(getApplicationContext(), "Schedule Backup has already started");
                    }

                } else {
                    allSelected = false;
                    selectAllButton.setText(getResources().getString(R.string.select_all));
                    resetAllBackups();
                }
            }
        });

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utility.isNetworkOrInternet(getApplicationContext())) {
                    Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION));
                    return;
                } else {
                    // The notification request is not waited on. The backup below proceeds
                    // whatever the user answers, and 2245 is the request code the result callback
                    // receives.
                    if (!PermissionHelper.hasNotificationPermission(BackupallActivtiy.this)) {
                        String permissions[] = PermissionGroups.INSTANCE.getPermissions(PermissionType.NOTIFICATIONS);
                        ActivityCompat.requestPermissions(BackupallActivtiy.this, permissions, 2245);
                    }
                    // The buttons are disabled before the selection and schedule checks below.
                    setBackupButtonsDisabled();
                    SharedPreferences preferences = SessionPrefs.getPreferences();
                    Set<String> hashsetData = preferences.getStringSet("backupAllSet", null);
                    int photosCount = 0, videosCount = 0;
                    // When only one of photos ("4") and videos ("5") is selected, the other type
                    // is still counted if its ID is in the stored "backupAllSet". For example,
                    // photos selected with 120 regular photos, plus "5" in the set with 30 videos,
                    // saves a total of 150. With neither selected, the total saved is 0.
                    if (adapter.selection.isSelected("4") && adapter.selection.isSelected("5")) {
                        photosCount = BackupManager.getRegularBackupPhotosCount(BackupallActivtiy.this);
                        videosCount = BackupManager.getRegularBackupVideosCount(BackupallActivtiy.this);
                    } else if (adapter.selection.isSelected("4")) {
                        photosCount = BackupManager.getRegularBackupPhotosCount(BackupallActivtiy.this);
                        if (hashsetData != null && hashsetData.contains(String.valueOf(5))) {
                            videosCount = BackupManager.getRegularBackupVideosCount(BackupallActivtiy.this);
                        }
                    } else if (adapter.selection.isSelected("5")) {
                        videosCount = BackupManager.getRegularBackupVideosCount(BackupallActivtiy.this);
                        if (hashsetData != null && hashsetData.contains(String.valueOf(4))) {
                            photosCount = BackupManager.getRegularBackupPhotosCount(BackupallActivtiy.this);
                        }
                    }
                    int totalCount = photosCount + videosCount;
                    BackupManager.saveTotalPhotosVideosCount(BackupallActivtiy.this, totalCount);
                    String scheduleStatus = preferences.getString("schedulestatus", "");
                    // This is set even when the schedule branch below blocks the start.
                    backupRequested = true;
                    //Backup is started only if schedule backup is not started.
                    if (!scheduleStatus.equalsIgnoreCase("started")) {
                        if (adapter.selection.getSelectedItems().size() == 0) {
                            Toast.makeText(getApplicationContext(), R.string.ERROR_FILES_NOT_SELECTED_BACKUP, Toast.LENGTH_SHORT).show();
                        } else {
                            // Cached lists are cleared only once storage access is confirmed,
                            // right before the backup begins.
                            if(checkStorageAccess()) {
                                clearCachedLists();
                                backupAllItems();
                            }
                        }
                    } else {
                        Utility.showShortToast(getApplicationContext(), "Schedule Backup has already started");
                    }

                }

            }
        });

        autoUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both fields are set before the storage check. If access is refused,
                // setChecked(false) changes the state, so this listener runs again with false and
                // the else branch calls setAutoCameraUpload(false).
                autoUploadEnabled = isChecked;
                dialogShown2 = true;
                if (isChecked) {
                    if(!checkStorageAccess()) {
                        autoUploadSwitch.setChecked(false);
                        autoUploadEnabled = false;
                        prefsEditor.putBoolean("AutocameraToggleButton", false);
                        prefsEditor.commit();
                        return;
                    }
                    Logger.log(ContextHolder.myCon, "onCheckedChanged ----->" + isChecked);
                    setAutoCameraUpload(isChecked);
                } else {
                    Logger.log(ContextHolder.myCon, "onCheckedChanged ----->" + isChecked);
                    setAutoCameraUpload(isChecked);
                }
            }
        });

        // Each name's position is its type ID. Index 4 is Photos and 5 is Videos, matching the
        // "4"/"5" checks in the backup handler and the keys 0 to 7 used for the signup selection.
        final String[] allItems = new String[]{"Contacts", "Calendar", "Sms",
                "CallLogs", "Photos", "Videos", "Music", "OtherFiles"};
        backupNames.add(0, "Contacts");
        backupNames.add(1, "Calendar");
        backupNames.add(2, "Sms");
        backupNames.add(3, "CallLogs");
        backupNames.add(4, "Photos");
        backupNames.add(5, "Videos");
        backupNames.add(6, "Music");
        backupNames.add(7, "OtherFiles");
        adapter = new BackupAllAdapter(BackupallActivtiy.this, allItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        checkedItemReceiver = new TypeIdReceiver();
        scheduleReceiver = new ScheduleReceiver();
        Utility.registerReceiverCompat(getApplicationContext(), checkedItemReceiver,
                new IntentFilter("com.dordero.android.ibackup.BackupallActivtiy.updatecheckeditem"));
        Utility.registerReceiverCompat(getApplicationContext(), scheduleReceiver,
                new IntentFilter("com.dordero.android.ibackup.scheduleBackup"));

        Utility.registerReceiverCompat(getApplicationContext(), networkReceiver, new IntentFilter(
                "com.dordero.android.ibackup.upload.MyUploadQueue"));
        Utility.registerReceiverCompat(getApplicationContext(), dashboardCountReceiver, new IntentFilter(
                "com.dordero.android.idriveonline.DashboardActivity.updatecount"));
        Utility.registerReceiverCompat(getApplicationContext(), adapterUpdateReceiver, new IntentFilter(
                "com.dordero.android.ibackup.BackupallActivtiy.updateadapter"));
        SharedPreferences prefs = SessionPrefs.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // The switch already holds this value from above, so setChecked does not fire the listener
        // again. Auto upload is applied explicitly only on the first create after login, and the
        // login flag is cleared so this happens once.
        if (isAutoUploadEnabled) {
            autoUploadSwitch.setChecked(true);
            boolean isFromLogin = prefs.getBoolean("isFromLoginModule", false);
            if (isFromLogin) {
                editor.putBoolean("isFromLoginModule", false);
                editor.apply();
                setAutoCameraUpload(true);
            }
        } else {
            autoUploadSwitch.setChecked(false);
        }
        // On the signup path all eight type IDs are selected, but only if all-files access is
        // granted. fromSignup is cleared, so this runs at most once per instance.
        if (fromSignup) {
            fromSignup = false;
            HashMap<Integer, String> map = new HashMap<>();
            if (requestAllFilesAccess()) {
                map.put(4, "");
                map.put(5, "");
                map.put(6, "");
                map.put(0, "");
                map.put(3, "");
                map.put(1, "");
                map.put(2, "");
                map.put(7, "");
                updateSelectionCounts(map);
                backupAllEnabled = false;
            }
        }
        // These three flags are turned off on every create, whatever was selected before.
        BackupManager.setContactsEnabled(false);
        BackupManager.setCalendarEnabled(false);
        BackupManager.setMusicEnabled(false);

        Utility.runCleanupTask(getApplicationContext());

    }

    /**
     * Fetches account info off the main thread, then hands it back to the activity on the main
     * thread. doInBackground calls the outer instance directly, while onPostExecute uses the
     * stored reference; here both are the same activity.
     */
    private class BackupTask extends AsyncTask<Void, Void, Void> {
        private String result = "";
        private BackupallActivtiy activity;

        public BackupTask(BackupallActivtiy activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            result = BackupallActivtiy.this.fetchAccountInfo();
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            BackupallActivtiy target = activity;
            if (target != null) {
                target.updateAccountInfo();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Receives the scheduleBackup broadcast and changes no state.
     */
    public class ScheduleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both lookups are read and their results discarded.
            context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE);
            SessionPrefs.getPreferences().getString("schedulestatus", "");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences pref = SessionPrefs.getPreferences();
        SharedPreferences.Editor prefsEdit = pref.edit();
        // Reset on every destroy, so this flag lasts for a single screen instance.
        prefsEdit.putBoolean("Isupgradedialogshown", false);
        prefsEdit.apply();

        if (checkedItemReceiver != null) {
            Utility.unregisterReceiverCompat(this, checkedItemReceiver);
        }
        if (scheduleReceiver != null) {
            Utility.unregisterReceiverCompat(this, scheduleReceiver);
        }
        if (networkReceiver != null) {
            Utility.unregisterReceiverCompat(this, networkReceiver);
        }
        if (dashboardCountReceiver != null) {
            Utility.unregisterReceiverCompat(this, dashboardCountReceiver);
        }
        if (adapterUpdateReceiver != null) {
            Utility.unregisterReceiverCompat(this, adapterUpdateReceiver);
        }

        if(!isDeleteEnabled){
            Utility.savePhotosCount(getApplicationContext(), 0);
            Utility.saveVideosCount(getApplicationContext(), 0);
        }
    }

    /**
     * Toggles the item named by the "type_id" extra and redraws the list on the UI thread. A
     * broadcast without the extra only redraws.
     */
    public class TypeIdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String typeId = intent.getStringExtra("type_id");
            BackupallActivtiy.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (typeId != null) {
                        adapter.selection.updateItem("" + typeId);
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            super.onKeyDown(keyCode, event);
            SharedPreferences settings = getSharedPreferences(Utility.getPreferenceName(this),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEdit = settings.edit();
            // 4 is KEYCODE_BACK and 3 is KEYCODE_HOME.
            if (keyCode == 4 || keyCode == 3) {
                String saveButtonFlag = settings.getString("PREF_SCHEDULE_DAY", null);
                String saveTimeFlag = settings.getString("PREF_SCHEDULE_TIME", null);

                // Partial schedules are cleaned up only when either schedule fragment's mode is
                // "daily" or "none".
                if (ScheduleBackupFragment.scheduleMode.equals("daily")
                        || ScheduleBackupFragment.scheduleMode.equals("none")
                        || ScheduleBackupFragment2.scheduleMode.equals("daily") ||
                        ScheduleBackupFragment2.scheduleMode.equals("none")) {
                    // A missing day clears the saved time.
                    if (saveButtonFlag == null || saveButtonFlag.equalsIgnoreCase("")) {
                        settingsEdit.putString("PREF_SCHEDULE_TIME", null);
                        settingsEdit.putBoolean("Save Clicked", false);
                    }
                    // A missing time clears the saved day and every weekday choice, and re-marks
                    // "id_schedule".
                    if (saveTimeFlag == null || saveTimeFlag.equalsIgnoreCase("")) {
                        settingsEdit.putString("PREF_SCHEDULE_DAY", null);
                        settingsEdit.putBoolean("monday", false);
                        settingsEdit.putBoolean("tuesday", false);
                        settingsEdit.putBoolean("wednesday", false);
                        settingsEdit.putBoolean("thursday", false);
                        settingsEdit.putBoolean("friday", false);
                        settingsEdit.putBoolean("saturday", false);
                        settingsEdit.putBoolean("sunday", false);
                        settingsEdit.putBoolean("daily", false);
                        settingsEdit.putBoolean("id_schedule", true);
                        settingsEdit.putBoolean("Save Clicked", false);
                    }
                    settingsEdit.apply();
                }
                // Back and home always return to the dashboard, whatever the schedule mode.
                returnToDashboard();
            }
            // super.onKeyDown runs twice for every key; only this second result is returned.
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, which is printed, and the key is then reported as
        // handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes to the dashboard and is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            returnToDashboard();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
