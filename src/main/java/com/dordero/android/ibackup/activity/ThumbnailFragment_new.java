/*
 * Shows a grid of thumbnails for one category of backed-up files and lets the user select items to
 * delete, download, star or share. The category can be a folder or gallery, search results,
 * shortcuts, a share list or offline items. onActivityCreated reads stored credentials and the
 * fragment arguments. GetImageTask then runs getThumbnailListFromDb off the main thread to fill
 * the category's list in ArrayListContainer, and onTaskCompleted turns each entry into a thumbnail
 * URL map for ImageAdapter_new. Selection lives in the adapter's checkBoxMap, keyed by grid
 * position, and every action uses those keys as indexes into the same container list, so the
 * adapter's URL list and that container list must stay index-aligned.
 */
package com.dordero.android.ibackup.activity;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.backup.DeleteTask;
import app.backup.StringListCallback;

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
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.ibackup.activity.coverflow.CoverflowDialogFragment;
import com.dordero.android.ibackup.activity.database.DbFavInfo;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.database.DbSearchInfo;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.interfaces.ShowSDcardInterface;
import com.dordero.android.ibackup.activity.interfaces.TargetFragmentInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterPostDialog;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.ClipboardInterface;
import com.dordero.android.ibackup.activity.util.Constants;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessTask;
import com.dordero.android.ibackup.activity.util.EmailInterface;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.FileInfo;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.ImageAdapter_new;
import com.dordero.android.ibackup.activity.util.ImageCache;
import com.dordero.android.ibackup.activity.util.ImageFetcher;
import com.dordero.android.ibackup.activity.util.MD5;
import com.dordero.android.ibackup.activity.util.SelectionDescription;
import com.dordero.android.ibackup.activity.util.ShareInfo;
import com.dordero.android.ibackup.activity.util.ShareInfoDB;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.ShareTask;
import com.dordero.android.ibackup.activity.util.UpdateStarInterface;
import com.dordero.android.ibackup.activity.util.UpdateStarTask;
import com.dordero.android.ibackup.activity.util.Utility;

import de.jockels.open.Environment2;
import de.jockels.open.NoSecondaryStorageException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Each background task or dialog started here is handed this fragment and reports back through the
 * interface methods below, such as onListReady after a delete and onShareTaskCompleted after a
 * share. Those methods read the outcome from the field that holds the task and usually dismiss the
 * dialog tagged "dialog" first.
 */
