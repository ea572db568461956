/*
 * Shows one remote backup folder as a list built by a loader over the local fileinfo table, and
 * navigates by rewriting currentPath, currentName and displayPath in openFolder and onKeyBack
 * before restarting that loader. A long press opens an ActionMode whose selection, held in
 * fileAdapter.selection with selectedItems and selectedCount beside it, feeds copy, move, delete,
 * rename, share, shortcut and download tasks. Those tasks report back to listener methods here,
 * which update local records, reload the list and map server error texts to a restart or a toast.
 * Permission and activity-result callbacks replay the interrupted action from saved fields.
 */
package com.dordero.android.ibackup.activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.BackupCallback2;
import com.dordero.android.ibackup.activity.util.FileInfo;
import com.dordero.android.ibackup.activity.util.ClipboardInterface;
import app.backup.CopyPasteTask;
import app.backup.DeleteFacebookRequestTask;
import app.backup.DeleteTask;
import app.backup.DiskBitmapLoader;
import com.dordero.android.ibackup.activity.util.ShareInfo;
import app.backup.FileListAdapter2;
import app.backup.Flags;
import app.backup.FolderDetailsTask;
import com.dordero.android.ibackup.activity.util.MD5;
import app.backup.ImageCache;
import app.backup.MoveFilesTask;
import app.backup.OperationResult;
import app.backup.Refreshable;
import app.backup.RenameTask;
import app.backup.RestoreTask;
import app.backup.ResultListener2;
import app.backup.AccountLoginHelper;
import app.backup.ShareCallback;
import app.backup.ShareTask;
import app.backup.StringListCallback;
import app.backup.ShareChooserFragment;
import app.backup.UpdateStarTask;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

import com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.ibackup.activity.calllogs.CallLogActivity;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.phone.CalendarActivity;
import com.dordero.android.ibackup.activity.phone.ContactActivity;
import com.dordero.android.ibackup.activity.sms.MySMSActivity;
import com.dordero.android.ibackup.activity.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.ibackup.activity.trustedDevice.TrustedDeviceActivity;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import com.dordero.android.ibackup.activity.util.IBackupApplication;

