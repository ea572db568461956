/*
 * Lets the user browse device storage and tick folders or non-media files, then queues them for
 * upload to the intent's remote folder or, in backup-all mode, hands them back as upload-table
 * rows. onCreate reads the extras, restores selections and calls initStorageView, which shows a
 * two-entry storage chooser or a listing that loadFileList builds on a worker thread and binds via
 * refreshHandler. Row taps navigate through itemClickListener; checkbox-area taps start SelectTask
 * or DeselectTask, which walk a folder tree into or out of selectedPaths. getView rebuilds check
 * marks from four static path lists. The network methods reconcile server XML replies with local
 * checksum records before queueing.
 */
package com.dordero.android.ibackup.activity.upload;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.BaseActivity;
import com.dordero.android.ibackup.activity.DialogFragmentHandler;
import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;

import app.backup.AppPreferences;
import app.backup.BackupManager;
import app.backup.ThumbnailChecksum;
import com.dordero.android.ibackup.activity.util.HashMapEntitiy;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

import com.dordero.android.ibackup.activity.database.DbUploadInfo;

import androidx.core.os.EnvironmentCompat;

import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * HandlerLeak is suppressed for the anonymous Handler fields below, which keep a reference to this
 * activity while their messages wait in the queue.
 */
@SuppressLint({"NewApi", "HandlerLeak"})
public class OtherFilesUploadActivity extends BaseActivity implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    // False from the moment an Upload or Done tap starts queueing until a row selection, back
    // navigation, onCreate in plain mode or resetIdle sets it true again. Static, so it outlives
    // this instance, and volatile because SelectTask reads it on a worker thread. While it is
    // false, row taps also record their paths in deferredPaths for processPendingSelection.
    static volatile boolean idle = true;
    // Check-mark state shared by every instance. getView reads backupAllSelected and
    // pendingSelected in backup-all mode and uploadSelected and pendingUploadPaths otherwise. They
    // hold absolute paths of ticked rows, whole folders included, not the expanded file list,
    // which lives in selectedPaths.
    public static ArrayList<String> backupAllSelected = new ArrayList<String>();
    public static ArrayList<String> uploadSelected = new ArrayList<String>();
    public static ArrayList<String> pendingSelected = new ArrayList<String>();
    public static ArrayList<String> pendingUploadPaths = new ArrayList<String>();
    public static HashMap<Integer, String> typeNames = new HashMap<Integer, String>();
    // Rows currently shown. loadFileList's worker, showRootItems and showFolderItems replace it;
    // bindAdapter hands the array to a new FileAdapter, while refreshListView only notifies, so a
    // replaced array appears only after bindAdapter runs.
    FileItem[] items;
    String[] folderNames;
    String[] fileNames;
    private String clickedName;
    private ListView listView;
    private Toolbar toolbar;
    private ArrayList<String> navigationNames;
    String externalPath;
    FileAdapter adapter;
    File currentDir;
    ViewHolder viewHolder;
    // Holds the code this activity last passed to UtilityBackupAll.setSelectSelectAllCount from a
    // row tap or the Done button: 3 after a deselect while not every row was pending, 5 after a
    // select that leaves some row unpending, 6 on Done after such a deselect.
    public int mode = 0;
    String storageTitle = null;
    // Set on SelectTask's worker when queueSelectedFiles queued nothing; onPostExecute reads it on
    // the UI thread, shows the already-uploaded toast and resets it. Volatile for that handoff
    // between threads.
    volatile boolean alreadyUploaded = false;
    // Cleared by setItemLabel when it labels the storage-card row at the top level; back
    // navigation sets it true again.
    private boolean isTopLevel = true;
    // True while the storage chooser may be on screen, so a tap on a row named like the storage
    // card or the primary storage folder opens that volume's real path instead of a child of
    // currentFolder. The first such tap clears it; back navigation restores it.
    private boolean isRootPending = true;
    private String uploadQuery = "SELECT * FROM uploadinfo WHERE (uploadstatus=0 OR uploadstatus=2)";
    UploadSQLiteCursorLoader cursorLoader = null;
    // Selection and order for onCreateLoader: upload rows with status 0 or 2, photo rows first,
    // then higher status, then by _id.
    String selectionQuery = "uploadstatus=0 OR uploadstatus=2";
    String sortOrder = "isphoto DESC, uploadstatus DESC,_id";
    // Name of the storage-card entry, compared with row names. initStorageView takes it from
    // Environment2's secondary storage folder name, empty when there is none; on KitKat and later
    // itemClickListener replaces it with the last segment of externalPath, e.g. "sdcard1" for
    // "/storage/sdcard1".
    String sdCardName = "";
    // Set when a deselect happens while not every row is pending; the next Done tap turns it into
    // code 6 and clears it.
    private boolean backupRequested = false;
    ViewHolder holder = null;
    String[] subdirNames = null;
    ProgressBar progressBar = null;
    boolean isScanning = false;
    boolean loaded = false;
    String storageLabel = null;
    // Absolute paths of the individual files to queue. SelectTask and DeselectTask fill and prune
    // it through scanFolder and unselectRecursively, and the queue methods iterate it. onCreate
    // may replace it with a list held by UtilityBackupAll.
    ArrayList<String> selectedPaths = new ArrayList<String>();
    // True while the backup-all worker queues rows; dismissDialog returns early meanwhile, so no
    // other caller can close the progress dialog before countHandler does.
    boolean busy = false;
    ArrayList<String> pendingPaths = new ArrayList<String>();
    // Paths tapped while idle was false, in tap order; processPendingSelection and the cancel
    // button replay them.
    ArrayList<String> deferredPaths = new ArrayList<String>();
    long totalSize = 0;
    boolean isAtStorageRoot = false;
    boolean hasParent = false;
    boolean storageChecked = true;
    boolean initialized = true;
    boolean storageReady = true;
    int pendingCount = 0;
    boolean atSdCardRoot = true;
    int pendingIndex = 0;
    int offset = 0;
    String rootName = "";
    // Names of folders entered, one per directory tap. Back pops the last one and strips it from
    // currentFolder with removeLastFolder; an empty stack means back leaves the screen.
    ArrayList<String> dirHistory = new ArrayList<String>();
    ArrayList<String> visitedDirs = new ArrayList<String>();
    ArrayList<FileItem> itemList = new ArrayList<FileItem>();
    String internalPath = "";
    private String serverUrl = "https://app.service.example";
    private ProgressDialog progressDialog = null;
    String[] pendingFolderNames = null;
    // Folder that loadFileList lists and that child row names are resolved against. showRootItems
    // and showFolderItems set it to the parent of primary storage while the chooser is shown.
    private File currentFolder = new File("" + Environment.getExternalStorageDirectory());
    private File parentFolder = new File("" + Environment.getExternalStorageDirectory());
    File rootFolder = new File("" + Environment.getExternalStorageDirectory());
    String lastFolderName = null;
    private Button uploadButton = null;
    private TextView emptyView = null;
    private TextView noFilesView = null;
    private Button cancelButton = null;
    private String driveRootPath = null;
    private String driveName = null;
    // "backupall" selects backup-all mode (Done button, backup-all lists, countHandler result);
    // anything else is plain upload mode. Set from the launchedFrom extra, "" when absent.
    // SelectTask's queueing branch runs only when it equals "".
    String launchedFrom = "";
    CheckBox selectAllBox = null;

    // Handles a tap outside a row's checkbox area: opens a folder or toggles a file's selection.
    // The row's checkbox is found by the position tag getView gives it.
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
            clickedName = items[position].name;
            // Every tapped name is pushed here, file or folder; navigateUp pops the last entry and
            // shows the one before it as the title.
            navigationNames.add(clickedName);
            CheckBox box = (CheckBox) row.findViewWithTag("" + position);
            int sdkInt = Build.VERSION.SDK_INT;
            // From KitKat on, the storage-card entry's name is the last path segment of
            // externalPath, which loadStorageRoot found via getStoragePaths.
            if (sdkInt >= Build.VERSION_CODES.KITKAT) {
                if (externalPath != null) {
                    sdCardName = externalPath.substring(externalPath.lastIndexOf("/") + 1);
                }
            }
            File selected;
            // Chooser case: the tapped row is the storage-card entry. Its real path comes from
            // Environment2 after updateDevices refreshes the device list; a missing secondary
            // storage leaves extPath null.
            if (sdkInt >= Build.VERSION_CODES.HONEYCOMB && isRootPending && sdCardName.equals(clickedName)) {
                Environment2.updateDevices();
                String extPath;
                try {
                    extPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                } catch (NoSecondaryStorageException e) {
                    e.printStackTrace();
                    extPath = null;
                }
                // Before KitKat, a secondary path that does not exist on disk stops navigation
                // with a toast. SECONDARY_STORAGE may list several paths joined by ':'; only the
                // first is probed, and whether a file named abc exists under it picks the
                // permission message or the mount message.
                if (extPath != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    if (!new File(extPath).exists()) {
                        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
                        Toast toast;
                        if (secondaryStorage != null) {
                            String sdRoot = secondaryStorage.contains(":")
                                    ? secondaryStorage.substring(0, secondaryStorage.indexOf(":")) : secondaryStorage;
                            if (!new File(sdRoot + "/abc").exists()) {
                                toast = Toast.makeText(getApplicationContext(),
                                        "No Read/Write permission to SDCard", Toast.LENGTH_SHORT);
                            } else {
                                toast = Toast.makeText(getApplicationContext(), "Mount the SDCard",
                                        Toast.LENGTH_SHORT);
                            }
                        } else {
                            toast = Toast.makeText(getApplicationContext(), "Mount the SDCard", Toast.LENGTH_SHORT);
                        }
                        toast.show();
                        return;
                    }
                } else {
                    // On KitKat and later, or when Environment2 found nothing, the card path from
                    // getStoragePaths is used.
                    extPath = externalPath;
                }
                storageReady = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    selected = new File(externalPath);
                } else {
                    selected = currentFolder;
                }
                if (!selected.equals(extPath)) {
                    selected = new File("" + extPath);
                }
                isRootPending = false;
            } else if (sdkInt >= Build.VERSION_CODES.HONEYCOMB && isRootPending && rootName.equals(clickedName)) {
                isRootPending = false;
                selected = new File("" + Environment.getExternalStorageDirectory());
                storageReady = false;
            } else {
                storageReady = false;
                // Ordinary case: the tapped name is a child of currentFolder.
                selected = new File(String.valueOf(currentFolder) + "/" + clickedName);
            }

            // Entering a folder resets the per-level state and picks a title: the secondary
            // storage path or externalPath shows "External Storage", primary storage shows
            // "Internal Storage", any other folder its own name, and a folder directly under the
            // file system root the chooser title storageTitle.
            if (selected.isDirectory()) {
                parentFolder = selected;
                dirHistory.add(clickedName);
                folderNames = null;
                currentFolder = new File("" + selected);
                isAtStorageRoot = false;
                atSdCardRoot = false;
                hasParent = false;
                visitedDirs.clear();
                // internalPath is refreshed from Environment2 here; when there is no secondary
                // storage it keeps its last value.
                try {
                    internalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                } catch (NoSecondaryStorageException e) {
                    e.printStackTrace();
                }
                String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                if (!currentFolder.getParentFile().getName().equals("")) {
                    if (!selected.getAbsolutePath().equalsIgnoreCase(internalPath)) {
                        if (selected.getAbsolutePath().equalsIgnoreCase(extPath)) {
                            toolbar.setTitle("Internal Storage");
                        } else if (!selected.getAbsolutePath().equalsIgnoreCase(externalPath)) {
                            toolbar.setTitle(clickedName);
                        } else {
                            toolbar.setTitle("External Storage");
                        }
                    } else {
                        toolbar.setTitle("External Storage");
                    }
                } else {
                    toolbar.setTitle(storageTitle);
                }
                // loadFileList fills items on a worker thread, so the adapter still holds the
                // previous listing when the lines below run.
                Thread listing = loadFileList();
                adapter.notifyDataSetChanged();
                // When idle, or when every row was pending, the opened folder's checkbox decides
                // the children. Checked waits for the new listing and adds each of its rows to
                // pendingSelected, and unchecked clears pendingSelected.
                if (idle || pendingSelected.size() == adapter.getCount()) {
                    if (box.isChecked()) {
                        try {
                            listing.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        int len = items.length;
                        for (int i = 0; i < len; i++) {
                            String selectedName = items[i].name;
                            File f = new File(String.valueOf(currentFolder) + "/" + selectedName);
                            pendingSelected.add(f.getAbsolutePath());
                        }
                    } else {
                        pendingSelected.clear();
                    }
                }
                // Code 4 from UtilityBackupAll.getforCheckUnchek empties pendingSelected again
                // after the fill above, as onCreate also does for that code, and redraws.
                refreshListView();
                if (UtilityBackupAll.getforCheckUnchek() == 4) {
                    pendingSelected.clear();
                    refreshListView();
                }
            }

            // A file row toggles its own checkbox and adds or removes its path in selectedPaths
            // and all four static lists at once, so getView shows the same state after the next
            // rebind. The upload button is enabled while selectedPaths is non-empty; this branch
            // does not disable it.
            if (selected.isFile() && selected.exists()) {
                if (box.isChecked()) {
                    box.setChecked(false);
                    selectedPaths.remove(selected.getAbsolutePath());
                    backupAllSelected.remove(selected.getAbsolutePath());
                    uploadSelected.remove(selected.getAbsolutePath());
                    pendingSelected.remove(selected.getAbsolutePath());
                    pendingUploadPaths.remove(selected.getAbsolutePath());
                } else {
                    box.setChecked(true);
                    selectedPaths.add(selected.getAbsolutePath());
                    backupAllSelected.add(selected.getAbsolutePath());
                    pendingSelected.add(selected.getAbsolutePath());
                    uploadSelected.add(selected.getAbsolutePath());
                    pendingUploadPaths.add(selected.getAbsolutePath());
                    uploadButton.setEnabled(true);
                }
                if (selectedPaths.size() > 0) {
                    uploadButton.setEnabled(true);
                }
            } else {
                if (storageReady) {
                    Toast.makeText(getApplicationContext(), "Mount the SDCard", Toast.LENGTH_SHORT).show();
                    isRootPending = true;
                }
            }
        }
    };

    boolean firstLoad = true;

    // Created on the UI thread with that thread's looper, so loadFileList's worker posts here to
    // bind the new items and close the progress dialog on the UI thread.
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            bindAdapter();
            dismissDialog();
        }
    };

    Handler closeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissDialog();
            resetAndFinish();
        }
    };

    // Receives the backup-all worker's finish message on the UI thread. It counts queued rows
    // through Utility.getUploadCursor with the same "3","3" arguments the worker gave
    // delete_loader. With rows, it stores a count label for the backup-all screen, saves typeID 7
    // in the result intent and preferences and returns result code 199; with none it only toasts.
    // Either way the shared list is cleared and the activity finishes.
    public Handler countHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissDialog();
            Cursor cursor = Utility.getUploadCursor(getApplicationContext(), "3", "3");
            if (cursor.getCount() > 0) {
                UtilityBackupAll.settext_Type("OtherFiles", cursor.getCount() + " File(s)");
                Intent intent = new Intent(getApplicationContext(), BackupallActivtiy.class);
                intent.putExtra("listSize", cursor.getCount());
                intent.putExtra("typeID", String.valueOf(7));
                SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
                editor.putString("typeID_OtherFiles", String.valueOf(7));
                editor.apply();
                setResult(199, intent);
                finish();
            } else if (cursor.getCount() == 0) {
                Toast.makeText(getApplicationContext(), "File(s) selected have already been uploaded",
                        Toast.LENGTH_SHORT).show();
            }
            cursor.close();
            UtilityBackupAll.clearOtherfilesList_withpath();
            finish();
        }
    };

    // Posts the url-encoded credentials, private key and folder path to postUrl and returns the
    // reply body, unzipped on the fly when the server reports Content-Encoding gzip. The caller
    // reads and closes the stream. Every IOException, including the one raised for a failed
    // certificate setup inside the try, leaves as a new IOException reading "No Internet
    // Connection".
    private InputStream requestBrowseFolder(String postUrl, String uId, String pwd, String pvtKey,
            String customerPath) throws IOException {
        try {
            String data = "uid=" + URLEncoder.encode(uId, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")
                    + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8") + "&p="
                    + URLEncoder.encode(customerPath, "UTF-8");
            // The socket factory from Utility.createPingSocketFactory has to be set before the
            // connection opens, which getOutputStream below triggers.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(postUrl).openConnection();
            try {
                connection.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
                    | KeyManagementException e) {
                throw new IOException(getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // gzip is only requested, so the reply is wrapped in GZIPInputStream just when the
            // server actually reports that encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Writing the body and closing the stream sends the POST; getInputStream then waits
            // for the response and throws an IOException for error statuses.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(data);
            outputStream.flush();
            outputStream.close();
            InputStream httpRespStream = connection.getInputStream();
            String contentEncoding = connection.getContentEncoding();
            return contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")
                    ? new GZIPInputStream(httpRespStream) : httpRespStream;
        } catch (ClientProtocolException cpe) {
            throw new ClientProtocolException("No Internet Connection");
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }
    }

    // Static request for syncMd5Tree: posts uid, pwd, the folder path and the client's record
    // count, adding pvtkey only when non-empty, with a User-Agent carrying the app version. Being
    // static, it takes its context from myCon. No Content-Type header is set. A
    // ClientProtocolException keeps its message; every other IOException, the certificate one
    // included, becomes "No Internet Connection".
    private static InputStream requestMd5Tree(String postUrl, String uId, String pwd, String customerPath,
            String pvtKey, String countStr) throws IOException {
        try {
            String data = "uid=" + URLEncoder.encode(uId, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")
                    + "&p=" + URLEncoder.encode(customerPath, "UTF-8") + "&client_md5_count="
                    + URLEncoder.encode(countStr, "UTF-8");
            if (pvtKey.length() > 0) {
                data = data + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
            }
            HttpsURLConnection connection = (HttpsURLConnection) new URL(postUrl).openConnection();
            try {
                connection.setSSLSocketFactory(Utility.createPingSocketFactory(myCon.getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
                    | KeyManagementException e) {
                throw new IOException(myCon.getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "IBackup-Android(" + Utility.getVersionName(myCon) + ")");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(data);
            outputStream.flush();
            outputStream.close();
            InputStream httpRespStream = connection.getInputStream();
            String contentEncoding = connection.getContentEncoding();
            return contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")
                    ? new GZIPInputStream(httpRespStream) : httpRespStream;
        } catch (ClientProtocolException cpe) {
            throw new ClientProtocolException(cpe.getMessage());
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }
    }

    // Same request shape as requestBrowseFolder, sending the credentials, folder path p and
    // searchkey; no private key is sent.
    private InputStream requestSearchFiles(String postUrl, String uId, String pwd, String restype,
            String searchKey, String customerPath) throws IOException {
        try {
            String data = "uid=" + URLEncoder.encode(uId, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")
                    + "&p=" + URLEncoder.encode(customerPath, "UTF-8") + "&searchkey="
                    + URLEncoder.encode(searchKey, "UTF-8");
            HttpsURLConnection connection = (HttpsURLConnection) new URL(postUrl).openConnection();
            try {
                connection.setSSLSocketFactory(Utility.createPingSocketFactory(getApplicationContext()));
            } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException
                    | KeyManagementException e) {
                throw new IOException(getApplicationContext().getResources()
                        .getString(R.string.client_certificate_exception));
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(data);
            outputStream.flush();
            outputStream.close();
            InputStream httpRespStream = connection.getInputStream();
            String contentEncoding = connection.getContentEncoding();
            return contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")
                    ? new GZIPInputStream(httpRespStream) : httpRespStream;
        } catch (ClientProtocolException cpe) {
            throw new ClientProtocolException("No Internet Connection");
        } catch (IOException e) {
            throw new IOException("No Internet Connection");
        }
    }

    // Sends the adapter-update notification through Utility.sendAdapterUpdate, re-enables Upload
    // and closes the screen.
    private void resetAndFinish() {
        Utility.sendAdapterUpdate(getApplicationContext());
        uploadButton.setEnabled(true);
        finish();
    }

    // Brings local checksum records for customerPath in line with the server's md5 tree. cursor
    // holds the local records for that path and totalCountStr their count; the cursor is closed
    // here once the reply parses as SUCCESS. Each server entry whose checksum is still listed
    // locally under its folder cancels one local entry, unmatched server entries are inserted, and
    // checksums left over go to Utility.updateFileRecord. All exceptions are swallowed, so a
    // failure stops the sync where it happened.
    public static void syncMd5Tree(String customerPath, Context context, String totalCountStr, Cursor cursor) {
        SharedPreferences prfs = AppPreferences.getPreferences();
        String uId = prfs.getString("username", "");
        String pwd = prfs.getString("password", "");
        String serverName = prfs.getString("servername", "");
        String encPassword = prfs.getString("encpassword", "");
        // The private key is stored encrypted; an empty stored value is passed through as "".
        String pvtKey = encPassword != null && !encPassword.equalsIgnoreCase("")
                ? Utility.decryptPassword(context, encPassword) : encPassword;
        String postUrl = "https://" + serverName + "/sc/evs/getMD5Tree";
        // A trailing slash is added, "/Phone" becoming "/Phone/", and stripped again where the
        // path names a record folder.
        if (!customerPath.endsWith("/")) {
            customerPath = customerPath + "/";
        }
        InputStream httpRespStream = null;
        ByteArrayOutputStream baos = null;
        try {
            httpRespStream = requestMd5Tree(postUrl, uId, pwd, customerPath, pvtKey, totalCountStr);
            baos = new ByteArrayOutputStream();
            // The whole reply is buffered in memory, 8192 bytes per read, before parsing; read
            // returns -1 at the end.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = httpRespStream.read(buffer)) >= 0) {
                baos.write(buffer, 0, n);
            }
            String fileInfoListAsXML = new String(baos.toByteArray(), "UTF-8");
            // A blank reply ends the sync with local records unchanged.
            if (fileInfoListAsXML.trim().equals("")) {
                return;
            }
            XmlResponseHandler xmlRespHandler = new XmlResponseHandler(8, context);
            xmlRespHandler.parseString(fileInfoListAsXML);

            if (xmlRespHandler.getResult().equalsIgnoreCase("SUCCESS")) {
                ArrayList<Hashtable<String, String>> searchResultHashMapList = xmlRespHandler.getItems();
                // getMd5Flag decides whether server entries are compared at all: when false, the
                // local map stays empty and the loop below breaks on its first entry, so nothing
                // is inserted or updated.
                Boolean updateLocal = xmlRespHandler.getMd5Flag();
                HashMapEntitiy tReg = new HashMapEntitiy();
                // A reply with no records passes the folder without its trailing slash, "/Phone/"
                // becoming "/Phone", to Utility.deleteFileByName.
                if (xmlRespHandler.hasNoRecords()) {
                    Utility.deleteFileByName(context, customerPath.substring(0, customerPath.lastIndexOf("/")));
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                // Builds tReg from the local records: path to checksum via addtomd5CheckBackupALL,
                // and per lower-cased folder a list of checksums, e.g. "/phone/docs" -> [a, b].
                // The same list object is extended and stored back.
                if (updateLocal && cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        String fileName = cursor.getString(cursor.getColumnIndex("md5filepath")).toLowerCase();
                        String fileDir = cursor.getString(cursor.getColumnIndex("md5filecommonpath")).toLowerCase();
                        String fileHash = cursor.getString(cursor.getColumnIndex("md5filechecksum"));
                        tReg.addtomd5CheckBackupALL(fileHash, fileName);
                        ArrayList<String> fileChecksumList;
                        if (tReg.conatainsCommonpath(fileDir)) {
                            fileChecksumList = tReg.getMd5ChecklistForCommonPath(fileDir);
                            fileChecksumList.add(fileHash);
                        } else {
                            fileChecksumList = new ArrayList<String>();
                            fileChecksumList.add(fileHash);
                        }
                        tReg.addToMd5ChecklistForCommonPath(fileDir, fileChecksumList);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // The first entry carries no file record
                for (int i = 0; i < searchResultHashMapList.size(); i++) {
                    if (i != 0) {
                        Hashtable<String, String> hashtable = searchResultHashMapList.get(i);
                        if (!updateLocal) {
                            break;
                        }
                        // The server folder is file_path up to its last '/', lower-cased to match
                        // the local keys. Worked case: local "/phone/docs" -> [a, b], server
                        // entries a and c. a is found and removed, leaving [b]; c is not found and
                        // is inserted. After the loop b remains and goes to updateFileRecord. A
                        // folder whose list empties is removed from the map.
                        String serverCheckSum = hashtable.get("md5");
                        String serverPath = hashtable.get("file_path");
                        String commonPath = serverPath.substring(0, serverPath.lastIndexOf("/"));
                        String lowerCaseKey = commonPath.toLowerCase();
                        if (tReg.conatainsCommonpath(lowerCaseKey)) {
                            ArrayList<String> fileChecksumList = tReg.getMd5ChecklistForCommonPath(lowerCaseKey);
                            int index = fileChecksumList.indexOf(serverCheckSum);
                            if (index != -1) {
                                fileChecksumList.remove(index);
                                tReg.addToMd5ChecklistForCommonPath(lowerCaseKey, fileChecksumList);
                                if (tReg.getMd5ChecklistForCommonPath(lowerCaseKey).size() == 0) {
                                    tReg.removeCommonpath(lowerCaseKey);
                                }
                                continue;
                            }
                        }
                        Utility.insertMd5Record(serverPath, serverCheckSum, commonPath, context);
                    }
                }
                // Checksums still listed exist locally but were not in the server reply; each is
                // handed to Utility.updateFileRecord with its folder key.
                if (tReg.getCommonpathMapSize() > 0) {
                    for (String key : tReg.getKeySetForCommonpathMap()) {
                        for (String syncChkSum : tReg.getMd5ChecklistForCommonPath(key)) {
                            Utility.updateFileRecord(context, syncChkSum, key);
                        }
                    }
                }
            }
        } catch (ClientProtocolException cpe) {
        } catch (IOException ioe) {
        } catch (Exception e) {
        } finally {
            // httpRespStream or baos is still null when the request failed early; the resulting
            // exception is caught here, so close errors never leave the method.
            try {
                httpRespStream.close();
            } catch (Exception e) {
            }
            try {
                baos.close();
            } catch (Exception e) {
            }
        }
    }

    // Walks up while the parent still reports the same volume size
    private static String findStorageRoot(File file) {
        if (file == null) {
            return null;
        }
        // Returns the highest ancestor whose total space still equals that of file: if a card's
        // cache folder and its parents up to /storage/sdcard1 report the card's size and /storage
        // reports another, /storage/sdcard1 is returned.
        long volumeSize = file.getTotalSpace();
        while (true) {
            File current = file.getParentFile();
            Log.e("Size", "" + current.getTotalSpace());
            if (current.getTotalSpace() != volumeSize) {
                return file.getAbsolutePath();
            }
            file = current;
        }
    }

    // Returns the root of each mounted storage volume, found by walking up from the app's
    // per-volume external cache folders, or null when none qualifies. Index 0 of those folders is
    // primary storage, included only when includeSelf is true or it is the only volume; a lone
    // primary volume is dropped when includeSelf is false and storage is emulated. Example:
    // emulated internal storage plus one mounted card with includeSelf false gives a one-entry
    // list holding the card's root, which loadStorageRoot uses as externalPath.
    public static List<String> getStoragePaths(Context mContext, boolean includeSelf) {
        File[] roots = ContextCompat.getExternalCacheDirs(mContext);
        if (roots == null || roots.length == 0) {
            return null;
        }
        if (roots.length == 1) {
            if (roots[0] == null) {
                return null;
            }
            if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(roots[0]))) {
                return null;
            }
            if (!includeSelf && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Environment.isExternalStorageEmulated()) {
                return null;
            }
        }
        List<String> paths = new ArrayList<String>();
        if (includeSelf || roots.length == 1) {
            paths.add(findStorageRoot(roots[0]));
        }
        for (int i = 1; i < roots.length; i++) {
            File file = roots[i];
            if (file != null && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file))) {
                paths.add(findStorageRoot(roots[i]));
            }
        }
        if (paths.isEmpty()) {
            return null;
        }
        return paths;
    }

    // Lets other screens mark this screen idle again without an instance, since idle is static.
    public static void resetIdle() {
        idle = true;
    }

    // Lists currentFolder on a worker thread: folders first, sorted case-insensitively, then files
    // in the order File.list returns them. A dialog shows until refreshHandler binds the result.
    // If currentFolder does not exist, nothing is posted. The worker thread is returned.
    private Thread loadFileList() {
        showProgressDialog(7);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Log.e("STart", "loadfilelist");
                if (currentFolder.exists()) {
                    FilenameFilter dirFilter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return new File(dir, filename).isDirectory();
                        }
                    };
                    // list returns null when the folder cannot be read; the else branch below then
                    // retitles the screen "Storage" and moves currentFolder to the parent of
                    // primary storage, but items keeps its previous rows, which refreshHandler
                    // binds again.
                    String[] dirNames = currentFolder.list(dirFilter);
                    if (dirNames != null) {
                        Arrays.sort(dirNames, String.CASE_INSENSITIVE_ORDER);
                        FilenameFilter fileFilter = new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                File sel = new File(dir, filename);
                                String mime = Utility.getMimeTypeFromPath(filename);
                                // Files offered are readable, non-empty and neither image nor
                                // video by mime type; in backup-all mode audio is left out too.
                                boolean ifExtensionSelected = launchedFrom.equalsIgnoreCase("backupall")
                                        ? !mime.contains("image") && !mime.contains("video") && !mime.contains("audio")
                                        && sel.exists() && sel.canRead() && sel.length() > 0L
                                        : !mime.contains("image") && !mime.contains("video") && sel.exists()
                                        && sel.canRead() && sel.length() > 0L;
                                return sel.isFile() && ifExtensionSelected;
                            }
                        };
                        fileNames = currentFolder.list(fileFilter);
                        // Folders fill the first slots and files the rest, so the array size is
                        // the sum of both lengths. Each file icon comes from its extension, the
                        // text after the last dot, or the whole name when there is no dot.
                        items = new FileItem[dirNames.length + fileNames.length];
                        int i;
                        for (i = 0; i < dirNames.length; i++) {
                            items[i] = new FileItem(dirNames[i], R.drawable.folder_ft);
                        }
                        for (int j = 0; j < fileNames.length; j++) {
                            if (fileNames.length > 0) {
                                items[i + j] = new FileItem(fileNames[j], R.drawable.file_ft);
                                String ext = fileNames[j].substring(fileNames[j].lastIndexOf(".") + 1);
                                items[i + j].icon = Utility.getFileIconRes(ext);
                            }
                        }
                        // compactItems drops any null slots left in the array.
                        items = compactItems();
                    } else {
                        try {
                            // The toolbar is touched only on the UI thread, so the retitle is
                            // posted with runOnUiThread from this worker.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toolbar.setTitle("Storage");
                                }
                            });
                            storageChecked = false;
                            currentFolder = getStorageParent();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                    refreshHandler.sendEmptyMessage(0);
                }
                Log.e("END", "loadfilelist");
            }
        };
        Thread listing = new Thread(run);
        listing.start();
        return listing;
    }

    // Drops the trailing folder name to go one level up
    private File removeLastFolder(File folder, String folderName) {
        // Example: "/storage/emulated/0/Docs" with "Docs" gives "/storage/emulated/0". When the
        // path does not end with "/Docs", every "/Docs" inside it is removed instead, so
        // "/a/Docs/b" gives "/a/b".
        String path = folder.getAbsolutePath();
        String suffix = "/" + folderName;
        return new File(path.endsWith(suffix) ? path.substring(0, path.length() - suffix.length())
                : path.replace(suffix, ""));
    }

    // Toolbar up arrow: the same steps as the back key in onKeyDown, except that an empty folder
    // stack calls finish directly and a deeper level restores the previous name from
    // navigationNames as the title. Any exception is swallowed.
    private void navigateUp() {
        try {
            isTopLevel = true;
            isRootPending = true;
            storageReady = true;
            idle = true;
            dismissDialog();
            // With no folder left to pop, all four static lists are cleared before finishing, so
            // the next visit starts without check marks.
            if (dirHistory.isEmpty()) {
                pendingUploadPaths.clear();
                uploadSelected.clear();
                backupAllSelected.clear();
                pendingSelected.clear();
                finish();
            } else {
                String folderName = dirHistory.get(dirHistory.size() - 1);
                dirHistory.remove(dirHistory.size() - 1);
                try {
                    currentFolder = removeLastFolder(currentFolder, folderName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String nextCurrentFolder;
            if (!currentFolder.toString().equalsIgnoreCase("")) {
                // nextCurrentFolder is the name of the new folder's parent, used below to detect
                // the levels directly under the file system root and under an "emulated" folder.
                nextCurrentFolder = currentFolder.getParentFile().getName();
            } else {
                nextCurrentFolder = "";
            }
            try {
                internalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
            } catch (NoSecondaryStorageException e) {
                e.printStackTrace();
            }
            String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            int sdkInt = Build.VERSION.SDK_INT;
            // On KitKat and later the card path from loadStorageRoot replaces the Environment2
            // path as the one titled "External Storage".
            if (sdkInt >= Build.VERSION_CODES.KITKAT && externalPath != null) {
                internalPath = externalPath;
            }
            if (currentFolder.getAbsolutePath().equalsIgnoreCase(internalPath)) {
                toolbar.setTitle("External Storage");
            } else if (!currentFolder.getAbsolutePath().equalsIgnoreCase(extPath)) {
                // Worked case: leaving "/storage/emulated/0" after entering it from the chooser
                // pops "0", giving "/storage/emulated"; its own name is "emulated", so
                // initStorageView rebuilds the chooser. A folder directly under "/" has a parent
                // named "" and rebuilds it too.
                if (nextCurrentFolder.equals("")) {
                    initStorageView();
                    toolbar.setTitle(storageTitle);
                    return;
                }
                if (sdkInt >= Build.VERSION_CODES.HONEYCOMB && nextCurrentFolder.equals("emulated")) {
                    loadFileList();
                    toolbar.setTitle(storageTitle);
                    return;
                }
                String currentName = currentFolder.getName();
                if (sdkInt >= Build.VERSION_CODES.HONEYCOMB && currentName.equals("emulated")) {
                    initStorageView();
                    return;
                }
                navigationNames.remove(navigationNames.size() - 1);
                toolbar.setTitle(navigationNames.get(navigationNames.size() - 1));
            } else {
                toolbar.setTitle("Internal Storage");
            }
            loadFileList();
        } catch (Exception e) {
        }
    }

    // Returns items without its null slots, order kept: [A, null, B] gives [A, B]. If nothing is
    // left, the result has folderNames.length + fileNames.length empty slots, or length 0 when
    // either array is null.
    private FileItem[] compactItems() {
        int size = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                size++;
            }
        }
        int compactedLength = items.length - size;
        FileItem[] compacted = new FileItem[compactedLength];
        int j = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                compacted[j] = items[i];
                j++;
            }
        }
        if (compactedLength == 0) {
            int total = 0;
            if (folderNames != null && fileNames != null) {
                total = folderNames.length + fileNames.length;
            }
            compacted = new FileItem[total];
        }
        return compacted;
    }

    // Chooses the first listing. On KitKat and later it always defers to loadStorageRoot. Earlier
    // versions without secondary storage list primary storage titled "External Storage" on Froyo
    // or older and "Internal Storage" otherwise. With secondary storage it shows the two-entry
    // chooser when that storage is mounted, toasts and keeps the current rows when it is not, and
    // lists primary storage as internal when Environment2 reports it unavailable.
    void initStorageView() {
        rootFolder = new File("" + Environment.getExternalStorageDirectory());
        Environment2.updateDevices();
        try {
            sdCardName = Environment2.getSecondaryExternalStorageDirectory().getName();
        } catch (NoSecondaryStorageException e) {
            sdCardName = "";
            e.printStackTrace();
        }
        Environment2.isSecondaryExternalStorageAvailable();
        if (sdCardName.equals("")) {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.KITKAT) {
                loadStorageRoot();
                return;
            }
            storageLabel = sdkInt <= Build.VERSION_CODES.FROYO ? "External Storage" : "Internal Storage";
            toolbar.setTitle(storageLabel);
            if (sdkInt >= Build.VERSION_CODES.KITKAT) {
                Toast.makeText(getApplicationContext(), "No Read/Write permission to SDCard", Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                loadStorageRoot();
                return;
            }
            Environment2.updateDevices();
            if (Environment2.isSecondaryExternalStorageAvailable()) {
                try {
                    if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted")) {
                        storageTitle = "Storage";
                        toolbar.setTitle("Storage");
                        showRootItems();
                        return;
                    }
                    Toast.makeText(getApplicationContext(), "No Read/Write permission to SDCard",
                            Toast.LENGTH_SHORT).show();
                    return;
                } catch (NoSecondaryStorageException e) {
                    e.printStackTrace();
                    return;
                }
            }
            storageLabel = "Internal Storage";
            toolbar.setTitle("Internal Storage");
        }
        loadFileList();
    }

    // Builds the pre-KitKat chooser: a row named after primary storage's folder (rootName) and one
    // named sdCardName. currentFolder becomes primary storage's parent, and itemClickListener maps
    // the two names to their real paths while isRootPending is true. Binding happens directly on
    // the UI thread, with no worker or dialog.
    void showRootItems() {
        rootFolder = new File("" + Environment.getExternalStorageDirectory());
        rootName = rootFolder.getName();
        String[] folderItems = new String[2];
        folderItems[0] = rootName;
        folderItems[1] = sdCardName;
        items = new FileItem[2];
        for (int i = 0; i < 2; i++) {
            items[i] = new FileItem(folderItems[i], R.drawable.folder_ft);
        }
        if (sdCardName.equals("")) {
            boolean topLevel = isTopLevel;
        }
        currentFolder = getStorageParent();
        bindAdapter();
    }

    // KitKat-and-later chooser: like showRootItems, but the second row is named after the last
    // segment of the given path, so "/storage/sdcard1" yields a row "sdcard1", which matches the
    // sdCardName that itemClickListener derives from externalPath.
    void showFolderItems(String item) {
        rootFolder = new File("" + Environment.getExternalStorageDirectory());
        rootName = rootFolder.getName();
        new File(item);
        String label = item.substring(item.lastIndexOf("/") + 1);
        String[] folderItems = new String[2];
        folderItems[0] = rootName;
        folderItems[1] = label;
        items = new FileItem[2];
        for (int i = 0; i < 2; i++) {
            items[i] = new FileItem(folderItems[i], R.drawable.folder_ft);
        }
        if (label.equals("")) {
            boolean topLevel = isTopLevel;
        }
        currentFolder = getStorageParent();
        bindAdapter();
    }

    // Replaces any fragment tagged "dialog" with a new DialogFragmentHandler for id in one
    // transaction, so only one progress dialog exists; dismissDialog finds it by the same tag.
    public void showProgressDialog(int id) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        new DialogFragmentHandler(id).show(ft, "dialog");
    }

    // KitKat-and-later root choice. externalPath is the first volume root from
    // getStoragePaths(this, false), cut at the first ':' if present. When that folder exists and
    // either list call returns an array, even an empty one, the chooser is shown; otherwise
    // primary storage is listed under the internal-storage title, or the external one on Froyo and
    // older.
    public void loadStorageRoot() {
        List<String> storagePaths = getStoragePaths(this, false);
        externalPath = storagePaths == null ? null : storagePaths.get(0);
        if (externalPath != null && externalPath.contains(":")) {
            externalPath = externalPath.substring(0, externalPath.indexOf(":"));
        }
        if (externalPath != null && new File(externalPath).exists()) {
            File externalDir = new File(externalPath);
            FilenameFilter dirFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    if (sel.getPath().contains("/Android/data")) {
                        return false;
                    }
                    return sel.isDirectory();
                }
            };
            FilenameFilter fileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return new File(dir, filename).isFile();
                }
            };
            String[] folders = externalDir.list(dirFilter);
            String[] files = externalDir.list(fileFilter);
            if (folders != null || files != null) {
                storageTitle = "Storage";
                toolbar.setTitle("Storage");
                showFolderItems(externalPath);
                return;
            }
            storageLabel = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO
                    ? getResources().getString(R.string.TITLE_INTERNAL_STORAGE)
                    : getResources().getString(R.string.TITLE_EXTERNAL_STORAGE);
        } else {
            storageLabel = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO
                    ? getResources().getString(R.string.TITLE_INTERNAL_STORAGE)
                    : getResources().getString(R.string.TITLE_EXTERNAL_STORAGE);
        }
        toolbar.setTitle(storageLabel);
        loadFileList();
    }

    // Creates a fresh FileAdapter over the current items array and reattaches the click listener.
    // The empty label shows only for a non-null empty array; a null array gives zero rows with the
    // label hidden, since getCount catches the failure and returns 0.
    void bindAdapter() {
        adapter = new FileAdapter(this, items);
        if (items != null && items.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    // Writes the row's display name into viewHolder, which getView points at the row being built
    // just before calling this. Primary storage reads "Internal Storage" and the secondary storage
    // path "External Storage". Otherwise a name equal to the card name or rootName maps to the
    // external or internal label, and other names show as they are. At the top level on Honeycomb
    // or later, the card-named row is labelled external and clears isTopLevel, so later card-named
    // rows take the name-matching path.
    public void setItemLabel(String name) {
        String sdName = "";
        try {
            internalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
            sdName = Environment2.getSecondaryExternalStorageDirectory().getName();
        } catch (NoSecondaryStorageException e) {
            internalPath = "";
            e.printStackTrace();
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // From KitKat on, the card name comes from externalPath, overriding the one from
        // Environment2.
        if (sdkInt >= Build.VERSION_CODES.KITKAT && externalPath != null) {
            sdName = externalPath.substring(externalPath.lastIndexOf("/") + 1);
        }
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File f = new File(currentFolder + "/" + name);
        if (f.getAbsolutePath().equals(rootPath)) {
            viewHolder.filename.setText("Internal Storage");
        } else {
            if (!f.getAbsolutePath().equals(internalPath)) {
                if (sdkInt < Build.VERSION_CODES.HONEYCOMB || !isTopLevel || !sdName.equals(name)) {
                    if (sdName.equals(name)) {
                        viewHolder.filename.setText("External Storage");
                    } else if (rootName.equals(name)) {
                        viewHolder.filename.setText("Internal Storage");
                    } else {
                        viewHolder.filename.setText(name);
                    }
                    new File(currentFolder + "/" + name);
                    return;
                }
                try {
                    Environment2.getSecondaryExternalStorageDirectory().getAbsoluteFile();
                } catch (NoSecondaryStorageException e) {
                    e.printStackTrace();
                }
                isTopLevel = false;
            }
            viewHolder.filename.setText("External Storage");
        }
    }

    // Runs on SelectTask's worker in plain upload mode. Utility.isNewBackupApproach picks
    // queueFolders or queueFiles for the remote folder driveRootPath; a positive count closes the
    // screen, zero sets alreadyUploaded for the toast in onPostExecute.
    void queueSelectedFiles() {
        if ((Utility.isNewBackupApproach(getApplicationContext())
                ? queueFolders(getApplicationContext(), driveRootPath)
                : queueFiles(getApplicationContext(), driveRootPath)) > 0) {
            finish();
        } else {
            alreadyUploaded = true;
        }
    }

    // Loader 0, started in onCreate, watches upload-table rows chosen by selectionQuery in
    // sortOrder. The loader is also handed to the UtilityBackupAll constructor, and onLoadFinished
    // only closes the progress dialog.
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DbUploadInfo uploadDao = new DbUploadInfo(getApplicationContext());
        cursorLoader = new UploadSQLiteCursorLoader(getApplicationContext(), uploadDao, "", null, selectionQuery, null,
                sortOrder);
        new UtilityBackupAll(cursorLoader);
        return cursorLoader;
    }

    // Queues each file of selectedPaths for upload to destPath and returns how many were queued.
    // syncRemoteFolder first refreshes the local records for destPath from the server. A file's
    // fingerprint is the decimal String.hashCode of its last-modified string, size string and name
    // joined; a file whose remote path and fingerprint are already recorded is skipped. Each
    // queued file gets an upload row, a file record and, when the upload service is not running, a
    // new upload job.
    public int queueFolders(Context context, String destPath) {
        syncRemoteFolder(getApplicationContext(), destPath);
        int count = 0;
        if (selectedPaths != null) {
            for (int i = 0; i < selectedPaths.size(); i++) {
                String filePath = selectedPaths.get(i);
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                String fileSize = Utility.getFileLengthString(filePath);
                String md5 = String.valueOf((Utility.getLastModifiedString(filePath) + fileSize + fileName).hashCode());
                // Example: destPath "/Docs" and file a.pdf give "/Docs/a.pdf"; destPath "/" gives
                // "/a.pdf".
                String remoteFilePath = !destPath.endsWith("/") ? destPath + "/" + fileName : destPath + fileName;
                // The check runs against the records syncRemoteFolder just refreshed; a hit skips
                // the file without counting it.
                if (!Utility.isFileRecordExists(context, remoteFilePath, md5)) {
                    ContentValues values = new ContentValues();
                    values.put("uploadfilename", fileName);
                    values.put("uploadfilepath", filePath);
                    values.put("uploaddestpath", destPath);
                    values.put("uploadfileornt", 90 + "");
                    values.put("uploadfilesize", fileSize);
                    String dateTime = Utility.getLastModifiedString(filePath);
                    values.put("uploaddatetime", dateTime);
                    values.put("uploadfilemd5", md5);
                    values.put("uploadlocation", "x");
                    values.put("isphoto", "0");
                    values.put("uploadfilemime", "2");
                    // Status "0" matches selectionQuery, so the new row reaches the cursor loader.
                    values.put("uploadstatus", "0");
                    getApplicationContext().getContentResolver().insert(MyIBackupProvider.selectiveUploadInfoUri,
                            values);
                    String value = Utility.getRecordValueByName(context, fileName, destPath);
                    // The stored value under this name and folder is read as a number and saved
                    // one higher, starting at 1 when there is none; a non-numeric value throws
                    // NumberFormatException.
                    int recoCount = value != null && !value.equals("") ? Integer.parseInt(value) + 1 : 1;
                    Log.e("otherfilesact 1 ", "devicetype = folder");
                    // Built with explicit indexes 0 to 18 in the same layout queueFiles uses: the
                    // name at 0 and 12, size at 2 and 16, destPath at 3 and 18, the modified time
                    // at 5, 14 and 15.
                    ArrayList<String> properties = new ArrayList<String>();
                    properties.add(0, fileName);
                    properties.add(1, "1");
                    properties.add(2, fileSize);
                    properties.add(3, destPath);
                    properties.add(4, String.valueOf(recoCount));
                    properties.add(5, dateTime);
                    properties.add(6, Utility.formatCurrentDate("yyyy-MM-dd"));
                    properties.add(7, "0");
                    properties.add(8, "N");
                    properties.add(9, "0");
                    properties.add(10, "0");
                    properties.add(11, "folder");
                    properties.add(12, fileName);
                    properties.add(13, "noname");
                    properties.add(14, dateTime);
                    properties.add(15, dateTime);
                    properties.add(16, fileSize);
                    properties.add(17, "new");
                    properties.add(18, destPath);
                    Utility.insertFileRecordFromList(properties, getApplicationContext());
                    // The job is enqueued only when the upload service is not already running,
                    // with the same job id in both queue methods.
                    if (!Utility.isServiceRunning(getApplicationContext(),
                            "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {
                        Intent serviceIntent = new Intent(getApplicationContext(),
                                GalleryFileUploadJobIntentService.class);
                        GalleryFileUploadJobIntentService.enqueueUploadWork(getApplicationContext(), serviceIntent,
                                5678910);
                    }
                    count++;
                }
            }
        }
        return count;
    }

    // Queues selected files for destPath under the older backup approach and returns the count.
    // UtilityBackupAll.getMd5tree loads the remote checksums for destPath first. Only files whose
    // branch leaves skip false are queued. For files that are neither image, video nor audio, the
    // fingerprint is the modified-time, size and name hash used by queueFolders, and a file is
    // skipped when getmd5List already holds it; audio files get an empty fingerprint.
    public int queueFiles(Context context, String destPath) {
        Context applicationContext = getApplicationContext();
        int count = 0;
        UtilityBackupAll.getMd5tree(destPath, applicationContext);
        Hashtable<String, String> backupImages = UtilityBackupAll.getCursorForPhotos_id(context);
        Hashtable<String, String> backupVideos = UtilityBackupAll.getCursorForVideos_id(context);
        if (selectedPaths != null) {
            for (int i = 0; i < selectedPaths.size(); i++) {
                Boolean skip = Boolean.FALSE;
                String filePath = selectedPaths.get(i);
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                String mime = Utility.getMimeTypeFromPath(fileName);
                String fileSize = Utility.getFileLengthString(filePath);
                String parentPath = filePath.replace("/" + fileName, "");
                parentPath.substring(parentPath.lastIndexOf("/") + 1);
                // A null mime type is treated as "", which falls into the other-files branch.
                if (mime == null) {
                    mime = "";
                }
                String md5;
                if (mime.indexOf("image") != -1) {
                    try {
                        md5 = ThumbnailChecksum.computeChecksum(context, filePath, backupImages.get(filePath),
                                Utility.getMimeTypeFromPath(filePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                        md5 = "";
                    }
                    fileName.substring(fileName.lastIndexOf(".") + 1).toUpperCase();
                    fileName.substring(0, fileName.lastIndexOf("."));
                    UtilityBackupAll.getmd5List().containsValue(md5);
                    skip = Boolean.TRUE;
                } else if (mime.indexOf("video") == -1) {
                    if (mime.indexOf("audio") != -1) {
                        md5 = "";
                    } else {
                        md5 = String.valueOf((Utility.getLastModifiedString(filePath) + fileSize + fileName).hashCode());
                        if (UtilityBackupAll.getmd5List().containsValue(md5)) {
                            skip = Boolean.TRUE;
                        }
                    }
                } else {
                    try {
                        md5 = ThumbnailChecksum.computeChecksum(context, filePath, backupVideos.get(filePath),
                                Utility.getMimeTypeFromPath(filePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                        md5 = "";
                    }
                    UtilityBackupAll.getmd5List().containsValue(md5);
                    skip = Boolean.TRUE;
                }
                if (!skip) {
                    ContentValues values = new ContentValues();
                    values.put("uploadfilename", fileName);
                    values.put("uploadfilepath", filePath);
                    values.put("uploaddestpath", destPath);
                    values.put("uploadfileornt", 90 + "");
                    values.put("uploadfilesize", fileSize);
                    String dateTime = Utility.getLastModifiedString(filePath);
                    values.put("uploaddatetime", dateTime);
                    values.put("uploadfilemd5", md5);
                    values.put("uploadlocation", "x");
                    values.put("isphoto", "0");
                    values.put("uploadfilemime", "2");
                    values.put("uploadstatus", "0");
                    getApplicationContext().getContentResolver().insert(MyIBackupProvider.selectiveUploadInfoUri,
                            values);
                    String recordName = Utility.getRecordValueByName(context, fileName, filePath);
                    int recoCount = recordName != null && !recordName.equals("") ? Integer.parseInt(recordName) + 1 : 1;
                    Log.e("otherfilesact ", "devicetype = folder");
                    ArrayList<String> properties = new ArrayList<String>();
                    properties.add(0, fileName);
                    properties.add(1, "1");
                    properties.add(2, fileSize);
                    properties.add(3, destPath);
                    properties.add(4, String.valueOf(recoCount));
                    properties.add(5, dateTime);
                    properties.add(6, Utility.formatCurrentDate("yyyy-MM-dd"));
                    properties.add(7, "0");
                    properties.add(8, "N");
                    properties.add(9, "0");
                    properties.add(10, "0");
                    properties.add(11, "folder");
                    properties.add(12, fileName);
                    properties.add(13, "noname");
                    properties.add(14, dateTime);
                    properties.add(15, dateTime);
                    properties.add(16, fileSize);
                    properties.add(17, "new");
                    properties.add(18, destPath);
                    Utility.insertFileRecordFromList(properties, getApplicationContext());
                    if (!Utility.isServiceRunning(getApplicationContext(),
                            "com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService")) {
                        Intent serviceIntent = new Intent(getApplicationContext(),
                                GalleryFileUploadJobIntentService.class);
                        GalleryFileUploadJobIntentService.enqueueUploadWork(getApplicationContext(), serviceIntent,
                                5678910);
                    }
                    count++;
                }
            }
        }
        return count;
    }

    // Backup-all queueing for the older approach. It first reconciles local checksum records for
    // "/<device label>/" with the server through syncMd5Tree, then loads every local record into
    // tReg. Each selected file is sorted by mime type into a remote folder: Photos, Music or
    // Videos plus the local parent folder's name, Apps for .apk files, or Other Files plus the
    // trimmed local folder path. A file is queued only when its remote path is unknown or carries
    // another checksum and that checksum is also absent from the folder's list.
    public void queueBackupFiles(Context context, String destPath) {
        Hashtable<String, String> backupImages = UtilityBackupAll.getCursorForPhotos_id(context);
        Hashtable<String, String> backupVideos = UtilityBackupAll.getCursorForVideos_id(context);
        String strRemoteDestDirPath = "/" + Utility.getDeviceLabel(getApplicationContext()) + "/";
        Cursor serverSyncFilesCursor = Utility.getFileCursorByPath(getApplicationContext(), strRemoteDestDirPath);
        int remoteListSize;
        if (serverSyncFilesCursor != null) {
            remoteListSize = serverSyncFilesCursor.getCount();
        } else {
            remoteListSize = 0;
        }
        // The local record count goes to the server as client_md5_count, "0" when there are none.
        if (remoteListSize > 0) {
            syncMd5Tree(strRemoteDestDirPath, getApplicationContext(), "" + remoteListSize, serverSyncFilesCursor);
        } else {
            syncMd5Tree(strRemoteDestDirPath, getApplicationContext(), "0", serverSyncFilesCursor);
        }
        // Closing here covers the paths on which syncMd5Tree returns without closing the cursor;
        // close errors are ignored.
        if (serverSyncFilesCursor != null) {
            try {
                serverSyncFilesCursor.close();
            } catch (Exception e) {
            }
        }

        Cursor localSyncFilesCursor = Utility.getFileCursor(context);
        HashMapEntitiy tReg = new HashMapEntitiy();
        // tReg is filled from all local records: path to checksum, and lower-cased folder to its
        // checksum list. Both sides are lower-cased, so the lookups below ignore case.
        if (localSyncFilesCursor != null && localSyncFilesCursor.getCount() > 0) {
            tReg.clearMd5ChecklistForCommonPath();
            tReg.clearmd5CheckBackupALL();
            localSyncFilesCursor.moveToFirst();
            do {
                String fileName = localSyncFilesCursor.getString(localSyncFilesCursor.getColumnIndex("md5filepath"))
                        .toLowerCase();
                String fileDir = localSyncFilesCursor
                        .getString(localSyncFilesCursor.getColumnIndex("md5filecommonpath")).toLowerCase();
                String fileHash = localSyncFilesCursor
                        .getString(localSyncFilesCursor.getColumnIndex("md5filechecksum"));
                tReg.addtomd5CheckBackupALL(fileHash, fileName);
                ArrayList<String> fileChecksumList;
                if (tReg.conatainsCommonpath(fileDir)) {
                    fileChecksumList = tReg.getMd5ChecklistForCommonPath(fileDir);
                } else {
                    fileChecksumList = new ArrayList<String>();
                }
                fileChecksumList.add(fileHash);
                tReg.addToMd5ChecklistForCommonPath(fileDir, fileChecksumList);
            } while (localSyncFilesCursor.moveToNext());
            localSyncFilesCursor.close();
        }

        if (selectedPaths != null) {
            for (int i = 0; i < selectedPaths.size(); i++) {
                Boolean skip = Boolean.TRUE;
                String filePath = selectedPaths.get(i);
                String deviceLabel = Utility.getDeviceLabel(context);
                Uri uri = Uri.fromFile(new File(filePath));
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                fileName.substring(fileName.lastIndexOf(".") + 1);
                String mime = Utility.getMimeTypeFromPath(fileName);
                String fileSize = Utility.getFileLengthString(filePath);
                int rotation = Utility.getImageRotation(context, uri);
                // parentName is the name of the file's folder:
                // "/storage/emulated/0/DCIM/Camera/x.jpg" gives "Camera", so the photo goes to
                // "/<label>/Photos/Camera".
                String parentPath = filePath.substring(0, filePath.lastIndexOf(fileName) - 1);
                String parentName = parentPath.substring(parentPath.lastIndexOf("/") + 1);
                if (mime == null) {
                    mime = "";
                }
                String remoteDir;
                String md5;
                if (mime.indexOf("image") != -1) {
                    remoteDir = "/" + deviceLabel + "/Photos/" + parentName;
                    try {
                        md5 = ThumbnailChecksum.computeChecksum(context, filePath, backupImages.get(filePath),
                                Utility.getMimeTypeFromPath(filePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                        md5 = "";
                    }
                    String currentFileName = fileName.toLowerCase();
                    String currentParentPath = remoteDir.toLowerCase();
                    // Queue test: skip turns false when no record exists at this remote path or
                    // its checksum differs, and the checksum is recorded nowhere in the same
                    // remote folder. A file renamed inside one folder thus keeps skip true.
                    if (!tReg.conatainsPath(currentParentPath + "/" + currentFileName)
                            || !tReg.getmd5PathChecksum(currentParentPath + "/" + currentFileName).equalsIgnoreCase(md5)) {
                        ArrayList<String> fileChecksumList = tReg.getMd5ChecklistForCommonPath(currentParentPath);
                        if (fileChecksumList == null) {
                            fileChecksumList = new ArrayList<String>();
                        }
                        if (!fileChecksumList.contains(md5)) {
                            skip = Boolean.FALSE;
                        }
                    }
                } else if (mime.indexOf("video") == -1) {
                    if (mime.indexOf("audio") != -1) {
                        remoteDir = "/" + deviceLabel + "/Music/" + parentName;
                        String currentFileName = fileName.toLowerCase();
                        String currentParentPath = remoteDir.toLowerCase();
                        if (!tReg.conatainsPath(currentParentPath + "/" + currentFileName)
                                || !tReg.getmd5PathChecksum(currentParentPath + "/" + currentFileName)
                                .equalsIgnoreCase(fileSize)) {
                            ArrayList<String> fileChecksumList = tReg.getMd5ChecklistForCommonPath(currentParentPath);
                            if (fileChecksumList == null) {
                                fileChecksumList = new ArrayList<String>();
                            }
                            if (!fileChecksumList.contains(fileSize)) {
                                skip = Boolean.FALSE;
                            }
                        }
                        // Music and Apps use the file size string in place of a checksum, both for
                        // the comparison and for the stored value.
                        md5 = fileSize;
                    } else if (!fileName.substring(fileName.lastIndexOf(".") + 1).equalsIgnoreCase("apk")) {
                        String fileFolder = filePath.substring(0, filePath.lastIndexOf("/"));
                        // Other Files keeps the local folder structure as reduced by
                        // UtilityBackupAll.getTrimedPath and uses the same modified-time, size and
                        // name hash as queueFolders.
                        remoteDir = "/" + deviceLabel + "/Other Files"
                                + UtilityBackupAll.getTrimedPath(getApplicationContext(), fileFolder);
                        md5 = String.valueOf((Utility.getLastModifiedString(filePath) + fileSize + fileName).hashCode());
                        String currentFileName = fileName.toLowerCase();
                        String currentParentPath = remoteDir.toLowerCase();
                        if (!tReg.conatainsPath(currentParentPath + "/" + currentFileName)
                                || !tReg.getmd5PathChecksum(currentParentPath + "/" + currentFileName)
                                .equalsIgnoreCase(md5)) {
                            ArrayList<String> fileChecksumList = tReg.getMd5ChecklistForCommonPath(currentParentPath);
                            if (fileChecksumList == null) {
                                fileChecksumList = new ArrayList<String>();
                            }
                            if (!fileChecksumList.contains(md5)) {
                                skip = Boolean.FALSE;
                            }
                        }
                    } else {
                        remoteDir = "/" + deviceLabel + "/Apps";
                        String currentFileName = fileName.toLowerCase();
                        String currentParentPath = remoteDir.toLowerCase();
                        if (!tReg.conatainsPath(currentParentPath + "/" + currentFileName)
                                || !tReg.getmd5PathChecksum(currentParentPath + "/" + currentFileName)
                                .equalsIgnoreCase(fileSize)) {
                            skip = Boolean.FALSE;
                        }
                        md5 = fileSize;
                    }
                } else {
                    remoteDir = "/" + deviceLabel + "/Videos/" + parentName;
                    try {
                        md5 = ThumbnailChecksum.computeChecksum(context, filePath, backupVideos.get(filePath),
                                Utility.getMimeTypeFromPath(filePath));
                    } catch (Exception e) {
                        e.printStackTrace();
                        md5 = "";
                    }
                    String currentFileName = fileName.toLowerCase();
                    String currentParentPath = remoteDir.toLowerCase();
                    if (!tReg.conatainsPath(currentParentPath + "/" + currentFileName)
                            || !tReg.getmd5PathChecksum(currentParentPath + "/" + currentFileName).equalsIgnoreCase(md5)) {
                        ArrayList<String> fileChecksumList = tReg.getMd5ChecklistForCommonPath(currentParentPath);
                        if (fileChecksumList == null) {
                            fileChecksumList = new ArrayList<String>();
                        }
                        if (!fileChecksumList.contains(md5)) {
                            skip = Boolean.FALSE;
                        }
                    }
                }
                // Utility.updateRecordBoolean is tried first for the folder and checksum; a new
                // row is built only when it returns false and no upload row with this local path,
                // type "3" and folder is queued yet. The twelve values go to the upload table in
                // this order.
                if (!skip && !Utility.updateRecordBoolean(context, remoteDir, md5, "3")) {
                    ArrayList<String> properties = new ArrayList<String>();
                    properties.add(fileName);
                    properties.add(filePath);
                    properties.add(remoteDir);
                    properties.add("" + rotation);
                    properties.add(fileSize);
                    properties.add("3");
                    properties.add(Utility.getCurrentTimeMillis().toString());
                    properties.add("1");
                    properties.add("3");
                    properties.add(md5);
                    properties.add(AppPreferences.getPreferences().getString("username", ""));
                    properties.add("0");
                    if (!Utility.isUploadQueued(context, filePath, "3", remoteDir)) {
                        UtilityBackupAll.insertDataToUploadTable_loader(properties, context);
                    }
                }
            }
        }
        tReg.clearMd5ChecklistForCommonPath();
        tReg.clearmd5CheckBackupALL();
    }

    // Backup-all queueing for the newer approach: every selected file goes under "/<device
    // label>/Other Files" plus its trimmed local folder, whatever its type. Local records are
    // first refreshed by searchRemoteFiles with the pattern "*.*" and loaded into tReg; each file
    // then uses the modified-time, size and name hash with the same queue test and insert as
    // queueBackupFiles.
    public void queueOtherFiles(Context context, String destPath) {
        String remoteRoot = "/" + Utility.getDeviceLabel(getApplicationContext());
        searchRemoteFiles(getApplicationContext(), remoteRoot + "/Other Files", "*.*");
        Cursor localSyncFilesCursor = Utility.getFileCursor(context);
        HashMapEntitiy tReg = new HashMapEntitiy();
        if (localSyncFilesCursor != null && localSyncFilesCursor.getCount() > 0) {
            tReg.clearMd5ChecklistForCommonPath();
            tReg.clearmd5CheckBackupALL();
            localSyncFilesCursor.moveToFirst();
            do {
                String fileName = localSyncFilesCursor.getString(localSyncFilesCursor.getColumnIndex("md5filepath"))
                        .toLowerCase();
                String fileDir = localSyncFilesCursor
                        .getString(localSyncFilesCursor.getColumnIndex("md5filecommonpath")).toLowerCase();
                String fileHash = localSyncFilesCursor
                        .getString(localSyncFilesCursor.getColumnIndex("md5filechecksum"));
                tReg.addtomd5CheckBackupALL(fileHash, fileName);
                ArrayList<String> fileChecksumList;
                if (tReg.conatainsCommonpath(fileDir)) {
                    fileChecksumList = tReg.getMd5ChecklistForCommonPath(fileDir);
                } else {
                    fileChecksumList = new ArrayList<String>();
                }
                fileChecksumList.add(fileHash);
                tReg.addToMd5ChecklistForCommonPath(fileDir, fileChecksumList);
            } while (localSyncFilesCursor.moveToNext());
            localSyncFilesCursor.close();
        }

        if (selectedPaths != null) {
            for (int i = 0; i < selectedPaths.size(); i++) {
                Boolean skip = Boolean.TRUE;
                String filePath = selectedPaths.get(i);
                String deviceLabel = Utility.getDeviceLabel(context);
                Uri uri = Uri.fromFile(new File(filePath));
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                fileName.substring(fileName.lastIndexOf(".") + 1);
                Utility.getMimeTypeFromPath(fileName);
                String fileSize = Utility.getFileLengthString(filePath);
                int rotation = Utility.getImageRotation(context, uri);
                String parentPath = filePath.substring(0, filePath.lastIndexOf(fileName) - 1);
                parentPath.substring(parentPath.lastIndexOf("/") + 1);
                // The remote folder mirrors the file's local folder as reduced by
                // UtilityBackupAll.getTrimedPath, appended to "/<label>/Other Files".
                String fileSearchPath = filePath.substring(0, filePath.lastIndexOf("/"));
                String remoteDir = "/" + deviceLabel + "/Other Files"
                        + UtilityBackupAll.getTrimedPath(getApplicationContext(), fileSearchPath);
                String md5 = String.valueOf((Utility.getLastModifiedString(filePath) + fileSize + fileName).hashCode());
                String currentFileName = fileName.toLowerCase();
                String currentParentPath = remoteDir.toLowerCase();
                if (!tReg.conatainsPath(currentParentPath + "/" + currentFileName)
                        || !tReg.getmd5PathChecksum(currentParentPath + "/" + currentFileName).equalsIgnoreCase(md5)) {
                    ArrayList<String> fileChecksumList = tReg.getMd5ChecklistForCommonPath(currentParentPath);
                    if (fileChecksumList == null) {
                        fileChecksumList = new ArrayList<String>();
                    }
                    if (!fileChecksumList.contains(md5)) {
                        skip = Boolean.FALSE;
                    }
                }
                // Same insert guard and twelve-value row as queueBackupFiles.
                if (!skip && !Utility.updateRecordBoolean(context, remoteDir, md5, "3")) {
                    ArrayList<String> properties = new ArrayList<String>();
                    properties.add(fileName);
                    properties.add(filePath);
                    properties.add(remoteDir);
                    properties.add("" + rotation);
                    properties.add(fileSize);
                    properties.add("3");
                    properties.add(Utility.getCurrentTimeMillis().toString());
                    properties.add("1");
                    properties.add("3");
                    properties.add(md5);
                    properties.add(AppPreferences.getPreferences().getString("username", ""));
                    properties.add("0");
                    if (!Utility.isUploadQueued(context, filePath, "3", remoteDir)) {
                        UtilityBackupAll.insertDataToUploadTable_loader(properties, context);
                    }
                }
            }
        }
        tReg.clearMd5ChecklistForCommonPath();
        tReg.clearmd5CheckBackupALL();
    }

    // Empties the four static lists and both selection lists held by UtilityBackupAll; called
    // after plain-mode queueing and by cancel while idle.
    protected void clearSelections() {
        uploadSelected.clear();
        pendingSelected.clear();
        backupAllSelected.clear();
        pendingUploadPaths.clear();
        UtilityBackupAll.clearOtherfilesList();
        UtilityBackupAll.clearOtherfilesFromAccessRestore();
    }

    // Refreshes local checksum records for destPath from the server's folder listing. Entries
    // after the first whose restype is not "0" carry a checksum chk and name resname; each cancels
    // one matching local checksum or is inserted as destPath + "/" + resname. Local checksums left
    // over go to Utility.updateFileRecord. Errors are swallowed, so a failure stops the sync where
    // it happened.
    public void syncRemoteFolder(Context context, String destPath) {
        SharedPreferences prfs = AppPreferences.getPreferences();
        String uId = prfs.getString("username", "");
        String pwd = prfs.getString("password", "");
        String serverName = prfs.getString("servername", "");
        String encPassword = prfs.getString("encpassword", "");
        String pvtKey = encPassword != null && !encPassword.equalsIgnoreCase("")
                ? Utility.decryptPassword(getApplicationContext(), encPassword) : encPassword;
        String postUrl = "https://" + serverName + "/sc/evs/browseFolder";
        InputStream httpRespStream = null;
        try {
            httpRespStream = requestBrowseFolder(postUrl, uId, pwd, pvtKey, destPath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8000];
            int n;
            while ((n = httpRespStream.read(buffer)) >= 0) {
                baos.write(buffer, 0, n);
            }
            String fileInfoListAsXML = new String(baos.toByteArray(), "UTF-8");
            if (fileInfoListAsXML.trim().equals("")) {
                return;
            }
            XmlResponseHandler xmlRespHandler = new XmlResponseHandler(8, context);
            xmlRespHandler.parseString(fileInfoListAsXML);

            if (xmlRespHandler.getResult().equalsIgnoreCase("SUCCESS")) {
                ArrayList<Hashtable<String, String>> searchResultHashMapList = xmlRespHandler.getItems();
                HashMapEntitiy tReg = new HashMapEntitiy();
                Cursor localSyncFilesCursor = Utility.getFileCursorByPath(context, destPath);
                if (localSyncFilesCursor != null && localSyncFilesCursor.getCount() > 0) {
                    localSyncFilesCursor.moveToFirst();
                    do {
                        String fileName = localSyncFilesCursor
                                .getString(localSyncFilesCursor.getColumnIndex("md5filepath")).toLowerCase();
                        String fileDir = localSyncFilesCursor
                                .getString(localSyncFilesCursor.getColumnIndex("md5filecommonpath")).toLowerCase();
                        String fileHash = localSyncFilesCursor
                                .getString(localSyncFilesCursor.getColumnIndex("md5filechecksum"));
                        tReg.addtomd5CheckBackupALL(fileHash, fileName);
                        ArrayList<String> fileChecksumList;
                        if (tReg.conatainsCommonpath(fileDir)) {
                            fileChecksumList = tReg.getMd5ChecklistForCommonPath(fileDir);
                            fileChecksumList.add(fileHash);
                        } else {
                            fileChecksumList = new ArrayList<String>();
                            fileChecksumList.add(fileHash);
                        }
                        tReg.addToMd5ChecklistForCommonPath(fileDir, fileChecksumList);
                    } while (localSyncFilesCursor.moveToNext());
                }
                if (localSyncFilesCursor != null) {
                    localSyncFilesCursor.close();
                }
                for (int j = 0; j < searchResultHashMapList.size(); j++) {
                    if (j != 0) {
                        Hashtable<String, String> hashtable = searchResultHashMapList.get(j);
                        if (!hashtable.get("restype").equals("0")) {
                            String chkSum = hashtable.get("chk");
                            String resName = hashtable.get("resname");
                            String filePath;
                            if (destPath.endsWith("/")) {
                                filePath = destPath + resName;
                            } else {
                                filePath = destPath + "/" + resName;
                            }
                            // Every entry is keyed on destPath itself, so only files directly in
                            // that folder are compared.
                            String lowerCaseKey = destPath.toLowerCase();
                            if (tReg.conatainsCommonpath(lowerCaseKey)) {
                                ArrayList<String> fileChecksumList = tReg.getMd5ChecklistForCommonPath(lowerCaseKey);
                                int index = fileChecksumList.indexOf(chkSum);
                                if (index != -1) {
                                    fileChecksumList.remove(index);
                                    tReg.addToMd5ChecklistForCommonPath(lowerCaseKey, fileChecksumList);
                                    if (tReg.getMd5ChecklistForCommonPath(lowerCaseKey).size() == 0) {
                                        tReg.removeCommonpath(lowerCaseKey);
                                    }
                                    continue;
                                }
                            }
                            Utility.insertMd5Record(filePath, chkSum, destPath, context);
                        }
                    }
                }
                if (tReg.getCommonpathMapSize() > 0) {
                    for (String key : tReg.getKeySetForCommonpathMap()) {
                        for (String syncChkSum : tReg.getMd5ChecklistForCommonPath(key)) {
                            Utility.updateFileRecord(context, syncChkSum, key);
                        }
                    }
                }
            }
        } catch (ClientProtocolException cpe) {
        } catch (IOException ioe) {
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            try {
                httpRespStream.close();
            } catch (Exception e) {
            }
        }
    }

    // Parent of primary storage, e.g. "/storage/emulated" for "/storage/emulated/0".
    public File getStorageParent() {
        return Environment.getExternalStorageDirectory().getParentFile();
    }

    // Adds the files a ticked row stands for to selectedPaths: the file itself, or for a folder
    // its qualifying files plus, through addFilesRecursively, those of every non-hidden subfolder.
    // Synchronized on the activity with unselectRecursively, as both can run on AsyncTask pool
    // threads and share currentDir, subdirNames and isScanning.
    public synchronized void scanFolder(File file) {
        currentDir = new File("" + file);
        if (file.exists() && file.isDirectory()) {
            FilenameFilter dirFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    return sel.isDirectory() && !sel.getName().startsWith(".");
                }
            };
            FilenameFilter fileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    String mime = Utility.getMimeTypeFromPath(filename);
                    // A file counts when it has a non-empty mime type other than image, video,
                    // audio or package and is readable and non-empty; folders whose names start
                    // with '.' are not entered.
                    boolean ifExtensionSelected = !mime.equalsIgnoreCase("") && mime.indexOf("image") == -1
                            && mime.indexOf("video") == -1 && mime.indexOf("audio") == -1
                            && mime.indexOf("package") == -1 && sel.exists() && sel.canRead() && sel.length() > 0L;
                    return sel.isFile() && ifExtensionSelected;
                }
            };
            subdirNames = file.list(dirFilter);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On Honeycomb and later UtilityBackupAll.getAllFilesForDoc supplies the file
                // names for this folder; only a null result falls back to the mime filter, while
                // an empty list adds nothing.
                ArrayList<String> dirSelectedPaths = UtilityBackupAll.getAllFilesForDoc(getApplicationContext(),
                        "" + file);
                if (dirSelectedPaths != null) {
                    if (dirSelectedPaths.size() > 0) {
                        for (String dirSelectedPath : dirSelectedPaths) {
                            File tempFile = new File(file + "/" + dirSelectedPath);
                            if (tempFile.isFile() && tempFile.exists()) {
                                selectedPaths.add(tempFile.getAbsolutePath());
                                Log.e("ADDFILES", tempFile.getAbsolutePath());
                            }
                        }
                    }
                } else {
                    String[] files = file.list(fileFilter);
                    if (files != null && files.length > 0) {
                        for (String s : files) {
                            File tempFile = new File(file + "/" + s);
                            if (tempFile.exists() && tempFile.isFile()) {
                                selectedPaths.add(tempFile.getAbsolutePath());
                                Log.e("ADDFILES", tempFile.getAbsolutePath());
                            }
                        }
                    }
                }
            } else {
                String[] files = file.list(fileFilter);
                if (files != null && files.length > 0) {
                    for (String s : files) {
                        File tempFile = new File(file + "/" + s);
                        if (tempFile.exists() && tempFile.isFile()) {
                            selectedPaths.add(tempFile.getAbsolutePath());
                            Log.e("ADDFILES", tempFile.getAbsolutePath());
                        }
                    }
                }
            }
        } else if (file.exists() && file.isFile()) {
            file.isHidden();
            selectedPaths.add(file.getAbsolutePath());
            Log.e("ADDFILES", file.getAbsolutePath());
        }
        if (subdirNames != null) {
            for (int i = 0; i < subdirNames.length; i++) {
                // isScanning makes addFilesRecursively resolve its first subfolder name against
                // currentDir, which at that moment equals the folder just passed, and then resets
                // itself.
                isScanning = true;
                currentDir = new File(file + "/" + subdirNames[i]);
                if (currentDir.isDirectory()) {
                    addFilesRecursively(currentDir);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    // Refreshes local checksum records from a server file search under destPath with the trimmed
    // query. Each result after the first whose restype is not "0" gives its folder path, name and
    // checksum chk; it cancels a matching local checksum in that folder or is inserted as a
    // record. Leftover local checksums go to Utility.updateFileRecord. Errors are swallowed.
    public void searchRemoteFiles(Context context, String destPath, String query) {
        SharedPreferences prfs = AppPreferences.getPreferences();
        String uId = prfs.getString("username", "");
        String pwd = prfs.getString("password", "");
        String postUrl = "https://" + prfs.getString("servername", "") + "/sc/evs/searchFiles";
        String searchKey = query.trim();
        InputStream httpRespStream = null;
        try {
            httpRespStream = requestSearchFiles(postUrl, uId, pwd, "0", searchKey, destPath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8000];
            int n;
            while ((n = httpRespStream.read(buffer)) >= 0) {
                baos.write(buffer, 0, n);
            }
            String fileInfoListAsXML = new String(baos.toByteArray(), "UTF-8");
            if (fileInfoListAsXML.trim().equals("")) {
                return;
            }
            XmlResponseHandler xmlRespHandler = new XmlResponseHandler(8, context);
            xmlRespHandler.parseString(fileInfoListAsXML);

            if (xmlRespHandler.getResult().equalsIgnoreCase("SUCCESS")) {
                ArrayList<Hashtable<String, String>> searchResultHashMapList = xmlRespHandler.getItems();
                HashMapEntitiy tReg = new HashMapEntitiy();
                Cursor localSyncFilesCursor = Utility.getFileCursorByPath(context, destPath);
                if (localSyncFilesCursor != null && localSyncFilesCursor.getCount() > 0) {
                    localSyncFilesCursor.moveToFirst();
                    do {
                        String fileName = localSyncFilesCursor
                                .getString(localSyncFilesCursor.getColumnIndex("md5filepath")).toLowerCase();
                        String fileDir = localSyncFilesCursor
                                .getString(localSyncFilesCursor.getColumnIndex("md5filecommonpath")).toLowerCase();
                        String fileHash = localSyncFilesCursor
                                .getString(localSyncFilesCursor.getColumnIndex("md5filechecksum"));
                        tReg.addtomd5CheckBackupALL(fileHash, fileName);
                        ArrayList<String> fileChecksumList;
                        if (tReg.conatainsCommonpath(fileDir)) {
                            fileChecksumList = tReg.getMd5ChecklistForCommonPath(fileDir);
                            fileChecksumList.add(fileHash);
                        } else {
                            fileChecksumList = new ArrayList<String>();
                            fileChecksumList.add(fileHash);
                        }
                        tReg.addToMd5ChecklistForCommonPath(fileDir, fileChecksumList);
                    } while (localSyncFilesCursor.moveToNext());
                }
                if (localSyncFilesCursor != null) {
                    localSyncFilesCursor.close();
                }
                for (int i = 0; i < searchResultHashMapList.size(); i++) {
                    if (i != 0) {
                        Hashtable<String, String> hashtable = searchResultHashMapList.get(i);
                        if (!hashtable.get("restype").equals("0")) {
                            String chkSum = hashtable.get("chk");
                            String folderPath = hashtable.get("path");
                            String resName = hashtable.get("resname");
                            String filePath;
                            if (folderPath.endsWith("/")) {
                                filePath = folderPath + resName;
                            } else {
                                filePath = folderPath + "/" + resName;
                            }
                            // The folder key loses its last character unless it is "/":
                            // "/<label>/Other Files/Docs/" becomes "/<label>/Other Files/Docs",
                            // matching local folder keys, which carry no trailing slash.
                            if (!folderPath.equals("/")) {
                                folderPath = folderPath.substring(0, folderPath.length() - 1);
                            }
                            String lowerCaseKey = folderPath.toLowerCase();
                            if (tReg.conatainsCommonpath(lowerCaseKey)) {
                                ArrayList<String> fileChecksumList = tReg.getMd5ChecklistForCommonPath(lowerCaseKey);
                                int index = fileChecksumList.indexOf(chkSum);
                                if (index != -1) {
                                    fileChecksumList.remove(index);
                                    tReg.addToMd5ChecklistForCommonPath(lowerCaseKey, fileChecksumList);
                                    if (tReg.getMd5ChecklistForCommonPath(lowerCaseKey).size() == 0) {
                                        tReg.removeCommonpath(lowerCaseKey);
                                    }
                                    continue;
                                }
                            }
                            Utility.insertMd5Record(filePath, chkSum, folderPath, context);
                        }
                    }
                }
                if (tReg.getCommonpathMapSize() > 0) {
                    for (String key : tReg.getKeySetForCommonpathMap()) {
                        for (String syncChkSum : tReg.getMd5ChecklistForCommonPath(key)) {
                            Utility.updateFileRecord(context, syncChkSum, key);
                        }
                    }
                }
            }
        } catch (ClientProtocolException cpe) {
        } catch (IOException ioe) {
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            try {
                httpRespStream.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Cancel while idle drops all selections, keeping pendingSelected when
        // UtilityBackupAll.getforCheckUnchek() returns 3. When not idle it instead removes the
        // saved typeID_OtherFiles preference and replays deferredPaths through
        // processPendingSelection, re-selecting every deferred path under code 6 if nothing is
        // selected. Both paths then close the screen via resetAndFinish.
        case R.id.id_cancel:
            if (idle) {
                clearSelections();
                if (UtilityBackupAll.getforCheckUnchek() != 3) {
                    pendingSelected.clear();
                }
                selectedPaths.clear();
            } else {
                if (selectedPaths.size() == 0 && pendingSelected.size() == 0) {
                    UtilityBackupAll.setSelectSelectAllCount(6);
                    for (String path : deferredPaths) {
                        pendingSelected.add(path);
                        backupAllSelected.add(path);
                        scanFolder(new File(path));
                    }
                }
                SharedPreferences prfs = AppPreferences.getPreferences();
                SharedPreferences.Editor preferenceEditor = prfs.edit();
                if (!prfs.getString("typeID_OtherFiles", "").isEmpty() && prfs.contains("typeID_OtherFiles")) {
                    preferenceEditor.remove("typeID_OtherFiles");
                }
                preferenceEditor.apply();
                processPendingSelection();
            }
            resetAndFinish();
            finish();
            break;
        case R.id.id_upload:
            // Done in backup-all mode: the worker deletes rows earlier queued with "3","3", stores
            // selectedPaths in UtilityBackupAll, queues rows with queueOtherFiles or
            // queueBackupFiles and signals countHandler. busy keeps the progress dialog up across
            // the whole run, since dismissDialog ignores calls while it is set.
            if (launchedFrom.equalsIgnoreCase("backupall")) {
                idle = false;
                if (backupRequested) {
                    mode = 6;
                    UtilityBackupAll.setSelectSelectAllCount(6);
                    backupRequested = false;
                }
                UtilityBackupAll.setSelectAllPaths(pendingSelected);
                selectedPaths.size();
                showProgressDialog(7);
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        UtilityBackupAll.delete_loader(getApplicationContext(), "3", "3", "");
                        UtilityBackupAll.setOtherfilesListNew(selectedPaths);
                        busy = true;
                        if (Utility.isNewBackupApproach(getApplicationContext())) {
                            queueOtherFiles(getApplicationContext(), "");
                        } else {
                            queueBackupFiles(getApplicationContext(), "");
                        }
                        busy = false;
                        countHandler.sendEmptyMessage(0);
                    }
                };
                new Thread(run).start();
            } else {
                // Upload in plain mode: the selection is saved to UtilityBackupAll, idle turns
                // false, and a SelectTask without a row runs on the serial executor; with
                // launchedFrom "" its doInBackground then takes the queueing branch, not the scan
                // branch.
                AppPreferences.getPreferences();
                AsyncTask<File, Void, String> selectTask = new SelectTask(this);
                UtilityBackupAll.setOtherfilesFromAccessRestore(selectedPaths);
                idle = false;
                selectTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new File[0]);
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getName());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.otherfilesupload);
        LoaderManager loaderManager = getSupportLoaderManager();
        loaderManager.initLoader(0, null, this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.header_text_other_files);
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateUp();
            }
        });

        Utility.setStatusBarColor(getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));
        selectedPaths.size();
        // Missing extras fall back to remote folder "/", drive name "Home" and launchedFrom "";
        // the root folder is always named "Home".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            driveRootPath = bundle.getString("drivepath");
            driveName = bundle.getString("drivename");
            launchedFrom = bundle.getString("launchedFrom");
        }
        if (launchedFrom == null) {
            launchedFrom = "";
        }
        if (driveRootPath == null || driveRootPath.equalsIgnoreCase("")) {
            driveRootPath = "/";
        }
        if (driveName == null || driveName.equalsIgnoreCase("")) {
            driveName = "Home";
        }
        if (driveRootPath.equalsIgnoreCase("/")) {
            driveName = "Home";
        }

        emptyView = (TextView) findViewById(R.id.empty);
        uploadButton = (Button) findViewById(R.id.id_upload);
        cancelButton = (Button) findViewById(R.id.id_cancel);
        noFilesView = (TextView) findViewById(R.id.no_files);
        progressBar = (ProgressBar) findViewById(R.id.title_progress_bar);

        cancelButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        uploadButton.setEnabled(false);
        // Backup-all mode labels the button Done and leaves idle as it was; plain mode resets idle
        // to true.
        if (launchedFrom.equalsIgnoreCase("backupall")) {
            uploadButton.setText("Done");
        } else {
            idle = true;
            uploadButton.setText("Upload");
        }
        emptyView.setVisibility(View.INVISIBLE);
        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnItemClickListener(itemClickListener);
        // Earlier selections are restored from UtilityBackupAll, from the backup-all list or the
        // plain-mode list, and only when that list is non-empty.
        if (launchedFrom.equalsIgnoreCase("backupall")) {
            if (UtilityBackupAll.getOtherfiles().size() > 0) {
                selectedPaths = UtilityBackupAll.getOtherfiles();
            }
        } else if (UtilityBackupAll.getOtherfilesFromAccesRestore().size() > 0) {
            selectedPaths = UtilityBackupAll.getOtherfilesFromAccesRestore();
        }
        // initStorageView may start loadFileList on a worker thread, so items below can still be
        // null or hold an older listing; a null array yields zero rows.
        initStorageView();

        if (UtilityBackupAll.getselectAllCountfrmBkp() == 2) {
            backupAllSelected.clear();
        }

        // Code 4 from getforCheckUnchek clears the backup-all and pending marks. Code 3 in
        // backup-all mode with files already chosen marks every current row pending, mapping the
        // storage-card row to the secondary storage path.
        if (UtilityBackupAll.getforCheckUnchek() == 4) {
            backupAllSelected.clear();
            pendingSelected.clear();
            refreshListView();
        } else if (UtilityBackupAll.getforCheckUnchek() == 3 && launchedFrom.equals("backupall") && selectedPaths.size() != 0) {
            pendingSelected.clear();
            int len = items != null ? items.length : 0;
            for (int i = 0; i < len; i++) {
                String selectedName = items[i].name;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && sdCardName.equals(selectedName)) {
                    try {
                        String sdPath = internalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                        pendingSelected.add(sdPath.toString());
                    } catch (NoSecondaryStorageException e) {
                        e.printStackTrace();
                    }
                } else {
                    File f = new File(currentFolder + "/" + selectedName);
                    pendingSelected.add(f.getAbsolutePath());
                }
            }
            refreshListView();
        }
        // navigationNames is first used by a row tap or the up arrow, which can only come after
        // onCreate returns.
        navigationNames = new ArrayList<String>();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key: resets the chooser and idle flags, closes any dialog and pops one folder. With
        // an empty stack it clears the static lists and lets the default back handling close the
        // screen. Otherwise the title and listing follow the same cases as navigateUp, except that
        // a plain folder shows storageTitle. The method returns true for other keys as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isTopLevel = true;
            isRootPending = true;
            storageReady = true;
            idle = true;
            dismissDialog();
            if (dirHistory.isEmpty()) {
                pendingUploadPaths.clear();
                uploadSelected.clear();
                backupAllSelected.clear();
                pendingSelected.clear();
                return super.onKeyDown(keyCode, event);
            }
            String folderName = dirHistory.get(dirHistory.size() - 1);
            dirHistory.remove(dirHistory.size() - 1);
            try {
                currentFolder = removeLastFolder(currentFolder, folderName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String nextCurrentFolder;
            if (!currentFolder.toString().equalsIgnoreCase("")) {
                nextCurrentFolder = currentFolder.getParentFile().getName();
            } else {
                nextCurrentFolder = "";
            }
            try {
                internalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
            } catch (NoSecondaryStorageException e) {
                e.printStackTrace();
            }
            String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.KITKAT && externalPath != null) {
                internalPath = externalPath;
            }
            if (currentFolder.getAbsolutePath().equalsIgnoreCase(internalPath)) {
                toolbar.setTitle("External Storage");
            } else if (!currentFolder.getAbsolutePath().equalsIgnoreCase(extPath)) {
                if (nextCurrentFolder.equals("")) {
                    initStorageView();
                    toolbar.setTitle(storageTitle);
                    return true;
                }
                if (sdkInt >= Build.VERSION_CODES.HONEYCOMB && nextCurrentFolder.equals("emulated")) {
                    loadFileList();
                    toolbar.setTitle(storageTitle);
                    return true;
                }
                String currentName = currentFolder.getName();
                if (sdkInt >= Build.VERSION_CODES.HONEYCOMB && currentName.equals("emulated")) {
                    initStorageView();
                    return true;
                }
                toolbar.setTitle(storageTitle);
            } else {
                toolbar.setTitle("Internal Storage");
            }
            loadFileList();
        }
        return true;
    }

    // Replays deferredPaths on cancel. A path in neither backup-all list is added back and its
    // files rescanned; a path in either is removed along with its files. Example: unchecking
    // folder A while not idle removed A from both lists and deferred it, so this loop adds A back
    // and scans it, undoing the uncheck. If afterwards nothing at all is selected, every deferred
    // path is selected again under code 6.
    void processPendingSelection() {
        if (deferredPaths.size() > 0) {
            for (String path : deferredPaths) {
                if (!pendingSelected.contains(path) && !backupAllSelected.contains(path)) {
                    pendingSelected.add(path);
                    backupAllSelected.add(path);
                    scanFolder(new File(path));
                    continue;
                }
                pendingSelected.remove(path);
                backupAllSelected.remove(path);
                unselectRecursively(new File(path));
            }
        }
        if (selectedPaths.size() == 0 && pendingSelected.size() == 0) {
            UtilityBackupAll.setSelectSelectAllCount(6);
            for (String path : deferredPaths) {
                pendingSelected.add(path);
                backupAllSelected.add(path);
                scanFolder(new File(path));
            }
        }
    }

    // Depth-first walk used by scanFolder: adds a folder's qualifying files by the same source and
    // filter rules, then descends into each non-hidden subfolder. A folder that cannot be listed
    // contributes nothing.
    public void addFilesRecursively(File file) {
        if (file.isDirectory()) {
            String[] folderNames = null;
            if (file.exists()) {
                FilenameFilter dirFilter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        File sel = new File(dir, filename);
                        return sel.isDirectory() && !sel.getName().startsWith(".");
                    }
                };
                FilenameFilter fileFilter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        File sel = new File(dir, filename);
                        String mime = Utility.getMimeTypeFromPath(filename);
                        boolean ifExtensionSelected = !mime.equalsIgnoreCase("") && mime.indexOf("image") == -1
                                && mime.indexOf("video") == -1 && mime.indexOf("audio") == -1
                                && mime.indexOf("package") == -1 && sel.exists() && sel.canRead()
                                && sel.length() > 0L;
                        return sel.isFile() && ifExtensionSelected;
                    }
                };
                folderNames = file.list(dirFilter);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ArrayList<String> dirSelectedPaths = UtilityBackupAll.getAllFilesForDoc(getApplicationContext(),
                            file.getPath());
                    if (dirSelectedPaths != null) {
                        if (dirSelectedPaths.size() > 0) {
                            for (String dirSelectedPath : dirSelectedPaths) {
                                File tempFile = new File(file + "/" + dirSelectedPath);
                                if (tempFile.exists() && tempFile.isFile()) {
                                    selectedPaths.add(tempFile.getAbsolutePath());
                                    Log.e("ADDFILES", tempFile.getAbsolutePath());
                                }
                            }
                        }
                    } else {
                        String[] files = file.list(fileFilter);
                        if (files != null && files.length > 0) {
                            for (String s : files) {
                                File tempFile = new File(file + "/" + s);
                                if (tempFile.exists() && tempFile.isFile()) {
                                    selectedPaths.add(tempFile.getAbsolutePath());
                                    Log.e("ADDFILES", tempFile.getAbsolutePath());
                                }
                            }
                        }
                    }
                } else {
                    String[] files = file.list(fileFilter);
                    if (files != null && files.length > 0) {
                        for (String s : files) {
                            File tempFile = new File(file + "/" + s);
                            if (tempFile.exists() && tempFile.isFile()) {
                                selectedPaths.add(tempFile.getAbsolutePath());
                                Log.e("ADDFILES", tempFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            if (folderNames != null) {
                for (String s : folderNames) {
                    File tempFile;
                    // The first subfolder of a walk started by scanFolder is resolved against
                    // currentDir while isScanning is set; every later one against file.
                    if (isScanning) {
                        tempFile = new File(currentDir + "/" + s);
                        isScanning = false;
                    } else {
                        tempFile = new File(file + "/" + s);
                    }
                    if (tempFile.isDirectory()) {
                        addFilesRecursively(tempFile);
                    } else {
                        new File(currentDir + "/" + s);
                    }
                }
            }
        }
    }

    // Counterpart used by unselectRecursively: removes every plain file under the folder from
    // selectedPaths, with no mime filter, then descends into non-hidden subfolders.
    public void removeFilesRecursively(File file) {
        if (file != null && file.isDirectory()) {
            String[] folderNames = null;
            if (file.exists()) {
                FilenameFilter dirFilter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        File sel = new File(dir, filename);
                        return sel.isDirectory() && !sel.getName().startsWith(".");
                    }
                };
                FilenameFilter fileFilter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return new File(dir, filename).isFile();
                    }
                };
                folderNames = file.list(dirFilter);
                String[] files = file.list(fileFilter);
                if (files != null && files.length > 0) {
                    for (String s : files) {
                        File tempFile = new File(file + "/" + s);
                        if (tempFile.exists() && tempFile.isFile()) {
                            selectedPaths.size();
                            selectedPaths.remove(tempFile.getAbsolutePath());
                        }
                    }
                }
            }
            if (folderNames != null) {
                for (String s : folderNames) {
                    File tempFile;
                    if (isScanning) {
                        tempFile = new File(currentDir + "/" + s);
                        isScanning = false;
                    } else {
                        tempFile = new File(file + "/" + s);
                    }
                    if (tempFile.isDirectory()) {
                        removeFilesRecursively(tempFile);
                    } else {
                        new File(currentDir + "/" + s);
                    }
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        dismissDialog();
    }

    // Keeps the current adapter and asks it to redraw, so rows re-read the static lists; a
    // replaced items array needs bindAdapter instead.
    void refreshListView() {
        if (items != null && items.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // Closes the dialog tagged "dialog" unless busy is set. Exceptions are ignored, for example
    // when the fragment state has already been saved.
    public void dismissDialog() {
        if (busy) {
            return;
        }
        try {
            DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    // Removes every file under the given folder from selectedPaths without a mime filter; a path
    // that was never added is simply not found. ArrayList.remove drops one occurrence per call.
    // Synchronized on the activity as scanFolder is, so a deselect and a scan do not interleave.
    public synchronized void unselectRecursively(File file) {
        currentDir = new File("" + file);
        if (file.exists() && file.isDirectory()) {
            FilenameFilter dirFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    return sel.isDirectory() && !sel.getName().startsWith(".");
                }
            };
            FilenameFilter fileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return new File(dir, filename).isFile();
                }
            };
            subdirNames = file.list(dirFilter);
            String[] fileNames = file.list(fileFilter);
            if (fileNames != null && fileNames.length > 0) {
                for (String s : fileNames) {
                    File tempFile = new File(file + "/" + s);
                    tempFile.isHidden();
                    if (tempFile.isFile() && tempFile.exists()) {
                        selectedPaths.size();
                        selectedPaths.remove(tempFile.getAbsolutePath());
                    }
                }
            }
        } else if (file.exists() && file.isFile()) {
            file.isHidden();
            selectedPaths.remove(file.getAbsolutePath());
        }
        if (subdirNames != null) {
            for (int i = 0; i < subdirNames.length; i++) {
                isScanning = true;
                currentDir = new File(file + "/" + subdirNames[i]);
                if (currentDir.isDirectory()) {
                    removeFilesRecursively(currentDir);
                }
            }
        }
    }

    // Adapter over a fixed FileItem array: one row per item, labelled by setItemLabel and checked
    // according to the static lists.
    public class FileAdapter extends BaseAdapter {

        private OtherFilesUploadActivity activity;
        private FileItem[] items;

        public FileAdapter(OtherFilesUploadActivity activity, FileItem[] items) {
            this.activity = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null array throws inside the try and yields 0 rows.
            try {
                return this.items.length;
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, ignoring convertView, so no state carries over
            // between positions.
            ViewHolder holder = new ViewHolder();
            final View row = LayoutInflater.from(activity).inflate(R.layout.itemotherfilesupload, null);
            holder.imageView = (ImageView) row.findViewById(R.id.id_ImageView_shortcut);
            holder.filename = (TextView) row.findViewById(R.id.filefoldername);
            holder.container = (RelativeLayout) row.findViewById(R.id.ck_rllayout);
            holder.filefoldermoddate = (TextView) row.findViewById(R.id.filefoldermoddate);
            holder.progressBar = (ProgressBar) row.findViewById(R.id.title_progress_bar);
            holder.checkBox = (CheckBox) row.findViewById(R.id.CheckBox01);
            // The checkbox itself takes no clicks or focus; taps land on the container listener
            // below or, elsewhere in the row, on itemClickListener.
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);
            holder.checkBox.setFocusableInTouchMode(false);
            String filename = "";
            // The position tag lets itemClickListener find this checkbox with findViewWithTag.
            holder.checkBox.setTag("" + position);
            holder.checkBox.setChecked(false);
            row.setTag(holder);
            // viewHolder now points at this row, and setItemLabel and the check-state code below
            // write through it.
            viewHolder = (ViewHolder) row.getTag();
            String name = this.items[position].toString();

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder selectedHolder = (ViewHolder) row.getTag();
                    String selectedName = items[position].toString();
                    boolean checked = selectedHolder.checkBox.isChecked();
                    File selectedFile = null;
                    // Unchecking: the row's path is resolved by name, mapping the card row to the
                    // secondary storage path, the primary row to primary storage and a name that
                    // ends externalPath to externalPath; other names are children of
                    // currentFolder. The path leaves the mode's two lists at once, and
                    // DeselectTask prunes its files off the UI thread.
                    if (checked) {
                        AsyncTask<File, Void, String> task = new DeselectTask(this, position, selectedHolder);
                        if (sdCardName.equals(selectedName)) {
                            try {
                                internalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                                selectedFile = new File("" + internalPath);
                            } catch (NoSecondaryStorageException e) {
                                e.printStackTrace();
                            }
                        } else if (rootName.equals(selectedName)) {
                            selectedFile = new File("" + Environment.getExternalStorageDirectory());
                        } else if (externalPath != null && externalPath.endsWith(selectedName)) {
                            selectedFile = new File("" + externalPath);
                        } else {
                            selectedFile = new File(String.valueOf(currentFolder) + "/" + selectedName);
                        }
                        // If not every row is pending, code 3 is recorded and backupRequested set,
                        // so a later Done sends code 6.
                        if (adapter.getCount() != pendingSelected.size()) {
                            mode = 3;
                            UtilityBackupAll.setSelectSelectAllCount(3);
                            backupRequested = true;
                        }
                        if (!idle) {
                            deferredPaths.add(selectedFile.getAbsolutePath());
                        }
                        if (launchedFrom.equals("backupall")) {
                            backupAllSelected.remove(selectedFile.getAbsolutePath());
                            pendingSelected.remove(selectedFile.getAbsolutePath());
                        } else {
                            uploadSelected.remove(selectedFile.getAbsolutePath());
                            pendingUploadPaths.remove(selectedFile.getAbsolutePath());
                        }
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedFile);
                    } else {
                        // Checking the storage-card row first refreshes Environment2; if the card
                        // is not mounted the box stays clear and a toast explains why, using the
                        // same SECONDARY_STORAGE probe as itemClickListener when the card path is
                        // missing.
                        if (sdCardName.equals(selectedName)) {
                            try {
                                Environment2.updateDevices();
                                internalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                                if (!Environment2.getSecondaryExternalStorageState().equalsIgnoreCase("mounted")) {
                                    selectedHolder.checkBox.setChecked(false);
                                    String sdPath = internalPath;
                                    if (sdPath != null && sdPath != "") {
                                        if (!new File(internalPath).exists()) {
                                            String secondaryStorage = System.getenv("SECONDARY_STORAGE");
                                            Toast toast;
                                            if (secondaryStorage != null) {
                                                String sdRoot = secondaryStorage.contains(":")
                                                        ? secondaryStorage.substring(0, secondaryStorage.indexOf(":"))
                                                        : secondaryStorage;
                                                toast = !new File(sdRoot + "/abc").exists()
                                                        ? Toast.makeText(getApplicationContext(),
                                                        "No Read/Write permission to SDCard", Toast.LENGTH_SHORT)
                                                        : Toast.makeText(getApplicationContext(),
                                                        "Mount the SDCard", Toast.LENGTH_SHORT);
                                            } else {
                                                toast = Toast.makeText(getApplicationContext(), "Mount the SDCard",
                                                        Toast.LENGTH_SHORT);
                                            }
                                            toast.show();
                                            return;
                                        }
                                        Toast.makeText(getApplicationContext(), "Mount the SDCard",
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    Toast.makeText(getApplicationContext(), "Mount the SDCard", Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                selectedFile = new File("" + internalPath);
                            } catch (NoSecondaryStorageException e) {
                                e.printStackTrace();
                            }
                        } else if (rootName.equals(selectedName)) {
                            selectedFile = new File("" + Environment.getExternalStorageDirectory());
                        } else if (externalPath != null && externalPath.endsWith(selectedName)) {
                            selectedFile = new File("" + externalPath);
                        } else {
                            selectedFile = new File(String.valueOf(currentFolder) + "/" + selectedName);
                        }
                        AsyncTask<File, Void, String> task = new SelectTask(this, position, selectedHolder,
                                selectedFile);
                        if (!idle) {
                            deferredPaths.add(selectedFile.getAbsolutePath());
                        }
                        // The path joins the mode's two lists before the scan finishes, so a
                        // rebind already shows the row checked.
                        if (launchedFrom.equals("backupall")) {
                            backupAllSelected.add(selectedFile.getAbsolutePath());
                            pendingSelected.add(selectedFile.getAbsolutePath());
                        } else {
                            uploadSelected.add(selectedFile.getAbsolutePath());
                            pendingUploadPaths.add(selectedFile.getAbsolutePath());
                        }
                        // A select that makes every row pending reports 1 through
                        // setSelectAllCountfromBackupAll; otherwise code 5 is recorded.
                        if (adapter.getCount() == pendingSelected.size()) {
                            UtilityBackupAll.setSelectAllCountfromBackupAll(1);
                        } else {
                            mode = 5;
                            UtilityBackupAll.setSelectSelectAllCount(5);
                        }
                        UtilityBackupAll.setCheckUncheck(0);
                        int sdkInt = Build.VERSION.SDK_INT;
                        // idle is set true before the task starts, so SelectTask takes the
                        // scanning branch, not the queueing one.
                        idle = true;
                        if (sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedFile);
                        } else {
                            task.execute(selectedFile);
                        }
                        if (task.getStatus() == AsyncTask.Status.FINISHED) {
                            ((ViewHolder) row.getTag()).checkBox.setChecked(true);
                        }
                    }
                }
            });

            // After the label and icon, the row's path is resolved to decide its check mark; after
            // Jelly Bean the card row maps to the secondary storage path.
            int sdkInt = Build.VERSION.SDK_INT;
            setItemLabel(name);
            holder.imageView.setImageResource(this.items[position].getIcon());
            this.items[position].getIcon().intValue();
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            if (sdkInt > Build.VERSION_CODES.JELLY_BEAN && sdCardName.equals(name)) {
                try {
                    internalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                    filename = internalPath.toString();
                } catch (NoSecondaryStorageException e) {
                    e.printStackTrace();
                }
            } else {
                filename = new File(String.valueOf(currentFolder) + "/" + name).getAbsolutePath();
            }

            // Backup-all mode checks the row when its path is in backupAllSelected or
            // pendingSelected; plain mode uses uploadSelected and pendingUploadPaths. A checked
            // row enables Upload.
            if (launchedFrom.equals("backupall")) {
                if (!backupAllSelected.contains(filename)) {
                    if (pendingSelected.contains(filename)) {
                        uploadButton.setEnabled(true);
                        viewHolder.checkBox.setChecked(true);
                    } else {
                        pendingSelected.size();
                        viewHolder.checkBox.setChecked(false);
                    }
                } else {
                    viewHolder.checkBox.setChecked(true);
                    uploadButton.setEnabled(true);
                }
            } else if (!uploadSelected.contains(filename)) {
                if (pendingUploadPaths.contains(filename)) {
                    uploadButton.setEnabled(true);
                    viewHolder.checkBox.setChecked(true);
                } else {
                    pendingSelected.size();
                    viewHolder.checkBox.setChecked(false);
                }
            } else {
                viewHolder.checkBox.setChecked(true);
                uploadButton.setEnabled(true);
            }

            // Upload is enabled while selectedPaths is non-empty and otherwise disabled, except in
            // backup-all mode under code 3 from getforCheckUnchek, where the button is left as it
            // is.
            if (selectedPaths.size() > 0) {
                uploadButton.setEnabled(true);
            } else if (UtilityBackupAll.getforCheckUnchek() != 3 || !launchedFrom.equals("backupall")) {
                uploadButton.setEnabled(false);
            }
            return row;
        }
    }

    // Views of one row, kept in the row's tag so the container listener and setItemLabel can reach
    // them.
    static class ViewHolder {
        public RelativeLayout container;
        public TextView filename;
        public ImageView imageView;
        public TextView filefoldermoddate;
        public CheckBox checkBox;
        public ProgressBar progressBar;
    }

    // One row: its file or folder name, also returned by toString, and a drawable resource id for
    // its icon.
    class FileItem {
        public String name;
        public int icon;

        public FileItem(String name, Integer icon) {
            this.name = name;
            this.icon = icon;
        }

        public Integer getIcon() {
            return icon;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // Unselects a row's folder or file off the UI thread, showing a spinner in place of the
    // checkbox meanwhile. onPostExecute hands the remaining selection to
    // UtilityBackupAll.setOtherfilesListNew.
    public class DeselectTask extends AsyncTask<File, Void, String> {
        private View.OnClickListener listener;
        private int position;
        private ViewHolder holder;

        public DeselectTask(View.OnClickListener listener, int position, ViewHolder holder) {
            this.listener = listener;
            this.position = position;
            this.holder = holder;
        }

        /**
         * Puts the checkbox back, unchecked. The condition reduces to: Upload stays enabled unless
         * selectedPaths is empty and idle is true, so 0 files with idle true disables it, while 0
         * files with idle false keeps it on.
         */
        private void restoreRow() {
            if (listener != null) {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(false);
                if (selectedPaths.size() > 0 && idle
                        || selectedPaths.size() > 0 && !idle
                        || selectedPaths.size() == 0 && !idle) {
                    uploadButton.setEnabled(true);
                } else {
                    uploadButton.setEnabled(false);
                }
            }
        }

        @Override
        protected String doInBackground(File... args) {
            selectedPaths.size();
            // Runs on a pool thread; a null file is skipped, and any exception ends the walk
            // silently.
            if (args[0] != null) {
                try {
                    unselectRecursively(args[0]);
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String results) {
            selectedPaths.size();
            // On the UI thread: the pruned list is handed to UtilityBackupAll before the row is
            // restored.
            UtilityBackupAll.setOtherfilesListNew(selectedPaths);
            restoreRow();
        }

        @Override
        protected void onPreExecute() {
            holder.checkBox.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    // Two roles chosen by constructor: a row task (listener, holder, file) scans the ticked path
    // into selectedPaths, while the activity-only task started by Upload queues the selection in
    // plain mode. Each callback tells them apart by launchedFrom equal to "" with idle false,
    // which a row tap rules out by setting idle true first.
    public class SelectTask extends AsyncTask<File, Void, String> {
        private View.OnClickListener listener;
        private int position;
        private ViewHolder holder;
        private File file;
        private OtherFilesUploadActivity activity;

        private SelectTask(View.OnClickListener listener, int position, ViewHolder holder, File file) {
            this.listener = listener;
            this.position = position;
            this.holder = holder;
            this.file = file;
        }

        private SelectTask(OtherFilesUploadActivity activity) {
            this.activity = activity;
        }

        /**
         * Queueing role: close the dialog, open FileListActivity with the same drive extras and
         * finish. Row role: swap the spinner back for the checkbox and check it, except for the
         * secondary storage root when no file was found, which toasts instead. Upload is enabled
         * when files are selected or idle is false.
         */
        private void updateRow() {
            try {
                if (launchedFrom.equals("") && !idle) {
                    dismissDialog();
                    Intent intent = new Intent(getApplicationContext(), FileListActivity.class);
                    intent.putExtra("drivepath", driveRootPath);
                    intent.putExtra("drivename", driveName);
                    intent.putExtra("launchedFrom", launchedFrom);
                    startActivity(intent);
                    finish();
                } else if (listener != null) {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.checkBox.setVisibility(View.VISIBLE);
                    try {
                        internalPath = Environment2.getSecondaryExternalStorageDirectory().getAbsolutePath();
                    } catch (NoSecondaryStorageException e) {
                        e.printStackTrace();
                    }
                    if (internalPath.equals(file.getAbsolutePath()) && selectedPaths.size() == 0) {
                        Toast.makeText(getApplicationContext(), "Mount the SDCard", Toast.LENGTH_SHORT).show();
                    } else {
                        holder.checkBox.setChecked(true);
                    }
                    if (selectedPaths.size() > 0 && idle) {
                        uploadButton.setEnabled(true);
                    } else if (selectedPaths.size() == 0 && !idle) {
                        uploadButton.setEnabled(true);
                    } else if (selectedPaths.size() > 0) {
                        uploadButton.setEnabled(true);
                    }
                    cancelButton.setEnabled(true);
                    pendingPaths.clear();
                    selectedPaths.size();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(File... args) {
            // The queueing role queues and then clears all selections; the row role scans args[0],
            // swallowing errors.
            if (launchedFrom.equals("") && !idle) {
                queueSelectedFiles();
                clearSelections();
            } else if (args[0] != null) {
                try {
                    scanFolder(args[0]);
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String results) {
            // Clears UtilityBackupAll's path list, shows the already-uploaded toast once if
            // queueing found nothing, then updates the row or leaves the screen.
            UtilityBackupAll.clearOtherfilesList_withpath();
            if (alreadyUploaded) {
                alreadyUploaded = false;
                Toast.makeText(getApplicationContext(), "File(s) selected have already been uploaded",
                        Toast.LENGTH_SHORT).show();
            }
            updateRow();
        }

        @Override
        protected void onPreExecute() {
            // The queueing role shows the progress dialog; the row role swaps the checkbox for the
            // row spinner.
            if (launchedFrom.equals("") && !idle) {
                showProgressDialog(7);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
