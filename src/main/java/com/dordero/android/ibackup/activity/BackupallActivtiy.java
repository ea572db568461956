package com.dordero.android.ibackup.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;

import app.backup.AppPreferences;
import app.backup.BackupAllAdapter;
import app.backup.Logger;
import app.backup.PermissionBaseActivity;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import model.BackupInfo;
import app.backup.notification.BackupNotificationManager;

import com.dordero.android.ibackup.activity.upload.MusicFilesUploadActivity;
import com.dordero.android.ibackup.activity.upload.OtherFilesUploadActivity;
import com.dordero.android.ibackup.activity.upload.UploadTabActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BackupallActivtiy extends PermissionBaseActivity
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        TokenFetchTask.ResultListener{

    /**
     * These static fields belong to the class, not an instance, so they are shared by every
     * instance of this activity within the process.
     */
    public static boolean backupAllEnabled = true;
    public static int currentState;
    public static ArrayList<String> backupFolders = new ArrayList<String>();
    public static int selectedCount = 0;
    public static boolean isBackupStarted = false;
    public static boolean isBackupInProgress = false;

    private ArrayList<String> pendingTypes = new ArrayList<String>();
    boolean isSelectionEnabled = true;
    File backupDirectory;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private boolean isFirstLaunch = false;
    int pendingCount;
    private String statusMessage;
    private int permissionRequestCode = 1100;

    // ---------- Backup helpers ----------
    TokenFetchTask backupListener;
    BackupInfo backupInfo = null;

    private final int baseRequestCode = 2245;

    Boolean isConnected = false;
    private String[] contactsPermission = {
            "CONTACTS"
    };
    private String[] calendarPermission = {
            "CALENDAR"
    };
    private String[] callLogPermission = {
            "CALL_LOGS"
    };
    private String[] smsPermission = {
            "SMS"
    };
    private String[] storagePermission = {
            "STORAGE"
    };
    private String[] allPermissions = {
            "STORAGE",
            "CONTACTS",
            "CALENDAR",
            "CALL_LOGS",
            "SMS"
    };

    // ---------- Permission state flags ----------
    private Boolean storagePermissionState = false;
    private Boolean isNetworkAvailable = true;
    private Boolean callLogsReady = false;
    private Boolean callLogsGranted = true;
    private Boolean contactsPermissionState = false;
    private Boolean callLogPermissionState = true;
    private Boolean calendarPermissionState = false;
    private Boolean phonePermissionState = false;
    private Boolean smsPermissionState = false;
    private Boolean phoneStateGranted = true;
    private Boolean storageGranted = false;
    private Boolean smsPermissionResult = true;
    private Boolean autoBackupFlag = true;
    private Boolean calendarReady = false;
    private Boolean calendarGranted = true;
    private Boolean contactsGranted = true;

    // ---------- Permission UI ----------
    private Dialog permissionDialog = null;

    private String[] backupItemLabels = {
            "STORAGE",
            "CONTACTS",
            "CALENDAR",
            "SMS",
            "CALL_LOGS"
    };
    private String pendingAction = "";

    String[] permissionList;
    String currentStatus;
    Boolean isLoading = false;
    String currentUser;
    String deviceName;
    String deviceModel;
    boolean isDeleteEnabled = false;
    boolean isEditMode = false;
    int currentPosition = 0;
    CheckBox headerCheckBox = null;
    ImageView headerImage = null;
    boolean isRefreshing = false;
    boolean isUploading = false;
    int uploadCount = 0;
    String uploadStatus = "";
    ArrayList<String> backupNames = new ArrayList<String>(10);
    boolean allSelected = false;

    // ---------- Views ----------
    ListView listView;
    Button backupButton;
    Button selectAllButton;
    ImageButton autoUploadInfoButton;
    SwitchCompat autoUploadSwitch;
    private TextView fileCountText;
    ProgressBar progressBar = null;
    // ---------- State ----------
    private boolean fromSignup;
    private boolean cancelPending;

    // ---------- Backup categories ----------
    public enum BackupCategory {
        /**
         * Constant names are looked up by valueOf from the backupNames entries, so renaming a
         * constant breaks the row lookup in the item click handler.
         */
        Contacts,
        Calendar,
        Sms,
        CallLogs,
        Music,
        Photos,
        Videos,
        OtherFiles,
        empty;
    }

    File cacheFile = null;
    File logFile = null;
    /**
     * Root of external storage, turned into a path string by the concatenation.
     */
    File backupDir = new File("" + Environment.getExternalStorageDirectory());

    // ---------- Receivers ----------
    public class ScheduleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE);
            AppPreferences.getPreferences().getString("schedulestatus", "");
        }
    }

    public class TypeIdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String typeId = intent.getStringExtra("type_id");
            // Adapter changes must run on the UI thread, and runOnUiThread posts the work there
            // when called from another thread.
            BackupallActivtiy.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (typeId != null) {
                        adapter.selection.deselect("" + typeId);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private String[] activeTypes = null;
    private ArrayList<String> selectedFolders = new ArrayList<String>();

    private DialogFragmentHandler adapterCallback = null;

    private BackupNotificationManager settingsManager = null;
    ScheduleReceiver scheduleReceiver;
    TypeIdReceiver checkedItemReceiver;
    private LinearLayout bottomBar;
    private TextView quotaWarningView;
    SelectiveScheduleFragment backupManager;

    // Returns true when calendar access is already granted; otherwise asks for it
    // or, once asked before, shows the explanation dialog.
    private boolean requestCalendarPermission() {

        collectMissingPermissions(calendarPermission);

        // The missing set is kept in pendingPermissions so the request below asks for exactly
        // those. Null means nothing is missing.
        if ((pendingPermissions = getMissingPermissions()) != null) {
            calendarGranted = false;

            // Once calendarReady is set, the explanation dialog replaces the system prompt.
            if (calendarReady) {
                showCalendarPermissionDialog();
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        pendingPermissions,
                        106
                );
            }

        } else {
            calendarGranted = true;
        }

        // While the dialog or the system request is pending this returns false, so the tap that
        // triggered it does not select the row.
        return calendarGranted;
    }

    // Returns true when call log access is already granted; otherwise asks for it.
    private boolean requestCallLogPermission() {

        collectMissingPermissions(callLogPermission);
        String[] missingPermissions = getMissingPermissions();
        // Kept in the field so the request below and the denied dialog use the same list.
        pendingPermissions = missingPermissions;

        if (missingPermissions != null) {

            List<String> missing =
                    java.util.Arrays.asList(missingPermissions);

            // The denied dialog path is taken only when READ_CALL_LOG itself is missing.
            if (missing.contains(Manifest.permission.READ_CALL_LOG)) {

                callLogsGranted = false;

                if (callLogsReady) {
                    showCallLogDeniedDialog();
                } else {
                    ActivityCompat.requestPermissions(
                            this,
                            pendingPermissions,
                            108
                    );
                }

            } else {
                // In this branch callLogsGranted keeps its previous value, so the result reflects
                // the last check rather than the request just made.
                ActivityCompat.requestPermissions(
                        this,
                        pendingPermissions,
                        108
                );
            }

        } else {
            callLogsGranted = true;
        }

        return callLogsGranted;
    }

    final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            ImageView cancel = view.findViewById(R.id.id_cancel);
            ImageView checkImage = view.findViewById(R.id.id_checkBoxImage);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.id_checkBox);
            ProgressBar prog = (ProgressBar) view.findViewById(R.id.Progress_backupall);
            String status = "";
            status = AppPreferences.getPreferences().getString("schedulestatus", "");
            Log.e(" onCancelClick", "BackupAllAdapter listOnclickListener = ");
            // A row is selectable only while its checkbox shows and the check image is hidden.
            // Otherwise the tap opens that category's picker or upload screen.
            if (checkBox.getVisibility() == View.VISIBLE && checkImage.getVisibility() == View.GONE) {
                // Selection is frozen while the schedule status reads "started", compared
                // case-insensitively.
                if (!status.equalsIgnoreCase("started")) {
                    // Selection keys are the row position as a string, e.g. row 2 is key "2".
                    if (adapter.selection.isSelected("" + pos)) {
                        // selectedCount is static, so it is shared by every instance of this
                        // activity.
                        selectedCount--;
                        adapter.selection.deselect("" + pos);
                        checkBox.setChecked(false);
                        // Deselecting refreshes the buttons only when nothing is left selected,
                        // while selecting always refreshes them.
                        if (adapter.selection.getSize() == 0) {
                            updateSelectionButtons();
                        }
                    } else {
                        // Rows 0 to 3 each need their own permission before they can be selected.
                        // Every other row goes through the storage check.
                        switch (pos) {
                            case 0:
                                if (requestStoragePermissions()){
                                    selectedCount++;
                                    adapter.selection.select("" + pos, backupNames.get(pos));
                                    checkBox.setChecked(true);
                                    updateSelectionButtons();
                                }
                                break;
                            case 1:
                                if(requestCalendarPermission()){
                                    selectedCount++;
                                    adapter.selection.select("" + pos, backupNames.get(pos));
                                    checkBox.setChecked(true);
                                    updateSelectionButtons();
                                }
                                break;

                            case 2:
                                if(requestSmsPermission()){
                                    selectedCount++;
                                    adapter.selection.select("" + pos, backupNames.get(pos));
                                    checkBox.setChecked(true);
                                    updateSelectionButtons();
                                }
                                break;
                            case 3:
                                if (requestCallLogPermission()) {
                                    selectedCount++;
                                    adapter.selection.select("" + pos, backupNames.get(pos));
                                    checkBox.setChecked(true);
                                    updateSelectionButtons();
                                }
                                break;
                            default:
                                if (pos == 7 && requestStorageAccess(pos)) {
                                    selectedCount++;
                                    adapter.selection.select("" + pos, backupNames.get(pos));
                                    checkBox.setChecked(true);
                                    updateSelectionButtons();
                                }
                                if (requestStorageAccess(pos)) {
                                    selectedCount++;
                                    adapter.selection.select("" + pos, backupNames.get(pos));
                                    checkBox.setChecked(true);
                                    updateSelectionButtons();
                                }
                                break;
                        }

                    }
                }
            } else {
                // Each backupNames entry must spell a BackupCategory constant exactly, because
                // valueOf throws IllegalArgumentException for any other name, including an empty
                // string.
                BackupCategory currentCategory = BackupCategory.valueOf(backupNames.get(pos));
                switch (currentCategory) {
                    case Music:
                        TextView waitingTextview = (TextView) view.findViewById(R.id.waitingTextview);
                        String waitingtxt = waitingTextview.getText().toString();
                        // A visible check image means the row is selected, so the tap opens the
                        // picker. A running progress bar instead opens the upload tab.
                        if (checkImage.getVisibility() == View.VISIBLE) {
                            if (requestStorageAccess(pos)) {
                                if (!status.equalsIgnoreCase("started")) {
                                    Intent intent = new Intent(getApplicationContext(), MusicFilesUploadActivity.class);
                                    intent.putExtra("launchedFrom", "backupall");
                                    // Request code 199 is shared by the music, photo, video and
                                    // other-files pickers.
                                    startActivityForResult(intent, 199);
                                }
                            }
                        } else {
                            if (prog.getVisibility() == View.VISIBLE) {
                                Intent intent = new Intent(getApplicationContext(), UploadTabActivity.class);
                                // backuptype values sent to UploadTabActivity: "0" photos, "1"
                                // videos, "3" other files, "4" music.
                                intent.putExtra("backuptype", "4");
                                startActivity(intent);
                            }
                        }
                        break;
                    case Photos:
                        TextView waitingView = (TextView) view.findViewById(R.id.waitingTextview);
                        // Taps are ignored while the row shows one of these two texts. The match
                        // is against literal English text, so a different display string will not
                        // match.
                        if (waitingView.getText().toString().equalsIgnoreCase("Waiting to upload...") || waitingView.getText().toString().equalsIgnoreCase("Checking for new content...")) {
                        } else {
                            if (checkImage.getVisibility() == View.VISIBLE) {
                                if (requestStorageAccess(pos)) {
                                    if (!status.equalsIgnoreCase("started")) {
                                        String phnLabel = Utility.getDeviceLabel(getApplicationContext());
                                        // With a device label of "MyPhone" the path is
                                        // "/MyPhone/Photos".
                                        String path = "/" + phnLabel + "/" + "Photos";
                                        Intent intent = new Intent(getApplicationContext(), AlbumListDailogActivity.class);
                                        intent.putExtra("drivepath", path);
                                        intent.putExtra("drivename", "");
                                        intent.putExtra("displaytype", "photo");
                                        intent.putExtra("launchedFrom", "backupall");
                                        // Tells the picker whether selection key "4" is currently
                                        // selected.
                                        intent.putExtra("selectall", adapter.selection.isSelected("4"));
                                        // CLEAR_TOP with SINGLE_TOP reuses a picker already on the
                                        // back stack instead of stacking a second copy.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivityForResult(intent, 199);
                                    }
                                }
                            } else {
                                if (prog.getVisibility() == View.VISIBLE) {
                                    Intent intent = new Intent(getApplicationContext(), UploadTabActivity.class);
                                    intent.putExtra("backuptype", "0");
                                    startActivity(intent);
                                }
                            }
                        }
                        break;
                    case Videos:
                        TextView waitingViews;
                        waitingViews = (TextView) view.findViewById(R.id.waitingTextview);
                        if (waitingViews.getText().toString().equalsIgnoreCase("Waiting to upload...") || waitingViews.getText().toString().equalsIgnoreCase("Checking for new content...")) {
                        } else {
                            if (checkImage.getVisibility() == View.VISIBLE) {
                                if (requestStorageAccess(pos)) {
                                    if (!status.equalsIgnoreCase("started")) {
                                        String phnLabel = Utility.getDeviceLabel(getApplicationContext());
                                        String path = "/" + phnLabel + "/" + "Videos";
                                        Intent intent = new Intent(getApplicationContext(), AlbumListDailogActivity.class);
                                        intent.putExtra("drivepath", path);
                                        intent.putExtra("drivename", "");
                                        intent.putExtra("displaytype", "video");
                                        intent.putExtra("launchedFrom", "backupall");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivityForResult(intent, 199);
                                    }
                                }
                            } else {
                                if (prog.getVisibility() == View.VISIBLE) {
                                    Intent intent = new Intent(getApplicationContext(), UploadTabActivity.class);
                                    intent.putExtra("backuptype", "1");
                                    startActivity(intent);
                                }
                            }
                        }
                        break;
                    case OtherFiles:
                        boolean storageStatus = true;
                        // Below API 23 there are no runtime permissions, so storage counts as
                        // granted.
                        if (Build.VERSION.SDK_INT >= 23) {
                            storageStatus = requestStorageAccess(pos);
                        }
                        if (storageStatus) {
                            // A visible cancel icon marks an active upload for this row. Only then
                            // can the tap open the upload tab.
                            if (cancel.getVisibility() == View.VISIBLE) {
                                if (prog.getVisibility() == View.VISIBLE) {
                                    Intent intent = new Intent(getApplicationContext(), UploadTabActivity.class);
                                    intent.putExtra("backuptype", "3");
                                    startActivity(intent);
                                }
                            } else {
                                if (!status.equalsIgnoreCase("started")) {
                                    if (checkBox.isChecked() && checkBox.getVisibility() == View.VISIBLE) {
                                        Intent intent = new Intent(getApplicationContext(), OtherFilesUploadActivity.class);
                                        intent.putExtra("launchedFrom", "backupall");
                                        startActivityForResult(intent, 199);
                                    } else {
                                        Intent intent = new Intent(getApplicationContext(), OtherFilesUploadActivity.class);
                                        intent.putExtra("launchedFrom", "backupall");
                                        startActivityForResult(intent, 199);
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

            }

            // A count of 8 equals the number of BackupCategory constants other than empty, and
            // only then does the button switch to "clear all".
            if (adapter.selection.getSize() == 8) {
                allSelected = true;
                selectAllButton.setText(BackupallActivtiy.this.getResources().getString(R.string.clear_all));
            } else {
                allSelected = false;
                selectAllButton.setText(BackupallActivtiy.this.getResources().getString(R.string.select_all));
            }
        }
    };


    BackupAllAdapter adapter;

    private BroadcastReceiver adapterUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String typeId = intent.getStringExtra("type_id");
            // Adapter updates are posted to the UI thread for the same reason as in
            // TypeIdReceiver.
            BackupallActivtiy.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();

                    }
                    // A null or empty type_id only refreshes the adapter.
                    if (typeId != null && !typeId.equalsIgnoreCase("")) {
                        if (typeId.equalsIgnoreCase("Schedule")) {
                            AppPreferences.getPreferences().getString("schedulestatus", "");
                            getApplicationContext()
                                    .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
                        } else if (typeId.equalsIgnoreCase("shownotification")) {
                            // A failing toast is swallowed so the receiver never throws.
                            try {
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.NO_INTERNET_CONNECTION), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {

                            }
                        } else {
                            // "-1" only refreshes the list. Any other id is parsed as a decimal
                            // row index, so "3" selects key "3" with the name from
                            // backupNames.get(3).
                            if (!typeId.equalsIgnoreCase("-1")) {

                                adapter.selection.select(typeId, backupNames.get(Integer.valueOf(typeId)));
                            }
                        }
                    }
                }
            });
        }
    };
    String pendingUploadPath = "";
    String selectedFolderPath = "";
    String[] folderNames;
    TextView dialogText = null;
    TextView countLabel = null;
    BackupTask accountInfoTask;

    private String[] pendingPermissions;
    boolean autoUploadInProgress = true;
    private String lastFolderPath = "";

    // Shows the upgrade dialog when an upload reports that the quota is exceeded.
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String uploadPath = intent.getStringExtra("path");
                int statusupload = intent.getIntExtra("progress", 0);
                String statuscode = intent.getStringExtra("uploadresult");
                String backuptype = intent.getStringExtra("uploadpath");


                // The quota case is recognised only by this exact result text, compared
                // case-insensitively.
                if (statuscode != null && statuscode.equalsIgnoreCase("Your account has exceeded the quota. Upgrade to continue.")) {
                    // The dialog is skipped while the activity is finishing, since a dialog cannot
                    // be shown on it then, and once the "Isupgradedialogshown" preference is true.
                    if (!isFinishing() && !AppPreferences.getPreferences().getBoolean("Isupgradedialogshown", false))
                        showBackupDialog(1);
                }
            } catch (Exception e) {
                // Any failure while reading the extras is printed and dropped, so the broadcast
                // cannot crash the activity.
                e.printStackTrace();
            }

        }
    };

    private BroadcastReceiver dashboardCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.log(BackupallActivtiy.this, "updateBackupAll onReceive() called");

                // The counts behind the rows changed, so the list is redrawn.
                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    // Fetches the account information in the background and hands it back to the activity.
    private class BackupTask extends AsyncTask<Void, Void, Void> {
        private String result = "";
        /**
         * onPostExecute runs on the UI thread, so the callback to the activity can update views.
         */
        private BackupallActivtiy activity;

        public BackupTask(BackupallActivtiy activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread. The result is kept for getResult.
            result = fetchAccountInfo();
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Without an activity the result is stored but nobody is notified.
            if (activity != null) {
                activity.handleQuotaResult();
            }
        }
    }
}
