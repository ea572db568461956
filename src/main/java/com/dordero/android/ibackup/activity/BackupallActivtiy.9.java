package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.loader.app.LoaderManager;
import com.dordero.android.ibackup.activity.upload.OtherFilesUploadActivity;

import app.backup.AppPreferences;
import app.backup.BackupAllAdapter;
import app.backup.BackupManager;
import app.backup.Logger;
import app.backup.PermissionBaseActivity;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.cursor.DataSourceCursorLoader;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import app.backup.notification.BackupNotificationManager;

import storage.ExternalStorage;
import storage.StorageException;

@SuppressLint({"NewApi"})
public class BackupallActivtiy extends PermissionBaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, TokenFetchTask.ResultListener {
    // These statics are shared by every instance and outlive the activity, so they carry state
    // from one screen to the next.
    public static boolean backupAllEnabled = true;
    public static int currentState;
    // Nothing in collectBackupFiles clears this list; entries build up across calls.
    public static ArrayList<String> backupFolders = new ArrayList<>();
    public static int selectedCount = 0;
    public static boolean isBackupStarted = false;
    public static boolean isBackupInProgress = false;
    String[] folderNames;
    String[] fileNames;
    int selectionIndex;
    SharedPreferences.Editor prefsEditor;
    String currentPath;
    private String selectedCategory;
    private TextView quotaWarningView;
    TypeIdReceiver checkedItemReceiver;
    File currentFolder;
    TokenFetchTask backupListener;
    SwitchCompat autoCameraSwitch;
    BackupAllAdapter adapter;
    private boolean autoUploadEnabled;
    private boolean autoCameraEnabled;
    Boolean isDeleteEnabled;
    Boolean backupRequested;
    boolean hasSubFolders;
    int fileCount;
    private ArrayList<String> filePaths;
    File backupDirectory;
    boolean isLoading;
    ArrayList<String> backupNames;
    DataSourceCursorLoader uploadStatusLoader;
    private Boolean smsDeniedPermanently;
    private Boolean smsGranted;
    private Boolean callLogsDeniedPermanently;
    private Boolean callLogsGranted;
    private Boolean otherPermissionGranted;
    private Boolean otherPermissionDenied;
    private Boolean storageDeniedPermanently;
    private Boolean storageGranted;
    private Boolean mediaDeniedPermanently;
    private Boolean mediaGranted;
    private Boolean contactsDeniedPermanently;
    private Boolean contactsGranted;
    private Boolean isNetworkAvailable;
    private Boolean calendarDeniedPermanently;
    private Boolean calendarGranted;
    private Boolean isConnected;
    private Dialog permissionDialog;
    private String[] backupItemLabels;
    private String pendingResult;
    private DialogFragmentHandler adapterCallback;
    private String[] activeTypes;
    ArrayList<String> pendingTypes;
    boolean isSelectionEnabled;
    private BackupNotificationManager settingsManager;
    final AdapterView.OnItemClickListener itemClickListener;
    File externalStorageRoot;
    File targetFile;
    private BroadcastReceiver networkReceiver;

