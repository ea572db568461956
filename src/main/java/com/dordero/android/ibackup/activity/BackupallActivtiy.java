/*
 * Shows the eight backup categories (Contacts, Calendar, Sms, CallLogs, Photos, Videos, Music,
 * OtherFiles) as list rows keyed "0" to "7", lets the user select them, and queues the selection
 * for upload. Selecting a row first checks the permission or all-files access that category needs;
 * when access is missing, a request goes out under a request code, and onRequestPermissionsResult
 * or onActivityResult finishes the selection once the user answers. State is shared through static
 * flags, through the adapter's selection and through preference keys such as "backupAllSet",
 * "currentbackup" and "schedulestatus". Broadcast receivers registered in onCreate refresh the
 * list, and a background task fetches account quota to drive the upgrade banner.
 */
package com.dordero.android.ibackup.activity;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import app.model.BackupInfo;
import app.backup.notification.BackupNotificationManager;

import com.dordero.android.ibackup.activity.upload.MusicFilesUploadActivity;
import com.dordero.android.ibackup.activity.upload.OtherFilesUploadActivity;
import com.dordero.android.ibackup.activity.upload.UploadTabActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import androidx.core.content.ContextCompat;
import app.backup.BackupManager;
import app.permission2.StoragePermissions;
import category.PermissionType;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import org.apache.http.client.ClientProtocolException;
import java.util.HashSet;
import java.util.Set;
import app.backup.AccountLoginHelper;
import app.backup.XmlResponseHandler;
import app.calllog.UtilityWorkManager;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Hashtable;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.content.Loader;
import androidx.work.WorkManager;
import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.app.NotificationManager;
import androidx.fragment.app.Fragment;
import com.dordero.android.ibackup.activity.workmanager.FileUploadWorkManager;
import java.util.Objects;
import android.speech.RecognizerIntent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import app.permission.PermissionHelper;
import app.permission2.PermissionGroups;
import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

/**
 * The activity is also the loader callback for the pending-upload cursor (onCreateLoader,
 * onLoadFinished) and the TokenFetchTask listener that receives the upgrade token in onResult.
 * Most helpers assume onCreate has already built adapter, backupNames, the buttons and
 * permissionDialog, so none of them may run before it.
 */