public class ThumbnailFragment_new extends Fragment implements StringListCallback, CommonShareInterface,
        ExportDialogFragment.ExportInterface, TwitterWebviewFragment.TwitterCallBackInterface,
        TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, ShareSettingInterface,
        TweetTask.TweetTaskInterface, DownloadProcessInterface, ShowSDcardInterface {

    /**
     * Image cache settings and the fetcher that loads thumbnails. Both are built in onCreate, and
     * the fetcher is handed to each ImageAdapter_new created here, so onCreate must run before any
     * adapter is made.
     */
    ImageCache.ImageCacheParams cacheParams;
    ImageFetcher thumbImageFetcher;

    /**
     * Thumbnail edge and gap in pixels, read from dimension resources in onCreate. The layout
     * listener in onCreateView divides the grid width by their sum to get the column count.
     */
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    /**
     * Holds one map per thumbnail, with keys "url" and "capturedate", plus checkBoxMap, the
     * selected grid positions. Position i of its URL list must match index i of the category's
     * container list, because selection keys are used directly as indexes into that list.
     */
    private ImageAdapter_new imageAdapter = null;
    private GetImageTask getImageTask = null;

    /**
     * Main-account credentials, filled from the shared preference file in onActivityCreated; most
     * URL builders below read the preferences again instead.
     */
    private String strPassword = "";
    private String strUsername = "";

    private SharedPreferences settings = null;

    /**
     * Text after the last '/' of strCommonPath, worked out in onActivityCreated.
     */
    private String strFolderName = "";
    private String strCommonPath = "";
    /**
     * Category argument that selects the database, container list and URL form. Code compares it
     * with "search", "shortcut", "sharelist" and "gallery", checks "offline" and in places
     * "sharelist" as prefixes, and treats anything else like a plain folder.
     */
    private String category = "";
    /**
     * Status of the last GetImageTask run, either "SUCCESS" or "ERROR" as returned by
     * getThumbnailListFromDb.
     */
    private String strResultData = "";

    /**
     * Private key decrypted in onActivityCreated and sent as the pvtkey parameter; it is an empty
     * string when none is stored or decryption gives null.
     */
    private String strEncPass = "";
    /**
     * Thumbnail endpoint built from a server name. It is reassigned each time a URL is assembled,
     * so after a loop it holds the base for the last entry.
     */
    private String strURL = "";
    private String strServerName = "";
    private String strErrorMessage = "";

    private GridView gridView = null;
    private TextView textEmpty = null;
    private ImageView arrow_image = null;

    boolean pauseOnScroll = false;
    boolean pauseOnFling = true;
    public ActionMode oActionMode = null;
    private View oView = null;
    private DeleteTask omultipleDeleteTask = null;
    private DialogFragment newFragment = null;

    /**
     * Read from the "isDualPane" argument. When true, the grid sits beside a detail pane and
     * refreshes go to the host listener; a single-pane grid finishes its activity when it runs out
     * of items.
     */
    private Boolean isDualPane = null;
    private FragmentActivity oFragActivity = null;

    /**
     * One permission is checked, always at index 0, and request code 104 ties requestPermissions
     * to onRequestPermissionsResult.
     */
    private String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE"};
    /**
     * Becomes true when a denial arrives with no rationale to show. From then on,
     * hasStoragePermissions opens the settings dialog instead of asking again.
     */
    private Boolean neverAskAgainClickedForStorage = false;
    private Boolean hasStoragePermissions = true;
    /**
     * Permissions found missing by the latest checkStoragePermissions call; cleared and refilled
     * on each check.
     */
    public ArrayList<String> list = new ArrayList<String>();

    /**
     * Built in onCreate; its button opens this app's system settings after the user has blocked
     * further permission prompts.
     */
    private Dialog dialogForOpenSettings = null;
    private OnItemSelectedListenerGallery onItemSelectedListenerGallery = null;

    private SetHideFragmentFromThumb setHideFragment = null;
    public DownloadProcessTask downloadProcesstask = null;
    /**
     * Bottom bar holding the download cancel icon. It is hidden on tablets and, on phones, visible
     * only while the download queue kept by Utility has entries.
     */
    public LinearLayout cancel_restore_bottom_layout = null;
    private ImageView img_cancel_restore = null;

    public ImageView dummyThumb = null;

    ShareTask shareTask;
    /**
     * Set by the share entry points before a ShareTask runs; onShareTaskCompleted switches on it
     * to decide whether the link is posted, copied or mailed.
     */
    ShareType shareType;
    /**
     * Action mode that last handled a menu click, kept so onRequestPermissionsResult can resume
     * the save with it. oActionMode, by contrast, marks whether an action mode is open at all.
     */
    ActionMode actionmode;
    /**
     * Registered in onCreate and unregistered in onDestroy, both through the host's application
     * context.
     */
    public ResponseReceiverForDownload downloadReceiver;

    private Context mContext;
    TwitterAuthenticateTask task;
    private TextView textDialogSettings;

    /**
     * Tweet text after newline cleanup, kept for the duplicate-tweet message.
     */
    private String toTweet;
    private TweetTask tweetTask;

    Activity act = null;

    private FragmentActivity oActivity = null;
    /**
     * Shared by the login callback and the share dialog; onActivityResult passes results into it
     * so they reach those callbacks.
     */
    private CallbackManager callbackManager = null;
    private ShareDialog shareDialog = null;

    /**
     * Chooser result saved so that a NORMAL_SHARE can open the mail intent on the chosen component
     * once the share task returns a link.
     */
    Intent imageReturnedIntent;
    /**
     * Whether the Facebook share dialog can show link or photo content, checked once in onCreate.
     * showFBPostDialog falls back to ShareApi when link content cannot be shown.
     */
    private boolean canPresentShareDialog;
    private boolean canPresentShareDialogWithPhotos;
    private String strComponentSelectedName = "";

    /**
     * True between onCreateView and the next onResume, telling onResume that the view, and with it
     * the thumbnail list, was just rebuilt.
     */
    private boolean onCreateViewCalled = false;

    private String strSelectedDrivePath = "";
    private String strsSelectedDriveName = "";

    /**
     * Callbacks the host activity must implement: open the item at a grid position, drop the pager
     * once the grid is empty, and refresh the list pane. onAttach enforces this with a cast.
     */
    public interface OnItemSelectedListenerGallery {
        void onItemSelectedGallery(Integer strPath, String category);

        void removePager();

        void updateListview(String name);
    }

    /**
     * Host callback that hides or shows this pane and returns true when the pane ended up hidden.
     */
    public interface SetHideFragmentFromThumb {
        boolean hideFragmentfrom_thumb();
    }

    /**
     * The bundle later supplies "drivepath", "category", "drivename" and "isDualPane". The result
     * is null only if construction or setArguments throws.
     */
    public static ThumbnailFragment_new newInstance(Bundle bundle) {
        ThumbnailFragment_new instance = null;
        try {
            instance = new ThumbnailFragment_new();
            instance.setArguments(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    /**
     * Keeps the host in several fields and casts it to both host interfaces, rethrowing
     * ClassCastException with a message when either is missing. The FragmentActivity cast runs
     * before the try, so a host that is not a FragmentActivity fails with a plain
     * ClassCastException. mContext is the application context, used later for the permission
     * check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        oFragActivity = (FragmentActivity) activity;
        try {
            this.act = activity;
            onItemSelectedListenerGallery = (OnItemSelectedListenerGallery) activity;
            setHideFragment = (SetHideFragmentFromThumb) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
        oActivity = (FragmentActivity) activity;
        mContext = oActivity.getApplicationContext();
    }

    /**
     * When the view was not rebuilt, deletions recorded in ArrayListContainer while the user was
     * away are applied to the adapter. After a fresh onCreateView they are skipped, because
     * GetImageTask reloads the list from the database. Either way the recorded indexes are cleared
     * and the flag is reset, so each set is applied at most once.
     */
    @Override
    public void onResume() {
        super.onResume();
        dummyThumb.setVisibility(View.GONE);
        if (!onCreateViewCalled) {
            ArrayList<Integer> indexList = ArrayListContainer.getdeletedIndexes();
            if (indexList.size() > 0) {
                if (imageAdapter != null) {
                    // Indexes are sorted ascending and each is lowered by the number already
                    // removed, since every removal shifts later items one place left. Example:
                    // recorded {7, 2, 5} sorts to 2, 5, 7 and removes positions 2, 4 and 5 of the
                    // shrinking list.
                    Collections.sort(indexList);
                    ArrayList<HashMap<String, String>> thumbURLs = imageAdapter.getURLs();
                    int cnt = 0;
                    for (int index : indexList) {
                        int newIndex = index - cnt;
                        // A shifted index goes negative only for a repeated or negative recorded
                        // index; for example, {0, 0} gives 0 and then -1, and such an entry is
                        // skipped.
                        if (newIndex < 0)
                            continue;
                        thumbURLs.remove(newIndex);
                        cnt++;
                    }
                    imageAdapter.setURLs(thumbURLs);
                    imageAdapter.notifyDataSetChanged();
                    // Once the last thumbnail is removed, the empty-grid text is shown.
                    if (imageAdapter.getCount() == 0) {
                        textEmpty.setText(R.string.no_files);
                    }
                }
            }
        }
        ArrayListContainer.setdeletedIndexes(null);

        Utility.isMyServiceRunning(getActivity().getApplicationContext(), "com.dordero.android.ibackup.offline.OfflineService");

        onCreateViewCalled = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Uses the same application context as the registration in onCreate, so the receiver
     * registered there is the one removed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(downloadReceiver);
    }

    /**
     * Sets up image loading, the settings dialog, the download receiver and Facebook sharing once
     * per fragment instance, before any view exists. It reads act, which onAttach has already set
     * at this point in the lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cacheParams = new ImageCache.ImageCacheParams(getActivity(), "smallthumb");
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_phone_gallery_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_phone_gallery_thumbnail_spacing);
        cacheParams.setMemCacheSizePercent(this.getActivity(), 0.30f);
        thumbImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
        thumbImageFetcher.setLoadingImage(R.drawable.thumbnail_preview_icon);
        thumbImageFetcher.addImageCache(this.getActivity().getSupportFragmentManager(), cacheParams);
        downloadReceiver = new ResponseReceiverForDownload();

        dialogForOpenSettings = new Dialog(this.getActivity());
        dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
        textDialogSettings = (TextView) dialogForOpenSettings.findViewById(R.id.textView);

        // Local broadcasts with this action let the download bar appear or vanish as the queue
        // changes, for as long as the fragment exists.
        LocalBroadcastManager.getInstance(act.getApplicationContext()).registerReceiver(
                downloadReceiver,
                new IntentFilter("com.dordero.android.ibackup.Download.DownloadService"));

        // The SDK is initialised before the callback manager, the login callback and the share
        // dialog below are created.
        FacebookSdk.sdkInitialize(this.getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(
                callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException exception) {

                    }
                });

        // Share dialog outcomes come back through callbackManager into shareCallback.
        shareDialog = new ShareDialog(act);
        shareDialog.registerCallback(callbackManager, shareCallback);
        canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        canPresentShareDialogWithPhotos = ShareDialog.canShow(SharePhotoContent.class);

    }

    /**
     * Builds the grid with an empty URL list; thumbnails appear only when onTaskCompleted hands
     * the adapter the loaded entries. The listeners wired here read imageAdapter and oActionMode,
     * which the action-mode code updates.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onCreateViewCalled = true;
        oView = inflater.inflate(R.layout.viewthumbnails_new, null);
        strCommonPath = getArguments().getString("drivepath");
        category = getArguments().getString("category");

        isDualPane = getArguments().getBoolean("isDualPane");
        final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        imageAdapter = new ImageAdapter_new(this, strCommonPath, category, thumbImageFetcher);
        imageAdapter.setMode(Constants.NON_EDIT_MODE);
        imageAdapter.setURLs(list);
        textEmpty = (TextView) oView.findViewById(R.id.empty);
        gridView = (GridView) oView.findViewById(R.id.id_thumb_grid);
        arrow_image = (ImageView) oView.findViewById(R.id.id_arrow_image);
        cancel_restore_bottom_layout = (LinearLayout) oView.findViewById(R.id.bottom_progress_bar);
        img_cancel_restore = (ImageView) oView.findViewById(R.id.id_download_cancel);
        dummyThumb = (ImageView) oView.findViewById(R.id.dummythumbnail);
        dummyThumb.setVisibility(View.GONE);

        // The cancel icon on the download bar opens dialog 22.
        img_cancel_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(22);
            }
        });
        // Visible only in dual-pane mode. The arrow asks the host to hide or show this pane, then
        // shows the right arrow after a hide and the left arrow otherwise.
        arrow_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // result tells you whether the Fragment was hidden or not
                boolean result = setHideFragment.hideFragmentfrom_thumb();
                if (result) {
                    arrow_image.setImageResource(R.drawable.tap_btn_right_arrow);
                } else {
                    arrow_image.setImageResource(R.drawable.tap_btn_left_arrow);
                }
            }
        });

        // On phones the bar shows only when the stored download list is non-null and non-empty;
        // the list is read twice, once for the null check and once for its size.
        if (Utility.isTabletDevice(getActivity().getApplicationContext())) {
            cancel_restore_bottom_layout.setVisibility(View.GONE);
        } else {
            if (Utility.getAllFilesForDownload(getActivity().getApplicationContext()) != null && Utility.getAllFilesForDownload(getActivity().getApplicationContext()).size() > 0) {
                cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
            } else {
                cancel_restore_bottom_layout.setVisibility(View.GONE);
            }
        }

        gridView.setAdapter(imageAdapter);
        // Taps depend on the adapter mode. Outside edit mode, the host opens the item at this
        // position; in edit mode, the tap toggles the position in checkBoxMap and its checkbox.
        // Entries whose URL is null are ignored.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The cell's checkbox is found by its position as a text tag; for example,
                // position 4 has tag "4".
                final CheckBox checkBox = (CheckBox) v.findViewWithTag(position + "");
                String strURL = imageAdapter.getURLFromArrayList(position);
                if (strURL != null) {
                    strURL.substring(strURL.lastIndexOf("="), strURL.length());

                    if (imageAdapter.getMode() == Constants.NON_EDIT_MODE) {
                        checkBox.setVisibility(View.INVISIBLE);
                        onItemSelectedListenerGallery.onItemSelectedGallery(position, category);

                    } else {
                        // checkBoxMap stores only selected positions, so deselection removes the
                        // key and the map's size is the selection count shown in the title.
                        if (imageAdapter.checkBoxMap.containsKey(position)) {
                            imageAdapter.checkBoxMap.remove(Integer.valueOf(position));
                            checkBox.setChecked(false);
                        } else {
                            imageAdapter.checkBoxMap.put(position, true);
                            checkBox.setVisibility(View.VISIBLE);
                            checkBox.setChecked(true);
                        }
                        // Invalidating makes onPrepareActionMode run again and update the "N
                        // selected" title.
                        if (oActionMode != null) {
                            oActionMode.invalidate();
                        }
                    }
                }
            }
        });

        // A long press starts edit mode and selects the pressed item. If an action mode is already
        // open, it returns false and leaves the event unconsumed. getEditMode clears checkBoxMap
        // first, so a new selection starts with just this item.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
                if (oActionMode != null) {
                    return false;
                }

                getEditMode();
                final CheckBox checkBox = (CheckBox) view.findViewWithTag(position + "");
                String strURL = imageAdapter.getURLFromArrayList(position);
                if (strURL != null) {
                    imageAdapter.checkBoxMap.put(position, true);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(true);

                    // getEditMode has just set oActionMode, so this invalidate turns the title
                    // into "1 selected".
                    if (oActionMode != null) {
                        oActionMode.invalidate();
                    }
                }

                return true;
            }
        });

        if (isDualPane) {
            arrow_image.setVisibility(View.VISIBLE);
        } else {
            arrow_image.setVisibility(View.GONE);
        }
        // This listener is used to get the final width of the GridView and then
        // calculate the
        // number of columns and the width of each column. The width of each
        // column is variable
        // as the GridView has stretchMode=columnWidth. The column width is used
        // to set the height
        // of each view so we get nice square thumbnails.

        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs on every layout pass but computes only while the adapter still reports 0
            // columns. Example: a width of 1080 px with thumb 200 and spacing 10 gives 1080 / 210
            // = 5 columns by integer division, each item 1080 / 5 - 10 = 206 px tall. A grid
            // narrower than one thumb plus gap gives 0 and waits for a later pass.
            @Override
            public void onGlobalLayout() {
                if (imageAdapter.getNumColumns() == 0) {
                    final int numColumns = (int) Math.floor(gridView.getWidth()
                            / (mImageThumbSize + mImageThumbSpacing));
                    if (numColumns > 0) {
                        final int columnWidth = (gridView.getWidth() / numColumns) - mImageThumbSpacing;

                        imageAdapter.setNumColumns(numColumns);
                        imageAdapter.setItemHeight(columnWidth);
                    }
                }
            }
        });

        return oView;

    }

    /**
     * Reads credentials and arguments, then starts the database load. The fields set here are what
     * GetImageTask and onTaskCompleted work from, so they must be in place before the task starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        settings = getActivity().getSharedPreferences("IBackupPrefFile", 0);
        strUsername = settings.getString("username", strUsername);
        strPassword = settings.getString("password", strPassword);
        strServerName = settings.getString("servername", strServerName);

        strEncPass = settings.getString("encpassword", strEncPass);
        // The stored key is decrypted only when non-empty. A null from decryption is turned into
        // an empty string a few lines below, so URL encoding always receives a string.
        if (strEncPass != null && !strEncPass.equalsIgnoreCase("")) {
            strEncPass = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strEncPass);
        }

        strServerName = settings.getString("servername", "");
        strURL = "https://" + strServerName + "/sc/evs/getThumbnail";

        if (strEncPass == null || strEncPass.equals("")) {
            strEncPass = "";
        }

        // The arguments are read again here, and this time they also supply the drive name.
        strCommonPath = getArguments().getString("drivepath");
        category = getArguments().getString("category");
        strsSelectedDriveName = getArguments().getString("drivename");
        strSelectedDrivePath = getArguments().getString("drivepath");

        isDualPane = getArguments().getBoolean("isDualPane");

        if (strCommonPath == null) {
            strCommonPath = "";
        }
        if (strCommonPath != null) {
            // strFolderName is the text after the last '/'; for example, "/Photos/2021" gives
            // "2021", and an empty path gives "".
            strFolderName = strCommonPath.substring(strCommonPath.lastIndexOf("/") + 1);
        }
        if (strFolderName == null) {
            strFolderName = "";
        }

        // Progress dialog 1 stays up until onTaskCompleted calls removeDialog.
        showDialog(1);
        //Redirects getImageTask execution to AsyncTask.THREAD_POOL_EXECUTOR,
        //instead of it being called on AsyncTask.SERIAL_EXECUTOR.
        getImageTask = new GetImageTask(this);
        getImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs getThumbnailListFromDb on a background thread and reports to the fragment once done.
     * The completed flag lets setActivity deliver an already finished result straight away to a
     * fragment set after the fact, and getResult gives onTaskCompleted the status string.
     */
    private class GetImageTask extends AsyncTask<Uri, Void, Void> {

        private ThumbnailFragment_new activity;
        private String strResult = "";
        private boolean completed;

        private GetImageTask(ThumbnailFragment_new activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Uri... uri) {
            // The fragment's category and strCommonPath fields decide the query, and the matching
            // container list is filled as a side effect.
            strResult = getThumbnailListFromDb();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Marked before notifying, so a later setActivity call still knows the result is
            // ready.
            completed = true;
            notifyActivityTaskCompleted();
        }

        private void setActivity(ThumbnailFragment_new activity) {
            this.activity = activity;
            if (completed) {
                notifyActivityTaskCompleted();
            }
        }

        private void notifyActivityTaskCompleted() {
            if (null != activity) {
                activity.onTaskCompleted();
            }
        }

        public String getResult() {
            return strResult;
        }

    }

    /**
     * Runs on the main thread after the load. On "SUCCESS" it maps each FileInfo of the category's
     * container list, in order, to a URL map, so grid position i stays tied to container index i.
     * Other statuses either wipe stored data or leave the screen.
     */
    private void onTaskCompleted() {
        final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        removeDialog();
        strResultData = getImageTask.getResult();

        if (strResultData.equalsIgnoreCase("SUCCESS")) {
            ArrayList<FileInfo> fileInfoList = null;
            // The "offline" categories read a list that getThumbnailListFromDb does not fill.
            // Sharelist, shortcut and search read the lists it does fill, and gallery and any
            // other category read the plain list.
            if (category.startsWith("offline")) {
                fileInfoList = ArrayListContainer.getOfflineFilesWithThumb();
            } else if (category.equalsIgnoreCase("shortcut")) {
                fileInfoList = ArrayListContainer.getFavFilesWithThumb();
            } else if (category.equalsIgnoreCase("search")) {
                fileInfoList = ArrayListContainer.getSearchFilesWithThumb();
            } else if (category.equalsIgnoreCase("sharelist")) {
                fileInfoList = ArrayListContainer.getShareFilesWithThumb();
            } else if (category.equalsIgnoreCase("gallery")) {
                fileInfoList = ArrayListContainer.getFilesWithThumb();
            } else {
                fileInfoList = ArrayListContainer.getFilesWithThumb();
            }

            if (fileInfoList != null && fileInfoList.size() > 0) {
                textEmpty.setText("");
                // keeps the previous entry's URL when building the current one fails
                String strUrl = "";
                for (int i = 0; i < fileInfoList.size(); i++) {
                    FileInfo fileInfo = fileInfoList.get(i);
                    // Offline entries choose credentials by origin: "1" selects the sync account's
                    // username, password and server, and anything else selects the main account.
                    // The key is decrypted only when present, and the version parameter stays
                    // empty.
                    if (category.startsWith("offline")) {
                        String username = "", password = "", servername = "", encpassword = "";
                        if(fileInfo.is_fromSync.equals("1")){
                             username = settings.getString("idrivesync_username", "");
                             password = settings.getString("idrivesync_password", "");
                            encpassword = settings.getString("encpassword", "");
                            servername = settings.getString("idrive_sync_server_address", "");
                        }else{
                             username = settings.getString("username", "");
                             password = settings.getString("password", "");
                            servername = settings.getString("servername", "");
                            encpassword = settings.getString("encpassword", "");
                        }
                        if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
                            encpassword = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), encpassword);
                        }

                        String strVersion = "";
                        try {
                            String filePath = "";


                            // Joins folder and name with one slash. For example, "/Photos/" or
                            // "/Photos" with "a.jpg" both give "/Photos/a.jpg", which is encoded
                            // as one value such as "%2FPhotos%2Fa.jpg".
                            if (fileInfo.filepath.endsWith("/")) {
                                filePath = URLEncoder.encode(fileInfo.filepath + fileInfo.filename, "UTF-8");
                            } else {
                                filePath = URLEncoder.encode(fileInfo.filepath + "/" + fileInfo.filename, "UTF-8");
                            }

                            String enc_username = URLEncoder.encode(username, "UTF-8");
                            String enc_password = URLEncoder.encode(password, "UTF-8");
                            String enc_key = URLEncoder.encode(encpassword, "UTF-8");

                            strURL = "https://" + servername + "/sc/evs/getThumbnail";

                            StringBuilder builder = new StringBuilder();
                            builder.append(strURL)
                                    .append("?uid=").append(enc_username)
                                    .append("&pwd=").append(enc_password)
                                    .append("&p=").append(filePath)
                                    .append("&thumbnail_type=I")
                                    .append("&version=").append(strVersion)
                                    .append("&pvtkey=").append(enc_key);

                            strUrl = new String(builder.toString());


                        } catch (UnsupportedEncodingException e) {

                            e.printStackTrace();
                        }

                    } else if (category.startsWith("sharelist")) {
                        String serverName = settings.getString("shareevsserver", "");

                        String strVersion = Utility.getFileVersionFromSharelistTable_ref_share(getActivity().getApplicationContext(), fileInfo.filename, fileInfo.filepath);
                        if (strVersion == null)
                            strVersion = "";
                        try {

                            String filePath = fileInfo.filepath;
                            if (filePath.endsWith("/")) {
                                filePath = URLEncoder.encode(filePath + fileInfo.filename, "UTF-8");
                            } else {
                                filePath = URLEncoder.encode(filePath + "/" + fileInfo.filename, "UTF-8");
                            }

                            strVersion = URLEncoder.encode(strVersion, "UTF-8");


                            strURL = "https://" + serverName + "/sc/evs/getThumbnail";

                            StringBuilder builder = new StringBuilder();
                            builder.append(strURL)
                                    .append("?p=").append(filePath)
                                    .append("&thumbnail_type=I")
                                    .append("&version=").append(strVersion);

                            strUrl = new String(builder.toString());

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Plain, gallery, search and shortcut entries use main-account credentials
                        // and the key decrypted in onActivityCreated; only the table used for the
                        // version lookup differs by category.
                        try {

                            String filePath = "";

                            if (fileInfo.filepath.endsWith("/")) {
                                filePath = URLEncoder.encode(fileInfo.filepath + fileInfo.filename, "UTF-8");
                            } else {
                                filePath = URLEncoder.encode(fileInfo.filepath + "/" + fileInfo.filename, "UTF-8");
                            }

                            String username = settings.getString("username", "");
                            String password = settings.getString("password", "");
                            String conntactingServer = settings.getString("servername", "");
                            String enc_username = URLEncoder.encode(username, "UTF-8");
                            String enc_password = URLEncoder.encode(password, "UTF-8");
                            String enc_key = URLEncoder.encode(strEncPass, "UTF-8");

                            strURL = "https://" + conntactingServer + "/sc/evs/getThumbnail";
                            String strVersion = "";

                            // Parent folder used for the version lookup. "/Photos" and "a.jpg"
                            // give "/Photos/a.jpg", which is cut before "/a.jpg" to "/Photos"; a
                            // root file "/a.jpg" cuts to "" and then becomes "/".
                            String refferencefolder = fileInfo.filepath.endsWith("/") ? (fileInfo.filepath + fileInfo.filename) : (fileInfo.filepath + "/" + fileInfo.filename);
                            String referenceFolder = (!refferencefolder.equals("/") ? refferencefolder.substring(0, (refferencefolder.indexOf(fileInfo.filename) - 1)) : "");
                            if (referenceFolder.equals("")) {
                                referenceFolder = "/";
                            }
                            if (category.equalsIgnoreCase("search")) {
                                strVersion = Utility.getFileVersionFromSearchTable(getActivity(), fileInfo.filename, referenceFolder);
                            } else if (category.equalsIgnoreCase("shortcut")) {
                                // Shortcut versions are also keyed by the entry's origin flag.
                                strVersion = Utility.getFileVersionFromShortcutTable(getActivity(), fileInfo.filename, referenceFolder, fileInfo.is_fromSync);
                            } else {
                                strVersion = Utility.getFileVersion(getActivity(), fileInfo.filename, referenceFolder);
                            }


                            StringBuilder builder = new StringBuilder();
                            builder.append(strURL)
                                    .append("?uid=").append(enc_username)
                                    .append("&pwd=").append(enc_password)
                                    .append("&p=").append(filePath)
                                    .append("&thumbnail_type=I")
                                    .append("&version=").append(strVersion)
                                    .append("&pvtkey=").append(enc_key);


                            strUrl = new String(builder.toString());


                        } catch (Exception e) {

                        }
                    }

                    // Each map carries the two keys given to the adapter: "url" and "capturedate".
                    HashMap<String, String> mp = new HashMap<String, String>();
                    mp.put("url", strUrl);
                    mp.put("capturedate", fileInfo.capturedate);

                    list.add(mp);

                }
                // An adapter is built only if none exists, with the same arguments as in
                // onCreateView.
                if (imageAdapter == null) {
                    imageAdapter = new ImageAdapter_new(this, strCommonPath, category, thumbImageFetcher);
                }
                imageAdapter.setURLs(list);
                imageAdapter.notifyDataSetChanged();
            } else {
                textEmpty.setText("No files");
            }
        } else if (strResultData.equalsIgnoreCase("invalid username or password")
                || strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(),
                    "Enter a valid username/email or password to access your account",
                    Toast.LENGTH_SHORT).show();

        } else if (strResultData.equalsIgnoreCase("you are trying to access a canceled account.")) {

            Utility.deleteAlldata(getActivity().getApplicationContext());
            Toast.makeText(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();

        } else if (strResultData.indexOf("INVALID SERVER ADDRESS") == -1) {
            if (strResultData.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (strResultData.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_not_yet_configured));
            } else {

                // Trace for "ERROR": in dual pane, the detail pane, if one is attached, is
                // replaced with BrandingFragment; on a phone, the activity finishes. The toast
                // shows in both cases.
                if (isDualPane) {
                    if (getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
                        BrandingFragment brandingFragment = new BrandingFragment();
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, brandingFragment).commit();
                    }
                } else {
                    getActivity().finish();
                }
                Toast.makeText(getActivity().getApplicationContext(), "No Files to Display", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs on the background thread. It picks the database for the category, resets that
     * category's container list, then appends one FileInfo per cursor row with a non-null
     * filename. It returns "SUCCESS" when the cursor has rows and "ERROR" when it is null or
     * empty, which includes a query that threw.
     */
    private String getThumbnailListFromDb() {
        settings.getString("servername", "");
        Cursor allthumbs = null;
        if (category.equalsIgnoreCase("search")) {
            try {
                ArrayListContainer.setSearchFilesWithThumb(null);
                DbSearchInfo searchdb = new DbSearchInfo(
                        getActivity().getApplicationContext());
                allthumbs = searchdb.getThumbnails();
            } catch (Exception e) {
                e.printStackTrace();

            }
        } else if (category.equalsIgnoreCase("shortcut")) {
            try {
                ArrayListContainer.setFavFilesWithThumb(null);
                DbFavInfo db = new DbFavInfo(getActivity().getApplicationContext());
                allthumbs = db.getThumbnails();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (category.equalsIgnoreCase("sharelist")) {
            try {
                ArrayListContainer.setShareFilesWithThumb(null);
                ShareInfoDB shareDb = new ShareInfoDB(getActivity().getApplicationContext());
                shareDb.open();
                allthumbs = shareDb.getThumbnails(strCommonPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Gallery, plain folders and the "offline" categories all land here, querying
            // DbFileInfo by strCommonPath and resetting the plain list.
            try {
                ArrayListContainer.setFilesWithThumb(null);
                DbFileInfo db = new DbFileInfo(getActivity().getApplicationContext());
                allthumbs = db.getThumbnail_new(strCommonPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Vector<String> filenames = new Vector<String>();

        // Only a cursor with at least one row is walked; moveToFirst before the do-while makes
        // sure the first row is read.
        if (allthumbs != null && allthumbs.getCount() > 0) {
            allthumbs.moveToFirst();
            do {
                String strFilename = allthumbs.getString(allthumbs.getColumnIndex("filename"));
                String strLastModifieddate = allthumbs.getString(allthumbs.getColumnIndex("lastmodifieddate"));
                String strReferenceFolder = allthumbs.getString(allthumbs.getColumnIndex("referencefolder"));
                allthumbs.getString(allthumbs.getColumnIndex("version"));
                String retrieveCaptureDate = allthumbs.getString(allthumbs.getColumnIndex("capturedate"));
                // The key hashes the reference folder as stored, before its trailing slash is cut,
                // followed by the filename and the last-modified date.
                String strMd5Encrpt = MD5.md5(strReferenceFolder + strFilename + strLastModifieddate);
                String referencefolder = strReferenceFolder;
                // The trailing slash is dropped except at root: "/Photos/" becomes "/Photos",
                // while "/" stays.
                if (referencefolder.endsWith("/") && referencefolder.length() > 1) {
                    referencefolder = referencefolder.substring(0, referencefolder.lastIndexOf("/"));
                }
                if (category.startsWith("offline")) {
                    // offline entries are not collected from this cursor
                } else if (category.equalsIgnoreCase("sharelist")) {
                    if (strFilename != null) {

                            filenames.add(strFilename);
                            try {
                                FileInfo fileinfo = new FileInfo(strFilename, referencefolder, strMd5Encrpt);
                                ArrayListContainer.getShareFilesWithThumb().add(fileinfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                    }

                } else if (category.equalsIgnoreCase("shortcut")) {
                    if (strFilename != null) {

                        filenames.add(strFilename);
                        try {


                        // Shortcut rows record their origin in "issyncthumb". One specific marker
                        // value maps to "1", the sync account, and every other value maps to "0",
                        // which later selects main-account credentials. A null column value throws
                        // here and is caught, so that row gets no FileInfo.
                        String isSyncthumb = allthumbs.getString(allthumbs.getColumnIndex("issyncthumb"));
                            if(isSyncthumb.equalsIgnoreCase("idrivesyncthumb")){
                                isSyncthumb = "1";
                            }else {
                                isSyncthumb = "0";
                            }
                            FileInfo fileinfo = new FileInfo(strFilename, referencefolder, strMd5Encrpt,isSyncthumb,retrieveCaptureDate);
                            ArrayListContainer.getFavFilesWithThumb().add(fileinfo);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else if (category.equalsIgnoreCase("search")) {
                    if (strFilename != null) {
                        filenames.add(strFilename);
                        try {


                            // Search and plain entries are always marked "0", the main account.
                            FileInfo fileinfo = new FileInfo(strFilename, referencefolder, strMd5Encrpt, "0",retrieveCaptureDate);
                            ArrayListContainer.getSearchFilesWithThumb().add(fileinfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    if (strFilename != null) {

                        filenames.add(strFilename);
                        try {

                            FileInfo fileinfo = new FileInfo(strFilename, referencefolder, strMd5Encrpt, "0",retrieveCaptureDate);
                            ArrayListContainer.getFilesWithThumb().add(fileinfo);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

            } while (allthumbs.moveToNext());
            allthumbs.close();

            return "SUCCESS";
        } else {
            return "ERROR";
        }
    }

    /**
     * Dismisses the dialog fragment tagged "dialog", the tag every showDialog call uses, so it
     * closes whichever progress or prompt dialog was shown last. When none is found nothing
     * happens, and exceptions are swallowed.
     */
    public void removeDialog() {
        try {
            DialogFragment dialogfragment = (DialogFragment) oFragActivity
                    .getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialogfragment != null) {
                dialogfragment.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows MyDialogfileFragment for the given id under the fixed tag "dialog".
     * commitAllowingStateLoss lets this run from task callbacks that may arrive after the host has
     * saved its state, at the price of the dialog not being restored afterwards.
     */
    void showDialog(int id) {
        FragmentTransaction ft = oFragActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = oFragActivity.getSupportFragmentManager().findFragmentByTag(String.valueOf(id));
        if (prev != null) {
            ft.detach(prev);
        }
        DialogFragment dialogfragment = new MyDialogfileFragment(this, id);

        ft = oFragActivity.getSupportFragmentManager().beginTransaction();
        ft.add(dialogfragment, "dialog");
        ft.commitAllowingStateLoss();
    }

    /**
     * Stars the selected items. The local file, search and shortcut tables are updated first, then
     * the paths go to the server in up to two UpdateStarTasks, one per origin. Selected positions
     * are used as indexes into the category's container list.
     */
    void addtoShorcut() {

        ArrayList<FileInfo> fileInfoList = null;
        Set<Integer> keys = imageAdapter.checkBoxMap.keySet();

        SharedPreferences sharedp = getActivity().getSharedPreferences("IBackupPrefFile", 0);

        String strFilePath = "";
        String[] strArrFilesPathOfNonSync = null, strArrFilesPathOfSync = null;
        // Slot layout passed to UpdateStarTask: 0 username, 1 password, 2 server, 3 decrypted key,
        // 4 and 6 empty, 5 "1".
        String[] strCredentials = new String[7];
        strCredentials[5] = "1";
        String strencKey = sharedp.getString("encpassword", "");
        if (strencKey == null) {
            strencKey = "";
        }
        if (strencKey != null && !strencKey.equalsIgnoreCase("")) {
            strencKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strencKey);
        }

        strCredentials[3] = strencKey;
        if (category.startsWith("offline")) {
            fileInfoList = ArrayListContainer.getOfflineFilesWithThumb();
        } else if (category.equalsIgnoreCase("shortcut")) {
            fileInfoList = ArrayListContainer.getFavFilesWithThumb();
        } else if (category.equalsIgnoreCase("search")) {
            fileInfoList = ArrayListContainer.getSearchFilesWithThumb();
        } else if (category.equalsIgnoreCase("gallery")) {
            fileInfoList = ArrayListContainer.getFilesWithThumb();
        } else {
            fileInfoList = ArrayListContainer.getFilesWithThumb();
        }

        // The per-origin counts size the two path arrays exactly. Example: three selected items
        // with flags "0", "1", "0" give a non-sync array of 2 and a sync array of 1. A flag other
        // than "0" or "1" is counted in neither, and its path is not sent.
        int nonSyncCount = 0;

        /*count the selected items by sync origin*/
        int syncCount = 0;
        for (Integer key : keys) {
            FileInfo fileInfo = fileInfoList.get(key);
            String isFromSync = fileInfo.is_fromSync;
            if(isFromSync.equals("1")) {
                syncCount++;
                }
            else if(isFromSync.equals("0")) {
                nonSyncCount++;
                }
        }
        if(nonSyncCount >0){
            strArrFilesPathOfNonSync = new String[nonSyncCount];
        }
        if(syncCount >0){
            strArrFilesPathOfSync = new String[syncCount];
        }

        int index = 0, syncIndex = 0;
        for (Integer key : keys) {
            final int varindex = key;
            FileInfo fileInfo = fileInfoList.get(varindex);
            int value = 1;
            // Credentials are read again for every item, each time defaulting to the previous
            // value.
            strCredentials[0] = sharedp.getString("username", strCredentials[0]);
            strCredentials[1] = sharedp.getString("password", strCredentials[1]);
            strCredentials[2] = sharedp.getString("servername", strCredentials[2]);

            strFilePath = fileInfo.filepath.endsWith("/")? (fileInfo.filepath + fileInfo.filename) : (fileInfo.filepath + "/" + fileInfo.filename);
            if (fileInfo.is_fromSync.equals("1")) {
                strArrFilesPathOfSync[syncIndex++] = strFilePath;
            } else if (fileInfo.is_fromSync.equals("0")) {
                strArrFilesPathOfNonSync[index++] = strFilePath;
            }

            // The local tables are updated with the starred value 1 here, before either server
            // task is started.
            Utility.updatedbForStar("" + value, fileInfo.filename, fileInfo.filepath, getActivity().getApplicationContext(), "0");
            Utility.updatesearchdbForStar("" + value, fileInfo.filename, fileInfo.filepath, getActivity().getApplicationContext());
            Utility.removefavdbForStar("" + value, fileInfo.filename, fileInfo.filepath, getActivity().getApplicationContext(), "0");
            ContentValues contentValues = new ContentValues();
            contentValues.put("isshortcut", "" + value);
        }
        strCredentials[4] = "";
        strCredentials[6] = "";
        UpdateStarTask updateStarTask;
        // Each origin gets its own task, told "0" or "1", sharing the same credential array. On
        // ICE_CREAM_SANDWICH and later both run on the thread pool instead of one after the other.
        if(nonSyncCount >0) {
            updateStarTask = new UpdateStarTask(updateStarCallback, getActivity().getApplicationContext(), "0");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                updateStarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strCredentials, strArrFilesPathOfNonSync);
            } else {
                updateStarTask.execute(strCredentials, strArrFilesPathOfNonSync);
            }
        }

        if(syncCount >0) {
             updateStarTask = new UpdateStarTask(updateStarCallback, getActivity().getApplicationContext(), "1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                updateStarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strCredentials, strArrFilesPathOfSync);
            } else {
                updateStarTask.execute(strCredentials, strArrFilesPathOfSync);
            }
        }
    }

    /**
     * Drives the selection action mode: it picks the menu, keeps the title at the selection count,
     * dispatches menu actions and returns the grid to normal mode when closed.
     */
    public ActionMode.Callback galleryActionModeCallback = new ActionMode.Callback() {
        String strEncStatus = "";

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.setTitle("Select Items");
            // Menu choice: share lists get their own menu; a "private" config type, or the
            // shortcut or offline category, gets the private-encryption variant; everything else
            // gets the standard menu. "offline" is compared exactly here, not as a prefix.
            strEncStatus = getActivity().getSharedPreferences(
                    "IBackupPrefFile", 0).getString("configtype", "");
            MenuInflater inflater = getActivity().getMenuInflater();
            if (category.equalsIgnoreCase("sharelist")) {
                inflater.inflate(R.menu.sharelist_edit_actionmode, menu);
            } else {
                if (strEncStatus.equalsIgnoreCase("private")) {
                    inflater.inflate(R.menu.thumb_edit_actionmode_private_enc,
                            menu);
                } else if (category
                        .equalsIgnoreCase("shortcut")
                        || category
                        .equalsIgnoreCase("offline")) {
                    inflater.inflate(R.menu.thumb_edit_actionmode_private_enc,
                            menu);
                } else {
                    inflater.inflate(R.menu.thumb_edit_actionmode, menu);
                }
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The title reads "Select Items" when nothing is chosen and otherwise, for example, "3
            // selected".
            if (imageAdapter.checkBoxMap.size() == 0) {
                mode.setTitle("Select Items");
            } else {
                mode.setTitle(imageAdapter.checkBoxMap.size() + " selected");
            }
            // Shortcut lists hide the add-to-shortcut item.
            MenuItem item = menu.findItem(R.id.id_shortcut);
            if (category.equalsIgnoreCase("shortcut")) {
                item.setVisible(false);
            }
            return true;
        }

        // Called when the user selects a contextual menu item.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Kept so that a storage permission prompt raised below can resume the save with this
            // mode.
            actionmode = mode;
            switch (item.getItemId()) {
                // The delete confirmation is dialog 0. onDestroyActionMode's own code does not
                // clear checkBoxMap, so the selection is still there after the mode finishes.
                case R.id.id_delete:
                    if (imageAdapter.checkBoxMap != null && imageAdapter.checkBoxMap.size() > 0) {
                        showDialog(0);
                        mode.finish();
                    } else {
                        Utility.showToast(getActivity().getApplicationContext(),
                                "Select items to delete");
                    }
                    return true;
                case R.id.id_menu_deselect_all:
                    deSelectAll(mode);
                    return true;
                case R.id.id_selectall:
                    selectAllThumb(mode);
                    return true;
                // Needs a selection and a connection. On Android M and later the save waits for
                // storage permission; if a prompt is raised, onRequestPermissionsResult calls
                // onSaveClicked once access is granted.
                case R.id.id_save:
                    if (imageAdapter.checkBoxMap.keySet().size() == 0) {
                        Utility.showToast(getActivity().getApplicationContext(),
                                "Select items to download");
                    } else {
                        if (Utility.isOnline(getActivity().getApplicationContext())) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                if (hasStoragePermissions()) {
                                    onSaveClicked(mode);
                                }
                            } else {
                                onSaveClicked(mode);
                            }
                        } else {
                            Toast.makeText(
                                    getActivity().getApplicationContext(),
                                    "No Internet Connection",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    return true;
                // Sharing needs a connection; without one the mode just closes.
                case R.id.id_share:
                    if (Utility.isOnline(getActivity().getApplicationContext())) {
                        sendDataForShare(mode);
                    } else {
                        Toast.makeText(
                                getActivity().getApplicationContext(),
                                "No Internet Connection",
                                Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    return true;
                // The mode is finished before addtoShorcut, which still reads the selection
                // because onDestroyActionMode's own code leaves checkBoxMap alone. In dual pane
                // the list pane is refreshed afterwards.
                case R.id.id_shortcut:
                    if (Utility.isOnline(getActivity().getApplicationContext())) {
                        if (imageAdapter.checkBoxMap != null
                                && imageAdapter.checkBoxMap.size() > 0) {
                            mode.finish();
                            addtoShorcut();
                            imageAdapter.notifyDataSetChanged();
                            if (isDualPane) {
                                onItemSelectedListenerGallery.updateListview("");
                            }
                        } else {
                            Utility.showToast(getActivity()
                                    .getApplicationContext(),
                                    "Select item for add to shortcut");
                        }
                        return true;
                    } else {
                        Toast.makeText(
                                getActivity().getApplicationContext(),
                                "No Internet Connection",
                                Toast.LENGTH_SHORT).show();
                        mode.finish();
                    }
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing oActionMode lets a long press start edit mode again, and the bottom bar
            // goes back to the download-queue rule used in onCreateView.
            oView.setSelected(false);
            oActionMode = null;
            imageAdapter.setMode(Constants.NON_EDIT_MODE);
            imageAdapter.notifyDataSetChanged();
            if (Utility.isTabletDevice(getActivity().getApplicationContext())) {
                cancel_restore_bottom_layout.setVisibility(View.GONE);
            } else {
                ArrayList<String> restorefiles = Utility.getAllFilesForDownload(getActivity().getApplicationContext());
                if (restorefiles != null && restorefiles.size() > 0) {
                    cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
                } else {
                    cancel_restore_bottom_layout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Selects positions 0 to getCount() - 1. For example, 12 thumbnails give keys 0 to 11 and,
     * after invalidate, the title "12 selected".
     */
    public void selectAllThumb(ActionMode mode) {
        for (int i = 0; i < imageAdapter.getCount(); i++) {
            imageAdapter.checkBoxMap.put(i, true);
        }
        imageAdapter.notifyDataSetChanged();
        if (mode != null)
            mode.invalidate();
    }

    /**
     * Clears every selection; with a mode open, the title returns to "Select Items".
     */
    public void deSelectAll(ActionMode mode) {
        imageAdapter.checkBoxMap.clear();
        imageAdapter.notifyDataSetChanged();
        if (mode != null)
            mode.invalidate();
    }

    /**
     * Switches the adapter to edit mode with an empty selection and opens the action mode.
     * oActionMode being non-null afterwards is what stops a second long press from starting
     * another.
     */
    public void getEditMode() {
        imageAdapter.setMode(Constants.EDIT_MODE);
        imageAdapter.checkBoxMap.clear();
        imageAdapter.notifyDataSetChanged();
        oActionMode = getActivity().startActionMode(galleryActionModeCallback);
    }

    /**
     * Decides where the download goes before starting it. With no saved download path, a mounted
     * secondary card leads to the storage prompt; otherwise the download starts straight away.
     * With a saved path, the path is reset to null when no secondary card is mounted, so a later
     * save checks again, and the download then starts.
     */
    private void onSaveClicked(ActionMode mode) {
        if (Utility.isOnline(getActivity().getApplicationContext())) {
            if (imageAdapter.checkBoxMap.keySet().size() > 0) {
                SharedPreferences sPrefgallery = getActivity()
                        .getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), 0);
                // The download path lives in the per-user preference file, not in the shared one.
                String strDownPath = sPrefgallery.getString("downloadpath",
                        null);
                if (strDownPath == null) {
                    String strSDCardPath = "";
                    try {
                        Environment2.updateDevices();
                        if (Environment2
                                .getSecondaryExternalStorageState()
                                .equalsIgnoreCase(
                                        android.os.Environment.MEDIA_MOUNTED)) {
                            strSDCardPath = Environment2
                                    .getSecondaryExternalStorageDirectory()
                                    .getAbsolutePath();
                        }
                    } catch (NoSecondaryStorageException e) {
                        e.printStackTrace();
                        strSDCardPath = "";
                    }

                    if (!strSDCardPath.equals("")) {
                        promptSDCardDilog();
                    } else {
                        showSDCardDialog();
                    }
                } else {
                    String strSDCardPath = "";
                    try {
                        Environment2.updateDevices();
                        if (Environment2
                                .getSecondaryExternalStorageState()
                                .equalsIgnoreCase(
                                        android.os.Environment.MEDIA_MOUNTED)) {
                            strSDCardPath = Environment2
                                    .getSecondaryExternalStorageDirectory()
                                    .getAbsolutePath();
                        }
                    } catch (NoSecondaryStorageException e) {
                        e.printStackTrace();
                        strSDCardPath = "";
                    }
                    if (strSDCardPath.equals("")) {
                        SharedPreferences.Editor sharedPrefsEdit = sPrefgallery.edit();
                        sharedPrefsEdit.putString("downloadpath", null);
                        sharedPrefsEdit.commit();
                    }
                    showSDCardDialog();
                }
                // Every branch that has a selection ends by finishing the mode; the restore
                // started above read checkBoxMap before this point.
                mode.finish();
            } else {
                Utility.showToast(getActivity().getApplicationContext(),
                        "Select items to download");
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the container-list index of a file by name and parent folder, or returns -1. For
     * example, "a.jpg" in "/Photos/a.jpg" gives folder "/Photos", and "/a.jpg" gives "" and then
     * "/". The path must contain "/" plus the filename; otherwise substring receives -1 and
     * throws.
     */
    int getIndexOf(String filename, String path) {
        String referenceFolder = "/";
        int index_of = path.lastIndexOf(("/" + filename));
        referenceFolder = path.substring(0, index_of);

        if (referenceFolder.equalsIgnoreCase("")) {
            referenceFolder = "/";
        }

        int index = -1;

        ArrayList<FileInfo> fileinfo = null;

        if (category.startsWith("offline")) {
            fileinfo = ArrayListContainer.getOfflineFilesWithThumb();
        } else if (category.startsWith("shortcut")) {
            fileinfo = ArrayListContainer.getFavFilesWithThumb();
        } else if (category.startsWith("search")) {
            fileinfo = ArrayListContainer.getSearchFilesWithThumb();
        } else if (category.startsWith("gallery")) {
            fileinfo = ArrayListContainer.getFilesWithThumb();
        } else {
            fileinfo = ArrayListContainer.getFilesWithThumb();
        }
        // The first match wins, so when name and folder repeat, the lower index is returned.
        for (int i = 0; i < fileinfo.size(); i++) {
            FileInfo info = fileinfo.get(i);
            if (info.filename.equals(filename) && info.filepath.equals(referenceFolder)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Returns true straight away when the permission is granted. When it is missing, it shows the
     * settings dialog if the user blocked prompts, and otherwise requests the permission with code
     * 104. Either way it then returns false, and the save continues only through
     * onRequestPermissionsResult.
     */
    private boolean hasStoragePermissions() {
        checkStoragePermissions();
        if (list != null && list.size() > 0) {
            if (list.contains(storagePermissions[0])) {
                hasStoragePermissions = false;
                if (neverAskAgainClickedForStorage) {
                    showneverAskAgainDialogForStorage();
                    return hasStoragePermissions;
                }
            }
            requestPermissions(storagePermissions, 104);
        } else {
            hasStoragePermissions = true;
        }
        return hasStoragePermissions;
    }

    private void checkStoragePermissions() {
        list.clear();
        // Context.checkSelfPermission exists only from Android M, and this method is reached only
        // behind that version check.
        if ((mContext.checkSelfPermission(storagePermissions[0]) != PackageManager.PERMISSION_GRANTED)) {
            if (!list.contains(storagePermissions[0])) {
                list.add(storagePermissions[0]);
            }
        }
    }

    private void showneverAskAgainDialogForStorage() {
        ArrayList<String> permissionDenyList = new ArrayList<String>();
        if (!permissionDenyList.contains("Storage")) {
            permissionDenyList.add("Storage");
        }
        // The deny list is joined by stripping the brackets from its toString, so [Storage]
        // becomes "Storage", which is appended to the rationale text.
        String result = permissionDenyList.toString().replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + result);
        Button buttonSettings = (Button) dialogForOpenSettings.findViewById(R.id.button);
        buttonSettings.setText("Open Settings");
        // The button closes the dialog and opens this app's details screen, where the permission
        // can be granted by hand.
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(getActivity());
            }
        });
        dialogForOpenSettings.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Success requires every returned result to be granted. A denial with no rationale to show
        // is taken as the never-ask-again choice, and a full grant resumes the save with the
        // stored action mode.
        if (requestCode == 104) {
            hasStoragePermissions = true;
            for (int permissionIndex = 0; permissionIndex < permissions.length; permissionIndex++) {
                String permission = permissions[permissionIndex];
                if (grantResults[permissionIndex] == PackageManager.PERMISSION_DENIED) {
                    hasStoragePermissions = false;
                    if (!shouldShowRequestPermissionRationale(permission)) {
                        neverAskAgainClickedForStorage = true;
                    }
                }
            }
            if (hasStoragePermissions) {
                onSaveClicked(actionmode);
            }
        }
    }

    /**
     * Handles the end of a delete batch using the result of omultipleDeleteTask. On "SUCCESS" it
     * first clears local records for each deleted path, then removes the thumbnails from the
     * adapter and the container list. Other results show messages, wipe stored data or look up the
     * server again.
     */
    @Override
    public void onListReady(ArrayList<String> selectedDeletionFiles) {
        int index;
        removeDialog();
        final String result = omultipleDeleteTask.getResult();
        if (result.equalsIgnoreCase("SUCCESS")) {
            // This first pass runs before anything is removed, because getIndexOf must still find
            // each file to read its origin flag.
            for (String filePath : selectedDeletionFiles) {
                String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
                // Splits, for example, "/Photos/a.jpg" into "a.jpg" and "/Photos"; a root file
                // "/a.jpg" gives "" and then "/".
                String path = filePath.substring(0, filePath.indexOf("/" + filename));
                if (path == null || path.equals("")) {
                    path = "/";
                }

                Utility.deleteSearchDataForDelete(getActivity().getApplicationContext(),
                        path, filename);
                index = getIndexOf(
                        filePath.substring(filePath.lastIndexOf("/") + 1), filePath);

                // Defaults to "0" when the file is not in the container list, so the main
                // account's records and quota flag are used.
                String is_from_sync = "0";
                if (index != -1) {
                    if (category.startsWith("offline")) {
                        is_from_sync = ArrayListContainer.getOfflineFilesWithThumb().get(index).is_fromSync;
                    } else {
                        if (category.equalsIgnoreCase("search")) {
                            is_from_sync = ArrayListContainer.getSearchFilesWithThumb().get(index).is_fromSync;
                        } else if (category.equalsIgnoreCase("shortcut")) {
                            is_from_sync = ArrayListContainer.getFavFilesWithThumb().get(index).is_fromSync;
                        } else if (category.equalsIgnoreCase("gallery")) {
                            is_from_sync = ArrayListContainer.getFilesWithThumb().get(index).is_fromSync;
                        } else {

                            is_from_sync = ArrayListContainer.getFilesWithThumb().get(index).is_fromSync;
                        }
                    }
                }

                Utility.deleteFileDataForDelete(getActivity().getApplicationContext(),
                        path, filename, is_from_sync);
                Utility.deleteFileDataForFav(path, filename,
                        getActivity().getApplicationContext(), is_from_sync);

                // Invalidate the quota
                SharedPreferences sharedPref = getActivity().getSharedPreferences("IBackupPrefFile", 0);
                SharedPreferences.Editor sharedPrefsEdit = sharedPref.edit();
                // Deleting frees space, so the quota-full flag for the file's account, sync or
                // main, is set to "false". A missing flag reads as "true" and is also written as
                // "false".
                if (is_from_sync.equals("1")) {
                    String issyncquotafull = sharedPref.getString("issyncquotafull", "true");
                    if (issyncquotafull.equalsIgnoreCase("true")) {
                        sharedPrefsEdit.putString("issyncquotafull", "false");
                    }
                } else {
                    String isquotafull = sharedPref.getString("isquotafull", "true");
                    if (isquotafull.equalsIgnoreCase("true")) {
                        sharedPrefsEdit.putString("isquotafull", "false");
                    }
                }
                sharedPrefsEdit.commit();

                // Whichever host activity type is present drops the path from its download list,
                // and errors there do not stop the loop.
                try {
                    if (FileListActivity.class.isInstance(getActivity())) {
                        ((FileListActivity) getActivity()).removeFileFromDownloadListOnDelete(filePath);
                    }
                    if (SearchListActivity.class.isInstance(getActivity())) {
                        ((SearchListActivity) getActivity()).removeFileFromDownloadListOnDelete(filePath);
                    }

                    if (ShortcutActivity.class.isInstance(getActivity())) {
                        ((ShortcutActivity) getActivity()).removeFileFromDownloadListOnDelete(filePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Second pass: the index is looked up again for each path, because every removal
            // shifts the later entries.
            for (String filePath : selectedDeletionFiles) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                index = getIndexOf(
                        filePath.substring(filePath.lastIndexOf("/") + 1), filePath);

                ArrayList<HashMap<String, String>> thumbURLs = null;
                if (index != -1) {
                    thumbURLs = imageAdapter.getURLs();
                    // Removing the same index from the adapter list and the container list keeps
                    // grid positions and container indexes aligned.
                    thumbURLs.remove(index);
                    if (category.startsWith("offline")) {
                        ArrayListContainer.getOfflineFilesWithThumb().remove(index);
                    } else {
                        if (category.equalsIgnoreCase("search")) {
                            ArrayListContainer.getSearchFilesWithThumb().remove(index);
                        } else if (category.equalsIgnoreCase("shortcut")) {
                            ArrayListContainer.getFavFilesWithThumb().remove(index);
                        } else if (category.equalsIgnoreCase("gallery")) {
                            ArrayListContainer.getFilesWithThumb().remove(index);
                        } else {
                            ArrayListContainer.getFilesWithThumb().remove(index);
                        }
                    }
                }

                if (imageAdapter == null) {
                    imageAdapter = new ImageAdapter_new(this, strCommonPath, category, thumbImageFetcher);
                }
                // The adapter returns to normal mode and the grid redraws after each removal.
                imageAdapter.setMode(Constants.NON_EDIT_MODE);
                imageAdapter.setURLs(thumbURLs);
                imageAdapter.notifyDataSetChanged();
                gridView.invalidateViews();
                // An empty grid closes the screen on phones; in dual pane it refreshes the list
                // and removes the pager. Otherwise only the dual-pane list is refreshed.
                if (imageAdapter.getCount() == 0) {
                    if (isDualPane) {
                        onItemSelectedListenerGallery.updateListview("");
                        onItemSelectedListenerGallery.removePager();
                    } else {
                        getActivity().finish();
                    }
                } else {
                    if (isDualPane) {
                        onItemSelectedListenerGallery.updateListview("");
                    }
                }
            }
            // The message is plural when more than one path was deleted.
            if (selectedDeletionFiles.size() > 1) {
                Toast.makeText(getActivity().getApplicationContext(), "Selected items have been deleted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "Selected item has been deleted", Toast.LENGTH_SHORT).show();
            }
        } else if (result.equals("")) {
            Toast.makeText(getActivity().getApplicationContext(), "Unable to delete the file", Toast.LENGTH_SHORT).show();
        } else if (result.toLowerCase().contains("invalid username or password")
                || result.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(),
                    "Enter a valid username/email or password to access your account");
        } else if (result.equalsIgnoreCase(
                "you are trying to access a canceled account.")) {

            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(getActivity().getApplicationContext(),
                    "Enter a valid username/email or password to access your account");

        } else if (result.contains("INVALID SERVER ADDRESS")) {
            getServerThreadCall();
        } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    getActivity().getResources().getString(
                            R.string.MSG_AUTHEHTICATION_FAILED));
        } else if (result
                .equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    getActivity().getResources().getString(R.string.account_not_yet_configured));
        } else if (!result.equalsIgnoreCase("")) {
            Toast.makeText(getActivity().getApplicationContext(), result,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the server address for the stored main-account credentials on a new thread, keeping
     * the network call off the main thread.
     */
    private void getServerThreadCall() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = act.getSharedPreferences(
                        "IBackupPrefFile", 0);

                String strUsername = settings.getString("username", "");
                String strPassWord = settings.getString("password", "");
                HttpUtils.getServerAddress(strUsername, strPassWord, act);
            }

        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * For each selected item, reads its stored details for the category and builds a thumbnail URL
     * from its last-modified date. In the gallery category the origin flag stays at "0"; other
     * categories take it from the entry.
     */
    private void addToOffline() {
        Set<Integer> keys = imageAdapter.checkBoxMap.keySet();

        ArrayList<FileInfo> strFileInfo = null;
        for (Integer key : keys) {
            FileInfo fileInfo;
            HashMap<String, String> fileAttributes;
            String lastmodifieddate;

            String is_fromSync = "0";
            if (category.equalsIgnoreCase("shortcut")) {
                strFileInfo = ArrayListContainer.getFavFilesWithThumb();
                fileInfo = strFileInfo.get(key);
                is_fromSync = fileInfo.is_fromSync;
                fileAttributes = Utility.getFileDetailsFromShortcut(fileInfo.filename, fileInfo.filepath, getActivity().getApplicationContext(), is_fromSync);

            } else if (category.equalsIgnoreCase("gallery")) {
                strFileInfo = ArrayListContainer.getFilesWithThumb();
                fileInfo = strFileInfo.get(key);
                fileAttributes = Utility.getFileDetails(fileInfo.filename, fileInfo.filepath, getActivity()
                        .getApplicationContext(), is_fromSync);
                Utility.getStarredValFromFileTable(fileInfo.filename, fileInfo.filepath,
                        getActivity().getApplicationContext(), is_fromSync);

            } else if (category.equalsIgnoreCase("search")) {
                strFileInfo = ArrayListContainer.getSearchFilesWithThumb();
                fileInfo = strFileInfo.get(key);
                is_fromSync = fileInfo.is_fromSync;
                fileAttributes = Utility.getFileDetailsFromSearch(fileInfo.filename, fileInfo.filepath, getActivity()
                        .getApplicationContext());
                Utility.getStarredValFromFileTable(fileInfo.filename,
                        fileInfo.filepath,
                        getActivity().getApplicationContext(), is_fromSync);
            } else {

                strFileInfo = ArrayListContainer.getFilesWithThumb();
                fileInfo = strFileInfo.get(key);
                is_fromSync = fileInfo.is_fromSync;
                fileAttributes = Utility.getFileDetails(fileInfo.filename, fileInfo.filepath, getActivity()
                        .getApplicationContext(), is_fromSync);

                Utility.getStarredValFromFileTable(fileInfo.filename,
                        fileInfo.filepath,
                        getActivity().getApplicationContext(), is_fromSync);

            }

            lastmodifieddate = fileAttributes.get("lastmodifieddate");

            getURLforI_Thmb(fileInfo.filename, fileInfo.filepath, lastmodifieddate, is_fromSync);

        }
        imageAdapter.notifyDataSetChanged();
    }


    /**
     * Shows progress dialog 18 and starts a DownloadProcessTask for the selected positions. The
     * category is passed as a code: 1 for search, 2 for shortcut, 4 for offline, 5 for share list
     * (the only case passing true) and 0 otherwise. The 3 is the same in every case.
     */
    public void multipleRestore() {
        showDialog(18);
        Set<Integer> keys = imageAdapter.checkBoxMap.keySet();
        if (category.equalsIgnoreCase("search")) {
            downloadProcesstask = new DownloadProcessTask(this.getActivity(), this, keys,
                    1, 3, false);
        } else {
            if (category.equalsIgnoreCase("shortcut")) {
                downloadProcesstask = new DownloadProcessTask(this.getActivity(), this, keys,
                        2, 3, false);
            } else if (category.startsWith("offline")) {
                downloadProcesstask = new DownloadProcessTask(this.getActivity(), this, keys,
                        4, 3, false);
            } else if (category.startsWith("sharelist")) {
                downloadProcesstask = new DownloadProcessTask(this.getActivity(), this, keys,
                        5, 3, true);
            } else {
                downloadProcesstask = new DownloadProcessTask(this.getActivity(), this, keys,
                        0, 3, false);
            }
        }
        downloadProcesstask.execute();
    }

    private void showSDCardDialog() {
        // Share lists open dialog 32 first; other categories start the download straight away.
        if (category.startsWith("sharelist")) {
            showDialog(32);
        } else {
            multipleRestore();
        }
    }

    private void promptSDCardDilog() {
        // Offers the storage choice as dialog 30, built with both the activity and this fragment,
        // under the "dialog" tag.
        final FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        final DialogFragment dialogfragment = new MyDialogfileFragment(getActivity(),
                this, 30);
        dialogfragment.show(ft, "dialog");
    }

    /***
     * begin sharing
     ***/

    private void showPasswordDialogForShare() {
        // Shows dialog 33 under the "dialog" tag, detaching any dialog already held there.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        DialogFragment dialogfragment = new MyDialogfileFragment(this, 33);
        dialogfragment.show(ft, "dialog");
    }

    public void showShareDialog() {
        // Shows dialog 10 under the "dialog" tag, built with this fragment and the activity.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        DialogFragment dialogfragment = new MyDialogfileFragment(this, getActivity(), 10);
        dialogfragment.show(ft, "dialog");

    }

    /**
     * Builds a thumbnail URL with main-account credentials, the version from the file table and
     * the decrypted key as pvtkey. For example, folder "/Photos" and "a.jpg" give
     * p=%2FPhotos%2Fa.jpg. It returns "" if encoding throws.
     */
    public String getURLforI_Thmb(String filename, String path, String lastmodifieddate, String is_from_sync) {
        SharedPreferences sharedPrefgallery = getActivity().getSharedPreferences("IBackupPrefFile", 0);
        String strenckey = sharedPrefgallery.getString("encpassword", "");
        String strEncServer = sharedPrefgallery.getString("servername", "");
        String strUsername = sharedPrefgallery.getString("username", "");
        String strPassWord = sharedPrefgallery.getString("password", "");
        if (!strenckey.equalsIgnoreCase("")) {
            strenckey = Utility.getDecryptedPvtKey(getActivity()
                    .getApplicationContext(), strenckey);
        }
        String strVersion = null;
        strVersion = Utility.getFileVersion(this.getActivity()
                .getApplicationContext(), filename, path);

        MD5.md5(path + filename + lastmodifieddate);
        String strFileName = path.endsWith("/") ? (path + filename)
                : (path + "/" + filename);
        String strURL = "";
        try {

            String strUsernameEnc = URLEncoder.encode(strUsername, "UTF-8");
            String strEncPasswordEnc = URLEncoder.encode(strPassWord, "UTF-8");
            String strFileNameEnc = URLEncoder.encode(strFileName, "UTF-8");

            strURL = "https://" + strEncServer + "/sc/evs/getThumbnail?" + "uid=" + strUsernameEnc + "&pwd=" + strEncPasswordEnc + "&p=" + strFileNameEnc + "&thumbnail_type=I" + "&version=" + strVersion + "&pvtkey=" + URLEncoder.encode(strenckey, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }

        return strURL;
    }

    @Override
    public void copyPublicLink() {
        // A public link is made by a ShareTask with no view setting or password, then copied to
        // the clipboard in onShareTaskCompleted.
        shareType = ShareType.COPY_PUBLIC_LINK;
        launchShareTask("", "");
    }

    @Override
    public void emailLink() {
        // Mail sharing goes through the export chooser with the view setting "NO" and no password.
        shareType = ShareType.NORMAL_SHARE;
        onShareSettingDilaogClosed("NO", "");
    }

    @Override
    public void postOnWall() {
        // Wall posts run the share task straight away; onShareTaskCompleted then opens the
        // Facebook post dialog.
        shareType = ShareType.POST_ON_WALL;
        launchShareTask("", "");
    }

    @Override
    public void postOnFriendWall() {
        // Only registers this fragment with the host; this method starts no task itself.
        shareType = ShareType.POST_ON_FRIENDS_WALL;
        callAuthorizeOnParentActivity();
    }

    @Override
    public void twtMesg() {
        // Tweets first make sure a Twitter token is stored; see authenticateWithTwitter.
        shareType = ShareType.TWEET;
        authenticateWithTwitter();
    }

    @Override
    public void onTwitterAuthenticationFinished(Integer responseType) {
        // Only response code 10001 goes on to the share task, after the delay used by
        // shareCallBack.
        removeDialog();
        if (responseType != null) {
            if (responseType == 10001) {
                shareCallBack();
            }
        }
    }

    @Override
    public void onTweetTaskCompleted() {
        removeDialog();
        // "Authenticate" restarts the login flow, "retweet" reports a duplicate, and other
        // messages are shown as they are when online.
        String result = tweetTask.getResult();
        if (result != null) {
            if (result.equalsIgnoreCase("SUCCESS")) {
                Utility.showToast(getActivity().getApplicationContext(), "File has been posted on Twitter");
            } else if (result.equalsIgnoreCase("Authenticate")) {
                authenticateWithTwitter();
            } else if (result.equalsIgnoreCase("retweet")) {
                Utility.showLongToast(getActivity(), "The tweet \"" + toTweet + "\" is a duplicate and cannot be sent");
            } else {
                if (Utility.isOnline(getActivity())) {
                    Utility.showToast(getActivity().getApplicationContext(), result);
                } else {
                    Utility.showToast(getActivity().getApplicationContext(), "No Internet Connection");
                }
            }
        }
    }

    void authenticateWithTwitter() {
        // With a stored "user_token", the share task runs straight away. Otherwise the host is
        // told which fragment to call back, progress dialog 13 is shown and
        // TwitterAuthenticateTask starts.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("IBackupPrefFile", 0);
        if (sharedPref.contains("user_token")) {
            launchShareTask("", "");
        } else {
            final FragmentActivity activity = getActivity();
            ((TargetFragmentInterface) activity).setFragmentToCall(getClass().getName());
            showDialog(13);
            task = new TwitterAuthenticateTask(this.getActivity(), this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    @Override
    public void tweet(String toTweet) {
        // Text such as "hi \nthere" becomes "hi there"; text that is blank after trimming sends
        // nothing.
        this.toTweet = toTweet;
        this.toTweet = this.toTweet.replace(" \n", " ");
        if (this.toTweet.trim().length() > 0) {
            removeDialog();
            showDialog(13);
            tweetTask = new TweetTask(this.getActivity(), this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.toTweet);
            } else {
                tweetTask.execute(this.toTweet);
            }
        }
    }

    @Override
    public void openTwitterWebview(String authUrl) {
        // Opens the authorisation page in a webview dialog, passing the URL as the "url" argument.
        removeDialog();
        Bundle bundle = new Bundle();
        bundle.putString("url", authUrl);
        showTwitterAuthenticatonDialog(bundle);
    }

    void showTwitterAuthenticatonDialog(Bundle bundle) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        DialogFragment dialogfragment = new TwitterWebviewFragment(this.getActivity(), this);
        dialogfragment.setArguments(bundle);
        dialogfragment.show(ft, "dialog");
    }

    void callAuthorizeOnParentActivity() {
        // Records this fragment's class name on the host through TargetFragmentInterface and
        // starts nothing else.
        final FragmentActivity activity = getActivity();
        ((TargetFragmentInterface) activity).setFragmentToCall(getClass().getName());

    }

    public void shareCallBack() {
        // Starts the share through shareHandler after ShareTask.DELAY milliseconds.
        shareHandler.sendEmptyMessageDelayed(0, ShareTask.DELAY);

    }

    void showExportDialog(Bundle bundle) {
        // Shows ExportDialogFragment with this fragment as target and request code 4000, so the
        // dialog can reach the fragment through getTargetFragment.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        DialogFragment dialogfragment = new ExportDialogFragment();
        dialogfragment.setArguments(bundle);
        dialogfragment.setTargetFragment(this, 4000);
        dialogfragment.show(ft, "dialog");
    }

    public void removeExportDialog() {
        try {
            DialogFragment dialogfragment = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
            if (dialogfragment != null) {
                dialogfragment.dismiss();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void doSomethingWithReceivedIntent(Intent returnedIntent) {
        // The export dialog is closed first. The intent is kept for the mail step, and a component
        // whose "name" contains "facebook" turns the share into a wall post.
        removeExportDialog();
        this.imageReturnedIntent = returnedIntent;
        final Bundle bundle = returnedIntent.getExtras();
        strComponentSelectedName = bundle.getString("name");

        // If the user choose facebook, then we need to handle it differently.
        if (strComponentSelectedName.contains("facebook")) {
            shareType = ShareType.POST_ON_WALL;
        }
        launchShareTask(bundle.getString("sharecanview"), bundle.getString("sharepassword"));
    }

    private void launchShareTask(String shareCanView, String sharePassword) {
        // Every share path ends here: progress dialog 11, then a ShareTask carrying the view
        // setting and password.
        showDialog(11);
        shareTask = new ShareTask(getActivity(), this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shareCanView, sharePassword);
        } else {
            shareTask.execute(shareCanView, sharePassword);
        }
    }

    /**
     * Once the link exists, dispatches on shareType to the Facebook post dialog, the friend-list
     * screen, a clipboard copy or the mail intent. Failure statuses are handled as in
     * onTaskCompleted, and a status containing "INVALID SERVER ADDRESS" does nothing.
     */
    @Override
    public void onShareTaskCompleted(String[] shareFiles) {
        removeDialog();
        final String result = shareTask.getResult();
        if (result.equalsIgnoreCase("SUCCESS")) {
            final String shareLink = shareTask.getShareLink();
            final String fileName = shareTask.getPath();
            final String fileType = shareTask.getFileType();
            final String isSyncFile = shareTask.get_isSyncFile();
            if (shareType == ShareType.POST_ON_WALL) {
                showFBPostDialog(fileName, fileType, fileName.substring(fileName.lastIndexOf("/") + 1), shareLink, isSyncFile);
            } else if (shareType == ShareType.POST_ON_FRIENDS_WALL) {
                showFacebookFriendList(fileName, fileType, fileName.substring(fileName.lastIndexOf("/") + 1), shareLink, isSyncFile);
            } else if (shareType == ShareType.COPY_PUBLIC_LINK) {
                ClipboardInterface.copyLink(getActivity().getApplicationContext(), shareLink);
            } else if (shareType == ShareType.NORMAL_SHARE) {
                EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(), getActivity(), shareFiles);
            }
        } else if (result.toLowerCase().indexOf("invalid username or password") != -1 || result.equalsIgnoreCase("INVALID PASSWORD")) {
            Utility.deleteAlldata(getActivity());
            Utility.showToast(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
        } else if (result.indexOf("INVALID SERVER ADDRESS") == -1) {
            if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(getActivity());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
            } else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_not_yet_configured));
            } else if (!result.equalsIgnoreCase("")) {
                Utility.showToast(getActivity().getApplicationContext(), result);
            }
        }
    }

    /**
     * Builds a link post for the share link and shows it through the share dialog, or through
     * ShareApi when the dialog cannot show links but the user is logged in with publish rights. A
     * single file looks up its details in the file, search and shortcut tables in turn; several
     * files only tally folders and files.
     */
    void showFBPostDialog(String fileName, String fileType, String fileDisplayName, String shareLink, String isSyncFile) {
        ShareLinkContent content = null;
        final Profile fbProfile = Profile.getCurrentProfile();
        if (ArrayListContainer.getFilesForShare().size() <= 1) {
            HashMap<String, String> fileAttributes;
            fileAttributes = Utility.getFileDetails(fileDisplayName, strCommonPath, getActivity().getApplicationContext(), isSyncFile);
            if (fileAttributes == null) {
                fileAttributes = Utility.getFileDetailsFromSearch(fileDisplayName, strCommonPath, getActivity().getApplicationContext());
            }
            if (fileAttributes == null) {
                fileAttributes = Utility.getFileDetailsFromShortcut(fileDisplayName, strCommonPath, getActivity().getApplicationContext(), isSyncFile);
            }
            String hasThumb = null;
            String isDevice = "";
            if (fileAttributes != null) {
                hasThumb = fileAttributes.get("hasthumbnail");
                String lastModifiedDate = fileAttributes.get("lastmodifieddate");
                String version = fileAttributes.get("version");
                isDevice = fileAttributes.get("isdevice");
                if (isDevice == null) {
                    isDevice = "0";
                }
            }
            // Device entries replace the display name with the phone name from the device list.
            if (isDevice.equals("1")) {// For device files
                String phName = Utility.getPhoneName(fileDisplayName, DeviceList.getDeviceList(act));
                fileDisplayName = phName;
            }
            // Without a stored thumbnail flag, photo or video names count as having a thumbnail.
            if (hasThumb == null) {
                if (Utility.willThumbFormForPhoto(fileDisplayName) || Utility.willThumbFormForVideo(fileDisplayName)) {
                    hasThumb = "y";
                } else {
                    hasThumb = "n";
                }
            }

            if (hasThumb.equalsIgnoreCase("y")) {
                content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareLink))
                        .build();
            } else {
                if (fileType.equalsIgnoreCase("folder")) {
                    content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(shareLink))
                            .build();
                } else {
                    content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(shareLink))
                            .build();
                }
            }
        } else {
            // Example: three files and two folders give folderCount 2 and filecount 3, and
            // strFolderCount becomes "2" followed by the folders string.
            int folderCount = 0, filecount = 0;
            for (ShareInfo info : ArrayListContainer.getFilesForShare()) {
                if (info.fileType.equalsIgnoreCase("folder")) {
                    folderCount += 1;
                } else {
                    filecount += 1;
                }

            }
            String strFolderCount = "";
            String strFileCount = "";
            if (folderCount > 0) {
                strFolderCount = folderCount + getResources().getString(R.string.folders_new);
            }
            if (filecount <= 1 && filecount != 0) {
                if (folderCount == 0)
                    strFileCount = ((filecount > 1 || filecount == 0) ? filecount
                            + (getResources().getString(R.string.files)) : filecount
                            + (getResources().getString(R.string.files)));
                else
                    strFileCount = ((filecount > 1 || filecount == 0) ? filecount
                            + (getResources().getString(R.string.files)) : filecount
                            + (getResources().getString(R.string.files)));
            } else if (filecount > 1) {
                if (folderCount == 0)
                    strFileCount = ((filecount > 1 || filecount == 0) ? filecount
                            + (getResources().getString(R.string.files)) : filecount
                            + (getResources().getString(R.string.files)));
                else
                    strFileCount = ((filecount > 1 || filecount == 0) ? filecount
                            + (getResources().getString(R.string.files)) : filecount
                            + (getResources().getString(R.string.files)));
            }
            content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareLink))
                    .build();
        }

        if (canPresentShareDialog) {
            shareDialog.show(content);
        } else if (fbProfile != null && hasPublishPermission()) {
            // The user is logged in and has the permissions we need.
            ShareApi.share(content, shareCallback);
        }
    }

    /**
     * Outcomes are only logged.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("sharecallback", "dialog got canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("share Exception", "dialog got canceled");
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("shareException", "dialog got canceled");
        }
    };

    /**
     * True only with a current token whose permissions include "publish_actions".
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Results go to callbackManager before the fragment's own handling, so Facebook login and
     * share outcomes reach their callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // call the super because it may need to handle a request it made.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }

    void showTwitterPostDialog(String shareLink) {
        // Shows TwitterPostDialog for the link under the "dialog" tag, detaching any dialog
        // already held there.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        TwitterPostDialog dialogfragment = new TwitterPostDialog(getActivity(), shareLink, this);
        dialogfragment.show(ft, "dialog");
    }

    void showFacebookFriendList(String fileName, String fileType, String fileDisplayName, String shareLink, String isSyncFile) {
        // Opens FbFriendShareActivity with the path, type, display name, link and origin flag as
        // extras.
        Intent fbSharingIntent = new Intent(getActivity(), FbFriendShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("filepath", fileName);
        bundle.putString("filetype", fileType);
        bundle.putString("fileName", fileDisplayName);
        bundle.putString("fileLink", shareLink);
        bundle.putString("isSyncFile", isSyncFile);
        fbSharingIntent.putExtras(bundle);
        startActivity(fbSharingIntent);
    }

    /*** end sharing **/

    @Override
    public void onShareSettingDilaogClosed(String canView, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("mimetype", "text/*");
        bundle.putString("mail", "yes");
        bundle.putString("share", "yes");
        bundle.putString("sharecanview", canView);
        bundle.putString("sharepassword", password);
        showExportDialog(bundle);
    }

    private void showShareSettingDilaog() {
        // Shows CoverflowDialogFragment, given this fragment, under the "dialog" tag.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }
        DialogFragment dialogfragment = new CoverflowDialogFragment(this);
        dialogfragment.show(ft, "dialog");
    }

    public SelectionDescription describeSelection() {
        // Counts as multiple when more than one position is selected; the item type is always
        // "file".
        SelectionDescription description = new SelectionDescription();
        description.isMultiple = imageAdapter.checkBoxMap.size() > 1;
        description.itemType = "file";
        return description;

    }

    @Override
    public void onDownloadProcessCompleted(String result) {
        // Closes the progress dialog; on "SUCCESS" in dual pane, the list pane is refreshed.
        removeDialog();
        if (result.equalsIgnoreCase("SUCCESS") && isDualPane) {
            onItemSelectedListenerGallery.updateListview("");
        }

    }

    public void restoreCancelDialog() {
        // Clears the host's download queue when the host is a ThumbnailActivity; other hosts are
        // left alone.
        if (act instanceof ThumbnailActivity) {
            ((ThumbnailActivity) act).removeAllFileFromDownloadList();
        }
    }

    /**
     * Rebuilds the share list from the selected entries, one ShareInfo per item with full path,
     * type "file", name, "Y", version from the file table and origin flag. It then asks for a
     * password through dialog 33. Several items also force NORMAL_SHARE, and the mode closes
     * afterwards; with nothing selected, only a toast appears.
     */
    void sendDataForShare(ActionMode mode) {
        if (imageAdapter.checkBoxMap.size() > 0) {
            ArrayList<FileInfo> fileInfoList = null;

            if (category.equalsIgnoreCase("search")) {
                fileInfoList = ArrayListContainer.getSearchFilesWithThumb();
            } else if (category.equalsIgnoreCase("gallery")) {
                fileInfoList = ArrayListContainer.getFilesWithThumb();
            } else if (category.equalsIgnoreCase("shortcut")) {
                fileInfoList = ArrayListContainer.getFavFilesWithThumb();
            } else {
                fileInfoList = ArrayListContainer.getFilesWithThumb();
            }

            if (imageAdapter.checkBoxMap.size() == 1) {
                ArrayListContainer.setFilesForShare(null);
                Set<Integer> keys = imageAdapter.checkBoxMap.keySet();
                for (Integer key : keys) {
                    FileInfo fileInfo = fileInfoList.get(key);
                    String filePath = fileInfo.filepath.endsWith("/") ? (fileInfo.filepath + fileInfo.filename) : (fileInfo.filepath + "/" + fileInfo.filename);
                    String md5 = null;
                    md5 = Utility.getFileVersion(getActivity(), fileInfo.filename, fileInfo.filepath);
                    ShareInfo info = new ShareInfo(filePath, "file", fileInfo.filename, "Y", md5, fileInfo.is_fromSync);
                    ArrayListContainer.getFilesForShare().add(info);
                }
                showPasswordDialogForShare();
            } else {
                shareType = ShareType.NORMAL_SHARE;
                ArrayListContainer.setFilesForShare(null);
                Set<Integer> keys = imageAdapter.checkBoxMap.keySet();
                for (Integer key : keys) {
                    FileInfo fileInfo = fileInfoList.get(key);
                    String filePath = fileInfo.filepath.endsWith("/") ? (fileInfo.filepath + fileInfo.filename) : (fileInfo.filepath + "/" + fileInfo.filename);
                    String md5 = null;
                    md5 = Utility.getFileVersion(getActivity(), fileInfo.filename, fileInfo.filepath);
                    ShareInfo info = new ShareInfo(filePath, "file", fileInfo.filename, "Y", md5, fileInfo.is_fromSync);
                    ArrayListContainer.getFilesForShare().add(info);
                }
                showPasswordDialogForShare();
            }
            mode.finish();
        } else {
            Utility.showToast(getActivity().getApplicationContext(),
                    "Select items to share");
        }
    }

    @Override
    public void path_InternalMemory() {
        // Saves a download folder under the primary external storage directory, marks the choice
        // as "int", then continues through showSDCardDialog.
        File def = Environment.getExternalStorageDirectory();
        SharedPreferences.Editor sharedPrefsEdit = getActivity()
                .getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), 0).edit();
        sharedPrefsEdit.putString("downloadpath", def.getAbsolutePath()
                + "/IBackup_download");
        sharedPrefsEdit.putString("intextmemory", "int");
        sharedPrefsEdit.commit();
        showSDCardDialog();

    }

    @Override
    public void path_ExternalMemory() {

        // Uses the secondary card when it is mounted, saving a folder on it and marking "ext".
        // Otherwise it falls back to the same folder as path_InternalMemory with "int", and the
        // download then continues through showSDCardDialog.
        String strSDCardPath = "";
        try {
            Environment2.updateDevices();
            if (Environment2.getSecondaryExternalStorageState().equalsIgnoreCase(android.os.Environment.MEDIA_MOUNTED)) {
                strSDCardPath = Environment2
                        .getSecondaryExternalStorageDirectory()
                        .getAbsolutePath();
            }
        } catch (NoSecondaryStorageException e) {
            e.printStackTrace();
            strSDCardPath = "";
        }


        SharedPreferences.Editor sharedPrefsEdit = getActivity()
                .getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), 0).edit();
        if (!strSDCardPath.equals("")) {
            sharedPrefsEdit.putString("downloadpath", strSDCardPath + "/IBackup_download");
            sharedPrefsEdit.putString("intextmemory", "ext");
            sharedPrefsEdit.commit();
        } else {
            sharedPrefsEdit.putString("downloadpath",
                    (Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/IBackup_download"));
            sharedPrefsEdit.putString("intextmemory", "int");
            sharedPrefsEdit.commit();
        }
        showSDCardDialog();

    }

    /**
     * Builds a thumbnail URL for either account, chosen by the origin flag, with the version given
     * by the caller and no pvtkey parameter.
     */
    private String getImageURL(String filename, String path, String is_from_sync, String md5, String version) {
        SharedPreferences sharedPref = getActivity().getApplicationContext()
                .getSharedPreferences("IBackupPrefFile", 0);
        String serverName;
        String username;
        String password;
        if (is_from_sync.equalsIgnoreCase("1")) {
            serverName = sharedPref.getString("idrive_sync_server_address", "");
            username = sharedPref.getString("idrivesync_username", "");
            password = sharedPref.getString("idrivesync_password", "");
        } else {
            username = sharedPref.getString("username", "");
            password = sharedPref.getString("password", "");
            serverName = sharedPref.getString("servername", "");
        }
        String thumbURL = "https://" + serverName + "/sc/evs/getThumbnail";
        String filePath = null;
        try {
            filePath = path.endsWith("/") ? URLEncoder.encode(path + filename, "UTF-8") : URLEncoder.encode(path + "/" + filename, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String enc_username = URLEncoder.encode(username);
        String enc_password = URLEncoder.encode(password);
        return new String(thumbURL + "?uid=" + enc_username + "&pwd=" + enc_password + "&p=" + filePath + "&thumbnail_type=I&version=" + version);
    }

    /**
     * Rebuilds the adapter's URLs from the plain container list with main-account credentials, in
     * list order, whatever the category. It is synchronized on the fragment, so two callers cannot
     * interleave rebuilds.
     */
    public synchronized void refreshThumbs() {
        ArrayList<FileInfo> fileInfoList = ArrayListContainer.getFilesWithThumb();
        if (fileInfoList != null && fileInfoList.size() > 0) {
            textEmpty.setText("");
            ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < fileInfoList.size(); i++) {
                FileInfo fileInfo = fileInfoList.get(i);
                try {
                    String filePath = fileInfo.filepath.endsWith("/") ? URLEncoder.encode(fileInfo.filepath + fileInfo.filename, "UTF-8")
                            : URLEncoder.encode(fileInfo.filepath + "/" + fileInfo.filename, "UTF-8");
                    String username = settings.getString("username", "");
                    String password = settings.getString("password", "");
                    String conntactingServer = settings.getString("servername", "");
                    String enc_username = URLEncoder.encode(username, "UTF-8");
                    String enc_password = URLEncoder.encode(password, "UTF-8");
                    String enc_key = URLEncoder.encode(strEncPass, "UTF-8");
                    strURL = "https://" + conntactingServer + "/sc/evs/getThumbnail";
                    String referenceFolder = "";
                    String fullPath;
                    if (fileInfo.filepath.endsWith("/")) {
                        fullPath = fileInfo.filepath + fileInfo.filename;
                    } else {
                        fullPath = fileInfo.filepath + "/" + fileInfo.filename;
                    }
                    if (!fullPath.equals("/")) {
                        // Parent folder for the version lookup; for example, "/Photos/a.jpg" gives
                        // "/Photos" and "/a.jpg" gives "", which then becomes "/".
                        referenceFolder = fullPath.substring(0, fullPath.indexOf(fileInfo.filename) - 1);
                    }
                    if (referenceFolder.equals("")) {
                        referenceFolder = "/";
                    }
                    String strVersion = Utility.getFileVersion(getActivity(), fileInfo.filename, referenceFolder);
                    String strUrl = new String(strURL + "?uid=" + enc_username + "&pwd=" + enc_password + "&p=" + filePath
                            + "&thumbnail_type=I&version=" + strVersion + "&pvtkey=" + enc_key);
                    HashMap<String, String> mp = new HashMap<String, String>();
                    mp.put("url", strUrl);
                    mp.put("capturedate", fileInfo.capturedate);
                    list.add(mp);
                } catch (Exception e) {
                }
            }
            if (imageAdapter == null) {
                imageAdapter = new ImageAdapter_new(this, strCommonPath, category, thumbImageFetcher);
            }
            imageAdapter.setURLs(list);
            imageAdapter.notifyDataSetChanged();
        } else {
            textEmpty.setText(R.string.no_files);
        }
    }

    @Override
    public void onDownloadProcessStarted() {
    }

    /**
     * Each download broadcast reapplies the bar rule: hidden on tablets, and shown on phones while
     * the queue has entries.
     */
    public class ResponseReceiverForDownload extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (Utility.isTabletDevice(getActivity().getApplicationContext())) {
                cancel_restore_bottom_layout.setVisibility(View.GONE);
            } else {
                if (Utility.getAllFilesForDownload(getActivity().getApplicationContext()).size() > 0) {
                    cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
                } else {
                    cancel_restore_bottom_layout.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Runs the share task on the main thread after the delay posted by shareCallBack, with no view
     * setting or password.
     */
    Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showDialog(11);
            shareTask = new ShareTask(oFragActivity, ThumbnailFragment_new.this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
            } else {
                shareTask.execute("", "");
            }
        }
    };

    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }
    };

    UpdateStarInterface updateStarCallback = new UpdateStarInterface() {
        @Override
        public void onSuccess(String result, String[] filesPath) {
        }

        @Override
        public void onFailure(String result, String[] filesPath) {
        }
    };


    /**
     * Splits the selected files by origin and sends each group to its own DeleteTask behind
     * progress dialog 5. Example: selected positions with flags "0", "1", "0" give two non-sync
     * paths and one sync path. In the gallery category every item counts as non-sync.
     */
    void multipleDelete() {
        Set<Integer> keys = imageAdapter.checkBoxMap.keySet();

        /*count the selected items by sync origin*/
        int syncCount = 0, nonSyncCount = 0;
        for(Integer key : keys){
            String is_fromSync = "0";
            if (category.equalsIgnoreCase("shortcut")) {
                is_fromSync = ArrayListContainer.getFavFilesWithThumb().get(key).is_fromSync;
            }else if (category.equalsIgnoreCase("gallery")) {
                ArrayListContainer.getFilesWithThumb().get(key);
            }else if (category.equalsIgnoreCase("search")) {
                is_fromSync = ArrayListContainer.getSearchFilesWithThumb().get(key).is_fromSync;
            }else if (category.startsWith("offline")) {
                is_fromSync = ArrayListContainer.getOfflineFilesWithThumb().get(key).is_fromSync;
            }else {
                is_fromSync = ArrayListContainer.getFilesWithThumb().get(key).is_fromSync;
            }
            if(is_fromSync.equals("1")) {
                syncCount++;
            } else {
                nonSyncCount++;
            }
        }

        String[] strArrFilesPathOfSync = new String[syncCount];
        String[] strArrFilesPathOfNonSync = new String[nonSyncCount];
        // cnt[0] fills the sync array and cnt[1] the non-sync array; each ends equal to its count
        // from the first loop.
        int cnt[] = new int[2];
        cnt[0] = 0;
        cnt[1] = 0;

        String is_fromSync;

        for(Integer key : keys) {
            FileInfo fileInfo;
            is_fromSync = "0";
            if (category.equalsIgnoreCase("shortcut")) {
                fileInfo = ArrayListContainer.getFavFilesWithThumb().get(key);
                is_fromSync = fileInfo.is_fromSync;
            } else if (category.equalsIgnoreCase("gallery")) {
                fileInfo = ArrayListContainer.getFilesWithThumb().get(key);
            } else if (category.equalsIgnoreCase("search")) {
                fileInfo = ArrayListContainer.getSearchFilesWithThumb().get(key);
                is_fromSync = fileInfo.is_fromSync;
            } else if (category.startsWith("offline")) {
                fileInfo = ArrayListContainer.getOfflineFilesWithThumb().get(key);
                is_fromSync = fileInfo.is_fromSync;
            } else {
                fileInfo = ArrayListContainer.getFilesWithThumb().get(key);
                is_fromSync = fileInfo.is_fromSync;
            }
            String strFilePath = fileInfo.filepath.endsWith("/") ? (fileInfo.filepath + fileInfo.filename)
                    : (fileInfo.filepath + "/" + fileInfo.filename);

            if (is_fromSync.equals("1")) {
                strArrFilesPathOfSync[cnt[0]] = strFilePath;
                cnt[0] += 1;
            } else {
                strArrFilesPathOfNonSync[cnt[1]] = strFilePath;
                cnt[1] += 1;
            }
        }

        showDialog(5);
        if(nonSyncCount >0) {
            // When both groups exist, the field holds the sync task once this method returns; each
            // task puts itself back in the field as it finishes, see newDeleteTask.
            omultipleDeleteTask = newDeleteTask("0");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                omultipleDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{strArrFilesPathOfNonSync});
            } else {
                omultipleDeleteTask.execute(new String[][]{strArrFilesPathOfNonSync});
            }
        }
        if(syncCount >0){
            omultipleDeleteTask = newDeleteTask("1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                omultipleDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{strArrFilesPathOfSync});
            } else {
                omultipleDeleteTask.execute(new String[][]{strArrFilesPathOfSync});
            }
        }
    }

    // A delete batch that, when it ends, is the task whose result onListReady reads.
    private DeleteTask newDeleteTask(String fromSync) {
        return new DeleteTask(getActivity().getApplicationContext(), this, fromSync) {
            @Override
            protected void onPostExecute(Void result) {
                // Assigned before super.onPostExecute, so that anything the superclass's
                // completion step triggers reads this task's result, even when the other batch was
                // created later.
                omultipleDeleteTask = this;
                super.onPostExecute(result);
            }
        };
    }
}
