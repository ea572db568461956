/*
 * Shows one category of backed-up items (search results, shortcuts, offline, share list, gallery
 * or a drive folder) as a thumbnail grid and runs download, delete, shortcut and share actions on
 * the items the user selects. The lifecycle order matters: onAttach stores the host and its
 * listener interfaces, onCreate builds the bitmap loader and share objects, onCreateView builds
 * the grid, and onActivityCreated starts ThumbnailLoadTask. That task fills the category's
 * AlbumCache list off the UI thread, and displayThumbnails then turns each cache entry into a
 * thumbnail URL. The adapter's checkedItems map holds selected grid positions, and every action
 * looks those positions up in the same AlbumCache list, so grid order and list order must stay
 * aligned. Background tasks report back through onListReady, onShareResult and onActionCompleted,
 * which read results from the task fields they started.
 */
package com.dordero.android.ibackup.activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.ibackup.activity.trustedDevice.TrustedDeviceActivity;

import app.backup.AlbumCache;
import app.backup.AppPreferences;
import app.backup.CacheEntry;
import app.backup.ClipboardUtil;
import app.backup.DeleteTask;
import app.backup.DiskBitmapLoader;
import app.backup.FileEntry;
import app.backup.Flags;
import backup.HashUtil;
import app.backup.ImageCache;
import app.backup.OperationResult;
import app.backup.RestoreTask;
import app.backup.AccountLoginHelper;
import app.backup.ShareChooserFragment;
import app.backup.ShareInfoDatabase;
import app.backup.ShareIntentHelper;
import app.backup.ShareTask;
import backup.ShareTaskListener;
import backup.ShortcutTaskListener;
import app.backup.StringListCallback;
import backup.ThumbnailAdapter;
import app.backup.UpdateStarTask;
import app.backup.Utility;
import callback.ShareActionListener;
import callback.ShareResultListener;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.database.DbSearchInfo;
import com.dordero.android.ibackup.activity.database.DbFavInfo;
import storage.ExternalStorage;
import storage.StorageException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Grid fragment that acts as the listener for its own delete, share, chooser and dialog callbacks.
 * The host activity must be a FragmentActivity that implements both ThumbnailListener and
 * SelectionChecker, or onAttach throws. NewApi lint is suppressed for the whole class, so
 * API-level checks rest on the explicit SDK_INT tests and on the callers.
 */