@SuppressLint("NewApi")
public class BackupallActivtiy extends PermissionBaseActivity
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        TokenFetchTask.ResultListener{

    /**
     * Set to false after the sign-up path in onCreate, or the request-103 result, has restored the
     * selection of all categories.
     */
    public static boolean backupAllEnabled = true;
    /**
     * Mirrors the value passed to UtilityBackupAll.setCheckUncheck: 3 when Other Files becomes
     * selected, 4 when it is cleared.
     */
    public static int currentState;
    /**
     * Static, so it is shared by every instance of this screen and survives recreation; each scan
     * appends the parent folder of every file it adds to filePaths, with one entry per file even
     * when many files share a folder.
     */
    public static ArrayList<String> backupFolders = new ArrayList<String>();
    /**
     * Counter that is kept by hand next to the adapter's selection: item clicks and permission
     * results move it up or down by one, while refreshSelectionState and resetAllBackups recompute
     * it or set it to zero.
     */
    public static int selectedCount = 0;
    /**
     * Tracks the Photos flow (type "4"): set when a picker or launch intent reports typeID "4",
     * and cleared by resetUploadCounter(4), by resetAllBackups and by a result that has no intent.
     */
    public static boolean isBackupStarted = false;
    /**
     * Tracks the Videos flow (type "5") the same way: set on typeID "5" from a picker result,
     * cleared by resetUploadCounter(5) or by a result that has no intent.
     */
    public static boolean isBackupInProgress = false;

    /**
     * Collects permissions refused for good, found while handling results 102 and 103, for
     * showDeniedPermissionsDialog. It is only emptied by requestAllPermissionsIfNeeded when
     * nothing is missing, so entries build up across requests until then.
     */
    private ArrayList<String> pendingTypes = new ArrayList<String>();
    /**
     * Holds the last shouldShowRequestPermissionRationale answer computed in the 102 and 103
     * result loops; it is overwritten for each permission checked.
     */
    boolean isSelectionEnabled = true;
    File backupDirectory;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private boolean isFirstLaunch = false;
    /**
     * Set to 3 by OtherFilesScanTask when a scan finishes, together with
     * UtilityBackupAll.setSelectSelectAllCount(3).
     */
    int pendingCount;
    private String statusMessage;
    /**
     * Same value as voiceRequestCode, which onActivityResult matches against when the speech
     * recognizer returns.
     */
    private int permissionRequestCode = 1100;

    // ---------- Backup helpers ----------
    TokenFetchTask backupListener;
    BackupInfo backupInfo = null;

    /**
     * Equals the literal request code the backup button uses when it asks for notification
     * permission.
     */
    private final int baseRequestCode = 2245;

    /**
     * Result of requestAllFilesAccess and of the request-103 grant loop; it is true only when
     * nothing in the requested set is missing or denied.
     */
    Boolean isConnected = false;
    /**
     * One-word group labels handed to collectMissingPermissions, which turns each label into the
     * Android permissions checked by getMissingPermissions.
     */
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
    /**
     * Every group at once; used by requestStoragePermission (request 102) and by onStart. Its
     * order differs from backupItemLabels, which lists SMS before CALL_LOGS.
     */
    private String[] allPermissions = {
            "STORAGE",
            "CONTACTS",
            "CALENDAR",
            "CALL_LOGS",
            "SMS"
    };

    // ---------- Permission state flags ----------
    private Boolean storagePermissionState = false;
    /**
     * Despite its name, holds the outcome of the all-groups request: requestStoragePermission
     * returns it, and the request-102 result recomputes it from grantResults.
     */
    private Boolean isNetworkAvailable = true;
    /**
     * Starts false and is only read by requestCallLogPermission, where true would choose the
     * settings dialog over a new system prompt.
     */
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
    /**
     * Starts false and is only read by requestCalendarPermission, where true would show the
     * settings dialog instead of asking again.
     */
    private Boolean calendarReady = false;
    private Boolean calendarGranted = true;
    private Boolean contactsGranted = true;

    // ---------- Permission UI ----------
    private Dialog permissionDialog = null;

    /**
     * Group labels for requestAllFilesAccess and the request-103 follow-up in onActivityResult,
     * which drops "STORAGE" because all-files access is handled through the settings screen.
     */
    private String[] backupItemLabels = {
            "STORAGE",
            "CONTACTS",
            "CALENDAR",
            "SMS",
            "CALL_LOGS"
    };
    /**
     * Receives the formatted total quota in handleQuotaResult, for example "1.5 GB".
     */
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
    /**
     * Filled in onCreate with the eight category names at positions 0 to 7, so a row position, a
     * selection key and an index into this list all refer to the same category. The names must
     * spell BackupCategory constants exactly, because several handlers call BackupCategory.valueOf
     * on them.
     */
    ArrayList<String> backupNames = new ArrayList<String>(10);
    boolean allSelected = false;

    // ---------- Views ----------
    ListView listView;
    Button backupButton;
    Button selectAllButton;
    ImageButton autoUploadInfoButton;
    SwitchCompat autoUploadSwitch;
    private TextView fileCountText;
    /**
     * Assigned from the tapped row in updateItemState; OtherFilesScanTask shows and hides it, so
     * it is null until a row has been handled there.
     */
    ProgressBar progressBar = null;
    // ---------- State ----------
    private boolean fromSignup;
    private boolean cancelPending;
	/**
	 * Row position saved by requestStorageAccess, so that the request-109 result in
	 * onActivityResult or onRequestPermissionsResult can open the right picker once access
	 * arrives.
	 */
	int pendingButton;
	/**
	 * Category name saved by requestStorageAccessForKey; the request-120 branch of
	 * onActivityResult dispatches on it after the all-files settings screen returns.
	 */
	private String currentPath;
	/**
	 * Last missing-permission array from getMissingPermissions (null when nothing was missing);
	 * the storage checks below Android 11 pass it to requestPermissions as they find it.
	 */
	private String[] pendingPermissions2;
	/**
	 * Despite its name, this is the checkbox of the row last located by updateItemState, not a
	 * global select-all control; toggleCategory, selectCategory and OtherFilesScanTask read and
	 * change it.
	 */
	CheckBox selectAllCheckBox;
	ImageView headerIcon;
	String platformType;
	private Boolean smsRationaleState;
	private Boolean storageAccessState;
	TextView statusLabel;
	private String[] requestedPermissions;
    int selectionIndex;
    ImageView checkBoxImage;
    private ArrayList<String> filePaths = new ArrayList<String>();
    /**
     * The "listSize" extra from the launch intent or from a picker result;
     * restorePendingSelections puts it in front of the count labels, for example 7 gives "7"
     * followed by the photos_selected text.
     */
    int failedCount;
    /**
     * When true, clearing Other Files also empties filePaths and the flag resets itself to false;
     * otherwise the list is kept and setSelectAllCountfromBackupAll(2) is called.
     */
    boolean clearOnDeselect;
	private boolean dialogShown2;
	private boolean autoUploadEnabled;
	private Boolean dialogShown;
	private boolean isRunning;
	UploadSQLiteCursorLoader uploadStatusLoader;
	/**
	 * Set when the launch intent carries typeID "5", and cleared by the Videos deselect path, by
	 * resetAllBackups, or when the screen opens without extras.
	 */
	public static boolean videosDone = false;
	private String pendingResult;
	BroadcastReceiver backupStatusReceiver;
	String currentType;
	private Boolean smsGranted;
	private Boolean permissionCheck;

	String[] categories;
	AccountInfoFragment accountInfoFragment;
	// request code of the voice command recognizer
	private int voiceRequestCode = 1100;
	/**
	 * Schedule fragment created the first time the voice command for scheduling is recognized,
	 * then reused for later commands.
	 */
	SelectiveScheduleFragment back;
    /**
     * Set true when the backup button is pressed; the request-117 result checks it to start the
     * backup once storage is granted.
     */
    Boolean backupRequested;
    String[] fileNames;
    private String selectedCategory;
    File currentFolder;
    SwitchCompat autoCameraSwitch;
    private boolean autoCameraEnabled;
    boolean hasSubFolders;
    int fileCount;
    private Boolean smsDeniedPermanently;
    private Boolean callLogsDeniedPermanently;
    private Boolean otherPermissionGranted;
    private Boolean otherPermissionDenied;
    private Boolean storageDeniedPermanently;
    private Boolean mediaDeniedPermanently;
    private Boolean mediaGranted;
    private Boolean contactsDeniedPermanently;
    private Boolean calendarDeniedPermanently;
    File externalStorageRoot;
    File targetFile;

    // ---------- Backup categories ----------
    public enum BackupCategory {
        /**
         * Constant names match the backupNames entries and the cancel type strings, because the
         * code maps a name to a constant with valueOf, which is case-sensitive and throws
         * IllegalArgumentException for any other spelling.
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
     * Root of external storage; OtherFilesScanTask scans it. onCreate assigns it again with the
     * same path.
     */
    File backupDir = new File("" + Environment.getExternalStorageDirectory());

    // ---------- Receivers ----------
    public class ScheduleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate for the schedule-backup broadcast. onReceive only fetches the
            // preference file and the "schedulestatus" value and keeps neither, so no screen state
            // changes here.
            context.getSharedPreferences(Utility.getPreferenceName(context), Context.MODE_PRIVATE);
            AppPreferences.getPreferences().getString("schedulestatus", "");
        }
    }

    /**
     * Handles the update-checked-item broadcast: the "type_id" extra names a selection key, for
     * example "4", which is deselected on the UI thread before the list redraws.
     */
    public class TypeIdReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String typeId = intent.getStringExtra("type_id");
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

    /**
     * Full list of Android permissions the screen may hold, chosen in onStart by API level; the
     * 102 and 103 result handlers walk it to work out which permissions are held and which were
     * refused for good.
     */
    private String[] activeTypes = null;
    private ArrayList<String> selectedFolders = new ArrayList<String>();

    /**
     * Most recent dialog fragment created by showBackupDialog.
     */
    private DialogFragmentHandler adapterCallback = null;

    /**
     * Notification helper fetched in onCreate; startPendingUploads fetches it again if it is still
     * null before calling finishUpload.
     */
    private BackupNotificationManager settingsManager = null;
    ScheduleReceiver scheduleReceiver;
    TypeIdReceiver checkedItemReceiver;
    /**
     * Bottom bar whose colour updateSelectionButtons and setBackupButtonsDisabled switch between
     * highlighted and idle.
     */
    private LinearLayout bottomBar;
    /**
     * Upgrade banner; updateQuotaWarning shows it when used quota exceeds total, and tapping it
     * starts the upgrade flow when the network is up.
     */
    private TextView quotaWarningView;
    SelectiveScheduleFragment backupManager;

    // Returns true when calendar access is already granted; otherwise asks for it
    // or, once asked before, shows the explanation dialog.
    private boolean requestCalendarPermission() {

        collectMissingPermissions(calendarPermission);

        // Assigning inside the condition keeps the same array for the request below.
        // getMissingPermissions returns null when nothing is missing, which is read as already
        // granted.
        if ((pendingPermissions = getMissingPermissions()) != null) {
            calendarGranted = false;

            if (calendarReady) {
                showCalendarPermissionDialog();
            } else {
                // Request 106; its result handler selects key "1" (Calendar) once every permission
                // in the group is granted, so this method returns false now and the row is
                // selected later.
                ActivityCompat.requestPermissions(
                        this,
                        pendingPermissions,
                        106
                );
            }

        } else {
            calendarGranted = true;
        }

        return calendarGranted;
    }

    // Returns true when call log access is already granted; otherwise asks for it.
    private boolean requestCallLogPermission() {

        // Missing call-log permissions are stored in pendingPermissions as well as in the local,
        // so later code sees the same array.
        collectMissingPermissions(callLogPermission);
        String[] missingPermissions = getMissingPermissions();
        pendingPermissions = missingPermissions;

        if (missingPermissions != null) {

            List<String> missing =
                    java.util.Arrays.asList(missingPermissions);

            // Only a missing READ_CALL_LOG can lead to the settings dialog; when other call-log
            // permissions are missing they are always requested again under 108.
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
                // The flag stays as it was in this branch, so the return value is whatever the
                // last call or grant left behind.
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

        // Each row works in one of two modes, read from its widgets: a visible checkbox with the
        // check image hidden toggles selection, and any other state opens the category's picker or
        // its upload progress screen.
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            ImageView cancel = view.findViewById(R.id.id_cancel);
            ImageView checkImage = view.findViewById(R.id.id_checkBoxImage);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.id_checkBox);
            ProgressBar prog = (ProgressBar) view.findViewById(R.id.Progress_backupall);
            String status = "";
            // While a scheduled backup reports "started", taps in selection mode do nothing and
            // pickers are not opened.
            status = AppPreferences.getPreferences().getString("schedulestatus", "");
            Log.e(" onCancelClick", "BackupAllAdapter listOnclickListener = ");
            // Selection mode: a selected key is cleared at once, while an unselected one is added
            // only after its permission check passes.
            if (checkBox.getVisibility() == View.VISIBLE && checkImage.getVisibility() == View.GONE) {
                if (!status.equalsIgnoreCase("started")) {
                    // The buttons only need recolouring when the last key goes, since they stay
                    // enabled while anything remains selected.
                    if (adapter.selection.isSelected("" + pos)) {
                        selectedCount--;
                        adapter.selection.deselect("" + pos);
                        checkBox.setChecked(false);
                        if (adapter.selection.getSize() == 0) {
                            updateSelectionButtons();
                        }
                    } else {
                        // Positions 0 to 3 each need their own permission group. A false return
                        // means a request or dialog is pending, and the matching result handler
                        // (105, 106, 107 or 108) selects the key later.
                        switch (pos) {
                            case 0:
                                // Despite its name, requestStoragePermissions checks the contacts
                                // group and requests it under 105, which matches position 0,
                                // Contacts.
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
                            // Positions 4 to 7 need all-files access. The two conditions exclude
                            // each other, so requestStorageAccess runs exactly once, and a pending
                            // request stores pos for the 109 result.
                            default:
                                if (pos == 7 && requestStorageAccess(pos)) {
                                    selectedCount++;
                                    adapter.selection.select("" + pos, backupNames.get(pos));
                                    checkBox.setChecked(true);
                                    updateSelectionButtons();
                                }
                                if (pos != 7 && requestStorageAccess(pos)) {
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
                // Picker mode: the row's name is mapped to a constant; Contacts, Calendar, Sms and
                // CallLogs fall through to the empty default.
                BackupCategory currentCategory = BackupCategory.valueOf(backupNames.get(pos));
                switch (currentCategory) {
                    // Music: with the check image visible, the picker opens for result 199 when
                    // storage access is held and no schedule is running; otherwise a visible
                    // progress bar opens the upload tab with backuptype "4".
                    case Music:
                        TextView waitingTextview = (TextView) view.findViewById(R.id.waitingTextview);
                        String waitingtxt = waitingTextview.getText().toString();
                        if (checkImage.getVisibility() == View.VISIBLE) {
                            if (requestStorageAccess(pos)) {
                                if (!status.equalsIgnoreCase("started")) {
                                    Intent intent = new Intent(getApplicationContext(), MusicFilesUploadActivity.class);
                                    intent.putExtra("launchedFrom", "backupall");
                                    startActivityForResult(intent, 199);
                                }
                            }
                        } else {
                            if (prog.getVisibility() == View.VISIBLE) {
                                Intent intent = new Intent(getApplicationContext(), UploadTabActivity.class);
                                intent.putExtra("backuptype", "4");
                                startActivity(intent);
                            }
                        }
                        break;
                    case Photos:
                        TextView waitingView = (TextView) view.findViewById(R.id.waitingTextview);
                        // The Photos row is ignored while its status text reads "Waiting to
                        // upload..." or "Checking for new content...".
                        if (waitingView.getText().toString().equalsIgnoreCase("Waiting to upload...") || waitingView.getText().toString().equalsIgnoreCase("Checking for new content...")) {
                        } else {
                            if (checkImage.getVisibility() == View.VISIBLE) {
                                if (requestStorageAccess(pos)) {
                                    if (!status.equalsIgnoreCase("started")) {
                                        String phnLabel = Utility.getDeviceLabel(getApplicationContext());
                                        String path = "/" + phnLabel + "/" + "Photos";
                                        Intent intent = new Intent(getApplicationContext(), AlbumListDailogActivity.class);
                                        intent.putExtra("drivepath", path);
                                        intent.putExtra("drivename", "");
                                        intent.putExtra("displaytype", "photo");
                                        intent.putExtra("launchedFrom", "backupall");
                                        // Tells the album picker whether Photos (key "4") is
                                        // already selected as a whole.
                                        intent.putExtra("selectall", adapter.selection.isSelected("4"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivityForResult(intent, 199);
                                    }
                                }
                            } else {
                                if (prog.getVisibility() == View.VISIBLE) {
                                    Intent intent = new Intent(getApplicationContext(), UploadTabActivity.class);
                                    // Upload tab types used by this screen: "0" Photos, "1"
                                    // Videos, "3" Other Files and "4" Music.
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
                        // Below Android 6 the storage check is skipped and the Other Files actions
                        // go ahead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            storageStatus = requestStorageAccess(pos);
                        }
                        if (storageStatus) {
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

            // After either mode, the select-all button text follows the selection size: exactly 8
            // keys shows clear_all, any other size shows select_all.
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

    /**
     * Registered for the update-adapter broadcast. The "type_id" extra can be "Schedule",
     * "shownotification", "-1" or a row index. Anything else must parse as an index from 0 to 7,
     * because Integer.valueOf and backupNames.get run on it.
     */
    private BroadcastReceiver adapterUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String typeId = intent.getStringExtra("type_id");
            BackupallActivtiy.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();

                    }
                    // An empty or missing type only refreshes the list.
                    if (typeId != null && !typeId.equalsIgnoreCase("")) {
                        if (typeId.equalsIgnoreCase("Schedule")) {
                            AppPreferences.getPreferences().getString("schedulestatus", "");
                            getApplicationContext()
                                    .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
                        } else if (typeId.equalsIgnoreCase("shownotification")) {
                            try {
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.NO_INTERNET_CONNECTION), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {

                            }
                        } else {
                            // "-1" only refreshes; a number such as "6" selects that key under
                            // backupNames.get(6), "Music".
                            if (!typeId.equalsIgnoreCase("-1")) {

                                adapter.selection.select(typeId, backupNames.get(Integer.valueOf(typeId)));
                            }
                        }
                    }
                }
            });
        }
    };
    /**
     * Despite its name, receives the formatted used quota in handleQuotaResult.
     */
    String pendingUploadPath = "";
    String selectedFolderPath = "";
    String[] folderNames;
    TextView dialogText = null;
    TextView countLabel = null;
    BackupTask accountInfoTask;

    private String[] pendingPermissions;
    boolean autoUploadInProgress = true;
    /**
     * Raw used-quota byte count as a string, loaded from the "usedquota" preference; pendingResult
     * holds the total the same way. updateQuotaWarning parses both as long.
     */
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


                // The upload result is compared with this exact text. The dialog appears at most
                // once until onDestroy clears "Isupgradedialogshown", because showBackupDialog(1)
                // sets that flag.
                if (statuscode != null && statuscode.equalsIgnoreCase("Your account has exceeded the quota. Upgrade to continue.")) {
                    if (!isFinishing() && !AppPreferences.getPreferences().getBoolean("Isupgradedialogshown", false))
                        showBackupDialog(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Registered for the dashboard count broadcast; it only redraws the list, and any exception,
     * such as a null adapter, is printed and ignored.
     */
    private BroadcastReceiver dashboardCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.log(BackupallActivtiy.this, "updateBackupAll onReceive() called");

                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    // Fetches the account information in the background and hands it back to the activity.
    private class BackupTask extends AsyncTask<Void, Void, Void> {
        private String result = "";
        private BackupallActivtiy activity;

        /**
         * Holds the activity so onPostExecute can hand the result back on the UI thread.
         */
        public BackupTask(BackupallActivtiy activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // fetchAccountInfo does network I/O, so it runs here on the worker thread; the string
            // is kept for getResult.
            result = fetchAccountInfo();
            return null;
        }

        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (activity != null) {
                // handleQuotaResult reads the result through accountInfoTask, so this instance
                // must be the one stored there, as onCreate arranges.
                activity.handleQuotaResult();
            }
        }
    }

	/**
	 * Despite its name, checks the contacts group and requests it under 105. It returns true only
	 * when nothing is missing; the 105 result handler then selects key "0".
	 */
	private boolean requestStoragePermissions() {
		collectMissingPermissions(contactsPermission);
		pendingPermissions2 = getMissingPermissions();
		if (pendingPermissions2 != null) {
			// A false return keeps the click handler from selecting the row before the user
			// answers.
			contactsGranted = false;
			// Once the permission was refused for good, a dialog is shown instead of the system prompt;
			// either way the method returns false until the permissions are held.
			if(Boolean.TRUE.equals(contactsDeniedPermanently)) showContactPermissionDialog();
			else ActivityCompat.requestPermissions(this, pendingPermissions2, 105);
		} else {
			contactsGranted = true;
		}
		return contactsGranted;
	}
	
	/**
	 * Asks for all-files access plus every group in backupItemLabels under request 103 and returns
	 * true only when nothing is missing.
	 */
	private boolean requestAllFilesAccess() {
		collectMissingPermissions(backupItemLabels);
		pendingPermissions2 = getMissingPermissions();
		if (pendingPermissions2 != null) {
			isConnected = false;
			// MANAGE_EXTERNAL_STORAGE cannot be granted through the runtime dialog, so the
			// settings screen opens instead, and onActivityResult(103) asks for the remaining
			// groups afterwards.
			if (Arrays.asList(pendingPermissions2)
					.contains("android.permission.MANAGE_EXTERNAL_STORAGE")) {
				openAllFilesAccessSettings(103);
			} else {
				ActivityCompat.requestPermissions(this, pendingPermissions2, 103);
			}
		} else isConnected = true;
		return isConnected;
	}
	
	/**
	 * Checks the SMS group under request 107; the settings dialog replaces the prompt only after
	 * READ_SMS was refused for good.
	 */
	private boolean requestSmsPermission() {
		collectMissingPermissions(smsPermission);
		pendingPermissions2 = getMissingPermissions();
		if (pendingPermissions2 != null) {
			// Other missing SMS permissions are requested without touching smsPermissionResult, so
			// the return value carries over from earlier calls.
			if (Arrays.asList(pendingPermissions2)
					.contains("android.permission.READ_SMS")) {
				smsPermissionResult = false;
				if(Boolean.TRUE.equals(smsDeniedPermanently)) showSmsDeniedDialog();
				else ActivityCompat.requestPermissions(this, pendingPermissions2, 107);
			} else {
				ActivityCompat.requestPermissions(this, pendingPermissions2, 107);
			}
		} else {
			smsPermissionResult = true;
		}
		return smsPermissionResult;
	}
	
	/**
	 * Returns true when all-files access is held; otherwise it starts a request under 104 (the
	 * settings screen on Android 11 and later) and returns false. Callers treat false as "stop and
	 * wait".
	 */
	private boolean checkStorageAccess() {
		if (!StoragePermissions.INSTANCE.hasCategories(this, PermissionType.MANAGE_STORAGE)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				openAllFilesAccessSettings(104);
			} else {
				ActivityCompat.requestPermissions(this, pendingPermissions2, 104);
			}
			autoBackupFlag = false;
		}else autoBackupFlag = true;
		return autoBackupFlag;
	}

	/** Photos, Videos, Music and Other Files (keys 4 to 7) need storage access; Contacts, Calendar, SMS and Call Logs do not. */
	private boolean isFileCategorySelected() {
		for (String key : adapter.selection.getSelectedKeys()) {
			// Keys must be numeric strings; for example, keys {"0", "5"} return true when "5" is
			// reached.
			if (Integer.parseInt(key) >= 4)
				return true;
		}
		return false;
	}

	/**
	 * Same access check as checkStorageAccess but under request 109; it first stores the row
	 * position so the result handler can open that row's picker.
	 */
	private boolean requestStorageAccess(int selectedButton) {
		pendingButton = selectedButton;
		if (!StoragePermissions.INSTANCE.hasCategories(this, PermissionType.MANAGE_STORAGE)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				openAllFilesAccessSettings(109);
			} else {
				ActivityCompat.requestPermissions(this, pendingPermissions2, 109);
			}
			storageAccessState = false;
		} else {
			storageAccessState = true;
		}
		return storageAccessState;
	}
	
	/**
	 * Same access check under request 120; the category name is stored twice because
	 * onActivityResult reads currentPath while onRequestPermissionsResult reads selectedCategory.
	 */
	private boolean requestStorageAccessForKey(String keyPath) {
		currentPath = keyPath;
		selectedCategory = keyPath;
		if (!StoragePermissions.INSTANCE.hasCategories(this, PermissionType.MANAGE_STORAGE)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				openAllFilesAccessSettings(120);
			} else {
				ActivityCompat.requestPermissions(this, pendingPermissions2, 120);
			}
			storageAccessState = false;
		} else {
			storageAccessState = true;
		}
		return storageAccessState;
	}
	
	/**
	 * Reflects whether anything is selected: any key enables the backup button and highlights the
	 * bar, while an empty selection disables it and shows the idle colours.
	 */
	private void updateSelectionButtons() {
		if (adapter.selection.getSize() > 0) {
			backupButton.setTextColor(ContextCompat.getColor(BackupallActivtiy.this, R.color.white));
			selectAllButton.setTextColor(ContextCompat.getColor(BackupallActivtiy.this, R.color.white));
			backupButton.setEnabled(true);
			bottomBar.setBackgroundColor(ContextCompat.getColor(this, R.color.backupnow_highlight));
		} else {
			backupButton.setTextColor(ContextCompat.getColor(BackupallActivtiy.this, R.color.selectall_text_color));
			selectAllButton.setTextColor(ContextCompat.getColor(BackupallActivtiy.this, R.color.backupnow_highlight));
			backupButton.setEnabled(false);
			bottomBar.setBackgroundColor(ContextCompat.getColor(this, R.color.selectall_bg));
		}
	}
	
	/**
	 * Selects every key present in the map and then rebuilds the status labels of the selected
	 * media rows from the stored "...countnotprotected" preferences, counting media directly when
	 * no value is stored.
	 */
	private void updateSelectionCounts(HashMap<Integer, String> previousSelection) {
		// A map of 8 keys means everything is selected, so the button offers deselect-all.
		if (previousSelection != null && previousSelection.size() == 8) {
			allSelected = true;
			selectAllButton.setText(R.string.restore_deselect_all);
		}
		for (int ek = 0; ek < 9; ek++) {
			// Keys 0 to 8 are probed, so the map may only hold 0 to 7; a key 8 would make
			// backupNames.get throw before the try block.
			if (previousSelection.containsKey(ek)) {
				adapter.selection.select("" + ek, backupNames.get(ek));
				updateSelectionButtons();
			}
		}
		// Category keys: 4 photos, 5 videos, 6 music, 7 other files
		try {
			// With no stored count, the photo rows are counted; for example, 12 rows give the
			// label "12" plus photos_selected and save 12, while 0 rows show no_photos.
			if (adapter.selection.isSelected("4")) {
				String photosProtected = getApplicationContext()
						.getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), 0)
						.getString("photoscountnotprotected", null);
				if (photosProtected == null) {
					Cursor cursorForImages = UtilityBackupAll.getCursorForPhotos(getApplicationContext());
					int count = 0;
					if (cursorForImages != null) {
						count = cursorForImages.getCount();
						cursorForImages.close();
					}
					if (count == 0) {
						photosProtected = getResources().getString(R.string.no_photos);
					} else {
						photosProtected = count + getResources().getString(R.string.photos_selected);
					}
					UtilityBackupAll.settext_Type("Photos", photosProtected);
					// The variable is reset to the bare number so the parseInt calls below succeed
					// after it held the label text.
					photosProtected = "" + count;
				} else {
					try {
						String photosLabel;
						// A stored "0" separates "all up to date" (photos exist) from "no photos"
						// (none exist).
						if (photosProtected.equalsIgnoreCase("0")) {
							Cursor photosCursor = UtilityBackupAll.getCursorForPhotos(getApplicationContext());
							int count = photosCursor.getCount();
							photosCursor.close();
							if (count > 0) {
								photosLabel = getResources().getString(R.string.PHOTOS_All_UPTODATE);
							} else {
								photosLabel = getResources().getString(R.string.no_photos);
							}
						} else {
							photosLabel = photosProtected + getResources().getString(R.string.photos_selected);
						}
						UtilityBackupAll.settext_Type("Photos", photosLabel);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The stored value must be numeric. A non-numeric value throws, the outer catch
				// skips the remaining categories, and finally still redraws the list.
				Utility.savePhotosCount(getApplicationContext(), Integer.parseInt(photosProtected));
				UtilityBackupAll.updateSelectedPhotosCountForUpload(getApplicationContext(),
						Integer.parseInt(photosProtected));
			}
			if (adapter.selection.isSelected("5")) {
				String videosProtected = getApplicationContext()
						.getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), 0)
						.getString("videoscountnotprotected", null);
				if (videosProtected == null) {
					Cursor cursorForVideos = UtilityBackupAll.getCursorForVideos(getApplicationContext());
					int count = 0;
					if (cursorForVideos != null) {
						count = cursorForVideos.getCount();
						cursorForVideos.close();
					}
					if (count == 0) {
						videosProtected = getResources().getString(R.string.NOVIDEO_TOUPLOAD);
					} else {
						videosProtected = count
								+ getResources().getString(R.string.video_selected);
					}
					UtilityBackupAll.settext_Type("Videos", videosProtected);
					videosProtected = "" + count;
				} else {
					String videosLabel;
					if (videosProtected.equalsIgnoreCase("0")) {
						int count = UtilityBackupAll.getCursorForVideos(getApplicationContext()).getCount();
						if (count > 0) {
							videosLabel = getResources().getString(R.string.VIDEO_All_UPTODATE);
						} else {
							videosLabel = getResources().getString(R.string.NOVIDEO_TOUPLOAD);
						}
					} else {
						videosLabel = videosProtected + getResources().getString(R.string.videos_selected);
					}
				
					UtilityBackupAll.settext_Type("Videos", videosLabel);
				}
				Utility.saveVideosCount(getApplicationContext(), Integer.parseInt(videosProtected));
				UtilityBackupAll.updateSelectedVideosCountForUpload(getApplicationContext(),
						Integer.parseInt(videosProtected));
			}
			if (adapter.selection.isSelected("6")) {
                SharedPreferences musicCountPrefs = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
				String musicProtected = musicCountPrefs.getString("musiccountnotprotected", null);
				if (musicProtected == null) {
					// Music with no stored count uses the count helper; unlike photos and videos,
					// no music count is saved.
					int count = UtilityBackupAll.getCursorForMusicCount(getApplicationContext());
					if (count == 0) {
						musicProtected = getResources().getString(R.string.NOMUSIC_TOUPLOAD);
					} else {
						musicProtected = count + getResources().getString(R.string.music_files_selected);

					}
				} else {
					if (musicProtected.equalsIgnoreCase("0")) {
						int count = UtilityBackupAll.getCursorForMusic(getApplicationContext())
								.getCount();
						if (count > 0) {
                            musicProtected = getResources().getString(R.string.MUSIC_UPTODATE);
						} else {
							musicProtected = getResources().getString(R.string.NOMUSIC_TOUPLOAD);
						}
					} else {
						musicProtected = musicProtected + getResources().getString(R.string.music_files_selected);
					}
				
				}
				UtilityBackupAll.settext_Type("Music", musicProtected);
			}
			if (adapter.selection.isSelected("7")) {
				try {
                    SharedPreferences docCountPrefs = getApplicationContext()
                            .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
					String docsProtected = docCountPrefs.getString("otherfilescountnotprotected", null);
					if (docsProtected == null) {
						// The label is built from the size of the document list: 0 gives no_files,
						// 9 gives "9" plus files_selected.
						docsProtected = "" + UtilityBackupAll.getCountForAllDocFiles(getApplicationContext()).size();
						if (docsProtected.equals("0")) {
							docsProtected = getResources().getString(R.string.no_files);
						} else {
							docsProtected = docsProtected + getResources().getString(R.string.files_selected);
						}
						try {
							UtilityBackupAll.settext_Type("OtherFiles", docsProtected);
							// Returning inside try still runs the outer finally, so the list is
							// redrawn.
							return;
						} catch (Exception e) {
							// The wrapped exception is caught by the enclosing catch, which shows
							// the "all files selected" label instead.
							throw new RuntimeException(e);
						}
						
					} else {
						if (docsProtected.equalsIgnoreCase("0")) {
							int count = UtilityBackupAll.getCountForAllDocFiles(getApplicationContext())
									.size();
							if (count > 0) {
                                docsProtected = getResources().getString(R.string.OTHERFILES_UPTODATE);
							} else {
								docsProtected = getResources().getString(R.string.no_files);
							}
						} else {
							docsProtected = docsProtected + getResources().getString(R.string.files_selected);
						}
					
					}
					UtilityBackupAll.settext_Type("OtherFiles", docsProtected);
				} catch (Exception e) {
					// Any failure while counting other files falls back to the all-files label.
					UtilityBackupAll.settext_Type("OtherFiles", getResources().getString(R.string.all) + getResources().getString(R.string.files_selected));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success, on an early return and on errors, so the list always reflects the
			// new selection.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Only accounts of type "F" can show the banner. Quota strings must parse as long, otherwise
	 * NumberFormatException leaves this method.
	 */
	private void updateQuotaWarning() {
		SharedPreferences storageMgr = AppPreferences.getPreferences();
		boolean isFullAccount = storageMgr.getString("accounttype", "").equals("F");
		if (isFullAccount) {
			// This check sees the quota values held before the reload below; from
			// handleQuotaResult they were loaded just before, so both are the same.
			if (Utility.resetQuotaState(getApplicationContext(), lastFolderPath, pendingResult)) {
				SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
				editor.putString("isquotafull", "false");
				editor.apply();
				quotaWarningView.setVisibility(View.GONE);
				return;
			}
			pendingResult = storageMgr.getString("totalquota", pendingResult);
			lastFolderPath = storageMgr.getString("usedquota", lastFolderPath);
			// For example, total "1000" and used "1200" show the banner and at most one upgrade
			// dialog, while used "800" hides it.
			long quotaTotal = Long.parseLong(pendingResult);
			if (Long.parseLong(lastFolderPath) > quotaTotal) {
				// A finishing activity skips both the dialog and the banner update.
				if (isFinishing()) return;
				if (!AppPreferences.getPreferences().
						getBoolean("Isupgradedialogshown", false)) {
					showBackupDialog(1);
				}
				quotaWarningView.setVisibility(View.VISIBLE);
			} else {
				quotaWarningView.setVisibility(View.GONE);
			}
		} else {
			quotaWarningView.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Toggles Music on its row. Row widgets must come from updateItemState: a visible, checked
	 * checkbox deselects, anything else selects and rebuilds the Music label.
	 */
	private void toggleCategory(String categoryName) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        SharedPreferences.Editor prefsEditBl = prefs.edit();
		// Deselecting removes the queued upload rows of type "4", the type this class pairs with
		// Music, and the saved typeID_Music key.
		if (selectAllCheckBox.isChecked() && selectAllCheckBox.getVisibility() == View.VISIBLE) {
			UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "4", "3");
			if (prefs.contains("typeID_Music")) {
				prefsEditBl.remove("typeID_Music");
			}
			prefsEditBl.apply();
			selectAllCheckBox.setChecked(false);
			selectedCount = selectedCount - 1;
			// getBackupTypeIndex turns the category name into its selection key.
			adapter.selection.deselect(Utility.getBackupTypeIndex(categoryName));
			updateSelectionButtons();
			countLabel.setText("");
			countLabel.setVisibility(View.VISIBLE);
		} else {
			adapter.selection.select(Utility.getBackupTypeIndex(categoryName), categoryName);
			selectAllCheckBox.setChecked(true);
			selectedCount = selectedCount + 1;
			updateSelectionButtons();
			// The label follows the stored music count: "0" means up to date or no music depending
			// on the library, a number is shown with music_files_selected, and null falls back to
			// counting.
			String musicProtected = getApplicationContext().getSharedPreferences
					(Utility.getPreferenceName(getApplicationContext()), 0).getString("musiccountnotprotected", null);
			if (musicProtected != null) {
				if (musicProtected.equalsIgnoreCase("0")) {
					int count = UtilityBackupAll.getCursorForMusic(getApplicationContext()).getCount();
					if (count > 0) {
						UtilityBackupAll.settext_Type("Music", getResources().getString(R.string.MUSIC_UPTODATE));
						countLabel.setText(R.string.MUSIC_UPTODATE);
					} else {
						UtilityBackupAll.settext_Type("Music", getResources().getString(R.string.NOMUSIC_TOUPLOAD));
						countLabel.setText(R.string.NOMUSIC_TOUPLOAD);
					}
				} else {
					UtilityBackupAll.settext_Type("Music", musicProtected + getResources().getString(R.string.music_files_selected));
					countLabel.setText(musicProtected + getResources().getString(R.string.music_files_selected));
				}
			} else {
				int count = UtilityBackupAll.getCursorForMusicCount(getApplicationContext());
				UtilityBackupAll.settext_Type("Music", count + getResources().getString(R.string.music_files_selected));
				countLabel.setText(count + getResources().getString(R.string.music_files_selected));
				countLabel.setVisibility(View.VISIBLE);
			}
		}
		countLabel.setVisibility(View.VISIBLE);
		// Exactly 8 selected keys switch the button to deselect-all.
		if (adapter.selection.getSize() == 8) {
			allSelected = true;
			selectAllButton.setText(R.string.restore_deselect_all);
		} else {
			allSelected = false;
			selectAllButton.setText(R.string.restore_select_all);
		}
		updateSelectionButtons();
		adapter.notifyDataSetChanged();
	}

	/** Posts the credentials to the given URL and returns the (possibly gzip-decoded) response stream. */
	private InputStream openAuthConnection(String url, String email, String password, String pvtKey) throws IOException {
		try {
			// A null key is treated as empty, and an empty key is left out of the request body.
			if (pvtKey == null) pvtKey = "";

			// Values are URL-encoded as UTF-8 for a form body, so a space becomes "+".
			String params = "USERNAME=" + URLEncoder.encode(email, "UTF-8") + "&PASSWORD=" + URLEncoder.encode(password, "UTF-8");

			if (!pvtKey.equals("")) params += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			URL targetUrl = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) targetUrl.openConnection();
			try {
				// Any certificate or key-store error becomes an IOException carrying the
				// client_certificate_exception text, which fetchAccountInfo compares against to
				// tell it apart from a network failure.
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException |
					 KeyManagementException e) {
				throw new IOException(getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			conn.setRequestMethod("POST");
			// Asks the server for gzip; the stream below is wrapped only when the reply says it
			// used gzip.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			DataOutputStream writer = new DataOutputStream(conn.getOutputStream());
			writer.writeBytes(params);
			writer.flush();
			// The body is written and closed before getInputStream, which sends the request and
			// waits for the reply.
			writer.close();
            InputStream stream = conn.getInputStream();
            String encodingHeader = conn.getContentEncoding();
            // For example, a "gzip" header wraps the stream in GZIPInputStream, while a missing
            // header returns the raw stream.
            if (encodingHeader != null && encodingHeader.equalsIgnoreCase("gzip")) {
                stream = new GZIPInputStream(stream);
            }
            return stream;
		} catch (ClientProtocolException ex) {
			throw new ClientProtocolException(ex.getMessage());
		} catch (IOException ex) {
			throw ex;
		}
	}

    /**
     * Toggles Other Files on a row view. An unchecked row is selected and its count label rebuilt;
     * a checked row clears the selection, the queued rows and the cached file lists.
     */
    private void toggleCategory(View convertView, String categoryName) {
        if (convertView == null) {
            // No row given: fall back to the last child of the list
            int size = listView.getChildCount();
            for (int i = 0; i < size; i++) {
                try {
                    convertView = listView.getChildAt(i);
                } catch (Exception e) {
                }

            }
        }
        if (convertView != null) {
            fileCountText = (TextView) convertView.findViewById(R.id.waitingTextview);
        }
        new OtherFilesScanTask(this, categoryName);

        // Unchecked or hidden checkbox: select the category and set state 3.
        if (!(selectAllCheckBox.isChecked() && selectAllCheckBox.getVisibility() == View.VISIBLE)) {

            selectAllCheckBox.setChecked(true);
            selectedCount++;

            adapter.selection.select(Utility.getBackupTypeIndex(categoryName),
                    categoryName);
            // State 3 marks Other Files as selected in both this class and UtilityBackupAll.
            currentState = 3;
            UtilityBackupAll.setCheckUncheck(3);

            try {
                String countOtherFilesString = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE)
                        .getString("otherfilescountnotprotected", null);

                // With no stored count the list status shows the document count, but fileCountText
                // is left unchanged on this path.
                if (countOtherFilesString == null) {
                    countOtherFilesString =
                            UtilityBackupAll.getAllFilesForDoc_BackupAll(getApplicationContext()).size() + "";

                    UtilityBackupAll.settext_Type("OtherFiles",
                            countOtherFilesString
                                    + getResources().getString(R.string.files_selected));

                } else {
                    if (countOtherFilesString.equalsIgnoreCase("0")) {

                        if (UtilityBackupAll.getAllFilesForDoc_BackupAll(getApplicationContext()).size() > 0) {
                            UtilityBackupAll.settext_Type("OtherFiles", getResources()
                                    .getString(R.string.OTHERFILES_UPTODATE));
                            fileCountText.setText(R.string.OTHERFILES_UPTODATE);

                        } else {
                            UtilityBackupAll.settext_Type("OtherFiles",
                                    getResources().getString(R.string.no_files));
                            fileCountText.setText(R.string.no_files);
                        }

                    } else {

                        UtilityBackupAll.settext_Type("OtherFiles",
                                countOtherFilesString + getResources()
                                        .getString(R.string.files_selected));
                        fileCountText.setText(countOtherFilesString + getResources()
                                .getString(R.string.files_selected));
                    }
                }

            } catch (Exception e) {
                String allSelected = getResources().getString(R.string.all);
                UtilityBackupAll.settext_Type("OtherFiles",
                        allSelected + getResources().getString(R.string.files_selected));
                fileCountText.setText(allSelected
                        + getResources().getString(R.string.files_selected));
            }

            // Passes the current filePaths list to UtilityBackupAll.
            UtilityBackupAll.setAllFilesPaths(filePaths);
            selectAllCheckBox.setEnabled(true);
            checkBoxImage.setEnabled(true);
            selectAllCheckBox.setVisibility(View.VISIBLE);
            selectAllCheckBox.setChecked(true);
            updateSelectionButtons();
            fileCountText.setVisibility(View.VISIBLE);

        } else {

            // Deselect path: removes the saved key and the queued upload rows of type "3", then
            // clears both cached Other Files lists.
            SharedPreferences preferences = AppPreferences.getPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            if (preferences.contains("typeID_OtherFiles")) {
                editor.remove("typeID_OtherFiles");
            }
            editor.apply();
            selectAllCheckBox.setChecked(false);
            selectedCount--;

            adapter.selection.deselect(Utility.getBackupTypeIndex(categoryName));
            updateSelectionButtons();

            // Type "3" is the upload type this class pairs with Other Files.
            UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "3", "3");
            UtilityBackupAll.clearOtherfilesList_withpath();
            UtilityBackupAll.clearMd5_otherfiles();

            fileCountText.setText("");
            fileCountText.setVisibility(View.VISIBLE);

            selectionIndex = 0;
            int size = filePaths.size();
            // Only with clearOnDeselect set is filePaths emptied; otherwise the list is kept and
            // the select-all count is set to 2.
            if (clearOnDeselect) {
                filePaths.clear();
                currentState = 4;
                UtilityBackupAll.setCheckUncheck(4);
                size = filePaths.size();
                clearOnDeselect = false;
            } else {
                UtilityBackupAll.setSelectAllCountfromBackupAll(2);
                currentState = 4;
                UtilityBackupAll.setCheckUncheck(4);
            }

            // Resets the Other Files picker through its static resetIdle.
            OtherFilesUploadActivity.resetIdle();

        }

        if (adapter.selection.getSize() == 8) {
            allSelected = true;
            selectAllButton.setText(R.string.restore_deselect_all);
        } else {
            allSelected = false;
            selectAllButton.setText(R.string.restore_select_all);
        }
        updateSelectionButtons();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the selection from the map while counting keys already queued in "backupAllSet".
     * Queued keys add to selectedCount but are not selected again; unqueued keys are selected if
     * the map holds them.
     */
    private void refreshSelectionState(HashMap<Integer, String> restrictionsMap) {
        selectedCount = 0;
        Set<String> backupSet = new HashSet<>();
        SharedPreferences pref = AppPreferences.getPreferences();
        backupSet.addAll(pref.getStringSet("backupAllSet", new HashSet<String>()));

        // For example, queue {"4"} and map {0, 4}: key 0 is selected and key 4 only counted, so
        // selectedCount is 2. The map must not hold key 8.
        for (int m = 0; m < 9; m++) {
            if (!backupSet.contains(m + "")) {
                if (restrictionsMap.containsKey(m)) {

                    adapter.selection.select(m + "", backupNames.get(m));
                    selectedCount++;
                }
            } else {
                selectedCount++;
            }

            updateSelectionButtons();
        }

        // 8 counted keys with a non-empty map give deselect-all; a non-empty map with fewer gives
        // select-all; an empty map leaves the label as it is.
        if (selectedCount == 8 || restrictionsMap.size() <= 0) {
            if (selectedCount == 8 && restrictionsMap.size() > 0) {
                allSelected = true;
                selectAllButton.setText(R.string.restore_deselect_all);
            }
        } else {
            allSelected = false;
            selectAllButton.setText(R.string.restore_select_all);
        }

        // Rows whose status reads Waiting_ForAutoUpload are handled by auto upload, so they lose
        // their manual selection.
        if (UtilityBackupAll.getTextPhoto().equalsIgnoreCase(getResources().getString(R.string.Waiting_ForAutoUpload))) {
            adapter.selection.deselect(Utility.getBackupTypeIndex("Photos"));
        }

        if (UtilityBackupAll.getTextVideo().equalsIgnoreCase(getResources().getString(R.string.Waiting_ForAutoUpload))) {
            adapter.selection.deselect(Utility.getBackupTypeIndex("Videos"));
        }

        try {

            if (adapter.selection.isSelected("4")) {

                String countPhotosString = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE)
                        .getString("photoscountnotprotected", null);

                // With no stored count the photo label always uses photos_selected, so 0 photos
                // reads "0" plus that text here, unlike updateSelectionCounts.
                if (countPhotosString == null) {

                    Cursor cursor = UtilityBackupAll.getCursorForPhotos(getApplicationContext());

                    int photoCount = 0;

                    if (cursor != null) {
                        photoCount = cursor.getCount();
                        cursor.close();
                    }
                    UtilityBackupAll.settext_Type("Photos", photoCount + getResources()
                            .getString(R.string.photos_selected));
                    countPhotosString = photoCount + "";
                } else {
                    try {
                        if (countPhotosString.equalsIgnoreCase("0")) {
                            if (UtilityBackupAll.getCursorForPhotos(getApplicationContext()).getCount() > 0) {
                                UtilityBackupAll.settext_Type("Photos", getResources()
                                        .getString(R.string.PHOTOS_All_UPTODATE));
                            } else {
                                UtilityBackupAll.settext_Type("Photos",
                                        getResources().getString(R.string.no_photos));
                            }

                        } else {

                            UtilityBackupAll.settext_Type("Photos",
                                    countPhotosString + getResources()
                                            .getString(R.string.photos_selected));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                Utility.savePhotosCount(getApplicationContext(),
                        Integer.parseInt(countPhotosString));
                UtilityBackupAll.updateSelectedPhotosCountForUpload(getApplicationContext(),
                        Integer.parseInt(countPhotosString));

            }
            if (adapter.selection.isSelected("5")) {

                String currentVideoCountString = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE)
                        .getString("videoscountnotprotected", null);

                if (currentVideoCountString == null) {

                    Cursor videoCursor = UtilityBackupAll.getCursorForVideos(getApplicationContext());
                    int videoCount = 0;
                    if (videoCursor != null) {
                        videoCount = videoCursor.getCount();
                        videoCursor.close();
                    }
                    UtilityBackupAll.settext_Type("Videos", videoCount + getResources()
                            .getString(R.string.videos_selected));
                    currentVideoCountString = videoCount + "";
                } else {
                    if (currentVideoCountString.equalsIgnoreCase("0")) {

                        if (UtilityBackupAll.getCursorForVideos(getApplicationContext()).getCount() > 0) {
                            UtilityBackupAll.settext_Type("Videos", getResources()
                                    .getString(R.string.VIDEO_All_UPTODATE));
                        } else {
                            UtilityBackupAll.settext_Type("Videos",
                                    getResources().getString(R.string.NOVIDEO_TOUPLOAD));
                        }
                    } else {
                        UtilityBackupAll.settext_Type("Videos",
                                currentVideoCountString + getResources()
                                        .getString(R.string.videos_selected));
                    }

                }
                Utility.saveVideosCount(getApplicationContext(),
                        Integer.parseInt(currentVideoCountString));
                UtilityBackupAll.updateSelectedVideosCountForUpload(getApplicationContext(),
                        Integer.parseInt(currentVideoCountString));

            }

            if (adapter.selection.isSelected("6")) {
                String countMusicString = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE)
                        .getString("musiccountnotprotected", null);
                // With no stored music count, the count comes from UtilityBackupAll.getMusicFilesCount,
                // not from a cursor.
                if (countMusicString == null) {
                    int musicCount = UtilityBackupAll.getMusicFilesCount(
                            getApplicationContext());
                    UtilityBackupAll.settext_Type("Music",
                            musicCount + getResources().getString(R.string.music_files_selected));

                } else {
                    if (countMusicString.equalsIgnoreCase("0")) {
                        if (UtilityBackupAll.getCursorForMusic(getApplicationContext()).getCount() > 0) {
                            UtilityBackupAll.settext_Type("Music", getResources()
                                    .getString(R.string.MUSIC_UPTODATE));
                        } else {
                            UtilityBackupAll.settext_Type("Music",
                                    getResources().getString(R.string.NOMUSIC_TOUPLOAD));
                        }
                    } else {

                        UtilityBackupAll.settext_Type("Music",
                                countMusicString + getResources()
                                        .getString(R.string.music_files_selected));
                    }

                }
            }

            if (adapter.selection.isSelected("7")) {
                String countOtherFilesString = getApplicationContext()
                        .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE)
                        .getString("otherfilescountnotprotected", null);

                if (countOtherFilesString == null) {
                    try {
                        countOtherFilesString = UtilityBackupAll.getAllFilesForDoc_BackupAll(getApplicationContext()).size() + "";

                        UtilityBackupAll.settext_Type("OtherFiles",
                                countOtherFilesString
                                        + getResources().getString(R.string.files_selected));
                    } catch (Exception e) {
                        UtilityBackupAll.settext_Type("OtherFiles",
                                getResources().getString(R.string.all)
                                        + getResources().getString(R.string.files_selected));
                    }

                } else {
                    if (countOtherFilesString.equalsIgnoreCase("0")) {
                        try {
                            if (UtilityBackupAll.getAllFilesForDoc_BackupAll(getApplicationContext()).size() > 0) {
                                UtilityBackupAll.settext_Type("OtherFiles", getResources()
                                        .getString(R.string.OTHERFILES_UPTODATE));
                            } else {
                                UtilityBackupAll.settext_Type("OtherFiles",
                                        getResources().getString(R.string.no_files));
                            }
                        } catch (NullPointerException e) {
                            // A missing file list leaves the status unchanged
                        }

                    } else {
                        UtilityBackupAll.settext_Type("OtherFiles",
                                countOtherFilesString
                                        + getResources().getString(R.string.files_selected));
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            updateSelectionButtons();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Selects Photos, or Videos for any other name. It counts up without checking the current
     * state, so callers must only call it for an unselected row whose widgets updateItemState has
     * set.
     */
    private void selectCategory(String categoryName) {
        selectAllCheckBox.setChecked(true);
        selectedCount++;
        adapter.selection.select(Utility.getBackupTypeIndex(categoryName),
                categoryName);
        updateSelectionButtons();

        // Each branch writes two labels: the shared list status with *_selected, and the row's
        // countLabel as the number, a space and PHOTOS_lISTITEM (VIDEOS_lISTITEM for videos).
        if (categoryName.equalsIgnoreCase("Photos")) {

            String countPhotosString = getApplicationContext()
                    .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE)
                    .getString("photoscountnotprotected", null);

            if (countPhotosString == null) {

                Cursor cursor = UtilityBackupAll.getCursorForPhotos(getApplicationContext());

                int photoCount = 0;

                if (cursor != null) {
                    photoCount = cursor.getCount();
                    cursor.close();
                }
                UtilityBackupAll.settext_Type("Photos", photoCount + getResources()
                        .getString(R.string.photos_selected));
                // For example, 12 photos give "12 " followed by the PHOTOS_lISTITEM text.
                countLabel.setText(
                        photoCount + " " + getResources().getString(R.string.PHOTOS_lISTITEM));
                countPhotosString = photoCount + "";
            } else {
                if (countPhotosString.equalsIgnoreCase("0")) {

                    if (UtilityBackupAll.getCursorForPhotos(getApplicationContext()).getCount() > 0) {
                        UtilityBackupAll.settext_Type("Photos", getResources().getString(R.string.PHOTOS_All_UPTODATE));
                        countLabel.setText(R.string.PHOTOS_All_UPTODATE);
                    } else {
                        UtilityBackupAll.settext_Type("Photos", getResources().getString(R.string.no_photos));
                        countLabel.setText(R.string.no_photos);
                    }
                } else {

                    UtilityBackupAll.settext_Type("Photos", countPhotosString
                            + getResources().getString(R.string.photos_selected));
                    countLabel.setText(countPhotosString + " "
                            + getResources().getString(R.string.PHOTOS_lISTITEM));
                }

            }
            // The stored count must be numeric; both the saved count and the upload count receive
            // it.
            Utility.savePhotosCount(getApplicationContext(),
                    Integer.parseInt(countPhotosString));
            UtilityBackupAll.updateSelectedPhotosCountForUpload(getApplicationContext(), Integer.parseInt(countPhotosString));
        } else {

            String currentVideoCountString = getApplicationContext()
                    .getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE)
                    .getString("videoscountnotprotected", null);

            if (currentVideoCountString == null) {

                Cursor videoCursor = UtilityBackupAll.getCursorForVideos(getApplicationContext());
                int videoCount = 0;
                if (videoCursor != null) {
                    videoCount = videoCursor.getCount();
                    videoCursor.close();
                }
                UtilityBackupAll.settext_Type("Videos", videoCount + getResources()
                        .getString(R.string.videos_selected));
                countLabel.setText(
                        videoCount + " " + getResources().getString(R.string.VIDEOS_lISTITEM));
                currentVideoCountString = videoCount + "";
            } else {
                if (currentVideoCountString.equalsIgnoreCase("0")) {

                    if (UtilityBackupAll.getCursorForVideos(getApplicationContext()).getCount() > 0) {
                        UtilityBackupAll.settext_Type("Videos", getResources().getString(R.string.VIDEO_All_UPTODATE));
                        countLabel.setText(R.string.VIDEO_All_UPTODATE);
                    } else {
                        UtilityBackupAll.settext_Type("Videos", getResources().getString(R.string.NOVIDEO_TOUPLOAD));
                        countLabel.setText(R.string.NOVIDEO_TOUPLOAD);
                    }
                } else {
                    UtilityBackupAll.settext_Type("Videos", currentVideoCountString
                            + getResources().getString(R.string.videos_selected));
                    countLabel.setText(currentVideoCountString + " "
                            + getResources().getString(R.string.VIDEOS_lISTITEM));
                }

            }
            Utility.saveVideosCount(getApplicationContext(),
                    Integer.parseInt(currentVideoCountString));
            UtilityBackupAll.updateSelectedVideosCountForUpload(getApplicationContext(), Integer.parseInt(currentVideoCountString));

        }

        countLabel.setVisibility(View.VISIBLE);
        if (adapter.selection.getSize() == 8) {
            allSelected = true;
            selectAllButton.setText(R.string.restore_deselect_all);
        } else {
            allSelected = false;
            selectAllButton.setText(R.string.restore_select_all);
        }
        updateSelectionButtons();
        adapter.notifyDataSetChanged();
    }

    /**
     * Despite its name, shows no explanation: it only requests the missing permissions of the
     * groups under the given code and does nothing when none are missing.
     */
    private void requestPermissionsWithRationale(String[] permissions, int helperNumber) {
        collectMissingPermissions(permissions);
        String[] accessPermissions = getMissingPermissions();
        pendingPermissions2 = accessPermissions;
        if (accessPermissions != null) {
            ActivityCompat.requestPermissions(this, accessPermissions, helperNumber);
        }
    }

    /**
     * Runs after a picker returns (199 or 299). The typeID_* preferences hold row keys the pickers
     * stored. Each key present is cleared and selected again with failedCount in its label, then
     * all four preferences are emptied.
     */
    private void restorePendingSelections() {
        SharedPreferences sharedPrefs = AppPreferences.getPreferences();
        SharedPreferences.Editor editor = sharedPrefs.edit();

        String photoString = sharedPrefs.getString("typeID_Photo", "");

        String videoString = sharedPrefs.getString("typeID_Video", "");

        String musicString = sharedPrefs.getString("typeID_Music", "");

        String othersString = sharedPrefs.getString("typeID_OtherFiles", "");
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            // Clearing first means the reselect below always runs for a stored key, so the label
            // is rebuilt even when the row was already selected.
            if (adapter.selection.isSelected(photoString)) {
                adapter.selection.deselect(photoString + "");

            }
            if (adapter.selection.isSelected(videoString)) {
                adapter.selection.deselect(videoString + "");

            }
            if (adapter.selection.isSelected(musicString)) {
                adapter.selection.deselect(musicString + "");

            }
            if (adapter.selection.isSelected(othersString)) {
                adapter.selection.deselect(othersString + "");

            }

            // For example, typeID_Photo "4" with failedCount 7 gives the Photos label "7" plus
            // photos_selected and selects key 4; an empty string skips the row.
            if (!photoString.isEmpty()
                    && !adapter.selection.isSelected(photoString)) {

                UtilityBackupAll.settext_Type("Photos", failedCount + getResources()
                        .getString(R.string.photos_selected));
                adapter.selection.select(photoString, backupNames.get(Integer.parseInt(photoString)));

            }

            if (!videoString.isEmpty()
                    && !adapter.selection.isSelected(videoString)) {

                UtilityBackupAll.settext_Type("Videos", failedCount + getResources()
                        .getString(R.string.videos_selected));
                adapter.selection.select(videoString, backupNames.get(Integer.parseInt(videoString)));

            }

            if (!musicString.isEmpty() && !adapter
                    .selection.isSelected(musicString)) {

                UtilityBackupAll.settext_Type("Music", failedCount + getResources()
                        .getString(R.string.music_files_selected));
                adapter.selection.select(musicString, backupNames.get(Integer.parseInt(musicString)));

            }

            if (!othersString.isEmpty()
                    && !adapter.selection.isSelected(othersString)) {
                adapter.selection.select(othersString, backupNames.get(Integer.parseInt(othersString)));
            }

            // Emptied only inside the adapter check, so with a null adapter the stored keys remain
            // for the next result.
            editor.putString("typeID_Photo", "");
            editor.putString("typeID_Video", "");
            editor.putString("typeID_Music", "");
            editor.putString("typeID_OtherFiles", "");
            editor.apply();

        }

    }

    /**
     * permissionDialog is shared by every explanation dialog: each one rewrites its text and
     * replaces the button listener, which closes the dialog and opens the app's settings page.
     */
    private void showCalendarPermissionDialog() {
        dialogText.setText(getResources().getString(R.string.permission_deny_rationale) + " Calendar");
        Button button = (Button) permissionDialog.findViewById(R.id.button);
        button.setText("Open Settings");
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                Utility.openAppSettings(BackupallActivtiy.this);
            }
        });
        permissionDialog.show();
    }

    private void showContactPermissionDialog() {
        dialogText.setText(getResources().getString(R.string.permission_deny_rationale) + " Contact");
        Button button = (Button) permissionDialog.findViewById(R.id.button);
        button.setText("Open Settings");
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                Utility.openAppSettings(BackupallActivtiy.this);
            }
        });
        permissionDialog.show();
    }



	/**
	 * Shows the deny permission dialog
	 */

	private void showDeniedPermissionsDialog(ArrayList<String> deniedPermissions) {
		// Maps refused Android permissions to display names in a fixed order (Phone, Sms, Call
		// Log, Calendar, Storage, Contact), one entry per group; an empty list shows nothing.
		ArrayList<String> permissions = new ArrayList<>();
		if (deniedPermissions.size() > 0) {
			if (deniedPermissions.contains(Manifest.permission.READ_PHONE_STATE)) {
				if (!permissions.contains("Phone")) {
					permissions.add("Phone");
				}
			}
			if (deniedPermissions.contains(Manifest.permission.READ_SMS)) {
				if (!permissions.contains("Sms")) {
					permissions.add("Sms");
				}
			}
			if (deniedPermissions.contains(Manifest.permission.READ_CALL_LOG)) {
				if (!permissions.contains("Call Log")) {
					permissions.add("Call Log");
				}
			}

			if (deniedPermissions.contains(Manifest.permission.READ_CALENDAR)
					|| deniedPermissions.contains(Manifest.permission.WRITE_CALENDAR)) {
				if (!permissions.contains("Calendar")) {
					permissions.add("Calendar");
				}
			}

			// Storage
			if (deniedPermissions.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
					|| deniedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
					|| deniedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				if (!permissions.contains("Storage")) {
					permissions.add("Storage");
				}
			}

			if (deniedPermissions.contains(Manifest.permission.READ_CONTACTS)
					|| deniedPermissions.contains(Manifest.permission.WRITE_CONTACTS)) {
				if (!permissions.contains("Contact")) {
					permissions.add("Contact");
				}
			}

			// For example, READ_CALENDAR, WRITE_CALENDAR and READ_SMS give "Sms, Calendar",
			// because Sms is checked first and the brackets are stripped.
			String permissionsStr = permissions.toString().replace("[", "")
					.replace("]", "");
			dialogText.setText(getResources().getString(
					R.string.permission_deny_rationale)
					+ " " + permissionsStr);
			Button dialogButton = (Button) permissionDialog.findViewById(R.id.button);
			dialogButton.setText(getResources().getString(R.string.open_settings));
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					permissionDialog.dismiss();
					Utility.openAppSettings(BackupallActivtiy.this);
				}
			});

			permissionDialog.show();
		}
	}

	/**
	 * Procedure to open Music Screen
	 *
	 */

	private void openMusicUploadIfIdle() {

		// Opens the Music picker with startActivity, not for a result, so no 199 result follows;
		// it is skipped while a scheduled backup runs.
		if (!AppPreferences
				.getPreferences()
				.getString("schedulestatus", "")
				.equalsIgnoreCase("started")) {
			Intent intent = new Intent(getApplicationContext(),
					MusicFilesUploadActivity.class);
			intent.putExtra("launchedFrom", "backupall");
			startActivity(intent);
		}
		if (adapter.selection.getSize() == 8) {
			allSelected = true;
			selectAllButton.setText(getResources().getString(
					R.string.clear_all));
		} else {
			allSelected = false;
			selectAllButton.setText(getResources().getString(
					R.string.select_all));
		}

	}

	/**
	 * Procedure to open document Screen
	 *
	 */

	private void openOtherFilesUploadIfIdle() {
		// The schedule status is read at call time, but the start is posted to the UI thread
		// because this can be reached from permission results.
		final String scheduleStatus = AppPreferences.getPreferences().getString
				("schedulestatus", "");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!scheduleStatus
						.equalsIgnoreCase("started")) {
					Intent intent = new Intent(getApplicationContext(),
							OtherFilesUploadActivity.class);
					intent.putExtra("launchedFrom", "backupall");
					startActivity(intent);
				}
			}
		});
		if (adapter.selection.getSize() == 8) {
			allSelected = true;
			selectAllButton.setText(getResources().getString(
					R.string.clear_all));
		} else {
			allSelected = false;
			selectAllButton.setText(getResources().getString(
					R.string.select_all));
		}
	}

	/**
	 * Procedure to open Photo Screen
	 *
	 */

	private void openPhotoAlbumPicker() {
		if (!AppPreferences
				.getPreferences()
				.getString("schedulestatus", "")
				.equalsIgnoreCase("started")) {
			// The picker path is "/", the device label, then "/Photos"; the Videos picker uses
			// "/Videos" instead.
			String deviceFolderPath = "/" + Utility.getDeviceLabel(getApplicationContext())
					+ "/Photos";
			Intent intent = new Intent(getApplicationContext(),
					AlbumListDailogActivity.class);
			intent.putExtra("drivepath", deviceFolderPath);
			intent.putExtra("drivename", "");
			intent.putExtra("displaytype", "photo");
			intent.putExtra("launchedFrom", "backupall");


			// Photos alone passes "selectall" matching key "4"; the video picker gets no such
			// extra.
			if (adapter.selection.isSelected("4")) {
				intent.putExtra("selectall", true);
			} else {
				intent.putExtra("selectall", false);
			}
			startActivity(intent);
		}
		if (adapter.selection.getSize() == 8) {
			allSelected = true;
			selectAllButton.setText(getResources().getString(
					R.string.clear_all));
		} else {
			allSelected = false;
			selectAllButton.setText(getResources().getString(
					R.string.select_all));

		}
	}

	/**
	 * Shows the deny permission dialog
	 */
	private void showCallLogDeniedDialog() {
		// Fixed text naming Call Logs; the button opens the app settings through the shared
		// dialog.
		dialogText.setText(getResources().getString(R.string.permission_deny_rationale) + " Call Logs");
		Button dialogButton = (Button) permissionDialog.findViewById(R.id.button);
		dialogButton.setText("Open Settings");
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
				Utility.openAppSettings(BackupallActivtiy.this);
			}
		});

		permissionDialog.show();
	}

	/**
	 * When every group is already held, all eight keys are selected at once through
	 * refreshSelectionState; otherwise the request-102 result builds the map from what the user
	 * grants.
	 */
	private void requestAllPermissionsIfNeeded() {
		if (requestStoragePermission()) {
			pendingTypes.clear();
			HashMap<Integer, String> dummyInfoMap = new HashMap<>();
			dummyInfoMap.put(4, "");
			dummyInfoMap.put(5, "");
			dummyInfoMap.put(6, "");
			dummyInfoMap.put(7, "");
			dummyInfoMap.put(0, "");
			dummyInfoMap.put(3, "");
			dummyInfoMap.put(1, "");
			dummyInfoMap.put(2, "");
			refreshSelectionState(dummyInfoMap);
		}
	}

	/**
	 * Shows the deny permission dialog
	 */
	private void showSmsDeniedDialog() {
		// The list always holds just "Sms", so the text is the rationale followed by " Sms".
		ArrayList<String> permissions = new ArrayList<>();
		if (!permissions.contains("Sms")) {
			permissions.add("Sms");
		}
		String permissionsStr = permissions.toString().replace("[", "")
				.replace("]", "");
		dialogText.setText(getResources().getString(
				R.string.permission_deny_rationale)
				+ " " + permissionsStr);
		Button dialogButton = (Button) permissionDialog
				.findViewById(R.id.button);
		dialogButton.setText("Open Settings");
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				permissionDialog.dismiss();
				Utility.openAppSettings(BackupallActivtiy.this);
			}
		});

		permissionDialog.show();
	}

	/**
	 * Procedure to open Video Screen
	 *
	 */
	private void openVideoAlbumPicker() {
		// Same as the Photos picker but with displaytype "video" and no "selectall" extra.
		if (!AppPreferences
				.getPreferences()
				.getString("schedulestatus", "")
				.equalsIgnoreCase("started")) {
			String deviceFolderPath = "/" + Utility.getDeviceLabel(getApplicationContext())
					+ "/Videos";
			Intent intent = new Intent(getApplicationContext(),
					AlbumListDailogActivity.class);
			intent.putExtra("drivepath", deviceFolderPath);
			intent.putExtra("drivename", "");
			intent.putExtra("displaytype", "video");
			intent.putExtra("launchedFrom", "backupall");
			startActivity(intent);
		}
		if (adapter.selection.getSize() == 8) {
			allSelected = true;
			selectAllButton.setText(getResources().getString(
					R.string.clear_all));

		} else {
			allSelected = false;
			selectAllButton.setText(getResources().getString(
					R.string.select_all));
		}
	}

	/**
	 * Replaces the combined photo-and-video total with the absolute difference between it and this
	 * category's selected count, then sets the category's selected and processed counts to zero.
	 * Types other than 4 and 5 change nothing.
	 */
	private void resetUploadCounter(int type) {
		int totalPhotosAndVideo = UtilityBackupAll.
				getTotalFileCountOfPhotosAndVideosFromPref
						(this);
		if (type == 4) {
			int totalPhotosInReqularBckup = UtilityBackupAll.getSelectedPhotosCountForUpload
					(this);
			int val = 0;
			// For example, total 30 with 12 photos selected stores 18, 40 photos against 30 stores
			// 10, and equal values store 0.
			if (totalPhotosInReqularBckup > totalPhotosAndVideo) {
				val = totalPhotosInReqularBckup -
						totalPhotosAndVideo;
			} else if (totalPhotosAndVideo > totalPhotosInReqularBckup) {
				val = totalPhotosAndVideo - totalPhotosInReqularBckup;
			}
			//save difference
			UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(this, val);
			UtilityBackupAll.updateSelectedPhotosCountForUpload(this, 0);
			UtilityBackupAll.updateProcessedCountOfPhotosInPref(this, 0);
			isBackupStarted = false;
		} else if (type == 5) {
			int totalVideosInReqularBckup = UtilityBackupAll.getSelectedVideosCountForUpload
					(this);
			int val = 0;
			if (totalVideosInReqularBckup > totalPhotosAndVideo) {
				val = totalVideosInReqularBckup -
						totalPhotosAndVideo;
			} else if (totalPhotosAndVideo > totalVideosInReqularBckup) {
				val = totalPhotosAndVideo - totalVideosInReqularBckup;
			}
			UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(this, val);
			UtilityBackupAll.updateSelectedVideosCountForUpload(this, 0);
			UtilityBackupAll.updateProcessedCountOfVideosInPref(this, 0);
			isBackupInProgress = false;
		}

	}

	// Disables the backup button and recolours the bottom bar
	private void setBackupButtonsDisabled() {
		// Same look as the empty-selection branch of updateSelectionButtons, but applied whatever
		// is selected.
		backupButton.setTextColor(ContextCompat.getColor(
				this, R.color.selectall_text_color));
		selectAllButton.setTextColor(ContextCompat.getColor(
				this, R.color.backupnow_highlight));
		backupButton.setEnabled(false);
		bottomBar.setBackgroundColor(ContextCompat.getColor(this,
				R.color.selectall_bg));
	}

	/**
	 * Continues a scheduled run: only when the category is allowed, the schedule reports "started"
	 * and the network is up does it call Backupnext for the current type.
	 */
	private void resumeUnprocessedCategories() {
		SharedPreferences preferences = AppPreferences.getPreferences();
		String scheduleStatus = preferences.getString("schedulestatus", "");
		boolean isCatAllowed = UtilityWorkManager.isCategoryAllowed(getApplicationContext());
		if (isCatAllowed && scheduleStatus.equalsIgnoreCase("started")) {

			if (Utility.isNetworkAvailable(getApplicationContext())) {
				Logger.log(getApplicationContext(), ":unprocessed category case:calling " +
						"UploadCategoriesHandler");
				String backupType = Utility.getCurrentBackupType(getApplicationContext());
				UtilityBackupAll.Backupnext(getApplicationContext(), backupType);
			} else {
				Logger.log(getApplicationContext(), ":unprocessed category case:internet not " +
						"available");
			}

		}
	}

	/**
	 * Runs on the BackupTask worker thread. It returns "SUCCESS", the server's error message, or
	 * one of several fixed failure strings that handleQuotaResult branches on.
	 */
	private String fetchAccountInfo() {
		String responseString = "";
		String serverUrl = "";
		SharedPreferences preferences = AppPreferences.getPreferences();
		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");

		String encPassword = preferences.getString("encpassword", "");
		// A stored encrypted password is decrypted and sent as the extra key field; an empty one
		// is left out of the request.
		if (encPassword != null && !(encPassword.equalsIgnoreCase(""))) {
			encPassword = Utility.decryptPassword(getApplicationContext(), encPassword);
		}
		String location = preferences.getString("user_location",
				"");
		serverUrl = "https://" + location
				+ "/newibackup/appjsp/IBLiteAccountInfo.jsp";

		InputStream responseStream = null;
		ByteArrayOutputStream bufferStream = null;
		int bufferSize = 8192;
		try {

			// The response is read in 8 KB chunks until read returns -1.
			responseStream = openAuthConnection(serverUrl, username, password, encPassword);
			bufferStream = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[bufferSize];
			int readCount;
			while ((readCount = responseStream.read(readBuffer)) >= 0) {
				bufferStream.write(readBuffer, 0, readCount);
			}
			String responseBody = new String(bufferStream.toByteArray(), "UTF-8");
			// A blank body is reported as "Server not responding" without parsing.
			if (responseBody.trim().equals("")) {
				responseString = "Server not responding";
			} else {

				XmlResponseHandler accountXmlResponse = new XmlResponseHandler(22, this);
				accountXmlResponse.parseString(responseBody);
				// On success, only the first item is used, and the preferences are written only
				// when it carries totalquota.
				if (accountXmlResponse.getResult().equalsIgnoreCase("SUCCESS")) {
					responseString = "SUCCESS";
					ArrayList<Hashtable<String, String>> accountDetails = accountXmlResponse.getItems();
					if (accountDetails != null && accountDetails.size() > 0) {
						Hashtable<String, String> accountItem = accountDetails.get(0);
						String quotaValue = accountItem.get("totalquota");
						String storedQuota = accountItem.get("usedquota");
						String uploadedCount = accountItem.get("filecount");
						String billingDate = accountItem.get("plantype");
						String nextBillingDate = accountItem.get("configstatus");
						if (quotaValue != null) {
							SharedPreferences.Editor accountEditor = preferences.edit();
							accountEditor.putString("totalquota", quotaValue);
							accountEditor.putString("usedquota", storedQuota);
							accountEditor.putString("filecount", uploadedCount);
							accountEditor.putString("plantype", billingDate);
							accountEditor.putString("configstatus", nextBillingDate);
							// commit writes synchronously, so handleQuotaResult, which runs after
							// this returns, reads the new values.
							accountEditor.commit();
						}
					}

				} else {
					responseString = accountXmlResponse.getErrorMessage();
				}
			}

		} catch (ClientProtocolException unauthorizedError) {
			// Order matters: the ClientProtocolException catch must stay above IOException, since
			// it is a subclass.
			responseString = "Protocol not working(401 Unauthorised.) ";

		} catch (IOException connectionError) {
			// The certificate text thrown by openAuthConnection is passed on as is; any other I/O
			// error is reported as "No Internet Connection".
			String certMessage = getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			responseString = certMessage.equals(connectionError.getMessage()) ? certMessage : "No Internet Connection";
		} catch (Exception genericError) {
			responseString = "Operation failed.Try again.";
		} finally {
			// Both streams are closed whatever happened; close errors are only printed.
			try {
				if (responseStream != null) {
					responseStream.close();
				}
				if (bufferStream != null) {
					bufferStream.close();
				}
			} catch (Exception closeError) {
				closeError.printStackTrace();
			}
		}

		return responseString;


	}

	/**
	 * Formats a size in bytes, given as a string, to KB, MB or GB.
	 */
	private String formatSize(String value) {
		// An unparsable value counts as 0 and gives "0.0 KB".
		double l = 0D;
		String returnValue;
		try {
			l = Double.valueOf(value);
		} catch (Exception sizeException) {
		}

		// Thresholds are strict, so exactly 1073741824 gives "1024.0 MB", and 1572864 gives "1.5
		// MB" because doubleValue drops the trailing zero.
		double oneGB = (1024 * 1024 * 1024);
		double oneMB = (1024 * 1024);
		if (l > oneGB) {
			BigDecimal doubleBytes = new BigDecimal(l / oneGB)
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			returnValue = doubleBytes.doubleValue() + " GB";

		} else if (l > oneMB) {
			BigDecimal doubleBytes = new BigDecimal(l / oneMB)
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			returnValue = doubleBytes.doubleValue() + " MB";
		} else {
			BigDecimal doubleBytes = new BigDecimal(l / 1024)
					.setScale(2, BigDecimal.ROUND_HALF_UP);
			returnValue = doubleBytes.doubleValue() + " KB";
		}

		return returnValue;
	}

	/**
	 * Fetches the server address on a background thread
	 */
	private void startServerAddressFetch() {
		// Called when handleQuotaResult sees "INVALID SERVER ADDRESS"; it uses the stored plain
		// username and password.
		Runnable accountInfoRunnable = new Runnable() {

			@Override
			public void run() {
				SharedPreferences preferences = AppPreferences.getPreferences();
				String username = preferences.getString("username", "");
				String password = preferences.getString("password", "");
				AccountLoginHelper.fetchServerAddress(username, password, getApplicationContext());
			}

		};
		// A plain thread keeps the network call off the UI thread, and nothing waits for it.
		new Thread(accountInfoRunnable).start();
	}

	/**
	 * Go to dashboard screen with a flag
	 */
	private void returnToDashboard() {
		Intent DashboardIntent = new Intent(this,
				DashboardActivity.class);
		// CLEAR_TOP reuses an existing dashboard, and the extra tells it where the user came from;
		// finish closes this screen.
		DashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		DashboardIntent.putExtra("isFromBackupAllActivity", true);
		startActivity(DashboardIntent);
		finish();
	}

	/**
	 * Requests the missing permissions; returns true when none are missing
	 */
	private boolean requestStoragePermission() {

		// Asks for every group under request 102 and returns true only when nothing is missing;
		// the 102 result handler then selects the granted categories.
		collectMissingPermissions(allPermissions);
		pendingPermissions2 = getMissingPermissions();

		if (pendingPermissions2 != null) {

			isNetworkAvailable = false;

			// All-files access goes through the settings screen, and onActivityResult(102)
			// requests the other groups afterwards.
			if (Arrays.asList(pendingPermissions2).contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
				openAllFilesAccessSettings(102);
			} else {
				ActivityCompat.requestPermissions(
						this,
						pendingPermissions2,
						102
				);
			}

		} else {
			isNetworkAvailable = true;

		}

		return isNetworkAvailable;
	}

	/**
	 * Reset Auto Upload Switch
	 */
	void resetAutoUpload() {

		// Dialog 7 stays up until dismissDialogFragment at the end, since showBackupDialog uses
		// the tag "dialog".
		showBackupDialog(7);
		final SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(
				Utility.getPreferenceName(getApplicationContext()), 0).edit();
		final SharedPreferences pref = AppPreferences.getPreferences();
		SharedPreferences.Editor appPrefEditor = pref.edit();
		// Auto upload is switched off in both preference stores and in the three UtilityBackupAll
		// flags.
		editor.putBoolean("Autocameraupload", false);
		editor.commit();
		appPrefEditor.putBoolean("startautoupload", false);
		appPrefEditor.commit();
		UtilityBackupAll.setAutoCameraStatus(false);
		UtilityBackupAll.setAutoCameraPhotosStatus(false);
		UtilityBackupAll.setAutoCameraVideosStatus(false);

		// Only when no scheduled backup is running
		if (!(pref.getString("schedulestatus", "")
				.equalsIgnoreCase("started"))) {
			// Only when no scheduled run is active: photo and video status is made true and
			// pending uploads restart.
			if (!UtilityBackupAll.getPhotoStatus()) {
				UtilityBackupAll.setPhotoStatus(true);
			}

			if (!UtilityBackupAll.getVideoStatus()) {
				UtilityBackupAll.setVideoStatus(true);
			}
			// startPendingUploads runs before removeAutoUploadFiles, so queued work is rebuilt
			// before the auto-upload entries are dropped.
			startPendingUploads();
			UtilityBackupAll.removeAutoUploadFiles(getApplicationContext());
			if (adapter.selection.isSelected("4")) {
				adapter.selection.deselect("4");
			}
			if (adapter.selection.isSelected("5")) {
				adapter.selection.deselect("5");
			}
			if (UtilityBackupAll.gettext_Type("4").equalsIgnoreCase("All Photos are selected")) {
				UtilityBackupAll.gettext_Type("5").equalsIgnoreCase("All Videos are selected");

			} else if (UtilityBackupAll.gettext_Type("5").equalsIgnoreCase("All Videos are selected")) {
				UtilityBackupAll.gettext_Type("4").equalsIgnoreCase("All Photos are selected");
			} else {
				if (adapter.selection.isSelected("4")) {
					adapter.selection.deselect("4");
				}
				if (adapter.selection.isSelected("5")) {
					adapter.selection.deselect("5");
				}
				// Categories still queued show "Waiting to upload..."; the others lose their
				// status text.
				if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Photos")) {
					UtilityBackupAll.settext_Type("Photos", "Waiting to upload...");
				} else {
					UtilityBackupAll.settext_Type("Photos", "");

				}
				if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Videos")) {
					UtilityBackupAll.settext_Type("Videos", "Waiting to upload...");
				} else {
					UtilityBackupAll.settext_Type("Videos", "");
				}
			}
		}

		// This only changes the switch when it was checked; in that case its listener also runs
		// setAutoCameraUpload(false).
		autoUploadSwitch.setChecked(false);
		adapter.notifyDataSetChanged();
		// Dismisses the fragment tagged "dialog", which is dialog 7 from the start of this method.
		dismissDialogFragment();
	}


	/**
	 * Writing null for a string preference removes the key, so this clears the day and time and
	 * all weekday flags, and leaves the static schedule mode at "noSchedule".
	 */
	public void clearSchedule(){
		SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(Utility.getPreferenceName(BackupallActivtiy.this), 0).edit();

		editor.putString("PREF_SCHEDULE_DAY", null);
		editor.putString("PREF_SCHEDULE_TIME", null);
		editor.putBoolean("id_schedule", true);
		editor.putBoolean("daily", false);
		editor.putBoolean("Save Clicked", false);
		// Static value that onKeyDown reads when deciding whether to clean up partial schedules.
		ScheduleDialogFragment.scheduleMode = "noSchedule";



		editor.putBoolean("monday", false);
		editor.putBoolean("tuesday", false);
		editor.putBoolean("wednesday", false);
		editor.putBoolean("thursday", false);
		editor.putBoolean("friday", false);
		editor.putBoolean("saturday", false);
		editor.putBoolean("sunday", false);
		editor.putBoolean("daily", false);

		editor.apply();

	}


	/**
	 * Recomputes pending Photos or Videos off the UI thread (case-insensitive type) for
	 * cancelBackup; any other type does nothing.
	 */
	public class MediaUploadTask extends AsyncTask<Uri, Void, String> {
		private  BackupallActivtiy activity;
		private String statusText = "";
		private String uploadType;

		private MediaUploadTask(BackupallActivtiy activity, String uploadType) {
			this.activity = activity;
			this.uploadType = uploadType;
		}

		@Override
		protected void onPreExecute() {


		}

		@Override
		protected String doInBackground(Uri... params) {
			// refreshPendingPhotos and refreshPendingVideos query lists and update flags, which is
			// why they run on the pool.
			if(uploadType.equalsIgnoreCase("Photos")){
				refreshPendingPhotos();
			}
			else if(uploadType.equalsIgnoreCase("Videos")){
				refreshPendingVideos();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Walks folder recursively. Visible subfolders are descended, files (hidden ones too) are
	 * added, and depth of recursion equals folder depth.
	 */
	public void scanFolderForFiles(File folder) {
		if (folder.isDirectory() && folder.exists()) {
			FilenameFilter dirFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					File file = new File(dir, name);
					// Names starting with "." are hidden folders and are not descended.
					return file.isDirectory() && !file.getName().startsWith(".");
				}
			};
			FilenameFilter fileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					File file = new File(dir, name);
					return file.isFile();
				}
			};
			// list returns null for unreadable folders; both null cases are skipped below.
			String[] subdirs = folder.list(dirFilter);
			String[] files = folder.list(fileFilter);

			if ((files != null) && (files.length > 0)) {
				// Counts every listed file, including any the existence check below drops.
				selectionIndex += files.length;
				for (String file : files) {
					File f = new File(folder + "/" + file);
					String absolutePath = f.getAbsolutePath();
					// For example, "/a/b/c.txt" gives the parent "/a/b".
					String substr = absolutePath.substring(0, absolutePath.lastIndexOf("/"));
					// The file is checked again in case it vanished after listing.
					if ((!f.exists()) || (!f.isFile())) {
						continue;
					}
					this.filePaths.add(f.getAbsolutePath());
					backupFolders.add(substr);
				}
			}
			if (subdirs != null) {
				String subdir;
				File f;
				for (int i = 0; i < subdirs.length; i++) {
					// The first subfolder is resolved against the backup directory
					if(isLoading)
					{
						 // While isLoading is true, the first subfolder is resolved under
						 // backupDirectory and the flag is cleared, so later ones resolve under
						 // folder.
						 subdir = subdirs[i];
						f = new File(backupDirectory + "/" + subdir);
						isLoading = false;
					}
					else
					{
						subdir = subdirs[i];
						f = new File(folder + "/" + subdir);
					}

					if (f.isDirectory()) {
						// Recursion goes depth-first, so files of deeper folders follow their
						// parent's files in filePaths.
						scanFolderForFiles(f);
					} else {
						new File(backupDirectory + "/" + subdir);
					}
				}
			}
		}
	}

	/**
	 * TokenFetchTask callback for startUpgrade; it closes the waiting dialog first.
	 */
	@Override
	public void onResult(String result) {
		dismissDialogFragment();
		// The result is "STATUS:value"; text without a colon is ignored.
		int index = result.indexOf(":");

		if(index != -1){
			// Only the text between the first and second colon is used, so for "SUCCESS:abc" the
			// token "abc" opens the login page, while "FAILURE:msg" shows "msg".
			String[] tokens = result.split(":");
			String url = tokens[1];
			if(tokens[0].equalsIgnoreCase("SUCCESS"))
			{
				openAutoLoginPage(url);
			}
			else
			{
				Utility.showShortToast(getApplicationContext(), url);
			}
		}
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {


		// The loader reads the upload table; rows with status 0 or 2 pass the filter given in the
		// select slot, with an empty selection and no arguments.
		DbUploadInfo uploadDao = new DbUploadInfo(getApplicationContext());
		String selection = "";
		String selectionArgs[] = null;
		// Status values are kept as given here and not decoded.
		String select = "uploadstatus=0 OR uploadstatus=2";

		uploadStatusLoader = new UploadSQLiteCursorLoader(
				BackupallActivtiy.this,
				uploadDao,
				selection,
				selectionArgs,
				select,
				null,
				null);

		// The constructor hands the loader to UtilityBackupAll.
		new UtilityBackupAll(uploadStatusLoader);
		return uploadStatusLoader;
	}




	/**
	 * cancelType must spell a BackupCategory constant exactly, or valueOf throws. Each known case
	 * stops uploads, marks the category done and removes it from the queue set; only the four
	 * phone-data cases reach the preference write at the end.
	 */
	public void cancelBackup(String cancelType)
	{

		SharedPreferences sharedPref = AppPreferences.getPreferences();
		String currentschedulestatus = sharedPref.getString("schedulestatus","");
		SharedPreferences.Editor editor = sharedPref.edit();

		String currentbackupType = sharedPref.getString("currentbackup","");
		Log.e(" onCancelClick", " cancelType = "  + cancelType);

		Log.e(" onCancelClick", " currentbackup = "  + currentbackupType);

		String savedType = "";
		updateSelectionButtons();
		// Media cases return early, so their progress flag in preferences is not written.
		switch (BackupCategory.valueOf(cancelType+"")) {


			case Contacts:

				WorkManager notifier = WorkManager.getInstance(getApplicationContext());
				String tag = "ibackupUploadServiceWorkManagerTag";




				// All work under the shared tag is cancelled, so cancelling one category stops
				// every queued upload worker using that tag.
				notifier.cancelAllWorkByTag(tag);
				UtilityBackupAll.setContactStatus(true);
				UtilityBackupAll.removefromPrefSet(getApplicationContext(), cancelType);

				adapter.notifyDataSetChanged();
				UtilityBackupAll.clearNotification(getApplicationContext(), 123456789, "Contacts", 0);


				// During a scheduled run, the schedule status records the cancel with the pattern
				// "MMM dd,yyyy, hh:mm aa".
				if(currentschedulestatus.equalsIgnoreCase("started")) {

					UtilityBackupAll.setScheduleContactStatus("Cancelled on " + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()));

				}
				// Names the preference flag set to false after the switch.
				savedType = "backupProgressContact";
					break;

			case OtherFiles:
				Log.d(" onCancelClick", " cancelType = " + cancelType);

				WorkManager otherFileNotifier = WorkManager.getInstance(getApplicationContext());
				String otherFileTag = "ibackupUploadServiceWorkManagerTag";

				otherFileNotifier.cancelAllWorkByTag(otherFileTag);

				UtilityBackupAll.setProgress_Type(cancelType, Boolean.FALSE);
				UtilityBackupAll.setProgress__other_cancel(true);
				UtilityBackupAll.setOtherfileStatus(true);
				// List work runs on the UI thread because it touches the adapter and the Other
				// Files selections.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						clearOtherFileSelections();

						try {
							// A missing insert thread causes a NullPointerException, which is
							// caught and printed.
							UtilityBackupAll.insertThread_documents.interrupt();
							UtilityBackupAll.insertThread_documents = null;
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

						UtilityBackupAll.removefromPrefSet(getApplicationContext(), cancelType);

						if (currentschedulestatus.equalsIgnoreCase("started")) {

							UtilityBackupAll.setScheduleOtherfileCount("Cancelled (" + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()) + ")");

						}


						try {
							// Waits 100 ms on the UI thread before recounting pending files.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						refreshPendingOtherFiles();
						adapter.notifyDataSetChanged();

						// When no current backup is stored, the queue moves to the category after
						// position 7.
						if (currentbackupType.equals("") || currentbackupType.equalsIgnoreCase("empty"))
							UtilityBackupAll.Backupnext(getApplicationContext(), Utility.advanceBackupAll(getApplicationContext(), 7));
					}
				});


				// Returning skips the preference write after the switch.
				return;



			case Music:

				Log.d(" onCancelClick", " cancelType = " + cancelType);
				WorkManager notifierMusic = WorkManager.getInstance(getApplicationContext());
				String musictag = "ibackupUploadServiceWorkManagerTag";

				notifierMusic.cancelAllWorkByTag(musictag);

				UtilityBackupAll.setProgress_Type(cancelType, Boolean.FALSE);
				UtilityBackupAll.setProgress__other_cancel(true);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					UtilityBackupAll.setScheduleMusicCount("Cancelled (" + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()) + ")");

				}

				UtilityBackupAll.setMusicStatus(true);

				UtilityBackupAll.removefromPrefSet(getApplicationContext(), cancelType);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						refreshPendingMusic();

					}
				});
				// The Music case moves the queue past position 6 when nothing is running.
				if(currentbackupType.equals("") || currentbackupType.equalsIgnoreCase("empty"))
					UtilityBackupAll.Backupnext(getApplicationContext(), Utility.advanceBackupAll(getApplicationContext(), 6));

				adapter.notifyDataSetChanged();
				Log.d("onCancelClick", "music");


				return;

			case CallLogs:
				Log.d(" onCancelClick", " cancelType = " + cancelType);

				WorkManager otherDocsNotifier = WorkManager.getInstance(getApplicationContext());
				String otherDocstag = "ibackupUploadServiceWorkManagerTag";

				otherDocsNotifier.cancelAllWorkByTag(otherDocstag);

				UtilityBackupAll.setCallLogsStatus(true);

				UtilityBackupAll.removefromPrefSet(getApplicationContext(), cancelType);

				adapter.notifyDataSetChanged();
				UtilityBackupAll.clearNotification(getApplicationContext(), 823456789, "CallLogs", 3);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					UtilityBackupAll.setScheduleCallLogStatus("Cancelled on " + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()));
				}

				savedType = "backupProgressCalllog";
				break;
			case Sms:



				WorkManager otherSMSNotifier = WorkManager.getInstance(getApplicationContext());
				String otherSMStag = "ibackupUploadServiceWorkManagerTag";

				otherSMSNotifier.cancelAllWorkByTag(otherSMStag);
				UtilityBackupAll.setSmsStatus(true);
				UtilityBackupAll.removefromPrefSet(getApplicationContext(), cancelType);

				adapter.notifyDataSetChanged();
				UtilityBackupAll.clearNotification(getApplicationContext(), 623456789, "Sms", 2);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					UtilityBackupAll.setScheduleSMSStatus("Cancelled on " + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()));



				}
				savedType = "backupProgressSms";
				break;

			case Calendar:


				WorkManager otherCallNotifier = WorkManager.getInstance(getApplicationContext());
				String otherCalltag = "ibackupUploadServiceWorkManagerTag";

				otherCallNotifier.cancelAllWorkByTag(otherCalltag);

				UtilityBackupAll.setCalendarStatus(true);
				UtilityBackupAll.removefromPrefSet(getApplicationContext(), cancelType);

				adapter.notifyDataSetChanged();
				UtilityBackupAll.clearNotification(getApplicationContext(), 23456789, "Calendar", 1);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					UtilityBackupAll.setScheduleCalendarStatus("Cancelled on " + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()));

				}

				savedType = "backupProgressCalendar";
				break;


			case Photos:
				Log.d(" onCancelClick", " cancelType = " + cancelType);

				// Adjusts the combined counter before work is cancelled, so the remaining total
				// excludes Photos.
				resetUploadCounter(4);

				WorkManager otherProfileNotifier = WorkManager.getInstance(getApplicationContext());
				String otherProfiletag = "ibackupUploadServiceWorkManagerTag";

				otherProfileNotifier.cancelAllWorkByTag(otherProfiletag);


				UtilityBackupAll.setProgress_Type(cancelType, Boolean.FALSE);
				UtilityBackupAll.setPhotoStatus(true);
				UtilityBackupAll.setAutoCameraPhotosStatus(false);
				UtilityBackupAll.settext_Type(cancelType, "Waiting to upload...");

				UtilityBackupAll.removefromPrefSet(getApplicationContext(), cancelType);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					UtilityBackupAll.setScheduleCountPhotos("Cancelled (" + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()) + ")");

				}
				// Pending photos are recounted on the thread pool to keep the UI thread free.
				MediaUploadTask getPhotosTask = new MediaUploadTask(BackupallActivtiy.this, cancelType);
				getPhotosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				// The queue moves past position 4 only when no current backup is stored.
				if (currentbackupType.equals("") || currentbackupType.equalsIgnoreCase("empty")) {

					UtilityBackupAll.Backupnext(getApplicationContext(), Utility.advanceBackupAll(getApplicationContext(), 4));
				}
				adapter.notifyDataSetChanged();

				return;
		
			case Videos:
				Log.d(" onCancelClick", " cancelType = " + cancelType);

				// Same as Photos but for position 5 and the video counters.
				resetUploadCounter(5);

				WorkManager otherVideoNotifier = WorkManager.getInstance(getApplicationContext());
				String othervideotag = "ibackupUploadServiceWorkManagerTag";

				otherVideoNotifier.cancelAllWorkByTag(othervideotag);

				UtilityBackupAll.setProgress_Type(cancelType, Boolean.FALSE);
				UtilityBackupAll.setVideoStatus(true);
				UtilityBackupAll.setVideoStatus(true);

				UtilityBackupAll.setAutoCameraVideosStatus(false);

				UtilityBackupAll.removefromPrefSet(getApplicationContext(), cancelType);

				if (currentschedulestatus.equalsIgnoreCase("started")) {

					UtilityBackupAll.setScheduleCountVideos("Cancelled (" + new SimpleDateFormat("MMM dd,yyyy, hh:mm aa").format(new Date()) + ")");

				}


				MediaUploadTask getVideosTask = new MediaUploadTask(BackupallActivtiy.this, cancelType);
				getVideosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


				UtilityBackupAll.settext_Type(cancelType, "Waiting to upload...");

				if (currentbackupType.equals("") || currentbackupType.equalsIgnoreCase("empty")) {

					UtilityBackupAll.Backupnext(getApplicationContext(), Utility.advanceBackupAll(getApplicationContext(), 5));
				}

				adapter.notifyDataSetChanged();

				return;

			default:
				return;

		}

		// Reached only by the four phone-data cases; it clears that category's progress flag.
		editor.putBoolean(savedType, false);
		editor.apply();


	}


	/**
	 * Finds the visible row whose content description equals type and stores its widgets in the
	 * shared fields used by toggleCategory, selectCategory and OtherFilesScanTask. Rows off screen
	 * are not found, so nothing happens for them.
	 */
	public void updateItemState(String type){

		int numberOfVisibleItems = listView.getChildCount();
		SharedPreferences sharedPref = AppPreferences.getPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		String currentschedulestatus = sharedPref.getString("schedulestatus", "");
		for (int i = 0; i < numberOfVisibleItems; i++) {
			try {
				View childView = listView.getChildAt(i);


				// Each row is handled in its own try, so a failing row is printed and the loop
				// continues.
				if (childView.getContentDescription().equals(type)) {


					// These fields now point at this row until the next call.
					countLabel = (TextView) childView.findViewById(R.id.waitingTextview);
					selectAllCheckBox = (CheckBox) childView.findViewById(R.id.id_checkBox);
					progressBar = (ProgressBar) childView.findViewById(R.id.title_progress_bar);
					checkBoxImage = (ImageView) childView.findViewById(R.id.id_checkBoxImage);




						// Music and Other Files proceed only when storage access is held;
						// otherwise the 120 result finishes the toggle. break stops the search
						// after the match.
						if (type.equalsIgnoreCase("Music"))

						{

							// toggleCategory runs only with access; a pending request resumes
							// through currentPath or selectedCategory.
							if(requestStorageAccessForKey(type))
								toggleCategory(type);
							break;

						}
					else	if (type.equalsIgnoreCase("OtherFiles")){


							if(requestStorageAccessForKey(type))
							   toggleCategory(childView,type);
							break;


							}

						else if(!countLabel.getText().equals((getResources().getString(R.string.Waiting_ForAutoUpload)))) {

							// Photos and Videos: a checked row is cleared; an unchecked row is
							// selected unless a scheduled run is active.
							if (selectAllCheckBox.isChecked() && selectAllCheckBox.getVisibility() == View.VISIBLE){

								{

								if(type.equalsIgnoreCase("Photos")) {

									if (sharedPref.contains("typeID_Photo")) {
										editor.remove("typeID_Photo");
									}

									Utility.savePhotosCount(getApplicationContext(), 0);


									UtilityBackupAll.clearPhotosidList();


									// Upload types "0" and "1" are Photos and Videos; their queued
									// rows are removed before the counters are reset.
									UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "0", "3");
									resetUploadCounter(4);

									isBackupStarted = false;


									}
								else
								{
									if (sharedPref.contains("typeID_Video")) {
										editor.remove("typeID_Video");
									}

									Utility.saveVideosCount(getApplicationContext(), 0);


									UtilityBackupAll.clearVideosidList();


									UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "1", "3");
									resetUploadCounter(5);


									videosDone = false;


								}

								}
								// Only this branch writes the editor, which holds the typeID
								// removal.
								editor.apply();

								selectAllCheckBox.setChecked(false);
								selectedCount--;
								adapter.selection.deselect(Utility.getBackupTypeIndex(type));
								updateSelectionButtons();
								countLabel.setText("");
								countLabel.setVisibility(View.VISIBLE);

							}
							else if (currentschedulestatus.equalsIgnoreCase("started"))
							{

							}
							else
							{

								// Below Android 6 no storage check is made before selecting.
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
								{

									selectCategory(type);

								}
								else
								{
									if (requestStorageAccessForKey(type))

									{

										selectCategory(type);


									}
								}

							}

					}

					}
			} catch (Exception e) {
				// Errors are printed per row so later rows are still checked.
				e.printStackTrace();
			}
		}




		// Exactly 8 selected keys switch the button to deselect-all.
		if (adapter.selection.getSize() == 8) {

				allSelected = true;

				selectAllButton.setText(R.string.restore_deselect_all);


		} else {

				allSelected = false;

				selectAllButton.setText(R.string.restore_select_all);
		}


		updateSelectionButtons();
		adapter.notifyDataSetChanged();




	}

	/**
	 * Only unchecks the switch; if it was on, its listener runs setAutoCameraUpload(false).
	 */
	public void clearSelectAll()
	{
		autoUploadSwitch.setChecked(false);

	}

	/**
	 * Clears all eight keys and every cached selection: saved typeIDs, id lists, queued rows for
	 * types "0", "1", "4" and "3", and the photo and video counters. Errors are printed, not
	 * thrown.
	 */
	public void resetAllBackups()
	{
		try {
			selectedCount = 0;
			// The buttons are refreshed after each key, so the last pass leaves them disabled.
			for (int i = 0; i < 8; i++) {
				adapter.selection.deselect("" + i);

				updateSelectionButtons();

			}

			adapter.notifyDataSetChanged();

			SharedPreferences sharedPref = AppPreferences.getPreferences();
			SharedPreferences.Editor editor = sharedPref.edit();

			if (sharedPref.contains("typeID_Photo")) {
				editor.remove("typeID_Photo");
			}

			UtilityBackupAll.clearPhotosidList();


			UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "0", "3");
			// The Photos reset runs before the Videos one, so the combined total loses both in
			// turn; for example, 30 with 12 photos and 10 videos becomes 18, then 8.
			resetUploadCounter(4);

			if (sharedPref.contains("typeID_Video")) {
				editor.remove("typeID_Video");
			}

			UtilityBackupAll.clearVideosidList();

			UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "1", "3");


			if (sharedPref.contains("typeID_Music")) {
				editor.remove("typeID_Music");
			}
			UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "4", "3");


			if (sharedPref.contains("typeID_OtherFiles")) {
				editor.remove("typeID_OtherFiles");
			}
			UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "3", "3");

			UtilityBackupAll.clearMd5Musiclist();
			UtilityBackupAll.clearOtherfilesList_withpath();

			// Video counters are reset only after the music and other-file lists are cleared.
			resetUploadCounter(5);

			editor.apply();


			Utility.savePhotosCount(getApplicationContext(), 0);
			Utility.saveVideosCount(getApplicationContext(), 0);


			isBackupStarted = false;


			videosDone = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}



	/**
	 * Only closes the waiting dialog; the cursor itself is not read here.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		dismissDialogFragment();

	}

	/**
	 * Called on the UI thread by BackupTask. SUCCESS reloads and formats the quota and updates the
	 * banner; known error texts sign the user out, refetch the server address or show a message.
	 */
	public void handleQuotaResult(){
		String msg = accountInfoTask.getResult();
		// The quotas are read again from preferences, which fetchAccountInfo has just committed.
		if (msg != null && msg.equalsIgnoreCase("SUCCESS")) {
			pendingResult = AppPreferences.getPreferences().getString("totalquota", pendingResult);
			lastFolderPath = AppPreferences.getPreferences().getString("usedquota", lastFolderPath);
			pendingAction = formatSize(pendingResult);
			pendingUploadPath = formatSize(lastFolderPath);
			updateQuotaWarning();

		} else {
			// Lower-casing first makes this substring check case-insensitive.
			if(msg != null && msg.toLowerCase().contains("invalid username or password")){
				Utility.clearAllAndRestart(getApplicationContext());
				Toast.makeText(getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();

			}else{
				// A null message throws NullPointerException here instead of reaching the checks
				// below.
				Objects.requireNonNull(msg);
				if (msg.equalsIgnoreCase("INVALID PASSWORD") || msg.equalsIgnoreCase("INVALID USER")
						|| msg.equalsIgnoreCase("you are trying to access a canceled account.")) {
					Utility.clearAllAndRestart(getApplicationContext());
					Toast.makeText(getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
				} else if (msg.contains("INVALID SERVER ADDRESS")) {
					startServerAddressFetch();

				} else if (msg.equalsIgnoreCase("AUTHENTICATION FAILED")) {
					Utility.clearAllAndRestart(getApplicationContext());
					Utility.showLongToast(getApplicationContext(), getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

				} else if (msg.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
					Utility.clearAllAndRestart(getApplicationContext());
					Utility.showLongToast(getApplicationContext(), getResources().getString(R.string.account_not_yet_configured));

				}else if (msg.contains("Your account is temporarily unavailable")) {
					Utility.showLongToast(getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

				} else {
					Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}
	/**
	 * Restarts uploads queued under "0". With none, nothing happens. Otherwise tagged work is
	 * cancelled and rebuilt, then auto-upload photo and video entries are closed out.
	 */
	public void startPendingUploads() {
		ArrayList<String> categoryWithPersonalPaths = Utility.getUploadPaths(getApplicationContext(), "0");
		if (categoryWithPersonalPaths != null && categoryWithPersonalPaths.size() > 0) {
			SharedPreferences appSettings = AppPreferences.getPreferences();
			appSettings.edit();
			String pauseCategory = appSettings.getString("currentbackup","");
			// All tagged work stops before being enqueued again, so no path runs twice.
			androidx.work.WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag("ibackupUploadServiceWorkManagerTag");
			// With a positive count, each path gets its own worker; otherwise the general upload
			// service starts.
			int state = UtilityBackupAll.getUploadCount(getApplicationContext(), "0", "1");
			if(state > 0){
				for (String path:categoryWithPersonalPaths) {
					FileUploadWorkManager.uploadPath(getApplicationContext(), path);
				}
			}else{
				UtilityWorkManager.startUploadService2(getApplicationContext());

			}
			// If Photos is the current backup and still in progress, it is closed, auto-upload
			// videos are closed out as well, and the queue moves past position 4.
			if (pauseCategory.equalsIgnoreCase("Photos") && Utility.hasUploadStatus(getApplicationContext(), "1", "0")) {
				if(UtilityBackupAll.getprogressbarPhoto()){
					UtilityBackupAll.removefromPrefSet(getApplicationContext(), "Photos");
					UtilityBackupAll.setprogressbarPhoto(false);
					UtilityBackupAll.delete_loader(getApplicationContext(), "0", "0", "2");

					UtilityBackupAll.setPhotoStatus(true);
					UtilityBackupAll.setAutoCameraPhotosStatus(false);
					if (UtilityBackupAll.getAutoCameraVideosStatus()) {
						if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Videos")) {
							UtilityBackupAll.removefromPrefSet(getApplicationContext(), "Videos");
							UtilityBackupAll.setprogressbarVideo(false);
							UtilityBackupAll.setVideoStatus(true);
							UtilityBackupAll.setAutoCameraVideosStatus(false);
							UtilityBackupAll.delete_loader(getApplicationContext(), "1", "0", "2");
						}
					}
					if (settingsManager == null) {
						settingsManager = BackupNotificationManager.getInstance();
					}
					if (settingsManager != null) {
						settingsManager.finishUpload(getApplicationContext());
					}
					UtilityBackupAll.Backupnext(getApplicationContext(), Utility.advanceBackupAll(getApplicationContext(), 4));
				}
			} else if (pauseCategory.equalsIgnoreCase("Videos") && Utility.hasUploadStatus(getApplicationContext(), "1", "1")) {
				if (UtilityBackupAll.getprogressbarVideo()) {
					UtilityBackupAll.removefromPrefSet(getApplicationContext(), "Videos");
					UtilityBackupAll.setprogressbarVideo(false);
					UtilityBackupAll.setVideoStatus(true);
					UtilityBackupAll.setAutoCameraVideosStatus(false);
					UtilityBackupAll.delete_loader(getApplicationContext(), "1", "0", "2");
					if (settingsManager == null) {
						settingsManager = BackupNotificationManager.getInstance();
					}
					if (settingsManager != null) {
						settingsManager.finishUpload(getApplicationContext());
					}
					if (UtilityBackupAll.getAutoCameraPhotosStatus()) {
						if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Photos")) {
							UtilityBackupAll.removefromPrefSet(getApplicationContext(), "Photos");
							UtilityBackupAll.setprogressbarPhoto(false);
							UtilityBackupAll.delete_loader(getApplicationContext(), "0", "0", "2");
							UtilityBackupAll.setPhotoStatus(true);
							UtilityBackupAll.setAutoCameraPhotosStatus(false);
						}

					}
					UtilityBackupAll.Backupnext(getApplicationContext(), Utility.advanceBackupAll(getApplicationContext(), 5));
				}
			} else {
				// Otherwise any auto-upload photo or video entry still queued is removed together
				// with its progress flag.
				if(UtilityBackupAll.getAutoCameraPhotosStatus()){
					if(UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Photos")){
						UtilityBackupAll.removefromPrefSet(getApplicationContext(), "Photos");
						UtilityBackupAll.setprogressbarPhoto(false);
						UtilityBackupAll.setPhotoStatus(true);
						UtilityBackupAll.setAutoCameraPhotosStatus(false);
						if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Videos")) {
							UtilityBackupAll.removefromPrefSet(getApplicationContext(), "Videos");
							UtilityBackupAll.setprogressbarVideo(false);
							UtilityBackupAll.setVideoStatus(true);
							UtilityBackupAll.setAutoCameraVideosStatus(false);
						}

					}else if(UtilityBackupAll.getAutoCameraVideosStatus()){
						if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Videos")) {
							UtilityBackupAll.removefromPrefSet(getApplicationContext(), "Videos");
							UtilityBackupAll.setprogressbarVideo(false);
							UtilityBackupAll.setVideoStatus(true);
							UtilityBackupAll.setAutoCameraVideosStatus(false);
							if(UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Photos")){
								UtilityBackupAll.removefromPrefSet(getApplicationContext(), "Photos");
								UtilityBackupAll.setprogressbarPhoto(false);
								UtilityBackupAll.setPhotoStatus(true);
								UtilityBackupAll.setAutoCameraPhotosStatus(false);

							}

						}
					}
				}

			}
			// Moves stored upload status values for both media types; the values are used as
			// given.
			Utility.updateUploadStatusByMime(getApplicationContext(), "1", "2", "0");
			Utility.updateUploadStatusByMime(getApplicationContext(), "1", "2", "1");

		}
	}

	/**
	 * Pending music rows lead to delete_loader on type "4"; an empty list clears the music status;
	 * null changes nothing.
	 */
	public void refreshPendingMusic() {

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification with this id; every refreshPending method cancels the same id
		// before recomputing pending state.
		notificationManager.cancel(3456789);

		// Null and empty lists are told apart: only an empty list changes the status flag.
		ArrayList<String> pendingMusic = Utility.getPendingFiles(getApplicationContext());
		if (pendingMusic != null && pendingMusic.size() > 0) {
			UtilityBackupAll.delete_loader(getApplicationContext(), "4", "0", "2");
		} else if (pendingMusic != null && pendingMusic.size() == 0) {
			UtilityBackupAll.setMusicStatus(false);

		}

	}

	/**
	 * Other files always call delete_loader on type "3". When nothing is pending and Other Files
	 * is the current backup, the queue moves past position 7.
	 */
	public void refreshPendingOtherFiles() {
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(3456789);
		ArrayList<String> pendingOtherFiles = Utility.getPendingOtherFiles(getApplicationContext());
		UtilityBackupAll.delete_loader(getApplicationContext(), "3", "0", "2");
		// A null list still allows the queue advance, but only an empty list clears the status
		// flag.
		if (pendingOtherFiles == null || pendingOtherFiles.size() <= 0) {
			SharedPreferences appSettings = AppPreferences.getPreferences();
			String pauseCategory = appSettings.getString("currentbackup","");
			if (pauseCategory.equalsIgnoreCase("OtherFiles")) {
				UtilityBackupAll.Backupnext(getApplicationContext(), Utility.advanceBackupAll(getApplicationContext(), 7));
			}

			if (pendingOtherFiles != null && pendingOtherFiles.size() == 0) {
				UtilityBackupAll.setOtherfileStatus(false);
			}
		}
	}

	/**
	 * Photos use type "0": pending rows call delete_loader, while an empty list clears the photo
	 * status.
	 */
	public void refreshPendingPhotos() {
		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(3456789);
		ArrayList<String> pendingPhotos = Utility.getPendingPhotos(getApplicationContext());
		if (pendingPhotos != null && pendingPhotos.size() > 0) {
			UtilityBackupAll.delete_loader(getApplicationContext(), "0", "0", "2");
		} else if (pendingPhotos != null && pendingPhotos.size() == 0) {
			UtilityBackupAll.setPhotoStatus(false);
		}
	}

	/**
	 * Videos use type "1" in the same way.
	 */
	public void refreshPendingVideos() {

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(3456789);
		ArrayList<String> pendingVideos = Utility.getPendingVideos(getApplicationContext());
		if (pendingVideos != null && pendingVideos.size() > 0) {
			UtilityBackupAll.delete_loader(getApplicationContext(), "1", "0", "2");
		} else if (pendingVideos != null && pendingVideos.size() == 0) {
			UtilityBackupAll.setVideoStatus(false);

		}

	}


	/**
	 * Closes the fragment tagged "dialog", the tag used by showBackupDialog; errors such as a lost
	 * state are ignored.
	 */
	public void dismissDialogFragment() {
		try {
			androidx.fragment.app.DialogFragment fragment = ((androidx.fragment.app.DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog"));
			if (fragment != null)
				fragment.dismiss();
		} catch (Exception dialog) {
		}
	}


	/**
	 * Removes the fragment tagged "upgrade", the tag used by showUpgradeDialog.
	 */
	void removeUpgradeFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("upgrade");
		if (fragment != null)
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
	}

	/**
	 * Turns the stored current backup back into a visible progress bar. Media rows get one only
	 * while they still have pending files; positions 3 and 6 get none.
	 */
	public void resumeCurrentBackup() {
		SharedPreferences appSettings = AppPreferences.getPreferences();
		String resumeBackupItem = appSettings.getString("currentbackup","");
		// Nothing to resume when no current backup is stored ("empty" once a run has ended).
		if (!resumeBackupItem.equalsIgnoreCase("") && !resumeBackupItem.equalsIgnoreCase("empty")) {
			// getBackupTypeIndex must return a numeric string, or Integer.valueOf throws.
			int item = Integer.valueOf(Utility.getBackupTypeIndex(resumeBackupItem));
			switch (item) {
				case 0:
					UtilityBackupAll.setprogressbarContact(true);
					break;
				case 1:
					UtilityBackupAll.setprogressbarCalendar(true);
					break;
				case 2:
					UtilityBackupAll.setprogressbarSms(true);
					break;
				// Pending lists are queried twice in each media case, once for null and once for
				// size.
				case 4:
					if (Utility.getPendingPhotos(getApplicationContext()) != null && Utility.getPendingPhotos(getApplicationContext()).size() > 0) {
						UtilityBackupAll.setprogressbarPhoto(true);
					}
					break;
				case 5:
					if (Utility.getPendingVideos(getApplicationContext()) != null && Utility.getPendingVideos(getApplicationContext()).size() > 0) {
						UtilityBackupAll.setprogressbarVideo(true);
					}
					break;
				case 7:
					if (Utility.getPendingOtherFiles(getApplicationContext()) != null && Utility.getPendingOtherFiles(getApplicationContext()).size() > 0) {
						UtilityBackupAll.setprogressbarOthers(true);
					}
					break;
				default:
					break;
			}
		}
	}

    /**
     * Called from a worker thread in reloadInBackground. A "started" schedule whose queue set is
     * empty is marked "finished" with commit.
     */
    public void markScheduleFinished() {
	    SharedPreferences appSettings = AppPreferences.getPreferences();
	    SharedPreferences.Editor editor = appSettings.edit();
		String scheduleStatus = appSettings.getString("schedulestatus","");
		HashSet<String> backupAllset = new HashSet<>();
		if(scheduleStatus.equalsIgnoreCase("started")){
			// An absent set reads as the empty default, which also counts as finished.
			if (appSettings.getStringSet("backupAllSet", backupAllset).size() <= 0) {
				editor.putString("schedulestatus", "finished");
				editor.commit();
			}

		}
	}



	/**
	 * Gives each queued category with an empty status the text "Waiting to upload...".
	 * gettext_Type takes the index key, while settext_Type takes the category name.
	 */
	public void queueWaitingItems(){
		for(int i =0;i<backupNames.size();i++){
			if(AppPreferences.getPreferences()
					.getStringSet("backupAllSet", new HashSet<String>()).contains("" + i)){
				// For example, queue entry "2" maps to "Sms" and then to its index key.
				String itemNumber = Utility.getBackupTypeIndex(backupNames.get(i));
				String itemStatus = UtilityBackupAll.gettext_Type(itemNumber);
				if(itemStatus.isEmpty()){
					UtilityBackupAll.settext_Type(backupNames.get(i), "Waiting to upload...");
				}
			}
		}
	}
	/**
	 * Shows the dialog for typeId under the tag "dialog". Type 1 also records that the upgrade
	 * dialog was shown.
	 */
	public void showBackupDialog(int typeId) {
		if (typeId == 1) {
			SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
			editor.putBoolean("Isupgradedialogshown", true);
			editor.commit();
		}
		// An IllegalStateException, for example after the state has been saved, is swallowed and
		// no dialog is shown.
		try {
			androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			// A previous fragment is looked up by the type number as its tag.
			Fragment prev = getSupportFragmentManager().findFragmentByTag(String.valueOf(typeId));
			if (prev != null) {
				fragmentTransaction.remove(prev);
			}
			// The fragment receives the current "UploadVideo" status as well.
			adapterCallback = new DialogFragmentHandler(this, typeId, currentStatus);
			adapterCallback.show(fragmentTransaction, "dialog");
		}catch (IllegalStateException e){

		}
	}


	/**
	 * Queues selected keys into "backupAllSet". An empty queue starts the first selected category
	 * at once; a non-empty queue only gains the new keys.
	 */
	public void backupAllItems() {
		// Once true, onDestroy keeps the photo and video counts and the voice schedule command
		// keeps queued rows.
		isDeleteEnabled = true;
		HashSet<String> backupAllset = new HashSet<>();
		SharedPreferences appSettings = AppPreferences.getPreferences();
		Set<String> backupAllSet = new HashSet<>(appSettings.getStringSet("backupAllSet", new HashSet<>()));
		String currentBackup = appSettings.getString("currentbackup","");
		// For example, an empty queue with selection {"1","4"} stores {"1","4"}, marks both
		// waiting and starts Calendar.
		if (backupAllSet.size() == 0) {
			backupAllSet.addAll(adapter.selection.getSelectedKeys());
			SharedPreferences.Editor editor = appSettings.edit();
			editor.putStringSet("backupAllSet", backupAllSet);
			editor.apply();
			// Reading back after apply returns the in-memory copy just written.
			backupAllSet = appSettings.getStringSet("backupAllSet", new HashSet<>());
			for (int i = 0; i < backupNames.size(); i++) {
				if (adapter.selection.getSelectedKeys().contains("" + i)) {
					UtilityBackupAll.settext_Type(backupNames.get(i), "Waiting to upload...");
				}
			}
			// Start the backup with the first selected item
			for (int i = 0; i < backupNames.size(); i++) {
				// The lowest selected index starts first; the selection is cleared and the loop
				// breaks at once.
				if (adapter.selection.isSelected("" + i)) {
					adapter.selection.clear();
					// Positions 4 and 5 get auto-upload turned off before queuing, unless that
					// category is already the current backup.
					if (i == 4) {
						if (!currentBackup.equalsIgnoreCase("Photos")){
							UtilityBackupAll.setAutoCameraPhotosStatus(false);
						}
					}
					if (i == 5) {
						if (!currentBackup.equalsIgnoreCase("Videos")){
							UtilityBackupAll.setAutoCameraVideosStatus(false);
						}
					}
					// Photos and Videos turn auto upload off before being queued, unless they are
					// already the current backup.
					UtilityBackupAll.Backupnext(this, backupNames.get(i));
					break;
				}
			}
		} else {
			// For example, queue {"0"} with selection {"0","6"} adds only "6" and marks it
			// waiting.
			for (int i = 0; i < backupNames.size(); i++) {

				if (adapter.selection.isSelected("" + i)) {
					// Keys already queued keep their status text.
					if (!backupAllSet.contains("" + i)) {
						if (i == 4) {
							if (!currentBackup.equalsIgnoreCase("Photos")){
								UtilityBackupAll.setAutoCameraPhotosStatus(false);

							}
						}
						if (i == 5) {
							if (!currentBackup.equalsIgnoreCase("Videos")){
								UtilityBackupAll.setAutoCameraVideosStatus(false);
							}

						}
						backupAllSet.add("" + i);
						UtilityBackupAll.settext_Type(backupNames.get(i), "Waiting to upload...");
					}
				}

			}
			// The selection is cleared whether or not anything new was added.
			adapter.selection.clear();
			SharedPreferences.Editor editor = appSettings.edit();
			editor.putStringSet("backupAllSet", backupAllSet);
			editor.apply();
		}
		// Nothing selected and nothing queued shows a reminder.
		if(backupAllSet.size() == 0){
			Toast.makeText(getApplicationContext(), "Select items to backup", Toast.LENGTH_SHORT).show();
		}
		adapter.notifyDataSetChanged();
		allSelected = false;
		selectAllButton.setText(getResources().getString(R.string.select_all));
	}

	/**
	 * Turns camera auto upload on or off, and needs a network. Without one the switch is turned
	 * back: enabling unchecks it, while disabling rechecks it and keeps the stored setting on.
	 */
	public void setAutoCameraUpload(boolean enableAutoCameraBKp) {
		autoUploadEnabled = enableAutoCameraBKp;
		SharedPreferences sharedPreferences = getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		SharedPreferences appSettings = AppPreferences.getPreferences();
		HashSet<String> backupAllset = new HashSet<>();
		Set<String> backupAllSet = new HashSet<>(appSettings.getStringSet("backupAllSet",
				backupAllset));
		SharedPreferences.Editor appEditor = appSettings.edit();
		// All changes below require a connection; the else branch only restores the switch.
		if(Utility.isNetworkAvailable(getApplicationContext())){
			currentStatus = sharedPreferences.getString("UploadVideo", "");
			// Enabling depends on the stored "UploadVideo" value: "enable" turns upload on, while
			// "disable" or empty shows dialog 10.
			if (enableAutoCameraBKp) {
				UtilityBackupAll.setAutoCameraPhotosStatus(true);
				if (currentStatus != null && currentStatus.length() > 0) {
					// Photos and Videos leave the manual selection and join the queue as keys "4"
					// and "5".
					if (currentStatus.equalsIgnoreCase("enable")) {
						editor.putBoolean("Autocameraupload", true);
						editor.apply();
						UtilityBackupAll.setAutoCameraStatus(true);
						UtilityBackupAll.setAutoCameraVideosStatus(true);
						UtilityBackupAll.setAutoCameraPhotosStatus(true);
						appEditor.putBoolean("startautoupload", true);
						appEditor.apply();
						if(adapter.selection.isSelected("4")){
							adapter.selection.deselect("4");
						}
						if(adapter.selection.isSelected("5")){
							adapter.selection.deselect("5");
						}
						// Each key is added only once; an existing entry keeps its status text.
						if (!backupAllSet.contains("4")) {
							isBackupStarted = false;
							backupAllSet.add("4");
							String itemName = "Photos";
							String statusMessage = getResources().getString(R.string.Waiting_ForUpload);
							UtilityBackupAll.settext_Type(itemName, statusMessage);
						}
						if (!backupAllSet.contains("5")) {
							isBackupInProgress = false;
							backupAllSet.add("5");
							String itemName = "Videos";
							String statusMessage = getResources().getString(R.string.Waiting_ForUpload);
							UtilityBackupAll.settext_Type(itemName, statusMessage);
						}
						appEditor.putStringSet("backupAllSet", backupAllSet);
						appEditor.apply();
						adapter.notifyDataSetChanged();
						String currentBackup = appSettings.getString("currentbackup","");
						// With no current backup, the queue starts at Photos.
						if (currentBackup.equals("") || currentBackup.equalsIgnoreCase("empty")){
							UtilityBackupAll.Backupnext(getApplicationContext(), "Photos");
						}
						int photosSize = 0;
						int videosSize = 0;
						int size = 0;
						// The stored total covers only queued types, for example 20 photos plus 5
						// videos gives 25.
						if (backupAllSet.contains("4") && backupAllSet.contains("5")) {
							photosSize = (UtilityBackupAll.getCursorForPhotosCount(this));
							videosSize = (UtilityBackupAll.getCursorForVideosCount(this));
						} else if (backupAllSet.contains("4")) {
							photosSize = (UtilityBackupAll.getCursorForPhotosCount(this));
						}else if (backupAllSet.contains("5")) {
							videosSize = (UtilityBackupAll.getCursorForVideosCount(this));
						}
						size = photosSize + videosSize;
						UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(this, size);
					}else if(currentStatus.equalsIgnoreCase("disable") && enableAutoCameraBKp){
						showBackupDialog(10);
					}
				}else{
					showBackupDialog(10);
				}
				// Off Wi-Fi with Wi-Fi-only set, the method returns before writing
				// "autocellularnotify"; otherwise the user is warned about cellular data.
				if (!Utility.isWifiConnected(getApplicationContext())) {
					if (Utility.isWifiOnlyUpload(getApplicationContext())) {
						// The editor was already applied above, so only the cellular flag is
						// skipped.
						return;
					}
					showCellularDataWarning();
					appEditor.putBoolean("autocellularnotify", true);
				} else {
					appEditor.putBoolean("autocellularnotify", false);
				}
			} else {
					// Disabling stops auto upload, and outside a scheduled run it also rebuilds
					// pending uploads and resets the photo and video status texts.
					editor.putBoolean("Autocameraupload", false);
					editor.apply();
					appEditor.putBoolean("startautoupload", false);
					appEditor.apply();
					UtilityBackupAll.setAutoCameraStatus(false);
					String scheduleStatus = appSettings.getString("schedulestatus","");
					// During a scheduled run the queue and status texts are left as they are.
					if(!scheduleStatus.equalsIgnoreCase("started")){
						startPendingUploads();
						UtilityBackupAll.removeAutoUploadFiles(getApplicationContext());
						if(adapter.selection.isSelected("4")){

							adapter.selection.deselect("4");
						}
						if(adapter.selection.isSelected("5")){
							adapter.selection.deselect("5");
						}
						// Status texts are reset only when neither row reports its all-selected
						// text.
						if (!UtilityBackupAll.gettext_Type("4").equalsIgnoreCase(getResources().getString(R.string.ALLPHOTOS_SELECTED)) &&
								!UtilityBackupAll.gettext_Type("5").equalsIgnoreCase(getResources().getString(R.string.ALLVIDEO_SELECTED))) {
							if (adapter.selection.isSelected("4")) {
								adapter.selection.deselect("4");
							}
							if (adapter.selection.isSelected("5")) {
								adapter.selection.deselect("5");
							}
							if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Photos")) {
								String itemName = "Photos";
								String statusMessage = getResources().getString(R.string.Waiting_ForUpload);
								UtilityBackupAll.settext_Type(itemName, statusMessage);
							} else {
								String itemName = "Photos";
								String statusMessage = "";
								UtilityBackupAll.settext_Type(itemName, statusMessage);
							}
							if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Videos")) {
								String itemName = "Videos";
								String statusMessage = getResources().getString(R.string.Waiting_ForUpload);
								UtilityBackupAll.settext_Type(itemName, statusMessage);
							} else {
								String itemName = "Videos";
								String statusMessage = "";
								UtilityBackupAll.settext_Type(itemName, statusMessage);
							}
						}
					}
				adapter.notifyDataSetChanged();
				appEditor.putBoolean("autocellularnotify", false);
			}
			appEditor.apply();
		}else{
			// Revert the switch and keep the stored state as it was before the change.
			if(enableAutoCameraBKp){
				autoUploadSwitch.setChecked(false);
			}else{
				autoUploadSwitch.setChecked(true);
				editor.putBoolean("Autocameraupload", true);
				editor.apply();
				appEditor.putBoolean("autocellularnotify", false);
				appEditor.apply();
			}
			Toast.makeText(getApplicationContext(), R.string.NO_INTERNET_CONNECTION, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Posts the cellular-data warning as a status notification.
	 */
	public void showCellularDataWarning() {
		String warningMessage = getApplicationContext().getResources().getString(R.string.wifi_disconnected_cellular_data);
		BackupNotificationManager.getInstance().showStatusNotification(getApplicationContext(), warningMessage);
	}

	/**
	 * Shown under "upgrade", the tag removeUpgradeFragment looks up.
	 */
	void showUpgradeDialog(int typeId) {
		new AppDialogFragment(typeId).show(getSupportFragmentManager(), "upgrade");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}


	/**
	 * Handles returns from the all-files settings screen (102, 103, 109, 120), from the speech
	 * recognizer and from the pickers (199, 299). Settings returns finish the step their request
	 * started.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		SharedPreferences.Editor settingsK = getApplicationContext().getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), 0).edit();

		SharedPreferences pref = AppPreferences.getPreferences();
		SharedPreferences.Editor editor = pref.edit();
		// Settings screens are used only on Android 11 and later; below that these codes come
		// through onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			List<String> permissions = new ArrayList<>();
			if (requestCode == 102) {
				// "STORAGE" is dropped because all-files access came from the settings screen, and
				// the other groups are then requested under 102 so its result handler rebuilds the
				// selection.
				permissions.addAll(Arrays.asList(allPermissions));
				permissions.remove("STORAGE");
				requestPermissionsWithRationale(permissions.toArray(new String[0]), 102);
				// The cleanup task runs only when all-files access is now held.
				if (StoragePermissions.INSTANCE.hasCategories(BackupallActivtiy.this, PermissionType.MANAGE_STORAGE)) {
					Utility.runCleanupTask(getApplicationContext());
				}
				return;
			} else if (requestCode == 103) {
				permissions.addAll(Arrays.asList(backupItemLabels));
				permissions.remove("STORAGE");
				requestPermissionsWithRationale(permissions.toArray(new String[0]), 103);
				if (StoragePermissions.INSTANCE.hasCategories(BackupallActivtiy.this, PermissionType.MANAGE_STORAGE)) {
					Utility.runCleanupTask(getApplicationContext());
				}
				return;
			} else if (requestCode == 109) {
				// With access granted, the row saved in pendingButton opens its picker.
				if (isManageStorageGranted()) {
					if (StoragePermissions.INSTANCE.hasCategories(BackupallActivtiy.this, PermissionType.MANAGE_STORAGE)) {
						Utility.runCleanupTask(getApplicationContext());
					}
					// valueOf is case-sensitive and throws IllegalArgumentException unless the
					// entry exactly matches a BackupCategory constant name. pendingButton must also
					// be a valid index into backupNames. Only the four media categories trigger a
					// fetch; the others do nothing here.
					switch (BackupCategory.valueOf(backupNames.get(pendingButton))) {
						case Videos:
							openVideoAlbumPicker();
							break;
						case Photos:
							openPhotoAlbumPicker();
							break;
						case Music:
							openMusicUploadIfIdle();
							break;
						case OtherFiles:
							openOtherFilesUploadIfIdle();
							break;
						default:
							break;
					}
				}
				return;
			} else if (requestCode == 120) {
				// currentPath decides the follow-up: Music toggles, Photos and Videos select,
				// Other Files toggles with no row view.
				if (isManageStorageGranted()) {
					if (StoragePermissions.INSTANCE.hasCategories(BackupallActivtiy.this, PermissionType.MANAGE_STORAGE)) {
						Utility.runCleanupTask(getApplicationContext());
					}

					// currentPath was set by requestStorageAccessForKey before the settings screen
					// opened.
					if (currentPath.equalsIgnoreCase("Music"))
						toggleCategory(currentPath);
					else if (currentPath.equalsIgnoreCase("Photos") || currentPath.equalsIgnoreCase("Videos")) {
						selectCategory(currentPath);
					} else if (currentPath.equalsIgnoreCase("OtherFiles"))
						toggleCategory(null, currentPath);
				}
				return;
			}
		}
		// The voice recognizer result is matched by voiceRequestCode (1100), so this value must stay equal
		// to the request code used when the recognizer is launched.
		if (requestCode == voiceRequestCode) {

			// Only an OK result with data is matched against voice commands; network and audio
			// errors show a toast.
			if (resultCode == RESULT_OK && null != resultIntent) {
				ArrayList<String> text = resultIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// The first entry is the recognizer's best match.
				String titleText = text.get(0);

				// Phrases are compared in full, ignoring case; the first matching branch wins.
				if (titleText.equalsIgnoreCase(getResources().getString(R.string.select_all))) {
					requestAllPermissionsIfNeeded();
					selectAllButton.setText(getResources().getString(R.string.clear_all));
				} else if (titleText.equalsIgnoreCase(getResources().getString(R.string.clear_all))) {
					resetAllBackups();
					selectAllButton.setText(getResources().getString(R.string.select_all));
				} else if (titleText.equalsIgnoreCase("Backup Now") || titleText.equalsIgnoreCase("Back up Now") || titleText.equalsIgnoreCase("BackupNow")) {
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Backup all") || titleText.equalsIgnoreCase("Back up all") || titleText.equalsIgnoreCase("Backupall")) {
					// Selects all eight keys before queuing them.
					adapter.selection.select("0", "Contacts");
					adapter.selection.select("1", "Calendar");
					adapter.selection.select("2", "Sms");
					adapter.selection.select("3", "CallLogs");
					adapter.selection.select("4", "Photos");
					adapter.selection.select("5", "Videos");
					adapter.selection.select("6", "Music");
					adapter.selection.select("7", "OtherFiles");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Backup contact") || titleText.equalsIgnoreCase("Back up contact") || titleText.equalsIgnoreCase("Backupcontact") || titleText.equalsIgnoreCase("Backup contacts") || titleText.equalsIgnoreCase("Back up contacts") || titleText.equalsIgnoreCase("Backupcontacts")) {
					adapter.selection.select("0", "Contacts");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select contact") || titleText.equalsIgnoreCase("Selectcontact") || titleText.equalsIgnoreCase("Select contacts") || titleText.equalsIgnoreCase("Selectcontacts")) {
					// Select commands mark the row selected and store a boolean under its index
					// key without queuing.
					adapter.selection.select("0", "Contacts");
					editor.putBoolean("0", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup calendar") || titleText.equalsIgnoreCase("Back up calendar") || titleText.equalsIgnoreCase("Backupcalendar")) {
					adapter.selection.select("1", "Calendar");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select calendar") || titleText.equalsIgnoreCase("Selectcalendar")) {
					adapter.selection.select("1", "Contacts");
					editor.putBoolean("1", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup sms") || titleText.equalsIgnoreCase("Back up s m s") || titleText.equalsIgnoreCase("Back up sms") || titleText.equalsIgnoreCase("Backupsms") || titleText.equalsIgnoreCase("Backup text") || titleText.equalsIgnoreCase("Back up text") || titleText.equalsIgnoreCase("Backuptext")) {
					adapter.selection.select("2", "Sms");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select sms") || titleText.equalsIgnoreCase("Selectsms") || titleText.equalsIgnoreCase("Select s m s")) {
					adapter.selection.select("2", "Contacts");
					editor.putBoolean("2", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup calllog") || titleText.equalsIgnoreCase("Back up calllog") || titleText.equalsIgnoreCase("Back up call log") || titleText.equalsIgnoreCase("Back up call logs") || titleText.equalsIgnoreCase("Backupcalllog") || titleText.equalsIgnoreCase("Backup calllogs") || titleText.equalsIgnoreCase("Back up calllogs") || titleText.equalsIgnoreCase("Backupcalllogs")) {
					adapter.selection.select("3", "CallLogs");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select calllog") || titleText.equalsIgnoreCase("Selectcalllog") || titleText.equalsIgnoreCase("Select calllogs") || titleText.equalsIgnoreCase("Selectcalllogs")) {
					adapter.selection.select("3", "Contacts");
					editor.putBoolean("3", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup photo") || titleText.equalsIgnoreCase("Back up photo") || titleText.equalsIgnoreCase("Backupphoto") || titleText.equalsIgnoreCase("Backup photos") || titleText.equalsIgnoreCase("Back up photos") || titleText.equalsIgnoreCase("Backupphotos")) {
					adapter.selection.select("4", "Photos");

					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select photo") || titleText.equalsIgnoreCase("Selectphoto") || titleText.equalsIgnoreCase("Select photos") || titleText.equalsIgnoreCase("Selectphotos")) {
					adapter.selection.select("4", "Contacts");
					editor.putBoolean("4", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup video") || titleText.equalsIgnoreCase("Back up video") || titleText.equalsIgnoreCase("Backupvideo") || titleText.equalsIgnoreCase("Backup videos") || titleText.equalsIgnoreCase("Back up videos") || titleText.equalsIgnoreCase("Backupvideos")) {
					adapter.selection.select("5", "Videos");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select video") || titleText.equalsIgnoreCase("Selectvideo") || titleText.equalsIgnoreCase("Select videos") || titleText.equalsIgnoreCase("Selectvideos")) {
					adapter.selection.select("5", "Contacts");
					editor.putBoolean("5", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup music") || titleText.equalsIgnoreCase("Back up music") || titleText.equalsIgnoreCase("Backupmusic") || titleText.equalsIgnoreCase("Backup musics") || titleText.equalsIgnoreCase("Back up musics") || titleText.equalsIgnoreCase("Backupmusics")) {
					adapter.selection.select("6", "Music");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select music") || titleText.equalsIgnoreCase("Selectmusic") || titleText.equalsIgnoreCase("Select musics") || titleText.equalsIgnoreCase("Selectmusics")) {
					adapter.selection.select("6", "Contacts");
					editor.putBoolean("6", true);
					editor.apply();
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Backup sdcard") || titleText.equalsIgnoreCase("Back up sdcard")
						|| titleText.equalsIgnoreCase("Back up sd card") || titleText.equalsIgnoreCase("Backup otherfiles") || titleText.equalsIgnoreCase("Back up otherfiles") || titleText.equalsIgnoreCase("Back up other files") || titleText.equalsIgnoreCase("Backupotherfiles")) {
					adapter.selection.select("7", "OtherFiles");
					backupAllItems();
				} else if (titleText.equalsIgnoreCase("Select sdcard") || titleText.equalsIgnoreCase("Selectsdcard") || titleText.equalsIgnoreCase("Select otherfiles") || titleText.equalsIgnoreCase("Select other files") || titleText.equalsIgnoreCase("Selectotherfiles")) {
					adapter.selection.select("7", "Contacts");
					editor.putBoolean("7", true);
					editor.apply();

					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Auto camera upload on") || titleText.equalsIgnoreCase("Autocamera upload on") || titleText.equalsIgnoreCase("Autocameraupload on")
						|| titleText.equalsIgnoreCase("Autocamerauploadon")
						|| titleText.equalsIgnoreCase("Auto cameraupload on")
						|| titleText.equalsIgnoreCase("Auto camerauploadon")
						|| titleText.equalsIgnoreCase("Auto camera uploadon")
						|| titleText.equalsIgnoreCase("Auto upload on")
						|| titleText.equalsIgnoreCase("Autoupload on")
						|| titleText.equalsIgnoreCase("Autouploadon")
						|| titleText.equalsIgnoreCase("Auto uploadon")
						|| titleText.equalsIgnoreCase("upload on")
						|| titleText.equalsIgnoreCase("uploadon")
						|| titleText.equalsIgnoreCase("Auto camera on")
						|| titleText.equalsIgnoreCase("Auto cameraon")
						|| titleText.equalsIgnoreCase("Autocameraon")
						|| titleText.equalsIgnoreCase("on")) {
					// If the switch was off, its listener also runs setAutoCameraUpload(true).
					autoUploadSwitch.setChecked(true);
					settingsK.putBoolean("Autocameraupload", true);
					settingsK.apply();

					UtilityBackupAll.setAutoCameraStatus(true);
					UtilityBackupAll.setAutoCameraPhotosStatus(true);
					UtilityBackupAll.setAutoCameraVideosStatus(true);
					editor.putBoolean("startautoupload", true);
					editor.apply();
					if (adapter.selection.isSelected("4"))
						adapter.selection.deselect("4");
					if (adapter.selection.isSelected("5"))
						adapter.selection.deselect("5");

				} else if (titleText.equalsIgnoreCase("Auto camera upload off") || titleText.equalsIgnoreCase("Autocamera upload off") || titleText.equalsIgnoreCase("Autocameraupload off") || titleText.equalsIgnoreCase("Autocamerauploadoff") || titleText.equalsIgnoreCase("Auto cameraupload off") || titleText.equalsIgnoreCase("Auto camerauploadoff") || titleText.equalsIgnoreCase("Auto camera uploadoff") || titleText.equalsIgnoreCase("Autocamera uploadoff")
						|| titleText.equalsIgnoreCase("Auto upload off")
						|| titleText.equalsIgnoreCase("Autoupload off")
						|| titleText.equalsIgnoreCase("Autouploadoff")
						|| titleText.equalsIgnoreCase("Auto uploadoff")
						|| titleText.equalsIgnoreCase("upload off")
						|| titleText.equalsIgnoreCase("uploadoff")
						|| titleText.equalsIgnoreCase("Auto camera off")
						|| titleText.equalsIgnoreCase("Auto cameraoff")
						|| titleText.equalsIgnoreCase("Autocameraoff")
						|| titleText.equalsIgnoreCase("off")) {
					// If the switch was on, its listener also runs setAutoCameraUpload(false).
					autoUploadSwitch.setChecked(false);
					settingsK.putBoolean("Autocameraupload", false);
					settingsK.apply();
					editor.putBoolean("startautoupload", false);
					editor.apply();

					UtilityBackupAll.setAutoCameraStatus(false);
					UtilityBackupAll.setAutoCameraPhotosStatus(false);
					UtilityBackupAll.setAutoCameraVideosStatus(false);

					String momento = pref.getString("schedulestatus", "");
					Logger.log(this, " backupallactivity onActivityResult ScheduleStatus = " + momento);

					// Outside a scheduled run, pending uploads are rebuilt and the auto-upload
					// files dropped.
					if (!momento.equalsIgnoreCase("started")) {

						startPendingUploads();
						UtilityBackupAll.removeAutoUploadFiles(getApplicationContext());

						if (adapter.selection.isSelected("4"))
							adapter.selection.deselect("4");
						if (adapter.selection.isSelected("5"))
							adapter.selection.deselect("5");

						if (UtilityBackupAll.gettext_Type("4").equalsIgnoreCase("All Photos are selected") || UtilityBackupAll.gettext_Type("5").equalsIgnoreCase("All Videos are selected")) {
						} else {
							if (adapter.selection.isSelected("4"))
								adapter.selection.deselect("4");
							if (adapter.selection.isSelected("5"))
								adapter.selection.deselect("5");

							if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Photos")) {
								UtilityBackupAll.settext_Type("Photos", "Waiting to upload...");
							} else {
								UtilityBackupAll.settext_Type("Photos", "");
							}
							if (UtilityBackupAll.isExistsInPrefSet(getApplicationContext(), "Videos")) {
								UtilityBackupAll.settext_Type("Videos", "Waiting to upload...");
								adapter.notifyDataSetChanged();
								// Both branches return after setting the Videos text, skipping the
								// redraw at the end of the branch.
								return;

							} else {
								UtilityBackupAll.settext_Type("Videos", "");
								adapter.notifyDataSetChanged();
								return;

							}

						}
					}
					adapter.notifyDataSetChanged();
				} else if (titleText.equalsIgnoreCase("Tap to schedule backup") || titleText.equalsIgnoreCase("Tap to schedulebackup")
						|| titleText.equalsIgnoreCase("Tapto schedule backup") || titleText.equalsIgnoreCase("Taptoschedulebackup")
						|| titleText.equalsIgnoreCase("Schedule backup") || titleText.equalsIgnoreCase("Schedulebackup")) {
					Bundle arguments = new Bundle();
					// Scheduling is refused while a scheduled run is active.
					if (!AppPreferences.getPreferences().getString("schedulestatus", "").equalsIgnoreCase("started")) {
						// Created once and reused for later commands.
						if (back == null)
							back = new SelectiveScheduleFragment(BackupallActivtiy.this);
						if (back.attached) {
							arguments.putBoolean("from_scheduleLayout", false);
							back.setArguments(arguments);
						}
						androidx.fragment.app.FragmentTransaction transaction = BackupallActivtiy.this.getSupportFragmentManager().beginTransaction();
						transaction.add(back, "dialog");
						// State loss is allowed because this can run before the activity state is
						// restored.
						transaction.commitAllowingStateLoss();
						// The current selection is cleared when the schedule screen opens.
						resetAllBackups();


						// Queued rows are deleted only if no backup was started from this screen.
						if (!isDeleteEnabled) {
							UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "0", "3");

							UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "1", "3");

							UtilityBackupAll.DeletefromUploadDB(getApplicationContext(), "3", "3");

						}
					} else {
						Utility.showShortToast(getApplicationContext(), "Schedule Backup has already started");
					}
				} else {
					Toast.makeText(getApplicationContext(), "Unable to recognize the text...", Toast.LENGTH_SHORT).show();
				}

			} else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
				Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
			} else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
				Toast.makeText(getApplicationContext(), "Audio Error", Toast.LENGTH_SHORT).show();
			}
		} else {
			// Picker results: both codes behave the same way.
			switch (requestCode) {
				case 199:
					try {
						// No data means the picker was left without a choice: both media flags are
						// cleared and no selection is restored.
						if (resultIntent == null) {
							isBackupStarted = false;
							isBackupInProgress = false;
							return;
						}
						// typeID "4" sets the Photos flag, while "5" sets the Videos flag.
						failedCount = resultIntent.getIntExtra("listSize", 0);
						currentType = resultIntent.getStringExtra("typeID");
						if (currentType != null && currentType.equals(String.valueOf(4))) {
							isBackupStarted = true;
						} else if (currentType != null && currentType.equals(String.valueOf(5))) {
							isBackupInProgress = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs after the flags, so the labels use the new failedCount.
					restorePendingSelections();
					break;

				case 299:
					try {
						if (resultIntent == null) {
							isBackupStarted = false;
							isBackupInProgress = false;
							return;
						}
						failedCount = resultIntent.getIntExtra("listSize", 0);
						currentType = resultIntent.getStringExtra("typeID");
						if (currentType != null && currentType.equals(String.valueOf(4))) {
							isBackupStarted = true;
						} else if (currentType != null && currentType.equals(String.valueOf(5))) {
							isBackupInProgress = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					restorePendingSelections();
					break;
			}
		}

	}

    /**
     * Builds the screen and its handlers, starts the account fetch, reads launch extras, fills
     * backupNames before the adapter, registers receivers, and on sign-up selects every category
     * once access is held.
     */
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
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Stored before executing, since handleQuotaResult reads the result through this field.
        accountInfoTask = new BackupTask(this);
        accountInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
        settingsManager = BackupNotificationManager.getInstance();

        listView = (ListView) findViewById(R.id.mylistview);
        // Both fields name the same switch, so the listener and toggleAutoCameraSwitch act on one
        // control.
        autoUploadSwitch = autoCameraSwitch = (SwitchCompat) findViewById(R.id.toggleButton);
        backupButton = (Button) findViewById(R.id.id_backup_button);
        selectAllButton = (Button) findViewById(R.id.id_select_all);
        autoUploadInfoButton = (ImageButton) findViewById(R.id.id_Autoupload_info);
        // One dialog is created here and reused by every permission explanation.
        permissionDialog = new Dialog(this);
        permissionDialog.setContentView(R.layout.permission_open_settings_dialog);
        dialogText = (TextView) permissionDialog.findViewById(R.id.textView);
        bottomBar = (LinearLayout) findViewById(R.id.id_bottombar_backupall);
        autoUploadInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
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
                if (Utility.isNetworkAvailable(BackupallActivtiy.this)) {
                    startUpgrade();
                }
            }
        });

        // Same path as the field's initial value.
        backupDir = new File(Environment.getExternalStorageDirectory() + "");
        // Launch extras: "isfromsignup", "fromlogin", "listSize" and "typeID" ("4" flags Photos,
        // "5" flags Videos).
        if (getIntent().getExtras() != null) {
            try {
                fromSignup = getIntent().getExtras().getBoolean("isfromsignup");
                cancelPending = getIntent().getExtras().getBoolean("fromlogin");
                failedCount = getIntent().getExtras().getInt("listSize");
                currentType = getIntent().getExtras().getString("typeID");
                if (currentType != null && currentType.equals(String.valueOf(4))) {
                    isBackupStarted = true;
                } else if (currentType != null && currentType.equals(String.valueOf(5))) {
                    videosDone = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Opening without extras resets both flags.
            isBackupStarted = false;
            videosDone = false;
        }

        selectAllButton.setText(getResources().getString(R.string.select_all));
        SharedPreferences preferences = getSharedPreferences(Utility.getPreferenceName(getApplicationContext()), Context.MODE_PRIVATE);
        boolean isAutoUploadEnabled = preferences.getBoolean("Autocameraupload", false);

        // deviceName joins the model and the phone state, for example model, "_", then the state.
        currentUser = Utility.getPhoneState(getApplicationContext());
        deviceModel = android.os.Build.MODEL;
        deviceName = deviceModel + "_" + currentUser;
        // Set before the listener is attached, so no change callback runs here.
        if (isAutoUploadEnabled) {
            autoUploadSwitch.setChecked(true);
            prefsEditor.putBoolean("AutocameraToggleButton", true);
            prefsEditor.apply();
        } else {
            autoUploadSwitch.setChecked(false);
            prefsEditor.putBoolean("AutocameraToggleButton", false);
            prefsEditor.commit();
        }
        // Selecting all is refused while a scheduled run is active; clearing is always allowed.
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SharedPreferences preferences = AppPreferences.getPreferences();
                String scheduleStatus = preferences.getString("schedulestatus", "");
                // requestAllPermissionsIfNeeded or the 102 result sets the button label later.
                if (!allSelected) {
                    if (!scheduleStatus.equalsIgnoreCase("started")) {
                        allSelected = true;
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

        // Queues the selection, after checking network, notification permission and storage
        // access.
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network nothing changes.
                if (!Utility.isNetworkAvailable(getApplicationContext())) {
                    Utility.showShortToast(getApplicationContext(), getResources().getString(R.string.NO_INTERNET_CONNECTION));
                    return;
                } else {
                    // Notification permission is asked for without waiting; the backup continues
                    // either way.
                    if (!PermissionHelper.hasNotificationPermission(BackupallActivtiy.this)) {
                        String permissions[] = PermissionGroups.INSTANCE.getPermissions(PermissionType.NOTIFICATIONS);
                        ActivityCompat.requestPermissions(BackupallActivtiy.this, permissions, 2245);
                    }
                    // The buttons are disabled before the checks below, whatever their outcome.
                    setBackupButtonsDisabled();
                    SharedPreferences preferences = AppPreferences.getPreferences();
                    Set<String> hashsetData = preferences.getStringSet("backupAllSet", null);
                    int photosCount = 0, videosCount = 0;
                    // The combined total covers selected types plus types already queued: for
                    // example, 12 photos selected with videos already queued at 8 gives 20.
                    if (adapter.selection.isSelected("4") && adapter.selection.isSelected("5")) {
                        photosCount = UtilityBackupAll.getSelectedPhotosCountForUpload(BackupallActivtiy.this);
                        videosCount = UtilityBackupAll.getSelectedVideosCountForUpload(BackupallActivtiy.this);
                    } else if (adapter.selection.isSelected("4")) {
                        photosCount = UtilityBackupAll.getSelectedPhotosCountForUpload(BackupallActivtiy.this);
                        if (hashsetData != null && hashsetData.contains(String.valueOf(5))) {
                            videosCount = UtilityBackupAll.getSelectedVideosCountForUpload(BackupallActivtiy.this);
                        }
                    } else if (adapter.selection.isSelected("5")) {
                        videosCount = UtilityBackupAll.getSelectedVideosCountForUpload(BackupallActivtiy.this);
                        if (hashsetData != null && hashsetData.contains(String.valueOf(4))) {
                            photosCount = UtilityBackupAll.getSelectedPhotosCountForUpload(BackupallActivtiy.this);
                        }
                    }
                    // Written before the start checks, so it is stored even when the backup does
                    // not start.
                    int totalCount = photosCount + videosCount;
                    UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(BackupallActivtiy.this, totalCount);
                    String scheduleStatus = preferences.getString("schedulestatus", "");
                    backupRequested = true;
                    //Backup is started only if schedule backup is not started.
                    if (!scheduleStatus.equalsIgnoreCase("started")) {
                        if (adapter.selection.getSelectedKeys().size() == 0) {
                            Toast.makeText(getApplicationContext(), R.string.ERROR_FILES_NOT_SELECTED_BACKUP, Toast.LENGTH_SHORT).show();
                        } else {
                            // Cached lists are cleared only once storage access is confirmed, or
                            // when only the phone's data, which needs none, is selected, right
                            // before the backup begins.
                            if(checkStorageAccess() || !isFileCategorySelected()) {
                                // Runs only when storage access is held or only phone data is
                                // selected; otherwise checkStorageAccess has started a request and
                                // nothing is queued.
                                clearOtherFileSelections();
                                backupAllItems();
                            }
                        }
                    } else {
                        Utility.showShortToast(getApplicationContext(), "Schedule Backup has already started");
                    }

                }

            }
        });

        // Turning on requires all-files access; without it the switch goes back off and the stored
        // toggle is saved as false.
        autoUploadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoUploadEnabled = isChecked;
                dialogShown2 = true;
                if (isChecked) {
                    // Unchecking here calls this listener again with false, which runs
                    // setAutoCameraUpload(false).
                    if(!checkStorageAccess()) {
                        // The early return keeps setAutoCameraUpload(true) from running.
                        autoUploadSwitch.setChecked(false);
                        autoUploadEnabled = false;
                        prefsEditor.putBoolean("AutocameraToggleButton", false);
                        prefsEditor.commit();
                        return;
                    }
                    Logger.log(BaseActivity.myCon, "onCheckedChanged ----->" + isChecked);
                    setAutoCameraUpload(isChecked);
                } else {
                    Logger.log(BaseActivity.myCon, "onCheckedChanged ----->" + isChecked);
                    setAutoCameraUpload(isChecked);
                }
            }
        });

        // Same order as backupNames, so adapter positions match selection keys.
        final String[] allItems = new String[]{"Contacts", "Calendar", "Sms",
                "CallLogs", "Photos", "Videos", "Music", "OtherFiles"};
        // Filled before the adapter and listeners, which index into it.
        backupNames.add(0, "Contacts");
        backupNames.add(1, "Calendar");
        backupNames.add(2, "Sms");
        backupNames.add(3, "CallLogs");
        backupNames.add(4, "Photos");
        backupNames.add(5, "Videos");
        backupNames.add(6, "Music");
        backupNames.add(7, "OtherFiles");
        // The adapter receives the same names in the same order.
        adapter = new BackupAllAdapter(BackupallActivtiy.this, allItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // Receivers listen on the application context until onDestroy unregisters them.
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
        SharedPreferences prefs = AppPreferences.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // The switch was already set above, so this causes no change callback.
        if (isAutoUploadEnabled) {
            autoUploadSwitch.setChecked(true);
            // Coming from login runs setAutoCameraUpload(true) once and clears the flag.
            boolean isFromLogin = prefs.getBoolean("isFromLoginModule", false);
            if (isFromLogin) {
                editor.putBoolean("isFromLoginModule", false);
                editor.apply();
                setAutoCameraUpload(true);
            }
        } else {
            autoUploadSwitch.setChecked(false);
        }
        // After sign-up, all categories are selected at once if everything is already held;
        // otherwise the 103 result does it.
        if (fromSignup) {
            fromSignup = false;
            HashMap<Integer, String> map = new HashMap<>();
            // All eight keys are listed, so updateSelectionCounts also switches the button to
            // deselect-all.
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
        // Clears the cancel flags for Photos, Videos and Other Files.
        UtilityBackupAll.setProgress_cancel(false);
        UtilityBackupAll.setProgress_video_cancel(false);
        UtilityBackupAll.setProgress__other_cancel(false);

        // Starts the cleanup task for this session.
        Utility.runCleanupTask(getApplicationContext());

    }

    /**
     * Unregisters the receivers and resets "Isupgradedialogshown", so the next visit can show the
     * upgrade dialog again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences pref = AppPreferences.getPreferences();
        SharedPreferences.Editor prefsEdit = pref.edit();
        // Cleared here so the next visit may show the upgrade dialog.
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

        // Photo and video counts are zeroed unless a backup was started from this screen.
        if(!isDeleteEnabled){
            Utility.savePhotosCount(getApplicationContext(), 0);
            Utility.saveVideosCount(getApplicationContext(), 0);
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

    /**
     * On Android's back key (4) or home key (3), partial schedules are cleaned up and the
     * dashboard opens.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // The base class runs first; its result is returned.
            boolean handled = super.onKeyDown(keyCode, event);
            SharedPreferences settings = getSharedPreferences(Utility.getPreferenceName(this),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor settingsEdit = settings.edit();
            // Only these two keys lead back to the dashboard.
            if (keyCode == 4 || keyCode == 3) {
                String saveButtonFlag = settings.getString("PREF_SCHEDULE_DAY", null);
                String saveTimeFlag = settings.getString("PREF_SCHEDULE_TIME", null);

                // Partial schedules are cleaned up only when the schedule dialog's mode is
                // "daily" or "none".
                if (ScheduleDialogFragment.scheduleMode.equals("daily")
                        || ScheduleDialogFragment.scheduleMode.equals("none")
                        || ScheduleDialogFragment.scheduleMode.equals("daily") ||
                        ScheduleDialogFragment.scheduleMode.equals("none")) {
                    // A schedule with no saved day also loses its time.
                    if (saveButtonFlag == null || saveButtonFlag.equalsIgnoreCase("")) {
                        settingsEdit.putString("PREF_SCHEDULE_TIME", null);
                        settingsEdit.putBoolean("Save Clicked", false);
                    }
                    // A schedule with no saved time loses its days and flags.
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
                // Runs for both keys whatever the schedule mode.
                returnToDashboard();
            }
            return handled;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After an exception the key counts as handled.
        return true;
    }

    /**
     * The toolbar's up button returns to the dashboard the same way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnToDashboard();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each request code finishes the step its request started. Group codes 105 to 108 select the
     * matching key when granted, 109 and 120 open or toggle media, and 102 and 103 rebuild the
     * whole selection.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 102: work out every held permission, collect the ones refused for good, map the
        // held ones to row keys and rebuild the selection.
        if (requestCode == 102) {
            this.isNetworkAvailable = true;
            HashMap<Integer, String> map = new HashMap<>();
            int length = permissions.length;
            // Any refusal makes the result false.
            for (int i = 0; i < length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.isNetworkAvailable = false;
                    break;
                }
            }
            // Held set = activeTypes minus the permissions just asked, plus those asked and
            // granted.
            ArrayList heldPermissions = new ArrayList();
            int typeIndex = 0;
            while (true) {
                String[] types = this.activeTypes;
                if (typeIndex >= types.length) {
                    break;
                }
                heldPermissions.add(types[typeIndex]);
                typeIndex++;
            }
            ArrayList askedPermissions = new ArrayList();
            for (int i = 0; i < permissions.length; i++) {
                askedPermissions.add(permissions[i]);
            }
            // For example, asked READ_SMS and READ_CALL_LOG with SMS granted: held is the seven
            // other types plus READ_SMS.
            heldPermissions.removeAll(askedPermissions);
            // Granted entries are added back after removal, so each held permission appears once.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                    heldPermissions.add(permissions[i]);
                }
            }
            // Permissions that were refused for good are collected for the explanation dialog
            for (String str : this.activeTypes) {
                // No rationale and not held is treated as refused for good.
                this.isSelectionEnabled = shouldShowRequestPermissionRationale(str);
                if (!this.isSelectionEnabled && !heldPermissions.contains(str)) {
                    this.pendingTypes.add(str);
                }
            }
            if (this.pendingTypes != null && this.pendingTypes.size() > 0) {
                showDeniedPermissionsDialog(this.pendingTypes);
            }
            // On Android 11 and later, all-files access selects the four media rows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isManageStorageGranted()) {
                map.put(7, "");
                map.put(4, "");
                map.put(5, "");
                map.put(6, "");
            }
            // Storage selects rows 7, 4, 5 and 6; contacts row 0; calendar row 1; call log row 3;
            // SMS row 2.
            for (int i = 0; i < heldPermissions.size(); i++) {
                if (!heldPermissions.get(i).equals("android.permission.READ_EXTERNAL_STORAGE") && !heldPermissions.get(i).equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    if (!heldPermissions.get(i).equals("android.permission.READ_CONTACTS") && !heldPermissions.get(i).equals("android.permission.WRITE_CONTACTS")) {
                        if (!heldPermissions.get(i).equals("android.permission.READ_CALENDAR") && !heldPermissions.get(i).equals("android.permission.WRITE_CALENDAR")) {
                            if (heldPermissions.get(i).equals("android.permission.READ_CALL_LOG")) {
                                map.put(3, "");
                            } else if (heldPermissions.get(i).equals("android.permission.READ_SMS")) {
                                map.put(2, "");
                            }
                        } else {
                            map.put(1, "");
                        }
                    } else {
                        map.put(0, "");
                    }
                } else {
                    map.put(7, "");
                    map.put(4, "");
                    map.put(5, "");
                    map.put(6, "");
                }
            }
            // In the example above, keys 0, 1, 2, 4, 5, 6 and 7 are selected, but not 3.
            refreshSelectionState(map);
            return;
        }
        // Request 103 is the same, except that WRITE_CALL_LOG also maps to row 3, storage selects
        // only 4 to 6, and updateSelectionCounts applies the map.
        if (requestCode == 103) {
            this.isConnected = true;
            HashMap<Integer, String> map = new HashMap<>();
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.isConnected = false;
                    break;
                }
            }
            ArrayList heldPermissions = new ArrayList();
            int typeIndex = 0;
            while (true) {
                String[] types = this.activeTypes;
                if (typeIndex >= types.length) {
                    break;
                }
                heldPermissions.add(types[typeIndex]);
                typeIndex++;
            }
            ArrayList askedPermissions = new ArrayList();
            for (int i = 0; i < permissions.length; i++) {
                askedPermissions.add(permissions[i]);
            }
            heldPermissions.removeAll(askedPermissions);
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                    heldPermissions.add(permissions[i]);
                }
            }
            for (String str : this.activeTypes) {
                this.isSelectionEnabled = shouldShowRequestPermissionRationale(str);
                if (!this.isSelectionEnabled && !heldPermissions.contains(str)) {
                    this.pendingTypes.add(str);
                }
            }
            if (this.pendingTypes != null && this.pendingTypes.size() > 0) {
                showDeniedPermissionsDialog(this.pendingTypes);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isManageStorageGranted()) {
                map.put(7, "");
                map.put(4, "");
                map.put(5, "");
                map.put(6, "");
            }
            // Storage without all-files access selects 4, 5 and 6 but not 7.
            for (int i = 0; i < heldPermissions.size(); i++) {
                if (!heldPermissions.get(i).equals("android.permission.READ_EXTERNAL_STORAGE") && !heldPermissions.get(i).equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    if (!heldPermissions.get(i).equals("android.permission.READ_CONTACTS") && !heldPermissions.get(i).equals("android.permission.WRITE_CONTACTS")) {
                        if (!heldPermissions.get(i).equals("android.permission.READ_CALENDAR") && !heldPermissions.get(i).equals("android.permission.WRITE_CALENDAR")) {
                            if (!heldPermissions.get(i).equals("android.permission.READ_CALL_LOG") && !heldPermissions.get(i).equals("android.permission.WRITE_CALL_LOG")) {
                                if (heldPermissions.get(i).equals("android.permission.READ_SMS")) {
                                    map.put(2, "");
                                }
                            } else {
                                map.put(3, "");
                            }
                        } else {
                            map.put(1, "");
                        }
                    } else {
                        map.put(0, "");
                    }
                } else {
                    // Row 7 comes only from the all-files check above.
                    map.put(4, "");
                    map.put(5, "");
                    map.put(6, "");
                }
            }
            // The sign-up path finishes here once the user answers.
            updateSelectionCounts(map);
            backupAllEnabled = false;
            this.isLoading = false;
            return;
        }
        // Request 117: the last permission's answer decides, because a grant after a refusal sets
        // the flag true again.
        if (requestCode == 117) {
            this.storageGranted = true;
            int length = permissions.length;
            // For example, [denied, granted] leaves storageGranted true.
            for (int i = 0; i < length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.storageGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        this.storageDeniedPermanently = true;
                    }
                } else {
                    this.storageGranted = true;
                }
            }
            // A grant finishes what started the request: turning on auto upload, or a pending
            // backup.
            if (this.storageGranted && this.autoUploadEnabled) {
                Logger.log(BaseActivity.myCon, "onCheckedChanged ----->" + this.autoUploadEnabled);
                this.autoCameraSwitch.setChecked(true);
            } else if (this.storageGranted && this.backupRequested) {
                clearOtherFileSelections();
                backupAllItems();
            }
            return;
        }
        // Request 120 uses the same last-answer rule, then dispatches on selectedCategory.
        if (requestCode == 120) {
            this.mediaGranted = true;
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.mediaGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        this.mediaDeniedPermanently = true;
                    }
                } else {
                    this.mediaGranted = true;
                }
            }
            // Music toggles, Photos and Videos select, and Other Files toggles with no row view.
            if (this.mediaGranted) {
                if (this.selectedCategory.equalsIgnoreCase("Music")) {
                    toggleCategory(this.selectedCategory);
                } else if (this.selectedCategory.equalsIgnoreCase("Photos") || this.selectedCategory.equalsIgnoreCase("Videos")) {
                    selectCategory(this.selectedCategory);
                } else if (this.selectedCategory.equalsIgnoreCase("OtherFiles")) {
                    toggleCategory(null, this.selectedCategory);
                }
            }
            return;
        }
        // Request 105: any refusal leaves contacts unselected, since no grant resets the flag.
        if (requestCode == 105) {
            this.contactsGranted = true;
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                String permission = permissions[i];
                // A refusal with no rationale marks the group refused for good, so the next tap
                // shows the settings dialog.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.contactsGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        this.contactsDeniedPermanently = true;
                    }
                }
            }
            // The grant selects key "0", the step that requestStoragePermissions left open.
            if (this.contactsGranted) {
                selectedCount++;
                this.adapter.selection.select("0", this.backupNames.get(0));
                this.adapter.notifyDataSetChanged();
                updateSelectionButtons();
            }
            return;
        }
        // Request 106 selects key "1" (Calendar); the last answer decides.
        if (requestCode == 106) {
            this.calendarGranted = true;
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.calendarGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        this.calendarDeniedPermanently = true;
                    }
                } else {
                    this.calendarGranted = true;
                }
            }
            if (this.calendarGranted) {
                selectedCount++;
                this.adapter.selection.select("1", this.backupNames.get(1));
                this.adapter.notifyDataSetChanged();
                updateSelectionButtons();
            }
            return;
        }
        // Request 107 selects key "2" (Sms); the last answer decides.
        if (requestCode == 107) {
            this.smsGranted = true;
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.smsGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        this.smsDeniedPermanently = true;
                    }
                } else {
                    this.smsGranted = true;
                }
            }
            if (this.smsGranted) {
                selectedCount++;
                this.adapter.selection.select("2", this.backupNames.get(2));
                this.adapter.notifyDataSetChanged();
                updateSelectionButtons();
            }
            return;
        }
        // Request 108 selects key "3" (CallLogs); the last answer decides.
        if (requestCode == 108) {
            this.callLogsGranted = true;
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.callLogsGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        this.callLogsDeniedPermanently = true;
                    }
                } else {
                    this.callLogsGranted = true;
                }
            }
            if (this.callLogsGranted) {
                selectedCount++;
                this.adapter.selection.select("3", this.backupNames.get(3));
                this.adapter.notifyDataSetChanged();
                updateSelectionButtons();
            }
            return;
        }
        // Request 109: on grant the row stored in pendingButton opens its picker.
        if (requestCode == 109) {
            this.mediaGranted = true;
            int length = permissions.length;
            for (int i = 0; i < length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.mediaGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        this.mediaDeniedPermanently = true;
                    }
                } else {
                    this.mediaGranted = true;
                }
            }
            // Positions 0 to 3 do nothing here.
            if (this.mediaGranted) {
                // backupNames.get(pendingButton) must spell an enum constant exactly, or valueOf
                // throws IllegalArgumentException.
                switch (BackupCategory.valueOf(this.backupNames.get(this.pendingButton))) {
                    case Photos:
                        openPhotoAlbumPicker();
                        return;
                    case Videos:
                        openVideoAlbumPicker();
                        return;
                    case OtherFiles:
                        openOtherFilesUploadIfIdle();
                        return;
                    case Music:
                        openMusicUploadIfIdle();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Fails the device check: every category leaves the queue set. Then state is reloaded on a
     * worker thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The set is cleared before the reload below reads it.
        if (!Utility.checkDeviceIntegrity(this)) {
            UtilityBackupAll.removefromPrefSet(BaseActivity.myCon, "Contacts");
            UtilityBackupAll.removefromPrefSet(BaseActivity.myCon, "Calendar");
            UtilityBackupAll.removefromPrefSet(BaseActivity.myCon, "Sms");
            UtilityBackupAll.removefromPrefSet(BaseActivity.myCon, "CallLogs");
            UtilityBackupAll.removefromPrefSet(BaseActivity.myCon, "Photos");
            UtilityBackupAll.removefromPrefSet(BaseActivity.myCon, "Videos");
            UtilityBackupAll.removefromPrefSet(BaseActivity.myCon, "Music");
            UtilityBackupAll.removefromPrefSet(BaseActivity.myCon, "OtherFiles");
        }
        // Preferences are read off the UI thread; reloadInBackground posts the view work back.
        Runnable reloadTask = new Runnable() {
            @Override
            public void run() {
                BackupallActivtiy.this.reloadInBackground();
            }
        };
        new Thread(reloadTask).start();
    }

    /**
     * Chooses the permission list by API level, then gathers what is missing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // From Android 11 on, all-files access replaces the storage read/write permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // activeTypes must be set before collectMissingPermissions, because the result handlers walk
            // this array.
            this.activeTypes = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                    "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
                    "android.permission.READ_SMS", "android.permission.READ_CALL_LOG",
                    "android.permission.WRITE_CALL_LOG"};
        } else {
            // Android 11 and later use all-files access instead of the storage read and write
            // pair.
            this.activeTypes = new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
                    "android.permission.WRITE_CONTACTS", "android.permission.READ_CALENDAR",
                    "android.permission.WRITE_CALENDAR", "android.permission.READ_SMS",
                    "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG"};
        }
        // Any error while gathering is printed and ignored.
        try {
            collectMissingPermissions(allPermissions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the static Other Files picker selections and the cached lists in UtilityBackupAll; it
     * runs before a backup starts and when Other Files is cancelled.
     */
    protected void clearOtherFileSelections() {
        OtherFilesUploadActivity.uploadSelected.clear();
        OtherFilesUploadActivity.pendingSelected.clear();
        OtherFilesUploadActivity.backupAllSelected.clear();
        OtherFilesUploadActivity.pendingUploadPaths.clear();
        UtilityBackupAll.clearOtherfilesList();
        UtilityBackupAll.clearOtherfilesFromAccessRestore();
    }

    /**
     * Called on the worker thread from onResume.
     */
    public void reloadInBackground() {
        // Runs off the UI thread, since it may commit synchronously.
        markScheduleFinished();
        // Order: buttons, then progress bars, then waiting labels.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BackupallActivtiy.this.updateSelectionButtons();
                BackupallActivtiy.this.resumeCurrentBackup();
                BackupallActivtiy.this.queueWaitingItems();
            }
        });
    }

    /**
     * Flips the shared auto-upload switch.
     */
    public void toggleAutoCameraSwitch() {
        // Turning off: below Android 6, or with storage access, this runs
        // setAutoCameraUpload(false); on Android 6 and later without access, the stored toggle is
        // saved as false.
        if (this.autoCameraSwitch.isChecked()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkStorageAccess()) {
                this.autoCameraSwitch.setChecked(false);
                this.autoCameraEnabled = false;
                this.prefsEditor.putBoolean("AutocameraToggleButton", false);
                this.prefsEditor.commit();
            } else {
                Logger.log(BaseActivity.myCon, "onCheckedChanged ----->" + false);
                setAutoCameraUpload(false);
            }
            // The switch ends unchecked in both cases.
            this.autoCameraSwitch.setChecked(false);
            return;
        }
        // Turning on goes through the switch listener, which checks storage access first.
        Logger.log(BaseActivity.myCon, "onCheckedChanged ----->" + true);
        this.autoCameraSwitch.setChecked(true);
    }

    /**
     * Delegates to the framework, which the result handlers call for each permission.
     */
    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {
        return super.shouldShowRequestPermissionRationale(permission);
    }

    // A directory adds each of its top-level files, a single file its own path, to filePaths, and
    // each file's parent folder to backupFolders.
    public void collectBackupFiles(File dir) {
        // Both fields are reset on each call.
        this.externalStorageRoot = new File("" + Environment.getExternalStorageDirectory());
        // Starts as dir and moves to each subfolder walked below.
        this.currentFolder = new File("" + dir);
        if (dir.exists() && dir.isDirectory()) {
            // Accepts visible sub-folders only
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean isVisibleFolder = false;
                    File f = new File(dir, name);
                    try {
                        if (f.isDirectory() && !f.getName().startsWith(".")) {
                            isVisibleFolder = true;
                        }
                    } catch (Exception e) {
                    }
                    return isVisibleFolder;
                }
            };
            // Accepts plain files only
            FilenameFilter FileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File f = new File(dir, name);
                    try {
                        return f.isFile();
                    } catch (Exception e) {
                        return false;
                    }
                }
            };
            // Subfolder and file names are read once and kept in fields for the loops below.
            this.folderNames = dir.list(filter);
            this.fileNames = dir.list(FileFilter);
            String[] fileNames = this.fileNames;
            // fileCount is the number of names listed.
            if (fileNames != null && fileNames.length > 0) {
                this.fileCount = fileNames.length;
                int i = 0;
                while (true) {
                    String[] names = this.fileNames;
                    if (i >= names.length) {
                        break;
                    }
                    File subFile = new File(dir + "/" + names[i]);
                    String path = subFile.getAbsolutePath();
                    // For example, "/x/y/z.jpg" records "/x/y" as its folder.
                    String subPath = path.substring(0, path.lastIndexOf("/"));
                    if (subFile.isFile() && subFile.exists()) {
                        this.filePaths.add(subFile.getAbsolutePath());
                        backupFolders.add(subPath);
                    }
                    i++;
                }
            }
        } else if (dir.exists() && dir.isFile()) {
            // A single file adds itself and its folder.
            this.filePaths.add(dir.getAbsolutePath());
            String path = dir.getAbsolutePath();
            String subPath = path.substring(0, path.lastIndexOf("/"));
            backupFolders.add(subPath);
        }
        // Each visible subfolder name is looked up under backupDirectory and scanned when it is a
        // directory.
        int folderIndex = 0;
        while (true) {
            String[] folders = this.folderNames;
            if (folders != null && folderIndex < folders.length) {
                this.hasSubFolders = true;
                // hasSubFolders is set once any subfolder exists.
                File mf = new File(this.backupDirectory + "/" + this.folderNames[folderIndex]);
                this.currentFolder = mf;
                if (mf.isDirectory()) {
                    scanFolderForFiles(this.currentFolder);
                }
                folderIndex++;
            } else {
                // After the subfolders, secondary storage is scanned too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On Android 4.4 and later, the SECONDARY_STORAGE environment variable names
                    // the card.
                    String strSDcard = System.getenv("SECONDARY_STORAGE");
                    // Only the part before the first ":" is used, so "/a:/b" gives "/a".
                    if (strSDcard != null && strSDcard.contains(":")) {
                        strSDcard = strSDcard.substring(0, strSDcard.indexOf(":"));
                    }
                    if (strSDcard != null) {
                        try {
                            File sdCardDirectory = new File(strSDcard);
                            scanFolderForFiles(sdCardDirectory);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    return;
                }
                // Below API 19 the removable card is found through Environment2, and the scan
                // happens only when its state is "mounted".
                File storageFile = null;
                String sdCard = "";
                try {
                    Environment2.updateDevices();
                    String externalStorageState = Environment2.getSecondaryExternalStorageState();
                    if (!externalStorageState.equalsIgnoreCase("mounted")) {
                        return;
                    }
                    sdCard = Environment2.getSecondaryExternalStorageDirectory().getName();
                } catch (NoSecondaryStorageException e) {
                    e.printStackTrace();
                }
                if (!sdCard.equals("")) {
                    try {
                        storageFile = Environment2.getSecondaryExternalStorageDirectory();
                    } catch (NoSecondaryStorageException e) {
                        e.printStackTrace();
                    }
                }
                File sdCardDirectory = storageFile;
                if (sdCardDirectory != null && sdCardDirectory.isDirectory()) {
                    scanFolderForFiles(sdCardDirectory);
                    return;
                }
                return;
            }
        }
    }

    /**
     * Opens the waiting dialog (type 0) and fetches an upgrade token; onResult closes the dialog
     * and opens the page.
     */
    void startUpgrade() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        String strUserName = prefs.getString("username", null);
        String strPassword = prefs.getString("password", null);
        // Dialog 0 stays up until onResult dismisses it.
        showBackupDialog(0);
        // The task holds this activity as its listener.
        TokenFetchTask task = new TokenFetchTask(getApplicationContext(), this);
        this.backupListener = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");
    }

    /**
     * Builds the login link with the token and opens it through ACTION_VIEW.
     */
    public void openAutoLoginPage(String accessToken) {
        dismissDialogFragment();
        String getuserlocation = AppPreferences.getPreferences().getString("user_location", "");
        String strURL = ("https://www5.backup.example/newbackup/desktop/Auto?token=" + accessToken) + "";
        // The system picks the app that handles the link.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(strURL));
        startActivity(intent);
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generics are erased at runtime, so this cast checks nothing and the compiler treats the
        // throw as unchecked; callers write "throw rethrow(t)".
        throw (T) thrown;
    }
	
	/**
	 * Scans storage for Other Files on a worker thread. It uses the row widgets cached by
	 * updateItemState, so they must be set before it runs.
	 */
	public class OtherFilesScanTask extends AsyncTask<Uri, Void, String> {

		private String result = "";
        private String category;
		private BackupallActivtiy activity;

        /**
         * Keeps the activity and the category name for updateUi.
         */
        private OtherFilesScanTask(BackupallActivtiy activity, String category) {
			this.activity = activity;
			this.category = category;
		}

		/**
		 * Hides the checkbox and shows the spinner while scanning.
		 */
		@Override
		protected void onPreExecute() {
			selectAllCheckBox.setChecked(false);
			checkBoxImage.setEnabled(false);
			selectAllCheckBox.setEnabled(false);
			selectAllCheckBox.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

		}

		/**
		 * Fills filePaths from backupDir. filePaths is only added to, so runs build up until the
		 * list is cleared on deselect.
		 */
		@Override
		protected String doInBackground(Uri... uris) {
			collectBackupFiles(backupDir);
	      	return null;
	    }
	    
	    /**
	     * Hides the spinner, sets the select count to 3 and selects the category.
	     */
	    private void updateUi() {
			if (activity != null) {
				// For Other Files Backup
				progressBar.setVisibility(View.INVISIBLE);

				// Same value as the setSelectSelectAllCount call below.
				pendingCount = 3;

				UtilityBackupAll.setSelectSelectAllCount(3);
				adapter.selection.select(
						Utility.getBackupTypeIndex(category), category);
			}
		}
	
	    /**
	     * Runs on the UI thread once the scan ends: labels, list handover, selection and controls.
	     */
	    @Override
		protected void onPostExecute(String resultString) {
			UtilityBackupAll.settext_Type("OtherFiles", filePaths.size() + "File(s)");
        	// Hands the collected paths to UtilityBackupAll.
        	UtilityBackupAll.setOtherfilesListNew(filePaths);
    	    updateUi();
    	    selectAllCheckBox.setEnabled(true);
    	    checkBoxImage.setEnabled(true);
    	    selectAllCheckBox.setVisibility(View.VISIBLE);
			selectAllCheckBox.setChecked(true);

			updateSelectionButtons();


    	    fileCountText.setText(filePaths.size() + " File(s)");
			fileCountText.setVisibility(View.VISIBLE);
		}
		
	}
}