import app.cursor.BrowseCursor;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import app.calllog.UtilityWorkManager;
import app.permission.PermissionHelper;
import app.permission2.PermissionGroups;
import app.permission2.StoragePermissions;
import category.PermissionType;
import callback.ShareResultListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class FileListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>, StringListCallback, Refreshable, BackupCallback2, ShareResultListener,
        ShareChooserFragment.ShareTargetListener, ShareCallback, ResultListener2, FileDetailFragment.RefreshListener,
        TokenFetchTask.ResultListener {

    /**
     * Static, so every instance of this fragment in the process shares it. onKeyBack sets it true
     * and item clicks set it false; openFolder reads it to restart loader id 0 after a back step
     * and loader id 1 after a forward click.
     */
    private static Boolean isLoaderFirstLoad = false;
    /**
     * Maps each selected name to "false" for a folder or "true" for a file. onCreateActionMode
     * creates it fresh and onDestroyActionMode clears it; deselecting recomputes isOfflineEnabled
     * from whether any "false" value remains.
     */
    HashMap<String, String> selectedItems;
    /**
     * Chosen before a share link is requested (startShare, shareSelection, onNormalShare,
     * onCopyPublicLink) and read by onShareResult to send the finished link to a wall post, the
     * friends screen, the clipboard or the system share sheet.
     */
    ShareType shareType;
    /**
     * Holds the running ShareTask so onShareResult can read its status, link, item name, type and
     * location after it reports back.
     */
    ShareTask shareTask;
    ScrollListener scrollListener;
    Intent shareIntent;
    private TextView permissionText;
    TokenFetchTask upgradeTask;
    /**
     * Both receivers are created and registered on the application context in onCreate and
     * unregistered in onDestroy, so they stay registered across view recreation.
     */
    public RestoreProgressReceiver restoreProgressReceiver;
    public AdapterRefreshReceiver adapterRefreshReceiver;
    /**
     * Its selection holds the chosen items keyed by full remote path, and its mode (Flags.FLAG_ON
     * or FLAG_OFF) decides whether a click opens an item or toggles its selection.
     */
    public FileListAdapter2 fileAdapter;
    /**
     * fileName through fileVersion, together with itemCheckBox, keep the arguments of the latest
     * click or long press, so the permission and activity-result callbacks can replay
     * onItemClicked or onItemLongClicked for the same item after the user answers.
     */
    String fileName;
    private boolean canShowShareLink;
    String fileType;
    private boolean canShowShareMessage;
    String fileLastModified;
    String fileThumb;
    private ActionBar actionBar;
    String fileVersion;
    private SwipeRefreshLayout swipeRefreshLayout;
    CheckBox itemCheckBox;
    private TextView progressText;
    FileListListener listener;
    Context appContext;
    /**
     * Created in onCreate; onActivityResult hands every result to it first so the Facebook login
     * and share callbacks registered with it can fire.
     */
    private CallbackManager callbackManager = null;
    private ShareDialog shareDialog = null;
    private String shareName = "";
    /**
     * Last dialog created by showDialog or showAutoDialog; openFolder checks isAdded on it before
     * showing another loading dialog.
     */
    private DialogFragment activeDialog = null;
    private View fragmentView = null;
    public RecyclerView recyclerView = null;
    public TextView pathText = null;
    public ImageView placeholderImage = null;
    /**
     * Reassigned with a new DbFileInfo before most checks; it answers whether a path is a phone
     * folder and whether that phone folder belongs to this device.
     */
    private DbFileInfo fileDatabase = null;
    /**
     * Remote folder being listed. "/" is the root; openFolder strips a trailing slash from any
     * longer path, so "/A/B/" becomes "/A/B", and the loader filters fileinfo.referencefolder by
     * this exact value.
     */
    public String currentPath = "";
    /**
     * Last segment of currentPath, used as the action-bar title and by onKeyBack to cut the path
     * back to its parent.
     */
    public String currentName = "";
    /**
     * Folder the fragment was opened with; onLoadFinished only shows the backup-in-progress text
     * when the empty folder is this starting folder.
     */
    public String rootPath = "";
    boolean pendingRefresh = false;
    boolean isLocked = false;
    public TextView emptyView = null;
    /**
     * Either "copy", "move" or empty. While it holds copy or move, long presses are ignored,
     * category folders cannot be opened, the title reads as a destination prompt and scrolling
     * keeps pull-to-refresh off.
     */
    String pendingAction = "";
    public TextView noFilesView = null;
    boolean skipRefresh = false;
    boolean isDefaultView = true;
    private Dialog permissionDialog = null;
    public ProgressBar titleProgressBar = null;
    private String category = null;
    private TextView countView = null;
    /**
     * Loader from the latest onCreateLoader call; the upload receivers and stopUpload call
     * forceLoad on it to re-query the current folder, and onLoadFinished reads its result message.
     */
    public BrowseCursor fileCursorLoader = null;
    private String sqlQuery = "";
    /**
     * Value from Utility.getPhoneState. Path text hides "_" followed by this value, and titles
     * containing it are replaced by a device display name.
     */
    private String deviceId = "";
    private String lastError = "";
    private String deviceModel = "";
    /**
     * Folder given by the opening intent; for category views onKeyBack closes the screen once
     * navigation is back here.
     */
    private String initialPath = "";
    /**
     * Folder in which prepareCopyMove started the copy or move; pasteItems and moveItems refuse to
     * run when the destination is this same folder.
     */
    private String sourcePath = "";
    /**
     * Last path segment of the single item being renamed, set by showRenameDialog and sent to
     * RenameTask as the old name.
     */
    public String oldName = "";
    public Boolean isUploadMode = false;
    public Boolean isMyDeviceBackup = false;
    private String pendingToken = "";
    /**
     * Non-null between startSelectionMode and onDestroyActionMode; the click handlers call
     * invalidate on it, and the scroll listener leaves pull-to-refresh alone while it exists.
     */
    public ActionMode actionMode = null;
    private DeleteTask deleteTask = null;
    /**
     * Set when copy or cut is chosen; onPrepareActionMode then shows the paste menu, and
     * onDestroyActionMode turns it off again.
     */
    private boolean isPasteMode = false;
    private MoveFilesTask moveFilesTask = null;
    private CopyPasteTask copyPasteTask = null;
    private RenameTask renameTask = null;
    /**
     * Recomputed before every select or deselect and passed to the selection; it marks phone
     * folders and the category folders directly inside a phone folder.
     */
    public Boolean isDeviceItem = false;
    /**
     * When true, onPrepareActionMode offers only the share or shortcut menu, not the delete menu,
     * for selections containing folders. Device-item checks set it and onKeyBack resets it to
     * false.
     */
    private Boolean isShareOnly = false;
    /**
     * Turns false as soon as a folder is selected, which switches onPrepareActionMode to the menus
     * without the offline entry; onDestroyActionMode and a deselect that leaves no folder turn it
     * back on.
     */
    private Boolean isOfflineEnabled = true;
    /**
     * Set by openFolder when the landscape detail pane is replaced; the next empty successful load
     * dismisses the dialog, runs one onRefresh and clears it.
     */
    private Boolean shouldReloadOnResume = false;
    private DiskBitmapLoader imageLoader = null;
    public String deviceKey = "";
    /**
     * Becomes true at the first onLoadFinished and is not reset here; until then openFolder shows
     * the loading dialog and sets pendingLoadDialog.
     */
    public Boolean isLoadFinished = false;
    /**
     * Set when openFolder shows the loading dialog before any load has finished; the next
     * non-empty load dismisses that dialog and refreshes again when fewer than four rows came
     * back.
     */
    public Boolean pendingLoadDialog = false;
    private Boolean isFromSignup = false;
    private Boolean showAutoUploadDialog = false;
    private LinearLayout bottomBar = null;
    public LinearLayout bottomProgressBar = null;
    private Button restoreButton = null;
    private Button selectAllButton = null;
    private ImageView downloadCancelIcon = null;
    /**
     * Counts folders added to the selection; selecting a file does not raise it.
     * downloadSelectedItems opens dialog 19 when it is above zero, and startDownload treats every
     * item as a file when it is zero.
     */
    private int selectedCount = 0;
    String welcomeName = "";
    String welcomePath = "";
    /**
     * Running RestoreTask for downloads; cancelRestore cancels it unless it has already finished.
     */
    public RestoreTask restoreTask = null;
    /**
     * Mode string handed to every RestoreTask this fragment starts.
     */
    public String restoreMode = "0";
    /**
     * Position of the long-pressed item in the gallery cache, or -1 when it is not cached;
     * onBackupFinished passes it to the host after a rename.
     */
    private int selectedIndex = 0;
    /**
     * Readable breadcrumb shown in pathText. openFolder appends the decoded folder name unless
     * isPathAppended is set, and onKeyBack drops the last segment, e.g. "/Docs/Work" becomes
     * "/Docs".
     */
    public String displayPath = "";
    /**
     * Set by onKeyBack after it has already trimmed displayPath, so the following openFolder does
     * not append the parent's name a second time. Item clicks clear it.
     */
    public boolean isPathAppended = false;
    /**
     * Holds the trusted-device verification response from onActivityResult; while it is non-empty
     * dismissProgressDialog closes nothing, until startDownload or onShareResult clears it.
     */
    String trustedOtpResult = "";
    /**
     * These values must match the literal codes tested in onActivityResult and onRequestPermissionsResult. The "Select" variants resume
     * onItemClicked and the others resume onItemLongClicked, so each code belongs with the method
     * that requested it.
     */
    public final int requestCodeMedia = 1234;
    public final int requestCodeContacts = 2908;
    public final int requestCodeCalendar = 3872;
    public final int requestCodeCallLogs = 4567;
    public final int requestCodeSms = 5123;
    public final int requestCodeMediaFolder = 6612;
    public final int requestCodeContactsSelect = 7734;
    public final int requestCodeCalendarSelect = 8876;
    public final int requestCodeCallLogsSelect = 8881;
    public final int requestCodeSmsSelect = 9456;
    public final int requestCodeStorageSelect = 9512;
    public final int requestCodeDownload = 9646;
    public final int requestCodeManageStorage = 9909;
    /**
     * Same value that checkPermissionsAndSelectAll uses as a literal to resume the select-all
     * action.
     */
    public final int requestCodeStorage = 9991;
    private boolean pendingReload = false;
    /**
     * Set by downloadSelectedItems and cleared by any action-mode item click. After a successful
     * trusted-device check, onActivityResult resumes the download when this is true and reopens
     * the share dialog when only trustedOtpRequested is true.
     */
    private boolean trustedCheckPending = false;
    private boolean trustedOtpRequested = false;
    /**
     * True when the folder being shown or opened is a phone folder, or lies under one of its
     * Photos, Videos, Apps, Music or Other Files categories; it routes Contacts, Calendar, Call
     * Logs and SMS to their own screens and picks the empty-folder text.
     */
    public boolean isPhoneRoot = false;
    /**
     * Set by openFolder for the opened path: whether it is a phone folder, and whether that phone
     * folder belongs to this device. Together they choose the title and whether pasting into a
     * category folder is refused.
     */
    public boolean isDeviceFolder = false;
    public boolean isMyDeviceFolder = false;
    /**
     * Shared by the scroll listener, the action-mode callback and onLoadFinished to test whether
     * the first row is fully visible before enabling pull-to-refresh.
     */
    LinearLayoutManager layoutManager = null;
    /**
     * Filled row by row by onSelectAllClicked before each select call.
     */
    final HashMap<String, String> itemDetails = new HashMap<>();
    /**
     * Created directly in onCreate; stopUpload and getUploadProgress use it to finish an upload
     * key and to read per-path progress.
     */
    private GalleryFileUploadJobIntentService uploadService = null;
    boolean isItemSelectable = true;
    boolean isNeverAskAgain = true;
    /**
     * Lets onResume skip its reload once, because onCreateView has already started loader 1.
     */
    boolean isFirstResume = true;
    boolean isLongPressed = false;
    private String pendingStatus = "";
    private String pendingPath = "";
    private String pendingLink = "";
    private String pendingName = "";
    public boolean isSharing = false;
    /** Shared-with-me and archive (offline) listings: no new folder or upload there. */
    public boolean isSharedView = false;
    public boolean isArchiveView = false;
    Activity activity = null;
    boolean isItemClicked = false;
    private boolean isLoading = false;
    /**
     * Folder held by downloadItem while dialog 21 is shown; downloadPendingFolder downloads it and
     * resets this to empty.
     */
    String pendingDownloadPath = "";

    public FileListFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Both callbacks are empty; connecting to or losing a service changes no state here.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    /**
     * Listens for upload-queue broadcasts. A progress of 100 or -1 with result SUCCESS marks an
     * ended upload: the file's metadata from the extras is written to the local table and, when
     * the upload went into the folder on screen, the list and the host gallery are reloaded.
     */
    private BroadcastReceiver uploadResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                intent.getStringExtra("path");
                Integer uploadProgress = intent.getIntExtra("progress", 0);
                String uploadResult = intent.getStringExtra("uploadresult");
                String destPath = intent.getStringExtra("uploadpath");
                // Both 100 and -1 count as an ended upload; only a SUCCESS result goes on to save
                // metadata, so an unsuccessful upload leaves the table untouched.
                if (uploadProgress == 100 || uploadProgress == -1) {
                    if (uploadResult != null && uploadResult.equalsIgnoreCase("SUCCESS")) {
                        Hashtable<String, String> fileInfo = new Hashtable<String, String>();
                        String fileName = intent.getStringExtra("resname");
                        String fileVersion = intent.getStringExtra("ver");
                        String fileLastModifiedDate = intent.getStringExtra("lmd");
                        String fileSize = intent.getStringExtra("size");
                        String fileHasThumbnail = intent.getStringExtra("thumb");
                        String attribStar = intent.getStringExtra("attrib_star");
                        String resourceType = intent.getStringExtra("restype");
                        String attribDesc = intent.getStringExtra("attrib_desc");
                        String isShared = intent.getStringExtra("share");
                        String dateTaken = intent.getStringExtra("capture_date");
                        String saveDate = intent.getStringExtra("save_time");
                        String syncFolder = intent.getStringExtra("selectedDrivePath");
                        String isSyncFile = intent.getStringExtra("isSyncFile");
                        XmlResponseHandler dbHandler = new XmlResponseHandler(16, requireActivity().getApplicationContext(), syncFolder);
                        // Hashtable rejects null values, so an absent extra throws
                        // NullPointerException at its put; the outer catch prints it and nothing
                        // is saved or reloaded.
                        fileInfo.put("resname", fileName);
                        fileInfo.put("ver", fileVersion);
                        fileInfo.put("lmd", fileLastModifiedDate);
                        fileInfo.put("size", fileSize);
                        fileInfo.put("thumb", fileHasThumbnail);
                        fileInfo.put("attrib_star", attribStar);
                        fileInfo.put("restype", resourceType);
                        fileInfo.put("attrib_desc", attribDesc);
                        fileInfo.put("share", isShared);
                        fileInfo.put("capture_date", dateTaken);
                        fileInfo.put("save_time", saveDate);
                        // Only entries whose isSyncFile extra is "0" are inserted; any other value
                        // skips the insert but still closes the handler's transaction below.
                        if (isSyncFile.equals("0")) {
                            dbHandler.saveFileItem(fileInfo);
                        }
                        // Closes the insert helper and commits the handler's database transaction.
                        // setTransactionSuccessful must come before endTransaction, otherwise
                        // SQLite rolls the inserted row back; any failure in these three calls is
                        // ignored.
                        try {
                            dbHandler.insertHelper.close();
                            dbHandler.database.setTransactionSuccessful();
                            dbHandler.database.endTransaction();
                        } catch (Exception e) {
                        }

                        // Only an upload into the folder on screen triggers a reload; forceLoad
                        // re-runs the current loader's query and the host gallery refreshes from
                        // position 0.
                        if (currentPath.equals(destPath)) {
                            fileCursorLoader.forceLoad();
                            listener.refreshGallery(0, "gallery");
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Moves the progress bar of the row that shows the uploading path. Rows are matched by content
     * description, compared case-insensitively with the broadcast path, and only rows currently
     * attached to the RecyclerView are searched.
     */
    private BroadcastReceiver uploadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                View v;
                ProgressBar progressBar;
                String path = intent.getStringExtra("path");
                Integer progress = intent.getIntExtra("progress", 0);
                v = null;

                // v ends up as the matching child or null; clearing it in the else branch keeps
                // the last non-matching child from being used after the loop.
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    v = recyclerView.getChildAt(i);
                    String src = v.getContentDescription().toString();
                    if (src.equalsIgnoreCase(path)) {
                        break;
                    } else {
                        v = null;
                    }
                }

                if (v != null) {
                    progressBar = (ProgressBar) v.findViewById(R.id.upload_progress);
                } else {
                    progressBar = null;
                }

                if (progressBar != null) {
                    // Progress only moves forward: a broadcast value lower than the bar already
                    // shows, e.g. 40 after 60, is ignored.
                    if (progress >= progressBar.getProgress()) {
                        progressBar.setProgress(progress);
                    }
                }

                // At 100 the folder is re-queried so the row picks up its finished state, even
                // when no visible row matched.
                if (progress == 100) {
                    fileCursorLoader.forceLoad();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Same handling as uploadResultReceiver for broadcasts from the sync upload screen, except
     * that no save_time value is stored with the metadata.
     */
    private BroadcastReceiver syncUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                intent.getStringExtra("path");
                Integer uploadProgress = intent.getIntExtra("progress", 0);
                String uploadResult = intent.getStringExtra("uploadresult");
                String destPath = intent.getStringExtra("uploadpath");
                if (uploadProgress == 100 || uploadProgress == -1) {
                    if (uploadResult != null && uploadResult.equalsIgnoreCase("SUCCESS")) {

                        Hashtable<String, String> fileInfo = new Hashtable<String, String>();
                        String fileName = intent.getStringExtra("resname");
                        String fileVersion = intent.getStringExtra("ver");
                        String fileLastModifiedDate = intent.getStringExtra("lmd");
                        String fileSize = intent.getStringExtra("size");
                        String fileHasThumbnail = intent.getStringExtra("thumb");
                        String attribStar = intent.getStringExtra("attrib_star");
                        String resourceType = intent.getStringExtra("restype");
                        String attribDesc = intent.getStringExtra("attrib_desc");
                        String isShared = intent.getStringExtra("share");
                        String dateTaken = intent.getStringExtra("capture_date");
                        String syncFolder = intent.getStringExtra("selectedDrivePath");
                        String isSyncFile = intent.getStringExtra("isSyncFile");
                        XmlResponseHandler dbHandler = new XmlResponseHandler(16, requireActivity().getApplicationContext(), syncFolder);
                        fileInfo.put("resname", fileName);
                        fileInfo.put("ver", fileVersion);
                        fileInfo.put("lmd", fileLastModifiedDate);
                        fileInfo.put("size", fileSize);
                        fileInfo.put("thumb", fileHasThumbnail);
                        fileInfo.put("attrib_star", attribStar);
                        fileInfo.put("restype", resourceType);
                        fileInfo.put("attrib_desc", attribDesc);
                        fileInfo.put("share", isShared);
                        fileInfo.put("capture_date", dateTaken);
                        // As above, only isSyncFile "0" inserts a row, while the transaction is
                        // closed either way.
                        if (isSyncFile.equals("0")) {
                            dbHandler.saveFileItem(fileInfo);
                        }
                        try {
                            dbHandler.insertHelper.close();
                            dbHandler.database.setTransactionSuccessful();
                            dbHandler.database.endTransaction();
                        } catch (Exception e) {
                        }

                        if (currentPath.equals(destPath)) {
                            fileCursorLoader.forceLoad();
                            listener.refreshGallery(0, "gallery");
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Receives the outcome of the UpdateStarTask started by addToShortcuts. A failure only
     * surfaces when it carries the client-certificate message; a success shows its toast only when
     * a proxy address is set.
     */
    app.backup.ShareResultListener shortcutResultListener = new app.backup.ShareResultListener() {
        @Override
        public void onFailure(String result, String[] paths) {
            if (result.equalsIgnoreCase(requireActivity().getResources().getString(R.string.client_certificate_exception))) {
                Utility.showShortToast(requireActivity().getApplicationContext(),
                        requireActivity().getResources().getString(R.string.client_certificate_exception));
            }
        }

        @Override
        public void onSuccess(String result, String[] paths) {
            String proxyAddress = UtilityWorkManager.getProxyAddress(appContext);
            if (proxyAddress != null && !proxyAddress.isEmpty()) {
                Utility.showShortToast(requireActivity().getApplicationContext(), "Added to Shortcuts");
            }
        }
    };

    /**
     * Drives the selection ActionMode: onCreateActionMode inflates the first menu,
     * onPrepareActionMode rebuilds it after each invalidate, onActionItemClicked runs the chosen
     * operation and onDestroyActionMode returns the list to browsing state.
     */
    public ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Account configuration type read when the mode is created; "private" selects the
        // encrypted-account menu variants.
        String configType = "";

        @SuppressLint("WrongConstant")
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Clearing both flags means a later trusted-device result only resumes what this click
            // starts again: showShareDialog sets trustedOtpRequested and downloadSelectedItems
            // sets trustedCheckPending.
            trustedCheckPending = false;
            trustedOtpRequested = false;
            switch (item.getItemId()) {
                // Same reset as onDestroyActionMode, done before finish so the list is already
                // back in browsing state when the mode closes.
                case R.id.id_cancel_paste: {
                    selectAllButton.setText(R.string.restore_select_all);
                    bottomBar.setVisibility(View.GONE);
                    isPasteMode = false;
                    isDeviceItem = false;
                    fragmentView.setSelected(false);
                    actionMode = null;
                    fileAdapter.setMode(Flags.FLAG_OFF);
                    fileAdapter.notifyDataSetChanged();
                    isOfflineEnabled = true;
                    selectedItems.clear();
                    // Pull-to-refresh comes back only when the first row is fully visible at the
                    // top edge and no proxy is enabled.
                    boolean shouldEnableSwipeRefresh =
                            (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) && !UtilityWorkManager.isProxyEnabled(appContext.getApplicationContext()) &&
                                    ((recyclerView.getChildAt(0) == null) || recyclerView.getChildAt(0).getTop() == 0);
                    swipeRefreshLayout.setEnabled(shouldEnableSwipeRefresh);
                    mode.finish();
                    return true;
                }
                // Copy needs a network connection and a non-empty selection. Finishing the mode
                // runs onDestroyActionMode, which leaves fileAdapter.selection intact, so
                // prepareCopyMove can still read the chosen paths afterwards.
                case R.id.id_copy:
                    if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
                        if (fileAdapter.selection != null && fileAdapter.selection.size() > 0) {
                            pendingAction = "copy";
                            isPasteMode = true;
                            if (mode != null) {
                                mode.finish();
                            }
                            prepareCopyMove();
                        } else {
                            Toast.makeText(requireActivity().getApplicationContext(), "Select items to copy", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    return true;

                // Cut works like copy but records "move", so the later paste runs moveItems.
                case R.id.id_cut:
                    if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
                        if (fileAdapter.selection != null && fileAdapter.selection.size() > 0) {
                            pendingAction = "move";
                            isPasteMode = true;
                            if (mode != null) {
                                mode.finish();
                            }
                            prepareCopyMove();
                        } else {
                            Toast.makeText(requireActivity().getApplicationContext(), "Select items to move", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    return true;

                // showDialog(0) opens ActionDialogFragment type 0; finishing the mode does not
                // clear fileAdapter.selection, so the chosen paths stay available to
                // deleteSelectedItems.
                case R.id.id_delete:
                    if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
                        if (fileAdapter.selection == null || fileAdapter.selection.size() <= 0) {
                            Toast.makeText(requireActivity().getApplicationContext(), "Select items to delete", Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        showDialog(0);
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                    mode.finish();
                    return true;

                // Pasting into the Photos, Other Files, Videos, Music or Apps folder of a device
                // folder is refused by name, compared case-insensitively; otherwise pendingAction
                // picks moveItems or pasteItems and is cleared afterwards.
                case R.id.id_paste:
                    if (isDeviceFolder && (currentName.equalsIgnoreCase("photos") || currentName.equalsIgnoreCase("other files") ||
                            currentName.equalsIgnoreCase("videos") || currentName.equalsIgnoreCase("music") || currentName.equalsIgnoreCase("apps"))) {
                        Toast.makeText(requireActivity().getApplicationContext(), "You cannot paste files to this folder.", Toast.LENGTH_SHORT).show();
                    } else {
                        if (pendingAction.equalsIgnoreCase("move")) {
                            moveItems();
                        } else {
                            pasteItems();
                        }
                        isPasteMode = false;
                        mode.finish();
                        pendingAction = "";
                    }
                    return true;

                // Rename accepts exactly one selected item; more than one and none each get their
                // own message and keep the mode open.
                case R.id.id_rename:
                    if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
                        if (fileAdapter.selection == null || fileAdapter.selection.size() != 1) {
                            if (fileAdapter.selection != null && fileAdapter.selection.size() > 1) {
                                Toast.makeText(requireActivity().getApplicationContext(), "Select only one item to rename", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(requireActivity().getApplicationContext(), "Select item to rename", Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                        showRenameDialog();
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                    mode.finish();
                    return true;

                // shareSelection finishes the mode itself once the share list has been built.
                case R.id.id_share:
                    if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
                        shareSelection(mode);
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    return true;

                // A proxy address blocks shortcuts with the client-certificate message, while the
                // literal text "null" counts as no proxy. Otherwise the shortcut flag is set
                // locally and sent to the server by addToShortcuts.
                case R.id.id_shortcut:
                    if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
                        if (fileAdapter.selection != null && fileAdapter.selection.size() > 0) {
                            String proxyAddress = UtilityWorkManager.getProxyAddress(appContext);
                            if (proxyAddress != null && !proxyAddress.equalsIgnoreCase("null") && !proxyAddress.isEmpty()) {
                                Utility.showShortToast(requireActivity().getApplicationContext(), appContext.getResources().getString(R.string.client_certificate_exception));
                            } else {
                                addToShortcuts();
                                mode.finish();
                                Utility.showShortToast(requireActivity().getApplicationContext(), "Added to Shortcuts");
                            }
                        } else {
                            Utility.showShortToast(requireActivity().getApplicationContext(), "Select item for add to shortcut");
                        }
                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Pull-to-refresh is off for the whole selection; onDestroyActionMode decides whether
            // to turn it back on.
            swipeRefreshLayout.setEnabled(false);
            configType = AppPreferences.getPreferences().getString("configtype", "");
            mode.setTitle("Select items");
            MenuInflater inflater = requireActivity().getMenuInflater();
            if (configType.equalsIgnoreCase("private")) {
                inflater.inflate(R.menu.filelist_edit_actionmode_private_enc, menu);
            } else {
                inflater.inflate(R.menu.filelist_edit_actionmode, menu);
            }

            // A fresh map per mode, so names from an earlier selection never affect
            // isOfflineEnabled.
            selectedItems = new HashMap<String, String>();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectAllButton.setText(R.string.restore_select_all);
            bottomBar.setVisibility(View.GONE);
            isPasteMode = false;
            isDeviceItem = false;
            fragmentView.setSelected(false);
            actionMode = null;
            fileAdapter.setMode(Flags.FLAG_OFF);
            fileAdapter.notifyDataSetChanged();
            isOfflineEnabled = true;
            selectedItems.clear();
            boolean shouldEnableSwipeRefresh =
                    (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) && !UtilityWorkManager.isProxyEnabled(appContext.getApplicationContext()) &&
                            ((recyclerView.getChildAt(0) == null) || recyclerView.getChildAt(0).getTop() == 0);

            swipeRefreshLayout.setEnabled(shouldEnableSwipeRefresh);
        }

        // Rebuilt on every invalidate; with nothing selected the menu stays empty. Any folder in
        // the selection limits the menu to the share, shortcut or delete variants chosen by
        // account type and isShareOnly; paste mode shows the paste menu and turns the adapter's
        // selection mode off; otherwise the full edit menu, with or without offline, is used.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater;
            menu.clear();
            if (fileAdapter.selection.size() > 0) {
                if (getSelectionType() == 1) {
                    if (configType.equalsIgnoreCase("private")) {
                        inflater = requireActivity().getMenuInflater();
                        if (isShareOnly) {
                            inflater.inflate(R.menu.enc_shortcut_actionmode, menu);
                        } else {
                            inflater.inflate(R.menu.only_delete_actionmode, menu);
                        }
                    } else {
                        inflater = requireActivity().getMenuInflater();
                        if (isShareOnly) {
                            inflater.inflate(R.menu.share_only_actionmode, menu);
                        } else {
                            inflater.inflate(R.menu.share_delete_actionmode, menu);
                        }
                    }
                } else if (isPasteMode) {
                    mode.setTitle("Select a destination folder");
                    inflater = requireActivity().getMenuInflater();
                    inflater.inflate(R.menu.paste_actionmode, menu);

                    fileAdapter.setMode(Flags.FLAG_OFF);
                    fileAdapter.notifyDataSetChanged();
                    selectAllButton.setText(R.string.restore_select_all);
                    bottomBar.setVisibility(View.GONE);
                } else {
                    mode.setTitle("Select Items");
                    inflater = requireActivity().getMenuInflater();
                    if (configType.equalsIgnoreCase("private")) {
                        if (isOfflineEnabled) {
                            inflater.inflate(R.menu.filelist_edit_actionmode_private_enc, menu);
                        } else {
                            inflater.inflate(R.menu.filelist_edit_actionmode_no_offline_private_enc, menu);
                        }
                    } else {
                        if (isOfflineEnabled) {
                            inflater.inflate(R.menu.filelist_edit_actionmode, menu);
                        } else {
                            inflater.inflate(R.menu.filelist_edit_no_offline_actionmode, menu);
                        }
                    }
                }
                if (fileAdapter.selection.size() == 0) {
                    mode.setTitle("Select Items");
                } else {
                    // The title counts the whole selection, e.g. "3 selected".
                    mode.setTitle(fileAdapter.selection.size() + " selected");
                }
            }
            return true;
        }
    };

    /**
     * Any message posted here starts a share-link request with an empty view flag and password,
     * the same arguments onCopyPublicLink passes to createShareLink.
     */
    Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showDialog(11);
            shareTask = new ShareTask(requireActivity(), FileListFragment.this);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", ""});
            } else {
                shareTask.execute(new String[]{"", ""});
            }
        }
    };

    /**
     * Only a cancelled Facebook share is logged; errors and successes change nothing here.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("sharecallback", "dialog got canceled");
        }

        @Override
        public void onError(FacebookException error) {
        }

        @Override
        public void onSuccess(Sharer.Result result) {
        }
    };

    /**
     * Last step of shareSelection: the chosen files already sit in ArrayListContainer, and this
     * only decides between trusted-device verification and the share target dialog.
     */
    private void showShareDialog() {
        trustedOtpRequested = true;
        // Untrusted devices verify first. If sending the OTP reports false, TrustedDeviceActivity
        // opens with 3023, and onActivityResult reopens this dialog after success because trustedOtpRequested is
        // set above.
        if (!AppPreferences.getPreferences().getBoolean("isThisDeviceIPTrusted", false)) {
            Utility.startSendTrustedOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                @Override
                public void onSendTrustedDeviceOTPTaskCompleted(boolean status) {
                    if (!status) {
                        Intent intent = new Intent(requireActivity(), TrustedDeviceActivity.class);
                        startActivityForResult(intent, 3023);
                    }
                }
            });
        } else {
            // Any fragment tagged "dialog" is removed and ActionDialogFragment type 33 is shown in
            // its place under that tag.
            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            new ActionDialogFragment(this, 33).show(ft, "dialog");
        }
    }

    /**
     * Serves three roles decided by the second bottom-bar button's label: "Paste" and "Move"
     * finish a copy or move into the current folder, and any other label toggles selection of
     * every row. The labels come from enterCopyMoveMode, so those string resources must render
     * exactly as these literals.
     */
    private void onSelectAllClicked() {
        if (selectAllButton.getText().equals("Paste")) {
            if (isDeviceFolder && (currentName.equalsIgnoreCase("photos") || currentName.equalsIgnoreCase("other files") ||
                    currentName.equalsIgnoreCase("videos") || currentName.equalsIgnoreCase("music") || currentName.equalsIgnoreCase("apps"))) {
                Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
                return;
            }
            pasteItems();
        } else if (selectAllButton.getText().equals("Move")) {
            if (isDeviceFolder && (currentName.equalsIgnoreCase("photos") || currentName.equalsIgnoreCase("other files") ||
                    currentName.equalsIgnoreCase("videos") || currentName.equalsIgnoreCase("music") || currentName.equalsIgnoreCase("apps"))) {
                Toast.makeText(requireActivity().getApplicationContext(), R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
                return;
            }
            moveItems();
        } else {
            Cursor cursor = fileAdapter.getCursor();
            // When every row is already selected the whole selection is dropped and selectedCount
            // returns to 0; otherwise every row of the cursor is selected, including rows already
            // chosen.
            if (fileAdapter.getItemCount() == fileAdapter.selection.size()) {
                fileAdapter.selection.clear();
                ((CheckBox) recyclerView.findViewById(R.id.id_checkBox)).setChecked(false);
                selectedCount = 0;
                selectAllButton.setText(R.string.restore_select_all);
            } else if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                do {
                    isItemSelectable = true;
                    String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    String fileType = cursor.getString(cursor.getColumnIndex("filetype"));
                    cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                    String fileHasThumbnail = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                    String fileVersion = cursor.getString(cursor.getColumnIndex("version"));

                    // Row path rule used throughout: "/" plus "a.jpg" gives "/a.jpg", and "/Docs"
                    // plus "a.jpg" gives "/Docs/a.jpg".
                    String path = currentPath.endsWith("/") ? currentPath + fileName : currentPath + "/" + fileName;

                    isDeviceItem = false;
                    CheckBox checkBox = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);

                    try {
                        // Same device-item classification as markDeviceItem, repeated per row; a
                        // failing lookup leaves the row as a normal item.
                        fileDatabase = new DbFileInfo(requireActivity().getApplicationContext());
                        if (fileDatabase.isPhoneFolder(path)) {
                            if (fileDatabase.isMyPhoneFolder(path)) {
                                isShareOnly = true;
                            }
                            isDeviceItem = true;
                        } else if (fileDatabase.isPhoneFolder(currentPath)) {
                            if ((path.endsWith("Contacts")) || (path.endsWith("Calendar"))
                                    || (path.endsWith("Call Logs")) || (path.endsWith("SMS"))
                                    || (path.endsWith("Photos")) || (path.endsWith("Videos")) || (path.endsWith("Other Files"))
                                    || (path.endsWith("Apps")) || (path.endsWith("Music"))) {
                                isShareOnly = true;
                                isDeviceItem = true;
                            }
                        }
                    } catch (Exception ex) {
                    }
                    // Type "0" is a folder: it counts toward selectedCount and switches off the
                    // offline menu entries.
                    if (fileType.equals("0")) {
                        Log.e("filefragment", "filetype  = folder");
                        itemDetails.put("filetype", "folder");
                        itemDetails.put("filethumb", fileHasThumbnail);
                        itemDetails.put("filename", fileName);
                        itemDetails.put("fileversion", fileVersion);
                        fileAdapter.selection.select(path, itemDetails, isDeviceItem);
                        selectedCount++;
                        if (isOfflineEnabled) {
                            isOfflineEnabled = false;
                        }
                    } else {
                        itemDetails.put("filetype", "file");
                        itemDetails.put("filethumb", fileHasThumbnail);
                        itemDetails.put("filename", fileName);
                        itemDetails.put("fileversion", fileVersion);
                        fileAdapter.selection.select(path, itemDetails, isDeviceItem);
                    }

                    checkBox.setChecked(true);
                } while (cursor.moveToNext());
            }
            // The button shows deselect-all only when the selection size equals the row count.
            if (fileAdapter.getItemCount() == fileAdapter.selection.size()) {
                selectAllButton.setText(R.string.restore_deselect_all);
            } else {
                selectAllButton.setText(R.string.restore_select_all);
            }
            if (actionMode != null) {
                actionMode.invalidate();
            }
            fileAdapter.notifyDataSetChanged();
            return;
        }
        // Reached after pasteItems or moveItems was started from the bottom bar.
        isPasteMode = false;
    }

    /**
     * Decides whether currentPath lies inside a phone folder's category. It takes the text before
     * the category name, e.g. "/Dev_1/Photos/Trip" gives "/Dev_1/", and asks DbFileInfo whether
     * that is a phone folder; any lookup failure counts as false.
     */
    private void updatePhoneRootState() {
        try {
            String itemName = "";
            if (currentPath.contains("/Photos/")) {
                itemName = currentPath.substring(0, currentPath.indexOf("Photos"));
            } else if (currentPath.contains("/Videos/")) {
                itemName = currentPath.substring(0, currentPath.indexOf("Videos"));
            } else if (currentPath.contains("/Apps/")) {
                itemName = currentPath.substring(0, currentPath.indexOf("Apps"));
            } else if (currentPath.contains("/Music/")) {
                itemName = currentPath.substring(0, currentPath.indexOf("Music"));
            } else if (currentPath.contains("/Other Files/")) {
                itemName = currentPath.substring(0, currentPath.indexOf("Other Files"));
            }

            fileDatabase = new DbFileInfo(requireActivity().getApplicationContext());
            isPhoneRoot = fileDatabase.isPhoneFolder(itemName);
        } catch (Exception ex) {
            isPhoneRoot = false;
        }
    }

    /**
     * Sends the share link as plain text. The subject names the sharer from the stored first and
     * last name, falling back to the username only when both are empty.
     */
    private void shareLink(Context context, String uri) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");

        SharedPreferences prefs = AppPreferences.getPreferences();
        String firstname_share = prefs.getString("firstname", "");
        String lastname_share = prefs.getString("lastname", "");
        if (firstname_share.equalsIgnoreCase("") && lastname_share.equalsIgnoreCase("")) {
            i.putExtra(Intent.EXTRA_SUBJECT, prefs.getString("username", "") + "  shared files with you");
        } else {
            i.putExtra(Intent.EXTRA_SUBJECT, firstname_share + " " + lastname_share + "  shared files with you");
        }

        i.putExtra(Intent.EXTRA_TEXT, uri);
        // Before Android 10 the target list is filtered by package name; from Android 10 on the
        // plain system chooser is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            PackageManager pm = context.getPackageManager();

            List<ResolveInfo> infos = pm.queryIntentActivities(i, 0);
            Set<String> activityList = new HashSet<String>();
            List<Intent> targetShareIntents = new ArrayList<Intent>();
            Intent chooserIntent;
            // Offer every sharing app except this product family and a few excluded services
            for (ResolveInfo resolveInfo : infos) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (!(packageName.contains("com.dordero.android") || packageName.contains("com.idrive.photos.android") || packageName.contains("facebook") || packageName.contains("twitter") || packageName.contains("bluetooth") || packageName.contains("dropbox") || packageName.contains("instagram") || packageName.contains("vlc") || packageName.contains("skype"))) {
                    Intent targetIntent = new Intent(i);
                    targetIntent.setPackage(resolveInfo.activityInfo.packageName);
                    activityList.add(resolveInfo.activityInfo.packageName);
                    targetShareIntents.add(targetIntent);
                }
            }

            // With no allowed target, or nothing resolving the intent, ActivityNotFoundException
            // goes to the caller. If the resolved activity's package is among the allowed ones the
            // intent starts directly; otherwise the first allowed intent leads a chooser and the
            // rest become its initial intents.
            ResolveInfo info = pm.resolveActivity(i, 0);
            if (info == null || activityList.isEmpty()) {
                throw new ActivityNotFoundException();
            }

            if (activityList.contains(info.activityInfo.packageName)) {
                requireActivity().startActivity(i);
            } else {
                chooserIntent = Intent.createChooser(targetShareIntents.remove(0),
                        context.getResources().getText(R.string.share_with));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[0]));
                requireActivity().startActivity(chooserIntent);
            }
        } else {
            requireActivity().startActivity(Intent.createChooser(i, getResources().getText(R.string.share_with)));
        }
    }

    /**
     * Rows from the current device come first, then device folders, then ascending filetype so
     * folders (type "0") lead, then uploads in progress: "started" ranks 2, "new" 1 and anything
     * else 0, sorted descending. Names, compared case-insensitively, come last.
     */
    private String getNameSortOrder() {
        return "fileinfo.iscurrentdevice DESC ," + "fileinfo.isdevice DESC ,"
                + "fileinfo.filetype ," + "case when fileinfo.uploadstatus='started' then 2 when "
                + "fileinfo.uploadstatus='new' then 1 else 0 end DESC,"
                + "fileinfo.filename COLLATE NOCASE";
    }

    /**
     * Same leading keys as the name order; only the final key differs, placing the most recently
     * modified rows first.
     */
    private String getDateSortOrder() {
        return "fileinfo.iscurrentdevice DESC ," + "fileinfo.isdevice DESC ,"
                + "fileinfo.filetype ," + "case when fileinfo.uploadstatus='started' then 2 when "
                + "fileinfo.uploadstatus='new' then 1 else 0 end DESC,"
                + "fileinfo.lastmodifieddate DESC";
    }

    /**
     * Re-resolves the account's server address on a plain background thread with the stored
     * username and password. It returns at once and changes nothing on screen; callers use it
     * after an INVALID SERVER ADDRESS result.
     */
    private void fetchServerAddress() {
        Runnable proxyRunnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = AppPreferences.getPreferences();
                AccountLoginHelper.fetchServerAddress(prefs.getString("username", ""), prefs.getString("password", ""), appContext);
            }
        };

        Thread proxyThread = new Thread(proxyRunnable);
        proxyThread.start();
    }

    /**
     * Only the preference value "SORTA2Z", ignoring case, gives name order; every other value
     * gives date order.
     */
    private String getSortOrder() {
        if (Utility.getSortTechnique(requireActivity().getApplicationContext()).equalsIgnoreCase("SORTA2Z")) {
            return getNameSortOrder();
        }
        return getDateSortOrder();
    }

    /**
     * Clears the application-wide open flag before finishing the host activity.
     */
    private void closeFileList() {
        IBackupApplication.isFileListOpen = false;
        requireActivity().finish();
    }

    /**
     * Leaves copy/move mode: adapter and bottom bar return to normal, pendingAction is cleared and
     * the title restored. A name holding deviceId becomes a device display name, a name with no
     * "_" is shown as is, and otherwise the part from the last "_" is dropped, e.g. "Docs_2" shows
     * as "Docs".
     */
    private void exitCopyMoveMode() {
        fileAdapter.setModeAndAction(Flags.FLAG_OFF, "");
        fileAdapter.notifyDataSetChanged();
        restoreButton.setText(R.string.retore_button_text);
        selectAllButton.setText(R.string.restore_select_all);
        bottomBar.setVisibility(View.GONE);
        pendingAction = "";
        if (currentName.indexOf(deviceId) != -1) {
            if (currentName.indexOf(deviceModel) != -1) {
                currentName = "My Device Backup";
                isMyDeviceBackup = true;
            }
            currentName = getDeviceDisplayName(currentName);
            actionBar.setTitle(currentName);
        } else if (!currentName.contains("_")) {
            actionBar.setTitle(currentName);
        } else {
            String rollback = currentName.substring(0, currentName.lastIndexOf("_"));
            actionBar.setTitle(rollback);
        }
        requireActivity().invalidateOptionsMenu();

        // Pull-to-refresh stays off until the scroll listener or the next finished load enables it
        // again.
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Puts the adapter into its "copyOrMove" action and relabels the bottom bar: the first button
     * becomes Cancel and the second Paste or Move. Those labels are what onSelectAllClicked and
     * the restore button's click handler test.
     */
    private void enterCopyMoveMode() {
        fileAdapter.setModeAndAction(Flags.FLAG_OFF, "copyOrMove");
        fileAdapter.notifyDataSetChanged();
        // Refreshes isPhoneRoot for the folder where the copy or move starts.
        updatePhoneRootState();

        requireActivity().invalidateOptionsMenu();
        bottomBar.setVisibility(View.VISIBLE);
        restoreButton.setText(R.string.cancel);
        if (pendingAction.equalsIgnoreCase("copy")) {
            selectAllButton.setText(R.string.paste);
        } else {
            selectAllButton.setText(R.string.move);
        }
    }

    /**
     * Select-all runs only with storage access plus the contacts, calendar, call-log and SMS
     * groups. Without storage, all-files access is requested under 9991 and onActivityResult
     * answers; with storage, the missing groups are requested under 9991 and
     * onRequestPermissionsResult answers.
     */
    private void checkPermissionsAndSelectAll() {
        StoragePermissions permissions = StoragePermissions.INSTANCE;
        Context context = this.appContext;
        PermissionType[] deviceAccessPermissions = new PermissionType[]{
                PermissionType.MANAGE_STORAGE,
                PermissionType.CONTACTS,
                PermissionType.CALENDAR,
                PermissionType.CALL_LOGS,
                PermissionType.SMS
        };

        if (permissions.hasCategories(context, deviceAccessPermissions)) {
            onSelectAllClicked();
        } else if (!PermissionHelper.hasStoragePermission(this.appContext)) {
            PermissionHelper.requestAllFilesAccess(activity, 9991);
        } else {
            ArrayList<String> permissionsToRequest = new ArrayList<>();

            if (!PermissionHelper.hasContactsPermission(this.appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CONTACTS)));
            }
            if (!PermissionHelper.hasCalendarPermission(this.appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALENDAR)));
            }
            if (!PermissionHelper.hasSmsPermission(this.appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.SMS)));
            }
            if (!PermissionHelper.hasCallLogPermission(this.appContext)) {
                permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALL_LOGS)));
            }

            ActivityCompat.requestPermissions(requireActivity(), permissionsToRequest.toArray(new String[0]), 9991);
        }
    }

    /**
     * Dialog 11 covers the request; ShareTask receives the view flag and password as its two
     * parameters and reports through onShareResult.
     */
    private void createShareLink(String viewFlag, String password) {
        showDialog(11);
        shareTask = new ShareTask(requireActivity(), this);
        shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{viewFlag, password});
    }

    /**
     * Full manual reload: upload counts for the folder are recomputed, the list is emptied and
     * shows Loading..., and loader 1 is restarted for the same folder.
     */
    @Override
    public void onRefresh() {
        Utility.countUploadedFiles(currentPath, requireActivity().getApplicationContext());
        fileAdapter.swapCursor(null);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText("Loading...");
        titleProgressBar.setVisibility(View.VISIBLE);
        swipeRefreshLayout.setRefreshing(true);
        loadFileList("", 1);
        requireActivity().invalidateOptionsMenu();
    }

    /**
     * Removes the upload record for one file. Both values are quoted with sqlEscapeString, so a
     * name like O'Neil.txt becomes 'O''Neil.txt'; the name compares case-insensitively and the
     * destination path exactly.
     */
    private void deleteUploadEntry(String fileName, String destPath) {
        String whereClause = "uploadfilename = " + DatabaseUtils.sqlEscapeString(fileName)
                + " COLLATE NOCASE AND uploaddestpath = " + DatabaseUtils.sqlEscapeString(destPath);
        try {
            requireActivity().getContentResolver().delete(MyIBackupProvider.uploadInfoUri, whereClause, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records the last path segment of the single selection as oldName, e.g. "/Docs/a.txt" gives
     * "a.txt", and opens dialog 3 in either case. The rename menu item only gets here with exactly
     * one item selected.
     */
    private void showRenameDialog() {
        if (fileAdapter.selection.size() == 1) {
            for (String path : fileAdapter.selection.getSelectedKeys()) {
                oldName = path.substring(path.lastIndexOf("/") + 1);
            }
        } else {
            Utility.showShortToast(requireActivity().getApplicationContext(), "Select items to move");
        }
        showDialog(3);
    }

    /**
     * Cancels the running restore unless it has finished and, when hosted by FileListActivity,
     * lets the host reset its download state.
     */
    public void cancelRestore() {
        if (restoreTask != null && restoreTask.getStatus() != AsyncTask.Status.FINISHED) {
            restoreTask.cancel(true);
        }

        if (activity instanceof FileListActivity) {
            ((FileListActivity) activity).resetDownloadState();
        }
    }

    /**
     * Called with the intent of the share target the user picked. A name containing "facebook"
     * switches to a wall post, while any other name keeps the shareType chosen earlier. The link
     * is then requested with the intent's "sharecanview" and "sharepassword" extras.
     */
    @Override
    public void startShare(Intent in) {
        dismissDialog();
        this.shareIntent = in;
        Bundle bundle = in.getExtras();
        shareName = bundle.getString("name");
        if (shareName.contains("facebook")) {
            shareType = ShareType.POST_ON_WALL;
        }
        createShareLink(bundle.getString("sharecanview"), bundle.getString("sharepassword"));
    }

    /**
     * Copies the selection into ArrayListContainer's share list as ShareInfo entries. A single
     * item keeps the current shareType, while several force NORMAL_SHARE. With nothing selected
     * only a toast appears and the mode stays open.
     */
    void shareSelection(ActionMode mode) {
        if (fileAdapter.selection.size() > 0) {
            HashMap<String, String> fileEntryItem;
            if (fileAdapter.selection.size() == 1) {
                ArrayListContainer.setFilesForShare(null);
                for (String path : fileAdapter.selection.getSelectedKeys()) {
                    fileEntryItem = fileAdapter.selection.getSelection(path);
                    ArrayListContainer.getFilesForShare().add(new ShareInfo(path, fileEntryItem.get("filetype").toString(),
                            fileEntryItem.get("filename").toString(), fileEntryItem.get("filethumb").toString(),
                            fileEntryItem.get("fileversion").toString(), "0"));
                }
            } else {
                shareType = ShareType.NORMAL_SHARE;
                // setFilesForShare(null) resets the list before it is filled; entries are added in
                // the selection set's iteration order.
                ArrayListContainer.setFilesForShare(null);

                int index = 0;
                Set<String> files = fileAdapter.selection.getSelectedKeys();
                for (String path : files) {
                    fileEntryItem = fileAdapter.selection.getSelection(path);
                    ArrayListContainer.getFilesForShare().add(index, new ShareInfo(path,
                            fileEntryItem.get("filetype").toString(), fileEntryItem.get("filename").toString(),
                            fileEntryItem.get("filethumb").toString(), fileEntryItem.get("fileversion").toString(), "0"));
                    index++;
                }
            }

            showShareDialog();
            mode.finish();
        } else {
            Utility.showShortToast(requireActivity().getApplicationContext(), "Select items to share");
        }
    }

    /**
     * A SUCCESS result reloads the current folder with loader 0, and the file-count-zero message
     * shows as a toast; any other result is dropped once the dialog closes.
     */
    @Override
    public void onResult2(String result) {
        try {
            dismissProgressDialog();
            if (result != null && result.equalsIgnoreCase("SUCCESS")) {
                loadFileList("", 0);
            } else if (result != null && result.equalsIgnoreCase(appContext.getResources().getString(R.string.file_count_zero))) {
                Utility.showShortToast(appContext, appContext.getResources().getString(R.string.file_count_zero));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows ActionDialogFragment of the given type. Any fragment tagged with the type number is
     * removed first, and the new dialog uses the tag "dialog", which dismissProgressDialog and
     * dismissDialog look up. Type 5 cannot be cancelled. Nothing is shown while the activity is
     * finishing or this fragment is detached, and exceptions from show, such as committing after
     * state is saved, are only printed.
     */
    public void showDialog(int dialogType) {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        Fragment prev = getParentFragmentManager().findFragmentByTag(String.valueOf(dialogType));
        if (prev != null) {
            ft.remove(prev);
        }

        activeDialog = new ActionDialogFragment(this, dialogType);
        try {
            if (!activity.isFinishing() && !isDetached() && !activeDialog.isAdded()) {
                activeDialog.show(ft, "dialog");
                if (dialogType == 5) {
                    activeDialog.setCancelable(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like showDialog but under the tag "auto", so dismissProgressDialog and dismissDialog never
     * find it, and without the finishing or detached checks.
     */
    void showAutoDialog(int dialogType) {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        Fragment prev = getParentFragmentManager().findFragmentByTag(String.valueOf(dialogType));
        if (prev != null) {
            ft.remove(prev);
        }
        activeDialog = new ActionDialogFragment(this, dialogType);
        activeDialog.show(ft, "auto");
    }

    /**
     * Dialog 1 is the same one onCreateView shows after signup and openFolder shows while the
     * first load is pending.
     */
    @Override
    public void onBackupStarted() {
        showDialog(1);
    }

    /**
     * Shows the Facebook share dialog with only the link as content; when the SDK cannot show link
     * content nothing happens.
     */
    void postOnFacebookWall(String filePath, String fileType, String fileName, String fileLink, String isSyncFile) {
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(fileLink)).build();
            shareDialog.show(content);
        }
    }

    /**
     * Passes the item's path, type, name, link and sync flag to FbFriendShareActivity as bundle
     * extras.
     */
    void postOnFriendsWall(String filePath, String fileType, String fileName, String fileLink, String isSyncFile) {
        Intent intent = new Intent(requireActivity(), FbFriendShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("filepath", filePath);
        bundle.putString("filetype", fileType);
        bundle.putString("fileName", fileName);
        bundle.putString("fileLink", fileLink);
        bundle.putString("isSyncFile", isSyncFile);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Handles the end of the CopyPasteTask started by pasteItems. Copy mode is left first, then
     * each successfully copied item gets its local fileinfo row updated or inserted under the
     * destination. Server error texts map to a restart with stored data cleared, a server lookup,
     * or a toast.
     */
    @Override
    public void refresh() {
        // With the activity finishing nothing is handled, and the progress dialog is left as it
        // is.
        if (activity.isFinishing()) {
            return;
        }
        exitCopyMoveMode();
        String copyResult = copyPasteTask.getResult();
        if (copyResult.equalsIgnoreCase("SUCCESS")) {
            String newPath = copyPasteTask.getPath();
            ArrayList<Hashtable<String, String>> copyFilesList = copyPasteTask.getItems();
            int copiedItems = 0;
            // Each result is paired by position with ArrayListContainer.getFilesForMove(). The task results
            // must therefore keep the order in which prepareCopyMove filled that list.
            for (int index = 0; index < copyFilesList.size(); index++) {
                if (copyFilesList.get(index).get("result").equalsIgnoreCase("SUCCESS")) {
                    copiedItems++;
                    HashMap<String, String> fileEntryItem = ArrayListContainer.getFilesForMove().get(index);
                    // The stored record is pointed at the destination folder before it is written,
                    // so the copy appears under newPath while the source row stays as it was.
                    fileEntryItem.remove("referencefolder");
                    fileEntryItem.put("referencefolder", newPath);
                    if (Utility.hasFileEntry(requireActivity().getApplicationContext(), fileEntryItem.get("referencefolder"), fileEntryItem.get("filename"))) {
                        Utility.updateFileEntry(requireActivity().getApplicationContext(), fileEntryItem.get("filename"), fileEntryItem.get("referencefolder"),
                                fileEntryItem.get("contentlength"), fileEntryItem.get("lastmodifieddate"), fileEntryItem.get("hasthumbnail"),
                                fileEntryItem.get("version"));
                    } else {
                        Utility.insertFileEntry(fileEntryItem, requireActivity().getApplicationContext());
                    }
                }
            }
            // Zero successes give the "already exists" message and no reload.
            if (copiedItems > 0) {
                Utility.showShortToast(requireActivity().getApplicationContext(), "Selected items have been copied");
                loadFileList("", 0);
                listener.refreshGallery(0, "gallery");
            } else {
                Utility.showShortToast(requireActivity().getApplicationContext(), "File/folder already exists.");
            }
        } else if (copyResult.toLowerCase().indexOf("invalid username or password") != -1
                || copyResult.equalsIgnoreCase("INVALID PASSWORD")
                || copyResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
        } else if (copyResult.indexOf("INVALID SERVER ADDRESS") != -1) {
            fetchServerAddress();
        } else if (copyResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (copyResult.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_not_yet_configured));
        } else if (!copyResult.equalsIgnoreCase("")) {
            Toast.makeText(requireActivity().getApplicationContext(), copyResult, Toast.LENGTH_SHORT).show();
        }
        dismissProgressDialog();
    }

    /**
     * Marks every selected item as a shortcut in the local table, then sends one UpdateStarTask
     * for all of them. The params hold username, password, server, the decrypted encryption
     * password (empty when none is stored), an empty value, "1", and the comma-joined names with a
     * trailing comma, e.g. "a.txt,b.jpg,".
     */
    void addToShortcuts() {
        Set<String> fileSet = fileAdapter.selection.getSelectedKeys();
        StringBuffer paths = new StringBuffer();
        String[] targetArray = new String[fileSet.size()];
        SharedPreferences prefs = AppPreferences.getPreferences();
        String[] params = new String[7];
        params[5] = "1";
        params[0] = prefs.getString("username", params[0]);
        params[1] = prefs.getString("password", params[1]);
        params[2] = prefs.getString("servername", params[2]);
        String encPassword = prefs.getString("encpassword", "");
        if (encPassword == null) {
            encPassword = "";
        }
        // An empty stored value is passed on as empty rather than decrypted.
        params[3] = !encPassword.equalsIgnoreCase("") ? Utility.decryptPassword(requireActivity().getApplicationContext(), encPassword) : encPassword;

        int index = 0;
        for (String file : fileSet) {
            int pos = file.lastIndexOf("/");
            targetArray[index] = file;
            paths.append(file.substring(pos + 1) + ",");
            // The local flag is set for each name in the current folder before the server request
            // starts.
            Utility.setShortcutFlag("1", file.substring(pos + 1), currentPath, requireActivity().getApplicationContext(), "0");
            new ContentValues().put("isshortcut", "1");
            index++;
        }
        fileAdapter.notifyDataSetChanged();

        params[4] = "";
        params[6] = paths.toString();
        new UpdateStarTask(shortcutResultListener, requireActivity().getApplicationContext(), "0")
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params, targetArray);
    }

    /**
     * Replaces any fragment tagged "dialog" with ActionDialogFragment type 10, which also receives
     * the activity.
     */
    public void showShareOptionsDialog() {
        FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
        final Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        new ActionDialogFragment(this, requireActivity(), 10).show(ft, "dialog");
    }

    /**
     * Opens or toggles an item depending on the adapter mode. In browsing mode a folder opens
     * through openFolder, which needs a network connection, and a file goes to the host's openFile
     * with its position in the gallery cache. In selection mode the item is selected or deselected
     * and the action-mode menu is rebuilt.
     */
    public void onItemClicked(String fileName, String fileType, String fileLastModified, String fileThumb, String fileVersion, CheckBox itemCheckBox) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileLastModified = fileLastModified;
        this.fileThumb = fileThumb;
        this.fileVersion = fileVersion;
        this.itemCheckBox = itemCheckBox;
        HashMap<String, String> itemDetails = new HashMap<String, String>();
        isItemClicked = true;
        String appendedPath = (currentPath.endsWith("/")) ? (currentPath + fileName) : (currentPath + "/" + fileName);
        // While the "isbackup" preference is true the phone-folder check is skipped; every branch
        // still needs the network before opening.
        boolean isBackupPending = AppPreferences.getPreferences().getBoolean("isbackup", false);
        isLoaderFirstLoad = false;
        if (fileAdapter.getMode() == Flags.FLAG_OFF.intValue()) {
            if (fileType.equals("0")) {
                isPathAppended = false;
                if (!isBackupPending) {
                    // Opening this device's phone folder first replaces a visible detail pane with
                    // BrandingFragment.
                    if ((fileDatabase = new DbFileInfo(requireActivity().getApplicationContext())).isMyPhoneFolder(appendedPath)) {
                        if (requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
                            BrandingFragment detailFragment = new BrandingFragment();
                            getParentFragmentManager().beginTransaction().replace(R.id.id_detailfragment, detailFragment).commit();
                        }
                        if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
                            openFolder(fileName, appendedPath);
                            return;
                        }
                    } else if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
                        openFolder(fileName, appendedPath);
                        return;
                    }
                } else if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
                    openFolder(fileName, appendedPath);
                    return;
                }
                // Reached only when no network is available.
                Toast.makeText(requireActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
            } else {
                // The file is looked up in the gallery cache by a FileInfo keyed with MD5 of
                // folder, name and modified time, the same key cacheFolderEntries builds; a file
                // absent from the cache is passed as -1.
                String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                ArrayList<FileInfo> cacheEntries = ArrayListContainer.getGalleryFilesWithThumb();
                String itemKey = MD5.md5(currentPath + fileName + fileLastModified);
                FileInfo cacheEntry = new FileInfo(fileName, currentPath, itemKey, "0");
                listener.openFile(cacheEntries.indexOf(cacheEntry), fileName, appendedPath, fileLastModified, currentPath);
            }
        } else {
            isDeviceItem = false;
            // Deselecting repeats the device-item check so the selection removes the entry with
            // the same device flag it was added with.
            if (fileAdapter.selection.isSelected(appendedPath)) {
                try {
                    fileDatabase = new DbFileInfo(requireActivity().getApplicationContext());
                    if (fileDatabase.isPhoneFolder(appendedPath)) {
                        if (fileDatabase.isMyPhoneFolder(appendedPath)) {
                            isShareOnly = false;
                        }
                        isDeviceItem = true;
                    } else if (fileDatabase.isPhoneFolder(currentPath)
                            && ((appendedPath.endsWith("Contacts")) || (appendedPath.endsWith("Photos"))
                            || (appendedPath.endsWith("Videos")) || (appendedPath.endsWith("Calendar"))
                            || (appendedPath.endsWith("Call Logs")) || (appendedPath.endsWith("Other Files"))
                            || (appendedPath.endsWith("SMS")) || (appendedPath.endsWith("Apps")) || (appendedPath.endsWith("Music")))) {
                        isShareOnly = true;
                        isDeviceItem = true;
                    }
                } catch (Exception ex) {
                }
                itemCheckBox.setChecked(false);
                fileAdapter.selection.deselect(appendedPath, isDeviceItem);
                selectAllButton.setText(R.string.restore_select_all);
                // selectedCount is decremented on every deselect but stops at zero.
                if (this.selectedCount != 0) {
                    this.selectedCount--;
                }
                selectedItems.remove(fileName);
                // Offline entries come back once no folder ("false") is left in selectedItems.
                isOfflineEnabled = !selectedItems.containsValue("false");
            } else {
                try {
                    fileDatabase = new DbFileInfo(requireActivity().getApplicationContext());
                    if (fileDatabase.isPhoneFolder(appendedPath)) {
                        if (fileDatabase.isMyPhoneFolder(appendedPath)) {
                            isShareOnly = true;
                        }
                        isDeviceItem = true;
                    } else if (fileDatabase.isPhoneFolder(currentPath)
                            && ((appendedPath.endsWith("Contacts")) || (appendedPath.endsWith("Calendar"))
                            || (appendedPath.endsWith("Call Logs")) || (appendedPath.endsWith("SMS"))
                            || (appendedPath.endsWith("Photos")) || (appendedPath.endsWith("Videos"))
                            || (appendedPath.endsWith("Other Files")) || (appendedPath.endsWith("Apps")) || (appendedPath.endsWith("Music")))) {
                        isShareOnly = true;
                        isDeviceItem = true;
                    }
                } catch (Exception ex) {
                }
                if (fileType.equals("0")) {
                    Log.e("filefragment 3", "filetype  = folder");
                    itemDetails.put("filetype", "folder");
                    itemDetails.put("filethumb", fileThumb);
                    itemDetails.put("filename", fileName);
                    itemDetails.put("fileversion", fileVersion);
                    fileAdapter.selection.select(appendedPath, itemDetails, isDeviceItem);
                    this.selectedCount++;
                    selectedItems.put(fileName, "false");
                    if (isOfflineEnabled) {
                        isOfflineEnabled = false;
                    }
                } else {
                    itemDetails.put("filetype", "file");
                    itemDetails.put("filethumb", fileThumb);
                    itemDetails.put("filename", fileName);
                    itemDetails.put("fileversion", fileVersion);
                    fileAdapter.selection.select(appendedPath, itemDetails, isDeviceItem);
                    selectedItems.put(fileName, "true");
                }
                itemCheckBox.setChecked(true);
                // The button switches to deselect-all as soon as the last row is selected.
                if (fileAdapter.getItemCount() == fileAdapter.selection.size()) {
                    selectAllButton.setText(R.string.restore_deselect_all);
                }
            }
            // Rebuilds the menu and title count for the new selection; in selection mode
            // actionMode was created by startSelectionMode.
            actionMode.invalidate();
        }
    }

    /**
     * A folder download is deferred: its path is kept in pendingDownloadPath and dialog 21 is
     * posted, with downloadPendingFolder doing the work later. A file starts a RestoreTask at once
     * with that single path.
     */
    public void downloadItem(String destPath, String fileType) {
        ArrayList<String> files = new ArrayList<String>();
        ArrayList<String> folders = new ArrayList<String>();
        if (fileType.equals("0")) {
            pendingDownloadPath = destPath;
            folders.add(destPath);
            // Posting defers the dialog until the current message has been handled; new Handler()
            // binds to the calling thread's Looper.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showDialog(21);
                }
            });
        } else {
            files.add(destPath);
            restoreTask = new RestoreTask(requireActivity(), this, files, folders, restoreMode);
            restoreTask.execute(new String[0]);
        }
    }

    /**
     * Handles the TokenFetchTask started by startUpgrade. The result has the form STATUS:value,
     * e.g. "SUCCESS:abc" opens the upgrade page for token "abc", while another status shows the
     * value as a toast. A result without ":" is ignored, and only the text up to a second ":" is
     * used as the value.
     */
    @Override
    public void onResult(String result) {
        dismissProgressDialog();
        if (result.indexOf(":") != -1) {
            String[] tempResult = result.split(":");
            String value = tempResult[1];
            if (tempResult[0].equalsIgnoreCase("SUCCESS")) {
                openTokenUrl(value);
            } else {
                Utility.showShortToast(requireActivity().getApplicationContext(), value);
            }
        }
    }

    /**
     * Marks the long-pressed item as a device item when it is a phone folder or a category folder
     * inside one, and as share-only when it is this phone's folder or such a category folder.
     */
    private void markDeviceItem(String appendedPath) {
        // isDeviceItem starts false on every call, while isShareOnly is only set to true here and
        // otherwise keeps its earlier value.
        isDeviceItem = false;
        try {
            fileDatabase = new DbFileInfo(requireActivity().getApplicationContext());
            if (fileDatabase.isPhoneFolder(appendedPath)) {
                if (fileDatabase.isMyPhoneFolder(appendedPath)) {
                    isShareOnly = true;
                }
                isDeviceItem = true;
            } else if (fileDatabase.isPhoneFolder(currentPath)
                    && ((appendedPath.endsWith("Contacts")) || (appendedPath.endsWith("Calendar"))
                    || (appendedPath.endsWith("Call Logs")) || (appendedPath.endsWith("SMS"))
                    || (appendedPath.endsWith("Photos")) || (appendedPath.endsWith("Videos"))
                    || (appendedPath.endsWith("Other Files")) || (appendedPath.endsWith("Apps")) || (appendedPath.endsWith("Music")))) {
                isShareOnly = true;
                isDeviceItem = true;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Adds the long-pressed item to the selection, starting selection mode first when it is not
     * active. While a copy or move is pending it does nothing.
     */
    public void onItemLongClicked(String fileName, String fileType, String fileLastModified, String fileThumb, String fileVersion, CheckBox itemCheckBox) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileLastModified = fileLastModified;
        this.fileThumb = fileThumb;
        this.fileVersion = fileVersion;
        this.itemCheckBox = itemCheckBox;
        HashMap<String, String> itemDetails = new HashMap<String, String>();
        isLongPressed = true;
        if (!pendingAction.equalsIgnoreCase("copy") && !pendingAction.equalsIgnoreCase("move")) {
            if (actionMode != null) {
                String appendedPath = currentPath.endsWith("/") ? currentPath + fileName : currentPath + "/" + fileName;
                markDeviceItem(appendedPath);
                if (fileType.equals("0")) {
                    Log.e("filefragment 1", "filetype  = folder");
                    itemDetails.put("filetype", "folder");
                    itemDetails.put("filethumb", fileThumb);
                    itemDetails.put("filename", fileName);
                    itemDetails.put("fileversion", fileVersion);
                    fileAdapter.selection.select(appendedPath, itemDetails, isDeviceItem);
                    selectedCount++;
                    selectedItems.put(fileName, "false");
                    if (isOfflineEnabled) {
                        isOfflineEnabled = false;
                    }
                } else {
                    itemDetails.put("filetype", "file");
                    itemDetails.put("filethumb", fileThumb);
                    itemDetails.put("filename", fileName);
                    itemDetails.put("fileversion", fileVersion);
                    fileAdapter.selection.select(appendedPath, itemDetails, isDeviceItem);
                    selectedItems.put(fileName, "true");
                }
                itemCheckBox.setChecked(true);
                if (fileAdapter.getItemCount() == fileAdapter.selection.size()) {
                    selectAllButton.setText(R.string.restore_deselect_all);
                }
            } else {
                // startSelectionMode clears the selection and creates actionMode before the item
                // is added, so this item starts the new selection.
                startSelectionMode();
                String appendedPath = currentPath.endsWith("/") ? currentPath + fileName : currentPath + "/" + fileName;
                // The pressed item's position in the gallery cache is kept in selectedIndex, -1 if
                // absent, for use after a rename.
                ArrayList<FileInfo> cacheEntries = ArrayListContainer.getGalleryFilesWithThumb();
                String itemKey = MD5.md5(currentPath + fileName + fileLastModified);
                selectedIndex = cacheEntries.indexOf(new FileInfo(fileName, currentPath, itemKey, "0"));
                isLoaderFirstLoad = false;
                markDeviceItem(appendedPath);
                if (fileType.equals("0")) {
                    Log.e("filefragment 2", "filetype  = folder");
                    itemDetails.put("filetype", "folder");
                    itemDetails.put("filethumb", fileThumb);
                    itemDetails.put("filename", fileName);
                    itemDetails.put("fileversion", fileVersion);
                    fileAdapter.selection.select(appendedPath, itemDetails, isDeviceItem);
                    selectedCount++;
                    selectedItems.put(fileName, "false");
                    if (isOfflineEnabled) {
                        isOfflineEnabled = false;
                    }
                } else {
                    itemDetails.put("filetype", "file");
                    itemDetails.put("filethumb", fileThumb);
                    itemDetails.put("filename", fileName);
                    itemDetails.put("fileversion", fileVersion);
                    fileAdapter.selection.select(appendedPath, itemDetails, isDeviceItem);
                    selectedItems.put(fileName, "true");
                }
                itemCheckBox.setChecked(true);
                if (fileAdapter.getItemCount() == fileAdapter.selection.size()) {
                    selectAllButton.setText(R.string.restore_deselect_all);
                }
            }
            // Updates the title to the new count and reshapes the menu for folders or files.
            actionMode.invalidate();
        }
    }

    /**
     * Starts the download of the folder kept by downloadItem: dialog 18 is posted, a RestoreTask
     * gets that folder alone, and the pending path is cleared.
     */
    public void downloadPendingFolder() {
        ArrayList<String> files = new ArrayList<String>();
        ArrayList<String> folders = new ArrayList<String>();
        folders.add(pendingDownloadPath);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showDialog(18);
            }
        });

        restoreTask = new RestoreTask(requireActivity(), this, files, folders, restoreMode);
        restoreTask.execute(new String[0]);
        pendingDownloadPath = "";
    }

    /**
     * Builds the BrowseCursor for currentPath from the joined select of getFileListQuery, the
     * referencefolder filter, e.g. fileinfo.referencefolder='/Docs' for "/Docs", and the sort
     * order from preferences. Pull-to-refresh is disabled and its spinner shown until
     * onLoadFinished.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        DbFileInfo dbAdapter = new DbFileInfo(requireActivity().getApplicationContext());
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(true);
        isLoading = true;
        sqlQuery = getFileListQuery(currentPath);

        String wherePaths = "fileinfo.referencefolder" + "=" + DatabaseUtils.sqlEscapeString(currentPath);
        String sortOrder = getSortOrder();

        fileCursorLoader = new BrowseCursor(requireActivity().getApplicationContext(), dbAdapter,
                sqlQuery, null, currentPath, id, wherePaths, sortOrder, deviceId);
        ActivityCompat.invalidateOptionsMenu(getActivity());
        return fileCursorLoader;
    }

    /**
     * Downloads one folder right away, without the confirmation step downloadItem uses.
     */
    public void downloadFolder(String filePath) {
        ArrayList<String> files = new ArrayList<String>();
        ArrayList<String> folders = new ArrayList<String>();
        folders.add(filePath);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                showDialog(18);
            }
        });

        restoreTask = new RestoreTask(requireActivity(), this, files, folders, restoreMode);
        restoreTask.execute(new String[0]);
    }

    /**
     * Removes the upload's records through Utility and the provider, re-queries the folder, then
     * tells the upload service that the key is done. Without a service only the empty hook runs.
     */
    public void stopUpload(String uploadKey, String fileName, String folderPath) {
        if (uploadService != null) {
            Utility.deleteUploadInfo(requireActivity(), folderPath, fileName, "0");
            deleteUploadEntry(fileName, folderPath);
            fileCursorLoader.forceLoad();
            uploadService.onFileUploaded(uploadKey);
        } else {
            Log.e("at stop upload Service=", "null");
            onUploadServiceUnavailable();
        }
    }

    /**
     * Starts copying the prepared items into the current folder. It refuses when this is the
     * source folder or one of the items itself, e.g. copying "/A/B" while inside "/A/B", and when
     * every name already exists here. One new name is enough to show dialog 7 and start the
     * CopyPasteTask, whose result arrives in refresh.
     */
    void pasteItems() {
        boolean isSamePath = false;
        boolean canPaste = false;
        String result = "Source and destination folder is same";
        if (!(sourcePath.equalsIgnoreCase(currentPath))) {
            ArrayList<HashMap<String, String>> folderItems = ArrayListContainer.getFilesForMove();
            for (int index = 0; index < folderItems.size(); index++) {
                HashMap<String, String> fileEntryItem = folderItems.get(index);
                String referenceFolder = fileEntryItem.get("referencefolder");
                String fileName = fileEntryItem.get("filename");
                // Compares each item's own full path with the destination, ignoring case.
                if ((referenceFolder.endsWith("/") ? referenceFolder + fileName : referenceFolder + "/" + fileName).equalsIgnoreCase(currentPath)) {
                    isSamePath = true;
                }
                // canPaste turns true as soon as any one name is absent from the destination
                // folder.
                if (!Utility.fileExistsInFolder(requireActivity().getApplicationContext(), currentPath, fileName)) {
                    canPaste = true;
                }
            }
            if (!isSamePath) {
                if (canPaste) {
                    showDialog(7);
                    copyPasteTask = new CopyPasteTask(requireActivity().getApplicationContext(), this);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        copyPasteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentPath});
                        return;
                    }
                    copyPasteTask.execute(new String[]{currentPath});
                    return;
                }
                result = "File(s)/folder(s) already exists.";
            }
        }
        Utility.showShortToast(requireActivity().getApplicationContext(), result);
    }

    /**
     * success is true only for a multiple selection. For exactly one item, message carries that
     * item's filetype entry ("folder" or "file"); otherwise it is empty.
     */
    public OperationResult getSelectionInfo() {
        OperationResult result = new OperationResult();
        result.success = fileAdapter.selection.size() > 1;
        String selectedFile;
        if (fileAdapter.selection.size() == 1) {
            String selectedFolder = null;
            Iterator<String> iter = fileAdapter.selection.getSelectedKeys().iterator();
            while (iter.hasNext()) {
                selectedFolder = iter.next();
            }
            selectedFile = fileAdapter.selection.getSelection(selectedFolder).get("filetype");
        } else {
            selectedFile = "";
        }
        result.message = selectedFile;
        return result;
    }

    /**
     * Handles the end of the MoveFilesTask started by moveItems. For each moved item the fileinfo,
     * download, child and offline records are re-pointed from the old folder to the new one;
     * errors map as in refresh.
     */
    @Override
    public void onDone() {
        exitCopyMoveMode();
        String moveResult = moveFilesTask.getResult();
        if (moveResult.equalsIgnoreCase("SUCCESS")) {
            int movedItems = 0;
            String newPath = moveFilesTask.getPath();
            ArrayList<Hashtable<String, String>> moveFilesList = moveFilesTask.getEntries();
            // Results are matched to ArrayListContainer.getFilesForMove() by position, the same way as in
            // onCopyCompleted.
            for (int index = 0; index < moveFilesList.size(); index++) {
                if ((moveFilesList.get(index)).get("result").equalsIgnoreCase("SUCCESS")) {
                    ++movedItems;
                    HashMap<String, String> fileEntryItem = ArrayListContainer.getFilesForMove().get(index);
                    String referenceFolder = fileEntryItem.get("referencefolder");
                    String fileName = fileEntryItem.get("filename");
                    // E.g. an item "x" moved from "/A" to "/B" gives oldSrcPath "/A/x" and
                    // newSrcPath "/B/x"; child entries are moved by these full paths.
                    String newSrcPath = newPath.endsWith("/") ? newPath + fileName : newPath + "/" + fileName;
                    String oldSrcPath = referenceFolder.endsWith("/") ? referenceFolder + fileName : referenceFolder + "/" + fileName;

                    Utility.moveFileInfo(requireActivity().getApplicationContext(), fileName, fileName, referenceFolder, newPath);
                    Utility.moveDownloadInfo(requireActivity().getApplicationContext(), fileName, fileName, referenceFolder, newPath);
                    Utility.moveChildEntries(requireActivity().getApplicationContext(), oldSrcPath, newSrcPath, fileName);
                    Utility.moveOfflineInfo(requireActivity().getApplicationContext(), fileName, fileName, referenceFolder, newPath);
                }
            }
            if (movedItems > 0) {
                Utility.showShortToast(requireActivity().getApplicationContext(), "Selected items have been moved");
                loadFileList("", 0);
                listener.refreshGallery(0, "gallery");
            } else {
                Utility.showShortToast(requireActivity().getApplicationContext(), "File already exists");
            }
        } else if (moveResult.toLowerCase().indexOf("invalid username or password") != -1
                || moveResult.equalsIgnoreCase("INVALID PASSWORD")
                || moveResult.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
        } else if (moveResult.indexOf("INVALID SERVER ADDRESS") != -1) {
            fetchServerAddress();
        } else if (moveResult.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (moveResult.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_not_yet_configured));
        } else if (!moveResult.equalsIgnoreCase("")) {
            Toast.makeText(requireActivity().getApplicationContext(), moveResult, Toast.LENGTH_SHORT).show();
        }
        dismissProgressDialog();
    }

    /**
     * The callback manager sees every result first. Branches that return handle their own case,
     * and three fall through to downloadSelectedItems: code 3023 with a SUCCESS response while
     * trustedCheckPending is set, code 9512 with all five categories granted, and code 9646 with
     * storage granted. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // 3023 is the TrustedDeviceActivity result; no data or any response but SUCCESS stops the
        // resumed flow.
        if (requestCode == 3023) {
            if (data == null) {
                return;
            }
            trustedOtpResult = data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
            if (trustedOtpResult == null || !trustedOtpResult.equals("SUCCESS")) {
                return;
            }
            if (!trustedCheckPending) {
                if (trustedOtpRequested) {
                    showShareDialog();
                }
                return;
            }
        } else if (requestCode == 9512) {
            if (!StoragePermissions.INSTANCE.hasCategories(appContext, PermissionType.MANAGE_STORAGE, PermissionType.CONTACTS,
                    PermissionType.CALENDAR, PermissionType.CALL_LOGS, PermissionType.SMS)) {
                if (PermissionHelper.hasStoragePermission(this.appContext)) {
                    ActivityCompat.requestPermissions(requireActivity(), getMissingPermissions().toArray(new String[0]), 9512);
                    return;
                }
                PermissionHelper.showOpenSettingsDialog(requireActivity(), 4, true);
                return;
            }
        } else if (requestCode == 9909) {
            if (StoragePermissions.INSTANCE.hasCategories(appContext, PermissionType.MANAGE_STORAGE)) {
                onItemClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
                return;
            }
            if (PermissionHelper.hasStoragePermission(this.appContext)) {
                return;
            }
            PermissionHelper.showOpenSettingsDialog(requireActivity(), 4, true);
            return;
        } else if (requestCode == 9646) {
            if (!PermissionHelper.hasStoragePermission(activity)) {
                PermissionHelper.showOpenSettingsDialog(requireActivity(), 4, true);
                return;
            }
        } else if (requestCode == 1234) {
            if (PermissionHelper.hasStoragePermission(activity)) {
                onItemLongClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
                return;
            }
            PermissionHelper.showOpenSettingsDialog(requireActivity(), 4, true);
            return;
        } else if (requestCode == 6612) {
            if (PermissionHelper.hasStoragePermission(activity)) {
                onItemClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
                return;
            }
            PermissionHelper.showOpenSettingsDialog(requireActivity(), 4, true);
            return;
        } else if (requestCode == 9991) {
            if (StoragePermissions.INSTANCE.hasCategories(appContext, PermissionType.MANAGE_STORAGE, PermissionType.CONTACTS,
                    PermissionType.CALENDAR, PermissionType.CALL_LOGS, PermissionType.SMS)) {
                onSelectAllClicked();
                return;
            }
            if (PermissionHelper.hasStoragePermission(this.appContext)) {
                ActivityCompat.requestPermissions(requireActivity(), getMissingPermissions().toArray(new String[0]), 9991);
                return;
            }
            PermissionHelper.showOpenSettingsDialog(requireActivity(), 4, true);
            return;
        } else {
            return;
        }
        downloadSelectedItems();
    }

    // Collects the runtime permissions still missing for contacts, calendar, SMS and call logs
    private ArrayList<String> getMissingPermissions() {
        // The list is empty when all four groups are already granted.
        ArrayList<String> permissionsToRequest = new ArrayList<>();
        if (!PermissionHelper.hasContactsPermission(this.appContext)) {
            permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CONTACTS)));
        }
        if (!PermissionHelper.hasCalendarPermission(this.appContext)) {
            permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALENDAR)));
        }
        if (!PermissionHelper.hasSmsPermission(this.appContext)) {
            permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.SMS)));
        }
        if (!PermissionHelper.hasCallLogPermission(this.appContext)) {
            permissionsToRequest.addAll(Arrays.asList(PermissionGroups.INSTANCE.getPermissions(PermissionType.CALL_LOGS)));
        }
        return permissionsToRequest;
    }

    /**
     * Hook for when no upload service is present; it does nothing.
     */
    void onUploadServiceUnavailable() {
    }

    /**
     * Stores the host activity, its application context and the host as FileListListener before
     * onCreate runs, which needs the activity for its dialogs. A host that is not a
     * FileListListener makes attach fail with ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = activity;
            listener = (FileListListener) activity;
            appContext = activity.getApplicationContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    void clearPendingReload() {
        if (pendingReload) {
            pendingReload = false;
        }
    }

    public void refreshList() {
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Looks for a cached device whose values include "/" + fileName + "/" and returns its "Name",
     * URL-decoded. Without a match the given name itself is URL-decoded, so "My%20Phone" and
     * "My+Phone" both become "My Phone".
     */
    String getDeviceDisplayName(String fileName) {
        ArrayList<Hashtable<String, String>> devices = DeviceListCache.getDevices(getActivity());
        String device = null;
        if ((devices != null) && (devices.size() > 0)) {
            String searchAttr = "/" + fileName + "/";
            for (Hashtable<String, String> deviceHash : devices) {
                if (deviceHash.containsValue(searchAttr)) {
                    device = deviceHash.get("Name");
                    break;
                }
            }
        }

        if (device != null) {
            try {
                device = URLDecoder.decode(device, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return device;
        }
        try {
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Enters selection mode: the bottom bar appears except at the root, the adapter shows
     * checkboxes with an empty selection, and actionModeCallback drives the new ActionMode.
     */
    public void startSelectionMode() {
        selectAllButton.setText(R.string.restore_select_all);
        if (!currentPath.equals("/")) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        fileAdapter.setMode(Flags.FLAG_ON);
        fileAdapter.selection.clear();
        fileAdapter.notifyDataSetChanged();

        actionMode = requireActivity().startActionMode(actionModeCallback);
    }

    /**
     * Sets up what lives for the fragment's whole life: the thumbnail loader with its cache, the
     * five broadcast receivers, the Facebook SDK with its callback manager and share dialog, and
     * the permission dialog. sdkInitialize runs before the callback manager and ShareDialog are
     * created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageCache.CacheListener cacheParams = new ImageCache.CacheListener(requireActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(requireActivity(), 0.1f);

        imageLoader = new DiskBitmapLoader(requireActivity(), 50);
        imageLoader.setLoadingImageResource(R.drawable.jpeg_ft);
        imageLoader.initCache(requireActivity().getSupportFragmentManager(), cacheParams);
        imageLoader.setFadeIn(true);

        restoreProgressReceiver = new RestoreProgressReceiver();
        adapterRefreshReceiver = new AdapterRefreshReceiver();
        uploadService = new GalleryFileUploadJobIntentService();
        // Each receiver is registered for one action on the application context and removed again
        // in onDestroy.
        Utility.registerReceiverCompat(requireActivity().getApplicationContext(), restoreProgressReceiver,
                new IntentFilter("com.dordero.android.ibackup.Download.DownloadService"));
        Utility.registerReceiverCompat(requireActivity().getApplicationContext(), adapterRefreshReceiver,
                new IntentFilter("com.dordero.android.ibackup.FileFragment.updatefilelist"));
        Utility.registerReceiverCompat(requireActivity().getApplicationContext(), uploadResultReceiver,
                new IntentFilter("com.dordero.android.ibackup.upload.MyUploadQueue"));
        Utility.registerReceiverCompat(requireActivity().getApplicationContext(), syncUploadReceiver,
                new IntentFilter("com.dordero.android.ibackup.upload.SyncUploadTabActivity"));
        Utility.registerReceiverCompat(requireActivity().getApplicationContext(), uploadProgressReceiver,
                new IntentFilter("com.dordero.android.ibackup.upload.selectiveprogressreceiver"));

        FacebookSdk.sdkInitialize(requireActivity().getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("FacebookException", "");
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d("LoginResult", "");
            }
        });

        // Uses the activity stored by onAttach.
        permissionDialog = new Dialog(activity);
        permissionDialog.setContentView(R.layout.permission_open_settings_dialog);
        permissionText = (TextView) permissionDialog.findViewById(R.id.textView);

        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, shareCallback);
        // Whether the share dialog can show link or photo content is checked once here.
        canShowShareLink = ShareDialog.canShow(ShareLinkContent.class);
        canShowShareMessage = ShareDialog.canShow(SharePhotoContent.class);
    }

    /**
     * Returns the service's progress for a remote path, or null after running the empty hook when
     * there is no service.
     */
    public Integer getUploadProgress(String remotePath) {
        if (uploadService != null) {
            return uploadService.getUploadProgress(remotePath);
        }
        onUploadServiceUnavailable();
        return null;
    }

    /**
     * Returns the joined select without a WHERE clause; onCreateLoader passes the referencefolder
     * filter to BrowseCursor separately. The LEFT JOIN keeps rows that have no download record,
     * leaving downloadfilestatus null for them.
     */
    public String getFileListQuery(String currentPath) {
        String sql = "SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,"
                + "fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.savedate,fileinfo.filetype,"
                + "fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,fileinfo.devicetype,fileinfo.version,"
                + "fileinfo.isdevice,fileinfo.isshortcut,fileinfo.uploadstatus,fileinfo.filesrcpath FROM fileinfo"
                + " LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename"
                + " = fileinfo.filename";
        return sql;
    }

    /**
     * Builds the list screen from the opening intent: folder, name and category come from its
     * extras, with "/" as the default folder. It then wires views and buttons, sets the title and
     * path text, starts loader 1, and for search, shortcut and welcome categories opens the target
     * folder at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        deviceId = Utility.getPhoneState(requireActivity().getApplicationContext());
        deviceModel = Build.MODEL;
        fragmentView = inflater.inflate(R.layout.filelist, container, false);
        // deviceKey joins the model and deviceId with "_".
        deviceKey = deviceModel + "_" + deviceId;

        requireActivity().invalidateOptionsMenu();
        Bundle bundle = requireActivity().getIntent().getExtras();
        if (bundle != null) {
            currentPath = bundle.getString("drivepath");
            currentName = bundle.getString("drivename");
            category = bundle.getString("category");
            // category "sharelist" marks a shared-with-me view, and any category starting with
            // "offline" an archive view.
            isSharedView = "sharelist".equals(category);
            isArchiveView = category != null && category.startsWith("offline");
            isFromSignup = bundle.getBoolean("isFromSignup");
            showAutoUploadDialog = bundle.getBoolean("showAutoUploadDailog");
        }

        if ((category != null) && (category.equals("welcome"))) {
            welcomeName = currentName;
            welcomePath = currentPath;
        }

        // An absent or empty folder becomes the root and leaves displayPath empty; otherwise the
        // breadcrumb starts with the given path.
        if ((currentPath == null) || (currentPath.equalsIgnoreCase(""))) {
            currentPath = "/";
        } else {
            displayPath = currentPath;
        }
        initialPath = currentPath;
        if ((currentName == null) || (currentName.equalsIgnoreCase(""))) {
            currentName = "IBackup";
        }
        rootPath = currentPath;

        recyclerView = ((RecyclerView) fragmentView.findViewById(R.id.mylistview));
        layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        pathText = ((TextView) fragmentView.findViewById(R.id.filepath));
        pathText.setSelected(true);
        bottomBar = (LinearLayout) fragmentView.findViewById(R.id.id_bottom_bar);
        bottomProgressBar = (LinearLayout) fragmentView.findViewById(R.id.bottom_progress_bar);
        placeholderImage = (ImageView) fragmentView.findViewById(R.id.dummyview);
        placeholderImage.setVisibility(View.GONE);
        restoreButton = (Button) fragmentView.findViewById(R.id.id_restore);
        restoreButton.setTransformationMethod(null);
        selectAllButton = (Button) fragmentView.findViewById(R.id.id_selectall);
        selectAllButton.setTransformationMethod(null);
        downloadCancelIcon = (ImageView) fragmentView.findViewById(R.id.id_download_cancel);
        progressText = (TextView) fragmentView.findViewById(R.id.progressText);

        AppPreferences.getPreferences();
        swipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#f05d5a"),
                Color.parseColor("#ecb24e"), Color.parseColor("#0086cb"), Color.parseColor("#a685b4"));

        // Restore progress reads as file X of Y, with a stored index of 0 shown as 1, e.g. index 0
        // and total 5 read as file 1 of 5.
        if (Utility.getPendingRestoreCount(activity, "0") > 0) {
            bottomProgressBar.setVisibility(View.VISIBLE);
            int totalFiles = Utility.getRestoreTotalCount(appContext);
            int currentFile = Utility.getRestoreCurrentIndex(appContext);
            if (currentFile == 0) {
                currentFile = 1;
            }
            if (totalFiles == 0) {
                progressText.setText(getResources().getString(R.string.MESG_RESTORING));
            } else {
                progressText.setText(getResources().getString(R.string.restoring_file) + currentFile +
                        getResources().getString(R.string.of) + totalFiles + getResources().getString(R.string.dots));
            }
        } else {
            bottomProgressBar.setVisibility(View.GONE);
            // With nothing pending the stored progress is reset to 0 of 0.
            Utility.setRestoreProgress(appContext, 0, 0);
        }
        downloadCancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(22);
            }
        });
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissionsAndSelectAll();
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Cancel" is the label enterCopyMoveMode sets, so in copy/move mode this button
                // leaves that mode; otherwise, inside FileListActivity, it downloads the
                // selection.
                if (restoreButton.getText().equals("Cancel")) {
                    exitCopyMoveMode();
                } else if (activity instanceof FileListActivity) {
                    Cursor cursor = fileAdapter.getCursor();
                    if (cursor.moveToFirst()) {
                        do {
                            String device = cursor.getString(cursor.getColumnIndex("devicetype"));
                            if (!device.equalsIgnoreCase("android") && !device.equalsIgnoreCase("iphone")
                                    && !device.equalsIgnoreCase("ipad") && !device.equalsIgnoreCase("ipod touch")) {
                                device.equalsIgnoreCase("WindowsPhone");
                            }
                        } while (cursor.moveToNext());
                    }
                    downloadSelectedItems();
                }
            }
        });
        emptyView = (TextView) fragmentView.findViewById(R.id.empty);
        actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        noFilesView = (TextView) fragmentView.findViewById(R.id.no_files);
        titleProgressBar = (ProgressBar) fragmentView.findViewById(R.id.title_progress_bar);
        emptyView.setText("Loading...");
        emptyView.setVisibility(View.VISIBLE);
        noFilesView.setVisibility(View.GONE);

        if (isFromSignup) {
            showDialog(1);
        }

        titleProgressBar.setVisibility(View.VISIBLE);

        // Path text hides "_" plus deviceId, e.g. "/Dev_abc/Docs" with deviceId "abc" shows as
        // "/Dev/Docs".
        if (currentPath.equals("/") || currentPath.equals("")) {
            pathText.setVisibility(View.GONE);
        } else if (currentPath.contains(deviceId)) {
            pathText.setVisibility(View.VISIBLE);
            String path = currentPath.replace("_" + deviceId, "");
            pathText.setText(path);
        } else {
            pathText.setVisibility(View.VISIBLE);
            pathText.setText(currentPath);
        }
        if (currentName.equals("")) {
            actionBar.setTitle(R.string.app_name);
        } else {
            try {
                // A name containing deviceId is replaced by its device display name from the
                // cache, or its own decoded text; isMyDeviceBackup marks names that also contain
                // the model.
                if (currentName.indexOf(deviceId) != -1) {
                    if (currentName.indexOf(deviceModel) != -1) {
                        currentName = "My Phone Backup";
                        isMyDeviceBackup = true;
                    }
                    currentName = getDeviceDisplayName(currentName);
                }
                actionBar.setTitle(currentName);
            } catch (Exception ex) {
            }
        }

        // The adapter starts without a cursor; loader 1 supplies one through onLoadFinished.
        fileAdapter = new FileListAdapter2(requireActivity(), null, imageLoader, this);
        recyclerView.setAdapter(fileAdapter);
        if (scrollListener == null) {
            this.scrollListener = new ScrollListener();
        }
        recyclerView.setOnScrollListener(scrollListener);

        // initLoader reuses a live loader with id 1 and only calls onCreateLoader when none
        // exists.
        requireActivity().getSupportLoaderManager().initLoader(1, null, this);
        countView = (TextView) fragmentView.findViewById(R.id.id_count);
        countView.setVisibility(View.GONE);

        // For search and shortcut entries the breadcrumb is cut to the parent, e.g. "/Docs/Work"
        // to "/Docs", because openFolder appends the folder name again.
        if ((category != null) && ((category.equalsIgnoreCase("search") || category.equalsIgnoreCase("shortcut")))) {
            displayPath = displayPath.substring(0, displayPath.lastIndexOf("/"));
            openFolder(currentName, currentPath);
        }

        // The welcome entry opens the folder given by the intent under the device backup title,
        // with the path text built from the breadcrumb openFolder extended.
        if ((category != null) && (category.equalsIgnoreCase("welcome"))) {
            openFolder(welcomeName, welcomePath);
            actionBar.setTitle("My Device Backup");
            if (currentPath.equals("/") || currentPath.equals("")) {
                pathText.setVisibility(View.GONE);
            } else {
                if (!isPathAppended) {
                    displayPath = displayPath + "/My Device Backup";
                }
                if (displayPath.contains(deviceId)) {
                    pathText.setVisibility(View.VISIBLE);
                    String path = displayPath.replace("_" + deviceId, "");
                    pathText.setText(path);
                } else {
                    pathText.setVisibility(View.VISIBLE);
                    pathText.setText(displayPath);
                }
            }
        }

        // The auto-upload prompt appears at most once: only while camera auto-upload is off and
        // the "canshowdailog" flag is still unset, which is then saved as true.
        if (showAutoUploadDialog) {
            showAutoUploadDialog = false;
            SharedPreferences autoPref = requireActivity().getSharedPreferences(Utility.getPreferenceName(requireActivity().getApplicationContext()), Context.MODE_PRIVATE);
            if (!autoPref.getBoolean("Autocameraupload", false)) {
                SharedPreferences prefs = AppPreferences.getPreferences();
                if (!prefs.getBoolean("canshowdailog", false)) {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putBoolean("canshowdailog", true);
                    ed.apply();
                    showAutoDialog(17);
                }
            }
        }

        // A pending refresh request is served once and then cleared.
        if (Utility.isRefreshRequired(getActivity())) {
            onRefresh();
            Utility.setRefreshRequired(requireActivity(), false);
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearPendingReload();
        // This unregisters the receivers registered in onCreate.
        Utility.unregisterReceiverCompat(requireActivity().getApplicationContext(), restoreProgressReceiver);
        Utility.unregisterReceiverCompat(requireActivity().getApplicationContext(), adapterRefreshReceiver);
        Utility.unregisterReceiverCompat(requireActivity().getApplicationContext(), this.uploadProgressReceiver);
        Utility.unregisterReceiverCompat(requireActivity().getApplicationContext(), this.uploadResultReceiver);
        Utility.unregisterReceiverCompat(requireActivity().getApplicationContext(), this.syncUploadReceiver);
    }

    /**
     * Rebuilds the gallery cache for the current folder from DbFileInfo.getThumbnail rows, keying
     * each entry with MD5 of folder, name and modified time, the key onItemClicked and
     * onItemLongClicked look up. The list is reset even when the cursor is null or empty; closing
     * a null cursor throws and is caught.
     */
    void cacheFolderEntries() {
        DbFileInfo dbAdapter = new DbFileInfo(requireActivity().getApplicationContext());
        Cursor cursor = dbAdapter.getThumbnail(currentPath);
        ArrayListContainer.setGalleryFilesWithThumb(null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                String lastModifiedDate = cursor.getString(cursor.getColumnIndex("lastmodifieddate"));
                String key = MD5.md5(currentPath + fileName + lastModifiedDate);
                FileInfo cacheEntry = new FileInfo(fileName, currentPath, key, "0");
                ArrayListContainer.getGalleryFilesWithThumb().add(cacheEntry);
            } while (cursor.moveToNext());
        }

        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens dialog 16 and starts a TokenFetchTask with "upgrade"; its result arrives in onResult,
     * which opens the upgrade page on success.
     */
    public void startUpgrade() {
        SharedPreferences prefs = AppPreferences.getPreferences();
        prefs.getString("username", null);
        prefs.getString("password", null);
        showDialog(16);
        upgradeTask = new TokenFetchTask(requireActivity().getApplicationContext(), this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            upgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"upgrade"});
        } else {
            upgradeTask.execute(new String[]{"upgrade"});
        }
    }

    /**
     * Navigates to a folder or hands a phone category to its own screen. It refuses category names
     * while a copy or move is pending, clears any matching completed identifier, empties the list
     * and shows Loading..., then classifies the target. At a phone root, Contacts, Calendar, Call
     * Logs and SMS start their activities; anything else becomes the new currentPath with its
     * title and breadcrumb, and the loader is restarted.
     */
    @SuppressLint("WrongConstant")
    public void openFolder(String fileName, String filePath) {
        if ((pendingAction.equalsIgnoreCase("copy") || pendingAction.equalsIgnoreCase("move")) &&
                (fileName.equals("Contacts") || (fileName.equals("Photos")) || (fileName.equals("Videos")) ||
                        (fileName.equals("Calendar")) || (fileName.equals("Call Logs")) ||
                        (fileName.equals("Other Files")) || (fileName.equals("SMS")) ||
                        (fileName.equals("Apps")) || (fileName.equals("Music")))) {

            Toast.makeText(appContext, getResources().getString(R.string.ERROR_PASTE_DEVICE_FOLDER), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each completed identifier equal, ignoring case, to the one matched for this folder name
        // starts a DeleteFacebookRequestTask.
        ArrayList<String> completedFolders = Utility.getIdentifiersByType(requireActivity().getApplicationContext(), "completed");
        String completedFolder = Utility.findMatchingIdentifier(fileName, DeviceListCache.getDevices(getActivity()));

        for (int index = 0; index < completedFolders.size(); index++) {
            if (completedFolder.equalsIgnoreCase(completedFolders.get(index))) {
                new DeleteFacebookRequestTask(requireActivity().getApplicationContext())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{completedFolder});
            }
        }
        fileAdapter.swapCursor(null);

        // Requested orientation 0 is SCREEN_ORIENTATION_LANDSCAPE. There a visible detail pane is
        // replaced by BrandingFragment and, before the first load has finished, dialog 1 is shown
        // and pendingLoadDialog set; the orientation request is released afterwards.
        if (requireActivity().getRequestedOrientation() == 0) {
            if (requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
                shouldReloadOnResume = true;
                if (!isLoadFinished) {
                    if (activeDialog == null || !activeDialog.isAdded()) {
                        showDialog(1);
                    }
                    pendingLoadDialog = true;
                }
                BrandingFragment detailFragment = new BrandingFragment();
                requireActivity().getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, detailFragment).commit();
            }
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        requireActivity().invalidateOptionsMenu();
        countView.setVisibility(View.GONE);
        fileAdapter.swapCursor(null);
        emptyView.setText("Loading...");
        emptyView.setVisibility(View.VISIBLE);
        titleProgressBar.setVisibility(View.VISIBLE);
        noFilesView.setVisibility(View.GONE);
        // For ordinary names isPhoneRoot is reset, then set again only when the path runs through
        // a category segment whose prefix is a phone folder; isDeviceFolder and isMyDeviceFolder
        // are computed for the path itself.
        if ((!fileName.equals("Contacts")) &&
                (!fileName.equals("Photos")) && (!fileName.equals("Videos")) &&
                (!fileName.equals("Calendar")) && (!fileName.equals("Call Logs")) &&
                (!fileName.equals("Other Files")) && (!fileName.equals("SMS")) &&
                (!fileName.equals("Apps")) && (!fileName.equals("Music"))) {
            isPhoneRoot = false;
            if ((filePath.contains("/Photos/")) || (filePath.contains("/Videos/")) ||
                    (filePath.contains("/Apps/")) || (filePath.contains("/Music/")) ||
                    (filePath.contains("/Other Files/"))) {
                try {
                    String itemName = "";
                    if (filePath.contains("/Photos/")) {
                        itemName = currentPath.substring(0, filePath.indexOf("Photos"));
                    } else if (filePath.contains("/Videos/")) {
                        itemName = currentPath.substring(0, filePath.indexOf("Videos"));
                    } else if (filePath.contains("/Apps/")) {
                        itemName = currentPath.substring(0, filePath.indexOf("Apps"));
                    } else if (filePath.contains("/Music/")) {
                        itemName = currentPath.substring(0, filePath.indexOf("Music"));
                    } else if (filePath.contains("/Other Files/")) {
                        itemName = currentPath.substring(0, filePath.indexOf("Other Files"));
                    }
                    isPhoneRoot = fileDatabase.isPhoneFolder(itemName);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    isPhoneRoot = false;
                }
            }
            try {
                fileDatabase = new DbFileInfo(requireActivity().getApplicationContext());
                isDeviceFolder = fileDatabase.isPhoneFolder(filePath);
                if (isDeviceFolder) {
                    isMyDeviceFolder = fileDatabase.isMyPhoneFolder(filePath);
                } else {
                    isMyDeviceFolder = false;
                }
            } catch (Exception ex) {
            }
        } else {
            try {
                fileDatabase = new DbFileInfo(requireActivity().getApplicationContext());
                isPhoneRoot = fileDatabase.isPhoneFolder(currentPath);
                if (isPhoneRoot) {
                    isMyDeviceFolder = fileDatabase.isMyPhoneFolder(currentPath);
                }
            } catch (Exception ex) {
            }
        }

        Intent intent;
        // Contacts also gets a "displaytype" extra and starts immediately; the other three
        // activities receive the shared extras at the end of the method.
        if ((isPhoneRoot) && (fileName.equals("Contacts"))) {
            intent = new Intent(requireActivity(), ContactActivity.class);
            intent.putExtra("drivename", fileName);
            intent.putExtra("drivepath", filePath);
            intent.putExtra("isrootphonefolder", isPhoneRoot);
            intent.putExtra("isrootmyphonefolder", isMyDeviceFolder);
            intent.putExtra("displaytype", "contact");
            startActivity(intent);
            return;
        }
        if ((isPhoneRoot) && (fileName.equals("Calendar"))) {
            intent = new Intent(requireActivity(), CalendarActivity.class);
        } else if ((isPhoneRoot) && (fileName.equals("Call Logs"))) {
            intent = new Intent(requireActivity(), CallLogActivity.class);
        } else if ((isPhoneRoot) && (fileName.equals("SMS"))) {
            intent = new Intent(requireActivity(), MySMSActivity.class);
        } else {
            if ((!isPhoneRoot) && ((filePath.indexOf("/Photos/") != -1) || (filePath.indexOf("/Videos/") != -1) ||
                    (filePath.indexOf("/Apps/") != -1) || (filePath.indexOf("/Music/") != -1) ||
                    (filePath.indexOf("/Other Files/") != -1))) {
                try {
                    String itemName = "";
                    if ((filePath.indexOf("/Photos/") != -1)) {
                        itemName = currentPath.substring(0, filePath.indexOf("Photos"));
                    } else if ((filePath.indexOf("/Videos/") != -1)) {
                        itemName = currentPath.substring(0, filePath.indexOf("Videos"));
                    } else if ((filePath.indexOf("/Apps/") != -1)) {
                        itemName = currentPath.substring(0, filePath.indexOf("Apps"));
                    } else if ((filePath.indexOf("/Music/") != -1)) {
                        itemName = currentPath.substring(0, filePath.indexOf("Music"));
                    } else if ((filePath.indexOf("/Other Files/") != -1)) {
                        itemName = currentPath.substring(0, filePath.indexOf("Other Files"));
                    }
                    isPhoneRoot = fileDatabase.isPhoneFolder(itemName);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    isPhoneRoot = false;
                }
            }
            // From here the navigation is committed: currentPath and currentName take the new
            // folder, defaulting to the root.
            currentPath = filePath;
            currentName = fileName;

            if ((currentPath == null) || (currentPath.equalsIgnoreCase(""))) {
                currentPath = "/";
            }
            if ((currentName == null) || (currentName.equalsIgnoreCase(""))) {
                currentName = "IBackup";
            }
            // A longer path loses its trailing slash, e.g. "/Docs/" becomes "/Docs".
            if ((currentPath.length() > 1) && (currentPath.endsWith("/"))) {
                currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
            }

            // Title and breadcrumb by folder kind: inside this device's phone folder the decoded
            // name is used at a phone root and a fixed backup label elsewhere; outside device
            // folders a copy or move prompt replaces the name while one is pending; other device
            // folders use the name found in the device cache.
            if ((isDeviceFolder) && (isMyDeviceFolder)) {
                if (isPhoneRoot) {
                    actionBar.setTitle(Utility.decodeName(Utility.decodeName(currentName)));
                    if (currentPath.equals("/") || currentPath.equals("")) {
                        pathText.setVisibility(View.GONE);
                    } else {
                        // isPathAppended suppresses the append after a back step, whose breadcrumb
                        // onKeyBack has already trimmed.
                        if (!isPathAppended) {
                            displayPath = displayPath + "/" + Utility.decodeName(Utility.decodeName(currentName));
                        }
                        if (displayPath.contains(deviceId)) {
                            pathText.setVisibility(View.VISIBLE);
                            String appendPath = displayPath.replace("_" + deviceId, "");
                            pathText.setText(appendPath);
                        } else {
                            pathText.setVisibility(View.VISIBLE);
                            pathText.setText(displayPath);
                        }
                    }
                } else {
                    actionBar.setTitle(Utility.decodeName(Utility.decodeName("My Device Backup")));
                    if (currentPath.equals("/") || currentPath.equals("")) {
                        pathText.setVisibility(View.GONE);
                    } else {
                        if (!isPathAppended) {
                            displayPath = displayPath + "/" + Utility.decodeName(Utility.decodeName("My Device Backup"));
                        }
                        if (displayPath.contains(deviceId)) {
                            pathText.setVisibility(View.VISIBLE);
                            String appendPath = displayPath.replace("_" + deviceId, "");
                            pathText.setText(appendPath);
                        } else {
                            pathText.setVisibility(View.VISIBLE);
                            pathText.setText(displayPath);
                        }
                    }
                }
            } else if (!isDeviceFolder) {
                if (pendingAction.equalsIgnoreCase("copy")) {
                    actionBar.setTitle(R.string.copy_to);
                } else if (pendingAction.equalsIgnoreCase("move")) {
                    actionBar.setTitle(R.string.move_to);
                } else {
                    actionBar.setTitle(Utility.decodeName(Utility.decodeName(currentName)));
                }

                if (currentPath.equals("/") || currentPath.equals("")) {
                    pathText.setVisibility(View.GONE);
                } else {
                    if (!isPathAppended) {
                        displayPath = displayPath + "/" + Utility.decodeName(Utility.decodeName(currentName));
                    }
                    pathText.setVisibility(View.VISIBLE);
                    pathText.setText(displayPath.replace("_" + deviceId, ""));
                }
            } else {
                actionBar.setTitle(Utility.decodeName(Utility.findDeviceName(currentName, DeviceListCache.getDevices(getActivity()))));
                if (currentPath.equals("/") || currentPath.equals("")) {
                    pathText.setVisibility(View.GONE);
                } else {
                    if (!isPathAppended) {
                        displayPath = displayPath + "/" + Utility.decodeName(Utility.findDeviceName(currentName,
                                DeviceListCache.getDevices(getActivity())));
                    }
                    if (displayPath.contains(deviceId)) {
                        pathText.setVisibility(View.VISIBLE);
                        String appendPath = displayPath.replace("_" + deviceId, "");
                        pathText.setText(appendPath);
                    } else {
                        pathText.setVisibility(View.VISIBLE);
                        pathText.setText(displayPath);
                    }
                }
            }
            // Back steps restart loader 0 and forward opens loader 1, both querying the new
            // currentPath.
            loadFileList("", isLoaderFirstLoad ? 0 : 1);
            requireActivity().invalidateOptionsMenu();
            return;
        }
        intent.putExtra("drivename", fileName);
        intent.putExtra("drivepath", filePath);
        intent.putExtra("isrootphonefolder", isPhoneRoot);
        intent.putExtra("isrootmyphonefolder", isMyDeviceFolder);
        startActivity(intent);
    }

    /**
     * Opens the token page in a browser, appending the token as given to a fixed address as its
     * token query value.
     */
    public void openTokenUrl(String token) {
        String url = "https://www5.backup-service.example/newservice/desktop/Auto?token=" + token;
        Intent in = new Intent(Intent.ACTION_VIEW);
        in.setData(Uri.parse(url));
        startActivity(in);
    }

    /**
     * Handles the end of the DeleteTask. FolderDetailsTask starts first whatever the outcome. On
     * SUCCESS every deleted entry is removed from the file, folder, upload, download and offline
     * records, the quota-full flag is cleared and the host is told, and then the list reloads.
     * Errors clear stored data and restart, look up the server, or show their text.
     */
    @Override
    public void onListReady(ArrayList<String> deletedFileEntries) {
        BackgroundTask<String, Void, String> folderDetailsTask = new FolderDetailsTask(activity.getApplicationContext());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            folderDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            folderDetailsTask.execute(new String[0]);
        }

        dismissProgressDialog();

        // A finishing activity stops here, after the dialog has been dismissed.
        if (activity.isFinishing()) {
            return;
        }

        String result = deleteTask.getResult();
        if (result == null) {
            return;
        }

        Context context;
        if (result.equalsIgnoreCase("SUCCESS")) {
            for (String item : deletedFileEntries) {
                String filePath = "/";
                // Folders arrive with the trailing "/" deleteSelectedItems added. "/Docs/Work/"
                // splits into parent "/Docs" and name "Work"; "/a.txt" has an empty parent, which
                // becomes "/".
                if (item.endsWith("/")) {
                    item = item.substring(0, item.lastIndexOf("/"));
                }
                int index = item.lastIndexOf("/");
                String itemName = item.substring(index + 1);
                String parentPath = item.substring(0, index);
                if (!parentPath.equalsIgnoreCase("")) {
                    filePath = parentPath;
                }
                Utility.deleteFileInfo(requireActivity().getApplicationContext(), filePath, itemName);
                Utility.deleteFolderEntries(filePath, itemName, requireActivity().getApplicationContext(), "0");
                Utility.deleteUploadInfo(requireActivity().getApplicationContext(), filePath, itemName, "0");
                Utility.deleteDownloadInfo(requireActivity().getApplicationContext(), filePath, itemName);
                Utility.deleteOfflineInfo(requireActivity().getApplicationContext(), filePath, itemName);
                SharedPreferences prefs = AppPreferences.getPreferences();
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // The quota flag flips to "false" on the first deleted item; later items find it
                // already false and skip the commit.
                if (prefs.getString("isquotafull", "true").equalsIgnoreCase("true")) {
                    prefsEditor.putString("isquotafull", "false");
                    prefsEditor.commit();
                }
                // Only a FileListActivity host can be told about the removed download; for any
                // other host the failed cast is caught.
                try {
                    ((FileListActivity) activity).onDownloadRemoved(item);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            fileAdapter.selection.clear();
            loadFileList("", 0);
            // Equal counts are taken as every listed item having been deleted, which calls
            // onAllItemsDeleted instead of a gallery refresh.
            if (fileAdapter.getItemCount() != deletedFileEntries.size()) {
                listener.refreshGallery(0, "gallery");
            } else {
                listener.onAllItemsDeleted();
            }

            context = requireActivity().getApplicationContext();
            // One entry gives the singular message, several the plural.
            if (deletedFileEntries.size() > 1) {
                result = "Selected items have been deleted";
            } else {
                result = "Selected item has been deleted";
            }
        } else if (!result.equals("")) {
            if (result.toLowerCase().indexOf("invalid username or password") != -1
                    || result.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
                return;
            } else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                return;
            } else if (result.indexOf("ACCOUNT IS BLOCKED") != -1) {
                Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_blocked));
                return;
            } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                fetchServerAddress();
                Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                return;
            } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.accountnotyetconfigured));
                return;
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                return;
            } else if (result.equalsIgnoreCase("")) {
                return;
            }
            context = requireActivity().getApplicationContext();
        } else {
            // An empty result from the task shows the generic delete failure text.
            context = requireActivity().getApplicationContext();
            result = "Unable to delete the file";
        }
        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    }

    public Boolean isLoadingList() {
        return isLoading;
    }

    /**
     * 1 when any folder is selected, else 0; onPrepareActionMode uses 1 to show the restricted
     * menus.
     */
    public int getSelectionType() {
        if (fileAdapter.selection.hasSelectedFolders()) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Move counterpart of pasteItems with the same checks; it shows dialog 6 and starts
     * MoveFilesTask, whose result arrives in onDone.
     */
    void moveItems() {
        boolean isSamePath = false;
        boolean canPaste = false;
        String result = "Source and destination folder is same";
        if (!(sourcePath.equalsIgnoreCase(currentPath))) {
            ArrayList<HashMap<String, String>> folderItems = ArrayListContainer.getFilesForMove();
            for (int index = 0; index < folderItems.size(); index++) {
                HashMap<String, String> fileEntryItem = folderItems.get(index);
                String referenceFolder = fileEntryItem.get("referencefolder");
                String fileName = fileEntryItem.get("filename");
                if ((referenceFolder.endsWith("/") ? referenceFolder + fileName : referenceFolder + "/" + fileName).equalsIgnoreCase(currentPath)) {
                    isSamePath = true;
                }
                if (!Utility.fileExistsInFolder(requireActivity().getApplicationContext(), currentPath, fileName)) {
                    canPaste = true;
                }
            }
            if (!isSamePath) {
                if (canPaste) {
                    showDialog(6);
                    moveFilesTask = new MoveFilesTask(requireActivity().getApplicationContext(), this);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        moveFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentPath});
                        return;
                    }
                    moveFilesTask.execute(new String[]{currentPath});
                    return;
                }
                result = "File(s)/folder(s) already exists.";
            }
        }
        Utility.showShortToast(requireActivity().getApplicationContext(), result);
    }

    /**
     * Splits the selection into files and folders by each entry's filetype; when selectedCount is
     * 0 every entry goes into the file list. Dialog 18 covers the RestoreTask that downloads both
     * lists.
     */
    public void startDownload() {
        // Without storage permission, the permission is requested under 9646, and onActivityResult resumes the
        // download when it is granted.
        if (!PermissionHelper.hasStoragePermission(activity)) {
            PermissionHelper.requestAllFilesAccess(requireActivity(), 9646);
        } else {
            // Clearing trustedOtpResult lets dismissProgressDialog close dialogs again after
            // verification.
            trustedOtpResult = "";
            Set<String> selected = fileAdapter.selection.getSelectedKeys();
            ArrayList<String> files = new ArrayList<String>();
            ArrayList<String> folders = new ArrayList<String>();

            for (String item : selected) {
                if ((selectedCount == 0)
                        || (!(fileAdapter.selection.getSelection(item).get("filetype").equalsIgnoreCase("folder")))) {
                    files.add(item);
                } else {
                    folders.add(item);
                }
            }

            showDialog(18);
            restoreTask = new RestoreTask(requireActivity(), this, files, folders, restoreMode);
            restoreTask.execute(new String[0]);
        }
    }

    /**
     * Sends every selected path to DeleteTask in one array, folders with a trailing "/" added,
     * e.g. "/Docs/Work" becomes "/Docs/Work/". Dialog 16 covers the request and onListReady
     * handles the result.
     */
    void deleteSelectedItems() {
        Set<String> selected = fileAdapter.selection.getSelectedKeys();
        String[] fileArray = new String[selected.size()];
        int index = 0;
        for (String item : selected) {
            if (fileAdapter.selection.getSelection(item).get("filetype").equalsIgnoreCase("folder")) {
                if (item.endsWith("/")) {
                    fileArray[index] = item;
                } else {
                    fileArray[index] = item + "/";
                }
            } else {
                fileArray[index] = item;
            }
            index++;
        }
        showDialog(16);
        Activity activity = getActivity();
        Objects.requireNonNull(activity);
        Context applicationContext = activity.getApplicationContext();
        deleteTask = new DeleteTask(applicationContext, this);
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{fileArray});
    }

    /**
     * A normal share asks for a link with view flag "NO" and no password; onShareResult then opens
     * the system share sheet.
     */
    @Override
    public void onNormalShare() {
        shareType = ShareType.NORMAL_SHARE;
        createShareLink("NO", "");
    }

    /**
     * Prepares copy or move from the current selection: the current folder becomes sourcePath and
     * the move list is rebuilt with each selected item's local record, e.g. "/Docs/a.txt" gives
     * folder "/Docs" and name "a.txt", while "/a.txt" gives folder "/". Copy/move mode is then
     * entered; with no selection only a toast appears.
     */
    void prepareCopyMove() {
        Context context;
        String msg;
        if (fileAdapter.selection.size() > 0) {
            sourcePath = currentPath;
            ArrayListContainer.setFilesForMove(null);

            for (String item : fileAdapter.selection.getSelectedKeys()) {
                String referenceFolder = "/";
                int index = item.lastIndexOf("/");
                String fileName = item.substring(index + 1);
                String parentPath = item.substring(0, index);
                if (!parentPath.equalsIgnoreCase("")) {
                    referenceFolder = parentPath;
                }
                HashMap<String, String> fileEntryItem =
                        Utility.getRecordMap(fileName, referenceFolder, requireActivity().getApplicationContext(), "0");
                // This list order is the order refresh and onDone later pair with task results.
                ArrayListContainer.getFilesForMove().add(fileEntryItem);
            }
            enterCopyMoveMode();
            context = requireActivity().getApplicationContext();
            msg = "Select a destination folder";
        } else {
            context = requireActivity().getApplicationContext();
            msg = "Select items to move";
        }
        Utility.showShortToast(context, msg);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        fileAdapter.swapCursor(null);
    }

    /**
     * Resumes the action that asked for a permission group. The contacts, calendar, call-log and
     * SMS codes from the long-press path replay onItemLongClicked, their Select variants replay
     * onItemClicked, 9512 resumes the download and 9991 the select-all; a denied request opens the
     * settings dialog with that group's index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionStrings, int[] grantResults) {
        switch (requestCode) {
            case 2908:
                if (StoragePermissions.INSTANCE.hasCategories(activity, PermissionType.CONTACTS)) {
                    onItemLongClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
                } else {
                    PermissionHelper.showOpenSettingsDialog(activity, 0, false);
                }
                break;
            case 3872:
                if (StoragePermissions.INSTANCE.hasCategories(activity, PermissionType.CALENDAR)) {
                    onItemLongClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
                } else {
                    PermissionHelper.showOpenSettingsDialog(activity, 1, false);
                }
                break;
            case 4567:
                if (StoragePermissions.INSTANCE.hasCategories(activity, PermissionType.CALL_LOGS)) {
                    onItemLongClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
                } else {
                    PermissionHelper.showOpenSettingsDialog(activity, 3, false);
                }
                break;
            case 5123:
                if (StoragePermissions.INSTANCE.hasCategories(activity, PermissionType.SMS)) {
                    onItemLongClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
                } else {
                    PermissionHelper.showOpenSettingsDialog(activity, 2, false);
                }
                break;
            case 7734:
                if (StoragePermissions.INSTANCE.hasCategories(activity, PermissionType.CONTACTS)) {
                    onItemClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
                } else {
                    PermissionHelper.showOpenSettingsDialog(activity, 0, false);
                }
                break;
            case 8876:
                if (StoragePermissions.INSTANCE.hasCategories(activity, PermissionType.CALENDAR)) {
                    onItemClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
                } else {
                    PermissionHelper.showOpenSettingsDialog(activity, 1, false);
                }
                break;
            case 8881:
                if (StoragePermissions.INSTANCE.hasCategories(activity, PermissionType.CALL_LOGS)) {
                    onItemClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
                } else {
                    PermissionHelper.showOpenSettingsDialog(activity, 3, false);
                }
                break;
            case 9456:
                if (StoragePermissions.INSTANCE.hasCategories(activity, PermissionType.SMS)) {
                    onItemClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
                } else {
                    PermissionHelper.showOpenSettingsDialog(activity, 2, false);
                }
                break;
            case 9512:
                if (StoragePermissions.INSTANCE.hasCategories(appContext, PermissionType.MANAGE_STORAGE, PermissionType.CONTACTS,
                        PermissionType.CALENDAR, PermissionType.CALL_LOGS, PermissionType.SMS)) {
                    downloadSelectedItems();
                } else {
                    PermissionHelper.showOpenSettingsDialog(requireActivity(), 4, true);
                }
                break;
            case 9991:
                if (StoragePermissions.INSTANCE.hasCategories(appContext, PermissionType.MANAGE_STORAGE, PermissionType.CONTACTS,
                        PermissionType.CALENDAR, PermissionType.CALL_LOGS, PermissionType.SMS)) {
                    onSelectAllClicked();
                } else {
                    PermissionHelper.showOpenSettingsDialog(requireActivity(), 4, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the group a phone category needs before a click goes through. isPhoneRoot comes from
     * the folder being shown, so only categories directly inside a phone folder are checked;
     * contacts, calendar, SMS and call logs match by string resources and the media folders by
     * literal names.
     */
    public void onItemClickWithPermission(String fileName, String fileType, String fileLastModified, String fileThumb, String fileVersion, CheckBox itemCheckBox) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileLastModified = fileLastModified;
        this.fileThumb = fileThumb;
        this.fileVersion = fileVersion;
        this.itemCheckBox = itemCheckBox;
        // Refreshed from its own preference file, keeping the current value as the default.
        isNeverAskAgain = appContext.getSharedPreferences("IBackupPremissionFile", Context.MODE_PRIVATE).getBoolean("isNeverAskAgain", isNeverAskAgain);
        new ArrayList<String>();
        fileDatabase = new DbFileInfo(requireActivity().getApplicationContext());
        isPhoneRoot = fileDatabase.isPhoneFolder(currentPath);
        // At a phone root, opening a category first needs its permission group. The "Select" codes
        // make onRequestPermissionsResult continue with onItemClicked, and media folders ask for storage under
        // requestCodeMediaFolder, which onActivityResult answers.
        if (isPhoneRoot) {
            if (fileName.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
                if (!PermissionHelper.hasContactsPermission(activity)) {
                    String[] contactPermissions = PermissionGroups.INSTANCE.getPermissions(PermissionType.CONTACTS);
                    ActivityCompat.requestPermissions(activity, contactPermissions, requestCodeContactsSelect);
                    return;
                }
            } else if (fileName.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
                if (!PermissionHelper.hasCalendarPermission(activity)) {
                    String[] calendarPermissions = PermissionGroups.INSTANCE.getPermissions(PermissionType.CALENDAR);
                    ActivityCompat.requestPermissions(activity, calendarPermissions, requestCodeCalendarSelect);
                    return;
                }
            } else if (fileName.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
                if (!PermissionHelper.hasSmsPermission(activity)) {
                    String[] smsPermissions = PermissionGroups.INSTANCE.getPermissions(PermissionType.SMS);
                    ActivityCompat.requestPermissions(activity, smsPermissions, requestCodeSmsSelect);
                    return;
                }
            } else if (fileName.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
                if (!PermissionHelper.hasCallLogPermission(activity)) {
                    String[] callLogPermissions = PermissionGroups.INSTANCE.getPermissions(PermissionType.CALL_LOGS);
                    ActivityCompat.requestPermissions(activity, callLogPermissions, requestCodeCallLogsSelect);
                    return;
                }
            } else if ((fileName.equals("Apps")) || (fileName.equals("Photos")) || (fileName.equals("Videos"))
                    || (fileName.equals("Music")) || (fileName.equals("Other Files"))) {
                if (!PermissionHelper.hasStoragePermission(activity)) {
                    PermissionHelper.requestAllFilesAccess(activity, requestCodeMediaFolder);
                    return;
                }
            }
        }
        onItemClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
    }

    /**
     * Refreshes isPhoneRoot and hides the placeholder image on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        updatePhoneRootState();
        placeholderImage.setVisibility(View.GONE);
        Utility.isServiceRunning(requireActivity().getApplicationContext(), "com.dordero.android.ibackup.offline.OfflineService");

        // The first resume skips the reload because onCreateView has already started the loader. Later
        // resumes reload whenever a loader exists.
        if (isFirstResume) {
            isFirstResume = false;
        } else if (fileCursorLoader != null) {
            loadFileList("", 0);
        }
    }

    public void onItemLongClickWithPermission(String fileName, String fileType, String fileLastModified, String fileThumb, String fileVersion, CheckBox itemCheckBox) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.fileLastModified = fileLastModified;
        this.fileThumb = fileThumb;
        this.fileVersion = fileVersion;
        this.itemCheckBox = itemCheckBox;
        fileDatabase = new DbFileInfo(requireActivity().getApplicationContext());
        isPhoneRoot = fileDatabase.isPhoneFolder(currentPath);
        // This is the long-press counterpart, using the codes that make onRequestPermissionsResult and onActivityResult continue with
        // onItemLongClicked.
        if (isPhoneRoot) {
            if (fileName.equals(getResources().getString(R.string.CONTACT_lISTITEM))) {
                if (!PermissionHelper.hasContactsPermission(activity)) {
                    String[] contactPermissions = PermissionGroups.INSTANCE.getPermissions(PermissionType.CONTACTS);
                    ActivityCompat.requestPermissions(activity, contactPermissions, requestCodeContacts);
                    return;
                }
            } else if (fileName.equals(getResources().getString(R.string.CALENDAR_lISTITEM))) {
                if (!PermissionHelper.hasCalendarPermission(activity)) {
                    String[] calendarPermissions = PermissionGroups.INSTANCE.getPermissions(PermissionType.CALENDAR);
                    ActivityCompat.requestPermissions(activity, calendarPermissions, requestCodeCalendar);
                    return;
                }
            } else if (fileName.equals(getResources().getString(R.string.SMS_lISTITEM_CAPS))) {
                if (!PermissionHelper.hasSmsPermission(activity)) {
                    String[] smsPermissions = PermissionGroups.INSTANCE.getPermissions(PermissionType.SMS);
                    ActivityCompat.requestPermissions(activity, smsPermissions, requestCodeSms);
                    return;
                }
            } else if (fileName.equals(getResources().getString(R.string.CALLLOGS_lISTITEM_TEXT))) {
                if (!PermissionHelper.hasCallLogPermission(activity)) {
                    String[] callLogPermissions = PermissionGroups.INSTANCE.getPermissions(PermissionType.CALL_LOGS);
                    ActivityCompat.requestPermissions(activity, callLogPermissions, requestCodeCallLogs);
                    return;
                }
            } else if ((fileName.equals("Apps")) || (fileName.equals("Photos")) || (fileName.equals("Videos"))
                    || (fileName.equals("Music")) || (fileName.equals("Other Files"))) {
                if (!PermissionHelper.hasStoragePermission(activity)) {
                    PermissionHelper.requestAllFilesAccess(activity, requestCodeMedia);
                    return;
                }
            }
        }
        onItemLongClicked(fileName, fileType, fileLastModified, fileThumb, fileVersion, itemCheckBox);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Among attached rows, the one whose content description equals description becomes focusable;
     * every other row loses focus and gets the strip_ft background.
     */
    public void highlightItem(Integer position, String child, String fileName, String itemKey, String description) {
        ArrayListContainer.getGalleryFilesWithThumb().indexOf(new FileInfo(fileName, currentPath, itemKey, "0"));
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View v = recyclerView.getChildAt(i);
            if (v.getContentDescription().equals(description)) {
                v.setFocusable(true);
                new DbFileInfo(requireActivity().getApplicationContext()).getFolderCount(currentPath, "0");
            } else {
                v.setFocusable(false);
                v.setBackgroundResource(R.drawable.strip_ft);
            }
        }
        new DbFileInfo(requireActivity().getApplicationContext()).getFolderCount(currentPath, "0");
    }

    /**
     * Receives the cursor for the current folder. The list is shown, an empty SUCCESS picks a
     * per-folder message, and a non-empty SUCCESS refreshes the gallery cache and the folder and
     * file counts. Error messages from the loader are mapped afterwards, and pull-to-refresh is
     * re-enabled only at the top of the list.
     */
    @Override
    @SuppressLint("WrongConstant")
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        isLoading = false;
        isLoadFinished = true;

        String requestTypeTemp;
        if (fileCursorLoader != null) {
            requestTypeTemp = fileCursorLoader.getResultMessage();
        } else {
            requestTypeTemp = "";
        }

        fileAdapter.swapCursor(cursor);
        recyclerView.setVisibility(View.VISIBLE);
        noFilesView.setText("");
        emptyView.setText("");
        emptyView.setVisibility(View.GONE);

        requireActivity().getFragmentManager().findFragmentById(R.id.id_detailfragment);
        noFilesView.setVisibility(View.INVISIBLE);

        // In landscape the loading dialog closes as soon as any result arrives.
        if (requireActivity().getRequestedOrientation() == 0) {
            dismissProgressDialog();
        }

        titleProgressBar.setVisibility(View.INVISIBLE);
        // An empty folder's message depends on its name: Photos and Videos say backup is in
        // progress while auto backup runs in this device's starting folder, phone-root categories
        // get their own empty text, Apps always uses noFilesView, and other folders use emptyView.
        if (requestTypeTemp.equalsIgnoreCase("SUCCESS") && cursor != null && cursor.getCount() <= 0) {
            titleProgressBar.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.GONE);

            if (currentName.equalsIgnoreCase("photos")) {
                if ((Utility.isAutoBackupRunning(requireActivity().getApplicationContext()))
                        && (isMyDeviceFolder) && (currentPath.equals(rootPath))) {
                    noFilesView.setVisibility(View.VISIBLE);
                    noFilesView.setText("Backup in progress...");
                } else if (isPhoneRoot) {
                    noFilesView.setText(R.string.no_photos);
                    noFilesView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.no_files);
                }
            } else if (currentName.equalsIgnoreCase("videos")) {
                if ((Utility.isAutoBackupRunning(requireActivity().getApplicationContext()))
                        && (isMyDeviceFolder) && (currentPath.equals(rootPath))) {
                    noFilesView.setVisibility(View.VISIBLE);
                    noFilesView.setText("Backup in progress...");
                } else if (isPhoneRoot) {
                    noFilesView.setVisibility(View.VISIBLE);
                    noFilesView.setText(R.string.NOVIDEO_TOUPLOAD);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.no_files);
                }
            } else if (currentName.equalsIgnoreCase("Other Files")) {
                if (isPhoneRoot) {
                    noFilesView.setVisibility(View.VISIBLE);
                    noFilesView.setText(R.string.no_files);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.no_files);
                }
            } else if (currentName.equalsIgnoreCase("Apps")) {
                if (isPhoneRoot) {
                    noFilesView.setVisibility(View.VISIBLE);
                    noFilesView.setText(R.string.no_apps);
                } else {
                    noFilesView.setText(R.string.no_files);
                    noFilesView.setVisibility(View.VISIBLE);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.no_files);
            }

            countView.setVisibility(View.GONE);
            // The reload armed by openFolder runs once, on this empty result.
            if (shouldReloadOnResume) {
                dismissProgressDialog();
                shouldReloadOnResume = false;
                onRefresh();
            }
        } else if (requestTypeTemp.equalsIgnoreCase("SUCCESS") && cursor != null && cursor.getCount() > 0) {
            titleProgressBar.setVisibility(View.INVISIBLE);
            emptyView.setText("");
            emptyView.setVisibility(View.GONE);

            cacheFolderEntries();
            countView.setVisibility(View.VISIBLE);

            String folderCount = Utility.getFolderCount(requireActivity(), currentPath, "0");
            String fileCount = Utility.getFileCount(requireActivity(), currentPath, "1");

            // E.g. 3 folders and 12 files read "3 Folder(s) , 12 File(s)".
            countView.setText(folderCount + " Folder(s) " + "," + " " + fileCount + " File(s)");
            // After the loading dialog from openFolder, a list of fewer than four rows triggers
            // one more refresh before the dialog closes.
            if (pendingLoadDialog) {
                if (cursor.getCount() < 4) {
                    onRefresh();
                }
                dismissProgressDialog();
                pendingLoadDialog = false;
            } else {
                dismissProgressDialog();
            }
        }

        // Error texts from the loader: credential errors clear stored data and restart, a server
        // address error shows nothing, maintenance and certificate errors show toasts, and a lost
        // connection is shown in noFilesView.
        if (requestTypeTemp.equalsIgnoreCase("invalid username or password") ||
                requestTypeTemp.equalsIgnoreCase("INVALID PASSWORD") || requestTypeTemp.equalsIgnoreCase("you are trying to access a canceled account.")) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
        } else if (requestTypeTemp.indexOf("INVALID SERVER ADDRESS") != -1) {
            // nothing to show here
        } else if (requestTypeTemp.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(),
                    requireActivity().getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (requestTypeTemp.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
            Utility.clearAllAndRestart(requireActivity().getApplicationContext());
            Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_not_yet_configured));
        } else if (requestTypeTemp.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
            Utility.showShortToast(requireActivity().getApplicationContext(), "Your account is temporarily unavailable due to maintenance. We regret any inconvenience caused.");
        } else if (requestTypeTemp.equalsIgnoreCase("No Internet Connection")) {
            noFilesView.setVisibility(View.VISIBLE);
            noFilesView.setText("No Internet Connection");
            titleProgressBar.setVisibility(View.INVISIBLE);
        } else if (requestTypeTemp.equalsIgnoreCase(requireActivity().getResources().getString(R.string.client_certificate_exception))) {
            Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.client_certificate_exception));
        }
        requireActivity().invalidateOptionsMenu();
        swipeRefreshLayout.setRefreshing(false);
        // Pull-to-refresh is enabled only when layoutManager.findFirstCompletelyVisibleItemPosition() is 0, no proxy is enabled, and
        // the first child, if any, sits at the top edge.
        boolean canPullToRefresh =
                (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) && !UtilityWorkManager.isProxyEnabled(appContext.getApplicationContext()) &&
                        ((recyclerView.getChildAt(0) == null) || recyclerView.getChildAt(0).getTop() == 0);
        swipeRefreshLayout.setEnabled(canPullToRefresh);
    }

    /**
     * Handles the end of the ShareTask. On SUCCESS the link goes where shareType says, with the
     * item name taken after the last "/", e.g. "/Docs/a.jpg" gives "a.jpg". Otherwise credential
     * errors restart the app, a server address error starts a server lookup without a message, and
     * other non-empty errors show as toasts.
     */
    @Override
    public void onShareResult(String[] params) {
        // Clearing trustedOtpResult before dismissing lets the progress dialog close after a
        // verified share.
        trustedOtpResult = "";
        dismissProgressDialog();
        String result = shareTask.getResultStatus();
        if (result.equalsIgnoreCase("SUCCESS")) {
            String shareLink = shareTask.getShareUrl();
            String fileSharePath = shareTask.getItemName();
            String shareFileType = shareTask.getItemType();
            String isSyncFile = shareTask.getLocation();

            if (shareType == ShareType.POST_ON_WALL) {
                postOnFacebookWall(fileSharePath, shareFileType, fileSharePath.substring(fileSharePath.lastIndexOf("/") + 1), shareLink, isSyncFile);
            } else if (shareType == ShareType.POST_ON_FRIENDS_WALL) {
                postOnFriendsWall(fileSharePath, shareFileType, fileSharePath.substring(fileSharePath.lastIndexOf("/") + 1), shareLink, isSyncFile);
            } else if (shareType == ShareType.COPY_PUBLIC_LINK) {
                ClipboardInterface.copyLink(requireActivity().getApplicationContext(), shareLink);
            } else if (shareType == ShareType.NORMAL_SHARE) {
                Activity activity = getActivity();
                Objects.requireNonNull(activity);
                shareLink(activity.getApplicationContext(), shareLink);
            }
        } else {
            Context applicationContext;
            if (result.toLowerCase().indexOf("invalid username or password") != -1 ||
                    result.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.clearAllAndRestart(getActivity());
                applicationContext = requireActivity().getApplicationContext();
                result = "Enter a valid username/email or password to access your account";
            } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                fetchServerAddress();
                return;
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                applicationContext = requireActivity().getApplicationContext();
                result = requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED);
            } else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                applicationContext = requireActivity().getApplicationContext();
                result = requireActivity().getResources().getString(R.string.account_not_yet_configured);
            } else if (result.equalsIgnoreCase("")) {
                return;
            } else {
                applicationContext = requireActivity().getApplicationContext();
            }
            Utility.showShortToast(applicationContext, result);
        }
    }

    /**
     * Goes up one level on the back key. Category-opened lists close once back at their starting
     * folder or the root; otherwise the parent is derived from currentPath and opened. In
     * selection mode back only finishes the action mode, and at the root it closes the list unless
     * a copy or move is pending.
     */
    public void onKeyBack(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean isSelecting = (category == null) && (fileAdapter.getMode() == Flags.FLAG_ON.intValue());
            try {
                // The breadcrumb loses its last segment, except at the root or in selection mode,
                // and isPathAppended then stops openFolder from adding a name back.
                if (!currentPath.equals("/") && !isSelecting) {
                    displayPath = displayPath.substring(0, displayPath.lastIndexOf("/"));
                }
            } catch (Exception ex) {
            }

            if (!isSelecting) {
                isPathAppended = true;
            }
            isLoaderFirstLoad = true;
            isShareOnly = false;

            if (category != null) {
                if (currentPath.equalsIgnoreCase(initialPath) || currentPath.equalsIgnoreCase("/")) {
                    closeFileList();
                    return;
                }
                // Parent derivation: "/Docs/Work" named "Work" becomes "/Docs/Work/", then
                // "/Docs/" by cutting at the last "Work", and the new name "Docs" is the last
                // segment before the final slash.
                if (!currentPath.endsWith("/")) {
                    currentPath = currentPath + "/";
                }
                currentPath = currentPath.substring(0, currentPath.lastIndexOf(currentName));
                currentName = currentPath.substring(0, currentPath.lastIndexOf("/"));
                currentName = currentName.substring(currentName.lastIndexOf("/") + 1, currentName.length());
            } else {
                if (fileAdapter.getMode() == Flags.FLAG_ON.intValue()) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    return;
                }
                if (currentPath.equalsIgnoreCase("/")) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    if (!pendingAction.equalsIgnoreCase("copy") && !pendingAction.equalsIgnoreCase("move")) {
                        closeFileList();
                        return;
                    }
                    // With a copy or move pending at the root, the root is reopened and copy/move
                    // mode is left instead of closing the list.
                    openFolder(currentName, currentPath);
                    exitCopyMoveMode();
                    return;
                }
                if (!currentPath.endsWith("/")) {
                    currentPath = currentPath + "/";
                }
                // When currentName does not occur in the path, the path only gains a trailing
                // slash.
                int lastIndex = currentPath.lastIndexOf(currentName);
                if (lastIndex != -1) {
                    currentPath = currentPath.substring(0, lastIndex);
                }
                // An empty or root result resets to "/" with an empty name, e.g. going up from
                // "/Docs".
                if (!currentPath.equalsIgnoreCase("/") && !currentPath.equalsIgnoreCase("")) {
                    currentName = currentPath.substring(0, currentPath.lastIndexOf("/"));
                    currentName = currentName.substring(currentName.lastIndexOf("/") + 1, currentName.length());
                } else {
                    currentPath = "/";
                    currentName = "";
                }
            }
            openFolder(currentName, currentPath);
        }
    }

    public void onRefreshRequested() {
        onRefresh();
    }

    /**
     * Restarts the loader with the given id for currentPath, so results go to onLoadFinished. When
     * the detail pane shows a FileDetailFragment, a fragment tagged "dialog" is removed if present
     * and dialog 1 is shown otherwise. The search text only decides whether the count view is
     * hidden, and the method returns true in every case.
     */
    public Boolean loadFileList(String search, int loaderId) {
        updatePhoneRootState();
        Fragment detailFragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
        new FileDetailFragment();
        if ((detailFragment != null) && (detailFragment.getClass() == FileDetailFragment.class)) {
            FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();
            final Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            } else {
                showDialog(1);
            }
        }

        if (search.equals("")) {
            countView.setVisibility(View.GONE);
        }

        requireActivity().getSupportLoaderManager().restartLoader(loaderId, null, this);

        // The bottom restore bar follows the pending restore count; with nothing pending its
        // stored progress is reset.
        if (Utility.getPendingRestoreCount(activity, "0") > 0) {
            bottomProgressBar.setVisibility(View.VISIBLE);
        } else {
            bottomProgressBar.setVisibility(View.GONE);
            Utility.setRestoreProgress(appContext, 0, 0);
        }
        // Loading... appears only while the adapter has no rows; an existing list stays visible
        // during the reload.
        if (fileAdapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("Loading...");
            titleProgressBar.setVisibility(View.VISIBLE);
            noFilesView.setVisibility(View.INVISIBLE);
        }
        return true;
    }

    public void dismissProgressDialog() {
        try {
            // Nothing is dismissed while trustedOtpResult holds a value. onActivityResult sets it, and
            // startDownload and onShareLinkCreated clear it again.
            if (trustedOtpResult.isEmpty()) {
                DialogFragment dialog = (DialogFragment) requireActivity().getSupportFragmentManager().findFragmentByTag("dialog");
                // The download-cancel dialog stays open
                if (dialog != null && dialog.getTargetRequestCode() != 22) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes the "dialog" fragment of the parent fragment manager without the trusted-device and
     * download-cancel exceptions that dismissProgressDialog makes; failures are ignored.
     */
    public void dismissDialog() {
        try {
            DialogFragment dialog = (DialogFragment) getParentFragmentManager().findFragmentByTag("dialog");
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles the end of the RenameTask started by renameItem. On SUCCESS child entries and
     * download records follow the new name, the folder reloads, and the host renames the item at
     * selectedIndex on a tablet layout or refreshes the gallery from there otherwise. Errors map
     * as elsewhere, and an empty status shows the rename failure text.
     */
    @Override
    public void onBackupFinished() {
        dismissProgressDialog();
        String status = renameTask.getResult();
        if (status.equalsIgnoreCase("SUCCESS")) {
            Utility.renameChildEntries(requireActivity().getApplicationContext(), currentPath, renameTask.getFileName(), renameTask.getNewName());
            Utility.moveDownloadInfo(requireActivity().getApplicationContext(), renameTask.getNewName(), renameTask.getFileName(), currentPath, renameTask.getNewPath());
            loadFileList("", 0);
            if (Utility.isTabletLayout(getActivity())) {
                listener.onItemRenamed(selectedIndex, "gallery", renameTask.getNewName());
            } else {
                listener.refreshGallery(selectedIndex, "gallery");
            }
            Toast.makeText(requireActivity().getApplicationContext(), "File/Folder renamed", Toast.LENGTH_SHORT).show();
        } else if (!status.equals("")) {
            if (status.toLowerCase().indexOf("invalid username or password") != -1
                    || status.equalsIgnoreCase("INVALID PASSWORD")
                    || status.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                Utility.showShortToast(requireActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
                return;
            } else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
                fetchServerAddress();
                return;
            } else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                return;
            } else if (status.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.clearAllAndRestart(requireActivity().getApplicationContext());
                Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_not_yet_configured));
                return;
            }
            Toast.makeText(requireActivity().getApplicationContext(), status, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireActivity().getApplicationContext(), "Unable to rename the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the keyboard and checks the new name: blank, identical to oldName, or containing
     * special characters each show a message. The identity check is case-sensitive, so "a.txt" to
     * "A.txt" is sent. RenameTask gets the old name, new name and current folder, and reports to
     * onBackupFinished.
     */
    void renameItem(ClearableEditText renameText) {
        InputMethodManager inputManager = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(renameText.getApplicationWindowToken(), 0);

        String newFileName = renameText.getText().toString().trim();
        lastError = "";
        if (newFileName.equals("") || newFileName.length() <= 0) {
            Toast.makeText(requireActivity().getApplicationContext(), "File/folder name cannot be blank", Toast.LENGTH_SHORT).show();
        } else if (oldName.equals(newFileName)) {
            Toast.makeText(requireActivity().getApplicationContext(), "File/folder already exists.", Toast.LENGTH_SHORT).show();
        } else if (!com.dordero.android.ibackup.activity.util.Utility.checkSpecialCharacters(newFileName)) {
            dismissProgressDialog();
            renameTask = new RenameTask(requireActivity().getApplicationContext(), this);
            renameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{oldName, newFileName, currentPath});
        } else {
            Toast.makeText(requireActivity().getApplicationContext(), "File/folder name cannot contain < > ` / ? | : * \" .", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copying a link uses an empty view flag and password; onShareResult puts the link on the
     * clipboard.
     */
    @Override
    public void onCopyPublicLink() {
        shareType = ShareType.COPY_PUBLIC_LINK;
        createShareLink("", "");
    }

    public void downloadSelectedItems() {
        // trustedCheckPending tells onActivityResult to resume the download, not the share, once trusted-device
        // verification succeeds.
        trustedCheckPending = true;
        if (!AppPreferences.getPreferences().getBoolean("isThisDeviceIPTrusted", false)) {
            Utility.startSendTrustedOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                @Override
                public void onSendTrustedDeviceOTPTaskCompleted(boolean status) {
                    if (!status) {
                        Intent intent = new Intent(requireActivity(), TrustedDeviceActivity.class);
                        startActivityForResult(intent, 3023);
                    }
                }
            });
        } else if (fileAdapter.selection.size() > 0) {
            if (actionMode != null) {
                actionMode.finish();
            }
            if (selectedCount > 0) {
                showDialog(19);
            } else {
                startDownload();
            }
        } else {
            Utility.showShortToast(requireActivity(), "Select items to download");
        }
    }

    /**
     * Keeps pull-to-refresh in step with scrolling: off during copy or move; otherwise, with no
     * proxy enabled and no action mode, on only when no refresh is running and the first row sits
     * fully at the top. With a proxy enabled or an action mode active, scrolling leaves it
     * unchanged.
     */
    class ScrollListener extends RecyclerView.OnScrollListener {

        public ScrollListener() {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (pendingAction.equalsIgnoreCase("copy") || pendingAction.equalsIgnoreCase("move")) {
                swipeRefreshLayout.setEnabled(false);
            } else if ((swipeRefreshLayout != null) && (recyclerView != null) && (layoutManager != null)
                    && (!UtilityWorkManager.isProxyEnabled(appContext.getApplicationContext()))) {
                boolean canPullToRefresh =
                        (!swipeRefreshLayout.isRefreshing()) && layoutManager.findFirstCompletelyVisibleItemPosition() == 0 &&
                                !UtilityWorkManager.isProxyEnabled(appContext.getApplicationContext()) &&
                                ((recyclerView.getChildAt(0) == null) || recyclerView.getChildAt(0).getTop() == 0);
                if (actionMode == null) {
                    swipeRefreshLayout.setEnabled(canPullToRefresh);
                }
            }
        }
    }

    /**
     * Rebinds all rows on each update broadcast without re-querying the database.
     */
    public class AdapterRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows or hides the restore progress bar on each download broadcast, using the counts stored
     * by the restore process.
     */
    public class RestoreProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (Utility.getPendingRestoreCount(activity, "0") > 0) {
                    bottomProgressBar.setVisibility(View.VISIBLE);

                    int totalFiles = Utility.getRestoreTotalCount(context);
                    int currentFile = Utility.getRestoreCurrentIndex(context);
                    // This uses the same progress text rule as onCreateView: an index of 0 shows as 1, and a
                    // total of 0 shows the generic text.
                    if (currentFile == 0) {
                        currentFile = 1;
                    }
                    if (totalFiles == 0) {
                        progressText.setText(getResources().getString(R.string.MESG_RESTORING));
                    } else {
                        progressText.setText(getResources().getString(R.string.restoring_file) + currentFile +
                                getResources().getString(R.string.of) + totalFiles + getResources().getString(R.string.dots));
                    }
                } else {
                    bottomProgressBar.setVisibility(View.GONE);
                    Utility.setRestoreProgress(context, 0, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callbacks the host activity must implement; onAttach casts the activity to this interface.
     */
    public interface FileListListener {
        /**
         * Called with position 0, or selectedIndex after a rename, and the flag "gallery".
         */
        void refreshGallery(int position, String flag);

        /**
         * Called when a delete removed as many items as the list held.
         */
        void onAllItemsDeleted();

        /**
         * position is the file's index in the gallery cache, -1 when it is absent.
         */
        void openFile(int position, String itemName, String path, String modDate, String folderPath);

        /**
         * Used after a rename only on tablet layouts.
         */
        void onItemRenamed(int position, String flag, String newName);
    }
}