@SuppressLint("NewApi")
public class ThumbnailFragment extends Fragment implements StringListCallback,
        ShareResultListener,
        ShareChooserFragment.ShareTargetListener,
        ShareTaskListener,
        ShareActionListener {
    /**
     * Application context taken in onAttach; the permission check uses it, so it is null until the
     * fragment is attached.
     */
    private Context appContext;
    /**
     * Holds the displayed thumbnail URLs and the checkedItems map, keyed by grid position. Each
     * key is also used as an index into the AlbumCache list for the current category, so the two
     * lists must have the same order and length.
     */
    private ThumbnailAdapter thumbAdapter = null;
    /**
     * Background load started in onActivityCreated; displayThumbnails reads its result string once
     * it finishes.
     */
    private ThumbnailLoadTask loadTask = null;
    private View rootView = null;
    /**
     * Copied from preferences in onActivityCreated, keeping the current value as the default when
     * the key is missing.
     */
    private String password = "";
    private String username = "";
    private SharedPreferences prefs = null;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, both against the host's
     * application context.
     */
    public SyncStatusReceiver syncStatusReceiver;
    private String folderName = "";
    private String drivePath = "";
    /**
     * Chooses which AlbumCache list, database table, action menu and restore mode apply. Some
     * checks compare the whole value ignoring case and others only test a prefix ("offline",
     * "sharelist"), so a value such as "offlineX" passes only the prefix checks.
     */
    private String category = "";
    /**
     * Status string from the last ThumbnailLoadTask: "SUCCESS", "ERROR" or whatever loadItems
     * returned.
     */
    private String loadStatus = "";

    /**
     * Holds the decrypted private key after onActivityCreated, or "" when none is stored. It goes
     * into the pvtkey parameter of default-category thumbnail URLs.
     */
    private String encPassword = "";

    /**
     * Set in onActivityCreated, then rebuilt for each entry in displayThumbnails from the host
     * that applies to that entry.
     */
    private String thumbUrlBase = "";

    private String serverName = "";

    private TextView emptyText = null;

    private String extraText = "";
    private GridView thumbGrid = null;

    private ImageView arrowImage = null;

    boolean isSelectingItems = false;
    private ImageButton hideButton = null;

    /**
     * Boxed flag read from the "isDualPane" argument. It is unboxed in plain if tests, so it must
     * be set (onCreateView sets it) before any of those run.
     */
    private Boolean isDualPane = null;
    private FragmentActivity activityHost = null;

    /**
     * Both listener fields are the host activity cast in onAttach. Item clicks, refreshes and "all
     * removed" events go to thumbListener.
     */
    private ThumbnailListener thumbListener = null;
    private SelectionChecker selectionChecker = null;
    boolean showHeader = true;
    public LinearLayout bottomProgressBar = null;
    private ImageView downloadCancelButton = null;
    public ImageView dummyThumbnail = null;
    Activity hostActivity = null;
    private FragmentActivity fragmentActivity = null;
    private CallbackManager callbackManager = null;
    private ShareDialog shareDialog = null;
    private String selectedName = "";
    /**
     * The permission array passed to requestPermissions with request code 104, which
     * onRequestPermissionsResult matches.
     */
    private String[] storagePermissions = new String[]{permission.READ_EXTERNAL_STORAGE};
    /**
     * Becomes true once the user denies storage access and the system will no longer show a
     * rationale. From then on checkStoragePermission opens the settings dialog instead of asking
     * again.
     */
    private Boolean permissionDenied = false;
    /**
     * Result of the last permission check or permission request. checkStoragePermission returns
     * it.
     */
    private Boolean permissionsGranted = true;
    /**
     * Record which gated action (download or share) was waiting on the trusted-device check.
     * onActivityResult resumes that action when the check succeeds.
     */
    private boolean pendingDownload = false;
    private boolean pendingShare = false;
    /**
     * Rebuilt from scratch by collectMissingPermissions, so it only holds permissions missing at
     * the last check.
     */
    public ArrayList<String> missingPermissions = new ArrayList<>();
    /**
     * Non-null only while the selection action mode is open. Long-press ignores new selections
     * while it is set, and item clicks call invalidate on it to refresh the title.
     */
    public ActionMode selectionMode = null;
    /**
     * Built once in onCreate and reused each time showPermissionDenied fills in its text and
     * button.
     */
    private Dialog settingsDialog = null;
    private TextView rationaleText;

    /**
     * Disk-backed bitmap loader created in onCreate and handed to the adapter in onCreateView, so
     * onCreate must run first.
     */
    DiskBitmapLoader thumbLoader;
    /**
     * thumbSize and thumbSpacing are pixel sizes from dimension resources. The grid layout
     * listener divides the grid width by their sum to get the column count.
     */
    private int thumbSize;
    private int thumbSpacing;
    ImageCache.CacheListener thumbCache;
    /**
     * The action mode from the last menu click. It is kept so a download resumed after a
     * permission result or trusted-device result can finish that mode.
     */
    ActionMode actionMode;

    /**
     * The delete batch whose getResult onListReady reads. It is set when each batch starts and
     * again when each batch ends, so it points at the batch that reported most recently.
     */
    private DeleteTask deleteTask = null;
    private DialogFragment progressDialog = null;
    /**
     * Restore task built by loadItemsAsync over the selected positions.
     */
    public RestoreTask itemsLoadTask = null;

    /**
     * Share-link task whose status, URL, name, type and location onShareResult reads. A new task
     * replaces it on each fetch.
     */
    ShareTask shareLinkTask;
    /**
     * Whether ShareDialog can show link content. shareToWall uses it to choose between the dialog
     * and a direct ShareApi post.
     */
    private boolean usePostOnWall;
    private boolean fbSessionActive;
    /**
     * Intent picked in the share chooser, saved by startShare. Its component is the target for
     * NORMAL_SHARE results.
     */
    Intent shareIntent;
    /**
     * Decides what onShareResult does with a share link. It is set by startShare, onShareCancel,
     * onCopyLinkSelected and the multi-item branch of shareSelected.
     */
    ShareOption shareType;
    /**
     * Connection with empty callbacks; binding or unbinding through it has no effect on this
     * fragment.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
        }
    };

    /**
     * Listener handed to each UpdateStarTask in createShortcuts. Both callbacks are empty, so
     * shortcut results never change the UI.
     */
    ShortcutTaskListener deleteCallback = new ShortcutTaskListener() {
        @Override
        public void onSuccess(String messages, String[] items) {
        }

        @Override
        public void onFailure(String messages, String[] items) {
        }
    };

    /**
     * Puts READ_EXTERNAL_STORAGE in missingPermissions when it is not granted. The list is cleared
     * first, so it ends up holding either nothing or that one permission.
     */
    private void collectMissingPermissions() {
        this.missingPermissions.clear();
        if (appContext.checkSelfPermission(permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Cannot find a duplicate right after the clear above; it only matters if more checks
            // are added to this method.
            if (!this.missingPermissions.contains(permission.READ_EXTERNAL_STORAGE)) {
                this.missingPermissions.add(permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Action-mode callback for multi-select. It picks a menu by category and configuration, keeps
     * the title in sync with the selection count, and dispatches each menu action to the matching
     * method of the fragment.
     */
    public ActionMode.Callback selectionCallback = new ActionMode.Callback() {

        // Configuration type read from preferences each time the mode is created. A value of
        // "private" selects the reduced menu.
        String configType = "";

        public boolean onActionItemClicked(ActionMode paramMode,
                                           MenuItem paramMenuItem) {
            // Saved so later callbacks (permission result, trusted-device result) can resume the
            // download and finish this same mode.
            actionMode = paramMode;
            // Both flags are cleared on every click, so at most the action started by this click
            // can be resumed later.
            pendingDownload = false;
            pendingShare = false;
            switch (paramMenuItem.getItemId()) {
                case R.id.id_save:
                    // Uses checkedItems.keySet().size() while the other actions use
                    // checkedItems.size(); both count the selected positions.
                    if (thumbAdapter.checkedItems.keySet().size() == 0) {
                        Utility.showShortToast(requireActivity().getApplicationContext(), "Select items to download");
                    } else {
                        // Network is checked before permission. downloadSelected runs here only
                        // when both pass. If a permission prompt is shown instead,
                        // onRequestPermissionsResult calls downloadSelected after access is
                        // granted.
                        if (!Utility.isNetworkAvailable(requireActivity()
                                .getApplicationContext())) {
                            Toast.makeText(requireActivity()
                                            .getApplicationContext(),
                                    "No Internet Connection", Toast.LENGTH_SHORT)
                                    .show();

                        } else if (checkStoragePermission()) {

                            downloadSelected(paramMode);

                        }
                    }
                    return true;

                case R.id.id_delete:
                    // Only opens progress dialog 0 and closes the mode. Ending the mode does not
                    // clear checkedItems, so the selection is still there for deleteSelectedFiles,
                    // which builds and runs the delete batches.
                    if (thumbAdapter.checkedItems != null
                            && thumbAdapter.checkedItems.size() > 0) {

                        showProgressDialog(0);
                        paramMode.finish();

                    } else {
                        Utility.showShortToast(requireActivity().getApplicationContext(), "Select items to delete");
                    }
                    return true;
                case R.id.id_shortcut:
                    if (!Utility.isNetworkAvailable(requireActivity()
                            .getApplicationContext())) {
                        Toast.makeText(requireActivity()
                                        .getApplicationContext(),
                                "No Internet Connection", Toast.LENGTH_SHORT)
                                .show();

                        // When there is no network the mode is closed at once, and the selection
                        // is kept.
                        paramMode.finish();
                    } else if (thumbAdapter.checkedItems != null
                            && thumbAdapter.checkedItems.size() > 0) {
                        // The mode is finished before createShortcuts runs. This is possible
                        // because onDestroyActionMode leaves checkedItems untouched.
                        paramMode.finish();
                        createShortcuts();
                        thumbAdapter.notifyDataSetChanged();
                        // In dual-pane layouts the host is told to refresh so the other pane can
                        // reflect the new shortcuts.
                        if (isDualPane) {
                            thumbListener.onRefresh("");
                        }

                    } else {
                        Utility.showShortToast(requireActivity().getApplicationContext(), "Select item for add to shortcut");
                    }
                    return true;

                case R.id.id_selectall:
                    selectAll(paramMode);
                    return true;

                case R.id.id_menu_deselect_all:
                    deselectAll(paramMode);
                    return true;
                // On success shareSelected finishes the mode itself, so it is only finished here
                // when there is no network.
                case R.id.id_share:
                    if (Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
                        shareSelected(paramMode);

                    } else {
                        Toast.makeText(requireActivity().getApplicationContext(),
                                "No Internet Connection", Toast.LENGTH_SHORT)
                                .show();

                        paramMode.finish();
                    }


                    return true;
            }
            // Returning false leaves unknown menu items to other handlers.
            return false;
        }

        // Picks one of three menus. Category "sharelist" wins first. Then a "private"
        // configuration, or category "shortcut" or "offline", gets the reduced menu. Everything
        // else gets the full menu. Example: category "offline" with an empty config gives the
        // reduced menu. Here "offline" must match the whole value, while other methods accept any
        // category that starts with "offline".
        public boolean onCreateActionMode(ActionMode paramMode,
                                          Menu paramMenu) {
            paramMode.setTitle("Select Items");
            configType = AppPreferences.getPreferences().getString("configtype", "");
            int menuRes;

            MenuInflater localMenuInflater = requireActivity()
                    .getMenuInflater();
            if (category.equalsIgnoreCase("sharelist")) {
                menuRes = R.menu.sharelist_edit_actionmode;
                localMenuInflater.inflate(menuRes, paramMenu);
                return true;
            }

            if (configType.equalsIgnoreCase("private")
                    || category.equalsIgnoreCase("shortcut")
                    || category.equalsIgnoreCase("offline")) {
                menuRes = R.menu.thumb_edit_actionmode_private_enc;
                localMenuInflater.inflate(menuRes, paramMenu);
                return true;
            }

            menuRes = R.menu.thumb_edit_actionmode;
            localMenuInflater.inflate(menuRes, paramMenu);
            return true;
        }

        // Turns the adapter back to normal mode and redraws it, but keeps checkedItems so actions
        // that closed the mode can still read the selection. It then applies the bottom-bar
        // visibility rule.
        public void onDestroyActionMode(ActionMode paramMode) {

            rootView.setSelected(false);

            selectionMode = null;

            thumbAdapter.setMode(Flags.FLAG_OFF);
            thumbAdapter.notifyDataSetChanged();

            // Tablets always hide the bar. Phones show it only when there are new records, using
            // the same rule as onCreateView and SyncStatusReceiver.
            if (!Utility.isTabletDevice(requireActivity().getApplicationContext())) {
                ArrayList<String> newRecords = Utility.getNewRecords(requireActivity().getApplicationContext());
                if (newRecords != null && newRecords.size() > 0) {
                    bottomProgressBar.setVisibility(View.VISIBLE);
                    return;
                }
            }
            bottomProgressBar.setVisibility(View.GONE);
        }

        // Runs again on each invalidate after a selection change. Example: with 3 checked
        // positions the title is "3 selected"; with 0 it goes back to "Select Items".
        public boolean onPrepareActionMode(ActionMode paramMode,
                                           Menu menu) {
            paramMode
                    .setTitle(thumbAdapter.checkedItems.size() == 0 ? "Select Items"
                            : thumbAdapter.checkedItems
                            .size()
                            + " selected");

            MenuItem shortcutItem = menu.findItem(R.id.id_shortcut);
            // In the shortcut category the add-to-shortcut action is hidden, since every item
            // shown is already a shortcut.
            if (category.equalsIgnoreCase("shortcut")) {
                shortcutItem.setVisible(false);
            }
            return true;
        }
    };

    /**
     * Implemented by the host. The hide button asks it whether selection is enabled to choose the
     * arrow image.
     */
    public interface SelectionChecker {
        boolean isSelectionEnabled();
    }

    /**
     * Implemented by the host. Every call in this fragment passes "" to onRefresh.
     */
    public interface ThumbnailListener {
        void onAllItemsRemoved();

        void onRefresh(String value);

        void onThumbnailClicked(Integer position, String category);
    }

    /**
     * Opens progress dialog 18 and starts a RestoreTask over the selected positions. The integer
     * mode depends on the category: search 1, shortcut 2, anything starting with offline 4,
     * anything starting with sharelist 5 (the only case with the final flag true), and 0
     * otherwise. The third argument is 3 in every case.
     */
    public void loadItemsAsync() {
        showProgressDialog(18);
        Set<Integer> selectedItems = thumbAdapter.checkedItems.keySet();
        // Search and shortcut must match the whole value, while offline and sharelist are matched
        // by prefix, in that order. A category such as "sharelistX" therefore gets mode 5.
        itemsLoadTask = this.category.equalsIgnoreCase("search") ? new RestoreTask(
                this.requireActivity(), this, selectedItems,
                1,
                3, false)
                : this.category.equalsIgnoreCase("shortcut") ? new RestoreTask(
                this.requireActivity(), this, selectedItems,
                2,
                3, false)
                : this.category.startsWith("offline") ? new RestoreTask(
                this.requireActivity(), this, selectedItems,
                4,
                3, false)
                : this.category.startsWith("sharelist") ? new RestoreTask(
                this.requireActivity(), this, selectedItems,
                5,
                3, true)
                : new RestoreTask(this.requireActivity(), this,
                selectedItems, 0,
                3, false);

        // Uses plain execute, so this task runs on AsyncTask's default serial executor, unlike the
        // thread-pool tasks elsewhere in this class.
        this.itemsLoadTask.execute(new String[0]);
    }

    /**
     * Opens the share options for the selected items as text.
     */
    public void shareAsText(String canView, String sharePassword) {
        // Bundle read by ShareChooserFragment. It asks for text MIME types with mail and share
        // enabled, and passes the view and password options through. onShareCancel calls this with
        // "NO" and "".
        Bundle b = new Bundle();
        b.putString("mimetype", "text/*");
        b.putString("mail", "yes");
        b.putString("share", "yes");
        b.putString("sharecanview", canView);
        b.putString("sharepassword", sharePassword);
        showShareOptions(b);

    }

    /**
     * Builds the grid with an empty adapter and wires click, long-click, cancel and hide handlers.
     * The grid is only filled later, when displayThumbnails runs after the load task.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.viewthumbnails, null);


        // Requires the arguments set by newInstance. The same three values are read again in
        // onActivityCreated, which also replaces a null path with "".
        drivePath = getArguments().getString("drivepath");
        category = getArguments().getString("category");
        isDualPane = getArguments().getBoolean("isDualPane");

        ArrayList<String> thumbUrls = new ArrayList<String>();
        // thumbLoader comes from onCreate, which runs before onCreateView, so the adapter always
        // gets a loader that has already been built.
        thumbAdapter = new ThumbnailAdapter(this, drivePath, category,
                thumbLoader);
        thumbAdapter.setMode(Flags.FLAG_OFF);
        thumbAdapter.setItems(thumbUrls);
        emptyText = (TextView) rootView.findViewById(R.id.empty);
        thumbGrid = (GridView) rootView.findViewById(R.id.id_thumb_grid);

        hideButton = (ImageButton) rootView
                .findViewById(R.id.id_hide_fragment);

        arrowImage = (ImageView) rootView.findViewById(R.id.id_arrow_image);
        bottomProgressBar = (LinearLayout) rootView
                .findViewById(R.id.bottom_progress_bar);
        downloadCancelButton = (ImageView) rootView
                .findViewById(R.id.id_download_cancel);
        dummyThumbnail = (ImageView) rootView.findViewById(R.id.dummythumbnail);
        dummyThumbnail.setVisibility(View.GONE);
        // The cancel tap posts showProgressDialog(22) to the main-thread handler, so the dialog
        // opens after the current click finishes.
        downloadCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Handler triggerDeleteUI = new Handler();
                triggerDeleteUI.post(new Runnable() {

                    @Override
                    public void run() {
                        showProgressDialog(22);
                    }
                });
            }

        });
        hideButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only changes the arrow image, using the host's answer: right arrow while
                // selection is enabled, left arrow otherwise.
                arrowImage
                        .setImageResource(selectionChecker
                                .isSelectionEnabled()
                                ? R.drawable.rightarrow
                                : R.drawable.leftarrow);
            }
        });
        // Same visibility rule as SyncStatusReceiver, evaluated once when the view is created.
        if (Utility.isTabletDevice(requireActivity().getApplicationContext())) {
            bottomProgressBar.setVisibility(View.GONE);
        } else if (Utility.getNewRecords(requireActivity().getApplicationContext()) != null
                && Utility.getNewRecords(requireActivity().getApplicationContext())
                .size() > 0) {
            bottomProgressBar.setVisibility(View.VISIBLE);
        } else {
            bottomProgressBar.setVisibility(View.GONE);
        }
        thumbGrid.setAdapter(thumbAdapter);
        // In normal mode a tap opens the item through the host. In selection mode it toggles the
        // position in checkedItems. The cell's checkbox is found by a tag equal to the position as
        // text; position 4 looks up tag "4".
        thumbGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                CheckBox checkbox = (CheckBox) v.findViewWithTag(position + "");
                String item = (String) thumbGrid.getItemAtPosition(position);
                // Positions with no item are ignored, so nothing is selected or opened for them.
                if (item == null) {
                    return;
                }
                int imageIndex = item.lastIndexOf("=");
                String unique = item.substring(imageIndex, item.length());
                if (thumbAdapter.getMode() == Flags.FLAG_OFF.intValue()) {
                    checkbox.setVisibility(View.INVISIBLE);
                    thumbListener.onThumbnailClicked(position, category);
                } else {
                    // Unchecking removes the key but leaves the checkbox visible, only cleared.
                    // Checking adds the key with value true and shows the box.
                    if (thumbAdapter.checkedItems
                            .containsKey(position)) {
                        thumbAdapter.checkedItems.remove(position);
                        checkbox.setChecked(false);
                    } else {
                        thumbAdapter.checkedItems.put(position, true);
                        checkbox.setVisibility(View.VISIBLE);
                        checkbox.setChecked(true);
                    }

                    // Invalidating runs onPrepareActionMode again, so the title count follows
                    // every toggle.
                    if (selectionMode != null) {
                        selectionMode.invalidate();
                    }
                }

            }
        });
        // The first long-press opens selection mode with the pressed item checked. While a mode is
        // already open, the press returns false and changes nothing.
        thumbGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v,
                                           int position, long id) {

                if (selectionMode != null) {
                    return false;
                }
                // startSelection clears earlier checks and sets selectionMode right away, so the
                // invalidate below has a mode to refresh.
                startSelection();

                CheckBox checkbox = (CheckBox) v.findViewWithTag(position + "");

                String item = (String) thumbGrid.getItemAtPosition(position);
                if (item == null) {
                    return true;
                }

                thumbAdapter.checkedItems.put(position, true);
                checkbox.setVisibility(View.VISIBLE);
                checkbox.setChecked(true);

                if (selectionMode != null) {
                    selectionMode.invalidate();
                }

                return true;
            }
        });

        // The hide button and arrow only appear in dual-pane layouts.
        if (isDualPane) {
            hideButton.setVisibility(View.VISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
        } else {
            hideButton.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);
        }
        thumbGrid.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs on each layout pass but only sets sizes while the adapter still
                        // reports 0 columns. Example: a 1080 px grid with 200 px thumbnails and 10
                        // px spacing gives 1080 / 210 = 5 columns (integer division) and an item
                        // height of 1080 / 5 - 10 = 206 px. A grid narrower than one cell gives 0
                        // columns and nothing is set.
                        if (thumbAdapter.getColumns() == 0) {
                            final int numColumns = (int) Math
                                    .floor(thumbGrid
                                            .getWidth()
                                            / (thumbSize + thumbSpacing));
                            if (numColumns > 0) {
                                final int columnWidth = (thumbGrid
                                        .getWidth() / numColumns)
                                        - thumbSpacing;
                                thumbAdapter.setColumns(numColumns);
                                thumbAdapter.setItemHeight(columnWidth);
                            }
                        }
                    }
                });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Reads the account settings, decrypts the private key, derives the folder name from the
        // path argument, then opens progress dialog 1 and starts the thumbnail load.
        super.onActivityCreated(savedInstanceState);

        prefs = AppPreferences.getPreferences();
        username = prefs.getString("username", username);
        password = prefs.getString("password", password);
        serverName = prefs.getString("servername", serverName);
        encPassword = prefs.getString("encpassword", encPassword);
        // Only a stored, non-empty key is decrypted. A missing or null value ends up as "" through
        // the check below.
        if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
            encPassword = Utility.decryptPassword(requireActivity().getApplicationContext(),
                    encPassword);
        }
        // Reads the server name again with an empty default, replacing the value read just above.
        serverName = prefs.getString("servername", "");

        thumbUrlBase = "https://" + serverName + "/sc/evs/getThumbnail";

        if (encPassword == null || encPassword.equals("")) {
            encPassword = "";
        }
        drivePath = getArguments().getString("drivepath");
        category = getArguments().getString("category");
        isDualPane = getArguments().getBoolean("isDualPane");
        if (drivePath == null) {
            drivePath = "";
        }

        if(drivePath!=null) {
            // Keeps the text after the last slash: "/photos/trip" gives "trip". A path with no
            // slash gives lastIndexOf -1, so the whole string is kept.
            folderName = drivePath.substring(drivePath.lastIndexOf("/") + 1);
        }

        if (folderName == null) {
            folderName = "";
        }
        showProgressDialog(1);
        loadTask = new ThumbnailLoadTask(this);

        // Runs the load on the shared thread pool when SDK_INT is at least 14, so it does not wait
        // behind serial AsyncTasks.
        if (Build.VERSION.SDK_INT >= 14) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
        } else {
            loadTask.execute(new Uri[0]);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the Facebook CallbackManager first, so ShareDialog results reach
        // shareCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // 3023 is the request code used when TrustedDeviceActivity is started from
        // downloadSelected or showShareDialog. Only a "SUCCESS" response resumes the waiting
        // action; any other response, or no data, leaves it dropped.
        if (requestCode == 3023 && data != null) {
            String response = data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse");
            if (response != null && response.equals("SUCCESS")) {
                // resume the action that was waiting for the trusted device check
                if (pendingDownload) {
                    downloadSelected(actionMode);
                } else if (pendingShare) {
                    showShareDialog();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        FragmentActivity host = (FragmentActivity) activity;
        activityHost = host;
        try {
            hostActivity = activity;
            thumbListener = (ThumbnailListener) activity;
            selectionChecker = (SelectionChecker) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
        fragmentActivity = host;
        appContext = host.getApplicationContext();
    }

    /**
     * Returns true only when read access is already granted. Otherwise it shows the settings
     * dialog (after a permanent denial) or sends permission request 104, and returns false; on
     * grant, onRequestPermissionsResult starts the download.
     */
    private boolean checkStoragePermission() {
        collectMissingPermissions();
        if ((this.missingPermissions != null)
                && (this.missingPermissions.size() > 0)) {
            if (this.missingPermissions.contains(permission.READ_EXTERNAL_STORAGE)) {
                this.permissionsGranted = Boolean.valueOf(false);
                if (this.permissionDenied.booleanValue()) {
                    showPermissionDenied();
                } else {
                    requestPermissions(this.storagePermissions, 104);
                }
            } else {
                requestPermissions(this.storagePermissions, 104);
            }
        } else {
            this.permissionsGranted = Boolean.valueOf(true);
        }
        return permissionsGranted.booleanValue();
    }
    /**
     * Runs on the UI thread after the load task. It closes the "dialog" fragment, then either
     * fills the grid from the category's cache list or handles the failure status.
     */
    private void displayThumbnails() {
        dismissDeleteProgress();
        loadStatus = loadTask.getResult();
        if (loadStatus.equalsIgnoreCase("SUCCESS")) {
            ArrayList<CacheEntry> cachelist;

            // Picks the list: offline by prefix, and shortcut, search, sharelist and gallery by
            // exact match ignoring case; any other category uses the default list.
            if (category.startsWith("offline")) {
                cachelist = AlbumCache.getOffline();
            } else if (category.equalsIgnoreCase("shortcut")) {
                cachelist = AlbumCache.getShortcut();
            } else if (category.equalsIgnoreCase("search")) {
                cachelist = AlbumCache.getSearch();
            } else if (category.equalsIgnoreCase("sharelist")) {
                cachelist = AlbumCache.getSharelist();
            } else if (category.equalsIgnoreCase("gallery")) {
                cachelist = AlbumCache.getGallery();
            } else {
                cachelist = AlbumCache.getDefault();
            }

            // An empty or null list only shows "No files". The adapter keeps whatever items it had
            // before.
            if (cachelist == null || cachelist.size() == 0) {
                emptyText.setText("No files");
                return;
            }

            emptyText.setText("");

            // Exactly one URL is added per cache entry, in list order. That keeps grid position i
            // pointing at cache entry i, which selection, delete and share all depend on.
            ArrayList<String> displayList = new ArrayList<String>();
            // Declared outside the loop. If building an entry's URL throws, the URL from the
            // previous entry (or "" for the first) is added again, and the one-URL-per-entry count
            // still holds.
            String thumbUrl = "";
            // Carried across loop iterations. The offline branch never sets it, so offline URLs
            // always send an empty version.
            String version = "";
            String syncFlag;
            for (int i = 0; i < cachelist.size(); i++) {
                CacheEntry fname = cachelist.get(i);

                // For offline entries, the credentials and host depend on the entry's sync flag.
                // "1" selects the second set of account keys; anything else selects the main
                // username, password and server keys.
                if (category.startsWith("offline")) {
                    String path;
                    String newUsername;
                    String newPassword;
                    // This local shadows the field and is decrypted per entry when it is not
                    // empty.
                    String encPassword;
                    String hostname;
                    syncFlag = fname.syncFlag;
                    if (syncFlag.equals("1")) {
                        newUsername = prefs.getString("idrivesync_username", "");
                        newPassword = prefs.getString("idrivesync_password","");
                        encPassword = prefs.getString("encpassword", "");
                        hostname = prefs.getString("idrive_sync_server_address","");
                    } else {
                        newUsername = prefs.getString("username", "");
                        newPassword = prefs.getString("password", "");
                        hostname = prefs.getString("servername", "");
                        encPassword = prefs.getString("encpassword", "");
                    }

                    if (encPassword != null
                            && !encPassword.equalsIgnoreCase("")) {
                        encPassword = Utility.decryptPassword(requireActivity()
                                        .getApplicationContext(),
                                encPassword);
                    }

                    try {
                        // Joins folder and name with exactly one slash: folder "/pics/" or "/pics"
                        // with name "a.jpg" both give "/pics/a.jpg", which URL-encodes to
                        // "%2Fpics%2Fa.jpg".
                        if (fname.folder.endsWith("/")) {
                            path = URLEncoder
                                    .encode(fname.folder + fname.name, "UTF-8");
                        } else {
                            path = URLEncoder.encode(fname.folder + "/"
                                    + fname.name, "UTF-8");
                        }
                        String username = URLEncoder.encode(newUsername, "UTF-8");
                        String password = URLEncoder.encode(newPassword, "UTF-8");
                        String passKey = URLEncoder.encode(encPassword, "UTF-8");

                        thumbUrlBase = "https://" + hostname + "/sc/evs/getThumbnail";
                        StringBuilder sb = new StringBuilder();
                        // Query order is uid, pwd, p, thumbnail_type=I, version, pvtkey. Each
                        // value except the empty version is URL-encoded above.
                        sb.append(thumbUrlBase).append("?uid=")
                                .append(username).append("&pwd=")
                                .append(password).append("&p=").append(path)
                                .append("&thumbnail_type=I").append("&version=")
                                .append(version).append("&pvtkey=")
                                .append(passKey);
                        thumbUrl = new String(sb.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else if (category.startsWith("sharelist")) {
                    // Share-list thumbnails use the host stored under "shareevsserver" and send
                    // only the path, type and version, with no account credentials.
                    String shareName = prefs.getString("shareevsserver", "");
                    version = Utility.getStoredFolderValue(requireActivity()
                                    .getApplicationContext(), fname.name,
                            fname.folder);
                    // A missing stored value becomes "" before encoding, so the version parameter
                    // is always present.
                    if (version == null) {
                        version = "";
                    }
                    String path;
                    try {
                        if (fname.folder.endsWith("/")) {
                            path = URLEncoder
                                    .encode(fname.folder + fname.name, "UTF-8");
                        } else {
                            path = URLEncoder.encode(fname.folder + "/"
                                    + fname.name, "UTF-8");
                        }
                        version = URLEncoder.encode(version, "UTF-8");

                        thumbUrlBase = "https://" + shareName + "/sc/evs/getThumbnail";
                        StringBuilder sb = new StringBuilder();
                        sb.append(thumbUrlBase).append("?p=").append(path)
                                .append("&thumbnail_type=I")
                                .append("&version=").append(version);
                        thumbUrl = new String(sb.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }


                } else {
                    String path;
                    try {
                        if (fname.folder.endsWith("/")) {
                            path = URLEncoder.encode(fname.folder + fname.name,
                                    "UTF-8");
                        } else {
                            path = URLEncoder.encode(fname.folder + "/"
                                    + fname.name, "UTF-8");
                        }

                        // Default, search and shortcut entries always use the main account
                        // settings. The key comes from the field decrypted in onActivityCreated.
                        String storedUsername = prefs.getString("username", "");
                        String storedPassword = prefs.getString("password", "");
                        String hostname = prefs.getString("servername", "");
                        String username = URLEncoder.encode(storedUsername,
                                "UTF-8");
                        String password = URLEncoder.encode(storedPassword,
                                "UTF-8");
                        String passKey = URLEncoder.encode(this.encPassword, "UTF-8");

                        thumbUrlBase = "https://" + hostname + "/sc/evs/getThumbnail";

                        String folder = "/";
                        // Finds the parent folder from the joined path. Folder "/pics" with
                        // "a.jpg" gives "/pics/a.jpg", then "/pics". Folder "/" gives "/a.jpg",
                        // then "", so folder stays "/".
                        String parentFolder = (fname.folder.endsWith("/") ? fname.folder
                                + fname.name
                                : fname.folder + "/" + fname.name);
                        if (!parentFolder.equals("/")) {
                            parentFolder = parentFolder.substring(0,
                                    parentFolder.lastIndexOf(fname.name) - 1);
                        }

                        if (!parentFolder.equals("")) {
                            folder = parentFolder;
                        }

                        // The version lookup source depends on the category: search records, the
                        // shortcut table (which also takes the sync flag), or file records by
                        // name. The result is appended without URL encoding.
                        if (category.equalsIgnoreCase("search")) {
                            version = Utility
                                    .getSearchRecordValue(requireActivity(),
                                            fname.name, folder);

                        } else if (category.equalsIgnoreCase("shortcut")) {
                            syncFlag = fname.syncFlag;
                            version = Utility.getFolderValueByPath(
                                    requireActivity(), fname.name, folder, syncFlag);

                        } else {
                            version = Utility.getRecordValueByName(
                                    requireActivity(),
                                    fname.name, folder);
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(thumbUrlBase).append("?uid=")
                                .append(username).append("&pwd=")
                                .append(password).append("&p=").append(path)
                                .append("&thumbnail_type=I")
                                .append("&version=").append(version)
                                .append("&pvtkey=").append(passKey);
                        thumbUrl = new String(sb.toString());
                    } catch (Exception e) {

                    }
                }

                displayList.add(thumbUrl);
            }
            // Guards against a missing adapter before the new list is installed.
            if (thumbAdapter == null) {
                thumbAdapter = new ThumbnailAdapter(this, drivePath,
                        category, thumbLoader);
            }
            thumbAdapter.setItems(displayList);
            thumbAdapter.notifyDataSetChanged();

        } else {
            // Credential or account failures wipe the stored session, restart the app, and return
            // before the empty-result handling below.
            if (loadStatus.equalsIgnoreCase("invalid username or password")
                    || loadStatus.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.clearAllAndRestart(this.requireActivity()
                        .getApplicationContext());
                Toast.makeText(
                        this.requireActivity().getApplicationContext(),
                        "Enter a valid username/email or password to access your account",
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (loadStatus
                    .equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.clearAllAndRestart(this.requireActivity()
                        .getApplicationContext());
                Toast.makeText(
                        this.requireActivity().getApplicationContext(),
                        "Enter a valid username/email or password to access your account",
                        Toast.LENGTH_SHORT).show();
                return;
            } else if (loadStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
                return;
            } else if (loadStatus.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.clearAllAndRestart(this.requireActivity()
                        .getApplicationContext());
                Utility.showShortToast(this.requireActivity()
                                .getApplicationContext(),
                        this.requireActivity().getResources()
                                .getString(R.string.MSG_AUTHEHTICATION_FAILED));

                return;
            } else if (loadStatus.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.clearAllAndRestart(this.requireActivity()
                        .getApplicationContext());
                Utility.showShortToast(
                        this.requireActivity().getApplicationContext(),
                        this.requireActivity().getResources().getString(
                                R.string.account_not_yet_configured));

                return;
            }

            // Any other failure, including the "ERROR" that loadItems returns for a null or empty
            // cursor, clears the view. Dual-pane layouts show the branding fragment in the detail
            // pane, but only if one is already there. Single-pane layouts finish the activity.
            // Both then show the toast.
            if (isDualPane) {
                Fragment f = this.requireActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.id_detailfragment);
                if (f != null) {
                    BrandingFragment branding = new BrandingFragment();
                    requireActivity()
                            .getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.id_detailfragment, branding)
                            .commit();
                }
            } else {
                this.requireActivity().finish();
            }
            Toast.makeText(this.requireActivity().getApplicationContext(),
                    "No Files to Display", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every dialog in this class uses the tag "dialog", and the old one is removed first, so at
     * most one of these dialogs is shown at a time. Function 30 is the download-location dialog
     * used by downloadSelected.
     */
    private void showDownloadPathDialog() {

        DialogFragment df;

        FragmentTransaction ft = requireActivity().getSupportFragmentManager()
                .beginTransaction();

        Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag(
                "dialog");

        if (prev != null) {
            ft.remove(prev);
        }


        df = new ActionDialogFragment(requireActivity(),
                this, 30);
        df.show(ft, "dialog");


    }


    private void showShareDialog() {
        // Sets pendingShare first so a trusted-device result can call this method again. When the
        // device is not trusted and the OTP task reports false, TrustedDeviceActivity is started
        // for 3023. When it reports true, nothing more happens here. The share dialog (function
        // 33) only opens when the stored trusted flag is true.
        this.pendingShare = true;
        boolean istrustedDevice = AppPreferences.getPreferences().getBoolean("isThisDeviceIPTrusted", false);
        if (!istrustedDevice) {
            Utility.startSendTrustedOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                @Override
                public void onSendTrustedDeviceOTPTaskCompleted(boolean sendTrustedDeviceOTPTaskResponse) {
                    if (!sendTrustedDeviceOTPTaskResponse) {
                        Intent intent = new Intent(requireActivity(), TrustedDeviceActivity.class);
                        startActivityForResult(intent, 3023);
                    }
                }
            });
        } else {
            DialogFragment df;

            FragmentTransaction ft = requireActivity().getSupportFragmentManager()
                    .beginTransaction();

            Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag(
                    "dialog");

            if (prev != null) {
                ft.remove(prev);
            }


            df = new ActionDialogFragment(this,
                    33);
            df.show(ft, "dialog");
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the image pipeline before onCreateView needs it, so this must run after onAttach
        // (it reads hostActivity) and before the view is created. It also builds the permission
        // settings dialog, registers the sync receiver, and sets up the Facebook share objects.
        super.onCreate(savedInstanceState);

        thumbCache = new ImageCache.CacheListener(
                requireActivity(), "smallthumb");
        thumbSize = this.getResources().getDimensionPixelSize(
                R.dimen.image_phone_gallery_thumbnail_size);

        thumbSpacing = this.getResources().getDimensionPixelSize(
                R.dimen.image_phone_gallery_thumbnail_spacing);

        // The 0.3f fraction controls how much memory the "smallthumb" cache may use.
        thumbCache.setMemoryPercent(requireActivity(),
                0.3f);
        thumbLoader = new DiskBitmapLoader(
                requireActivity(), thumbSize);

        // Shown in each cell while its bitmap is still loading.
        thumbLoader.setLoadingImageResource(R.drawable.thumbnail_preview_icon);

        thumbLoader.initCache(this.requireActivity().getSupportFragmentManager(),
                thumbCache);
        syncStatusReceiver = new SyncStatusReceiver();

        settingsDialog = new Dialog(getActivity());
        settingsDialog
                .setContentView(R.layout.permission_open_settings_dialog);
        rationaleText = (TextView) settingsDialog
                .findViewById(R.id.textView);

        // Registered on the application context, so onDestroy must unregister it from the same
        // context, which it does through hostActivity.
        Utility.registerReceiverCompat(hostActivity.getApplicationContext(),
                this.syncStatusReceiver,
                new IntentFilter(
                        "com.dordero.android.ibackup.Download.DownloadService"));

        // The SDK is initialized before the CallbackManager and ShareDialog are created.
        FacebookSdk.sdkInitialize(requireActivity().getApplicationContext());
        this.callbackManager = CallbackManager.Factory.create();
        // All three login outcomes are ignored here.
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
            }

            @Override
            public void onSuccess(LoginResult loginResult) {

            }
        });

        this.shareDialog = new ShareDialog(hostActivity);
        // Attaching to callbackManager lets results forwarded by onActivityResult reach
        // shareCallback.
        this.shareDialog.registerCallback(callbackManager, shareCallback);
        this.usePostOnWall = ShareDialog.canShow(ShareLinkContent.class);
        // fbSessionActive records whether photo content can be shown; shareToWall only checks
        // usePostOnWall.
        this.fbSessionActive = ShareDialog.canShow(SharePhotoContent.class);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    void createShortcuts() {
        // Splits the selected entries by sync flag ("0" and "1"), marks each one as a shortcut in
        // the local tables, then starts one UpdateStarTask per non-empty group. Example: three
        // entries flagged "0", "1", "0" give files of length 2, files1 of length 1, and two tasks.
        // An entry with any other flag is still marked locally but is sent to neither task.
        final Set<Integer> selectedItems = thumbAdapter.checkedItems.keySet();
        SharedPreferences preferences = AppPreferences.getPreferences();
        // Slot layout: 0 username, 1 password, 2 server name, 3 decrypted key (or ""), 4 and 6
        // empty, 5 "1". The same array goes to both tasks.
        String[] credentials = new String[7];
        credentials[5] = "1";
        String storedEncPassword = preferences.getString("encpassword", "");
        if (storedEncPassword == null) {
            storedEncPassword = "";
        }
        credentials[3] = !storedEncPassword.equalsIgnoreCase("")
                ? Utility.decryptPassword(requireActivity().getApplicationContext(), storedEncPassword)
                : storedEncPassword;
        // There is no share-list case here; that category reads the default list.
        ArrayList<CacheEntry> cachelist;
        if (category.startsWith("offline")) {
            cachelist = AlbumCache.getOffline();
        } else if (category.equalsIgnoreCase("shortcut")) {
            cachelist = AlbumCache.getShortcut();
        } else if (category.equalsIgnoreCase("search")) {
            cachelist = AlbumCache.getSearch();
        } else if (category.equalsIgnoreCase("gallery")) {
            cachelist = AlbumCache.getGallery();
        } else {
            cachelist = AlbumCache.getDefault();
        }
        int star1Len = 0;
        int star2Len = 0;
        // The first pass only counts, so each array is sized exactly for its group before the
        // second pass fills it.
        for (Integer i : selectedItems) {
            CacheEntry selectedFile1 = cachelist.get(i);
            if (selectedFile1.syncFlag.equals("1")) {
                star2Len++;
                continue;
            }
            if (selectedFile1.syncFlag.equals("0")) {
                star1Len++;
            }
        }
        String[] files1 = null;
        String[] files;
        if (star1Len > 0) {
            files = new String[star1Len];
        } else {
            files = null;
        }
        if (star2Len > 0) {
            files1 = new String[star2Len];
        }
        int fileIndex = 0;
        int fileIndex1 = 0;
        for (Integer i : selectedItems) {
            CacheEntry selectedFile1 = cachelist.get(i);
            // Rewritten on every pass with the same preference values, keeping the previous value
            // as the default.
            credentials[0] = preferences.getString("username", credentials[0]);
            credentials[1] = preferences.getString("password", credentials[1]);
            credentials[2] = preferences.getString("servername", credentials[2]);
            String allFiles;
            if (selectedFile1.folder.endsWith("/")) {
                allFiles = selectedFile1.folder + selectedFile1.name;
            } else {
                allFiles = selectedFile1.folder + "/" + selectedFile1.name;
            }
            if (selectedFile1.syncFlag.equals("1")) {
                files1[fileIndex1] = allFiles;
                fileIndex1++;
            } else if (selectedFile1.syncFlag.equals("0")) {
                files[fileIndex] = allFiles;
                fileIndex++;
            }
            allFiles.lastIndexOf("/");
            // The local search, shortcut and folder tables are updated before the server tasks are
            // started.
            Utility.setShortcutFlag("1", selectedFile1.name,
                    selectedFile1.folder, requireActivity()
                            .getApplicationContext(), "0");
            Utility.updateSearchShortcut("1", selectedFile1.name,
                    selectedFile1.folder, requireActivity()
                            .getApplicationContext());
            Utility.updateFolderPath("1", selectedFile1.name,
                    selectedFile1.folder, requireActivity()
                            .getApplicationContext(), "0");
            new ContentValues().put("isshortcut", "1");
        }
        credentials[4] = "";
        credentials[6] = "";
        // Group "0" and group "1" run on the thread pool at the same time, each with the shared
        // credentials array and its own file list.
        if (star1Len > 0) {
            AsyncTask<Object, Void, String> shortCutTask = new UpdateStarTask(deleteCallback,
                    requireActivity().getApplicationContext(),
                    "0");
            if (Build.VERSION.SDK_INT >= 14) {
                shortCutTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, credentials, files);
            } else {
                shortCutTask.execute(credentials, files);
            }
        }
        if (star2Len > 0) {
            AsyncTask<Object, Void, String> shortCutTask1 = new UpdateStarTask(deleteCallback,
                    requireActivity().getApplicationContext(),
                    "1");
            if (Build.VERSION.SDK_INT >= 14) {
                shortCutTask1.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, credentials, files1);
            } else {
                shortCutTask1.execute(credentials, files1);
            }
        }
    }

    /**
     * delete selected items
     */
    void deleteSelectedFiles() {
        // Uses the same two-pass split as createShortcuts, except that every flag other than "1"
        // counts as the first group, and gallery entries always count as flag "0". Opens progress
        // dialog 5, then starts one DeleteTask per non-empty group.
        Set<Integer> selectedItems = thumbAdapter.checkedItems.keySet();

        int star1Len = 0, star2Len = 0;
        for (Integer i : selectedItems) {
            String syncFlag = "0";
            if (category.equalsIgnoreCase("shortcut")) {
                CacheEntry selectedFile1 = AlbumCache.getShortcut()
                        .get(i);
                syncFlag = selectedFile1.syncFlag;
            } else if (category.equalsIgnoreCase("gallery")) {
                CacheEntry selectedFile1 = AlbumCache.getGallery()
                        .get(i);
            } else {
                // Search, offline (by prefix) and everything else read the search, offline and
                // default lists. The same choice is repeated in the second pass so positions
                // resolve to the same entries.
                ArrayList<CacheEntry> cachelist = category.equalsIgnoreCase("search") ? AlbumCache.getSearch()
                        : category.startsWith("offline") ? AlbumCache.getOffline() : AlbumCache.getDefault();
                syncFlag = cachelist.get(i).syncFlag;
            }
            if (syncFlag.equals("1")) {
                star2Len++;
            } else {
                star1Len++;
            }
        }
        // files1 gets the non-"1" entries and is deleted with "0"; files2 gets the "1" entries and
        // is deleted with "1". This is the reverse of the array names in createShortcuts.
        final String[] files1 = new String[star1Len];
        final String[] files2 = new String[star2Len];
        int fileIndex1 = 0, fileIndex2 = 0;
        for (Integer i : selectedItems) {
            CacheEntry selectedFile;
            String shortCutFlag;
            if (category.equalsIgnoreCase("shortcut")) {
                selectedFile = AlbumCache.getShortcut()
                        .get(i);
                shortCutFlag = selectedFile.syncFlag;
            } else if (category.equalsIgnoreCase("gallery")) {
                selectedFile = AlbumCache.getGallery()
                        .get(i);
                shortCutFlag = "0";
            } else {
                ArrayList<CacheEntry> cachelist = category.equalsIgnoreCase("search") ? AlbumCache.getSearch()
                        : category.startsWith("offline") ? AlbumCache.getOffline() : AlbumCache.getDefault();
                selectedFile = cachelist.get(i);
                shortCutFlag = selectedFile.syncFlag;
            }

            String allFiles;
            if (selectedFile.folder.endsWith("/")) {
                allFiles = selectedFile.folder + selectedFile.name;
            } else {
                allFiles = selectedFile.folder + "/" + selectedFile.name;

            }

            if (shortCutFlag.equals("1")) {
                files2[fileIndex2] = allFiles;
                fileIndex2++;
            } else {
                files1[fileIndex1] = allFiles;
                fileIndex1++;
            }
        }
        showProgressDialog(5);
        if (star1Len > 0) {
            DeleteTask deleteTask1 = newDeleteTask("0");
            // Points the field at the batch just started, so it is never null when a result
            // arrives. When both groups run it ends up at the second batch until one of them
            // finishes.
            this.deleteTask = deleteTask1;
            if (Build.VERSION.SDK_INT >= 14) {
                deleteTask1.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{files1});

            } else {
                deleteTask1.execute(new String[][]{files1});
            }
        }
        if (star2Len > 0) {
            DeleteTask deleteTask2 = newDeleteTask("1");
            this.deleteTask = deleteTask2;
            if (Build.VERSION.SDK_INT >= 14) {
                deleteTask2.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{files2});

            } else {
                deleteTask2.execute(new String[][]{files2});
            }
        }
    }

    // A delete batch that, when it ends, is the task whose status onListReady reads.
    private DeleteTask newDeleteTask(String fromSync) {
        return new DeleteTask(this.requireActivity().getApplicationContext(), this, fromSync) {
            @Override
            protected void onPostExecute(Void result) {
                // Set before calling super so the status read while super hands the result on
                // belongs to the batch that just ended, even if two batches overlap.
                ThumbnailFragment.this.deleteTask = this;
                super.onPostExecute(result);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must use the same application context that onCreate registered with.
        Utility.unregisterReceiverCompat(hostActivity
                        .getApplicationContext(),
                this.syncStatusReceiver);

    }

    @Override
    public void onListReady(ArrayList<String> selectedItems) {
        // Reads its status from deleteTask rather than from its argument. On "SUCCESS" it updates
        // local records for each deleted path, then removes the items from the grid and cache,
        // then shows a toast. Other statuses go through the account-error handling.
        dismissShareProgress();
        String status = this.deleteTask.getResult();
        if (status.equalsIgnoreCase("SUCCESS")) {

            for (String filePath : selectedItems) {
                // Splits each path: "/pics/a.jpg" gives file "a.jpg" and folder "/pics". "/a.jpg"
                // gives an empty folder, which becomes "/".
                int pos = filePath.lastIndexOf("/");
                String fileName = filePath.substring(pos + 1);
                String path = filePath.substring(0, filePath.indexOf("/"
                        + fileName));
                if (path == null || path.equals("")) {
                    path = "/";
                }

                Utility.deleteRecordsByKey(this.requireActivity()
                                .getApplicationContext(), path,
                        fileName);
                // The position is looked up before any removal, so the sync flag comes from the
                // entry still in the cache. It stays "0" when no entry matches.
                int position = findItemPosition(
                        filePath.substring(filePath.lastIndexOf("/") + 1),
                        filePath);
                String syncFlagVal = "0";
                if (position != -1) {
                    ArrayList<CacheEntry> cachelist;

                    if (category.startsWith("offline")) {
                        cachelist = AlbumCache.getOffline();
                    } else if (category.equalsIgnoreCase("search")) {
                        cachelist = AlbumCache.getSearch();
                    } else if (category.equalsIgnoreCase("shortcut")) {
                        cachelist = AlbumCache.getShortcut();
                    } else if (category.equalsIgnoreCase("gallery")) {
                        cachelist = AlbumCache.getGallery();
                    } else {
                        cachelist = AlbumCache.getDefault();
                    }
                    CacheEntry entry = cachelist.get(position);
                    syncFlagVal = entry.syncFlag;
                }
                Utility.insertRecord(
                        this.requireActivity().getApplicationContext(), path,
                        fileName, syncFlagVal);
                Utility.updateFolderRecord(path, fileName, this
                        .requireActivity().getApplicationContext(), syncFlagVal);
                SharedPreferences shrdFlag = AppPreferences.getPreferences();
                SharedPreferences.Editor editor = shrdFlag.edit();
                // A deleted item frees quota: flag "1" resets "issyncquotafull", anything else
                // resets "isquotafull". The write only happens while the stored value is "true"
                // (the default), so a missing key is also written as "false".
                if (syncFlagVal.equals("1")) {
                    if (shrdFlag.getString("issyncquotafull", "true").equalsIgnoreCase("true")) {
                        editor.putString("issyncquotafull", "false");
                    }
                } else {
                    if (shrdFlag.getString("isquotafull", "true").equalsIgnoreCase("true")) {
                        editor.putString("isquotafull", "false");
                    }
                }
                editor.apply();
                try {
                    // The host is notified through whichever of the three activity types it is.
                    // Any exception from those calls is printed and the loop moves on.
                    if (FileListActivity.class.isInstance(this.getActivity())) {
                        ((FileListActivity) this.getActivity())
                                .updateDownloadPath(filePath);
                    }
                    if (SearchListActivity.class.isInstance(this.getActivity())) {
                        ((SearchListActivity) this.getActivity())
                                .removeItem(filePath);
                    }
                    if (ShortcutActivity.class.isInstance(this.getActivity())) {
                        ((ShortcutActivity) this.getActivity())
                                .removeItem(filePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            ArrayList<CacheEntry> cachelist;

            for (String filePath : selectedItems) {
                try {
                    // Pauses 100 ms per deleted item on the calling thread; five items add about
                    // half a second.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Looked up again on every pass because each removal shifts the positions of later
                // entries.
                int position = findItemPosition(filePath.substring(filePath.lastIndexOf("/") + 1), filePath);

                ArrayList<String> displayList = null;
                if (position != -1) {
                    displayList = thumbAdapter.getItems();
                    displayList.remove(position);

                    // Here any category other than offline, search and shortcut removes from the
                    // gallery list, while the lookup above reads the default list for those
                    // categories.
                    if (category.startsWith("offline")) {
                        cachelist = AlbumCache.getOffline();
                    } else if (category.equalsIgnoreCase("search")) {
                        cachelist = AlbumCache.getSearch();
                    } else if (category.equalsIgnoreCase("shortcut")) {
                        cachelist = AlbumCache.getShortcut();
                    } else {
                        cachelist = AlbumCache.getGallery();
                    }
                    cachelist.remove(position);
                }

                // remove the deleted item from the grid
                if (thumbAdapter == null) {
                    thumbAdapter = new ThumbnailAdapter(this, drivePath, category, thumbLoader);
                }

                thumbAdapter.setMode(Flags.FLAG_OFF);
                thumbAdapter.setItems(displayList);
                thumbAdapter.notifyDataSetChanged();
                thumbGrid.invalidateViews();

                // nothing left to show
                if (thumbAdapter.getCount() == 0) {
                    if (isDualPane) {
                        thumbListener.onRefresh("");
                        thumbListener.onAllItemsRemoved();
                        continue;
                    }
                    this.requireActivity().finish();
                    continue;
                }
                if (isDualPane) {
                    thumbListener.onRefresh("");
                }

            }

            // The toast wording follows the number of paths reported: more than one gives the
            // plural message.
            if (selectedItems.size() > 1) {
                Toast.makeText(this.requireActivity().getApplicationContext(),
                        "Selected items have been deleted", Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(this.requireActivity().getApplicationContext(),
                        "Selected item has been deleted", Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (!status.equals("")) {
            // Credential errors are detected case-insensitively as a substring, unlike the exact
            // matches in displayThumbnails.
            if (status.toLowerCase().indexOf(
                    "invalid username or password") != -1
                    || status.equalsIgnoreCase("INVALID PASSWORD")
                    || status.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.clearAllAndRestart(this.requireActivity()
                        .getApplicationContext());
                Utility.showShortToast(
                        this.requireActivity().getApplicationContext(),
                        "Enter a valid username/email or password to access your account");
                return;
            } else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
                // Unlike displayThumbnails and onShareResult, a server-address error here starts a
                // background refresh of the address.
                refreshServerAddress();
                return;
            } else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.clearAllAndRestart(this.requireActivity()
                        .getApplicationContext());
                Utility.showShortToast(this.requireActivity()
                                .getApplicationContext(),
                        this.requireActivity().getResources()
                                .getString(R.string.MSG_AUTHEHTICATION_FAILED));

                return;
            } else if (status.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.clearAllAndRestart(this.requireActivity()
                        .getApplicationContext());
                Utility.showShortToast(
                        this.requireActivity().getApplicationContext(),
                        this.requireActivity().getResources().getString(
                                R.string.account_not_yet_configured));

                return;
            }
            if (status.equalsIgnoreCase("")) {
                return;
            }
            Toast.makeText(this.requireActivity().getApplicationContext(), status,
                    Toast.LENGTH_SHORT).show();
        } else {
            // An empty status means the delete produced no result at all.
            Toast.makeText(this.requireActivity().getApplicationContext(),
                    "Unable to delete the file", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Re-applies the bottom progress-bar rule whenever the registered action is broadcast. It
     * calls requireActivity, so it relies on the fragment staying attached while it is registered.
     */
    public class SyncStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utility.isTabletDevice(requireActivity().getApplicationContext())) {
                bottomProgressBar.setVisibility(View.GONE);
            } else if (Utility.getNewRecords(requireActivity()
                    .getApplicationContext()) != null
                    && Utility.getNewRecords(requireActivity()
                    .getApplicationContext()).size() > 0) {

                bottomProgressBar.setVisibility(View.VISIBLE);
            }

            else {

                bottomProgressBar.setVisibility(View.GONE);
            }
        }
    }

    public void deselectAll(ActionMode paramMode) {
        // Clears every check and redraws the grid. The mode stays open, and invalidate resets its
        // title to "Select Items".
        thumbAdapter.checkedItems.clear();
        thumbAdapter.notifyDataSetChanged();
        if (paramMode != null) {
            paramMode.invalidate();
        }
    }

    public OperationResult getSelectionInfo() {
        OperationResult result = new OperationResult();
        // success is true only when more than one position is checked: 1 gives false, 2 gives
        // true. The message is always "file".
        result.success = (thumbAdapter.checkedItems.size() > 1);

        result.message = "file";

        return result;
    }

    public void startSelection() {
        // Turns checkboxes on and drops any old selection before the action mode starts, so each
        // selection session starts empty.
        thumbAdapter.setMode(Flags.FLAG_ON);
        thumbAdapter.checkedItems.clear();
        thumbAdapter.notifyDataSetChanged();

        selectionMode = requireActivity().startActionMode(selectionCallback);

    }

    public void selectAll(ActionMode paramMode) {
        // Checks every position from 0 to getCount() - 1, so the count must match the cache list
        // for the indexes to stay valid.
        for (int i = 0; i < thumbAdapter.getCount(); i++) {
            thumbAdapter.checkedItems.put(i, true);
        }
        thumbAdapter.notifyDataSetChanged();
        if (paramMode != null) {
            paramMode.invalidate();
        }
    }

    /**
     * Returns the index of the first cache entry whose name and folder both match exactly, or -1
     * if none does. Example: "/pics/a.jpg" with "a.jpg" gives k = 5 and folder "/pics"; "/a.jpg"
     * gives "" and then "/". The category is matched by prefix here.
     */
    int findItemPosition(String fileName, String filePath) {
        // get the relative path
        int k = filePath.lastIndexOf("/" + fileName);
        String folderName = filePath.substring(0, k);
        if (folderName.equalsIgnoreCase("")) {
            folderName = "/";
        }
        ArrayList<CacheEntry> cachelist;

        if (category.startsWith("offline")) {
            cachelist = AlbumCache.getOffline();
        } else if (category.startsWith("shortcut")) {
            cachelist = AlbumCache.getShortcut();
        } else if (category.startsWith("search")) {
            cachelist = AlbumCache.getSearch();
        } else if (category.startsWith("gallery")) {
            cachelist = AlbumCache.getGallery();
        } else {
            cachelist = AlbumCache.getDefault();
        }

        for (int i = 0; i < cachelist.size(); i++) {
            CacheEntry entry = cachelist.get(i);

            if (entry.name.equals(fileName) && entry.folder.equals(folderName)) {
                return i;

            }
        }

        return -1;
    }

    /**
     * Runs loadItems off the UI thread, then hands control to displayThumbnails on the UI thread
     * through onPostExecute.
     */
    private class ThumbnailLoadTask extends AsyncTask<Uri, Void, Void> {
        private boolean done;
        private String result = "";
        /**
         * The fragment to call back. A null owner skips the display step.
         */
        private ThumbnailFragment owner;

        private ThumbnailLoadTask(ThumbnailFragment owner) {
            super();
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Uri... arg0) {
            // Stores the status string for displayThumbnails to read with getResult.
            result = loadItems();
            return null;
        }

        /**
         * @return the status of the last load.
         */
        public String getResult() {
            return result;
        }

        @Override
        protected void onPostExecute(final Void unused) {
            done = true;
            loadThumbnailsAfter();
        }

        private void loadThumbnailsAfter() {
            if (owner != null) {
                owner.displayThumbnails();
            }
        }
    }

    /**
     * Runs on a worker thread. It resets the category's cache list, reads a cursor from the
     * matching local table, and adds one CacheEntry per row with a non-null name. It returns
     * "ERROR" when the cursor is null or empty, and "SUCCESS" otherwise. Offline categories fall
     * into the default query but add no entries to any list.
     */
    private String loadItems() {
        String serverName = prefs.getString("servername", "");

        Cursor cursor = null;
        if (category.equalsIgnoreCase("search")) {
            try {
                // Each prepare call gets null before the list is filled again, and every error
                // while querying is only printed, leaving the cursor null.
                AlbumCache.prepareSearch(null);
                DbSearchInfo resolver = new DbSearchInfo(this
                        .requireActivity().getApplicationContext());
                cursor = resolver.getThumbnails();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (category.equalsIgnoreCase("shortcut")) {
            try {
                AlbumCache.prepareShortcut(null);
                DbFavInfo resolver = new DbFavInfo(requireActivity()
                        .getApplicationContext());
                cursor = resolver.getThumbnails();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (category.equalsIgnoreCase("sharelist")) {
            try {
                AlbumCache.prepareSharelist(null);
                ShareInfoDatabase resolver = new ShareInfoDatabase(this
                        .requireActivity().getApplicationContext());
                resolver.openDatabase();
                // Share-list and folder queries are limited to the current drive path; search and
                // shortcut queries are not.
                cursor = resolver.getThumbnailCursor(drivePath);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                AlbumCache.prepareDefault(null);
                DbFileInfo resolver = new DbFileInfo(this
                        .requireActivity().getApplicationContext());
                cursor = resolver.getThumbnail(drivePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Vector<String> thumbUrls = new Vector<String>();
        String name = "";
        String lastModifiedDate = "";
        String uniqueHashCode = "";
        String folder = "";
        String syncFlag = "0";

        if (cursor == null || cursor.getCount() <= 0) {
            return "ERROR";
        }
        cursor.moveToFirst();
        do {

            name = cursor.getString(cursor
                    .getColumnIndex("filename"));
            lastModifiedDate = cursor.getString(cursor
                    .getColumnIndex("lastmodifieddate"));
            folder = cursor.getString(cursor
                    .getColumnIndex("referencefolder"));

            cursor.getString(cursor.getColumnIndex("version"));

            // The hash is built from folder, name and modified date joined without separators,
            // before the folder is trimmed.
            uniqueHashCode = HashUtil.hash(folder + name
                    + lastModifiedDate);

            // Drops a trailing slash so stored folders match findItemPosition: "/pics/" becomes
            // "/pics", while the root "/" is kept.
            if (folder.endsWith("/") && folder.length() > 1) {
                folder = folder.substring(0, folder.lastIndexOf("/"));
            }

            if (category.startsWith("offline")) {
                // offline entries are not cached here
            } else if (category.equalsIgnoreCase("sharelist")) {
                try {
                    if (name != null) {
                        thumbUrls.add(name);
                        CacheEntry entry = new CacheEntry(name, folder,
                                uniqueHashCode);

                        AlbumCache.getSharelist().add(
                                entry);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (category.equalsIgnoreCase("shortcut")) {
                try {
                    if (name != null) {
                        thumbUrls.add(name);
                        // Shortcut rows become sync flag "1" only when this column holds one
                        // specific marker value; any other value gives "0".
                        syncFlag = cursor.getString(cursor.getColumnIndex("issyncthumb"));
                        if (syncFlag.equalsIgnoreCase("idrivesyncthumb")) {
                            syncFlag = "1";
                        } else {
                            syncFlag = "0";
                        }
                        CacheEntry entry = new CacheEntry(name, folder,
                                uniqueHashCode, syncFlag);


                        AlbumCache.getShortcut().add(
                                entry);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (category.equalsIgnoreCase("search")) {
                try {
                    if (name != null) {
                        thumbUrls.add(name);
                        CacheEntry entry = new CacheEntry(name, folder,
                                uniqueHashCode, "0");

                        AlbumCache.getSearch().add(
                                entry);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {

                    if (name != null) {
                        thumbUrls.add(name);

                        CacheEntry entry = new CacheEntry(name, folder,
                                uniqueHashCode, "0");

                        // Gallery rows go to the gallery list; every other category reaching this
                        // branch fills the default list.
                        if (category.equalsIgnoreCase("gallery")) {
                            AlbumCache.getGallery().add(entry);
                        } else {
                            AlbumCache.getDefault().add(entry);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } while (cursor.moveToNext());
        cursor.close();

        if (!category.equalsIgnoreCase("search") && !category.equalsIgnoreCase("shortcut")) {
            category.startsWith("offline");
        }

        return "SUCCESS";
    }

    private boolean hasPublishPermission() {
        // True only when there is a current access token and its granted permissions include
        // "publish_actions".
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * The three share outcomes are only logged.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {

            Log.d("sharecallback", "dialog got canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("sharekException", "dialog got canceled");
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("shareException", "dialog got canceled");
        }
    };
    void showProgressDialog(int function) {
        // Removes the current "dialog" fragment in one transaction and adds a new
        // ActionDialogFragment with the given function code in a second. Both use
        // commitAllowingStateLoss, so calls after the host saved its state do not throw, and any
        // IllegalStateException is ignored.
        try {
            FragmentTransaction ft = activityHost
                    .getSupportFragmentManager().beginTransaction();
            Fragment prev = activityHost.getSupportFragmentManager().findFragmentByTag(
                    "dialog");

            if (prev != null) {
                ft.remove(prev);
            }
            ft.commitAllowingStateLoss();
            progressDialog = new ActionDialogFragment(
                    this, function);
            FragmentTransaction ft2 = activityHost
                    .getSupportFragmentManager().beginTransaction();

            ft2.add(progressDialog, "dialog");
            ft2.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
        }
    }


    void showShareOptions(Bundle b) {
        // The chooser is shown through the parent fragment manager with this fragment as target
        // (request 4000), so its choice comes back through the ShareTargetListener methods here.
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        Fragment prev = getParentFragmentManager().findFragmentByTag(
                "dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ShareChooserFragment shareFragment = new ShareChooserFragment();
        shareFragment.setArguments(b);
        shareFragment.setTargetFragment(this, 4000);

        shareFragment.show(ft, "dialog");
    }

    public static ThumbnailFragment newInstance(Bundle values) {
        // The bundle should hold "drivepath", "category" and "isDualPane", which onCreateView and
        // onActivityCreated read without a null check on the arguments.
        ThumbnailFragment fragment = new ThumbnailFragment();
        fragment.setArguments(values);
        return fragment;
    }

    private void refreshServerAddress() {
        // Fetches a new server address on a plain background thread using the stored username and
        // password, with no callback to this fragment.
        Runnable fetchTask = new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = AppPreferences.getPreferences();
                AccountLoginHelper.fetchServerAddress(preferences.getString("username", ""),
                        preferences.getString("password", ""), hostActivity);
            }
        };
        new Thread(fetchTask).start();
    }

    /**
     * For a single shared item it looks up record metadata, and for several items it counts
     * folders and files. Every branch creates a ShareLinkContent builder, so the post is always
     * the link at shareUrl. It uses ShareDialog when link content can be shown; otherwise it posts
     * through ShareApi only with a profile and publish permission; otherwise nothing is posted.
     */
    void shareToWall(String path, String shareType, String uniqueCode,
                     String shareUrl, String selectedFile) {
        Profile profile = Profile.getCurrentProfile();

        ShareContent.Builder builder;
        if (AlbumCache.getShares().size() <= 1) {
            HashMap<String, String> data = Utility.getRecordMap(uniqueCode,
                    drivePath, requireActivity().getApplicationContext(),
                    selectedFile);
            // Record lookups are tried in order: file records, then search records, then folder
            // records. The first non-null map wins.
            if (data == null) {
                data = Utility.getSearchRecordMap(uniqueCode, drivePath,
                        requireActivity().getApplicationContext());
            }
            if (data == null) {
                data = Utility.getFolderRecordMap(uniqueCode, drivePath,
                        requireActivity().getApplicationContext(), selectedFile);
            }
            String thumbnailsupport;
            String isDevice;
            if (data != null) {
                thumbnailsupport = data
                        .get("hasthumbnail");
                data.get("lastmodifieddate");
                String version = data.get("version");
                isDevice = data.get("isdevice");
                if (isDevice == null) {
                    isDevice = "0";
                }
            } else {
                thumbnailsupport = null;
                isDevice = "";
            }

            // Items flagged as device items take their display name from a device-name lookup
            // under the device root path.
            if (isDevice.equals("1")) {
                uniqueCode = Utility.findDeviceName(uniqueCode, DeviceHelper.getRootPath(hostActivity));
            }

            // Without stored metadata, thumbnail support is guessed from the file type: image or
            // video gives "y", anything else "n".
            if (thumbnailsupport == null) {
                if (Utility.isImageFile(uniqueCode)
                        || Utility.isVideoFile(uniqueCode)) {
                    thumbnailsupport = "y";
                } else {
                    thumbnailsupport = "n";
                }
            }

            builder = thumbnailsupport.equalsIgnoreCase("y") ? new ShareLinkContent.Builder()
                    : shareType.equalsIgnoreCase("folder") ? new ShareLinkContent.Builder() : new ShareLinkContent.Builder();
        } else {
            // more than one item is selected
            int folders = 0;
            int files = 0;
            for (FileEntry entry : AlbumCache.getShares()) {
                if (entry.type.equalsIgnoreCase("folder")) {
                    folders++;
                } else {
                    files++;
                }
            }

            if (folders > 0) {
                new StringBuilder().append(folders)
                        .append(this.getResources().getString(R.string.folders_new));
            }

            if ((files <= 1 && files != 0) || files > 1) {
                this.getResources().getString(R.string.files);
            }

            builder = new ShareLinkContent.Builder();
        }
        ShareLinkContent content = ((ShareLinkContent.Builder) builder.setContentUrl(Uri.parse(shareUrl))).build();
        if (this.usePostOnWall) {
            this.shareDialog.show(content);

        } else if (profile != null && this.hasPublishPermission()) {
            ShareApi.share(content, shareCallback);
        }
    }
    void shareToFriendsWall(String path, String shareType, String uniqueCode,
                            String shareUrl, String selectedFile) {
        // Values go to the friend-share activity as extras. "fileName" holds the bare name and
        // "isSyncFile" holds the location reported by the share task.
        Intent fbShareIntent = new Intent(requireActivity(), FbFriendShareActivity.class);
        Bundle b = new Bundle();

        b.putString("filepath", path);
        b.putString("filetype", shareType);
        b.putString("fileName", uniqueCode);
        b.putString("fileLink", shareUrl);
        b.putString("isSyncFile", selectedFile);
        fbShareIntent.putExtras(b);
        startActivity(fbShareIntent);

    }

    /**
     * Collects the selected items for sharing and opens the share dialog.
     *
     * @param paramMode
     *            the selection action mode
     */
    void shareSelected(final ActionMode paramMode) {
        // Rebuilds AlbumCache's share list from the checked positions, then opens the share dialog
        // and closes the mode. Search, gallery and shortcut use their own lists; every other
        // category reads the gallery list.
        if (thumbAdapter.checkedItems.size() > 0) {
            ArrayList<CacheEntry> cachelist =new ArrayList<>();
            if (category.equalsIgnoreCase("search")) {
                cachelist = AlbumCache.getSearch();

            } else if (category.equalsIgnoreCase("gallery")) {
                cachelist = AlbumCache.getGallery();

            } else if (category.equalsIgnoreCase("shortcut")) {
                cachelist = AlbumCache.getShortcut();

            } else {
                cachelist = AlbumCache.getGallery();

            }

            // Both branches add the same kind of entry. Only the multi-item branch forces
            // NORMAL_SHARE; a single item keeps whatever shareType is already set.
            if (thumbAdapter.checkedItems.size() == 1) {

                AlbumCache.prepareShares(null);

                for (Integer i : thumbAdapter.checkedItems.keySet()) {
                    CacheEntry commaSeparatedList1 = cachelist.get(i);
                    String showSharePopanelPath = "";
                    if (commaSeparatedList1.folder.endsWith("/")) {
                        showSharePopanelPath = commaSeparatedList1.folder + commaSeparatedList1.name;
                    } else {
                        showSharePopanelPath = commaSeparatedList1.folder + "/" + commaSeparatedList1.name;
                    }
                    // The version value comes from file records by name and folder, whatever the
                    // category.
                    String shareFileVal = Utility.getRecordValueByName(
                            requireActivity(),
                            commaSeparatedList1.name, commaSeparatedList1.folder);

                    AlbumCache.getShares().add(
                            new FileEntry(showSharePopanelPath, "file", commaSeparatedList1.name, "Y",
                                    shareFileVal, commaSeparatedList1.syncFlag));
                }

            } else {
                shareType = ShareOption.NORMAL_SHARE;
                AlbumCache.prepareShares(null);

                for (Integer i : thumbAdapter.checkedItems.keySet()) {
                    CacheEntry commaSeparatedList1 = cachelist.get(i);
                    String showSharePopanelPath = "";
                    if (commaSeparatedList1.folder.endsWith("/")) {
                        showSharePopanelPath = commaSeparatedList1.folder + commaSeparatedList1.name;
                    } else {
                        showSharePopanelPath = commaSeparatedList1.folder + "/" + commaSeparatedList1.name;
                    }
                    String shareFileVal = Utility.getRecordValueByName(
                            requireActivity(),
                            commaSeparatedList1.name, commaSeparatedList1.folder);
                    AlbumCache.getShares().add(
                            new FileEntry(showSharePopanelPath, "file", commaSeparatedList1.name, "Y",
                                    shareFileVal, commaSeparatedList1.syncFlag));
                }

            }

            // The mode is closed even when the trusted-device check delays the dialog; the share
            // list stays in AlbumCache until the next prepareShares.
            showShareDialog();
            paramMode.finish();

        } else {

            Utility.showShortToast(this.requireActivity().getApplicationContext(), "Select items to share");

        }
    }

    /**
     * The three dismiss helpers differ only in the fragment manager searched: this one and
     * dismissShareProgress use the parent manager, and dismissDeleteProgress uses the host
     * activity's. Any exception, including a "dialog" fragment that is not a DialogFragment, is
     * ignored.
     */
    public void dismissProgressOnResume() {
        try {
            DialogFragment prev = (DialogFragment) getParentFragmentManager()
                    .findFragmentByTag("dialog");

            if (prev != null) {
                prev.dismiss();

            }
        } catch (Exception e) {
        }

    }
    public void dismissDeleteProgress() {
        try {
            DialogFragment prev = (DialogFragment) activityHost
                    .getSupportFragmentManager().findFragmentByTag("dialog");

            if (prev != null) {
                prev.dismiss();

            }
        } catch (Exception e) {
        }
    }
    public void dismissShareProgress() {
        try {
            DialogFragment prev = (DialogFragment) this
                    .getParentFragmentManager().findFragmentByTag("dialog");

            if (prev != null) {
                prev.dismiss();

            }
        } catch (Exception e) {
        }

    }

    @Override
    public void startShare(Intent paramIntent) {
        // The chooser choice arrives here: its dialog is dismissed, the intent is kept for
        // NORMAL_SHARE, and a target whose name contains "facebook" switches to POST_ON_WALL. Any
        // other target keeps the previous shareType before the link fetch starts.
        dismissProgressOnResume();
        shareIntent = paramIntent;

        Bundle b = paramIntent.getExtras();

        selectedName = b.getString("name");

        if (selectedName.contains("facebook")) {
            shareType = ShareOption.POST_ON_WALL;
        }

        startShareFetch(b.getString("sharecanview"), b.getString("sharepassword"));
    }

    @Override
    public void onActionCompleted(String status) {
        dismissShareProgress();
        // Only a successful action in dual-pane layouts asks the host to refresh.
        if (status.equalsIgnoreCase("SUCCESS") && isDualPane) {
            thumbListener.onRefresh("");
        }
    }

    private void startShareFetch(String shareCanView, String sharePassword) {
        // Opens progress dialog 11 and runs a new ShareTask on the thread pool with the view
        // option and share password; onShareResult reads its outcome.
        showProgressDialog(11);

        shareLinkTask = new ShareTask(requireActivity(), this);
        shareLinkTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
                        shareCanView, sharePassword });

    }

    /**
     * Any message starts a link fetch with empty view and password options, using activityHost as
     * the context. The handler is bound to the thread that creates the fragment.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showProgressDialog(11);

            shareLinkTask = new ShareTask(activityHost, ThumbnailFragment.this);
            shareLinkTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "",
                            "" });
        }
    };

    @Override
    public void onShareResult(String[] items) {
        dismissDeleteProgress();

        // On "SUCCESS" the link is used according to the shareType field; the local String named
        // shareType shadows it, so the field is reached through this. Failures reuse the
        // account-error handling, and anything else non-empty is shown as a toast.
        String status = shareLinkTask.getResultStatus();
        if (status.equalsIgnoreCase("SUCCESS")) {
            String shareUrl = shareLinkTask.getShareUrl();
            String uniqueCode = shareLinkTask.getItemName();
            String shareType = shareLinkTask.getItemType();
            String selectedFile = shareLinkTask.getLocation();


            if (this.shareType == ShareOption.POST_ON_WALL) {
                String path = uniqueCode;
                // Keeps the full path for the post and passes only the last segment as the name:
                // "/pics/a.jpg" gives "a.jpg".
                uniqueCode = uniqueCode.substring(uniqueCode.lastIndexOf("/") + 1);
                this.shareToWall(path, shareType,uniqueCode, shareUrl, selectedFile);
            } else if (this.shareType == ShareOption.POST_ON_FRIENDS_WALL) {
                String path = uniqueCode;
                uniqueCode = uniqueCode.substring(uniqueCode.lastIndexOf("/") + 1);
                this.shareToFriendsWall(path, shareType, uniqueCode, shareUrl, selectedFile);

            } else if (this.shareType == ShareOption.COPY_PUBLIC_LINK) {

                ClipboardUtil.copy(this.requireActivity()
                        .getApplicationContext(), shareUrl);
            } else if (this.shareType == ShareOption.NORMAL_SHARE) {
                // Sends the shared items to the component picked in the chooser, taken from the
                // intent saved by startShare.
                ShareIntentHelper.share(shareIntent.getComponent(),
                        requireActivity(), items);
            }

        } else {
            if (status.toLowerCase().indexOf(
                    "invalid username or password") != -1
                    || status.equalsIgnoreCase("INVALID PASSWORD")) {
                Utility.clearAllAndRestart(getActivity());
                Utility.showShortToast(requireActivity()
                                .getApplicationContext(),
                        "Enter a valid username/email or password to access your account");
                return;
            } else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
                return;
            } else if (status.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.clearAllAndRestart(getActivity());
                Utility.showShortToast(requireActivity()
                                .getApplicationContext(),
                        this.requireActivity().getResources()
                                .getString(R.string.MSG_AUTHEHTICATION_FAILED));

                return;
            } else if (status.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.clearAllAndRestart(this.requireActivity()
                        .getApplicationContext());
                Utility.showShortToast(
                        this.requireActivity().getApplicationContext(),
                        this.requireActivity().getResources().getString(
                                R.string.account_not_yet_configured));

                return;
            }
            if (status.equalsIgnoreCase("")) {
                return;
            }

            Utility.showShortToast(this.requireActivity()
                    .getApplicationContext(), status);
        }

    }

    @Override
    public void onDownloadLocationSet() {
        String removableStoragePath;
        try {
            ExternalStorage.init();
            if (ExternalStorage.getState()
                    .equalsIgnoreCase("mounted")) {
                removableStoragePath = ExternalStorage.getPublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .getAbsolutePath();
            } else {
                removableStoragePath = "";
            }
        } catch (StorageException e) {
            e.printStackTrace();
            removableStoragePath = "";

        }
        SharedPreferences downLocPref = requireActivity()
                .getSharedPreferences(
                        Utility.getPreferenceName(requireActivity()
                                .getApplicationContext()), 0);
        SharedPreferences.Editor DownLocPrefEditor = downLocPref.edit();
        if (!removableStoragePath.equals("")) {
            DownLocPrefEditor.putString("downloadpath",
                    removableStoragePath + "/IBackup_download");
            DownLocPrefEditor.putString("intextmemory", "ext");
        } else {

            DownLocPrefEditor.putString("downloadpath",
                    Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                            .getAbsolutePath() + "/IBackup_download");
            DownLocPrefEditor.putString("intextmemory", "int");
        }

        DownLocPrefEditor.commit();
        refreshList();
    }

    @Override
    public void onInternalStorageSelected() {
        // Always stores the internal downloads path and mode "int", then starts the download.
        File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        SharedPreferences.Editor DownLocPrefEditor = requireActivity()
                .getSharedPreferences(
                        Utility.getPreferenceName(requireActivity()
                                .getApplicationContext()), 0).edit();
        DownLocPrefEditor.putString("downloadpath",
                downloadsDirectory.getAbsolutePath() + "/IBackup_download");
        DownLocPrefEditor.putString("intextmemory", "int");
        DownLocPrefEditor.commit();
        refreshList();
    }

    @Override
    public void onShareCancel() {
        // Cancelling the link choice falls back to a normal text share with viewing turned off and
        // no password.
        shareType = ShareOption.NORMAL_SHARE;
        shareAsText("NO", "");
    }

    @Override
    public void onCopyLinkSelected() {
        // The fetched link is copied to the clipboard in onShareResult.
        shareType = ShareOption.COPY_PUBLIC_LINK;
        startShareFetch("", "");
    }

    public void refreshThumbnailView() {
        // Only a ThumbnailActivity host is asked to schedule downloads; other hosts are left
        // alone.
        Activity activity = hostActivity;
        if (activity instanceof ThumbnailActivity) {
            ((ThumbnailActivity) activity).scheduleDownloads();
        }
    }

    private void refreshList() {
        // Share-list categories go through dialog 32; all others start the RestoreTask over the
        // selected positions.
        if (category.startsWith("sharelist")) {
            showProgressDialog(32);
        } else {
            loadItemsAsync();
        }
    }

    /**
     * Downloads the selected items, asking for the download location when none is set.
     */
    void downloadSelected(ActionMode paramMode) {
        // Sets pendingDownload so a successful trusted-device result can call this method again.
        // When the device is trusted and items are selected: with no stored path and removable
        // storage mounted, the location dialog is shown; with no stored path and no such storage,
        // the download starts with the defaults; with a stored path but no removable storage, the
        // path is cleared and the download starts.
        this.pendingDownload = true;
        boolean istrustedDevice = AppPreferences.getPreferences().getBoolean("isThisDeviceIPTrusted", false);
        if (!istrustedDevice) {
            Utility.startSendTrustedOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
                @Override
                public void onSendTrustedDeviceOTPTaskCompleted(boolean sendTrustedDeviceOTPTaskResponse) {
                    if (!sendTrustedDeviceOTPTaskResponse) {
                        Intent intent = new Intent(requireActivity()
                                .getApplicationContext(), TrustedDeviceActivity.class);
                        startActivityForResult(intent, 3023);
                    }
                }
            });
        }else {


            if (thumbAdapter.checkedItems.keySet().size() > 0) {
                SharedPreferences localSharedPreferences = requireActivity()
                        .getSharedPreferences(
                                Utility.getPreferenceName(requireActivity()
                                        .getApplicationContext()), 0);
                String downloadPath = localSharedPreferences.getString(
                        "downloadpath", null);
                if (downloadPath == null) {

                    String removableStoragePath;
                    try {
                        ExternalStorage.init();
                        if (ExternalStorage.getState()
                                .equalsIgnoreCase("mounted")) {
                            // This check uses the storage root directory, while
                            // onDownloadLocationSet stores a path under its public downloads
                            // directory.
                            removableStoragePath = ExternalStorage.getRootDirectory()
                                    .getAbsolutePath();
                        } else {
                            removableStoragePath = "";
                        }
                    } catch (StorageException e) {
                        e.printStackTrace();
                        removableStoragePath = "";

                    }

                    if (!removableStoragePath.equals("")) {
                        showDownloadPathDialog();
                    } else {
                        refreshList();
                    }

                } else {
                    String removableStoragePath;
                    try {
                        ExternalStorage.init();
                        if (ExternalStorage.getState()
                                .equalsIgnoreCase("mounted")) {
                            removableStoragePath = ExternalStorage.getRootDirectory()
                                    .getAbsolutePath();
                        } else {
                            removableStoragePath = "";
                        }
                    } catch (StorageException e) {
                        e.printStackTrace();
                        removableStoragePath = "";

                    }
                    if (removableStoragePath.equals("")) {
                        SharedPreferences.Editor DownLocPrefEditor = localSharedPreferences.edit();
                        // Putting null removes the key, so the next download without removable
                        // storage finds no stored path again.
                        DownLocPrefEditor.putString("downloadpath", null);
                        DownLocPrefEditor.apply();
                    }
                    refreshList();

                }
                // The mode is only closed once a download path decision has been made, and not
                // while the trusted-device check is still pending.
                paramMode.finish();

            } else {

                Utility.showShortToast(this.requireActivity().getApplicationContext(), "Select items to download");

            }
        }
    }

    public void showDownloadDialog() {

        DialogFragment df;
        FragmentTransaction ft = requireActivity().getSupportFragmentManager()
                .beginTransaction();
        Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag(
                "dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Function 10 dialog; this constructor takes the fragment before the activity, the reverse
        // of showDownloadPathDialog's.
        df = new ActionDialogFragment(this,
                requireActivity(), 10);

        df.show(ft, "dialog");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                   String[] permissions, int[] grantResults) {
        // Only request 104 is handled. Any denied permission clears permissionsGranted. A denial
        // with no rationale left sets permissionDenied, so the next check opens the settings
        // dialog instead of asking. When everything is granted, the download resumes with the
        // saved action mode.
        if (requestCode == 104) {
            this.permissionsGranted = Boolean.valueOf(true);
            for (int i = 0; i < permissions.length; i++) {
                String permissionName = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    this.permissionsGranted = Boolean.valueOf(false);

                    if (!shouldShowRequestPermissionRationale(permissionName)) {
                        permissionDenied = true;
                    }
                }
            }

            if (this.permissionsGranted) {
                downloadSelected(this.actionMode);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The placeholder thumbnail is hidden again each time the fragment resumes.
        dummyThumbnail.setVisibility(View.GONE);
        Utility.isServiceRunning(requireActivity().getApplicationContext(),
                "com.dordero.android.ibackup.offline.OfflineService");
    }

    private void showPermissionDenied() {
        // Shows the settings dialog built in onCreate, with the rationale text followed by "
        // Storage" (the one-item list prints as "[Storage]", and the brackets are stripped). Its
        // button closes the dialog and opens the app's settings page.
        ArrayList<String> rationalePermissions = new ArrayList<String>();

        if (!rationalePermissions.contains("Storage")) {
            rationalePermissions.add("Storage");
        }

        String permissions = rationalePermissions.toString()
                .replace("[", "").replace("]", "");
        rationaleText.setText(getResources().getString(
                R.string.permission_deny_rationale)
                + " " + permissions);
        Button openSettings = (Button) settingsDialog
                .findViewById(R.id.button);
        openSettings.setText("Open Settings");
        openSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                settingsDialog.dismiss();
                Utility.openAppSettings(getActivity());
            }
        });
        settingsDialog.show();
    }

}
