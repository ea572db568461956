/*
 * Lists one folder of the user's remote backup, read from the local fileinfo table through a
 * cursor loader, and handles everything done to that listing: opening folders, a checkbox
 * selection mode, copy, move, rename, delete, restore, starring, and sharing through Facebook,
 * Twitter or mail, plus runtime-permission prompts for phone-data folders. The current folder is
 * held in strSelectedDrivePath and strSelectedDriveName. goToFilesScreen and onback change them
 * and then restart the loader; onCreateLoader builds the query from them, and onLoadFinished fills
 * the adapter and the empty or error texts. The selection lives in the adapter's checkBoxMap,
 * keyed by full path, and feeds the delete, move, copy, rename, share and restore actions; each
 * starts an AsyncTask that reports back through an interface method of this class. pasteFrom
 * switches the screen into picking a destination for copy or move. onAttach must run first,
 * because onCreate and onCreateView use the activity and context it stores.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.ibackup.activity.cursorloader.SQLiteCursorLoader;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.CopyTask;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessTask;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.FileListAdapter_new;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.ImageFetcher;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MoveTask;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.MultipleDeleteTask;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.RenameTask;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.ShareTask;
import com.dordero.android.ibackup.activity.util.UpdateStarInterface;
import com.dordero.android.ibackup.activity.util.Utility;
import java.util.ArrayList;
import java.util.HashMap;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.util.ImageCache;
import android.Manifest;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.FileInfo;
import com.dordero.android.ibackup.activity.util.MD5;
import java.util.Arrays;
import com.dordero.android.ibackup.activity.util.XMLParser;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import org.apache.http.client.ClientProtocolException;
import android.webkit.MimeTypeMap;
import androidx.fragment.app.FragmentTransaction;
import com.dordero.android.ibackup.activity.util.Constants;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import android.content.pm.ActivityInfo;
import com.dordero.android.ibackup.activity.calllogs.CallLogActivity;
import com.dordero.android.ibackup.activity.phone.CalendarActivity;
import com.dordero.android.ibackup.activity.phone.ContactActivity;
import com.dordero.android.ibackup.activity.sms.MySMSActivity;
import com.dordero.android.ibackup.activity.util.DeleteFacebookBackupRequest;
import com.dordero.android.ibackup.activity.util.IBackupApplication;
import android.content.ContentValues;
import androidx.core.app.ActivityCompat;
import androidx.loader.content.Loader;
import com.dordero.android.ibackup.activity.util.ContactParser;
import com.dordero.android.ibackup.activity.util.UpdateStarTask;
import com.dordero.android.ibackup.activity.workmanager.UtilityWorkManager;
import java.util.Set;
import android.view.inputmethod.InputMethodManager;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import com.dordero.android.ibackup.activity.util.FolderDetailsTask;
import java.util.Map;
import android.net.Uri;
import com.dordero.android.ibackup.activity.interfaces.TargetFragmentInterface;
import com.dordero.android.ibackup.activity.twitter.TwitterPostDialog;
import com.dordero.android.ibackup.activity.util.ClipboardInterface;
import com.dordero.android.ibackup.activity.util.EmailInterface;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.ShareInfo;
import java.util.Iterator;
import android.content.pm.PackageManager;
import com.facebook.AccessToken;
import com.dordero.android.ibackup.activity.coverflow.CoverflowDialogFragment;
import com.dordero.android.ibackup.activity.util.SelectionDescription;

public class FileFragment extends Fragment implements

        SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        MultipleDeleteInterFace,
        CopyInterface,RenameInterface,CommonShareInterface,
        ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface
        , TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface,PagerFragment.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface {
	final HashMap<String, String> map = new HashMap<String, String>();

    /**
     * Contract the host activity must meet: onAttach casts the activity to it and throws a
     * ClassCastException naming the activity when it does not. callItemListClicking calls
     * onItemSelected with these values in order: the thumbnail-list index, the file name, its full
     * path, its last-modified value and the current folder.
     */
    public interface OnItemSelectedListener {
        public void onItemSelected(int position, String name, String path, String device_os_type, String strFileSize);

        /**
         * Called with position 0 and "gallery" after a move, copy or delete that changed the
         * listing, and with the renamed row's position after a rename on phones.
         */
        public void updatePagerFragment(int from, String parent_path);

        /**
         * Called after a delete when the number of deleted paths equals the adapter's item count,
         * instead of updating the pager.
         */
        public void removePager1();

        /**
         * In this class it is called after a rename on tablets, where the third argument carries
         * the new name.
         */
        public void updatePagerFragment(int from, String parent_path, String load_for);

    }


    /**
     * Set by each share entry point (copyPublicLink, emailLink, postOnWall, postOnFriendWall,
     * twtMesg, doSomethingWithReceivedIntent, sendDataForShare) before ShareTask runs;
     * onShareTaskCompleted reads it to decide what to do with the returned link.
     */
    ShareType shareType;
    ShareTask shareTask;

    /**
     * Static, so every instance of this fragment shares it. onback sets it and item clicks clear
     * it. goToFilesScreen reads it to restart the loader with id 0 after a back step and with id 1
     * otherwise.
     */
    private static Boolean isBackPressed = false;

    private ActionBar actionBar;

    /**
     * Whether the Facebook share dialog can show link or photo content; both are set once in
     * onCreate.
     */
    private boolean canPresentShareDialog;
    private boolean canPresentShareDialogWithPhotos;
    CheckBox checkBox;
    Context context;
    private CallbackManager callbackManager = null;
    private ShareDialog shareDialog = null;

    TwitterAuthenticateTask task;

    /**
     * Maps a selected item's name to "true" for a file or "false" for a folder. After a deselect,
     * is_only_files_selected is recomputed as "no false value left".
     */
    HashMap<String,String> offline_menu_item;

    private String toTweet;

    private TweetTask tweetTask;

    /**
     * Name of the share target picked in the export dialog; any name containing "facebook" turns
     * the share into a wall post.
     */
    private String strComponentSelectedName = "";
    private DialogFragment newFragment = null;
    private View oView = null;
    public RecyclerView recyclerView = null;
    public TextView filePathView = null;
    public ImageView dummyView = null;
    private DbFileInfo fileDb = null;
    /**
     * Path of the folder being listed. "/" stands for the top level, and goToFilesScreen trims a
     * trailing slash from every other path, so "/A/B/" is stored as "/A/B". onCreateLoader filters
     * rows on this exact value.
     */
    public String strSelectedDrivePath = "";
    /**
     * Title of the current folder. An empty name is replaced by the default drive name, except
     * when onback reaches the top level, where it is left empty.
     */
    public String strSelectedDriveName = "";
    /**
     * Folder the screen opened on. An empty Photos or Videos listing shows "Backup in progress..."
     * only while the listing is still at this path.
     */
    public String strRootPhotoPath = "";

    /**
     * These five fields and checkBox hold the arguments of the last long press or item click, so
     * onRequestPermissionsResult can replay that call once the needed permission is granted.
     */
    String fileVersion;
    String filetype;
    String filename;

    String fileThumb;

    String lmd;
    /**
     * Result of the latest FileListActivity.getRequiredPermissions call; null means every
     * permission in the checked group is already granted.
     */
    private String[] permissionsRequiredToAsk;

    GetTokenTask getTokenTask;
    Intent imageReturnedIntent;
    private SwipeRefreshLayout swipeView;
    private TextView textDialogSettings;

    boolean isLoading;
    boolean moveTaskToBackCalled;
    public TextView textMiddle;
    /**
     * Holds "copy" or "move" while the user is choosing a destination folder;
     * handleCasesAfterCopyOrMove resets it to an empty string. Several paths call equalsIgnoreCase
     * on it, so it has to hold a non-null value before the list is used.
     */
    String pasteFrom;
    public TextView textNoFile;
    boolean pauseOnScroll;
    boolean pauseOnFling;

    private Dialog dialogForOpenSettings;
    public ProgressBar titleProgressBar;
    /**
     * The "category" intent extra. "search" and "shortcut" open the given folder directly, and
     * "welcome" opens the welcome item. Any non-null value makes onback finish the activity at the
     * starting folder instead of walking further up.
     */
    private String isFromSearch;
    ScrollListenerForRecyclerView listener;

    private TextView countView;

    /**
     * Loader made by the latest onCreateLoader; onLoadFinished reads its result string to tell
     * success from the server errors.
     */
    public SQLiteCursorLoader queueloader ;

    private String rawQuery;

    private String strDeviceID;

    private String strErrorMessage;
    private String strDeviceName;
    /**
     * Path the screen opened on. In a search-driven session, onback finishes the activity when it
     * gets back here.
     */
    private String strSearchRoot;
    /**
     * Folder the move selection came from; move_paste and copy_paste refuse a destination equal to
     * it.
     */
    private String strSourceFolder;
    public String oldFileName;
    public Boolean isloaderActive;
    public Boolean isMyPhone;
    /**
     * Value of the RESTORE_STATUS response header from the device-list request, or "" when the
     * header is absent. Any other value makes getPrivateXMLFromServer report "ERROR".
     */
    private String strRestoreStatus;
    /**
     * The selection action mode, or null when no selection is active. Most paths only invalidate
     * or finish it after a null check. The edit-mode branch of callItemListClicking invalidates it
     * without one, so edit mode relies on getEditMode having started it.
     */
    public ActionMode oActionMode;

    private MultipleDeleteTask omultipleDeleteTask;

    private boolean isMove;

    private MoveTask moveTask;
    private CopyTask copyTask;

    private RenameTask renameTask;
    /**
     * Scratch flag recomputed for each item being selected or deselected and passed to
     * checkBoxMap.put and remove. It is true when the item is a device folder or a category folder
     * directly inside one.
     */
    public Boolean isphonefolder_selected;
    private Boolean ismyphonefolder_selected;
    /**
     * True while no folder is in the selection; adding any folder clears it.
     */
    private Boolean is_only_files_selected;
    private Boolean isbackupAll;
    private ImageFetcher tinyImageFetcher;

    public String fullpath_forWelcomeScreen;
    public Boolean isLoadingFinished_forwelcome;

    public Boolean isfromWelcome;

    private Boolean isFromSignup;


    private Boolean ShowAutocameraDialog;

    private LinearLayout restore_bottom_layout;
    public LinearLayout cancel_restore_bottom_layout;

    private Button but_restore,but_select_all;

    private ImageView img_cancel_restore;

    /**
     * Number of folders in the selection. restoreAllFilesAndFolder shows dialog 19 when it is
     * above zero, and mulitpleRestore only separates folders from files when it is above zero.
     * Deselection decrements it but not below zero.
     */
    private int resfolderCount;

    String welcomeitemname;
    String welcomeitempath;
    public DownloadProcessTask downloadProcesstask;

    public String is_syncList;

    /**
     * Position of the long-pressed item in the thumbnail list, or -1 when absent; passed to the
     * pager after a rename.
     */
    private int itemPostion;

    /**
     * Breadcrumb text for filePathView. Forward navigation appends "/" plus the shown name unless
     * fromBack is set, and onback drops the last segment, so "/A/B" becomes "/A".
     */
    public String pathToDisplay;

    /**
     * Set by onback and cleared when a folder is opened from the list, so the breadcrumb is not
     * extended while stepping back.
     */
    public boolean fromBack;

    private String[] storagePermissions;
    private String[] contactsPermissions;
    private String[] calendarPermissions;
    private String[] callLogsPermissions;
    private String[] smsPermissions;
    private Boolean hasSmsPermissions;
    private Boolean hasCallLogsPermissions;
    private Boolean hasStoragePermissions;
    private Boolean hasCalendarPermissions;
    private Boolean hasContactPermissions;
    public ArrayList<String> requiredPermissionList;
    /**
     * Each flag is set when a denied permission of its group has no rationale to show, meaning the
     * system will not ask again. The matching check then opens the settings dialog instead of
     * requesting.
     */
    private Boolean neverAskAgainClickedForStorage;
    private Boolean neverAskAgainClickedForSms;
    private Boolean neverAskAgainClickedForCallLogs;
    private Boolean neverAskAgainClickedForContact;
    private Boolean neverAskAgainClickedForCalendar;
    private Boolean neverAskAgainClickedForAndroid;

    private Boolean hasAndroidPermissions;

    private String[] requestAndroidPermissions ;

    private boolean mIsBound;
    /**
     * Set by goToFilesScreen. isPhoneFolder and isMyPhoneFolder describe the target path as
     * DbFileInfo reports it; isRootPhoneFolder tells whether the folder above the target category
     * is a device folder. onLoadFinished uses them to pick the empty-folder text.
     */
    public boolean isRootPhoneFolder;
    public boolean isPhoneFolder;
    public boolean isMyPhoneFolder;
    LinearLayoutManager mLayoutManager;

    private GalleryFileUploadJobIntentService galleryFileUploadJobIntentService;

    GetQuotaTask getQuotaTask;


    /**
     * Per-row flag in the select-all loop, reset to true for each row. A row whose category
     * permission is missing is left out, and that permission is queued.
     */
    boolean hasPermissions ;

    private String[] requestPermissionsforSelectAll;

    boolean showRationale;

    /**
     * Permissions denied without a rationale in the last select-all request.
     */
    ArrayList<String> neverAskAgainList;

    ServiceConnection mConnection;

    /**
     * Shows or hides the cancel-restore bar whenever the download service broadcasts.
     */
    public ResponseReceiverForDownload downloadReceiver;

    public FileListAdapter_new fileListAdapterNew;

    /** Shows the cancel-restore bar while files are still queued for download. */
    public class ResponseReceiverForDownload extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Utility.getAllFilesForDownload_count is called with "0" in every place this bar
                // is updated: here, in onCreateView and in refreshLoader. Any exception is only
                // printed, so the bar keeps its last state.
                if (Utility.getAllFilesForDownload_count(act, "0") > 0) {
                    cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
                } else {
                    cancel_restore_bottom_layout.setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    // The upload progress receivers redraw the list, whose rows read their upload's progress.
    private BroadcastReceiver mProgressReciever = new ResponseReceiverForUpdateFileAdapter();



    /**
     * Receivers for selective and sync upload progress. onResume registers each on its own action
     * and onDestroy unregisters them.
     */
    private BroadcastReceiver mSelectiveProgressReciever = new ResponseReceiverForUpdateFileAdapter();


    private BroadcastReceiver mProgressRecieverSync = new ResponseReceiverForUpdateFileAdapter();


    /**
     * One class serves all four progress and refresh receivers. It only redraws rows from the
     * current cursor and does not query again.
     */
    public class ResponseReceiverForUpdateFileAdapter extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            fileListAdapterNew.notifyDataSetChanged();
        }
    }

    /**
     * Registered through the activity's own registerReceiver, not LocalBroadcastManager, so it
     * also receives global broadcasts of its action and must be unregistered through the activity.
     */
    public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;


    /**
     * When true, the next onResume clears it and skips the reload; otherwise onResume restarts
     * loader 0 when a loader exists.
     */
    boolean isActivityFreshlyStarted ;
    /**
     * Records which call is waiting for a permission answer. onRequestPermissionsResult replays it
     * and clears the flag, checking the long press before the item click.
     */
    boolean callOnLongItemClicked;
    private String totalQuota;
    private String usedQuota;
    private String totalspace;
    private String usedspace;


    /**
     * Runs getAccQuota off the main thread. onQuotaTaskCompleted reads the result through the
     * getQuotaTask field rather than from this instance, so the task has to be stored there before
     * it is executed.
     */
    private class GetQuotaTask extends AsyncTask<Void,Void,Void>{

        private String result = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            result = getAccQuota();

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            onQuotaTaskCompleted();
        }

        public String getResult() {
            return result;
        }
    }


    public boolean mDualFragments;
    /**
     * Host activity stored by onAttach; onCreate registers a receiver and builds dialogs with it
     * before any view exists.
     */
    Activity act;

    boolean callItemListClicked;

    private FacebookCallback<Sharer.Result> shareCallback;


    Handler shareHandler;

    /**
     * True from onCreateLoader until onLoadFinished; isLoading exposes it.
     */
    private boolean loadingStarted;

    /**
     * Callbacks for the selection action mode that getEditMode starts.
     */
    public ActionMode.Callback fileListingActionModeCallback;


    OnItemSelectedListener mListener;
    UpdateStarInterface updateStarCallback;

    /**
     * Folder path that singleRestore keeps between dialog 21 and singleRestoreShowDialog, which
     * restores it and then clears it.
     */
    String strSingleFolderPath;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The thumbnail cache is named "thumbs" and limited to a tenth of the memory cache budget.
		// The fetcher fades images in and shows the jpeg placeholder while loading.
		ImageCache.ImageCacheParams photoCacheParams = new ImageCache.ImageCacheParams(getActivity(),
				"thumbs");
		photoCacheParams.setMemCacheSizePercent(getActivity(), 0.1f);

		tinyImageFetcher = new ImageFetcher(getActivity(), 50);
		tinyImageFetcher.setLoadingImage(R.drawable.jpeg_ft);
		tinyImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				photoCacheParams);
		tinyImageFetcher.setImageFadeIn(true);

		
		// The download receiver is registered with LocalBroadcastManager on the application
		// context, so onDestroy unregisters it through the same manager.
		downloadReceiver = new ResponseReceiverForDownload();
		updateFileAdapterReceiver = new ResponseReceiverForUpdateFileAdapter();
		LocalBroadcastManager.getInstance(act.getApplicationContext())
				.registerReceiver(downloadReceiver,
						new IntentFilter("com.dordero.android.ibackup.Download.DownloadService"));
		// The upload service object is created directly here, so getProgressForSelectiveUpload and
		// stopUploading take their non-null branches.
		galleryFileUploadJobIntentService = new GalleryFileUploadJobIntentService();
		getActivity().registerReceiver(updateFileAdapterReceiver,
				new IntentFilter("com.dordero.android.ibackup.FileFragment.updatefilelist"));
		// The SDK is initialised before CallbackManager and LoginManager are used. The login
		// callback only logs.
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d("LoginResult", "");
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
						Log.d("FacebookException", "");
					}
				});
		
		
		// One settings dialog serves every never-ask-again case. Each show method rewrites its
		// text and its button listener before showing it.
		dialogForOpenSettings = new Dialog(act);
		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
		textDialogSettings = (TextView) dialogForOpenSettings.findViewById(R.id.textView);
		shareDialog = new ShareDialog(act);
		shareDialog.registerCallback(callbackManager, shareCallback);
		// Which Facebook share content types the device can show is checked once here;
		// showFBPostDialog checks again before posting.
		canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
		canPresentShareDialogWithPhotos = ShareDialog
				.canShow(SharePhotoContent.class);
	}

	/**
	 * Results go to Facebook's callbackManager first, so login and share callbacks fire before the
	 * fragment's own handling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the upload service for its progress on one path. Without a service it calls
	 * doBindService and returns null.
	 */
	public Integer getProgressForSelectiveUpload(String path){
		if(galleryFileUploadJobIntentService != null){
			return galleryFileUploadJobIntentService.getProgressForPath(path);
		}else{
			doBindService();
			return null;
		}
		
	}
	
	/**
	 * With a service present, it removes the file's row through Utility.deleteFileDataForDelete,
	 * deletes its queued-upload row, forces the loader to reload, and only then cancels the
	 * running upload. queueloader must exist by this point. Without a service it logs and calls
	 * doBindService.
	 */
	public void stopUploading(String absPath, String fileNameToStop, String destPath){
		
		if(galleryFileUploadJobIntentService !=null){
			
			Utility.deleteFileDataForDelete(getActivity(), destPath, fileNameToStop, "0");
			removeFileFromUploadTable(fileNameToStop, destPath);
			queueloader.forceLoad();
			galleryFileUploadJobIntentService.cancelUploadingFile(absPath);
		}else{
			Log.e("at stop upload Service=", "null");
			doBindService();
		}
	}
	
	private void removeFileFromUploadTable(String fileName, String destPath){
        // Both values are quoted by sqlEscapeString, so a name like O'Neil.jpg becomes
        // 'O''Neil.jpg'. The name matches without regard to case through COLLATE NOCASE; the
        // destination path must match exactly. Failures are printed and ignored.
        final String SELECT_UPLOAD_CONDITION = "uploadfilename = "
                + DatabaseUtils.sqlEscapeString(fileName)
				+ " COLLATE NOCASE AND uploaddestpath = "
				+ DatabaseUtils.sqlEscapeString(destPath);
		try{
			getActivity().getContentResolver().delete(MyIBackupProvider.selectiveUploadInfoUri, SELECT_UPLOAD_CONDITION, null);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Only clears the bound flag.
	 */
	void doUnbindService() {
		if (mIsBound) {
			mIsBound = false;
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();

		dummyView.setVisibility(View.GONE);

		Utility.isMyServiceRunning(getActivity().getApplicationContext(),
				"com.dordero.android.ibackup.offline.OfflineService");

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mProgressReciever,
				new IntentFilter("com.dordero.android.ibackup.upload.MyUploadQueue"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mProgressRecieverSync,
				new IntentFilter("com.dordero.android.ibackup.upload.SyncUploadTabActivity"));
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mSelectiveProgressReciever,
				new IntentFilter("com.dordero.android.ibackup.upload.selectiveprogressreceiver"));
		// The first resume after creation skips the reload. Later resumes restart loader 0,
		// provided a loader exists, so the listing reflects changes made elsewhere.
		if(!isActivityFreshlyStarted){
			if (queueloader != null) {
				refreshLoader("", 0);
			}
			
		}else{
			isActivityFreshlyStarted = false;
		}

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The device id and model name identify this phone's own backup folder;
        // fullpath_forWelcomeScreen joins them as model_id.
        strDeviceID = Utility.getDeviceID(getActivity().getApplicationContext());
        strDeviceName = Build.MODEL;

        oView = inflater.inflate(R.layout.filelist,  container, false);

        fullpath_forWelcomeScreen = strDeviceName + "_" + strDeviceID;
        getActivity().invalidateOptionsMenu();

        // The starting folder and mode come from the activity's intent extras: drivepath,
        // drivename, category, isFromSignup and showAutoUploadDailog.
        Bundle intentObject = getActivity().getIntent().getExtras();
        if(intentObject != null) {
            strSelectedDrivePath = intentObject.getString("drivepath");
            strSelectedDriveName = intentObject.getString("drivename");
            isFromSearch = intentObject.getString("category");
            isFromSignup = intentObject.getBoolean("isFromSignup");
            ShowAutocameraDialog = intentObject.getBoolean("showAutoUploadDailog");
        }
        if(isFromSearch != null && isFromSearch.equals("welcome")){
         welcomeitemname = strSelectedDriveName;
         welcomeitempath = strSelectedDrivePath;
        }
        // A missing or empty path becomes "/"; pathToDisplay is only seeded when a real path was
        // passed.
        if( strSelectedDrivePath != null && !strSelectedDrivePath.equalsIgnoreCase("")) {
            pathToDisplay = strSelectedDrivePath;
        }else{
            strSelectedDrivePath = "/";
        }
        // strSearchRoot and strRootPhotoPath keep the starting path, for onback and for the
        // empty-photos text.
        strSearchRoot = strSelectedDrivePath;

        if(strSelectedDriveName != null && !strSelectedDriveName.equalsIgnoreCase(""))
        {
        }else {
            strSelectedDriveName = "IBackup";
        }
        strRootPhotoPath = strSelectedDrivePath;

        recyclerView = (RecyclerView) oView.findViewById(R.id.mylistview);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        filePathView = (TextView) oView.findViewById(R.id.filepath);
        filePathView.setSelected(true);
        restore_bottom_layout = (LinearLayout) oView.findViewById(R.id.id_bottom_bar);
        cancel_restore_bottom_layout = (LinearLayout) oView.findViewById(R.id.bottom_progress_bar);

        dummyView  = (ImageView) oView.findViewById(R.id.dummyview);
        dummyView .setVisibility(View.GONE);

        but_restore = (Button)oView.findViewById(R.id.id_restore);
        but_restore.setTransformationMethod(null);

        but_select_all = (Button)oView.findViewById(R.id.id_selectall);
        but_select_all.setTransformationMethod(null);

        img_cancel_restore = (ImageView)oView.findViewById(R.id.id_download_cancel);

        getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

        swipeView = (SwipeRefreshLayout) oView.findViewById(R.id.swipe_container);
        swipeView.setOnRefreshListener(this);
        swipeView.setColorSchemeColors(Color.parseColor("#f05d5a"), Color.parseColor("#ecb24e"),
                Color.parseColor("#0086cb"), Color.parseColor("#a685b4"));


        // The cancel-restore bar is visible while any download is still queued.
        if(Utility.getAllFilesForDownload_count(act,"0") > 0) {
            cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
        }else
        {
            cancel_restore_bottom_layout.setVisibility(View.GONE);
        }

        img_cancel_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel icon opens dialog 22, which handles cancelling the running restore.
                showDialog(22);
            }
        });

        // The button's label decides its job. "Paste" and "Move" are compared as literal English
        // text, while handleCasesBeforeCopyOrMove sets them from string resources, so those
        // resources must render exactly that. Any other label toggles select-all.
        but_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(but_select_all.getText().equals("Paste")) {
                     // Inside a device folder, the photos, other files, videos, music and apps
                     // folders cannot be a paste target, so the paste is refused with a toast.
                     if(isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos") || strSelectedDriveName.equalsIgnoreCase("other files") || strSelectedDriveName.equalsIgnoreCase("videos") || strSelectedDriveName.equalsIgnoreCase("music") || strSelectedDriveName.equalsIgnoreCase("apps"))){
                         Toast.makeText(getActivity().getApplicationContext(),R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
                     }else {
                         copy_paste();
                         isMove = false;
                     }
                }
                else if(but_select_all.getText().equals("Move"))
                {
                    if(isPhoneFolder && (strSelectedDriveName.equalsIgnoreCase("photos") || strSelectedDriveName.equalsIgnoreCase("other files") || strSelectedDriveName.equalsIgnoreCase("videos") || strSelectedDriveName.equalsIgnoreCase("music") || strSelectedDriveName.equalsIgnoreCase("apps"))){
                        Toast.makeText(getActivity().getApplicationContext(),R.string.ERROR_PASTE_DEVICE_FOLDER, Toast.LENGTH_SHORT).show();
                    }else {
                        move_paste();
                        isMove = false;
                    }
                }else {
                    Cursor cursor;
                    cursor = fileListAdapterNew.getCursor();

                    // If every row is already selected, the selection and folder count are
                    // cleared. findViewById returns only the first checkbox view, so
                    // notifyDataSetChanged below redraws the others.
                    if (fileListAdapterNew.getItemCount() == fileListAdapterNew.checkBoxMap.size()) {

                        fileListAdapterNew.checkBoxMap.clear();
                        CheckBox cb = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);
                        cb.setChecked(false);
                        resfolderCount = 0;
                        but_select_all.setText(R.string.restore_select_all);
                    } else {
                        // Walks the whole cursor and adds each row the user has permission for;
                        // rows already in the map are put again with fresh values.
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                hasPermissions = true;
                                final HashMap<String, String> map = new HashMap<String, String>();
                                String strfilename = cursor.getString(cursor.getColumnIndex("filename"));
                                String strfiletype = cursor.getString(cursor.getColumnIndex("filetype"));
                                @SuppressWarnings("unused")
                                String strlastmodifieddate = cursor.getString(cursor
                                        .getColumnIndex("lastmodifieddate"));
                                String strthumb = cursor.getString(cursor.getColumnIndex("hasthumbnail"));
                                String fileVersion = cursor.getString(cursor.getColumnIndex("version"));

                                // The full path is built from the current folder: "/A" and "x.jpg"
                                // give "/A/x.jpg", while "/" and "x.jpg" give "/x.jpg".
                                final String strFullPath = strSelectedDrivePath.endsWith("/") ? strSelectedDrivePath
                                        + strfilename : strSelectedDrivePath + "/" + strfilename;

                                isphonefolder_selected = false;
                                CheckBox cb = (CheckBox) recyclerView.findViewById(R.id.id_checkBox);
                                try {
                                    fileDb = new DbFileInfo(getActivity().getApplicationContext());
                                    // On API 23 and later, a device folder itself needs the whole
                                    // Android permission set. A category folder directly inside a
                                    // device folder needs only its own group: Contacts, Calendar,
                                    // Call Logs, SMS, or storage for Photos, Videos, Other Files,
                                    // Apps and Music. Missing category permissions are queued and
                                    // the row is skipped; they are only checked here, not
                                    // requested.
                                    if (fileDb.isPhoneFolder(strFullPath)) {

                                        if (Build.VERSION.SDK_INT >= 23) {
                                            if (((FileListActivity) act).hasAndroidPermissions()) {
                                                if (fileDb.isMyPhoneFolder(strFullPath)) {
                                                    ismyphonefolder_selected = true;
                                                }
                                                isphonefolder_selected = true;

                                            } else {
                                                hasPermissions = false;
                                            }
                                        } else {
                                            if (fileDb.isMyPhoneFolder(strFullPath)) {
                                                ismyphonefolder_selected = true;
                                            }
                                            isphonefolder_selected = true;
                                        }
                                    } else if (fileDb.isPhoneFolder(strSelectedDrivePath)) {
                                        if(strFullPath.endsWith("Contacts")){
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                // marshmallow
                                                if (hasContactPermissionsForSelectAll()) {
                                                    ismyphonefolder_selected = true;
                                                    isphonefolder_selected = true;
                                                } else {
                                                    hasPermissions = false;
                                                    requiredPermissionList.add(Manifest.permission.READ_CONTACTS);

                                                    requiredPermissionList.add(Manifest.permission.WRITE_CONTACTS);
                                                }

                                            } else {
                                                // pre marshmallow

                                                ismyphonefolder_selected = true;
                                                isphonefolder_selected = true;
                                            }



                                        }else if(strFullPath.endsWith("Calendar")){
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                // marshmallow
                                                if (hasCalendarPermissionsForSelectAll()) {
                                                    ismyphonefolder_selected = true;
                                                    isphonefolder_selected = true;
                                                } else {
                                                    hasPermissions = false;
                                                    requiredPermissionList.add(Manifest.permission.READ_CALENDAR);
                                                    requiredPermissionList.add(Manifest.permission.WRITE_CALENDAR);
                                                }

                                            } else {
                                                // pre marshmallow

                                                ismyphonefolder_selected = true;
                                                isphonefolder_selected = true;
                                            }
                                        }else if(strFullPath.endsWith("Call Logs")){
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                // marshmallow
                                                if (hasCallLogsPermissionsForSelectAll()) {
                                                    ismyphonefolder_selected = true;
                                                    isphonefolder_selected = true;
                                                } else {
                                                    hasPermissions = false;
                                                    requiredPermissionList.add(Manifest.permission.READ_CALL_LOG);
                                                    requiredPermissionList.add(Manifest.permission.WRITE_CALL_LOG);
                                                }
                                            } else {
                                                // pre marshmallow
                                                ismyphonefolder_selected = true;
                                                isphonefolder_selected = true;
                                            }
                                        }else if(strFullPath.endsWith("SMS")){
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                // marshmallow
                                                if (hasSmsPermissionsForSelectAll()) {
                                                    ismyphonefolder_selected = true;
                                                    isphonefolder_selected = true;
                                                } else {
                                                    hasPermissions = false;
                                                    requiredPermissionList.add(Manifest.permission.READ_SMS);
                                                }

                                            } else {
                                                // pre marshmallow
                                                ismyphonefolder_selected = true;
                                                isphonefolder_selected = true;
                                            }
                                        }else if(strFullPath.endsWith("Photos") || strFullPath.endsWith("Videos")|| strFullPath.endsWith("Other Files")|| strFullPath.endsWith("Apps")|| strFullPath.endsWith("Music")){
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                // marshmallow
                                                if (hasStoragePermissionsForSelectAll()) {
                                                    ismyphonefolder_selected = true;
                                                    isphonefolder_selected = true;
                                                } else {
                                                    hasPermissions = false;
                                                    requiredPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                                                    requiredPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                                                }

                                            } else {
                                                // pre marshmallow
                                                ismyphonefolder_selected = true;
                                                isphonefolder_selected = true;
                                            }
                                        }
                                    }
                                }catch (Exception e){

                                }


                                // A DbFileInfo failure is swallowed, so the row is still added if
                                // hasPermissions stayed true. Filetype "0" marks a folder, which
                                // also raises resfolderCount and clears is_only_files_selected.
                                if (strfiletype.equals("0") && hasPermissions) {
                                    Log.e("filefragment" , "filetype  = folder");

                                    map.put("filetype", "folder");
                                    map.put("filethumb", strthumb);
                                    map.put("filename", strfilename);
                                    map.put("fileversion", fileVersion);

                                    fileListAdapterNew.checkBoxMap.put(strFullPath, map,isphonefolder_selected);


                                    resfolderCount = resfolderCount + 1;
                                    if(is_only_files_selected){
                                        is_only_files_selected = false;
                                    }
                                } else if (hasPermissions) {
                                    map.put("filetype", "file");
                                    map.put("filethumb", strthumb);
                                    map.put("filename", strfilename);
                                    map.put("fileversion", fileVersion);


                                    fileListAdapterNew.checkBoxMap.put(strFullPath, map,isphonefolder_selected);
                                }
                                if(hasPermissions) {
                                    cb.setChecked(true);
                                }
                            } while (cursor.moveToNext());
                        }

                        // All queued permissions are requested in one batch with code 221. The
                        // answer goes to callSelectAll, which selects the category folders that
                        // were unlocked.
                        if (requiredPermissionList.size() > 0) {
                            requestPermissions(requiredPermissionList.toArray(new String[requiredPermissionList.size()]), 221);
                        }
                    }

                    // The label shows Deselect all only when the map holds as many entries as the
                    // adapter has rows.
                    if (fileListAdapterNew.getItemCount() == fileListAdapterNew.checkBoxMap.size()) {
                        but_select_all.setText(R.string.restore_deselect_all);
                    } else {
                        but_select_all.setText(R.string.restore_select_all);
                    }
                    if (oActionMode != null)
                        oActionMode.invalidate();


                    fileListAdapterNew.notifyDataSetChanged();
                }
            }
        });

        but_restore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // During copy or move this button reads "Cancel" and leaves paste mode.
                    // Otherwise it restores the selection; on API 23 and later only once storage
                    // access is granted. If access is missing, the request uses code 226 and
                    // onRequestPermissionsResult starts the restore after a grant.
                    if(but_restore.getText().equals("Cancel")){
                       handleCasesAfterCopyOrMove();
                 }else {
                        if (act instanceof FileListActivity) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                // marshmallow
                                if (hasStoragePermissionsForRestore()) {
                                    restoreAllFilesAndFolder();
                                }
                            } else {
                                // pre marshmallow
                                restoreAllFilesAndFolder();
                            }
                        }
                        // The action mode ends whether or not the restore started.
                        if (oActionMode != null)
                            oActionMode.finish();
                    }
                }
            });

        actionBar = ((AppCompatActivity)act).getSupportActionBar();

        textMiddle = (TextView) oView.findViewById(R.id.empty);
        textNoFile = (TextView) oView.findViewById(R.id.no_files);
        titleProgressBar = (ProgressBar) oView.findViewById(R.id.title_progress_bar);

        // The loading state stays until onLoadFinished replaces it.
        textMiddle.setText("Loading...");
        textMiddle.setVisibility(View.VISIBLE);
        textNoFile.setVisibility(View.GONE);

        // A fresh sign-up shows dialog 1, the same dialog showProgressForRenameTask uses for
        // progress.
        if(Boolean.TRUE.equals(isFromSignup)){
            showDialog(1);
        }

        titleProgressBar.setVisibility(View.VISIBLE);

        // The path line is hidden at the top level.
        if (strSelectedDrivePath.equals("/") || strSelectedDrivePath.equals("")) {
            filePathView.setVisibility(View.GONE);
        } else {
            filePathView.setVisibility(View.VISIBLE);
            filePathView.setText(strSelectedDrivePath);
        }

        if(strSelectedDriveName.equals(""))
        {
            actionBar.setTitle(R.string.app_name);
        }else{
            try{
                // A drive name containing this device's id is this phone's backup; if it also
                // contains the model name, it becomes "My Phone Backup" and isMyPhone is set.
                // getDriveNameFromDeviceList then returns the listed name or, when none matches,
                // the URL-decoded input. An exception leaves the title unset.
                if(strSelectedDriveName.indexOf(strDeviceID) != -1){
                    if(strSelectedDriveName.indexOf(strDeviceName) != -1){
                        strSelectedDriveName = "My Phone Backup";
                        isMyPhone = true;
                    }
                    strSelectedDriveName = getDriveNameFromDeviceList(strSelectedDriveName);
                }
                actionBar.setTitle(strSelectedDriveName);
            }catch(Exception e){

            }
        }



        // The adapter starts without a cursor; onLoadFinished supplies one.
        fileListAdapterNew = new FileListAdapter_new(getActivity(), null, tinyImageFetcher,this);
        recyclerView.setAdapter(fileListAdapterNew);

        if (listener == null) {
            listener = new ScrollListenerForRecyclerView();
        }
    recyclerView.setOnScrollListener(listener);


        // Loader id 1 is started only after strSelectedDrivePath is final, because onCreateLoader
        // builds its query from that field.
        getActivity().getSupportLoaderManager().initLoader(1, null, this);
        countView = (TextView)oView.findViewById(R.id.id_count);
        countView.setVisibility(View.GONE);
        // For search and shortcut entry, the last breadcrumb segment is dropped first because
        // goToFilesScreen appends the folder name again: "/A/B" becomes "/A" here, then "/A/B"
        // again.
        if(isFromSearch != null && (isFromSearch.equalsIgnoreCase("search")|| isFromSearch.equalsIgnoreCase("shortcut"))){
            pathToDisplay = pathToDisplay.substring(0, pathToDisplay.lastIndexOf("/"));
            goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
        }
        if(isFromSearch != null && isFromSearch.equalsIgnoreCase("welcome")){
            // The welcome entry opens the stored welcome item and forces the title "My Device
            // Backup". The breadcrumb gets that label appended unless the screen is returning
            // through back.
            goToFilesScreen(welcomeitemname, welcomeitempath);
            actionBar.setTitle("My Device Backup");
            if(strSelectedDrivePath.equals("/") || strSelectedDrivePath.equals("")){
                filePathView.setVisibility(View.GONE);
            } else{
                if(!fromBack) {
                    pathToDisplay = pathToDisplay + "/" + "My Device Backup";
                }
                filePathView.setVisibility(View.VISIBLE);
                filePathView.setText(pathToDisplay);
        }
        }
        // The auto camera-upload dialog 17 appears only when the intent asks for it, the user's
        // "Autocameraupload" setting is off, and "canshowdailog" has not yet been set in the main
        // preference file. The flag is stored before the dialog shows, which makes it a one-time
        // prompt.
        if(Boolean.TRUE.equals(ShowAutocameraDialog)){
            ShowAutocameraDialog = false;

            SharedPreferences prefs_accId  = getActivity().getSharedPreferences(Utility.getPreferenceNameWithUsername(getActivity().getApplicationContext()), Context.MODE_PRIVATE);
            if(!prefs_accId.getBoolean("Autocameraupload",false)) {
                SharedPreferences prefs_file = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
                if (!prefs_file.getBoolean("canshowdailog", false)) {
                    SharedPreferences.Editor editor = prefs_file.edit();
                    editor.putBoolean("canshowdailog", true);
                    editor.commit();
                    showDialog_forautoUpload(17);
                }
            }
        }
        // A pending refresh flag triggers one server refresh of this folder and is then cleared.
        if(Utility.getFilelistRefreshPref(getActivity())){
            refreshListing();
            Utility.setFilelistRefreshPref(getActivity(), false);
        }

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        return oView;
    }
    /**
     * Checks only, without requesting, because the select-all loop batches the requests itself.
     * The Sms, CallLogs, Calendar and Contact ForSelectAll variants work the same way on their own
     * permission groups.
     */
    private boolean hasStoragePermissionsForSelectAll() {
        ((FileListActivity) act).checkPermissions(storagePermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        hasStoragePermissions = permissionsRequiredToAsk == null;
        return hasStoragePermissions;
    }

    /**
     * Works like hasStoragePermissions but requests with code 226, so a grant leads straight to
     * restoreAllFilesAndFolder. After a never-ask-again denial of a storage permission, it opens
     * the settings dialog instead of asking.
     */
    public boolean hasStoragePermissionsForRestore() {
        ((FileListActivity) act).checkPermissions(storagePermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            if (Arrays.asList(permissionsRequiredToAsk).contains("android.permission.READ_EXTERNAL_STORAGE") || Arrays.asList(permissionsRequiredToAsk).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                hasStoragePermissions = false;
                if (neverAskAgainClickedForStorage) {
                    showneverAskAgainDialogForStorage();
                } else {
                    requestPermissions(permissionsRequiredToAsk, 226);
                }
            } else {
                requestPermissions(permissionsRequiredToAsk, 226);
            }
        } else {
            hasStoragePermissions = true;
        }

        return hasStoragePermissions;
    }

    /**
     * Used when a long press or item click hits a media category folder. Missing storage
     * permissions are requested with code 220, whose answer replays the pending click. Meanwhile
     * false is returned, so the caller does not select the item yet.
     */
    public boolean hasStoragePermissions() {
        ((FileListActivity) act).checkPermissions(storagePermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            if (Arrays.asList(permissionsRequiredToAsk).contains("android.permission.READ_EXTERNAL_STORAGE") || Arrays.asList(permissionsRequiredToAsk).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                hasStoragePermissions = false;
                if (neverAskAgainClickedForStorage) {
                    showneverAskAgainDialogForStorage();
                } else {
                    requestPermissions(permissionsRequiredToAsk, 220);
                }
            } else {
                requestPermissions(permissionsRequiredToAsk, 220);
            }
        } else {
            hasStoragePermissions = true;
        }
        return hasStoragePermissions;
    }

    private void showneverAskAgainDialogForStorage() {
        // The list starts empty, so the text is the rationale plus "Storage": toString gives
        // "[Storage]" and the brackets are removed. The button closes the dialog and opens this
        // app's system details screen.
        ArrayList<String> method_steps = new ArrayList<String>();

        if (!method_steps.contains("Storage")) {
            method_steps.add("Storage");
        }

        String str = method_steps.toString();
        str = str.replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + str);
        Button but_done = (Button) dialogForOpenSettings.findViewById(R.id.button);
        but_done.setText("Open Settings");
        but_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(act);
            }
        });

        dialogForOpenSettings.show();
    }

    private boolean hasSmsPermissionsForSelectAll() {
        ((FileListActivity) act).checkPermissions(smsPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        hasSmsPermissions = permissionsRequiredToAsk == null;
        return hasSmsPermissions;
    }

    private boolean hasCallLogsPermissionsForSelectAll() {
        ((FileListActivity) act).checkPermissions(callLogsPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        hasCallLogsPermissions = permissionsRequiredToAsk == null;
        return hasCallLogsPermissions;
    }

    private boolean hasCalendarPermissionsForSelectAll() {
        ((FileListActivity) act).checkPermissions(calendarPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        hasCalendarPermissions = permissionsRequiredToAsk == null;
        return hasCalendarPermissions;
    }

    /**
     * Missing contact permissions are requested with code 222, or the settings dialog opens after
     * a never-ask-again denial. The caller gets false until the answer replays the click.
     */
    public boolean hasContactPermissions() {
        ((FileListActivity) act).checkPermissions(contactsPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        if (permissionsRequiredToAsk != null) {
            hasContactPermissions = false;
            if (neverAskAgainClickedForContact) {
                showNeverAskAgainDialogForContact();
            } else {
                requestPermissions(permissionsRequiredToAsk, 222);
            }
        } else {
            hasContactPermissions = true;
        }
        return hasContactPermissions;
    }

    private void showNeverAskAgainDialogForContact() {
        // Names shown in the dialog: "Storage, Contact", in that order.
        ArrayList<String> method_steps = new ArrayList<String>();

        if (!method_steps.contains("Storage")) {
            method_steps.add("Storage");
        }
        if (!method_steps.contains("Contact")) {
            method_steps.add("Contact");
        }


        String str = method_steps.toString();
        str = str.replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + str);
        Button but_done = (Button) dialogForOpenSettings.findViewById(R.id.button);
        but_done.setText("Open Settings");
        but_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(act);
            }
        });

        dialogForOpenSettings.show();
    }

    public boolean hasContactPermissionsForSelectAll() {
        ((FileListActivity) act).checkPermissions(contactsPermissions);

        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();
        hasContactPermissions = permissionsRequiredToAsk == null;
        return hasContactPermissions;
    }

    /**
     * Same pattern for calendar access, using request code 223.
     */
    public boolean hasCalendarPermissions() {
        ((FileListActivity) act).checkPermissions(calendarPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            hasCalendarPermissions = false;
            if (neverAskAgainClickedForCalendar) {
                showNeverAskAgainDialogForCalendar();
            } else {
                requestPermissions(permissionsRequiredToAsk, 223);
            }
        } else {
            hasCalendarPermissions = true;
        }
        return hasCalendarPermissions;
    }

    private void showNeverAskAgainDialogForCalendar() {
        // Names shown in the dialog: "Calendar, Storage".
        ArrayList<String> method_steps = new ArrayList<String>();

        if (!method_steps.contains("Calendar")) {
            method_steps.add("Calendar");
        }
        if (!method_steps.contains("Storage")) {
            method_steps.add("Storage");
        }

        String str = method_steps.toString();
        str = str.replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + str);
        Button but_done = (Button) dialogForOpenSettings.findViewById(R.id.button);
        but_done.setText("Open Settings");
        but_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(act);
            }
        });

        dialogForOpenSettings.show();
    }

    /**
     * Same pattern for SMS with code 224. The never-ask-again branch is taken only when READ_SMS
     * is among the missing permissions.
     */
    public boolean hasSmsPermissions() {
        ((FileListActivity) act).checkPermissions(smsPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            if (Arrays.asList(permissionsRequiredToAsk).contains("android.permission.READ_SMS")) {
                hasSmsPermissions = false;
                if (neverAskAgainClickedForSms) {
                    showneverAskAgainDialogForSms();
                } else {
                    requestPermissions(permissionsRequiredToAsk, 224);
                }
            } else {
                requestPermissions(permissionsRequiredToAsk, 224);
            }
        } else {
            hasSmsPermissions = true;
        }
        return hasSmsPermissions;
    }

    private void showneverAskAgainDialogForSms() {
        // Names shown in the dialog: "Sms, Storage".
        ArrayList<String> method_steps = new ArrayList<String>();

        if (!method_steps.contains("Sms")) {
            method_steps.add("Sms");
        }
        if (!method_steps.contains("Storage")) {
            method_steps.add("Storage");
        }

        String str = method_steps.toString();
        str = str.replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + str);
        Button but_done = (Button) dialogForOpenSettings.findViewById(R.id.button);
        but_done.setText("Open Settings");
        but_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(act);
            }
        });

        dialogForOpenSettings.show();
    }

    /**
     * Call-log access with code 225. Here the never-ask-again branch depends on READ_PHONE_STATE
     * being among the missing permissions.
     */
    public boolean hasCallLogsPermissions() {
        ((FileListActivity) act).checkPermissions(callLogsPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            if (Arrays.asList(permissionsRequiredToAsk).contains("android.permission.READ_PHONE_STATE")) {
                hasCallLogsPermissions = false;
                if (neverAskAgainClickedForCallLogs) {
                    showneverAskAgainDialogForCallLogs();
                } else {
                    requestPermissions(permissionsRequiredToAsk, 225);
                }
            } else {
                requestPermissions(permissionsRequiredToAsk, 225);
            }
        } else {
            hasCallLogsPermissions = true;
        }
        return hasCallLogsPermissions;
    }

    private void showneverAskAgainDialogForCallLogs() {
        // Names shown in the dialog: "Call Logs, Storage".
        ArrayList<String> method_steps = new ArrayList<String>();

        if (!method_steps.contains("Call Logs")) {
            method_steps.add("Call Logs");
        }
        if (!method_steps.contains("Storage")) {
            method_steps.add("Storage");
        }

        String str = method_steps.toString();
        str = str.replace("[", "").replace("]", "");
        textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + str);
        Button but_done = (Button) dialogForOpenSettings.findViewById(R.id.button);
        but_done.setText("Open Settings");
        but_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogForOpenSettings.dismiss();
                Utility.startInstalledAppDetailsActivity(act);
            }
        });

        dialogForOpenSettings.show();
    }
    /**
     * Selects the long-pressed item. Its arguments are saved first and callOnLongItemClicked is
     * set, so a permission answer can replay the call. When no selection is active, it starts one
     * through getEditMode, which empties the selection, so the pressed item becomes its first
     * entry.
     */
    public void callOnLongItemClick(String filename, String filetype, String lmd, String fileThumb, String fileVersion, CheckBox checkBox) {
        this.filename = filename;
        this.filetype = filetype;
        this.lmd = lmd;
        this.fileThumb = fileThumb;
        this.fileVersion = fileVersion;
        this.checkBox = checkBox;
        final HashMap<String, String> map = new HashMap<>();
        this.callOnLongItemClicked = true;

        // While a copy or move destination is being picked, a long press does nothing.
        if ((pasteFrom.equalsIgnoreCase("copy")) || (pasteFrom.equalsIgnoreCase("move"))) {

        } else {

            if (oActionMode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // selection mode already active: add the item without a permission check
                String fileFullPath;
                if (strSelectedDrivePath.endsWith("/")) {
                    fileFullPath = strSelectedDrivePath + filename;
                } else {
                    fileFullPath = strSelectedDrivePath + "/" + filename;
                }

                // Both flags are set to true for any item on this path, device folder or not.
                ismyphonefolder_selected = true;
                isphonefolder_selected = true;

                if (filetype.equals("0")) {
                    Log.e("filefragment 1", "filetype  = folder");
                    map.put("filetype", "folder");
                    map.put("filethumb", fileThumb);
                    map.put("filename", filename);
                    map.put("fileversion", fileVersion);

                    fileListAdapterNew.checkBoxMap.put(fileFullPath, map, isphonefolder_selected);
                    resfolderCount++;

                    offline_menu_item.put(filename, "false");
                    if (is_only_files_selected == true) {
                        is_only_files_selected = false;
                    }
                } else {

                    map.put("filetype", "file");
                    map.put("filethumb", fileThumb);
                    map.put("filename", filename);
                    map.put("fileversion", fileVersion);

                    fileListAdapterNew.checkBoxMap.put(fileFullPath, map, isphonefolder_selected);
                    offline_menu_item.put(filename, "true");
                }

                checkBox.setChecked(true);
                if (fileListAdapterNew.getItemCount() == fileListAdapterNew.checkBoxMap.size()) {
                    but_select_all.setText(R.string.restore_deselect_all);
                }
                oActionMode.invalidate();
            } else {
                // Below API 23, a long press during an active selection is ignored.
                if (oActionMode != null) {
                    return;
                } else {

                    getEditMode();

                    String fileFullPath;
                    if (strSelectedDrivePath.endsWith("/")) {
                        fileFullPath = strSelectedDrivePath + filename;
                    } else {
                        fileFullPath = strSelectedDrivePath + "/" + filename;
                    }

                    ArrayList<FileInfo> mainlist;
                    mainlist = ArrayListContainer.getFilesWithThumb();
                    // Uses the same key formula as getThumbDetails: folder, name and last-modified
                    // value joined without separators and hashed with MD5. indexOf therefore finds
                    // the row getThumbDetails added, or returns -1.
                    String hashKeyForItem = MD5.md5(strSelectedDrivePath + filename + lmd);
                    FileInfo itemToSearch = new FileInfo(filename, strSelectedDrivePath, hashKeyForItem, "0");
                    itemPostion = (mainlist.indexOf(itemToSearch));

                    // Assigning through this writes the static field that all instances share.
                    this.isBackPressed = false;
                    isphonefolder_selected = false;
                    boolean canAddToList = false;
                    try {
                        fileDb = new DbFileInfo(getActivity().getApplicationContext());

                        // On API 23 and later, the matching permission check may start a request
                        // and return false. The item is then not selected now, and the request's
                        // answer replays this method. A DbFileInfo failure counts as allowed.
                        if (fileDb.isPhoneFolder(fileFullPath)) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                if (fileDb.isMyPhoneFolder(fileFullPath)) {
                                    ismyphonefolder_selected = true;
                                }
                                isphonefolder_selected = true;
                                canAddToList = true;
                            } else {
                                canAddToList = hasAndroidPermissions();
                                if (canAddToList) {
                                    if (fileDb.isMyPhoneFolder(fileFullPath)) {
                                        ismyphonefolder_selected = true;
                                    }
                                    isphonefolder_selected = true;
                                }

                            }

                        } else {
                            // Items that are neither device folders nor inside one, and other
                            // names inside a device folder, need no permission.
                            if (fileDb.isPhoneFolder(strSelectedDrivePath)) {
                                if (fileFullPath.endsWith("Contacts")) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        ismyphonefolder_selected = true;
                                        canAddToList = true;
                                        isphonefolder_selected = true;
                                    } else {
                                        canAddToList = hasContactPermissions();
                                        if (canAddToList) {
                                            ismyphonefolder_selected = true;
                                            isphonefolder_selected = true;
                                        }
                                    }
                                } else if (fileFullPath.endsWith("Calendar")) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        ismyphonefolder_selected = true;
                                        canAddToList = true;
                                        isphonefolder_selected = true;
                                    } else {
                                        canAddToList = hasCalendarPermissions();
                                        if (canAddToList) {
                                            ismyphonefolder_selected = true;
                                            isphonefolder_selected = true;
                                        }
                                    }
                                } else if (fileFullPath.endsWith("Call Logs")) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        ismyphonefolder_selected = true;
                                        canAddToList = true;
                                        isphonefolder_selected = true;
                                    } else {
                                        canAddToList = hasCallLogsPermissions();
                                        if (canAddToList) {
                                            ismyphonefolder_selected = true;
                                            isphonefolder_selected = true;
                                        }
                                    }
                                } else if (fileFullPath.endsWith("SMS")) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        ismyphonefolder_selected = true;
                                        canAddToList = true;
                                        isphonefolder_selected = true;
                                    } else {
                                        canAddToList = hasSmsPermissions();
                                        if (canAddToList) {
                                            ismyphonefolder_selected = true;
                                            isphonefolder_selected = true;
                                        }
                                    }
                                } else if (fileFullPath.endsWith("Photos") || fileFullPath.endsWith("Videos") || fileFullPath.endsWith("Other Files") || fileFullPath.endsWith("Apps") || fileFullPath.endsWith("Music")) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                        ismyphonefolder_selected = true;
                                        isphonefolder_selected = true;
                                        canAddToList = true;
                                    } else {
                                        canAddToList = hasStoragePermissions();
                                        if (canAddToList) {
                                            ismyphonefolder_selected = true;
                                            isphonefolder_selected = true;
                                        }
                                    }
                                }else {
                                    canAddToList = true;
                                }
                            } else {
                                canAddToList = true;
                            }

                        }
                    } catch (Exception e) {
                        canAddToList = true;
                    }

                    if (filetype.equals("0") && canAddToList) {
                        Log.e("filefragment 2", "filetype  = folder");
                        map.put("filetype", "folder");
                        map.put("filethumb", fileThumb);
                        map.put("filename", filename);
                        map.put("fileversion", fileVersion);

                        fileListAdapterNew.checkBoxMap.put(fileFullPath, map, isphonefolder_selected);
                        resfolderCount++;

                        offline_menu_item.put(filename, "false");
                        if (is_only_files_selected == true) {
                            is_only_files_selected = false;
                        }
                    } else {
                        if (canAddToList) {
                            map.put("filetype", "file");
                            map.put("filethumb", fileThumb);
                            map.put("filename", filename);
                            map.put("fileversion", fileVersion);

                            fileListAdapterNew.checkBoxMap.put(fileFullPath, map, isphonefolder_selected);
                            offline_menu_item.put(filename, "true");
                        }
                    }

                    // The row is checked only when it was added; the label switches once every row
                    // is selected.
                    if (canAddToList) {
                        checkBox.setChecked(true);

                    }
                    if (fileListAdapterNew.getItemCount() == fileListAdapterNew.checkBoxMap.size()) {
                        but_select_all.setText(R.string.restore_deselect_all);
                    }
                    oActionMode.invalidate();
                }
            }
        }

    }

    /**
     * Checks the whole Android permission set needed to select a device folder. Missing ones are
     * requested with code 227, unless a never-ask-again denial makes it open the settings dialog
     * instead.
     */
    public boolean hasAndroidPermissions() {
        ((FileListActivity) act).checkPermissions(requestAndroidPermissions);
        permissionsRequiredToAsk = ((FileListActivity) act).getRequiredPermissions();

        if (permissionsRequiredToAsk != null) {
            hasAndroidPermissions = false;
            if (neverAskAgainClickedForAndroid) {
                showNeverAskAgainDialogForAndroid();
            } else {
                requestPermissions(permissionsRequiredToAsk, 227);
            }
        } else {
            hasAndroidPermissions = true;
        }

        return hasAndroidPermissions;
    }

	
	private void showNeverAskAgainDialogForAndroid()
	{
		// The list is fresh, so every check passes and the text names "Phone, Call Logs, Sms,
		// Calendar, Storage, Contact".
		ArrayList<String> listPermission = new ArrayList<String>();
		if(!listPermission.contains("Phone"))
			listPermission.add("Phone");
		if(!listPermission.contains("Call Logs"))
			listPermission.add("Call Logs");
		if(!listPermission.contains("Sms"))
			listPermission.add("Sms");
		if(!listPermission.contains("Calendar"))
			listPermission.add("Calendar");
		if(!listPermission.contains("Storage"))
			listPermission.add("Storage");
		if(!listPermission.contains("Contact"))
			listPermission.add("Contact");

		String listPermissionGroup= listPermission.toString().replace("[", "").replace("]", "");
		textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale)+" "+listPermissionGroup);
		Button button = (Button) dialogForOpenSettings.findViewById(R.id.button);
		button.setText("Open Settings");
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogForOpenSettings.dismiss();
				Utility.startInstalledAppDetailsActivity(act);
			}
		});

		/*Show Dialog*/
		dialogForOpenSettings.show();
	}
	
	
	
	/**
	 * Runs on GetQuotaTask's worker thread. It posts the sync account's user name, password and,
	 * when stored, the decrypted private key to the account-quota endpoint of the stored sync
	 * server, then parses the XML reply. On SUCCESS it stores totalquota, usedquota and filecount
	 * in the main preference file, but only when totalquota is present, and returns "SUCCESS". An
	 * invalid server address starts a background lookup and returns null; other failures return
	 * the parser's message or a fixed text for the exception type.
	 */
	private String getAccQuota() {
		String result = null;
		OutputStream oStream = null;
		InputStream inputStream = null;
		
		
		SharedPreferences prefs = getActivity().getSharedPreferences("IBackupPrefFile", 0);
		 String idrivesync_username = prefs.getString("idrivesync_username", "");
		 String idrivesync_password = prefs.getString("idrivesync_password", "");
		 String idrivesync_server_address = prefs.getString("idrive_sync_server_address", "");
		 String pvtKey = prefs.getString("encpassword", "");
		 
		 
		 // The stored key is kept encrypted and is decrypted only for this request.
		 if (pvtKey != null && ! pvtKey.equalsIgnoreCase("")) { 
			 pvtKey  = Utility.getDecryptedPvtKey(getActivity(),pvtKey);
			 }

		String baseURL = "https://" + idrivesync_server_address
				+ "/sc/evs/getAccountQuota";

		try {
			inputStream = OpenHttpConnectionForServerAddressForQuota(baseURL, idrivesync_username,
					idrivesync_password,pvtKey);
			oStream = new ByteArrayOutputStream();
			// The whole body is copied into memory in 8 KB steps until read returns -1.
			byte[] buffer = new byte[8192];

			int bytesRead = 0;

			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				oStream.write(buffer, 0, bytesRead);
			}
			/**
			 * An empty response means the server is not responding.
			 * */
			byte[] byteResponse = ((ByteArrayOutputStream) oStream)
			.toByteArray();
			String sResonse = new String(byteResponse, "UTF-8");
			if (sResonse.trim().equals("")){
				result = "Server not responding";
				return result;
			}


			XMLParser parser = new XMLParser(8, getActivity());
			parser.parseDocument(sResonse);
			String successMessage = parser.getResponse();
			// On success only the first record of the parsed list is used.
			if (successMessage.equalsIgnoreCase("SUCCESS"))
			{
				ArrayList<Hashtable<String, String>> arrOfHash = parser.getTotalList();
				if(arrOfHash != null && arrOfHash.size() > 0) {
					Hashtable<String, String> accDetails = arrOfHash.get(0);

					String strTotalQuota = accDetails.get("totalquota");
					String strUsedQuota = accDetails.get("usedquota");
					String strFileCount=accDetails.get("filecount");

					if(strTotalQuota != null)
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("synctotalquota", strTotalQuota);
						editor.putString("syncusedquota", strUsedQuota);
						editor.putString("syncfilecount", strFileCount);
						editor.commit();
					}
				}
				result = "SUCCESS";
			} 
			else {
				if(successMessage.indexOf("INVALID SERVER ADDRESS") != -1){
					getServerThreadCall();
				}
				else
				{
					result = parser.getErrorMessage();
				}
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so it has to be caught before
			// the IOException branch to keep its own message.
			result = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			result = "No Internet Connection";
		} catch (Exception e) {
			result = "Operation failed.Try again.";
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (oStream != null)
					oStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}



	/**
	 * 
	 * @param baseURL
	 * @param userName
	 * @param password
	 * @param pvtKey
	 * @return
	 * @throws IOException
	 */
	private InputStream OpenHttpConnectionForServerAddressForQuota(String baseURL, String userName,
			String password , String pvtKey) throws IOException {

		// Opens the POST for the quota request and returns the response stream, unwrapped from
		// gzip when the server compressed it. A null key is treated as "", which leaves the pvtkey
		// field out of the body.
		if(pvtKey == null)
			pvtKey = "";

		InputStream in = null;
		URL url = null;
		HttpsURLConnection httpConnection = null;
		DataOutputStream dataOutputStream = null;
		String userNameNPassword = null;
		try {

			// Each value is URL-encoded as UTF-8, so user "a b" and password "p&q" give
			// "uid=a+b&pwd=p%26q".
			userNameNPassword = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="
			+ URLEncoder.encode(password, "UTF-8");

			if(!pvtKey.equals("")){
				userNameNPassword += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}

			url = new URL(baseURL);
			httpConnection = (HttpsURLConnection) url.openConnection();

			try {
				// The TLS socket factory comes from Utility's certificate setup; each of its four
				// failure types is raised as an IOException.
				httpConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			}

			httpConnection.setRequestMethod("POST");
			// gzip is requested, and the stream is only wrapped when the server reports gzip
			// content encoding.
			httpConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpConnection.setUseCaches(false);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);

			// Write the POST body
			dataOutputStream = new DataOutputStream(httpConnection.getOutputStream());
			// writeBytes keeps only the low byte of each char. That is enough here because
			// URLEncoder output is ASCII.
			dataOutputStream.writeBytes(userNameNPassword);
			dataOutputStream.flush();
			dataOutputStream.close();

			in = httpConnection.getInputStream();

			String contentEncoding = null;
			contentEncoding = httpConnection.getContentEncoding();
			if (contentEncoding != null) {
				if (contentEncoding.equalsIgnoreCase("gzip")) {
					in =  new GZIPInputStream(in);
				}
			}
		} catch (ClientProtocolException e) {
			// Every IOException raised inside this block, including the certificate ones, leaves
			// with the message "No Internet Connection"; getAccQuota maps any IOException to that
			// text anyway.
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}

	/**
	 * Reads the result through getQuotaTask. On SUCCESS, the stored quota strings replace the
	 * fields (falling back to the current values), are formatted for display and compared as
	 * numbers. Credential and account errors wipe local data and ask for valid credentials, an
	 * invalid server address starts a server lookup, and maintenance shows a toast. A null result
	 * does nothing.
	 */
	public void onQuotaTaskCompleted() {
		// gets called after the account quota task is completed
		String result = getQuotaTask.getResult();
		if (result != null
				&& (result.equalsIgnoreCase("SUCCESS"))) {
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"IBackupPrefFile", 0);
			totalQuota = (String) prefs.getString("synctotalquota",
					totalQuota);

			usedQuota = (String) prefs.getString(
					"syncusedquota", usedQuota);
			totalspace = getFileSize(totalQuota);

			usedspace = getFileSize(usedQuota);
			// Example: with total 5368709120 and used 5368709120, used < total fails, so
			// ForFullQuota runs. When totalQuotaWhenQuotaExceeded is stored, the check instead
			// asks whether the total has grown beyond that saved value; if it has not,
			// ForFullQuota runs.
			Double totalquota = Double.parseDouble(totalQuota);
			Double usedquota = Double.parseDouble(usedQuota);
			/*
			 * Ask for a quota upgrade when the used quota has reached
			 * the total quota.
			 */
			if (prefs.contains("totalQuotaWhenQuotaExceeded")) {
				// quota was already exceeded before
				if (!(Double.parseDouble(prefs.getString(
						"totalQuotaWhenQuotaExceeded", usedQuota)) < totalquota))
					ForFullQuota();

			} else if (!(usedquota < totalquota)) {// quota is full
				ForFullQuota();

			}
		} else if (result != null) {
			// Credential failures are recognised by text: any result containing "invalid username
			// or password" in any case, or exactly INVALID PASSWORD or INVALID USER.
			if ((result.toLowerCase().indexOf(
							"invalid username or password") != -1)
							|| (result.equalsIgnoreCase("INVALID PASSWORD")) || (result
									.equalsIgnoreCase("INVALID USER"))) {
				Utility.deleteAlldata(getActivity());
				Toast.makeText(
						getActivity(),
						"Enter a valid username/email or password to access your account",
						Toast.LENGTH_SHORT).show();
			}

			else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity());
				Toast.makeText(
						getActivity(),
						"Enter a valid username/email or password to access your account",
						Toast.LENGTH_SHORT).show();

			}
			else if(result.indexOf("INVALID SERVER ADDRESS") != -1){
				getServerThreadCall();
			}

			else if(result.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

			}

			else if(result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_not_yet_configured));	
			}

			else if((result).indexOf("Your account is temporarily unavailable") != -1) {
				Utility.showToast(getActivity(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}
		}
	}

	/**
	 * Formats a byte count with two decimals rounded half up, using strict thresholds. 1610612736
	 * gives "1.5 GB", while exactly 1073741824 is not above the GB limit and gives "1024.0 MB".
	 * doubleValue drops trailing zeros, so 1.50 prints as 1.5. An unparsable value counts as 0 and
	 * gives "0.0 KB".
	 */
	private String getFileSize(String quota) {
		double sQuota = 0.0;
		String quotavalue = null;

		try {
			sQuota = Double.valueOf(quota).doubleValue();
		} catch (Exception e) {
		}
		if (sQuota > 1073741824.0) {
			double sDouble = (((double) sQuota) / (1073741824.0));
			quotavalue = (new BigDecimal(sDouble).setScale(2,
					BigDecimal.ROUND_HALF_UP)).doubleValue()
					+ " GB";
		} else if (sQuota > 1048576.0) {
			double sDouble = (((double) sQuota) / (1048576.0));
			quotavalue = (new BigDecimal(sDouble).setScale(2,
					BigDecimal.ROUND_HALF_UP)).doubleValue()
					+ " MB";
		} else {
			double sDouble = (((double) sQuota) / (1024.0));
			quotavalue = (new BigDecimal(sDouble).setScale(2,
					BigDecimal.ROUND_HALF_UP)).doubleValue()
					+ " KB";
		}
		return quotavalue;
	}

	/**
	 * For Quota Full
	 */
	private void ForFullQuota() {
		// Utility.isAccountUpgraded receives the used and total quota strings. If it reports no
		// upgrade, dialog 23 is shown under the "upgrade" tag; otherwise the sync-quota-full flag
		// is stored as "false".
		boolean isUpgraded = Utility.isAccountUpgraded(getActivity(), usedQuota,
				totalQuota);
		if (!isUpgraded) {
			showUpgradeDialog(23);
		} else {
			SharedPreferences prefs = getActivity().getSharedPreferences("IBackupPrefFile", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("issyncquotafull", "false");
			editor.commit();
		}
	}


	/**
	 * Runs before onCreate and stores the activity, the listener cast and the application context
	 * that later code uses. A host that does not implement OnItemSelectedListener fails here with
	 * a ClassCastException naming it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {

			act=activity;
			mListener = (OnItemSelectedListener) activity;
			context = activity.getApplicationContext();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}

	}
	
	/**
	 * Handles a tap on a row. Outside selection mode, a folder opens through goToFilesScreen when
	 * the device is online, and a file goes to the listener with its thumbnail-list position. In
	 * selection mode the tap toggles the row: a selected row is removed, otherwise it is added
	 * after the same permission checks as a long press. The arguments are saved and
	 * callItemListClicked is set so a permission answer can replay the tap.
	 */
	public void callItemListClicking(String filenames,String filetypes,String lmds,String fileThumbs,String fileVersions,CheckBox checkBoxs){
		
		filename=filenames;
		filetype=filetypes;
		lmd=lmds;
		fileThumb=fileThumbs;
		fileVersion=fileVersions;
		checkBox=checkBoxs;
		HashMap<String, String> map = new HashMap<>();
		callItemListClicked=true;
		
		String fName = strSelectedDrivePath.endsWith("/")?strSelectedDrivePath+ filename : strSelectedDrivePath + "/" + filename;
		SharedPreferences pref = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		// The "isbackup" preference decides whether opening a device folder here first clears the
		// detail pane.
		Boolean isbackup = pref.getBoolean("isbackup", false);
		isBackPressed = false;

		if(fileListAdapterNew.getMode()==Constants.NON_EDIT_MODE){
			if(filetype.equals("0")){
				fromBack=false;
				if(!isbackup){
					fileDb = new DbFileInfo(getActivity().getApplicationContext());
					Boolean isPhoneFolder = fileDb.isMyPhoneFolder(fName);
					if(isPhoneFolder){
						// When a detail pane is present, it is replaced by a BrandingFragment so
						// it does not keep showing the previous item.
						if(getActivity().getFragmentManager().findFragmentById((int)R.id.id_detailfragment)!=null){
							Fragment blankFrag = new BrandingFragment();
							getFragmentManager().beginTransaction().replace(R.id.id_detailfragment, blankFrag).commit(); 
						}

						if (Utility.isOnline(getActivity().getApplicationContext())) {
							goToFilesScreen(filename,fName);
						}else{
							Toast.makeText(getActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
						}

					}else{
						if (Utility.isOnline(getActivity().getApplicationContext())) {
							goToFilesScreen(filename,fName);
						}else{
							Toast.makeText(getActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
						}

					}
				}else{
					if (Utility.isOnline(getActivity().getApplicationContext())) {
						goToFilesScreen(filename,fName);
					}else{
						Toast.makeText(getActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
					}
				}
				
			}else{
				
				String ext=filename.substring(filename.lastIndexOf(".") + 1);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				mime.getMimeTypeFromExtension(ext);
				ArrayList<FileInfo> files = ArrayListContainer.getFilesWithThumb();
				// The key must match getThumbDetails: folder, name and last-modified value
				// concatenated and hashed with MD5. s is -1 when no thumbnail row matches.
				String mkey=strSelectedDrivePath;
				mkey+=filename;
				mkey+=lmd;

				String id = MD5.md5(mkey);
				FileInfo fTmp = new FileInfo(filename,strSelectedDrivePath,id,"0");
				int s = files.indexOf(fTmp);
				mListener.onItemSelected(s, filename,fName,lmd,strSelectedDrivePath);

			}

		}else{
			isphonefolder_selected=false;
			// For an item already selected, the device-folder flag is computed again and passed to
			// remove together with the path.
			if(fileListAdapterNew.checkBoxMap.containsKey(fName)){//clearing.//
				try{
					fileDb = new DbFileInfo(getActivity().getApplicationContext());
					Boolean isPhoneFolder = fileDb.isPhoneFolder(fName);
					if(isPhoneFolder){
						Boolean isMyPhoneFolder = fileDb.isMyPhoneFolder(fName);
						if(isMyPhoneFolder){
							ismyphonefolder_selected=false;
						}
						isphonefolder_selected=true;
					}else{
						
						Boolean isPhoneFolder1 = fileDb.isPhoneFolder(strSelectedDrivePath);
						if(isPhoneFolder1){

							if(fName.endsWith( "Contacts" ) || 
									fName.endsWith( "Photos" )  ||
									fName.endsWith( "Videos" )  ||
									fName.endsWith( "Calendar" )  ||
									fName.endsWith( "Call Logs" )  ||
									fName.endsWith( "Other Files" )  ||
									fName.endsWith( "SMS" )  ||
									fName.endsWith( "Apps" )  ||
									fName.endsWith( "Music" ) )
							{
								isphonefolder_selected=true;
								ismyphonefolder_selected=true;
							}
						}

					}
				}catch (Exception e) {
				}

				checkBox.setChecked(false);
				fileListAdapterNew.checkBoxMap.remove(fName,isphonefolder_selected);
				but_select_all.setText(R.string.restore_select_all);

				// The folder count drops on a deselect but not below zero. is_only_files_selected
				// becomes true once no "false" value is left in offline_menu_item.
				if(resfolderCount!=0){
					resfolderCount--;
				}
				offline_menu_item.remove(filename);
				is_only_files_selected = !offline_menu_item.containsValue("false");

			}else{

				// false when the permission needed for the selected phone folder is missing
				Boolean isphone=true;

				try{
					fileDb = new DbFileInfo(getActivity().getApplicationContext());
					Boolean isPhoneFolder = fileDb.isPhoneFolder(fName);
					if(isPhoneFolder){
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (hasAndroidPermissions()) {
								Boolean isMyPhoneFolder = fileDb.isMyPhoneFolder(fName);
								if(isMyPhoneFolder){
									ismyphonefolder_selected=true;
								}
								isphonefolder_selected=true;

							}else {
								isphone=false;
							}
						}else{
							Boolean isMyPhoneFolder = fileDb.isMyPhoneFolder(fName);
							if(isMyPhoneFolder){
								ismyphonefolder_selected=true;
							}
							isphonefolder_selected=true;
						}

					}else{

						Boolean isPhoneFolder1 = fileDb.isPhoneFolder(strSelectedDrivePath);

						if(isPhoneFolder1){
							if(fName.endsWith( "Contacts" ))
							{
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (hasContactPermissions()) {
										isphonefolder_selected=true;
										ismyphonefolder_selected=true;
									}else{
										isphone=false;
									}
								}else{
									ismyphonefolder_selected=true;
									isphonefolder_selected=true;
								}

							}else if(fName.endsWith( "Calendar" )){

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (hasCalendarPermissions()) {
										isphonefolder_selected=true;
										ismyphonefolder_selected=true;
									}else{
										isphone=false;
									}
								}else{
									ismyphonefolder_selected=true;
									isphonefolder_selected=true;
								}

							}else if(fName.endsWith( "Call Logs" )){
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (hasCallLogsPermissions()) {
										isphonefolder_selected=true;
										ismyphonefolder_selected=true;
									}else{
										isphone=false;
									}
								}else{
									ismyphonefolder_selected=true;
									isphonefolder_selected=true;
								}

							}else if(fName.endsWith( "SMS" )){
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (hasSmsPermissions()) {
										isphonefolder_selected=true;
										ismyphonefolder_selected=true;
									}else{
										isphone=false;
									}
								}else{
									ismyphonefolder_selected=true;
									isphonefolder_selected=true;
								}

							} else if(fName.endsWith( "Photos" ) || 
									fName.endsWith( "Videos" )  ||
									fName.endsWith( "Other Files" )  ||
									fName.endsWith( "Apps" )  ||
									fName.endsWith( "Music" ) )
							{
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (hasStoragePermissions()) {
										isphonefolder_selected=true;
										ismyphonefolder_selected=true;
									}else{
										isphone=false;
									}

								}else{
									ismyphonefolder_selected=true;
									isphonefolder_selected=true;
								}
							}
						}
					}
				}catch (Exception e) {
					// If the lookup throws, the item is treated as allowed and is added.
					isphone=true;
				}


				// Only an allowed item is added and checked. The label turns to Deselect all when
				// every row is selected.
				if(isphone) {
					if (filetype.equals("0")) {
						Log.e("filefragment 3", "filetype  = folder");
						map.put("filetype", "folder");
						map.put("filethumb", fileThumb);
						map.put("filename", filename);
						map.put("fileversion", fileVersion);

						fileListAdapterNew.checkBoxMap.put(fName, map, isphonefolder_selected);
						resfolderCount++;
						offline_menu_item.put(filename, "false");

						if (is_only_files_selected)
							is_only_files_selected = false;

					} else {
						map.put("filetype", "file");
						map.put("filethumb", fileThumb);
						map.put("filename", filename);
						map.put("fileversion", fileVersion);

						fileListAdapterNew.checkBoxMap.put(fName, map, isphonefolder_selected);
						offline_menu_item.put(filename, "true");

					}

					checkBox.setChecked(true);
				}

				if(fileListAdapterNew.getItemCount()== fileListAdapterNew.checkBoxMap.size()){
					but_select_all.setText(R.string.restore_deselect_all);
				}
			}

			// Invalidated without a null check, so selection mode must have an action mode
			// running.
			oActionMode.invalidate();

		}
	}

	/**
	 * Enters selection mode. The bottom bar appears except at the top level, the adapter switches
	 * to EDIT_MODE with an empty selection, and the action mode starts with
	 * fileListingActionModeCallback, its handle kept in oActionMode.
	 */
	public void getEditMode() {
		but_select_all.setText(R.string.restore_select_all);

		if(!strSelectedDrivePath.equals("/"))
			restore_bottom_layout.setVisibility(View.VISIBLE);
		else
			restore_bottom_layout.setVisibility(View.GONE);
		fileListAdapterNew.setMode(Constants.EDIT_MODE);
		fileListAdapterNew.checkBoxMap.clear();
		fileListAdapterNew.notifyDataSetChanged();
		oActionMode=getActivity().startActionMode(fileListingActionModeCallback);
		
	}

	/**
	 * Dismisses the fragment tagged "dialog", which is where showDialog puts every numbered
	 * dialog; one whose fragment id is 22 stays. Lookup or cast failures are ignored.
	 */
	public void removeDialog() {
		try{
			DialogFragment d = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if(d!=null&&d.getId()!=22){
				d.dismiss();
			}
		}catch(Exception e){}
	}

	/**
	 * Shows the numbered MyDialogfileFragment under the shared "dialog" tag, after detaching any
	 * fragment tagged with the number's decimal text. Nothing is shown while the activity is
	 * finishing or this fragment is being removed. Dialog 5 cannot be cancelled by the user.
	 * Failures during show are printed.
	 */
	public void showDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
		if (prev != null) {
			ft.detach(prev);
		}
		newFragment = new MyDialogfileFragment(this, id);
		try
		{
			if (!act.isFinishing()&&!this.isRemoving()&& !newFragment.isVisible())
			{
				newFragment.show(ft, "dialog");  
				if(id==5){
					newFragment.setCancelable(false);
					
				}
			}
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same construction, but under the "upgrade" tag so removeUpgradeDialog can dismiss it
	 * separately from the "dialog" one.
	 */
	public void showUpgradeDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
		if (prev != null) {
			ft.detach(prev);
		}
		newFragment = new MyDialogfileFragment(this, id);

		newFragment.show(ft, "upgrade");
	}

	public void removeUpgradeDialog() {
		try{
			DialogFragment d = (DialogFragment) getFragmentManager().findFragmentByTag("upgrade");
			if(d!=null){
				d.dismiss();
			}
		}catch(Exception e){}
	}

	/**
	 * Uses the "auto" tag; onCreateView uses this for the one-time auto camera-upload prompt.
	 */
	void showDialog_forautoUpload(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
		if (prev != null) {
			ft.detach(prev);
		}
		newFragment = new MyDialogfileFragment(this, id);
		newFragment.show(ft, "auto");
	}

	/**
	 * Undoes the registrations made in onCreate and onResume, each through the same manager that
	 * registered it.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		doUnbindService();

		LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(downloadReceiver);
		getActivity().unregisterReceiver(updateFileAdapterReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSelectiveProgressReciever);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressReciever);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressRecieverSync);
	}

	/**
	 * Finds the device-list entry holding the value "/"+driveid+"/" and returns its "Name"
	 * URL-decoded, so "My%20Tab" comes back as "My Tab". With no match, the id itself is decoded
	 * and returned. A malformed % escape in driveid throws IllegalArgumentException, which the
	 * second catch absorbs, returning the id undecoded.
	 */
	String getDriveNameFromDeviceList(String driveid)
	{
		String drive_name = null;	
		ArrayList<Hashtable<String, String>> al_arrInventory;

		al_arrInventory = DeviceList.getDeviceList(getActivity());
		if (null != al_arrInventory && al_arrInventory.size() > 0)
		{
			for(Hashtable<String, String> hash : al_arrInventory)
			{
				if(hash.containsValue("/"+driveid+"/"))
				{
					drive_name=hash.get("Name");
					break;
				}
			}
		}
		if(null != drive_name){
			try {
				drive_name = URLDecoder.decode(drive_name,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return drive_name;
		}else{
			try {
				driveid = URLDecoder.decode(driveid,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (Exception e){
				e.printStackTrace();
			}
			return driveid;
		}


	}

	/**
	 * Opens a folder in this list or, for phone-data categories, in their own screen. During copy
	 * or move, the category names Contacts, Photos, Videos, Calendar, Call Logs, Other Files, SMS,
	 * Apps and Music are refused as targets. The method clears the list, shows the loading state
	 * and classifies the target with DbFileInfo. It then either starts the matching activity, or
	 * stores the new path and name, updates title and breadcrumb and restarts the loader.
	 */
	public void goToFilesScreen(String driveName, String drivePath){

		if (pasteFrom.equalsIgnoreCase("copy")
				|| pasteFrom.equalsIgnoreCase("move")) {

			if (driveName.equals("Contacts")
					|| driveName.equals("Photos")
					|| driveName.equals("Videos")
					|| driveName.equals("Calendar")
					|| driveName.equals("Call Logs")
					|| driveName.equals("Other Files")
					|| driveName.equals("SMS")
					|| driveName.equals("Apps")
					|| driveName.equals("Music")
					) {
				Toast.makeText(
						context,
						getResources().getString(
						R.string.ERROR_PASTE_DEVICE_FOLDER)
						, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Every completed Facebook backup whose id equals the source device's identifier gets a
		// DeleteFacebookBackupRequest started for that identifier.
		ArrayList<String> listOfFb_id = Utility.getFb_idList_withstatus(getActivity().getApplicationContext(), "completed");
		String srcMobileDeviceid = Utility.getDeviceidentifier(driveName, DeviceList.getDeviceList(getActivity()));

		for (int x = 0; x < listOfFb_id.size(); x++) {

			if (srcMobileDeviceid.equalsIgnoreCase(listOfFb_id.get(x))) {
				DeleteFacebookBackupRequest facebookBackupRequest_etc_delete = new DeleteFacebookBackupRequest(
						getActivity().getApplicationContext());
				// From API 14 the request runs on the thread pool, so it does not queue behind
				// other AsyncTasks on the serial executor.
				if (Build.VERSION.SDK_INT >= 14) {
					facebookBackupRequest_etc_delete
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							srcMobileDeviceid);
				} else
					facebookBackupRequest_etc_delete
					.execute(srcMobileDeviceid);
			}
		}
		fileListAdapterNew.changeCursor(null);

		// In a landscape-locked activity with a detail pane, the pane is replaced with a
		// BrandingFragment. If the first load has not finished, dialog 1 is shown and the welcome
		// flag is set. The orientation lock is then lifted.
		if(getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

		{    						
			if(getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment)!=null)
			{

				isbackupAll = true;

				if (!isLoadingFinished_forwelcome) {
					if (!newFragment.isVisible()) {
						showDialog(1);
					}
					isfromWelcome = true;
				}

				BrandingFragment brandingFragment;


				brandingFragment = new BrandingFragment();

				getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.id_detailfragment, brandingFragment)
				.commit();


			}
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		}
		getActivity().invalidateOptionsMenu();
		
		countView.setVisibility(View.GONE);
		fileListAdapterNew.changeCursor(null);
		textMiddle.setText("Loading...");
		textMiddle.setVisibility(View.VISIBLE);
		titleProgressBar.setVisibility(View.VISIBLE);
		textNoFile.setVisibility(View.GONE);
		if (!driveName.equals("Contacts")
				&& !driveName.equals("Photos")
				&& !driveName.equals("Videos")
				&& !driveName.equals("Calendar")
				&& !driveName.equals("Call Logs")
				&& !driveName.equals("Other Files")
				&& !driveName.equals("SMS")
				&& !driveName.equals("Apps")
				&& !driveName.equals("Music")
				) {	
			isRootPhoneFolder = false;
			// For a path inside a media category, the device folder above it is checked. The cut
			// applies the category's index in drivePath to the current folder path: with drivePath
			// "/Dev/Photos/Trip" and current "/Dev/Photos", indexOf("Photos") is 5 and
			// phonefolderpath is "/Dev/".
			if(drivePath.indexOf("/Photos/") != -1
					|| drivePath.indexOf("/Videos/") != -1
					|| drivePath.indexOf("/Apps/") != -1
					|| drivePath.indexOf("/Music/") != -1
					|| drivePath.indexOf("/Other Files/") != -1
					) {
				try{
					String phonefolderpath = "";
					if(drivePath.indexOf("/Photos/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Photos"));
					}
					else if(drivePath.indexOf("/Videos/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Videos"));
					}
					else if(drivePath.indexOf("/Apps/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Apps"));
					}
					else if(drivePath.indexOf("/Music/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Music"));
					}
					else if(drivePath.indexOf("/Other Files/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Other Files"));
					}
					isRootPhoneFolder = fileDb.isPhoneFolder(phonefolderpath);
				}
				catch(Exception ex){
					ex.printStackTrace();
					isRootPhoneFolder = false;
				}
			}

				// isPhoneFolder and isMyPhoneFolder describe the target; a DbFileInfo failure
				// leaves their old values.
				try {
					fileDb = new DbFileInfo(getActivity().getApplicationContext());
					isPhoneFolder = fileDb.isPhoneFolder(drivePath);
					if(isPhoneFolder){
						isMyPhoneFolder = fileDb.isMyPhoneFolder(drivePath);

					}
					else
						isMyPhoneFolder=false;
				} catch (Exception ex) {

				} finally {
				}
			}
		else{
			// For a category name the current folder, not yet changed, is the parent, so it
			// decides whether this category sits at the top of a device folder.
			try {

				fileDb = new DbFileInfo(getActivity().getApplicationContext());

				isRootPhoneFolder  =  fileDb.isPhoneFolder(strSelectedDrivePath);
				if(isRootPhoneFolder){
					isMyPhoneFolder = fileDb.isMyPhoneFolder(strSelectedDrivePath);
				}
			} catch (Exception ex) {
			}
			finally {
			}
		}
		// At the top of a device folder, Contacts, Calendar, Call Logs and SMS open their own
		// activities, passing the name, the path and both flags. This screen's current path is
		// left unchanged.
		if ((isRootPhoneFolder) && (driveName.equals("Contacts"))) {
			Intent mIntent = new Intent(getActivity(), ContactActivity.class);
			mIntent.putExtra("drivename", driveName);
			mIntent.putExtra("drivepath", drivePath);
			mIntent.putExtra("isrootphonefolder", isRootPhoneFolder);
			mIntent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			mIntent.putExtra("displaytype", "contact");
			startActivity(mIntent);
		}
		else if ((isRootPhoneFolder)&& driveName.equals("Calendar")) {
			Intent mIntent = new Intent(getActivity(), CalendarActivity.class);
			mIntent.putExtra("drivename", driveName);
			mIntent.putExtra("drivepath", drivePath);
			mIntent.putExtra("isrootphonefolder", isRootPhoneFolder);
			mIntent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(mIntent);

		} 
		else if ((isRootPhoneFolder)&& driveName.equals("Call Logs")) {
			Intent mIntent = new Intent(getActivity(), CallLogActivity.class);
			mIntent.putExtra("drivename", driveName);
			mIntent.putExtra("drivepath", drivePath);
			mIntent.putExtra("isrootphonefolder", isRootPhoneFolder);
			mIntent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(mIntent);

		} else if ((isRootPhoneFolder) && driveName.equals("SMS")) {
			Intent callintent = new Intent(getActivity(), MySMSActivity.class);
			callintent.putExtra("drivename", driveName);
			callintent.putExtra("drivepath", drivePath);
			callintent.putExtra("isrootphonefolder", isRootPhoneFolder);
			callintent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(callintent);

		}
		else{
			if ((!isRootPhoneFolder) &&(drivePath.indexOf("/Photos/") != -1
					|| drivePath.indexOf("/Videos/") != -1
					|| drivePath.indexOf("/Apps/") != -1
					|| drivePath.indexOf("/Music/") != -1
					|| drivePath.indexOf("/Other Files/") != -1
					)) {
				try{
					String phonefolderpath = "";
					if(drivePath.indexOf("/Photos/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Photos"));
					}
					else if(drivePath.indexOf("/Videos/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Videos"));
					}
					else if(drivePath.indexOf("/Apps/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Apps"));
					}
					else if(drivePath.indexOf("/Music/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Music"));
					}
					else if(drivePath.indexOf("/Other Files/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Other Files"));
					}
					isRootPhoneFolder = fileDb.isPhoneFolder(phonefolderpath);
				}
				catch(Exception ex){
					ex.printStackTrace();
					isRootPhoneFolder = false;
				}
			}
			// Only this branch changes the current folder.
			this.strSelectedDrivePath = drivePath;
			this.strSelectedDriveName = driveName;
			
			if ((strSelectedDrivePath == null)
					|| (strSelectedDrivePath.equalsIgnoreCase(""))) {
				strSelectedDrivePath = "/";				
			}
	
			if ((strSelectedDriveName == null)
					|| (strSelectedDriveName.equalsIgnoreCase(""))) {
				strSelectedDriveName = "IBackup";
			}
	
			// A trailing slash is trimmed except on "/": "/A/B/" becomes "/A/B".
			if (strSelectedDrivePath.length() > 1 && strSelectedDrivePath.endsWith("/")) {
				strSelectedDrivePath = strSelectedDrivePath.substring(0,
						strSelectedDrivePath.lastIndexOf("/"));				
			}
				
			// Title and breadcrumb: a category at the top of this phone's folder shows its name;
			// other folders inside this phone's backup show "My Device Backup"; another device's
			// folder shows the phone name from the device list. Anything else shows the copy_to or
			// move_to string during a paste, or the folder name.
			if ((isPhoneFolder) && (isMyPhoneFolder)){
				if(isRootPhoneFolder){

					actionBar.setTitle(Utility.truncateText(Utility
							.truncateText(strSelectedDriveName)));
					if ((strSelectedDrivePath.equals("/"))
							|| strSelectedDrivePath.equals(""))
						filePathView.setVisibility(View.GONE);
					
					else {
						if(!fromBack)
							pathToDisplay = pathToDisplay
								+ "/"
								+ Utility.truncateText(Utility
										.truncateText(strSelectedDriveName));
								filePathView.setVisibility(View.VISIBLE);
								filePathView.setText(pathToDisplay);
					}
				}
				else{
					actionBar.setTitle(Utility.truncateText(Utility
							.truncateText("My Device Backup")));
					if ((strSelectedDrivePath.equals("/"))
							|| strSelectedDrivePath.equals(""))
						filePathView.setVisibility(View.GONE);
					
					else {
						if(!fromBack)
							pathToDisplay = pathToDisplay
								+ "/"
								+ Utility.truncateText(Utility
										.truncateText("My Device Backup"));
								filePathView.setVisibility(View.VISIBLE);
								filePathView.setText(pathToDisplay);
					}
				}
			}
			else if((isPhoneFolder) && (!isMyPhoneFolder)){
				actionBar.setTitle(Utility
						.truncateText(Utility
								.getPhoneName(strSelectedDriveName, DeviceList.getDeviceList(getActivity()))));
				if ((strSelectedDrivePath.equals("/"))
						|| strSelectedDrivePath.equals(""))
					filePathView.setVisibility(View.GONE);
				else {
					if(!fromBack) 
						pathToDisplay = pathToDisplay
						+ "/"
						+ Utility.truncateText(Utility
								.getPhoneName(strSelectedDriveName, DeviceList.getDeviceList(getActivity())));
					
					filePathView.setVisibility(View.VISIBLE);
					filePathView.setText(pathToDisplay);
				}
			}
			else{
				if(pasteFrom.equalsIgnoreCase("copy"))
					actionBar.setTitle(R.string.copy_to);
				else if(pasteFrom.equalsIgnoreCase("move"))
					actionBar.setTitle(R.string.move_to);
				else
					actionBar.setTitle(Utility
							.truncateText(Utility
									.truncateText(strSelectedDriveName)));
				if(!pasteFrom.equalsIgnoreCase("copy") && !pasteFrom.equalsIgnoreCase("move"))
					actionBar.setTitle(Utility
							.truncateText(Utility
									.truncateText(strSelectedDriveName)));
				if ((strSelectedDrivePath.equals("/"))
						|| strSelectedDrivePath.equals(""))
					filePathView.setVisibility(View.GONE);
	
				else {
					if(!fromBack)
						pathToDisplay = pathToDisplay
							+ "/"
							+ Utility.truncateText(Utility
									.truncateText(strSelectedDriveName));
							filePathView.setVisibility(View.VISIBLE);
							filePathView.setText(pathToDisplay);
				}
			}
	
			// The loader id, 0 after back and 1 otherwise, reaches SQLiteCursorLoader through
			// onCreateLoader.
			if (isBackPressed) {
				refreshLoader("", 0);
			} else {
				refreshLoader("", 1);
			}

			getActivity().invalidateOptionsMenu();

		}
	}

	/**
	 * The stored technique "SORTA2Z" sorts by name; any other value sorts newest first.
	 */
	private String getSortString() {

    	 String  sort_technique = Utility.getSortTechnique(getActivity().getApplicationContext());
    	 
    	 if (sort_technique.equalsIgnoreCase("SORTA2Z"))
    		 return getDefaultSort();
    	 else
    		 return getLmdSort();
     }

	/**
	 * Rebuilds the shared thumbnail list for the current folder from DbFileInfo.getThumbnail. Each
	 * FileInfo carries the MD5 of folder, name and last-modified value, which is the key
	 * callOnLongItemClick and callItemListClicking search for. The cursor is closed afterwards,
	 * and errors there are printed.
	 */
	void getThumbDetails() {
		Cursor thumbCrs;
		FileInfo fi;
		String img = "";
		String updateDate = "";
		
		DbFileInfo filedb = new DbFileInfo(getActivity().getApplicationContext());
		thumbCrs = filedb.getThumbnail(strSelectedDrivePath);
		ArrayListContainer.setFilesWithThumb(null);
		if (thumbCrs != null && thumbCrs.getCount() > 0) {
			thumbCrs.moveToFirst();
			do {
				img = thumbCrs.getString(thumbCrs
						.getColumnIndex("filename"));
				updateDate = thumbCrs
						.getString(thumbCrs
								.getColumnIndex("lastmodifieddate"));
				String fileid = MD5.md5(strSelectedDrivePath + img + updateDate);
				fi = new FileInfo(img, strSelectedDrivePath, fileid,
						"0");
				ArrayListContainer.getFilesWithThumb().add(fi);
			} while (thumbCrs.moveToNext());
		}
		try{
		thumbCrs.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}	public void onback(int keyCode) {

		// Only the back key is handled. Away from the top level the breadcrumb loses its last
		// segment. The back flags are set before any navigation, so goToFilesScreen neither
		// appends to the breadcrumb nor uses loader id 1.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			try{
				if (!strSelectedDrivePath.equals("/")) {
					pathToDisplay =	pathToDisplay.substring(0,
							pathToDisplay.lastIndexOf("/"));
				}
			}catch(Exception ex){

			}
			fromBack = true;
			isBackPressed = true;
			ismyphonefolder_selected = false;
			// In normal browsing, an open selection is closed first. At the top level, a pending
			// copy or move is abandoned after reloading "/"; otherwise the activity finishes.
			if (isFromSearch == null) {
				if (fileListAdapterNew.getMode() == Constants.EDIT_MODE)
				{
					if (oActionMode != null)
						oActionMode.finish();
				} else {
					if (strSelectedDrivePath.equalsIgnoreCase("/")) {
						if (oActionMode != null)
							oActionMode.finish();
						
						if (pasteFrom.equalsIgnoreCase("copy") || pasteFrom.equalsIgnoreCase("move")) {
							goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
							handleCasesAfterCopyOrMove();
						}
						else
							gotoHomeScreen();
					} else {
						// The parent path comes from cutting at the last occurrence of the current
						// name. "/A/B" with name "B" becomes "/A/B/", is cut at index 3 to "/A/",
						// and the parent name is "A". Reaching "/" or "" gives "/" with an empty
						// name.
						if (!strSelectedDrivePath.endsWith("/"))
							this.strSelectedDrivePath += "/";

						int index = strSelectedDrivePath
								.lastIndexOf(strSelectedDriveName);
						if (index != -1)
							this.strSelectedDrivePath = strSelectedDrivePath
									.substring(0, index);
						if ((strSelectedDrivePath.equalsIgnoreCase("/"))
								|| (strSelectedDrivePath.equalsIgnoreCase(""))) {
							strSelectedDrivePath = "/";
							strSelectedDriveName = "";
						} else {
							strSelectedDriveName = strSelectedDrivePath
									.substring(0,
											strSelectedDrivePath.lastIndexOf("/"));

							strSelectedDriveName = strSelectedDriveName
									.substring(
											strSelectedDriveName.lastIndexOf("/") + 1,
											strSelectedDriveName.length());

						}

						goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);

					}
				}
			} else {
				// Search or shortcut sessions finish at their starting folder or at "/". Otherwise
				// the parent is derived: "/A/B/" with name "B" gives path "/A/" and name "A".
				if (strSelectedDrivePath.equalsIgnoreCase(strSearchRoot)) {
					IBackupApplication.debugMode = false;
					getActivity().finish();
				} else if (strSelectedDrivePath.equalsIgnoreCase("/")) {
					IBackupApplication.debugMode = false;
					getActivity().finish();
				} else {
					if (!strSelectedDrivePath.endsWith("/"))
						this.strSelectedDrivePath += "/";

					strSelectedDriveName = strSelectedDrivePath.substring(0,
							strSelectedDrivePath.lastIndexOf(strSelectedDriveName));
					strSelectedDrivePath = strSelectedDriveName;
					strSelectedDriveName = strSelectedDriveName.substring(0,
							strSelectedDriveName.lastIndexOf("/"));
					strSelectedDriveName = strSelectedDriveName.substring(
							strSelectedDriveName.lastIndexOf("/") + 1,
							strSelectedDriveName.length());
					goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);

				}

			}

		}
	}
	/**
	 * Clears the application's debug flag and finishes the activity.
	 */
	private void gotoHomeScreen() {
		IBackupApplication.debugMode = false;
		getActivity().finish();
	}

	/** {@inheritDoc} */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		getActivity().getSharedPreferences("IBackupPrefFile", 0);

		DbFileInfo dbfileinfo = new DbFileInfo(getActivity()
				.getApplicationContext());
		// Pull-to-refresh is disabled and the spinner shown while loading; onLoadFinished turns it
		// back on when the list is at its top.
		swipeView.setEnabled(false);
		swipeView.setRefreshing(true);
		loadingStarted = true;

		rawQuery = getQuery(strSelectedDrivePath);
		// Rows are filtered to the current folder, quoted by sqlEscapeString, so "/A'B" gives
		// fileinfo.referencefolder='/A''B'. getQuery returns the same fixed join whatever its
		// argument.
		String tempSelectedDrivePath = DatabaseUtils
				.sqlEscapeString(strSelectedDrivePath);
		String tempSelection = "fileinfo.referencefolder=" + tempSelectedDrivePath;

		String strOrderByColumn = getSortString();
		// The loader receives the database helper, query, selection, sort order, device id and the
		// loader id, which goToFilesScreen sets to 0 or 1.
		queueloader = new SQLiteCursorLoader(getActivity()
				.getApplicationContext(), dbfileinfo, rawQuery, null,
				strSelectedDrivePath, id, tempSelection, strOrderByColumn,
				strDeviceID);
		ActivityCompat.invalidateOptionsMenu(getActivity());
		return queueloader;
	}

	/** {@inheritDoc} */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// queueloader's result string decides what is shown. SUCCESS with no rows shows a
		// category-specific empty text, SUCCESS with rows shows folder and file counts, and known
		// error texts wipe local data or show a message.
		loadingStarted = false;
		isLoadingFinished_forwelcome=true;
		String result = "";
		if (queueloader != null) {
			result = queueloader.getResult();
		}
		if (Build.VERSION.SDK_INT >= 11) {
			fileListAdapterNew.swapCursor(data);
		} else {
			fileListAdapterNew.changeCursor(data);
		}

		textNoFile.setText("");
		textMiddle.setText("");
		textMiddle.setVisibility(View.GONE);
		getActivity().getFragmentManager().findFragmentById(
				R.id.id_detailfragment);
		textNoFile.setVisibility(View.INVISIBLE);
		int screenorientation = getActivity().getRequestedOrientation();
		// 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so a landscape-locked activity removes
		// the dialog here.
		if (screenorientation == 0) {
			removeDialog();
		}

		titleProgressBar.setVisibility(View.INVISIBLE);

		if (result.equalsIgnoreCase("SUCCESS") && data != null
				&& data.getCount() <= 0) {

				titleProgressBar.setVisibility(View.INVISIBLE);
				textMiddle.setVisibility(View.GONE);
				if (strSelectedDriveName.equalsIgnoreCase("photos")) {

					// "Backup in progress..." appears only while an all-photo upload runs, the
					// folder belongs to this phone, and the listing is still at its starting path.
					if (Utility.isAllPhotoUploadInProgress(getActivity()
							.getApplicationContext())&& isMyPhoneFolder && strSelectedDrivePath.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText("Backup in progress...");
					} else {
						if(isRootPhoneFolder)
						{
							textNoFile.setText(R.string.no_photos);
							textNoFile.setVisibility(View.VISIBLE);
						}
						else
						{

							textMiddle.setVisibility(View.VISIBLE);
							textMiddle.setText(R.string.no_files);
						}
					}
				} else if (strSelectedDriveName.equalsIgnoreCase("videos")) {

					if (Utility.isAllPhotoUploadInProgress(getActivity()
							.getApplicationContext())&& isMyPhoneFolder && strSelectedDrivePath.equals(strRootPhotoPath)) {
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText("Backup in progress...");
					} else {
						if (isRootPhoneFolder) {
							textNoFile.setVisibility(View.VISIBLE);
							textNoFile.setText(R.string.NOVIDEO_TOUPLOAD);
						} else {
							textMiddle.setVisibility(View.VISIBLE);
							textMiddle.setText(R.string.no_files);
						}
					}
				} else if(strSelectedDriveName.equalsIgnoreCase("Other Files"))
				{
					if(isRootPhoneFolder)
					{
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_files);
					}
					else
					{
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText(R.string.no_files);
					}

				}else if(strSelectedDriveName.equalsIgnoreCase("Apps"))
				{
					if(isRootPhoneFolder)
					{
						textNoFile.setVisibility(View.VISIBLE);
						textNoFile.setText(R.string.no_apps);
					}
					else
					{
						textNoFile.setText(R.string.no_files);
						textNoFile.setVisibility(View.VISIBLE);
					}

				}else {
					textMiddle.setVisibility(View.VISIBLE);
					textMiddle.setText(R.string.no_files);
				}
				countView.setVisibility(View.GONE);


			// After a backup-all navigation, an empty result triggers a server refresh of the
			// folder.
			if (isbackupAll) {
				removeDialog();
				refreshListing();
			}

		} else if (result.equalsIgnoreCase("SUCCESS") && data != null
				&& data.getCount() > 0) {
			titleProgressBar.setVisibility(View.INVISIBLE);
			textMiddle.setText("");
			textMiddle.setVisibility(View.GONE);

			getThumbDetails();

			countView.setVisibility(View.VISIBLE);
			// Produces text such as "3 Folder(s) , 12 File(s)", counted from the file table with
			// type codes "0" and "1".
			countView.setText(Utility.getFolderCountForFileDB(getActivity(), strSelectedDrivePath, "0")
					+ " Folder(s)" + " , "
					+ Utility.getFileCountForFileDB(getActivity(), strSelectedDrivePath, "1")
					+ " File(s)");

			// A welcome launch with fewer than 4 rows asks the server once more; the flag is
			// cleared either way.
			if(isfromWelcome) {

				if(data.getCount() >= 4) {
					removeDialog();
					this.isfromWelcome = false;
				} else {

					refreshListing();
					removeDialog();
					this.isfromWelcome = false;
				}
			} else {

				removeDialog();
			}


		}

		// Credential and account errors wipe local data and ask for valid credentials;
		// maintenance, no-connection and certificate errors only show a message.
		if (result.equalsIgnoreCase("invalid username or password")
				|| result.equalsIgnoreCase("INVALID PASSWORD")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(
					getActivity().getApplicationContext(),
					"Enter a valid username/email or password to access your account");
		} else if (result
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(
					getActivity().getApplicationContext(),
					"Enter a valid username/email or password to access your account");
		} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
			// Nothing is shown for an invalid server address.
		} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getApplicationContext().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(
					getActivity().getApplicationContext(),
					getActivity().getResources().getString(
							R.string.account_not_yet_configured));
		} else if (result.equalsIgnoreCase("ACCOUNT IS UNDER MAINTENANCE")) {
			Utility.showToast(getActivity().getApplicationContext(),
					"Your account is temporarily unavailable due to maintenance. We regret any inconvenience caused.");
		} else if (result.equalsIgnoreCase("No Internet Connection")) {
			textNoFile.setVisibility(View.VISIBLE);
			textNoFile.setText("No Internet Connection");
			titleProgressBar.setVisibility(View.INVISIBLE);
		} else if (result.equalsIgnoreCase("No Internet Connection")) {
			textNoFile.setVisibility(View.VISIBLE);
			textNoFile.setText("No Internet Connection");
			titleProgressBar.setVisibility(View.INVISIBLE);
		}else if(result.equalsIgnoreCase(getActivity().getResources().getString(R.string.client_certificate_exception)))
		{
			Utility.showToast(getActivity().getApplicationContext(),
					getActivity().getResources().getString(R.string.client_certificate_exception));

		}

		getActivity().invalidateOptionsMenu();

		swipeView.setRefreshing(false);
		boolean enable = false;
		// Pull-to-refresh comes back only when the first row is fully at the top and no gallery
		// upload is running.
		if (mLayoutManager.findFirstVisibleItemPosition() == 0 && !UtilityWorkManager.isUploadingFromGallery(context.getApplicationContext())) {
			if (recyclerView.getChildAt(0) == null || recyclerView.getChildAt(0).getTop() == 0) {
				enable = true;
			}
		}
		swipeView.setEnabled(enable);

	}

	/** {@inheritDoc} */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// On reset the adapter drops its cursor.
		if (Build.VERSION.SDK_INT >= 11) {
			fileListAdapterNew.swapCursor(null);
		} else {
			fileListAdapterNew.changeCursor(null);
		}

	}

	/**
	 * Asks Utility.refreshFileTable to refresh this folder's rows, puts the list into its loading
	 * state and restarts loader 1.
	 */
	private void refreshListing() {
		Utility.refreshFileTable(strSelectedDrivePath, getActivity()
				.getApplicationContext());
		fileListAdapterNew.changeCursor(null);
		textMiddle.setVisibility(View.VISIBLE);
		textMiddle.setText("Loading...");
		titleProgressBar.setVisibility(View.VISIBLE);
		swipeView.setRefreshing(true);
		refreshLoader("", 1);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Gives focus to the visible row whose content description matches ContentDesccrip and resets
	 * the others to the strip background.
	 */
	public void OnImageselected1(Integer pos, String strImagePath,
			String strImageName, String strImageType, String ContentDesccrip) {
		boolean isClicked = false;

		Integer ii = ArrayListContainer.getPagerViewFilesWithThumb().indexOf(
				new FileInfo(strImageName, strSelectedDrivePath, strImageType,
						"0"));

		for (int i = 0; i < recyclerView.getChildCount(); i++) {

			View tmpview = recyclerView.getChildAt(i);
			if (tmpview.getContentDescription().equals(ContentDesccrip)) {
				tmpview.setFocusable(true);
				Integer fileCount = new DbFileInfo(getActivity().getApplicationContext()).getFileCount(strSelectedDrivePath, "0");
			} else {
				tmpview.setFocusable(false);
				tmpview.setBackgroundResource(R.drawable.strip_ft);
			}
		}
		if(!isClicked) {
			Integer fileCount = new DbFileInfo(getActivity().getApplicationContext()).getFileCount(strSelectedDrivePath, "0");

		}

	}

	/**
	 * Fetches the device list for the main account by posting user name, password, device type,
	 * this device's id and model, and the decrypted key when one is stored. Returns "Server not
	 * responding" for an empty body, "ERROR" when the RESTORE_STATUS header is set, and "" when
	 * the server address is invalid and a lookup starts. Otherwise it returns "SUCCESS" after
	 * saving the parsed list in DeviceList, or an empty list when the parser returns none.
	 */
	private String getPrivateXMLFromServer() {

		String retStatus = "";
		InputStream in = null;
		ByteArrayOutputStream bos = null;

		SharedPreferences sharedPrefernce = getActivity().getSharedPreferences(
				"IBackupPrefFile", 0);
		String strUserName = sharedPrefernce.getString("username", "");
		String strPassword = sharedPrefernce.getString("password", "");
		String strServerName = sharedPrefernce.getString("servername", "");

		String encpassword = sharedPrefernce.getString("encpassword", "");
		if (encpassword != null && !encpassword.equalsIgnoreCase("")) {
			encpassword = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), encpassword);
		}

		String strURLToConnectTo = "https://" + strServerName
				+ "/newibackup/appjsp/EVSLiteGetXml_async.jsp";

		try {

			in = OpenHttpConnectionForPrivateXML(strURLToConnectTo,
					strUserName, strPassword, encpassword);
			bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int nLength = 0;
			// Reads in 1 KB steps until read returns -1.
			while ((nLength = in.read(b)) >= 0) {
				bos.write(b, 0, nLength);
			}

			byte byteresponsecs[] = bos.toByteArray();
			String resXML = new String(byteresponsecs, "UTF-8");
			if (resXML.trim().equals("")) {
				retStatus = "Server not responding";
			}

			// strRestoreStatus comes from the RESTORE_STATUS response header
			else if (!strRestoreStatus.equals("")) {

				retStatus = "ERROR";

			} else if (resXML.indexOf("INVALID SERVER ADDRESS") != -1) {
				getServerThreadCall();

			} else {

				retStatus = "SUCCESS";

				ContactParser orssParser = new ContactParser();
				orssParser.parseDocument(resXML, strDeviceID, strDeviceName);
				ArrayList<String> deviceIDList = orssParser.getDeviceIDList();
				if (deviceIDList == null) {
					deviceIDList = new ArrayList<String>();
				}
				ArrayList<Hashtable<String, String>> deviceList = orssParser
						.getDeviceList();
				if (deviceList == null) {
					deviceList = new ArrayList<Hashtable<String, String>>();
				}
				// Save the deviceList to the global class singleton for use
				// later
				DeviceList.setDeviceList(deviceList);
			}

		} catch (ClientProtocolException e) {

			retStatus = "Protocol not working(401 Unauthorised.) ";

		} catch (IOException e) {

			retStatus = "No Internet Connection";

		} catch (Exception e) {

			retStatus = "Operation failed.Try again.";

		} finally {
			try {
				in.close();
				bos.close();

			} catch (Exception ee) {

			}
		}

		return retStatus;
	}

	/**
	 * Sends the device-list POST and returns the response stream. The RESTORE_STATUS header is
	 * read into strRestoreStatus before the body is returned, and getPrivateXMLFromServer checks
	 * it after reading the body; a missing header becomes "".
	 */
	private InputStream OpenHttpConnectionForPrivateXML(
			String strURLToConnectTo, String strUserID, String strPassword,
			String pvtKey) throws IOException {
		InputStream in = null;

		try {

			String strPostXMLFilePath = "uid="
					+ URLEncoder.encode(strUserID, "UTF-8") + "&pwd="
					+ URLEncoder.encode(strPassword, "UTF-8") + "&Type="
					+ URLEncoder.encode("android", "UTF-8") + "&Identifier="
					+ URLEncoder.encode(strDeviceID, "UTF-8") + "&Name="
					+ URLEncoder.encode(strDeviceName, "UTF-8");

			// The key is appended only when non-empty.
			if (!pvtKey.equals("")) {
				strPostXMLFilePath += "&pvtkey="
						+ URLEncoder.encode(pvtKey, "UTF-8");
			}

			HttpsURLConnection conn1 = null;
			URL url = new URL(strURLToConnectTo);
			conn1 = (HttpsURLConnection) url.openConnection();

			try{
				conn1.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			}catch(CertificateException cex)
			{
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}catch(NoSuchAlgorithmException cex)
			{
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}catch(KeyStoreException cex)
			{
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}catch(KeyManagementException cex)
			{
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}

			conn1.setRequestMethod("POST");
			conn1.setRequestProperty("Accept-Encoding", "gzip");
			conn1.setUseCaches(false);

			conn1.setDoInput(true);
			conn1.setDoOutput(true);

			DataOutputStream dos = new DataOutputStream(
					conn1.getOutputStream());
			dos.writeBytes(strPostXMLFilePath);
			dos.flush();
			dos.close();

			strRestoreStatus = conn1.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}
			in = conn1.getInputStream();
			String contentEncoding = conn1.getContentEncoding();
			if (null != contentEncoding
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return in;

	}

	/**
	 * Deletes the selection on the server through MultipleDeleteTask, which reports back to
	 * onTaskMultipleDeleteCompleted. A folder path gets a trailing slash, so "/A/Docs" is sent as
	 * "/A/Docs/"; file paths are sent unchanged.
	 */
	void multipleDelete()

	{
		Set<String> copiedFiles = fileListAdapterNew.checkBoxMap.keySet();
		String[] finalArr = new String[copiedFiles.size()];
		int ii = 0;
		for (String strFilepath : copiedFiles) {

			// folders are sent with a trailing slash
			if (fileListAdapterNew.checkBoxMap
					.get(strFilepath)
					.get("filetype")
					.equalsIgnoreCase("folder")) {
				if (strFilepath.endsWith("/")) {
					finalArr[ii] = strFilepath;
				} else {
					finalArr[ii] = strFilepath + "/";
				}
			} else {
				finalArr[ii] = strFilepath;
			}

			++ii;

		}

		// Dialog 16 stays up until onTaskMultipleDeleteCompleted calls removeDialog.
		showDialog(16);

		omultipleDeleteTask = new MultipleDeleteTask(getActivity()
				.getApplicationContext(), this);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			omultipleDeleteTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, finalArr);
		} else {
			omultipleDeleteTask.execute(finalArr);
		}

	}

	/**
	 * Stars every selected item in the local table, then sends the star request through
	 * UpdateStarTask. myData carries user name, password, server, decrypted key, an empty slot,
	 * "1" and the name list. The name list ends with a comma, so "/A/x.jpg" and "/A/y.pdf" give
	 * "x.jpg,y.pdf," in the map's iteration order; finalArr holds the full paths.
	 */
	void addtoShorcut() {

		Set<String> copiedFiles = fileListAdapterNew.checkBoxMap.keySet();
		StringBuffer sb = new StringBuffer();

		String finalArr[] = new String[copiedFiles.size()];
		int ii = 0;

		SharedPreferences sp = getActivity().getSharedPreferences(
				"IBackupPrefFile", 0);

		String myData[] = new String[7];
		myData[5] = "1";

		String strUser = sp.getString("username", myData[0]);
		String strPassword = sp.getString("password", myData[1]);
		myData[0] = strUser;
		myData[1] = strPassword;

		String server = sp.getString("servername", myData[2]);
		String password = sp.getString("encpassword", "");
		if (password == null) {
			password = "";
		}
		if (password != null && !password.equalsIgnoreCase("")) {
			password = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), password);
		}
		myData[2] = server;
		myData[3] = password;

		String fileNameforDB = "";
		String fileNameforDB1 = "";
		for (String strFilepath : copiedFiles) {

			int lastindex = strFilepath.lastIndexOf("/");
			fileNameforDB = strFilepath;
			finalArr[ii] = fileNameforDB;
			fileNameforDB1 = strFilepath.substring(lastindex + 1);
			sb.append(fileNameforDB1 + ",");

			// The local star flag is written with the current folder as reference folder, which
			// assumes every selected item sits in strSelectedDrivePath.
			Utility.updatedbForStar(
					"1",
					strFilepath.substring(lastindex + 1),
					strSelectedDrivePath,
					getActivity().getApplicationContext(),
					"0");
			ContentValues cv = new ContentValues();
			cv.put(
					"isshortcut", "1");
			++ii;

		}

		fileListAdapterNew.notifyDataSetChanged();

		myData[4] = "";
		myData[6] = sb.toString();

		UpdateStarTask updateStar=new UpdateStarTask(updateStarCallback, getActivity().getApplicationContext(), "0");
		updateStar.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, myData,finalArr);

	}


    /**
     * Starts a move. It records the source folder, fills ArrayListContainer's move list with each
     * selected item's stored details, then switches the screen to destination picking. Splitting
     * "/A/b.txt" gives name "b.txt" and folder "/A"; "/c" gives folder "", which becomes "/".
     */
    void multipleMove() {
        if (fileListAdapterNew.checkBoxMap.size() > 0) {
            strSourceFolder = strSelectedDrivePath;
            ArrayListContainer.setFilesForMove(null);
            for (Map.Entry<String, String> entry : fileListAdapterNew.checkBoxMap
                    .entrySet()) {

                String strFilePath = entry.getKey();
                String filename = "", referencefolder = "";

                filename = strFilePath
                        .substring(strFilePath.lastIndexOf("/") + 1);

                referencefolder = strFilePath.substring(0,
                        strFilePath.lastIndexOf("/"));

                if (referencefolder.equalsIgnoreCase(""))
                    referencefolder = "/";

                HashMap<String, String> map = Utility.getFileDetails(filename,
                        referencefolder, getActivity()
                                .getApplicationContext(), "0");
                ArrayListContainer.getFilesForMove().add(map);
            }

            handleCasesBeforeCopyOrMove();

            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Select a destination folder"
            );

        } else {
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Select items to move"
            );
        }
    }

    /**
     * Puts the adapter into NON_EDIT_MODE tagged "copyOrMove" and shows the bottom bar with Cancel
     * and Paste or Move. The bottom buttons' listeners test those labels.
     */
    private void handleCasesBeforeCopyOrMove() {
        fileListAdapterNew.setMode(Constants.NON_EDIT_MODE, "copyOrMove");
        fileListAdapterNew.notifyDataSetChanged();
        getActivity().invalidateOptionsMenu();
        restore_bottom_layout.setVisibility(View.VISIBLE);
        but_restore.setText(R.string.cancel);

        if (pasteFrom.equalsIgnoreCase("copy")) {
            but_select_all.setText(R.string.paste);
        } else {
            but_select_all.setText(R.string.move);
        }


    }

    /**
     * Leaves destination picking: the adapter goes back to NON_EDIT_MODE, the bottom buttons get
     * their restore labels, the bar is hidden, pasteFrom is cleared and the title recomputed.
     * Pull-to-refresh stays off until the next scroll or load.
     */
    private void handleCasesAfterCopyOrMove() {
        fileListAdapterNew.setMode(Constants.NON_EDIT_MODE, "");
        fileListAdapterNew.notifyDataSetChanged();
        but_restore.setText(R.string.retore_button_text);
        but_select_all.setText(R.string.restore_select_all);
        restore_bottom_layout.setVisibility(View.GONE);
        pasteFrom = "";


        if (strSelectedDriveName.indexOf(strDeviceID) != -1) {
            if (strSelectedDriveName.indexOf(strDeviceName) != -1) {
                strSelectedDriveName = "My Device Backup";
                isMyPhone = true;
            }
            strSelectedDriveName = getDriveNameFromDeviceList(strSelectedDriveName);
            actionBar.setTitle(strSelectedDriveName);

        } else {
            // Other names lose the text from their last underscore on: "Tab_42" is shown as "Tab".
            if (strSelectedDriveName.contains("_")) {
                String st = strSelectedDriveName.substring(0,
                        strSelectedDriveName.lastIndexOf("_"));
                actionBar.setTitle(st);
            } else {
                actionBar.setTitle(strSelectedDriveName);
            }

        }

        getActivity().invalidateOptionsMenu();

        swipeView.setEnabled(false);

    }



    /**
     * Checks the destination before starting MoveTask. It refuses the source folder itself and any
     * destination equal to one of the moved paths, such as moving "/A/B" into "/A/B". If at least
     * one selected name is missing from the destination's rows, dialog 6 opens and the task runs
     * with the destination path. If every name is already there, a toast says they exist.
     */
    void move_paste() {
       if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {


           /**
            * IF THE SOURCE AND DESTINATION FOLDER IS SAME
            */


           Utility.showToast(getActivity().getApplicationContext(),
                   "Source and destination folder is same"
           );
       } else {

           ArrayList<HashMap<String, String>> myFileList = null;
           myFileList = ArrayListContainer.getFilesForMove();

           boolean isDesFilePresent = false;
           boolean isDesEqualsSrc = false;
           for(int i=0; i<myFileList.size();i++) {
               HashMap<String, String> listData = myFileList.get(i);
               String referencefolder = listData.get("referencefolder");
               String fileName=listData.get("filename");
               String path = "";

               if (referencefolder.endsWith("/"))
                   path = referencefolder + fileName;
               else
                   path = referencefolder + "/" + fileName;

               if(path.equalsIgnoreCase(strSelectedDrivePath)){
                   isDesEqualsSrc = true;
               }

               if (!Utility.isFileExistsInFileInfoDB(
                       getActivity().getApplicationContext(), strSelectedDrivePath,
                       fileName)) {
                   isDesFilePresent = true;
               }
           }
           if(isDesEqualsSrc) {
               Utility.showToast(getActivity()
                               .getApplicationContext(),
                       "Source and destination folder is same"
               );
           }

           else if (isDesFilePresent) {
                   showDialog(6);
                   moveTask = new MoveTask(getActivity().getApplicationContext(), FileFragment.this);

                   if (Build.VERSION.SDK_INT >= 14) {
                       moveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strSelectedDrivePath);
                   } else {
                       moveTask.execute(strSelectedDrivePath);
                   }

               } else {
                   Utility.showToast(getActivity().getApplicationContext(),
                           "File(s)/folder(s) already exists."
                   );
               }

           }
       }


    /**
     * Runs the same checks as move_paste, then starts CopyTask with dialog 7.
     */
    void copy_paste() {
        if (strSourceFolder.equalsIgnoreCase(strSelectedDrivePath)) {
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Source and destination folder is same"
            );
        } else {

            ArrayList<HashMap<String, String>> myFileList = null;
            myFileList = ArrayListContainer.getFilesForMove();

            boolean isDesFilePresent = false;
            boolean isDesEqualsSrc = false;
            for(int i=0; i<myFileList.size();i++) {
                HashMap<String, String> listData = myFileList.get(i);

                String referencefolder = listData.get("referencefolder");
                String fileName=listData.get("filename");
                String path = "";

                if (referencefolder.endsWith("/"))
                    path = referencefolder + fileName;
                else
                    path = referencefolder + "/" + fileName;

                if(path.equalsIgnoreCase(strSelectedDrivePath)){
                    isDesEqualsSrc = true;
                }

                if (!Utility.isFileExistsInFileInfoDB(
                        getActivity().getApplicationContext(), strSelectedDrivePath,
                        fileName)) {
                    isDesFilePresent = true;
                }
            }
            if(isDesEqualsSrc) {
                Utility.showToast(getActivity()
                                .getApplicationContext(),
                        "Source and destination folder is same"
                );
            }

            else if (isDesFilePresent) {
                showDialog(7);
                copyTask = new CopyTask(getActivity().getApplicationContext(), FileFragment.this);

                if (Build.VERSION.SDK_INT >= 14) {
                    copyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            strSelectedDrivePath);
                } else {
                    copyTask.execute(strSelectedDrivePath);
                }
            } else {
                Utility.showToast(getActivity().getApplicationContext(),
                        "File(s)/folder(s) already exists."
                );
            }
        }
    }

    /**
     * Rename function.
     */

    private void rename() {

        // Takes the name of the single selected item into oldFileName; any other selection size
        // gets a toast. Dialog 3 is shown afterwards for the new name.
        if (fileListAdapterNew.checkBoxMap.size() == 1) {
            for (Map.Entry<String, String> entry : fileListAdapterNew.checkBoxMap
                    .entrySet()) {

                String strFilePath = entry.getKey();

                String filename = "";

                filename = strFilePath.substring(
                        strFilePath.lastIndexOf("/") + 1);
                oldFileName = filename;
            }
        } else {
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Select items to move"
            );
        }
        showDialog(3);
    }

    /**
     * Hides the keyboard, then checks the name typed in dialog 3. Blank names, an unchanged name,
     * and names that Utility.checkSpecialCharacters rejects get a toast. A valid name closes the
     * dialog and starts RenameTask with old name, new name and folder.
     */
    void renameFileFolder(ClearableEditText cetName) {

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(cetName.getApplicationWindowToken(), 0);

        String newFileName = cetName.getText().toString().trim();
        strErrorMessage = "";

        if (newFileName.equals("") || newFileName.length() <= 0) {

            Toast.makeText(
                    getActivity().getApplicationContext(),
                    "File/folder name cannot be blank",
                    Toast.LENGTH_SHORT).show();

        } else {
            if (oldFileName.equals(newFileName)) {

                Toast.makeText(
                        getActivity().getApplicationContext(),
                        "File/folder already exists.",
                        Toast.LENGTH_SHORT).show();

            } else if (Utility.checkSpecialCharacters(newFileName)) {

                Toast.makeText(
                        getActivity().getApplicationContext(),
                        "File/folder name cannot contain < > ` / ? | : * \" .",
                        Toast.LENGTH_SHORT).show();

            } else {

                removeDialog();

                renameTask = new RenameTask(getActivity().getApplicationContext(), FileFragment.this);

                if (Build.VERSION.SDK_INT >= 14) {
                    renameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oldFileName, newFileName, strSelectedDrivePath);
                } else {
                    renameTask.execute(oldFileName, newFileName, strSelectedDrivePath);
                }
            }
        }

    }

    /**
     * Leaves paste mode, then, for each result detail marked SUCCESS, updates the local cache,
     * file rows, cached moves and favourites. Detail i is paired with entry i of the move list, so
     * MoveTask must report in the list's order. For "b.txt" moved from "/A" to "/C",
     * referencefolder becomes "/A/b.txt" and newpath "/C/b.txt".
     */
    @Override
    public void onMoveTaskCompleted() {

        handleCasesAfterCopyOrMove();

        String result = moveTask.getResult();


        if (result.equalsIgnoreCase("SUCCESS")) {

            String referencefolder = "";
            String newreferencefolder = moveTask.getDestinationPath();
            String newpath = "";
            String filename = "";

            int fileCount = 0;

            ArrayList<Hashtable<String, String>> details = moveTask
                    .getDetails();

            for (int i = 0; i < details.size(); i++) {
                Hashtable<String, String> map = details.get(i);
                if (map.get("result").equalsIgnoreCase("SUCCESS")) {

                    fileCount++;

                    HashMap<String, String> listData = ArrayListContainer
                            .getFilesForMove().get(i);
                    referencefolder = listData.get("referencefolder");
                    filename = listData.get("filename");
                    if (newreferencefolder.endsWith("/"))
                        newpath = newreferencefolder + filename;
                    else
                        newpath = newreferencefolder + "/" + filename;

                    if (referencefolder.endsWith("/"))
                        referencefolder = referencefolder + filename;
                    else
                        referencefolder = referencefolder + "/" + filename;

                    Utility.updateCacheDataForRename(getActivity()
                                    .getApplicationContext(), filename, filename,
                            listData.get("referencefolder"), newreferencefolder
                    );
                    Utility.updateFileDataForRename(getActivity()
                                    .getApplicationContext(), filename, filename,
                            listData.get("referencefolder"), newreferencefolder
                    );

                    Utility.changeFileFromCacheForMove(getActivity()
                                    .getApplicationContext(), referencefolder, newpath,
                            filename
                    );

                    Utility.updateFavDataForRename(getActivity()
                                    .getApplicationContext(), filename, filename,
                            listData.get("referencefolder"), newreferencefolder
                    );
                }
            }

            // At least one success reloads the listing and the pager; none means every item
            // already existed at the destination.
            if (fileCount > 0) {

                Utility.showToast(
                        getActivity().getApplicationContext(),
                        "Selected items have been moved"
                );

                refreshLoader("", 0);
                mListener.updatePagerFragment(0, "gallery");

            } else {

                Utility.showToast(
                        getActivity().getApplicationContext(),
                        "File already exists"
                );
            }

        } else if (result.toLowerCase().indexOf(
                "invalid username or password") == -1
                && !result
                .equalsIgnoreCase("INVALID PASSWORD")) {
            // For non-credential failures: a canceled account wipes data, an invalid server
            // address starts a lookup, the other account errors wipe data, and any other non-empty
            // text is shown. The final else handles credential failures.
            if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(
                        getActivity().getApplicationContext(),
                        "Enter a valid username/email or password to access your account"
                );
            } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                getServerThreadCall();
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(
                        getActivity().getApplicationContext(),
                        getActivity().getResources().getString(
                                R.string.MSG_AUTHEHTICATION_FAILED)
                );
            } else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(),
                        getActivity().getResources().getString(R.string.account_not_yet_configured));
            } else if (!result.equalsIgnoreCase("")) {

                Toast.makeText(getActivity().getApplicationContext(), result,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Enter a valid username/email or password to access your account"
            );
        }

        removeDialog();

    }

    /**
     * First refreshes folder details in the background and closes dialog 16. Stops if the activity
     * is finishing or the task has no result. On SUCCESS each path, with any trailing slash
     * dropped, is split into name and folder and removed from every local table, cache,
     * favourites, upload list and download list. The quota-full flag is set to "false" once space
     * was freed.
     */
    @Override
    public void onTaskMultipleDeleteCompleted(ArrayList<String> arrPath) {

        FolderDetailsTask foldertask = new FolderDetailsTask(act.getApplicationContext());

        if (Build.VERSION.SDK_INT >= 14) {
            foldertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            foldertask.execute();
        }

        removeDialog();
        if (act.isFinishing()) {
            return;
        }


        String result = omultipleDeleteTask.getResult();

        if(result == null){
            return;
        }


        if (result.equalsIgnoreCase("SUCCESS")) {

            String referenceFolder = "";

            for (String st : arrPath) {
                String strPath = st;
                if (strPath.endsWith("/")) {
                    strPath = strPath.substring(0, strPath.lastIndexOf("/"));
                }

                String filename = strPath.substring(strPath.lastIndexOf("/") + 1);


                referenceFolder = strPath.substring(0,
                        strPath.lastIndexOf("/"));

                if (referenceFolder.equalsIgnoreCase(""))
                    referenceFolder = "/";

                Utility.deleteCacheDataForDelete(getActivity()
                                .getApplicationContext(), referenceFolder,
                        filename
                );
                Utility.deleteFileDataForFav(referenceFolder, filename,
                        getActivity().getApplicationContext(), "0"
                );
                Utility.deleteFileDataForDelete(getActivity()
                                .getApplicationContext(), referenceFolder,
                        filename, "0"
                );
                Utility.deleteFileFromCache(getActivity()
                        .getApplicationContext(), referenceFolder, filename);
                Utility.deleteFileFromUploadDB(getActivity()
                        .getApplicationContext(), referenceFolder, filename);

                SharedPreferences sharedPreferences = getActivity()
                        .getSharedPreferences("IBackupPrefFile",
                                Context.MODE_PRIVATE);
                SharedPreferences.Editor ibackupPrefEditor = sharedPreferences
                        .edit();

                String isquotafull = sharedPreferences.getString("isquotafull",
                        "true"
                );

                if (isquotafull.equalsIgnoreCase("true")) {
                    ibackupPrefEditor.putString("isquotafull", "false");
                    ibackupPrefEditor.commit();
                }


                try {
                    ((FileListActivity) act).removeFileFromDownloadListOnDelete(strPath);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }

            fileListAdapterNew.checkBoxMap.clear();
            refreshLoader("", 0);
            // When the deleted count equals the adapter's item count the pager is removed;
            // otherwise it is updated.
            if(fileListAdapterNew.getItemCount() != arrPath.size()){
                mListener.updatePagerFragment(0, "gallery");
            }
            else{
                mListener.removePager1();
            }
            // The toast is singular or plural depending on how many paths were deleted.
            if(arrPath.size() > 1){
                Toast.makeText(getActivity().getApplicationContext(), "Selected items have been deleted", Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(getActivity().getApplicationContext(), "Selected item has been deleted", Toast.LENGTH_SHORT).show();
            }

        } else {
            if (result.equals("")) {
                Toast.makeText(getActivity().getApplicationContext(), "Unable to delete the file", Toast.LENGTH_SHORT).show();
            } else if (result.toLowerCase().indexOf("invalid username or password") == -1
                    && !result.equalsIgnoreCase("INVALID PASSWORD")) {
                // This test and the server-address and not-configured tests below read the
                // result of the delete task.
                if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
                } else if(result!=null && result.indexOf("ACCOUNT IS BLOCKED")!=-1){
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_blocked));
                } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                    getServerThreadCall();
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_INVALID_SERVER));
                } else if (result.indexOf("ACCOUNT NOT YET CONFIGURED") != -1) {
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.accountnotyetconfigured));
                } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                    Utility.deleteAlldata(getActivity().getApplicationContext());
                    Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
                } else if (!result.equalsIgnoreCase("")) {
                    Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
                }
            } else {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.ERROR_PASSWORD_CHANGE));
            }

        }
    }


    /**
     * Handles CopyTask's answer like onMoveTaskCompleted, except that each successful entry of the
     * move list gets the destination as its reference folder. That entry then updates the matching
     * row if it exists there, or is inserted as a copy. Detail i pairs with list entry i.
     */
    @Override
    public void onCopyTaskCompleted() {

        if (act.isFinishing()) {
            return;
        }

        handleCasesAfterCopyOrMove();

        String result = copyTask.getResult();
        if (result.equalsIgnoreCase("SUCCESS")) {

            String newreferencefolder = copyTask.getDestinationPath();
            int fileCount = 0;
            ArrayList<Hashtable<String, String>> details = copyTask
                    .getDetails();

            for (int i = 0; i < details.size(); i++) {
                Hashtable<String, String> map1 = details.get(i);
                if (map1.get("result").equalsIgnoreCase("SUCCESS")) {

                    fileCount++;
                    HashMap<String, String> map = ArrayListContainer
                            .getFilesForMove().get(i);
                    map.remove("referencefolder");
                    map.put("referencefolder", newreferencefolder);

                    if (Utility.checkFileExists(getActivity()
                                    .getApplicationContext(),
                            map.get("referencefolder"), map.get("filename")
                    )) {
                        Utility.updateFileDb(getActivity()
                                        .getApplicationContext(), map.get("filename"),
                                map.get("referencefolder"),
                                map.get("contentlength"),
                                map.get("lastmodifieddate"),
                                map.get("hasthumbnail"), map.get("version")
                        );
                    } else {

                        Utility.insertToFileInfoDBForCopy(map,
                                getActivity().getApplicationContext()
                        );
                    }
                }
            }

            if (fileCount > 0) {

                Utility.showToast(
                        getActivity().getApplicationContext(),
                        "Selected items have been copied"
                );

                refreshLoader("", 0);
                mListener.updatePagerFragment(0, "gallery");

            } else {

                Utility.showToast(getActivity()
                                .getApplicationContext(),
                        "File/folder already exists."
                );
            }

        } else if (result.toLowerCase().indexOf(
                "invalid username or password") == -1
                && !result
                .equalsIgnoreCase("INVALID PASSWORD")) {
            if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(
                        getActivity().getApplicationContext(),
                        "Enter a valid username/email or password to access your account"
                );
            } else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
                getServerThreadCall();
            } else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(
                        getActivity().getApplicationContext(),
                        getActivity()
                                .getResources()
                                .getString(
                                        R.string.MSG_AUTHEHTICATION_FAILED)
                );
            } else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
                Utility.deleteAlldata(getActivity().getApplicationContext());
                Utility.showToast(getActivity().getApplicationContext(),
                        getActivity().getResources().getString(R.string.account_not_yet_configured));
            } else if (!result.equalsIgnoreCase("")) {

                Toast.makeText(getActivity().getApplicationContext(), result,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Utility.deleteAlldata(getActivity().getApplicationContext());
            Utility.showToast(
                    getActivity().getApplicationContext(),
                    "Enter a valid username/email or password to access your account"
            );
        }

        removeDialog();

    }
	
	  //this thread function is used to call server on different thread	
	private void getServerThreadCall() {
		// Looks up the server address on a plain thread with the stored user name and password;
		// nothing waits for the result.
		Runnable runnable = new Runnable() {
		    public void run() {
		    	SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		    	HttpUtils.getServerAddress(sharedPreferences.getString("username", ""),sharedPreferences.getString("password", ""), context);
		    }
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Returns 1 when the selection holds a device folder, otherwise 0.
	 */
	public int isphonedeviceitemPresent(){
		int boolval = 0;
		boolval = fileListAdapterNew.checkBoxMap.doesContainDeviceFolder() ? 1 : 0;
		return boolval;
	}
		
	
	@Override
    public void onPause() {
    
        super.onPause();
        
    }
	
	 @Override
	 public void onSaveInstanceState(Bundle outState) {

	     super.onSaveInstanceState(outState);

	 }

    

    //This function builds the server URL of the thumbnail of a file
    	public String getURLforI_Thmb(String fname,String strFolderPath,String filesizes) {
    		String me = "";
    		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE); 
			String strpublickey		= sharedPreferences.getString("encpassword", "");
			String sname 		    = sharedPreferences.getString("servername", "");
			String uname		    = sharedPreferences.getString("username", "");
			String pwd			    = sharedPreferences.getString("password", "");	
			strpublickey 	= strpublickey==null?"":strpublickey;
			if(strpublickey!=null && !strpublickey.equalsIgnoreCase(""))
				strpublickey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strpublickey);
			String version=Utility.getFileVersion(getActivity().getApplicationContext(), fname, strFolderPath);
			MD5.md5(strFolderPath+fname+filesizes);
			String strRemotePath_IN_UTF = strFolderPath.endsWith("/")?strFolderPath+fname:strFolderPath+"/"+fname;
			try {
					// The query parameters are uid, pwd, p (the full path, e.g. "/A/x.jpg"),
					// thumbnail_type I, the version stored for the file, and pvtkey. All but
					// version are URL-encoded as UTF-8.
					me="https://"+sname+"/sc/evs/getThumbnail?uid="+URLEncoder.encode(uname,"UTF-8")+"&pwd="+URLEncoder.encode(pwd,"UTF-8")+"&p="+URLEncoder.encode(strRemotePath_IN_UTF,"UTF-8")+"&thumbnail_type=I&version="+version+"&pvtkey="+URLEncoder.encode(strpublickey,"UTF-8");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

    		return me;
    	}
    	
    	
    	

		public Boolean isLoading(){
			return loadingStarted;
		}
		
		//to refresh the data loaded on list
		public Boolean refreshLoader(String strFrom, int loader_selected) {
					//remove any ongoing dialog progress		 
					Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.id_detailfragment);
					// When the detail pane shows a PagerFragment, an existing "dialog" fragment is
					// detached; otherwise dialog 1 is shown.
					final PagerFragment pager=new PagerFragment();
					if(fragment != null && fragment.getClass() == pager.getClass()){
						FragmentTransaction fragmentTransaction 	= getActivity().getSupportFragmentManager().beginTransaction();
		    		   Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		    		    if (prev!=null)//check the dilalog fragment prasent in the current context
		    		       fragmentTransaction.detach(prev);//dettach it and proceed
		    		    else//show the progress
		    		    	showDialog(1);
					}
					
					// Both branches restart the given loader; an empty strFrom also hides the
					// counts until onLoadFinished shows them again.
					if(strFrom.equals("")){
							countView.setVisibility(View.GONE);
							getActivity().getSupportLoaderManager().restartLoader(loader_selected,null,this);
					}else {
						getActivity().getSupportLoaderManager().restartLoader(loader_selected,null,this);
					 }
					
					if(Utility.getAllFilesForDownload_count(act, "0")>0){
						cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
					}else{
						cancel_restore_bottom_layout.setVisibility(View.GONE);
					}
						
						
					// An empty adapter shows the loading state until the reload finishes.
					if(fileListAdapterNew.getItemCount() == 0)
					{
						textMiddle.setVisibility(View.VISIBLE);
						textMiddle.setText("Loading...");
						titleProgressBar.setVisibility(View.VISIBLE);
						textNoFile.setVisibility(View.INVISIBLE);
					}
				return true;
		}

		/**
		 * Shows dialog 33 for the share selection under the shared "dialog" tag.
		 */
		private void showPasswordDialogForShare(){
			FragmentTransaction fragmentTransaction 		= getActivity().getSupportFragmentManager().beginTransaction();
   		   	Fragment prev 		    						= getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
   		    if (prev!=null)//check the dilalog fragment prasent in the current context
   		       fragmentTransaction.detach(prev);//dettach it and proceed
			  DialogFragment newFragment 					= new MyDialogfileFragment(this,33);
		      newFragment.show(fragmentTransaction, "dialog");
		}

		public void showShareDialog(){
			FragmentTransaction fragmentTransaction 		= getActivity().getSupportFragmentManager().beginTransaction();
   		   	Fragment prev 		    						= getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
   		    if (prev!=null)//check the dilalog fragment prasent in the current context
   		       fragmentTransaction.detach(prev);//dettach it and proceed
			  DialogFragment newFragment 					= new MyDialogfileFragment(this,getActivity(),10);
		      newFragment.show(fragmentTransaction, "dialog");
		}

		/**
		 * Closes the progress dialog. On SUCCESS it renames the cached entry and file row in the
		 * current folder, reloads loader 0 and tells the pager; the tablet call also passes the
		 * new name. An empty result, credential errors, account errors and an invalid server
		 * address each get their own handling; any other text is shown as it is.
		 */
		@Override
		public void onTaskRenameCompleted() {
			removeDialog();
			String strResult = renameTask.getResult();
			if(strResult.equalsIgnoreCase("SUCCESS"))
			{
				Utility.changeFileFromCacheForRename(getActivity().getApplicationContext(), strSelectedDrivePath, renameTask.getOldName(), renameTask.getNewName());
				Utility.updateFileDataForRename(getActivity().getApplicationContext(), renameTask.getNewName(), renameTask.getOldName(), strSelectedDrivePath, renameTask.getNewPath());
				refreshLoader("", 0);
				if(Utility.isTabletDevice(getActivity()))
					mListener.updatePagerFragment(itemPostion, "gallery", renameTask.getNewName());
				else
					mListener.updatePagerFragment(itemPostion, "gallery");
				Toast.makeText(getActivity().getApplicationContext(), "File/Folder renamed", Toast.LENGTH_SHORT).show();
			}
			else if(strResult.equals(""))
			{
				Toast.makeText(getActivity().getApplicationContext(), "Unable to rename the file", Toast.LENGTH_SHORT).show();
			}
			else if(strResult.toLowerCase().indexOf("invalid username or password") != -1 || strResult.equalsIgnoreCase("INVALID PASSWORD"))
			{
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
			}
			else if(strResult.equalsIgnoreCase("you are trying to access a canceled account."))
			{
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
			}
			else if(strResult.indexOf("INVALID SERVER ADDRESS") != -1)
			{
				//Find new server ip on different thread
				getServerThreadCall();
			}
			else if(strResult.equalsIgnoreCase("AUTHENTICATION FAILED"))
			{
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}
			else if(strResult.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED"))
			{
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_not_yet_configured));
			}
			else
			{
				Toast.makeText(getActivity().getApplicationContext(), strResult, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void showProgressForRenameTask() {
			showDialog(1);
		}

			/**
			 * Records this class's name on the activity so that an authorisation started there
			 * returns to this fragment.
			 */
			void callAuthorizeOnParentActivity(){
				((TargetFragmentInterface)getActivity()).setFragmentToCall(this.getClass().getName());
			}

		public void onPrivateXMLTaskCompleted() {
			removeDialog();
		}

    	/*
    	 *  
    	 *  CommonShareInterface -- Interface Methods Implementation
    	 * */
		
		 /*
	 	 *  copy public shared link
	     */
		
		@Override
		public void copyPublicLink() {
			// Starts ShareTask with empty view and password settings; onShareTaskCompleted then
			// copies the link to the clipboard.
			shareType = ShareType.COPY_PUBLIC_LINK;
			launchShareTask("","");
		}

		/*
		 *  E-MAIL files info
		 */
		@Override
		public void emailLink() {
			// Goes through the export chooser with canView "NO"; when the share finishes, the mail
			// intent is built from the component chosen there.
			shareType = ShareType.NORMAL_SHARE;
			onShareSettingDilaogClosed("NO","");
		}
		
		/*
		 *  Post on FB Wall.   FROM COMMON CLASS
		 * */
		
		@Override
		public void postOnWall() {
			shareType = ShareType.POST_ON_WALL;
			launchShareTask("","");
		}

		/*
		 *  Post on FB Friend Wall.   FROM COMMON CLASS
		 * */
		
		@Override
		public void postOnFriendWall() {
			// Only records this fragment on the activity; no share task starts here.
			shareType = ShareType.POST_ON_FRIENDS_WALL;
			callAuthorizeOnParentActivity();
		}
		

		/*
		 *  Tweet the selected File     FROM COMMON CLASS
		 * */
		
		@Override
		public void twtMesg() {
				// Posts through Twitter after authentication, or immediately when a token is
				// stored.
				shareType = ShareType.TWEET;
				authenticateWithTwitter();
				
		}
		
		/*
		 *  Make PROPER SHARE LIST FOR ShareTask Call     FROM COMMON CLASS
		 * */
		
		void sendDataForShare(ActionMode mode){
			
			// Copies the selection into the shared share list as ShareInfo values (path, type,
			// name, thumbnail flag, version, "0"), then shows dialog 33 and closes the action
			// mode. With more than one item, the share type is forced to NORMAL_SHARE and entries
			// are added by index in iteration order.
			if (fileListAdapterNew.checkBoxMap.size() > 0) {				
                if (fileListAdapterNew.checkBoxMap.size() == 1) {
                  
                    ArrayListContainer.setFilesForShare(null);
                    Set<String> set = fileListAdapterNew.checkBoxMap.keySet();
                    Iterator<String> myIterator = (Iterator<String>) set.iterator();

                    while (myIterator.hasNext()) {                    
                        String key = myIterator.next();
                        HashMap<String, String> tempMap = fileListAdapterNew.checkBoxMap.get(key);
                       
                        ArrayListContainer.getFilesForShare().add(new ShareInfo(key, tempMap.get("filetype").toString(), tempMap.get("filename")
                                .toString(),tempMap.get("filethumb").toString(),tempMap.get("fileversion").toString(),"0"));
                    }
                   
                   showPasswordDialogForShare();
                    
                } else {
                	 shareType = ShareType.NORMAL_SHARE;
                    ArrayListContainer.setFilesForShare(null);
                    Set<String> set = fileListAdapterNew.checkBoxMap.keySet();
                    Iterator<String> myIterator = (Iterator<String>) set.iterator();
                    
                    int counter = 0;
                    
                    while (myIterator.hasNext()) {                    
                        String key = myIterator.next();
                        HashMap<String, String> tempMap = fileListAdapterNew.checkBoxMap.get(key);
                       
                         
                        ArrayListContainer.getFilesForShare().add(counter, new ShareInfo(key, tempMap.get("filetype").toString(), tempMap.get("filename")
                                .toString(),tempMap.get("filethumb").toString(),tempMap.get("fileversion").toString(),"0"));
                        counter++;
                       
                    }
               
                    showPasswordDialogForShare();
                    
                }
                
                mode.finish();
               
           }else
           {
          
           		 Utility.showToast(getActivity().getApplicationContext(), "Select items to share");
           
           } 
			
					
		}
		 /**
		  * Posts an empty message to shareHandler after ShareTask.DELAY.
		  */
		 public void shareCallBack(){
			 shareHandler.sendEmptyMessageDelayed(0,ShareTask.DELAY);
		 }
		/*************************************************************************
		 * 
		 * Share App launch and email
		 * 
		 * ***********************************************************************
		 * */
		 void showExportDialog(Bundle canViewBundle){
			// ExportDialogFragment gets request code 4000 and this fragment as its target; the
			// chosen component returns through doSomethingWithReceivedIntent.
			FragmentTransaction fragmentTransaction 	= getFragmentManager().beginTransaction();
	   		Fragment prev 									= getFragmentManager().findFragmentByTag("dialog");
	   		if (prev!=null)//check the dilalog fragment prasent in the current context
	   		       fragmentTransaction.detach(prev);//dettach it and proceed
	    	DialogFragment newFragment 	= new ExportDialogFragment();
	    	  newFragment.setArguments(canViewBundle);
		      newFragment.setTargetFragment(this, 4000);
			  newFragment.show(fragmentTransaction, "dialog");
		}
		 
		public void removeExportDialog(){
            try{
                DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
                if (prev != null)
                	prev.dismiss();
                
            }catch(Exception e){
            	
            }
		}

		@Override
		public void doSomethingWithReceivedIntent(Intent data) {
				// Closes the chooser and keeps its intent, which NORMAL_SHARE later uses to open
				// mail with the chosen component.
				removeExportDialog();
				imageReturnedIntent = data;
				Bundle shareBundle = imageReturnedIntent.getExtras();
				strComponentSelectedName = shareBundle.getString("name");
				if(strComponentSelectedName.contains("facebook"))
					shareType = ShareType.POST_ON_WALL;
				launchShareTask(shareBundle.getString("sharecanview"), shareBundle.getString("sharepassword"));
				
		}
		/*********************************************************************************************
		 * 
		 * Share taskLuchner
		 * 
		 *********************************************************************************************
		 */
		private void launchShareTask(String sharecanview, String sharepassword)
		{
			// Dialog 11 shows while ShareTask runs with the view and password settings; the task
			// then calls onShareTaskCompleted.
			showDialog(11);
			shareTask = new ShareTask(getActivity(),this);		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {sharecanview,sharepassword});
	        }else{
	        	shareTask.execute(new String[] {sharecanview,sharepassword});
	        }
		}
		@Override
		public void onShareTaskCompleted(String[] filesForShareMailOnly) {
			// On SUCCESS the link is used according to shareType: a Facebook link post, the
			// friend-list screen, a clipboard copy, or a mail intent to the component picked in
			// the export dialog; TWEET has no branch here. On failure, credential and account
			// errors wipe data, an invalid server address starts a lookup, and other non-empty
			// text is shown.
			removeDialog();
			String strResult = shareTask.getResult();
			/******** After share Task Completion use the share link according to the share type *********/
		if(strResult.equalsIgnoreCase("SUCCESS"))
		{
			String strFileURL = shareTask.getShareLink();
			String filePath = shareTask.getPath();
			String filetype = shareTask.getFileType();
			String isSyncFile = shareTask.get_isSyncFile();
			
			if(shareType == ShareType.POST_ON_WALL)
			{	
				showFBPostDialog(filePath,filetype, filePath.substring(filePath.lastIndexOf("/")+1), strFileURL,isSyncFile);	
			}
			else if(shareType == ShareType.POST_ON_FRIENDS_WALL)
			{
				showFacebookFriendList(filePath,filetype, filePath.substring(filePath.lastIndexOf("/")+1), strFileURL,isSyncFile);
			}
			else if(shareType == ShareType.COPY_PUBLIC_LINK)
			{
				ClipboardInterface.copyLink(getActivity().getApplicationContext(), strFileURL);
			}
			else if(shareType == ShareType.NORMAL_SHARE)
			{
				EmailInterface.openMailIntentForShare(imageReturnedIntent.getComponent(),getActivity(),filesForShareMailOnly);	
			}

		}else
		{
			 if(strResult.toLowerCase().indexOf("invalid username or password") != -1 || strResult.equalsIgnoreCase("INVALID PASSWORD"))
		   	        	{
		   	        		Utility.deleteAlldata(getActivity());
		   	        		Utility.showToast(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account");
		   	        	}
		   	        	
		   	        	else if(strResult.indexOf("INVALID SERVER ADDRESS") != -1)
		   	        	{
		   				//Find new server ip on different thread	
		   	        		getServerThreadCall();
		   	        	}
		   	        	else if(strResult.equalsIgnoreCase("AUTHENTICATION FAILED"))
		   	        	{
		   	        		Utility.deleteAlldata(getActivity().getApplicationContext());
		   	        		Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		   	        	} else if(strResult.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED"))
		   	        	{
		   	        	Utility.deleteAlldata(getActivity().getApplicationContext());
		   	        	Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_not_yet_configured));
		   	    	 
		   	       } else if(!strResult.equalsIgnoreCase(""))
		   	        	{
		   	        		Utility.showToast(getActivity().getApplicationContext(), strResult);
		   	        	}
		}
		}
		void showFBPostDialog(String filePath,String filetype, String fileName, final String strFileURL, String isSyncFile)
		{
			// Only a link post is built; the file arguments are not part of the content.
			if( ShareDialog.canShow( ShareLinkContent.class ) ) 
			{
				   ShareLinkContent shareContent = new ShareLinkContent.Builder().setContentUrl( Uri.parse( strFileURL ) ).build();
		    	shareDialog.show(shareContent);
			}
		}
		
		void showTwitterPostDialog(String filePath)
		{
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev 		     = 	getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev!=null)//check the dilalog fragment prasent in the current context
			       fragmentTransaction.detach(prev);//dettach it and proceed
			DialogFragment newFragment 		= 	new TwitterPostDialog(getActivity(), filePath,this);
			newFragment.show(fragmentTransaction, "dialog");
		}
		
		void showFacebookFriendList(String filePath,String filetype, String fileName, String fileLink, String isSyncFile)
		{	Intent i = new Intent(getActivity(), FbFriendShareActivity.class);
			final Bundle extras = new Bundle();
			extras.putString("filepath", filePath);
			extras.putString("filetype", filetype);
			extras.putString("fileName", fileName);
			extras.putString("fileLink", fileLink);
			extras.putString("isSyncFile", isSyncFile);
			i.putExtras(extras);
		    startActivity(i);
		}
		
		void authenticateWithTwitter(){
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE); 
			// A stored "user_token" means Twitter is already authorised, so ShareTask runs at
			// once. Otherwise dialog 13 shows while TwitterAuthenticateTask runs and passes the
			// sign-in URL back through openTwitterWebview.
			if(sharedPreferences.contains("user_token")){
				launchShareTask("","");
			}else{
				((TargetFragmentInterface)getActivity()).setFragmentToCall(this.getClass().getName());
				showDialog(13);
				task = new TwitterAuthenticateTask(getActivity(),this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
		        }else{
		        	task.execute(new String[] {});
		        }
			}
		}


		@Override
		public void openTwitterWebview(String url) {
			// Replaces the progress dialog with the web-view sign-in dialog, passing the URL under
			// "url".
			removeDialog();
			Bundle authenticationBundle = new Bundle();
			authenticationBundle.putString("url", url);
			showTwitterAuthenticatonDialog(authenticationBundle);

		}
		void showTwitterAuthenticatonDialog(Bundle authenticationBundle){
			FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev 		    					= getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			
			if (prev!=null)//check the dilalog fragment prasent in the current context
			       fragmentTransaction.detach(prev);//dettach it and proceed
			TwitterWebviewFragment newDialogFragment = new TwitterWebviewFragment(getActivity(),this);
			newDialogFragment.setArguments(authenticationBundle);
		    newDialogFragment.show(fragmentTransaction, "dialog");
		    
		   
		}
		
		@Override
		public void tweet(String msg) {
			// Each space-newline pair becomes a single space, so "Look \nhere" is sent as "Look
			// here". A message that is empty after trimming is not sent.
			toTweet = msg;
			toTweet = toTweet.replace(" \n", " ");
			if(toTweet.trim().length() > 0){
				removeDialog();
				showDialog(13);
				tweetTask = new TweetTask(getActivity(), this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						tweetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {toTweet});
			        }else{
			        	tweetTask.execute(new String[] {toTweet});
			        }
			}
		}

		@Override
		public void onTweetTaskCompleted() {
			removeDialog();
			// Handles TweetTask's result. SUCCESS confirms, "Authenticate" restarts authorisation,
			// "retweet" reports a duplicate, and anything else is shown, or replaced with a
			// no-connection message when offline. A null result does nothing.
			String result = tweetTask.getResult();
			 if (result != null) {
			if(result.equalsIgnoreCase("SUCCESS")){
					Utility.showToast(getActivity().getApplicationContext(), "File has been posted on Twitter");
				
			}else if(result.equalsIgnoreCase("Authenticate")){
					authenticateWithTwitter();
				
			}else if(result.equalsIgnoreCase("retweet")){
				Utility.showLongToast(getActivity().getApplicationContext(), "The tweet \""+toTweet+"\" is a duplicate and cannot be sent");
				
			}else{
				  if(Utility.isOnline(getActivity()))
					 Utility.showToast(getActivity().getApplicationContext(), result);
				  else
					  Utility.showToast(getActivity().getApplicationContext(), "No Internet Connection");
			}
			 }
			
		}


		@Override
		public void onTwitterAuthenticationFinished(Integer resultCode) {
			removeDialog();
			// Only resultCode 10001 schedules the delayed share; a null code or any other value
			// just closes the dialog.
			if(resultCode!=null) {
				if(resultCode == 10001)
					shareCallBack();

			}
		}

		
		@Override
		public void onShareSettingDilaogClosed(String canView,String password) {
				//Create a Bundle for the share app chooser
				Bundle canViewBundle = new Bundle();
				canViewBundle.putString("mimetype", "text/*");
				canViewBundle.putString("mail", "yes");
				canViewBundle.putString("share", "yes");
				canViewBundle.putString("sharecanview", canView);
				canViewBundle.putString("sharepassword", password);
				showExportDialog(canViewBundle);
		}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Routes answers by request code: 220 storage for a click, 226 storage for restore, 221
		// select-all, 222 contacts, 223 calendar, 224 SMS, 225 call logs, 227 the device-folder
		// set. Each single-group case clears its flag when any entry is denied and marks
		// never-ask-again when no rationale is offered. On success it replays the pending long
		// press or item click, long press first.
		switch (requestCode) {
		case 220:
		case 226:
			// If request is cancelled, the result arrays are empty.
			hasStoragePermissions = true;
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				if (android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
						|| android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {

					int resultCode = grantResults[i];
					if (resultCode == PackageManager.PERMISSION_DENIED) {
						hasStoragePermissions = false;
						boolean showRationale = this.shouldShowRequestPermissionRationale(permission);
						if (!showRationale) {
							// user also checked "never ask again"
							neverAskAgainClickedForStorage = true;
						}
					} else {
						hasStoragePermissions = true;
					}
				}
			}
			// Code 226 came from the restore button, so a grant starts the restore; code 220 came
			// from a click, which is replayed.
			if (requestCode == 226) {
				if (hasStoragePermissions) {
					restoreAllFilesAndFolder();
				}
			} else {
				if (hasStoragePermissions) {
					if(callOnLongItemClicked){
						callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
						callOnLongItemClicked = false;
					} else if (callItemListClicked) {
						callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
						callItemListClicked = false;
					}
				}
			}
			break;
		case 221:
			Cursor positionCursor = fileListAdapterNew.getCursor();
			ArrayList<String> allPermissionList = new ArrayList<String>();
			HashMap<Integer, String> positionMap = new HashMap<Integer, String>();
			requestPermissionsforSelectAll = permissions;
			neverAskAgainList = new ArrayList<String>();
			// Both lists come from the same array, so removeAll empties allPermissionList, and the
			// loop below leaves exactly the granted permissions in it.
			for (int i = 0; i < requestPermissionsforSelectAll.length; i++) {
				allPermissionList.add(requestPermissionsforSelectAll[i]);
			}
			ArrayList<String> accessPermissionList = new ArrayList<String>();
			for (int i = 0; i < permissions.length; i++) {
				accessPermissionList.add(permissions[i]);
			}
			allPermissionList.removeAll(accessPermissionList);
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
					allPermissionList.add(permissions[i]);
				}
			}
			// A permission that is neither granted nor offered a rationale counts as
			// never-ask-again and is listed in the settings dialog.
			for (String permission : requestPermissionsforSelectAll) {
				showRationale = shouldShowRequestPermissionRationale(permission);
				if (!showRationale && !allPermissionList.contains(permission)) {
					neverAskAgainList.add(permission);
				}
			}
			if (neverAskAgainList != null && neverAskAgainList.size() > 0) {
				showNeverAskAgainDialogForSelectAll(neverAskAgainList);
			}
			// map each granted permission to the cursor positions it unlocks
			for (int i = 0; i < allPermissionList.size(); i++) {
				if (allPermissionList.get(i).equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)
						|| allPermissionList.get(i).equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// The keys match the names callSelectAll tests: 0 Contacts, 1 Calendar, 2 SMS,
					// 3 Call Logs, 4 Photos, 5 Videos, 6 Music, 7 Other Files. One storage grant
					// unlocks keys 4 to 7.
					positionMap.put(4, "");
					positionMap.put(5, "");
					positionMap.put(6, "");
					positionMap.put(7, "");
				} else if (allPermissionList.get(i).equals(android.Manifest.permission.READ_CONTACTS)
						|| allPermissionList.get(i).equals(android.Manifest.permission.WRITE_CONTACTS)) {
					positionMap.put(0, "");
				} else if (allPermissionList.get(i).equals(android.Manifest.permission.READ_CALENDAR)
						|| allPermissionList.get(i).equals(android.Manifest.permission.WRITE_CALENDAR)) {
					positionMap.put(1, "");
				} else if (allPermissionList.get(i).equals(android.Manifest.permission.READ_PHONE_STATE)) {
					positionMap.put(3, "");
				} else if (allPermissionList.get(i).equals(android.Manifest.permission.READ_SMS)) {
					positionMap.put(2, "");
				}
			}
			// Selects every row again, now limited to the device categories that were unlocked.
			callSelectAll(positionCursor, positionMap);
			break;
		case 224:

			//if request is cancelled, the result arrays are empty
			hasSmsPermissions = true;
			for(int i = 0; i < permissions.length; i++)
			{
				String permission = permissions[i];
				int resultCode = grantResults[i];
				if (resultCode == PackageManager.PERMISSION_DENIED){
					hasSmsPermissions = false;
					boolean showRationale = this.shouldShowRequestPermissionRationale( permission );
					if (! showRationale) {
						// user also checked "never ask again"
						neverAskAgainClickedForSms = true;

					}
				}
			}

			if(hasSmsPermissions){
				if(callOnLongItemClicked){
					callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callOnLongItemClicked = false;
				} else if (callItemListClicked) {
					callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callItemListClicked = false;
				}
			}
			break;
		case 225:
			//if request is cancelled, the result arrays are empty
			hasCallLogsPermissions = true;
			for(int i = 0; i < permissions.length; i++)
			{
				String permission = permissions[i];
				int resultCode = grantResults[i];
				if (resultCode == PackageManager.PERMISSION_DENIED){
					hasCallLogsPermissions = false;
					boolean showRationale = this.shouldShowRequestPermissionRationale( permission );
					if (! showRationale) {
						// user also checked "never ask again"
						neverAskAgainClickedForCallLogs = true;

					}
				}
			}

			if(hasCallLogsPermissions){
				if(callOnLongItemClicked){
					callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callOnLongItemClicked = false;
				} else if (callItemListClicked) {
					callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callItemListClicked = false;
				}
			}
			break;
		case 222:
			//if request is cancelled, the result arrays are empty
			hasContactPermissions = true;
			for(int i = 0; i < permissions.length; i++)
			{
				String permission = permissions[i];
				int resultCode = grantResults[i];
				if (resultCode == PackageManager.PERMISSION_DENIED){
					hasContactPermissions = false;
					boolean showRationale = this.shouldShowRequestPermissionRationale( permission );
					if (! showRationale) {
						// user also checked "never ask again"
						neverAskAgainClickedForContact = true;

					}
				}
			}

			if(hasContactPermissions){
				if(callOnLongItemClicked){
					callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callOnLongItemClicked = false;
				} else if (callItemListClicked) {
					callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callItemListClicked = false;
				}
			}
			break;
		case 223:
			//if request is cancelled, the result arrays are empty
			hasCalendarPermissions = true;
			for(int i = 0; i < permissions.length; i++)
			{
				String permission = permissions[i];
				int resultCode = grantResults[i];
				if (resultCode == PackageManager.PERMISSION_DENIED){
					hasCalendarPermissions = false;
					boolean showRationale = this.shouldShowRequestPermissionRationale( permission );
					if (! showRationale) {
						// user also checked "never ask again"
						neverAskAgainClickedForCalendar = true;

					}
				}
			}

			if(hasCalendarPermissions){
				if(callOnLongItemClicked){
					callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callOnLongItemClicked = false;
				} else if (callItemListClicked) {
					callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callItemListClicked = false;
				}
			}

			break;
		case 227:
			//if request is cancelled, the result arrays are empty
			hasAndroidPermissions = true;
			for(int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int resultCode = grantResults[i];
				if (resultCode == PackageManager.PERMISSION_DENIED) {
					hasAndroidPermissions = false;
					boolean showRationale = this.shouldShowRequestPermissionRationale(permission);
					if (!showRationale) {
						// user also checked "never ask again"
						neverAskAgainClickedForAndroid = true;

					}
				}
			}
			if (hasAndroidPermissions) {
				if(callOnLongItemClicked){
					callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callOnLongItemClicked = false;
				} else if (callItemListClicked) {
					callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callItemListClicked = false;
				}
			}
			break;

		}
	}

	/**
	 * Shows the CoverflowDialogFragment under the shared "dialog" tag.
	 */
	private void showShareSettingDilaog() {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		DialogFragment dialogFragment = new CoverflowDialogFragment(FileFragment.this);
		dialogFragment.show(ft, "dialog");
	}

	/**
	 * isMultiple is true for more than one item. itemType is the single item's "folder" or "file"
	 * type, or "" otherwise.
	 */
	public SelectionDescription describeSelection() {
		SelectionDescription description = new SelectionDescription();
		description.isMultiple = fileListAdapterNew.checkBoxMap.size() > 1? true : false;
		if (fileListAdapterNew.checkBoxMap.size() == 1) {
			String key = null;
			Set<String> set = fileListAdapterNew.checkBoxMap.keySet();
			Iterator<String> iter = set.iterator();
			while (iter.hasNext()) {
				key = iter.next();
			}
			description.itemType = fileListAdapterNew.checkBoxMap.get(key).get("filetype");
		} else {
			description.itemType = "";
		}
		return description;
	}

	@Override
	public void updateListAdapter() {
		fileListAdapterNew.notifyDataSetChanged();
	}


	/**
	 * restore files and folders based on condition
	 */
	public void restoreAllFilesAndFolder() {
		// With any folder selected, dialog 19 is shown first; a selection of files only is
		// restored straight away. An empty selection gets a toast.
		if (fileListAdapterNew.checkBoxMap.size() > 0) {

			if (resfolderCount > 0) {
				showDialog(19);
			} else {
				mulitpleRestore();
			}

		} else {
			Utility.showToast(getActivity(), "Select items to download");

		}

	}

	/**
	 * restore the selected files and folders
	 */
	public void mulitpleRestore() {
		// With no folders counted, every key goes to the file list without checking its type;
		// otherwise each key is sorted by its filetype. Dialog 18 shows while DownloadProcessTask
		// runs on the serial executor and then calls onDownloadProcessCompleted.
		Set<String> set = fileListAdapterNew.checkBoxMap.keySet();
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();
		for (String item : set) {
			if (resfolderCount == 0) {
				fileList.add(item);
			} else {
				if (fileListAdapterNew.checkBoxMap.get(item).get("filetype").equalsIgnoreCase("folder")) {
					folderList.add(item);
				} else {
					fileList.add(item);
				}
			}

		}

		showDialog(18);
		downloadProcesstask = new DownloadProcessTask(getActivity(), this, fileList, folderList, is_syncList);
		downloadProcesstask.execute();

	}

	public void singleRestore(String fileName, String folderFlag) {
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();

		// Folder flag "0" stores the path and posts dialog 21; the download starts later in
		// singleRestoreShowDialog. A file posts dialog 18 and downloads at once. Posting defers
		// the dialog until the current message is handled, so the task is started before the
		// dialog appears.
		if (folderFlag.equals("0")) {
			strSingleFolderPath = fileName;
			folderList.add(fileName);
			new Handler().post(new Runnable() {
				public void run() {
					showDialog(21);
				}
			});
		} else {
			fileList.add(fileName);
			new Handler().post(new Runnable() {
				public void run() {
					showDialog(18);
				}
			});
			downloadProcesstask = new DownloadProcessTask(getActivity(), this, fileList, folderList, is_syncList);
			downloadProcesstask.execute();
		}
	}
	/**
	 * Downloads the folder kept by singleRestore, then clears the stored path.
	 */
	public void singleRestoreShowDialog() {
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();
		folderList.add(strSingleFolderPath);
		new Handler().post(new Runnable() {
			public void run() {
				showDialog(18);
			}
		});
		downloadProcesstask = new DownloadProcessTask(getActivity(), this, fileList, folderList, is_syncList);
		downloadProcesstask.execute();
		strSingleFolderPath = "";
	}

	/**
	 * Same as above, for a folder path given directly.
	 */
	public void singleRestoreShowDialog(String filename) {
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();

		folderList.add(filename);
		new Handler().post(new Runnable() {
			public void run() {
				showDialog(18);
			}
		});
		downloadProcesstask = new DownloadProcessTask(getActivity(), this, fileList, folderList, is_syncList);
		downloadProcesstask.execute();

	}

	public void restoreCancelDialog() {
		// Cancels a running download task with interruption allowed, then empties the host
		// activity's download list.
		if(downloadProcesstask != null && downloadProcesstask.getStatus() != AsyncTask.Status.FINISHED)
			downloadProcesstask.cancel(true);
		if(act instanceof FileListActivity){
			((FileListActivity) act).removeAllFileFromDownloadList();
		}
	}

	@Override
	public void onDownloadProcessCompleted(String code) {
		// SUCCESS reloads loader 0, and the file_count_zero message is shown as a toast; other
		// codes are ignored.
		try{
			removeDialog();
			if (code != null && code.equalsIgnoreCase("SUCCESS")) {
				refreshLoader("", 0);
			} else if (code != null && code.equalsIgnoreCase(context.getResources().getString(R.string.file_count_zero))) {
				Utility.showToast(context, context.getResources().getString(R.string.file_count_zero));
			}
        }catch(Exception e){
		    e.printStackTrace();
        }

	}
	/**
	 * Shows dialog 16 and asks GetTokenTask for an "upgrade" token, which is reported to
	 * onGetTokenTaskCompleted.
	 */
	public void getUpgradeURL() {
		SharedPreferences prefs = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String f = null;
		String s = null;
		String username = prefs.getString("username", f);
		String pswd = prefs.getString("password", s);

		showDialog(16);
		getTokenTask = new GetTokenTask(getActivity().getApplicationContext(), this);
		if (Build.VERSION.SDK_INT < 14)

			getTokenTask.execute("upgrade");
		else
			getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");

	}

	@Override
	public void onGetTokenTaskCompleted(String token) {
		removeDialog();
		// Expects "CODE:data": "SUCCESS:abc" opens the upgrade page with token "abc", and
		// "ERROR:Bad token" shows "Bad token". Only the second field is used, so text after a
		// further colon is dropped; a reply without a colon does nothing.
		if (token.indexOf(":") != -1) {
			String[] response = token.split(":");
			String code = response[0];
			String data = response[1];// error message or token
			if (code.equalsIgnoreCase("SUCCESS")) {
				gotoUpgradePage(data);
			} else {
				Utility.showToast(getActivity().getApplicationContext(), data);
			}
		}
	}

	public void gotoUpgradePage(String token) {

		// Opens the upgrade page in a browser with the token as a query parameter.
		SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String location = preferences.getString("user_location", "");
		String url = "https://www5.backupsite.example/backup/desktop/Auto" + "?token=" + token;

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	public void gotoWebLogin(String token) {
		String url = "https://app.backupsite.example/backup/desktop/Auto" + "?token=" + token;

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	@Override
	public void onRefresh() {
		refreshListing();
	}


	/**
	 * Builds the thumbnail URL for an item. Type "1" uses the sync account's server and
	 * credentials; other types use the main account's. The path is joined as elsewhere, "/A" and
	 * "x.jpg" giving "/A/x.jpg", and encoded as UTF-8. The single-argument URLEncoder.encode used
	 * for the credentials encodes with the platform default charset.
	 */
	private String getImageURL(String filename, String filePath, String fileType,String thumbnailVersion,String fileVersion) {
		String f = null;
		String uid;
		String pwd;
		String server;
		SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

		if (fileType.equalsIgnoreCase("1")) {
			server = sp.getString("idrive_sync_server_address", "");
			uid = sp.getString("idrivesync_username", "");
			pwd = sp.getString("idrivesync_password", "");
		} else {
			uid = sp.getString("username", "");
			pwd = sp.getString("password", "");
			server = sp.getString("servername", "");
		}

		String serverUrl = "https://" + server + "/sc/evs/getThumbnail";

		try {
			if (filePath.endsWith("/")) {
				f = java.net.URLEncoder.encode(filePath + filename, "UTF-8");
			} else {
				f = java.net.URLEncoder.encode(filePath + "/" + filename, "UTF-8");
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String uid_EnDe = URLEncoder.encode(uid);
		String pwd_EnDe = URLEncoder.encode(pwd);

		String URL = serverUrl + "?uid=" + uid_EnDe + "&pwd=" + pwd_EnDe + "&p=" + f + "&thumbnail_type=" + "I"+ "&version=" + fileVersion;

		return new String(URL);

	}

	/**
	 * True only when a Facebook access token exists and includes publish_actions.
	 */
	private boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && accessToken.getPermissions().contains("publish_actions");
	}

	/**
	 * Adds each row of the cursor to the selection after the select-all permission answer; the
	 * arrfoldernames keys come from onRequestPermissionsResult. A device-flagged folder with any
	 * other name, such as Apps, is left out of the map.
	 */
	private void callSelectAll(Cursor data, HashMap<Integer, String> arrfoldernames) {

		if (data != null && data.getCount() > 0) {

			data.moveToFirst();
			do {
				final HashMap<String, String> map = new HashMap<String, String>();

				String strFileName  = data.getString(data.getColumnIndex("filename"));
				String strFileType  = data.getString(data.getColumnIndex("filetype"));
				String lastModifiedDate  = data.getString(data.getColumnIndex("lastmodifieddate"));

				String strHasThumb  = data.getString(data.getColumnIndex("hasthumbnail"));
				String fileVersion  = data.getString(data.getColumnIndex("version"));

				String fullpath="";
				if (strSelectedDrivePath.endsWith("/"))
					fullpath = strSelectedDrivePath + strFileName;
				else
					fullpath = strSelectedDrivePath + "/" +strFileName;

				// Phone folders are only selectable for the categories present in arrfoldernames
				isphonefolder_selected=false;
				CheckBox chkBox = (CheckBox)recyclerView.findViewById(R.id.id_checkBox);
				try {

					fileDb = new DbFileInfo(getActivity().getApplicationContext());
					if (fileDb.isPhoneFolder(fullpath)) {
						if(fileDb.isMyPhoneFolder(fullpath)){
							ismyphonefolder_selected=true;
						}
						isphonefolder_selected=true;
					}
					else if (fileDb.isPhoneFolder(strSelectedDrivePath)) {

						if (fullpath.endsWith("Contacts")) {
							ismyphonefolder_selected=true;
							isphonefolder_selected=true;
						}
						else if(fullpath.endsWith("Calendar")){
							ismyphonefolder_selected=true;
							isphonefolder_selected=true;
						}
						else if(fullpath.endsWith("Call Logs")){
							ismyphonefolder_selected=true;
							isphonefolder_selected=true;
						}
						else if(fullpath.endsWith("SMS")){
							ismyphonefolder_selected=true;
							isphonefolder_selected=true;
						}
						else if(fullpath.endsWith("Photos") || fullpath.endsWith("Videos") || fullpath.endsWith("Other Files") || fullpath.endsWith("Apps") ||fullpath.endsWith("Music")){
							ismyphonefolder_selected=true;
							isphonefolder_selected=true;
						}
					}


				} catch (Exception e) {

				}

				if(strFileType.equals("0"))
				{
					Log.e("filefragment 4", "filetype  = folder");
					map.put("filetype","folder");
					map.put("filethumb",strHasThumb);
					map.put("filename",strFileName);
					map.put("fileversion", fileVersion);
					if(isphonefolder_selected){

						if(strFileName.equals("Contacts") && arrfoldernames.containsKey(0))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Photos") && arrfoldernames.containsKey(4))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Videos") && arrfoldernames.containsKey(5))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Calendar") && arrfoldernames.containsKey(1))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Call Logs") && arrfoldernames.containsKey(3))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Other Files") && arrfoldernames.containsKey(7))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("SMS") && arrfoldernames.containsKey(2))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Music") && arrfoldernames.containsKey(6))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
					}
					else
						fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);

					resfolderCount++;

					if(is_only_files_selected)
						is_only_files_selected=false;
				}
				else{
					map.put("filetype","file");
					map.put("filethumb",strHasThumb);
					map.put("filename",strFileName);
					map.put("fileversion", fileVersion);
					fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
				}

				// Checkbox views are only ticked in edit mode; notifyDataSetChanged below redraws
				// all rows.
				if(chkBox!=null && fileListAdapterNew.getMode() == Constants.EDIT_MODE)
					chkBox.setChecked(true);
			} while (data.moveToNext());
		}

		if(fileListAdapterNew.getItemCount() ==  fileListAdapterNew.checkBoxMap.size())
			but_select_all.setText(R.string.restore_deselect_all);
		else
			but_select_all.setText(R.string.restore_select_all);


		//updating All Selected File Count Text
		if(oActionMode != null)
			oActionMode.invalidate();
		// notify the adapter to view the check box selection
	    fileListAdapterNew.notifyDataSetChanged();
	}


	/**
	 * Turns never-ask-again permissions into group names in the order Phone, Sms, Calendar,
	 * Storage, Contact, so READ_SMS and WRITE_CONTACTS give "Sms, Contact". An empty list shows
	 * nothing.
	 */
	private void showNeverAskAgainDialogForSelectAll(ArrayList<String> neverAskForSelectAll) {

		//Human Readable Format For Permissions
		ArrayList<String> alreadyconsumed=new ArrayList<>();
		if(neverAskForSelectAll.size()>0){
			if(neverAskForSelectAll.contains(Manifest.permission.READ_PHONE_STATE) && !alreadyconsumed.contains("Phone"))
			{
				alreadyconsumed.add("Phone");
			}
			if(neverAskForSelectAll.contains(Manifest.permission.READ_SMS)&& !alreadyconsumed.contains("Sms"))
			{
				alreadyconsumed.add("Sms");
			}
			if(neverAskForSelectAll.contains(Manifest.permission.READ_CALENDAR)||neverAskForSelectAll.contains(Manifest.permission.WRITE_CALENDAR)){

				if(!alreadyconsumed.contains("Calendar"))
					alreadyconsumed.add("Calendar");
			}
			if(neverAskForSelectAll.contains(Manifest.permission.READ_EXTERNAL_STORAGE) || neverAskForSelectAll.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){

				if(!alreadyconsumed.contains("Storage"))
					alreadyconsumed.add("Storage");
			}

			if(neverAskForSelectAll.contains(Manifest.permission.READ_CONTACTS) || neverAskForSelectAll.contains(Manifest.permission.WRITE_CONTACTS)){

				if(!alreadyconsumed.contains("Contact"))
					alreadyconsumed.add("Contact");
			}

			String permissionList = alreadyconsumed.toString().replace("[","").replace("]","");

			textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale)+" "+permissionList);

			Button button = (Button) dialogForOpenSettings.findViewById(R.id.button);
			button.setText(getResources().getString(R.string.open_settings));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogForOpenSettings.dismiss();
					Utility.startInstalledAppDetailsActivity(act);
				}
			});

			dialogForOpenSettings.show();

		}


	}


	/**
	 * Allows pull-to-refresh only at the very top of the list, outside copy or move, while no
	 * gallery upload runs and no selection is active.
	 */
	class ScrollListenerForRecyclerView extends
			RecyclerView.OnScrollListener {

		public ScrollListenerForRecyclerView() {
		}

		@Override
		public void onScrollStateChanged (RecyclerView recyclerView, int newState){
			super.onScrollStateChanged(recyclerView, newState);

		}


		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			// Destination picking turns pull-to-refresh off.
			if(pasteFrom.equalsIgnoreCase("copy")||pasteFrom.equalsIgnoreCase("move"))
			{
				swipeView.setEnabled(false);
			}
			else if (swipeView != null && recyclerView!=null && mLayoutManager!=null && !UtilityWorkManager.isUploadingFromGallery(context.getApplicationContext())){

				// pull-to-refresh only when the list is scrolled to the very top
				boolean scrollEnabled = false;
				if (!swipeView.isRefreshing() && mLayoutManager.findFirstVisibleItemPosition() == 0 && !UtilityWorkManager.isUploadingFromGallery(context.getApplicationContext())) {

					final View topChild = recyclerView.getChildAt(0);
					scrollEnabled = topChild == null || topChild.getTop() == 0;
				}
				if(oActionMode==null)
				swipeView.setEnabled(scrollEnabled);
			}
		}


	}


    /**
     * Loads the device list in the background and closes the dialog afterwards. setActivity has to
     * be called before execute, because onPreExecute shows dialog 1 through it.
     */
    private class DownloadPrivateXMLTask extends AsyncTask<String, Void, Void> {
    	private String strResult;
    	FileFragment activity = null;
    	@Override
		protected void onPreExecute() {

			super.onPreExecute();
			activity.showDialog(1);

		}

		@Override
		protected Void doInBackground(String... params) {
			strResult = getPrivateXMLFromServer();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (activity != null) {
				activity.onPrivateXMLTaskCompleted();
			}
		}

		public String getResult(){
			return strResult;
		}

    	public void setActivity(FileFragment activity){
    		this.activity = activity;
    	}
    }

	/**
	 * Redraws the rows when an offline-state broadcast arrives.
	 */
	public class ResponseReceiverForOffline extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{

			fileListAdapterNew.notifyDataSetChanged();
		}
	}



	private String getDefaultSort(){

		// Sort order: this device's backup first, then device folders, then type code ascending
		// (so "0" folders come before files), then upload status started above new above the rest,
		// then name without regard to case.
		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.filename COLLATE NOCASE";
	}

	private String getLmdSort(){

		// Same ordering as the default sort, ending with the newest last-modified first.
		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.lastmodifieddate DESC";
	}



	private String getSaveDateSort(){

		// Like the other sorts, but ending with the newest save date and without the upload-status
		// step.
		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.savedate DESC";

	}

	void doBindService() {
	}

	
	public String getQuery(String strSortByCol){

        // Joins each file row with its download record on folder and name. The LEFT JOIN keeps
        // rows without a record, whose downloadfilestatus is then null. The argument is not used.
        return	"SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.savedate,fileinfo.filetype,fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,fileinfo.devicetype,fileinfo.version,fileinfo.isdevice,fileinfo.isshortcut,fileinfo.uploadstatus,fileinfo.filesrcpath FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename";
	}


	@Override
	public void onDownloadProcessStarted(){

		
	}

	public interface OnOtherFileSelectedListener {
		void onOtherFileSelected(String textLen, String width, String height);
	}
}