    // Constant names are matched against plain strings, through valueOf and equalsIgnoreCase, so
    // renaming one breaks those lookups. The first four follow the selection keys 0 to 3 used for
    // the permission grants.
    public enum BackupCategory {
        Contacts,
        Calendar,
        Sms,
        CallLogs,
        Music,
        Photos,
        Videos,
        OtherFiles,
        empty
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        if (i == 102) {
            this.isNetworkAvailable = true;
            HashMap<Integer, String> map = new HashMap<>();
            int length8 = strArr.length;
            for (int i9 = 0; i9 < length8; i9++) {
                // -1 is PackageManager.PERMISSION_DENIED; a single refusal clears the flag for the
                // whole request.
                if (iArr[i9] == -1) {
                    this.isNetworkAvailable = false;
                    break;
                }
            }
            ArrayList arrayList = new ArrayList();
            int i10 = 0;
            while (true) {
                String[] strArr2 = this.activeTypes;
                if (i10 >= strArr2.length) {
                    break;
                }
                arrayList.add(strArr2[i10]);
                i10++;
            }
            ArrayList arrayList2 = new ArrayList();
            for (int i11 = 0; i11 < strArr.length; i11++) {
                arrayList2.add(strArr[i11]);
            }
            // The list ends up as every active permission not asked in this request plus the ones
            // granted now. Example: eight active types, a request for READ_SMS and READ_CALL_LOG,
            // SMS granted and call log refused, leaves the six untouched types plus READ_SMS.
            arrayList.removeAll(arrayList2);
            for (int i12 = 0; i12 < strArr.length; i12++) {
                if (iArr[i12] != -1) {
                    arrayList.add(strArr[i12]);
                }
            }
            // Permissions that were refused for good are collected for the explanation dialog
            for (String str : this.activeTypes) {
                this.isSelectionEnabled = shouldShowRequestPermissionRationale(str);
                if (!this.isSelectionEnabled && !arrayList.contains(str)) {
                    this.pendingTypes.add(str);
                }
            }
            if (this.pendingTypes != null && this.pendingTypes.size() > 0) {
                showDeniedPermissionsDialog(this.pendingTypes);
            }
            // With all-files access granted on Android 11 and later, keys 4 to 7 are marked even
            // though no storage permission appears in the list.
            if (Build.VERSION.SDK_INT >= 30 && isManageStorageGranted()) {
                map.put(7, "");
                map.put(4, "");
                map.put(5, "");
                map.put(6, "");
            }
            // Keys: 0 contacts, 1 calendar, 2 SMS, 3 call log, 4 to 7 storage. Only READ_CALL_LOG
            // marks key 3 here; WRITE_CALL_LOG marks nothing.
            for (int i13 = 0; i13 < arrayList.size(); i13++) {
                if (!arrayList.get(i13).equals("android.permission.READ_EXTERNAL_STORAGE") && !arrayList.get(i13).equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    if (!arrayList.get(i13).equals("android.permission.READ_CONTACTS") && !arrayList.get(i13).equals("android.permission.WRITE_CONTACTS")) {
                        if (!arrayList.get(i13).equals("android.permission.READ_CALENDAR") && !arrayList.get(i13).equals("android.permission.WRITE_CALENDAR")) {
                            if (arrayList.get(i13).equals("android.permission.READ_CALL_LOG")) {
                                map.put(3, "");
                            } else if (arrayList.get(i13).equals("android.permission.READ_SMS")) {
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
            refreshSelectionState(map);
            return;
        }
        if (i == 103) {
            this.isConnected = true;
            HashMap<Integer, String> map2 = new HashMap<>();
            int length9 = strArr.length;
            for (int i14 = 0; i14 < length9; i14++) {
                if (iArr[i14] == -1) {
                    this.isConnected = false;
                    break;
                }
            }
            ArrayList arrayList3 = new ArrayList();
            int i15 = 0;
            while (true) {
                String[] strArr3 = this.activeTypes;
                if (i15 >= strArr3.length) {
                    break;
                }
                arrayList3.add(strArr3[i15]);
                i15++;
            }
            ArrayList arrayList4 = new ArrayList();
            for (int i16 = 0; i16 < strArr.length; i16++) {
                arrayList4.add(strArr[i16]);
            }
            arrayList3.removeAll(arrayList4);
            for (int i17 = 0; i17 < strArr.length; i17++) {
                if (iArr[i17] != -1) {
                    arrayList3.add(strArr[i17]);
                }
            }
            for (String str2 : this.activeTypes) {
                this.isSelectionEnabled = shouldShowRequestPermissionRationale(str2);
                if (!this.isSelectionEnabled && !arrayList3.contains(str2)) {
                    this.pendingTypes.add(str2);
                }
            }
            if (this.pendingTypes != null && this.pendingTypes.size() > 0) {
                showDeniedPermissionsDialog(this.pendingTypes);
            }
            if (Build.VERSION.SDK_INT >= 30 && isManageStorageGranted()) {
                map2.put(7, "");
                map2.put(4, "");
                map2.put(5, "");
                map2.put(6, "");
            }
            for (int i18 = 0; i18 < arrayList3.size(); i18++) {
                if (!arrayList3.get(i18).equals("android.permission.READ_EXTERNAL_STORAGE") && !arrayList3.get(i18).equals("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    if (!arrayList3.get(i18).equals("android.permission.READ_CONTACTS") && !arrayList3.get(i18).equals("android.permission.WRITE_CONTACTS")) {
                        if (!arrayList3.get(i18).equals("android.permission.READ_CALENDAR") && !arrayList3.get(i18).equals("android.permission.WRITE_CALENDAR")) {
                            // Here either READ_CALL_LOG or WRITE_CALL_LOG marks key 3.
                            if (!arrayList3.get(i18).equals("android.permission.READ_CALL_LOG") && !arrayList3.get(i18).equals("android.permission.WRITE_CALL_LOG")) {
                                if (arrayList3.get(i18).equals("android.permission.READ_SMS")) {
                                    map2.put(2, "");
                                }
                            } else {
                                map2.put(3, "");
                            }
                        } else {
                            map2.put(1, "");
                        }
                    } else {
                        map2.put(0, "");
                    }
                } else {
                    // In this branch storage marks keys 4 to 6 only; key 7 is marked solely
                    // through all-files access above.
                    map2.put(4, "");
                    map2.put(5, "");
                    map2.put(6, "");
                }
            }
            // After this, backup-all is switched off for the whole process, since the flag is
            // static.
            updateSelectionCounts(map2);
            backupAllEnabled = false;
            this.isLoading = false;
            return;
        }
        if (i == 117) {
            // Each result overwrites the flag, so it ends up reflecting the last permission in the
            // array. The permanent-denial flag stays set once any permission is refused for good.
            this.storageGranted = true;
            int length5 = strArr.length;
            for (int i6 = 0; i6 < length5; i6++) {
                String permission5 = strArr[i6];
                if (iArr[i6] == -1) {
                    this.storageGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission5)) {
                        this.storageDeniedPermanently = true;
                    }
                } else {
                    this.storageGranted = true;
                }
            }
            // The camera switch takes priority; a pending backup-all runs only when the switch was
            // not the reason for the request.
            if (this.storageGranted && this.autoUploadEnabled) {
                Logger.log(BaseActivity.myCon, "onCheckedChanged ----->" + this.autoUploadEnabled);
                this.autoCameraSwitch.setChecked(true);
            } else if (this.storageGranted && this.backupRequested) {
                // Earlier other-file picks and queued uploads are dropped so the backup-all run
                // starts from an empty selection.
                clearOtherFileSelections();
                backupAllItems();
            }
            return;
        }
        if (i == 120) {
            this.mediaGranted = true;
            int length6 = strArr.length;
            for (int i7 = 0; i7 < length6; i7++) {
                String permission6 = strArr[i7];
                if (iArr[i7] == -1) {
                    this.mediaGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission6)) {
                        this.mediaDeniedPermanently = true;
                    }
                } else {
                    this.mediaGranted = true;
                }
            }
            // Routes by category name, compared case-insensitively. Any other category is ignored.
            if (this.mediaGranted) {
                if (this.selectedCategory.equalsIgnoreCase("Music")) {
                    selectCategory(this.selectedCategory);
                } else if (this.selectedCategory.equalsIgnoreCase("Photos") || this.selectedCategory.equalsIgnoreCase("Videos")) {
                    toggleCategory(this.selectedCategory);
                } else if (this.selectedCategory.equalsIgnoreCase("OtherFiles")) {
                    selectCategoryFromView(null, this.selectedCategory);
                }
            }
            return;
        }
        if (i == 105) {
            this.contactsGranted = true;
            int length = strArr.length;
            for (int i2 = 0; i2 < length; i2++) {
                String permission = strArr[i2];
                // Unlike the other handlers there is no else branch, so any refusal keeps
                // contactsGranted false.
                if (iArr[i2] == -1) {
                    this.contactsGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        this.contactsDeniedPermanently = true;
                    }
                }
            }
            if (this.contactsGranted) {
                // Index 0 of backupNames is paired with selection key "0"; calendar, SMS and call
                // log use 1, 2 and 3 in the same way.
                selectedCount++;
                this.adapter.selection.select("0", this.backupNames.get(0));
                this.adapter.notifyDataSetChanged();
                updateSelectionButtons();
            }
            return;
        }
        if (i == 106) {
            this.calendarGranted = true;
            int length2 = strArr.length;
            for (int i3 = 0; i3 < length2; i3++) {
                String permission2 = strArr[i3];
                if (iArr[i3] == -1) {
                    this.calendarGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission2)) {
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
        if (i == 107) {
            this.smsGranted = true;
            int length3 = strArr.length;
            for (int i4 = 0; i4 < length3; i4++) {
                String permission3 = strArr[i4];
                if (iArr[i4] == -1) {
                    this.smsGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission3)) {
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
        if (i == 108) {
            this.callLogsGranted = true;
            int length4 = strArr.length;
            for (int i5 = 0; i5 < length4; i5++) {
                String permission4 = strArr[i5];
                if (iArr[i5] == -1) {
                    this.callLogsGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission4)) {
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
        if (i == 109) {
            this.mediaGranted = true;
            int length7 = strArr.length;
            for (int i8 = 0; i8 < length7; i8++) {
                String permission7 = strArr[i8];
                if (iArr[i8] == -1) {
                    this.mediaGranted = false;
                    if (!shouldShowRequestPermissionRationale(permission7)) {
                        this.mediaDeniedPermanently = true;
                    }
                } else {
                    this.mediaGranted = true;
                }
            }
            if (this.mediaGranted) {
                // backupNames.get(selectionIndex) must spell an enum constant exactly, or valueOf
                // throws IllegalArgumentException.
                switch (BackupCategory.valueOf(this.backupNames.get(this.selectionIndex))) {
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

    @Override
    protected void onResume() {
        super.onResume();
        // When the integrity check fails, all eight categories are dropped from backup-all before
        // the screen reloads.
        if (!Utility.checkDeviceIntegrity(this)) {
            BackupManager.removeFromBackupAll(BaseActivity.myCon, "Contacts");
            BackupManager.removeFromBackupAll(BaseActivity.myCon, "Calendar");
            BackupManager.removeFromBackupAll(BaseActivity.myCon, "Sms");
            BackupManager.removeFromBackupAll(BaseActivity.myCon, "CallLogs");
            BackupManager.removeFromBackupAll(BaseActivity.myCon, "Photos");
            BackupManager.removeFromBackupAll(BaseActivity.myCon, "Videos");
            BackupManager.removeFromBackupAll(BaseActivity.myCon, "Music");
            BackupManager.removeFromBackupAll(BaseActivity.myCon, "OtherFiles");
        }
        Runnable r0 = new Runnable() {
            @Override
            public void run() {
                BackupallActivtiy.this.reloadInBackground();
            }
        };
        // Reloading runs off the UI thread; reloadInBackground posts its view updates back to it.
        new Thread(r0).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From Android 11 on, all-files access replaces the storage read/write permissions
        if (Build.VERSION.SDK_INT < 30) {
            // activeTypes must be set before checkPermissions, because the result handlers walk
            // this array.
            this.activeTypes = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                    "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
                    "android.permission.READ_SMS", "android.permission.READ_CALL_LOG",
                    "android.permission.WRITE_CALL_LOG"};
        } else {
            this.activeTypes = new String[]{"android.permission.MANAGE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
                    "android.permission.WRITE_CONTACTS", "android.permission.READ_CALENDAR",
                    "android.permission.WRITE_CALENDAR", "android.permission.READ_SMS",
                    "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG"};
        }
        try {
            checkPermissions();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void clearOtherFileSelections() {
        // These selections are static and shared with OtherFilesUploadActivity and BackupManager,
        // so clearing them here affects those screens too.
        OtherFilesUploadActivity.uploadSelected.clear();
        OtherFilesUploadActivity.pendingSelected.clear();
        OtherFilesUploadActivity.backupAllSelected.clear();
        OtherFilesUploadActivity.pendingUploadPaths.clear();
        BackupManager.clearUploadQueue();
        BackupManager.clearUploadSelection();
    }

    public void reloadInBackground() {
        // Runs on the background thread; only the steps below touch the UI.
        markScheduleFinished();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BackupallActivtiy.this.updateSelectionButtons();
                BackupallActivtiy.this.resumeCurrentBackup();
                BackupallActivtiy.this.queueWaitingItems();
            }
        });
    }

    public void toggleAutoCameraSwitch() {
        // Acts as a toggle: a checked switch always ends unchecked, and an unchecked one is turned
        // on.
        if (this.autoCameraSwitch.isChecked()) {
            // Without storage access on API 23 or later, the stored preference is also reset;
            // commit writes it synchronously.
            if (Build.VERSION.SDK_INT >= 23 && !checkStorageAccess()) {
                this.autoCameraSwitch.setChecked(false);
                this.autoCameraEnabled = false;
                this.prefsEditor.putBoolean("AutocameraToggleButton", false);
                this.prefsEditor.commit();
            } else {
                Logger.log(BaseActivity.myCon, "onCheckedChanged ----->" + false);
                setAutoCameraUpload(false);
            }
            this.autoCameraSwitch.setChecked(false);
            return;
        }
        Logger.log(BaseActivity.myCon, "onCheckedChanged ----->" + true);
        this.autoCameraSwitch.setChecked(true);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permission) {
        return super.shouldShowRequestPermissionRationale(permission);
    }

    // filePaths must be non-null before the call. A directory adds each of its top-level files as
    // a full path. A single file adds its own path to filePaths and its parent folder to
    // backupFolders.
    public void collectBackupFiles(File dir) {
        this.externalStorageRoot = new File("" + Environment.getExternalStorageDirectory());
        this.currentFolder = new File("" + dir);
        if (dir.exists() && dir.isDirectory()) {
            // Accepts visible sub-folders only
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir2, String name) {
                    boolean isVisibleFolder = false;
                    File f = new File(dir2, name);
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
                public boolean accept(File dir2, String name) {
                    File f = new File(dir2, name);
                    try {
                        return f.isFile();
                    } catch (Exception e) {
                        return false;
                    }
                }
            };
            // list returns null when the directory cannot be read; both null and empty skip the
            // file loop.
            this.folderNames = dir.list(filter);
            this.fileNames = dir.list(FileFilter);
            String[] strArr = this.fileNames;
            if (strArr != null && strArr.length > 0) {
                this.fileCount = strArr.length;
                int i = 0;
                while (true) {
                    String[] strArr2 = this.fileNames;
                    if (i >= strArr2.length) {
                        break;
                    }
                    File subFile = new File(dir + "/" + strArr2[i]);
                    String path = subFile.getAbsolutePath();
                    String subPath = path.substring(0, path.lastIndexOf("/"));
                    if (subFile.isFile() && subFile.exists()) {
                        this.filePaths.add(subFile.getAbsolutePath());
                        backupFolders.add(subFile.getAbsolutePath());
                    }
                    i++;
                }
            }
        } else if (dir.exists() && dir.isFile()) {
            this.filePaths.add(dir.getAbsolutePath());
            String path2 = dir.getAbsolutePath();
            String subPath2 = path2.substring(0, path2.lastIndexOf("/"));
            backupFolders.add(subPath2);
        }
        int i2 = 0;
        while (true) {
            String[] strArr3 = this.folderNames;
            if (strArr3 != null && i2 < strArr3.length) {
                // Set only when at least one visible sub-folder exists.
                this.hasSubFolders = true;
                // Folder names are read from dir but resolved against backupDirectory, so the two
                // should name the same folder.
                File mf = new File(this.backupDirectory + "/" + this.folderNames[i2]);
                this.currentFolder = mf;
                if (mf.isDirectory()) {
                    scanFolderForFiles(this.currentFolder);
                }
                i2++;
            } else {
                if (Build.VERSION.SDK_INT >= 19) {
                    // SECONDARY_STORAGE may hold several paths separated by ':'; only the first is
                    // scanned. Example: "/storage/sdcard1:/storage/usb" becomes
                    // "/storage/sdcard1".
                    String strSDcard = System.getenv("SECONDARY_STORAGE");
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
                // Below API 19 the removable card is found through ExternalStorage, and the scan
                // happens only when its state is "mounted".
                File storageFile = null;
                String sdCard = "";
                try {
                    ExternalStorage.refresh();
                    String externalStorageState = ExternalStorage.getState();
                    if (!externalStorageState.equalsIgnoreCase("mounted")) {
                        return;
                    }
                    sdCard = ExternalStorage.getDirectory().getName();
                } catch (StorageException e2) {
                    e2.printStackTrace();
                }
                // The directory is fetched only after its name was read, so a lookup that failed
                // above skips the scan.
                if (!sdCard.equals("")) {
                    try {
                        storageFile = ExternalStorage.getDirectory();
                    } catch (StorageException e3) {
                        e3.printStackTrace();
                    }
                }
                File sdCardDirectory2 = storageFile;
                if (sdCardDirectory2 != null && sdCardDirectory2.isDirectory()) {
                    scanFolderForFiles(sdCardDirectory2);
                    return;
                }
                return;
            }
        }
    }

    void startUpgrade() {
        SharedPreferences prefs = AppPreferences.get();
        String strUserName = prefs.getString("username", null);
        String strPassword = prefs.getString("password", null);
        // Progress is shown first; the token arrives later through the ResultListener callback.
        showProgress(0);
        TokenFetchTask task = new TokenFetchTask(getApplicationContext(), this);
        this.backupListener = task;
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");
    }

    public void openAutoLoginPage(String accessToken) {
        // The open dialog is dismissed before the page is opened in whichever app handles VIEW.
        dismissDialogFragment();
        String getuserlocation = AppPreferences.get().getString("user_location", "");
        String strURL = ("https://www5.backup.example/newbackup/desktop/Auto?token=" + accessToken) + "";
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(strURL));
        startActivity(intent);
    }

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Loads photos or videos on a worker thread, chosen by uploadType compared case-insensitively.
    // Any other type does nothing, and the result is always null.
    public class MediaUploadTask extends AsyncTask<Uri, Void, String> {
        private String uploadType;
        private BackupallActivtiy activity;
        private String statusText = "";

        private MediaUploadTask(BackupallActivtiy parentActivity, String uploadType) {
            this.activity = parentActivity;
            this.uploadType = uploadType;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Uri... fileUris) {
            if (uploadType.equalsIgnoreCase("Photos")) {
                BackupallActivtiy.this.loadPhotos();
                return null;
            } else if (uploadType.equalsIgnoreCase("Videos")) {
                BackupallActivtiy.this.loadVideos();
                return null;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String str) {
        }
    }

    public class ScheduleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.getSharedPreferences(Utility.getPreferenceName(context), 0);
            AppPreferences.get().getString("schedulestatus", "");
        }
    }
}
